/*
 * Plays one two-player 501 leg in the emulated phone through Phone's keys and checks GameScreen's
 * fields after each dart. During the bull-off, playerScore holds each dart's distance from the
 * bull, so the smaller value starts. After that, turnOf waits for a player's turn and dart freezes
 * the aim on a segment and ring. Scores are then checked against 501 minus each hit. Some turns
 * set playerScore directly to reach a checkout position, and the busts then restore that value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A 501 leg between two players on one phone: the bull-off, the board's scoring rings, turns in
 * turn, 180, bust, checkout tips and the double-out.
 */
public class Leg501Test {
    /**
     * Static so that the anonymous Conditions below can read it.
     */
    static GameScreen g;

    @Test
    public void bullOffScoringBustAndDoubleOut() throws Exception {
        Phone.startTwoPlayers(false);
        g = Phone.game;
        assertTrue("a bull-off first", g.bullOff);
        Phone.waitAim();
        Phone.key(Phone.FIRE);
        Phone.handOver();
        // Read only after the hand-over, once the first bull-off dart has landed.
        int first = g.playerScore[0];
        Phone.waitAim();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the second bull-off dart", new Phone.Condition() {
            public boolean holds() {
                return g.turnPhase == 4;
            }
        }, 10000);
        int second = g.playerScore[1];
        Phone.waitFor("the bull-off's end", new Phone.Condition() {
            public boolean holds() {
                return !g.bullOff;
            }
        }, 10000);
        final int p = g.turnPlayer;
        assertEquals("the dart nearer the bull starts", first <= second ? 0 : 1, p);
        int q = 1 - p;
        assertEquals(501, g.playerScore[p]);

        Phone.turnOf(p);
        // Radius 56 lies in the treble ring: 501 - 3 x 20 = 441.
        Phone.dart(20, 56);
        assertEquals("treble 20", 441, g.playerScore[p]);
        Phone.dart(20, 56);
        Phone.dart(20, 56);
        assertEquals(321, g.playerScore[p]);
        // Three treble 20s take 501 to 321, and phase 1 is the celebration.
        assertEquals("180 is celebrated", 1, g.turnPhase);

        Phone.turnOf(q);
        // Radius 87 lies in the double ring (501 - 40 = 461), radius 8 in the bull (461 - 25 =
        // 436) and radius 3 in the double bull (436 - 50 = 386).
        Phone.dart(20, 87);
        assertEquals("double 20", 461, g.playerScore[q]);
        Phone.dart(25, 8);
        assertEquals("bull", 436, g.playerScore[q]);
        Phone.dart(25, 3);
        assertEquals("double bull", 386, g.playerScore[q]);

        Phone.turnOf(p);
        Phone.dart(1, 30);
        assertEquals("inner single", 320, g.playerScore[p]);
        Phone.dart(1, 95);
        // Radius 95 misses the board, so the score stays at 320.
        assertEquals("off the board", 320, g.playerScore[p]);
        Phone.dart(19, 70);
        assertEquals("outer single", 301, g.playerScore[p]);

        Phone.turnOf(q);
        g.playerScore[q] = 32;
        Phone.dart(20, 56);
        // 32 - 60 would go below zero, so the score returns to 32, its value at the turn's start.
        assertEquals("below zero is a bust", 32, g.playerScore[q]);
        assertEquals(Phone.text(481), g.message);

        Phone.turnOf(p);
        g.playerScore[p] = 40;
        Phone.dart(20, 30);
        assertEquals(20, g.playerScore[p]);
        // 40 - 20 leaves 20, which the hint names as double 10.
        assertEquals("checkout hint", Phone.text(545) + " 10 " + Phone.text(546), g.message);
        Phone.dart(10, 30);
        Phone.dart(10, 30);
        // 20 - 10 - 10 reaches zero on singles, so the score returns to 40.
        assertEquals("zero without a double is a bust", 40, g.playerScore[p]);

        Phone.turnOf(q);
        g.playerScore[q] = 32;
        Phone.dart(15, 30);
        Phone.dart(16, 30);
        // 32 - 15 - 16 leaves 1, which no double can finish, so the score returns to 32.
        assertEquals("one is a bust", 32, g.playerScore[q]);

        Phone.turnOf(p);
        g.playerScore[p] = 32;
        Phone.dart(16, 87);
        assertEquals("double 16 out", 0, g.playerScore[p]);
        assertEquals("the leg", 1, g.legWins[p]);
        Phone.waitMatch(3);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the next leg", new Phone.Condition() {
            public boolean holds() {
                // Waits until both scores are back at 501 and screen 3, the leg summary, has gone.
                return g.playerScore[0] == 501 && g.playerScore[1] == 501 && (g.currentFlags & 0xFFF) != 3;
            }
        }, 10000);
    }
}
