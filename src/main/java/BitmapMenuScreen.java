/*
 * Shared base for game screens: it reads two bitmap fonts and a per-language message table, then
 * draws, measures, wraps and clips text with them, and builds hint, tooltip and unit info strings
 * from those messages. The static tables describe board nodes 0..40 that pickTargets, assignSlots
 * and distance read, and buildUnitStats turns the unit tables into battle stat arrays.
 * packCardData and packCard write board and card state into the inherited packedValues. A one-row
 * selector (setupMenu, moveSelection, drawMenu) shares its scroll fields with drawScrollingText.
 * loadFonts and loadMessages must run before any text call, because the glyph tables and messages
 * start out null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BitmapMenuScreen extends BaseScreen {

	/**
	 * drawMenu reads the low three bits of this counter to blink the arrows, so it is expected to
	 * rise once per frame.
	 */
	public int frameTick;

	protected int marginX;

	protected int frameColorTop;

	protected int frameColorBottom;

	protected int separatorColor;

	public boolean soundOn;

	/**
	 * playSound acts only when this is 2, and playEffect starts effects only when it is 1.
	 */
	public int soundMode;

	/**
	 * Index into effects of the effect now playing, or -1 when none is playing.
	 */
	public int selectedEffect;

	protected Effect[] effects;

	protected SoundPlayer soundPlayer;

	protected SubComponent[] subComponents;

	private Image smallFont;

	private Image smallFontAccent;

	/**
	 * Pixel advance per character, indexed by the character's low byte; codes the font file does
	 * not list keep advance 0.
	 */
	private byte[] smallAdvance;

	/**
	 * X of the sheet column holding each large glyph, a multiple of largeColumnStep.
	 */
	private short[] largeGlyphX;

	/**
	 * Width of one column in the large sheet, also used by drawText as the clip width of a large
	 * glyph.
	 */
	private byte largeColumnStep;

	/**
	 * Y of each glyph in its sheet. Space, tab and the icon codes get 8000, which shifts the sheet
	 * far above the clipped cell.
	 */
	private short[] smallGlyphY;

	public byte smallLineHeight;

	private Image largeFont;

	private Image largeFontAccent;

	private byte[] largeAdvance;

	private short[] largeGlyphY;

	public byte largeLineHeight;

	/**
	 * 256 slots filled by message id from the language table; ids that no table lists stay null.
	 */
	private String[] messages;

	/**
	 * The 24 labels come from one file read on first load and do not change with the language.
	 */
	protected String[] labels;

	protected int savedLanguage;

	/**
	 * Picks which T_ table loadMessages opens, 0..5 in the same order as localeCodes.
	 */
	protected int languageIndex;

	protected static String[] localeCodes = {
		"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT"
	};

	private DataReader textTable;

	protected int[] menuIds;

	protected int selectedMenuIndex;

	public int gameMode;

	protected int stage;

	protected int phase;

	protected int previousPhase;

	protected Image iconImage;

	protected Image tabImage;

	protected Image cornerImage;

	protected Image edgeImage;

	protected Image sideImage;

	protected Image borderImage;

	protected Image scrollImage;

	protected Image tabImageSelected;

	protected Image hintImage;

	protected Image panelImage;

	public int backgroundColor;

	public int accentColor;

	protected GameState battle;

	/**
	 * One byte per side for four sides; buildUnitStats maps a card owner through it, and
	 * packCardData packs all four into one int.
	 */
	protected static byte[] codeMap;

	protected static byte playerSide;

	protected static boolean humanTurn;

	protected static byte[] sideCodes;

	protected static int[] gold;

	protected static int[] castleNodes;

	/**
	 * Each entry links two nodes, one index in the low byte and one in the next byte; pickTargets
	 * reads a link in both directions.
	 */
	protected static short[] pairTable;

	/**
	 * Node coordinates read by distance, indexed by node number like yPositions.
	 */
	protected static short[] xPositions;

	protected static short[] yPositions;

	/**
	 * Node type per node; assignSlots treats type 11 specially, and -1 keeps a node out of slot 4.
	 */
	protected static byte[] typeCodes;

	/**
	 * Three packed bytes per unit type: the low byte becomes stats[5], the second stats[4] and the
	 * third stats[22], also shown in the info text.
	 */
	protected static int[] statsA;

	/**
	 * Three packed bytes per unit type; the low byte is multiplied by 3 wherever it is used.
	 */
	protected static int[] statsB;

	/**
	 * Four percentage bytes per unit type, where 100 means no change; buildUnitStats applies them
	 * and buildInfoText lists any byte other than 100.
	 */
	protected static int[] bonusPacked;

	protected static byte[] categoryCodes;

	/**
	 * Only the low 24 bits hold the price; the top byte is masked off at every read.
	 */
	public static int[] priceTable;

	/**
	 * Indexed by (category << 2) + category; the low byte is the factor when the player acts
	 * first, the next byte otherwise.
	 */
	protected static short[] matchupTable;

	protected static int[] factionColors;

	protected static byte[] tierCodes;

	protected static byte[] itemSubtypes;

	protected static short[] startingGold;

	protected static byte[] levelValues;

	/**
	 * Per unit type ranking that pickSlotChoices compares to choose the strongest and weakest type
	 * of a card.
	 */
	public static short[] rankScores;

	/**
	 * Eight node types; type i is enabled for slot 4 of assignSlots only while bit i of
	 * packedValues[12] is set.
	 */
	protected static byte[] slotTypes;

	/**
	 * The two cards in a battle, indexed by side 0 and 1.
	 */
	protected Card[] slotUnits;

	protected boolean[] slotComputer;

	/**
	 * Unit type chosen for each side, -1 while still undecided.
	 */
	protected byte[] slotChoices;

	protected MoveSearch[] slotStats;

	/**
	 * For each of the six slot categories, the nearest node assignSlots found, or -1 if none
	 * matched.
	 */
	protected byte[] bestSlots;

	/**
	 * Scaled distance of the node in bestSlots; assignSlots starts each one at 54.
	 */
	protected int[] bestScores;

	/**
	 * One card per board node, null when the node is empty.
	 */
	protected Card[] cards;

	protected Card selectedCard;

	/**
	 * Owner side of each node, packed four to an int by packCardData.
	 */
	protected byte[] nodeOwners;

	protected byte lastIndex;

	public byte lastSlot;

	protected byte[] targetNodes;

	protected Card hoverCard;

	protected int shownTips;

	public boolean tipsOn;

	protected int pickFirst;

	protected int pickSecond;

	protected int level;

	public int menuAction;

	/**
	 * Bits 0..21 are queued hints; showNextHint handles the lowest set bit first.
	 */
	protected int pendingFlags;

	protected int mapOffsetX;

	protected int mapOffsetY;

	private int menuX;

	protected int menuY;

	private int menuWidth;

	protected int menuHeight;

	/**
	 * Number of rows that fit in the menu, capped at the item count.
	 */
	private int visibleCount;

	protected int selectedItem;

	private int firstVisible;

	private int rowY;

	private int rowStride;

	private int letterSpacing;

	/**
	 * Passed to drawText as fontStyle, so 0 draws labels in the plain large font.
	 */
	private int textAlign;

	private int indentOffset;

	private int alignMode;

	private int itemPadding;

	/**
	 * Full pixel width of each label, compared with menuWidth to decide whether it scrolls.
	 */
	private int[] itemWidths;

	private int[] itemX;

	protected String[] itemLabels;

	private int scrollTicks;

	/**
	 * Pixels moved per scroll step; its sign gives the direction and flips at each end.
	 */
	private int scrollSpeed;

	/**
	 * Zero or negative; it is the number of pixels the long label has slid left.
	 */
	private int scrollOffset;

	private int defaultScrollStep = 2;

	/**
	 * Ticks to wait before scrolling starts and again after each reversal.
	 */
	private int scrollDelay = 12;

	protected final void loadFonts() {
		smallFont = loadImage("FS1");
		smallFontAccent = loadImagePair("FS1", "FS2");
		DataReader reader = openData("FS");
		// Both tables are indexed by the low byte of a char, so 256 entries cover every code
		// drawText can look up.
		smallAdvance = new byte[256];
		smallGlyphY = new short[256];
		for (int i = 0; i < 256; i++)smallAdvance[i] = 0;
		// The file starts with the space advance and then the line height; tab reuses the space
		// advance.
		smallAdvance[32] = reader.readByte();
		smallGlyphY[32] = 8000;
		smallAdvance[9] = smallAdvance[32];
		smallGlyphY[9] = 8000;
		smallLineHeight = reader.readByte();
		int glyphY = 0;
		int code = 0;
		byte value;
		// Each record is a code byte followed by its advance, and a byte of -1 ends the list, so
		// code 255 cannot be a glyph. Glyphs sit in one column in file order, so the third
		// record's glyph starts at y 2 * smallLineHeight.
		while (code != -1 && (value = reader.readByte()) != -1) {
			code = value & 255;
			smallAdvance[code] = reader.readByte();
			smallGlyphY[code] = (short)glyphY;
			glyphY += smallLineHeight;
		}
		// characters 245..251 are icons, drawn from the icon strip instead of the font
		for (char iconChar = 245; iconChar < 252; iconChar++) {
			// Icons advance 11 pixels in the small font; the large table keeps 0 for these codes.
			smallAdvance[iconChar] = 11;
			smallGlyphY[iconChar] = 8000;
		}
		largeFont = loadImage("FB1");
		largeFontAccent = loadImagePair("FB1", "FB2");
		DataReader largeReader = openData("FB");
		largeGlyphY = new short[256];
		largeAdvance = new byte[256];
		for (int i = 0; i < 256; i++)largeAdvance[i] = 0;
		// The large header holds three bytes: space advance, line height and column width.
		largeAdvance[32] = largeReader.readByte();
		largeGlyphY[32] = 8000;
		largeLineHeight = largeReader.readByte();
		largeColumnStep = largeReader.readByte();
		largeGlyphX = new short[256];
		int glyphX = 0;
		int largeCode = 0;
		int largeY = 0;
		byte largeValue;
		// the large font sheet wraps into a new column once a column is full
		while (largeCode != -1 && (largeValue = largeReader.readByte()) != -1) {
			largeCode = largeValue & 255;
			largeAdvance[largeCode] = largeReader.readByte();
			largeGlyphY[largeCode] = (short)largeY;
			largeY += largeLineHeight;
			largeGlyphX[largeCode] = (short)glyphX;
			// Example: with line height 12 and a sheet 48 high, four glyphs fill a column at y 0,
			// 12, 24 and 36, and the fifth starts at y 0 one largeColumnStep to the right.
			if (largeY >= largeFont.getHeight()) {
				largeY = 0;
				glyphX += largeColumnStep;
			}
		}
	}

	protected final void loadMessages(boolean firstLoad) {
		// The arrays are allocated only on first load. Later calls reuse messages, so an id
		// missing from the new language keeps the string of the language loaded before it.
		if (firstLoad) {
			messages = new String[256];
			labels = new String[24];
			DataReader reader = openData("L");
			for (int i = 0; i < 24; i++)labels[i] = reader.readString();
		} else {
			textTable = null;
		}
		// languageIndex must be 0..5; any other value leaves textTable null, and the readByte
		// below then throws a NullPointerException.
		if (languageIndex == 0)textTable = openData("T_EN");
		if (languageIndex == 1)textTable = openData("T_FR");
		if (languageIndex == 2)textTable = openData("T_DE");
		if (languageIndex == 3)textTable = openData("T_ES");
		if (languageIndex == 4)textTable = openData("T_PT");
		if (languageIndex == 5)textTable = openData("T_IT");
		// The table starts with an unsigned record count. Each record is a skipped byte, the
		// message id, another skipped byte, and then the string.
		int count = textTable.readByte() & 255;
		for (int i = 0; i < count; i++) {
			textTable.readByte();
			int index = textTable.readByte() & 255;
			textTable.readByte();
			messages[index] = textTable.readString();
		}
	}

	public final String getMessage(int id) {
		// Returns null for any id that no loaded table has filled.
		return messages[id];
	}

	/**
	 * Draws glyph by glyph, clipping each to its cell. fontStyle above 4 picks the small font,
	 * with 12 and 20 its accent sheet; 0 picks the large font and 1..4 its accent sheet. align 1
	 * shifts x by half of spareWidth and 2 by all of it.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int letterSpacing, int fontStyle, int align, int spareWidth) {
		int length;
		// Empty text returns before any clip is set, so the caller's clip is left unchanged.
		if ((length = text.length()) <= 0)return;
		if (align == 1) {
			x += spareWidth >> 1;
		} else if (align == 2) {
			x += spareWidth;
		}
		// The icon strip's width is also the side of each square icon; with no iconImage, codes
		// 245 and up are drawn from the font tables instead.
		int iconW = iconImage != null ? iconImage.getWidth() : 0;
		Image sheet = smallFont;
		byte lineHeight = smallLineHeight;
		byte[] advance = smallAdvance;
		short[] glyphY = smallGlyphY;
		// The small sheet is a single column, so its clip is as wide as the screen and only the
		// glyph's y offset selects it.
		int cellWidth = screenWidth;
		short[] glyphX = null;
		if (fontStyle > 4) {
			if (fontStyle == 12 || fontStyle == 20)sheet = smallFontAccent;
		} else {
			lineHeight = largeLineHeight;
			advance = largeAdvance;
			glyphY = largeGlyphY;
			if (fontStyle == 0) {
				sheet = largeFont;
			} else {
				sheet = largeFontAccent;
			}
			cellWidth = largeColumnStep;
			glyphX = largeGlyphX;
		}
		for (int i = 0; i < length; i++) {
			int charCode;
			// Icons are stacked vertically in iconImage, so code 247 draws the strip shifted up 2
			// * iconW and shows its third square.
			if ((charCode = text.charAt(i) & 255) >= 245 && iconW != 0) {
				g.setClip(x, y, iconW, iconW);
				g.drawImage(iconImage, x, y - iconW * (charCode - 245), Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(x, y, cellWidth, lineHeight);
				// Large glyphs also shift left by their column x. The clip of the last glyph is
				// still set when the method returns.
				g.drawImage(sheet, x - (fontStyle <= 4 ? glyphX[charCode] : 0), y - glyphY[charCode], Graphics.TOP | Graphics.LEFT);
			}
			// Icons also advance by the chosen font's table entry: 11 in the small font, 0 in the
			// large one.
			x += advance[charCode] + letterSpacing;
		}
	}

	public final String[] wrapText(String text, int maxWidth, int fontStyle, int letterSpacing) {
		// Styles below 8 measure with the large advances and always use spacing -1, whatever
		// letterSpacing is passed.
		int spacing = letterSpacing;
		byte[] advance = smallAdvance;
		if (fontStyle < 8) {
			advance = largeAdvance;
			spacing = -1;
		}
		int length = text.length();
		int lineWidth = 0;
		// spaceIndex is the latest space on the current line and widthAtSpace the line width
		// before it, so an overflow can rewind to that space.
		int spaceIndex = -1;
		int widthAtSpace = 0;
		int lineCount = 0;
		int lineBreak = 0;
		// first pass counts the lines, "\N" forces a break
		for (int pos = 0; pos < length; pos++) {
			char ch = text.charAt(pos);
			byte charWidth = advance[ch & 255];
			// At a second space on a line that is already past maxWidth, pos goes back to the
			// earlier space and the line ends there; the loop's pos++ then continues after it.
			// Example: maxWidth 20 with two words of width 12: at the space after the second word
			// the width is about 24, so the break falls at the first space.
			if (ch == ' ') {
				if (spaceIndex != -1) {
					if (lineWidth > maxWidth) {
						lineBreak = 1;
						pos = spaceIndex;
						lineWidth = widthAtSpace;
						spaceIndex = -1;
					} else {
						spaceIndex = pos;
						widthAtSpace = lineWidth;
					}
				} else {
					spaceIndex = pos;
					widthAtSpace = lineWidth;
				}
			} else if (pos == length - 1) {
				// At the last character, if adding its width overflows and a space exists, the
				// line ends at that space and the tail is scanned again.
				if (spaceIndex != -1 && lineWidth + charWidth > maxWidth) {
					lineBreak = 1;
					pos = spaceIndex;
					lineWidth = widthAtSpace;
					spaceIndex = -1;
				}
			} else if (ch == '\\' && pos < length - 1 && text.charAt(pos + 1) == 'N') {
				// The break marker is the two characters backslash and N; pos++ skips the N so
				// neither starts the next line.
				if (lineWidth > maxWidth && spaceIndex != -1) {
					lineBreak = 1;
					pos = spaceIndex;
					lineWidth = widthAtSpace;
					spaceIndex = -1;
				} else {
					lineBreak = 1;
					pos++;
					spaceIndex = -1;
				}
			}
			int nextWidth;
			// A line is counted when a break is pending or at the last character, so any non-empty
			// text gives at least one line and empty text gives an empty array.
			if (lineBreak == 0 && pos != length - 1) {
				nextWidth = lineWidth + charWidth;
			} else {
				lineCount++;
				nextWidth = 0;
				lineBreak = 0;
			}
			// spacing is added after every character, including right after a break, so each new
			// line starts at spacing instead of 0.
			lineWidth = nextWidth + spacing;
		}
		String[] lines = new String[lineCount];
		int width = 0;
		int lineStart = 0;
		int nextStart = 0;
		int breakSpace = -1;
		int breakWidth = 0;
		int lineIndex = 0;
		// line collects the current characters, and lineStart is the text index where that line
		// begins, so a space index can be turned into a cut length.
		String line = "";
		int breakLine = 0;
		// second pass fills the lines using the same breaking rules
		for (int pos = 0; pos < length; pos++) {
			char ch = text.charAt(pos);
			byte charWidth = advance[ch & 255];
			if (ch == ' ') {
				if (breakSpace != -1) {
					if (width > maxWidth) {
						breakLine = 1;
						int lastChar = breakSpace - 1;
						nextStart = breakSpace + 1;
						pos = breakSpace;
						width = breakWidth;
						breakSpace = -1;
						// Cutting at breakSpace - lineStart drops the space and everything
						// appended after it; those characters are added again as pos restarts
						// after the space.
						line = line.substring(0, lastChar - lineStart + 1);
					} else {
						breakSpace = pos;
						breakWidth = width;
					}
				} else {
					breakSpace = pos;
					breakWidth = width;
				}
			} else if (pos == length - 1) {
				if (breakSpace != -1 && width + charWidth > maxWidth) {
					breakLine = 1;
					int lastChar = breakSpace - 1;
					nextStart = breakSpace + 1;
					pos = breakSpace;
					width = breakWidth;
					breakSpace = -1;
					line = line.substring(0, lastChar - lineStart + 1);
				}
			} else if (ch == '\\' && pos < length - 1 && text.charAt(pos + 1) == 'N') {
				if (width > maxWidth && breakSpace != -1) {
					breakLine = 1;
					int lastChar = breakSpace - 1;
					nextStart = breakSpace + 1;
					pos = breakSpace;
					width = breakWidth;
					breakSpace = -1;
					line = line.substring(0, lastChar - lineStart + 1);
				} else {
					breakLine = 1;
					// The next line starts after the N, and the breakLine branch below keeps both
					// marker characters out of line.
					nextStart = pos + 2;
					pos++;
					breakSpace = -1;
				}
			}
			int nextWidth;
			if (breakLine == 0 && pos != length - 1) {
				line = line + ch;
				nextWidth = width + charWidth;
			} else {
				// The last character is appended only when no break was taken on it. This pass
				// follows the first one branch for branch, which keeps lineIndex within
				// lines.length.
				if (breakLine == 0)line = line + ch;
				lines[lineIndex] = line;
				lineIndex++;
				nextWidth = 0;
				breakLine = 0;
				lineStart = nextStart;
				line = "";
			}
			width = nextWidth + spacing;
		}
		return lines;
	}

	public final int measureText(String text, int spacing, boolean useLarge) {
		int length;
		// The width is the sum of advances plus one spacing between each pair: "AB" with advances
		// 5 and 6 and spacing -1 gives 10. An empty string gives -spacing.
		int width = ((length = text.length()) - 1) * spacing;
		if (useLarge) {
			for (int i = 0; i < length; i++) {
				width += largeAdvance[text.charAt(i) & 255];
			}
		} else {
			for (int i = 0; i < length; i++) {
				width += smallAdvance[text.charAt(i) & 255];
			}
		}
		return width;
	}

	protected final int measureWidest(String[] lines, int spacing, boolean useLarge) {
		int widest = 0;
		int i = 0;
		int width;
		for (; i < lines.length; i++) {
			// Each width is taken in the large font with spacing -1, and null entries are skipped;
			// the result is 0 when nothing is wider.
			if (lines[i] != null && lines[i] != "" && (width = measureText(lines[i], -1, true)) > widest) {
				widest = width;
			}
		}
		return widest;
	}

	/**
	 * offset is a zero or negative scroll position. Characters are skipped while the running
	 * offset is still negative and then kept until maxWidth runs out. Example: offset -10 and
	 * widths of 6 including spacing skip the first two characters and keep from the third, which
	 * starts at 2.
	 */
	private String trimText(String text, int offset, int letterSpacing, int fontStyle, int maxWidth) {
		byte[] advance = smallAdvance;
		int length;
		if ((length = text.length()) <= 0)return "";
		String visible = "";
		if (fontStyle <= 4)advance = largeAdvance;
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			int charWidth = advance[ch & 255] + letterSpacing;
			if (offset >= 0) {
				// A character that would cross maxWidth ends the result, so a partly visible last
				// character is dropped.
				if ((maxWidth -= charWidth) < 0)return visible;
				visible = visible + ch;
			}
			offset += charWidth;
		}
		return visible;
	}

	private int textOffsetAt(String text, int offset, int letterSpacing, int fontStyle) {
		byte[] advance = smallAdvance;
		int length;
		if ((length = text.length()) <= 0)return 0;
		if (fontStyle <= 4)advance = largeAdvance;
		int i = 0;
		for (; i < length; i++) {
			int charWidth = advance[text.charAt(i) & 255] + letterSpacing;
			// Returns the running offset at the first character that starts at or right of zero,
			// so the trimmed text is drawn there; it is 2 in the trimText example. It returns 0
			// when no character gets there.
			if (offset >= 0)return offset;
			offset += charWidth;
		}
		return 0;
	}

	public final void playSound(int index) {
		// index selects a subComponents entry; outside soundMode 2, with sound off, or for a null
		// entry nothing happens.
		if (soundMode == 2 && soundOn && subComponents[index] != null)subComponents[index].trigger();
	}

	public final void stopEffect() {
		if (selectedEffect != -1) {
			effects[selectedEffect].stop();
			selectedEffect = -1;
		}
	}

	/**
	 * The effect already playing is left alone; any other id stops it first, and -1 only stops. A
	 * new one starts only in soundMode 1 while soundOn. Ids 1..3 pass 3 to play, others -1.
	 */
	public final void playEffect(int effectId) {
		if (effectId == selectedEffect && effectId != -1)return;
		stopEffect();
		if (selectedEffect == -1 && soundMode == 1 && effectId != -1 && soundOn) {
			effects[effectId].play(effectId != 0 && effectId < 4 ? 3 : -1);
			selectedEffect = effectId;
		}
	}

	/**
	 * Uses a bitwise square root of the squared distance between two nodes. Starting at bit 65536
	 * keeps it exact while the squared distance is below 262144.
	 */
	protected static int distance(int from, int to) {
		int dx = xPositions[from] - xPositions[to];
		int dy = yPositions[from] - yPositions[to];
		int squared = dx * dx + dy * dy;
		int root = 0;
		int bit = 65536;
		// integer square root, the result is scaled down by 16
		do {
			int trial = root + bit;
			root >>= 1;
			if (trial <= squared) {
				squared -= trial;
				root += bit;
			}
		} while ((bit >>= 2) != 0);
		// The root is rounded up when the remainder exceeds it. Example: squared 1000 gives root
		// 31 with remainder 39, which rounds to 32, and 32 >> 4 is 2.
		return (root < squared ? root + 1 : root) >> 4;
	}

	/**
	 * Only the first occurrence is replaced, and the text comes back unchanged when the token is
	 * absent. When the token ends the text, no tail is appended.
	 */
	protected static String replaceFirst(String text, String token, String replacement) {
		int index;
		if ((index = text.indexOf(token)) != -1) {
			String result = text.substring(0, index) + replacement;
			int tail;
			if ((tail = index + token.length()) < text.length())result = result + text.substring(tail);
			return result;
		}
		return text;
	}

	public abstract void showMessage(int action, String title, String body, boolean confirm);

	protected abstract void openPauseMenu();

	protected final void showNextHint() {
		String title = null;
		String body = null;
		menuAction = -1;
		// Only the lowest set bit is taken, so lower-numbered hints show before higher ones.
		for (int bit = 0; bit < 22; bit++) {
			if ((pendingFlags & 1 << bit) != 0) {
				menuAction = bit;
				break;
			}
		}
		if (menuAction == 21) {
			openPauseMenu();
			// Bit 21 is known to be set here, so subtracting clears exactly that bit.
			pendingFlags -= 1 << 21;
			return;
		} else if (menuAction == -1) {
			return;
		} else {
			if (humanTurn || menuAction == 20) {
				String message;
				// Message 130 + action is split at its first '*': the text before it is the title
				// and the text after it is the body, and a '*' at index 0 means no title. The
				// message must contain a '*', because without one substring(0, -1) throws.
				int separator = (message = getMessage(130 + menuAction)).indexOf(42);
				body = message.substring(separator + 1);
				title = separator == 0 ? null : message.substring(0, separator);
				boolean appendTooltip = true;
				if (menuAction == 12) {
					// Action 12 appends message 170, with its <V> replaced by the part of message
					// 79 before the '*'.
					String unitName = getMessage(79).substring(0, getMessage(79).indexOf(42));
					body = body + "\\N" + replaceFirst(getMessage(170), "<V>", unitName);
				} else if (menuAction == 19) {
					// Action 19 keeps the text after '#' and skips the tooltip when bit 26 +
					// playerSide of packedValues[12] is set; otherwise it keeps the text before
					// '#'.
					if ((super.packedValues[12] & 1 << 26 + playerSide) != 0) {
						body = body.substring(body.indexOf(35) + 1);
						appendTooltip = false;
					} else {
						body = body.substring(0, body.indexOf(35));
					}
				} else if (menuAction == 20 && gameMode != 33)body = body.substring(0, body.indexOf(92));
				if (appendTooltip)body = body + buildTooltip(menuAction, false);
			}
			// Title and body stay null unless humanTurn is set or the action is 20; only action
			// 20 is passed as last.
			showMessage(menuAction, title, body, menuAction == 20);
			return;
		}
	}

	/**
	 * Outside screenId 44 the tip index is the id itself, except 9..11, which get none; screenId 44
	 * maps ids to shared tips. A tip is message 192 + index, a line break, then message 216 +
	 * index.
	 */
	protected final String buildTooltip(int id, boolean apply) {
		int tipIndex = screenId != 44 && id != 11 && id != 9 && id != 10 ? id : -1;
		String text = "";
		if (screenId == 44) {
			switch (id) {
				case 0:
					if (tipsOn) {
						// shownTips marks shown hints as bits 0..11. 4095 means all twelve were shown,
						// so it resets, which keeps the loop below from running forever.
						if (shownTips == 4095)shownTips = 0;
						int pick;
						// pick a hint that has not been shown yet
						do {
							pick = nextRandom(12);
						} while ((shownTips & 1 << pick) != 0);
						shownTips += 1 << pick;
						// Message 53 is wrapped at a very large width, so only its "\N" markers
						// split it. It must hold at least twelve parts, since pick ranges over
						// 0..11.
						text = getMessage(55) + ":\\N" + wrapText(getMessage(53), 8000000, 8, 0)[pick];
					}
					break;
				case 1:
				case 2:
				case 17:
				case 102:
				case 105:
					tipIndex = 6;
					break;
				case 3:
				case 4:
				case 5:
				case 7:
				case 8:
				case 100:
					tipIndex = 3;
					break;
				case 6:
				case 12:
				case 103:
					tipIndex = 4;
					break;
				case 9:
				case 10:
				case 11:
					tipIndex = 1;
					break;
				case 19:
					tipIndex = 5;
					break;
				case 20:
					// The message is picked by level / 10, so level 25 shows message 184.
					if (gameMode == 49)text = getMessage(180) + ":\\N" + getMessage(182 + level / 10);
					break;
				case 27:
				case 111:
					tipIndex = 7;
					break;
				case 101:
					// Character 251 is the last icon code, so drawText draws it from the icon
					// strip.
					text = "\\N\u00fb 2000";
					break;
				case 104:
				case 106:
				case 107:
				case 108:
				case 109:
					if (apply)tipIndex = 7;
					break;
			}
			// With apply in screenId 44, packedValues[6] grows by 4 on every call.
			if (apply)super.packedValues[6] += 4;
		}
		if (tipIndex != -1) {
			// Each tip is a pair of messages 24 apart; tipIndex 6 joins messages 198 and 222.
			text = getMessage(tipIndex + 192) + "\\N" + getMessage(tipIndex + 216);
			String icons = "";
			if (tipIndex == 2) {
				// Two distinct picks from 0..5; the loop redraws pickFirst until it differs from
				// pickSecond.
				pickSecond = nextRandom(6);
				do {
					pickFirst = nextRandom(6);
				} while (pickFirst == pickSecond);
				// Icon characters are 245 + pick, so picks 0..5 address the first six squares of
				// the icon strip.
				icons = icons + (char)(245 + pickFirst) + "    " + (char)(245 + pickSecond) + "   ";
			} else if (tipIndex == 3) {
				if (screenId == 44) {
					switch (id) {
						case 3:
							pickFirst = 5;
							pickSecond = 0;
							break;
						case 4:
							pickFirst = 3;
							pickSecond = 1;
							break;
						case 5:
							pickFirst = 3;
							pickSecond = 2;
							break;
						case 7:
							pickFirst = 0;
							pickSecond = 3;
							break;
						case 8:
							pickFirst = 5;
							pickSecond = 4;
							break;
						case 100:
							pickFirst = nextRandom(6);
							pickSecond = -1;
							break;
					}
				} else if (tipIndex == 3 && gameMode == 35) {
					pickFirst = nextRandom(6);
					pickSecond = -1;
				} else if (pickFirst == -1) {
					pickFirst = nextRandom(6);
					do {
						pickSecond = nextRandom(6);
					} while (pickSecond == pickFirst);
				}
				// A pickSecond of -1 means a single icon, so pickFirst is shown. Outside screenId
				// 44 and gameMode 35, an earlier pickFirst is kept until it is reset to -1.
				icons = icons + (char)(245 + (pickSecond == -1 ? pickFirst : pickSecond)) + "  ";
			}
			if (screenId != 44 || humanTurn)if (tipIndex == 2 || tipIndex == 3 || tipIndex == 7) {
				// The icon strip is reloaded before the icons can be drawn: "UN" for an icon pair
				// in tip 3, "BS" otherwise, with "SM" appended for tip 7.
				iconImage = loadImage((tipIndex == 3 && pickSecond != -1 ? "UN" : "BS") + (tipIndex == 7 ? "SM" : ""));
				// The icons replace the first <V> placeholder, wrapped in line breaks. Tip 7 adds
				// no icons, so its text is left as it is.
				if (icons != "")text = replaceFirst(text, "<V>", "\\N" + icons + "\\N\\N");
			}
		}
		// In screenId 44 the text is pushed down by two line breaks, except for ids 27, 111 and
		// 101.
		if (text != "")text = (screenId == 44 && id != 27 && id != 111 && id != 101 ? "\\N\\N" : "") + text;
		return text;
	}

	/**
	 * Collects the nodes linked to index through pairTable, with index first when includeSelf
	 * holds. found has eight entries, so at most eight may be kept; a rejected link's entry is
	 * overwritten by the next one because count does not advance.
	 */
	protected final byte[] pickTargets(int index, boolean includeSelf, Card mover) {
		lastIndex = (byte) index;
		int[] found = new int[8];
		int count;
		if (includeSelf) {
			// index is always written to found[0], but when count starts at 0 the first kept
			// neighbour overwrites it.
			count = !humanTurn && mover != null && cards[index] != null && cards[index].owner == playerSide && mover.relationTo(cards[index]) != 0 ? 0 : 1;
			found[0] = index;
		} else {
			count = 0;
		}
		for (int i = 0; i < pairTable.length; i++) {
			boolean linked = false;
			if ((pairTable[i] & 255) == index) {
				// A link matches from either side, and the other byte is stored.
				found[count] = pairTable[i] >> 8 & 255;
				linked = true;
			} else if ((pairTable[i] >> 8 & 255) == index) {
				found[count] = pairTable[i] & 255;
				linked = true;
			}
			// Without humanTurn a mover drops player cards it relates to with a nonzero result.
			// For a mover with unit type 24, a type 0 cell is kept only when it holds an enemy
			// card whose doubled strength exceeds the mover's.
			if (linked && !humanTurn && mover != null) {
				int target = found[count];
				if (cards[target] != null && cards[target].owner == playerSide && mover.relationTo(cards[target]) != 0) {
					linked = false;
				} else if (typeCodes[target] == 0) {
					for (int j = 0; j < mover.unitTypes.length; j++) {
						if (mover.unitTypes[j] == 24) {
							// A type 0 cell is kept when the mover's strength is less than twice
							// the target card's strength.
							linked = cards[target] != null && cards[target].owner != playerSide && cards[target].owner != -1 && mover.getStrength() < cards[target].getStrength() << 1;
							break;
						}
					}
				}
			}
			if (linked)count++;
		}
		// Copies only the kept entries into an array of the exact size.
		byte[] targets = new byte[count];
		for (int i = 0; i < count; i++)targets[i] = (byte)found[i];
		return targets;
	}

	/**
	 * For each slot category, finds the nearest node from origin that passes its test: 0 an enemy
	 * card, 1 a type 11 node not owned by playerSide, 2 an empty unowned node, 3 an owned type 11
	 * node, 4 a node of an enabled slotTypes type, and 5 an own card related 0 to origin's card.
	 */
	protected final void assignSlots(byte origin) {
		byte slot = 0;
		for (; slot < 6; slot++) {
			// 54 is the starting bound, so a node farther than 54 is never chosen, and one at
			// exactly 54 is chosen with chance one half.
			bestScores[slot] = 54;
			bestSlots[slot] = -1;
		}
		// origin itself is also tested, at distance 0.
		for (byte target = 0; target < 41; target++) {
			for (slot = 0; slot < 6; slot++) {
				boolean candidate = false;
				// Slot 4 applies only when origin is empty or its card's kind is 14 or more; a
				// player card at the target blocks it unless it is origin's own card related 0.
				if (slot == 4 && (cards[origin] == null || cards[origin].kind >= 14) && typeCodes[target] != -1) {
					for (byte type = 0; type < 8; type++) {
						if (typeCodes[target] == slotTypes[type] && (super.packedValues[12] & 1 << type) != 0) {
							candidate = !(cards[target] != null && cards[target].owner == playerSide && (cards[origin] == null || cards[target].owner != playerSide || cards[target].relationTo(cards[origin]) != 0));
							break;
						}
					}
				}
				// The distance is computed only when a category test passes. In slot 2, node types
				// 4..9 pass only 30 percent of the time, drawn again on each check.
				int dist;
				// keep the nearest matching target per slot, ties are broken at random
				if ((slot == 0 && cards[target] != null && cards[target].owner != playerSide && cards[target].owner != -1
						|| slot == 1 && typeCodes[target] == 11 && nodeOwners[target] != playerSide
						|| slot == 2 && nodeOwners[target] != playerSide && cards[target] == null && (typeCodes[target] < 4 || typeCodes[target] > 9 || nextRandom(100) < 30)
						|| slot == 4 && candidate
						|| slot == 5 && cards[origin] != null && cards[target] != null && cards[target].owner == playerSide && cards[origin].relationTo(cards[target]) == 0
						|| slot == 3 && typeCodes[target] == 11 && nodeOwners[target] == playerSide)
						&& ((dist = distance(target, origin)) < bestScores[slot] || dist == bestScores[slot] && nextRandom(100) < 50)) {
					bestScores[slot] = dist;
					bestSlots[slot] = target;
				}
			}
		}
	}

	protected static int maxAffordable(int index) {
		int cap;
		// The price is the low 24 bits and must not be zero. Example: gold 700 and price 250 give
		// 2, and any result above 5 is cut to 5.
		if ((cap = gold[playerSide] / (priceTable[index] & 0xffffff)) > 5)cap = 5;
		return cap;
	}

	protected final void pickSlotChoices() {
		byte[] lowest = new byte[2];
		byte[] highest = new byte[2];
		// Best and worst ranked types are found only when at least one side is computer
		// controlled. Both sides are ranked, because each computer side compares itself with the
		// other side's best.
		if (slotComputer[0] | slotComputer[1]) {
			for (int i = 0; i < 2; i++) {
				// A side that already has a choice uses it as both its highest and its lowest.
				highest[i] = slotChoices[i] != -1 ? slotChoices[i] : slotUnits[i].unitTypes[0];
				lowest[i] = highest[i];
			}
			for (int i = 0; i < 2; i++) {
				if (slotChoices[i] == -1) {
					for (int j = 1; j < slotUnits[i].unitTypes.length; j++) {
						short score;
						if ((score = rankScores[slotUnits[i].unitTypes[j]]) > rankScores[highest[i]])highest[i] = slotUnits[i].unitTypes[j];
						if (score < rankScores[lowest[i]])lowest[i] = slotUnits[i].unitTypes[j];
					}
				}
			}
		}
		for (int side = 0; side < 2; side++) {
			if (slotChoices[side] == -1) {
				// A card with one unit type always gets it; a human side with several types stays
				// at -1.
				if (slotUnits[side].unitTypes.length == 1)slotChoices[side] = slotUnits[side].unitTypes[0];
				else if (slotComputer[side]) {
					// side + 1 & 1 is the other side. Example: own best rank 40 against the other
					// side's 35 takes the highest type; against 45 it takes the lowest.
					if (rankScores[highest[side]] >= rankScores[highest[side + 1 & 1]])slotChoices[side] = highest[side];
					else slotChoices[side] = lowest[side];
				}
			}
		}
	}

	protected final String buildInfoText(int id) {
		String text;
		// Ids from 100 use message id - 5, so id 100 shows message 95 after its '*'.
		if (id >= 100) {
			String message;
			text = (message = getMessage(id + 95 - 100)).substring(message.indexOf(42) + 1);
		} else {
			String header;
			if (screenId == 32) {
				header = getMessage(23) + ": " + getMessage(23 + itemSubtypes[id]);
			} else if (screenId != 43) {
				String classes;
				// Message 40 holds three class names split by '*' and '#': ids 0..5 take the
				// first, 6..13 the second and 14 on the third.
				int firstSep = (classes = getMessage(40)).indexOf(42);
				int secondSep = classes.indexOf(35);
				int start;
				int end;
				if (id < 6) {
					start = 0;
					end = firstSep;
				} else if (id < 14) {
					start = firstSep + 1;
					end = secondSep;
				} else {
					start = secondSep + 1;
					end = classes.length();
				}
				header = getMessage(39) + ": " + classes.substring(start, end);
			} else {
				// priceTable is indexed by id - 14.
				header = getMessage(117) + ": \u00fb " + (priceTable[id - 14] & 0xffffff);
			}
			String body = header + "\\N";
			if (id < 6) {
				body = body + getMessage(34) + ": " + getMessage(65 + tierCodes[id]) + "\\N";
				if (screenId == 32 || screenId == 44) {
					String levelLabel = getMessage(148);
					body = body + levelLabel.substring(0, levelLabel.indexOf(42)) + ": " + getMessage(116) + " " + levelValues[id] + "\\N";
				}
				if (screenId == 32)body = body + getMessage(69) + ": " + '\u00fb' + " " + startingGold[id] + "\\N";
			}
			if (id >= 6 && ((screenId == 42 && gameMode == 33) || (screenId == 44 && phase == 4)))body = body + getMessage(157) + ": " + hoverCard.points + "\\N";
			// Stat lines are prefixed by icon codes 247, 249, 248 and 250; the first value is the
			// low byte of statsB times 3, the same as stats[19] in buildUnitStats.
			body = body + "\\N\u00f7:\t" + ((statsB[id] & 255) * 3) + "\t";
			body = body + "\u00f9:\t" + (statsB[id] >> 8 & 255) + " ";
			body = body + "\u00f8:\t" + (statsB[id] >> 16 & 255) + "\t";
			body = body + "\u00fa:\t" + (statsA[id] >> 16 & 255) + "\\N";
			body = body + "\\N" + getMessage(41) + ":\\N";
			if (screenId == 32 && tierCodes[id] != 2) {
				String tierText;
				int starSep = (tierText = getMessage(111)).indexOf(42);
				int hashSep = tierText.indexOf(35);
				// Tier 1 takes the text between '*' and '#' of message 111, and other tiers the
				// text after '#'.
				body = body + "- " + tierText.substring(0, starSep) + " " + tierText.substring((tierCodes[id] == 1 ? starSep : hashSep) + 1, tierCodes[id] == 1 ? hashSep : tierText.length()) + "\\N";
			}
			for (int bonus = 0; bonus < 4; bonus++) {
				int percent;
				// For bonuses 0 and 1, a value below 100 uses the text before '*' and a value
				// above uses the text between '*' and '#'; either way the rest after '#' follows,
				// with the gap from 100, so 85 shows 15%. For bonuses 2 and 3, 0 shows the text
				// after '*', and other values show value - 100, so 130 shows 30%.
				if ((percent = bonusPacked[id] >> (bonus << 3) & 255) != 100) {
					String bonusText;
					int starSep = (bonusText = getMessage(bonus + 107)).indexOf(42);
					body = body + "- ";
					if (bonus < 2) {
						int hashSep = bonusText.indexOf(35);
						body = body + bonusText.substring(percent < 100 ? 0 : starSep + 1, percent < 100 ? starSep : hashSep) + ' ' + bonusText.substring(hashSep + 1) + ": " + Math.abs(100 - percent) + '%';
					} else {
						body = body + (percent == 0 ? bonusText.substring(starSep + 1) : bonusText.substring(0, starSep) + ": " + (percent - 100) + '%');
					}
					body = body + "\\N";
				}
			}
			String description;
			// The description is message id + 70, after its '*'.
			text = body + (description = getMessage(id + 70)).substring(description.indexOf(42) + 1);
		}
		return text;
	}

	protected final MoveSearch buildUnitStats(int attacker, int defender, boolean playerFirst, boolean computer) {
		// Entries 0..3 are base values, 4, 5 and 22 come from statsA, 6..11 are six multipliers,
		// 12..18 are per-unit values, and 19..21 are the raw statsB values.
		int[] stats = {100, 50, 50, 50, 10, 10, 100, 100, 100, 100, 100, 100, 0, 0, 0, 200, 300, 300, 400, 100, 50, 50, 50};
		int side = playerFirst ? 0 : 1;
		int tier = 2;
		byte faction = -1;
		if (gameMode == 33) {
			// Points 0..33 give tier 1, 34..67 tier 2 and 68..101 tier 3. A faction is set only
			// for attacker ids from 6 whose card has an owner, mapped through codeMap.
			tier = slotUnits[side].points / 34 + 1;
			if (attacker >= 6 && (faction = slotUnits[side].owner) != -1)faction = codeMap[faction];
		}
		for (byte i = 0; i <= 2; i++)stats[i + 19] = (statsB[attacker] >> (i << 3) & 255) * (i == 0 ? 3 : 1);
		if (slotStats[side] == null) {
			// Without saved stats, base values 0..2 copy the raw ones, cut to 80 percent at tier
			// 1, and value 3 becomes 0.
			for (byte i = 0; i < 3; i++)stats[i] = stats[i + 19] * (tier == 1 ? 80 : 100) / 100;
			stats[3] = 0;
		} else {
			for (byte i = 0; i <= 3; i++)stats[i] = slotStats[side].getStat(i);
		}
		stats[5] = statsA[attacker] & 255;
		stats[4] = statsA[attacker] >> 8 & 255;
		stats[22] = statsA[attacker] >> 16 & 255;
		int[][] multipliers = new int[2][3];
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 3; j++)multipliers[i][j] = 100;
		}
		int[] overrides = new int[2];
		for (byte i = 0; i < 2; i++)overrides[i] = 100;
		switch (attacker) {
			case 3:
				stats[12] = 30;
				break;
			case 4:
				stats[13] = 12;
				break;
			case 6:
				stats[14] = 45;
				break;
			case 7:
				stats[14] = 22;
				break;
			case 10:
				if (slotStats[side] == null) {
					stats[1] >>= 1;
					stats[2] >>= 1;
				}
				break;
			case 11:
				stats[15] <<= 1;
				switch (categoryCodes[defender]) {
					case 17:
					case 33:
						overrides[0] = 30;
						break;
					case 34:
						overrides[0] = 300;
						break;
				}
				break;
			case 13:
				stats[16] = 0;
				stats[17] = 0;
				break;
			case 14:
				if (categoryCodes[defender] == 18)multipliers[1][0] = 47;
				break;
			case 15:
				stats[14] = 38;
				stats[13] = 23;
				break;
			case 16:
				if (categoryCodes[defender] == 34) {
					for (byte i = 0; i <= 1; i++)multipliers[0][i] = 30;
				}
				break;
			case 17:
				if (categoryCodes[defender] == 33) {
					for (byte i = 0; i <= 1; i++)multipliers[0][i] = 30;
				}
				break;
			case 18:
				if (defender < 6)overrides[0] = 125;
				break;
			case 19:
				if (defender == 14)multipliers[0][0] = 150;
				if (categoryCodes[defender] == 34 || categoryCodes[defender] == 18)overrides[1] = 40;
				break;
			case 20:
				stats[15] <<= 1;
				break;
			case 21:
				stats[12] = 25;
				break;
			case 22:
				if (categoryCodes[defender] == 18 || categoryCodes[defender] == 17) {
					overrides[0] = 70;
					overrides[1] = 70;
				}
				break;
		}
		// An override other than 100 replaces entries 0 and 1 of its row; entry 2 is left alone.
		for (byte i = 0; i < 2; i++) {
			if (overrides[i] != 100) {
				for (byte j = 0; j <= 1; j++)multipliers[i][j] = overrides[i];
			}
		}
		// The category pair is ordered attacker first when playerFirst holds, and the byte is
		// taken the same way as in matchupTable.
		int matchup = matchupTable[(categoryCodes[playerFirst ? attacker : defender] << 2) + categoryCodes[playerFirst ? defender : attacker]] >> (playerFirst ? 0 : 8) & 255;
		// Only multipliers[0][0] takes the matchup factor; for example, 100 with a factor of 150
		// becomes 150.
		for (int i = 0; i < 1; i++)multipliers[0][i] = multipliers[0][i] * matchup / 100;
		for (int i = 0; i <= 1; i++) {
			// Row 1 is scaled by bonus bytes 0 and 1, and row 0 by bytes 2 and 3.
			multipliers[1][i] = multipliers[1][i] * (bonusPacked[attacker] >> i * 8 & 255) / 100;
			multipliers[0][i] = multipliers[0][i] * (bonusPacked[attacker] >> 16 + i * 8 & 255) / 100;
		}
		if (tier == 3) {
			for (int i = 0; i <= 2; i++)multipliers[0][i] = multipliers[0][i] * 120 / 100;
		}
		// Flattened row by row: multipliers[0][0..2] go to stats 6..8 and multipliers[1][0..2] to
		// 9..11.
		for (int i = 0; i < 6; i++)stats[i + 6] = multipliers[i / 3][i % 3];
		return new MoveSearch(computer, attacker, stats, faction);
	}

	/**
	 * Stores board state in super.packedValues. 18 and 19 hold four codeMap and sideCodes bytes,
	 * 20..23 castle nodes, 35..38 gold, 24..34 node owners, 39..164 cards and 165 lastSlot.
	 * Nothing is written in gameMode 49, and without nodeOwners only the per-side values are
	 * stored.
	 */
	protected final void packCardData() {
		if (gameMode == 49)return;
		int codes = 0;
		int sides = 0;
		byte side = 0;
		for (; side < 4; side++) {
			// Byte side goes into bits side * 8, so side 2 lands in bits 16..23.
			codes += (codeMap[side] & 255) << (side << 3);
			sides += sideCodes[side] << (side << 3);
			super.packedValues[side + 20] = castleNodes[side];
			super.packedValues[side + 35] = gold[side];
		}
		if (nodeOwners == null)return;
		// The map offset is stored as 32 - mapOffsetX in the low 16 bits and 32 - mapOffsetY in the high 16
		// bits.
		super.packedValues[7] = -mapOffsetX + 32 + (-mapOffsetY + 32 << 16);
		// Example for the offset above: mapOffsetX 10 and mapOffsetY 5 store 22 + (27 << 16).
		super.packedValues[10] = level;
		super.packedValues[11] = playerSide;
		// The upper 20 bits are kept and shownTips goes in the low 12, so shownTips must stay below 4096.
		super.packedValues[8] = (super.packedValues[8] & -4096) + shownTips;
		super.packedValues[17] = pendingFlags;
		super.packedValues[18] = codes;
		super.packedValues[19] = sides;
		int packedFlags = 0;
		byte slot = 0;
		// Slots 0..40 hold the board cards and node owners. Slot 41 holds selectedCard only in
		// phases 2 and 3 and an empty marker otherwise.
		for (; slot < 42; slot++) {
			if (slot == 41) {
				packCard(phase != 2 && phase != 3 ? null : selectedCard, slot);
				super.packedValues[165] = lastSlot;
			} else {
				packCard(cards[slot], slot);
				// four card flags are packed into each value
				int shift = (slot & 3) << 3;
				packedFlags += (nodeOwners[slot] & 255) << shift;
				// Values are flushed after every fourth node and after node 40, so 41 owners fill
				// packedValues[24..34], the last holding node 40 alone.
				if (shift == 24 || slot == 40) {
					super.packedValues[24 + (slot >> 2)] = packedFlags;
					packedFlags = 0;
				}
			}
		}
		// Runs only after every value has been written.
		applyChanges();
	}

	protected final void packCard(Card card, int slot) {
		// Each slot owns three ints starting at 39 + slot * 3, so slot 41 uses 162..164.
		int index = 39 + slot * 3;
		if (card != null) {
			// moveState and owner are masked to a byte, but points and targetSlot are shifted unmasked, so
			// points must stay below 256 to leave owner intact.
			super.packedValues[index++] = (card.moveState & 255) + (card.points << 8) + ((card.owner & 255) << 16) + (card.targetSlot << 24);
			// The second int starts with the unit count in its low byte. Each unit then takes 8
			// bits, its count in the low 3 and its type above them, so counts must stay below 8.
			int packed = card.unitTypes.length;
			int shift = 8;
			for (byte i = 0; i < card.unitTypes.length; i++) {
				packed += (card.unitCounts[i] << shift) + (card.unitTypes[i] << shift + 3);
				// After the third unit the int is stored, and later units fill the next int from
				// bit 0 without a count byte.
				if (i == 2 || i == card.unitTypes.length - 1) {
					super.packedValues[index++] = packed;
					packed = shift = 0;
				} else {
					shift += 8;
				}
			}
		} else {
			// An empty slot is one 1 << 30 marker in its first int; the other two ints keep their
			// old values.
			super.packedValues[index] = 1 << 30;
		}
	}

	protected final boolean clipTo(Graphics g, int x, int y, int width, int height, int limit, BorderPainter painter) {
		// Returns true, meaning skip drawing, when the box is off screen or outside the band limit
		// sets; otherwise it sets the clip and returns false.
		if (x > screenWidth || y > screenHeight || x + width < 0 || y + height < 0 || y + height < limit || y > screenHeight + limit)return true;
		// A negative limit trims the box to end |limit| above the screen bottom. A positive limit
		// moves its top down to limit: y 12 and height 30 with limit 20 become y 20 and height 23.
		if (limit < 0) {
			int maxHeight = screenHeight + limit - y;
			if (height > maxHeight)height = maxHeight;
		} else if (limit > 0 && y < limit) {
			height -= limit - y - 1;
			y = limit;
		}
		if (painter != null) {
			// The painter gets the right and bottom edges rather than a width and height.
			painter.clip(g, x, y, x + width, y + height);
		} else {
			g.setClip(x, y, width, height);
		}
		return false;
	}

	protected final void drawScrollingText(Graphics g, int y, String text, int fontStyle, int spacing) {
		int textWidth = measureText(text, spacing, fontStyle <= 4);
		int left = 0 + marginX;
		int available = screenWidth - (left << 1);
		int x;
		if (textWidth > available) {
			// text wider than the screen scrolls back and forth
			if (scrollTicks++ > scrollDelay) {
				scrollOffset -= scrollSpeed;
				// It reverses once the offset passes -(textWidth - available + 1) on the left or
				// rises above 0 on the right, and resetting scrollTicks pauses it at each end.
				// Example: 150 px of text in 120 px turns back after sliding 31 px.
				if ((scrollSpeed > 0 && scrollOffset < -(textWidth - available + 1)) || (scrollSpeed < 0 && scrollOffset > 0)) {
					scrollSpeed = -scrollSpeed;
					scrollTicks = 0;
				}
			}
			x = left + textOffsetAt(text, scrollOffset, spacing, fontStyle);
			text = trimText(text, scrollOffset, spacing, fontStyle, available);
		} else {
			// Text that fits is centred between the margins.
			x = left + (available - textWidth >> 1);
		}
		drawText(g, text, x, y, spacing, fontStyle, 0, 0);
	}

	protected static void tileImage(Graphics g, int x, int y, int width, int height, Image tile) {
		g.setClip(x, y, width, height);
		int right = width + x;
		int bottom = height + y;
		// Both steps use the tile's width, so rows also advance by the width. The clip stays set
		// on return.
		for (; y < bottom; y += tile.getWidth()) {
			for (int tileX = x; tileX < right; tileX += tile.getWidth()) {
				g.drawImage(tile, tileX, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * -10000 for topY or bottomY skips that line and its ornament; for sideY it skips the whole
	 * outer frame.
	 */
	public final void drawFrame(Graphics g, int sideY, int topY, int bottomY) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(backgroundColor);
		if (topY != -10000)g.fillRect(0, topY, screenWidth, 1);
		if (bottomY != -10000)g.fillRect(0, bottomY, screenWidth, 1);
		int borderWidth = borderImage.getWidth();
		// borderImage holds four frames stacked vertically, each a quarter of its height. The top
		// ornament shows frames 1 and 3 side by side, and the bottom one frames 0 and 2.
		int borderHeight = borderImage.getHeight() >> 2;
		int borderX = (screenWidth >> 1) - borderWidth;
		if (topY != -10000) {
			topY -= borderHeight;
			g.setClip(borderX, topY, borderWidth << 1, borderHeight);
			g.drawImage(borderImage, borderX, topY - borderHeight, Graphics.TOP | Graphics.LEFT);
			g.drawImage(borderImage, borderX + borderWidth, topY - borderHeight * 3, Graphics.TOP | Graphics.LEFT);
		}
		if (bottomY != -10000) {
			bottomY++;
			g.setClip(borderX, bottomY, borderWidth << 1, borderHeight);
			g.drawImage(borderImage, borderX, bottomY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(borderImage, borderX + borderWidth, bottomY - (borderHeight << 1), Graphics.TOP | Graphics.LEFT);
		}
		if (sideY == -10000)return;
		int corner = cornerImage.getWidth() >> 1;
		int innerWidth = screenWidth - (corner << 1);
		int innerHeight = screenHeight - (corner << 1);
		int[] colors;
		(colors = new int[4])[0] = 0;
		colors[1] = accentColor;
		colors[2] = backgroundColor;
		colors[3] = 0;
		g.setClip(0, 0, screenWidth, screenHeight);
		// Four one-pixel lines from the edge inward: black, accentColor, backgroundColor, black;
		// corner squares are left for the images.
		for (int i = 0; i < 4; i++) {
			g.setColor(colors[i]);
			g.fillRect(corner, i, innerWidth, 1);
			g.fillRect(corner, screenHeight - 1 - i, innerWidth, 1);
			g.fillRect(i, corner, 1, innerHeight);
			g.fillRect(screenWidth - 1 - i, corner, 1, innerHeight);
		}
		int edgeWidth = edgeImage.getWidth();
		// edgeImage is also four stacked frames: top left uses frame 0, top right 3, bottom right
		// 2 and bottom left 1.
		int edgeHeight = edgeImage.getHeight() >> 2;
		g.setClip(0, 0, corner, corner);
		g.drawImage(cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(corner >> 1, 0, edgeWidth, edgeHeight);
		g.drawImage(edgeImage, corner >> 1, 0, Graphics.TOP | Graphics.LEFT);
		int rightX = screenWidth - corner;
		g.setClip(rightX, 0, corner, corner);
		g.drawImage(cornerImage, rightX - corner, 0, Graphics.TOP | Graphics.LEFT);
		int rightEdgeX = rightX - edgeWidth + (corner >> 1);
		g.setClip(rightEdgeX, 0, edgeWidth, edgeHeight);
		g.drawImage(edgeImage, rightEdgeX, 0 - edgeHeight * 3, Graphics.TOP | Graphics.LEFT);
		int bottomCornerY = screenHeight - corner;
		g.setClip(rightX, bottomCornerY, corner, corner);
		g.drawImage(cornerImage, rightX - corner, bottomCornerY - corner, Graphics.TOP | Graphics.LEFT);
		int bottomEdgeY = screenHeight - edgeHeight;
		g.setClip(rightEdgeX, bottomEdgeY, edgeWidth, edgeHeight);
		g.drawImage(edgeImage, rightEdgeX, bottomEdgeY - (edgeHeight << 1), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, bottomCornerY, corner, corner);
		g.drawImage(cornerImage, 0, bottomCornerY - corner, Graphics.TOP | Graphics.LEFT);
		g.setClip(corner >> 1, bottomEdgeY, edgeWidth, edgeHeight);
		g.drawImage(edgeImage, corner >> 1, bottomEdgeY - edgeHeight, Graphics.TOP | Graphics.LEFT);
		// The side pieces span two edge widths centred on sideY; sideImage holds four frames side
		// by side, with frames 3 and 2 on the left and 1 and 0 on the right.
		int sideTop = sideY - edgeWidth;
		g.setClip(0, sideTop, edgeHeight, edgeWidth << 1);
		g.drawImage(sideImage, edgeHeight * -3, sideTop, Graphics.TOP | Graphics.LEFT);
		g.drawImage(sideImage, -(edgeHeight << 1), sideTop + edgeWidth, Graphics.TOP | Graphics.LEFT);
		int rightSideX = screenWidth - edgeHeight;
		g.setClip(rightSideX, sideTop, edgeHeight, edgeWidth << 1);
		g.drawImage(sideImage, rightSideX - edgeHeight, sideTop, Graphics.TOP | Graphics.LEFT);
		g.drawImage(sideImage, rightSideX, sideTop + edgeWidth, Graphics.TOP | Graphics.LEFT);
	}

	protected static void drawCrossMarker(Graphics g, int x, int y, int size, int color, int outlineColor) {
		// Outline strokes are drawn first so the colored strokes lie on top. Each diagonal is two
		// pixels wide, with short caps above and below its ends.
		g.setColor(outlineColor);
		g.drawLine(x - 1, y, x + size - 2, y + size);
		g.drawLine(x + 2, y, x + size + 1, y + size);
		g.drawLine(x + 2, y + size, x + size + 1, y);
		g.drawLine(x - 1, y + size, x + size - 2, y);
		g.drawLine(x, y - 1, x + 1, y - 1);
		g.drawLine(x + size - 1, y - 1, x + size, y - 1);
		g.drawLine(x, y + size + 1, x + 1, y + size + 1);
		g.drawLine(x + size - 1, y + size + 1, x + size, y + size + 1);
		g.setColor(color);
		g.drawLine(x + 1, y, x + size, y + size);
		g.drawLine(x, y, x + size - 1, y + size);
		g.drawLine(x + 1, y + size, x + size, y);
		g.drawLine(x, y + size, x + size - 1, y);
	}

	public final void setupMenu(int x, int y, int width, int height, String[] items, int style, int color, int selectedColor, int shadowColor, int borderColor, int initialSelection, int anchor) {
		menuX = x;
		menuY = y;
		menuWidth = width;
		menuHeight = height;
		letterSpacing = -1;
		textAlign = 0;
		indentOffset = 3;
		itemLabels = items;
		alignMode = 1;
		itemX = null;
		itemWidths = null;
		// Room for "< " and " >" is taken from both sides, so labels fit between the arrows.
		menuX = menuX + measureText("< ", letterSpacing, true);
		menuWidth -= measureText("< ", letterSpacing, true);
		menuWidth -= measureText(" >", letterSpacing, true);
		itemPadding = largeLineHeight;
		rowStride = itemPadding;
		measureText("W", letterSpacing, textAlign <= 4);
		scrollSpeed = defaultScrollStep;
		scrollOffset = 0;
		scrollTicks = 0;
		selectedItem = initialSelection;
		visibleCount = 0;
		firstVisible = 0;
		itemX = new int[itemLabels.length];
		itemWidths = new int[itemLabels.length];
		// Example: height 60 with rowStride 12 gives (60 - 24) / 12 = 3 rows. When exactly one
		// item would be hidden, all items count as visible.
		visibleCount = menuHeight - (itemPadding << 1);
		visibleCount /= rowStride;
		visibleCount = visibleCount >= itemLabels.length ? itemLabels.length : visibleCount;
		if (visibleCount + 1 == itemLabels.length)visibleCount = itemLabels.length;
		rowY = menuY + (menuHeight - visibleCount * rowStride + indentOffset >> 1);
		// Centres one row of rowStride height in the menu: menuY 100, height 40 and stride 12 give
		// 114.
		rowY = menuY + (menuHeight - rowStride >> 1);
		for (int i = 0; i < itemLabels.length; i++) {
			String label = itemLabels[i];
			int ellipsisWidth = measureText("...", letterSpacing, true);
			itemWidths[i] = measureText(label, letterSpacing, true);
			// A label at least menuWidth wide is positioned as if cut to fit with "..." appended,
			// while itemWidths keeps its full width.
			if (itemWidths[i] >= menuWidth)label = trimText(label, 0, letterSpacing, textAlign, menuWidth - ellipsisWidth) + ("...");
			if (alignMode == 1) {
				itemX[i] = menuX + (menuWidth - measureText(label, letterSpacing, true) >> 1);
			} else if (alignMode == 2) {
				itemX[i] = menuX + menuWidth - measureText(label, letterSpacing, true);
			} else {
				itemX[i] = menuX;
			}
		}
		// An out-of-range initial selection falls back to item 0.
		if (selectedItem >= itemLabels.length)selectedItem = 0;
		if (selectedItem >= visibleCount) {
			firstVisible = selectedItem;
			if (firstVisible + visibleCount >= itemLabels.length)firstVisible = itemLabels.length - visibleCount;
		}
	}

	public final void setItemLabel(int index, String label) {
		// Indices past the end are ignored. The width and position are recomputed as in setupMenu,
		// with the font chosen by textAlign.
		if (index >= itemLabels.length)return;
		boolean useLarge = textAlign <= 4;
		itemLabels[index] = label;
		int ellipsisWidth = measureText("...", letterSpacing, useLarge);
		itemWidths[index] = measureText(label, letterSpacing, useLarge);
		if (itemWidths[index] >= menuWidth)label = trimText(label, 0, letterSpacing, textAlign, menuWidth - ellipsisWidth) + ("...");
		if (alignMode == 1) {
			itemX[index] = menuX + (menuWidth - measureText(label, letterSpacing, useLarge) >> 1);
		} else if (alignMode == 2) {
			itemX[index] = menuX + menuWidth - measureText(label, letterSpacing, useLarge);
		} else {
			itemX[index] = menuX;
		}
	}

	public final void moveSelection() {
		int previous = selectedItem;
		// Left and right step by one and wrap at both ends; the scroll restarts for the new label.
		if (keyLeft || keyRight) {
			selectedItem += keyLeft ? -1 : 1;
			delayKeyRepeat();
			scrollTicks = 0;
			scrollOffset = 0;
			scrollSpeed = defaultScrollStep;
			if (selectedItem < 0)selectedItem = itemLabels.length - 1;
			if (selectedItem >= itemLabels.length)selectedItem = 0;
		}
		// Only labels wider than menuWidth scroll, back and forth as in drawScrollingText.
		if (itemWidths[selectedItem] > menuWidth) {
			if (scrollTicks++ > scrollDelay) {
				scrollOffset -= scrollSpeed;
				if ((scrollSpeed > 0 && scrollOffset < -(itemWidths[selectedItem] - menuWidth + 1)) || (scrollSpeed < 0 && scrollOffset > 0)) {
					scrollSpeed = -scrollSpeed;
					scrollTicks = 0;
				}
			}
		}
		// Sound 8 plays only when the selection actually changed, so a one-item list stays silent.
		if (previous != selectedItem)playSound(8);
	}

	public final void drawMenu(Graphics g) {
		String label = null;
		boolean useLarge = textAlign <= 4;
		g.setClip(0, 0, screenWidth, screenHeight);
		int barHeight = scrollImage.getHeight() + 3;
		// The gradient bar is scrollImage's height + 3, centred on the menu's height.
		int barY = menuY - (barHeight - menuHeight >> 1);
		BorderPainter.fillGradient(g, 0, barY, screenWidth, barHeight, frameColorTop, frameColorBottom, true);
		g.setColor(separatorColor);
		g.fillRect(0, barY, screenWidth, 1);
		g.fillRect(0, barY + barHeight, screenWidth, 1);
		barY += 2;
		int halfWidth = scrollImage.getWidth() >> 1;
		g.setClip(0, barY, halfWidth, scrollImage.getHeight());
		g.drawImage(scrollImage, 0, barY, Graphics.TOP | Graphics.LEFT);
		g.setClip(screenWidth - halfWidth, barY, halfWidth, scrollImage.getHeight());
		// The left half of scrollImage is drawn at the left edge and its right half at the right
		// edge.
		g.drawImage(scrollImage, screenWidth - (halfWidth << 1), barY, Graphics.TOP | Graphics.LEFT);
		label = itemLabels[selectedItem];
		int offset = 0;
		int textY = rowY + 1;
		// A long label is drawn from its scroll position and cut to menuWidth - 1.
		if (itemWidths[selectedItem] > menuWidth) {
			offset = textOffsetAt(label, scrollOffset, letterSpacing, textAlign);
			label = trimText(label, scrollOffset, letterSpacing, textAlign, menuWidth - 1);
		}
		drawText(g, label, itemX[selectedItem] + offset, textY, letterSpacing, textAlign, 0, 0);
		// Arrows show only when the low three bits of frameTick exceed 3. At the first or last
		// item an arrow gets textAlign + 4, which for textAlign 0 is the large accent sheet.
		if ((frameTick & 7) > 3)drawText(g, "<", menuX - measureText("< ", letterSpacing, useLarge), rowY, 0, (selectedItem == 0 ? 4 : 0) + textAlign, 0, 0);
		if ((frameTick & 7) > 3)drawText(g, ">", menuX + menuWidth + measureText(" ", letterSpacing, useLarge), rowY, 0, (selectedItem == itemLabels.length - 1 ? 4 : 0) + textAlign, 0, 0);
	}

	protected final void findSelectedIndex(int id) {
		// The first match wins; an id not in menuIds selects index 0.
		for (int i = 0; i < menuIds.length; i++) {
			if (menuIds[i] == id) {
				selectedMenuIndex = i;
				return;
			}
		}
		selectedMenuIndex = 0;
	}

}
