import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The 8x8 battle board of screen 11 and the fight of its two sides (players[0] and players[1]).
 * A swap of two neighbouring squares that makes a line of three or more of one colour resolves;
 * the cleared squares change both sides' stats; the fight ends when a side's stat 0 runs out.
 */
public final class GameState {
	private static final short EMPTY = -1;
	private static final int[] SPECIALS = {8, 64, 72, 80, 88, 96, 104, 112};
	// gem colours 0..5
	private static final int[] COLORS = {0xE03030, 0x3060F0, 0x30C040, 0xE8D030, 0xB050E0, 0x30D0D0};
	// bar colour of stats 0..3: the colour of the gem that raises the stat
	private static final int[] BAR_COLORS = {0x30C040, 0xB050E0, 0xE8D030, 0x30D0D0};
	// MoveSearch passes stats in the order 2, 1, 0, 3
	private static final int[] STAT_ORDER = {2, 1, 0, 3};
	// frames: cleared squares shown as holes, computer's pause, pause before the result, change shown
	private static final int STEP_FRAMES = 4, CPU_FRAMES = 12, END_FRAMES = 15, ITEM_FRAMES = 30;

	/** board[col][row], row 0 at the top. */
	public Square[][] board = new Square[8][8];
	/** The two sides (slotStats); a side whose MoveSearch was built with computer true is played by findBestMove. */
	public MoveSearch[] players;
	/** 0 normal; 1 and 2 give MoveSearch's scripted opening moves. */
	public int mode;
	/** Slot (0 or 1) to move. */
	public int turn;
	/** 0 pick a square, 1 pick its neighbour, 19 board resolving, 20 computer's move, 85 fight over (19, 20, 85 hold the pause menu back). */
	public int phase;
	/** 0 waiting for a move, 9 board busy; at the end 1 = slot 0 won, 2 = slot 1 won. */
	public int result;
	/** At the end: 1 = the human side won, 2 = it lost (the human side is slot 0 unless slot 0 is the computer). */
	public int battleMode;
	/** The last stat change (int[] slot + the showChange deltas) while shown in the bottom strip, else null. */
	public Object pendingChange;
	/** Layout: [(slot * 4 + stat) * 4 + 0..3] = x, y, w, h of the bar of stats 0..3; [32] = height of the bottom strip. */
	public int[] barLayout = new int[33];
	/** Squares of each gem colour 0..5 the human side cleared in this fight. */
	public int[] diceRolls = new int[6];
	/** At the end: the share of the other side's stat 0 (of its cap, stat 19) the human side took, 0..99. */
	public int rollResult;
	public Random random = new Random();

	private GameScreen screen;
	private boolean[] computer = new boolean[2];
	private Vector moves = new Vector();
	private int cursorCol = 3, cursorRow = 3, pickedCol = -1, pickedRow;
	private int timer, itemTimer, winner;

	/** players: the two MoveSearch of the fight (slot 0 moves first); mode: see mode. */
	public GameState(GameScreen screen, MoveSearch[] players, int mode) {
		this.screen = screen;
		this.players = players;
		this.mode = mode;
		MoveSearch.openingStep = 0;
		for (int i = 0; i < 2; i++) {
			// reset() clears computer, so the computer flag is read first
			computer[i] = players[i].computer;
			players[i].reset();
			players[i].game = this;
			players[i].opponent = players[i ^ 1];
			players[i].board = board;
		}
		deal();
		startTurn();
	}

	public static Square squareAt(Square[][] b, int col, int row) {
		return col < 0 || row < 0 || col > 7 || row > 7 ? null : b[col][row];
	}

	/** Whether a piece (or its kind bits) is empty. */
	public static boolean isEmpty(int piece) {
		return (piece & 65528) == 65528;
	}

