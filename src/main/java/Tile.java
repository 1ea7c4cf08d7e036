class Tile {
	int tileType;
	int column;
	int row;

	/**
	 * Column and row are grid cells, not pixels.
	 */
	Tile(int tileType, int column, int row) {
		this.tileType = tileType;
		this.column = column;
		this.row = row;
	}
}
