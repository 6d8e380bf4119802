/*
 * Plays levels 1 and 2 through Player's key presses and checks by reflection what the run changed:
 * score, kills, items and an extra life on level 1, and the big form firing on level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest
{
	@Test
	public void pickupsScoreCountAndGiveALife() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(1);
		// Tiles are 12 pixels wide, so this runs until the hero is past column 17.
		Player.runRight(() -> Player.number("heroX") > 17 * 12);
		assertEquals(50 + 100 + 200 + 1000, Player.number("score"));
		assertEquals(3, Player.number("enemiesKilled"));
		assertEquals(1, Player.number("itemsGot"));
		Player.runRight(() -> GameMain.lives == 4);
		assertEquals("the life scores nothing", 1350, Player.number("score"));
	}

	@Test
	public void thePowerUpMakesTheHeroBigAndSelectFires() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(2);
		assertFalse(GameMain.largeMode);
		Player.runRight(() -> Player.is("transforming"));
		Phone.waitFor("the transformation", () -> GameMain.largeMode && !Player.is("transforming"));
		Player.keyDown(Phone.SELECT);
		Phone.frames(3);
		Player.keyUp(Phone.SELECT);
		boolean fired = false;
		// A burst whose first cell is 1 or 2 counts as a shot fired.
		for (int[][] burst : (int[][][]) Player.get("bullets"))
			fired |= burst[0][0] == 1 || burst[0][0] == 2;
		assertTrue(fired);
	}
}
