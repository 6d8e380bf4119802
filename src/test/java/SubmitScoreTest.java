/*
 * Sends a saved score to the high-score table: a top-six score opens name entry, where digit keys
 * type letters by multi-tap, and is inserted by rank and stored; a low one shows a message and
 * returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubmitScoreTest
{
	/**
	 * MIDP key codes for the digit keys, which equal the digits' character codes.
	 */
	private static final int KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_6 = 54;

	/**
	 * Names are up to six characters in columns 0 to 5, ended early by a zero.
	 */
	private static String name(int row)
	{
		StringBuffer name = new StringBuffer();
		for (int i = 0; i < 6 && GameMain.scoreTable[row][i] != 0; i++)
			name.append((char) GameMain.scoreTable[row][i]);
		return name.toString();
	}

	private static void submit() throws Exception
	{
		Phone.press(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
	}

	@Test
	public void aTopScoreIsNamedByMultiTapAndInsertedInOrder() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		GameMain.savedScore = 150000;
		submit();
		assertEquals("name entry", 32, Phone.menu().state);
		Phone.press(KEY_6, Phone.SELECT);
		assertEquals("the table", 62, Phone.menu().state);
		// 150000 is below the default 200000 and above 100000, so it replaces the bottom row.
		assertEquals("at the end", "m", name(5));
		assertEquals(150000, GameMain.scoreTable[5][6]);
		assertEquals(200000, GameMain.scoreTable[4][6]);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.menu().state);
		GameMain.savedScore = 350000;
		submit();
		assertEquals(32, Phone.menu().state);
		Phone.press(Phone.DOWN, KEY_2, KEY_2);
		Phone.frames(35);
		Phone.press(KEY_3, Phone.DOWN, KEY_4, Phone.SELECT);
		assertEquals(62, Phone.menu().state);
		// The result bg shows that the first Down left the empty name as it was and the second
		// erased the d.
		assertEquals("in the middle", "bg", name(3));
		assertEquals(350000, GameMain.scoreTable[3][6]);
		assertEquals(300000, GameMain.scoreTable[4][6]);
		assertEquals("the last row falls out", 200000, GameMain.scoreTable[5][6]);

		Phone.restart(() -> GameMain.scoreTable = new int[6][10]);
		assertEquals("bg", name(3));
		assertEquals(350000, GameMain.scoreTable[3][6]);
	}

	@Test
	public void aLowScoreGetsTheMessageForThreeSeconds() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		GameMain.savedScore = 50;
		long start = System.currentTimeMillis();
		submit();
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(3, Phone.menu().state);
	}
}
