/*
 * Plays races from the level ring through to the final screens, steering lanes and pressing keys
 * frame by frame while checking the clock, score readouts, images and saved records. Most tests
 * start from a saved CS value; the cases here show that levels up to CS are open and that a
 * finished level raises it. Times are read as m ss cc digits, so a clock of 30000 is 3:00.00, and
 * results converts the results table into six numbers for the scoring checks. Two tests reach
 * private state by reflection: the combo popup arrays and GameScreen's shift method.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/** Level select, loading, startup, banner, race, pause, finish, results and ending. */
public class RaceFlowTest {
    /**
     * PAUSE is the left soft key; here it opens the pause menu during a race and skips the startup
     * and ending screens.
     */
    private static final int FIRE = GameRig.FIRE, PAUSE = GameRig.LSOFT, BACK = GameRig.RSOFT;

    @After
    public void release() {
        GameRig.release();
    }

    @Test
    public void ringStartsOnlyUnlockedLevels() throws Exception {
        // With CS 2 only levels 0 to 2 start: UP from level 0 wraps to 7, four DOWN moves go 0, 1,
        // 2, 3, and one UP returns to 2, so the FIRE presses on 7 and on 3 both leave the ring
        // showing.
        GameRig r = new GameRig("<CS/2>").ring();
        r.press(GameRig.UP, 6).press(FIRE, 3);
        assertTrue("level 7 is locked", r.labelled(2, 3));
        for (int i = 0; i < 4; i++) {
            r.press(GameRig.DOWN, 6);
        }
        r.press(FIRE, 3);
        assertTrue("level 3 is locked", r.labelled(2, 3));
        r.press(GameRig.UP, 6);
        assertTrue("level 2 starts", r.pick(2));
    }

    @Test
    public void levelLoadShowsItsProgress() throws Exception {
        GameRig r = new GameRig("<CS/1>").ring();
        r.press(GameRig.DOWN, 6).press(FIRE, 0);
        int frames = 0, widest = 0;
        // The loop ends once loading has been seen and has finished, or after 400 frames if
        // loading never starts or never ends.
        for (int i = 0; i < 400 && (frames == 0 || r.loading()); i++) {
            r.frame();
            if (r.loading()) {
                frames++;
                int red = r.count(0xFF0000, 41, 125, 159, 1);
                // The bar on row 125 from x 41 is percent * 160 / 100 - 1 pixels wide and never
                // below 0: at 50 percent it is 79 pixels, at 0 percent it is empty.
                assertEquals(Math.max(0, ResourceLoader.getInstance().getLoadingPercent() * 160 / 100 - 1), red);
                widest = Math.max(widest, red);
            }
        }
        // A widest bar above 150 pixels needs at least 95 percent, so the last loading frames were
        // seen before the race appears within 100 frames.
        assertTrue(frames > 200 && widest > 150);
        r.until(5, 0, 100);
    }

    @Test
    public void startupBeforeLevel0IsSkippableOnlyOnceALevelIsUnlocked() throws Exception {
        // With no save, level 0's startup cannot be skipped: 60 frames of PAUSE leave it running,
        // though it still reaches the race within 300 frames.
        GameRig r = new GameRig(null).ring();
        r.press(FIRE, 0);
        while (!r.loading()) {
            r.frame();
        }
        while (r.loading()) {
            r.frame();
        }
        assertTrue("nothing offered", r.labelled(0, 0));
        r.press(PAUSE, 60);
        assertFalse("not skipped", r.labelled(5, 0));
        r.until(5, 0, 300);

        // Once CS is 1, the same startup gives way to PAUSE within 50 frames.
        r = new GameRig("<CS/1>").ring();
        r.press(FIRE, 0).until(4, 0, 500).press(PAUSE, 0).until(5, 0, 50);
    }

