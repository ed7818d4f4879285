import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point.
 * Initializes canvas and manages startApp/pauseApp/destroyApp lifecycle.
 */
public class MainMidlet extends MIDlet
{
	/** Singleton MIDlet instance. */
	public static MainMidlet instance;
   
	/** Display instance. */
	private Display display;

	/** Main game canvas instance. */
	private GameCanvas canvas;

	public MainMidlet()
	{
		// Set first, so code reached from the constructor (e.g. Vibrator.start) can read
		// MainMidlet.instance.
		instance = this;
		display = Display.getDisplay(this);
		canvas = new GameCanvas();
		canvas.setFullScreenMode(true);

		// The canvas runs on its own thread, started in the constructor before startApp shows it.
		Thread main = new Thread(canvas);
		main.start();
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public void pauseApp()
	{
		canvas.hideNotify();
	}

	public void startApp()
	{
		display.setCurrent(canvas);
		canvas.showNotify();
	}
}
