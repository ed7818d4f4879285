import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main gameplay screen
public final class GameScreen extends BaseScreen {

    // ============================================================
    // GRAPHICS SOURCES
    // ============================================================
    private Painter sprites;
    private Image background;

    // ============================================================
    // GAME PARAMETERS
    // ============================================================
    private int cameraY;             // total distance of the progress bar
    private int backgroundX;         // distance covered on the progress bar

    // ============================================================
    // PLAYER POSITIONS
    // ============================================================
    private int playerY;
    private int playerX;
    private int bounceOffset;        // vertical offset of the player's shadow
    private int animFrame2;          // player sprite index
    private int playerRow;
    private int poseTimer;
    private byte flashCounter;       // player is drawn on even values only

    private boolean started = false;
    private boolean initialized = false;

    // ============================================================
    // GAME STATE VARIABLES
    // ============================================================
    private int frameCounter;        // master frame counter
    private int aimOffset;           // vertical offset in the bonus round

    private boolean blinking;
    private boolean hasEffects;

    private int patternId;           // stage pattern in the bonus round
    private boolean dead;

    // ============================================================
    // ACTIVE GAME OBJECTS
    // ============================================================

    // Bonus round items
    private static final int MAX_ITEMS = 10;
    private boolean[] slotUsed     = new boolean[MAX_ITEMS];
    private byte[]    itemLane  = new byte[MAX_ITEMS];  // row
    private int[]        itemX       = new int[MAX_ITEMS];  // screen X
    private byte[]    itemType = new byte[MAX_ITEMS];  // selects the COMBO_TABLE column

    // Animated bonus round objects
    private boolean[] bonusItemActive = new boolean[6];
    private byte[]    bonusItemRow    = new byte[6];
    private int[]     bonusItemX      = new int[6];

    // Scrolling layers
    private static final int MAX_LAYERS = 2;
    private int[]        layerCounts   = new int[5];
    private byte[][]  layerKinds = new byte[2][MAX_LAYERS];
    private short[][] layerOffsets  = new short[2][MAX_LAYERS];  // X position

    // Enemies
    private static final int MAX_ENEMIES = 2;
    private int[]        enemyCount        = new int[5];
    private short[][] enemyX       = new short[2][MAX_ENEMIES];
    private boolean[][] cellOccupied = new boolean[2][MAX_ENEMIES];

    private int bufferLength; // number of active entries
    private byte[]   bufferB    = new byte[2];
    private byte[]   cellLayer   = new byte[2];
    private short[]  bossOffset    = new short[2];
    private byte[]   bossRow    = new byte[2];

    // Boss health bar
    private int bossHealth;
    private int bossMaxHealth;

    // Bonus objects in the bonus round
    private boolean[] bonusActive   = new boolean[3];
    private int[] bonusPos    = new int[3];   // X offset
    private int[] bonusDepth  = new int[3];

    // Effect icons
    private static final int MAX_BONUS = 6;
    private boolean[] effectActive      = new boolean[MAX_BONUS];
    private int[]        effectX        = new int[MAX_BONUS];
    private int[]        effectIndex   = new int[MAX_BONUS];
    private byte   effectLevel;  // number of blinking sprites minus one, capped at 3
    /**
     * paintScreen2 reads these as the X and Y of the blinking sprites. The four slots match the
     * cap of 3 on effectLevel.
     */
    private int[] channelVolumes = new int[4];
    private int[] channelPitches = new int[4];

    // Bullets
    private static final int MAX_BULLETS = 12;
    private short[] bulletX         = new short[MAX_BULLETS];
    private byte[]  bulletLane  = new byte[MAX_BULLETS];
    private byte[]  bulletTimer       = new byte[MAX_BULLETS];
    private boolean[] bulletActive    = new boolean[MAX_BULLETS];

    // Explosions / hit effects
    private short[] explosionX      = new short[MAX_BULLETS];
    private byte[]  explosionLane   = new byte[MAX_BULLETS];
    private byte[]  explosionTimer  = new byte[MAX_BULLETS];
    private boolean[] explosionActive = new boolean[MAX_BULLETS];

    // Bullets and explosions in the bonus round
    private boolean[] bonusShotActive = new boolean[6];
    private int[]     bonusShotX      = new int[6];
    private byte[]    bonusShotRow    = new byte[6];
    private boolean[] bonusBlastActive = new boolean[6];
    private int[]     bonusBlastX      = new int[6];
    private byte[]    bonusBlastRow    = new byte[6];

