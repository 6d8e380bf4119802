/*
 * Checks the two ways the hero meets a walker, the first enemies entry of type 1, with x at index
 * 3 and health at 5. A jump when it is 55 pixels or less ahead stomps it: the score becomes 1350
 * from the pickups on the way plus 50 for the stomp, and the lives stay 3. A side touch first
 * turns the big hero on level 2 small with no life lost. Then, on level 0, a touch kills the small
 * hero, leaving 2 lives and the walker still alive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest
{
	private static short[] walker() throws Exception
	{
		for (short[] enemy : (short[][]) Player.get("enemies"))
			if (enemy[0] == 1)
				return enemy;
		return null;
	}

	@Test
	public void aStompFromAboveKillsAndScores() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(0);
		Player.keyDown(Phone.RIGHT);
		Phone.waitFor("the enemy ahead", () -> walker() != null && walker()[3] - Player.number("heroX") <= 55);
		short[] enemy = walker();
		Phone.press(Phone.UP);
		Phone.waitFor("the stomp", () -> enemy[5] <= 0 || Player.is("heroDead"));
		Player.keyUp(Phone.RIGHT);
		assertEquals("the pickups, then the stomp", 1350 + 50, Player.number("score"));
		assertEquals(3, GameMain.lives);
		assertFalse(Player.is("heroDead"));
	}

	@Test
	public void aTouchFromTheSideCostsTheBigFormThenALife() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(2);
		Player.runRight(() -> Player.is("transforming"));
		Phone.waitFor("the transformation", () -> GameMain.largeMode && !Player.is("transforming"));
		Player.keyDown(Phone.RIGHT);
		Phone.waitFor("the touch", () -> Player.is("transforming"));
		Player.keyUp(Phone.RIGHT);
		Phone.waitFor("the hero small again", () -> !GameMain.largeMode && !Player.is("transforming"));
		assertEquals(3, GameMain.lives);

		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(0);
		Player.keyDown(Phone.RIGHT);
		Phone.waitFor("the touch", () -> Player.is("heroDead"));
		Player.keyUp(Phone.RIGHT);
		Phone.waitFor("the level again", () -> !Player.is("heroDead"));
		assertEquals(2, GameMain.lives);
		assertTrue(walker()[5] > 0);
	}
}
