public final class MainMenu extends Screen {

    private boolean menuInitialized = false;
    /**
     * One entry per gear. gearImages holds the x value and gearOffsets the y value, both filled by
     * the ring loops.
     */
    private int[] gearImages  = new int[8];
    private int[] gearOffsets = new int[8];
    private boolean needGearAnim;
    private int gearAnimStep;
    private int gearAnim;
    private int gearAnimPos;
    private boolean changedState = false;
    private int selectAnim;
    private int loadState;
    private int state;
    private int nextScreen;
    private int menuAnimPhase;
    private SoundManager audio;
    private TextScroller sprites;
    private ResourceLoader input;
    private final int[][] selectGearImages = new int[][] {
        new int[] { 212, 214 },
        new int[] { 212, 216 },
        new int[] { 212, 218 },
        new int[] { 220, 222 },
        new int[] { 224, 226 },
        new int[] { 212, 216 },
        new int[] { 220, 222, 224, 226, 212, 216 },
        new int[] { 228, 222 },
    };
    private boolean exitConfirmed = false;
    private boolean gearExit = false;
    private int[] pairValues = new int[2];
    private int gamePartsProgress;
    private int[] tripleValues = new int[3];

    /**
     * Returns to the main list with the first entry highlighted and clears any pending screen
     * change.
     */
    private void resetGearMenu() {
        nextScreen = 0;
        gamePartsProgress = 0;
        selectAnim = 1;
        state = 0;
        updateGearMenuText(0, 0);
    }

