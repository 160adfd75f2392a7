/*
 * Holds a grid's fixed facts (id, name, level, size, evaluation) and its play progress, which
 * Board updates through the setters. Both timestamps start at -1; Board.markChanged fills
 * startTime only while it is -1, and Board.reset puts it back.
 */
package app.grid;

import fr.torralio.android.common.StringUtils;

import java.sql.Date;

/**
 * Description d'un jeu pour avoir accès rapidement à sa taille, son % de complétion, 
 * s'il est résolu
 */
public class GridDescription {
	/** ID of the grid */
	private long id;
	/** Grid name */
	private String name;
	/** Grid level */
	private byte level;
	/** Grid columns */
	private int columns;
	/** Grid rows */
	private int rows;
	/** Grid evaluation */
	private byte evaluation;
	
	/**
	 * Increased by Board.addTime and zeroed by Board.reset.
	 */
	private int elapsedTime;
	/**
	 * Board.saveProgress stores filled non-wall cells × 100 / all non-wall cells, rounded down: 3
	 * of 8 gives 37.
	 */
	private int percent;
	private boolean solved;
	private long startTime = -1;
	private long lastChangeTime = -1;
	/**
	 * Running total from Board.addProgress: each solveCell adds one, and countUnsolved with
	 * updateProgress adds its count.
	 */
	private int filledCount;

	
	public final long getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final byte getLevel() {
		return level;
	}

	public final int getColumns() {
		return columns;
	}

	public final int getRows() {
		return rows;
	}

	public final byte getEvaluation() {
		return evaluation;
	}

	public final int getElapsedTime() {
		return elapsedTime;
	}

	public final int getPercent() {
		return percent;
	}

	public final boolean isSolved() {
		return solved;
	}

	public final long getStartTime() {
		return startTime;
	}

	public final int getFilledCount() {
		return filledCount;
	}

	/**
	 * Board requires solution and cells, and ArrowWordGrid requires arrows, to have exactly this
	 * length.
	 */
	public final int getArea() {
		return columns * rows;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * The int is narrowed to a byte, so 200 is stored as −56.
	 */
	public final void setLevel(int level) {
		this.level = (byte) level;
	}

	public final void setColumns(int columns) {
		this.columns = columns;
	}

	public final void setRows(int rows) {
		this.rows = rows;
	}

	public final void setEvaluation(int evaluation) {
		this.evaluation = (byte) evaluation;
	}

	public final void setElapsedTime(int elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public final void setPercent(int percent) {
		this.percent = percent;
	}

	public final void setSolved(boolean solved) {
		this.solved = solved;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public final void setFilledCount(int filledCount) {
		this.filledCount = filledCount;
	}

	public final long getLastChangeTime() {
		return lastChangeTime;
	}

	public final void setLastChangeTime(long lastChangeTime) {
		this.lastChangeTime = lastChangeTime;
	}

	/**
	 * Copies only the six progress fields; id, name, level, size and evaluation stay as they are.
	 */
	public final void copyFrom(GridDescription description) {
		setSolved(description.isSolved());
		setPercent(description.getPercent());
		setFilledCount(description.getFilledCount());
		setStartTime(description.getStartTime());
		setLastChangeTime(description.getLastChangeTime());
		setElapsedTime(description.getElapsedTime());
	}

	@Override
	public String toString() {
		// Both timestamps are formatted through StringUtils.DATE_FORMAT as java.sql.Date values.
		return "{GridDescription: name=" + name + ", id=" + id + ", size=" + columns + 'x' + rows + "(CxR), evaluation=" + evaluation
				+ ", elapsedTime=" + elapsedTime + ", progress="
				+ percent + ", solved=" + solved + ", level=" + level + ", startTimeStamp="
				+ StringUtils.DATE_FORMAT.format(new Date(startTime)) + ", lastChangeTimeStamp=" + StringUtils.DATE_FORMAT.format(new Date(lastChangeTime)) + '}';
	}
}
