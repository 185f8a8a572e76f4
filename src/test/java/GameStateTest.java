import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/** The battle board rules of GameState, driven through handleInput as screen 11 does. */
public class GameStateTest {

	private static MoveSearch side(boolean computer) {
		return new MoveSearch(computer, 14, new int[] {100, 10, 50, 0, 10, 10, 100, 100, 100, 100, 100, 100, 0, 0, 0, 200, 300, 300, 400, 100, 50, 50, 50}, 0);
	}

	private static GameState game(boolean secondIsComputer) {
		GameState gs = new GameState(null, new MoveSearch[] {side(false), side(secondIsComputer)}, 0);
		gs.random = new Random(7);
		// plain gems, colour (c + 2r) % 6: no line anywhere
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				gs.board[c][r].piece = (short) ((c + 2 * r) % 6);
			}
		}
		// a move far off (swap (7,6) with (7,7)), so the board is never dealt again here
		gs.board[5][7].piece = 5;
		gs.board[6][7].piece = 5;
		gs.board[7][6].piece = 5;
		return gs;
	}

	// (0,2), (1,2) and (2,3) get colour; swapping (2,2) with (2,3) then makes the row-2 line (0..2, 2)
	private static void makeLine(GameState gs, int color, int filler) {
		gs.board[0][2].piece = (short) color;
		gs.board[1][2].piece = (short) color;
		gs.board[2][3].piece = (short) color;
		gs.board[2][2].piece = (short) filler;
		assertSettled(gs);
	}

	private static void assertSettled(GameState gs) {
		GameState.updateBoard(gs.board);
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				assertFalse(GameState.isEmpty(gs.board[c][r].piece));
				assertEquals("line at " + c + "," + r, 0, gs.board[c][r].kind);
			}
		}
	}

	private static void press(GameState gs, int dir) {
		gs.handleInput(dir == 0, dir == 1, dir == 2, dir == 3, dir == 4, false);
	}

	// moves the cursor to col,row and presses fire
	private static void pick(GameState gs, int col, int row) {
		for (int i = 0; i < 8; i++) {
			press(gs, 0);
			press(gs, 2);
		}
		for (int i = 0; i < col; i++) press(gs, 1);
		for (int i = 0; i < row; i++) press(gs, 3);
		press(gs, 4);
	}

	private static void swap(GameState gs, int c1, int r1, int c2, int r2) {
		pick(gs, c1, r1);
		pick(gs, c2, r2);
	}

	// frames until the board has resolved and, at the end, the result is set
	private static void settle(GameState gs) {
		for (int i = 0; i < 1000 && (gs.phase == 19 || gs.phase == 85 && gs.result == 9); i++) {
			gs.handleInput(false, false, false, false, false, false);
		}
	}

	private static boolean onBoard(GameState gs, Square s) {
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				if (gs.board[c][r] == s) return true;
			}
		}
		return false;
	}

	@Test
	public void lineOfThreeClearsAndRefills() {
		GameState gs = game(false);
		makeLine(gs, 4, 0);
		Square a = gs.board[0][2], b = gs.board[1][2], moved = gs.board[2][3], above = gs.board[0][1], other = gs.board[5][5];
		swap(gs, 2, 2, 2, 3);
		assertEquals(19, gs.phase);
		assertTrue(GameState.isEmpty(gs.board[0][2].piece));
		settle(gs);
		assertFalse(onBoard(gs, a));
		assertFalse(onBoard(gs, b));
		assertFalse(onBoard(gs, moved));
		// the square above fell one row, the one far off stayed
		assertSame(above, gs.board[0][2]);
		assertSame(other, gs.board[5][5]);
		assertSettled(gs);
		// three of colour 4 raise stat 1 by raiseValue1: 5 * 50 * 300 / 10000 = 7
		assertEquals(17, gs.players[0].getStat(1));
		assertNotNull(gs.pendingChange);
		assertEquals(3, gs.diceRolls[4]);
	}

	@Test
	public void swapWithoutMatchIsTakenBack() {
		GameState gs = game(false);
		Square[][] before = new Square[8][8];
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) before[c][r] = gs.board[c][r];
		}
		swap(gs, 5, 5, 6, 5);
		settle(gs);
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) assertSame(before[c][r], gs.board[c][r]);
		}
		assertEquals(0, gs.turn);
		assertEquals(0, gs.phase);
		assertEquals(0, gs.result);
		assertEquals(10, gs.players[0].getStat(1));
	}

	@Test
	public void specialKindClearsWhatCountThreatsWalks() {
		GameState gs = game(false);
		makeLine(gs, 4, 0);
		// kind 112 reaches rows -2..+2 of its column
		gs.board[1][2].piece = (short) (112 | 4);
		Square[] column = new Square[8];
		for (int r = 0; r < 8; r++) column[r] = gs.board[1][r];
		Square right = gs.board[3][2];
		swap(gs, 2, 2, 2, 3);
		settle(gs);
		for (int r = 0; r <= 4; r++) assertFalse("row " + r, onBoard(gs, column[r]));
		for (int r = 5; r < 8; r++) assertSame(column[r], gs.board[1][r]);
		assertSame(right, gs.board[3][2]);
		assertSettled(gs);
	}

	@Test
	public void turnChangesAndComputerPlays() {
		GameState gs = game(true);
		makeLine(gs, 4, 0);
		swap(gs, 2, 2, 2, 3);
		settle(gs);
		assertEquals(1, gs.turn);
		assertEquals(20, gs.phase);
		Square[][] before = new Square[8][8];
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) before[c][r] = gs.board[c][r];
		}
		for (int i = 0; i < 1000 && gs.phase != 0; i++) {
			assertFalse(gs.handleInput(false, false, false, false, true, false));
		}
		assertEquals(0, gs.turn);
		assertEquals(0, gs.phase);
		int replaced = 0;
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				if (!onBoard(gs, before[c][r])) replaced++;
			}
		}
		assertTrue(replaced >= 3);
		assertSettled(gs);
	}

	@Test
	public void fightEndsWhenStatZeroRunsOut() {
		GameState gs = game(false);
		gs.players[1].setStat(0, 5);
		// colour 0 attacks: hitWithStat5 on slot 1 with slot 0 as attacker takes 9 of its stat 0
		makeLine(gs, 0, 5);
		swap(gs, 2, 2, 2, 3);
		assertEquals(85, gs.phase);
		assertEquals(9, gs.result);
		settle(gs);
		assertEquals(0, gs.players[1].getStat(0));
		assertEquals(100, gs.players[0].getStat(0));
		assertEquals(1, gs.result);
		assertEquals(1, gs.battleMode);
		assertEquals(99, gs.rollResult);
	}

	@Test
	public void newBoardHasNoLineAndAMove() {
		GameState gs = new GameState(null, new MoveSearch[] {side(false), side(true)}, 0);
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				assertFalse(GameState.isEmpty(gs.board[c][r].piece));
				assertEquals(0, gs.board[c][r].kind);
			}
		}
		assertTrue(gs.countMoves(gs.board, false) > 0);
		assertEquals(0, gs.turn);
		assertEquals(0, gs.phase);
	}

	@Test
	public void sameColourSpecialClearsEveryGemOfTheSwappedColour() {
		GameState gs = game(false);
		// (5,4) has colour (5 + 8) % 6 = 1; the kind-64 square takes it when they are swapped
		gs.board[4][4].piece = (short) (64 | 3);
		Vector ones = new Vector();
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				if (gs.board[c][r].piece == 1) ones.addElement(gs.board[c][r]);
			}
		}
		Square special = gs.board[4][4];
		swap(gs, 4, 4, 5, 4);
		assertEquals(19, gs.phase);
		settle(gs);
		assertFalse(onBoard(gs, special));
		for (int i = 0; i < ones.size(); i++) assertFalse(onBoard(gs, (Square) ones.elementAt(i)));
		// the special square itself took colour 1
		assertEquals(ones.size() + 1, gs.diceRolls[1]);
		assertEquals(1, gs.turn);
	}

	@Test
	public void computerScoresAnAttackOnTheOtherSide() {
		// a line of colour 0 (hitWithStat5 on the other side) against a line of colour 5 (own stat 3)
		GameState gs = game(true);
		makeLine(gs, 0, 5);
		MoveSearch cpu = gs.players[1];
		cpu.candidates = new Vector();
		cpu.candidates.addElement(new int[] {7, 6, 1});
		cpu.candidates.addElement(new int[] {2, 2, 1});
		cpu.bestMove = null;
		int[] move = cpu.findBestMove(false, false);
		assertEquals(2, move[0]);
		assertEquals(2, move[1]);
		// the trial swaps leave the board as it was
		assertEquals(5, gs.board[2][2].piece);
		assertEquals(100, gs.players[0].getStat(0));
	}
}
