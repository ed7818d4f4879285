import java.util.Random;

/**
 * Race screen: a scrolling five-lane road with pads, obstacles and enemies, then a boss fight, all
 * advanced one frame at a time by updateFrame. Each pool is a fixed array of slots with active
 * flags, and a spawn takes the first free slot.
 */
public final class GameScreen extends Screen {
    private static Random random = new Random();
    private boolean bossDefeated;
    /**
     * Up to six sparkles on a beaten boss, with sparkleSpot in 0..15.
     */
    private boolean[] sparkleActive = new boolean[6];
    private int[] sparkleFrame = new int[6];
    private int[] sparkleSpot = new int[6];
    private boolean hitPending;
    private boolean scatterActive;
    private byte scatterCount;
    private int[] scatterX = new int[4];
    private int[] scatterY = new int[4];
    private byte scatterTimer;
    private int shotPatternCounter;
    /**
     * Boss shots, ten slots. shotRow counts half-lane rows (bossY / 10), so shotRow / 2 is the
     * lane. A shot survives shotArmor hits and dies on the next.
     */
    private boolean[] shotActive = new boolean[10];
    private byte[] shotRow = new byte[10];
    private int[] shotX = new int[10];
    private byte[] shotArmor = new byte[10];
    private byte[] shotHits = new byte[10];
    private boolean[] dropActive = new boolean[6];
    private byte[] dropRow = new byte[6];
    private int[] dropX = new int[6];
    private boolean[] bossExplosionActive = new boolean[6];
    private int[] bossExplosionX = new int[6];
    private byte[] bossExplosionLane = new byte[6];
    private boolean[] bossPickupFxActive = new boolean[6];
    private int[] bossPickupFxX = new int[6];
    private byte[] bossPickupFxRow = new byte[6];
    private int bossEntryOffset;
    private boolean initialized = false;
    private int sectionLength;
    /**
     * Indexes 0..5 also time the boss pickup effects, while road effects use all 12. The two uses
     * are aged in different branches of updateFrame.
     */
    private byte[] pickupFxTimer = new byte[12];
    private boolean[] pickupFxActive = new boolean[12];
    private boolean[] explosionActive = new boolean[12];
    private short[] explosionX = new short[12];
    private byte[] explosionLane = new byte[12];
    /**
     * Indexes 0..5 also time the boss explosions, while road explosions use all 12. The two are
     * aged in different branches.
     */
    private byte[] explosionTimer = new byte[12];
    private int[] laneObstacleCount = new int[5];
    private byte[][] obstacleKind = new byte[2][2];
    private short[][] obstacleColumn = new short[2][2];
    private boolean[][] cellOccupied = new boolean[2][2];
    private int gridSize;
    private byte[] animCounter = new byte[2];
    private byte[] enemyHits = new byte[2];
    private byte[] enemyArmor = new byte[2];
    private short[] enemyColumn = new short[2];
    private byte[] enemyRangeStart = new byte[2];
    private byte[] enemyRangeEnd = new byte[2];
    private boolean[] enemyMovingDown = new boolean[2];
    private byte[] enemyRow = new byte[2];
    private int bossHealth;
    private int bossMaxHealth;
    private int beamOffset;
    private int bossSpeed;
    private boolean bossMovingDown;
    private int bossX;
    private int bossY;
    private int bossType;
    private boolean[] warningVisible = new boolean[3];
    private int[] warningX = new int[3];
    private int[] warningY = new int[3];
    private int sectionsLeft;
    private boolean bossPhase;
    private int finishPending;
    private int finishDelay;
    private int scrollX;
    private boolean loaded = false;
    private int[] bulletY;
    private boolean[] bulletActive;
    private int bulletSpeed;
    private int gameState;
    private int pauseState;
    private int pauseSelection;
    private int frameCounter;
    private int menuState;
    private int attackStep;
    private int attackPhase;
    private int beamTimer;
    private int warningTimer;
    private int beamFade;
    private int resultStep = 0;
    private int resultTimer = 0;
    private int resultIndex = 0;
    private int resultValue = 0;
    private int stage;
    private int distance;
    private int score;
    private int pickupCount;
    private int timeMinutes;
    private int timeSeconds;
    private int timeHundredths;
    /**
     * [0] moves speed / 10 per frame, and [1] and [2] move the full speed. [2] also places road
     * columns, which are 32 px wide.
     */
    private int[] scrollOffsets = new int[3];
    private int enemyCount;
    private int speedChangeTimer;
    private int scrollSpeed;
    private boolean starting;
    private boolean finishing;
    private int poseStep;
    private boolean crashed;
    private int playerFrame;
    private int playerX;
    private int playerY;
    /**
     * Lane position 0..12: multiples of 3 are the five lane centres, and values in between are
     * steps of a lane change.
     */
    private int lanePos;
    private int targetLanePos;
    /**
     * 17 at take-off, then counts down one per frame, with 0 meaning on the ground.
     */
    private int jumpTimer;
    private int jumpHeight;
    private int shootTimer;
    private int[] bulletX;
    private int menuScroll = 0;
    private int countdown = 0;
    private long startMillis = 0L;
    private long endMillis = 0L;
    private int elapsed = 0;
    private Sound audio;
    private int menuCursor = 0;
    private final int[][] comboTables = {{212, 214}, {212, 216}, {212, 218}, {220, 222}, {224, 226}, {212, 216},
            {220, 222, 224, 226, 212, 216}, {228, 222}};
    private boolean redrawPending = false;
    private int loadStep;
    private boolean timeUp;
    private int[] beamState = new int[3];
    private int[] beamX = new int[3];
    private int[] beamReach = new int[3];
    private int[] beamRow = new int[3];
    private boolean[] beamActive = new boolean[3];
    private boolean overlayShown = false;
    private boolean[] popupActive = new boolean[10];
    private String[] popupText = new String[10];
    private int[] popupY = new int[10];
    private int[] popupTimer = new int[10];
    private int combo;
    private boolean invincible;
    private byte invincibleTimer;

