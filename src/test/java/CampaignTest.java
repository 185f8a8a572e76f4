import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign map behind the demo check, entered from the test: one test per thing a player does on it. */
public class CampaignTest {

	static int side;

	static int castle;

	static Object get(String name) {
		return EmulatorHarness.get(name);
	}

	static int getInt(String name) {
		return ((Number) get(name)).intValue();
	}

	static Card[] cards() {
		return (Card[]) get("cards");
	}

	static byte[] types() {
		return (byte[]) get("typeCodes");
	}

	static int gold() {
		return ((int[]) get("gold"))[side];
	}

	static void begin() {
		side = EmulatorHarness.startCampaign();
		castle = ((int[]) get("castleNodes"))[side] & 255;
	}

	static void key(int code) {
		EmulatorHarness.press(code);
		EmulatorHarness.sleep(250);
	}

	static void waitUntil(EmulatorHarness.Condition condition) {
		assertTrue(EmulatorHarness.waitFor(condition, 10000));
	}

	static void waitPhase(final int phase) {
		waitUntil(new EmulatorHarness.Condition() {
			public boolean holds() {
				return EmulatorHarness.screenId() == 44 && getInt("phase") == phase;
			}
		});
	}

	/** The linked cells of cell (pairTable). */
	static int[] links(int cell) {
		short[] pairs = (short[]) get("pairTable");
		int[] found = new int[8];
		int n = 0;
		for (int i = 0; i < pairs.length; i++) {
			if ((pairs[i] & 255) == cell)found[n++] = pairs[i] >> 8 & 255;
			else if ((pairs[i] >> 8 & 255) == cell)found[n++] = pairs[i] & 255;
		}
		int[] result = new int[n];
		System.arraycopy(found, 0, result, 0, n);
		return result;
	}

	/** A cell linked to cell, without a card, of the given type (-2: a plain cell, -1 or 10). */
	static int linkedCell(int cell, int type) {
		for (int c : links(cell)) {
			if (cards()[c] == null && (type == -2 ? types()[c] == -1 || types()[c] == 10 : types()[c] == type))return c;
		}
		return -1;
	}

	/**
	 * The first cell linked to cell of the given type (-2: a plain cell, -1 or 10), emptied between two
	 * frames: neutral monsters and computer armies may stand on any cell when the human's turn starts.
	 */
	static int freeLinkedCell(final int cell, final int type) {
		final int[] found = {-1};
		EmulatorHarness.run(new Runnable() {
			public void run() {
				for (int c : links(cell)) {
					if (found[0] == -1 && (type == -2 ? types()[c] == -1 || types()[c] == 10 : types()[c] == type))found[0] = c;
				}
				cards()[found[0]] = null;
			}
		});
		return found[0];
	}

