/**
 * The screen manager and frame loop: loads the menu, switches to the game and
 * back, and runs the current screen about 33 times a second.
 */
public class Util extends GameMain implements Runnable
{
	/**
	 * 30 ms a frame is about 33 frames a second
	 */
	private static final int FRAME_MILLIS = 30;
	public volatile boolean running = true;
	private MenuScreen menu;
	private GameScreen game;

	public void init()
	{
		barX = 0;
		barY = 0;
		barWidth = canvas.getWidth();
		barHeight = canvas.getHeight();
		new Thread(this).start();
	}

	public void run()
	{
		// the menu is always the first screen
		openMenu(-1);
		while (running)
		{
			long frameStart = System.currentTimeMillis();
			nowTime++;
			pollKeys();
			try
			{
				if (game != null)
					game.update();
				else
					menu.update();
				paint();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// the frame's own work is taken off its 30 ms; a frame that ran over still sleeps 1 ms
			// so other threads get a turn
			long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
			try
			{
				Thread.sleep(rest > 0 ? rest : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void paint()
	{
		// the game draws through refreshScreen; only the menu is drawn and flushed here
		if (game != null)
			refreshScreen();
		else
		{
			menu.draw(canvas.graphics);
			canvas.flushGraphics();
		}
	}

	//a loading step is done
	public static void sync()
	{
		loaded++;
		// repaints after each step so the loading bar moves while the frame loop waits
		mainScreen.paint();
	}

	public static void collectGarbage()
	{
		System.gc();
		sync();
	}

	//the menu, at the given state (-1: where the menu itself starts)
	private void openMenu(int state)
	{
		// the game's assets are let go before the menu loads its own
		if (game != null)
			game.releaseAssets();
		game = null;
		setListener(null);
		menu = new MenuScreen();
		menu.load();
		menu.enter();
		// with -1 the menu keeps the state that enter() gave it
		if (state >= 0)
			menu.state = state;
	}

	//back to the menu at the given state
	public void returnToMenu(int state)
	{
		openMenu(state);
	}

	//starts the game at the given level
	public void playLevel(int level)
	{
		GameMain.level = level;
		enter();
	}

	//starts the game at the current level
	public void enter()
	{
		// the menu is unloaded before the game loads, so the two never hold their assets at once
		if (menu != null)
			menu.unload();
		menu = null;
		if (game != null)
			game.releaseAssets();
		game = new GameScreen();
		setListener(game);
		// the game's load counts 7 steps, each one a sync()
		total = 7;
		loaded = 0;
		game.loadAssets();
		game.resumeGame();
	}

	public void pause()
	{
		// copied to locals, because the frame thread can switch screens between the null check and
		// the call
		GameScreen game = this.game;
		MenuScreen menu = this.menu;
		if (game != null)
			game.pause();
		else if (menu != null)
			menu.pause();
	}
}
