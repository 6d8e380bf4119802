/*
 * Plays boss levels and reads the boss as its state array, the first entry of enemyStates whose
 * index 0 is not 0, with x at index 3 and health at 5. The first test waits for a live shot,
 * checks that the boss has moved, stomps it twice and expects the level end to raise
 * GameMain.level from 8 to 9. The second expects bossHealth to read 0 on level 20 before a hit and
 * 25 after one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest
{
	private static int[] boss() throws Exception
	{
		for (int[] boss : (int[][]) Player.get("enemyStates"))
			if (boss[0] != 0)
				return boss;
		throw new AssertionError("no boss");
	}

	private static boolean shotNear(int[] boss) throws Exception
	{
		for (short[] bullet : (short[][]) Player.get("enemyBullets"))
			if (bullet[0] != 0 && Math.abs(bullet[3] - boss[3]) < 48)
				return true;
		return false;
	}

	//lets the hero fall onto the boss from just above it, then puts him away from its shots, which fly left
	private static void stomp(int[] boss, int height) throws Exception
	{
		Phone.waitFor("the boss to be hit again, no shot near", () -> boss[12] <= 0 && !shotNear(boss));
		int health = boss[5];
		// heroY + 35 is the feet, so they start 6 pixels above boss[4] - height, on the side that
		// index 6 picks. With boss[4] at 200 and height 21, the hero goes to y 138.
		Player.putHero(boss[3] + (boss[6] == 1 ? 6 : -6), boss[4] - height - 35 - 6);
		Phone.waitFor("the stomp", () -> boss[5] < health || Player.is("heroDead"));
		assertTrue("a hit takes 50", boss[5] <= health - 50);
		Phone.frames(20);
		Player.putHero(Math.min(boss[3] + 100, 500), 193);
	}

	@Test
	public void theBossMovesFiresAndFallsAfterItsHitsThenTheLevelEnds() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(8);
		int[] boss = boss();
		int x = boss[3];
		Phone.waitFor("a shot", () -> {
			for (short[] bullet : (short[][]) Player.get("enemyBullets"))
				if (bullet[0] != 0)
					return true;
			return false;
		});
		assertTrue("it moves", boss[3] != x);
		stomp(boss, 21);
		stomp(boss, 21);
		Phone.waitFor("the level's end", () -> Player.is("levelEnd"));
		assertEquals(9, GameMain.level);
	}

	@Test
	public void levelTwentyShowsTheBossHealth() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(20);
		int[] boss = boss();
		assertEquals(0, Player.number("bossHealth"));
		stomp(boss, 12);
		Phone.frames(2);
		assertEquals(25, Player.number("bossHealth"));
	}
}
