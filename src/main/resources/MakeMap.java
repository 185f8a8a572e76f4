import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Writes the map data CELLS and the frame tables MAP.f, UT.f and BU.f (desktop JVM only, never
 * shipped code). Run after MakeResources, which writes MAP.png, UT.png and BU.png:
 *   java src/main/resources/MakeMap.java src/main/resources
 *
 * CELLS (read by GameScreen.loadMap): 14 arrays, each a u16 count then its values (short = 2
 * bytes, byte = 1, big-endian), in this order: short pairTable, short xPositions, short
 * yPositions, byte typeCodes, byte slotTypes, short rankScores, short startingGold, byte
 * levelValues, byte itemSubtypes, short decoColumnLimits, short decoSpotX, short decoSpotY,
 * short rectXs, short rectYs.
 * NAME.f (read by BorderPainter.addImage): u16 count, then per frame six shorts: x, y, width,
 * height in the sheet, and the x, y offset it is drawn at.
 */
public class MakeMap {

	static File outDir;

	// 41 cells on a hex grid of 7 rows x 6 columns (the last cell of row 6 is left out); odd rows
	// sit half a column to the right. Links: left, right and the two touching cells above and below.
	static final int ROWS = 7, COLUMNS = 6, COLUMN_WIDTH = 52, ROW_HEIGHT = 48;
	// cell frames (MAP frames 1..41) are centred on the cell point
	static final int CELL_WIDTH = 44, CELL_HEIGHT = 42;

	// indices the tutorial names (G:247-267, G5:1636-1733): castle 12 is side 1's (the second
	// castle by index), 17-18 and 17-20 are linked, 16 and 21 touch 19. No castle is cell 0, as a
	// 0 byte in castleNodes means "no castle". {index, row, column}
	static final int[][] FIXED = { { 1, 0, 0 }, { 12, 0, 5 }, { 16, 4, 5 }, { 17, 2, 2 }, { 18, 2, 3 },
			{ 19, 4, 4 }, { 20, 3, 2 }, { 21, 5, 4 } };

	// typeCodes by {row, column, type}: 11 castle, 0..9 buildings, 10 village; other cells -1.
	// 25 typed cells: the tutorial's first lesson lists them in a byte[25] (G:256-262, G5:1815-1829)
	static final int[][] TYPES = { { 0, 0, 11 }, { 0, 5, 11 }, { 6, 0, 11 }, { 6, 4, 11 },
			{ 3, 0, 0 }, { 1, 3, 1 }, { 5, 2, 2 }, { 2, 5, 3 }, { 3, 4, 4 }, { 5, 0, 5 }, { 0, 2, 6 }, { 6, 2, 7 },
			{ 4, 1, 8 }, { 1, 5, 9 },
			{ 0, 3, 10 }, { 2, 0, 10 }, { 3, 3, 10 }, { 4, 3, 10 }, { 5, 5, 10 }, { 6, 1, 10 }, { 6, 3, 10 }, { 1, 1, 10 },
			{ 4, 0, 10 }, { 5, 1, 10 }, { 1, 2, 10 } };

	// building type of special-unit slot i (unit kind 6 + i, bit i of packedValues[12]): den 6 ->
	// wolf, ruins 7 -> spider, crypt 9 -> ghost (bit 4), cave 8 -> wyvern (bit 6), tower 4 ->
	// dragon (bit 7, action 104); 12 = no building
	static final byte[] SLOT_TYPES = { 6, 7, 12, 12, 9, 12, 8, 4 };

	// unit value per type 0..24 (Card.getStrength, the computer's choices): lords, beasts, troops
	static final short[] RANK_SCORES = { 64, 64, 72, 56, 64, 72, 180, 200, 320, 260, 220, 340, 300, 500,
			150, 200, 400, 100, 180, 260, 300, 350, 500, 600, 120 };

