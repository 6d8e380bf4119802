/*
 * Checks three level objects, each read from the first active entry of its array, with x at index
 * 3, y at 4 and a state at 5. On level 2, a platform moving right (state 1) holds and carries the
 * hero and later turns (state 3). On level 1, a spring falls once stood on. On level 3, a block
 * waits until a trigger starts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectsTest
{
	//puts the hero just above a spot, to let him fall onto it
	private static void dropHeroAt(int x, int feetY) throws Exception
	{
		// heroY + 35 is the feet, so they start 8 pixels above feetY.
		Player.putHero(x, feetY - 35 - 8);
	}

	private static short[] first(String objects) throws Exception
	{
		for (short[] object : (short[][]) Player.get(objects))
			if (object[0] != 0)
				return object;
		throw new AssertionError("no " + objects);
	}

	@Test
	public void aMovingPlatformCarriesTheHeroAndTurnsAtItsDirectionTiles() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(2);
		Player.runRight(() -> Player.number("heroX") > 18 * 12);
		short[] platform = first("platforms");
		assertEquals("it moves right", 1, platform[5]);
		dropHeroAt(platform[3] + 10, platform[4]);
		Phone.frames(10);
		assertTrue("he stands on it", Math.abs(Player.number("heroY") + 35 - platform[4]) <= 1);
		int x = Player.number("heroX");
		Phone.frames(10);
		assertTrue("and it carries him", Player.number("heroX") != x);
		Phone.waitFor("the turn", () -> platform[5] == 3);
	}

	@Test
	public void aSpringDropsWhenStoodOn() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(1);
		short[] spring = first("springs");
		int y = spring[4];
		dropHeroAt(spring[3] + 10, spring[4]);
		Phone.waitFor("the spring falls", () -> spring[5] == 1 && spring[4] > y);
	}

	@Test
	public void aTriggerBlockStartsItsBlock() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(3);
		short[] block = first("hazards");
		int x = block[3];
		Phone.frames(10);
		assertEquals("it waits", x, block[3]);
		Player.runRight(() -> ((boolean[]) Player.get("triggerBlockOn"))[1]);
		Phone.waitFor("it moves", () -> block[3] != x);

		//one of the codes 96..103 further on takes a slot past the eighth
		((TileMap) Player.get("tileMap")).layers[1][16][30] = 97 - 128 + 1;
		Player.runRight(() -> ((short[][]) Player.get("triggerBlocks"))[9][0] == 10);
	}
}
