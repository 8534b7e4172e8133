/*
 * Tests the key-remapping canvas through a subclass that records every key code handed to the
 * game's press, release and repeat hooks. Each test feeds raw events into keyPressed, keyRepeated,
 * keyReleased or the pointer methods and checks the last recorded code, which shows the key the
 * canvas delivered. The class-wide setup calls Game.start once before any canvas is built. The
 * tests cover the remap table, game-action conversion switched by Conv_getGameAction, and the
 * touch grid switched by Use_Touch_Key.
 */
package com.belritro.j2me;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Game;

public class ConvertKeycodeCanvasTest {
    // Records the keys that reach the game
    static final class Keys extends Convert_Keycode_Canvas {
        Vector pressed = new Vector();
        Vector released = new Vector();

        public void keyPress_m(int k) {
            this.pressed.addElement(new Integer(k));
        }

        public void keyReleas_m(int k) {
            this.released.addElement(new Integer(k));
        }

        /**
         * Repeats go into the pressed list, so a repeated key is checked the same way as a press.
         */
        public void keyRepeat_m(int k) {
            this.pressed.addElement(new Integer(k));
        }

        public void paint(Graphics g) {
        }

        /**
         * Returns 0 when nothing has been recorded yet.
         */
        int last(Vector keys) {
            return keys.isEmpty() ? 0 : ((Integer) keys.lastElement()).intValue();
        }
    }

    @BeforeClass
    public static void boot() {
        Game.start();
    }

    @Test
    public void keysAreRemappedByTheTable() {
        Keys canvas = new Keys();
        canvas.keyPressed(Canvas.KEY_NUM2);
        assertEquals(Canvas.KEY_NUM2, canvas.last(canvas.pressed));

        // After this, a raw KEY_NUM2 arrives as KEY_NUM8 on press, repeat and release alike, as
        // the next assertions check.
        canvas.key05_mod = Canvas.KEY_NUM8;
        canvas.keyPressed(Canvas.KEY_NUM2);
        assertEquals(Canvas.KEY_NUM8, canvas.last(canvas.pressed));
        canvas.keyRepeated(Canvas.KEY_NUM2);
        assertEquals(Canvas.KEY_NUM8, canvas.last(canvas.pressed));
        canvas.keyReleased(Canvas.KEY_NUM2);
        assertEquals(Canvas.KEY_NUM8, canvas.last(canvas.released));
        // A key outside the table passes unchanged
        canvas.keyPressed(-1);
        assertEquals(-1, canvas.last(canvas.pressed));
    }

    @Test
    public void gameActionsAreRemappedOnlyWhenSwitchedOn() {
        Keys canvas = new Keys();
        // Read before conversion is switched on, so the last assertion can compare against the
        // unconverted result.
        int plain = canvas.getGameAction(Canvas.KEY_NUM1);
        canvas.Conv_getGameAction = true;
        // With conversion on, -5 gives FIRE, KEY_NUM1 gives GAME_A and KEY_NUM9 gives GAME_D.
        assertEquals(Canvas.FIRE, canvas.getGameAction(-5));
        assertEquals(Canvas.GAME_A, canvas.getGameAction(Canvas.KEY_NUM1));
        assertEquals(Canvas.GAME_D, canvas.getGameAction(Canvas.KEY_NUM9));
        canvas.Conv_getGameAction = false;
        assertEquals(plain, canvas.getGameAction(Canvas.KEY_NUM1));
    }

    @Test
    public void touchZonesPressTheirKeys() {
        Keys canvas = new Keys();
        // Each row is x, y and the expected key; the nine points form a three-by-three grid with
        // columns at x 10, 100 and 170 and rows at y 10, 150 and 215.
        int[][] touches = {
            {10, 10, Canvas.KEY_STAR}, {100, 10, Canvas.KEY_NUM2}, {170, 10, Canvas.KEY_POUND},
            {10, 150, Canvas.KEY_NUM4}, {100, 150, Canvas.KEY_NUM5}, {170, 150, Canvas.KEY_NUM6},
            {10, 215, -6}, {100, 215, Canvas.KEY_NUM8}, {170, 215, -7}};
        for (int i = 0; i < touches.length; ++i) {
            canvas.pointerPressed(touches[i][0], touches[i][1]);
            canvas.pointerReleased(touches[i][0], touches[i][1]);
            // A touch must deliver the same key for both its press and its release.
            assertEquals(touches[i][2], canvas.last(canvas.pressed));
            assertEquals(touches[i][2], canvas.last(canvas.released));
        }

        // On a grid line the zone right of it is pressed; with touch keys off, nothing is
        canvas.pointerPressed(80, 10);
        assertEquals(Canvas.KEY_NUM2, canvas.last(canvas.pressed));
        canvas.Use_Touch_Key = false;
        canvas.pointerPressed(10, 10);
        // Nine grid presses plus the one at (80, 10) make 10; the press with touch keys off adds
        // nothing.
        assertEquals(touches.length + 1, canvas.pressed.size());
    }
}
