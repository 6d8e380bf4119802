import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of an animation set, by name or by number, looping
 * or once, a frame every few updates.
 */
public class Animator
{
	private static final int TICKS_PER_FRAME = 3;
	private ResourceFile sheet;
	private int animation = -1;
	private int frame;
	private int ticks;
	private boolean once;
	private boolean finished;

	public void setSheet(ResourceFile sheet)
	{
		this.sheet = sheet;
		animation = -1;
	}

	public void load(ResourceFile sheet)
	{
		setSheet(sheet);
	}

	//plays animation i, looping
	public void setAction(int i)
	{
		start(i, false);
	}

	//plays animation i once
	public void setSpeed(int i)
	{
		start(i, true);
	}

	public void play(String name)
	{
		start(sheet.indexOf(name), false);
	}

	public void setAnimation(String name)
	{
		play(name);
	}

	public void playOnce(String name)
	{
		start(sheet.indexOf(name), true);
	}

	private void start(int i, boolean once)
	{
		animation = i;
		this.once = once;
		frame = 0;
		ticks = 0;
		finished = i < 0;
	}

	public void update()
	{
		if (finished || ++ticks < TICKS_PER_FRAME)
			return;
		ticks = 0;
		if (++frame >= sheet.frameCount(animation))
		{
			if (once)
			{
				frame--;
				finished = true;
			}
			else
				frame = 0;
		}
	}

	public boolean isFinished()
	{
		return finished;
	}

	//x is the left edge, y the feet
	public void draw(Graphics g, int x, int y)
	{
		if (animation >= 0)
			sheet.drawFrame(g, animation, frame, x, y);
	}
}
