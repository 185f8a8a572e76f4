import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map lessons (levels 0..40) played from the lesson list back to it; in the demo, Play chains all lessons to screen 67. */
public class TutorialTest {

	static int getInt(String name) {
		return ((Number) EmulatorHarness.get(name)).intValue();
	}

	static Card[] cards() {
		return (Card[]) EmulatorHarness.get("cards");
	}

	static void until(EmulatorHarness.Condition condition) {
		assertTrue(EmulatorHarness.waitFor(condition, 20000));
	}

	// a tutorial dialog (31 + level + step, or the openings 29/30) waits for a key on the map or the recruit screen
	static boolean lessonDialog() {
		int action = getInt("menuAction");
		int screen = EmulatorHarness.screenId();
		return action >= 29 && action < 100 && (screen == 43 || screen == 44 && getInt("phase") == 3);
	}

	// the lesson's goal is the player's to reach (step 4, free map)
	static boolean goal() {
		return EmulatorHarness.screenId() == 44 && getInt("phase") == 0 && getInt("lessonStep") == 4;
	}

	static void key(int code) {
		EmulatorHarness.press(code);
		EmulatorHarness.sleep(200);
	}

	static void order(int from, int to) {
		EmulatorHarness.pointAt(from);
		key(-5);
		EmulatorHarness.pointAt(to);
		key(-5);
	}

	/** Answers the dialogs and reaches each goal by keys until the lessons leave the map. */
	static void playMapLessons() {
		int lessons = 0;
		while (EmulatorHarness.screenId() == 44 || EmulatorHarness.screenId() == 43) {
			until(new EmulatorHarness.Condition() {
				public boolean holds() {
					return lessonDialog() || goal() || getInt("menuAction") == 25 || EmulatorHarness.screenId() != 44 && EmulatorHarness.screenId() != 43;
				}
			});
			if (lessonDialog()) {
				// dialog 36, 46, .., 76: the lesson is done
				if (getInt("menuAction") > 30 && getInt("menuAction") % 10 == 6)lessons++;
				key(-5);
				continue;
			}
			if (getInt("menuAction") == 25) {
				// joining the two armies: yes
				key(-6);
				continue;
			}
			if (!goal())continue;
			int level = getInt("level");
			Card[] c = cards();
			if (level == 0) {
				// the info panel of one building of each kind marks all of that kind (cell + 41)
				byte[] listed = (byte[]) EmulatorHarness.get("targetNodes");
				int cell = 0;
				while (listed[cell] >= 41)cell++;
				EmulatorHarness.pointAt(listed[cell]);
				key('*');
				until(new EmulatorHarness.Condition() {
					public boolean holds() {
						return getInt("phase") == 4;
					}
				});
				key(-7);
				until(new EmulatorHarness.Condition() {
					public boolean holds() {
						return getInt("phase") != 4;
					}
				});
				continue;
			} else if (level == 10) {
				// two units recruited at castle 12, sent to a free cell next to it
				EmulatorHarness.pointAt(12);
				key(-5);
				until(new EmulatorHarness.Condition() {
					public boolean holds() {
						return EmulatorHarness.screenId() == 43 && getInt("animState") == 0;
					}
				});
				key(-5);
				key(-4);
				key(-5);
				byte[] targets = (byte[]) EmulatorHarness.get("targetNodes");
				int free = 12;
				for (int i = 1; i < targets.length; i++)if (cards()[targets[i]] == null)free = targets[i];
				EmulatorHarness.pointAt(free);
				key(-5);
			} else {
				// 20: the army on 18 moves on; 30: the new army on 19 joins a neighbour; 40: the army on 17 attacks
				int from = level == 20 ? 18 : level == 30 ? 19 : 17;
				int to = -1;
				for (int cell : CampaignTest.links(from)) {
					if (level == 20 ? c[cell] == null : c[cell] != null && (c[cell].owner == 1) == (level == 30))to = cell;
				}
				order(from, to);
			}
			final int before = level;
			until(new EmulatorHarness.Condition() {
				public boolean holds() {
					return !goal() || getInt("level") != before;
				}
			});
		}
		assertEquals(5, lessons);
	}

	@Test
	public void mapLessonsReturnToTheListAndPlayEndsAtTheUpsell() {
		GameScreen game = QuickBattleTest.boot();
		EmulatorHarness.choose(49);
		QuickBattleTest.screen(49, 3000);
		EmulatorHarness.chooseWhere(null, 0);
		QuickBattleTest.screen(44, 5000);
		// all four sides human, 400 gold each, the opening dialog
		for (int side = 0; side < 4; side++) {
			assertEquals(1, ((byte[]) EmulatorHarness.get("sideCodes"))[side]);
			assertEquals(400, ((int[]) EmulatorHarness.get("gold"))[side]);
		}
		assertEquals(29, getInt("menuAction"));
		playMapLessons();
		QuickBattleTest.screen(49, 5000);
		assertEquals(50, getInt("level"));
		// nothing saved
		assertEquals(0, game.packedValues[6] & 1);
		// the demo's Play: the lessons in a row; soft-left accepts the dialogs and skips each map lesson
		key(-7);
		QuickBattleTest.screen(8, 3000);
		EmulatorHarness.choose(33);
		QuickBattleTest.screen(44, 5000);
		assertEquals(false, EmulatorHarness.get("campaignMode"));
		for (int i = 0; i < 30 && EmulatorHarness.screenId() == 44; i++) {
			key(-6);
			EmulatorHarness.sleep(300);
		}
		assertEquals(50, getInt("level"));
		// the board lessons 36..38, each skipped with soft-left, then the upsell
		GameState fought = null;
		for (int lesson = 36; lesson <= 38; lesson++) {
			final GameState before = fought;
			until(new EmulatorHarness.Condition() {
				public boolean holds() {
					return EmulatorHarness.screenId() == 11 && GameScreen.instance.battle != before;
				}
			});
			assertEquals(lesson, getInt("actionType"));
			fought = game.battle;
			key(-6);
		}
		QuickBattleTest.screen(67, 10000);
	}
}
