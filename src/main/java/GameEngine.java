import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game-logic engine: runs the title, play, results and level-loading states.
public final class GameEngine extends GameBase {

    // ── Stage numbers ────────────────────────────────────────────
    private static final int STAGE_TITLE   = 1;
    private static final int STAGE_PLAY    = 2;
    private static final int STAGE_RESULTS = 3;
    private static final int STAGE_STARTUP = 10;
    private static final int STAGE_INTRO   = 20;
    private static final int STAGE_PREPARE = 30;
    private static final int STAGE_LOAD    = 40;

    private static Random random = new Random();

    private boolean[] slotUsed = new boolean[10];
    private byte[] itemLane = new byte[10];
    private int[] itemX = new int[10];
    private byte[] itemType = new byte[10];
    private byte[] notePitches = new byte[10];
    private boolean[] dropActive = new boolean[6];
    private byte[] dropType = new byte[6];
    private int[] dropX = new int[6];
    private boolean[] coinUsed = new boolean[6];
    private int[] coinX = new int[6];
    private byte[] coinType = new byte[6];
    private boolean[] coinActive = new boolean[6];
    private int[] coinX2 = new int[6];
    private byte[] coinKind = new byte[6];
    private boolean started = false;

    private int roadOffset;
    private int[] layerCounts = new int[5];
    private byte[][] layerKinds = new byte[2][2];
    private short[][] layerOffsets = new short[2][2];
    private int[] enemyCount = new int[5];
    private short[][] enemyX = new short[2][2];
    private boolean[][] cellOccupied = new boolean[2][2];
    private int gridSize;
    private int mapHeight;
    private byte[] animCounter = new byte[2];
    private byte[] bufferB = new byte[2];
    private byte[] cellLayer = new byte[2];
    private short[] bossOffset = new short[2];
    private byte[] cellWidth = new byte[2];
    private byte[] cellHeight = new byte[2];
    private byte[] cellX = new byte[2];
    private boolean[] cellVisible = new boolean[2];
    private byte[] bossRow = new byte[2];
    private int lastIndex;

    // ── Instance state ───────────────────────────────────────────
    private boolean isBonusRound;
    private int fadeState; // slide direction: -1, 0 or 1
    private int slideOffset; // pixel X offset for slide animation
    private int animMode; // sub-state of the play-stage sequence
    private int missCount;
    private int animFrame;
    private int cameraY;
    private int maxIndex; // highest unlocked level
    private Image background;
    private int[] enemyY;
    private boolean[] enemyActive;
    private int cooldown;
    private int pauseTimer;
    private int comboCount;
    private int bestScore; // sub-state of the title stage
    private int cursor; // menu cursor position
    private int frameCounter;
    private int stage;
    private int itemX2;
    private int bobY;
    private int carX;
    private int carSpeed;
    private int bonusCount;
    private int fuel;
    private int[] hitCounts = new int[5];
    private int comboCount2;
    private int combo = 0; // sub-state of the results stage
    private int gearLevel = 0;

    private int nitroCount = 0;
    private int pauseTimerD = 0;
    private int labelOffset; // current level
    private int bonusBase;
    private int bonusPoints;
    private int[] bestScores = new int[8];  // per-level high score
    private int[] bestTimes  = new int[8];  // per-level time recorded with the high score
    private int alertLevel;
    private int hazardCount;
    private int coinsCollected;

    private int centiseconds;

    private int[] chances = new int[3];
    private int bufferLength;
    private int crashTimer;

    private int scrollSpeed;
    private int animFrame2;
    private int playerX;
    private int playerY;
    private int columnCount;
    private int bestTime;
    private int flashTimer;
    private int bounceOffset;
    private int hitCooldown;
    private int[] enemyX2;

    private int countdown = 0;
    private int highScore = 0;

    private long startMillis = 0;
    private long endMillis = 0;
    private int elapsed = 0;

