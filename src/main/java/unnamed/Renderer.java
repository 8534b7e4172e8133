package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Full-screen effects: a background with translucent layers over it. */
public final class Renderer {
    public static Image background;
    public static int mode;

    public static void setBackground(String path) {
        background = TitleScreen.loadImage(path);
    }

    // Draws the background, then one more translucent layer over it each step
    public static void fade(int steps, int argb) {
        Session session = Session.current;
        int[] layer = session.lineBuffer;
        fillBuffer(layer, argb);
        session.graphics.setColor(0);
        session.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        if (background != null) {
            session.graphics.drawImage(background, TitleScreen.offsetX, TitleScreen.offsetY, 0);
        }

        for (int step = 0; step < steps; ++step) {
            drawOverlay(session.graphics, layer);
            session.canvas.flushGraphics();
            TitleScreen.sleep(100);
        }
    }

    public static void fillBuffer(int[] buffer, int argb) {
        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = argb;
        }
    }

    // One entry a screen line: each column of the screen gets the whole buffer
    public static void drawOverlay(Graphics g, int[] buffer) {
        // The buffer needs one entry per screen line; TitleScreen gives it screenHeight entries. A
        // one-pixel-wide image with alpha is built on each call and drawn once per column.
        Image column = Image.createRGBImage(buffer, 1, buffer.length, true);
        for (int x = 0; x < TitleScreen.screenWidth; ++x) {
            g.drawImage(column, x, 0, 0);
        }
    }

    public static void setMode(int value) {
        mode = value;
    }
}
