/**
 * The screens' superclass: the view rectangle, fonts, sprite packs and flags
 * that the menu and the game share.
 */
public abstract class BaseCanvas extends GameMain
{
	/**
	 * where the view starts on the canvas
	 */
	public static int originX, originY;
	//the view as the menu names it, and as the game names it
	public static int viewWidth, viewHeight;
	public static int areaWidth, areaHeight;
	public static int screenWidth, screenHeight;
	public static int canvasWidth, canvasHeight;

	public static BitmapFont textFont, highlightFont, font, shadowFont;
	public static ScriptFile spriteSheet, audio;
	public static Sound sound = new Sound();

	public static boolean languageChosen;
	/**
	 * set when the phone pauses the app; the next key only clears it and chooses nothing
	 */
	public static boolean backPending;
	public static boolean showEnding;
	public static byte completionPercent;
	public static int lastLevel;
	public static boolean levelSelected;
}
