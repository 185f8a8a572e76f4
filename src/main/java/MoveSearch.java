/*
 * Chooses a computer player's move on an 8x8 grid where each move swaps two neighbouring squares.
 * findBestMove tries every candidate swap on the shared board, lets GameState resolve it, and uses
 * countReached to tally reached pieces by colour. It turns the tallies into effects and runs them
 * through the stat-change methods on local copies of both players' values, then scores the result.
 * Every stat-change method takes four values per side, writes through one-slot arrays, and clamps
 * to zero and to caps held at stat indexes 19 to 22. Only improveAgainst writes real stats; the
 * chosen move stays cached until reset.
 */
import java.util.Vector;

public final class MoveSearch {
	/**
	 * Holds 24 slots copied in by the constructor. Slots 0 to 3 are the changing values, and slots
	 * 19 to 22 act as their caps in every clamp below. getStat and setStat only reach slots 0 to
	 * 22.
	 */
	private int[] stats;
	/**
	 * Static, so every instance shares one counter. An uncached search in mode 1 or 2 advances it,
	 * and it picks which scripted opening move is returned.
	 */
	public static int openingStep;
	public GameState game;
	public int unitType;
	/**
	 * Its stats are read during scoring, and its hit methods are called with this instance as
	 * attacker. It must be set before a non-countOnly search.
	 */
	public MoveSearch opponent;
	/**
	 * Indexed [col][row]. Candidate swaps change it in place and swap it back before the next
	 * candidate.
	 */
	public Square[][] board;
	public boolean computer;
	public int faction;

	/**
	 * Clears the cached move, so the next findBestMove searches again. With candidates null, that
	 * search returns null unless a scripted opening move applies.
	 */
	public final void reset() {
		this.board = null;
		this.candidates = null;
		this.bestMove = null;
		this.previousMove = null;
		this.computer = false;
	}

	// Marks the square as visited and tallies, by piece & 7, every square its piece's pattern reaches, following chains.
	void countReached(int x, int y, int[] counts) {
		// The bounds test and the visited flag end the recursion when pieces reach each other. The
		// flags are not cleared here, so each square expands at most once until other code resets
		// them.
		if (x >= 0 && y >= 0 && x <= 7 && y <= 7 && !this.board[x][y].visited) {
			short piece = this.board[x][y].piece;
			this.board[x][y].visited = true;

			// The low three bits hold the colour index used to tally counts. The masked upper bits
			// choose the reach pattern.
			switch (piece & 0xfff8) {
			// Reaches all eight neighbours. An unvisited plain neighbour is tallied twice: once
			// here and once by the default branch of the recursive call.
			case 8:
				for (int dx = -1; dx < 2; ++dx) {
					for (int dy = -1; dy < 2; ++dy) {
						if (dx != 0 || dy != 0) {
							Square target;
							if ((target = GameState.squareAt(this.board, x + dx, y + dy)) != null) {
								++counts[target.piece & 7];
							}

							this.countReached(x + dx, y + dy, counts);
						}
					}
				}
				break;
			// Reaches up to two steps along the diagonal where x falls as y rises. Offset 0
			// tallies the square itself, and its recursive call returns at once because the square
			// is already visited.
			case 72:
				for (int offset = -2; offset < 3; ++offset) {
					if (x - offset >= 0 && y + offset >= 0 && x - offset < 8 && y + offset < 8) {
						Square target;
						if ((target = GameState.squareAt(this.board, x - offset, y + offset)) != null) {
							++counts[target.piece & 7];
						}

						this.countReached(x - offset, y + offset, counts);
					}
				}
				break;

			// Reaches up to two steps along the diagonal where x and y rise together, including
			// the square itself.
			case 80:
				for (int offset = -2; offset < 3; ++offset) {
					if (x + offset >= 0 && y + offset >= 0 && x + offset < 8 && y + offset < 8) {
						Square target;
						if ((target = GameState.squareAt(this.board, x + offset, y + offset)) != null) {
							++counts[target.piece & 7];
						}

						this.countReached(x + offset, y + offset, counts);
					}
				}
				break;

			// Reaches both diagonals. The offset != 0 test on the second diagonal keeps the centre
			// from being tallied a second time.
			case 88:
				for (int offset = -2; offset < 3; ++offset) {
					if (x + offset >= 0 && y + offset >= 0 && x + offset < 8 && y + offset < 8) {
						Square target;
						if ((target = GameState.squareAt(this.board, x + offset, y + offset)) != null) {
							++counts[target.piece & 7];
						}

						this.countReached(x + offset, y + offset, counts);
					}

					if (x - offset >= 0 && y + offset >= 0 && x - offset < 8 && y + offset < 8 && offset != 0) {
						Square target;
						if ((target = GameState.squareAt(this.board, x - offset, y + offset)) != null) {
							++counts[target.piece & 7];
						}

						this.countReached(x - offset, y + offset, counts);
					}
				}
				break;

			// Reaches a plus shape of radius 2 in the row and the column. The centre is tallied
			// only once, through the row branch.
			case 96:
				for (int offset = -2; offset < 3; ++offset) {
					if (x + offset >= 0 && x + offset < 8) {
						Square target;
						if ((target = GameState.squareAt(this.board, x + offset, y)) != null) {
							++counts[target.piece & 7];
						}

						this.countReached(x + offset, y, counts);
					}

					if (y + offset >= 0 && y + offset < 8 && offset != 0) {
						Square target;
						if ((target = GameState.squareAt(this.board, x, y + offset)) != null) {
							++counts[target.piece & 7];
						}

						this.countReached(x, y + offset, counts);
					}
				}
				break;

			// The loop bound clips the right edge and the col >= 0 test skips the left edge. For x
			// = 7 this visits columns 5, 6 and 7.
			case 104:
				for (int col = x - 2; col < x + 3 && col < 8; ++col) {
					if (col >= 0) {
						Square target;
						if ((target = GameState.squareAt(this.board, col, y)) != null) {
							++counts[target.piece & 7];
						}

						this.countReached(col, y, counts);
					}
				}
				break;

			// Uses the same clipping as the row pattern, but down the column. For y = 0 it visits
			// rows 0, 1 and 2.
			case 112:
				for (int row = y - 2; row < y + 3 && row < 8; ++row) {
					if (row >= 0) {
						Square target;
						if ((target = GameState.squareAt(this.board, x, row)) != null) {
							++counts[target.piece & 7];
						}

						this.countReached(x, row, counts);
					}
				}
				break;
			// Reaches every non-empty square on the board with the same colour, including this
			// one, wherever it lies.
			case 64:
				int color = piece & 7;

				for (int col = 0; col < 8; ++col) {
					for (int row = 0; row < 8; ++row) {
						short other;
						if (!GameState.isEmpty(other = this.board[col][row].piece) && (other & 7) == color) {
							Square target;
							if ((target = GameState.squareAt(this.board, col, row)) != null) {
								++counts[target.piece & 7];
							}
							this.countReached(col, row, counts);
						}
					}
				}
				break;

			// A piece without a reach pattern tallies only its own colour.
			default:
				++counts[this.board[x][y].piece & 7];
				break;
			}
		}
	}

