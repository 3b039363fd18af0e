/*
 * Plays a practice game through the real game loop. It throws chosen hits and misses and checks
 * how the score and the lives follow. It then checks that the best score is saved and read back
 * after a restart. The GameScreen from the start is kept in a static field so that the dart helper
 * can read its aim and counters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Practice: a hit scores, a miss costs a life, a bull gives one back; the best score is kept. */
public class PracticeTest {
    static GameScreen g;

    /** Throws at the shown target, or well away from it, and waits for the dart's outcome. */
    static void dart(boolean hit) throws Exception {
        Phone.waitAim();
        // The radii are indexed by the game's own aim zone, so each throw lands at the distance of
        // the zone that is shown.
        int[] radius = {3, 8, 30, 56, 70, 87};
        // Each segment is 18 degrees wide, and adding 180 throws at the opposite side of the
        // board. For example, segment 3 aims at 54 degrees for a hit and 234 degrees for a miss.
        int angle = g.aimSegment * 18 + (hit ? 0 : 180);
        // The count from before the throw lets the wait below tell this dart from the previous
        // one.
        final int throwsBefore = g.practiceDarts;
        Phone.throwAt(angle % 360, radius[g.aimZone]);
        Phone.waitFor("the dart's outcome", new Phone.Condition() {
            public boolean holds() {
                // A new dart counted, with its phase over and the next aim ready, ends the wait;
                // so does the screen flags taking that one exact value.
                return g.practiceDarts > throwsBefore && g.phaseTicks < 0 && g.aimReady || g.currentFlags == 0x20001140;
            }
        }, 10000);
    }

    @Test
    public void hitsScoreMissesCostLivesAndTheBestIsKept() throws Exception {
        Phone.startToMenu(true);
        g = Phone.game;
        Phone.playMenu(111);
        Phone.waitMenu(228);
        assertEquals(2, g.gameType);
        Phone.beginMatch();
        assertEquals("five lives", 5, g.practiceLives);

        dart(true);
        assertEquals(1, g.playerScore[0]);
        assertEquals(5, g.practiceLives);
        dart(false);
        assertEquals(1, g.playerScore[0]);
        assertEquals("a miss costs a life", 4, g.practiceLives);
        Phone.waitAim();
        // Forcing zone 1 makes the next hit land at radius 8, which the assertion below treats as
        // the bull.
        g.aimZone = 1;
        dart(true);
        assertEquals(2, g.playerScore[0]);
        assertEquals("the bull gives a life back", 5, g.practiceLives);
        // These four misses take the lives from 5 down to 1, so the next miss ends the game.
        for (int i = 0; i < 4; i++) {
            dart(false);
        }
        assertEquals(1, g.practiceLives);
        dart(false);
        Phone.waitMenu(320);
        assertEquals("the new best", 2, g.practiceBest);
        assertTrue(g.newBest);
        assertEquals("MENU", Phone.label(false));

        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(0x17C);
        // The save must finish before the restart, or the best score read back would not be the
        // stored one.
        Phone.waitSave();
        Phone.restart();
        assertEquals("the best survives a restart", 2, Phone.game.practiceBest);
    }
}
