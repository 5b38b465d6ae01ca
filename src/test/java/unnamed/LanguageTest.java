/*
 * Checks that the first-start language menu lists every language and that choosing the second
 * saves fr and loads its strings into a four-entry main menu. It also checks that a restart in a
 * new class loader restores fr.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.InEmulator.DOWN;
import static unnamed.InEmulator.FIRE;
import static unnamed.InEmulator.press;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class LanguageTest {
    @Test
    public void firstStartAsksForTheLanguageAndTheNextStartRestoresIt() throws Exception {
        assertEquals(Languages.languageCodes.length, ListMenu.peekMenu().itemCount());
        press(DOWN);
        press(FIRE);
        assertEquals("fr", GameData.loadLanguage());
        assertEquals("Inventaire", GameData.getString(10));
        assertEquals(4, ListMenu.peekMenu().itemCount());
        GameData.exitGame();
        ClassLoader restarted = InEmulator.start();
        assertEquals("fr", restarted.loadClass("unnamed.GameData").getField("language").get(null));
    }
}
