/*
 * Walks the in-game pause menu on level 0. The right soft key pauses and holds timeRemaining still
 * for 10 frames, and SELECT resumes. The second item turns music on and RIGHT turns it off. The
 * third shows help that scrolls while DOWN is held. The fourth quits to the level select, state
 * 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GamePauseTest
{
	@Test
	public void thePauseMenuResumesTogglesMusicShowsHelpAndQuitsSaving() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Player.startLevel(0);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Player.is("paused"));
		long time = Player.number("timeRemaining");
		Phone.frames(10);
		assertEquals("the time stands", time, Player.number("timeRemaining"));
		Phone.press(Phone.SELECT);
		assertFalse("resume", Player.is("paused"));

		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
		assertTrue("music on", BaseCanvas.sound.mode != 0);
		Phone.press(Phone.RIGHT);
		assertEquals("and off", 0, BaseCanvas.sound.mode);

		Phone.press(Phone.DOWN, Phone.SELECT);
		assertTrue("the help text", Player.is("inSubMenu"));
		Phone.hold(Phone.DOWN, 5);
		assertTrue("scrolls", Player.number("menuScroll") > 0);
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(Player.is("inSubMenu"));

		GameMain.bestScores[7] = 1234;
		Phone.press(Phone.DOWN, Phone.SELECT);
		Phone.waitFor("the level select", () -> Phone.menu() != null && Phone.menu().state == 30);
		// The restart zeroes bestScores[7] in memory, so reading 1234 back shows that quitting
		// wrote it to the records.
		Phone.restart(() -> GameMain.bestScores[7] = 0);
		assertEquals("the records were saved", 1234, GameMain.bestScores[7]);
	}
}