	Vector candidates = new Vector();
	int[] bestMove;
	int[] previousMove;
	private int moveCountdown = 2;

	/**
	 * Returns the cached bestMove if there is one. Otherwise it returns a scripted opening move,
	 * or scores every candidate {col, row, dir} and caches the best one. Both the search and its
	 * scoring read the board, the candidates and the opponent.
	 */
	public final int[] findBestMove(boolean debugDisplay, boolean countOnly) {
		if (this.bestMove == null) {
			// Starting from 2, this cycles through 1, 0, 2, 1, 0, 2 on successive searches. On a
			// search where it is 0, moves that earn a combo bonus are penalised further down.
			this.moveCountdown--;

			if (this.moveCountdown < 0) {
				this.moveCountdown = 2;
			}

			// Scripted opening moves for the first turns
			if (this.game.mode == 2) {
				// In mode 2, the first seven searches return {2, 1..7, 0} and the eighth returns
				// {7, 0, 1}. Later searches still advance the counter and go on to the full
				// search. Scripted moves are not checked against candidates.
				if (openingStep < 8) {
					if (openingStep < 7) {
						this.bestMove = new int[] { 2, 1 + openingStep, 0 };
					} else {
						this.bestMove = new int[] { 7, 0, 1 };
					}

					++openingStep;
					return this.bestMove;
				}

				++openingStep;
			} else if (this.game.mode == 1) {
				if (openingStep < 5) {
					// In mode 1, the first five searches take fixed moves from this table, indexed
					// by the shared counter.
					this.bestMove = (new int[][] { { 4, 0, 0 }, { 1, 3, 0 }, { 1, 4, 1 }, { 6, 3, 0 }, { 6, 5, 0 } })[openingStep];
					++openingStep;
					return this.bestMove;
				}

				++openingStep;
			}

			int bestIndex = 0;
			int bestScore = Integer.MIN_VALUE;
			// Returning here leaves bestMove null, so the next call searches again, and
			// moveCountdown has already been stepped.
			if (this.candidates == null) {
				return null;
			}

			// Try each candidate swap on the board, score it and undo it
			for (int index = 0; index < this.candidates.size(); ++index) {
				// Each candidate is a three-int array: column, row, and a direction flag.
				int[] move = (int[]) this.candidates.elementAt(index);
				int fromCol = move[0];
				int fromRow = move[1];
				int toCol = fromCol;
				int toRow = fromRow;
				// Flag 0 pairs the square with the next column, and any other flag pairs it with
				// the next row. For example, {2, 3, 0} swaps (2, 3) with (3, 3). The neighbour
				// must still be on the board.
				if (move[2] == 0) {
					toCol++;
				} else {
					toRow++;
				}

				// Whole Square objects are swapped, so the pieces keep their per-square fields
				// such as visited.
				Square swapped = this.board[fromCol][fromRow];
				this.board[fromCol][fromRow] = this.board[toCol][toRow];
				this.board[toCol][toRow] = swapped;

				int score = Integer.MIN_VALUE;
				int comboBonus = 0;
				// The piece types are read after updateBoard, so they reflect the board as
				// updateBoard leaves it.
				GameState.updateBoard(this.board);
				int fromType = this.board[fromCol][fromRow].piece & 0xfff8;
				int toType = this.board[toCol][toRow].piece & 0xfff8;
				boolean matched = false;
				int moveCount = this.game.countMoves(this.board, false);
				// When one side of the swap has type 64, only that square is tested, using the
				// colour of the piece on the other square. Otherwise each square is tested with
				// the full piece now on the other square.
				if (toType == 64) {
					if (!GameState.isEmpty(fromType)) {
						matched = this.game.isMatched(toCol, toRow, this.board[fromCol][fromRow].piece & 7, this.board, false);
					}
				} else if (fromType == 64) {
					if (!GameState.isEmpty(toType)) {
						matched = this.game.isMatched(fromCol, fromRow, this.board[toCol][toRow].piece & 7, this.board, false);
					}
				} else {
					// A non-short-circuit OR, so both isMatched calls always run.
					matched = this.game.isMatched(fromCol, fromRow, this.board[toCol][toRow].piece, this.board, false)
							| this.game.isMatched(toCol, toRow, this.board[fromCol][fromRow].piece, this.board, false);
				}

				// A swap that leaves no moves and makes no match keeps the score MIN_VALUE. It can
				// still win through the tie-break or the default index 0.
				if (moveCount != 0 || matched) {
					// Has 15 slots, although piece & 7 only ever indexes 0 to 7.
					int[] counts = new int[15];

					for (int col = 0; col < 8; ++col) {
						for (int row = 0; row < 8; ++row) {
							// Kinds 0 and 255 are skipped. In mode 1, every square of kind 3 also
							// adds 20 to counts[0], even when its expansion tallied nothing.
							switch (this.board[col][row].kind) {
							case 0:
							case 255:
								break;
							case 3:
								this.countReached(col, row, counts);
								if (this.game.mode == 1) {
									counts[0] += 20;
								}
								break;
							default:
								this.countReached(col, row, counts);
								break;
							}
						}
					}

					if (countOnly) {
						// In countOnly mode the score is simply the number of tallied squares for
						// colours 0 to 5. No stats are involved.
						score = counts[0] + counts[1] + counts[2] + counts[3] + counts[4] + counts[5];
					} else {
						int[] effects = new int[6];
						int maxCount = 0;
						for (int color = 0; color < 6; ++color) {
							if (counts[color] >= 1) {
								// Maps a colour's tally to an effect strength: 1 or 2 gives 1, 3
								// gives 5, 4 or 5 gives 10, and 6 or more gives 15.
								effects[color] = counts[color] >= 6 ? 15 : counts[color] >= 3 ? (counts[color] >> 1) * 5 : 1;
							}
							if (counts[color] > maxCount) {
								maxCount = counts[color];
							}
						}

						// The bonus depends on the largest single tally. For example, a tally of 5
						// gives a bonus of 1.
						if (maxCount >= 6) {
							comboBonus = 2;
						} else if (maxCount >= 4) {
							comboBonus = 1;
						}

						int[] out2 = { 0 };
						int[] out1 = { 0 };
						int[] out0 = { 0 };
						int[] out3 = { 0 };
						int[] otherOut2 = { 0 };
						int[] otherOut1 = { 0 };
						int[] otherOut0 = { 0 };
						int[] otherOut3 = { 0 };
						// These local copies are the only values the scoring changes; neither
						// player's stats array is written.
						int own2 = this.getStat(2);
						int own1 = this.getStat(1);
						int own0 = this.getStat(0);
						int own3 = this.getStat(3);
						int opp2 = this.opponent.getStat(2);
						int opp1 = this.opponent.getStat(1);
						int opp0 = this.opponent.getStat(0);
						int opp3 = this.opponent.getStat(3);

						// Order matters: each step starts from the previous one's clamped
						// outputs, and the out arrays are reused as one-slot return holders.
						this.shiftValue0(effects[2], own2, own1, own0, own3, opp2, opp1, opp0, opp3, out2, out1, out0, out3, otherOut2, otherOut1, otherOut0, otherOut3);
						// Colour 2 drove the step just run, on value 0. Colours 5, 3 and 4 then
						// drive the steps for values 3, 2 and 1.
						own2 = out2[0];
						own1 = out1[0];
						own0 = out0[0];
						own3 = out3[0];
						opp2 = otherOut2[0];
						opp1 = otherOut1[0];
						opp0 = otherOut0[0];
						opp3 = otherOut3[0];

						this.raiseValue3(effects[5], own2, own1, own0, own3, opp2, opp1, opp0, opp3, out2, out1, out0, out3, otherOut2, otherOut1, otherOut0, otherOut3);
						own2 = out2[0];
						own1 = out1[0];
						own0 = out0[0];
						own3 = out3[0];
						opp2 = otherOut2[0];
						opp1 = otherOut1[0];
						opp0 = otherOut0[0];
						opp3 = otherOut3[0];

						this.raiseValue2(effects[3], own2, own1, own0, own3, opp2, opp1, opp0, opp3, out2, out1, out0, out3, otherOut2, otherOut1, otherOut0, otherOut3);
						own2 = out2[0];
						own1 = out1[0];
						own0 = out0[0];
						own3 = out3[0];
						opp2 = otherOut2[0];
						opp1 = otherOut1[0];
						opp0 = otherOut0[0];
						opp3 = otherOut3[0];

						this.raiseValue1(effects[4], own2, own1, own0, own3, opp2, opp1, opp0, opp3, out2, out1, out0, out3, otherOut2, otherOut1, otherOut0, otherOut3);
						own2 = out2[0];
						own1 = out1[0];
						own0 = out0[0];
						own3 = out3[0];
						opp2 = otherOut2[0];
						opp1 = otherOut1[0];
						opp0 = otherOut0[0];
						opp3 = otherOut3[0];

						// Colour 0's effect only counts when own value 2 has reached at least 4.
						if (effects[0] > 0 && own2 >= 4) {
							// Runs on the opponent with this instance as attacker, so the argument
							// groups are swapped. The opponent's values come first, and they come
							// back through the otherOut arrays.
							this.opponent.hitWithStat5(effects[0], this, opp2, opp1, opp0, opp3, own2, own1, own0, own3, otherOut2, otherOut1, otherOut0, otherOut3, out2, out1, out0, out3);
							own2 = out2[0];
							own1 = out1[0];
							own0 = out0[0];
							own3 = out3[0];
							opp2 = otherOut2[0];
							opp1 = otherOut1[0];
							opp0 = otherOut0[0];
							opp3 = otherOut3[0];
						}

						// Colour 1's effect only counts when own value 1 is at least 4, and it
						// uses stat 4.
						if (effects[1] > 0 && own1 >= 4) {
							this.opponent.hitWithStat4(effects[1], this, opp2, opp1, opp0, opp3, own2, own1, own0, own3, otherOut2, otherOut1, otherOut0, otherOut3, out2, out1, out0, out3);
							own2 = out2[0];
							own1 = out1[0];
							own0 = out0[0];
							own3 = out3[0];
							opp2 = otherOut2[0];
							opp1 = otherOut1[0];
							opp0 = otherOut0[0];
							opp3 = otherOut3[0];
						}

						// The strongest hit needs own value 3 at its cap in slot 22, plus values 2
						// and 1 of at least 7. Its strength comes from colour 5's effect.
						if (own3 >= this.getStat(22) && own2 >= 7 && own1 >= 7) {
							this.opponent.hitWithAllStats(effects[5], this, opp2, opp1, opp0, opp3, own2, own1, own0, own3, otherOut2, otherOut1, otherOut0, otherOut3, out2, out1, out0, out3);
							own2 = out2[0];
							own1 = out1[0];
							own0 = out0[0];
							own3 = out3[0];
							opp2 = otherOut2[0];
							opp1 = otherOut1[0];
							opp0 = otherOut0[0];
						}

						// Clamps the results back to each side's caps before the gains are
						// measured.
						if (own2 > this.getStat(21)) {
							own2 = this.getStat(21);
						}

						if (own0 > this.getStat(19)) {
							own0 = this.getStat(19);
						}

						if (own1 > this.getStat(20)) {
							own1 = this.getStat(20);
						}

						if (own3 > this.getStat(22)) {
							own3 = this.getStat(22);
						}

						if (opp2 > this.opponent.getStat(21)) {
							opp2 = this.opponent.getStat(21);
						}

						if (opp0 > this.opponent.getStat(19)) {
							opp0 = this.opponent.getStat(19);
						}

						if (opp1 > this.opponent.getStat(20)) {
							opp1 = this.opponent.getStat(20);
						}

						// Gains are measured against the real stats, so they show only what this
						// one move changes.
						int gain2 = own2 - this.getStat(2);
						int gain0 = own0 - this.getStat(0);
						int gain1 = own1 - this.getStat(1);
						int oppGain2 = opp2 - this.opponent.getStat(2);
						int oppGain0 = opp0 - this.opponent.getStat(0);
						int oppGain1 = opp1 - this.opponent.getStat(1);
						// When the countdown reaches 0, a combo move gets -10, which becomes
						// -10000 in the score.
						if (this.moveCountdown == 0 && comboBonus > 0) {
							comboBonus = -10;
						}

						// The opponent's value 0 is checked first, so a move that drops both sides
						// to 0 still scores MAX_VALUE.
						if (opp0 <= 0) {
							score = Integer.MAX_VALUE;
						} else if (own0 <= 0) {
							score = Integer.MIN_VALUE;
						} else {
							// Own value 0 weighs 10 and the opponent's weighs -5. Gains add weight
							// on top of that: own gain 0 ×3, opponent gain 2 ×-2, opponent gain 0
							// ×-4. For example, own0 = 50 with no other change adds 500.
							score = own2 + own0 * 10 + own1 + own3 + comboBonus * 1000 + -opp2 + opp0 * -5 + -opp1 + gain2 + gain0 * 3 + gain1
									+ oppGain2 * -2 + oppGain0 * -4 + -oppGain1;
						}
					}
				}

				// Undoes the swap so the next candidate starts from the same board.
				Square restored = this.board[fromCol][fromRow];
				this.board[fromCol][fromRow] = this.board[toCol][toRow];
				this.board[toCol][toRow] = restored;
				if (score > bestScore) {
					bestScore = score;
					bestIndex = index;
				} else if (score == bestScore && (this.game.nextRandom(15) & 1) == 0) {
					int[] candidate = (int[]) this.candidates.elementAt(index);
					boolean repeatsPrevious = this.previousMove != null && candidate != null;

					for (int part = 0; part < 3 && repeatsPrevious; ++part) {
						if (this.previousMove[part] != candidate[part]) {
							repeatsPrevious = false;
						}
					}

					if (!repeatsPrevious) {
						bestScore = score;
						bestIndex = index;
					}
				}
			}

			// The candidates list must not be empty here, because elementAt(0) on an empty Vector
			// throws.
			this.bestMove = (int[]) this.candidates.elementAt(bestIndex);
		}

		return this.bestMove;
	}

