/*
 * Opens the item box with filtering on, before any item definition has been loaded, and expects
 * only the coin to pass the filter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.InEmulator.FIRE;
import static unnamed.InEmulator.press;

import daydream.ink.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ItemFilterTest {
    @Test
    public void filteredInventoryLoadsEachItemBeforeReadingItsFlags() throws Exception {
        Engine.filterItems = true;
        press(FIRE);
        press(FIRE);
        assertEquals(3, ListMenu.peekMenu().kind);
        assertEquals(1, ListMenu.optionCount);
        assertEquals("Coin( 3 )", ListMenu.optionLabels[0]);
    }
}
