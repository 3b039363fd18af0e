import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A single match against the computer, set up on the settings and player screens, played to the results. */
public class VsComputerTest {

    @Test
    public void settingsPlayersAndAMatchToTheResults() throws Exception {
        Phone.startToMenu(true);
        GameScreen g = Phone.game;
        Phone.playMenu(108);
        Phone.waitMenu(244);
        Phone.key(Phone.RIGHT);
        assertEquals("round the clock", 1, g.difficulty2);
        Phone.key(Phone.DOWN);
        assertEquals(3, g.difficultyLevel2);
        Phone.keys(Phone.RIGHT, 2);
        assertEquals("best of 7", 7, g.difficultyLevel2);
        Phone.key(Phone.RIGHT);
        assertEquals("the legs wrap round", 1, g.difficultyLevel2);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        assertEquals("pro", 3, g.difficulty3);
        Phone.key(Phone.FIRE);

        Phone.waitMenu(296);
        Phone.keys(Phone.RIGHT, 2);
        Phone.key(Phone.FIRE);
        assertEquals(1, g.cursorPos);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitMenu(228);
        assertEquals(2, g.chapterIndex);
        assertEquals("the opponent skips your player", 3, g.cursorPos);
        Phone.beginMatch();
        assertTrue(g.autoPlay);
        assertEquals("a pro scatters the least", 10, g.countdown);

        Phone.playToResults(true);
        assertEquals("best of 7 takes four legs", 4, g.byteBuf[0]);
        assertEquals(0, g.activePlayer);
        assertEquals("PLAY AGAIN", Phone.label(true));
        assertEquals("MENU", Phone.label(false));
    }
}
