/*
 * Picks up each item through pickUp and checks its message and what it adds to CGame.iFlags,
 * iBullet or the player's HP, then uses held items: 7 and 9 move iSelectedItem over held items
 * only, and F2 uses the selected one, whose effect on guards is read from iAlert, iPTime and
 * iMood.
 */
package act1;

import static act1.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsTest extends InPlay {
    /** Steps onto the item at x and returns the message it shows. */
    static String pickUp(int block, int x) {
        // Cleared first, so that an item that shows no message gives null.
        CGame.iMessageString = null;
        // The player lands 8 pixels left of the item and touches it during place's single frame.
        place(block, x - 8, 119);
        String message = CGame.iMessageString;
        // Only a message state needs F2; the wait then lets the pickup's message time run out, so
        // the next pickup's message is read fresh.
        if (CGame.iGameState == CGame.GAMESTATE_MESSAGE) tap(F2);
        frames(CSprite.RMSG_TIME);
        return message;
    }

    @Test
    public void eachItemShowsItsMessageAndIsCounted() {
        assertEquals("沙龙香烟，可以吸引敌人视线。", pickUp(0, 384));
        assertEquals("德国啤酒，可使敌人昏睡。", pickUp(0, 408));
        assertEquals("盖世太保军服，可伪装成敌人。", pickUp(0, 288));
        // The flag indexes match the use tests below: using the cigarette clears flag 1, and using
        // the uniform clears flag 3.
        assertArrayEquals(new byte[] {1, 2, 2, 1}, java.util.Arrays.copyOf(CGame.iFlags, 4));
        assertEquals("取得地图。", pickUp(0, 528));
        assertEquals(1, CGame.iFlags[6]);
        CGame.iBullet = 20;
        assertEquals("取得子弹。", pickUp(0, 504));
        // Ammunition adds 6: 20 becomes 26.
        assertEquals(26, CGame.iBullet);
        player.iHP = 1;
        assertEquals("取得医药包。", pickUp(1, 72));
        // The medical pack adds 3 HP: 1 becomes 4.
        assertEquals(4, player.iHP);
        assertEquals("取得铁丝剪，可以剪开部分铁丝网。", pickUp(1, 120));
        assertEquals(1, CGame.iFlags[4]);
        assertEquals("取得炸弹。", pickUp(2, 72));
        assertEquals(1, CGame.iFlags[5]);
        assertEquals("取得仓库钥匙", pickUp(1, 360));
        assertEquals(1, CGame.iFlags[7]);
    }

    @Test
    public void sevenAndNineChooseAmongTheHeldItems() {
        CGame.iFlags[3] = 1;
        tap('9');
        frames(4);
        tap('9');
        assertEquals(1, CGame.iSelectedItem);
        tap('9');
        tap('9');
        assertEquals(3, CGame.iSelectedItem);
        // With flag 1 cleared, the two presses of 7 from 3 end at 0, so an item whose flag is 0 is
        // passed over.
        CGame.iFlags[1] = 0;
        tap('7');
        tap('7');
        assertEquals(0, CGame.iSelectedItem);
    }

    @Test
    public void theUniformDisguisesButTheGestapoSeesThroughIt() {
        CGame.iFlags[3] = 1;
        CGame.iSelectedItem = 3;
        tap(F2);
        assertEquals(0, CGame.iFlags[3]);
        assertTrue(CGame.iPTime > 70);
        // At x 408 in block 1, where FightingTest shows a guard raising the alert within 2 frames,
        // the disguise keeps iAlert at 0; at x 312 in block 2 the alert rises and iPTime falls
        // below 10.
        place(1, 408, 119);
        frames(3);
        assertEquals(0, CGame.iAlert);
        place(2, 312, 119);
        frames(3);
        assertTrue(CGame.iAlert > 0);
        assertTrue(CGame.iPTime < 10);
    }

    @Test
    public void theCigaretteDrawsAGuardWhoStopsToSmoke() {
        // iPTime is set above 70, as the uniform sets it, so the item is used while in disguise.
        CGame.iPTime = 80;
        place(1, 384, 119);
        CGame.iSelectedItem = 1;
        tap(F2);
        assertEquals(0, CGame.iFlags[1]);
        // The guard in slot 3 reaches mood 5 within 40 frames; by then the cigarette has left
        // iSpecItem and the guard has moved left of x 480.
        CSprite guard = CGame.iSpriteSlot[3];
        for (int i = 0; i < 40 && guard.iMood != 5; i++) frame();
        assertEquals(5, guard.iMood);
        assertNull(CSprite.iSpecItem);
        assertTrue(guard.iX < 480);
    }

    @Test
    public void theBeerPutsAGuardToSleep() {
        CGame.iPTime = 80;
        place(1, 232, 119);
        CGame.iSelectedItem = 2;
        tap(F2);
        CSprite soldier = find(CSprite.TYPE_SOLDIER);
        // The beer brings the soldier to mood 4 within 40 frames.
        for (int i = 0; i < 40 && soldier.iMood != 4; i++) frame();
        assertEquals(4, soldier.iMood);
    }
}
