/*
 * Stores a made-up set of progress, then goes through the reset confirmation twice: answering no
 * leaves the progress untouched, and answering yes wipes it. A restart then shows that the reset
 * reached the saved store.
 */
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
        g.practiceBest = 9;
        g.championUnlocked = true;
        g.tournamentStage = 3;
        g.tip501Pending = false;
        // Marking a save as pending makes the return to the main menu below write these values.
        g.savePending = true;
        Phone.choose(103);
        Phone.waitMenu(96);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(0x17C);
        Phone.waitSave();

        Phone.choose(103);
        Phone.waitMenu(96);
        // Item 115 opens the question screen 184, where 118 answers no and 117 answers yes; each
        // answer returns to screen 96.
        Phone.choose(115);
        Phone.waitMenu(184);
        Phone.choose(118);
        Phone.waitMenu(96);
        assertTrue("no keeps it", g.championUnlocked);
        Phone.choose(115);
        Phone.waitMenu(184);
        Phone.choose(117);
        Phone.waitMenu(96);
        assertEquals(115, Phone.selected());

        // The restart reloads everything from the store, so the defaults checked here prove that
        // the stored data was erased.
        Phone.restart();
        g = Phone.game;
        assertEquals(0, g.practiceBest);
        assertFalse(g.championUnlocked);
        assertEquals(0, g.tournamentStage);
        assertTrue("the tips show again", g.tip501Pending);
    }
}
