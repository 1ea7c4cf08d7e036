/*
 * Each test drives the real MIDlet through GameDriver: it presses keys, runs whole ticks of the
 * loop, then reads the game's static GameState and the shared player. The MIDlet boots only once
 * per JVM, so GameState carries over from test to test. That is why most tests first reach a known
 * point with menu() or play() before they assert. The @Before method must run before any driver
 * call, since it fills the driver's static fields and resets the random seed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test for each job the game offers, run through the MIDlet in MicroEmulator. */
public class JobsTest {
	/**
	 * Read once from the driver, which keeps the same screen for the whole JVM.
	 */
	GameScreen screen;
	/**
	 * The asserts below read this object after play() has started a new game, so they depend on
	 * that game keeping the same player object.
	 */
	Actor player;

	@Before
	public void start() throws Exception {
		// Boots the emulator only on its first call; every call reseeds GfxUtil's Random with 7.
		GameDriver.start();
		screen = GameDriver.screen;
		player = screen.player;
	}

	@Test
	public void startUpGoesThroughTitleSplashAndLoadingToTheMenu() {
		// start() records a mode only when it changes, so this pins the exact order -3, -2, -1, 0,
		// and the empty string means nothing reached System.err on the way.
		assertEquals("[-3, -2, -1, 0]", GameDriver.startModes.toString());
		assertEquals("", GameDriver.startErrors);
		assertNotNull(screen.selectorImage);
	}

	@Test
	public void menuCyclesFiveEntriesBothWaysAndChooses() {
		GameDriver.menu();
		GameDriver.select(0);
		// From entry 0, -1 wraps back to entry 4, so the menu holds entries 0 to 4.
		GameDriver.key(-1);
		GameDriver.step(3);
		assertEquals(4, GameState.nextId);
		// KEY_NUM6 steps forward from 4 and wraps to 0.
		GameDriver.key(Canvas.KEY_NUM6);
		GameDriver.step(3);
		assertEquals(0, GameState.nextId);
		GameDriver.key(-4);
		GameDriver.step(3);
		// -4 moved to entry 1, and -6 chooses it: mode 2 is what choose(1) reaches in the settings
		// test.
		GameDriver.key(-6);
		GameDriver.step(1);
		assertEquals(2, GameState.gameMode);
	}

	@Test
	public void startGameShowsTheStageIntroThenLevelOneStageOne() {
		GameDriver.menu();
		GameDriver.choose(0);
		assertEquals(7, GameState.gameMode);
		assertEquals(1, GameState.level);
		assertEquals(1, GameState.stage);
		// stepUntilMode gives up silently after 40 ticks, so the assert that follows catches a
		// stage that never starts.
		GameDriver.stepUntilMode(1, 40);
		assertEquals(1, GameState.gameMode);
		assertEquals(0, player.posX);
		// 600 is the stage width MakePacks writes into every stage header.
		assertEquals(600, GameState.timeLimit);
	}

	@Test
	public void stageOneDialogTypesItsTextAndAKeyAfterItResumesPlay() {
		GameDriver.menu();
		GameDriver.choose(0);
		GameDriver.stepUntilMode(8, 80);
		assertEquals(8, GameState.gameMode);
		GameDriver.step(17);
		int length = GameDriver.loop.phaseLength;
		// After 17 ticks the dialog has set its own phase length, which differs from 120.
		assertTrue(length > 16 && length != 120);
		// A key pressed before the phase is over leaves the dialog open.
		GameDriver.key(Canvas.KEY_NUM5);
		GameDriver.step(1);
		assertEquals(8, GameState.gameMode);
		GameDriver.step(length);
		// Once the phase has passed, any key closes the dialog, not just 5.
		GameDriver.key(Canvas.KEY_NUM4);
		GameDriver.step(1);
		assertEquals(1, GameState.gameMode);
		GameDriver.step(40);
		assertEquals(1, GameState.gameMode);
	}

	@Test
	public void playWalksWithAHeldKeyMeetsAnEnemyAndShootsIt() {
		GameDriver.play();
		// Holding -4 moves 2 pixels a tick: 10 ticks take x from 0 to 20.
		GameDriver.hold(-4, 10);
		assertEquals(20, player.posX);
		Actor enemy = GameDriver.meetEnemy();
		int health = enemy.health;
		GameDriver.attack(enemy, health);
		assertSame(enemy, GameState.currentActor);
		// attack() stops at the first drop below the starting health, so this checks that a single
		// shot takes 20.
		assertEquals(health - 20, enemy.health);
	}

