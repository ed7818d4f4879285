/*
 * Presses and releases each key BaseCanvas handles on a GameCanvas and checks that only that key's
 * bit of keyMask changes: keypad digits by character, -6 and -7 directly, and the arrows and fire
 * through the key codes the canvas gives for those game actions.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** BaseCanvas's key bits, which every screen of the game reads. */
public class CanvasKeysTest {
    @Test
    public void keysSetAndClearTheirOwnBits() throws Exception {
        GameRig.freshDevice();
        GameCanvas canvas = new GameCanvas();
        int[][] keyAndBit = {
            {'2', 0x1}, {'4', 0x2}, {'8', 0x4}, {'6', 0x8}, {'5', 0x10}, {-6, 0x20}, {-7, 0x40},
            {canvas.getKeyCode(Canvas.UP), 0x1}, {canvas.getKeyCode(Canvas.LEFT), 0x2},
            {canvas.getKeyCode(Canvas.DOWN), 0x4}, {canvas.getKeyCode(Canvas.RIGHT), 0x8},
            {canvas.getKeyCode(Canvas.FIRE), 0x10},
        };
        for (int[] kb : keyAndBit) {
            // Bit 0x80 belongs to no key, so a press that replaced the mask instead of or-ing into
            // it would lose it.
            BaseCanvas.keyMask = 0x80;
            canvas.keyPressed(kb[0]);
            assertEquals("key " + kb[0], 0x80 | kb[1], BaseCanvas.keyMask);
            canvas.keyPressed('1');
            assertEquals("key 1 sets nothing", 0x80 | kb[1], BaseCanvas.keyMask);
            // All seven key bits are set, so a release must clear just one: for 0x4, 0x7F becomes
            // 0x7B.
            BaseCanvas.keyMask = 0x7F;
            canvas.keyReleased(kb[0]);
            assertEquals("release of " + kb[0], 0x7F & ~kb[1], BaseCanvas.keyMask);
        }
        BaseCanvas.keyMask = 0;
    }
}
