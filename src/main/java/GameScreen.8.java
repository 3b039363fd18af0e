import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {

    public int baseline;
    public int lineHeight;
    public boolean loaded;
    public int life;
    public int lifeMax;
    public int count;
    public int stage;
    public int lastTick;
    public byte[] frameTable;
    public Font font;
    public int fadeLevel;
    public int level2;
    public int updateIntervalTicks;
    public int lastError;
    public int animFrame;
    public String[][] textLines;
    public short[] itemPrices;
    public byte difficulty2;
    public String[] hints;
    public int animDelay;
    public byte[] glyphFonts;
    public short barState;
    public int[] charWidths;
    public short bonusPoints;
    public int iconIndex;
    public byte flashPhase;
    public short flashCounter;
    public int activePlayer;
    public short[] cardValues;
    public int[] counts;
    public byte chapterIndex;
    public byte cursorPos;
    public boolean hidden2;
    public int comboCount2;
    public int highlightIndex;
    public int animTimer2;
    public int animLimit;
    public boolean[] boolTable;
    public boolean autoPlay;
    public int animationTime;
    public byte animPhase;
    public String message;
    public byte[] byteTableB;
    public static byte defaultFont;
    public static byte defaultLevel;
    public int cosScale;
    public int cosValue;
    public int[] results;
    public int currentId;
    public int currentParam;
    public int[] stack;
    public int stackDepth;
    public int[] startupTable;
    public int[] commandQueue;
    private Player[] players;
    private InputStream[] streams;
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
    public int currentFlags;
    public GameData resources;
    private Graphics cachedGraphics;

    private String getValueText(int i) {
        if (hidden2) {
            return "";
        }
        return String.valueOf(cardValues[i]);
    }

    private void drawItemCard(Graphics g, int i, int i2, byte c, int i3, String str) {
        Image icon = GameData.images[iconIndex][0];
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
            // Each arrow flashes only while its phase bit is set, switching sprites every 16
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
                g.drawImage(GameData.images[GameData.imageIds[548]][0], i, i2 - 3, 24);
                g.drawImage(GameData.images[GameData.imageIds[568]][0], i, i2, 36);
                g.drawImage(GameData.images[GameData.imageIds[538]][0], i, i2 + 62, 20);
                g.drawImage(GameData.images[GameData.imageIds[588]][0], i + 52, i2 - 3, 20);
            } else {
                g.drawImage(GameData.images[GameData.imageIds[688]][0], i - 3, i2 + 62, 20);
                g.drawImage(GameData.images[GameData.imageIds[598]][0], i + 52, i2, 20);
                g.drawImage(GameData.images[GameData.imageIds[558]][0], i, i2, 24);
                g.drawImage(GameData.images[GameData.imageIds[578]][0], i - 3, i2, 36);
            }
        } else if ((i3 & 8) != 0) {
            g.drawImage(GameData.images[GameData.imageIds[608]][0], i, i2, 24);
            g.drawImage(GameData.images[GameData.imageIds[618]][0], i + 52, i2, 20);
            g.drawImage(GameData.images[GameData.imageIds[628]][0], i - 3, i2, 36);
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
                Image playerIcon = GameData.images[GameData.imageIds[this.spriteFor(this.activePlayer, (byte) 1) + 7]][0];
                Image slotIcon = GameData.images[GameData.imageIds[128]][0];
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
            g.drawImage(GameData.images[GameData.imageIds[128]][0], 8, 10, 20);
            drawTextWithFont(g, String.valueOf(cardValues[activePlayer]), 26, 28, 3, defaultLevel);
            Image image = GameData.images[GameData.imageIds[138]][0];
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
                g.drawImage(GameData.images[GameData.imageIds[378]][0], 58 + 102, health - 1, 40);
            } else {
                g.drawImage(GameData.images[GameData.imageIds[378]][0], (58 + 102) + 1, health - 1, 40);
            }
            g.setClip(0, 0, 176, 208);
            g.drawImage(GameData.images[GameData.imageIds[368]][0], 58 + width_object, health - 1, 36);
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

    private void startDelay(int i) {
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
        int i9 = GameData.fontImageIds[i5];
        int i10 = GameData.imageIds[7 + i9];
        int[] iArr = GameData.glyphOffsets[i10];
        Image[] imageArr = GameData.images[i10];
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
    private static int arctan2(int x, int y) {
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
        graphics.drawImage(GameData.images[GameData.imageIds[i + 7]][0], i2, i3, i4);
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
        this.results = expandCommandList(i);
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
}
