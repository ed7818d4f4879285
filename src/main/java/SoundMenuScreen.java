/*
 * Static front for one SoundMenu: updateSoundMenu creates it lazily on first use, and on result 3
 * releases and drops it, so paintSoundMenu then draws nothing and a later update starts the prompt
 * over. setScreenSize must be called before painting, since the sizes default to 0.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class SoundMenuScreen {
    private static int screenWidth;
    private static int screenHeight;
    private static Font font;
    private static SoundMenu soundMenu;

    public static int updateSoundMenu(int keys) {
        if (soundMenu == null) {
            SoundMenuScreen.soundMenu = new SoundMenu();
            soundMenu.initialize();
            SoundMenuScreen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            SoundMenuScreen.font.getHeight();
        }
        int result = SoundMenuScreen.soundMenu.updateState(keys);
        if (result == 3) {
            SoundMenuScreen.soundMenu.releaseImages();
            SoundMenuScreen.soundMenu = null;
        }
        return result;
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static void paintSoundMenu(Graphics graphics) {
        if (SoundMenuScreen.soundMenu != null) {
            graphics.setFont(SoundMenuScreen.font);
            graphics.setColor(0xFFFFFF);
            // Clears the whole screen to white before the menu draws its black text.
            graphics.fillRect(0, 0, SoundMenuScreen.screenWidth, SoundMenuScreen.screenHeight);
            SoundMenuScreen.soundMenu.paint(graphics, SoundMenuScreen.screenWidth, SoundMenuScreen.screenHeight);
        }
    }
}
