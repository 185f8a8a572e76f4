import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle lessons (events 36..38): from the lesson list to the board and back after the fight. */
public class TutorialBattleTest {

	@Test
	public void eachBattleLessonIsFoughtAndReturnsToTheList() {
		GameScreen game = QuickBattleTest.boot();
		QuickBattleTest.pickItem(game, QuickBattleTest.indexOf(game.menuIds, 49));
		QuickBattleTest.screen(49, 3000);
		for (int lesson = 1; lesson <= 3; lesson++) {
			QuickBattleTest.pickItem(game, lesson);
			// no description in the tutorial: the board follows the loading by itself
			QuickBattleTest.screen(11, 5000);
			GameState gs = game.battle;
			// the scripted openings of MoveSearch: mode 1 for event 36, 2 for 37
			assertEquals(lesson == 1 ? 1 : lesson == 2 ? 2 : 0, gs.mode);
			// event 37 is army 17 against army 16 of a human side: both sides are played by keys
			assertEquals(lesson == 2, game.slotUnits != null);
			win(gs);
			QuickBattleTest.screen(49, 10000);
			assertEquals(1, gs.battleMode);
		}
	}

	// the side to move empties the other side's life with its next line
	static void win(GameState gs) {
		for (int i = 0; i < 20 && gs.phase != 85; i++) {
			waitForKeys(gs);
			if (gs.phase == 85)break;
			gs.players[gs.turn ^ 1].setStat(0, 0);
			QuickBattleTest.swapByKeys(gs);
		}
	}

	// a side played by keys may move (or the fight is over)
	private static void waitForKeys(final GameState gs) {
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return gs.phase == 0 || gs.phase == 85;
			}
		}, 20000));
	}
}
