import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/**
 * The tournament: your player, five stages against the drawn opponents, a lost stage played again,
 * the final against the champion, the ending, and the champion unlocked for good.
 */
public class TournamentTest {
    static GameScreen g;

    /**
     * Checks the stage counter before the match and confirms the tournament's match type, then
     * continues from the results.
     */
    static void stage(int n, boolean win) throws Exception {
        Phone.waitMenu(284);
        assertEquals("stage", n, g.tournamentStage);
        Phone.key(Phone.FIRE);
        Phone.beginMatch();
        assertEquals(2, g.matchType);
        Phone.playToResults(win);
        assertEquals("CONTINUE", Phone.label(true));
        Phone.key(Phone.FIRE);
    }

    @Test
    public void fiveStagesALostStageAgainAndTheUnlock() throws Exception {
        Phone.startToMenu(true);
        g = Phone.game;
        Phone.playMenu(110);
        Phone.waitMenu(272);
        // Two lefts reach player 7; the message counts nine players on offer.
        Phone.keys(Phone.LEFT, 2);
        assertEquals("nine players on offer", 7, g.playerOneChar);
        Phone.key(Phone.FIRE);
        Phone.waitMenu(284);
        // Eight drawn opponents, none of them your player 7 and all below 9.
        for (int i = 0; i < 8; i++) {
            assertTrue("no opponent is you", g.stageOpponents[i] != 7 && g.stageOpponents[i] < 9);
        }
        assertEquals("the champion in the final", 9, g.stageOpponents[8]);
        // The first stage's opponent is already set as player two.
        assertEquals(g.stageOpponents[0], g.playerTwoChar);
        assertEquals("a single leg", 1, g.bestOfLegs);

        stage(1, true);
        // A lost stage leaves the counter at 2, so the same stage is played again.
        stage(2, false);
        stage(2, true);
        stage(3, true);
        stage(4, true);
        Phone.waitMenu(284);
        // Stage 5 is the final, against the champion, 9.
        assertEquals(9, g.playerTwoChar);
        stage(5, true);
        waitEnding();
        assertTrue("the ending scrolls", g.showEnding);
        assertTrue("a first win tells of the champion joining", endingTellsOfTheChampion());
        Phone.key(Phone.FIRE);
        Phone.waitMenu(0x17C);
        assertTrue("the champion unlocked", g.championUnlocked);
        // Winning the final sets the stage back to 0.
        assertEquals(0, g.tournamentStage);
        Phone.waitSave();

        Phone.restart();
        Phone.choose(117);
        Phone.waitMenu(0x17C);
        g = Phone.game;
        assertTrue(g.championUnlocked);
        Phone.playMenu(110);
        Phone.waitMenu(272);
        // A finished tournament leaves no saved match behind.
        assertFalse(g.hasSavedMatch);
        // Ten lefts at most, enough to reach 9 from any player.
        for (int i = 0; i < 10 && g.playerOneChar != 9; i++) {
            Phone.key(Phone.LEFT);
        }
        assertEquals("the champion can be chosen", 9, g.playerOneChar);

        // a second tournament, put at its last stage as a saved one can stand, won with the champion unlocked
        Phone.key(Phone.FIRE);
        Phone.waitMenu(284);
        // Put straight at the last stage, with no saved match needed.
        g.tournamentStage = 5;
        stage(5, true);
        waitEnding();
        assertTrue(g.showEnding);
        // With the champion already unlocked, the ending shows 524 rather than 520.
        assertFalse("the champion is already on your team", endingTellsOfTheChampion());
    }

    /** Waits for the ending to be wrapped for the screen; 520 and 524 open on the same line. */
    static void waitEnding() throws Exception {
        Phone.waitFor("the ending on the screen", new Phone.Condition() {
            public boolean holds() {
                String[] lines = g.wrappedLines[0];
                // 520 and 524 share their opening line, so this shows only that an ending is up,
                // not which one.
                return lines != null && lines.length > 0 && lines[0].length() > 0 && Phone.text(520).startsWith(lines[0]);
            }
        }, 3000);
    }

    /** Whether the ending shows text 520, whose second paragraph tells of the champion joining, rather than 524. */
    static boolean endingTellsOfTheChampion() {
        // Only the first 12 characters are sought, so the rest of the paragraph may wrap anywhere.
        return Arrays.toString(g.wrappedLines[0]).contains(Phone.text(520).split("\n")[1].substring(0, 12));
    }
}
