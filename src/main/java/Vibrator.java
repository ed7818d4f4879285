import javax.microedition.lcdui.Display;

public final class Vibrator
{
	private Display display;
	private boolean vibrating;

	protected int	vibrateRepeats = 0;

	/**
	 * Must run before update, which calls the display without a null check.
	 */
	public final void start()
	{
		display = Display.getDisplay(MainMidlet.instance);
		vibrating = false;
	}

	public final void stop()
	{
		display = null;
	}

	/**
	 * Call periodically (per-frame or per-tick). Starts vibration on the first
	 * call and maintains it across successive calls; stops vibration when
	 * {@code vibrateRepeats} reaches zero.
	 */
	public final void update()
	{
		// A negative count vibrates on every call indefinitely. A positive count gives that many
		// 500 ms pulses, one per call. At zero, vibrate(0) stops it once.
		if(vibrateRepeats < 0) {
			vibrating = true;
			display.vibrate(500);
		} else if(vibrateRepeats != 0) {
			display.vibrate(500);
			vibrateRepeats--;
			vibrating = true;
		} else {
			if(vibrating)
			{
				vibrating = false;
				display.vibrate(0);
			}
		}
	}
}
