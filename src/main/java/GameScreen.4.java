import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public int level;
    public int level2;
    public boolean paused;
    public int count;
    public int cameraX;
    public int cameraY;
    public int animFrame;
    public int animDelay;
    public int currentState;
    public final int[] palette;
    public static int instanceCount;
    public int counter;
    public boolean barRising;
    public int barStep;
    public byte chosenKind;
    public byte fillByte;
    public byte cursorRow;
    public byte laneIndex;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrateOn;
    public int buttonX;
    public int buttonMidX;
    public int buttonY;
    public int buttonMidY;
    public int cellSize;
    public int blinkPhaseLeft;
    public int blinkPhaseRight;
    public int columnCount;
    public int hitCooldown;
    public int fuel;
    public int armor;
    public int elapsed2;
    public int yOffset;
    public byte[] frameTable;
    public boolean spritesExhausted;
    public int spriteIndex;
    public int energy;
    public int bgColor;
    public int fadeLevel;
    public int keyState;
    public boolean inMenu;
    public byte difficulty;
    public byte bonusStage;
    public byte difficulty2;
    public boolean hasBonus;
    public boolean firstRun;
    public byte collectedCount;
    public int lastTick;
    public byte dealerCard;
    public byte lastTile;
    public byte hintLevel;
    public byte betAmount;
    public byte savedNY;
    public boolean isSelected;
    public byte dropCount;
    public byte modeIndex;
    public boolean isDirty;
    public byte[] glyphFonts;
    public short barState;
    public int bestScore;
    public int[] charWidths;
    public byte cellX;
    public byte cellY;
    public int curY;
    public int curX;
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
    public int activePlayer;
    public short[] cardValues;
    public byte[] byteBuf;
    public byte attemptCount;
    public int[] counts;
    public short gravity;
    public short[] cardKinds;
    public boolean busted;
    public byte difficultyLevel2;
    public byte[] saveBytes;
    public byte startX;
    public byte startY;
    public boolean hidden2;
    public short[] probabilityTable;
    public int comboCount2;
    public int targetCount;
    public byte columnIndex;
    public byte focusIndex;
    public boolean pendingFlag;
    public int highlightIndex;
    public int animTimer2;
    public int animLimit;
    public static int maxBlocks;
    public int maxPlayers;
    public int[] bonusTable;
    public int[] intTableB;
    public boolean[] boolTable;
    public byte[] byteTable;
    public short[] shortTableC;
    public short[] shortTableD;
    public short[] shortTableE;
    public short[] heights;
    public short[] clipX;
    public short[] clipY;
    public boolean autoPlay;
    public int particleTimer;
    public byte blockCount;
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
    public short dragX;
    public short dragY;
    public short dragEndX;
    public short dragEndY;
    public byte[] layoutBytes;
    public int[] layoutInts;
    public int scrollOffset;
    public boolean firstInit;
    public int cosScale;
    public int cosValue;
    public Image backImage;
    public GameData resources;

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
            out.writeInt(this.savedProgress);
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
            out.writeByte(laneIndex);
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
                    this.savedProgress = in.readInt();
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
                    this.laneIndex = in.readByte();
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
        this.savedProgress = 0;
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
        this.laneIndex = 3;
        this.soundOn = true;
        this.musicOn = true;
        this.vibrateOn = true;
        this.isDirty = false;
        this.startX = 0;
        this.startY = 1;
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

    private final void steer(long keys) {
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
     * and -3 mark the fixed fallback images.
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
            offset += 8 + (this.frameTable[offset] << 3) + (this.frameTable[offset + 1] << 2) + (this.frameTable[offset + 2] << 1) + this.frameTable[offset + 3] + 4;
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

    private void setupTurnAndLayout(int turn) {
        setupTurn(turn);
        refreshLayout();
    }

    private Graphics beginStage(Graphics graphics) {
        bonusStage = 1;
        return graphics;
    }

    private void incrementStage() {
        advanceStage((byte) 1);
    }

    /**
     * A non-positive stage is first clamped to 0, so advancing from -3 by 1 gives 1, not -2.
     */
    private void advanceStage(byte step) {
        if (bonusStage <= 0) {
            bonusStage = 0;
        }
        bonusStage += step;
    }

    private void resetStage() {
        bonusStage = 1;
    }

    private boolean isStageCleared() {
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
        charWidths[0] = GameData.groupData[28];
        charWidths[1] = GameData.groupData[38];
        charWidths[2] = GameData.groupData[48];
        charWidths[3] = GameData.groupData[58];
    }

    /**
     * Only difficulty 2 keeps resumable progress; hasBonus marks that the stored fields are valid
     * for restoreProgress.
     */
    private void storeProgress() {
        if (difficulty != 2) {
            return;
        }
        dealerCard = attemptCount;
        // activePlayer is narrowed to lastTick here and later saved as a single byte.
        lastTick = activePlayer;
        lastTile = startX;
        hintLevel = startY;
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
            startX = lastTile;
            startY = hintLevel;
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
            layoutBytes = GameData.loadByteArray(49);
            layoutInts = GameData.loadIntArray(50);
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
        bestScore = GameData.groupData[18];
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
            ammoCount = GameData.groupData[348];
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
        resetRound(true, false);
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
    private void resetRound(boolean fullReset, boolean nextTurn) {
        dirSign = baseDir;
        enemyCount = 796;
        stepV = 700;
        mapDepth = 46080;
        aimAngle = 46080;
        reverseStep();
        highlightIndex = -1;
        for (byte b = 0; b < maxBlocks; b++) {
            boolTable[b] = false;
        }
        gravity = 0;
        busted = false;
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
                targetCount = maxPlayers;
                comboCount2 = 0;
            }
            columnIndex = 0;
            focusIndex = 0;
            playerFlags[0] = playerFlags[1] = 0;
            byteTable[0] = byteTable[1] = 0;
        }
        if (!fullReset) {
            applyScore(cardValues[activePlayer]);
            if (difficulty2 == 1) {
                setupPractice();
                resetAim();
            } else if (cardValues[activePlayer] > 40 && cardValues[activePlayer] != 50 || (cardValues[activePlayer] & 1) != 0 || difficulty2 != 0) {
                setupTurn(1);
            } else {
                resetAim();
            }
            refreshLayout();
            // When player 1 is computer-controlled, state 7 is entered instead of starting manual
            // aiming.
            if (activePlayer == 1 && autoPlay) {
                setState((byte) 7);
                if (hidden2 && activePlayer == 1 || !nextTurn) {
                    bannerType = 0;
                } else {
                    bannerType = 1;
                }
            } else {
                if (nextTurn && (!hidden2 || activePlayer == 0) && difficulty2 != 2) {
                    bannerType = 1;
                    setState((byte) 9);
                } else {
                    bannerType = 0;
                }
                startAiming();
            }
            if (difficulty2 == 2) {
                setupChallenge();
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
    private final void randomizeStart() {
        this.angleRaw = GameData.random(100);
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
                if (aimAngle < mapDepth - 7168 || aimAngle > mapDepth + 7168) {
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
                onTimeout();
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
}