	/** Waits until field name holds value, then checks it. */
	static void expect(final int value, final String name) {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return getInt(name) == value;
			}
		}, 10000);
		assertEquals(value, getInt(name));
	}

	static void put(final int cell, final Card card) {
		EmulatorHarness.run(new Runnable() {
			public void run() {
				cards()[cell] = card;
				((byte[]) get("nodeOwners"))[cell] = card.owner;
			}
		});
	}

	/** Picks the ready army on from and sends it to cell to (phase 1, then fire on the target). */
	static void order(int from, int to) {
		EmulatorHarness.pointAt(from);
		key(-5);
		waitPhase(1);
		EmulatorHarness.pointAt(to);
		key(-5);
	}

	@Test
	public void newCampaignFromIntro() {
		if (GameScreen.instance == null) {
			EmulatorHarness.start();
			EmulatorHarness.waitForScreen(4, 15000);
		}
		EmulatorHarness.set("stage", 8);
		EmulatorHarness.set("gameMode", 33);
		EmulatorHarness.call("enterScreen", 46);
		EmulatorHarness.sleep(300);
		// soft-left skips the intro lines to the question; soft-right (no tutorial) opens screen 32
		key(-6);
		waitUntil(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameScreen.instance.frameTick > 602;
			}
		});
		key(-7);
		assertTrue(EmulatorHarness.waitForScreen(32, 5000));
		waitUntil(new EmulatorHarness.Condition() {
			public boolean holds() {
				return getInt("animState") == 0;
			}
		});
		key(-4);
		EmulatorHarness.sleep(500);
		key(-5);
		assertTrue(EmulatorHarness.waitForScreen(44, 10000));
		side = EmulatorHarness.humanTurn(60000);
		byte[] sides = (byte[]) get("sideCodes");
		byte[] factions = (byte[]) get("codeMap");
		byte[] owners = (byte[]) get("nodeOwners");
		assertEquals(1, sides[side]);
		assertEquals(1, factions[side]);
		int castles = 0;
		int ownerBits = 0;
		int factionBits = 0;
		for (int i = 0; i < 41; i++) {
			if (types()[i] == 11) {
				castles++;
				ownerBits |= 1 << owners[i];
			}
		}
		for (int s = 0; s < 4; s++) {
			factionBits |= 1 << factions[s];
			if (s != side)assertEquals(0, sides[s]);
		}
		assertEquals(4, castles);
		assertEquals(15, ownerBits);
		assertEquals(4, Integer.bitCount(factionBits));
		// the knights' starting gold
		assertEquals(1500, gold());
		assertEquals(1, GameScreen.instance.packedValues[6] & 1);
	}

	@Test
	public void cursorScrollMinimapAndInfoPanels() {
		begin();
		EmulatorHarness.pointAt(20);
		int x = getInt("pointerX");
		key(-4);
		expect(x + 4, "pointerX");
		// near the left edge the map scrolls instead
		int scroll = getInt("mapOffsetX");
		EmulatorHarness.set("pointerX", 33);
		key(-3);
		expect(scroll + 8, "mapOffsetX");
		// holding 0 shows the minimap (phase 5)
		EmulatorHarness.display().keyPressed('0');
		waitPhase(5);
		EmulatorHarness.display().keyReleased('0');
		waitPhase(0);
		// info key on an army, then on a building
		int cell = freeLinkedCell(castle, -2);
		Card army = new Card(16, 2, side);
		put(cell, army);
		EmulatorHarness.pointAt(cell);
		key('*');
		waitPhase(4);
		assertTrue(get("hoverCard") == army);
		key(-7);
		waitPhase(0);
		EmulatorHarness.pointAt(castle);
		key('*');
		waitPhase(4);
		assertEquals(111, ((Card) get("hoverCard")).kind);
		key(-7);
		waitPhase(0);
	}

	@Test
	public void moveHoldMergeAndRefusal() {
		begin();
		final int free = freeLinkedCell(castle, -2);
		Card first = new Card(14, 2, side);
		put(castle, first);
		order(castle, free);
		waitUntil(new EmulatorHarness.Condition() {
			public boolean holds() {
				return cards()[free] != null && getInt("phase") == 0;
			}
		});
		assertTrue(cards()[free] == first);
		assertNull(cards()[castle]);
		assertEquals(side, ((byte[]) get("nodeOwners"))[free]);
		// it holds the cell: no second move this turn
		EmulatorHarness.pointAt(free);
		key(-5);
		assertEquals(0, getInt("phase"));
		// a second army joins it (message 125, yes)
		put(castle, new Card(15, 1, side));
		order(castle, free);
		waitPhase(3);
		assertEquals(25, getInt("menuAction"));
		key(-6);
		waitUntil(new EmulatorHarness.Condition() {
			public boolean holds() {
				return cards()[castle] == null && getInt("phase") == 0;
			}
		});
		assertEquals(3, first.count);
		assertEquals(2, first.unitTypes.length);
		// seven more swordsmen would pass seven of a kind: refused with message 158
		Card full = new Card(14, 7, side);
		put(castle, full);
		order(castle, free);
		waitPhase(3);
		assertEquals(26, getInt("menuAction"));
		key(-6);
		waitPhase(0);
		assertTrue(cards()[castle] == full);
		assertEquals(3, first.count);
	}

	@Test
	public void recruitAtCastle() {
		begin();
		int before = gold();
		final int target = freeLinkedCell(castle, -2);
		EmulatorHarness.pointAt(castle);
		key(-5);
		assertTrue(EmulatorHarness.waitForScreen(43, 5000));
		waitUntil(new EmulatorHarness.Condition() {
			public boolean holds() {
				return getInt("animState") == 0;
			}
		});
		// swordsmen (the first item), two of them
		key(-5);
		expect(23, "menuAction");
		key(-4);
		key(-5);
		waitPhase(1);
		EmulatorHarness.pointAt(target);
		key(-5);
		waitUntil(new EmulatorHarness.Condition() {
			public boolean holds() {
				return cards()[target] != null;
			}
		});
		assertEquals(14, cards()[target].kind);
		assertEquals(2, cards()[target].count);
		// the recruit screen opens again while gold is left (after a village's 100 gold); soft-right closes it
		assertTrue(EmulatorHarness.waitForScreen(43, 5000));
		int price = BitmapMenuScreen.priceTable[0] & 0xffffff;
		assertEquals(before - 2 * price + (types()[target] == 10 ? 100 : 0), gold());
		key(-7);
		waitPhase(0);
	}

	@Test
	public void disbandUnits() {
		begin();
		Card army = new Card(18, 3, side);
		put(castle, army);
		EmulatorHarness.pointAt(castle);
		key('*');
		waitPhase(4);
		// soft-left asks how many (all three at first); one less, confirm
		key(-6);
		expect(23, "menuAction");
		key(-3);
		key(-5);
		expect(-1, "menuAction");
		assertEquals(1, army.count);
		key(-6);
		expect(23, "menuAction");
		key(-5);
		waitPhase(0);
		assertNull(cards()[castle]);
	}

	@Test
	public void visitBuilding() {
		begin();
		// the market (type 2) and a free cell next to it
		int market = -1;
		for (int i = 0; i < 41; i++)if (types()[i] == 2)market = i;
		int from = freeLinkedCell(market, -1);
		final int target = market;
		assertNull(cards()[market]);
		Card army = new Card(14, 1, side);
		put(from, army);
		order(from, market);
		waitPhase(3);
		assertEquals(102, getInt("menuAction"));
		String text = (String) EmulatorHarness.call("getMessage", 162);
		assertTrue(((MessageBox) get("headerPanel")).content.startsWith(text.substring(0, text.indexOf('*'))));
		// no to the trade: the army stays in the market
		key(-7);
		waitPhase(0);
		assertTrue(cards()[target] == army);
	}

	@Test
	public void turnEventTribute() {
		begin();
		int before = gold();
		EmulatorHarness.run(new Runnable() {
			public void run() {
				EmulatorHarness.set("pendingFlags", 1 << 18);
				EmulatorHarness.call("showNextHint");
			}
		});
		waitPhase(3);
		assertEquals(18, getInt("menuAction"));
		key(-6);
		waitUntil(new EmulatorHarness.Condition() {
			public boolean holds() {
				return getInt("phase") == 0 && get("changeAmounts") == null;
			}
		});
		assertEquals(before + 1500, gold());
	}

	@Test
	public void endTurnComputerSidesPlay() {
		begin();
		int round = getInt("level");
		key(-6);
		waitPhase(3);
		assertEquals(22, getInt("menuAction"));
		key(-6);
		// the other three sides recruit and move, then the turn comes back
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return EmulatorHarness.screenId() == 44 && ((Byte) get("playerSide")) == side && getInt("phase") == 3;
			}
		}, 60000));
		assertEquals(round + 1, getInt("level"));
		int computerArmies = 0;
		for (int i = 0; i < 41; i++) {
			Card c = cards()[i];
			if (c != null && c.owner != -1 && c.owner != side && types()[i] != 11)computerArmies++;
		}
		assertTrue(computerArmies > 0);
	}

	@Test
	public void computerSideSeeksABuildingWhoseGuardianIsLeft() {
		begin();
		// bit k of packedValues[12]: the building of slotTypes[k] still holds its guardian
		final byte[] slotTypes = (byte[]) get("slotTypes");
		final int[] found = {-1, -1};
		EmulatorHarness.run(new Runnable() {
			public void run() {
				for (int i = 0; i < 41 && found[0] == -1; i++) {
					for (int k = 0; k < 8; k++)if (types()[i] == slotTypes[k] && found[0] == -1) {
						found[0] = i;
						found[1] = k;
					}
				}
				cards()[found[0]] = null;
				int flags = GameScreen.instance.packedValues[12];
				GameScreen.instance.packedValues[12] = 1 << found[1];
				EmulatorHarness.call("assignSlots", (byte) found[0]);
				GameScreen.instance.packedValues[12] = flags;
			}
		});
		assertEquals(found[0], ((byte[]) get("bestSlots"))[4]);
	}

	@Test
	public void campaignWonToMainMenu() {
		begin();
		// three castles held, the army takes the fourth (action 111 won): screen 50, then the menu
		final int[] castles = new int[4];
		int n = 0;
		for (int i = 0; i < 41; i++)if (types()[i] == 11)castles[n++] = i;
		final Card army = new Card(16, 3, side);
		EmulatorHarness.run(new Runnable() {
			public void run() {
				int held = 0;
				int last = -1;
				for (int i = 0; i < 4; i++) {
					if (castles[i] == castle)continue;
					if (last == -1) {
						last = castles[i];
					} else {
						held++;
						((byte[]) get("nodeOwners"))[castles[i]] = (byte) side;
						((int[]) get("castleNodes"))[side] += castles[i] << (held << 3);
					}
				}
				EmulatorHarness.set("lastSlot", (byte) last);
				EmulatorHarness.set("selectedCard", army);
				EmulatorHarness.set("slotUnits", new Card[] {army, new Card(0, 1, -1)});
				EmulatorHarness.set("actionType", 111);
				EmulatorHarness.set("actionSucceeded", true);
				EmulatorHarness.call("finishAction", false, false);
			}
		});
		assertTrue(EmulatorHarness.waitForScreen(50, 5000));
		String text = (String) EmulatorHarness.call("getMessage", 252);
		assertEquals(text, ((MessageBox) get("headerPanel")).content);
		assertEquals(0, GameScreen.instance.packedValues[6] & 1);
		key(-5);
		assertTrue(EmulatorHarness.waitForScreen(8, 10000));
	}
}
