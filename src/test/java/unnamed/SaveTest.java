/*
 * Drives the game from the title menu into the field through New Game and Load Game, checks what
 * lands in the record store, and checks a header serializer round trip. The game is started once
 * for the class. Every visit to the field ends with the BACK command, so each test leaves the game
 * at the main menu for the next one to begin from.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import current.RPGMIDlet;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** New Game, Save and Load Game through the title screen and the field. */
public class SaveTest {
    /**
     * Qualified method names that Game.press is told to expect after a key: MENU is the title menu
     * loop and FIELD the field loop.
     */
    private static final String MENU = "unnamed.TitleScreen.menuLoop";
    private static final String FIELD = "unnamed.Session.play";

    @BeforeClass
    public static void boot() {
        Game.start();
    }

    /**
     * Picks a title menu entry (0 for New Game and 1 for Load Game, as these tests use them) and
     * confirms it, expecting the field.
     */
    private static void enter(int entry) {
        Game.menu(entry);
        Game.press(Game.FIRE, "the field", FIELD);
    }

    // Runs a field command
    private static void command(int index, String expected) {
        // Moves the field cursor down one step at a time until index is selected, so it relies on
        // DOWN eventually reaching index.
        while (Session.current.selected != index) {
            Game.tap(Game.DOWN);
        }

        // The expected method name also serves as the description of where the press should land.
        Game.press(Game.FIRE, expected, expected);
    }

    @Test
    public void newGameWritesASaveThatLoadGameReads() throws Exception {
        // New Game alone must already have written a header record that parses, since fromBytes
        // returning true is asserted before any Save.
        enter(0);
        RecordStore store = RecordStore.openRecordStore(RecordManager.STORE_NAME, false);
        SaveSerializer header = new SaveSerializer();
        assertTrue(header.fromBytes(store.getRecord(RecordManager.HEADER)));
        store.closeRecordStore();
        // BACK leaves the field for the title menu, so the next enter starts from there.
        command(Session.BACK, MENU);

        enter(1);
        // Load Game must restore gold and play time that match the header written by New Game.
        assertEquals(header.gold, RPGMIDlet.midlet.config.gold);
        assertEquals(header.playTime, Session.current.state.playTime);
        command(Session.BACK, MENU);
    }

    @Test
    public void saveThenLoadGameRestoresGoldItemsAndSwitches() throws Exception {
        enter(0);
        // These values are changed in memory after New Game, so only an explicit Save could have
        // stored them.
        RPGMIDlet.midlet.config.gold = 1234;
        RPGMIDlet.midlet.config.items.addElement(new int[]{1101, 3});
        Session.current.state.unlocked[0] = true;
        Session.current.state.unlocked[5] = true;
        Monster hero = (Monster) RPGMIDlet.midlet.config.members.elementAt(0);
        // levelUp takes the hero to level 2 with a base max HP of 71, which is checked after
        // loading. Exp, hp and mp are then set by hand.
        BattleCalculator.levelUp(hero);
        hero.exp = 50;
        hero.hp = 33;
        hero.mp = 4;
        command(Session.SAVE, FIELD);
        // Save keeps the game in the field and posts the saved notice.
        assertEquals(GameText.getSavedMessage(), Session.current.notice);

        RecordStore store = RecordStore.openRecordStore(RecordManager.STORE_NAME, false);
        // The switches record is read as raw bytes, and its bytes at 4 and 5 are checked directly
        // rather than through unlocked.
        byte[] switches = store.getRecord(RecordManager.SWITCHES);
        store.closeRecordStore();
        assertEquals(0, switches[5]);
        assertEquals(1, switches[4]);
        command(Session.BACK, MENU);

        // Load Game must bring back each value that was set before the Save.
        enter(1);
        assertEquals(1234, RPGMIDlet.midlet.config.gold);
        assertArrayEquals(new int[]{1101, 3}, (int[]) RPGMIDlet.midlet.config.items.elementAt(0));
        assertTrue(Session.current.state.unlocked[5]);
        hero = (Monster) RPGMIDlet.midlet.config.members.elementAt(0);
        assertEquals(2, hero.level);
        assertEquals(71, hero.baseMaxHp);
        assertEquals(50, hero.exp);
        assertEquals(33, hero.hp);
        assertEquals(4, hero.mp);
        command(Session.BACK, MENU);

        // A New Game keeps only the carried switches of the stored save
        enter(0);
        assertTrue(Session.current.state.unlocked[0]);
        assertFalse(Session.current.state.unlocked[5]);
        // Items from the stored save are not carried into a New Game.
        assertEquals(0, RPGMIDlet.midlet.config.items.size());
        command(Session.BACK, MENU);
    }

    @Test
    public void headerRoundTrip() {
        // The name is non-ASCII, so the string must survive toBytes and fromBytes intact.
        SaveSerializer header = new SaveSerializer("勇者", 500, 12, 3600, 7, 10, 20, "ab");
        SaveSerializer copy = new SaveSerializer();
        assertTrue(copy.fromBytes(header.toBytes()));
        assertEquals("勇者", copy.name);
        assertEquals(500, copy.gold);
        assertEquals(12, copy.steps);
        assertEquals(3600, copy.playTime);
        assertEquals(7, copy.level);
        assertEquals(10, copy.mapX);
        assertEquals(20, copy.mapY);
        assertEquals("ab", copy.savedFlags);
        // A three-byte array is rejected, so fromBytes reports failure.
        assertFalse(copy.fromBytes(new byte[3]));
    }
}
