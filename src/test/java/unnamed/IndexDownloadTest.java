/*
 * Checks GameData.loadIndex's download path end to end. With index.ini hidden from the jar, it
 * fetches the index from a local stub server and keeps it in record stores. It then reads the
 * index back from those stores once the server is stopped, and shows message 38 when the cached
 * chunk is gone too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import daydream.ink.Engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class IndexDownloadTest {
    @Test
    public void indexIsDownloadedCachedAndReadFromTheCacheOnceTheServerIsGone() throws Exception {
        InEmulator.hide("index.ini");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/IndexServer.java", "8765", "src/main/resources/index.ini").start();
        // Waits for the server's first output line so that loading does not race the server's
        // start.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        GameData.indexTable = null;
        GameData.loadIndex();
        server.destroy();
        server.waitFor();
        assertEquals("3", ((Hashtable) GameData.indexTable.get("V")).get("inv-coin"));
        assertTrue(Engine.chunkIds.contains("INI"));
        assertTrue(Engine.readRecord("RMS_loadChunkID") != null);

        GameData.indexTable = null;
        // The server is gone, so this load can only come from the record store.
        GameData.loadIndex();
        assertEquals("3", ((Hashtable) GameData.indexTable.get("V")).get("inv-coin"));

        // With the cached chunk deleted and no server, loading fails, leaving indexTable null.
        RecordStore.deleteRecordStore("RMS_chunkINI");
        GameData.indexTable = null;
        GameData.loadIndex();
        assertNull(GameData.indexTable);
        Alert message = (Alert) Display.getDisplay((MIDlet) Engine.midlet).getCurrent();
        assertEquals(GameData.getString(38), message.getString());
    }
}
