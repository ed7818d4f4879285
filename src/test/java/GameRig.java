import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The game on MicroEmulator's 240x320 device, stepped one frame at a time as BaseCanvas.run
 * steps it, without that thread's 10 fps wait. Each rig starts from a fresh RMS store, optionally
 * holding a saved settings text, and from the statics a new MIDlet process has.
 */
final class GameRig {
    static final int UP = 0x1, LEFT = 0x2, DOWN = 0x4, RIGHT = 0x8, FIRE = 0x10, LSOFT = 0x20, RSOFT = 0x40;
    private static final int[] CODES = {'2', '4', '8', '6', '5', -6, -7};
    private static Common emulator;

    final GameCanvas canvas;
    final Image screen;
    final Graphics g;

    /** Sets up the device once; then a fresh RMS store and the statics of a new process. */
    static void freshDevice() throws Exception {
        release();
        if (emulator == null) {
            new Headless();
            emulator = (Common) MIDletBridge.getMicroEmulator();
            emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
                    "--resizableDevice", "240", "320")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        MIDletBridge.setThreadMIDletContext(null);
        BaseCanvas.keyMask = BaseCanvas.keysDown = BaseCanvas.keysPressed = BaseCanvas.keysPrevious = 0;
        BaseCanvas.frameDelay = 100;
        BaseCanvas.setLabels(null, null);
        SoundMenu.question = "Enable Sounds?";
        SoundMenu.leftAnswer = "Yes";
        SoundMenu.rightAnswer = "No";
        ResourceLoader.imagesFolder = "images";
        ResourceLoader.stringsFolder = "strings";
        ResourceLoader.soundsFolder = "sounds";
        FentaRel.getJar.getAssetsJ2MELoader = true;
        Field menu = SoundMenuScreen.class.getDeclaredField("soundMenu");
        menu.setAccessible(true);
        menu.set(null, null);
    }

    /** Shuts down what a game left, as BaseCanvas.run does on a stop request. */
    static void release() {
        if (SoundManager.getInstance() != null) {
            SoundManager.destroy();
        }
        if (TextRenderer.getInstance() != null) {
            TextRenderer.release();
        }
        ResourceLoader.release();
        SettingsStore.close();
        FentaRel.getJar.getAssetsJ2MELoader = false;
    }

    /** The game up to the sound prompt, with saved settings text such as "<CS/7>" (or null). */
    GameRig(String saved) throws Exception {
        freshDevice();
        if (saved != null) {
            RecordStore rs = RecordStore.openRecordStore("record", true);
            rs.addRecord(saved.getBytes("UTF-8"), 0, saved.length());
            rs.closeRecordStore();
        }
        // MainMidlet's own constructor would start the 10 fps thread; only MIDlet's runs here.
        Constructor<?> c = sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(MainMidlet.class, MIDlet.class.getDeclaredConstructor());
        MainMidlet.instance = (MainMidlet) c.newInstance();
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        Display.getDisplay(MainMidlet.instance).setCurrent(canvas);
        for (int i = 0; i < 200 && canvas.getHeight() != 320; i++) {
            Thread.sleep(10);
        }
        // What BaseCanvas.run does before its loop.
        ((BaseCanvas) canvas).width = canvas.getWidth();
        ((BaseCanvas) canvas).height = canvas.getHeight();
        SettingsStore.init();
        ResourceLoader.init();
        TextRenderer.init();
        SoundManager.initialize();
        canvas.initialize();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        g = screen.getGraphics();
    }

    /** One frame as BaseCanvas.run runs it, then the paint. */
    GameRig frame() {
        BaseCanvas.keysDown = BaseCanvas.keyMask;
        BaseCanvas.keysPressed = BaseCanvas.keysDown & ~BaseCanvas.keysPrevious;
        BaseCanvas.keysPrevious = BaseCanvas.keysDown;
        SoundManager.getInstance().update();
        canvas.tick();
        canvas.renderFrame(g);
        return this;
    }

