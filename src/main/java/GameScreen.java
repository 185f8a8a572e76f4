/*
 * Runs a turn-based map-and-battle game on a MIDP canvas as one large state machine: update()
 * advances the state of the current screenId once per frame from the key flags, and paint() draws
 * that same state. enterScreen loads the images and soft-key labels each screen needs, and the map
 * screen 44 is split further into phases for idle selection, target choice, card movement,
 * dialogs, the info or recruit panel, the overview and short animations. The campaign lives in
 * shared arrays (side codes, gold, cell owners, cards) that initState either deals fresh or
 * restores from packedValues. A map action goes through showMessage into startAction, possibly a
 * fighter choice on screen 42, the pre-fight screen 64 and a fight on screen 11, then back through
 * screen 51 into finishAction, which applies the outcome and resumes the map through the loading
 * screen 62.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BitmapMenuScreen {
   private GaugeView gauge;
   /**
    * Screen that screen 7 enters once its frameTick passes 4.
    */
   private int savedState;
   /**
    * Set just before a screen change that a key press caused; enterScreen then clears the input so
    * the same press does not also act on the new screen.
    */
   private boolean inTransition;
   private Image titleImage;
   /**
    * Background colour, read from the C data in loading step 3 along with the other colours below.
    */
   public int screenColor;
   private int borderColor;
   private int selectionColor;
   private int panelColor;
   /**
    * Per-screen step counter: the loading screens 1, 62 and 64 do one piece of loading per step,
    * and screen 50 counts its closing stages with it.
    */
   private int step;
   public int bottomMargin;
   /**
    * Soft-key labels drawn at the bottom of the screen. An empty string means no label, and paint
    * compares these fields with "" by identity, not with equals.
    */
   private String leftText;
   private String rightText;
   private String centerText;
   /**
    * When false, paint draws no soft-key labels at all.
    */
   private boolean softKeysShown;
   /**
    * One text line per unit row on screen 48, drawn next to the row's icon.
    */
   private String[] textLines;
   /**
    * Text area for help pages, the sound question, confirmation texts and the carousel
    * descriptions.
    */
   private MessageBox textBox;
   /**
    * Text area for dialog boxes, the intro lines of screen 46, the end text of screen 50 and the
    * fight header of screen 64.
    */
   public MessageBox headerPanel;
   /**
    * Message ids last passed to setMessageCodes. Screen 30 hands them back to setMessageCodes when
    * it is cancelled, so the bar it replaced comes back.
    */
   private int leftCode;
   private int rightCode;
   private int centerCode;
   private boolean bottomBarSaved;
   /**
    * Screen entered when the text screen 30 is accepted with soft-left; -1 disables accepting.
    */
   private int pendingScreen;
   /**
    * Screen entered when screen 30 is cancelled with soft-right; -1 disables cancelling.
    */
   private int cancelScreen;
   /**
    * When true, cancelling screen 30 goes through enterScreen; when false it only restores the
    * soft keys and the screen id, leaving the screen underneath as it was.
    */
   private boolean cancelFlag;
   /**
    * Set while a panel or the recruit screen is closing; updateCarousel then scrolls scrollY the
    * other way and the phase 4 code counts frameTick down.
    */
   private boolean reverse;
   /**
    * When true, paint fills a bar behind the soft-key labels.
    */
   private boolean showBottomBar;
   /**
    * Outcome of the current action. finishAction reads it to choose between the success and
    * failure cases and resets it to false at the end.
    */
   private boolean actionSucceeded;
   /**
    * When set, update moves the first two drifting icons by their speeds and drawMessageScreen
    * draws them bobbing over the title.
    */
   private boolean driftIconsShown;
   private Image bottomImage;
   private Image labelImage;
   private int topMargin;
   /**
    * Set when a fight goes into another round with new fighters; screen 64 then skips reloading
    * the battle images and starts the fight without waiting for a key.
    */
   public boolean nextRound;
   /**
    * Derived from the HO-Demo app property in loading step 1. It picks the second half of several
    * '*'-split messages, the title of the main menu and where the start and buy entries lead.
    */
   private boolean altLabelEnabled;
   private MIDlet midlet;
   /**
    * Header line of the dialog box; null means none.
    */
   private String hintText;
   /**
    * Picture shown in the dialog box, from iconFor. Strip images are cut to one row by drawScreen.
    */
   private Image actionIcon;
   /**
    * True when the dialog icon has no image and is drawn from buildingSheet or unitSheet instead.
    */
   private boolean iconFromSheet;
   /**
    * Amounts of the value changes queued by addValueChange and floated above their cells; null
    * when none are queued.
    */
   private int[] changeAmounts;
   /**
    * Parallel to changeAmounts: each entry holds the cell in bits 8 and up and a style code in the
    * low byte (1 for display-only changes, 6 otherwise).
    */
   private int[] changeEntries;
   /**
    * Images handed to the fight and the pre-fight screen; entries 27 and 28 hold the two fighters'
    * portraits.
    */
   private Image[] frameImages;
   /**
    * Action codes whose fight icon must come from a sprite sheet; -1 when unused. Screen 64 loads
    * the sheets these need.
    */
   public int[] iconCodes;
   /**
    * Kind of fight passed to the battle screen, from the quick-battle menu or from startAction; -1
    * means the action has no fight.
    */
   private int fightKind;
   /**
    * Action being resolved between startAction and finishAction.
    */
   private int actionType;
   /**
    * Percentage of the map held by the player when action 19 starts, used as the scale of the dice
    * gold in finishAction.
    */
   private int rollScale;
   /**
    * leftMargin, columnCount, itemCount, columnGap, cellSize and selectedIndex describe the icon
    * carousel laid out by setupPanel and drawn by paintCarousel.
    */
   private int leftMargin;
   private int groundY;
   private int selectedIndex;
   private int columnCount;
   private int itemCount;
   private int columnGap;
   /**
    * Carousel state: 0 idle; a non-zero multiple of 4 while sliding one cell (positive moves
    * left); 1000000 to 1000999 while the selection effect plays; 1001000 and above while the panel
    * slides in or out.
    */
   private int animState;
   private int cellSize;
   /**
    * Top of the framed text area; together with areaHeight it bounds the dialog box and the panel
    * description.
    */
   private int areaY;
   private int areaHeight;
   /**
    * Count chosen in the value box of action 23, between 1 and the allowed maximum.
    */
   private byte selectedValue;
   /**
    * Shared frame counter for the tutorial scripts, for settleCursor and for the computer's turn
    * pacing.
    */
   private int waitTicks;
   /**
    * Map cursor in screen pixels.
    */
   private int pointerX;
   private int pointerY;
   /**
    * Position of the map in ground-buffer coordinates, derived from mapOffsetX and mapOffsetY by
    * clampScroll and read by scrollGround and drawSprites.
    */
   private int cameraX;
   private int cameraY;
   /**
    * Seam position that scrollGround drew last. The value 1000000 forces the next scrollGround
    * call to redraw the whole buffer.
    */
   private int lastSeamX;
   private int lastSeamY;
   private int mapWidth;
   private int mapHeight;
   /**
    * Bit 0 set when the player still has a card ready to move, bit 1 when the player can afford
    * the price of priceTable[3].
    */
   private int turnOptions;
   private Image cursorImage;
   private Image flagSheet;
   /**
    * Map sprite sheet: frame 0 is the whole map, frames 1 to 41 are the cells.
    */
   private BorderPainter mapSheet;
   /**
    * Screen-sized ground image used as a wrapping tile: scrollGround redraws only the parts the
    * camera uncovered, and drawSprites blits it in four pieces.
    */
   private Image bufferImage;
   public BorderPainter unitSheet;
   public BorderPainter buildingSheet;
   private Image[] iconImages;
   /**
    * Reused per screen: cell bounding boxes on the map, drifting icons on the title, flame
    * positions on screen 47 and the packed rows of screen 48.
    */
   public int[] itemXs;
   public int[] itemYs;
   public int[] itemX2s;
   public int[] itemY2s;
   /**
    * Tutorial step inside the current lesson; steps 4 and 5 are the lesson's goal and its
    * completion.
    */
   private int lessonStep;
   /**
    * True when a lesson was started from the lesson list on screen 49, so finishing or quitting it
    * returns to that list.
    */
   public boolean campaignMode;
   /**
    * Map cell under the cursor, or -1.
    */
   private byte focusNode;
   /**
    * Cell whose card sprite is under the cursor, or -1.
    */
   private byte hoverUnit;
   /**
    * Countdown for the movement animation and for the effects on screens 47 and 48; -2 and below
    * mark the moving stage on the map.
    */
   private int animTick;
   /**
    * Position of the moving card in 1/256 pixels (map coordinates); also reused as the ball
    * position in phase 8.
    */
   private int spriteX;
   private int spriteY;
   /**
    * Per-frame x step of the moving card in 1/256 pixels; on screen 48 the x where the unit text
    * lines start.
    */
   private int textX;
   /**
    * Per-frame y step of the moving card; on screens 32, 43 and 47 the sliding y of the title or
    * sweep.
    */
   private int scrollY;
   /**
    * Increases each map frame and drives the bobbing of flying units.
    */
   private int animTimer;
   /**
    * While positive, the gold display blinks; it counts down one per frame.
    */
   private int blinkTick;
   /**
    * Carousel side being chosen on screen 42 (0 or 1), or -1 when no side has to choose.
    */
   private int choosingSide;
   public static GameScreen instance;
   /**
    * Card shown hovering with a cross marker in phase 6, for example a card lifted away by a
    * failed action 2.
    */
   private Card battleUnit;
   /**
    * Dice results of actions 7 and 19; phase 8 drops one ball per non-zero entry.
    */
   private int[] rolls;
   private Image decoSheet;
   private Image cloudImage;
   private Image cloudShadowImage;
   private Image markerImage;
   /**
    * Cloud positions in map coordinates, in 1/256 pixels.
    */
   private int[] cloudX;
   private int[] cloudY;
   /**
    * Row of the four-row cloud strip that each cloud shows.
    */
   private byte[] cloudFrame;
   /**
    * Base speed of each cloud in 1/256 pixels per frame, signed by the wind direction.
    */
   private int[] speeds;
   /**
    * Speed multiplier of each cloud; it grows while the cursor is over the cloud and decays back
    * to 1.
    */
   private byte[] speedFactors;
   /**
    * Wind direction for all clouds, chosen once per map visit.
    */
   private boolean directionRight;
   /**
    * Rectangles from the CELLS data that the claw markers must not overlap.
    */
   private static short[] rectXs;
   private static short[] rectYs;
   /**
    * Claw marker positions in map pixels and their frames; a frame above 4 hides the marker.
    */
   private int[] markerX;
   private int[] markerY;
   private byte[] markerFrame;
   /**
    * Spot-index limits from the CELLS data that choose the decoration sheet column for a spot.
    */
   private static short[] decoColumnLimits;
   /**
    * Candidate decoration spots from the CELLS data.
    */
   private static short[] decoSpotX;
   private static short[] decoSpotY;
   /**
    * Age of each of the 40 decorations; the low two bits pick the sheet row, and ages from 28 to
    * 32 are not drawn.
    */
   private byte[] decoAges;
   /**
    * Index into decoSpotX and decoSpotY of each decoration; no two decorations share a spot.
    */
   private short[] decoSpots;
   /**
    * Shared animation counter for the value popups, the ball drop of phase 8 and the castle shake.
    */
   private int animFrame;

   /**
    * Keeps the MIDlet that supplies the app properties, opens the buy link on screen 65 and is
    * destroyed on screen 22.
    */
   public final void setMidlet(MIDlet midlet) {
      this.midlet = midlet;
   }

   /**
    * Builds the four-side game, either dealing a new one or restoring the saved one from
    * packedValues, and is called when the map is entered from a menu. Cards are indexed by map
    * cell (41 cells); nodeOwners holds each cell's side or -1, and castleNodes each side's castle
    * cells one per byte.
    */
   private void initState() {
      this.sideCodes = new byte[4];
      this.gold = new int[4];
      this.codeMap = new byte[4];
      this.nodeOwners = new byte[41];
      this.cards = new Card[41];
      this.castleNodes = new int[4];
      int saved = this.packedValues[6];
      // A new game is set up when bit 0 of packedValues[6] is clear or in mode 49; otherwise every field
      // is restored from the packed packedValues.
      if ((saved & 1) == 0 || gameMode == 49) {
         // Side 0 always starts human. A nonzero side code makes the side human (humanTurn tests
         // this), 0 makes it computer-played, and endTurn skips sides whose code is 3.
         this.sideCodes[0] = 1;

         for (int side = 1; side < 4; side++) {
            this.sideCodes[side] = (byte)(gameMode == 49 ? 1 : 0);
         }

         byte[] order = new byte[4];
         if (gameMode != 49) {
            // selectedIndex here is the faction picked on the carousel of screen 32, so the human
            // side keeps its chosen faction code.
            this.codeMap[0] = (byte)this.selectedIndex;
         } else {
            this.codeMap[0] = 0;
         }

         order[0] = 0;

         for (int side = 1; side < 4; side++) {
            if (gameMode != 49) {
               boolean duplicate;
               do {
                  // Redraw until this code differs from all earlier sides. This needs nextRandom(6)
                  // to offer at least four distinct values, or the loop never ends.
                  this.codeMap[side] = (byte)nextRandom(6);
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

            // order starts as 0 to 3 and is shuffled below; it decides which castle cell each side
            // gets.
            order[side] = (byte)side;
         }

         if (gameMode != 49) {
            // packedValues[6] was even on this path, so the increment sets bit 0 and the next call takes
            // the restore branch.
            this.packedValues[6]++;
            int to = 0;
            int from = 0;
            byte[][] tables;
            (tables = new byte[3][4])[0] = this.codeMap;
            tables[1] = this.sideCodes;
            tables[2] = order;
            // Between 9 and 13 shuffle rounds.
            int rounds = 9 + nextRandom(5);

            // Shuffle the tables; the side codes reuse the positions picked for the code map
            for (int round = 0; round < rounds; round++) {
               for (int table = 0; table < 3; table++) {
                  if (table != 1) {
                     from = (nextRandom(80) + nextRandom(nextRandom(20) + 10)) % 4;

                     // These draws are discarded; they only advance the random sequence more in
                     // later rounds.
                     for (int skip = 0; skip < round + table; skip++) {
                        nextRandom(1000);
                     }

                     to = (nextRandom(nextRandom(20) + 120) + 1) % 4;
                     // When both positions match, table-- followed by continue repeats the same
                     // table with fresh draws. Table 1 never reaches this point, so it always
                     // swaps at the positions last drawn for table 0.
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
         int eventCountdowns = 0;

         for (int slot = 0; slot < this.codeMap.length; slot++) {
            // Starting gold comes from the faction's startingGold entry, or is 400 in the
            // tutorial.
            this.gold[slot] = gameMode == 49 ? 400 : startingGold[this.codeMap[slot]];
            int shift = slot << 3;
            // Per side, a byte of 65, 50 or 35 for tier codes 1, 2 or any other. endTurn reads
            // this byte as the percent chance of a good event; for example a tier-2 faction in
            // slot 2 adds 50 << 16.
            tiers += (tierCodes[this.codeMap[slot]] == 1 ? 65 : (tierCodes[this.codeMap[slot]] == 2 ? 50 : 35)) << shift;
            // The addition binds before the shift, so each byte holds 2 plus nextRandom(2).
            eventCountdowns += 2 + nextRandom(2) << shift;
         }

         // startingGold is read only here, so it is dropped; enterScreen(32) calls loadMap again
         // when it finds it null.
         startingGold = null;
         this.packedValues[15] = tiers;
         this.packedValues[13] = eventCountdowns;
         // Support counters of all sides start at zero.
         this.packedValues[14] = 0;

         byte next = 0;

         for (byte card = 0; card < 41; card++) {
            // Each type-11 card gets the next shuffled side. castleNodes maps that side back to
            // the card, so at most four such cards may exist.
            if (typeCodes[card] == 11) {
               // Castle cells are owned from the start by the side that order assigns them.
               this.nodeOwners[card] = order[next];
               this.castleNodes[order[next++]] = card;
            } else {
               this.nodeOwners[card] = -1;
            }
         }

         if (gameMode != 49) {
            // Sets bits 0 to 8 of packedValues[12]. A set bit i below 8 lets setupPanel show slot
            // type i's guardian, and finishAction clears the bit when that guardian is taken; bit
            // 8 chooses the text of slot type 8 and the bonus of action 108.
            this.packedValues[12] = 511;
         }

         if (gameMode == 49) {
            playerSide = 1;
            // The tutorial centres the view on cell 12.
            mapOffsetX = -(xPositions[12] - (screenWidth >> 1));
            mapOffsetY = -(yPositions[12] - (screenHeight >> 1));
            this.pointerX = screenWidth >> 1;
            this.pointerY = screenHeight >> 1;
            this.lessonStep = 4;
            level = -1;
            // The tutorial lists every cell that has a building; lesson 0 later marks entries as
            // done by adding 41.
            targetNodes = new byte[25];
            int count = 0;

            for (byte card = 0; card < 41; card++) {
               if (typeCodes[card] != -1) {
                  targetNodes[count++] = card;
               }
            }

            humanTurn = true;
         } else {
            // With playerSide -1 and level 0, endTurn advances to side 0 and opens round 1.
            shownTips = 0;
            playerSide = -1;
            level = 0;
            this.endTurn();
         }
      } else {
         // Restore a saved game from the packed packedValues
         level = this.packedValues[10];
         playerSide = (byte)this.packedValues[11];
         // Only the low 12 bits of packedValues[8] hold shownTips.
         shownTips = this.packedValues[8] & 4095;
         // Restores the event bits that were pending when the game was saved.
         pendingFlags = this.packedValues[17];
         int packedCodes = this.packedValues[18];
         int packedSides = this.packedValues[19];

         for (int side = 0; side < 4; side++) {
            // Codes and side codes are packed one byte per side, side 0 in the low byte.
            codeMap[side] = (byte)(packedCodes >> (side << 3));
            sideCodes[side] = (byte)(packedSides >> (side << 3));
            castleNodes[side] = this.packedValues[20 + side];
            gold[side] = this.packedValues[35 + side];
         }

         humanTurn = sideCodes[playerSide] != 0;

         for (int index = 0; index < 42; index++) {
            Card card = null;
            if (index != 41) {
               int shift = (index & 3) << 3;
               // Flags are packed four per int in packedValues[24..34]. packedCodes is reused and
               // reloaded every fourth card.
               if (shift == 0) {
                  packedCodes = this.packedValues[24 + (index >> 2)];
               }

               nodeOwners[index] = (byte)(packedCodes >> shift);
            }

            // Each card record is three ints from packedValues[39]. The selected card ends at
            // packedValues[164], just before lastSlot at packedValues[165].
            int base = 39 + index * 3;
            // A header of 1 << 30 marks an empty record, so the cell keeps a null card.
            int header;
            if ((header = this.packedValues[base]) != 1 << 30) {
               int packedEntries;
               // The low byte of the second int is the entry count. Each entry byte holds the
               // amount in bits 0 to 2 and the unit code in bits 3 to 7; entries 0 to 2 come from
               // bytes 1 to 3 of that int, later ones from the third int starting at its low byte,
               // so at most seven entries fit. For example a byte of 0x53 gives code 10 and amount
               // 3.
               int entryCount = (packedEntries = this.packedValues[base + 1]) & 255;

               for (int entry = 0; entry < entryCount; entry++) {
                  if (entry == 3) {
                     packedEntries = this.packedValues[base + 2];
                  } else {
                     packedEntries >>= 8;
                  }

                  int amount = packedEntries & 7;
                  int code = packedEntries >> 3 & 31;
                  if (entry == 0) {
                     // The first entry creates the card with the owner from bits 16 to 23 of the
                     // header.
                     card = new Card(code, amount, (byte)(header >> 16));
                  } else {
                     card.addEntry(code, amount);
                  }
               }

               // The header's low byte is the move state, the next byte the points, and the top
               // byte the target cell.
               card.moveState = (byte)header;
               card.points = (byte)(header >> 8);
               card.targetSlot = (byte)(header >>> 24);
               card.finishCard();
            }

            if (index == 41) {
               selectedCard = card;
            } else {
               cards[index] = card;
            }
         }

         // A card was in flight when the game was saved: phase 2 resumes the move, with the sprite
         // already on its destination lastSlot.
         if (selectedCard != null) {
            phase = 2;
            lastSlot = (byte)this.packedValues[165];
            spriteX = xPositions[lastSlot] << 8;
            spriteY = yPositions[lastSlot] << 8;
            animTick = -2;
         }

         // The low 16 bits of packedValues[7] hold the x offset and the high 16 bits the y offset, both
         // read unsigned and subtracted from 32.
         mapOffsetX = 32 - (this.packedValues[7] & 0xffff);
         mapOffsetY = 32 - (this.packedValues[7] >> 16 & 0xffff);
         this.pointerX = screenWidth >> 1;
         this.pointerY = screenHeight >> 1;
         // turnOptions depends on the restored cards and gold.
         this.updateTurnOptions();
      }
   }

   /**
    * First call after construction: creates the two text areas, publishes this instance and starts
    * the loading screen 1.
    */
   public final void initialize() {
      selectedEffect = -1;
      this.headerPanel = new MessageBox(this);
      this.textBox = new MessageBox(this);
      instance = this;
      this.enterScreen(1);
   }

   // Switches to a screen and sets it up; a key press that led here is used up.
   private void enterScreen(int screen) {
      if (this.inTransition) {
         clearInput();
         this.inTransition = false;
      }
      // The screen being left; screens 2 and 65 act on it.
      int from = screenId;
      frameTick = 0;
      this.step = 0;
      screenId = screen;
      if (screen == 1) {
         // Screen 1 is the loading screen; it also loads the border pieces that drawFrame uses on
         // every later screen.
         this.bottomImage = loadImage("TITLE");
         borderImage = loadImage("BORDER");
         cornerImage = loadImage("CORNER");
         edgeImage = loadImage("EDGE");
         sideImage = loadImage("SIDE");
         scrollImage = loadImage("MB");
         // A saved sound mode of 0 means none was stored yet, so mode 1 is used.
         soundMode = packedValues[3] == 0 ? 1 : packedValues[3];
      } else if (screen == 4) {
         this.titleImage = loadImage("LOGO");
      } else if (screen == 3) {
         this.titleImage = null;
         this.gauge = new GaugeView();
      } else if (screen == 2) {
         // Coming from the options screen, the current language is remembered so screen 2 can show
         // its right soft key and cancel back to it.
         if (from == 9) {
            savedLanguage = languageIndex;
         }
         int count = 0;
         // Only locales that survived the HO-LangList filter in loading step 1 are listed. labels
         // holds four strings per locale: the menu name, the screen title and the left and right
         // soft-key labels.
         for (int i = 0; i < localeCodes.length; i++) {
            if (localeCodes[i] != null) {
               menuIds[count++] = i;
            }
         }
         String[] items = new String[count];
         for (int i = 0; i < count; i++) {
            items[i] = labels[menuIds[i] << 2];
         }
         findSelectedIndex(languageIndex);
         this.leftText = labels[(languageIndex << 2) + 2];
         // The right key is offered only when a previous language can be restored.
         this.rightText = savedLanguage != -1 ? labels[(languageIndex << 2) + 3] : "";
         this.centerText = "";
         this.softKeysShown = true;
         this.showMenu(items, selectedMenuIndex);
      } else if (screen == 6) {
         // Screen 6 asks whether to play sound; its keys set soundOn in update.
         this.setMessageCodes(1, 2, -1, false);
         this.showMessageText(getMessage(4));
      } else if (screen == 5) {
         this.softKeysShown = false;
      } else if (screen == 8) {
         // stage 8 tells the shared help screens that they were opened from the main menu, not
         // over a game.
         stage = 8;
         // The ids double as actions in update 8: most are screen ids, 12 continues the saved game
         // and 65 opens the buy link.
         int[] ids = {33, 12, 35, 49, 9, 14, 13, 65, 22};
         int count = 0;
         for (int i = 0; i < ids.length; i++) {
            // Continue only while a game is saved, the buy link only where the JAD sets one up.
            if ((ids[i] != 12 || (packedValues[6] & 1) != 0) && (ids[i] != 65 || this.hasBuyUrl())) {
               menuIds[count++] = ids[i];
            }
         }
         String[] items = new String[count];
         for (int i = 0; i < count; i++) {
            items[i] = menuIds[i] == 65 ? this.getLabel() : getMessage(menuLabel(menuIds[i]));
         }
         findSelectedIndex(selectedMenuIndex);
         this.showMenu(items, selectedMenuIndex);
         this.setMessageCodes(3, -1, -1, false);
         playEffect(0);
      } else if (screen == 9) {
         int count = 0;
         for (int i = 0; i < localeCodes.length; i++) {
            if (localeCodes[i] != null) {
               count++;
            }
         }
         // The language entry is listed only when more than one locale is left.
         String[] items = new String[count > 1 ? 3 : 2];
         count = 0;
         if (items.length == 3) {
            menuIds[count] = 2;
            items[count++] = labels[(languageIndex << 2) + 1];
         }
         menuIds[count] = 6;
         // The sound label shows message 12 or 13 by sound mode, or 14 when sound is off.
         items[count++] = new StringBuffer().append(getMessage(11)).append(": ").append(getMessage(soundOn ? (soundMode == 1 ? 12 : 13) : 14)).toString();
         menuIds[count] = 73;
         items[count] = new StringBuffer().append(getMessage(57)).append(": ").append(getMessage(tipsOn ? 21 : 14)).toString();
         findSelectedIndex(selectedMenuIndex);
         this.showMenu(items, selectedMenuIndex);
         this.setMessageCodes(3, 30, -1, false);
      } else if (screen == 13) {
         this.showMessageText(getMessage(5));
         this.setMessageCodes(-1, 30, -1, false);
      } else if (screen == 14 || screen >= 70 && screen <= 76) {
         this.setupScreen(screen);
      } else if (screen == 35) {
         // Quick battle kinds; the item index is the fightKind (update 35).
         String[] items = new String[8];
         for (int i = 0; i < 8; i++) {
            menuIds[i] = i;
            items[i] = getMessage(240 + i);
         }
         findSelectedIndex(fightKind);
         this.showMenu(items, selectedMenuIndex);
         this.setMessageCodes(3, 30, -1, false);
      } else if (screen == 49) {
         // Lesson list: the map lessons, then the three board lessons (update 49).
         String[] items = new String[4];
         for (int i = 0; i < 4; i++) {
            menuIds[i] = i;
            items[i] = getMessage(248 + i);
         }
         findSelectedIndex(selectedMenuIndex);
         this.showMenu(items, selectedMenuIndex);
         this.setMessageCodes(3, 30, -1, false);
      } else if (screen == 42) {
         this.setupPanel(42);
      } else if (screen == 64) {
         // Screen 64 is the pre-fight loading screen; L2 is the progress bar image that paint
         // clips to the step count.
         this.bottomImage = loadImage("TITLE");
         labelImage = loadImage("L2");
         // The fight's kind, and the two fighters when they are chosen.
         String text = getMessage(240 + (fightKind < 8 ? fightKind : 0));
         if (slotStats != null) {
            text = new StringBuffer().append(text).append("\\N").append(this.unitName(slotChoices[0])).append(" - ").append(this.unitName(slotChoices[1])).toString();
         }
         // The header panel fills the space above the title image, inset by marginX on each side.
         this.headerPanel.setText(text, marginX, marginX, screenWidth - (marginX << 1), screenHeight - this.bottomImage.getHeight() - this.bottomMargin - 2 - (marginX << 1), 12, 0, 1, 0);
      } else if (screen == 11) {
         // The fight is built from the chosen fighters' stats, or from buildSides for fights
         // without them; kind 11 passes mode 1, kind 9 mode 2, others 0.
         this.battle = new GameState(this, slotStats != null ? slotStats : this.buildSides(), fightKind == 11 ? 1 : fightKind == 9 ? 2 : 0);
         this.setMessageCodes(menuAction != -1 ? 3 : gameMode == 49 && !campaignMode ? 129 : -1, 47, -1, false);
         // Music 6 plays for fight kinds 7 and 9, music 5 for the others.
         playEffect(fightKind != 7 && fightKind != 9 ? 5 : 6);
      } else if (screen == 47 || screen == 48) {
         // After an army fight, the human side's card (slot 1 when the computer attacked): 48 shows
         // it with a list of its units rising, 47 its last fighter burning, then its lord.
         Card card = slotUnits[slotComputer[0] ? 1 : 0];
         hintImage = loadImage("YY");
         this.iconImages = new Image[25];
         this.iconImages[codeMap[card.owner]] = loadImage("S" + codeMap[card.owner]);
         // Screen 47 animates ten falling copies of the fighter; screen 48 lists one row per unit
         // entry of the card.
         int count = screen == 47 ? 10 : card.unitTypes.length;
         this.itemXs = new int[count];
         this.itemYs = new int[count];
         this.itemY2s = new int[count];
         this.animTick = 0;
         if (screen == 48) {
            // hoverCard is rebuilt from the card's entries, so screen 48 can remove units from it
            // row by row as the rows scroll up.
            this.hoverCard = new Card(card.unitTypes[0], card.unitCounts[0], card.owner);
            for (int i = 1; i < count; i++) {
               this.hoverCard.addEntry(card.unitTypes[i], card.unitCounts[i]);
            }
            this.hoverCard.points = card.points;
            this.hoverCard.finishCard();
            this.textLines = new String[count];
            // Unit text starts right of the lord portrait, which sits a tenth of the width in from
            // the left.
            this.textX = screenWidth / 10 + this.iconImages[codeMap[card.owner]].getWidth() + 12;
            int y = screenHeight;
            for (int i = 0; i < count; i++) {
               int type = card.unitTypes[i];
               this.iconImages[type] = loadImage((type < 6 ? "S" : "A") + type);
               // line i: y in the low 16 bits, the icon kind in bits 16..20 (0: text only)
               this.itemYs[i] = y + (type << 16);
               this.textLines[i] = "X " + card.unitCounts[i];
               // Rows start below the screen and are spaced by their icon height, or a text line
               // when no icon loaded, plus 6 pixels.
               y += (this.iconImages[type] != null ? this.iconImages[type].getHeight() : smallLineHeight) + 6;
            }
            this.textBox.setText("");
         } else {
            labelImage = loadImage("BH");
            int fighter = slotChoices[slotComputer[0] ? 1 : 0];
            this.iconImages[fighter] = loadImage((fighter < 6 ? "S" : "A") + fighter);
            for (int i = 0; i < count; i++) {
               menuIds[i] = fighter;
               // Each copy starts at a random x that keeps it fully on screen, in the upper part
               // of the screen.
               this.itemXs[i] = nextRandom(screenWidth - this.iconImages[fighter].getWidth());
               this.itemYs[i] = (screenHeight >> 3) + nextRandom(screenHeight >> 2);
               // low byte: the fall speed times 8 once the sweep reaches it
               this.itemY2s[i] = 16 + nextRandom(48);
            }
            // Entry 10 holds the lord portrait index, shown once all ten copies have burned.
            menuIds[10] = codeMap[card.owner];
            this.scrollY = screenHeight;
            this.groundY = screenHeight;
         }
      } else if (screen == 46 || screen == 50) {
         // Intro lines (update 46) or the campaign's end text, in the framed area under the title.
         this.bottomImage = loadImage("TITLE");
         hintImage = loadImage("YY");
         panelImage = loadImage("PT");
         // The framed text area starts 8 pixels under the title image and stops 8 pixels above the
         // bottom bar.
         this.areaY = this.bottomImage.getHeight() + 8;
         this.areaHeight = screenHeight - this.areaY - this.bottomMargin - 8;
         int inset = sideImage.getWidth() >> 2;
         // Screen 46 starts with an empty panel that update fills line by line; screen 50 shows
         // message 252 after a win and 253 after a loss.
         this.headerPanel.setText(screen == 46 ? "" : getMessage(this.actionSucceeded ? 252 : 253), inset, this.areaY + (borderImage.getHeight() >> 2), screenWidth - (inset << 1), this.areaHeight - (borderImage.getHeight() >> 1), 0, -1, 1, screen == 46 ? 0 : 80);
         this.setMessageCodes(-1, -1, -1, false);
         if (screen == 50) {
            // The campaign is over: nothing is left to continue.
            this.endGame();
            // Clearing bit 0 of packedValues[6] removes the saved game, so the main menu hides
            // Continue and the next campaign is dealt new.
            packedValues[6] -= packedValues[6] & 1;
            applyChanges();
         }
      } else if (screen == 32) {
         if (startingGold == null) {
            this.loadMap();
         }
         // Screen 32 is the faction choice that starts a new campaign.
         this.bottomImage = loadImage("TITLE");
         this.flagSheet = loadImage("FL");
         this.setupPanel(32);
      } else if (screen == 62) {
         // finishAction sets stage 44 after this when a battle returns to the map (see enterMap)
         stage = 62;
         this.bottomImage = loadImage("TITLE");
         // Screen 62 loads the map over seven steps with the L2 progress bar.
         labelImage = loadImage("L2");
         this.setMessageCodes(-1, -1, -1, false);
      } else if (screen == 44) {
         this.enterMap();
      } else if (screen == 66 || screen == 67) {
         this.bottomImage = loadImage("TITLE");
         // Screen 66 is the exit screen and screen 67 the buy screen; with a buy link the left key
         // shows its label.
         this.showMessageText(getMessage(screen == 66 ? 7 : 9));
         this.setMessageCodes(-1, 30, -1, false);
         if (this.hasBuyUrl()) {
            this.leftText = this.getLabel();
         }
      } else if (screen == 65) {
         try {
            // Opens the URL set for the current locale; any exception is ignored so the flow below
            // still runs.
            this.midlet.platformRequest(this.midlet.getAppProperty(new StringBuffer().append("HO-URL-").append(localeCodes[languageIndex]).toString()));
         } catch (Exception e) {
         }
         // After the request, an exiting game or a request made from the exit screen continues to
         // the exit screen 22, the rest to the main menu.
         this.enterScreen(gameMode == 22 || from == 66 ? 22 : 8);
      } else if (screen == 22) {
         // Saves the stored values before the MIDlet ends.
         applyChanges();
         this.midlet.notifyDestroyed();
      }
   }

   // Name of unit id (message 70 + id is "name*description").
   private String unitName(int id) {
      // The message must contain a '*'; without one, indexOf returns -1 and substring throws.
      String message = getMessage(70 + id);
      return message.substring(0, message.indexOf(42));
   }

   // The two sides of a fight without slotStats (events, buildings, quick battle kinds 0..6): the
   // human side's lord, in a building its army's unit, against a computer lord; built by
   // buildUnitStats, which reads both arrays.
   private MoveSearch[] buildSides() {
      // Outside the campaign the own fighter is a random faction. In the campaign it is the
      // selected card's kind for actions from 100 up, otherwise the player's own faction.
      int own = gameMode != 33 ? nextRandom(6) : actionType >= 100 ? selectedCard.kind : codeMap[playerSide];
      int other = nextRandom(6);
      // slotUnits and slotStats are swapped out because buildUnitStats reads them, and both are
      // restored before returning.
      Card[] units = slotUnits;
      slotUnits = new Card[] {actionType >= 100 && gameMode == 33 ? selectedCard : new Card(own, 1, -1), new Card(other, 1, -1)};
      slotStats = new MoveSearch[2];
      MoveSearch[] sides = {buildUnitStats(own, other, true, false), buildUnitStats(other, own, false, true)};
      slotUnits = units;
      slotStats = null;
      return sides;
   }

   // Screen 44 after the loading screen 62: from a menu the game is dealt or restored (initState);
   // after a battle (finishAction set stage 44 after enterScreen(62)) the game in memory goes on.
   private void enterMap() {
      // stage is already 44 only when finishAction sent a finished fight here; any other stage
      // means the map is entered from a menu.
      boolean fresh = stage != 44;
      stage = 44;
      // The ground buffer is screen-sized and is made only once; endGame drops it.
      if (this.bufferImage == null) {
         this.bufferImage = Image.createImage(screenWidth, screenHeight);
      }
      this.decoSheet = loadImage("DECO");
      this.markerImage = loadImage("CLAW");
      this.cloudImage = loadImage("CLOUD");
      this.cloudShadowImage = loadImage("CLOUDS");
      bestSlots = new byte[6];
      bestScores = new int[6];
      // bounding boxes of the cells (MAP frames 1..41 are centred on the cell points)
      this.itemXs = new int[41];
      this.itemYs = new int[41];
      this.itemX2s = new int[41];
      this.itemY2s = new int[41];
      for (int i = 0; i < 41; i++) {
         // The boxes give drawGroundQuadrant and the cursor hit test a cheap first check before
         // the exact per-pixel test.
         this.itemXs[i] = xPositions[i] - (this.mapSheet.getFrameWidth(i + 1) >> 1);
         this.itemYs[i] = yPositions[i] - (this.mapSheet.getFrameHeight(i + 1) >> 1);
         this.itemX2s[i] = this.itemXs[i] + this.mapSheet.getFrameWidth(i + 1);
         this.itemY2s[i] = this.itemYs[i] + this.mapSheet.getFrameHeight(i + 1);
      }
      // 40 decorations, birds (frame 8: placed on the next eighth frame), clouds (respawn at once)
      this.decoAges = new byte[40];
      this.decoSpots = new short[40];
      for (int i = 0; i < 40; i++) {
         this.decoAges[i] = (byte)nextRandom(32);
         this.decoSpots[i] = (short)i;
      }
      this.markerX = new int[5];
      this.markerY = new int[5];
      this.markerFrame = new byte[] {8, 8, 8, 8, 8};
      this.directionRight = nextRandom(2) == 0;
      this.cloudX = new int[3];
      this.cloudY = new int[3];
      this.cloudFrame = new byte[3];
      this.speeds = new int[3];
      this.speedFactors = new byte[3];
      for (int i = 0; i < 3; i++) {
         // Clouds start beyond the right edge (the addition binds before the shift), so the first
         // map frame respawns each one at a random row.
         this.cloudX[i] = this.mapWidth + this.cloudImage.getWidth() + 64 << 8;
      }
      if (fresh) {
         phase = 0;
         previousPhase = 0;
         this.initState();
         if (gameMode == 49) {
            // the tutorial's opening dialog; accepting it shows lesson 0's goal (action 35)
            this.showMessage(29, getMessage(171), getMessage(187), false);
         }
      }
      // In phase 3 a dialog owns the soft keys, so they are left as the dialog set them.
      if (phase != 3) {
         this.setMessageCodes(!humanTurn ? -1 : gameMode == 49 ? 129 : 154, 47, -1, false);
      }
      this.clampScroll();
      // 1000000 makes scrollGround redraw the whole ground buffer.
      this.lastSeamX = 1000000;
      this.scrollGround();
      playEffect(4);
   }

   // Message id of a main-menu item's label.
   private static int menuLabel(int id) {
      return id == 33 ? 17 : id == 12 ? 18 : id == 35 ? 31 : id == 49 ? 171 : id == 9 ? 10 : id == 14 ? 15 : id == 13 ? 16 : 19;
   }

   // One-row menu in the middle of the area between the title and the bottom bar (also the pause menu).
   private void showMenu(String[] items, int selection) {
      // The menu spans all but marginX of the width and is centred between topMargin and the
      // bottom bar.
      int width = screenWidth - marginX;
      this.setupMenu(screenWidth - width >> 1, this.topMargin + (screenHeight - this.bottomMargin - largeLineHeight - this.topMargin >> 1), width, largeLineHeight, items, 3, -1, 0, 0, 1, selection, 1);
   }

   // Text page between the title and the bottom bar, as setupScreen lays out help pages.
   private void showMessageText(String text) {
      this.textBox.setText(text, marginX, this.topMargin, screenWidth - (marginX << 1), screenHeight - this.topMargin - this.bottomMargin, 16, 0, 1, 0);
   }

   /**
    * Fonts first, then the map tables that the rest of loading needs.
    */
   private void loadResources() {
      loadFonts();
      this.loadMap();
   }

   // Map data CELLS: each array is a count and its values (written by MakeMap.java).
   private void loadMap() {
      // The tables must be read in exactly this order, since the file holds them back to back.
      DataReader reader = openData("CELLS");
      pairTable = readShorts(reader);
      xPositions = readShorts(reader);
      yPositions = readShorts(reader);
      typeCodes = readBytes(reader);
      slotTypes = readBytes(reader);
      rankScores = readShorts(reader);
      startingGold = readShorts(reader);
      levelValues = readBytes(reader);
      itemSubtypes = readBytes(reader);
      decoColumnLimits = readShorts(reader);
      decoSpotX = readShorts(reader);
      decoSpotY = readShorts(reader);
      rectXs = readShorts(reader);
      rectYs = readShorts(reader);
   }

   /**
    * Reads a count, then that many shorts.
    */
   private static short[] readShorts(DataReader reader) {
      short[] values = new short[reader.readCount()];
      for (int i = 0; i < values.length; i++) {
         values[i] = reader.readShort();
      }
      return values;
   }

   /**
    * Reads a count, then that many bytes.
    */
   private static byte[] readBytes(DataReader reader) {
      byte[] values = new byte[reader.readCount()];
      for (int i = 0; i < values.length; i++) {
         values[i] = reader.readByte();
      }
      return values;
   }

   // Leaves the map for the menus: the music stops; the campaign stays saved for Continue.
   private void endGame() {
      // The card data is packed before the map sheet and ground buffer are dropped.
      packCardData();
      stopEffect();
      mapSheet = null;
      bufferImage = null;
   }

   /**
    * Text of the buy entry: the HO-Label-<locale> app property, or one half of message 237 when
    * the property is missing or is the empty literal by identity. A property label has its escapes
    * decoded, is cut to 16 characters and is upper-cased.
    */
   private String getLabel() {
      String label;
      if ((label = this.midlet.getAppProperty(new StringBuffer().append("HO-Label-").append(localeCodes[languageIndex]).toString())) == null || label == "") {
         String message;
         int star = (message = getMessage(237)).indexOf(42);
         // The half before the '*' is used normally, the half after it when altLabelEnabled.
         label = message.substring(this.altLabelEnabled ? star + 1 : 0, this.altLabelEnabled ? message.length() : star);
      } else {
         if (label.indexOf("\\u") != -1) {
            // Decode \\uXXXX escapes and map the characters through the CH table
            DataReader reader = openData("CH");
            // Each CH entry holds a source character in its low 16 bits and a replacement in its
            // high 16 bits.
            int[] charMap = new int[reader.readCount()];
            int pos = 0;

            while (pos < charMap.length) {
               charMap[pos++] = reader.readInt();
            }

            StringBuffer buffer = new StringBuffer(label);
            pos = 0;
            char[] hex = new char[4];

            do {
               // pos has already moved past the backslash here, so charAt(pos) is the character
               // after it.
               if (buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u') {
                  // The four hex digits follow the 'u'.
                  buffer.getChars(pos + 1, pos + 5, hex, 0);
                  char upper = Character.toUpperCase((char)Integer.parseInt(new String(hex), 16));

                  // Every entry is tried in order, so a replaced character can be mapped again by
                  // a later entry.
                  for (int entry = 0; entry < charMap.length; entry++) {
                     if (upper == (charMap[entry] & 0xffff)) {
                        upper = (char)(charMap[entry] >>> 16);
                     }
                  }

                  // The backslash becomes the decoded character, and the 'u' plus four digits are
                  // deleted.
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

   /**
    * True when the HO-BuySetup property contains "exit" (on the exit screen 66, or on the buy
    * screen 67 outside mode 8) or "menu" (elsewhere), and the current locale has a URL property
    * other than the empty literal.
    */
   private boolean hasBuyUrl() {
      String property;
      if ((property = this.midlet.getAppProperty("HO-BuySetup")) != null
              && property.indexOf(screenId == 67 && gameMode != 8 || screenId == 66 ? "exit" : "menu") != -1
              && (property = this.midlet.getAppProperty(new StringBuffer().append("HO-URL-").append(localeCodes[languageIndex]).toString())) != null
              && property != "") {
         return true;
      }

      return false;
   }

   /**
    * Sets the soft-key bar from message ids, -1 meaning none. A centre label clears both side
    * labels; with all three at -1 the bar is hidden and its old texts are left in place. The
    * showBar choice is also kept so screen 30 can restore it.
    */
   public final void setMessageCodes(int leftCode, int rightCode, int centerCode, boolean showBar) {
      this.showBottomBar = showBar;
      this.softKeysShown = false;
      this.leftCode = leftCode;
      this.rightCode = rightCode;
      this.centerCode = centerCode;
      this.bottomBarSaved = this.showBottomBar;
      if (centerCode != -1 || leftCode != -1 || rightCode != -1) {
         if (centerCode != -1) {
            this.centerText = getMessage(centerCode);
            this.leftText = "";
            this.rightText = "";
            this.softKeysShown = true;
         } else {
            this.centerText = "";
            this.softKeysShown = true;
            this.leftText = leftCode == -1 ? "" : getMessage(leftCode);
            this.rightText = rightCode == -1 ? "" : getMessage(rightCode);
         }
      }
   }

   /**
    * Opens the pause menu over the map or a fight as screen 19. Each item's menuIds entry is the
    * action update 19 runs: the first resumes the screen stored in stage, then sound, help (14)
    * and quit (8); a campaign fight adds entry 51 in second place.
    */
   protected final void openPauseMenu() {
      // Coming back from help, stage already names the screen the game was paused on, so it is
      // kept.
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
      if (stage == 11 && gameMode == 33) {
         items[1] = getMessage(127);
         this.menuIds[1] = 51;
         offset = 1;
      }

      // Shows message 12 or 13 by soundMode when soundOn, otherwise 14.
      items[offset + 1] = new StringBuffer().append(getMessage(11)).append(": ").append(getMessage(soundOn ? (soundMode == 1 ? 12 : 13) : 14)).toString();
      this.menuIds[offset + 1] = 6;
      items[offset + 2] = getMessage(15);
      this.menuIds[offset + 2] = 14;
      items[offset + 3] = getMessage(128);
      this.menuIds[offset + 3] = 8;
      this.showMenu(items, 0);
      this.softKeysShown = true;
      this.setMessageCodes(3, 30, -1, false);
      screenId = 19;
   }

   /**
    * Lays out the help index (14) or one help page (70 to 76) and switches screenId to it without
    * a transition.
    */
   private void setupScreen(int screen) {
      if (screen == 14) {
         String[] items = new String[7];

         for (int index = 0; index < 7; index++) {
            // Items 0 to 4 use messages 224 to 228, items 5 and 6 messages 27 and 28.
            items[index] = getMessage((index >= 5 ? 22 : 224) + index);
         }

         int width;
         // The menu is as wide as its widest item plus room for the arrows on both sides, capped
         // at the screen width less marginX.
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
            // Page 76 joins eight sections built from messages 192 to 199 and 216 to 223; sections
            // 2 and 3 are cut at their last ':'.
            for (int line = 0; line < 8; line++) {
               text = new StringBuffer().append(text).append(getMessage(line + 192)).append("\\N").append(getMessage(line + 216)).toString();
               if (line == 2 || line == 3) {
                  text = text.substring(0, text.lastIndexOf(58));
               }

               if (line != 7) {
                  text = new StringBuffer().append(text).append("\\N\\N").toString();
               }
            }
         } else {
            // Pages 70 to 75 use messages 229 to 234.
            text = getMessage(229 + (screen - 70));
         }

         // Page 74 fills the <B> and <V> placeholders when a buy link exists, otherwise it removes
         // that paragraph.
         if (screen == 74) {
            if (this.hasBuyUrl()) {
               String message;
               int star = (message = getMessage(238)).indexOf(42);
               String suffix = message.substring(this.altLabelEnabled ? star + 1 : 0, this.altLabelEnabled ? message.length() : star);
               text = replaceFirst(text, "<B>", this.getLabel());
               text = replaceFirst(text, "<V>", suffix);
            } else {
               text = replaceFirst(text, "\\N\\N<B>\\N<V>.", "");
            }
         }

         // Pages 71 and 76 show pictures from the BSSM image.
         if (screen == 71 || screen == 76) {
            this.iconImage = loadImage("BSSM");
         }

         this.textBox.setText(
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

   /**
    * Shows text on screen 30 with yes and no labels; update 30 enters yesScreen on soft-left and
    * noScreen on soft-right. Labels are replaced only when either one differs by identity from the
    * empty literal.
    */
   private void showText(String text, String leftText, String rightText, int yesScreen, int noScreen, boolean sticky) {
      if (leftText != "" || rightText != "") {
         this.leftText = leftText;
         this.rightText = rightText;
         this.centerText = "";
         this.softKeysShown = true;
         this.showBottomBar = false;
      }

      this.textBox.setText(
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
      // frameTick restarts so the text screen begins scrolling from its first frame.
      this.cancelFlag = sticky;
      this.pendingScreen = yesScreen;
      this.cancelScreen = noScreen;
      screenId = 30;
   }


	/**
	 * Chooses the dialog picture for an action code, loading it by a prefix letter and number.
	 * Codes -15 to -10 use the seven-row BS strip and 9 to 11 the six-row R strip. When no image
	 * exists for a code of 100 or more, iconFromSheet is set so the caller draws a building or
	 * unit sprite instead.
	 */
	private Image iconFor(int code) {
		iconFromSheet = false;
		if (code <= -10 && code > -16) {	//-10 to -15
			return loadImage("BS");
		}
		if (code >= 9 && code <= 11) {
			return loadImage("R");
		}

		char prefix = 'E';

		// Code 0, and code 111 while an action is being chosen, show a faction portrait: the
		// player's own for 0, the castle owner's for 111.
		if ((code == 111 && menuAction != -1) || code == 0) {
			prefix = 'A';
			code = (code != 0) ? codeMap[nodeOwners[lastSlot]] : codeMap[playerSide];
		} else if (code == 2 || code == 12) {
			prefix = 'A';
			// Code 2 shows portrait A23 and code 12 portrait A9.
			code = (code != 12) ? 23 : 9;
		} else {
			switch (code) {
				case 14:
					code = 22;
					break;
				case 15:
					code = 17;
					break;
				case 16:
					code = 19;
					break;
				case 24:
					code = 101;
					break;
			}
		}
		Image image = loadImage(String.valueOf(prefix) + code);
		// A missing image for a lower code stays null with no sprite fallback.
		if (image == null && code >= 100) {
			iconFromSheet = true;
		}
		return image;
	}

	/**
	 * Draws the dialog box set up by showMessage: background and picture in the area, the hint
	 * line (in the tutorial also the lesson number), the action icon with its borders, the frame
	 * and the text.
	 */
	public final void drawScreen(Graphics g) {
		// On the recruit screen and for actions 200 and 23 the existing panel background stays and
		// only the dialog parts are drawn over it.
		if (screenId != 43 && menuAction != 200 && menuAction != 23) {
			g.setClip(0, areaY, screenWidth, areaHeight);
			g.setColor(screenColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(hintImage, (screenWidth - hintImage.getWidth()) >> 1, areaY + ((areaHeight - hintImage.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);

			// panelImage holds a left and a right corner side by side; each is drawn through its
			// own clip, the right one by shifting the image left by a half.
			int quadW = panelImage.getWidth() >> 1;
			int quadH = panelImage.getHeight() >> 1;
			int startY = areaY + areaHeight - quadH;
			g.setClip(0, startY, quadW, quadH);
			g.drawImage(panelImage, 0, startY, Graphics.TOP | Graphics.LEFT);

			int startX = screenWidth - quadW;
			g.setClip(startX, startY, quadW, quadH);
			g.drawImage(panelImage, startX - quadW, startY, Graphics.TOP | Graphics.LEFT);
		}

		int lineY = areaY + (borderImage.getHeight() >> 3);
		if (hintText != null) {
			boolean showLevel;
			if (gameMode == 49 && ((menuAction >= 31 && menuAction < 100) || menuAction <= -10)) {
				showLevel = true;
			} else {
				showLevel = false;
			}

			// The tutorial line shows the lesson number level / 10 + 1, for example level 20 shows
			// lesson 3.
			drawScrollingText(g, lineY, showLevel ? getMessage(171) + " " + (level / 10 + 1) + "." : hintText, 4, -1);
			lineY += largeLineHeight;

			if (showLevel) {
				drawScrollingText(g, lineY + 1, hintText, 12, 0);
				lineY += smallLineHeight + 2;
			}
		}

		int frameIndex, iconW = 0;
		// The icon is skipped on the recruit screen, which shows its carousel instead.
		if ((actionIcon != null || iconFromSheet) && screenId != 43) {
			frameIndex = 0;
			int iconH = 0;
			BorderPainter sheet = null;
			if (iconFromSheet) {
				iconH = menuAction == 24 ? 101 : menuAction;
				sheet = iconH >= 100 ? buildingSheet : unitSheet;
				// Codes from 100 index buildingSheet from zero, others index unitSheet from 6;
				// action 24 becomes 101, which is tile 1 of buildingSheet.
				frameIndex = iconH - (iconH >= 100 ? 100 : 6);
				iconW = sheet.getFrameWidth(frameIndex);
				iconH = sheet.getFrameHeight(frameIndex);
			} else {
				iconW = actionIcon.getWidth();
				iconH = actionIcon.getHeight();
				// strip images: select the frame row for the current action
				if (menuAction <= -10) {
					iconH /= 7;
					frameIndex = -10 - menuAction;
				} else if (menuAction >= 9 && menuAction <= 11) {
					frameIndex = menuAction - 9;
					iconH /= 6;
				}
			}

			if (iconFromSheet) {
				// Sprite icons get a 1-pixel margin on each side.
				iconW += 2;
				iconH += 2;
			}

			int iconX = (screenWidth - iconW) >> 1;
			// The icon is centred vertically between the hint lines and the top of the dialog
			// text.
			int iconY = lineY + ((headerPanel.getExtent(true) - lineY - iconH) >> 1);
			g.setClip(iconX, iconY, iconW, iconH);
			g.setColor(panelColor);
			g.fillRect(iconX, iconY, iconW, iconH);
			
			if (iconFromSheet) {
				sheet.clip(g, iconX, iconY, iconX + iconW, iconY + iconH);
				sheet.drawSprite(g, iconX + 1, iconY + 1, frameIndex, 0);
			} else {
				// The strip is moved up by iconH * frameIndex so only frame frameIndex falls inside the
				// clip.
				g.drawImage(actionIcon, iconX, iconY - (iconH * frameIndex), Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.drawRect(iconX - 1, iconY - 1, iconW + 1, iconH + 1);
			// The portrait of action 0 is framed in the player's faction colour, all others in the
			// border colour.
			g.setColor((menuAction != 0) ? borderColor : factionColors[codeMap[playerSide]]);
			g.drawRect(iconX - 2, iconY - 2, iconW + 3, iconH + 3);
			// Actions 22 and 15 get a red cross, and action 19 one while the side's bit 26 +
			// playerSide in packedValues[12] is set.
			if (menuAction == 22 || menuAction == 15) {
				g.setColor(0xff0000);
				g.drawLine(iconX, iconY, iconX + iconW - 1, iconY + iconH - 1);
				g.drawLine(iconX, iconY + iconH - 1, iconX + iconW - 1, iconY);
			} else if (menuAction == 19 && (packedValues[12] & 1<<26 + playerSide) != 0) {
				g.setColor(0xff0000);
				g.drawLine(iconX, iconY, iconX + iconW - 1, iconY + iconH - 1);
				g.drawLine(iconX, iconY + iconH - 1, iconX + iconW - 1, iconY);
			}
		}

		drawFrame(g, -10000, areaY, areaY + areaHeight);
		headerPanel.draw(g);
	}

    /**
     * Clears the screen for menu and text screens, draws the title picture with any drifting
     * icons, and writes the title line in the space above topMargin.
     */
    private void drawMessageScreen(Graphics g, String title)
    {
        // The pause menu, and help opened over a game, keep the game drawn underneath.
        if(screenId != 19 && (screenId != 14 || stage == 8))
        {
            g.setColor(screenColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if(titleImage != null && stage != 44)
        {
            g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            if(driftIconsShown)
            {
                if(bottomImage != null)
                {
                    g.drawImage(bottomImage, screenWidth - bottomImage.getWidth() >> 1, screenHeight - bottomImage.getHeight() - bottomMargin - largeLineHeight - 1, Graphics.TOP | Graphics.LEFT);
                }
                for(int i = 0; i < 2; i++)
                {
                    // Each icon bobs up and down by lookupSin of frameTick, with a phase that
                    // depends on its height.
                    g.drawImage(iconImages[i], itemXs[i] >> 8, (itemYs[i] >> 8) + (lookupSin(frameTick + (iconImages[i].getHeight() << 1)) >> 6), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The comparison is by identity, so only the empty literal itself suppresses the title.
        if(title != "")
        {
            drawScrollingText(g, topMargin - largeLineHeight >> 1, title, 4, -1);
        }
    }
    /** Scroll the ground */
    private void scrollGround()
    {
        // The buffer is a screen-sized tile that wraps in both directions: x and y are the world
        // position of the tile in which the camera lies, and dx and dy are where the wrap seam
        // falls inside the buffer.
        int w = bufferImage.getWidth();
        int h = bufferImage.getHeight();
        int x = cameraX / w * w;
        int y = cameraY / h * h;
        int dx = w - cameraX % w;
        int dy = h - cameraY % h;
        Graphics g = bufferImage.getGraphics();
        // 0xf4240 equals the 1000000 that callers store to ask for a full redraw. The whole buffer
        // is also redrawn when both seams moved at once or either jumped by more than 32 pixels.
        if(lastSeamX != 0xf4240 && (lastSeamX != dx && lastSeamY != dy || Math.abs(lastSeamX - dx) > 32 || Math.abs(lastSeamY - dy) > 32))
        {
            lastSeamX = 0xf4240;
        }
        // fullWidth/fullHeight mean the full width/height must be redrawn on that axis, either because of a
        // full redraw or because the seam did not move on it.
        boolean fullWidth = lastSeamX == 0xf4240 || lastSeamX == dx;
        boolean fullHeight = lastSeamX == 0xf4240 || lastSeamY == dy;
        // Each of the four buffer quadrants around the seam is redrawn only if the seam moved so
        // that part of it shows new ground; a full redraw draws all four.
        if(lastSeamX == 0xf4240 || dx > lastSeamX || dy > lastSeamY)
        {
            // Top-left quadrant: the tile at (x, y), up to the seam.
            drawGroundQuadrant(g, x, y, fullWidth ? 0 : lastSeamX, fullHeight ? 0 : lastSeamY, dx, dy);
        }
        if(lastSeamX == 0xf4240 || dx < lastSeamX || dy > lastSeamY)
        {
            // Top-right quadrant: the ground of the next tile to the right.
            drawGroundQuadrant(g, x + w, y, dx, fullHeight ? 0 : lastSeamY, fullWidth ? w : lastSeamX, dy);
        }
        if(lastSeamX == 0xf4240 || dx > lastSeamX || dy < lastSeamY)
        {
            // Bottom-left quadrant: the ground of the next tile down.
            drawGroundQuadrant(g, x, y + h, fullWidth ? 0 : lastSeamX, dy, dx, fullHeight ? h : lastSeamY);
        }
        if(lastSeamX == 0xf4240 || dx < lastSeamX || dy < lastSeamY)
        {
            // Bottom-right quadrant: the diagonal neighbour tile.
            drawGroundQuadrant(g, x + w, y + h, dx, dy, fullWidth ? w : lastSeamX, fullHeight ? h : lastSeamY);
        }
        // Recording the seam lets the next call redraw only the strips that moved.
        lastSeamX = dx;
        lastSeamY = dy;
    }
    /** Draw a quadrant of the map */
    private void drawGroundQuadrant(Graphics g, int x, int y, int left, int top, int right, int bottom)
    {
        // left, top, right and bottom are in buffer coordinates. Width and height
        // are their differences.
        tileImage(g, left, top, right - left, bottom - top, titleImage);
        mapSheet.clip(g, left, top, right, bottom);
        // Frame 0 of the map sheet is the whole map, placed so the camera's world position lands
        // at the buffer origin.
        mapSheet.drawSprite(g, -cameraX + mapOffsetX + x, -cameraY + mapOffsetY + y, 0, 0);
        // Slots with nodeOwners -1 are skipped, as are slots whose bounding box lies entirely off
        // screen.
        for(int i = 0; i < 41; i++)
        {
            if( nodeOwners[i] != -1 
                && mapOffsetX + itemXs[i] <= screenWidth && mapOffsetY + itemYs[i] <= screenHeight 
                && mapOffsetX + itemX2s[i] >= 0 && mapOffsetY + itemY2s[i] >= 0)
            {
                // Owned cells are tinted with their owner's faction colour.
                mapSheet.drawSprite(g, -cameraX + mapOffsetX + x, -cameraY + mapOffsetY + y, i + 1, factionColors[codeMap[nodeOwners[i]]]);
            }
        }
    }
    /** Draw sprites */
    private void drawSprites(Graphics g, int dy, int clipLimit)
    {
        int shakeFrame = 0;
        int bufferW = bufferImage.getWidth();
        int bufferH = bufferImage.getHeight();
        int seamX = cameraX % bufferW;
        int seamY = cameraY % bufferH;
        seamX = Math.abs(seamX);
        seamY = Math.abs(seamY);
        // The buffer is drawn in four pieces around the seam, which joins them into one continuous
        // view of the ground; a true result from clipTo skips a piece.
        if(!clipTo(g, seamX, dy + seamY, bufferW - seamX, bufferH - seamY, clipLimit, null))
        {
            g.drawImage(bufferImage, seamX, dy + seamY, Graphics.TOP | Graphics.LEFT);
        }
        if(!clipTo(g, 0, dy + seamY, seamX, bufferH - seamY, clipLimit, null))
        {
            g.drawImage(bufferImage, -bufferW + seamX, dy + seamY, Graphics.TOP | Graphics.LEFT);
        }
        if(!clipTo(g, seamX, dy, bufferW - seamX, seamY, clipLimit, null))
        {
            g.drawImage(bufferImage, seamX, -bufferH + seamY + dy, Graphics.TOP | Graphics.LEFT);
        }
        if(!clipTo(g, 0, dy, seamX, seamY, clipLimit, null))
        {
            g.drawImage(bufferImage, -bufferW + seamX, -bufferH + seamY + dy, Graphics.TOP | Graphics.LEFT);
        }
        // The ground already includes the scroll, but the sprites below are placed in map
        // coordinates and need the vertical map offset added.
        dy += mapOffsetY;
        if(screenId == 44)
        {
            // (frameTick & 7) > 3 shows the highlight on 4 of every 8 frames. 0xffffff is
            // 0xFFFFFF.
            if(phase == 0 && humanTurn && hoverUnit == -1 && focusNode != -1 && nodeOwners[focusNode] == playerSide && (frameTick & 7) > 3 && mapOffsetX + itemXs[focusNode] <= screenWidth && mapOffsetY + itemYs[focusNode] <= screenHeight && mapOffsetX + itemX2s[focusNode] >= 0 && mapOffsetY + itemY2s[focusNode] >= 0 && !clipTo(g, 0, 0, screenWidth, screenHeight, clipLimit, mapSheet))
            {
                mapSheet.drawSprite(g, mapOffsetX, dy, focusNode + 1, 0xffffff);
            }
            // Targets blink in phase 1 on a human turn (also in the overview opened from phase 1)
            // and in lesson 0 of the tutorial, where targetNodes lists the buildings to visit.
            if((phase == 1 || ( phase == 5 && previousPhase == 1 )) && humanTurn || gameMode == 49 && level == 0 )
            {
                for(int i = 0; i < targetNodes.length; i++)
                {
                    if(targetNodes[i] >= 41)
                    {
                        continue;
                    }
                    // The target under the cursor blinks at half the rate, in the player's colour
                    // with a second pass that adds 0x1000000 to the colour; the others flash
                    // white.
                    int blinkMask = targetNodes[i] != focusNode ? 7 : 15;
                    if((frameTick & blinkMask) <= blinkMask >> 1 || mapOffsetX + itemXs[targetNodes[i]] > screenWidth || mapOffsetY + itemYs[targetNodes[i]] > screenHeight || mapOffsetX + itemX2s[targetNodes[i]] < 0 || mapOffsetY + itemY2s[targetNodes[i]] < 0 || clipTo(g, 0, 0, screenWidth, screenHeight, clipLimit, mapSheet))
                    {
                        continue;
                    }
                    mapSheet.drawSprite(g, mapOffsetX, dy, targetNodes[i] + 1, blinkMask != 15 ? 0xffffff : factionColors[codeMap[playerSide]]);
                    if(blinkMask == 15)
                    {
                        mapSheet.drawSprite(g, mapOffsetX, dy, targetNodes[i] + 1, 0x1000000 + factionColors[codeMap[playerSide]]);
                    }
                }

            } 
            else if(phase == 7 && (frameTick & 7) > 3 && frameTick < 16 && mapOffsetX + itemXs[focusNode] <= screenWidth && mapOffsetY + itemYs[focusNode] <= screenHeight && mapOffsetX + itemX2s[focusNode] >= 0 && mapOffsetY + itemY2s[focusNode] >= 0 && !clipTo(g, 0, 0, screenWidth, screenHeight, clipLimit, mapSheet))
            {
                mapSheet.drawSprite(g, mapOffsetX, dy, focusNode + 1, factionColors[codeMap[lastIndex]]);
            }
        }
        // The decoration sheet is a 4 by 4 grid of cells.
        int cellW = decoSheet.getWidth() >> 2;
        int cellH = decoSheet.getHeight() >> 2;
        int column = 0;
        for(int deco = 0; deco < 40; deco++)
        {
            int decoX = mapOffsetX + decoSpotX[decoSpots[deco]];
            int decoY = dy + decoSpotY[decoSpots[deco]];
            if(clipTo(g, decoX, decoY, cellW, cellH, clipLimit, null))
            {
                continue;
            }
            if(decoAges[deco] < 28)
            {
                column = 3;
                // The column is the first tier whose limit is above the spot index, or 3 when none
                // is.
                for(byte tier = 0; tier < decoColumnLimits.length; tier = (byte)(tier + 1))
                {
                    if(decoSpots[deco] >= decoColumnLimits[tier])
                    {
                        continue;
                    }
                    column = tier;
                    break;
                }
                // The 4x4 sheet is drawn shifted by column and row, so the wanted cell lands at
                // (decoX, decoY), the one-cell rectangle passed to clipTo.
                g.drawImage(decoSheet, decoX - column * cellW, decoY - (decoAges[deco] & 3) * cellH, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The claw image is one column of four frames.
        cellW = markerImage.getWidth();
        cellH = markerImage.getHeight() >> 2;
        for(int marker = 0; marker < markerFrame.length; marker++)
        {
            int markX = mapOffsetX + markerX[marker];
            int markY = dy + markerY[marker];
            if(markerFrame[marker] > 4 || clipTo(g, markX, markY, cellW, cellH, clipLimit, null))
            {
                continue;
            }
            g.drawImage(markerImage, markX, markY - markerFrame[marker] * cellH, Graphics.TOP | Graphics.LEFT);
        }
        cellW = flagSheet.getWidth() / 6;
        cellH = flagSheet.getHeight();
        // Cells are drawn from 40 down to 0, then -1 (the moving card) and -2 (the hovering
        // battleUnit), so the moving cards draw over the cells.
        for(int slot = 40; slot >= -2; slot--)
        {
            if(slot > -1 && typeCodes[slot] != -1)
            {
                byte buildingType = typeCodes[slot];
                int buildingW = buildingSheet.getFrameWidth(buildingType);
                int buildingH = buildingSheet.getFrameHeight(buildingType);
                int buildingX = mapOffsetX + xPositions[slot] - (buildingW >> 1);
                int buildingY = dy + yPositions[slot] - buildingH;
                // During the ball drop of phase 8 the player's castle shakes by 2 pixels on most
                // frames; on frames that are multiples of 8 the falling ball is drawn instead.
                if(phase == 8 && slot == (castleNodes[playerSide] & 0xff))
                {
                    if((shakeFrame = animFrame % 8) != 0)
                    {
                        buildingX += (shakeFrame & 3) < 2 ? 2 : -2;
                    }
                    else if(!clipTo(g, spriteX, (spriteY + dy) - mapOffsetY, iconImage.getWidth(), iconImage.getHeight() / 6, clipLimit, null))
                    {
                        // animFrame / 8 picks which ball row of the strip shows, so each dice
                        // result has its own picture.
                        g.drawImage(iconImage, spriteX, spriteY - (animFrame / 8) * (iconImage.getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                    }
                }
                if(!clipTo(g, buildingX, buildingY, buildingW, buildingH, clipLimit, buildingSheet))
                {
                    buildingSheet.drawSprite(g, buildingX, buildingY, buildingType, 0);
                }
            }
            Card card = null;
            if(slot == -1)
            {
                // The moving card shows only while moving (2), during its dialog (3) and during
                // the hover (6), and not while the merge dialogs 25 or 26 are up.
                if(phase != 2 && phase != 3 && phase != 6)
                {
                    break;
                }
                // Dialogs 25 and 26 ask about merging into a card already on the cell, so the
                // moving card is hidden behind them.
                if(menuAction == 25 || menuAction == 26)
                {
                    break;
                }
                card = selectedCard;
            } else if(slot == -2)
            {
                if(phase != 6)
                {
                    break;
                }
                card = battleUnit;
            } else
            {
                card = cards[slot];
            }
            if(card == null)
            {
                continue;
            }
            // Unit frames start at kind 6, so kind k uses frame k - 6.
            int cardW = unitSheet.getFrameWidth(card.kind - 6);
            int cardH = unitSheet.getFrameHeight(card.kind - 6);
            int baseX = mapOffsetX - (cardW >> 1);
            int baseY = dy - cardH;
            // Kinds 14, 24 and 9 bob up and down.
            if(card.kind == 14 || card.kind == 24 || card.kind == 9)
            {
                // The phase of the bob mixes the kind, owner and cell so the flying units do not
                // bob together; the result stays within a few pixels.
                baseY += (lookupSin(animTimer + (card.kind << 3) + (card.owner + 2 << 4) + (slot + 1 << 5) << 2) >> 7) - 2;
            }
            int cardX;
            int cardY;
            if(slot > -1)
            {
                cardX = baseX + xPositions[slot];
                cardY = baseY + yPositions[slot];
            } else
            {
                // The moving card's position is in 1/256 pixels.
                cardX = baseX + (spriteX >> 8);
                cardY = baseY + (spriteY >> 8);
            }
            boolean hidden = false;
            // The unit is hidden on frames 5..7 of every 8. This applies to the hovered own,
            // ready unit in phase 0, and always to battleUnit.
            if(screenId == 44 && (frameTick & 7) > 4 && (hoverUnit != -1 && slot == hoverUnit && cards[hoverUnit].owner == playerSide && cards[hoverUnit].moveState == 0 && phase == 0 && humanTurn || slot == -2))
            {
                hidden = true;
            }
            // Owner badges exist only for owners 0..3. The flag sheet has six columns, picked
            // through codeMap.
            if(card.owner != -1 && card.owner < 4 && !hidden)
            {
                // The badge sits left of the unit by a half badge, a quarter for kind 10, and not
                // at all for kinds 7 and 19.
                int badgeX = cardX - (card.kind == 7 || card.kind == 19 ? 0 : cellW >> (card.kind == 10 ? 2 : 1));
                int badgeY = cardY + cardH - 3 * (cellH >> 1) + (card.kind == 19 ? 3 : 0);
                if(!clipTo(g, badgeX, badgeY, cellW, cellH, clipLimit, null))
                {
                    g.drawImage(flagSheet, badgeX - cellW * codeMap[card.owner], badgeY, Graphics.TOP | Graphics.LEFT);
                    // Health pips show while choosing a target, on the hovered card, and on the
                    // moving card.
                    if(humanTurn && (phase == 1 || slot == hoverUnit) || slot == -1)
                    {
                        // Same scale as the info screen: for example 50 points gives 50 / 34 + 1 =
                        // 2 pips in yellow, on a black bar 8 pixels tall.
                        int pips = card.points / 34 + 1;
                        badgeX += cellW - 5;
                        badgeY++;
                        g.setColor(0);
                        g.fillRect(badgeX, badgeY, 4, pips << 2);
                        badgeY++;
                        badgeX++;
                        g.setColor(pips == 1 ? 0xff0000 : pips == 2 ? 0xffff00 : 0x00ff00);
                        for(byte pip = 0; pip < pips; pip = (byte)(pip + 1))
                        {
                            g.fillRect(badgeX, badgeY, 2, 2);
                            badgeY += 4;
                        }

                    }
                }
            }
            if(hidden)
            {
                continue;
            }
            if(!clipTo(g, cardX, cardY, cardW, cardH, clipLimit, unitSheet))
            {
                unitSheet.drawSprite(g, cardX, cardY, card.kind - 6, 0);
                if(card.count > 1)
                {
                    // Stacks of more than one unit show their count at the bottom right.
                    drawText(g, String.valueOf(card.count), (cardX + cardW) - 6, (cardY + cardH) - 6, 0, 8, 0, 0);
                }
                if(slot == -2)
                {
                    int crossX = cardX + (cardW - 7 >> 1);
                    int crossY = cardY + (cardH - 7 >> 1);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The cross marker is red for a neutral card, otherwise in its owner's faction
                    // colour.
                    drawCrossMarker(g, crossX, crossY, 7, battleUnit.owner == -1 ? 0xff0000 : factionColors[codeMap[battleUnit.owner]], 0xbbbbbb);
                }
            }
        }
        // Queued value changes float up above their cells; entry n starts 12 frames after entry n
        // - 1 and shows for 20 pixels of travel. The loop stops at the first entry that has not
        // started yet.
        if(changeAmounts != null && phase != 8)
        {
            int entry = 0;
            int anchorY;
            int textY;
            do
            {
                int slot = changeEntries[entry] >> 8;
                anchorY = (dy + yPositions[slot]) - 40;
                textY = (anchorY - animFrame) + entry * 12;
                if(textY > anchorY - 20)
                {
                    String s = "";
                    // Display-only changes (kind 1) are labelled with message 157; the others
                    // start with a single character from the font.
                    if((changeEntries[entry] & 0xff) == 1)
                    {
                        s += getMessage(157) + ": ";
                    } else
                    {
                        s += '\u00fb';
                    }
                    s += changeAmounts[entry] <= 0 ? "" : "+";
                    s += changeAmounts[entry];
                    // Entries alternate between text styles 8 and 12.
                    drawText(g, s, (mapOffsetX + xPositions[slot]) - (measureText(s, 0, false) >> 1), textY, 0, (entry & 1) != 0 ? 12 : 8, 0, 0);
                }
                entry++;
            } while(textY < anchorY && entry < changeAmounts.length);
        }
        cellW = cloudImage.getWidth();
        cellH = cloudImage.getHeight() >> 2;
        for(int cloud = 0; cloud < cloudFrame.length; cloud++)
        {
            // The first pass draws cloudShadowImage offset by (w/8, 2h) behind each cloud; the second
            // draws the cloud frames over it. Positions are in 1/256 pixels.
            int backX = mapOffsetX + (cloudX[cloud] >> 8) + (cellW >> 3);
            int backY = dy + (cloudY[cloud] >> 8) + (cellH << 1);
            if(clipTo(g, backX, backY, cellW, cellH, clipLimit, null))
            {
                continue;
            }
            g.drawImage(cloudShadowImage, backX, backY - cloudFrame[cloud] * cellH, Graphics.TOP | Graphics.LEFT);
        }

        for(int cloud = 0; cloud < cloudFrame.length; cloud++)
        {
            int frontX = mapOffsetX + (cloudX[cloud] >> 8);
            int frontY = dy + (cloudY[cloud] >> 8);
            if(clipTo(g, frontX, frontY, cellW, cellH, clipLimit, null))
            {
                continue;
            }
            g.drawImage(cloudImage, frontX, frontY - cloudFrame[cloud] * cellH, Graphics.TOP | Graphics.LEFT);
        }

    }
   
    /** Apply a value change and queue it for display above its building */
    public final void addValueChange(int side, int amount, int scale, int divisor, int cell)
    {
        // A scale of 99999 means display only: gold and blinkTick are left untouched.
        if(scale != 99999)
        {
            // The amount is scaled before use: for example gold 1000 with scale -1 and divisor 5
            // gives -200. Gold never goes below 0.
            amount = (amount * scale) / divisor;
            gold[side] += amount;
            if(gold[side] < 0)
            {
                gold[side] = 0;
            }
            if(phase != 8)
            {
                // Setting blinkTick makes the gold display blink for 24 frames; the ball drop of
                // phase 8 sets it itself once it ends.
                blinkTick = 24;
            }
        }
        int entry;
        if(changeEntries == null)
        {
            entry = 0;
            changeEntries = new int[1];
            changeAmounts = new int[1];
        } else
        {
            entry = changeEntries.length;
            // The queue arrays grow by one for every call until the popup animation clears them.
            int grownEntries[] = new int[entry + 1];
            int grownAmounts[] = new int[entry + 1];
            for(int j = 0; j < entry; j++)
            {
                grownEntries[j] = changeEntries[j];
                grownAmounts[j] = changeAmounts[j];
            }

            changeEntries = grownEntries;
            changeAmounts = grownAmounts;
        }
        // For example, a change at cell 12 that is not display-only stores 6 + (12 << 8) = 3078.
        changeEntries[entry] = (scale == 99999 ? 1 : 6) + (cell << 8);
        changeAmounts[entry] = amount;
        if(humanTurn)
        {
            // Gold changed, so what the player can afford may have changed too.
            updateTurnOptions();
        }
        if(entry == 0)
        {
            // The first entry restarts the popup animation.
            animFrame = 0;
        }
    }
    /** Show an alert box */
    public final void showMessage(int action, String hint, String text, boolean confirm)
    {
        iconFromSheet = false;
        // The recruit screen keeps its current icon.
        if(screenId != 43)
        {
            actionIcon = null;
        }
        menuAction = action;
        // The box is shown on a human turn, in a fight, for action 200 and for the quit, attack
        // and castle dialogs 20, 27 and 111. Computer turns skip the box but still enter phase 3
        // below.
        if(screenId == 11 || action == 200 || humanTurn || action == 20 || action == 27 || action == 111)
        {
            // In game mode 49, actions 31..99 are tutorial steps. Action 45 gives lessonStep 4 and
            // level 10, which selects hint line 1.
            if(gameMode == 49 && screenId != 11 && action >= 31 && action < 100)
            {
                waitTicks = 0;
                // For example action 55 gives lessonStep 4 and level 20.
                lessonStep = (action - 31) % 10;
                level = action - 31 - lessonStep;
                // The hint is line level / 10 of message 173.
                hintText = wrapText(getMessage(173), 8000000, 8, 0)[level / 10];
                if(lessonStep == 4)
                {
                    // Step 4 shows the lesson goal: message 180, goal 182 + level / 10, and from
                    // level 20 on also message 181.
                    text = getMessage(180) + ":\\N" + getMessage(182 + level / 10) + (level <= 10 ? "" : "\\N\\N" + getMessage(181));
                } else if(lessonStep == 5)
                {
                    text = getMessage(172);
                } else
                {
                    text = getMessage(189) + "\\N" + getMessage(174 + lessonStep);
                }
            } else
            {
                hintText = hint;
            }
            if(screenId == 44 || screenId == 11)
            {
                actionIcon = iconFor(action);
            }
            int textTop = 2;
            if(screenId != 43)
            {
                if(iconFromSheet)
                {
                    // Action 24 uses building frame 1 (code 101).
                    int code = action != 24 ? action : 101;
                    BorderPainter sheet = code < 100 ? unitSheet : buildingSheet;
                    // The text starts below the sprite icon's height plus 2.
                    textTop = sheet.getFrameHeight(code - (code < 100 ?  6 : 100)) + 2;
                } else if(actionIcon != null)
                {
                    // For strip icons only one row counts: a seventh of the height for codes below
                    // -9, a sixth for 9 to 11.
                    textTop += actionIcon.getHeight() / (action > -10 ? action < 9 || action > 11 ? 1 : 6 : 7);
                }
                if(textTop != 2)
                {
                    // A 5-pixel gap separates a picture from the text.
                    textTop += 5;
                }
            }
            textTop += (borderImage.getHeight() >> 2) + (hintText != null ? largeLineHeight : 0) + (gameMode == 49 && (action >= 31 && action < 100 || action <= -10) ? smallLineHeight + 2 : 0);
            int inset = sideImage.getWidth() >> 2;
            if(screenId != 43 && action != 200 && action != 23)
            {
                // The box takes the middle half of the screen, except on the recruit screen and
                // for actions 200 and 23, which keep the current area.
                areaY = screenHeight >> 2;
                areaHeight = screenHeight - (areaY << 1);
            }
            // The text area shrinks for the fight's pending-change bar and, for the value box of
            // action 23, by one text line plus 5.
            headerPanel.setText(text, inset, areaY + textTop, screenWidth - (inset << 1), areaHeight - textTop - (screenId != 11 || battle.pendingChange == null ? 0 : battle.barLayout[32] + 4) - (action != 23 ? 0 : smallLineHeight + 5), 8, 0, 1, 0);
            // A confirm box offers messages 1 and 2. Otherwise the left key is 3, or 129 for
            // action 200; the right key is 47 in a fight except action -70, 30 for action 23, and
            // none for the rest.
            setMessageCodes(confirm ? 1 : action != 200 ? 3 : 129, confirm ? 2 : screenId != 11 || action == -70 ? action != 23 ? -1 : 30 : 47, -1, false);
        }
        if(screenId == 44 && phase != 4)
        {
            // The previous phase is kept in previousPhase, or 0 if it was 3, or in mode 49 unless it was
            // 1, before switching to phase 3. drawSprites tests previousPhase when the phase is 5.
            previousPhase = phase != 3 && (gameMode != 49 || phase == 1) ? phase : 0;
            phase = 3;
            // Events 1 to 19 on a human turn play sound 6.
            if(humanTurn && action >= 1 && action <= 19)
            {
                playSound(6);
            }
            
        }

    }


  /**
   * Recomputes the player's options: a card still ready to move (bit 0) and the ability to pay the
   * price of priceTable[3] (bit 1).
   */
  private void updateTurnOptions() {
    if (cards == null) {
      return;
    }
    turnOptions = 0;
    int idx;
    for (idx = 0; idx < 41; idx++) {
      // Counts at most one: the loop stops at the first own card still ready to move. With the +2
      // below, turnOptions ranges from 0 to 3.
      if (cards[idx] != null && cards[idx].owner == playerSide && cards[idx].moveState == 0) {
        turnOptions++;
        break;
      }
    }
    // The price is in the low 24 bits of the priceTable entry.
    if (gold[playerSide] >= (priceTable[3] & 0xffffff)) {
      turnOptions += 2;
    }
  }

  /**
   * Starts the map move of selectedCard from one cell to another. It sets the fixed-point start
   * and step, scrolls the destination into view, and either charges the purchase or empties the
   * source cell.
   */
  private void startMove(byte from, byte to, boolean purchase) {
    menuAction = -1;
    // moveState records the step taken (from - to), or 50 when the card stays; a non-zero state
    // marks the card as used this turn.
    selectedCard.moveState = (byte) (from == to ? 50 : from - to);
    // Reaching the cell the card was heading for clears its target.
    if (selectedCard.targetSlot == to) {
      selectedCard.targetSlot = -1;
    }
    lastIndex = from;
    lastSlot = to;
    phase = 2;
    // start position and per-frame step, in 8-bit fixed point
    spriteX = xPositions[lastIndex] << 8;
    spriteY = yPositions[lastIndex] << 8;
    // A computer move covers the distance in 16 frames, a human one in 32; for example 64 pixels
    // gives 4 and 2 pixels per frame.
    int shift = !humanTurn ? 4 : 5;
    textX = ((xPositions[lastSlot] << 8) - spriteX) >> shift;
    scrollY = ((yPositions[lastSlot] << 8) - spriteY) >> shift;
    animTick = -2;
    // Labels show only on computer turns, which the player only watches.
    softKeysShown = !humanTurn;
    // The view scrolls so the destination stays at least 64 pixels inside each edge.
    if (xPositions[lastSlot] + mapOffsetX < 64) {
      mapOffsetX = 64 - xPositions[lastSlot];
    } else if (xPositions[lastSlot] + mapOffsetX > screenWidth - 64) {
      mapOffsetX = screenWidth - 64 - xPositions[lastSlot];
    }
    if (yPositions[lastSlot] + mapOffsetY < 64) {
      mapOffsetY = 64 - yPositions[lastSlot];
    } else if (yPositions[lastSlot] + mapOffsetY > screenHeight - 64) {
      mapOffsetY = screenHeight - 64 - yPositions[lastSlot];
    }
    lastSeamX = 1000000;
    if (purchase) {
      // A purchase charges the price times the card's count at the source cell; for example 3
      // units at price 150 cost 450.
      addValueChange(playerSide, priceTable[selectedCard.kind - 14] & 0xffffff, -selectedCard.count, 1, from);
    } else {
      cards[from] = null;
    }
    // Targets are cleared so phase 1 highlights stop.
    targetNodes = null;
    if (humanTurn) {
      updateTurnOptions();
    }
  }

  /**
   * Passes the turn on: a side with the extra-turn bit plays again, otherwise play moves to the
   * next side still in the game. It then opens a new round when due, applies the new side's upkeep
   * and temporary units, queues its events, and saves.
   */
  private void endTurn() {
    byte cardTeam;
    int idx;
    phase = 0;
    boolean newRound = level == 0;
    // packedValues[12] holds per-side bit flags; written back at the end of the turn
    int flags = packedValues[12];
    // Bit 14 + side is an extra turn: it is consumed and the same side plays again without upkeep
    // or events.
    int fortifiedBit = 1 << 14 + playerSide;
    boolean isFortified = (flags & fortifiedBit) != 0;
    selectedCard = null;
    blinkTick = 0;
    if (isFortified) {
      flags -= fortifiedBit;
    } else {
      // Sides with code 3 are out and skipped; wrapping from side 3 to 0 starts a new round. At
      // least one side must have another code, or the loop never ends.
      do {
        if (playerSide == 3) {
          playerSide = 0;
          newRound = true;
        } else {
          playerSide++;
        }
      } while (sideCodes[playerSide] == 3);
      humanTurn = sideCodes[playerSide] != 0;
    }
    if (newRound) {
      level++;
      // When bit 4 or bit 6 is set, the neutral kind 10 and kind 12 cards are lifted each round
      // and placed again at random free cells; a kind missing everywhere is created new.
      if ((flags & 1 << 4) != 0 || (flags & 1 << 6) != 0) {
        Card[] teamCards = new Card[2];
        boolean[] teamHas = new boolean[2];
        for (idx = 0; idx < 41; idx++) {
          if (cards[idx] == null || cards[idx].kind != 10 && cards[idx].kind != 12) {
            continue;
          }
          cardTeam = cards[idx].kind == 10 ? 0 : (byte) 1;
          teamHas[cardTeam] = true;
          // Only neutral cards move; a kind that a side has taken over stays where it is and is
          // not placed again.
          if (cards[idx].owner == -1) {
            teamCards[cardTeam] = cards[idx];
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
          // Free cells are empty cells without a building or with building type 10.
          if ((typeCodes[cell] == -1 || typeCodes[cell] == 10) && cards[cell] == null) {
            freeCells[freeCount++] = cell;
          }
        }
        byte takenCell = -1;
        for (byte team = 0; team < 2; team++) {
          if (teamCards[team] != null && freeCount > 0) {
            byte chosen;
            int pick;
            while ((chosen = freeCells[pick = nextRandom(freeCount)]) == takenCell)
              ;
            takenCell = chosen;
            // drop the taken cell so the next pick cannot land on it again
            freeCells[pick] = freeCells[--freeCount];
            cards[takenCell] = teamCards[team];
            nodeOwners[takenCell] = -1;
          }
        }
      }
    }
    pendingFlags = 0;
    // The low byte of castleNodes is the side's first castle.
    int castleNode = castleNodes[playerSide] & 0xff;
    if (!isFortified) {
      // The view centres on the new side's castle.
      mapOffsetX = -(xPositions[castleNode] - (screenWidth >> 1));
      mapOffsetY = -(yPositions[castleNode] - (screenHeight >> 1));
      if (screenId == 44) {
        clampScroll();
      }
      pointerX = screenWidth >> 1;
      pointerY = screenHeight >> 1;
    }
    idx = 0;
    while (idx < 41) {
      if (cards[idx] == null || cards[idx].owner != playerSide) {
        idx++;
        continue;
      }

      // Every card of the side becomes ready to move again, also on an extra turn.
      cards[idx].moveState = 0;

      if (isFortified) {
        idx++;
        continue;
      }
      int pointsDelta = 0;
      byte type;
      int unit = 0;
      while (unit < cards[idx].unitTypes.length) {
        if ((type = cards[idx].unitTypes[unit]) == 9 || type == 10) {
          // the counters for types 9 and 10 share packedValues[16], one byte each
          int counterShift = type == 10 ? 8 : 0;
          int counters = packedValues[16] - (1 << counterShift);
          packedValues[16] = counters;
          if ((counters >> counterShift & 0xff) > 0) {
            unit++;
          } else if (!cards[idx].removeUnit(type, null)) {
            pointsDelta -= 30;
          } else {
            cards[idx] = null;
            break;
          }
        } else {
          // Types 21 and 23 cost upkeep each turn.
          if (type == 21 || type == 23) {
            byte unitCount = cards[idx].unitCounts[unit];
            // The high byte of a priceTable entry is the per-unit upkeep, and the low 24 bits are
            // the price. For example, 3 units at upkeep 4 take 12 from gold.
            gold[playerSide] -= unitCount * (priceTable[type - 14] >> 24);
            if (gold[playerSide] < 0) {
              gold[playerSide] = 0;
              // When the side cannot pay, gold is set to 0 and all units of that type leave, each
              // costing the card 5 points.
              pointsDelta += -5 * unitCount;
              for (int dead = 0; dead < unitCount; dead++) {
                cards[idx].removeUnit(type, null);
              }
              if (cards[idx].count <= 0) {
                cards[idx] = null;
                break;
              }
            }
          }
          unit++;
        }
      }

      if (pointsDelta == 0 || cards[idx] == null) {
        idx++;
        continue;
      }
      int hpAfter;
      // Points never go below 0.
      if ((hpAfter = cards[idx].points + pointsDelta) < 0) {
        cards[idx].points = 0;
        idx++;
        continue;
      }
      cards[idx].points = (byte) hpAfter;

      idx++;
    }
    if (!isFortified) {
      // Bit 0 of pendingFlags starts the turn's messages.
      pendingFlags++;
      if (level == levelValues[codeMap[playerSide]]) {
        // Bit 18 marks the faction's special level from levelValues.
        pendingFlags += 1 << 18;
      }
      if (level % 10 == 0) {
        int skipBit = 1 << 18 + playerSide;
        if ((flags & skipBit) == 0) {
          // Every tenth level sets bit 17, unless the side's skip bit 18 + side was set, which is
          // consumed instead.
          pendingFlags += 1 << 17;
        } else {
          flags -= skipBit;
        }
      }
      if (level % 3 == 0) {
        // Every third level sets bit 19.
        pendingFlags += 1 << 19;
      }
      // packedValues[13..15] keep one byte per side
      int shift = playerSide << 3;
      // The one-element arrays only hold a value.
      int[] supportVal = new int[] {
          (packedValues[14] >> shift) & 255
      };
      if (--supportVal[0] < 0) {
        supportVal[0] = 0;
      }
      packedValues[14] =
          (packedValues[14] & -1 - (255 << shift)) + (supportVal[0] << shift);
      int[] eventCountdown = new int[] {
          (packedValues[13] >> shift) & 255
      };
      // When the event countdown runs out, a new event is drawn and the countdown restarts at 2 or
      // 3 turns.
      if (--eventCountdown[0] <= 0) {
        eventCountdown[0] = 2 + nextRandom(2);
        int forceBad = supportVal[0] > 0 ? 1 : 0;
        int forceBit = 1 << 10 + playerSide;
        if ((flags & forceBit) != 0) {
          flags -= forceBit;
          forceBad = 1;
        }
        // A positive support counter or a consumed force bit makes chance 0. Otherwise the side's
        // byte in packedValues[15] is the percent chance of a good event.
        int chance = forceBad != 0 ? 0 : (packedValues[15] >> shift) & 255;
        boolean goodEvent = nextRandom(100) < chance;
        boolean[] excluded = new boolean[8];
        // Good events are effects 1 to 8, bad ones 9 to 16; i is the offset into that range.
        int firstEffect = goodEvent ? 1 : 9;
        for (int i = 0; i < 8; i++) {
          switch (i + firstEffect) {
            case 8: {
              // This reads packedValues[12] directly rather than flags. The two only differ by bits
              // cleared earlier this turn, and flags is written back below.
              excluded[i] = (packedValues[12] & 1 << 26 + playerSide) != 0;
              break;
            }
            case 1:
            case 6:
            case 7: {
              // Effects 1, 6 and 7 need at least 100 gold.
              excluded[i] = gold[playerSide] < 100;
              break;
            }
            // Effect 2 needs an owned cell with a side card and no type-23 unit in any such card,
            // and is less likely with few owned cells: it is excluded when nextRandom(41) exceeds
            // four times the owned count.
            case 2: {
              excluded[i] = false;
              boolean emptyOrDead = true;
              int count = 0;
              for (int cell = 0; cell < 41; cell++) {
                if (nodeOwners[cell] != playerSide) {
                  continue;
                }
                count++;
                if (cards[cell] == null || cards[cell].owner != playerSide) {
                  continue;
                }
                emptyOrDead = false;
                for (int unit = 0; unit < cards[cell].unitTypes.length; unit++) {
                  if (cards[cell].unitTypes[unit] == 23) {
                    excluded[i] = true;
                    break;
                  }
                }
              }
              if (!excluded[i]) {
                excluded[i] = emptyOrDead | nextRandom(41) > (count << 2);
              }
              break;
            }
            // Effect 3 needs an owned type-10 cell without a side card on it.
            case 3: {
              excluded[i] = true;
              for (int cell = 0; cell < 41; cell++) {
                if (nodeOwners[cell] != playerSide || typeCodes[cell] != 10 || cards[cell] != null
                    && cards[cell].owner != -1) {
                  continue;
                }
                excluded[i] = false;
                break;
              }
              break;
            }
            // Effect 12 needs bit 3 of the flags and an owned cell with no card or a card of kind
            // 14 or more.
            case 12: {
              if (!(excluded[i] = (flags & 8) == 0)) {
                excluded[i] = true;
                for (int cell = 0; cell < 41; cell++) {
                  if (nodeOwners[cell] != playerSide || cards[cell] != null && cards[cell].kind < 14) {
                    continue;
                  }
                  excluded[i] = false;
                  break;
                }
              }
              break;
            }
            // Effect 5 needs an owned non-castle cell without a side card on it.
            case 5:
              excluded[i] = true;
              for (int cell = 0; cell < 41; cell++) {
                if (nodeOwners[cell] != playerSide || typeCodes[cell] == 11 || cards[cell] != null
                    && cards[cell].owner != -1) {
                  continue;
                }
                excluded[i] = false;
                break;
              }
              break;
            default:
              excluded[i] = false;
              break;
          }
        }
        // The loop retries while the drawn entry is true, so the event chosen is always one whose
        // excluded entry is false. With good events (1 to 8), effect 4 hits the default case and
        // stays false, so a pick always exists. With bad events (9 to 16), only effect 12 can ever
        // be true.
        while (excluded[idx = nextRandom(8)])
          ;
        // For example a bad event drawn at index 3 sets bit 12 of pendingFlags.
        pendingFlags += 1 << idx + firstEffect;
      }
      packedValues[13] =
          (packedValues[13] & -1 - (255 << shift)) + (eventCountdown[0] << shift);
      if (screenId == 44) {
        showNextHint();
      }
    }
    // Flags consumed this turn are written back.
    packedValues[12] = flags;
    if (screenId == 44 && (!humanTurn || isFortified)) {
      // On a computer turn or an extra turn, the wait counter restarts and the soft keys are
      // reset.
      waitTicks = 0;
      setMessageCodes(!humanTurn ? -1 : 154, 47, -1, false);
    }
    updateTurnOptions();
    packCardData();
    if (screenId == 44) {
      // The ground is redrawn in full because cells may have changed owner.
      lastSeamX = 1000000;
      scrollGround();
    }
    frameTick = 0;
  }

  /**
   * Keeps the map offsets within the map plus a 32-pixel margin and derives the camera from them.
   * For example a map 600 high on a 320-high screen keeps mapOffsetY between -312 and 32.
   */
  private void clampScroll() {
    if (mapOffsetY < -(mapHeight - screenHeight + 32)) {
      mapOffsetY = -(mapHeight - screenHeight + 32);
    }
    if (mapOffsetY > 32) {
      mapOffsetY = 32;
    }
    if (mapOffsetX < -(mapWidth - screenWidth + 32)) {
      mapOffsetX = -(mapWidth - screenWidth + 32);
    }
    if (mapOffsetX > 32) {
      mapOffsetX = 32;
    }
    // mapOffsetY is kept even. Both bounds are applied first; 32 is even, so the increment can only
    // move inward from an odd lower bound.
    if ((mapOffsetY & 1) == 1) {
      mapOffsetY++;
    }
    // At the lower bound cameraX is 96, and at mapOffsetX 32 it is mapWidth - screenWidth + 160.
    cameraX = mapOffsetX + (mapWidth + 128 - screenWidth);
    cameraY = mapOffsetY + (mapHeight + 128 - screenHeight);
  }

  /**
   * Builds an icon carousel and its description: faction choice (32), fighter choice (42),
   * recruiting (43) or the info panel of a cell on the map (44). It fills menuIds with item ids,
   * loads their icons, computes the layout and switches to the screen.
   */
  private void setupPanel(int screen) {
    menuAction = -1;
    actionIcon = null;
    // Campaign fighter choice and the map panel list the units of one card.
    if (screen == 42 && gameMode == 33 || screen == 44) {
      if (screen == 44 && hoverUnit == -1) {
        // Without a hovered card the panel shows the building: its id is 100 plus the building
        // type, drawn with the building icon.
        hoverCard = new Card(100 + typeCodes[focusNode], 1, -1);
        actionIcon = iconFor(100 + typeCodes[focusNode]);
        int unitType = -1;
        if (typeCodes[focusNode] != 11) {
          for (int i = 0; i < 8; i++) {
            if (slotTypes[i] == typeCodes[focusNode]) {
              // The building's guardian is listed when bit i of packedValues[12] is still set, or
              // always in the tutorial.
              if (gameMode == 49 || (packedValues[12] & 1 << i) != 0) {
                unitType = i + 6;
              }
              break;
            }
          }
        } else if (nodeOwners[focusNode] != -1) {
          // An owned castle shows its owner's lord.
          unitType = codeMap[nodeOwners[focusNode]];
        }
        if (unitType != -1) {
          hoverCard.addEntry(unitType, 1);
        }
      } else {
        // The map panel lists the hovered card, the fighter choice the units of the side choosing.
        hoverCard = screen == 44 ? cards[hoverUnit] : slotUnits[choosingSide];
      }
      itemCount = hoverCard.unitTypes.length;
      for (int i = 0; i < itemCount; i++) {
        menuIds[i] = hoverCard.unitTypes[i];
      }
    } else {
      int to;
      int from;
      if (screen == 43 || screen == 42) {
        // Recruiting lists kinds 14 to 24, the quick-battle fighter choice every kind from 0 to
        // 24, and the faction choice factions 0 to 5.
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

    // The map panel and a recruit screen reopened at stage 43 keep their backgrounds.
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
    if (stage != 43) {
      iconImages = new Image[25];
    }
    // Factions use their S portraits, everything else its A picture.
    String pfx = screen == 32 ? "S" : "A";
    cellSize = 0;

    // cellSize becomes the largest width or height of all icons, so every cell is square.
    for (int i = 0; i < itemCount; i++) {
      int id = menuIds[i];
      Image img = null;
      if (i == 0 && actionIcon != null) {
        img = actionIcon;
      } else if (id < 100) {
        // Reopening the recruit screen at stage 43 reuses the icons already loaded.
        if (screen != 43 || stage != 43) {
          iconImages[id] = loadImage(pfx + id);
        }
        img = iconImages[id];
      }
      int w;
      int h;
      // Items without an image are measured from a sprite sheet; the unit sheet is loaded on first
      // need.
      if (img == null) {
        if (unitSheet == null) {
          unitSheet = new BorderPainter(this);
          unitSheet.addImage("UT", loadImage("UT"));
        }
        // ids from 100 up are buildings, the rest are units drawn from the "UT" sheet
        BorderPainter sheet = (id >= 100 ? buildingSheet : unitSheet);
        int frame = id - (id >= 100 ? 100 : 6);
        w = sheet.getFrameWidth(frame);
        h = sheet.getFrameHeight(frame);
      } else {
        w = img.getWidth();
        h = img.getHeight();
      }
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
    leftMargin += measureText("<", 0, true);
    int insetSpan = screenWidth - (leftMargin << 1);
    // For example a 200-pixel span with 26-pixel cells fits 7 columns. The count is made odd so
    // the selected item sits in the middle.
    columnCount = insetSpan / cellStride;
    if (columnCount > itemCount) {
      columnCount = itemCount;
    }
    if ((columnCount & 1) == 0) {
      columnCount--;
    }
    if (columnCount > 1) {
      // Spare width is shared between the gaps, halved when a gap would exceed half a cell.
      columnGap = (insetSpan - columnCount * cellStride) / (columnCount - 1);
      if (columnGap > cellStride >> 1) {
        columnGap >>= 1;
      }
    } else {
      columnGap = 0;
    }
    // The carousel is centred again with the final gaps.
    leftMargin = screenWidth - columnCount * cellStride - (columnCount - 1) * columnGap + 2 >> 1;
    int trailing;
    if (screen == 44) {
      // groundY is the top of the carousel row: just under the frame on the map, under the title
      // elsewhere.
      groundY = (edgeImage.getHeight() >> 2) + (screenHeight >> 6);
      trailing = screenHeight / 3;
    } else {
      groundY = bottomImage.getHeight() + (screenHeight >> (screen == 32 ? 4 : 5));
      if (gameMode == 35) {
        // Quick battle leaves a text line above the carousel for whose choice it is.
        groundY += smallLineHeight + 2;
      }
      trailing = bottomMargin;
    }
    // The description area starts under the carousel and ends at the trailing margin.
    areaY = groundY + slotSize + (borderImage.getHeight() >> 2) + (screenHeight >> 6);
    areaHeight = screenHeight - areaY - trailing;
    // The selection survives in gameMode 35 with choosingSide 1, and when screen 43 is reopened at
    // stage 43. The icons are not reloaded in that case either.
    if (gameMode != 35 || choosingSide != 1) {
      if (screen != 43 || stage != 43) {
        selectedIndex = 0;
      }
      frameTick = 0;
    }
    // A computer side's carousel starts on the fighter it already picked.
    if (screen == 42 && gameMode == 33 && slotComputer[choosingSide]) {
      for (int i = 0; i < itemCount; i++) {
        if (menuIds[i] == slotChoices[choosingSide]) {
          selectedIndex = i;
          break;
        }
      }
    }
    blinkTick = 0;
    // Faction choice and recruiting slide in from the bottom of the screen.
    if (screen == 43 || screen == 32) {
      scrollY = screenHeight;
      animState = 1001000;
    } else {
      animState = 0;
    }
    reverse = false;
    // On the map the left key offers dismissing units (22) for the player's own cards outside the
    // tutorial; elsewhere it is 3. Campaign fighter choice has no right key.
    setMessageCodes(
        screen != 44 ? 3 : hoverCard.owner != playerSide || gameMode == 49 ? -1 : 22,
        screen == 42 && gameMode == 33 ? -1 : 30, -1, false);
    screenId = screen;
    if (screen == 44) {
      phase = 4;
    }
    textBox.setText(buildInfoText(menuIds[selectedIndex]),
        marginX,
        areaY + 7 + smallLineHeight,
        screenWidth - (marginX << 1),
        areaHeight - smallLineHeight - 4,
        12,
        0,
        4,
        0);
  }

	private static final int SCREEN_MAP = 44;
	private static final int SCREEN_RECRUIT = 43;

	private static final int SCREEN_CHOOSE_FIGHTER = 42;

	/**
	 * Advances the carousel one frame: slides between cells, plays the selection effect, slides
	 * the recruit or faction panel in or out, and handles the keys that move or confirm the
	 * selection.
	 */
	private void updateCarousel()
	{
		int prevIndex = selectedIndex;
		if (itemCount != 1)
		{
			/* In some cases, we want selection changes to be animated,
			 * so we add a delay between each transition. */
			if (animState < 1000000)
			{
				int stepLimit = (cellSize + 2 + columnGap) >> 2;
				if (animState != 0)		// if we're changing the selected item
				{
					// animate the transition of the selected item.
					int direction = animState > 0 ? 1 : -1;
					animState += direction * 4;
					// Each scroll step moves 4 pixels, so a full cell takes stepLimit steps. With
					// cellSize 24 and columnGap 6, (24+2+6)>>2 = 8 steps, so animState reaches
					// ±32 before the index changes.
					if (direction * (animState >> 2) == stepLimit)
					{
						animState = 0;
						// change selection
						selectedIndex -= direction;
					}
				}
			} else if (animState < 1001000)	// selection effect in progress
				animState += 16;
			else if (screenId == SCREEN_RECRUIT || screenId == 32)	// slide towards the target position
			{
				// Any key press during the slide-in switches to the faster step.
				if (!keyHeld && anyKeyPressed)
					animState = 1001001;
				// Recruiting slides to the top; the faction choice stops midway between the title
				// and the carousel.
				int targetY = screenId == SCREEN_RECRUIT ? 0 :
							(groundY - (screenHeight >> 6) - (bottomImage != null ? bottomImage.getHeight() : 0)) >> 1;
				// The multiplication binds before the shift; on a 320-pixel screen the panel moves
				// 10 pixels per frame, 20 after a key, and twice that on the recruit screen.
				// reverse makes the step negative so scrollY grows again.
				int scrollStep = (reverse ? -1 : 1) * screenHeight >> (animState == 1001000 ? 5 : 4) -
						 		(screenId == SCREEN_RECRUIT ? 1 : 0);
				if (scrollY > targetY || reverse)
				{
					scrollY -= scrollStep;
					if (scrollY <= targetY)
					{
						scrollY = targetY;
						animState = 0;
					}
				}
			}

			boolean canMove = true;
			// Once the current player is ready, input is ignored and the selection effect starts
			// by itself at frameTick 4.
			if (screenId == SCREEN_CHOOSE_FIGHTER && gameMode == 33 && slotComputer[choosingSide])
			{
				canMove = false;
				if (frameTick == 4)
					animState = 1000000;
			}
			if (animState == 0 && canMove)
			{
				// Confirming starts the selection effect, except on the map and recruit screens,
				// which handle confirming themselves.
				if ((firePressed | key5Pressed | softLeftPressed)
						&& screenId != SCREEN_MAP && screenId != SCREEN_RECRUIT)
				{
					if (screenId == SCREEN_CHOOSE_FIGHTER && gameMode == 35)
						slotChoices[choosingSide] = (byte) selectedIndex;
					animState = 1000000;
					
					setMessageCodes(-1, -1, 8, true);
					playSound(9);
				} else if (keyLeft | keyRight) {
					// Left gives a positive state, which slides the icons right and then moves the
					// selection down by one.
					animState = keyLeft ? 4 : -4;
					delayKeyRepeat();
				}

				if (selectedIndex != prevIndex)
				{
					// wrap the selection around
					if (selectedIndex < 0)
						selectedIndex = itemCount + selectedIndex;
					else if (selectedIndex >= itemCount)
						selectedIndex %= itemCount;

					// The description text is replaced but keeps its scroll position and delay.
					int savedScroll = textBox.firstLine;
					int savedDelay = textBox.scrollDelay;
					textBox.setText(buildInfoText(menuIds[selectedIndex]));
					textBox.firstLine = savedScroll;
					textBox.scrollDelay = savedDelay;
					// Text already showing its last lines gets no scroll delay.
					if (textBox.firstLine + textBox.visibleCount >= textBox.lines.length)
						textBox.scrollDelay = 0;
					
					playSound(8);
				}
			}
		}

		textBox.update();

	}

	/**
	 * Draws the carousel row: the visible cells around the selection with an extra cell while
	 * sliding, each icon with its border and count or label, the selection frame, blinking arrows,
	 * and either the dialog drawn over it or the selected item's name and description.
	 */
	private void paintCarousel(Graphics g)
	{
		/** lateral margin (on each side) for container **/
		final int CONTAINER_MARGIN = 3;

		int iconSize = cellSize;
		int containerHeight = iconSize + CONTAINER_MARGIN * 2;
		// The container holds columnCount cells and the gaps between them, plus 4 pixels.
		int containerWidth = columnCount * (iconSize + 2 + columnGap) - columnGap + 4;

		g.setClip(leftMargin - CONTAINER_MARGIN, groundY - CONTAINER_MARGIN, containerWidth, containerHeight);

		// scroll offset of the icons
		int slideOffset = animState < 1000000 ? animState : 0;
		int x = leftMargin + slideOffset;

		// Example: with columnCount 5 and selectedIndex 7, cells 5 to 9 are drawn. While sliding,
		// one extra cell is added on the side the icons move in from.
		int first = selectedIndex - (columnCount >> 1);
		if (slideOffset > 0)
		{
			--first;
			x -= iconSize + 2 + columnGap;
		}

		int end = selectedIndex + columnCount - (columnCount >> 1) + (animState < 0 ? 1 : 0);
		int selX = -1;

		for (int i = first; i < end; ++i)
		{
			// While the value box is up, only the selected cell is drawn.
			if (menuAction == 23 && i != selectedIndex)
			{
				x += iconSize + 2 + columnGap;
				continue;
			}
			int item = i;
			// Fix index overflow
			if (item < 0)
				item = itemCount + item;
			else if (item >= itemCount)
				item = item % itemCount;
			boolean isSel;
			if ((isSel = i == selectedIndex && slideOffset == 0))
			{
				// Paint the selection effect
				if (animState >= 1000000 && animState < 1001000)
				{
					g.setClip(0, 0, screenWidth, screenHeight);
					// The selection effect is centred on the screen at the row's middle,
					// unclipped.
					SelectionEffect.paint(g, screenWidth >> 1, groundY + (iconSize >> 1), animState - 1000000, iconSize);
				}
				g.setClip(x, groundY, iconSize, iconSize);
				// The selected cell's background is the HIL image.
				g.drawImage(labelImage, x, groundY, Graphics.TOP | Graphics.LEFT);
				g.setClip(leftMargin - CONTAINER_MARGIN, groundY - CONTAINER_MARGIN, containerWidth, containerHeight);
			} else {
				g.setColor(panelColor);
				g.fillRect(x, groundY, iconSize, iconSize);
			}
			Image icon;
			// Items without an image are drawn from a sprite sheet
			if ((icon = menuIds[item] >= 100 ? actionIcon : iconImages[menuIds[item]]) == null)
			{
				BorderPainter painter = menuIds[item] >= 100 ? buildingSheet : unitSheet;
				int frame = menuIds[item] - (menuIds[item] >= 100 ? 100 : 6);
				painter.clip(g, leftMargin - CONTAINER_MARGIN, groundY - CONTAINER_MARGIN,
						leftMargin - CONTAINER_MARGIN + containerWidth, groundY + iconSize + CONTAINER_MARGIN);
				painter.drawSprite(g, x + (iconSize - painter.getFrameWidth(frame) >> 1),
					groundY + (iconSize - painter.getFrameHeight(frame) >> 1), frame, 0);
				g.setClip(leftMargin - CONTAINER_MARGIN, groundY - CONTAINER_MARGIN, containerWidth, containerHeight);
			} else
				g.drawImage(icon, x + (iconSize - icon.getWidth() >> 1),
							groundY + (iconSize - icon.getHeight() >> (menuIds[item] < 6 ? 0 : 1)),
							Graphics.TOP | Graphics.LEFT);
			// Paint the flag of the selected faction from the flag sheet
			if (screenId == 32 && isSel)
			{
				int flagWidth = flagSheet.getWidth() / 6;
				int flagHeight = flagSheet.getHeight();
				int flagX = x + iconSize - flagWidth - 1;
				int flagY = groundY + iconSize - flagHeight + CONTAINER_MARGIN;
				g.setClip(flagX, flagY, flagWidth, flagHeight);
				// The selected faction's flag is cut from the six-flag sheet by the selected
				// index.
				g.drawImage(flagSheet, flagX - flagWidth * selectedIndex, flagY,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(leftMargin - CONTAINER_MARGIN, groundY - CONTAINER_MARGIN, containerWidth, containerHeight);
			}
			if (isSel)
				selX = x - 2;
			else {
				g.setColor(0x000000);
				g.drawRect(x - 1, groundY - 1, iconSize + 1, iconSize + 1);
				g.setColor(borderColor);
				g.drawRect(x - 2, groundY - 2, iconSize + 2 + 1, iconSize + 2 + 1);
			}

			// Paint the amount of the item
			if ((screenId == SCREEN_CHOOSE_FIGHTER && gameMode == 33)
					|| (screenId == SCREEN_MAP && hoverUnit != -1))
			{
				String s = String.valueOf(hoverCard.unitCounts[item]
						- (screenId == SCREEN_MAP && menuAction == 23 && item == selectedIndex ? selectedValue : 0));
				int stringWidth = measureText(s, 0, false);
				int textX = x + iconSize - stringWidth - 1;
				// The text is drawn only when it fits inside the container, and it blinks for the
				// selected item while blinkTick runs.
				if (textX >= leftMargin - CONTAINER_MARGIN
						&& textX + stringWidth < leftMargin - CONTAINER_MARGIN + containerWidth
						&& (menuAction != 23 || item != selectedIndex || blinkTick <= 0
							|| (blinkTick & 7) >= 4))
				{
					drawText(g, s, textX, groundY + iconSize - smallLineHeight - 1, 0, 8, 0, 0);
					g.setClip(leftMargin - CONTAINER_MARGIN, groundY - CONTAINER_MARGIN, containerWidth, containerHeight);
				}
			} else if (screenId == SCREEN_RECRUIT) {
				// Mark items whose available count is zero, blinking white when selected
				if (maxAffordable(item) == 0)
					drawCrossMarker(g, x + iconSize - 5 - 2,
						groundY + iconSize - 5 - 2, 5, (isSel && (frameTick & 7) > 3 ? 0xFFFFFF : 0xFF0000), 0);
			} else if (screenId == SCREEN_CHOOSE_FIGHTER && (menuIds[item] == slotChoices[0]
					|| menuIds[item] == slotChoices[1]))
			{
				// Label the items chosen by the players
				String s = menuIds[item] == slotChoices[0]
							&& (slotChoices[0] != slotChoices[1] || (frameTick & 0xF) < 8) ? "1UP" : "CPU";
				int stringWidth = measureText(s, 0, false);
				int textX = x + iconSize - stringWidth - 1;
				if (textX >= leftMargin - CONTAINER_MARGIN
						&& textX + stringWidth < leftMargin - CONTAINER_MARGIN + containerWidth)
				{
					drawText(g, s, textX, groundY + iconSize - smallLineHeight - 1, 0, 12, 0, 0);
					g.setClip(leftMargin - CONTAINER_MARGIN, groundY - CONTAINER_MARGIN, containerWidth, containerHeight);
				}
			}
			x += columnGap + iconSize + 2;
		}
		if (selX != -1)
		{
			g.setColor(0x000000);
			g.drawRect(selX + 1, groundY - 1, iconSize + 1, iconSize + 1);
			// Faction items are framed in their faction colour, others in the selection colour.
			g.setColor(menuIds[selectedIndex] < 6 ? factionColors[menuIds[selectedIndex]] : selectionColor);
			g.drawRect(selX, groundY - 2, iconSize + 3, iconSize + 3);
			g.drawRect(selX - 1, groundY - 3, iconSize + 5, iconSize + 5);
		}

		// Now we paint the arrows left and right of the carousel
		boolean canMove = true;
		if (screenId == SCREEN_CHOOSE_FIGHTER && gameMode == 33 && slotComputer[choosingSide])
			canMove = false;
		// The arrows blink and are hidden when nothing can move.
		if ((frameTick & 7) > 3 && menuAction == -1
				&& itemCount != 1 && canMove)
		{
			int y = groundY + ((iconSize - largeLineHeight) >> 1);
			drawText(g, ">", leftMargin + containerWidth - 2, y, 0, 4, 0, 0);
			int arrowWidth = measureText("<", 0, true);
			drawText(g, "<", leftMargin - arrowWidth - 4, y, 0, 4, 0, 0);
		}

		// Popup over the carousel
		if (menuAction != -1 && (screenId == SCREEN_RECRUIT || screenId == SCREEN_MAP))
		{
			// The dialog box replaces the description while an action is open on the recruit or
			// map screens.
			drawScreen(g);
			if (menuAction == 23) {
				// Draw the value selection box
				int boxY = headerPanel.getExtent(true)
							+ headerPanel.getExtent(false) + headerPanel.verticalPadding;
				int boxHeight = areaY + areaHeight - boxY - 4;
				int y = boxY + (boxHeight - smallLineHeight >> 1);

				// The box is wide enough for a two-digit value.
				int boxWidth = measureText("10", 0, false) + 4;
				int boxX = screenWidth - boxWidth >> 1;

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(selectionColor);
				g.fillRect(boxX, y - 1, boxWidth, smallLineHeight + 3);
				g.setColor(panelColor);
				g.fillRect(boxX + 1, y, boxWidth - 2, smallLineHeight + 1);

				if ((frameTick & 7) > 3)
				{
					// Arrows show only in the directions the value can still change.
					if (selectedValue != 1)
						drawText(g, "<", boxX - measureText("<", 0, false) - 1, y, 0, 8, 0, 0);
					if (selectedValue != (screenId == SCREEN_RECRUIT
						? maxAffordable(selectedIndex) : hoverCard.unitCounts[selectedIndex]))
						drawText(g, ">", boxX + boxWidth + 1, y, 0, 8, 0, 0);
				}
				String selStr = String.valueOf(selectedValue);

				int selWidth = measureText(selStr, 0, false);
				drawText(g, selStr, screenWidth - selWidth >> 1, y, 0, 8, 0, 0);
			}
			return;
		}

		// Paint the item's title (the text before '*') and its description
		String text = getMessage((menuIds[selectedIndex] < 100 ? 70 : -5) + menuIds[selectedIndex]);
		String s = text.substring(0, text.indexOf('*'));
		drawText(g, s, 0, areaY + 4, 0, 8, 1, screenWidth - measureText(s, 0, false));
		textBox.draw(g);
		// The map panel has no frame of its own.
		if (screenId != SCREEN_MAP)
			drawFrame(g, -10000, areaY, areaY + areaHeight);

	}

	/**
	 * Moves the cursor towards the given cell by steps of 4 pixels.
	 * Returns true once the cursor has rested on the cell for 25 calls.
	 */
	private boolean settleCursor(int cellIndex)
	{
		boolean done = false;
		// The target is 3 pixels above the cell point; each axis snaps to it once within 4 pixels.
		int targetX = mapOffsetX + xPositions[cellIndex];
		int targetY = mapOffsetY + yPositions[cellIndex] - 3;
		if (pointerX == targetX && pointerY == targetY)
		{
			// Increase the timer.
			if (++waitTicks >= 25)
				done = true;
		} else {
			if (pointerX >= targetX - 4 && pointerX <= targetX + 4)
				pointerX = targetX;
			else
				pointerX += 4 * (pointerX < targetX ? 1 : -1);
			if (pointerY >= targetY - 4 && pointerY <= targetY + 4)
				pointerY = targetY;
			else
				pointerY += 4 * (pointerY < targetY ? 1 : -1);
		}
		return done;
	}

    private boolean firstHover;

    // The screen was taken away: on the map bit 21 queues the pause menu, in a fight it opens at once.
    public final void onHide() {
        updateBase();
        if (screenId == 44) {
            // Waits while an animation still runs or bit 21 of pendingFlags shows the end step was already
            // queued.
            if (phase == 3 || (phase == 2 && humanTurn)
                    || (phase == 6 && previousPhase == 2) || (phase == 9)
                    || (pendingFlags & 1 << 21) != 0) {
                return;
            } else {
                if (!humanTurn || phase == 8) {
                    // On computer turns and during the ball drop, the bar shows message 8 while
                    // the queued step waits.
                    setMessageCodes(-1, -1, 8, true);
                }
                // Adding is safe because the return above is taken whenever bit 21 is set. The bit
                // makes the step run once, and it is the same bit action type 21 uses in pendingFlags.
                pendingFlags += 1 << 21;
            }
        } else {
            if (screenId == 11) {
                // The pause menu is held back in board phases 19, 85 and 20.
                if (battle.phase == 19 || battle.phase == 85 || battle.phase == 20) {
                    return;
                } else {
                    openPauseMenu();
                }
            }
        }
    }

    /**
     * Starts an event, visit or fight. It reserves the action's pendingFlags bit, sets up the two
     * sides for army fights, picks the fight kind, and either resolves everything at once when
     * both sides are computer-played or prepares images and goes to fighter choice (42), the
     * pre-fight screen (64) or straight to finishAction.
     */
    private void startAction(int actionType) {
        menuAction = -1;
        this.actionType = actionType;
        nextRound = false;
        if (actionType < 22 && actionType > -1) {
            int actionBit = (1 << actionType);
            // Each action below 22 owns bit actionType of pendingFlags. Adding only when the bit is clear
            // keeps the addition from carrying into the next bit, and finishAction clears the bit
            // again.
            if ((pendingFlags & actionBit) == 0) {
                pendingFlags += actionBit;
            }
        }
        slotComputer = new boolean[2];
        // Side 0 is played by the computer on a computer turn.
        slotComputer[0] = (humanTurn == false);
        slotUnits = null;
        // Actions from 22 up are fights between cards, except 36 and 38; side 0 is the selected
        // card.
        if (actionType >= 22 && actionType != 36 && actionType != 38) {
            slotUnits = new Card[2];
            // Tutorial action 37 uses two fixed cards.
            if (gameMode == 49 && actionType == 37) {
                selectedCard = new Card(17, 1, 1);
                slotUnits[1] = new Card(16, 1, 2);
            }
            slotUnits[0] = selectedCard;
        }
        // -1 means no fight: the action is resolved without the battle screen.
        fightKind = -1;
        switch (actionType) {
            case 1:
            case 2:
                fightKind = 6;
                break;
            case 3:
                fightKind = 3;
                break;
            case 4:
            case 5:
                fightKind = 3;
                break;
            case 6:
                fightKind = 4;
                break;
            case 7:
            case 8:
                fightKind = 3;
                break;
            case 9:
            case 10:
            case 11:
                fightKind = 1;
                break;
            case 12:
                fightKind = 4;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                // Actions 13 to 16 and 18 always succeed.
                actionSucceeded = true;
                break;
            case 17:
                fightKind = 6;
                break;
            case 18:
                actionSucceeded = true;
                break;
            case 19:
                fightKind = 5;
                // share of the board owned by the player
                rollScale = 0;
                for (int i = 0; i < 41; ++i) {
                    if (nodeOwners[i] == playerSide) {
                        ++rollScale;
                    }
                }
                // For example 10 owned cells of 41 give 24.
                rollScale = (rollScale * 100) / 41;
                // A set bit 22+playerSide in packedValues[12] doubles the share once and is
                // cleared. With 10 owned slots, 1000 / 41 gives 24, which becomes 48.
                int playerBit = 1 << (22 + playerSide);
                if ((packedValues[12] & playerBit) != 0) {
                    packedValues[12] = packedValues[12] - playerBit;
                    rollScale <<= 1;
                }
                break;
            case 27:
                fightKind = 7;
                // Action 27 attacks the card on the target cell.
                slotUnits[1] = cards[lastSlot];
                break;
            case 36:
                fightKind = 11;
                break;
            case 37:
                fightKind = 9;
                break;
            case 38:
                fightKind = 10;
                break;
            case 100:
                fightKind = 3;
                break;
            case 102:
                fightKind = 6;
                break;
            case 103:
                fightKind = 4;
                break;
            case 104:
                fightKind = 7;
                // Action 104 fights a new kind 13 card.
                slotUnits[1] = new Card(13, 1, -1);
                break;
            case 105:
                fightKind = 6;
                break;
            case 106:
            case 107:
            case 108:
            case 109:
                fightKind = 7;
                // Actions 106 to 109 look for slot types 6 to 9. The first of the 8 slots with
                // that type gives card kind 6+i, and if none is found slotUnits is dropped
                // further down.
                int valueToFind = actionType - 100;
                for (int i = 0; i < 8; ++i) {
                    if (slotTypes[i] == valueToFind) {
                        slotUnits[1] = new Card(6 + i, 1, -1);
                        break;
                    }
                }
                break;
            case 111:
                fightKind = 7;
                // Action 111 attacks a castle, defended by its owner's lord.
                slotUnits[1] = new Card(codeMap[nodeOwners[lastSlot]], 1,
                        nodeOwners[lastSlot]);
                break;
            default:
                break;
        }
        slotComputer[1] = slotComputer[0];
        if (slotUnits != null) {
            if (slotUnits[1] != null) {
                // The defender is computer-played when it is neutral or its side code is 0.
                slotComputer[1] = ((slotUnits[1].owner == -1) || (sideCodes[slotUnits[1].owner] == 0));
            } else {
                // Without a defender the action has no army fight.
                slotUnits = null;
            }
        }
        // slotComputer[0] is true only outside a fast game. When both sides are computer-played the
        // outcome is computed here without animation images or a menu.
        boolean bothComputer = slotComputer[0] & slotComputer[1];
        if (!bothComputer) {
            // A human side watches: fight images are prepared and the card data is saved first.
            frameImages = new Image[33];
            iconCodes = new int[2];
            for (int i = 0; i < 2; ++i) {
                iconCodes[i] = -1;
            }
            packCardData();
        }
        // find which cards to use
        if (slotUnits != null) {
            slotStats = new MoveSearch[2];
            slotChoices = new byte[2];
            for (int i = 0; i < 2; ++i) {
                slotChoices[i] = -1;
            }
            while (true) {
                pickSlotChoices();
                if (slotChoices[0] != -1 && slotChoices[1] != -1) {
                    // Each side's stats are built against the other's fighter.
                    for (int i = 0; i < 2; ++i) {
                        slotStats[i] = buildUnitStats(slotChoices[i],
                                slotChoices[(i + 1) & 1], (i == 0),
                                bothComputer ? false : slotComputer[i]);
                    }
                }
                if (bothComputer) {
                    // make the ai choose which card to use
                    MoveSearch chosenStats = slotStats[0];
                    MoveSearch otherStats = slotStats[1];
                    int scores[] = new int[19];
                    int totalScore = 0;
                    int sideEffects = 0;
                    for (int i = 0; i <= 16; ++i) {
                        int sign;
                        if (i == 3 || i == 13) {
                            sign = -1;
                        } else {
                            sign = 1;
                        }
                        int weight;
                        if (i == 0) {
                            weight = 30;
                        } else if (i <= 5) {
                            weight = 5;
                        } else if (i == 12) {
                            weight = 2;
                        } else if (i == 13) {
                            weight = 1;
                        } else if (i >= 9 && i <= 14) {
                            weight = 10;
                        } else {
                            weight = 15;
                        }
                        // Stats 3 and 13 count against a side, all others for it. Each side's stat
                        // is scaled by its own random factor of 50 plus nextRandom(150) and by a
                        // weight: 30 for stat 0, 5 for 1 to 5, 15 for 6 to 8, 10 for 9 to 11 and
                        // 14, 2 for 12, 1 for 13, 15 for 15 and 16. For example, stat 0 of 3
                        // against 2 with both factors at 100 gives 9000 - 6000 = 3000.
                        scores[i] = sign
                                * (chosenStats.getStat(i) * (50 + nextRandom(150)) * weight)
                                - sign
                                * (otherStats.getStat(i)
                                        * (50 + nextRandom(150)) * weight);
                        // Stats 4 and 5 do not count toward the outcome; stats 6 to 14 are also
                        // summed as side effects.
                        if (i != 4 && i != 5) {
                            totalScore += scores[i];
                        }
                        if (i >= 6 && i <= 14) {
                            sideEffects += scores[i];
                        }
                    }
                    boolean firstWins = (totalScore > 0);
                    MoveSearch winnerStats = firstWins ? chosenStats
                            : otherStats;
                    // calculate how counters changed
                    for (int i = 0; i <= 3; ++i) {
                        // Only scores[0] to scores[16] are filled, so scores[17] and scores[18] stay zero. For i of 2
                        // and 3 only scores[i] and sideEffects decide the sign.
                        int changeVal = scores[i + 0] + scores[i + 15] + sideEffects;
                        if (changeVal != 0) {
                            changeVal /= Math.abs(changeVal);
                        }
                        // The winner's stat i + 19 moves by 10 to 69 percent of itself in the
                        // direction of the score, starting from stat i, and stays between 2 and
                        // its old value. For example stat i of 20, a positive sign, 40 drawn and
                        // stat i + 19 of 40 give 20 + 50 * 40 / 100 = 40.
                        changeVal = winnerStats.getStat(i + 0)
                                + (changeVal * (nextRandom(60) + 10) * winnerStats
                                        .getStat(i + 19)) / 100;
                        if (changeVal < 2) {
                            changeVal = 2;
                        }
                        if (changeVal > winnerStats.getStat(i + 19)) {
                            changeVal = winnerStats.getStat(i + 19);
                        }
                        winnerStats.setStat(i + 19, changeVal);
                    }
                    // retry the choice when the card does not fit
                    if (!slotUnits[firstWins ? 1 : 0].removeUnit(
                            slotChoices[firstWins ? 1 : 0],
                            slotUnits[firstWins ? 0 : 1])) {
                        slotStats[firstWins ? 1 : 0] = null;
                        slotChoices[firstWins ? 1 : 0] = -1;
                        continue;
                    }
                    if (actionType != 27) {
                        // Action 27 keeps its phase so the winner can finish moving.
                        phase = 0;
                    }
                    // The attack succeeds when the first card still has units.
                    actionSucceeded = slotUnits[0].count > 0;
                    break;
                }
                choosingSide = -1;
                for (int i = 0; i < 2; ++i) {
                    // A side must choose on screen 42 when its fighter is unset, or when it is
                    // computer-played with more than one unit type.
                    if (slotChoices[i] == -1
                            || slotComputer[i]
                            && slotUnits[i].unitTypes.length != 1) {
                        choosingSide = i;
                        break;
                    }
                }
                if (choosingSide != -1) {
                    inTransition = true;
                    enterScreen(42);
                    return;
                }
                // put card images in for animation
                for (int i = 0; i < 2; ++i) {
                    // Equality binds before XOR, so this is (i == 0) XOR slotComputer[0]. Image
                    // 27 and 28 swap sides with slotComputer[0].
                    frameImages[i == 0 ^ slotComputer[0] ? 27 : 28] = loadImage((slotChoices[i] < 6 ? "S"
                            : "A")
                            + slotChoices[i]);
                }
                break;
            }
        } else {
            if (!bothComputer) {
                if (actionType >= 100) {
                    // Campaign visits show the selected unit, other events the player's lord.
                    frameImages[27] = loadImage("A"
                            + selectedCard.kind);
                } else {
                    frameImages[27] = loadImage("S"
                            + codeMap[playerSide]);
                }
                // Action 19 and actions 9 to 11 show no second picture.
                if (actionType != 19 && (actionType < 9 || actionType > 11)) {
                    frameImages[28] = iconFor(actionType);
                    if (iconFromSheet) {
                        // The icon has no image, so the pre-fight screen loads the sprite sheet
                        // for it.
                        iconCodes[1] = actionType;
                    }
                }
            } else {
                phase = 0;
                if (!actionSucceeded) {
                    if (actionType == 19) {
                        actionSucceeded = true;
                    } else {
                        // Unless already successful, a computer-only event succeeds when
                        // nextRandom(100) is above 60, 39 times in 100.
                        actionSucceeded = (nextRandom(100) > 60);
                    }
                }
            }
        }
        if (bothComputer || fightKind == -1) {
            finishAction(bothComputer, false);
        } else {
            inTransition = true;
            enterScreen(64);
        }
    }

    /**
     * Applies an action's outcome: clears its pendingFlags bit, runs the success or failure
     * effect, places the selected card, saves or ends the turn, and starts any hover, popup or
     * hint that follows. fromMenu is true when it is reached from the fight screens, which go
     * through the loading screen 62.
     */
    private void finishAction(boolean bothComputer, boolean fromMenu) {
        int savedBlinkTick = 0;
        rolls = null;
        if (actionType == 19 || actionType == 7) {
            // Actions 19 and 7 use dice: fresh for computer-only play, otherwise those of the
            // fight.
            rolls = (bothComputer) ? new int[6] : battle.diceRolls;
        }
        // roll a random number
        int d = ((!bothComputer && battle != null) ? battle.rollResult
                : nextRandom(100));
        slotStats = null;
        slotChoices = null;
        slotComputer = null;
        if (fromMenu) {
            frameImages = null;
            iconCodes = null;
            // Only a blinkTick of 24 is carried across enterScreen(62).
            if (blinkTick == 24) {
                savedBlinkTick = blinkTick;
            }
            // Screen 62 reloads the map images, and stage 44 set below makes enterMap continue the
            // game in memory.
            enterScreen(62);
            if (savedBlinkTick == 24) {
                blinkTick = savedBlinkTick;
            }
            if (slotUnits != null) {
                // The attacking card may have changed during the fight.
                selectedCard = slotUnits[0];
            }
        }
        if (actionType < 22 && actionType > -1) {
            int actionBit = (1 << actionType);
            if ((pendingFlags & actionBit) != 0) {
                pendingFlags -= actionBit;
            }
        }
        // Actions from 22 up place selectedCard on lastSlot at the end unless a case clears
        // cardStatus.
        int cardStatus = ((actionType < 22) ? 0 : 1);
        // Updates go into updateMask and are written back to packedValues[12] near the end.
        int updateMask = packedValues[12];
        // Low byte of castleNodes, the player's first stored slot, used to index xPositions.
        int castleSlot = castleNodes[playerSide] & 0xff;
        battleUnit = null;
        int deckSize = 0;
        byte[] deck = null;
        // Taken only for a successful action 12 or a failed action 2, 3 or 5, the only cases that
        // pick a random entry from deck. deckSize ends as the number of entries filled.
        if (!(actionType != 12 || !actionSucceeded)
                || (((actionType == 5) || (actionType == 3) || (actionType == 2)) && !actionSucceeded)) {
            // collect the player's slots that fit the action
            deck = new byte[41];
            for (byte i = 0; i < 41; ++i) {
                // Action 5 keeps owned non-castle cells without an own card, 12 cells without a
                // card below kind 14, 2 cells with an own card, 3 owned type-10 cells without an
                // own card.
                if (nodeOwners[i] == playerSide
                        && !((actionType == 5)
                                && ((cards[i] != null && cards[i].owner == playerSide) || typeCodes[i] == 11))
                        && !((actionType == 12) && (cards[i] != null) && cards[i].kind < 14)
                        && !((actionType == 2)
                                && !((cards[i] != null) && cards[i].owner == playerSide))
                        && !((actionType == 3)
                                && (typeCodes[i] != 10 || ((cards[i] != null) && cards[i].owner == playerSide)))) {
                    deck[deckSize++] = i;
                }
            }
        }
        // percentage applied to the player's power on action 17
        int powerPercent = 0;
        // perform action depending on what it is
        if (actionSucceeded) {
            boolean stackCard = false;
            switch (actionType) {
                case 6:
                    // Action 6 has no success effect; it is handled as a failure.
                    actionSucceeded = false;
                    break;
                case 9:
                case 10:
                case 11:
                    // Actions 9 to 11 pay 1000 gold at the castle.
                    addValueChange(playerSide, 1000, 1, 1, castleSlot);
                    break;
                case 12:
                    // Action 12 adds a kind 9 unit to a random fitting cell, clears bit 3 and sets
                    // the type-9 counter that endTurn counts down to 10 turns.
                    byte slotIndex = deck[nextRandom(deckSize)];
                    Card card = new Card(9, 1, playerSide);
                    if (cards[slotIndex] == null) {
                        cards[slotIndex] = card;
                    } else {
                        int pointsChange = cards[slotIndex].merge(card);
                        cards[slotIndex].adjust(pointsChange, slotIndex);
                    }
                    updateMask -= 1 << 3;
                    packedValues[16] = (packedValues[16] & 0xffffff00) + 10;
                    break;
                case 13:
                case 14:
                case 15:
                    // Bit 17 of pendingFlags, when set, is consumed and the action does nothing. Otherwise
                    // actions 13 to 15 fall through to the shared bit setting of 16.
                    if ((pendingFlags & 0x00020000) != 0) {
                        pendingFlags -= 0x00020000;
                        break;
                    }
                case 16:
                    // Actions 13 to 16 set bit 10, 14, 18 or 22 plus the side: the forced bad
                    // event, the extra turn, the skipped tenth-level event and the doubled dice
                    // share.
                    int sideBit = 1 << (10 + ((actionType - 13) << 2) + playerSide);
                    if ((sideBit & updateMask) == 0) {
                        updateMask |= sideBit;
                    }
                    break;
                case 17:
                    powerPercent = 65;
                    break;
                case 18:
                    addValueChange(playerSide, 1500, 1, 1, castleSlot);
                    break;
                case 19:
                    int ballTotal = 0;
                    // Computer-only play rolls 10 to 39 per die.
                    if (bothComputer) {
                        for (int i = 0; i < 6; ++i) {
                            rolls[i] = 10 + nextRandom(30);
                        }
                    }
                    for (byte i = 0; i < 6; ++i) {
                        ballTotal += rolls[i];
                    }
                    if (ballTotal != 0) {
                        animFrame = 0;
                        // Each entry of rolls covers 8 steps of animFrame. A non-zero total
                        // means at least one entry is non-zero, so this skip of leading zero
                        // entries stops within the array.
                        while (rolls[animFrame / 8] == 0) {
                            animFrame += 8;
                        }
                        // RSM holds the ball pictures; the ball starts just above the screen.
                        iconImage = loadImage("RSM");
                        phase = 8;
                        spriteX = mapOffsetX + xPositions[castleSlot]
                                - (iconImage.getWidth() >> 1);
                        spriteY = -iconImage.getHeight() / 7;
                    } else {
                        phase = 0;
                    }
                    // The dice total is scaled by the owned share; for example a total of 120 at
                    // 24 percent gives 2880 gold.
                    addValueChange(playerSide, ballTotal, rollScale, 1,
                            castleSlot);
                    break;
                case 27:
                    // A neutral defender's beaten card joins the attacker; a side's card may leave
                    // an attachment that hovers away.
                    if (slotUnits[1].owner == -1) {
                        stackCard = true;
                    } else {
                        battleUnit = cards[lastSlot].attached;
                    }
                    // The cell is emptied and phase 2 resumes the move, so the attacker walks in.
                    cards[lastSlot] = null;
                    animTick = -2;
                    phase = 2;
                    cardStatus = 0;
                    selectedCard.attached = null;
                    break;
                case 100:
                case 101:
                    if (actionType == 101) {
                        // Action 101 costs 2000 gold; both 100 and 101 set the side's support
                        // counter to 7 turns.
                        addValueChange(playerSide, 2000, -1, 1, lastSlot);
                    }
                    packedValues[14] = (packedValues[14] & (-1 - (255 << (playerSide << 3))))
                            + (7 << (playerSide << 3));
                    break;
                case 102:
                    addValueChange(playerSide, 200, 1, 1, lastSlot);
                    break;
                case 103:
                    addValueChange(playerSide,
                            600 + nextRandom(600), 1, 1, lastSlot);
                    break;
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                    stackCard = true;
                    break;
                case 105:
                    // One draw is discarded before paying a tenth of the gold.
                    nextRandom(6);
                    addValueChange(playerSide, gold[playerSide] / 10,
                            1, 1, lastSlot);
                    break;
                case 111:
                    byte previousOwner = nodeOwners[lastSlot];
                    boolean noFreeSlot = true;
                    // store the slot in the player's first free byte
                    for (int i = 0; i < 3; ++i) {
                        // castleNodes holds up to three slot numbers per player, one per byte, and
                        // a zero byte means free. The slot goes into the lowest free byte.
                        if (((castleNodes[playerSide] >> (i << 3)) & 0xff) == 0) {
                            noFreeSlot = false;
                            castleNodes[playerSide] += (lastSlot << (i << 3));
                            break;
                        }
                    }
                    boolean dropOut = false;
                    // Returning here skips the rest of finishAction, so packedValues[12], the
                    // selected card's placement and the clearing of selectedCard are left as they
                    // are.
                    if (noFreeSlot) {
                        if (humanTurn) {
                            // A human side with all three bytes used ends the campaign with
                            // actionSucceeded still true, which shows the win text.
                            enterScreen(50);
                            return;
                        }
                        dropOut = true;
                    } else {
                        // remove the slot from the previous owner's list
                        int kept = 0;
                        int packed = 0;
                        // Rebuilds the previous owner's list without lastSlot, closing the
                        // gap. Bytes 5, 12, 30 with 12 removed become 5 + (30 << 8).
                        for (int i = 0; i < 3; ++i) {
                            int storedSlot = (castleNodes[previousOwner] >> (i << 3)) & 0xff;
                            if (storedSlot == 0) {
                                break;
                            }
                            if (storedSlot != lastSlot) {
                                packed += (storedSlot << (kept << 3));
                                ++kept;
                            }
                        }
                        castleNodes[previousOwner] = packed;
                        if (castleNodes[previousOwner] == 0) {
                            // A human side losing its last castle ends the campaign as a loss. A
                            // computer side is out: its cards and cells pass to the player and its
                            // side code becomes 3.
                            if (sideCodes[previousOwner] == 1) {
                                dropOut = true;
                            } else {
                                for (int i = 0; i < 41; ++i) {
                                    if (nodeOwners[i] == previousOwner) {
                                        if (cards[i] != null) {
                                            cards[i].owner = playerSide;
                                            // Taken cards count as moved this turn.
                                            cards[i].moveState = 50;
                                            nodeOwners[i] = playerSide;
                                        } else {
                                            nodeOwners[i] = -1;
                                        }
                                    }
                                }
                                sideCodes[previousOwner] = 3;
                            }
                        }
                    }
                    if (dropOut) {
                        actionSucceeded = false;
                        enterScreen(50);
                        return;
                    }
                    break;
                default:
                    break;
            }
            if (stackCard) {
                // The fight emptied the beaten card (removeUnit keeps its last entry at 0); it joins
                // with the one unit that every neutral and guardian card holds.
                slotUnits[1].unitCounts[0] = slotUnits[1].count = 1;
                // A result of 0 from checkMerge means the card joins the stack. Otherwise a
                // transferred card's attachment is animated instead.
                if (selectedCard.checkMerge(slotUnits[1]) == 0) {
                    selectedCard.merge(slotUnits[1]);
                    if (slotUnits[1].kind == 10) {
                        packedValues[16] = (packedValues[16] & 0xffff00ff)
                                + (3 << 8);
                    }
                    if (actionType != 27) {
                        // Subtraction relies on bit kind-6 being set in packedValues[12]. Kinds 6 to
                        // 9 from actions 106 to 109 map to bits 0 to 3, and kind 13 from action
                        // 104 maps to bit 7.
                        updateMask -= (1 << (slotUnits[1].kind - 6));
                    }
                } else {
                    if (actionType == 27) {
                        battleUnit = slotUnits[1].attached;
                    }
                }
            }
            // Apart from attacks and dice, the action ends back in phase 0.
            if (actionType != 27 && actionType != 19) {
                phase = 0;
            }
        }
        if (!actionSucceeded) {
            switch (actionType) {
                case 1:
                    // Action 1 takes a fifth of the gold, for example 200 of 1000.
                    addValueChange(playerSide, gold[playerSide],
                            -1, 5, castleSlot);
                    break;
                case 2:
                    byte slotIndex = deck[nextRandom(deckSize)];
                    // Action 2 lifts a random own card away: it hovers in phase 6 and its cell is
                    // emptied.
                    battleUnit = cards[slotIndex];
                    // Adding 64 marks the card for the hover animation, and the 64 is subtracted
                    // again once battleUnit is handled at the end. Both steps must stay paired.
                    battleUnit.kind += 64;
                    // scroll to the target card
                    spriteX = xPositions[slotIndex] << 8;
                    spriteY = yPositions[slotIndex] << 8;
                    mapOffsetX = -(xPositions[slotIndex] - (screenWidth >> 1));
                    mapOffsetY = -(yPositions[slotIndex] - (screenHeight >> 1));
                    clampScroll();
                    cards[slotIndex] = null;
                    break;
                case 3:
                case 5:
                    // Actions 3 and 5 take a random fitting cell from the player; phase 7 flashes
                    // it in the old owner's colour kept in lastIndex.
                    slotIndex = deck[nextRandom(deckSize)];
                    lastIndex = nodeOwners[slotIndex];
                    nodeOwners[slotIndex] = -1;
                    focusNode = slotIndex;
                    phase = 7;
                    previousPhase = 0;
                    frameTick = 0;
                    // scroll to the targetted card
                    mapOffsetX = -(xPositions[slotIndex] - (screenWidth >> 1));
                    mapOffsetY = -(yPositions[slotIndex] - (screenHeight >> 1));
                    clampScroll();
                    break;
                case 6:
                    // Action 6 takes 10 percent plus nine tenths of 100 - d; for example d = 40
                    // takes 64 percent of the gold.
                    addValueChange(playerSide,
                            gold[playerSide], -10 - (100 - d) * 9 / 10, 100,
                            castleSlot);
                    break;
                case 7:
                    // Action 7 takes d twentieths of the gold, with d from the first die or 0 to 8
                    // in computer-only play.
                    d = ((bothComputer) ? nextRandom(9) : 10 - rolls[0]);
                    addValueChange(playerSide,
                            gold[playerSide], -d, 20, castleSlot);
                    break;
                case 8:
                    // Action 8 sets bit 26 + side, which crosses out action 19 and rules out
                    // effect 8.
                    d = 1 << (26 + playerSide);
                    if ((updateMask & d) == 0) {
                        updateMask |= d;
                    }
                    break;
                case 17:
                    powerPercent = 123;
                    break;
                case 27:
                    // A lost attack puts the defender back on its cell and, falling through,
                    // hovers the attacker's attachment.
                    cards[lastSlot] = slotUnits[1];
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                case 111:
                    battleUnit = selectedCard.attached;
                    cardStatus = 0;
                    break;
                case 103:
                    // Action 103 costs 600 to 1199 gold on failure.
                    addValueChange(playerSide,
                            600 + nextRandom(600), -1, 1, lastSlot);
                    break;
                case 105:
                    addValueChange(playerSide, gold[playerSide], -1, 10,
                            lastSlot);
                    break;
                default:
                    break;
            }
            // Phase 7 keeps its flash; everything else returns to phase 0.
            if (phase != 7) {
                phase = 0;
            }
        }
        if (actionType == 17) {
            int playerShift = playerSide << 3;
            // Scales this player's byte of packedValues[15] by 65 percent on success or 123 percent
            // on failure, then clamps it to 1 to 100. 80 becomes 52 or 98, and 90 on failure
            // becomes 110, clamped to 100.
            int power = ((packedValues[15] >> playerShift) & 0xff) * powerPercent / 100;
            if (power > 100) {
                power = 100;
            } else if (power == 0) {
                power = 1;
            }
            packedValues[15] = (packedValues[15] & (0xffffffff - (0x000000ff << playerShift)))
                    + (power << playerShift);
        }
        deck = null;
        if (cardStatus != 0) {
            // Actions that keep cardStatus place the selected card on the target cell and give it
            // to the player.
            nodeOwners[lastSlot] = playerSide;
            cards[lastSlot] = selectedCard;
        }
        // A won attack keeps selectedCard for the move into the cell.
        if (!((actionType == 27) && actionSucceeded)) {
            selectedCard = null;
        }
        slotUnits = null;
        if (!fromMenu) {
            // From a fight, enterMap redraws the ground, so only the map path redraws it here.
            lastSeamX = 1000000;
            scrollGround();
        }
        stage = 44;
        packedValues[12] = updateMask;
        // A failed action 4 ends the turn; all others only save.
        if (actionSucceeded || actionType != 4) {
            packCardData();
        } else {
            endTurn();
        }
        actionSucceeded = false;
        if (battleUnit != null) {
            // The hover shows the card for 24 frames in phase 6.
            battleUnit.kind -= 64;
            previousPhase = phase;
            phase = 6;
            frameTick = 0;
            firstHover = (previousPhase != 2);
        } else {
            if (phase == 0 && pendingFlags != 0) {
                // Pending events wait in phase 9 while value popups play, or show their hint at
                // once.
                if (changeAmounts != null) {
                    phase = 9;
                    firstHover = false;
                } else if (screenId == 44) {
                    showNextHint();
                }
            }
        }
        if (cards[lastSlot] != null) {
            cards[lastSlot].attached = null;
        }
        // rolls stays alive while the ball animation of phase 8 reads it.
        if (phase != 8) {
            rolls = null;
        }
    }

/**
 * This screen paints every game state from one paint method, branching on screenId, stage and
 * phase.
 */

    public final void paint(Graphics graphics) {
        // The paint starts unclipped; the branches set their own clips.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // In screens 19 and 14 the screen they were entered from (11 or 44) is painted underneath,
        // and the dialog is drawn over it further down.
        if (screenId != 11 && (screenId != 19 && screenId != 14 || stage != 11)) {
            // The map is drawn for screen 44 and for the pause menu or help opened over it.
            if (screenId == 44 || (screenId == 19 || screenId == 14) && stage == 44) {
                int spriteTop = 0;
                int spriteBottom = 0;
                boolean spritesOnTop = true;
                if (phase == 4) {
                    int areaBottom = areaY + areaHeight;
                    // In phase 4 the panel slides down 16 pixels per frame; the map is drawn
                    // shifted by spriteTop and limited at spriteBottom until the panel reaches its
                    // full size.
                    spriteTop = spriteBottom = frameTick << 4;
                    if (spriteBottom > areaBottom) {
                        spriteBottom = areaBottom;
                        spritesOnTop = false;
                    }
                    // For example, height 320 and area bottom 200 leave a 120 px gap, so the top
                    // is capped at 320 - 60 - pointerY.
                    int maxTop = screenHeight - (screenHeight - areaBottom >> 1) - pointerY;
                    if (spriteTop > maxTop) {
                        spriteTop = maxTop;
                    }
                    if (spriteTop < 0) {
                        spriteTop = 0;
                    } else if (spriteTop > spriteBottom) {
                        spriteTop = spriteBottom;
                    }
                    // Once the panel is fully out, the map goes underneath it; while it is
                    // sliding, the map is drawn after the panel.
                    if (!spritesOnTop) {
                        drawSprites(graphics, spriteTop, spriteBottom);
                    }
                    // The panel background is tiled from TB down to the bottom of its area.
                    tileImage(graphics, 0, 0, screenWidth, areaY + areaHeight, tabImageSelected);
                    paintCarousel(graphics);
                    drawFrame(graphics, -10000, areaY, -10000);
                }
                if (spritesOnTop) {
                    drawSprites(graphics, spriteTop, spriteBottom);
                }
                // Phase 5 is the overview: the whole map scaled to fit, coloured by owner, with
                // blinking castles and a rectangle for the current view.
                if (phase == 5) {
                    int mapW = mapWidth;
                    int mapH = mapHeight;
                    // fixed-point (8.8) scale that fits the whole map on screen
                    int scale = (screenWidth - marginX << 8) / mapW;
                    int scaleY;
                    if ((scaleY = (screenHeight - marginX << 8) / mapH) < scale) {
                        scale = scaleY;
                    }
                    int scaledWidth = mapW * scale >> 8;
                    int scaledHeight = mapH * scale >> 8;
                    int mapX = screenWidth - scaledWidth >> 1;
                    int mapY = screenHeight - scaledHeight >> 1;
                    mapSheet.clip(graphics, 0, 0, screenWidth, screenHeight);
                    for (int region = 0; region < 41; region++) {
                        // Each region is drawn at the overview scale, then set back to 256, full
                        // size.
                        mapSheet.scales[region + 1] = scale;
                        int color = nodeOwners[region] == -1 ? 0xa4c840 : factionColors[codeMap[nodeOwners[region]]];
                        mapSheet.drawSprite(graphics, mapX, mapY, region + 1, 0x1000000 + color);
                        mapSheet.scales[region + 1] = 256;
                        if (typeCodes[region] == 11 && (frameTick & 7) < 4) {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(mapX + (xPositions[region] * scale >> 8) - 1,
                                    mapY + (yPositions[region] * scale >> 8) - (screenHeight >> 6) - 1, 3, 3);
                        }
                    }
                    int viewWidth = (screenWidth * scale >> 8) - 1;
                    int viewHeight = (screenHeight * scale >> 8) - 1;
                    int viewX = mapX - (mapOffsetX * scale >> 8);
                    int viewY = mapY - (mapOffsetY * scale >> 8);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(factionColors[codeMap[playerSide]]);
                    graphics.drawRect(viewX, viewY, viewWidth, viewHeight);
                }
                int frameBottom = -10000;
                // The dialog box shows in phase 3 on a human turn and for the quit, attack and
                // castle dialogs also on computer turns.
                if (phase == 3 && (humanTurn || menuAction == 20 || menuAction == 27 || menuAction == 111)) {
                    drawScreen(graphics);
                } else if (phase == 4) {
                    frameBottom = areaY + areaHeight;
                    // The frame is closed at the panel bottom only once the panel is fully out.
                    if (spriteBottom != frameBottom) {
                        frameBottom = -10000;
                    }
                }
                drawFrame(graphics, screenHeight >> 1, -10000, frameBottom);
                if (phase != 4 && screenId == 44) {
                    if (gameMode == 49) {
                        // The tutorial header blinks until the lesson's goal step.
                        String hint = getMessage(lessonStep >= 4 ? 171 : 190);
                        if ((frameTick & 7) < 4 || lessonStep >= 4) {
                            drawText(graphics, hint, screenWidth - measureText(hint, -1, true) >> 1, 5, -1, 0, 0, 0);
                        }
                    } else {
                        int flagWidth = flagSheet.getWidth() / 6;
                        String levelText = getMessage(116) + " " + level;
                        // flagSheet holds 6 frames side by side. Clipping to one frame and
                        // shifting the image left by index * flagWidth shows the frame for that
                        // side.
                        graphics.setClip(10, 5, flagWidth, flagSheet.getHeight());
                        graphics.drawImage(flagSheet, 10 - codeMap[playerSide] * flagWidth, 5, Graphics.TOP | Graphics.LEFT);
                        // status marker after the level label
                        if ((packedValues[14] >> (playerSide << 3) & 0xff) > 0
                                || (packedValues[12] & 1 << 10 + playerSide) != 0) {
                            int markerX = 14 + measureText(levelText, -1, true) + flagWidth;
                            int markerY = 5 + (flagSheet.getHeight() - unitSheet.getFrameHeight(19) >> 1);
                            unitSheet.clip(graphics, 0, 0, screenWidth, screenHeight);
                            unitSheet.drawSprite(graphics, markerX, markerY, 19, 0);
                        }
                        int textY = 5 + (flagSheet.getHeight() - largeLineHeight >> 1);
                        drawText(graphics, levelText, flagWidth + 10 + 2, textY, -1, 0, 0, 0);
                        int coinSize = tabImage.getWidth();
                        int coinX = screenWidth - 10 - coinSize;
                        // In phase 8 the pending changeAmounts[0] cost is already taken off the
                        // displayed money.
                        String money = String.valueOf(gold[playerSide] - (phase == 8 ? changeAmounts[0] : 0));
                        // On a human turn, while blinkTick is positive, the money is hidden on
                        // ticks where (blinkTick & 7) <= 3.
                        if (!humanTurn || blinkTick <= 0 || (blinkTick & 7) > 3) {
                            drawText(graphics, money, coinX - 2 - measureText(money, -1, true), textY, -1, 0, 0, 0);
                        }
                        int coinY = textY + (largeLineHeight - coinSize >> 1);
                        graphics.setClip(coinX, coinY, coinSize, coinSize);
                        // The coin is the seventh square of the tabImage strip.
                        graphics.drawImage(tabImage, coinX, coinY - coinSize * 6, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The cursor shows only when the player can point: phases 0 and 1, a human turn
                // and no events waiting.
                if (phase <= 1 && screenId == 44 && humanTurn && pendingFlags == 0) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(cursorImage, pointerX - 2, pointerY - 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            battle.draw(graphics);
        }
        if (screenId != 19 && (screenId != 14 || stage == 8)) {
            if (screenId != 1 && screenId != 64 && screenId != 62) {
                if (screenId != 3 && screenId != 4) {
                    // Screen 6 is the sound question.
                    if (screenId == 6) {
                        drawMessageScreen(graphics, "");
                        textBox.draw(graphics);
                        drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                    } else if (screenId == 5) {
                        drawMessageScreen(graphics, "");
                        drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                        if ((frameTick & 0x15) < 8) {
                            drawText(graphics, getMessage(112), 0,
                                    screenHeight - bottomMargin + (bottomMargin - smallLineHeight >> 1) - 1, 0, 8, 1,
                                    screenWidth - measureText(getMessage(112), 0, false));
                        }
                    } else if (screenId == 48) {
                        graphics.setColor(screenColor);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(hintImage, screenWidth - hintImage.getWidth() >> 1,
                                screenHeight - hintImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                        int panelOffset = screenWidth / 10;
                        int height = iconImages[codeMap[hoverCard.owner]].getHeight();
                        int width = iconImages[codeMap[hoverCard.owner]].getWidth();
                        int countWidth = measureText("X 5", 0, false);
                        for (int line = 0; line < itemYs.length; line++) {
                            int x = textX;
                            int y = itemYs[line] & 0xffff;
                            // bits 16..20 hold the line's icon kind, 26 means the kind is in the top byte
                            int kind;
                            // Kinds 1 to 26 draw an icon before the text, kind 26 with its real
                            // kind in the top byte.
                            if ((kind = itemYs[line] >> 16 & 0x1f) != 0 && kind <= 26) {
                                if (kind == 26) {
                                    kind = itemYs[line] >>> 24;
                                }
                                boolean hasImage = iconImages[kind] != null;
                                int iconWidth;
                                int iconHeight;
                                if (hasImage) {
                                    iconWidth = iconImages[kind].getWidth();
                                    iconHeight = iconImages[kind].getHeight();
                                } else {
                                    // With no portrait image, kind - 6 is used as the sprite
                                    // index, which is the same offset applied to
                                    // hoverCard.kind below.
                                    kind -= 6;
                                    iconWidth = unitSheet.getFrameWidth(kind);
                                    iconHeight = unitSheet.getFrameHeight(kind);
                                }
                                int iconX = x + (screenWidth - x - 5 - (iconWidth + countWidth) >> 1);
                                // Rows are drawn only below the header.
                                if (y + iconHeight + 2 > panelOffset + height + 10) {
                                    if (hasImage) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        graphics.setColor(panelColor);
                                        graphics.fillRect(iconX, y, iconWidth, iconHeight);
                                        graphics.drawImage(iconImages[kind], iconX, y, Graphics.TOP | Graphics.LEFT);
                                        graphics.setColor(0);
                                        graphics.drawRect(iconX - 1, y - 1, iconWidth + 1, iconHeight + 1);
                                        graphics.setColor(borderColor);
                                        graphics.drawRect(iconX - 2, y - 2, iconWidth + 3, iconHeight + 3);
                                    } else {
                                        unitSheet.drawSprite(graphics, iconX, y, kind, 0);
                                    }
                                }
                                x = iconX + iconWidth;
                                // The text is centred on the icon's height.
                                y += iconHeight + 1 - smallLineHeight >> 1;
                            } else if (kind > 26) {
                                x += screenWidth - x - 5 - measureText(textLines[line], 0, false) >> 1;
                            }
                            if (y + smallLineHeight > panelOffset + height + 10) {
                                drawText(graphics, textLines[line], x, y, 0,
                                        kind != 28 && (kind != 27 || (frameTick & 3) <= 1) ? 8 : 12, 0, 0);
                            }
                        }
                        // Both header bars grow 32 pixels per frame.
                        int barWidth = frameTick << 5;
                        int barHeight = frameTick << 5;
                        if (barWidth > screenWidth) {
                            barWidth = screenWidth;
                        }
                        if (barHeight > screenHeight) {
                            barHeight = screenHeight;
                        }
                        tileImage(graphics, 0, panelOffset, barWidth, height + 10, tabImageSelected);
                        tileImage(graphics, panelOffset, 0, width + 10, barHeight, tabImageSelected);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0x552019);
                        graphics.drawRect(0, panelOffset, barWidth - 1, height + 9);
                        graphics.drawRect(panelOffset, 0, width + 9, barHeight - 1);
                        // The card shows once both bars reach the screen edges.
                        if (barWidth == screenWidth && barHeight == screenHeight) {
                            int cardX = panelOffset + 5;
                            int cardY = panelOffset + 5;
                            graphics.setColor(panelColor);
                            graphics.fillRect(cardX, cardY, width, height);
                            graphics.drawImage(iconImages[codeMap[hoverCard.owner]], cardX, cardY, Graphics.TOP | Graphics.LEFT);
                            graphics.setColor(0);
                            graphics.drawRect(cardX - 1, cardY - 1, width + 1, height + 1);
                            graphics.setColor(borderColor);
                            graphics.drawRect(cardX - 2, cardY - 2, width + 3, height + 3);
                            int unitX = cardX + (width - unitSheet.getFrameWidth(hoverCard.kind - 6) >> 1);
                            int unitY = cardY + ((height - unitSheet.getFrameHeight(hoverCard.kind - 6) >> 1) + height + 10);
                            int unitWidth = unitSheet.getFrameWidth(hoverCard.kind - 6);
                            int unitHeight = unitSheet.getFrameHeight(hoverCard.kind - 6);
                            int flagWidth = flagSheet.getWidth() / 6;
                            int flagHeight = flagSheet.getHeight();
                            int flagX = unitX - (hoverCard.kind != 7 && hoverCard.kind != 19
                                    ? flagWidth >> (hoverCard.kind == 10 ? 2 : 1) : 0);
                            int flagY = unitY + unitHeight - 3 * (flagHeight >> 1) + (hoverCard.kind == 19 ? 3 : 0);
                            graphics.setClip(flagX, flagY, flagWidth, flagHeight);
                            graphics.drawImage(flagSheet, flagX - codeMap[hoverCard.owner] * flagWidth, flagY, Graphics.TOP | Graphics.LEFT);
                            // 0..33 health gives 1 pip, 34..67 gives 2 and 68..101 gives 3. The
                            // backing bar is 4 px tall per pip.
                            int pips = hoverCard.points / 34 + 1;
                            int pipX = flagX + (flagWidth - 5);
                            flagY++;
                            graphics.setColor(0);
                            graphics.fillRect(pipX, flagY, 4, pips << 2);
                            // The pips blink while animTick runs after the leader changed.
                            if (animTick <= 0 || (frameTick & 7) < 4) {
                                pipX++;
                                flagY++;
                                graphics.setColor(pips == 1 ? 0xff0000 : pips == 2 ? 0xffff00 : 0x00ff00);
                                for (byte pip = 0; pip < pips; pip++) {
                                    graphics.fillRect(pipX, flagY, 2, 2);
                                    flagY += 4;
                                }
                            }
                            unitSheet.drawSprite(graphics, unitX, unitY, hoverCard.kind - 6, 0);
                            if (hoverCard.count > 1) {
                                drawText(graphics, String.valueOf(hoverCard.count), unitX + unitWidth - 6,
                                        unitY + unitHeight - 6, 0, 8, 0, 0);
                            }
                            textBox.draw(graphics);
                        }
                        drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                    } else if (screenId == 47) {
                        // The screen flashes red while copies catch fire.
                        graphics.setColor(animTick % 6 != 0 && animTick % 6 < 3 && animTick < itemYs.length * 6
                                ? 0xff0000 : screenColor);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(hintImage, screenWidth - hintImage.getWidth() >> 1,
                                screenHeight - hintImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                        // The BH image is the sweep that sets copies on fire as it rises.
                        graphics.drawImage(labelImage, 0, scrollY, Graphics.TOP | Graphics.LEFT);
                        for (int item = 0; item < itemYs.length; item++) {
                            int width = iconImages[menuIds[item]].getWidth();
                            int height = iconImages[menuIds[item]].getHeight();
                            if (itemYs[item] < screenHeight + height && itemYs[item] >= -height) {
                                // A copy with its start height stored is burning and gets a flame
                                // drawn behind it.
                                if (itemY2s[item] >> 8 != 0) {
                                    int flameTop = itemYs[item] - height;
                                    // The high bits of itemY2s give the item's starting y, and
                                    // minTop lies 7/8 of the way from there to the current y, so
                                    // the trail is at most 1/8 of the fall. For example, start 40
                                    // and y 120 give 40 + 7 * 10 = 110.
                                    int minTop = (itemY2s[item] >> 8) + 7 * (itemYs[item] - (itemY2s[item] >> 8) >> 3);
                                    if (flameTop < minTop) {
                                        flameTop = minTop;
                                    }
                                    for (int x = itemXs[item]; x < itemXs[item] + width; x += 3) {
                                        BorderPainter.fillGradient(graphics, x, flameTop + nextRandom(5), 3,
                                                itemYs[item] + height - flameTop - nextRandom(5), 0xff4411, 0x330501, true);
                                    }
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                                graphics.drawImage(iconImages[menuIds[item]], itemXs[item], itemYs[item], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // Fire fills the screen from groundY down, with a flickering top edge.
                        BorderPainter.fillGradient(graphics, 0, groundY + 6, screenWidth, screenHeight - groundY - 6,
                                0xff4411, 0x330501, true);
                        graphics.setColor(0xff4411);
                        for (int x = 0; x < screenWidth; x += 3) {
                            int flameHeight = nextRandom(6);
                            graphics.fillRect(x, groundY + 6 - flameHeight, 3, flameHeight);
                        }
                        // Forty ticks after the copies burned the lord portrait appears, and ten
                        // ticks later message 118 under it.
                        if (animTick > itemYs.length * 6 + 40) {
                            int width = iconImages[menuIds[10]].getWidth();
                            int height = iconImages[menuIds[10]].getHeight();
                            int x = screenWidth - width >> 1;
                            int y = screenHeight - height >> 1;
                            graphics.setColor(0);
                            graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
                            graphics.setColor(borderColor);
                            graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
                            graphics.drawImage(iconImages[menuIds[10]], x, y, Graphics.TOP | Graphics.LEFT);
                            if (animTick > itemYs.length * 6 + 40 + 10) {
                                String[] lines = wrapText(getMessage(118), screenWidth - (marginX << 1), 12, 0);
                                for (int line = 0; line < lines.length; line++) {
                                    drawText(graphics, lines[line], screenWidth - measureText(lines[line], 0, false) >> 1,
                                            y + height + 10 + (smallLineHeight + 2) * line, 0, 12, 0, 0);
                                }
                            }
                        }
                        drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                    } else if (screenId != 42 && screenId != 32 && screenId != 46 && screenId != 43 && screenId != 50) {
                        if (screenId != 8 && screenId != 14 && screenId != 9 && screenId != 35 && screenId != 49 && screenId != 2) {
                            if (screenId != 13 && (screenId < 70 || screenId > 76)) {
                                if (screenId == 66) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    graphics.drawImage(bottomImage, screenWidth - bottomImage.getWidth() >> 1,
                                            textBox.getExtent(true) - bottomImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                                    textBox.draw(graphics);
                                } else if (screenId == 30 || screenId == 67) {
                                    drawMessageScreen(graphics, "");
                                    textBox.draw(graphics);
                                    if (edgeImage != null) {
                                        drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                                    }
                                }
                            } else {
                                // Here + binds before ?:, so screen 13 gives message 16, screens
                                // 70..74 give 224..228, and screens 75 and 76 give 27 and 28.
                                drawMessageScreen(graphics, getMessage(screenId == 13 ? 16 : (screenId >= 75 ? 22 : 224) + (screenId - 70)));
                                textBox.draw(graphics);
                                drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                            }
                        } else {
                            // Menus take their title from the screen: message 31, 15, 10, 171 or,
                            // for the main menu, 211 or 204 by altLabelEnabled.
                            int messageId = -1;
                            if (screenId == 35) {
                                messageId = 31;
                            } else if (screenId == 14) {
                                messageId = 15;
                            } else if (screenId == 9) {
                                messageId = 10;
                            } else if (screenId == 49) {
                                messageId = 171;
                            } else if (screenId == 8) {
                                messageId = altLabelEnabled ? 211 : 204;
                            }
                            drawMessageScreen(graphics, messageId != -1 ? getMessage(messageId)
                                    : screenId == 2 ? labels[(menuIds[selectedItem] << 2) + 1] : "");
                            drawMenu(graphics);
                            drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                        }
                    } else {
                        graphics.setColor(screenColor);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        int titleY = 0;
                        int titleBottom = 0;
                        // In screen 50 the title and corners are drawn while step <= 15, the
                        // header while step < 7, and the frame edges while step < 22.
                        if (screenId != 50 || step <= 15) {
                            int titleHeight = bottomImage.getHeight();
                            graphics.drawImage(hintImage, screenWidth - hintImage.getWidth() >> 1,
                                    titleHeight + (areaY + areaHeight - titleHeight - hintImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            // The same two-corner panelImage as the dialog box, at the bottom
                            // corners.
                            int cornerWidth = panelImage.getWidth() >> 1;
                            int cornerHeight = panelImage.getHeight() >> 1;
                            int cornerY = screenHeight - cornerHeight;
                            graphics.setClip(0, cornerY, cornerWidth, cornerHeight);
                            graphics.drawImage(panelImage, 0, cornerY, Graphics.TOP | Graphics.LEFT);
                            int rightCornerX = screenWidth - cornerWidth;
                            graphics.setClip(rightCornerX, cornerY, cornerWidth, cornerHeight);
                            graphics.drawImage(panelImage, rightCornerX - cornerWidth, cornerY, Graphics.TOP | Graphics.LEFT);
                            if (screenId != 46 && screenId != 50) {
                                paintCarousel(graphics);
                            }
                            if (screenId == 46 || screenId == 50 && step < 7) {
                                headerPanel.draw(graphics);
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            if (screenId != 43 && screenId != 32) {
                                titleBottom = 0;
                                int startY = -(bottomImage.getHeight() << 1);
                                int speedShift = animState == 1001000 ? 4 : 5;
                                int direction = screenId == 43 ? 1 : -1;
                                titleY = startY - (frameTick << speedShift) * direction;
                                // direction is always -1 here, because screen 43 takes the other
                                // branch. The title therefore slides down, and it snaps to 0 once
                                // it is at least one step (16 or 32 px) below the top.
                                if (direction * (titleY >> speedShift) < 0) {
                                    titleY = 0;
                                }
                            } else {
                                // Faction choice and recruiting move the title with the panel's
                                // scrollY.
                                titleY = scrollY;
                            }
                            graphics.drawImage(bottomImage, screenWidth - bottomImage.getWidth() >> 1, titleY, Graphics.TOP | Graphics.LEFT);
                        }
                        if (screenId == 42 || screenId == 43) {
                            titleBottom = titleY + bottomImage.getHeight();
                            drawFrame(graphics, -10000, titleBottom, -10000);
                            // Quick battle shows whose turn it is to choose.
                            if (gameMode == 35) {
                                titleBottom += groundY - titleBottom - smallLineHeight - 2 >> 1;
                                // the message holds two parts separated by '*'
                                String message;
                                // Message 159 must contain a '*'. choosingSide 0 shows the text
                                // before it, and any other value shows the text after it.
                                int separator = (message = getMessage(159)).indexOf(42);
                                drawScrollingText(graphics, titleBottom,
                                        message.substring(choosingSide == 0 ? 0 : separator + 1,
                                                choosingSide == 0 ? separator : message.length()), 8, 0);
                            }
                        }
                        if (screenId == 43) {
                            if (titleY > 0) {
                                // While the recruit panel slides in, the map shows above it.
                                drawSprites(graphics, titleY - screenHeight, titleY - screenHeight);
                            }
                            int width = iconImages[codeMap[playerSide]].getWidth();
                            int height = iconImages[codeMap[playerSide]].getHeight();
                            // The player's portrait slides in from the left by an eighth of its
                            // width per frame and stops at x = 8.
                            int portraitX = -(width << 1) - tabImage.getWidth() + (width >> 3) * frameTick;
                            int portraitY = titleBottom - height - 2;
                            if (portraitX > 8) {
                                portraitX = 8;
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(panelColor);
                            graphics.fillRect(portraitX, portraitY, width, height);
                            graphics.drawImage(iconImages[codeMap[playerSide]], portraitX, portraitY, Graphics.TOP | Graphics.LEFT);
                            for (byte border = 1; border < 4; border++) {
                                graphics.setColor(border == 1 ? 0 : factionColors[codeMap[playerSide]]);
                                graphics.drawRect(portraitX - border, portraitY - border, width + (border << 1) - 1,
                                        height + (border << 1) - 1);
                            }
                            int coinX = portraitX + (width + 4);
                            int coinWidth = tabImage.getWidth();
                            int coinHeight = tabImage.getHeight() / 7;
                            int coinY = portraitY + (height - coinHeight >> 1);
                            // While the value box is up, the gold shows what would remain after
                            // buying; for example 3 units at price 150 show 450 less.
                            String money = "" + (gold[playerSide]
                                    - (menuAction == 23 ? selectedValue * (priceTable[selectedIndex] & 0xffffff) : 0));
                            graphics.setClip(coinX, coinY, coinWidth, coinHeight);
                            graphics.drawImage(tabImage, coinX, coinY - coinHeight * 6, Graphics.TOP | Graphics.LEFT);
                            int labelX = coinX + (coinWidth + 3);
                            int labelMiddle = coinY + (coinHeight >> 1);
                            drawText(graphics, getMessage(69), labelX, labelMiddle - smallLineHeight - 1, 0, 12, 0, 0);
                            if (blinkTick <= 0 || (blinkTick & 7) > 3) {
                                drawText(graphics, money, labelX, labelMiddle + 1, 0, 8, 0, 0);
                            }
                            if (gameMode == 49) {
                                String hint = getMessage(lessonStep >= 4 ? 171 : 190);
                                if ((frameTick & 7) < 4 || lessonStep >= 4) {
                                    drawText(graphics, hint, screenWidth - measureText(hint, -1, true) >> 1, 5, -1, 0, 0, 0);
                                }
                            }
                        }
                        int frameTop = -10000;
                        int frameBottom = -10000;
                        // Screen 46, and screen 50 before step 22, close the frame around the text
                        // area.
                        if (screenId == 46 || screenId == 50 && step < 22) {
                            frameTop = areaY;
                            frameBottom = areaY + areaHeight;
                        }
                        drawFrame(graphics, screenHeight >> 1, frameTop, frameBottom);
                    }
                } else if (screenId == 3) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Screen 3 centres the gauge on white.
                    gauge.draw(graphics, screenWidth - gauge.width >> 1, screenHeight - gauge.height >> 1);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    int logoWidth = titleImage != null ? titleImage.getWidth() : measureText("NORTHWIND STUDIO", 0, false);
                    int centerX = screenWidth - logoWidth >> 1;
                    int logoX;
                    // Screen 4 slides the logo in from the left 8 pixels per frame and stops it at
                    // the centre.
                    if ((logoX = screenId == 4 ? -logoWidth + (frameTick << 3) : centerX) > centerX) {
                        logoX = centerX;
                    }
                    if (titleImage != null) {
                        graphics.drawImage(titleImage, logoX, screenHeight - titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawText(graphics, "NORTHWIND STUDIO", logoX, screenHeight - smallLineHeight >> 1, 0, 8, 0, 0);
                    }
                }
            } else {
                // Each loading screen has its own step count, and the bar fills in proportion to
                // step + 1, capped at that count.
                int steps = screenId == 1 ? 12 : screenId == 62 ? 7 : 10;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The pre-fight screen shows the fight header in a box, with more padding when all
                // lines fit.
                if (screenId == 64 && gameMode != 49) {
                    int panelY = headerPanel.getExtent(true);
                    int panelHeight = headerPanel.getExtent(false);
                    if (headerPanel.visibleCount == headerPanel.lines.length) {
                        panelY -= smallLineHeight >> 1;
                        panelHeight += smallLineHeight;
                    } else {
                        panelY -= 2;
                    }
                    int panelWidth = screenWidth - (marginX << 1);
                    graphics.setColor(panelColor);
                    graphics.fillRect(marginX, panelY, panelWidth, panelHeight);
                    graphics.setColor(borderColor);
                    graphics.drawRect(marginX - 2, panelY - 2, panelWidth + 3, panelHeight + 3);
                    headerPanel.draw(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                // In screen 1 the title is centred vertically; other screens sit it 2 px above the
                // bottom bar.
                int titleY = screenHeight - bottomImage.getHeight() - (screenId == 1 ? 0 : bottomMargin + 2);
                if (screenId == 1) {
                    titleY >>= 1;
                }
                int titleX = screenWidth - bottomImage.getWidth() >> 1;
                graphics.drawImage(bottomImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
                int progress;
                if ((progress = step + 1) > steps) {
                    progress = steps;
                }
                if (labelImage != null) {
                    int barWidth;
                    // For example, a 182 px bar with 10 steps and step 4 fills 182 * 5 / 10 = 91
                    // px.
                    int filledWidth = (barWidth = labelImage.getWidth()) * progress / steps;
                    // The bar is centred under the title picture.
                    int barX = titleX + (bottomImage.getWidth() - barWidth >> 1);
                    // the bar's offset inside the title depends on which image size was loaded
                    int barY = titleY + (barWidth == 273 ? 63 : barWidth == 182 ? 42 : 31);
                    graphics.setClip(barX, barY, filledWidth, labelImage.getHeight());
                    graphics.drawImage(labelImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // The pause menu, and help over a game, draw their menu over the game already painted.
            drawMessageScreen(graphics, getMessage(screenId == 19 ? 6 : 15));
            drawMenu(graphics);
        }
        // In gameMode 49 during screen 43, the softkey bar is hidden unless one of the listed menu
        // conditions holds.
        if (softKeysShown && (gameMode != 49 || screenId != 43 || lessonStep == 4 || menuAction >= 29
                || menuAction != -1 && selectedValue == 2
                || menuAction == -1 && animState == 0 && selectedIndex == 3)) {
            if (showBottomBar) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(frameColorTop);
                graphics.fillRect(0, screenHeight - bottomMargin, screenWidth, bottomMargin);
                graphics.setColor(separatorColor);
                graphics.fillRect(0, screenHeight - bottomMargin - 1, screenWidth, 1);
            }
            int textY = screenHeight - bottomMargin + (bottomMargin - smallLineHeight >> 1) - 1;
            // Labels keep a quarter corner width plus 4 pixels from the edges.
            int textInset = cornerImage == null ? 4 : (cornerImage.getWidth() >> 2) + 4;
            // softkey labels are compared by identity with the shared label strings
            if (centerText == "") {
                // In the tutorial the left label blinks except in listed states. On a human map
                // turn with nothing left to do, the end-turn label (message 154) blinks too.
                if (leftText != "" && (gameMode != 49 || (frameTick & 7) >= 4 || (screenId != 44 || phase != 3)
                        && (screenId != 43 || (menuAction == -1 || selectedValue != 2)
                        && (menuAction != -1 || animState != 0 || selectedIndex != 3)) || lessonStep == 4
                        || menuAction >= 29 || menuAction < -1 || menuAction == 20)
                        && (screenId != 44 || !humanTurn || (frameTick & 7) >= 4 || turnOptions != 0
                        || leftText != getMessage(154))) {
                    drawText(graphics, leftText, textInset, textY, 0, 16, 0, 0);
                }
                if (rightText != "") {
                    drawText(graphics, rightText, -textInset, textY, 0, 16, 2, screenWidth - measureText(rightText, 0, false));
                    // The right label is drawn right-aligned at the screen edge; it is the last
                    // thing painted.
                    return;
                }
            } else {
                drawText(graphics, centerText, screenWidth - measureText(centerText, 0, false) >> 1, textY, 0, 16, 0, 0);
            }
        }
    }


  /**
   * Advances one frame: moves drifting icons, then runs the logic of the current screenId, reading
   * and clearing the key flags. Help screens are handled after the main chain so they also work
   * over a paused game.
   */
  public final void update() {
    frameTick++;
    if (driftIconsShown) {
      for (int i = 0; i < 2; i++) {
        itemXs[i] += itemX2s[i];
        itemYs[i] += itemY2s[i];
        if (itemXs[i] >> 8 > screenWidth + (screenWidth >> 3)) {
          // Icons leaving on the right return off the left edge, the first one further out, on
          // rows in the upper part of the screen.
          itemXs[i] = -iconImages[i].getWidth() - ((1 - i) * iconImages[i].getWidth() << 1) << 8;
          itemYs[i] = (screenHeight >> 3) - (screenHeight >> 16) + (i == 0 ? iconImages[1].getHeight() - 8 : 0) << 8;
        }
      }
    }
    // Screen 35 is the quick-battle menu.
    if (screenId == 35) {
      moveSelection();
      if (firePressed | key5Pressed | softLeftPressed) {
        fightKind = selectedItem;
        campaignMode = false;
        frameImages = new Image[33];
        iconCodes = new int[2];
        for (int i = 0; i < 2; i++) {
          iconCodes[i] = -1;
        }
        nextRound = false;
        // Kind 7 lets the player choose a fighter against a computer side on screen 42.
        if (fightKind == 7) {
          slotComputer = new boolean[2];
          slotComputer[0] = false;
          slotComputer[1] = true;
          slotStats = new MoveSearch[2];
          slotChoices = new byte[2];
          slotChoices[0] = -1;
          slotChoices[1] = -1;
          choosingSide = 0;
          inTransition = true;
          enterScreen(42);
        } else {
          // kinds 0..6 build their sides anew (buildSides), not from the last kind 7's fighters
          slotStats = null;
          // A random faction portrait represents the player; kind 4 adds a different faction as
          // the opponent.
          int first = nextRandom(6);
          frameImages[27] = loadImage(new StringBuffer().append("S").append(first).toString());
          if (fightKind == 5) {
            rollScale = 1;
          } else if (fightKind == 4) {
            int second;
            do {
              second = nextRandom(6);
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
      // The pre-fight screen loads a group of images per step; a new round of the same fight keeps
      // them.
      step++;
      if (!nextRound) {
        if (step == 1) {
          // Sprite sheets are loaded only for icon codes that need them.
          for (int i = 0; i < 2; i++) {
            // Each sprite sheet is loaded only if an icon needs it: codes of 100 and above use
            // the building sheet, other non-negative codes the unit sheet.
            if (iconCodes[i] >= 100 && buildingSheet == null) {
              buildingSheet = new BorderPainter(this);
              buildingSheet.addImage("BU", loadImage("BU"));
            } else if (iconCodes[i] != -1 && unitSheet == null) {
              unitSheet = new BorderPainter(this);
              unitSheet.addImage("UT", loadImage("UT"));
            }
          }
        }
        if (step == 2) {
          frameImages[0] = loadImage("YY");
          frameImages[2] = loadImage("EX");
          // Fight kinds 5, 1 outside quick battle, and 10 use the R strip; others the BS strip.
          frameImages[3] = loadImage(fightKind != 5 && (fightKind != 1 || gameMode == 35) && fightKind != 10 ? "BS" : "R");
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
          frameImages[32] = loadImage(fightKind != 7 && fightKind != 9 ? "BA2" : "BH");
        } else if (step == 7) {
          int useUnitSheet = 0;
          // Campaign actions 3, 4, 5, 7 and 8 use the UN images.
          if (gameMode == 33) {
            switch (actionType) {
              case 3:
              case 4:
              case 5:
              case 7:
              case 8:
                frameImages[30] = loadImage("UN");
                useUnitSheet = 1;
                break;
              default:
                break;
            }
          }
          frameImages[29] = loadImage(new StringBuffer().append(useUnitSheet != 0 ? "UN" : fightKind != 5 && fightKind != 1 && fightKind != 10 ? "BS" : "R")
              .append("SM").toString());
        }
      }
      // At step 9 the bar is full and message 112 invites a key.
      if (step == 9) {
        if (!nextRound) {
          scrollImage = loadImage("MB");
          if (gameMode != 49) {
            setMessageCodes(-1, -1, 112, false);
          }
        }
      } else if (step >= 10) {
        if (gameMode != 49) {
          headerPanel.update();
          if (!nextRound) {
            // The prompt blinks.
            softKeysShown = (frameTick & 7) < 4;
          }
        }
        // Any key other than up or down continues, as does nextRound or mode 49.
        if ((anyKeyPressed && !(downPressed | upPressed)) | nextRound || gameMode == 49) {
          nextRound = false;
          inTransition = true;
          enterScreen(11);
        }
      }
    } else if (screenId == 51) {
      setMessageCodes(-1, -1, 8, true);
      if (frameTick > 4) {
        if (gameMode == 33) {
          if (frameTick < 50) {
            // The fight's battleMode 1 or 3 counts as a win for side 0, flipped when side 0 is
            // computer-played.
            actionSucceeded = (battle.battleMode == 1 || battle.battleMode == 3) ^ slotComputer[0];
            if (slotUnits != null) {
              int winner;
              // (winner + 1) & 1 is the other slot: 0 gives 1 and 1 gives 0.
              int other = (winner = actionSucceeded ? 0 : 1) + 1 & 1;
              nextRound = true;
              // removeUnit returning false means the loser still has units: its card is saved, its
              // choice cleared and a new fighter picked. With a pick the next round starts on
              // screen 64 with the new portrait, otherwise the side chooses on screen 42.
              if (!slotUnits[other].removeUnit(slotChoices[other], slotUnits[winner])) {
                packCard(slotUnits[other], actionSucceeded ? lastSlot : 41);
                applyChanges();
                actionSucceeded = false;
                slotStats[other] = null;
                slotChoices[other] = -1;
                pickSlotChoices();
                if (slotChoices[other] != -1) {
                  for (int slot = 0; slot < 2; slot++) {
                    slotStats[slot] = buildUnitStats(slotChoices[slot], slotChoices[slot + 1 & 1], slot == 0,
                        slotUnits[slot].owner == -1 || sideCodes[slotUnits[slot].owner] == 0);
                  }
                  int side = other == 0 ^ slotComputer[0] ? 0 : 1;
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
                choosingSide = other;
                enterScreen(42);
                return;
              }
            }
            // After an army fight the human side's result shows, except when a computer side took
            // a castle.
            if (slotUnits != null && (actionType != 111 || humanTurn)) {
              // Screen 48 when actionSucceeded matches humanTurn, screen 47 otherwise.
              enterScreen(actionSucceeded && humanTurn || !actionSucceeded && !humanTurn ? 48 : 47);
              return;
            }
          }
          // Screens 47 and 48 come back with frameTick 50, so finishAction waits until frameTick
          // passes 54.
          if (frameTick < 50 || frameTick > 54) {
            finishAction(false, true);
          }
        } else if (gameMode == 49) {
          // A lesson from the list returns to the list; a tutorial fight moves on to the next
          // lesson fight, and after level 70 the tutorial ends.
          if (campaignMode) {
            // Inverse of level = 40 + selectedItem * 10, so menu entry 2 maps to level 60 and
            // back to 2.
            selectedMenuIndex = level / 10 - 4;
            enterScreen(49);
          } else {
            slotStats = null;
            slotChoices = null;
            slotComputer = null;
            selectedCard = null;
            slotUnits = null;
            if (level != 70) {
              sideCodes = new byte[4];
              for (int i = 0; i < 4; i++) {
                sideCodes[i] = 1;
              }
              codeMap = new byte[4];
              playerSide = 1;
              humanTurn = true;
              level += 10;
              startAction(31 + level / 10);
            } else {
              enterScreen(altLabelEnabled ? 67 : 32);
            }
          }
        } else {
          // Quick battle rebuilds the stats and asks whether to fight again: yes repeats screen
          // 64, no returns to the main menu.
          if (fightKind == 7) {
            for (int i = 0; i < 2; i++) {
              slotStats[i] = null;
              slotStats[i] = buildUnitStats(slotChoices[i], slotChoices[i + 1 & 1], i == 0, slotComputer[i]);
            }
          }
          showText(getMessage(58), getMessage(1), getMessage(2), 64, 8, true);
        }
      }
    } else if (screenId == 11) {
      // The pause menu is held back in fight phases 19, 85 and 20.
      if (softRightPressed && battle.phase != 19 && battle.phase != 85 && battle.phase != 20) {
        clearInput();
        openPauseMenu();
        return;
      }
      if (battle.handleInput(keyLeft, keyRight, upPressed, downPressed, firePressed | key5Pressed, softLeftPressed)) {
        clearInput();
      }
      // Results 0 and 9 mean the fight goes on.
      if (battle.result != 0 && battle.result != 9) {
        frameTick = 0;
        screenId = 51;
      }
    } else if (screenId == 19) {
      moveSelection();
      // Soft-right picks the first item, which resumes the game.
      if (softRightPressed) {
        clearInput();
        selectedItem = 0;
        firePressed = true;
      }
      if (softLeftPressed || firePressed || key5Pressed) {
        clearInput();
        switch (menuIds[selectedItem]) {
          // Sound cycles through three states: on with music, mode 2 (music stopped, a sound
          // played), and off.
          case 6:
            if (!soundOn) {
              soundOn = true;
              this.soundMode = 1;
              playEffect(stage == 44 ? 4 : fightKind != 7 && fightKind != 9 ? 5 : 6);
            } else if (this.soundMode == 1) {
              stopEffect();
              this.soundMode = 2;
              playSound(8);
            } else {
              soundOn = false;
              this.soundMode = 1;
            }
            // The sound state is stored in packedValues[3]. Labels 12, 13 and 14 show on, the second
            // state, and off.
            packedValues[3] = this.soundMode;
            setItemLabel(selectedItem, new StringBuffer().append(getMessage(11)).append(": ")
                .append(getMessage(soundOn ? this.soundMode == 1 ? 12 : 13 : 14)).toString());
            break;
          case 8:
            // Quitting a fight asks first: outside the campaign message 150 is cut at its
            // backslash. Quitting the map sets bit 20 of pendingFlags and lets showNextHint handle
            // it.
            if (stage == 11) {
              int nextScreen;
              if (gameMode == 49 && campaignMode) {
                selectedMenuIndex = level / 10 - 4;
                nextScreen = 49;
              } else {
                selectedMenuIndex = gameMode == 35 ? 35 : 12;
                nextScreen = 8;
              }
              String text = getMessage(150);
              // The text skips the message's first character.
              showText(text.substring(1, gameMode == 33 ? text.length() : text.indexOf(92)), getMessage(1), getMessage(2), nextScreen, 19, false);
            } else {
              screenId = 44;
              pendingFlags += 1 << 20;
              showNextHint();
            }
            break;
          case 11:
            setMessageCodes(menuAction != -1 ? 3 : gameMode == 49 && !campaignMode ? 129 : -1, 47, -1, false);
            playEffect(fightKind != 7 && fightKind != 9 ? 5 : 6);
            screenId = 11;
            break;
          case 14:
            setupScreen(14);
            break;
          case 44:
            setMessageCodes(!humanTurn ? -1 : gameMode == 49 ? 129 : 154, 47, -1, false);
            screenId = 44;
            break;
          case 51:
            showText(getMessage(205), getMessage(1), getMessage(2), 51, 19, false);
            break;
          default:
            break;
        }
      }
    } else if (screenId == 1) {
      // Step 0 reads the app properties, picks the language and sets first-run values.
      if (step == 0) {
        labelImage = loadImage("L2");
        String demo = midlet.getAppProperty("HO-Demo");
        altLabelEnabled = demo == null || demo.compareTo("3BG4DF5DR143") != 0;
        String langList;
        if ((langList = midlet.getAppProperty("HO-LangList")) != null && langList.length() != 0) {
          for (int i = 0; i < localeCodes.length; i++) {
            // Locales missing from HO-LangList are removed; locale 0 also survives when the list
            // contains "en-US".
            if (langList.indexOf(localeCodes[i]) == -1 && (i > 0 || langList.indexOf("en-US") == -1)) {
              localeCodes[i] = null;
            }
          }
        }
        String url;
        // Locale 0 without a URL property takes the code "en-US".
        if (localeCodes[0] != null && ((url = midlet.getAppProperty(new StringBuffer().append("HO-URL-")
            .append(localeCodes[0]).toString())) == null || url.length() == 0)) {
          localeCodes[0] = "en-US";
        }
        // packedValues[1] stays 0 until a language is chosen. Until then the first remaining locale
        // is used, or the array length if none remain.
        if (packedValues[1] == 0) {
          languageIndex = 0;
          if (localeCodes[languageIndex] == null) {
            languageIndex = 0;
            while (languageIndex < localeCodes.length && localeCodes[languageIndex] == null) {
              languageIndex++;
            }
          }
        } else {
          languageIndex = packedValues[2];
        }
        if (packedValues[0] == 0) {
          packedValues[0] = 1;
          // 1 << 30 is bit 30, the tipsOn flag read below, so tips start on.
          packedValues[8] = 1 << 30;
        }
        selectedMenuIndex = 12;
        // Bit 30 of packedValues[8] holds the tips setting.
        tipsOn = (packedValues[8] & 0x40000000) != 0;
      }
      if (step == 1) {
        loadResources();
      }
      if (step == 2) {
        loadMessages(true);
      }
      if (step == 3) {
        // Step 3 reads the colours and sets the margins used by every screen.
        menuIds = new int[25];
        DataReader reader = openData("C");
        screenColor = reader.readInt();
        frameColorTop = reader.readInt();
        separatorColor = reader.readInt();
        frameColorBottom = reader.readInt();
        backgroundColor = reader.readInt();
        accentColor = reader.readInt();
        borderColor = reader.readInt();
        selectionColor = reader.readInt();
        panelColor = reader.readInt();
        setMessageCodes(-1, -1, -1, false);
        topMargin = largeLineHeight + 16;
        bottomMargin = 18;
        marginX = 16;
      }
      if (step == 4) {
        // FPG holds stats for 25 kinds, 11 prices, a 16-entry matchup table, and 6 faction colours
        // with their tiers.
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
        factionColors = new int[6];
        tierCodes = new byte[6];
        for (int i = 0; i < 6; i++) {
          factionColors[i] = reader.readWord();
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
      // For example step 7 loads components 0 to 2, step 8 components 3 to 6 and step 9 components
      // 7 to 10.
      if (step == 7 || step == 8 || step == 9) {
        // Each of the three steps loads a third of the eleven components
        int from = 11 * (step - 7) / 3;
        int to = 11 * (step - 6) / 3;
        for (int component = from; component < to; component++) {
          DataReader reader;
          if ((reader = openData(new StringBuffer().append("W").append(component).toString())) != null) {
            subComponents[component] = new SubComponent(this, soundPlayer.readBytes(reader.data));
          }
        }
      }
      if (step == 10) {
        soundPlayer = null;
      }
      // Step 11 has no work; step 12 moves on to the logo.
      if (step == 12) {
        enterScreen(4);
      }
      step++;
    } else if (screenId == 2) {
      int previous = selectedItem;
      moveSelection();
      if (previous != selectedItem) {
        int labelIndex = (menuIds[selectedItem] << 2) + 2;
        leftText = labels[labelIndex];
        if (savedLanguage != -1) {
          rightText = labels[labelIndex + 1];
        }
      }
      if (softLeftPressed || firePressed || key5Pressed) {
        inTransition = true;
        // The chosen language is stored and saved, and the messages are reloaded in it.
        languageIndex = menuIds[selectedItem];
        packedValues[1] = 1;
        packedValues[2] = languageIndex;
        applyChanges();
        loadMessages(false);
        // savedLanguage -1 marks the first language choice at start-up. Otherwise a soft-right press is
        // faked so the block below returns to options.
        if (savedLanguage == -1) {
          selectedMenuIndex = 12;
          enterScreen(6);
        } else {
          softRightPressed = true;
        }
        savedLanguage = languageIndex;
      }
      if (savedLanguage != -1 && softRightPressed) {
        languageIndex = savedLanguage;
        selectedMenuIndex = 2;
        inTransition = true;
        enterScreen(9);
      }
    } else if (screenId == 3) {
      gauge.update();
      if (frameTick > 50) {
        savedLanguage = -1;
        int count = 0;
        for (int i = 0; i < localeCodes.length; i++) {
          if (localeCodes[i] != null) {
            count++;
          }
        }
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
      // Screen 6 answers the sound question; screen 5 waits for any key before the main menu.
      if (softRightPressed | softLeftPressed | key5Pressed | firePressed) {
        // Soft-right or fire leaves soundOn false; soft-left or 5 alone sets it true.
        soundOn = !(softRightPressed | firePressed);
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
      // Screen 62 loads the map in seven steps, one per frame, then enters the map.
      if (step == 0) {
        mapSheet = new BorderPainter(this);
        mapSheet.addImage("MAP", loadImage("MAP"));
        mapWidth = mapSheet.getFrameWidth(0);
        mapHeight = mapSheet.getFrameHeight(0);
      }
      if (step == 1) {
        hintImage = loadImage("YY");
        panelImage = loadImage("PT");
      }
      if (step == 2) {
        unitSheet = new BorderPainter(this);
        unitSheet.addImage("UT", loadImage("UT"));
      }
      if (step == 3) {
        buildingSheet = new BorderPainter(this);
        buildingSheet.addImage("BU", loadImage("BU"));
      }
      if (step == 4) {
        if (phase != 8) {
          iconImage = loadImage("BSSM");
        }
        tabImage = loadImage("BS");
        scrollImage = loadImage("MB");
        tabImageSelected = loadImage("TB");
      }
      if (step == 5) {
        flagSheet = loadImage("FL");
        titleImage = loadImage("MAPB");
        cursorImage = loadImage("MCUR");
      }
      if (step == 6) {
        enterScreen(44);
      }
      step++;
    } else if (screenId == 44) {
      // phase 10 delays opening the panel by four frames, then restores the previous phase
      // from previousPhase.
      if (phase == 10 && frameTick > 4) {
        phase = previousPhase;
        setupPanel(selectedMenuIndex);
        if (gameMode == 49 && lessonStep == 0) {
          showMessage(42, null, null, false);
        }
        return;
      }
      int redrawGround = 0;
      int oldScrollX = mapOffsetX;
      int oldScrollY = mapOffsetY;
      // Phase 8 drops one ball per non-zero die onto the castle. Frames that are multiples of 8
      // move the falling ball; a landing skips zero dice and starts a seven-frame pause before the
      // next ball.
      if (phase == 8) {
        if (firePressed | key5Pressed) {
          clearInput();
          // Fire skips to the end: a value past all balls ends the drop on the next step.
          animFrame = 8 * rolls.length + 1;
        }
        if (animFrame % 8 == 0) {
          spriteY += (screenHeight >> 4) + (screenHeight >> 5);
          if (spriteY > mapOffsetY + yPositions[castleNodes[playerSide] & 0xff] - buildingSheet.getFrameHeight(11)) {
            playSound(8);
            while (animFrame / 8 + 1 < rolls.length && rolls[animFrame / 8 + 1] == 0) {
              animFrame += 8;
            }
            animFrame++;
            spriteY = -iconImage.getHeight() / 7;
          }
        } else {
          animFrame++;
          // After the last ball the drop ends, the gold blinks, and play returns to phase 0.
          if (animFrame >= 8 * rolls.length) {
            animFrame = 0;
            iconImage = loadImage("BSSM");
            phase = 0;
            blinkTick = 24;
            rolls = null;
          }
        }
      } else if (changeAmounts != null) {
        // The bonus animation lasts 20 + (n - 1) * 12 + 6 steps, for example 50 for three slots.
        // It advances half as fast on a human turn.
        animFrame += !humanTurn ? 2 : 1;
        if (animFrame >= 20 + (changeAmounts.length - 1) * 12 + 6) {
          changeAmounts = null;
          changeEntries = null;
          if (phase == 9) {
            phase = 0;
            showNextHint();
          }
          return;
        }
      }
      // Phases 6 and 7 only wait out their timer (handled further down).
      if (phase != 6 && phase != 7) {
        if (phase <= 1) {
          if (pendingFlags != 0 && changeAmounts == null) {
            showNextHint();
          }
          int oldX = pointerX;
          int oldY = pointerY;
          int confirmFaked = 0;
          if (humanTurn) {
            // In the tutorial the cursor is moved by script and confirms by itself once it rests
            // on the lesson's cell.
            if (gameMode == 49 && lessonStep != 4) {
              if (lessonStep != 4) {
                int fakeConfirm = 0;
                if (level == 10) {
                  if (lessonStep == 0) {
                    if (settleCursor(12)) {
                      fakeConfirm = 1;
                    }
                  } else if (lessonStep == 3 && settleCursor(lastSlot)) {
                    fakeConfirm = 1;
                  }
                } else if (level == 20 || level == 30 || level == 40) {
                  if (lessonStep == 1) {
                    if (settleCursor(level != 20 && level == 30 ? 19 : 17)) {
                      // At 50 ticks on the cell the script confirms; past 75 a hint message shows
                      // instead.
                      if (waitTicks == 50) {
                        fakeConfirm = 1;
                      } else if (waitTicks > 75) {
                        showMessage(31 + level + 3, null, null, false);
                      }
                    }
                  } else if (lessonStep == 3 && settleCursor(level == 20 ? 18 : level == 30 ? 16 : 20)) {
                    fakeConfirm = 1;
                    waitTicks = 0;
                  }
                }
                if (fakeConfirm != 0) {
                  clearInput();
                  confirmFaked = 1;
                  key5Pressed = true;
                }
              }
            } else {
              // Holding the scroll key opens the overview (phase 5).
              if (scrollKeyHeld && phase <= 1) {
                previousPhase = phase;
                phase = 5;
                hoverUnit = -1;
                clearInput();
                scrollKeyHeld = true;
              }
              if (keyLeft | key4Pressed | upLeftPressed | downLeftPressed) {
                pointerX -= 4;
              }
              if (keyRight | key6Pressed | upRightPressed | downRightPressed) {
                pointerX += 4;
              }
              if (upPressed | key2Pressed | upLeftPressed | upRightPressed) {
                pointerY -= 4;
              }
              if (downPressed | key8Pressed | downLeftPressed | downRightPressed) {
                pointerY += 4;
              }
            }
            // Near an edge the map scrolls 8 pixels; the cursor stays put until the offset passes
            // 0 and is kept on screen.
            if (pointerX < oldX) {
              if (pointerX < 32) {
                mapOffsetX += 8;
                if (mapOffsetX < 0) {
                  pointerX = oldX;
                }
                if (pointerX < 0) {
                  pointerX = 0;
                }
              }
            } else if (pointerX > oldX && pointerX > screenWidth - 64) {
              mapOffsetX -= 8;
              if (mapOffsetX > -(mapWidth - screenWidth)) {
                pointerX = oldX;
              }
              if (pointerX >= screenWidth - 4) {
                pointerX = screenWidth - 4 - 1;
              }
            }
            if (pointerY < oldY) {
              if (pointerY < 32) {
                mapOffsetY += 8;
                if (mapOffsetY < 0) {
                  pointerY = oldY;
                }
                if (pointerY < 0) {
                  pointerY = 0;
                }
              }
            } else if (pointerY > oldY && pointerY > screenHeight - 64) {
              mapOffsetY -= 8;
              if (mapOffsetY > -(mapHeight - screenHeight)) {
                pointerY = oldY;
              }
              if (pointerY >= screenHeight - 4) {
                pointerY = screenHeight - 4 - 1;
              }
            }
            // The cell under the cursor and the card under it are found again whenever something
            // moved, and during the first 25 frames.
            if (phase != 5
                && (pointerX != oldX || pointerY != oldY || mapOffsetX != oldScrollX || mapOffsetY != oldScrollY || frameTick <= 25)) {
              int mapX = pointerX - mapOffsetX;
              int mapY = pointerY - mapOffsetY;
              focusNode = -1;
              hoverUnit = -1;
              int findFocus = 1;
              int findHover = 1;
              // On this screen itemXs, itemYs, itemX2s and itemY2s hold per-node bounding
              // boxes, used as a quick test before mapSheet.contains. The scan stops once both the
              // focus and the hover node are found.
              for (byte node = 0; node < 41 && (findFocus | findHover) != 0; node++) {
                if (findFocus != 0 && mapX <= itemX2s[node] && mapY <= itemY2s[node] && mapX >= itemXs[node] && mapY >= itemYs[node]
                    && mapSheet.contains(node, mapX, mapY)) {
                  focusNode = node;
                  findFocus = 0;
                }
                if (findHover != 0 && cards[node] != null) {
                  // A card's hit box is its sprite: centred on the cell point horizontally and
                  // standing above it.
                  int half = unitSheet.getFrameWidth(cards[node].kind - 6) >> 1;
                  if (mapX >= xPositions[node] - half && mapX < xPositions[node] + half
                      && mapY >= yPositions[node] - unitSheet.getFrameHeight(cards[node].kind - 6) && mapY < yPositions[node]) {
                    hoverUnit = node;
                    findHover = 0;
                  }
                }
              }
            }
            // In mode 49 map input acts only on soft-left, at lesson step 4, or when a press was
            // faked above.
            if (phase != 3 && (gameMode != 49 || softLeftPressed || lessonStep == 4 || confirmFaked != 0)) {
              if (key5Pressed | firePressed) {
                clearInput();
                if (phase == 0) {
                  // Fire on an own ready card lists its targets (phase 1).
                  if (hoverUnit != -1 && cards[hoverUnit].owner == playerSide) {
                    if (cards[hoverUnit].moveState == 0) {
                      targetNodes = pickTargets(hoverUnit, false, cards[hoverUnit]);
                      phase = 1;
                      if (confirmFaked != 0 && lessonStep == 20) {
                        lastSlot = 18;
                      }
                    }
                  } else if (focusNode != -1 && nodeOwners[focusNode] == playerSide && typeCodes[focusNode] == 11 && nodeOwners[focusNode] == playerSide
                      && (gameMode != 49 || level == 10)) {
                    clearInput();
                    lastIndex = focusNode;
                    previousPhase = phase;
                    selectedMenuIndex = 43;
                    phase = 10;
                    frameTick = 0;
                    setMessageCodes(-1, -1, 8, true);
                    return;
                  }
                } else if (phase == 1) {
                  // In phase 1, fire picks a target; on the map stage (not recruiting) the phase
                  // returns to 0 first.
                  if (stage == 44) {
                    phase = 0;
                  }
                  if (focusNode != -1) {
                    for (int targetIndex = 0; targetIndex < targetNodes.length; targetIndex++) {
                      if (focusNode == targetNodes[targetIndex]) {
                        lastSlot = targetNodes[targetIndex];
                        if (stage == 44) {
                          selectedCard = cards[lastIndex];
                        }
                        // A target holding an own card asks first: a merge confirm (25) when
                        // checkMerge allows it, or a notice (26) from one of the two halves of
                        // message 158.
                        if (cards[lastSlot] != null && cards[lastSlot].owner == playerSide) {
                          int mergeResult;
                          String text;
                          if ((mergeResult = cards[lastSlot].checkMerge(selectedCard)) == 0) {
                            menuAction = 25;
                            text = getMessage(125);
                          } else {
                            menuAction = 26;
                            String choicesText;
                            int starIndex = (choicesText = getMessage(158)).indexOf(42);
                            if (mergeResult == 1) {
                              text = choicesText.substring(0, starIndex);
                            } else {
                              text = choicesText.substring(starIndex + 1);
                            }
                          }
                          showMessage(menuAction, null, text, menuAction == 25);
                        }
                        // Without a dialog, the move starts at once; a recruit move is a purchase.
                        if (phase != 3) {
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
                  updateTurnOptions();
                  if ((turnOptions & 1) == 0) {
                    text = text.substring(0, text.indexOf(92));
                  }
                  showMessage(22, null, text, true);
                }
              } else if (infoKeyPressed && (hoverUnit != -1 || focusNode != -1 && typeCodes[focusNode] != -1)) {
                infoKeyPressed = false;
                previousPhase = phase;
                selectedMenuIndex = 44;
                phase = 10;
                frameTick = 0;
                setMessageCodes(-1, -1, 8, true);
              }
            }
          } else if (--waitTicks < 0 && changeAmounts == null) {
            // Computer-controlled side takes its turn
            waitTicks = 2;
            int[] strengths = new int[4];
            int[] totals = new int[4];
            for (byte node = 0; node < 41; node++) {
              if (cards[node] != null && cards[node].owner != -1) {
                totals[cards[node].owner] += cards[node].count;
                // Each side's unit count and total strength are summed over its cards.
                strengths[cards[node].owner] += cards[node].getStrength();
              }
            }
            // rank is 1 plus the number of sides that are strictly stronger. rank == 1 means no
            // side outranks this one; ties do not count.
            int rank = 1;
            for (byte side = 0; side < 4; side++) {
              if (strengths[side] > strengths[playerSide]) {
                rank++;
              }
            }
            // castleNodes packs up to three start nodes, one per byte with the lowest byte first.
            // The count comes from the magnitude: below 256 means one node, below 65536 means two,
            // otherwise three.
            int bestStart = castleNodes[playerSide] & 0xff;
            int startCount = castleNodes[playerSide] < 256 ? 1 : castleNodes[playerSide] < 65536 ? 2 : 3;
            int bestScore = -1;
            for (int startIndex = 0; startIndex < startCount; startIndex++) {
              int start = castleNodes[playerSide] >> (startIndex << 3) & 0xff;
              int score = 0;
              for (int node = 0; node < 41; node++) {
                if (cards[node] != null && cards[node].owner != playerSide && cards[node].owner != -1) {
                  int dist;
                  if ((dist = distance(start, node)) == 0) {
                    dist = 1;
                  }
                  // Enemy cards near the start weigh by strength over distance, farther ones by
                  // 1280 over distance; for example strength 10 at distance 2 adds 10 * 256 / 2 =
                  // 1280.
                  score += (dist <= 7 ? cards[node].getStrength() << 8 : 1280) / dist;
                }
              }
              // Ties between starts are broken at random.
              if (score > bestScore || score == bestScore && nextRandom(100) < 50) {
                bestStart = start;
                bestScore = score;
              }
            }
            int bestScoreShift = bestScore >> 8;
            byte[] neighbors = pickTargets(bestStart, true, null);
            int ownNearby = 0;
            for (int neighborIndex = 0; neighborIndex < neighbors.length; neighborIndex++) {
              if (cards[neighbors[neighborIndex]] != null && cards[neighbors[neighborIndex]].owner == playerSide) {
                ownNearby += cards[neighbors[neighborIndex]].getStrength();
              }
            }
            int chosenKind = 25;
            // 39 times in 100 the side skips recruiting and goes straight to moving.
            if (pendingFlags == 0 && nextRandom(100) > 60 && changeAmounts == null) {
              phase = 1;
              waitTicks = 0;
            }
            if (phase == 0) {
              int[] typeTotals = new int[11];
              for (int node = 0; node < 41; node++) {
                if (cards[node] != null && cards[node].owner == playerSide) {
                  for (int unit = 0; unit < cards[node].unitTypes.length; unit++) {
                    int typeIndex;
                    if ((typeIndex = cards[node].unitTypes[unit] - 14) >= 0) {
                      typeTotals[typeIndex] += cards[node].unitCounts[unit];
                    }
                  }
                }
              }
              int bestValue = -1;
              byte bestCount = -1;
              int bestType = -1;
              // For each kind, the largest affordable count that still has a place to go is found
              // by shrinking the stack one unit at a time.
              for (int typeIndex = 0; typeIndex < 11; typeIndex++) {
                int cap = maxAffordable(typeIndex);
                int found = 0;
                if (cap > 0) {
                  selectedCard = new Card(typeIndex + 14, cap, playerSide);
                  do {
                    targetNodes = pickTargets(bestStart, true, selectedCard);
                    if (targetNodes.length > 0) {
                      found = 1;
                      break;
                    }
                  } while (!selectedCard.removeUnit(typeIndex + 14, null));
                }
                if (found != 0) {
                  byte total = selectedCard.count;
                  int value;
                  // A kind's value is its strength / 12, halved when the side already owns more of
                  // it than of the best kind so far.
                  if ((value = selectedCard.getStrength() / 12 >> (bestType != -1 && typeTotals[typeIndex] > typeTotals[bestType] ? 1 : 0)) > bestValue
                      || value == bestValue && nextRandom(100) < 60) {
                    bestType = typeIndex;
                    bestValue = value;
                    bestCount = total;
                  }
                }
              }
              chosenKind = -1;
              // A kind is bought when it is among the stronger ones (4 and up), when the side is
              // threatened or behind, early in the game, or when its army is small.
              if (bestType != -1 && (bestType >= 4 || bestScoreShift >= rankScores[codeMap[playerSide]] << 4 || rank != 1
                  || ownNearby == 0 && bestScoreShift <= rankScores[codeMap[playerSide]] << 1
                  || bestScoreShift > (rankScores[codeMap[playerSide]] << 1) + ownNearby && strengths[playerSide] < 3000 || level < 3
                  || bestValue > 240 && totals[playerSide] < 50 || totals[playerSide] < 10
                  || rank == 4 && bestType > 4 && strengths[playerSide] < 5000)) {
                chosenKind = bestType + 14;
              }
              if (chosenKind != -1) {
                int size = bestCount;
                if (bestCount > 1) {
                  // The stack size becomes a random value from 1 to bestCount.
                  size -= nextRandom(size);
                }
                selectedCard = new Card(chosenKind, size, playerSide);
                byte pick = -1;
                targetNodes = pickTargets(bestStart, true, selectedCard);
                byte targetIndex = 0;
                // The first target holding a beatable or side card is chosen, unless the start
                // cell itself is a better place.
                while (targetIndex < targetNodes.length) {
                  if (cards[targetNodes[targetIndex]] == null || cards[targetNodes[targetIndex]].owner == playerSide) {
                    targetIndex++;
                    continue;
                  }
                  int power = selectedCard.getStrength();
                  if (cards[targetNodes[targetIndex]].owner != -1 || power > cards[targetNodes[targetIndex]].getStrength()) {
                    if (targetNodes[0] == bestStart && cards[targetNodes[0]] != null) {
                      pick = 0;
                    } else if (cards[bestStart] == null || cards[bestStart].getStrength() < power) {
                      pick = targetIndex;
                    }
                  }
                  break;
                }
                // Otherwise the candidate scoring lowest in each of the three bestScores
                // categories is kept, and one of those is chosen.
                if (pick == -1) {
                  byte[] bestIndex = new byte[3];
                  int[] bestDistance = new int[3];
                  for (byte slot = 0; slot <= 2; slot++) {
                    bestDistance[slot] = 82;
                    bestIndex[slot] = -1;
                  }
                  for (byte candidate = 0; candidate < targetNodes.length; candidate++) {
                    assignSlots(targetNodes[candidate]);
                    for (byte slot = 0; slot <= 2; slot++) {
                      if (bestScores[slot] < bestDistance[slot]) {
                        bestDistance[slot] = bestScores[slot];
                        bestIndex[slot] = candidate;
                      }
                    }
                  }
                  if (bestIndex[2] != -1 && bestDistance[2] <= bestDistance[0]) {
                    pick = bestIndex[2];
                  } else if (bestIndex[0] != -1 && cards[targetNodes[bestIndex[0]]] == null) {
                    pick = bestIndex[0];
                  } else {
                    pick = bestIndex[1];
                  }
                }
                byte target = targetNodes[pick];
                // Attacks and entries into building types 4 to 9 take the full stack.
                if (size < bestCount && (cards[target] != null && cards[target].owner != playerSide
                    || cards[target] == null && typeCodes[target] >= 4 && typeCodes[target] <= 9)) {
                  selectedCard = new Card(chosenKind, bestCount, playerSide);
                }
                startMove((byte) bestStart, target, true);
              } else {
                // Nothing to buy: the side moves its cards instead from the next frame.
                selectedCard = null;
                waitTicks = -1;
                phase = 1;
              }
            }
            if (phase == 1) {
              byte choice = -1;
              byte node = 0;
              while (true) {
                if (node < 41) {
                  // Only the side's ready cards move; each frame moves at most one.
                  if (cards[node] == null || cards[node].owner != playerSide || cards[node].moveState != 0) {
                    node++;
                    continue;
                  }
                  choice = -1;
                  targetNodes = pickTargets(node, false, cards[node]);
                  if (targetNodes.length <= 0) {
                    node++;
                    continue;
                  }
                  assignSlots(node);
                  // A card aiming at bestSlots[3] drops that aim while the threat score stays low.
                  if (cards[node].targetSlot == bestSlots[3] && bestScoreShift < (rankScores[codeMap[playerSide]] >> 1) / 7) {
                    cards[node].targetSlot = -1;
                  }
                  int power = cards[node].getStrength() * 120;
                  for (byte targetIndex = 0; targetIndex < targetNodes.length; targetIndex++) {
                    // The last target holding a weaker enemy card is attacked directly.
                    if (cards[targetNodes[targetIndex]] != null && cards[targetNodes[targetIndex]].owner != playerSide
                        && (cards[node].targetSlot != bestSlots[1] || cards[node].targetSlot == targetNodes[targetIndex])
                        && power > cards[targetNodes[targetIndex]].getStrength()) {
                      choice = targetIndex;
                    }
                  }
                  // A strong idle card near a threatened start moves to defend it.
                  if (choice == -1 && bestScoreShift > rankScores[codeMap[playerSide]] && power > ownNearby
                      && (cards[bestStart] == null || cards[node].checkMerge(cards[bestStart]) == 0)) {
                    cards[node].targetSlot = (byte) bestStart;
                  }
                  // Cards without a building aim choose one from the bestSlots categories by
                  // strength, distance and threat.
                  if (cards[node].targetSlot == -1 || typeCodes[cards[node].targetSlot] != bestSlots[4] && typeCodes[cards[node].targetSlot] != bestSlots[1]) {
                    if (power <= rankScores[nodeOwners[bestSlots[1]]] * 50 && bestScores[1] > 7) {
                      if (bestSlots[4] != -1 && bestScores[0] * 150 > bestScores[4] * 100) {
                        int slotIndex;
                        for (slotIndex = 0; slotIndex < 8 && typeCodes[bestSlots[4]] != slotTypes[slotIndex]; slotIndex++) {
                        }
                        if (power > rankScores[slotIndex] * 80) {
                          cards[node].targetSlot = bestSlots[4];
                        }
                      }
                    } else {
                      cards[node].targetSlot = bestSlots[1];
                    }
                    if (cards[node].targetSlot == -1) {
                      if (bestSlots[0] != -1 && bestScores[0] <= 7 << (strengths[playerSide] > strengths[cards[bestSlots[0]].owner] ? 1 : 0)) {
                        if (power > cards[bestSlots[0]].getStrength() * 100) {
                          cards[node].targetSlot = bestSlots[0];
                        } else {
                          int dist;
                          int predictedDist = dist = distance(bestSlots[0], bestSlots[3]);
                          if (cards[bestSlots[0]].moveState != 50) {
                            predictedDist = distance(bestSlots[0] + cards[bestSlots[0]].moveState, bestSlots[3]);
                          }
                          if (dist < 7 && dist <= predictedDist) {
                            cards[node].targetSlot = bestSlots[3];
                          }
                        }
                      }
                      if (cards[node].targetSlot == -1) {
                        if (bestSlots[5] != -1 && totals[playerSide] > 10) {
                          cards[node].targetSlot = bestSlots[5];
                        } else {
                          cards[node].targetSlot = bestSlots[2];
                        }
                      }
                    }
                  }
                  // A card whose aim is its own cell stays and counts as moved.
                  if (cards[node].targetSlot == node) {
                    cards[node].moveState = 50;
                    cards[node].targetSlot = -1;
                    node++;
                    continue;
                  }
                  if (cards[node].targetSlot == -1) {
                    node++;
                    continue;
                  }
                  // With no direct attack, the step is the target closest to the aim.
                  if (choice == -1) {
                    bestScores[0] = 82;
                    for (byte targetIndex = 0; targetIndex < targetNodes.length; targetIndex++) {
                      int dist;
                      if ((dist = distance(cards[node].targetSlot, targetNodes[targetIndex])) < bestScores[0]) {
                        bestScores[0] = dist;
                        choice = targetIndex;
                      }
                    }
                  }
                  selectedCard = cards[node];
                  startMove(node, targetNodes[choice], false);
                }
                // No card moved: after a random jump to moving the side goes back to recruiting,
                // otherwise its turn ends.
                if (choice == -1) {
                  if (chosenKind == 25) {
                    phase = 0;
                    break;
                  }
                  endTurn();
                  return;
                }
                break;
              }
            }
          }
        } else if (phase == 2) {
          if (animTick <= -2) {
            if (animTick == -2) {
              // The tolerance is half a step plus one, so the sprite counts as arrived within half
              // a step.
              int toleranceX = (textX > 0 ? 1 : -1) * (textX >> 1) + 1;
              int toleranceY = (scrollY > 0 ? 1 : -1) * (scrollY >> 1) + 1;
              if (spriteX <= (xPositions[lastSlot] << 8) + toleranceX && spriteX >= (xPositions[lastSlot] << 8) - toleranceX && spriteY <= (yPositions[lastSlot] << 8) + toleranceY
                  && spriteY >= (yPositions[lastSlot] << 8) - toleranceY) {
                spriteX = xPositions[lastSlot] << 8;
                spriteY = yPositions[lastSlot] << 8;
                animTick = 20;
                if (stage == 43) {
                  selectedIndex = selectedCard.kind - 14;
                }
                // On an empty cell without a building, an own castle, a type-10 cell, or any cell
                // in the tutorial, the card settles and takes ownership.
                if (cards[lastSlot] == null && (typeCodes[lastSlot] == -1 || typeCodes[lastSlot] == 11 && nodeOwners[lastSlot] == playerSide
                    || typeCodes[lastSlot] == 10 || gameMode == 49)) {
                  cards[lastSlot] = selectedCard;
                  selectedCard = null;
                  nodeOwners[lastSlot] = cards[lastSlot].owner;
                  lastSeamX = 1000000;
                  redrawGround = 1;
                } else if (typeCodes[lastSlot] == 0 && typeCodes[lastSlot] == 0) {
                  int lostUnit = -1;
                  for (int unit = 0; unit < selectedCard.unitTypes.length; unit++) {
                    if (selectedCard.unitTypes[unit] == 24) {
                      lostUnit = unit;
                      break;
                    }
                  }
                  if (lostUnit != -1) {
                    byte lost = selectedCard.unitCounts[lostUnit];
                    for (int removed = 0; removed < lost; removed++) {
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
                  // An own card already on the cell means a merge after a pause: 12 frames when
                  // the card stayed, none after a real move.
                  animTick = lastIndex == lastSlot ? -3 : -15;
                }
              } else {
                if (spriteX > (xPositions[lastSlot] << 8) + toleranceX || spriteX < (xPositions[lastSlot] << 8) - toleranceX) {
                  spriteX += textX;
                }
                if (spriteY > (yPositions[lastSlot] << 8) + toleranceY || spriteY < (yPositions[lastSlot] << 8) - toleranceY) {
                  spriteY += scrollY;
                }
              }
            } else {
              animTick--;
              if (animTick <= -15) {
                int pointsChange = cards[lastSlot].merge(selectedCard);
                cards[lastSlot].adjust(pointsChange, lastSlot);
                selectedCard = null;
                animTick = 20;
              }
            }
          } else {
            // After arriving the card waits 20 frames, skipped while popups play.
            if (changeAmounts == null) {
              animTick--;
            } else {
              animTick = 0;
            }
            if (animTick <= -1) {
              previousPhase = 0;
              int flags = packedValues[12];
              softKeysShown = true;
              if (selectedCard != null || gameMode == 49) {
                stage = 44;
              }
              if (selectedCard == null) {
                if (gameMode == 49) {
                  if (lessonStep == 4) {
                    lessonStep = 5;
                  } else {
                    if (level == 20) {
                      cards[lastSlot].moveState = 0;
                    } else if (level == 30) {
                      int kind = 14 + nextRandom(11);
                      cards[19] = new Card(kind, 1, 1);
                      cards[19].merge(new Card(6, 1, -1));
                      lastSeamX = 1000000;
                      scrollGround();
                    }
                    lessonStep = 4;
                  }
                  // Message id is 31 + level + lessonStep, for example level 20 at lesson step 4
                  // gives 55.
                  showMessage(31 + level + lessonStep, null, null, false);
                } else if (typeCodes[lastSlot] == 10 && cards[lastSlot].moveState != 50) {
                  addValueChange(playerSide, 100, 1, 1, lastSlot);
                }
                if (stage == 43) {
                  // After a purchase the recruit panel reopens while the player can still afford
                  // units.
                  if ((turnOptions & 2) != 0) {
                    setupPanel(43);
                    animState = 1001001;
                  } else {
                    stage = 44;
                    setMessageCodes(!humanTurn ? -1 : gameMode == 49 ? 129 : 154, 47, -1, false);
                  }
                }
              } else if (cards[lastSlot] != null) {
                playSound(5);
                if (gameMode != 49) {
                  // An enemy card means a fight: computer against computer, or with bit 2 of
                  // packedValues[6] set, it starts without a dialog.
                  if (!humanTurn && (cards[lastSlot].owner == -1 || sideCodes[cards[lastSlot].owner] == 0)) {
                    startAction(27);
                    return;
                  }
                  if ((packedValues[6] & 4) != 0) {
                    startAction(27);
                    return;
                  }
                  showMessage(27, getMessage(199), buildTooltip(27, true), false);
                } else {
                  if (lessonStep == 4) {
                    lessonStep = 5;
                  } else {
                    lessonStep = 4;
                    cards[17] = new Card(17, 1, 1);
                  }
                  showMessage(31 + level + lessonStep, null, null, false);
                }
              } else if (typeCodes[lastSlot] == 11) {
                // A castle starts the castle fight the same way.
                playSound(5);
                if (!humanTurn && sideCodes[nodeOwners[lastSlot]] == 0) {
                  startAction(111);
                  return;
                }
                if ((packedValues[6] & 4) != 0) {
                  startAction(111);
                  return;
                }
                showMessage(111, getMessage(199), buildTooltip(111, true), false);
              } else if (typeCodes[lastSlot] != -1) {
                String name;
                // Any other building shows its dialog: name from message 95 + type, text from 160
                // + type.
                String title = (name = getMessage(95 + typeCodes[lastSlot])).substring(0, name.indexOf(42));
                String text = getMessage(160 + typeCodes[lastSlot]);
                boolean confirm = false;
                int unvisited = 0;
                boolean withHint = false;
                int messageId = 100 + typeCodes[lastSlot];
                int bonusId = -1;
                switch (typeCodes[lastSlot]) {
                  case 0:
                  case 2:
                    confirm = true;
                  default:
                    for (int type = 0; type < 8; type++) {
                      if (slotTypes[type] == typeCodes[lastSlot]) {
                        // Bit type of packedValues[12] set means this slot type was already visited.
                        if ((unvisited = (flags & 1 << type) == 0 ? 1 : 0) == 0) {
                          if (selectedCard.kind >= 14) {
                            bonusId = type + 6;
                          }
                          if (humanTurn) {
                            if ((packedValues[6] & 4) == 0) {
                              withHint = true;
                            }
                          }
                        }
                        break;
                      }
                    }
                    break;
                  case 1:
                    // Building type 1 needs 2000 gold, else message 24 is shown.
                    if (gold[playerSide] < 2000) {
                      messageId = 24;
                      unvisited = 1;
                      break;
                    }
                    confirm = true;
                    break;
                }
                int star;
                // The text has two halves split at '*'; for building type 8 the first half is
                // split again at '/' by bit 8.
                if ((star = text.indexOf(42)) != -1) {
                  if (unvisited != 0) {
                    text = text.substring(star + 1);
                    if (typeCodes[lastSlot] == 8) {
                      int slash = text.indexOf(47);
                      if ((flags & 0x100) == 0) {
                        text = text.substring(slash + 1);
                      } else {
                        text = text.substring(0, slash);
                      }
                    }
                  } else {
                    text = text.substring(0, star);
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
              if (phase == 2) {
                phase = 0;
              }
            }
          }
        }
      } else if (frameTick >= 24) {
        // Phases 6 and 7 end after 24 frames and restore the previous phase.
        phase = previousPhase;
        previousPhase = 0;
        if (phase == 6) {
          battleUnit = null;
        }
        // With events pending, the view returns to the castle.
        if (pendingFlags != 0 && pendingFlags != 1 << 21) {
          int start = castleNodes[playerSide] & 0xff;
          // Scroll offsets are negative map positions. For node x = 200 on a 176-wide screen,
          // mapOffsetX = -(200 - 88) = -112.
          mapOffsetX = -(xPositions[start] - (screenWidth >> 1));
          mapOffsetY = -(yPositions[start] - (screenHeight >> 1));
          lastSeamX = 1000000;
          clampScroll();
        }
      }
      if (phase == 3) {
        int close = menuAction == -1 ? 1 : 0;
        boolean accepted = false;
        boolean declined = false;
        // In the tutorial, dialogs other than the goal close by themselves after 25 frames.
        if (gameMode == 49 && (menuAction < 29 || menuAction >= 100) && lessonStep != 4 && menuAction != 20) {
          if (++waitTicks > 25) {
            accepted = true;
            waitTicks = 0;
          }
        } else if (!humanTurn && menuAction != 20 && menuAction != 27 && menuAction != 111) {
          switch (menuAction) {
            case 25:
              accepted = cards[lastSlot].checkMerge(selectedCard) == 0;
              break;
            case 101:
              {
                int allowed;
                if ((packedValues[12] & 1 << 10 + playerSide) != 0) {
                  if ((packedValues[14] >> (playerSide << 3) & 0xff) >= 2) {
                    allowed = 0;
                  } else {
                    allowed = 1;
                  }
                } else {
                  allowed = 1;
                }
                if (allowed != 0) {
                  // The paid option costs 3000, 4000 or 6000 by tier code 3, 2 or other.
                  int price = tierCodes[codeMap[playerSide]] == 3 ? 3 : tierCodes[codeMap[playerSide]] == 2 ? 4 : 6;
                  accepted = gold[playerSide] >= price * 1000;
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
            actionIcon = null;
            frameTick = 0;
          }
        }
        dialog: {
          if (accepted) {
            clearInput();
            // frameTick -1 restarts timing at 0 on the next frame.
            frameTick = -1;
            // Accepting an event consumes its pendingFlags bit.
            if (menuAction < 22 && menuAction != -1) {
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
                actionSucceeded = false;
                startAction(101);
                break;
              case 25:
                setMessageCodes(!humanTurn ? -1 : gameMode == 49 ? 129 : 154, 47, -1, false);
                startMove(lastIndex, lastSlot, stage == 43);
                break;
              case 26:
                if (stage == 44) {
                  previousPhase = 0;
                  targetNodes = null;
                } else {
                  previousPhase = 1;
                }
                close = 1;
                break;
              default:
                if (menuAction != -1 && (menuAction < 29 || menuAction >= 100)) {
                  // A building not guarded any more is taken without a fight; type 8 with bit 8
                  // set also pays 5000 once.
                  if (menuAction > 100 && menuAction < 110) {
                    int flags = packedValues[12];
                    int unvisited = 0;
                    for (int type = 0; type < 8; type++) {
                      if (slotTypes[type] == typeCodes[lastSlot]) {
                        unvisited = (flags & 1 << type) == 0 ? 1 : 0;
                        break;
                      }
                    }
                    if (unvisited != 0) {
                      cards[lastSlot] = selectedCard;
                      selectedCard = null;
                      nodeOwners[lastSlot] = cards[lastSlot].owner;
                      redrawGround = 1;
                      lastSeamX = 1000000;
                      close = 1;
                      if (menuAction == 108 && (flags & 0x100) != 0) {
                        packedValues[12] = flags - 256;
                        applyChanges();
                        addValueChange(playerSide, 5000, 1, 1, lastSlot);
                      }
                    }
                  } else if (menuAction == 19) {
                    int flags = packedValues[12];
                    int bit = 1 << 26 + playerSide;
                    if ((flags & bit) != 0) {
                      packedValues[12] = flags - bit;
                      close = 1;
                    }
                  }
                  if (close != 0) {
                    break;
                  }
                  // Accepting the paid option counts as success before the action starts.
                  actionSucceeded = menuAction == 101;
                  startAction(menuAction);
                  // startAction may move to another screen. Processing continues here only when
                  // still on screen 44 on a human turn.
                  if (screenId != 44 || !humanTurn) {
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
                  if (lessonStep == 5) {
                    // Advance the tutorial to its next stage
                    level += 10;
                    switch (level) {
                      case 10:
                        for (int entry = 0; entry < targetNodes.length; entry++) {
                          // Entries marked with +41 are reduced back to cell numbers before their
                          // owners are cleared.
                          nodeOwners[targetNodes[entry] - (targetNodes[entry] < 41 ? 0 : 41)] = -1;
                        }
                        targetNodes = null;
                        nodeOwners[castleNodes[1]] = playerSide;
                        showMessage(30, getMessage(171), getMessage(188), false);
                        break;
                      case 20:
                        {
                          byte[] nodes = pickTargets(12, false, null);
                          cards[12] = null;
                          for (int entry = 0; entry < nodes.length; entry++) {
                            nodeOwners[nodes[entry]] = -1;
                            cards[nodes[entry]] = null;
                          }
                          cards[17] = new Card(14 + nextRandom(11), 5, 1);
                          nodeOwners[17] = 1;
                          break;
                        }
                      case 30:
                        {
                          nodeOwners[17] = -1;
                          byte[] nodes = pickTargets(18, true, null);
                          for (int entry = 0; entry < nodes.length; entry++) {
                            nodeOwners[nodes[entry]] = -1;
                            cards[nodes[entry]] = null;
                          }
                          byte[] unitNodes = pickTargets(19, true, null);
                          for (int entry = 0; entry < unitNodes.length; entry++) {
                            int kind;
                            int size;
                            switch (unitNodes[entry]) {
                              case 16:
                                kind = 14 + nextRandom(11);
                                size = 4;
                                break;
                              case 19:
                                kind = 14 + nextRandom(11);
                                size = 1;
                                break;
                              case 21:
                                kind = 14 + nextRandom(11);
                                size = 3;
                                break;
                              default:
                                kind = 7 + nextRandom(7);
                                size = 1;
                                break;
                            }
                            cards[unitNodes[entry]] = new Card(kind, size, 1);
                            nodeOwners[unitNodes[entry]] = 1;
                            if (entry != 0) {
                              cards[unitNodes[entry]].moveState = 50;
                            }
                          }
                          break;
                        }
                      case 40:
                        {
                          byte[] nodes = pickTargets(19, true, null);
                          for (int entry = 0; entry < nodes.length; entry++) {
                            nodeOwners[nodes[entry]] = -1;
                            cards[nodes[entry]] = null;
                          }
                          byte[] unitNodes = pickTargets(17, true, null);
                          for (int entry = 0; entry < unitNodes.length; entry++) {
                            // Owners cycle through 1, 2, 3, 0 as entry rises.
                            cards[unitNodes[entry]] = new Card(entry == 0 ? 14 + nextRandom(11) : 16, 1, entry + 1 & 3);
                            nodeOwners[unitNodes[entry]] = (byte) (entry + 1 & 3);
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
                        startAction(36);
                        return;
                      default:
                        break;
                    }
                    waitTicks = 0;
                    lastSeamX = 1000000;
                    scrollGround();
                    if (level != 10) {
                      // Each tutorial stage opens with message 31 + level + 1.
                      showMessage(31 + level + 1, null, null, false);
                    }
                    return;
                  }
                  if (lessonStep == 4) {
                    // The goal of lessons 30 and 40 puts the cursor on the lesson's cell.
                    if (level == 30 || level == 40) {
                      int node = level == 30 ? 19 : 17;
                      pointerX = mapOffsetX + xPositions[node];
                      pointerY = mapOffsetY + yPositions[node] - 3;
                    }
                    close = 1;
                    break;
                  }
                }
                close = 1;
                break;
            }
            if (close == 0) {
              previousPhase = 0;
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
                previousPhase = 1;
                close = 1;
                break dialog;
              // Declining offer 100 reloads the normal icons; offers 100 to 102 then resolve as
              // failed actions.
              case 100:
                if (humanTurn) {
                  iconImage = loadImage("BSSM");
                }
                break;
              case 101:
              case 102:
                break;
              default:
                break dialog;
            }
            actionSucceeded = false;
            actionType = menuAction;
            finishAction(false, false);
            close = 1;
          }
        }
        // Closing the dialog restores the previous phase; quitting reopens the pause menu on its
        // last item.
        if (close != 0) {
          phase = previousPhase;
          previousPhase = 0;
          if (menuAction == 20) {
            openPauseMenu();
            selectedItem = itemLabels.length - 1;
          } else {
            setMessageCodes(!humanTurn ? -1 : gameMode == 49 ? 129 : 154, 47, -1, false);
          }
          if (phase == 0 && pendingFlags != 0) {
            showNextHint();
          } else {
            menuAction = -1;
            actionIcon = null;
          }
        }
      }
      if (phase == 4) {
        // The panel closes by counting frameTick down 3 per frame; at 0 it restores the map.
        if (reverse) {
          frameTick -= 3;
          if (frameTick < 0) {
            if (stage != 43) {
              labelImage = null;
              iconImages = null;
            }
            actionIcon = null;
            hoverCard = null;
            setMessageCodes(gameMode == 49 ? 129 : 154, 47, -1, false);
            // In lesson 0 visiting a building marks every target of its type; when all are marked
            // the lesson's next message shows.
            if (gameMode == 49 && level == 0) {
              byte type = typeCodes[focusNode];
              int allMarked = 1;
              for (int entry = 0; entry < 25; entry++) {
                if (targetNodes[entry] < 41) {
                  if (typeCodes[targetNodes[entry]] == type) {
                    targetNodes[entry] += 41;
                  } else {
                    allMarked = 0;
                  }
                }
              }
              if (allMarked != 0) {
                phase = 0;
                showMessage(36, null, null, false);
                return;
              }
            }
            phase = previousPhase;
          }
        } else {
          // In the value box on the map, left and right change the count of units to dismiss.
          if (menuAction == 23) {
            if (keyLeft | keyRight) {
              int delta = keyRight ? 1 : -1;
              clearInput();
              if (selectedValue + delta > 0 && selectedValue + delta <= hoverCard.unitCounts[selectedIndex]) {
                selectedValue += delta;
                blinkTick = 24;
              }
            }
            if (firePressed | softLeftPressed | softRightPressed) {
              blinkTick = 0;
              menuAction = -1;
              if (!softRightPressed) {
                clearInput();
                int oldTypeCount = hoverCard.unitTypes.length;
                for (int removed = 0; removed < selectedValue; removed++) {
                  // infoKeyPressed is reused to hold removeUnit's result; true drops the card.
                  infoKeyPressed = hoverCard.removeUnit(menuIds[selectedIndex], null);
                }
                if (infoKeyPressed) {
                  cards[hoverUnit] = null;
                } else if (oldTypeCount != hoverCard.unitTypes.length) {
                  itemCount = hoverCard.unitTypes.length;
                  for (int item = 0; item < itemCount; item++) {
                    menuIds[item] = hoverCard.unitTypes[item];
                  }
                  if (selectedIndex >= itemCount) {
                    selectedIndex = itemCount - 1;
                  }
                  // With fewer unit types, the carousel layout is computed again as in setupPanel.
                  int cell = cellSize + 2;
                  leftMargin = (sideImage.getWidth() >> 2) + 3 + measureText("<", 0, true);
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
              setMessageCodes(22, 30, -1, false);
            }
          }
          if (menuAction == -1) {
            updateCarousel();
            // Soft-left on an own card opens the dismiss value box with the full count.
            if (softLeftPressed && hoverCard.owner == playerSide && gameMode != 49) {
              clearInput();
              selectedValue = hoverCard.unitCounts[selectedIndex];
              blinkTick = 24;
              showMessage(23, null, getMessage(32), false);
            }
            if (softRightPressed | infoKeyPressed) {
              clearInput();
              reverse = true;
              // Closing starts from at most the frame where the panel was full.
              int limit = areaY + areaHeight >> 4;
              if (frameTick > limit) {
                frameTick = limit;
              }
            }
          }
        }
      }
      // Phase 5 scrolls the overview 16 pixels per key and ends when the scroll key is released.
      if (phase == 5) {
        if (keyLeft | keyRight | upLeftPressed | downLeftPressed | upRightPressed | downRightPressed) {
          mapOffsetX += keyLeft | upLeftPressed | downLeftPressed ? 16 : -16;
        }
        if (upPressed | downPressed | upLeftPressed | upRightPressed | downLeftPressed | downRightPressed) {
          mapOffsetY += upPressed | upLeftPressed | upRightPressed ? 16 : -16;
        }
        if (!scrollKeyHeld) {
          phase = previousPhase;
          previousPhase = 0;
          frameTick = 0;
        }
      }
      if (oldScrollX != mapOffsetX || oldScrollY != mapOffsetY) {
        clampScroll();
        redrawGround = 1;
      }
      if (redrawGround != 0) {
        scrollGround();
      }
      // Ambient animation runs except during the quit dialog.
      if ((phase != 3 || menuAction != 20) && screenId == 44) {
        animTimer++;
        if (blinkTick > 0) {
          blinkTick--;
        }
        // Every 8th frame each of the 40 entries ages by one. Past 32 it gets a new random age and
        // a decoSpotX index not held by any other entry. The retry loop needs decoSpotX to have at
        // least 40 entries, or it never ends.
        if ((frameTick & 7) == 0) {
          for (int entry = 0; entry < 40; entry++) {
            decoAges[entry]++;
            if (decoAges[entry] > 32) {
              decoAges[entry] = (byte) nextRandom(32);
              int duplicate;
              do {
                decoSpots[entry] = (short) nextRandom(decoSpotX.length);
                duplicate = 0;
                for (byte other = 0; other < 40; other++) {
                  if (decoSpots[entry] == decoSpots[other] && entry != other) {
                    duplicate = 1;
                    break;
                  }
                }
              } while (duplicate != 0);
            }
          }
        }
        if ((frameTick & 7) == 0) {
          int width = markerImage.getWidth();
          int height = markerImage.getHeight() >> 2;
          for (int marker = 0; marker < markerFrame.length; marker++) {
            markerFrame[marker]++;
            if (markerFrame[marker] > 8) {
              // A marker respawns at a random spot; one that overlaps a listed rectangle stays
              // hidden (frame 8) until its next respawn.
              markerX[marker] = -32 + nextRandom(mapWidth + 64) - markerImage.getWidth();
              markerY[marker] = -32 + nextRandom(mapHeight + 64) - markerImage.getHeight();
              int hit = 0;
              // rectXs and rectYs hold rectangles. The first half of each array holds left
              // and top, the second half right and bottom.
              int half = rectXs.length >> 1;
              for (int rect = 0; rect < half; rect++) {
                if (markerX[marker] < rectXs[rect + half] && markerY[marker] < rectYs[rect + half] && markerX[marker] + width > rectXs[rect]
                    && markerY[marker] + height > rectYs[rect]) {
                  hit = 1;
                }
              }
              markerFrame[marker] = (byte) (hit != 0 ? 8 : 0);
            }
          }
        }
        int width = cloudImage.getWidth();
        int height = cloudImage.getHeight() >> 2;
        int dir = directionRight ? 1 : -1;
        for (int cloud = 0; cloud < cloudFrame.length; cloud++) {
          int left = cloudX[cloud] >> 8;
          int top = cloudY[cloud] >> 8;
          // With the cursor over a cloud it speeds up by 2 per tick. Otherwise it slows by 1
          // every other frame, never below 1.
          if (humanTurn && phase <= 1 && pointerX <= mapOffsetX + left + width && pointerY <= mapOffsetY + top + height
              && pointerX >= mapOffsetX + left && pointerY >= mapOffsetY + top) {
            speedFactors[cloud] += 2;
          } else if ((frameTick & 1) == 0) {
            speedFactors[cloud]--;
          }
          if (speedFactors[cloud] < 1) {
            speedFactors[cloud] = 1;
          }
          cloudX[cloud] += speeds[cloud] * speedFactors[cloud];
          // A cloud that drifts 32 pixels past either map edge respawns with a new frame, speed
          // and row.
          if (left < -(width + 32) || left > 32 + mapWidth) {
            cloudFrame[cloud] = (byte) (nextRandom(1000) & 3);
            speeds[cloud] = dir * (nextRandom(128) + 80);
            // Positions are in 1/256 pixel units. A cloud respawns off the map on the side it
            // travels from.
            cloudX[cloud] = (directionRight ? -width * (nextRandom(3) + 1) - 32 : mapWidth + 32 + width * nextRandom(4)) << 8;
            cloudY[cloud] = nextRandom(mapHeight - height) << 8;
            speedFactors[cloud] = 1;
          }
        }
      }
      if (softRightPressed) {
        // Soft-right during a recruit placement returns to the recruit panel.
        if (phase == 1 && stage == 43 && (gameMode != 49 || lessonStep == 4)) {
          setupPanel(43);
          selectedIndex = selectedCard.kind - 14;
        } else if (phase != 3 && (phase != 2 || !humanTurn) && (phase != 6 || previousPhase != 2) && phase != 9 && (pendingFlags & 0x200000) == 0) {
          if (!humanTurn || phase == 8) {
            setMessageCodes(-1, -1, 8, true);
          }
          // Otherwise it queues the pause step like onHide.
          pendingFlags += 1 << 21;
        }
        clearInput();
      }
    } else if (screenId == 48) {
      // Rows scroll up at screenHeight / 128 pixels per frame, twice as fast with down held, once
      // the header bars are full.
      int longSide = screenWidth > screenHeight ? screenWidth : screenHeight;
      int headerBottom = screenWidth / 10 + iconImages[codeMap[hoverCard.owner]].getHeight() + 10;
      int speed;
      if ((speed = screenHeight >> 7) == 0) {
        speed = 1;
      }
      if (downPressed | key8Pressed) {
        speed <<= 1;
      }
      if (frameTick << 5 > longSide) {
        for (int line = 0; line < itemYs.length; line++) {
          if ((itemYs[line] & 0xffff) >= speed) {
            itemYs[line] -= speed;
          }
          int event;
          // itemYs packs three fields. The low 16 bits hold the row's y position. Bits 16 to 20
          // (mask 0x1f) hold the event kind, bit 21 (0x20 << 16) marks the event as done, and bits
          // 24 and up hold a count. For example, kind 15, count 3 at y 100 is (3 << 24) | (15 <<
          // 16) | 100. An event fires once, when its row rises above the point halfway between the
          // headerBottom and the screen bottom. For h = 208 and headerBottom = 58 that point is 58 + 75
          // = 133.
          if ((itemYs[line] & 0xffff) < headerBottom + (screenHeight - headerBottom >> 1) && (event = itemYs[line] >> 16) != 0 && (event & 0x20) == 0) {
            int kind = itemYs[line] >> 16 & 0x1f;
            int count = itemYs[line] >> 24;
            if (kind == 27) {
              hoverCard.leader = slotUnits[actionSucceeded ? 0 : 1].leader;
              animTick = 24;
            } else if (kind == 26) {
              hoverCard.merge(slotUnits[actionSucceeded ? 1 : 0]);
            } else if (kind != 0) {
              for (int removed = 0; removed < count; removed++) {
                hoverCard.removeUnit(kind, null);
              }
            }
            itemYs[line] += 1 << 21;
          }
        }
        if (animTick > 0) {
          animTick--;
        }
      }
      // When the last row has scrolled above the header, itemYs[0] is set to 0 as an "all done"
      // marker. frameTick is set to longSide / 32 and counts down by two per frame, which gives a short
      // hold before leaving.
      if (itemYs[0] != 0 && (itemYs[itemYs.length - 1] & 0xffff) + smallLineHeight < headerBottom) {
        frameTick = longSide >> 5;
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
      // Screen 47: the sweep rises a ninth of the screen per step and sets each copy it passes on
      // fire.
      int scrollStep = screenHeight / 9;
      int allBurning = 1;
      int ignited = 0;
      int nearMiddle = 0;
      for (int item = 0; item < itemXs.length; item++) {
        if (itemY2s[item] >> 8 == 0) {
          allBurning = 0;
          if (itemYs[item] >= (screenHeight >> 1) - ((itemY2s[item] & 0xff) << 2)) {
            nearMiddle = 1;
          }
          int height = iconImages[menuIds[item]].getHeight();
          if (scrollY >= height && scrollY < screenHeight && scrollY < itemYs[item] + height - 2) {
            // An ignited copy keeps its fall speed divided by 8 (at least 1) in the low byte and
            // its start y above it.
            itemY2s[item] = itemY2s[item] >> 3;
            if (itemY2s[item] <= 0) {
              itemY2s[item] = 1;
            }
            itemY2s[item] += itemYs[item] << 8;
            if (ignited != 0) {
              // Each copy ignited in the same frame adds a six-tick flash.
              animTick += 6;
            } else {
              ignited = 1;
            }
          }
        }
      }
      if (animTick % 6 != 0 && animTick < itemYs.length * 6 || ignited != 0) {
        animTick++;
      } else {
        for (int item = 0; item < itemXs.length; item++) {
          itemYs[item] += itemY2s[item] & 0xff;
        }
        if (scrollY < 0) {
          if (allBurning != 0) {
            animTick++;
          } else {
            scrollY = screenHeight;
          }
        } else if ((nearMiddle != 0 || scrollY < screenHeight) && scrollY == screenHeight - scrollStep) {
          playSound(9);
        }
        scrollY -= scrollStep;
      }
      if ((frameTick & 1) == 0 || animTick > itemYs.length * 6) {
        // The fire's surface rises: one pixel every other frame, fast once all burned.
        groundY -= animTick > itemYs.length * 6 ? screenHeight >> 5 : 1;
        if (groundY < 0) {
          groundY = 0;
        }
      }
      // Fire or the end of the sequence returns to screen 51.
      if (softLeftPressed || firePressed || key5Pressed || animTick > itemYs.length * 6 + 40 + 80) {
        frameTick = 50;
        screenId = 51;
      }
    } else if (screenId == 46) {
      headerPanel.update();
      if (softLeftPressed && frameTick < 600) {
        clearInput();
        frameTick = 600;
      }
      // Screen 46 shows line (frameTick - 20) / 140 of message 201 at frames 20, 160, 300 and 440,
      // clears it 120 frames later, and at 600 asks whether to play the tutorial.
      if (frameTick != 20 && frameTick != 160 && frameTick != 300 && frameTick != 440) {
        if (frameTick != 140 && frameTick != 280 && frameTick != 420 && frameTick != 580) {
          if (frameTick == 600) {
            headerPanel.setText(getMessage(46));
            setMessageCodes(1, 2, -1, false);
          }
        } else {
          headerPanel.setText("");
        }
      } else {
        String[] lines = wrapText(getMessage(201), 8000000, 8, 0);
        headerPanel.setText(lines[(frameTick - 20) / 140]);
      }
      // After the intro, soft-right starts the campaign with the faction choice, soft-left the
      // tutorial.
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
      // Screen 50 advances its step when the text finishes or a key skips it, and returns to the
      // main menu after step 25.
      if (headerPanel.finished) {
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
      updateCarousel();
      // A confirmed faction starts a new campaign: the saved game is cleared and the map loads.
      if (animState >= 1000320 && animState < 1001000) {
        inTransition = true;
        int flags;
        // Clears bit 0 of packedValues[6] when set.
        if (((flags = packedValues[6]) & 1) != 0) {
          flags--;
        }
        packedValues[6] = flags;
        gameMode = 33;
        enterScreen(62);
      }
      if (softRightPressed) {
        inTransition = true;
        enterScreen(8);
      }
    } else if (screenId == 43) {
      if (menuAction == -1) {
        // In the tutorial the recruit screen is driven by script every 25 frames.
        if (gameMode == 49 && lessonStep != 4) {
          clearInput();
          if (waitTicks == 25) {
            waitTicks = 0;
            if (lessonStep == 1) {
              if (selectedIndex < 3) {
                keyRight = true;
              } else {
                showMessage(43, null, null, false);
              }
            }
          } else if (animState == 0 || selectedIndex < 2) {
            waitTicks++;
          }
        }
        updateCarousel();
        // After the panel slides away, the map resumes.
        if (reverse) {
          if (scrollY > screenHeight) {
            setMessageCodes(gameMode == 49 ? 129 : 154, 47, -1, false);
            phase = 0;
            screenId = 44;
            stage = 44;
            bottomImage = null;
            iconImages = null;
          }
        } else if (firePressed | softLeftPressed | key5Pressed && animState == 0) {
          clearInput();
          int affordable;
          // Confirming opens the buy box when at least one unit is affordable, else message 124.
          if ((affordable = maxAffordable(selectedIndex) > 0 ? 1 : 0) != 0) {
            selectedValue = 1;
            blinkTick = 24;
          }
          showMessage(affordable != 0 ? 23 : 24, null, getMessage(affordable != 0 ? 115 : 124), false);
        } else if (softRightPressed) {
          clearInput();
          reverse = true;
          animState = 1001001;
        }
      } else {
        headerPanel.update();
        int result = -1;
        if (gameMode == 49 && lessonStep != 4 && (animState >= 1001000 || menuAction < 28)) {
          clearInput();
          updateCarousel();
          if (waitTicks < 25) {
            waitTicks++;
          }
        }
        if (menuAction == 23) {
          blinkTick--;
          if (gameMode == 49 && lessonStep != 4 && waitTicks == 25) {
            waitTicks = 0;
            if (selectedValue + 1 <= 2) {
              keyRight = true;
            } else if (selectedValue == 2) {
              firePressed = true;
            }
          }
          if (keyLeft | keyRight) {
            int delta = keyRight ? 1 : -1;
            clearInput();
            if (selectedValue + delta > 0 && selectedValue + delta <= maxAffordable(selectedIndex)) {
              selectedValue += delta;
              blinkTick = 24;
            }
          }
          if (softRightPressed) {
            result = 0;
            blinkTick = 0;
          } else if (softLeftPressed | firePressed | key5Pressed) {
            result = 1;
            blinkTick = 0;
            selectedCard = new Card(selectedIndex + 14, selectedValue, playerSide);
            targetNodes = pickTargets(lastIndex, true, cards[lastIndex]);
            frameTick = -1;
            phase = 1;
            stage = 43;
            screenId = 44;
            if (gameMode == 49 && lessonStep != 4) {
              // The tutorial places the stack itself on a random target other than the first.
              lastSlot = targetNodes[nextRandom(targetNodes.length - 1) + 1];
              showMessage(44, null, null, false);
              result = -1;
              clearInput();
            }
          }
        } else if (menuAction == 43) {
          if (firePressed | key5Pressed | softLeftPressed) {
            clearInput();
            selectedValue = 1;
            blinkTick = 24;
            showMessage(23, null, getMessage(115), false);
          }
        } else if (firePressed | key5Pressed | softLeftPressed) {
          result = 0;
        }
        if (result != -1) {
          clearInput();
          menuAction = -1;
          setMessageCodes(result == 1 ? gameMode == 49 ? 129 : 154 : 3, result == 1 ? 47 : 30, -1, false);
        }
      }
    } else if (screenId == 42) {
      updateCarousel();
      // A choice is confirmed by the selection effect, or by a key while a computer side's pick is
      // shown.
      if (animState >= 1000320 && (gameMode != 33 || !slotComputer[choosingSide])
          || (firePressed || softLeftPressed || key5Pressed) && gameMode == 33 && slotComputer[choosingSide]) {
        clearInput();
        int bothChosen = 0;
        if (choosingSide == 0) {
          slotChoices[0] = (byte) menuIds[selectedIndex];
          // Side 1 still has to choose unless it already picked and has one unit type or is human.
          if (slotChoices[1] != -1 && (!slotComputer[1] || slotUnits[1].unitTypes.length == 1)) {
            bothChosen = 1;
          } else {
            choosingSide++;
            if (gameMode == 33) {
              setupPanel(42);
            } else {
              animState = 0;
              setMessageCodes(3, 30, -1, false);
            }
          }
        } else {
          slotChoices[1] = (byte) menuIds[selectedIndex];
          bothChosen = 1;
        }
        if (bothChosen != 0) {
          for (int side = 0; side < 2; side++) {
            slotStats[side] = buildUnitStats(slotChoices[side], slotChoices[side + 1 & 1], side == 0, slotComputer[side]);
            String prefix = slotChoices[side] < 6 ? "S" : "A";
            // XOR with slotComputer[0] decides whether the image goes to index 27 or 28. Choices
            // below 6 use prefix "S".
            frameImages[side == 0 ^ slotComputer[0] ? 27 : 28] = loadImage(new StringBuffer().append(prefix).append(slotChoices[side]).toString());
          }
          enterScreen(64);
        }
      } else if (softRightPressed & gameMode == 35) {
        inTransition = true;
        enterScreen(35);
        selectedItem = 7;
      }
    } else if (screenId == 8) {
      moveSelection();
      if (softLeftPressed || firePressed || key5Pressed) {
        clearInput();
        inTransition = true;
        // Main menu items are screen ids or actions: 12 continues the saved game, 22 exits, 33
        // starts a campaign or the tutorial, 35 quick battle, 49 lessons, 65 the buy link.
        switch (menuIds[selectedItem]) {
          case 9:
          case 13:
          case 14:
            selectedMenuIndex = menuIds[selectedItem];
            enterScreen(menuIds[selectedItem]);
            break;
          case 12:
            gameMode = 33;
            enterScreen(62);
            break;
          case 22:
            gameMode = 22;
            showText(getMessage(203), getMessage(1), getMessage(2), altLabelEnabled ? 67 : 66, screenId, false);
            break;
          case 33:
            gameMode = altLabelEnabled ? 49 : 33;
            if (altLabelEnabled) {
              campaignMode = false;
              enterScreen(62);
            } else {
              int flags;
              // Bit 1 of packedValues[6] is set on the first visit. Bit 0 set asks for confirmation
              // before screen 46.
              if (((flags = packedValues[6]) & 2) == 0) {
                flags += 2;
                packedValues[6] = flags;
                applyChanges();
              } else if ((flags & 1) != 0) {
                showText(getMessage(202), getMessage(1), getMessage(2), 46, 8, false);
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
              showText(getMessage(214), getMessage(1), getMessage(2), 65, 8, false);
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
        key5Pressed = false;
        firePressed = false;
        softLeftPressed = false;
        switch (menuIds[selectedItem]) {
          case 2:
            inTransition = true;
            enterScreen(2);
            break;
          case 6:
            // The options' sound entry cycles like the pause menu's, with menu music.
            if (!soundOn) {
              soundOn = true;
              this.soundMode = 1;
              playEffect(0);
            } else if (this.soundMode == 1) {
              stopEffect();
              this.soundMode = 2;
              playSound(8);
            } else {
              soundOn = false;
              this.soundMode = 1;
            }
            packedValues[3] = this.soundMode;
            setItemLabel(selectedItem, new StringBuffer().append(getMessage(11)).append(": ")
                .append(getMessage(soundOn ? this.soundMode == 1 ? 12 : 13 : 14)).toString());
            break;
          case 73:
            tipsOn = !tipsOn;
            setItemLabel(selectedItem, new StringBuffer().append(getMessage(57)).append(": ").append(getMessage(tipsOn ? 21 : 14)).toString());
            // Keeps the low 30 bits and sets bit 30 from tipsOn. Bit 31 is cleared by the mask.
            packedValues[8] = (packedValues[8] & 0x3fffffff) + (tipsOn ? 1 << 30 : 0);
            break;
          default:
            break;
        }
      }
    } else if (screenId == 13) {
      textBox.update();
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
        if (selectedItem == 0) {
          enterScreen(62);
        } else {
          // Lessons after the first start their fights directly as all-human sides, at level 40 +
          // 10 per item.
          sideCodes = new byte[4];
          for (int i = 0; i < 4; i++) {
            sideCodes[i] = 1;
          }
          codeMap = new byte[4];
          playerSide = 1;
          humanTurn = true;
          level = 40 + selectedItem * 10;
          startAction(31 + level / 10);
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
        openPauseMenu();
        // Returning to the pause menu selects the help item, one place further up when the fight
        // adds its extra item.
        selectedItem = itemLabels.length - (stage == 11 ? 3 : 2);
        return;
      }
      if (softLeftPressed || firePressed || key5Pressed) {
        selectedMenuIndex = 0;
        if (stage == 8) {
          inTransition = true;
          // From the main menu the page opens as a screen; over a game it only replaces the
          // layout.
          enterScreen(selectedItem + 70);
          return;
        }
        clearInput();
        setupScreen(selectedItem + 70);
        return;
      }
    } else if (screenId >= 70 && screenId <= 76) {
      textBox.update();
      if (softRightPressed) {
        textBox.content = null;
        selectedMenuIndex = screenId - 70;
        if (stage == 8) {
          inTransition = true;
          enterScreen(14);
          return;
        }
        clearInput();
        // Back over a game, the help index restores the icon strip the game was using.
        iconImage = stage == 11 ? frameImages[29] : loadImage(phase == 8 ? "RSM" : "BSSM");
        setupScreen(14);
        return;
      }
    } else if (screenId == 67) {
      textBox.update();
      // Screen 67 returns by soft-right or after 250 frames outside mode 8.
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
      textBox.update();
      if (!altLabelEnabled || frameTick > 50) {
        // Screen 66 closes the game on a tap or after its delay, or opens the buy link.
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
      textBox.update();
      // Screen 30 soft-right: a sticky cancel enters cancelScreen, otherwise the saved soft keys
      // and screen come back.
      if (softRightPressed && cancelScreen != -1) {
        if (cancelFlag) {
          inTransition = true;
          enterScreen(cancelScreen);
          return;
        }
        setMessageCodes(leftCode, rightCode, centerCode, bottomBarSaved);
        screenId = cancelScreen;
        clearInput();
        return;
      }
      if (softLeftPressed && pendingScreen != -1) {
        // Accepting text 205 ends the fight at once: screen 51 resolves it with battleMode 2, 3 or
        // 0.
        if (pendingScreen == 51) {
          battle.turn = 0;
          battle.battleMode = slotUnits != null ? 2 : fightKind == 5 ? 3 : 0;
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
