import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A 501 leg between two players on one phone: the bull-off, the board's scoring rings, turns in
 * turn, 180, bust, checkout hints and the double-out.
 */
public class Leg501Test {
    static GameScreen g;

    static int score(int player) {
        return g.cardValues[player];
    }

    /** Throws at the number (25: the bull) and radius, and waits until the dart is scored. */
    static void dart(int number, int radius) throws Exception {
        Phone.throwAt(number == 25 ? 0 : Phone.angleOf(number), radius);
        Phone.waitFor("the dart to score", new Phone.Condition() {
            public boolean holds() {
                return !(g.animPhase == 0 && g.animationTime >= 0);
            }
        }, 5000);
    }

    static void turnOf(final int player) throws Exception {
        Phone.waitFor("the turn of player " + player, new Phone.Condition() {
            public boolean holds() {
                return g.activePlayer == player && g.highlightIndex == -1 && g.animPhase != 6 && g.animPhase != 1;
            }
        }, 20000);
        Phone.waitAim();
    }

    @Test
    public void bullOffScoringBustAndDoubleOut() throws Exception {
        Phone.startToMenu(true);
        g = Phone.game;
        Phone.playMenu(109);
        Phone.waitMenu(244);
        Phone.key(Phone.FIRE);
        Phone.waitMenu(308);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.beginMatch();
        assertTrue("a bull-off first", g.hidden2);
        Phone.waitAim();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the second player's bull-off dart", new Phone.Condition() {
            public boolean holds() {
                return g.activePlayer == 1;
            }
        }, 10000);
        int first = score(0);
        Phone.waitAim();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the second bull-off dart", new Phone.Condition() {
            public boolean holds() {
                return g.animPhase == 4;
            }
        }, 10000);
        int second = score(1);
        Phone.waitFor("the bull-off's end", new Phone.Condition() {
            public boolean holds() {
                return !g.hidden2;
            }
        }, 10000);
        final int p = g.activePlayer;
        assertEquals("the dart nearer the bull starts", first <= second ? 0 : 1, p);
        int q = 1 - p;
        assertEquals(501, score(p));

        turnOf(p);
        dart(20, 56);
        assertEquals("treble 20", 441, score(p));
        dart(20, 56);
        dart(20, 56);
        assertEquals(321, score(p));
        assertEquals("180 is celebrated", 1, g.animPhase);

        turnOf(q);
        dart(20, 87);
        assertEquals("double 20", 461, score(q));
        dart(25, 8);
        assertEquals("bull", 436, score(q));
        dart(25, 3);
        assertEquals("double bull", 386, score(q));

        turnOf(p);
        dart(1, 30);
        assertEquals("inner single", 320, score(p));
        dart(1, 95);
        assertEquals("off the board", 320, score(p));
        dart(19, 70);
        assertEquals("outer single", 301, score(p));

        turnOf(q);
        g.cardValues[q] = 32;
        dart(20, 56);
        assertEquals("below zero is a bust", 32, score(q));
        assertEquals(Phone.text(481), g.message);

        turnOf(p);
        g.cardValues[p] = 40;
        dart(20, 30);
        assertEquals(20, score(p));
        assertEquals("checkout hint", Phone.text(545) + " 10 " + Phone.text(546), g.message);
        dart(10, 30);
        dart(10, 30);
        assertEquals("zero without a double is a bust", 40, score(p));

        turnOf(q);
        g.cardValues[q] = 32;
        dart(15, 30);
        dart(16, 30);
        assertEquals("one is a bust", 32, score(q));

        turnOf(p);
        g.cardValues[p] = 32;
        dart(16, 87);
        assertEquals("double 16 out", 0, score(p));
        assertEquals("the leg", 1, g.byteBuf[p]);
        Phone.waitMatch(3);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the next leg", new Phone.Condition() {
            public boolean holds() {
                return score(0) == 501 && score(1) == 501 && (g.currentFlags & 0xFFF) != 3;
            }
        }, 10000);
    }
}