	/**
	 * Copies the given stats into 24 slots, and a null array leaves them all 0. An array longer
	 * than 24 would throw.
	 */
	public MoveSearch(boolean computer, int unitType, int[] stats, int faction) {
		this.faction = faction;
		this.unitType = unitType;
		this.computer = computer;
		this.stats = new int[24];
		if (stats != null) {
			for (int i = 0; i < stats.length; ++i) {
				this.stats[i] = stats[i];
			}
		}
	}

	/**
	 * Slots 0 to 22 come from the array, and any other index reads as 0.
	 */
	public final int getStat(int index) {
		if (index < 0) {
			return 0;
		} else {
			return index >= 23 ? 0 : this.stats[index];
		}
	}

	/**
	 * A negative value is stored as 0, and an out-of-range index is ignored. No upper cap is
	 * applied here.
	 */
	public final void setStat(int index, int value) {
		if (index < 0) {
			return;
		} else if (index >= 23) {
			return;
		} else {
			if (value < 0) {
				value = 0;
			}

			this.stats[index] = value;
		}
	}

	/**
	 * Multiplies this side's stat by the other side's stat and divides by 100 in integer
	 * arithmetic. For example, 50 × 30 / 100 = 15.
	 */
	private int weightedStat(MoveSearch other, int otherIndex, int ownIndex) {
		return this.getStat(ownIndex) * other.getStat(otherIndex) / 100;
	}

