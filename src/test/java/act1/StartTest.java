/*
 * Checks the way from start to play: the logos up to the title, the title menu's new game, and its
 * other items with their screens. Each test resets the states it reads, because Phone keeps one
 * CGame for the whole run and earlier tests leave it anywhere.
 */
package act1;

import static act1.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsThreeLogosThenTheTitleAndAnyKeyOpensTheMenu() throws Exception {
        start();
        assertTrue(shown);
        // State 0 with an empty stack replays the start; each change of iGameState is counted
        // until state 4, and four changes are expected.
        CGame.iGameState = 0;
        CGame.iGameStateStackIndex = 0;
        int logos = 0;
        for (int i = 0; i < 60 && CGame.iGameState < 4; i++) {
            int before = CGame.iGameState;
            frame();
            if (CGame.iGameState != before) logos++;
        }
        assertEquals(4, CGame.iGameState);
        assertEquals(4, logos);
        // One frame at the title, then RIGHT, as any key would, opens the menu, state 5.
        frame();
        tap(RIGHT);
        assertEquals(5, CGame.iGameState);
    }

    @Test
    public void newGameShowsBackgroundThenMissionThenPlay() throws Exception {
        title();
        tap(RIGHT);
        choose(0);
        assertEquals(30, CGame.iGameState);
        tap(F2);
        assertEquals(11, CGame.iGameState);
        tap(F2);
        assertEquals(7, CGame.iGameState);
        CSprite player = CGame.iPlayer;
        // The new game starts in init_player_block with 5 HP, and the player can move both ways.
        assertEquals(CGame.init_player_block, CGame.iCurrentBlock);
        int x = player.iX;
        hold(RIGHT, 4);
        assertTrue(player.iX > x);
        x = player.iX;
        hold(LEFT, 5);
        assertTrue(player.iX < x);
        assertEquals(5, player.iHP);
    }

    @Test
    public void titleMenuContinueSoundHelpAboutAndQuit() throws Exception {
        // With the store deleted, a new CGame has beSaved false, and menu item 1 leaves the menu
        // at state 5.
        try {
            RecordStore.deleteRecordStore("act2s");
        } catch (RecordStoreNotFoundException e) {
        }
        game = new CGame();
        assertFalse(CGame.beSaved);
        title();
        tap(RIGHT);
        choose(1);
        assertEquals(5, CGame.iGameState);

        // DOWN to item 2 opens state 15, where LEFT flips bSoundON and F1 returns to the menu.
        tap(DOWN);
        tap(F1);
        assertEquals(15, CGame.iGameState);
        boolean sound = CGame.bSoundON;
        tap(LEFT);
        assertEquals(!sound, CGame.bSoundON);
        tap(F1);
        assertEquals(5, CGame.iGameState);

        tap(DOWN);
        tap(F1);
        assertEquals(27, CGame.iGameState);
        // In state 27, DOWN scrolls tmpx by 16 and UP scrolls back to 0.
        tap(DOWN);
        assertEquals(16, CGame.tmpx);
        tap(UP);
        assertEquals(0, CGame.tmpx);
        tap(F2);
        assertEquals(5, CGame.iGameState);

        choose(4);
        assertEquals(28, CGame.iGameState);
        tap(F2);
        assertEquals(5, CGame.iGameState);

        // The cursor is set on item 5, and bGameRunning is raised again, since start() cleared it;
        // choosing item 5 clears it.
        CGame.tmpi = 5;
        CGame.bGameRunning = true;
        tap(F1);
        assertFalse(CGame.bGameRunning);
    }
}
