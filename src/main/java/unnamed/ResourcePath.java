package unnamed;

/**
 * The jar path of a resource: type 0 is an image, type 1 an item definition.
 */
public final class ResourcePath {
    private final int type;
    private final String name;

    public ResourcePath(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public String toString() {
        if (this.type == 0) {
            return "images/" + this.name + ".png";
        }
        return "items/" + this.name + ".ini";
    }
}
