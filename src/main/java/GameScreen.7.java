import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
implements PlayerListener, Runnable, CommandListener
{
    public int level;
    public int level2;
    public int count;
    public int cameraX;
    public int cameraY;
    public int animFrame;
    public int animDelay;
    public int pauseTicks;
    public int currentState;
    public final int[] palette;
    public static int instanceCount;
    public byte gameMode;
    public int counter;
    public int buttonY;
    public int buttonMidY;
    public int columnCount;
    public int fuel;
    public int yOffset;
    public int bankCount;
    public byte[] frameTable;
    public int cursorY;
    public int energy;
    public int bgColor;
    public int fadeLevel;
    public int lineHeight;
    public int keyState;
    public String[] labels;
    public boolean autoFire;
    public int languageIndex;
    public byte difficulty;
    public byte bonusStage;
    public byte difficulty2;
    public byte collectedCount;
    public short barState;
    public byte delayTicks;
    public int bestScore;
    public int[] charWidths;
    public byte cellX;
    public byte cellY;
    public int curY;
    public int curX;
    public boolean active2;
    public int activePlayer;
    public short[] cardValues;
    public byte[] byteBuf;
    public byte attemptCount;
    public byte difficultyLevel2;
    public byte chapterIndex;
    public byte cursorPos;
    public boolean hidden2;
    public short[] probabilityTable;
    public int hitCount;
    public int attackType;
    public int comboCount;
    public int comboCount2;
    public boolean pendingFlag;
    public int highlightIndex;
    public int[] bonusTable;
    public int[] intTableB;
    public boolean[] boolTable;
    public boolean doubleOffer;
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
    public int animationTime;
    public byte animPhase;
    public String message;
    public byte crashFlag;
    public short angle;
    public short drawOffsetX;
    public short drawOffsetY;
    public short dragX;
    public short dragY;
    public byte[] byteTableB;
    public int[] cellStates;
    public int messageWidth;
    public int endTime;
    public int elapsedTime;
    public boolean busy2;
    private static int minRoll;
    private static int frameSkip;
    public int itemIndex;
    public int cosScale;
    private Player[] players;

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
            if (this.crashFlag == 0) {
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
            final int glyph = GameData.spriteIds[78];
            final int glyph2 = GameData.spriteIds[68];
            // The glyph grows in stages through widening clip rectangles until tick 6. The second
            // image then holds until tick 40 and slides out 25 px per tick until tick 50.
            if (this.animationTime < 2) {
                final int offsetX = 0;
                graphics.setClip(79, 95, 19, 19);
                graphics.drawImage(GameData.sprites[glyph][0], 79, 95, 20);
            }
            else if (this.animationTime < 4) {
                final int offsetX = 0;
                graphics.setClip(75, 80, 26, 48);
                graphics.drawImage(GameData.sprites[glyph][0], 75, 61, 20);
            }
            else if (this.animationTime < 6) {
                final int offsetX = 0;
                graphics.setClip(54, 68, 68, 67);
                graphics.drawImage(GameData.sprites[glyph][0], 22, 68, 20);
            }
            else if (this.animationTime < 40) {
                final int offsetX = 0;
                graphics.setClip(28, 73, 120, 63);
                graphics.drawImage(GameData.sprites[glyph2][0], 28, 73, 20);
            }
            else if (this.animationTime < 50) {
                final int offsetX = 28 - (this.animationTime - 40) * 25;
                graphics.setClip(offsetX, 73, 120, 63);
                graphics.drawImage(GameData.sprites[glyph2][0], offsetX, 73, 20);
            }
            break;
        }
        case 5: {
            graphics.setColor(0);
            graphics.fillRect(0, (208 + this.lineHeight - 45) / 2, 176, 45);
            String s = this.getString(502);
            // The default text is 502. crashFlag 1 with fewer than 5 combos selects 503, and
            // crashFlag 2 selects 504.
            if (this.crashFlag == 1 && this.comboCount2 < 5) {
                s = this.getString(503);
            }
            else if (this.crashFlag == 2) {
                s = this.getString(504);
            }
            this.drawText(graphics, s, 88, 104, 17);
            break;
        }
        case 6: {
            if (this.crashFlag == 10) {
                break;
            }
            int clipY = 0;
            graphics.setColor(0);
            final Image image = GameData.sprites[GameData.spriteIds[88]][0];
            final int centerY = 104 + (image.getHeight() >> 1);
            int clipHeight;
            // The black band opens over the first 5 ticks (height grows 9 px per tick), stays 45
            // px tall, then collapses after elapsedTime.
            if (this.animationTime < 5) {
                clipHeight = this.animationTime * 9;
                clipY = centerY - (clipHeight >> 1);
            }
            else if (this.animationTime >= this.elapsedTime) {
                clipHeight = 5 - (this.animationTime - this.elapsedTime) * 9;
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
                if (this.crashFlag != 0 && this.crashFlag != 7 && this.crashFlag != 8 && this.crashFlag != 9) {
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
                    waveY = GameData.nextRandom(spread = (20 - this.animationTime) * 2) - (spread >> 1);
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
                    if (glyphIndex >= 0 && glyphIndex <= this.byteTableB.length) {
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
                graphics.drawImage(GameData.sprites[GameData.spriteIds[138]][0], 60 + (this.comboCount2 - 1) * 21, 4, 20);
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
    private void resetParticles() {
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
                this.durations[from] = GameData.nextRandom(spreadX) - spreadX / 2;
                this.intArrayF[from] = GameData.nextRandom(spreadY) - spreadY / 2;
            }
            else {
                this.durations[from] = GameData.nextRandom(spreadX);
                this.intArrayF[from] = GameData.nextRandom(spreadY);
            }
            this.durations[from] = this.durations[from] * 512 >> 10;
            this.intArrayF[from] = this.intArrayF[from] * 512 >> 10;
            this.byteArrayA[from] = color;
            this.byteArrayB[from] = (byte)GameData.nextRandom(3);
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
                image = GameData.sprites[GameData.spriteIds[498]][0];
            }
            if (this.byteArrayB[index] == 1) {
                image = GameData.sprites[GameData.spriteIds[508]][0];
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
                this.hitCount = GameData.nextRandom(20);
                if ((distance = Math.abs(previous - this.hitCount)) > 10) {
                    distance = 20 - distance;
                }
            } while (distance <= 2);
            // The roll out of 100 is checked against the row's cumulative weights. The first three
            // entries give types 4, 2 and 5 in that order, and the rest falls to type 3.
            int roll = GameData.nextRandom(100);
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
        this.flipDirection();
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
                    this.resetPosition(true);
                }
                else if (this.difficulty2 == 1) {
                    this.updateRankLevels();
                }
                if (this.attemptCount == 1) {
                    this.pickTarget(this.cardValues[this.activePlayer]);
                    this.pendingFlag = false;
                    this.setState((byte)7);
                    break;
                }
                break;
            }
            else if (this.difficulty2 == 2) {
                this.pickAttack();
                this.updateRankLevels();
                this.enterLevel(2);
                this.incrementGauge();
                break;
            }
            else if (this.difficulty2 == 1) {
                this.enterLevel(2);
                this.resetPosition(true);
                this.message = GameData.nextRandom(3) == 0 ? this.getString(550) : GameData.nextRandom(2) == 0 ? this.getString(551) : this.getString(552);
                this.setState((byte)10);
                break;
            }
            else if (this.difficulty2 == 0) {
                this.enterLevel(2);
                this.resetPosition(true);
                this.message = GameData.nextRandom(3) == 0 ? this.getString(550) : GameData.nextRandom(2) == 0 ? this.getString(551) : this.getString(552);
                this.setState((byte)10);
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
                this.resetPosition(true);
            }
            if (this.animationTime >= 0) {
                this.tickState();
            }
            this.handleKeys(keys);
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
                        this.handleKeys(keys);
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
                beginPaint.drawImage(GameData.sprites[this.bestScore][0], 88, 104, 3);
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
            final int width = GameData.sprites[GameData.spriteIds[388]][0].getWidth();
            // Tiles the bottom bar across the width, then draws the end caps over the corners.
            // Anchor 36 is bottom-left and 40 is bottom-right.
            for (byte b = 0; b < 176 / width; ++b) {
                graphics.drawImage(GameData.sprites[GameData.spriteIds[398]][0], (int)b * width, 208, 36);
            }
            graphics.drawImage(GameData.sprites[GameData.spriteIds[388]][0], 0, 208, 36);
            graphics.drawImage(GameData.sprites[GameData.spriteIds[408]][0], 176, 208, 40);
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

    private void drawBackground(final Graphics graphics) {
        final int width = GameData.sprites[GameData.spriteIds[418]][0].getWidth();
        final int height = GameData.sprites[GameData.spriteIds[418]][0].getHeight();
        int offset = 0;
        final int columns = 176 / width;
        final int rows = 208 / height;
        // Uses <= so one extra tile column and row cover any remainder when 176 or 208 is not a
        // multiple of the tile size.
        for (int i = 0; i <= columns; ++i) {
            for (int j = 0; j <= rows; ++j) {
                graphics.drawImage(GameData.sprites[GameData.spriteIds[418]][0], i * width + offset, j * height + offset, 20);
            }
        }
    }

    /**
     * Draws the neighbouring quadrant sprites around the current cell. Which corners get drawn
     * depends on the cell's edge position in the 3x3 grid, and the anchor constants pick the
     * corner each sprite attaches to.
     */
    private void drawPlayerSprites(final Graphics graphics) {
        switch (this.cellX) {
        case 0: {
            switch (this.cellY) {
            case 0: {
                graphics.drawImage(GameData.sprites[this.charWidths[0]][0], 177 + this.drawOffsetX, 208 + this.drawOffsetY, 40);
                break;
            }
            case 1: {
                graphics.drawImage(GameData.sprites[this.charWidths[0]][0], 177 + this.drawOffsetX, 137 - this.drawOffsetY, 40);
                graphics.drawImage(GameData.sprites[this.charWidths[2]][0], 177 + this.drawOffsetX, 137 - this.drawOffsetY, 24);
                break;
            }
            case 2: {
                graphics.drawImage(GameData.sprites[this.charWidths[2]][0], 177 + this.drawOffsetX, 66 - this.drawOffsetY, 24);
                graphics.drawImage(GameData.sprites[this.charWidths[0]][0], 177 + this.drawOffsetX, 66 - this.drawOffsetY, 40);
                break;
            }
            }
            break;
        }
        case 1: {
            switch (this.cellY) {
            case 0: {
                graphics.drawImage(GameData.sprites[this.charWidths[0]][0], 89 + this.drawOffsetX, 208 + this.drawOffsetY, 40);
                graphics.drawImage(GameData.sprites[this.charWidths[1]][0], 89 + this.drawOffsetX, 208 + this.drawOffsetY, 36);
                break;
            }
            case 1: {
                graphics.drawImage(GameData.sprites[this.charWidths[0]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 40);
                graphics.drawImage(GameData.sprites[this.charWidths[1]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 36);
                graphics.drawImage(GameData.sprites[this.charWidths[2]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 24);
                graphics.drawImage(GameData.sprites[this.charWidths[3]][0], 88 + this.drawOffsetX, 137 + this.drawOffsetY, 20);
                break;
            }
            case 2: {
                graphics.drawImage(GameData.sprites[this.charWidths[2]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 24);
                graphics.drawImage(GameData.sprites[this.charWidths[3]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 20);
                graphics.drawImage(GameData.sprites[this.charWidths[0]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 40);
                graphics.drawImage(GameData.sprites[this.charWidths[1]][0], 89 + this.drawOffsetX, 66 - this.drawOffsetY, 36);
                break;
            }
            }
            break;
        }
        case 2: {
            switch (this.cellY) {
            case 0: {
                graphics.drawImage(GameData.sprites[this.charWidths[1]][0], -this.drawOffsetX, 208 + this.drawOffsetY, 36);
                break;
            }
            case 1: {
                graphics.drawImage(GameData.sprites[this.charWidths[1]][0], -this.drawOffsetX, 137 - this.drawOffsetY, 36);
                graphics.drawImage(GameData.sprites[this.charWidths[3]][0], -this.drawOffsetX, 137 - this.drawOffsetY, 20);
                break;
            }
            case 2: {
                graphics.drawImage(GameData.sprites[this.charWidths[3]][0], -this.drawOffsetX, 66 - this.drawOffsetY, 20);
                graphics.drawImage(GameData.sprites[this.charWidths[1]][0], -this.drawOffsetX, 66 - this.drawOffsetY, 36);
                break;
            }
            }
            break;
        }
        }
    }
}
