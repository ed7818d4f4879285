/*
 * Drives the title, the main menu list and each page it opens by pressing keys and checking
 * pixels, drawn images and saved settings on the screen that results. Every test builds its own
 * rig from a settings text, or null for none, and walks the list by relative key presses from
 * entry 0. The cursor never stops on entry 2, so moves skip from 1 to 3 in both directions, and a
 * move past either end wraps around.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** The title, the main list and its pages, driven by keys through GameCanvas. */
public class MenuPagesTest {
    /**
     * Short aliases keep the long key sequences readable; BACK is the right soft key, and every
     * page here treats it as a return to the list.
     */
    private static final int L = GameRig.LEFT, R = GameRig.RIGHT, FIRE = GameRig.FIRE, BACK = GameRig.RSOFT;

    @After
    public void release() {
        // Runs after every test so that the next rig starts from released game state.
        GameRig.release();
    }

    /** The main list's entry images: 5 + entry, centred at (120, 200). */
    private static boolean entry(GameRig r, int entry) {
        // Each list entry draws its own image id, so finding that image at a fixed spot tells
        // which entry the cursor is on: entry 3 shows image 8.
        return r.shows(5 + entry, 64, 192);
    }

    @Test
    public void titleLeadsToTheMainListWhoseEntriesOpenTheirPages() throws Exception {
        GameRig r = new GameRig(null).title();
        assertTrue(r.labelled(2, 0));
        // FIRE on the title opens the list on entry 0, and BACK from the list goes back to the
        // title.
        r.press(FIRE, 1);
        assertTrue(r.labelled(2, 3) && entry(r, 0));
        r.press(BACK, 1);
        assertTrue("back to the title", r.labelled(2, 0));
        r.press(FIRE, 1).press(R, 9);
        assertTrue(entry(r, 1));
        r.press(FIRE, 1);
        assertTrue("records", r.labelled(0, 3) && r.rgb(2, 72) == 0x500047);
        r.press(BACK, 1).press(R, 9);
        // From entry 1, one right move lands on 3.
        assertTrue("entry 2 is skipped", entry(r, 3));
        r.press(FIRE, 1);
        assertTrue("options", r.labelled(2, 3) && r.rgb(2, 95) == 0x003B83);
        r.press(BACK, 1).press(R, 9).press(FIRE, 1);
        assertTrue("help", r.labelled(0, 3) && r.rgb(20, 60) == 0x180048);
        r.press(BACK, 1);
        assertTrue(entry(r, 4));
        r.press(R, 9).press(FIRE, 1);
        assertTrue("about", r.labelled(0, 3) && r.rgb(20, 60) == 0x180048);
        r.press(BACK, 1);
        assertTrue(entry(r, 5));
        r.press(R, 9).press(FIRE, 1);
        // The exit page passes the same labelled check as the options page, so the two are told
        // apart by where the band colour starts: it is at row 105 but not at row 95.
        assertTrue("exit", r.labelled(2, 3) && r.rgb(2, 105) == 0x003B83 && r.rgb(2, 95) != 0x003B83);
        r.press(BACK, 1);
        assertTrue(entry(r, 6));
        r.press(R, 9);
        // After entry 6 the cursor wraps to 0, and Start then opens the level ring, which is
        // waited for over up to 1000 frames.
        assertTrue("wraps to Start", entry(r, 0));
        r.press(FIRE, 1).until(2, 3, 1000);
        assertEquals("the level ring's red frame", 0xE6001C, r.rgb(3, 200));
    }

    @Test
    public void cursorGoingLeftWrapsAndSkipsEntry2() throws Exception {
        GameRig r = new GameRig(null).menu();
        // Starting on entry 0, each left move goes back one entry: 0 wraps to 6, then 5, 4 and 3,
        // then 2 is skipped so 3 goes to 1, then 0, and 0 wraps to 6 again.
        for (int e : new int[] {6, 5, 4, 3, 1, 0, 6}) {
            r.press(L, 9);
            assertTrue("entry " + e, entry(r, e));
        }
    }

    @Test
    public void recordsShowSavedBestTimesScoresAndTotals() throws Exception {
        // Best times are kept in hundredths and shown as m ss cc digits: T0 6543 plus T1 12 is
        // 6555 hundredths, 1:05.55, read as 10555; the scores 1200 + 300 + 5 give 1505; and level
        // 0 alone shows 10543.
        GameRig r = new GameRig("<CS/2><S0/1200><T0/6543><S1/300><T1/12><S7/5>").menu();
        r.press(R, 9).press(FIRE, 1);
        assertEquals("total time", 10555, r.number(99, 36, 75, 87, 103, 115, 131, 143));
        assertEquals("total score", 1505, r.number(141, 36, GameRig.xs(66, 8, 12)));
        r.press(R, 13);
        assertTrue("level 0, unlocked", r.shows(37, 154, 85) && r.shows(48, 98, 100));
        assertEquals(10543, r.number(125, 36, 75, 87, 103, 115, 131, 143));
        assertEquals(1200, r.number(141, 36, GameRig.xs(66, 8, 12)));
        // Left from level 0 returns to the totals page, and a second left wraps to level 7, so the
        // totals page and the levels form one ring.
        r.press(L, 13).press(L, 13);
        // Level 7 draws 44 and 56 where level 0 drew 37 and 48, and the assertion messages tie
        // these images to the level and its lock.
        assertTrue("level 7, locked", r.shows(44, 154, 85) && r.shows(56, 98, 100));
        assertEquals(5, r.number(141, 36, GameRig.xs(66, 8, 12)));
        r.press(BACK, 1);
        assertTrue(entry(r, 1));
    }

