/*
 * Saves at the save point, then builds a new CGame and continues from the title to find the saved
 * position, items, mission and map marks restored; a second test makes the save fail. Both share
 * the record store act2s with the other tests, and the failing one deletes the store when it ends.
 */
package act1;

import static act1.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class SaveTest {
    @Test
    public void saveAtTheSavePointThenContinueAfterARestart() throws Exception {
        newGame();
        CSprite player = CGame.iPlayer;
        ItemsTest.pickUp(1, 360);
        MissionsTest.completes(1);
        // Bullets, the uniform count and HP are given values that play wouldn't leave, so matching
        // values after the restart must come from the save.
        CGame.iBullet = 17;
        CGame.iFlags[3] = 2;
        place(0, 48, 119);
        player.iHP = 4;
        // Walking left from x 48 in block 0 reaches the save point and its prompt.
        hold(LEFT, 3);
        assertEquals("是否保存进度?", CGame.iMessageString);
        tap(F1);
        frame();
        assertEquals("保存完毕", CGame.iMessageString);
        assertTrue(CGame.beSaved);
        // A copy of the map marks right after the save, to compare with those that are loaded.
        byte[] marks = CGame.iGMapAttr.clone();
        tap(F2);

        // A new CGame reads the store as it is made, so beSaved is true before the title shows.
        game = new CGame();
        assertTrue(CGame.beSaved);
        title();
        tap(RIGHT);
        // With a save, menu item 1 goes straight to play, state 7, in block 0 at x 24, y 119.
        choose(1);
        assertEquals(7, CGame.iGameState);
        assertEquals(0, CGame.iCurrentBlock);
        assertEquals(24, CGame.iPlayer.iX);
        assertEquals(119, CGame.iPlayer.iY);
        assertEquals(4, CGame.iPlayer.iHP);
        assertEquals(17, CGame.iBullet);
        assertEquals(2, CGame.iFlags[3]);
        assertEquals(1, CGame.iFlags[CGame.DOOR_OFFSET]);
        assertEquals(1, CGame.iCurrentMission);
        assertArrayEquals(marks, CGame.iGMapAttr);
    }

    @Test
    public void aSaveThatFailsSaysSo() throws Exception {
        newGame();
        // A store that holds the header alone: setRecord(2) finds no record.
        try {
            // Any earlier store is deleted, so the one built here is all that the save finds.
            RecordStore.deleteRecordStore("act2s");
        } catch (RecordStoreNotFoundException e) {}
        RecordStore old = RecordStore.openRecordStore("act2s", true);
        old.addRecord(new byte[27], 0, 27);
        old.closeRecordStore();
        place(0, 48, 119);
        hold(LEFT, 3);
        tap(F1);
        frame();
        assertEquals("保存失败", CGame.iMessageString);
        // Deleted so that later tests find no save.
        RecordStore.deleteRecordStore("act2s");
    }
}
