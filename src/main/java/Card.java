/**
 * An army on a map cell: entries of (unit type, count), the owning side (-1 none) and its
 * experience. Counts stay below 8 and entries at most 7, so packCard can store the card in three
 * ints. kind is the type of the first entry (its sprite is frame kind - 6).
 */
public final class Card {

	/** most units of one type, and most entries, that packCard can store */
	private static final int MAX_COUNT = 7, MAX_ENTRIES = 7;

	/** experience cap: three pips of 34 (tiers 1..3) */
	private static final int MAX_POINTS = 101;

	public byte owner;

	public int kind;

	public byte[] unitTypes;

	public byte[] unitCounts;

	/** all units of the card */
	public byte count;

	/** the experience (tier and pips points / 34 + 1); save header byte 1 */
	public int points;

	/** 0 = may move this turn, 50 = stays, else the from - to step of its last move; header byte 0 */
	public byte moveState;

	/** goal cell of a computer army, -1 none; header byte 3 */
	public byte targetSlot = -1;

	public Card attached;

	public Card leader;

	public Card(int kind, int count, int owner) {
		this.kind = kind;
		this.owner = (byte) owner;
		unitTypes = new byte[] {(byte) kind};
		unitCounts = new byte[] {(byte) count};
		this.count = (byte) count;
	}

	/** Adds an entry of count units of type. */
	public void addEntry(int type, int count) {
		int n = unitTypes.length;
		byte[] types = new byte[n + 1];
		byte[] counts = new byte[n + 1];
		System.arraycopy(unitTypes, 0, types, 0, n);
		System.arraycopy(unitCounts, 0, counts, 0, n);
		types[n] = (byte) type;
		counts[n] = (byte) count;
		unitTypes = types;
		unitCounts = counts;
		this.count += count;
	}

	/** After a restore: the total and the kind from the entries. */
	public void finishCard() {
		count = 0;
		for (int i = 0; i < unitCounts.length; i++)count += unitCounts[i];
		kind = unitTypes[0];
	}

	/**
	 * Takes the units of other into this card (a type already here adds to its entry, at most 7).
	 * Returns the change of experience to the weighted mean, for adjust.
	 */
	public int merge(Card other) {
		int mean = (points * count + other.points * other.count) / (count + other.count > 0 ? count + other.count : 1);
		for (int i = 0; i < other.unitTypes.length; i++) {
			int j = indexOf(other.unitTypes[i]);
			if (j == -1) {
				addEntry(other.unitTypes[i], other.unitCounts[i]);
			} else {
				int total = unitCounts[j] + other.unitCounts[i];
				if (total > MAX_COUNT)total = MAX_COUNT;
				count += total - unitCounts[j];
				unitCounts[j] = (byte) total;
			}
		}
		return mean - points;
	}

	/** Changes the experience by amount and shows the change over cell slot. */
	public void adjust(int amount, int slot) {
		int before = points;
		setPoints(points + amount);
		if (points != before && GameScreen.instance != null) {
			GameScreen.instance.addValueChange(owner, points - before, 99999, 1, slot);
		}
	}

	/** 0 = other may join this card; 1 = a type would pass 7 units; 2 = more than 7 types. */
	public int checkMerge(Card other) {
		int entries = unitTypes.length;
		for (int i = 0; i < other.unitTypes.length; i++) {
			int j = indexOf(other.unitTypes[i]);
			if (j == -1) {
				entries++;
			} else if (unitCounts[j] + other.unitCounts[i] > MAX_COUNT) {
				return 1;
			}
		}
		return entries > MAX_ENTRIES ? 2 : 0;
	}

	/**
	 * Removes one unit of type (an emptied entry goes, but the last); the winner, when given, gains 5
	 * experience. True when the card is empty.
	 */
	public boolean removeUnit(int type, Card winner) {
		int j = indexOf(type);
		if (j != -1) {
			count--;
			// an emptied card keeps its last entry (count 0), as the info panel still shows it
			if (--unitCounts[j] <= 0 && unitTypes.length > 1) {
				int n = unitTypes.length - 1;
				byte[] types = new byte[n];
				byte[] counts = new byte[n];
				System.arraycopy(unitTypes, 0, types, 0, j);
				System.arraycopy(unitCounts, 0, counts, 0, j);
				System.arraycopy(unitTypes, j + 1, types, j, n - j);
				System.arraycopy(unitCounts, j + 1, counts, j, n - j);
				unitTypes = types;
				unitCounts = counts;
				kind = unitTypes[0];
			}
			if (winner != null)winner.setPoints(winner.points + 5);
		}
		return count <= 0;
	}

	/** 0 when this card may join other, as checkMerge. */
	public int relationTo(Card other) {
		return other.checkMerge(this);
	}

	/** Sum of count times the unit's rank score. */
	public int getStrength() {
		int strength = 0;
		for (int i = 0; i < unitTypes.length; i++)strength += unitCounts[i] * BitmapMenuScreen.rankScores[unitTypes[i]];
		return strength;
	}

	private int indexOf(int type) {
		for (int i = 0; i < unitTypes.length; i++) {
			if (unitTypes[i] == type)return i;
		}
		return -1;
	}

	private void setPoints(int value) {
		if (value < 0)value = 0;
		if (value > MAX_POINTS)value = MAX_POINTS;
		points = value;
	}
}
