class FrameData {
	int index;
	int x;
	int y;
	int width;
	int height;
	int negWidth;

	FrameData(int index, int x, int y, int width, int height) {
		this.index = index;
		this.x = x;
		this.y = y;
		this.height = height;
		this.width = width;
		// Cached negation so callers can offset by the width without recomputing it.
		this.negWidth = -width;
	}
}
