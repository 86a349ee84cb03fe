/*
 * Plays each kind of mission to its end (holding the key, reaching a place in block 2, setting the
 * bomb and beating the boss), then checks the mission door, which stays shut until its mission is
 * set, and the end screens with their statistics. completes is the shared step after a goal: it
 * waits for the message and steps through the next mission's text back into play.
 */
package act1;

import static act1.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionsTest extends InPlay {
    /** Plays until the mission is done, then reads 任务完成！ and the next mission's text. */
    static void completes(int next) {
        // Waits up to 20 frames, since the message can come some frames after the goal is met.
        for (int i = 0; i < 20 && CGame.iGameState != CGame.GAMESTATE_MESSAGE; i++) frame();
        assertEquals("任务完成！", CGame.iMessageString);
        tap(F2);
        assertEquals(11, CGame.iGameState);
        assertEquals(next, CGame.iCurrentMission);
        // The text must equal the slice of iStringPool that entries next * 2 and next * 2 + 1 of
        // iMissionDescPtr give; for mission 1 these are entries 2 and 3.
        assertEquals(game.iMissionDesc, CGame.charsToString(CGame.iStringPool,
            game.iMissionDescPtr[next * 2], game.iMissionDescPtr[next * 2 + 1]));
        tap(F2);
        assertEquals(7, CGame.iGameState);
    }

    @Test
    public void eachMissionTypeCompletesInPlay() {
        ItemsTest.pickUp(1, 360);
        completes(1);
        // Reaching x 216 in block 2 ends mission 1.
        place(2, 216, 119);
        completes(2);
        // Mission 2 ends once the bomb is set at block 3's site; the F2 closes the message that
        // says it was set.
        CGame.iFlags[5] = 1;
        place(3, 256, 263);
        tap(F1);
        frame();
        tap(F2);
        completes(3);
    }

    @Test
    public void theMissionDoorOpensOnlyAfterItsMission() {
        place(1, 480, 119);
        CGame.iPTime = 80;
        hold(RIGHT, 2);
        // Without its mission the door stays and shows its refusal; after setMission(1), the next
        // touch removes it and shows the map hint.
        assertEquals("卡马斯，必须先完成当前任务。", CGame.iMessageString);
        assertNotNull(find(CSprite.TYPE_MDOOR));
        game.setMission(1);
        frames(CSprite.RMSG_TIME);
        hold(RIGHT, 1);
        assertNull(find(CSprite.TYPE_MDOOR));
        assertEquals("大地图有助于你了解当前所处的位置，善加利用。", CGame.iMessageString);
    }

    @Test
    public void anOpenedMissionDoorIsMarkedInItsOwnMapCell() {
        game.setMission(1);
        CGame.iFlags[CGame.DOOR_OFFSET] = 1;
        place(1, 336, 119);
        CGame.iPTime = 80;
        CSprite door = find(CSprite.TYPE_MDOOR);
        // The door is moved to x 384, so its cell lies 384 / 192 = 2 cells right of the block's
        // first; each map cell spans 192 pixels.
        door.iX = 384;
        hold(RIGHT, 5);
        assertNull(find(CSprite.TYPE_MDOOR));
        assertTrue(player.iX < 384);
        int cell = (CGame.iBlockY[1]) * CGame.iGMapWidth + CGame.iBlockX[1] + 384 / 192;
        assertEquals(0x20, CGame.iGMapAttr[cell] & 0x20);
    }

    @Test
    public void theLastMissionEndsWithTheTextTheStatisticsAndTheFade() throws Exception {
        // Two games in a row check that the ending runs again after a finished game, since CGame's
        // static state carries over between games.
        for (int game = 0; game < 2; game++) {
            newGame();
            playTheEnd();
        }
    }

    void playTheEnd() {
        ItemsTest.pickUp(1, 360);
        completes(1);
        // setMission(3) skips mission 2, after play has completed mission 1.
        game.setMission(3);
        place(3, 384, 263);
        CSprite boss = find(CSprite.TYPE_BOSS);
        // Key 1 fires every 4 frames, at most 8 times, until the boss's HP reaches 0.
        for (int shot = 0; shot < 8 && boss.iHP > 0; shot++) {
            tap('1');
            frames(4);
        }
        assertEquals(0, boss.iHP);
        frames(4);
        assertEquals(32, CGame.iGameState);
        tap(F2);
        frame();
        assertEquals(33, CGame.iGameState);
        assertEquals(1, CGame.item_count);
        assertEquals(3, CGame.block_count);
        int visited = 0;
        for (int j = 0; j < CGame.iGMapAttr.length; j++) if ((CGame.iGMapAttr[j] & 2) != 0) visited++;
        assertEquals(visited, CGame.map_count);
        // The integer steps go left to right: 40 * 1 / 3 = 13 and 20 * 3 / 4 = 15, and the last
        // term is 40 times the visited cells over iMapSaveSize.
        assertEquals(40 * 1 / 3 + 20 * 3 / 4 + 40 * visited / CGame.iMapSaveSize, CGame.final_complete);
        tap(F2);
        assertEquals(34, CGame.iGameState);
        // After 20 frames, F2 returns to state 4.
        frames(20);
        tap(F2);
        assertEquals(4, CGame.iGameState);
    }
}
