/*
 * Runs a two-question start-up prompt as a state machine that moves one step per updateState call:
 * it loads the images one per call, asks whether to enable sounds, asks MIDI or MP3, then shows an
 * image for about twenty calls. updateState returns 1 or 2 on the call that answers the first
 * question, 3 once the wait is over and 0 otherwise, while paint draws what the current state
 * shows. initialize must be called before the first updateState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundMenu {
    /**
     * The prompt strings are static and shared by all instances; askFormatQuestion overwrites them
     * and nothing in this class sets them back.
     */
    public static String leftAnswer = "Yes";
    public static String rightAnswer = "No";
    public static String question = "Enable Sounds?";
    private Image[] images;
    private String[] imagePaths = {"/standard/cp.png"};
    private int loadIndex;
    private int elapsed;
    /**
     * 0 start, 1 loading images, 2 first question, 4 waiting after the second answer, 5 second
     * question; state 3 does nothing.
     */
    private int state;
    private int[] frameIndexes = new int[1];

    public void askFormatQuestion() {
        question = "MIDI or MP3?";
        leftAnswer = "MIDI";
        rightAnswer = "MP3";
    }

    protected final int updateState(int keys) {
        int leftSoftKey = keys & 0x20;
        int fireKey = keys & 0x10;
        int rightSoftKey = keys & 0x40;
        int result = 0;
        switch (this.state) {
            case 0:
                loadIndex = 0;
                this.state = 1;
                elapsed = 0;
                break;
            case 1:
                // One image per call, so loading spreads over as many calls as there are paths; a
                // failed load leaves that entry null and still moves on.
                if (loadIndex < images.length) {
                    try {
                        images[loadIndex] = Image.createImage(imagePaths[loadIndex]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loadIndex++;
                    break;
                }
                this.state = 2;
                break;
            case 2:
                System.out.println(question);
                // Left soft key or fire answers yes (result 1), right soft key answers no (result
                // 2); with no key the question stays and 0 is returned. Both answers go on to the
                // format question.
                if (leftSoftKey == 0 && fireKey == 0) {
                    if (rightSoftKey != 0) {
                        this.state = 5;
                        result = 2;
                    }
                    break;
                }
                this.state = 5;
                result = 1;
                break;
            case 3:
                break;
            case 4:
                // Each call adds 100, so result 3 first comes on the 21st call in this state, when
                // elapsed reaches 2100, and is returned on every later call.
                elapsed += 100;
                if (elapsed > 2000) {
                    result = 3;
                    break;
                }
                // falls through: the second question stays active while waiting
            case 5:
                askFormatQuestion();
                if (leftSoftKey != 0 || fireKey != 0) {
                    this.state = 4;
                }
                // Choosing MP3 appends a folder suffix built from the current sounds folder
                // through ResourceLoader; MIDI leaves the folder as it is.
                if (rightSoftKey != 0) {
                    this.state = 4;
                    ResourceLoader.appendToSoundsFolder("/" + ResourceLoader.soundsFolder + "_mp3");
                }
                break;
            default:
                break;
        }
        return result;
    }

    protected final void initialize() {
        state = 0;
        images = new Image[imagePaths.length];
    }

    protected final void paint(Graphics graphics, int width, int height) {
        switch (state) {
            case 2:
            case 5:
                // States 2 and 5 add the two soft-key answers in the bottom corners, then share
                // the state-1 drawing below.
                graphics.setColor(0x000000);
                graphics.drawString(leftAnswer, 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(rightAnswer, width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
                // falls through to draw the prompt and the note icon
            case 1:
                {
                    graphics.setColor(0x000000);
                    graphics.drawString(question, width / 2, height / 2 + 20, Graphics.TOP | Graphics.HCENTER);
                    // Centres a 64-pixel tile horizontally and puts it 48 pixels above the middle,
                    // so on a 240 by 240 screen it spans y 72 to 136 and the question at y 140
                    // sits just under it.
                    int left = (width >> 1) - 32;
                    int top = (height >> 1) - 48;
                    graphics.setColor(5263440);
                    graphics.fillRoundRect(left - 1, top - 1, 66, 66, 16, 16);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRoundRect(left, top, 64, 64, 16, 16);
                    graphics.setColor(22708);
                    graphics.fillRoundRect(left + 2, top + 2, 60, 60, 16, 16);
                    graphics.setColor(5263440);
                    // The note is drawn twice, first in the outline colour 2 pixels right and
                    // down, then in white at the original place, so the dark copy shows as a
                    // shadow.
                    top += 2;
                    graphics.fillArc(left + 12, top + 36, 16, 16, 0, 360);
                    graphics.fillArc(left + 36, top + 32, 16, 16, 0, 360);
                    graphics.drawLine(left + 12 + 8, top + 36 + 8, left + 12 + 16, top + 36 + 8);
                    graphics.drawLine(left + 36 + 8, top + 32 + 8, left + 36 + 16, top + 32 + 8);
                    graphics.fillRect(left + 24, top + 12, 4, 34);
                    graphics.fillRect(left + 24, top + 12, 24, 4);
                    graphics.fillRect(left + 48, top + 12, 4, 26);
                    graphics.setColor(0xFFFFFF);
                    left -= 2;
                    top -= 2;
                    graphics.fillArc(left + 12, top + 36, 16, 16, 0, 360);
                    graphics.fillArc(left + 36, top + 32, 16, 16, 0, 360);
                    graphics.fillRect(left + 24, top + 12, 4, 34);
                    graphics.fillRect(left + 24, top + 12, 24, 4);
                    graphics.fillRect(left + 48, top + 12, 4, 26);
                    break;
                }
            case 4:
                // elapsed / 2000 is 0 here, so the first frameIndexes entry picks the image;
                // nothing is drawn once elapsed reaches 2000.
                if (elapsed < 2000) {
                    graphics.drawImage(images[frameIndexes[elapsed / 2000]], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same drawing as paint but with caller-supplied text and mode: mode 2 adds soft-key labels
     * and mode 1 does not, while mode 4 still reads this object's images and elapsed.
     */
    protected final void paintPrompt(Graphics graphics, int width, int height, String prompt, String leftLabel, String rightLabel, int mode) {
        switch (mode) {
            case 2:
                graphics.setColor(0x000000);
                graphics.drawString(leftLabel, 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(rightLabel, width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
                // falls through to draw the prompt and the note icon
            case 1:
                {
                    graphics.setColor(0x000000);
                    graphics.drawString(prompt, width / 2, height / 2 + 20, Graphics.TOP | Graphics.HCENTER);
                    int left = (width >> 1) - 32;
                    int top = (height >> 1) - 48;
                    graphics.setColor(5263440);
                    graphics.fillRoundRect(left - 1, top - 1, 66, 66, 16, 16);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRoundRect(left, top, 64, 64, 16, 16);
                    graphics.setColor(22708);
                    graphics.fillRoundRect(left + 2, top + 2, 60, 60, 16, 16);
                    graphics.setColor(5263440);
                    top += 2;
                    graphics.fillArc(left + 12, top + 36, 16, 16, 0, 360);
                    graphics.fillArc(left + 36, top + 32, 16, 16, 0, 360);
                    graphics.drawLine(left + 12 + 8, top + 36 + 8, left + 12 + 16, top + 36 + 8);
                    graphics.drawLine(left + 36 + 8, top + 32 + 8, left + 36 + 16, top + 32 + 8);
                    graphics.fillRect(left + 24, top + 12, 4, 34);
                    graphics.fillRect(left + 24, top + 12, 24, 4);
                    graphics.fillRect(left + 48, top + 12, 4, 26);
                    graphics.setColor(0xFFFFFF);
                    left -= 2;
                    top -= 2;
                    graphics.fillArc(left + 12, top + 36, 16, 16, 0, 360);
                    graphics.fillArc(left + 36, top + 32, 16, 16, 0, 360);
                    graphics.fillRect(left + 24, top + 12, 4, 34);
                    graphics.fillRect(left + 24, top + 12, 24, 4);
                    graphics.fillRect(left + 48, top + 12, 4, 26);
                    break;
                }
            case 4:
                if (elapsed < 2000) {
                    graphics.drawImage(images[frameIndexes[elapsed / 2000]], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the images and paths; since initialize reads imagePaths.length, SoundMenuScreen
     * discards the instance after this instead of reusing it.
     */
    protected final void releaseImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        images = null;
        imagePaths = null;
    }
}
