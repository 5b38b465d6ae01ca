package daydream.ink;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.FrameTable;
import unnamed.GameData;
import unnamed.ItemDef;
import unnamed.ResourcePath;

/**
 * The engine's shared state and services: screen, UI sprites, the game index, resources, record
 * stores and the index download.
 */
public final class Engine {
    public static Object midlet;
    public static boolean running;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static GameData[] sprites = new GameData[22];
    public static Image logoImage;
    public static boolean iconSoftkeys;
    public static boolean useLargeFont;
    public static boolean filterItems;
    public static int[] boundsA;
    public static int[] boundsB;
    public static Vector chunkIds = new Vector();

    /**
     * Loads the UI sprites 9 (up arrow) to 21 (divider marker) and the logo, which may be absent.
     */
    public static void setup() {
        for (int i = 9; i <= 21; i++) {
            String name = new ResourcePath(0, String.valueOf(i)).toString();
            sprites[i] = GameData.loadImage(name, name);
        }
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (IOException e) {
            logoImage = null;
        }
    }

    /**
     * The left edge of a sprite image whose origin is at x, after the frame's transform turns
     * the image (which starts at origin + offset) about that origin.
     */
    public static int transformX(int x, int width, int height, int offsetX, int offsetY, int frame) {
        switch (FrameTable.transforms[frame]) {
            case Sprite.TRANS_MIRROR:
            case Sprite.TRANS_ROT180:
                return x - offsetX - width;
            case Sprite.TRANS_MIRROR_ROT270:
            case Sprite.TRANS_ROT270:
                return x + offsetY;
            case Sprite.TRANS_ROT90:
            case Sprite.TRANS_MIRROR_ROT90:
                return x - offsetY - height;
            default:
                return x + offsetX;
        }
    }

    public static int transformY(int y, int width, int height, int offsetX, int offsetY, int frame) {
        switch (FrameTable.transforms[frame]) {
            case Sprite.TRANS_MIRROR_ROT180:
            case Sprite.TRANS_ROT180:
                return y - offsetY - height;
            case Sprite.TRANS_MIRROR_ROT270:
            case Sprite.TRANS_ROT90:
                return y + offsetX;
            case Sprite.TRANS_ROT270:
            case Sprite.TRANS_MIRROR_ROT90:
                return y - offsetX - width;
            default:
                return y + offsetY;
        }
    }

    /**
     * Reads INI text into a table of section name to a table of key to value. Keys before the
     * first section go to section "". Returns null for a null stream.
     */
    public static Hashtable parseIndex(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Hashtable index = new Hashtable();
        Hashtable section = new Hashtable();
        index.put("", section);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int equals = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                section = new Hashtable();
                index.put(line.substring(1, line.length() - 1), section);
            } else if (equals > 0) {
                section.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        return index;
    }

    /**
     * A resource of the jar, or null when it is absent.
     */
    public static InputStream openResource(String name) {
        return Engine.class.getResourceAsStream("/" + name);
    }

    public static InputStream openImageStream(String name) {
        return openResource(name);
    }

    /**
     * The numbers of key n in the index's section "bounds", or null when absent.
     */
    public static int[] loadBounds(int n) {
        Hashtable bounds = (Hashtable) GameData.indexTable.get("bounds");
        return bounds == null ? null : parseNumbers((String) bounds.get(String.valueOf(n)));
    }

    private static int[] parseNumbers(String list) {
        if (list == null) {
            return null;
        }
        Vector numbers = new Vector();
        int start = 0;
        while (start <= list.length()) {
            int end = list.indexOf(',', start);
            if (end == -1) {
                end = list.length();
            }
            String number = list.substring(start, end).trim();
            if (number.length() > 0) {
                numbers.addElement(number);
            }
            start = end + 1;
        }
        int[] values = new int[numbers.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = toInt(numbers.elementAt(i));
        }
        return values;
    }

