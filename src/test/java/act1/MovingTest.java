/*
 * Checks the player's moves in play from fixed places: walking and running, jumping, stepping up
 * and climbing, the bar, stairs, crouching, pushing the box, a high fall and the exits between
 * blocks. Positions are pixels, with y 119 the standing floor used in blocks 0 to 2; the player
 * stands 48 high and crouches to 24.
 */
package act1;

import static act1.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MovingTest extends InPlay {
    @Test
    public void walkThenRunWithADoublePressHeld() {
        place(0, 72, 119);
        // Two held frames and the release frame walk 72 to 96.
        hold(RIGHT, 2);
        assertEquals(96, player.iX);
        // A second press while the first has just been released runs: 3 frames move 96 to 144, 16
        // a frame.
        game.keyPressed(RIGHT);
        frames(3);
        assertEquals(144, player.iX);
        // The key is let go and a frame played, so no key stays down into the next test.
        game.keyReleased(RIGHT);
        frame();
    }

    @Test
    public void jumpLeapsAcrossTwoTiles() {
        place(0, 24, 119);
        // UP from x 24 jumps forward to x 80 and lands back at y 119 within five frames.
        tap(UP);
        frames(3);
        assertEquals(80, player.iX);
        assertEquals(119, player.iY);
    }

    @Test
    public void stepUpAndClimbALedge() {
        place(0, 224, 119);
        // One UP at x 224 steps 24 up to y 95; two at x 320 climb 48 to y 71, standing at full
        // height.
        tap(UP);
        frames(2);
        assertEquals(95, player.iY);
        place(0, 320, 119);
        tap(UP);
        tap(UP);
        frames(2);
        assertEquals(71, player.iY);
        assertEquals(48, player.iHeight);
    }

    @Test
    public void hangFromTheBarAndMoveAlongIt() {
        place(0, 432, 119);
        tap(UP);
        // Taking the bar shows frame 22, and moving along it keeps y at 119.
        assertEquals(22, player.iRealFrame);
        hold(RIGHT, 3);
        assertTrue(player.iX > 432);
        assertEquals(119, player.iY);
    }

    @Test
    public void stairsUpAndDown() {
        place(1, 424, 119);
        tap(UP);
        // The first UP at x 424 moves the player onto the stairs at 432, the second climbs 16 to y
        // 103, and two DOWN taps bring it back to 119.
        assertEquals(432, player.iX);
        tap(UP);
        assertEquals(103, player.iY);
        tap(DOWN);
        tap(DOWN);
        assertEquals(119, player.iY);
    }

    @Test
    public void crouchAndMoveCrouched() {
        place(0, 72, 119);
        tap(DOWN);
        assertEquals(24, player.iHeight);
        hold(RIGHT, 3);
        assertEquals(24, player.iHeight);
        assertTrue(player.iX > 72);
        tap(UP);
        assertEquals(48, player.iHeight);
    }

    @Test
    public void pushTheBox() {
        place(0, 128, 119);
        CSprite box = find(CSprite.TYPE_BOX);
        // Eight frames of walking push the box past x 168, with the player 16 pixels to its left.
        hold(RIGHT, 8);
        assertTrue(box.iX > 168);
        assertEquals(box.iX, player.iX + 16);
    }

    @Test
    public void aHighFallHurts() {
        // Walking right off the ledge at x 264 in block 3 falls 144 pixels, from y 119 to 263, and
        // costs 2 HP, from 5 to 3.
        place(3, 264, 119);
        hold(RIGHT, 4);
        frames(8);
        assertEquals(263, player.iY);
        assertEquals(3, player.iHP);
    }

    @Test
    public void theExitLeadsIntoTheNextBlock() {
        place(0, 536, 119);
        // Leaving block 0 at x 536 enters block 1 at x 24 and walking left goes back; going down
        // at x 432 in block 2 enters block 1 at y 47.
        hold(RIGHT, 1);
        assertEquals(1, CGame.iCurrentBlock);
        assertEquals(24, player.iX);
        hold(LEFT, 4);
        assertEquals(0, CGame.iCurrentBlock);
        place(2, 432, 119);
        hold(DOWN, 1);
        assertEquals(1, CGame.iCurrentBlock);
        assertEquals(47, player.iY);
    }
}