    // Timed messages (floating text)
    private static final int MAX_MESSAGES = 10;
    private boolean[] messageVisible = new boolean[MAX_MESSAGES];
    private String[]  messages       = new String[MAX_MESSAGES];
    private int[]        messageTimes  = new int[MAX_MESSAGES];
    private int[]        messageIds    = new int[MAX_MESSAGES];

    private int goalX;
    private int goalY;
    private int labelOffset;         // stage index

    // ============================================================
    // UI STATE VARIABLES
    // ============================================================
    private int bonusPoints;         // eight-digit score
    private int hazardCount;
    private int coinsCollected;
    private int centiseconds;
    private int alertLevel;

    // Boost state
    private boolean isCharging;
    private int chargeLevel;
    private int fadeState;
    private int slideOffset;

    // ============================================================
    // STAGE PATTERN COMBO TABLE (sprite IDs per stage, indexed by type)
    // ============================================================
    private final int[][] COMBO_TABLE = {
        {212,214},
        {212,216},
        {212,218},
        {220,222},
        {224,226},
        {212,216},
        {220,222,224,226,212,216},
        {228,222}
    };

    // Lasers in the bonus round
    private int[] laserType = new int[3];
    private int[] laserLength = new int[3];
    private int[] laserY = new int[3];
    private int[] laserDepth = new int[3];
    private boolean[] laserActive = new boolean[3];

    // One-shot marker, cleared once drawn
    private boolean alertPending = false;
    private int alertX, alertY;

    private int[] chances = new int[3]; // scroll positions

    private boolean isBonusRound;

    // Pickups
    private int[] pickupX;
    private int[] pickupY;
    private boolean[] pickupActive;

