import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BitmapMenuScreen {
   private ScreenModule module;
   private int tickCount;
   private boolean enabled;
   private Image panelImage;
   public int selection;
   private int regionX;
   private int regionY;
   private int regionWidth;
   private int regionHeight;
   public int bottomMargin;
   private String bottomText;
   private String rightText;
   private String centerText;
   private boolean blinkOn;
   private String[] textLines;
   private MessageBox inputHandler2;
   public MessageBox headerPanel;
   private int firstCode;
   private int secondCode;
   private int thirdCode;
   private boolean bottomBarSaved;
   private int messageX;
   private int messageY;
   private boolean messageSticky;
   private boolean reverse;
   private boolean showBottomBar;
   private boolean attackFlag;
   private boolean menuMusicLoaded;
   private Image bottomImage;
   private Image labelImage;
   private int topMargin;
   public boolean dirty;
   private boolean altLabelEnabled;
   private MIDlet midlet;
   private String hintText;
   private Image backImage;
   private boolean compactLayout;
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
   private byte selectedValue;
   private int blinkCount;
   private int cursorX3;
   private int cursorY3;
   private int cameraX;
   private int cameraY;
   private int cooldown;
   private int lastOffsetY;
   private int baseSpeed;
   private int mapHeight;
   private int bonusCount;
   private Image cursorImage;
   private Image digitSheet;
   private BorderPainter mapFile;
   private Image bufferImage;
   public BorderPainter normalSprites;
   public BorderPainter buildingFile;
   private Image[] iconImages;
   public int[] itemXs;
   public int[] itemYs;
   public int[] itemWidths2;
   public int[] itemDelays;
   private int hintLevel;
   public boolean pendingReset;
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
   public static GameScreen instance;
   private Card battleUnit;
   private int[] rolls;
   private Image statusIcons;
   private Image bannerFrames;
   private Image bannerImage;
   private Image cldImage;
   private int[] bannerX;
   private int[] bannerY;
   private byte[] bannerFrame;
   private int[] speeds;
   private byte[] active2;
   private boolean directionRight;
   private static short[] pairFirst;
   private static short[] pairSecond;
   private int[] markerX;
   private int[] markerY;
   private byte[] markerFrame;
   private static short[] levelThresholds;
   private static short[] codeTable;
   private static short[] offsetYs;
   private byte[] choices;
   private short[] chosenIndices;
   private int animFrame;

   public final void setMidlet(MIDlet midlet) {
      this.midlet = midlet;
   }

   private void initState() {
      this.sideCodes = new byte[4];
      this.costs = new int[4];
      this.codeMap = new byte[4];
      this.cardFlags = new byte[41];
      this.cards = new Card[41];
      this.startValues = new int[4];
      int saved = this.params[6];
      // A new game is set up when bit 0 of params[6] is clear or in mode 49; otherwise every field
      // is restored from the packed params.
      if ((saved & 1) == 0 || gameMode == 49) {
         this.sideCodes[0] = 1;

         for (int side = 1; side < 4; side++) {
            this.sideCodes[side] = (byte)(gameMode == 49 ? 1 : 0);
         }

         byte[] order = new byte[4];
         if (gameMode != 49) {
            this.codeMap[0] = (byte)this.selectedIndex;
         } else {
            this.codeMap[0] = 0;
         }

         order[0] = 0;

         for (int side = 1; side < 4; side++) {
            if (gameMode != 49) {
               boolean duplicate;
               do {
                  // Redraw until this code differs from all earlier sides. This needs randomInt(6)
                  // to offer at least four distinct values, or the loop never ends.
                  this.codeMap[side] = (byte)randomInt(6);
                  duplicate = false;

                  for (int other = 0; other < side; other++) {
                     if (this.codeMap[other] == this.codeMap[side]) {
                        duplicate = true;
                        break;
                     }
                  }
               } while (duplicate);
            } else {
               this.codeMap[side] = (byte)side;
            }

            order[side] = (byte)side;
         }

         if (gameMode != 49) {
            // params[6] was even on this path, so the increment sets bit 0 and the next call takes
            // the restore branch.
            this.params[6]++;
            int to = 0;
            int from = 0;
            byte[][] tables;
            (tables = new byte[3][4])[0] = this.codeMap;
            tables[1] = this.sideCodes;
            tables[2] = order;
            int rounds = 9 + randomInt(5);

            // Shuffle the tables; the side codes reuse the positions picked for the code map
            for (int round = 0; round < rounds; round++) {
               for (int table = 0; table < 3; table++) {
                  // Table 1 (sideCodes) picks no indices of its own. It reuses the from/to just
                  // used on the code map, so each side's code and side code stay together.
                  if (table != 1) {
                     from = (randomInt(80) + randomInt(randomInt(20) + 10)) % 4;

                     // These extra draws only advance the random sequence.
                     for (int skip = 0; skip < round + table; skip++) {
                        randomInt(1000);
                     }

                     to = (randomInt(randomInt(20) + 120) + 1) % 4;
                     // Stepping table back repeats the same table until two distinct positions are
                     // drawn.
                     if (from == to) {
                        table--;
                        continue;
                     }
                  }

                  byte swap = tables[table][from];
                  tables[table][from] = tables[table][to];
                  tables[table][to] = swap;
               }
            }
         }

         int tiers = 0;
         int bonuses = 0;

         for (int slot = 0; slot < this.codeMap.length; slot++) {
            this.costs[slot] = gameMode == 49 ? 400 : (int)powerValues[this.codeMap[slot]];
            int shift = slot << 3;
            // One byte per slot, slot 0 lowest. Tier codes 1,2,3,1 give 65 | 50<<8 | 35<<16 |
            // 65<<24.
            tiers += (tierCodes[this.codeMap[slot]] == 1 ? 65 : (tierCodes[this.codeMap[slot]] == 2 ? 50 : 35)) << shift;
            // The addition binds before the shift, so each byte holds 2 plus randomInt(2).
            bonuses += 2 + randomInt(2) << shift;
         }

         powerValues = null;
         this.params[15] = tiers;
         this.params[13] = bonuses;
         this.params[14] = 0;

         byte next = 0;

         for (byte card = 0; card < 41; card++) {
            // Each type-11 card gets the next shuffled side. startValues maps that side back to
            // the card, so at most four such cards may exist.
            if (typeCodes[card] == 11) {
               this.cardFlags[card] = order[next];
               this.startValues[order[next++]] = card;
            } else {
               this.cardFlags[card] = -1;
            }
         }

         if (gameMode != 49) {
            this.params[12] = 511;
         }

         if (gameMode == 49) {
            playerSide = 1;
            // Centres the view on slot 12.
            cursorX = -(xPositions[12] - (screenWidth >> 1));
            cursorY = -(yPositions[12] - (screenHeight >> 1));
            this.cursorX3 = screenWidth >> 1;
            this.cursorY3 = screenHeight >> 1;
            this.hintLevel = 4;
            level = -1;
            // Holds the indices of every card whose type is not -1; there must be at most 25 of
            // them.
            cardLevels = new byte[25];
            int count = 0;

            for (byte card = 0; card < 41; card++) {
               if (typeCodes[card] != -1) {
                  cardLevels[count++] = card;
               }
            }

            compactMode = true;
         } else {
            seed = 0;
            playerSide = -1;
            level = 0;
            this.endTurn();
         }
      } else {
         // Restore a saved game from the packed params
         level = this.params[10];
         playerSide = (byte)this.params[11];
         // Only the low 12 bits of params[8] hold the seed.
         seed = this.params[8] & 4095;
         pendingFlags = this.params[17];
         int packedCodes = this.params[18];
         int packedSides = this.params[19];

         for (int side = 0; side < 4; side++) {
            // Codes and side codes are packed one byte per side, side 0 in the low byte.
            codeMap[side] = (byte)(packedCodes >> (side << 3));
            sideCodes[side] = (byte)(packedSides >> (side << 3));
            startValues[side] = this.params[20 + side];
            costs[side] = this.params[35 + side];
         }

         // playerSide must be 0..3, since it indexes the side codes.
         compactMode = sideCodes[playerSide] != 0;

         // Indices 0..40 are board cards; index 41 is the selected card, which has no flag byte.
         for (int index = 0; index < 42; index++) {
            Card card = null;
            if (index != 41) {
               int shift = (index & 3) << 3;
               // Flags are packed four per int in params[24..34]. packedCodes is reused and
               // reloaded every fourth card.
               if (shift == 0) {
                  packedCodes = this.params[24 + (index >> 2)];
               }

               cardFlags[index] = (byte)(packedCodes >> shift);
            }

            // Each card record is three ints from params[39]. The selected card ends at
            // params[164], just before lastSlot at params[165].
            int base = 39 + index * 3;
            int header;
            // A header of 1<<30 marks an empty record and leaves the card null.
            if ((header = this.params[base]) != 1073741824) {
               int packedEntries;
               int entryCount = (packedEntries = this.params[base + 1]) & 255;

               for (int entry = 0; entry < entryCount; entry++) {
                  // Entries 0..2 sit in bytes 1..3 of the second int, whose low byte is the count.
                  // Entries from 3 on start over in the third int.
                  if (entry == 3) {
                     packedEntries = this.params[base + 2];
                  } else {
                     packedEntries >>= 8;
                  }

                  // Each entry byte holds amount in bits 0..2 and code in bits 3..7.
                  int amount = packedEntries & 7;
                  int code = packedEntries >> 3 & 31;
                  if (entry == 0) {
                     card = new Card(code, amount, (byte)(header >> 16));
                  } else {
                     card.addEntry(code, amount);
                  }
               }

               card.codeA = (byte)header;
               card.codeB = (byte)(header >> 8);
               // The unsigned shift keeps the top header byte from sign-extending.
               card.codeC = (byte)(header >>> 24);
               card.finishCard();
            }

            if (index == 41) {
               selectedCard = card;
            } else {
               cards[index] = card;
            }
         }

         if (selectedCard != null) {
            variant = 2;
            lastSlot = (byte)this.params[165];
            // The slot position is stored in 8.8 fixed point.
            cursorX2 = xPositions[lastSlot] << 8;
            cursorY2 = yPositions[lastSlot] << 8;
            animTick = -2;
         }

         // The low 16 bits of params[7] hold the x offset and the high 16 bits the y offset, both
         // read unsigned and subtracted from 32.
         cursorX = 32 - (this.params[7] & '\uffff');
         cursorY = 32 - (this.params[7] >> 16 & '\uffff');
         this.cursorX3 = screenWidth >> 1;
         this.cursorY3 = screenHeight >> 1;
         this.updateBonus();
      }
   }

   public final void initialize() {
      selectedEffect = -1;
      this.headerPanel = new MessageBox(this);
      this.inputHandler2 = new MessageBox(this);
      instance = this;
      this.enterScreen(1);
   }

   private String getLabel() {
      String label;
      if ((label = this.midlet.getAppProperty(new StringBuffer().append("HO-Label-").append(localeCodes[languageIndex]).toString())) == null || label == "") {
         String message;
         // Message 237 holds two labels split by '*'. "AB*CD" yields "AB", or "CD" when the alt
         // label is enabled.
         int star = (message = getMessage(237)).indexOf(42);
         label = message.substring(this.altLabelEnabled ? star + 1 : 0, this.altLabelEnabled ? message.length() : star);
      } else {
         if (label.indexOf("\\u") != -1) {
            // Decode \\uXXXX escapes and map the characters through the CH table
            DataReader reader = openReader("CH");
            int[] charMap = new int[reader.readCount()];
            int pos = 0;

            while (pos < charMap.length) {
               charMap[pos++] = reader.readInt();
            }

            StringBuffer buffer = new StringBuffer(label);
            pos = 0;
            char[] hex = new char[4];

            do {
               // pos already points past the backslash. The loop runs to length-1 so that
               // charAt(pos) stays in range.
               if (buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u') {
                  buffer.getChars(pos + 1, pos + 5, hex, 0);
                  char upper = Character.toUpperCase((char)Integer.parseInt(new String(hex), 16));

                  // Each CH entry maps its low 16 bits to its high 16 bits. The scan doesn't stop
                  // on a match, so a later entry can remap an already mapped char.
                  for (int entry = 0; entry < charMap.length; entry++) {
                     if (upper == (charMap[entry] & '\uffff')) {
                        upper = (char)(charMap[entry] >>> 16);
                     }
                  }

                  buffer.setCharAt(pos - 1, upper);
                  buffer.delete(pos, pos + 5);
               }
            } while (pos < buffer.length() - 1);

            label = buffer.toString();
         }

         if (label.length() > 16) {
            label = label.substring(0, 16);
         }

         label = label.toUpperCase();
      }

      return label;
   }

   private boolean hasBuyUrl() {
      String property;
      // HO-BuySetup must mention "exit" on screen 66, or on 67 outside mode 8, and "menu"
      // elsewhere. A localized HO-URL-* property must also exist.
      if ((property = this.midlet.getAppProperty("HO-BuySetup")) != null
              && property.indexOf(screenId == 67 && gameMode != 8 || screenId == 66 ? "exit" : "menu") != -1
              && (property = this.midlet.getAppProperty(new StringBuffer().append("HO-URL-").append(localeCodes[languageIndex]).toString())) != null
              && property != "") {
         return true;
      }

      return false;
   }

   public final void setMessageCodes(int firstCode, int secondCode, int thirdCode, boolean showBar) {
      this.showBottomBar = showBar;
      this.blinkOn = false;
      this.firstCode = firstCode;
      this.secondCode = secondCode;
      this.thirdCode = thirdCode;
      this.bottomBarSaved = this.showBottomBar;
      // -1 means no message. A third code takes the centre and clears the side texts. With all
      // three at -1 the old texts stay, and blinking stays off.
      if (thirdCode != -1 || firstCode != -1 || secondCode != -1) {
         if (thirdCode != -1) {
            this.centerText = getMessage(thirdCode);
            this.bottomText = "";
            this.rightText = "";
            this.blinkOn = true;
         } else {
            this.centerText = "";
            this.blinkOn = true;
            this.bottomText = firstCode == -1 ? "" : getMessage(firstCode);
            this.rightText = secondCode == -1 ? "" : getMessage(secondCode);
         }
      }
   }

   protected final void buildMenu() {
      // Screen 14 opens from this menu, so it must not replace the stage that item 0 returns to.
      if (screenId != 14) {
         stage = screenId;
      }

      int count = 4;
      if (stage == 11 && gameMode == 33) {
         count = 5;
      }

      String[] items = new String[count];
      byte offset = 0;
      items[0] = getMessage(113);
      this.menuIds[0] = stage;
      // This extra item shifts all later items and ids down by one.
      if (stage == 11 && gameMode == 33) {
         items[1] = getMessage(127);
         this.menuIds[1] = 51;
         offset = 1;
      }

      // Shows message 12 or 13 by state when active, otherwise 14.
      items[offset + 1] = new StringBuffer().append(getMessage(11)).append(": ").append(getMessage(active ? (state == 1 ? 12 : 13) : 14)).toString();
      this.menuIds[offset + 1] = 6;
      items[offset + 2] = getMessage(15);
      this.menuIds[offset + 2] = 14;
      items[offset + 3] = getMessage(128);
      this.menuIds[offset + 3] = 8;
      int width = screenWidth - marginX;
      this.setupMenu(
              screenWidth - width >> 1,
              (this.topMargin + (screenHeight - this.bottomMargin - largeLineHeight - this.topMargin)) >> 1,
              width,
              largeLineHeight,
              items,
              3,
              -1,
              0,
              0,
              1,
              0,
              1);
      this.blinkOn = true;
      this.setMessageCodes(3, 30, -1, false);
      screenId = 19;
   }

   private void setupScreen(int screen) {
      if (screen == 14) {
         String[] items = new String[7];

         for (int index = 0; index < 7; index++) {
            // Items 0..4 use messages 224..228 and items 5..6 use 27..28.
            items[index] = getMessage((index >= 5 ? 22 : 224) + index);
         }

         int width;
         // Room for "<  " on both sides of the widest item, capped at the usable screen width.
         if ((width = measureWidest(items, -1, true) + (measureText("<  ", -1, true) << 1)) > screenWidth - marginX) {
            width = screenWidth - marginX;
         }

         this.setupMenu(
                 screenWidth - width >> 1,
                 menuY,
                 width,
                 menuHeight,
                 items,
                 3,
                 -1,
                 0,
                 0,
                 1,
                 selectedMenuIndex,
                 1);
      } else {
         String text = "";

         if (screen == 76) {
            for (int line = 0; line < 8; line++) {
               // "\\N" is the line-break marker inside message text.
               String heading = new StringBuffer().append(text).append(getMessage(line + 192)).append("\\N").toString();
               text = new StringBuffer().append(heading).append(getMessage(line + 216)).toString();
               if (line == 2 || line == 3) {
                  // These two entries are cut at their last ':'.
                  text = text.substring(0, text.lastIndexOf(58));
               }

               if (line != 7) {
                  text = new StringBuffer().append(text).append("\\N\\N").toString();
               }
            }
         } else {
            // Screen 70 maps to message 229, so screen 74 uses 233.
            text = getMessage(229 + (screen - 70));
         }

         if (screen == 74) {
            if (this.hasBuyUrl()) {
               String message;
               int star = (message = getMessage(238)).indexOf(42);
               String suffix = message.substring(this.altLabelEnabled ? star + 1 : 0, this.altLabelEnabled ? message.length() : star);
               text = replaceFirst(text, "<B>", this.getLabel());
               text = replaceFirst(text, "<V>", suffix);
            } else {
               // Without a buy URL the whole placeholder block, including its line breaks, is
               // removed.
               text = replaceFirst(text, "\\N\\N<B>\\N<V>.", "");
            }
         }

         if (screen == 71 || screen == 76) {
            this.iconImage = loadImage("BSSM");
         }

         this.inputHandler2.setText(
                 text,
                 marginX,
                 this.topMargin,
                 screenWidth - (marginX << 1),
                 screenHeight - this.topMargin - this.bottomMargin,
                 16,
                 0,
                 1,
                 0);
      }

      this.setMessageCodes(screen == 14 ? 3 : -1, 30, -1, false);
      screenId = screen;
   }

   private void showText(String text, String bottomText, String rightText, int x, int y, boolean sticky) {
      // The bottom bar texts change only when at least one new one is given.
      if (bottomText != "" || rightText != "") {
         this.bottomText = bottomText;
         this.rightText = rightText;
         this.centerText = "";
         this.blinkOn = true;
         this.showBottomBar = false;
      }

      this.inputHandler2.setText(
              text,
              marginX,
              this.bottomMargin,
              screenWidth - (marginX << 1),
              screenHeight - (this.bottomMargin << 1),
              0,
              -1,
              1,
              0);
      this.frameTick = 0;
      this.messageSticky = sticky;
      this.messageX = x;
      this.messageY = y;
      screenId = 30;
   }
}
