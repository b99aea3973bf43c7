import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	GameScreen screen;

	protected final void startApp ()
	{
		// Only the first start makes the screen and its thread.
		if (screen == null)
		{
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected final void pauseApp ()
	{
	}

	protected final void destroyApp (boolean unconditional)
	{
		screen.running = false;
	}

	/**
	 * Ends the game loop and the MIDlet. GameScreen.run calls it again once its loop ends, and
	 * only the first call ends the MIDlet.
	 */
	final void exit ()
	{
		if (screen.running)
		{
			screen.running = false;
			notifyDestroyed();
		}
	}
}
