import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public int fuel;

    public int level;

    public boolean paused;

    public int count;

    public int cameraX;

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
                    beginPhase(2);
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
                    resetSelection();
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
                            effectTimer = -1;
                        }
                        incrementGauge();
                        resetPosition(true);
                        return;
                    } else if (mode == 2 && effectTimer < 0) {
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
                        if (collectedCount < 4) {
                            difficulty3 = 0;
                        } else {
                            // collectedCount 0..3 gives 0. For example, 5 gives 5 - 3 = 2.
                            difficulty3 = (byte) (collectedCount - 3);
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
                        beginRound();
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
                        beginRound();
                    }
                    incrementGauge();
                    return;
                case 0x4000000D:
                    delayTicks = 0;
                    if (hintIndex != 0) {
                        showHint(hintIndex);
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
                            beginRound();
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
                                    // This is one less than the offset used under 0x4000000B.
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
                                storeSnapshot();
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
                            setState((byte) 8);
                        }
                        hint = noIndex();
                        pendingFlag = true;
                    }
                    if (animPhase == 6) {
                        // Only an effect still in progress (0..1023) is jumped to 1024. Doing so
                        // also cancels any hint picked above.
                        if (effectTimer < 1024 && effectTimer >= 0) {
                            effectTimer = 1024;
                            dragY = 0;
                            dragX = 0;
                            hint = -1;
                        }
                    }
                    if (hint != -1) {
                        showHint(hint);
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
                            restoreSnapshot();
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
                        transitionTimer = transitionDuration;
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
                    beginRound();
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
                handleState(currentParam);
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
            cancelInput();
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

}
