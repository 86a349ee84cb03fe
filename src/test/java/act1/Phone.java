/*
 * Every helper builds on frame, one turn of the game loop that advances iGameTime unless paused
 * and paints onto a 176 by 208 image; tap, hold and choose press keys between frames, title and
 * newGame lead there from the title, and place drops the player in a block. Everything here is
 * static and shared by all tests in the JVM, so each test sets the state it reads.
 */
package act1;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts act1.MIDletApp once in the emulator without a window, then stops its timed loop and
 * plays the game frame by frame, as run() does, with the phone's key codes.
 */
final class Phone {
    /**
     * Key codes as keyPressed receives them; digit, '*' and '#' keys are passed as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, F1 = -6, F2 = -7;

    static CGame game;
    static boolean shown;
    static Image screen;
    static Graphics g;

    /**
     * Synchronized and guarded by game == null, so the emulator starts once per JVM and later
     * calls return the same CGame.
     */
    static synchronized CGame start() throws InterruptedException {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "act1.MIDletApp"});
            // Polls up to 200 times every 50 ms, so 10 seconds in all, for startApp to have made
            // iGame and made it current.
            for (int i = 0; i < 200 && !shown; i++) {
                Thread.sleep(50);
                shown = MIDletApp.iGame != null
                    && Display.getDisplay(MIDletApp.iMIDlet).getCurrent() == MIDletApp.iGame;
            }
            // Ends the MIDlet's timed loop; the tests play a CGame made as startApp makes it.
            CGame.bGameRunning = false;
            // Joins every thread whose stack shows CGame.run, for up to 5 seconds each, so the old
            // loop has stopped before the tests step the game.
            for (Thread t : Thread.getAllStackTraces().keySet())
                for (StackTraceElement e : t.getStackTrace())
                    if (e.getMethodName().equals("run") && e.getClassName().equals("act1.CGame")) t.join(5000);
            game = new CGame();
            // Frames are painted onto an image the size of the screen, which pixel reads.
            screen = Image.createImage(176, 208);
            g = screen.getGraphics();
        }
        return game;
    }

    static void frame() {
        // iGameTime goes back to 0 instead of turning negative on overflow, and it doesn't advance
        // while the game is paused.
        if (!CGame.bGamePaused && ++CGame.iGameTime < 0) CGame.iGameTime = 0;
        game.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /**
     * Press, a frame, release, a frame: each tap costs two frames.
     */
    static void tap(int key) {
        game.keyPressed(key);
        frame();
        game.keyReleased(key);
        frame();
    }

    /** Holds the key down for n frames, then lets it go. */
    static void hold(int key, int n) {
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
        frame();
    }

    /** Moves a menu's cursor down to the item and chooses it. */
    static void choose(int item) {
        // Relies on tmpi holding the menu cursor; only DOWN is pressed, at most 6 times, before F1
        // chooses.
        for (int i = 0; i < 6 && CGame.tmpi != item; i++) tap(DOWN);
        tap(F1);
    }

    /** Shows the title, as backToTitle leaves it. */
    static void title() throws InterruptedException {
        start();
        // Empties the state stack and sets state 4 first, so backToTitle starts alike whatever an
        // earlier test left.
        CGame.iGameStateStackIndex = 0;
        CGame.iGameState = 4;
        game.backToTitle();
        frame();
    }

    /** From the title, as a player: any key, 重新开始, then past the two texts into play. */
    static void newGame() throws InterruptedException {
        title();
        // Any key leaves the title for the menu; item 0 starts the game, and the two F2 taps pass
        // the two texts, states 30 and 11 in StartTest.
        tap(RIGHT);
        choose(0);
        tap(F2);
        tap(F2);
        frames(2);
    }

    /** Puts the player at a standing place of a block, as the block change does. */
    static CSprite place(int block, int x, int y) {
        // Loads the block, then resets the player facing direction 0, with no motion arguments, in
        // the standing frames and with its rectangle refreshed.
        game.setCurrentBlock(block);
        CSprite p = CGame.iPlayer;
        p.iX = (short) x;
        p.iY = (short) y;
        p.iDirection = 0;
        p.setMotionArg(0, 0, 0);
        CSprite.iPreRun = -100;
        p.setFrames(CSprite.MOTION_STAND);
        p.getRect();
        CGame.bSetPos = true;
        frame();
        return p;
    }

    /** The colour shown at x, y. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads one pixel of the last frame painted, with the alpha byte dropped.
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The active sprite of the given type in the current block, or null. */
    static CSprite find(int type) {
        // Searches slots 1 to iBlockSpriteCount, leaving out slot 0, and returns the first sprite
        // of that type.
        for (int i = 1; i <= CGame.iBlockSpriteCount; i++)
            if (CGame.iSpriteSlot[i].iType == type) return CGame.iSpriteSlot[i];
        return null;
    }
}
