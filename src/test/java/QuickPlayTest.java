/*
 * Starts a quick play from the main menu and checks the random setup shown before the match: two
 * different players, one of the first two game types, best of three legs and an amateur opponent.
 * After the match begins, it checks that the computer plays, the bull-off runs and player one
 * throws first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play: a random match against the computer opens on the versus screen and starts. */
public class QuickPlayTest {

    @Test
    public void opensTheVersusScreenAndStartsTheMatch() throws Exception {
        Phone.startToMenu(true);
        GameScreen g = Phone.game;
        Phone.choose(101);
        Phone.waitMenu(228);
        // Both players are drawn at random, but they are never the same one.
        assertNotEquals(g.playerOneChar, g.playerTwoChar);
        assertTrue(g.gameType == 0 || g.gameType == 1);
        assertEquals(3, g.bestOfLegs);
        assertEquals("amateur", 1, g.cpuSkill);
        assertEquals("CONTINUE", Phone.label(true));
        assertEquals("BACK", Phone.label(false));
        Phone.beginMatch();
        assertTrue(g.vsCpu);
        assertTrue("the bull-off", g.bullOff);
        assertEquals(0, g.turnPlayer);
    }
}
