/*
 * Drives the inventory through key presses in the emulator. It opens the item box from the main
 * menu, cycles to and chooses an item, and reopens the box with that item first. Finally it tries
 * again over an empty index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.InEmulator.FIRE;
import static unnamed.InEmulator.RIGHT;
import static unnamed.InEmulator.RIGHT_SOFTKEY;
import static unnamed.InEmulator.press;

import daydream.ink.Engine;

import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class InventoryTest {
    @Test
    public void inventoryListsTheItemsKeepsTheChosenOneFirstAndTellsWhenEmpty() throws Exception {
        // The first FIRE picks the first language on the first-start menu; the second opens
        // main-menu entry 0.
        press(FIRE);
        press(FIRE);
        ListMenu box = ListMenu.peekMenu();
        assertEquals(3, box.kind);
        String[] labels = {ListMenu.optionLabels[0], ListMenu.optionLabels[1], ListMenu.optionLabels[2]};
        // Sorted, since only currentKey has a fixed place in the box's order.
        Arrays.sort(labels);
        assertEquals(Arrays.asList("Coin( 3 )", "Key", "Map"), Arrays.asList(labels));
        press(RIGHT);
        String chosen = (String) ListMenu.optionKeys[1];
        assertEquals(ListMenu.optionLabels[1], box.title);
        press(FIRE);
        assertEquals(chosen, ListMenu.currentKey);
        assertEquals(1, ListMenu.peekMenu().kind);
        // Reopening the box from the main menu should put the chosen key first.
        press(FIRE);
        assertEquals(chosen, ListMenu.optionKeys[0]);
        press(RIGHT_SOFTKEY);
        // An empty index leaves loadOptions nothing, so FIRE shows message 14 over the main menu
        // instead of a box.
        GameData.indexTable = new Hashtable();
        press(FIRE);
        assertEquals(1, ListMenu.peekMenu().kind);
        Alert message = (Alert) Display.getDisplay((MIDlet) Engine.midlet).getCurrent();
        assertEquals(GameData.getString(14), message.getString());
    }
}
