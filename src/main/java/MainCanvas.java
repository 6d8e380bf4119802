import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's canvas: the one Graphics the screens paint on, the soft keys
 * and the last raw key code.
 */
public class MainCanvas extends GameCanvas
{
	public Graphics graphics;
	public int lastKeyCode;
	public boolean leftSoftKey, rightSoftKey;
	//pointer and latch flags, cleared by the screens
	public boolean pressed, dragging, pointerHeld, keyLatched;

	public MainCanvas()
	{
		super(false);
	}

	public void init()
	{
		setFullScreenMode(true);
		graphics = getGraphics();
	}

	protected void sizeChanged(int width, int height)
	{
		graphics = getGraphics();
	}

	protected void keyPressed(int keyCode)
	{
		lastKeyCode = keyCode;
		if (keyCode == -6)
			leftSoftKey = true;
		if (keyCode == -7)
			rightSoftKey = true;
	}

	protected void keyReleased(int keyCode)
	{
		if (keyCode == lastKeyCode)
			lastKeyCode = 0;
		if (keyCode == -6)
			leftSoftKey = false;
		if (keyCode == -7)
			rightSoftKey = false;
	}

	protected void hideNotify()
	{
		if (GameMain.mainScreen != null)
			GameMain.mainScreen.pause();
	}
}
