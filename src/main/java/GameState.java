/*
 * Holds the game's shared state as static fields, which other classes read and write directly
 * because the class has no instances or methods. The static initializer sets the starting values
 * when the class is first used, and some of them are later replaced, for example by
 * GfxUtil.loadLevel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

class GameState {
	/**
	 * Five groups of three source rectangles, each given as x, y, width, height; within a group
	 * each rectangle starts where the previous one ends, for example 0+23=23 and then 23+35=58.
	 */
	static Rect[][] frameRects = new Rect[][]{{new Rect(0, 0, 23, 26), new Rect(23, 0, 35, 26), new Rect(58, 0, 29, 26)}, {new Rect(0, 0, 19, 24), new Rect(19, 0, 31, 28), new Rect(50, 0, 26, 18)}, {new Rect(0, 0, 19, 22), new Rect(19, 3, 25, 12), new Rect(45, 0, 34, 21)}, {new Rect(0, 0, 19, 21), new Rect(19, 0, 30, 16), new Rect(51, 0, 37, 21)}, {new Rect(0, 0, 19, 21), new Rect(20, 8, 30, 12), new Rect(50, 3, 34, 17)}};
	static Vector sprites = new Vector();
	static Vector tiles = new Vector();
	static Vector items = new Vector();
	static Vector effects = new Vector();
	static Actor currentActor;
	static Actor otherActor;
	static FrameData currentFrame;
	static boolean stageCleared = true;
	static int maxScore;
	static int timeLimit;
	static int stagesPerLevel;
	static int stage;
	static int levelCount;
	static int level;
	static boolean running;
	/**
	 * Modes 1 and 8 are the only ones in which Game.pauseApp requests a pause.
	 */
	static int gameMode;
	static int pauseCount;
	static Font textFont;
	static Vector messages;
	static final int COLS = 3;
	static final int ROWS = 11;
	static final int GRID_SIZE = 18;
	static int frameTick;
	static int hitCount;
	static int nullCounter;
	/**
	 * GfxUtil.loadLevel fills this with the level entry's first two bytes, wrapped as IntValue
	 * objects.
	 */
	static Vector levelData;
	static int selected;
	static int nextId;
	static int lastIndex;
	static boolean dirty;
	static int loadState;
	static int pending;
	static int spawnTimer;
	static int flashTimer;
	static int highestLevel;
	static boolean easy;
	static boolean normalTextSpeed;
	static int weapon;
	static int ammo;
	static int lives;
	static Vector queue;
	static int attackTimer;
	static int hurtTimer;
	static int lastHitTimer;
	static boolean loaded;
	static boolean musicEnabled;
	static boolean vulnerable;
	static int checkpoint;
	static int mapWidth;
	static int chosenLevel;
	static boolean chosenEasy;
	static boolean chosenNormalTextSpeed;
	static boolean firstRun;
	static int energy;
	/**
	 * Set by Game.pauseApp when the app is paused during mode 1 or 8.
	 */
	static boolean pauseRequested;

	static {
		// GfxUtil.loadLevel overwrites both maxScore and timeLimit with the level's time value.
		maxScore = 1776;
		timeLimit = 1000;
		running = true;
		pauseCount = 0;
		textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		frameTick = 0;
		hitCount = 0;
		nullCounter = 0;
		// -1 in selected, lastIndex and weapon means nothing is chosen yet.
		selected = -1;
		lastIndex = -1;
		flashTimer = 0;
		highestLevel = 5;
		easy = true;
		normalTextSpeed = true;
		weapon = -1;
		ammo = 3;
		// Ammo and lives both start at 3.
		lives = 3;
		queue = new Vector();
		attackTimer = 0;
		hurtTimer = 0;
		lastHitTimer = 0;
		loaded = true;
		musicEnabled = true;
		vulnerable = true;
		chosenEasy = true;
		chosenNormalTextSpeed = false;
		firstRun = true;
		energy = 0;
		pauseRequested = false;
	}
}
