import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

  public int count;
  public int cameraY;
  public int animFrame;
  public int animDelay;
  public int currentState;
  public int frameCount;
  public int waitCounter;
  public String currentName;
  public byte chosenKind;
  public int columnCount;
  public int elapsed2;
  public int endX;
  public int yOffset;
  public int animationFrame;
  public int bankDepth;
  public int bankCount;
  public int keyState;
  public byte difficulty2;
  public byte cellX;
  public byte cellY;
  public int curY;
  public int curX;
  public int angleRaw;
  public int aimAngle;
  public int mapWidth;
  public int mapHeight;
  public int distance;
  public int ammoCount;
  public int fadeAlpha;
  public boolean hasNames;
  public short bonusPoints;
  public int activePlayer;
  public short[] cardValues;
  public short[] cardKinds;
  public byte leftStyle;
  public byte rightStyle;
  public boolean hidden2;
  public int hitCount;
  public int attackType;
  public int comboCount2;
  public byte columnIndex;
  public byte focusIndex;
  public int countdown;
  public boolean pendingFlag;
  public int highlightIndex;
  public int animTimer2;
  public int maxPlayers;
  public int[] bonusTable;
  public int[] intTableB;
  public boolean[] boolTable;
  public short[] shortTableC;
  public short[] shortTableD;
  public short[] shortTableE;
  public short[] heights;
  public short[] clipX;
  public short[] clipY;
  public boolean autoPlay;
  public int animationTime;
  public byte animPhase;
  public String message;
  public byte crashFlag;
  public byte[] byteArrayC;
  public short drawOffsetX;
  public short drawOffsetY;
  private static int minRoll;
  private static int frameSkip;
  public int cosScale;
  public int cosValue;
  private Player[] players;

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
    Image im = GameData.players[this.ammoCount][0];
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
        this.updateRankLevels();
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
      this.startBonusRound();
      return;
    }
    this.crashFlag = 0;
    this.setState((byte) 0);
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
    vg.drawImage(GameData.players[GameData.spriteIndices[style + 7]][0], rx - this.shortTableC[idx],
        ry - this.shortTableD[idx], Graphics.TOP | Graphics.LEFT);
  }

  private int spriteFor(int playerIdx, byte phase) {
    if (this.difficulty2 == 2) {
      return phase == 0 ? 141 : 241;
    }
    switch (playerIdx == 0 ? this.leftStyle : this.rightStyle) {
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
        this.message = this.getText(547);
      } else if ((this.cardValues[this.activePlayer] == 25)
          && (this.difficulty2 == 1)) {
        this.attackType = 0;
        this.hitCount = 0;
        this.message = this.getText(548);
      } else if ((this.cardValues[this.activePlayer] <= 40)
          && (this.cardValues[this.activePlayer] > 0)
          && (this.cardValues[this.activePlayer] % 2 == 0)) {
        this.attackType = 4;
        // An even score of 40 or less is finished on a double of half its value.
        this.hitCount = this.indexOfKind(this.cardValues[this.activePlayer] / 2);
        this.message = this.getText(545)
            + " "
            + this.cardValues[this.activePlayer]
            / 2
            + " "
            + this.getText(546);
      } else {
        // On difficulty 0, no hint state is entered for other scores. Other difficulties still
        // switch state without changing the message.
        if (this.difficulty2 == 0) {
          return;
        }
      }
      this.crashFlag = 12;
      this.setState((byte) 6);
    }
  }

  private void resolveCombo() {
    // A new best score is recorded only when it exceeds fadeAlpha. Equal scores do not replace it.
    if (this.comboCount2 <= 1) {
      this.comboCount2 = 0;
      this.message = this.getText(505);
      this.hasNames = false;
      if (this.cardValues[this.activePlayer] > this.fadeAlpha) {
        this.message = this.getText(506);
        this.fadeAlpha = this.cardValues[this.activePlayer];
        this.hasNames = true;
        this.bonusPoints = 0;
        this.crashFlag = 1;
      } else {
        this.crashFlag = 0;
      }
      this.setState((byte) 6);
      return;
    }
    if (this.crashFlag == 0) {
      this.setState((byte) 11);
    }
  }

  private static int noIndex() {
    return -1;
  }
}