    @Test
    public void optionsToggleMusicEffectsVolumeVibrationAndSaveThem() throws Exception {
        GameRig r = new GameRig(null).menu();
        // Two right moves from Start reach entry 3, the options page, with its cursor on row 0.
        r.press(R, 9).press(R, 9).press(FIRE, 1);
        // The expected values trace each toggle: music (BF) starts on and one FIRE turns it off,
        // effects (SF) go off the same way, and vibration (VF) ends off.
        r.option(0, 19, "BF", 1);
        r.press(FIRE, 1);
        r.option(0, 20, "BF", 0);
        r.press(GameRig.DOWN, 1).press(FIRE, 1);
        r.option(1, 20, "SF", 0);
        r.press(GameRig.DOWN, 1).press(FIRE, 1);
        // Volume (SV) starts at 100 and each FIRE lowers it by 40 until a step would go below
        // zero, so the values run 60, 20, then back to 100.
        r.option(2, 22, "SV", 60);
        r.press(FIRE, 1);
        r.option(2, 23, "SV", 20);
        r.press(FIRE, 1);
        r.option(2, 21, "SV", 100);
        r.press(GameRig.DOWN, 1).press(FIRE, 1);
        r.option(3, 20, "VF", 0);
        // The option reaches SoundManager as soon as it changes, not only when the page closes.
        assertFalse(SoundManager.getInstance().isVibrationEnabled());
        r.press(BACK, 1);
        // Closing the page leaves the cursor on the entry that opened it.
        assertTrue(entry(r, 3));
    }

    @Test
    public void helpScrollsAndAboutFitsItsPage() throws Exception {
        GameRig r = new GameRig(null).menu();
        // Both scroll arrows are drawn in the text colour at row 217, the down arrow at x 112 and
        // the up arrow at x 128, so a text-coloured pixel at either spot means that arrow is
        // shown.
        int text = 0xA4B9D7, up = 128, down = 112;
        // Three left moves from entry 0 land on 4 (6, 5, 4), the help page.
        r.press(L, 9).press(L, 9).press(L, 9).press(FIRE, 1);
        assertTrue("help text", r.count(text, 20, 50, 200, 160) > 100);
        assertTrue(r.rgb(down, 217) == text && r.rgb(up, 217) != text);
        // The text band is copied before scrolling, so the later comparison can show that the text
        // itself moved and not just the arrows.
        Image top = Image.createImage(r.screen, 0, 90, 240, 160, 0);
        // Holding DOWN for 200 frames reaches the end, where only the up arrow is left.
        r.down(GameRig.DOWN);
        r.frames(200);
        r.up(GameRig.DOWN);
        r.frame();
        assertTrue("scrolled to the end", r.rgb(down, 217) != text && r.rgb(up, 217) == text);
        int[] a = new int[240 * 160], b = new int[240 * 160];
        top.getRGB(a, 0, 240, 0, 0, 240, 160);
        r.screen.getRGB(b, 0, 240, 0, 90, 240, 160);
        assertFalse("the text moved", java.util.Arrays.equals(a, b));
        r.down(GameRig.UP);
        r.frames(200);
        r.up(GameRig.UP);
        r.frame();
        assertTrue("back at the top", r.rgb(down, 217) == text && r.rgb(up, 217) != text);
        // From help, one right move reaches 5, the about page, whose text is short enough that
        // pressing DOWN shows neither arrow.
        r.press(BACK, 1).press(R, 9).press(FIRE, 1);
        assertTrue("about text", r.count(text, 20, 50, 200, 160) > 50);
        r.press(GameRig.DOWN, 1);
        assertTrue("no arrows", r.rgb(down, 217) != text && r.rgb(up, 217) != text);
        r.press(BACK, 1);
        assertTrue(entry(r, 5));
    }

    @Test
    public void exitAsksForConfirmation() throws Exception {
        GameRig r = new GameRig(null).menu();
        r.press(L, 9).press(FIRE, 1);
        // The confirmation opens on No (image 25), so a single FIRE returns to the list instead of
        // quitting.
        assertTrue("No first", r.shows(25, 88, 132));
        r.press(FIRE, 1);
        assertTrue("No goes back", r.labelled(2, 3) && entry(r, 6));
        // Opening the page again and moving right selects Yes (image 24); until it is confirmed
        // the screen still paints the band colour.
        r.press(FIRE, 1).press(R, 13);
        assertTrue("Yes", r.shows(24, 88, 132));
        assertEquals(0x003B83, r.painted());
        r.press(FIRE, 1);
        // Confirming Yes stops the game, so nothing is painted afterwards.
        assertEquals("stopped", 0, r.painted());
    }
}
