import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The campaign is saved as it is played and continued from the main menu. */
public class SaveTest {

	static Object get(String name) {
		return EmulatorHarness.get(name);
	}

	static int getInt(String name) {
		return ((Number) get(name)).intValue();
	}

	/** Map, armies (cell: owner, unit types and counts, experience), gold, round and side to move. */
	static String state() {
		final StringBuffer b = new StringBuffer();
		EmulatorHarness.run(new Runnable() {
			public void run() {
				b.append("round ").append(get("level")).append(" side ").append(get("playerSide"))
						.append(" gold ").append(Arrays.toString((int[]) get("gold")))
						.append(" factions ").append(Arrays.toString((byte[]) get("codeMap")))
						.append(" sides ").append(Arrays.toString((byte[]) get("sideCodes")))
						.append(" castles ").append(Arrays.toString((int[]) get("castleNodes")))
						.append(" owners ").append(Arrays.toString((byte[]) get("nodeOwners")));
				Card[] cards = (Card[]) get("cards");
				for (int i = 0; i < 41; i++) {
					Card c = cards[i];
					if (c != null)b.append(" | ").append(i).append(": ").append(c.owner).append(Arrays.toString(c.unitTypes))
							.append(Arrays.toString(c.unitCounts)).append(" xp ").append(c.points);
				}
			}
		});
		return b.toString();
	}

	@Test
	public void playQuitAndContinueFromTheRecordStore() {
		CampaignTest.begin();
		int side = CampaignTest.side;
		// end the turn (no turn events, so no challenge): the other sides play, then it is ours again
		GameScreen.instance.packedValues[13] = 0x7f7f7f7f;
		int round = getInt("level");
		CampaignTest.key(-6);
		CampaignTest.waitPhase(3);
		assertEquals(22, getInt("menuAction"));
		CampaignTest.key(-6);
		assertEquals(side, EmulatorHarness.humanTurn(60000));
		assertEquals(round + 1, getInt("level"));
		// an army moves from a free plain cell to a free linked cell
		int from = 0;
		while (CampaignTest.cards()[from] != null || CampaignTest.types()[from] != -1 || CampaignTest.linkedCell(from, -2) == -1)from++;
		int to = CampaignTest.linkedCell(from, -2);
		CampaignTest.put(from, new Card(16, 2, side));
		CampaignTest.order(from, to);
		CampaignTest.waitPhase(0);
		assertEquals(16, CampaignTest.cards()[to].kind);
		// pause menu, quit (message 150), yes: the main menu with the cursor on Continue
		CampaignTest.key(-7);
		assertTrue(EmulatorHarness.waitForScreen(19, 5000));
		EmulatorHarness.choose(8);
		CampaignTest.waitPhase(3);
		assertEquals(20, getInt("menuAction"));
		CampaignTest.key(-6);
		assertTrue(EmulatorHarness.waitForScreen(8, 5000));
		assertEquals(12, GameScreen.instance.menuIds[GameScreen.instance.selectedItem]);
		String saved = state();
		// the program starts again: a new screen reads the record store; Continue rebuilds the map from it
		int[] stored = new GameScreen().packedValues;
		assertArrayEquals(GameScreen.instance.packedValues, stored);
		EmulatorHarness.set("packedValues", stored);
		CampaignTest.key(-5);
		assertTrue(EmulatorHarness.waitForScreen(44, 10000));
		assertEquals(saved, state());
		assertTrue((Boolean) get("humanTurn"));
	}

	@Test
	public void packCardDataAndInitStateRoundTrip() {
		if (GameScreen.instance == null) {
			EmulatorHarness.start();
			EmulatorHarness.waitForScreen(4, 15000);
		}
		final String[] states = new String[2];
		EmulatorHarness.run(new Runnable() {
			public void run() {
				GameScreen game = GameScreen.instance;
				EmulatorHarness.set("gameMode", 33);
				game.packedValues[6] |= 1;
				Card[] cards = new Card[41];
				byte[] owners = new byte[41];
				Arrays.fill(owners, (byte) -1);
				// seven entries (the third int holds entries 3..6), full counts, most experience, side 3
				Card big = new Card(14, 7, 3);
				for (int t = 15; t < 21; t++)big.addEntry(t, t - 13);
				big.points = 101;
				cards[5] = big;
				owners[5] = 3;
				owners[9] = 1;
				cards[21] = new Card(12, 1, -1);
				EmulatorHarness.set("cards", cards);
				EmulatorHarness.set("nodeOwners", owners);
				EmulatorHarness.set("gold", new int[] {0, 123456, 1500, 7});
				EmulatorHarness.set("codeMap", new byte[] {4, 2, 0, 1});
				EmulatorHarness.set("sideCodes", new byte[] {0, 3, 1, 0});
				EmulatorHarness.set("castleNodes", new int[] {1, 12 + (9 << 8), 40, 36});
				EmulatorHarness.set("level", 17);
				EmulatorHarness.set("playerSide", (byte) 2);
				// a card in motion towards cell 7
				Card moving = new Card(18, 3, 2);
				moving.addEntry(22, 1);
				EmulatorHarness.set("selectedCard", moving);
				EmulatorHarness.set("phase", 2);
				EmulatorHarness.set("lastSlot", (byte) 7);
				EmulatorHarness.call("packCardData");
				states[0] = state() + " moving " + Arrays.toString(moving.unitTypes) + Arrays.toString(moving.unitCounts);
				// nothing is saved in the tutorial
				int[] before = game.packedValues.clone();
				EmulatorHarness.set("gameMode", 49);
				EmulatorHarness.set("level", 3);
				EmulatorHarness.call("packCardData");
				assertArrayEquals(before, game.packedValues);
				EmulatorHarness.set("gameMode", 33);
				EmulatorHarness.set("selectedCard", null);
				EmulatorHarness.set("phase", 0);
				EmulatorHarness.call("initState");
				Card back = (Card) get("selectedCard");
				states[1] = state() + " moving " + Arrays.toString(back.unitTypes) + Arrays.toString(back.unitCounts);
				assertEquals(2, getInt("phase"));
				assertEquals(7, ((Byte) get("lastSlot")).intValue());
				assertTrue((Boolean) get("humanTurn"));
				// leave the map still
				EmulatorHarness.set("selectedCard", null);
				EmulatorHarness.set("phase", 0);
			}
		});
		assertEquals(states[0], states[1]);
	}
}
