import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Round the Clock: 1 to 20 in order, a double or treble skipping on, then the bull wins the leg. */
public class RoundTheClockTest {
    static GameScreen g;

    static void dart(int number, int radius) throws Exception {
        final int darts = g.highlightIndex;
        final int player = g.activePlayer;
        Phone.throwAt(number == 25 ? 0 : Phone.angleOf(number), radius);
        Phone.waitFor("the dart to score", new Phone.Condition() {
            public boolean holds() {
                return g.activePlayer != player || g.highlightIndex > darts && g.animPhase != 0;
            }
        }, 5000);
        Thread.sleep(300);
    }

    static int turnOf(final int player) throws Exception {
        Phone.waitFor("the turn of player " + player, new Phone.Condition() {
            public boolean holds() {
                return g.activePlayer == player && g.highlightIndex == -1 && !g.hidden2;
            }
        }, 20000);
        return player;
    }

    @Test
    public void inOrderThenTheBull() throws Exception {
        Phone.startToMenu(true);
        g = Phone.game;
        Phone.playMenu(109);
        Phone.waitMenu(244);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitMenu(308);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.beginMatch();
        for (int i = 0; i < 2; i++) {
            Phone.waitAim();
            Phone.key(Phone.FIRE);
            Thread.sleep(500);
        }
        Phone.waitFor("the bull-off's end", new Phone.Condition() {
            public boolean holds() {
                return !g.hidden2;
            }
        }, 10000);
        int p = turnOf(g.activePlayer);
        assertEquals(1, g.cardValues[p]);
        dart(1, 30);
        assertEquals("a hit moves on", 2, g.cardValues[p]);
        dart(2, 87);
        assertEquals("a double skips one", 4, g.cardValues[p]);
        dart(5, 56);
        assertEquals("the wrong number counts nothing", 4, g.cardValues[p]);

        int q = turnOf(1 - p);
        g.cardValues[q] = 19;
        dart(19, 56);
        assertEquals("past 20 the bull is next", 25, g.cardValues[q]);
        Phone.waitAim();
        assertEquals("the bull is aimed at from the centre", 1, g.cellY);
        g.cellY = 0;
        dart(25, 8);
        assertEquals("the bull wins the leg", 1, g.byteBuf[q]);
    }
}