    @Test
    public void bannerNamesTheLevelThenTheRaceStarts() throws Exception {
        GameRig r = new GameRig("<CS/1>").ring();
        r.press(GameRig.DOWN, 6).press(FIRE, 0);
        boolean band = false, named = false;
        // The banner lasts only some frames, so its colours and images are recorded on any frame
        // before the race begins instead of on a single one.
        while (!r.labelled(5, 0)) {
            r.frame();
            band |= r.rgb(2, 105) == 0x003B83 && r.rgb(2, 120) == 0x004595;
            named |= r.shows(49, 98, 130) && r.shows(35, 84, 115);
        }
        assertTrue(band && named);
        assertEquals("3:00.00", 30000, r.clock());
    }

    @Test
    public void raceChangesLanesJumpsShootsCollectsAndReachesAndBeatsTheBoss() throws Exception {
        GameRig r = new GameRig("<CS/1>").ring();
        r.start(0);
        assertEquals("3:00.00", 30000, r.clock());
        // UP moves the car one lane; its shadow image 109 sits at y 118 in lane 1 and at y 138 in
        // lane 2.
        r.press(GameRig.UP, 3);
        assertTrue("shadow in lane 1", r.shows(109, 29, 118));
        // Lane 1 of level 0 has a jump pad at column 20 and a crash block at 25.
        r.frames(60);
        // After 60 frames the race is still running, so the jump pad carried the car over the
        // crash block in the same lane.
        assertTrue("jumped the block", r.labelled(5, 0) && r.shows(109, 29, 118));
        r.press(GameRig.DOWN, 3);
        assertTrue("shadow in lane 2", r.shows(109, 38, 138));
        r.drive(0, 600, r::bossBar);
        // Points and coins are read when the boss bar first shows; at least 100 points by then
        // means enemies were shot on the way.
        int points = r.number(6, 96, GameRig.xs(64, 8, 9)), coins = r.number(4, 96, 211, 219), clock = r.clock();
        assertTrue("enemies shot " + points + ", coins " + coins, points >= 100 && coins > 0);
        assertTrue(clock < 30000 && clock > 20000);
        // Driving then waits until fewer than 150 pixels of 0xF65E00 remain on row 25, and after
        // that until the race ends.
        r.drive(0, 300, () -> r.count(0xF65E00, 41, 25, 158, 1) < 150);
        r.drive(0, 800, () -> r.labelled(4, 0));
        // Beating the boss adds at least 10000 points to those counted when it arrived.
        assertTrue("boss beaten", r.number(6, 96, GameRig.xs(64, 8, 9)) >= 10000 + points);
        assertTrue("clock stopped", r.clock() < clock);
    }

    @Test
    public void pauseMenuHoldsTheRaceContinuesAndQuitsToLevelSelect() throws Exception {
        GameRig r = new GameRig("<CS/1>").ring();
        r.start(1);
        // The pause menu opens on image 16 after 20 frames of racing, and 20 more frames leave the
        // clock unchanged.
        r.frames(20).press(PAUSE, 1);
        int clock = r.clock();
        assertTrue(r.labelled(2, 3) && r.shows(16, 64, 132));
        r.frames(20);
        assertEquals("held", clock, r.clock());
        // BACK closes the menu and the race goes on, so the clock falls below the held value.
        r.press(BACK, 20);
        assertTrue("continues", r.labelled(5, 0) && r.clock() < clock);
        // RIGHT from image 16 passes through 8 to 18, which quits: the ring returns and the car
        // image 109 is no longer loaded.
        r.press(PAUSE, 1).press(GameRig.RIGHT, 9);
        assertTrue(r.shows(8, 64, 132));
        r.press(GameRig.RIGHT, 9);
        assertTrue(r.shows(18, 64, 132));
        r.press(FIRE, 1).until(2, 3, 1000);
        assertEquals("the level ring's red frame", 0xE6001C, r.rgb(3, 200));
        assertNull("the race's car is released", ResourceLoader.getInstance().getImage(109));
    }

