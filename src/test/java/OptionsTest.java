/*
 * Toggles sound and the time limit on the options page, then restarts the MIDlet on the same
 * record store and checks that both values were read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The sound and time-limit options show ON or OFF, toggle, and keep their value after a restart. */
public class OptionsTest {

    @Test
    public void togglesAndKeepsSoundAndTimeLimit() throws Exception {
        Phone.startToMenu(true);
        Phone.choose(103);
        Phone.waitMenu(96);
        Phone.waitItem(0, "SOUND - ON");
        Phone.waitItem(1, "TIME LIMIT - ON");
        Phone.choose(112);
        Phone.waitItem(0, "SOUND - OFF");
        Phone.choose(113);
        Phone.waitItem(1, "TIME LIMIT - OFF");
        assertFalse(Phone.midlet.soundEnabled);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitMenu(0x17C);
        // Waits for the pending save before the restart, so that the restart sees it.
        Phone.waitSave();

        Phone.restart();
        // With sound saved as off, the sound prompt opens on 118 rather than 117.
        assertEquals("the prompt offers the kept choice", 118, Phone.selected());
        Phone.key(Phone.FIRE);
        Phone.waitMenu(0x17C);
        Phone.choose(103);
        Phone.waitMenu(96);
        Phone.waitItem(0, "SOUND - OFF");
        Phone.waitItem(1, "TIME LIMIT - OFF");
    }
}
