/*
 * Loads, caches and draws sprite images, reads localized strings, and keeps small settings in MIDP
 * record stores. init runs Engine setup, loads the index table, captures the Runtime, then reads
 * the sound flag and the chunk id list; an exception in any step ends init without running the
 * later ones. getCachedSprite keeps imageCache in most-recently-used order and reads a sprite's
 * size and offset header before decoding its pixels. Entries are dropped from the back until free
 * memory covers the estimate. Strings come from a UTF-8 resource, one line per entry, and load on
 * first use.
 */
package unnamed;

import daydream.ink.Engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Instances are cache entries identified by key, source and frame; static fields hold the shared
 * cache, index, strings and settings.
 */
public final class GameData {
    /**
     * Passed with each image's byte estimate to Engine.requiredMemory to get the free memory
     * demanded before decoding.
     */
    public static int cacheLimit;
    /**
     * Defaults to on; replaced by loadSoundSetting only when a saved record exists.
     */
    public static boolean soundEnabled = true;

    /**
     * Every constructor call shown passes 1, so entries differ by source and frame.
     */
    public int key;
    public Object source;
    public Image image;
    public int width;
    public int height;
    /**
     * Offsets come from the oFFs chunk and feed Engine.transformX/Y when drawing.
     */
    public int offsetX;
    public int offsetY;
    public int frame;

    private GameData(int key, Object source, int frame) {
        this.key = key;
        this.source = source;
        this.frame = frame;
    }

