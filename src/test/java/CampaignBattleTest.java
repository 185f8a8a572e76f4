import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On the map an army attacks a neutral army and wins the cell, then one wins a building's challenge. */
public class CampaignBattleTest {

	private int side;
	private Card[] cards;
	private byte[] flags;
	private byte[] types;

	@Test
	public void armyWinsTheCellAndABuildingPaysItsReward() {
		begin();

		// two types of units against one neutral unit: the fighter is chosen on 42, one round wins
		final int[] cells = placeNextTo(-1, new Card(14, 2, side));
		EmulatorHarness.run(new Runnable() {
			public void run() {
				cards[cells[0]].addEntry(15, 1);
				cards[cells[1]] = new Card(16, 1, -1);
			}
		});
		moveAndAccept(cells);
		QuickBattleTest.screen(42, 5000);
		for (int i = 0; i < 20 && EmulatorHarness.screenId() == 42; i++)QuickBattleTest.key(-5);
		win(QuickBattleTest.startFight(GameScreen.instance));
		QuickBattleTest.screen(48, 5000);
		QuickBattleTest.key(-5);
		backOnTheMap();
		assertEquals(side, cards[cells[1]].owner);
		assertEquals(side, flags[cells[1]]);
		assertJoined(cards[cells[1]], 16, 4);

		// building type 2 (action 102): its challenge won pays 200 gold
		int gold = ((int[]) EmulatorHarness.get("gold"))[side];
		int[] market = placeNextTo(2, new Card(14, 2, side));
		moveAndAccept(market);
		win(QuickBattleTest.startFight(GameScreen.instance));
		backOnTheMap();
		assertEquals(gold + 200, ((int[]) EmulatorHarness.get("gold"))[side]);
		assertEquals(side, flags[market[1]]);
	}

	@Test
	public void aBeatenGuardianJoinsTheWinner() {
		begin();
		final int[] packed = (int[]) EmulatorHarness.get("packedValues");

		// the crypt (building type 9, special unit slot 4, action 109): its guardian is one unit of kind 10
		final int[] crypt = placeNextTo(9, new Card(14, 2, side));
		EmulatorHarness.run(new Runnable() {
			public void run() {
				flags[crypt[1]] = -1;
				packed[12] |= 1 << 4;
			}
		});
		moveAndAccept(crypt);
		win(QuickBattleTest.startFight(GameScreen.instance));
		QuickBattleTest.screen(48, 5000);
		QuickBattleTest.key(-5);
		backOnTheMap();
		assertJoined(cards[crypt[1]], 10, 3);
		// the crypt is used, and the ghost stays for three turns
		assertEquals(0, packed[12] & 1 << 4);
		assertEquals(3, packed[16] >> 8 & 0xff);
	}

	private void begin() {
		side = EmulatorHarness.startCampaign();
		cards = (Card[]) EmulatorHarness.get("cards");
		flags = (byte[]) EmulatorHarness.get("nodeOwners");
		types = (byte[]) EmulatorHarness.get("typeCodes");
	}

	// the winner on the cell holds one unit of the beaten card's kind, and count is the sum of its entries
	private void assertJoined(Card card, int kind, int count) {
		assertEquals(side, card.owner);
		int sum = 0, ofKind = 0;
		for (int i = 0; i < card.unitTypes.length; i++) {
			sum += card.unitCounts[i];
			if (card.unitTypes[i] == kind)ofKind += card.unitCounts[i];
		}
		assertEquals(1, ofKind);
		assertEquals(count, sum);
		assertEquals(count, card.count);
	}

	// puts card on the first plain cell next to a cell of type (-1 plain), emptying both first (neutral
	// monsters and computer armies may stand anywhere when the human's turn starts); {from, to}
	private int[] placeNextTo(final int type, final Card card) {
		final int[] pair = {-1, -1};
		EmulatorHarness.run(new Runnable() {
			public void run() {
				for (int x = 0; x < 41 && pair[0] < 0; x++) {
					if (types[x] != -1)continue;
					byte[] targets = (byte[]) EmulatorHarness.call("pickTargets", x, false, null);
					for (int i = 0; i < targets.length; i++) {
						if (types[targets[i]] == type && targets[i] != x) {
							pair[0] = x;
							pair[1] = targets[i];
							break;
						}
					}
				}
				cards[pair[1]] = null;
				cards[pair[0]] = card;
				flags[pair[0]] = (byte) side;
			}
		});
		assertTrue(pair[0] >= 0);
		return pair;
	}

	// picks the army, moves it onto the other cell and answers the dialog there with soft-left (an attack
	// on an army asks only until its tip has been shown once: then the fight opens at once)
	private static void moveAndAccept(int[] cells) {
		EmulatorHarness.pointAt(cells[0]);
		EmulatorHarness.press(-5);
		EmulatorHarness.sleep(600);
		EmulatorHarness.pointAt(cells[1]);
		EmulatorHarness.press(-5);
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return ((Integer) EmulatorHarness.get("phase")) == 3 || EmulatorHarness.screenId() != 44;
			}
		}, 10000));
		if (EmulatorHarness.screenId() == 44)EmulatorHarness.press(-6);
	}

	// the other side's life runs out with the human's first line
	private static void win(GameState gs) {
		assertNotNull(gs);
		QuickBattleTest.waitForHumanTurn(gs);
		gs.players[1].setStat(0, 0);
		QuickBattleTest.swapByKeys(gs);
	}

	private static void backOnTheMap() {
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return EmulatorHarness.screenId() == 44 && ((Integer) EmulatorHarness.get("phase")) == 0;
			}
		}, 30000));
	}
}