    private SoundPlayer audio;
    private Sprites sprites;
    private ResourceLoader input;

    private int counterD = 0;
    // image ids requested per level
    private final int[][] comboTables = new int[][]{{212, 214},
            {212, 216},
            {212, 218},
            {220, 222},
            {224, 226},
            {212, 216},
            {220, 222, 224, 226, 212, 216},
            {228, 222},
    };

    private int[] slotPair = new int[2];

    private boolean confirmed = false;

    private int sceneOffset2;
    private boolean dirtyFlag;
    private boolean dirty;
    private int[] layerPositions = new int[3];
    private int[] layerTargets = new int[3];
    private int[] layerSpeeds = new int[3];
    private int[] layerTimers = new int[3];
    private int distance;
    private boolean hurtMode;
    private byte difficulty;

    // ── Tick handlers ─────────────────────────────────────────────

    private void updateState2() {
        switch (stage) {
            case STAGE_TITLE: {
                started = true;
                switch (bestScore) {
                    case 0:
                        updateTitleIntro();
                        break;
                    case 1: {
                        // ── Title screen states ────────────────────
                        if (fadeState != 0 || slideOffset != 0) {
                            // Animating
                            slideOffset -= fadeState * 30;
                            if (fadeState > 0) {
                                // Was going in (fadeState == 1)
                                if (slideOffset <= 0) {
                                    slideOffset = 0;
                                    fadeState = 0;
                                }
                            } else {
                                // Was going out (fadeState == -1)
                                if (slideOffset >= 0) {
                                    slideOffset = 0;
                                    fadeState = 0;
                                }
                            }
                        } else {
                            // Idle — poll input
                            if (GameLoop.isKeyPressed(48)) {
                                switch (cursor) {
                                    case 0:
                                        bestScore = 0;
                                        updateCursor(5, 0);
                                        audio.resumeMusic();
                                        fadeState = 1;
                                        slideOffset = 0;
                                        break;
                                    case 1: bestScore = 2;                           updateCursor(2, 3); break;
                                    case 2:
                                        comboCount = 1;
                                        clearAll();
                                        mapKeys();
                                        pauseTimer = 9;
                                        updateCursor(0, 0);
                                        break;
                                    case 3: exitGame();
                                        break;
                                }
                                // Any selection resets the cursor. Substate 2 sets it to 1 on
                                // return, so the entry that opened it stays highlighted.
                                cursor = 0;
                            } else if (GameLoop.isKeyPressed(2)) {
                                cursor--;
                                fadeState = -1;
                                // fadeState -1 adds 30 per tick, moving the offset from -240 up to
                                // 0.
                                slideOffset = -240;  // start off-screen left immediately
                                // The cursor wraps over four entries, 0 to 3.
                                if (cursor < 0) cursor = 3;
                            } else if (GameLoop.isKeyPressed(8)) {
                                cursor++;
                                fadeState = 1;
                                slideOffset = 240;   // start off-screen right immediately
                                if (cursor > 3) cursor = 0;
                            } else if (GameLoop.isKeyPressed(64)) {
                                bestScore = 0;
                                updateCursor(5, 0);
                                fadeState = 1;
                                slideOffset = 0;
                                audio.resumeMusic();
                            }
                        }
                        break;
                    }
                    case 2:
                        if (processMenuInput()) {
                            bestScore = 1;
                            updateCursor(2, 3);
                            // Overrides the usual reset to 0 so the menu returns on entry 1.
                            cursor = 1;
                        }
                        break;
                }
                break;
            }

            case STAGE_PLAY:
                if (animMode == 0) {
                    // Rising by 50 and clamping at 240 takes five ticks: 50, 100, 150, 200, 240.
                    if (countdown < 240) {
                        countdown += 50;
                        if (countdown > 240) {
                            countdown = 240;
                        }
                    }

                    if (countdown == 240) {
                        countdown = 0;
                        animMode = 1;
                    }
                } else if (animMode == -1) {
                    // No clamp here. The >= test ends the fade even when countdown overshoots 240.
                    if (countdown < 240) {
                        countdown += 50;
                    }

                    if (countdown >= 240) {
                        countdown = 0;
                        animMode = 100;
                    }
                } else if (animMode == 1) {
                    // Holds for five ticks, countdown 1 to 5, before moving on.
                    ++countdown;
                    if (countdown > 4) {
                        countdown = 0;
                        animMode = 2;
                    }
                } else if (animMode == 2) {
                    // missCount fills first and countdown starts only once missCount is at 240.
                    // counterD then counts six full ticks.
                    if (missCount < 240) {
                        missCount += 50;
                    }

                    if (missCount > 240) {
                        missCount = 240;
                    }

                    if (missCount == 240 && countdown < 240) {
                        countdown += 50;
                    }

                    if (countdown > 240) {
                        countdown = 240;
                    }

                    if (countdown == 240) {
                        ++counterD;
                    }

                    if (counterD > 5) {
                        counterD = 0;
                        countdown = 0;
                        missCount = 0;
                        animMode = 3;
                    }
                } else if (animMode == 3) {
                    missCount += 50;
                    countdown += 50;
                    if (countdown > 240) {
                        countdown = 240;
                        countdown = 0;
                        missCount = 0;
                        animMode = 4;
                    }
                } else if (animMode == 4) {
                    ++countdown;
                    if (countdown > 4) {
                        countdown = 0;
                        animMode = -1;
                    }
                }

                // Reached only from animMode -1. It returns to the title with the slide-in reset.
                if (animMode == 100) {
                    frameCounter = 0;
                    stage = STAGE_TITLE;
                    bestScore = 0;
                    updateCursor(5, 0);
                    scrollSpeed = 5;
                    distance = 0;
                    crashTimer = 20;
                    animMode = 0;
                    missCount = 0;
                    System.gc();
                    fadeState = 1;
                    slideOffset = 0;
                    if (labelOffset < 4) {
                        audio.playMusic(0, true);
                    } else {
                        audio.playMusic(1, true);
                    }
                }
                break;

            case STAGE_RESULTS:
                // Fills in five ticks: 50 to 200, then 250, which is clamped to 240.
                if (combo == 0) {
                    gearLevel += 50;
                    if (gearLevel > 240) {
                        gearLevel = 240;
                        combo = 1;
                    }
                } else if (combo == 1) {
                    // nitroCount serves as a five-tick hold counter here. It is cleared before the
                    // chained fill reuses it.
                    ++nitroCount;
                    if (nitroCount > 4) {
                        nitroCount = 0;
                        gearLevel = 0;
                        combo = 2;
                    }
                } else if (combo == 2) {
                    if (gearLevel < 240) {
                        gearLevel += 50;
                    }

                    // This test comes before the chained update below, so combo 3 starts on the
                    // tick after highScore reaches 240, not on the same tick.
                    if (highScore == 240) {
                        combo = 3;
                    }

                    // Each counter starts rising once the previous one has reached 240
                    if (gearLevel >= 240) {
                        gearLevel = 240;
                        if (nitroCount < 240) nitroCount += 50;
                    }
                    if (nitroCount >= 240) {
                        nitroCount = 240;
                        if (pauseTimerD < 240) pauseTimerD += 50;
                    }
                    if (pauseTimerD >= 240) {
                        pauseTimerD = 240;
                        if (highScore < 240) highScore += 50;
                    }
                    if (highScore >= 240) {
                        highScore = 240;
                    }

                    // Clears all four counters and starts the five-second wait timer that combo 3
                    // checks.
                    if (combo == 3) {
                        gearLevel = 0;
                        nitroCount = 0;
                        pauseTimerD = 0;
                        highScore = 0;
                        updateCursor(4, 0);
                        startMillis = System.currentTimeMillis();
                    }
                } else if (combo == 3) {
                    endMillis = System.currentTimeMillis();
                    // Advances after 5000 ms or on key 48, whichever comes first.
                    if (endMillis - startMillis > 5000L || GameLoop.isKeyPressed(48)) {
                        combo = 4;
                        updateCursor(0, 0);
                    }
                } else if (combo == 4) {
                    gearLevel += 50;
                    // nitroCount only starts once gearLevel passes 100, which is the third tick.
                    if (gearLevel > 100) {
                        nitroCount += 50;
                    }

                    if (nitroCount > 240) {
                        combo = 5;
                        gearLevel = 0;
                        nitroCount = 0;
                    }
                } else if (combo == 5) {
                    if (gearLevel < 33) {
                        gearLevel += 10;
                        if (gearLevel > 33) {
                            gearLevel = 33;
                        }
                    }

                    // nitroCount goes 4 then 7, so this step ends after two ticks.
                    if (nitroCount < 7) {
                        nitroCount += 4;
                        if (nitroCount > 7) {
                            nitroCount = 7;
                        }
                    }

                    if (nitroCount == 7) {
                        combo = 6;
                        gearLevel = 0;
                        nitroCount = 0;
                        startMillis = System.currentTimeMillis();
                        updateCursor(4, 0);
                    }
                } else if (combo == 6) {
                    int alerts = alertLevel;
                    int hazards = hazardCount;
                    int coins = coinsCollected;
                    int tenths = centiseconds / 10;
                    // Worked example: alerts 3, bonusPoints 100, hazards 1, coins 25, centiseconds
                    // 47 gives tenths 4. The bracket is 600 + 250 + 4 = 854, times 10 is 8540, and
                    // the score is 150 + 100 + 8540 = 8790.
                    int score = alerts * 50 + bonusPoints + (hazards * 60 * 10 + coins * 10 + tenths) * 10;
                    if (bestScores[labelOffset] < score) {
                        bestScores[labelOffset] = score;
                        // Packs hazardCount at weight 6000, coinsCollected at 100 and centiseconds
                        // at 1. For 1, 25 and 47 that is 6000 + 2500 + 47 = 8547.
                        bestTimes[labelOffset] = hazardCount * 60 * 100 + coinsCollected * 100 + centiseconds;
                    } else if ((bestScores[labelOffset] == score)
                            && (bestTimes[labelOffset] < hazardCount * 60 * 100 + coinsCollected * 100 + centiseconds)) {
                        bestTimes[labelOffset] = hazardCount * 60 * 100 + coinsCollected * 100 + centiseconds;
                    }

                    {
                        // unlock the next level
                        cursor = (labelOffset + 1) % 8;
                        // maxIndex never exceeds 7, because level 7 has no successor.
                        if(labelOffset + 1 > maxIndex && labelOffset < 7){
                            maxIndex = labelOffset + 1;
                        }
                    }

                    endMillis = System.currentTimeMillis();
                    if (endMillis - startMillis > 5000L || GameLoop.isKeyPressed(48)) {
                        writeSettings();
                        gearLevel = 0;
                        // Level 7 runs combo 7 to 13 and then switches to STAGE_INTRO. Every other
                        // level takes the same reset sequence as title option 2.
                        if (labelOffset != 7) {
                            combo = 0;
                            updateCursor(0, 0);
                            comboCount = 1;
                            clearAll();
                            mapKeys();
                            pauseTimer = 9;
                            // Leaves the switch at once, so the frame-tick block at the end of
                            // this stage is skipped on this tick.
                            break;
                        } else {
                            combo = 7;
                            updateCursor(0, 0);
                        }
                    }
                } else if (combo == 7) {
                    gearLevel += 50;
                    if (gearLevel > 240) {
                        gearLevel = 240;
                        combo = 8;
                    }

                    // gearLevel is zeroed on the same tick combo becomes 8.
                    if (combo == 8) {
                        gearLevel = 0;
                    }
                } else if (combo == 8) {
                    ++nitroCount;
                    if (nitroCount > 4) {
                        nitroCount = 0;
                        gearLevel = 0;
                        combo = 9;
                    }
                } else if (combo == 9) {
                    if (gearLevel < 240) {
                        gearLevel += 50;
                    }

                    if (gearLevel >= 240) {
                        gearLevel = 0;
                        combo = 10;
                    }
                } else if (combo == 10) {
                    ++gearLevel;
                    if (gearLevel >= 10) {
                        gearLevel = 0;
                        combo = 11;
                    }
                } else if (combo == 11) {
                    if (gearLevel < 240) {
                        gearLevel += 50;
                    }

                    if (gearLevel >= 240) {
                        gearLevel = 0;
                        combo = 12;
                    }
                } else if (combo == 12) {
                    ++nitroCount;
                    if (nitroCount > 4) {
                        nitroCount = 0;
                        gearLevel = 0;
                        combo = 13;
                    }
                } else if (combo == 13) {
                    gearLevel += 50;
                    if (gearLevel > 240) {
                        gearLevel = 0;
                        combo = 0;
                        stage = STAGE_INTRO;
                        fadeState = 0;
                        slideOffset = 0;
                        columnCount = 6;
                        bestTime = columnCount;
                        playerY = 114;
                        // With columnCount 6 this places playerX at 50.
                        playerX = columnCount * 3 + 32;
                        break;
                    }
                }
                // elapsed toggles between 0 and 1, so this block runs on every other tick only.
                // The break statements in combo 6 and combo 13 leave the switch before reaching
                // it.
                if (elapsed == 0) {
                    ++frameCounter;
                    // Cycles 62 to 71 and changes every second frame. For frameCounter 0 to 3 it
                    // gives 62, 62, 63, 63.
                    animFrame2 = frameCounter % 20 / 2 + 62;
                    // When scrollSpeed is below 10 the division gives 0. The check below then
                    // still moves chances[0] by one on odd frames, so it never stalls.
                    chances[0] -= scrollSpeed / 10;
                    if (scrollSpeed / 10 == 0 && frameCounter % 2 == 1) {
                        --chances[0];
                    }

                    chances[1] -= scrollSpeed;
                    chances[2] -= scrollSpeed;
                }

                elapsed = (elapsed + 1) % 2;
                break;

            case STAGE_STARTUP:
                updateStartup();
                break;

            case STAGE_INTRO:
                updateIntro();
                break;

            // Reset the level state and request the level's resources
            case STAGE_PREPARE: {
                // All per-level counters and item arrays are replaced with fresh zeroed ones, so
                // nothing from the previous level carries over.
                hitCounts = null;
                hitCounts = new int[5];
                isBonusRound = false;
                hurtMode     = false;
                difficulty   = 0;

                chances[0]      = 0;
                chances[1]      = 0;
                chances[2]      = 0;
                itemX2      = 0;
                bobY        = 0;
                carX        = 0;
                carSpeed       = 0;
                bonusCount        = 0;
                comboCount2     = 0;

                slotUsed        = new boolean[10];
                itemLane        = new byte[10];
                itemX           = new int[10];
                itemType        = new byte[10];
                notePitches     = new byte[10];
                dropActive      = new boolean[6];
                dropType        = new byte[6];
                dropX      = new int[6];
                coinUsed    = new boolean[6];
                coinX       = new int[6];
                coinType     = new byte[6];
                coinActive   = new boolean[6];
                coinX2      = new int[6];
                coinKind   = new byte[6];

                bonusPoints    = 0;
                bonusBase      = 0;

                chances[0] = 0;
                chances[1] = 0;
                chances[2] = 0;
                crashTimer = 0;
                scrollSpeed = 0;
                animFrame2 = 0;
                flashTimer = 0;
                bounceOffset = 0;
                hitCooldown = 0;
                enemyX2   = new int[5];
                enemyY   = new int[5];
                enemyActive  = new boolean[5];
                for (int slot = 0; slot < 5; ++slot) {
                        enemyX2[slot] = 0;
                        enemyY[slot] = 0;
                        enemyActive[slot] = false;
                }

                cooldown      = 0;

                // Drops the previous level's arrays before System.gc() so their memory can be
                // reclaimed before the new resources load.
                layerKinds = null;
                layerOffsets = null;
                enemyX = null;
                cellOccupied = null;
                animCounter = null;
                bufferB = null;
                cellLayer = null;
                bossOffset = null;
                cellWidth = null;
                cellHeight = null;
                cellX = null;
                bufferB = null;
                cellVisible = null;
                bossRow = null;

                bufferLength = 0;
                mapHeight = 0;
                layerCounts = null;
                enemyCount = null;
                layerCounts = new int[5];
                enemyCount = new int[5];
                System.gc();

                clearAll();
                // Loading runs with frameDelay 10. It is set back to 100 once loading completes.
                GameLoop.frameDelay = 10;
                // Level 7 reuses level 6's data file and per-level image ranges. Code that must
                // tell the two apart uses labelOffset instead.
                int level = labelOffset;
                if (labelOffset == 7) {
                    level = 6;
                }
                input.requestImage(8);
                input.requestImage(33);
                input.requestImage(34);

                for (int id = 12; id <= 25; ++id) {
                    input.requestImage(id);
                }

                // Data ids are level + 1, so level 0 reads data 1, and level 7 reads data 7 like
                // level 6.
                input.requestData(level + 1);

                for (int id = 60; id <= 84; ++id) {
                    input.requestImage(id);
                }

                for (int id = 35; id <= 46; ++id) {
                    input.requestImage(id);
                }

                // Uses labelOffset, not level, so all eight levels get their own image, 48 to 55.
                input.requestImage(labelOffset + 48);

                if (labelOffset == 0 || labelOffset == 7) {
                    input.requestImage(32);

                    for (int id = 129; id <= 131; ++id) {
                        input.requestImage(id);
                    }

                    input.requestImage(190);
                }

                if (labelOffset == 7) {
                    for (int id = 158; id <= 166; ++id) {
                        input.requestImage(id);
                    }
                }

                for (int id = 153; id <= 157; ++id) {
                    input.requestImage(id);
                }

                for (int id = 86; id <= 106; ++id) {
                    input.requestImage(id);
                }

                for (int id = 107; id <= 128; ++id) {
                    input.requestImage(id);
                }

                // Three consecutive ids per level. For level 2 these are 138, 139 and 140.
                for (int id = level * 3 + 132; id <= level * 3 + 134; ++id) {
                    input.requestImage(id);
                }

                for (int id = 167; id <= 188; ++id) {
                    input.requestImage(id);
                }

                input.requestImage(189);
                // Only labelOffset 6 requests the 200 to 208 block. Level 7 takes the triple path
                // with level 6, giving 209 to 211.
                if (labelOffset != 6) {
                    for (int id = level * 3 + 191; id <= level * 3 + 193; ++id) {
                        input.requestImage(id);
                    }
                } else {
                    for (int id = 200; id <= 202; ++id) {
                        input.requestImage(id);
                    }

                    for (int id = 203; id <= 205; ++id) {
                        input.requestImage(id);
                    }

                    for (int id = 206; id <= 208; ++id) {
                        input.requestImage(id);
                    }
                }

                // comboTables row 6 holds six ids and every other row holds two. Each id is
                // requested together with id + 1.
                if (labelOffset != 6) {
                    input.requestImage(comboTables[labelOffset][0]);
                    input.requestImage(comboTables[labelOffset][1]);
                    input.requestImage(comboTables[labelOffset][0] + 1);
                    input.requestImage(comboTables[labelOffset][1] + 1);
                } else {
                    input.requestImage(comboTables[labelOffset][0]);
                    input.requestImage(comboTables[labelOffset][1]);
                    input.requestImage(comboTables[labelOffset][0] + 1);
                    input.requestImage(comboTables[labelOffset][1] + 1);
                    input.requestImage(comboTables[labelOffset][2]);
                    input.requestImage(comboTables[labelOffset][3]);
                    input.requestImage(comboTables[labelOffset][2] + 1);
                    input.requestImage(comboTables[labelOffset][3] + 1);
                    input.requestImage(comboTables[labelOffset][4]);
                    input.requestImage(comboTables[labelOffset][5]);
                    input.requestImage(comboTables[labelOffset][4] + 1);
                    input.requestImage(comboTables[labelOffset][5] + 1);
                }

                // Levels 0 to 3 use sound and music 0 and levels 4 to 7 use 1. This is the same
                // split as in the animMode 100 branch.
                if (labelOffset < 4) {
                    input.requestSound(0);
                } else {
                    input.requestSound(1);
                }

                input.requestSound(2);

                for (int id = 3; id <= 6; ++id) {
                    input.requestSound(id);
                }

                input.requestSound(8);

                for (int id = 10; id <= 16; ++id) {
                    input.requestSound(id);
                }

                stage = STAGE_LOAD;
                updateCursor(0, 0);
                break;
            }

            case STAGE_LOAD:
                // Polled every tick. Everything below runs only on the tick when advanceLoading
                // returns 1.
                if (input.advanceLoading() == 1) {
                    GameLoop.frameDelay = 100;
                    int level = labelOffset;
                    System.gc();
                    // Level 6 skips the map parse. Its map arrays remain as set in STAGE_PREPARE.
                    if (level != 6) {
                        int dataLevel = level;
                        if (level == 7) {
                            dataLevel = 6;
                        }

                        try {
                            // calculate the map size first, to create the 2d array size
                            ByteArrayInputStream stream = new ByteArrayInputStream(input.getData(dataLevel + 1));
                            DataInputStream data = new DataInputStream(stream);

                            mapHeight = 0;
                            // The stream layout is read in this exact order, big-endian as
                            // DataInputStream reads it. First come five int counts, then (byte
                            // kind, short offset) pairs per layer. Next are five int enemy counts
                            // followed by their shorts, then an int cell count, and finally byte,
                            // short, byte, byte and byte per cell.
                            for (int layer = 0; layer < 5; ++layer) {
                                layerCounts[layer] = data.readInt();
                                if (mapHeight < layerCounts[layer]) {
                                    mapHeight = layerCounts[layer];
                                }
                            }
                            // Rows are sized to the longest layer. Shorter layers leave their tail
                            // entries at zero.
                            layerKinds = new byte[5][mapHeight];
                            layerOffsets = new short[5][mapHeight];
                            roadOffset = 0;

                            int layer;
                            for (layer = 0; layer < 5; ++layer) {
                                if (layerCounts[layer] > 0) {
                                    for (int entry = 0; entry < layerCounts[layer]; ++entry) {
                                        layerKinds[layer][entry] = (byte) data.read();
                                        layerOffsets[layer][entry] = data.readShort();
                                    }

                                    // Only each layer's last offset is compared when widening
                                    // roadOffset.
                                    if (roadOffset < layerOffsets[layer][layerCounts[layer] - 1]) {
                                        roadOffset = layerOffsets[layer][layerCounts[layer] - 1];
                                    }
                                }
                            }

                            gridSize = 0;

                            for (layer = 0; layer < 5; ++layer) {
                                enemyCount[layer] = data.readInt();
                                if (gridSize < enemyCount[layer]) {
                                    gridSize = enemyCount[layer];
                                }
                            }

                            enemyX = new short[5][gridSize];
                            cellOccupied = new boolean[5][gridSize];

                            for (layer = 0; layer < 5; ++layer) {
                                for (int entry = 0; entry < enemyCount[layer]; ++entry) {
                                    enemyX[layer][entry] = data.readShort();
                                }

                                if (roadOffset < enemyX[layer][enemyCount[layer] - 1]) {
                                    roadOffset = enemyX[layer][enemyCount[layer] - 1];
                                }
                            }

                            bufferLength = data.readInt();
                            bufferB = new byte[bufferLength];
                            cellLayer = new byte[bufferLength];
                            bossOffset = new short[bufferLength];
                            cellWidth = new byte[bufferLength];
                            cellHeight = new byte[bufferLength];
                            cellX = new byte[bufferLength];
                            cellVisible = new boolean[bufferLength];
                            bossRow = new byte[bufferLength];
                            animCounter = new byte[bufferLength];

                            for (int cell = 0; cell < bufferLength; ++cell) {
                                cellLayer[cell] = (byte) data.read();
                                bossOffset[cell] = data.readShort();
                                cellWidth[cell] = (byte) data.read();
                                cellHeight[cell] = (byte) data.read();
                                cellX[cell] = (byte) data.read();
                                // Java's % keeps the sign, so the remainder is -1, 0 or 1.
                                // Math.abs folds it to 0 or 1, giving each cell a random initial
                                // visibility.
                                int coin = Math.abs((random.nextInt() + (int) System.currentTimeMillis()) % 2);
                                if (coin == 0) {
                                    cellVisible[cell] = false;
                                } else {
                                    cellVisible[cell] = true;
                                }

                                // Twice cellWidth, cast back to byte. Widths of 64 and up wrap
                                // around.
                                bossRow[cell] = (byte) (cellWidth[cell] << 1);
                            }

                            if (roadOffset < bossOffset[bufferLength - 1]) {
                                roadOffset = bossOffset[bufferLength - 1];
                            }

                            // Scales by 32. A furthest offset of 150 becomes 4800.
                            roadOffset <<= 5;


                            data.close();
                        } catch (Exception ex) {
                        }
                    }

                    int tileLevel = labelOffset;
                    if (labelOffset == 7) {
                        tileLevel = 6;
                    }
                    background = Image.createImage(128, 100);
                    Graphics g = background.getGraphics();
                    // Pre-render a checkered tile pattern into the background image
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 6; col++) {
                            // The two tile ids alternate in a checkerboard. Each level shifts both
                            // by 2, so level 3 uses 181 and 182.
                            int mapTile = (col + row) % 2 == 0 ? 175 : 176;
                            // Columns are 32 pixels apart and each row shifts 9 pixels right. Five
                            // rows of 20 pixels fill the 100-pixel image height, and row 0, column
                            // 0 starts at x = -60.
                            sprites.drawImage(g, mapTile + (tileLevel << 1), (col << 5) - 60 + row * 9, row * 20, 20);
                        }
                    }
                    System.gc();
                    cameraY        = 0x02;
                    if(labelOffset == 6){
                        lastIndex = 0x00;
                    }
                    // cameraY is 2, so with roadOffset 4800 animFrame starts at 9600.
                    animFrame       = roadOffset * cameraY;
                    flashTimer      = 0;
                    stage = STAGE_PLAY;
                    // Level 0 goes to STAGE_STARTUP instead of straight to play. Only the other
                    // levels play sound 3 here.
                    if(labelOffset == 0){
                        stage = STAGE_STARTUP;
                        fadeState = 0;
                        if (maxIndex > 0) {
                            updateCursor(4, 0);
                        }
                    } else {
                        audio.play(3, false);
                    }
                    // Set after the level data and background are ready, just before resetState2()
                    // runs.
                    fuel = -100;
                    resetState2();
                }
                break;
        }
    }
}
