import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen controller: update runs one frame of whichever screen screenId selects, and many fields
 * are reused with different meanings per screen.
 */
public final class GameScreen extends BitmapMenuScreen {
  private GaugeView gauge;
  private int savedState;
  private boolean inTransition;
  private Image titleImage;
  public int backgroundColor3;
  private int borderColor;
  private int accentColor2;
  private int backgroundColor2;
  private int step;
  public int bottomMargin;
  private String bottomText;
  private String rightText;
  private boolean blinkOn;
  private MessageBox inputHandler2;
  public MessageBox headerPanel;
  private int showX;
  private int showY;
  private int showFlags;
  private boolean showFlag;
  private int pendingScreen;
  private int cancelScreen;
  private boolean cancelFlag;
  private boolean reverse;
  private boolean attackFlag;
  private boolean menuMusicLoaded;
  private Image bottomImage;
  private Image labelImage;
  private int textBaseY;
  public boolean dirty;
  private boolean altLabelEnabled;
  private MIDlet midlet;
  private Image backImage;
  private int[] bonusSlots;
  private int[] changeEntries;
  private Image[] frameImages;
  public int[] itemOffsets;
  private int effectType;
  private int actionType;
  private int lastTick;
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
  private byte amount;
  private int blinkCount;
  private int cursorX3;
  private int cursorY3;
  private int cooldown;
  private int mapWidth;
  private int mapHeight;
  private int optionFlags;
  private Image cursorImage;
  private Image digitSheet;
  private FontBox mapFile;
  public FontBox normalSprites;
  public FontBox buildingFile;
  private Image[] iconImages;
  public int[] itemXs;
  public int[] itemYs;
  public int[] itemWidths2;
  public int[] itemDelays;
  private int hintLevel;
  public boolean campaignMode;
  private byte focusUnit;
  private byte hoverUnit;
  private int animTick;
  private int cursorX2;
  private int cursorY2;
  private int textX;
  private int scrollY;
  private int animTimer;
  private int blinkTick;
  private int failedSlot;
  private Card battleUnit;
  private int[] rolls;
  private Image bannerFrames;
  private Image cldImage;
  private int[] bannerX;
  private int[] bannerY;
  private byte[] bannerKinds;
  private int[] speeds;
  private byte[] active2;
  private boolean directionRight;
  private static short[] pairFirst;
  private static short[] pairSecond;
  private int[] markerX;
  private int[] markerY;
  private byte[] markerFrame;
  private static short[] codeTable;
  private byte[] choices;
  private short[] chosenIndices;
  private int animFrame;

