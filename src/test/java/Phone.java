import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a window and presses its
 * keys, as a player does.
 */
public class Phone
{
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	public static void start(String... args) throws Exception
	{
		String[] all = new String[args.length + 2];
		all[0] = "--usesystemclassloader";
		System.arraycopy(args, 0, all, 1, args.length);
		all[all.length - 1] = "MID";
		Headless.main(all);
		waitFor("the menu", () -> menu() != null && GameMain.loaded == GameMain.total);
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	//holds the key for a few frames, then lets go for a few
	public static void press(int keyCode) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(100);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(100);
	}

	public static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static MenuScreen menu() throws Exception
	{
		return GameMain.mainScreen == null ? null : (MenuScreen) field(GameMain.mainScreen, "menu");
	}

	public static GameScreen game() throws Exception
	{
		return (GameScreen) field(GameMain.mainScreen, "game");
	}
}
