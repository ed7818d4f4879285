/*
 * Runs a whole MIDP game from one screen object: tick advances one frame and paintScreen draws it,
 * and both switch first on screenMode (0 boot loading, 1 menu pages chosen by menuPage, 2 game
 * stages chosen by stage). init must run before anything else, because every other method uses the
 * audio, loader, sprite and settings singletons it fetches. A level passes through STAGE_PREPARE
 * (reset pools, request resources), STAGE_LOAD (parse level data, pre-render the road tiles,
 * resetRace), an intro or banner, STAGE_RACE, where updateRace scrolls the road and then runs the
 * boss fight, and STAGE_RESULTS, which saves records through writeSettings. Fields such as
 * animState, slideOffset, cursor and frameCounter are reused by every screen with different
 * meanings, so each transition sets them before the next screen reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen: a scrolling five-lane road with pads, obstacles and enemies, then a boss fight, all
 * advanced one frame at a time by updateRace. Each pool is a fixed array of slots with active
 * flags, and a spawn takes the first free slot.
 */
public final class GameScreen extends AbstractBase {
    /**
     * Shared by every coin flip and random pick in the class. Each draw adds the current time in
     * milliseconds before taking a remainder, and Math.abs keeps the result at zero or above.
     */
    private static Random random = new Random();
    /**
     * Set on every frame in which the boss has no health left. paintRace draws the wreck sparkles
     * only while it is true, and the level 6 boss chain clears it before the next boss appears.
     */
    private boolean bossDefeated;
    /**
     * Sparkle pool for the wrecked boss. Each of the six slots shows frames 0 to 3 at one of 16
     * spots (sparkleSpot 0 to 15) and then frees itself.
     */
    private boolean[] sparkleActive = new boolean[6];
    private int[] sparkleFrame = new int[6];
    private int[] sparkleSpot = new int[6];
    /**
     * Raised by takeHit when the player still holds pickups. Later in the same updateRace pass it
     * becomes invincibility and a scatter of the lost pickups, and then it is cleared.
     */
    private boolean hitPending;
    /**
     * True while the lost-pickup sprites fly. It stays on for 21 frames counted by scatterTimer.
     */
    private boolean scatterActive;
    private byte scatterCount; // number of blinking sprites minus one, capped at 3
    /**
     * paintRace reads these as the X and Y of the blinking sprites. The four slots match the
     * cap of 3 on scatterCount.
     */
    private int[] scatterX = new int[4];
    private int[] scatterY = new int[4];
    /**
     * Counts the frames of a scatter. Below 5 the sprites rise, from 5 on they fall 20 pixels a
     * frame, and once it passes 20 the scatter ends.
     */
    private byte scatterTimer;
    /**
     * Boss fire pattern state. Patterns 0 and 1 use it to split a volley into an upper and a lower
     * shot. Pattern 0 below half health counts it 0 to 4 to armor every fifth shot, and patterns 3
     * and 4 cycle it 1, 2, 0 to armor every third shot.
     */
    private int shotPatternCounter;
    /**
     * Boss-phase shot pool of ten slots. The boss spawns a shot, which drifts left by half the
     * scroll speed until a bullet, a beam, the player or the left edge removes it.
     */
    private boolean[] shotActive = new boolean[10];
    /**
     * Half-row 0 to 8 taken from bossY / 10, or two half-rows above or below it for split volleys.
     * shotRow / 2 is the lane used by every collision test.
     */
    private byte[] shotRow = new byte[10]; // row
    private int[] shotX = new int[10]; // screen X
    private byte[] shotArmor = new byte[10]; // selects the enemySprites column
    /**
     * Bullet hits taken. The shot is destroyed once this exceeds shotArmor, so an armor-1 shot
     * survives its first bullet and shows a hit spark.
     */
    private byte[] shotHits = new byte[10];
    // Animated bonus round objects
    private boolean[] dropActive = new boolean[6];
    /**
     * Drops left by destroyed boss shots. dropRow is the shot's half-row and dropX its screen x.
     * They drift left with the shots and are collected when the player's lane equals dropRow / 2.
     */
    private byte[] dropRow = new byte[6];
    private int[] dropX = new int[6];
    // Bullets and explosions in the bonus round
    private boolean[] bossExplosionActive = new boolean[6];
    /**
     * Boss-phase explosions store a screen x and a lane (half-row / 2). Their frame counter is
     * explosionTimer at the same index, which the race explosions also use.
     */
    private int[] bossExplosionX = new int[6];
    private byte[] bossExplosionLane = new byte[6];
    /**
     * Boss-phase pickup effects shown when a drop is collected. Their frame counter is
     * pickupFxTimer at the same index, so only indexes 0 to 5 of that array serve them.
     */
    private boolean[] bossPickupFxActive = new boolean[6];
    private int[] bossPickupFxX = new int[6];
    private byte[] bossPickupFxRow = new byte[6];
    /**
     * Counts the boss entry down from 100 by 3 a frame. bossX is kept at bossEntryOffset + 160,
     * and bullets do no damage until the count reaches 0.
     */
    private int bossEntryOffset;
    private boolean menuInitialized = false;
    /**
     * Road section length in pixels: the largest final column among obstacles, pickups and
     * enemies, times 32. A section wraps once scrollOffsets[2] falls below -(sectionLength + 64).
     */
    private int sectionLength;
    /**
     * Indexes 0..5 also time the boss pickup effects, while road effects use all 12. The two uses
     * are aged in different branches of updateRace.
     */
    /**
     * Bullet and explosion arrays are parallel and share one index, so all eight must stay length
     * 12 here and in resetRace.
     */
    private byte[] pickupFxTimer = new byte[12];
    /**
     * Road pickup effects in twelve slots. Each holds the collected cell's tile column and lane
     * and animates for four frames through pickupFxTimer.
     */
    private boolean[] pickupFxActive = new boolean[12];
    private byte[] pickupFxLane = new byte[12];
    // Explosions / hit effects
    private short[] pickupFxColumn = new short[12];
    /**
     * Race explosions. explosionX holds the destroyed enemy's tile column, explosionLane its row /
     * 2, and explosionTimer counts frames 0 to 3 before the slot frees.
     */
    private boolean[] explosionActive = new boolean[12];
    private short[] explosionX = new short[12];
    private byte[] explosionLane = new byte[12];
    private byte[] explosionTimer = new byte[12];
    /**
     * Obstacles per lane, read from the level data. Only the first obstacleCount[lane] entries of
     * obstacleKind and obstacleColumn hold valid data.
     */
    private int[] obstacleCount = new int[5];
    /**
     * STAGE_LOAD replaces it with a 5 x mapHeight array. Kinds 0 to 3 are drawn with their own
     * sprites and, plus one, become the hitKind codes of updateRace: 1 speeds up, 2 slows down, 3
     * crashes and 4 jumps.
     */
    private byte[][] obstacleKind = new byte[2][MAX_LAYERS];
    /**
     * Tile columns of the obstacles. The pixel x is column * 32 + scrollOffsets[2], plus a
     * per-lane shift of 9 pixels when drawn.
     */
    private short[][] obstacleColumn = new short[2][2]; // X position
    /**
     * Pickups per lane from the level data. The largest count sets gridSize.
     */
    private int[] lanePickupCount = new int[5];
    /**
     * Tile columns of the pickups. STAGE_LOAD reallocates it as 5 x gridSize.
     */
    private short[][] pickupColumn = new short[2][2];
    /**
     * A small placeholder that resetRace replaces with 5 x gridSize when currentLevel is 6.
     */
    private boolean[][] cellOccupied = new boolean[2][2];
    /**
     * Largest lanePickupCount and the width of cellOccupied and pickupColumn. Every reallocation
     * of cellOccupied relies on it, including those in the boss chain and the retry path.
     */
    private int gridSize;
    /**
     * Largest obstacleCount, the width of obstacleKind and obstacleColumn.
     */
    private int mapHeight;
    /**
     * Per-enemy frame counter for row stepping. An enemy on an even row steps when the counter
     * reaches 5.
     */
    private byte[] animCounter = new byte[2];
    /**
     * Bullets absorbed per enemy. An enemy is drawn and collides only while enemyHits < enemyArmor
     * + 1.
     */
    private byte[] enemyHits = new byte[2];
    /**
     * Per-enemy armor from the level data. It picks the sprite column, the lift when drawn (70 or
     * 65) and the score, (armor + 1) * 100.
     */
    private byte[] enemyArmor = new byte[2];
    /**
     * Tile column of each enemy. An enemy moves and collides only while this column is near the
     * visible window.
     */
    private short[] enemyColumn = new short[2];
    /**
     * Lane read from the level data. enemyRow starts at twice this value.
     */
    private byte[] enemyStartLane = new byte[2];
    /**
     * Only compared with each other. An enemy whose two range bytes differ moves between rows, and
     * one whose bytes are equal stays on its row.
     */
    private byte[] enemyRangeStart = new byte[2];
    private byte[] enemyRangeEnd = new byte[2];
    /**
     * Direction of row stepping, chosen by a coin flip at load and reversed at rows 0 and 8.
     */
    private boolean[] enemyMovingDown = new boolean[2];
    /**
     * Half-row 0 to 8. Odd rows are left again on the next frame, so enemies rest only on even
     * rows.
     */
    private byte[] enemyRow = new byte[2];
    // Boss health bar
    private int bossHealth;
    /**
     * Starting health. The boss speeds up at or below half of it, pattern 0 changes its fire at
     * that point, and the health bar is scaled by it.
     */
    private int bossMaxHealth;
    /**
     * Subtracted from y when the boss is drawn and added into beamReach, so it sets how high the
     * boss sprite sits above its half-row.
     */
    private int bossOffsetY; // vertical offset in the bonus round
    /**
     * The boss's y step per frame: 2 above half health, 4 at or below.
     */
    private int bossSpeed;
    /**
     * Boss vertical direction. It is random at setup and then reversed at the pattern's limits or,
     * for patterns 5 and 7, steered towards the player's lane.
     */
    private boolean bossMovingDown;
    /**
     * Screen x of the boss. It starts at 260 and slides to 160 on entry. Once it passes 250 after
     * a defeat or time-up the fight ends, and the boss, beams, shots and drops are drawn only
     * while it is below 250.
     */
    private int bossX;
    /**
     * Vertical position inside the road, 0 to 80, or 20 to 60 for patterns 0 and 1. bossY / 10 is
     * the half-row used for drawing and bossY / 20 the lane.
     */
    private int bossY;
    private int bossType; // stage pattern in the bonus round
    // Warning markers in the bonus round
    private boolean[] warningVisible = new boolean[3];
    private int[] warningX = new int[3]; // X offset
    /**
     * Warning y on the same 0 to 80 scale as bossY, always a lane times 20. Beams fired from a
     * warning take it as their row.
     */
    private int[] warningY = new int[3];
    /**
     * One entry per gear. menuOffsetX holds the x value and menuOffsetY the y value, both filled by
     * the ring loops.
     */
    private int[] menuOffsetX = new int[8];
    private int[] menuOffsetY = new int[8];
    /**
     * True while the level-select ring is turning. updateMenu recomputes menuOffsetX and
     * menuOffsetY each frame only while it is set.
     */
    private boolean needGearAnim;
    /**
     * Section wraps remaining. resetRace sets it to sectionCount - 1, so with sectionCount 2 the
     * road plays twice, and once it drops below zero the boss phase starts.
     */
    private int sectionsLeft;
    /**
     * False while the road scrolls and true during the boss fight. updateRace and paintRace take
     * different branches on it, and level 6 starts with it set.
     */
    private boolean bossPhase;
    /**
     * Quarter-wave table filled at boot from the first 180 bytes of data resource 0, as signed
     * bytes. getWave mirrors it into a full 720-step cycle.
     */
    private int[] sineTable = new int[180];
    private int animState; // slide direction: -1, 0 or 1
    private int slideOffset; // pixel X offset for slide animation
    private int bannerPhase; // sub-state of the banner-stage sequence
    /**
     * X of the level name in bannerPhase 2 and 3, stepped by 50 a tick.
     */
    private int bannerX;
    /**
     * Starts at 0 and falls by scrollSpeed each race frame. The progress bar divides it by
     * totalDistance / 200 and totalDistance / 190.
     */
    private int distanceScrolled; // distance covered on the progress bar
    private int totalDistance; // total distance of the progress bar
    /**
     * Road passes per level. STAGE_LOAD fixes it at 2, and it sets both sectionsLeft and
     * totalDistance.
     */
    private int sectionCount;
    /**
     * Saved under key CS. Level entries above it show the locked image and cannot be started.
     */
    private int unlockedLevel; // highest unlocked level
    /**
     * 128 x 100 road tile image that STAGE_LOAD pre-renders. paintRace and the intro and ending
     * scenes draw it as repeating banners.
     */
    private Image background;
    private boolean resourcesLoaded = false;
    /**
     * Bullet pool of five slots, allocated in STAGE_PREPARE. bulletY is the y the bullet was fired
     * at, playerY - 7, which paintRace matches against row * 10 + 67.
     */
    private int[] bulletY;
    private boolean[] bulletActive;
    /**
     * Scroll speed at the moment of the last shot. Every active bullet moves bulletSpeed + 35 -
     * scrollSpeed pixels a frame, so relative to the road it keeps the speed it had when fired.
     */
    private int bulletSpeed;
    /**
     * Page shown in screenMode 1: 0 the first page after boot, 1 the main carousel, 2 level
     * select, 3 records, 5 options, 6 and 7 text pages, 8 the confirm page and 9 loading.
     */
    private int menuPage;
    /**
     * 0 runs the boot loader, 1 the menu pages and 2 the game stages. tick and paintScreen both
     * switch on it.
     */
    private int screenMode;
    /**
     * Race sub-state: 0 playing, 1 the pause menu, 2 the options opened from the pause menu.
     */
    private int pauseState; // sub-state of the race stage
    private int cursor; // menu cursor position
    /**
     * Incremented at the end of every tick, and once more on alternate results ticks. Blinking and
     * animation frames throughout the class derive from it.
     */
    private int frameCounter; // master frame counter
    /**
     * Game stage for screenMode 2, one of the STAGE_ constants below.
     */
    private int stage;
    /**
     * Position of the flying marker sprite in the intro and ending scenes.
     */
    private int markerX;
    private int markerY;
    /**
     * Ticks the intro marker has waited at x 150.
     */
    private int startupWait;
    /**
     * Offset of the second sprite in the intro and ending scenes, stepped by the pose sequences.
     */
    private int rivalX;
    private int rivalY;
    /**
     * Car x in the intro and ending scenes, drawn at carX - 40. STAGE_LOAD sets it to -100.
     */
    private int carX;
    /**
     * Flash frame per gem slot: 0 when off and 1 to 4 while animating. drawPowerUps draws sprite
     * value + 117.
     */
    private int[] hitCounts = new int[5];
    /**
     * Index into the gem flash sequence of the intro or ending. It advances only when no flash is
     * running.
     */
    private int gemStep;
    /**
     * Boss attack progress, counted up at the pattern's turning points until the beam attack
     * starts.
     */
    private int attackStep;
    /**
     * Sub-phase of a beam attack: 0 warning blink, 1 beam firing, 2 warning fade. Pattern 2 uses 1
     * for its sweep and pattern 3 keeps it at 1 after its one warning.
     */
    private int attackPhase;
    /**
     * Frames into a beam. Frames 1 to 10 keep state 0, the thin aiming line; 11 and 33 give state
     * 1; 12 to 32 give state 2; 34 to 38 drop back to 0; and past 38 the beam ends.
     */
    private int beamTimer;
    /**
     * Counts the 16 frames of a warning blink or fade. Even counts switch visibility one way and
     * odd counts the other.
     */
    private int warningTimer;
    /**
     * Fade counter for beams cut short by a defeat or time-up. It is forced to 5 while any beam is
     * in state 0, so such beams end on the next increment.
     */
    private int beamFade;
    private int resultPhase = 0; // sub-state of the results stage
    /**
     * Slide positions in the results sequence, each stepped by 50 up to 240. Several phases reuse
     * them as plain tick counters.
     */
    private int resultTitleX = 0;
    private int resultRowX = 0;
    private int resultTrackX = 0;
    // level index
    private int currentLevel; // current level
    private int distance;
    /**
     * Raised by destroying enemies and the boss. resetRace and STAGE_PREPARE clear it.
     */
    private int points; // eight-digit score
    private int[] bestScores = new int[8]; // per-level high score
    private int[] bestTimes = new int[8]; // per-level time recorded with the high score
    /**
     * Pickups held, capped at 99. A hit loses all of them at once, and each is worth 50 points on
     * the results screen.
     */
    private int pickupCount;
    /**
     * Countdown clock, starting at 3:00.00. centiseconds drops by 10 each race frame.
     */
    private int timeMinutes;
    private int timeSeconds;
    private int centiseconds;
    /**
     * Index 0 moves at a tenth of scrollSpeed, index 1 drives the backdrops and index 2 the road
     * objects. All three only decrease during a race.
     */
    private int[] scrollOffsets = new int[3]; // scroll positions
    private int enemyCount; // number of level enemies
    /**
     * Frames before a speed change starts wearing off. Speed drifts back towards 20 once this is
     * below 15 and snaps to 20 when it reaches 0.
     */
    private int speedChangeTimer;
    /**
     * Road scroll in pixels per frame. 20 is cruising, pads push it between 5 and 35, and above 20
     * the player rams enemies instead of being hurt by them.
     */
    private int scrollSpeed;
    /**
     * True while poseStep plays the start or hit poses. Shooting and lane changes wait until it
     * clears.
     */
    private boolean starting;
    // Finish state
    private boolean finishing;
    /**
     * Counts down every other frame during poses. Its value picks the pose frame, and the finish
     * overlay appears when it reaches 0.
     */
    private int poseStep;
    /**
     * Set by an obstacle crash. It stops scrolling and lane changes for the rest of the attempt.
     */
    private boolean crashed;
    private int playerFrame; // player sprite index
    /**
     * Derived each frame from lanePos as lanePos * 3 + 32.
     */
    private int playerX;
    private int playerY;
    /**
     * Player position in thirds of a lane, 0 to 12. Multiples of 3 are lanes 0 to 4, and the
     * values between them are steps of a lane change.
     */
    private int lanePos;
    /**
     * Lane the player last settled on. lanePos keeps stepping away from it in the pressed
     * direction until it lands on a multiple of 3, which then becomes the new target.
     */
    private int targetLanePos;
    /**
     * Jump countdown from 17. While it is non-zero, obstacles are ignored and the arc table sets
     * jumpHeight.
     */
    private int jumpTimer;
    private int jumpHeight; // vertical offset of the player's shadow
    /**
     * Shot animation countdown. Values 3 and 1 show frame 72, and 2 spawns the bullet and shows
     * frame 73.
     */
    private int shootTimer;
    // Bullets
    private int[] bulletX;
    /**
     * Slide and hold counter of the stage banner. bannerPhase decides which it is.
     */
    private int bannerOffset = 0;
    private int resultRankX = 0;
    /**
     * Times the automatic advance of the results screen, five seconds after startMillis.
     */
    private long startMillis = 0;
    private long endMillis = 0;
    /**
     * Toggles between 0 and 1 on each results tick, so the background scrolls on every other tick.
     */
    private int elapsed = 0;
    /**
     * Singletons fetched by init, which every other method needs.
     */
    private SoundManager audio;
    private TextRenderer sprite;
    private SettingsStore settings;
    private ResourceLoader loader;
    /**
     * Ticks the stage banner has held fully shown in bannerPhase 2. Six of them end the hold.
     */
    private int bannerHold = 0;
    // image ids requested per level
    // STAGE PATTERN COMBO TABLE (sprite IDs per stage, indexed by type)
    private final int[][] enemySprites = new int[][]{{212, 214},
            {212, 216},
            {212, 218},
            {220, 222},
            {224, 226},
            {212, 216},
            {220, 222, 224, 226, 212, 216},
            {228, 222},
    };
    /**
     * Set on the confirm page. tick then returns 1.
     */
    private boolean confirmed = false;
    /**
     * Set by exitGame and by main menu entry 2. tick returns 2 while confirmed is false.
     */
    private boolean exitRequested = false;
    /**
     * Label ids last passed to setSoftKeys.
     */
    private int[] softKeys = new int[2];
    /**
     * Boot step of screenMode 0: 0 requests resources and 1 waits for loading.
     */
    private int bootStep;
    /**
     * Set when the countdown runs out. The boss then withdraws and takes no further damage.
     */
    private boolean timeUp;
    /**
     * Set when the ending finishes. One press of key 32 then returns to the boot loader.
     */
    private boolean endingDone;
    // Lasers in the bonus round
    private int[] beamState = new int[3];
    /**
     * Beam geometry. beamX is the beam's length from the left edge; beamReach is the y of the thin
     * line and sprite, and also the x limit for burning shots; beamRow is the bossY-scale row used
     * for lane tests.
     */
    private int[] beamX = new int[3];
    private int[] beamReach = new int[3];
    private int[] beamRow = new int[3];
    /**
     * beamState 0 draws a thin white line and is harmless. States 1 and 2 draw the full beam and
     * hit the player and shots in its lane.
     */
    private boolean[] beamActive = new boolean[3];
    // One-shot marker, cleared once drawn
    private boolean hitSparkPending = false;
    private int hitSparkX;
    private int hitSparkY;
    /**
     * Floating combo texts in ten slots. shiftEntries raises them 3 pixels a frame and compacts
     * the list as entries expire.
     */
    private boolean[] popupActive = new boolean[MAX_POPUPS];
    private String[] popupText = new String[MAX_POPUPS];
    private int[] popupY = new int[MAX_POPUPS];
    private int[] popupOffset = new int[MAX_POPUPS];
    /**
     * Enemies rammed in a row while boosting. Slow pads, normal-speed contact and the return to
     * cruising speed all reset it.
     */
    private int combo;
    /**
     * Set after a hit that cost pickups. Enemies, boss shots and beams pass through the player for
     * 21 frames.
     */
    private boolean invincible;
    private byte invincibleTimer; // player is drawn on even values only
    /**
     * Cleared at the start of every tick and set only while the race stage runs. pause() therefore
     * opens the pause menu only if the last tick was a race tick.
     */
    private boolean started = false;
    // Bonus round items
    private static final int MAX_ITEMS = 10;
    // Scrolling layers
    private static final int MAX_LAYERS = 2;
    // Enemies
    private static final int MAX_ENEMIES = 2;
    // Effect icons
    private static final int MAX_BONUS = 6;
    // Bullets
    private static final int MAX_BULLETS = 12;
    // Timed messages (floating text)
    private static final int MAX_POPUPS = 10;
    /**
     * Set while the level-select music plays, so resume() can restart it.
     */
    private boolean menuMusicPlaying = false;
    private boolean bootRequested;
    // ── Stage numbers ────────────────────────────────────────────
    private static final int STAGE_RACE = 1;
    private static final int STAGE_BANNER = 2;
    private static final int STAGE_RESULTS = 3;
    private static final int STAGE_STARTUP = 10;
    private static final int STAGE_ENDING = 20;
    private static final int STAGE_PREPARE = 30;
    private static final int STAGE_LOAD = 40;

   // Full wave over 720 steps, built from a quarter-wave table of 180 entries.
    private int getWave(int angle) {
      // Steps 0 to 179 read the table forward, 180 to 359 read it backward, and steps 360 to 719
      // repeat both halves with the sign flipped. Angle 200 reads sineTable[159] and angle 400
      // reads -sineTable[40]. The % 720 also folds the callers' phases, which can reach 779.
      int step = angle % 720;
      int value;
      if (step < 180) {
         value = this.sineTable[step];
      } else if (step < 360) {
         value = this.sineTable[359 - step];
      } else if (step < 540) {
         value = -this.sineTable[step - 360];
      } else {
         value = -this.sineTable[719 - step];
      }

      return value;
   }


    /**
     * Stores both label ids and passes their strings to the canvas in one call, so both soft keys
     * always change together.
     */
    private void setSoftKeys(int leftLabel, int rightLabel) {
		this.softKeys[0] = leftLabel;
		this.softKeys[1] = rightLabel;
		BaseCanvas.setLabels(this.loader.getString(this.softKeys[0]), this.loader.getString(this.softKeys[1]));
	}


    private void drawBackground(Graphics g, int imageId) {
      // Draws twenty copies of the image 12 pixels apart, from y 0 to y 228.
      for(byte row = 0; row < 20; ++row) {
         this.sprite.drawImage(g, imageId, 0, row * 12, 20);
      }

   }


    private void drawPowerUps(Graphics g, int x, int y) {
      // Each of the five gem slots is drawn only while its flash runs. Slots 1 to 4 sit at fixed
      // offsets from (x, y): slot 1 at (-10, -15), slot 2 at (-7, +6), slot 3 at (+13, +15) and
      // slot 4 at (+25, +13).
      for(byte slot = 0; slot < 5; ++slot) {
         if (this.hitCounts[slot] > 0) {
            int baseX;
            int baseY;
            if (slot == 1) {
               baseX = x - 10;
               baseY = y - 15;
            } else {
               baseX = x;
               baseY = y;
            }

            int drawX;
            int drawY;
            if (slot == 2) {
               drawX = baseX - 7;
               drawY = baseY + 6;
            } else {
               drawX = baseX;
               drawY = baseY;
            }

            if (slot == 3) {
               drawY += 15;
               drawX += 13;
            }

            if (slot == 4) {
               drawY += 13;
               drawX += 25;
            }

            // Flash frames 1 to 4 map to sprite ids 118 to 121.
            this.sprite.drawImage(g, this.hitCounts[slot] + 118 - 1, drawX, drawY, 17);
         }
      }

   }

   // Draws a time given in hundredths of a second as MM:SS:HH.
    private void drawTime(Graphics g, int x, int y, int time) {
      // Traced with 8547: 8547 / 100 is 85 whole seconds, so the minutes read 01, 85 % 60 gives 25
      // and 8547 % 100 gives 47, shown as 01:25:47 with the digit sprites from id 36, 12 pixels
      // apart.
      this.sprite.drawImage(g, time / 100 / 60 / 10 % 10 + 36, x, y, 20);
      this.sprite.drawImage(g, time / 100 / 60 % 10 + 36, x + 12, y, 20);
      // Separator sprite 46, one pixel lower than the digits, after the minutes and again after
      // the seconds.
      this.sprite.drawImage(g, 46, x + 24, y + 1, 20);
      this.sprite.drawImage(g, time / 100 % 60 / 10 % 10 + 36, x + 28, y, 20);
      this.sprite.drawImage(g, time / 100 % 60 % 10 + 36, x + 40, y, 20);
      this.sprite.drawImage(g, 46, x + 52, y + 1, 20);
      this.sprite.drawImage(g, time % 100 / 10 % 10 + 36, x + 56, y, 20);
      this.sprite.drawImage(g, time % 100 % 10 + 36, x + 68, y, 20);
   }