    private void updateGearMenu() {
        switch (selectAnim) {
        case 0:
            // The frame delay is lowered only once both counters have reached 0.
            if (gearAnimStep == 0 && gearAnim == 0) {
                GameCanvas.frameDelay = 80;
            }
            if (gearAnim == 0) {
                if (GameCanvas.isKeyPressed(48)) {
                    selectAnim = 1;
                    state = 0;
                    updateGearMenuText(0x02, 3);
                    audio.play(7, false);
                }
            } else {
                // gearAnimStep must run down to 0 before gearAnim starts decreasing.
                if (gearAnimStep != 0) {
                    gearAnimStep -= 20;
                    if (gearAnimStep < 0) {
                        gearAnimStep = 0;
                    }
                }
                if (gearAnimStep == 0) {
                    gearAnim -= 20;
                    if (gearAnim < 0) {
                        gearAnim = 0;
                    }
                }
            }
            break;
        case 1:
            if (gearAnimStep != 0 || gearAnim != 0) {
                // gearAnimStep is ±1 and gearAnim starts at ±240, so the slide takes 240 / 30 = 8
                // frames. Keys are ignored until it ends.
                gearAnim -= 30 * gearAnimStep;
                if (gearAnimStep > 0) {
                    if (gearAnim <= 0) {
                        gearAnim = 0;
                        gearAnimStep = 0;
                    }
                } else {
                    if (gearAnim >= 0) {
                        gearAnim = 0;
                        gearAnimStep = 0;
                    }
                }
            } else {
                if (GameCanvas.isKeyPressed(64)) {
                    selectAnim = 0;
                    state = 0;
                    updateGearMenuText(0x02, 0);
                } else if (GameCanvas.isKeyPressed(48)) {
                    switch (state) {
                    case 0: // '\0'
                        clearAll();
                        mapKeys();
                        selectAnim = 9;
                        updateGearMenuText(0, 0);
                        break;

                    case 1: // '\001'
                        updateGearMenuText(0, 3);
                        selectAnim = 3;
                        break;

                    case 2: // '\002'
                        updateGearMenuText(0, 0);
                        gearExit = true;
                        break;

                    case 3: // '\003'
                        updateGearMenuText(0x02, 3);
                        selectAnim = 5;
                        break;

                    case 4: // '\004'
                        updateGearMenuText(0, 3);
                        input.loadString(8);
                        sprites.wrapText(8, 180, 165, 1);
                        selectAnim = 6;
                        break;

                    case 5: // '\005'
                        updateGearMenuText(0, 3);
                        input.loadString(9);
                        sprites.wrapText(9, 180, 165, 1);
                        selectAnim = 7;
                        break;

                    case 6: // '\006'
                        updateGearMenuText(0x02, 3);
                        selectAnim = 8;
                        break;
                    }
                    state = 0;
                    audio.play(7, false);
                } else if (GameCanvas.isKeyPressed(2)) {
                    state--;
                    // Entry 2 is stepped over in both directions, so only 0, 1, 3, 4, 5 and 6 can
                    // be highlighted. The wrap check comes after the skip. For example, going up
                    // from 6 gives 7, which wraps to 0.
                    if (state == 2) {
                        state--;
                    }
                    gearAnimStep = -1;
                    gearAnim = -240;
                    if (state < 0) {
                        state = 6;
                    }
                } else if (GameCanvas.isKeyPressed(8)) {
                    state++;
                    if (state == 2) {
                        state++;
                    }
                    gearAnimStep = 1;
                    gearAnim = 240;
                    if (state > 6) {
                        state = 0;
                    }
                }
            }
            break;
        case 2:
            if (gearAnim <= 0) {
                // isKeyDown rather than isKeyPressed is used here, so holding the key starts a new
                // 90-unit turn each time the last one reaches 0.
                if (GameCanvas.isKeyDown(1)) {
                    state--;
                    gearAnimStep = -1;
                    gearAnim = 90;
                    if (!needGearAnim) {
                        needGearAnim = true;
                    }
                    if (state < 0) {
                        state = 7;
                    }
                } else if (GameCanvas.isKeyDown(4)) {
                    gearAnimStep = 1;
                    gearAnim = 90;
                    if (!needGearAnim) {
                        needGearAnim = true;
                    }
                    state++;
                    if (7 < state) {
                        state = 0;
                    }
                } else {
                    gearAnimStep = 0;
                    gearAnim = 0;
                }
            }
            // The key check above runs first, so on the frame that settles, gearAnim is already 0
            // here. The gears are redrawn at rest before needGearAnim is cleared below.
            if (needGearAnim) {
                // place the eight gears around the rotating ring
                for (int i = 0; i < 8; i++) {
                    if (gearAnimStep >= 0) {
                        // Each gear is 90 phase units from the next, so the eight gears span the
                        // 720-unit cycle that % 720 wraps. The x value also subtracts a term taken
                        // from gear i+3. Example: with gearAnim 0, gear 0 reads phase 60 for its
                        // own term and 330 for gear 3's term. The >> 7 divides by 128, rounding
                        // toward negative infinity.
                        gearImages[i] = (20 * sin(((gearAnim + (i % 8) * 90) % 720) + 60) >> 7) - (50 * sin((((gearAnim + ((i + 3) % 8) * 90) % 720) + 60)) >> 7);
                        gearOffsets[i] = (50 * (sin(((gearAnim + (i % 8) * 90) % 720) + 60 + 180)) >> 7);
                    } else {
                        // Turning the other way uses 90 - gearAnim. As gearAnim falls from 90
                        // toward -10, the phase rises from 0 to 100, which mirrors the forward
                        // motion.
                        gearImages[i] = (20 * sin((((90 - gearAnim) + (i % 8) * 90) % 720) + 60) >> 7) - (50 * sin((((90 - gearAnim + ((i + 3) % 8) * 90) % 720) + 60)) >> 7);
                        gearOffsets[i] = (50 * sin((((90 - gearAnim) + (i % 8) * 90) % 720) + 60 + 180) >> 7);
                    }
                }

            }
            if (gearAnimStep == 0) {
                needGearAnim = false;
                if (GameCanvas.isKeyPressed(48)) {
                    // Only entries up to gearAnimPos can be chosen. menuAnimPhase keeps the chosen
                    // index for the next screen.
                    if (state <= gearAnimPos) {
                        changedState = false;
                        nextScreen = 2;
                        loadState = 30;
                        menuAnimPhase = state;
                        audio.stopMusic();
                        audio.play(7, false);
                    }
                } else if (GameCanvas.isKeyPressed(64)) {
                    changedState = false;
                    resetGearMenu();
                }
            } else {
                gearAnim -= 20;
            }
            break;
        case 3:
            if (gearAnimStep == 0) {
                if (GameCanvas.isKeyPressed(8)) {
                    state++;
                    if (state > 8) {
                        state = 0;
                    }
                    gearAnimStep = 1;
                } else if (GameCanvas.isKeyPressed(2)) {
                    state--;
                    if (state < 0) {
                        state = 8;
                    }
                    gearAnimStep = -1;
                } else if (GameCanvas.isKeyPressed(64)) {
                    selectAnim = 1;
                    state = 1;
                    gearAnimStep = 0;
                    gearAnim = 0;
                    updateGearMenuText(0x02, 3);
                }
            } else {
                if (gearAnimStep > 0) {
                    gearAnim -= 20;
                } else {
                    gearAnim += 20;
                }
                // A slide of 12 frames at 20 units ends at ±240. gearAnim then snaps back to 0, so
                // the next step starts from rest.
                if (gearAnim >= 240) {
                    gearAnim = 0;
                    gearAnimStep = 0;
                }
                if (gearAnim <= -240) {
                    gearAnim = 0;
                    gearAnimStep = 0;
                }
            }
            break;
        case 4:
        default:
            break;

        case 5:
            if (processMenuInput()) {
                // Returns the highlight to entry 3, the entry that opened this submenu.
                state = 3;
                selectAnim = 1;
                updateGearMenuText(0x02, 3);
            }
            break;

        case 6: // '\006'
        case 7: // '\007'
            if (GameCanvas.isKeyDown(4)) {
                sprites.scrollDown();
            } else if (GameCanvas.isKeyDown(1)) {
                sprites.scrollUp();
            } else if (GameCanvas.isKeyPressed(64)) {
                sprites.clearLines();
                // selectAnim 6 or 7 maps back to entry 4 or 5, the entry that opened the text.
                // Both strings are cleared whichever one was loaded.
                state = selectAnim - 2;
                selectAnim = 1;
                input.clearString(8);
                input.clearString(9);
                updateGearMenuText(0x02, 3);
            }
            break;

        case 8: // '\b'
            if (gearAnimStep == 0 && gearAnim == 0) {
                if (GameCanvas.isKeyPressed(2)) {
                    state++;
                    // There are only two entries here, so both keys toggle state between 0 and 1.
                    // Only the slide direction differs. At 20 per frame the slide takes 12 frames.
                    state %= 2;
                    gearAnimStep = -1;
                    gearAnim = -240;
                } else if (GameCanvas.isKeyPressed(8)) {
                    state++;
                    state %= 2;
                    gearAnimStep = 1;
                    gearAnim = 240;
                } else {
                    if (GameCanvas.isKeyPressed(48) && state == 1) {
                        exitConfirmed = true;
                        break;
                    }
                    if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(48) && state == 0) {
                        state = 6;
                        selectAnim = 1;
                        updateGearMenuText(0x02, 3);
                    }
                }
            } else {
                gearAnim -= 20 * gearAnimStep;
                if (gearAnimStep > 0) {
                    if (gearAnim <= 0) {
                        gearAnim = 0;
                        gearAnimStep = 0;
                    }
                } else if (gearAnim >= 0) {
                    gearAnim = 0;
                    gearAnimStep = 0;
                }
            }
            break;

        case 9: // '\t'
            if (input.advanceLoading() == 1) {
                GameCanvas.frameDelay = 100;
                selectAnim = 2;
                audio.playMusic(0, true);
                for (int i = 0; i < 8; i++) {
                    // Places the gears once before the first frame of selectAnim 2. needGearAnim
                    // is false there until a key turns the ring.
                    gearImages[i] = (20 * sin(((gearAnim + (i % 8) * 90) % 720) + 60) >> 7) - (50 * sin((((gearAnim + ((i + 3) % 8) * 90) % 720) + 60)) >> 7);
                    gearOffsets[i] = (50 * (sin(((gearAnim + (i % 8) * 90) % 720) + 60 + 180)) >> 7);
                }

                updateGearMenuText(0x02, 3);
                changedState = true;
            }
            break;
        }
    }

    private boolean processMenuInput() {
        boolean processed = false;
        int volume;
        if (GameCanvas.isKeyPressed(1)) {
            state--;
            // Adding the length before % keeps the index non-negative. For example, with 4 levels,
            // -1 becomes 3.
            state = (state + SoundManager.levels.length) % SoundManager.levels.length;
        } else if (GameCanvas.isKeyPressed(4)) {
            state++;
            state = (state + SoundManager.levels.length) % SoundManager.levels.length;
        } else if (GameCanvas.isKeyPressed(48)) {
            switch (SoundManager.levels[state]) {
            case 0: // '\0'
                audio.setMusicEnabled(!audio.isMusicEnabled());
                break;

            case 1: // '\001'
                audio.setSfxEnabled(!audio.isSfxEnabled());
                break;

            case 2: // '\002'
                volume = SoundManager.getVolume();
                // Volume drops by 40 per press and wraps to 100 only below 0. For example, 100
                // gives 60, then 20, then 100, while 80 gives 40, then 0, then 100.
                volume -= 40;
                if (volume < 0) {
                    volume = 100;
                }
                audio.setVolume(volume);
                break;

            case 3: // '\003'
                audio.setVoiceEnabled(!audio.isVoiceEnabled());
                break;
            }
        } else if (GameCanvas.isKeyPressed(64)) {
            // The toggles keep this submenu open, so the method returns true only for key 64.
            processed = true;
        }
        return processed;
    }

}
