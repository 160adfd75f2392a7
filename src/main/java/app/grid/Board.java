package app.grid;

import fr.torralio.android.common.MathUtils;

import java.io.IOException;

public abstract class Board {
	public interface Listener {
		public void onChange(Board grid, boolean solved);
	}

	/** Block (wall) cell value */
	public static final int WALL = '#';

	/** Description */
	protected final GridDescription description;
	/** Fichier de grilles contenant la grille */
	protected final GridFile gridFile;
	/** Tableau reflétant l'état de la grille */
	protected final int[] cells;
	/** Contenu des cases de la grille */
	protected final int[] solution;
	/** Index of this grid in its grid file */
	protected int entryIndex;
	
	/** Optional listener notifié des changements de l'état résolu */
	protected Listener listener = null;

	/** Largeur de la grille */
	final int width;

	/**
	 * @param gridFile Le fichier de grilles associé
	 * @param description La GridDescription associé
	 * @param entryIndex index of this grid in its grid file
	 * @param solution 
	 * @param cells 
	 */
	public Board(GridFile gridFile, GridDescription description, int entryIndex, int[] solution, int[] cells) {
		super();
		this.gridFile = gridFile;
		this.entryIndex = entryIndex;
		this.solution = solution;
		this.description = description;
		// width is read once here; later column changes on the description are not seen.
		width = this.description.getColumns();
		if (solution.length != description.getArea()) {
			throw new IllegalArgumentException("Invalid array size!");
		}

		// A missing state gets a fresh array built from solution, so solution must be assigned
		// before this point.
		if (cells == null) {
			this.cells = new int[solution.length];
			initCells();
		} else {
			this.cells = cells;
		}

		// Only a supplied cells array can fail this check.
		if (solution.length != this.cells.length) {
			throw new IllegalArgumentException("Invalid array size!");
		}
	}

	/**
	 * @param x ligne de départ
	 * @param y colonne de départ
	 * @param horizontal
	 * @param reverse
	 * @return le Cursor créé
	 */
	public Cursor newCursor(int x, int y, boolean horizontal, boolean reverse) {
		return new Cursor(this, x, y, horizontal, reverse);
	}

	/**
	 * @return le nb de lignes de la grille
	 */
	public final int getHeight() {
		return description.getRows();
	}

	/**
	 * @return le nb de cases total de la grille
	 */
	public final int getSize() {
		return solution.length;
	}

	/**
	 * @param i
	 * @param j
	 * @return l'index de la case dans le tab
	 */
	public final int indexOf(int i, int j) {
		return (width * i) + j;
	}

	/**
	 * @return the description
	 */
	public final GridDescription getDescription() {
		return description;
	}