	/**
	 * For example, effect 5, cap 100 and factor 10 give 5000 / 10000 = 0. The floor then raises
	 * that to 1, so a non-zero effect always moves the value by at least 1.
	 */
	private int scaleValue(int amount, int statIndex, int factorIndex) {
		int result = amount * this.stats[statIndex] * this.getStat(factorIndex) / 10000;
		if (amount != 0 && result == 0) {
			result = 1;
		}

		return result;
	}

	/**
	 * This instance is the defender, and the attacker's outputs go to the otherOut arrays. If the
	 * effect is 0 or the attacker's stat 5 is below 1, the outputs just echo the inputs.
	 */
	public final void hitWithStat5(int effect, MoveSearch attacker, int value2, int value1, int value0, int value3, int otherValue2, int otherValue1, int otherValue0, int otherValue3, int[] out2, int[] out1, int[] out0, int[] out3, int[] otherOut2, int[] otherOut1, int[] otherOut0, int[] otherOut3) {
		out1[0] = value1;
		out3[0] = value3;
		out2[0] = value2;
		out0[0] = value0;
		otherOut2[0] = otherValue2;
		otherOut1[0] = otherValue1;
		otherOut3[0] = otherValue3;
		otherOut0[0] = otherValue0;
		if (effect != 0 && attacker.getStat(5) >= 1) {
			// Attackers of type 12 adjust their rate from their own value 0 and value 3 against
			// cap 19. 3 * cap >> 2 parses as (3 * cap) >> 2. With cap 100, value 0 = 20 and value
			// 3 = 80, the rate goes 200, then 100, then 200.
			int strengthPercent = attacker.unitType == 19 ? 150 : 100;
			int ratePercent = 100;
			if (attacker.unitType == 12) {
				if (attacker.getStat(0) < attacker.getStat(19) >> 2) {
					ratePercent = 200;
				}

				if (attacker.getStat(3) > attacker.getStat(19) >> 1) {
					ratePercent >>= 1;
				}

				if (attacker.getStat(3) > 3 * attacker.getStat(19) >> 2) {
					ratePercent <<= 1;
				}
			}

			out1[0] = value1;
			out3[0] = value3;
			out2[0] = value2 - 12;
			// The +1 keeps the divisor non-zero when the defender's value 2 is 0. Each
			// intermediate division truncates, so the order of the factors changes the result.
			out0[0] = value0 - strengthPercent * this.weightedStat(attacker, 6, 9) / 100 * (ratePercent * attacker.getStat(5) * otherValue2 / 100 / (value2 + 1)) / 100;
			otherOut2[0] = otherValue2 - 4;
			otherOut1[0] = otherValue1;
			otherOut3[0] = otherValue3;
			otherOut0[0] = otherValue0;
			// Attackers of type 8 regain all the damage dealt on their value 0, and type 10 regain
			// half. The subtraction happens before >> 1. The damage is taken before the zero
			// clamp, so it can exceed what the defender had left.
			switch (attacker.unitType) {
			case 8:
				otherOut0[0] = otherValue0 + (value0 - out0[0]);
				break;
			case 10:
				otherOut0[0] = otherValue0 + (value0 - out0[0] >> 1);
				break;
			default:
				break;
			}

			if (out2[0] < 0) {
				out2[0] = 0;
			}

			if (out1[0] < 0) {
				out1[0] = 0;
			}

			if (out0[0] < 0) {
				out0[0] = 0;
			}

			if (out3[0] < 0) {
				out3[0] = 0;
			}

			if (otherOut2[0] < 0) {
				otherOut2[0] = 0;
			}

			if (otherOut1[0] < 0) {
				otherOut1[0] = 0;
			}

			if (otherOut0[0] < 0) {
				otherOut0[0] = 0;
			}

			if (otherOut3[0] < 0) {
				otherOut3[0] = 0;
			}

			if (out2[0] > this.getStat(21)) {
				out2[0] = this.getStat(21);
			}

			if (out1[0] > this.getStat(20)) {
				out1[0] = this.getStat(20);
			}

			if (out0[0] > this.getStat(19)) {
				out0[0] = this.getStat(19);
			}

			if (out3[0] > this.getStat(22)) {
				out3[0] = this.getStat(22);
			}

			if (otherOut2[0] > attacker.getStat(21)) {
				otherOut2[0] = attacker.getStat(21);
			}

			if (otherOut1[0] > attacker.getStat(20)) {
				otherOut1[0] = attacker.getStat(20);
			}

			if (otherOut0[0] > attacker.getStat(19)) {
				otherOut0[0] = attacker.getStat(19);
			}

			if (otherOut3[0] > attacker.getStat(22)) {
				otherOut3[0] = attacker.getStat(22);
			}

			// For type 13 units, value 2 is raised to at least 13, and value 1 becomes 13 when it
			// is below 12.
			if (this.unitType == 13) {
				if (out2[0] < 13) {
					out2[0] = 13;
				}

				if (out1[0] < 12) {
					out1[0] = 13;
				}
			}

			if (attacker.unitType == 13) {
				if (otherOut2[0] < 13) {
					otherOut2[0] = 13;
				}

				if (otherOut1[0] < 12) {
					otherOut1[0] = 13;
				}
			}

		}
	}

