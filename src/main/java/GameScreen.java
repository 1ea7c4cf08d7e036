/*
 * Loads and draws every screen of the game on a Nokia full-screen canvas: title, splash, loading,
 * main menu, help and options panels, level loading, continue countdown, story text and the
 * scrolling play field with its HUD. The constructor sets the starting GameState, prerenders the
 * sky and text labels, builds a GameLoop and calls loadScreen, whose phaseTimer and phaseLength
 * pace each screen's animation. paint picks one draw method from GameState.gameMode. For play,
 * loadImages drops old art, loads the shared sheets and then calls loadLevelImages. drawMap clamps
 * a camera offset, draws the background, depth-sorts the scene and overlays the HUD. Key presses
 * land in keyEvents and lastKey.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every draw method assumes a 128 by 128 screen, and every drawImage call uses anchor 20, which is
 * Graphics.TOP | Graphics.LEFT, so each x and y given is the image's top-left corner.
 */
public class GameScreen extends FullCanvas {
   /**
    * Created in the constructor before loadScreen runs. Its phaseTimer, phaseLength and tick
    * fields are read by nearly every draw method, so nothing here can be painted before it exists.
    */
   GameLoop loop;
   Game game;
   /**
    * Tile objects for the current level. The IntValue entries in cells are indexes into this
    * Vector. It is loaded, and later dropped, only when GameState.loaded is set.
    */
   Vector actors;
   /**
    * Queue of IntValue key codes. Outside gameMode 1 it is cleared on every press, so it holds at
    * most the latest key. It is also emptied at the end of each level load.
    */
   Vector keyEvents = new Vector();
   /**
    * Code of the key currently held, or 0 after any release. It is not updated while a pause is
    * requested.
    */
   int lastKey = 0;
   /**
    * Drawn by drawPlayer. Its posX and posY drive the camera clamp in drawMap and drawContinue,
    * and its frame and cooldown are reset on each level load.
    */
   Actor player = new Actor(0, 76, 0, 0, 0, 90, 8);
   /**
    * Grid indexed [column][layer]. Each entry is a Vector of IntValue indexes into actors.
    * drawScene reads layers 1 to 4 of the visible columns and removes entries as it spawns them.
    */
   Vector[][] cells;
   final int halfWidth;
   /**
    * Scratch sheet that loadScreen cuts into frames. loadImages sets it to null so the garbage
    * collector can reclaim it.
    */
   Image tempImage;
   /**
    * Drawn at (90, 55) on every fourth tick while GameState.stageCleared is set.
    */
   Image flashImage;
   Image coverImage;
   Image planeImage;
   /**
    * Level background strip that drawTiles repeats every 48 pixels across the screen. It is
    * reloaded per level from resource "/b" plus the level number.
    */
   Image tileImage;
   Image[] panelImages;
   /**
    * Four slots that loadLevelImages fills with the level's slices from GameState.frameRects.
    * drawScene draws slot (imageId - 19) % 3 for tile types 19 and up.
    */
   Image[] turretImages;
   /**
    * Eight 24x24 frames cut from player sheet "0". The Flip array holds the left-facing copies
    * that are used when facingLeft is set.
    */
   Image[] playerImages;
   Image[] playerFlipImages;
   Image hudLeftImage;
   Image hudIcon;
   Image spareImage;
   Image titleImage;
   /**
    * The layout depends on the mode that loaded it. In title mode it holds two four-letter arrays
    * plus the logo strip at [2]. In main-menu mode it holds the banner at [0][0] and four arrow
    * frames at [1].
    */
   Image[][] menuImages;
   /**
    * Seven icons. Slot 0 shares projectileImages[0], slots 1 and 2 come from sheet "m", and slots
    * 3 to 6 come from "w4". Tiles 13 to 18 draw slot imageId - 12, and the HUD draws slot weapon +
    * 3.
    */
   Image[] enemyImages;
   /**
    * Glyphs for 0 to 9, indexed directly by digit value, so any value drawn must lie in 0..9.
    */
   Image[] digitImages;
   Image[] bossImages;
   /**
    * Six slots. Sheet "f2" fills them only when the level uses type 7. drawEffect reads slots 1
    * and 2 for type -30.
    */
   Image[] fxImages;
   Image[] shieldImages;
   /**
    * Seven 8x9 frames that the loading screen cycles through after its title settles.
    */
   Image[] letterImages;
   Image[] extraImages;
   Image[] cornerImages;
   /**
    * Two 26x23 frames. [0] is the plain projectile and [1] is the blinking one that drawSprite
    * uses for frame 20.
    */
   Image[] projectileImages;
   /**
    * In each image and Flash pair below, drawPlayer and drawSprite use the Flash array when the
    * actor faces left and the plain array otherwise.
    */
   Image[] targetImages;
   Image[] targetFlashImages;
   Image[] rocketImages;
   Image[] rocketFlashImages;
   Image[] explosionImages;
   Image[] explosionFlashImages;
   Image[] bombImages;
   Image[] bombFlashImages;
   Image[] bulletImages;
   /**
    * Two frames per side: [0] is the trail's end piece and [1] the repeated segment. Both are
    * loaded only for actor type 6.
    */
   Image[] leftTrailImages = new Image[2];
   Image[] rightTrailImages = new Image[2];
   /**
    * Each actor type gets two 7-frame arrays. loadLevelImages fills them from that type's sheet
    * and actorFrameSets groups them by pair.
    */
   Image[] soldierFrames;
   Image[] soldierShadowFrames;
   Image[] tankFrames;
   Image[] tankShadowFrames;
   Image[] gunnerFrames;
   Image[] gunnerShadowFrames;
   Image[] jeepFrames;
   Image[] jeepShadowFrames;
   Image[] bikerFrames;
   Image[] bikerShadowFrames;
   Image[] heavyFrames;
   Image[] heavyAltFrames;
   Image[] sniperFrames;
   Image[] sniperAltFrames;
   Image[] medicFrames;
   Image[] medicShadowFrames;
   /**
    * Sixteen arrays, with type t at slots 2t and 2t+1. drawSprite uses the even slot when facing
    * right and the odd slot when facing left. For types 5 and 6 the Alt array sits first, so it is
    * the right-facing set.
    */
   Image[][] actorFrameSets;
   /**
    * Loaded from "/9.png". The HUD draws it at its left edge and, for an actor of negative type,
    * in the portrait slot.
    */
   Image hudFrame;
   /**
    * Six two-frame animations with mirrored twins. Slots 0 and 1 come from loadImages; slots 2, 3
    * and 5 come from level types 1, 2 and 4. drawEffect alternates the two frames every four
    * ticks.
    */
   Image[][] flippedFrames;
   Image[][] frames;
   /**
    * Slot 0 is the panel corner, 1 and 2 the horizontal edges, and 3 and 4 the vertical edges.
    * Slots 5 and 6 blink near the top and 7 and 8 near the bottom. Slots 9 to 14 are loaded only
    * for options modes 2 and 22.
    */
   Image[] scrollBarImages;
   /**
    * A 64x128 gradient built by createShadow. Menus draw it at x 0 and x 64 to cover the full
    * width.
    */
   Image skyImage;
   /**
    * Prerendered text. Slots 0 to 4 are menu labels, 5 to 7 option titles, 8 to 13 and 14 to 19
    * the digits 1 to 6 in normal and highlighted colour, and 20 to 25 and 26 to 31 the six choice
    * words in the same two colours.
    */
   Image[] labelImages;
   /**
    * One 11x11 portrait per actor type, cut from that type's first left-facing frame. The HUD
    * draws pickupImages[type].
    */
   Image[] pickupImages;
   Image selectorImage;

