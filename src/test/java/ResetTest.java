import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reset progress asks first; yes erases the saved progress, no keeps it. */
public class ResetTest {
    static GameScreen g;

    @Test
    public void asksThenErasesTheSavedProgress() throws Exception {
        Phone.startToMenu(true);
        g = Phone.game;
        g.fadeAlpha = 9;
        g.isDirty = true;
        g.collectedCount = 3;
        g.soundOn = false;
        g.isPaused = true;
        Phone.choose(103);
        Phone.waitMenu(96);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(0x17C);
        Phone.waitSave();

        Phone.choose(103);
        Phone.waitMenu(96);
        Phone.choose(115);
        Phone.waitMenu(184);
        Phone.choose(118);
        Phone.waitMenu(96);
        assertTrue("no keeps it", g.isDirty);
        Phone.choose(115);
        Phone.waitMenu(184);
        Phone.choose(117);
        Phone.waitMenu(96);
        assertEquals(115, Phone.selected());

        Phone.restart();
        g = Phone.game;
        assertEquals(0, g.fadeAlpha);
        assertFalse(g.isDirty);
        assertEquals(0, g.collectedCount);
        assertTrue("the tips show again", g.soundOn);
    }
}
