class Actor {
	int posX;
	int posY;
	int speed;
	int direction;
	/**
	 * Fixed at four entries; indexes outside 0..3 throw.
	 */
	boolean[] flags = new boolean[4];
	int frame = 0;
	int timer = 0;
	boolean facingLeft = false;
	int health;
	int type;
	int cooldown;

	/**
	 * Timer and facing are not parameters; a new actor always starts with timer 0, facing right.
	 */
	Actor(int posX, int posY, int speed, int direction, int frame, int health, int type) {
		this.posX = posX;
		this.posY = posY;
		this.speed = speed;
		this.direction = direction;
		this.frame = frame;
		this.health = health;
		this.type = type;
	}
}
