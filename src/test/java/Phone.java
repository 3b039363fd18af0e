import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the real MIDlet in MicroEmulator's headless phone as a player does: keys in, the screen's
 * state out. Screen ids are the game's own: 20 the sound prompt, 0x17C the main menu, and so on.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameData midlet;
    static GameScreen game;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet, with an empty record store when fresh, and waits for the sound prompt. */
    static void start(boolean fresh) throws Exception {
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GameData"});
        waitFor("the game on the phone", new Condition() {
            public boolean holds() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                Displayable d = m instanceof GameData ? Display.getDisplay(m).getCurrent() : null;
                if (d instanceof GameScreen) {
                    midlet = (GameData) m;
                    game = (GameScreen) d;
                }
                return d instanceof GameScreen;
            }
        }, 10000);
        // the splash shows each of its images for three seconds: hurry it on
        waitFor("the sound prompt", new Condition() {
            public boolean holds() {
                game.energy = 3001;
                return game.currentFlags == 0x20001014;
            }
        }, 20000);
        waitMenu(20);
    }

    /** Answers the sound prompt with yes and waits for the main menu. */
    static void startToMenu(boolean fresh) throws Exception {
        start(fresh);
        choose(117);
        waitMenu(0x17C);
    }

    /** Ends the MIDlet as the phone does, and starts it again with the same record store. */
    static void restart() throws Exception {
        midlet.destroyApp(true);
        start(false);
    }

    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(80);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void waitFor(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what + "; flags 0x" + Integer.toHexString(game == null ? 0 : game.currentFlags));
            }
            Thread.sleep(20);
        }
    }

    /** The menu or page screen id, once it takes input. */
    static void waitMenu(final int id) throws Exception {
        waitFor("screen " + id, new Condition() {
            public boolean holds() {
                return game.currentFlags == (0x20001000 | id);
            }
        }, 20000);
        Thread.sleep(100);
    }

    /** The match screen n (1 the board, 2 the throw, 3 the leg summary), once it takes input. */
    static void waitMatch(final int n) throws Exception {
        waitFor("match screen " + n, new Condition() {
            public boolean holds() {
                return game.currentFlags == (0x20002000 | n);
            }
        }, 30000);
    }

    static int screen() {
        return game.currentFlags & 0xFFF;
    }

    /** The text id of the menu item under the cursor. */
    static int selected() {
        return game.currentParam < 0 ? 0 : game.columnWidths[4 + game.currentParam * 4];
    }

    /** Moves the cursor down to the item with this text and selects it. */
    static void choose(int text) throws Exception {
        for (int i = 0; i < 10 && selected() != text; i++) {
            key(DOWN);
        }
        assertTrue("menu item " + text + " on screen " + screen(), selected() == text);
        key(FIRE);
    }

    /** The soft-key label drawn on the right (row 0, also fired by FIRE) or on the left. */
    static String label(boolean right) {
        return game.commandQueue[right ? 4 : 8] == 0 ? "" : game.channelNames[right ? 1 : 0];
    }

    static String text(int id) {
        return midlet.getText(id);
    }

    /** Freezes the swaying aim at this angle (degrees, 180 is straight up) and radius, then throws. */
    static void throwAt(int degrees, int radius) throws Exception {
        waitFor("the aim", new Condition() {
            public boolean holds() {
                return game.currentFlags == 0x20002002 && game.animationTime < 0 && game.active2;
            }
        }, 30000);
        game.stepV = 0;
        game.enemyCount = 0;
        game.aimAngle = degrees * 256;
        game.distance = radius;
        key(FIRE);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
