/*
 * Lets the level timer run out twice: first the hero dies, loses a life and the level restarts
 * with full time; with one life left it is game over, which restores the checkpoint score and
 * returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class TimerTest
{
	/**
	 * timeRemaining is a long counted in frames, set by reflection on the running game.
	 */
	private static void setTime(long frames) throws Exception
	{
		Field time = GameScreen.class.getDeclaredField("timeRemaining");
		time.setAccessible(true);
		time.setLong(Phone.game(), frames);
	}

	@Test
	public void timeRunsOutThenNoLivesMeansGameOverAndTheCheckpoint() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(0);
		setTime(60);
		boolean blinked = false;
		// Polls the blink flag on each pass until the hero dies.
		while (!Player.is("heroDead"))
			blinked |= Player.is("blinkOn");
		assertTrue("the time blinks near the end", blinked);
		Phone.waitFor("the level again", () -> !Player.is("heroDead"));
		Phone.frames(5);
		assertEquals(2, GameMain.lives);
		assertTrue(Player.number("timeRemaining") > 3000);

		GameMain.backupScore = 777;
		GameMain.lives = 1;
		setTime(0);
		Phone.waitFor("game over", () -> Player.is("gameOverState"));
		assertEquals(3, GameMain.lives);
		assertEquals("back to the checkpoint", 777, GameMain.savedScore);
		Phone.waitFor("the menu", () -> Phone.menu() != null);
		assertNull(Phone.game());
		assertEquals(0, Phone.menu().state);
	}
}
