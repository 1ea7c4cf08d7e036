/*
 * Checks the game's pieces one at a time: pack and stage loading against the data MakePacks
 * writes, drawing and geometry helpers, then collisions, pickups, damage and stage progress on a
 * live game. The data tests read GameState fields that loading sets as a side effect. Tests that
 * touch actors first call play() so they start in stage 1-1 at a known point, then run GameLoop
 * methods directly or a few ticks at a time. The game is shared across the JVM, so tests that skip
 * play() see whatever state earlier tests left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: reading packs and stages, geometry, collisions, damage and progress. */
public class RulesTest {
	GameScreen screen;
	GameLoop loop;
	Actor player;

	@Before
	public void start() throws Exception {
		// Boots the MIDlet on first use and reseeds Random to 7 on every call.
		GameDriver.start();
		screen = GameDriver.screen;
		loop = GameDriver.loop;
		player = screen.player;
	}

	@Test
	public void packEntriesAreFoundByNameUpToTheLastOne() {
		// In MakePacks, m is the first name in pack /l and s the last; the last entry has no next
		// offset and ends at the end of the pack.
		byte[] first = GfxUtil.readPackedEntry("m", "/l");
		byte[] last = GfxUtil.readPackedEntry("s", "/l");
		for (byte[] png : new byte[][] {first, last}) {
			assertEquals((byte) 0x89, png[0]);
			// A PNG begins with byte 0x89 and ends with the IEND chunk type followed by a 4-byte
			// CRC, so IEND starts 8 bytes from the end.
			assertEquals("IEND", new String(png, png.length - 8, 4));
		}
		// s is written as 55x12.
		assertEquals(55, GfxUtil.loadPackedImage("s", "/l").getWidth());
		assertNull(GfxUtil.readPackedEntry("x", "/l"));
	}

	@Test
	public void aStageReadsItsHeaderTilesAndGrid() {
		Vector tiles = GfxUtil.loadLevel("1-3a", "/m");
		// Stage 1-3 has enemies {3, 0, 6}; only 6 is above 3, giving header type 6 - 4 = 2, and
		// the second slot stays -1.
		assertEquals(2, ((IntValue) GameState.levelData.elementAt(0)).value);
		assertEquals(-1, ((IntValue) GameState.levelData.elementAt(1)).value);
		assertEquals(600, GameState.timeLimit);
		assertEquals(600, GameState.maxScore);
		// A crate, an obstacle and three enemies.
		assertEquals(5, tiles.size());
		// x = 440 is stored as high byte 1 and low byte 184
		Tile last = (Tile) tiles.elementAt(4);
		// The third enemy is at x 200 + 2 * 120 = 440 and y 60 + 2 * 15 = 90.
		assertArrayEquals(new int[] {440, 90, 6}, new int[] {last.x, last.y, last.imageId});
		Vector[][] grid = GfxUtil.loadTileGrid("1-3b", "/m");
		// The grid is indexed [column][row]: 600 / 64 * 2 + 3 = 21 columns and 5 rows.
		assertEquals(21, grid.length);
		assertEquals(5, grid[0].length);
		// Tile 4 at (440, 90) falls in column 440 / 64 * 2 + 1 = 13 and row 90 / 64 * 2 + 1 = 3.
		assertEquals(4, ((IntValue) grid[13][3].elementAt(0)).value);
		assertEquals(1, grid[13][3].size());
	}

