import org.microemu.MIDletBridge;

/**
 * Plays the game through its keys: starts a level from the level select and
 * runs, jumping over what comes in the way.
 */
public class Player
{
	public static Object get(String name) throws Exception
	{
		return Phone.field(Phone.game(), name);
	}

	public static int number(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	public static boolean is(String name) throws Exception
	{
		return (Boolean) get(name);
	}

	//from the main menu: level select, the level, select through its story pages
	public static void startLevel(int level) throws Exception
	{
		// opened first, since a locked level does not start
		GameMain.levelUnlocked[level] = true;
		Phone.press(Phone.SELECT, Phone.SELECT);
		// one press right for each level after 0
		for (int i = 0; i < level; i++)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the game", () -> Phone.game() != null && GameMain.loaded == GameMain.total);
		Phone.frames(5);
		// select through the story pages until the level plays
		while (is("inMenu"))
			Phone.press(Phone.SELECT);
		Phone.frames(5);
	}

	//places the hero, as a test's setup
	public static void putHero(int x, int y) throws Exception
	{
		for (String name : new String[] {"heroX", "prevHeroX", "heroY", "prevHeroY"})
			setShort(name, name.endsWith("X") ? x : y);
	}

	//sets one of the game's short fields, as a test's setup
	public static void setShort(String name, int value) throws Exception
	{
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		// the value is cut to a short
		f.setShort(Phone.game(), (short) value);
	}

	public static void keyDown(int keyCode)
	{
		MIDletBridge.getMIDletAccess(GameMain.midlet).getDisplayAccess().keyPressed(keyCode);
	}

	public static void keyUp(int keyCode)
	{
		MIDletBridge.getMIDletAccess(GameMain.midlet).getDisplayAccess().keyReleased(keyCode);
	}

	//runs right, jumping over enemies and gaps, until the condition holds
	public static void runRight(Phone.Condition until) throws Exception
	{
		keyDown(Phone.RIGHT);
		try
		{
			// the key is held for the whole run; finally lets it go even on a timeout
			Phone.waitFor("the run's goal", () -> {
				if (until.holds())
					return true;
				// jumps only while heroVelY is 0, never in the middle of a jump
				if (number("heroVelY") == 0 && (enemyAhead() || gapAhead()))
					Phone.press(Phone.UP);
				return false;
			});
		}
		finally
		{
			keyUp(Phone.RIGHT);
		}
	}

	private static boolean enemyAhead() throws Exception
	{
		short[][] enemies = (short[][]) get("enemies");
		int x = number("heroX");
		for (int i = 0; i < enemies.length; i++)
			if (enemies[i][0] != 0 && enemies[i][3] - x > 20 && enemies[i][3] - x < 50)
				return true;
		return false;
	}

	private static boolean gapAhead() throws Exception
	{
		TileMap map = (TileMap) get("tileMap");
		// the column just past his front, with 12-pixel tiles; at heroX 100, (100 + 20) / 12 + 1 =
		// 11
		int col = (number("heroX") + 20) / 12 + 1;
		// the row under his feet, 35 below heroY
		int row = (number("heroY") + 35) / 12;
		// an empty tile, 0 in layer 1, is a gap; past the map's edge is none
		return col < map.columns && row < map.rows && map.layers[1][row][col] == 0;
	}
}
