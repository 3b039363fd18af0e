/*
 * Runs a darts game on a 176 by 208 game canvas. A loop thread in run merges key bits, runs the
 * logic in 50 ms steps (dispatchEvent hands boot and menu states to handleInput and match screens
 * to processInput) and repaints through paintFrame, while a loader thread runs one queued loading
 * step. currentFlags holds the state: top nibble 0x1 is loading and 0x2 ready, the 0xF000 field
 * picks menu screens (0x1000) or match screens (0x2000), and the low 12 bits name the screen.
 * setFlags only stages a value, which run applies between frames. Menu items and soft keys all
 * lead into dispatchAction, and a match moves through fireShot, evaluateThrow and the timed phases
 * of tickState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The same object is the canvas, the listener of its own sound players, the Runnable of both the
 * loop and the loader thread, and the command listener, whose commandAction does nothing.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public int fuel;

    /**
     * Starts at -1. Any other value makes paintFrame draw only the progress bar, and makes
     * dispatchEvent spend a loading step on setLoadPercent instead of on logic.
     */
    public int level;

    /**
     * Set when menu strings must be looked up and wrapped again. drawMenuScreen clears it after
     * its measuring pass, and noteScreenChange sets it when a new screen takes effect.
     */
    public boolean textsStale;

    /**
     * Milliseconds not yet spent on logic steps. accumulateTicks adds each frame's time to it and
     * takes 50 off for every step it runs.
     */
    public int count;

    public int carriedHeldKeys;

    // scroll offset of the current text, in 24.8 fixed point
    public int pageScroll;

    /**
     * Steps left before scrollTextPage resumes the slow automatic scroll. Each scroll key press
     * sets it back to 40.
     */
    public int driftDelay;

    public int pauseTicks;

    /**
     * Screen number (low 12 bits of the flags) of the match screen last shown. The resume command
     * 0x40000002 returns to it after the pause menu.
     */
    public int inGameScreen;

    /**
     * Texts of the two soft keys. setSoftKey stores slot 2 at index 0, which drawSoftKeyLabel
     * draws at the left edge, and slot 1 at index 1, drawn at the right edge.
     */
    public final String[] softKeyLabels;

    /**
     * Read from the /gmg resource by loadMoreGames and handed to the platform by command
     * 0x40000D00.
     */
    public String moreGamesUrl;

    /**
     * Steps the versus screen 228 waits after its card slide. When it reaches 0, handleInput
     * dispatches 0x40000000 to start the match.
     */
    public byte versusCountdown;

    public int counter;

    public boolean barRising;

    /**
     * Which first-play tip screen 200 shows: 0, 1 or 2, matched to gameType, or 64 when no tip is
     * due.
     */
    public byte tipPage;
    /**
     * These three flags mark the tips for gameType 0, 1 and 2 as not yet shown. Each is cleared
     * once its tip appears, all three are set again by 0x40000009 and resetState, and all three go
     * into the save record.
     */
    public boolean tip501Pending;

    public boolean tipClockPending;

    public boolean tipPracticePending;

    /**
     * Set while the pause menu 0x1A0 is open. The interruption handlers then leave the music alone
     * when a key clears the resume page.
     */
    public boolean inPauseMenu;

    public int blinkPhaseRight;
    public int outlineSize;
    public int hitCooldown;

    public int armor;

    /**
     * Vertical correction used when drawing text to correct the appearance.
     */
    public int baseline;

    public int transitionTimer;

    public int transitionDuration;

    /**
     * Start point of the left player card on the versus screen. drawMenuScreen moves it to (18,
     * 13) over cardSlideTicks steps.
     */
    public int leftCardFromX;

    public int leftCardFromY;

    /**
     * Start point of the right player card, which slides to (106, 13) in the same steps.
     */
    public int rightCardFromX;

    public int rightCardFromY;

    /**
     * Counts every logic step. Bit 3 (value 8) flips every eight steps, and drawing uses it to
     * blink the scroll arrows and the aim outline colours.
     */
    public int logicTicks;

    /**
     * Music id now playing, or -1. playMusic compares against it to avoid restarting the same
     * track, and to decide whether a stop request has anything to stop.
     */
    public int currentTrack;

    /**
     * Index into languageCodes. pluralSuffix and the practice title read the current language code
     * through it.
     */
    public int languageIndex;

    /**
     * Set by the loop thread after hideNotify. Ready screens then show the black resume page until
     * a key is pressed, and a match screen opens the pause menu instead.
     */
    public boolean wasInterrupted;

    public boolean actionPending;

    /**
     * Asks for the save record to be written. handleInput starts loader step 3 when a
     * not-yet-ready screen 380 finds it set, and step 3 clears it before saving.
     */
    public boolean savePending;

    public int scrollOffset;

    /**
     * 0 for a match against the computer, 1 for two players, 2 for the staged tournament.
     * 0x40000012 also sets 0 for practice and for the random quick match.
     */
    public byte matchType;

    /**
     * Pending full repaints of the background, raised by addRedraw and addRedraws. Drawing code
     * skips the background only while it is zero or below.
     */
    public byte redrawCount;
    /**
     * Selects the rules: 0 counts down from 501, 1 counts up through the numbers from 1 to the
     * bull, and 2 is practice. evaluateThrow has one scoring branch for each.
     */
    public byte gameType;

    /**
     * Marks that the saved tournament fields (savedStarter and the rest) hold a match in progress.
     * restoreProgress copies them back only while this is set.
     */
    public boolean hasSavedMatch;

    /**
     * Set when the next pass through the player choice must restart the tournament at stage 1 and
     * draw a fresh set of opponents, which 0x4000000E does.
     */
    public boolean newTournament;

    public boolean isLocked;
    /**
     * Tournament stage 1 to 5 in play. It is 0 before the first start and goes above 5 once the
     * last stage is won. Saved with the record.
     */
    public byte tournamentStage;

    public int menuCursor;

    /**
     * Player one's character for the tournament, restored when a stage reopens and kept in the
     * save record.
     */
    public byte savedPlayerOneChar;

    /**
     * Game type (0 or 1) of the current tournament stage, kept apart from gameType so that it
     * survives other matches. Saved with progress and with the record.
     */
    public byte stageGameType;

    /**
     * Makes character 9 available in the choice screens once a tournament is won. Saved with the
     * record.
     */
    public boolean championUnlocked;

    public byte[] stageLegs;

    public short scrollPosition;

    /**
     * Frames left of the transition curtain. While it is above 0, paintFrame draws the backdrop
     * picture instead of the screen, and handleInput counts it down on ready menu screens.
     */
    public byte curtainTicks;

    /**
     * Set one time in ten by dispatchAction. It starts a 10-frame curtain whose frames 4 and 5
     * skip the backdrop picture, so the curtain flickers once.
     */
    public boolean longCurtain;

    /**
     * Image slots of the four board quarters that drawBoardQuarters places around the current
     * cell. They are filled once by loadQuarterSlots.
     */
    public int[] quarterSlots;

    public int panelWidth;

    public int panelHeight;

    /**
     * Bit 1 flashes the left arrow and bit 2 the right one after a left or right change.
     * resetFlash sets 3, which flashes both.
     */
    public byte flashPhase;

    /**
     * Counted down by tickFlash. Bit 16 of it switches the arrow pictures, and reaching 0 ends or
     * restarts the flash.
     */
    public short flashCounter;

    /**
     * Player now throwing, 0 or 1. With vsCpu set, player 1 is the computer.
     */
    public int turnPlayer;

    /**
     * Per-player score: points left in 501, the next number in the count-up, hits in practice, and
     * the throw's distance from the centre during the bull-off.
     */
    public short[] playerScore;

    /**
     * Legs won by each player in the current match, compared with legsToWin at the end of each
     * leg.
     */
    public byte[] legWins;

    /**
     * Player who began the current leg. It alternates from leg to leg, and the bull-off sets it
     * for the first leg.
     */
    public byte legStarter;

    /**
     * Row selected on the settings screen 244: 0 game type, 1 legs, 2 computer skill. Row 2 is
     * offered only when vsCpu is set.
     */
    public byte settingsRow;
    /**
     * Legs in the match, one of 1, 3, 5 or 7. legsToWin turns it into the number of legs needed.
     */
    public byte bestOfLegs;
    /**
     * Computer skill from 0 to 3. It indexes the scatter tables in 0x40000000 and picks text 475 +
     * cpuSkill on the settings screen.
     */
    public byte cpuSkill;
    /**
     * Nine characters: a pair of opponents per tournament stage 1 to 4 (indices 0 to 7) and the
     * final opponent at index 8. The value 120, the character 'x', marks an empty slot.
     */
    public byte[] stageOpponents;

    /**
     * Step of a choice screen: 0 picks player one, 1 picks player two or the stage opponent, and 2
     * on the stage screen starts the match.
     */
    public byte choiceStep;

    /**
     * Character index of player one: 0 to 8, or 0 to 9 once championUnlocked is set. It selects
     * the portrait, the name and the dart sprites.
     */
    public byte playerOneChar;

    /**
     * Character index of player two, with the same range as player one. On the free choice screens
     * it is kept different from player one.
     */
    public byte playerTwoChar;

    /**
     * Set while each player throws one dart to decide who starts. The throw closer to the centre,
     * the lower distance, begins the first leg.
     */
    public boolean bullOff;
    /**
     * Spread of the computer's throws: 100 minus a table value chosen by cpuSkill. aimShot widens
     * its angle and distance errors with it.
     */
    public int cpuScatter;

    /**
     * Skip mode, set by 0x40000011 while the computer throws. Throws are scored without the flight
     * animation, the computer's waits shorten, and banners other than type 0 end at once.
     */
    public boolean fastForward;

    /**
     * Darts per turn: 3 in matches and 5 in practice, where it also sets the starting lives.
     */
    public int turnDarts;
    public boolean vsCpu;

    /**
     * Logic steps since setTurnPhase started turnPhase. -1 means no phase is running, and values
     * above 500 mark a banner as finished.
     */
    public int phaseTicks;

    /**
     * Current phase of the turn state machine in tickState, or -1 for none.
     */
    public byte turnPhase;

    /**
     * Random offsets added to the board during the first 20 steps of a bust banner.
     * drawMatchScreen adds them before drawing and takes them off after.
     */
    public short boardShakeX;

    public short boardShakeY;

    /**
     * Sound id queued when a match ends (173 or 174, depending on who won). 0x4000000D plays it
     * and clears it.
     */
    public int endJingle;

    /**
     * Set to show the black prompt page before a human player's turn. The next key press clears it
     * and is otherwise ignored.
     */
    public boolean turnPrompt;

    /**
     * Set by 0x40000019 so that the result screen 320 shows the scrolling ending text instead of
     * the result.
     */
    public boolean showEnding;

    /**
     * Id of the screen entry loadEntry opened last.
     */
    public int currentId;
    /**
     * Selected item of the current menu. -1 means a page without a cursor, which scrolls its text
     * instead.
     */
    public int selectedItem;
    /**
     * Screen ids opened so far, 16 deep, with stackCursors holding each level's cursor. popState
     * goes back through them.
     */
    public int[] screenStack;
    public int stackDepth;
    /**
     * Twelve ints: four header ints, then one row of label, slot, flag and action for soft key
     * slot 1 (indices 4 to 7) and slot 2 (indices 8 to 11). setSoftKey writes the row at 4 times
     * the slot number.
     */
    public int[] softKeyRows;
    /**
     * Input stream behind each of the two sound players, kept so that a reopened player can read
     * the same data again.
     */
    private InputStream[] streams;

    /**
     * Milliseconds added every frame by run. Some boot states and 0x10000 set it back to 0.
     */
    public long elapsedMs;

    /**
     * The applied state word. setFlags stages the next value, and run copies it in between frames.
     */
    public int currentFlags;

    /**
     * Supplies texts, options, save records, sound settings and the platform and exit calls.
     */
    public GameData resources;

    static {
        // Formats 0..5 are played through Manager.createPlayer, format 6 as a tone sequence.
        soundExtensions = new String[] {"mid", "amr", "wav", "mp3", "mmf", "aac", "jts"};
        mimeTypes = new String[] {"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "application/vnd.smaf", "audio/aac", "audio/x-tone-seq"};
        // The most darts one turn throws: three in a match, five in practice.
        maxDarts = 5;
    }

    // The PNG signature, an IHDR chunk for an indexed-colour image (width, height and depth are
    // patched by createPng) and the IEND chunk.
    private static final byte[] pngData = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0,
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    /**
     * Sets up the arrays, key codes and defaults. initScreen runs before the font height and the
     * names are read. Names 0 to 9 come from texts 600 to 609 and stage texts from 610 to 614.
     */
    public GameScreen(GameData midlet) {
        super(false);
        resources = midlet;
        softKeyLabels = new String[2];
        palette = new int[0];
        lock = new Object();
        players = new Player[2];
        streams = new InputStream[2];
        playerFormats = new int[2];
        playerSounds = new short[2];
        playerUses = new short[2];
        playerLooping = new boolean[2];
        // One key code per key bit: 0..9, '*', '#', two unused bits, the soft keys for command
        // rows 0 (drawn on the right) and 1 (on the left), then left, right, up, down and fire.
        keyCodes = new int[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, 0, -7, -6, -3, -4, -1, -2, -5};
        // Sixteen levels of screen history, each with a saved cursor, and sixteen groups of
        // wrapped lines.
        screenStack = new int[16];
        stackCursors = new int[16];
        wrappedLines = new String[16][];
        // -1 in both means no loading overlay.
        level = level2 = -1;
        firstInit = true;
        // -1 in both means no turn phase is running yet.
        phaseTicks = -1;
        turnPhase = -1;
        currentTrack = -1;
        defaultVolume = 100;
        // nextSplashImage increments it before use, so the first boot picture is the fixed picture
        // -1.
        spriteIndex = -2;
        bouncedDarts = new boolean[maxDarts];
        byteTable = new byte[2];
        playerFlags = new byte[2];
        dartsThrown = new byte[2];
        bounceCooldown = new byte[2];
        // Legs to win (best of) for tournament stages 1 to 5.
        stageLegs = new byte[] {1, 1, 3, 3, 5, 7};
        languageCodes = new String[] {"en"};
        // Thirty particles, split into three emitters of ten each.
        particleSlots = 30;
        // Throw time limit, in 50 ms steps.
        throwTimeLimit = 200;
        // Ticks of the card slide on the versus screen.
        cardSlideTicks = 10;
        // lineHeight depends on this font state and on the resources initScreen loads.
        font = Font.getDefaultFont();
        initScreen();
        lineHeight = GameData.fontHeights[0];
        playerNames = new String[10];
        for (int i = 0; i < 10; i++) {
            playerNames[i] = getString(600 + i);
        }
        stageTexts = new String[5];
        for (int i = 0; i < 5; i++) {
            stageTexts[i] = getString(610 + i);
        }
    }

    // Actions with bit 30 set are single commands; all others carry a category
    // in the high 16 bits and a parameter in the low 16 bits.
    private void dispatchAction(int action) {
        // Every action clears the flashing arrows and the key state, and asks for a redraw, before
        // its own work runs.
        actionPending = false;
        flashPhase = 0;
        flashCounter = 255;
        clearKeyState();
        addRedraw();
        if (GameData.randomInt(10) == 0) {
            longCurtain = true;
            curtainTicks = 10;
        } else {
            longCurtain = false;
            curtainTicks = 4;
        }
        if ((action & 0x40000000) != 0) {
            switch (action) {
                // Starts the match itself. It computes the computer's scatter and queues loader
                // step 2, which loads the match art and then continues as 0x40000013 does.
                case 0x40000000: {
                    choiceStep = 0;
                    if (isLocked && matchType == 2) {
                        isLocked = false;
                    }
                    fastForward = false;
                    // Indexed by cpuSkill, so cpuSkill must be 0..3. For example,
                    // cpuSkill = 2 on the normal table gives cpuScatter = 100 - 70 = 30, and on
                    // the hard table 100 - 85 = 15.
                    int[] normalOffsets = {49, 60, 70, 75};
                    int[] hardOffsets = {64, 75, 85, 90};
                    // Any non-zero gameType selects the hard offsets.
                    if (gameType == 0) {
                        cpuScatter = 100 - normalOffsets[cpuSkill];
                    } else {
                        cpuScatter = 100 - hardOffsets[cpuSkill];
                    }
                    startLoader(2);
                    // Cleared after startLoader so that the random 4 or 10 set at the top of
                    // dispatchAction does not apply to this action.
                    curtainTicks = 0;
                    return;
                }
                // Pause: stops all sound and opens the pause menu 0x1A0.
                case 0x40000001:
                    inPauseMenu = true;
                    stopAllSounds();
                    loadEntry(0x1A0);
                    return;
                // Resume from pause: clears the pause menu's soft keys and goes back to the match
                // screen saved in inGameScreen, under the 0x2000 group, ready at once.
                case 0x40000002:
                    inPauseMenu = false;
                    curtainTicks = 0;
                    clearSoftKeys();
                    setFlags(0x2000);
                    showMatchScreen(inGameScreen);
                    return;
                // Leave a match but keep the tournament: stores the progress, asks for a save and
                // opens screen 0x17C.
                case 0x40000003:
                    curtainTicks = 0;
                    storeProgress();
                    savePending = true;
                    loadEntry(0x17C);
                    return;
                // Leave a match without keeping it: empties the history down to slot 0 and opens
                // 0x17C.
                case 0x40000004:
                    curtainTicks = 0;
                    stackDepth = 0;
                    screenStack[0] = 0;
                    loadEntry(0x17C);
                    inPauseMenu = false;
                    return;
                case 0x40000006:
                    exitGame();
                    return;
                case 0x40000007:
                    continueSequence();
                    break;
                // The aim soft key. From the aim-cell screen 1 it moves on to the throw screen 2.
                // From the throw screen, outside the bull-off and with no phase running, it goes
                // back to screen 1.
                case 0x40000008:
                    curtainTicks = 0;
                    int mode;
                    if ((currentFlags & 0xFFF) == 1) {
                        mode = 1;
                    } else if ((currentFlags & 0xFFF) == 2 && !bullOff) {
                        mode = 2;
                    } else {
                        mode = 0;
                    }
                    if (mode == 1) {
                        clearSoftKeys();
                        setFlagsMasked(2);
                        finishLoad();
                        // Phase 9 (the player card slide) is dropped when the throw screen opens
                        // this way, so aiming starts at once.
                        if (turnPhase == 9) {
                            turnPhase = -1;
                            phaseTicks = -1;
                        }
                        addRedraw();
                        resetAim(true);
                        return;
                    } else if (mode == 2 && phaseTicks < 0) {
                        clearSoftKeys();
                        setFlagsMasked(1);
                        finishLoad();
                        addRedraw();
                        return;
                    }
                    break;
                // Resets the tips, so that all three show again, asks for a save and opens screen
                // 0x8C.
                case 0x40000009:
                    tipPracticePending = true;
                    tipClockPending = true;
                    tip501Pending = true;
                    savePending = true;
                    loadEntry(0x8C);
                    return;
                // Back to the main menu 0x17C. A screen 0x60 reached from somewhere other than
                // 0x17C only steps back one screen through 0x00080000.
                case 0x4000000A:
                    if (stackDepth >= 2 && screenStack[stackDepth - 2] != 0x17C && screenStack[stackDepth - 1] == 0x60) {
                        dispatchAction(0x00080000);
                        return;
                    }
                    if (matchType == 2) {
                        closeWonTournament();
                    }
                    showEnding = false;
                    addRedraw();
                    // Depth 1 keeps slot 0 as the bottom entry. loadEntry pushes 0x17C above it
                    // unless loadEntry resets the stack itself.
                    resetStack();
                    stackDepth = 1;
                    loadEntry(0x17C);
                    choiceStep = 0;
                    return;
                // Continue the tournament. A saved match resumes straight into the versus screen
                // through 0x40000012. Otherwise the stage screen 0x11C reopens for the current
                // stage with its first opponent.
                case 0x4000000B:
                    if (hasSavedMatch) {
                        matchType = 2;
                        gameType = stageGameType;
                        // playerScore is optional and is only written when it exists.
                        if (gameType == 1 && playerScore != null) {
                            playerScore[1] = 1;
                            playerScore[0] = 1;
                        }
                        turnDarts = 3;
                        vsCpu = true;
                        if (tournamentStage < 3) {
                            cpuSkill = 0;
                        } else {
                            // The same skill as the stage had when it started (0x11C): 5 gives 5 - 2 = 3.
                            cpuSkill = (byte) (tournamentStage - 2);
                        }
                        dispatchAction(0x40000012);
                        return;
                    } else {
                        playerOneChar = savedPlayerOneChar;
                        playerTwoChar = stageOpponent(0);
                        choiceStep = 1;
                        // stageLegs is indexed by tournamentStage, so it needs at least
                        // tournamentStage + 1 entries.
                        bestOfLegs = stageLegs[tournamentStage];
                        // stageOpponent(0) is read a second time after it was just stored in
                        // playerTwoChar. With no change in between, side comes out 0 here.
                        int side = (playerTwoChar == stageOpponent(0)) ? 0 : 1;
                        gameType = (byte) side;
                        stageGameType = (byte) side;
                        loadEntry(0x11C);
                        resetFlash();
                        return;
                    }
                // Tournament from the menu. A tournament under way opens screen 0x100, and a fresh
                // one opens the player choice 0x110.
                case 0x4000000C:
                    matchType = 2;
                    vsCpu = true;
                    if (tournamentStage > 0) {
                        loadEntry(0x100);
                    } else {
                        newTournament = true;
                        clampPlayerChoices();
                        loadEntry(0x110);
                        resetFlash();
                    }
                    addRedraw();
                    return;
                // Shows the result screen 320 (0x140). It plays the queued end sound, then sets
                // the soft keys for what follows the match and asks for a save.
                case 0x4000000D:
                    curtainTicks = 0;
                    if (endJingle != 0) {
                        playSound(endJingle);
                        endJingle = 0;
                    }
                    loadEntry(0x140);
                    clearSoftKeys();
                    if (matchType == 2) {
                        // Past stage five, the tournament won, the ending follows
                        // (0x40000019) and a new tournament is due, matching what closeWonTournament
                        // does at the same threshold.
                        if (tournamentStage > 5) {
                            redrawCount = 1;
                            setSoftKey(0x142, 1, 0, 0x40000019);
                            setSoftKey(0, 2, 0, 0);
                            newTournament = true;
                            hasSavedMatch = false;
                        } else {
                            setSoftKey(0x142, 1, 0, 0x4000000E);
                            setSoftKey(0x13C, 2, 0, 0x4000000A);
                        }
                    } else {
                        setSoftKey(0x148, 1, 0, 0x40000013);
                        setSoftKey(0x13C, 2, 0, 0x4000000A);
                    }
                    savePending = true;
                    armSoftKeys(true);
                    return;
                // Confirm. What it does depends on the current screen, the low 12 bits of the
                // flags.
                case 0x4000000E:
                    switch (currentFlags & 0xFFF) {
                        // From the settings screen on to the matching choice screen: 0x128 against
                        // the computer, 0x134 for two players, 0x11C for a tournament stage.
                        case 0xF4:
                            clampPlayerChoices();
                            if (matchType == 0) {
                                loadEntry(0x128);
                            } else if (matchType == 1) {
                                loadEntry(0x134);
                            } else if (matchType == 2) {
                                loadEntry(0x11C);
                            }
                            break;
                        // From the player choice 0x110 or from the result screen 0x140.
                        case 0x110:
                        case 0x140:
                            resetFlash();
                            curtainTicks = 0;
                            if (matchType == 2) {
                                if (newTournament) {
                                    // A new tournament restarts at stage 1 and refills stageOpponents,
                                    // which stageOpponent reads as a pair per stage plus a
                                    // final slot 8.
                                    tournamentStage = 1;
                                    newTournament = false;
                                    bestOfLegs = 3;
                                    if (stageOpponents == null) {
                                        stageOpponents = new byte[9];
                                    }
                                    // Every slot is first set to 'x' so that the duplicate check
                                    // below cannot match a character left from the last
                                    // tournament.
                                    for (int i = 0; i < stageOpponents.length; i++) {
                                        stageOpponents[i] = 'x';
                                    }
                                    // Fill the slots with distinct random characters other than player one's
                                    for (int i = 0; i < stageOpponents.length; i++) {
                                        // Slot 8 is fixed to 9 unless player one is 9.
                                        // Player one's character is otherwise always excluded from the
                                        // slots.
                                        if (i == 8 && playerOneChar != 9) {
                                            stageOpponents[i] = 9;
                                        } else {
                                            // Retries until it draws a code in 0..8 that is
                                            // neither player one's nor already used. There are nine
                                            // codes with at most one excluded, which leaves at
                                            // least eight free codes for the eight or nine slots,
                                            // so the loop always ends.
                                            while (true) {
                                                boolean dup = false;
                                                byte newCode = (byte) GameData.randomInt(9);
                                                if (newCode != playerOneChar) {
                                                    for (int j = 0; j < stageOpponents.length; j++) {
                                                        if (stageOpponents[j] == newCode) {
                                                            dup = true;
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    dup = true;
                                                }
                                                if (!dup) {
                                                    stageOpponents[i] = newCode;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    savePending = true;
                                }
                                hasSavedMatch = false;
                                // closeWonTournament returns true and clears the stage only past stage
                                // five, which sends play back to 0x17C.
                                if (closeWonTournament()) {
                                    loadEntry(0x17C);
                                } else {
                                    // Next stage: player one's character is kept for the saves,
                                    // and player two starts as the stage's first opponent.
                                    savedPlayerOneChar = playerOneChar;
                                    playerTwoChar = stageOpponent(0);
                                    choiceStep = 1;
                                    bestOfLegs = stageLegs[tournamentStage];
                                    int side = (playerTwoChar == stageOpponent(0)) ? 0 : 1;
                                    gameType = (byte) side;
                                    stageGameType = (byte) side;
                                    loadEntry(0x11C);
                                }
                            } else {
                                loadEntry(0x17C);
                            }
                            addRedraw();
                            finishLoad();
                            break;
                        case 0x11C:
                            curtainTicks = 0;
                            // The first confirm only steps on. Reaching choiceStep 2 starts the stage's
                            // match and saves a snapshot, which is restored later under 0x40000012
                            // for 0x11C.
                            choiceStep++;
                            if (choiceStep >= 2) {
                                if (tournamentStage < 3) {
                                    cpuSkill = 0;
                                } else {
                                    // tournamentStage 0..2 gives 0. For example, 4 gives 4 - 2 = 2.
                                    cpuSkill = (byte) (tournamentStage - 2);
                                }
                                hasSavedMatch = true;
                                savePending = true;
                                if (legWins != null) {
                                    legWins[0] = 0;
                                    legWins[1] = 0;
                                }
                                legStarter = 0;
                                turnPlayer = 0;
                                bullOff = true;
                                storeProgress();
                                isLocked = true;
                                dispatchAction(0x40000012);
                            }
                            break;
                        case 0x128:
                        case 0x134:
                            curtainTicks = 0;
                            // Once choiceStep is already at least 1 the round starts. The check below
                            // still runs afterwards.
                            if (choiceStep >= 1) {
                                dispatchAction(0x40000012);
                            } else {
                                choiceStep++;
                            }
                            if (choiceStep == 1) {
                                if (playerTwoChar == playerOneChar) {
                                    // Moves player two off player one's character, wrapping inside
                                    // 0..7. For example, 7 becomes 0 and 3 becomes 4.
                                    playerTwoChar = (byte) (++playerTwoChar & 7);
                                }
                            }
                            break;
                        case 0x160:
                            break;
                    }
                    return;
                // Back. From the settings screen 0xF4 it goes to 0x160 with a fresh history.
                case 0x4000000F:
                    if ((currentFlags & 0xFFF) == 0xF4) {
                        loadEntry(0x160);
                        resetStack();
                        stackDepth = 1;
                        return;
                    }
                    // Going back from 0xE4 pops to the earlier screen. A return to 0x100 clears
                    // selectedItem, and choiceStep is set to 1 for any screen other than 0x17C or
                    // 0x160.
                    if (currentId == 0xE4) {
                        popState();
                        if (currentId == 0x100) {
                            selectedItem = -1;
                        }
                        playMusic(-1, true);
                        if (currentId != 0x17C) {
                            if (currentId != 0x160) {
                                choiceStep = 1;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // From the tip screen 0xC8 it returns one screen and sets a back key and a
                    // continue key (0x40000013).
                    if (currentId == 0xC8) {
                        popState();
                        clearSoftKeys();
                        setSoftKey(0x140, 2, 0, 0x4000000F);
                        setSoftKey(0x142, 1, 0, 0x40000013);
                        armSoftKeys(true);
                        return;
                    }
                    curtainTicks = 0;
                    choiceStep--;
                    // Stepping back from the first stage of a tournament reopens the player choice
                    // instead of leaving the mode.
                    if (matchType == 2 && choiceStep == 0 && tournamentStage == 1) {
                        newTournament = true;
                        stackDepth = 1;
                        loadEntry(0x110);
                        return;
                    } else if (choiceStep >= 0 && (choiceStep >= 1 || matchType != 2)) {
                        return;
                    } else {
                        choiceStep = 0;
                        stackDepth = 1;
                        if (matchType == 2) {
                            loadEntry(0x160);
                            return;
                        } else {
                            loadEntry(0xF4);
                            return;
                        }
                    }
                // Opens screen 0x160 with an empty history.
                case 0x40000010:
                    stackDepth = 1;
                    resetStack();
                    loadEntry(0x160);
                    return;
                // Skip. While the computer throws, it switches to the throw screen if needed and
                // turns on fastForward. During a banner (phase 6) it pushes phaseTicks to 1024 so
                // the banner ends at once and the board stops shaking.
                case 0x40000011: {
                    curtainTicks = 0;
                    int hint = -1;
                    if (!fastForward && vsCpu && turnPlayer == 1) {
                        if ((currentFlags & 0xFFF) == 1) {
                            clearSoftKeys();
                            setFlagsMasked(2);
                            finishLoad();
                            addRedraw();
                        }
                        // A computer turn still in its card slide (phase 7) jumps to its aiming
                        // phase 8.
                        if (turnPhase == 7) {
                            setTurnPhase((byte) 8);
                        }
                        hint = noSound();
                        fastForward = true;
                    }
                    // The banner test also runs for human turns, so the skip key shortens any
                    // running banner.
                    if (turnPhase == 6) {
                        if (phaseTicks < 1024 && phaseTicks >= 0) {
                            phaseTicks = 1024;
                            boardShakeY = 0;
                            boardShakeX = 0;
                            hint = -1;
                        }
                    }
                    if (hint != -1) {
                        playSound(hint);
                    }
                    return;
                }
                // Sets up the match from the screen that asked for it, then shows the versus
                // screen 0xE4 (228).
                case 0x40000012: {
                    playMusic(-1, false);
                    int useTransition = 1;
                    int flags;
                    switch (flags = currentFlags & 0xFFF) {
                        // Tournament screens restore the saved progress first, then force the
                        // tournament settings.
                        case 0x100:
                        case 0x11C:
                            restoreProgress();
                            matchType = 2;
                            vsCpu = true;
                            turnDarts = 3;
                            break;
                        case 0x128:
                            vsCpu = true;
                            turnDarts = 3;
                            break;
                        case 0x134:
                            vsCpu = false;
                            turnDarts = 3;
                            break;
                        // 0x160 is practice: five darts, no computer, and no card slide.
                        case 0x160:
                            gameType = 2;
                            matchType = 0;
                            turnDarts = 5;
                            vsCpu = false;
                            useTransition = 0;
                            actionPending = false;
                            break;
                        // 0x17C gives a random quick match against the computer at skill 1, best
                        // of 3.
                        case 0x17C:
                            playerOneChar = (byte) GameData.randomInt(9);
                            playerTwoChar = (byte) GameData.randomInt(9);
                            // Redraws until player two differs from player one, so the two are
                            // always distinct values in 0..8.
                            while (playerTwoChar == playerOneChar) {
                                playerTwoChar = (byte) GameData.randomInt(9);
                            }
                            gameType = (byte) GameData.randomInt(2);
                            cpuSkill = 1;
                            bestOfLegs = 3;
                            matchType = 0;
                            vsCpu = true;
                            turnDarts = 3;
                            break;
                    }
                    addRedraw();
                    loadEntry(0xE4);
                    // Only 0x160 skips the slide and goes straight to versusCountdown 5. All other
                    // sources set start and end points for it and restart transitionTimer.
                    if (useTransition != 0) {
                        // The stage screen's cards start where screen 284 drew them, at (2, 8) and
                        // (61, 90). The choice screens' cards start at their own positions, (15,
                        // 34) and (107, 78). Every other source slides the cards in from off
                        // screen.
                        if (flags != 0x128 && flags != 0x134) {
                            if (flags == 0x11C) {
                                leftCardFromX = 2;
                                leftCardFromY = 8;
                                rightCardFromX = 61;
                                rightCardFromY = 90;
                            } else {
                                leftCardFromX = -52;
                                leftCardFromY = 13;
                                rightCardFromX = 176;
                                rightCardFromY = 13;
                            }
                        } else {
                            leftCardFromX = 15;
                            leftCardFromY = 34;
                            rightCardFromX = 107;
                            rightCardFromY = 78;
                        }
                        cardSlideLeft = cardSlideTicks;
                        // After the slide the countdown waits 2 steps, while practice skips the
                        // slide and waits 5.
                        versusCountdown = 2;
                    } else {
                        versusCountdown = 5;
                    }
                    curtainTicks = 0;
                    return;
                }
                // After loading, and from the result screen 320 after reloading the game, a tip is
                // shown once per game type. Otherwise flags 0x2000 open match screen 0, whose
                // first step in processInput sets up the turn.
                case 0x40000013:
                    if ((currentFlags & 0xFFF) == 320) {
                        initGame();
                    }
                    curtainTicks = 0;
                    actionPending = false;
                    // 64 stands for no channel being selected. Each of sound, music and vibrate is
                    // offered once, picked by gameType (0, 1 or 2), and then turned off, so a
                    // later call falls through to the else branch.
                    tipPage = 64;
                    if (tip501Pending && gameType == 0) {
                        tipPage = 0;
                        tip501Pending = false;
                    } else if (tipClockPending && gameType == 1) {
                        tipPage = 1;
                        tipClockPending = false;
                    } else if (tipPracticePending && gameType == 2) {
                        tipPage = 2;
                        tipPracticePending = false;
                    }
                    if (tipPage < 64) {
                        savePending = true;
                        loadEntry(200);
                    } else {
                        setFlags(0x2000);
                        finishLoad();
                        clearKeyState();
                    }
                    return;
                // Match against the computer: the settings screen 0xF4 with its first row
                // selected.
                case 0x40000014:
                    matchType = 0;
                    settingsRow = 0;
                    vsCpu = true;
                    loadEntry(0xF4);
                    return;
                // Two-player match: the same settings screen, without the computer's skill row.
                case 0x40000015:
                    matchType = 1;
                    settingsRow = 0;
                    vsCpu = false;
                    loadEntry(0xF4);
                    return;
                // New tournament: opens the player choice 0x110 with both arrows flashing.
                case 0x40000017:
                    matchType = 2;
                    choiceStep = 0;
                    newTournament = true;
                    clampPlayerChoices();
                    loadEntry(0x110);
                    resetFlash();
                    return;
                // Opens screen 0xB8 through the 0x40000 category.
                case 0x40000018:
                    dispatchAction(0x400B8);
                    return;
                // Shows the ending text over screen 320, with a single key back to the main menu.
                case 0x40000019:
                    showEnding = true;
                    clearSoftKeys();
                    setSoftKey(0x142, 1, 0, 0x4000000A);
                    setSoftKey(0, 2, 0, 0);
                    armSoftKeys(true);
                    return;
                // Feeds key code 0x35 to keyPressed, which is key '5'. Its bit 0x20 is part of the
                // confirm mask 0x100020.
                case 0x4000001A:
                    keyPressed(0x35);
                    return;
                case 0x40000D00:
                    openUrl(moreGamesUrl);
                    return;
            }
            return;
        }

        switch (action & 0xFFFF0000) {
            // Sets option 1 from the low bit of the action and moves the boot on to state 3.
            case 0x10000:
                resources.setOption(1, action & 0x1);
                setFlags(3);
                elapsedMs = 0L;
                curtainTicks = 0;
                return;
            // Opens the screen whose id is in the low 16 bits.
            case 0x40000:
                textsStale = true;
                loadEntry(action & 0xFFFF);
                return;
            // Back one screen. With matchType 20 it instead restarts at screen 96 with a fresh
            // history.
            case 0x80000:
                textsStale = true;
                if (matchType == 20) {
                    resetStack();
                    stackDepth = 1;
                    loadEntry(96);
                    return;
                }
                popState();
                return;
            case 0x100000:
                // A zero parameter keeps the previous selectedItem.
                if ((action & 0xFFFF) > 0) {
                    selectedItem = action & 0xFFFF;
                }
                chooseMenuItem(selectedItem);
                return;
            // Stops sound and opens screen 0xD8 (216) behind a 4-frame curtain. handleInput resets
            // the save data when the curtain ends there.
            case 0x800000:
                stopAllSounds();
                curtainTicks = 4;
                addRedraws((byte) 2);
                loadEntry(0xD8);
                return;
            // Moves option index (bits 8 to 15) to its next value and asks for a save. Option 1
            // stops the music first.
            case 0x4000000:
                int index;
                curtainTicks = 0;
                if ((index = (action & 0xFF00) >> 8) == 1) {
                    playMusic(-1, false);
                }
                resources.setOption(index, resources.nextOptionValue(index));
                textsStale = true;
                savePending = true;
                return;
            case 0x10000000:
                return;
        }
    }

    /**
     * Returns true only when a queued command was dispatched. An active menu or turnPrompt state takes
     * the input instead and clears it.
     */
    private boolean pressSoftKey(int softKeyRow) {
        actionPending = false;
        if (wasInterrupted || turnPrompt) {
            if ((currentFlags & 0xF000) == 0x1000 && currentId != 0xC8 && currentId != 20 && currentId != 44 && currentId != 228 && !inPauseMenu) {
                currentTrack = 0;
                playMusic(-1, true);
            }
            clearKeyState();
            wasInterrupted = false;
            turnPrompt = false;
            return false;
        }
        // Soft keys only work on ready screens, those with top nibble 0x2.
        if ((currentFlags & 0xF0000000) != 0x20000000) {
            return false;
        }
        int act;
        // The queue holds four ints per row after a four-int header, and the fourth int of each
        // row is the action. A zero action means the row has none. For example, softKeyRow = 1 reads index
        // 11.
        if ((act = softKeyRows[(softKeyRow * 4) + 4 + 3]) == 0) {
            return false;
        }
        dispatchAction(act);
        return true;
    }

    /**
     * Returns 0 when there is no opponent table. From stage five on it always returns slot
     * 8. Otherwise it returns the pair for stage tournamentStage, so with tournamentStage 2 and opponentPick
     * 0 it reads index 2. tournamentStage 0 with save data present would give index -2.
     */
    private byte stageOpponent(int opponentPick) {
        if (stageOpponents == null) {
            return 0;
        }
        if (tournamentStage >= 5) {
            return stageOpponents[8];
        }
        return stageOpponents[(tournamentStage - 1) * 2 + opponentPick];
    }

    /**
     * Only a stage above five, all five won, ends the tournament. It resets the stage and unlocks the champion.
     */
    private boolean closeWonTournament() {
        if (tournamentStage > 5) {
            championUnlocked = true;
            hasSavedMatch = false;
            tournamentStage = 0;
            return true;
        }
        return false;
    }
    public int level2;
    public boolean active;
    public int carriedPressedKeys;
    public static int moreGames;
    public int stepCount;
    public int leftButtonX;
    public int rightButtonX;
    public int leftButtonY;
    public int rightButtonY;
    public int curX;
    public int curY;
    public int waitTicks;
    public int jitterRangeX;
    public int jitterCenterX;
    public int jitterCenterY;
    public int jitterRangeY;
    public int pendingScreen;
    public int splashMillis;
    public int bgColor;
    public Font font;
    public int lineHeight;
    public String[][] wrappedLines;
    public boolean bootDone;
    public boolean allowCatchUp;
    public boolean resumePending;
    public byte waveAngle;
    public short timerValue;
    public int scrollX;
    public int scrollY;
    public int messageDuration;
    public boolean newBest;
    public short fireworksDelay;
    public boolean[] bouncedDarts;
    public int particleTimer;
    public byte particleSlots;
    public byte messageType;
    public int[] screenEntry;
    private Player[] players;
    public Image backImage;

    /** Before a player choice opens: both players within the characters on offer. */
    private void clampPlayerChoices() {
        byte last = championUnlocked ? (byte) 9 : (byte) 8;
        if (playerOneChar > last) {
            playerOneChar = 0;
        }
        if (playerTwoChar > last) {
            playerTwoChar = 0;
        }
    }


    /** After the "progress erased" notice: keeps the reset progress and returns to the menu below. */
    private void saveAndGoBack() {
        saveState();
        popState();
    }


    /** Opens the more-games address on the phone; a phone that must close the game first gets it closed. */
    private void openUrl(String url) {
        try {
            if (resources.platformRequest(url)) {
                destroy();
            }
        } catch (Exception e) {
        }
    }


    /** Command 0x40000006, the menu's exit. */
    private void exitGame() {
        destroy();
    }


    /** Command 0x40000007: no menu entry of this build uses it. */
    private void continueSequence() {
    }


    /**
     * Logic step for every state outside the match screens: the boot states, loading menus, and
     * the menu screens of the 0x1000 group.
     */
    private void handleInput(long frameMillis, int state, long keysHeld, long keysPressed) {
        if (this.wasInterrupted || this.turnPrompt) {
            if (this.bootDone) {
                if (keysPressed == 0L) {
                    return;
                }
                // On the game-over screen, any press clears the menu; the high nibble 1 (0x1000)
                // group also selects the default item, except on screens 200, 20, 44 and 228 or
                // while inPauseMenu is set.
                if ((state & 0xF000) == 4096 && this.currentId != 200 && this.currentId != 20 && this.currentId != 44 && this.currentId != 228 && !this.inPauseMenu) {
                    this.currentTrack = 0;
                    this.playMusic(-1, true);
                }
                this.turnPrompt = false;
                this.wasInterrupted = false;
                this.clearKeyState();
                return;
            }
            // Before boot is done, the flag is dropped without waiting for a key.
            this.wasInterrupted = false;
        }
        // Boot state 1 opens the first menu, screen 20. Its cursor starts from option 1: value 0
        // selects item 2 and value 1 selects item 1.
        if (state == 1) {
            this.loadEntry(20);
            this.selectedItem = 2 - this.resources.getOption(1);
            this.finishLoad();
            // Loaded before any screen was ready, so loadEntry left its soft keys unarmed.
            this.armSoftKeys(true);
            return;
        }
        // Boot chain. State 0 loads the save through loader step -1 and then shows the splash
        // pictures (0x20000000); state 7 and 0x20000007 follow, ending in state 1. States 2, 3, 6
        // and 4 lead through their loader steps to 0x20000004, which opens screen 380.
        if ((state & 0xF000) != 4096 && state != 0x20000001 && state != 0x20000005) {
            switch (state) {
                case 0: {
                    this.startLoader(-1);
                    return;
                }
                case 2: {
                    this.startLoader(-5);
                    this.curtainTicks = 0;
                    this.elapsedMs = 0L;
                    return;
                }
                case 3: {
                    this.bgColor = 0;
                    this.startLoader(1);
                    return;
                }
                case 4: {
                    this.startLoader(-2);
                    return;
                }
                case 5: {
                    this.loadEntry(84);
                    this.finishLoad();
                    return;
                }
                case 6: {
                    this.startLoader(4);
                    return;
                }
                case 7: {
                    this.startLoader(10);
                    return;
                }
                case 0x20000000: {
                    // splashMillis builds up the real ms; once past 3000 (about 3 s) nextSplashImage
                    // shows the next picture and sets it back to 0.
                    this.splashMillis += (int) frameMillis;
                    if (this.splashMillis > 3000) {
                        this.nextSplashImage();
                    }
                    // spriteIndex -3 means the last picture is up, so the boot goes on to state 7.
                    if (this.spriteIndex == -3) {
                        this.setFlags(7);
                        return;
                    }
                    break;
                }
                case 0x20000002: {
                    this.setFlags(3);
                    return;
                }
                case 0x20000003: {
                    this.setFlags(6);
                    return;
                }
                // Reaching 0x20000004 opens screen 380 (0x17C) and plays effect 4.
                case 0x20000004: {
                    this.loadEntry(380);
                    this.resources.playEffect(4, 50);
                    break;
                }
                case 0x20000006: {
                    this.setFlags(4);
                    return;
                }
                // The last boot picture stays 3000 ms. Then the picture is dropped, boot counts as
                // done and state 1 opens the menu.
                case 0x20000007: {
                    this.splashMillis += (int) frameMillis;
                    if (this.splashMillis > 3000) {
                        this.backImage = null;
                        this.bootDone = true;
                        this.setFlags(1);
                        this.curtainTicks = 0;
                        return;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        switch (state & 0xF0000000) {
            // A menu still waiting to become ready. Screen 380 with a save pending first runs
            // loader step 3, and any other screen becomes ready.
            case 0: {
                if (this.savePending && this.currentId == 380) {
                    this.startLoader(3);
                    break;
                }
                this.finishLoad();
                break;
            }
            case 0x20000000: {
                // The main menu stops the music.
                if (this.currentId == 380) {
                    this.playMusic(-1, true);
                }
                if (this.curtainTicks > 0) {
                    this.curtainTicks--;
                }
                // Screen 216 resets all progress to defaults once its curtain has ended, saves,
                // and returns to the screen below.
                if (this.curtainTicks == 0 && (state & 0xFFF) == 216) {
                    this.resetState();
                    this.saveAndGoBack();
                }
                // Text pages without a cursor scroll with up and down instead of moving a
                // selection.
                if (this.selectedItem < 0) {
                    this.scrollTextPage(keysHeld);
                    break;
                }
                switch (state & 0xFFF) {
                    case 228: {
                        // The card slide runs first, then the countdown. At zero, 0x40000000
                        // starts the match.
                        if (this.cardSlideLeft >= 0) {
                            this.cardSlideLeft--;
                            break;
                        }
                        if (this.versusCountdown > 0) {
                            this.versusCountdown--;
                            if (this.versusCountdown == 0) {
                                this.dispatchAction(0x40000000);
                            }
                        }
                        break;
                    }
                    case 244: {
                        int keyDir = 0;
                        // Each mask pairs a keypad digit with a direction key through keyCodes and
                        // bitMasks: 0x10010 is '4' or left, 0x20040 is '6' or right, 0x40004 is
                        // '2' or up, 0x80100 is '8' or down, and 0x100020 is '5' or fire.
                        if ((keysPressed & 0x10010L) != 0L) {
                            keyDir = -1;
                        } else if ((keysPressed & 0x20040L) != 0L) {
                            keyDir = 1;
                        }
                        if (keyDir != 0) {
                            // The game type row toggles between 0 and 1. Practice is not offered
                            // here.
                            if (this.settingsRow == 0) {
                                this.gameType = this.gameType == 0 ? (byte) 1 : 0;
                            } else if (this.settingsRow == 1) {
                                if (keyDir == 1) {
                                    // The legs setting (best of) cycles only through odd values
                                    // 1, 3, 5, 7, wrapping in both directions.
                                    this.bestOfLegs = this.bestOfLegs < 7 ? (byte) (this.bestOfLegs + 2) : 1;
                                } else {
                                    this.bestOfLegs = this.bestOfLegs > 1 ? (byte) (this.bestOfLegs - 2) : 7;
                                }
                            } else if (this.settingsRow == 2) {
                                if (keyDir == 1) {
                                    this.cpuSkill = this.cpuSkill < 3 ? (byte) (this.cpuSkill + 1) : 0;
                                } else {
                                    this.cpuSkill = this.cpuSkill > 0 ? (byte) (this.cpuSkill - 1) : (byte) 3;
                                }
                            }
                            // flashPhase 2 flashes the right arrow and 1 the left one, for 16
                            // counts.
                            this.flashPhase = keyDir == 1 ? (byte) 2 : (byte) 1;
                            this.flashCounter = 16;
                        }
                        if ((keysPressed & 0x40004L) != 0L) {
                            // Stepping back below 0 wraps to the last mode: 2 when vsCpu is
                            // set, else 1; the forward step wraps the same way.
                            this.settingsRow = this.settingsRow > 0 ? (byte) (this.settingsRow - 1) : (byte) (this.vsCpu ? 2 : 1);
                        }
                        if ((keysPressed & 0x80100L) != 0L) {
                            if (this.settingsRow < (this.vsCpu ? 2 : 1)) {
                                this.settingsRow = (byte) (this.settingsRow + 1);
                            } else {
                                this.settingsRow = 0;
                            }
                        }
                        break;
                    }
                    // Player choice screens: left and right move the character being picked in the
                    // current choiceStep.
                    case 272:
                    case 284:
                    case 296:
                    case 308: {
                        this.waveAngle = (byte) (this.waveAngle + 5);
                        int keyDir = 0;
                        if ((keysPressed & 0x10010L) != 0L) {
                            keyDir = -1;
                        } else if ((keysPressed & 0x20040L) != 0L) {
                            keyDir = 1;
                        }
                        if (keyDir != 0) {
                            if (this.choiceStep == 0) {
                                this.playerOneChar = (byte) (this.playerOneChar + keyDir);
                                if (this.playerOneChar < 0) {
                                    // The character range is 0..9 when championUnlocked is set and 0..8
                                    // otherwise, wrapping both ways.
                                    this.playerOneChar = this.championUnlocked ? (byte) 9 : (byte) 8;
                                }
                                if (this.playerOneChar > (this.championUnlocked ? (byte) 9 : 8)) {
                                    this.playerOneChar = 0;
                                }
                            } else if (this.choiceStep == 1) {
                                // In the tournament, player two toggles between the stage's two
                                // opponents. From stage 5 on, the opponent is fixed.
                                if (this.matchType == 2) {
                                    if (this.tournamentStage < 5) {
                                        if (this.playerTwoChar == this.stageOpponent(0)) {
                                            this.playerTwoChar = this.stageOpponent(1);
                                        } else {
                                            this.playerTwoChar = this.stageOpponent(0);
                                        }
                                    }
                                } else {
                                    this.playerTwoChar = (byte) (this.playerTwoChar + keyDir);
                                    if (this.playerTwoChar < 0) {
                                        this.playerTwoChar = this.championUnlocked ? (byte) 9 : (byte) 8;
                                    }
                                    if (this.playerTwoChar > (this.championUnlocked ? (byte) 9 : 8)) {
                                        this.playerTwoChar = 0;
                                    }
                                    // The cursor skips the slot already chosen as playerOneChar,
                                    // then wraps again in case the skip left the range.
                                    if (this.playerTwoChar == this.playerOneChar) {
                                        this.playerTwoChar = (byte) (this.playerTwoChar + keyDir);
                                    }
                                    if (this.playerTwoChar < 0) {
                                        this.playerTwoChar = this.championUnlocked ? (byte) 9 : (byte) 8;
                                    }
                                    if (this.playerTwoChar > (this.championUnlocked ? (byte) 9 : 8)) {
                                        this.playerTwoChar = 0;
                                    }
                                }
                            }
                            this.flashPhase = keyDir == 1 ? (byte) 2 : (byte) 1;
                            this.flashCounter = 16;
                            if (this.matchType == 2 && (state & 0xFFF) == 284) {
                                // On screen 284 with matchType 2, every direction key flips
                                // stageGameType and gameType together between 0 and 1 and restarts
                                // the waveAngle animation at 5.
                                int toggled = this.stageGameType == 0 ? 1 : 0;
                                this.gameType = (byte) toggled;
                                this.stageGameType = (byte) toggled;
                                this.waveAngle = 5;
                            }
                        }
                        break;
                    }
                    case 320: {
                        if (this.newBest) {
                            if (--this.fireworksDelay <= 0) {
                                // Splits particleSlots into three equal runs, one per emitter; with
                                // 10 blocks the runs are 0..3, 3..6 and 6..10, so the last one
                                // takes the remainder.
                                int length = this.particleSlots / 3;
                                this.spawnParticles(0x14800, 0, -17000, 5000, (byte) 1, 0, length, false);
                                this.spawnParticles(0x16000, 0, 17000, 5000, (byte) 0, length, length * 2, true);
                                this.spawnParticles(0x17800, 0, 17000, 5000, (byte) 2, length * 2, this.particleSlots, false);
                                // Emitters refire every 75 steps, about 3.75 s at 50 ms per
                                // step.
                                this.fireworksDelay = 75;
                            }
                            if (this.particleTimer >= 0) {
                                this.updateParticles();
                            }
                        }
                        if (this.showEnding) {
                            this.scrollTextPage(keysHeld);
                        }
                        break;
                    }
                    default: {
                        // Only up and down move a menu cursor. Other keys leave it alone.
                        if ((keysPressed & 0x40004L) == 0L && (keysPressed & 0x80100L) == 0L) {
                            break;
                        }
                        // Step the menu cursor to the next entry that is enabled and available
                        int step = (keysPressed & 0x80100L) != 0L ? 1 : -1;
                        do {
                            // Wraps the index modulo the entry count held in screenEntry[2];
                            // adding the count first keeps it non-negative when stepping back from
                            // 0, e.g. count 5, index 0, step -1 gives (0-1+5)%5 = 4. Each entry
                            // takes four ints starting at screenEntry[4].
                            this.selectedItem = (this.selectedItem + step + this.screenEntry[2]) % this.screenEntry[2];
                        } while (this.screenEntry[4 + this.selectedItem * 4 + 2] != 0 || !this.isAvailable(this.screenEntry[4 + this.selectedItem * 4 + 0]));
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // The two button outlines drift on every menu step that reaches this point.
        this.jitterPositions();
    }

    // Collects the time passed and key bits, then runs the logic in fixed 50 ms steps
    private synchronized void accumulateTicks(long frameMillis, int state, long keysHeld, long keysPressed) {
        this.count = (int) (this.count + frameMillis);
        if (this.count < 50) {
            // Before 50 ms have built up, key bits are ORed into carriedHeldKeys and carriedPressedKeys so a short
            // press between steps still reaches the next step.
            this.carriedHeldKeys = (int) (this.carriedHeldKeys | keysHeld);
            this.carriedPressedKeys = (int) (this.carriedPressedKeys | keysPressed);
            return;
        }
        long held = keysHeld | this.carriedHeldKeys;
        long pressed = keysPressed | this.carriedPressedKeys;
        this.carriedHeldKeys = 0;
        this.carriedPressedKeys = 0;
        int i = 0;
        this.allowCatchUp = true;
        do {
            this.count -= 50;
            // Only the first 50 ms step, plus at most one more while allowCatchUp stays set, runs the
            // logic; any further backlog is dropped so a long stall can't trigger a burst of
            // catch-up updates.
            if (i == 0 || this.allowCatchUp && i < 2) {
                this.dispatchEvent(50, state, held, pressed);
                pressed = 0L;
            }
            i++;
        } while (this.count >= 50);
    }

    /**
     * One 50 ms logic step. A confirm key may press soft key slot 1 first; the match screens then
     * go to processInput, and everything else goes to handleInput.
     */
    private void dispatchEvent(long frameMillis, int state, long keysHeld, long keysPressed) {
        int cmdX = state & 0xFFF;
        this.logicTicks++;
        // While a level overlay is up during loading, the step only refreshes the progress bar.
        if (this.level != -1 && (state & 0xF0000000) == 0x10000000) {
            this.setLoadPercent(1);
            return;
        }
        // Fire or '5' presses soft key slot 1 (its action sits at index 7) on ready screens
        // outside the match group, when a row records slot number 1. Key bits are then dropped for
        // this step.
        if ((keysPressed & 0x100020L) != 0L && (state & 0xF0000000) == 0x20000000 && (this.softKeyRows[5] == 1 || this.softKeyRows[9] == 1) && (state & 0xF000) != 8192) {
            this.pressSoftKey(0);
            keysPressed = 0L;
            keysHeld = 0L;
        }
        // Matches states whose top nibble is 0x2 and whose second nibble group is 0x2000, i.e. the
        // screen group drawn by drawMatchScreen.
        if ((state & 0xF000F000) == 0x20002000) {
            this.inGameScreen = cmdX;
            // A match interrupted by hideNotify opens the pause menu on the next step.
            if (this.wasInterrupted) {
                this.wasInterrupted = false;
                this.dispatchAction(0x40000001);
                this.addRedraws((byte) 2);
                return;
            }
            // When neither soft key has an action, the match screens set their own: pause on slot
            // 2, and the skip or aim key on slot 1. The result screen 320 is left out.
            if (this.softKeyRows[7] == 0 && this.softKeyRows[11] == 0 && cmdX != 320) {
                // Screen 3, the leg score, gets only a continue key (0x4000001A), which acts as a
                // confirm press.
                if (cmdX == 3) {
                    this.setSoftKey(322, 1, 0, 0x4000001A);
                    this.setSoftKey(0, 2, 0, 0);
                } else {
                    this.clearSoftKeys();
                    // During a win or loss banner (phase 6 with messageType 0 or 1) the pause key
                    // is hidden.
                    if (this.turnPhase == 6 && (this.messageType == 1 || this.messageType == 0) && this.phaseTicks >= 0) {
                        this.setSoftKey(0, 2, 0, 0);
                    } else {
                        this.setSoftKey(321, 2, 0, 0x40000001);
                    }
                    // Outside practice and the bull-off, slot 1 is the skip key while the computer
                    // throws, and otherwise the aim key. On the throw screen the count-up offers
                    // no aim key.
                    if (this.gameType != 2) {
                        if (cmdX == 2) {
                            if (!this.bullOff) {
                                if (this.vsCpu && this.turnPlayer == 1 || this.turnPhase == 6 && this.phaseTicks > 0) {
                                    this.setSoftKey(460, 1, 1, 0x40000011);
                                } else if (this.gameType != 1) {
                                    this.setSoftKey(406, 1, 1, 0x40000008);
                                }
                            }
                        } else if (!this.bullOff) {
                            if (this.vsCpu && this.turnPlayer == 1) {
                                this.setSoftKey(460, 1, 1, 0x40000011);
                            } else {
                                this.setSoftKey(400, 1, 1, 0x40000008);
                            }
                        }
                    }
                }
                this.armSoftKeys(true);
            }
            this.processInput(frameMillis, cmdX, keysPressed);
            return;
        }
        // All other states, including boot and menus.
        this.handleInput(frameMillis, state, keysHeld, keysPressed);
    }

    private void jitterPositions() {
        // Each axis drifts toward one side until it passes jitterCenterX plus or minus jitterRangeX,
        // then reverses; curX and curY count down to force a periodic reverse.
        boolean toggle = this.curX < 0;
        if (this.leftButtonX > this.jitterCenterX + this.jitterRangeX) {
            toggle = true;
        } else if (this.leftButtonX <= this.jitterCenterX - this.jitterRangeX) {
            toggle = false;
        }
        if (toggle) {
            this.leftButtonX -= GameData.randomInt(7);
        } else {
            this.leftButtonX += GameData.randomInt(6);
        }
        toggle = this.curY < 0;
        if (this.rightButtonX > this.jitterCenterX + this.jitterRangeX) {
            toggle = true;
        } else if (this.rightButtonX <= this.jitterCenterX - this.jitterRangeX) {
            toggle = false;
        }
        if (toggle) {
            this.rightButtonX -= GameData.randomInt(7);
        } else {
            this.rightButtonX += GameData.randomInt(6);
        }
        // The vertical drift picks a random direction, which the two position checks against
        // jitterCenterY and jitterRangeY then override.
        toggle = GameData.randomInt(2) == 0;
        if (this.leftButtonY < this.jitterCenterY + this.jitterRangeY) {
            toggle = true;
        }
        if (this.leftButtonY > this.jitterCenterY - this.jitterRangeY) {
            toggle = false;
        }
        if (toggle) {
            this.leftButtonY += GameData.randomInt(3);
        } else {
            this.leftButtonY -= GameData.randomInt(3);
        }
        toggle = GameData.randomInt(2) == 0;
        if (this.rightButtonY < this.jitterCenterY + this.jitterRangeY) {
            toggle = true;
        }
        if (this.rightButtonY > this.jitterCenterY - this.jitterRangeY) {
            toggle = false;
        }
        if (toggle) {
            this.rightButtonY += GameData.randomInt(4);
        } else {
            this.rightButtonY -= GameData.randomInt(4);
        }
        // curX and curY cycle from 16 down to -15 and from 11 down to -10, and their sign chose
        // the horizontal direction above. During a match, computeAngles uses the same two fields
        // for the sweep point.
        if (--this.curX <= -16) {
            this.curX = 16;
        }
        if (--this.curY <= -11) {
            this.curY = 11;
        }
    }

    /**
     * Paints one frame from a flags value: the prompt page, the loading bar, the curtain picture,
     * a match or menu screen, then the soft-key strip. It is synchronized with accumulateTicks, so
     * a progress paint from the loader thread cannot run during a logic step.
     */
    private synchronized void paintFrame(Graphics graphics, int frameFlags) {
        if (graphics == null) {
            return;
        }
        int keyMode = frameFlags & 0xFFF;
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(this.font);
        // The turn prompt and the game-over menu replace the whole frame with the black page.
        if (this.turnPrompt || this.wasInterrupted && (frameFlags & 0xF000) != 8192 && this.bootDone) {
            int row;
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            this.wrapText(this.getString(338), 0, 124);
            int y2 = 104;
            for (row = 0; row < this.wrappedLines[0].length; ++row) {
                this.drawText(graphics, this.wrappedLines[0][row], 88, y2 + row * (this.lineHeight + 1), 33);
            }
            return;
        }
        // Starts from a normal screen, then lets the curtain, loading and not-ready states turn
        // parts off.
        boolean drawWorld = true;
        boolean drawBg = false;
        boolean drawLoading = false;
        if (this.curtainTicks > 0) {
            drawBg = true;
            drawWorld = false;
        }
        // Loading (top nibble 0x1) and a level overlay draw only the progress bar. A not-ready
        // state (top nibble 0) draws nothing but the soft-key strip.
        if ((frameFlags & 0xF0000000) == 0x10000000) {
            drawLoading = true;
            drawWorld = false;
        } else if (this.level != -1 || this.level2 != -1) {
            drawWorld = false;
            drawBg = true;
            drawLoading = true;
        } else if ((frameFlags & 0xF0000000) == 0) {
            drawWorld = false;
            drawBg = false;
        }
        if (drawLoading) {
            this.drawProgressBar(graphics);
            return;
        }
        if (drawWorld) {
            switch (frameFlags & 0xF000) {
                default: {
                    break;
                }
                case 8192: {
                    this.drawMatchScreen(graphics, keyMode);
                    break;
                }
                case 0: {
                    if (keyMode != 1 && keyMode != 5) {
                        this.drawBackground(graphics, this.backImage, this.bgColor);
                        if ((frameFlags & 0xF0000000) == 0x10000000) {
                            this.drawProgressBar(graphics);
                        }
                        break;
                    }
                }
                // Intentional fall-through from case 0: screens 1 and 5 use the same drawMenuScreen
                // path as the 0x1000 group.
                case 4096: {
                    this.drawMenuScreen(graphics, frameFlags);
                }
            }
        } else {
            graphics.setClip(0, 0, 176, 208);
            // The curtain draws the backdrop picture, except on frames 4 and 5 of a long curtain.
            if (drawBg && (this.curtainTicks != 4 && this.curtainTicks != 5 || !this.longCurtain)) {
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[448]][0], 0, 0, 20);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        // Modes 0, 2, 3, 4, 6 and 7 keep their bottom line; the others get a black strip one text
        // line plus 2 px high for the soft-key texts.
        if (keyMode != 4 && keyMode != 2 && keyMode != 3 && keyMode != 6 && keyMode != 7 && keyMode != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 208 - this.lineHeight - 2, 176, this.lineHeight + 2);
        }
        if (!this.wasInterrupted && !this.turnPrompt) {
            // Labels are drawn only for slots that have a label id: index 4 holds slot 1's id,
            // drawn at the right, and index 8 holds slot 2's id, drawn at the left.
            if (this.softKeyRows[4] != 0) {
                this.drawSoftKeyLabel(graphics, frameFlags, false);
            }
            if (this.softKeyRows[8] != 0) {
                this.drawSoftKeyLabel(graphics, frameFlags, true);
            }
        }
    }

    /**
     * Draws one soft-key text at the bottom of the screen. On match screens a black box goes
     * behind it so that it stays readable over the board.
     */
    private void drawSoftKeyLabel(Graphics graphics, int labelFlags, boolean atLeftEdge) {
        int idx = atLeftEdge ? 0 : 1;
        int tw = this.measureText(this.softKeyLabels[idx]);
        // The right label ends 2 pixels from the right edge. For example, a 40-pixel text starts
        // at x 134.
        int tx = atLeftEdge ? 0 : 176 - tw - 2;
        if ((labelFlags & 0xF000) == 8192) {
            graphics.setColor(0);
            graphics.fillRect(tx, 208 - this.lineHeight - 1, tw + 2, this.lineHeight + 2);
        }
        this.drawText(graphics, this.softKeyLabels[idx], tx + 1, 208 - this.lineHeight - this.baseline, 20);
    }

    // Reads the optional "/gmg" resource: a leading 't' enables it and the text after the header becomes moreGamesUrl
    private void loadMoreGames() {
        InputStream stream = this.getClass().getResourceAsStream("/gmg");
        try {
            if (stream == null) {
                return;
            }
            // A first byte of 116 ('t') sets moreGames to 1; any other value, or -1 at end of
            // stream, sets it to -1. The next two bytes are read and ignored as header.
            moreGames = stream.read() == 116 ? 1 : -1;
            stream.read();
            stream.read();
            if (moreGames == 1) {
                byte[] buffer = new byte[30];
                int bytesRead = 0;
                int totalRead = 0;
                this.moreGamesUrl = "";
                // Fills the 30-byte buffer in as many reads as needed and appends each full buffer
                // to moreGamesUrl, so names longer than 30 bytes build up over several passes.
                while (bytesRead != -1) {
                    bytesRead = stream.read(buffer, totalRead, buffer.length - totalRead);
                    totalRead += bytesRead;
                    if (bytesRead != -1 && totalRead < 30) {
                        continue;
                    }
                    // At the end of the stream read returned -1 and it was added to totalRead.
                    // Adding 1 takes it back out before the last part is appended.
                    if (bytesRead == -1) {
                        ++totalRead;
                    }
                    this.moreGamesUrl = new StringBuffer().append(this.moreGamesUrl).append(new String(buffer, 0, totalRead)).toString();
                    totalRead = 0;
                }
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Backdrop of the choice screens: two colour fills, two pictures, and the black text panel in
     * the top right.
     */
    private void drawBackdrop(Graphics graphics) {
        graphics.setColor(8289355);
        graphics.fillRect(0, 54, 176, 131);
        graphics.fillRect(0, 4, 57, 54);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[708]][0], 57, 4, 20);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[528]][0], 0, 185, 20);
        // The panel spans x 83 to 173, so its centre is x 128, where the choice screens centre
        // their wrapped text.
        GameScreen.drawPanel(graphics, 83, 2, 90, 48);
    }

    /**
     * Black box with a coloured 5-pixel border on each side and bands at top and bottom. Corner
     * pictures are clipped to 5 pixels, and image 858 hangs below the box, clipped to its width.
     */
    private static void drawFramedBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(3746080);
        graphics.fillRect(x, y, 5, h);
        graphics.fillRect(x + w - 5, y, 5, h);
        int rowY = y;
        graphics.setColor(4665895);
        graphics.fillRect(x, rowY, w, 2);
        rowY += 2;
        graphics.setColor(3746080);
        graphics.fillRect(x, rowY, w, 3);
        rowY += 3;
        graphics.setColor(2497559);
        graphics.fillRect(x, rowY, w, 2);
        int bottomY = y + h - 2 - 3;
        graphics.setColor(5914156);
        graphics.fillRect(x, bottomY, w, 2);
        bottomY += 2;
        graphics.setColor(3746080);
        graphics.fillRect(x, bottomY, w, 3);
        // Each corner uses the same picture 488, clipped to the 5-pixel corner it belongs to.
        graphics.setClip(x, y, 5, 6);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[488]][0], x, y, 20);
        graphics.setClip(x + w - 5, y, 5, 6);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[488]][0], x + w - 5 - 5, y, 20);
        graphics.setClip(x, y + h - 5, 5, 5);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[488]][0], x, y + h, 36);
        graphics.setClip(x + w - 5, y + h - 5, 5, 5);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[488]][0], x + w - 5 - 5, y + h, 36);
        // The clip spans the box width down to the screen bottom, so the picture below the box
        // stays within the box's width.
        graphics.setClip(x, y, w, 208);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[858]][0], x, y + h, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Light frame 152 pixels wide. Size 0 gives a 44-pixel strip; any other size gives a 153-pixel
     * frame built from edge pictures in three 28-pixel rows.
     */
    private static void drawDialogFrame(Graphics graphics, int left, int frameTop, byte size) {
        int x = left;
        int y = frameTop;
        graphics.setColor(12572095);
        if (size == 0) {
            graphics.fillRect(left, frameTop, 152, 44);
        } else {
            graphics.fillRect(left, frameTop, 152, 153);
        }
        if (size != 0) {
            graphics.drawImage(GameData.imageFrames[GameData.imageSlot[818]][0], x, y, 20);
            x += 19;
            graphics.drawImage(GameData.imageFrames[GameData.imageSlot[828]][0], x, y, 20);
            x += 114;
            graphics.drawImage(GameData.imageFrames[GameData.imageSlot[838]][0], x, y, 20);
            y += 29;
            for (byte i = 0; i < 3; i++) {
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[798]][0], left, y, 20);
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[808]][0], left + 19 + 114, y, 20);
                y += 28;
            }
            x = left;
            // Both sizes end with the same bottom row, placed at frameTop + 109 for the tall
            // frame.
            y = frameTop + 109;
        }
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[798]][0], x, y, 20);
        y += 28;
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[768]][0], x, y, 20);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[848]][0], x + 4, y + 16, 20);
        x += 16;
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[778]][0], x, y, 20);
        x += 119;
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[788]][0], x, y, 20);
        // Anchor 40 (bottom|right) aligns the right edge piece to left + 152, the frame width.
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[808]][0], left + 152, y - 28, 40);
    }

    /**
     * Two corner pictures at the bottom, their bottom edges lifted by the height of image 388.
     */
    private void drawFooter(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        int y = 208 - GameData.imageFrames[GameData.imageSlot[388]][0].getHeight();
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[458]][0], 0, y, 36);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[468]][0], 176, y, 40);
    }

    /**
     * Draws the selection bar behind a text. Its width is the text width rounded up to a multiple
     * of 8 and centred: for example, 45 pixels become 48 at x 64. Image 478 is clipped to that
     * width and 16 pixels in height.
     */
    private void drawHighlightBar(Graphics graphics, int barY, String text) {
        int barWidth = this.measureText(text);
        while (barWidth % 8 != 0) {
            ++barWidth;
        }
        int barX = (176 - barWidth) / 2;
        graphics.setClip(barX, barY - 3 - 2, barWidth, 16);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[478]][0], barX, barY - 3, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawLogo(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[438]][0], 0, 0, 20);
    }
    public int elapsed2;
    public int languageChoice;
    public final int palette[];
    public byte statusByte;
    public byte extraTopMargin;
    public int blinkPhaseLeft;
    public int cardSlideLeft;
    public int cardSlideTicks;
    public int leftCardX;
    public int leftCardY;
    public int rightCardX;
    public int rightCardY;
    public String languageCodes[];
    public boolean showDifficulty;
    public String stageTexts[];
    public int practiceBest;
    public String playerNames[];
    public int sinValue;

    /**
     * Paints the menu group screens: the versus screen 228, settings 244, the choice screens 272
     * to 308, the result screen 320, and the table-driven menus in the default branch. A black
     * strip for the soft keys ends every screen.
     */
    private void drawMenuScreen(Graphics canvas, int menuFlags) {
        int itemY = 56;
        int footerPaddingY = 0;
        int topMargin = extraTopMargin + 0;
        int contentHeight = 0;
        int clipHeight = 0;
        int selectedOffset = 0;
        // beginPaint sets redrawCount to 1, so every !noRedrawPending() test below passes during
        // this paint.
        Graphics g = beginPaint(canvas);

        int state = menuFlags & 0x0FFF;

        int slotIndex = 0;
        if (!noRedrawPending()) {
            drawBackground(g);

            int tileIndex = 0;
            // The number of tiles is 176 divided by the width of image 388, rounded down. The end
            // end pieces drawn after the loop cover the left and right edges.
            int bck = GameData.imageFrames[GameData.imageSlot[388]][0].getWidth();
            for (int l = 0; l < 176 / bck; l++) {
                g.drawImage(GameData.imageFrames[GameData.imageSlot[398]][0], l * bck, 208, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.drawImage(GameData.imageFrames[GameData.imageSlot[388]][0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(GameData.imageFrames[GameData.imageSlot[408]][0], 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
            g.setClip(0, 0, 176, 208);
        }
        int drawButtons = 1;
        switch (state) {
            case 228: {
                int cardsFlying = 0;
                int unusedIndex = 0;
                // The cards fly only outside mode 2, and only while cardSlideLeft is not negative. Once
                // cardSlideLeft drops below zero, the cards are drawn at their resting positions.
                if (gameType != 2 && cardSlideLeft >= 0) {
                    cardsFlying = 1;
                }
                if (!noRedrawPending()) {
                    if (gameType == 2) {
                        drawLogo(g);
                    }
                    String line = "";
                    // titleY centres two text lines in the 122-pixel box that starts at y 50.
                    int titleY = 50 + (122 - lineHeight - lineHeight) / 2;
                    drawFramedBox(g, 5, 50, 166, 122);
                    if (gameType == 2) {
                        drawText(g, getString(433), 88, titleY, Graphics.TOP | Graphics.HCENTER);
                        titleY += lineHeight;
                        // The language code "fr" adds a space before the colon.
                        drawText(g, getString(531) + (!languageCodes[languageIndex].equals("fr") ? "" : " ") + ": " + practiceBest, 88, titleY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        drawText(g, playerNames[playerOneChar] + " " + getString(532) + " " + playerNames[playerTwoChar], 88, titleY, Graphics.TOP | Graphics.HCENTER);
                    }
                    int lineY = titleY + (lineHeight + 5);
                    if (gameType != 2) {
                        line = String.valueOf(bestOfLegs) + " " + getString(472) + (bestOfLegs > 1 ? pluralSuffix() : "") + " " + getString(480) + " " + getString(470 + gameType);
                    }
                    drawText(g, line, 88, lineY, Graphics.TOP | Graphics.HCENTER);

                    if (showDifficulty) {
                        int debugY = lineY + lineHeight;
                        String dificultyBadma = "";
                        if (cpuSkill == 0) {
                            dificultyBadma = "NOVICE";
                        }
                        if (cpuSkill == 1) {
                            dificultyBadma = "AMATEUR";
                        }
                        if (cpuSkill == 2) {
                            dificultyBadma = "SEMI PRO";
                        }
                        if (cpuSkill == 3) {
                            dificultyBadma = "PRO";
                        }
                        drawText(g, "DIFFICULTY = " + dificultyBadma, 88, debugY, Graphics.TOP | Graphics.HCENTER);
                    }

                    drawFooter(g);
                }

                if (gameType != 2) {
                    if (cardsFlying != 0) {
                        // the cards fly to their final positions
                        int delta = cardSlideTicks - cardSlideLeft;
                        // The distance is shifted left 10 bits before dividing, so the fraction
                        // survives until the final shift and the cards end within a pixel of rest.
                        int startAnimX = leftCardFromX + ((((18 - leftCardFromX) << 10) / cardSlideTicks * delta) >> 10);
                        int startAnimY = leftCardFromY + ((((13 - leftCardFromY) << 10) / cardSlideTicks * delta) >> 10);
                        int endAnimX = rightCardFromX + ((((106 - rightCardFromX) << 10) / cardSlideTicks * delta) >> 10);
                        int endAnimY = rightCardFromY + ((((13 - rightCardFromY) << 10) / cardSlideTicks * delta) >> 10);
                        // While flying, the cards are drawn in style 0. At rest, style 8 adds the
                        // side pictures.
                        drawPlayerCard(canvas, startAnimX, startAnimY, playerOneChar, 0, getString(533));
                        drawPlayerCard(canvas, endAnimX, endAnimY, playerTwoChar, 0, vsCpu ? getString(535) : getString(534));
                        break;
                    }
                    // cards in their final position
                    drawPlayerCard(canvas, 18, 13, playerOneChar, 8, getString(533));
                    drawPlayerCard(canvas, 106, 13, playerTwoChar, 8, vsCpu ? getString(535) : getString(534));
                }
                break;
            }

            case 244: {
                if (!noRedrawPending()) {
                    drawLogo(g);
                }

                drawFramedBox(canvas, 5, 50, 166, 122);
                int rowHeight = lineHeight + 1;
                // This centres two or three option rows in the box below the top margin set by
                // extraTopMargin. The third row, the computer's skill, appears only when vsCpu is set.
                int optionsStartY = 50 + extraTopMargin + (111 - extraTopMargin - rowHeight * (vsCpu ? 3 : 2)) / 2;
                int firstRowY = optionsStartY;

                // Mode 2 is not offered on this screen. Painting the screen forces gameType
                // back to 0, so opening this screen changes the game state.
                if (gameType == 2) {
                    gameType = 0;
                }

                String strMode = getString(470 + gameType);
                String strLevel = bestOfLegs + " X " + getString(472) + (bestOfLegs > 1 ? pluralSuffix() : "");
                String strDifficulty = getString(475 + cpuSkill);

                drawText(canvas, strMode, 88, optionsStartY, Graphics.TOP | Graphics.HCENTER);
                int rowY = optionsStartY + rowHeight;
                drawText(canvas, strLevel, 88, rowY, Graphics.TOP | Graphics.HCENTER);
                if (vsCpu) {
                    drawText(canvas, strDifficulty, 88, rowY + rowHeight, Graphics.TOP | Graphics.HCENTER);
                }

                String strSelected = "";
                // Row 0 is the first option, but the highlight is placed one rowHeight lower plus
                // 1 pixel. settingsRow must be 0, 1 or 2, or no highlight text is drawn.
                int selectedY = firstRowY + 1 + settingsRow * rowHeight + rowHeight;
                if (settingsRow == 0) {
                    strSelected = strMode;
                    drawHighlightBar(canvas, selectedY, strSelected);
                } else if (settingsRow == 1) {
                    strSelected = strLevel;
                    drawHighlightBar(canvas, selectedY, strSelected);
                } else if (settingsRow == 2) {
                    strSelected = strDifficulty;
                    drawHighlightBar(canvas, selectedY, strSelected);
                }

                // The arrows sit level with the centre of the highlighted row, one arrow width
                // outside each end of the text.
                final int ySecrow = selectedY - rowHeight / 2;
                int halfWidth = measureText(strSelected) >> 1;
                int x = halfWidth + GameData.imageFrames[GameData.imageSlot[748]][0].getWidth();

                Image imgLeft;
                // An arrow shows its pressed picture while its flashPhase bit is set and bit 16 of
                // flashCounter is clear.
                if ((flashPhase & 1) != 0 && (flashCounter & 0x10) == 0) {
                    imgLeft = GameData.imageFrames[GameData.imageSlot[738]][0];
                } else {
                    imgLeft = GameData.imageFrames[GameData.imageSlot[718]][0];
                }
                Image imgRight;
                if ((flashPhase & 2) != 0 && (flashCounter & 0x10) == 0) {
                    imgRight = GameData.imageFrames[GameData.imageSlot[748]][0];
                } else {
                    imgRight = GameData.imageFrames[GameData.imageSlot[728]][0];
                }

                canvas.drawImage(imgLeft, 88 - x, ySecrow, Graphics.HCENTER | Graphics.VCENTER);
                canvas.drawImage(imgRight, 88 + x, ySecrow, Graphics.HCENTER | Graphics.VCENTER);

                tickFlash();

                drawFooter(canvas);
                break;
            }

            // Player one's single choice: the name in the black strip, the card at (61, 90), and
            // text 530 wrapped to 81 pixels in the top panel.
            case 272: {
                if (!noRedrawPending()) {
                    drawBackdrop(g);
                }
                canvas.setColor(0);
                canvas.fillRect(2, 158, 172, 18);
                drawText(canvas, playerNames[playerOneChar], 88, 158, Graphics.TOP | Graphics.HCENTER);
                drawPlayerCard(canvas, 61, 90, playerOneChar, 3, getString(533));
                wrapText(getString(530), 0, 81);
                // The first line is placed so that the whole block centres on y 18. For example,
                // three lines of height 10 start at y 8.
                int textY = 18 - (wrappedLines[0].length - 1) * lineHeight / 2;
                for (int i = 0; i < wrappedLines[0].length; ++i) {
                    drawText(canvas, wrappedLines[0][i], 128, textY + 0, Graphics.TOP | Graphics.HCENTER);
                    textY += lineHeight + 1;
                }
                break;
            }

            // Tournament stage screen: player one's card, the stage opponent's card once
            // choiceStep reaches 1, the waving game type name, the stars for stages reached, and
            // the legs count.
            case 284:
                if (!noRedrawPending()) {
                    drawBackdrop(g);
                }
                canvas.setColor(0);
                canvas.fillRect(2, 158, 172, 18);
                canvas.fillRect(11, 57, 163, 17);
                drawPlayerCard(canvas, 2, 8, playerOneChar, 6, getString(533));
                canvas.drawImage(GameData.imageFrames[GameData.imageSlot[758]][0], 27, 114, Graphics.HCENTER | Graphics.VCENTER);
                drawText(canvas, playerNames[playerOneChar], 63, 59, Graphics.TOP | Graphics.LEFT);

                if (choiceStep > 0) {
                    drawText(canvas, playerNames[playerTwoChar], 88, 158, Graphics.TOP | Graphics.HCENTER);
                }
                if (choiceStep == 1) {
                    // This expression always evaluates to 7 here, because the block runs only when
                    // choiceStep is 1.
                    drawPlayerCard(canvas, 61, 90, playerTwoChar, (choiceStep == 1 ? 1 : 0) | 2 | 4, getString(535));

                    // draw the waving mode name
                    final String toDraw = stageGameType == 0 ? getString(470) : getString(471);
                    int x = 147 - (measureText(toDraw) >> 1);
                    int angle = ((waveAngle % 360) << 10) / 360;
                    for (int offset = 0; offset < toDraw.length(); ++offset) {
                        computeTrig(angle);
                        // sinValue is read after computeTrig. This assumes it is scaled by 1024,
                        // so the letters rise and fall by up to 4 pixels.
                        int wave = (sinValue * 4) >> 10;
                        String ch = toDraw.substring(offset, offset + 1);
                        drawText(canvas, ch, x, 101 + wave, Graphics.VCENTER | Graphics.LEFT);
                        x += measureText(ch);
                        angle += 30;
                    }

                    // draw stars
                    final Image starImage = GameData.imageFrames[GameData.imageSlot[498]][0];
                    final int starDX = starImage.getWidth() + 1;
                    // The stars are centred on x 149, one per stage reached, each a star width
                    // plus 1 pixel apart.
                    int starX = 149 - ((starDX * (tournamentStage - 1)) >> 1);
                    for (byte i = 0; i < tournamentStage; ++i) {
                        canvas.drawImage(starImage, starX, 118, Graphics.HCENTER | Graphics.VCENTER);
                        starX += starDX;
                    }
                    drawText(canvas, getString(472) + pluralSuffix(), 27, 101, Graphics.HCENTER | Graphics.VCENTER);
                    // draw number
                    drawText(canvas, String.valueOf(bestOfLegs), 27, 114, Graphics.HCENTER | Graphics.VCENTER);
                }

                // draw number of stars
                if (tournamentStage == 0) {
                    tournamentStage = 1;
                }
                // Together with the step above, this keeps the stage in 1 to 6 so that
                // stageTexts[tournamentStage - 1] below stays in range. Stage 6, reached after the
                // last win, shows no text.
                if (tournamentStage > 6) {
                    tournamentStage = 6;
                }
                if (tournamentStage < 6) {
                    wrapText(stageTexts[tournamentStage - 1], 0, 81);
                    int textY = 18 - (wrappedLines[0].length - 1) * lineHeight / 2;
                    for (int i = 0; i < wrappedLines[0].length; ++i) {
                        drawText(canvas, wrappedLines[0][i], 128, textY + 0, Graphics.TOP | Graphics.HCENTER);
                        textY += lineHeight + 1;
                    }
                }
                break;

            // Two-card choice for matches. Player one's card gets the arrows (style bit 1) while
            // choiceStep is 0. Player two's card is greyed (bit 16) until choiceStep reaches 1.
            case 296:
            case 308: {
                if (!noRedrawPending()) {
                    drawBackdrop(g);
                }

                if ((menuFlags & 0x0FFF) == 308) {
                    wrapText(getString(435), 0, 84);
                } else {
                    wrapText(getString(432), 0, 84);
                }
                int textY = 18 - (wrappedLines[0].length - 1) * lineHeight / 2;
                for (int i = 0; i < wrappedLines[0].length; ++i) {
                    drawText(canvas, wrappedLines[0][i], 128, textY + 0, Graphics.TOP | Graphics.HCENTER);
                    textY += lineHeight + 1;
                }
                canvas.setColor(0);
                canvas.fillRect(2, 158, 172, 18);
                drawPlayerCard(canvas, 15, 34, playerOneChar, (choiceStep == 0 ? 1 : 0) | 2, getString(533));
                drawPlayerCard(canvas, 107, 78, playerTwoChar, (choiceStep == 1 ? 1 : 16) | 2, state == 296 ? getString(535) : getString(534));
                canvas.drawImage(GameData.imageFrames[GameData.imageSlot[758]][0], 55, 120, Graphics.HCENTER | Graphics.VCENTER);
                drawText(canvas, getString(472) + pluralSuffix(), 55, 106, Graphics.HCENTER | Graphics.VCENTER);
                drawText(canvas, String.valueOf(bestOfLegs), 55, 120, Graphics.HCENTER | Graphics.VCENTER);
                drawText(canvas, getString(470 + gameType), 55, 144, Graphics.HCENTER | Graphics.VCENTER);
                drawText(canvas, playerNames[choiceStep == 0 ? playerOneChar : playerTwoChar], 88, 158, Graphics.TOP | Graphics.HCENTER);
                break;
            }

            // Result screen: the ending text when showEnding is set, the practice score panel, or
            // the winner's framed portrait. Fireworks go on top.
            case 320:
                if (!noRedrawPending()) {
                    g.setClip(0, 0, 176, 208);
                    if (showEnding) {
                        drawPlayerCard(g, 62, 19, (byte) 9, 0, "");
                        drawFramedBox(g, 5, 82 + lineHeight, 166, lineHeight * 5 + 5 + 12);

                        canvas.setClip(0, 89 + lineHeight, 176, (lineHeight + 1) * 5);
                        wrapText(getString(!championUnlocked ? 520 : 524), 0, 124);
                        int diff = wrappedLines[0].length - 5;
                        if (diff < 0) {
                            // vertically center the text
                            pageScroll = (diff * (lineHeight + 1) / 2) << 8;
                        } else if (diff == 0) {
                            pageScroll = 0;
                        } else {
                            if (pageScroll >> 8 > diff * (lineHeight + 1)) {
                                pageScroll = (diff * (lineHeight + 1)) << 8;
                            }
                            if (pageScroll < 0) {
                                pageScroll = 0;
                            }
                            if ((logicTicks & 8) == 8) {
                                // draw the arrows to warn this is scrollable
                                canvas.setColor(0xFFFFFF);

                                if (pageScroll > 0) {
                                    for (int i = 0; i < 5; ++i) {
                                        g.drawLine(16 - i, 89 + lineHeight + i, 16 + i, 89 + lineHeight + i);
                                    }
                                }

                                if (pageScroll < (diff * (lineHeight + 1)) << 8) {
                                    for (int i = 0; i < 5; ++i) {
                                        g.drawLine(16 - i, 88 + lineHeight + (lineHeight + 1) * 5 - i, 16 + i, 88 + lineHeight + (lineHeight + 1) * 5 - i);
                                    }
                                }
                            }
                        }

                        // The text starts at the top of the clip minus the whole-pixel scroll,
                        // pageScroll shifted right by 8.
                        drawWrappedGroup(g, null, 0, 89 + lineHeight - (pageScroll >> 8), 0, true);
                        canvas.setClip(0, 0, 176, 208);
                    } else {
                        drawDialogFrame(g, 13, 19, (byte) 1);

                        // Practice result: the score panel is sized to its text, with one more row
                        // when the best score is shown below it.
                        if (gameType == 2) {
                            int lines;
                            if (newBest) {
                                wrapText(getString(536), 0, 79);
                                // The panel reserves rows for the title, score and padding. The
                                // extra row without names holds the practiceBest value.
                                lines = 4 + wrappedLines[0].length;
                            } else {
                                wrapText(getString(531), 0, 79);
                                lines = 5 + wrappedLines[0].length;
                            }
                            int panelHeight = lineHeight * lines;
                            int panelY = 19 + ((153 - panelHeight) >> 1);
                            drawPanel(g, 44, panelY, 89, panelHeight);
                            int offsetY = panelY + (lineHeight >> 1);
                            drawText(g, getString(537), 88, offsetY, Graphics.TOP | Graphics.HCENTER);
                            int scoreY = offsetY + lineHeight;
                            drawText(g, String.valueOf(playerScore[0]), 88, scoreY, Graphics.TOP | Graphics.HCENTER);
                            int listTop = scoreY + lineHeight;
                            int listY = listTop + (lineHeight >> 1);
                            if (newBest) {
                                wrapText(getString(536), 0, 79);
                                for (int i = 0; i < wrappedLines[0].length; ++i) {
                                    drawText(g, wrappedLines[0][i], 88, listY, Graphics.TOP | Graphics.HCENTER);
                                    listY += lineHeight;
                                }
                            } else {
                                wrapText(getString(531), 0, 79);
                                for (int i = 0; i < wrappedLines[0].length; ++i) {
                                    drawText(g, wrappedLines[0][i], 88, listY, Graphics.TOP | Graphics.HCENTER);
                                    listY += lineHeight;
                                }
                                drawText(g, String.valueOf(practiceBest), 88, listY, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            // Match result: text 511 in a panel, over the portrait of turnPlayer,
                            // the player who threw last, clipped from the 47-pixel frames of strip
                            // 518.
                            drawPanel(g, 44, 129, 89, 20);
                            drawText(g, getString(511), 88, 131, Graphics.TOP | Graphics.HCENTER);

                            int frameIndex = 0;
                            // draw the avatar
                            g.setClip(65, 62, 47, 47);
                            final byte selItem = turnPlayer == 0 ? playerOneChar : playerTwoChar;
                            g.drawImage(GameData.imageFrames[GameData.imageSlot[518]][0], 65 - selItem * 47, 62, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 176, 208);

                            // draw a frame
                            g.setColor(0x75A475);
                            g.fillRect(63, 60, 51, 2);
                            g.setColor(0xE7EFE7);
                            g.fillRect(63, 109, 51, 2);
                            g.setColor(0x96BA96);
                            g.fillRect(63, 62, 2, 47);
                            g.fillRect(112, 62, 2, 47);

                            // the corners
                            g.setClip(63, 60, 2, 2);
                            g.drawImage(GameData.imageFrames[GameData.imageSlot[428]][0], 63, 60, Graphics.TOP | Graphics.LEFT);
                            g.setClip(112, 60, 2, 2);
                            g.drawImage(GameData.imageFrames[GameData.imageSlot[428]][0], 110, 60, Graphics.TOP | Graphics.LEFT);
                            g.setClip(63, 109, 2, 2);
                            g.drawImage(GameData.imageFrames[GameData.imageSlot[428]][0], 63, 107, Graphics.TOP | Graphics.LEFT);
                            g.setClip(112, 109, 2, 2);
                            g.drawImage(GameData.imageFrames[GameData.imageSlot[428]][0], 110, 107, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 176, 208);
                        }
                    }
                }

                if (particleTimer >= 0 && newBest) {
                    drawParticles(canvas);
                }
                canvas.setClip(0, 0, 176, 208);
                break;

            // Table-driven menus. Items come from screenEntry, are measured in one pass, and are
            // drawn centred or scrolled in a second pass.
            default:
                // Dialog screens 84, 20 and 44 use the short dialog frame at the top, no top
                // margin and no button outlines.
                if (state != 84 && state != 20 && state != 44) {
                    if (!noRedrawPending()) {
                        drawLogo(g);
                    }
                } else {
                    drawDialogFrame(canvas, 12, 0, (byte) 0);
                    drawButtons = 0;
                    topMargin = 0;
                }

                drawFramedBox(canvas, 5, 50, 166, 122);

                canvas.setClip(0, 0, 176, 208);

                // phase 0 measures the content, phase 1 draws it
                for (int phase = 0; phase < 2; phase++) {
                    int pageTop;
                    if (phase == 1) {
                        // Clearing textsStale means strings are looked up and wrapped only in phase 0.
                        // Phase 1 passes a null string and reuses the wrapped lines already stored
                        // in wrappedLines. This relies on textsStale being set on entry.
                        textsStale = false;
                        // The visible area is 105 pixels minus the top margin. Content that fits
                        // is centred in it.
                        clipHeight = 105 - topMargin;
                        if (contentHeight <= clipHeight) {
                            pageTop = 56 + ((clipHeight - contentHeight) >> 1);
                        } else {
                            pageTop = 56;
                        }
                    } else {
                        pageTop = 56;
                    }

                    int phaseStartY = itemY;
                    int clipHeight2 = contentHeight > clipHeight ? clipHeight : contentHeight;
                    if (phase == 1) {
                        // With a cursor and overflowing content, the scroll centres the end of the
                        // selected item in the area. It is then kept between 0 and the overflow.
                        if (selectedItem >= 0 && contentHeight > clipHeight) {
                            pageScroll = (selectedOffset - (clipHeight >> 1)) << 8;
                        }
                        if (contentHeight > clipHeight && pageScroll >= 0) {
                            if (pageScroll > ((contentHeight - clipHeight) << 8)) {
                                pageScroll = (contentHeight - clipHeight) << 8;
                            }
                        } else {
                            pageScroll = 0;
                        }
                        // Items start at the page top minus the whole-pixel scroll.
                        itemY = pageTop + topMargin - (pageScroll >> 8);
                    }

                    int i = 0;
                    int k = 4;
                    // screenEntry[2] holds the item count. From index 4, each item takes four
                    // ints: a string id or a negative code, an unused slot, a flag at k+2, and
                    // bits at k+3.
                    while (i < screenEntry[2]) {
                        // An item's first int is a text id, or -3000 for the language name and
                        // -3300 for the current tip title.
                        int flags = screenEntry[k + 0];
                        String string = null;

                        if (textsStale) {
                            if (flags >= 0) {
                                string = getString(flags);
                            } else if (flags == -3000) {
                                string = getString(345 + languageChoice);
                            } else if (flags == -3300) {
                                if (tipPage == 0) {
                                    string = getString(350);
                                } else if (tipPage == 1) {
                                    string = getString(351);
                                } else if (tipPage == 2) {
                                    string = getString(352);
                                }
                            }
                            // Items with bit 0x04000000 append the on/off state of the option
                            // whose index is in bits 8 to 15: text 326 for value 0, text 325
                            // otherwise.
                            if ((screenEntry[k + 3] & 0x04000000) > 0) {
                                string = string + " - " + getString(resources.getOption((screenEntry[k + 3] & 0xFF00) >> 8) == 0 ? 326 : 325);
                            }
                        }

                        if (isAvailable(flags)) {
                            canvas.setClip(0, 56 + topMargin, 176, 111 - topMargin);
                            // Group i + 1 of wrappedLines holds item i, and group 0 is left for
                            // page texts. With 16 groups, a menu can show at most 15 items.
                            itemY = drawWrappedGroup(canvas, string, i + 1, itemY, 0, phase == 1);

                            if (selectedItem == i) {
                                selectedOffset = itemY - phaseStartY;
                            }
                        }
                        i++;
                        k += 4;
                    }

                    if (phase == 0) {
                        contentHeight = itemY - phaseStartY;
                    }

                    if (textsStale) {
                        getString(screenEntry[0]);
                    }

                    if (phase == 1) {
                        canvas.setClip(0, 0, 176, 208);
                        drawFooter(canvas);
                    }

                    if ((logicTicks & 8) == 8 && contentHeight > clipHeight && phase == 1 && state != 20) {
                        // draw the arrows to warn this is scrollable
                        canvas.setColor(0xFFFFFF);
                        ++topMargin;
                        if (pageScroll != 0) {
                            for (int j = 0; j < 5; ++j) {
                                canvas.drawLine(16 - j, pageTop + topMargin + j, 16 + j, pageTop + topMargin + j);
                            }
                        }
                        topMargin -= 2;
                        if (pageScroll != ((contentHeight - clipHeight) << 8)) {
                            for (int j = 0; j < 5; ++j) {
                                canvas.drawLine(16 - j, pageTop + topMargin + clipHeight2 - j - 1, 16 + j, pageTop + topMargin + clipHeight2 - j - 1);
                            }
                        }
                    }
                }
                // Outlines of the two drifting buttons. Each one widens by 2 pixels on both sides
                // while its blink phase is even.
                if (drawButtons != 0) {
                    canvas.setClip(0, 0, 176, 208);
                    canvas.setColor(0);

                    // blinking outlines around the two buttons
                    int delta = 0;
                    if (blinkPhaseLeft % 2 == 0) {
                        delta = 2;
                    }
                    canvas.fillRect(leftButtonX - delta, leftButtonY, outlineSize + delta + delta, outlineSize);

                    int deltaRight;
                    if (blinkPhaseRight % 2 == 0) {
                        deltaRight = 2;
                    } else {
                        deltaRight = 0;
                    }
                    canvas.fillRect(rightButtonX - deltaRight, rightButtonY, outlineSize + deltaRight + deltaRight, outlineSize);

                    canvas.setColor(0x999999);
                    canvas.fillRect(leftButtonX, leftButtonY, outlineSize, 1);
                    canvas.fillRect(rightButtonX, rightButtonY, outlineSize, 1);
                }
                break;
        }

        canvas.setClip(0, 0, 176, 208);

        canvas.setColor(0);

        // Black strip at the bottom for the soft-key labels, one text line plus 2 pixels high.
        int size = lineHeight + 2;

        canvas.fillRect(0, 208 - size, 176, size);
    }

    /**
     * Wraps itemText into group itemGroup, or reuses the stored group when itemText is null. It
     * draws the lines centred only when drawNow is set, and returns the y of the last pixel used.
     */
    private int drawWrappedGroup(Graphics canvas, String itemText, int itemGroup, int itemTop, int highlightMode, boolean drawNow) {
        if (itemText != null) {
            wrapText(itemText, itemGroup, 124);
        }

        // Text starts 1 pixel below itemTop. Each wrapped line then advances lineHeight + 1.
        int y = itemTop + 1;

        int start = y;

        for (int i = 0; i < wrappedLines[itemGroup].length; ++i) {
            int x = (176 - measureText(wrappedLines[itemGroup][i])) >> 1;
            if (drawNow) {
                drawText(canvas, wrappedLines[itemGroup][i], x, y - baseline, Graphics.TOP | Graphics.LEFT);
            }

            y += lineHeight + 1;
        }

        // the selected group is drawn a second time, centered
        if (drawNow && highlightMode != -1 && itemGroup == selectedItem + 1) {
            int y2 = start + lineHeight + 1;
            for (int i = 0; i < wrappedLines[itemGroup].length; ++i) {
                drawHighlightBar(canvas, y2, wrappedLines[itemGroup][i]);
                y2 += lineHeight + 1;
            }
        }

        // For example, itemTop 56 with two lines of height 10 starts at 57, ends at 79 and returns
        // 78.
        return y + 0 - 1;
    }
    public int barStep;
    public byte fillByte;
    public byte cursorRow;
    public byte laneIndex;
    public int cellSize;
    public int yOffset;
    public byte[] splashPng;
    public boolean spritesExhausted;
    public int spriteIndex;
    public int measureFont;
    public int savedActivePlayer;
    public byte savedStarter;
    public byte savedPlayerTwoChar;
    public byte savedLegsP1;
    public byte savedLegsP2;
    public boolean savedBullOff;
    public byte savedBestOf;
    public short timeBarBlink;
    public int boardImage;
    public byte aimCellX;
    public byte aimCellY;
    public int angleRaw;
    public int baseDir;
    public int sweepStep;
    public int sweepSpin;
    public int sinWork;
    public int aimAngle;
    public int swayStep;
    public int boardCenterX;
    public int boardCenterY;
    public int mapDepth;
    public int distance;
    public int radiusStep;
    public int aimMarkerImage;
    public boolean aimReady;
    public int[] dartPoints;
    public short gravity;
    public short[] segmentNumbers;
    public boolean busted;
    public short[] probabilityTable;
    public int practiceLives;
    public int targetCount;
    public byte plannedSegment;
    public byte plannedZone;
    public int lastDart;
    public int throwTimer;
    public int throwTimeLimit;
    public static int maxDarts;
    public int[] dartPosX;
    public int[] dartPosY;
    public byte[] byteTable;
    public short[] dartFrameX;
    public short[] dartFrameY;
    public short[] dartFrameW;
    public short[] dartFrameH;
    public short[] dartTipX;
    public short[] dartTipY;
    public int[] particleX;
    public int[] particleY;
    public int[] particlePrevX;
    public int[] particlePrevY;
    public int[] particleVX;
    public int[] particleVY;
    public byte[] particleColor;
    public byte[] particleFrame;
    public boolean shotLocked;
    public int selectedIndex;
    public byte messageState;
    public String message;
    public byte bannerType;
    public boolean freshRound;
    public byte[] playerFlags;
    public boolean showBest;
    public boolean showScore;
    public boolean showLives;
    public short dragEndX;
    public short dragEndY;
    public byte[] layoutBytes;
    public int[] layoutInts;
    public boolean firstInit;
    public int cosValue;

    /**
     * Writes save record 0: version byte 0, the practice best, the tip flags, the tournament
     * snapshot, nine opponents and three display options, in the exact order loadState reads them.
     */
    private void saveState() {
        try {
            Thread.sleep(500L);
        } catch (Exception exception) {
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(0);
            out.writeInt(this.practiceBest);
            out.writeBoolean(this.tip501Pending);
            out.writeBoolean(this.tipClockPending);
            out.writeBoolean(this.tipPracticePending);

            out.writeBoolean(hasSavedMatch);
            out.writeByte(tournamentStage);
            out.writeByte(savedStarter);
            // savedActivePlayer is an int but only its low 8 bits are stored, so values outside -128..127
            // come back changed after a reload.
            out.writeByte(savedActivePlayer);
            out.writeByte(savedPlayerOneChar);
            out.writeByte(savedPlayerTwoChar);
            out.writeByte(savedLegsP1);
            out.writeByte(savedLegsP2);
            out.writeByte(savedBestOf);
            out.writeByte(stageGameType);
            out.writeByte(fillByte);
            out.writeByte(cursorRow);
            out.writeByte(bestOfLegs);
            out.writeBoolean(championUnlocked);


            // Missing opponents are written as nine empty slots (120).
            if (stageOpponents == null) {
                stageOpponents = new byte[9];
                for (int i = 0; i < stageOpponents.length; i++) {
                    stageOpponents[i] = 120;
                }
            }
            // Exactly nine bytes are written regardless of the array length, so stageOpponents must
            // hold at least nine entries.
            for (int i = 0; i < 9; i++) {
                out.writeByte(stageOpponents[i]);
            }

            out.writeBoolean(showScore);
            out.writeBoolean(this.showBest);
            out.writeBoolean(showLives);
        } catch (Exception e) {
        }
        this.resources.writeRecord(0, buffer.toByteArray(), true);
    }

    /**
     * Reads record 0 field by field, in saveState's order. A missing record, another version byte
     * or a record that ends early falls back to resetState.
     */
    private void loadState() {
        byte[] data = this.resources.readRecord(0);
        boolean loaded = false;
        if (data != null) {
            try {
                DataInputStream in;
                if ((in = new DataInputStream(new ByteArrayInputStream(data))).readByte() == 0) {
                    this.practiceBest = in.readInt();
                    this.tip501Pending = in.readBoolean();
                    this.tipClockPending = in.readBoolean();
                    this.tipPracticePending = in.readBoolean();

                    this.hasSavedMatch = in.readBoolean();
                    this.tournamentStage = in.readByte();
                    this.savedStarter = in.readByte();
                    this.savedActivePlayer = in.readByte();
                    this.savedPlayerOneChar = in.readByte();
                    this.savedPlayerTwoChar = in.readByte();
                    this.savedLegsP1 = in.readByte();
                    this.savedLegsP2 = in.readByte();
                    this.savedBestOf = in.readByte();
                    this.stageGameType = in.readByte();
                    this.fillByte = in.readByte();
                    this.cursorRow = in.readByte();
                    this.bestOfLegs = in.readByte();
                    this.championUnlocked = in.readBoolean();

                    if (this.stageOpponents == null) {
                        this.stageOpponents = new byte[9];
                    }
                    int i = 0;

                    while (i < 9) {
                        this.stageOpponents[i] = in.readByte();
                        ++i;
                    }
                    this.showScore = in.readBoolean();
                    this.showBest = in.readBoolean();
                    this.showLives = in.readBoolean();
                    loaded = true;
                }
            } catch (Exception e) {
            }
        }
        if (!loaded) {
            this.resetState();
        }
    }

    /**
     * Default progress: no tournament and no saved match, tips pending, champion locked, first
     * characters 0 and 1, option 3 set to 1, and all display options on.
     */
    private void resetState() {
        this.practiceBest = 0;
        this.newTournament = true;
        this.tournamentStage = 0;
        this.hasSavedMatch = false;
        this.savedStarter = 0;
        this.savedActivePlayer = 0;
        this.savedPlayerOneChar = 0;
        this.savedPlayerTwoChar = 1;
        this.savedLegsP1 = 0;
        this.savedLegsP2 = 0;
        this.savedBestOf = 3;
        this.stageGameType = 0;
        this.bullOff = true;
        this.savedBullOff = true;
        this.fillByte = 0;
        this.cursorRow = 0;
        this.bestOfLegs = 3;
        this.tip501Pending = true;
        this.tipClockPending = true;
        this.tipPracticePending = true;
        this.championUnlocked = false;
        this.playerOneChar = 0;
        this.playerTwoChar = 1;
        if (this.stageOpponents == null) {
            this.stageOpponents = new byte[9];
        }
        for (int i = 0; i < this.stageOpponents.length; ++i) {
            this.stageOpponents[i] = 120;
        }
        this.resources.setOption(3, 1);
        this.showLives = true;
        this.showBest = true;
        this.showScore = true;
    }

    /**
     * Scrolls a text page in 24.8 fixed point. Down or '8' adds 704 (2.75 pixels) and up or '2'
     * subtracts it. With no key the page drifts 264 (just over 1 pixel) per step, after a 40-step
     * pause. drawMenuScreen clamps the result.
     */
    private final void scrollTextPage(long keys) {
        if ((keys & 524544) != 0L) {
            this.pageScroll += 704;
            driftDelay = 40;
        } else if ((keys & 262148) != 0L) {
            this.pageScroll -= 704;
            driftDelay = 40;
        } else if (driftDelay == 0) {
            this.pageScroll += 264;
        } else {
            --driftDelay;
        }
    }

    /**
     * Always returns true, so run clears interruptPending and skips that frame's logic and
     * painting.
     */
    private boolean markInterrupted() {
        this.wasInterrupted = true;
        return true;
    }

    /**
     * Advances to the next sprite file and sets the background image and color; spriteIndex -1, -2
     * and -3 mark the fixed fallback pictures.
     */
    private void nextSplashImage() {
        int offset = 8;
        this.splashMillis = 0;
        ++this.spriteIndex;
        if (this.spritesExhausted) {
            this.bgColor = 16777215;
            try {
                this.backImage = GameData.loadImage(18);
            } catch (Exception e) {
            }
            this.spriteIndex = -3;
            return;
        }
        if (this.spriteIndex == -1) {
            this.bgColor = 16777215;
            try {
                this.backImage = GameData.loadImage(17);
            } catch (Exception e) {
            }
            return;
        }
        this.bgColor = 0;
        this.splashPng = GameData.readResource("/sp" + String.valueOf(this.spriteIndex) + ".png");
        if (this.splashPng == null) {
            this.spriteIndex = -2;
            this.spritesExhausted = true;
            this.bgColor = 16777215;
            try {
                this.backImage = GameData.loadImage(16);
            } catch (Exception e) {
            }
            return;
        }

        // Walk the PNG chunks until a palette chunk or the end chunk is found
        while (this.splashPng[offset + 4] != 80 && this.splashPng[offset + 7] != 68) {
            // Each chunk is 4 length bytes, 4 type bytes, the data and a 4-byte CRC, so the next
            // chunk starts 12 + length bytes further on.
            offset += 8 + ((this.splashPng[offset] & 255) << 24 | (this.splashPng[offset + 1] & 255) << 16 | (this.splashPng[offset + 2] & 255) << 8 | this.splashPng[offset + 3] & 255) + 4;
        }

        // The first palette entry becomes the background color
        if (this.splashPng[offset + 7] != 68) {
            this.bgColor = (this.splashPng[offset + 8] & 255) << 16 | (this.splashPng[offset + 9] & 255) << 8 | (this.splashPng[offset + 10] & 255);
        }
        try {
            this.backImage = Image.createImage(this.splashPng, 0, this.splashPng.length);
        } catch (Exception e) {
            if (this.backImage == null) {
                this.spriteIndex = -2;
                this.spritesExhausted = true;
                this.bgColor = 16777215;
                try {
                    this.backImage = GameData.loadImage(16);
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Selects match screen matchScreen in the low 12 bits and marks it ready straight away.
     */
    private void showMatchScreen(int matchScreen) {
        setFlagsMasked(matchScreen);
        finishLoad();
    }

    /**
     * Sets redrawCount to 1 for the paint that follows and hands back the same Graphics.
     */
    private Graphics beginPaint(Graphics graphics) {
        redrawCount = 1;
        return graphics;
    }

    private void addRedraw() {
        addRedraws((byte) 1);
    }

    /**
     * A count of zero or below is lifted to 0 before adding, so a positive step always leaves a
     * redraw pending.
     */
    private void addRedraws(byte step) {
        if (redrawCount <= 0) {
            redrawCount = 0;
        }
        redrawCount += step;
    }

    private void resetRedraws() {
        redrawCount = 1;
    }

    private boolean noRedrawPending() {
        if (redrawCount <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Requires quarterSlots to be allocated with at least four entries and the groups holding
     * indices 28 to 58 to be loaded first.
     */
    private void loadQuarterSlots() {
        quarterSlots[0] = GameData.imageSlot[28];
        quarterSlots[1] = GameData.imageSlot[38];
        quarterSlots[2] = GameData.imageSlot[48];
        quarterSlots[3] = GameData.imageSlot[58];
    }

    /**
     * Only matchType 2, the tournament, keeps resumable progress; hasSavedMatch marks that the stored fields are valid
     * for restoreProgress.
     */
    private void storeProgress() {
        if (matchType != 2) {
            return;
        }
        savedStarter = legStarter;
        // turnPlayer is narrowed to savedActivePlayer here and later saved as a single byte.
        savedActivePlayer = turnPlayer;
        savedPlayerOneChar = playerOneChar;
        savedPlayerTwoChar = playerTwoChar;
        if (legWins != null) {
            savedLegsP1 = legWins[0];
            savedLegsP2 = legWins[1];
        } else {
            savedLegsP1 = 0;
            savedLegsP2 = 0;
        }
        savedBullOff = bullOff;
        // From stage 6 on, the previous entry is used, so the index stays at or below
        // tournamentStage - 1.
        if (tournamentStage >= 6) {
            savedBestOf = stageLegs[tournamentStage - 1];
        } else {
            savedBestOf = stageLegs[tournamentStage];
        }
        stageGameType = gameType;
        hasSavedMatch = true;
    }

    private void restoreProgress() {
        if (matchType != 2) {
            return;
        }
        if (hasSavedMatch) {
            legStarter = savedStarter;
            turnPlayer = savedActivePlayer;
            playerOneChar = savedPlayerOneChar;
            playerTwoChar = savedPlayerTwoChar;
            if (legWins != null) {
                legWins[0] = savedLegsP1;
                legWins[1] = savedLegsP2;
            }
            bullOff = savedBullOff;
            gameType = stageGameType;
        }
        // A zero legs count, as a fresh record gives, becomes best of 3.
        if (savedBestOf == 0) {
            savedBestOf = 3;
        }
        bestOfLegs = savedBestOf;
    }

    /**
     * Loads the match art and tables in steps, each adding 6 to loadPercent. The first call
     * (firstInit) also allocates the arrays and loads the once-only groups. Every call resets the
     * scores and the turn for a new match.
     */
    private void initGame() {
        if (firstInit) {
            particleX = new int[particleSlots];
            particleY = new int[particleSlots];
            particleVX = new int[particleSlots];
            particleVY = new int[particleSlots];
            particlePrevX = new int[particleSlots];
            particlePrevY = new int[particleSlots];
            particleColor = new byte[particleSlots];
            particleFrame = new byte[particleSlots];
            clearEffects();
            quarterSlots = new int[4];
            for (byte b = 0; b < 4; b++) {
                quarterSlots[b] = -1;
            }
            // Glyph widths and strip offsets of the banner font that drawAnimation uses in phase
            // 6.
            bannerGlyphWidths = GameData.loadByteArray(49);
            bannerGlyphStarts = GameData.loadIntArray(50);
        }
        advanceLoading(1);
        GameData.loadGroup(21);
        advanceLoading(1);
        GameData.loadGroup(31);
        advanceLoading(1);
        GameData.loadGroup(41);
        advanceLoading(1);
        GameData.loadGroup(51);
        advanceLoading(1);
        // Must follow the loads of groups 21 to 51, which supply the widths read by
        // loadQuarterSlots.
        if (firstInit) {
            loadQuarterSlots();
        }
        advanceLoading(1);
        GameData.loadGroup(11);
        // The whole-board picture drawn on the aim-cell screen 1.
        boardImage = GameData.imageSlot[18];
        advanceLoading(1);
        GameData.loadGroup(211);
        GameData.loadGroup(141);
        GameData.loadGroup(161);
        GameData.loadGroup(151);
        GameData.loadGroup(191);
        advanceLoading(1);
        GameData.loadGroup(171);
        GameData.loadGroup(181);
        GameData.loadGroup(201);
        GameData.loadGroup(221);
        GameData.loadGroup(231);
        advanceLoading(1);
        // Clip rectangles and tip points of the dart's flight frames, read by drawDart.
        dartFrameX = GameData.loadShortArray(43);
        dartFrameY = GameData.loadShortArray(44);
        dartFrameW = GameData.loadShortArray(45);
        dartFrameH = GameData.loadShortArray(46);
        advanceLoading(1);
        dartTipX = GameData.loadShortArray(47);
        dartTipY = GameData.loadShortArray(48);
        advanceLoading(1);
        GameData.loadGroup(61);
        GameData.loadGroup(71);
        advanceLoading(1);
        GameData.loadGroup(81);
        GameData.loadGroup(91);
        advanceLoading(1);
        if (firstInit) {
            GameData.loadGroup(341);
            aimMarkerImage = GameData.imageSlot[348];
            GameData.loadGroup(351);
            GameData.loadGroup(361);
            GameData.loadGroup(371);
            GameData.loadGroup(241);
            GameData.loadGroup(251);
            GameData.loadGroup(261);
            GameData.loadGroup(271);
            GameData.loadGroup(281);
            GameData.loadGroup(291);
            GameData.loadGroup(301);
            GameData.loadGroup(311);
            GameData.loadGroup(321);
            GameData.loadGroup(331);
            GameData.loadGroup(121);
            GameData.loadGroup(131);
            advanceLoading(1);
            // Sets the starting sweep step to -2048, the value resetTurn copies into sweepStep.
            baseDir = 2048;
            baseDir *= -1;
            dartPosX = new int[maxDarts];
            dartPosY = new int[maxDarts];
            playerScore = new short[2];
            legWins = new byte[2];
            dartPoints = new int[maxDarts];
            // Segment number of each 18-degree sector, indexed 0 to 19.
            segmentNumbers = GameData.loadShortArray(51);
            // Practice zone odds, four per row, with one row for each ten darts
            // (pickPracticeTarget).
            probabilityTable = GameData.loadShortArray(52);
        }
        advanceLoading(1);
        message = "";
        selectedIndex = -1;
        messageState = 0;
        scrollOffset = 0;
        legStarter = 0;
        turnPlayer = 0;
        // Matches (types 0 and 1) open with a bull-off. Practice keeps its current flag.
        if (gameType == 0 || gameType == 1) {
            bullOff = true;
        }
        // Must run after the one-time allocations, since it writes into legWins, playerScore and
        // counts.
        resetTurn(true, false);
        if (matchType == 2 && hasSavedMatch) {
            restoreProgress();
        }
        if (firstInit) {
            firstInit = false;
        }
    }

    /**
     * Resets the aim sweep and the per-turn state. fullReset also puts the scores back to the
     * game's start. Without fullReset it plans the turn, picks its screen and phase, and with
     * nextTurn passes the turn on outside the bull-off and practice.
     */
    private void resetTurn(boolean fullReset, boolean nextTurn) {
        // 46080 is 180 degrees in aimAngle's 1/256-degree units, which points the aim straight up.
        sweepStep = baseDir;
        radiusStep = 796;
        swayStep = 700;
        baseAngle = 46080;
        aimAngle = 46080;
        reverseStep();
        lastDart = -1;
        for (byte b = 0; b < maxDarts; b++) {
            bouncedDarts[b] = false;
        }
        turnScore = 0;
        bust = false;
        selectedIndex = -1;
        messageState = 0;
        boardShakeX = 0;
        boardShakeY = 0;
        dragEndY = 0;
        dragEndX = 0;
        throwTimer = 0;
        timeBarBlink = 0;
        aimReady = true;
        freshRound = true;
        // A bull-off clears the legs, so the match starts at 0-0.
        if (bullOff) {
            if (gameType != 2) {
                legWins[0] = legWins[1] = 0;
            }
        } else if (nextTurn && gameType != 2) {
            turnPlayer = (turnPlayer + 1) & 1;
        }
        clearEffects();
        // Aiming starts in the centre cell. In 501 after the bull-off it starts in the top row
        // instead.
        aimCellY = 1;
        aimCellX = 1;
        if (gameType == 0 && !bullOff) {
            aimCellY = 0;
        }
        for (int i = 0; i < turnDarts; i++) {
            dartPoints[i] = 0;
        }
        if (fullReset) {
            bannerType = 0;
        }
        if (fullReset || bullOff) {
            // 501 starts each player on 501, the count-up on 1, and practice on 0 with turnDarts
            // lives.
            if (gameType == 0) {
                playerScore[0] = playerScore[1] = 501;
            } else if (gameType == 1) {
                playerScore[0] = playerScore[1] = 1;
            } else if (gameType == 2) {
                playerScore[0] = playerScore[1] = 0;
                practiceLives = turnDarts;
                practiceDarts = 0;
            }
            plannedSegment = 0;
            plannedZone = 0;
            playerFlags[0] = playerFlags[1] = 0;
            byteTable[0] = byteTable[1] = 0;
        }
        // In 501 a finishing score (even and up to 40, or 50) shows the hint banner, and other
        // cases open the aim-cell screen 1. The count-up aims for the player and shows its hint.
        if (!fullReset) {
            pickTarget(playerScore[turnPlayer]);
            if (gameType == 1) {
                aimAtTarget();
                showHint();
            } else if (playerScore[turnPlayer] > 40 && playerScore[turnPlayer] != 50 || (playerScore[turnPlayer] & 1) != 0 || gameType != 0) {
                setFlagsMasked(1);
            } else {
                showHint();
            }
            finishLoad();
            // The computer's turn starts with the card swap phase 7. A human's next turn outside
            // the bull-off starts with phase 9 and a banner.
            if (turnPlayer == 1 && vsCpu) {
                setTurnPhase((byte) 7);
                if (bullOff && turnPlayer == 1 || !nextTurn) {
                    bannerType = 0;
                } else {
                    bannerType = 1;
                }
            } else {
                if (nextTurn && (!bullOff || turnPlayer == 0) && gameType != 2) {
                    bannerType = 1;
                    setTurnPhase((byte) 9);
                } else {
                    bannerType = 0;
                }
                updateAimPosition();
            }
            if (gameType == 2) {
                pickPracticeTarget();
            }
            fastForward = false;
            particleTimer = -1;
            shotLocked = false;
        }
    }

    /**
     * Moves the centre-cell sweep. angleRaw runs between -50 and 50 in 10-bit fixed point and
     * bounces at the ends. From 12 outwards the point follows a curve, and inside that a straight
     * line. With animate the point is also rotated by sweepSpin. Results land in curX and curY.
     */
    private void computeAngles(boolean animate) {
        if (angleRaw >> 10 >= 50) {
            baseDir *= -1;
            sweepStep = baseDir;
            angleRaw = 50 << 10;
        } else if (angleRaw >> 10 <= -50) {
            baseDir *= -1;
            sweepStep = baseDir;
            angleRaw = -(50 << 10);
        }
        if (angleRaw >= 12 << 10 || angleRaw <= -(12 << 10)) {
            if (animate) {
                angleRaw += sweepStep;
            }
            // Maps angleRaw from 12 up to 50 onto a trig angle from 135 down to 0. For example, 12
            // << 10 gives 138240 >> 10 = 135, and 50 << 10 gives 0.
            sinWork = (angleRaw - (12 << 10)) / 38;
            sinWork = 138240 - sinWork * 135;
            sinWork >>= 10;
            computeTrig(sinWork);
            int sign = angleRaw > 0 ? 1 : -1;
            int dirSign2 = sweepStep > 0 ? 1 : -1;
            // Integer square root of 1058 by Newton's method
            int root = 1058;
            int prev;
            do {
                prev = root;
                root = root + 1058 / prev >> 1;
            } while (root < prev && root > 0);
            // With root 32, the curve's radius is 32 times the trig value.
            curX = dirSign2 * sinValue * root >> 10;
            curY = (sign * cosValue * root) + (35 * sign << 10);

        } else {
            if (animate) {
                angleRaw += sweepStep * 2;
            }
            sinWork = angleRaw / 12;
            int dirSign2 = sweepStep > 0 ? 1 : -1;
            curY = angleRaw;
            curX = 23 * sinWork * dirSign2 >> 10;
        }
        if (animate) {
            sweepSpin += 400;
            int ox = curY;
            int oy = curX << 10;
            int angle = sweepSpin >> 10;
            computeTrig(angle);
            // Rotates the point by the angle accumulated in sweepSpin; ox stays at full scale while
            // oy was shifted up by 10 bits.
            curY = ox * cosValue - oy * sinValue >> 10;
            curX = ox * sinValue + oy * cosValue >> 10;
            curX >>= 10;
        }
    }

    /**
     * Flips the sway direction of the aim angle.
     */
    private void reverseStep() {
        swayStep *= -1;
    }

    /**
     * Starts the sweep at a random angleRaw: the random value minus 50, scaled by 1024.
     */
    private final void updateAimPosition() {
        this.angleRaw = GameData.randomInt(100);
        this.angleRaw -= 50;
        this.angleRaw <<= 10;
        computeAngles(true);
    }

    /**
     * One step of the throw screen. It animates the human's aim: the sweep in the centre cell, or
     * the sway of angle and distance in the other cells. It also runs the throw timer, which
     * throws automatically when it passes throwTimeLimit.
     */
    private void updateFrame(long dt) {
        int ratio;
        if (!aimReady) {
            return;
        }
        if ((turnPlayer == 0) || (turnPlayer == 1 && !vsCpu)) {
            if (aimCellX == 1 && aimCellY == 1) {
                computeAngles(true);
            } else {
                // The step is scaled by the time passed; with swayStep 700 and dt 50 the angle moves 700
                // per call.
                aimAngle = (int) (aimAngle + swayStep * dt / 50);
                computeTrig(aimAngle / 256);
                // The angle sways up to 7168 (28 degrees) to either side of baseAngle before it
                // turns back.
                if (aimAngle < baseAngle - 7168 || aimAngle > baseAngle + 7168) {
                    swayStep = -swayStep;
                }
                // The distance bounces between 15 and 101 pixels.
                if (distance <= 15 || distance >= 101) {
                    radiusStep = -radiusStep;
                }
                // radiusStep 796 at dt 50 moves the distance by 796 / 256, which is 3 pixels per
                // step after integer division.
                distance = (int) (distance + radiusStep * dt / 50 / 256);
            }
        }
        // The turn timer runs only while option 3 is 1; throwTimeLimit must be non-zero.
        if (resources.getOption(3) == 1) {
            ++throwTimer;
            if (throwTimer > throwTimeLimit) {
                fireShot();
                throwTimer = 0;
            }
            // ratio is the time used in 1024ths of the limit. Past 768, three quarters, the time
            // bar starts to blink.
            ratio = (throwTimer << 10) / throwTimeLimit;
            if (timeBarBlink > 0) {
                --timeBarBlink;
                if (timeBarBlink < 0) {
                    timeBarBlink = 3;
                    return;
                }
            } else {
                if (ratio > 768) {
                    timeBarBlink = 3;
                    return;
                }
                timeBarBlink = 0;
            }
        }
    }

    private void placeBoardCenter() {
        // For aimCellX = 1 and aimCellY = 1 this gives boardCenterX 88 and boardCenterY 137.
        boardCenterX = -(aimCellX - 2) * 88;
        boardCenterY = 160 + 48 - aimCellY * 71;
    }
  public int frameCount;
  public int waitCounter;
  public int bankDepth;
  public byte leftStyle;
  public byte rightStyle;
  public int aimSegment;
  public int aimZone;
  public byte[] dartsThrown;
  public short drawOffsetX;
  public short drawOffsetY;
  private static int zoneInner;
  private static int zoneOuter;

  /**
   * Draws the target outline for practice and the count-up, then the aim line and distance circle
   * outside the centre cell, then the aim marker.
   */
  private void drawAim(Graphics vg) {

    vg.setClip(0, 0, 176, 208);
    boolean highlight = false;
    this.placeBoardCenter();
    int pivotX = this.boardCenterX;
    int pivotY = this.boardCenterY;
    if ((this.gameType == 2)
        || ((this.gameType == 1) && !this.bullOff)) {
      // The ring radii come from the band limits zoneInner and zoneOuter, each widened by one pixel
      // so the outline surrounds the band.
      int rimR = zoneInner + 1;
      int innerR = zoneOuter + 1;
      // Bull zones 0 and 1 are drawn as a thick ring instead of a sector.
      boolean dashed = this.aimZone < 2;
      if (this.gameType == 1) {
        // In the count-up, a number target outlines its whole segment from radius 10 to 91, and
        // the bull target draws a ring of radius 10.
        if ((this.playerScore[this.turnPlayer] != 25) && !this.bullOff) {
          dashed = false;
          rimR = 91;
          innerR = 10;
        } else {
          dashed = true;
          innerR = 10;
        }
      }
      // A sector spans 18 degrees centred on aimSegment*18, so it runs from -9 to +9 around that
      // centre. For aimSegment 2: lo = 27, and the second edge is at 45.
      int lo = (this.aimSegment * 18) - 9;
      if ((this.aimCellX == 1) && (this.aimCellY == 1)) {
        pivotX = 88;
        pivotY = 137;
      }
      this.computeTrig(lo);
      // Points at the rim and inner radius along the sector's two edges. Angle 0 points straight
      // down and 90 points left, because sinValue is subtracted from x.
      int ax0 = pivotX - ((rimR * this.sinValue) >> 10);
      int ay0 = pivotY + ((rimR * this.cosValue) >> 10);
      int ax1 = pivotX - ((innerR * this.sinValue) >> 10);
      int ay1 = pivotY + ((innerR * this.cosValue) >> 10);
      this.computeTrig(lo + 18);
      int bx0 = pivotX - ((rimR * this.sinValue) >> 10);
      int by0 = pivotY + ((rimR * this.cosValue) >> 10);
      int bx1 = pivotX - ((innerR * this.sinValue) >> 10);
      int by1 = pivotY + ((innerR * this.cosValue) >> 10);
      if ((this.logicTicks & 8) != 0) {
        vg.setColor(0xffff00);
      } else {
        vg.setColor(0xff0000);
      }
      if (dashed) {
        // Three circles, each offset by a pixel, make a thick ring.
        vg.drawArc(pivotX - innerR - 1 + 0, pivotY - innerR - 1 + 0, (innerR << 1) + 1,
            (innerR << 1) + 1, 0, 360);
        vg.drawArc(pivotX - innerR + 0, pivotY - innerR - 1 + 0, (innerR << 1) + 1,
            (innerR << 1) + 1, 0, 360);
        vg.drawArc(pivotX - innerR - 1 + 0, pivotY - innerR - 2 + 0, (innerR << 1) + 1,
            (innerR << 1) + 1, 0, 360);
      } else {
        // The sector's four sides are drawn, then drawn again one pixel right and one pixel down
        // for thickness.
        vg.drawLine(bx0, by0, bx1, by1);
        vg.drawLine(bx0, by0, ax0, ay0);
        vg.drawLine(bx1, by1, ax1, ay1);
        vg.drawLine(ax1, ay1, ax0, ay0);
        vg.drawLine(bx0 + 1, by0, bx1 + 1, by1);
        vg.drawLine(bx0, by0 + 1, bx1, by1 + 1);
        vg.drawLine(bx0 + 1, by0, ax0 + 1, ay0);
        vg.drawLine(bx0, by0 + 1, ax0, ay0 + 1);
        vg.drawLine(bx1, by1 + 1, ax1, ay1 + 1);
        vg.drawLine(bx1 + 1, by1, ax1 + 1, ay1);
        vg.drawLine(ax1, ay1 + 1, ax0, ay0 + 1);
        vg.drawLine(ax1 + 1, ay1, ax0 + 1, ay0);
      }
    }
    vg.setColor(0xffffff);
    if ((this.aimCellX == 1) && (this.aimCellY == 1)) {
      vg.setColor(0xffffff);
    } else {
      if (this.gameType == 2) {
        vg.setColor(0xffffff);
        int lo = ((this.aimSegment * 18) - 9) * 256;
        // Index 19 starts at 333 degrees; subtracting 92160 (360*256) moves the band to -27..-9
        // degrees so that it can match small or negative values of aimAngle.
        if (this.aimSegment == 19) {
          lo -= 92160;
        }
        // Band test for the yellow highlight, with each angle in 1/256 units: sector start is
        // (aimSegment*18-9)*256 and the band is 18*256 = 4608 wide. For aimSegment 1: 9*256 = 2304 up
        // to 6912. The shot's distance must also lie within zoneInner..zoneOuter.
        if ((this.aimAngle >= lo) && (this.aimAngle <= lo + 4608)
            && (this.distance >= zoneInner)
            && (this.distance <= zoneOuter)) {
          vg.setColor(0xffff00);
          highlight = true;
        }
      }
      // A 101-pixel line from the board centre along the aim angle, and a circle at the current
      // distance.
      this.computeTrig(this.aimAngle / 256);
      this.placeBoardCenter();
      vg.drawLine(this.boardCenterX - ((101 * this.sinValue) >> 10),
          this.boardCenterY + ((101 * this.cosValue) >> 10),
          this.boardCenterX, this.boardCenterY);
      vg.drawArc(this.boardCenterX - this.distance,
          this.boardCenterY - this.distance,
          this.distance * 2,
          this.distance * 2, 0, 360);
    }
    int px;
    int py;
    if ((this.aimCellX == 1) && (this.aimCellY == 1)) {
      px = (this.curY >> 10) + 88;
      py = this.curX + 137;
    } else {
      this.computeTrig(this.aimAngle / 256);
      px = this.boardCenterX - ((this.distance * this.sinValue) >> 10);
      py = this.boardCenterY + ((this.distance * this.cosValue) >> 10);
    }
    Image im = GameData.imageFrames[this.aimMarkerImage][0];
    int w = im.getWidth() >> 1;
    int h = im.getHeight();
    // The marker image holds two frames side by side. The clip shows one of them: the left frame
    // normally, the right one when the target is hit.
    vg.setClip(px - (w >> 1), py - (h >> 1), w, h);
    vg.drawImage(im, px - (highlight ? w : 0) - (w >> 1), py - (h >> 1), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Black box with a white frame drawn 3 pixels inside its edge.
   */
  private static void drawPanel(Graphics vg, int px, int py, int w, int h) {
    vg.setColor(0);
    vg.fillRect(px, py, w, h);
    vg.setColor(0xffffff);
    vg.drawRect(px + 3, py + 3, (w - 6) - 1, (h - 6) - 1);
  }

  private byte segmentIndexOf(int segmentNumber) {
    int p = 0;
    // This is a linear search of the 20 segments. It returns -1 when the number is absent, and
    // callers store that value as plannedSegment.
    while (p < 20) {
      if (this.segmentNumbers[p] == segmentNumber) {
        return (byte) p;
      }
      ++p;
    }
    return -1;
  }

  /**
   * Plans a target from the score left. plannedSegment is a sector index, and plannedZone a ring:
   * 0 bull, 2 inner single, 3 treble, 4 outer single, 5 double, matching the distance bands of
   * aimShot and evaluateThrow.
   */
  private void pickTarget(int remainingScore) {
    if (this.playerScore[this.turnPlayer] == 0) {
      return;
    }
    // The count-up plans the current number, in a random ring from 2 to 5, or the bull at 25.
    if (this.gameType == 1) {
      if (this.playerScore[this.turnPlayer] == 25) {
        this.plannedSegment = 0;
        this.plannedZone = 0;
      } else {
        this.plannedSegment = this.segmentIndexOf(this.playerScore[this.turnPlayer]);
        this.plannedZone = (byte) (GameData.randomInt(4) + 2);
      }
    } else if (remainingScore > 170) {
      // Above 170 the plan is a treble in sector index 10.
      this.plannedSegment = 10;
      this.plannedZone = 3;
    } else {
      // a is remainingScore minus 40. The branch below accepts it only when a is between 2 and 19.
      int a = remainingScore - 40;
      // Even scores up to 40 aim at the double of half the score. For example, 32 aims at the
      // double 16.
      if (remainingScore <= 40 && (remainingScore % 2 == 0)) {
        this.plannedSegment = this.segmentIndexOf(remainingScore / 2);
        this.plannedZone = 5;
      } else if (remainingScore == 50) {
        this.plannedSegment = 0;
        this.plannedZone = 0;
      } else if ((a < 20) && (a > 1)) {
        // Scores 42 to 59 aim at the single that leaves 40, the double 20. For example, 57 aims at
        // 17.
        this.plannedSegment = this.segmentIndexOf(a);
        this.plannedZone = (byte) (GameData.randomInt(10) < 2 ? 2 : 4);
      } else if (remainingScore >= 20) {
        // Look for a throw that leaves an even finishing score; a second pass
        // also takes the outer column into account.
        boolean found = false;
        int hit = 0;
        int bestRoll = -1;
        for (int a1 = 20; a1 >= 1; a1--) {
          for (int a2 = 20; a2 >= 1; a2--) {
            // left is the score remaining after a treble of a2. On the second pass (hit == 1) a
            // treble of a1 is also subtracted. Example: remainingScore 100 with a2 = 20 leaves 40 on the
            // first pass.
            int left = remainingScore - a2 * 3 - a1 * 3 * hit;
            if (left > 70) {
              if (hit == 1) {
                found = true;
              } else {
                // No single treble fits, so the search restarts with two trebles. a1 = 21 becomes
                // 20 after the loop's decrement.
                hit = 1;
                a1 = 21;
              }
              break;
            }
            // A leave counts when it is even, positive, and either up to 40 or 50. The largest
            // leave found wins, and a leave of 8 or 16 ends the search early.
            if ((left % 2 == 0) && (left > 0) && (left <= 40 || left == 50) && (left > bestRoll)) {
              if (hit == 1) {
                this.plannedSegment = this.segmentIndexOf(a2 >= a1 ? a2 : a1);
                this.plannedZone = 3;
              } else {
                bestRoll = left;
                this.plannedSegment = this.segmentIndexOf(a2);
                this.plannedZone = 3;
              }
              found = true;
              if ((bestRoll == 8) || (bestRoll == 16)) {
                break;
              }
            }
          }
          if (found) break;
        }
      } else {
        // remainingScore minus twice its half is remainingScore mod 2, so this targets the number 0 or 1.
        int bestRoll = remainingScore - (remainingScore / 2) * 2;
        this.plannedSegment = this.segmentIndexOf(bestRoll);
        this.plannedZone = (byte) (GameData.randomInt(10) < 2 ? 2 : 4);
      }
    }
    // The computer copies the plan into its aim. For its first two darts it also moves the aim
    // cell to the target.
    if (this.vsCpu
        && (this.turnPlayer == 1)) {
      this.aimSegment = this.plannedSegment;
      this.aimZone = this.plannedZone;
      if (this.lastDart < 2) {
        this.aimAtTarget();
      }
    }
  }

  private void aimShot() {
    // cpuScatter is scaled by 1024/100 for fixed-point use. In about one case in five, the spread
    // is widened: scatter by 6 (capped at 120) and the angle spread by 4.
    int scatter = ((this.cpuScatter << 10) / 100);
    int angleScatter = scatter;
    if (GameData.randomInt(100) > 80) {
      scatter *= 6;
      angleScatter *= 4;
      if (scatter > 120) {
        scatter = 120;
      }
    }
    int angInit = 0;
    int angFinal = 0;
    // Bull targets use the centre-cell sweep with a random angleRaw scaled by cpuScatter.
    // computeAngles then places the point without animating.
    if (this.plannedZone < 2) {
      this.angleRaw = GameData.randomInt(100) * ((this.cpuScatter << 10) / 75);
      this.angleRaw -= this.angleRaw / 2;
      this.computeAngles(
          false);
    } else if (this.plannedZone == 2) {
      angInit = 10;
      angFinal = 53;
    } else if (this.plannedZone == 3) {
      angInit = 53;
      angFinal = 59;
    } else if (this.plannedZone == 4) {
      angInit = 59;
      angFinal = 83;
    } else if (this.plannedZone == 5) {
      angInit = 83;
      angFinal = 91;
    }
    // randomInt(angleScatter) minus half of angleScatter centres the error on zero before scaling.
    int spread = ((GameData.randomInt(angleScatter) - angleScatter / 2) << 10) / 250;
    // The angle is the sector centre (18 degrees per sector) plus up to 24 times spread / 1024
    // degrees of error, then scaled to 1/256 units. For example, sector 5 with no error gives 90
    // degrees, which is 23040.
    this.aimAngle = this.plannedSegment * 18 + (spread * 24 >> 10);
    this.aimAngle <<= 8;
    int bandNoise = (angFinal - angInit) * scatter * 8;
    // distance is the middle of the ring band [angInit, angFinal] plus random noise. bandNoise grows with
    // the band width and with scatter, and >>10 removes the fixed-point scale.
    this.distance = angInit + ((angFinal - angInit) / 2) + ((GameData.randomInt(bandNoise) - (bandNoise / 2)) >> 10);

    this.computeTrig(this.aimAngle / 256);
    this.placeBoardCenter();
  }

  /**
   * Records where the next dart lands, in whole-board coordinates. The computer first aims with
   * aimShot. With fastForward the throw is scored at once; otherwise phase 0 plays the flight.
   */
  private void fireShot() {
    this.lastDart += 1;
    this.throwTimer = 0;
    if (this.vsCpu
        && (this.turnPlayer == 1)) {
      this.aimShot();
    }
    // Counts each player's darts across the match.
    ++this.dartsThrown[this.turnPlayer];
    if ((this.aimCellX == 1) && (this.aimCellY == 1)) {
      // In the centre cell, 176 and 208 are the cell's screen centre (88, 137) plus the cell shift
      // of 88 and 71 for cell (1, 1).
      this.dartPosX[this.lastDart] = (this.curY >> 10) + 176;
      this.dartPosY[this.lastDart] = this.curX + 142 + 66;
    } else {
      // The drawn position is pulled 2 degrees towards the sector centre. aimAngle itself, which
      // scoring uses, is left unchanged.
      this.computeTrig(
          (this.aimAngle / 256 + 9) % 18 < 9
              ? this.aimAngle / 256 + 2
              : this.aimAngle / 256 - 2);
      int edgeNudge = 0;
      // Near the ring edges (51 to 55, 58 to 61, 81 to 85, 89 to 93) the drawn radius moves 2
      // pixels off the wire. These are the same bands where evaluateThrow may bounce the dart.
      if ((this.distance >= 51) && (this.distance <= 55)) {
        edgeNudge = this.distance >= 53 ? 2 : -2;
      } else if ((this.distance > 57) && (this.distance <= 61)) {
        edgeNudge = this.distance <= 59 ? -2 : 2;
      } else if ((this.distance >= 81) && (this.distance <= 85)) {
        edgeNudge = this.distance >= 83 ? 2 : -2;
      } else if ((this.distance >= 89) && (this.distance <= 93)) {
        edgeNudge = this.distance <= 91 ? -2 : 2;
      }
      // aimCellX*88 and aimCellY*71 convert the position into whole-board coordinates. drawShots
      // subtracts cell*176/2 and cell*142/2, which are the same offsets.
      this.dartPosX[this.lastDart] = this.boardCenterX - (
          ((this.distance + edgeNudge) * this.sinValue)
              >> 10)
          + this.aimCellX * 88;
      this.dartPosY[this.lastDart] = this.boardCenterY + (
          ((this.distance + edgeNudge) * this.cosValue)
              >> 10) + this.aimCellY * 71;
    }
    // In skip mode the dart is scored without a flight phase.
    if (this.fastForward) {
      this.evaluateThrow();
      return;
    }
    this.messageType = 0;
    this.setTurnPhase((byte) 0);
  }

  /**
   * Draws a dart sprite so that its tip lands on (px, py). flightFrame picks the clip and tip
   * offsets, and style picks the sprite group.
   */
  private void drawDart(Graphics vg, int px, int py, byte flightFrame, int style) {
    if (flightFrame == -1) {
      flightFrame = 4;
    }
    // The flightFrame index is capped at 4, and -1 also maps to 4, so the clip tables are never read past
    // index 4.
    byte idx = flightFrame < 5 ? flightFrame : (byte) 4;
    int rx = px - this.dartTipX[idx];
    int ry = py - this.dartTipY[idx];
    vg.setClip(rx, ry, this.dartFrameW[idx], this.dartFrameH[idx]);
    vg.drawImage(GameData.imageFrames[GameData.imageSlot[style + 7]][0], rx - this.dartFrameX[idx],
        ry - this.dartFrameY[idx], Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Sprite group of a player's darts. Phase 0 gives the flying dart group and phase 1 the group
   * the status bar uses, 100 higher. Practice always uses character 1's groups.
   */
  private int spriteFor(int playerIdx, byte phase) {
    if (this.gameType == 2) {
      return phase == 0 ? 141 : 241;
    }
    switch (playerIdx == 0 ? this.playerOneChar : this.playerTwoChar) {
      case 0:
        return phase == 0 ? 211 : 311;
      case 1:
        return phase == 0 ? 141 : 241;
      case 2:
        return phase == 0 ? 161 : 261;
      case 3:
        return phase == 0 ? 151 : 251;
      case 4:
        return phase == 0 ? 191 : 291;
      case 5:
        return phase == 0 ? 171 : 271;
      case 6:
        return phase == 0 ? 181 : 281;
      case 7:
        return phase == 0 ? 201 : 301;
      case 8:
        return phase == 0 ? 221 : 321;
      case 9:
        return phase == 0 ? 231 : 331;
      default:
        return phase == 0 ? 141 : 241;
    }
  }

  /**
   * Draws the darts already thrown this turn, sorted so that lower ones are drawn last and overlap
   * the others. A dart still in flight in phase 0 is left to drawAnimation, and bounced darts are
   * skipped.
   */
  private void drawShots(Graphics vg) {
    vg.setClip(0, 0, 176, 208);
    if ((this.lastDart > -1) || (this.gameType == 2)) {
      int u = this.lastDart;
      // The dart now flying is left out of the list.
      if ((this.phaseTicks >= 0 && (this.turnPhase == 0))) {
        --u;
      }
      if (u < 0) {
        return;
      }
      int[] order = new int[u + 1];
      int[] yCoord = new int[u + 1];
      byte swap = 1;
      for (short r = 0; r <= u; ++r) {
        order[r] = r;
        yCoord[r] = this.dartPosY[r];
      }
      // Sort the shots by their y coordinate so the lower ones are drawn last.
      int limit = u;
      // This is a bubble sort over at most lastDart+1 shots. Each pass fixes the largest y
      // at the end, so limit shrinks by one.
      while (swap != 0) {
        swap = 0;
        for (short r1 = 0; r1 < limit; ++r1) {
          if (yCoord[r1] < yCoord[r1 + 1]) {
            continue;
          }
          int t = order[r1];
          order[r1] = order[r1 + 1];
          order[r1 + 1] = t;
          t = yCoord[r1];
          yCoord[r1] = yCoord[r1 + 1];
          yCoord[r1 + 1] = t;
          swap = 1;
        }
        --limit;
      }
      int baseStyle = this.spriteFor(this.turnPlayer, (byte) 0);
      for (short r = 0; r <= u; ++r) {
        int t = order[r];
        if (this.bouncedDarts[t]) {
          continue;
        }
        // Whole-board coordinates back to screen ones, taking off the same cell shift that
        // fireShot added.
        int x = this.dartPosX[t] - this.aimCellX * 176 / 2;
        int y = this.dartPosY[t] - this.aimCellY * 142 / 2;
        if ((x < 176) && (y < 208)) {
          // During the bull-off each player throws one dart in turn, so dart index t is also the
          // player, and each dart gets its owner's sprite.
          if (this.bullOff) {
            baseStyle = this.spriteFor(t, (byte) 0);
          }
          this.drawDart(vg, x + this.drawOffsetX, y + this.drawOffsetY, (byte) 4, baseStyle);
        }
      }
    }
  }

  /**
   * Sets a finishing hint for a human turn with darts left. A score of 50 aims at the bull, 25 in
   * the count-up does too, and an even score up to 40 aims at half of it. The banner runs as phase
   * 6 with messageType 12.
   */
  private void showHint() {
    if ((!this.vsCpu
        || ((this.vsCpu && (this.turnPlayer == 0)))) && (this.lastDart < this.turnDarts - 1)) {
      if (this.playerScore[this.turnPlayer] == 50) {
        this.aimZone = 0;
        this.aimSegment = 0;
        this.message = this.getString(547);
      } else if ((this.playerScore[this.turnPlayer] == 25)
          && (this.gameType == 1)) {
        this.aimZone = 0;
        this.aimSegment = 0;
        this.message = this.getString(548);
      } else if ((this.playerScore[this.turnPlayer] <= 40)
          && (this.playerScore[this.turnPlayer] > 0)
          && (this.playerScore[this.turnPlayer] % 2 == 0)) {
        this.aimZone = 4;
        this.aimSegment = this.segmentIndexOf(this.playerScore[this.turnPlayer] / 2);
        this.message = this.getString(545)
            + " "
            + this.playerScore[this.turnPlayer]
            / 2
            + " "
            + this.getString(546);
      } else {
        // In 501 (gameType 0), no hint state is entered for other scores. The other games still
        // switch state without changing the message.
        if (this.gameType == 0) {
          return;
        }
      }
      this.messageType = 12;
      this.setTurnPhase((byte) 6);
    }
  }

  private void practiceMiss() {
    // A new best score is recorded only when it exceeds practiceBest. Equal scores do not replace it.
    if (this.practiceLives <= 1) {
      this.practiceLives = 0;
      this.message = this.getString(505);
      this.newBest = false;
      if (this.playerScore[this.turnPlayer] > this.practiceBest) {
        this.message = this.getString(506);
        this.practiceBest = this.playerScore[this.turnPlayer];
        this.newBest = true;
        this.fireworksDelay = 0;
        this.messageType = 1;
      } else {
        this.messageType = 0;
      }
      this.setTurnPhase((byte) 6);
      return;
    }
    // With lives left, the miss phase 11 takes one away, but only when no banner type is set.
    if (this.messageType == 0) {
      this.setTurnPhase((byte) 11);
    }
  }

  /**
   * The id meaning no sound. playSound ignores negative ids.
   */
  private static int noSound() {
    return -1;
  }
    public int mainState;
    public int subState;
    public int selection;
    public int tickCount;
    public int loadProgress;
    public int keyRepeat;
    public int menuTop;
    public int menuItemCount;
    public int textScroll;
    public int soundVolume;
    public int vibrationLevel;
    public int loadPercent;
    public int blinkTimer;
    public int pauseTimer;
    public int transitionStep;
    public int lastKey;
    public String[][] textTable;
    public short[] shortTable;
    public String[] menuLabels;
    public boolean legOver;
    public boolean forceWin;
    public int aimX;
    public int aimY;
    public int swayDirection;
    public int dartAngle;
    public int centerX;
    public int centerY;
    public int baseAngle;
    public int dartRadius;
    public boolean needsRedraw;
    public boolean playerWonMatch;
    public short bannerTimer;
    public short turnScore;
    public boolean bust;
    public int practiceDarts;
    public static int dartCount;
    public boolean bounceLeft;
    public byte[] bounceCooldown;
    public boolean showHitEffect;
    public byte effectType;
    public String messageText;
    public boolean showMissHint;
    public byte[] playerSkill;
    public int messageWidth;
    public int messageXStep;

    /**
     * Scores the dart at lastDart. It finds the sector from aimAngle and the ring from distance,
     * may bounce the dart off a wire, applies the game's rules, and picks the next phase.
     */
    private void evaluateThrow() {
        int multiplier = 1;
        int advance = 1;
        int sound = noSound();
        // A centre-cell throw is first turned from the sweep point (curY, curX) into an angle and
        // a distance around the bull.
        if (aimCellX == 1 && aimCellY == 1) {
            curY >>= 10;
            // angleOf returns sixteenths of a degree. Dividing by 16 and multiplying by 256 gives
            // aimAngle's units, and 46080 adds 180 degrees.
            aimAngle = angleOf(curY, curX) / 16 * 256;
            aimAngle += 46080;
            // integer square root (Newton's method)
            int square;
            int root = square = curY * curY + curX * curX;
            if (square > 0) {
                int previous;
                do {
                    previous = root;
                } while ((root = root + square / previous >> 1) < previous && root > 0);
            }
            distance = root;
            curY += 88;
            curX += 71;
            centerX = 88;
            centerY = 71;
            computeTrig(aimAngle / 256);
        }
        int bounced = 0;
        int degrees;
        // degrees is the angle plus 9 (half a sector) plus 360, so sector k covers 18k to 18k +
        // 17. A remainder of 0 means the dart sits within a degree of a wire. For example, angle 9
        // gives 378 % 360 = 18, a wire at the start of sector 1.
        if ((degrees = (aimAngle / 256 + 369) % 360) % 18 < 1 || degrees % 18 > 17) {
            bounced = 1;
        }
        int segment = degrees / 18;
        // Only a negative dartAngle can make degrees negative here, and that is folded into
        // segment 19 so the segmentNumbers lookup stays in range.
        if (degrees < 0) {
            segment = 19;
        }
        short segmentValue = segmentNumbers[segment];
        // Distance up to 10 is the bull (25), and up to 5 doubles it to 50. 53 to 59 is the treble
        // ring, 83 to 91 the double ring, and past 91 scores nothing.
        if (distance <= 10) {
            segmentValue = 25;
            if (distance <= 5) {
                multiplier = 2;
            }
        }
        if (distance >= 53 && distance <= 59) {
            multiplier = 3;
        }
        if (distance >= 83 && distance <= 91) {
            multiplier = 2;
        }
        if (distance > 91) {
            segmentValue = 0;
        }
        // These bands straddle the ring edges. Together with the sector-edge test they mark throws
        // that may bounce.
        if (distance >= 51 && distance <= 55) {
            bounced = 1;
        }
        if (distance > 57 && distance <= 61) {
            bounced = 1;
        }
        if (distance >= 81 && distance <= 85) {
            bounced = 1;
        }
        if (distance >= 89 && distance <= 93) {
            bounced = 1;
        }
        if (bounced != 0) {
            // A candidate bounces one time in fifty, and never while that player's cooldown runs.
            // A bounced dart scores 0.
            if (GameData.randomInt(50) == 0 && bounceCooldown[turnPlayer] == 0) {
                segmentValue = 0;
                multiplier = 0;
                bouncedDarts[lastDart] = true;
                bounceLeft = GameData.randomInt(2) == 0;
            } else {
                bounced = 0;
                bouncedDarts[lastDart] = false;
            }
        }
        if (bounceCooldown[turnPlayer] > 0) {
            bounceCooldown[turnPlayer]--;
        }
        if (aimCellX == 1 && aimCellY == 1) {
            if (bullOff && gameType != 2) {
                // This overwrites the real score. tickState case 4 must run before normal play
                // reads playerScore.
                playerScore[turnPlayer] = (short) distance;
                // After player 1's bull-off dart, phase 4 decides who starts. After player 0's
                // dart, the turn passes to player 1: the computer aims through phase 8, and a
                // human sees the prompt page.
                if (turnPlayer == 1) {
                    setTurnPhase((byte) 4);
                } else {
                    turnPlayer = 1;
                    if (vsCpu) {
                        setTurnPhase((byte) 8);
                    } else {
                        turnPrompt = true;
                    }
                }
                bouncedDarts[lastDart] = false;
                aimReady = true;
                updateAimPosition();
                if (GameData.randomInt(2) == 0) {
                    baseDir *= -1;
                }
                playSound(sound);
                return;
            }
            // The angle and distance are worked out again for the centre-cell dart, and the sweep
            // restarts from a random point.
            aimAngle = angleOf(curY, curX) / 16 * 256;
            aimAngle += 46080;
            // integer square root (Newton's method)
            int square;
            int root = square = curY * curY + curX * curX;
            if (square > 0) {
                int previous;
                do {
                    previous = root;
                } while ((root = root + square / previous >> 1) < previous && root > 0);
            }
            distance = root;
            curY += 88;
            curX += 71;
            centerX = 88;
            centerY = 71;
            computeTrig(aimAngle / 256);
            curX = 0;
            curY = 0;
            updateAimPosition();
        }
        // Points for this dart: the segment value times the ring multiplier.
        dartPoints[lastDart] = segmentValue * multiplier;
        // Practice counts a hit only when the dart lands in the planned ring of the planned
        // segment. The bull zones need no segment.
        if (gameType == 2) {
            advance = 0;
            bounced = 0;
            bouncedDarts[lastDart] = false;
            boolean success = false;
            if (aimZone <= 1) {
                bouncedDarts[lastDart] = false;
                if (aimZone == 0 && dartPoints[lastDart] == 50 || aimZone == 1 && dartPoints[lastDart] == 25
                        || aimZone == 1 && dartPoints[lastDart] == 50) {
                    playerScore[turnPlayer]++;
                    messageType = 1;
                    success = true;
                    sound = -1;
                } else {
                    messageType = 2;
                }
                setTurnPhase((byte) 5);
            } else if (aimSegment == segment) {
                if (aimZone == 2 && distance > 10 && distance <= 53 || aimZone == 3 && multiplier == 3
                        || aimZone == 4 && distance > 59 && distance <= 83
                        || aimZone == 5 && multiplier == 2) {
                    playerScore[turnPlayer]++;
                    messageType = 0;
                    setTurnPhase((byte) 5);
                    success = true;
                }
                sound = noSound();
            }
            practiceDarts++;
            showHitEffect = success;
            if (!success && aimZone > 1) {
                practiceMiss();
            } else {
                effectType = 0;
            }
            if (!fastForward) {
                playSound(sound);
            }
        } else if (gameType == 0) {
            // 501: the score runs down to zero. The turn running total is kept so that a bust can restore the
            // score from before the turn.
            turnScore += dartPoints[lastDart];
            playerScore[turnPlayer] -= dartPoints[lastDart];
            // Going below 0, reaching 0 without a double, or leaving 1 is a bust, and the turn's
            // points are given back.
            if (playerScore[turnPlayer] < 0 || playerScore[turnPlayer] == 0 && multiplier != 2
                    || playerScore[turnPlayer] == 1) {
                bust = true;
                sound = -1;
                playerScore[turnPlayer] += turnScore;
                messageType = 7;
                message = getString(481);
                setTurnPhase((byte) 6);
            }
            if ((multiplier == 2 || multiplier == 3 || playerScore[turnPlayer] == 0) && !bust) {
                effectType = 0;
                showHitEffect = true;
                if (multiplier == 3) {
                    sound = -1;
                }
            }
            // After the last dart a turn of 100 or more gets a score banner (180 has its own phase
            // 1). Otherwise phase 4 ends the turn.
            if (lastDart >= turnDarts - 1) {
                if (turnScore >= 100 && !bust) {
                    if (turnScore == 180) {
                        setTurnPhase((byte) 1);
                        sound = -1;
                    } else if (turnScore >= 140) {
                        sound = -1;
                        messageType = 5;
                        message = String.valueOf(turnScore);
                        setTurnPhase((byte) 6);
                    } else if (turnScore >= 120) {
                        sound = -1;
                        messageType = 5;
                        message = String.valueOf(turnScore);
                        setTurnPhase((byte) 6);
                    } else if (turnScore >= 100) {
                        sound = -1;
                        messageType = 5;
                        message = String.valueOf(turnScore);
                        setTurnPhase((byte) 6);
                    } else {
                        setTurnPhase((byte) 4);
                    }
                } else if (!bust) {
                    setTurnPhase((byte) 4);
                }
            }
            // Checking out on a double wins the leg, and forceWin does the same. Character 9 has
            // its own winning text.
            if (playerScore[turnPlayer] == 0 && !bust && multiplier == 2 || forceWin) {
                if (vsCpu) {
                    if (turnPlayer == 0) {
                        messageType = 1;
                        message = getString(500);
                    } else {
                        messageType = 0;
                        message = getString(501);
                    }
                    if ((turnPlayer == 0 ? playerOneChar : playerTwoChar) == 9) {
                        message = getString(521);
                    }
                } else {
                    messageType = 1;
                    message = new StringBuffer()
                            .append(playerNames[turnPlayer == 0 ? playerOneChar : playerTwoChar])
                            .append(" ").append(getString(507)).toString();
                }
                legWins[turnPlayer]++;
                sound = -1;
                clearSoftKeys();
                setTurnPhase((byte) 6);
                forceWin = false;
            } else if (turnPlayer == 1 && vsCpu && lastDart < turnDarts - 1 && !bust) {
                // The computer throws its next dart through phase 8.
                setTurnPhase((byte) 8);
            }
            if (bounced != 0) {
                sound = -1;
            }
            if (!fastForward) {
                playSound(sound);
            }
            if (!bust) {
                showHint();
            }
        } else if (gameType == 1) {
            // Count-up: hitting the current number moves the target on by the multiplier, so a
            // double skips one number and a treble two. From 20 on, or past 20, the target becomes
            // the bull (25).
            messageType = 0;
            int hit = 0;
            if (playerScore[turnPlayer] == segmentValue) {
                hit = 1;
                playerScore[turnPlayer] += multiplier;
                sound = noSound();
                if (multiplier == 2 && segmentValue != 25) {
                    sound = -1;
                    messageType = 6;
                    message = getString(490);
                    setTurnPhase((byte) 6);
                } else if (multiplier == 3) {
                    sound = -1;
                    messageType = 6;
                    message = getString(491);
                    setTurnPhase((byte) 6);
                }
                if (segmentValue >= 20 || playerScore[turnPlayer] > 20) {
                    playerScore[turnPlayer] = 25;
                }
                showHitEffect = true;
            }
            if (messageType != 6) {
                setTurnPhase((byte) 6);
                if (hit != 0) {
                    messageType = 10;
                    // The start value of phaseTicks sets how long the phase 6 banner stays, since
                    // it ends past 500. Starting at 490 gives a short pause, and 1024 ends at
                    // once.
                    phaseTicks = 490;
                } else {
                    messageType = 6;
                    phaseTicks = 1024;
                }
            }
            // Once the target is the bull, hitting it wins the leg.
            if (playerScore[turnPlayer] >= 25 || forceWin) {
                showHint();
                if (segmentValue == 25 || segmentValue == 50 || forceWin) {
                    if (vsCpu) {
                        if (turnPlayer == 0) {
                            messageType = 1;
                            message = getString(500);
                        } else {
                            messageType = 0;
                            message = getString(501);
                        }
                    } else {
                        messageType = 1;
                        message = new StringBuffer()
                                .append(playerNames[turnPlayer == 0 ? playerOneChar : playerTwoChar])
                                .append(" ").append(getString(507)).toString();
                    }
                    legWins[turnPlayer]++;
                    sound = -1;
                    setTurnPhase((byte) 6);
                    forceWin = false;
                }
            }
            if (bounced != 0) {
                sound = -1;
            }
            if (!fastForward) {
                playSound(sound);
            }
        }
        // A bounce starts phase 12 and a cooldown of four of that player's darts. A plain miss
        // shows the miss hint while showMissHint is set.
        if (bounced != 0) {
            setTurnPhase((byte) 12);
            bounceCooldown[turnPlayer] = 4;
        } else if (segmentValue == 0 && gameType != 2 && showMissHint) {
            message = getString(522);
            messageType = 9;
            setTurnPhase((byte) 6);
            showMissHint = false;
        }
        // The aim restarts near the cell's side for the next dart.
        resetAim(false);
        advanceDart();
        if (advance != 0) {
            aimReady = true;
        }
    }

    /**
     * The next dart needs nothing more here: fireShot advances the dart index and the phases pass
     * the turn on.
     */
    private void advanceDart() {
    }


    /**
     * Points the aim at the current cell's side of the board: baseAngle is the direction from the
     * board centre in 1/256 degree. For example, cell (0, 1) gives 23040, 90 degrees, to the left.
     * The centre cell restarts the sweep instead.
     */
    private void resetAim(boolean refresh) {
        switch (aimCellY) {
            case 0:
                switch (aimCellX) {
                    case 0:
                        baseAngle = 34560;
                        break;
                    case 1:
                        baseAngle = 46080;
                        break;
                    case 2:
                        baseAngle = 57600;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (aimCellX) {
                    case 0:
                        baseAngle = 23040;
                        break;
                    case 1:
                        curY = 0;
                        curX = 0;
                        updateAimPosition();
                        break;
                    case 2:
                        baseAngle = 69120;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (aimCellX) {
                    case 0:
                        baseAngle = 11520;
                        break;
                    case 1:
                        baseAngle = 0;
                        break;
                    case 2:
                        baseAngle = 80640;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The aim starts 21 degrees (5376 / 256) to one side of baseAngle, chosen at random.
        aimAngle = baseAngle + (GameData.randomInt(2) == 0 ? -5376 : 5376);
        // Each re-aim starts 16 pixels from the centre, moving outwards, with a random sway
        // direction.
        distance = 16;
        radiusStep = 796;
        swayStep = GameData.randomInt(2) == 0 ? 700 : -700;
        // The low 12 bits of currentFlags equal to 1 disable the board refresh on a re-aim.
        if ((currentFlags & 0xfff) != 1 && refresh) {
            addRedraw();
        }
    }

    /**
     * This picks the aim cell from aimSegment and aimZone. Bull targets (types 0 and 1) use
     * the centre cell. Segments are grouped into the eight outer cells by index, with indexes 0, 1
     * and 19 going to the bottom-centre cell. Aim is reset only when the cell actually changes.
     */
    private void aimAtTarget() {
        byte oldColumn = this.aimCellX;
        byte oldRow = this.aimCellY;
        if (gameType == 1) {
            if (playerScore[turnPlayer] != 25) {
                // If the current number is not among the first 20 segment values, aimSegment
                // keeps its old value.
                for (int i = 0; i < 20; i++) {
                    if (playerScore[turnPlayer] == segmentNumbers[i]) {
                        aimSegment = i;
                        aimZone = 4;
                        break;
                    }
                }
            } else {
                aimZone = 0;
            }
            if (turnPlayer == 0 || !vsCpu) {
                turnPhase = 9;
            }
        }
        if (aimZone < 2) {
            this.aimCellY = 1;
            this.aimCellX = 1;
        } else if (aimSegment != 19 && aimSegment > 1) {
            if (aimSegment <= 3) {
                this.aimCellX = 0;
                this.aimCellY = 2;
            } else if (aimSegment <= 6) {
                this.aimCellX = 0;
                this.aimCellY = 1;
            } else if (aimSegment <= 8) {
                this.aimCellY = 0;
                this.aimCellX = 0;
            } else if (aimSegment <= 11) {
                this.aimCellX = 1;
                this.aimCellY = 0;
            } else if (aimSegment <= 13) {
                this.aimCellX = 2;
                this.aimCellY = 0;
            } else if (aimSegment <= 16) {
                this.aimCellX = 2;
                this.aimCellY = 1;
            } else if (aimSegment < 19) {
                this.aimCellY = 2;
                this.aimCellX = 2;
            }
        } else {
            this.aimCellX = 1;
            this.aimCellY = 2;
        }
        if (oldColumn != this.aimCellX || oldRow != this.aimCellY) {
            resetAim(true);
        }
    }

    /**
     * Moves the aim cell with the direction keys inside the 3x3 grid, and re-aims after any move.
     */
    private void moveAim(long keys) {
        int moved = 0;
        if ((keys & 0x40004L) != 0L && aimCellY > 0) {
            moved = 1;
            aimCellY--;
        }
        if ((keys & 0x80100L) != 0L && aimCellY < 2) {
            moved = 1;
            aimCellY++;
        }
        if ((keys & 0x10010L) != 0L && aimCellX > 0) {
            moved = 1;
            aimCellX--;
        }
        if ((keys & 0x20040L) != 0L && aimCellX < 2) {
            moved = 1;
            aimCellX++;
        }
        if (moved == 1) {
            resetAim(true);
        }
    }

    /**
     * Starts phase newPhase with phaseTicks at 0. The banner phases 6 and 10 also measure message
     * and set how long the banner lasts and how it moves.
     */
    private void setTurnPhase(byte newPhase) {
        phaseTicks = 0;
        turnPhase = newPhase;
        if (turnPhase == 6 || turnPhase == 10) {
            if (turnPhase == 6) {
                messageWidth = bannerWidth(message);
            } else {
                messageWidth = measureText(message);
            }
            messageDuration = 36;
            if (messageWidth > 176) {
                if (messageType == 7) {
                    messageDuration = 120;
                } else if (messageType == 12) {
                    messageDuration = 140;
                } else {
                    messageDuration = 50;
                }
                if (turnPhase == 10) {
                    messageDuration = messageWidth / 4;
                }
            }
            if (messageWidth > 176) {
                // Wide text scrolls. For example, width 311 over 50 steps gives a step of (311 -
                // 11) / 50 = 6 pixels.
                messageXStep = (messageWidth - 11) / messageDuration;
                return;
            }
            // Text that fits is centred. For example, width 100 gives x 38.
            messageXStep = 88 - (messageWidth >> 1);
        }
    }

    /**
     * bestOfLegs 3, 5 or 7 needs 2, 3 or 4 legs; any other value means a single leg.
     */
    private int legsToWin() {
        if (bestOfLegs == 3) {
            return 2;
        }
        if (bestOfLegs == 5) {
            return 3;
        }
        if (bestOfLegs == 7) {
            return 4;
        }
        return 1;
    }

    /**
     * Advances the turn phase each step: 0 flight then scoring, 1 the 180 show, 4 end of turn, 5
     * practice hit, 6 banners and leg or match end, 7 and 8 the computer's turn, 9 card slide, 10
     * opening message, 11 practice miss, 12 bounce.
     */
    private void tickState() {
        phaseTicks++;
        switch (turnPhase) {
            case 0:
                if (phaseTicks > 4) {
                    // phaseTicks is set to -1 so that the ++ at the next tick gives 0. The same
                    // pattern is used throughout this switch.
                    phaseTicks = -1;
                    turnPhase = 0;
                    evaluateThrow();
                    if (showHitEffect) {
                        // A hit fires the first third of the particles at the dart's screen
                        // position, in 10-bit fixed point.
                        spawnParticles(dartPosX[lastDart] - aimCellX * 88 << 10, dartPosY[lastDart] - aimCellY * 71 << 10,
                                15000, 30000, effectType, 0, particleSlots / 3, true);
                        showHitEffect = false;
                        return;
                    }
                }
                break;
            case 1:
                // The 180 celebration fires three particle bursts, at ticks 19 and 39 only because
                // the check is phaseTicks <= 30; after 50 ticks it moves to phase 4.
                if (phaseTicks <= 30 && (phaseTicks + 1) % 20 == 0) {
                    int third = particleSlots / 3;
                    spawnParticles(79872, 106496, -17000, 5000, (byte) 1, 0, third, false);
                    spawnParticles(90112, 106496, 17000, 5000, (byte) 0, third, third * 2, true);
                    spawnParticles(100352, 106496, 17000, 5000, (byte) 2, third * 2, particleSlots, false);
                }
                if (phaseTicks > 50) {
                    phaseTicks = -1;
                    setTurnPhase((byte) 4);
                    return;
                }
                break;
            case 4:
                if (phaseTicks > 10) {
                    // This resolves the bull-off: the lower distance throws first. It must run
                    // before bullOff is cleared further down.
                    if ((gameType == 0 || gameType == 1) && bullOff) {
                        if (playerScore[0] <= playerScore[1]) {
                            legStarter = 0;
                            this.turnPlayer = 0;
                        } else {
                            legStarter = 1;
                            this.turnPlayer = 1;
                        }
                        addRedraw();
                    }
                    // 501 passes the turn through resetTurn with nextTurn set.
                    if (gameType == 0) {
                        lastDart = -1;
                        phaseTicks = -1;
                        turnPhase = 0;
                        addRedraw();
                        resetTurn(false, true);
                    } else if (gameType == 1) {
                        resetTurn(false, true);
                        addRedraw();
                        aimAtTarget();
                        turnPrompt = !vsCpu && (!bullOff || this.turnPlayer != 1);
                    }
                    if (bullOff) {
                        bullOff = false;
                        storeProgress();
                        // After the bull-off, 501 aims from the top row.
                        if (gameType == 0) {
                            aimCellY = 0;
                            return;
                        }
                    }
                }
                break;
            case 5:
                // A practice hit with messageType 1, a bull target, adds a life, up to 5. Then
                // comes the next target.
                if (phaseTicks > 30) {
                    lastDart = -1;
                    phaseTicks = -1;
                    turnPhase = 0;
                    if (gameType == 2) {
                        if (messageType == 1) {
                            practiceLives++;
                        }
                        if (practiceLives > 5) {
                            practiceLives = 5;
                        }
                        pickPracticeTarget();
                        messageType = 0;
                        for (byte dart = 0; dart < maxDarts; dart++) {
                            bouncedDarts[dart] = false;
                        }
                    }
                    aimAtTarget();
                    if (gameType == 2) {
                        aimReady = true;
                        return;
                    }
                }
                break;
            case 6:
                // In fast mode, banners other than type 0 expire at once because phaseTicks is
                // pushed past 500.
                if (fastForward && messageType != 0) {
                    phaseTicks = 1024;
                    boardShakeY = 0;
                    boardShakeX = 0;
                }
                if (phaseTicks <= 1 || phaseTicks > 500) {
                    clearSoftKeys();
                }
                // Score banners (type 5) end the turn when they finish.
                if (messageType == 5) {
                    if (phaseTicks > 500) {
                        phaseTicks = -1;
                        messageType = 0;
                        turnPhase = -1;
                        setTurnPhase((byte) 4);
                        return;
                    }
                    break;
                }
                // Hint banners (type 12) re-aim when they finish.
                if (messageType == 12) {
                    if (phaseTicks > 500) {
                        phaseTicks = -1;
                        messageType = 0;
                        turnPhase = -1;
                        aimAtTarget();
                        return;
                    }
                    break;
                }
                if (messageType != 8 && messageType != 9 && messageType != 11) {
                    if (messageType != 6 && messageType != 10) {
                        // Bust banner (type 7): the board shakes for 20 steps, and after 125 steps
                        // the turn passes on.
                        if (messageType == 7) {
                            if (phaseTicks > 125) {
                                phaseTicks = -1;
                                turnPhase = -1;
                                addRedraw();
                                resetTurn(false, true);
                                bust = false;
                                return;
                            }
                            if (phaseTicks < 20) {
                                boardShakeX = (short) GameData.randomInt(3);
                                boardShakeY = (short) GameData.randomInt(3);
                                return;
                            }
                            boardShakeY = 0;
                            boardShakeX = 0;
                            return;
                        }
                    } else if (phaseTicks > 500) {
                        // Count-up banners (types 6 and 10) end the turn after the last dart.
                        // Otherwise they re-aim and play goes on.
                        phaseTicks = -1;
                        messageType = 0;
                        turnPhase = -1;
                        if (lastDart >= turnDarts - 1) {
                            setTurnPhase((byte) 4);
                        } else {
                            aimAtTarget();
                            if (this.turnPlayer == 1 && vsCpu) {
                                setTurnPhase((byte) 8);
                            } else {
                                turnPhase = 0;
                            }
                        }
                    }
                } else if (phaseTicks > 500) {
                    // Miss and bounce banners (types 8, 9 and 11) take a practice life, end the
                    // turn after the last dart, or let the computer throw again.
                    phaseTicks = -1;
                    if (messageType == 11) {
                        if (this.turnPlayer == 0) {
                            this.turnPlayer = 1;
                        } else if (this.turnPlayer == 1) {
                            messageType = 0;
                            setTurnPhase((byte) 4);
                            return;
                        }
                    }
                    messageType = 0;
                    turnPhase = -1;
                    if (gameType == 2) {
                        practiceMiss();
                    } else if (lastDart >= turnDarts - 1) {
                        setTurnPhase((byte) 4);
                    } else if (this.turnPlayer == 1 && vsCpu) {
                        setTurnPhase((byte) 8);
                    }
                }
                // At tick 3 of a win banner, the match end is checked. If either player reached
                // the legs needed, endJingle picks the loss (173) or the win (174) screen. The
                // vsCpu test reduces to vsCpu && turnPlayer != 0.
                if (phaseTicks == 3 && (messageType == 1 || messageType == 0)) {
                    if (gameType != 2) {
                        int legsNeeded = legsToWin();
                        if (this.legWins[0] < legsNeeded && this.legWins[1] < legsNeeded) {
                            if (vsCpu && (!vsCpu || this.turnPlayer != 0)) {
                                playSound(-1);
                            } else {
                                playSound(-1);
                            }
                        } else if (vsCpu && (!vsCpu || this.turnPlayer != 0)) {
                            endJingle = 173;
                        } else {
                            endJingle = 174;
                        }
                    } else {
                        if (messageType == 1) {}
                        playSound(-1);
                    }
                }
                if (phaseTicks > 500) {
                    phaseTicks = -1;
                    turnPhase = -1;
                    bannerTimer = 0;
                    if (gameType == 2) {
                        resetRedraws();
                        addRedraws((byte) 2);
                        clearSoftKeys();
                        dispatchAction(1073741837);
                        clearKeyState();
                        return;
                    }
                    legOver = true;
                    int legsNeeded = legsToWin();
                    if (this.legWins[0] < legsNeeded && this.legWins[1] < legsNeeded) {
                        addRedraw();
                        int previousPlayer = this.turnPlayer;
                        // The starting player alternates each leg. resetTurn is called for the
                        // new starter, and then for the player who just threw if that differs.
                        legStarter = legStarter == 0 ? (byte) 1 : (byte) 0;
                        this.turnPlayer = legStarter;
                        storeProgress();
                        resetTurn(true, false);
                        if (previousPlayer != this.turnPlayer) {
                            this.turnPlayer = previousPlayer;
                            resetTurn(false, true);
                        } else {
                            resetTurn(false, false);
                        }
                        if (gameType == 1) {
                            aimAtTarget();
                            turnPrompt = !vsCpu && previousPlayer != this.turnPlayer;
                        }
                        // Screen 3 shows the legs score until a confirm.
                        setFlagsMasked(3);
                        clearSoftKeys();
                        setSoftKey(322, 1, 0, 1073741850);
                        setSoftKey(0, 2, 0, 0);
                        armSoftKeys(true);
                        resetRedraws();
                        addRedraw();
                        clearKeyState();
                        return;
                    }
                    // The human won the match unless the computer threw the winning dart.
                    playerWonMatch = !vsCpu || vsCpu && this.turnPlayer == 0;
                    // matchType 2 resets legs and bull-off for a new match and counts matches
                    // won by the human.
                    if (matchType == 2) {
                        this.legWins[1] = 0;
                        this.legWins[0] = 0;
                        bullOff = true;
                        storeProgress();
                        hasSavedMatch = false;
                        if (playerWonMatch) {
                            tournamentStage++;
                        }
                    }
                    resetRedraws();
                    addRedraws((byte) 2);
                    clearSoftKeys();
                    // 1073741837 is 0x4000000D, the result screen action.
                    dispatchAction(1073741837);
                    clearKeyState();
                    return;
                }
                break;
            // After 20 steps the computer's card slide ends, and its aiming phase 8 starts on the
            // throw screen.
            case 7:
                if (phaseTicks > 20) {
                    phaseTicks = -1;
                    turnPhase = 6;
                    setFlagsMasked(2);
                    clearKeyState();
                    addRedraw();
                    setTurnPhase((byte) 8);
                    return;
                }
                break;
            // The computer picks its target at step 11 and throws after step 20, or at steps 1 and
            // 3 in skip mode.
            case 8:
                if (fastForward) {
                    if (phaseTicks == 1 && !bullOff) {
                        pickTarget(playerScore[this.turnPlayer]);
                        return;
                    }
                    if (phaseTicks > 2) {
                        phaseTicks = -1;
                        fireShot();
                        return;
                    }
                    break;
                }
                if (phaseTicks == 11 && !bullOff) {
                    pickTarget(playerScore[this.turnPlayer]);
                    return;
                }
                if (phaseTicks > 20) {
                    phaseTicks = -1;
                    fireShot();
                    return;
                }
                break;
            // After 10 steps the card slide phase goes idle, with phaseTicks at -1.
            case 9:
                if (phaseTicks > 10) {
                    phaseTicks = -1;
                    turnPhase = 6;
                    return;
                }
                break;
            // The opening message ends after 1024 steps, or when drawAnimation pushes phaseTicks
            // to 2048.
            case 10:
                if (phaseTicks > 1024) {
                    phaseTicks = -1;
                    turnPhase = 0;
                    return;
                }
                break;
            // After 10 steps a practice life is taken and a new target is set.
            case 11:
                if (phaseTicks > 10) {
                    phaseTicks = -1;
                    practiceLives--;
                    messageType = 0;
                    pickPracticeTarget();
                    aimAtTarget();
                    aimReady = true;
                }
                break;
            // The bounce animation runs 8 steps, fewer in skip mode, then the bounce banner (text
            // 523) follows.
            case 12:
                if (phaseTicks <= 8 && !fastForward) {
                    break;
                }
                phaseTicks = -1;
                message = getString(523);
                if (messageType != 11) {
                    messageType = 8;
                }
                setTurnPhase((byte) 6);
                return;
            default:
                break;
        }
    }
    public short angle;
    public byte[] bannerGlyphWidths;
    public int[] bannerGlyphStarts;
    public int fireCooldown;

    /**
     * Draws the current phase's animation over the match screen. A phase past 500 steps counts as
     * done and draws nothing.
     */
    private void drawAnimation(Graphics graphics) {
        if (this.phaseTicks > 500) {
            return;
        }
        switch (this.turnPhase) {
        case 10: {
            graphics.setColor(0);
            graphics.fillRect(0, (208 + this.lineHeight - 45) / 2, 176, 45);
            int textX;
            if (this.messageWidth > 176) {
                // Wider messages scroll left by messageXStep pixels per tick. Once the text is fully
                // off the left edge, the value 2048 ends the animation.
                if ((textX = this.messageXStep * 30 - this.phaseTicks * this.messageXStep) < -this.messageWidth) {
                    this.phaseTicks = 2048;
                }
            }
            else {
                textX = this.messageXStep;
                if (this.phaseTicks > 30) {
                    this.phaseTicks = 2048;
                }
            }
            this.drawText(graphics, this.message, textX, 104, 20);
            break;
        }
        case 0:
        case 12: {
            // The dart in flight, moved from whole-board to screen coordinates.
            int spriteX = this.dartPosX[this.lastDart] - this.aimCellX * 88;
            int spriteY = this.dartPosY[this.lastDart] - this.aimCellY * 71;
            final int sprite = this.spriteFor(this.turnPlayer, (byte)0);
            if (this.turnPhase == 0) {
                // phaseTicks 0 to 4 is the flight frame.
                this.drawDart(graphics, spriteX, spriteY, (byte)this.phaseTicks, sprite);
                break;
            }
            // In phase 12 the sprite slides 11 px per tick sideways and 22 px per tick down over
            // two ticks. The sideways direction comes from bounceLeft.
            final int step = this.phaseTicks * 11;
            if (this.phaseTicks < 2) {
                this.drawDart(graphics, spriteX + step * (this.bounceLeft ? -1 : 1), spriteY + (step << 1), (byte)(2 - this.phaseTicks), sprite);
                break;
            }
            break;
        }
        case 7:
        case 9: {
            // For steps 0 to 5 the other player's card slides left off screen at 10 pixels per
            // step. During steps 6 to 10 the current player's card slides back in to x 2.
            int cardX = 0;
            int player;
            if (this.phaseTicks <= 5) {
                cardX = 2 - this.phaseTicks * 10;
                player = (this.turnPlayer == 0) ? 1 : 0;
            }
            else {
                if (this.phaseTicks <= 10) {
                    cardX = 2 - (5 - (this.phaseTicks - 5)) * 10;
                }
                else {
                    cardX = 2;
                }
                player = this.turnPlayer;
            }
            // With messageType 0 the swap is skipped and the active player's card is drawn in place.
            if (this.messageType == 0) {
                player = this.turnPlayer;
                cardX = 2;
            }
            this.drawPlayerCard(graphics, cardX, 2, (player == 0) ? this.playerOneChar : this.playerTwoChar, 0, this.scoreText(player));
            graphics.setClip(0, 0, 176, 208);
            break;
        }
        case 8: {
            if (this.phaseTicks < 10) {}
            break;
        }
        // The 180 show: the first picture grows in three clipped steps, then the second picture
        // holds until step 40 and slides left 25 pixels per step.
        case 1: {
            final int glyph = GameData.imageSlot[78];
            final int glyph2 = GameData.imageSlot[68];
            if (this.phaseTicks < 2) {
                final int offsetX = 0;
                graphics.setClip(79, 95, 19, 19);
                graphics.drawImage(GameData.imageFrames[glyph][0], 79, 95, 20);
            }
            else if (this.phaseTicks < 4) {
                final int offsetX = 0;
                graphics.setClip(75, 80, 26, 48);
                graphics.drawImage(GameData.imageFrames[glyph][0], 75, 61, 20);
            }
            else if (this.phaseTicks < 6) {
                final int offsetX = 0;
                graphics.setClip(54, 68, 68, 67);
                graphics.drawImage(GameData.imageFrames[glyph][0], 22, 68, 20);
            }
            else if (this.phaseTicks < 40) {
                final int offsetX = 0;
                graphics.setClip(28, 73, 120, 63);
                graphics.drawImage(GameData.imageFrames[glyph2][0], 28, 73, 20);
            }
            else if (this.phaseTicks < 50) {
                final int offsetX = 28 - (this.phaseTicks - 40) * 25;
                graphics.setClip(offsetX, 73, 120, 63);
                graphics.drawImage(GameData.imageFrames[glyph2][0], offsetX, 73, 20);
            }
            break;
        }
        case 5: {
            graphics.setColor(0);
            graphics.fillRect(0, (208 + this.lineHeight - 45) / 2, 176, 45);
            String s = this.getString(502);
            // The default text is 502. messageType 1 with fewer than 5 lives selects 503, and
            // messageType 2 selects 504.
            if (this.messageType == 1 && this.practiceLives < 5) {
                s = this.getString(503);
            }
            else if (this.messageType == 2) {
                s = this.getString(504);
            }
            this.drawText(graphics, s, 88, 104, 17);
            break;
        }
        case 6: {
            if (this.messageType == 10) {
                break;
            }
            int bandY = 0;
            graphics.setColor(0);
            final Image image = GameData.imageFrames[GameData.imageSlot[88]][0];
            final int centerY = 104 + (image.getHeight() >> 1);
            int clipHeight;
            // The black band opens over the first 5 ticks (height grows 9 px per tick), stays 45
            // px tall, then collapses after messageDuration.
            if (this.phaseTicks < 5) {
                clipHeight = this.phaseTicks * 9;
                bandY = centerY - (clipHeight >> 1);
            }
            else if (this.phaseTicks >= this.messageDuration) {
                clipHeight = 45 - (this.phaseTicks - this.messageDuration) * 9;
                bandY = centerY - (clipHeight >> 1);
            }
            else {
                bandY = centerY - 22;
                clipHeight = 45;
            }
            graphics.setClip(0, bandY, 176, clipHeight);
            graphics.fillRect(0, bandY, 176, clipHeight);
            int textX;
            if (this.messageWidth > 176) {
                // Text wider than the 176-pixel screen scrolls left by messageXStep pixels per tick,
                // starting at messageXStep*20.
                textX = this.messageXStep * 20 - this.phaseTicks * this.messageXStep;
            }
            else {
                textX = this.messageXStep;
            }
            final int baseY = centerY - (image.getHeight() >> 1);
            for (int index = 0; index < this.message.length(); ++index) {
                int waveY = 0;
                if (this.messageType != 0 && this.messageType != 7 && this.messageType != 8 && this.messageType != 9) {
                    // Phase is built in 10-bit fixed point: text position over the 176-pixel width
                    // plus time over 15 ticks, halved and scaled to 720; computeTrig is expected
                    // to leave the result in sinValue.
                    this.computeTrig(((textX << 10) / 176 + (this.phaseTicks << 10) / 15) / 2 * 720 >> 10);
                    // Guards the division on the next line; a zero or negative messageDuration would
                    // otherwise divide by zero or flip the wave's sign.
                    if (this.messageDuration <= 0) {
                        this.messageDuration = 1;
                    }
                    // Wave amplitude fades linearly from 11 pixels at time 0 to 0 at messageDuration,
                    // in 10-bit fixed point. For example, with messageDuration 20 and time 10,
                    // (10<<10)/20*11>>10 is 5, then scaled by sinValue>>10.
                    waveY = this.sinValue * ((this.messageDuration - this.phaseTicks << 10) / this.messageDuration * 11 >> 10) >> 10;
                }
                else if (this.phaseTicks < 20) {
                    final int spread;
                    waveY = GameData.randomInt(spread = (20 - this.phaseTicks) * 2) - (spread >> 1);
                }
                final char ch;
                if ((ch = this.message.charAt(index)) == ' ') {
                    // A space advances 10 pixels, as bannerWidth counts it.
                    textX += 10;
                }
                else {
                    // map the character to its glyph in the font strip
                    int glyphIndex;
                    if ((glyphIndex = ch - 'A') < 0) {
                        glyphIndex = ch - '0' + 26;
                    }
                    else if (glyphIndex > 25) {
                        if (ch == '+') {
                            glyphIndex = 36;
                        }
                        else if ('\'' == ch) {
                            glyphIndex = 37;
                        }
                        else if (ch == '\u00c9') {
                            glyphIndex = 38;
                        }
                        else if (ch == '\u00dc') {
                            glyphIndex = 40;
                        }
                        else {
                            glyphIndex = 39;
                        }
                    }
                    if (glyphIndex >= 0 && glyphIndex < this.bannerGlyphWidths.length) {
                        graphics.setClip(textX, bandY, this.bannerGlyphWidths[glyphIndex], clipHeight);
                        graphics.drawImage(image, textX - this.bannerGlyphStarts[glyphIndex], baseY + waveY, 20);
                        textX += this.bannerGlyphWidths[glyphIndex];
                        // Glyph 0 is followed by 2 extra pixels.
                        if (glyphIndex == 0) {
                            textX += 2;
                        }
                    }
                }
            }
            // Ending the animation means pushing phaseTicks past 500, which drawAnimation
            // treats as finished. Scrolling text ends 5 ticks after messageDuration; text that fits on
            // screen ends after 40 ticks.
            if (this.messageWidth > 176) {
                if (this.phaseTicks >= this.messageDuration + 5) {
                    this.phaseTicks = 1000;
                    break;
                }
                break;
            }
            else {
                if (this.phaseTicks >= 40) {
                    this.phaseTicks = 1000;
                    break;
                }
                break;
            }
        }
        case 11: {
            // A blinking marker appears on even ticks below 10, placed 21 px apart per life.
            if (this.phaseTicks < 10 && this.phaseTicks % 2 == 0 && this.practiceLives > 0) {
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[138]][0], 60 + (this.practiceLives - 1) * 21, 4, 20);
            }
            this.sleep(10L);
            break;
        }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Parks every particle off screen, at x -1 and y 308 pixels in 10-bit units, with no speed,
     * and stops the timer.
     */
    private void clearEffects() {
        for (int i = 0; i < this.particleSlots; ++i) {
            this.particleX[i] = -1024;
            this.particleY[i] = 315392;
            this.particlePrevX[i] = this.particleX[i];
            this.particlePrevY[i] = this.particleY[i];
            this.particleVX[i] = 0;
            this.particleVY[i] = 0;
            this.particleColor[i] = 0;
        }
        this.particleTimer = -1;
    }

    /**
     * Fills slots from to to-1 with particles at (x, y) in 10-bit fixed point. centered spreads
     * the speeds both ways, otherwise they are positive only. Both are then halved (times 512,
     * shifted right by 10).
     */
    private void spawnParticles(final int x, final int y, final int spreadX, final int spreadY, final byte color, int from, final int to, boolean centered) {
        // The bounds check allows from up to particleSlots, so the caller must keep to within
        // particleSlots.
        if (to < 0 || from > this.particleSlots) {
            return;
        }
        // 1000 steps is long enough for the particles to fall off screen.
        this.particleTimer = 1000;
        while (from < to) {
            this.particleX[from] = x;
            this.particleY[from] = y;
            if (centered) {
                this.particleVX[from] = GameData.randomInt(spreadX) - spreadX / 2;
                this.particleVY[from] = GameData.randomInt(spreadY) - spreadY / 2;
            }
            else {
                this.particleVX[from] = GameData.randomInt(spreadX);
                this.particleVY[from] = GameData.randomInt(spreadY);
            }
            this.particleVX[from] = this.particleVX[from] * 512 >> 10;
            this.particleVY[from] = this.particleVY[from] * 512 >> 10;
            this.particleColor[from] = color;
            this.particleFrame[from] = (byte)GameData.randomInt(3);
            ++from;
        }
    }

    /**
     * Each tick moves every particle by its velocity and adds 300 to the vertical velocity as
     * gravity. The previous position is kept in particlePrevX and particlePrevY. The sprite frame flips between
     * 0 and 1 every other tick.
     */
    private void updateParticles() {
        --this.particleTimer;
        boolean toggle = false;
        if (this.particleTimer % 2 == 0) {
            toggle = true;
        }
        for (byte index = 0; index < this.particleSlots; ++index) {
            this.particlePrevX[index] = this.particleX[index];
            this.particlePrevY[index] = this.particleY[index];
            this.particleX[index] += this.particleVX[index];
            this.particleY[index] += this.particleVY[index];
            this.particleVY[index] += 300;
            if (toggle) {
                ++this.particleFrame[index];
                if (this.particleFrame[index] > 1) {
                    this.particleFrame[index] = 0;
                }
            }
        }
    }

    /**
     * Draws picture 498 or 508 for each particle, according to its frame, centred on its position
     * (shifted right by 10 from fixed point).
     */
    private void drawParticles(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        for (byte index = 0; index < this.particleSlots; ++index) {
            if (this.particleColor[index] == 0) {
                graphics.setColor(16777215);
            }
            else if (this.particleColor[index] == 1) {
                graphics.setColor(16724787);
            }
            else {
                graphics.setColor(3407667);
            }
            Image image = null;
            if (this.particleFrame[index] == 0) {
                image = GameData.imageFrames[GameData.imageSlot[498]][0];
            }
            if (this.particleFrame[index] == 1) {
                image = GameData.imageFrames[GameData.imageSlot[508]][0];
            }
            if (image != null) {
                graphics.drawImage(image, this.particleX[index] >> 10, this.particleY[index] >> 10, 3);
            }
        }
    }

    /**
     * Every tenth dart forces aim zone 1. Otherwise a row of probabilityTable is picked by
     * practiceDarts/10, capped at row 9, with 4 entries per row.
     */
    private void pickPracticeTarget() {
        if ((this.practiceDarts + 1) % 10 == 0) {
            this.aimZone = 1;
        }
        else {
            final int previous = this.aimSegment;
            // pick a new value that is more than 2 steps away on a ring of 20
            int distance;
            do {
                this.aimSegment = GameData.randomInt(20);
                if ((distance = Math.abs(previous - this.aimSegment)) > 10) {
                    distance = 20 - distance;
                }
            } while (distance <= 2);
            int roll = GameData.randomInt(100);
            int row;
            if ((row = this.practiceDarts / 10) > 9) {
                row = 9;
            }
            final int base = row << 2;
            // The zone odds are cumulative percentages. For example, a row of 40, 30, 20 gives
            // zone 4 for rolls below 40, zone 2 below 70, zone 5 below 90, and zone 3 otherwise.
            if (roll < this.probabilityTable[base + 0]) {
                this.aimZone = 4;
            }
            else if (roll < this.probabilityTable[base + 0] + this.probabilityTable[base + 1]) {
                this.aimZone = 2;
            }
            else if (roll < this.probabilityTable[base + 0] + this.probabilityTable[base + 1] + this.probabilityTable[base + 2]) {
                this.aimZone = 5;
            }
            else {
                this.aimZone = 3;
            }
        }
        // Each aim zone maps to a [zoneInner, zoneOuter) range. The ranges are contiguous, so
        // each one's start equals the previous one's end.
        switch (this.aimZone) {
        case 0: {
            zoneInner = 0;
            zoneOuter = 5;
            break;
        }
        case 1: {
            zoneInner = 5;
            zoneOuter = 10;
            break;
        }
        case 2: {
            zoneInner = 10;
            zoneOuter = 53;
            break;
        }
        case 3: {
            zoneInner = 53;
            zoneOuter = 59;
            break;
        }
        case 4: {
            zoneInner = 59;
            zoneOuter = 83;
            break;
        }
        case 5: {
            zoneInner = 83;
            zoneOuter = 91;
            break;
        }
        }
        // Each new practice target also flips the sway direction.
        this.reverseStep();
    }

    /**
     * One step of match screens 0 to 3. The prompt page swallows a key, '0' opens pause screen
     * 124, and confirm skips the computer or a banner. Then the screen's own logic runs.
     */
    private void processInput(final long time, int state, final long keys) {
        // While turnPrompt is set, input is swallowed until some key is pressed; that press only clears
        // the flag and the key state.
        if (this.turnPrompt) {
            if (keys == 0L) {
                return;
            }
            this.turnPrompt = false;
            this.clearKeyState();
            return;
        }
        // Key '0' (bit 0) opens screen 124 with a single soft key back to the match (1073741826 is
        // 0x40000002).
        if ((keys & 0x1L) != 0x0L) {
            this.loadEntry(124);
            this.resetRedraws();
            this.addRedraw();
            this.clearSoftKeys();
            this.setSoftKey(322, 1, 0, 1073741826);
            this.setSoftKey(0, 2, 0, 0);
            this.armSoftKeys(true);
        }
        boolean confirm = (keys & 0x100020L) != 0x0L;
        // Confirm during the computer's turn or a banner acts as the skip key (1073741841 is
        // 0x40000011).
        if ((this.vsCpu && this.turnPlayer == 1) || (this.phaseTicks < 1024 && this.turnPhase == 6)) {
            if (confirm && state != 3) {
                this.dispatchAction(1073741841);
            }
        }
        // Confirm also ends the opening message at once and is used up by it.
        if (this.phaseTicks < 1024 && this.turnPhase == 10 && confirm) {
            this.phaseTicks = -1;
            this.turnPhase = 0;
            confirm = false;
        }
        switch (state) {
        // Screen 0 is the entry step. It picks the first real screen for the game type and starts
        // the opening message or the computer's turn.
        case 0: {
            // This is true for a tournament outside the bull-off, so a resumed match goes straight
            // to the aim-cell screen.
            if (this.matchType == 2 && (this.matchType != 2 || !this.bullOff)) {
                this.showMatchScreen(1);
                this.resetRedraws();
                if (this.gameType == 0) {
                    this.resetAim(true);
                }
                else if (this.gameType == 1) {
                    this.aimAtTarget();
                }
                if (this.legStarter == 1) {
                    this.pickTarget(this.playerScore[this.turnPlayer]);
                    this.fastForward = false;
                    this.setTurnPhase((byte)7);
                    break;
                }
                break;
            }
            else if (this.gameType == 2) {
                this.pickPracticeTarget();
                this.aimAtTarget();
                this.showMatchScreen(2);
                this.addRedraw();
                break;
            }
            else if (this.gameType == 1) {
                this.showMatchScreen(2);
                this.resetAim(true);
                this.message = GameData.randomInt(3) == 0 ? this.getString(550) : GameData.randomInt(2) == 0 ? this.getString(551) : this.getString(552);
                this.setTurnPhase((byte)10);
                break;
            }
            else if (this.gameType == 0) {
                this.showMatchScreen(2);
                this.resetAim(true);
                this.message = GameData.randomInt(3) == 0 ? this.getString(550) : GameData.randomInt(2) == 0 ? this.getString(551) : this.getString(552);
                this.setTurnPhase((byte)10);
                this.resetRedraws();
                break;
            }
            break;
        }
        // Aim-cell screen: a human's confirm moves to the throw screen. Phases still run here, and
        // the direction keys move the cell.
        case 1: {
            if (confirm && (!this.vsCpu || this.turnPlayer == 0)) {
                this.phaseTicks = -1;
                this.turnPhase = 0;
                this.setFlagsMasked(2);
                this.finishLoad();
                this.clearSoftKeys();
                this.resetAim(true);
            }
            if (this.phaseTicks >= 0) {
                this.tickState();
            }
            this.moveAim(keys);
            break;
        }
        // Throw screen: phases run while one is active or while a dart is resolving. Otherwise
        // confirm throws (humans only) and the aim animates.
        case 2: {
            if (this.phaseTicks >= 0 || !this.aimReady) {
                this.tickState();
            }
            else {
                if (this.fireCooldown > 0) {
                    --this.fireCooldown;
                }
                // fireCooldown is a cooldown of 5 frames between shots.
                if (confirm && this.fireCooldown <= 0) {
                    if (this.vsCpu) {
                        if (this.vsCpu && this.turnPlayer == 0) {
                            this.aimReady = false;
                            // allowCatchUp off stops accumulateTicks from running a second step in
                            // the frame of the throw.
                            this.allowCatchUp = false;
                            this.fireShot();
                            this.fireCooldown = 5;
                        }
                    }
                    else {
                        this.aimReady = false;
                        this.allowCatchUp = false;
                        this.fireShot();
                        this.fireCooldown = 5;
                    }
                }
                else {
                    if (!this.bullOff && this.aimReady && this.gameType != 1 && this.gameType != 2) {
                        this.moveAim(keys);
                    }
                    this.updateFrame(time);
                    if (this.gameType == 1 || this.gameType == 2) {
                        // angle cycles 0..360 in 15-degree steps, only in gameType modes 1 and
                        // 2.
                        if (this.angle < 360) {
                            this.angle += 15;
                        }
                        else {
                            this.angle = 0;
                        }
                    }
                }
            }
            if (this.particleTimer >= 0) {
                this.updateParticles();
                break;
            }
            break;
        }
        // Confirm leaves the leg score for the next turn's screen: throw screen 2 for the
        // count-up, aim-cell screen 1 otherwise.
        case 3: {
            if (confirm) {
                if (this.gameType == 1) {
                    this.setFlagsMasked(2);
                }
                else {
                    this.setFlagsMasked(1);
                }
                this.curtainTicks = 0;
                this.resetRedraws();
                this.addRedraw();
                break;
            }
            break;
        }
        }
    }

    /**
     * Returns text 479 for every language.
     */
    private String pluralSuffix() {
        this.languageCodes[this.languageIndex].compareTo("it");
        return this.getString(479);
    }

    /**
     * Paints match screen 1 (the whole board with the 3x3 cell grid), 2 (the zoomed board with
     * aim, darts and status) or 3 (the leg score).
     */
    private void drawMatchScreen(final Graphics graphics, int screen) {
        final Graphics beginPaint = this.beginPaint(graphics);
        switch (screen) {
        case 1: {
            if (!this.noRedrawPending()) {
                beginPaint.setClip(0, 0, 176, 208);
                this.drawBackground(beginPaint);
                beginPaint.drawImage(GameData.imageFrames[this.boardImage][0], 88, 104, 3);
            }
            graphics.setColor(16777215);
            // The selected 40-pixel cell of the grid is outlined while a human aims.
            if (this.turnPlayer == 0 || !this.vsCpu) {
                graphics.drawRect(27 + 40 * this.aimCellX, 43 + 40 * this.aimCellY, 40, 40);
                graphics.drawRect(28 + 40 * this.aimCellX, 44 + 40 * this.aimCellY, 40, 40);
                graphics.drawRect(27 + 40 * this.aimCellX, 43 + 40 * this.aimCellY, 41, 41);
            }
            if ((this.phaseTicks < 0 || (this.turnPhase != 9 && this.turnPhase != 7)) && this.gameType != 2) {
                this.drawPlayerCard(graphics, 2, 2, (this.turnPlayer == 0) ? this.playerOneChar : this.playerTwoChar, 0, this.scoreText(this.turnPlayer));
            }
            else {
                this.drawAnimation(graphics);
            }
            final int width = GameData.imageFrames[GameData.imageSlot[388]][0].getWidth();
            for (byte b = 0; b < 176 / width; ++b) {
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[398]][0], b * width, 208, 36);
            }
            graphics.drawImage(GameData.imageFrames[GameData.imageSlot[388]][0], 0, 208, 36);
            graphics.drawImage(GameData.imageFrames[GameData.imageSlot[408]][0], 176, 208, 40);
            break;
        }
        case 2: {
            // The shake offsets are added for this frame and taken back after the drawing.
            this.drawOffsetX += this.boardShakeX;
            this.drawOffsetY += this.boardShakeY;
            if (!this.noRedrawPending()) {
                beginPaint.setClip(0, 0, 176, 208);
                this.drawBackground(beginPaint);
                this.drawBoardQuarters(beginPaint);
            }
            if (this.phaseTicks < 0 && (this.turnPlayer == 0 || (this.turnPlayer == 1 && !this.vsCpu))) {
                this.drawAim(graphics);
            }
            if (this.particleTimer >= 0) {
                this.drawParticles(graphics);
            }
            this.drawShots(graphics);
            this.drawStatusBar(graphics);
            this.drawOffsetX -= this.boardShakeX;
            this.drawOffsetY -= this.boardShakeY;
            if (this.phaseTicks >= 0) {
                this.drawAnimation(graphics);
                break;
            }
            break;
        }
        // Leg score: legs setting, both players' legs, and the stage out of 5 in a tournament.
        case 3: {
            if (this.redrawCount > 0) {
                beginPaint.setClip(0, 0, 176, 208);
                this.drawBackground(beginPaint);
                this.drawFramedBox(beginPaint, 5, 50, 166, 122);
            }
            int y;
            if (this.matchType == 2) {
                y = 111 - this.lineHeight * 2;
            }
            else {
                y = 111 - this.lineHeight * 3 / 2;
            }
            this.drawText(graphics, new StringBuffer().append(this.bestOfLegs).append(" ").append(this.getString(472)).append(this.pluralSuffix()).toString(), 88, y, 17);
            y += this.lineHeight;
            this.drawText(graphics, new StringBuffer().append(this.getString(533)).append(" - ").append(this.legWins[0]).toString(), 88, y, 17);
            y += this.lineHeight;
            this.drawText(graphics, new StringBuffer().append(this.getString(this.vsCpu ? 535 : 534)).append(" - ").append(this.legWins[1]).toString(), 88, y, 17);
            y += this.lineHeight;
            if (this.matchType == 2) {
                this.drawText(graphics, new StringBuffer().append(this.getString(488)).append(" ").append(this.tournamentStage).append("/5").toString(), 88, y, 17);
                break;
            }
            break;
        }
        }
    }

    /** The splash: the background colour with the image centred on it. */
    private void drawBackground(Graphics graphics, Image image, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
        if (image != null) {
            graphics.drawImage(image, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
    }


    /**
     * Tiles image 418 over the screen. The loops run one extra row and column so partial tiles
     * fill the edges.
     */
    private void drawBackground(final Graphics graphics) {
        final int width = GameData.imageFrames[GameData.imageSlot[418]][0].getWidth();
        final int height = GameData.imageFrames[GameData.imageSlot[418]][0].getHeight();
        int offset = 0;
        final int columns = 176 / width;
        final int rows = 208 / height;
        for (int i = 0; i <= columns; ++i) {
            for (int j = 0; j <= rows; ++j) {
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[418]][0], i * width + offset, j * height + offset, 20);
            }
        }
    }

    /**
     * Draws the neighbouring quadrant pictures around the current cell. Which corners get drawn
     * depends on the cell's edge position in the 3x3 grid, and the anchor constants pick the
     * corner each sprite attaches to.
     */
    private void drawBoardQuarters(final Graphics graphics) {
        switch (this.aimCellX) {
        case 0: {
            switch (this.aimCellY) {
            case 0: {
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[0]][0], 177 + this.drawOffsetX, 208 + this.drawOffsetY, 40);
                break;
            }
            case 1: {
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[0]][0], 177 + this.drawOffsetX, 137 - this.drawOffsetY, 40);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[2]][0], 177 + this.drawOffsetX, 137 - this.drawOffsetY, 24);
                break;
            }
            case 2: {
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[2]][0], 177 + this.drawOffsetX, 66 - this.drawOffsetY, 24);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[0]][0], 177 + this.drawOffsetX, 66 - this.drawOffsetY, 40);
                break;
            }
            }
            break;
        }
        case 1: {
            switch (this.aimCellY) {
            case 0: {
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[0]][0], 89 + this.drawOffsetX, 208 + this.drawOffsetY, 40);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[1]][0], 89 + this.drawOffsetX, 208 + this.drawOffsetY, 36);
                break;
            }
            case 1: {
                // The centre cell puts all four quarters around (88, 137), the same centre
                // placeBoardCenter gives for cell (1, 1).
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[0]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 40);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[1]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 36);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[2]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 24);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[3]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 20);
                break;
            }
            case 2: {
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[2]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 24);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[3]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 20);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[0]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 40);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[1]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 36);
                break;
            }
            }
            break;
        }
        case 2: {
            switch (this.aimCellY) {
            case 0: {
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[1]][0], -this.drawOffsetX, 208 + this.drawOffsetY, 36);
                break;
            }
            case 1: {
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[1]][0], -this.drawOffsetX, 137 - this.drawOffsetY, 36);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[3]][0], -this.drawOffsetX, 137 - this.drawOffsetY, 20);
                break;
            }
            case 2: {
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[3]][0], -this.drawOffsetX, 66 - this.drawOffsetY, 20);
                graphics.drawImage(GameData.imageFrames[this.quarterSlots[1]][0], -this.drawOffsetX, 66 - this.drawOffsetY, 36);
                break;
            }
            }
            break;
        }
        }
    }
    public boolean loaded;
    public int life;
    public int lifeMax;
    public int stage;
    public int updateIntervalTicks;
    public short[] itemPrices;
    public int iconIndex;
    public static byte defaultFont;
    public static byte figureFont;
    public int[] screenTable;
    public int defaultVolume;
    public boolean loaderQueued;
    private int pendingFlags;
    private boolean flagsDirty;
    public long heldKeys;
    public long releasedKeys;
    public long pressedKeys;
    private int[] codes;
    private int codeCount;
    public boolean softKeysArmed;
    private Graphics cachedGraphics;

    /**
     * Empty during the bull-off, when playerScore holds distances rather than scores.
     */
    private String scoreText(int playerNo) {
        if (bullOff) {
            return "";
        }
        return String.valueOf(playerScore[playerNo]);
    }

    /**
     * Draws a 52 by 62 card with frame portrait of the icon strip and a caption below. cardStyle
     * bits: 1 arrows (with 2 the selection frame), 2 side pictures (4 picks the variant), 8
     * another frame, 16 greyed out.
     */
    private void drawPlayerCard(Graphics g, int cardLeft, int cardTop, byte portrait, int cardStyle, String caption) {
        Image icon = GameData.imageFrames[iconIndex][0];
        g.setColor(0xffffff);
        if ((currentFlags & 0xfff) == 1) {
            g.fillRect(cardLeft, cardTop, 52, 62);
            // The icon strip holds 47-pixel frames side by side; the clip shows frame portrait only.
            g.setClip(cardLeft + 2 - 0, cardTop + 2 - 0, 47, 47);
            g.drawImage(icon, cardLeft + 2 - (portrait * 47) - 0, cardTop + 2 - 0, 20);
        } else {
            g.fillRect(cardLeft, cardTop, 52, 62);
            g.setClip(cardLeft + 2, cardTop + 2, 47, 47);
            g.drawImage(icon, cardLeft + 2 - (portrait * 47), cardTop + 2, 20);
        }
        // Bit 16 greys the whole card, to mark a player not being picked yet.
        if ((cardStyle & 16) != 0) {
            g.setColor(6710886);
            g.fillRect(cardLeft, cardTop, 52, 62);
        }
        g.setClip(0, 0, 176, 208);
        int captionX = cardLeft + 26;
        drawTextWithFont(g, caption, captionX, cardTop + 62 + 2, 33, figureFont);
        g.setClip(0, 0, 176, 208);
        // Arrows tick the flash counter each time they are drawn.
        if ((cardStyle & 1) != 0) {
            if ((cardStyle & 2) != 0) {
                drawIcon(g, 641, cardLeft, cardTop - 15, 24);
                drawIcon(g, 651, cardLeft, cardTop, 36);
                drawIcon(g, 661, cardLeft + 52, cardTop, 20);
                drawIcon(g, 671, cardLeft, cardTop + 62, 20);
                if ((cardStyle & 4) != 0) {
                    drawIcon(g, 631, cardLeft - 3, cardTop - 15, 36);
                } else {
                    drawIcon(g, 691, cardLeft - 5, cardTop - 15, 36);
                }
            }
            // Each arrow flashes only while its phase bit is set, switching pictures every 16
            // frames of the counter.
            if ((flashPhase & 1) == 0 || (flashCounter & 16) != 0) {
                drawIcon(g, 711, 30, 158, 17);
            } else {
                drawIcon(g, 731, 30, 156, 17);
            }
            if ((flashPhase & 2) == 0 || (flashCounter & 16) != 0) {
                drawIcon(g, 721, 150, 158, 17);
            } else {
                drawIcon(g, 741, 150, 156, 17);
            }
            tickFlash();

        } else if ((cardStyle & 2) != 0) {
            if ((cardStyle & 4) != 0) {
                g.drawImage(GameData.imageFrames[GameData.imageSlot[548]][0], cardLeft, cardTop - 3, 24);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[568]][0], cardLeft, cardTop, 36);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[538]][0], cardLeft, cardTop + 62, 20);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[588]][0], cardLeft + 52, cardTop - 3, 20);
            } else {
                g.drawImage(GameData.imageFrames[GameData.imageSlot[688]][0], cardLeft - 3, cardTop + 62, 20);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[598]][0], cardLeft + 52, cardTop, 20);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[558]][0], cardLeft, cardTop, 24);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[578]][0], cardLeft - 3, cardTop, 36);
            }
        } else if ((cardStyle & 8) != 0) {
            g.drawImage(GameData.imageFrames[GameData.imageSlot[608]][0], cardLeft, cardTop, 24);
            g.drawImage(GameData.imageFrames[GameData.imageSlot[618]][0], cardLeft + 52, cardTop, 20);
            g.drawImage(GameData.imageFrames[GameData.imageSlot[628]][0], cardLeft - 3, cardTop, 36);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Counts flashCounter down. At 0 a running flash ends and the counter waits 255 steps, after
     * which resetFlash starts a new flash of both arrows.
     */
    private void tickFlash() {
        short s = --this.flashCounter;
        this.flashCounter = s;

        if (s > 0) {
            return;
        }
        if (this.flashPhase != 0) {
            this.flashPhase = 0;
            this.flashCounter = 255;
        } else {
            resetFlash();
        }
    }

    /**
     * Draws the match status: dart slots and the player card in matches, score and lives in
     * practice, the throw-time bar for humans while option 3 is 1, and each dart's points in 501.
     */
    private void drawStatusBar(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (gameType != 2) {
            if (!bullOff) {
                int width = 59;
                Image playerIcon = GameData.imageFrames[GameData.imageSlot[this.spriteFor(this.turnPlayer, (byte) 1) + 7]][0];
                Image slotIcon = GameData.imageFrames[GameData.imageSlot[128]][0];
                // Three slots from x 59. Waiting darts show the player's dart icon, and spent
                // darts an empty slot in 501. The dart in flight is revealed from the top.
                for (byte b = 0; b < 3; b = (byte) (b + 1)) {
                    if (b == this.lastDart && phaseTicks >= 0 && turnPhase == 0) {
                        // The highlighted slot's player icon is clipped from a moving top edge;
                        // phaseTicks 2 reveals the lower half, 4 nothing.
                        int height = ((slotIcon.getHeight() * ((phaseTicks << 10) / 4)) >> 10);
                        if (gameType == 0) {
                            g.drawImage(slotIcon, width, 4, 20);
                        }
                        g.setClip(width, height + 4, slotIcon.getWidth(), slotIcon.getHeight());
                        g.drawImage(playerIcon, width, 4, 20);
                        g.setClip(0, 0, 176, 208);
                    } else if (b <= this.lastDart) {
                        if (gameType == 0) {
                            g.drawImage(slotIcon, width, 4, 20);
                        }
                    } else {
                        g.drawImage(playerIcon, width, 4, 20);
                    }
                    width += slotIcon.getWidth();
                }
                playerIcon.getHeight();
            }

            if (turnPhase != 9) {
                if (turnPhase != 7) {
                    drawPlayerCard(g, 2, 2, turnPlayer == 0 ? playerOneChar : playerTwoChar, 0, this.scoreText(turnPlayer));
                }
            }
        } else {
            g.setClip(0, 0, 176, 208);
            g.drawImage(GameData.imageFrames[GameData.imageSlot[128]][0], 8, 10, 20);
            drawTextWithFont(g, String.valueOf(playerScore[turnPlayer]), 26, 28, 3, figureFont);
            Image image = GameData.imageFrames[GameData.imageSlot[138]][0];
            int i = 0;
            // While phase 11 is running, the last life mark is held back until its animation
            // finishes.
            int level = turnPhase == 11 && phaseTicks > -1 ? practiceLives - 1 : practiceLives;

            while (i < level) {
                g.drawImage(image, (i * 21) + 60 + 0, 4, 20);
                i++;
            }
            g.setClip(0, 0, 176, 208);
            int health = 0;
        }
        int width_health;
        int health;

        // The time bar is drawn only for human throws, 4 pixels higher in practice.
        if (resources.getOption(3) == 1 && (!vsCpu || turnPlayer != 1)) {
            health = 49;
            if (this.gameType == 2) {
                health = 45;
            }
            g.setColor(0xffffff);
            g.fillRect(58, health, 102, 10);
            g.setColor(15681918);
            g.fillRect(58 + 0 + 1, health + 1, 102 - 2, 8);
            g.setColor(13369344);
            g.fillRect(58 + 0 + 3, health + 3, 102 - 6, 4);
            // Bar fill as a 1024 fraction of throwTimeLimit, then scaled to the 96-pixel inner width;
            // throwTimer half of throwTimeLimit fills 48 pixels. throwTimeLimit must be non-zero.
            int width_object = (throwTimer << 10) / throwTimeLimit;
            if (timeBarBlink >= 0 && timeBarBlink < 2) {
                g.setColor(16776960);
                width_object = (width_object * 96) >> 10;
                g.fillRect(58 + 0 + 3, health + 3, width_object, 4);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[378]][0], 58 + 102, health - 1, 40);
            } else {
                g.drawImage(GameData.imageFrames[GameData.imageSlot[378]][0], (58 + 102) + 1, health - 1, 40);
            }
            g.setClip(0, 0, 176, 208);
            g.drawImage(GameData.imageFrames[GameData.imageSlot[368]][0], 58 + width_object, health - 1, 36);
        }

        // The points of the thrown darts appear 36 pixels apart from x 76. The dart in flight is
        // not counted yet.
        if (gameType == 0 && this.lastDart > -1 && !bullOff) {
            width_health = 0;
            int shown = this.lastDart;
            if (phaseTicks >= 0 && turnPhase == 0) {
                shown--;
            }

            for (int x = 0; x < shown + 1; x++) {
                drawTextWithFont(g, String.valueOf(dartPoints[x]), 76 + width_health, 16, 65, figureFont);
                width_health += 36;

            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Plays an effect once on channel 0 at volume 50. Negative ids do nothing.
     */
    private void playSound(int effectId) {
        if (effectId > -1) {
            this.defaultVolume = 50;
            playOnce(0, effectId);
        }
    }

    /**
     * musicId -1 stops whatever track plays. Any other id starts unless it is already the current
     * track, and plays forever or once.
     */
    private void playMusic(int musicId, boolean loopForever) {
        if (musicId == -1) {
            if (currentTrack != -1) {
                stopAllSounds();
                currentTrack = -1;
                return;
            }
            return;
        }
        if (musicId != currentTrack) {
            if (currentTrack != -1) {
                stopAllSounds();
            }
            currentTrack = musicId;
            playSound(0, musicId, loopForever ? -1 : 1, false);
        }
    }

    /**
     * Splits source into lines no wider than wrapWidth and stores them in wrappedLines[lineGroup].
     * Text that fits and has no newline becomes a single line.
     */
    private void wrapText(String source, int lineGroup, int wrapWidth) {
        if (measureText(source) <= wrapWidth && source.indexOf(10) == -1) {
            wrappedLines[lineGroup] = new String[1];
            wrappedLines[lineGroup][0] = replaceTildes(source);
            return;
        }
        char[] charArray = source.toCharArray();
        int spaceWidth = charWidth(' ');
        // The first pass counts the lines, the second one fills them in; '~' is a non-breaking space.
        for (int pass = 0; pass < 2; pass++) {
            int lineCount = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int wordLength = 0;
            int lineWidth = 0;
            for (int pos = 0; pos < charArray.length; pos++) {
                if (charArray[pos] != ' ' && charArray[pos] != '\n') {
                    if (charArray[pos] == '~') {
                        wordWidth += spaceWidth;
                    } else {
                        wordWidth += charWidth(charArray[pos]);
                    }
                    wordLength++;
                }
                if (pos == charArray.length - 1 || charArray[pos] == ' ' || charArray[pos] == '\n') {
                    int startWidth;
                    // A word that would push the line past the limit wrapWidth starts a new line; the
                    // text so far is emitted only if the line already holds something, so an
                    // overlong single word still gets its own line.
                    if (lineWidth + wordWidth + spaceWidth > wrapWidth) {
                        int wordStart = pos - wordLength + (pos == charArray.length - 1 ? 1 : 0);
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                // The stored line ends before the space that precedes the word.
                                wrappedLines[lineGroup][lineCount] = new String(charArray, lineStart, wordStart - 1 - lineStart);
                            }
                            lineCount++;
                        }
                        lineStart = wordStart;
                        startWidth = 0;
                    } else {
                        startWidth = lineWidth + spaceWidth;
                    }
                    lineWidth = startWidth + wordWidth;
                    wordWidth = 0;
                    wordLength = 0;
                    if (pos == charArray.length - 1 || charArray[pos] == '\n') {
                        if (pass == 1) {
                            wrappedLines[lineGroup][lineCount] = new String(charArray, lineStart, pos - lineStart + (pos == charArray.length - 1 ? 1 : 0));
                        }
                        lineStart = pos + 1;
                        lineCount++;
                        lineWidth = 0;
                    }
                }
            }
            if (pass == 0) {
                wrappedLines[lineGroup] = new String[lineCount];
            }
        }
        // Tildes turn into spaces only after wrapping, so they never break a line.
        for (int lineNo = 0; lineNo < wrappedLines[lineGroup].length; lineNo++) {
            wrappedLines[lineGroup][lineNo] = replaceTildes(wrappedLines[lineGroup][lineNo]);
        }
    }

    /**
     * Replaces every '~' with a space, one at a time.
     */
    private static String replaceTildes(String rawText) {
        while (rawText.indexOf(126) != -1) {
            int indexOf;
            String spaceText = " ";
            String tildeText = "~";
            rawText = (indexOf = rawText.indexOf(tildeText)) == -1 ? rawText : rawText.substring(0, indexOf) + spaceText + (indexOf == rawText.length() - tildeText.length() ? "" : rawText.substring(indexOf + tildeText.length()));
        }
        return rawText;
    }

    private int measureText(String textToMeasure) {
        return measureTextWidth(measureFont, textToMeasure, 0);
    }

    /**
     * Width of c from the font's width table. Index 0 belongs to characters missing from
     * fontChars, since indexOf -1 plus 1 is 0.
     */
    private int charWidth(char c) {
        return GameData.fontWidths[measureFont][GameData.fontChars[measureFont].indexOf(c) + 1];
    }

    /**
     * Sums banner glyph widths the same way drawAnimation lays them out: 10 per space, letters
     * first, then digits from index 26.
     */
    private int bannerWidth(String bannerText) {
        if (bannerGlyphWidths != null && bannerText != null) {
            int totalWidth = 0;
            for (int pos = 0; pos < bannerText.length(); pos++) {
                char charAt = bannerText.charAt(pos);
                if (charAt == ' ') {
                    totalWidth += 10;
                } else {
                    int index = charAt - 'A';
                    if (index < 0) {
                        index = (charAt - '0') + 26;
                    }
                    if (index >= 0 && index < bannerGlyphWidths.length) {
                        totalWidth += bannerGlyphWidths[index];
                    }
                }
            }
            return totalWidth;
        }
        return 0;
    }

    private void drawText(Graphics graphics, String shownText, int anchorX, int anchorY, int anchorBits) {
        drawTextWithFont(graphics, shownText, anchorX, anchorY, anchorBits, defaultFont);
    }

    /**
     * Draws glyphText glyph by glyph from the font's picture strip, aligned by anchorBits. A font
     * other than defaultFont first maps the text onto the number font's glyphs.
     */
    private void drawTextWithFont(Graphics graphics, String glyphText, int anchorX, int anchorY, int anchorBits, byte fontIndex) {
        char mapped;
        // Text far above or below the screen (y outside -52 to 260) is skipped.
        if (anchorY < (-104) / 2 || anchorY > 208 + (104 / 2)) {
            return;
        }
        if (fontIndex != defaultFont) {
            // Digits and a few capitals are mapped to the glyph letters of the number font.
            String mappedText = "";
            int mapPos = 0;
            while (mapPos < glyphText.length()) {
                char sourceChar = glyphText.charAt(mapPos);
                if (sourceChar == 'C') {
                    mapped = 107;
                } else if (sourceChar == 'P') {
                    mapped = 108;
                } else if (sourceChar == 'U') {
                    mapped = 109;
                } else if (sourceChar == ' ') {
                    mapped = 110;
                } else if (sourceChar == 'J') {
                    mapped = 111;
                } else if (sourceChar == 'S') {
                    mapped = 112;
                } else if (sourceChar == 'I') {
                    mapped = 113;
                } else if (sourceChar == 'A') {
                    mapped = 114;
                } else if (sourceChar == 'G') {
                    mapped = 115;
                } else {
                    // Other characters map upwards from '0' to 'a', so "42" becomes "ec".
                    mapped = (char) (97 + (sourceChar - 48));
                }
                mappedText = mappedText + mapped;
                mapPos++;
            }
            glyphText = mappedText;
        }
        int fontNo = this.measureFont;
        int topY = anchorY;
        int penX = anchorX;
        if (fontNo < 0) {
            return;
        }
        int glyphSet = GameData.fontGroups[fontNo];
        int glyphSlot = GameData.imageSlot[7 + glyphSet];
        int[] glyphOffsetsOf = GameData.glyphOffsets[glyphSlot];
        Image[] glyphImages = GameData.imageFrames[glyphSlot];
        String glyphChars = GameData.fontChars[fontNo];
        int length = glyphText.length();
        int[] glyphWidths = GameData.fontWidths[fontNo];
        int glyphHeight = GameData.fontHeights[fontNo];
        // Anchor bit 1 centres and bit 8 right-aligns (HCENTER and RIGHT in the Graphics
        // constants). Bits 2 and 32 lift the text by half or all of the glyph height.
        boolean centered = (anchorBits & 1) != 0;
        boolean aligned = (anchorBits & 9) != 0;
        if ((anchorBits & 2) != 0) {
            topY -= glyphHeight / 2;
        } else if ((anchorBits & 32) != 0) {
            topY -= glyphHeight;
        }
        char c = '\n';
        int penY = topY - glyphHeight;
        int charPos = 0;
        while (true) {
            if (c == '\n') {
                // At each line start, x is set from the width of that line only.
                penX = aligned ? centered ? anchorX - (measureTextWidth(fontNo, glyphText, charPos) / 2) : anchorX - measureTextWidth(fontNo, glyphText, charPos) : anchorX;
                penY += glyphHeight;
            } else {
                int indexOf = glyphChars.indexOf(c);
                if (graphics != null && indexOf > -1) {
                    graphics.drawImage(glyphImages[indexOf], penX, penY + glyphOffsetsOf[(indexOf * 2) + 1], 20);
                }
                // A character missing from the font still advances by width entry 0.
                penX += glyphWidths[indexOf + 1];
            }
            if (charPos == length) {
                return;
            }
            c = glyphText.charAt(charPos);
            charPos++;


        }

    }

    // Sine (sinValue) and cosine (cosValue) of an angle in degrees, by Taylor series in 1024 fixed point.
    private void computeTrig(int angleDeg) {
        while (angleDeg > 180) {
            angleDeg -= 360;
        }
        while (angleDeg < -180) {
            angleDeg += 360;
        }
        // Multiplying by 143 and shifting right by 3 gives radians times 1024. For example, 180
        // degrees gives 3217, which is π times 1024.
        int angleRad = (angleDeg * 143) >> 3;
        this.sinValue = 0;
        this.cosValue = 1024;
        int seriesTerm = angleRad;
        int termSign = 1;
        // Eleven series terms. Each term is the previous one times the angle over its index.
        for (int termIndex = 1; termIndex < 12; termIndex++) {
            if ((termIndex & 1) == 1) {
                this.sinValue += termSign * seriesTerm;
                termSign = -termSign;
            } else {
                this.cosValue += termSign * seriesTerm;
            }
            seriesTerm = (seriesTerm * angleRad) / (termIndex + 1);
            seriesTerm >>= 10;
        }
    }

    // Angle of the vector (x, y) in sixteenths of a degree.
    private static int angleOf(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        // Scales the vector into the 2048 to 4096 range, so the fixed-point steps keep precision
        // without overflow.
        while (x < 2048 && y < 2048 && x > -2048 && y > -2048) {
            x <<= 1;
            y <<= 1;
        }
        while (x > 4096 || y > 4096 || x < -4096 || y < -4096) {
            x >>= 1;
            y >>= 1;
        }
        int squared = (x * x) + (y * y);
        int length = squared;
        if (squared > 0) {
            int previous;
            do {
                previous = length;
            } while ((length = (length + squared / previous) >> 1) < previous && length > 0);
        }
        int absX = x > 0 ? x : -x;
        int absY = y > 0 ? y : -y;
        int base = absY > absX ? 0 : -90;
        int ratio = ((absY > absX ? x : y) << 10) / length;
        if (absY > absX) {
            if (y > 0) {
                base += 180;
            } else {
                ratio = -ratio;
            }
        } else if (x > 0) {
            base += 180;
        } else {
            ratio = -ratio;
        }
        // ratio plus ratio cubed over 6 is the start of the arcsine series. Multiplying by 128 and
        // dividing by 143 turns radians times 1024 into sixteenths of a degree.
        return (base << 4) + (absY > absX ? -1 : 1) * ((ratio + (((ratio * ((ratio * ratio) >> 8)) >> 10) * 171 >> 12)) << 7) / 143;
    }


    /**
     * Both arrows flash (phase 3) for 79 steps.
     */
    private void resetFlash() {
        this.flashPhase = 3;
        this.flashCounter = 79;
    }

    /**
     * Image groups are addressed through imageSlot at group + 7.
     */
    private static void drawIcon(Graphics graphics, int iconGroup, int iconX, int iconY, int iconAnchor) {
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[iconGroup + 7]][0], iconX, iconY, iconAnchor);
    }

    private void armSoftKeys(boolean armed) {
        if (this.softKeysArmed == armed) {
            return;
        }
        this.softKeysArmed = armed;
    }

    /**
     * Sets the 176 by 208 full-screen view and loads the first resources and the screen table. It
     * also fills the code list that keyPressed checks, and clears and arms the soft keys.
     */
    private void initScreen() {
        setFullScreenMode(true);
        setView(0, 0, 176, 208);
        cachedGraphics = getGraphics();
        GameData.loadResources(1);
        this.codeCount = 0;
        this.codes = new int[10];
        this.codes[this.codeCount++] = 538489;
        this.codes[this.codeCount++] = 6457161;
        this.codes[this.codeCount++] = 125002289;
        this.pendingFlags = 0;
        this.flagsDirty = false;
        this.loaderQueued = false;
        this.screenTable = GameData.readTable(175);
        clearSoftKeys();
        armSoftKeys(true);
    }

    /**
     * Allocates the 12-int table on first use, otherwise zeroes it. Either way the keys are
     * disarmed.
     */
    private void clearSoftKeys() {
        armSoftKeys(false);

        if (this.softKeyRows == null) {
            this.softKeyRows = new int[12];
            return;
        }

        for (int i = 0; i < this.softKeyRows.length; i++) {
            this.softKeyRows[i] = 0;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /** Soft-key command row slot - 1: label text id, slot, flag, action; a zero label clears it. */
    private void setSoftKey(int label, int slot, int flag, int action) {
        int row = 4 * slot;
        softKeyRows[row] = label;
        softKeyRows[row + 1] = slot;
        softKeyRows[row + 2] = flag;
        softKeyRows[row + 3] = action;
        softKeyLabels[2 - slot] = label == 0 ? "" : getString(label);
    }


    /**
     * The entry of screen id in the screen table, which lays each entry out at the offset of its
     * id: title, flags, item count, first cursor, four ints an item, then two soft-key rows.
     */
    private int[] readScreenEntry(int id) {
        // Length is a 4-int header plus 4 ints per item plus the two soft-key rows. For example, 3
        // items give 4 + 4 × 5 = 24 ints.
        int[] entry = new int[4 + 4 * (screenTable[id + 2] + 2)];
        // Copying stops at the table's end, leaving zeros past it.
        System.arraycopy(screenTable, id, entry, 0, Math.min(entry.length, screenTable.length - id));
        return entry;
    }


    /** Whether the menu item with this text shows: more games (text 130) only when /gmg was found. */
    private boolean isAvailable(int text) {
        return text != 130 || moreGames == 1;
    }


    /**
     * Opens a screen again and puts back the cursor saved for it.
     */
    private int reopenEntry(int reopenId, int savedCursor) {
        loadEntry(reopenId);
        this.selectedItem = savedCursor;
        return reopenId;
    }

    /**
     * Opens screen entryId: stages its flags, reads its entry, pushes it on the history, and sets
     * its soft keys. Key state is dropped so that the press that opened it does nothing on the new
     * screen.
     */
    private int loadEntry(int entryId) {
        this.pressedKeys = 0;
        this.releasedKeys = 0;
        this.heldKeys = 0;
        // The screenStack is kept only when the current flags already show this entry kind in the 0xF000
        // field; otherwise it is cleared first.
        if ((this.currentFlags & 61440) != 4096) {
            resetStack();
        }
        // The new screen starts with top nibble 0, and handleInput's next step marks it ready.
        // setFlags runs before the soft keys are set, because a change of the low 16 bits clears
        // them.
        setFlags(4096 | (entryId & 4095));
        this.currentId = entryId;
        this.screenEntry = readScreenEntry(entryId);
        // The cursor starts at the entry's first-cursor field.
        this.selectedItem = this.screenEntry[3];
        int entryFlags = this.screenEntry[1];
        int itemCount = this.screenEntry[2];
        // Entries with flag 0x1000 are not pushed, so going back skips them.
        if ((entryFlags & 4096) == 0) {

            this.screenStack[this.stackDepth++] = entryId;
        }

        clearSoftKeys();
        // Flag group 0x100 gives standard keys: select (0x100000) on slot 1 and back (0x80000) on
        // slot 2 when there is a screen to go back to. Low byte 3 gives back only.
        if ((entryFlags & 65280) == 256) {
            switch (entryFlags & 255) {

                case 3:
                    this.setSoftKey(12, 2, 0, 524288);
                    break;

                default:
                    if (this.stackDepth > 1) {
                        this.setSoftKey(44, 1, 0, 1048576);
                        this.setSoftKey(12, 2, 0, 524288);
                        break;
                    }
                    this.setSoftKey(44, 1, 0, 1048576);
            }

        } else if ((entryFlags & 65280) == 512) {
            // Commands are four ints each, starting at result index 4; the pair picked is selected
            // by screenEntry[2].
            int firstRow = 4 + (itemCount * 4);
            int secondRow = firstRow + 4;
            this.setSoftKey(this.screenEntry[firstRow + 0], this.screenEntry[firstRow + 1], this.screenEntry[firstRow + 2], this.screenEntry[firstRow + 3]);
            this.setSoftKey(this.screenEntry[secondRow + 0], this.screenEntry[secondRow + 1], this.screenEntry[secondRow + 2], this.screenEntry[secondRow + 3]);
        }
        // Soft keys arm here only when the applied flags are already ready, as on a change between
        // menus. Calls made during loading arm them later.
        if ((this.currentFlags & -268435456) == 536870912) {
            armSoftKeys(true);
        }

        return entryId;
    }
    public int tempFlags;
    public int[] stackCursors;

    /**
     * Drops the current screen and the one under it, because reopenEntry pushes the lower one
     * again. Its saved cursor comes back with it.
     */
    private void popState() {
        if (stackDepth > 1) {
            --stackDepth;
            stackDepth--;
            reopenEntry(screenStack[stackDepth], stackCursors[stackDepth]);
        }
    }

    private void resetStack() {
        stackDepth = 0;
    }

    /**
     * Saves the chosen index as the cursor of this history level, then runs the item's action, the
     * fourth int of the item.
     */
    private void chooseMenuItem(int chosenItem) {
        if ((screenEntry[1] & 0x1000) == 0) {
            stackCursors[stackDepth - 1] = chosenItem;
        }
        dispatchAction(screenEntry[4 + chosenItem * 4 + 3]);
    }

    /**
     * Sums character widths from index up to the end of the text or the first newline.
     */
    private static int measureTextWidth(int fontIdx, String text, int index) {
        if (fontIdx < 0) {
            return 0;
        }
        String charSetStr = GameData.fontChars[fontIdx];

        int width = 0;
        int len = text.length();
        int[] fontWidthTable = GameData.fontWidths[fontIdx];

        for (int i = index; i < len; ++i) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                break;
            }
            width += fontWidthTable[charSetStr.indexOf(ch) + 1];
        }
        return width;
    }

    private void playOnce(int channel, int soundId) {
        playSound(channel, soundId, 1, false);
    }

    private void playSound(int channel, int soundId, int loopCount, boolean loop) {
        startPlayer(channel, soundId, loopCount, loop, defaultVolume);
    }

    private void startPlayer(int channel, int soundId, int loopCount, boolean loop, int volume) {
        // channel 0 and channels 1+ are switched on separately
        if (channel == 0 && !resources.soundEnabled
                || channel >= 1 && !resources.musicEnabled
                || !resources.soundEnabled && !resources.musicEnabled
                || hidden || volume <= 0) {
            return;
        }
        try {
            // Anything playing stops first, so only one sound plays at a time.
            stopAllSounds();
            int playerIdx = openPlayer(soundId);
            playerLooping[playerIdx] = loop;
            this.loopsLeft = loopCount;
            players[playerIdx].setLoopCount(loopCount);
            if (volume < 100) {
                try {
                    ((VolumeControl) ((Controllable) players[playerIdx]).getControl(
                            "VolumeControl")).setLevel(volume);
                } catch (Exception exception) {
                    // do nothing for any Exception.
                }
            }
            try {
                players[playerIdx].setMediaTime(0L);
            } catch (Exception exception) {
                // do nothing for any Exception.
            }
            players[playerIdx].start();
            // least-used players are the first to be closed
            ++playerUses[playerIdx];
        } catch (Exception exception) {
            // do nothing for any Exception.
        }
    }

    public final void stopAllPlayers() {
        loopsLeft = 0;
        for (int i = 0; i < 2; ++i) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception exception) {
                    // do nothing for any Exception.
                }
            }
        }
    }

    public final void stopAllSounds() {
        stopAllPlayers();
    }

    /**
     * When a looping player ends or stops, counts loopsLeft down and closes the player once none
     * are left. A count of -1 keeps it looping on end of media.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        int playerIdx = -1;
        for (int i = 0; i < 2; ++i) {
            if (players[i] == player) {
                playerIdx = i;
                break;
            }
        }

        if (playerIdx != -1) {
            event.equals(PlayerListener.STARTED);
        }
        if (((event.equals(PlayerListener.END_OF_MEDIA)
                || event.equals(PlayerListener.STOPPED))
                || (event.equals(PlayerListener.DEVICE_UNAVAILABLE))
                || event.equals(PlayerListener.CLOSED))) {
            if ((playerIdx != -1)
                    && playerLooping[playerIdx]) {
                if ((event.equals(PlayerListener.END_OF_MEDIA))
                        && (loopsLeft == -1)) {
                    return;
                }
                --loopsLeft;
                if (loopsLeft > 0) {
                    return;
                }
                playerLooping[playerIdx] = false;
                closePlayer(playerSounds[playerIdx]);
            }
        }
    }

    /**
     * Returns the player slot for sound rid: the slot already holding it, a free slot, or the
     * least-used slot, closed and reused. It loads the data, bundled or as a file tried under each
     * extension, creates the player and prefetches it.
     */
    private int openPlayer(int rid) throws IOException {
        int playerIdx = -1;
        for (int i = 0; i < 2; ++i) {
            if (playerSounds[i] == rid) {
                playerIdx = i;
                break;
            }
        }
        if (playerIdx == -1) {
            for (int i = 0; i < 2; ++i) {
                if (playerSounds[i] == 0) {
                    playerIdx = i;
                    break;
                }
            }
        }
        if (playerIdx == -1) {
            // Both slots hold other sounds: the least-used one is closed and given to this sound.
            playerIdx = playerUses[0] <= playerUses[1] ? 0 : 1;
            closePlayer(playerSounds[playerIdx]);
            streams[playerIdx] = null;
        }
        if (players[playerIdx] == null) {
            InputStream inputStream;
            if ((inputStream = streams[playerIdx]) == null) {
                byte[] fileArray;
                int format;
                if ((fileArray = GameData.loadSoundData(rid)) != null) {
                    format = GameData.lastResourceType() - 3;
                } else {
                    format = 0;

                    while (format < soundExtensions.length) {
                        fileArray = GameData.readResource(GameData.resourceName(rid, soundExtensions[format]));
                        if (fileArray != null) {
                            break;
                        }
                        ++format;
                    }
                    if (fileArray == null) {
                        throw new IOException();
                    }
                }
                int fileSize = fileArray.length;
                inputStream = new ByteArrayInputStream(fileArray);
                playerFormats[playerIdx] = format;
                cachedBytes += fileSize;
            }

            // The stream is rewound so that a kept stream plays from its start.
            inputStream.reset();
            try {
                if (playerFormats[playerIdx] == 6) {
                    ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
                    int in;
                    while ((in = inputStream.read()) != -1) {
                        tmpStream.write(in);
                    }
                    players[playerIdx] = Manager.createPlayer("device://tone");
                    players[playerIdx].realize();
                    ToneControl toneControl = (ToneControl) ((Controllable) players[playerIdx]).getControl("ToneControl");
                    toneControl.setSequence(tmpStream.toByteArray());
                } else {
                    players[playerIdx] = Manager.createPlayer(inputStream, mimeTypes[playerFormats[playerIdx]]);
                }
            } catch (MediaException exception) {
                throw new IOException(exception.toString());
            }
            streams[playerIdx] = inputStream;
            players[playerIdx].addPlayerListener(this);
        }
        playerSounds[playerIdx] = (short) rid;
        playerUses[playerIdx] = 0;
        int state = players[playerIdx].getState();
        // 300 and 400 are Player.PREFETCHED and Player.STARTED. A player in either state needs no
        // prefetch.
        boolean bl = state == 300 || state == 400;
        if (!bl) {
            // close the least-used other player while too many are prefetched or too much data is cached
            while (prefetchedCount >= 6 || cachedBytes > 32768) {
                int victim = -1;
                int minAge = Integer.MAX_VALUE;
                for (int i = 0; i < 2; ++i) {
                    int playerState;
                    if (playerIdx != i && players[i] != null
                            && ((playerState = players[i].getState()) == 300
                            || playerState == 400 || cachedBytes > 32768)
                            && playerUses[i] < minAge) {
                        victim = i;
                        minAge = playerUses[i];
                    }
                }
                if (victim == -1) break;
                Player player;
                if ((player = players[victim]) != null) {
                    int victimState = player.getState();
                    boolean bl3 = victimState == 300 || victimState == 400;
                    player.close();
                    if (player.getState() == 0) {
                        if (bl3) {
                            victimState = player.getState();
                            if (!(victimState == 300 || victimState == 400)) {
                                --prefetchedCount;
                            }
                        }
                        players[victim] = null;
                        playerUses[victim] = 0;
                    }
                }
            }
            try {
                players[playerIdx].prefetch();
                ++prefetchedCount;
            } catch (Exception exception) {
            }
        }
        resetTickTime();
        return playerIdx;
    }

    /**
     * Closes the player of sound rid. A successful close (state 0, Player.CLOSED) frees its slot
     * and, if it had been prefetched, lowers prefetchedCount.
     */
    private void closePlayer(int rid) {
        int playerIdx = -1;
        for (int i = 0; i < 2; ++i) {
            if (playerSounds[i] != rid) continue;
            playerIdx = i;
            break;
        }
        if (playerIdx == -1) {
            return;
        }
        try {
            Player player;
            if ((player = players[playerIdx]) == null) {
                return;
            }
            int state = player.getState();
            boolean bl = state == 300 || state == 400;
            player.close();
            if (player.getState() != 0) {
                return;
            }
            if (bl) {
                state = player.getState();
                if (!(state == 300 || state == 400)) {
                    --prefetchedCount;
                }
            }
            players[playerIdx] = null;
            playerUses[playerIdx] = 0;
        } catch (Exception exception) {
        }
    }

    public final void closeAllPlayers() {
        for (int i = 0; i < playerSounds.length; ++i) {
            if (playerSounds[i] == 0) continue;
            closePlayer(playerSounds[i]);
        }
    }

    /**
     * Starts the loop thread only once, at the lowest priority (1).
     */
    public final void startThread() {
        if (GameData.loopThread == null) {
            GameData.loopThread = new Thread(this);
            GameData.loopThread.setPriority(1);
            GameData.loopThread.start();
        }
    }

    /**
     * run's frame loop ends once loopThread is null.
     */
    public static void stopThread() {
        GameData.loopThread = null;
    }

    /**
     * The same run serves two threads. The loop thread runs the frame loop until loopThread is
     * cleared; any other thread runs the one queued loader step and then marks the screen ready.
     */
    public final void run() {
        if (Thread.currentThread() == GameData.loopThread) {
            this.lastFrameTime = System.currentTimeMillis();
            while (GameData.loopThread != null) {
                long time = System.currentTimeMillis();
                long dt = (int) (time - this.lastFrameTime);
                this.lastFrameTime = time;
                this.elapsedMs += dt;
                // New flags wait until the loader has finished, then take effect. A queued loader
                // starts only at this point, so it runs under the new flags.
                if (!this.isLoaderAlive() && this.flagsDirty) {
                    this.previousFlags = this.currentFlags;
                    this.currentFlags = this.pendingFlags;
                    this.pendingFlags = 0;
                    this.flagsDirty = false;
                    this.noteScreenChange(this.previousFlags, this.currentFlags);
                    if (this.loaderQueued) {
                        this.loaderQueued = false;
                        this.loaderThread.start();
                    }
                }
                // Released keys leave the held set once per frame.
                this.heldKeys &= this.releasedKeys ^ 0xFFFFFFFFFFFFFFFFL;
                this.releasedKeys = 0L;
                if (this.interruptPending && this.markInterrupted()) {
                    this.interruptPending = false;
                    continue;
                }
                // A frame gap of 500 ms or more, or a negative one, runs no logic in that frame.
                if (dt >= 0L && dt < 500L) {
                    try {
                        long held = this.heldKeys;
                        long pressed = this.pressedKeys;
                        this.pressedKeys = 0L;
                        // A soft-key press uses up the frame's input.
                        if (this.consumeKeyInput(pressed)) continue;
                        if (!this.hidden) {
                            this.accumulateTicks(dt, this.currentFlags, held, pressed);
                        }
                    } catch (Exception exception) {
                        continue;
                    }
                }
                if (!this.hidden) {
                    this.flushScreen();
                }
                GameScreen.sleep(5L);
            }
            return;
        }
        this.interruptPending = false;
        try {
            this.runLoaderStep(this.loaderStep);
        } catch (IOException iOException) {
        }
        // A cancelled load ends without finishLoad, so the newer flags stay in place.
        if (this.loadCancelled) {
            this.loadCancelled = false;
            return;
        }
        this.loadPercent = 100;
        this.loaderThread = null;
        this.finishLoad();
    }

    /**
     * A loader step, run on the loader thread: -1 reads the optional more-games file and the save
     * game, 2 prepares a match and goes on as 0x40000013 does, 3 saves. The other boot steps have
     * nothing left to load, as loadResources made the art at start.
     */
    private void runLoaderStep(int step) throws IOException {
        switch (step) {
            case -1:
                loadMoreGames();
                advanceLoading(7);
                loadState();
                break;
            case 2:
                initGame();
                dispatchAction(0x40000013);
                // The tip page that 0x40000013 may open was loaded on the loader, not from a ready
                // screen, so loadEntry left its soft keys unarmed.
                armSoftKeys(true);
                break;
            case 3:
                savePending = false;
                saveState();
                break;
            default:
                break;
        }
    }


    /**
     * Each step adds 6 percent. For example, loader step -1's seven steps add 42.
     */
    private void advanceLoading(int step) {
        setLoadPercent(loadPercent + step * 6);
    }


    /**
     * The fill is the percent in pixels, capped at 98, inside a 101-pixel frame.
     */
    private void drawProgressBar(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(36, 189, 104, 10);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(37, 190, 101, 7);
        graphics.fillRect(39, 192, loadPercent > 98 ? 98 : loadPercent, 4);
    }


    /** Runs on the loop thread when new flags take effect: a new screen looks its texts up again. */
    private void noteScreenChange(int from, int to) {
        if ((from & 0xFFFF) != (to & 0xFFFF)) {
            textsStale = true;
            pageScroll = 0;
        }
    }


    /**
     * Soft-key bits 14 and 15 run the actions of slots 1 and 2 while the keys are armed.
     */
    private boolean consumeKeyInput(long keys) {
        if ((keys & 0x4000L) != 0L && this.softKeysArmed) {
            return this.pressSoftKey(0);
        }
        if ((keys & 0x8000L) != 0L && this.softKeysArmed) {
            return this.pressSoftKey(1);
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception exception) {
            // do nothing for any Exception.
        }
    }

    /**
     * Off the loop thread, on the loader, it paints the frame itself so that the bar moves during
     * loading.
     */
    private void setLoadPercent(int percent) {
        this.loadPercent = percent;
        if (Thread.currentThread() != GameData.loopThread) {
            this.flushScreen();
        }
        GameScreen.sleep(1L);
    }

    private void resetTickTime() {
        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Stages flags for the loop thread to apply. A change in the low 16 bits drops the soft keys.
     * A staged value not yet applied becomes current first, so successive calls build on it. While
     * the applied flags show loading, cancelLoader runs.
     */
    public final void setFlags(int flags) {
        if ((this.currentFlags & 65535) != (flags & 65535)) {
            this.clearSoftKeys();
        }
        if (this.flagsDirty) {
            this.previousFlags = this.pendingFlags;
            this.currentFlags = this.pendingFlags;
        }
        if ((this.currentFlags & 0xF0000000) == 0x10000000) {
            this.cancelLoader();
        }
        this.pendingFlags = flags;
        this.flagsDirty = true;
    }

    /**
     * Keeps the top 20 bits and replaces the low 12, the screen number.
     */
    private void setFlagsMasked(int flags) {
        if (this.flagsDirty) {
            this.previousFlags = this.pendingFlags;
            this.currentFlags = this.pendingFlags;
        }
        this.setFlags(this.currentFlags & 0xFFFFF000 | flags);
    }

    private final void setFlagsStatus(int statusBits) {
        if (this.flagsDirty) {
            this.previousFlags = this.pendingFlags;
            this.currentFlags = this.pendingFlags;
        } else {
            this.previousFlags = this.currentFlags;
        }
        // The top 4 bits are replaced by statusBits and the low 28 bits kept.
        this.setFlags(this.currentFlags & 0xFFFFFFF | statusBits);
    }

    /**
     * Drops key state, then marks the state ready (top nibble 0x2), keeping the rest.
     */
    private void finishLoad() {
        clearKeyState();
        setFlagsStatus(0x20000000);
    }

    /**
     * bitMasks[i] is 1 << i, the key bit for keyCodes[i].
     */
    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes;

    /**
     * ORs together the bits of every keyCodes entry equal to keyCode.
     */
    private int keyMask(int keyCode) {
        int mask = 0;
        int i = keyCodes.length - 1;
        while (i >= 0) {
            if (keyCode == keyCodes[i]) {
                mask |= bitMasks[i];
            }
            --i;
        }
        return mask;
    }
    private int keyBuffer;
    public int codesEntered;

    /**
     * Records a key. Digits, '*' and '#' shift a nibble into keyBuffer for the code list, and any
     * other key empties it. Then the key's bit goes into the held and pressed sets.
     */
    public final void keyPressed(int keyCode) {
        int keyVal = 0;
        switch (keyCode) {
            case 48: {
                keyVal = 0;
                break;
            }
            case 49: {
                keyVal = 1;
                break;
            }
            case 50: {
                keyVal = 2;
                break;
            }
            case 51: {
                keyVal = 3;
                break;
            }
            case 52: {
                keyVal = 4;
                break;
            }
            case 53: {
                keyVal = 5;
                break;
            }
            case 54: {
                keyVal = 6;
                break;
            }
            case 55: {
                keyVal = 7;
                break;
            }
            case 56: {
                keyVal = 8;
                break;
            }
            case 57: {
                keyVal = 9;
                break;
            }
            case 42: {
                keyVal = 10;
                break;
            }
            case 35: {
                keyVal = 11;
                break;
            }
            default: {
                this.keyBuffer = 0;
            }
        }
        // the last typed keys, one per nibble, are matched against the code list
        this.keyBuffer = this.keyBuffer << 4 | keyVal;
        int i = 0;
        while (i < this.codeCount) {
            if (this.codes[i] == this.keyBuffer) {
                // A match sets bit i of codesEntered and starts a new sequence.
                this.codesEntered |= 1 << i;
                this.keyBuffer = 0;
                break;
            }
            i++;
        }
        long mask = this.keyMask(keyCode);
        this.heldKeys |= mask;
        this.pressedKeys |= mask;
        // A press cancels a release of the same key that the loop has not yet handled.
        this.releasedKeys &= mask ^ 0xFFFFFFFFFFFFFFFFL;
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    /**
     * The release takes effect on heldKeys at the loop's next frame.
     */
    public final void keyReleased(int keyCode) {
        long mask = this.keyMask(keyCode);
        this.releasedKeys |= mask;
    }

    private void clearKeyState() {
        this.releasedKeys = 0L;
        this.pressedKeys = 0L;
        this.heldKeys = 0L;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    private void destroy() {
        this.active = false;
        this.armSoftKeys(false);
        this.resources.destroyApp(true);
    }

    public final void showNotify() {
        this.hidden = false;
    }

    /**
     * Stops sound and flags an interruption for the loop thread. Calls while already hidden do
     * nothing.
     */
    public final void hideNotify() {
        if (this.hidden) {
            return;
        }
        this.hidden = true;
        this.stopAllSounds();
        this.interruptPending = true;
    }

    /**
     * Queues loader step nextStep. The flags switch to loading, and run starts the thread once
     * those flags apply. Nothing is queued while a cancelled load is still winding down.
     */
    private void startLoader(int nextStep) {
        synchronized (this.lock) {
            if (this.loadCancelled) {
                return;
            }
            this.loaderStep = nextStep;
            this.loadPercent = 0;
            this.setFlagsStatus(0x10000000);
            this.loaderThread = new Thread(this);
            this.loaderThread.setPriority(5);
            this.loaderQueued = true;
        }
    }

    /**
     * Marks a running loader as cancelled and drops a queued one.
     */
    private void cancelLoader() {
        synchronized (this.lock) {
            if (this.isLoaderAlive()) {
                this.loadCancelled = true;
            }
            this.loaderQueued = false;
        }
    }

    private boolean isLoaderAlive() {
        if (this.loaderThread != null && this.loaderThread.isAlive()) {
            return true;
        }
        return false;
    }

    private String getString(int idx) {
        return this.resources.getText(idx);
    }

    public static final String[] soundExtensions;
    public static final String[] mimeTypes;
    private int[] playerFormats;
    private short[] playerSounds;
    private short[] playerUses;
    private boolean[] playerLooping;
    private int prefetchedCount;
    private int cachedBytes;
    private int loopsLeft;
    public int previousFlags;
    private long lastFrameTime;
    public boolean interruptPending;
    public boolean hidden;
    private int loaderStep;
    public Thread loaderThread;
    public Object lock;
    public boolean loadCancelled;

    /**
     * CRC-32 as used by PNG chunks, with the table built on the first call. It covers the len
     * bytes that end at offset.
     */
    private static int crc32(byte[] pngBytes, int offset, int len) {
        int crc = -1;
        if (GameScreen.crcTable == null) {
            crcTable = new int[256];
            int tableByte = 0;
            while (tableByte < 256) {
                int crcEntry = tableByte;
                int bitNo = 0;
                while (bitNo < 8) {
                    // 0xEDB88320 is the reversed CRC-32 polynomial, applied one bit at a time.
                    crcEntry = (crcEntry & 1) == 1 ? 0xEDB88320 ^ crcEntry >>> 1 : crcEntry >>> 1;
                    ++bitNo;
                }
                crcTable[tableByte] = crcEntry;
                ++tableByte;
            }
        }
        // the checked bytes end at offset
        for (int n = offset - len; n < offset; ++n) {
            crc = crcTable[(crc ^ pngBytes[n]) & 0xFF] ^ crc >>> 8;
        }
        // The final inversion completes the standard CRC-32.
        return ~crc;
    }

    private static int[] crcTable;

    /**
     * Writes i big-endian and returns the offset after it.
     */
    private static int writeInt(byte[] pngBytes, int offset, int i) {
        pngBytes[offset++] = (byte) (i >> 24);
        pngBytes[offset++] = (byte) (i >> 16);
        pngBytes[offset++] = (byte) (i >> 8);
        pngBytes[offset++] = (byte) i;
        return offset;
    }

    public final void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

    /**
     * A failed paint fetches a fresh Graphics for the next frame.
     */
    private void flushScreen() {
        try {
            this.paintFrame(this.cachedGraphics, this.currentFlags);
            this.flushGraphics();
        } catch (Exception exception) {
            this.cachedGraphics = this.getGraphics();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Only the size is kept.
     */
    private void setView(int viewLeft, int viewTop, int newWidth, int newHeight) {
        this.viewWidth = newWidth;
        this.viewHeight = newHeight;
    }
    public int viewWidth;
    public int viewHeight;

    /**
     * Builds a PNG in memory and decodes it with Image.createImage. The parts are a header with
     * width, height and depth, a chunk holding the palette, a chunk with one transparency byte per
     * colour, image data, and the end chunk. flags value 1 means image already holds the data;
     * otherwise it is wrapped in stored deflate blocks with an Adler-32 sum.
     */
    public static Image createPng(int width, int height, int bpp, byte[] image, int imageLen, byte[] palette, int transparent, int flags) {
        boolean raw;
        // bytesPerPixel holds the bytes in one row: width times bpp bits, rounded up. For example,
        // width 10 at 4 bpp gives 5.
        int bytesPerPixel = width * bpp + 7 >> 3;
        // Each row gets a filter byte in front, so unpacked data is (row bytes + 1) times height.
        int dataLen = (raw = (flags & 1) != 0) ? imageLen : (bytesPerPixel + 1) * height;
        // Blocks hold whole rows and stay below the 65535-byte limit of a stored block: 64000
        // rounded down to a multiple of the row length.
        int chunkSize = 64000 / (bytesPerPixel + 1) * (bytesPerPixel + 1);
        int numColors = palette.length / 3;
        byte[] pngBytes = new byte[33 + (12 + palette.length) + (12 + numColors) + (18 + 5 * ((dataLen + chunkSize - 1) / chunkSize) + dataLen) + 12];
        int pos = 0;
        System.arraycopy(GameScreen.pngData, pos, pngBytes, pos, 29);
        pos += 29;
        // Only the low 16 bits of width and height are written; the higher header bytes stay 0.
        pngBytes[18] = (byte) (width >> 8);
        pngBytes[19] = (byte) width;
        pngBytes[22] = (byte) (height >> 8);
        pngBytes[23] = (byte) height;
        pngBytes[24] = (byte) bpp;
        // The header CRC covers the 17 type and data bytes just before pos.
        pos = GameScreen.writeInt(pngBytes, pos, GameScreen.crc32(pngBytes, pos, 17));
        pos = GameScreen.writeInt(pngBytes, pos, palette.length);
        pos = GameScreen.writeInt(pngBytes, pos, 1347179589);
        System.arraycopy(palette, 0, pngBytes, pos, palette.length);
        pos = GameScreen.writeInt(pngBytes, pos += palette.length, GameScreen.crc32(pngBytes, pos, palette.length + 4));
        pos = GameScreen.writeInt(pngBytes, pos, numColors);
        pos = GameScreen.writeInt(pngBytes, pos, 1951551059);
        // flags value 4 makes colour 0 fully transparent. Otherwise it gets transparent, like all
        // the other colours.
        if ((flags & 4) != 0) {
            pngBytes[pos++] = 0;
        } else {
            pngBytes[pos++] = (byte) transparent;
        }
        for (int i = 1; i < numColors; ++i) {
            pngBytes[pos++] = (byte) transparent;
        }
        pos = GameScreen.writeInt(pngBytes, pos, GameScreen.crc32(pngBytes, pos, numColors + 4));
        if (raw) {
            pos = GameScreen.writeInt(pngBytes, pos, imageLen);
            pos = GameScreen.writeInt(pngBytes, pos, 1229209940);
            System.arraycopy(image, 0, pngBytes, pos, imageLen);
            pos = GameScreen.writeInt(pngBytes, pos += imageLen, GameScreen.crc32(pngBytes, pos, dataLen + 4));
        } else {
            int i = 0;
            pos = GameScreen.writeInt(pngBytes, pos, dataLen + 6 + 5 * ((dataLen + chunkSize - 1) / chunkSize));
            pos = GameScreen.writeInt(pngBytes, pos, 1229209940);
            // Two header bytes start the compressed stream.
            pngBytes[pos++] = 120;
            pngBytes[pos++] = -38;
            while (i < dataLen) {
                int len = dataLen - i;
                if (len > chunkSize) {
                    len = chunkSize;
                }
                // Each stored block holds a final flag (1 on the last block), its length and that
                // length's one's complement, little-endian, then whole rows, each led by filter
                // byte 0.
                pngBytes[pos++] = (byte) (i + len == dataLen ? 1 : 0);
                pngBytes[pos++] = (byte) len;
                pngBytes[pos++] = (byte) (len >> 8);
                pngBytes[pos++] = (byte) (len ^ 0xFFFFFFFF);
                pngBytes[pos++] = (byte) ((len ^ 0xFFFFFFFF) >> 8);
                int j = i / (bytesPerPixel + 1);
                while (j < (i + len) / (bytesPerPixel + 1)) {
                    pngBytes[pos++] = 0;
                    System.arraycopy(image, j * bytesPerPixel, pngBytes, pos, bytesPerPixel);
                    pos += bytesPerPixel;
                    ++j;
                }
                i += len;
            }
            int adlerPos = pos;
            // Adler-32 runs over the row bytes only, skipping the 5 header bytes between blocks.
            int adlerLen = dataLen + 5 * ((dataLen - 1) / chunkSize);
            int s1 = 1;
            int s2 = 0;
            int index = adlerPos - adlerLen;
            int blockSize = chunkSize;
            while (index < adlerPos) {
                s2 = (s2 + (s1 = (s1 + (pngBytes[index] & 0xFF)) % 65521)) % 65521;
                if (--blockSize == 0) {
                    index += 5;
                    blockSize = chunkSize;
                }
                ++index;
            }
            pos = GameScreen.writeInt(pngBytes, adlerPos, (s2 << 16) + s1);
            // The CRC covers the chunk type, both stream header bytes, all blocks and the Adler
            // sum.
            pos = GameScreen.writeInt(pngBytes, pos, GameScreen.crc32(pngBytes, pos, 15 + dataLen + 5 * ((dataLen - 1) / chunkSize)));
        }
        // Closes with the end chunk copied from pngData.
        System.arraycopy(GameScreen.pngData, 29, pngBytes, pos, 12);
        Image image2;
        Image img = image2 = Image.createImage(pngBytes, 0, pngBytes.length);
        return img;
    }
}