	/** Clears the visited marks and sets every square's kind. */
	public static void updateBoard(Square[][] b) {
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				Square s = b[c][r];
				s.visited = false;
				s.kind = isEmpty(s.piece) ? 255 : lineKind(b, c, r);
			}
		}
	}

	private static int colorAt(Square[][] b, int col, int row) {
		Square s = squareAt(b, col, row);
		return s == null || isEmpty(s.piece) ? -1 : s.piece & 7;
	}

	// 1 if the square lies in a row of three or more of its colour, 2 in a column, 3 both
	private static int lineKind(Square[][] b, int col, int row) {
		int color = colorAt(b, col, row);
		if (color < 0) {
			return 0;
		}
		int rowRun = 1;
		int columnRun = 1;
		for (int i = col - 1; colorAt(b, i, row) == color; i--) rowRun++;
		for (int i = col + 1; colorAt(b, i, row) == color; i++) rowRun++;
		for (int i = row - 1; colorAt(b, col, i) == color; i--) columnRun++;
		for (int i = row + 1; colorAt(b, col, i) == color; i++) columnRun++;
		return (rowRun >= 3 ? 1 : 0) | (columnRun >= 3 ? 2 : 0);
	}

	/** Number of swaps {col, row, dir} (dir 0 = with col + 1, else row + 1) that hit; collect keeps them for the computer. */
	public int countMoves(Square[][] b, boolean collect) {
		if (collect) {
			moves = new Vector();
		}
		int n = 0;
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				for (int dir = 0; dir < 2; dir++) {
					int tc = dir == 0 ? c + 1 : c;
					int tr = dir == 0 ? r : r + 1;
					if (tc < 8 && tr < 8) {
						swap(b, c, r, tc, tr);
						boolean hit = hits(b, c, r, tc, tr, false);
						swap(b, c, r, tc, tr);
						if (hit) {
							n++;
							if (collect) {
								moves.addElement(new int[] {c, r, dir});
							}
						}
					}
				}
			}
		}
		return n;
	}

	/**
	 * After a swap with piece: whether the square at col,row is hit. A kind-64 square always is, and
	 * with mark it takes piece's colour and is marked matched; any other square when it lies in a line.
	 */
	public boolean isMatched(int col, int row, int piece, Square[][] b, boolean mark) {
		Square s = b[col][row];
		if ((s.piece & 65528) == 64) {
			if (mark) {
				s.piece = (short) (64 | piece & 7);
				s.kind = 1;
			}
			return true;
		}
		return lineKind(b, col, row) != 0;
	}

	// the test findBestMove makes after its trial swap
	private boolean hits(Square[][] b, int fc, int fr, int tc, int tr, boolean mark) {
		int fromType = b[fc][fr].piece & 65528;
		int toType = b[tc][tr].piece & 65528;
		if (toType == 64) {
			return !isEmpty(fromType) && isMatched(tc, tr, b[fc][fr].piece & 7, b, mark);
		} else if (fromType == 64) {
			return !isEmpty(toType) && isMatched(fc, fr, b[tc][tr].piece & 7, b, mark);
		}
		return isMatched(fc, fr, b[tc][tr].piece, b, mark) | isMatched(tc, tr, b[fc][fr].piece, b, mark);
	}

	private static void swap(Square[][] b, int fc, int fr, int tc, int tr) {
		Square s = b[fc][fr];
		b[fc][fr] = b[tc][tr];
		b[tc][tr] = s;
	}

	/** A random number in [0, n). */
	public int nextRandom(int n) {
		return random.nextInt(n);
	}

	/**
	 * Shows a stat change of slot: deltas of its stats 2, 1, 0, 3, then of the other side's stats 2, 1, 0, 3.
	 */
	public void showChange(int slot, int own2, int own1, int own0, int own3, int other2, int other1, int other0, int other3) {
		pendingChange = new int[] {slot, own2, own1, own0, own3, other2, other1, other0, other3};
		itemTimer = ITEM_FRAMES;
	}

	private short newPiece() {
		int p = nextRandom(6);
		if (nextRandom(20) == 0) {
			p |= SPECIALS[nextRandom(8)];
		}
		return (short) p;
	}

	// a new board with no line and at least one move
	private void deal() {
		do {
			for (int c = 0; c < 8; c++) {
				for (int r = 0; r < 8; r++) {
					board[c][r] = null;
				}
			}
			for (int c = 0; c < 8; c++) {
				for (int r = 0; r < 8; r++) {
					do {
						board[c][r] = new Square(newPiece());
					} while (lineKind(board, c, r) != 0);
				}
			}
		} while (countMoves(board, false) == 0);
		updateBoard(board);
	}

	private void startTurn() {
		result = 0;
		pickedCol = -1;
		if (computer[turn]) {
			phase = 20;
			timer = CPU_FRAMES;
		} else {
			phase = 0;
		}
	}

	private int humanSlot() {
		return computer[0] ? 1 : 0;
	}

	// the swap of the side to move; a swap that hits nothing is taken back
	private boolean play(int fc, int fr, int tc, int tr) {
		swap(board, fc, fr, tc, tr);
		updateBoard(board);
		if (!hits(board, fc, fr, tc, tr, true)) {
			swap(board, fc, fr, tc, tr);
			updateBoard(board);
			return false;
		}
		clearStep();
		return true;
	}

	// clears the matched squares and what the special kinds walk, and scores them for the side to move
	private void clearStep() {
		int[] counts = new int[15];
		// the visited marks were cleared by updateBoard before this step
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				int kind = board[c][r].kind;
				if (kind != 0 && kind != 255) {
					players[turn].countReached(c, r, counts);
					// counted as findBestMove counts it
					if (kind == 3 && mode == 1) {
						counts[0] += 20;
					}
				}
			}
		}
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				Square s = board[c][r];
				if (s.visited) {
					if (turn == humanSlot() && (s.piece & 7) < 6) {
						diceRolls[s.piece & 7]++;
					}
					s.piece = EMPTY;
					s.kind = 255;
				}
			}
		}
		score(counts);
		phase = 19;
		result = 9;
		timer = STEP_FRAMES;
		if (players[turn ^ 1].getStat(0) <= 0) {
			finish(turn);
		} else if (players[turn].getStat(0) <= 0) {
			finish(turn ^ 1);
		}
	}

	/**
	 * The stat steps of findBestMove for the colour counts: the mover's gains, then the hits on the
	 * other side, each given the callee's values first as the hit methods take them.
	 */
	private void score(int[] counts) {
		MoveSearch me = players[turn];
		MoveSearch op = players[turn ^ 1];
		int[] effects = new int[6];
		for (int color = 0; color < 6; color++) {
			if (counts[color] >= 1) {
				effects[color] = counts[color] >= 6 ? 15 : counts[color] >= 3 ? (counts[color] >> 1) * 5 : 1;
			}
		}
		// [0..3] mover's stats 2, 1, 0, 3; [4..7] the other side's
		int[] v = new int[8];
		int[] old = new int[8];
		for (int i = 0; i < 8; i++) {
			old[i] = v[i] = (i < 4 ? me : op).getStat(statOf(i));
		}
		step(0, effects[2], v, false);
		step(1, effects[5], v, false);
		step(2, effects[3], v, false);
		step(3, effects[4], v, false);
		if (effects[0] > 0 && v[0] >= 4) {
			step(4, effects[0], v, true);
		}
		if (effects[1] > 0 && v[1] >= 4) {
			step(5, effects[1], v, true);
		}
		if (v[3] >= me.getStat(22) && v[0] >= 7 && v[1] >= 7) {
			step(6, effects[5], v, true);
		}
		boolean changed = false;
		for (int i = 0; i < 8; i++) {
			MoveSearch p = i < 4 ? me : op;
			int cap = p.getStat(statOf(i) + 19);
			p.setStat(statOf(i), v[i] > cap ? cap : v[i]);
			v[i] = p.getStat(statOf(i)) - old[i];
			changed |= v[i] != 0;
		}
		if (changed) {
			showChange(turn, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
		}
	}

	private static int statOf(int i) {
		return STAT_ORDER[i & 3];
	}

	// one MoveSearch step on v; onOther: called on the other side with the mover as attacker
	private void step(int method, int effect, int[] v, boolean onOther) {
		MoveSearch me = players[turn];
		MoveSearch callee = onOther ? players[turn ^ 1] : me;
		int ownBase = onOther ? 4 : 0;
		int otherBase = 4 - ownBase;
		int[][] out = new int[8][1];
		switch (method) {
		case 0:
			callee.shiftValue0(effect, v[ownBase], v[ownBase + 1], v[ownBase + 2], v[ownBase + 3], v[otherBase], v[otherBase + 1], v[otherBase + 2], v[otherBase + 3], out[0], out[1], out[2], out[3], out[4], out[5], out[6], out[7]);
			break;
		case 1:
			callee.raiseValue3(effect, v[ownBase], v[ownBase + 1], v[ownBase + 2], v[ownBase + 3], v[otherBase], v[otherBase + 1], v[otherBase + 2], v[otherBase + 3], out[0], out[1], out[2], out[3], out[4], out[5], out[6], out[7]);
			break;
		case 2:
			callee.raiseValue2(effect, v[ownBase], v[ownBase + 1], v[ownBase + 2], v[ownBase + 3], v[otherBase], v[otherBase + 1], v[otherBase + 2], v[otherBase + 3], out[0], out[1], out[2], out[3], out[4], out[5], out[6], out[7]);
			break;
		case 3:
			callee.raiseValue1(effect, v[ownBase], v[ownBase + 1], v[ownBase + 2], v[ownBase + 3], v[otherBase], v[otherBase + 1], v[otherBase + 2], v[otherBase + 3], out[0], out[1], out[2], out[3], out[4], out[5], out[6], out[7]);
			break;
		case 4:
			callee.hitWithStat5(effect, me, v[ownBase], v[ownBase + 1], v[ownBase + 2], v[ownBase + 3], v[otherBase], v[otherBase + 1], v[otherBase + 2], v[otherBase + 3], out[0], out[1], out[2], out[3], out[4], out[5], out[6], out[7]);
			break;
		case 5:
			callee.hitWithStat4(effect, me, v[ownBase], v[ownBase + 1], v[ownBase + 2], v[ownBase + 3], v[otherBase], v[otherBase + 1], v[otherBase + 2], v[otherBase + 3], out[0], out[1], out[2], out[3], out[4], out[5], out[6], out[7]);
			break;
		default:
			callee.hitWithAllStats(effect, me, v[ownBase], v[ownBase + 1], v[ownBase + 2], v[ownBase + 3], v[otherBase], v[otherBase + 1], v[otherBase + 2], v[otherBase + 3], out[0], out[1], out[2], out[3], out[4], out[5], out[6], out[7]);
			break;
		}
		for (int i = 0; i < 4; i++) {
			v[ownBase + i] = out[i][0];
			v[otherBase + i] = out[4 + i][0];
		}
	}

	private void finish(int slot) {
		winner = slot;
		phase = 85;
		// the board is busy until the pause ends, then result names the winner
		result = 9;
		timer = END_FRAMES;
		battleMode = (slot == 0) ^ computer[0] ? 1 : 2;
		// the score of a lost event fight (finishAction, action 6): how much of the other side's life was taken
		MoveSearch other = players[humanSlot() ^ 1];
		int taken = (other.getStat(19) - other.getStat(0)) * 100 / (other.getStat(19) + 1);
		rollResult = taken > 99 ? 99 : taken < 0 ? 0 : taken;
	}

	// the holes fill: squares above fall, new ones come in at the top; a new line resolves again
	private void fallStep() {
		for (int c = 0; c < 8; c++) {
			int to = 7;
			for (int r = 7; r >= 0; r--) {
				if (!isEmpty(board[c][r].piece)) {
					board[c][to--] = board[c][r];
				}
			}
			while (to >= 0) {
				board[c][to--] = new Square(newPiece());
			}
		}
		updateBoard(board);
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				if (board[c][r].kind != 0) {
					clearStep();
					return;
				}
			}
		}
		if (countMoves(board, false) == 0) {
			deal();
		}
		turn ^= 1;
		startTurn();
	}

	private void computerMove() {
		MoveSearch p = players[turn];
		countMoves(board, true);
		p.board = board;
		p.candidates = moves;
		p.bestMove = null;
		int[] m = p.findBestMove(false, false);
		if (play(m[0], m[1], m[2] == 0 ? m[0] + 1 : m[0], m[2] == 0 ? m[1] : m[1] + 1)) {
			p.previousMove = m;
		} else {
			// a scripted move that hits nothing: the next one is tried
			timer = 1;
		}
	}

	/** One frame of screen 11: cursor and swaps of a human side, else the board and the computer. True when input was used. */
	public boolean handleInput(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean softLeft) {
		if (itemTimer > 0 && --itemTimer == 0) {
			pendingChange = null;
		}
		if (softLeft && phase != 85 && screen.gameMode == 49 && !screen.campaignMode) {
			// labelled Skip (129) in the demo's chain of lessons: the lesson ends as won
			finish(humanSlot());
			return true;
		}
		if (phase > 1) {
			if (timer > 0) {
				timer--;
			} else if (phase == 19) {
				fallStep();
			} else if (phase == 20) {
				computerMove();
			} else if (result == 9) {
				result = winner + 1;
			}
			return false;
		}
		if (left | right | up | down) {
			cursorCol += left ? -1 : right ? 1 : 0;
			cursorRow += up ? -1 : down ? 1 : 0;
			cursorCol = cursorCol < 0 ? 0 : cursorCol > 7 ? 7 : cursorCol;
			cursorRow = cursorRow < 0 ? 0 : cursorRow > 7 ? 7 : cursorRow;
			return true;
		}
		if (softLeft && phase == 1) {
			pickedCol = -1;
			phase = 0;
			return true;
		}
		if (fire) {
			int dc = cursorCol - pickedCol;
			int dr = cursorRow - pickedRow;
			if (phase == 1 && dc * dc + dr * dr == 1) {
				phase = 0;
				pickedCol = -1;
				play(cursorCol - dc, cursorRow - dr, cursorCol, cursorRow);
			} else if (phase == 1 && dc == 0 && dr == 0) {
				phase = 0;
				pickedCol = -1;
			} else {
				pickedCol = cursorCol;
				pickedRow = cursorRow;
				phase = 1;
			}
			return true;
		}
		return false;
	}

	/** Paints the bars of both sides (human side left), the board, the cursor and the last change. */
	public void draw(Graphics g) {
		int w = screen.screenWidth;
		int h = screen.screenHeight;
		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		int half = w >> 1;
		int top = 4 * 5 + 5;
		for (int slot = 0; slot < 2; slot++) {
			int x = (slot == humanSlot() ? 0 : half) + 3;
			MoveSearch p = players[slot];
			for (int stat = 0; stat < 4; stat++) {
				int k = (slot * 4 + stat) * 4;
				barLayout[k] = x;
				barLayout[k + 1] = 3 + stat * 5;
				barLayout[k + 2] = half - 6;
				barLayout[k + 3] = 4;
				int cap = p.getStat(stat + 19);
				g.setColor(0x404040);
				g.fillRect(x, barLayout[k + 1], half - 6, 4);
				g.setColor(BAR_COLORS[stat]);
				g.fillRect(x, barLayout[k + 1], cap > 0 ? (half - 6) * p.getStat(stat) / cap : 0, 4);
			}
			if (slot == turn && phase != 85) {
				g.setColor(0xFFFFFF);
				g.drawRect(x - 2, 1, half - 3, top - 4);
			}
		}
		int strip = font.getHeight() + 2;
		barLayout[32] = strip;
		int avail = h - top - strip;
		int cell = (w < avail ? w : avail) >> 3;
		int bx = (w - (cell << 3)) >> 1;
		int by = top + ((avail - (cell << 3)) >> 1);
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				int x = bx + c * cell;
				int y = by + r * cell;
				g.setColor(0x202020);
				g.fillRect(x, y, cell, cell);
				short piece = board[c][r].piece;
				if (!isEmpty(piece)) {
					g.setColor(COLORS[piece & 7]);
					g.fillRect(x + 1, y + 1, cell - 2, cell - 2);
					if ((piece & 65528) != 0) {
						// special kind: a white mark, filled for kind 64
						g.setColor(0xFFFFFF);
						if ((piece & 65528) == 64) {
							g.fillRect(x + cell / 3, y + cell / 3, cell / 3, cell / 3);
						} else {
							g.drawRect(x + cell / 4, y + cell / 4, cell / 2 - 1, cell / 2 - 1);
						}
					}
				}
			}
		}
		if (phase <= 1) {
			if (pickedCol >= 0) {
				g.setColor(0xFF00FF);
				g.drawRect(bx + pickedCol * cell + 1, by + pickedRow * cell + 1, cell - 3, cell - 3);
			}
			g.setColor(0xFFFFFF);
			g.drawRect(bx + cursorCol * cell, by + cursorRow * cell, cell - 1, cell - 1);
		}
		if (pendingChange != null) {
			// stat 0 change of each side under its bars
			int[] change = (int[]) pendingChange;
			for (int i = 0; i < 2; i++) {
				int slot = i == 0 ? change[0] : change[0] ^ 1;
				int delta = change[i == 0 ? 3 : 7];
				if (delta != 0) {
					g.setColor(delta > 0 ? 0x30C040 : 0xE03030);
					g.drawString(delta > 0 ? "+".concat(String.valueOf(delta)) : String.valueOf(delta), (slot == humanSlot() ? 0 : half) + (half >> 1), h - strip + 1, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}
}