    /**
     * Vector.indexOf in getCachedSprite relies on this, matching key, source (by its own equals)
     * and frame.
     */
    public final boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof GameData)) return false;
        GameData data = (GameData) other;
        return data.key == this.key
            && data.source.equals(this.source)
            && data.frame == this.frame;
    }

    /**
     * Does nothing until an image has loaded. The frame parameter, not the field, picks the
     * transform and the position adjustment.
     */
    public final void draw(Graphics g, int x, int y, int frame) {
        if (this.image == null) return;
        int left = Engine.transformX(x, this.width, this.height, this.offsetX, this.offsetY, frame);
        int top = Engine.transformY(y, this.width, this.height, this.offsetX, this.offsetY, frame);
        // Frame 0 is drawn untransformed; any other frame draws the whole image with the transform
        // FrameTable.transforms gives for that frame.
        if (frame == 0) {
            g.drawImage(this.image, left, top, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(this.image,
                0,
                0,
                this.width,
                this.height,
                FrameTable.transforms[frame], left, top,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Unlike draw, applies no offset or transform and does not check for a missing image.
     */
    public final void drawAnchored(Graphics g, int x, int y, int anchor) {
        g.drawImage(this.image, x, y, anchor);
    }

    /**
     * Index 0 is the most recently requested sprite and the last element is evicted first.
     */
    public static Vector imageCache = new Vector();
    public static Vector pendingImages = new Vector();

    /**
     * Set in init and needed by freeMemory; exitGame clears it.
     */
    public static Runtime runtime;
    /**
     * Filled once by loadIndex; later calls reuse it.
     */
    public static Hashtable indexTable;
    public static String indexName;
    public static String baseUrl;
    /**
     * Holds 133 slots, filled in file order by loadStrings.
     */
    public static String[] strings;
    public static String language;
    public static int spriteCount;
    public static int[] frameRects;

    /**
     * loadIndex runs before runtime is assigned, and its failure path calls getString, which loads
     * English strings on demand.
     */
    public static void init() {
        try {
            Engine.setup();
            loadIndex();
            runtime = Runtime.getRuntime();
            loadSoundSetting();
            loadChunkIds();
        } catch (Exception e) {
        }
    }

    /**
     * Loads English first when nothing is loaded or slot 0 is empty, so the first call works
     * without an explicit loadStrings.
     */
    public static String getString(int index) {
        if (strings == null || strings[0] == null) {
            loadStrings("en");
        }
        return strings[index];
    }

    /**
     * Reads the flag from record 1. Passing true creates the store if absent, so a first run finds
     * no records and keeps the default.
     */
    private static void loadSoundSetting() {
        try {
            RecordStore store = RecordStore.openRecordStore("soundRecordStore", true);
            if (store == null) return;
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            soundEnabled = dis.readBoolean();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Stores a one-byte boolean: the first write adds record 1, and later writes overwrite it.
     */
    public static void saveSoundSetting() {
        try {
            RecordStore store = RecordStore.openRecordStore("soundRecordStore", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeBoolean(soundEnabled);
            } catch (IOException e) {
            }
            byte[] data = baos.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when no language was saved. Bytes are decoded with the platform default
     * encoding, and errors from opening or closing the store reach the caller.
     */
    public static String loadLanguage() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("languageRecordStore", true);
        String saved = null;
        if (store.getNumRecords() > 0) {
            try {
                saved = new String(store.getRecord(1));
            } catch (RecordStoreException e) {
            }
        }
        store.closeRecordStore();
        return saved;
    }

    /**
     * Persists the code's bytes as record 1, in the same add-or-overwrite pattern as
     * saveSoundSetting.
     */
    public static void saveLanguage(String lang) {
        try {
            RecordStore store = RecordStore.openRecordStore("languageRecordStore", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream dos = new DataOutputStream(baos);
            try {
                dos.write(lang.getBytes());
            } catch (IOException e) {
            }
            byte[] data = baos.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Outside the try, so the in-memory language changes even when storing fails.
        language = lang;
    }

    /**
     * The array is replaced before reading, so a failed load leaves all slots null and the next
     * getString reloads English. The whole resource is read in 1024-char chunks before it is
     * split.
     */
    public static void loadStrings(String lang) {
        strings = new String[133];
        InputStreamReader isr = null;
        StringBuffer buffer = new StringBuffer(1024);
        try {
            isr = new InputStreamReader(buffer.getClass().getResourceAsStream("/localization/" + lang + ".properties"), "UTF-8");
            char[] chars = new char[1024];
            int read;
            while ((read = isr.read(chars, 0, chars.length)) != -1) {
                buffer.append(chars, 0, read);
            }
            isr.close();
            String content = new String(buffer);
            buffer = new StringBuffer();
            int index = 0;
            // one non-empty line per string
            for (int i = 0; i < content.length(); i++) {
                char ch = content.charAt(i);
                // Each CR or LF ends an entry, so a CRLF pair or a blank line reaches an empty
                // buffer and adds nothing; "Play\r\nQuit" gives slot 0 "Play" and slot 1 "Quit".
                if (ch == '\r' || ch == '\n') {
                    if (buffer.length() != 0) {
                        strings[index] = new String(buffer);
                        index++;
                        buffer = new StringBuffer();
                    }
                } else {
                    buffer.append(content.charAt(i));
                }
            }
            // Keeps a final line that has no trailing line break.
            if (buffer.length() != 0) {
                strings[index] = new String(buffer);
            }
            // Reached only after the whole file parsed, so language names the set actually loaded.
            language = lang;
        } catch (Exception e) {
        }
    }

    /**
     * Clears runtime and stops the engine loop before telling the platform the MIDlet is
     * destroyed.
     */
    public static void exitGame() {
        try {
            runtime = null;
            Engine.running = false;
            ((MIDlet) Engine.midlet).notifyDestroyed();
        } catch (Exception e) {
            ((MIDlet) Engine.midlet).notifyDestroyed();
        }
    }

    /**
     * Collects garbage first so the eviction loop sees memory released by entries it just removed.
     */
    private static long freeMemory() {
        System.gc();
        return runtime.freeMemory();
    }

    /**
     * Tries the saved RMS record, then the bundled index.ini, then the INK-URL download. If all
     * fail it shows string 38 and returns before loading bounds; otherwise both bound tables load,
     * even when the index was already present.
     */
    public static void loadIndex() {
        if (indexTable == null) {
            try {
                indexTable = Engine.parseIndex(openIndexStream());
            } catch (IOException e) {
            }
            if (indexTable == null) {
                try {
                    indexTable = Engine.parseIndex(Engine.openResource("index.ini"));
                } catch (IOException e) {
                }
                if (indexTable == null && !loadIndexFromUrl()) {
                    Engine.showMessage(getString(38), 0);
                    return;
                }
            }
        }
        Engine.boundsA = Engine.loadBounds(1);
        Engine.boundsB = Engine.loadBounds(2);
    }

    /**
     * Overwrites indexTable with whatever the fetch returns and reports whether it is non-null.
     */
    public static boolean loadIndexFromUrl() {
        String inkUrl = ((MIDlet) Engine.midlet).getAppProperty("INK-URL");
        indexTable = Engine.fetchIndex(inkUrl);
        return indexTable != null;
    }

    /**
     * Returns null when nothing is stored under RMS_chunkINI.
     */
    public static DataInputStream openIndexStream() {
        byte[] record = Engine.readRecord("RMS_chunkINI");
        DataInputStream dis = null;
        if (record != null) {
            dis = new DataInputStream(new ByteArrayInputStream(record));
        }
        return dis;
    }

    /**
     * Stores one chunk read from the stream as the record that openIndexStream reads on a later
     * loadIndex.
     */
    public static void saveIndexChunk(DataInputStream dis) {
        try {
            byte[] chunk = Engine.readChunk(dis);
            Engine.writeRecord("RMS_chunkINI", chunk);
        } catch (Exception e) {
        }
    }

    /**
     * The Vector is replaced first, so it is empty rather than null when the record is missing. A
     * truncated record keeps the ids read before the error. The format is an int count followed by
     * that many UTF strings, as saveChunkIds writes.
     */
    private static void loadChunkIds() {
        Engine.chunkIds = new Vector();
        try {
            byte[] record = Engine.readRecord("RMS_loadChunkID");
            if (record != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    Engine.chunkIds.addElement(dis.readUTF());
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Writes the count and then each id, the layout loadChunkIds expects.
     */
    public static void saveChunkIds() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(Engine.chunkIds.size());
            for (int i = 0; i < Engine.chunkIds.size(); i++) {
                dos.writeUTF((String) Engine.chunkIds.elementAt(i));
            }
            byte[] data = baos.toByteArray();
            dos.close();
            Engine.writeRecord("RMS_loadChunkID", data);
        } catch (Exception e) {
        }
    }

    /**
     * Goes through getCachedSprite, so it may load the image and moves the sprite to the front of
     * the cache.
     */
    public static void copyDimensions(SpriteView view, Object source, int frame) {
        GameData sprite = getCachedSprite(source, frame);
        view.width = sprite.width;
        view.height = sprite.height;
        view.offsetX = sprite.offsetX;
        view.offsetY = sprite.offsetY;
    }

    /**
     * Builds an entry with frame 0 that is never added to the cache. The stream is opened twice:
     * once to read the header ints, once to decode. Any failure returns null.
     */
    public static GameData loadImage(String name, String source) {
        GameData data = new GameData(1, source, 0);
        try {
            DataInputStream dis = new DataInputStream(Engine.openImageStream(name));
            Engine.expectChunk(dis, "IHDR"); //header
            data.width = dis.readInt();
            data.height = dis.readInt();
            Engine.expectChunk(dis, "oFFs");
            data.offsetX = dis.readInt();
            data.offsetY = dis.readInt();
            dis.close();
            InputStream imageStream = Engine.openImageStream(name);
            data.image = Image.createImage(imageStream);
            imageStream.close();
        } catch (Exception e) {
            return null;
        }
        return data;
    }

    /**
     * Probes the cache with a throwaway entry; a hit is taken out and reinserted at the front. A
     * new entry, or one whose earlier load failed, is loaded now, and a failure still caches it
     * with a null image so the next call retries. The result is never null.
     */
    public static GameData getCachedSprite(Object source, int index) {
        GameData target = new GameData(1, source, index);
        int position = imageCache.indexOf(target);
        if (position > -1) {
            target = (GameData) imageCache.elementAt(position);
            imageCache.removeElement(target);
        }
        if (target.image == null) {
            try {
                String name = new PathResolver(source).resolve();
                DataInputStream dis = new DataInputStream(Engine.openImageStream(name));
                Engine.expectChunk(dis, "IHDR"); //header
                target.width = dis.readInt();
                target.height = dis.readInt();
                Engine.expectChunk(dis, "oFFs");
                target.offsetX = dis.readInt();
                target.offsetY = dis.readInt();
                dis.close();
                DataInputStream imageStream = new DataInputStream(Engine.openImageStream(name));
                // Estimates four bytes per pixel: a 32x16 sprite gives 32*16<<2 = 2048.
                int memory = Engine.requiredMemory(cacheLimit, target.width * target.height << 2);
                // evict least recently used images until enough memory is free
                while (freeMemory() < memory && !imageCache.isEmpty()) {
                    // The target was removed from the cache above, so eviction can never drop the
                    // entry being loaded.
                    imageCache.removeElement(imageCache.lastElement());
                }
                target.image = Image.createImage(imageStream);
                imageStream.close();
            } catch (Exception e) {
            }
        }
        // Inserted at the front whether or not its image loaded.
        imageCache.insertElementAt(target, 0);
        return target;
    }

    /**
     * Fills 32 horizontal bands using 7-bit fixed point. Band step gets start + delta*step/32, so
     * the first band is already 1/32 toward the end color and band 32 equals it exactly.
     * Non-positive sizes return null.
     */
    public static Image createGradientImage(int width, int height, int startColor, int endColor) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        int startR = (startColor >> 16) & 0xff;
        int startG = (startColor >> 8) & 0xff;
        int startB = startColor & 0xff;
        int endR = (endColor >> 16) & 0xff;
        int endG = (endColor >> 8) & 0xff;
        int endB = endColor & 0xff;
        // Scaling by 128 keeps the fraction when each band divides the delta by 32. For red 0 to
        // 255 the delta is 32640, and band 32 gives 32640*32>>5>>7 = 255.
        int deltaR = (endR - startR) << 7;
        int deltaG = (endG - startG) << 7;
        int deltaB = (endB - startB) << 7;
        Image gradient = Image.createImage(width, height);
        Graphics g = gradient.getGraphics();
        int y0 = 0;
        for (int step = 1; step <= 32; step++) {
            int red = startR + ((deltaR * step >> 5) >> 7);
            int green = startG + ((deltaG * step >> 5) >> 7);
            int blue = startB + ((deltaB * step >> 5) >> 7);
            int color = (red << 16) + (green << 8) + blue;
            g.setColor(color);
            // Band bottom is height*step/32 rounded down. With height 64 each band is 2 px; with
            // height 10 band 1 ends at 0 and fills nothing.
            int y1 = ((height << 7) * step >> 5) >> 7;
            g.fillRect(0, y0, width, y1 - y0);
            y0 = y1;
        }
        // Returns an immutable copy of the drawn buffer.
        return Image.createImage(gradient);
    }
}
