/*
 * Drives the play menu by key presses: level select's wrapping cursor and lock check, and the
 * continue entry, which needs a coin, asks first and resumes GameMain.level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlayMenuTest
{
	@Test
	public void levelSelectWrapsAndStartsOnlyOpenLevels() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		GameMain.levelUnlocked[2] = true;
		Phone.press(Phone.SELECT, Phone.SELECT);
		assertEquals(30, Phone.menu().state);
		// Left from level 0 wraps to 20, the last level; the two Rights below then wrap back
		// through 0 to level 1, which is locked.
		Phone.press(Phone.LEFT);
		assertEquals(20, Phone.selected());
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(1, Phone.selected());
		Phone.press(Phone.SELECT);
		assertEquals("a locked level does not start", 30, Phone.menu().state);
		assertNull(Phone.game());
		// Level 2 was unlocked above, so this one starts.
		Phone.press(Phone.RIGHT, Phone.SELECT);
		Phone.waitFor("the game", () -> Phone.game() != null && GameMain.loaded == GameMain.total);
		assertEquals(2, GameMain.level);
	}

	@Test
	public void continueSpendsOneAndResumesTheSavedLevel() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		GameMain.coins = 0;
		Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
		assertEquals("no continues: it says so", 31, Phone.menu().state);
		Phone.press(Phone.SELECT);
		assertEquals(31, Phone.menu().state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, Phone.menu().state);

		// Two coins, so that spending one leaves a count to check.
		GameMain.coins = 2;
		GameMain.level = 5;
		// Down then Select on the confirm picks no; the later Up then Select picks yes and spends
		// one coin.
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		assertEquals("no keeps them", 3, Phone.menu().state);
		assertEquals(2, GameMain.coins);
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);
		Phone.waitFor("the game", () -> Phone.game() != null && GameMain.loaded == GameMain.total);
		assertNotNull(Phone.game());
		assertEquals(1, GameMain.coins);
		assertEquals(5, GameMain.level);
	}
}
