/*
 * Opens the high-score table, help and about from the main menu, checks that each shows its
 * content, and checks that the right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReadingTest
{
	@Test
	public void highScoresHelpAndAboutShowAndReturn() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals("the table", 62, Phone.menu().state);
		// Column 6 holds a row's score, best first: 600000 on top, 100000 at the bottom.
		assertEquals(600000, GameMain.scoreTable[0][6]);
		assertEquals(100000, GameMain.scoreTable[5][6]);
		assertEquals('c', GameMain.scoreTable[0][0]);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.menu().state);

		// The main menu keeps its cursor on the table entry, so one more Down reaches help, and
		// later about.
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals("help", 60, Phone.menu().state);
		Phone.hold(Phone.DOWN, 6);
		assertTrue("the help text scrolls", Phone.selected() > 0);
		int lines = BaseCanvas.highlightFont.lineCount;
		assertTrue(lines > 5);
		Phone.hold(Phone.DOWN, 60);
		assertTrue("but not past its end", Phone.selected() < lines);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.menu().state);

		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals("about", 61, Phone.menu().state);
		assertTrue(BaseCanvas.statusText.toString().endsWith("Version 0.13.4"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.menu().state);
	}
}
