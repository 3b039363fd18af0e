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

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public int fuel;

    public int level;

    public boolean paused;

    public int count;

    public int cameraX;

    // scroll offset of the current text, in 24.8 fixed point
    public int animFrame;

    public int animDelay;

    public int pauseTicks;

    public int currentState;

    public final String[] channelNames;

    public String currentName;

    public byte gameMode;

    public int counter;

    public boolean barRising;

    public byte flagByte;
    public boolean soundOn;

    public boolean musicOn;

    public boolean vibrateOn;

    public boolean busy3;

    public int blinkPhaseRight;
    public int columnCount;
    public int hitCooldown;

    public int armor;

    /**
     * Vertical correction used when drawing text to correct the appearance.
     */
    public int baseline;

    public int transitionTimer;

    public int transitionDuration;

    public int startX;

    public int startY;

    public int endX;

    public int endY;

    public int keyState;

    public int lastError;

    public int languageIndex;

    public boolean inMenu;

    public boolean actionPending;

    public boolean isPaused;

    public int scrollOffset;

    public byte difficulty;

    public byte bonusStage;
    public byte difficulty2;

    public boolean hasBonus;

    public boolean firstRun;

    public boolean isLocked;
    public byte collectedCount;

    public int menuCursor;

    public byte lastTile;

    public byte modeIndex;

    public boolean isDirty;

    public byte[] glyphFonts;

    public short scrollPosition;

    public byte delayTicks;

    public boolean bossAlive;

    public int[] charWidths;

    public int panelWidth;

    public int panelHeight;

    public byte flashPhase;

    public short flashCounter;

    public int activePlayer;

    public short[] cardValues;

    public byte[] byteBuf;

    public byte attemptCount;

    public byte inputMode;
    public byte difficultyLevel2;
    public byte difficulty3;
    public byte[] saveBytes;

    public byte aiLevel;

    public byte chapterIndex;

    public byte cursorPos;

    public boolean hidden2;
    public int countdown;

    public boolean pendingFlag;

    public int maxPlayers;
    public boolean autoPlay;

    public int effectTimer;

    public byte animPhase;

    public short dragX;

    public short dragY;

    public int hintIndex;

    public boolean busy2;

    public boolean autoScroll;

    public int currentId;
    public int currentParam;
    public int[] history;
    public int stackDepth;
    public int[] commandQueue;
    private InputStream[] streams;

    public long elapsedMs;

    public int currentFlags;

    public GameData resources;

    static {
        // Formats 0..5 are played through Manager.createPlayer, format 6 as a tone sequence.
        soundExtensions = new String[] {"mid", "amr", "wav", "mp3", "mmf", "aac", "jts"};
        mimeTypes = new String[] {"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "application/vnd.smaf", "audio/aac", "audio/x-tone-seq"};
        // The most darts one turn throws: three in a match, five in practice.
        maxBlocks = 5;
    }

    // The PNG signature, an IHDR chunk for an indexed-colour image (width, height and depth are
    // patched by createPng) and the IEND chunk.
    private static final byte[] pngData = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0,
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    public GameScreen(GameData midlet) {
        super(false);
        resources = midlet;
        channelNames = new String[2];
        palette = new int[0];
        lock = new Object();
        players = new Player[2];
        streams = new InputStream[2];
        playerIds = new int[2];
        playerOwners = new short[2];
        playerAge = new short[2];
        playerLooping = new boolean[2];
        // One key code per key bit: 0..9, '*', '#', two unused bits, the soft keys for command
        // rows 0 (drawn on the right) and 1 (on the left), then left, right, up, down and fire.
        keyCodes = new int[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, 0, -7, -6, -3, -4, -1, -2, -5};
        history = stack = new int[16];
        stackFlags = new int[16];
        menuItems = textLines = new String[16][];
        level = level2 = -1;
        firstInit = true;
        animationTime = -1;
        animPhase = -1;
        lastError = -1;
        defaultVolume = 100;
        spriteIndex = -2;
        boolTable = new boolean[maxBlocks];
        byteTable = new byte[2];
        playerFlags = new byte[2];
        byteArrayC = new byte[2];
        bounceCooldown = new byte[2];
        // Legs to win (best of) for tournament stages 1 to 5.
        glyphFonts = new byte[] {1, 1, 3, 3, 5, 7};
        labels = new String[] {"en"};
        blockCount = 30;
        // Throw time limit, in 50 ms steps.
        animLimit = 200;
        // Ticks of the card slide on the versus screen.
        heightSlot = 10;
        font = Font.getDefaultFont();
        initScreen();
        lineHeight = GameData.fontHeights[0];
        playerNames = new String[10];
        for (int i = 0; i < 10; i++) {
            playerNames[i] = getString(600 + i);
        }
        hints = new String[5];
        for (int i = 0; i < 5; i++) {
            hints[i] = getString(610 + i);
        }
    }

    // Actions with bit 30 set are single commands; all others carry a category
    // in the high 16 bits and a parameter in the low 16 bits.
    private void dispatchAction(int action) {
        actionPending = false;
        flashPhase = 0;
        flashCounter = 255;
        clearKeyState();
        incrementGauge();
        if (GameData.randomInt(10) == 0) {
            bossAlive = true;
            delayTicks = 10;
        } else {
            bossAlive = false;
            delayTicks = 4;
        }
        // Any action with bit 30 set is handled here as a single command and never reaches the
        // category switch below, even when it matches no case.
        if ((action & 0x40000000) != 0) {
            switch (action) {
                case 0x40000000: {
                    aiLevel = 0;
                    if (isLocked && difficulty == 2) {
                        isLocked = false;
                    }
                    pendingFlag = false;
                    // Indexed by difficulty3, so difficulty3 must be 0..3. For example,
                    // difficulty3 = 2 on the normal table gives countdown = 100 - 70 = 30, and on
                    // the hard table 100 - 85 = 15.
                    int[] normalOffsets = {49, 60, 70, 75};
                    int[] hardOffsets = {64, 75, 85, 90};
                    // Any non-zero difficulty2 selects the hard offsets.
                    if (difficulty2 == 0) {
                        countdown = 100 - normalOffsets[difficulty3];
                    } else {
                        countdown = 100 - hardOffsets[difficulty3];
                    }
                    startLoader(2);
                    // Cleared after beginPhase so that the random 4 or 10 set at the top of
                    // dispatchAction does not apply to this action.
                    delayTicks = 0;
                    return;
                }
                case 0x40000001:
                    busy3 = true;
                    stopAllSounds();
                    loadEntry(0x1A0);
                    return;
                case 0x40000002:
                    busy3 = false;
                    delayTicks = 0;
                    refreshState();
                    setFlags(0x2000);
                    enterLevel(currentState);
                    return;
                case 0x40000003:
                    delayTicks = 0;
                    updateScoreboard();
                    isPaused = true;
                    loadEntry(0x17C);
                    return;
                case 0x40000004:
                    delayTicks = 0;
                    stackDepth = 0;
                    history[0] = 0;
                    loadEntry(0x17C);
                    busy3 = false;
                    return;
                case 0x40000006:
                    stepAnimation();
                    return;
                case 0x40000007:
                    continueSequence();
                    break;
                case 0x40000008:
                    delayTicks = 0;
                    int mode;
                    if ((currentFlags & 0xFFF) == 1) {
                        mode = 1;
                    } else if ((currentFlags & 0xFFF) == 2 && !hidden2) {
                        mode = 2;
                    } else {
                        mode = 0;
                    }
                    if (mode == 1) {
                        refreshState();
                        setFlagsMasked(2);
                        finishLoad();
                        if (animPhase == 9) {
                            animPhase = -1;
                            animationTime = -1;
                        }
                        incrementGauge();
                        resetAim(true);
                        return;
                    } else if (mode == 2 && animationTime < 0) {
                        refreshState();
                        setFlagsMasked(1);
                        finishLoad();
                        incrementGauge();
                        return;
                    }
                    break;
                case 0x40000009:
                    vibrateOn = true;
                    musicOn = true;
                    soundOn = true;
                    isPaused = true;
                    loadEntry(0x8C);
                    return;
                case 0x4000000A:
                    // Backing out when the screen below the top is not 0x17C and the top entry is
                    // 0x60 goes through the pop action (category 0x80000) instead of a full reset
                    // to 0x17C.
                    if (stackDepth >= 2 && history[stackDepth - 2] != 0x17C && history[stackDepth - 1] == 0x60) {
                        dispatchAction(0x00080000);
                        return;
                    }
                    if (difficulty == 2) {
                        finishRound();
                    }
                    autoScroll = false;
                    incrementGauge();
                    resetStack();
                    stackDepth = 1;
                    loadEntry(0x17C);
                    aiLevel = 0;
                    return;
                case 0x4000000B:
                    if (hasBonus) {
                        difficulty = 2;
                        difficulty2 = modeIndex;
                        // cardValues is optional and is only written when it exists.
                        if (difficulty2 == 1 && cardValues != null) {
                            cardValues[1] = 1;
                            cardValues[0] = 1;
                        }
                        maxPlayers = 3;
                        autoPlay = true;
                        if (collectedCount < 3) {
                            difficulty3 = 0;
                        } else {
                            // The same skill as the stage had when it started (0x11C): 5 gives 5 - 2 = 3.
                            difficulty3 = (byte) (collectedCount - 2);
                        }
                        dispatchAction(0x40000012);
                        return;
                    } else {
                        chapterIndex = lastTile;
                        cursorPos = getTileValue(0);
                        aiLevel = 1;
                        aiLevel = 1;
                        // glyphFonts is indexed by collectedCount, so it needs at least
                        // collectedCount + 1 entries.
                        difficultyLevel2 = glyphFonts[collectedCount];
                        // getTileValue(0) is read a second time after it was just stored in
                        // cursorPos. With no change in between, side comes out 0 here.
                        int side = (cursorPos == getTileValue(0)) ? 0 : 1;
                        difficulty2 = (byte) side;
                        modeIndex = (byte) side;
                        loadEntry(0x11C);
                        resetFlash();
                        return;
                    }
                case 0x4000000C:
                    difficulty = 2;
                    autoPlay = true;
                    if (collectedCount > 0) {
                        loadEntry(0x100);
                    } else {
                        firstRun = true;
                        clampChapter();
                        loadEntry(0x110);
                        resetFlash();
                    }
                    incrementGauge();
                    return;
                case 0x4000000D:
                    delayTicks = 0;
                    if (hintIndex != 0) {
                        playSound(hintIndex);
                        hintIndex = 0;
                    }
                    loadEntry(0x140);
                    refreshState();
                    if (difficulty == 2) {
                        // Beyond five collected items the round goes to the bonus sequence
                        // (0x40000019) and the first-run state is reset, matching what finishRound
                        // does at the same threshold.
                        if (collectedCount > 5) {
                            bonusStage = 1;
                            queueCommand(0x142, 1, 0, 0x40000019);
                            queueCommand(0, 2, 0, 0);
                            firstRun = true;
                            hasBonus = false;
                        } else {
                            queueCommand(0x142, 1, 0, 0x4000000E);
                            queueCommand(0x13C, 2, 0, 0x4000000A);
                        }
                    } else {
                        queueCommand(0x148, 1, 0, 0x40000013);
                        queueCommand(0x13C, 2, 0, 0x4000000A);
                    }
                    isPaused = true;
                    setDirty(true);
                    return;
                case 0x4000000E:
                    switch (currentFlags & 0xFFF) {
                        case 0xF4:
                            clampChapter();
                            if (difficulty == 0) {
                                loadEntry(0x128);
                            } else if (difficulty == 1) {
                                loadEntry(0x134);
                            } else if (difficulty == 2) {
                                loadEntry(0x11C);
                            }
                            break;
                        case 0x110:
                        case 0x140:
                            resetFlash();
                            delayTicks = 0;
                            if (difficulty == 2) {
                                if (firstRun) {
                                    // A first run restarts the count at 1 and refills saveBytes,
                                    // which getTileValue reads as pairs per collected item plus a
                                    // final slot 8.
                                    collectedCount = 1;
                                    firstRun = false;
                                    difficultyLevel2 = 3;
                                    if (saveBytes == null) {
                                        saveBytes = new byte[9];
                                    }
                                    // Every slot is first filled with 'x', a value that
                                    // randomInt(9) can never produce, so the duplicate scan below
                                    // only matches codes that were placed earlier.
                                    for (int i = 0; i < saveBytes.length; i++) {
                                        saveBytes[i] = 'x';
                                    }
                                    // Fill the slots with distinct random values other than the current chapter
                                    for (int i = 0; i < saveBytes.length; i++) {
                                        // Slot 8 is fixed to 9 unless the current chapter is 9.
                                        // The chapter code is otherwise always excluded from the
                                        // slots.
                                        if (i == 8 && chapterIndex != 9) {
                                            saveBytes[i] = 9;
                                        } else {
                                            // Retries until it draws a code in 0..8 that is
                                            // neither the chapter nor already used. There are nine
                                            // codes with at most one excluded, which leaves at
                                            // least eight free codes for the eight or nine slots,
                                            // so the loop always ends.
                                            while (true) {
                                                boolean dup = false;
                                                byte newCode = (byte) GameData.randomInt(9);
                                                if (newCode != chapterIndex) {
                                                    for (int j = 0; j < saveBytes.length; j++) {
                                                        if (saveBytes[j] == newCode) {
                                                            dup = true;
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    dup = true;
                                                }
                                                if (!dup) {
                                                    saveBytes[i] = newCode;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    isPaused = true;
                                }
                                hasBonus = false;
                                // finishRound returns true and clears the count only past five
                                // collected items, which sends play back to 0x17C.
                                if (finishRound()) {
                                    loadEntry(0x17C);
                                } else {
                                    lastTile = chapterIndex;
                                    cursorPos = getTileValue(0);
                                    aiLevel = 1;
                                    difficultyLevel2 = glyphFonts[collectedCount];
                                    int side = (cursorPos == getTileValue(0)) ? 0 : 1;
                                    difficulty2 = (byte) side;
                                    modeIndex = (byte) side;
                                    loadEntry(0x11C);
                                }
                            } else {
                                loadEntry(0x17C);
                            }
                            incrementGauge();
                            finishLoad();
                            break;
                        case 0x11C:
                            delayTicks = 0;
                            // The first pass only counts. Reaching aiLevel 2 starts the bonus
                            // round and saves a snapshot, which is restored later under 0x40000012
                            // for 0x11C.
                            aiLevel++;
                            if (aiLevel >= 2) {
                                if (collectedCount < 3) {
                                    difficulty3 = 0;
                                } else {
                                    // collectedCount 0..2 gives 0. For example, 4 gives 4 - 2 = 2.
                                    difficulty3 = (byte) (collectedCount - 2);
                                }
                                hasBonus = true;
                                isPaused = true;
                                if (byteBuf != null) {
                                    byteBuf[0] = 0;
                                    byteBuf[1] = 0;
                                }
                                attemptCount = 0;
                                activePlayer = 0;
                                hidden2 = true;
                                updateScoreboard();
                                isLocked = true;
                                dispatchAction(0x40000012);
                            }
                            break;
                        case 0x128:
                        case 0x134:
                            delayTicks = 0;
                            // Once aiLevel is already at least 1 the round starts. The check below
                            // still runs afterwards.
                            if (aiLevel >= 1) {
                                dispatchAction(0x40000012);
                            } else {
                                aiLevel++;
                            }
                            if (aiLevel == 1) {
                                if (cursorPos == chapterIndex) {
                                    // Moves the cursor off the current chapter, wrapping inside
                                    // 0..7. For example, 7 becomes 0 and 3 becomes 4.
                                    cursorPos = (byte) (++cursorPos & 7);
                                }
                            }
                            break;
                        case 0x160:
                            break;
                    }
                    return;
                case 0x4000000F:
                    if ((currentFlags & 0xFFF) == 0xF4) {
                        loadEntry(0x160);
                        resetStack();
                        stackDepth = 1;
                        return;
                    }
                    // Going back from 0xE4 pops to the earlier screen. A return to 0x100 clears
                    // currentParam, and aiLevel is set to 1 for any screen other than 0x17C or
                    // 0x160.
                    if (currentId == 0xE4) {
                        popState();
                        if (currentId == 0x100) {
                            currentParam = -1;
                        }
                        selectItem(-1, true);
                        if (currentId != 0x17C) {
                            if (currentId != 0x160) {
                                aiLevel = 1;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (currentId == 0xC8) {
                        popState();
                        refreshState();
                        queueCommand(0x140, 2, 0, 0x4000000F);
                        queueCommand(0x142, 1, 0, 0x40000013);
                        setDirty(true);
                        return;
                    }
                    delayTicks = 0;
                    aiLevel--;
                    // Stepping back from the first item of a first run reopens the intro entry
                    // instead of leaving the mode.
                    if (difficulty == 2 && aiLevel == 0 && collectedCount == 1) {
                        firstRun = true;
                        stackDepth = 1;
                        loadEntry(0x110);
                        return;
                    } else if (aiLevel >= 0 && (aiLevel >= 1 || difficulty != 2)) {
                        return;
                    } else {
                        aiLevel = 0;
                        stackDepth = 1;
                        if (difficulty == 2) {
                            loadEntry(0x160);
                            return;
                        } else {
                            loadEntry(0xF4);
                            return;
                        }
                    }
                case 0x40000010:
                    stackDepth = 1;
                    resetStack();
                    loadEntry(0x160);
                    return;
                case 0x40000011: {
                    delayTicks = 0;
                    int hint = -1;
                    if (!pendingFlag && autoPlay && activePlayer == 1) {
                        if ((currentFlags & 0xFFF) == 1) {
                            refreshState();
                            setFlagsMasked(2);
                            finishLoad();
                            incrementGauge();
                        }
                        if (animPhase == 7) {
                            setPhase((byte) 8);
                        }
                        hint = noIndex();
                        pendingFlag = true;
                    }
                    if (animPhase == 6) {
                        // Only an effect still in progress (0..1023) is jumped to 1024. Doing so
                        // also cancels any hint picked above.
                        if (animationTime < 1024 && animationTime >= 0) {
                            animationTime = 1024;
                            dragY = 0;
                            dragX = 0;
                            hint = -1;
                        }
                    }
                    if (hint != -1) {
                        playSound(hint);
                    }
                    return;
                }
                case 0x40000012: {
                    selectItem(-1, false);
                    int useTransition = 1;
                    int flags;
                    switch (flags = currentFlags & 0xFFF) {
                        case 0x100:
                        case 0x11C:
                            restoreProgress();
                            difficulty = 2;
                            autoPlay = true;
                            maxPlayers = 3;
                            break;
                        case 0x128:
                            autoPlay = true;
                            maxPlayers = 3;
                            break;
                        case 0x134:
                            autoPlay = false;
                            maxPlayers = 3;
                            break;
                        case 0x160:
                            difficulty2 = 2;
                            difficulty = 0;
                            maxPlayers = 5;
                            autoPlay = false;
                            useTransition = 0;
                            actionPending = false;
                            break;
                        case 0x17C:
                            chapterIndex = (byte) GameData.randomInt(9);
                            cursorPos = (byte) GameData.randomInt(9);
                            // Redraws until the cursor differs from the chapter, so the two are
                            // always distinct values in 0..8.
                            while (cursorPos == chapterIndex) {
                                cursorPos = (byte) GameData.randomInt(9);
                            }
                            difficulty2 = (byte) GameData.randomInt(2);
                            difficulty3 = 1;
                            difficultyLevel2 = 3;
                            difficulty = 0;
                            autoPlay = true;
                            maxPlayers = 3;
                            break;
                    }
                    incrementGauge();
                    loadEntry(0xE4);
                    // Only 0x160 skips the slide and goes straight to gameMode 5. All other
                    // sources set start and end points for it and restart transitionTimer.
                    if (useTransition != 0) {
                        if (flags != 0x128 && flags != 0x134) {
                            if (flags == 0x11C) {
                                startX = 2;
                                startY = 8;
                                endX = 61;
                                endY = 90;
                            } else {
                                startX = -52;
                                startY = 13;
                                endX = 176;
                                endY = 13;
                            }
                        } else {
                            startX = 15;
                            startY = 34;
                            endX = 107;
                            endY = 78;
                        }
                        seconds = heightSlot;
                        gameMode = 2;
                    } else {
                        gameMode = 5;
                    }
                    delayTicks = 0;
                    return;
                }
                case 0x40000013:
                    // 320 is 0x140.
                    if ((currentFlags & 0xFFF) == 320) {
                        initGame();
                    }
                    delayTicks = 0;
                    actionPending = false;
                    // 64 stands for no channel being selected. Each of sound, music and vibrate is
                    // offered once, picked by difficulty2 (0, 1 or 2), and then turned off, so a
                    // later call falls through to the else branch.
                    flagByte = 64;
                    if (soundOn && difficulty2 == 0) {
                        flagByte = 0;
                        soundOn = false;
                    } else if (musicOn && difficulty2 == 1) {
                        flagByte = 1;
                        musicOn = false;
                    } else if (vibrateOn && difficulty2 == 2) {
                        flagByte = 2;
                        vibrateOn = false;
                    }
                    if (flagByte < 64) {
                        isPaused = true;
                        loadEntry(200);
                    } else {
                        setFlags(0x2000);
                        finishLoad();
                        clearKeyState();
                    }
                    return;
                case 0x40000014:
                    difficulty = 0;
                    inputMode = 0;
                    autoPlay = true;
                    loadEntry(0xF4);
                    return;
                case 0x40000015:
                    difficulty = 1;
                    inputMode = 0;
                    autoPlay = false;
                    loadEntry(0xF4);
                    return;
                case 0x40000017:
                    difficulty = 2;
                    aiLevel = 0;
                    firstRun = true;
                    clampChapter();
                    loadEntry(0x110);
                    resetFlash();
                    return;
                case 0x40000018:
                    // The category 0x40000 with parameter 0xB8 loads entry 0xB8.
                    dispatchAction(0x400B8);
                    return;
                case 0x40000019:
                    autoScroll = true;
                    refreshState();
                    queueCommand(0x142, 1, 0, 0x4000000A);
                    queueCommand(0, 2, 0, 0);
                    setDirty(true);
                    return;
                case 0x4000001A:
                    keyPressed(0x35);
                    return;
                case 0x40000D00:
                    openUrl(currentName);
                    return;
            }
            return;
        }

        // Category in the high 16 bits, parameter in the low 16 bits.
        switch (action & 0xFFFF0000) {
            case 0x10000:
                resources.setOption(1, action & 0x1);
                setFlags(3);
                elapsedMs = 0L;
                delayTicks = 0;
                return;
            case 0x40000:
                paused = true;
                loadEntry(action & 0xFFFF);
                return;
            case 0x80000:
                paused = true;
                if (difficulty == 20) {
                    resetStack();
                    stackDepth = 1;
                    loadEntry(96);
                    return;
                }
                popState();
                return;
            case 0x100000:
                // A zero parameter keeps the previous currentParam.
                if ((action & 0xFFFF) > 0) {
                    currentParam = action & 0xFFFF;
                }
                enterMenu(currentParam);
                return;
            case 0x800000:
                stopAllSounds();
                delayTicks = 4;
                addGauge((byte) 2);
                loadEntry(0xD8);
                return;
            case 0x4000000:
                int index;
                delayTicks = 0;
                // The option index is bits 8..15. For example, action 0x4000203 gives index 2.
                // Index 1 also clears the selection first.
                if ((index = (action & 0xFF00) >> 8) == 1) {
                    selectItem(-1, false);
                }
                resources.setOption(index, resources.nextOptionValue(index));
                paused = true;
                isPaused = true;
                return;
            case 0x10000000:
                return;
        }
    }

    /**
     * Returns true only when a queued command was dispatched. An active menu or busy2 state takes
     * the input instead and clears it.
     */
    private boolean checkPendingInput(int i) {
        actionPending = false;
        if (inMenu || busy2) {
            if ((currentFlags & 0xF000) == 0x1000 && currentId != 0xC8 && currentId != 20 && currentId != 44 && currentId != 228 && !busy3) {
                lastError = 0;
                selectItem(-1, true);
            }
            clearKeyState();
            inMenu = false;
            busy2 = false;
            return false;
        }
        // Commands from the queue are only dispatched while the top nibble of currentFlags equals
        // 2.
        if ((currentFlags & 0xF0000000) != 0x20000000) {
            return false;
        }
        int act;
        // The queue holds four ints per row after a four-int header, and the fourth int of each
        // row is the action. A zero action means the row has none. For example, i = 1 reads index
        // 11.
        if ((act = commandQueue[(i * 4) + 4 + 3]) == 0) {
            return false;
        }
        dispatchAction(act);
        return true;
    }

    /**
     * Returns 0 when there is no save data. At five or more collected items it always returns slot
     * 8. Otherwise it returns the pair for item collectedCount, so with collectedCount 2 and slot
     * 0 it reads index 2. collectedCount 0 with save data present would give index -2.
     */
    private byte getTileValue(int slot) {
        if (saveBytes == null) {
            return 0;
        }
        if (collectedCount >= 5) {
            return saveBytes[8];
        }
        return saveBytes[(collectedCount - 1) * 2 + slot];
    }

    /**
     * Only a count above five ends the round. It resets the count and marks the state dirty.
     */
    private boolean finishRound() {
        if (collectedCount > 5) {
            isDirty = true;
            hasBonus = false;
            collectedCount = 0;
            return true;
        }
        return false;
    }
    public int level2;
    public boolean active;
    public int cameraY;
    public static int instanceCount;
    public int stepCount;
    public int buttonX;
    public int buttonMidX;
    public int buttonY;
    public int buttonMidY;
    public int curX;
    public int curY;
    public int waitTicks;
    public int bankWidth;
    public int animationFrame;
    public int bankCount;
    public int cursorY;
    public int pendingScreen;
    public int energy;
    public int bgColor;
    public Font font;
    public int lineHeight;
    public String[][] menuItems;
    public boolean gameOver;
    public boolean autoFire;
    public boolean resumePending;
    public byte angle2;
    public short timerValue;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public boolean hasNames;
    public short bonusPoints;
    public boolean[] boolTable;
    public int particleTimer;
    public byte blockCount;
    public int animationTime;
    public byte crashFlag;
    public int[] columnWidths;
    private Player[] players;
    public Image backImage;

    /** Before a player choice opens: both players within the characters on offer. */
    private void clampChapter() {
        byte last = isDirty ? (byte) 9 : (byte) 8;
        if (chapterIndex > last) {
            chapterIndex = 0;
        }
        if (cursorPos > last) {
            cursorPos = 0;
        }
    }


    /** After the "progress erased" notice: keeps the reset progress and returns to the menu below. */
    private void resumeGame() {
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
    private void stepAnimation() {
        destroy();
    }


    /** Command 0x40000007: no menu entry of this build uses it. */
    private void continueSequence() {
    }


    private void handleInput(long elapsed, int state, long keysHeld, long keysPressed) {
        if (this.inMenu || this.busy2) {
            if (this.gameOver) {
                if (keysPressed == 0L) {
                    return;
                }
                // On the game-over screen, any press clears the menu; the high nibble 1 (0x1000)
                // group also selects the default item, except on screens 200, 20, 44 and 228 or
                // while busy3 is set.
                if ((state & 0xF000) == 4096 && this.currentId != 200 && this.currentId != 20 && this.currentId != 44 && this.currentId != 228 && !this.busy3) {
                    this.lastError = 0;
                    this.selectItem(-1, true);
                }
                this.busy2 = false;
                this.inMenu = false;
                this.clearKeyState();
                return;
            }
            this.inMenu = false;
        }
        if (state == 1) {
            this.loadEntry(20);
            this.currentParam = 2 - this.resources.getOption(1);
            this.finishLoad();
            // Loaded before any screen was ready, so loadEntry left its soft keys unarmed.
            this.setDirty(true);
            return;
        }
        // Only states in the 0x1000 group and the two listed 0x2000000x codes go to the second
        // switch below; every other state is handled by this switch and returns.
        if ((state & 0xF000) != 4096 && state != 0x20000001 && state != 0x20000005) {
            switch (state) {
                case 0: {
                    this.startLoader(-1);
                    return;
                }
                case 2: {
                    this.startLoader(-5);
                    this.delayTicks = 0;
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
                    // energy builds up the real elapsed ms; once past 3000 (about three seconds)
                    // the sprite load runs, and it keeps running on every later step because
                    // energy isn't reset here.
                    this.energy += (int) elapsed;
                    if (this.energy > 3000) {
                        this.loadSprite();
                    }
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
                case 0x20000004: {
                    this.loadEntry(380);
                    this.resources.playEffect(4, 50);
                    break;
                }
                case 0x20000006: {
                    this.setFlags(4);
                    return;
                }
                case 0x20000007: {
                    this.energy += (int) elapsed;
                    if (this.energy > 3000) {
                        this.backImage = null;
                        this.gameOver = true;
                        this.setFlags(1);
                        this.delayTicks = 0;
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
            case 0: {
                if (this.isPaused && this.currentId == 380) {
                    this.startLoader(3);
                    break;
                }
                this.finishLoad();
                break;
            }
            case 0x20000000: {
                if (this.currentId == 380) {
                    this.selectItem(-1, true);
                }
                if (this.delayTicks > 0) {
                    this.delayTicks--;
                }
                if (this.delayTicks == 0 && (state & 0xFFF) == 216) {
                    this.resetState();
                    this.resumeGame();
                }
                if (this.currentParam < 0) {
                    this.handleKeys(keysHeld);
                    break;
                }
                switch (state & 0xFFF) {
                    case 228: {
                        if (this.seconds >= 0) {
                            this.seconds--;
                            break;
                        }
                        if (this.gameMode > 0) {
                            this.gameMode--;
                            if (this.gameMode == 0) {
                                this.dispatchAction(0x40000000);
                            }
                        }
                        break;
                    }
                    case 244: {
                        int keyDir = 0;
                        if ((keysPressed & 0x10010L) != 0L) {
                            keyDir = -1;
                        } else if ((keysPressed & 0x20040L) != 0L) {
                            keyDir = 1;
                        }
                        if (keyDir != 0) {
                            if (this.inputMode == 0) {
                                this.difficulty2 = this.difficulty2 == 0 ? (byte) 1 : 0;
                            } else if (this.inputMode == 1) {
                                if (keyDir == 1) {
                                    // The second difficulty setting cycles only through odd values
                                    // 1, 3, 5, 7, wrapping in both directions.
                                    this.difficultyLevel2 = this.difficultyLevel2 < 7 ? (byte) (this.difficultyLevel2 + 2) : 1;
                                } else {
                                    this.difficultyLevel2 = this.difficultyLevel2 > 1 ? (byte) (this.difficultyLevel2 - 2) : 7;
                                }
                            } else if (this.inputMode == 2) {
                                if (keyDir == 1) {
                                    this.difficulty3 = this.difficulty3 < 3 ? (byte) (this.difficulty3 + 1) : 0;
                                } else {
                                    this.difficulty3 = this.difficulty3 > 0 ? (byte) (this.difficulty3 - 1) : (byte) 3;
                                }
                            }
                            this.flashPhase = keyDir == 1 ? (byte) 2 : (byte) 1;
                            this.flashCounter = (short) 16;
                        }
                        if ((keysPressed & 0x40004L) != 0L) {
                            // Stepping back below 0 wraps to the last mode: 2 when autoPlay is
                            // set, else 1; the forward step wraps the same way.
                            this.inputMode = this.inputMode > 0 ? (byte) (this.inputMode - 1) : (byte) (this.autoPlay ? 2 : 1);
                        }
                        if ((keysPressed & 0x80100L) != 0L) {
                            if (this.inputMode < (this.autoPlay ? 2 : 1)) {
                                this.inputMode = (byte) (this.inputMode + 1);
                            } else {
                                this.inputMode = 0;
                            }
                        }
                        break;
                    }
                    case 272:
                    case 284:
                    case 296:
                    case 308: {
                        this.angle2 = (byte) (this.angle2 + 5);
                        int keyDir = 0;
                        if ((keysPressed & 0x10010L) != 0L) {
                            keyDir = -1;
                        } else if ((keysPressed & 0x20040L) != 0L) {
                            keyDir = 1;
                        }
                        if (keyDir != 0) {
                            if (this.aiLevel == 0) {
                                this.chapterIndex = (byte) (this.chapterIndex + keyDir);
                                if (this.chapterIndex < 0) {
                                    // The chapter range is 0..9 when isDirty is set and 0..8
                                    // otherwise, wrapping both ways.
                                    this.chapterIndex = this.isDirty ? (byte) 9 : (byte) 8;
                                }
                                if (this.chapterIndex > (this.isDirty ? (byte) 9 : 8)) {
                                    this.chapterIndex = 0;
                                }
                            } else if (this.aiLevel == 1) {
                                if (this.difficulty == 2) {
                                    if (this.collectedCount < 5) {
                                        if (this.cursorPos == this.getTileValue(0)) {
                                            this.cursorPos = this.getTileValue(1);
                                        } else {
                                            this.cursorPos = this.getTileValue(0);
                                        }
                                    }
                                } else {
                                    this.cursorPos = (byte) (this.cursorPos + keyDir);
                                    if (this.cursorPos < 0) {
                                        this.cursorPos = this.isDirty ? (byte) 9 : (byte) 8;
                                    }
                                    if (this.cursorPos > (this.isDirty ? (byte) 9 : 8)) {
                                        this.cursorPos = 0;
                                    }
                                    // The cursor skips the slot already chosen as chapterIndex,
                                    // then wraps again in case the skip left the range.
                                    if (this.cursorPos == this.chapterIndex) {
                                        this.cursorPos = (byte) (this.cursorPos + keyDir);
                                    }
                                    if (this.cursorPos < 0) {
                                        this.cursorPos = this.isDirty ? (byte) 9 : (byte) 8;
                                    }
                                    if (this.cursorPos > (this.isDirty ? (byte) 9 : 8)) {
                                        this.cursorPos = 0;
                                    }
                                }
                            }
                            this.flashPhase = keyDir == 1 ? (byte) 2 : (byte) 1;
                            this.flashCounter = 16;
                            if (this.difficulty == 2 && (state & 0xFFF) == 284) {
                                // On screen 284 with difficulty 2, every direction key flips
                                // modeIndex and difficulty2 together between 0 and 1 and restarts
                                // the angle2 animation at 5.
                                int toggled = this.modeIndex == 0 ? 1 : 0;
                                this.difficulty2 = (byte) toggled;
                                this.modeIndex = (byte) toggled;
                                this.angle2 = 5;
                            }
                        }
                        break;
                    }
                    case 320: {
                        if (this.hasNames) {
                            if (--this.bonusPoints <= 0) {
                                // Splits blockCount into three equal runs, one per emitter; with
                                // 10 blocks the runs are 0..3, 3..6 and 6..10, so the last one
                                // takes the remainder.
                                int length = this.blockCount / 3;
                                this.spawnParticles(0x14800, 0, -17000, 5000, (byte) 1, 0, length, false);
                                this.spawnParticles(0x16000, 0, 17000, 5000, (byte) 0, length, length * 2, true);
                                this.spawnParticles(0x17800, 0, 17000, 5000, (byte) 2, length * 2, this.blockCount, false);
                                // Emitters refire every 75 steps, about 3.75 seconds at 50 ms per
                                // step.
                                this.bonusPoints = (short) 75;
                            }
                            if (this.particleTimer >= 0) {
                                this.updateParticles();
                            }
                        }
                        if (this.autoScroll) {
                            this.handleKeys(keysHeld);
                        }
                        break;
                    }
                    default: {
                        if ((keysPressed & 0x40004L) == 0L && (keysPressed & 0x80100L) == 0L) {
                            break;
                        }
                        // Step the menu cursor to the next entry that is enabled and available
                        int step = (keysPressed & 0x80100L) != 0L ? 1 : -1;
                        do {
                            // Wraps the index modulo the entry count held in columnWidths[2];
                            // adding the count first keeps it non-negative when stepping back from
                            // 0, e.g. count 5, index 0, step -1 gives (0-1+5)%5 = 4. Each entry
                            // takes four ints starting at columnWidths[4].
                            this.currentParam = (this.currentParam + step + this.columnWidths[2]) % this.columnWidths[2];
                        } while (this.columnWidths[4 + this.currentParam * 4 + 2] != 0 || !this.isAvailable(this.columnWidths[4 + this.currentParam * 4 + 0]));
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        this.jitterPositions();
    }

    // Collects elapsed time and key bits, then runs the logic in fixed 50 ms steps
    private synchronized void accumulateTicks(long elapsed, int state, long keysHeld, long keysPressed) {
        // Time carries over: leftovers below 50 ms stay in count and add to the next call.
        this.count = (int) (this.count + elapsed);
        if (this.count < 50) {
            // Before 50 ms have built up, key bits are ORed into cameraX and cameraY so a short
            // press between steps still reaches the next step.
            this.cameraX = (int) (this.cameraX | keysHeld);
            this.cameraY = (int) (this.cameraY | keysPressed);
            return;
        }
        // Merges the bits saved from earlier short frames with this frame's bits, then clears them
        // so they are used once.
        long held = keysHeld | this.cameraX;
        long pressed = keysPressed | this.cameraY;
        this.cameraX = 0;
        this.cameraY = 0;
        int i = 0;
        this.autoFire = true;
        do {
            this.count -= 50;
            // Only the first 50 ms step, plus at most one more while autoFire stays set, runs the
            // logic; any further backlog is dropped so a long stall can't trigger a burst of
            // catch-up updates.
            if (i == 0 || this.autoFire && i < 2) {
                this.dispatchEvent(50, state, held, pressed);
                // Presses are delivered once, so a key hit during a stall acts in one step only,
                // while held keys carry into every step that runs.
                pressed = 0L;
            }
            i++;
        } while (this.count >= 50);
    }

    private void dispatchEvent(long elapsed, int state, long keysHeld, long keysPressed) {
        int cmdX = state & 0xFFF;
        this.keyState++;
        // While a level load is pending, loading states only move the progress forward and skip
        // all input.
        if (this.level != -1 && (state & 0xF0000000) == 0x10000000) {
            this.setLoadPercent(1);
            return;
        }
        // The back keys are swallowed when a command slot is active, so they don't also act on the
        // screen below.
        if ((keysPressed & 0x100020L) != 0L && (state & 0xF0000000) == 0x20000000 && (this.commandQueue[5] == 1 || this.commandQueue[9] == 1) && (state & 0xF000) != 8192) {
            this.checkPendingInput(0);
            keysPressed = 0L;
            keysHeld = 0L;
        }
        // Matches states whose top nibble is 0x2 and whose second nibble group is 0x2000, i.e. the
        // screen group drawn by drawScreen2.
        if ((state & 0xF000F000) == 0x20002000) {
            this.currentState = cmdX;
            if (this.inMenu) {
                this.inMenu = false;
                this.dispatchAction(0x40000001);
                this.addGauge((byte) 2);
                return;
            }
            if (this.commandQueue[7] == 0 && this.commandQueue[11] == 0 && cmdX != 320) {
                if (cmdX == 3) {
                    this.queueCommand(322, 1, 0, 0x4000001A);
                    this.queueCommand(0, 2, 0, 0);
                } else {
                    this.refreshState();
                    if (this.animPhase == 6 && (this.messageType == 1 || this.messageType == 0) && this.animationTime >= 0) {
                        this.queueCommand(0, 2, 0, 0);
                    } else {
                        this.queueCommand(321, 2, 0, 0x40000001);
                    }
                    if (this.difficulty2 != 2) {
                        if (cmdX == 2) {
                            if (!this.hidden2) {
                                if (this.autoPlay && this.activePlayer == 1 || this.animPhase == 6 && this.animationTime > 0) {
                                    this.queueCommand(460, 1, 1, 0x40000011);
                                } else if (this.difficulty2 != 1) {
                                    this.queueCommand(406, 1, 1, 0x40000008);
                                }
                            }
                        } else if (!this.hidden2) {
                            if (this.autoPlay && this.activePlayer == 1) {
                                this.queueCommand(460, 1, 1, 0x40000011);
                            } else {
                                this.queueCommand(400, 1, 1, 0x40000008);
                            }
                        }
                    }
                }
                this.setDirty(true);
            }
            this.processInput(elapsed, cmdX, keysPressed);
            return;
        }
        this.handleInput(elapsed, state, keysHeld, keysPressed);
    }

    private void jitterPositions() {
        // Each axis drifts toward one side until it passes animationFrame plus or minus bankWidth,
        // then reverses; curX and curY count down to force a periodic reverse.
        boolean toggle = this.curX < 0;
        if (this.buttonX > this.animationFrame + this.bankWidth) {
            toggle = true;
        } else if (this.buttonX <= this.animationFrame - this.bankWidth) {
            toggle = false;
        }
        if (toggle) {
            this.buttonX -= GameData.randomInt(7);
        } else {
            this.buttonX += GameData.randomInt(6);
        }
        toggle = this.curY < 0;
        if (this.buttonMidX > this.animationFrame + this.bankWidth) {
            toggle = true;
        } else if (this.buttonMidX <= this.animationFrame - this.bankWidth) {
            toggle = false;
        }
        if (toggle) {
            this.buttonMidX -= GameData.randomInt(7);
        } else {
            this.buttonMidX += GameData.randomInt(6);
        }
        toggle = GameData.randomInt(2) == 0;
        if (this.buttonY < this.bankCount + this.cursorY) {
            toggle = true;
        }
        if (this.buttonY > this.bankCount - this.cursorY) {
            toggle = false;
        }
        if (toggle) {
            this.buttonY += GameData.randomInt(3);
        } else {
            this.buttonY -= GameData.randomInt(3);
        }
        toggle = GameData.randomInt(2) == 0;
        if (this.buttonMidY < this.bankCount + this.cursorY) {
            toggle = true;
        }
        if (this.buttonMidY > this.bankCount - this.cursorY) {
            toggle = false;
        }
        if (toggle) {
            this.buttonMidY += GameData.randomInt(4);
        } else {
            this.buttonMidY -= GameData.randomInt(4);
        }
        // curX cycles 16 down to -15 and curY 11 down to -10, so they are negative for about half
        // of each cycle.
        if (--this.curX <= -16) {
            this.curX = 16;
        }
        if (--this.curY <= -11) {
            this.curY = 11;
        }
    }

    private synchronized void paintFrame(Graphics graphics, int key) {
        if (graphics == null) {
            return;
        }
        int keyMode = key & 0xFFF;
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(this.font);
        // The turn prompt and the game-over menu replace the whole frame with the black page.
        if (this.busy2 || this.inMenu && (key & 0xF000) != 8192 && this.gameOver) {
            int row;
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            this.wrapText(this.getString(338), 0, 124);
            int y2 = 104;
            for (row = 0; row < this.menuItems[0].length; ++row) {
                this.drawText(graphics, this.menuItems[0][row], 88, y2 + row * (this.lineHeight + 1), 33);
            }
            return;
        }
        boolean drawWorld = true;
        boolean drawBg = false;
        boolean drawLoading = false;
        if (this.delayTicks > 0) {
            drawBg = true;
            drawWorld = false;
        }
        if ((key & 0xF0000000) == 0x10000000) {
            drawLoading = true;
            drawWorld = false;
        } else if (this.level != -1 || this.level2 != -1) {
            drawWorld = false;
            drawBg = true;
            drawLoading = true;
        } else if ((key & 0xF0000000) == 0) {
            drawWorld = false;
            drawBg = false;
        }
        if (drawLoading) {
            this.drawProgressBar(graphics);
            return;
        }
        if (drawWorld) {
            switch (key & 0xF000) {
                default: {
                    break;
                }
                case 8192: {
                    this.drawScreen2(graphics, keyMode);
                    break;
                }
                case 0: {
                    if (keyMode != 1 && keyMode != 5) {
                        this.drawBackground(graphics, this.backImage, this.bgColor);
                        if ((key & 0xF0000000) == 0x10000000) {
                            this.drawProgressBar(graphics);
                        }
                        break;
                    }
                }
                // Intentional fall-through from case 0: key modes 1 and 5 use the same drawScreen
                // path as the 0x1000 group.
                case 4096: {
                    this.drawScreen(graphics, key);
                }
            }
        } else {
            graphics.setClip(0, 0, 176, 208);
            if (drawBg && (this.delayTicks != 4 && this.delayTicks != 5 || !this.bossAlive)) {
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[448]][0], 0, 0, 20);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        // Modes 0, 2, 3, 4, 6 and 7 keep their bottom line; the others get a black strip one text
        // line plus 2 px high for the soft-key labels.
        if (keyMode != 4 && keyMode != 2 && keyMode != 3 && keyMode != 6 && keyMode != 7 && keyMode != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 208 - this.lineHeight - 2, 176, this.lineHeight + 2);
        }
        if (!this.inMenu && !this.busy2) {
            if (this.commandQueue[4] != 0) {
                this.drawSidePanel(graphics, key, false);
            }
            if (this.commandQueue[8] != 0) {
                this.drawSidePanel(graphics, key, true);
            }
        }
    }

    private void drawSidePanel(Graphics graphics, int key, boolean isRight) {
        int idx = isRight ? 0 : 1;
        int tw = this.measureText(this.channelNames[idx]);
        // The right-hand label sits at x 0 and the left-hand one is right-aligned with a 2 px
        // margin; the side names map inversely to screen position.
        int tx = isRight ? 0 : 176 - tw - 2;
        if ((key & 0xF000) == 8192) {
            graphics.setColor(0);
            graphics.fillRect(tx, 208 - this.lineHeight - 1, tw + 2, this.lineHeight + 2);
        }
        this.drawText(graphics, this.channelNames[idx], tx + 1, 208 - this.lineHeight - this.baseline, 20);
    }

    // Reads the optional "/gmg" resource: a leading 't' enables it and the text after the header becomes currentName
    private void loadGameData() {
        InputStream stream = this.getClass().getResourceAsStream("/gmg");
        try {
            if (stream == null) {
                return;
            }
            // A first byte of 116 ('t') sets instanceCount to 1; any other value, or -1 at end of
            // stream, sets it to -1. The next two bytes are read and ignored as header.
            instanceCount = stream.read() == 116 ? 1 : -1;
            stream.read();
            stream.read();
            if (instanceCount == 1) {
                byte[] buffer = new byte[30];
                int bytesRead = 0;
                int totalRead = 0;
                this.currentName = "";
                // Fills the 30-byte buffer in as many reads as needed and appends each full buffer
                // to currentName, so names longer than 30 bytes build up over several passes.
                while (bytesRead != -1) {
                    bytesRead = stream.read(buffer, totalRead, buffer.length - totalRead);
                    totalRead += bytesRead;
                    if (bytesRead != -1 && totalRead < 30) {
                        continue;
                    }
                    // At end of stream the -1 from read was already added to totalRead, so adding
                    // 1 back leaves the count of bytes really held before the partial buffer is
                    // appended.
                    if (bytesRead == -1) {
                        ++totalRead;
                    }
                    this.currentName = new StringBuffer().append(this.currentName).append(new String(buffer, 0, totalRead)).toString();
                    totalRead = 0;
                }
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawBackdrop(Graphics graphics) {
        graphics.setColor(8289355);
        graphics.fillRect(0, 54, 176, 131);
        graphics.fillRect(0, 4, 57, 54);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[708]][0], 57, 4, 20);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[528]][0], 0, 185, 20);
        GameScreen.drawPanel(graphics, 83, 2, 90, 48);
    }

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
        // The bottom border mirrors the top: 2 px and then 3 px bands, ending at the panel's lower
        // edge.
        int bottomY = y + h - 2 - 3;
        graphics.setColor(5914156);
        graphics.fillRect(x, bottomY, w, 2);
        bottomY += 2;
        graphics.setColor(3746080);
        graphics.fillRect(x, bottomY, w, 3);
        // Each corner is clipped to its own 5 px square so only the matching quarter of the corner
        // image shows.
        graphics.setClip(x, y, 5, 6);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[488]][0], x, y, 20);
        graphics.setClip(x + w - 5, y, 5, 6);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[488]][0], x + w - 5 - 5, y, 20);
        graphics.setClip(x, y + h - 5, 5, 5);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[488]][0], x, y + h, 36);
        graphics.setClip(x + w - 5, y + h - 5, 5, 5);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[488]][0], x + w - 5 - 5, y + h, 36);
        graphics.setClip(x, y, w, 208);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[858]][0], x, y + h, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawDialogFrame(Graphics graphics, int left, int right, byte size) {
        int x = left;
        int y = right;
        graphics.setColor(12572095);
        if (size == 0) {
            graphics.fillRect(left, right, 152, 44);
        } else {
            graphics.fillRect(left, right, 152, 153);
        }
        if (size != 0) {
            graphics.drawImage(GameData.imageFrames[GameData.imageSlot[818]][0], x, y, 20);
            x += 19;
            graphics.drawImage(GameData.imageFrames[GameData.imageSlot[828]][0], x, y, 20);
            x += 114;
            graphics.drawImage(GameData.imageFrames[GameData.imageSlot[838]][0], x, y, 20);
            y += 29;
            // The tall frame adds three 28 px side rows under the 29 px top edge, then draws the
            // bottom from y = top + 109.
            for (byte i = 0; i < 3; i++) {
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[798]][0], left, y, 20);
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[808]][0], left + 19 + 114, y, 20);
                y += 28;
            }
            x = left;
            y = right + 109;
        }
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[798]][0], x, y, 20);
        y += 28;
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[768]][0], x, y, 20);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[848]][0], x + 4, y + 16, 20);
        x += 16;
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[778]][0], x, y, 20);
        x += 119;
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[788]][0], x, y, 20);
        // Anchor 40 (top|right) aligns the right edge piece to left + 152, the frame width.
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[808]][0], left + 152, y - 28, 40);
    }

    private void drawFooter(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        int y = 208 - GameData.imageFrames[GameData.imageSlot[388]][0].getHeight();
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[458]][0], 0, y, 36);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[468]][0], 176, y, 40);
    }

    private void drawCenteredText(Graphics graphics, int baseX, String text) {
        int textWidth = this.measureText(text);
        // Rounds the width up to a multiple of 8, e.g. 37 becomes 40, so the clip covers whole
        // tiles of the background strip.
        while (textWidth % 8 != 0) {
            ++textWidth;
        }
        // Centres the rounded width on the 176 px screen.
        int startX = (176 - textWidth) / 2;
        graphics.setClip(startX, baseX - 3 - 2, textWidth, 16);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[478]][0], startX, baseX - 3, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawLogo(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[438]][0], 0, 0, 20);
    }
    public int elapsed2;
    public int gameCountIndex;
    public final int palette[];
    public byte statusByte;
    public byte chosenKind;
    public int blinkPhaseLeft;
    public int seconds;
    public int heightSlot;
    public int leftCardX;
    public int leftCardY;
    public int rightCardX;
    public int rightCardY;
    public String labels[];
    public boolean isDrawing;
    public String hints[];
    public int fadeAlpha;
    public String playerNames[];
    public int cosScale;

    private void drawScreen(Graphics _g, int _gameState) {
        int itemY = 56;
        int footerPaddingY = 0;
        int topMargin = chosenKind + 0;
        int contentHeight = 0;
        int clipHeight = 0;
        int selectedOffset = 0;
        Graphics g = beginPaint(_g);

        // Only the low 12 bits select the screen. Any higher bits in the game state are ignored
        // here, so the switch sees only the base state.
        int state = _gameState & 0x0FFF;

        int slotIndex = 0;
        if (!isGaugeEmpty()) {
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
                // The cards fly only outside mode 2, and only while seconds is not negative. Once
                // seconds drops below zero, the cards are drawn at their resting positions.
                if (difficulty2 != 2 && seconds >= 0) {
                    cardsFlying = 1;
                }
                if (!isGaugeEmpty()) {
                    if (difficulty2 == 2) {
                        drawLogo(g);
                    }
                    String line = "";
                    // This vertically centres two text lines inside the 122-pixel box that starts
                    // at y 50. With lineHeight 12, the first line starts at 50 + (122 - 24) / 2 =
                    // 99.
                    int _titleY = 50 + (122 - lineHeight - lineHeight) / 2;
                    drawFramedBox(g, 5, 50, 166, 122);
                    if (difficulty2 == 2) {
                        drawText(g, getString(433), 88, _titleY, Graphics.TOP | Graphics.HCENTER);
                        _titleY += lineHeight;
                        drawText(g, getString(531) + (!labels[languageIndex].equals("fr") ? "" : " ") + ": " + fadeAlpha, 88, _titleY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        drawText(g, playerNames[chapterIndex] + " " + getString(532) + " " + playerNames[cursorPos], 88, _titleY, Graphics.TOP | Graphics.HCENTER);
                    }
                    int lineY = _titleY + (lineHeight + 5);
                    if (difficulty2 != 2) {
                        line = String.valueOf(difficultyLevel2) + " " + getString(472) + (difficultyLevel2 > 1 ? getLocalizedTitle() : "") + " " + getString(480) + " " + getString(470 + difficulty2);
                    }
                    drawText(g, line, 88, lineY, Graphics.TOP | Graphics.HCENTER);

                    if (isDrawing) {
                        int debugY = lineY + lineHeight;
                        String dificultyBadma = "";
                        if (difficulty3 == 0) {
                            dificultyBadma = "NOVICE";
                        }
                        if (difficulty3 == 1) {
                            dificultyBadma = "AMATEUR";
                        }
                        if (difficulty3 == 2) {
                            dificultyBadma = "SEMI PRO";
                        }
                        if (difficulty3 == 3) {
                            dificultyBadma = "PRO";
                        }
                        drawText(g, "DIFFICULTY = " + dificultyBadma, 88, debugY, Graphics.TOP | Graphics.HCENTER);
                    }

                    drawFooter(g);
                }

                if (difficulty2 != 2) {
                    if (cardsFlying != 0) {
                        // the cards fly to their final positions
                        int delta = heightSlot - seconds;
                        // The distance is shifted left 10 bits before dividing, so the fraction
                        // survives until the final shift and the cards end within a pixel of rest.
                        int startAnimX = startX + ((((18 - startX) << 10) / heightSlot * delta) >> 10);
                        int startAnimY = startY + ((((13 - startY) << 10) / heightSlot * delta) >> 10);
                        int endAnimX = endX + ((((106 - endX) << 10) / heightSlot * delta) >> 10);
                        int endAnimY = endY + ((((13 - endY) << 10) / heightSlot * delta) >> 10);
                        drawItemCard(_g, startAnimX, startAnimY, chapterIndex, 0, getString(533));
                        drawItemCard(_g, endAnimX, endAnimY, cursorPos, 0, autoPlay ? getString(535) : getString(534));
                        // The flying cards replace the resting cards for this frame, so the break
                        // skips the resting draw below.
                        break;
                    }
                    // cards in their final position
                    drawItemCard(_g, 18, 13, chapterIndex, 8, getString(533));
                    drawItemCard(_g, 106, 13, cursorPos, 8, autoPlay ? getString(535) : getString(534));
                }
                break;
            }

            case 244: {
                if (!isGaugeEmpty()) {
                    drawLogo(g);
                }

                drawFramedBox(_g, 5, 50, 166, 122);
                int rowHeight = lineHeight + 1;
                // This centres two or three option rows in the box below the top margin set by
                // chosenKind. The third row, difficulty, appears only when autoPlay is set.
                int optionsStartY = 50 + chosenKind + (111 - chosenKind - rowHeight * (autoPlay ? 3 : 2)) / 2;
                int firstRowY = optionsStartY;

                // Mode 2 is not offered on this screen. Painting the screen forces difficulty2
                // back to 0, so opening this screen changes the game state.
                if (difficulty2 == 2) {
                    difficulty2 = 0;
                }

                String strMode = getString(470 + difficulty2);
                String strLevel = difficultyLevel2 + " X " + getString(472) + (difficultyLevel2 > 1 ? getLocalizedTitle() : "");
                String strDifficulty = getString(475 + difficulty3);

                drawText(_g, strMode, 88, optionsStartY, Graphics.TOP | Graphics.HCENTER);
                int rowY = optionsStartY + rowHeight;
                drawText(_g, strLevel, 88, rowY, Graphics.TOP | Graphics.HCENTER);
                if (autoPlay) {
                    drawText(_g, strDifficulty, 88, rowY + rowHeight, Graphics.TOP | Graphics.HCENTER);
                }

                String strSelected = "";
                // Row 0 is the first option, but the highlight is placed one rowHeight lower plus
                // 1 pixel. inputMode must be 0, 1 or 2, or no highlight text is drawn.
                int selectedY = firstRowY + 1 + inputMode * rowHeight + rowHeight;
                if (inputMode == 0) {
                    strSelected = strMode;
                    drawCenteredText(_g, selectedY, strSelected);
                } else if (inputMode == 1) {
                    strSelected = strLevel;
                    drawCenteredText(_g, selectedY, strSelected);
                } else if (inputMode == 2) {
                    strSelected = strDifficulty;
                    drawCenteredText(_g, selectedY, strSelected);
                }

                final int ySecrow = selectedY - rowHeight / 2;
                int halfWidth = measureText(strSelected) >> 1;
                // The arrows sit outside the highlighted text. They are spaced by half the text
                // width plus one arrow width on each side.
                int x = halfWidth + GameData.imageFrames[GameData.imageSlot[748]][0].getWidth();

                Image imgLeft;
                // Bit 0 of flashPhase lights the left arrow and bit 1 lights the right. The lit
                // image shows only while bit 4 of flashCounter is clear, so it blinks every 16
                // counts.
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

                _g.drawImage(imgLeft, 88 - x, ySecrow, Graphics.HCENTER | Graphics.VCENTER);
                _g.drawImage(imgRight, 88 + x, ySecrow, Graphics.HCENTER | Graphics.VCENTER);

                tickFlash();

                drawFooter(_g);
                break;
            }

            case 272: {
                if (!isGaugeEmpty()) {
                    drawBackdrop(g);
                }
                _g.setColor(0);
                _g.fillRect(2, 158, 172, 18);
                drawText(_g, playerNames[chapterIndex], 88, 158, Graphics.TOP | Graphics.HCENTER);
                drawItemCard(_g, 61, 90, chapterIndex, 3, getString(533));
                wrapText(getString(530), 0, 81);
                // This centres the wrapped lines vertically around y 18. Each line advances
                // lineHeight + 1, while the centring uses lineHeight only.
                int textY = 18 - (menuItems[0].length - 1) * lineHeight / 2;
                for (int i = 0; i < menuItems[0].length; ++i) {
                    drawText(_g, menuItems[0][i], 128, textY + 0, Graphics.TOP | Graphics.HCENTER);
                    textY += lineHeight + 1;
                }
                break;
            }

            case 284:
                if (!isGaugeEmpty()) {
                    drawBackdrop(g);
                }
                _g.setColor(0);
                _g.fillRect(2, 158, 172, 18);
                _g.fillRect(11, 57, 163, 17);
                drawItemCard(_g, 2, 8, chapterIndex, 6, getString(533));
                _g.drawImage(GameData.imageFrames[GameData.imageSlot[758]][0], 27, 114, Graphics.HCENTER | Graphics.VCENTER);
                drawText(_g, playerNames[chapterIndex], 63, 59, Graphics.TOP | Graphics.LEFT);

                if (aiLevel > 0) {
                    drawText(_g, playerNames[cursorPos], 88, 158, Graphics.TOP | Graphics.HCENTER);
                }
                if (aiLevel == 1) {
                    // This expression always evaluates to 7 here, because the block runs only when
                    // aiLevel is 1.
                    drawItemCard(_g, 61, 90, cursorPos, (aiLevel == 1 ? 1 : 0) | 2 | 4, getString(535));

                    // draw the waving mode name
                    final String toDraw = modeIndex == 0 ? getString(470) : getString(471);
                    int x = 147 - (measureText(toDraw) >> 1);
                    // This converts degrees to a 1024-step circle, so 90 becomes 256. Each letter
                    // then adds 30 steps, about 10.5 degrees, which makes the wave travel along
                    // the word.
                    int angle = ((angle2 % 360) << 10) / 360;
                    for (int offset = 0; offset < toDraw.length(); ++offset) {
                        computeTrig(angle);
                        // cosScale is read after computeTrig. This assumes it is scaled by 1024,
                        // so the letters rise and fall by up to 4 pixels.
                        int wave = (cosScale * 4) >> 10;
                        String ch = toDraw.substring(offset, offset + 1);
                        drawText(_g, ch, x, 101 + wave, Graphics.VCENTER | Graphics.LEFT);
                        x += measureText(ch);
                        angle += 30;
                    }

                    // draw stars
                    final Image starImage = GameData.imageFrames[GameData.imageSlot[498]][0];
                    final int starDX = starImage.getWidth() + 1;
                    // This centres the row of stars on x 149. With 3 stars and an 8-pixel image,
                    // starDX is 9 and the first star is at 149 - 9 = 140.
                    int starX = 149 - ((starDX * (collectedCount - 1)) >> 1);
                    for (byte i = 0; i < collectedCount; ++i) {
                        _g.drawImage(starImage, starX, 118, Graphics.HCENTER | Graphics.VCENTER);
                        starX += starDX;
                    }
                    drawText(_g, getString(472) + getLocalizedTitle(), 27, 101, Graphics.HCENTER | Graphics.VCENTER);
                    // draw number
                    drawText(_g, String.valueOf(difficultyLevel2), 27, 114, Graphics.HCENTER | Graphics.VCENTER);
                }

                // draw number of stars
                if (collectedCount == 0) {
                    collectedCount = 1;
                }
                if (collectedCount > 6) {
                    collectedCount = 6;
                }
                // A count of 6 shows no hint text.
                if (collectedCount < 6) {
                    wrapText(hints[collectedCount - 1], 0, 81);
                    int textY = 18 - (menuItems[0].length - 1) * lineHeight / 2;
                    for (int i = 0; i < menuItems[0].length; ++i) {
                        drawText(_g, menuItems[0][i], 128, textY + 0, Graphics.TOP | Graphics.HCENTER);
                        textY += lineHeight + 1;
                    }
                }
                break;

            case 296:
            case 308: {
                if (!isGaugeEmpty()) {
                    drawBackdrop(g);
                }

                // State 308 shows text 435 and state 296 shows text 432. The layout is otherwise
                // the same, apart from the card label below.
                if ((_gameState & 0x0FFF) == 308) {
                    wrapText(getString(435), 0, 84);
                } else {
                    wrapText(getString(432), 0, 84);
                }
                int textY = 18 - (menuItems[0].length - 1) * lineHeight / 2;
                for (int i = 0; i < menuItems[0].length; ++i) {
                    drawText(_g, menuItems[0][i], 128, textY + 0, Graphics.TOP | Graphics.HCENTER);
                    textY += lineHeight + 1;
                }
                _g.setColor(0);
                _g.fillRect(2, 158, 172, 18);
                drawItemCard(_g, 15, 34, chapterIndex, (aiLevel == 0 ? 1 : 0) | 2, getString(533));
                drawItemCard(_g, 107, 78, cursorPos, (aiLevel == 1 ? 1 : 16) | 2, state == 296 ? getString(535) : getString(534));
                _g.drawImage(GameData.imageFrames[GameData.imageSlot[758]][0], 55, 120, Graphics.HCENTER | Graphics.VCENTER);
                drawText(_g, getString(472) + getLocalizedTitle(), 55, 106, Graphics.HCENTER | Graphics.VCENTER);
                drawText(_g, String.valueOf(difficultyLevel2), 55, 120, Graphics.HCENTER | Graphics.VCENTER);
                drawText(_g, getString(470 + difficulty2), 55, 144, Graphics.HCENTER | Graphics.VCENTER);
                drawText(_g, playerNames[aiLevel == 0 ? chapterIndex : cursorPos], 88, 158, Graphics.TOP | Graphics.HCENTER);
                break;
            }

            case 320:
                if (!isGaugeEmpty()) {
                    g.setClip(0, 0, 176, 208);
                    if (autoScroll) {
                        drawItemCard(g, 62, 19, (byte) 9, 0, "");
                        drawFramedBox(g, 5, 82 + lineHeight, 166, lineHeight * 5 + 5 + 12);

                        // The clip window is exactly five text rows tall. Anything scrolled
                        // outside it is hidden.
                        _g.setClip(0, 89 + lineHeight, 176, (lineHeight + 1) * 5);
                        wrapText(getString(!isDirty ? 520 : 524), 0, 124);
                        // diff is how many wrapped lines do not fit in the five visible rows.
                        int diff = menuItems[0].length - 5;
                        if (diff < 0) {
                            // vertically center the text
                            animFrame = (diff * (lineHeight + 1) / 2) << 8;
                        } else if (diff == 0) {
                            animFrame = 0;
                        } else {
                            // The scroll is kept between 0 and diff rows of lineHeight + 1 pixels.
                            // The comparison uses whole pixels, and the stored value stays in 24.8
                            // form.
                            if (animFrame >> 8 > diff * (lineHeight + 1)) {
                                animFrame = (diff * (lineHeight + 1)) << 8;
                            }
                            if (animFrame < 0) {
                                animFrame = 0;
                            }
                            if ((keyState & 8) == 8) {
                                // draw the arrows to warn this is scrollable
                                _g.setColor(0xFFFFFF);

                                if (animFrame > 0) {
                                    for (int i = 0; i < 5; ++i) {
                                        g.drawLine(16 - i, 89 + lineHeight + i, 16 + i, 89 + lineHeight + i);
                                    }
                                }

                                // The lower arrow shows until the scroll reaches its maximum. The
                                // upper arrow shows while any scroll remains.
                                if (animFrame < (diff * (lineHeight + 1)) << 8) {
                                    for (int i = 0; i < 5; ++i) {
                                        g.drawLine(16 - i, 88 + lineHeight + (lineHeight + 1) * 5 - i, 16 + i, 88 + lineHeight + (lineHeight + 1) * 5 - i);
                                    }
                                }
                            }
                        }

                        drawMenuItems(g, null, 0, 89 + lineHeight - (animFrame >> 8), 0, true);
                        _g.setClip(0, 0, 176, 208);
                    } else {
                        drawDialogFrame(g, 13, 19, (byte) 1);

                        if (difficulty2 == 2) {
                            int lines;
                            if (hasNames) {
                                wrapText(getString(536), 0, 79);
                                // The panel reserves rows for the title, score and padding. The
                                // extra row without names holds the fadeAlpha value.
                                lines = 4 + menuItems[0].length;
                            } else {
                                wrapText(getString(531), 0, 79);
                                lines = 5 + menuItems[0].length;
                            }
                            int panelHeight = lineHeight * lines;
                            int panelY = 19 + ((153 - panelHeight) >> 1);
                            drawPanel(g, 44, panelY, 89, panelHeight);
                            int offsetY = panelY + (lineHeight >> 1);
                            drawText(g, getString(537), 88, offsetY, Graphics.TOP | Graphics.HCENTER);
                            int scoreY = offsetY + lineHeight;
                            drawText(g, String.valueOf(cardValues[0]), 88, scoreY, Graphics.TOP | Graphics.HCENTER);
                            int listTop = scoreY + lineHeight;
                            int listY = listTop + (lineHeight >> 1);
                            if (hasNames) {
                                wrapText(getString(536), 0, 79);
                                for (int i = 0; i < menuItems[0].length; ++i) {
                                    drawText(g, menuItems[0][i], 88, listY, Graphics.TOP | Graphics.HCENTER);
                                    listY += lineHeight;
                                }
                            } else {
                                wrapText(getString(531), 0, 79);
                                for (int i = 0; i < menuItems[0].length; ++i) {
                                    drawText(g, menuItems[0][i], 88, listY, Graphics.TOP | Graphics.HCENTER);
                                    listY += lineHeight;
                                }
                                drawText(g, String.valueOf(fadeAlpha), 88, listY, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            drawPanel(g, 44, 129, 89, 20);
                            drawText(g, getString(511), 88, 131, Graphics.TOP | Graphics.HCENTER);

                            int frameIndex = 0;
                            // draw the avatar
                            g.setClip(65, 62, 47, 47);
                            final byte selItem = activePlayer == 0 ? chapterIndex : cursorPos;
                            // Image 518 is a strip of 47-pixel frames. Shifting it left by the
                            // frame index times 47, inside a 47-by-47 clip, shows one avatar.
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

                if (particleTimer >= 0 && hasNames) {
                    drawParticles(_g);
                }
                _g.setClip(0, 0, 176, 208);
                break;

            default:
                if (state != 84 && state != 20 && state != 44) {
                    if (!isGaugeEmpty()) {
                        drawLogo(g);
                    }
                } else {
                    drawDialogFrame(_g, 12, 0, (byte) 0);
                    drawButtons = 0;
                    topMargin = 0;
                }

                drawFramedBox(_g, 5, 50, 166, 122);

                _g.setClip(0, 0, 176, 208);

                // phase 0 measures the content, phase 1 draws it
                for (int phase = 0; phase < 2; phase++) {
                    int startY;
                    if (phase == 1) {
                        // Clearing paused means strings are looked up and wrapped only in phase 0.
                        // Phase 1 passes a null string and reuses the wrapped lines already stored
                        // in menuItems. This relies on paused being set on entry.
                        paused = false;
                        clipHeight = 105 - topMargin;
                        if (contentHeight <= clipHeight) {
                            startY = 56 + ((clipHeight - contentHeight) >> 1);
                        } else {
                            startY = 56;
                        }
                    } else {
                        startY = 56;
                    }

                    int phaseStartY = itemY;
                    int clipHeight2 = contentHeight > clipHeight ? clipHeight : contentHeight;
                    if (phase == 1) {
                        if (currentParam >= 0 && contentHeight > clipHeight) {
                            // This scrolls the selected item to the middle of the window.
                            // selectedOffset is where that item ends, measured in phase 0.
                            animFrame = (selectedOffset - (clipHeight >> 1)) << 8;
                        }
                        // The scroll is limited to 0 through (contentHeight - clipHeight) << 8.
                        // Content that fits resets it to 0.
                        if (contentHeight > clipHeight && animFrame >= 0) {
                            if (animFrame > ((contentHeight - clipHeight) << 8)) {
                                animFrame = (contentHeight - clipHeight) << 8;
                            }
                        } else {
                            animFrame = 0;
                        }
                        itemY = startY + topMargin - (animFrame >> 8);
                    }

                    int i = 0;
                    int k = 4;
                    // columnWidths[2] holds the item count. From index 4, each item takes four
                    // ints: a string id or a negative code, an unused slot, a flag at k+2, and
                    // bits at k+3.
                    while (i < columnWidths[2]) {
                        int flags = columnWidths[k + 0];
                        String string = null;

                        if (paused) {
                            if (flags >= 0) {
                                string = getString(flags);
                            } else if (flags == -3000) {
                                string = getString(345 + gameCountIndex);
                            } else if (flags == -3300) {
                                if (flagByte == 0) {
                                    string = getString(350);
                                } else if (flagByte == 1) {
                                    string = getString(351);
                                } else if (flagByte == 2) {
                                    string = getString(352);
                                }
                            }
                            // Bit 0x04000000 appends an on or off label. Bits 8 to 15 of the same
                            // word choose which flag is read.
                            if ((columnWidths[k + 3] & 0x04000000) > 0) {
                                string = string + " - " + getString(resources.getOption((columnWidths[k + 3] & 0xFF00) >> 8) == 0 ? 326 : 325);
                            }
                        }

                        if (isAvailable(flags)) {
                            _g.setClip(0, 56 + topMargin, 176, 111 - topMargin);
                            String text = string;
                            int group = i + 1;
                            int y = itemY;
                            if (columnWidths[k + 2] == 1 || currentParam == i) {
                            }
                            // Each item wraps into its own group, i + 1, so group 0 stays free for
                            // other text.
                            itemY = drawMenuItems(_g, text, group, y, 0, phase == 1);

                            if (currentParam == i) {
                                // This records where the selected item ends relative to the top of
                                // the list. Phase 1 uses it to position the scroll.
                                selectedOffset = itemY - phaseStartY;
                            }
                        }
                        i++;
                        k += 4;
                    }

                    if (phase == 0) {
                        contentHeight = itemY - phaseStartY;
                    }

                    if (paused) {
                        getString(columnWidths[0]);
                    }

                    if (phase == 1) {
                        _g.setClip(0, 0, 176, 208);
                        drawFooter(_g);
                    }

                    if ((keyState & 8) == 8 && contentHeight > clipHeight && phase == 1 && state != 20) {
                        // draw the arrows to warn this is scrollable
                        _g.setColor(0xFFFFFF);
                        // The upper arrow is drawn 1 pixel lower. The later -2 leaves topMargin 1
                        // lower than before, which places the lower arrow 1 pixel higher.
                        ++topMargin;
                        if (animFrame != 0) {
                            for (int j = 0; j < 5; ++j) {
                                _g.drawLine(16 - j, startY + topMargin + j, 16 + j, startY + topMargin + j);
                            }
                        }
                        topMargin -= 2;
                        if (animFrame != ((contentHeight - clipHeight) << 8)) {
                            for (int j = 0; j < 5; ++j) {
                                _g.drawLine(16 - j, startY + topMargin + clipHeight2 - j - 1, 16 + j, startY + topMargin + clipHeight2 - j - 1);
                            }
                        }
                    }
                }
                if (drawButtons != 0) {
                    _g.setClip(0, 0, 176, 208);
                    _g.setColor(0);

                    // blinking outlines around the two buttons
                    int delta = 0;
                    // On even phases the outline grows by 2 pixels on each side, which makes it
                    // blink.
                    if (blinkPhaseLeft % 2 == 0) {
                        delta = 2;
                    }
                    _g.fillRect(buttonX - delta, buttonY, columnCount + delta + delta, columnCount);

                    int deltaRight;
                    if (blinkPhaseRight % 2 == 0) {
                        deltaRight = 2;
                    } else {
                        deltaRight = 0;
                    }
                    _g.fillRect(buttonMidX - deltaRight, buttonMidY, columnCount + deltaRight + deltaRight, columnCount);

                    _g.setColor(0x999999);
                    _g.fillRect(buttonX, buttonY, columnCount, 1);
                    _g.fillRect(buttonMidX, buttonMidY, columnCount, 1);
                }
                break;
        }

        _g.setClip(0, 0, 176, 208);

        _g.setColor(0);

        // A black strip lineHeight + 2 pixels tall is painted over the screen bottom on every
        // screen.
        int size = lineHeight + 2;

        _g.fillRect(0, 208 - size, 176, size);
    }

    private int drawMenuItems(Graphics _g, String _string, int _strGroup, int _startY, int _align, boolean _draw) {
        if (_string != null) {
            wrapText(_string, _strGroup, 124);
        }

        // Text starts 1 pixel below _startY. Each wrapped line then advances lineHeight + 1.
        int y = _startY + 1;

        int start = y;

        for (int i = 0; i < menuItems[_strGroup].length; ++i) {
            int x = (176 - measureText(menuItems[_strGroup][i])) >> 1;
            if (_draw) {
                drawText(_g, menuItems[_strGroup][i], x, y - baseline, Graphics.TOP | Graphics.LEFT);
            }

            y += lineHeight + 1;
        }

        // the selected group is drawn a second time, centered
        if (_draw && _align != -1 && _strGroup == currentParam + 1) {
            int y2 = start + lineHeight + 1;
            for (int i = 0; i < menuItems[_strGroup].length; ++i) {
                drawCenteredText(_g, y2, menuItems[_strGroup][i]);
                y2 += lineHeight + 1;
            }
        }

        // This returns the y just below the last line. Three lines of height 12 starting at 56
        // give 57 + 39 - 1 = 95.
        return y + 0 - 1;
    }
    public int barStep;
    public byte fillByte;
    public byte cursorRow;
    public byte laneIndex;
    public int cellSize;
    public int yOffset;
    public byte[] frameTable;
    public boolean spritesExhausted;
    public int spriteIndex;
    public int fadeLevel;
    public int lastTick;
    public byte dealerCard;
    public byte hintLevel;
    public byte betAmount;
    public byte savedNY;
    public boolean isSelected;
    public byte dropCount;
    public short barState;
    public int bestScore;
    public byte cellX;
    public byte cellY;
    public int angleRaw;
    public int baseDir;
    public int dirSign;
    public int colCount;
    public int sinWork;
    public int aimAngle;
    public int stepV;
    public int mapWidth;
    public int mapHeight;
    public int mapDepth;
    public int distance;
    public int enemyCount;
    public int ammoCount;
    public boolean active2;
    public int savedProgress;
    public int[] counts;
    public short gravity;
    public short[] cardKinds;
    public boolean busted;
    public short[] probabilityTable;
    public int comboCount2;
    public int targetCount;
    public byte columnIndex;
    public byte focusIndex;
    public int highlightIndex;
    public int animTimer2;
    public int animLimit;
    public static int maxBlocks;
    public int[] bonusTable;
    public int[] intTableB;
    public byte[] byteTable;
    public short[] shortTableC;
    public short[] shortTableD;
    public short[] shortTableE;
    public short[] heights;
    public short[] clipX;
    public short[] clipY;
    public int[] intArrayA;
    public int[] intArrayB;
    public int[] angles;
    public int[] colors;
    public int[] durations;
    public int[] intArrayF;
    public byte[] byteArrayA;
    public byte[] byteArrayB;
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

    private void saveState() {
        try {
            // Pauses half a second before saving; an interrupted sleep is ignored and the save
            // still runs.
            Thread.sleep(500L);
        } catch (Exception exception) {
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            // Record layout version; loadState rejects the record unless this first byte is 0, so
            // the write order below must match the read order there field for field.
            out.writeByte(0);
            out.writeInt(this.fadeAlpha);
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.musicOn);
            out.writeBoolean(this.vibrateOn);

            out.writeBoolean(hasBonus);
            out.writeByte(collectedCount);
            out.writeByte(dealerCard);
            // lastTick is an int but only its low 8 bits are stored, so values outside -128..127
            // come back changed after a reload.
            out.writeByte(lastTick);
            out.writeByte(lastTile);
            out.writeByte(hintLevel);
            out.writeByte(betAmount);
            out.writeByte(savedNY);
            out.writeByte(dropCount);
            out.writeByte(modeIndex);
            out.writeByte(fillByte);
            out.writeByte(cursorRow);
            out.writeByte(difficultyLevel2);
            out.writeBoolean(isDirty);


            // A save before any load or reset still writes nine bytes, each filled with 120, the
            // same default resetState uses.
            if (saveBytes == null) {
                saveBytes = new byte[9];
                for (int i = 0; i < saveBytes.length; i++) {
                    saveBytes[i] = 120;
                }
            }
            // Exactly nine bytes are written regardless of the array length, so saveBytes must
            // hold at least nine entries.
            for (int i = 0; i < 9; i++) {
                out.writeByte(saveBytes[i]);
            }

            out.writeBoolean(showScore);
            out.writeBoolean(this.showBest);
            out.writeBoolean(showLives);
        } catch (Exception e) {
        }
        this.resources.writeRecord(0, buffer.toByteArray(), true);
    }

    private void loadState() {
        byte[] data = this.resources.readRecord(0);
        boolean loaded = false;
        if (data != null) {
            try {
                DataInputStream in;
                // The stream starts with a format byte; only 0 is accepted, and any other value, a
                // short record or a read error leaves loaded false so the defaults are applied.
                if ((in = new DataInputStream(new ByteArrayInputStream(data))).readByte() == 0) {
                    this.fadeAlpha = in.readInt();
                    this.soundOn = in.readBoolean();
                    this.musicOn = in.readBoolean();
                    this.vibrateOn = in.readBoolean();

                    this.hasBonus = in.readBoolean();
                    this.collectedCount = in.readByte();
                    this.dealerCard = in.readByte();
                    this.lastTick = in.readByte();
                    this.lastTile = in.readByte();
                    this.hintLevel = in.readByte();
                    this.betAmount = in.readByte();
                    this.savedNY = in.readByte();
                    this.dropCount = in.readByte();
                    this.modeIndex = in.readByte();
                    this.fillByte = in.readByte();
                    this.cursorRow = in.readByte();
                    this.difficultyLevel2 = in.readByte();
                    this.isDirty = in.readBoolean();

                    // The array is reused when present, so it must already have at least nine
                    // entries or the read fails and defaults are applied.
                    if (this.saveBytes == null) {
                        this.saveBytes = new byte[9];
                    }
                    int i = 0;

                    while (i < 9) {
                        this.saveBytes[i] = in.readByte();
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
     * Defaults used for a first run or an unreadable record; also resets option 3 on the resources
     * object to 1.
     */
    private void resetState() {
        this.fadeAlpha = 0;
        this.firstRun = true;
        this.collectedCount = 0;
        this.hasBonus = false;
        this.dealerCard = 0;
        this.lastTick = 0;
        this.lastTile = 0;
        this.hintLevel = 1;
        this.betAmount = 0;
        this.savedNY = 0;
        this.dropCount = 3;
        this.modeIndex = 0;
        this.hidden2 = true;
        this.isSelected = true;
        this.fillByte = 0;
        this.cursorRow = 0;
        this.difficultyLevel2 = 3;
        this.soundOn = true;
        this.musicOn = true;
        this.vibrateOn = true;
        this.isDirty = false;
        this.chapterIndex = 0;
        this.cursorPos = 1;
        // Keeps an existing array and overwrites it, so its length decides how many bytes get the
        // default of 120.
        if (this.saveBytes == null) {
            this.saveBytes = new byte[9];
        }
        for (int i = 0; i < this.saveBytes.length; ++i) {
            this.saveBytes[i] = 120;
        }
        this.resources.setOption(3, 1);
        this.showLives = true;
        this.showBest = true;
        this.showScore = true;
    }

    private final void handleKeys(long keys) {
        // Each bit mask combines two key bits; the first set wins, so pressing both directions
        // steers by the first branch only.
        if ((keys & 524544) != 0L) {
            // A key press moves the frame by 704 and holds off the idle drift for 40 calls.
            this.animFrame += 704;
            animDelay = 40;
        } else if ((keys & 262148) != 0L) {
            this.animFrame -= 704;
            animDelay = 40;
        } else if (animDelay == 0) {
            this.animFrame += 264;
        } else {
            --animDelay;
        }
    }

    private boolean requestRedraw() {
        this.inMenu = true;
        return true;
    }

    /**
     * Advances to the next sprite file and sets the background image and color; spriteIndex -1, -2
     * and -3 mark the fixed fallback pictures.
     */
    private void loadSprite() {
        int offset = 8;
        this.energy = 0;
        ++this.spriteIndex;
        // Once the numbered files have run out, every later call shows image 18 and parks
        // spriteIndex at -3, so the next call lands on -2 again.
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
        // Files are named by index, so index 5 reads "/sp5.png".
        this.frameTable = GameData.readResource("/sp" + String.valueOf(this.spriteIndex) + ".png");
        // A missing file ends the sequence: the fallback image is shown and later calls take the
        // exhausted branch.
        if (this.frameTable == null) {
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
        while (this.frameTable[offset + 4] != 80 && this.frameTable[offset + 7] != 68) {
            // Steps past the current chunk by its header size plus data length plus CRC; the loop
            // assumes the file holds a chunk that ends it, otherwise the index runs past the
            // array.
            offset += 8 + ((this.frameTable[offset] & 255) << 24 | (this.frameTable[offset + 1] & 255) << 16 | (this.frameTable[offset + 2] & 255) << 8 | this.frameTable[offset + 3] & 255) + 4;
        }

        // The first palette entry becomes the background color
        if (this.frameTable[offset + 7] != 68) {
            // The three bytes are read unsigned with & 255 and packed as 0xRRGGBB.
            this.bgColor = (this.frameTable[offset + 8] & 255) << 16 | (this.frameTable[offset + 9] & 255) << 8 | (this.frameTable[offset + 10] & 255);
        }
        try {
            this.backImage = Image.createImage(this.frameTable, 0, this.frameTable.length);
        } catch (Exception e) {
            // The fallback runs only when no earlier image is held; otherwise the previous image
            // stays on screen.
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

    private void enterLevel(int turn) {
        setFlagsMasked(turn);
        finishLoad();
    }

    private Graphics beginPaint(Graphics graphics) {
        bonusStage = 1;
        return graphics;
    }

    private void incrementGauge() {
        addGauge((byte) 1);
    }

    /**
     * A non-positive stage is first clamped to 0, so advancing from -3 by 1 gives 1, not -2.
     */
    private void addGauge(byte step) {
        if (bonusStage <= 0) {
            bonusStage = 0;
        }
        bonusStage += step;
    }

    private void resetGauge() {
        bonusStage = 1;
    }

    private boolean isGaugeEmpty() {
        if (bonusStage <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Requires charWidths to be allocated with at least four entries and the groups holding
     * indices 28 to 58 to be loaded first.
     */
    private void loadCharWidths() {
        charWidths[0] = GameData.imageSlot[28];
        charWidths[1] = GameData.imageSlot[38];
        charWidths[2] = GameData.imageSlot[48];
        charWidths[3] = GameData.imageSlot[58];
    }

    /**
     * Only difficulty 2 keeps resumable progress; hasBonus marks that the stored fields are valid
     * for restoreProgress.
     */
    private void updateScoreboard() {
        if (difficulty != 2) {
            return;
        }
        dealerCard = attemptCount;
        // activePlayer is narrowed to lastTick here and later saved as a single byte.
        lastTick = activePlayer;
        lastTile = chapterIndex;
        hintLevel = cursorPos;
        if (byteBuf != null) {
            betAmount = byteBuf[0];
            savedNY = byteBuf[1];
        } else {
            betAmount = 0;
            savedNY = 0;
        }
        isSelected = hidden2;
        // From 6 collected items on, the previous entry is used, so the index stays at or below
        // collectedCount - 1.
        if (collectedCount >= 6) {
            dropCount = glyphFonts[collectedCount - 1];
        } else {
            dropCount = glyphFonts[collectedCount];
        }
        modeIndex = difficulty2;
        hasBonus = true;
    }

    private void restoreProgress() {
        if (difficulty != 2) {
            return;
        }
        if (hasBonus) {
            attemptCount = dealerCard;
            activePlayer = lastTick;
            chapterIndex = lastTile;
            cursorPos = hintLevel;
            if (byteBuf != null) {
                byteBuf[0] = betAmount;
                byteBuf[1] = savedNY;
            }
            hidden2 = isSelected;
            difficulty2 = modeIndex;
        }
        // A stored count of 0 is treated as unset and replaced by the default of 3.
        if (dropCount == 0) {
            dropCount = 3;
        }
        difficultyLevel2 = dropCount;
    }

    /**
     * Allocations and one-time tables load only while firstInit is true; the groups and short
     * tables are reloaded on every call.
     */
    private void initGame() {
        if (firstInit) {
            intArrayA = new int[blockCount];
            intArrayB = new int[blockCount];
            durations = new int[blockCount];
            intArrayF = new int[blockCount];
            angles = new int[blockCount];
            colors = new int[blockCount];
            byteArrayA = new byte[blockCount];
            byteArrayB = new byte[blockCount];
            clearEffects();
            charWidths = new int[4];
            for (byte b = 0; b < 4; b++) {
                charWidths[b] = -1;
            }
            byteTableB = GameData.loadByteArray(49);
            cellStates = GameData.loadIntArray(50);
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
        // loadCharWidths.
        if (firstInit) {
            loadCharWidths();
        }
        advanceLoading(1);
        GameData.loadGroup(11);
        bestScore = GameData.imageSlot[18];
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
        shortTableC = GameData.loadShortArray(43);
        shortTableD = GameData.loadShortArray(44);
        shortTableE = GameData.loadShortArray(45);
        heights = GameData.loadShortArray(46);
        advanceLoading(1);
        clipX = GameData.loadShortArray(47);
        clipY = GameData.loadShortArray(48);
        advanceLoading(1);
        GameData.loadGroup(61);
        GameData.loadGroup(71);
        advanceLoading(1);
        GameData.loadGroup(81);
        GameData.loadGroup(91);
        advanceLoading(1);
        if (firstInit) {
            GameData.loadGroup(341);
            ammoCount = GameData.imageSlot[348];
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
            // Sets the starting sweep step to -2048, the value resetRound copies into dirSign.
            baseDir = 2048;
            baseDir *= -1;
            bonusTable = new int[maxBlocks];
            intTableB = new int[maxBlocks];
            cardValues = new short[2];
            byteBuf = new byte[2];
            counts = new int[maxBlocks];
            cardKinds = GameData.loadShortArray(51);
            probabilityTable = GameData.loadShortArray(52);
        }
        advanceLoading(1);
        message = "";
        selectedIndex = -1;
        messageState = 0;
        scrollOffset = 0;
        attemptCount = 0;
        activePlayer = 0;
        if (difficulty2 == 0 || difficulty2 == 1) {
            hidden2 = true;
        }
        // Must run after the one-time allocations, since it writes into byteBuf, cardValues and
        // counts.
        resetDarts(true, false);
        // Saved progress is applied after the reset so the reset does not overwrite it.
        if (difficulty == 2 && hasBonus) {
            restoreProgress();
        }
        if (firstInit) {
            firstInit = false;
        }
    }

    /**
     * fullReset starts a new match; nextTurn passes play to the other player when play is not
     * hidden and the mode is not 2.
     */
    private void resetDarts(boolean fullReset, boolean nextTurn) {
        dirSign = baseDir;
        enemyCount = 796;
        stepV = 700;
        baseAngle = 46080;
        aimAngle = 46080;
        reverseStep();
        highlightIndex = -1;
        for (byte b = 0; b < maxBlocks; b++) {
            boolTable[b] = false;
        }
        turnScore = 0;
        bust = false;
        selectedIndex = -1;
        messageState = 0;
        dragX = 0;
        dragY = 0;
        dragEndY = 0;
        dragEndX = 0;
        animTimer2 = 0;
        barState = 0;
        active2 = true;
        freshRound = true;
        if (hidden2) {
            if (difficulty2 != 2) {
                byteBuf[0] = byteBuf[1] = 0;
            }
        } else if (nextTurn && difficulty2 != 2) {
            // Toggles between players 0 and 1.
            activePlayer = (activePlayer + 1) & 1;
        }
        clearEffects();
        cellY = 1;
        cellX = 1;
        if (difficulty2 == 0 && !hidden2) {
            cellY = 0;
        }
        for (int i = 0; i < maxPlayers; i++) {
            counts[i] = 0;
        }
        if (fullReset) {
            bannerType = 0;
        }
        // Starting values depend on the mode: 501 for mode 0, 1 for mode 1, 0 for mode 2.
        if (fullReset || hidden2) {
            if (difficulty2 == 0) {
                cardValues[0] = cardValues[1] = 501;
            } else if (difficulty2 == 1) {
                cardValues[0] = cardValues[1] = 1;
            } else if (difficulty2 == 2) {
                cardValues[0] = cardValues[1] = 0;
                comboCount2 = maxPlayers;
                comboCount = 0;
            }
            columnIndex = 0;
            focusIndex = 0;
            playerFlags[0] = playerFlags[1] = 0;
            byteTable[0] = byteTable[1] = 0;
        }
        if (!fullReset) {
            pickTarget(cardValues[activePlayer]);
            if (difficulty2 == 1) {
                aimAtTarget();
                showHint();
            } else if (cardValues[activePlayer] > 40 && cardValues[activePlayer] != 50 || (cardValues[activePlayer] & 1) != 0 || difficulty2 != 0) {
                setFlagsMasked(1);
            } else {
                showHint();
            }
            finishLoad();
            // When player 1 is computer-controlled, state 7 is entered instead of starting manual
            // aiming.
            if (activePlayer == 1 && autoPlay) {
                setPhase((byte) 7);
                if (hidden2 && activePlayer == 1 || !nextTurn) {
                    bannerType = 0;
                } else {
                    bannerType = 1;
                }
            } else {
                if (nextTurn && (!hidden2 || activePlayer == 0) && difficulty2 != 2) {
                    bannerType = 1;
                    setPhase((byte) 9);
                } else {
                    bannerType = 0;
                }
                updateAimPosition();
            }
            if (difficulty2 == 2) {
                pickAttack();
            }
            pendingFlag = false;
            particleTimer = -1;
            shotLocked = false;
        }
    }

    /**
     * Angles are fixed point with 10 fractional bits, so 50 << 10 stands for 50.
     */
    private void computeAngles(boolean animate) {
        // On reaching the range limit of +/-50 the sweep direction flips and the angle is clamped
        // to the limit.
        if (angleRaw >> 10 >= 50) {
            baseDir *= -1;
            dirSign = baseDir;
            angleRaw = 50 << 10;
        } else if (angleRaw >> 10 <= -50) {
            baseDir *= -1;
            dirSign = baseDir;
            angleRaw = -(50 << 10);
        }
        // Outside +/-12 the point follows a curve; inside it the offset grows linearly with the
        // angle.
        if (angleRaw >= 12 << 10 || angleRaw <= -(12 << 10)) {
            if (animate) {
                angleRaw += dirSign;
            }
            // For angleRaw = 20 << 10, (20480 - 12288) / 38 = 215, then 138240 - 215 * 135 =
            // 109215, and >> 10 gives 106.
            sinWork = (angleRaw - (12 << 10)) / 38;
            sinWork = 138240 - sinWork * 135;
            sinWork >>= 10;
            computeTrig(sinWork);
            int sign = angleRaw > 0 ? 1 : -1;
            int dirSign2 = dirSign > 0 ? 1 : -1;
            // Integer square root of 1058 by Newton's method
            int root = 1058;
            int prev;
            do {
                prev = root;
                root = root + 1058 / prev >> 1;
            } while (root < prev && root > 0);
            curX = dirSign2 * cosScale * root >> 10;
            curY = (sign * cosValue * root) + (35 * sign << 10);

        } else {
            if (animate) {
                // Inside the middle band the angle moves twice as fast per call.
                angleRaw += dirSign * 2;
            }
            sinWork = angleRaw / 12;
            int dirSign2 = dirSign > 0 ? 1 : -1;
            curY = angleRaw;
            curX = 23 * sinWork * dirSign2 >> 10;
        }
        if (animate) {
            colCount += 400;
            int ox = curY;
            int oy = curX << 10;
            int angle = colCount >> 10;
            computeTrig(angle);
            // Rotates the point by the angle accumulated in colCount; ox stays at full scale while
            // oy was shifted up by 10 bits.
            curY = ox * cosValue - oy * cosScale >> 10;
            curX = ox * cosScale + oy * cosValue >> 10;
            curX >>= 10;
        }
    }

    private void reverseStep() {
        stepV *= -1;
    }

    /**
     * Starts at a random angle of -50..49 in fixed point, then takes one animated step.
     */
    private final void updateAimPosition() {
        this.angleRaw = GameData.randomInt(100);
        this.angleRaw -= 50;
        this.angleRaw <<= 10;
        computeAngles(true);
    }

    private void updateFrame(long dt) {
        int ratio;
        if (!active2) {
            return;
        }
        if ((activePlayer == 0) || (activePlayer == 1 && !autoPlay)) {
            if (cellX == 1 && cellY == 1) {
                computeAngles(true);
            } else {
                // The step is scaled by elapsed time; with stepV 700 and dt 50 the angle moves 700
                // per call.
                aimAngle = (int) (aimAngle + stepV * dt / 50);
                computeTrig(aimAngle / 256);
                // Reverses the sweep when aim leaves a band of 7168 either side of mapDepth.
                if (aimAngle < baseAngle - 7168 || aimAngle > baseAngle + 7168) {
                    stepV = -stepV;
                }
                if (distance <= 15 || distance >= 101) {
                    enemyCount = -enemyCount;
                }
                distance = (int) (distance + enemyCount * dt / 50 / 256);
            }
        }
        // The turn timer runs only while option 3 is 1; animLimit must be non-zero.
        if (resources.getOption(3) == 1) {
            ++animTimer2;
            if (animTimer2 > animLimit) {
                fireShot();
                animTimer2 = 0;
            }
            // Fraction of the time limit used, 1024 meaning all of it; above 768, three quarters,
            // the warning state begins.
            ratio = (animTimer2 << 10) / animLimit;
            if (barState > 0) {
                --barState;
                if (barState < 0) {
                    barState = 3;
                    return;
                }
            } else {
                if (ratio > 768) {
                    barState = 3;
                    return;
                }
                barState = 0;
            }
        }
    }

    private void updateOffsets() {
        // For cellX = 1 and cellY = 1 this gives mapWidth 88 and mapHeight 137.
        mapWidth = -(cellX - 2) * 88;
        mapHeight = 160 + 48 - cellY * 71;
    }
  public int frameCount;
  public int waitCounter;
  public int bankDepth;
  public byte leftStyle;
  public byte rightStyle;
  public int hitCount;
  public int attackType;
  public byte[] byteArrayC;
  public short drawOffsetX;
  public short drawOffsetY;
  private static int minRoll;
  private static int frameSkip;

  private void drawAim(Graphics vg) {

    vg.setClip(0, 0, 176, 208);
    boolean highlight = false;
    this.updateOffsets();
    int pivotX = this.mapWidth;
    int pivotY = this.mapHeight;
    if ((this.difficulty2 == 2)
        || ((this.difficulty2 == 1) && !this.hidden2)) {
      // The ring radii come from the band limits minRoll and frameSkip, each widened by one pixel
      // so the outline surrounds the band.
      int rimR = minRoll + 1;
      int innerR = frameSkip + 1;
      boolean dashed = this.attackType < 2;
      if (this.difficulty2 == 1) {
        if ((this.cardValues[this.activePlayer] != 25) && !this.hidden2) {
          dashed = false;
          rimR = 91;
          innerR = 10;
        } else {
          dashed = true;
          innerR = 10;
        }
      }
      // A sector spans 18 degrees centred on hitCount*18, so it runs from -9 to +9 around that
      // centre. For hitCount 2: lo = 27, and the second edge is at 45.
      int lo = (this.hitCount * 18) - 9;
      if ((this.cellX == 1) && (this.cellY == 1)) {
        pivotX = 88;
        pivotY = 137;
      }
      this.computeTrig(lo);
      // computeTrig leaves fixed-point values scaled by 1024, so >>10 brings the radius product
      // back to pixels. The x term is subtracted and the y term added about the pivot.
      int ax0 = pivotX - ((rimR * this.cosScale) >> 10);
      int ay0 = pivotY + ((rimR * this.cosValue) >> 10);
      int ax1 = pivotX - ((innerR * this.cosScale) >> 10);
      int ay1 = pivotY + ((innerR * this.cosValue) >> 10);
      this.computeTrig(lo + 18);
      int bx0 = pivotX - ((rimR * this.cosScale) >> 10);
      int by0 = pivotY + ((rimR * this.cosValue) >> 10);
      int bx1 = pivotX - ((innerR * this.cosScale) >> 10);
      int by1 = pivotY + ((innerR * this.cosValue) >> 10);
      if ((this.keyState & 8) != 0) {
        vg.setColor(0xffff00);
      } else {
        vg.setColor(0xff0000);
      }
      if (dashed) {
        // Each shape is drawn three times, or each edge twice, one pixel apart, to give a thicker
        // outline.
        vg.drawArc(pivotX - innerR - 1 + 0, pivotY - innerR - 1 + 0, (innerR << 1) + 1,
            (innerR << 1) + 1, 0, 360);
        vg.drawArc(pivotX - innerR + 0, pivotY - innerR - 1 + 0, (innerR << 1) + 1,
            (innerR << 1) + 1, 0, 360);
        vg.drawArc(pivotX - innerR - 1 + 0, pivotY - innerR - 2 + 0, (innerR << 1) + 1,
            (innerR << 1) + 1, 0, 360);
      } else {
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
    if ((this.cellX == 1) && (this.cellY == 1)) {
      vg.setColor(0xffffff);
    } else {
      if (this.difficulty2 == 2) {
        vg.setColor(0xffffff);
        int lo = ((this.hitCount * 18) - 9) * 256;
        // Index 19 starts at 333 degrees; subtracting 92160 (360*256) moves the band to -27..-9
        // degrees so that it can match small or negative aim angles.
        if (this.hitCount == 19) {
          lo -= 92160;
        }
        // Band test for the yellow highlight, with angles in 1/256 units: sector start is
        // (hitCount*18-9)*256 and the band is 18*256 = 4608 wide. For hitCount 1: 9*256 = 2304 up
        // to 6912. The shot's distance must also lie within minRoll..frameSkip.
        if ((this.aimAngle >= lo) && (this.aimAngle <= lo + 4608)
            && (this.distance >= minRoll)
            && (this.distance <= frameSkip)) {
          vg.setColor(0xffff00);
          highlight = true;
        }
      }
      this.computeTrig(this.aimAngle / 256);
      this.updateOffsets();
      vg.drawLine(this.mapWidth - ((101 * this.cosScale) >> 10),
          this.mapHeight + ((101 * this.cosValue) >> 10),
          this.mapWidth, this.mapHeight);
      vg.drawArc(this.mapWidth - this.distance,
          this.mapHeight - this.distance,
          this.distance * 2,
          this.distance * 2, 0, 360);
    }
    int px;
    int py;
    if ((this.cellX == 1) && (this.cellY == 1)) {
      // On cell (1,1) curY is stored scaled by 1024 while curX is used as is.
      px = (this.curY >> 10) + 88;
      py = this.curX + 137;
    } else {
      this.computeTrig(this.aimAngle / 256);
      px = this.mapWidth - ((this.distance * this.cosScale) >> 10);
      py = this.mapHeight + ((this.distance * this.cosValue) >> 10);
    }
    Image im = GameData.imageFrames[this.ammoCount][0];
    int w = im.getWidth() >> 1;
    int h = im.getHeight();
    // The image strip holds two frames side by side, so w is half its width. The clip window shows
    // one frame, and highlight shifts the image left by w to show the second frame.
    vg.setClip(px - (w >> 1), py - (h >> 1), w, h);
    vg.drawImage(im, px - (highlight ? w : 0) - (w >> 1), py - (h >> 1), Graphics.TOP | Graphics.LEFT);
  }

  private static void drawPanel(Graphics vg, int px, int py, int w, int h) {
    vg.setColor(0);
    vg.fillRect(px, py, w, h);
    vg.setColor(0xffffff);
    vg.drawRect(px + 3, py + 3, (w - 6) - 1, (h - 6) - 1);
  }

  private byte indexOfKind(int kind) {
    int p = 0;
    // This is a linear search of the first 20 kinds. It returns -1 when the kind is absent, and
    // callers store that value as columnIndex.
    while (p < 20) {
      if (this.cardKinds[p] == kind) {
        return (byte) p;
      }
      ++p;
    }
    return -1;
  }

  private void pickTarget(int roll) {
    // A score of zero leaves the previous target unchanged.
    if (this.cardValues[this.activePlayer] == 0) {
      return;
    }
    if (this.difficulty2 == 1) {
      if (this.cardValues[this.activePlayer] == 25) {
        this.columnIndex = 0;
        this.focusIndex = 0;
      } else {
        this.columnIndex = this.indexOfKind(this.cardValues[this.activePlayer]);
        this.focusIndex = (byte) (GameData.randomInt(4) + 2);
      }
    } else if (roll > 170) {
      this.columnIndex = 10;
      this.focusIndex = 3;
    } else {
      // a is the roll minus 40. The branch below accepts it only when a is between 2 and 19.
      int a = roll - 40;
      if (roll <= 40 && (roll % 2 == 0)) {
        this.columnIndex = this.indexOfKind(roll / 2);
        this.focusIndex = 5;
      } else if (roll == 50) {
        this.columnIndex = 0;
        this.focusIndex = 0;
      } else if ((a < 20) && (a > 1)) {
        this.columnIndex = this.indexOfKind(a);
        this.focusIndex = (byte) (GameData.randomInt(10) < 2 ? 2 : 4);
      } else if (roll >= 20) {
        // Look for a throw that leaves an even finishing score; a second pass
        // also takes the outer column into account.
        boolean found = false;
        int hit = 0;
        int bestRoll = -1;
        for (int a1 = 20; a1 >= 1; a1--) {
          for (int a2 = 20; a2 >= 1; a2--) {
            // left is the score remaining after a treble of a2. On the second pass (hit == 1) a
            // treble of a1 is also subtracted. Example: roll 100 with a2 = 20 leaves 40 on the
            // first pass.
            int left = roll - a2 * 3 - a1 * 3 * hit;
            // The loops run from the highest value down, so left only grows from here on. Once it
            // exceeds 70 on the first pass, the search restarts with hit = 1. Setting a1 = 21
            // becomes 20 after the loop decrement. Exceeding 70 on the second pass ends the
            // search.
            if (left > 70) {
              if (hit == 1) {
                found = true;
              } else {
                hit = 1;
                a1 = 21;
              }
              break;
            }
            // A remainder is accepted only if it is even, positive, and either at most 40 or
            // exactly 50, meaning it can be finished on a double or on 50. The largest such
            // remainder is preferred.
            if ((left % 2 == 0) && (left > 0) && (left <= 40 || left == 50) && (left > bestRoll)) {
              if (hit == 1) {
                this.columnIndex = this.indexOfKind(a2 >= a1 ? a2 : a1);
                this.focusIndex = 3;
              } else {
                bestRoll = left;
                this.columnIndex = this.indexOfKind(a2);
                this.focusIndex = 3;
              }
              found = true;
              // A remainder of 8 or 16 stops the search early.
              if ((bestRoll == 8) || (bestRoll == 16)) {
                break;
              }
            }
          }
          if (found) break;
        }
      } else {
        // roll minus twice half of roll is roll mod 2, so this targets kind 0 or 1.
        int bestRoll = roll - (roll / 2) * 2;
        this.columnIndex = this.indexOfKind(bestRoll);
        this.focusIndex = (byte) (GameData.randomInt(10) < 2 ? 2 : 4);
      }
    }
    if (this.autoPlay
        && (this.activePlayer == 1)) {
      this.hitCount = this.columnIndex;
      this.attackType = this.focusIndex;
      if (this.highlightIndex < 2) {
        this.aimAtTarget();
      }
    }
  }

  private void aimShot() {
    // countdown is scaled by 1024/100 for fixed-point use. In about one case in five, the spread
    // is widened: S by 6 (capped at 120) and the angle spread by 4.
    int S = ((this.countdown << 10) / 100);
    int difficult = S;
    if (GameData.randomInt(100) > 80) {
      S *= 6;
      difficult *= 4;
      if (S > 120) {
        S = 120;
      }
    }
    int angInit = 0;
    int angFinal = 0;
    if (this.focusIndex < 2) {
      this.angleRaw = GameData.randomInt(100) * ((this.countdown << 10) / 75);
      this.angleRaw -= this.angleRaw / 2;
      this.computeAngles(
          false);
    } else if (this.focusIndex == 2) {
      angInit = 10;
      angFinal = 53;
    } else if (this.focusIndex == 3) {
      angInit = 53;
      angFinal = 59;
    } else if (this.focusIndex == 4) {
      angInit = 59;
      angFinal = 83;
    } else if (this.focusIndex == 5) {
      angInit = 83;
      angFinal = 91;
    }
    // randomInt(difficult) minus half of difficult centres the error on zero before scaling.
    int spread = ((GameData.randomInt(difficult) - difficult / 2) << 10) / 250;
    // aimAngle is the column centre (18 degrees per column) plus the error, and is then stored in
    // 1/256-degree units.
    this.aimAngle = this.columnIndex * 18 + (spread * 24 >> 10);
    this.aimAngle <<= 8;
    int N = (angFinal - angInit) * S * 8;
    // distance is the middle of the ring band [angInit, angFinal] plus random noise. N grows with
    // the band width and with S, and >>10 removes the fixed-point scale.
    this.distance = angInit + ((angFinal - angInit) / 2) + ((GameData.randomInt(N) - (N / 2)) >> 10);

    this.computeTrig(this.aimAngle / 256);
    this.updateOffsets();
  }

  private void fireShot() {
    this.highlightIndex += 1;
    this.animTimer2 = 0;
    if (this.autoPlay
        && (this.activePlayer == 1)) {
      this.aimShot();
    }
    ++this.byteArrayC[this.activePlayer];
    if ((this.cellX == 1) && (this.cellY == 1)) {
      this.bonusTable[this.highlightIndex] = (this.curY >> 10) + 176;
      this.intTableB[this.highlightIndex] = this.curX + 142 + 66;
    } else {
      this.computeTrig(
          (this.aimAngle / 256 + 9) % 18 < 9
              ? this.aimAngle / 256 + 2
              : this.aimAngle / 256 - 2);
      int D = 0;
      // Distances close to a band edge (53, 59, 83, 91) are pushed 2 pixels away from the edge, so
      // the landing mark falls clearly on one side.
      if ((this.distance >= 51) && (this.distance <= 55)) {
        D = this.distance >= 53 ? 2 : -2;
      } else if ((this.distance > 57) && (this.distance <= 61)) {
        D = this.distance <= 59 ? -2 : 2;
      } else if ((this.distance >= 81) && (this.distance <= 85)) {
        D = this.distance >= 83 ? 2 : -2;
      } else if ((this.distance >= 89) && (this.distance <= 93)) {
        D = this.distance <= 91 ? -2 : 2;
      }
      // cellX*88 and cellY*71 convert the position into whole-board coordinates. drawShots
      // subtracts cell*176/2 and cell*142/2, which are the same offsets.
      this.bonusTable[this.highlightIndex] = this.mapWidth - (
          ((this.distance + D) * this.cosScale)
              >> 10)
          + this.cellX * 88;
      this.intTableB[this.highlightIndex] = this.mapHeight + (
          ((this.distance + D) * this.cosValue)
              >> 10) + this.cellY * 71;
    }
    if (this.pendingFlag) {
      this.evaluateThrow();
      return;
    }
    this.messageType = 0;
    this.setPhase((byte) 0);
  }

  private void drawSprite(Graphics vg, int px, int py, byte side, int style) {
    if (side == -1) {
      side = (byte) 4;
    }
    // The side index is capped at 4, and -1 also maps to 4, so the clip tables are never read past
    // index 4.
    byte idx = side < 5 ? side : (byte) 4;
    int rx = px - this.clipX[idx];
    int ry = py - this.clipY[idx];
    vg.setClip(rx, ry, this.shortTableE[idx], this.heights[idx]);
    vg.drawImage(GameData.imageFrames[GameData.imageSlot[style + 7]][0], rx - this.shortTableC[idx],
        ry - this.shortTableD[idx], Graphics.TOP | Graphics.LEFT);
  }

  private int spriteFor(int playerIdx, byte phase) {
    if (this.difficulty2 == 2) {
      return phase == 0 ? 141 : 241;
    }
    switch (playerIdx == 0 ? this.chapterIndex : this.cursorPos) {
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

  private void drawShots(Graphics vg) {
    vg.setClip(0, 0, 176, 208);
    if ((this.highlightIndex > -1) || (this.difficulty2 == 2)) {
      int u = this.highlightIndex;
      // While the current throw is still animating, the newest shot is not drawn yet.
      if ((this.animationTime >= 0 && (this.animPhase == 0))) {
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
        yCoord[r] = this.intTableB[r];
      }
      // Sort the shots by their y coordinate so the lower ones are drawn last.
      int limit = u;
      // This is a bubble sort over at most highlightIndex+1 shots. Each pass fixes the largest y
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
      int baseStyle = this.spriteFor(this.activePlayer, (byte) 0);
      for (short r = 0; r <= u; ++r) {
        int t = order[r];
        if (this.boolTable[t]) {
          continue;
        }
        int x = this.bonusTable[t] - this.cellX * 176 / 2;
        int y = this.intTableB[t] - this.cellY * 142 / 2;
        if ((x < 176) && (y < 208)) {
          if (this.hidden2) {
            // In this mode each shot uses the sprite of the player with the same index as t, not
            // the active player's sprite.
            baseStyle = this.spriteFor(t, (byte) 0);
          }
          this.drawSprite(vg, x + this.drawOffsetX, y + this.drawOffsetY, (byte) 4, baseStyle);
        }
      }
    }
  }

  private void showHint() {
    if ((!this.autoPlay
        || ((this.autoPlay && (this.activePlayer == 0)))) && (this.highlightIndex < this.maxPlayers - 1)) {
      if (this.cardValues[this.activePlayer] == 50) {
        this.attackType = 0;
        this.hitCount = 0;
        this.message = this.getString(547);
      } else if ((this.cardValues[this.activePlayer] == 25)
          && (this.difficulty2 == 1)) {
        this.attackType = 0;
        this.hitCount = 0;
        this.message = this.getString(548);
      } else if ((this.cardValues[this.activePlayer] <= 40)
          && (this.cardValues[this.activePlayer] > 0)
          && (this.cardValues[this.activePlayer] % 2 == 0)) {
        this.attackType = 4;
        // An even score of 40 or less is finished on a double of half its value.
        this.hitCount = this.indexOfKind(this.cardValues[this.activePlayer] / 2);
        this.message = this.getString(545)
            + " "
            + this.cardValues[this.activePlayer]
            / 2
            + " "
            + this.getString(546);
      } else {
        // On difficulty 0, no hint state is entered for other scores. Other difficulties still
        // switch state without changing the message.
        if (this.difficulty2 == 0) {
          return;
        }
      }
      this.messageType = 12;
      this.setPhase((byte) 6);
    }
  }

  private void practiceMiss() {
    // A new best score is recorded only when it exceeds fadeAlpha. Equal scores do not replace it.
    if (this.comboCount2 <= 1) {
      this.comboCount2 = 0;
      this.message = this.getString(505);
      this.hasNames = false;
      if (this.cardValues[this.activePlayer] > this.fadeAlpha) {
        this.message = this.getString(506);
        this.fadeAlpha = this.cardValues[this.activePlayer];
        this.hasNames = true;
        this.bonusPoints = 0;
        this.messageType = 1;
      } else {
        this.messageType = 0;
      }
      this.setPhase((byte) 6);
      return;
    }
    if (this.messageType == 0) {
      this.setPhase((byte) 11);
    }
  }

  private static int noIndex() {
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
    public int animTimer;
    public int blinkTimer;
    public int pauseTimer;
    public int transitionStep;
    public int lastKey;
    public String[][] textTable;
    public short[] shortTable;
    public String[] menuLabels;
    public boolean legOver;
    public boolean forceWin;
    public byte matchFormat;
    public boolean matchActive;
    public byte aimColumn;
    public byte matchesWon;
    public byte aimRow;
    public int aimX;
    public int aimY;
    public int swayDirection;
    public int dartAngle;
    public int swaySpeed;
    public int centerX;
    public int centerY;
    public int baseAngle;
    public int dartRadius;
    public int radialSpeed;
    public boolean needsRedraw;
    public boolean playerWonMatch;
    public short bannerTimer;
    public int currentPlayer;
    public short[] playerScores;
    public byte[] legsWon;
    public int[] dartScores;
    public short turnScore;
    public short[] segmentValues;
    public boolean bust;
    public byte bestOf;
    public byte playerOneNameIndex;
    public byte playerTwoNameIndex;
    public boolean bullOffRound;
    public int targetSegment;
    public int targetType;
    public int throwsCount;
    public int practiceLevel;
    public boolean fastMode;
    public int dartIndex;
    public static int dartCount;
    public int dartsPerTurn;
    public int[] dartX;
    public int[] dartY;
    public boolean[] dartBounced;
    public boolean bounceSide;
    public byte[] bounceCooldown;
    public boolean vsComputer;
    public byte particleCount;
    public boolean showHitEffect;
    public byte effectType;
    public int phaseTimer;
    public byte phase;
    public String messageText;
    public byte messageType;
    public boolean showMissHint;
    public byte[] playerSkill;
    public short shakeX;
    public short shakeY;
    public int messageWidth;
    public int messageX;
    public int nextScreen;
    public int configFlags;

    private void evaluateThrow() {
        int multiplier = 1;
        int advance = 1;
        int sound = noIndex();
        if (cellX == 1 && cellY == 1) {
            curY >>= 10;
            aimAngle = angleOf(curY, curX) / 16 * 256;
            aimAngle += 46080;
            // integer square root (Newton's method)
            int square;
            // aimX was just shifted right by 10 (fixed-point to pixels) but aimY was not, so the
            // radius mixes a pixel X with whatever scale aimY holds; both square terms must stay
            // below about 46340 to avoid int overflow.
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
        // The angle is in 1/256 degree units. Adding 369 rotates by 9 degrees (plus 360) so each
        // 18-degree segment is centred on its value. A result within 1 degree of a segment edge
        // (remainder 0 or past 17) lands on a wire and may bounce.
        if ((degrees = (aimAngle / 256 + 369) % 360) % 18 < 1 || degrees % 18 > 17) {
            bounced = 1;
        }
        int segment = degrees / 18;
        // Only a negative dartAngle can make degrees negative here, and that is folded into
        // segment 19 so the segmentValues lookup stays in range.
        if (degrees < 0) {
            segment = 19;
        }
        short segmentValue = cardKinds[segment];
        // Radius bands run from the centre out: 0..5 double bull (25x2), 0..10 bull (25), 53..59
        // treble, 83..91 double, and past 91 off the board for zero. These checks run in this
        // order, so the ring bands never overlap the bull.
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
        // These are wire bands about 2 either side of each ring edge at 53, 59, 83 and 91. Inside
        // them the dart is only flagged as a bounce candidate; the random roll below decides the
        // outcome.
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
            // A wire hit bounces out about 1 time in 50, and only when this player's cooldown is
            // zero. A bounce scores nothing and is recorded per dart for drawing. Otherwise the
            // bounce flag is cleared and the dart scores normally.
            if (GameData.randomInt(50) == 0 && bounceCooldown[activePlayer] == 0) {
                segmentValue = 0;
                multiplier = 0;
                boolTable[highlightIndex] = true;
                doubleOffer = GameData.randomInt(2) == 0;
            } else {
                bounced = 0;
                boolTable[highlightIndex] = false;
            }
        }
        // The cooldown counts down once per throw by this player. It is set to 4 after a bounce
        // (see the end of this method), which blocks another bounce for the next 4 of that
        // player's darts.
        if (bounceCooldown[activePlayer] > 0) {
            bounceCooldown[activePlayer]--;
        }
        if (cellX == 1 && cellY == 1) {
            // In a bull-off, the distance from centre is stored in the score slot. Phase 4 later
            // gives first throw to the lower value, so closer wins and a tie goes to player 0. The
            // method returns early, which skips scoring, dart advance and resetAim.
            if (hidden2 && difficulty2 != 2) {
                // This overwrites the real score. updatePhase case 4 must run before normal play
                // reads playerScores.
                cardValues[activePlayer] = (short) distance;
                if (activePlayer == 1) {
                    setPhase((byte) 4);
                } else {
                    activePlayer = 1;
                    if (autoPlay) {
                        setPhase((byte) 8);
                    } else {
                        busy2 = true;
                    }
                }
                boolTable[highlightIndex] = false;
                active2 = true;
                updateAimPosition();
                if (GameData.randomInt(2) == 0) {
                    baseDir *= -1;
                }
                playSound(sound);
                return;
            }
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
        // Both a bounce and an off-board hit give 0 here, since multiplier or segmentValue was
        // zeroed above.
        counts[highlightIndex] = segmentValue * multiplier;
        if (difficulty2 == 2) {
            advance = 0;
            bounced = 0;
            boolTable[highlightIndex] = false;
            boolean success = false;
            if (attackType <= 1) {
                boolTable[highlightIndex] = false;
                // In practice types 0 and 1, type 0 needs the double bull (50) and type 1 takes
                // either bull.
                if (attackType == 0 && counts[highlightIndex] == 50 || attackType == 1 && counts[highlightIndex] == 25
                        || attackType == 1 && counts[highlightIndex] == 50) {
                    cardValues[activePlayer]++;
                    messageType = 1;
                    success = true;
                    sound = -1;
                } else {
                    messageType = 2;
                }
                setPhase((byte) 5);
            } else if (hitCount == segment) {
                // Per-type zones inside the target segment: type 2 is the inner single band
                // (11..53), type 3 is treble, type 4 is the outer single band (60..83) and type 5
                // is double.
                if (attackType == 2 && distance > 10 && distance <= 53 || attackType == 3 && multiplier == 3
                        || attackType == 4 && distance > 59 && distance <= 83
                        || attackType == 5 && multiplier == 2) {
                    cardValues[activePlayer]++;
                    messageType = 0;
                    setPhase((byte) 5);
                    success = true;
                }
                sound = noIndex();
            }
            comboCount++;
            showHitEffect = success;
            if (!success && attackType > 1) {
                practiceMiss();
            } else {
                effectType = 0;
            }
            if (!pendingFlag) {
                playSound(sound);
            }
        } else if (difficulty2 == 0) {
            // A 501-style countdown. The turn running total is kept so that a bust can restore the
            // score from before the turn.
            turnScore += counts[highlightIndex];
            cardValues[activePlayer] -= counts[highlightIndex];
            // Bust rule: going below zero, reaching zero without a double, or being left on 1
            // (which no double can finish). The score is restored from turnScore. Note that
            // turnScore already includes this dart.
            if (cardValues[activePlayer] < 0 || cardValues[activePlayer] == 0 && multiplier != 2
                    || cardValues[activePlayer] == 1) {
                bust = true;
                sound = -1;
                cardValues[activePlayer] += turnScore;
                messageType = 7;
                message = getString(481);
                setPhase((byte) 6);
            }
            // Doubles, trebles and checkouts get a hit effect; the sound is suppressed for
            // trebles.
            if ((multiplier == 2 || multiplier == 3 || cardValues[activePlayer] == 0) && !bust) {
                effectType = 0;
                showHitEffect = true;
                if (multiplier == 3) {
                    sound = -1;
                }
            }
            if (highlightIndex >= maxPlayers - 1) {
                // After the last dart of a turn, totals of 100 or more get a banner (phase 6) and
                // 180 gets the celebration phase 1. The trailing else branch is unreachable,
                // because turnScore is already known to be at least 100 there.
                if (turnScore >= 100 && !bust) {
                    if (turnScore == 180) {
                        setPhase((byte) 1);
                        sound = -1;
                    } else if (turnScore >= 140) {
                        sound = -1;
                        messageType = 5;
                        message = String.valueOf(turnScore);
                        setPhase((byte) 6);
                    } else if (turnScore >= 120) {
                        sound = -1;
                        messageType = 5;
                        message = String.valueOf(turnScore);
                        setPhase((byte) 6);
                    } else if (turnScore >= 100) {
                        sound = -1;
                        messageType = 5;
                        message = String.valueOf(turnScore);
                        setPhase((byte) 6);
                    } else {
                        setPhase((byte) 4);
                    }
                } else if (!bust) {
                    setPhase((byte) 4);
                }
            }
            // A leg is won only by reaching zero on a double with no bust. forceWin skips these
            // checks and is cleared once it has been used.
            if (cardValues[activePlayer] == 0 && !bust && multiplier == 2 || forceWin) {
                if (autoPlay) {
                    if (activePlayer == 0) {
                        messageType = 1;
                        message = getString(500);
                    } else {
                        messageType = 0;
                        message = getString(501);
                    }
                    if ((activePlayer == 0 ? chapterIndex : cursorPos) == 9) {
                        message = getString(521);
                    }
                } else {
                    messageType = 1;
                    message = new StringBuffer()
                            .append(playerNames[activePlayer == 0 ? chapterIndex : cursorPos])
                            .append(" ").append(getString(507)).toString();
                }
                byteBuf[activePlayer]++;
                sound = -1;
                refreshState();
                setPhase((byte) 6);
                forceWin = false;
            } else if (activePlayer == 1 && autoPlay && highlightIndex < maxPlayers - 1 && !bust) {
                setPhase((byte) 8);
            }
            if (bounced != 0) {
                sound = -1;
            }
            if (!pendingFlag) {
                playSound(sound);
            }
            if (!bust) {
                showHint();
            }
        } else if (difficulty2 == 1) {
            messageType = 0;
            int hit = 0;
            // Round-the-clock mode: the score slot holds the number being aimed at. A hit moves it
            // forward by the multiplier (a treble skips 2).
            if (cardValues[activePlayer] == segmentValue) {
                hit = 1;
                cardValues[activePlayer] += multiplier;
                sound = noIndex();
                if (multiplier == 2 && segmentValue != 25) {
                    sound = -1;
                    messageType = 6;
                    message = getString(490);
                    setPhase((byte) 6);
                } else if (multiplier == 3) {
                    sound = -1;
                    messageType = 6;
                    message = getString(491);
                    setPhase((byte) 6);
                }
                // Past 20, or after hitting 20, the target becomes the bull (25).
                if (segmentValue >= 20 || cardValues[activePlayer] > 20) {
                    cardValues[activePlayer] = 25;
                }
                showHitEffect = true;
            }
            if (messageType != 6) {
                setPhase((byte) 6);
                if (hit != 0) {
                    messageType = 10;
                    // The start value of phaseTimer sets how long the phase 6 banner stays, since
                    // it ends past 500. Starting at 490 gives a short pause, and 1024 ends at
                    // once.
                    animationTime = 490;
                } else {
                    messageType = 6;
                    animationTime = 1024;
                }
            }
            if (cardValues[activePlayer] >= 25 || forceWin) {
                showHint();
                // Once the target is the bull, the leg is won by hitting 25 or 50.
                if (segmentValue == 25 || segmentValue == 50 || forceWin) {
                    if (autoPlay) {
                        if (activePlayer == 0) {
                            messageType = 1;
                            message = getString(500);
                        } else {
                            messageType = 0;
                            message = getString(501);
                        }
                    } else {
                        messageType = 1;
                        message = new StringBuffer()
                                .append(playerNames[activePlayer == 0 ? chapterIndex : cursorPos])
                                .append(" ").append(getString(507)).toString();
                    }
                    byteBuf[activePlayer]++;
                    sound = -1;
                    setPhase((byte) 6);
                    forceWin = false;
                }
            }
            if (bounced != 0) {
                sound = -1;
            }
            if (!pendingFlag) {
                playSound(sound);
            }
        }
        // A bounce always gets the bounce phase (12), which later shows text 523 through phase 6.
        // The miss hint is shown at most once, because showMissHint is cleared after use.
        if (bounced != 0) {
            setPhase((byte) 12);
            bounceCooldown[activePlayer] = 4;
        } else if (segmentValue == 0 && difficulty2 != 2 && showMissHint) {
            message = getString(522);
            messageType = 9;
            setPhase((byte) 6);
            showMissHint = false;
        }
        // resetAim comes before advanceDart so the next dart starts from a fresh sway. advance is
        // 0 only in practice mode, which suppresses the redraw request.
        resetAim(false);
        advanceDart();
        if (advance != 0) {
            active2 = true;
        }
    }

    /**
     * The next dart needs nothing more here: fireShot advances the dart index and the phases pass
     * the turn on.
     */
    private void advanceDart() {
    }


    /**
     * Each 3x3 aim cell maps to a base angle in 1/256 degree units: 11520 is 45 degrees, so the
     * cells step around the board at 45-degree spacing. The centre cell aims at the bull instead,
     * and its baseAngle is left unchanged.
     */
    private void resetAim(boolean refresh) {
        switch (cellY) {
            case 0:
                switch (cellX) {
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
                switch (cellX) {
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
                switch (cellX) {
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
        // The starting sway is offset by 21 degrees (5376/256) to one side at random. The radius
        // starts at 16 with fixed radial and sway speeds.
        aimAngle = baseAngle + (GameData.randomInt(2) == 0 ? -5376 : 5376);
        distance = 16;
        enemyCount = 796;
        stepV = GameData.randomInt(2) == 0 ? 700 : -700;
        // The low 12 bits of configFlags equal to 1 disable the board refresh on a re-aim.
        if ((currentFlags & 0xfff) != 1 && refresh) {
            incrementGauge();
        }
    }

    /**
     * This picks the aim cell from targetSegment and targetType. Bull targets (types 0 and 1) use
     * the centre cell. Segments are grouped into the eight outer cells by index, with indexes 0, 1
     * and 19 going to the bottom-centre cell. Aim is reset only when the cell actually changes.
     */
    private void aimAtTarget() {
        byte oldColumn = this.cellX;
        byte oldRow = this.cellY;
        if (difficulty2 == 1) {
            if (cardValues[activePlayer] != 25) {
                // If the current number is not among the first 20 segment values, targetSegment
                // keeps its old value.
                for (int i = 0; i < 20; i++) {
                    if (cardValues[activePlayer] == cardKinds[i]) {
                        hitCount = i;
                        attackType = 4;
                        break;
                    }
                }
            } else {
                attackType = 0;
            }
            if (activePlayer == 0 || !autoPlay) {
                animPhase = 9;
            }
        }
        if (attackType < 2) {
            this.cellY = 1;
            this.cellX = 1;
        } else if (hitCount != 19 && hitCount > 1) {
            if (hitCount <= 3) {
                this.cellX = 0;
                this.cellY = 2;
            } else if (hitCount <= 6) {
                this.cellX = 0;
                this.cellY = 1;
            } else if (hitCount <= 8) {
                this.cellY = 0;
                this.cellX = 0;
            } else if (hitCount <= 11) {
                this.cellX = 1;
                this.cellY = 0;
            } else if (hitCount <= 13) {
                this.cellX = 2;
                this.cellY = 0;
            } else if (hitCount <= 16) {
                this.cellX = 2;
                this.cellY = 1;
            } else if (hitCount < 19) {
                this.cellY = 2;
                this.cellX = 2;
            }
        } else {
            this.cellX = 1;
            this.cellY = 2;
        }
        if (oldColumn != this.cellX || oldRow != this.cellY) {
            resetAim(true);
        }
    }

    private void moveAim(long keys) {
        int moved = 0;
        // Each mask joins two key bits (probably game-action and keypad codes), so either key
        // moves the aim. Rows and columns are clamped to 0..2.
        if ((keys & 0x40004L) != 0L && cellY > 0) {
            moved = 1;
            cellY--;
        }
        if ((keys & 0x80100L) != 0L && cellY < 2) {
            moved = 1;
            cellY++;
        }
        if ((keys & 0x10010L) != 0L && cellX > 0) {
            moved = 1;
            cellX--;
        }
        if ((keys & 0x20040L) != 0L && cellX < 2) {
            moved = 1;
            cellX++;
        }
        if (moved == 1) {
            resetAim(true);
        }
    }

    private void setPhase(byte newPhase) {
        animationTime = 0;
        animPhase = newPhase;
        // Phases 6 and 10 show a message. If the text is wider than the 176-pixel screen it
        // scrolls: messageType 7 and 12 get their own speeds, and phase 10 uses width/4. Otherwise
        // the text is centred at x = 88 - width/2.
        if (animPhase == 6 || animPhase == 10) {
            if (animPhase == 6) {
                messageWidth = textWidth(message);
            } else {
                messageWidth = measureText(message);
            }
            elapsedTime = 36;
            if (messageWidth > 176) {
                if (messageType == 7) {
                    elapsedTime = 120;
                } else if (messageType == 12) {
                    elapsedTime = 140;
                } else {
                    elapsedTime = 50;
                }
                if (animPhase == 10) {
                    elapsedTime = messageWidth / 4;
                }
            }
            if (messageWidth > 176) {
                endTime = (messageWidth - 11) / elapsedTime;
                return;
            }
            endTime = 88 - (messageWidth >> 1);
        }
    }

    /**
     * bestOf 3, 5 or 7 needs 2, 3 or 4 legs; any other value means a single leg.
     */
    private int legsToWin() {
        if (difficultyLevel2 == 3) {
            return 2;
        }
        if (difficultyLevel2 == 5) {
            return 3;
        }
        if (difficultyLevel2 == 7) {
            return 4;
        }
        return 1;
    }

    private void tickState() {
        animationTime++;
        switch (animPhase) {
            case 0:
                if (animationTime > 4) {
                    // phaseTimer is set to -1 so that the ++ at the next tick gives 0. The same
                    // pattern is used throughout this switch.
                    animationTime = -1;
                    animPhase = 0;
                    evaluateThrow();
                    if (showHitEffect) {
                        // The particle origin is the dart position relative to the current aim
                        // cell (88x71 cell units), scaled to 22.10 fixed point.
                        spawnParticles(bonusTable[highlightIndex] - cellX * 88 << 10, intTableB[highlightIndex] - cellY * 71 << 10,
                                15000, 30000, effectType, 0, blockCount / 3, true);
                        showHitEffect = false;
                        return;
                    }
                }
                break;
            case 1:
                // The 180 celebration fires three particle bursts, at ticks 19 and 39 only because
                // the check is phaseTimer <= 30; after 50 ticks it moves to phase 4.
                if (animationTime <= 30 && (animationTime + 1) % 20 == 0) {
                    int third = blockCount / 3;
                    spawnParticles(79872, 106496, -17000, 5000, (byte) 1, 0, third, false);
                    spawnParticles(90112, 106496, 17000, 5000, (byte) 0, third, third * 2, true);
                    spawnParticles(100352, 106496, 17000, 5000, (byte) 2, third * 2, blockCount, false);
                }
                if (animationTime > 50) {
                    animationTime = -1;
                    setPhase((byte) 4);
                    return;
                }
                break;
            case 4:
                if (animationTime > 10) {
                    // This resolves the bull-off: the lower distance throws first. It must run
                    // before bullOffRound is cleared further down.
                    if ((difficulty2 == 0 || difficulty2 == 1) && hidden2) {
                        if (cardValues[0] <= cardValues[1]) {
                            attemptCount = 0;
                            this.activePlayer = 0;
                        } else {
                            attemptCount = 1;
                            this.activePlayer = 1;
                        }
                        incrementGauge();
                    }
                    if (difficulty2 == 0) {
                        highlightIndex = -1;
                        animationTime = -1;
                        animPhase = 0;
                        incrementGauge();
                        resetDarts(false, true);
                    } else if (difficulty2 == 1) {
                        resetDarts(false, true);
                        incrementGauge();
                        aimAtTarget();
                        busy2 = !autoPlay && (!hidden2 || this.activePlayer != 1);
                    }
                    if (hidden2) {
                        hidden2 = false;
                        updateScoreboard();
                        if (difficulty2 == 0) {
                            cellY = 0;
                            return;
                        }
                    }
                }
                break;
            case 5:
                if (animationTime > 30) {
                    highlightIndex = -1;
                    animationTime = -1;
                    animPhase = 0;
                    if (difficulty2 == 2) {
                        if (messageType == 1) {
                            comboCount2++;
                        }
                        if (comboCount2 > 5) {
                            comboCount2 = 5;
                        }
                        pickAttack();
                        messageType = 0;
                        for (byte dart = 0; dart < maxBlocks; dart++) {
                            boolTable[dart] = false;
                        }
                    }
                    aimAtTarget();
                    if (difficulty2 == 2) {
                        active2 = true;
                        return;
                    }
                }
                break;
            case 6:
                // In fast mode, banners other than type 0 expire at once because phaseTimer is
                // pushed past 500.
                if (pendingFlag && messageType != 0) {
                    animationTime = 1024;
                    dragY = 0;
                    dragX = 0;
                }
                if (animationTime <= 1 || animationTime > 500) {
                    refreshState();
                }
                if (messageType == 5) {
                    if (animationTime > 500) {
                        animationTime = -1;
                        messageType = 0;
                        animPhase = -1;
                        setPhase((byte) 4);
                        return;
                    }
                    break;
                }
                if (messageType == 12) {
                    if (animationTime > 500) {
                        animationTime = -1;
                        messageType = 0;
                        animPhase = -1;
                        aimAtTarget();
                        return;
                    }
                    break;
                }
                if (messageType != 8 && messageType != 9 && messageType != 11) {
                    if (messageType != 6 && messageType != 10) {
                        if (messageType == 7) {
                            if (animationTime > 125) {
                                animationTime = -1;
                                animPhase = -1;
                                incrementGauge();
                                resetDarts(false, true);
                                bust = false;
                                return;
                            }
                            if (animationTime < 20) {
                                dragX = (short) GameData.randomInt(3);
                                dragY = (short) GameData.randomInt(3);
                                return;
                            }
                            dragY = 0;
                            dragX = 0;
                            return;
                        }
                    } else if (animationTime > 500) {
                        animationTime = -1;
                        messageType = 0;
                        animPhase = -1;
                        if (highlightIndex >= maxPlayers - 1) {
                            setPhase((byte) 4);
                        } else {
                            aimAtTarget();
                            if (this.activePlayer == 1 && autoPlay) {
                                setPhase((byte) 8);
                            } else {
                                animPhase = 0;
                            }
                        }
                    }
                } else if (animationTime > 500) {
                    animationTime = -1;
                    if (messageType == 11) {
                        if (this.activePlayer == 0) {
                            this.activePlayer = 1;
                        } else if (this.activePlayer == 1) {
                            messageType = 0;
                            setPhase((byte) 4);
                            return;
                        }
                    }
                    messageType = 0;
                    animPhase = -1;
                    if (difficulty2 == 2) {
                        practiceMiss();
                    } else if (highlightIndex >= maxPlayers - 1) {
                        setPhase((byte) 4);
                    } else if (this.activePlayer == 1 && autoPlay) {
                        setPhase((byte) 8);
                    }
                }
                // At tick 3 of a win banner, the match end is checked. If either player reached
                // the legs needed, nextScreen picks the loss (173) or the win (174) screen. The
                // vsComputer test reduces to vsComputer && currentPlayer != 0.
                if (animationTime == 3 && (messageType == 1 || messageType == 0)) {
                    if (difficulty2 != 2) {
                        int legsNeeded = legsToWin();
                        if (this.byteBuf[0] < legsNeeded && this.byteBuf[1] < legsNeeded) {
                            if (autoPlay && (!autoPlay || this.activePlayer != 0)) {
                                playSound(-1);
                            } else {
                                playSound(-1);
                            }
                        } else if (autoPlay && (!autoPlay || this.activePlayer != 0)) {
                            hintIndex = 173;
                        } else {
                            hintIndex = 174;
                        }
                    } else {
                        if (messageType == 1) {}
                        playSound(-1);
                    }
                }
                if (animationTime > 500) {
                    animationTime = -1;
                    animPhase = -1;
                    bannerTimer = 0;
                    if (difficulty2 == 2) {
                        resetGauge();
                        addGauge((byte) 2);
                        refreshState();
                        dispatchAction(1073741837);
                        clearKeyState();
                        return;
                    }
                    legOver = true;
                    int legsNeeded = legsToWin();
                    if (this.byteBuf[0] < legsNeeded && this.byteBuf[1] < legsNeeded) {
                        incrementGauge();
                        int previousPlayer = this.activePlayer;
                        // The starting player alternates each leg. resetDarts is called for the
                        // new starter, and then for the player who just threw if that differs.
                        attemptCount = attemptCount == 0 ? (byte) 1 : (byte) 0;
                        this.activePlayer = attemptCount;
                        updateScoreboard();
                        resetDarts(true, false);
                        if (previousPlayer != this.activePlayer) {
                            this.activePlayer = previousPlayer;
                            resetDarts(false, true);
                        } else {
                            resetDarts(false, false);
                        }
                        if (difficulty2 == 1) {
                            aimAtTarget();
                            busy2 = !autoPlay && previousPlayer != this.activePlayer;
                        }
                        setFlagsMasked(3);
                        refreshState();
                        queueCommand(322, 1, 0, 1073741850);
                        queueCommand(0, 2, 0, 0);
                        setDirty(true);
                        resetGauge();
                        incrementGauge();
                        clearKeyState();
                        return;
                    }
                    playerWonMatch = !autoPlay || autoPlay && this.activePlayer == 0;
                    // matchFormat 2 resets legs and bull-off for a new match and counts matches
                    // won by the human.
                    if (difficulty == 2) {
                        byte[] legs = this.byteBuf;
                        this.byteBuf[1] = 0;
                        legs[0] = 0;
                        hidden2 = true;
                        updateScoreboard();
                        hasBonus = false;
                        if (playerWonMatch) {
                            collectedCount++;
                        }
                    }
                    resetGauge();
                    addGauge((byte) 2);
                    refreshState();
                    dispatchAction(1073741837);
                    clearKeyState();
                    return;
                }
                break;
            case 7:
                if (animationTime > 20) {
                    animationTime = -1;
                    animPhase = 6;
                    setFlagsMasked(2);
                    clearKeyState();
                    incrementGauge();
                    setPhase((byte) 8);
                    return;
                }
                break;
            case 8:
                if (pendingFlag) {
                    // The computer plans at tick 1 (fast mode) or tick 11, and throws after tick 2
                    // or tick 20. There is no planning during a bull-off.
                    if (animationTime == 1 && !hidden2) {
                        pickTarget(cardValues[this.activePlayer]);
                        return;
                    }
                    if (animationTime > 2) {
                        animationTime = -1;
                        fireShot();
                        return;
                    }
                    break;
                }
                if (animationTime == 11 && !hidden2) {
                    pickTarget(cardValues[this.activePlayer]);
                    return;
                }
                if (animationTime > 20) {
                    animationTime = -1;
                    fireShot();
                    return;
                }
                break;
            case 9:
                if (animationTime > 10) {
                    animationTime = -1;
                    animPhase = 6;
                    return;
                }
                break;
            case 10:
                if (animationTime > 1024) {
                    animationTime = -1;
                    animPhase = 0;
                    return;
                }
                break;
            case 11:
                if (animationTime > 10) {
                    animationTime = -1;
                    comboCount2--;
                    messageType = 0;
                    pickAttack();
                    aimAtTarget();
                    active2 = true;
                }
                break;
            case 12:
                // The bounce pause lasts about 8 ticks unless in fast mode. Type 11 is kept so
                // that phase 6 still swaps players after the banner.
                if (animationTime <= 8 && !pendingFlag) {
                    break;
                }
                animationTime = -1;
                message = getString(523);
                if (messageType != 11) {
                    messageType = 8;
                }
                setPhase((byte) 6);
                return;
            default:
                break;
        }
    }
    public int comboCount;
    public boolean doubleOffer;
    public short angle;
    public byte[] byteTableB;
    public int[] cellStates;
    public int endTime;
    public int elapsedTime;
    public int itemIndex;

    private void drawAnimation(Graphics graphics) {
        // Values above 500 mean no animation is running; callers use 1000 and 2048 as stop
        // markers.
        if (this.animationTime > 500) {
            return;
        }
        switch (this.animPhase) {
        case 10: {
            graphics.setColor(0);
            graphics.fillRect(0, (208 + this.lineHeight - 45) / 2, 176, 45);
            int textX;
            if (this.messageWidth > 176) {
                // Wider messages scroll left by endTime pixels per tick. Once the text is fully
                // off the left edge, the value 2048 ends the animation.
                if ((textX = this.endTime * 30 - this.animationTime * this.endTime) < -this.messageWidth) {
                    this.animationTime = 2048;
                }
            }
            else {
                textX = this.endTime;
                if (this.animationTime > 30) {
                    this.animationTime = 2048;
                }
            }
            this.drawText(graphics, this.message, textX, 104, 20);
            break;
        }
        case 0:
        case 12: {
            // World positions are turned into screen positions by subtracting the cell origin,
            // with cells 88 pixels wide and 71 tall.
            int spriteX = this.bonusTable[this.highlightIndex] - this.cellX * 88;
            int spriteY = this.intTableB[this.highlightIndex] - this.cellY * 71;
            final int sprite = this.spriteFor(this.activePlayer, (byte)0);
            if (this.animPhase == 0) {
                this.drawSprite(graphics, spriteX, spriteY, (byte)this.animationTime, sprite);
                break;
            }
            // In phase 12 the sprite slides 11 px per tick sideways and 22 px per tick down over
            // two ticks. The sideways direction comes from doubleOffer.
            final int step = this.animationTime * 11;
            if (this.animationTime < 2) {
                this.drawSprite(graphics, spriteX + step * (this.doubleOffer ? -1 : 1), spriteY + (step << 1), (byte)(2 - this.animationTime), sprite);
                break;
            }
            break;
        }
        case 7:
        case 9: {
            int cardX = 0;
            int player;
            // The card slides off-screen for ticks 0-5 showing the other player, slides back in
            // for ticks 6-10 showing the active player, then stays at x=2.
            if (this.animationTime <= 5) {
                cardX = 2 - this.animationTime * 10;
                player = (this.activePlayer == 0) ? 1 : 0;
            }
            else {
                if (this.animationTime <= 10) {
                    cardX = 2 - (5 - (this.animationTime - 5)) * 10;
                }
                else {
                    cardX = 2;
                }
                player = this.activePlayer;
            }
            // With crashFlag 0 the swap is skipped and the active player's card is drawn in place.
            if (this.messageType == 0) {
                player = this.activePlayer;
                cardX = 2;
            }
            this.drawItemCard(graphics, cardX, 2, (player == 0) ? this.chapterIndex : this.cursorPos, 0, this.getValueText(player));
            graphics.setClip(0, 0, 176, 208);
            break;
        }
        case 8: {
            if (this.animationTime < 10) {}
            break;
        }
        case 1: {
            final int glyph = GameData.imageSlot[78];
            final int glyph2 = GameData.imageSlot[68];
            // The glyph grows in stages through widening clip rectangles until tick 6. The second
            // image then holds until tick 40 and slides out 25 px per tick until tick 50.
            if (this.animationTime < 2) {
                final int offsetX = 0;
                graphics.setClip(79, 95, 19, 19);
                graphics.drawImage(GameData.imageFrames[glyph][0], 79, 95, 20);
            }
            else if (this.animationTime < 4) {
                final int offsetX = 0;
                graphics.setClip(75, 80, 26, 48);
                graphics.drawImage(GameData.imageFrames[glyph][0], 75, 61, 20);
            }
            else if (this.animationTime < 6) {
                final int offsetX = 0;
                graphics.setClip(54, 68, 68, 67);
                graphics.drawImage(GameData.imageFrames[glyph][0], 22, 68, 20);
            }
            else if (this.animationTime < 40) {
                final int offsetX = 0;
                graphics.setClip(28, 73, 120, 63);
                graphics.drawImage(GameData.imageFrames[glyph2][0], 28, 73, 20);
            }
            else if (this.animationTime < 50) {
                final int offsetX = 28 - (this.animationTime - 40) * 25;
                graphics.setClip(offsetX, 73, 120, 63);
                graphics.drawImage(GameData.imageFrames[glyph2][0], offsetX, 73, 20);
            }
            break;
        }
        case 5: {
            graphics.setColor(0);
            graphics.fillRect(0, (208 + this.lineHeight - 45) / 2, 176, 45);
            String s = this.getString(502);
            // The default text is 502. crashFlag 1 with fewer than 5 combos selects 503, and
            // crashFlag 2 selects 504.
            if (this.messageType == 1 && this.comboCount2 < 5) {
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
            int clipY = 0;
            graphics.setColor(0);
            final Image image = GameData.imageFrames[GameData.imageSlot[88]][0];
            final int centerY = 104 + (image.getHeight() >> 1);
            int clipHeight;
            // The black band opens over the first 5 ticks (height grows 9 px per tick), stays 45
            // px tall, then collapses after elapsedTime.
            if (this.animationTime < 5) {
                clipHeight = this.animationTime * 9;
                clipY = centerY - (clipHeight >> 1);
            }
            else if (this.animationTime >= this.elapsedTime) {
                clipHeight = 45 - (this.animationTime - this.elapsedTime) * 9;
                clipY = centerY - (clipHeight >> 1);
            }
            else {
                clipY = centerY - 22;
                clipHeight = 45;
            }
            graphics.setClip(0, clipY, 176, clipHeight);
            graphics.fillRect(0, clipY, 176, clipHeight);
            int textX;
            if (this.messageWidth > 176) {
                // Text wider than the 176-pixel screen scrolls left by endTime pixels per tick,
                // starting at endTime*20.
                textX = this.endTime * 20 - this.animationTime * this.endTime;
            }
            else {
                textX = this.endTime;
            }
            final int baseY = centerY - (image.getHeight() >> 1);
            for (int index = 0; index < this.message.length(); ++index) {
                int waveY = 0;
                if (this.messageType != 0 && this.messageType != 7 && this.messageType != 8 && this.messageType != 9) {
                    // Phase is built in 10-bit fixed point: text position over the 176-pixel width
                    // plus time over 15 ticks, halved and scaled to 720; computeTrig is expected
                    // to leave the result in cosScale.
                    this.computeTrig(((textX << 10) / 176 + (this.animationTime << 10) / 15) / 2 * 720 >> 10);
                    // Guards the division on the next line; a zero or negative elapsedTime would
                    // otherwise divide by zero or flip the wave's sign.
                    if (this.elapsedTime <= 0) {
                        this.elapsedTime = 1;
                    }
                    // Wave amplitude fades linearly from 11 pixels at time 0 to 0 at elapsedTime,
                    // in 10-bit fixed point. For example, with elapsedTime 20 and time 10,
                    // (10<<10)/20*11>>10 is 5, then scaled by cosScale>>10.
                    waveY = this.cosScale * ((this.elapsedTime - this.animationTime << 10) / this.elapsedTime * 11 >> 10) >> 10;
                }
                else if (this.animationTime < 20) {
                    final int spread;
                    // With no sine wave the letters jitter randomly instead, centred on zero; at
                    // time 0 the spread is 40 (-20..19), and it shrinks to nothing at time 20.
                    waveY = GameData.randomInt(spread = (20 - this.animationTime) * 2) - (spread >> 1);
                }
                final char ch;
                if ((ch = this.message.charAt(index)) == ' ') {
                    textX += 10;
                }
                else {
                    // map the character to its glyph in the font strip
                    int glyphIndex;
                    // Glyph layout in the strip is 'A'-'Z' at 0..25, digits at 26..35, then '+',
                    // apostrophe, 'É', a fallback glyph at 39, and 'Ü' at 40. Characters below 'A'
                    // are assumed to be digits.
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
                            // Any other character above 'Z', lowercase included, draws glyph 39.
                            glyphIndex = 39;
                        }
                    }
                    // A glyph is drawn only when its index passes this bounds check; anything else
                    // is skipped without moving textX.
                    if (glyphIndex >= 0 && glyphIndex < this.byteTableB.length) {
                        // Clipping to one glyph's width and shifting the strip left by that
                        // glyph's start offset shows a single letter out of the font image.
                        graphics.setClip(textX, clipY, this.byteTableB[glyphIndex], clipHeight);
                        graphics.drawImage(image, textX - this.cellStates[glyphIndex], baseY + waveY, 20);
                        textX += this.byteTableB[glyphIndex];
                        // Glyph 0 ('A') gets 2 extra pixels of spacing after it.
                        if (glyphIndex == 0) {
                            textX += 2;
                        }
                    }
                }
            }
            // Ending the animation means pushing animationTime past 500, which drawAnimation
            // treats as finished. Scrolling text ends 5 ticks after elapsedTime; text that fits on
            // screen ends after 40 ticks.
            if (this.messageWidth > 176) {
                if (this.animationTime >= this.elapsedTime + 5) {
                    this.animationTime = 1000;
                    break;
                }
                break;
            }
            else {
                if (this.animationTime >= 40) {
                    this.animationTime = 1000;
                    break;
                }
                break;
            }
        }
        case 11: {
            // A blinking marker appears on even ticks below 10, placed 21 px apart per combo step.
            if (this.animationTime < 10 && this.animationTime % 2 == 0 && this.comboCount2 > 0) {
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[138]][0], 60 + (this.comboCount2 - 1) * 21, 4, 20);
            }
            this.sleep(10L);
            break;
        }
        }
        // Resets the clip because several phases leave a narrowed clip behind.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Parks every particle off-screen, at x -1 and y 308 in 10-bit fixed point, with no velocity,
     * and stops the particle timer.
     */
    private void clearEffects() {
        for (int i = 0; i < this.blockCount; ++i) {
            this.intArrayA[i] = -1024;
            this.intArrayB[i] = 315392;
            this.angles[i] = this.intArrayA[i];
            this.colors[i] = this.intArrayB[i];
            this.durations[i] = 0;
            this.intArrayF[i] = 0;
            this.byteArrayA[i] = 0;
        }
        this.particleTimer = -1;
    }

    /**
     * Positions and velocities are in 10-bit fixed point. from is inclusive and to is exclusive.
     * Spreads are random ranges, centred on zero when centered is true, then halved.
     */
    private void spawnParticles(final int x, final int y, final int spreadX, final int spreadY, final byte color, int from, final int to, boolean centered) {
        // The bounds check allows from up to blockCount, so the caller must keep to within
        // blockCount.
        if (to < 0 || from > this.blockCount) {
            return;
        }
        this.particleTimer = 1000;
        while (from < to) {
            this.intArrayA[from] = x;
            this.intArrayB[from] = y;
            if (centered) {
                this.durations[from] = GameData.randomInt(spreadX) - spreadX / 2;
                this.intArrayF[from] = GameData.randomInt(spreadY) - spreadY / 2;
            }
            else {
                this.durations[from] = GameData.randomInt(spreadX);
                this.intArrayF[from] = GameData.randomInt(spreadY);
            }
            this.durations[from] = this.durations[from] * 512 >> 10;
            this.intArrayF[from] = this.intArrayF[from] * 512 >> 10;
            this.byteArrayA[from] = color;
            this.byteArrayB[from] = (byte)GameData.randomInt(3);
            ++from;
        }
    }

    /**
     * Each tick moves every particle by its velocity and adds 300 to the vertical velocity as
     * gravity. The previous position is kept in angles and colors. The sprite frame flips between
     * 0 and 1 every other tick.
     */
    private void updateParticles() {
        --this.particleTimer;
        boolean toggle = false;
        if (this.particleTimer % 2 == 0) {
            toggle = true;
        }
        for (byte index = 0; index < this.blockCount; ++index) {
            this.angles[index] = this.intArrayA[index];
            this.colors[index] = this.intArrayB[index];
            this.intArrayA[index] += this.durations[index];
            this.intArrayB[index] += this.intArrayF[index];
            this.intArrayF[index] += 300;
            if (toggle) {
                ++this.byteArrayB[index];
                if (this.byteArrayB[index] > 1) {
                    this.byteArrayB[index] = 0;
                }
            }
        }
    }

    private void drawParticles(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        for (byte index = 0; index < this.blockCount; ++index) {
            if (this.byteArrayA[index] == 0) {
                graphics.setColor(16777215);
            }
            else if (this.byteArrayA[index] == 1) {
                graphics.setColor(16724787);
            }
            else {
                graphics.setColor(3407667);
            }
            Image image = null;
            if (this.byteArrayB[index] == 0) {
                image = GameData.imageFrames[GameData.imageSlot[498]][0];
            }
            if (this.byteArrayB[index] == 1) {
                image = GameData.imageFrames[GameData.imageSlot[508]][0];
            }
            if (image != null) {
                // Coordinates are shifted down by 10 bits back to pixels; anchor 3 centres the
                // image on that point.
                graphics.drawImage(image, this.intArrayA[index] >> 10, this.intArrayB[index] >> 10, 3);
            }
        }
    }

    /**
     * Every tenth combo forces attack type 1. Otherwise a row of probabilityTable is picked by
     * combos/10, capped at row 9, with 4 entries per row.
     */
    private void pickAttack() {
        if ((this.comboCount + 1) % 10 == 0) {
            this.attackType = 1;
        }
        else {
            final int previous = this.hitCount;
            // pick a new value that is more than 2 steps away on a ring of 20
            int distance;
            // Redraws until the new value sits more than 2 steps from the previous one, measured
            // around a ring of 20. For example, 19 and 1 are 2 apart, so that draw is rejected.
            do {
                this.hitCount = GameData.randomInt(20);
                if ((distance = Math.abs(previous - this.hitCount)) > 10) {
                    distance = 20 - distance;
                }
            } while (distance <= 2);
            // The roll out of 100 is checked against the row's cumulative weights. The first three
            // entries give types 4, 2 and 5 in that order, and the rest falls to type 3.
            int roll = GameData.randomInt(100);
            int row;
            if ((row = this.comboCount / 10) > 9) {
                row = 9;
            }
            final int base = row << 2;
            if (roll < this.probabilityTable[base + 0]) {
                this.attackType = 4;
            }
            else if (roll < this.probabilityTable[base + 0] + this.probabilityTable[base + 1]) {
                this.attackType = 2;
            }
            else if (roll < this.probabilityTable[base + 0] + this.probabilityTable[base + 1] + this.probabilityTable[base + 2]) {
                this.attackType = 5;
            }
            else {
                this.attackType = 3;
            }
        }
        // Each attack type maps to a [minRoll, frameSkip) range. The ranges are contiguous, so
        // each one's start equals the previous one's end.
        switch (this.attackType) {
        case 0: {
            minRoll = 0;
            frameSkip = 5;
            break;
        }
        case 1: {
            minRoll = 5;
            frameSkip = 10;
            break;
        }
        case 2: {
            minRoll = 10;
            frameSkip = 53;
            break;
        }
        case 3: {
            minRoll = 53;
            frameSkip = 59;
            break;
        }
        case 4: {
            minRoll = 59;
            frameSkip = 83;
            break;
        }
        case 5: {
            minRoll = 83;
            frameSkip = 91;
            break;
        }
        }
        this.reverseStep();
    }

    private void processInput(final long time, int state, final long keys) {
        // While busy2 is set, input is swallowed until some key is pressed; that press only clears
        // the flag and the key state.
        if (this.busy2) {
            if (keys == 0L) {
                return;
            }
            this.busy2 = false;
            this.clearKeyState();
            return;
        }
        if ((keys & 0x1L) != 0x0L) {
            this.loadEntry(124);
            this.resetGauge();
            this.incrementGauge();
            this.refreshState();
            this.queueCommand(322, 1, 0, 1073741826);
            this.queueCommand(0, 2, 0, 0);
            this.setDirty(true);
        }
        // The mask selects the keys that count as confirm.
        boolean confirm = (keys & 0x100020L) != 0x0L;
        if ((this.autoPlay && this.activePlayer == 1) || (this.animationTime < 1024 && this.animPhase == 6)) {
            if (confirm && state != 3) {
                this.dispatchAction(1073741841);
            }
        }
        // Confirm skips the phase-10 message banner and is consumed, so it does not also act in
        // the state handling below.
        if (this.animationTime < 1024 && this.animPhase == 10 && confirm) {
            this.animationTime = -1;
            this.animPhase = 0;
            confirm = false;
        }
        switch (state) {
        case 0: {
            if (this.difficulty == 2 && (this.difficulty != 2 || !this.hidden2)) {
                this.enterLevel(1);
                this.resetGauge();
                if (this.difficulty2 == 0) {
                    this.resetAim(true);
                }
                else if (this.difficulty2 == 1) {
                    this.aimAtTarget();
                }
                if (this.attemptCount == 1) {
                    this.pickTarget(this.cardValues[this.activePlayer]);
                    this.pendingFlag = false;
                    this.setPhase((byte)7);
                    break;
                }
                break;
            }
            else if (this.difficulty2 == 2) {
                this.pickAttack();
                this.aimAtTarget();
                this.enterLevel(2);
                this.incrementGauge();
                break;
            }
            else if (this.difficulty2 == 1) {
                this.enterLevel(2);
                this.resetAim(true);
                this.message = GameData.randomInt(3) == 0 ? this.getString(550) : GameData.randomInt(2) == 0 ? this.getString(551) : this.getString(552);
                this.setPhase((byte)10);
                break;
            }
            else if (this.difficulty2 == 0) {
                this.enterLevel(2);
                this.resetAim(true);
                this.message = GameData.randomInt(3) == 0 ? this.getString(550) : GameData.randomInt(2) == 0 ? this.getString(551) : this.getString(552);
                this.setPhase((byte)10);
                this.resetGauge();
                break;
            }
            break;
        }
        case 1: {
            if (confirm && (!this.autoPlay || this.activePlayer == 0)) {
                this.animationTime = -1;
                this.animPhase = 0;
                this.setFlagsMasked(2);
                this.finishLoad();
                this.refreshState();
                this.resetAim(true);
            }
            if (this.animationTime >= 0) {
                this.tickState();
            }
            this.moveAim(keys);
            break;
        }
        case 2: {
            // While an animation plays, or when not active, the state only ticks; aiming and
            // firing wait until both are clear.
            if (this.animationTime >= 0 || !this.active2) {
                this.tickState();
            }
            else {
                if (this.itemIndex > 0) {
                    --this.itemIndex;
                }
                // itemIndex is a cooldown of 5 frames between shots.
                if (confirm && this.itemIndex <= 0) {
                    if (this.autoPlay) {
                        if (this.autoPlay && this.activePlayer == 0) {
                            this.active2 = false;
                            this.autoFire = false;
                            this.fireShot();
                            this.itemIndex = 5;
                        }
                    }
                    else {
                        this.active2 = false;
                        this.autoFire = false;
                        this.fireShot();
                        this.itemIndex = 5;
                    }
                }
                else {
                    if (!this.hidden2 && this.active2 && this.difficulty2 != 1 && this.difficulty2 != 2) {
                        this.moveAim(keys);
                    }
                    this.updateFrame(time);
                    if (this.difficulty2 == 1 || this.difficulty2 == 2) {
                        // angle cycles 0..360 in 15-degree steps, only in difficulty2 modes 1 and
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
        case 3: {
            if (confirm) {
                if (this.difficulty2 == 1) {
                    this.setFlagsMasked(2);
                }
                else {
                    this.setFlagsMasked(1);
                }
                this.delayTicks = 0;
                this.resetGauge();
                this.incrementGauge();
                break;
            }
            break;
        }
        }
    }

    private String getLocalizedTitle() {
        // The comparison result is ignored, so the same string is returned for every language.
        this.labels[this.languageIndex].compareTo("it");
        return this.getString(479);
    }

    private void drawScreen2(final Graphics graphics, int screen) {
        final Graphics beginPaint = this.beginPaint(graphics);
        switch (screen) {
        case 1: {
            if (!this.isGaugeEmpty()) {
                beginPaint.setClip(0, 0, 176, 208);
                this.drawBackground(beginPaint);
                beginPaint.drawImage(GameData.imageFrames[this.bestScore][0], 88, 104, 3);
            }
            graphics.setColor(16777215);
            if (this.activePlayer == 0 || !this.autoPlay) {
                // Three overlapping rectangles draw a thicker cursor frame around the 40-pixel
                // cell.
                graphics.drawRect(27 + 40 * this.cellX, 43 + 40 * this.cellY, 40, 40);
                graphics.drawRect(28 + 40 * this.cellX, 44 + 40 * this.cellY, 40, 40);
                graphics.drawRect(27 + 40 * this.cellX, 43 + 40 * this.cellY, 41, 41);
            }
            if ((this.animationTime < 0 || (this.animPhase != 9 && this.animPhase != 7)) && this.difficulty2 != 2) {
                this.drawItemCard(graphics, 2, 2, (this.activePlayer == 0) ? this.chapterIndex : this.cursorPos, 0, this.getValueText(this.activePlayer));
            }
            else {
                this.drawAnimation(graphics);
            }
            final int width = GameData.imageFrames[GameData.imageSlot[388]][0].getWidth();
            // Tiles the bottom bar across the width, then draws the end caps over the corners.
            // Anchor 36 is bottom-left and 40 is bottom-right.
            for (byte b = 0; b < 176 / width; ++b) {
                graphics.drawImage(GameData.imageFrames[GameData.imageSlot[398]][0], (int)b * width, 208, 36);
            }
            graphics.drawImage(GameData.imageFrames[GameData.imageSlot[388]][0], 0, 208, 36);
            graphics.drawImage(GameData.imageFrames[GameData.imageSlot[408]][0], 176, 208, 40);
            break;
        }
        case 2: {
            // The drag offset is applied only for this frame's drawing and is taken back off
            // afterwards, so it never builds up.
            this.drawOffsetX += this.dragX;
            this.drawOffsetY += this.dragY;
            if (!this.isGaugeEmpty()) {
                beginPaint.setClip(0, 0, 176, 208);
                this.drawBackground(beginPaint);
                this.drawPlayerSprites(beginPaint);
            }
            if (this.animationTime < 0 && (this.activePlayer == 0 || (this.activePlayer == 1 && !this.autoPlay))) {
                this.drawAim(graphics);
            }
            if (this.particleTimer >= 0) {
                this.drawParticles(graphics);
            }
            this.drawShots(graphics);
            this.drawStatusBar(graphics);
            this.drawOffsetX -= this.dragX;
            this.drawOffsetY -= this.dragY;
            if (this.animationTime >= 0) {
                this.drawAnimation(graphics);
                break;
            }
            break;
        }
        case 3: {
            if (this.bonusStage > 0) {
                beginPaint.setClip(0, 0, 176, 208);
                this.drawBackground(beginPaint);
                this.drawFramedBox(beginPaint, 5, 50, 166, 122);
            }
            int y;
            if (this.difficulty == 2) {
                y = 111 - this.lineHeight * 2;
            }
            else {
                y = 111 - this.lineHeight * 3 / 2;
            }
            this.drawText(graphics, new StringBuffer().append(this.difficultyLevel2).append(" ").append(this.getString(472)).append(this.getLocalizedTitle()).toString(), 88, y, 17);
            y += this.lineHeight;
            this.drawText(graphics, new StringBuffer().append(this.getString(533)).append(" - ").append(this.byteBuf[0]).toString(), 88, y, 17);
            y += this.lineHeight;
            this.drawText(graphics, new StringBuffer().append(this.getString(this.autoPlay ? 535 : 534)).append(" - ").append(this.byteBuf[1]).toString(), 88, y, 17);
            y += this.lineHeight;
            if (this.difficulty == 2) {
                this.drawText(graphics, new StringBuffer().append(this.getString(488)).append(" ").append(this.collectedCount).append("/5").toString(), 88, y, 17);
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


    private void drawBackground(final Graphics graphics) {
        final int width = GameData.imageFrames[GameData.imageSlot[418]][0].getWidth();
        final int height = GameData.imageFrames[GameData.imageSlot[418]][0].getHeight();
        int offset = 0;
        final int columns = 176 / width;
        final int rows = 208 / height;
        // Uses <= so one extra tile column and row cover any remainder when 176 or 208 is not a
        // multiple of the tile size.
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
    private void drawPlayerSprites(final Graphics graphics) {
        switch (this.cellX) {
        case 0: {
            switch (this.cellY) {
            case 0: {
                graphics.drawImage(GameData.imageFrames[this.charWidths[0]][0], 177 + this.drawOffsetX, 208 + this.drawOffsetY, 40);
                break;
            }
            case 1: {
                graphics.drawImage(GameData.imageFrames[this.charWidths[0]][0], 177 + this.drawOffsetX, 137 - this.drawOffsetY, 40);
                graphics.drawImage(GameData.imageFrames[this.charWidths[2]][0], 177 + this.drawOffsetX, 137 - this.drawOffsetY, 24);
                break;
            }
            case 2: {
                graphics.drawImage(GameData.imageFrames[this.charWidths[2]][0], 177 + this.drawOffsetX, 66 - this.drawOffsetY, 24);
                graphics.drawImage(GameData.imageFrames[this.charWidths[0]][0], 177 + this.drawOffsetX, 66 - this.drawOffsetY, 40);
                break;
            }
            }
            break;
        }
        case 1: {
            switch (this.cellY) {
            case 0: {
                graphics.drawImage(GameData.imageFrames[this.charWidths[0]][0], 89 + this.drawOffsetX, 208 + this.drawOffsetY, 40);
                graphics.drawImage(GameData.imageFrames[this.charWidths[1]][0], 89 + this.drawOffsetX, 208 + this.drawOffsetY, 36);
                break;
            }
            case 1: {
                graphics.drawImage(GameData.imageFrames[this.charWidths[0]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 40);
                graphics.drawImage(GameData.imageFrames[this.charWidths[1]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 36);
                graphics.drawImage(GameData.imageFrames[this.charWidths[2]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 24);
                graphics.drawImage(GameData.imageFrames[this.charWidths[3]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 20);
                break;
            }
            case 2: {
                graphics.drawImage(GameData.imageFrames[this.charWidths[2]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 24);
                graphics.drawImage(GameData.imageFrames[this.charWidths[3]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 20);
                graphics.drawImage(GameData.imageFrames[this.charWidths[0]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 40);
                graphics.drawImage(GameData.imageFrames[this.charWidths[1]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 36);
                break;
            }
            }
            break;
        }
        case 2: {
            switch (this.cellY) {
            case 0: {
                graphics.drawImage(GameData.imageFrames[this.charWidths[1]][0], -this.drawOffsetX, 208 + this.drawOffsetY, 36);
                break;
            }
            case 1: {
                graphics.drawImage(GameData.imageFrames[this.charWidths[1]][0], -this.drawOffsetX, 137 - this.drawOffsetY, 36);
                graphics.drawImage(GameData.imageFrames[this.charWidths[3]][0], -this.drawOffsetX, 137 - this.drawOffsetY, 20);
                break;
            }
            case 2: {
                graphics.drawImage(GameData.imageFrames[this.charWidths[3]][0], -this.drawOffsetX, 66 - this.drawOffsetY, 20);
                graphics.drawImage(GameData.imageFrames[this.charWidths[1]][0], -this.drawOffsetX, 66 - this.drawOffsetY, 36);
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
    public String[][] textLines;
    public short[] itemPrices;
    public int iconIndex;
    public static byte defaultFont;
    public static byte defaultLevel;
    public int[] results;
    public int[] stack;
    public int[] startupTable;
    public int defaultVolume;
    public boolean isExiting;
    private int exitCode;
    private boolean flagsDirty;
    public long heldKeys;
    public long lastTime;
    public long elapsed;
    private int[] codes;
    private int codeCount;
    public boolean dirty;
    private Graphics cachedGraphics;

    private String getValueText(int i) {
        if (hidden2) {
            return "";
        }
        return String.valueOf(cardValues[i]);
    }

    private void drawItemCard(Graphics g, int i, int i2, byte c, int i3, String str) {
        Image icon = GameData.imageFrames[iconIndex][0];
        g.setColor(0xffffff);
        if ((currentFlags & 0xfff) == 1) {
            g.fillRect(i, i2, 52, 62);
            // The icon strip holds 47-pixel frames side by side; the clip shows frame c only.
            g.setClip(i + 2 - 0, i2 + 2 - 0, 47, 47);
            g.drawImage(icon, i + 2 - (c * 47) - 0, i2 + 2 - 0, 20);
        } else {
            g.fillRect(i, i2, 52, 62);
            g.setClip(i + 2, i2 + 2, 47, 47);
            g.drawImage(icon, i + 2 - (c * 47), i2 + 2, 20);
        }
        // Bit 16 covers the card with a grey fill.
        if ((i3 & 16) != 0) {
            g.setColor(6710886);
            g.fillRect(i, i2, 52, 62);
        }
        g.setClip(0, 0, 176, 208);
        int i5 = i + 26;
        drawTextWithFont(g, str, i5, i2 + 62 + 2, 33, defaultLevel);
        g.setClip(0, 0, 176, 208);
        if ((i3 & 1) != 0) {
            if ((i3 & 2) != 0) {
                drawIcon(g, 641, i, i2 - 15, 24);
                drawIcon(g, 651, i, i2, 36);
                drawIcon(g, 661, i + 52, i2, 20);
                drawIcon(g, 671, i, i2 + 62, 20);
                if ((i3 & 4) != 0) {
                    drawIcon(g, 631, i - 3, i2 - 15, 36);
                } else {
                    drawIcon(g, 691, i - 5, i2 - 15, 36);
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

        } else if ((i3 & 2) != 0) {
            if ((i3 & 4) != 0) {
                g.drawImage(GameData.imageFrames[GameData.imageSlot[548]][0], i, i2 - 3, 24);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[568]][0], i, i2, 36);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[538]][0], i, i2 + 62, 20);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[588]][0], i + 52, i2 - 3, 20);
            } else {
                g.drawImage(GameData.imageFrames[GameData.imageSlot[688]][0], i - 3, i2 + 62, 20);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[598]][0], i + 52, i2, 20);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[558]][0], i, i2, 24);
                g.drawImage(GameData.imageFrames[GameData.imageSlot[578]][0], i - 3, i2, 36);
            }
        } else if ((i3 & 8) != 0) {
            g.drawImage(GameData.imageFrames[GameData.imageSlot[608]][0], i, i2, 24);
            g.drawImage(GameData.imageFrames[GameData.imageSlot[618]][0], i + 52, i2, 20);
            g.drawImage(GameData.imageFrames[GameData.imageSlot[628]][0], i - 3, i2, 36);
        }
        g.setClip(0, 0, 176, 208);
    }

    private void tickFlash() {
        // The counter runs down each drawn frame; at zero a non-zero phase is cleared for 255
        // frames, then the flash restarts.
        short s = --this.flashCounter;
        this.flashCounter = s;

        if (s > 0) {
            return;
        }
        if (this.flashPhase != 0) {
            this.flashPhase = (byte) 0;
            this.flashCounter = 255;
        } else {
            resetFlash();
        }
    }

    private void drawStatusBar(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (difficulty2 != 2) {
            if (!hidden2) {
                int width = 59;
                Image playerIcon = GameData.imageFrames[GameData.imageSlot[this.spriteFor(this.activePlayer, (byte) 1) + 7]][0];
                Image slotIcon = GameData.imageFrames[GameData.imageSlot[128]][0];
                for (byte b = 0; b < 3; b = (byte) (b + 1)) {
                    if (b == this.highlightIndex && animationTime >= 0 && animPhase == 0) {
                        // The highlighted slot's player icon is clipped from a moving top edge;
                        // animationTime 2 reveals the lower half, 4 nothing.
                        int height = ((slotIcon.getHeight() * ((animationTime << 10) / 4)) >> 10);
                        if (difficulty2 == 0) {
                            g.drawImage(slotIcon, width, 4, 20);
                        }
                        g.setClip(width, height + 4, slotIcon.getWidth(), slotIcon.getHeight());
                        g.drawImage(playerIcon, width, 4, 20);
                        g.setClip(0, 0, 176, 208);
                    } else if (b <= this.highlightIndex) {
                        if (difficulty2 == 0) {
                            g.drawImage(slotIcon, width, 4, 20);
                        }
                    } else {
                        g.drawImage(playerIcon, width, 4, 20);
                    }
                    width += slotIcon.getWidth();
                }
                playerIcon.getHeight();
            }

            if (animPhase != 9) {
                if (animPhase != 7) {
                    drawItemCard(g, 2, 2, activePlayer == 0 ? chapterIndex : cursorPos, 0, this.getValueText(activePlayer));
                }
            }
        } else {
            g.setClip(0, 0, 176, 208);
            g.drawImage(GameData.imageFrames[GameData.imageSlot[128]][0], 8, 10, 20);
            drawTextWithFont(g, String.valueOf(cardValues[activePlayer]), 26, 28, 3, defaultLevel);
            Image image = GameData.imageFrames[GameData.imageSlot[138]][0];
            int i = 0;
            // While phase 11 is running, the last combo mark is held back until its animation
            // finishes.
            int level = animPhase == 11 && animationTime > -1 ? comboCount2 - 1 : comboCount2;

            while (i < level) {
                g.drawImage(image, (i * 21) + 60 + 0, 4, 20);
                i++;
            }
            g.setClip(0, 0, 176, 208);
            int health = 0;
        }
        int width_health;
        int health;

        if (resources.getOption(3) == 1 && (!autoPlay || activePlayer != 1)) {
            health = 49;
            if (this.difficulty2 == 2) {
                health = 45;
            }
            g.setColor(0xffffff);
            g.fillRect(58, health, 102, 10);
            g.setColor(15681918);
            g.fillRect(58 + 0 + 1, health + 1, 102 - 2, 8);
            g.setColor(13369344);
            g.fillRect(58 + 0 + 3, health + 3, 102 - 6, 4);
            // Bar fill as a 1024 fraction of animLimit, then scaled to the 96-pixel inner width;
            // animTimer2 half of animLimit fills 48 pixels. animLimit must be non-zero.
            int width_object = (animTimer2 << 10) / animLimit;
            if (barState >= 0 && barState < 2) {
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

        if (difficulty2 == 0 && this.highlightIndex > -1 && !hidden2) {
            width_health = 0;
            int shown = this.highlightIndex;
            // During the slot animation the count for the slot being revealed is not shown yet.
            if (animationTime >= 0 && animPhase == 0) {
                shown--;
            }

            for (int x = 0; x < shown + 1; x++) {
                drawTextWithFont(g, String.valueOf(counts[x]), 76 + width_health, 16, 65, defaultLevel);
                width_health += 36;

            }
        }
        g.setClip(0, 0, 176, 208);
    }

    private void playSound(int i) {
        if (i > -1) {
            this.defaultVolume = 50;
            playTone(0, i);
        }
    }

    private void selectItem(int i, boolean z) {
        // -1 stops whatever is playing; the same index as the current one is left running instead
        // of restarting.
        if (i == -1) {
            if (lastError != -1) {
                stopAllSounds();
                lastError = -1;
                return;
            }
            return;
        }
        if (i != lastError) {
            if (lastError != -1) {
                stopAllSounds();
            }
            lastError = i;
            // Looping sounds pass -1 as the repeat count, one-shots pass 1.
            playSound(0, i, z ? -1 : 1, false);
        }
    }

    private void wrapText(String str, int i, int i2) {
        // Short text with no newline skips both passes and becomes one line.
        if (measureText(str) <= i2 && str.indexOf(10) == -1) {
            textLines[i] = new String[1];
            textLines[i][0] = replaceTildes(str);
            return;
        }
        char[] charArray = str.toCharArray();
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
                    // A word that would push the line past the limit i2 starts a new line; the
                    // text so far is emitted only if the line already holds something, so an
                    // overlong single word still gets its own line.
                    if (lineWidth + wordWidth + spaceWidth > i2) {
                        // At the last character there is no trailing separator, so the word
                        // started one position later.
                        int wordStart = pos - wordLength + (pos == charArray.length - 1 ? 1 : 0);
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                // The length drops one character so the separating space is not
                                // kept at the end of the line.
                                textLines[i][lineCount] = new String(charArray, lineStart, wordStart - 1 - lineStart);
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
                    // A newline or the end of the text always closes the current line, even when
                    // it is empty.
                    if (pos == charArray.length - 1 || charArray[pos] == '\n') {
                        if (pass == 1) {
                            textLines[i][lineCount] = new String(charArray, lineStart, pos - lineStart + (pos == charArray.length - 1 ? 1 : 0));
                        }
                        lineStart = pos + 1;
                        lineCount++;
                        lineWidth = 0;
                    }
                }
            }
            // After the counting pass the array is sized so the second pass can write each line by
            // index.
            if (pass == 0) {
                textLines[i] = new String[lineCount];
            }
        }
        // Tildes count as characters while breaking, so they are turned into spaces only after the
        // lines are fixed.
        for (int i14 = 0; i14 < textLines[i].length; i14++) {
            textLines[i][i14] = replaceTildes(textLines[i][i14]);
        }
    }

    private static String replaceTildes(String str) {
        while (str.indexOf(126) != -1) {
            int indexOf;
            String str2 = " ";
            String str3 = "~";
            str = (indexOf = str.indexOf(str3)) == -1 ? str : str.substring(0, indexOf) + str2 + (indexOf == str.length() - str3.length() ? "" : str.substring(indexOf + str3.length()));
        }
        return str;
    }

    private int measureText(String str) {
        return measureTextWidth(fadeLevel, str, 0);
    }

    private int charWidth(char c) {
        return GameData.fontWidths[fadeLevel][GameData.fontChars[fadeLevel].indexOf(c) + 1];
    }

    private int textWidth(String str) {
        if (byteTableB != null && str != null) {
            int i = 0;
            for (int pos = 0; pos < str.length(); pos++) {
                char charAt = str.charAt(pos);
                if (charAt == ' ') {
                    i += 10;
                } else {
                    // Capitals map to 0..25 and digits to 26..35; other characters fall outside
                    // the table and add no width.
                    int index = charAt - 'A';
                    if (index < 0) {
                        index = (charAt - '0') + 26;
                    }
                    if (index >= 0 && index < byteTableB.length) {
                        i += byteTableB[index];
                    }
                }
            }
            return i;
        }
        return 0;
    }

    private void drawText(Graphics graphics, String str, int i, int i2, int i3) {
        drawTextWithFont(graphics, str, i, i2, i3, defaultFont);
    }

    private void drawTextWithFont(Graphics graphics, String str, int i, int i2, int i3, byte b) {
        char mapped;
        // Text whose baseline lies more than half a line block above or below the 208-pixel screen
        // is not drawn at all.
        if (i2 < (-104) / 2 || i2 > 208 + (104 / 2)) {
            return;
        }
        if (b != defaultFont) {
            // Digits and a few capitals are mapped to the glyph letters of the number font.
            String str2 = "";
            int i4 = 0;
            while (i4 < str.length()) {
                char charAt2 = str.charAt(i4);
                if (charAt2 == 'C') {
                    mapped = 107;
                } else if (charAt2 == 'P') {
                    mapped = 108;
                } else if (charAt2 == 'U') {
                    mapped = 109;
                } else if (charAt2 == ' ') {
                    mapped = 110;
                } else if (charAt2 == 'J') {
                    mapped = 111;
                } else if (charAt2 == 'S') {
                    mapped = 112;
                } else if (charAt2 == 'I') {
                    mapped = 113;
                } else if (charAt2 == 'A') {
                    mapped = 114;
                } else if (charAt2 == 'G') {
                    mapped = 115;
                } else {
                    int charAt3 = str.charAt(i4);
                    // Any other character is treated as a digit and mapped to 'a' onward; 0
                    // becomes 'a', 9 becomes 'j'.
                    mapped = (char) (97 + (charAt3 - 48));
                }
                str2 = str2 + mapped;
                i4++;
            }
            str = str2;
        }
        int i5 = this.fadeLevel;
        int i6 = i2;
        String str3 = str;
        int i7 = i;
        int i8 = i3;
        if (i5 < 0) {
            return;
        }
        int i9 = GameData.fontGroups[i5];
        int i10 = GameData.imageSlot[7 + i9];
        int[] iArr = GameData.glyphOffsets[i10];
        Image[] imageArr = GameData.imageFrames[i10];
        String str4 = GameData.fontChars[i5];
        int length = str3.length();
        int[] iArr2 = GameData.fontWidths[i5];
        int i11 = GameData.fontHeights[i5];
        boolean centered = (i8 & 1) != 0;
        // Bit 1 centres each line, bit 8 right-aligns it; both take the width from the current
        // position to the next newline.
        boolean aligned = (i8 & 9) != 0;
        if ((i8 & 2) != 0) {
            i6 -= i11 / 2;
        } else if ((i8 & 32) != 0) {
            i6 -= i11;
        }
        char c = '\n';
        // Starting one line above lets the leading newline state move down to the first line
        // before any glyph is drawn.
        int i12 = i6 - i11;
        int i13 = 0;
        while (true) {
            if (c == '\n') {
                i7 = aligned ? centered ? i - (measureTextWidth(i5, str3, i13) / 2) : i - measureTextWidth(i5, str3, i13) : i;
                i12 += i11;
            } else {
                int indexOf = str4.indexOf(c);
                if (graphics != null && indexOf > -1) {
                    graphics.drawImage(imageArr[indexOf], i7, i12 + iArr[(indexOf * 2) + 1], 20);
                }
                // Width index is shifted by one so an unknown character (indexOf -1) reads entry 0
                // instead of failing.
                i7 += iArr2[indexOf + 1];
            }
            if (i13 == length) {
                return;
            }
            char charAt4 = str3.charAt(i13);
            c = charAt4;
            i13++;


        }

    }

    // Sine (cosScale) and cosine (cosValue) of an angle in degrees, by Taylor series in 1024 fixed point.
    private void computeTrig(int heldKeys) {
        while (heldKeys > 180) {
            heldKeys -= 360;
        }
        while (heldKeys < -180) {
            heldKeys += 360;
        }
        // The angle is reduced to -180..180, then multiplied by 143/8 (about 17.9, roughly
        // 1024*pi/180) to give radians in 1024 fixed point; 90 degrees becomes 1608, close to
        // 1024*pi/2.
        int heldKeys2 = (heldKeys * 143) >> 3;
        this.cosScale = 0;
        this.cosValue = 1024;
        int heldKeys3 = heldKeys2;
        int elapsed = 1;
        // Terms alternate between the sine and cosine sums; the sign flips after each odd term so
        // both series alternate +, -, +.
        for (int heldKeys4 = 1; heldKeys4 < 12; heldKeys4++) {
            if ((heldKeys4 & 1) == 1) {
                this.cosScale += elapsed * heldKeys3;
                elapsed = -elapsed;
            } else {
                this.cosValue += elapsed * heldKeys3;
            }
            // Each term is the previous one times x divided by n+1 and rescaled by 1024, building
            // x^n/n! without factorials; eleven terms keep the result within fixed-point range for
            // |x| up to pi.
            heldKeys3 = (heldKeys3 * heldKeys2) / (heldKeys4 + 1);
            heldKeys3 >>= 10;
        }
    }

    // Angle of the vector (x, y) in sixteenths of a degree.
    private static int angleOf(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        // The vector is scaled into the 2048..4096 band so the square root and the ratio keep
        // enough precision while x*x + y*y stays inside int range.
        while (x < 2048 && y < 2048 && x > -2048 && y > -2048) {
            x <<= 1;
            y <<= 1;
        }
        while (x > 4096 || y > 4096 || x < -4096 || y < -4096) {
            x >>= 1;
            y >>= 1;
        }
        // Newton iteration for the integer square root of the squared length; it stops once the
        // estimate no longer drops.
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
        // The smaller-axis component over the length, in 1024 fixed point, is the sine of the
        // angle from the nearer axis and stays within about 0.71.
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
        // The series ratio + ratio^3/6 approximates arcsine (171/1024 is about 1/6); multiplying
        // by 128/143 and shifting the base by 4 converts radians to sixteenths of a degree.
        return (base << 4) + (absY > absX ? -1 : 1) * ((ratio + (((ratio * ((ratio * ratio) >> 8)) >> 10) * 171 >> 12)) << 7) / 143;
    }


    private void resetFlash() {
        this.flashPhase = (byte) 3;
        this.flashCounter = (short) 79;
    }

    private static void drawIcon(Graphics graphics, int i, int i2, int i3, int i4) {
        graphics.drawImage(GameData.imageFrames[GameData.imageSlot[i + 7]][0], i2, i3, i4);
    }

    private void setDirty(boolean flag) {
        if (this.dirty == flag) {
            return;
        }
        this.dirty = flag;
    }

    private void initScreen() {
        setFullScreenMode(true);
        setView(0, 0, 176, 208);
        cachedGraphics = getGraphics();
        GameData.loadResources(1);
        this.codeCount = 0;
        this.codes = new int[10];
        int[] iArr2 = this.codes;
        int i4 = this.codeCount;
        this.codeCount = i4 + 1;
        iArr2[i4] = 538489;
        int[] iArr3 = this.codes;
        int i5 = this.codeCount;
        this.codeCount = i5 + 1;
        iArr3[i5] = 6457161;
        int[] iArr4 = this.codes;
        int i6 = this.codeCount;
        this.codeCount = i6 + 1;
        iArr4[i6] = 125002289;
        this.exitCode = 0;
        this.flagsDirty = false;
        this.isExiting = false;
        this.startupTable = GameData.readTable(175);
        refreshState();
        setDirty(true);
    }

    private void refreshState() {
        setDirty(false);

        // The first call only allocates the twelve-slot queue; later calls clear it.
        if (this.commandQueue == null) {
            this.commandQueue = new int[12];
            return;
        }

        for (int i = 0; i < this.commandQueue.length; i++) {
            this.commandQueue[i] = 0;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /** Soft-key command row slot - 1: label text id, slot, flag, action; a zero label clears it. */
    private void queueCommand(int label, int slot, int flag, int action) {
        int row = 4 * slot;
        commandQueue[row] = label;
        commandQueue[row + 1] = slot;
        commandQueue[row + 2] = flag;
        commandQueue[row + 3] = action;
        channelNames[2 - slot] = label == 0 ? "" : getString(label);
    }


    /**
     * The entry of screen id in the screen table, which lays each entry out at the offset of its
     * id: title, flags, item count, first cursor, four ints an item, then two soft-key rows.
     */
    private int[] expandCommandList(int id) {
        int[] entry = new int[4 + 4 * (startupTable[id + 2] + 2)];
        System.arraycopy(startupTable, id, entry, 0, Math.min(entry.length, startupTable.length - id));
        return entry;
    }


    /** Whether the menu item with this text shows: more games (text 130) only when /gmg was found. */
    private boolean isAvailable(int text) {
        return text != 130 || instanceCount == 1;
    }


    private int applyParam(int i, int i2) {
        loadEntry(i);
        this.currentParam = i2;
        return i;
    }

    private int loadEntry(int i) {
        this.elapsed = 0;
        this.lastTime = 0;
        this.heldKeys = 0;
        // The stack is kept only when the current flags already show this entry kind in the 0xF000
        // field; otherwise it is cleared first.
        if ((this.currentFlags & 61440) != 4096) {
            resetStack();
        }
        setFlags(4096 | (i & 4095));
        this.currentId = i;
        this.columnWidths = this.results = expandCommandList(i);
        this.currentParam = this.results[3];
        int i2 = this.results[1];
        int i3 = this.results[2];
        // Entries flagged 4096 are not pushed, so going back does not return to them.
        if ((i2 & 4096) == 0) {

            int i4 = this.stackDepth;
            this.stackDepth = i4 + 1;
            this.stack[i4] = i;
        }

        refreshState();
        if ((i2 & 65280) == 256) {
            switch (i2 & 255) {

                case 3:
                    this.queueCommand(12, 2, 0, 524288);
                    break;

                default:
                    // With more than one stacked entry a second command is queued after the first.
                    if (this.stackDepth > 1) {
                        this.queueCommand(44, 1, 0, 1048576);
                        this.queueCommand(12, 2, 0, 524288);
                        break;
                    }
                    this.queueCommand(44, 1, 0, 1048576);
            }

        } else if ((i2 & 65280) == 512) {
            // Commands are four ints each, starting at result index 4; the pair picked is selected
            // by results[2].
            int i5 = 4 + (i3 * 4);
            int i6 = i5 + 4;
            this.queueCommand(this.results[i5 + 0], this.results[i5 + 1], this.results[i5 + 2], this.results[i5 + 3]);
            this.queueCommand(this.results[i6 + 0], this.results[i6 + 1], this.results[i6 + 2], this.results[i6 + 3]);
        }
        // Flags with 2 in the top four bits mark the screen as needing a redraw.
        if ((this.currentFlags & -268435456) == 536870912) {
            setDirty(true);
        }

        return i;
    }
    public int tempFlags;
    public int[] stackFlags;

    private void popState() {
        // Both entries, the current and the one below, are dropped and the one below is replayed,
        // so at least two must be stacked.
        if (stackDepth > 1) {
            --stackDepth;
            stackDepth--;
            applyParam(history[stackDepth], stackFlags[stackDepth]);
        }
    }

    private void resetStack() {
        stackDepth = 0;
    }

    private void enterMenu(int actionId) {
        if ((columnWidths[1] & 0x1000) == 0) {
            stackFlags[stackDepth - 1] = actionId;
        }
        dispatchAction(columnWidths[4 + actionId * 4 + 3]);
    }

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
            // Characters missing from the font give index -1, so slot 0 of the width table holds
            // their width.
            width += fontWidthTable[charSetStr.indexOf(ch) + 1];
        }
        return width;
    }

    private void playTone(int channel, int soundId) {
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
            ++playerAge[playerIdx];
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
                // A loop count of -1 plays forever, so the end of each pass does not count down.
                if ((event.equals(PlayerListener.END_OF_MEDIA))
                        && (loopsLeft == -1)) {
                    return;
                }
                // The player is closed only when the last requested loop has ended.
                --loopsLeft;
                if (loopsLeft > 0) {
                    return;
                }
                playerLooping[playerIdx] = false;
                closePlayer(playerOwners[playerIdx]);
            }
        }
    }

    private int openPlayer(int rid) throws IOException {
        int playerIdx = -1;
        for (int i = 0; i < 2; ++i) {
            if (playerOwners[i] == rid) {
                playerIdx = i;
                break;
            }
        }
        if (playerIdx == -1) {
            for (int i = 0; i < 2; ++i) {
                if (playerOwners[i] == 0) {
                    playerIdx = i;
                    break;
                }
            }
        }
        if (playerIdx == -1) {
            // Both slots hold other sounds: the least-used one is closed and given to this sound.
            playerIdx = playerAge[0] <= playerAge[1] ? 0 : 1;
            closePlayer(playerOwners[playerIdx]);
            streams[playerIdx] = null;
        }
        if (players[playerIdx] == null) {
            InputStream inputStream;
            if ((inputStream = streams[playerIdx]) == null) {
                byte[] fileArray;
                int format;
                if ((fileArray = GameData.loadSoundData(rid)) != null) {
                    // The format index is taken from the type of the last loaded resource, offset
                    // by 3.
                    format = GameData.lastResourceType() - 3;
                } else {
                    format = 0;

                    // Each extension is tried in turn; the index of the first that loads becomes
                    // the format used to choose the MIME type.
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
                playerIds[playerIdx] = format;
                cachedBytes += fileSize;
            }

            // The cached stream is rewound because each new player must read the sound from its
            // start.
            inputStream.reset();
            try {
                // Format 6 is played as a tone sequence, so the whole stream is copied into one
                // array and given to the tone device.
                if (playerIds[playerIdx] == 6) {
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
                    players[playerIdx] = Manager.createPlayer(inputStream, mimeTypes[playerIds[playerIdx]]);
                }
            } catch (MediaException exception) {
                throw new IOException(exception.toString());
            }
            streams[playerIdx] = inputStream;
            players[playerIdx].addPlayerListener(this);
        }
        playerOwners[playerIdx] = (short) rid;
        playerAge[playerIdx] = 0;
        int state = players[playerIdx].getState();
        // States 300 and 400 are prefetched and started; such a player needs no prefetch.
        boolean bl = state == 300 || state == 400;
        if (!bl) {
            // close the least-used other player while too many are prefetched or too much data is cached
            while (lastPlayerIndex >= 6 || cachedBytes > 32768) {
                int victim = -1;
                int minAge = Integer.MAX_VALUE;
                for (int i = 0; i < 2; ++i) {
                    int playerState;
                    if (playerIdx != i && players[i] != null
                            && ((playerState = players[i].getState()) == 300
                            || playerState == 400 || cachedBytes > 32768)
                            && playerAge[i] < minAge) {
                        victim = i;
                        minAge = playerAge[i];
                    }
                }
                if (victim == -1) break;
                Player player;
                if ((player = players[victim]) != null) {
                    int victimState = player.getState();
                    boolean bl3 = victimState == 300 || victimState == 400;
                    player.close();
                    // Bookkeeping is updated only if the close took effect; state 0 means the
                    // player is closed.
                    if (player.getState() == 0) {
                        if (bl3) {
                            victimState = player.getState();
                            if (!(victimState == 300 || victimState == 400)) {
                                --lastPlayerIndex;
                            }
                        }
                        players[victim] = null;
                        playerAge[victim] = 0;
                    }
                }
            }
            try {
                players[playerIdx].prefetch();
                ++lastPlayerIndex;
            } catch (Exception exception) {
            }
        }
        resetTickTime();
        return playerIdx;
    }

    private void closePlayer(int rid) {
        int playerIdx = -1;
        for (int i = 0; i < 2; ++i) {
            if (playerOwners[i] != rid) continue;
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
                    --lastPlayerIndex;
                }
            }
            players[playerIdx] = null;
            playerAge[playerIdx] = 0;
        } catch (Exception exception) {
        }
    }

    public final void closeAllPlayers() {
        for (int i = 0; i < playerOwners.length; ++i) {
            if (playerOwners[i] == 0) continue;
            closePlayer(playerOwners[i]);
        }
    }

    public final void startThread() {
        if (GameData.loopThread == null) {
            GameData.loopThread = new Thread(this);
            GameData.loopThread.setPriority(1);
            GameData.loopThread.start();
        }
    }

    public static void stopThread() {
        GameData.loopThread = null;
    }

    public final void run() {
        // The same run method serves both the frame loop and the one-shot loader thread; only the
        // thread stored as the loop thread runs the loop.
        if (Thread.currentThread() == GameData.loopThread) {
            this.lastFrameTime = System.currentTimeMillis();
            while (GameData.loopThread != null) {
                long time = System.currentTimeMillis();
                // Time steps that are negative or 500 ms or more skip the input and update step,
                // so a clock jump or a long stall does not advance the game in one large step.
                long dt = (int) (time - this.lastFrameTime);
                this.lastFrameTime = time;
                this.elapsedMs += dt;
                // Pending state changes are applied only once the loader thread has finished, and
                // a queued loader starts after the change is made.
                if (!this.isLoaderAlive() && this.flagsDirty) {
                    this.levelTimer = this.currentFlags;
                    this.currentFlags = this.exitCode;
                    this.exitCode = 0;
                    this.flagsDirty = false;
                    this.resetTransition(this.levelTimer, this.currentFlags);
                    if (this.isExiting) {
                        this.isExiting = false;
                        this.gameThread.start();
                    }
                }
                // Keys released since the last frame are removed from the held set only now, so a
                // press and release within one frame is still seen.
                this.heldKeys &= this.lastTime ^ 0xFFFFFFFFFFFFFFFFL;
                this.lastTime = 0L;
                if (this.isSaveRequested && this.requestRedraw()) {
                    this.isSaveRequested = false;
                    continue;
                }
                if (dt >= 0L && dt < 500L) {
                    try {
                        long held = this.heldKeys;
                        long pressed = this.elapsed;
                        this.elapsed = 0L;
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
        this.isSaveRequested = false;
        try {
            this.handleState(this.pendingCount);
        } catch (IOException iOException) {
        }
        if (this.exitRequested) {
            this.exitRequested = false;
            return;
        }
        this.animTimer = 100;
        this.gameThread = null;
        this.finishLoad();
    }

    /**
     * A loader step, run on the loader thread: -1 reads the optional more-games file and the save
     * game, 2 prepares a match and goes on as 0x40000013 does, 3 saves. The other boot steps have
     * nothing left to load, as loadResources made the art at start.
     */
    private void handleState(int step) throws IOException {
        switch (step) {
            case -1:
                loadGameData();
                advanceLoading(7);
                loadState();
                break;
            case 2:
                initGame();
                dispatchAction(0x40000013);
                // The tip page that 0x40000013 may open was loaded on the loader, not from a ready
                // screen, so loadEntry left its soft keys unarmed.
                setDirty(true);
                break;
            case 3:
                isPaused = false;
                saveState();
                break;
            default:
                break;
        }
    }


    private void advanceLoading(int step) {
        setLoadPercent(animTimer + step * 6);
    }


    private void drawProgressBar(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(36, 189, 104, 10);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(37, 190, 101, 7);
        graphics.fillRect(39, 192, animTimer > 98 ? 98 : animTimer, 4);
    }


    /** Runs on the loop thread when new flags take effect: a new screen looks its texts up again. */
    private void resetTransition(int from, int to) {
        if ((from & 0xFFFF) != (to & 0xFFFF)) {
            paused = true;
            animFrame = 0;
        }
    }


    private boolean consumeKeyInput(long keys) {
        if ((keys & 0x4000L) != 0L && this.dirty) {
            return this.checkPendingInput(0);
        }
        if ((keys & 0x8000L) != 0L && this.dirty) {
            return this.checkPendingInput(1);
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

    private void setLoadPercent(int percent) {
        this.animTimer = percent;
        if (Thread.currentThread() != GameData.loopThread) {
            this.flushScreen();
        }
        GameScreen.sleep(1L);
    }

    private void resetTickTime() {
        this.lastFrameTime = System.currentTimeMillis();
    }

    public final void setFlags(int flags) {
        // A change in the low 16 bits of the flags refreshes the state.
        if ((this.currentFlags & 65535) != (flags & 65535)) {
            this.refreshState();
        }
        if (this.flagsDirty) {
            this.levelTimer = this.exitCode;
            this.currentFlags = this.exitCode;
        }
        // Top nibble 1 marks a load in progress, which is cancelled before the new state is
        // queued.
        if ((this.currentFlags & 0xF0000000) == 0x10000000) {
            this.cancelLoader();
        }
        this.exitCode = flags;
        this.flagsDirty = true;
    }

    private void setFlagsMasked(int flags) {
        if (this.flagsDirty) {
            this.levelTimer = this.exitCode;
            this.currentFlags = this.exitCode;
        }
        // Only the low 12 bits are replaced; the rest of the current flags are kept.
        this.setFlags(this.currentFlags & 0xFFFFF000 | flags);
    }

    private final void setFlagsOr(int flag) {
        if (this.flagsDirty) {
            this.levelTimer = this.exitCode;
            this.currentFlags = this.exitCode;
        } else {
            this.levelTimer = this.currentFlags;
        }
        // The top 4 bits are replaced by the given flag and the low 28 bits kept.
        this.setFlags(this.currentFlags & 0xFFFFFFF | flag);
    }

    private void finishLoad() {
        clearKeyState();
        setFlagsOr(0x20000000);
    }

    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes;

    private int keyMask(int keyCode) {
        int mask = 0;
        int[] _keyCodes = this.keyCodes;
        int[] _bitMasks = GameScreen.bitMasks;
        // A key code may be bound to several slots, so all matching bits are combined.
        int i = _keyCodes.length - 1;
        while (i >= 0) {
            if (keyCode == _keyCodes[i]) {
                mask |= _bitMasks[i];
            }
            --i;
        }
        return mask;
    }
    private int keyBuffer;
    public int fadeTimer;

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
            // Any other key clears the typed sequence.
            default: {
                this.keyBuffer = 0;
            }
        }
        // the last typed keys, one per nibble, are matched against the code list
        this.keyBuffer = this.keyBuffer << 4 | keyVal;
        int i = 0;
        while (i < this.codeCount) {
            if (this.codes[i] == this.keyBuffer) {
                this.fadeTimer |= 1 << i;
                this.keyBuffer = 0;
                break;
            }
            i++;
        }
        long mask = this.keyMask(keyCode);
        this.heldKeys |= mask;
        this.elapsed |= mask;
        // A new press cancels a release seen earlier in the same frame.
        this.lastTime &= mask ^ 0xFFFFFFFFFFFFFFFFL;
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        long mask = this.keyMask(keyCode);
        this.lastTime |= mask;
    }

    private void clearKeyState() {
        this.lastTime = 0L;
        this.elapsed = 0L;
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
        this.setDirty(false);
        this.resources.destroyApp(true);
    }

    public final void showNotify() {
        this.hidden = false;
    }

    public final void hideNotify() {
        if (this.hidden) {
            return;
        }
        // Sound is stopped and a redraw is requested once when the screen is first hidden.
        this.hidden = true;
        this.stopAllSounds();
        this.isSaveRequested = true;
    }

    private void startLoader(int pause) {
        Object object = this.lock;
        synchronized (object) {
            if (this.exitRequested) {
                return;
            }
            this.pendingCount = pause;
            this.animTimer = 0;
            this.setFlagsOr(0x10000000);
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(5);
            this.isExiting = true;
        }
    }

    private void cancelLoader() {
        Object object = this.lock;
        synchronized (object) {
            if (this.isLoaderAlive()) {
                this.exitRequested = true;
            }
            this.isExiting = false;
        }
    }

    private boolean isLoaderAlive() {
        if (this.gameThread != null && this.gameThread.isAlive()) {
            return true;
        }
        return false;
    }

    private String getString(int idx) {
        return this.resources.getText(idx);
    }

    public static final String[] soundExtensions;
    public static final String[] mimeTypes;
    private int[] playerIds;
    private short[] playerOwners;
    private short[] playerAge;
    private boolean[] playerLooping;
    private int lastPlayerIndex;
    private int cachedBytes;
    private int loopsLeft;
    public int levelTimer;
    private long lastFrameTime;
    public boolean isSaveRequested;
    public boolean hidden;
    private int pendingCount;
    public Thread gameThread;
    public Object lock;
    public boolean exitRequested;

    private static int crc32(byte[] pngBytes, int offset, int len) {
        int crc = -1;
        if (GameScreen.crcTable == null) {
            crcTable = new int[256];
            int n4 = 0;
            while (n4 < 256) {
                int n9 = n4;
                int n5 = 0;
                while (n5 < 8) {
                    // Table entries use the reflected CRC-32 polynomial; the result is inverted at
                    // the end as the standard requires.
                    n9 = (n9 & 1) == 1 ? 0xEDB88320 ^ n9 >>> 1 : n9 >>> 1;
                    ++n5;
                }
                crcTable[n4] = n9;
                ++n4;
            }
        }
        // the checked bytes end at offset
        for (int n = offset - len; n < offset; ++n) {
            crc = crcTable[(crc ^ pngBytes[n]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc;
    }

    private static int[] crcTable;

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

    private void flushScreen() {
        try {
            this.paintFrame(this.cachedGraphics, this.currentFlags);
            this.flushGraphics();
        } catch (Exception exception) {
            // A failed draw refetches the graphics context for the next frame.
            this.cachedGraphics = this.getGraphics();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    private void setView(int cameraX, int cameraY, int offX, int offY) {
        this.sceneTimer = offX;
        this.sceneIndex = offY;
    }
    public int sceneTimer;
    public int sceneIndex;

    public static Image createPng(int width, int height, int bpp, byte[] image, int imageLen, byte[] palette0, int transparent, int flags) {
        boolean raw;
        byte[] palette = palette0;
        // Row length in bytes, rounded up to whole bytes; 15 pixels at 4 bits per pixel give 60
        // bits, so 8 bytes.
        int bytesPerPixel = width * bpp + 7 >> 3;
        // With flag bit 1 set the caller supplies finished chunk data of imageLen bytes; otherwise
        // each row is stored with one leading filter byte.
        int dataLen = (raw = (flags & 1) != 0) ? imageLen : (bytesPerPixel + 1) * height;
        // Stored deflate blocks hold at most 65535 bytes, so each block is capped near 64000 and
        // rounded down to whole rows (filter byte plus pixels); with 40-byte rows plus a filter
        // byte that is 1560 rows, 63960 bytes.
        int chunkSize = 64000 / (bytesPerPixel + 1) * (bytesPerPixel + 1);
        int numColors = palette0.length / 3;
        // The buffer size is the sum of every chunk: 29 header bytes plus a 4-byte header CRC, the
        // palette chunk and the transparency chunk each with 12 bytes of length, type and CRC, the
        // data chunk with 2 zlib header bytes, 5 bytes per stored block and a 4-byte Adler-32, and
        // the 12-byte trailing chunk.
        byte[] pngBytes = new byte[33 + (12 + palette0.length) + (12 + numColors) + (18 + 5 * ((dataLen + chunkSize - 1) / chunkSize) + dataLen) + 12];
        int pos = 0;
        System.arraycopy(GameScreen.pngData, pos, pngBytes, pos, 29);
        pos += 29;
        // Width and height are written only into the low two bytes of their big-endian header
        // fields, so both must stay below 65536.
        pngBytes[18] = (byte) (width >> 8);
        pngBytes[19] = (byte) width;
        pngBytes[22] = (byte) (height >> 8);
        pngBytes[23] = (byte) height;
        pngBytes[24] = (byte) bpp;
        // The header CRC covers the 4-byte chunk type and 13 data bytes, the 17 bytes ending at
        // pos.
        pos = GameScreen.writeInt(pngBytes, pos, GameScreen.crc32(pngBytes, pos, 17));
        pos = GameScreen.writeInt(pngBytes, pos, palette0.length);
        pos = GameScreen.writeInt(pngBytes, pos, 1347179589);
        System.arraycopy(palette, 0, pngBytes, pos, palette0.length);
        // The CRC starts over the chunk type, so the range is the palette length plus 4 bytes.
        pos = GameScreen.writeInt(pngBytes, pos += palette0.length, GameScreen.crc32(pngBytes, pos, palette0.length + 4));
        pos = GameScreen.writeInt(pngBytes, pos, numColors);
        pos = GameScreen.writeInt(pngBytes, pos, 1951551059);
        // With flag bit 4 set, palette entry 0 is left fully transparent; all other entries take
        // the given transparency value.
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
            // The two zlib header bytes precede the stored blocks and are not counted by the
            // Adler-32 checksum.
            pngBytes[pos++] = 120;
            pngBytes[pos++] = -38;
            while (i < dataLen) {
                int len = dataLen - i;
                if (len > chunkSize) {
                    len = chunkSize;
                }
                // The first header byte is 1 only for the final stored block, so readers stop
                // inflating after it; every other block gets 0.
                pngBytes[pos++] = (byte) (i + len == dataLen ? 1 : 0);
                pngBytes[pos++] = (byte) len;
                pngBytes[pos++] = (byte) (len >> 8);
                pngBytes[pos++] = (byte) (len ^ 0xFFFFFFFF);
                // The block header stores the length little-endian followed by its ones'
                // complement, as stored (uncompressed) deflate blocks require; a 64000-byte block
                // writes 0x00 0xFA then 0xFF 0x05.
                pngBytes[pos++] = (byte) ((len ^ 0xFFFFFFFF) >> 8);
                // Rows are copied whole into each block; since chunkSize is a multiple of the row
                // length, no row is split across two blocks.
                int j = i / (bytesPerPixel + 1);
                while (j < (i + len) / (bytesPerPixel + 1)) {
                    // Filter type 0 means the row bytes are stored unchanged.
                    pngBytes[pos++] = 0;
                    System.arraycopy(image, j * bytesPerPixel, pngBytes, pos, bytesPerPixel);
                    pos += bytesPerPixel;
                    ++j;
                }
                i += len;
            }
            int adlerPos = pos;
            // The Adler-32 covers only the pixel data, so the scan skips the 5 header bytes that
            // sit between consecutive blocks.
            int adlerLen = dataLen + 5 * ((dataLen - 1) / chunkSize);
            int s1 = 1;
            int s2 = 0;
            int index = adlerPos - adlerLen;
            int blockSize = chunkSize;
            while (index < adlerPos) {
                // 65521 is the Adler-32 modulus; both sums are reduced every byte so they never
                // overflow.
                s2 = (s2 + (s1 = (s1 + (pngBytes[index] & 0xFF)) % 65521)) % 65521;
                if (--blockSize == 0) {
                    index += 5;
                    blockSize = chunkSize;
                }
                ++index;
            }
            pos = GameScreen.writeInt(pngBytes, adlerPos, (s2 << 16) + s1);
            // This CRC spans the data chunk type, the zlib header, all block headers, the pixel
            // data and the Adler-32, ending at pos.
            pos = GameScreen.writeInt(pngBytes, pos, GameScreen.crc32(pngBytes, pos, 15 + dataLen + 5 * ((dataLen - 1) / chunkSize)));
        }
        System.arraycopy(GameScreen.pngData, 29, pngBytes, pos, 12);
        Image image2;
        Image img = image2 = Image.createImage(pngBytes, 0, pngBytes.length);
        return img;
    }
}