	/**
	 * Uses attacker stat 4 and the attacker's value 1 against the defender's value 1. Defenders of
	 * type 9 have a 23% chance, from GameScreen.random, to send the damage back to the attacker's
	 * value 0. That makes repeated scoring of the same move vary.
	 */
	public final void hitWithStat4(int effect, MoveSearch attacker, int value2, int value1, int value0, int value3, int otherValue2, int otherValue1, int otherValue0, int otherValue3, int[] out2, int[] out1, int[] out0, int[] out3, int[] otherOut2, int[] otherOut1, int[] otherOut0, int[] otherOut3) {
		out1[0] = value1;
		out3[0] = value3;
		out2[0] = value2;
		out0[0] = value0;
		otherOut2[0] = otherValue2;
		otherOut1[0] = otherValue1;
		otherOut3[0] = otherValue3;
		otherOut0[0] = otherValue0;
		if (effect != 0 && attacker.getStat(4) >= 1) {
			int ratePercent = 100;
			if (attacker.unitType == 12) {
				if (attacker.getStat(0) < attacker.getStat(19) >> 2) {
					ratePercent = 200;
				}

				if (attacker.getStat(3) > attacker.getStat(19) >> 1) {
					ratePercent >>= 1;
				}

				if (attacker.getStat(3) > 3 * attacker.getStat(19) >> 2) {
					ratePercent <<= 1;
				}
			}

			// Applies the same rate rules for type 12 as the stat-5 hit. The +1 guards against the
			// defender's value 1 being 0.
			int damage = this.weightedStat(attacker, 7, 10) * (ratePercent * attacker.getStat(4) * attacker.getStat(1) / 100 / (this.getStat(1) + 1)) / 100;
			int otherDamage = 0;
			if (this.unitType == 9 && GameScreen.random.nextInt(100) < 23) {
				otherDamage = damage;
				damage = 0;
			}

			switch (attacker.unitType) {
			// Attackers of type 6 or 7 change nothing; their outputs echo the inputs.
			case 6:
			case 7:
				out1[0] = value1;
				out3[0] = value3;
				out2[0] = value2;
				out0[0] = value0;
				otherOut2[0] = otherValue2;
				otherOut1[0] = otherValue1;
				otherOut3[0] = otherValue3;
				otherOut0[0] = otherValue0;
				return;
			default:
				out1[0] = value1 - 12;
				out3[0] = value3;
				out2[0] = value2;
				out0[0] = value0 - damage;
				otherOut2[0] = otherValue2;
				otherOut1[0] = otherValue1 - 4;
				otherOut3[0] = otherValue3;
				otherOut0[0] = otherValue0 - otherDamage;
				if (out2[0] < 0) {
					out2[0] = 0;
				}

				if (out1[0] < 0) {
					out1[0] = 0;
				}

				if (out0[0] < 0) {
					out0[0] = 0;
				}

				if (out3[0] < 0) {
					out3[0] = 0;
				}

				if (otherOut2[0] < 0) {
					otherOut2[0] = 0;
				}

				if (otherOut1[0] < 0) {
					otherOut1[0] = 0;
				}

				if (otherOut0[0] < 0) {
					otherOut0[0] = 0;
				}

				if (otherOut3[0] < 0) {
					otherOut3[0] = 0;
				}

				if (out2[0] > this.getStat(21)) {
					out2[0] = this.getStat(21);
				}

				if (out1[0] > this.getStat(20)) {
					out1[0] = this.getStat(20);
				}

				if (out0[0] > this.getStat(19)) {
					out0[0] = this.getStat(19);
				}

				if (out3[0] > this.getStat(22)) {
					out3[0] = this.getStat(22);
				}

				if (otherOut2[0] > attacker.getStat(21)) {
					otherOut2[0] = attacker.getStat(21);
				}

				if (otherOut1[0] > attacker.getStat(20)) {
					otherOut1[0] = attacker.getStat(20);
				}

				if (otherOut0[0] > attacker.getStat(19)) {
					otherOut0[0] = attacker.getStat(19);
				}

				if (otherOut3[0] > attacker.getStat(22)) {
					otherOut3[0] = attacker.getStat(22);
				}

				if (this.unitType == 13) {
					if (out2[0] < 13) {
						out2[0] = 13;
					}

					if (out1[0] < 12) {
						out1[0] = 13;
					}
				}

				if (attacker.unitType == 13) {
					if (otherOut2[0] < 13) {
						otherOut2[0] = 13;
					}

					if (otherOut1[0] < 12) {
						otherOut1[0] = 13;
					}
				}
				return;
			}

		}
	}

