/*
 * Checks that a mode's tip page appears only before that mode's first match. It also checks that
 * turning the tips back on, once saved and restarted, brings the page back. The helpers walk from
 * the main menu through the settings and player screens to the versus screen, and from a running
 * match back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each mode's tip page shows once, before its first match; re-enabling the tips, kept across a restart, shows it again. */
public class TipsTest {

    static void toVersus() throws Exception {
        // The path runs from the settings screen 244 to the player screen 296, where two FIRE
        // presses pick both players, and then to the versus screen 228.
        Phone.playMenu(108);
        Phone.waitMenu(244);
        Phone.key(Phone.FIRE);
        Phone.waitMenu(296);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitMenu(228);
        Phone.waitFor("the versus screen to move on by itself", new Phone.Condition() {
            public boolean holds() {
                // Either of these flag values shows that the versus screen has moved on, whether
                // to the tip page or to the match. The second value counts only once the left soft
                // key has a label.
                return Phone.game.currentFlags == 0x200010C8 || Phone.game.currentFlags == 0x20002002 && !Phone.label(false).isEmpty();
            }
        }, 10000);
    }

    static void quit() throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        // The left soft key in a match opens screen 0x1A0, and item 124 there leads back to the
        // main menu.
        Phone.waitMenu(0x1A0);
        Phone.choose(124);
        Phone.waitMenu(0x17C);
    }

    @Test
    public void theTipShowsOnceUntilTipsAreReenabled() throws Exception {
        Phone.startToMenu(true);
        toVersus();
        assertEquals("the tip page", 200, Phone.screen());
        // Only the first ten characters are compared, since the page shows the tip text wrapped
        // into lines.
        assertEquals(Phone.text(350).substring(0, 10), Phone.game.wrappedLines[1][0].substring(0, 10));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(228);
        // The four seconds give the versus screen time to move on by itself, if it did; the
        // assertion shows that it waits instead.
        Thread.sleep(4000);
        assertEquals("back on the versus screen, it waits", 0x200010E4, Phone.game.currentFlags);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitMatch(2);
        quit();

        toVersus();
        assertEquals("no tip the second time", 0x20002002, Phone.game.currentFlags);
        quit();

        Phone.choose(103);
        Phone.waitMenu(96);
        // Item 114 opens screen 140, where the left soft key turns the tips back on before the way
        // back to the main menu saves them.
        Phone.choose(114);
        Phone.waitMenu(140);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(96);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(0x17C);
        Phone.waitSave();
        Phone.restart();
        // After the restart the sound question comes first, and 117 answers it.
        Phone.choose(117);
        Phone.waitMenu(0x17C);
        toVersus();
        assertEquals("the tip again, after a restart", 200, Phone.screen());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitMatch(2);
    }
}
