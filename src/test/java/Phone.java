import java.io.File;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a window, on a record
 * store in files of its own, and presses its keys as a player does.
 */
public class Phone
{
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static
	{
		// a new home for each VM, so MicroEmulator's record files never touch the real home or
		// another run's files
		File home = new File(System.getProperty("java.io.tmpdir"), "program-phone-" + System.nanoTime());
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
	}

	private static boolean started;

	//a start with no records yet
	public static void start(String... args) throws Exception
	{
		// a second start first stops the MIDlet that is running
		if (started)
			stop();
		// every record under .microemulator goes, so the game starts with none
		deleteRecords(new File(System.getProperty("user.home"), ".microemulator"));
		run(args);
	}

	//ends the MIDlet as the phone does, without saving; the test forgets what the records must bring back; starts it again
	public static void restart(Runnable forget, String... args) throws Exception
	{
		// stopped before forget runs, so nothing the test clears can be saved again
		stop();
		forget.run();
		run(args);
	}

	private static void stop() throws Exception
	{
		// destroyApp only while the loop runs; the wait covers a MIDlet that is already ending
		if (GameMain.mainScreen.running)
			MIDletBridge.getMIDletAccess(GameMain.midlet).destroyApp(true);
		waitFor("the end of the frame loop", () -> !GameMain.mainScreen.running);
		//what a new start of the phone's VM has fresh
		BaseCanvas.languageChosen = false;
		BaseCanvas.backPending = false;
		// menu() returns null until the new MIDlet has its screen
		GameMain.mainScreen = null;
	}

	private static void run(String... args) throws Exception
	{
		// three fixed options first, the test's args after them, and the MIDlet class last; with 2
		// args, 6 entries and the args at 3 and 4
		String[] all = new String[args.length + 4];
		all[0] = "--usesystemclassloader";
		all[1] = "--rms";
		all[2] = "file";
		System.arraycopy(args, 0, all, 3, args.length);
		all[all.length - 1] = "MID";
		Headless.main(all);
		started = true;
		// the menu is ready when its values are filled, every loading step is done and it is not
		// skipping an update
		waitFor("the menu", () -> menu() != null && ((StringBuffer[]) field(menu(), "menuValues"))[0] != null
			&& GameMain.loaded == GameMain.total && !(Boolean) field(menu(), "skipNextUpdate"));
		frames(2);
	}

	private static void deleteRecords(File folder)
	{
		File[] files = folder.listFiles();
		// listFiles returns null for a missing folder or a file; a folder is emptied before it is
		// deleted
		for (int i = 0; files != null && i < files.length; i++)
		{
			deleteRecords(files[i]);
			files[i].delete();
		}
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception
	{
		// any wait gives up after 20 seconds
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	//holds each key for three frames, then lets go for three
	public static void press(int... keyCodes) throws Exception
	{
		for (int keyCode : keyCodes)
			hold(keyCode, 3);
	}

	public static void hold(int keyCode, int frames) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(GameMain.midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		frames(frames);
		display.keyReleased(keyCode);
		// three frames after the release, so the next key starts from none held
		frames(3);
	}

	public static void frames(int count) throws Exception
	{
		long end = GameMain.nowTime + count;
		// also ends when the loop has stopped, so waits after an exit do not run to the timeout
		waitFor(count + " frames", () -> GameMain.nowTime >= end || !GameMain.mainScreen.running);
	}

	//english, music off: the main menu
	public static void toMainMenu() throws Exception
	{
		press(SOFT_LEFT, SOFT_RIGHT);
	}

	public static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static MenuScreen menu() throws Exception
	{
		// null between a stop and the next run
		return GameMain.mainScreen == null ? null : (MenuScreen) field(GameMain.mainScreen, "menu");
	}

	//the highlighted item, level or scroll line of the menu
	public static int selected() throws Exception
	{
		return (Integer) field(menu(), "selected");
	}

	public static GameScreen game() throws Exception
	{
		return (GameScreen) field(GameMain.mainScreen, "game");
	}
}