	/**
	 * Gated on attacker stat 3 of at least 1. This hit lowers both of the defender's values 1 and
	 * 2 by 12. It also empties the attacker's value 3 and lowers the attacker's values 1 and 2 by
	 * 7.
	 */
	public final void hitWithAllStats(int effect, MoveSearch attacker, int value2, int value1, int value0, int value3, int otherValue2, int otherValue1, int otherValue0, int otherValue3, int[] out2, int[] out1, int[] out0, int[] out3, int[] otherOut2, int[] otherOut1, int[] otherOut0, int[] otherOut3) {
		out1[0] = value1;
		out3[0] = value3;
		out2[0] = value2;
		out0[0] = value0;
		otherOut2[0] = otherValue2;
		otherOut1[0] = otherValue1;
		otherOut3[0] = otherValue3;
		otherOut0[0] = otherValue0;
		if (effect == 0) {
			return;
		}

		if (attacker.getStat(3) < 1) {
			return;
		}

		int ratePercent = 100;
		int sign = 1;
		// Type 12 uses stronger steps here. The rate becomes 400 at low value 0, is quartered when
		// value 3 is over half of cap 19, and is multiplied by four when value 3 is over three
		// quarters of it.
		if (attacker.unitType == 12) {
			if (attacker.getStat(0) < attacker.getStat(19) >> 2) {
				ratePercent = 400;
			}

			if (attacker.getStat(3) > attacker.getStat(19) >> 1) {
				ratePercent >>= 2;
			}

			if (attacker.getStat(3) > 3 * attacker.getStat(19) >> 2) {
				ratePercent <<= 2;
			}
		}

		// Attackers of type 20 give up a tenth of their cap 19 from value 0 before the outputs are
		// computed.
		if (attacker.unitType == 20) {
			otherValue0 -= attacker.getStat(19) / 10;
		}

		// Defenders of type 9 have the damage reversed into a gain on value 0, which is then held
		// to their cap.
		if (this.unitType == 9) {
			sign = -1;
		}

		out1[0] = value1 - 12;
		out3[0] = value3;
		out2[0] = value2 - 12;
		// Both divisions by (value + 1) stay non-zero. Intermediate truncation follows the written
		// order left to right.
		out0[0] = value0 - sign * this.weightedStat(attacker, 8, 11) * (ratePercent * attacker.getStat(5) * attacker.getStat(2) / (this.getStat(2) + 1) * attacker.getStat(4) * attacker.getStat(1) / (this.getStat(1) + 1) / 100)
				/ 100;
		otherOut2[0] = otherValue2 - 7;
		otherOut1[0] = otherValue1 - 7;
		otherOut3[0] = 0;
		otherOut0[0] = otherValue0;
		if (out2[0] < 0) {
			out2[0] = 0;
		}

		if (out1[0] < 0) {
			out1[0] = 0;
		}

		if (out0[0] < 0) {
			out0[0] = 0;
		}

		if (out3[0] < 0) {
			out3[0] = 0;
		}

		if (otherOut2[0] < 0) {
			otherOut2[0] = 0;
		}

		if (otherOut1[0] < 0) {
			otherOut1[0] = 0;
		}

		if (otherOut0[0] < 0) {
			otherOut0[0] = 0;
		}

		if (otherOut3[0] < 0) {
			otherOut3[0] = 0;
		}

		if (out2[0] > this.getStat(21)) {
			out2[0] = this.getStat(21);
		}

		if (out1[0] > this.getStat(20)) {
			out1[0] = this.getStat(20);
		}

		if (out0[0] > this.getStat(19)) {
			out0[0] = this.getStat(19);
		}

		if (out3[0] > this.getStat(22)) {
			out3[0] = this.getStat(22);
		}

		if (otherOut2[0] > attacker.getStat(21)) {
			otherOut2[0] = attacker.getStat(21);
		}

		if (otherOut1[0] > attacker.getStat(20)) {
			otherOut1[0] = attacker.getStat(20);
		}

		if (otherOut0[0] > attacker.getStat(19)) {
			otherOut0[0] = attacker.getStat(19);
		}

		if (otherOut3[0] > attacker.getStat(22)) {
			otherOut3[0] = attacker.getStat(22);
		}

		if (this.unitType == 13) {
			if (out2[0] < 13) {
				out2[0] = 13;
			}

			if (out1[0] < 12) {
				out1[0] = 13;
			}
		}

		if (attacker.unitType == 13) {
			if (otherOut2[0] < 13) {
				otherOut2[0] = 13;
			}

			if (otherOut1[0] < 12) {
				otherOut1[0] = 13;
			}
		}
	}

