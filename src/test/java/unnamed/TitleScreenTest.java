/*
 * Checks the title side of the game with no save in the record store: reaching the main menu, each
 * entry of the options screen, and Load Game's no-record message. The game is started once for the
 * class, and each test finishes in the main menu loop so that the others can begin there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title side with no save stored (each test class runs in a JVM of its own). */
public class TitleScreenTest {
    private static final String MENU = "unnamed.TitleScreen.menuLoop";
    private static final String OPTIONS = "unnamed.OptionMenu.run";

    @BeforeClass
    public static void boot() {
        Game.start();
    }

    @Test
    public void titleReachesTheMainMenu() {
        Game.at("the main menu", MENU);
        // Selecting entry 4 and then tapping DOWN once brings menuIndex back to 0, so the cursor
        // wraps.
        Game.menu(4);
        Game.tap(Game.DOWN);
        assertEquals(0, Game.title().menuIndex);
    }

    @Test
    public void everyOptionDoesItsJob() {
        Game.menu(2);
        Game.press(Game.FIRE, "the options", OPTIONS);

        // Sound is read first so the two FIRE presses can be checked as a toggle and its undo,
        // whatever the starting value.
        boolean sound = OptionMenu.soundOn;
        Game.press(Game.FIRE, "the options", OPTIONS);
        assertEquals(!sound, OptionMenu.soundOn);
        Game.press(Game.FIRE, "the options", OPTIONS);
        assertEquals(sound, OptionMenu.soundOn);

        Game.tap(Game.DOWN);
        // Eight RIGHT taps and then sixteen LEFT taps end at 100 and 0, checking that volume stops
        // at both ends.
        for (int i = 0; i < 8; ++i) {
            Game.tap(Game.RIGHT);
        }
        assertEquals(100, OptionMenu.getVolume());
        for (int i = 0; i < 16; ++i) {
            Game.tap(Game.LEFT);
        }
        assertEquals(0, OptionMenu.getVolume());

        // These are the expected methods for the three list entries below volume. SOFT2 closes
        // each list back to the options.
        String[] lists = {"unnamed.OptionMenu.showColoredList", "unnamed.OptionMenu.showList", "unnamed.OptionMenu.showList"};
        for (int i = 0; i < lists.length; ++i) {
            Game.tap(Game.DOWN);
            Game.press(Game.FIRE, "list " + i, lists[i]);
            Game.press(Game.SOFT2, "the options", OPTIONS);
        }

        // The entry below the lists returns to the main menu.
        Game.tap(Game.DOWN);
        Game.press(Game.FIRE, "the main menu", MENU);
    }

    @Test
    public void loadGameWithoutSaveShowsTheMessage() {
        Game.menu(1);
        Game.press(Game.FIRE, "the no-record message", "unnamed.TitleScreen.loadGame");
        // A red pixel must appear in the 80 by 20 area at (0, 100).
        assertTrue(Game.hasPixel(0, 100, 80, 20, 0xFF0000));
        // Without a save, Load Game must not create a session.
        assertFalse(Session.current != null);
        Game.press(Game.FIRE, "the main menu", MENU);
    }
}
