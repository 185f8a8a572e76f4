import javax.microedition.lcdui.Image;

public final class GameScreen extends BitmapMenuScreen {
  public int bottomMargin;
  private String bottomText;
  private boolean blinkOn2;
  private MessageBox inputHandler2;
  private boolean reverse;
  private Image bottomImage;
  private Image labelImage;
  private Image backImage;
  private int leftMargin;
  private int groundY;
  private int selectedIndex;
  private int columnCount;
  private int itemCount;
  private int columnGap;
  private int animState;
  private int cellSize;
  private int areaY;
  private int areaHeight;
  private int blinkCount;
  private int cursorX3;
  private int cursorY3;
  private int cameraX3;
  private int cameraY3;
  private int cooldown;
  private int baseSpeed;
  private int mapHeight;
  private int bonusCount;
  public BorderPainter normalSprites;
  public BorderPainter buildingFile;
  private Image[] iconImages;
  private byte focusUnit;
  private byte hoverUnit;
  private int animTick;
  private int cursorX2;
  private int cursorY2;
  private int textX;
  private int scrollY;
  private int blinkTick;
  private int failedSlot;

  private void updateBonus() {
    if (cards == null) {
      return;
    }
    bonusCount = 0;
    int idx;
    for (idx = 0; idx < 41; idx++) {
      // Counts at most one: the loop stops at the first own card still ready to move. With the +2
      // below, bonusCount ranges from 0 to 3.
      if (cards[idx] != null && cards[idx].owner == playerSide && cards[idx].moveState == 0) {
        bonusCount++;
        break;
      }
    }
    if (costs[playerSide] >= (priceTable[3] & 0xffffff)) {
      bonusCount += 2;
    }
  }

  private void startMove(byte from, byte to, boolean sacrifice) {
    menuAction = -1;
    // Equal from and to would give 0, which is the "ready" moveState checked elsewhere, so 50 is
    // stored instead.
    selectedCard.moveState = (byte) (from == to ? 50 : from - to);
    if (selectedCard.targetSlot == to) {
      selectedCard.targetSlot = -1;
    }
    lastIndex = from;
    lastSlot = to;
    variant = 2;
    // start position and per-frame step, in 8-bit fixed point
    cursorX2 = xPositions[lastIndex] << 8;
    cursorY2 = yPositions[lastIndex] << 8;
    // The shift sets the step count: 16 frames at shift 4, 32 at shift 5. Moving 32 pixels at
    // shift 4 gives (32 << 8) >> 4 = 512, which is 2 pixels per frame.
    int shift = !compactMode ? 4 : 5;
    textX = ((xPositions[lastSlot] << 8) - cursorX2) >> shift;
    scrollY = ((yPositions[lastSlot] << 8) - cursorY2) >> shift;
    animTick = -2;
    blinkOn2 = !compactMode;
    // Scroll only as far as needed to keep the destination at least 64 pixels inside each screen
    // edge.
    if (xPositions[lastSlot] + cameraX < 64) {
      cameraX = 64 - xPositions[lastSlot];
    } else if (xPositions[lastSlot] + cameraX > screenWidth - 64) {
      cameraX = screenWidth - 64 - xPositions[lastSlot];
    }
    if (yPositions[lastSlot] + cameraY < 64) {
      cameraY = 64 - yPositions[lastSlot];
    } else if (yPositions[lastSlot] + cameraY > screenHeight - 64) {
      cameraY = screenHeight - 64 - yPositions[lastSlot];
    }
    cooldown = 1000000;
    if (sacrifice) {
      addValueChange(playerSide, priceTable[selectedCard.type - 14] & 0xffffff, -selectedCard.count, 1, from);
    } else {
      cards[from] = null;
    }
    cardLevels = null;
    if (compactMode) {
      updateBonus();
    }
  }

