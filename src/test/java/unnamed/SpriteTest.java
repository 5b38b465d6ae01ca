/*
 * Checks sprite loading, drawing and caching in the emulator by rendering into a mutable image and
 * reading single pixels back, then by inspecting GameData's shared static cache.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SpriteTest {
    private static final int DARK = 0xFF282828;

    /**
     * Copies one ARGB pixel into a one-element array; -1 in the assertions is opaque white, the
     * fill of a new mutable image.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void spritesAreDrawnAtTheirOffsetAndTurnedAboutTheirOrigin() {
        GameData coin = GameData.loadImage("images/coin.png", "coin");
        assertEquals(32, coin.width);
        assertEquals(-16, coin.offsetY);
        GameData arrow = GameData.loadImage("images/12.png", "12");
        Image image = Image.createImage(100, 100);
        // With an offset of -16, the sprite's top-left lands at (34, 4) from the anchor (50, 20),
        // so column 33 stays white.
        coin.draw(image.getGraphics(), 50, 20, 0);
        assertEquals(DARK, pixel(image, 34, 4));
        assertEquals(-1, pixel(image, 33, 4));
        // the right arrow's full column is its left edge; mirrored, it is the right edge
        arrow.draw(image.getGraphics(), 50, 50, 2);
        assertEquals(DARK, pixel(image, 49, 50));
        assertEquals(-1, pixel(image, 45, 50));
        // turned a quarter clockwise, it points down from a full top row
        arrow.draw(image.getGraphics(), 50, 70, 5);
        assertEquals(DARK, pixel(image, 41, 70));
        assertEquals(-1, pixel(image, 41, 74));
        assertEquals(DARK, pixel(image, 45, 74));
    }

    @Test
    public void cachedSpritesAreReusedAndTheLeastRecentlyUsedEvictedFirst() {
        GameData coin = GameData.getCachedSprite("coin", 0);
        GameData.getCachedSprite("key", 0);
        // A second lookup of the same name and index returns the cached object rather than loading
        // it again.
        assertSame(coin, GameData.getCachedSprite("coin", 0));
        assertSame(coin, GameData.imageCache.firstElement());
        SpriteView view = new SpriteView();
        GameData.copyDimensions(view, "key", 0);
        assertEquals(32, view.height);
        assertEquals(-16, view.offsetX);
        // Under this limit, loading map leaves it as the only entry, evicting coin and key.
        GameData.cacheLimit = Integer.MAX_VALUE - 4096;
        GameData.getCachedSprite("map", 0);
        assertEquals(1, GameData.imageCache.size());
    }
}