    /**
     * Draws a thick frame with 8-pixel sides and a 4-pixel top and bottom, then light lines on the
     * outer top and left and the inner bottom and right edges, and dark lines on the outer bottom
     * and right and the inner top and left edges.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(230, 0, 28);
      TextRenderer.fillRectangle(g, x, y, 8, height);
      TextRenderer.fillRectangle(g, x + width - 8, y, 8, height);
      TextRenderer.fillRectangle(g, x, y, width, 4);
      TextRenderer.fillRectangle(g, x, y + height - 4, width, 4);
      g.setColor(255, 92, 112);
      TextRenderer.drawLineSegment(g, x, y, x, y + height);
      TextRenderer.drawLineSegment(g, x, y, x + width, y);
      TextRenderer.drawLineSegment(g, x + 8, y + height - 4, x + width - 8, y + height - 4);
      TextRenderer.drawLineSegment(g, x + width - 8, y + 4, x + width - 8, y + height - 4);
      g.setColor(124, 0, 15);
      TextRenderer.drawLineSegment(g, x, y + height, x + width, y + height);
      TextRenderer.drawLineSegment(g, x + width, y, x + width, y + height);
      TextRenderer.drawLineSegment(g, x + 8, y + 4, x + 8, y + height - 4);
      TextRenderer.drawLineSegment(g, x + 8, y + 4, x + width - 8, y + 4);
   }

    /**
     * Draws the text eight times at one-pixel offsets in the given colour to form an outline, then
     * once in white on top. The last three colour arguments are not read.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int red, int green, int blue, int unused1, int unused2, int unused3) {
      g.setColor(red, green, blue);
      this.sprite.drawText(g, text, x - 1, y - 1, 17);
      this.sprite.drawText(g, text, x, y - 1, 17);
      this.sprite.drawText(g, text, x + 1, y - 1, 17);
      this.sprite.drawText(g, text, x - 1, y, 17);
      this.sprite.drawText(g, text, x + 1, y, 17);
      this.sprite.drawText(g, text, x - 1, y + 1, 17);
      this.sprite.drawText(g, text, x, y + 1, 17);
      this.sprite.drawText(g, text, x + 1, y + 1, 17);
      g.setColor(255, 255, 255);
      this.sprite.drawText(g, text, x, y, 17);
   }


    private void takeHit(boolean keepSpeed) {
		// With items collected, play goes to poseStep 3. Without them, it goes to poseStep 6 with the
		// overlay sliding in and the soft-key labels reset. Both paths start the phone vibrating.
		if (this.pickupCount > 0) {
			this.starting = true;
			this.poseStep = 3;
			// Boss-phase hits pass true so the road keeps its speed. An enemy hit on the road
			// passes false and drops the speed to 0, from which it climbs again.
			if (!keepSpeed) {
				this.scrollSpeed = 0;
			}

			this.combo = 0;
			// Read later in the same updateRace pass, where it turns into invincibility and a
			// scatter of the held pickups, and pickupCount is set to 0.
			this.hitPending = true;
			this.audio.queueSfx(15, false);
		} else {
			// poseStep 6 with finishing set plays the six finishing frames, 61 to 83, one every
			// other frame. When poseStep reaches 0 the overlay slides in and the retry keys become
			// live.
			this.poseStep = 6;
			this.animState = 1;
			this.slideOffset = 0;
			this.starting = true;
			this.finishing = true;
			this.setSoftKeys(0, 0);
			this.scrollSpeed = 0;
			this.combo = 0;
		}

		this.audio.startVibration(10);
	}


    private void spawnHitSpark(int x, int y) {
      // A request made while a scroll is running is ignored. The stored x is 18 pixels above
      // the one requested.
      if (!this.hitSparkPending) {
         // paintRace clears the flag when it draws the spark, so only the first request between
         // two paints is kept and later ones in the same frame are dropped.
         this.hitSparkPending = true;
         this.hitSparkY = y;
         this.hitSparkX = x - 18;
      }

   }


    /**
     * The red fill scales the loading percentage to the 160-pixel bar, so 50 percent fills 80
     * pixels, and the white outline is drawn last over both rectangles.
     */
    private void drawProgressBar(Graphics g) {
      this.drawBackground(g, 0);
      g.setColor(255, 210, 0);
      this.sprite.drawText(g, this.loader.getLoadingText(), 120, 80, 33);
      g.setColor(128, 0, 0);
      TextRenderer.fillRectangle(g, 40, 120, 160, 10);
      g.setColor(255, 0, 0);
      TextRenderer.fillRectangle(g, 40, 120, this.loader.getLoadingPercent() * 160 / 100, 10);
      g.setColor(255, 255, 255);
      g.drawRect(40, 120, 160, 10);
   }


    /**
     * Draws one backdrop strip for a segment id. Callers pass an x that shrinks as the road
     * scrolls, so x % 240 or x % 480 lies between the negative period and 0, and the extra copy at
     * +240 or +480 keeps the 240-pixel screen covered.
     */
    private void drawRoadSegment(Graphics g, int segment, int x, int y) {
      // Segment 7 uses the images of segment 6.
      if (segment == 7) {
         segment = 6;
      }

      // Segments 1 to 3 repeat their far image every 240 pixels. Segment 0 and segments 4 and up
      // repeat it every 480 pixels with a mirrored copy in the middle.
      if (segment != 0 && segment < 4) {
         if (segment != 1 && segment != 2) {
            this.sprite.drawImage(g, segment * 3 + 130 + 2, x % 240, y, 20);
            this.sprite.drawImage(g, segment * 3 + 130 + 2, x % 240 + 240, y, 20);
         } else {
            this.sprite.drawImage(g, segment * 3 + 130 + 2, x % 240, y, 20);
            this.sprite.drawImage(g, segment * 3 + 130 + 2, x % 240 + 240, y, 20);
         }
      } else {
         this.sprite.drawImage(g, segment * 3 + 130 + 2, x % 480, y, 20);
         this.sprite.drawMirrored(g, segment * 3 + 130 + 2, x % 480 + 240, y);
         this.sprite.drawImage(g, segment * 3 + 130 + 2, x % 480 + 480, y, 20);
      }

      // The near image moves twice as fast: (x % 120) << 1 steps two pixels per unit of x and
      // repeats every 240 pixels. With x = -50 the two copies land at -100 and 140.
      this.sprite.drawImage(g, segment * 3 + 130 + 3, x % 120 << 1, y, 20);
      this.sprite.drawImage(g, segment * 3 + 130 + 3, (x % 120 << 1) + 240, y, 20);
   }

   // Draws an eight-digit number with leading zeros.
    private void drawNumber(Graphics g, int number, int x, int y, int unused) {
      // The divisor 10000000 / divisor picks digits from the ten-millions place downwards, so 1234
      // draws as 00001234 and values of 100000000 or more lose their top digits. The last argument
      // is not read.
      int divisor = 1;

      for(int digit = 0; digit < 8; ++digit) {
         this.sprite.drawImage(g, number / (10000000 / divisor) % 10 + 36, x + digit * 12, y, 20);
         divisor *= 10;
      }

   }


    private boolean hitsPlayer(int x) {
      // This is true when either point 12 either side of playerX lies strictly inside (x,
      // x + 32). With playerX 50 and x 30, 38 is inside.
      return this.playerX - 12 > x && this.playerX - 12 < x + 32 || this.playerX + 12 > x && this.playerX + 12 < x + 32;
   }

   // Scrolls messages up and moves the next one into a slot that has left the screen.
    private void shiftEntries(int first) {
      // Each call raises every active entry 3 pixels, so an entry is freed on its sixth call, when
      // its offset reaches -18.
      for(int entry = first; entry < 10; ++entry) {
         if (this.popupActive[entry]) {
            this.popupOffset[entry] -= 3;
            if (this.popupOffset[entry] < -15) {
               this.popupActive[entry] = false;
               if (entry < 9) {
                  // The next entry moves into the freed slot and the recursive call restarts at
                  // this index, so the moved entry still gets its 3-pixel step this frame and is
                  // not skipped.
                  this.popupActive[entry] = this.popupActive[entry + 1];
                  this.popupActive[entry + 1] = false;
                  this.popupY[entry] = this.popupY[entry + 1];
                  this.popupOffset[entry] = this.popupOffset[entry + 1];
                  this.popupText[entry] = this.popupText[entry + 1];
                  this.shiftEntries(entry);
                  return;
               }
            }
         }
      }

   }


    /**
     * Menu artwork shared by several pages. The four sprites at (120, 10) are drawn in a fixed
     * order, so later ids cover earlier ones.
     */
    private void drawHud(Graphics g) {
      this.sprite.drawImage(g, 30, 0, 139, 20);
      this.sprite.drawImage(g, 1, 3, 56, 20);
      this.sprite.drawImage(g, 29, 120, 10, 17);
      this.sprite.drawImage(g, 27, 120, 10, 17);
      this.sprite.drawImage(g, 26, 120, 10, 17);
      this.sprite.drawImage(g, 28, 120, 10, 17);
   }


    private void collectPickups(int lane) {
		for(int cell = 0; cell < this.lanePickupCount[lane]; ++cell) {
			// A cell pays out only once. It must be unclaimed, near the scrolled column window,
			// have playerX inside its 32-pixel span (widened by offset / 5 + 18), and its lane
			// (lane * 20 + 65) must sit above selected + 20.
			if (!this.cellOccupied[lane][cell] && this.pickupColumn[lane][cell] > -(this.scrollOffsets[2] / 32) - 2 && this.pickupColumn[lane][cell] < -(this.scrollOffsets[2] / 32) + 10 && (this.pickupColumn[lane][cell] << 5) + this.scrollOffsets[2] < this.playerX && (this.pickupColumn[lane][cell] << 5) + this.scrollOffsets[2] + 32 + this.scrollSpeed / 5 + 9 + 9 > this.playerX && lane * 20 + 65 < this.playerY + 20) {
				// If all twelve effect slots are busy, the pickup still counts and the cell is
				// still marked claimed, only without the effect or its sound.
				for(int drop = 0; drop < 12; ++drop) {
					if (!this.pickupFxActive[drop]) {
						this.pickupFxActive[drop] = true;
						this.pickupFxColumn[drop] = this.pickupColumn[lane][cell];
						this.pickupFxLane[drop] = (byte) lane;
						this.pickupFxTimer[drop] = 0;
						this.audio.queueSfx(12, false);
						break;
					}
				}

				++this.pickupCount;
				if (this.pickupCount > 99) {
					this.pickupCount = 99;
				}

				this.cellOccupied[lane][cell] = true;
			}
		}

	}


    /**
     * The panel height is (options + 2) * 20, centred on y 150. With four options it is 120 pixels
     * tall from y 90, and each option row sits 20 pixels below the previous one, starting at top +
     * 40.
     */
    private void drawOptionsMenu(Graphics g) {
      int top = 150 - ((SoundManager.menuOptions.length + 2) * 20 >> 1);
      g.setColor(0, 59, 131);
      TextRenderer.fillRectangle(g, 0, top, 240, (SoundManager.menuOptions.length + 2) * 20);
      g.setColor(0, 69, 149);
      TextRenderer.fillRectangle(g, 0, top + 10, 240, (SoundManager.menuOptions.length + 2) * 20 - 20);
      this.sprite.drawImage(g, 8, 120, top + 20, 3);
      // The cursor is drawn only when bit 1 or bit 2 of frameCounter is set.
      if ((this.frameCounter & 6) != 0) {
         this.sprite.drawImage(g, 34, 10, top + 40 + this.cursor * 20, 6);
      }

      for(int row = 0; row < SoundManager.menuOptions.length; ++row) {
         int option = SoundManager.menuOptions[row];
         int rowY = top + 40 + row * 20;
         switch(option) {
         case 0:
            this.sprite.drawImage(g, 15, 60, rowY, 6);
            this.sprite.drawImage(g, this.audio.isMusicEnabled() ? 19 : 20, 180, rowY, 6);
            break;
         case 1:
            this.sprite.drawImage(g, 12, 60, rowY, 6);
            this.sprite.drawImage(g, this.audio.isSfxEnabled() ? 19 : 20, 180, rowY, 6);
            break;
         case 2: {
            this.sprite.drawImage(g, 13, 60, rowY, 6);
            // Volume 100 and 60 have their own icons, and any other value uses the third one.
            // processOptionsInput steps the volume 100, 60, 20 and back to 100.
            int volume = SoundManager.getVolume();
            int icon;
            if (volume == 100) {
               icon = 21;
            } else if (volume == 60) {
               icon = 22;
            } else {
               icon = 23;
            }

            this.sprite.drawImage(g, icon, 180, rowY, 6);
            break;
         }
         case 3:
            this.sprite.drawImage(g, 14, 60, rowY, 6);
            this.sprite.drawImage(g, this.audio.isVibrationEnabled() ? 19 : 20, 180, rowY, 6);
            break;
         default:
            break;
         }
      }

   }


    /**
     * Releases image, sound and data slots by id (230, 17 and 8 of them), then re-requests images
     * 0 and 32, the images drawBackground is called with, so the progress bar and menus can draw
     * while the next batch loads.
     */
    private void clearAll() {
      ResourceLoader resources = this.loader;

      int index;
      for(index = 0; index < 230; ++index) {
         resources.releaseImage(index);
      }

      for(index = 0; index < 17; ++index) {
         resources.releaseSound(index);
      }

      for(index = 0; index < 8; ++index) {
         resources.releaseData(index);
      }

      // The road tile image is dropped so the collection below can reclaim it. STAGE_LOAD creates
      // a new one.
      if (this.background != null) {
         this.background = null;
      }

      this.loader.requestImage(0);
      this.loader.requestImage(32);
      System.gc();
   }


    private void setupBoss(int level) {
      this.bossEntryOffset = 100;
      // This works out to 260, since bossEntryOffset was just set to 100.
      this.bossX = this.bossEntryOffset + 160;
      // bossY starts at 40, inside the range of every pattern.
      this.bossY = 40;
      // Coin flip for the boss's first direction. Math.abs keeps the remainder at 0 or 1.
      if (Math.abs((random.nextInt() + (int)System.currentTimeMillis()) % 2) == 0) {
         this.bossMovingDown = false;
      } else {
         this.bossMovingDown = true;
      }

      // The warning arrays are dropped, collected and recreated, so no warning from a previous
      // boss stays visible.
      this.warningVisible = null;
      this.warningX = null;
      this.warningY = null;
      System.gc();
      this.warningVisible = new boolean[3];
      this.warningX = new int[3];
      this.warningY = new int[3];
      // Attack counters restart so the new boss begins its pattern from the first step.
      this.attackStep = 0;
      this.attackPhase = 0;
      this.beamTimer = 0;
      this.warningTimer = 0;
      this.beamFade = 0;
      // Level 6 and any unlisted level leave the boss offset, health and type as they were.
      if (level == 0) {
         this.bossOffsetY = 60;
         // Levels 0 to 3 get 20 health and levels 4, 5 and 7 get 40. bossType equals the level and
         // selects both the movement pattern and the enemySprites row used for its shots.
         this.bossHealth = 20;
         this.bossMaxHealth = 20;
         this.bossType = 0;
      } else if (level == 1) {
         this.bossOffsetY = 67;
         this.bossHealth = 20;
         this.bossMaxHealth = 20;
         this.bossType = 1;
      } else if (level == 2) {
         this.bossOffsetY = 63;
         this.bossHealth = 20;
         this.bossMaxHealth = 20;
         this.bossType = 2;
      } else if (level == 3) {
         this.bossOffsetY = 67;
         this.bossHealth = 20;
         this.bossMaxHealth = 20;
         this.bossType = 3;
      } else if (level == 4) {
         this.bossOffsetY = 66;
         this.bossHealth = 40;
         this.bossMaxHealth = 40;
         this.bossType = 4;
      } else if (level == 5) {
         this.bossOffsetY = 67;
         this.bossHealth = 40;
         this.bossMaxHealth = 40;
         this.bossType = 5;
      } else if (level == 7) {
         this.bossOffsetY = 58;
         this.bossHealth = 40;
         this.bossMaxHealth = 40;
         this.bossType = 7;
      }

   }

    // Main gameplay screen
    private void paintRace(Graphics g) {
        // Top panel first. Everything else is drawn over it in screen order, ending with the
        // bottom panel and the overlays.
        sprite.drawImage(g, 89, 0, 0, 20);
        sprite.drawImage(g, 91, 18, 18, 36);
        // Score, most significant digit first
        int digit = 0, place = 1;
        while (true) {
            if (digit >= 8) break;
            // Race HUD digit sprites start at id 96 and are 9 pixels apart, starting at x 64.
            sprite.drawImage(g, points / (10000000 / place) % 10 + 96, digit*9 + 64, 18, 36);
            digit++; place *= 10;
        }
        sprite.drawImage(g, 94, 182, 16, 36);
        // Pickups show as two digits, tens at x 211 and units at x 219.
        sprite.drawImage(g, pickupCount / 10 % 10 + 96, 211, 16, 36);
        sprite.drawImage(g, pickupCount % 10 + 96, 219, 16, 36);

        int bkSel = currentLevel;
        // Stage 7 borrows the backdrop sprites of stage 6; the goal sprite does the same with
        // bossType.
        if (currentLevel == 7) bkSel = 6;
        // The far backdrop gets scrollOffsets[1] / 20, so it scrolls at a twentieth of the speed
        // of the middle strips.
        drawRoadSegment(g, bkSel, scrollOffsets[1] / 20, 20);
        // The strip at y 80 is shifted 45 pixels against the one at y 190. Four 80-pixel copies
        // starting at scrollY % 80 cover the screen, because that start lies between -79 and 0
        // once scrolling has begun.
        int scrollY = scrollOffsets[1] - 45;
        sprite.drawImage(g, bkSel * 3 + 134, scrollY % 80, 80, 20);
        sprite.drawImage(g, bkSel * 3 + 134, scrollY % 80 + 80, 80, 20);
        sprite.drawImage(g, bkSel * 3 + 134, scrollY % 80 + 160, 80, 20);
        sprite.drawImage(g, bkSel * 3 + 134, scrollY % 80 + 240, 80, 20);
        // Java's % keeps the sign of scrollOffsets[2]. For a positive scroll the first banner starts
        // between 0 and 127, so an extra copy at -128 fills the left gap. For zero or less, three
        // 128-wide copies starting between -127 and 0 already reach past 240.
        if (scrollOffsets[2] > 0) {
            TextRenderer.drawBanner(g, background, scrollOffsets[2] % 128 - 128, 90);
        }
        TextRenderer.drawBanner(g, background, scrollOffsets[2] % 128, 90);
        TextRenderer.drawBanner(g, background, scrollOffsets[2] % 128 + 128, 90);
        TextRenderer.drawBanner(g, background, scrollOffsets[2] % 128 + 256, 90);
        int scrollY2 = scrollOffsets[1];
        sprite.drawImage(g, bkSel * 3 + 134, scrollY2 % 80, 190, 20);
        sprite.drawImage(g, bkSel * 3 + 134, scrollY2 % 80 + 80, 190, 20);
        sprite.drawImage(g, bkSel * 3 + 134, scrollY2 % 80 + 160, 190, 20);
        sprite.drawImage(g, bkSel * 3 + 134, scrollY2 % 80 + 240, 190, 20);
        // Obstacles are drawn lane by lane from the back. Each lane is 20 pixels lower and 9
        // pixels further right than the previous one.
        int layer = 0;
        while (true) {
            if (layer >= 5) break;
            // An unknown kind reuses the sprite of the previous entry in the layer
            int spriteId = 0;
            int idx = 0;
            while (true) {
                if (idx >= obstacleCount[layer]) { layer++; break; }
                // Offsets count 32-pixel tiles and scrollOffsets[2] counts pixels. Only entries near the
                // visible range pass: with scrollOffsets[2] at -320, offsets -1 to 19 are drawn.
                if (obstacleColumn[layer][idx] > -(scrollOffsets[2] / 32) - 2 - 10
                        && obstacleColumn[layer][idx] < -(scrollOffsets[2] / 32) + 10) {
                    int offsetY;
                    // Kinds 0 and 1 cycle three frames each (167 to 169 and 170 to 172), while
                    // kinds 2 and 3 are still images.
                    if (obstacleKind[layer][idx] == 0) {
                        spriteId = frameCounter % 3 + 167;
                        offsetY = 10;
                    } else if (obstacleKind[layer][idx] == 1) {
                        spriteId = frameCounter % 3 + 170;
                        offsetY = 10;
                    } else if (obstacleKind[layer][idx] == 2) {
                        spriteId = 173;
                        offsetY = 10;
                    } else if (obstacleKind[layer][idx] == 3) {
                        // Kind 3 is drawn 6 pixels higher than the other kinds; offsetY serves
                        // here only as that vertical offset.
                        spriteId = 174;
                        offsetY = 4;
                    } else {
                        offsetY = 10;
                    }
                    // Offset 12 on layer 0 with scrollOffsets[2] at -320 lands at 384 - 320 + 3 = 67;
                    // each layer index adds 9 pixels.
                    int renderX = (obstacleColumn[layer][idx] * 32 + scrollOffsets[2]) + 3 + layer*9;
                    sprite.drawImage(g, spriteId, renderX, 80 + layer*20 + offsetY, 20);
                }
                idx++;
            }
        }

        // Objects, drawn row by row from back to front
        for (int row = 0; row < 9; row++) {
            // Nine half-rows are drawn back to front. Even rows are the five lanes (row / 2) and
            // odd rows lie between them, so objects in front overlap those behind.
            if (!bossPhase) {
                if (row % 2 == 0) {
                    // Uncollected pickups near the visible window get a shadow at row * 10 + 100
                    // and a four-frame sprite 25 pixels above it, both shifted row * 9 / 2 pixels
                    // right, which is 9 pixels per lane.
                    for (int idx = 0; idx < lanePickupCount[row / 2]; idx++) {
                        if (pickupColumn[row / 2][idx] > -(scrollOffsets[2] / 32) - 2 && pickupColumn[row / 2][idx] < -(scrollOffsets[2] / 32) + 10
                                && !cellOccupied[row / 2][idx]) {
                            sprite.drawImage(g, 109, row * 9 / 2 + ((pickupColumn[row / 2][idx] << 5) + scrollOffsets[2] + 20), row * 10 + 100, 3);
                            sprite.drawImage(g, frameCounter % 4 + 110,
                                    (pickupColumn[row / 2][idx] << 5) + scrollOffsets[2] + 20 + row * 9 / 2, row * 10 + 75, 3);
                        }
                    }
                }
                // Live enemies on this half-row. Each x is column * 32 + scrollOffsets[2] + 20,
                // plus 4 pixels per half-row.
                for (int idx = 0; idx < enemyCount; idx++) {
                    if (enemyColumn[idx] > -(scrollOffsets[2] / 32) - 2 && enemyColumn[idx] < -(scrollOffsets[2] / 32) + 10 && enemyRow[idx] == row
                            && enemyHits[idx] < enemyArmor[idx] + 1) {
                        sprite.drawImage(g, 109, enemyRow[idx] * 4 + ((enemyColumn[idx] << 5) + scrollOffsets[2] + 20), enemyRow[idx] * 10 + 100, 3);
                        if (enemyArmor[idx] == 0) {
                            // frameCounter / 2 % 2 alternates between the table ID and the next
                            // one every two frames: 212, 212, 213, 213. Only the first two columns
                            // of a enemySprites row are read.
                            sprite.drawImage(g, frameCounter / 2 % 2 + enemySprites[currentLevel][0],
                                    (enemyColumn[idx] << 5) + scrollOffsets[2] + 20 + enemyRow[idx] * 4, enemyRow[idx] * 10 + 70, 17);
                        } else {
                            sprite.drawImage(g, frameCounter / 2 % 2 + enemySprites[currentLevel][1],
                                    (enemyColumn[idx] << 5) + scrollOffsets[2] + 20 + enemyRow[idx] * 4, enemyRow[idx] * 10 + 65, 17);
                        }
                    }
                }
            } else if (bossX < 250 && row % 2 == 0) {
                for (int idx = 0; idx < 6; idx++) {
                    if (dropActive[idx] && dropRow[idx] == row) {
                        sprite.drawImage(g, 109, dropX[idx], row * 10 + 100, 3);
                        sprite.drawImage(g, frameCounter % 4 + 110, dropX[idx], row * 10 + 75, 17);
                    }
                }
                for (int idx = 0; idx < 10; idx++) {
                    if (shotActive[idx] && shotRow[idx] == row) {
                        sprite.drawImage(g, 109, shotX[idx], shotRow[idx] * 10 + 100, 3);
                        if (shotArmor[idx] == 0) {
                            // Boss shots use the enemySprites row of bossType: armor-0 shots use
                            // column 0 and armored shots column 1.
                            sprite.drawImage(g, frameCounter / 2 % 2 + enemySprites[bossType][0], shotX[idx], shotRow[idx] * 10 + 70, 17);
                        } else {
                            sprite.drawImage(g, frameCounter / 2 % 2 + enemySprites[bossType][1], shotX[idx], shotRow[idx] * 10 + 65, 17);
                        }
                    }
                }
            }
            // Drawn on rows whose row / 2 equals lanePos / 3, and hidden on odd invincibleTimer
            // values, which makes the player flash.
            if (lanePos / 3 == row / 2 && invincibleTimer % 2 == 0) {
                if (crashed) {
                    // After death, sprite 84 shows only while poseStep is above zero.
                    if (poseStep > 0) {
                        sprite.drawImage(g, 84, playerX, playerY + 5 + 10, 3);
                    }
                } else {
                    sprite.drawImage(g, 109, playerX, playerY + jumpHeight + 20 - 6 + 10, 17);
                    if (scrollSpeed > 20) {
                        sprite.drawImage(g, playerFrame, playerX, playerY + 5 + 10, 3);
                    } else {
                        sprite.drawImage(g, playerFrame, playerX, playerY + 10, 3);
                    }
                }
            }
            // A beam is drawn on the half-row that contains beamRow. State 0 is a 2-pixel white
            // line at y beamReach; states 1 and 2 are a black bar from x 0 to beamX with a sprite
            // at beamX - 240, animated in state 2.
            if (bossPhase && bossX < 250) {
                for (int idx = 0; idx < 3; idx++) {
                    if (beamActive[idx] && beamRow[idx] > row * 10 - 10 && beamRow[idx] <= row * 10) {
                        if (beamState[idx] == 0) {
                            g.setColor(255, 255, 255);
                            TextRenderer.fillRectangle(g, 0, beamReach[idx] - 1, beamX[idx], 2);
                        } else if (beamState[idx] == 1) {
                            g.setColor(0, 0, 0);
                            TextRenderer.fillRectangle(g, 0, beamRow[idx] + 100 - 3, beamX[idx] + 2, 6);
                            sprite.drawImage(g, 154, beamX[idx] - 240, beamReach[idx] - 12, 20);
                        } else if (beamState[idx] == 2) {
                            g.setColor(0, 0, 0);
                            TextRenderer.fillRectangle(g, 0, beamRow[idx] + 100 - 3, beamX[idx] + 2, 6);
                            sprite.drawImage(g, frameCounter % 3 + 155, beamX[idx] - 240, beamReach[idx] - 12, 20);
                        }
                    }
                }
                for (int idx = 0; idx < 3; idx++) {
                    // Warnings are drawn on half-row warningY / 10 with the same perspective shift
                    // as the boss, warningY * 45 / 100 pixels to the right.
                    if (warningVisible[idx] && warningY[idx] / 10 == row) {
                        sprite.drawImage(g, 109, warningY[idx] * 45 / 100 + warningX[idx], warningY[idx] + 100, 3);
                        sprite.drawImage(g, 189, warningY[idx] * 45 / 100 + warningX[idx], warningY[idx] + 109 - 36, 3);
                    }
                }
                // The boss is drawn on its half-row, lifted by bossOffsetY. Pattern 7 uses sprite
                // set 6, so its three frames are 209 to 211.
                if (bossY / 10 == row) {
                    int pattern = bossType == 7 ? 6 : bossType;
                    sprite.drawImage(g, frameCounter % 3 + (pattern * 3 + 191),
                            bossX + bossY * 45 / 100, bossY + 100 - bossOffsetY, 20);
                }
            }
            // Race explosions and pickup effects stay on the road: their x is tile column * 32 +
            // scrollOffsets[2] + 20, so they scroll with it.
            if (!bossPhase) {
                for (int idx = 0; idx < 12; idx++) {
                    if (explosionActive[idx] && explosionLane[idx] == row) {
                        // explosionLane is compared with the row itself, 0 to 8, while pickupFxLane
                        // is compared with row / 2.
                        sprite.drawImage(g, explosionTimer[idx] + 118, (explosionX[idx] << 5) + scrollOffsets[2] + 20 + row * 9,
                                row * 20 + 65, 17);
                    }
                }
                if (row % 2 == 0) {
                    for (int idx = 0; idx < 12; idx++) {
                        if (pickupFxActive[idx] && pickupFxLane[idx] == row / 2) {
                            sprite.drawImage(g, pickupFxTimer[idx] + 114,
                                    (pickupFxColumn[idx] << 5) + scrollOffsets[2] + 20 + row * 9 / 2, row * 10 + 75, 17);
                        }
                    }
                }
            } else if (row % 2 == 0) {
                // Boss-phase explosions hold a screen x rather than a column, and updateRace
                // drifts them left.
                for (int idx = 0; idx < 6; idx++) {
                    if (bossExplosionActive[idx] && bossExplosionLane[idx] == row / 2) {
                        // The frame offsets here come from explosionTimer and, below, pickupFxTimer,
                        // the same arrays the main-stage shots use.
                        sprite.drawImage(g, explosionTimer[idx] + 118, bossExplosionX[idx] + row * 9 / 2, row * 10 + 65, 17);
                    }
                }
                for (int idx = 0; idx < 6; idx++) {
                    if (bossPickupFxActive[idx] && bossPickupFxRow[idx] == row) {
                        sprite.drawImage(g, pickupFxTimer[idx] + 114, bossPickupFxX[idx], row * 10 + 75, 17);
                    }
                }
            }
            if (row % 2 == 0) {
                for (int idx = 0; idx < 5; idx++) {
                    // A bullet's y at firing is playerY - 7, which is lane * 20 + 67, so it
                    // matches exactly one even row, row = lane * 2.
                    if (bulletActive[idx] && bulletY[idx] == row * 10 + 67) {
                        sprite.drawImage(g, 108, bulletX[idx], bulletY[idx] + 10, 3);
                    }
                }
                // The pending spark is drawn on the first even row and then cleared, so it shows
                // for a single frame.
                if (hitSparkPending) {
                    hitSparkPending = false;
                    sprite.drawImage(g, 153, hitSparkX, hitSparkY + 10, 3);
                }
            }
        }

        if (bossPhase && bossX < 250) {
            if (bossDefeated) {
                int effIdx = 0;
                while (true) {
                    if (effIdx >= 6) break;
                    if (sparkleActive[effIdx]) {
                        // sparkleSpot * 5 % 4 equals sparkleSpot % 4, so icons sit four to a row,
                        // 10 pixels apart. Each further row is 20 pixels lower and 9 pixels
                        // further right; index 5 lands at x +19, y +20.
                        int ex = sparkleSpot[effIdx] * 5 % 4 * 10;
                        int ey = sparkleSpot[effIdx] / 4 * 9;
                        sprite.drawImage(g, sparkleFrame[effIdx] + 118, ey + (bossX + ex),
                                bossY + 10 + sparkleSpot[effIdx] / 4 * 20 + 100 - bossOffsetY, 20);
                    }
                    effIdx++;
                }
            }
            // Health bar frame at y 23, 162 pixels wide, with a grey 158-pixel track inside it.
            g.setColor(0, 0, 0);
            TextRenderer.fillRectangle(g, 39, 23, 162, 6);
            g.setColor(98, 98, 98);
            TextRenderer.fillRectangle(g, 41, 25, 158, 2);
            g.setColor(246, 94, 0);
            // The full 158-pixel width scales with bossHealth / bossMaxHealth. From bossX 161 to
            // 200 it shrinks linearly to zero, and past 200 it is not drawn. bossMaxHealth must be
            // nonzero. With health 50 of 100 the bar is 79 pixels, and at bossX 180 it is 79 * 20
            // / 40 = 39.
            if (bossX - 160 <= 0) {
                TextRenderer.fillRectangle(g, 41, 25, bossHealth * 158 / bossMaxHealth, 2);
            } else if (bossX - 160 <= 40) {
                TextRenderer.fillRectangle(g, 41, 25, bossHealth * 158 / bossMaxHealth * (40 - (bossX - 160)) / 40, 2);
            }
        }
        // The lost pickups blink: they are drawn only on even frames.
        if (frameCounter % 2 == 0 && scatterActive) {
            int item = 0;
            while (true) {
                // Draws scatterCount + 1 sprites, at most four; the cap keeps item within the
                // four-entry scatterX and scatterY arrays. A negative scatterCount
                // draws none.
                int maxEff = scatterCount > 3 ? 3 : scatterCount;
                if (item > maxEff) break;
                sprite.drawImage(g, frameCounter % 4 + 110, scatterX[item], scatterY[item] + 10, 20);
                item++;
            }
        }
        // Popups are drawn centred on the player's x and alternate between two colours every
        // frame.
        int item = 0;
        while (true) {
            if (item >= 10) break;
            if (popupActive[item]) {
                if (frameCounter % 2 == 0) {
                    drawOutlinedText(g, popupText[item], playerX,
                            popupY[item] + popupOffset[item], 255, 167, 61, 255, 255, 255);
                } else {
                    drawOutlinedText(g, popupText[item], playerX,
                            popupY[item] + popupOffset[item], 249, 0, 20, 255, 255, 255);
                }
            }
            item++;
        }
        // Bottom panel from y 200, showing the countdown clock as minutes, seconds and hundredths
        // with separator sprite 106.
        g.setColor(0, 0, 0);
        TextRenderer.fillRectangle(g, 0, 200, 240, 40);
        sprite.drawImage(g, 90, 0, 200, 20);
        sprite.drawImage(g, 93, 127, 214, 36);
        sprite.drawImage(g, timeMinutes / 10 % 10 + 96, 168, 214, 36);
        sprite.drawImage(g, timeMinutes % 10 + 96, 177, 214, 36);
        sprite.drawImage(g, 106, 187, 214, 36);
        sprite.drawImage(g, timeSeconds / 10 % 10 + 96, 192, 214, 36);
        sprite.drawImage(g, timeSeconds % 10 + 96, 201, 214, 36);
        sprite.drawImage(g, 106, 211, 214, 36);
        sprite.drawImage(g, centiseconds / 10 % 10 + 96, 216, 214, 36);
        sprite.drawImage(g, centiseconds % 10 + 96, 225, 214, 36);
        sprite.drawImage(g, 128, 10, 230, 20);
        if (!bossPhase) {
            g.setColor(0, 117, 169);
            // The bar's right end is always x 220, since its x plus its width is 21 + 199; only
            // the left edge moves. totalDistance must be at least 200 here and at least 190 below, or
            // the divisor is zero. With totalDistance 20000 and distanceScrolled -5000, the bar runs from 71
            // to 220 and the marker sits at 18 + 47 = 65.
            if (distanceScrolled / (totalDistance / 200) + 199 > 0) {
                TextRenderer.fillRectangle(g, 21 - distanceScrolled / (totalDistance / 200), 232, distanceScrolled / (totalDistance / 200) + 199, 4);
            }
            if (18 - distanceScrolled / (totalDistance / 190) <= 208) {
                sprite.drawImage(g, 127, 18 - distanceScrolled / (totalDistance / 190), 227, 20);
            } else {
                sprite.drawImage(g, 127, 208, 227, 20);
            }
        } else {
            sprite.drawImage(g, 127, 208, 227, 20);
        }

        // The overlay shows only while charging with poseStep at zero.
        if (finishing && poseStep == 0) {
            // animState is non-zero while the band opens and 0 once it is fully open, with sprite
            // 124 shown. updateRace steps slideOffset and switches animState.
            if (animState != 0) {
                g.setColor(80, 0, 71);
                // The band is slideOffset * 14 + 1 tall and centered on y 119. At slideOffset 3 it
                // spans y 98 to 140, the same 43-pixel band drawn when animState is 0.
                TextRenderer.fillRectangle(g, 0, 119 - slideOffset * 7, 240, slideOffset * 14 + 1);
                if (slideOffset > 0) {
                    g.setColor(100, 1, 89);
                    TextRenderer.fillRectangle(g, 0, 119 - (slideOffset << 2), 240, (slideOffset << 3) + 1);
                }
            } else {
                g.setColor(80, 0, 71);
                TextRenderer.fillRectangle(g, 0, 98, 240, 43);
                g.setColor(100, 1, 89);
                TextRenderer.fillRectangle(g, 0, 108, 240, 23);
                sprite.drawImage(g, 124, 120, 113, 17);
            }
        }
    }

