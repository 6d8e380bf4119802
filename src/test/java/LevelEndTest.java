/*
 * Runs levels to their exit and steps through the tally's clearState values: 2 while the tally
 * shows, 3 for the checkpoint message, 4 for the coin message and 5 for the question of using a
 * coin. It checks the bests and totals written for level 0. It checks that no coins, or a declined
 * coin, lead straight to the next level. It checks that a map counting no enemies or items scores
 * 100 percent. It checks that reaching level 3 saves a checkpoint that a restart restores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest
{
	//plays the level, with the coins given, to the end of its tally
	private static void toTally(int level, int coins) throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		// The field is a byte, hence the cast.
		GameMain.coins = (byte) coins;
		Player.startLevel(level);
		Player.runRight(() -> Player.is("levelEnd"));
		Phone.waitFor("the tally", () -> Player.number("clearState") == 2);
	}

	@Test
	public void theExitTalliesRecordsTheBestsAndOpensTheNextLevel() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		GameMain.coins = 0;
		GameMain.savedScore = 0;
		Player.startLevel(0);
		Player.runRight(() -> Player.is("levelEnd"));
		assertEquals("the level after", 1, GameMain.level);
		Phone.waitFor("the tally", () -> Player.number("clearState") == 2);
		assertEquals(0, Player.number("tallyLeft"));
		assertEquals(3, Player.number("enemyTotal"));
		assertEquals(1, Player.number("itemTotal"));
		int score = Player.number("score");
		assertTrue("the time bonus counts", score > 350 + 1000);

		Phone.press(Phone.SELECT);
		assertEquals("a coin: its message", 4, Player.number("clearState"));
		assertEquals(1, GameMain.coins);
		assertEquals(score, GameMain.bestScores[0]);
		assertTrue(GameMain.levelUnlocked[1]);
		assertEquals(1, GameMain.itemTotals[0]);
		assertEquals(3, GameMain.enemyTotals[0]);
		assertTrue(GameMain.bestTimes[0] > 0);
		// With bestItems 1 and bestKills 3 this is 50 + 300 / 3 / 2 = 100, the divisions
		// truncating from left to right.
		assertEquals(GameMain.bestItems[0] * 50 + GameMain.bestKills[0] * 100 / 3 / 2, GameMain.levelPercents[0]);

		Phone.press(Phone.SELECT);
		assertEquals("use a coin?", 5, Player.number("clearState"));
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals("no: the next level plays", false, Player.is("levelEnd"));
		assertEquals(1, GameMain.coins);
	}

	@Test
	public void aLevelWithoutPickupsAndItemsRecordsThemAllTaken() throws Exception
	{
		toTally(0, 0);
		//what a map without them counts
		for (String name : new String[] {"enemyTotal", "itemTotal", "enemiesKilled", "itemsGot"})
			Player.setShort(name, 0);
		Phone.press(Phone.SELECT);
		assertEquals("no coins: the next level plays", false, Player.is("levelEnd"));
		assertEquals(100, GameMain.levelPercents[0]);
	}

	@Test
	public void reachingLevelThreeSavesACheckpointThatSurvivesARestart() throws Exception
	{
		toTally(2, 5);
		Phone.press(Phone.SELECT);
		assertEquals("the checkpoint message", 3, Player.number("clearState"));
		assertEquals(3, GameMain.backupLevel);
		int score = GameMain.savedScore;
		Phone.press(Phone.SELECT);
		assertEquals("with coins: use one?", 5, Player.number("clearState"));

		// These are cleared in memory only, so each value read after the restart comes from the
		// saved records.
		Phone.restart(() -> {
			GameMain.level = 0;
			GameMain.savedScore = 0;
			GameMain.levelUnlocked[3] = false;
			GameMain.bestScores[2] = 0;
		});
		assertEquals(3, GameMain.level);
		assertEquals(score, GameMain.savedScore);
		assertTrue(GameMain.levelUnlocked[3]);
		assertTrue(GameMain.bestScores[2] > 0);
	}
}
