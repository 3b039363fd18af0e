import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game starts: loading bar, the sound prompt, the main menu; and the menu's exit ends it. */
public class StartTest {

    @Test
    public void startsThroughTheSoundPromptToTheMainMenuAndExits() throws Exception {
        // Written by the watcher thread and read only once it has been interrupted.
        final boolean[] loading = new boolean[2];
        Thread watch = new Thread() {
            public void run() {
                // Polls without pause for as long as the start takes.
                while (!isInterrupted()) {
                    GameScreen g = Phone.game;
                    // The unsigned shift leaves the top four bits as 0 to 15, even when the top
                    // bit is set.
                    if (g != null && (g.currentFlags >>> 28) == 1) {
                        loading[0] = true;
                    }
                    // the test's splash file /sp0.png has a 338-byte text chunk before its palette
                    if (g != null && g.spriteIndex == 0 && g.bgColor == 0x2A7F3C) {
                        loading[1] = true;
                    }
                }
            }
        };
        // Cleared so the watcher never sees a game from an earlier test.
        Phone.game = null;
        watch.start();
        Phone.start(true);
        watch.interrupt();
        assertTrue("the loading bar showed", loading[0]);
        assertTrue("the splash file showed on its palette's first colour", loading[1]);
        // the prompt: a question that can't be chosen, then yes and no; sound starts on
        assertEquals(116, Phone.game.screenEntry[4]);
        assertEquals(1, Phone.game.screenEntry[6]);
        assertEquals(117, Phone.selected());
        assertEquals("SELECT", Phone.label(true));
        // Down from 117 reaches 118; a second down wraps back past the question.
        Phone.key(Phone.DOWN);
        assertEquals(118, Phone.selected());
        Phone.key(Phone.DOWN);
        assertEquals("the question is skipped", 117, Phone.selected());
        // The third down moves to 118, and the right soft key answers.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitMenu(0x17C);
        assertEquals("the right soft key answers no: sound off", 0, Phone.midlet.getOption(1));
        assertEquals(101, Phone.selected());
        assertEquals("SELECT", Phone.label(true));
        assertEquals("QUICK PLAY", Phone.game.wrappedLines[1][0]);

        Phone.choose(106);
        // Exiting ends the MIDlet, so the current MIDlet is no longer a GameData.
        Phone.waitFor("the end of the MIDlet", new Phone.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof GameData);
            }
        }, 5000);
        // The loop thread must have stopped as well.
        assertFalse(GameData.loopThread != null && GameData.loopThread.isAlive());
    }
}