	@Test
	public void everyStageHoldsItsEnemiesACrateAndAnObstacle() {
		boolean[] seen = new boolean[12];
		for (int level = 1; level <= 5; level++) {
			for (int stage = 1; stage <= 3; stage++) {
				Vector tiles = GfxUtil.loadLevel(level + "-" + stage + "a", "/m");
				Vector[][] grid = GfxUtil.loadTileGrid(level + "-" + stage + "b", "/m");
				Vector named = new Vector();
				int enemies = 0;
				int crates = 0;
				int obstacles = 0;
				for (int n = 0; n < tiles.size(); n++) {
					Tile tile = (Tile) tiles.elementAt(n);
					assertTrue(inCell(grid, tile, n));
					if (tile.imageId < 12) {
						enemies++;
						seen[tile.imageId] = true;
						// MakePacks puts enemies at y 60, 75 and 90, inside this range.
						assertTrue(tile.y >= 47 && tile.y <= 104);
						if (tile.imageId > 3) {
							named.addElement(new Integer(tile.imageId - 4));
						}
					} else if (tile.imageId == 12) {
						crates++;
					} else {
						obstacles++;
						// Obstacle types run from 19 upward, three per level, so (24 - 19) / 3 + 1
						// = 2 places type 24 in level 2.
						assertEquals(level, (tile.imageId - 19) / 3 + 1);
					}
				}
				for (int n = 0; n < 2; n++) {
					int type = ((IntValue) GameState.levelData.elementAt(n)).value;
					// Each header type must belong to an enemy in the stage; a -1 in slot n means
					// fewer than n + 1 enemies there have a type.
					assertTrue(type == -1 ? named.size() <= n : named.contains(new Integer(type)));
				}
				assertTrue(enemies >= 2);
				assertEquals(1, crates);
				// Only stage 5-3 has no obstacle.
				assertEquals(level == 5 && stage == 3 ? 0 : 1, obstacles);
			}
		}
		for (int type = 0; type < 12; type++) {
			// Across all fifteen stages, each of the twelve enemy tile types appears at least
			// once.
			assertTrue("tile type " + type, seen[type]);
		}
	}

