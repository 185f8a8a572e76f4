// TEMPORARY stand-in until the map issue's Card is written.
public final class Card {
	public byte owner;
	public int kind;
	public byte[] unitTypes;
	public byte[] unitCounts;
	public byte count;
	public byte health;
	public int status, points, flags;
	public byte moveState;
	public byte targetSlot;
	public Card attached;
	public Card leader;
	public int timer;
	public Card(int kind, int count, int owner) { this.kind = kind; this.owner = (byte) owner; unitTypes = new byte[] {(byte) kind}; unitCounts = new byte[] {(byte) count}; this.count = (byte) count; }
	public void addEntry(int type, int count) {}
	public void finishCard() {}
	public int merge(Card c) { return 0; }
	public void adjust(int amount, int slot) {}
	public int checkMerge(Card c) { return 0; }
	public boolean removeUnit(int type, Card other) { return false; }
	public boolean matches(byte choice, Card other) { return false; }
	public int relationTo(Card c) { return 0; }
	public int getStrength() { return 0; }
}