    /**
     * Advances the race by one frame: poses, shooting, boss or road collisions, pickups, lane
     * changes, speed, scrolling, the finish screen and the clock, in that order.
     */
    private void updateFrame() {
        // Start and finish poses
        if (starting) {
            // The start runs poses 3 down to 0, and the same chain with finishing set runs 6 down
            // to 1. Only reaching 0 during the start clears starting.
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
                    if (!bossPhase) {
                        // Outside the boss fight the race starts at speed 5, and the 20-frame
                        // timer lets it ease up to 20 like after a slow-down.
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

        // Any non-zero speed overrides the pose frame chosen above. Above 20 it cycles frames
        // 75..77, otherwise 62..71, each held for two frames.
        if (scrollSpeed != 0) {
            if (scrollSpeed > 20) {
                playerFrame = frameCounter / 2 % 3 + 75;
            } else {
                playerFrame = frameCounter % 20 / 2 + 62;
            }
        }

        // While starting, poseStep drops every second frame, so each pose shows for two frames.
        if (starting && frameCounter % 2 == 0) {
            poseStep--;
        }

        if (crashed) {
            // After a crash, poseStep 2 drops to 1 at once. After that it drops only on frames
            // where frameCounter / 3 % 3 is 0, three in every nine.
            if (poseStep == 2) {
                poseStep--;
            } else if (frameCounter / 3 % 3 == 0) {
                poseStep--;
            }
        }

        // Both countdowns may go below 0, and the clamp keeps the finish check for 0 matching.
        if (poseStep < 0) {
            poseStep = 0;
        }

        // Key 32 pauses, except while finishing, where the update continues.
        if (!Input.isKeyPressed(32) || finishing) {
            // Shooting
            if (jumpTimer == 0 && scrollSpeed <= 20 && !starting) {
                if (shootTimer > 0) {
                    shootTimer--;
                }

                // A shot can start only on a lane centre with a free bullet slot, not while
                // finishing and not against a beaten boss. The timer runs 3 (wind-up), 2 (launch),
                // 1 (recovery), so a new shot starts at the earliest three frames after the last.
                if (Input.isKeyPressed(16) && !finishing
                        && (bossHealth > 0 || !bossPhase) && shootTimer <= 0 && lanePos % 3 == 0) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (!bulletActive[slot]) {
                            shootTimer = 3;
                        }
                    }
                }

                if (shootTimer == 3) {
                    playerFrame = 72;
                } else if (shootTimer == 2) {
                    playerFrame = 73;
                    for (int slot = 0; slot < 5; slot++) {
                        if (!bulletActive[slot]) {
                            bulletActive[slot] = true;
                            bulletX[slot] = playerX;
                            bulletY[slot] = playerY - 7;
                            // bulletSpeed is shared by all bullets and holds the speed at the last
                            // launch. Bullets move bulletSpeed + 35 - scrollSpeed, which is 35 px
                            // per frame while speed stays at its launch value.
                            bulletSpeed = scrollSpeed;
                            audio.playEffect(10, false);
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
                    // Bullets are freed once they are past x 320.
                    if (bulletX[slot] < 320) {
                        bulletX[slot] += bulletSpeed + 35 - scrollSpeed;
                    } else {
                        bulletActive[slot] = false;
                    }
                }
            }

            if (bossPhase) {
                if (timeUp) {
                    // Fade out active beams
                    boolean anyBeam = false;
                    // beamFade is one shared count for all beams. Counting up from 0, it gives one
                    // frame of state 1 at 1, then state 0, and turns beams off at 6. If any active
                    // beam is already in state 0 the count jumps to 5, so the beams are turned off
                    // in this same frame.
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

                    // Boss leaves the screen
                    bossX += 4;
                    // Once time is up, the boss and the warnings move off to the right while shots
                    // keep drifting left.
                    warningX[0] += 6;
                    warningX[1] += 6;
                    warningX[2] += 6;
                    for (int s = 0; s < 10; s++) {
                        if (shotActive[s]) {
                            // Shots drift left at half the scroll speed and are freed once x + 56
                            // is below 0.
                            shotX[s] -= scrollSpeed / 2;
                            if (shotX[s] + 36 + 20 < 0) {
                                shotActive[s] = false;
                            }
                        }
                    }
                    // Past x 250 the race finishes with poseStep 0, so the finish screen's delay
                    // starts at once.
                    if (bossX > 250 && !finishing) {
                        finishing = true;
                        setSoftKeys(0, 0);
                        scrollSpeed = 0;
                        combo = 0;
                        finishPending = 1;
                        finishDelay = 0;
                        poseStep = 0;
                    }
                } else if (bossHealth <= 0) {
                    bossDefeated = true;

                    // Fade out active beams
                    boolean anyBeam = false;
                    // Same fade as in the time-up branch.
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

                    // A sparkle shows frames 0..3 and frees its slot on the fifth update.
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
                    while (misses < 2) {
                        int slot = 0;
                        while (slot < 6 && sparkleActive[slot]) {
                            slot++;
                        }
                        // Each pass fills a free slot on a coin flip. A failed flip, or no free
                        // slot, counts as a miss, so the loop ends after two misses and always
                        // ends once all six slots are busy. Spots range 0..15.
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
                        // Every remaining shot explodes at once, each in the first free of six
                        // explosion slots.
                        if (shotActive[s]) {
                            shotActive[s] = false;
                            for (int e = 0; e < 6; e++) {
                                if (!bossExplosionActive[e]) {
                                    bossExplosionActive[e] = true;
                                    explosionTimer[e] = 0;
                                    bossExplosionX[e] = shotX[s];
                                    // The lane is half the shot's half-lane row.
                                    bossExplosionLane[e] = (byte) (shotRow[s] / 2);
                                    if (!starting) {
                                        audio.playEffect(11, false);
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
                    if (bossX > 250) {
                        audio.stopMusic();
                        // On stage 6 the next boss follows until bossType 5 is beaten. Any other
                        // defeat leads to the results state.
                        if (stage == 6 && bossType != 5) {
                            // Next boss of the final stage
                            audio.playMusic(1, true);
                            bossDefeated = false;
                            // Sparkles, cell flags and enemy counters are dropped before new
                            // arrays are made, so the next boss starts with all of them cleared.
                            sparkleActive = null;
                            sparkleFrame = null;
                            sparkleSpot = null;
                            System.gc();
                            sparkleActive = new boolean[6];
                            sparkleFrame = new int[6];
                            sparkleSpot = new int[6];
                            bossPhase = true;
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
                            setLevel(bossType + 1);
                            bossHealth /= 2;
                            if (bossType == 5) {
                                bossMaxHealth = bossHealth;
                            }
                        } else {
                            audio.stopMusic();
                            audio.playTune(4, false);
                            // Result counters and timing fields restart from 0 before gameState 3.
                            resultStep = 0;
                            resultTimer = 0;
                            resultIndex = 0;
                            resultValue = 0;
                            countdown = 0;
                            startMillis = 0L;
                            endMillis = 0L;
                            elapsed = 0;
                            setSoftKeys(0, 0);
                            System.gc();
                            gameState = 3;
                        }
                    }
                } else {
                    for (int s = 0; s < 10; s++) {
                        if (shotActive[s]) {
                            shotX[s] -= scrollSpeed / 2;
                            if (shotX[s] + 36 + 20 < 0) {
                                shotActive[s] = false;
                            }
                        }
                    }

                    // The boss moves 4 per frame at half health or below and 2 above. Every sweep
                    // steps by this amount, and shots and attack counters trigger only when bossY
                    // lands on a multiple of 20.
                    if (bossHealth <= bossMaxHealth / 2) {
                        bossSpeed = 4;
                    } else {
                        bossSpeed = 2;
                    }

                    if (bossEntryOffset != 0) {
                        // Boss slides in
                        bossEntryOffset -= 3;
                        // The boss slides in 3 px per frame and comes to rest at x 160.
                        bossX = bossEntryOffset + 160;
                        if (bossEntryOffset <= 0) {
                            bossEntryOffset = 0;
                            // On stage 6 arrival does not restart the music.
                            if (stage != 6) {
                                audio.playMusic(2, true);
                            }
                        }
                    } else {
                        switch (bossType) {
                            case 0:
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

                                // Shots fire only when bossY lands on a multiple of 20 (20, 40 or
                                // 60 in this sweep). Above half health the counter is reset, so
                                // the loop fills two slots. The first free slot gets a shot one
                                // lane above (row - 2), and since no break follows, the next free
                                // slot gets a shot one lane below (row + 2) with the opposite
                                // armor. At bossY 20 that is row 0 (lane 0) and row 4 (lane 2). At
                                // half health or less, one centre shot fires each time, and every
                                // fifth (counter 4) has armor 1.
                                if (bossY % 20 == 0) {
                                    if (bossHealth > bossMaxHealth / 2) {
                                        shotPatternCounter = 0;
                                    } else {
                                        shotPatternCounter %= 5;
                                    }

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

                                // Beam timeline over beamTimer 1..38: state 0 through 10, 1 at 11,
                                // 2 from 12 to 32, 1 at 33, and 0 from 34 to 38, then the attack
                                // resets. attackStep reaches 5 only at bossY 40 and movement stops
                                // meanwhile, so the beam stays on lane 2.
                                if (attackStep == 5) {
                                    beamTimer++;
                                    beamActive[0] = true;
                                    beamX[0] = bossX + 20 + bossY * 45 / 100;
                                    beamReach[0] = bossY + 100 - beamOffset + 30;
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

                                // Above half health this also fills two slots. The first pass sets
                                // up a shot one lane above and increments the counter without
                                // breaking. The second pass sets up a shot one lane below and puts
                                // the counter back to 0.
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

                                // attackStep counts passes through bossY 40. On the fifth pass the
                                // beam starts, and sweeping and shooting pause until it ends.
                                if (bossY / 20 == 2 && bossY % 20 == 0 && attackStep != 5) {
                                    attackStep++;
                                }
                                break;
                            case 2:
                                // Movement stops while the beam charges (attackStep 3, attackPhase
                                // 0). It resumes once attackPhase is set to 1 during the beam.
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
                                    beamReach[0] = bossY + 100 - beamOffset + 18;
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
                                            // While the beam is fully on, attackPhase 1 lets the
                                            // boss sweep again, and beamTimer is pinned at 11 so
                                            // the next increment lands on 12 again. The beam
                                            // follows bossY until the boss reaches 40. Then
                                            // beamTimer jumps to 32, so the closing frames 33..38
                                            // play.
                                            attackPhase = 1;
                                            beamTimer = 11;
                                            // bossY / 10 == 4 with bossY % 20 == 0 holds only at
                                            // bossY 40.
                                            if (bossY / 10 == 4 && bossY % 20 == 0) {
                                                attackPhase = 0;
                                                beamTimer = 32;
                                            }
                                        }
                                    } else {
                                        beamState[0] = 0;
                                    }
                                }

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

                                // attackStep counts arrivals at the top (0) or bottom (80) of the
                                // sweep, and the beam starts on the third.
                                if ((bossY / 20 == 0 || bossY / 20 == 4) && bossY % 20 == 0 && attackStep != 3) {
                                    attackStep++;
                                }
                                break;
                            case 3:
                                // Before the first attack the warning blinks for 16 frames (shown
                                // on even counts), and the break keeps the boss still meanwhile.
                                // This case never sets attackPhase back to 0.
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

                                if (attackStep < 5) {
                                    if (!bossMovingDown) {
                                        bossY -= bossSpeed;
                                        // The warning marker moves opposite to the boss and snaps
                                        // to the other end when the boss turns: boss at 0 puts it
                                        // at 80, boss at 80 puts it at 0.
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

                                if (attackStep == 5) {
                                    beamTimer++;
                                    beamActive[0] = true;
                                    // The beam starts from the warning marker rather than the
                                    // boss, so it fires on the marker's row.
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
                                            // shotPatternCounter cycles 1, 2, 0, so every third
                                            // shot has armor 1 and needs two bullet hits.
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
                                            // Two random rows 0..80 in steps of 20. When both pick
                                            // the same row, only warning 0 and beam 0 are used.
                                            warningY[0] = Math.abs((random.nextInt()
                                                    + (int) System.currentTimeMillis()) % 5) * 20;
                                            warningX[1] = 140;
                                            warningY[1] = Math.abs((random.nextInt()
                                                    + (int) System.currentTimeMillis()) % 5) * 20;
                                        }

                                        warningTimer++;
                                        if (warningTimer % 2 == 0) {
                                            warningVisible[0] = true;
                                            // Marker 1 shows only when its row differs from marker
                                            // 0's, so equal rows never give two overlapping beams.
                                            if (warningY[0] != warningY[1]) {
                                                warningVisible[1] = true;
                                            }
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
                                        // After the beam the marker blinks again with visibility
                                        // inverted (shown on odd counts) for 16 frames. Then the
                                        // cycle restarts from attackStep 0.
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
                                        // 45 / 100 is the road's slant: x shifts 0.45 px per px of
                                        // y, so row 80 moves 36 px right. Bullet tests and sparks
                                        // against warnings use the same skew.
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

                                // Shots keep coming during the warning and the beam, and every
                                // third has armor 1.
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

                                // attackStep counts every multiple of 20 reached, up to 3.
                                if (bossY % 20 == 0 && attackStep != 3) {
                                    attackStep++;
                                }
                                break;
                            case 5:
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

                                    // At the ends the sweep reverses. In between, the boss turns
                                    // towards the player's lane (lanePos / 3) and keeps its
                                    // direction when level with it. The clamps above only stop the
                                    // boss; turning happens only here.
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

                                if (attackStep == 5) {
                                    if (attackPhase == 0) {
                                        if (warningTimer == 0) {
                                            warningX[0] = 140;
                                            // The warning aims at the player's lane when the
                                            // attack begins and does not follow later moves.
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
                                        // Same inverted 16-frame blink as the two-beam boss, then
                                        // the attack cycle restarts.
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
                                    // Same steering as bossType 5, but the attack begins after
                                    // three multiples of 20 instead of five.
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

                                if (attackStep == 3) {
                                    if (attackPhase == 0) {
                                        if (warningTimer == 0) {
                                            warningX[0] = 140;
                                            warningY[0] = lanePos / 3 * 20;
                                            warningX[1] = 140;
                                            // The three warning rows are always distinct, because
                                            // the offsets from the player's lane are 0, then 1 or
                                            // 2, then 3 or 4, all taken mod 5. Example: player in
                                            // lane 3 and both coin flips 1 gives rows 60, 0 and
                                            // 40.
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
                                            // The first iteration clears all three beams together
                                            // once beamTimer passes 38. The break stops the loop,
                                            // so beams 1 and 2 are not re-armed in that frame.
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
                    // Boss explosions and pickup effects last four frames and drift left with the
                    // shots. Drops are freed once x + 40 is below 0.
                    if (bossExplosionActive[k]) {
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
                        if (dropX[k] + 8 + 32 < 0) {
                            dropActive[k] = false;
                        }
                    }
                }

                // Bullets against shots, warnings and the boss
                for (int k = 0; k < 5; k++) {
                    // bulletY is set to playerY - 7 at launch, which is lane * 20 + 67, since
                    // shots start only on a lane centre and on the ground. This division recovers
                    // the lane, e.g. 107 gives lane 2.
                    int row = (bulletY[k] - 67) / 20;
                    if (bulletActive[k]) {
                        for (int s = 0; s < 10; s++) {
                            // The bullet spans x - 36 to x + 16 and a shot spans shotX ± 12. The
                            // terms cover either bullet edge inside the shot, or the bullet
                            // covering it, all with strict comparisons.
                            if (shotActive[s] && row == shotRow[s] / 2 && (bulletX[k] - 6 - 30 > shotX[s] - 12
                                    && bulletX[k] - 6 - 30 < shotX[s] + 12
                                    || bulletX[k] + 6 + 10 > shotX[s] - 12 && bulletX[k] + 6 + 10 < shotX[s] + 12
                                    || bulletX[k] - 6 - 30 < shotX[s] - 12 && bulletX[k] + 6 + 10 > shotX[s] + 12
                                    || bulletX[k] - 6 - 30 > shotX[s] - 12 && bulletX[k] + 6 + 10 < shotX[s] + 12)) {
                                bulletActive[k] = false;
                                shotHits[s]++;
                                // Armor 0 shots die on the first hit and armor 1 on the second. A
                                // destroyed shot leaves an explosion and a drop at its position,
                                // each in the first free of six slots, and either is skipped when
                                // all its slots are busy.
                                if (shotHits[s] > shotArmor[s]) {
                                    shotActive[s] = false;
                                    for (int e = 0; e < 6; e++) {
                                        if (!bossExplosionActive[e]) {
                                            bossExplosionActive[e] = true;
                                            explosionTimer[e] = 0;
                                            bossExplosionX[e] = shotX[s];
                                            bossExplosionLane[e] = (byte) (shotRow[s] / 2);
                                            if (!starting) {
                                                audio.playEffect(11, false);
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
                                    // A bullet stops at the first shot it touches, so one bullet
                                    // never damages two shots.
                                    break;
                                }
                                // The spark is placed half a scroll step to the left, the distance
                                // a shot drifts in one frame.
                                spawnHitSpark(shotX[s] - scrollSpeed / 2, bulletY[k]);
                                break;
                            }
                        }
                    }

                    if (bulletActive[k]) {
                        for (int w = 0; w < 3; w++) {
                            // Visible warning markers absorb bullets on their row. (bulletY - 67)
                            // / 10 is twice the lane, matching warningY / 10 for rows in steps of
                            // 20. A marker blocks only on frames when the blink shows it.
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

                    // The boss spans two half-lane rows, so a bullet in lane r hits when bossY /
                    // 10 is 2r or 2r + 1 (bossY 40..59 for lane 2). row * 9 is the slant for that
                    // lane: 20 px of height times 0.45.
                    if (bulletActive[k] && (bossY / 10 == (bulletY[k] - 67) / 20 << 1
                            || bossY / 10 == ((bulletY[k] - 67) / 20 << 1) + 1) && bossX + row * 9 < bulletX[k]) {
                        bulletActive[k] = false;
                        spawnHitSpark(bossX + bossY * 45 / 100 + 18, bulletY[k]);
                        // The boss takes no damage while sliding in, after defeat, or once time is
                        // up, so the 10000 points are given once.
                        if (bossEntryOffset == 0 && bossHealth > 0 && !timeUp) {
                            bossHealth--;
                            if (bossHealth <= 0) {
                                score += 10000;
                                audio.stopMusic();
                                audio.playTune(8, false);
                            }
                        }
                    }
                }

                // Shots and beams against the player
                if (!invincible && !finishing) {
                    // Neither shots nor beams hurt while invincible or finishing.
                    for (int s = 0; s < 10; s++) {
                        // A shot hits positions within one step of its lane centre, the same as
                        // (lanePos + 1) / 3 == shotRow / 2, so lanePos 2 and 4 both count as lane
                        // 1. shotRow counts half-lane rows, so halving it gives the lane 0..4.
                        if (shotActive[s] && (shotRow[s] / 2 == 0 && (lanePos == 0 || lanePos == 1)
                                || shotRow[s] / 2 == 1 && (lanePos == 2 || lanePos == 3 || lanePos == 4)
                                || shotRow[s] / 2 == 2 && (lanePos == 5 || lanePos == 6 || lanePos == 7)
                                || shotRow[s] / 2 == 3 && (lanePos == 8 || lanePos == 9 || lanePos == 10)
                                || shotRow[s] / 2 == 4 && (lanePos == 11 || lanePos == 12)) && hitsPlayer(shotX[s])) {
                            takeHit(true);
                            // Setting hits above armor keeps the shot counted as destroyed.
                            shotHits[s] = (byte) (shotArmor[s] + 1);
                            shotActive[s] = false;
                            for (int e = 0; e < 6; e++) {
                                if (!bossExplosionActive[e]) {
                                    bossExplosionActive[e] = true;
                                    explosionTimer[e] = 0;
                                    bossExplosionX[e] = shotX[s];
                                    bossExplosionLane[e] = (byte) (shotRow[s] / 2);
                                    if (!starting) {
                                        audio.playEffect(11, false);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    for (int b = 0; b < 3; b++) {
                        if (beamActive[b] && beamState[b] > 0) {
                            // Unlike shots, beams compare against lanePos / 3, which truncates, so
                            // lanePos 5 still counts as lane 1. Only states 1 and 2 hurt, so a
                            // beam's first ten frames and last five do no damage.
                            if (beamRow[b] / 10 / 2 == lanePos / 3) {
                                takeHit(true);
                            }
                            for (int s = 0; s < 10; s++) {
                                // A beam also destroys shots on its own half-lane row that lie
                                // left of beamReach.
                                if (shotActive[s] && beamRow[b] / 10 == shotRow[s] && shotX[s] < beamReach[b]) {
                                    shotActive[s] = false;
                                    for (int e = 0; e < 6; e++) {
                                        if (!bossExplosionActive[e]) {
                                            bossExplosionActive[e] = true;
                                            explosionTimer[e] = 0;
                                            bossExplosionX[e] = shotX[s];
                                            bossExplosionLane[e] = (byte) (shotRow[s] / 2);
                                            if (!starting) {
                                                audio.playEffect(11, false);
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
                    // This branch counts the timer down before looking up the arc, the same order
                    // as on the road, so a jump still running when the boss phase begins follows
                    // the same arc.
                    jumpTimer--;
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
                    // Only enemies in columns -(offset / 32) - 1 to -(offset / 32) + 9 move, and
                    // only those whose range start and end differ. They bounce over half-lane rows
                    // 0..8.
                    if (enemyColumn[k] > -(scrollOffsets[2] / 32) - 2 && enemyColumn[k] < -(scrollOffsets[2] / 32) + 10
                            && enemyRangeStart[k] != enemyRangeEnd[k]) {
                        if (!enemyMovingDown[k]) {
                            animCounter[k]++;
                            // On a lane (even row) an enemy steps every fifth frame, but an odd
                            // row is left on the next frame, so crossing between lanes takes one
                            // frame.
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
                // Obstacles are tested only on the ground, against the lane nearest the player
                // ((lanePos + 1) / 3).
                if (jumpTimer == 0) {
                    int playerLane = (lanePos + 1) / 3;
                    hitKind = 0;
                    for (int lane = 0; lane < 5; lane++) {
                        if (playerLane * 3 / 3 == lane) {
                            for (int k = 0; k < laneObstacleCount[lane]; k++) {
                                // The obstacle's x includes the same 3 px per lane position slant
                                // as playerX, so both are compared in one frame. At speed 35 it
                                // moves 15 px left and hitLeft a further 15 px, widening the hit
                                // area. At speed 5 it moves 15 px right.
                                int obstacleLeft = (obstacleColumn[lane][k] << 5) + scrollOffsets[2] + lanePos * 3
                                        - (scrollSpeed - 20);
                                int obstacleRight = obstacleLeft + 32;
                                int hitLeft = obstacleLeft;
                                if (scrollSpeed > 20) {
                                    hitLeft = obstacleLeft - (scrollSpeed - 20);
                                }
                                if (obstacleColumn[lane][k] > -(scrollOffsets[2] / 32) - 2
                                        && obstacleColumn[lane][k] < -(scrollOffsets[2] / 32) + 10) {
                                    // The player box is playerX..playerX + 12. A hit is either
                                    // obstacle edge inside it, or the obstacle spanning the
                                    // player's left edge.
                                    boolean edgeInside = !((hitLeft > playerX + 12 || hitLeft < playerX)
                                            && (obstacleRight > playerX + 12 || obstacleRight < playerX));
                                    if (edgeInside || hitLeft <= playerX && obstacleRight >= playerX) {
                                        hitKind = obstacleKind[lane][k] + 1;
                                        // hitKind 3 (crash) and 4 (jump) end the search. Between 1
                                        // and 2 the last one found wins, and a later crash or jump
                                        // overrides either.
                                        if (hitKind >= 3) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // While airborne no obstacle is tested, and the timer counts down here, before
                    // the arc lookup below.
                    jumpTimer--;
                    hitKind = 0;
                }

                // Once finishing has started, no pad, jump or crash takes effect.
                if (finishing) {
                    hitKind = 0;
                }

                if (hitKind == 1) {
                    // Speed up
                    scrollSpeed += 15;
                    // A speed-up adds 15 (max 35), restarts the 20-frame timer and cancels a shot
                    // being wound up.
                    speedChangeTimer = 20;
                    if (scrollSpeed > 35) {
                        scrollSpeed = 35;
                    }
                    audio.playEffect(13, false);
                    shootTimer = 0;
                } else if (hitKind == 2) {
                    // Slow down
                    scrollSpeed -= 15;
                    // A slow-down takes 15 (min 5), restarts the timer and ends the ram combo.
                    speedChangeTimer = 20;
                    combo = 0;
                    if (scrollSpeed < 5) {
                        scrollSpeed = 5;
                    }
                    audio.playEffect(14, false);
                } else if (hitKind == 4) {
                    // Jump
                    jumpTimer = 17;
                    // A jump also cancels a shot wind-up and snaps lanePos to the nearest lane
                    // centre, so a lane change in progress ends: 1 rounds to 0 and 2 to 3.
                    shootTimer = 0;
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
                    audio.playEffect(16, false);
                } else if (hitKind == 3 && !crashed) {
                    // Crash
                    finishing = true;
                    // A crash happens only once. It snaps to the nearest lane centre like a jump
                    // and starts the two-step crash pose countdown.
                    setSoftKeys(0, 0);
                    poseStep = 2;
                    finishPending = 1;
                    finishDelay = 0;
                    crashed = true;
                    lanePos = (lanePos + 1) / 3 * 3;
                    targetLanePos = lanePos;
                    audio.playSample(10);
                }

                // Jump arc
                if (jumpTimer == 17) {
                    // jumpTimer 17 is the take-off frame at height 0. As it counts 16 down to 1,
                    // the heights are 4, 8, 11, 14, 16, 18, 19, 20, 20, 19, 18, 16, 14, 11, 8, 4,
                    // then 0 on landing. Frames 75..78 cycle meanwhile.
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

                // Road explosions and pickup effects last four frames.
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
                        for (byte row = 0; row < 9; row++) {
                            if (enemyRow[k] == row) {
                                if (row % 2 == 0) {
                                    for (int b = 0; b < 5; b++) {
                                        // Bullets hit only enemies sitting on a lane (even row).
                                        // The enemy is centred at column * 32 + offset + 20 and
                                        // spans ±12. The bullet spans x - (bulletSpeed + 6 +
                                        // scrollSpeed) to x + 6, e.g. x - 46 to x + 6 when both
                                        // speeds are 20. Edges count.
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
                                            // An enemy dies after armor + 1 hits and scores (armor
                                            // + 1) * 100, while a survivor shows a spark. Road
                                            // explosions store the column and lane, not a pixel x.
                                            if (enemyHits[k] > enemyArmor[k]) {
                                                for (int e = 0; e < 12; e++) {
                                                    if (!explosionActive[e]) {
                                                        explosionActive[e] = true;
                                                        explosionTimer[e] = 0;
                                                        explosionX[e] = enemyColumn[k];
                                                        explosionLane[e] = (byte) (enemyRow[k] / 2);
                                                        if (!starting) {
                                                            audio.playEffect(11, false);
                                                        }
                                                        break;
                                                    }
                                                }
                                                score += (enemyArmor[k] + 1) * 100;
                                            } else {
                                                spawnHitSpark(enemyColumn[k], bulletY[b]);
                                            }
                                        }
                                    }
                                }

                                // Contact is tested on odd rows too, where row / 2 places an enemy
                                // between lanes 1 and 2 in lane 1. The x passed on includes the 9
                                // px per lane slant.
                                if (!invincible && enemyHits[k] <= enemyArmor[k] && lanePos / 3 == row / 2
                                        && hitsPlayer((enemyColumn[k] << 5) + scrollOffsets[2] + row / 2 * 9)) {
                                    // On the ground at normal speed, contact hurts and ends the
                                    // combo. Above speed 20 it rams the enemy and grows the combo,
                                    // with an "xN" popup from the second in a row. Mid-jump at
                                    // normal speed it does no harm. The enemy dies in every case.
                                    if (jumpTimer == 0 && scrollSpeed <= 20) {
                                        takeHit(false);
                                        combo = 0;
                                    } else if (scrollSpeed > 20) {
                                        // Rammed at high speed: chain a combo
                                        combo++;
                                        if (combo > 1) {
                                            for (int p = 0; p < 10; p++) {
                                                if (!popupActive[p]) {
                                                    popupActive[p] = true;
                                                    popupY[p] = playerY;
                                                    popupTimer[p] = 0;
                                                    popupText[p] = "x" + combo;
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        combo = 0;
                                    }

                                    enemyHits[k] = (byte) (enemyArmor[k] + 1);
                                    for (int e = 0; e < 12; e++) {
                                        if (!explosionActive[e]) {
                                            explosionActive[e] = true;
                                            explosionTimer[e] = 0;
                                            explosionX[e] = enemyColumn[k];
                                            explosionLane[e] = (byte) (enemyRow[k] / 2);
                                            if (!starting) {
                                                audio.playEffect(11, false);
                                            }
                                            break;
                                        }
                                    }

                                    // Rams multiply the score by the combo: armor 1 at combo 3
                                    // gives 2 * 100 * 3 = 600.
                                    if (combo > 0) {
                                        score += (enemyArmor[k] + 1) * 100 * combo;
                                    } else {
                                        score += (enemyArmor[k] + 1) * 100;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            updateLayer(0);

            // Scatter of lost pickups after a hit
            if (scatterTimer > 20) {
                // The reset is checked before the increment, so a scatter runs until scatterTimer
                // has reached 21.
                scatterTimer = 0;
                scatterActive = false;
                scatterCount = 0;
            }

            if (scatterActive) {
                scatterTimer++;
                // A scatter uses at most four pieces, so a count of 4 or more moves all four.
                // Pieces rise for the first four frames, then fall 20 px per frame while spreading
                // sideways.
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
                    // With a count of 0 or 1 only the first piece moves.
                    scatterY[0] -= 10;
                } else {
                    scatterY[0] += 20;
                }
            }

            // Invincibility lasts 21 frames and does not count down during the start.
            if (invincible && !starting) {
                invincibleTimer++;
                if (invincibleTimer > 20) {
                    invincible = false;
                    invincibleTimer = 0;
                }
            }

            // A pending hit grants invincibility and empties pickupCount. It starts a scatter of
            // the pickups held only if none is running, but the pickups are lost either way.
            if (hitPending) {
                hitPending = false;
                invincible = true;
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
                    // Boss drops are collected on the lane nearest the player, the count is capped
                    // at 99, and the effect takes the first free of six slots.
                    if (dropActive[k] && dropRow[k] / 2 == (lanePos + 1) / 3 && hitsPlayer(dropX[k] - 20)) {
                        for (int f = 0; f < 6; f++) {
                            if (!bossPickupFxActive[f]) {
                                bossPickupFxActive[f] = true;
                                bossPickupFxX[f] = dropX[k];
                                bossPickupFxRow[f] = dropRow[k];
                                pickupFxTimer[f] = 0;
                                if (bossHealth > 0) {
                                    audio.playEffect(12, false);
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
                collectItems((lanePos + 1) / 3);
            }

            // Lane change in progress continues until the next lane
            if (lanePos > targetLanePos) {
                // A lane change takes three frames. A key press steps lanePos one away from a
                // multiple of 3. This check and the next then keep it moving away from
                // targetLanePos until it lands on the next multiple of 3, which becomes the new
                // target. Example: 6 goes to 5 on the key press, then 4, then 3, and targetLanePos
                // becomes 3.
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

            // Lane changes start only from a lane centre, and never while jumping, winding up a
            // shot, starting or crashed. A step past 0 or 12 is clamped, so no move starts at the
            // edges.
            if (lanePos % 3 == 0 && jumpTimer == 0 && shootTimer == 0 && !starting && !crashed) {
                if (Input.isKeyDown(1)) {
                    lanePos--;
                    if (lanePos < 0) {
                        lanePos = 0;
                    }
                } else if (Input.isKeyDown(4)) {
                    lanePos++;
                    if (lanePos > 12) {
                        lanePos = 12;
                    }
                }
            }

            // The road is slanted: each lane position shifts the player 3 px right, and each
            // off-centre step drops it 7 px between 20 px lane rows. Example: lanePos 4 gives x 44
            // and y 20 + 74 + 7 = 101, before jump height is subtracted.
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

                // Pads set speedChangeTimer to 20, and easing starts once it drops below 15,
                // moving 1 per frame towards 20. From 35 that takes exactly the remaining 15
                // frames, so speed reaches 20 as the timer reaches 0. From 5 it climbs back the
                // same way.
                if (scrollSpeed > 20 && speedChangeTimer < 15) {
                    scrollSpeed--;
                }

                if (scrollSpeed < 20 && speedChangeTimer < 15) {
                    scrollSpeed++;
                }

                // During the finish, the road stops once poseStep is below 4.
                if (finishing && poseStep < 4) {
                    scrollSpeed = 0;
                    combo = 0;
                }

                if (!starting) {
                    // When the timer runs out, speed is forced to 20 and the ram combo ends. Once
                    // speed is back to 20 the timer is zeroed, so a combo never outlasts a boost.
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

            scrollOffsets[0] -= scrollSpeed / 10;
            // The far layer moves speed / 10 px per frame. When that is 0, it moves 1 px on odd
            // frames instead.
            if (scrollSpeed / 10 == 0 && frameCounter % 2 == 1) {
                scrollOffsets[0]--;
            }
            scrollOffsets[1] -= scrollSpeed;
            scrollOffsets[2] -= scrollSpeed;
            scrollX -= scrollSpeed;

            if (sectionsLeft >= 0) {
                // Wrap to the next road section
                if (sectionLength + scrollOffsets[2] + 64 < 0) {
                    // A section ends once its length plus 64 px has scrolled past.
                    sectionsLeft--;
                    if (sectionsLeft >= 0) {
                        // Java's % keeps the sign of the negative offset, so offset % 248 lies in
                        // -247..0 and the new offset in 63..310. The last section is not wrapped,
                        // and sectionsLeft at -1 starts the boss phase on the next frame.
                        scrollOffsets[2] = scrollOffsets[2] % 248 + 248 + 62;
                    }
                    // Every section starts with all enemies alive and their counters at 0. The old
                    // arrays are dropped before new ones are made, so old and new are never
                    // referenced together.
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
                // The first frame after the last section opens the boss fight with enemy counters
                // and cell flags cleared.
                cellOccupied = null;
                enemyHits = null;
                animCounter = null;
                System.gc();
                cellOccupied = new boolean[5][gridSize];
                enemyHits = new byte[enemyCount];
                animCounter = new byte[enemyCount];
                setLevel(stage);
                if (stage != 6) {
                    audio.stopMusic();
                    audio.playTune(6, false);
                }
            }
        } else {
            // Pausing skips the rest of this frame's update, and pauseState 1 also holds the race
            // timer.
            pauseState = 1;
            pauseSelection = 0;
            setSoftKeys(2, 3);
            audio.stopMusic();
        }

        // Finish screen
        if (pauseState != 1 && finishing && poseStep == 0) {
            // The finish screen waits three frames after poseStep reaches 0 before its soft keys
            // and tune appear. Keys are read only after that.
            if (finishPending != 0) {
                finishDelay++;
                if (finishDelay > 2) {
                    finishDelay = 0;
                    finishPending = 0;
                    setSoftKeys(6, 7);
                    audio.playTune(5, false);
                }
            } else if (Input.isKeyPressed(48)) {
                // Beams, bullets and per-section arrays are cleared before resetRace.
                jumpTimer = 0;
                setSoftKeys(0, 0);
                menuState = 2;
                gameState = 2;
                audio.playTune(3, false);
                cellOccupied = null;
                enemyHits = null;
                animCounter = null;
                beamActive[0] = false;
                beamActive[1] = false;
                beamActive[2] = false;
                overlayShown = false;
                for (int slot = 0; slot < 5; slot++) {
                    bulletActive[slot] = false;
                }
                cellOccupied = new boolean[5][gridSize];
                enemyHits = new byte[enemyCount];
                animCounter = new byte[enemyCount];
                resetRace();
            } else if (Input.isKeyPressed(64)) {
                resetState();
            }
        }

        // Race timer
        if (gameState == 1 && pauseState == 0 && !finishing) {
            distance += scrollSpeed;
            // The clock stops once the boss is beaten.
            if (!bossPhase || bossHealth > 0) {
                if (!timeUp) {
                    // Each frame takes 10 hundredths. Borrowing stops at 0 minutes: 0:00.05 goes
                    // to 0:59.95, then timeUp is set and the clock is forced to 0:00.00.
                    timeHundredths -= 10;
                    if (timeHundredths < 0) {
                        timeHundredths += 100;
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
                    timeHundredths = 0;
                }
            }
        }
    }
}
