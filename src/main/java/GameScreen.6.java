import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public int mainState;
    public int subState;
    public int selection;
    public int scrollOffset;
    public int frameCount;
    public int tickCount;
    public int loadProgress;
    public int keyRepeat;
    public int menuTop;
    public int menuItemCount;
    public int textScroll;
    public int soundVolume;
    public int vibrationLevel;
    public int highlightIndex;
    public int animFrame;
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
    public byte gameMode;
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
    public byte startingPlayer;
    public int[] dartScores;
    public short turnScore;
    public short[] segmentValues;
    public boolean bust;
    public byte bestOf;
    public byte playerOneNameIndex;
    public byte playerTwoNameIndex;
    public String[] playerNames;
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
    public int scrollSpeed;
    public int nextScreen;
    public boolean showTurnPrompt;
    public int configFlags;

    private void evaluateThrow() {
        int multiplier = 1;
        int advance = 1;
        int sound = pickSound();
        if (aimColumn == 1 && aimRow == 1) {
            aimX >>= 10;
            dartAngle = angleOf(aimX, aimY) / 16 * 256;
            dartAngle += 46080;
            // integer square root (Newton's method)
            int square;
            // aimX was just shifted right by 10 (fixed-point to pixels) but aimY was not, so the
            // radius mixes a pixel X with whatever scale aimY holds; both square terms must stay
            // below about 46340 to avoid int overflow.
            int root = square = aimX * aimX + aimY * aimY;
            if (square > 0) {
                int previous;
                do {
                    previous = root;
                } while ((root = root + square / previous >> 1) < previous && root > 0);
            }
            dartRadius = root;
            aimX += 88;
            aimY += 71;
            centerX = 88;
            centerY = 71;
            updateDartAngle(dartAngle / 256);
        }
        int bounced = 0;
        int degrees;
        // The angle is in 1/256 degree units. Adding 369 rotates by 9 degrees (plus 360) so each
        // 18-degree segment is centred on its value. A result within 1 degree of a segment edge
        // (remainder 0 or past 17) lands on a wire and may bounce.
        if ((degrees = (dartAngle / 256 + 369) % 360) % 18 < 1 || degrees % 18 > 17) {
            bounced = 1;
        }
        int segment = degrees / 18;
        // Only a negative dartAngle can make degrees negative here, and that is folded into
        // segment 19 so the segmentValues lookup stays in range.
        if (degrees < 0) {
            segment = 19;
        }
        short segmentValue = segmentValues[segment];
        // Radius bands run from the centre out: 0..5 double bull (25x2), 0..10 bull (25), 53..59
        // treble, 83..91 double, and past 91 off the board for zero. These checks run in this
        // order, so the ring bands never overlap the bull.
        if (dartRadius <= 10) {
            segmentValue = 25;
            if (dartRadius <= 5) {
                multiplier = 2;
            }
        }
        if (dartRadius >= 53 && dartRadius <= 59) {
            multiplier = 3;
        }
        if (dartRadius >= 83 && dartRadius <= 91) {
            multiplier = 2;
        }
        if (dartRadius > 91) {
            segmentValue = 0;
        }
        // These are wire bands about 2 either side of each ring edge at 53, 59, 83 and 91. Inside
        // them the dart is only flagged as a bounce candidate; the random roll below decides the
        // outcome.
        if (dartRadius >= 51 && dartRadius <= 55) {
            bounced = 1;
        }
        if (dartRadius > 57 && dartRadius <= 61) {
            bounced = 1;
        }
        if (dartRadius >= 81 && dartRadius <= 85) {
            bounced = 1;
        }
        if (dartRadius >= 89 && dartRadius <= 93) {
            bounced = 1;
        }
        if (bounced != 0) {
            // A wire hit bounces out about 1 time in 50, and only when this player's cooldown is
            // zero. A bounce scores nothing and is recorded per dart for drawing. Otherwise the
            // bounce flag is cleared and the dart scores normally.
            if (Rng.next(50) == 0 && bounceCooldown[currentPlayer] == 0) {
                segmentValue = 0;
                multiplier = 0;
                dartBounced[dartIndex] = true;
                bounceSide = Rng.next(2) == 0;
            } else {
                bounced = 0;
                dartBounced[dartIndex] = false;
            }
        }
        // The cooldown counts down once per throw by this player. It is set to 4 after a bounce
        // (see the end of this method), which blocks another bounce for the next 4 of that
        // player's darts.
        if (bounceCooldown[currentPlayer] > 0) {
            bounceCooldown[currentPlayer]--;
        }
        if (aimColumn == 1 && aimRow == 1) {
            // In a bull-off, the distance from centre is stored in the score slot. Phase 4 later
            // gives first throw to the lower value, so closer wins and a tie goes to player 0. The
            // method returns early, which skips scoring, dart advance and resetAim.
            if (bullOffRound && gameMode != 2) {
                // This overwrites the real score. updatePhase case 4 must run before normal play
                // reads playerScores.
                playerScores[currentPlayer] = (short) dartRadius;
                if (currentPlayer == 1) {
                    setPhase((byte) 4);
                } else {
                    currentPlayer = 1;
                    if (vsComputer) {
                        setPhase((byte) 8);
                    } else {
                        showTurnPrompt = true;
                    }
                }
                dartBounced[dartIndex] = false;
                needsRedraw = true;
                updateAimPosition();
                if (Rng.next(2) == 0) {
                    swayDirection *= -1;
                }
                playSound(sound);
                return;
            }
            dartAngle = angleOf(aimX, aimY) / 16 * 256;
            dartAngle += 46080;
            // integer square root (Newton's method)
            int square;
            int root = square = aimX * aimX + aimY * aimY;
            if (square > 0) {
                int previous;
                do {
                    previous = root;
                } while ((root = root + square / previous >> 1) < previous && root > 0);
            }
            dartRadius = root;
            aimX += 88;
            aimY += 71;
            centerX = 88;
            centerY = 71;
            updateDartAngle(dartAngle / 256);
            aimY = 0;
            aimX = 0;
            updateAimPosition();
        }
        // Both a bounce and an off-board hit give 0 here, since multiplier or segmentValue was
        // zeroed above.
        dartScores[dartIndex] = segmentValue * multiplier;
        if (gameMode == 2) {
            advance = 0;
            bounced = 0;
            dartBounced[dartIndex] = false;
            boolean success = false;
            if (targetType <= 1) {
                dartBounced[dartIndex] = false;
                // In practice types 0 and 1, type 0 needs the double bull (50) and type 1 takes
                // either bull.
                if (targetType == 0 && dartScores[dartIndex] == 50 || targetType == 1 && dartScores[dartIndex] == 25
                        || targetType == 1 && dartScores[dartIndex] == 50) {
                    playerScores[currentPlayer]++;
                    messageType = 1;
                    success = true;
                    sound = -1;
                } else {
                    messageType = 2;
                }
                setPhase((byte) 5);
            } else if (targetSegment == segment) {
                // Per-type zones inside the target segment: type 2 is the inner single band
                // (11..53), type 3 is treble, type 4 is the outer single band (60..83) and type 5
                // is double.
                if (targetType == 2 && dartRadius > 10 && dartRadius <= 53 || targetType == 3 && multiplier == 3
                        || targetType == 4 && dartRadius > 59 && dartRadius <= 83
                        || targetType == 5 && multiplier == 2) {
                    playerScores[currentPlayer]++;
                    messageType = 0;
                    setPhase((byte) 5);
                    success = true;
                }
                sound = pickSound();
            }
            throwsCount++;
            showHitEffect = success;
            if (!success && targetType > 1) {
                practiceMiss();
            } else {
                effectType = 0;
            }
            if (!fastMode) {
                playSound(sound);
            }
        } else if (gameMode == 0) {
            // A 501-style countdown. The turn running total is kept so that a bust can restore the
            // score from before the turn.
            turnScore += dartScores[dartIndex];
            playerScores[currentPlayer] -= dartScores[dartIndex];
            // Bust rule: going below zero, reaching zero without a double, or being left on 1
            // (which no double can finish). The score is restored from turnScore. Note that
            // turnScore already includes this dart.
            if (playerScores[currentPlayer] < 0 || playerScores[currentPlayer] == 0 && multiplier != 2
                    || playerScores[currentPlayer] == 1) {
                bust = true;
                sound = -1;
                playerScores[currentPlayer] += turnScore;
                messageType = 7;
                messageText = getText(481);
                setPhase((byte) 6);
            }
            // Doubles, trebles and checkouts get a hit effect; the sound is suppressed for
            // trebles.
            if ((multiplier == 2 || multiplier == 3 || playerScores[currentPlayer] == 0) && !bust) {
                effectType = 0;
                showHitEffect = true;
                if (multiplier == 3) {
                    sound = -1;
                }
            }
            if (dartIndex >= dartsPerTurn - 1) {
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
                        messageText = String.valueOf(turnScore);
                        setPhase((byte) 6);
                    } else if (turnScore >= 120) {
                        sound = -1;
                        messageType = 5;
                        messageText = String.valueOf(turnScore);
                        setPhase((byte) 6);
                    } else if (turnScore >= 100) {
                        sound = -1;
                        messageType = 5;
                        messageText = String.valueOf(turnScore);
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
            if (playerScores[currentPlayer] == 0 && !bust && multiplier == 2 || forceWin) {
                if (vsComputer) {
                    if (currentPlayer == 0) {
                        messageType = 1;
                        messageText = getText(500);
                    } else {
                        messageType = 0;
                        messageText = getText(501);
                    }
                    if (playerSkill[currentPlayer] == 9) {
                        messageText = getText(521);
                    }
                } else {
                    messageType = 1;
                    messageText = new StringBuffer()
                            .append(playerNames[currentPlayer == 0 ? playerOneNameIndex : playerTwoNameIndex])
                            .append(" ").append(getText(507)).toString();
                }
                legsWon[currentPlayer]++;
                sound = -1;
                stopSound();
                setPhase((byte) 6);
                forceWin = false;
            } else if (currentPlayer == 1 && vsComputer && dartIndex < dartsPerTurn - 1 && !bust) {
                setPhase((byte) 8);
            }
            if (bounced != 0) {
                sound = -1;
            }
            if (!fastMode) {
                playSound(sound);
            }
            if (!bust) {
                updateCheckout();
            }
        } else if (gameMode == 1) {
            messageType = 0;
            int hit = 0;
            // Round-the-clock mode: the score slot holds the number being aimed at. A hit moves it
            // forward by the multiplier (a treble skips 2).
            if (playerScores[currentPlayer] == segmentValue) {
                hit = 1;
                playerScores[currentPlayer] += multiplier;
                sound = pickSound();
                if (multiplier == 2 && segmentValue != 25) {
                    sound = -1;
                    messageType = 6;
                    messageText = getText(490);
                    setPhase((byte) 6);
                } else if (multiplier == 3) {
                    sound = -1;
                    messageType = 6;
                    messageText = getText(491);
                    setPhase((byte) 6);
                }
                // Past 20, or after hitting 20, the target becomes the bull (25).
                if (segmentValue >= 20 || playerScores[currentPlayer] > 20) {
                    playerScores[currentPlayer] = 25;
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
                    phaseTimer = 490;
                } else {
                    messageType = 6;
                    phaseTimer = 1024;
                }
            }
            if (playerScores[currentPlayer] >= 25 || forceWin) {
                updateCheckout();
                // Once the target is the bull, the leg is won by hitting 25 or 50.
                if (segmentValue == 25 || segmentValue == 50 || forceWin) {
                    if (vsComputer) {
                        if (currentPlayer == 0) {
                            messageType = 1;
                            messageText = getText(500);
                        } else {
                            messageType = 0;
                            messageText = getText(501);
                        }
                    } else {
                        messageType = 1;
                        messageText = new StringBuffer()
                                .append(playerNames[currentPlayer == 0 ? playerOneNameIndex : playerTwoNameIndex])
                                .append(" ").append(getText(507)).toString();
                    }
                    legsWon[currentPlayer]++;
                    sound = -1;
                    setPhase((byte) 6);
                    forceWin = false;
                }
            }
            if (bounced != 0) {
                sound = -1;
            }
            if (!fastMode) {
                playSound(sound);
            }
        }
        // A bounce always gets the bounce phase (12), which later shows text 523 through phase 6.
        // The miss hint is shown at most once, because showMissHint is cleared after use.
        if (bounced != 0) {
            setPhase((byte) 12);
            bounceCooldown[currentPlayer] = 4;
        } else if (segmentValue == 0 && gameMode != 2 && showMissHint) {
            messageText = getText(522);
            messageType = 9;
            setPhase((byte) 6);
            showMissHint = false;
        }
        // resetAim comes before advanceDart so the next dart starts from a fresh sway. advance is
        // 0 only in practice mode, which suppresses the redraw request.
        resetAim(false);
        advanceDart();
        if (advance != 0) {
            needsRedraw = true;
        }
    }

    /**
     * Each 3x3 aim cell maps to a base angle in 1/256 degree units: 11520 is 45 degrees, so the
     * cells step around the board at 45-degree spacing. The centre cell aims at the bull instead,
     * and its baseAngle is left unchanged.
     */
    private void resetAim(boolean refresh) {
        switch (aimRow) {
            case 0:
                switch (aimColumn) {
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
                switch (aimColumn) {
                    case 0:
                        baseAngle = 23040;
                        break;
                    case 1:
                        aimX = 0;
                        aimY = 0;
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
                switch (aimColumn) {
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
        dartAngle = baseAngle + (Rng.next(2) == 0 ? -5376 : 5376);
        dartRadius = 16;
        radialSpeed = 796;
        swaySpeed = Rng.next(2) == 0 ? 700 : -700;
        // The low 12 bits of configFlags equal to 1 disable the board refresh on a re-aim.
        if ((configFlags & 0xfff) != 1 && refresh) {
            refreshBoard();
        }
    }

    /**
     * This picks the aim cell from targetSegment and targetType. Bull targets (types 0 and 1) use
     * the centre cell. Segments are grouped into the eight outer cells by index, with indexes 0, 1
     * and 19 going to the bottom-centre cell. Aim is reset only when the cell actually changes.
     */
    private void aimAtTarget() {
        byte oldColumn = this.aimColumn;
        byte oldRow = this.aimRow;
        if (gameMode == 1) {
            if (playerScores[currentPlayer] != 25) {
                // If the current number is not among the first 20 segment values, targetSegment
                // keeps its old value.
                for (int i = 0; i < 20; i++) {
                    if (playerScores[currentPlayer] == segmentValues[i]) {
                        targetSegment = i;
                        targetType = 4;
                        break;
                    }
                }
            } else {
                targetType = 0;
            }
            if (currentPlayer == 0 || !vsComputer) {
                phase = 9;
            }
        }
        if (targetType < 2) {
            this.aimRow = 1;
            this.aimColumn = 1;
        } else if (targetSegment != 19 && targetSegment > 1) {
            if (targetSegment <= 3) {
                this.aimColumn = 0;
                this.aimRow = 2;
            } else if (targetSegment <= 6) {
                this.aimColumn = 0;
                this.aimRow = 1;
            } else if (targetSegment <= 8) {
                this.aimRow = 0;
                this.aimColumn = 0;
            } else if (targetSegment <= 11) {
                this.aimColumn = 1;
                this.aimRow = 0;
            } else if (targetSegment <= 13) {
                this.aimColumn = 2;
                this.aimRow = 0;
            } else if (targetSegment <= 16) {
                this.aimColumn = 2;
                this.aimRow = 1;
            } else if (targetSegment < 19) {
                this.aimRow = 2;
                this.aimColumn = 2;
            }
        } else {
            this.aimColumn = 1;
            this.aimRow = 2;
        }
        if (oldColumn != this.aimColumn || oldRow != this.aimRow) {
            resetAim(true);
        }
    }

    private void moveAim(long keys) {
        int moved = 0;
        // Each mask joins two key bits (probably game-action and keypad codes), so either key
        // moves the aim. Rows and columns are clamped to 0..2.
        if ((keys & 0x40004L) != 0L && aimRow > 0) {
            moved = 1;
            aimRow--;
        }
        if ((keys & 0x80100L) != 0L && aimRow < 2) {
            moved = 1;
            aimRow++;
        }
        if ((keys & 0x10010L) != 0L && aimColumn > 0) {
            moved = 1;
            aimColumn--;
        }
        if ((keys & 0x20040L) != 0L && aimColumn < 2) {
            moved = 1;
            aimColumn++;
        }
        if (moved == 1) {
            resetAim(true);
        }
    }

    private void setPhase(byte newPhase) {
        phaseTimer = 0;
        phase = newPhase;
        // Phases 6 and 10 show a message. If the text is wider than the 176-pixel screen it
        // scrolls: messageType 7 and 12 get their own speeds, and phase 10 uses width/4. Otherwise
        // the text is centred at x = 88 - width/2.
        if (phase == 6 || phase == 10) {
            if (phase == 6) {
                messageWidth = textWidth(messageText);
            } else {
                messageWidth = smallTextWidth(messageText);
            }
            scrollSpeed = 36;
            if (messageWidth > 176) {
                if (messageType == 7) {
                    scrollSpeed = 120;
                } else if (messageType == 12) {
                    scrollSpeed = 140;
                } else {
                    scrollSpeed = 50;
                }
                if (phase == 10) {
                    scrollSpeed = messageWidth / 4;
                }
            }
            if (messageWidth > 176) {
                messageX = (messageWidth - 11) / scrollSpeed;
                return;
            }
            messageX = 88 - (messageWidth >> 1);
        }
    }

    /**
     * bestOf 3, 5 or 7 needs 2, 3 or 4 legs; any other value means a single leg.
     */
    private int legsToWin() {
        if (bestOf == 3) {
            return 2;
        }
        if (bestOf == 5) {
            return 3;
        }
        if (bestOf == 7) {
            return 4;
        }
        return 1;
    }

    private void updatePhase() {
        phaseTimer++;
        switch (phase) {
            case 0:
                if (phaseTimer > 4) {
                    // phaseTimer is set to -1 so that the ++ at the next tick gives 0. The same
                    // pattern is used throughout this switch.
                    phaseTimer = -1;
                    phase = 0;
                    evaluateThrow();
                    if (showHitEffect) {
                        // The particle origin is the dart position relative to the current aim
                        // cell (88x71 cell units), scaled to 22.10 fixed point.
                        spawnParticles(dartX[dartIndex] - aimColumn * 88 << 10, dartY[dartIndex] - aimRow * 71 << 10,
                                15000, 30000, effectType, 0, particleCount / 3, true);
                        showHitEffect = false;
                        return;
                    }
                }
                break;
            case 1:
                // The 180 celebration fires three particle bursts, at ticks 19 and 39 only because
                // the check is phaseTimer <= 30; after 50 ticks it moves to phase 4.
                if (phaseTimer <= 30 && (phaseTimer + 1) % 20 == 0) {
                    int third = particleCount / 3;
                    spawnParticles(79872, 106496, -17000, 5000, (byte) 1, 0, third, false);
                    spawnParticles(90112, 106496, 17000, 5000, (byte) 0, third, third * 2, true);
                    spawnParticles(100352, 106496, 17000, 5000, (byte) 2, third * 2, particleCount, false);
                }
                if (phaseTimer > 50) {
                    phaseTimer = -1;
                    setPhase((byte) 4);
                    return;
                }
                break;
            case 4:
                if (phaseTimer > 10) {
                    // This resolves the bull-off: the lower distance throws first. It must run
                    // before bullOffRound is cleared further down.
                    if ((gameMode == 0 || gameMode == 1) && bullOffRound) {
                        if (playerScores[0] <= playerScores[1]) {
                            startingPlayer = 0;
                            this.currentPlayer = 0;
                        } else {
                            startingPlayer = 1;
                            this.currentPlayer = 1;
                        }
                        refreshBoard();
                    }
                    if (gameMode == 0) {
                        dartIndex = -1;
                        phaseTimer = -1;
                        phase = 0;
                        refreshBoard();
                        resetDarts(false, true);
                    } else if (gameMode == 1) {
                        resetDarts(false, true);
                        refreshBoard();
                        aimAtTarget();
                        showTurnPrompt = !vsComputer && (!bullOffRound || this.currentPlayer != 1);
                    }
                    if (bullOffRound) {
                        bullOffRound = false;
                        updateScoreboard();
                        if (gameMode == 0) {
                            aimRow = 0;
                            return;
                        }
                    }
                }
                break;
            case 5:
                if (phaseTimer > 30) {
                    dartIndex = -1;
                    phaseTimer = -1;
                    phase = 0;
                    if (gameMode == 2) {
                        if (messageType == 1) {
                            practiceLevel++;
                        }
                        if (practiceLevel > 5) {
                            practiceLevel = 5;
                        }
                        newPracticeTarget();
                        messageType = 0;
                        for (byte dart = 0; dart < dartCount; dart++) {
                            dartBounced[dart] = false;
                        }
                    }
                    aimAtTarget();
                    if (gameMode == 2) {
                        needsRedraw = true;
                        return;
                    }
                }
                break;
            case 6:
                // In fast mode, banners other than type 0 expire at once because phaseTimer is
                // pushed past 500.
                if (fastMode && messageType != 0) {
                    phaseTimer = 1024;
                    shakeY = 0;
                    shakeX = 0;
                }
                if (phaseTimer <= 1 || phaseTimer > 500) {
                    stopSound();
                }
                if (messageType == 5) {
                    if (phaseTimer > 500) {
                        phaseTimer = -1;
                        messageType = 0;
                        phase = -1;
                        setPhase((byte) 4);
                        return;
                    }
                    break;
                }
                if (messageType == 12) {
                    if (phaseTimer > 500) {
                        phaseTimer = -1;
                        messageType = 0;
                        phase = -1;
                        aimAtTarget();
                        return;
                    }
                    break;
                }
                if (messageType != 8 && messageType != 9 && messageType != 11) {
                    if (messageType != 6 && messageType != 10) {
                        if (messageType == 7) {
                            if (phaseTimer > 125) {
                                phaseTimer = -1;
                                phase = -1;
                                refreshBoard();
                                resetDarts(false, true);
                                bust = false;
                                return;
                            }
                            if (phaseTimer < 20) {
                                shakeX = (short) Rng.next(3);
                                shakeY = (short) Rng.next(3);
                                return;
                            }
                            shakeY = 0;
                            shakeX = 0;
                            return;
                        }
                    } else if (phaseTimer > 500) {
                        phaseTimer = -1;
                        messageType = 0;
                        phase = -1;
                        if (dartIndex >= dartsPerTurn - 1) {
                            setPhase((byte) 4);
                        } else {
                            aimAtTarget();
                            if (this.currentPlayer == 1 && vsComputer) {
                                setPhase((byte) 8);
                            } else {
                                phase = 0;
                            }
                        }
                    }
                } else if (phaseTimer > 500) {
                    phaseTimer = -1;
                    if (messageType == 11) {
                        if (this.currentPlayer == 0) {
                            this.currentPlayer = 1;
                        } else if (this.currentPlayer == 1) {
                            messageType = 0;
                            setPhase((byte) 4);
                            return;
                        }
                    }
                    messageType = 0;
                    phase = -1;
                    if (gameMode == 2) {
                        practiceMiss();
                    } else if (dartIndex >= dartsPerTurn - 1) {
                        setPhase((byte) 4);
                    } else if (this.currentPlayer == 1 && vsComputer) {
                        setPhase((byte) 8);
                    }
                }
                // At tick 3 of a win banner, the match end is checked. If either player reached
                // the legs needed, nextScreen picks the loss (173) or the win (174) screen. The
                // vsComputer test reduces to vsComputer && currentPlayer != 0.
                if (phaseTimer == 3 && (messageType == 1 || messageType == 0)) {
                    if (gameMode != 2) {
                        int legsNeeded = legsToWin();
                        if (this.legsWon[0] < legsNeeded && this.legsWon[1] < legsNeeded) {
                            if (vsComputer && (!vsComputer || this.currentPlayer != 0)) {
                                playSound(-1);
                            } else {
                                playSound(-1);
                            }
                        } else if (vsComputer && (!vsComputer || this.currentPlayer != 0)) {
                            nextScreen = 173;
                        } else {
                            nextScreen = 174;
                        }
                    } else {
                        if (messageType == 1) {}
                        playSound(-1);
                    }
                }
                if (phaseTimer > 500) {
                    phaseTimer = -1;
                    phase = -1;
                    bannerTimer = 0;
                    if (gameMode == 2) {
                        stopTimers();
                        setState((byte) 2);
                        stopSound();
                        showScreen(1073741837);
                        clearKeys();
                        return;
                    }
                    legOver = true;
                    int legsNeeded = legsToWin();
                    if (this.legsWon[0] < legsNeeded && this.legsWon[1] < legsNeeded) {
                        refreshBoard();
                        int previousPlayer = this.currentPlayer;
                        // The starting player alternates each leg. resetDarts is called for the
                        // new starter, and then for the player who just threw if that differs.
                        startingPlayer = startingPlayer == 0 ? (byte) 1 : (byte) 0;
                        this.currentPlayer = startingPlayer;
                        updateScoreboard();
                        resetDarts(true, false);
                        if (previousPlayer != this.currentPlayer) {
                            this.currentPlayer = previousPlayer;
                            resetDarts(false, true);
                        } else {
                            resetDarts(false, false);
                        }
                        if (gameMode == 1) {
                            aimAtTarget();
                            showTurnPrompt = !vsComputer && previousPlayer != this.currentPlayer;
                        }
                        loadAssets(3);
                        stopSound();
                        setMenuEntry(322, 1, 0, 1073741850);
                        setMenuEntry(0, 2, 0, 0);
                        resumeGame(true);
                        stopTimers();
                        refreshBoard();
                        clearKeys();
                        return;
                    }
                    playerWonMatch = !vsComputer || vsComputer && this.currentPlayer == 0;
                    // matchFormat 2 resets legs and bull-off for a new match and counts matches
                    // won by the human.
                    if (matchFormat == 2) {
                        byte[] legs = this.legsWon;
                        this.legsWon[1] = 0;
                        legs[0] = 0;
                        bullOffRound = true;
                        updateScoreboard();
                        matchActive = false;
                        if (playerWonMatch) {
                            matchesWon++;
                        }
                    }
                    stopTimers();
                    setState((byte) 2);
                    stopSound();
                    showScreen(1073741837);
                    clearKeys();
                    return;
                }
                break;
            case 7:
                if (phaseTimer > 20) {
                    phaseTimer = -1;
                    phase = 6;
                    loadAssets(2);
                    clearKeys();
                    refreshBoard();
                    setPhase((byte) 8);
                    return;
                }
                break;
            case 8:
                if (fastMode) {
                    // The computer plans at tick 1 (fast mode) or tick 11, and throws after tick 2
                    // or tick 20. There is no planning during a bull-off.
                    if (phaseTimer == 1 && !bullOffRound) {
                        planComputerTarget(playerScores[this.currentPlayer]);
                        return;
                    }
                    if (phaseTimer > 2) {
                        phaseTimer = -1;
                        computerThrow();
                        return;
                    }
                    break;
                }
                if (phaseTimer == 11 && !bullOffRound) {
                    planComputerTarget(playerScores[this.currentPlayer]);
                    return;
                }
                if (phaseTimer > 20) {
                    phaseTimer = -1;
                    computerThrow();
                    return;
                }
                break;
            case 9:
                if (phaseTimer > 10) {
                    phaseTimer = -1;
                    phase = 6;
                    return;
                }
                break;
            case 10:
                if (phaseTimer > 1024) {
                    phaseTimer = -1;
                    phase = 0;
                    return;
                }
                break;
            case 11:
                if (phaseTimer > 10) {
                    phaseTimer = -1;
                    practiceLevel--;
                    messageType = 0;
                    newPracticeTarget();
                    aimAtTarget();
                    needsRedraw = true;
                }
                break;
            case 12:
                // The bounce pause lasts about 8 ticks unless in fast mode. Type 11 is kept so
                // that phase 6 still swaps players after the banner.
                if (phaseTimer <= 8 && !fastMode) {
                    break;
                }
                phaseTimer = -1;
                messageText = getText(523);
                if (messageType != 11) {
                    messageType = 8;
                }
                setPhase((byte) 6);
                return;
            default:
                break;
        }
    }
}
