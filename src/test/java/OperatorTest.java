import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class OperatorTest
{
	//the README's JAD, in the given mode
	private static String jad(int mode) throws Exception
	{
		String text = new String(Files.readAllBytes(Paths.get("operator.jad")), "ISO-8859-1");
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
}
