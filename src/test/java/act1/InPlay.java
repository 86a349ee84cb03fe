/*
 * player keeps CGame.iPlayer as read after newGame, once play has begun.
 */
package act1;

import org.junit.Before;

/** Each test starts a new game from the title and plays it. */
abstract class InPlay {
    CSprite player;

    @Before
    public void play() throws Exception {
        Phone.newGame();
        player = CGame.iPlayer;
    }
}
