/*
 * Plays Round the Clock between two players through the bull-off and the first turns. The player's
 * score field holds the number they must hit next, so each assertion reads the target after one
 * dart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Round the Clock: 1 to 20 in order, a double or treble skipping on, then the bull wins the leg. */
public class RoundTheClockTest {
    static GameScreen g;

    @Test
    public void inOrderThenTheBull() throws Exception {
        Phone.startTwoPlayers(true);
        g = Phone.game;
        Phone.waitAim();
        // Each player throws once for the bull-off, with a handover between them, and the wait
        // ends when the bull-off is over.
        Phone.key(Phone.FIRE);
        Phone.handOver();
        Phone.waitAim();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the bull-off's end", new Phone.Condition() {
            public boolean holds() {
                return !g.bullOff;
            }
        }, 10000);
        int p = g.turnPlayer;
        Phone.turnOf(p);
        assertEquals(1, g.playerScore[p]);
        Phone.dart(1, 30);
        assertEquals("a hit moves on", 2, g.playerScore[p]);
        // Radius 87 is the outer ring, so hitting 2 there moves the target from 2 on to 4.
        Phone.dart(2, 87);
        assertEquals("a double skips one", 4, g.playerScore[p]);
        Phone.dart(5, 56);
        assertEquals("the wrong number counts nothing", 4, g.playerScore[p]);

        int q = 1 - p;
        Phone.turnOf(q);
        // Setting the target directly to 19 skips the climb, and the treble on 19 at radius 56
        // then goes past 20 to the bull.
        g.playerScore[q] = 19;
        Phone.dart(19, 56);
        assertEquals("past 20 the bull is next", 25, g.playerScore[q]);
        Phone.waitAim();
        assertEquals("the bull is aimed at from the centre", 1, g.aimCellY);
        g.aimCellY = 0;
        Phone.dart(25, 8);
        assertEquals("the bull wins the leg", 1, g.legWins[q]);
    }
}
