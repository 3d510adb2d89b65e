/*
 * MIDlet entry point: the first startApp creates the Display2 engine, and every start shows
 * Display2.shown; destroyApp sets Display2.quitRequested before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Heart extends MIDlet
{

	private Display2 engine;
	private static Display display = null;

	public Heart()
	{
		display = Display.getDisplay(this);
	}

	public void destroyApp(boolean flag)
	{
		Display2.quitRequested = true;
		notifyDestroyed();
	}

	protected void pauseApp()
	{
	}

	protected void startApp()
	{
		if(engine == null)
			engine = new Display2(this, display);
		display.setCurrent(Display2.shown);
	}
}