	@Test
	public void aShotCrateTurnsIntoAPickupThatIsTakenByWalkingIntoIt() throws Exception {
		GameDriver.play();
		// a roll of 62 fills the crate with pickup 62 % 6 + 13 = 15, the first weapon
		GameDriver.random(new Random() {
			public int nextInt() {
				return 62;
			}
		});
		assertEquals(1, GameState.effects.size());
		// The crate is the first tile MakePacks writes, at (110, 70).
		Tile crate = (Tile) GameState.queue.elementAt(0);
		GameDriver.moveTo(0, 70);
		GameDriver.key(Canvas.KEY_NUM5);
		// Waits for the shot to hit something, for at most 40 ticks.
		for (int n = 0; n < 40 && GameState.currentActor == null; n++) {
			GameDriver.step(1);
		}
		// a shot that meets the player while the crate opens hurts as any other
		GameDriver.shootPlayer();
		// 90 less one hit of 20.
		assertEquals(70, player.health);
		assertEquals(3, player.frame);
		GameDriver.step(40);
		assertEquals(0, GameState.effects.size());
		assertEquals(15, crate.imageId);
		GameDriver.moveTo(90, 73);
		// The pickup lies where the crate stood, at x 110, so walking right from x 90 reaches it.
		GameDriver.hold(-4, 20);
		assertEquals(0, GameState.weapon);
		assertEquals(10, GameState.ammo);
		GameDriver.key(Canvas.KEY_NUM9);
		// KEY_NUM9 fires the weapon, and that costs one round.
		GameDriver.step(10);
		assertEquals(9, GameState.ammo);
	}

	@Test
	public void theCameraHoldsUntilAllEnemiesAreDeadAndTheEndLeadsOn() {
		GameDriver.play();
		GameDriver.hold(-4, 100);
		assertTrue(GameState.items.size() > 0);
		assertTrue(GameState.maxScore < GameState.timeLimit);
		// The camera limit keeps the player at least 24 pixels short of maxScore while enemies
		// remain.
		assertTrue(player.posX <= GameState.maxScore - 24);
		GameDriver.fight();
		assertEquals(7, GameState.gameMode);
		assertEquals(1, GameState.level);
		assertEquals(2, GameState.stage);
		// the end of level 5 stage 3 leads to the end screen, whose text reveals; 5 returns to the title
		GameState.level = 5;
		GameState.stage = 3;
		GameDriver.loop.advanceStage();
		assertEquals(100, GameState.gameMode);
		// All the end text must be revealed 8 ticks before the phase ends.
		GameDriver.step(GameDriver.loop.phaseLength - 8);
		assertTrue(GameState.messages.size() >= 7);
		GameDriver.key(Canvas.KEY_NUM5);
		GameDriver.step(1);
		assertEquals(0, GameState.gameMode);
		assertEquals(1, GameState.level);
	}

	@Test
	public void aLifeIsLostAtNoHealthAndAtNoLivesContinueRestartsTheStage() {
		GameDriver.play();
		GameDriver.hold(-4, 20);
		player.health = 20;
		GameDriver.shootPlayer();
		// One hit of 20 takes the health to 0, which shows frame 5.
		assertEquals(5, player.frame);
		GameDriver.step(8);
		// Lives go from 3 to 2; the respawn uses frame 10 and restores 90 health.
		assertEquals(2, GameState.lives);
		assertEquals(10, player.frame);
		assertEquals(90, player.health);
		// the drop, then the time the player can't be hurt
		GameDriver.step(50);
		// With one life left, death leads to mode 115 instead of a respawn.
		GameState.lives = 1;
		player.health = 20;
		GameDriver.shootPlayer();
		GameDriver.stepUntilMode(115, 20);
		assertEquals(115, GameState.gameMode);
		GameDriver.step(20);
		GameDriver.key(Canvas.KEY_NUM5);
		GameDriver.step(1);
		// Continuing restarts the same stage with 3 lives.
		assertEquals(7, GameState.gameMode);
		assertEquals(1, GameState.stage);
		assertEquals(3, GameState.lives);
		GameDriver.stepUntilMode(1, 40);
		GameState.lives = 1;
		player.health = 20;
		GameDriver.shootPlayer();
		GameDriver.stepUntilMode(115, 20);
		// With no key pressed in mode 115, the game returns to mode 0 by itself.
		GameDriver.step(67);
		assertEquals(0, GameState.gameMode);
	}

