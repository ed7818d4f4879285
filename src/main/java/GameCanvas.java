import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas extending BaseCanvas.
 * Handles menu navigation, screen switching, and pause/resume.
 */
public final class GameCanvas extends BaseCanvas
{
	/** GameCanvas width. */
	public static int width;

	/** GameCanvas height. */
	public static int height;

	/** Current screen handler instance. */
	private GameScreen screen;
	/** Paused flag. */
	private boolean paused;

	/** App state (1=menu, 2=init, 3=stop, 4=active). */
	private int state = 0;

	/** Canvas buffer. */
	private Image canvasBuffer;
	/** Graphics context for canvas buffer. */
	private Graphics canvasBufferGraphics;

	/**
	 * Creates a new GameCanvas instance with a default constructor.
	 */
	GameCanvas()
	{
		super();
	}

	/** {@inheritDoc} */
	@Override
	public final void initialize()
	{
			// Runs the setup: a fixed 240x240 back buffer, an unpaused state, and the menu state
			// (1).
			canvasBuffer = Image.createImage(240, 240);
			canvasBufferGraphics = canvasBuffer.getGraphics();

			paused = false;
			state = 1;

			width = super.width;
			height = super.height;
			// The menu is sized from the real canvas, not from the 240x240 buffer.
			SoundMenuScreen.setScreenSize(width, height);
	}

	/** {@inheritDoc} */
	@Override
	public final void renderFrame(Graphics g)
	{

		// While paused, neither frames nor ticks do any work.
		if (paused)
			return;

		switch (state)
		{
		case 1:
			SoundMenuScreen.paintSoundMenu(g);
			break;
		case 4:
			screen.paintScreen(canvasBufferGraphics);
			// The buffer is centred: on a 320x480 canvas it covers x 40..280 and y 120..360.
			g.drawImage(canvasBuffer, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
			break;
		default:
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void tick()
	{
		if (paused)
			return;

		switch (state)
		{
		case 1:
			switch (SoundMenuScreen.updateSoundMenu(BaseCanvas.keysPressed))
			{
			// Turns both on only when both are off; a single enabled setting is left as it is.
			case 1:
				//if both music and sound effects are off, turn them on
				if (!SoundManager.getInstance().isMusicEnabled() && !SoundManager.getInstance().isSfxEnabled())
				{
					SoundManager.getInstance().setSfxEnabled(true);
					SoundManager.getInstance().setMusicEnabled(true);
				}
				break;
			case 2:
				//turn off music and sound effects
				SoundManager.getInstance().setMusicEnabled(false);
				SoundManager.getInstance().setSfxEnabled(false);
				break;
			case 3:
				BaseCanvas.labelsChanged = true;
				// State 2 lasts one tick: the screen is created and initialised, then the active
				// state (4) begins.
				state = 2;
				break;
			default:
				break;
			}
			break;
		case 2:
			screen = new GameScreen();
			screen.init();
			state = 4;
			break;
		case 3:
			requestStop();
			break;
		case 4:
			// A result of 1 moves to state 3, which requests a stop on the next tick; 2 stops at
			// once; other values keep running.
			switch (screen.tick())
			{
			case 1:
				state = 3;
				break;
			case 2:
				requestStop();
				break;
			}
			break;
		}
	}

	/** {@inheritDoc} */
	public final void hideNotify()
	{
		// Key state is cleared so keys held when the canvas was hidden do not register after it
		// resumes. The guard makes repeated calls pause only once.
		if (!paused)
		{
			//clear input
			keyMask = 0;
			keysDown = 0;
			keysPressed = 0;
			keysPrevious = 0;
			if (screen != null)
				screen.pause();
			paused = true;
		}
	}

	/** {@inheritDoc} */
	public final void showNotify()
	{
		if (paused)
		{
			//clear input
			keyMask = 0;
			keysDown = 0;
			keysPressed = 0;
			keysPrevious = 0;
			if (screen != null)
				screen.resume();

			paused = false;
		}
		// Set on every show, even when not paused.
		BaseCanvas.labelsChanged = true;
	}
}
