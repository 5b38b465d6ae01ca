/*
 * Drives the emulated game by key presses until sound is disabled, exits it, and restarts it to
 * check that the setting persists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.InEmulator.DOWN;
import static unnamed.InEmulator.FIRE;
import static unnamed.InEmulator.RIGHT_SOFTKEY;
import static unnamed.InEmulator.press;

import daydream.ink.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SoundTest {
    @Test
    public void soundIsToggledFromTheMainMenuAndKeptAfterExit() throws Exception {
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertFalse(GameData.soundEnabled);
        assertEquals(1, ListMenu.peekMenu().selectedIndex);
        press(RIGHT_SOFTKEY);
        assertFalse(Engine.running);
        // The restarted game lives in a new class loader, so its GameData is read by reflection
        // rather than through this test's own class.
        ClassLoader restarted = InEmulator.start();
        assertEquals(Boolean.FALSE, restarted.loadClass("unnamed.GameData").getField("soundEnabled").get(null));
    }
}
