/*
 * Starts and pauses the game for the phone: startApp clears CGame.bGamePaused, makes the one CGame
 * and starts its thread only on the first call, so a resume after pauseApp reuses it, and then
 * makes it current; quitApp needs the instance that the constructor stored.
 */
package act1;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the one CGame and runs it on its own thread.
 */
final public class MIDletApp extends MIDlet {
    static MIDletApp iMIDlet;
    static CGame iGame;

    public MIDletApp() {
        iMIDlet = this;
    }

    protected void startApp() {
        CGame.bGamePaused = false;
        if (iGame == null) {
            iGame = new CGame();
            new Thread(iGame).start();
        }
        Display.getDisplay(this).setCurrent(iGame);
    }

    protected void pauseApp() {
        CGame.bGamePaused = true;
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quitApp() {
        iMIDlet.destroyApp(true);
        iMIDlet.notifyDestroyed();
    }
}
