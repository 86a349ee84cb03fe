/*
 * Drives the devices that block or carry the player: the key door and the wire fence, which show a
 * message until their item's flag is set and then open at the next touch, the elevator that a
 * switch calls, and the bomb site. Each test places the player through Phone, presses keys frame
 * by frame, and sets CGame.iFlags directly so that an item counts as held.
 */
package act1;

import static act1.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class DevicesTest extends InPlay {
    @Test
    public void theKeyDoorShowsItsNameUntilItsKeyIsHeld() {
        place(2, 320, 119);
        hold(LEFT, 3);
        assertEquals("仓库", CGame.iMessageString);
        assertNotNull(find(CSprite.TYPE_DOOR));
        CGame.iFlags[CGame.DOOR_OFFSET] = 1;
        frames(CSprite.RMSG_TIME);
        assertEquals("任务完成！", CGame.iMessageString);
        // Setting the key flag also completes the first mission, so once the message time has
        // passed the mission-complete text shows; the two F2 taps pass it and the next mission's
        // text before the door is touched again.
        tap(F2);
        tap(F2);
        hold(LEFT, 1);
        assertEquals("使用了仓库钥匙", CGame.iMessageString);
        assertNull(find(CSprite.TYPE_DOOR));
        hold(LEFT, 2);
        assertTrue(player.iX < 288);
    }

    @Test
    public void theWireFenceOpensWithTheCutter() {
        place(2, 176, 119);
        hold(LEFT, 3);
        assertEquals("铁丝网…，需要铁丝剪。", CGame.iMessageString);
        CGame.iFlags[4] = 1;
        frames(CSprite.RMSG_TIME);
        hold(LEFT, 1);
        assertEquals("使用了铁丝剪", CGame.iMessageString);
        assertNull(find(CSprite.TYPE_WIRE));
    }

    @Test
    public void theSwitchCallsTheElevatorAndThePlayerRidesIt() {
        place(3, 88, 119);
        assertEquals(CGame.GAMESTATE_SEL, CGame.iGameState);
        assertEquals("开关是否按下?", CGame.iMessageString);
        tap(F1);
        CSprite elevator = find(CSprite.TYPE_ELEVATOR);
        frames(18);
        // After the switch, the elevator reaches iRangeR within 18 frames; walking onto it leaves
        // the player's iY 8 above the elevator's, and DOWN later takes both to iRangeL, where the
        // player stands at y 263.
        assertEquals(elevator.iRangeR, elevator.iY);
        hold(RIGHT, 6);
        assertEquals(elevator.iY - 8, player.iY);
        tap(DOWN);
        frames(18);
        assertEquals(elevator.iRangeL, elevator.iY);
        assertEquals(263, player.iY);
    }

    @Test
    public void pressingUpOnARisingElevatorKeepsItRising() {
        place(3, 88, 119);
        tap(F1);
        CSprite elevator = find(CSprite.TYPE_ELEVATOR);
        frames(6);
        // The player is put on the elevator by hand while it is still rising, so UP is pressed in
        // mid-ride; the elevator must still end at iRangeR with the player 8 above it.
        player.iX = 152;
        player.iY = (short) (elevator.iY - 8);
        tap(UP);
        frames(18);
        assertEquals(elevator.iRangeR, elevator.iY);
        assertEquals(elevator.iY - 8, player.iY);
    }

    @Test
    public void theBombSiteAsksThenTakesABomb() {
        // The bomb flag is set before place, because the prompt appears in place's own frame as
        // the player lands on the site.
        CGame.iFlags[5] = 1;
        place(3, 256, 263);
        assertEquals("是否设置炸弹?", CGame.iMessageString);
        tap(F1);
        frame();
        assertEquals("炸弹已设置。", CGame.iMessageString);
        // Setting the bomb moves it from flag 5 to flag DOOR_OFFSET + 2.
        assertEquals(0, CGame.iFlags[5]);
        assertEquals(1, CGame.iFlags[CGame.DOOR_OFFSET + 2]);
    }
}