	/**
	 * Only own value 0 changes, by effect × cap 19 × stat 15 / 10000, with a floor of 1. Unit
	 * types 8, 9 and 10 lose that amount instead of gaining it.
	 */
	public final void shiftValue0(int effect, int value2, int value1, int value0, int value3, int otherValue2, int otherValue1, int otherValue0, int otherValue3, int[] out2, int[] out1, int[] out0, int[] out3, int[] otherOut2, int[] otherOut1, int[] otherOut0, int[] otherOut3) {
		if (effect == 0) {
			out1[0] = value1;
			out3[0] = value3;
			out2[0] = value2;
			out0[0] = value0;
			otherOut2[0] = otherValue2;
			otherOut1[0] = otherValue1;
			otherOut3[0] = otherValue3;
			otherOut0[0] = otherValue0;
		} else {
			out1[0] = value1;
			out3[0] = value3;
			out2[0] = value2;
			int sign = 1;
			switch (this.unitType) {
			case 8:
			case 9:
			case 10:
				sign = -1;
				break;
			default:
				break;
			}

			out0[0] = value0 + sign * this.scaleValue(effect, 19, 15);
			otherOut2[0] = otherValue2;
			otherOut1[0] = otherValue1;
			otherOut3[0] = otherValue3;
			otherOut0[0] = otherValue0;
			if (out2[0] < 0) {
				out2[0] = 0;
			}

			if (out1[0] < 0) {
				out1[0] = 0;
			}

			if (out0[0] < 0) {
				out0[0] = 0;
			}

			if (out3[0] < 0) {
				out3[0] = 0;
			}

			if (otherOut2[0] < 0) {
				otherOut2[0] = 0;
			}

			if (otherOut1[0] < 0) {
				otherOut1[0] = 0;
			}

			if (otherOut0[0] < 0) {
				otherOut0[0] = 0;
			}

			if (otherOut3[0] < 0) {
				otherOut3[0] = 0;
			}

			if (out2[0] > this.getStat(21)) {
				out2[0] = this.getStat(21);
			}

			if (out1[0] > this.getStat(20)) {
				out1[0] = this.getStat(20);
			}

			if (out0[0] > this.getStat(19)) {
				out0[0] = this.getStat(19);
			}

			if (out3[0] > this.getStat(22)) {
				out3[0] = this.getStat(22);
			}
		}
	}

	/**
	 * Adds effect × cap 21 × stat 17 / 10000 to value 2. Unit type 13 is left unchanged, and the
	 * other side's values are only floored at 0.
	 */
	public final void raiseValue2(int effect, int value2, int value1, int value0, int value3, int otherValue2, int otherValue1, int otherValue0, int otherValue3, int[] out2, int[] out1, int[] out0, int[] out3, int[] otherOut2, int[] otherOut1, int[] otherOut0, int[] otherOut3) {
		if (effect == 0) {
			out1[0] = value1;
			out3[0] = value3;
			out2[0] = value2;
			out0[0] = value0;
			otherOut2[0] = otherValue2;
			otherOut1[0] = otherValue1;
			otherOut3[0] = otherValue3;
			otherOut0[0] = otherValue0;
		} else {
			out1[0] = value1;
			out3[0] = value3;
			if (this.unitType == 13) {
				out2[0] = value2;
			} else {
				out2[0] = value2 + this.scaleValue(effect, 21, 17);
			}

			out0[0] = value0;
			otherOut2[0] = otherValue2;
			otherOut1[0] = otherValue1;
			otherOut3[0] = otherValue3;
			otherOut0[0] = otherValue0;
			if (out2[0] < 0) {
				out2[0] = 0;
			}

			if (out1[0] < 0) {
				out1[0] = 0;
			}

			if (out0[0] < 0) {
				out0[0] = 0;
			}

			if (out3[0] < 0) {
				out3[0] = 0;
			}

			if (otherOut2[0] < 0) {
				otherOut2[0] = 0;
			}

			if (otherOut1[0] < 0) {
				otherOut1[0] = 0;
			}

			if (otherOut0[0] < 0) {
				otherOut0[0] = 0;
			}

			if (otherOut3[0] < 0) {
				otherOut3[0] = 0;
			}

			if (out2[0] > this.getStat(21)) {
				out2[0] = this.getStat(21);
			}

			if (out1[0] > this.getStat(20)) {
				out1[0] = this.getStat(20);
			}

			if (out0[0] > this.getStat(19)) {
				out0[0] = this.getStat(19);
			}

			if (out3[0] > this.getStat(22)) {
				out3[0] = this.getStat(22);
			}

		}
	}

