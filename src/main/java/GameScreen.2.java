import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
        implements PlayerListener,
        Runnable,
        CommandListener {
    public int level;
    public int level2;
    public boolean active;
    public int count;
    public int cameraX;
    public int cameraY;
    public int currentState;
    public final String[] channelNames;
    public static int instanceCount;
    public String currentName;
    public byte countdown;
    public int stepCount;
    public boolean paused;
    public boolean busy3;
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
    public int baseline;
    public int lastError;
    public int keyState;
    public String[][] menuItems;
    public boolean inMenu;
    public boolean gameOver;
    public boolean autoFire;
    public boolean resumePending;
    public byte difficulty;
    public byte difficulty2;
    public byte collectedCount;
    public byte modeIndex;
    public byte angle2;
    public boolean isDirty;
    public short timerValue;
    public byte delayTicks;
    public boolean bossAlive;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public boolean hasNames;
    public short bonusPoints;
    public byte flashPhase;
    public short flashCounter;
    public int activePlayer;
    public short[] cardValues;
    public byte inputMode;
    public byte difficultyLevel2;
    public byte difficulty3;
    public byte aiLevel;
    public byte chapterIndex;
    public byte cursorPos;
    public boolean hidden2;
    public boolean[] boolTable;
    public boolean autoPlay;
    public int particleTimer;
    public byte blockCount;
    public int animationTime;
    public byte animPhase;
    public byte crashFlag;
    public boolean busy2;
    public boolean autoScroll;
    public int[] columnWidths;
    public int currentId;
    public int currentParam;
    public int[] commandQueue;
    private Player[] players;
    private InputStream[] streams;
    public long elapsedMs;
    public Image backImage;
    public GameData resources;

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
            this.currentParam = 2 - this.resources.readSetting(1);
            this.finishLoad();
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
                    if (this.pendingScreen == -3) {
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
                if (this.resumePending && this.currentId == 380) {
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
                        if (this.waitTicks >= 0) {
                            this.waitTicks--;
                            break;
                        }
                        if (this.countdown > 0) {
                            this.countdown--;
                            if (this.countdown == 0) {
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
                    if (this.animPhase == 6 && (this.crashFlag == 1 || this.crashFlag == 0) && this.animationTime >= 0) {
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
            this.buttonX -= GameData.random(7);
        } else {
            this.buttonX += GameData.random(6);
        }
        toggle = this.curY < 0;
        if (this.buttonMidX > this.animationFrame + this.bankWidth) {
            toggle = true;
        } else if (this.buttonMidX <= this.animationFrame - this.bankWidth) {
            toggle = false;
        }
        if (toggle) {
            this.buttonMidX -= GameData.random(7);
        } else {
            this.buttonMidX += GameData.random(6);
        }
        toggle = GameData.random(2) == 0;
        if (this.buttonY < this.bankCount + this.cursorY) {
            toggle = true;
        }
        if (this.buttonY > this.bankCount - this.cursorY) {
            toggle = false;
        }
        if (toggle) {
            this.buttonY += GameData.random(3);
        } else {
            this.buttonY -= GameData.random(3);
        }
        toggle = GameData.random(2) == 0;
        if (this.buttonMidY < this.bankCount + this.cursorY) {
            toggle = true;
        }
        if (this.buttonMidY > this.bankCount - this.cursorY) {
            toggle = false;
        }
        if (toggle) {
            this.buttonMidY += GameData.random(4);
        } else {
            this.buttonMidY -= GameData.random(4);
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
        // The game-over menu replaces the whole frame with its black page and text lines.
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
                graphics.drawImage(GameData.images[GameData.imageSlots[448]][0], 0, 0, 20);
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
        graphics.drawImage(GameData.images[GameData.imageSlots[708]][0], 57, 4, 20);
        graphics.drawImage(GameData.images[GameData.imageSlots[528]][0], 0, 185, 20);
        GameScreen.drawInfoBox(graphics, 83, 2, 90, 48);
    }

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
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
        graphics.drawImage(GameData.images[GameData.imageSlots[488]][0], x, y, 20);
        graphics.setClip(x + w - 5, y, 5, 6);
        graphics.drawImage(GameData.images[GameData.imageSlots[488]][0], x + w - 5 - 5, y, 20);
        graphics.setClip(x, y + h - 5, 5, 5);
        graphics.drawImage(GameData.images[GameData.imageSlots[488]][0], x, y + h, 36);
        graphics.setClip(x + w - 5, y + h - 5, 5, 5);
        graphics.drawImage(GameData.images[GameData.imageSlots[488]][0], x + w - 5 - 5, y + h, 36);
        graphics.setClip(x, y, w, 208);
        graphics.drawImage(GameData.images[GameData.imageSlots[858]][0], x, y + h, 20);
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
            graphics.drawImage(GameData.images[GameData.imageSlots[818]][0], x, y, 20);
            x += 19;
            graphics.drawImage(GameData.images[GameData.imageSlots[828]][0], x, y, 20);
            x += 114;
            graphics.drawImage(GameData.images[GameData.imageSlots[838]][0], x, y, 20);
            y += 29;
            // The tall frame adds three 28 px side rows under the 29 px top edge, then draws the
            // bottom from y = top + 109.
            for (byte i = 0; i < 3; i++) {
                graphics.drawImage(GameData.images[GameData.imageSlots[798]][0], left, y, 20);
                graphics.drawImage(GameData.images[GameData.imageSlots[808]][0], left + 19 + 114, y, 20);
                y += 28;
            }
            x = left;
            y = right + 109;
        }
        graphics.drawImage(GameData.images[GameData.imageSlots[798]][0], x, y, 20);
        y += 28;
        graphics.drawImage(GameData.images[GameData.imageSlots[768]][0], x, y, 20);
        graphics.drawImage(GameData.images[GameData.imageSlots[848]][0], x + 4, y + 16, 20);
        x += 16;
        graphics.drawImage(GameData.images[GameData.imageSlots[778]][0], x, y, 20);
        x += 119;
        graphics.drawImage(GameData.images[GameData.imageSlots[788]][0], x, y, 20);
        // Anchor 40 (top|right) aligns the right edge piece to left + 152, the frame width.
        graphics.drawImage(GameData.images[GameData.imageSlots[808]][0], left + 152, y, 40);
    }

    private void drawFooter(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        int y = 208 - GameData.images[GameData.imageSlots[388]][0].getHeight();
        graphics.drawImage(GameData.images[GameData.imageSlots[458]][0], 0, y, 36);
        graphics.drawImage(GameData.images[GameData.imageSlots[468]][0], 176, y, 40);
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
        graphics.drawImage(GameData.images[GameData.imageSlots[478]][0], startX, baseX - 3, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawFogOverlay(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(GameData.images[GameData.imageSlots[438]][0], 0, 0, 20);
    }
}
