/*
 * Runs the field screen until the player picks Back. The constructor loads the given save into the
 * shared game config and publishes itself as Session.current, which Renderer reads for its
 * graphics, canvas and line buffer. play then loops: draw the gold, play time and command list,
 * read the keys once, move the selection or run the chosen command, wait for keys to be released,
 * sleep, and add whole elapsed seconds to the save's play time. Battle, Buy and Sell hand the same
 * canvas and graphics to other screens and return here when those finish.
 */
package unnamed;

import com.belritro.j2me.Convert_Keycode_Canvas;

import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/** The field: the game being played, with its command list, until the player returns to the title. */
public final class Session {
    /**
     * The selected row's index is passed straight to runCommand, so these values are the rows of
     * the field command list in that order.
     */
    public static final int BATTLE = 0;
    public static final int BUY = 1;
    public static final int SELL = 2;
    public static final int SAVE = 3;
    public static final int BACK = 4;
    // The shop buys at the price times this, and sells at the price divided by it
    public static final int PRICE_RATE = 2;

    /**
     * Set only at the end of the constructor, after the save has been restored.
     */
    public static Session current;
    public Convert_Keycode_Canvas canvas;
    public Graphics graphics;
    public Sprite cursor;
    public int[] lineBuffer;
    public SaveData state;
    public int selected;
    public String notice = "";
    public boolean running = true;
    // The field's encounters: the teams, their weights and the switch each needs (-1 none)
    public int[] teamIds = {1, 2};
    public int[] weights = {3, 1};
    public int[] conditions = {-1, 3};
    // What the field's shop sells
    public int[] stockIds = {1101, 1102, 1201, 1202};

    public Session(Convert_Keycode_Canvas canvas, Graphics graphics, Sprite cursor, int[] lineBuffer, SaveData saveData) {
        this.canvas = canvas;
        this.graphics = graphics;
        this.cursor = cursor;
        this.lineBuffer = lineBuffer;
        this.state = saveData;
        // Puts the save's gold, items, equipment and party levels, experience, HP and MP into the
        // shared config before the first frame draws them.
        saveData.restore(RPGMIDlet.midlet.config);
        current = this;
    }

    public void play() {
        String[] commands = GameText.getFieldCommands();
        long last = System.currentTimeMillis();
        long elapsed = 0;
        // Waits out any key still held, so the press that opened the field is not read as a
        // command.
        TitleScreen.waitKeysReleased(this.canvas);
        while (this.running) {
            this.render(commands);
            // Keys are compared with ==, so two keys held together match no branch and nothing
            // happens that step.
            int keys = this.canvas.getKeyStates();
            if (keys == GameCanvas.UP_PRESSED) {
                // Adding length - 1 instead of subtracting 1 keeps the value non-negative; with 5
                // commands, row 0 goes to (0 + 4) % 5 = 4.
                this.selected = (this.selected + commands.length - 1) % commands.length;
            } else if (keys == GameCanvas.DOWN_PRESSED) {
                this.selected = (this.selected + 1) % commands.length;
            } else if (keys == GameCanvas.FIRE_PRESSED || keys == -6) {
                this.runCommand(this.selected);
            }

            // One step a key press, however long the key is held
            TitleScreen.waitKeysReleased(this.canvas);

            TitleScreen.sleep(100);
            long now = System.currentTimeMillis();
            // Milliseconds carry over between steps: three 350 ms steps give 1050, which adds 1
            // second and keeps 50.
            elapsed += now - last;
            last = now;
            this.state.playTime += (int) (elapsed / 1000);
            elapsed %= 1000;
        }
    }

    private void runCommand(int command) {
        this.notice = "";
        switch (command) {
            case BATTLE:
                // The battle uses this field's encounter teams, weights and switch conditions, and
                // play resumes only once its loop returns.
                new BattleScene(this.canvas, this.graphics, this.teamIds, this.weights, this.conditions).runLoop();
                break;
            case BUY:
            case SELL:
                Vector stock = new Vector();
                GameConfig config = RPGMIDlet.midlet.config;
                for (int i = 0; i < this.stockIds.length; ++i) {
                    int id = this.stockIds[i];
                    // Each id is looked up as equipment or as an item, and the stock keeps the
                    // order of stockIds.
                    stock.addElement(GameConfig.isEquipment(id) ? config.getEquipment(id) : config.getItem(id));
                }

                // Mode 1 buys and 2 sells; the same stock list serves both.
                new TransactionScreen(this.canvas, this.graphics, stock, command == BUY ? 1 : 2, PRICE_RATE, "merchant.png", GameText.getShopGreeting(), "", "", "", "").show();
                break;
            case SAVE:
                // Capturing first makes the stored record hold the config as it is now; on failure
                // the notice shows the first line of the memory message.
                this.state.capture(RPGMIDlet.midlet.config);
                this.notice = RecordManager.save(this.state) ? GameText.getSavedMessage() : GameText.getMemoryInsufficient()[0];
                break;
            case BACK:
                // The loop still finishes this step's wait and sleep, so that time is counted too.
                this.running = false;
        }
    }

    // What the field draws over itself, drawn over a battle too
    public void drawOverlay(int x, int y, int width, int height, int alpha, Graphics g, int offsetX, int offsetY, boolean flag) {
        TitleScreen.drawBackground(g);
    }

    private void render(String[] commands) {
        // Text starts 8 pixels inside the screen offset; gold is on row 0, play time on row 1, and
        // commands from row 3 on.
        int x = TitleScreen.offsetX + 8;
        int y = TitleScreen.offsetY + 8;
        int time = this.state.playTime;
        this.graphics.setColor(0);
        // The whole clip area is cleared each frame, so nothing from the previous frame or another
        // screen is left behind.
        this.graphics.fillRect(0, 0, TitleScreen.clipWidth, TitleScreen.clipHeight);
        this.graphics.setColor(0xE8CA6E);
        this.graphics.drawString(GameText.getGoldLabel() + " " + RPGMIDlet.midlet.config.gold, x, y, 0);
        // Hours are not padded: 3725 seconds shows as 1:02:05.
        this.graphics.drawString(GameText.getPlayTimeLabel() + " " + time / 3600 + ":" + twoDigits(time / 60 % 60) + ":" + twoDigits(time % 60), x, y + TitleScreen.lineHeight, 0);
        this.graphics.setColor(0xFFFFFF);
        for (int i = 0; i < commands.length; ++i) {
            this.graphics.drawString(commands[i], x + 16, y + TitleScreen.lineHeight * (i + 3), 0);
        }

        // The cursor sits on the selected row at x, with the commands indented 16 pixels to its
        // right.
        this.cursor.setPosition(x, y + TitleScreen.lineHeight * (this.selected + 3));
        this.cursor.paint(this.graphics);
        // The notice stays until the next command clears or replaces it.
        this.graphics.drawString(this.notice, x, TitleScreen.offsetY + 200 - TitleScreen.lineHeight - 4, 0);
        TitleScreen.drawBackground(this.graphics);
        this.canvas.flushGraphics();
    }

    private static String twoDigits(int value) {
        // Pads 0 to 9 with a leading zero, so 7 becomes "07".
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
