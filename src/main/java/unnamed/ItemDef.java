package unnamed;

import java.util.Hashtable;

/**
 * An item definition, loaded on demand from items/<key>.ini and kept by key.
 */
public final class ItemDef {
    public static Hashtable definitions = new Hashtable();

    public String name;
    public int[] flags;
    public int[] properties;

    public boolean hasFlag(int flag) {
        return contains(this.flags, flag);
    }

    public boolean hasProperty(int property) {
        return contains(this.properties, property);
    }

    private static boolean contains(int[] values, int value) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * The item's name, or null when its definition is not loaded.
     */
    public static String nameOf(String key) {
        ItemDef item = (ItemDef) definitions.get(key);
        return item == null ? null : item.name;
    }

    public static GameData loadIcon(String key) {
        return GameData.getCachedSprite(key, 0);
    }
}