	/**
	 * @return the width
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * @return the grid file
	 */
	public final GridFile getGridFile() {
		return gridFile;
	}
	
	
	/**
	 * modifie la case à la position en paramètres. Incremente la progression
	 * @param i
	 * @param j
	 */
	public final void revealCell(int i, int j) {
		solveCell(indexOf(i, j));
	}

	
	/**
	 * Met à jour le pourcentage de remplissage et la date de modification,
	 * puis l'entrée de la grille dans son fichier
	 * @throws IOException
	 */
	public void saveProgress() throws IOException {
		int filled = 0;
		int unknown = 0;

		// Blocks are skipped; a space counts as unknown and anything else as filled, right or
		// wrong.
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == '#') {
				continue;
			}
			if (cells[i] == ' ') {
				unknown++;
			} else {
				filled++;
			}
		}
		// Integer division rounds down: 3 filled out of 8 gives 37.
		description.setPercent((filled * 100) / (unknown + filled));
		
		// The description is fully updated before updateEntry is called.
		markChanged(System.currentTimeMillis());

		gridFile.updateEntry(entryIndex);
	}

	/**
	 * @return the ad type of the grid file
	 */
	public int getAdType() {
		return gridFile.getAdType();
	}


	/**
	 * initialise les case vides et remplit les cases '#' des grilles
	 */
	public void initCells() {
		for (int i = 0; i < cells.length; i++) {
			// Only solution blocks are copied; every other cell becomes a blank space.
			if (solution[i] == '#') {
				cells[i] = '#';
			} else {
				cells[i] = ' ';
			}
		}
	}

	/**
	 * @param i
	 * @param j
	 * @return La définition / l'indice associé à la cellule (i, j)
	 */
	public String getClue(int i, int j, boolean horizontal) {
		return null;
	}

	/**
	 * Renvoie la solution de la cellule
	 * @param i
	 * @param j
	 * @return the cell answer
	 */
	public final int getAnswer(int i, int j) {
		return solution[indexOf(i, j)];
	}

	/**
	 * @return the cells
	 */
	public final int[] getCells() {
		return cells;
	}

	/**
	 * @return the solution
	 */
	public final int[] getSolution() {
		return solution;
	}

	/**
	 * @param i
	 * @param j
	 * @return the cell value located at (i, j)
	 */
	public final int getCellAt(int i, int j) {
		return cells[indexOf(i, j)];
	}

	/**
	 * @param i
	 * @param j
	 * @param v
	 */
	public final void setCellAt(int i, int j, int v) {
		cells[indexOf(i, j)] = v;
	}

	/**
	 * @param index
	 * @return The cell content solution at index
	 */
	public final int getSolutionAt(int index) {
		return solution[index];
	}
	/**
	 * @param index 
	 * @return the value of the cell located at index
	 */
	public final int getCell(int index) {
		return cells[index];
	}

	
	/**
	 * Remplace le tableau des valeurs cells par celui en paramètre. Marque aussi les case_blocks avec un '#'
	 * @param values
	 */
	public final void loadCells(int[] values) {
		// A wrong-length array is ignored silently, leaving the state unchanged.
		if (values.length != cells.length) {
			return;
		}
		
		for (int i = 0; i < cells.length; i++) {
			if (solution[i] == '#') {
				cells[i] = '#';
			} else {
				// A '#' on a non-block cell becomes blank, so blocks always follow the solution.
				cells[i] = (values[i] == '#') ? ' ' : values[i];
			}
		}
	}
	
	/**
	 * @param index
	 * @param value
	 */
	public final void setCell(int index, int value) {
		cells[index] = value;
	}

	/**
	 * Load the current grid state
	 * @throws IOException
	 */
	public void load(int blockIdx) throws IOException {
		gridFile.readBlock(entryIndex, blockIdx, cells);
		// Re-applies the block and blank rules to whatever the call left in cells.
		loadCells(cells);
	}

	/**
	 * Passes the current grid state to the grid file
	 * @throws IOException
	 */
	public void saveCells(int blockIdx) throws IOException {
		gridFile.writeBlock(entryIndex, blockIdx, cells);
	}

	
	/**
	 * Compte les cases non résolues et met à jour l'état résolu de la description.
	 * @param updateProgress ajoute le résultat à la progression
	 * @param countBlanks compte aussi les cases vides, sinon seulement les erreurs
	 * @return le nombre d'erreurs, plus celui des cases vides si countBlanks
	 */
	public int countUnsolved(boolean updateProgress, boolean countBlanks) {
		boolean initSolved = description.isSolved();

		description.setSolved(false);

		int unsolved = 0;
		int unknownCount = 0;
		
		// A blank counts as unknown, never as an error; blocks and correct cells count as neither.
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == ' ') {
				unknownCount++;
			} else {
				if ((solution[i] != '#') && (solution[i] != cells[i])) {
					unsolved++;
				}
			}	
		}

		int total = unsolved + unknownCount;
		// Without countBlanks only wrong entries are returned, but solved still requires no
		// blanks.
		if (countBlanks) {
			unsolved = total;
		}
		if (updateProgress) {
			addProgress(unsolved);
		}
		boolean solved = total == 0;
		description.setSolved(solved);
		// Notifies only when the solved state actually flips.
		if (solved != initSolved) {
			notifyListener(solved);
		}
		return unsolved;
	}

	/**
	 * @return true si toutes les cases sont correctement remplies
	 */
	public boolean checkSolved() {
		return countUnsolved(false, true) == 0;
	}

	/**
	 * @param nb
	 */
	public final void addProgress(int nb) {
		description.setFilledCount(description.getFilledCount() + nb);
	}

	/**
	 * @param time
	 */
	public final void addTime(int time) {
		description.setElapsedTime(description.getElapsedTime() + time);
	}

	/**
	 * @param solved
	 */
	private void notifyListener(boolean solved) {
		if (listener != null) {
			listener.onChange(this, solved);
		}
	}

	/**
	 * Vide les réponses et se base sur les informations de solutions pour initialiser
	 */
	public void reset() {
		boolean solved = description.isSolved();
		initCells();
		description.setSolved(false);
		description.setPercent(0);
		description.setElapsedTime(0);
		description.setFilledCount(0);
		// startTime is cleared before markChanged so the start restarts at now.
		description.setStartTime(-1);
		markChanged(System.currentTimeMillis());
		// Listeners hear only a change from solved to unsolved.
		if (solved) {
			notifyListener(false);
		}
	}

	/**
	 * Révèle toutes les cases
	 */
	public void revealSolution() {
		boolean solved = description.isSolved();
		int solveCount = 0;

		// Counts only cells that change, so progress grows by the number actually revealed.
		for (int i = 0; i < cells.length; i++) {
			if ((solution[i] != '#') && (solution[i] != cells[i])) {
				solveCount++;
				cells[i] = solution[i];
			}
		}
		addProgress(solveCount);
		description.setSolved(true);
		if (!solved) {
			notifyListener(true);
		}
	}

	/**
	 * @return the listener
	 */
	public final Listener getListener() {
		return listener;
	}

	/**
	 * @param listener the listener to set
	 */
	public final void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * @return the id
	 */
	public final long getId() {
		return description.getId();
	}

	/**
	 * @return the gridType
	 */
	public final byte getGridType() {
		return gridFile.getGridType();
	}

	/**
	 * Solve the cell at the given position (linear coordinate)
	 * @param index
	 */
	public final void solveCell(int index) {
		cells[index] = solution[index];
		// Adds one even if the cell already held the answer.
		addProgress(1);
	}


	/**
	 * Révèle une case non résolue choisie au hasard
	 */
	public void revealHint(int row, int col, boolean horizontal) {
		int i = 0;
		// Errors and blanks together give the number of cells a hint can reveal.
		int blank = countUnsolved(false, true);
		if (blank > 0) {
			int target = MathUtils.nextRandomInRange(0, blank - 1);

			for (int index = 0; index < cells.length; index++) {
			
				// Solves the target-th non-block cell that differs from the solution.
				if ((solution[index] != '#') && (solution[index] != cells[index])) {
					if (i == target) {
						solveCell(index);
						break;
					}
					i++;
				}
			}
		}
	}
	
	public void markChanged(long timeStamp) {
		// -1 marks no start yet; the first change sets it and later ones keep it.
		if (description.getStartTime() == -1) {
			description.setStartTime(timeStamp);
		}
		description.setLastChangeTime(timeStamp);
	}

	@Override
	public String toString() {
		return "State:\n" + formatGrid(cells, width) + "Solution:\n" + formatGrid(solution, width);
	}

	/**
	 * @param grid
	 * @param columns nombre de valeurs par ligne
	 * @return the formatted grid values
	 */
	public static String formatGrid(int[] grid, int columns) {
		StringBuilder buf = new StringBuilder();
		int count = 0;

		for (int i = 0; i < grid.length; i++) {
			// Each value is appended as a code point plus a space, with a line break after every
			// columns values.
			buf.appendCodePoint(grid[i]).append(' ');
			if (++count == columns) {
				buf.append('\n');
				count = 0;
			}
		}
		return buf.toString();
	}
	
	
	/**
	 * Cursor moving over the cells of a board
	 */
	public static final class Cursor  {
		// start indexes
		private int row;
		private int col;
		// move
		private final boolean horizontal;
		private final boolean reversed;
		// cursor
		private int steps;
		private int wraps;
		// ref
		private final Board board;

		/**
		 * @param board
		 * @param startRow
		 * @param startCol
		 * @param horizontal
		 * @param reverse
		 */
		public Cursor(Board board, int startRow, int startCol, boolean horizontal, boolean reverse) {
			this.board = board;
			this.horizontal = horizontal;
			this.reversed = reverse;
			int rows = board.getHeight();
			// An off-grid start yields an invalid cursor with steps at size, so hasNext is false
			// at once.
			if (startRow < 0 || startCol < 0 || startRow >= rows || startCol >= board.width) {
				col = -1;
				row = -1;
				steps = board.getSize();
			} else {
				col = startCol;
				row = startRow;
				// Moves one cell opposite to the step direction so the first step lands on the
				// start cell itself.
				advance(!reversed);
				steps = 0;
			}
			// Clears any wrap counted by the backing-up move.
			wraps = 0;
		}
		
		/**
		 * Moves to the neighbouring cell, wrapping around the grid
		 * @param forward
		 */
		private void advance(boolean forward) {
			// Passing a line end moves to the next line and counts a wrap; passing the last line
			// returns to the first.
			if (forward) {
				// on va à droite ou en bas
				if (horizontal) {
					++col;
					if (col == board.getWidth()) {
						col = 0;
						row++;
						wraps++;
						if (row == board.getHeight()) {
							row = 0;
						}
					}
				} else {
					++row;
					if (row == board.getHeight()) {
						row = 0;
						col++;
						wraps++;
						if (col == board.getWidth()) {
							col = 0;
						}
					}
				}
			} else {
				// on va à gauche ou en haut
				if (horizontal) {
					--col;
					if (col == -1) {
						col = board.getWidth() - 1;
						row--;
						wraps++;
						if (row == -1) {
							row = board.getHeight() - 1;
						}
					}
				} else {
					--row;
					if (row == -1) {
						row = board.getHeight() - 1;
						col--;
						wraps++;
						if (col == -1) {
							col = board.getWidth() - 1;
						}
					}
				}
			}
		}
		
		/**
		 * @return find the linear coordinate of the current cursor position
		 */
		public final int getIndex() {
			return board.indexOf(row, col);
		}
		public final int getRow(){ return row; }
		public final int getCol(){ return col; }
		public final int getWraps(){ return wraps; }
		
		/**
		 * @return true while fewer steps than cells have been made
		 */
		public final boolean hasNext() {
			// Allows at most one full tour of size cells.
			return steps < board.getSize();
		}
		
		/**
		 * @return check if the current coordinate is correct
		 */
		public final boolean isValid() {
			return col != -1;
		}
		
		/**
		 * Moves the cursor by one cell
		 */
		public final void step() {
			++steps;
			advance(reversed);
		}
		
		/**
		 * @return the linear position of the next cell
		 */
		public final int nextIndex() {
			step();
			return getIndex();
		}
		
	/**
	 * @return the solution value of the next cell
	 */
	public final int nextSolution() {
		return board.getSolutionAt(nextIndex());
	}
	/**
	 * @return the current value of the next cell
	 */
	public final int nextCell() {
		return board.getCell(nextIndex());
	}
	}
	
	
}
