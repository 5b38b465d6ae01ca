/*
 * Tests Engine's INI parsing and index lookups on text parsed in memory, and ListMenu.loadOptions
 * on a small V section with and without item filtering.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import daydream.ink.Engine;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class IndexTest {
    private static Hashtable parse(String text) throws Exception {
        return Engine.parseIndex(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void iniTextIsReadIntoSectionsThatTheLookupsSearch() throws Exception {
        assertNull(Engine.parseIndex(null));
        // Covers a key before any section, a CRLF ending, spaces around key and value, a blank
        // line and a comma list with spaces.
        GameData.indexTable = parse("top=1\n[V]\r\n inv-a = 2 \n\n[bounds]\n1=3, 4,5\n");
        assertEquals("1", ((Hashtable) GameData.indexTable.get("")).get("top"));
        assertArrayEquals(new int[] {3, 4, 5}, Engine.loadBounds(1));
        // Key 2 is absent from the bounds section, so loadBounds gives null.
        assertNull(Engine.loadBounds(2));
        assertEquals("V", Engine.lookup("inv-a"));
        assertNull(Engine.lookup("inv-b"));
        assertEquals(2, Engine.toInt(Engine.getEntry("inv-a")));
        // Section V holds only inv-a, so stripping inv- leaves a.
        assertArrayEquals(new String[] {"a"}, Engine.stripPrefix(Engine.keysIn(Engine.category('V')), "inv-"));
    }

    @Test
    public void optionsCountItemsKeepTheCurrentKeyFirstAndFilterHidesFlag43AndProperty22() throws Exception {
        GameData.indexTable = parse("[V]\ninv-coin=3\ninv-key=1\ninv-map=2\n");
        // map, though listed last, is expected first because it is currentKey.
        ListMenu.currentKey = "map";
        assertTrue(ListMenu.loadOptions());
        assertEquals(3, ListMenu.optionCount);
        assertEquals("map", ListMenu.optionKeys[0]);
        assertEquals("Map( 2 )", ListMenu.optionLabels[0]);
        // With filtering on, key and map are expected to drop out, leaving coin alone.
        Engine.filterItems = true;
        ListMenu.currentKey = "coin";
        assertTrue(ListMenu.loadOptions());
        assertEquals(1, ListMenu.optionCount);
        assertEquals("Coin( 3 )", ListMenu.optionLabels[0]);
    }
}
