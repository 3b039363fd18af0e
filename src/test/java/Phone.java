import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    /**
     * Raw key codes handed to the screen's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameData midlet;
    static GameScreen game;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet, with an empty record store when fresh, and waits for the sound prompt. */
    static void start(boolean fresh) throws Exception {
        if (fresh) {
            // Drops the phone's saved state, record store included, so the game starts fresh.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // The system class loader makes GameData and GameScreen the same classes the tests see.
        // That way the casts below work, and the tests can read and set the game's fields.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GameData"});
        waitFor("the game on the phone", new Condition() {
            public boolean holds() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                Displayable d = m instanceof GameData ? Display.getDisplay(m).getCurrent() : null;
                if (d instanceof GameScreen) {
                    // Kept for the tests, as a side effect of the poll.
                    midlet = (GameData) m;
                    game = (GameScreen) d;
                }
                return d instanceof GameScreen;
            }
        }, 10000);
        // the splash shows each of its pictures for 3 s: hurry it on
        waitFor("the sound prompt", new Condition() {
            public boolean holds() {
                // Set on every poll, so each picture of the splash moves on at once.
                game.splashMillis = 3001;
                // The sound prompt, screen 20, taking input.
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
        // The pauses let the game see the key held and then released before the next one.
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
                // The flags in hex tell which screen it stuck on.
                fail("waited in vain for " + what + "; flags 0x" + Integer.toHexString(game == null ? 0 : game.currentFlags));
            }
            Thread.sleep(20);
        }
    }

    /** The menu or page screen id, once it takes input. */
    static void waitMenu(final int id) throws Exception {
        waitFor("screen " + id, new Condition() {
            public boolean holds() {
                // As these tests read the flags, 0x20001000 marks a menu or page that takes input
                // and 0x20002000 a match screen. The low 12 bits are the screen id.
                return game.currentFlags == (0x20001000 | id);
            }
        }, 20000);
        // A short settle before the next key.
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

    /** Waits for the first line of menu item i (from 0) to read text. */
    static void waitItem(final int i, final String text) throws Exception {
        waitFor("item " + i + " to read " + text, new Condition() {
            public boolean holds() {
                // Item i's lines are at i + 1.
                String[] lines = game.wrappedLines[i + 1];
                return lines != null && text.equals(lines[0]);
            }
        }, 3000);
    }

    static int screen() {
        return game.currentFlags & 0xFFF;
    }

    /** The text id of the menu item under the cursor. */
    static int selected() {
        // Four ints per item from index 4, the text id first. With no selection this gives 0.
        return game.selectedItem < 0 ? 0 : game.screenEntry[4 + game.selectedItem * 4];
    }

    /** Moves the cursor down to the item with this text and selects it. */
    static void choose(int text) throws Exception {
        // At most ten steps down; the assertion catches an item that never comes.
        for (int i = 0; i < 10 && selected() != text; i++) {
            key(DOWN);
        }
        assertTrue("menu item " + text + " on screen " + screen(), selected() == text);
        key(FIRE);
    }

    /** The soft-key label drawn on the right (row 0, also fired by FIRE) or on the left. */
    static String label(boolean right) {
        // A row value of 0 means that label isn't drawn.
        return game.softKeyRows[right ? 4 : 8] == 0 ? "" : game.softKeyLabels[right ? 1 : 0];
    }

    static String text(int id) {
        return midlet.getText(id);
    }

    /** Opens the play menu, one of its matches and the match settings, as on screen 244. */
    static void playMenu(int match) throws Exception {
        choose(102);
        waitMenu(0x160);
        choose(match);
    }

    /** A fresh start into a two-player match, 501 or Round the Clock, that the first two players play. */
    static void startTwoPlayers(boolean roundTheClock) throws Exception {
        startToMenu(true);
        playMenu(109);
        waitMenu(244);
        if (roundTheClock) {
            key(RIGHT);
        }
        key(FIRE);
        waitMenu(308);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        beginMatch();
    }

    /** From the versus screen, which moves on by itself: past the tip page, if shown, to the match's board or throw. */
    static void beginMatch() throws Exception {
        waitFor("the match or the tip", new Condition() {
            public boolean holds() {
                // 0x200010C8 is the tip page, screen 200. The mask accepts any match screen.
                return game.currentFlags == 0x200010C8 || (game.currentFlags & 0xF000F000) == 0x20002000;
            }
        }, 10000);
        if (game.currentFlags == 0x200010C8) {
            Thread.sleep(100);
            key(FIRE);
        }
        waitFor("the board or the throw", new Condition() {
            public boolean holds() {
                return game.currentFlags == 0x20002001 || game.currentFlags == 0x20002002;
            }
        }, 30000);
    }

    /** Waits for the throw view with the aim free, clearing the turn prompt and zooming in from the board when they show. */
    static void waitAim() throws Exception {
        waitFor("the aim", new Condition() {
            public boolean holds() {
                // && binds tighter than ||. FIRE goes on the turn prompt, or on the board when it
                // waits for the player; a computer's turn is left alone.
                if (game.turnPrompt || game.currentFlags == 0x20002001 && game.phaseTicks < 0 && (!game.vsCpu || game.turnPlayer == 0)) {
                    try {
                        key(FIRE);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                // The aim is free when all hold: throw view, no phase counting, aim ready, no
                // cooldown, the player's turn and no prompt.
                return game.currentFlags == 0x20002002 && game.phaseTicks < 0 && game.aimReady && game.fireCooldown == 0
                        && (!game.vsCpu || game.turnPlayer == 0) && !game.turnPrompt;
            }
        }, 60000);
    }

    /**
     * Plays the match out, the player winning each leg (or the computer, when the player loses),
     * and waits for the match's end screen.
     */
    static void playToResults(boolean playerWins) throws Exception {
        play(playerWins, 0x20001140);
    }

    /** Plays on until the screen with these flags shows: the match's end, or the summary after a leg. */
    static void play(boolean playerWins, int until) throws Exception {
        // Three minutes at most for the whole match.
        long end = System.currentTimeMillis() + 180000;
        int seen = 0;
        int step = 0;
        while (true) {
            assertTrue("the match ends in time", System.currentTimeMillis() < end);
            boolean fire;
            // The game steps under this lock, and a step may pass through a screen that the next
            // frame replaces (the board, on the way to the leg summary): a move is made only when a
            // later step still finds it due on the same screen.
            synchronized (game) {
                int flags = game.currentFlags;
                if (flags == until) {
                    return;
                }
                boolean player = !game.vsCpu || game.turnPlayer == 0;
                boolean aim = flags == 0x20002002 && game.phaseTicks < 0 && game.aimReady && game.fireCooldown == 0 && player;
                boolean due = aim || flags == 0x20002003 || flags == 0x20002001 && game.phaseTicks < 0 && player;
                // A move goes only when this due screen was seen on an earlier poll and the game
                // has stepped since.
                fire = due && flags == seen && game.logicTicks != step;
                if (!due || flags != seen) {
                    seen = due ? flags : 0;
                    step = game.logicTicks;
                }
                if (fire && aim) {
                    // The bull-off isn't forced, as it only decides who starts.
                    game.forceWin = playerWins && !game.bullOff;
                    game.swayStep = 0;
                    game.radiusStep = 0;
                    game.distance = game.bullOff ? game.distance : 95;
                } else if (!due && !playerWins && !player && !game.bullOff) {
                    // For the player to lose, the computer's throws are forced to win.
                    game.forceWin = true;
                }
            }
            // Pressed outside the lock: key sleeps, and holding the lock would stop the game
            // stepping.
            if (fire) {
                key(FIRE);
                // The next move must be seen due afresh.
                seen = 0;
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** After the first bull-off dart between two people: the phone is handed over, and the key that says so throws nothing. */
    static void handOver() throws Exception {
        waitFor("the turn prompt", new Condition() {
            public boolean holds() {
                return game.turnPrompt;
            }
        }, 10000);
        assertEquals(1, game.turnPlayer);
        // In the bull-off the score holds the dart's distance, so an unchanged value means no dart
        // was thrown.
        int distance = game.playerScore[1];
        key(FIRE);
        assertFalse("one key clears it", game.turnPrompt);
        assertTrue("and throws nothing", game.aimReady && game.phaseTicks < 0 && game.playerScore[1] == distance);
    }

    /** Waits for the save that the main menu makes when progress is pending. */
    static void waitSave() throws Exception {
        waitFor("the save", new Condition() {
            public boolean holds() {
                return !game.savePending;
            }
        }, 5000);
    }

    /** Waits for the start of this player's turn, with the aim free. */
    static void turnOf(final int player) throws Exception {
        waitFor("the turn of player " + player, new Condition() {
            public boolean holds() {
                // lastDart is -1 at the start of a turn.
                return game.turnPlayer == player && game.lastDart == -1 && !game.bullOff;
            }
        }, 20000);
        waitAim();
    }

    /** Throws at the number (25: the bull) and radius, and waits until the dart has landed. */
    static void dart(int number, int radius) throws Exception {
        final int darts = game.lastDart;
        // The bull needs no angle.
        throwAt(number == 25 ? 0 : angleOf(number), radius);
        waitFor("the dart to land", new Condition() {
            public boolean holds() {
                // Waits until the dart changes lastDart and phase 0 isn't counting.
                return game.lastDart != darts && !(game.turnPhase == 0 && game.phaseTicks >= 0);
            }
        }, 5000);
    }

    /** The board angle, in degrees, of the segment with this number. */
    static int angleOf(int number) {
        // The segments by angle, 18 degrees apart: 3 at 0, 11 at 90, 20 at 180 (up) and 6 at 270.
        int[] order = {3, 19, 7, 16, 8, 11, 14, 9, 12, 5, 20, 1, 18, 4, 13, 6, 10, 15, 2, 17};
        for (int i = 0; i < order.length; i++) {
            if (order[i] == number) {
                return i * 18;
            }
        }
        throw new IllegalArgumentException("no segment " + number);
    }

    /** Freezes the swaying aim at this angle (degrees, 180 is straight up) and radius, then throws. */
    static void throwAt(int degrees, int radius) throws Exception {
        waitAim();
        // Zeroed so the aim stays where it is set until FIRE.
        game.swayStep = 0;
        game.radiusStep = 0;
        // In 1/256 of a degree, so 180 becomes 46080.
        game.aimAngle = degrees * 256;
        game.distance = radius;
        key(FIRE);
    }

    private static void delete(File f) {
        // null for a file or a missing path. Children go first, since File.delete fails on a
        // directory that isn't empty.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