	@Test
	public void pausingTheMidletHoldsPlayUntilFiveOrSelect() throws Exception {
		GameDriver.play();
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		host.startApp();
		// Pausing and resuming the host leaves the game paused.
		assertTrue(GameState.pauseRequested);
		GameDriver.hold(-4, 10);
		GameDriver.key(Canvas.KEY_NUM6);
		GameDriver.step(1);
		assertTrue(GameState.pauseRequested);
		// Neither the 10 held ticks nor KEY_NUM6 moved the player or ended the pause.
		assertEquals(0, player.posX);
		GameDriver.key(-5);
		GameDriver.step(1);
		assertFalse(GameState.pauseRequested);
		GameDriver.hold(-4, 10);
		assertEquals(20, player.posX);
	}

	@Test
	public void theLeftSoftKeyLeavesForTheTitleAndTheRightOneResumesThere() {
		GameDriver.play();
		GameDriver.hold(-4, 30);
		int x = player.posX;
		Vector stage = screen.actors;
		// -6 leaves play for mode 0 and sets stage to 0.
		GameDriver.key(-6);
		GameDriver.step(1);
		assertEquals(0, GameState.gameMode);
		assertEquals(0, GameState.stage);
		// 26 ticks is the same wait menu() uses before the menu takes keys.
		GameDriver.step(26);
		GameDriver.key(-7);
		GameDriver.step(1);
		assertEquals(7, GameState.gameMode);
		assertEquals(1, GameState.stage);
		GameDriver.stepUntilMode(1, 40);
		assertEquals(x, player.posX);
		// The stage is resumed, not reloaded: the player's x and the actors vector are the same.
		assertSame(stage, screen.actors);
	}

	@Test
	public void settingsSetLevelDifficultyAndTextSpeedAndStartThere() {
		GameDriver.menu();
		GameDriver.choose(1);
		assertEquals(2, GameState.gameMode);
		int[] keys = {-4, -4, -2, -4, -2, -3};
		for (int n = 0; n < keys.length; n++) {
			GameDriver.key(keys[n]);
			GameDriver.step(1);
		}
		assertEquals(3, GameState.chosenLevel);
		boolean easy = GameState.easy;
		boolean normal = GameState.normalTextSpeed;
		// -6 saves the options and starts a game at the chosen level.
		GameDriver.key(-6);
		GameDriver.step(1);
		assertEquals(!easy, GameState.easy);
		assertEquals(!normal, GameState.normalTextSpeed);
		assertEquals(7, GameState.gameMode);
		assertEquals(3, GameState.level);
		assertEquals(1, GameState.stage);
	}

	/**
	 * Shared by the help and list screens: pauseCount is the scroll offset in lines, -2 scrolls by
	 * one, and -7 passes through mode + 10 before reaching the menu 33 ticks later.
	 */
	void scrollsFourLinesAndGoesBack(int mode) {
		assertEquals(mode, GameState.gameMode);
		assertEquals(0, GameState.pauseCount);
		GameDriver.key(-2);
		GameDriver.step(1);
		assertEquals(1, GameState.pauseCount);
		GameDriver.key(-7);
		GameDriver.step(1);
		assertEquals(mode + 10, GameState.gameMode);
		GameDriver.step(33);
		assertEquals(0, GameState.gameMode);
	}

	@Test
	public void helpShowsControlsAndStoryAndScrolls() {
		GameDriver.menu();
		GameDriver.choose(2);
		assertEquals("操作： ", GameState.messages.elementAt(0));
		scrollsFourLinesAndGoesBack(3);
	}

	@Test
	public void theListScreenShowsItsListAndScrolls() {
		GameDriver.menu();
		GameDriver.choose(3);
		// More than 40 lines, and a first line unlike the help screen's, so this screen loads its
		// own text.
		assertTrue(GameState.messages.size() > 40);
		assertFalse("操作： ".equals(GameState.messages.elementAt(0)));
		scrollsFourLinesAndGoesBack(4);
	}
}
