/*
 * Checks that the main menu's more-games item passes the address read from /gmg to the phone, and
 * that the game stays on the main menu afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** More games: offered when the jar holds /gmg, and opens the address it gives on the phone. */
public class MoreGamesTest {

    @Test
    public void theItemOpensTheAddressFromGmg() throws Exception {
        final StringBuffer requests = new StringBuffer();
        // The emulator reports the platform request as a message, and this listener keeps its
        // text.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.append(text);
            }
        });
        Phone.startToMenu(true);
        assertEquals(1, GameScreen.moreGames);
        Phone.choose(130);
        Phone.waitFor("the phone to be asked for the address", new Phone.Condition() {
            public boolean holds() {
                return requests.toString().endsWith("http://127.0.0.1/more-games");
            }
        }, 5000);
        // 0x2000117C is the main menu, screen 0x17C, still taking input.
        assertTrue("the game goes on", Phone.game.currentFlags == 0x2000117C);
    }
}
