package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import current.RPGMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shop as the field's Buy and Sell commands open it. */
public class ShopTest {
    private static final String FIELD = "unnamed.Session.play";
    /**
     * Buying multiplies the price by it, selling divides.
     */
    private static final int RATE = Session.PRICE_RATE;
    /**
     * Colours as Game.pixel gives them, alpha dropped.
     */
    private static final int ICON = 0xC08040;
    private static final int GAIN = 0x20E020;
    private static final int WORN = 0xE0E020;
    private static final int BACKGROUND = 0x404060;
    private GameConfig config;

    @BeforeClass
    public static void boot() {
        Game.startInTheField();
    }

    @Before
    public void freshGame() {
        this.config = RPGMIDlet.midlet.config = new GameConfig();
    }

    @After
    public void backInTheField() {
        // Pressed until the field shows, up to four times.
        Game.press(Game.SOFT2, "the field", FIELD);
    }

    private static void open(int command) {
        while (Session.current.selected != command) {
            Game.tap(Game.DOWN);
        }

        // Buy and Sell both run in this method.
        Game.press(Game.FIRE, "the shop", "unnamed.TransactionScreen.show");
    }

    // Takes a quantity of the selected row, and says yes
    private static void trade(int quantity, String confirm) {
        // Each RIGHT adds one to the quantity.
        for (int i = 0; i < quantity; ++i) {
            Game.tap(Game.RIGHT);
        }

        Game.press(Game.FIRE, "the question", confirm);
        Game.tap(Game.LEFT);
        Game.tap(Game.FIRE);
    }

    // Waits until the shop's message box shows the text, drawn in white over the shop's background
    private static void shows(final char[] text) {
        // Characters per line in the box from x 32 on the 176-pixel screen, less 8; with 12-pixel
        // characters, 136 / 12 = 11 per line, starting at x 34.
        final int perLine = (176 - 32 - 8) / TitleScreen.charWidth;
        final int left = 32 + (176 - 32 - perLine * TitleScreen.charWidth) / 2;
        // Two lines, 18 pixels apart, fit in 40.
        final Image expected = Image.createImage(176 - left, 40);
        Graphics g = expected.getGraphics();
        g.setFont(Game.title().graphics.getFont());
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, expected.getWidth(), expected.getHeight());
        g.setColor(0xFFFFFF);
        for (int line = 0; line * perLine < text.length; ++line) {
            g.drawChars(text, line * perLine, Math.min(text.length - line * perLine, perLine), 0, line * 18, 0);
        }

        final int[] pixels = new int[expected.getWidth() * expected.getHeight()];
        expected.getRGB(pixels, 0, expected.getWidth(), 0, 0, expected.getWidth(), expected.getHeight());
        Game.waitFor("the message " + new String(text), new Game.Check() {
            public boolean ok() {
                for (int i = 0; i < pixels.length; ++i) {
                    // Right of the speaker's picture, which ends at x 37
                    int x = left + i % expected.getWidth();
                    // The message box starts at y 160.
                    if (x >= 37 && (pixels[i] & 0xFFFFFF) != Game.pixel(x, 160 + i / expected.getWidth())) {
                        return false;
                    }
                }

                return true;
            }
        }, 1500);
    }

    @Test
    public void buyingTakesPriceTimesRateTimesQuantity() {
        this.config.gold = 1000;
        open(Session.BUY);
        trade(3, "unnamed.TransactionScreen.confirmBuy");
        Game.at("the shop", "unnamed.TransactionScreen.show");
        // The first row costs 10: three at 10 * RATE each.
        assertEquals(1000 - 10 * RATE * 3, this.config.gold);
        assertEquals(3, this.config.findItemEntry(1101)[1]);
    }

    @Test
    public void sellingGivesPriceByRateAndEmptiesTheList() {
        this.config.addItem(1101, 2);
        open(Session.SELL);
        trade(2, "unnamed.TransactionScreen.confirmSell");
        shows(GameText.getExitPrompt().toCharArray());
        // Integer division, so the sell price is 10 / RATE rounded down, times two.
        assertEquals(10 / RATE * 2, this.config.gold);
        assertNull(this.config.findItemEntry(1101));
        Game.press(Game.FIRE, "the field", FIELD);
    }

    @Test
    public void notEnoughGoldChangesNothing() {
        this.config.gold = 10;
        open(Session.BUY);
        trade(1, "unnamed.TransactionScreen.confirmBuy");
        shows(GameText.getNoMoneyMessage());
        assertEquals(10, this.config.gold);
        assertNull(this.config.findItemEntry(1101));
    }

    @Test
    public void beyondTheCarryLimitOnlyWhatFitsIsBought() {
        this.config.gold = 1000;
        // Room for one more, so only one of the three is paid for.
        this.config.addItem(1101, GameConfig.MAX_COUNT - 1);
        open(Session.BUY);
        trade(3, "unnamed.TransactionScreen.confirmBuy");
        shows(GameText.getTooManyItemsMessage());
        assertEquals(1000 - 10 * RATE, this.config.gold);
        assertEquals(GameConfig.MAX_COUNT, this.config.findItemEntry(1101)[1]);
    }

    @Test
    public void keyAndUnsellableThingsAreNotOffered() {
        this.config.addItem(1101, 1);
        this.config.addItem(1103, 1);
        this.config.addItem(1203, 1);
        this.config.addItem(1201, 1);
        open(Session.SELL);
        // Gives the list time to be drawn.
        Game.pause(300);
        // Rows of 18 pixels from y 65: the potion and the sword only
        assertEquals(ICON, Game.pixel(8, 66));
        assertEquals(ICON, Game.pixel(8, 84));
        // No third row: the other two things are not offered.
        assertTrue(Game.pixel(8, 102) != ICON);
    }

    @Test
    public void equipmentShowsTheDifferenceForWhoCanWearIt() {
        open(Session.BUY);
        // Third row, the sword.
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.pause(300);
        // The sword: the hero wears it, the mage can't, the fighter gains 5 attack
        assertEquals(WORN, Game.pixel(33, 26));
        assertTrue(Game.pixel(111, 29) != GAIN);
        assertEquals(GAIN, Game.pixel(167, 29));

        // The armour: 4 defense more for all three
        Game.tap(Game.DOWN);
        Game.pause(300);
        assertEquals(GAIN, Game.pixel(55, 47));
        assertEquals(GAIN, Game.pixel(111, 47));
        assertEquals(GAIN, Game.pixel(167, 47));
    }
}