    @Test
    public void comboPopupsRiseThreePixelsAFrameAsTheTopOneLeaves() throws Exception {
        GameRig r = new GameRig(null).title();
        // The test writes into the arrays that raw returns and then calls the private
        // shiftEntries, so it relies on them being the screen's own arrays.
        boolean[] visible = (boolean[]) r.raw("popupActive");
        int[] rows = (int[]) r.raw("popupOffset");
        String[] texts = (String[]) r.raw("popupText");
        for (int i = 0; i < 3; i++) {
            visible[i] = true;
            // Three popups start at rows -14, -8 and -2 with the texts x2, x3 and x4.
            rows[i] = -14 + 6 * i;
            texts[i] = "x" + (i + 2);
        }
        Method shift = GameScreen.class.getDeclaredMethod("shiftEntries", int.class);
        shift.setAccessible(true);
        // After one shift with 0, x3 sits in slot 0, slot 1 is off, and the rows -8 and -2 have
        // each risen 3 pixels, to -11 and -5.
        shift.invoke(r.gameScreen(), 0);
        assertEquals("x3", texts[0]);
        assertFalse(visible[1]);
        assertArrayEquals(new int[] {-11, -5}, new int[] {rows[0], rows[2]});
    }

    @Test
    public void pauseOptionsCursorWrapsTogglesFlipBackAndVolumeStepsDownThenWrapsTo100() throws Exception {
        GameRig r = new GameRig("<CS/1><SV/80>").ring();
        r.start(1);
        // Options in the pause menu opens with its cursor on row 0, so UP wraps to row 3,
        // vibration, which one FIRE turns off and the next turns on.
        r.press(PAUSE, 1).press(GameRig.RIGHT, 9).press(FIRE, 1);
        r.press(GameRig.UP, 1).press(FIRE, 1);
        r.option(3, 20, "VF", 0);
        r.press(FIRE, 1);
        r.option(3, 19, "VF", 1);
        r.press(GameRig.UP, 1).press(FIRE, 1);
        // Volume starts from the saved 80 and drops by 40 per press, to 40 and then 0, and the
        // next step would go below zero, so it wraps to 100.
        r.option(2, 23, "SV", 40);
        r.press(FIRE, 1);
        r.option(2, 23, "SV", 0);
        r.press(FIRE, 1);
        r.option(2, 21, "SV", 100);
        // Two DOWN moves from row 2 pass row 3 and wrap to row 0, the music toggle.
        r.press(GameRig.DOWN, 1).press(GameRig.DOWN, 1).press(FIRE, 1);
        r.option(0, 20, "BF", 0);
        r.press(BACK, 1);
        // BACK returns to the pause menu with its cursor still on Options, image 8.
        assertTrue("back on the pause menu's Options", r.labelled(2, 3) && r.shows(8, 64, 132));
    }

    @Test
    public void pauseMenuExitStopsTheGameAtOnce() throws Exception {
        GameRig r = new GameRig("<CS/1>").ring();
        r.start(1);
        // LEFT from the first pause entry wraps to Exit (image 17), and FIRE on it stops the game
        // with no confirmation.
        r.press(PAUSE, 1).press(GameRig.LEFT, 9);
        assertTrue(r.shows(17, 64, 132));
        assertEquals(0x003B83, r.painted());
        r.press(FIRE, 0);
        assertEquals("stopped", 0, r.painted());
    }

    /** The finish screen's purple panel with image 124. */
    private static boolean finish(GameRig r) throws Exception {
        return r.labelled(6, 7) && r.rgb(2, 100) == 0x500047 && r.shows(124, 60, 113);
    }

    @Test
    public void crashEndsTheRaceAndRetryStartsItAgain() throws Exception {
        GameRig r = new GameRig("<CS/1>").ring();
        r.start(0);
        // Lane 3 of level 0 has a crash block at column 28.
        r.drive(1, 300, () -> r.labelled(6, 7));
        assertTrue(finish(r));
        // FIRE retries the level: the clock is back at 3:00.00, coins are 0, the car is back in
        // lane 2, and the race still reaches the boss.
        r.press(FIRE, 0).until(5, 0, 60);
        assertEquals(30000, r.clock());
        assertEquals(0, r.number(4, 96, 211, 219));
        assertTrue("back in lane 2", r.shows(109, 38, 138));
        r.drive(0, 600, r::bossBar);
    }