	// per faction 0..5: starting gold, round of the tribute event, homeland (message 23 + value)
	static final short[] POWER_VALUES = { 1200, 1500, 1800, 1000, 1300, 1100 };
	static final byte[] LEVEL_VALUES = { 5, 7, 9, 4, 6, 8 };
	static final byte[] ITEM_SUBTYPES = { 1, 3, 2, 3, 2, 1 };

	// decorations: 60 spots; indices below 15, 30, 45 and the rest use the four columns of DECO
	static final int DECORATIONS = 60;
	static final short[] LEVEL_THRESHOLDS = { 15, 30, 45 };

	public static void main(String[] args) throws IOException {
		outDir = new File(args.length > 0 ? args[0] : ".");
		BufferedImage map = ImageIO.read(new File(outDir, "MAP.png"));
		BufferedImage units = ImageIO.read(new File(outDir, "UT.png"));
		BufferedImage buildings = ImageIO.read(new File(outDir, "BU.png"));
		int width = map.getWidth();
		int height = map.getHeight();

		int[] rowOf = new int[41];
		int[] columnOf = new int[41];
		int[][] indexAt = new int[ROWS][COLUMNS];
		for (int[] row : indexAt) java.util.Arrays.fill(row, -1);
		boolean[] used = new boolean[41];
		for (int[] f : FIXED) {
			indexAt[f[1]][f[2]] = f[0];
			used[f[0]] = true;
		}
		int next = 0;
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLUMNS; c++) {
				if (r == ROWS - 1 && c == COLUMNS - 1) continue;
				if (indexAt[r][c] == -1) {
					while (used[next]) next++;
					indexAt[r][c] = next;
					used[next] = true;
				}
				rowOf[indexAt[r][c]] = r;
				columnOf[indexAt[r][c]] = c;
			}
		}

		int left = (width - (COLUMNS * COLUMN_WIDTH + COLUMN_WIDTH / 2)) / 2;
		int top = (height - ROWS * ROW_HEIGHT) / 2;
		short[] xs = new short[41];
		short[] ys = new short[41];
		for (int i = 0; i < 41; i++) {
			xs[i] = (short) (left + COLUMN_WIDTH / 2 + columnOf[i] * COLUMN_WIDTH + (rowOf[i] & 1) * COLUMN_WIDTH / 2);
			ys[i] = (short) (top + ROW_HEIGHT / 2 + rowOf[i] * ROW_HEIGHT);
			check(xs[i] - CELL_WIDTH / 2 >= 0 && xs[i] + CELL_WIDTH / 2 <= width && ys[i] - CELL_HEIGHT / 2 >= 0
					&& ys[i] + CELL_HEIGHT / 2 <= height, "cell " + i + " outside the map");
		}

		// links, each once, low byte the lower index
		short[] links = new short[200];
		int linkCount = 0;
		int[] degree = new int[41];
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLUMNS; c++) {
				int a = cell(indexAt, r, c);
				if (a == -1) continue;
				int shift = (r & 1) == 0 ? -1 : 0;
				int[][] ahead = { { r, c + 1 }, { r + 1, c + shift }, { r + 1, c + shift + 1 } };
				for (int[] n : ahead) {
					int b = cell(indexAt, n[0], n[1]);
					if (b == -1) continue;
					links[linkCount++] = (short) (Math.min(a, b) | Math.max(a, b) << 8);
					degree[a]++;
					degree[b]++;
				}
			}
		}
		for (int i = 0; i < 41; i++) check(degree[i] <= 7, "cell " + i + " has more than 7 links");
		check(linked(links, linkCount, 17, 18) && linked(links, linkCount, 17, 20) && linked(links, linkCount, 19, 16)
				&& linked(links, linkCount, 19, 21), "tutorial links missing");

		byte[] types = new byte[41];
		java.util.Arrays.fill(types, (byte) -1);
		for (int[] t : TYPES) types[indexAt[t[0]][t[1]]] = (byte) t[2];
		int castles = 0, marked = 0;
		for (int i = 0; i < 41; i++) {
			if (types[i] == 11) castles++;
			if (types[i] != -1) marked++;
		}
		check(castles == 4 && types[12] == 11 && types[0] != 11 && marked == 25, "castles or typed cells wrong");
		int before12 = 0;
		for (int i = 0; i < 12; i++) if (types[i] == 11) before12++;
		check(before12 == 1, "castle 12 must be the second castle");

		// decorations at random spots, rectangles of the four castles for the birds to avoid
		Random random = new Random(41);
		short[] decoX = new short[DECORATIONS];
		short[] decoY = new short[DECORATIONS];
		for (int i = 0; i < DECORATIONS; i++) {
			decoX[i] = (short) random.nextInt(width - 8);
			decoY[i] = (short) random.nextInt(height - 8);
		}
		short[] first = new short[8];
		short[] second = new short[8];
		int k = 0;
		for (int i = 0; i < 41; i++) {
			if (types[i] != 11) continue;
			first[k] = (short) (xs[i] - CELL_WIDTH / 2);
			second[k] = (short) (ys[i] - CELL_HEIGHT / 2);
			first[k + 4] = (short) (xs[i] + CELL_WIDTH / 2);
			second[k + 4] = (short) (ys[i] + CELL_HEIGHT / 2);
			k++;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		shorts(out, java.util.Arrays.copyOf(links, linkCount));
		shorts(out, xs);
		shorts(out, ys);
		bytes(out, types);
		bytes(out, SLOT_TYPES);
		shorts(out, RANK_SCORES);
		shorts(out, POWER_VALUES);
		bytes(out, LEVEL_VALUES);
		bytes(out, ITEM_SUBTYPES);
		shorts(out, LEVEL_THRESHOLDS);
		shorts(out, decoX);
		shorts(out, decoY);
		shorts(out, first);
		shorts(out, second);
		save("CELLS", bytes);

		// MAP: frame 0 the whole map, frames 1..41 the cells at their place on the map
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeShort(42);
		frame(out, 0, 0, width, height, 0, 0);
		for (int i = 0; i < 41; i++) {
			int x = xs[i] - CELL_WIDTH / 2;
			int y = ys[i] - CELL_HEIGHT / 2;
			frame(out, x, y, CELL_WIDTH, CELL_HEIGHT, x, y);
		}
		save("MAP.f", bytes);
		strip("UT.f", units, 20);
		strip("BU.f", buildings, 12);
		System.out.println("Map data written to " + outDir.getPath());
	}

	static int cell(int[][] indexAt, int r, int c) {
		return r < 0 || r >= ROWS || c < 0 || c >= COLUMNS ? -1 : indexAt[r][c];
	}

	static boolean linked(short[] links, int count, int a, int b) {
		for (int i = 0; i < count; i++) {
			if ((links[i] & 255) == Math.min(a, b) && (links[i] >> 8 & 255) == Math.max(a, b)) return true;
		}
		return false;
	}

	/** count frames of equal width side by side */
	static void strip(String name, BufferedImage sheet, int count) throws IOException {
		int w = sheet.getWidth() / count;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(count);
		for (int i = 0; i < count; i++) frame(out, i * w, 0, w, sheet.getHeight(), 0, 0);
		save(name, bytes);
	}

	static void frame(DataOutputStream out, int x, int y, int w, int h, int dx, int dy) throws IOException {
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
		out.writeShort(dx);
		out.writeShort(dy);
	}

	static void shorts(DataOutputStream out, short[] values) throws IOException {
		out.writeShort(values.length);
		for (short v : values) out.writeShort(v);
	}

	static void bytes(DataOutputStream out, byte[] values) throws IOException {
		out.writeShort(values.length);
		for (byte v : values) out.writeByte(v);
	}

	static void check(boolean ok, String what) {
		if (!ok) throw new IllegalStateException(what);
	}

	static void save(String name, ByteArrayOutputStream bytes) throws IOException {
		FileOutputStream file = new FileOutputStream(new File(outDir, name));
		bytes.writeTo(file);
		file.close();
	}
}
