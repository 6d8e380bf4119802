/*
 * Runs the menu under JADs made from operator.jad with a chosen Operator-Mode. In mode 1, the
 * fourth item asks first (state 42), the left soft key goes back to state 0, and help becomes the
 * fifth item (state 60). In mode 3, the same item opens the operator screen, state 127, which LEFT
 * leaves. With the English item property dropped, the menu draws only its five labels.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OperatorTest
{
	//the README's JAD, in the given mode, without the dropped properties
	private static String jad(int mode, String... dropped) throws Exception
	{
		String text = new String(Files.readAllBytes(Paths.get("operator.jad")), "ISO-8859-1");
		// Multiline mode lets ^ match at each line start, so each pattern removes a whole property
		// line with its \n. Only a literal "Operator-Mode: 1" is rewritten, so mode 1 leaves the
		// text as read.
		for (String property : dropped)
			text = text.replaceAll("(?m)^" + property + ":.*\n", "");
		File file = File.createTempFile("operator", ".jad");
		Files.write(file.toPath(), text.replace("Operator-Mode: 1", "Operator-Mode: " + mode).getBytes("ISO-8859-1"));
		return file.getPath();
	}

	@Test
	public void theOperatorItemAsksThenOpensTheUrlOrShowsItsScreen() throws Exception
	{
		Phone.start("--propertiesjad", jad(1));
		Phone.toMainMenu();
		StringBuffer[] dialogTexts = (StringBuffer[]) Phone.field(Phone.menu(), "dialogTexts");
		assertEquals("Open the operator's site?", dialogTexts[9].toString());
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals("it asks first", 42, Phone.menu().state);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, Phone.menu().state);
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals("help is the fifth item now", 60, Phone.menu().state);

		Phone.restart(() -> { }, "--propertiesjad", jad(3));
		Phone.toMainMenu();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals("the operator screen", 127, Phone.menu().state);
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.menu().state);
	}

	@Test
	public void withoutAnItemInItsLanguageTheMenuDrawsItsFiveLabels() throws Exception
	{
		Phone.start("--propertiesjad", jad(1, "Operator-Menu-EN"));
		Phone.toMainMenu();
		MenuScreen menu = Phone.menu();
		//the frame loop ends, so that the items are drawn here alone
		MIDletBridge.getMIDletAccess(GameMain.midlet).destroyApp(true);
		Thread.sleep(200);
		// drawItems is private, so it is reached by reflection and run on a 176 by 208 image;
		// textBuffer then holds the last label drawn.
		Method drawItems = MenuScreen.class.getDeclaredMethod("drawItems", Graphics.class, int.class);
		drawItems.setAccessible(true);
		drawItems.invoke(menu, Image.createImage(176, 208).getGraphics(), 0);
		StringBuffer[] menuStrings = (StringBuffer[]) Phone.field(menu, "menuStrings");
		assertEquals("the last item is the fifth label", menuStrings[4].toString(), Phone.field(menu, "textBuffer").toString());
	}
}
