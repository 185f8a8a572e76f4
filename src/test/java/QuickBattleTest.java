import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Quick battle from the main menu, each kind to the board, a fight to its end and the play-again dialog. */
public class QuickBattleTest {

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void key(int code) {
		EmulatorHarness.press(code);
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
	}

	static void screen(int id, long timeoutMs) {
		EmulatorHarness.waitForScreen(id, timeoutMs);
		assertEquals(id, EmulatorHarness.screenId());
	}

	/** Boots to the main menu (answers the language and sound questions). */
	static GameScreen boot() {
		EmulatorHarness.start();
		screen(2, 15000);
		EmulatorHarness.press(-5);
		screen(6, 5000);
		EmulatorHarness.press(-7);
		screen(5, 5000);
		EmulatorHarness.press('1');
		screen(8, 5000);
		return GameScreen.instance;
	}

	/** Moves a menu's selection to item (by its index) and picks it with fire. */
	static void pickItem(GameScreen game, int index) {
		for (int i = 0; i < 12 && game.selectedItem != index; i++)key(-4);
		assertEquals(index, game.selectedItem);
		key(-5);
	}

	/** A swap {col, row, col2, row2} that makes a line or uses a kind-64 square, found on a copy of the board. */
	static int[] findMove(GameState gs) {
		Square[][] b = new Square[8][8];
		for (int dir = 0; dir < 2; dir++) {
			for (int c = 0; c < 8; c++) {
				for (int r = 0; r < 8; r++) {
					int tc = dir == 0 ? c + 1 : c;
					int tr = dir == 0 ? r : r + 1;
					if (tc > 7 || tr > 7)continue;
					for (int x = 0; x < 8; x++) {
						for (int y = 0; y < 8; y++)b[x][y] = new Square(gs.board[x][y].piece);
					}
					Square s = b[c][r];
					b[c][r] = b[tc][tr];
					b[tc][tr] = s;
					GameState.updateBoard(b);
					if (b[c][r].kind != 0 || b[tc][tr].kind != 0 || (b[c][r].piece & 65528) == 64 || (b[tc][tr].piece & 65528) == 64) {
						return new int[] {c, r, tc, tr};
					}
				}
			}
		}
		return null;
	}

	/** Moves the board cursor to col,row by keys and presses fire. */
	static void pickSquare(GameState gs, int col, int row) {
		for (int i = 0; i < 10 && ((Integer) field(gs, "cursorCol")).intValue() != col; i++)key(((Integer) field(gs, "cursorCol")).intValue() < col ? -4 : -3);
		for (int i = 0; i < 10 && ((Integer) field(gs, "cursorRow")).intValue() != row; i++)key(((Integer) field(gs, "cursorRow")).intValue() < row ? -2 : -1);
		assertEquals(col, ((Integer) field(gs, "cursorCol")).intValue());
		assertEquals(row, ((Integer) field(gs, "cursorRow")).intValue());
		key(-5);
	}

