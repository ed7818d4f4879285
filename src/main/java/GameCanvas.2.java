public final class GameCanvas extends BaseCanvas {
    private boolean started = false;
    private int fadeState;
    private int slideOffset;
    private int animMode;
    private int missCount;
    private int animFrame;
    private int comboCount;
    private int frameCounter;
    private int itemX2;
    private int bobY;
    private int carX;
    private int carSpeed;
    private int bonusCount;
    private int fuel;
    private int[] hitCounts = new int[5];
    private int comboCount2;
    private int animFrame2;
    private int countdown = 0;
    private SoundManager audio;
    private int counterD = 0;
    private boolean confirmed = false;
    private int counter;
    private boolean dirtyFlag;
    private boolean dirty;

    // Intro animation sequence.
    private void updateIntro() {
        // While key 32 is held the intro never advances. The key resets state only after the
        // closing stage has set dirty, and dirty is cleared first so resetState runs once per set.
        if (KeyInput.isKeyPressed(32)) {
            if (dirty) {
                dirty = false;
                resetState();
            }
            return;
        }
        // Stages 0 and 1 each last 12 ticks of slideOffset. Both leave slideOffset at 0 and itemX2
        // at -30 for the next stage.
        if (fadeState == 0) {
            ++slideOffset;
            if (slideOffset >= 12) {
                slideOffset = 0;
                fadeState = 1;
                itemX2 = -30;
            }
        } else if (fadeState == 1) {
            ++slideOffset;
            if (slideOffset >= 12) {
                slideOffset = 0;
                fadeState = 2;
                itemX2 = -30;
                audio.play(8, false);
            }
        } else if (fadeState <= 3) {
            // bobY is rebuilt from 90 every tick, so it only swings to 87 or 93 and never drifts.
            bobY = 90;
            itemX2 += 5;
            if (frameCounter % 4 == 0) {
                bobY -= 3;
            }
            if (frameCounter % 4 == 2) {
                bobY += 3;
            }
            // Once itemX2 passes 160 (39 ticks from -30), slideOffset steps 0 to 4 one per tick
            // and stays at 4, which the exit below requires.
            if (itemX2 > 160) {
                if (slideOffset == 0) {
                    ++slideOffset;
                    carSpeed = -10;
                    bonusCount = -10;
                } else if (slideOffset == 1) {
                    ++slideOffset;
                    carSpeed = -20;
                    bonusCount = -20;
                } else if (slideOffset == 2) {
                    ++slideOffset;
                    carSpeed = -30;
                    bonusCount = -18;
                } else if (slideOffset == 3) {
                    ++slideOffset;
                    carSpeed = -40;
                    bonusCount = -10;
                } else if (slideOffset == 4) {
                    carSpeed = -50;
                    bonusCount = 0;
                }
                fadeState = 3;
            }
            // Advance active gem flashes; a new one starts only when none is still running.
            boolean gemDown = false;
            for (int i = 0; i < 5; ++i) {
                if (hitCounts[i] > 0) {
                    ++hitCounts[i];
                    // A flash counts 1 to 4 and clears when it would reach 5, so each pattern step
                    // lasts four ticks.
                    if (hitCounts[i] > 4) {
                        hitCounts[i] = 0;
                    } else {
                        gemDown = true;
                    }
                }
            }
            if (!gemDown) {
                if (comboCount2 == 0) {
                    hitCounts[1] = 1;
                } else if (comboCount2 == 1) {
                    hitCounts[4] = 1;
                } else if (comboCount2 == 2) {
                    hitCounts[0] = 1;
                } else if (comboCount2 == 3) {
                    hitCounts[2] = 1;
                } else if (comboCount2 == 4) {
                    hitCounts[3] = 1;
                } else if (comboCount2 == 5) {
                    hitCounts[2] = 1;
                    // Setting -1 before the shared increment wraps the cycle back to 0, giving
                    // flash order 1, 4, 0, 2, 3, 2.
                    comboCount2 = -1;
                }
                ++comboCount2;
            }
            if (itemX2 > 260 && slideOffset == 4) {
                fadeState = 4;
                slideOffset = 0;
            }
        } else if (fadeState == 4) {
            fuel += 10;
            animFrame2 = 62 + (frameCounter % 20) / 2;
            // The cap follows carSpeed. With the final -50 it is 150.
            if (fuel > 160 + carSpeed + 40) {
                fuel = 160 + carSpeed + 40;
                ++fadeState;
                animFrame2 = 61;
                audio.play(12, false);
            }
        } else if (fadeState < 23) {
            // Stages 5 to 22 are a fixed 18-tick frame run. Stage 22 sets nothing and keeps 161.
            ++fadeState;
            if (fadeState < 14) {
                animFrame2 = 158;
            }
            if (fadeState == 14 || fadeState == 16) {
                animFrame2 = 159;
            }
            if (fadeState == 15 || fadeState == 17) {
                animFrame2 = 160;
            }
            if (fadeState >= 18 && fadeState < 22) {
                animFrame2 = 161;
            }
            if (fadeState == 23) {
                animFrame2 = 161;
                slideOffset = 0;
                audio.play(13, false);
            }
        } else {
            fuel += 20;
            animFrame2 = 162 + slideOffset;
            // slideOffset stops at 5, so animFrame2 tops out at 167.
            if (slideOffset < 5) {
                ++slideOffset;
            }
            // Once fuel exceeds 352, the stage advances one per tick, 13 ticks from 23 to 36.
            if (fuel - 40 - 12 > 300) {
                // Stage 36 is never left here, so this branch runs again on every tick it is
                // reached.
                if (fadeState == 36) {
                    updateCursor(7, 0);
                    dirty = true;
                } else {
                    ++fadeState;
                }
            }
        }
    }

    // Startup animation sequence.
    private void updateStartup() {
        // By precedence this is (animFrame > 0 and key 32) or (slideOffset 3 in stage 4), so the
        // key skips only once animFrame is positive, while the stage-4 tail ends the startup
        // without input.
        if (animFrame > 0 && KeyInput.isKeyPressed(32) || slideOffset == 3 && fadeState == 4) {
            animMode = 0;
            missCount = 0;
            countdown = 0;
            counterD = 0;
            comboCount = 2;
            audio.play(3, false);
            audio.pauseTimer();
            animFrame2 = 61;
            updateCursor(0, 0);
        } else if (fadeState == 0) {
            animFrame2 = 62 + (frameCounter % 20) / 2;
            fuel += 10;
            if (fuel >= 140) {
                fadeState = 1;
                slideOffset = 0;
                // Replacing the array clears every flash before the gem pattern starts. The gc
                // call is only a request.
                hitCounts = null;
                System.gc();
                hitCounts = new int[5];
                fuel = 140;
                audio.play(8, false);
                audio.stopTimer();
            }
        } else if (fadeState == 1) {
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
                if (comboCount2 == 0) {
                    hitCounts[1] = 1;
                } else if (comboCount2 == 1) {
                    hitCounts[4] = 1;
                } else if (comboCount2 == 2) {
                    hitCounts[1] = 1;
                    hitCounts[0] = 1;
                } else if (comboCount2 == 3) {
                    hitCounts[2] = 1;
                    hitCounts[3] = 1;
                } else if (comboCount2 == 4) {
                    hitCounts[0] = 1;
                    hitCounts[4] = 1;
                } else if (comboCount2 == 5) {
                    hitCounts[2] = 1;
                } else {
                    audio.pauseTimer();
                    fadeState = 2;
                    itemX2 = -30;
                    bobY = 0;
                }
                ++comboCount2;
            }
            // This runs alongside the gem pattern. Three ticks take fuel from 140 to 135, 130,
            // then 90, and slideOffset stops at 4.
            if (slideOffset == 0) {
                ++slideOffset;
                fuel -= 5;
                animFrame2 = 79;
                carSpeed = 10;
                bonusCount = -5;
            } else if (slideOffset == 1) {
                ++slideOffset;
                fuel -= 5;
                animFrame2 = 80;
                carSpeed = 20;
                bonusCount = -10;
            } else if (slideOffset == 2) {
                fuel = 90;
                ++slideOffset;
                animFrame2 = 81;
                carSpeed = 30;
                bonusCount = -8;
            } else if (slideOffset == 3) {
                ++slideOffset;
                animFrame2 = 82;
                carSpeed = 40;
                bonusCount = -5;
            } else if (slideOffset == 4) {
                animFrame2 = 83;
                carSpeed = 50;
                bonusCount = 0;
            }
        } else if (fadeState == 2) {
            // From -30 in steps of 5, itemX2 reaches 150 after 36 ticks.
            if (itemX2 < 150) {
                itemX2 += 5;
            } else {
                ++carX;
                // The test is for equality, so carX must be below 5 on entry for the move to stage
                // 3.
                if (carX == 5) {
                    fadeState = 3;
                    audio.play(12, false);
                }
            }
            if (bobY < 90) {
                bobY += 5;
                if (bobY > 90) {
                    bobY = 90;
                }
            }
            if (frameCounter % 4 == 0) {
                bobY -= 3;
            }
            if (frameCounter % 4 == 2) {
                bobY += 3;
            }
        } else if (fadeState == 3) {
            itemX2 += 5;
            // From 150, itemX2 passes 260 after 23 ticks.
            if (itemX2 > 260) {
                fadeState = 4;
                slideOffset = 0;
            }
            if (frameCounter % 4 == 0) {
                bobY -= 3;
            }
            if (frameCounter % 4 == 2) {
                bobY += 3;
            }
        } else if (fadeState == 4) {
            // Three ticks show frames 82, 81 and 61. Then slideOffset 3 satisfies the exit check
            // at the top on the next call.
            if (slideOffset == 0) {
                animFrame2 = 82;
                ++slideOffset;
            } else if (slideOffset == 1) {
                animFrame2 = 81;
                ++slideOffset;
            } else if (slideOffset == 2) {
                animFrame2 = 61;
                ++slideOffset;
            }
        }
    }

}
