/*
 * Checks fighting with the number keys against the soldiers of block 1: key 1 fires or strikes,
 * key 3 threatens, and being seen raises iAlert and adds guards who shoot. CGame.rand is fixed
 * where an outcome must not vary between runs.
 */
package act1;

import static act1.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class FightingTest extends InPlay {
    @Test
    public void fireUsesABulletAndTwoHitsKillASoldier() {
        place(1, 96, 119);
        CSprite soldier = find(CSprite.TYPE_SOLDIER);
        // Starting from 30 bullets, one shot costs one bullet and one HP; the soldier has 2 HP, so
        // the second shot, fired with key code -5, takes bullets from 29 to 28 and HP to 0.
        tap('1');
        assertEquals(29, CGame.iBullet);
        assertEquals(1, soldier.iHP);
        frames(4);
        tap(-5);
        frames(2);
        assertEquals(28, CGame.iBullet);
        assertEquals(0, soldier.iHP);
        // A dead soldier shows frame 12 of its type's range, which starts at iSpriteOff for that
        // type.
        assertEquals(CGame.iSpriteOff[CSprite.TYPE_SOLDIER] + 12, soldier.iRealFrame);
    }

    @Test
    public void threatenFromBehindThenKillBareHanded() {
        place(1, 160, 119);
        CSprite soldier = find(CSprite.TYPE_SOLDIER);
        // rand is set to 1 so that the threat gives the same result on every run.
        CGame.rand = 1;
        tap('3');
        frames(6);
        assertEquals(CGame.iSpriteOff[CSprite.TYPE_SOLDIER] + 8, soldier.iRealFrame);
        hold(RIGHT, 2);
        tap('1');
        assertEquals(0, soldier.iHP);
        // A kill from behind after the threat costs no bullet and leaves iAlert at 0.
        assertEquals(30, CGame.iBullet);
        assertEquals(0, CGame.iAlert);
    }

    @Test
    public void beingSeenRaisesTheAlertAndGuardsComeAndShoot() {
        place(1, 408, 119);
        int guards = CGame.iBlockSpriteCount;
        frames(2);
        assertTrue(CGame.iAlert > 70);
        // Raising the alert adds iBlockEntryCount sprites after the block's own, and the last new
        // slot holds a soldier.
        assertEquals(guards + CGame.iBlockEntryCount, CGame.iBlockSpriteCount);
        assertEquals(CSprite.TYPE_SOLDIER, CGame.iSpriteSlot[CGame.iBlockSpriteCount].iType);
        for (int i = 0; i < 60 && player.iHP == 5; i++) frame();
        assertTrue(player.iHP < 5);
    }

    @Test
    public void deathLeadsToMissionFailedThenTheTitle() {
        place(1, 408, 119);
        player.iHP = 1;
        // Waits at most 80 frames for state 21; after 16 more frames, F1 leads to state 4, the
        // state that title() sets.
        for (int i = 0; i < 80 && CGame.iGameState != 21; i++) frame();
        assertEquals(21, CGame.iGameState);
        frames(16);
        tap(F1);
        assertEquals(4, CGame.iGameState);
    }
}
