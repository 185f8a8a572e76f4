/** One square of the 8x8 battle board (GameState.board[col][row]). */
public final class Square {
	/**
	 * Gem colour 0..5 in the low three bits, special kind in the others: 0 plain, 8 area, 64 same colour,
	 * 72 and 80 diagonals, 88 diagonal cross, 96 cross, 104 row, 112 column (MoveSearch.countReached).
	 * -1 = empty.
	 */
	public short piece;
	/** Set by GameState.updateBoard: 0 no line, 1 in a row of three or more, 2 in a column, 3 both, 255 empty. */
	public int kind;
	/** Walk mark of MoveSearch.countReached (GameState clears the squares it marks). */
	public boolean visited;

	public Square(short piece) {
		this.piece = piece;
	}
}
