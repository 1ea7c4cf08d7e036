import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, stops its loop thread and puts in its place a
 * loop that runs one tick of GameLoop.run() a step; the host paints each step before the next.
 */
class GameDriver {
	static Game game;
	static GameScreen screen;
	static GameLoop loop;
	// the modes the game passed through from its start to the main menu
	static Vector startModes = new Vector();
	// what the game printed as errors on its way there
	static String startErrors;

	static void start() throws Exception {
		if (game == null) {
			// Runs the MIDlet Game on a resizable 128 by 128 device.
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "128", "Game"});
			game = (Game) MIDletBridge.getCurrentMIDlet();
			screen = game.screen;
			GameLoop thread = screen.loop;
			// The host's loop thread is stopped and joined first, so two loops never tick the game
			// at once.
			thread.running = false;
			thread.join();
			loop = new GameLoop(screen, game) {
				// one tick a run(): the pause between ticks ends the loop instead
				void pause(long time) {
					running = false;
				}
			};
			// The phase carries over, so the replacement goes on where the stopped thread left
			// off.
			loop.phaseTimer = thread.phaseTimer;
			loop.phaseLength = thread.phaseLength;
			screen.loop = loop;
			PrintStream err = System.err;
			ByteArrayOutputStream errors = new ByteArrayOutputStream();
			// Errors printed while starting are caught for the start-up test, which expects none.
			System.setErr(new PrintStream(errors, true));
			startModes.addElement(new Integer(GameState.gameMode));
			// At most 200 ticks; mode 0 is the main menu.
			for (int n = 0; n < 200 && GameState.gameMode != 0; n++) {
				step(1);
				// A mode is recorded only when it changes.
				if (!startModes.lastElement().equals(new Integer(GameState.gameMode))) {
					startModes.addElement(new Integer(GameState.gameMode));
				}
			}
			System.setErr(err);
			startErrors = errors.toString();
		}
		// enemies' choices and crates' contents come from GfxUtil's Random: a fixed seed makes each test repeatable
		random(new Random(7));
	}

	static void random(Random random) throws Exception {
		Field field = GfxUtil.class.getDeclaredField("random");
		field.setAccessible(true);
		field.set(null, random);
	}

	static void step(int ticks) {
		for (int n = 0; n < ticks; n++) {
			// pause() cleared running at the end of the last tick, so it must be set again.
			loop.running = true;
			loop.run();
			// once the MIDlet has ended, the host paints no more
			if (game.screen != null) {
				screen.serviceRepaints();
			}
		}
	}

	static void key(int keyCode) {
		// A press and a release: one tap, not a held key.
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
	}

	// the main menu, ready for keys, reached the way the end screen returns to it
	static void menu() {
		GameState.pauseRequested = false;
		GameState.gameMode = 100;
		// The phase counts as run out, so the key below acts at once.
		loop.phaseTimer = loop.phaseLength;
		key(Canvas.KEY_NUM5);
		step(26);
	}

	static void select(int entry) {
		while (GameState.nextId != entry) {
			// Entries wrap, so repeated -2 reaches any of the five.
			key(-2);
			step(3);
		}
	}

	static void choose(int entry) {
		select(entry);
		key(Canvas.KEY_NUM5);
		step(1);
	}

	static void stepUntilMode(int mode, int ticks) {
		for (int n = 0; n < ticks && GameState.gameMode != mode; n++) {
			step(1);
		}
	}

	// a new game from the menu, in play at level 1 stage 1 with its dialog closed
	static void play() {
		menu();
		choose(0);
		stepUntilMode(8, 80);
		for (int n = 0; n < 2000 && GameState.gameMode == 8; n++) {
			// A key closes the dialog only once its text is out; pressing earlier leaves it open.
			if (loop.phaseTimer > loop.phaseLength) {
				key(Canvas.KEY_NUM5);
			}
			step(1);
		}
	}

	static void hold(int keyCode, int ticks) {
		screen.keyPressed(keyCode);
		step(ticks);
		screen.keyReleased(keyCode);
	}

	// an enemy shot that stands on the player's body, then a tick
	static void shootPlayer() {
		Actor player = screen.player;
		GameState.tiles.addElement(new FrameData(player.posX + 10, player.posY + 7, 0, 0, 0));
		step(1);
	}

	// walks the player to (x, y), a step at a time
	static void moveTo(int x, int y) {
		Actor player = screen.player;
		for (int n = 0; n < 400 && (Math.abs(player.posX - x) > 1 || Math.abs(player.posY - y) > 1); n++) {
			// Rows first, then columns: -1 and -2 move up and down, -3 and -4 left and right.
			hold(Math.abs(player.posY - y) > 1 ? (player.posY < y ? -2 : -1) : (player.posX < x ? -4 : -3), 1);
		}
	}

	// the key a player presses to meet the target on its row and shoot it
	static int attackKey(Actor target) {
		Actor player = screen.player;
		int y = target.posY + (target.type >= 5 && target.type <= 7 ? 8 : 0);
		boolean right = target.posX > player.posX;
		// Off the row it steps towards it; further than 70 away or facing away it walks to the
		// target; else it fires.
		return player.posY < y - 2 ? -2 : player.posY > y + 2 ? -1
				: Math.abs(target.posX - player.posX) > 70 || right == player.facingLeft ? (right ? -4 : -3) : Canvas.KEY_NUM5;
	}

	// walks right until the camera reaches the first enemy, which then appears
	static Actor meetEnemy() {
		for (int n = 0; n < 100 && GameState.items.isEmpty(); n++) {
			hold(-4, 1);
		}
		// Throws when no enemy appeared within 100 ticks.
		return (Actor) GameState.items.elementAt(0);
	}

	// shoots at the target until its health is below the given value
	static void attack(Actor target, int below) {
		for (int n = 0; n < 300 && target.health >= below; n++) {
			hold(attackKey(target), 1);
		}
	}

	// plays the stage until it ends, going right and shooting the nearest enemy
	static void fight() {
		Actor player = screen.player;
		// Level and stage in one number, 11 for 1-1, so a new stage ends the loop.
		int stage = GameState.level * 10 + GameState.stage;
		for (int n = 0; n < 20000 && GameState.gameMode == 1 && stage == GameState.level * 10 + GameState.stage; n++) {
			Actor target = null;
			for (int k = 0; k < GameState.items.size(); k++) {
				Actor enemy = (Actor) GameState.items.elementAt(k);
				if (target == null || Math.abs(enemy.posX - player.posX) < Math.abs(target.posX - player.posX)) {
					target = enemy;
				}
			}
			hold(target == null ? -4 : attackKey(target), 1);
		}
	}
}
