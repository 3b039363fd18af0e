/*
 * Sets up a match against the computer by key presses on the settings screen and the player
 * screen. Each key's effect is read straight from the GameScreen fields, and the match is then
 * played to the results. The asserts show how the choices wrap around and how the opponent's pick
 * avoids your player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A single match against the computer, set up on the settings and player screens, played to its end. */
public class VsComputerTest {

    @Test
    public void settingsPlayersAndAMatchToTheResults() throws Exception {
        Phone.startToMenu(true);
        GameScreen g = Phone.game;
        Phone.playMenu(108);
        Phone.waitMenu(244);
        // Right moves the game type from 0 to 1, and Down moves on to the number of legs.
        Phone.key(Phone.RIGHT);
        assertEquals("round the clock", 1, g.gameType);
        Phone.key(Phone.DOWN);
        assertEquals(3, g.bestOfLegs);
        Phone.keys(Phone.RIGHT, 2);
        assertEquals("best of 7", 7, g.bestOfLegs);
        // One more step past 7 wraps the legs back to 1, and the Left below returns them to 7
        // before Down moves on to the skill.
        Phone.key(Phone.RIGHT);
        assertEquals("the legs wrap round", 1, g.bestOfLegs);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        assertEquals("pro", 3, g.cpuSkill);
        Phone.key(Phone.FIRE);

        Phone.waitMenu(296);
        // The first FIRE fixes player two as 1; the next pick makes you player 2, and the opponent
        // is then moved on to 3 rather than sharing your player.
        Phone.keys(Phone.RIGHT, 2);
        Phone.key(Phone.FIRE);
        assertEquals(1, g.playerTwoChar);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitMenu(228);
        assertEquals(2, g.playerOneChar);
        assertEquals("the opponent skips your player", 3, g.playerTwoChar);
        Phone.beginMatch();
        assertTrue(g.vsCpu);
        assertEquals("a pro scatters the least", 10, g.cpuScatter);

        Phone.playToResults(true);
        // With best of 7, winning needs 4 of the legs, so the winner's count stops at 4.
        assertEquals("best of 7 takes four legs", 4, g.legWins[0]);
        assertEquals(0, g.turnPlayer);
        assertEquals("PLAY AGAIN", Phone.label(true));
        assertEquals("MENU", Phone.label(false));
    }
}