    private void updateRace() {
        // Start and finish poses
        if (starting) {
            // Without finishing, poseStep 3 to 1 show the start frames and 0 ends the start. With
            // finishing, 6 to 1 show the finishing frames and 0 keeps the last one.
            if (!finishing) {
                if (poseStep == 3) {
                    playerFrame = 61;
                } else if (poseStep == 2) {
                    playerFrame = 79;
                } else if (poseStep == 1) {
                    playerFrame = 80;
                } else {
                    playerFrame = 60;
                    starting = false;
                    // In the boss phase the speed is left as it is, so the fight keeps its current
                    // scroll.
                    if (!bossPhase) {
                        scrollSpeed = 5;
                        combo = 0;
                        speedChangeTimer = 20;
                    }
                }
            } else if (poseStep == 6) {
                playerFrame = 61;
            } else if (poseStep == 5) {
                playerFrame = 79;
            } else if (poseStep == 4) {
                playerFrame = 80;
            } else if (poseStep == 3) {
                playerFrame = 81;
            } else if (poseStep == 2) {
                playerFrame = 82;
            } else if (poseStep == 1) {
                playerFrame = 83;
            }
        }

        // Movement overrides the pose frame. Above speed 20, frames 75 to 77 change every two
        // frames; otherwise frames 62 to 71 cycle over 20 frames.
        if (scrollSpeed != 0) {
            if (scrollSpeed > 20) {
                playerFrame = frameCounter / 2 % 3 + 75;
            } else {
                playerFrame = frameCounter % 20 / 2 + 62;
            }
        }

        // Poses advance every other frame, so the three start poses take six frames.
        if (starting && frameCounter % 2 == 0) {
            poseStep--;
        }

        // After a crash poseStep starts at 2 and drops to 1 on the next frame. After that it falls
        // only on 3 of every 9 frames (frameCounter / 3 % 3 == 0), which keeps sprite 84 on screen
        // longer.
        if (crashed) {
            if (poseStep == 2) {
                poseStep--;
            } else if (frameCounter / 3 % 3 == 0) {
                poseStep--;
            }
        }

        if (poseStep < 0) {
            poseStep = 0;
        }

        // Key 32 opens the pause menu unless the attempt is already finishing. Everything inside
        // this branch is the normal race frame.
        if (!BaseCanvas.isKeyPressed(32) || finishing) {
            // Shooting
            if (jumpTimer == 0 && scrollSpeed <= 20 && !starting) {
                // Shooting is allowed only on the ground, at cruising speed or slower, and after
                // the start poses have ended.
                if (shootTimer > 0) {
                    shootTimer--;
                }

                // Key 16 starts a shot when the player sits exactly on a lane, the cooldown has
                // run out and at least one of the five bullet slots is free. In the boss phase the
                // boss must also still have health.
                if (BaseCanvas.isKeyPressed(16) && !finishing
                        && (bossHealth > 0 || !bossPhase) && shootTimer <= 0 && lanePos % 3 == 0) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (!bulletActive[slot]) {
                            shootTimer = 3;
                        }
                    }
                }

                // A shot takes three frames. The bullet appears on the frame shootTimer reaches 2
                // and takes the first free slot.
                if (shootTimer == 3) {
                    playerFrame = 72;
                } else if (shootTimer == 2) {
                    playerFrame = 73;
                    for (int slot = 0; slot < 5; slot++) {
                        if (!bulletActive[slot]) {
                            bulletActive[slot] = true;
                            bulletX[slot] = playerX;
                            bulletY[slot] = playerY - 7;
                            // bulletSpeed is shared, so a new shot also changes how fast the older
                            // bullets travel.
                            bulletSpeed = scrollSpeed;
                            audio.queueSfx(10, false);
                            break;
                        }
                    }
                } else if (shootTimer == 1) {
                    playerFrame = 72;
                }
            }

            // Move bullets
            for (int slot = 0; slot < 5; slot++) {
                if (bulletActive[slot]) {
                    // Bullets live until x 320. At speed 20 with bulletSpeed 20 each one moves 35
                    // pixels a frame, so a bullet fired at x 50 expires after eight moves.
                    if (bulletX[slot] < 320) {
                        bulletX[slot] += bulletSpeed + 35 - scrollSpeed;
                    } else {
                        bulletActive[slot] = false;
                    }
                }
            }

            if (bossPhase) {
                // Time-up: the boss withdraws to the right without taking damage, beams fade and
                // shots keep drifting. Once bossX passes 250 the finish overlay starts with
                // poseStep already 0.
                if (timeUp) {
                    // Fade out active beams
                    boolean anyBeam = false;
                    for (int b = 0; b < 3; b++) {
                        if (beamActive[b]) {
                            // Trace from a firing beam with beamFade 0: count 1 sets state 1,
                            // count 2 sets state 0, and on the next frame that thin state forces
                            // 5, so the increment makes 6 and the beam ends.
                            if (beamState[b] == 0) {
                                beamFade = 5;
                            }
                            anyBeam = true;
                        }
                    }
                    if (anyBeam) {
                        beamFade++;
                        for (int b = 0; b < 3; b++) {
                            if (beamActive[b]) {
                                if (beamFade == 1) {
                                    beamState[b] = 1;
                                } else {
                                    beamState[b] = 0;
                                    if (beamFade == 6) {
                                        beamActive[b] = false;
                                    }
                                }
                            }
                        }
                    }

                    // Boss leaves the screen
                    bossX += 4;
                    // Warnings leave faster than the boss, 6 pixels a frame against its 4.
                    warningX[0] += 6;
                    warningX[1] += 6;
                    warningX[2] += 6;
                    for (int s = 0; s < 10; s++) {
                        if (shotActive[s]) {
                            // Shots drift left at half the road speed and are dropped once shotX +
                            // 56 is below 0.
                            shotX[s] -= scrollSpeed / 2;
                            if (shotX[s] + 36 + 20 < 0) {
                                shotActive[s] = false;
                            }
                        }
                    }
                    // The overlay starts here with poseStep already 0, so it slides in over the
                    // next frames without any pose sequence.
                    if (bossX > 250 && !finishing) {
                        finishing = true;
                        setSoftKeys(0, 0);
                        scrollSpeed = 0;
                        combo = 0;
                        animState = 1;
                        slideOffset = 0;
                        poseStep = 0;
                    }
                } else if (bossHealth <= 0) {
                    // Defeat: beams fade as above, sparkles play on the wreck, every remaining
                    // shot explodes, and the boss drifts right one pixel a frame until it passes
                    // 250.
                    bossDefeated = true;

                    // Fade out active beams
                    boolean anyBeam = false;
                    for (int b = 0; b < 3; b++) {
                        if (beamActive[b]) {
                            if (beamState[b] == 0) {
                                beamFade = 5;
                            }
                            anyBeam = true;
                        }
                    }
                    if (anyBeam) {
                        beamFade++;
                        for (int b = 0; b < 3; b++) {
                            if (beamActive[b]) {
                                if (beamFade == 1) {
                                    beamState[b] = 1;
                                } else {
                                    beamState[b] = 0;
                                    if (beamFade == 6) {
                                        beamActive[b] = false;
                                    }
                                }
                            }
                        }
                    }

                    // Each sparkle shows frames 0 to 3 and frees its slot on the following
                    // advance.
                    for (int s = 0; s < 6; s++) {
                        if (sparkleActive[s]) {
                            sparkleFrame[s]++;
                            if (sparkleFrame[s] > 3) {
                                sparkleFrame[s] = 0;
                                sparkleActive[s] = false;
                            }
                        }
                    }

                    // Keep spawning sparkles on the wrecked boss until two attempts fail
                    int misses = 0;
                    // Keeps filling free slots while coin flips succeed. A failed flip or a full
                    // pool counts as a miss, and two misses end the loop, so each frame adds a
                    // random number of sparkles.
                    while (misses < 2) {
                        int slot = 0;
                        while (slot < 6 && sparkleActive[slot]) {
                            slot++;
                        }
                        if (slot < 6 && Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2) == 0) {
                            int spot = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 16);
                            if (-1 != spot) {
                                sparkleSpot[slot] = spot;
                                sparkleFrame[slot] = 0;
                                sparkleActive[slot] = true;
                            }
                        } else {
                            misses++;
                        }
                    }

