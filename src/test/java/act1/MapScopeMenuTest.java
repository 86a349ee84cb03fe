/*
 * Checks the marks in iGMapAttr and iGMapExitAttr as blocks are entered and doors opened, then the
 * map, scope and pause menu reached with '#', '*' and F1 in play. The mark checks read masked
 * bytes of cells numbered row times iGMapWidth plus column, so w is the first cell of row 1.
 */
package act1;

import static act1.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MapScopeMenuTest extends InPlay {
    @Test
    public void theMapMarksWallsExitsDoorsAndTheSavePoint() {
        int w = CGame.iGMapWidth;
        // Row 1's first cells are marked already at the start of play, before any place.
        assertEquals(0x10 | 3, CGame.iGMapAttr[w] & 0x13);
        assertEquals(0xe0, CGame.iGMapExitAttr[w] & 0xff);
        assertEquals(0xc1, CGame.iGMapExitAttr[w + 2] & 0xff);
        place(1, 96, 119);
        // Entering block 1 sets 4 under mask 0x2c in cell w + 5; after the mission is set and the
        // door at x 480 passed, the same cell also holds 8 and 0x20, and MissionsTest ties 0x20 to
        // the cell of an opened mission door.
        assertEquals(4, CGame.iGMapAttr[w + 5] & 0x2c);
        assertEquals(0xc2, CGame.iGMapExitAttr[w + 3] & 0xff);
        assertEquals(0x49, CGame.iGMapExitAttr[w + 5] & 0xff);
        // setMission(1) and iPTime 80 let the walk right pass the mission door, as in
        // MissionsTest.
        game.setMission(1);
        place(1, 480, 119);
        CGame.iPTime = 80;
        hold(RIGHT, 2);
        assertEquals(4 | 8 | 0x20, CGame.iGMapAttr[w + 5] & 0x2c);
        place(2, 320, 119);
        // Cell 4 gains 8 only after the key is picked up in block 1.
        assertEquals(4, CGame.iGMapAttr[4] & 0x2c);
        ItemsTest.pickUp(1, 360);
        assertEquals(4 | 8, CGame.iGMapAttr[4] & 0x2c);
    }

    @Test
    public void theMapScrollsZoomsAndReturns() {
        tap('#');
        assertEquals(9, CGame.iGameState);
        assertEquals(-1, CGame.tmpx);
        // '#' opens state 9 with tmpx at -1; each F1 adds 4 to gmapZoomFac, from 8 through 16, and
        // one more F1 brings it back to 4.
        for (int zoom = 8; zoom <= 16; zoom += 4) {
            tap(F1);
            assertEquals(zoom, CGame.gmapZoomFac);
        }
        // At this zoom tmpx stays between -1 and 0: of each pair of taps only the first moves it.
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(0, CGame.tmpx);
        tap(LEFT);
        tap(LEFT);
        assertEquals(-1, CGame.tmpx);
        tap(F1);
        assertEquals(4, CGame.gmapZoomFac);
        tap(F2);
        assertEquals(7, CGame.iGameState);
        // A second '#' closes the map, back to state 7.
        tap('#');
        tap('#');
        assertEquals(7, CGame.iGameState);
    }

    @Test
    public void theScopeLooksAroundWithinItsLimits() {
        tap('*');
        assertEquals(35, CGame.iGameState);
        // Ten held frames move scope_offx 4 per frame to 40; thirty more would give 160, but it
        // stops at 96, and the pixel at 12, 64 changes from 0x00ff00 to 0xff0000 there.
        hold(RIGHT, 10);
        assertEquals(40, game.scope_offx);
        assertEquals(0x00ff00, pixel(12, 64));
        hold(RIGHT, 30);
        assertEquals(96, game.scope_offx);
        assertEquals(0xff0000, pixel(12, 64));
        // scope_offy doesn't go below 0, and scrolling left stops at iMapX 0.
        hold(UP, 3);
        assertEquals(0, game.scope_offy);
        hold(LEFT, 60);
        assertEquals(0, CGame.iMapX);
        tap('*');
        assertEquals(7, CGame.iGameState);
    }

    @Test
    public void theMenuLeadsToTheMapItemsMissionSoundHelpAndTitle() {
        tap(F1);
        assertEquals(8, CGame.iGameState);
        // choose only moves the cursor down from where tmpi already is, so the items are taken in
        // order; every screen returns to state 8 with F2, except item 3, which uses F1.
        int[] states = {9, 10, 11, 15, 27};
        for (int item = 0; item < states.length; item++) {
            choose(item);
            frame();
            assertEquals(states[item], CGame.iGameState);
            tap(item == 3 ? F1 : F2);
            assertEquals(8, CGame.iGameState);
        }
        choose(5);
        assertEquals(4, CGame.iGameState);
    }
}
