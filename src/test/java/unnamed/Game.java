package unnamed;

import current.RPGMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator without a window, as its phone would, and plays it by keys. */
public final class Game {
    /**
     * Passed as they are to keyPressed, so they must match the codes the game's canvas reads.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private static Thread gameThread;

    // Starts the MIDlet once a JVM and waits for the main menu
    public static void start() {
        // Once per JVM: later calls leave the game wherever the last test left it.
        if (gameThread != null) {
            return;
        }

        OptionMenu.soundOn = false;
        // The system class loader lets the tests read the same static fields as the running game.
        Headless.main(new String[]{"--appclassloader", "system", "current.RPGMIDlet"});
        waitFor("the title screen", new Check() {
            public boolean ok() {
                return threadOf("unnamed.TitleScreen", "titleLoop") != null;
            }
        }, 15000);
        // This thread runs every later screen; top() and where() read its stack.
        gameThread = threadOf("unnamed.TitleScreen", "titleLoop");
        press(FIRE, "the main menu", "unnamed.TitleScreen.menuLoop");
    }

    // Starts the MIDlet and a New Game, and waits for the field
    static void startInTheField() {
        start();
        menu(0);
        press(FIRE, "the field", "unnamed.Session.play");
    }

    static TitleScreen title() {
        return (TitleScreen) Display.getDisplay(RPGMIDlet.midlet).getCurrent();
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never reached " + what + "; the game is at\n" + where());
            }

            pause(20);
        }
    }

    // Presses a key until the game runs the named method (and no deeper frame of the game's own), a few tries
    static void press(int key, String what, final String method) {
        // Up to four taps, each waited on for 1.5 seconds, since a tap can go unread.
        for (int attempt = 0; ; ++attempt) {
            tap(key);
            try {
                at(what, method);
                return;
            } catch (AssertionError e) {
                if (attempt == 3) {
                    throw e;
                }
            }
        }
    }

    // Waits until the game runs the named method
    static void at(String what, final String method) {
        waitFor(what, new Check() {
            public boolean ok() {
                return top().equals(method);
            }
        }, 1500);
    }

    static void tap(int key) {
        // Pressed and released at once: the canvas latches the key for one read
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // Gives the game loop time to read the key before the next tap.
        pause(250);
    }

    // Walks the main menu to an entry
    static void menu(final int index) {
        for (int i = 0; title().menuIndex != index; ++i) {
            // Ten taps at most, and only from the main menu.
            if (i == 10 || !top().equals("unnamed.TitleScreen.menuLoop")) {
                throw new AssertionError("not at the main menu; the game is at\n" + where());
            }

            tap(DOWN);
        }
    }

    // The innermost method of the game's own code that the game thread runs
    static String top() {
        StackTraceElement[] stack = gameThread.getStackTrace();
        for (int i = 0; i < stack.length; ++i) {
            String name = stack[i].getClassName();
            // Frames that only wait for time or keys are passed over, so the method waiting on
            // input is the one reported.
            if (name.startsWith("unnamed.") && !stack[i].getMethodName().equals("sleep")
                    && !stack[i].getMethodName().equals("waitKeysReleased") && !stack[i].getMethodName().equals("getKeyStates")
                    && !stack[i].getMethodName().equals("waitForKey")) {
                return name + "." + stack[i].getMethodName();
            }
        }

        // Empty when no frame of the game's own is on the stack.
        return "";
    }

    static boolean runs(String method) {
        StackTraceElement[] stack = gameThread.getStackTrace();
        for (int i = 0; i < stack.length; ++i) {
            if ((stack[i].getClassName() + "." + stack[i].getMethodName()).equals(method)) {
                return true;
            }
        }

        return false;
    }

    private static String where() {
        StringBuffer text = new StringBuffer();
        // Also usable before the game thread is found.
        StackTraceElement[] stack = gameThread == null ? new StackTraceElement[0] : gameThread.getStackTrace();
        for (int i = 0; i < stack.length; ++i) {
            text.append("  ").append(stack[i]).append('\n');
        }

        return text.toString();
    }

    private static Thread threadOf(String className, String method) {
        java.util.Map all = Thread.getAllStackTraces();
        for (java.util.Iterator it = all.keySet().iterator(); it.hasNext(); ) {
            Thread thread = (Thread) it.next();
            StackTraceElement[] stack = (StackTraceElement[]) all.get(thread);
            for (int i = 0; i < stack.length; ++i) {
                if (stack[i].getClassName().equals(className) && stack[i].getMethodName().equals(method)) {
                    return thread;
                }
            }
        }

        return null;
    }

    // The colour of one pixel of what the game last drew
    static int pixel(int x, int y) {
        try {
            // Reached by reflection: title() must be the GameCanvas whose buffer holds the last
            // frame.
            Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
            field.setAccessible(true);
            int[] rgb = new int[1];
            ((Image) field.get(title())).getRGB(rgb, 0, 1, x, y, 1, 1);
            // Alpha dropped, so colours compare as 0xRRGGBB.
            return rgb[0] & 0xffffff;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Whether the rectangle holds a pixel of that colour
    static boolean hasPixel(int x, int y, int width, int height, int rgb) {
        for (int i = x; i < x + width; ++i) {
            for (int j = y; j < y + height; ++j) {
                if (pixel(i, j) == rgb) {
                    return true;
                }
            }
        }

        return false;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