    GameRig frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
        return this;
    }

    void down(int bit) {
        canvas.keyPressed(CODES[Integer.numberOfTrailingZeros(bit)]);
    }

    void up(int bit) {
        canvas.keyReleased(CODES[Integer.numberOfTrailingZeros(bit)]);
    }

    /** A key held for one frame, then idle frames. */
    GameRig press(int bit, int idle) {
        down(bit);
        frame();
        up(bit);
        frames(idle);
        return this;
    }

    /** The two soft-key labels as BaseCanvas holds them. */
    static String[] labels() throws Exception {
        Field f = BaseCanvas.class.getDeclaredField("labels");
        f.setAccessible(true);
        return ((String[]) f.get(null)).clone();
    }

    /** True when the soft keys show the game's strings left and right (ids 0..7). */
    boolean labelled(int left, int right) throws Exception {
        ResourceLoader r = ResourceLoader.getInstance();
        return r.getString(left) != null && Arrays.equals(labels(), new String[] {r.getString(left), r.getString(right)});
    }

    /** Runs frames until the soft keys show left and right; fails after max frames. */
    GameRig until(int left, int right, int max) throws Exception {
        for (int i = 0; !labelled(left, right); i++) {
            if (i == max) {
                throw new AssertionError("no labels " + left + "/" + right + " but " + Arrays.toString(labels()));
            }
            frame();
        }
        return this;
    }

    /** Answers the sound prompt (Yes, MIDI) and runs the boot load and the title's slide-in. */
    GameRig title() throws Exception {
        frames(3);
        press(LSOFT, 1);
        press(FIRE, 0);
        return until(2, 0, 1000).frames(25);
    }

    /** The title, then the main list. */
    GameRig menu() throws Exception {
        return title().press(FIRE, 1);
    }

    /** Start on the main list, then the level-select ring once its resources are loaded. */
    GameRig ring() throws Exception {
        return menu().press(FIRE, 0).until(2, 3, 1000);
    }

    /** Turns the ring from level 0 to a level and picks it; true when the banner named it. */
    boolean start(int level) throws Exception {
        for (int i = 0; i < Math.min(level, 8 - level); i++) {
            press(level <= 4 ? DOWN : UP, 6);
        }
        return pick(level);
    }

    /** Fire on the ring, then frames until the race starts; true when the banner named level. */
    boolean pick(int level) throws Exception {
        press(FIRE, 0);
        boolean named = false;
        for (int i = 0; !labelled(5, 0); i++) {
            assertTrue("no race", i < 1500);
            frame();
            named |= shows(48 + level, 98, 130);
        }
        return named;
    }

    /** Moves lanes (negative up), then fires every third frame until done; fails after max frames. */
    GameRig drive(int lanes, int max, Check done) throws Exception {
        for (int i = 0; i < Math.abs(lanes); i++) {
            press(lanes < 0 ? UP : DOWN, 3);
        }
        for (int i = 0; !done.met(); i++) {
            assertTrue("race went on", i < max);
            if (i % 3 == 0) {
                down(FIRE);
            }
            frame();
            up(FIRE);
        }
        return frame();
    }

    interface Check {
        boolean met() throws Exception;
    }

    /** Colour of a pixel of the game's 240x240 screen, which the canvas centres. */
    int rgb(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y + 40, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** Pixels of a colour in a rectangle of the game's screen. */
    int count(int rgb, int x, int y, int w, int h) {
        int n = 0;
        for (int i = 0; i < w * h; i++) {
            n += rgb(x + i % w, y + i / w) == rgb ? 1 : 0;
        }
        return n;
    }

    /** The boss's health bar over the road: its black frame and grey or orange track. */
    boolean bossBar() {
        return rgb(40, 24) == 0 && (rgb(198, 26) == 0x626262 || rgb(198, 26) == 0xF65E00);
    }

    /** The loading screen's progress bar: its white frame. */
    boolean loading() {
        return rgb(40, 125) == 0xFFFFFF && rgb(200, 125) == 0xFFFFFF && rgb(120, 120) == 0xFFFFFF;
    }

    /** True when the game's image id is drawn with its top-left at (x, y): all its opaque pixels. */
    boolean shows(int id, int x, int y) {
        Image im = ResourceLoader.getInstance().getImage(id);
        int w = im.getWidth(), h = im.getHeight();
        int[] want = new int[w * h], got = new int[w * h];
        im.getRGB(want, 0, w, 0, 0, w, h);
        screen.getRGB(got, 0, w, x, y + 40, w, h);
        for (int i = 0; i < want.length; i++) {
            if (want[i] >>> 24 == 0xFF && ((want[i] ^ got[i]) & 0xFFFFFF) != 0) {
                return false;
            }
        }
        return true;
    }

    /** A number drawn as digit images (first = the image of 0) with tops at y, at these xs. */
    int number(int y, int first, int... xs) {
        int value = 0;
        for (int x : xs) {
            int digit = -1;
            for (int d = 0; d < 10; d++) {
                digit = shows(first + d, x, y) ? d : digit;
            }
            assertTrue("no digit at " + x + "," + y, digit >= 0);
            value = value * 10 + digit;
        }
        return value;
    }

    /** The xs of n digits from x, step px apart. */
    static int[] xs(int x, int n, int step) {
        int[] xs = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = x + i * step;
        }
        return xs;
    }

    /** The race clock at the screen's foot as minutes, seconds, hundredths: 30000 is 3:00.00. */
    int clock() {
        return number(202, 96, 168, 177, 192, 201, 216, 225);
    }

    /** What the canvas paints over black at the left of game row 105: the game's, until stopped. */
    int painted() {
        Image im = Image.createImage(240, 320);
        im.getGraphics().fillRect(0, 0, 240, 320);
        canvas.paint(im.getGraphics());
        int[] px = new int[1];
        im.getRGB(px, 0, 1, 2, 145, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** A field of the running GameScreen, read where nothing on screen shows it. */
    Object raw(String name) throws Exception {
        Field v = GameScreen.class.getDeclaredField(name);
        v.setAccessible(true);
        return v.get(gameScreen());
    }

    /** The GameScreen that GameCanvas created and drives. */
    GameScreen gameScreen() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("screen");
        f.setAccessible(true);
        return (GameScreen) f.get(canvas);
    }

    /** An options row's value icon (on 19, off 20, volume 100/60/other 21/22/23) and saved value. */
    void option(int row, int icon, String key, int value) throws Exception {
        assertTrue("row " + row + " icon " + icon, shows(icon, 180, 122 + 20 * row));
        assertEquals(key, value, saved(key));
    }

    /** The value the RMS record, as saved, holds for a label, or -1. The game's store stays open. */
    static int saved(String label) throws Exception {
        String text = new String(RecordStore.openRecordStore("record", false).getRecord(1), "UTF-8");
        int i = text.indexOf("<" + label + "/");
        return i < 0 ? -1 : Integer.parseInt(text.substring(i + label.length() + 2, text.indexOf('>', i)));
    }
}
