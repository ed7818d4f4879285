/*
 * Starts the MIDlet the way a device does, through MicroEmulator's MIDlet bridge, and checks the
 * sound prompt it shows first. The setup waits for the display to hold the game canvas and for the
 * prompt to be drawn, which it detects by rendering a frame into an image and sampling pixels.
 * Keys go straight to the canvas's keyPressed and keyReleased with real sleeps in between, so the
 * canvas's own thread sees them across its frames. The teardown asks the canvas to stop, waits
 * until the sound and settings singletons are gone, and resets the device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet as a device starts it: its own constructor, thread (BaseCanvas.run) and frames. */
public class MidletStartTest {
    private MainMidlet midlet;
    private BaseCanvas canvas;

    @Before
    public void start() throws Exception {
        // A fresh device comes first, so no settings left by an earlier test can change which
        // prompt appears.
        GameRig.freshDevice();
        midlet = new MainMidlet();
        // The display and the first frames come from the MIDlet's own thread, so both are polled
        // for rather than read right after startApp.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (BaseCanvas) Display.getDisplay(midlet).getCurrent();
        waitFor(this::promptShown);
    }

    @After
    public void stop() throws Exception {
        // Waiting for both singletons to become null confirms that the stop has finished before
        // the device is reset for the next test.
        canvas.requestStop();
        waitFor(() -> SoundManager.getInstance() == null && SettingsStore.getInstance() == null);
        GameRig.freshDevice();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, which is about five seconds, then asserts once more,
        // so a condition that never holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The prompt's note icon (blue 0x0058B4) on white, and the soft-key answers drawn in black. */
    private boolean promptShown() {
        int w = GameCanvas.width, h = GameCanvas.height;
        // A width of 0 means the canvas does not know its size yet, and no image can be made for
        // it.
        if (w == 0) {
            return false;
        }
        Image image = Image.createImage(w, h);
        // The frame is drawn into a separate image, so the sample does not depend on what the
        // display last showed.
        canvas.renderFrame(image.getGraphics());
        int[] px = new int[w * 16];
        // Only the bottom 16 rows are read, where the soft-key answers sit; a black pixel in the
        // left quarter counts as the left answer and one in the right quarter as the right answer.
        image.getRGB(px, 0, w, 0, h - 16, w, 16);
        boolean left = false, right = false;
        for (int i = 0; i < px.length; i++) {
            left |= (px[i] & 0xFFFFFF) == 0 && i % w < w / 4;
            right |= (px[i] & 0xFFFFFF) == 0 && i % w > w * 3 / 4;
        }
        // A single pixel 22 left of centre and 40 above it is sampled for the icon colour.
        image.getRGB(px, 0, 1, (w >> 1) - 22, (h >> 1) - 40, 1, 1);
        return left && right && (px[0] & 0xFFFFFF) == 0x0058B4;
    }

    private void hold(int keyCode, int millis) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        // The 250 ms pause after the release lets the canvas run frames with the key up, so two
        // holds in a row count as two presses.
        Thread.sleep(250);
    }

    @Test
    public void startsIntoTheSoundPromptAndNoTurnsSoundOff() throws Exception {
        assertNotNull(ResourceLoader.getInstance());
        assertNotNull(TextRenderer.getInstance());
        assertEquals("Enable Sounds?", SoundMenu.question);
        assertEquals("Yes", SoundMenu.leftAnswer);
        assertEquals("No", SoundMenu.rightAnswer);
        assertTrue(SoundManager.getInstance().isMusicEnabled());

        // Holding key -7 answers the first question in the way that turns music and effects off,
        // and both are saved as 0 straight away.
        hold(-7, 300);
        // The next question appears on a later frame, so it is waited for.
        waitFor(() -> "MIDI or MP3?".equals(SoundMenu.question));
        assertFalse(SoundManager.getInstance().isMusicEnabled());
        assertFalse(SoundManager.getInstance().isSfxEnabled());
        assertEquals(0, SettingsStore.getInstance().readInt("BF", 1));
        assertEquals(0, SettingsStore.getInstance().readInt("SF", 1));
    }

    /** keysPressed = keysDown & ~keysPrevious: a key held over many frames is one press. */
    @Test
    public void aHeldKeyIsPressedOnce() throws Exception {
        // Held for about eight frames: the first answer takes it; the second question, asked on
        // the next frame, must not, or it would pick the MP3 folder.
        hold(-7, 800);
        // hold has already slept, so no wait is needed before checking.
        assertEquals("MIDI or MP3?", SoundMenu.question);
        assertEquals("sounds", ResourceLoader.soundsFolder);
        hold(-7, 300);
        // A new hold is a new press, and it picks the MP3 folder.
        waitFor(() -> "sounds/sounds_mp3".equals(ResourceLoader.soundsFolder));
    }
}