	static boolean inCell(Vector[][] grid, Tile tile, int index) {
		// Uses the same cell formula as MakePacks.stageGrid and reads the same [column][row] order
		// the loader returns.
		Vector cell = grid[tile.x / 64 * 2 + 1][tile.y / 64 * 2 + 1];
		for (int n = 0; n < cell.size(); n++) {
			if (((IntValue) cell.elementAt(n)).value == index) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void fillsAndClippedDrawsStayInTheirRect() {
		Image image = Image.createImage(10, 10);
		Graphics g = image.getGraphics();
		GfxUtil.fillRect(g, new Rect(2, 2, 3, 3), 0xFF0000);
		Image source = Image.createRGBImage(new int[] {0xFF00FF00, 0xFF0000FF}, 2, 1, false);
		GfxUtil.drawImageClipped(g, source, 6, 6, new Rect(0, 0, 2, 1), false);
		int[] pixels = new int[100];
		image.getRGB(pixels, 0, 10, 0, 0, 10, 10);
		// Index 44 is (4, 4), the last pixel of the 3x3 fill at (2, 2).
		assertEquals(0xFF0000, pixels[44] & 0xFFFFFF);
		// (5, 5) lies just past the fill and keeps the white of a new mutable image.
		assertEquals(0xFFFFFF, pixels[55] & 0xFFFFFF);
		// The 2x1 source lands at (6, 6) and (7, 6), indices 66 and 67.
		assertEquals(0x00FF00, pixels[66] & 0xFFFFFF);
		assertEquals(0x0000FF, pixels[67] & 0xFFFFFF);
	}

	@Test
	public void wrapTextCutsEachLineAtTheWidthAndDropsTextAfterTheLastNewline() {
		// xyz follows the last newline and is dropped.
		assertEquals("[abcdefgh, ij, abc]", GfxUtil.wrapText("abcdefghij\nabc\nxyz", 100, 0).toString());
		// A trailing newline gives an empty last line.
		assertEquals("[abcdefgh, ]", GfxUtil.wrapText("abcdefgh\n", 100, 0).toString());
	}

	@Test
	public void rectsOverlapOnlyWhenTheyShareArea() {
		Rect rect = new Rect(0, 0, 10, 10);
		// The rect covers x 0 to 9, so a rect that starts at 10 only touches it and does not
		// overlap.
		assertFalse(GfxUtil.rectsOverlap(rect, new Rect(10, 0, 5, 5)));
		assertFalse(GfxUtil.rectsOverlap(rect, new Rect(0, -5, 5, 5)));
		// One shared pixel, (9, 9), is enough.
		assertTrue(GfxUtil.rectsOverlap(rect, new Rect(9, 9, 5, 5)));
		assertTrue(GfxUtil.rectsOverlap(rect, new Rect(2, 2, 2, 2)));
	}

	@Test
	public void sortRowsOrdersRowsOneToCountByDepthKeepingTheirKeys() {
		int[][] rows = {{0, 0}, {5, 50}, {1, 10}, {3, 30}, {0, 99}};
		// Sorts rows 1 to 3 by their first value; row 4 lies beyond the count and keeps its place.
		GfxUtil.sortRows(rows, 3);
		// row 0 is the swap space
		assertArrayEquals(new int[][] {{1, 10}, {3, 30}, {5, 50}, {0, 99}}, new int[][] {rows[1], rows[2], rows[3], rows[4]});
	}

	@Test
	public void anObstacleBlocksTheSideTheActorMovesInto() {
		GameDriver.play();
		// stage 1-1 has slice 0 of level 1, 23x26, at (260, 56)
		player.posX = 240;
		player.posY = 56;
		player.speed = 2;
		player.direction = 0;
		// Moving at speed 2 in direction 0 toward the obstacle sets flags[3], and moveSprites then
		// leaves x where it is.
		loop.checkCollisions(player);
		assertTrue(player.flags[3]);
		loop.moveSprites();
		assertEquals(240, player.posX);
		player.posX = 250;
		player.posY = 62;
		player.speed = 0;
		player.direction = -1;
		// Flags are worked out again on each call: standing still beside the obstacle clears
		// flags[3] and sets flags[0].
		loop.checkCollisions(player);
		assertTrue(player.flags[0]);
		assertFalse(player.flags[3]);
		loop.moveSprites();
		assertEquals(62, player.posY);
		player.posY = 40;
		// At y 40 the player is above the obstacle's rows, 56 to 81, and flags[0] clears.
		loop.checkCollisions(player);
		assertFalse(player.flags[0]);
	}

	@Test
	public void aPickupMetOnTheDiagonalIsTakenOnce() {
		GameDriver.play();
		// a health pickup at (400, 60), met moving down and right: both checks overlap it
		screen.actors.addElement(new Tile(400, 60, 14));
		// (400, 60) lies in column 400 / 64 * 2 + 1 = 13 and row 1.
		screen.cells[13][1].addElement(new IntValue(screen.actors.size() - 1));
		player.posX = 390;
		player.posY = 46;
		player.speed = 2;
		player.direction = 2;
		player.health = 10;
		loop.checkCollisions(player);
		// One pickup of 30, not two: 10 becomes 40, and the cell is emptied.
		assertEquals(40, player.health);
		assertTrue(screen.cells[13][1].isEmpty());
	}

	@Test
	public void pickupsHealAndArmUpToTheirLimits() {
		// No play() here, so only the player's and GameState's fields matter.
		player.health = 10;
		assertTrue(loop.applyPowerUp(player, 14));
		assertEquals(40, player.health);
		player.health = 80;
		loop.applyPowerUp(player, 14);
		// Health pickup 14 is capped: 80 + 30 stops at 90.
		assertEquals(90, player.health);
		player.health = 10;
		loop.applyPowerUp(player, 13);
		// Pickup 13 restores full health.
		assertEquals(90, player.health);
		GameState.weapon = -1;
		for (int n = 0; n < 6; n++) {
			loop.applyPowerUp(player, 15);
		}
		assertEquals(0, GameState.weapon);
		assertEquals(50, GameState.ammo);
		loop.applyPowerUp(player, 16);
		assertEquals(1, GameState.weapon);
		// A new weapon replaces the ammo count rather than adding to it.
		assertEquals(10, GameState.ammo);
		loop.applyPowerUp(player, 17);
		assertEquals(2, GameState.weapon);
		for (int n = 0; n < 3; n++) {
			loop.applyPowerUp(player, 18);
		}
		assertEquals(3, GameState.weapon);
		assertEquals(25, GameState.ammo);
		// Crate and obstacle types are not pickups, so the call returns false.
		assertFalse(loop.applyPowerUp(player, 12));
		assertFalse(loop.applyPowerUp(player, 19));
	}

	@Test
	public void aHitHurtsThePlayerOnceUntilItsGraceRunsOut() {
		GameDriver.play();
		GameDriver.hold(-4, 20);
		for (int n = 0; n < 2; n++) {
			// Both shots stand on the player; only the first hurts, and it ends the player's
			// vulnerability.
			GameDriver.shootPlayer();
		}
		assertEquals(70, player.health);
		assertEquals(3, player.frame);
		assertFalse(GameState.vulnerable);
		// the second shot, still in place, hits once the 24 ticks of grace are over
		GameDriver.step(22);
		assertEquals(70, player.health);
		GameDriver.step(1);
		// The second call's own tick plus 22 plus 1 makes 24, and the remaining shot takes 70 to
		// 50.
		assertEquals(50, player.health);
	}

	@Test
	public void enemiesThatAppearInOneScanHoldTheCameraAtTheFurthest() {
		GameDriver.play();
		// the one further right is scanned first, in the upper row of cells
		screen.actors.addElement(new Tile(150, 30, 4));
		// (150, 30) falls in column 5, row 1; (145, 90) in column 5, row 3.
		screen.cells[5][1].addElement(new IntValue(screen.actors.size() - 1));
		screen.actors.addElement(new Tile(145, 90, 4));
		screen.cells[5][3].addElement(new IntValue(screen.actors.size() - 1));
		player.posX = 60;
		GameDriver.step(1);
		assertEquals(2, GameState.items.size());
		// The further enemy sets the limit: 150 + 32.
		assertEquals(182, GameState.maxScore);
	}

	@Test
	public void theLastEnemyKilledOpensTheWayToTheStageEnd() {
		GameDriver.play();
		Actor enemy = GameDriver.meetEnemy();
		// The camera limit is the enemy's x plus 32.
		assertEquals(enemy.posX + 32, GameState.maxScore);
		enemy.health = 20;
		GameDriver.attack(enemy, 1);
		// The kill shows frame 5 while the enemy stays in items; it is removed within 10 ticks.
		assertEquals(5, enemy.frame);
		assertTrue(GameState.items.contains(enemy));
		GameDriver.step(10);
		assertFalse(GameState.items.contains(enemy));
		// With no enemies left, the limit returns to the stage width.
		assertEquals(GameState.timeLimit, GameState.maxScore);
		assertTrue(GameState.stageCleared);
	}

	@Test
	public void threeStagesMakeALevelAndEachNewLevelGivesALife() {
		GameState.level = 2;
		GameState.stage = 2;
		GameState.lives = 2;
		loop.advanceStage();
		assertEquals(2, GameState.level);
		assertEquals(3, GameState.stage);
		assertEquals(7, GameState.gameMode);
		// A stage within the same level leaves lives as they were.
		assertEquals(2, GameState.lives);
		loop.advanceStage();
		assertEquals(3, GameState.level);
		assertEquals(1, GameState.stage);
		// Entering a new level adds one life.
		assertEquals(3, GameState.lives);
		// stage 3-1 is loaded: its header names enemy type 3 alone
		assertEquals(3, ((IntValue) GameState.levelData.elementAt(0)).value);
		assertEquals(-1, ((IntValue) GameState.levelData.elementAt(1)).value);
	}

	@Test
	public void optionsStayInBoundsAndTheRightSoftKeyLeavesThemUnsaved() {
		GameDriver.menu();
		boolean easy = GameState.easy;
		GameDriver.choose(1);
		int[] keys = {-1, -3, -3, -4, -4, -4, -4, -4, -4, -2, -2, -2, -4};
		for (int n = 0; n < keys.length; n++) {
			GameDriver.key(keys[n]);
			GameDriver.step(1);
			if (n == 2) {
				// -1 on the top row and -3 at the bottom of the range change nothing: the level
				// stays at 1.
				assertEquals(0, GameState.pending);
				assertEquals(1, GameState.chosenLevel);
			}
		}
		// Six presses of -4 stop at 5.
		assertEquals(5, GameState.chosenLevel);
		assertEquals(2, GameState.pending);
		GameDriver.key(-7);
		// -7 discards the options; after 34 ticks the menu is back, level is 1 and easy is
		// unchanged.
		GameDriver.step(34);
		assertEquals(0, GameState.gameMode);
		assertEquals(1, GameState.level);
		assertEquals(easy, GameState.easy);
	}

	@Test
	public void helpScrollsNoFurtherThanItsFirstAndLastFourLines() {
		GameDriver.menu();
		GameDriver.choose(2);
		GameDriver.key(-1);
		GameDriver.step(1);
		// -1 at the top does not scroll.
		assertEquals(0, GameState.pauseCount);
		for (int n = 0; n < GameState.messages.size(); n++) {
			GameDriver.key(-2);
			GameDriver.step(1);
		}
		// Even with one press of -2 per line, scrolling stops four lines before the end.
		assertEquals(GameState.messages.size() - 4, GameState.pauseCount);
	}
}