                    // Every remaining shot explodes
                    for (int s = 0; s < 10; s++) {
                        if (shotActive[s]) {
                            shotActive[s] = false;
                            // Each explosion takes the first free slot of six and is skipped when
                            // all are busy. Its sound is held back while poses run.
                            for (int e = 0; e < 6; e++) {
                                if (!bossExplosionActive[e]) {
                                    bossExplosionActive[e] = true;
                                    explosionTimer[e] = 0;
                                    bossExplosionX[e] = shotX[s];
                                    bossExplosionLane[e] = (byte) (shotRow[s] / 2);
                                    if (!starting) {
                                        audio.queueSfx(11, false);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    bossX++;
                    warningX[0] += 2;
                    warningX[1] += 2;
                    warningX[2] += 2;
                    // From bossX 160 the drift needs 91 frames to pass 250. Then the level either
                    // moves to its next boss or ends.
                    if (bossX > 250) {
                        audio.stopMusic();
                        // Level 6 chains bosses: each defeat calls setupBoss(bossType + 1) with
                        // half health, from type 3 on to type 5, and only the defeat of type 5
                        // goes to the results.
                        if (currentLevel == 6 && bossType != 5) {
                            // Next boss of the final stage
                            audio.playMusic(1, true);
                            bossDefeated = false;
                            sparkleActive = null;
                            sparkleFrame = null;
                            sparkleSpot = null;
                            System.gc();
                            sparkleActive = new boolean[6];
                            sparkleFrame = new int[6];
                            sparkleSpot = new int[6];
                            bossPhase = true;
                            // The road grid and enemy state are rebuilt as they are at a section
                            // wrap, while the boss phase stays on.
                            cellOccupied = null;
                            enemyHits = null;
                            animCounter = null;
                            System.gc();
                            cellOccupied = new boolean[5][gridSize];
                            enemyHits = new byte[enemyCount];
                            animCounter = new byte[enemyCount];
                            attackStep = 0;
                            attackPhase = 0;
                            beamTimer = 0;
                            warningTimer = 0;
                            beamFade = 0;
                            setupBoss(bossType + 1);
                            // Type 4 gets 40 and keeps half, 20, with bossMaxHealth still 40, so
                            // its bar starts half full and its speed-up threshold is already met.
                            // Type 5 gets 20, and its maximum is lowered to 20 as well.
                            bossHealth /= 2;
                            if (bossType == 5) {
                                bossMaxHealth = bossHealth;
                            }
                        } else {
                            // Every other level, and the last boss of level 6, ends here: sound 4
                            // plays and stage 3 takes over.
                            audio.stopMusic();
                            audio.play(4, false);
                            // Result counters and timing fields restart from 0 before stage 3.
                            resultPhase = 0;
                            resultTitleX = 0;
                            resultRowX = 0;
                            resultTrackX = 0;
                            resultRankX = 0;
                            startMillis = 0L;
                            endMillis = 0L;
                            elapsed = 0;
                            setSoftKeys(0, 0);
                            System.gc();
                            stage = STAGE_RESULTS;
                        }
                    }
                } else {
                    // Normal fight: shots drift, the boss enters, and then its bossType pattern
                    // moves it, fires and runs the beam attacks.
                    for (int s = 0; s < 10; s++) {
                        if (shotActive[s]) {
                            shotX[s] -= scrollSpeed / 2;
                            if (shotX[s] + 36 + 20 < 0) {
                                shotActive[s] = false;
                            }
                        }
                    }

                    // Half health doubles the boss's step; for example, 10 of 20 health gives
                    // speed 4.
                    if (bossHealth <= bossMaxHealth / 2) {
                        bossSpeed = 4;
                    } else {
                        bossSpeed = 2;
                    }

                    if (bossEntryOffset != 0) {
                        // Boss slides in
                        bossEntryOffset -= 3;
                        bossX = bossEntryOffset + 160;
                        // The offset falls 100, 97 and so on to 1 and then -2, which is clamped to
                        // 0, so the entry takes 34 frames. Music 2 then starts, except on level 6,
                        // which keeps music 1.
                        if (bossEntryOffset <= 0) {
                            bossEntryOffset = 0;
                            if (currentLevel != 6) {
                                audio.playMusic(2, true);
                            }
                        }
                    } else {
                        // Each case moves the boss, fires when bossY is a multiple of 20 and
                        // counts attackStep up to its beam attack. bossY steps by 2 or 4, so a
                        // multiple of 20 comes every 10 or 5 frames.
                        switch (bossType) {
                            case 0:
                                // Pattern 0 bounces between bossY 20 and 60 and has no beam.
                                if (!bossMovingDown) {
                                    bossY -= bossSpeed;
                                    if (bossY <= 20) {
                                        bossY = 20;
                                        bossMovingDown = true;
                                    }
                                } else {
                                    bossY += bossSpeed;
                                    if (bossY >= 60) {
                                        bossY = 60;
                                        bossMovingDown = false;
                                    }
                                }

                                // Above half health the counter is reset so each volley is a pair.
                                // At or below half it runs 0 to 4 and each volley is a single
                                // shot.
                                if (bossY % 20 == 0) {
                                    if (bossHealth > bossMaxHealth / 2) {
                                        shotPatternCounter = 0;
                                    } else {
                                        shotPatternCounter %= 5;
                                    }

                                    // At or below half health one shot leaves from the boss's own
                                    // half-row, every fifth one armored. Above half, counter 0
                                    // places a shot two half-rows up and, without breaking,
                                    // continues to the next free slot, where the now non-zero
                                    // counter places a second shot two half-rows down. Moving up
                                    // arms the lower shot and moving down arms the upper one.
                                    for (int s = 0; s < 10; s++) {
                                        if (!shotActive[s]) {
                                            shotActive[s] = true;
                                            if (bossHealth <= bossMaxHealth / 2) {
                                                shotRow[s] = (byte) (bossY / 10);
                                                shotX[s] = bossX + 9;
                                                shotHits[s] = 0;
                                                if (shotPatternCounter == 4) {
                                                    shotArmor[s] = 1;
                                                } else {
                                                    shotArmor[s] = 0;
                                                }
                                                shotPatternCounter++;
                                                break;
                                            }

                                            shotHits[s] = 0;
                                            if (shotPatternCounter != 0) {
                                                shotRow[s] = (byte) (bossY / 10 + 2);
                                                shotX[s] = bossX + 18;
                                                if (!bossMovingDown) {
                                                    shotArmor[s] = 1;
                                                } else {
                                                    shotArmor[s] = 0;
                                                }
                                                break;
                                            }

                                            shotRow[s] = (byte) (bossY / 10 - 2);
                                            shotX[s] = bossX;
                                            if (!bossMovingDown) {
                                                shotArmor[s] = 0;
                                            } else {
                                                shotArmor[s] = 1;
                                            }
                                            shotPatternCounter++;
                                        }
                                    }
                                }
                                break;
                            case 1:
                                // Pattern 1 bounces between 20 and 60 and counts a step each time
                                // bossY lands on 40. On the fifth step the boss stops there and
                                // fires one beam from itself.
                                if (attackStep < 5) {
                                    if (!bossMovingDown) {
                                        bossY -= bossSpeed;
                                        if (bossY <= 20) {
                                            bossY = 20;
                                            bossMovingDown = true;
                                        }
                                    } else {
                                        bossY += bossSpeed;
                                        if (bossY >= 60) {
                                            bossY = 60;
                                            bossMovingDown = false;
                                        }
                                    }
                                }

                                // The beam lasts 38 frames and then sets attackStep back to 0,
                                // which lets the boss move again. Its length and y follow the
                                // boss: beamX = bossX + 20 + bossY * 45 / 100 and beamReach =
                                // bossY + 100 - bossOffsetY + 30.
                                if (attackStep == 5) {
                                    beamTimer++;
                                    beamActive[0] = true;
                                    beamX[0] = bossX + 20 + bossY * 45 / 100;
                                    beamReach[0] = bossY + 100 - bossOffsetY + 30;
                                    beamRow[0] = bossY;
                                    if (beamTimer > 38) {
                                        beamTimer = 0;
                                        attackStep = 0;
                                        beamState[0] = 0;
                                        beamActive[0] = false;
                                    } else if (beamTimer >= 10 && beamTimer <= 33) {
                                        if (beamTimer == 11 || beamTimer == 33) {
                                            beamState[0] = 1;
                                        } else if (beamTimer > 11 && beamTimer < 33) {
                                            beamState[0] = 2;
                                        }
                                    } else {
                                        beamState[0] = 0;
                                    }
                                }

                                // Volleys here are a pair above and below the boss's half-row
                                // while above half health, or one shot on its own half-row at or
                                // below half. None of them are armored.
                                if (attackStep < 5 && bossY % 20 == 0) {
                                    for (int s = 0; s < 10; s++) {
                                        if (!shotActive[s]) {
                                            shotActive[s] = true;
                                            shotArmor[s] = 0;
                                            shotHits[s] = 0;
                                            if (bossHealth <= bossMaxHealth / 2) {
                                                shotRow[s] = (byte) (bossY / 10);
                                                shotX[s] = bossX + 9;
                                                break;
                                            }

                                            if (shotPatternCounter != 0) {
                                                shotRow[s] = (byte) (bossY / 10 + 2);
                                                shotX[s] = bossX + 18;
                                                shotPatternCounter = 0;
                                                break;
                                            }

                                            shotRow[s] = (byte) (bossY / 10 - 2);
                                            shotX[s] = bossX;
                                            shotPatternCounter++;
                                        }
                                    }
                                }

                                // bossY moves in even steps from 40, so it lands exactly on 40
                                // once on each pass through the middle.
                                if (bossY / 20 == 2 && bossY % 20 == 0 && attackStep != 5) {
                                    attackStep++;
                                }
                                break;
                            case 2:
                                // Pattern 2 bounces over the full 0 to 80 range and counts a step
                                // at each end. After three steps the boss halts at an end and
                                // fires a beam that it holds while it sweeps.
                                if (attackStep < 3 || attackPhase != 0) {
                                    if (!bossMovingDown) {
                                        bossY -= bossSpeed;
                                        if (bossY <= 0) {
                                            bossY = 0;
                                            bossMovingDown = true;
                                        }
                                    } else {
                                        bossY += bossSpeed;
                                        if (bossY >= 80) {
                                            bossY = 80;
                                            bossMovingDown = false;
                                        }
                                    }
                                }

                                if (attackStep == 3) {
                                    beamTimer++;
                                    beamActive[0] = true;
                                    beamX[0] = bossX + 20 + bossY * 45 / 100;
                                    beamReach[0] = bossY + 100 - bossOffsetY + 18;
                                    beamRow[0] = bossY;
                                    if (beamTimer > 38) {
                                        beamTimer = 0;
                                        attackStep = 0;
                                        beamState[0] = 0;
                                        beamActive[0] = false;
                                    } else if (beamTimer >= 10 && beamTimer <= 33) {
                                        if (beamTimer == 11 || beamTimer == 33) {
                                            beamState[0] = 1;
                                        } else if (beamTimer > 11 && beamTimer < 33) {
                                            // Beam holds while the boss sweeps
                                            beamState[0] = 2;
                                            attackPhase = 1;
                                            beamTimer = 11;
                                            // The sweep ends when the boss reaches bossY 40 (bossY
                                            // / 10 == 4 on a multiple of 20). The timer then jumps
                                            // to 32, so the beam shows state 1 at 33, the thin
                                            // line from 34, and ends after 38.
                                            if (bossY / 10 == 4 && bossY % 20 == 0) {
                                                attackPhase = 0;
                                                beamTimer = 32;
                                            }
                                        }
                                    } else {
                                        beamState[0] = 0;
                                    }
                                }

                                // One unarmored shot per multiple of 20, fired only before the
                                // beam attack.
                                if (attackStep < 3 && bossY % 20 == 0) {
                                    for (int s = 0; s < 10; s++) {
                                        if (!shotActive[s]) {
                                            shotActive[s] = true;
                                            shotRow[s] = (byte) (bossY / 10);
                                            shotX[s] = bossX + 9;
                                            shotHits[s] = 0;
                                            shotArmor[s] = 0;
                                            break;
                                        }
                                    }
                                }

                                if ((bossY / 20 == 0 || bossY / 20 == 4) && bossY % 20 == 0 && attackStep != 3) {
                                    attackStep++;
                                }
                                break;
                            case 3:
                                // Pattern 3 first blinks a warning at (140, 40) for 16 frames
                                // while the boss waits; the break leaves the switch, so nothing
                                // moves or fires then. attackPhase stays 1 afterwards, so the
                                // blink happens once per boss.
                                if (attackPhase == 0) {
                                    warningX[0] = 140;
                                    warningY[0] = 40;
                                    warningTimer++;
                                    if (warningTimer % 2 == 0) {
                                        warningVisible[0] = true;
                                        if (warningTimer == 16) {
                                            attackPhase = 1;
                                        }
                                    } else {
                                        warningVisible[0] = false;
                                    }
                                    break;
                                }

                                // The warning moves opposite to the boss. The limits put it at 80
                                // when the boss is at 0 and at 0 when the boss is at 80.
                                if (attackStep < 5) {
                                    if (!bossMovingDown) {
                                        bossY -= bossSpeed;
                                        warningY[0] += bossSpeed;
                                        if (bossY <= 0) {
                                            bossY = 0;
                                            warningY[0] = 80;
                                            bossMovingDown = true;
                                        }
                                    } else {
                                        bossY += bossSpeed;
                                        warningY[0] -= bossSpeed;
                                        if (bossY >= 80) {
                                            bossY = 80;
                                            warningY[0] = 0;
                                            bossMovingDown = false;
                                        }
                                    }
                                }

                                // After five passes through bossY 40 the boss halts and the beam
                                // fires from the warning's position instead of from the boss.
                                if (attackStep == 5) {
                                    beamTimer++;
                                    beamActive[0] = true;
                                    beamX[0] = warningX[0] + bossY * 45 / 100 - 10;
                                    beamReach[0] = warningY[0] - 18 + 109 - 20;
                                    beamRow[0] = warningY[0];
                                    if (beamTimer > 38) {
                                        beamTimer = 0;
                                        attackStep = 0;
                                        beamState[0] = 0;
                                        beamActive[0] = false;
                                    } else if (beamTimer >= 10 && beamTimer <= 33) {
                                        if (beamTimer == 11 || beamTimer == 33) {
                                            beamState[0] = 1;
                                        } else if (beamTimer > 11 && beamTimer < 33) {
                                            beamState[0] = 2;
                                        }
                                    } else {
                                        beamState[0] = 0;
                                    }
                                }

                                if (attackStep < 5 && bossY % 20 == 0) {
                                    for (int s = 0; s < 10; s++) {
                                        if (!shotActive[s]) {
                                            shotActive[s] = true;
                                            shotHits[s] = 0;
                                            // The counter runs 1, 2, 0, so every third shot is
                                            // armored.
                                            shotPatternCounter = (shotPatternCounter + 1) % 3;
                                            if (shotPatternCounter == 0) {
                                                shotArmor[s] = 1;
                                            } else {
                                                shotArmor[s] = 0;
                                            }
                                            shotRow[s] = (byte) (bossY / 10);
                                            shotX[s] = bossX + 9;
                                            break;
                                        }
                                    }
                                }

                                if (bossY / 20 == 2 && bossY % 20 == 0 && attackStep != 5) {
                                    attackStep++;
                                }
                                break;
                            case 4:
                                // Pattern 4 never stops moving. It counts a step at every multiple
                                // of 20 and on the third step starts a beam attack at two random
                                // lanes.
                                if (!bossMovingDown) {
                                    bossY -= bossSpeed;
                                    if (bossY <= 0) {
                                        bossY = 0;
                                        bossMovingDown = true;
                                    }
                                } else {
                                    bossY += bossSpeed;
                                    if (bossY >= 80) {
                                        bossY = 80;
                                        bossMovingDown = false;
                                    }
                                }

                                if (attackStep == 3) {
                                    if (attackPhase == 0) {
                                        if (warningTimer == 0) {
                                            warningX[0] = 140;
                                            // Each warning lane is 0 to 4 times 20. When both
                                            // draws give the same lane, only warning 0 and beam 0
                                            // are used.
                                            warningY[0] = Math.abs((random.nextInt()
                                                    + (int) System.currentTimeMillis()) % 5) * 20;
                                            warningX[1] = 140;
                                            warningY[1] = Math.abs((random.nextInt()
                                                    + (int) System.currentTimeMillis()) % 5) * 20;
                                        }

                                        warningTimer++;
                                        if (warningTimer % 2 == 0) {
                                            warningVisible[0] = true;
                                            if (warningY[0] != warningY[1]) {
                                                warningVisible[1] = true;
                                            }
                                            // After 16 frames of blinking the beams fire
                                            // (attackPhase 1) for 38 frames. attackPhase 2 then
                                            // blinks the warnings out for 16 frames with the
                                            // visibility inverted, and the attack resets to step
                                            // 0.
                                            if (warningTimer == 16) {
                                                attackPhase = 1;
                                                warningTimer = 0;
                                            }
                                        } else {
                                            warningVisible[0] = false;
                                            if (warningY[0] != warningY[1]) {
                                                warningVisible[1] = false;
                                            }
                                        }
                                    } else if (attackPhase == 2) {
                                        warningTimer++;
                                        if (warningTimer % 2 == 0) {
                                            warningVisible[0] = false;
                                            warningVisible[1] = false;
                                            if (warningTimer == 16) {
                                                attackStep = 0;
                                                attackPhase = 0;
                                                warningTimer = 0;
                                            }
                                        } else {
                                            warningVisible[0] = true;
                                            if (warningY[0] != warningY[1]) {
                                                warningVisible[1] = true;
                                            }
                                        }
                                    } else {
                                        beamTimer++;
                                        beamActive[0] = true;
                                        beamX[0] = warningX[0] + warningY[0] * 45 / 100 - 13;
                                        beamReach[0] = warningY[0] - 18 + 109 - 20;
                                        beamRow[0] = warningY[0];
                                        if (warningY[0] != warningY[1]) {
                                            beamActive[1] = true;
                                            beamX[1] = warningX[1] + warningY[1] * 45 / 100 - 13;
                                            beamReach[1] = warningY[1] - 18 + 109 - 20;
                                            beamRow[1] = warningY[1];
                                        }

                                        if (beamTimer > 38) {
                                            beamTimer = 0;
                                            beamState[0] = 0;
                                            beamActive[0] = false;
                                            if (warningY[0] != warningY[1]) {
                                                beamState[1] = 0;
                                                beamActive[1] = false;
                                            }
                                            attackPhase = 2;
                                        } else if (beamTimer >= 10 && beamTimer <= 33) {
                                            if (beamTimer == 11 || beamTimer == 33) {
                                                beamState[0] = 1;
                                                if (warningY[0] != warningY[1]) {
                                                    beamState[1] = 1;
                                                }
                                            } else if (beamTimer > 11 && beamTimer < 33) {
                                                beamState[0] = 2;
                                                if (warningY[0] != warningY[1]) {
                                                    beamState[1] = 2;
                                                }
                                            }
                                        } else {
                                            beamState[0] = 0;
                                            if (warningY[0] != warningY[1]) {
                                                beamState[1] = 0;
                                            }
                                        }
                                    }
                                }

                                if (bossY % 20 == 0) {
                                    for (int s = 0; s < 10; s++) {
                                        if (!shotActive[s]) {
                                            shotActive[s] = true;
                                            shotHits[s] = 0;
                                            shotPatternCounter = (shotPatternCounter + 1) % 3;
                                            if (shotPatternCounter == 0) {
                                                shotArmor[s] = 1;
                                            } else {
                                                shotArmor[s] = 0;
                                            }
                                            shotRow[s] = (byte) (bossY / 10);
                                            shotX[s] = bossX + 9;
                                            break;
                                        }
                                    }
                                }

                                if (bossY % 20 == 0 && attackStep != 3) {
                                    attackStep++;
                                }
                                break;
                            case 5:
                                // Pattern 5 clamps at 0 and 80 without reversing there; it chooses
                                // its direction at multiples of 20 instead.
                                if (!bossMovingDown) {
                                    bossY -= bossSpeed;
                                    if (bossY < 0) {
                                        bossY = 0;
                                    }
                                } else {
                                    bossY += bossSpeed;
                                    if (bossY > 80) {
                                        bossY = 80;
                                    }
                                }

                                // Turn towards the player's lane
                                if (bossY % 20 == 0) {
                                    if (attackStep != 5) {
                                        attackStep++;
                                    }

                                    if (bossY == 80) {
                                        bossMovingDown = false;
                                    } else if (bossY == 0) {
                                        bossY = 0;
                                        bossMovingDown = true;
                                    } else if (bossY > 0 && bossY < 80) {
                                        // bossY / 10 / 2 is the boss's lane. It turns towards
                                        // lanePos / 3 and keeps its direction when the lanes
                                        // already match.
                                        if (bossY / 10 / 2 > lanePos / 3) {
                                            bossMovingDown = false;
                                        } else if (bossY / 10 / 2 < lanePos / 3) {
                                            bossMovingDown = true;
                                        }
                                    }
                                }

                                // On the fifth step one warning is placed on the player's current
                                // lane and, after blinking, fires a beam there. The player has the
                                // 16 blink frames plus 10 beam frames to leave that lane.
                                if (attackStep == 5) {
                                    if (attackPhase == 0) {
                                        if (warningTimer == 0) {
                                            warningX[0] = 140;
                                            warningY[0] = lanePos / 3 * 20;
                                        }

                                        warningTimer++;
                                        if (warningTimer % 2 == 0) {
                                            warningVisible[0] = true;
                                            if (warningTimer == 16) {
                                                attackPhase = 1;
                                                warningTimer = 0;
                                            }
                                        } else {
                                            warningVisible[0] = false;
                                        }
                                    } else if (attackPhase == 2) {
                                        warningTimer++;
                                        if (warningTimer % 2 == 0) {
                                            warningVisible[0] = false;
                                            if (warningTimer == 16) {
                                                attackStep = 0;
                                                attackPhase = 0;
                                                warningTimer = 0;
                                            }
                                        } else {
                                            warningVisible[0] = true;
                                        }
                                    } else {
                                        beamTimer++;
                                        beamActive[0] = true;
                                        beamX[0] = warningX[0] + warningY[0] * 45 / 100 - 13;
                                        beamReach[0] = warningY[0] - 18 + 109 - 20;
                                        beamRow[0] = warningY[0];
                                        if (beamTimer > 38) {
                                            beamTimer = 0;
                                            beamState[0] = 0;
                                            beamActive[0] = false;
                                            attackPhase = 2;
                                        } else if (beamTimer >= 10 && beamTimer <= 33) {
                                            if (beamTimer == 11 || beamTimer == 33) {
                                                beamState[0] = 1;
                                            } else if (beamTimer > 11 && beamTimer < 33) {
                                                beamState[0] = 2;
                                            }
                                        } else {
                                            beamState[0] = 0;
                                        }
                                    }
                                }

                                if (bossY % 20 == 0) {
                                    for (int s = 0; s < 10; s++) {
                                        if (!shotActive[s]) {
                                            shotActive[s] = true;
                                            shotHits[s] = 0;
                                            shotArmor[s] = 0;
                                            shotRow[s] = (byte) (bossY / 10);
                                            shotX[s] = bossX + 9;
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 7:
                                if (!bossMovingDown) {
                                    bossY -= bossSpeed;
                                    if (bossY < 0) {
                                        bossY = 0;
                                    }
                                } else {
                                    bossY += bossSpeed;
                                    if (bossY > 80) {
                                        bossY = 80;
                                    }
                                }

                                // Turn towards the player's lane
                                if (bossY % 20 == 0) {
                                    if (attackStep != 3) {
                                        attackStep++;
                                    }

                                    if (bossY == 80) {
                                        bossMovingDown = false;
                                    } else if (bossY == 0) {
                                        bossY = 0;
                                        bossMovingDown = true;
                                    } else if (bossY > 0 && bossY < 80) {
                                        if (bossY / 10 / 2 > lanePos / 3) {
                                            bossMovingDown = false;
                                        } else if (bossY / 10 / 2 < lanePos / 3) {
                                            bossMovingDown = true;
                                        }
                                    }
                                }

                                // After three steps, three warnings cover the player's lane, one
                                // of the next two lanes and one of the two after those, wrapping
                                // at 5. With the player in lane 2 they land in lane 2, lane 3 or
                                // 4, and lane 0 or 1.
                                if (attackStep == 3) {
                                    if (attackPhase == 0) {
                                        if (warningTimer == 0) {
                                            warningX[0] = 140;
                                            warningY[0] = lanePos / 3 * 20;
                                            warningX[1] = 140;
                                            warningY[1] = (lanePos / 3 + Math.abs((random.nextInt()
                                                    + (int) System.currentTimeMillis()) % 2) + 1) % 5 * 20;
                                            warningX[2] = 140;
                                            warningY[2] = (lanePos / 3 + Math.abs((random.nextInt()
                                                    + (int) System.currentTimeMillis()) % 2) + 3) % 5 * 20;
                                        }

                                        warningTimer++;
                                        if (warningTimer % 2 == 0) {
                                            for (int w = 0; w < 3; w++) {
                                                warningVisible[w] = true;
                                            }
                                            if (warningTimer == 16) {
                                                attackPhase = 1;
                                                warningTimer = 0;
                                            }
                                        } else {
                                            for (int w = 0; w < 3; w++) {
                                                warningVisible[w] = false;
                                            }
                                        }
                                    } else if (attackPhase != 2) {
                                        beamTimer++;
                                        for (int b = 0; b < 3; b++) {
                                            beamActive[b] = true;
                                            beamX[b] = warningX[b] + warningY[b] * 45 / 100 - 13;
                                            beamReach[b] = warningY[b] - 18 + 109 - 20;
                                            beamRow[b] = warningY[b];
                                            // On the 39th frame all three beams are cleared at
                                            // once and the loop stops early.
                                            if (beamTimer > 38) {
                                                beamTimer = 0;
                                                beamState[0] = 0;
                                                beamActive[0] = false;
                                                beamState[1] = 0;
                                                beamActive[1] = false;
                                                beamState[2] = 0;
                                                beamActive[2] = false;
                                                attackPhase = 2;
                                                break;
                                            }

                                            if (beamTimer >= 10 && beamTimer <= 33) {
                                                if (beamTimer == 11 || beamTimer == 33) {
                                                    beamState[b] = 1;
                                                } else if (beamTimer > 11 && beamTimer < 33) {
                                                    beamState[b] = 2;
                                                }
                                            } else {
                                                beamState[b] = 0;
                                            }
                                        }
                                    } else {
                                        warningTimer++;
                                        if (warningTimer % 2 == 0) {
                                            for (int w = 0; w < 3; w++) {
                                                warningVisible[w] = false;
                                            }
                                            if (warningTimer == 16) {
                                                attackStep = 0;
                                                attackPhase = 0;
                                                warningTimer = 0;
                                            }
                                        } else {
                                            for (int w = 0; w < 3; w++) {
                                                warningVisible[w] = true;
                                            }
                                        }
                                    }
                                }

                                if (bossY % 20 == 0) {
                                    for (int s = 0; s < 10; s++) {
                                        if (!shotActive[s]) {
                                            shotActive[s] = true;
                                            shotHits[s] = 0;
                                            shotArmor[s] = 0;
                                            shotRow[s] = (byte) (bossY / 10);
                                            shotX[s] = bossX + 9;
                                            break;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Age effects and drops
                for (int k = 0; k < 6; k++) {
                    if (bossExplosionActive[k]) {
                        // explosionTimer and pickupFxTimer are shared with the race effects at the
                        // same index, so boss effects age through indexes 0 to 5 of those arrays.
                        explosionTimer[k]++;
                        bossExplosionX[k] -= scrollSpeed / 2;
                        if (explosionTimer[k] > 3) {
                            bossExplosionActive[k] = false;
                        }
                    }
                    if (bossPickupFxActive[k]) {
                        pickupFxTimer[k]++;
                        bossPickupFxX[k] -= scrollSpeed / 2;
                        if (pickupFxTimer[k] > 3) {
                            bossPickupFxActive[k] = false;
                        }
                    }
                    if (dropActive[k]) {
                        dropX[k] -= scrollSpeed / 2;
                        // Drops are removed once dropX + 40 is below 0.
                        if (dropX[k] + 8 + 32 < 0) {
                            dropActive[k] = false;
                        }
                    }
                }

                // Bullets against shots, warnings and the boss
                for (int k = 0; k < 5; k++) {
                    // row is the bullet's lane, recovered from its fired y of lane * 20 + 67.
                    int row = (bulletY[k] - 67) / 20;
                    if (bulletActive[k]) {
                        for (int s = 0; s < 10; s++) {
                            // The bullet covers x from bulletX - 36 to bulletX + 16 and a shot
                            // covers ±12 around shotX. The four tests accept either bullet end
                            // inside the shot, or one span containing the other.
                            if (shotActive[s] && row == shotRow[s] / 2 && (bulletX[k] - 6 - 30 > shotX[s] - 12
                                    && bulletX[k] - 6 - 30 < shotX[s] + 12
                                    || bulletX[k] + 6 + 10 > shotX[s] - 12 && bulletX[k] + 6 + 10 < shotX[s] + 12
                                    || bulletX[k] - 6 - 30 < shotX[s] - 12 && bulletX[k] + 6 + 10 > shotX[s] + 12
                                    || bulletX[k] - 6 - 30 > shotX[s] - 12 && bulletX[k] + 6 + 10 < shotX[s] + 12)) {
                                bulletActive[k] = false;
                                shotHits[s]++;
                                // A destroyed shot leaves an explosion and a collectable drop,
                                // while a shot that survives shows a spark instead. Either way the
                                // bullet is spent and stops checking further shots.
                                if (shotHits[s] > shotArmor[s]) {
                                    shotActive[s] = false;
                                    for (int e = 0; e < 6; e++) {
                                        if (!bossExplosionActive[e]) {
                                            bossExplosionActive[e] = true;
                                            explosionTimer[e] = 0;
                                            bossExplosionX[e] = shotX[s];
                                            bossExplosionLane[e] = (byte) (shotRow[s] / 2);
                                            if (!starting) {
                                                audio.queueSfx(11, false);
                                            }
                                            break;
                                        }
                                    }
                                    for (int d = 0; d < 6; d++) {
                                        if (!dropActive[d]) {
                                            dropActive[d] = true;
                                            dropRow[d] = shotRow[s];
                                            dropX[d] = shotX[s];
                                            break;
                                        }
                                    }
                                    break;
                                }
                                spawnHitSpark(shotX[s] - scrollSpeed / 2, bulletY[k]);
                                break;
                            }
                        }
                    }

                    if (bulletActive[k]) {
                        for (int w = 0; w < 3; w++) {
                            // A visible warning in the bullet's lane stops the bullet within 12
                            // pixels of the warning's x, absorbing it with a spark. The warning
                            // takes no damage.
                            if (warningVisible[w] && (bulletY[k] - 67) / 10 == warningY[w] / 10 && (bulletX[k] - 6 - 15
                                    > warningX[w] + warningY[w] * 45 / 100 - 12
                                    && bulletX[k] - 6 - 15 < warningX[w] + warningY[w] * 45 / 100 + 12 || bulletX[k] + 6
                                    > warningX[w] + warningY[w] * 45 / 100 - 12
                                    && bulletX[k] + 6 < warningX[w] + warningY[w] * 45 / 100 + 12 || bulletX[k] - 6 - 15
                                    < warningX[w] + warningY[w] * 45 / 100 - 12
                                    && bulletX[k] + 6 > warningX[w] + warningY[w] * 45 / 100 + 12 || bulletX[k] - 6 - 15
                                    > warningX[w] + warningY[w] * 45 / 100 - 12
                                    && bulletX[k] + 6 < warningX[w] + warningY[w] * 45 / 100 + 12)) {
                                bulletActive[k] = false;
                                spawnHitSpark(warningX[w] + warningY[w] * 45 / 100, bulletY[k]);
                            }
                        }
                    }

                    // The boss is hit when its half-row is either half-row of the bullet's lane
                    // and the bullet has passed bossX + row * 9. The bullet is always spent, but
                    // health drops only after the entry and before time-up.
                    if (bulletActive[k] && (bossY / 10 == (bulletY[k] - 67) / 20 << 1
                            || bossY / 10 == ((bulletY[k] - 67) / 20 << 1) + 1) && bossX + row * 9 < bulletX[k]) {
                        bulletActive[k] = false;
                        spawnHitSpark(bossX + bossY * 45 / 100 + 18, bulletY[k]);
                        if (bossEntryOffset == 0 && bossHealth > 0 && !timeUp) {
                            bossHealth--;
                            if (bossHealth <= 0) {
                                // The kill adds 10000 points, and the defeat branch takes over
                                // from the next frame.
                                points += 10000;
                                audio.stopMusic();
                                audio.play(8, false);
                            }
                        }
                    }
                }

                // Shots and beams against the player
                if (!invincible && !finishing) {
                    // Each lane matches the lanePos values that round to it, (lanePos + 1) / 3:
                    // lane 0 is 0 and 1, lane 1 is 2 to 4, lane 2 is 5 to 7, lane 3 is 8 to 10 and
                    // lane 4 is 11 and 12.
                    for (int s = 0; s < 10; s++) {
                        if (shotActive[s] && (shotRow[s] / 2 == 0 && (lanePos == 0 || lanePos == 1)
                                || shotRow[s] / 2 == 1 && (lanePos == 2 || lanePos == 3 || lanePos == 4)
                                || shotRow[s] / 2 == 2 && (lanePos == 5 || lanePos == 6 || lanePos == 7)
                                || shotRow[s] / 2 == 3 && (lanePos == 8 || lanePos == 9 || lanePos == 10)
                                || shotRow[s] / 2 == 4 && (lanePos == 11 || lanePos == 12)) && hitsPlayer(shotX[s])) {
                            // The road keeps its speed. A hit with pickups makes the player
                            // invincible later in this pass, and one without pickups ends the
                            // attempt, which stops these checks through finishing.
                            takeHit(true);
                            shotHits[s] = (byte) (shotArmor[s] + 1);
                            shotActive[s] = false;
                            for (int e = 0; e < 6; e++) {
                                if (!bossExplosionActive[e]) {
                                    bossExplosionActive[e] = true;
                                    explosionTimer[e] = 0;
                                    bossExplosionX[e] = shotX[s];
                                    bossExplosionLane[e] = (byte) (shotRow[s] / 2);
                                    if (!starting) {
                                        audio.queueSfx(11, false);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    for (int b = 0; b < 3; b++) {
                        // A firing beam hurts the player on every frame their lanes match, and
                        // burns every shot on its half-row that lies left of beamReach.
                        if (beamActive[b] && beamState[b] > 0) {
                            if (beamRow[b] / 10 / 2 == lanePos / 3) {
                                takeHit(true);
                            }
                            for (int s = 0; s < 10; s++) {
                                if (shotActive[s] && beamRow[b] / 10 == shotRow[s] && shotX[s] < beamReach[b]) {
                                    shotActive[s] = false;
                                    for (int e = 0; e < 6; e++) {
                                        if (!bossExplosionActive[e]) {
                                            bossExplosionActive[e] = true;
                                            explosionTimer[e] = 0;
                                            bossExplosionX[e] = shotX[s];
                                            bossExplosionLane[e] = (byte) (shotRow[s] / 2);
                                            if (!starting) {
                                                audio.queueSfx(11, false);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Jump arc
                if (jumpTimer != 0) {
                    jumpTimer--;
                    // The arc is symmetric. As jumpTimer falls from 16 to 9 the height rises 4, 8,
                    // 11, 14, 16, 18, 19, 20, and it falls back the same way to 4 at 1 and 0 at 0.
                    // Frame 17 is the take-off at height 0.
                    if (jumpTimer == 17) {
                        jumpHeight = 0;
                        playerFrame = 61;
                    } else if (jumpTimer != 0) {
                        playerFrame = jumpTimer % 4 + 75;
                        if (jumpTimer == 1 || jumpTimer == 16) {
                            jumpHeight = 4;
                        } else if (jumpTimer == 2 || jumpTimer == 15) {
                            jumpHeight = 8;
                        } else if (jumpTimer == 3 || jumpTimer == 14) {
                            jumpHeight = 11;
                        } else if (jumpTimer == 4 || jumpTimer == 13) {
                            jumpHeight = 14;
                        } else if (jumpTimer == 5 || jumpTimer == 12) {
                            jumpHeight = 16;
                        } else if (jumpTimer == 6 || jumpTimer == 11) {
                            jumpHeight = 18;
                        } else if (jumpTimer == 7 || jumpTimer == 10) {
                            jumpHeight = 19;
                        } else if (jumpTimer == 8 || jumpTimer == 9) {
                            jumpHeight = 20;
                        }
                    } else if (jumpTimer == 0) {
                        jumpHeight = 0;
                    }
                }
            } else {
                // Enemies on screen move between rows
                for (int k = 0; k < enemyCount; k++) {
                    if (enemyColumn[k] > -(scrollOffsets[2] / 32) - 2 && enemyColumn[k] < -(scrollOffsets[2] / 32) + 10
                            && enemyRangeStart[k] != enemyRangeEnd[k]) {
                        // Each step moves one half-row. Counting to 5 on an even row and stepping
                        // straight off an odd row gives one lane change every six frames, bouncing
                        // at rows 0 and 8.
                        if (!enemyMovingDown[k]) {
                            animCounter[k]++;
                            if (animCounter[k] == 5 || enemyRow[k] % 2 == 1) {
                                animCounter[k] = 0;
                                enemyRow[k]--;
                                if (enemyRow[k] < 0) {
                                    enemyRow[k] = 0;
                                    enemyMovingDown[k] = true;
                                }
                            }
                        } else {
                            animCounter[k]++;
                            if (animCounter[k] == 5 || enemyRow[k] % 2 == 1) {
                                animCounter[k] = 0;
                                enemyRow[k]++;
                                if (enemyRow[k] > 8) {
                                    enemyRow[k] = 8;
                                    enemyMovingDown[k] = false;
                                }
                            }
                        }
                    }
                }

                // Obstacle under the player: kind + 1, or 0 for none
                int hitKind;
                if (jumpTimer == 0) {
                    // The player's lane rounds lanePos to the nearest lane, and the lane loop
                    // below scans only that one lane.
                    int playerLane = (lanePos + 1) / 3;
                    hitKind = 0;
                    for (int lane = 0; lane < 5; lane++) {
                        if (playerLane * 3 / 3 == lane) {
                            for (int k = 0; k < obstacleCount[lane]; k++) {
                                // The obstacle's left edge is shifted by lanePos * 3 and by 20 -
                                // scrollSpeed. While boosting, the test edge reaches another
                                // scrollSpeed - 20 further left, widening the test span by the
                                // extra distance covered each frame.
                                int obstacleLeft = (obstacleColumn[lane][k] << 5) + scrollOffsets[2] + lanePos * 3
                                        - (scrollSpeed - 20);
                                int obstacleRight = obstacleLeft + 32;
                                int hitLeft = obstacleLeft;
                                if (scrollSpeed > 20) {
                                    hitLeft = obstacleLeft - (scrollSpeed - 20);
                                }
                                if (obstacleColumn[lane][k] > -(scrollOffsets[2] / 32) - 2
                                        && obstacleColumn[lane][k] < -(scrollOffsets[2] / 32) + 10) {
                                    // Hit when either the test edge or the right edge lies within
                                    // playerX to playerX + 12, or when the obstacle spans playerX.
                                    boolean edgeInside = !((hitLeft > playerX + 12 || hitLeft < playerX)
                                            && (obstacleRight > playerX + 12 || obstacleRight < playerX));
                                    if (edgeInside || hitLeft <= playerX && obstacleRight >= playerX) {
                                        hitKind = obstacleKind[lane][k] + 1;
                                        // A later obstacle in the lane can replace a pad result,
                                        // but a crash or jump (3 or 4) ends the scan.
                                        if (hitKind >= 3) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // In the air, obstacles are skipped. The jump countdown is taken here, and the
                    // arc below reads the new value.
                    jumpTimer--;
                    hitKind = 0;
                }

                // While the attempt is finishing, obstacles do nothing.
                if (finishing) {
                    hitKind = 0;
                }

                // Nothing marks a pad as used, so every frame of overlap applies it again. Speed
                // 20 becomes 35 on the first frame and the cap holds it there.
                if (hitKind == 1) {
                    // Speed up
                    scrollSpeed += 15;
                    speedChangeTimer = 20;
                    if (scrollSpeed > 35) {
                        scrollSpeed = 35;
                    }
                    audio.queueSfx(13, false);
                    shootTimer = 0;
                } else if (hitKind == 2) {
                    // Slow down
                    scrollSpeed -= 15;
                    speedChangeTimer = 20;
                    // Slow pads also break the ramming combo.
                    combo = 0;
                    if (scrollSpeed < 5) {
                        scrollSpeed = 5;
                    }
                    audio.queueSfx(14, false);
                } else if (hitKind == 4) {
                    // Jump
                    jumpTimer = 17;
                    shootTimer = 0;
                    // The jump first snaps lanePos to the nearest lane and cancels any lane change
                    // in progress.
                    if (lanePos < 2) {
                        lanePos = 0;
                    } else if (lanePos < 5) {
                        lanePos = 3;
                    } else if (lanePos < 8) {
                        lanePos = 6;
                    } else if (lanePos < 11) {
                        lanePos = 9;
                    } else {
                        lanePos = 12;
                    }
                    targetLanePos = lanePos;
                    audio.queueSfx(16, false);
                } else if (hitKind == 3 && !crashed) {
                    // Crash
                    finishing = true;
                    setSoftKeys(0, 0);
                    poseStep = 2;
                    animState = 1;
                    slideOffset = 0;
                    crashed = true;
                    // Snaps to the nearest lane. crashed then blocks lane changes and keeps the
                    // speed at 0.
                    lanePos = (lanePos + 1) / 3 * 3;
                    targetLanePos = lanePos;
                    audio.startVibration(10);
                }

                // Jump arc
                if (jumpTimer == 17) {
                    jumpHeight = 0;
                    playerFrame = 61;
                } else if (jumpTimer != 0) {
                    playerFrame = jumpTimer % 4 + 75;
                    if (jumpTimer == 1 || jumpTimer == 16) {
                        jumpHeight = 4;
                    } else if (jumpTimer == 2 || jumpTimer == 15) {
                        jumpHeight = 8;
                    } else if (jumpTimer == 3 || jumpTimer == 14) {
                        jumpHeight = 11;
                    } else if (jumpTimer == 4 || jumpTimer == 13) {
                        jumpHeight = 14;
                    } else if (jumpTimer == 5 || jumpTimer == 12) {
                        jumpHeight = 16;
                    } else if (jumpTimer == 6 || jumpTimer == 11) {
                        jumpHeight = 18;
                    } else if (jumpTimer == 7 || jumpTimer == 10) {
                        jumpHeight = 19;
                    } else if (jumpTimer == 8 || jumpTimer == 9) {
                        jumpHeight = 20;
                    }
                } else if (jumpTimer == 0) {
                    jumpHeight = 0;
                }

                // Race explosions and pickup effects show frames 0 to 3 and free their slot on the
                // fourth advance.
                for (int k = 0; k < 12; k++) {
                    if (explosionActive[k]) {
                        explosionTimer[k]++;
                        if (explosionTimer[k] > 3) {
                            explosionActive[k] = false;
                        }
                    }
                    if (pickupFxActive[k]) {
                        pickupFxTimer[k]++;
                        if (pickupFxTimer[k] > 3) {
                            pickupFxActive[k] = false;
                        }
                    }
                }

                // Enemies against bullets and the player
                for (int k = 0; k < enemyCount; k++) {
                    if (enemyHits[k] < enemyArmor[k] + 1 && enemyColumn[k] > -(scrollOffsets[2] / 32) - 2
                            && enemyColumn[k] < -(scrollOffsets[2] / 32) + 10) {
                        // The row loop only finds the enemy's own half-row, and bullets are tested
                        // only when that row is even, that is, on a lane.
                        for (byte row = 0; row < 9; row++) {
                            if (enemyRow[k] == row) {
                                if (row % 2 == 0) {
                                    for (int b = 0; b < 5; b++) {
                                        // The bullet's span runs from bulletX - (bulletSpeed + 6 +
                                        // scrollSpeed) to bulletX + 6 and is tested against the
                                        // enemy's centre ±12, where the centre is column * 32 +
                                        // scrollOffsets[2] + 20. Each bullet is tested in turn, so
                                        // several can hit one enemy in a frame.
                                        if (bulletActive[b] && (bulletY[b] - 67) / 20 == row / 2 && (bulletX[b]
                                                - (bulletSpeed + 6 + scrollSpeed)
                                                <= (enemyColumn[k] << 5) + scrollOffsets[2] + 20 + 12 && bulletX[b]
                                                - (bulletSpeed + 6 + scrollSpeed)
                                                >= (enemyColumn[k] << 5) + scrollOffsets[2] + 20 - 12 || bulletX[b] + 6
                                                >= (enemyColumn[k] << 5) + scrollOffsets[2] + 20 - 12
                                                && bulletX[b] + 6 <= (enemyColumn[k] << 5) + scrollOffsets[2] + 20 + 12
                                                || bulletX[b] - (bulletSpeed + 6 + scrollSpeed)
                                                <= (enemyColumn[k] << 5) + scrollOffsets[2] + 20 - 12
                                                && bulletX[b] + 6 >= (enemyColumn[k] << 5) + scrollOffsets[2] + 20 + 12)) {
                                            bulletActive[b] = false;
                                            enemyHits[k]++;
                                            // Armor-1 enemies need two bullets. The kill scores
                                            // (armor + 1) * 100, so 200 for armor 1.
                                            if (enemyHits[k] > enemyArmor[k]) {
                                                for (int e = 0; e < 12; e++) {
                                                    if (!explosionActive[e]) {
                                                        explosionActive[e] = true;
                                                        explosionTimer[e] = 0;
                                                        explosionX[e] = enemyColumn[k];
                                                        explosionLane[e] = (byte) (enemyRow[k] / 2);
                                                        if (!starting) {
                                                            audio.queueSfx(11, false);
                                                        }
                                                        break;
                                                    }
                                                }
                                                points += (enemyArmor[k] + 1) * 100;
                                            } else {
                                                spawnHitSpark((enemyColumn[k] << 5) + scrollOffsets[2] + 20, bulletY[b]);
                                            }
                                        }
                                    }
                                }

                                // Contact is tested after the bullets, so an enemy shot down this
                                // frame no longer touches the player.
                                if (!invincible && enemyHits[k] <= enemyArmor[k] && lanePos / 3 == row / 2
                                        && hitsPlayer((enemyColumn[k] << 5) + scrollOffsets[2] + row / 2 * 9)) {
                                    // On the ground at normal speed the player is hit. Boosting
                                    // rams the enemy and counts the combo. In the air at normal
                                    // speed the enemy is destroyed with no combo.
                                    if (jumpTimer == 0 && scrollSpeed <= 20) {
                                        takeHit(false);
                                        combo = 0;
                                    } else if (scrollSpeed > 20) {
                                        // Rammed at high speed: chain a combo
                                        combo++;
                                        // A popup starts from the second ram in a row, showing x2,
                                        // x3 and so on.
                                        if (combo > 1) {
                                            for (int p = 0; p < 10; p++) {
                                                if (!popupActive[p]) {
                                                    popupActive[p] = true;
                                                    popupY[p] = playerY;
                                                    popupOffset[p] = 0;
                                                    popupText[p] = "x" + combo;
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        combo = 0;
                                    }

                                    // The enemy is destroyed in every case, marked with armor + 1
                                    // hits.
                                    enemyHits[k] = (byte) (enemyArmor[k] + 1);
                                    for (int e = 0; e < 12; e++) {
                                        if (!explosionActive[e]) {
                                            explosionActive[e] = true;
                                            explosionTimer[e] = 0;
                                            explosionX[e] = enemyColumn[k];
                                            explosionLane[e] = (byte) (enemyRow[k] / 2);
                                            if (!starting) {
                                                audio.queueSfx(11, false);
                                            }
                                            break;
                                        }
                                    }

                                    // Rams multiply the score by the combo: armor 1 on the third
                                    // ram gives 2 * 100 * 3 = 600.
                                    if (combo > 0) {
                                        points += (enemyArmor[k] + 1) * 100 * combo;
                                    } else {
                                        points += (enemyArmor[k] + 1) * 100;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            shiftEntries(0);

            // Scatter of lost pickups after a hit
            if (scatterTimer > 20) {
                scatterTimer = 0;
                scatterActive = false;
                scatterCount = 0;
            }

            if (scatterActive) {
                scatterTimer++;
                // Four spread paths for four or more pickups and fewer sprites for fewer pickups.
                // All rise 5 or 10 pixels a frame for four frames and then fall 20 a frame until
                // the scatter ends.
                if (scatterCount > 3) {
                    if (scatterTimer < 5) {
                        scatterY[0] -= 5;
                        scatterY[1] -= 5;
                        scatterY[2] -= 10;
                        scatterY[3] -= 10;
                    } else {
                        scatterY[0] += 20;
                        scatterY[1] += 20;
                        scatterY[2] += 20;
                        scatterY[3] += 20;
                    }
                    scatterX[0] += 8;
                    scatterX[1] -= 8;
                    scatterX[2] += 3;
                    scatterX[3] -= 3;
                } else if (scatterCount > 2) {
                    if (scatterTimer < 5) {
                        scatterY[0] -= 5;
                        scatterY[1] -= 5;
                        scatterY[2] -= 10;
                    } else {
                        scatterY[0] += 20;
                        scatterY[1] += 20;
                        scatterY[2] += 20;
                    }
                    scatterX[0] += 5;
                    scatterX[1] -= 5;
                } else if (scatterCount > 1) {
                    if (scatterTimer < 5) {
                        scatterY[0] -= 10;
                        scatterY[1] -= 10;
                    } else {
                        scatterY[0] += 20;
                        scatterY[1] += 20;
                    }
                    scatterX[0] += 3;
                    scatterX[1] -= 3;
                } else if (scatterTimer < 5) {
                    scatterY[0] -= 10;
                } else {
                    scatterY[0] += 20;
                }
            }

            // Invincibility lasts 21 frames counted outside the start poses, and invincibleTimer
            // also drives the player's flashing.
            if (invincible && !starting) {
                invincibleTimer++;
                if (invincibleTimer > 20) {
                    invincible = false;
                    invincibleTimer = 0;
                }
            }

            if (hitPending) {
                hitPending = false;
                invincible = true;
                // A scatter that is still running is left as it is, but the held pickups are lost
                // either way.
                if (!scatterActive) {
                    scatterActive = true;
                    scatterCount = (byte) pickupCount;
                    scatterTimer = 0;
                    for (int k = 0; k < 4; k++) {
                        scatterX[k] = playerX;
                        scatterY[k] = playerY;
                    }
                }
                pickupCount = 0;
            }

            // Pickups
            if (bossPhase) {
                for (int k = 0; k < 6; k++) {
                    // A drop is collected in the player's lane when hitsPlayer accepts dropX - 20,
                    // adding a pickup up to 99. Its effect takes the first free slot of six.
                    if (dropActive[k] && dropRow[k] / 2 == (lanePos + 1) / 3 && hitsPlayer(dropX[k] - 20)) {
                        for (int f = 0; f < 6; f++) {
                            if (!bossPickupFxActive[f]) {
                                bossPickupFxActive[f] = true;
                                bossPickupFxX[f] = dropX[k];
                                bossPickupFxRow[f] = dropRow[k];
                                pickupFxTimer[f] = 0;
                                if (bossHealth > 0) {
                                    audio.queueSfx(12, false);
                                }
                                break;
                            }
                        }
                        pickupCount++;
                        if (pickupCount > 99) {
                            pickupCount = 99;
                        }
                        dropActive[k] = false;
                    }
                }
            } else {
                // On the road only the lane that lanePos rounds to is checked.
                collectPickups((lanePos + 1) / 3);
            }

            // Lane change in progress continues until the next lane
            if (lanePos > targetLanePos) {
                // lanePos above the target means a move down the screen was started, so it keeps
                // stepping until it lands on a lane; the same holds upwards below. A lane change
                // therefore takes three frames, one from the key and two here.
                lanePos++;
                if (lanePos % 3 == 0) {
                    targetLanePos = lanePos;
                }
            }

            if (lanePos < targetLanePos) {
                lanePos--;
                if (lanePos % 3 == 0) {
                    targetLanePos = lanePos;
                }
            }

            // A new lane change starts only on a lane, with no jump, shot, pose or crash in
            // progress. Keys 1 and 4 are read as held, so holding one keeps changing lanes.
            if (lanePos % 3 == 0 && jumpTimer == 0 && shootTimer == 0 && !starting && !crashed) {
                if (BaseCanvas.isKeyDown(1)) {
                    lanePos--;
                    if (lanePos < 0) {
                        lanePos = 0;
                    }
                } else if (BaseCanvas.isKeyDown(4)) {
                    lanePos++;
                    if (lanePos > 12) {
                        lanePos = 12;
                    }
                }
            }

            // Each third of a lane moves the player 3 pixels right and 7 down, and a full lane 9
            // right and 20 down, matching the road's slant. lanePos 7, for example, gives (53,
            // 121).
            playerX = lanePos * 3 + 32;
            playerY = lanePos / 3 * 20 + 74 - jumpHeight;
            if (lanePos % 3 != 0) {
                playerY += lanePos % 3 * 7;
            }

            // Speed returns towards normal
            if (jumpTimer == 0) {
                if (speedChangeTimer != 0) {
                    speedChangeTimer--;
                    if (speedChangeTimer < 0) {
                        speedChangeTimer = 0;
                    }
                }

                // Once the timer is below 15, the speed drifts one per frame towards 20, and when
                // the timer reaches 0 it snaps to 20.
                if (scrollSpeed > 20 && speedChangeTimer < 15) {
                    scrollSpeed--;
                }

                if (scrollSpeed < 20 && speedChangeTimer < 15) {
                    scrollSpeed++;
                }

                // A finishing attempt stops moving once its pose count is below 4.
                if (finishing && poseStep < 4) {
                    scrollSpeed = 0;
                    combo = 0;
                }

                if (!starting) {
                    if (speedChangeTimer == 0) {
                        scrollSpeed = 20;
                        combo = 0;
                    }

                    if (scrollSpeed == 20) {
                        speedChangeTimer = 0;
                    }
                }

                if (crashed) {
                    scrollSpeed = 0;
                    combo = 0;
                }
            }

            // Layer 0 moves a tenth of the speed, or one pixel on odd frames at speeds below 10.
            // Layers 1 and 2 move the full speed.
            scrollOffsets[0] -= scrollSpeed / 10;
            if (scrollSpeed / 10 == 0 && frameCounter % 2 == 1) {
                scrollOffsets[0]--;
            }
            scrollOffsets[1] -= scrollSpeed;
            scrollOffsets[2] -= scrollSpeed;
            distanceScrolled -= scrollSpeed;

            if (sectionsLeft >= 0) {
                // Wrap to the next road section
                if (sectionLength + scrollOffsets[2] + 64 < 0) {
                    sectionsLeft--;
                    if (sectionsLeft >= 0) {
                        // The wrap keeps the offset's remainder: with scrollOffsets[2] at -5000,
                        // -5000 % 248 is -40 and the new offset is 270, so the section restarts
                        // off the right edge. The pickup, enemy-hit and row-step arrays are
                        // rebuilt, so pickups and enemies return.
                        scrollOffsets[2] = scrollOffsets[2] % 248 + 248 + 62;
                    }
                    cellOccupied = null;
                    enemyHits = null;
                    animCounter = null;
                    System.gc();
                    cellOccupied = new boolean[5][gridSize];
                    enemyHits = new byte[enemyCount];
                    animCounter = new byte[enemyCount];
                }
            } else if (!bossPhase) {
                // Road finished: the boss appears
                bossPhase = true;
                cellOccupied = null;
                enemyHits = null;
                animCounter = null;
                System.gc();
                cellOccupied = new boolean[5][gridSize];
                enemyHits = new byte[enemyCount];
                animCounter = new byte[enemyCount];
                // setupBoss takes the level number, so bossType equals currentLevel. Level 6 never
                // reaches this point because it starts in the boss phase.
                setupBoss(currentLevel);
                // Level 6 keeps its music. Other levels switch to sound 6 for the boss entry.
                if (currentLevel != 6) {
                    audio.stopMusic();
                    audio.play(6, false);
                }
            }
        } else {
            // Pausing opens the menu at its first entry and stops the music. pauseState 1 also
            // keeps the finish-screen code below from running.
            pauseState = 1;
            cursor = 0;
            setSoftKeys(2, 3);
            audio.stopMusic();
        }

        // Finish screen
        if (pauseState != 1 && finishing && poseStep == 0) {
            if (animState != 0) {
                // The overlay band opens over three frames (slideOffset 0 to 2). Then soft keys 6
                // and 7 appear and sound 5 plays.
                slideOffset++;
                if (slideOffset > 2) {
                    slideOffset = 0;
                    animState = 0;
                    setSoftKeys(6, 7);
                    audio.play(5, false);
                }
            } else if (BaseCanvas.isKeyPressed(48)) {
                // Key 48 retries: the stage banner plays again and resetRace clears the attempt,
                // while the level's data and resources are kept.
                jumpTimer = 0;
                setSoftKeys(0, 0);
                screenMode = 2;
                stage = STAGE_BANNER;
                audio.play(3, false);
                cellOccupied = null;
                enemyHits = null;
                animCounter = null;
                beamActive[0] = false;
                beamActive[1] = false;
                beamActive[2] = false;
                hitSparkPending = false;
                for (int slot = 0; slot < 5; slot++) {
                    bulletActive[slot] = false;
                }
                cellOccupied = new boolean[5][gridSize];
                enemyHits = new byte[enemyCount];
                animCounter = new byte[enemyCount];
                resetRace();
            } else if (BaseCanvas.isKeyPressed(64)) {
                // Key 64 returns to the boot loader, which reloads the menu resources.
                returnToTitle();
            }
        }

        // Race timer
        if (stage == STAGE_RACE && pauseState == 0 && !finishing) {
            distance += scrollSpeed;
            if (!bossPhase || bossHealth > 0) {
                if (!timeUp) {
                    // Each frame takes 10 hundredths, so the 3:00.00 clock lasts 1800 frames. It
                    // stops while paused, while finishing and once the boss has no health. When it
                    // would go below zero, timeUp is set and the clock is pinned at zeros.
                    centiseconds -= 10;
                    if (centiseconds < 0) {
                        centiseconds += 100;
                        timeSeconds--;
                        if (timeSeconds < 0) {
                            timeSeconds += 60;
                            if (timeMinutes > 0) {
                                timeMinutes--;
                            } else {
                                timeUp = true;
                            }
                        }
                    }
                }

                if (timeUp) {
                    timeMinutes = 0;
                    timeSeconds = 0;
                    centiseconds = 0;
                }
            }
        }
    }

    private void resetRace() {
        // Every effect pool is dropped and then recreated at its declared length, so nothing from
        // the previous attempt stays active. The bullet pool is not touched here.
        beamState = null;
        beamX = null;
        beamReach = null;
        beamRow = null;
        beamActive = null;
        scatterActive = false;
        scatterCount = 0;
        scatterX = null;
        scatterY = null;
        scatterTimer = 0;
        warningVisible = null;
        warningY = null;
        warningX = null;
        pickupFxTimer = null;
        pickupFxActive = null;
        pickupFxLane = null;
        pickupFxColumn = null;
        explosionActive = null;
        explosionX = null;
        explosionTimer = null;
        explosionLane = null;
        shotActive = null;
        shotRow = null;
        shotX = null;
        shotArmor = null;
        shotHits = null;
        dropActive = null;
        dropRow = null;
        dropX = null;
        bossExplosionActive = null;
        bossExplosionX = null;
        bossExplosionLane = null;
        bossPickupFxActive = null;
        bossPickupFxX = null;
        bossPickupFxRow = null;
        sparkleActive = null;
        sparkleFrame = null;
        sparkleSpot = null;
        popupActive = null;
        popupText = null;
        popupY = null;
        popupOffset = null;
        combo = 0;

        beamState = new int[3];
        beamX = new int[3];
        beamReach = new int[3];
        beamRow = new int[3];
        beamActive = new boolean[3];
        hitSparkPending = false;
        hitSparkX = 0;
        hitSparkY = 0;
        scatterX = new int[4];
        scatterY = new int[4];
        warningVisible = new boolean[3];
        warningY = new int[3];
        warningX = new int[3];
        pickupFxTimer = new byte[12];
        pickupFxActive = new boolean[12];
        pickupFxLane = new byte[12];
        pickupFxColumn = new short[12];
        explosionActive = new boolean[12];
        explosionX = new short[12];
        explosionTimer = new byte[12];
        explosionLane = new byte[12];
        sparkleActive = new boolean[6];
        sparkleFrame = new int[6];
        sparkleSpot = new int[6];
        popupActive = new boolean[10];
        popupText = new String[10];
        popupY = new int[10];
        popupOffset = new int[10];
        shotActive = new boolean[10];
        shotRow = new byte[10];
        shotX = new int[10];
        shotArmor = new byte[10];
        shotHits = new byte[10];
        dropActive = new boolean[6];
        dropRow = new byte[6];
        dropX = new int[6];
        bossExplosionActive = new boolean[6];
        bossExplosionX = new int[6];
        bossExplosionLane = new byte[6];
        bossPickupFxActive = new boolean[6];
        bossPickupFxX = new int[6];
        bossPickupFxRow = new byte[6];
        // Flags and counters return to the start of an attempt. poseStep 0 with starting false
        // means the race begins without start poses.
        timeUp = false;
        hitPending = false;
        shotPatternCounter = 0;
        starting = false;
        finishing = false;
        poseStep = 0;
        frameCounter = 0;
        pauseState = 0;
        lanePos = 6;
        targetLanePos = 6;
        // 114 is lane 2's y: 2 * 20 + 74.
        playerY = 114;
        // Depends on lanePos being set just above: 6 * 3 + 32 = 50.
        playerX = lanePos * 3 + 32;
        // sectionCount must already be set, or sectionsLeft becomes -1.
        sectionsLeft = sectionCount - 1;
        distanceScrolled = 0;

        centiseconds = 0;
        timeSeconds = 0;
        // The clock restarts at 3:00.00.
        timeMinutes = 3;

        bossDefeated = false;
        bossPhase = false;
        invincible = false;
        invincibleTimer = 0;
        // The scrollOffsets array is cleared in place rather than reallocated, so it keeps its three
        // slots.
        scrollOffsets[0] = 0;
        scrollOffsets[1] = 0;
        scrollOffsets[2] = 0;
        points = 0;
        pickupCount = 0;
        crashed = false;
        playerFrame = 60;

        // Mode 6 plays as a bonus round with its own grid and buffers
        if(currentLevel == 6) {
            bossPhase = true;
            // The old grid and buffers are released and collected first, so the larger
            // replacements do not have to fit alongside them. gridSize and enemyCount must be
            // set before this point.
            cellOccupied = null;
            enemyHits = null;
            animCounter = null;
            System.gc();
            cellOccupied  = new boolean[5][gridSize];
            enemyHits  = new byte[enemyCount];
            animCounter  = new byte[enemyCount];
            // Level 6 opens with bossType 3 at half health, 10 of 20, so its bar starts half full
            // and its speed-up threshold is already met.
            setupBoss(3);
            bossHealth /= 2;
        }
        System.gc();
    }


    private void requestMenuResources() {
        // The ranges are inclusive: 29 resources from 31 to 59 and 21 from 132 to 152. Sounds 7 and
        // 0 are requested only after all of them have been requested.
        BaseCanvas.frameDelay = 10 ;
        loader.requestImage(4);
        for (int id = 31; id <= 59; id++)
        {
            loader.requestImage(id);
        }
        for (int id = 132; id <= 152; id++)
        {
            loader.requestImage(id);
        }
        loader.requestSound(7);
        loader.requestSound(0);
    }


    private void writeSettings() {
        // Saves the unlocked level as CS and each level's record as S0 to S7 and T0 to T7, the
        // keys the boot step reads back, then commits them with save().
        settings.writeInt("CS", unlockedLevel);

        for (int i = 0; i < 8; i++)
        {
            settings.writeInt(new StringBuilder("S").append(i).toString(), bestScores[i]);
        }

        for (int j = 0; j < 8; j++)
        {
            settings.writeInt(new StringBuilder("T").append(j).toString(), bestTimes[j]);
        }
        settings.save();
    }


    public final void init() {

         settings = SettingsStore.getInstance();

         loader = ResourceLoader.getInstance();

         sprite = TextRenderer.getInstance();

         audio = SoundManager.getInstance();

        // Strings 0 to 7 inclusive are loaded before any resource is requested.
        for (int id = 0; id <= 7; id++)
        {
            loader.loadString(id);
        }

        // Images 0 and 32 are the ones drawBackground is called with, and the loop below blocks
        // until both are in.
        loader.requestImage(0);
        loader.requestImage(32);
        // Wait until loading has finished
        while (loader.advanceLoading() != 1)
        {
        }

        loader.loadString(10);
    }

    private void returnToTitle() {
        // Sends screenMode to 0 with bootStep 0, so the next tick releases everything, re-requests
        // the menu resources and ends on menuPage 0. The menuPage set here is overwritten there.
        screenMode = 0;
        bootStep = 0;
        menuPage = 1;
        cursor = 0;
        setSoftKeys(0, 0);
    }


    private void updateMenu() {
        switch (menuPage) {
        case 0:
            // Page 0 plays a slide-in of its pieces and then waits for key 48. Boot sets animState
            // and slideOffset to 240, and each counts down by 20 a frame in turn, 12 frames
            // apiece.
            if (animState == 0 && slideOffset == 0) {
                // Once the page has settled it runs with frameDelay 80.
                BaseCanvas.frameDelay = 80;
            }
            if (slideOffset == 0) {
                if (BaseCanvas.isKeyPressed(48)) {
                    menuPage = 1;
                    cursor = 0;
                    setSoftKeys(0x02, 3);
                    audio.play(7, false);
                }
            } else {
                // animState must run down to 0 before slideOffset starts decreasing.
                if (animState != 0) {
                    animState -= 20;
                    if (animState < 0) {
                        animState = 0;
                    }
                }
                if (animState == 0) {
                    slideOffset -= 20;
                    if (slideOffset < 0) {
                        slideOffset = 0;
                    }
                }
            }
            break;
        case 1:
            // A move on the carousel starts a 240-pixel slide, read by the paint code from
            // animState and slideOffset. Keys are ignored until the slide ends.
            if (animState != 0 || slideOffset != 0) {
                // animState is ±1 and slideOffset starts at ±240, so the slide takes 240 / 30 = 8
                // frames. Keys are ignored until it ends.
                slideOffset -= 30 * animState;
                if (animState > 0) {
                    if (slideOffset <= 0) {
                        slideOffset = 0;
                        animState = 0;
                    }
                } else {
                    if (slideOffset >= 0) {
                        slideOffset = 0;
                        animState = 0;
                    }
                }
            } else {
                if (BaseCanvas.isKeyPressed(64)) {
                    menuPage = 0;
                    cursor = 0;
                    setSoftKeys(0x02, 0);
                } else if (BaseCanvas.isKeyPressed(48)) {
                    // Entry 0 loads the level select through page 9, 1 opens the records, 3 the
                    // options, 4 and 5 the two text pages, and 6 the confirm page. Entry 2 sets
                    // exitRequested.
                    switch (cursor) {
                    case 0:
                        clearAll();
                        requestMenuResources();
                        menuPage = 9;
                        setSoftKeys(0, 0);
                        break;

                    case 1:
                        setSoftKeys(0, 3);
                        menuPage = 3;
                        break;

                    case 2:
                        setSoftKeys(0, 0);
                        exitRequested = true;
                        break;

                    case 3:
                        setSoftKeys(0x02, 3);
                        menuPage = 5;
                        break;

                    case 4:
                        setSoftKeys(0, 3);
                        loader.loadString(8);
                        sprite.wrapText(8, 180, 165, 1);
                        menuPage = 6;
                        break;

                    case 5:
                        setSoftKeys(0, 3);
                        loader.loadString(9);
                        sprite.wrapText(9, 180, 165, 1);
                        menuPage = 7;
                        break;

                    case 6:
                        setSoftKeys(0x02, 3);
                        menuPage = 8;
                        break;
                    }
                    cursor = 0;
                    audio.play(7, false);
                } else if (BaseCanvas.isKeyPressed(2)) {
                    cursor--;
                    // Index 2 is skipped in both directions, so the carousel cycles 0, 1, 3, 4, 5,
                    // 6.
                    if (cursor == 2) {
                        cursor--;
                    }
                    animState = -1;
                    slideOffset = -240;
                    if (cursor < 0) {
                        cursor = 6;
                    }
                } else if (BaseCanvas.isKeyPressed(8)) {
                    cursor++;
                    if (cursor == 2) {
                        cursor++;
                    }
                    animState = 1;
                    slideOffset = 240;
                    if (cursor > 6) {
                        cursor = 0;
                    }
                }
            }
            break;
        case 2:
            // Level-select ring. Held keys 1 and 4 turn it one place per step, and each step runs
            // slideOffset from 90 down to -10 in steps of 20 before the next key is read, so a
            // step takes five frames.
            if (slideOffset <= 0) {
                if (BaseCanvas.isKeyDown(1)) {
                    cursor--;
                    animState = -1;
                    slideOffset = 90;
                    if (!needGearAnim) {
                        needGearAnim = true;
                    }
                    if (cursor < 0) {
                        cursor = 7;
                    }
                } else if (BaseCanvas.isKeyDown(4)) {
                    animState = 1;
                    slideOffset = 90;
                    if (!needGearAnim) {
                        needGearAnim = true;
                    }
                    cursor++;
                    if (7 < cursor) {
                        cursor = 0;
                    }
                } else {
                    animState = 0;
                    slideOffset = 0;
                }
            }
            // The key check above runs first, so on the frame that settles, slideOffset is already 0
            // here. The gears are redrawn at rest before needGearAnim is cleared below.
            if (needGearAnim) {
                // place the eight gears around the rotating ring
                for (int i = 0; i < 8; i++) {
                    if (animState >= 0) {
                        // Each gear is 90 phase units from the next, so the eight gears span the
                        // 720-unit cycle that % 720 wraps. The x value also subtracts a term taken
                        // from gear i+3. Example: with slideOffset 0, gear 0 reads phase 60 for its
                        // own term and 330 for gear 3's term. The >> 7 divides by 128, rounding
                        // toward negative infinity.
                        menuOffsetX[i] = (20 * getWave(((slideOffset + (i % 8) * 90) % 720) + 60) >> 7) - (50 * getWave((((slideOffset + ((i + 3) % 8) * 90) % 720) + 60)) >> 7);
                        menuOffsetY[i] = (50 * (getWave(((slideOffset + (i % 8) * 90) % 720) + 60 + 180)) >> 7);
                    } else {
                        // Turning the other way uses 90 - slideOffset. As slideOffset falls from 90
                        // toward -10, the phase rises from 0 to 100, which mirrors the forward
                        // motion.
                        menuOffsetX[i] = (20 * getWave((((90 - slideOffset) + (i % 8) * 90) % 720) + 60) >> 7) - (50 * getWave((((90 - slideOffset + ((i + 3) % 8) * 90) % 720) + 60)) >> 7);
                        menuOffsetY[i] = (50 * getWave((((90 - slideOffset) + (i % 8) * 90) % 720) + 60 + 180) >> 7);
                    }
                }

            }
            if (animState == 0) {
                needGearAnim = false;
                if (BaseCanvas.isKeyPressed(48)) {
                    // Only entries up to unlockedLevel can be chosen. currentLevel keeps the chosen
                    // index for the next screen.
                    if (cursor <= unlockedLevel) {
                        menuMusicPlaying = false;
                        screenMode = 2;
                        stage = STAGE_PREPARE;
                        currentLevel = cursor;
                        audio.stopMusic();
                        audio.play(7, false);
                    }
                } else if (BaseCanvas.isKeyPressed(64)) {
                    menuMusicPlaying = false;
                    returnToTitle();
                }
            } else {
                slideOffset -= 20;
            }
            break;
        case 3:
            // Records page. Keys 8 and 2 step through entries 0 to 8 with a 12-frame slide of 20
            // pixels a frame.
            if (animState == 0) {
                if (BaseCanvas.isKeyPressed(8)) {
                    cursor++;
                    if (cursor > 8) {
                        cursor = 0;
                    }
                    animState = 1;
                } else if (BaseCanvas.isKeyPressed(2)) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 8;
                    }
                    animState = -1;
                } else if (BaseCanvas.isKeyPressed(64)) {
                    menuPage = 1;
                    cursor = 1;
                    animState = 0;
                    slideOffset = 0;
                    setSoftKeys(0x02, 3);
                }
            } else {
                if (animState > 0) {
                    slideOffset -= 20;
                } else {
                    slideOffset += 20;
                }
                // A slide of 12 frames at 20 units ends at ±240. slideOffset then snaps back to 0, so
                // the next step starts from rest.
                if (slideOffset >= 240) {
                    slideOffset = 0;
                    animState = 0;
                }
                if (slideOffset <= -240) {
                    slideOffset = 0;
                    animState = 0;
                }
            }
            break;
        case 4:
        default:
            break;

        case 5:
            // Key 64 in the options returns to the carousel with the options entry, cursor 3,
            // selected.
            if (processOptionsInput()) {
                cursor = 3;
                menuPage = 1;
                setSoftKeys(0x02, 3);
            }
            break;

        case 6:
        case 7:
            // Held keys 4 and 1 scroll the wrapped text. Key 64 clears it and returns to the entry
            // that opened it.
            if (BaseCanvas.isKeyDown(4)) {
                sprite.scrollDown();
            } else if (BaseCanvas.isKeyDown(1)) {
                sprite.scrollUp();
            } else if (BaseCanvas.isKeyPressed(64)) {
                sprite.clearLines();
                // menuPage 6 or 7 maps back to entry 4 or 5, the entry that opened the text.
                // Both strings are cleared whichever one was loaded.
                cursor = menuPage - 2;
                menuPage = 1;
                loader.clearString(8);
                loader.clearString(9);
                setSoftKeys(0x02, 3);
            }
            break;

        case 8:
            // Confirm page. Keys 2 and 8 toggle the cursor between 0 and 1 with a 240-pixel slide.
            // Key 48 on 1 sets confirmed, so tick returns 1, while key 48 on 0 or key 64 returns
            // to the carousel on entry 6.
            if (animState == 0 && slideOffset == 0) {
                if (BaseCanvas.isKeyPressed(2)) {
                    cursor++;
                    cursor %= 2;
                    animState = -1;
                    slideOffset = -240;
                } else if (BaseCanvas.isKeyPressed(8)) {
                    cursor++;
                    cursor %= 2;
                    animState = 1;
                    slideOffset = 240;
                } else {
                    if (BaseCanvas.isKeyPressed(48) && cursor == 1) {
                        confirmed = true;
                        break;
                    }
                    if (BaseCanvas.isKeyPressed(64) || BaseCanvas.isKeyPressed(48) && cursor == 0) {
                        cursor = 6;
                        menuPage = 1;
                        setSoftKeys(0x02, 3);
                    }
                }
            } else {
                slideOffset -= 20 * animState;
                if (animState > 0) {
                    if (slideOffset <= 0) {
                        slideOffset = 0;
                        animState = 0;
                    }
                } else if (slideOffset >= 0) {
                    slideOffset = 0;
                    animState = 0;
                }
            }
            break;

        case 9:
            // Page 9 waits for the requested menu resources, then opens the level select at
            // frameDelay 100 with music 0 looping.
            if (loader.advanceLoading() == 1) {
                BaseCanvas.frameDelay = 100;
                menuPage = 2;
                audio.playMusic(0, true);
                for (int i = 0; i < 8; i++) {
                    // Places the gears once before the first frame of menuPage 2. needGearAnim
                    // is false there until a key turns the ring.
                    menuOffsetX[i] = (20 * getWave(((slideOffset + (i % 8) * 90) % 720) + 60) >> 7) - (50 * getWave((((slideOffset + ((i + 3) % 8) * 90) % 720) + 60)) >> 7);
                    menuOffsetY[i] = (50 * (getWave(((slideOffset + (i % 8) * 90) % 720) + 60 + 180)) >> 7);
                }

                setSoftKeys(0x02, 3);
                menuMusicPlaying = true;
            }
            break;
        }
    }


    private boolean processOptionsInput() {
        // Returns true only on key 64, leaving the caller to choose where the options page goes
        // back to. Keys 1 and 4 move the cursor and key 48 changes the option under it.
        boolean processed = false;
        int volume;
        if (BaseCanvas.isKeyPressed(1)) {
            cursor--;
            // Adding the length before % keeps the index non-negative. For example, with 4 options,
            // -1 becomes 3.
            cursor = (cursor + SoundManager.menuOptions.length) % SoundManager.menuOptions.length;
        } else if (BaseCanvas.isKeyPressed(4)) {
            cursor++;
            cursor = (cursor + SoundManager.menuOptions.length) % SoundManager.menuOptions.length;
        } else if (BaseCanvas.isKeyPressed(48)) {
            switch (SoundManager.menuOptions[cursor]) {
            case 0:
                audio.setMusicEnabled(!audio.isMusicEnabled());
                break;

            case 1:
                audio.setSfxEnabled(!audio.isSfxEnabled());
                break;

            case 2:
                // Volume steps down by 40 and wraps: 100 gives 60, 60 gives 20, and 20 gives -20,
                // which becomes 100.
                volume = SoundManager.getVolume();
                volume -= 40;
                if (volume < 0) {
                    volume = 100;
                }
                audio.setVolume(volume);
                break;

            case 3:
                audio.setVibrationEnabled(!audio.isVibrationEnabled());
                break;
            }
        } else if (BaseCanvas.isKeyPressed(64)) {
            processed = true;
        }
        return processed;
    }

    /**
     * Menu and in-game overlay screen. Painting only reads fields that other code advances (state,
     * page numbers, cursor, tick, animState, animOffset and the phase counters), so each frame depends
     * only on those values.
     */
    //this paints the menu of the game
    public final void paintScreen(Graphics g)
    {

        // Top-level mode: 0 shows the progress bar, 1 paints a menu page chosen by menuPage, and 2
        // paints a game page chosen by stage.
        switch (screenMode)
        {
        case 0:
            drawProgressBar(g);
            break;

        case 1:
            g.setColor(255, 255, 255);
            switch (menuPage)
            {
            default:
                break;

            case 0:
                drawBackground(g, 0);
                // Until the slide-in ends, animState and slideOffset place three pieces.
                // Afterwards the full set is drawn with a blinking sprite 2.
                if (slideOffset == 0)
                {
                    drawHud(g);
                    sprite.drawImage(g, 3, 235, 238, 40);
                    // Blink test that is false only when bits 1 and 2 of frameCounter are both clear. For
                    // frameCounter 0 to 7 it hides at 0 and 1 and shows at 2 to 7, so the item is visible
                    // six frames in eight.
                    if ((frameCounter & 6) != 0)
                    {
                        sprite.drawImage(g, 2, 120, 180, 17);
                    }
                }
                else
                {

                    // The first piece moves with animState and sprite 28 with slideOffset, so the
                    // pieces arrive one after the other as updateMenu runs animState down first.
                    sprite.drawImage(g, 1, animState + 3, animState + 56, 20);
                    sprite.drawImage(g, 26, 120 - animState, 10, 17);
                    sprite.drawImage(g, 28, 120 - slideOffset, 10, 17);
                }
                break;

            case 1:
                drawBackground(g, 0);
                drawHud(g);

                sprite.drawImage(g, 4, 0, 200, 6);
                // At rest only the current entry, sprite cursor + 5, is drawn, with blinking
                // arrows. During a slide the entry it came from is drawn one screen-width away.
                if (animState == 0 && slideOffset == 0)
                {

                    if ((frameCounter & 6) != 0)
                    {
                        sprite.drawImage(g, 33, 10, 200, 6);
                        sprite.drawImage(g, 34, 230, 200, 10);
                    }
                    sprite.drawImage(g, cursor + 5, 120, 200, 3);


                    break;
                }
                int i = cursor;
                int j;
                // the neighbouring entry skips index 2 and wraps around between 0 and 6
                if (animState > 0)
                {
                    j = i - 1;
                    if (j == 2)
                    {
                        j--;
                    }
                    if (j < 0)
                    {
                        j = 6;
                    }
                }
                else
                {
                    j = i + 1;
                    if (j == 2)
                    {
                        j++;
                    }
                    if (j > 6)
                    {
                        j = 0;
                    }
                }

                // The sign of animState sets the direction. When positive, the neighbour trails
                // one 240-pixel width to the left; otherwise it trails to the right. Both move
                // together by slideOffset.
                if (animState > 0)
                {
                    sprite.drawImage(g, i + 5, 120 + slideOffset, 200, 3);
                    sprite.drawImage(g, j + 5, 120 + slideOffset - 240, 200, 3);
                    break;
                }
                sprite.drawImage(g, i + 5, 120 + slideOffset, 200, 3);
                sprite.drawImage(g, j + 5, 120 + slideOffset + 240, 200, 3);
                break;

            case 2:
                drawBackground(g, 0x20);
                // The road preview under the ring plays only for an unlocked level at rest.
                // Otherwise three rows of sprite 31, 28 pixels apart, fill the band from y 177.
                if ((cursor > unlockedLevel) || (animState != 0))
                {
                    for (int column = 0; column < 9; column++)
                    {
                        for (int row = 0; row < 3; row++)
                        {
                            sprite.drawImage(g, 31, column * 28, 177 + row * 20, 20);
                        }
                    }
                }
                else
                {
                    // Passing -frameCounter scrolls the preview one step per frame.
                    drawRoadSegment(g, cursor, -frameCounter, 177);
                }
                // Slots are drawn from 7 down to 0 so lower slots cover higher ones. At rest slot
                // 1 holds the cursor's level, since level = (cursor - 1 + slot) mod 8.
                for (int slot = 7; slot >= 0; slot--)
                {
                    int level;
                    int offsetSlot;
                    if (animState == 0)
                    {
                        level = ((cursor - 1) + slot + 8) % 8;
                        if (slot == 1)
                        {
                            // Only slot 1 gets the three-frame indicator, cycling with frameCounter % 3.
                            sprite.drawImage(g, 57 + frameCounter % 3, 35 - menuOffsetX[slot] + 20, (120 - menuOffsetY[slot]) - 15, 6);
                        }
                        offsetSlot = slot;
                    }
                    else
                    {
                        // During a slide each slot takes the offsets of the slot before it, with 0
                        // and 7 swapped at the ends. Example: slot = 1 gives previousSlot = 0, so offsetSlot = 7, and
                        // slot = 0 gives previousSlot = 7, so offsetSlot = 0.
                        int previousSlot = (slot - 1 + 8) % 8;
                        if (previousSlot == 0)
                        {
                            offsetSlot = 7;
                        }
                        else if (previousSlot == 7)
                        {
                            offsetSlot = 0;
                        }
                        else
                        {
                            offsetSlot = previousSlot;
                        }
                        if (animState > 0)
                        {
                            level = ((cursor - 1) + offsetSlot + 8) % 8;
                        }
                        else
                        {
                            level = (cursor + offsetSlot + 8) % 8;
                        }
                    }
                    // Locked levels show sprite 56 in place of their image 48 + level. Sprite 37 +
                    // level is drawn for every slot.
                    if (level > unlockedLevel)
                    {
                        sprite.drawImage(g, 56, (50 - menuOffsetX[offsetSlot]) + 20 + 12, (120 - menuOffsetY[offsetSlot]) - 15, 6);
                    }
                    else
                    {
                        sprite.drawImage(g, 48 + level, (50 - menuOffsetX[offsetSlot]) + 20 + 12, (120 - menuOffsetY[offsetSlot]) - 15, 6);
                    }
                    sprite.drawImage(g, 37 + level, (50 - menuOffsetX[offsetSlot]) + 20 - 4, (120 - menuOffsetY[offsetSlot]) - 15, 6);

                }

                sprite.drawImage(g, 4, 0, 10, 6);
                sprite.drawImage(g, 47, 18, 10, 6);

                drawFrame(g, 0, 176, 240, 64);


                break;

            case 3:
                drawBackground(g, 0x20);
                sprite.drawImage(g, 4, 0, 10, 6);
                sprite.drawImage(g, 6, 18, 10, 6);
                g.setColor(80, 0, 71);
                TextRenderer.fillRectangle(g, 0, 70, 240, 110);
                g.setColor(100, 1, 89);
                TextRenderer.fillRectangle(g, 0, 80, 240, 90);
                if ((frameCounter & 6) != 0 && animState == 0)
                {
                    sprite.drawImage(g, 33, 10, 120, 20);
                    sprite.drawImage(g, 34, 230, 120, 24);
                }
                for (int page = 0; page < 2; page++)
                {
                    // The loop draws two pages. page = 0 is offset by animState × 240 and shows
                    // cursor. page = 1 has no extra offset and shows cursor − animState.
                    int pageX = animState * 240 * (1 - page);
                    int entry = cursor - animState * page;
                    if (entry < 0)
                    {
                        entry = 8;
                    }
                    else if (entry > 8)
                    {
                        entry = 0;
                    }
                    // Entry 0 is the totals page. Entries 1 to 8 read bestTimes and bestScores at
                    // entry − 1.
                    if (entry != 0)
                    {
                        sprite.drawImage(g, 35, pageX + 110 + slideOffset, 85, 17);
                        sprite.drawImage(g, entry + 36, pageX + 160 + slideOffset, 85, 17);
                        int levelImage = 56;
                        // This entry covers level entry − 1, so the lock test compares that index with
                        // unlockedLevel.
                        if (entry - 1 <= unlockedLevel)
                        {
                            levelImage = entry + 48 - 1;

                        }
                        sprite.drawImage(g, levelImage, pageX + 120 + slideOffset, 100, 17);
                        drawTime(g, pageX + 75 + slideOffset, 125, bestTimes[entry - 1]);
                        drawNumber(g, bestScores[entry - 1], pageX + 66 + slideOffset, 141, 12);
                    }
                    else
                    {
                        sprite.drawImage(g, 86, pageX + 120 + slideOffset, 83, 17);
                        int totalTime = 0;
                        // Totals are shown only once level 7 has a score. Until then both read
                        // zero.
                        if (bestScores[7] > 0)
                        {
                            for (int level = 0; level < 8; level++)
                                totalTime += bestTimes[level];

                        }
                        drawTime(g, slideOffset + 75 + pageX, 99, totalTime);
                        sprite.drawImage(g, 85, pageX + 120 + slideOffset, 125, 17);
                        int totalScore = 0;
                        if (bestScores[7] > 0)
                        {
                            for (int level = 0; level < 8; level++)
                                totalScore += bestScores[level];

                        }
                        drawNumber(g, totalScore, pageX + 66 + slideOffset, 141, 12);
                    }
                }

                break;

            case 5:
                drawBackground(g, 0);
                drawHud(g);

                drawOptionsMenu(g);
                break;

            case 6:
                drawBackground(g, 0x20);
                sprite.drawImage(g, 4, 0, 10, 6);
                sprite.drawImage(g, 9, 18, 10, 6);
                g.setColor(24, 0, 72);
                TextRenderer.fillRectangle(g, 7, 42, 226, 192);
                drawFrame(g, 7, 42, 226, 192);
                g.setColor(164, 185, 215);
                sprite.drawLines(g, 120, 50, 17);
                break;

            case 7:
                drawBackground(g, 0x20);
                sprite.drawImage(g, 4, 0, 10, 6);
                sprite.drawImage(g, 10, 18, 10, 6);
                g.setColor(24, 0, 72);
                TextRenderer.fillRectangle(g, 7, 42, 226, 192);
                drawFrame(g, 7, 42, 226, 192);
                g.setColor(164, 185, 215);
                sprite.drawLines(g, 120, 50, 17);
                break;

            case 8:
                drawBackground(g, 0);
                drawHud(g);
                g.setColor(0, 59, 131);
                TextRenderer.fillRectangle(g, 0, 100, 240, 60);
                g.setColor(0, 69, 149);
                TextRenderer.fillRectangle(g, 0, 110, 240, 40);
                sprite.drawImage(g, 11, 120, 120, 3);
                if ((frameCounter & 6) != 0 && animState == 0)
                {
                    sprite.drawImage(g, 33, 11, 140, 6);
                    sprite.drawImage(g, 34, 188, 140, 6);
                }
                if (animState > 0)
                {
                    sprite.drawImage(g, cursor == 0 ? 25 : 24, 120 + slideOffset, 140, 3);
                    sprite.drawImage(g, cursor == 0 ? 24 : 25, 120 + slideOffset - 240, 140, 3);
                    break;
                }
                sprite.drawImage(g, cursor == 0 ? 25 : 24, 120 + slideOffset, 140, 3);
                sprite.drawImage(g, cursor == 0 ? 24 : 25, 120 + slideOffset + 240, 140, 3);
                break;

            case 9:
                drawProgressBar(g);
                break;
            }
            break;

        case 2:
            switch (stage)
            {
            default:
                break;

            case STAGE_RACE:
                paintRace(g);
                // The pause overlay and its options are drawn over the frozen race.
                switch (pauseState)
                {
                default:
                    break;

                case 1:
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 100, 240, 60);
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, 110, 240, 40);
                    sprite.drawImage(g, 123, 120, 120, 3);
                    if ((frameCounter & 6) != 0 && animState == 0)
                    {
                        sprite.drawImage(g, 33, 5, 140, 6);
                        sprite.drawImage(g, 34, 235, 140, 10);
                    }
                    int current = 0;
                    int previous = 0;
                    int next = 0;
                    // Each cursor value 0 to 3 sets the current image (current), the previous one (previous)
                    // and the next one (next), forming the cycle 16, 8, 18, 17. Any other cursor
                    // value leaves all three at 0.
                    switch (cursor)
                    {
                    default:
                        break;

                    case 0:
                        current = 16;
                        previous = 17;
                        next = 8;
                        break;

                    case 1:
                        current = 8;
                        previous = 16;
                        next = 18;
                        break;

                    case 2:
                        current = 18;
                        previous = 8;
                        next = 17;
                        break;

                    case 3:
                        current = 17;
                        previous = 18;
                        next = 16;
                        break;
                    }
                    if (animState > 0)
                    {
                        sprite.drawImage(g, current, 120 + slideOffset, 140, 3);
                        sprite.drawImage(g, previous, 120 + slideOffset - 240, 140, 3);
                        break;
                    }
                    sprite.drawImage(g, current, 120 + slideOffset, 140, 3);
                    sprite.drawImage(g, next, 120 + slideOffset + 240, 140, 3);
                    break;

                case 2:
                    drawOptionsMenu(g);
                    break;
                }
                break;

            case STAGE_BANNER:
                paintRace(g);
                // Banner phases: 0 a bar slides in from the left, 1 the band opens, 2 the level
                // name slides in and holds, 3 it slides out to the right, 4 the band closes, and
                // -1 the bar slides off to the right.
                if (bannerPhase == 0)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, bannerOffset - 240, 128, 240, 4);
                    break;
                }
                if (bannerPhase == -1)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, bannerOffset, 128, 240, 4);
                    break;
                }
                // At bannerOffset 4 the outer band spans y 100 to 164 and the inner one y 112 to
                // 152, the same bands phase 2 draws.
                if (bannerPhase == 1)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 128, 240, 4);
                    TextRenderer.fillRectangle(g, 0, (122 - (bannerOffset << 3)) + 10, 240, bannerOffset << 4);
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, (122 - bannerOffset * 5) + 10, 240, bannerOffset * 10);
                    break;
                }
                if (bannerPhase == 2)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 100, 240, 64);
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, 112, 240, 40);
                    sprite.drawImage(g, 35, bannerX - 130, 115, 17);
                    sprite.drawImage(g, currentLevel + 37, bannerX - 80, 115, 17);
                    sprite.drawImage(g, currentLevel + 48, bannerOffset - 120, 130, 17);
                    break;
                }
                if (bannerPhase == 3)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 100, 240, 64);
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, 112, 240, 40);
                    sprite.drawImage(g, 35, bannerX + 110, 115, 17);
                    sprite.drawImage(g, currentLevel + 37, bannerX + 160, 115, 17);
                    sprite.drawImage(g, currentLevel + 48, bannerOffset + 120, 130, 17);
                    break;
                }
                // Phase 4 reverses phase 1: at bannerOffset 4 both bands shrink to zero height at
                // y 132.
                if (bannerPhase == 4)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 128, 240, 4);
                    TextRenderer.fillRectangle(g, 0, (90 + (bannerOffset << 3)) + 10, 240, 64 - (bannerOffset << 4));
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, (102 + bannerOffset * 5) + 10, 240, 40 - bannerOffset * 10);
                }

                break;

            case STAGE_RESULTS:
                paintRace(g);
                // Phases 0 to 5 open a band, slide the level and title rows in, hold, slide them
                // out and move the band up. Phase 6 shows the score table, and 7 to 13 are level
                // 7's extra banner.
                if (resultPhase == 0)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, resultTitleX - 240, 141, 240, 4);
                    break;
                }
                if (resultPhase == 1)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 141, 240, 4);
                    TextRenderer.fillRectangle(g, 0, 141 - resultRowX * 7, 240, resultRowX * 14 + 4);
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, 141 - resultRowX * 5, 240, resultRowX * 10 + 4);
                    break;
                }
                if (resultPhase == 2)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 109, 240, 67);
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, 119, 240, 47);
                    sprite.drawImage(g, 122, resultTitleX - 114, 32, 20);
                    sprite.drawImage(g, 35, resultRowX - 234, 123, 20);
                    sprite.drawImage(g, currentLevel + 37, resultRowX - 180, 123, 20);
                    sprite.drawImage(g, currentLevel + 48, resultTrackX - 234, 137, 20);
                    sprite.drawImage(g, 126, resultRankX - 234, 151, 20);
                    break;
                }
                if (resultPhase == 3)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 109, 240, 67);
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, 119, 240, 47);
                    sprite.drawImage(g, 122, 126, 32, 20);
                    sprite.drawImage(g, 35, 6, 123, 20);
                    sprite.drawImage(g, currentLevel + 37, 60, 123, 20);
                    sprite.drawImage(g, currentLevel + 48, 6, 137, 20);
                    sprite.drawImage(g, 126, 6, 151, 20);
                    break;
                }
                if (resultPhase == 4)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 109, 240, 67);
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, 119, 240, 47);
                    sprite.drawImage(g, 122, resultTitleX + 126, 32, 20);
                    sprite.drawImage(g, 35, resultRowX + 6, 123, 20);
                    sprite.drawImage(g, currentLevel + 37, resultRowX + 60, 123, 20);
                    sprite.drawImage(g, currentLevel + 48, resultRowX + 6, 137, 20);
                    sprite.drawImage(g, 126, resultRowX + 6, 151, 20);
                    break;
                }
                if (resultPhase == 5)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 109 - resultTitleX, 240, 67);
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, 119 - resultTitleX, 240, 47);
                    break;
                }
                // Score table: race points, pickups at 50 each, the time bonus and their sum. The
                // bonus is the remaining clock in tenths of a second times 10, so 2:05.30 gives
                // (1200 + 50 + 3) * 10 = 12530.
                if (resultPhase == 6)
                {
                    g.setColor(0, 59, 131);
                    TextRenderer.fillRectangle(g, 0, 62, 240, 97);
                    g.setColor(0, 69, 149);
                    TextRenderer.fillRectangle(g, 0, 72, 240, 74);
                    sprite.drawImage(g, 87, 4, 79, 20);

                    drawNumber(g, points, 140, 79, 12);
                    sprite.drawImage(g, 94, 4, 94, 20);
                    sprite.drawImage(g, pickupCount / 10 % 10 + 36, 54, 95, 20);
                    sprite.drawImage(g, pickupCount % 10 + 36, 65, 95, 20);
                    int pickupPoints = pickupCount * 50;

                    drawNumber(g, pickupPoints, 140, 95, 12);
                    sprite.drawImage(g, 88, 4, 111, 20);
                    sprite.drawImage(g, timeMinutes / 10 % 10 + 36, 54, 111, 20);
                    sprite.drawImage(g, timeMinutes % 10 + 36, 66, 111, 20);
                    sprite.drawImage(g, 46, 79, 112, 20);
                    sprite.drawImage(g, timeSeconds / 10 % 10 + 36, 82, 111, 20);
                    sprite.drawImage(g, timeSeconds % 10 + 36, 94, 111, 20);
                    sprite.drawImage(g, 46, 107, 112, 20);
                    sprite.drawImage(g, centiseconds / 10 % 10 + 36, 110, 111, 20);
                    sprite.drawImage(g, centiseconds % 10 + 36, 122, 111, 20);
                    int timePoints = (timeMinutes * 60 * 10 + timeSeconds * 10 + centiseconds / 10) * 10;

                    drawNumber(g, timePoints, 140, 111, 12);
                    sprite.drawImage(g, 86, 4, 127, 20);
                    drawNumber(g, points + pickupPoints + timePoints, 140, 127, 12);
                    break;
                }
                if (resultPhase == 7)
                {
                    g.setColor(243, 186, 0);
                    TextRenderer.fillRectangle(g, resultTitleX - 240, 121, 240, 4);
                    break;
                }
                if (resultPhase == 8)
                {
                    g.setColor(243, 186, 0);
                    TextRenderer.fillRectangle(g, 0, 121, 240, 4);
                    TextRenderer.fillRectangle(g, 0, 121 - resultRowX * 5, 240, resultRowX * 10 + 4);
                    g.setColor(224, 118, 0);
                    TextRenderer.fillRectangle(g, 0, 121 - (resultRowX * 5) / 2, 240, resultRowX * 5 + 4);
                    break;
                }
                if (resultPhase == 9)
                {
                    g.setColor(243, 186, 0);
                    TextRenderer.fillRectangle(g, 0, 98, 240, 43);
                    g.setColor(224, 118, 0);
                    TextRenderer.fillRectangle(g, 0, 108, 240, 23);
                    sprite.drawImage(g, 125, resultTitleX - 180, 114, 20);
                    break;
                }
                if (resultPhase == 10)
                {
                    g.setColor(243, 186, 0);
                    TextRenderer.fillRectangle(g, 0, 98, 240, 43);
                    g.setColor(224, 118, 0);
                    TextRenderer.fillRectangle(g, 0, 108, 240, 23);
                    sprite.drawImage(g, 125, 60, 114, 20);
                    break;
                }
                if (resultPhase == 11)
                {
                    g.setColor(243, 186, 0);
                    TextRenderer.fillRectangle(g, 0, 98, 240, 43);
                    g.setColor(224, 118, 0);
                    TextRenderer.fillRectangle(g, 0, 108, 240, 23);
                    sprite.drawImage(g, 125, resultTitleX + 60, 114, 20);
                    break;
                }
                if (resultPhase == 12)
                {
                    g.setColor(243, 186, 0);
                    TextRenderer.fillRectangle(g, 0, 121, 240, 4);
                    TextRenderer.fillRectangle(g, 0, 121 - (4 - resultRowX) * 5, 240, (4 - resultRowX) * 10 + 4);
                    g.setColor(224, 118, 0);
                    g.fillRect(0, 121 - ((4 - resultRowX) * 5) / 2, 240, (4 - resultRowX) * 5 + 4);
                    break;
                }
                if (resultPhase == 13)
                {
                    g.setColor(243, 186, 0);
                    TextRenderer.fillRectangle(g, resultTitleX, 121, 240, 4);
                }
                break;

            case STAGE_STARTUP:
                // The intro scene is drawn in fixed layers: tiled sprite 32, backdrop ids 132 to
                // 134, two road banners, the car at carX - 40 with its shadow, the second sprite
                // during steps 1 and 2, the gems, and the marker from step 2 on.
                for (int row = 0; row < 20; row++)
                {
                    sprite.drawImage(g, 32, 0, row * 12, 20);
                }

                sprite.drawImage(g, 132, 0, 20, 20);
                sprite.drawImage(g, 133, 0, 80, 36);
                sprite.drawImage(g, 134, -45, 80, 20);
                sprite.drawImage(g, 134, 35, 80, 20);
                sprite.drawImage(g, 134, 115, 80, 20);
                sprite.drawImage(g, 134, 195, 80, 20);
                TextRenderer.drawBanner(g, background, 0, 90);
                TextRenderer.drawBanner(g, background, 128, 90);
                sprite.drawImage(g, 134, 0, 190, 20);
                sprite.drawImage(g, 134, 80, 190, 20);
                sprite.drawImage(g, 134, 160, 190, 20);
                sprite.drawImage(g, 109, carX - 40, playerY + 20 - 6 + 10, 17);
                sprite.drawImage(g, playerFrame, carX - 40, playerY + 10, 3);
                if (animState == 1 || animState == 2)
                {
                    sprite.drawImage(g, 109, rivalX + 100, 136, 17);
                    sprite.drawImage(g, frameCounter % 3 + 129, rivalX + 100, rivalY + 114 + 15, 3);
                }
                drawPowerUps(g, 120, 114);

                if (animState > 1)
                {
                    sprite.drawImage(g, 109, markerX, 136, 17);
                    sprite.drawImage(g, 190, markerX, markerY, 17);
                }
                break;

            case STAGE_ENDING:
                // Step 0 closes a black shutter over the previous screen. From step 1 the ending
                // scene is drawn with ids 150 to 152 and the shutter reopens.
                if (animState == 0)
                {
                    g.setColor(0, 0, 0);
                    // Closing shutter: two black bars grow 10 pixels per slideOffset from the top
                    // and bottom. At slideOffset 12 each bar is 120 pixels and they meet.
                    TextRenderer.fillRectangle(g, 0, 0, 240, slideOffset * 10);
                    TextRenderer.fillRectangle(g, 0, 240 - slideOffset * 10, 240, slideOffset * 10);
                    break;
                }
                for (int row = 0; row < 20; row++)
                {
                    sprite.drawImage(g, 32, 0, row * 12, 20);
                }

                sprite.drawImage(g, 150, 0, 20, 20);
                sprite.drawImage(g, 151, 0, 80, 36);
                sprite.drawImage(g, 152, -45, 80, 20);
                sprite.drawImage(g, 152, 35, 80, 20);
                sprite.drawImage(g, 152, 115, 80, 20);
                sprite.drawImage(g, 152, 195, 80, 20);
                TextRenderer.drawBanner(g, background, 0, 90);
                TextRenderer.drawBanner(g, background, 128, 90);
                sprite.drawImage(g, 152, 0, 190, 20);
                sprite.drawImage(g, 152, 80, 190, 20);
                sprite.drawImage(g, 152, 160, 190, 20);
                if (animState == 1)
                {
                    g.setColor(0, 0, 0);
                    // Opening shutter: each bar starts at 120 pixels and shrinks 10 per
                    // slideOffset, uncovering the scene from the middle.
                    TextRenderer.fillRectangle(g, 0, 0, 240, 120 - slideOffset * 10);
                    TextRenderer.fillRectangle(g, 0, slideOffset * 10 + 120, 240, 120 - slideOffset * 10);
                    break;
                }
                if (animState <= 3)
                {
                    sprite.drawImage(g, 109, markerX, 136, 17);
                    sprite.drawImage(g, 190, markerX, markerY, 17);
                    if (animState == 3)
                    {
                        sprite.drawImage(g, 109, rivalX + 160, 136, 17);
                        sprite.drawImage(g, frameCounter % 3 + 129, rivalX + 160, rivalY + 114 + 15, 3);
                    }

                    drawPowerUps(g, markerX, markerY);
                    break;

                }
                if (animState == 4)
                {
                    sprite.drawImage(g, 109, rivalX + 160, 136, 17);
                    sprite.drawImage(g, frameCounter % 3 + 129, rivalX + 160, rivalY + 114 + 15, 3);
                }
                else if (carX - 40 - 12 > 300)
                {
                    g.setColor(255, 210, 0);
                    // Once the car has left, this text slides in from the right 10 pixels a step:
                    // animState 24 puts it at x 240 and 36 at x 120.
                    sprite.drawTitle(g, 10, (48 - animState) * 10, 210, 17);
                }
                // The car is drawn only while slideOffset is below 5.
                if (slideOffset < 5)
                {
                    sprite.drawImage(g, 109, carX - 40, playerY + 20 - 6 + 10, 17);
                    sprite.drawImage(g, playerFrame, carX - 40, playerY + 10, 3);
                }

                break;

            case STAGE_PREPARE:
                drawBackground(g, 0);
                break;

            case STAGE_LOAD:
                drawProgressBar(g);
                break;
            }
            break;

        default:
            break;
        }
    }


    public final int tick() {
        int ret = 1;
        // started is cleared before the frame runs, and only the race stage sets it again.
        started = false;

        switch (this.screenMode) {
            case 0:
                switch (this.bootStep) {
                    // Boot step 0 clears all resources and requests data 0, the menu images and
                    // sound 7. Step 1 then waits for loading to finish.
                    case 0: {
                        this.audio.stopMusic();
                        setSoftKeys(0, 0);
                        clearAll();
                        BaseCanvas.frameDelay = 10;
                        this.loader.requestData(0);
                        int i = 0;
                        while (i < 60) {
                            this.loader.requestImage(i);
                            i++;
                        }
                        this.loader.requestImage(85);
                        this.loader.requestImage(86);
                        this.loader.requestImage(92);
                        int j = 96;
                        while (j < 107) {
                            this.loader.requestImage(j);
                            j++;
                        }
                        this.loader.requestSound(7);
                        this.bootRequested = true;
                        this.bootStep = 1;
                        break;
                    }
                    case 1:
                        // When loading ends, the sine table is filled, the first page's slide-in
                        // starts from 240, and the saved unlock level and records are read with 0
                        // as the default.
                        if (this.loader.advanceLoading() == 1) {
                            byte[] data = this.loader.getData(0);
                            for (int i = 0; i < 180; i++) this.sineTable[i] = data[i];
                            this.animState = 240;
                            this.slideOffset = 240;
                            this.unlockedLevel = this.settings.readInt("CS", 0);
                            for (int j = 0; j < 8; j++) this.bestScores[j] = this.settings.readInt("S" + j, 0);
                            for (int k = 0; k < 8; k++) this.bestTimes[k] = this.settings.readInt("T" + k, 0);
                            setSoftKeys(2, 0);
                            this.screenMode = 1;
                            this.menuPage = 0;
                            BaseCanvas.frameDelay = 10;
                        }
                        break;
                }
                break;
            case 1:
                updateMenu();
                break;
            case 2:
                updateGame();
                break;
        }
        // frameCounter advances once per tick whatever the screen.
        this.frameCounter++;
        // 1 when confirmed, 2 when exiting, 0 to keep running
        if (this.confirmed)      ret = 1;
        else if (this.exitRequested) ret = 2;
        else                     ret = 0;
        return ret;
    }

    // Pause menu "exit": tick() then returns 2 and the canvas stops at once.
    private void exitGame() {
        this.exitRequested = true;
    }

    public final void pause() {
        // Opens the pause menu only if the race ran on the last tick and the attempt is not
        // finishing.
        if (this.started && !this.finishing) {
            this.pauseState = 1;
            this.cursor = 0;
            setSoftKeys(2, 3);
        }
        // Music is stopped and the vibration stopped even when the selection reset above is skipped.
        this.audio.stopMusic();
        this.audio.stopVibration();
    }


    public final void resume() {
        // Only the level-select music is resumed here. Race music resumes when the pause menu is
        // closed.
        if (this.menuMusicPlaying) {
            this.audio.resumeMusic();
        }
    }

    // Intro animation sequence.
    private void updateEnding() {
        // While key 32 is held the intro never advances. The key resets state only after the
        // closing stage has set endingDone, and endingDone is cleared first so returnToTitle runs once per set.
        if (BaseCanvas.isKeyPressed(32)) {
            if (endingDone) {
                endingDone = false;
                returnToTitle();
            }
            return;
        }
        // Stages 0 and 1 each last 12 ticks of slideOffset. Both leave slideOffset at 0 and markerX
        // at -30 for the next stage.
        if (animState == 0) {
            ++slideOffset;
            if (slideOffset >= 12) {
                slideOffset = 0;
                animState = 1;
                markerX = -30;
            }
        } else if (animState == 1) {
            ++slideOffset;
            if (slideOffset >= 12) {
                slideOffset = 0;
                animState = 2;
                markerX = -30;
                audio.play(8, false);
            }
        } else if (animState <= 3) {
            // markerY is rebuilt from 90 every tick, so it only swings to 87 or 93 and never drifts.
            markerY = 90;
            markerX += 5;
            if (frameCounter % 4 == 0) {
                markerY -= 3;
            }
            if (frameCounter % 4 == 2) {
                markerY += 3;
            }
            // Once markerX passes 160 (39 ticks from -30), slideOffset steps 0 to 4 one per tick
            // and stays at 4, which the exit below requires.
            if (markerX > 160) {
                if (slideOffset == 0) {
                    ++slideOffset;
                    rivalX = -10;
                    rivalY = -10;
                } else if (slideOffset == 1) {
                    ++slideOffset;
                    rivalX = -20;
                    rivalY = -20;
                } else if (slideOffset == 2) {
                    ++slideOffset;
                    rivalX = -30;
                    rivalY = -18;
                } else if (slideOffset == 3) {
                    ++slideOffset;
                    rivalX = -40;
                    rivalY = -10;
                } else if (slideOffset == 4) {
                    rivalX = -50;
                    rivalY = 0;
                }
                animState = 3;
            }
            // Advance active gem flashes; a new one starts only when none is still running.
            boolean gemDown = false;
            for (int i = 0; i < 5; ++i) {
                if (hitCounts[i] > 0) {
                    ++hitCounts[i];
                    if (hitCounts[i] > 4) {
                        hitCounts[i] = 0;
                    } else {
                        gemDown = true;
                    }
                }
            }
            if (!gemDown) {
                if (gemStep == 0) {
                    hitCounts[1] = 1;
                } else if (gemStep == 1) {
                    hitCounts[4] = 1;
                } else if (gemStep == 2) {
                    hitCounts[0] = 1;
                } else if (gemStep == 3) {
                    hitCounts[2] = 1;
                } else if (gemStep == 4) {
                    hitCounts[3] = 1;
                } else if (gemStep == 5) {
                    hitCounts[2] = 1;
                    gemStep = -1;
                }
                ++gemStep;
            }
            // The exit needs both markerX past 260 and the rival steps finished at slideOffset 4.
            if (markerX > 260 && slideOffset == 4) {
                animState = 4;
                slideOffset = 0;
            }
        } else if (animState == 4) {
            // Step 4 drives the car right 10 pixels a tick until it stops against the rival's
            // offset. Steps 5 to 23 then play pose frames 158 to 161.
            carX += 10;
            playerFrame = 62 + (frameCounter % 20) / 2;
            // The cap follows rivalX. With the final -50 it is 150.
            if (carX > 160 + rivalX + 40) {
                carX = 160 + rivalX + 40;
                ++animState;
                playerFrame = 61;
                audio.play(12, false);
            }
        } else if (animState < 23) {
            ++animState;
            if (animState < 14) {
                playerFrame = 158;
            }
            if (animState == 14 || animState == 16) {
                playerFrame = 159;
            }
            if (animState == 15 || animState == 17) {
                playerFrame = 160;
            }
            if (animState >= 18 && animState < 22) {
                playerFrame = 161;
            }
            if (animState == 23) {
                playerFrame = 161;
                slideOffset = 0;
                audio.play(13, false);
            }
        } else {
            // From step 23 the car leaves at 20 pixels a tick.
            carX += 20;
            playerFrame = 162 + slideOffset;
            // slideOffset stops at 4, so playerFrame tops out at 166, the last ending frame.
            if (slideOffset < 4) {
                ++slideOffset;
            }
            // Once carX exceeds 352, the stage advances one per tick, 13 ticks from 23 to 36.
            if (carX - 40 - 12 > 300) {
                if (animState == 36) {
                    setSoftKeys(7, 0);
                    endingDone = true;
                } else {
                    ++animState;
                }
            }
        }
    }

    // Startup animation sequence.
    private void updateStartup() {
        // By precedence this is (unlockedLevel > 0 and key 32) or (slideOffset 3 in stage 4), so the
        // key skips only once unlockedLevel is positive, while the stage-4 tail ends the startup
        // without input.
        if (unlockedLevel > 0 && BaseCanvas.isKeyPressed(32) || slideOffset == 3 && animState == 4) {
            bannerPhase = 0;
            bannerX = 0;
            bannerOffset = 0;
            bannerHold = 0;
            stage = STAGE_BANNER;
            audio.play(3, false);
            audio.stopVibration();
            playerFrame = 61;
            setSoftKeys(0, 0);
        } else if (animState == 0) {
            playerFrame = 62 + (frameCounter % 20) / 2;
            // The car drives in 10 pixels a tick, so from STAGE_LOAD's -100 it reaches 140 in 24
            // ticks.
            carX += 10;
            if (carX >= 140) {
                animState = 1;
                slideOffset = 0;
                hitCounts = null;
                System.gc();
                hitCounts = new int[5];
                carX = 140;
                audio.play(8, false);
                audio.vibrateContinuously();
            }
        } else if (animState == 1) {
            // Advance active gem flashes; a new one starts only when none is still running.
            boolean gemDown = false;
            for (int i = 0; i < 5; ++i) {
                if (hitCounts[i] > 0) {
                    ++hitCounts[i];
                    if (hitCounts[i] > 4) {
                        hitCounts[i] = 0;
                    } else {
                        gemDown = true;
                    }
                }
            }
            // The gem pattern runs steps 0 to 5, lighting one or two gems each. Step 6 stops the
            // vibration and launches the marker.
            if (!gemDown) {
                if (gemStep == 0) {
                    hitCounts[1] = 1;
                } else if (gemStep == 1) {
                    hitCounts[4] = 1;
                } else if (gemStep == 2) {
                    hitCounts[1] = 1;
                    hitCounts[0] = 1;
                } else if (gemStep == 3) {
                    hitCounts[2] = 1;
                    hitCounts[3] = 1;
                } else if (gemStep == 4) {
                    hitCounts[0] = 1;
                    hitCounts[4] = 1;
                } else if (gemStep == 5) {
                    hitCounts[2] = 1;
                } else {
                    audio.stopVibration();
                    animState = 2;
                    markerX = -30;
                    markerY = 0;
                }
                ++gemStep;
            }
            // This runs alongside the gem pattern. Three ticks take carX from 140 to 135, 130,
            // then 90, and slideOffset stops at 4.
            if (slideOffset == 0) {
                ++slideOffset;
                carX -= 5;
                playerFrame = 79;
                rivalX = 10;
                rivalY = -5;
            } else if (slideOffset == 1) {
                ++slideOffset;
                carX -= 5;
                playerFrame = 80;
                rivalX = 20;
                rivalY = -10;
            } else if (slideOffset == 2) {
                carX = 90;
                ++slideOffset;
                playerFrame = 81;
                rivalX = 30;
                rivalY = -8;
            } else if (slideOffset == 3) {
                ++slideOffset;
                playerFrame = 82;
                rivalX = 40;
                rivalY = -5;
            } else if (slideOffset == 4) {
                playerFrame = 83;
                rivalX = 50;
                rivalY = 0;
            }
        } else if (animState == 2) {
            // From -30 in steps of 5, markerX reaches 150 after 36 ticks.
            if (markerX < 150) {
                markerX += 5;
            } else {
                ++startupWait;
                // The test is for equality, so startupWait must be below 5 on entry for the move to stage
                // 3.
                if (startupWait == 5) {
                    animState = 3;
                    audio.play(12, false);
                }
            }
            if (markerY < 90) {
                markerY += 5;
                if (markerY > 90) {
                    markerY = 90;
                }
            }
            if (frameCounter % 4 == 0) {
                markerY -= 3;
            }
            if (frameCounter % 4 == 2) {
                markerY += 3;
            }
        } else if (animState == 3) {
            markerX += 5;
            // From 150, markerX passes 260 after 23 ticks.
            if (markerX > 260) {
                animState = 4;
                slideOffset = 0;
            }
            if (frameCounter % 4 == 0) {
                markerY -= 3;
            }
            if (frameCounter % 4 == 2) {
                markerY += 3;
            }
        } else if (animState == 4) {
            // Step 4 plays poses 82, 81 and 61. At slideOffset 3 the check at the top of the
            // method starts the banner.
            if (slideOffset == 0) {
                playerFrame = 82;
                ++slideOffset;
            } else if (slideOffset == 1) {
                playerFrame = 81;
                ++slideOffset;
            } else if (slideOffset == 2) {
                playerFrame = 61;
                ++slideOffset;
            }
        }
    }

    // Game-logic engine: runs the race, banner, results and level-loading states.
    // ── Tick handlers ─────────────────────────────────────────────
    private void updateGame() {
        switch (stage) {
            case STAGE_RACE: {
                // started tells pause() that the race is the live stage.
                started = true;
                switch (pauseState) {
                    case 0:
                        updateRace();
                        break;
                    case 1: {
                        // ── Pause menu states ────────────────────
                        if (animState != 0 || slideOffset != 0) {
                            // Animating
                            slideOffset -= animState * 30;
                            if (animState > 0) {
                                // Was going in (animState == 1)
                                if (slideOffset <= 0) {
                                    slideOffset = 0;
                                    animState = 0;
                                }
                            } else {
                                // Was going out (animState == -1)
                                if (slideOffset >= 0) {
                                    slideOffset = 0;
                                    animState = 0;
                                }
                            }
                        } else {
                            // Idle — poll input
                            if (BaseCanvas.isKeyPressed(48)) {
                                // Entry 0 resumes, 1 opens the options, 2 goes back to the menu
                                // through the loading page, and 3 exits. The cursor returns to 0
                                // after any choice.
                                switch (cursor) {
                                    case 0:
                                        pauseState = 0;
                                        setSoftKeys(5, 0);
                                        audio.resumeMusic();
                                        animState = 1;
                                        slideOffset = 0;
                                        break;
                                    case 1: pauseState = 2;                           setSoftKeys(2, 3); break;
                                    case 2:
                                        screenMode = 1;
                                        clearAll();
                                        requestMenuResources();
                                        menuPage = 9;
                                        setSoftKeys(0, 0);
                                        break;
                                    case 3: exitGame();
                                        break;
                                }
                                cursor = 0;
                            } else if (BaseCanvas.isKeyPressed(2)) {
                                cursor--;
                                animState = -1;
                                // animState -1 adds 30 per tick, moving the offset from -240 up to
                                // 0.
                                slideOffset = -240;  // start off-screen left immediately
                                if (cursor < 0) cursor = 3;
                            } else if (BaseCanvas.isKeyPressed(8)) {
                                cursor++;
                                animState = 1;
                                slideOffset = 240;   // start off-screen right immediately
                                if (cursor > 3) cursor = 0;
                            } else if (BaseCanvas.isKeyPressed(64)) {
                                pauseState = 0;
                                setSoftKeys(5, 0);
                                animState = 1;
                                slideOffset = 0;
                                audio.resumeMusic();
                            }
                        }
                        break;
                    }
                    case 2:
                        // Leaving the options returns to the pause menu with its options entry
                        // selected.
                        if (processOptionsInput()) {
                            pauseState = 1;
                            setSoftKeys(2, 3);
                            cursor = 1;
                        }
                        break;
                }
                break;
            }

            case STAGE_BANNER:
                // Phase 0 slides the bar in over five ticks: 50, 100, 150, 200 and a clamped 240.
                if (bannerPhase == 0) {
                    if (bannerOffset < 240) {
                        bannerOffset += 50;
                        if (bannerOffset > 240) {
                            bannerOffset = 240;
                        }
                    }

                    if (bannerOffset == 240) {
                        bannerOffset = 0;
                        bannerPhase = 1;
                    }
                } else if (bannerPhase == -1) {
                    // No clamp here. The >= test ends the fade even when bannerOffset overshoots 240.
                    if (bannerOffset < 240) {
                        bannerOffset += 50;
                    }

                    if (bannerOffset >= 240) {
                        bannerOffset = 0;
                        bannerPhase = 100;
                    }
                } else if (bannerPhase == 1) {
                    // Holds for five ticks, bannerOffset 1 to 5, before moving on.
                    ++bannerOffset;
                    if (bannerOffset > 4) {
                        bannerOffset = 0;
                        bannerPhase = 2;
                    }
                } else if (bannerPhase == 2) {
                    // bannerX fills first and bannerOffset starts only once bannerX is at 240.
                    // bannerHold then counts six full ticks.
                    if (bannerX < 240) {
                        bannerX += 50;
                    }

                    if (bannerX > 240) {
                        bannerX = 240;
                    }

                    if (bannerX == 240 && bannerOffset < 240) {
                        bannerOffset += 50;
                    }

                    if (bannerOffset > 240) {
                        bannerOffset = 240;
                    }

                    if (bannerOffset == 240) {
                        ++bannerHold;
                    }

                    if (bannerHold > 5) {
                        bannerHold = 0;
                        bannerOffset = 0;
                        bannerX = 0;
                        bannerPhase = 3;
                    }
                } else if (bannerPhase == 3) {
                    // Phase 3 slides the name out. The end test checks bannerOffset, which passes
                    // 240 on the fifth tick, and both counters restart for phase 4.
                    bannerX += 50;
                    bannerOffset += 50;
                    if (bannerOffset > 240) {
                        bannerOffset = 240;
                        bannerOffset = 0;
                        bannerX = 0;
                        bannerPhase = 4;
                    }
                } else if (bannerPhase == 4) {
                    ++bannerOffset;
                    if (bannerOffset > 4) {
                        bannerOffset = 0;
                        bannerPhase = -1;
                    }
                }

                // Reached only from bannerPhase -1. It returns to the title with the slide-in reset.
                if (bannerPhase == 100) {
                    frameCounter = 0;
                    // The race starts here, in stage 1 with scrollSpeed 5, the speed timer at 20,
                    // soft keys 5 and 0, the frame count reset, and music 0 for levels 0 to 3 or
                    // music 1 for the rest.
                    stage = STAGE_RACE;
                    pauseState = 0;
                    setSoftKeys(5, 0);
                    scrollSpeed = 5;
                    combo = 0;
                    speedChangeTimer = 20;
                    bannerPhase = 0;
                    bannerX = 0;
                    System.gc();
                    animState = 1;
                    slideOffset = 0;
                    if (currentLevel < 4) {
                        audio.playMusic(0, true);
                    } else {
                        audio.playMusic(1, true);
                    }
                }
                break;

            case STAGE_RESULTS:
                // Phases 0 to 5 animate the banner, phase 6 scores and saves, and level 7 then
                // runs phases 7 to 13 and the ending.
                if (resultPhase == 0) {
                    resultTitleX += 50;
                    if (resultTitleX > 240) {
                        resultTitleX = 240;
                        resultPhase = 1;
                    }
                } else if (resultPhase == 1) {
                    // resultRowX serves as a five-tick hold counter here. It is cleared before the
                    // chained fill reuses it.
                    ++resultRowX;
                    if (resultRowX > 4) {
                        resultRowX = 0;
                        resultTitleX = 0;
                        resultPhase = 2;
                    }
                } else if (resultPhase == 2) {
                    if (resultTitleX < 240) {
                        resultTitleX += 50;
                    }

                    // This test comes before the chained update below, so resultPhase 3 starts on the
                    // tick after resultRankX reaches 240, not on the same tick.
                    if (resultRankX == 240) {
                        resultPhase = 3;
                    }

                    // Each counter starts rising once the previous one has reached 240
                    if (resultTitleX >= 240) {
                        resultTitleX = 240;
                        if (resultRowX < 240) resultRowX += 50;
                    }
                    if (resultRowX >= 240) {
                        resultRowX = 240;
                        if (resultTrackX < 240) resultTrackX += 50;
                    }
                    if (resultTrackX >= 240) {
                        resultTrackX = 240;
                        if (resultRankX < 240) resultRankX += 50;
                    }
                    if (resultRankX >= 240) {
                        resultRankX = 240;
                    }

                    // Clears all four counters and starts the five-second wait timer that resultPhase 3
                    // checks.
                    if (resultPhase == 3) {
                        resultTitleX = 0;
                        resultRowX = 0;
                        resultTrackX = 0;
                        resultRankX = 0;
                        setSoftKeys(4, 0);
                        startMillis = System.currentTimeMillis();
                    }
                } else if (resultPhase == 3) {
                    // Phase 3 holds the screen for five seconds or until key 48.
                    endMillis = System.currentTimeMillis();
                    if (endMillis - startMillis > 5000L || BaseCanvas.isKeyPressed(48)) {
                        resultPhase = 4;
                        setSoftKeys(0, 0);
                    }
                } else if (resultPhase == 4) {
                    resultTitleX += 50;
                    // resultRowX only starts once resultTitleX passes 100, which is the third tick.
                    if (resultTitleX > 100) {
                        resultRowX += 50;
                    }

                    if (resultRowX > 240) {
                        resultPhase = 5;
                        resultTitleX = 0;
                        resultRowX = 0;
                    }
                } else if (resultPhase == 5) {
                    // Phase 5 moves the band up 10 pixels a tick. Because resultRowX ends the
                    // phase after two ticks, resultTitleX only reaches 20 before it is cleared.
                    if (resultTitleX < 33) {
                        resultTitleX += 10;
                        if (resultTitleX > 33) {
                            resultTitleX = 33;
                        }
                    }

                    // resultRowX goes 4 then 7, so this step ends after two ticks.
                    if (resultRowX < 7) {
                        resultRowX += 4;
                        if (resultRowX > 7) {
                            resultRowX = 7;
                        }
                    }

                    if (resultRowX == 7) {
                        resultPhase = 6;
                        resultTitleX = 0;
                        resultRowX = 0;
                        startMillis = System.currentTimeMillis();
                        setSoftKeys(4, 0);
                    }
                } else if (resultPhase == 6) {
                    int pickups = pickupCount;
                    int minutes = timeMinutes;
                    int seconds = timeSeconds;
                    int tenths = centiseconds / 10;
                    // Worked example: pickups 3, points 100, minutes 1, seconds 25, centiseconds
                    // 47 gives tenths 4. The bracket is 600 + 250 + 4 = 854, times 10 is 8540, and
                    // the score is 150 + 100 + 8540 = 8790.
                    int score = pickups * 50 + points + (minutes * 60 * 10 + seconds * 10 + tenths) * 10;
                    // A higher score replaces the record and its time. An equal score keeps the
                    // larger remaining time.
                    if (bestScores[currentLevel] < score) {
                        bestScores[currentLevel] = score;
                        // Packs timeMinutes at weight 6000, timeSeconds at 100 and centiseconds
                        // at 1. For 1, 25 and 47 that is 6000 + 2500 + 47 = 8547.
                        bestTimes[currentLevel] = timeMinutes * 60 * 100 + timeSeconds * 100 + centiseconds;
                    } else if ((bestScores[currentLevel] == score)
                            && (bestTimes[currentLevel] < timeMinutes * 60 * 100 + timeSeconds * 100 + centiseconds)) {
                        bestTimes[currentLevel] = timeMinutes * 60 * 100 + timeSeconds * 100 + centiseconds;
                    }

                    {
                        // unlock the next level
                        cursor = (currentLevel + 1) % 8;
                        // unlockedLevel never exceeds 7, because level 7 has no successor.
                        if(currentLevel + 1 > unlockedLevel && currentLevel < 7){
                            unlockedLevel = currentLevel + 1;
                        }
                    }

                    endMillis = System.currentTimeMillis();
                    // After five seconds or key 48 the records are saved and the level ends.
                    if (endMillis - startMillis > 5000L || BaseCanvas.isKeyPressed(48)) {
                        writeSettings();
                        resultTitleX = 0;
                        // Level 7 runs resultPhase 7 to 13 and then switches to STAGE_ENDING. Every other
                        // level takes the same reset sequence as title option 2.
                        if (currentLevel != 7) {
                            // Any level other than 7 returns to the level select through the
                            // loading page, with the cursor already on the next level.
                            resultPhase = 0;
                            setSoftKeys(0, 0);
                            screenMode = 1;
                            clearAll();
                            requestMenuResources();
                            menuPage = 9;
                            break;
                        } else {
                            resultPhase = 7;
                            setSoftKeys(0, 0);
                        }
                    }
                } else if (resultPhase == 7) {
                    resultTitleX += 50;
                    if (resultTitleX > 240) {
                        resultTitleX = 240;
                        resultPhase = 8;
                    }

                    // resultTitleX is zeroed on the same tick resultPhase becomes 8.
                    if (resultPhase == 8) {
                        resultTitleX = 0;
                    }
                } else if (resultPhase == 8) {
                    // Phases 8 and 12 count five ticks in resultRowX, and phases 9 to 11 slide a
                    // second banner in, hold it for 10 ticks and slide it out.
                    ++resultRowX;
                    if (resultRowX > 4) {
                        resultRowX = 0;
                        resultTitleX = 0;
                        resultPhase = 9;
                    }
                } else if (resultPhase == 9) {
                    if (resultTitleX < 240) {
                        resultTitleX += 50;
                    }

                    if (resultTitleX >= 240) {
                        resultTitleX = 0;
                        resultPhase = 10;
                    }
                } else if (resultPhase == 10) {
                    ++resultTitleX;
                    if (resultTitleX >= 10) {
                        resultTitleX = 0;
                        resultPhase = 11;
                    }
                } else if (resultPhase == 11) {
                    if (resultTitleX < 240) {
                        resultTitleX += 50;
                    }

                    if (resultTitleX >= 240) {
                        resultTitleX = 0;
                        resultPhase = 12;
                    }
                } else if (resultPhase == 12) {
                    ++resultRowX;
                    if (resultRowX > 4) {
                        resultRowX = 0;
                        resultTitleX = 0;
                        resultPhase = 13;
                    }
                } else if (resultPhase == 13) {
                    resultTitleX += 50;
                    // After the last slide the ending starts with the player reset to the middle
                    // lane.
                    if (resultTitleX > 240) {
                        resultTitleX = 0;
                        resultPhase = 0;
                        stage = STAGE_ENDING;
                        animState = 0;
                        slideOffset = 0;
                        lanePos = 6;
                        targetLanePos = lanePos;
                        playerY = 114;
                        // With lanePos 6 this places playerX at 50.
                        playerX = lanePos * 3 + 32;
                        break;
                    }
                }
                // elapsed toggles between 0 and 1, so this block runs on every other tick only.
                // The break statements in resultPhase 6 and resultPhase 13 leave the switch before reaching
                // it.
                if (elapsed == 0) {
                    ++frameCounter;
                    playerFrame = frameCounter % 20 / 2 + 62;
                    // When scrollSpeed is below 10 the division gives 0. The check below then
                    // still moves scrollOffsets[0] by one on odd frames, so it never stalls.
                    scrollOffsets[0] -= scrollSpeed / 10;
                    if (scrollSpeed / 10 == 0 && frameCounter % 2 == 1) {
                        --scrollOffsets[0];
                    }

                    scrollOffsets[1] -= scrollSpeed;
                    scrollOffsets[2] -= scrollSpeed;
                }

                elapsed = (elapsed + 1) % 2;
                break;

            case STAGE_STARTUP:
                updateStartup();
                break;

            case STAGE_ENDING:
                updateEnding();
                break;

            // Reset the level state and request the level's resources
            case STAGE_PREPARE: {
                hitCounts = null;
                hitCounts = new int[5];
                bossPhase = false;
                invincible     = false;
                invincibleTimer   = 0;

                scrollOffsets[0]      = 0;
                scrollOffsets[1]      = 0;
                scrollOffsets[2]      = 0;
                markerX      = 0;
                markerY        = 0;
                startupWait        = 0;
                rivalX       = 0;
                rivalY        = 0;
                gemStep     = 0;

                // Boss-phase pools are recreated empty for the new level.
                shotActive        = new boolean[10];
                shotRow        = new byte[10];
                shotX           = new int[10];
                shotArmor        = new byte[10];
                shotHits     = new byte[10];
                dropActive      = new boolean[6];
                dropRow        = new byte[6];
                dropX      = new int[6];
                bossExplosionActive    = new boolean[6];
                bossExplosionX       = new int[6];
                bossExplosionLane     = new byte[6];
                bossPickupFxActive   = new boolean[6];
                bossPickupFxX      = new int[6];
                bossPickupFxRow   = new byte[6];

                points    = 0;
                distance      = 0;

                scrollOffsets[0] = 0;
                scrollOffsets[1] = 0;
                scrollOffsets[2] = 0;
                speedChangeTimer = 0;
                scrollSpeed = 0;
                playerFrame = 0;
                jumpTimer = 0;
                jumpHeight = 0;
                shootTimer = 0;
                // The bullet pool is allocated here, before any race code reads it.
                bulletX   = new int[5];
                bulletY   = new int[5];
                bulletActive  = new boolean[5];
                for (int slot = 0; slot < 5; ++slot) {
                        bulletX[slot] = 0;
                        bulletY[slot] = 0;
                        bulletActive[slot] = false;
                }

                bulletSpeed      = 0;

                // Level arrays are dropped so the collection below can reclaim them before
                // STAGE_LOAD builds the new level's arrays.
                obstacleKind = null;
                obstacleColumn = null;
                pickupColumn = null;
                cellOccupied = null;
                animCounter = null;
                enemyHits = null;
                enemyArmor = null;
                enemyColumn = null;
                enemyStartLane = null;
                enemyRangeStart = null;
                enemyRangeEnd = null;
                enemyHits = null;
                enemyMovingDown = null;
                enemyRow = null;

                enemyCount = 0;
                mapHeight = 0;
                obstacleCount = null;
                lanePickupCount = null;
                obstacleCount = new int[5];
                lanePickupCount = new int[5];
                System.gc();

                clearAll();
                BaseCanvas.frameDelay = 10;
                // Level 7 reuses level 6's data file and per-level image ranges. Code that must
                // tell the two apart uses currentLevel instead.
                int level = currentLevel;
                if (currentLevel == 7) {
                    level = 6;
                }
                // Requests are queued here and loaded by advanceLoading in STAGE_LOAD. The ranges
                // follow the drawing code, such as level * 3 + 132 to + 134 for the backdrops and
                // level * 3 + 191 to + 193 for the boss.
                loader.requestImage(8);
                loader.requestImage(33);
                loader.requestImage(34);

                for (int id = 12; id <= 25; ++id) {
                    loader.requestImage(id);
                }

                loader.requestData(level + 1);

                for (int id = 60; id <= 84; ++id) {
                    loader.requestImage(id);
                }

                for (int id = 35; id <= 46; ++id) {
                    loader.requestImage(id);
                }

                // Uses currentLevel, not level, so all eight levels get their own image, 48 to 55.
                loader.requestImage(currentLevel + 48);

                if (currentLevel == 0 || currentLevel == 7) {
                    loader.requestImage(32);

                    for (int id = 129; id <= 131; ++id) {
                        loader.requestImage(id);
                    }

                    loader.requestImage(190);
                }

                if (currentLevel == 7) {
                    for (int id = 158; id <= 166; ++id) {
                        loader.requestImage(id);
                    }
                }

                for (int id = 153; id <= 157; ++id) {
                    loader.requestImage(id);
                }

                for (int id = 86; id <= 106; ++id) {
                    loader.requestImage(id);
                }

                for (int id = 107; id <= 128; ++id) {
                    loader.requestImage(id);
                }

                for (int id = level * 3 + 132; id <= level * 3 + 134; ++id) {
                    loader.requestImage(id);
                }

                for (int id = 167; id <= 188; ++id) {
                    loader.requestImage(id);
                }

                loader.requestImage(189);
                // Only currentLevel 6 requests the 200 to 208 block. Level 7 takes the triple path
                // with level 6, giving 209 to 211.
                if (currentLevel != 6) {
                    for (int id = level * 3 + 191; id <= level * 3 + 193; ++id) {
                        loader.requestImage(id);
                    }
                } else {
                    for (int id = 200; id <= 202; ++id) {
                        loader.requestImage(id);
                    }

                    for (int id = 203; id <= 205; ++id) {
                        loader.requestImage(id);
                    }

                    for (int id = 206; id <= 208; ++id) {
                        loader.requestImage(id);
                    }
                }

                // enemySprites row 6 holds six ids and every other row holds two. Each id is
                // requested together with id + 1.
                if (currentLevel != 6) {
                    loader.requestImage(enemySprites[currentLevel][0]);
                    loader.requestImage(enemySprites[currentLevel][1]);
                    loader.requestImage(enemySprites[currentLevel][0] + 1);
                    loader.requestImage(enemySprites[currentLevel][1] + 1);
                } else {
                    loader.requestImage(enemySprites[currentLevel][0]);
                    loader.requestImage(enemySprites[currentLevel][1]);
                    loader.requestImage(enemySprites[currentLevel][0] + 1);
                    loader.requestImage(enemySprites[currentLevel][1] + 1);
                    loader.requestImage(enemySprites[currentLevel][2]);
                    loader.requestImage(enemySprites[currentLevel][3]);
                    loader.requestImage(enemySprites[currentLevel][2] + 1);
                    loader.requestImage(enemySprites[currentLevel][3] + 1);
                    loader.requestImage(enemySprites[currentLevel][4]);
                    loader.requestImage(enemySprites[currentLevel][5]);
                    loader.requestImage(enemySprites[currentLevel][4] + 1);
                    loader.requestImage(enemySprites[currentLevel][5] + 1);
                }

                // Levels 0 to 3 use sound and music 0 and levels 4 to 7 use 1. This is the same
                // split as in the bannerPhase 100 branch.
                if (currentLevel < 4) {
                    loader.requestSound(0);
                } else {
                    loader.requestSound(1);
                }

                loader.requestSound(2);

                for (int id = 3; id <= 6; ++id) {
                    loader.requestSound(id);
                }

                loader.requestSound(8);

                for (int id = 10; id <= 16; ++id) {
                    loader.requestSound(id);
                }

                stage = STAGE_LOAD;
                setSoftKeys(0, 0);
                break;
            }

            case STAGE_LOAD:
                if (loader.advanceLoading() == 1) {
                    BaseCanvas.frameDelay = 100;
                    int level = currentLevel;
                    System.gc();
                    if (level != 6) {
                        int dataLevel = level;
                        if (level == 7) {
                            dataLevel = 6;
                        }

                        try {
                            // calculate the map size first, to create the 2d array size
                            ByteArrayInputStream stream = new ByteArrayInputStream(loader.getData(dataLevel + 1));
                            DataInputStream data = new DataInputStream(stream);

                            mapHeight = 0;
                            for (int layer = 0; layer < 5; ++layer) {
                                obstacleCount[layer] = data.readInt();
                                if (mapHeight < obstacleCount[layer]) {
                                    mapHeight = obstacleCount[layer];
                                }
                            }
                            obstacleKind = new byte[5][mapHeight];
                            obstacleColumn = new short[5][mapHeight];
                            sectionLength = 0;

                            int layer;
                            for (layer = 0; layer < 5; ++layer) {
                                if (obstacleCount[layer] > 0) {
                                    for (int entry = 0; entry < obstacleCount[layer]; ++entry) {
                                        obstacleKind[layer][entry] = (byte) data.read();
                                        obstacleColumn[layer][entry] = data.readShort();
                                    }

                                    // Only each layer's last offset is compared when widening
                                    // sectionLength.
                                    if (sectionLength < obstacleColumn[layer][obstacleCount[layer] - 1]) {
                                        sectionLength = obstacleColumn[layer][obstacleCount[layer] - 1];
                                    }
                                }
                            }

                            gridSize = 0;

                            for (layer = 0; layer < 5; ++layer) {
                                lanePickupCount[layer] = data.readInt();
                                if (gridSize < lanePickupCount[layer]) {
                                    gridSize = lanePickupCount[layer];
                                }
                            }

                            pickupColumn = new short[5][gridSize];
                            cellOccupied = new boolean[5][gridSize];

                            for (layer = 0; layer < 5; ++layer) {
                                for (int entry = 0; entry < lanePickupCount[layer]; ++entry) {
                                    pickupColumn[layer][entry] = data.readShort();
                                }

                                if (lanePickupCount[layer] > 0 && sectionLength < pickupColumn[layer][lanePickupCount[layer] - 1]) {
                                    sectionLength = pickupColumn[layer][lanePickupCount[layer] - 1];
                                }
                            }

                            enemyCount = data.readInt();
                            enemyHits = new byte[enemyCount];
                            enemyArmor = new byte[enemyCount];
                            enemyColumn = new short[enemyCount];
                            enemyStartLane = new byte[enemyCount];
                            enemyRangeStart = new byte[enemyCount];
                            enemyRangeEnd = new byte[enemyCount];
                            enemyMovingDown = new boolean[enemyCount];
                            enemyRow = new byte[enemyCount];
                            animCounter = new byte[enemyCount];

                            for (int cell = 0; cell < enemyCount; ++cell) {
                                enemyArmor[cell] = (byte) data.read();
                                enemyColumn[cell] = data.readShort();
                                enemyStartLane[cell] = (byte) data.read();
                                enemyRangeStart[cell] = (byte) data.read();
                                enemyRangeEnd[cell] = (byte) data.read();
                                int coin = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2);
                                if (coin == 0) {
                                    enemyMovingDown[cell] = false;
                                } else {
                                    enemyMovingDown[cell] = true;
                                }

                                // Twice enemyStartLane, cast back to byte. Widths of 64 and up wrap
                                // around.
                                enemyRow[cell] = (byte) (enemyStartLane[cell] << 1);
                            }

                            if (enemyCount > 0 && sectionLength < enemyColumn[enemyCount - 1]) {
                                sectionLength = enemyColumn[enemyCount - 1];
                            }

                            sectionLength <<= 5;


                            data.close();
                        } catch (Exception ex) {
                        }
                    }

                    int tileLevel = currentLevel;
                    if (currentLevel == 7) {
                        tileLevel = 6;
                    }
                    background = Image.createImage(128, 100);
                    Graphics g = background.getGraphics();
                    // Pre-render a checkered tile pattern into the background image
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 6; col++) {
                            int mapTile = (col + row) % 2 == 0 ? 175 : 176;
                            sprite.drawImage(g, mapTile + (tileLevel << 1), (col << 5) - 60 + row * 9, row * 20, 20);
                        }
                    }
                    System.gc();
                    sectionCount        = 0x02;
                    if(currentLevel == 6){
                        sectionsLeft = 0x00;
                    }
                    // sectionCount is 2, so with sectionLength 4800 totalDistance starts at 9600.
                    totalDistance       = sectionLength * sectionCount;
                    jumpTimer      = 0;
                    stage = STAGE_BANNER;
                    if(currentLevel == 0){
                        stage = STAGE_STARTUP;
                        animState = 0;
                        if (unlockedLevel > 0) {
                            setSoftKeys(4, 0);
                        }
                    } else {
                        audio.play(3, false);
                    }
                    // Set after the level data and background are ready, just before resetRace()
                    // runs.
                    carX = -100;
                    resetRace();
                }
                break;
        }
    }

}
