/*
 * Pauses the MIDlet through MicroEmulator's bridge. On the main menu this sets backPending, and
 * the next SELECT only clears it, leaving state 0. In the game, once loaded equals total, it turns
 * on the game's paused flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
	private static void pauseApp()
	{
		MIDletBridge.getMIDletAccess(GameMain.midlet).pauseApp();
	}

	@Test
	public void thePhonePausesTheMenuAndTheGame() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		pauseApp();
		assertTrue(BaseCanvas.backPending);
		Phone.press(Phone.SELECT);
		assertFalse("a key wakes the menu", BaseCanvas.backPending);
		assertEquals("and does not choose", 0, Phone.menu().state);

		Phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
		Phone.waitFor("the game", () -> Phone.game() != null && GameMain.loaded == GameMain.total);
		pauseApp();
		assertTrue("the game shows its pause menu", (Boolean) Phone.field(Phone.game(), "paused"));
	}
}
