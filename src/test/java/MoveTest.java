/*
 * Moves the hero about level 4. Held left for 30 frames, he stops at x 12 against the wall. A
 * press of UP lifts him more than 20 above his ground y, and he lands within 40 frames. DOWN
 * crouches and UP stands. Running past x 200 moves cameraX beyond 50, and running on to the right
 * drops him into a gap for one life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest
{
	@Test
	public void theHeroRunsJumpsCrouchesAndIsStoppedByWalls() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(4);
		int ground = Player.number("heroY");
		Player.keyDown(Phone.LEFT);
		Phone.frames(30);
		Player.keyUp(Phone.LEFT);
		assertEquals("the left wall stops him", 12, Player.number("heroX"));

		Phone.press(Phone.UP);
		assertTrue("up jumps", Player.number("heroY") < ground - 20);
		Phone.frames(40);
		assertEquals("and he lands", ground, Player.number("heroY"));

		Phone.press(Phone.DOWN);
		assertTrue(Player.is("crouching"));
		Phone.press(Phone.UP);
		assertFalse("up stands", Player.is("crouching"));
		assertEquals(ground, Player.number("heroY"));

		Player.runRight(() -> Player.number("heroX") > 200);
		assertTrue("the view scrolls with him", Player.number("cameraX") > 50);

		int lives = GameMain.lives;
		Player.keyDown(Phone.RIGHT);
		Phone.waitFor("a fall into the gap", () -> Player.is("heroDead"));
		Player.keyUp(Phone.RIGHT);
		Phone.waitFor("the level again", () -> !Player.is("heroDead"));
		assertEquals(lives - 1, GameMain.lives);
	}
}
