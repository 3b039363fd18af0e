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
        assertNotEquals(g.chapterIndex, g.cursorPos);
        assertTrue(g.difficulty2 == 0 || g.difficulty2 == 1);
        assertEquals(3, g.difficultyLevel2);
        assertEquals("amateur", 1, g.difficulty3);
        assertEquals("CONTINUE", Phone.label(true));
        assertEquals("BACK", Phone.label(false));
        Phone.beginMatch();
        assertTrue(g.autoPlay);
        assertTrue("the bull-off", g.hidden2);
        assertEquals(0, g.activePlayer);
    }
}
