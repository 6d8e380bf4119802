/**
 * Keeps the hint lines of the texts (part 7 of "m") that the game hands over
 * when it loads.
 */
public class Cheat
{
	public static StringBuffer[] hints;

	public static void setHints(StringBuffer[] lines)
	{
		hints = lines;
	}
}
