import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public int hitCooldown;
    public int fuel;
    public boolean paused;
    public int armor;
    public int elapsed2;
    // scroll offset of the current text, in 24.8 fixed point
    public int animFrame;
    public int endX;
    public int gameCountIndex;
    public final int palette[];
    public byte statusByte;
    public byte chosenKind;
    public byte flagByte;
    public int buttonX, buttonMidX;
    public int buttonY, buttonMidY;
    public int blinkPhaseLeft, blinkPhaseRight;
    public int columnCount;
    public int seconds;
    public int heightSlot;
    public int leftCardX;
    public int leftCardY;
    public int rightCardX;
    public int rightCardY;
    public int lineHeight;
    /**
     * Vertical correction used when drawing text to correct the appearance.
     */
    public int baseline;
    public int keyState;
    public String menuItems[][];
    public String labels[];
    public int languageIndex;
    public boolean isDrawing;
    public byte difficulty2;
    public String hints[];
    public byte collectedCount;
    public byte modeIndex;
    public byte angle2;
    public boolean useAltMessage;
    public int fadeAlpha;
    public boolean hasNames;
    public byte flashPhase;
    public short flashCounter;
    public int activePlayer;
    public short cardValues[];
    public byte inputMode;
    public byte difficultyLevel2;
    public byte difficulty3;
    public byte aiLevel;
    public byte chapterIndex;
    public byte cursorPos;
    public String playerNames[];
    public boolean boolTable[];
    public boolean autoPlay;
    public int particleTimer;
    public boolean autoScroll;
    public int cosScale;
    public int columnWidths[];
    public int currentParam;
    private Player[] players;
    public GameData resources;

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
            // images drawn after the loop cover the left and right edges.
            int bck = GameData.images[GameData.imageIds[388]][0].getWidth();
            for (int l = 0; l < 176 / bck; l++) {
                g.drawImage(GameData.images[GameData.imageIds[398]][0], l * bck, 208, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.drawImage(GameData.images[GameData.imageIds[388]][0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(GameData.images[GameData.imageIds[408]][0], 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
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
                        line = String.valueOf(difficultyLevel2) + " " + getString(472) + (difficultyLevel2 > 1 ? getFlashText() : "") + " " + getString(480) + " " + getString(470 + difficulty2);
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
                        // For X, the division happens before the multiplication, so each step is
                        // truncated. With leftCardX 100 and heightSlot 10, one step is (18 - 100)
                        // / 10 = -8, not -8.2. At delta 10 that gives 20, not 18.
                        int startAnimX = leftCardX + (18 - leftCardX) / heightSlot * delta;
                        // For Y, the distance is shifted left 10 bits before dividing, so the
                        // fraction survives until the final shift. This keeps Y nearly exact where
                        // X can drift by a few pixels.
                        int startAnimY = leftCardY + ((((13 - leftCardY) << 10) / heightSlot * delta) >> 10);
                        int endAnimX = rightCardX + (106 - rightCardX) / heightSlot * delta;
                        int endAnimY = rightCardY + ((((13 - rightCardY) << 10) / heightSlot * delta) >> 10);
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
                String strLevel = difficultyLevel2 + " X " + getString(472) + (difficultyLevel2 > 1 ? getFlashText() : "");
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
                int x = halfWidth + GameData.images[GameData.imageIds[748]][0].getWidth();

                Image imgLeft;
                // Bit 0 of flashPhase lights the left arrow and bit 1 lights the right. The lit
                // image shows only while bit 4 of flashCounter is clear, so it blinks every 16
                // counts.
                if ((flashPhase & 1) != 0 && (flashCounter & 0x10) == 0) {
                    imgLeft = GameData.images[GameData.imageIds[738]][0];
                } else {
                    imgLeft = GameData.images[GameData.imageIds[718]][0];
                }
                Image imgRight;
                if ((flashPhase & 2) != 0 && (flashCounter & 0x10) == 0) {
                    imgRight = GameData.images[GameData.imageIds[748]][0];
                } else {
                    imgRight = GameData.images[GameData.imageIds[728]][0];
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
                _g.drawImage(GameData.images[GameData.imageIds[758]][0], 27, 114, Graphics.HCENTER | Graphics.VCENTER);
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
                    final Image starImage = GameData.images[GameData.imageIds[498]][0];
                    final int starDX = starImage.getWidth() + 1;
                    // This centres the row of stars on x 149. With 3 stars and an 8-pixel image,
                    // starDX is 9 and the first star is at 149 - 9 = 140.
                    int starX = 149 - ((starDX * (collectedCount - 1)) >> 1);
                    for (byte i = 0; i < collectedCount; ++i) {
                        _g.drawImage(starImage, starX, 118, Graphics.HCENTER | Graphics.VCENTER);
                        starX += starDX;
                    }
                    drawText(_g, getString(472) + getFlashText(), 27, 101, Graphics.HCENTER | Graphics.VCENTER);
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
                _g.drawImage(GameData.images[GameData.imageIds[758]][0], 55, 120, Graphics.HCENTER | Graphics.VCENTER);
                drawText(_g, getString(472) + getFlashText(), 55, 106, Graphics.HCENTER | Graphics.VCENTER);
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
                        wrapText(getString(!useAltMessage ? 520 : 524), 0, 124);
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
                            g.drawImage(GameData.images[GameData.imageIds[518]][0], 65 - selItem * 47, 62, Graphics.TOP | Graphics.LEFT);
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
                            g.drawImage(GameData.images[GameData.imageIds[428]][0], 63, 60, Graphics.TOP | Graphics.LEFT);
                            g.setClip(112, 60, 2, 2);
                            g.drawImage(GameData.images[GameData.imageIds[428]][0], 110, 60, Graphics.TOP | Graphics.LEFT);
                            g.setClip(63, 109, 2, 2);
                            g.drawImage(GameData.images[GameData.imageIds[428]][0], 63, 107, Graphics.TOP | Graphics.LEFT);
                            g.setClip(112, 109, 2, 2);
                            g.drawImage(GameData.images[GameData.imageIds[428]][0], 110, 107, Graphics.TOP | Graphics.LEFT);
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
                                string = string + " - " + getString(resources.getFlag((columnWidths[k + 3] & 0xFF00) >> 8) == 0 ? 326 : 325);
                            }
                        }

                        if (isKeyAllowed(flags)) {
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
}
