/*
 * Picks the second language and no sound on first start, exits through the confirm dialog, then
 * restarts to check that the records kept the language.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void reachesTheMainMenuInTheChosenLanguageWhichTheRecordsKeep() throws Exception
	{
		Phone.start();
		assertEquals("the language list comes first", 2, Phone.menu().state);
		// Down moves to the second language, French by the texts checked below.
		Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
		assertEquals("then the sound dialog", 40, Phone.menu().state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.menu().state);
		assertEquals(1, GameMain.language);
		assertEquals("Choisir", GameMain.menuTexts[0].toString());
		assertEquals(0, BaseCanvas.sound.mode);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("exit asks to confirm", 42, Phone.menu().state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.menu().state);
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		Phone.waitFor("the end of the frame loop", () -> !GameMain.mainScreen.running);

		// Language is set back to 0 before the restart, yet 1 is read back.
		Phone.restart(() -> GameMain.language = 0);
		assertEquals(2, Phone.menu().state);
		assertEquals(1, GameMain.language);
		assertEquals("Jouer", ((StringBuffer[]) Phone.field(Phone.menu(), "menuStrings"))[0].toString());
	}
}