   /**
    * Sets the starting GameState: 3 stages per level, 5 levels, level 1 stage 0, gameMode -3 (the
    * title screen). The sky and labels are built first because they need no loop. The loop must
    * exist before loadScreen, which writes its timer fields. Any exception is printed and
    * swallowed, leaving the screen partly built.
    */
   public GameScreen(Game game) {
      // Fixed at 64 here and not changed anywhere else in this class.
      this.halfWidth = 64;

      try {
         this.game = game;
         GameState.stagesPerLevel = 3;
         GameState.levelCount = 5;
         GameState.stage = 0;
         GameState.level = 1;
         GameState.gameMode = -3;
         this.createShadow();
         this.loadTextImages();
         this.loop = new GameLoop(this, game);
         this.loop.phaseLength = 32;
         // loadScreen resets phaseTimer and replaces the 32 set just above with the mode's own
         // length, which is 36 for the title.
         this.loadScreen();
         // The loop is started only after the title art is loaded, because paint reads menuImages
         // and titleImage at once.
         this.loop.start();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Builds the per-type sprite frames for the current level and stage. It relies on loadImages
    * having allocated frames, flippedFrames, turretImages and fxImages first. Each ++phaseTimer
    * advances the bar that drawLoadScreen sizes from phaseTimer, so the steps double as loading
    * progress.
    */
   void loadLevelImages() {
      System.gc();
      this.soldierFrames = new Image[7];
      this.soldierShadowFrames = new Image[7];
      this.tankFrames = new Image[7];
      this.tankShadowFrames = new Image[7];
      this.gunnerFrames = new Image[7];
      this.gunnerShadowFrames = new Image[7];
      this.jeepFrames = new Image[7];
      this.jeepShadowFrames = new Image[7];
      this.bikerFrames = new Image[7];
      this.bikerShadowFrames = new Image[7];
      this.heavyFrames = new Image[7];
      this.heavyAltFrames = new Image[7];
      this.sniperFrames = new Image[7];
      this.sniperAltFrames = new Image[7];
      this.medicFrames = new Image[7];
      this.medicShadowFrames = new Image[7];
      ++this.loop.phaseTimer;
      // Whatever the type, loadStripPair's first output lands in the odd slot, which is the
      // left-facing set, and its second in the even slot. For example, type 2's tempDown goes to
      // gunnerShadowFrames at slot 5.
      this.actorFrameSets = new Image[][]{this.soldierFrames, this.soldierShadowFrames, this.tankFrames, this.tankShadowFrames, this.gunnerFrames, this.gunnerShadowFrames, this.jeepFrames, this.jeepShadowFrames, this.bikerFrames, this.bikerShadowFrames, this.heavyAltFrames, this.heavyFrames, this.sniperAltFrames, this.sniperFrames, this.medicFrames, this.medicShadowFrames};
      if (GameState.loaded) {
         // Resource names combine level and stage, for example "2-1a" for actors and "2-1b" for
         // the tile grid.
         this.actors = GfxUtil.loadLevel("" + GameState.level + "-" + GameState.stage + "a", "/m");
         this.cells = GfxUtil.loadTileGrid("" + GameState.level + "-" + GameState.stage + "b", "/m");
      }

      ++this.loop.phaseTimer;
      // Level 5 stage 3 skips the turret slices and leaves turretImages as loadImages
      // created them.
      if (GameState.level != 5 || GameState.stage != 3) {
         // Without this call the turret slots stay null, so turret tiles on that stage would have
         // nothing to draw.
         GfxUtil.loadSliceFrames("" + GameState.level, "/o", GameState.frameRects[GameState.level - 1], this.turretImages);
      }

      // Reallocated per level, so a type that is absent from levelData leaves its portrait null.
      this.pickupImages = new Image[8];

      // levelData lists the actor types this level uses, with -1 marking an unused entry. Type v
      // loads sheet "/p" plus (v + 1); type 3, for example, reads sheet "4" in 24x24 frames.
      for(int idx = 0; idx < GameState.levelData.size(); ++idx) {
         int val = ((IntValue)GameState.levelData.elementAt(idx)).value;
         if (val != -1) {
            // Frame size per type: 24x24 for 0, 1, 3 and 4, 24x22 for 2, 30x30 for 5 and 6, and
            // 35x35 for 7. Any other value yields null, so only 0 to 7 are expected.
            Rect tileDims = val < 2 ? new Rect(0, 0, 24, 24) : (val == 2 ? new Rect(0, 0, 24, 22) : (val < 5 ? new Rect(0, 0, 24, 24) : (val == 5 ? new Rect(0, 0, 30, 30) : (val == 6 ? new Rect(0, 0, 30, 30) : (val == 7 ? new Rect(0, 0, 35, 35) : null)))));
            if (val == 2) {
               Image[] tempDown = new Image[4];
               Image[] tempUp = new Image[4];
               GfxUtil.loadStripPair("" + (val + 1), "/p", tileDims, tempDown, tempUp, true);
               // drawSprite indexes slots 0 to 6, so sheets with fewer frames are spread over
               // seven slots by this table. Here slot 3 reuses frame 2 and slot 6 shows frame 3.
               int[] mapping = new int[]{0, 1, 0, 2, 1, 2, 3};

               for(int x = 0; x < 7; ++x) {
                  this.gunnerShadowFrames[x] = tempDown[mapping[x]];
                  this.gunnerFrames[x] = tempUp[mapping[x]];
               }
            } else if (val == 4) {
               Image[] tempDown = new Image[4];
               Image[] tempUp = new Image[4];
               GfxUtil.loadStripPair("" + (val + 1), "/p", tileDims, tempDown, tempUp, true);
               // The biker sheet has four frames. Slots 0 to 4 alternate frames 0 and 1, and slots
               // 5 and 6 take frames 2 and 3.
               int[] mapping = new int[]{0, 1, 0, 1, 0, 2, 3};

               for(int x = 0; x < 7; ++x) {
                  this.bikerShadowFrames[x] = tempDown[mapping[x]];
                  this.bikerFrames[x] = tempUp[mapping[x]];
               }
            } else if (val == 5) {
               Image[] tempDown = new Image[6];
               Image[] tempUp = new Image[6];
               GfxUtil.loadStripPair("" + (val + 1), "/p", tileDims, tempDown, tempUp, true);
               // Six frames spread over seven slots by repeating frame 3 in slots 3 and 4.
               int[] mapping = new int[]{0, 1, 2, 3, 3, 4, 5};

               for(int x = 0; x < 7; ++x) {
                  this.heavyFrames[x] = tempDown[mapping[x]];
                  this.heavyAltFrames[x] = tempUp[mapping[x]];
               }

               this.shieldImages = new Image[2];
               Image[] tempShield = new Image[1];
               // Cuts the 9x9 region at x 45 of sheet "b" and splits it into shieldImages. This is
               // the same sheet whose 9x18 strips feed frames.
               GfxUtil.loadStripFrames("b", "/o", new Rect(45, 0, 9, 9), tempShield, true);
               GfxUtil.stripFrames(tempShield[0], new Rect(0, 0, 9, 9), this.shieldImages, false);
            } else if (val == 6) {
               Image[] tempDown = new Image[6];
               Image[] tempUp = new Image[6];
               GfxUtil.loadStripPair("" + (val + 1), "/p", tileDims, tempDown, tempUp, true);
               int[] mapping = new int[]{0, 1, 1, 2, 3, 4, 5};

               for(int x = 0; x < 7; ++x) {
                  this.sniperFrames[x] = tempDown[mapping[x]];
                  this.sniperAltFrames[x] = tempUp[mapping[x]];
               }

               // Loaded only here, and drawSprite draws the trail only for type 6, so the two stay
               // tied to each other.
               GfxUtil.loadStripPair("b2b", "/o", new Rect(0, 0, 10, 11), this.rightTrailImages, this.leftTrailImages, true);
            } else if (val == 7) {
               Image[] tempDown = new Image[3];
               Image[] tempUp = new Image[3];
               GfxUtil.loadStripPair("" + (val + 1), "/p", tileDims, tempDown, tempUp, true);
               // Only three frames exist. Slots 0 to 5 alternate frames 0 and 1, and slot 6 takes
               // frame 2.
               int[] mapping = new int[]{0, 1, 0, 1, 0, 1, 2};

               for(int x = 0; x < 7; ++x) {
                  this.medicShadowFrames[x] = tempDown[mapping[x]];
                  this.medicFrames[x] = tempUp[mapping[x]];
               }

               // Six slices in two 16-pixel columns of heights 22, 15 and 7. drawEffect type 3
               // uses slices 0 to 1, and type -3 uses slices 3 to 4.
               Rect[] dims = new Rect[]{new Rect(0, 0, 16, 22), new Rect(0, 22, 16, 15), new Rect(0, 37, 16, 7), new Rect(16, 0, 16, 22), new Rect(16, 22, 16, 15), new Rect(16, 37, 16, 7)};
               this.bulletImages = new Image[6];
               GfxUtil.loadSliceFrames("b3b", "/o", dims, this.bulletImages);
               // The only place fxImages is filled, so drawEffect type -30 needs a type-7 actor in
               // the level.
               GfxUtil.loadStripFrames("f2", "/o", new Rect(0, 0, 25, 28), this.fxImages, true);
            } else {
               // Types 0, 1 and 3 load straight into their pair, first output to slot 2v+1
               // (left-facing) and second to slot 2v.
               GfxUtil.loadStripPair("" + (val + 1), "/p", tileDims, this.actorFrameSets[val + val + 1], this.actorFrameSets[val + val], true);
            }

            if (val < 5) {
               Image[] tile = new Image[1];
               // Only types 1, 2 and 4 have an extra 9x18 strip, cut at x 9 or x 18. It is split
               // into frames[val + 1] and its flipped twin, which drawEffect reaches through
               // types 11 and up.
               Rect tempDims = val != 1 && val != 2 ? (val == 4 ? new Rect(18, 0, 9, 18) : null) : new Rect(9, 0, 9, 18);
               if (tempDims != null) {
                  GfxUtil.loadStripFrames("b", "/o", tempDims, tile, true);
                  GfxUtil.stripPair(tile[0], new Rect(0, 0, 9, 9), this.frames[val + 1], this.flippedFrames[val + 1], false);
               }
            }

            // Portrait window per type, indexed by val, so val must stay in 0..7. Each window is
            // 11x11 at a type-specific x, and all but types 1, 3 and 5 start at y 0.
            Rect[] dims = new Rect[]{new Rect(4, 0, 11, 11), new Rect(6, 1, 11, 11), new Rect(8, 0, 11, 11), new Rect(6, 1, 11, 11), new Rect(3, 0, 11, 11), new Rect(6, 1, 11, 11), new Rect(8, 0, 11, 11), new Rect(9, 0, 11, 11)};
            Image[] icons = new Image[1];
            // The portrait comes from frame 0 of the left-facing set, slot 2v+1, which must
            // therefore be loaded already.
            GfxUtil.stripFrames(this.actorFrameSets[val + val + 1][0], dims[val], icons, true);
            this.pickupImages[val] = icons[0];
         }
      }

      ++this.loop.phaseTimer;
      // nullCounter is raised in drawScene for each spawned type-10 tile, so it starts each level
      // at zero.
      GameState.nullCounter = 0;
      this.player.frame = 0;
      this.player.cooldown = 0;
      // Presses made during loading are dropped so they do not act on the new level.
      this.keyEvents.removeAllElements();
      ++this.loop.phaseTimer;
      System.gc();
   }

   /**
    * Sets most image fields and the level data to null so the garbage collector can reclaim them,
    * with a collection before and after. The actor list, tile grid and GameState item, tile and
    * sprite vectors are cleared only when GameState.loaded is set. loadImages calls this first.
    */
   public void releaseImages() {
      System.gc();
      this.soldierShadowFrames = null;
      this.soldierFrames = null;
      this.tankShadowFrames = null;
      this.tankFrames = null;
      this.gunnerShadowFrames = null;
      this.gunnerFrames = null;
      this.jeepShadowFrames = null;
      this.jeepFrames = null;
      this.bikerShadowFrames = null;
      this.bikerFrames = null;
      this.heavyFrames = null;
      this.heavyAltFrames = null;
      this.sniperFrames = null;
      this.sniperAltFrames = null;
      this.medicShadowFrames = null;
      this.medicFrames = null;
      this.bulletImages = null;
      this.playerImages = null;
      this.playerFlipImages = null;
      this.actorFrameSets = null;
      this.bossImages = null;
      this.fxImages = null;
      this.spareImage = null;
      this.targetImages = null;
      this.targetFlashImages = null;
      this.rocketImages = null;
      this.rocketFlashImages = null;
      this.explosionImages = null;
      this.explosionFlashImages = null;
      this.frames = null;
      this.flippedFrames = null;
      this.tileImage = null;
      this.enemyImages = null;
      this.projectileImages = null;
      this.titleImage = null;
      this.menuImages = null;
      if (GameState.loaded) {
         this.actors = null;
         this.cells = null;
         GameState.items.removeAllElements();
         GameState.tiles.removeAllElements();
         GameState.sprites.removeAllElements();
      }

      // messages is set to null here and again further down, so help and story text must be
      // rebuilt by loadScreen before it is read.
      GameState.messages = null;
      this.panelImages = null;
      this.turretImages = null;
      this.hudLeftImage = null;
      this.hudIcon = null;
      this.hudFrame = null;
      this.digitImages = null;
      this.pickupImages = null;
      this.shieldImages = null;
      GameState.currentActor = null;
      this.scrollBarImages = null;
      this.skyImage = null;
      this.labelImages = null;
      this.cornerImages = null;
      GameState.messages = null;
      this.selectorImage = null;
      System.gc();
   }

   /**
    * Rebuilds all play art for the current level. Arrays are allocated before any loader fills
    * them, and frames and flippedFrames must exist before loadLevelImages writes slots 2, 3 and 5.
    * The player sheet is loaded last. Each ++phaseTimer advances the loading bar.
    */
   public void loadImages() {
      this.releaseImages();
      this.panelImages = new Image[3];
      this.turretImages = new Image[4];
      this.playerImages = new Image[8];
      this.playerFlipImages = new Image[8];
      this.enemyImages = new Image[7];
      this.digitImages = new Image[10];
      this.bossImages = new Image[4];
      this.fxImages = new Image[6];
      this.targetImages = new Image[2];
      this.targetFlashImages = new Image[2];
      this.rocketImages = new Image[1];
      this.rocketFlashImages = new Image[1];
      this.explosionImages = new Image[2];
      this.explosionFlashImages = new Image[2];
      this.bombImages = new Image[3];
      this.bombFlashImages = new Image[3];
      this.projectileImages = new Image[2];
      this.frames = new Image[6][2];
      this.flippedFrames = new Image[6][2];
      // Four 8x8 quadrants of sheet "k": top-left, top-right, bottom-left, bottom-right.
      // drawDialog places them in that order.
      Rect[] cornerDims = new Rect[]{new Rect(0, 0, 8, 8), new Rect(8, 0, 8, 8), new Rect(0, 8, 8, 8), new Rect(8, 8, 8, 8)};
      // When musicEnabled is set, selected becomes 0 on stage 1 and -1 on any other stage.
      // Otherwise selected is left unchanged.
      if (GameState.musicEnabled) {
         if (GameState.stage == 1) {
            GameState.selected = 0;
         } else {
            GameState.selected = -1;
         }
      }

      ++this.loop.phaseTimer;
      this.cornerImages = new Image[4];
      this.flashImage = GfxUtil.loadPackedImage("g", "/o");
      GfxUtil.loadSliceFrames("k", "/o", cornerDims, this.cornerImages);
      this.hudFrame = GfxUtil.loadImage("/9.png");
      Image[] tile = null;
      // Setting tempImage to null before the collection frees the last menu sheet before the play
      // art loads.
      this.tempImage = null;
      System.gc();
      this.hudLeftImage = GfxUtil.loadPackedImage("i1", "/o");
      this.hudIcon = GfxUtil.loadPackedImage("i2", "/o");
      Image[] frameStrips = new Image[1];
      // Strip x 0 of sheet "b" becomes frames[0], and strip x 27 (two lines down) becomes
      // frames[1]. Each 9x18 strip is cut into 9x9 frames along with a mirrored twin.
      // loadLevelImages cuts strips x 9 and x 18 of the same sheet.
      GfxUtil.loadStripFrames("b", "/o", new Rect(0, 0, 9, 18), frameStrips, true);
      GfxUtil.stripPair(frameStrips[0], new Rect(0, 0, 9, 9), this.frames[0], this.flippedFrames[0], false);
      GfxUtil.loadStripFrames("b", "/o", new Rect(27, 0, 9, 18), frameStrips, true);
      GfxUtil.stripPair(frameStrips[0], new Rect(0, 0, 9, 9), this.frames[1], this.flippedFrames[1], false);
      ++this.loop.phaseTimer;
      tile = new Image[2];
      GfxUtil.loadStripFrames("bx", "/o", new Rect(0, 0, 26, 23), this.projectileImages, true);
      // Slot 0 shares the image object with projectileImages[0]; it is not a separate copy.
      this.enemyImages[0] = this.projectileImages[0];
      Image[] spriteFrames = new Image[2];
      GfxUtil.loadSliceFrames("m", "/o", new Rect[]{new Rect(0, 0, 13, 15), new Rect(13, 2, 9, 11)}, spriteFrames);
      this.enemyImages[1] = spriteFrames[0];
      this.enemyImages[2] = spriteFrames[1];
      ++this.loop.phaseTimer;
      spriteFrames = new Image[4];
      // Four 9x9 weapon icons that fill slots 3 to 6. drawHud draws enemyImages[weapon + 3], so
      // weapon must be -1 (hidden) or 0 to 3.
      GfxUtil.loadStripFrames("w4", "/o", new Rect(0, 0, 9, 9), spriteFrames, true);

      int i;
      for(i = 0; i < 4; ++i) {
         this.enemyImages[3 + i] = spriteFrames[i];
      }

      GfxUtil.loadStripFrames("d", "/o", new Rect(0, 0, 7, 7), this.digitImages, true);
      spriteFrames = new Image[2];
      GfxUtil.loadStripPair("f1", "/o", new Rect(0, 0, 12, 16), this.targetImages, this.targetFlashImages, true);
      GfxUtil.loadStripPair("e1", "/o", new Rect(0, 0, 13, 15), this.rocketFlashImages, this.rocketImages, true);
      GfxUtil.loadStripPair("e2", "/o", new Rect(0, 0, 8, 9), this.explosionFlashImages, this.explosionImages, true);
      GfxUtil.loadStripPair("sk", "/o", new Rect(0, 0, 11, 9), this.bombFlashImages, this.bombImages, true);
      // Background per level: level 2 reads packed image "2" from "/b".
      this.tileImage = GfxUtil.loadPackedImage("" + GameState.level, "/b");
      ++this.loop.phaseTimer;
      // queue and effects are emptied before the level loads, since drawScene refills both from
      // type-12 tiles as they come into view.
      GameState.queue.removeAllElements();
      GameState.effects.removeAllElements();
      this.loadLevelImages();
      ++this.loop.phaseTimer;
      // Eight 24x24 frames and their left-facing copies. drawPlayer and negative-type sprites
      // index up to 7.
      GfxUtil.loadStripPair("0", "/p", new Rect(0, 0, 24, 24), this.playerImages, this.playerFlipImages, true);
      this.player.frame = 0;
      System.gc();
   }

   /**
    * Dispatches on gameMode. -3 is the title, -2 the splash, -1 loading, 0 and 9 the main menu, 1
    * play, 8 play with the dialog box, 2 and 12 options in and out, 3, 4, 23 and 24 help sliding
    * in, 13, 14, 33 and 34 help sliding out, 7 the level loader, 115 the continue countdown and
    * 100 the story text. Mode 5 and any unlisted mode draw nothing. Any exception is printed and
    * the frame is abandoned.
    */
   protected void paint(Graphics g) {
      try {
         g.setFont(GameState.textFont);
         if (GameState.gameMode == -3) {
            this.drawTitleMenu(g);
         } else if (GameState.gameMode == -2) {
            this.drawSplash(g);
         } else if (GameState.gameMode == -1) {
            this.drawLoading(g);
         } else if (GameState.gameMode == 0) {
            this.drawMainMenu(g, true);
         } else if (GameState.gameMode == 1) {
            // While pauseRequested is set (hideNotify sets it), the frozen map is drawn with a
            // prompt centred on it.
            if (GameState.pauseRequested) {
               this.drawMap(g);
               String prompt = "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\uff01";
               int textWidth = GameState.textFont.stringWidth(prompt);
               int textHeight = GameState.textFont.getHeight();
               // The prompt is centred on the 128-pixel screen: a 70-pixel-wide prompt gets x (128
               // - 70) / 2 = 29.
               GfxUtil.drawOutlinedText(g, prompt, (128 - textWidth) / 2, (128 - textHeight) / 2, 0, -1);
            } else {
               this.drawMap(g);
            }
         } else if (GameState.gameMode != 3 && GameState.gameMode != 4 && GameState.gameMode != 23 && GameState.gameMode != 24) {
            if (GameState.gameMode == 2) {
               this.drawOptions(g, true);
            } else if (GameState.gameMode == 12) {
               this.drawOptions(g, false);
            } else if (GameState.gameMode != 5) {
               if (GameState.gameMode == 7) {
                  this.drawLoadScreen(g);
               } else if (GameState.gameMode == 8) {
                  if (GameState.pauseRequested) {
                     this.drawMap(g);
                     this.drawDialog(g);
                     String prompt = "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\uff01";
                     int textWidth = GameState.textFont.stringWidth(prompt);
                     int textHeight = GameState.textFont.getHeight();
                     GfxUtil.drawOutlinedText(g, prompt, (128 - textWidth) / 2, (128 - textHeight) / 2, 0, -1);
                  } else {
                     this.drawMap(g);
                     this.drawDialog(g);
                  }
               } else if (GameState.gameMode == 9) {
                  this.drawMainMenu(g, false);
               } else if (GameState.gameMode != 13 && GameState.gameMode != 14 && GameState.gameMode != 33 && GameState.gameMode != 34) {
                  if (GameState.gameMode == 115) {
                     this.drawContinue(g);
                  } else if (GameState.gameMode == 100) {
                     this.drawHelpText(g);
                  }
               } else {
                  this.drawHelpScreen(g, false);
               }
            }
         } else {
            this.drawHelpScreen(g, true);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * First 16 frames: the scene with the player drawn again on top. Frames 16 to 65: the scene
    * plus a countdown digit and caption. From frame 66 on, nothing is drawn.
    */
   void drawContinue(Graphics g) {
      if (this.loop.phaseTimer < 16) {
         this.drawMap(g);
         byte offsetX = 0;
         // Same camera clamp as drawMap.
         int offset = 40 - this.player.posX > 0 ? offsetX : (40 - this.player.posX < 128 - GameState.maxScore ? 128 - GameState.maxScore : 40 - this.player.posX);
         this.drawPlayer(g, offset);
      } else if (this.loop.phaseTimer < 66) {
         this.drawMap(g);
         // The digit counts down one step per 5 frames: phaseTimer 16 shows 9, 41 shows 4, and 65
         // shows 9 - 49 / 5 = 0.
         g.drawImage(this.digitImages[9 - (this.loop.phaseTimer - 16) / 5], 60, 75, 20);
         GfxUtil.drawOutlinedText(g, "\u7ee7\u7eed\u6e38\u620f", 39, 60, 0, 268435455);
      }

   }

   /**
    * Reveals GameState.messages like a typewriter, counting 8 characters per line. One character
    * appears every 3 frames at normal text speed, otherwise every 2, starting 8 frames in. For the
    * last 8 frames of the phase, seven full lines are shown, so messages must hold at least seven
    * lines.
    */
   void drawHelpText(Graphics g) {
      GfxUtil.fillRect(g, new Rect(0, 0, 128, 128), 0);
      int speed = GameState.normalTextSpeed ? 3 : 2;
      int lineCount = ((this.loop.phaseTimer - 8) / speed + 2) / 8;
      int charCount = ((this.loop.phaseTimer - 8) / speed + 2) % 8;
      int lastCharCount = ((this.loop.phaseLength - 8) / speed + 2) % 8;
      if (this.loop.phaseTimer < this.loop.phaseLength - 8) {
         for(int n = 0; n < lineCount; ++n) {
            String line = (String)GameState.messages.elementAt(n);
            GfxUtil.drawOutlinedText(g, line, 10, n * 15 + 5, 268435455, 0);
         }

         if (charCount > 0) {
            String line = ((String)GameState.messages.elementAt(lineCount)).substring(0, charCount);
            GfxUtil.drawOutlinedText(g, line, 10, lineCount * 15 + 5, 255, 268435455);
         }
      } else {
         for(int n = 0; n < 7; ++n) {
            String line = (String)GameState.messages.elementAt(n);
            GfxUtil.drawOutlinedText(g, line, 10, 5 + n * 15, 268435455, 0);
         }
      }

   }

   /**
    * Grows a rounded box at the bottom for 16 frames, then reveals the level's stage-1 speech in a
    * two-line window. On any other stage the text stays empty.
    */
   void drawDialog(Graphics g) {
      g.setColor(8991757);
      // size grows with phaseTimer and stops at 15. At 0 the box is 8x2 at (60, 112); at 15 it is
      // 128x32 at (0, 97), filling the screen width.
      int size = this.loop.phaseTimer < 16 ? this.loop.phaseTimer : 15;
      g.fillRoundRect((15 - size) * 4, 112 - size, (size + 1) * 8, (size + 1) * 2, 4, 4);
      g.drawImage(this.cornerImages[0], (15 - size) * 4, 112 - size, 20);
      g.drawImage(this.cornerImages[1], (16 + size) * 4 - 4, 112 - size, 20);
      g.drawImage(this.cornerImages[2], (15 - size) * 4, 113 + size / 2, 20);
      g.drawImage(this.cornerImages[3], (16 + size) * 4 - 4, 113 + size / 2, 20);
      String text = "";
      String speaker = "\u4ee3\u53f7\u96f6\uff1a";
      if (GameState.level == 1) {
         if (GameState.stage == 1) {
            text = speaker + "\u4e0a\u6821\uff01\u4e0a\u6821\uff01\uff01\u89c1\u9b3c\uff0c\u8c01\u6539\u4e86\u901a\u8baf\u9891\u7387\uff1f\u5012\u9709\uff0c\u662f\u6b7b\u8def\u4e5f\u53ea\u6709\u8fd9\u4e00\u6761\u4e86\uff0c\u51b2\u5427\uff01\n";
         }
      } else if (GameState.level == 2) {
         if (GameState.stage == 1) {
            text = speaker + "\u8fd9\u4e2a\u6050\u6016\u535a\u58eb\u8fd8\u662f\u6709\u4e24\u628a\u5237\u5b50\u7684\u561b\uff0c\u8fd9\u4e9b\u673a\u5668\u5b9d\u5b9d\u5f53\u67aa\u9776\u5b50\u53ef\u771f\u4e0d\u9519\uff01\u7ee7\u7eed\u51b2\uff0c\u6218\u53cb\u4eec\u5e94\u8be5\u4e5f\u5728\u8fd9\u4e2a\u65b9\u5411\u4e0a\uff01\n";
         }
      } else if (GameState.level == 3) {
         if (GameState.stage == 1) {
            text = speaker + "\u4e3a\u4ec0\u4e48\u5f17\u5170\u514b\u4e0a\u6821\u5230\u73b0\u5728\u8fd8\u4e0d\u8ddf\u6211\u8054\u7cfb\uff1f\u9664\u4e86\u4ed6\uff0c\u8fd8\u6709\u8c01\u80fd\u4fee\u6539\u901a\u8baf\u9891\u7387\u5462...\n";
         }
      } else if (GameState.level == 4) {
         if (GameState.stage == 1) {
            text = speaker + "\u5c45\u9c81\u58eb\u5e94\u8be5\u4e0d\u8fdc\u4e86\uff0c\u53ef\u662f\u4e3a\u4ec0\u4e48\u8fde\u4e00\u4e2a\u6218\u53cb\u90fd\u8054\u7cfb\u4e0d\u4e0a\uff1f\u96be\u9053...\u54fc\uff0c\u8c41\u51fa\u53bb\u4e86\uff0c\u518d\u5371\u9669\u4e5f\u8981\u5f04\u660e\u767d\uff01\n";
         }
      } else if (GameState.level == 5) {
         if (GameState.stage == 1) {
            text = speaker + "\u8fd9\u4e00\u8def\u7684\u654c\u4eba\u600e\u4e48\u8001\u773c\u719f...\u554a\uff0c\u60f3\u8d77\u6765\u4e86\uff0c\u90a3\u5929\u8bef\u95ef\u4e0a\u6821\u623f\u95f4\u770b\u5230\u7684\u8bbe\u8ba1\u56fe\u7a3f\uff01\u9f9f\u513f\u5b50\uff0c\u6765\u4e0d\u53ca\u60f3\u4e86\uff0c\u80fd\u6d3b\u547d\u518d\u8bf4\uff01\n";
         }
      }

      if (this.loop.phaseTimer > 16) {
         int speed = GameState.normalTextSpeed ? 3 : 2;
         // phaseLength is rewritten every frame so the phase lasts 16 frames plus one reveal step
         // per character after the first.
         this.loop.phaseLength = 16 + (text.length() - 1) * speed;
         Vector lines = GfxUtil.wrapText(text, 100, 26);
         // Same 8-characters-per-line count as drawHelpText. At speed 3 and phaseTimer 46, 10
         // characters are out, giving lineIndex 1 and charCount 2.
         int lineIndex = (this.loop.phaseTimer - 16) / speed / 8;
         int charCount = (this.loop.phaseTimer - 16) / speed % 8;
         int lastCharCount = (text.length() - 1) % 8;
         String line;
         if (lineIndex > 0) {
            // Before the last wrapped line, the previous line is shown whole above the partly
            // revealed current one. On the last line, lastCharCount caps the reveal and a
            // different text colour is used.
            if (lineIndex + 1 < lines.size()) {
               line = (String)lines.elementAt(lineIndex - 1);
               GfxUtil.drawOutlinedText(g, line, 10, 100, 0, 268435455);
               line = ((String)lines.elementAt(lineIndex)).substring(0, charCount);
               GfxUtil.drawOutlinedText(g, line, 10, 113, 0, 268435455);
            } else {
               line = (String)lines.elementAt(lineIndex - 1);
               GfxUtil.drawOutlinedText(g, line, 10, 100, 0, 16777215);
               line = ((String)lines.elementAt(lineIndex)).substring(0, lastCharCount);
               GfxUtil.drawOutlinedText(g, line, 10, 113, 0, 16777215);
            }
         } else {
            // During the first line only its own prefix is shown, at y 100.
            line = ((String)lines.elementAt(0)).substring(0, charCount);
            GfxUtil.drawOutlinedText(g, line, 10, 100, 0, 268435455);
         }
      }

   }

   /**
    * Draws the scrolling play field in depth order. It gathers one row per visible object into
    * order, spawns items from tiles of type 12 and below as they come near, sorts the rows, then
    * draws each row through the method for its kind. Because count is pre-incremented, rows start
    * at 1 and at most 99 objects fit in one frame.
    */
   void drawScene(Graphics g, int offset) {
      int step = 1;
      // Columns are 32 pixels wide, two per 64 pixels. Any offset above -64 starts at column 1. At
      // the right clamp with maxScore 400, it starts at (6 + 1) * 2 - 6 = 8. Elsewhere an offset
      // of -150 gives 150 / 64 * 2 = 4. Eight columns are scanned from there, capped at the grid's
      // last column.
      int firstColumn = Math.max(0, offset > -64 ? 1 : (offset == 128 - GameState.maxScore ? (GameState.maxScore / 64 + 1) * 2 - 6 : -offset / 64 * 2));
      int lastColumn = Math.min(this.cells.length - 1, firstColumn + 7);
      // each entry: [0] = sort depth, [1] = actor index or negative list key
      int[][] order = new int[100][2];
      int count = 0;
      Rect[] smallRects = new Rect[]{new Rect(0, 0, 12, 12)};

      for(int layer = 1; layer < 5; ++layer) {
         for(int column = firstColumn; column <= lastColumn; ++column) {
            Vector cell = this.cells[column][layer];
            int cellSize = cell.size();

            for(int n = 0; n < cellSize; ++n) {
               int actorIndex = ((IntValue)cell.elementAt(n)).value;
               Tile tile = (Tile)this.actors.elementAt(actorIndex);
               int type = tile.imageId;
               if (type != -1) {
                  if (type > 12) {
                     // Types 13 to 18 use a 12x12 box. For 19 and up, type 23 picks frameRects[(23
                     // - 19) / 3] = set 1, slot (4 % 3) = 1. The depth key is the box bottom minus
                     // 5.
                     int rectIndex = type < 19 ? 0 : (type - 18 - 1) % 3;
                     Rect[] rects = type < 19 ? smallRects : GameState.frameRects[(type - 18 - 1) / 3];
                     int screenX = tile.x + offset;
                     if (screenX + rects[rectIndex].width > -1 && screenX < 129) {
                        ++count;
                        order[count][1] = actorIndex;
                        order[count][0] = tile.y + rects[rectIndex].height - 5;
                     }
                  } else {
                     int screenX = tile.x + offset;
                     // Spawn tiles are handled once their left edge is between -36 and 135,
                     // slightly wider than the screen, so they appear before they scroll into
                     // view.
                     if (screenX + 30 > -6 && screenX < 135) {
                        if (type == 12) {
                           GameState.queue.addElement(tile);
                           GameState.effects.addElement(new Actor(tile.x, tile.y, 0, 0, 0, 0, 8));
                           // Setting imageId to -1 marks the tile as consumed. The type check above
                           // then skips it on every later frame, so it is queued only once.
                           tile.imageId = -1;
                        } else if (tile.imageId != -5) {
                           // Types 12 and -5 never reach this branch. The sixth argument is 60,
                           // 70, 80 or 90 at random for tile types below 9, then 364, 546 and 648
                           // for 9, 10 and 11, and 100 otherwise. The item type is imageId - 4, so
                           // tile 7 becomes item type 3.
                           GameState.items.addElement(new Actor(tile.x, tile.y, 1, 1, 0, tile.imageId < 9 ? (GfxUtil.randomInt(4) + 6) * 10 : (tile.imageId == 9 ? 364 : (tile.imageId == 10 ? 546 : (tile.imageId == 11 ? 648 : 100))), tile.imageId - 4));
                           // Removing the entry and stepping n and cellSize back keeps the loop on
                           // the entry that slid into this index, and means each tile spawns only
                           // once.
                           cell.removeElementAt(n);
                           GameState.stageCleared = false;
                           if (tile.imageId == 10) {
                              ++GameState.nullCounter;
                           }

                           --n;
                           --cellSize;
                           // The scroll limit only grows while earlier spawned items live, with a
                           // floor of 168. The camera clamp in drawMap and drawContinue reads it.
                           GameState.maxScore = Math.max(GameState.items.size() > 1 ? GameState.maxScore : 168, tile.x + 32);
                        }
                     }
                  }
               }
            }
         }
      }

      Vector sprites = GameState.sprites;
      Vector tiles = GameState.tiles;
      int spriteCount = sprites.size();

      // FrameData of type 2 is always added, while other types are added only when inside the
      // screen. Type 2 is the beam, which can reach on screen from an off-screen origin. Sprites
      // take depth y + 13, tiles y + 14, the player posY + 20 and effects posY + 18.
      for(int n = 0; n < spriteCount; ++n) {
         FrameData data = (FrameData)sprites.elementAt(n);
         if (data.type != 2) {
            if (data.x + offset + 9 > -1 && data.x + offset <= 128) {
               ++count;
               // Keys encode the list and index. Items are -1 to -999, sprites -1001 to -1999,
               // tiles -2001 to -2999, effects -3001 and below, and the player -10000.
               // Non-negative keys are indexes into actors.
               order[count][1] = -(1001 + n);
               order[count][0] = data.y + 13;
            }
         } else {
            ++count;
            order[count][1] = -(1001 + n);
            order[count][0] = data.y + 13;
         }
      }

      int tileCount = tiles.size();

      for(int n = 0; n < tileCount; ++n) {
         FrameData data = (FrameData)tiles.elementAt(n);
         if (data.type != 2) {
            if (data.x + offset + 9 > -1 && data.x + offset <= 128) {
               ++count;
               order[count][1] = -(2001 + n);
               order[count][0] = data.y + 14;
            }
         } else {
            ++count;
            order[count][1] = -(2001 + n);
            order[count][0] = data.y + 14;
         }
      }

      ++count;
      order[count][1] = -10000;
      order[count][0] = this.player.posY + 20;
      Vector items = GameState.items;
      int itemCount = items.size();
      // Depth offset by item type 0 to 7, and 8 for any negative type. An item of type 7 at posY
      // 50 sorts at 80.
      int[] depthOffsets = new int[]{16, 20, 20, 18, 20, 25, 25, 30, 20};

      for(int n = 0; n < itemCount; ++n) {
         Actor item = (Actor)items.elementAt(n);
         int depthIndex = item.type < 0 ? 8 : item.type;
         if (item.posX + 24 + offset >= 0 && item.posX + offset <= 128) {
            ++count;
            order[count][1] = -(n + 1);
            order[count][0] = item.posY + depthOffsets[depthIndex];
         }
      }

      Vector effects = GameState.effects;
      int effectCount = effects.size();

      for(int n = 0; n < effectCount; ++n) {
         Actor effect = (Actor)effects.elementAt(n);
         if (effect.posX + 24 + offset >= 0 && effect.posX + offset <= 128) {
            ++count;
            order[count][1] = -(n + 3001);
            order[count][0] = effect.posY + 18;
         }
      }

      // The collected rows and their count go to GfxUtil.sortRows. The loop below then draws them
      // in the resulting order from row 1.
      GfxUtil.sortRows(order, count);

      for(int n = 1; n <= count; ++n) {
         int key = order[n][1];
         if (key == -10000) {
            this.drawPlayer(g, offset);
         } else if (key > -1) {
            Tile tile = (Tile)this.actors.elementAt(order[n][1]);
            if (tile.imageId > 18) {
               // Turrets draw from the level's three turret slices by (imageId - 19) % 3. Tiles 13
               // to 18 map to enemyImages 1 to 6.
               g.drawImage(this.turretImages[(tile.imageId - 18 - 1) % 3], tile.x + offset, tile.y, 20);
            } else if (tile.imageId > 12) {
               g.drawImage(this.enemyImages[tile.imageId - 11 - 1], tile.x + offset, tile.y, 20);
            }
         } else if (key > -1000) {
            this.drawSprite(g, offset, (Actor)items.elementAt(-(key + 1)));
         } else if (key > -2000) {
            this.drawEffect(g, (FrameData)sprites.elementAt(-(key + 1001)), offset);
         } else if (key > -3000) {
            this.drawEffect(g, (FrameData)tiles.elementAt(-(key + 2001)), offset);
         } else {
            this.drawSprite(g, offset, (Actor)effects.elementAt(-(key + 3001)));
         }
      }

   }

   /**
    * Play view: camera offset, then background, then depth-sorted scene, then HUD. The HUD comes
    * last so it stays on top.
    */
   void drawMap(Graphics g) {
      byte minOffset = 0;
      // The offset keeps the player 40 pixels from the left edge, clamped between 128 - maxScore
      // and 0. With posX 100 and maxScore 168, 40 - 100 = -60 is below -40, so the offset becomes
      // -40.
      int offset = 40 - this.player.posX > 0 ? minOffset : (40 - this.player.posX < 128 - GameState.maxScore ? 128 - GameState.maxScore : 40 - this.player.posX);
      this.drawTiles(g, offset);
      this.drawScene(g, offset);
      this.drawHud(g);
   }

   /**
    * Resets the phase and loads the art or text the new gameMode needs. Phase lengths are 36 for
    * the title, 20 for the splash, 32 for loading, 48 for the main menu and 32 otherwise; story
    * mode 100 sets its own.
    */
   void loadScreen() {
      this.loop.phaseTimer = 0;
      this.loop.phaseLength = GameState.gameMode == -3 ? 36 : (GameState.gameMode == -2 ? 20 : (GameState.gameMode == -1 ? 32 : (GameState.gameMode == 0 ? 48 : 32)));
      if (GameState.gameMode == -3) {
         this.titleImage = GfxUtil.loadPackedImage("m", "/l");
         Image[] strip = new Image[1];
         // The strip array is reused. Both four-letter rows are copied out into their own arrays
         // before the final cut overwrites strip[0] with the 96x61 logo, which then becomes
         // menuImages[2].
         GfxUtil.stripFrames(this.titleImage, new Rect(0, 61, 44, 13), strip, true);
         Image[] firstLetters = new Image[4];
         GfxUtil.stripFrames(strip[0], new Rect(0, 0, 11, 13), firstLetters, true);
         GfxUtil.stripFrames(this.titleImage, new Rect(52, 61, 44, 13), strip, true);
         Image[] secondLetters = new Image[4];
         GfxUtil.stripFrames(strip[0], new Rect(0, 0, 11, 13), secondLetters, true);
         GfxUtil.stripFrames(this.titleImage, new Rect(0, 0, 96, 61), strip, true);
         this.menuImages = new Image[][]{firstLetters, secondLetters, strip};
      } else if (GameState.gameMode == -2) {
         this.titleImage = GfxUtil.loadPackedImage("n", "/l");
         // The title's letter frames are dropped before the collection, since the splash needs
         // only its one image.
         this.menuImages = null;
         System.gc();
      } else if (GameState.gameMode == -1) {
         this.titleImage = GfxUtil.loadPackedImage("c", "/l");
         this.tempImage = GfxUtil.loadPackedImage("f", "/l");
         this.letterImages = new Image[7];
         // The 8x9 frames are cut from the scratch sheet, which stays referenced in tempImage
         // until loadImages clears it.
         GfxUtil.stripFrames(this.tempImage, new Rect(0, 0, 8, 9), this.letterImages, true);
         this.planeImage = GfxUtil.loadPackedImage("sc", "/l");
      } else if (GameState.gameMode == 0) {
         // The loading-screen art is dropped as the main menu's images replace it.
         this.planeImage = null;
         this.letterImages = null;
         this.titleImage = GfxUtil.loadPackedImage("l", "/l");
         this.menuImages = new Image[2][];
         this.menuImages[0] = new Image[1];
         this.menuImages[1] = new Image[4];
         this.tempImage = GfxUtil.loadPackedImage("lb", "/l");
         GfxUtil.stripFrames(this.tempImage, new Rect(0, 0, 92, 30), this.menuImages[0], true);
         this.tempImage = GfxUtil.loadPackedImage("ls", "/l");
         GfxUtil.stripFrames(this.tempImage, new Rect(0, 0, 21, 10), this.menuImages[1], true);
         this.selectorImage = GfxUtil.loadPackedImage("cp", "/l");
      } else if (GameState.gameMode == 3 || GameState.gameMode == 4 || GameState.gameMode == 2 || GameState.gameMode == 22 || GameState.gameMode == 23 || GameState.gameMode == 24) {
         GameState.messages = new Vector();
         // Modes 3 and 23 get the controls and story text, while modes 2, 4, 22 and 24 get the
         // other list. drawHelpScreen scrolls four lines at a time through whichever list is
         // built.
         if (GameState.gameMode != 3 && GameState.gameMode != 23) {
            GameState.messages.addElement(new String("毫不迟疑，加入“热"));
            GameState.messages.addElement(new String("玩部落”，即刻获赠"));
            GameState.messages.addElement(new String("新热力最火游戏！"));
            GameState.messages.addElement(new String("还可以每月抢游戏"));
            GameState.messages.addElement(new String("手机，更可能全年"));
            GameState.messages.addElement(new String("玩免费游戏哦！详"));
            GameState.messages.addElement(new String("见："));
            GameState.messages.addElement(new String("手机网址："));
            GameState.messages.addElement(new String("play.gamestudio.example"));
            GameState.messages.addElement(new String("互联网站："));
            GameState.messages.addElement(new String("play.gamestudio.example"));
            GameState.messages.addElement(new String("最劲精品推介"));
            GameState.messages.addElement(new String("王牌小兵系列："));
            GameState.messages.addElement(new String("《正义之矛》"));
            GameState.messages.addElement(new String("《3 D坦克大战》"));
            GameState.messages.addElement(new String("《3 D机甲特勤》"));
            GameState.messages.addElement(new String("《3 D特种精英》"));
            GameState.messages.addElement(new String("《火星任务》"));
            GameState.messages.addElement(new String("《敌后武工队》"));
            GameState.messages.addElement(new String("《王牌小兵》"));
            GameState.messages.addElement(new String("坏企鹅系列："));
            GameState.messages.addElement(new String("《3 D光子隧道》"));
            GameState.messages.addElement(new String("《泰坦尼克》"));
            GameState.messages.addElement(new String("《极地运动家》"));
            GameState.messages.addElement(new String("《太空骇客》"));
            GameState.messages.addElement(new String("《炼狱魔龙》"));
            GameState.messages.addElement(new String("《冰岛惊魂》"));
            GameState.messages.addElement(new String("《坏企鹅》"));
            GameState.messages.addElement(new String("《坏企鹅II》"));
            GameState.messages.addElement(new String("西游三部曲："));
            GameState.messages.addElement(new String("《悟空传》"));
            GameState.messages.addElement(new String("双人对战："));
            GameState.messages.addElement(new String("《楚汉争霸》"));
            GameState.messages.addElement(new String("十三姨探案系列："));
            GameState.messages.addElement(new String("《孤岛迷案》"));
            GameState.messages.addElement(new String("角色扮演："));
            GameState.messages.addElement(new String("《魔龙传奇》"));
            GameState.messages.addElement(new String("恶搞动作游戏："));
            GameState.messages.addElement(new String("《魔兔之月》"));
            GameState.messages.addElement(new String(""));
            GameState.messages.addElement(new String("尽在梦网百宝箱："));
            GameState.messages.addElement(new String("Wap地址："));
            GameState.messages.addElement(new String("mbox.monternet"));
            GameState.messages.addElement(new String(".com"));
            GameState.messages.addElement(new String("Web地址："));
            GameState.messages.addElement(new String("www.monternet"));
            GameState.messages.addElement(new String(".com"));
         } else {
            GameState.messages.addElement(new String("操作： "));
            GameState.messages.addElement(new String("上：2或方向键上 "));
            GameState.messages.addElement(new String("下：8或方向键下 "));
            GameState.messages.addElement(new String("左：4或方向键左 "));
            GameState.messages.addElement(new String("右：6或方向键右 "));
            GameState.messages.addElement(new String("攻击：5 "));
            GameState.messages.addElement(new String("滑行：3 "));
            GameState.messages.addElement(new String("特殊攻击：9"));
            GameState.messages.addElement(new String("\t\t上世纪末，恐"));
            GameState.messages.addElement(new String("怖浪潮席卷全球。"));
            GameState.messages.addElement(new String("联合国秘密决议要"));
            GameState.messages.addElement(new String("求各国选派顶尖战"));
            GameState.messages.addElement(new String("士，组成绝密别动"));
            GameState.messages.addElement(new String("队，打击恐怖活动"));
            GameState.messages.addElement(new String("。"));
            GameState.messages.addElement(new String("\t    别动队员个个"));
            GameState.messages.addElement(new String("自视甚高，尤其总"));
            GameState.messages.addElement(new String("对中国军人冷嘲热"));
            GameState.messages.addElement(new String("讽。但二十天集训"));
            GameState.messages.addElement(new String("后，总分榜前十名"));
            GameState.messages.addElement(new String("中，却有七个中国"));
            GameState.messages.addElement(new String("特种兵，包括最牛"));
            GameState.messages.addElement(new String("气的第一名！按条"));
            GameState.messages.addElement(new String("例，第一名将获得"));
            GameState.messages.addElement(new String("殊荣：代号零！中"));
            GameState.messages.addElement(new String("国人夺走了它！"));
            GameState.messages.addElement(new String("\t    紧接着，别动"));
            GameState.messages.addElement(new String("队收到了代号  “正"));
            GameState.messages.addElement(new String("义之矛”  的行动指"));
            GameState.messages.addElement(new String("令，粉碎新科恐怖"));
            GameState.messages.addElement(new String("大亨居鲁士博士策"));
            GameState.messages.addElement(new String("划的，暗号  “撒旦"));
            GameState.messages.addElement(new String("盾牌”  的惊天袭击"));
            GameState.messages.addElement(new String("。"));
            GameState.messages.addElement(new String("\t    然而，行动刚"));
            GameState.messages.addElement(new String("开始，   “代号零”   "));
            GameState.messages.addElement(new String("就失去了和行动总"));
            GameState.messages.addElement(new String("指挥，美军弗兰克"));
            GameState.messages.addElement(new String("上校的联系。"));
            GameState.messages.addElement(new String("服务电话："));
            GameState.messages.addElement(new String("0100-5550123"));
            GameState.messages.addElement(new String("013000000000"));
            GameState.messages.addElement(new String("服务邮箱："));
            GameState.messages.addElement(new String("service@gamestudio"));
            GameState.messages.addElement(new String(".example"));
         }

         this.scrollBarImages = new Image[15];
         Image[] strip = new Image[1];
         Image[] pair = new Image[2];
         GfxUtil.loadStripFrames("sh", "/l", new Rect(0, 0, 100, 4), pair, false);
         this.scrollBarImages[1] = pair[0];
         this.scrollBarImages[2] = pair[1];
         GfxUtil.loadStripFrames("sv", "/l", new Rect(0, 0, 4, 70), pair, true);
         this.scrollBarImages[3] = pair[0];
         this.scrollBarImages[4] = pair[1];
         GfxUtil.loadStripFrames("s", "/l", new Rect(35, 0, 20, 6), strip, true);
         GfxUtil.stripFrames(strip[0], new Rect(0, 0, 10, 6), pair, true);
         this.scrollBarImages[5] = pair[0];
         this.scrollBarImages[6] = pair[1];
         GfxUtil.loadStripFrames("s", "/l", new Rect(35, 6, 20, 6), strip, true);
         GfxUtil.stripFrames(strip[0], new Rect(0, 0, 10, 6), pair, true);
         this.scrollBarImages[7] = pair[0];
         this.scrollBarImages[8] = pair[1];
         // The 11x11 corner piece goes in slot 0. drawBackground draws it at all four panel
         // corners.
         GfxUtil.loadStripFrames("s", "/l", new Rect(0, 0, 11, 11), strip, true);
         this.scrollBarImages[0] = strip[0];
         // Only the options modes need slots 9 to 14. Help modes leave them null.
         if (GameState.gameMode == 2 || GameState.gameMode == 22) {
            GfxUtil.loadStripFrames("s", "/l", new Rect(11, 0, 8, 8), strip, true);
            GfxUtil.stripFrames(strip[0], new Rect(0, 0, 4, 8), pair, true);
            this.scrollBarImages[9] = pair[0];
            this.scrollBarImages[10] = pair[1];
            GfxUtil.loadStripFrames("s", "/l", new Rect(19, 0, 16, 4), strip, true);
            GfxUtil.stripFrames(strip[0], new Rect(0, 0, 8, 4), pair, true);
            this.scrollBarImages[11] = pair[0];
            this.scrollBarImages[12] = pair[1];
            GfxUtil.loadStripFrames("s", "/l", new Rect(19, 4, 16, 8), strip, true);
            GfxUtil.stripFrames(strip[0], new Rect(0, 0, 8, 8), pair, true);
            this.scrollBarImages[13] = pair[0];
            this.scrollBarImages[14] = pair[1];
         }
      } else if (GameState.gameMode == 100) {
         String story = "李奥：弗兰克，不管是不是你出卖了我，顺着你这根藤，我就能摸到那个瓜！别动队我是回不去了，但我一定会弄个水落石出，你等着！\n";
         // The story is wrapped into lines for drawHelpText, which reveals them at 8 characters
         // per line.
         GameState.messages = GfxUtil.wrapText(story, 100, 75);
         // The reveal length scales with the story length, doubled at the normal text speed.
         this.loop.phaseLength = story.length() * (GameState.normalTextSpeed ? 2 : 1) + 8;
         this.loop.phaseTimer = 0;
      }

   }

   /**
    * Prerenders every menu and option label once, each into a DirectUtils image created with ARGB
    * 0 (fully transparent), so menus only blit images. Digits and choice words are drawn twice,
    * once with each outline colour, so drawOptionRow can swap between the normal and highlighted
    * version by index.
    */
   void loadTextImages() {
      String[] menuLabels = new String[]{"开始游戏", "游戏设置", "游戏帮助", "寻宝行动", "退出游戏"};
      String[] optionLabels = new String[]{"关卡选择", "难度选择", "文字速度"};
      String[] numberLabels = new String[]{"1", "2", "3", "4", "5", "6"};
      String[] choiceLabels = new String[]{"确定", "返回", "简单", "困难", "标准", "快速"};
      this.labelImages = new Image[35];

      int n;
      for(n = 0; n < 5; ++n) {
         // Menu labels are 60x14 and fill slots 0 to 4, indexed later by GameState.nextId.
         this.labelImages[n] = DirectUtils.createImage(60, 14, 0);
         Graphics graphics = this.labelImages[n].getGraphics();
         graphics.setFont(GameState.textFont);
         GfxUtil.drawOutlinedText(graphics, menuLabels[n], 0, 0, 10296064, 16777215);
      }

      for(n = 0; n < 3; ++n) {
         this.labelImages[n + 5] = DirectUtils.createImage(60, 14, 0);
         Graphics graphics = this.labelImages[n + 5].getGraphics();
         graphics.setFont(GameState.textFont);
         GfxUtil.drawOutlinedText(graphics, optionLabels[n], 0, 0, 0, 16777215);
      }

      for(n = 0; n < 6; ++n) {
         // The normal digit goes to slot n + 8 and the highlighted one to slot n + 14, so digit 3
         // sits at 10 and 16.
         this.labelImages[n + 8] = DirectUtils.createImage(12, 14, 0);
         Graphics graphics = this.labelImages[n + 8].getGraphics();
         graphics.setFont(GameState.textFont);
         GfxUtil.drawOutlinedText(graphics, numberLabels[n], 0, 0, 0, 10526880);
         this.labelImages[n + 14] = DirectUtils.createImage(12, 14, 0);
         Graphics selectedGraphics = this.labelImages[n + 14].getGraphics();
         selectedGraphics.setFont(GameState.textFont);
         GfxUtil.drawOutlinedText(selectedGraphics, numberLabels[n], 0, 0, 0, 16777215);
      }

      for(n = 0; n < 6; ++n) {
         // Choice words are 30x14, with normal ones at n + 20 and highlighted ones at n + 26.
         this.labelImages[n + 20] = DirectUtils.createImage(30, 14, 0);
         Graphics graphics = this.labelImages[n + 20].getGraphics();
         graphics.setFont(GameState.textFont);
         GfxUtil.drawOutlinedText(graphics, choiceLabels[n], 0, 0, 0, 10526880);
         this.labelImages[n + 26] = DirectUtils.createImage(30, 14, 0);
         graphics = this.labelImages[n + 26].getGraphics();
         graphics.setFont(GameState.textFont);
         GfxUtil.drawOutlinedText(graphics, choiceLabels[n], 0, 0, 0, 16777215);
      }

   }

   /**
    * Draws the logo, then reveals a 14-pixel band of the title sheet 3 pixels wider each frame.
    * The band is 30 pixels at phaseTimer 10 and reaches the full 96 at frame 32, where the second
    * branch takes over with no jump.
    */
   void drawTitleMenu(Graphics g) {
      GfxUtil.fillRect(g, new Rect(0, 0, 128, 128), 268435455);
      g.drawImage(this.menuImages[2][0], 16, 27, 20);
      if (this.loop.phaseTimer < 32) {
         GfxUtil.drawImageInClip(g, this.titleImage, 16, 90, new Rect(0, 60, this.loop.phaseTimer * 3, 14));
      } else {
         GfxUtil.drawImageInClip(g, this.titleImage, 16, 90, new Rect(0, 60, 96, 14));
      }

   }

   void drawSplash(Graphics g) {
      GfxUtil.fillRect(g, new Rect(0, 0, 128, 128), -1);
      g.drawImage(this.titleImage, 41, 39, 20);
   }

   /**
    * For 13 frames the title drops along the titleY easing table to y 37. It then stays there
    * while the 7 letter frames cycle and the plane image appears. At timer 20, letter (20 - 12) %
    * 7 = 1 is shown.
    */
   void drawLoading(Graphics g) {
      GfxUtil.fillRect(g, new Rect(0, 0, 128, 128), 14474460);
      int[] titleY = new int[]{1, 8, 15, 21, 24, 27, 30, 32, 33, 34, 35, 36, 37};
      int timer = this.loop.phaseTimer;
      if (timer < 13) {
         g.drawImage(this.titleImage, 14, titleY[timer], 20);
      } else {
         g.drawImage(this.titleImage, 14, titleY[12], 20);
         g.drawImage(this.letterImages[(timer - 12) % 7], 67, 41, 20);
         g.drawImage(this.planeImage, 26, 120, 20);
      }

   }

   /**
    * The title slides down along the 22-entry offsets table while the banner, arrows and label
    * move up by half as much. At timer 0 the banner sits at 97 + 31 = 128, just below the screen;
    * at the end it settles at 97 - 10 = 87. The next 7 frames nudge the arrow on the side that
    * loadState names.
    */
   void drawMainMenu(Graphics g, boolean enter) {
      g.drawImage(this.skyImage, 0, 0, 20);
      g.drawImage(this.skyImage, 64, 0, 20);
      int[] offsets = new int[]{-62, -52, -42, -34, -27, -20, -14, -8, -2, 2, 6, 10, 13, 16, 19, 20, 21, 19, 23, 20, 22, 21};
      int length = offsets.length;
      int timer = this.loop.phaseTimer;
      String[] menuLabels = new String[]{"开始游戏", "游戏设置", "游戏帮助", "寻宝行动", "退出游戏"};
      if (timer < length) {
         g.drawImage(this.titleImage, 1, offsets[timer], 20);
         g.drawImage(this.menuImages[0][0], 18, 97 - offsets[timer] / 2, 20);
         g.drawImage(this.menuImages[1][0], 13, 114 - offsets[timer] / 2, 20);
         g.drawImage(this.menuImages[1][3], 94, 114 - offsets[timer] / 2, 20);
         GfxUtil.drawOutlinedText(g, menuLabels[GameState.nextId], 39, 109 - offsets[timer] / 2, 10296064, 16777215);
         g.drawImage(this.selectorImage, 22, 127 - offsets[timer] / 2, 20);
      } else if (timer < length + 7) {
         int step = timer - length;
         g.drawImage(this.titleImage, 1, offsets[length - 1], 20);
         g.drawImage(this.menuImages[0][0], 18, 97 - offsets[length - 1] / 2, 20);
         // shift runs 0, 1, 2, 3, 2, 1, 0 over the seven frames, pushing the arrow out and back.
         int shift = step < 4 ? step : 6 - step;
         // loadState -1 moves and swaps the left arrow, and 1 does the same for the right one. Any
         // other value leaves both at rest.
         if (GameState.loadState == -1) {
            g.drawImage(this.menuImages[1][1], 13 - shift, 114 - offsets[length - 1] / 2, 20);
         } else {
            g.drawImage(this.menuImages[1][0], 13, 114 - offsets[length - 1] / 2, 20);
         }

         if (GameState.loadState == 1) {
            g.drawImage(this.menuImages[1][2], 94 + shift, 114 - offsets[length - 1] / 2, 20);
         } else {
            g.drawImage(this.menuImages[1][3], 94, 114 - offsets[length - 1] / 2, 20);
         }

         GfxUtil.drawOutlinedText(g, menuLabels[GameState.nextId], 39, 109 - offsets[length - 1] / 2, 10296064, 16777215);
         g.drawImage(this.selectorImage, 22, 127 - offsets[length - 1] / 2, 20);
      } else {
         g.drawImage(this.titleImage, 1, offsets[length - 1], 20);
         g.drawImage(this.menuImages[0][0], 18, 97 - offsets[length - 1] / 2, 20);
         g.drawImage(this.menuImages[1][GameState.loadState == -1 ? 1 : 0], 13, 114 - offsets[length - 1] / 2, 20);
         g.drawImage(this.menuImages[1][GameState.loadState == 1 ? 2 : 3], 94, 114 - offsets[length - 1] / 2, 20);
         GfxUtil.drawOutlinedText(g, menuLabels[GameState.nextId], 39, 109 - offsets[length - 1] / 2, 10296064, 16777215);
         g.drawImage(this.selectorImage, 22, 127 - offsets[length - 1] / 2, 20);
      }

   }

   /**
    * Fills the 64x128 sky with 13 colour bands. Their heights, 7 + 6 + 37 + 4 + 2 + 21 + 3 + 2 + 7
    * + 6 + 10 + 9 + 14, add up to exactly the 128-pixel height.
    */
   void createShadow() {
      this.skyImage = Image.createImage(64, 128);
      GfxUtil.drawColorBands(this.skyImage.getGraphics(), new int[]{8915712, 10030336, 11079168, 11996928, 11079168, 11996928, 11079168, 11996928, 11079168, 10358016, 9374720, 8260096, 7801344}, new int[]{7, 6, 37, 4, 2, 21, 3, 2, 7, 6, 10, 9, 14});
   }

   void drawHelpScreen(Graphics g, boolean enter) {
      int[] offsets = new int[]{-62, -52, -42, -34, -27, -20, -14, -8, -2, 2, 6, 10, 13, 16, 19, 20, 21, 19, 23, 20, 22, 21};
      int length = offsets.length;
      // Entering walks the offsets table backwards, from index 21 (offset 21) to index 0 (offset
      // -62), moving the panel up to y 53. Leaving walks it forwards. After 22 frames the index
      // stays at its end value.
      int index = this.loop.phaseTimer < length ? (enter ? length - this.loop.phaseTimer - 1 : this.loop.phaseTimer) : (enter ? 0 : 21);
      this.drawBackground(g, offsets, index);
      g.setColor(-1);

      // Shows four lines starting at pauseCount, 15 pixels apart, and skips any below the screen.
      // messages must hold at least pauseCount + 4 lines.
      for(int n = GameState.pauseCount; n < GameState.pauseCount + 4; ++n) {
         int lineY = 115 + offsets[index] + (n - GameState.pauseCount) * 15;
         if (lineY < 128) {
            g.drawString((String)GameState.messages.elementAt(n), 15, lineY, 20);
         }
      }

      // After the slide-in, the blinking marks show which way the list can scroll. At the top only
      // the bottom mark shows, at the last page only the top mark, and in between both. A
      // pauseCount of -1 hides them.
      if (this.loop.phaseTimer > 22 && enter && GameState.pauseCount != -1) {
         if (GameState.pauseCount == 0) {
            g.drawImage(this.scrollBarImages[this.loop.tick / 2 % 2 + 7], 59, 120, 20);
         } else if (GameState.pauseCount == GameState.messages.size() - 4) {
            g.drawImage(this.scrollBarImages[this.loop.tick / 2 % 2 + 5], 59, 42, 20);
         } else {
            g.drawImage(this.scrollBarImages[this.loop.tick / 2 % 2 + 5], 59, 42, 20);
            g.drawImage(this.scrollBarImages[this.loop.tick / 2 % 2 + 7], 59, 120, 20);
         }
      }

      // Slot 27 is the highlighted second choice word, and it follows the panel as it slides.
      g.drawImage(this.labelImages[27], 100, 172 + offsets[index], 20);
   }

   /**
    * Draws the shared menu backdrop: sky, title, banner with the current menu label, and a
    * two-tone panel framed by scroll-bar edges and corners. Every y is shifted by offsets[index],
    * so the panel and title slide together.
    */
   void drawBackground(Graphics g, int[] offsets, int index) {
      g.drawImage(this.skyImage, 0, 0, 20);
      g.drawImage(this.skyImage, 64, 0, 20);
      g.drawImage(this.titleImage, 1, offsets[index], 20);
      g.drawImage(this.menuImages[0][0], 18, 67 - 1 + offsets[index], 20);
      g.drawImage(this.labelImages[GameState.nextId], 39, 80 - 1 + offsets[index], 20);
      g.setColor(10631168);
      g.fillRect(8, 108 - 1 + offsets[index], 120 - 1, 77 - 1);
      g.setColor(9633792);
      g.fillRect(9, 108 + offsets[index], 118 - 1, 75 - 1);
      g.drawImage(this.scrollBarImages[1], 15 - 1, 108 - 1 + offsets[index], 20);
      g.drawImage(this.scrollBarImages[2], 15 - 1, 183 - 1 + offsets[index], 20);
      g.drawImage(this.scrollBarImages[3], 4 + 1, 112 - 1 + offsets[index], 20);
      g.drawImage(this.scrollBarImages[4], 119 - 1, 111 - 1 + offsets[index], 20);
      g.drawImage(this.scrollBarImages[0], 3 + 1, 108 - 1 + offsets[index], 20);
      g.drawImage(this.scrollBarImages[0], 113 - 1, 108 - 1 + offsets[index], 20);
      g.drawImage(this.scrollBarImages[0], 3 + 1, 179 - 1 + offsets[index], 20);
      g.drawImage(this.scrollBarImages[0], 113 - 1, 179 - 1 + offsets[index], 20);
   }

   /**
    * Draws two of the three option rows inside the sliding panel. pending is the focused row, and
    * its box gets the lighter fill.
    */
   void drawOptions(Graphics g, boolean enter) {
      int[] offsets = new int[]{-62, -52, -42, -34, -27, -20, -14, -8, -2, 2, 6, 10, 13, 16, 19, 20, 21, 19, 23, 20, 22, 21};
      int length = offsets.length;
      int index = this.loop.phaseTimer < length ? (enter ? length - this.loop.phaseTimer - 1 : this.loop.phaseTimer) : (enter ? 0 : 21);
      this.drawBackground(g, offsets, index);
      if (GameState.pending == 0) {
         g.setColor(15613184);
      } else {
         g.setColor(12328960);
      }

      // Rows 0 and 1 blink the mark at the bottom; row 2 blinks it near the top, since that row is
      // reached by scrolling down.
      if (GameState.pending != 0 && GameState.pending != 1) {
         g.drawImage(this.scrollBarImages[this.loop.tick / 2 % 2 + 5], 59, 103 + offsets[index], 20);
      } else {
         g.drawImage(this.scrollBarImages[this.loop.tick / 2 % 2 + 7], 59, 182 + offsets[index], 20);
      }

      g.fillRect(14, 115 + offsets[index], 100, 30);
      if (GameState.pending == 0) {
         g.setColor(12328960);
      } else {
         g.setColor(15613184);
      }

      g.fillRect(14, 147 + offsets[index], 100, 30);
      // Shows rows 0 and 1 while pending is 0 or 1, and rows 1 and 2 once pending is 2.
      int firstRow = GameState.pending < 2 ? 0 : GameState.pending - 1;
      this.drawOptionRow(g, offsets, 14, 55, firstRow, index);
      this.drawOptionRow(g, offsets, 14, 86, firstRow + 1, index);
      g.drawImage(this.labelImages[27], 102, 176 + offsets[index], 20);
      // Slots 26 and 27 are the highlighted first and second choice words, placed in the bottom
      // corners.
      g.drawImage(this.labelImages[26], 2, 176 + offsets[index], 20);
   }

   /**
    * Draws one option row: its title, then the level digits or a pair of choice words. The row's
    * current value uses the highlighted label and, when the row has focus, a highlight box behind
    * it.
    */
   void drawOptionRow(Graphics g, int[] offsets, int xOffset, int yOffset, int row, int index) {
      g.drawImage(this.labelImages[5 + row], xOffset + 24, yOffset + 54 + 8 + offsets[index], 20);
      if (row == 0) {
         if (GameState.pending == 0) {
            g.setColor(16763510);
            // The box tracks chosenLevel. With xOffset 14 and chosenLevel 3 it starts at x 58,
            // just behind digit 3 at x 60.
            g.fillRect(xOffset + 14 + GameState.chosenLevel * 10, yOffset + 70 + 8 + offsets[index], 11, 11);
         }

         // Digits 1 to 5 only, although six digit labels exist.
         for(int n = 0; n < 5; ++n) {
            if (n + 1 != GameState.chosenLevel) {
               g.drawImage(this.labelImages[n + 8], xOffset + 12 + 14 + n * 10, yOffset + 69 + 8 + offsets[index], 20);
            } else {
               g.drawImage(this.labelImages[n + 14], xOffset + 12 + 14 + n * 10, yOffset + 69 + 8 + offsets[index], 20);
            }
         }
      } else if (row == 1) {
         if (GameState.pending == 1) {
            g.setColor(16763510);
            g.fillRect(xOffset + (GameState.chosenEasy ? 9 : 57), yOffset + 62 + 14 + offsets[index], 32, 14);
         }

         // The chosen side uses the highlighted label: chosenEasy draws slot 28 on the left and
         // slot 23 on the right, otherwise slots 22 and 29.
         g.drawImage(this.labelImages[GameState.chosenEasy ? 28 : 22], xOffset + 13, yOffset + 62 + 14 + offsets[index], 20);
         g.drawImage(this.labelImages[GameState.chosenEasy ? 23 : 29], xOffset + 61, yOffset + 62 + 14 + offsets[index], 20);
      } else if (row == 2) {
         // Row 2 is also highlighted whenever lastIndex is 0, even without focus.
         if (GameState.pending == 2 || GameState.lastIndex == 0) {
            g.setColor(16763510);
            g.fillRect(xOffset + (GameState.chosenNormalTextSpeed ? 9 : 57), yOffset + 62 + 14 + offsets[index], 32, 14);
         }

         g.drawImage(this.labelImages[GameState.chosenNormalTextSpeed ? 30 : 24], xOffset + 13, yOffset + 62 + 14 + offsets[index], 20);
         g.drawImage(this.labelImages[GameState.chosenNormalTextSpeed ? 25 : 31], xOffset + 61, yOffset + 62 + 14 + offsets[index], 20);
      }

   }

   /**
    * Tiles the 48-pixel background four times starting at offset % 48. Java keeps the sign of the
    * left side, so offset -100 gives -4 and copies at -4, 44, 92 and 140, enough to cover 128
    * pixels for any offset of 0 or less.
    */
   void drawTiles(Graphics g, int offset) {
      for(int n = 0; n < 4; ++n) {
         g.drawImage(this.tileImage, offset % 48 + 48 * n, 0, 20);
      }

   }

   /**
    * Picks the player frame from frame and timer, then draws it with blinking while
    * GameState.vulnerable is false, and adds a weapon overlay. For example, frame 1 with timer 15
    * gives 15 / 12 + 2 = 3. Frames 3 and 8 map to images 7 and 6.
    */
   void drawPlayer(Graphics g, int offset) {
      Actor actor = this.player;
      int frameIndex = actor.frame < 0 ? actor.timer / 12 : (actor.frame < 3 ? actor.timer / 12 + actor.frame * 2 : (actor.frame == 3 ? 7 : (actor.frame == 8 ? 6 : (actor.frame == 10 ? actor.timer / 12 + 2 : actor.timer / 12 + 4))));
      if (!GameState.vulnerable) {
         if (this.loop.tick % 2 == 0) {
            if (actor.facingLeft) {
               g.drawImage(this.playerFlipImages[frameIndex], actor.posX + offset, actor.posY, 20);
            } else {
               g.drawImage(this.playerImages[frameIndex], actor.posX + offset, actor.posY, 20);
            }
         }
      } else if (actor.frame != 5) {
         if (actor.facingLeft) {
            g.drawImage(this.playerFlipImages[frameIndex], actor.posX + offset, actor.posY, 20);
         } else {
            g.drawImage(this.playerImages[frameIndex], actor.posX + offset, actor.posY, 20);
         }
      } else if (GameState.gameMode == 10 && actor.timer % 2 == 0) {
         if (actor.facingLeft) {
            g.drawImage(this.playerFlipImages[6], actor.posX + offset, actor.posY, 20);
         } else {
            g.drawImage(this.playerImages[6], actor.posX + offset, actor.posY, 20);
         }
      }

      // Frame 2, and frame 7 with weapon 0 or 3, show the target overlay once timer passes 6:
      // timer 15 picks (15 - 6) / 9 = 1. The two-frame overlays stay in range only while timer is
      // below 24.
      if (actor.frame != 2 && (actor.frame != 7 || GameState.weapon != 0 && GameState.weapon != 3)) {
         if (actor.frame == 3) {
            if (actor.facingLeft) {
               // The explosion arrays hold two frames, so timer must stay below 24 here. The bomb
               // arrays below hold three, which allows timer up to 35.
               g.drawImage(this.explosionFlashImages[actor.timer / 12], actor.posX + offset + 8, actor.posY, 20);
            } else {
               g.drawImage(this.explosionImages[actor.timer / 12], actor.posX + 16 + offset, actor.posY, 20);
            }
         } else if (actor.frame == 8) {
            if (actor.facingLeft) {
               g.drawImage(this.bombFlashImages[actor.timer / 12], actor.posX + offset + 22, actor.posY + 18, 20);
            } else {
               g.drawImage(this.bombImages[actor.timer / 12], actor.posX - 2 + offset, actor.posY + 18, 20);
            }
         }
      } else if (actor.timer > 6) {
         if (actor.facingLeft) {
            g.drawImage(this.targetFlashImages[(actor.timer - 6) / 9], actor.posX - 10 + offset, actor.posY + 5, 20);
         } else {
            g.drawImage(this.targetImages[(actor.timer - 6) / 9], actor.posX + 24 + offset, actor.posY + 5, 20);
         }
      }

   }

   /**
    * Draws an item or effect actor. Negative types reuse the player's frames, types 0 to 7 use
    * their actorFrameSets pair, and type 8 draws projectile images. Frame 5 blinks on even timers.
    * Frames 3 and 20 also move the actor each paint.
    */
   void drawSprite(Graphics g, int offset, Actor actor) {
      int frameIndex = 0;
      int type = actor.type;
      if (type < 6) {
         // Type 8 yields -1 or -2, which selects the projectile branches below instead of a
         // frame set.
         frameIndex = actor.frame < 0 ? actor.timer / 12 : (actor.frame < 3 ? actor.timer / 12 + actor.frame * 2 : (type < 0 ? 7 : 6));
      } else if (type == 6) {
         // Type 6 at frame 3 or above shows slot 6 only when timer equals 3, and timer / 12
         // otherwise.
         frameIndex = actor.frame < 0 ? actor.timer / 12 : (actor.frame < 3 ? actor.timer / 12 + actor.frame * 2 : (actor.timer == 3 ? 6 : actor.timer / 12));
      } else if (type == 7) {
         // Type 7 below frame 2 uses timer / 12, at frame 2 adds 4, at 4 adds 4, at 6 uses timer /
         // 12, and otherwise uses slot 6.
         frameIndex = actor.frame < 2 ? actor.timer / 12 : (actor.frame < 3 ? actor.timer / 12 + actor.frame * 2 : (actor.frame == 6 ? actor.timer / 12 : (actor.frame == 4 ? actor.timer / 12 + 4 : 6)));
      } else if (type == 8) {
         frameIndex = actor.frame == 20 ? -1 : -2;
      }

      // Negative types are drawn with the player's images. Frame 2 adds the target overlay, and
      // frame 5 blinks image 7.
      if (type < 0) {
         if (actor.frame == 2) {
            if (actor.facingLeft) {
               g.drawImage(this.playerFlipImages[frameIndex], actor.posX + offset, actor.posY, 20);
            } else {
               g.drawImage(this.playerImages[frameIndex], actor.posX + offset, actor.posY, 20);
            }

            if (actor.facingLeft) {
               g.drawImage(this.targetFlashImages[actor.timer / 12], actor.posX + offset - 10, actor.posY + 5, 20);
            } else {
               g.drawImage(this.targetImages[actor.timer / 12], actor.posX + 24 + offset, actor.posY + 5, 20);
            }
         } else if (actor.frame != 5) {
            if (actor.facingLeft) {
               g.drawImage(this.playerFlipImages[frameIndex], actor.posX + offset, actor.posY, 20);
            } else {
               g.drawImage(this.playerImages[frameIndex], actor.posX + offset, actor.posY, 20);
            }
         } else if (actor.timer % 2 == 0) {
            if (actor.facingLeft) {
               g.drawImage(this.playerFlipImages[7], actor.posX + offset, actor.posY, 20);
            } else {
               g.drawImage(this.playerImages[7], actor.posX + offset, actor.posY, 20);
            }
         }
      } else if (frameIndex > -1) {
         if (actor.frame != 5) {
            // An actor facing left draws from the odd set of its pair, else from the even set.
            g.drawImage(this.actorFrameSets[actor.facingLeft ? type + type + 1 : type + type][frameIndex], actor.posX + offset, actor.posY, 20);
         } else if (actor.timer % 2 == 0) {
            g.drawImage(this.actorFrameSets[actor.facingLeft ? type + type + 1 : type + type][6], actor.posX + offset, actor.posY, 20);
         }

         if (type == 6 && actor.frame == 2) {
            if (actor.facingLeft) {
               // The trail grows one segment per frame up to 11 and then shrinks: timer 20 gives
               // 23 - 20 = 3 segments, each 3 pixels apart.
               int trailLength = actor.timer < 12 ? actor.timer : 23 - actor.timer;
               g.drawImage(this.rightTrailImages[0], actor.posX - trailLength * 3 + offset, actor.posY + 10, 20);

               for(int n = 0; n < trailLength; ++n) {
                  g.drawImage(this.rightTrailImages[1], actor.posX - n * 3 + offset, actor.posY + 10, 20);
               }
            } else {
               int trailLength = actor.timer < 12 ? actor.timer : 23 - actor.timer;
               g.drawImage(this.leftTrailImages[0], actor.posX + trailLength * 3 + 30 + offset, actor.posY + 10, 20);

               for(int n = 0; n < trailLength; ++n) {
                  g.drawImage(this.leftTrailImages[1], actor.posX + n * 3 + 30 + offset, actor.posY + 10, 20);
               }
            }
         }

         if (actor.frame == 2) {
            if (type == 1) {
               if (actor.facingLeft) {
                  g.drawImage(this.targetFlashImages[actor.timer / 12], actor.posX + offset - 10, actor.posY + 5, 20);
               } else {
                  g.drawImage(this.targetImages[actor.timer / 12], actor.posX + 24 + offset, actor.posY + 5, 20);
               }
            }
         } else if (actor.frame == 3 || actor.frame == 20) {
            // This changes posX on each paint, following the player's facing rather than the
            // actor's. The movement rate therefore depends on how often the screen repaints.
            actor.posX = this.player.facingLeft ? actor.posX - 1 : actor.posX + 1;
            if (type != 1) {
               if (actor.facingLeft) {
                  g.drawImage(this.rocketFlashImages[0], actor.posX + offset + 8, actor.posY, 20);
               } else {
                  g.drawImage(this.rocketImages[0], actor.posX + 16 + offset, actor.posY, 20);
               }
            } else if (actor.facingLeft) {
               g.drawImage(this.explosionFlashImages[actor.timer / 12], actor.posX + offset + 8, actor.posY, 20);
            } else {
               g.drawImage(this.explosionImages[actor.timer / 12], actor.posX + 16 + offset, actor.posY, 20);
            }
         }
      } else if (frameIndex == -1) {
         // The blinking projectile shows steadily for its first 4 timer values, then on even timer
         // values only.
         if (actor.timer < 4) {
            g.drawImage(this.projectileImages[1], actor.posX + offset, actor.posY, 20);
         } else if (actor.timer % 2 == 0) {
            g.drawImage(this.projectileImages[1], actor.posX + offset, actor.posY, 20);
         }
      } else {
         g.drawImage(this.projectileImages[0], actor.posX + offset, actor.posY, 20);
      }

   }

   void drawEffect(Graphics g, FrameData data, int offset) {
      // Types 0, 5 and 8 share the base frame pair. Type 6 and types above 10 pick frames[1]
      // or frames[type - 10]. Types 2, 3, -3 and -30 are drawn specially.
      if (data.type != 0 && data.type != 5 && data.type != 8) {
         if (data.type == 6) {
            if (this.player.facingLeft) {
               g.drawImage(this.flippedFrames[1][this.loop.tick / 4 % 2], data.x + offset, data.y, 20);
            } else {
               g.drawImage(this.frames[1][this.loop.tick / 4 % 2], data.x + offset, data.y, 20);
            }
         } else if (data.type > 10) {
            if (this.player.facingLeft) {
               g.drawImage(this.flippedFrames[data.type - 10][this.loop.tick / 4 % 2], data.x + offset, data.y, 20);
            } else {
               g.drawImage(this.frames[data.type - 10][this.loop.tick / 4 % 2], data.x + offset, data.y, 20);
            }
         } else if (data.type == 2) {
            g.setColor(this.loop.tick % 2 == 0 ? 255 : 268435455);
            // The beam length is 8 px per unit of counter + dy. It extends left when
            // otherActor faces left and right otherwise.
            int beamLength = (data.counter + data.dy) * 8;
            // Without otherActor no beam is drawn, since its facing decides the side.
            if (GameState.otherActor != null) {
               if (GameState.otherActor.facingLeft) {
                  g.fillRect(data.x + offset - beamLength, data.y + 5, beamLength, 5);
               } else {
                  g.fillRect(data.x + offset, data.y + 5, beamLength, 5);
               }
            }
         } else if (data.type == 3) {
            g.drawImage(this.bulletImages[0], data.x + offset, data.y, 20);
            g.drawImage(this.bulletImages[this.loop.tick / 4 % 2], data.x + offset, data.y + 15, 20);
         } else if (data.type == -3) {
            g.drawImage(this.bulletImages[3], data.x + offset, data.y, 20);
            g.drawImage(this.bulletImages[this.loop.tick / 4 % 2 + 3], data.x + offset, data.y - 15, 20);
            g.setColor(0);
            // The shadow shrinks and moves down as counter rises: at counter 20 it is 15 - 6 = 9
            // by 5 - 2 = 3 pixels, 64 pixels below y.
            g.fillArc(data.x + offset + 3, data.y + data.counter + 44, 15 - data.counter * 3 / 10, 5 - data.counter / 10, 0, 360);
         } else if (data.type == -30) {
            // counter 1 or 2 gives image 2, and 3 or 4 gives image 1.
            g.drawImage(this.fxImages[2 - (data.counter - 1) / 2], data.x + offset, data.y + 24, 20);
         }
      } else if (this.player.facingLeft) {
         g.drawImage(this.flippedFrames[0][this.loop.tick / 4 % 2], data.x + offset, data.y, 20);
      } else {
         g.drawImage(this.frames[0][this.loop.tick / 4 % 2], data.x + offset, data.y, 20);
      }

   }

   /**
    * Draws the player's health bar, lives and weapon ammo on the left, and for the current target
    * actor a portrait and tiered health bar on the right. The HUD is drawn last in drawMap.
    */
   void drawHud(Graphics g) {
      g.drawImage(this.hudLeftImage, 0, 0, 20);
      g.drawImage(this.hudFrame, 3, 5, 20);
      g.setColor(3522566);
      // Bar width is health / 2: health 90 gives a 45-pixel outer bar and a 43-pixel inner one.
      g.fillRect(21, 1, this.player.health / 2, 4);
      g.setColor(9040674);
      g.fillRect(22, 2, this.player.health / 2 - 2, 2);
      g.drawImage(this.digitImages[GameState.lives], 19, 9, 20);
      if (GameState.weapon != -1) {
         g.drawImage(this.enemyImages[GameState.weapon + 3], 33, 7, 20);
         // Two digits: the tens digit is skipped when zero, and ammo must stay below 100 for
         // digitImages to hold the tens digit.
         int tens = GameState.ammo / 10;
         if (tens > 0) {
            g.drawImage(this.digitImages[tens], 43, 7, 20);
         }

         g.drawImage(this.digitImages[GameState.ammo % 10], 50, 7, 20);
      }

      if (GameState.currentActor != null && GameState.currentActor.type != 8) {
         g.drawImage(this.hudIcon, 74, 0, 20);
         if (GameState.currentActor.type != 8) {
            if (GameState.currentActor.type < 0) {
               g.drawImage(this.hudFrame, 111, 3, 20);
            } else {
               g.drawImage(this.pickupImages[GameState.currentActor.type], 112, 3, 20);
            }
         }

         // row 0: outer bar colors, row 1: inner bar colors, one column per health tier
         int[][] colors = new int[][]{{3522566, 16749824, 15142912, 13970365}, {9040674, 16765696, 16464916, 15288308}};
         // Each 81 points of health is one colour tier, with one pixel per 3 points of the
         // remainder. Health 200 gives tier 2 and rest 38. colors has four columns, so tier must
         // stay in 0..3.
         int tier = GameState.currentActor.health / 81;
         int rest = GameState.currentActor.health % 81;
         if (GameState.currentActor.type > 4 && GameState.currentActor.type < 8) {
            // For types 5 to 7, health is halved before splitting into tiers, so these actors
            // show the same bar at twice the health.
            tier = GameState.currentActor.health / 2 / 81;
            rest = GameState.currentActor.health / 2 % 81;
         }

         // The lower tier's colour fills the left part and the current tier's colour fills the
         // last rest / 3 pixels at the right. For rest 38 that is 15 and 12 pixels of the 27-pixel
         // bar.
         if (tier > 0) {
            g.setColor(colors[0][tier - 1]);
            g.fillRect(79, 1, 27 - rest / 3, 4);
            g.setColor(colors[1][tier - 1]);
            g.fillRect(80, 2, 25 - rest / 3, 2);
            g.setColor(colors[0][tier]);
            g.fillRect(106 - rest / 3, 1, rest / 3, 4);
            g.setColor(colors[1][tier]);
            g.fillRect(107 - rest / 3, 2, rest / 3 - 2, 2);
         } else {
            g.setColor(colors[0][tier]);
            g.fillRect(106 - rest / 3, 1, rest / 3, 4);
            g.setColor(colors[1][tier]);
            g.fillRect(107 - rest / 3, 2, rest / 3 - 2, 2);
         }
      }

      if (GameState.stageCleared && this.loop.tick % 4 == 0) {
         g.drawImage(this.flashImage, 90, 55, 20);
      }

   }

   /**
    * Level loading screen: animated dots, the level name on stage 1, and a progress bar whose fill
    * width is phaseTimer. loadImages and loadLevelImages advance phaseTimer step by step.
    */
   void drawLoadScreen(Graphics g) {
      GfxUtil.fillRect(g, new Rect(0, 0, 128, 128), 10974264);
      String loadingText = "载入中......";
      String[] levelNames = new String[]{"第一关：塞外边境", "第二关：深入敌穴", "第三关：大漠中心", "第四关：黑夜森林", "第五关：林海雪原"};
      // The text has 3 characters before six dots, and 3 + phaseTimer / 3 % 6 shows 0 to 5 of the
      // dots: at phaseTimer 9 it shows three.
      GfxUtil.drawOutlinedText(g, loadingText.substring(0, 3 + this.loop.phaseTimer / 3 % 6), 40, GameState.stage == 1 ? 76 : 60, 15327986, 3770335);
      if (GameState.stage == 1) {
         // New random outline colours are picked every frame, so the level name flickers.
         GfxUtil.drawOutlinedText(g, levelNames[GameState.level - 1], 16, 32, GfxUtil.randomInt(268435455), GfxUtil.randomInt(268435455));
      }

      Rect bar = new Rect(40, 91, 49, 7);
      g.setColor(0);
      g.fillRoundRect(bar.x, bar.y, bar.width, bar.height, 3, 3);
      g.setColor(15327986);
      g.fillRoundRect(bar.x + 1, bar.y + 1, bar.width - 2, bar.height - 2, 2, 2);
      g.setColor(8981214);
      g.fillRoundRect(bar.x + 2, bar.y + 2, this.loop.phaseTimer, 3, 2, 2);
      g.setColor(3770335);
      // A second fill 3 pixels shorter, in the darker colour, draws over the first, leaving a
      // lighter edge at the leading end.
      g.fillRoundRect(bar.x + 2, bar.y + 2, Math.max(this.loop.phaseTimer - 3, 0), 3, 2, 2);
   }

   /**
    * While a pause is requested, lastKey keeps its old value, but the key is still queued. Outside
    * gameMode 1 the queue is emptied first, so menus see only the newest press.
    */
   protected void keyPressed(int keyCode) {
      if (!GameState.pauseRequested) {
         this.lastKey = keyCode;
      }

      if (GameState.gameMode != 1) {
         this.keyEvents.removeAllElements();
      }

      this.keyEvents.addElement(new IntValue(keyCode));
   }

   protected void keyReleased(int keyCode) {
      // Any release clears lastKey, even if a different key is still down.
      this.lastKey = 0;
   }

   /**
    * Called when the canvas stops being shown. During play (modes 1 and 8) it requests a pause,
    * and paint then shows the continue prompt over the frozen scene.
    */
   public void hideNotify() {
      if (GameState.gameMode == 1 || GameState.gameMode == 8) {
         GameState.pauseRequested = true;
      }

   }
}
