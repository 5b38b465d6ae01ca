/*
 * Tests ListMenu directly: selection wrap-around and popping, text wrapping, and the item box
 * banner drawn into an off-screen image.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import daydream.ink.Engine;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MenuTest {
    @Test
    public void selectionWrapsAndBackReturnsToTheMenuBelow() {
        ListMenu below = ListMenu.peekMenu();
        ListMenu menu = new ListMenu(1, 100);
        menu.addItem("a", "A");
        menu.addItem("b", "B");
        // From the first item, previous wraps to the last, and next from the last wraps back to
        // the first.
        menu.selectPrevious();
        assertEquals("b", menu.getSelectedItem());
        menu.selectNext();
        assertEquals("a", menu.getSelectedItem());
        ListMenu.popMenu();
        assertSame(below, ListMenu.peekMenu());
    }

    @Test
    public void textIsWrappedAtTheWidthAndAtNewlineEscapes() {
        // The two-character escape backslash-n breaks a line; each line but the last keeps a
        // trailing space.
        assertArrayEquals(new String[] {"one ", "two"}, ListMenu.wrapText("one\\ntwo", 1000));
        int width = ListMenu.currentFont.stringWidth("one ");
        assertArrayEquals(new String[] {"one ", "two ", "six"}, ListMenu.wrapText("one two six", width));
    }

    @Test
    public void theItemBoxBannerShowsTheSelectedItemsIcon() throws Exception {
        // The game loop is stopped first so it does not paint over the off-screen image or keep
        // using the old graphics.
        Engine.running = false;
        Thread.sleep(200);
        Image screen = Image.createImage(Engine.screenWidth, Engine.screenHeight);
        Engine.graphics = screen.getGraphics();
        ListMenu.loadOptions();
        ListMenu.selectedOption = 0;
        new ListMenu(3, Engine.screenWidth).setTitle(ListMenu.optionLabels[0]);
        ListMenu.paintTop();
        int[] rgb = new int[Engine.screenWidth * Engine.screenHeight];
        screen.getRGB(rgb, 0, Engine.screenWidth, 0, 0, Engine.screenWidth, Engine.screenHeight);
        GameData icon = ItemDef.loadIcon((String) ListMenu.optionKeys[0]);
        int[] iconRgb = new int[1];
        // Takes the icon's pixel at (16, 16) as its fill colour.
        icon.image.getRGB(iconRgb, 0, 1, 16, 16, 1, 1);
        int seen = 0;
        for (int i = 0; i < rgb.length; i++) {
            seen += rgb[i] == iconRgb[0] ? 1 : 0;
        }
        // Expects exactly 900 screen pixels of that colour, as a 30 by 30 block would give.
        assertEquals(30 * 30, seen);
    }
}