  private void endTurn() {
    byte ownerSide;
    int idx;
    variant = 0;
    // On the very first call, level is 0, so the round counter advances even without a wrap.
    boolean bSameSide = level == 0;
    // gameState[12] holds per-side bit flags; written back at the end of the turn
    int flags = ((BaseScreen) (this)).gameState[12];
    // Addition binds tighter than the shift, so this is 1 << (14 + playerSide). Side 2 gives bit
    // 16.
    int fortifiedBit = 1 << 14 + playerSide;
    boolean isFortified = (flags & fortifiedBit) != 0;
    selectedCard = null;
    blinkTick = 0;
    // A fortified side keeps the turn once: the bit is consumed and playerSide stays unchanged.
    if (isFortified) {
      flags -= fortifiedBit;
    } else {
      // Sides with sideCode 3 are skipped. Wrapping from side 3 back to 0 marks a new round.
      do {
        if (playerSide == 3) {
          playerSide = 0;
          bSameSide = true;
        } else {
          playerSide++;
        }
      } while (sideCodes[playerSide] == 3);
      compactMode = sideCodes[playerSide] != 0;
    }
    if (bSameSide) {
      level++;
      if ((flags & 1 << 4) != 0 || (flags & 1 << 6) != 0) {
        Card[] teamCards = new Card[2];
        boolean[] teamHas = new boolean[2];
        for (idx = 0; idx < 41; idx++) {
          if (cards[idx] == null || cards[idx].type != 10 && cards[idx].type != 12) {
            continue;
          }
          ownerSide = cards[idx].type == 10 ? 0 : (byte) 1;
          teamHas[ownerSide] = true;
          if (cards[idx].owner == -1) {
            teamCards[ownerSide] = cards[idx];
            cards[idx] = null;
          }
        }
        for (idx = 0; idx < 2; idx++) {
          if (!teamHas[idx]) {
            teamCards[idx] = new Card(idx == 0 ? 10 : 12, 1, -1);
          }
        }
        byte[] freeCells = new byte[41];
        int freeCount = 0;
        for (byte cell = 0; cell < 41; cell++) {
          // Free cells are empty cells whose typeCode is -1 or 10.
          if ((typeCodes[cell] == -1 || typeCodes[cell] == 10) && cards[cell] == null) {
            freeCells[freeCount++] = cell;
          }
        }
        byte takenCell = -1;
        for (byte s = 0; s < 2; s++) {
          // If no free cell is left, a collected team card is not placed back on the board.
          if (teamCards[s] != null && freeCount > 0) {
            byte chosen;
            int pick;
            while ((chosen = freeCells[pick = nextRandom(freeCount)]) == takenCell)
              ;
            takenCell = chosen;
            // drop the taken cell so the next pick cannot land on it again
            freeCells[pick] = freeCells[--freeCount];
            cards[takenCell] = teamCards[s];
            cardFlags[takenCell] = -1;
          }
        }
      }
    }
    pendingFlags = 0;
    int targetIndex = startValues[playerSide] & 0xff;
    if (!isFortified) {
      cameraX = -(xPositions[targetIndex] - (screenWidth >> 1));
      cameraY = -(yPositions[targetIndex] - (screenHeight >> 1));
      if (screenId == 44) {
        clampScroll();
      }
      cursorX3 = screenWidth >> 1;
      cursorY3 = screenHeight >> 1;
    }
    idx = 0;
    while (idx < 41) {
      if (cards[idx] == null || cards[idx].owner != playerSide) {
        idx++;
        continue;
      }

      cards[idx].moveState = 0;

      if (isFortified) {
        idx++;
        continue;
      }
      int costDelta = 0;
      byte specId;
      int s = 0;
      while (s < cards[idx].units.length) {
        if ((specId = cards[idx].units[s]) == 9 || specId == 10) {
          // the counters for types 9 and 10 share gameState[16], one byte each
          int counterShift = specId == 10 ? 8 : 0;
          // Subtracting 1 << 8 lowers the type-10 byte and 1 lowers the type-9 byte. A unit is
          // removed once its byte reaches 0.
          int counters = ((BaseScreen) (this)).gameState[16] - (1 << counterShift);
          ((BaseScreen) (this)).gameState[16] = counters;
          if ((counters >> counterShift & 0xff) > 0) {
            s++;
          } else if (!cards[idx].removeUnit(specId, null)) {
            costDelta -= 30;
          } else {
            cards[idx] = null;
            break;
          }
        } else {
          if (specId == 21 || specId == 23) {
            byte specCount = cards[idx].unitCounts[s];
            // The high byte of a priceTable entry is the per-unit upkeep, and the low 24 bits are
            // the price. For example, 3 units at upkeep 4 take 12 from costs.
            costs[playerSide] -= specCount * (priceTable[specId - 14] >> 24);
            // If upkeep cannot be paid, the treasury is floored at 0 and every unit of this type
            // is removed, with 5 health lost per unit. With 3 units that is -15.
            if (costs[playerSide] < 0) {
              costs[playerSide] = 0;
              costDelta += -5 * specCount;
              for (int dead = 0; dead < specCount; dead++) {
                cards[idx].removeUnit(specId, null);
              }
              if (cards[idx].count <= 0) {
                cards[idx] = null;
                break;
              }
            }
          }
          s++;
        }
      }

      if (costDelta == 0 || cards[idx] == null) {
        idx++;
        continue;
      }
      int hpAfter;
      // Health is floored at 0 and stored back as a byte.
      if ((hpAfter = cards[idx].health + costDelta) < 0) {
        cards[idx].health = 0;
        idx++;
        continue;
      }
      cards[idx].health = (byte) hpAfter;

      idx++;
    }
    if (!isFortified) {
      pendingFlags++;
      if (level == levelValues[codeMap[playerSide]]) {
        pendingFlags += 262144;
      }
      if (level % 10 == 0) {
        // On every 10th level, bit 17 is added unless the side's skip bit is set. In that case the
        // skip bit is consumed instead.
        int skipBit = 1 << 18 + playerSide;
        if ((flags & skipBit) == 0) {
          pendingFlags += 131072;
        } else {
          flags -= skipBit;
        }
      }
      if (level % 3 == 0) {
        pendingFlags += 524288;
      }
      // gameState[13..15] keep one byte per side
      int shift = playerSide << 3;
      int[] supportVal = new int[] {
          (((BaseScreen) (this)).gameState[14] >> shift) & 255
      };
      if (--supportVal[0] < 0) {
        supportVal[0] = 0;
      }
      ((BaseScreen) (this)).gameState[14] =
          (((BaseScreen) (this)).gameState[14] & -1 - (255 << shift)) + (supportVal[0] << shift);
      int[] hunterVal = new int[] {
          (((BaseScreen) (this)).gameState[13] >> shift) & 255
      };
      if (--hunterVal[0] <= 0) {
        hunterVal[0] = 2 + nextRandom(2);
        int threshold = supportVal[0] > 0 ? 1 : 0;
        int forceBit = 1 << 10 + playerSide;
        if ((flags & forceBit) != 0) {
          flags -= forceBit;
          threshold = 1;
        }
        // A positive support counter or a consumed force bit makes chance 0. Otherwise the side's
        // byte in gameState[15] is the percent chance of a good event.
        int chance = threshold != 0 ? 0 : (((BaseScreen) (this)).gameState[15] >> shift) & 255;
        boolean goodEvent = nextRandom(100) < chance;
        boolean[] canPlay = new boolean[8];
        int firstEffect = goodEvent ? 1 : 9;
        for (int i = 0; i < 8; i++) {
          switch (i + firstEffect) {
            case 8: {
              // This reads gameState[12] directly rather than flags. The two only differ by bits
              // cleared earlier this turn, and flags is written back below.
              canPlay[i] = (((BaseScreen) (this)).gameState[12] & 1 << 26 + playerSide) != 0;
              break;
            }
            case 1:
            case 6:
            case 7: {
              canPlay[i] = costs[playerSide] < 100;
              break;
            }
            case 2: {
              canPlay[i] = false;
              boolean emptyOrDead = true;
              int count = 0;
              for (int c2 = 0; c2 < 41; c2++) {
                if (cardFlags[c2] != playerSide) {
                  continue;
                }
                count++;
                if (cards[c2] == null || cards[c2].owner != playerSide) {
                  continue;
                }
                emptyOrDead = false;
                for (int m = 0; m < cards[c2].units.length; m++) {
                  if (cards[c2].units[m] == 23) {
                    canPlay[i] = true;
                    break;
                  }
                }
              }
              if (!canPlay[i]) {
                canPlay[i] = emptyOrDead | nextRandom(41) > (count << 2);
              }
              break;
            }
            case 3: {
              canPlay[i] = true;
              for (int c2 = 0; c2 < 41; c2++) {
                if (cardFlags[c2] != playerSide || typeCodes[c2] != 10 || cards[c2] != null
                    && cards[c2].owner != -1) {
                  continue;
                }
                canPlay[i] = false;
                break;
              }
              break;
            }
            case 12: {
              if (!(canPlay[i] = (flags & 8) == 0)) {
                canPlay[i] = true;
                for (int c2 = 0; c2 < 41; c2++) {
                  if (cardFlags[c2] != playerSide || cards[c2] != null && cards[c2].type < 14) {
                    continue;
                  }
                  canPlay[i] = false;
                  break;
                }
              }
              break;
            }
            case 5:
              canPlay[i] = true;
              for (int c2 = 0; c2 < 41; c2++) {
                if (cardFlags[c2] != playerSide || typeCodes[c2] == 11 || cards[c2] != null
                    && cards[c2].owner != -1) {
                  continue;
                }
                canPlay[i] = false;
                break;
              }
              break;
            default:
              canPlay[i] = false;
              break;
          }
        }
        // The loop retries while the drawn entry is true, so the event chosen is always one whose
        // canPlay entry is false. With good events (1 to 8), effect 4 hits the default case and
        // stays false, so a pick always exists. With bad events (9 to 16), only effect 12 can ever
        // be true.
        while (canPlay[idx = nextRandom(8)])
          ;
        // Event bits span 1 to 16 (good 1 to 8, bad 9 to 16), so they never overlap bit 0 or the
        // round bits 17, 18 and 19 set above.
        pendingFlags += 1 << idx + firstEffect;
      }
      ((BaseScreen) (this)).gameState[13] =
          (((BaseScreen) (this)).gameState[13] & -1 - (255 << shift)) + (hunterVal[0] << shift);
      if (screenId == 44) {
        showNextHint();
      }
    }
    ((BaseScreen) (this)).gameState[12] = flags;
    if (screenId == 44 && (!compactMode || isFortified)) {
      blinkCount = 0;
      startTransition(!compactMode ? -1 : 154, 47, -1, false);
    }
    updateBonus();
    packCardData();
    if (screenId == 44) {
      cooldown = 1000000;
      drawScrollingGround();
    }
    frameTick = 0;
  }

