/*
 * Starts levels 0 and 20 and a continue past the last level, counting the story pages each opens,
 * and checks that the ending picture shows until a key returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest
{
	/**
	 * Presses Select through the pages while the game is in its menu, keeping the last stageStep;
	 * pages numbered 0 and 1 give 2.
	 */
	private static int pages() throws Exception
	{
		Phone.waitFor("the game", () -> Phone.game() != null && GameMain.loaded == GameMain.total);
		Phone.frames(5);
		int lastPage = 0;
		while (Phone.game() != null && Player.is("inMenu"))
		{
			lastPage = Player.number("stageStep");
			Phone.press(Phone.SELECT);
		}
		return lastPage + 1;
	}

	@Test
	public void levelsZeroAndTwentyOpenWithTheirPagesAndTheEndingReturnsToTheMenu() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
		assertEquals(2, pages());
		assertFalse("the level plays", Player.is("inMenu"));

		Phone.start();
		Phone.toMainMenu();
		GameMain.levelUnlocked[20] = true;
		Phone.press(Phone.SELECT, Phone.SELECT, Phone.LEFT, Phone.SELECT);
		assertEquals(4, pages());
		assertTrue(Player.is("bossLevel"));

		Phone.start();
		Phone.toMainMenu();
		// Level 21 is one past level 20, the last in level select, so the continue plays the
		// ending.
		GameMain.level = 21;
		GameMain.coins = 1;
		Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);
		assertEquals(3, pages());
		Phone.waitFor("the menu", () -> Phone.menu() != null && GameMain.loaded == GameMain.total);
		assertTrue("the end picture", BaseCanvas.showEnding);
		Phone.frames(5);
		Phone.press(Phone.SELECT);
		assertFalse("until a key", BaseCanvas.showEnding);
		assertEquals(0, Phone.menu().state);
	}
}
