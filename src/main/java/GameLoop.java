/*
 * Runs the game as a thread that ticks every 40 ms, or every 50 ms in negative modes, and branches
 * each tick on GameState.gameMode. Mode 1 is play; the title, settings, message, game-over and end
 * screens count phaseTimer up to phaseLength and read keys through handleInput. A play tick runs
 * in a fixed order: chooseActions picks each enemy's next frame into cooldown, handleInput sets
 * the player's velocity and frame, updateSpriteList animates and turns cooldown into frame and
 * velocity when an animation ends, updatePlayfield sets blocking flags and applies hits, and
 * moveSprites applies velocities unless a flag blocks them. Shared state lives in static GameState
 * fields and in the canvas's player, key queue and tile grid; any code that changes the mode
 * resets phaseTimer and phaseLength to suit it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class GameLoop extends Thread {

	/**
	 * The while loop in run keeps going only while this is true.
	 */
	boolean running = true;
	/**
	 * While true, run skips the whole tick, including the sleep and the repaint.
	 */
	boolean paused = false;

	GameScreen canvas;

	/**
	 * The initializer runs at construction, so this keeps the Vector that GameState.items held at
	 * that moment; it is the enemy list used by every pass below.
	 */
	Vector sprites = GameState.items;
	/**
	 * Reassigned from GameState.effects at each updateSpriteList call.
	 */
	Vector extraSprites;

	Game game;

	/**
	 * Scratch reference shared by the per-sprite loops; only the method that is running uses it.
	 */
	Actor currentSprite;

	/**
	 * Counts 0 to 8 and wraps, one step per play tick.
	 */
	int frame = 0;

	/**
	 * Number of ticks the current mode or phase lasts; each mode change sets it again.
	 */
	int phaseLength;
	/**
	 * Ticks spent in the current phase; the input gaps in the screen modes work by setting it to
	 * fixed values.
	 */
	int phaseTimer;

	int pending;
	/**
	 * Free-running tick counter.
	 */
	int tick = 0;

	public GameLoop(GameScreen canvas, Game game) {
		this.game = game;
		this.canvas = canvas;
		running = true;
	}

	// main loop; the behaviour switches on the game mode
	// and the actual work is done in the subfunctions
	public void run() {
		// Any exception from a tick is printed and ends the loop, and with it the thread.
		try {
			while (running) {
				if (!paused) {
					// Wraps to 0 after reaching 9999999, so the counter never overflows.
					tick = tick < 9999999 ? tick + 1 : 0;
					
					// After a hit, vulnerable stays false for 24 ticks, and the damage checks
					// ignore the player until it turns back on.
					if(!GameState.vulnerable) {
						GameState.hurtTimer++;
						if(GameState.hurtTimer == 24) {
							GameState.vulnerable = true;
						}
					}
					
					// GameState.currentActor is forgotten 30 ticks after it was set. updateSprite
					// clears lastHitTimer when that actor's frame 3 ends, which extends the 30
					// ticks.
					if(GameState.currentActor != null) {
						GameState.lastHitTimer++;
						if(GameState.lastHitTimer == 30) {
							GameState.currentActor = null;
							GameState.lastHitTimer = 0;
						}
					}

					// Play mode.
					if (GameState.gameMode == 1) {
						// While paused only handleInput runs, and it only waits for a resume key,
						// so nothing moves or animates.
						if (GameState.pauseRequested) {
							handleInput();
						} else {
							// this sets off a bonus mode
							if(GameState.selected != -1)
								enterBonusState();
							// The steps must stay in this order. Enemy choices and player keys are
							// set first, animation then turns them into velocities, collisions set
							// the blocking flags, and only then does movement read those flags.
							chooseActions();
							// handle the controls
							handleInput();
							// update sprites, allocate
							// new ones
							updateSpriteList();
							// see if sprites are colliding
							updatePlayfield();
							// actually move these objects
							// onscreen
							moveSprites();
							// frame takes nine values, 0 to 8.
							frame = frame < 8 ? frame + 1 : 0;
						}
					} else if (GameState.gameMode < 0) {
						// Counts down to the next mode. phaseTimer is not reset here, so once it
						// is past phaseLength every later tick raises the mode by one until it
						// reaches 0.
						phaseTimer++;
						if (phaseTimer > phaseLength) {
							GameState.gameMode++;
							canvas.keyEvents.removeAllElements();
							canvas.loadScreen();
						}
					} else if (GameState.gameMode == 0) {
						// Title screen. Keys are flushed at tick 20 and read from tick 25 on. Past
						// phaseLength the timer is pinned at 29, so input stays live.
						phaseTimer++;
						// A menu key press sets phaseTimer to 22 in handleInput. The next two
						// ticks reach 23 and 24 and read nothing, and tick 25 reads again, which
						// gives a two-tick gap between moves.
						if (phaseTimer > phaseLength)
							phaseTimer = 29;
						else if (phaseTimer == 20)
							canvas.keyEvents.removeAllElements();
						else if (phaseTimer > 24)
							handleInput();
					} else if (GameState.gameMode >= 6 && (GameState.gameMode >= 16 || GameState.gameMode <= 11)
							&& (GameState.gameMode >= 26 || GameState.gameMode <= 21) && (GameState.gameMode <= 31 || GameState.gameMode >= 36)) {
						// Modes 6 to 11, 16 to 21, 26 to 31 and 36 and up land here. Modes 2 to 5,
						// 12 to 15, 22 to 25 and 32 to 35 go to the final else.
						if (GameState.gameMode == 7) {
							phaseTimer++;
							// Mode 7 is the stage intro. It ends on the exact tick phaseTimer
							// equals phaseLength. The phaseLength of 16 set here is the delay
							// enterBonusState waits in play mode.
							if (phaseTimer == phaseLength) {
								GameState.gameMode = 1;
								canvas.keyEvents.removeAllElements();
								phaseTimer = 0;
								phaseLength = 16;
							}
						} else if (GameState.gameMode == 6)
							game.shutdown();
						else if (GameState.gameMode == 8) {
							// Mode 8 shows a message. Keys are flushed at ticks phaseLength and
							// phaseLength + 1. After that the timer stays pinned at phaseLength +
							// 1 and each tick reads a key, and any key returns to play.
							if (GameState.pauseRequested)
								handleInput();
							else {
								phaseTimer++;
								if (phaseTimer > phaseLength + 1) {
									phaseTimer = phaseLength + 1;
									handleInput();
								} else if (phaseTimer > phaseLength - 1)
									canvas.keyEvents.removeAllElements();
							}
						} else if (GameState.gameMode == 9) {
							// Once past phaseLength the timer falls back to 32. Keys are read only
							// while it is above 32, so one tick in each cycle reads nothing.
							phaseTimer++;
							if (phaseTimer > phaseLength)
								phaseTimer = 32;
							else if (phaseTimer > 32)
								handleInput();
							else if (phaseTimer == 32)
								canvas.keyEvents.removeAllElements();
						} else if(GameState.gameMode == 115) {
							// Game over, entered from stepSprite with phaseLength 66. For the
							// first 16 ticks the player rises 4 px per tick, 64 px in all. From
							// tick 17 keys are read. If no continue key comes, the game returns to
							// the title at level 1, stage 0.
							phaseTimer++;
							if (phaseTimer > phaseLength) {
								GameState.gameMode = 0;
								GameState.loaded = true;
								GameState.musicEnabled = true;
								canvas.releaseImages();
								canvas.loadScreen();
								GameState.firstRun = true;
								canvas.createShadow();
								canvas.loadTextImages();
								phaseLength = 40;
								phaseTimer = 0;
								GameState.stage = 0;
								GameState.level = 1;
							}
							else if (phaseTimer > 16)
								handleInput();
							else
								canvas.player.posY-=4;
						}
						else if(GameState.gameMode == 100) {
							// End screen set by advanceStage. Keys are read on every tick from
							// phaseLength - 7 onward.
							phaseTimer++;
							if (phaseTimer > phaseLength - 8)
								handleInput();
							else if (phaseTimer > phaseLength)
								phaseTimer = phaseLength - 3;
						}
					} else {
						// Settings and exit transitions read keys on every tick. Leaving settings
						// adds 10 to the mode, so modes 12 to 15 return to the title when their
						// time runs out. Modes 32 to 35 go on to mode 9, and any other mode pins
						// the timer at 22.
						phaseTimer++;
						handleInput();
						if (phaseTimer > phaseLength) {
							// For example, -7 in mode 3 sets mode 13 with phaseLength 22, and the
							// title returns 23 ticks later.
							if (GameState.gameMode < 16 && GameState.gameMode > 11) {
								GameState.gameMode = 0;
								phaseLength = 40;
								GameState.lastIndex = -1;
								GameState.pending = -1;
							}
							else if (GameState.gameMode > 31 && GameState.gameMode < 36) {
								GameState.gameMode = 9;
								phaseLength = 40;
							} else
								phaseTimer = 22;
						}
					}

					// Negative modes sleep 50 ms per tick to slow the transition. All other modes
					// sleep 40 ms, 25 ticks a second.
					if (GameState.gameMode < 0) // special transition
						pause(50);
					else
						pause(40);

					// Asks the canvas to repaint once per tick, after the state for that tick has
					// been updated.
					canvas.repaint();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// counts down the bonus phase, then switches to mode 8
	void enterBonusState()
	{
		// Called on every play tick while GameState.selected is not -1. Mode 7 left phaseTimer at
		// 0 and phaseLength at 16, so the message in mode 8 opens on the 17th tick. When mode 8
		// hands back selected = 1, phaseTimer is still pinned at 121, which is above 120, so the
		// second message opens on the next tick.
		phaseTimer++;
		if(phaseTimer > phaseLength) {
			GameState.gameMode = 8;
			phaseTimer = 0;
			phaseLength = 120;
		}		
	}
	
	// this handles all of the games controls
	// for all of the game modes;
	// negative key values are raw device key codes
	void handleInput() {

		// Reads at most one queued key per call and acts on it according to the mode. In play mode
		// it then repeats the held key, canvas.lastKey, so movement continues while a key stays
		// down.
		Actor player = canvas.player;

		// take the next key event from the queue
		IntValue key = GfxUtil.popFirst(canvas.keyEvents);
		// Read before anything clears lastKey, so a pause that resets it this tick still replays
		// nothing, because the replay runs only when not paused.
		int previousKey = canvas.lastKey;

		// while paused only the resume keys are accepted
		if (GameState.pauseRequested) {
			// Only 5 or device code -5, in modes 1 or 8, lifts the pause.
			if ((GameState.gameMode == 1 || GameState.gameMode == 8) && key != null && (key.value == Canvas.KEY_NUM5 || key.value == -5)) {
				GameState.pauseRequested = false;
			}
			// Every key pressed during the pause is thrown away, so none of them acts after the
			// resume.
			canvas.keyEvents.removeAllElements();
			canvas.lastKey = 0;
		} else {
			// Frames 2 and 8 keep their push; every other frame stops unless a key sets speed
			// again this tick.
			if (player.frame == 2 || player.frame == 8)
				player.speed = player.speed;
			else
				player.speed = 0;

			// Vertical motion never carries over between ticks; only a key sets it.
			player.direction = 0;

			if (key != null) {
				if (GameState.gameMode == 1) {
					// Frames 3, 5, 8 and 10 ignore new commands until their animation ends in
					// stepSprite.
					if (player.frame != 3 && player.frame != 5 && player.frame != 8 && player.frame != 10) {
						// stepSprite sets frame from cooldown when an animation ends, so by
						// default the current frame continues.
						player.cooldown = player.frame;
						// up
						if (key.value == -1 || key.value == Canvas.KEY_NUM2) {
							// flags[0] means checkCollisions found the player blocked above.
							// Instead of moving up, the player slides 1 px toward the way it
							// faces, unless that side is blocked too.
							if (player.flags[0]) {
								player.direction = 0;
								if (!player.flags[2] && player.facingLeft)
									player.speed = -1;
								else if (!player.flags[3] && !player.facingLeft)
									player.speed = 1;
							} else
								player.direction = -2;
							player.frame = player.frame == 5 || player.frame == 10 ? player.frame : 1;
						}
						// down
						else if (key.value == -2 || key.value == Canvas.KEY_NUM8) {
							// flags[1] means blocked below; the slide follows the same rule as
							// moving up.
							if (player.flags[1]) {
								player.direction = 0;
								if (!player.flags[2] && player.facingLeft)
									player.speed = -1;
								else if (!player.flags[3] && !player.facingLeft)
									player.speed = 1;
							} else
								player.direction = 2;
							player.frame = player.frame == 5 || player.frame == 10 ? player.frame : -2;
						}
						// left
						else if (key.value == -3 || key.value == Canvas.KEY_NUM4) {

							// When blocked on the left, pressing left moves the player up, unless
							// the way up is blocked too.
							if (player.flags[2]) {
								player.speed = 0;
								if (!player.flags[0])
									player.direction = -1;
							} else
								player.speed = -2;
							player.frame = player.frame == 5 || player.frame == 10 ? player.frame : -3;

							player.facingLeft = true;
						}
						// right
						else if (key.value == -4 || key.value == Canvas.KEY_NUM6) {
							if (player.flags[3]) {
								player.speed = 0;
								if (!player.flags[1])
									player.direction = 1;
							} else
								player.speed = 2;
							player.frame = player.frame == 5 || player.frame == 10 ? player.frame : -4;
							player.facingLeft = false;
						}
						// 5 starts frame 2 once the attack timer is full
						else if (key.value == Canvas.KEY_NUM5) {
							// attackTimer counts up to 16 in stepSprite, so action 5 can be used at
							// most once every 16 ticks.
							if (GameState.attackTimer == 16) {
								// Starts the attack. speed moves the player 1 px against its
								// facing, and stepSprite adds a shot when timer reaches 6 on the
								// second tick.
								player.frame = 2;
								player.speed = player.facingLeft ? 1 : -1;
								player.timer = 0;
								GameState.attackTimer = 0;
							}
						}
						// 9 fires the current weapon
						else if (key.value == Canvas.KEY_NUM9) {
							// The weapon fires in stepSprite when frame 7's animation ends.
							player.frame = 7;
						}
						// 3 starts frame 8
						else if (key.value == Canvas.KEY_NUM3) {
							// In stepSprite, frame 8 moves 6 px per tick toward the facing.
							// Several damage checks skip the player while it is in this frame.
							player.cooldown = 8;
							player.frame = 8;
							player.timer = 0;
						} 
						// exit to the title screen
						else if (key.value == -6) {

							// Leaving play mode returns to the title. Continuing later with -7
							// calls advanceStage, which raises stage again, so the same stage is
							// played again.
							GameState.gameMode = 0;
							// Leaving costs one stage of progress. stage is the stage index within
							// the level and never goes below zero.
							GameState.stage = GameState.stage > 0 ? GameState.stage - 1 : 0;

							// Sets the image id of every tile in GameState.queue to 12.
							Vector queue = GameState.queue;
							int size = GameState.queue.size();

							for (int i = 0; i < size; i++)
								((Tile) queue.elementAt(i)).imageId = 12;

							GameState.musicEnabled = false;
							GameState.loaded = false;
							canvas.releaseImages();

							canvas.loadScreen();
							canvas.createShadow();
							canvas.loadTextImages();
							// Gives the title screen 40 ticks before it pins its timer.
							phaseTimer = 0;
							phaseLength = 40;
						}
					}
				} // showing title screen or opening level prompt
				else if (GameState.gameMode == 0) {
					// nextId runs 0 to 4 and wraps: up from 0 gives 4, down from 4 gives 0.
					if (key.value == -1 || key.value == Canvas.KEY_NUM2 || key.value == -3 || key.value == Canvas.KEY_NUM4) {
						GameState.nextId = GameState.nextId > 0 ? GameState.nextId - 1 : 4;
						// The value 22 makes the title loop skip two ticks before it reads the
						// next key.
						phaseTimer = 22;
						GameState.loadState = -1;
					} else if (key.value == -2 || key.value == Canvas.KEY_NUM8 || key.value == -4 || key.value == Canvas.KEY_NUM6) {
						GameState.nextId = GameState.nextId < 4 ? GameState.nextId + 1 : 0;
						phaseTimer = 22;
						GameState.loadState = 1;
					} else if (key.value == -6 || key.value == Canvas.KEY_NUM5) {
						phaseTimer = 0;
						phaseLength = 48;
						// nextId 0 starts a new game in mode 7. The others map to nextId + 1: 1
						// gives settings mode 2, 2 and 3 give message modes 3 and 4, and 4 gives
						// mode 5, which shuts down.
						GameState.gameMode = GameState.nextId == 0 ? 7 : GameState.nextId + 1;

						GameState.pauseCount = 0;

						if (GameState.gameMode == 7) {
							player.posX = 0;
							GameState.lives = 3;
							canvas.player.health = 90;
							GameState.weapon = -1;
							GameState.ammo = 0;
							
							// advanceStage then sets phaseLength to 32 and phaseTimer to 0, which
							// replaces the 48 set above.
							GameState.loaded = true;
							GameState.musicEnabled = true;
							player.cooldown = 0;
							GameState.lives = 3;
							player.health = 90;
							player.posX = 0;
							player.posY = 77;
							GameState.level = 1;
							GameState.stage = 0;
							// advanceStage increments stage, so resetting stage to 0 beforehand
							// makes the first stage 1.
							advanceStage();
						} else if (GameState.gameMode == 2) {
							// Settings are changed on copies, the chosen* fields, and copied back
							// only when -6 confirms them.
							GameState.pending = 0;
							GameState.chosenLevel = GameState.level;
							GameState.chosenEasy = GameState.easy;
							GameState.chosenNormalTextSpeed = GameState.normalTextSpeed;
						} else if (GameState.gameMode == 5) {
							game.shutdown();
						}
						canvas.loadScreen();
					} else if (key.value == -7 && !GameState.firstRun) {
						// Continues from the saved stage. firstRun blocks this until a stage has
						// been started since the title last reset progress.
						advanceStage();
					}
				} // modify config options
				else if (GameState.gameMode > 1 && GameState.gameMode < 5) {
					// Raising the mode by 10 starts the exit transition in run. The scroll check
					// below then no longer matches the new mode, so the same key does nothing
					// more.
					if (key.value == -7) {
						GameState.gameMode += 10;
						phaseTimer = 0;
						phaseLength = 22;
						canvas.loadScreen();
					}
					// scroll the message list
					if (GameState.gameMode == 3 || GameState.gameMode == 4 || GameState.gameMode == 23) {
						// pauseCount is the first message shown. Its upper bound, messages.size()
						// - 4, keeps the last four messages on screen.
						if (key.value == -1 || key.value == Canvas.KEY_NUM2 || key.value == -3 || key.value == Canvas.KEY_NUM4) {
							GameState.pauseCount = GameState.pauseCount > 0 ? GameState.pauseCount - 1 : 0;
							GameState.flashTimer = -1;
						} else if (key.value == -2 || key.value == Canvas.KEY_NUM8 || key.value == -4 || key.value == Canvas.KEY_NUM6) {
							GameState.pauseCount = GameState.pauseCount < GameState.messages.size() - 4 ? GameState.pauseCount + 1 : GameState.messages.size() - 4;
							GameState.flashTimer = 1;
						}

					} else if (GameState.gameMode == 2) {
						// pending picks the settings row: 0 is level, 1 is easy, 2 is text speed.
						if (key.value == -1 || key.value == Canvas.KEY_NUM2) {
							GameState.pending = GameState.pending > 0 ? GameState.pending - 1 : 0;
						} else if (key.value == -2 || key.value == Canvas.KEY_NUM8) {
							GameState.pending = GameState.pending < 2 ? GameState.pending + 1 : 2;
						}
						// Left and right both flip the boolean rows; flashTimer only records which
						// way was pressed, -1 or 1.
						if (GameState.pending == 0) {
							if (key.value == -3 || key.value == Canvas.KEY_NUM4) {
								GameState.chosenLevel = GameState.chosenLevel > 1 ? GameState.chosenLevel - 1 : 1;
								GameState.flashTimer = -1;
							} else if (key.value == -4 || key.value == Canvas.KEY_NUM6) {
								// The chosen level is held between 1 and GameState.highestLevel.
								GameState.chosenLevel = GameState.chosenLevel < GameState.highestLevel ? GameState.chosenLevel + 1 : GameState.highestLevel;
								GameState.flashTimer = 1;
							}
						} else if (GameState.pending == 1) {
							if (key.value == -3 || key.value == Canvas.KEY_NUM4) {
								GameState.chosenEasy = !GameState.chosenEasy;
								GameState.flashTimer = -1;
							} else if (key.value == -4 || key.value == Canvas.KEY_NUM6) {
								GameState.chosenEasy = !GameState.chosenEasy;
								GameState.flashTimer = 1;
							}
						} else if (GameState.pending == 2) {
							if (key.value == -3 || key.value == Canvas.KEY_NUM4) {
								GameState.chosenNormalTextSpeed = !GameState.chosenNormalTextSpeed;
								GameState.flashTimer = -1;
							} else if (key.value == -4 || key.value == Canvas.KEY_NUM6) {
								GameState.chosenNormalTextSpeed = !GameState.chosenNormalTextSpeed;
								GameState.flashTimer = 1;
							}
						}
						// Confirming applies the chosen settings and starts from stage 0.
						// advanceStage raises that to stage 1 of the chosen level.
						if (key.value == -6) {
							GameState.easy = GameState.chosenEasy;
							GameState.normalTextSpeed = GameState.chosenNormalTextSpeed;
							GameState.level = GameState.chosenLevel;
							GameState.loaded = true;
							GameState.musicEnabled = true;
							GameState.stage = 0;
							canvas.player.posX = 0;
							canvas.player.posY = 77;
							GameState.lives = 3;
							GameState.weapon = -1;
							player.health = 90;
							advanceStage();
							// Overrides advanceStage's timing, so the stage intro lasts 22 ticks.
							phaseTimer = 0;
							phaseLength = 22;
							canvas.loadScreen();
						}
					}
				} else if (GameState.gameMode == 8) {
					// Any key ends the message. At level 4, stage 4, a first message (selected 0)
					// chains a second one; any other case clears the bonus state.
					GameState.gameMode = 1;
					if(GameState.level == 4 && GameState.stage == 4 && GameState.selected == 0)
						GameState.selected = 1;
					else
						GameState.selected = -1;
				} else if(GameState.gameMode == 115) {
					if(key.value == Canvas.KEY_NUM5 || key.value == -6) {
						// The stage drops by one here and advanceStage raises it back, so
						// continuing replays the stage that was lost. Stage 3 becomes 2 and then 3
						// again; stage 0 becomes 1.
						GameState.stage = GameState.stage > 0 ? GameState.stage - 1 : 0;
						GameState.gameMode = 7;
						phaseTimer = 0;
						player.posX = 0;
						player.posY = 77;
						GameState.lives = 3;
						canvas.player.health = 90;
						GameState.weapon = -1;
						GameState.loaded = true;
						GameState.musicEnabled = true;
						phaseLength = 32;
						advanceStage();
					}
				} else if(GameState.gameMode == 100) {
					// Returns to the title from the end screen with progress reset to level 1,
					// stage 0.
					if(key.value == -6 || key.value == Canvas.KEY_NUM5) {
						GameState.gameMode = 0;
						GameState.loaded = true;
						GameState.musicEnabled = true;
		
						canvas.releaseImages();
		
						canvas.loadScreen();
						canvas.createShadow();
						canvas.loadTextImages();
						phaseLength = 40;
						phaseTimer = 0;
						GameState.stage = 0;
						GameState.level = 1;
					}
				}
			}

			// keep handling the last pressed key
			if (previousKey != 0 && GameState.gameMode == 1 && (player.frame != 3 && player.frame != 5 && player.frame != 8 && player.frame != 10)) {
				// Repeats the held key with the same rules as a fresh press, but always shows
				// walking frame 1. Key 9 and the exit key are not repeated.
				if (previousKey == -1 || previousKey == Canvas.KEY_NUM2) {
					if (player.flags[0]) {
						player.direction = 0;
						player.speed = player.facingLeft ? -1 : 1;
					} else
						player.direction = -2;
					player.frame = 1;
				} else if (previousKey == -2 || previousKey == Canvas.KEY_NUM8) {
					if (player.flags[1]) {
						player.direction = 0;
						player.speed = player.facingLeft ? -1 : 1;
					} else
						player.direction = 2;
					player.direction = player.flags[1] ? 0 : 2;
					player.frame = 1;
				} else if (previousKey == -3 || previousKey == Canvas.KEY_NUM4) {
					if (player.flags[2]) {
						player.speed = 0;
						player.direction = -1;
					} else
						player.speed = -2;
					player.frame = player.frame == 5 || player.frame == 10 ? player.frame : 1;

					player.facingLeft = true;
				} else if (previousKey == -4 || previousKey == Canvas.KEY_NUM6) {
					if (player.flags[3]) {
						player.speed = 0;
						player.direction = 1;
					} else
						player.speed = 2;
					player.frame = 1;

					player.facingLeft = false;
				} else if (previousKey == Canvas.KEY_NUM5) {
					if (GameState.attackTimer == 16) {
						player.frame = 2;
						player.speed = player.facingLeft ? 1 : -1;
						player.timer = 0;
						GameState.attackTimer = 0;
					}
				} else if (previousKey == Canvas.KEY_NUM3) {
					player.cooldown = 8;
					player.frame = 8;
					player.timer = 0;
				}
			} 
		}
	}

	// update sprites
	// sets action according to type
	void updateSpriteList() {

		// The player is stepped first, so its shots exist before the enemy passes.
		stepSprite(canvas.player);

		int size = sprites.size();
		// When updateSprite removes an item, k steps back so the element that moved into slot k is
		// not skipped. The loop bound is the live size().
		for (int k = 0; k < sprites.size(); k++) {
			currentSprite = (Actor) sprites.elementAt(k);
			// util to keep updating sprite
			if (updateSprite(currentSprite)) {
				k--;
				size--;
			}
		}
		
		// Effects go through the same animation rules as enemies.
		extraSprites = GameState.effects;
		size = extraSprites.size();
		for (int k = 0; k < extraSprites.size(); k++) {
			currentSprite = (Actor) extraSprites.elementAt(k);
			// util to keep updating sprite
			if (updateSprite(currentSprite)) {
				k--;
				size--;
			}
		}
	}

	/**
	 * Advances an enemy's or an effect's animation timer and returns true when it removed the item
	 * from its list. The per-tick step sets how long a frame lasts before timer passes 23: 3 per
	 * tick gives 8 ticks, 6 gives 4, 2 gives 12 and 1 gives 24. When a frame ends, its action runs
	 * and the next frame comes from cooldown.
	 */
	boolean updateSprite(Actor item) {
		// based on type, set timer accordingly
		if(item.type == 7)
			item.timer = item.frame == 4 ? item.timer + 6 : item.frame == 6 ? item.timer + 1 : item.timer + 3;
		else if(item.type == 6)
			item.timer = item.frame == 2 ? item.timer + 2 : item.timer + 3;
		else
			item.timer = item.type == 0 ? item.timer + 6 : item.timer + 3;
		
		// special case for type 3
		if (item.type == 3 && item.frame == 2)
			item.speed = item.facingLeft ? -3 : 3;
		// past the last animation frame: run the action,
		// then pick the next frame, speed and direction
		if (item.timer > 23) {
			// Frame 2 is the attack. Each enemy type fires its shots from its front edge: posX
			// when facing left, posX + 24 when facing right.
			if (item.frame == 2) {
				Vector tiles = GameState.tiles;
				int crush = 0;
				if (item.type == 1) {
					if (item.facingLeft)
						tiles.addElement(new FrameData(item.posX, item.posY + 9, -3, 0, 12));
					else
						tiles.addElement(new FrameData(item.posX + 24, item.posY + 9, 3, 0, 12));
				} else if (item.type == 2) {
					if (item.facingLeft) {
						tiles.addElement(new FrameData(item.posX, item.posY + 3, -3, 0, 13));
						tiles.addElement(new FrameData(item.posX, item.posY + 13, -3, 0, 13));
					}
					else {
						tiles.addElement(new FrameData(item.posX + 24, item.posY + 3, 3, 0, 13));
						tiles.addElement(new FrameData(item.posX + 24, item.posY + 13, 3, 0, 13));
					}
				} else if (item.type == 4) {
					if (item.facingLeft)
						tiles.addElement(new FrameData(item.posX, item.posY + 9, -6, 0, 15));
					else
						tiles.addElement(new FrameData(item.posX + 24, item.posY + 9, 6, 0, 15));
				} else if (item.type == 5) {
					// One roll chooses between three attacks: below 35 a beam, below 65 one fast
					// shot, otherwise two shots that spread up and down.
					int nextInt = GfxUtil.randomInt(100);
					if (nextInt < 35){
						FrameData frame;
						if (item.facingLeft) {
							frame = new FrameData(item.posX, item.posY + 9, -3, -6, 2);
						}
						else {
							frame = new FrameData(item.posX + 30, item.posY + 9, 3, -6, 2);
						}
						tiles.addElement(frame);
						// Storing the beam and its owner lets moveSprites keep the beam on the
						// owner. updateProjectiles clears both when the beam ends.
						GameState.currentFrame = frame;
						GameState.otherActor = item;
					}
					else if (nextInt < 65){
						if (item.facingLeft)
							tiles.addElement(new FrameData(item.posX, item.posY + 9, -(GfxUtil.randomInt(3) + 3), 0, 6));
						else
							tiles.addElement(new FrameData(item.posX + 24, item.posY + 9, GfxUtil.randomInt(3) + 3, 0, 6));
					}
					else {
						if(item.facingLeft) {
							tiles.addElement(new FrameData(item.posX, item.posY + 9, -2, -4, 6));
							tiles.addElement(new FrameData(item.posX, item.posY + 9, -2, 4, 6));
						}
						else{
							tiles.addElement(new FrameData(item.posX + 24, item.posY + 9, 2, -4, 6));
							tiles.addElement(new FrameData(item.posX + 24, item.posY + 9, 2, 4, 6));
						}
					}
				} else if(item.type == 6){
					// A type 6 enemy may split in two, but only while fewer than two splits are
					// active. One new actor joins GameState.items and the enemy itself jumps to
					// the other spot.
					if(GfxUtil.randomInt(100) < 50 && GameState.nullCounter < 2) {
						
						Actor player = canvas.player;
						
						// The same camera clamp as moveSprites, with 40 in place of 52. If
						// player.posX is 200 the offset is -160, and the two spots are world x 160
						// and 250.
						int offset = 40 - player.posX > 0 ? 0 : 40 - player.posX < -2272 ? 128 - GameState.maxScore : 40 - player.posX;	
						int branch = GfxUtil.randomInt(2);
						
						Actor[] children = new Actor[4];
						children[0] = new Actor(-offset, 60, 0, 0, 0, 20, 6);
						children[1] = new Actor(-offset + 90, 60, 0, 0, 0, 20, 6);
						
						GameState.nullCounter++;
						
						// branch picks which of the two spots the enemy takes; the other gets the
						// new actor.
						for(int i = 0; i < 2; i++) {
							if(i != branch)
								GameState.items.addElement(children[i]);
							else {
								item.posX = children[i].posX;
								item.posY = children[i].posY;
							}
						}
						
					}
				} else if(item.type == 7) {
					// Type 7 either does nothing, fires a volley of frame 4 repeats counted by
					// frameTick, or charges in frame 6 for hitCount ticks. chooseActions uses both
					// counters to hold the frame.
					int roll = GfxUtil.randomInt(100);
					if(roll < 20) {
						int i = 1;
					} else if(roll < 60) {
						item.cooldown = 4;
						GameState.frameTick = GfxUtil.randomInt(3) + 7;
					} else {
						item.cooldown = 6;
						GameState.hitCount = GfxUtil.randomInt(14) + 8;
					}
				} else if (item.type == 0) {
					Actor player = canvas.player;
					// A stomp hurts only when the feet line up: the player's strip at posY + 22
					// against the enemy's at posY + 18, each 24 by 2. It then starts the player's
					// invulnerability.
					if(GameState.vulnerable && GfxUtil.rectsOverlap(new Rect(player.posX, player.posY + 22, 24, 2), 
							new Rect(item.posX, item.posY + 18, 24, 2))){	
						GameState.hurtTimer = 0;
						GameState.vulnerable = false;
						
						player.health -= 30;
						player.frame = player.health < 1 ? 5 : 3;	
					}
					
				} else if (crush != 0) {
					Actor player = canvas.player;
					if(GameState.vulnerable && GfxUtil.rectsOverlap(new Rect(player.posX, player.posY + 22, 24, 2), 
						new Rect(item.posX, item.posY + 30, 24, 5))) {
						player.health -= 60;
						
						GameState.vulnerable = false;
						
						player.frame = player.health < 1 ? 5 : 3;
						if(player.health < 1) {
							GameState.lives = GameState.lives > 0 ? GameState.lives - 1 : 0;
							if(GameState.lives > 0)
								player.health = 90;
						}
					}
				} else if (item.type == -1) {
					if (item.facingLeft) {
						tiles.addElement(new FrameData(item.posX, item.posY + 4, -3, 0, 0));
						tiles.addElement(new FrameData(item.posX, item.posY + 14, -3, 0, 0));
					} else {
						tiles.addElement(new FrameData(item.posX + 24, item.posY + 4, 3, 0, 0));
						tiles.addElement(new FrameData(item.posX + 24, item.posY + 14, 3, 0, 0));
					}
				} else if (item.type == -2) {
					if (item.facingLeft)
						tiles.addElement(new FrameData(item.posX, item.posY + 9, -3, 0, 6));
					else
						tiles.addElement(new FrameData(item.posX + 24, item.posY + 9, 3, 0, 6));
				} else if (item.type == -3) {
					if (item.facingLeft)
						tiles.addElement(new FrameData(item.posX, item.posY + 9, -3, 0, 0));
					else
						tiles.addElement(new FrameData(item.posX + 24, item.posY + 9, 3, 0, 0));
				}
			}
			else if(item.type == 7 && item.frame == 4){
				// Each repeat of frame 4 releases one rising shot and uses up one frameTick.
				GameState.tiles.addElement(new FrameData(item.posX + (item.facingLeft ? 15 : 5), item.posY, 0, -4, 3));
				GameState.frameTick = GameState.frameTick > 0 ? GameState.frameTick - 1 : 0;
			}
			// remove the sprite on its death frame,
			// otherwise reset the action
			else if (item.type != 7 || item.frame != 6) {
				// A frame 5 that has ended removes the enemy. When none are left, maxScore widens
				// to timeLimit, so the player can walk on to the exit that moveSprites checks.
				if (item.frame == 5) {					
					sprites.removeElement(item);
					boolean active = sprites.size() != 0;
									
					GameState.stageCleared = !active;							
					GameState.maxScore = active ? GameState.maxScore : GameState.timeLimit;
					
					// Frees a slot for type 6 splits.
					if(item.type == 6)
						GameState.nullCounter--;
					return true;
				}
				// Keeps this enemy as currentActor for another 30 ticks.
				if (item.frame == 3) {
					GameState.lastHitTimer = 0;
				}
				else if(item.frame == 20) {
					// Frame 20 is set on a hit type 8 effect in collideWithPlayer.
					// GameState.effects and GameState.queue are paired by index, so the effect's
					// tile is found at the same position.
					int rand = GfxUtil.randomInt(100);
					int index = GameState.effects.indexOf(item);
					
					Tile tile = (Tile)GameState.queue.elementAt(index);
					
					if(rand < 50) {
						tile.imageId = -5;
					}
					else {
						// The tile's new id is 13 to 18. The image used is enemyImages[imageId -
						// 12], indexes 1 to 6.
						tile.imageId = rand % 6 + 13;
					
						int width = canvas.enemyImages[tile.imageId - 11 - 1].getWidth();
						int height = canvas.enemyImages[tile.imageId - 11 - 1].getHeight();
						
						// Centres the new image on x + 14 and rests its bottom on y + 26.
						tile.x += 14 - width / 2;
						tile.y += 26 - height;
					}	
					// Removes both entries in the same step, so the two vectors stay paired.
					GameState.effects.removeElement(item);
					GameState.queue.removeElement(tile);
					
					return true;
				}
			}
			// The chosen next frame takes effect here, at the end of the animation. chooseActions
			// may have rolled several times since; the last roll wins.
			item.frame = item.cooldown;

			item.timer = 0;

			// With GameState.easy set, random move steps are 1 to 2 instead of 1 to 3.
			int amt = GameState.easy ? 2 : 3;
			// keep current movement for frames 1 and 2
			item.speed = item.frame != -1 && item.frame != -2
					? item.frame == -3 ? -GfxUtil.randomInt(amt) - 1
					: item.frame == -4 ? GfxUtil.randomInt(amt) + 1 : item.frame != 1 && item.frame != 2 ? 0 : item.speed
					: 0;
			// Frames -1 and -2 move up and down, and -3 and -4 move left and right, by a random
			// step. Frames 1 and 2 keep their speed, and other frames stop.
			item.direction = item.frame != -3 && item.frame != -4
					? item.frame == -1 ? -GfxUtil.randomInt(amt) - 1 : item.frame == -2 ? GfxUtil.randomInt(amt) + 1 : 0
					: 0;

			// movement frames fall back to frame 1
			item.frame = item.frame < 0 ? 1 : item.frame;

			// frame 2 moves against the facing, except for type 0
			if (item.frame == 2 && item.type != 0) {
				// Recoil 1 px against the facing during the attack.
				item.speed = item.facingLeft ? 1 : -1;
			}
		}
		return false;
	}

	// animates the player and runs the action
	// at the end of each animation
	void stepSprite(Actor item) {

		// Frame 10 steps 1 per tick and lasts 23 ticks; other frames step 3 and last 8 ticks.
		item.timer = item.frame == 10 ? item.timer + 1 : item.timer + 3;

		// Rises by one per tick up to 16; the attack key needs 16.
		GameState.attackTimer = GameState.attackTimer < 16 ? GameState.attackTimer + 1 : 16;

		// When an animation ends, its action runs, then frame becomes cooldown and timer restarts.
		if (item.timer > 22) {
			if (item.frame == 2) {
				item.cooldown = 0;
			} else if (item.frame == 10) {
				// The drop after respawn has ended: keys pressed during it are dropped, and the
				// 24-tick invulnerability in run starts.
				canvas.keyEvents.removeAllElements();
				item.cooldown = 0;
				GameState.hurtTimer = 0;
				GameState.vulnerable = false;
			} else if (item.frame == 7) {
				// Player shots go to GameState.sprites, the list collideWithPlayer tests enemies
				// against.
				Vector shots = GameState.sprites;
				// Firing consumes one unit of ammo, that of the current weapon. Weapon 2
				// clears all enemy shots instead of firing.
				if (GameState.ammo > 0) {
					// One ammo per shot. With no ammo, frame 7 ends without an effect.
					GameState.ammo--;
					// Weapon 2 removes every enemy shot on screen.
					if (GameState.weapon == 2) {
						GameState.tiles.removeAllElements();
					} else if (GameState.weapon == 0) {
						if (item.facingLeft)
							shots.addElement(new FrameData(item.posX, item.posY + 9, -8, 0, 0));
						else
							shots.addElement(new FrameData(item.posX + 24, item.posY + 9, 8, 0, 0));
					} else if (GameState.weapon == 1) {
						if (item.facingLeft)
							shots.addElement(new FrameData(item.posX, item.posY + 9, -8, 0, 6));
						else
							shots.addElement(new FrameData(item.posX + 24, item.posY + 9, 8, 0, 6));
					} else if (GameState.weapon == 3) {
						if (item.facingLeft) {
							shots.addElement(new FrameData(item.posX, item.posY + 4, -5, 0, 0));
							shots.addElement(new FrameData(item.posX, item.posY + 14, -5, 0, 0));
						} else {
							shots.addElement(new FrameData(item.posX + 24, item.posY + 4, 5, 0, 0));
							shots.addElement(new FrameData(item.posX + 24, item.posY + 14, 5, 0, 0));
						}
					}
				}

			} else if (item.frame == 3) {
				// A hit ends by flushing keys and setting GameState.energy to 0.
				canvas.keyEvents.removeAllElements();
				item.cooldown = 0;
				GameState.energy = 0;
			} else if (item.frame == 8) {
				canvas.keyEvents.removeAllElements();
				item.cooldown = 0;
			} else if (item.frame == 5) {
				// A death costs a life and the weapon. At 0 lives the game goes to mode 115 for 66
				// ticks.
				GameState.lives--;
				GameState.ammo = 0;
				GameState.weapon = -1;
				if (GameState.lives == 0) {			
					GameState.gameMode = 115;
					GameState.dirty = true;
					phaseTimer = 0;
					phaseLength = 66;
				} else {
					item.cooldown = 10;
					// The player respawns 69 px higher. Frame 10 then drops 3 px per tick for 23
					// ticks in moveSprites, 69 px, back to the same height.
					item.posY -= 69;
					item.health = 90;
				}
			}

			item.frame = item.cooldown;
			item.timer = 0;
			// Keeping cooldown at 5 or 10 would repeat that frame at the next animation end unless
			// its handler clears it, as the frame 10 handler above does.
			item.cooldown = item.frame != 5 && item.frame != 10 ? 0 : item.frame;
		} else if (item.frame % 2 == 0) {
			// During an animation even frames set the velocity. Frame 8 dashes 6 px per tick, and
			// frames 2, 3 and 5 keep their recoil or knock-back.
			item.speed = item.frame != -1 && item.frame != -2
					? item.frame == -3 ? -1
					: item.frame == -4 ? 1 : item.frame == 8 ? (item.facingLeft ? -6 : 6) : item.frame != 2 && item.frame != 3 && item.frame != 5 ? 0 : item.speed
					: 0;
			item.direction = item.frame != -3 && item.frame != -4 ? item.frame == -1 ? -1 : item.frame == -2 ? 1 : 0 : 0;
		}
		// After a key-5 attack the timer reaches 6 on the second tick, which releases one 5 px per
		// tick shot.
		if (item.timer == 6 && item.frame == 2) {
			Vector sprites = GameState.sprites;
			if (item.facingLeft)
				sprites.addElement(new FrameData(item.posX, item.posY + 9, -5, 0, 0));
			else
				sprites.addElement(new FrameData(item.posX + 24, item.posY + 9, 5, 0, 0));
		}
	}

	// this just updates positions with respect to dx / dy
	void moveSprites() {

		// Applies velocities to the player and enemies, clamps them to the playfield, then moves
		// shots in world space using the camera offset.
		Actor player = canvas.player;

		// Dying and respawning players ignore speed; frame 10 only falls.
		if (player.frame != 5 && player.frame != 10) {
			// A block on either vertical side stops vertical motion in both directions; the
			// horizontal flags work the same way.
			if (!player.flags[0] && !player.flags[1])
				player.posY += player.direction;

			if (!player.flags[2] && !player.flags[3])
				player.posX += player.speed;
		} 
		else if(player.frame == 10)
			player.posY += 3;		
		
		// With every enemy gone, reaching timeLimit - 24 starts the next stage at x 0, y 50.
		if(player.posX > GameState.timeLimit - 24 && sprites.size() == 0) {
			player.posX = 0;
			player.posY = 50;

			GameState.loaded = true;
			GameState.musicEnabled = true;		
			advanceStage();			
		}
		else if(player.frame != 10 && GameState.gameMode != 15) {
			//conditions on player
			player.posX = player.posX < 0 ? 0 : player.posX > GameState.maxScore - 24 ? GameState.maxScore - 24 : player.posX;
			// Players walk between y 47 and 104.
			player.posY = player.posY < 47 ? 47 : player.posY > 104 ? 104 : player.posY;
		}
		
		int size = sprites.size();

		// vertical limits per sprite type
		int[] endPosY = {108, 104, 106, 104, 104, 98, 98, 93, 104};
		// Each type's vertical band is 57 px tall and is shifted per type. Index 8 is for negative
		// types and type 8.
		int[] startPosY = {51, 47, 49, 47, 47, 41, 41, 36, 47};
		for (int k = 0; k < size; k++) {
			currentSprite = (Actor) sprites.elementAt(k);
			
			// Negative types share the last band.
			int index = currentSprite.type < 0 ? 8 : currentSprite.type;
			
			if (!currentSprite.flags[0] && !currentSprite.flags[1])
				currentSprite.posY += currentSprite.direction;

			if (!currentSprite.flags[2] && !currentSprite.flags[3])
				currentSprite.posX += currentSprite.speed;

			// Enemies are held inside the current scroll limit, maxScore.
			currentSprite.posX = currentSprite.posX < 0 ? 0 : 
				currentSprite.posX > GameState.maxScore - 24 ? GameState.maxScore - 24 :
					currentSprite.posX;

			currentSprite.posY = currentSprite.posY < startPosY[index] ? startPosY[index] : 
				currentSprite.posY > endPosY[index] ? endPosY[index] :
				currentSprite.posY;
		}
		
		// keep the beam attached to the actor that fired it
		if(GameState.currentFrame != null) {
			// The beam's start follows its owner: posX when facing left, posX + 30 when facing
			// right, at 10 px below the top.
			GameState.currentFrame.x = GameState.otherActor.facingLeft ? GameState.otherActor.posX : GameState.otherActor.posX + 30;
			GameState.currentFrame.y = GameState.otherActor.posY + 10;
		}
		
		// offset puts the player 52 px into a 128 px view and is clamped between 128 - maxScore
		// and 0. With posX 30 it is 0; with posX 500 and maxScore 1000 it is -448.
		int offset = 52 - player.posX > 0 ? 0 : 52 - player.posX < 128 - GameState.maxScore ? 128 - GameState.maxScore : 52 - player.posX;
		updateProjectiles(GameState.sprites, offset);
		updateProjectiles(GameState.tiles, offset);
	}
	
	/**
	 * Starts the next stage intro, mode 7, for 32 ticks. Callers set stage before calling and may
	 * override the timing afterwards.
	 */
	void advanceStage() {
		GameState.gameMode = 7;
		GameState.firstRun = false;
		phaseLength = 32;
		phaseTimer = 0;
				
		GameState.stage++;
				
		// stagesPerLevel stages make a level. After levelCount levels comes the end screen, mode 100.
		if(GameState.stage > GameState.stagesPerLevel) {
			// After stagesPerLevel stages, the next level starts at stage 1 and gives one extra
			// life. Past levelCount levels, the end screen, mode 100, is shown instead.
			GameState.stage = 1;
			GameState.level++;
			if(GameState.level > GameState.levelCount) {
				GameState.gameMode = 100;
				GameState.firstRun = true;
				canvas.loadScreen();	
			}
			else {
				GameState.lives++;
				canvas.loadImages();
			}
		}
		else
			canvas.loadImages();
	}

	// updates projectiles
	void updateProjectiles(Vector items, int offset) {

		// animate items
		int size = items.size();
		// Moves shots by their type. Spent shots are marked -10000 and removed when this loop next
		// reaches them, so other passes can retire a shot without changing the vector while they
		// walk it.
		for (int k = 0; k < size; k++) {
			FrameData currentFrame = (FrameData) items.elementAt(k);
			// dy is zeroed after the first step, so a spawn's dy is a one-time shift. A spread
			// shot with dy 4 shifts 4 px once and then travels level.
			if (currentFrame.type == 0 || currentFrame.type == 6) {
				currentFrame.x += currentFrame.dx; // set velocity
				currentFrame.y += currentFrame.dy;
				if (currentFrame.dy != 0)
					currentFrame.dy = 0;

			} else if (currentFrame.type == 2) {
				// The beam does not move. dy counts its lifetime until it equals counter, and then
				// the stored beam and its owner are cleared.
				currentFrame.dy++;
				if (currentFrame.dy == currentFrame.counter) {
					GameState.currentFrame = null;
					GameState.otherActor = null;
					currentFrame.type = -10000;
				}
			} else if (currentFrame.type == 3) {
				// A rising shot that leaves the top of the screen comes back as a falling one. It
				// reappears at a random x inside the view, given by randomInt(100) - offset, above
				// the screen, with a fall of 50 px.
				currentFrame.y += currentFrame.dy;
				if (currentFrame.y < 0) {
					currentFrame.type = -3;
					currentFrame.x = GfxUtil.randomInt(100) - offset;
					currentFrame.y = GfxUtil.randomInt(50) - 24;
					currentFrame.counter = 50;
					currentFrame.dy = GfxUtil.randomInt(3) + 2;
				}
			} else if (currentFrame.type == -3) {
				// Falls by dy each tick until 50 px have been covered, then becomes a 6-tick
				// impact of type -30. collideWithPlayer tests that impact against the player.
				currentFrame.y += currentFrame.dy;
				currentFrame.counter -= currentFrame.dy;
				if (currentFrame.counter < 0) {
					currentFrame.type = -30;
					currentFrame.counter = 6;
				}
			} else if (currentFrame.type == -30) {
				currentFrame.counter--;
				if (currentFrame.counter == 0)
					currentFrame.type = -10000;
			} else if (currentFrame.type == -10000) {
				// Stepping back keeps the next shot from being skipped after the removal.
				items.removeElement(currentFrame);
				k--;
				size--;
			} else {
				currentFrame.x += currentFrame.dx; // set velocity
				currentFrame.y += currentFrame.dy;
			}

			// drop items that left the screen
			if (currentFrame.type != 2 && currentFrame.type != 3 && (currentFrame.x + offset < -1 || currentFrame.x + offset > 128))
				currentFrame.type = -10000;
		}

	}

	// handlers for collision games
	// this deals with core collisions between
	// players and sprites and objects
	void updatePlayfield() {

		// Sets each actor's blocking flags from the tile grid, then applies shot hits. The player
		// is handled first, then each enemy, and effects are tested only against shots.
		if (GameState.gameMode == 1) {

			checkCollisions(canvas.player);
			collideWithPlayer(canvas.player);

			int size = sprites.size();
			for (int k = 0; k < sprites.size(); k++) {
				currentSprite = (Actor) sprites.elementAt(k);

				checkCollisions(currentSprite);

				if (collideWithPlayer(currentSprite)) {
					k--;
					size--;
				}
			}

			// Effects take only shot hits, never tile blocking.
			Vector effects = GameState.effects;
			for (int k = 0; k < effects.size(); k++) {
				currentSprite = (Actor) effects.elementAt(k);
				collideWithPlayer(currentSprite);				
			}
		}
	}

	void damageSprite(Actor item, int health) {
		GameState.currentActor = item;
		item.health -= health;

		if (item.health < 1) {
			sprites.removeElement(item);
			boolean active = sprites.size() != 0;
			
			GameState.stageCleared = !active;
					
			GameState.maxScore = active ? GameState.maxScore : GameState.timeLimit;
		}

		item.frame = 3;
		item.timer = 0;
	}

	// collision handler
	void checkCollisions(Actor item) {
		// size of a grid cell
		int gridSize = 64;
		
		// Finds the map tiles near where item is about to move and sets its four blocking flags.
		// When the player touches pickups, they are applied and removed from the grid; enemy
		// attacks that touch the player are then applied.
		Vector actors = canvas.actors;

		Vector[][] cells = canvas.cells;

		// default bounds for tile images
		Rect[] weapon = {new Rect(0, 0, 12, 12)};
		
		// Foot offset per type: the 24 by 4 strip at posY + margin is what tiles block.
		int[] margin = {16, 20, 20, 18, 20, 26, 26, 30, 20};

		int index = item.type < 0 ? 8 : item.type;
		Rect bottom = new Rect(item.posX, item.posY + margin[index], 24, 4);
		Rect newItem = new Rect(item.posX + item.speed, item.posY + item.direction, 24, 24);
		
		Rect body = new Rect(item.posX, item.posY + 8, 24, 8);

		boolean isPlayer = item == canvas.player;

		// Grid cells are 64 px wide and map to odd indexes. x 100 with width 24 gives 3 for both
		// ends, which widens the range to 2 to 4; x 50 gives 1 to 3.
		int minWidth = newItem.x / gridSize * 2 + 1;
		int maxWidth = (newItem.x + newItem.width) / gridSize * 2 + 1;
		int minHeight = newItem.y / gridSize * 2 + 1;
		int maxHeight2 = (newItem.y + newItem.height) / gridSize * 2 + 1;

		if (minWidth == maxWidth) {
			minWidth--;
			maxWidth++;
		}

		if (minHeight == maxHeight2) {
			minHeight--;
			maxHeight2++;
		}

		// The column range is clamped to the grid and the row range to 0 to 4.
		int startWidth = minWidth < 0 ? 0 : minWidth;
		int startHeight = minHeight < 0 ? 0 : minHeight;
		int endWidth = maxWidth > cells.length - 1 ? cells.length - 1 : maxWidth;
		int endHeight = maxHeight2 > 4 ? 4 : maxHeight2;

		Rect checkRect = new Rect(0, 0, 0, 0);

		int[] directions = {item.direction, -item.direction, -item.speed, item.speed};
		boolean[] active = new boolean[4];

		// reset collision detection
		for (int i = 0; i < 4; i++)
			item.flags[i] = false;

		int altcode = 0;

		// go through the grid cells
		for (int i = startWidth; i <= endWidth; i++) {
			for (int j = startHeight; j <= endHeight; j++) {

				// go through vector, items can be removed here
				Vector cell = cells[i][j];
				int size = cell.size();

				// check if items are colliding
				for (int k = 0; k < size; k++) {

					// Grid cells hold indexes into canvas.actors.
					Tile tile = (Tile) actors.elementAt(((IntValue) cell.elementAt(k)).value);
					
					// Only image ids above 11, or -1, take part in collisions.
					if(tile.imageId > 11 || tile.imageId == -1) {
						// Ids above 18 come in groups of three: (id - 19) / 3 picks the rect set
						// in frameRects and (id - 19) % 3 the rect within it. Id 23 picks set 1,
						// rect 1. Id -1 uses a 26 by 23 box, and ids 12 to 18 use 12 by 12.
						altcode = tile.imageId == -1 ? 0 : tile.imageId > 18 ? (tile.imageId - 18 - 1) % 3 : 0;
						
						Rect[] imageRect = weapon;
						if(tile.imageId == -1)
							imageRect = new Rect[] {new Rect(0, 0, 26, 23)};
						else
							imageRect = tile.imageId > 18 ? GameState.frameRects[(tile.imageId - 18 - 1) / 3] : weapon;

						// Moving up tests a 5 px strip just below the tile's rect; moving down
						// tests a strip starting 8 px higher.
						if (item.direction < 0) {
							checkRect.x = tile.x;
							checkRect.width = imageRect[altcode].width;
							checkRect.y = tile.y + imageRect[altcode].height;
							checkRect.height = 5;
							if (GfxUtil.rectsOverlap(checkRect, bottom)) {
								item.flags[0] = true;
								// Pickups are removed only for the player, and only when
								// applyPowerUp reports it applied; a taken one is not checked
								// again.
								if (isPlayer && applyPowerUp(item, tile.imageId)) {
									cell.removeElementAt(k);
									k--;
									size--;
									continue;
								}
							}
						} else if (item.direction > 0) {

							checkRect.x = tile.x;
							checkRect.width = imageRect[altcode].width;
							checkRect.y = tile.y + imageRect[altcode].height - 8;
							checkRect.height = 5;
							if (GfxUtil.rectsOverlap(checkRect, bottom)) {
								item.flags[1] = true;
								if (isPlayer && applyPowerUp(item, tile.imageId)) {
									cell.removeElementAt(k);
									k--;
									size--;
									continue;
								}
							}
						}

						// Sideways moves test a 4 px wide, 2 px tall strip beside the tile's base:
						// to its right when moving left, to its left when moving right.
						if (item.speed < 0) {
							checkRect.x = tile.x + imageRect[altcode].width;
							checkRect.width = 4;
							checkRect.y = tile.y + imageRect[altcode].height - 5;
							checkRect.height = 2;
							if (GfxUtil.rectsOverlap(checkRect, bottom)) {
								item.flags[2] = true;
								if (isPlayer && applyPowerUp(item, tile.imageId)) {
									cell.removeElementAt(k);
									k--;
									size--;
								}
							}
						} else if (item.speed > 0) {

							checkRect.x = tile.x - 4;
							checkRect.width = 4;
							checkRect.y = tile.y + imageRect[altcode].height - 5;
							checkRect.height = 2;
							if (GfxUtil.rectsOverlap(checkRect, bottom)) {
								item.flags[3] = true;
								if (isPlayer && applyPowerUp(item, tile.imageId)) {
									cell.removeElementAt(k);
									k--;
									size--;
								}
							}
						}
					}
				}
			}
		}

		// player collision with enemy
		if (!isPlayer) {
			// Contact attacks are tested only on enemies.
			if (item.type == 3 && item.frame == 2) {
				Actor player = canvas.player;
				if (GameState.vulnerable && canvas.player.frame != 8) {
					if (GfxUtil.rectsOverlap(new Rect(item.posX, item.posY, 24, 24), new Rect(player.posX, player.posY + 8, 24, 8))) {
						// The charge costs 2 health per tick but sets no invulnerability, so it
						// repeats on each tick of overlap, up to 16 over an 8-tick charge.
						player.health -= 2;
						player.frame = player.health < 1 ? 5 : 3;
						player.cooldown = player.frame;
						player.speed = item.facingLeft ? -1 : 1;
					}
				}
			} else if (item.type == 6 && item.frame == 2) {
				// The reach grows, then shrinks: at timer 2 it is 20 px, at timer 4 30 px and at
				// timer 6 10 px, on the side the enemy faces.
				int dist = item.timer < 4 ? item.timer : 7 - item.timer;
				if (GameState.vulnerable && canvas.player.frame != 10 && canvas.player.frame != 8) {
					if (GfxUtil.rectsOverlap(new Rect(canvas.player.posX, canvas.player.posY + 8, 24, 10), new Rect(
						item.facingLeft ? item.posX - (dist * 10) : item.posX + 30, item.posY + 10, dist * 10, 10))) {
						canvas.player.health -= 30;
						canvas.player.frame = canvas.player.health < 1 ? 5: 3;

						canvas.player.cooldown = canvas.player.frame;
						canvas.player.speed = item.facingLeft ? -1 : 1;
						
						GameState.vulnerable = false;
						GameState.hurtTimer = 0;
					}
				}
			} else if(item.type == 7) {			
				// The frame 6 charge moves 4 px per tick here.
				if(item.frame == 6) 
					item.posX += item.facingLeft ? -4 : 4;
					
				if(GameState.vulnerable && canvas.player.frame != 10 && GfxUtil.rectsOverlap(new Rect(canvas.player.posX, canvas.player.posY + 15, 24, 9), 
					new Rect(item.posX, item.posY + 28, 35, 7))) {
					canvas.player.health -= 30;
					canvas.player.frame = canvas.player.health < 1 ? 5 : 3;
					GameState.vulnerable = false;
					GameState.hurtTimer = 0;
				}
			}
		}
	}

	// applies the power-up of a touched tile
	// depending on its image id
	boolean applyPowerUp(Actor item, int id) {
		// Ids 13 and 14 heal; ids 15 to 18 set weapons 0 to 3.
		if (id == 13) {
			item.health = 90;
			return true;
		} else if (id == 14) {
			item.health = Math.min(item.health + 30, 90);
			return true;
		} else if (id == 15 || id == 16) {

			// The same weapon adds 10 ammo up to a cap; a new weapon restarts at 10. With weapon 0
			// at 45 ammo, id 15 gives 50, and id 16 gives weapon 1 with 10.
			GameState.ammo = GameState.weapon == id - 15 ? Math.min(GameState.ammo + 10, 50) : 10;
			GameState.weapon = id - 15;
			return true;
		} else if (id == 17) {
			GameState.ammo = GameState.weapon == 2 ? Math.min(GameState.ammo + 10, 50) : 10;
			GameState.weapon = 2;
			return true;
		} else if (id == 18) {
			// Weapon 3 fires two shots per unit and is capped at 25.
			GameState.ammo = GameState.weapon == 3 ? Math.min(GameState.ammo + 10, 25) : 10;
			GameState.weapon = 3;
			return true;
		}
		return false;
	}

	// both sprites and player are run off this with a boolean:
	// the player is checked against enemy shots,
	// the others against the player's shots
	boolean collideWithPlayer(Actor item) {

		boolean removed = false;
		boolean damage = false;
		boolean isPlayer = item == canvas.player;

		Rect bottom = new Rect(item.posX, item.posY + 20, 24, 4);
		Rect newItem = new Rect(item.posX + item.speed, item.posY + item.direction, 24, 24);

		int[] margin = {7, 9, 9, 8, 9, 11, 11, 13, 9};
		int[] height = {5, 6, 6, 5, 6, 8, 8, 9, 6};
		int index = item.type < 0 ? 8 : item.type;
		Rect body = new Rect(item.posX, item.posY + margin[index], 24, height[index]);

		// The player is tested against enemy shots in GameState.tiles; every other actor against
		// player shots in GameState.sprites.
		Vector sprites = isPlayer ? GameState.tiles : GameState.sprites;

		for (int k = 0; k < sprites.size(); k++) {
			FrameData currentFrame = (FrameData) sprites.elementAt(k);
			// ignore shots on a death frame
			if ((!isPlayer || (item.frame != 8 && item.frame != 10 && GameState.vulnerable))
					&& (item.type != 7 || !(item.frame == 4 || item.frame == 6))
					&& !(item.type == 3 && item.frame == 2 && currentFrame.type != 6)
					&& item.frame != 5) {
				// Bullets, type 0 or above 10, use a 5 by 2 box. Each does 20 damage and is used
				// up.
				if (currentFrame.type == 0 || currentFrame.type > 10) {
					Rect rect = new Rect(currentFrame.x, currentFrame.y + 2, 5, 2);
					if (GfxUtil.rectsOverlap(body, rect)) {
						item.health -= 20;
						currentFrame.type = -10000;
						damage = true;
					}
				} else if (currentFrame.type == 2) {
					if (GameState.otherActor != null) {
						// The beam is not used up, so it can hit on every tick it overlaps.
						int width  = (currentFrame.counter + currentFrame.dy) * 8;
						Rect rect = new Rect(GameState.otherActor.facingLeft ? currentFrame.x - width : currentFrame.x, currentFrame.y + 5, width, 5);
						if (GfxUtil.rectsOverlap(body, rect)) {
							damage = true;
							item.health -= 40;
						}
					}
				} else if (currentFrame.type == -30) {
					// The falling shot's impact hurts only the player.
					if(isPlayer) {
						Rect rect = new Rect(currentFrame.x - 3, currentFrame.y + 20, 16, 16);
						
						if (GfxUtil.rectsOverlap(body, rect)) {
							damage = true;
							item.health -= 40;
						}
					}
				} else if (currentFrame.type == 6) {	
					Rect rect = new Rect(currentFrame.x, currentFrame.y, 15, 6);
											
					if (GfxUtil.rectsOverlap(body, rect)) {
						damage = true;

						// Type 6 shots pass through and do 30 to the player but 2 to an enemy.
						if (isPlayer)
							item.health -= 30;
						else
							item.health -= 2;
					}

				}
			}
			// once hit, the reaction is applied for every remaining item
			if (damage) {

				// An enemy hit becomes currentActor, which also lets run clear it 30 ticks later.
				GameState.currentActor = isPlayer ? GameState.currentActor : item;
				// Type 8 effects do not flinch; they switch to frame 20, whose end updateSprite
				// uses to turn their tile into a drop.
				if (!isPlayer && GameState.currentActor != null && GameState.currentActor.type == 8) {		
					if(GameState.currentActor.frame != 20) {
						GameState.currentActor.frame = 20;
						GameState.currentActor.timer = 0;
					}	
				} else {
					// A hit player gets the 24-tick invulnerability counted in run.
					if(isPlayer) {
						GameState.vulnerable = false;
						GameState.hurtTimer = 0;
					}
					// Health below 1 gives the death frame 5; any other hit gives frame 3. Setting
					// cooldown to the same frame keeps it for one full animation, with a 1 px
					// knock-back in the shot's direction.
					item.frame = item.health < 1 ? 5 : 3;

					item.timer = 0;

					item.cooldown = item.frame;
					item.speed = currentFrame.dx > 0 ? 1 : -1;

					item.direction = 0;
				}
			}
		}
		return removed;
	}

	// brain of game
	// controls enemy actions
	void chooseActions() {

		int index = 0;
		Actor player = canvas.player;

		int size = sprites.size();
		int roll = 0;

		int[] thresholds;

		// For each living enemy of type below 8, rolls a next frame into cooldown; it takes effect
		// when updateSprite finishes the current animation. Rolls below thresholds[0] move
		// vertically toward the player, below thresholds[1] horizontally, below thresholds[2]
		// attack, and higher rolls idle. For type 1, {20, 60, 85}, a roll of 40 moves it sideways
		// and 70 attacks.
		for (int k = 0; k < size; k++) {
			currentSprite = (Actor) sprites.elementAt(k);

			if (currentSprite.type < 8 && currentSprite.frame != 5) {
				// choose a random action
				thresholds = currentSprite.type == 0 ? (new int[] {30, 60, 90}) : 
					 (currentSprite.type == 1 ? (new int[] {20, 60, 85}) : (currentSprite.type == 2 ? (new int[] {30, 60, 75}) :
					 (currentSprite.type == 5 ? (new int[] {30, 60, 90}) : (currentSprite.type == 6 ? (new int[] {30, 60, 85}) :
					 		(currentSprite.type == 7 ? (new int[] {30, 50, 95}) : (new int[] {30, 60, 75}))))));

				roll = GfxUtil.randomInt(100);
				// While frameTick is non-zero, type 7 keeps repeating frame 4. While hitCount is
				// non-zero during frame 6, cooldown is left alone, so the charge repeats.
				if(currentSprite.type == 7 && GameState.frameTick != 0)
					currentSprite.cooldown = 4;
				else if(currentSprite.type == 7 && currentSprite.frame == 6 && GameState.hitCount != 0)
					GameState.hitCount--;
				else {
					// move up or down to player position
					if (roll < thresholds[0])
						currentSprite.cooldown = player.posY <= currentSprite.posY ? -1 : player.posY > currentSprite.posY ?
								-2 : 1;
					// move left or right to player position
					else if (roll < thresholds[1])
						currentSprite.cooldown = player.posX <= currentSprite.posX ? -3 : player.posX > currentSprite.posX ?
								-4 : 1;
					else if (roll < thresholds[2]){
						currentSprite.cooldown = 2;
					}
					else
						currentSprite.cooldown = 0;
				}
			}

			// update facing direction
			if (currentSprite.frame != 3 && currentSprite.frame != 5 && currentSprite.frame != 2) {
				// Frames 2, 3 and 5 keep their facing; otherwise the recoil against the facing
				// would turn the sprite around.
				currentSprite.facingLeft = currentSprite.speed < 0 ? true : currentSprite.speed > 0 ? false : currentSprite.facingLeft;
			}
		}
	}

	/**
	 * Sets the tick rate.
	 */
	void pause(long time) {
		try {
			// An interruption cuts the sleep short; the tick still goes on.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
