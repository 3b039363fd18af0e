/*
 * Plays a tournament into stage 3 by winning two matches, wins the first leg there, and then
 * pauses and resumes. It pauses again when the phone hides the game, then quits and restarts.
 * After the restart it continues the saved match and checks that skill, characters, mode, stage,
 * legs won and the starting player come back unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pause from the soft key and when the phone hides the game, resume to the throw, and quit: the
 * tournament match in progress is kept, across a restart, to continue where it stood.
 */
public class PauseTest {
    static GameScreen g;

    @Test
    public void pauseResumeQuitAndContinueTheMatch() throws Exception {
        Phone.startToMenu(true);
        g = Phone.game;
        Phone.playMenu(110);
        Phone.waitMenu(272);
        Phone.key(Phone.FIRE);
        // Each of the two stages starts from screen 284 and ends on the results screen.
        for (int stage = 1; stage <= 2; stage++) {
            Phone.waitMenu(284);
            Phone.key(Phone.FIRE);
            Phone.beginMatch();
            Phone.playToResults(true);
            Phone.key(Phone.FIRE);
        }
        Phone.waitMenu(284);
        Phone.key(Phone.FIRE);
        Phone.beginMatch();
        assertEquals("stage 3: amateur", 1, g.cpuSkill);
        assertEquals("best of 3", 3, g.bestOfLegs);
        // your bull-off dart is made dead centre, so the computer starts the second leg
        Phone.waitAim();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the computer's bull-off dart", new Phone.Condition() {
            public boolean holds() {
                return g.turnPhase == 4;
            }
        }, 10000);
        // During the bull-off playerScore holds the dart's distance, and 0 is the nearest
        // possible.
        g.playerScore[0] = 0;
        // Plays the first leg out until its summary screen, 0x20002003.
        Phone.play(true, 0x20002003);
        Phone.key(Phone.FIRE);
        Phone.waitAim();
        int you = g.playerOneChar;
        int opponent = g.playerTwoChar;
        int mode = g.gameType;
        int score = g.playerScore[0];

        // The left soft key opens the pause menu, 0x1A0, with its cursor on 123, resume.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(0x1A0);
        assertEquals(123, Phone.selected());
        Phone.key(Phone.FIRE);
        Phone.waitMatch(2);
        assertEquals("resumed where it stood", score, g.playerScore[0]);
        assertEquals(1, g.legWins[0]);

        // Hiding and showing the game brings the pause menu up again.
        g.hideNotify();
        g.showNotify();
        Phone.waitMenu(0x1A0);
        // Item 124 quits to the main menu while keeping the match.
        Phone.choose(124);
        Phone.waitMenu(0x17C);
        assertTrue("the match is kept", g.hasSavedMatch);
        assertEquals("a fresh main menu", "", Phone.label(false));
        Phone.waitSave();

        Phone.restart();
        // Sound was left on, so the prompt is answered with 117.
        Phone.choose(117);
        Phone.waitMenu(0x17C);
        g = Phone.game;
        Phone.playMenu(110);
        Phone.waitMenu(256);
        // Item 126 continues the saved match instead of starting a new one.
        Phone.choose(126);
        Phone.waitMenu(228);
        assertEquals("the same skill as before", 1, g.cpuSkill);
        Phone.beginMatch();
        assertFalse("no new bull-off", g.bullOff);
        assertEquals(1, g.legWins[0]);
        assertEquals(0, g.legWins[1]);
        assertEquals(you, g.playerOneChar);
        assertEquals(opponent, g.playerTwoChar);
        assertEquals(mode, g.gameType);
        assertEquals(3, g.tournamentStage);
        // The computer started the second leg before the quit, so it starts it again.
        assertEquals("the computer starts the leg again", 1, g.turnPlayer);
        Phone.waitAim();
    }
}