    /**
     * Paints one gameplay frame in this order: top status bar, scrolling backdrop, scenery layers,
     * objects row by row, boss bar and icons, messages, bottom status bar, then the charge
     * overlay. Each later step paints over the earlier ones.
     */
    private void paintScreen2(Graphics g) {
        sprites.drawImage(g, 89, 0, 0, 20);
        sprites.drawImage(g, 91, 18, 18, 36);
        // Score, most significant digit first
        int digit = 0, place = 1;
        while (true) {
            if (digit >= 8) break;
            // The divisor runs from 10000000 down to 1, giving the eight digits left to right,
            // with 96 as the glyph for 0. A score of 1234 shows 00001234; digits above the eighth
            // are dropped.
            sprites.drawImage(g, bonusPoints / (10000000 / place) % 10 + 96, digit*9 + 64, 18, 36);
            digit++; place *= 10;
        }
        sprites.drawImage(g, 94, 182, 16, 36);
        // Only the last two digits show, so 123 appears as 23; the same holds for the counters in
        // the bottom bar.
        sprites.drawImage(g, alertLevel / 10 % 10 + 96, 211, 16, 36);
        sprites.drawImage(g, alertLevel % 10 + 96, 219, 16, 36);

        int bkSel = labelOffset;
        // Stage 7 borrows the backdrop sprites of stage 6; the goal sprite does the same with
        // patternId.
        if (labelOffset == 7) bkSel = 6;
        drawRoadSegment(g, bkSel, chances[1] / 20, 20);
        int scrollY = chances[1] - 45;
        // The tile row repeats every 80 pixels, shifted 45 pixels against the lower row at y 190.
        sprites.drawImage(g, bkSel * 3 + 134, scrollY % 80, 80, 20);
        sprites.drawImage(g, bkSel * 3 + 134, scrollY % 80 + 80, 80, 20);
        sprites.drawImage(g, bkSel * 3 + 134, scrollY % 80 + 160, 80, 20);
        sprites.drawImage(g, bkSel * 3 + 134, scrollY % 80 + 240, 80, 20);
        // Java's % keeps the sign of chances[2]. For a positive scroll the first banner starts
        // between 0 and 127, so an extra copy at -128 fills the left gap. For zero or less, three
        // 128-wide copies starting between -127 and 0 already reach past 240.
        if (chances[2] > 0) {
            Painter.drawBanner(g, background, chances[2] % 128 - 128, 90);
        }
        Painter.drawBanner(g, background, chances[2] % 128, 90);
        Painter.drawBanner(g, background, chances[2] % 128 + 128, 90);
        Painter.drawBanner(g, background, chances[2] % 128 + 256, 90);
        int scrollY2 = chances[1];
        sprites.drawImage(g, bkSel * 3 + 134, scrollY2 % 80, 190, 20);
        sprites.drawImage(g, bkSel * 3 + 134, scrollY2 % 80 + 80, 190, 20);
        sprites.drawImage(g, bkSel * 3 + 134, scrollY2 % 80 + 160, 190, 20);
        sprites.drawImage(g, bkSel * 3 + 134, scrollY2 % 80 + 240, 190, 20);
        int layer = 0;
        while (true) {
            if (layer >= 5) break;
            // An unknown kind reuses the sprite of the previous entry in the layer
            int kind = 0;
            int idx = 0;
            while (true) {
                if (idx >= layerCounts[layer]) { layer++; break; }
                // Offsets count 32-pixel tiles and chances[2] counts pixels. Only entries near the
                // visible range pass: with chances[2] at -320, offsets -1 to 19 are drawn.
                if (layerOffsets[layer][idx] > -(chances[2] / 32) - 2 - 10
                        && layerOffsets[layer][idx] < -(chances[2] / 32) + 10) {
                    int hitRadius;
                    if (layerKinds[layer][idx] == 0) {
                        // Kinds 0 and 1 cycle through three frames each, 167 to 169 and 170 to
                        // 172.
                        kind = frameCounter % 3 + 167;
                        hitRadius = 10;
                    } else if (layerKinds[layer][idx] == 1) {
                        kind = frameCounter % 3 + 170;
                        hitRadius = 10;
                    } else if (layerKinds[layer][idx] == 2) {
                        kind = 173;
                        hitRadius = 10;
                    } else if (layerKinds[layer][idx] == 3) {
                        // Kind 3 is drawn 6 pixels higher than the other kinds; hitRadius serves
                        // here only as that vertical offset.
                        kind = 174;
                        hitRadius = 4;
                    } else {
                        hitRadius = 10;
                    }
                    // Offset 12 on layer 0 with chances[2] at -320 lands at 384 - 320 + 3 = 67;
                    // each layer index adds 9 pixels.
                    int renderX = (layerOffsets[layer][idx] * 32 + chances[2]) + 3 + layer*9;
                    sprites.drawImage(g, kind, renderX, 80 + layer*20 + hitRadius, 20);
                }
                idx++;
            }
        }

        // Objects, drawn row by row from back to front
        for (int row = 0; row < 9; row++) {
            if (!isBonusRound) {
                if (row % 2 == 0) {
                    for (int idx = 0; idx < enemyCount[row / 2]; idx++) {
                        if (enemyX[row / 2][idx] > -(chances[2] / 32) - 2 && enemyX[row / 2][idx] < -(chances[2] / 32) + 10
                                && !cellOccupied[row / 2][idx]) {
                            sprites.drawImage(g, 109, row * 9 / 2 + ((enemyX[row / 2][idx] << 5) + chances[2] + 20), row * 10 + 100, 3);
                            sprites.drawImage(g, frameCounter % 4 + 110,
                                    (enemyX[row / 2][idx] << 5) + chances[2] + 20 + row * 9 / 2, row * 10 + 75, 3);
                        }
                    }
                }
                for (int idx = 0; idx < bufferLength; idx++) {
                    if (bossOffset[idx] > -(chances[2] / 32) - 2 && bossOffset[idx] < -(chances[2] / 32) + 10 && bossRow[idx] == row
                            && bufferB[idx] < cellLayer[idx] + 1) {
                        sprites.drawImage(g, 109, bossRow[idx] * 4 + ((bossOffset[idx] << 5) + chances[2] + 20), bossRow[idx] * 10 + 100, 3);
                        if (cellLayer[idx] == 0) {
                            // frameCounter / 2 % 2 alternates between the table ID and the next
                            // one every two frames: 212, 212, 213, 213. Only the first two columns
                            // of a COMBO_TABLE row are read.
                            sprites.drawImage(g, frameCounter / 2 % 2 + COMBO_TABLE[labelOffset][0],
                                    (bossOffset[idx] << 5) + chances[2] + 20 + bossRow[idx] * 4, bossRow[idx] * 10 + 70, 17);
                        } else {
                            sprites.drawImage(g, frameCounter / 2 % 2 + COMBO_TABLE[labelOffset][1],
                                    (bossOffset[idx] << 5) + chances[2] + 20 + bossRow[idx] * 4, bossRow[idx] * 10 + 65, 17);
                        }
                    }
                }
            } else if (goalX < 250 && row % 2 == 0) {
                for (int idx = 0; idx < 6; idx++) {
                    if (bonusItemActive[idx] && bonusItemRow[idx] == row) {
                        sprites.drawImage(g, 109, bonusItemX[idx], row * 10 + 100, 3);
                        sprites.drawImage(g, frameCounter % 4 + 110, bonusItemX[idx], row * 10 + 75, 17);
                    }
                }
                for (int idx = 0; idx < 10; idx++) {
                    if (slotUsed[idx] && itemLane[idx] == row) {
                        sprites.drawImage(g, 109, itemX[idx], itemLane[idx] * 10 + 100, 3);
                        if (itemType[idx] == 0) {
                            sprites.drawImage(g, frameCounter / 2 % 2 + COMBO_TABLE[patternId][0], itemX[idx], itemLane[idx] * 10 + 70, 17);
                        } else {
                            sprites.drawImage(g, frameCounter / 2 % 2 + COMBO_TABLE[patternId][1], itemX[idx], itemLane[idx] * 10 + 65, 17);
                        }
                    }
                }
            }
            // Drawn on rows whose row / 2 equals playerRow / 3, and hidden on odd flashCounter
            // values, which makes the player flash.
            if (playerRow / 3 == row / 2 && flashCounter % 2 == 0) {
                if (dead) {
                    // After death, sprite 84 shows only while chargeLevel is above zero.
                    if (chargeLevel > 0) {
                        sprites.drawImage(g, 84, playerX, playerY + 5 + 10, 3);
                    }
                } else {
                    sprites.drawImage(g, 109, playerX, playerY + bounceOffset + 20 - 6 + 10, 17);
                    // Past 20, the pose is drawn 5 pixels lower.
                    if (poseTimer > 20) {
                        sprites.drawImage(g, animFrame2, playerX, playerY + 5 + 10, 3);
                    } else {
                        sprites.drawImage(g, animFrame2, playerX, playerY + 10, 3);
                    }
                }
            }
            if (isBonusRound && goalX < 250) {
                for (int idx = 0; idx < 3; idx++) {
                    // A laser belongs to the row whose band (row * 10 - 10, row * 10] holds its
                    // depth.
                    if (laserActive[idx] && laserDepth[idx] > row * 10 - 10 && laserDepth[idx] <= row * 10) {
                        if (laserType[idx] == 0) {
                            g.setColor(255, 255, 255);
                            Painter.fillRectangle(g, 0, laserY[idx] - 1, laserLength[idx], 2);
                        } else if (laserType[idx] == 1) {
                            g.setColor(0, 0, 0);
                            Painter.fillRectangle(g, 0, laserDepth[idx] + 100 - 3, laserLength[idx] + 2, 6);
                            sprites.drawImage(g, 154, laserLength[idx] - 240, laserY[idx] - 12, 20);
                        } else if (laserType[idx] == 2) {
                            g.setColor(0, 0, 0);
                            Painter.fillRectangle(g, 0, laserDepth[idx] + 100 - 3, laserLength[idx] + 2, 6);
                            sprites.drawImage(g, frameCounter % 3 + 155, laserLength[idx] - 240, laserY[idx] - 12, 20);
                        }
                    }
                }
                for (int idx = 0; idx < 3; idx++) {
                    if (bonusActive[idx] && bonusDepth[idx] / 10 == row) {
                        // depth * 45 / 100 gives the same 0.45-pixel sideways shift per pixel of
                        // depth that row * 9 / 2 gives per 10-pixel row. A depth of 40 shifts by
                        // 18.
                        sprites.drawImage(g, 109, bonusDepth[idx] * 45 / 100 + bonusPos[idx], bonusDepth[idx] + 100, 3);
                        sprites.drawImage(g, 189, bonusDepth[idx] * 45 / 100 + bonusPos[idx], bonusDepth[idx] + 109 - 36, 3);
                    }
                }
                if (goalY / 10 == row) {
                    int pattern = patternId == 7 ? 6 : patternId;
                    sprites.drawImage(g, frameCounter % 3 + (pattern * 3 + 191),
                            goalX + goalY * 45 / 100, goalY + 100 - aimOffset, 20);
                }
            }
            if (!isBonusRound) {
                for (int idx = 0; idx < 12; idx++) {
                    if (bulletActive[idx] && bulletLane[idx] == row) {
                        // bulletLane is compared with the row itself, 0 to 8, while explosionLane
                        // is compared with row / 2.
                        sprites.drawImage(g, bulletTimer[idx] + 118, (bulletX[idx] << 5) + chances[2] + 20 + row * 9,
                                row * 20 + 65, 17);
                    }
                }
                if (row % 2 == 0) {
                    for (int idx = 0; idx < 12; idx++) {
                        if (explosionActive[idx] && explosionLane[idx] == row / 2) {
                            sprites.drawImage(g, explosionTimer[idx] + 114,
                                    (explosionX[idx] << 5) + chances[2] + 20 + row * 9 / 2, row * 10 + 75, 17);
                        }
                    }
                }
            } else if (row % 2 == 0) {
                for (int idx = 0; idx < 6; idx++) {
                    if (bonusShotActive[idx] && bonusShotRow[idx] == row / 2) {
                        // The frame offsets here come from bulletTimer and, below, explosionTimer,
                        // the same arrays the main-stage shots use.
                        sprites.drawImage(g, bulletTimer[idx] + 118, bonusShotX[idx] + row * 9 / 2, row * 10 + 65, 17);
                    }
                }
                for (int idx = 0; idx < 6; idx++) {
                    if (bonusBlastActive[idx] && bonusBlastRow[idx] == row) {
                        sprites.drawImage(g, explosionTimer[idx] + 114, bonusBlastX[idx], row * 10 + 75, 17);
                    }
                }
            }
            if (row % 2 == 0) {
                for (int idx = 0; idx < 5; idx++) {
                    // Only pickups whose Y is exactly 67, 87, 107, 127 or 147 are drawn.
                    if (pickupActive[idx] && pickupY[idx] == row * 10 + 67) {
                        sprites.drawImage(g, 108, pickupX[idx], pickupY[idx] + 10, 3);
                    }
                }
                // Handled on row 0, so the marker lies under everything drawn on later rows and
                // shows for one painted frame.
                if (alertPending) {
                    alertPending = false;
                    sprites.drawImage(g, 153, alertX, alertY + 10, 3);
                }
            }
        }

        if (isBonusRound && goalX < 250) {
            if (hasEffects) {
                int effIdx = 0;
                while (true) {
                    if (effIdx >= 6) break;
                    if (effectActive[effIdx]) {
                        // effectIndex * 5 % 4 equals effectIndex % 4, so icons sit four to a row,
                        // 10 pixels apart. Each further row is 20 pixels lower and 9 pixels
                        // further right; index 5 lands at x +19, y +20.
                        int ex = effectIndex[effIdx] * 5 % 4 * 10;
                        int ey = effectIndex[effIdx] / 4 * 9;
                        sprites.drawImage(g, effectX[effIdx] + 118, ey + (goalX + ex),
                                goalY + 10 + effectIndex[effIdx] / 4 * 20 + 100 - aimOffset, 20);
                    }
                    effIdx++;
                }
            }
            g.setColor(0, 0, 0);
            Painter.fillRectangle(g, 39, 23, 162, 6);
            g.setColor(98, 98, 98);
            Painter.fillRectangle(g, 41, 25, 158, 2);
            g.setColor(246, 94, 0);
            // The full 158-pixel width scales with bossHealth / bossMaxHealth. From goalX 161 to
            // 200 it shrinks linearly to zero, and past 200 it is not drawn. bossMaxHealth must be
            // nonzero. With health 50 of 100 the bar is 79 pixels, and at goalX 180 it is 79 * 20
            // / 40 = 39.
            if (goalX - 160 <= 0) {
                Painter.fillRectangle(g, 41, 25, bossHealth * 158 / bossMaxHealth, 2);
            } else if (goalX - 160 <= 40) {
                Painter.fillRectangle(g, 41, 25, bossHealth * 158 / bossMaxHealth * (40 - (goalX - 160)) / 40, 2);
            }
        }
        if (frameCounter % 2 == 0 && blinking) {
            int item = 0;
            while (true) {
                // Draws effectLevel + 1 sprites, at most four; the cap keeps item within the
                // four-entry channelVolumes and channelPitches arrays. A negative effectLevel
                // draws none.
                int maxEff = effectLevel > 3 ? 3 : effectLevel;
                if (item > maxEff) break;
                sprites.drawImage(g, frameCounter % 4 + 110, channelVolumes[item], channelPitches[item] + 10, 20);
                item++;
            }
        }
        int item = 0;
        while (true) {
            if (item >= 10) break;
            if (messageVisible[item]) {
                // The fill color alternates every frame. Every message is placed at the player's
                // X.
                if (frameCounter % 2 == 0) {
                    drawOutlinedText(g, messages[item], playerX,
                            messageTimes[item] + messageIds[item], 255, 167, 61, 255, 255, 255);
                } else {
                    drawOutlinedText(g, messages[item], playerX,
                            messageTimes[item] + messageIds[item], 249, 0, 20, 255, 255, 255);
                }
            }
            item++;
        }
        g.setColor(0, 0, 0);
        // The bottom 40-pixel strip is cleared after the scene, so objects reaching below y 200
        // are covered by the status bar.
        Painter.fillRectangle(g, 0, 200, 240, 40);
        sprites.drawImage(g, 90, 0, 200, 20);
        sprites.drawImage(g, 93, 127, 214, 36);
        sprites.drawImage(g, hazardCount / 10 % 10 + 96, 168, 214, 36);
        sprites.drawImage(g, hazardCount % 10 + 96, 177, 214, 36);
        sprites.drawImage(g, 106, 187, 214, 36);
        sprites.drawImage(g, coinsCollected / 10 % 10 + 96, 192, 214, 36);
        sprites.drawImage(g, coinsCollected % 10 + 96, 201, 214, 36);
        sprites.drawImage(g, 106, 211, 214, 36);
        sprites.drawImage(g, centiseconds / 10 % 10 + 96, 216, 214, 36);
        sprites.drawImage(g, centiseconds % 10 + 96, 225, 214, 36);
        sprites.drawImage(g, 128, 10, 230, 20);
        if (!isBonusRound) {
            g.setColor(0, 117, 169);
            // The bar's right end is always x 220, since its x plus its width is 21 + 199; only
            // the left edge moves. cameraY must be at least 200 here and at least 190 below, or
            // the divisor is zero. With cameraY 20000 and backgroundX -5000, the bar runs from 71
            // to 220 and the marker sits at 18 + 47 = 65.
            if (backgroundX / (cameraY / 200) + 199 > 0) {
                Painter.fillRectangle(g, 21 - backgroundX / (cameraY / 200), 232, backgroundX / (cameraY / 200) + 199, 4);
            }
            // The marker is held at x 208 at most, the same place it is drawn in the bonus round.
            if (18 - backgroundX / (cameraY / 190) <= 208) {
                sprites.drawImage(g, 127, 18 - backgroundX / (cameraY / 190), 227, 20);
            } else {
                sprites.drawImage(g, 127, 208, 227, 20);
            }
        } else {
            sprites.drawImage(g, 127, 208, 227, 20);
        }

        // The overlay shows only while charging with chargeLevel at zero.
        if (isCharging && chargeLevel == 0) {
            if (fadeState != 0) {
                g.setColor(80, 0, 71);
                // The band is slideOffset * 14 + 1 tall and centered on y 119. At slideOffset 3 it
                // spans y 98 to 140, the same 43-pixel band drawn when fadeState is 0.
                Painter.fillRectangle(g, 0, 119 - slideOffset * 7, 240, slideOffset * 14 + 1);
                if (slideOffset > 0) {
                    g.setColor(100, 1, 89);
                    Painter.fillRectangle(g, 0, 119 - (slideOffset << 2), 240, (slideOffset << 3) + 1);
                }
            } else {
                g.setColor(80, 0, 71);
                Painter.fillRectangle(g, 0, 98, 240, 43);
                g.setColor(100, 1, 89);
                Painter.fillRectangle(g, 0, 108, 240, 23);
                sprites.drawImage(g, 124, 120, 113, 17);
            }
        }
    }
}
