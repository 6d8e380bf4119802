/*
 * Checks the settings menu: Right and Select set and toggle music, and reset clears progress and
 * stored records only after its confirmation is accepted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest
{
	/**
	 * The first menu value is the music entry's On or Off text.
	 */
	private static String musicValue() throws Exception
	{
		return ((StringBuffer[]) Phone.field(Phone.menu(), "menuValues"))[0].toString();
	}

	@Test
	public void musicTogglesAndResetClearsProgressOnlyWhenConfirmed() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		// Progress that reset should clear, set here so its effect shows.
		GameMain.levelUnlocked[4] = true;
		GameMain.bestScores[3] = 900;
		GameMain.savedScore = 4000;
		GameMain.lives = 6;
		GameMain.playSeconds = 77;
		GameMain.level = 4;
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(1, Phone.menu().state);
		Phone.press(Phone.RIGHT);
		assertEquals(1, BaseCanvas.sound.mode);
		assertEquals("On", musicValue());
		Phone.press(Phone.SELECT);
		assertEquals(0, BaseCanvas.sound.mode);
		assertEquals("Off", musicValue());

		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals("reset asks first", 41, Phone.menu().state);
		// The right soft key declines, so nothing is cleared.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, Phone.menu().state);
		assertTrue(GameMain.levelUnlocked[4]);
		assertEquals(4000, GameMain.savedScore);

		Phone.press(Phone.SELECT, Phone.SOFT_LEFT);
		assertEquals(1, Phone.menu().state);
		// The setup writes the old values back into memory, so the checks pass only if the restart
		// reads the cleared records.
		Phone.restart(() -> {
			GameMain.levelUnlocked[4] = true;
			GameMain.savedScore = 4000;
		});
		assertFalse(GameMain.levelUnlocked[4]);
		assertEquals(0, GameMain.bestScores[3]);
		assertEquals(0, GameMain.savedScore);
		assertEquals(3, GameMain.lives);
		assertEquals(0, GameMain.playSeconds);
		assertEquals(0, GameMain.level);
	}
}