	/**
	 * Adds effect × cap 20 × stat 16 / 10000 to value 1, except for unit type 13. Only this side's
	 * outputs are clamped to its caps.
	 */
	public final void raiseValue1(int effect, int value2, int value1, int value0, int value3, int otherValue2, int otherValue1, int otherValue0, int otherValue3, int[] out2, int[] out1, int[] out0, int[] out3, int[] otherOut2, int[] otherOut1, int[] otherOut0, int[] otherOut3) {
		if (effect == 0) {
			out1[0] = value1;
			out3[0] = value3;
			out2[0] = value2;
			out0[0] = value0;
			otherOut2[0] = otherValue2;
			otherOut1[0] = otherValue1;
			otherOut3[0] = otherValue3;
			otherOut0[0] = otherValue0;
		} else {
			if (this.unitType == 13) {
				out1[0] = value1;
			} else {
				out1[0] = value1 + this.scaleValue(effect, 20, 16);
			}

			out3[0] = value3;
			out2[0] = value2;
			out0[0] = value0;
			otherOut2[0] = otherValue2;
			otherOut1[0] = otherValue1;
			otherOut3[0] = otherValue3;
			otherOut0[0] = otherValue0;
			if (out2[0] < 0) {
				out2[0] = 0;
			}

			if (out1[0] < 0) {
				out1[0] = 0;
			}

			if (out0[0] < 0) {
				out0[0] = 0;
			}

			if (out3[0] < 0) {
				out3[0] = 0;
			}

			if (otherOut2[0] < 0) {
				otherOut2[0] = 0;
			}

			if (otherOut1[0] < 0) {
				otherOut1[0] = 0;
			}

			if (otherOut0[0] < 0) {
				otherOut0[0] = 0;
			}

			if (otherOut3[0] < 0) {
				otherOut3[0] = 0;
			}

			if (out2[0] > this.getStat(21)) {
				out2[0] = this.getStat(21);
			}

			if (out1[0] > this.getStat(20)) {
				out1[0] = this.getStat(20);
			}

			if (out0[0] > this.getStat(19)) {
				out0[0] = this.getStat(19);
			}

			if (out3[0] > this.getStat(22)) {
				out3[0] = this.getStat(22);
			}

		}
	}

	/**
	 * Adds effect × cap 22 × stat 18 / 10000 to value 3, with no unit-type exception.
	 */
	public final void raiseValue3(int effect, int value2, int value1, int value0, int value3, int otherValue2, int otherValue1, int otherValue0, int otherValue3, int[] out2, int[] out1, int[] out0, int[] out3, int[] otherOut2, int[] otherOut1, int[] otherOut0, int[] otherOut3) {
		if (effect == 0) {
			out1[0] = value1;
			out3[0] = value3;
			out2[0] = value2;
			out0[0] = value0;
			otherOut2[0] = otherValue2;
			otherOut1[0] = otherValue1;
			otherOut3[0] = otherValue3;
			otherOut0[0] = otherValue0;
		} else {
			out1[0] = value1;
			out3[0] = value3 + this.scaleValue(effect, 22, 18);
			out2[0] = value2;
			out0[0] = value0;
			otherOut2[0] = otherValue2;
			otherOut1[0] = otherValue1;
			otherOut3[0] = otherValue3;
			otherOut0[0] = otherValue0;
			if (out2[0] < 0) {
				out2[0] = 0;
			}

			if (out1[0] < 0) {
				out1[0] = 0;
			}

			if (out0[0] < 0) {
				out0[0] = 0;
			}

			if (out3[0] < 0) {
				out3[0] = 0;
			}

			if (otherOut2[0] < 0) {
				otherOut2[0] = 0;
			}

			if (otherOut1[0] < 0) {
				otherOut1[0] = 0;
			}

			if (otherOut0[0] < 0) {
				otherOut0[0] = 0;
			}

			if (otherOut3[0] < 0) {
				otherOut3[0] = 0;
			}

			if (out2[0] > this.getStat(21)) {
				out2[0] = this.getStat(21);
			}

			if (out1[0] > this.getStat(20)) {
				out1[0] = this.getStat(20);
			}

			if (out0[0] > this.getStat(19)) {
				out0[0] = this.getStat(19);
			}

			if (out3[0] > this.getStat(22)) {
				out3[0] = this.getStat(22);
			}

		}
	}

	/**
	 * Unlike scoring, this writes real stats. This player gains 2 on stats 1 and 2, held to its
	 * caps, and the other player loses 2 on each, floored at 0.
	 */
	public final void improveAgainst(MoveSearch other) {
		int ownStat1 = this.getStat(1) + 2;
		int ownStat2 = this.getStat(2) + 2;
		int otherStat1 = other.getStat(1) - 2;
		int otherStat2 = other.getStat(2) - 2;
		if (ownStat2 > this.getStat(21)) {
			ownStat2 = this.getStat(21);
		}

		if (ownStat1 > this.getStat(20)) {
			ownStat1 = this.getStat(20);
		}

		if (otherStat2 < 0) {
			otherStat2 = 0;
		}

		if (otherStat1 < 0) {
			otherStat1 = 0;
		}

		other.setStat(1, otherStat1);
		other.setStat(2, otherStat2);
		this.setStat(1, ownStat1);
		this.setStat(2, ownStat2);
		// The player index is 0 only when this instance is players[0]. The shown deltas are always
		// +2 and -2, even when a clamp limited the real change.
		this.game.showChange(this == this.game.players[0] ? 0 : 1, 2, 2, 0, 0, -2, -2, 0, 0);
	}
}