    @Test
    public void timeUpEndsTheRaceAndQuitGoesToTheTitle() throws Exception {
        GameRig r = new GameRig("<CS/1>").ring();
        r.start(0);
        // In lane 0 the first boss is never hit, and every shot at the lane is shot down.
        r.drive(-2, 2500, () -> r.labelled(6, 7));
        assertTrue(finish(r));
        assertEquals(0, r.clock());
        assertFalse("the boss left", r.bossBar());
        // BACK on the finish screen goes to the title, not to the level ring.
        r.press(BACK, 0).until(2, 0, 1000);
    }

    /** Runs to the results table; returns {points, pickups, pickup points, time, time points, total}. */
    private static int[] results(GameRig r) throws Exception {
        // FIRE moves on from the end of the race to the results table, which passes the same (4,
        // 0) label check and is waited for.
        r.drive(0, 2500, () -> r.labelled(4, 0)).press(FIRE, 0).until(4, 0, 100);
        // x8 holds the eight digit x positions that four of the rows share.
        int[] x8 = GameRig.xs(140, 8, 12);
        return new int[] {r.number(79, 36, x8), r.number(95, 36, 54, 65), r.number(95, 36, x8),
            r.number(111, 36, 54, 66, 82, 94, 110, 122), r.number(111, 36, x8), r.number(127, 36, x8)};
    }

    @Test
    public void resultsScoreIsSavedWithItsTimeAndUnlockTheNextLevel() throws Exception {
        GameRig r = new GameRig(null).ring();
        r.start(0);
        int[] t = results(r);
        // The time readout is m ss cc digits, converted here into hundredths: 10543 gives 1 * 6000
        // + 5 * 100 + 43 = 6543.
        int time = t[3] / 10000 * 6000 + t[3] / 100 % 100 * 100 + t[3] % 100;
        assertTrue(t[0] >= 10000 && t[1] > 0 && time > 0);
        // Each pickup is worth 50 points.
        assertEquals(t[1] * 50, t[2]);
        // Time points are the time in tenths of a second, times 10: 10543 gives (600 + 50 + 4) *
        // 10 = 6540.
        assertEquals((t[3] / 10000 * 600 + t[3] / 100 % 100 * 10 + t[3] % 100 / 10) * 10, t[4]);
        assertEquals(t[0] + t[2] + t[4], t[5]);
        r.press(FIRE, 0).until(2, 3, 1000);
        // Leaving the results saves the total as S0 and the time in hundredths as T0, and CS goes
        // from unset to 1.
        assertEquals(t[5], GameRig.saved("S0"));
        assertEquals(time, GameRig.saved("T0"));
        assertEquals(1, GameRig.saved("CS"));
    }

    @Test
    public void aLowerScoreKeepsTheBestAndTheUnlockAndAllRecordsAreWrittenBack() throws Exception {
        // The stored S1 of 99999999 is higher than any result, and CS 5 is already above the level
        // played.
        GameRig r = new GameRig("<CS/5><S1/99999999><T1/1><S4/777><T4/888>").ring();
        r.start(1);
        results(r);
        r.press(FIRE, 0).until(2, 3, 1000);
        assertEquals(99999999, GameRig.saved("S1"));
        assertEquals(1, GameRig.saved("T1"));
        assertEquals(5, GameRig.saved("CS"));
        // Every other level's record is written back unchanged, with 0 for the levels that had
        // none.
        for (int i = 0; i < 8; i++) {
            if (i == 1) {
                continue;
            }
            assertEquals(i == 4 ? 777 : 0, GameRig.saved("S" + i));
            assertEquals(i == 4 ? 888 : 0, GameRig.saved("T" + i));
        }
    }

    @Test
    public void theLastLevelEndsWithTheEndingThenTheTitle() throws Exception {
        GameRig r = new GameRig("<CS/7>").ring();
        r.start(7);
        int total = results(r)[5];
        // After the last level's results, FIRE leads to the ending (7, 0) instead of the ring, CS
        // stays at 7, and PAUSE leaves the ending for the title.
        r.press(FIRE, 0).until(7, 0, 600);
        assertTrue("the closing line", r.count(0xFFD200, 0, 205, 240, 25) > 20);
        assertEquals(7, GameRig.saved("CS"));
        assertEquals(total, GameRig.saved("S7"));
        r.press(PAUSE, 0).until(2, 0, 1000);
    }
}
