/*
 * MIDlet entry point that keeps a single GameScreen and Display in static fields, so a resume
 * after pauseApp reuses them instead of building a new screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMidlet extends MIDlet
{
	static cMidlet instance;
	
	static GameScreen gameScreen = null;
	static Display display = null;
	
	public cMidlet()
	{
		instance = this;
	}

	public final void startApp()
	{
		if (display == null)
		{
			display = Display.getDisplay(this);
		}
		if (gameScreen == null)
		{
			gameScreen = new GameScreen();
			display.setCurrent(gameScreen);
			// The screen runs its own loop on a thread that only the first startApp starts.
			new Thread(gameScreen).start();
		}
		else
		{
			display.setCurrent(gameScreen);
			// Restarts the music stopped at pause, then resumes.
			GameScreen.playMidi(GameScreen.currentSound, GameScreen.currentLoops);
			GameScreen.resumeGame();
		}
	}

	public final void pauseApp()
	{
		GameScreen.stopMusic();
		GameScreen.pauseGame();
	}

	public final void destroyApp(boolean unconditional)
	{
		if (gameScreen != null)
		{
			// Skipped when startApp never ran.
			GameScreen.exitGame();
		}
		notifyDestroyed();
	}
}
