class FrameData {
	int x;
	int y;
	int dx;
	int dy;
	int type;
	int counter;

	FrameData(int x, int y, int dx, int dy, int type) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.dy = dy;
		this.dx = dx;
		// The beam (type 2) starts its counter at -dy and grows until dy reaches it.
		this.counter = -dy;
	}
}