  /**
   * Each call advances frameTick by one and runs only the branch for the current screenId. Screen
   * 14 and the ones after it are checked separately afterwards.
   */
  public final void update() {
    frameTick++;
    if (menuMusicLoaded) {
      for (int i = 0; i < 2; i++) {
        itemXs[i] += itemWidths2[i];
        itemYs[i] += itemDelays[i];
        // Positions are in 1/256 pixel units. An item wraps once it passes 1/8 of the screen width
        // beyond the right edge.
        if (itemXs[i] >> 8 > screenWidth + (screenWidth >> 3)) {
          // Re-enters left of the screen: item 0 at -3 widths, item 1 at -1 width, with the whole
          // result shifted into fixed point.
          itemXs[i] = -iconImages[i].getWidth() - ((1 - i) * iconImages[i].getWidth() << 1) << 8;
          itemYs[i] = (screenHeight >> 3) - (screenHeight >> 16) + (i == 0 ? iconImages[1].getHeight() - 8 : 0) << 8;
        }
      }
    }
    if (screenId == 35) {
      moveSelection();
      if (firePressed | key5Pressed | softLeftPressed) {
        effectType = menuSelection;
        campaignMode = false;
        frameImages = new Image[33];
        itemOffsets = new int[2];
        for (int i = 0; i < 2; i++) {
          itemOffsets[i] = -1;
        }
        dirty = false;
        if (effectType == 7) {
          slotEnabled = new boolean[2];
          slotEnabled[0] = false;
          slotEnabled[1] = true;
          slotStats = new MoveSearch[2];
          slotChoices = new byte[2];
          slotChoices[0] = -1;
          slotChoices[1] = -1;
          failedSlot = 0;
          inTransition = true;
          enterScreen(42);
        } else {
          int first = randomInt(6);
          frameImages[27] = loadImage(new StringBuffer().append("S").append(first).toString());
          if (effectType == 5) {
            lastTick = 1;
          } else if (effectType == 4) {
            int second;
            do {
              second = randomInt(6);
            } while (first == second);
            frameImages[28] = loadImage(new StringBuffer().append("S").append(second).toString());
          }
          inTransition = true;
          enterScreen(64);
        }
      } else if (softRightPressed) {
        inTransition = true;
        enterScreen(8);
      }
    } else if (screenId == 64) {
      step++;
      if (!dirty) {
        if (step == 1) {
          for (int i = 0; i < 2; i++) {
            // Each sprite sheet is loaded only if an item needs it: offsets of 100 and above use
            // the building sheet, other non-negative offsets the unit sheet.
            if (itemOffsets[i] >= 100 && buildingFile == null) {
              buildingFile = new FontBox(this);
              buildingFile.load("BU", loadImage("BU"));
            } else if (itemOffsets[i] != -1 && normalSprites == null) {
              normalSprites = new FontBox(this);
              normalSprites.load("UT", loadImage("UT"));
            }
          }
        }
        if (step == 2) {
          frameImages[0] = loadImage("YY");
          frameImages[2] = loadImage("EX");
          // "R" is used for effect types 5 and 10, and for type 1 outside mode 35.
          frameImages[3] = loadImage(effectType != 5 && (effectType != 1 || gameMode == 35) && effectType != 10 ? "BS" : "R");
          frameImages[4] = loadImage("PUP");
        } else if (step == 3) {
          frameImages[14] = loadImage("TB");
          frameImages[15] = loadImage("PT");
        } else if (step == 4) {
          frameImages[16] = loadImage("SD1");
          frameImages[18] = loadImage("D1");
          frameImages[17] = loadImage("D2");
        } else if (step == 5) {
          frameImages[19] = loadImage("HIL");
          frameImages[20] = loadImage("HIR");
          frameImages[1] = loadImage("GCUR");
          frameImages[25] = loadImage("FRM");
        } else if (step == 6) {
          frameImages[31] = loadImage("BA1");
          frameImages[32] = loadImage(effectType != 7 && effectType != 9 ? "BA2" : "BH");
        } else if (step == 7) {
          int i = 0;
          if (gameMode == 33) {
            switch (actionType) {
              case 3:
              case 4:
              case 5:
              case 7:
              case 8:
                frameImages[30] = loadImage("UN");
                i = 1;
                break;
              default:
                break;
            }
          }
          frameImages[29] = loadImage(new StringBuffer().append(i != 0 ? "UN" : effectType != 5 && effectType != 1 && effectType != 10 ? "BS" : "R")
              .append("SM").toString());
        }
      }
      if (step == 9) {
        if (!dirty) {
          scrollImage = loadImage("MB");
          if (gameMode != 49) {
            showPanel(-1, -1, 112, false);
          }
        }
      } else if (step >= 10) {
        if (gameMode != 49) {
          headerPanel.update();
          if (!dirty) {
            // Blinks on for 4 of every 8 frames.
            blinkOn = (frameTick & 7) < 4;
          }
        }
        // Any key other than up or down continues, as does dirty or mode 49.
        if ((anyKeyPressed && !(downPressed | upPressed)) | dirty || gameMode == 49) {
          dirty = false;
          inTransition = true;
          enterScreen(11);
        }
      }
    } else if (screenId == 51) {
      showPanel(-1, -1, 8, true);
      if (frameTick > 4) {
        if (gameMode == 33) {
          if (frameTick < 50) {
            // The XOR flips which side attacks when slot 0 is player-controlled.
            attackFlag = (inputHandler.battleMode == 1 || inputHandler.battleMode == 3) ^ slotEnabled[0];
            if (slotUnits != null) {
              int i;
              // (i + 1) & 1 is the other slot: 0 gives 1 and 1 gives 0.
              int other = (i = attackFlag ? 0 : 1) + 1 & 1;
              dirty = true;
              // When the loser's card is not emptied, it is repacked and new slots are picked.
              // Battle restarts on screen 64 if a choice exists, otherwise the choice screen 42
              // opens for that slot.
              if (!slotUnits[other].removeUnit(slotChoices[other], slotUnits[i])) {
                packCard(slotUnits[other], attackFlag ? lastSlot : 41);
                applyChanges();
                attackFlag = false;
                slotStats[other] = null;
                slotChoices[other] = -1;
                pickBestSlots();
                if (slotChoices[other] != -1) {
                  for (int i2 = 0; i2 < 2; i2++) {
                    slotStats[i2] = buildUnitStats(slotChoices[i2], slotChoices[i2 + 1 & 1], i2 == 0,
                        slotUnits[i2].owner == -1 || sideCodes[slotUnits[i2].owner] == 0);
                  }
                  int side = other == 0 ^ slotEnabled[0] ? 0 : 1;
                  String prefix;
                  if (slotChoices[other] < 6) {
                    prefix = "S";
                  } else {
                    prefix = "A";
                  }
                  frameImages[side + 27] = loadImage(new StringBuffer().append(prefix).append(slotChoices[other]).toString());
                  enterScreen(64);
                  return;
                }
                failedSlot = other;
                enterScreen(42);
                return;
              }
            }
            if (slotUnits != null && (actionType != 111 || compactMode)) {
              // Screen 48 when attackFlag matches compactMode, screen 47 otherwise.
              enterScreen(attackFlag && compactMode || !attackFlag && !compactMode ? 48 : 47);
              return;
            }
          }
          // Screens 47 and 48 come back with frameTick 50. This skips frames 50 to 54, giving a
          // short pause before finishing.
          if (frameTick < 50 || frameTick > 54) {
            finishAction(false, true);
          }
        } else if (gameMode == 49) {
          if (campaignMode) {
            // Inverse of level = 40 + menuSelection * 10, so menu entry 2 maps to level 60 and
            // back to 2.
            selectedMenuIndex = level / 10 - 4;
            enterScreen(49);
          } else {
            slotStats = null;
            slotChoices = null;
            slotEnabled = null;
            selectedCard = null;
            slotUnits = null;
            if (level != 70) {
              sideCodes = new byte[4];
              for (int i = 0; i < 4; i++) {
                sideCodes[i] = 1;
              }
              codeMap = new byte[4];
              playerSide = 1;
              compactMode = true;
              level += 10;
              // Event 31 + level / 10, for example level 50 opens event 36.
              openEvent(31 + level / 10);
            } else {
              enterScreen(altLabelEnabled ? 67 : 32);
            }
          }
        } else {
          if (effectType == 7) {
            for (int i = 0; i < 2; i++) {
              slotStats[i] = null;
              slotStats[i] = buildUnitStats(slotChoices[i], slotChoices[i + 1 & 1], i == 0, slotEnabled[i]);
            }
          }
          showDialog(getMessage(58), getMessage(1), getMessage(2), 64, 8, true);
        }
      }
    } else if (screenId == 11) {
      // Soft-right opens the menu except in input phases 19, 20 and 85.
      if (softRightPressed && inputHandler.phase != 19 && inputHandler.phase != 85 && inputHandler.phase != 20) {
        clearInput();
        onEndOfQueue();
        return;
      }
      if (inputHandler.handleInput(leftPressed, rightPressed, upPressed, downPressed, firePressed | key5Pressed, softLeftPressed)) {
        clearInput();
      }
      // Results 0 and 9 keep the turn going. Any other result switches straight to screen 51 with
      // frameTick reset.
      if (inputHandler.result != 0 && inputHandler.result != 9) {
        frameTick = 0;
        screenId = 51;
      }
    } else if (screenId == 19) {
      moveSelection();
      if (softRightPressed) {
        clearInput();
        menuSelection = 0;
        firePressed = true;
      }
      if (softLeftPressed || firePressed || key5Pressed) {
        clearInput();
        switch (menuIds[menuSelection]) {
          case 6:
            if (!active) {
              active = true;
              this.state = 1;
              playEffect(stage == 44 ? 4 : effectType != 7 && effectType != 9 ? 5 : 6);
            } else if (this.state == 1) {
              stopEffect();
              this.state = 2;
              updateSubComponent(8);
            } else {
              active = false;
              this.state = 1;
            }
            // The sound state is stored in savedData[3]. Labels 12, 13 and 14 show on, the second
            // state, and off.
            savedData[3] = this.state;
            setItemLabel(menuSelection, new StringBuffer().append(getMessage(11)).append(": ")
                .append(getMessage(active ? this.state == 1 ? 12 : 13 : 14)).toString());
            break;
          case 8:
            if (stage == 11) {
              int i;
              if (gameMode == 49 && campaignMode) {
                selectedMenuIndex = level / 10 - 4;
                i = 49;
              } else {
                selectedMenuIndex = gameMode == 35 ? 35 : 12;
                i = 8;
              }
              String text = getMessage(150);
              // Drops the first character. Outside mode 33 the text is cut at the first backslash
              // (92).
              showDialog(text.substring(1, gameMode == 33 ? text.length() : text.indexOf(92)), getMessage(1), getMessage(2), i, 19, false);
            } else {
              screenId = 44;
              pendingFlags += 1048576;
              openPanelNext();
            }
            break;
          case 11:
            showPanel(menuAction != -1 ? 3 : gameMode == 49 && !campaignMode ? 129 : -1, 47, -1, false);
            playEffect(effectType != 7 && effectType != 9 ? 5 : 6);
            screenId = 11;
            break;
          case 14:
            openPanel(14);
            break;
          case 44:
            showPanel(!compactMode ? -1 : gameMode == 49 ? 129 : 154, 47, -1, false);
            screenId = 44;
            break;
          case 51:
            showDialog(getMessage(205), getMessage(1), getMessage(2), 51, 19, false);
            break;
          default:
            break;
        }
      }
    } else if (screenId == 1) {
      if (step == 0) {
        labelImage = loadImage("L2");
        String demo = midlet.getAppProperty("HO-Demo");
        // Enabled when the property is absent or does not equal the fixed string.
        altLabelEnabled = demo == null || demo.compareTo("3BG4DF5DR143") != 0;
        String langList;
        if ((langList = midlet.getAppProperty("HO-LangList")) != null && langList.length() != 0) {
          for (int i = 0; i < localeCodes.length; i++) {
            // Locales not in the list are dropped. Index 0 is also kept when the list names
            // "en-US".
            if (langList.indexOf(localeCodes[i]) == -1 && (i > 0 || langList.indexOf("en-US") == -1)) {
              localeCodes[i] = null;
            }
          }
        }
        String url;
        // A first locale without a URL property falls back to "en-US".
        if (localeCodes[0] != null && ((url = midlet.getAppProperty(new StringBuffer().append("HO-URL-")
            .append(localeCodes[0]).toString())) == null || url.length() == 0)) {
          localeCodes[0] = "en-US";
        }
        // savedData[1] stays 0 until a language is chosen. Until then the first remaining locale
        // is used, or the array length if none remain.
        if (savedData[1] == 0) {
          languageIndex = 0;
          if (localeCodes[languageIndex] == null) {
            languageIndex = 0;
            while (languageIndex < localeCodes.length && localeCodes[languageIndex] == null) {
              languageIndex++;
            }
          }
        } else {
          languageIndex = savedData[2];
        }
        if (savedData[0] == 0) {
          savedData[0] = 1;
          // 1073741824 is bit 30, the flipped flag read below, so flipped starts on.
          savedData[8] = 1073741824;
        }
        selectedMenuIndex = 12;
        flipped = (savedData[8] & 0x40000000) != 0;
      }
      if (step == 1) {
        loadResources();
      }
      if (step == 2) {
        loadLanguage(true);
      }
      if (step == 3) {
        menuIds = new int[25];
        DataReader reader = openData("C");
        backgroundColor3 = reader.readInt();
        frameColorTop = reader.readInt();
        separatorColor = reader.readInt();
        frameColorBottom = reader.readInt();
        backgroundColor = reader.readInt();
        accentColor = reader.readInt();
        borderColor = reader.readInt();
        accentColor2 = reader.readInt();
        backgroundColor2 = reader.readInt();
        showPanel(-1, -1, -1, false);
        textBaseY = largeLineHeight + 16;
        bottomMargin = 18;
        marginX = 16;
      }
      if (step == 4) {
        DataReader reader = openData("FPG");
        statsA = new int[25];
        statsB = new int[25];
        bonusPacked = new int[25];
        categoryCodes = new byte[25];
        for (int i = 0; i < 25; i++) {
          statsA[i] = reader.readWord();
          statsB[i] = reader.readWord();
          bonusPacked[i] = reader.readInt();
          categoryCodes[i] = reader.readByte();
        }
        priceTable = new int[11];
        for (int i = 0; i < 11; i++) {
          priceTable[i] = reader.readInt();
        }
        matchupTable = new short[16];
        for (int i = 0; i < 16; i++) {
          matchupTable[i] = reader.readShort();
        }
        rawCosts = new int[6];
        tierCodes = new byte[6];
        for (int i = 0; i < 6; i++) {
          rawCosts[i] = reader.readWord();
          tierCodes[i] = reader.readByte();
        }
      }
      if (step == 5) {
        effects = new Effect[7];
        effects[0] = loadEffect("MMENU");
        effects[1] = loadEffect("MGOOD");
        effects[2] = loadEffect("MNEUT");
        effects[3] = loadEffect("MEVIL");
        effects[4] = loadEffect("MMAP");
        effects[6] = loadEffect("MFIGHT");
        effects[5] = loadEffect("MGAME");
      }
      if (step == 6) {
        this.subComponents = new SubComponent[11];
        soundPlayer = new SoundPlayer();
      }
      if (step == 7 || step == 8 || step == 9) {
        // Each of the three steps loads a third of the eleven components
        int from = 11 * (step - 7) / 3;
        int to = 11 * (step - 6) / 3;
        for (int i2 = from; i2 < to; i2++) {
          DataReader reader;
          if ((reader = openData(new StringBuffer().append("W").append(i2).toString())) != null) {
            SubComponent[] subComponents = this.subComponents;
            byte[] bytes = soundPlayer.readBytes(reader.data);
            subComponents[i2] = new SubComponent(this, bytes);
          }
        }
      }
      if (step == 10) {
        soundPlayer = null;
      }
      if (step == 12) {
        enterScreen(4);
      }
      step++;
    } else if (screenId == 2) {
      int previous = menuSelection;
      moveSelection();
      if (previous != menuSelection) {
        // Each language has four labels. Entries 2 and 3 are the texts shown, for example language
        // 1 uses labels 6 and 7.
        int i1 = (menuIds[menuSelection] << 2) + 2;
        bottomText = labels[i1];
        if (textSize != -1) {
          rightText = labels[i1 + 1];
        }
      }
      if (softLeftPressed || firePressed || key5Pressed) {
        inTransition = true;
        languageIndex = menuIds[menuSelection];
        savedData[1] = 1;
        savedData[2] = languageIndex;
        applyChanges();
        loadLanguage(false);
        // textSize -1 marks the first language choice at start-up. Otherwise a soft-right press is
        // faked so the block below returns to options.
        if (textSize == -1) {
          selectedMenuIndex = 12;
          enterScreen(6);
        } else {
          softRightPressed = true;
        }
        textSize = languageIndex;
      }
      if (textSize != -1 && softRightPressed) {
        languageIndex = textSize;
        selectedMenuIndex = 2;
        inTransition = true;
        enterScreen(9);
      }
    } else if (screenId == 3) {
      gauge.update();
      if (frameTick > 50) {
        textSize = -1;
        int count = 0;
        for (int i1 = 0; i1 < localeCodes.length; i1++) {
          if (localeCodes[i1] != null) {
            count++;
          }
        }
        // The language screen appears only when more than one locale remains.
        if (count > 1) {
          enterScreen(2);
        } else {
          enterScreen(6);
        }
      }
    } else if (screenId == 4) {
      if (frameTick > 50) {
        enterScreen(3);
      }
    } else if (screenId == 6) {
      if (softRightPressed | softLeftPressed | key5Pressed | firePressed) {
        // Soft-right or fire leaves active false; soft-left or 5 alone sets it true.
        active = !(softRightPressed | firePressed);
        inTransition = true;
        enterScreen(5);
      }
    } else if (screenId == 5) {
      if (anyKeyPressed) {
        inTransition = true;
        enterScreen(8);
      }
    } else if (screenId == 7) {
      if (frameTick > 4) {
        enterScreen(savedState);
      }
    } else if (screenId == 62) {
      if (step == 0) {
        mapFile = new FontBox(this);
        mapFile.load("MAP", loadImage("MAP"));
        mapWidth = mapFile.getFrameWidth(0);
        mapHeight = mapFile.getFrameHeight(0);
      }
      if (step == 1) {
        hintImage = loadImage("YY");
        panelImage = loadImage("PT");
      }
      if (step == 2) {
        normalSprites = new FontBox(this);
        normalSprites.load("UT", loadImage("UT"));
      }
      if (step == 3) {
        buildingFile = new FontBox(this);
        buildingFile.load("BU", loadImage("BU"));
      }
      if (step == 4) {
        if (variant != 8) {
          iconImage = loadImage("BSSM");
        }
        tabImage = loadImage("BS");
        scrollImage = loadImage("MB");
        tabImageSelected = loadImage("TB");
      }
      if (step == 5) {
        digitSheet = loadImage("FL");
        titleImage = loadImage("MAPB");
        cursorImage = loadImage("MCUR");
      }
      if (step == 6) {
        enterScreen(44);
      }
      step++;
    } else if (screenId == 44) {
      // variant 10 delays opening the panel by four frames, then restores the previous variant
      // from rank.
      if (variant == 10 && frameTick > 4) {
        variant = rank;
        startAction(selectedMenuIndex);
        if (gameMode == 49 && hintLevel == 0) {
          showMessage(42, null, null, false);
        }
        return;
      }
      int i = 0;
      int oldScrollX = cursorX;
      int oldScrollY = cursorY;
      if (variant == 8) {
        if (firePressed | key5Pressed) {
          clearInput();
          // Jumps to the end of the roll animation. For 3 rolls, animFrame becomes 25; the next
          // tick makes it 26 ≥ 24 and finishes.
          animFrame = 8 * rolls.length + 1;
        }
        // Multiples of 8 are the drop phase of roll animFrame / 8. Rolls of 0 are skipped.
        if (animFrame % 8 == 0) {
          cursorY2 += (screenHeight >> 4) + (screenHeight >> 5);
          if (cursorY2 > cursorY + yPositions[startValues[playerSide] & 0xff] - buildingFile.getFrameHeight(11)) {
            updateSubComponent(8);
            while (animFrame / 8 + 1 < rolls.length && rolls[animFrame / 8 + 1] == 0) {
              animFrame += 8;
            }
            animFrame++;
            cursorY2 = -iconImage.getHeight() / 7;
          }
        } else {
          animFrame++;
          if (animFrame >= 8 * rolls.length) {
            animFrame = 0;
            iconImage = loadImage("BSSM");
            variant = 0;
            blinkTick = 24;
            rolls = null;
          }
        }
      } else if (bonusSlots != null) {
        // The bonus animation lasts 20 + (n - 1) * 12 + 6 steps, for example 50 for three slots.
        // It advances half as fast in compact mode.
        animFrame += !compactMode ? 2 : 1;
        if (animFrame >= 20 + (bonusSlots.length - 1) * 12 + 6) {
          bonusSlots = null;
          changeEntries = null;
          if (variant == 9) {
            variant = 0;
            openPanelNext();
          }
          return;
        }
      }
      if (variant != 6 && variant != 7) {
        if (variant <= 1) {
          if (pendingFlags != 0 && bonusSlots == null) {
            openPanelNext();
          }
          int oldX = cursorX3;
          int oldY = cursorY3;
          int flagSet = 0;
          if (compactMode) {
            if (gameMode == 49 && hintLevel != 4) {
              if (hintLevel != 4) {
                int flag = 0;
                if (level == 10) {
                  if (hintLevel == 0) {
                    if (settleCursor(12)) {
                      flag = 1;
                    }
                  } else if (hintLevel == 3 && settleCursor(lastSlot)) {
                    flag = 1;
                  }
                } else if (level == 20 || level == 30 || level == 40) {
                  if (hintLevel == 1) {
                    if (settleCursor(level != 20 && level == 30 ? 19 : 17)) {
                      if (blinkCount == 50) {
                        flag = 1;
                      } else if (blinkCount > 75) {
                        showMessage(31 + level + 3, null, null, false);
                      }
                    }
                  } else if (hintLevel == 3 && settleCursor(level == 20 ? 18 : level == 30 ? 16 : 20)) {
                    flag = 1;
                    blinkCount = 0;
                  }
                }
                // Sets key5Pressed to fake a confirm press, so the scripted step runs through the
                // normal input path.
                if (flag != 0) {
                  clearInput();
                  flagSet = 1;
                  key5Pressed = true;
                }
              }
            } else {
              if (scrollKeyHeld && variant <= 1) {
                rank = variant;
                variant = 5;
                hoverUnit = -1;
                clearInput();
                scrollKeyHeld = true;
              }
              if (leftPressed | key4Pressed | upLeftPressed | downLeftPressed) {
                cursorX3 -= 4;
              }
              if (rightPressed | key6Pressed | upRightPressed | downRightPressed) {
                cursorX3 += 4;
              }
              if (upPressed | key2Pressed | upLeftPressed | upRightPressed) {
                cursorY3 -= 4;
              }
              if (downPressed | key8Pressed | downLeftPressed | downRightPressed) {
                cursorY3 += 4;
              }
            }
            // Near an edge (within 32 pixels, or 64 on the right and bottom) the map scrolls 8
            // pixels and the cursor stays put. At the map limit the cursor moves instead, and the
            // scroll overshoot is undone by clampScroll below.
            if (cursorX3 < oldX) {
              if (cursorX3 < 32) {
                cursorX += 8;
                if (cursorX < 0) {
                  cursorX3 = oldX;
                }
                if (cursorX3 < 0) {
                  cursorX3 = 0;
                }
              }
            } else if (cursorX3 > oldX && cursorX3 > screenWidth - 64) {
              cursorX -= 8;
              if (cursorX > -(mapWidth - screenWidth)) {
                cursorX3 = oldX;
              }
              // The cursor stays at least 4 pixels inside the right edge.
              if (cursorX3 >= screenWidth - 4) {
                cursorX3 = screenWidth - 4 - 1;
              }
            }
            if (cursorY3 < oldY) {
              if (cursorY3 < 32) {
                cursorY += 8;
                if (cursorY < 0) {
                  cursorY3 = oldY;
                }
                if (cursorY3 < 0) {
                  cursorY3 = 0;
                }
              }
            } else if (cursorY3 > oldY && cursorY3 > screenHeight - 64) {
              cursorY -= 8;
              if (cursorY > -(mapHeight - screenHeight)) {
                cursorY3 = oldY;
              }
              if (cursorY3 >= screenHeight - 4) {
                cursorY3 = screenHeight - 4 - 1;
              }
            }
            if (variant != 5
                && (cursorX3 != oldX || cursorY3 != oldY || cursorX != oldScrollX || cursorY != oldScrollY || frameTick <= 25)) {
              // Screen position minus the scroll offset gives map coordinates.
              int dx = cursorX3 - cursorX;
              int dy = cursorY3 - cursorY;
              focusUnit = -1;
              hoverUnit = -1;
              int findFocus = 1;
              int findHover = 1;
              // On this screen itemXs, itemYs, itemWidths2 and itemDelays hold per-node bounding
              // boxes, used as a quick test before mapFile.contains. The scan stops once both the
              // focus and the hover node are found.
              for (byte node = 0; node < 41 && (findFocus | findHover) != 0; node++) {
                if (findFocus != 0 && dx <= itemWidths2[node] && dy <= itemDelays[node] && dx >= itemXs[node] && dy >= itemYs[node]
                    && mapFile.contains(node, dx, dy)) {
                  focusUnit = node;
                  findFocus = 0;
                }
                if (findHover != 0 && cards[node] != null) {
                  // A unit's hit box is centred on the node x and extends upward from the node y
                  // by the sprite height. The sprite frame is kind - 6.
                  int half = normalSprites.getFrameWidth(cards[node].kind - 6) >> 1;
                  if (dx >= xPositions[node] - half && dx < xPositions[node] + half
                      && dy >= yPositions[node] - normalSprites.getFrameHeight(cards[node].kind - 6) && dy < yPositions[node]) {
                    hoverUnit = node;
                    findHover = 0;
                  }
                }
              }
            }
            // In mode 49 map input acts only on soft-left, at hint level 4, or when a press was
            // faked above.
            if (variant != 3 && (gameMode != 49 || softLeftPressed || hintLevel == 4 || flagSet != 0)) {
              if (key5Pressed | firePressed) {
                clearInput();
                if (variant == 0) {
                  if (hoverUnit != -1 && cards[hoverUnit].owner == playerSide) {
                    if (cards[hoverUnit].moveState == 0) {
                      cardLevels = pickTargets(hoverUnit, false, cards[hoverUnit]);
                      variant = 1;
                      if (flagSet != 0 && hintLevel == 20) {
                        lastSlot = 18;
                      }
                    }
                  } else if (focusUnit != -1 && cardFlags[focusUnit] == playerSide && typeCodes[focusUnit] == 11 && cardFlags[focusUnit] == playerSide
                      && (gameMode != 49 || level == 10)) {
                    clearInput();
                    lastIndex = focusUnit;
                    rank = variant;
                    selectedMenuIndex = 43;
                    variant = 10;
                    frameTick = 0;
                    showPanel(-1, -1, 8, true);
                    return;
                  }
                } else if (variant == 1) {
                  if (stage == 44) {
                    variant = 0;
                  }
                  if (focusUnit != -1) {
                    for (int i2 = 0; i2 < cardLevels.length; i2++) {
                      if (focusUnit == cardLevels[i2]) {
                        lastSlot = cardLevels[i2];
                        if (stage == 44) {
                          selectedCard = cards[lastIndex];
                        }
                        if (cards[lastSlot] != null && cards[lastSlot].owner == playerSide) {
                          int mergeResult;
                          String text;
                          if ((mergeResult = cards[lastSlot].checkMerge(selectedCard)) == 0) {
                            menuAction = 25;
                            text = getMessage(125);
                          } else {
                            menuAction = 26;
                            String choicesText;
                            // The two merge texts are separated by '*'. Result 1 uses the first.
                            int indexOf = (choicesText = getMessage(158)).indexOf(42);
                            if (mergeResult == 1) {
                              text = choicesText.substring(0, indexOf);
                            } else {
                              text = choicesText.substring(indexOf + 1);
                            }
                          }
                          showMessage(menuAction, null, text, menuAction == 25);
                        }
                        if (variant != 3) {
                          startMove(lastIndex, lastSlot, stage == 43);
                        }
                        break;
                      }
                    }
                  }
                }
              } else if (softLeftPressed) {
                clearInput();
                if (gameMode == 49) {
                  showMessage(31 + level + 5, null, null, false);
                  softLeftPressed = true;
                } else {
                  String text = getMessage(114);
                  updateOptionFlags();
                  if ((optionFlags & 1) == 0) {
                    // Without option bit 0 the text is cut at the first backslash.
                    text = text.substring(0, text.indexOf(92));
                  }
                  showMessage(22, null, text, true);
                }
              } else if (infoKeyPressed && (hoverUnit != -1 || focusUnit != -1 && typeCodes[focusUnit] != -1)) {
                infoKeyPressed = false;
                rank = variant;
                selectedMenuIndex = 44;
                variant = 10;
                frameTick = 0;
                showPanel(-1, -1, 8, true);
              }
            }
          } else if (--blinkCount < 0 && bonusSlots == null) {
            // Computer-controlled side takes its turn
            blinkCount = 2;
            int[] strengths = new int[4];
            int[] totals = new int[4];
            for (byte node = 0; node < 41; node++) {
              if (cards[node] != null && cards[node].owner != -1) {
                totals[cards[node].owner] += cards[node].total;
                strengths[cards[node].owner] += cards[node].strength();
              }
            }
            // count is 1 plus the number of sides that are strictly stronger. count == 1 means no
            // side outranks this one; ties do not count.
            int count = 1;
            for (byte side = 0; side < 4; side++) {
              if (strengths[side] > strengths[playerSide]) {
                count++;
              }
            }
            // startValues packs up to three start nodes, one per byte with the lowest byte first.
            // The count comes from the magnitude: below 256 means one node, below 65536 means two,
            // otherwise three.
            int bestSide = startValues[playerSide] & 0xff;
            int sideCount = startValues[playerSide] < 256 ? 1 : startValues[playerSide] < 65536 ? 2 : 3;
            int bestScore = -1;
            for (int i6 = 0; i6 < sideCount; i6++) {
              int start = startValues[playerSide] >> (i6 << 3) & 0xff;
              int score = 0;
              for (int i9 = 0; i9 < 41; i9++) {
                if (cards[i9] != null && cards[i9].owner != playerSide && cards[i9].owner != -1) {
                  int dist;
                  if ((dist = distance(start, i9)) == 0) {
                    dist = 1;
                  }
                  // Each enemy adds a threat of strength * 256 / distance when within 7 steps, and
                  // a flat 1280 / distance otherwise. For example, strength 30 at distance 3 adds
                  // 7680 / 3 = 2560. A distance of 0 is raised to 1 so the division cannot fail.
                  score += (dist <= 7 ? cards[i9].strength() << 8 : 1280) / dist;
                }
              }
              // Equal scores are settled by a random roll, so the chosen start node is not always
              // the first one tested.
              if (score > bestScore || score == bestScore && randomInt(100) < 50) {
                bestSide = start;
                bestScore = score;
              }
            }
            // Shifts the best threat back down by 8 to undo the * 256 scaling used in the score.
            int bestScoreShift = bestScore >> 8;
            byte[] neighbors = pickTargets(bestSide, true, null);
            int ownNearby = 0;
            for (int i8 = 0; i8 < neighbors.length; i8++) {
              if (cards[neighbors[i8]] != null && cards[neighbors[i8]].owner == playerSide) {
                ownNearby += cards[neighbors[i8]].strength();
              }
            }
            // 25 is a marker meaning the recruiting branch did not run this tick. It is checked
            // again where no move was made.
            int chosenKind = 25;
            if (pendingFlags == 0 && randomInt(100) > 60 && bonusSlots == null) {
              variant = 1;
              blinkCount = 0;
            }
            if (variant == 0) {
              int[] typeTotals = new int[11];
              for (int i9 = 0; i9 < 41; i9++) {
                if (cards[i9] != null && cards[i9].owner == playerSide) {
                  for (int i10 = 0; i10 < cards[i9].unitTypes.length; i10++) {
                    int i11;
                    // Unit types 14 and up map to indices 0 to 10 of typeTotals. Lower types are
                    // not tallied.
                    if ((i11 = cards[i9].unitTypes[i10] - 14) >= 0) {
                      typeTotals[i11] += cards[i9].unitCounts[0];
                    }
                  }
                }
              }
              int i9 = 0;
              int bestValue = -1;
              byte bestCount = -1;
              int bestType = -1;
              for (int i12 = 0; i12 < 11; i12++) {
                int cap = computeLevelCap(i12);
                int found = 0;
                if (cap > 0) {
                  selectedCard = new Card(i12 + 14, cap, playerSide);
                  // The trial card is shrunk one unit at a time until some target accepts it. The
                  // loop stops when removeUnit reports the card empty, which the callers elsewhere
                  // treat as a true result.
                  do {
                    cardLevels = pickTargets(bestSide, true, selectedCard);
                    if (cardLevels.length > 0) {
                      found = 1;
                      break;
                    }
                  } while (!selectedCard.removeUnit(i12 + 14, null));
                }
                if (found != 0) {
                  byte total = selectedCard.total;
                  int value;
                  // The value is strength / 12. It is halved when this type is already more common
                  // among own cards than the current best type, which spreads recruiting across
                  // types.
                  if ((value = selectedCard.strength() / 12 >> (bestType != -1 && typeTotals[i12] > typeTotals[bestType] ? 1 : 0)) > bestValue
                      || value == bestValue && randomInt(100) < 60) {
                    bestType = i12;
                    bestValue = value;
                    bestCount = total;
                  }
                }
              }
              chosenKind = -1;
              if (bestType != -1 && (bestType >= 4 || bestScoreShift >= rankScores[codeMap[playerSide]] << 4 || count != 1
                  || ownNearby == 0 && bestScoreShift <= rankScores[codeMap[playerSide]] << 1
                  || bestScoreShift > (rankScores[codeMap[playerSide]] << 1) + ownNearby && strengths[playerSide] < 3000 || level < 3
                  || bestValue > 240 && totals[playerSide] < 50 || totals[playerSide] < 10
                  || count == 4 && bestType > 4 && strengths[playerSide] < 5000)) {
                chosenKind = bestType + 14;
              }
              if (chosenKind != -1) {
                // With more than one unit available, only a random part of bestCount is recruited.
                // The full count is restored below when the target is hostile or an empty node of
                // type 4 to 9.
                int size = bestCount;
                if (bestCount > 1) {
                  size -= randomInt(size);
                }
                selectedCard = new Card(chosenKind, size, playerSide);
                byte pick = -1;
                cardLevels = pickTargets(bestSide, true, selectedCard);
                byte b3 = 0;
                while (b3 < cardLevels.length) {
                  if (cards[cardLevels[b3]] == null || cards[cardLevels[b3]].owner == playerSide) {
                    b3++;
                    continue;
                  }
                  int power = selectedCard.strength();
                  if (cards[cardLevels[b3]].owner != -1 || power > cards[cardLevels[b3]].strength()) {
                    if (cardLevels[0] == bestSide && cards[cardLevels[0]] != null) {
                      pick = 0;
                    } else if (cards[bestSide] == null || cards[bestSide].strength() < power) {
                      pick = b3;
                    }
                  }
                  break;
                }
                if (pick == -1) {
                  byte[] bestIndex = new byte[3];
                  int[] bestDistance = new int[3];
                  for (byte b4 = 0; b4 <= 2; b4++) {
                    // 82 is the starting "no candidate yet" distance. Any real candidate with a
                    // lower score replaces it.
                    bestDistance[b4] = 82;
                    bestIndex[b4] = -1;
                  }
                  for (byte b4 = 0; b4 < cardLevels.length; b4++) {
                    assignSlots(cardLevels[b4]);
                    for (byte b5 = 0; b5 <= 2; b5++) {
                      if (bestScores[b5] < bestDistance[b5]) {
                        bestDistance[b5] = bestScores[b5];
                        bestIndex[b5] = b4;
                      }
                    }
                  }
                  // Candidates are tried in order of preference: slot 2 if it is at least as close
                  // as slot 0, then an empty slot 0, then slot 1.
                  if (bestIndex[2] != -1 && bestDistance[2] <= bestDistance[0]) {
                    pick = bestIndex[2];
                  } else if (bestIndex[0] != -1 && cards[cardLevels[bestIndex[0]]] == null) {
                    pick = bestIndex[0];
                  } else {
                    pick = bestIndex[1];
                  }
                }
                byte target = cardLevels[pick];
                if (size < bestCount && (cards[target] != null && cards[target].owner != playerSide
                    || cards[target] == null && typeCodes[target] >= 4 && typeCodes[target] <= 9)) {
                  selectedCard = new Card(chosenKind, bestCount, playerSide);
                }
                startMove((byte) bestSide, target, true);
              } else {
                selectedCard = null;
                blinkCount = -1;
                variant = 1;
              }
            }
            if (variant == 1) {
              byte choice = -1;
              byte node = 0;
              while (true) {
                if (node < 41) {
                  if (cards[node] == null || cards[node].owner != playerSide || cards[node].moveState != 0) {
                    node++;
                    continue;
                  }
                  choice = -1;
                  cardLevels = pickTargets(node, false, cards[node]);
                  if (cardLevels.length <= 0) {
                    node++;
                    continue;
                  }
                  assignSlots(node);
                  // A target equal to bestSlots[3] is dropped when the threat is low, which frees
                  // the unit for other goals.
                  if (cards[node].target == bestSlots[3] && bestScoreShift < (rankScores[codeMap[playerSide]] >> 1) / 7) {
                    cards[node].target = -1;
                  }
                  // power is scaled by 120 against unscaled enemy strength. Later tests use their
                  // own factors (100, 80, 50) against the same power.
                  int power = cards[node].strength() * 120;
                  for (byte b3 = 0; b3 < cardLevels.length; b3++) {
                    if (cards[cardLevels[b3]] != null && cards[cardLevels[b3]].owner != playerSide
                        && (cards[node].target != bestSlots[1] || cards[node].target == cardLevels[b3])
                        && power > cards[cardLevels[b3]].strength()) {
                      choice = b3;
                    }
                  }
                  if (choice == -1 && bestScoreShift > rankScores[codeMap[playerSide]] && power > ownNearby
                      && (cards[bestSide] == null || cards[node].checkMerge(cards[bestSide]) == 0)) {
                    cards[node].target = (byte) bestSide;
                  }
                  if (cards[node].target == -1 || typeCodes[cards[node].target] != bestSlots[4] && typeCodes[cards[node].target] != bestSlots[1]) {
                    if (power <= rankScores[cardFlags[bestSlots[1]]] * 50 && bestScores[1] > 7) {
                      if (bestSlots[4] != -1 && bestScores[0] * 150 > bestScores[4] * 100) {
                        int i10;
                        for (i10 = 0; i10 < 8 && typeCodes[bestSlots[4]] != slotTypes[i10]; i10++) {
                        }
                        if (power > rankScores[i10] * 80) {
                          cards[node].target = bestSlots[4];
                        }
                      }
                    } else {
                      cards[node].target = bestSlots[1];
                    }
                    if (cards[node].target == -1) {
                      // A unit counts as in range within 7 steps, or 14 steps when this side is
                      // stronger than the owner of that unit.
                      if (bestSlots[0] != -1 && bestScores[0] <= 7 << (strengths[playerSide] > strengths[cards[bestSlots[0]].owner] ? 1 : 0)) {
                        // Attack only when strength * 120 exceeds enemy strength * 100, i.e. when
                        // own strength is above five sixths of the enemy's. For example, 10
                        // against 11 gives 1200 > 1100.
                        if (power > cards[bestSlots[0]].strength() * 100) {
                          cards[node].target = bestSlots[0];
                        } else {
                          int dist;
                          int i10 = dist = distance(bestSlots[0], bestSlots[3]);
                          // moveState 50 marks a unit that stays put. Any other value is added to
                          // the node index to predict where the unit is heading, and the distance
                          // after that move is compared.
                          if (cards[bestSlots[0]].moveState != 50) {
                            i10 = distance(bestSlots[0] + cards[bestSlots[0]].moveState, bestSlots[3]);
                          }
                          if (dist < 7 && dist <= i10) {
                            cards[node].target = bestSlots[3];
                          }
                        }
                      }
                      if (cards[node].target == -1) {
                        if (bestSlots[5] != -1 && totals[playerSide] > 10) {
                          cards[node].target = bestSlots[5];
                        } else {
                          cards[node].target = bestSlots[2];
                        }
                      }
                    }
                  }
                  // A unit that has reached its target is parked with moveState 50 and loses its
                  // target.
                  if (cards[node].target == node) {
                    cards[node].moveState = 50;
                    cards[node].target = -1;
                    node++;
                    continue;
                  }
                  if (cards[node].target == -1) {
                    node++;
                    continue;
                  }
                  // With no attack chosen, step to the reachable node closest to the target.
                  if (choice == -1) {
                    bestScores[0] = 82;
                    for (byte b3 = 0; b3 < cardLevels.length; b3++) {
                      int dist;
                      if ((dist = distance(cards[node].target, cardLevels[b3])) < bestScores[0]) {
                        bestScores[0] = dist;
                        choice = b3;
                      }
                    }
                  }
                  selectedCard = cards[node];
                  startMove(node, cardLevels[choice], false);
                }
                // If no unit moved and recruiting did not run this tick, go back to recruiting.
                // Otherwise the computer's turn ends.
                if (choice == -1) {
                  if (chosenKind == 25) {
                    variant = 0;
                    break;
                  }
                  endTurn();
                  return;
                }
                break;
              }
            }
          }
        } else if (variant == 2) {
          if (animTick <= -2) {
            if (animTick == -2) {
              // The arrival tolerance is half a step plus one, in 1/256 pixel units, for either
              // sign of step. For a step of 600 or -600 the tolerance is 301.
              int i1 = (textX > 0 ? 1 : -1) * (textX >> 1) + 1;
              int i2 = (scrollY > 0 ? 1 : -1) * (scrollY >> 1) + 1;
              if (cursorX2 <= (xPositions[lastSlot] << 8) + i1 && cursorX2 >= (xPositions[lastSlot] << 8) - i1 && cursorY2 <= (yPositions[lastSlot] << 8) + i2
                  && cursorY2 >= (yPositions[lastSlot] << 8) - i2) {
                // Snap exactly onto the node once within tolerance, so rounding never leaves the
                // marker off-centre.
                cursorX2 = xPositions[lastSlot] << 8;
                cursorY2 = yPositions[lastSlot] << 8;
                animTick = 20;
                if (stage == 43) {
                  selectedIndex = selectedCard.kind - 14;
                }
                if (cards[lastSlot] == null && (typeCodes[lastSlot] == -1 || typeCodes[lastSlot] == 11 && cardFlags[lastSlot] == playerSide
                    || typeCodes[lastSlot] == 10 || gameMode == 49)) {
                  cards[lastSlot] = selectedCard;
                  selectedCard = null;
                  cardFlags[lastSlot] = cards[lastSlot].owner;
                  cooldown = 1000000;
                  i = 1;
                } else if (typeCodes[lastSlot] == 0 && typeCodes[lastSlot] == 0) {
                  int i3 = -1;
                  // Entering a type-0 node costs every unit of type 24. The card is dropped if
                  // that empties it; otherwise it is adjusted by -5 per unit lost. For example, 3
                  // lost gives -15.
                  for (int i4 = 0; i4 < selectedCard.unitTypes.length; i4++) {
                    if (selectedCard.unitTypes[i4] == 24) {
                      i3 = i4;
                      break;
                    }
                  }
                  if (i3 != -1) {
                    byte lost = selectedCard.unitCounts[i3];
                    for (int i4 = 0; i4 < lost; i4++) {
                      if (selectedCard.removeUnit(24, null)) {
                        selectedCard = null;
                        break;
                      }
                    }
                    if (selectedCard != null) {
                      selectedCard.adjust(lost * -5, lastSlot);
                    }
                  }
                }
                if (cards[lastSlot] != null && selectedCard != null && cards[lastSlot].owner == playerSide) {
                  // Merging happens when animTick reaches -15. Starting at -15 merges on the next
                  // tick. Starting at -3, used when a unit moves back onto its own start node,
                  // waits 12 ticks first.
                  animTick = lastIndex == lastSlot ? -3 : -15;
                }
              } else {
                if (cursorX2 > (xPositions[lastSlot] << 8) + i1 || cursorX2 < (xPositions[lastSlot] << 8) - i1) {
                  cursorX2 += textX;
                }
                if (cursorY2 > (yPositions[lastSlot] << 8) + i2 || cursorY2 < (yPositions[lastSlot] << 8) - i2) {
                  cursorY2 += scrollY;
                }
              }
            } else {
              animTick--;
              if (animTick <= -15) {
                int merged = cards[lastSlot].merge(selectedCard);
                cards[lastSlot].adjust(merged, lastSlot);
                selectedCard = null;
                animTick = 20;
              }
            }
          } else {
            // While bonus slots are animating, animTick is held at 0 so the result dialog waits
            // for them.
            if (bonusSlots == null) {
              animTick--;
            } else {
              animTick = 0;
            }
            if (animTick <= -1) {
              rank = 0;
              int flags = savedData[12];
              blinkOn = true;
              if (selectedCard != null || gameMode == 49) {
                stage = 44;
              }
              if (selectedCard == null) {
                if (gameMode == 49) {
                  if (hintLevel == 4) {
                    hintLevel = 5;
                  } else {
                    if (level == 20) {
                      cards[lastSlot].moveState = 0;
                    } else if (level == 30) {
                      int kind = 14 + randomInt(11);
                      cards[19] = new Card(kind, 1, 1);
                      cards[19].merge(new Card(6, 1, -1));
                      cooldown = 1000000;
                      drawScrollingGround();
                    }
                    hintLevel = 4;
                  }
                  // Message id is 31 + level + hintLevel, for example level 20 at hint level 4
                  // gives 55.
                  showMessage(31 + level + hintLevel, null, null, false);
                } else if (typeCodes[lastSlot] == 10 && cards[lastSlot].moveState != 50) {
                  addValueChange(playerSide, 100, 1, 1, lastSlot);
                }
                if (stage == 43) {
                  if ((optionFlags & 2) != 0) {
                    startAction(43);
                    animState = 1001001;
                  } else {
                    stage = 44;
                    showPanel(!compactMode ? -1 : gameMode == 49 ? 129 : 154, 47, -1, false);
                  }
                }
              } else if (cards[lastSlot] != null) {
                updateSubComponent(5);
                if (gameMode != 49) {
                  if (!compactMode && (cards[lastSlot].owner == -1 || sideCodes[cards[lastSlot].owner] == 0)) {
                    openEvent(27);
                    return;
                  }
                  if ((savedData[6] & 4) != 0) {
                    openEvent(27);
                    return;
                  }
                  showMessage(27, getMessage(199), buildTooltip(27, true), false);
                } else {
                  if (hintLevel == 4) {
                    hintLevel = 5;
                  } else {
                    hintLevel = 4;
                    cards[17] = new Card(17, 1, 1);
                  }
                  showMessage(31 + level + hintLevel, null, null, false);
                }
              } else if (typeCodes[lastSlot] == 11) {
                updateSubComponent(5);
                if (!compactMode && sideCodes[cardFlags[lastSlot]] == 0) {
                  openEvent(111);
                  return;
                }
                if ((savedData[6] & 4) != 0) {
                  openEvent(111);
                  return;
                }
                showMessage(111, getMessage(199), buildTooltip(111, true), false);
              } else if (typeCodes[lastSlot] != -1) {
                String name;
                String title = (name = getMessage(95 + typeCodes[lastSlot])).substring(0, name.indexOf(42));
                String text = getMessage(160 + typeCodes[lastSlot]);
                boolean confirm = false;
                int unvisited = 0;
                boolean withHint = false;
                int messageId = 100 + typeCodes[lastSlot];
                int bonusId = -1;
                // Cases 0 and 2 set confirm and then fall through into default on purpose.
                switch (typeCodes[lastSlot]) {
                  case 0:
                  case 2:
                    confirm = true;
                  default:
                    for (int i6 = 0; i6 < 8; i6++) {
                      if (slotTypes[i6] == typeCodes[lastSlot]) {
                        // Bit i6 of savedData[12] set means this slot type was already visited.
                        if ((unvisited = (flags & 1 << i6) == 0 ? 1 : 0) == 0) {
                          if (selectedCard.kind >= 14) {
                            bonusId = i6 + 6;
                          }
                          if (compactMode) {
                            if ((savedData[6] & 4) == 0) {
                              withHint = true;
                            }
                          }
                        }
                        break;
                      }
                    }
                    break;
                  case 1:
                    if (costs[playerSide] < 2000) {
                      messageId = 24;
                      unvisited = 1;
                      break;
                    }
                    confirm = true;
                    break;
                }
                int indexOf;
                // Message texts hold two variants separated by '*' (42): before it is the visited
                // variant, after it the unvisited one. For node type 8 the unvisited part is
                // further split at '/' (47), chosen by bit 8 (0x100).
                if ((indexOf = text.indexOf(42)) != -1) {
                  if (unvisited != 0) {
                    text = text.substring(indexOf + 1);
                    if (typeCodes[lastSlot] == 8) {
                      int slash = text.indexOf(47);
                      if ((flags & 0x100) == 0) {
                        text = text.substring(slash + 1);
                      } else {
                        text = text.substring(0, slash);
                      }
                    }
                  } else {
                    text = text.substring(0, indexOf);
                    if (bonusId != -1) {
                      String bonusName;
                      String bonusTitle = (bonusName = getMessage(bonusId + 70)).substring(0, bonusName.indexOf(42));
                      text = new StringBuffer().append(text).append("\\N")
                          .append(replaceFirst(getMessage(170), "<V>", bonusTitle)).toString();
                    }
                  }
                }
                if (unvisited == 0) {
                  text = new StringBuffer().append(text).append(buildTooltip(100 + typeCodes[lastSlot], withHint)).toString();
                }
                showMessage(messageId, title, text, confirm);
              }
              if (variant == 2) {
                variant = 0;
              }
            }
          }
        }
      } else if (frameTick >= 24) {
        variant = rank;
        rank = 0;
        if (variant == 6) {
          battleUnit = null;
        }
        // Values other than 0 and bit 21 alone mean other dialogs are still queued. In that case
        // the view is re-centred on the player's first start node.
        if (pendingFlags != 0 && pendingFlags != 2097152) {
          int start = startValues[playerSide] & 0xff;
          // Scroll offsets are negative map positions. For node x = 200 on a 176-wide screen,
          // cursorX = -(200 - 88) = -112.
          cursorX = -(xPositions[start] - (screenWidth >> 1));
          cursorY = -(yPositions[start] - (screenHeight >> 1));
          cooldown = 1000000;
          clampScroll();
        }
      }
      if (variant == 3) {
        int close = menuAction == -1 ? 1 : 0;
        boolean accepted = false;
        boolean declined = false;
        // In mode 49 the dialog accepts itself after 25 ticks, without input.
        if (gameMode == 49 && (menuAction < 29 || menuAction >= 100) && hintLevel != 4 && menuAction != 20) {
          if (++blinkCount > 25) {
            accepted = true;
            blinkCount = 0;
          }
        } else if (!compactMode && menuAction != 20 && menuAction != 27 && menuAction != 111) {
          switch (menuAction) {
            case 25:
              accepted = cards[lastSlot].checkMerge(selectedCard) == 0;
              break;
            case 101:
              {
                int allowed;
                if ((savedData[12] & 10 + playerSide) != 0) {
                  if ((savedData[14] >> (playerSide << 3) & 0xff) >= 2) {
                    allowed = 0;
                  } else {
                    allowed = 1;
                  }
                } else {
                  allowed = 1;
                }
                if (allowed != 0) {
                  // The price is 3000 for tier code 3, 4000 for tier code 2, and 6000 otherwise.
                  int price = tierCodes[codeMap[playerSide]] == 3 ? 3 : tierCodes[codeMap[playerSide]] == 2 ? 4 : 6;
                  accepted = costs[playerSide] >= price * 1000;
                }
                break;
              }
            default:
              accepted = true;
              break;
          }
          declined = !accepted;
        } else {
          accepted = softLeftPressed | firePressed | key5Pressed;
          declined = softRightPressed;
          headerPanel.update();
          if (accepted) {
            backImage = null;
            frameTick = 0;
          }
        }
        // Labelled block: `break dialog` in the decline path skips the shared cancel handling at
        // the end of the block.
        dialog: {
          if (accepted) {
            clearInput();
            frameTick = -1;
            if (menuAction < 22 && menuAction != -1) {
              // pendingFlags keeps one bit per queued menu action below 22, at bit 1 <<
              // menuAction. Accepting the action clears its bit here.
              pendingFlags -= 1 << menuAction;
            }
            switch (menuAction) {
              case 0:
                close = 1;
                break;
              case 20:
                endGame();
                inTransition = true;
                if (gameMode != 49) {
                  selectedMenuIndex = 12;
                } else if (campaignMode) {
                  selectedMenuIndex = 0;
                  enterScreen(49);
                  return;
                }
                enterScreen(8);
                return;
              case 22:
                stage = 44;
                endTurn();
                break;
              case 24:
                attackFlag = false;
                openEvent(101);
                break;
              case 25:
                showPanel(!compactMode ? -1 : gameMode == 49 ? 129 : 154, 47, -1, false);
                startMove(lastIndex, lastSlot, stage == 43);
                break;
              case 26:
                if (stage == 44) {
                  rank = 0;
                  cardLevels = null;
                } else {
                  rank = 1;
                }
                close = 1;
                break;
              default:
                if (menuAction != -1 && (menuAction < 29 || menuAction >= 100)) {
                  if (menuAction > 100 && menuAction < 110) {
                    int flags = savedData[12];
                    int unvisited = 0;
                    for (int i5 = 0; i5 < 8; i5++) {
                      if (slotTypes[i5] == typeCodes[lastSlot]) {
                        unvisited = (flags & 1 << i5) == 0 ? 1 : 0;
                        break;
                      }
                    }
                    if (unvisited != 0) {
                      cards[lastSlot] = selectedCard;
                      selectedCard = null;
                      cardFlags[lastSlot] = cards[lastSlot].owner;
                      i = 1;
                      cooldown = 1000000;
                      close = 1;
                      if (menuAction == 108 && (flags & 0x100) != 0) {
                        // Bit 8 is known to be set here, so subtracting 256 clears it exactly
                        // once.
                        savedData[12] = flags - 256;
                        applyChanges();
                        addValueChange(playerSide, 5000, 1, 1, lastSlot);
                      }
                    }
                  } else if (menuAction == 19) {
                    int flags = savedData[12];
                    int bit = 1 << 26 + playerSide;
                    if ((flags & bit) != 0) {
                      // The bit is tested just above, so subtracting it clears it without
                      // borrowing.
                      savedData[12] = flags - bit;
                      close = 1;
                    }
                  }
                  if (close != 0) {
                    break;
                  }
                  attackFlag = menuAction == 101;
                  openEvent(menuAction);
                  // openEvent may move to another screen. Processing continues here only when
                  // still on screen 44 in compact mode.
                  if (screenId != 44 || !compactMode) {
                    return;
                  }
                } else {
                  if (menuAction == 29) {
                    showMessage(35, null, null, false);
                    break;
                  }
                  if (menuAction == 30) {
                    showMessage(41, null, null, false);
                    break;
                  }
                  if (hintLevel == 5) {
                    // Advance the tutorial to its next stage
                    level += 10;
                    switch (level) {
                      case 10:
                        for (int i2 = 0; i2 < cardLevels.length; i2++) {
                          // Entries of 41 or more are nodes marked by adding 41. Subtracting 41
                          // recovers the node index.
                          cardFlags[cardLevels[i2] - (cardLevels[i2] < 41 ? 0 : 41)] = -1;
                        }
                        cardLevels = null;
                        cardFlags[startValues[1]] = playerSide;
                        showMessage(30, getMessage(171), getMessage(188), false);
                        break;
                      case 20:
                        {
                          byte[] nodes = pickTargets(12, false, null);
                          cards[12] = null;
                          for (int i2 = 0; i2 < nodes.length; i2++) {
                            cardFlags[nodes[i2]] = -1;
                            cards[nodes[i2]] = null;
                          }
                          cards[17] = new Card(14 + randomInt(11), 5, 1);
                          cardFlags[17] = 1;
                          break;
                        }
                      case 30:
                        {
                          cardFlags[17] = -1;
                          byte[] nodes = pickTargets(18, true, null);
                          for (int i2 = 0; i2 < nodes.length; i2++) {
                            cardFlags[nodes[i2]] = -1;
                            cards[nodes[i2]] = null;
                          }
                          byte[] enemyNodes = pickTargets(19, true, null);
                          for (int i2 = 0; i2 < enemyNodes.length; i2++) {
                            int kind;
                            int size;
                            switch (enemyNodes[i2]) {
                              case 16:
                                kind = 14 + randomInt(11);
                                size = 4;
                                break;
                              case 19:
                                kind = 14 + randomInt(11);
                                size = 1;
                                break;
                              case 21:
                                kind = 14 + randomInt(11);
                                size = 3;
                                break;
                              default:
                                kind = 7 + randomInt(7);
                                size = 1;
                                break;
                            }
                            cards[enemyNodes[i2]] = new Card(kind, size, 1);
                            cardFlags[enemyNodes[i2]] = 1;
                            if (i2 != 0) {
                              cards[enemyNodes[i2]].moveState = 50;
                            }
                          }
                          break;
                        }
                      case 40:
                        {
                          byte[] nodes = pickTargets(19, true, null);
                          for (int i2 = 0; i2 < nodes.length; i2++) {
                            cardFlags[nodes[i2]] = -1;
                            cards[nodes[i2]] = null;
                          }
                          byte[] enemyNodes = pickTargets(17, true, null);
                          for (int i2 = 0; i2 < enemyNodes.length; i2++) {
                            // Owners cycle through 1, 2, 3, 0 as i2 rises.
                            cards[enemyNodes[i2]] = new Card(i2 == 0 ? 14 + randomInt(11) : 16, 1, i2 + 1 & 3);
                            cardFlags[enemyNodes[i2]] = (byte) (i2 + 1 & 3);
                          }
                          break;
                        }
                      case 50:
                        if (campaignMode) {
                          selectedMenuIndex = 0;
                          inTransition = true;
                          enterScreen(49);
                          return;
                        }
                        openEvent(36);
                        return;
                      default:
                        break;
                    }
                    blinkCount = 0;
                    cooldown = 1000000;
                    drawScrollingGround();
                    if (level != 10) {
                      showMessage(31 + level + 1, null, null, false);
                    }
                    return;
                  }
                  if (hintLevel == 4) {
                    if (level == 30 || level == 40) {
                      int node = level == 30 ? 19 : 17;
                      cursorX3 = cursorX + xPositions[node];
                      cursorY3 = cursorY + yPositions[node] - 3;
                    }
                    close = 1;
                    break;
                  }
                }
                close = 1;
                break;
            }
            if (close == 0) {
              rank = 0;
            }
          } else if (declined) {
            clearInput();
            switch (menuAction) {
              case 20:
                pendingFlags -= 1 << menuAction;
                close = 1;
                break dialog;
              case 22:
                close = 1;
                break dialog;
              case 25:
                rank = 1;
                close = 1;
                break dialog;
              case 100:
                if (compactMode) {
                  iconImage = loadImage("BSSM");
                }
                break;
              case 101:
              case 102:
                break;
              default:
                break dialog;
            }
            attackFlag = false;
            actionType = menuAction;
            finishAction(false, false);
            close = 1;
          }
        }
        if (close != 0) {
          variant = rank;
          rank = 0;
          if (menuAction == 20) {
            onEndOfQueue();
            menuSelection = itemLabels.length - 1;
          } else {
            showPanel(!compactMode ? -1 : gameMode == 49 ? 129 : 154, 47, -1, false);
          }
          if (variant == 0 && pendingFlags != 0) {
            openPanelNext();
          } else {
            menuAction = -1;
            backImage = null;
          }
        }
      }
      if (variant == 4) {
        if (reverse) {
          frameTick -= 3;
          if (frameTick < 0) {
            if (stage != 43) {
              labelImage = null;
              iconImages = null;
            }
            backImage = null;
            hoverCard = null;
            showPanel(gameMode == 49 ? 129 : 154, 47, -1, false);
            if (gameMode == 49 && level == 0) {
              byte type = typeCodes[focusUnit];
              int allMarked = 1;
              for (int i2 = 0; i2 < 25; i2++) {
                // Each entry of the same type is marked by adding 41. When every entry is marked,
                // the stage-complete message is shown.
                if (cardLevels[i2] < 41) {
                  if (typeCodes[cardLevels[i2]] == type) {
                    cardLevels[i2] += 41;
                  } else {
                    allMarked = 0;
                  }
                }
              }
              if (allMarked != 0) {
                variant = 0;
                showMessage(36, null, null, false);
                return;
              }
            }
            variant = rank;
          }
        } else {
          if (menuAction == 23) {
            if (leftPressed | rightPressed) {
              int delta = rightPressed ? 1 : -1;
              clearInput();
              // The split amount stays between 1 and the unit count of the selected type.
              if (amount + delta > 0 && amount + delta <= hoverCard.unitCounts[selectedIndex]) {
                amount += delta;
                blinkTick = 24;
              }
            }
            if (firePressed | softLeftPressed | softRightPressed) {
              blinkTick = 0;
              menuAction = -1;
              if (!softRightPressed) {
                clearInput();
                int length = hoverCard.unitTypes.length;
                for (int i1 = 0; i1 < amount; i1++) {
                  infoKeyPressed = hoverCard.removeUnit(menuIds[selectedIndex], null);
                }
                if (infoKeyPressed) {
                  cards[hoverUnit] = null;
                } else if (length != hoverCard.unitTypes.length) {
                  itemCount = hoverCard.unitTypes.length;
                  for (int i1 = 0; i1 < itemCount; i1++) {
                    menuIds[i1] = hoverCard.unitTypes[i1];
                  }
                  if (selectedIndex >= itemCount) {
                    selectedIndex = itemCount - 1;
                  }
                  // The grid uses an odd column count so one column sits in the middle. The gap is
                  // halved when wider than half a cell, and the leftover space is split on both
                  // sides. For example, with cell 22 and usable 100: 4 columns become 3, the gap
                  // is 17 and then halved to 8, and the margin grows by (100 - 82) / 2 = 9.
                  int cell = cellSize + 2;
                  leftMargin = (screenImage.getWidth() >> 2) + 3 + measureText("<", 0, true);
                  int usable = screenWidth - (leftMargin << 1);
                  columnCount = usable / cell;
                  if (columnCount > itemCount) {
                    columnCount = itemCount;
                  }
                  if ((columnCount & 1) == 0) {
                    columnCount--;
                  }
                  if (columnCount > 1) {
                    columnGap = (usable - columnCount * cell) / (columnCount - 1);
                    if (columnGap > cell >> 1) {
                      columnGap >>= 1;
                    }
                  } else {
                    columnGap = 0;
                  }
                  leftMargin += usable - (columnCount * cell + (columnCount - 1) * columnGap) >> 1;
                }
              } else {
                clearInput();
              }
              showPanel(22, 30, -1, false);
            }
          }
          if (menuAction == -1) {
            updateState();
            if (softLeftPressed && hoverCard.owner == playerSide && gameMode != 49) {
              clearInput();
              amount = hoverCard.unitCounts[selectedIndex];
              blinkTick = 24;
              showMessage(23, null, getMessage(32), false);
            }
            if (softRightPressed | infoKeyPressed) {
              clearInput();
              reverse = true;
              // The closing animation runs frameTick down by 3 per tick. Capping it at (areaY +
              // areaHeight) / 16 keeps the close from lasting longer than the panel needs.
              int limit = areaY + areaHeight >> 4;
              if (frameTick > limit) {
                frameTick = limit;
              }
            }
          }
        }
      }
      if (variant == 5) {
        if (leftPressed | rightPressed | upLeftPressed | downLeftPressed | upRightPressed | downRightPressed) {
          cursorX += leftPressed | upLeftPressed | downLeftPressed ? 16 : -16;
        }
        if (upPressed | downPressed | upLeftPressed | upRightPressed | downLeftPressed | downRightPressed) {
          cursorY += upPressed | upLeftPressed | upRightPressed ? 16 : -16;
        }
        if (!scrollKeyHeld) {
          variant = rank;
          rank = 0;
          frameTick = 0;
        }
      }
      if (oldScrollX != cursorX || oldScrollY != cursorY) {
        clampScroll();
        i = 1;
      }
      if (i != 0) {
        drawScrollingGround();
      }
      if ((variant != 3 || menuAction != 20) && screenId == 44) {
        animTimer++;
        if (blinkTick > 0) {
          blinkTick--;
        }
        // Every 8th frame each of the 40 entries ages by one. Past 32 it gets a new random age and
        // a codeTable index not held by any other entry. The retry loop needs codeTable to have at
        // least 40 entries, or it never ends.
        if ((frameTick & 7) == 0) {
          for (int i1 = 0; i1 < 40; i1++) {
            choices[i1]++;
            if (choices[i1] > 32) {
              choices[i1] = (byte) randomInt(32);
              int duplicate;
              do {
                chosenIndices[i1] = (short) randomInt(codeTable.length);
                duplicate = 0;
                for (byte other = 0; other < 40; other++) {
                  if (chosenIndices[i1] == chosenIndices[other] && i1 != other) {
                    duplicate = 1;
                    break;
                  }
                }
              } while (duplicate != 0);
            }
          }
        }
        if ((frameTick & 7) == 0) {
          int width = cldImage.getWidth();
          // One quarter of the image height is used as the frame height.
          int i1 = cldImage.getHeight() >> 2;
          for (int i2 = 0; i2 < markerFrame.length; i2++) {
            markerFrame[i2]++;
            if (markerFrame[i2] > 8) {
              markerX[i2] = -32 + randomInt(mapWidth + 64) - cldImage.getWidth();
              markerY[i2] = -32 + randomInt(mapHeight + 64) - cldImage.getHeight();
              int hit = 0;
              // pairFirst and pairSecond hold rectangles. The first half of each array holds left
              // and top, the second half right and bottom.
              int half = pairFirst.length >> 1;
              for (int i5 = 0; i5 < half; i5++) {
                if (markerX[i2] < pairFirst[i5 + half] && markerY[i2] < pairSecond[i5 + half] && markerX[i2] + width > pairFirst[i5]
                    && markerY[i2] + i1 > pairSecond[i5]) {
                  hit = 1;
                }
              }
              // A marker that overlaps a rectangle gets frame 8, so it passes 8 on the next 8th
              // frame and is moved again.
              markerFrame[i2] = (byte) (hit != 0 ? 8 : 0);
            }
          }
        }
        int width = bannerFrames.getWidth();
        int i1 = bannerFrames.getHeight() >> 2;
        int dir = directionRight ? 1 : -1;
        for (int i3 = 0; i3 < bannerKinds.length; i3++) {
          int bx = bannerX[i3] >> 8;
          int by = bannerY[i3] >> 8;
          // With the cursor over a banner it speeds up by 2 per tick. Otherwise it slows by 1
          // every other frame, never below 1.
          if (compactMode && variant <= 1 && cursorX3 <= cursorX + bx + width && cursorY3 <= cursorY + by + i1
              && cursorX3 >= cursorX + bx && cursorY3 >= cursorY + by) {
            active2[i3] += 2;
          } else if ((frameTick & 1) == 0) {
            active2[i3]--;
          }
          if (active2[i3] < 1) {
            active2[i3] = 1;
          }
          bannerX[i3] += speeds[i3] * active2[i3];
          if (bx < -(width + 32) || bx > 32 + mapWidth) {
            // & 3 always yields a kind from 0 to 3.
            bannerKinds[i3] = (byte) (randomInt(1000) & 3);
            speeds[i3] = dir * (randomInt(128) + 80);
            // Positions are in 1/256 pixel units. A banner respawns off the map on the side it
            // travels from.
            bannerX[i3] = (directionRight ? -width * (randomInt(3) + 1) - 32 : mapWidth + 32 + width * randomInt(4)) << 8;
            bannerY[i3] = randomInt(mapHeight - i1) << 8;
            active2[i3] = 1;
          }
        }
      }
      if (softRightPressed) {
        if (variant == 1 && stage == 43 && (gameMode != 49 || hintLevel == 4)) {
          startAction(43);
          selectedIndex = selectedCard.kind - 14;
        } else if (variant != 3 && (variant != 2 || !compactMode) && (variant != 6 || rank != 2) && variant != 9 && (pendingFlags & 0x200000) == 0) {
          if (!compactMode || variant == 8) {
            showPanel(-1, -1, 8, true);
          }
          pendingFlags += 2097152;
        }
        clearInput();
      }
    } else if (screenId == 48) {
      int i = screenWidth > screenHeight ? screenWidth : screenHeight;
      int i1 = screenWidth / 10 + iconImages[codeMap[hoverCard.owner]].getHeight() + 10;
      int speed;
      // The scroll speed is at least one pixel per frame, even on screens shorter than 128 pixels.
      if ((speed = screenHeight >> 7) == 0) {
        speed = 1;
      }
      if (downPressed | key8Pressed) {
        speed <<= 1;
      }
      // Rows start moving only once frameTick * 32 exceeds the larger screen side. For a 320-pixel
      // side that is after 10 frames.
      if (frameTick << 5 > i) {
        for (int i3 = 0; i3 < itemYs.length; i3++) {
          // The row only moves while its y is at least one step. The low 16 bits therefore never
          // go below zero and borrow from the packed event bits.
          if ((itemYs[i3] & 0xffff) >= speed) {
            itemYs[i3] -= speed;
          }
          int event;
          // itemYs packs three fields. The low 16 bits hold the row's y position. Bits 16 to 20
          // (mask 0x1f) hold the event kind, bit 21 (0x20 << 16) marks the event as done, and bits
          // 24 and up hold a count. For example, kind 15, count 3 at y 100 is (3 << 24) | (15 <<
          // 16) | 100. An event fires once, when its row rises above the point halfway between the
          // header bottom i1 and the screen bottom. For h = 208 and i1 = 58 that point is 58 + 75
          // = 133.
          if ((itemYs[i3] & 0xffff) < i1 + (screenHeight - i1 >> 1) && (event = itemYs[i3] >> 16) != 0 && (event & 0x20) == 0) {
            int kind = itemYs[i3] >> 16 & 0x1f;
            int count = itemYs[i3] >> 24;
            if (kind == 27) {
              hoverCard.leader = slotUnits[attackFlag ? 0 : 1].leader;
              animTick = 24;
            } else if (kind == 26) {
              hoverCard.merge(slotUnits[attackFlag ? 1 : 0]);
            } else if (kind != 0) {
              for (int i7 = 0; i7 < count; i7++) {
                hoverCard.removeUnit(kind, null);
              }
            }
            // Adding 2097152 (1 << 21) sets the done bit, so the test above skips this row on
            // later frames.
            itemYs[i3] += 2097152;
          }
        }
        if (animTick > 0) {
          animTick--;
        }
      }
      // When the last row has scrolled above the header, itemYs[0] is set to 0 as an "all done"
      // marker. frameTick is set to i / 32 and counts down by two per frame, which gives a short
      // hold before leaving.
      if (itemYs[0] != 0 && (itemYs[itemYs.length - 1] & 0xffff) + smallLineHeight < i1) {
        frameTick = i >> 5;
        itemYs[0] = 0;
      }
      if (itemYs[0] == 0) {
        frameTick -= 2;
      }
      if (frameTick < 0 || softLeftPressed || firePressed || key5Pressed) {
        frameTick = 50;
        screenId = 51;
      }
    } else if (screenId == 47) {
      int i = screenHeight / 9;
      int found = 1;
      int first = 0;
      int second = 0;
      for (int i4 = 0; i4 < itemXs.length; i4++) {
        if (itemDelays[i4] >> 8 == 0) {
          found = 0;
          if (itemYs[i4] >= (screenHeight >> 1) - ((itemDelays[i4] & 0xff) << 2)) {
            second = 1;
          }
          int height = iconImages[menuIds[i4]].getHeight();
          if (scrollY >= height && scrollY < screenHeight && scrollY < itemYs[i4] + height - 2) {
            itemDelays[i4] = itemDelays[i4] >> 3;
            if (itemDelays[i4] <= 0) {
              itemDelays[i4] = 1;
            }
            itemDelays[i4] += itemYs[i4] << 8;
            if (first != 0) {
              animTick += 6;
            } else {
              first = 1;
            }
          }
        }
      }
      if (animTick % 6 != 0 && animTick < itemYs.length * 6 || first != 0) {
        animTick++;
      } else {
        for (int i4 = 0; i4 < itemXs.length; i4++) {
          itemYs[i4] += itemDelays[i4] & 0xff;
        }
        if (scrollY < 0) {
          if (found != 0) {
            animTick++;
          } else {
            scrollY = screenHeight;
          }
        } else if ((second != 0 || scrollY < screenHeight) && scrollY == screenHeight - i) {
          updateSubComponent(9);
        }
        scrollY -= i;
      }
      if ((frameTick & 1) == 0 || animTick > itemYs.length * 6) {
        groundY -= animTick > itemYs.length * 6 ? screenHeight >> 5 : 1;
        if (groundY < 0) {
          groundY = 0;
        }
      }
      if (softLeftPressed || firePressed || key5Pressed || animTick > itemYs.length * 6 + 40 + 80) {
        frameTick = 50;
        screenId = 51;
      }
    } else if (screenId == 46) {
      headerPanel.update();
      // Soft-left jumps straight to the final frame.
      if (softLeftPressed && frameTick < 600) {
        clearInput();
        frameTick = 600;
      }
      // Frames 20, 160, 300 and 440 show lines (frameTick - 20) / 140, i.e. lines 0 to 3, so the
      // wrapped text needs at least four lines. Frames 140, 280, 420 and 580 clear the line, and
      // frame 600 shows the final text.
      if (frameTick != 20 && frameTick != 160 && frameTick != 300 && frameTick != 440) {
        if (frameTick != 140 && frameTick != 280 && frameTick != 420 && frameTick != 580) {
          if (frameTick == 600) {
            headerPanel.setText(getMessage(46));
            showPanel(1, 2, -1, false);
          }
        } else {
          headerPanel.setText("");
        }
      } else {
        String[] lines = wrapText(getMessage(201), 8000000, 8, 0);
        headerPanel.setText(lines[(frameTick - 20) / 140]);
      }
      if (frameTick > 600) {
        if (softRightPressed) {
          inTransition = true;
          enterScreen(32);
        } else if (softLeftPressed) {
          campaignMode = false;
          gameMode = 49;
          inTransition = true;
          enterScreen(62);
        }
      }
    } else if (screenId == 50) {
      headerPanel.update();
      if (headerPanel.finished) {
        // After the panel finishes, step counts frames, and the screen leaves once it passes 25.
        step++;
      } else if (firePressed | key5Pressed | softLeftPressed) {
        clearInput();
        headerPanel.finished = true;
        step++;
      }
      if (step > 25) {
        inTransition = true;
        enterScreen(8);
      }
    } else if (screenId == 32) {
      updateState();
      if (animState >= 1000320 && animState < 1001000) {
        inTransition = true;
        int flags;
        // Clears bit 0 of savedData[6] when set.
        if (((flags = savedData[6]) & 1) != 0) {
          flags--;
        }
        savedData[6] = flags;
        gameMode = 33;
        enterScreen(62);
      }
      if (softRightPressed) {
        inTransition = true;
        enterScreen(8);
      }
    } else if (screenId == 43) {
      if (menuAction == -1) {
        if (gameMode == 49 && hintLevel != 4) {
          clearInput();
          if (blinkCount == 25) {
            blinkCount = 0;
            if (hintLevel == 1) {
              if (selectedIndex < 3) {
                rightPressed = true;
              } else {
                showMessage(43, null, null, false);
              }
            }
          } else if (animState == 0 || selectedIndex < 2) {
            blinkCount++;
          }
        }
        updateState();
        if (reverse) {
          if (scrollY > screenHeight) {
            showPanel(gameMode == 49 ? 129 : 154, 47, -1, false);
            variant = 0;
            screenId = 44;
            stage = 44;
            bottomImage = null;
            iconImages = null;
          }
        } else if (firePressed | softLeftPressed | key5Pressed && animState == 0) {
          clearInput();
          int i;
          if ((i = computeLevelCap(selectedIndex) > 0 ? 1 : 0) != 0) {
            amount = 1;
            blinkTick = 24;
          }
          showMessage(i != 0 ? 23 : 24, null, getMessage(i != 0 ? 115 : 124), false);
        } else if (softRightPressed) {
          clearInput();
          reverse = true;
          animState = 1001001;
        }
      } else {
        headerPanel.update();
        int i = -1;
        if (gameMode == 49 && hintLevel != 4 && (animState >= 1001000 || menuAction < 28)) {
          clearInput();
          updateState();
          if (blinkCount < 25) {
            blinkCount++;
          }
        }
        if (menuAction == 23) {
          blinkTick--;
          if (gameMode == 49 && hintLevel != 4 && blinkCount == 25) {
            blinkCount = 0;
            // Scripted input raises the amount to 2, then confirms.
            if (amount + 1 <= 2) {
              rightPressed = true;
            } else if (amount == 2) {
              firePressed = true;
            }
          }
          if (leftPressed | rightPressed) {
            int delta = rightPressed ? 1 : -1;
            clearInput();
            if (amount + delta > 0 && amount + delta <= computeLevelCap(selectedIndex)) {
              amount += delta;
              blinkTick = 24;
            }
          }
          if (softRightPressed) {
            i = 0;
            blinkTick = 0;
          } else if (softLeftPressed | firePressed | key5Pressed) {
            i = 1;
            blinkTick = 0;
            selectedCard = new Card(selectedIndex + 14, amount, playerSide);
            cardLevels = pickTargets(lastIndex, true, cards[lastIndex]);
            frameTick = -1;
            variant = 1;
            stage = 43;
            screenId = 44;
            if (gameMode == 49 && hintLevel != 4) {
              // Picks a random entry other than the first.
              lastSlot = cardLevels[randomInt(cardLevels.length - 1) + 1];
              showMessage(44, null, null, false);
              i = -1;
              clearInput();
            }
          }
        } else if (menuAction == 43) {
          if (firePressed | key5Pressed | softLeftPressed) {
            clearInput();
            amount = 1;
            blinkTick = 24;
            showMessage(23, null, getMessage(115), false);
          }
        } else if (firePressed | key5Pressed | softLeftPressed) {
          i = 0;
        }
        if (i != -1) {
          clearInput();
          menuAction = -1;
          // Confirm goes back to the map panel, cancel to panel 3.
          showPanel(i == 1 ? gameMode == 49 ? 129 : 154 : 3, i == 1 ? 47 : 30, -1, false);
        }
      }
    } else if (screenId == 42) {
      updateState();
      // Advances by itself when the animation ends, unless the slot is player-controlled in mode
      // 33; then a confirm key is needed.
      if (animState >= 1000320 && (gameMode != 33 || !slotEnabled[failedSlot])
          || (firePressed || softLeftPressed || key5Pressed) && gameMode == 33 && slotEnabled[failedSlot]) {
        clearInput();
        int i = 0;
        if (failedSlot == 0) {
          slotChoices[0] = (byte) menuIds[selectedIndex];
          // Slot 1 is skipped when already chosen and either not player-controlled or holding a
          // single unit type.
          if (slotChoices[1] != -1 && (!slotEnabled[1] || slotUnits[1].unitTypes.length == 1)) {
            i = 1;
          } else {
            failedSlot++;
            if (gameMode == 33) {
              startAction(42);
            } else {
              animState = 0;
              showPanel(3, 30, -1, false);
            }
          }
        } else {
          slotChoices[1] = (byte) menuIds[selectedIndex];
          i = 1;
        }
        if (i != 0) {
          for (int i1 = 0; i1 < 2; i1++) {
            slotStats[i1] = buildUnitStats(slotChoices[i1], slotChoices[i1 + 1 & 1], i1 == 0, slotEnabled[i1]);
            String prefix = slotChoices[i1] < 6 ? "S" : "A";
            // XOR with slotEnabled[0] decides whether the image goes to index 27 or 28. Choices
            // below 6 use prefix "S".
            frameImages[i1 == 0 ^ slotEnabled[0] ? 27 : 28] = loadImage(new StringBuffer().append(prefix).append(slotChoices[i1]).toString());
          }
          enterScreen(64);
        }
      } else if (softRightPressed & gameMode == 35) {
        inTransition = true;
        enterScreen(35);
        menuSelection = 7;
      }
    } else if (screenId == 8) {
      moveSelection();
      if (softLeftPressed || firePressed || key5Pressed) {
        clearInput();
        inTransition = true;
        switch (menuIds[menuSelection]) {
          case 9:
          case 13:
          case 14:
            selectedMenuIndex = menuIds[menuSelection];
            enterScreen(menuIds[menuSelection]);
            break;
          case 12:
            gameMode = 33;
            enterScreen(62);
            break;
          case 22:
            gameMode = 22;
            showDialog(getMessage(203), getMessage(1), getMessage(2), altLabelEnabled ? 67 : 66, screenId, false);
            break;
          case 33:
            gameMode = altLabelEnabled ? 49 : 33;
            if (altLabelEnabled) {
              campaignMode = false;
              enterScreen(62);
            } else {
              int flags;
              // Bit 1 of savedData[6] is set on the first visit. Bit 0 set asks for confirmation
              // before screen 46.
              if (((flags = savedData[6]) & 2) == 0) {
                flags += 2;
                savedData[6] = flags;
                applyChanges();
              } else if ((flags & 1) != 0) {
                showDialog(getMessage(202), getMessage(1), getMessage(2), 46, 8, false);
                return;
              }
              enterScreen(46);
            }
            break;
          case 35:
            gameMode = 35;
            selectedMenuIndex = 35;
            enterScreen(35);
            break;
          case 49:
            gameMode = 49;
            selectedMenuIndex = 0;
            enterScreen(49);
            break;
          case 65:
            if (altLabelEnabled) {
              inTransition = true;
              gameMode = 8;
              enterScreen(67);
            } else {
              showDialog(getMessage(214), getMessage(1), getMessage(2), 65, 8, false);
            }
            break;
          default:
            break;
        }
      }
    } else if (screenId == 9) {
      moveSelection();
      if (softRightPressed) {
        inTransition = true;
        applyChanges();
        selectedMenuIndex = 9;
        enterScreen(8);
      } else if (softLeftPressed || firePressed || key5Pressed) {
        // Clears the presses directly so the selection is not handled twice.
        key5Pressed = false;
        firePressed = false;
        softLeftPressed = false;
        switch (menuIds[menuSelection]) {
          case 2:
            inTransition = true;
            enterScreen(2);
            break;
          case 6:
            if (!active) {
              active = true;
              this.state = 1;
              playEffect(0);
            } else if (this.state == 1) {
              stopEffect();
              this.state = 2;
              updateSubComponent(8);
            } else {
              active = false;
              this.state = 1;
            }
            savedData[3] = this.state;
            setItemLabel(menuSelection, new StringBuffer().append(getMessage(11)).append(": ")
                .append(getMessage(active ? this.state == 1 ? 12 : 13 : 14)).toString());
            break;
          case 73:
            flipped = !flipped;
            setItemLabel(menuSelection, new StringBuffer().append(getMessage(57)).append(": ").append(getMessage(flipped ? 21 : 14)).toString());
            // Keeps the low 30 bits and sets bit 30 from flipped. Bit 31 is cleared by the mask.
            savedData[8] = (savedData[8] & 0x3fffffff) + (flipped ? 1073741824 : 0);
            break;
          default:
            break;
        }
      }
    } else if (screenId == 13) {
      inputHandler2.update();
      if (softRightPressed) {
        inTransition = true;
        selectedMenuIndex = screenId;
        enterScreen(8);
      }
    } else if (screenId == 49) {
      moveSelection();
      if (softRightPressed) {
        inTransition = true;
        selectedMenuIndex = 49;
        enterScreen(8);
      } else if (softLeftPressed || firePressed || key5Pressed) {
        inTransition = true;
        campaignMode = true;
        if (menuSelection == 0) {
          enterScreen(62);
        } else {
          sideCodes = new byte[4];
          for (int i = 0; i < 4; i++) {
            sideCodes[i] = 1;
          }
          codeMap = new byte[4];
          playerSide = 1;
          compactMode = true;
          level = 40 + menuSelection * 10;
          openEvent(31 + level / 10);
        }
      }
    }
    if (screenId == 14) {
      moveSelection();
      if (softRightPressed) {
        if (stage == 8) {
          inTransition = true;
          selectedMenuIndex = screenId;
          enterScreen(8);
          return;
        }
        clearInput();
        onEndOfQueue();
        menuSelection = itemLabels.length - (stage == 11 ? 3 : 2);
        return;
      }
      if (softLeftPressed || firePressed || key5Pressed) {
        selectedMenuIndex = 0;
        if (stage == 8) {
          inTransition = true;
          // Entries map to screens 70 to 76.
          enterScreen(menuSelection + 70);
          return;
        }
        clearInput();
        openPanel(menuSelection + 70);
        return;
      }
    } else if (screenId >= 70 && screenId <= 76) {
      inputHandler2.update();
      if (softRightPressed) {
        inputHandler2.content = null;
        selectedMenuIndex = screenId - 70;
        if (stage == 8) {
          inTransition = true;
          enterScreen(14);
          return;
        }
        clearInput();
        iconImage = stage == 11 ? frameImages[29] : loadImage(variant == 8 ? "RSM" : "BSSM");
        openPanel(14);
        return;
      }
    } else if (screenId == 67) {
      inputHandler2.update();
      if (softRightPressed || gameMode != 8 && frameTick > 250) {
        selectedMenuIndex = 65;
        inTransition = true;
        enterScreen(gameMode == 8 ? 8 : 66);
        return;
      }
      if (softLeftPressed) {
        clearInput();
        if (wasTapped()) {
          enterScreen(65);
          return;
        }
      }
    } else if (screenId == 66) {
      inputHandler2.update();
      if (!altLabelEnabled || frameTick > 50) {
        if (softRightPressed && wasTapped() || frameTick > (altLabelEnabled ? 50 : 125)) {
          enterScreen(22);
          return;
        }
        if (softLeftPressed) {
          clearInput();
          if (wasTapped()) {
            enterScreen(65);
            return;
          }
        }
      }
    } else if (screenId == 30) {
      inputHandler2.update();
      if (softRightPressed && cancelScreen != -1) {
        if (cancelFlag) {
          inTransition = true;
          enterScreen(cancelScreen);
          return;
        }
        showPanel(showX, showY, showFlags, showFlag);
        screenId = cancelScreen;
        clearInput();
        return;
      }
      if (softLeftPressed && pendingScreen != -1) {
        // Screen 51 is entered directly, so turn, battle mode and frameTick are reset here. The
        // mode is 2 with slot units, 3 for effect type 5, otherwise 0.
        if (pendingScreen == 51) {
          inputHandler.turn = 0;
          inputHandler.battleMode = slotUnits != null ? 2 : effectType == 5 ? 3 : 0;
          frameTick = 0;
          screenId = 51;
          return;
        }
        inTransition = true;
        enterScreen(pendingScreen);
      }
    }
  }
}
