/*
 * Starts the game once through GameMain, forwards pauses to its main screen, and on exit stops the
 * main screen and calls the sound's apply(true) before notifying the platform.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the phone starts the game here.
 */
public class MID extends MIDlet
{
	private boolean started;

	protected void startApp()
	{
		// The platform calls startApp again after each pause, so this flag keeps the game from
		// starting twice.
		if (started)
			return;
		started = true;
		try
		{
			GameMain.start(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void pauseApp()
	{
		GameMain.mainScreen.pause();
	}

	protected void destroyApp(boolean unconditional)
	{
		GameMain.mainScreen.running = false;
		BaseCanvas.sound.apply(true);
	}

	public void exitApp()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