  private void clampScroll() {
    if (cameraY < -(mapHeight - screenHeight + 32)) {
      cameraY = -(mapHeight - screenHeight + 32);
    }
    if (cameraY > 32) {
      cameraY = 32;
    }
    if (cameraX < -(baseSpeed - screenWidth + 32)) {
      cameraX = -(baseSpeed - screenWidth + 32);
    }
    if (cameraX > 32) {
      cameraX = 32;
    }
    // cameraY is kept even. Both bounds are applied first; 32 is even, so the increment can only
    // move inward from an odd lower bound.
    if ((cameraY & 1) == 1) {
      cameraY++;
    }
    // At the lower bound cameraX3 is 96, and at cameraX 32 it is baseSpeed - screenWidth + 160.
    cameraX3 = cameraX + (baseSpeed + 128 - screenWidth);
    cameraY3 = cameraY + (mapHeight + 128 - screenHeight);
  }

  private void setupPanel(int screen) {
    menuAction = -1;
    backImage = null;
    if (screen == 42 && gameMode == 33 || screen == 44) {
      if (screen == 44 && hoverUnit == -1) {
        hoverCard = new Card(100 + typeCodes[focusUnit], 1, -1);
        backImage = loadUnitImage(100 + typeCodes[focusUnit]);
        int slot = -1;
        if (typeCodes[focusUnit] != 11) {
          for (int i = 0; i < 8; i++) {
            if (slotTypes[i] == typeCodes[focusUnit]) {
              // Slot i maps to unit id i + 6, shown only when flag bit i is set or in gameMode 49.
              if (gameMode == 49 || (((BaseScreen) (this)).gameState[12] & 1 << i) != 0) {
                slot = i + 6;
              }
              break;
            }
          }
        } else if (cardFlags[focusUnit] != -1) {
          slot = codeMap[cardFlags[focusUnit]];
        }
        if (slot != -1) {
          hoverCard.addUnit(slot, 1);
        }
      } else {
        hoverCard = screen == 44 ? cards[hoverUnit] : slotUnits[failedSlot];
      }
      itemCount = hoverCard.units.length;
      for (int i = 0; i < itemCount; i++) {
        menuIds[i] = hoverCard.units[i];
      }
    } else {
      int to;
      int from;
      if (screen == 43 || screen == 42) {
        // Screen 43 lists ids 14 to 24 (11 items), screen 42 lists 0 to 24, and any other screen
        // lists 0 to 5.
        from = screen == 43 ? 14 : 0;
        to = 25;
      } else {
        from = 0;
        to = 6;
      }
      itemCount = to - from;
      for (int i = from; i < to; i++) {
        menuIds[i - from] = i;
      }
    }
    if (screen == 43 && stage != 43) {
      bottomImage = loadImage("CSTL");
    } else if (screen == 42 && gameMode == 33) {
      bottomImage = loadImage("S" + codeMap[hoverCard.owner]);
    } else if (screen == 42) {
      bottomImage = loadImage("L1");
    }

    if (screen != 44 && stage != 43) {
      if (panelImage == null) {
        panelImage = loadImage("PT");
      }
      if (hintImage == null) {
        hintImage = loadImage("YY");
      }
    }

    if (iconImage == null) {
      iconImage = loadImage("BSSM");
    }
    if (stage != 43) {
      labelImage = loadImage("HIL");
    }
    // Outside stage 43 the icon array is rebuilt on every call, so icons loaded for an earlier
    // screen are dropped.
    if (stage != 43) {
      iconImages = new Image[25];
    }
    String pfx = screen == 32 ? "S" : "A";
    cellSize = 0;

    for (int i = 0; i < itemCount; i++) {
      int idx = menuIds[i];
      Image img = null;
      if (i == 0 && backImage != null) {
        img = backImage;
      } else if (idx < 100) {
        if (screen != 43 || stage != 43) {
          iconImages[idx] = loadImage(pfx + idx);
        }
        img = iconImages[idx];
      }
      int w;
      int h;
      if (img == null) {
        if (normalSprites == null) {
          normalSprites = new BorderPainter(this);
          normalSprites.addImage("UT", loadImage("UT"));
        }
        // ids from 100 up are buildings, the rest are units drawn from the "UT" sheet
        BorderPainter bb = (idx >= 100 ? buildingFile : normalSprites);
        // Unit ids start at 6 on the "UT" sheet, so id 8 uses frame 2.
        int f = idx - (idx >= 100 ? 100 : 6);
        w = bb.getFrameWidth(f);
        h = bb.getFrameHeight(f);
      } else {
        w = img.getWidth();
        h = img.getHeight();
      }
      // Cells are square, sized by the largest width or height among the items.
      if (w > cellSize) {
        cellSize = w;
      }
      if (h > cellSize) {
        cellSize = h;
      }
    }
    if (screen == 43 && stage != 43) {
      iconImages[codeMap[playerSide]] = loadImage("S" + codeMap[playerSide]);
    }
    int slotSize = cellSize + 2;
    int cellStride = cellSize + 2;
    leftMargin = sideImage.getWidth() >> 2;
    leftMargin += textWidth("<", 0, true);
    int insetSpan = screenWidth - (leftMargin << 1);
    columnCount = insetSpan / cellStride;
    if (columnCount > itemCount) {
      columnCount = itemCount;
    }
    // The column count is forced odd. For example, an insetSpan of 200 with cellStride 34 gives 5
    // columns and a gap of (200 - 170) / 4 = 7.
    if ((columnCount & 1) == 0) {
      columnCount--;
    }
    if (columnCount > 1) {
      columnGap = (insetSpan - columnCount * cellStride) / (columnCount - 1);
      if (columnGap > cellStride >> 1) {
        columnGap >>= 1;
      }
    } else {
      columnGap = 0;
    }
    // The shift applies to the whole sum, re-centring the grid. With screenWidth 240, 5 columns of
    // 34 and a gap of 7 give (240 - 170 - 28 + 2) >> 1 = 22.
    leftMargin = screenWidth - columnCount * cellStride - (columnCount - 1) * columnGap + 2 >> 1;
    int trailing;
    if (screen == 44) {
      groundY = (edgeImage.getHeight() >> 2) + (screenHeight >> 6);
      trailing = screenHeight / 3;
    } else {
      groundY = bottomImage.getHeight() + (screenHeight >> (screen == 32 ? 4 : 5));
      if (gameMode == 35) {
        groundY += smallLineHeight + 2;
      }
      trailing = bottomMargin;
    }
    areaY = groundY + slotSize + (borderImage.getHeight() >> 2) + (screenHeight >> 6);
    areaHeight = screenHeight - areaY - trailing;
    // The selection survives in gameMode 35 with failedSlot 1, and when screen 43 is reopened at
    // stage 43. The icons are not reloaded in that case either.
    if (gameMode != 35 || failedSlot != 1) {
      if (screen != 43 || stage != 43) {
        selectedIndex = 0;
      }
      frameTick = 0;
    }
    if (screen == 42 && gameMode == 33 && slotEnabled[failedSlot]) {
      for (int i = 0; i < itemCount; i++) {
        if (menuIds[i] == slotChoices[failedSlot]) {
          selectedIndex = i;
          break;
        }
      }
    }
    blinkTick = 0;
    if (screen == 43 || screen == 32) {
      scrollY = screenHeight;
      animState = 1001000;
    } else {
      animState = 0;
    }
    reverse = false;
    startTransition(
        screen != 44 ? 3 : hoverCard.owner != playerSide || gameMode == 49 ? -1 : 22,
        screen == 42 && gameMode == 33 ? -1 : 30, -1, false);
    screenId = screen;
    if (screen == 44) {
      variant = 4;
    }
    inputHandler2.setText(buildingInfo(menuIds[selectedIndex]),
        marginX,
        areaY + 7 + smallLineHeight,
        screenWidth - (marginX << 1),
        areaHeight - smallLineHeight - 4,
        12,
        0,
        4,
        0);
  }
}
