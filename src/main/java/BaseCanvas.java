/*
 * A base for a game canvas that runs a fixed-rate frame loop on its own thread. run() first
 * initializes the settings store, resource loader, text renderer and sound manager, then the
 * subclass through initialize(). Each pass of the loop waits out frameDelay, copies the key bits
 * that keyPressed and keyReleased keep in keyMask, calls tick(), and asks for a repaint. It then
 * waits until paint() clears repaintPending. After requestStop, run() releases those services in
 * reverse order and destroys the MIDlet. All key and label state is static, so every instance
 * shares it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas implements Runnable {
    /**
     * Starts true so that the first paint clears the screen to black and draws the labels.
     */
    public static boolean labelsChanged = true;
    /**
     * The minimum number of milliseconds between frame starts. At 100 the loop runs at most ten
     * ticks a second.
     */
    public static int frameDelay = 100;
    private static String[] labels = new String[2];
    private static Image[] images = new Image[2];
    private static int labelIndex;
    public int width;
    public int height;
    /**
     * A live bitmask written by key events on the UI thread: 0x1 up, 0x2 left, 0x4 down, 0x8
     * right, 0x10 fire, and 0x20 and 0x40 for key codes -6 and -7.
     */
    protected static int keyMask = 0;
    protected static int keysDown = 0;
    /**
     * Holds the bits newly set this frame. For example, keysPrevious 0x1 and keysDown 0x11 give
     * 0x10.
     */
    protected static int keysPressed = 0;
    protected static int keysPrevious = 0;
    private long frameStart;
    private long lastTime;
    /**
     * run() sets this before calling repaint() and spins until paint() clears it.
     */
    private boolean repaintPending = false;
    private boolean stopRequested;

    public BaseCanvas() {
        this.width = this.getWidth();
        this.height = this.getHeight();
    }

    /**
     * A null label leaves that side blank. The flag makes the next paint clear the background and
     * redraw both labels.
     */
    public static void setLabels(String leftLabel, String rightLabel) {
        BaseCanvas.labels[0] = leftLabel;
        BaseCanvas.labels[1] = rightLabel;
        BaseCanvas.labelIndex = 0;
        BaseCanvas.labelsChanged = true;
    }

    /**
     * The argument is a bit of the mask, such as 0x10, not a Canvas key code.
     */
    public static boolean isKeyDown(int keyCode) {
        return (BaseCanvas.keysDown & keyCode) != 0;
    }

    public static boolean isKeyPressed(int keyCode) {
        return (BaseCanvas.keysPressed & keyCode) != 0;
    }

    public abstract void initialize();

    public abstract void renderFrame(Graphics g);

    public abstract void tick();

    public final void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Number keys and the codes -6 and -7 map straight to bits. Any other code goes through its
     * game action, so arrow and fire keys set the same bits as 2, 4, 8, 6 and 5. A bit stays set
     * until the matching release.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: {
                BaseCanvas.keyMask |= 0x1;
                break;
            }
            case Canvas.KEY_NUM4: {
                BaseCanvas.keyMask |= 0x2;
                break;
            }
            case Canvas.KEY_NUM8: {
                BaseCanvas.keyMask |= 0x4;
                break;
            }
            case Canvas.KEY_NUM6: {
                BaseCanvas.keyMask |= 0x8;
                break;
            }
            case Canvas.KEY_NUM5: {
                BaseCanvas.keyMask |= 0x10;
                break;
            }
            case -6: {
                BaseCanvas.keyMask |= 0x20;
                break;
            }
            case -7: {
                BaseCanvas.keyMask |= 0x40;
                break;
            }
            default: 
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP: {
                    BaseCanvas.keyMask |= 0x1;
                    break;
                }
                case Canvas.DOWN: {
                    BaseCanvas.keyMask |= 0x4;
                    break;
                }
                case Canvas.RIGHT: {
                    BaseCanvas.keyMask |= 0x8;
                    break;
                }
                case Canvas.LEFT: {
                    BaseCanvas.keyMask |= 0x2;
                    break;
                }
                case Canvas.FIRE: {
                    BaseCanvas.keyMask |= 0x10;
                }
            }
        }
    }

    /**
     * Mirrors keyPressed, clearing the same bit for each key.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: {
                BaseCanvas.keyMask &= ~0x1;
                break;
            }
            case Canvas.KEY_NUM4: {
                BaseCanvas.keyMask &= ~0x2;
                break;
            }
            case Canvas.KEY_NUM8: {
                BaseCanvas.keyMask &= ~0x4;
                break;
            }
            case Canvas.KEY_NUM6: {
                BaseCanvas.keyMask &= ~0x8;
                break;
            }
            case Canvas.KEY_NUM5: {
                BaseCanvas.keyMask &= ~0x10;
                break;
            }
            case -6: {
                BaseCanvas.keyMask &= ~0x20;
                break;
            }
            case -7: {
                BaseCanvas.keyMask &= ~0x40;
                break;
            }
            default: 
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP: {
                    BaseCanvas.keyMask &= ~0x1;
                    break;
                }
                case Canvas.LEFT: {
                    BaseCanvas.keyMask &= ~0x2;
                    break;
                }
                case Canvas.RIGHT: {
                    BaseCanvas.keyMask &= ~0x8;
                    break;
                }
                case Canvas.DOWN: {
                    BaseCanvas.keyMask &= ~0x4;
                    break;
                }
                case Canvas.FIRE: {
                    BaseCanvas.keyMask &= ~0x10;
                }
            }
        }
    }

    public void paint(Graphics graphics) {
        // The black clear happens only when the labels change. Otherwise renderFrame draws over
        // the last frame.
        if (BaseCanvas.labelsChanged) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
        }
        // Once a stop is requested, the subclass is no longer asked to draw.
        if (!this.stopRequested) {
            this.renderFrame(graphics);
        }
        if (BaseCanvas.labelsChanged) {
            graphics.setColor(0xFFFFFF);
            if (BaseCanvas.labels[0] != null) {
                graphics.drawString(BaseCanvas.labels[0], 1, this.height - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (BaseCanvas.labels[1] != null) {
                graphics.drawString(BaseCanvas.labels[1], this.width - 1, this.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
            BaseCanvas.labelsChanged = false;
        }
        // This releases the wait in run() that follows repaint().
        this.repaintPending = false;
    }

    @Override
    public void run() {
        // The size is read again on the loop thread, because it can differ once the canvas is
        // shown.
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.frameStart = System.currentTimeMillis();
        this.lastTime = System.currentTimeMillis();
        SettingsStore.init();
        ResourceLoader.init();
        TextRenderer.init();
        SoundManager.initialize();
        this.initialize();
        while (true) {
            // Releases the services in the reverse of their initialization order.
            if (this.stopRequested) {
                SoundManager.destroy();
                TextRenderer.release();
                ResourceLoader.release();
                SettingsStore.close();
                MainMidlet.instance.destroyApp(true);
                return;
            }
            try {
                this.frameStart = System.currentTimeMillis();
                // Polls in 1 ms sleeps until frameDelay has passed. For example, with lastTime
                // 1000 and a delay of 100, it loops until frameStart reaches 1100. A late frame
                // still sleeps 1 ms, which yields to other threads.
                if (this.frameStart - this.lastTime < BaseCanvas.frameDelay) {
                    while (this.frameStart - this.lastTime < BaseCanvas.frameDelay) {
                        this.frameStart = System.currentTimeMillis();
                        Thread.sleep(1L);
                    }
                } else {
                    Thread.sleep(1L);
                }
                // The period is measured from one frame start to the next, so time spent in tick
                // and paint counts toward the delay.
                this.lastTime = this.frameStart;
                // Input is copied once per frame, so tick sees stable bits even if key events
                // arrive during it.
                keysDown = BaseCanvas.keyMask;
                keysPressed = BaseCanvas.keysDown & ~BaseCanvas.keysPrevious;
                BaseCanvas.keysPrevious = BaseCanvas.keysDown;
                SoundManager.getInstance().update();
                this.tick();
                this.repaintPending = true;
                this.repaint();
                while (this.repaintPending) {
                    Thread.sleep(1L);
                }
                this.serviceRepaints();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
