/*
 * Starts the game and keeps the running MIDlet in the static midlet field, through which SaveData
 * reaches config. The first startApp runs the title screen on its own thread, and destroyApp or
 * quit stops the music.
 */
package current;

import javax.microedition.midlet.MIDlet;

import unnamed.GameConfig;
import unnamed.ItemList;
import unnamed.SoundManager;
import unnamed.TitleScreen;

/**
 * The MIDlet that the phone (or MicroEmulator) starts: it opens the title screen.
 */
public final class RPGMIDlet extends MIDlet {
    public static RPGMIDlet midlet;
    public GameConfig config;
    public ItemList itemList;
    private TitleScreen title;

    public RPGMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        // startApp is called again each time the platform resumes the app, so this check keeps a
        // single title screen and thread.
        if (this.title == null) {
            this.title = new TitleScreen();
            new Thread(this.title).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.setMusic(false, 0);
    }

    public void quit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