	/** Waits until the human side may move again. */
	static void waitForHumanTurn(final GameState gs) {
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return gs.phase == 0 && gs.turn == 0 || gs.phase == 85;
			}
		}, 20000));
	}

	/** Swaps by keys the first move found; true when the board took it. */
	static void swapByKeys(GameState gs) {
		int[] move = findMove(gs);
		assertNotNull(move);
		pickSquare(gs, move[0], move[1]);
		pickSquare(gs, move[2], move[3]);
	}

	/** Screen 64: waits for the loading to end and starts the fight with a key. */
	static GameState startFight(GameScreen game) {
		screen(64, 3000);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return ((Integer) field(GameScreen.instance, "step")).intValue() >= 10;
			}
		}, 5000);
		key('1');
		screen(11, 3000);
		return game.battle;
	}

	@Test
	public void quickBattleToItsEndAndPlayAgain() {
		GameScreen game = boot();
		pickItem(game, indexOf(game.menuIds, 35));
		screen(35, 3000);
		assertEquals(35, game.gameMode);
		// every kind reaches the board; kind 7 chooses both fighters on screen 42 first
		for (int kind = 0; kind < 8; kind++) {
			pickItem(game, kind);
			if (kind == 7) {
				screen(42, 3000);
				chooseFighter(game, 0);
				chooseFighter(game, 1);
			}
			GameState gs = startFight(game);
			assertEquals(2, gs.players.length);
			assertTrue(gs.players[1].computer || ((boolean[]) field(gs, "computer"))[1]);
			if (kind < 7) {
				// pause menu, then quit to the main menu and back to the list
				key(-7);
				screen(19, 3000);
				pickItem(game, 3);
				screen(30, 3000);
				key(-6);
				screen(8, 3000);
				pickItem(game, indexOf(game.menuIds, 35));
				screen(35, 3000);
			} else {
				playToTheEnd(game, gs);
			}
		}
		// after kind 7 was left with no, kind 0 builds new sides instead of taking kind 7's fighters
		MoveSearch[] kept = game.slotStats;
		assertNotNull(kept);
		pickItem(game, indexOf(game.menuIds, 35));
		screen(35, 3000);
		pickItem(game, 0);
		GameState gs = startFight(game);
		assertTrue(gs.players[0] != kept[0] && gs.players[1] != kept[1]);
	}

	// screen 42 in quick battle: slot 0 is the player's fighter ("1UP"), slot 1 the computer's
	static void chooseFighter(final GameScreen game, final int slot) {
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return ((Integer) field(game, "choosingSide")).intValue() == slot && ((Integer) field(game, "animState")).intValue() == 0;
			}
		}, 5000));
		key(-4);
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return ((Integer) field(game, "animState")).intValue() == 0;
			}
		}, 5000));
		key(-5);
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return game.screenId == 64 || game.slotChoices[slot] != -1 && ((Integer) field(game, "animState")).intValue() < 1000000;
			}
		}, 5000));
	}

	static int sum(int[] values) {
		int total = 0;
		for (int i = 0; i < values.length; i++)total += values[i];
		return total;
	}

	static int indexOf(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id)return i;
		}
		return -1;
	}

	// a human swap, the computer's answer, then a won fight, the dialog, a replay that is lost, and no
	static void playToTheEnd(GameScreen game, GameState gs) {
		// the first exchange cannot end the fight
		outOfReach(gs.players[0]);
		outOfReach(gs.players[1]);
		int cleared = sum(gs.diceRolls);
		swapByKeys(gs);
		// the computer answers with its own swap, then it is the human's turn again
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameScreen.instance.battle.turn == 1;
			}
		}, 5000));
		waitForHumanTurn(gs);
		// the human swap cleared a line (stats may stay as they were: heals at full life, attacks without resources)
		assertTrue(sum(gs.diceRolls) > cleared);
		// the computer's life runs out with the next line: the fight is won
		if (gs.phase != 85) {
			gs.players[1].setStat(0, 0);
			swapByKeys(gs);
		}
		screen(30, 5000);
		assertEquals(1, gs.battleMode);
		// yes: the same fighters again, then a lost fight and no
		key(-6);
		GameState again = startFight(game);
		assertTrue(again != gs);
		outOfReach(again.players[1]);
		// the human's life is gone: the fight ends with the next line that does not heal it
		for (int i = 0; i < 20 && again.phase != 85; i++) {
			waitForHumanTurn(again);
			if (again.phase != 85) {
				again.players[0].setStat(0, 0);
				swapByKeys(again);
				waitForHumanTurn(again);
			}
		}
		screen(30, 5000);
		assertEquals(2, again.battleMode);
		key(-7);
		screen(8, 3000);
	}

	// a long chain of lines, or a line of stat 3 at its cap (MoveSearch.hitWithAllStats), can take a whole life at once
	static void outOfReach(MoveSearch side) {
		side.setStat(19, 1000000);
		side.setStat(0, 1000000);
	}
}
