class Tile {
	int x;
	int y;
	int imageId;

	/**
	 * x and y are pixels in the stage, not grid cells.
	 */
	Tile(int x, int y, int imageId) {
		this.x = x;
		this.y = y;
		this.imageId = imageId;
	}
}