    /**
     * Downloads the index chunk, keeps it in RMS and returns it parsed; null on any failure.
     */
    public static Hashtable fetchIndex(String url) {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            try {
                DataInputStream in = connection.openDataInputStream();
                GameData.saveIndexChunk(in);
                in.close();
            } finally {
                connection.close();
            }
            Hashtable index = parseIndex(GameData.openIndexStream());
            if (index != null) {
                chunkIds.addElement("INI");
                GameData.saveChunkIds();
            }
            return index;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A chunk: a 4-byte length, then that many bytes.
     */
    public static byte[] readChunk(DataInputStream in) throws IOException {
        byte[] chunk = new byte[in.readInt()];
        in.readFully(chunk);
        return chunk;
    }

    /**
     * Record 1 of the store, or null when there is none.
     */
    public static byte[] readRecord(String store) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, false);
            try {
                return records.getRecord(1);
            } finally {
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void writeRecord(String store, byte[] data) throws RecordStoreException {
        RecordStore records = RecordStore.openRecordStore(store, true);
        if (records.getNumRecords() == 0) {
            records.addRecord(data, 0, data.length);
        } else {
            records.setRecord(1, data, 0, data.length);
        }
        records.closeRecordStore();
    }

    /**
     * Reads on until the last four bytes read spell the chunk type; the end of the stream throws.
     */
    public static void expectChunk(DataInputStream in, String type) throws IOException {
        int wanted = 0;
        for (int i = 0; i < 4; i++) {
            wanted = wanted << 8 | type.charAt(i);
        }
        int last = 0;
        do {
            last = last << 8 | in.readUnsignedByte();
        } while (last != wanted);
    }

    /**
     * The free memory needed to decode an image of that many bytes and keep the reserve.
     */
    public static int requiredMemory(int reserve, int bytes) {
        return reserve + bytes;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * Shows the text over the current screen; a timeout of 0 keeps it until dismissed.
     */
    public static void showMessage(String text, int timeout) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
        Display display = Display.getDisplay((MIDlet) midlet);
        display.setCurrent(alert, display.getCurrent());
    }

    /**
     * The index section that holds entries of that type.
     */
    public static String category(char type) {
        return String.valueOf(type);
    }

    public static String[] keysIn(String category) {
        Hashtable section = GameData.indexTable == null ? null : (Hashtable) GameData.indexTable.get(category);
        String[] keys = new String[section == null ? 0 : section.size()];
        if (section != null) {
            Enumeration e = section.keys();
            for (int i = 0; i < keys.length; i++) {
                keys[i] = (String) e.nextElement();
            }
        }
        return keys;
    }

    /**
     * The section that holds the key, or null.
     */
    public static String lookup(String key) {
        Enumeration names = GameData.indexTable.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (((Hashtable) GameData.indexTable.get(name)).containsKey(key)) {
                return name;
            }
        }
        return null;
    }

    public static Object getEntry(String key) {
        String name = lookup(key);
        return name == null ? null : ((Hashtable) GameData.indexTable.get(name)).get(key);
    }

    public static String[] stripPrefix(String[] keys, String prefix) {
        String[] stripped = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            stripped[i] = keys[i].startsWith(prefix) ? keys[i].substring(prefix.length()) : keys[i];
        }
        return stripped;
    }

    public static int toInt(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        return Integer.parseInt(((String) value).trim());
    }

    /**
     * Reads an item definition (name, flags and properties) into ItemDef.definitions under key.
     */
    public static void loadItem(InputStream in, String key) {
        try {
            Hashtable values = (Hashtable) parseIndex(in).get("");
            ItemDef item = new ItemDef();
            item.name = (String) values.get("name");
            item.flags = parseNumbers((String) values.get("flags"));
            item.properties = parseNumbers((String) values.get("properties"));
            ItemDef.definitions.put(key, item);
        } catch (Exception e) {
        }
    }
}
