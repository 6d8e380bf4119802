import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set: named animations, numbered in the order they are listed,
 * cut from one image. The resource is text: the image's name, then for each
 * animation "name frames x y width height"; its frames stand side by side
 * from x, y.
 */
public class ResourceFile
{
	private Image image;
	private String[] names;
	private int[][] animations;

	public ResourceFile(String name, boolean load) throws IOException
	{
		Vector tokens = ScriptFile.readTokens(name);
		image = Image.createImage((String) tokens.elementAt(0));
		int count = (tokens.size() - 1) / 6;
		names = new String[count];
		animations = new int[count][5];
		for (int i = 0; i < count; i++)
		{
			names[i] = (String) tokens.elementAt(1 + i * 6);
			for (int j = 0; j < 5; j++)
				animations[i][j] = Integer.parseInt((String) tokens.elementAt(2 + i * 6 + j));
		}
	}

	public int indexOf(String name)
	{
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return i;
		return -1;
	}

	public int frameCount(int animation)
	{
		return animations[animation][0];
	}

	//x is the left edge, y the feet
	public void drawFrame(Graphics g, int animation, int frame, int x, int y)
	{
		int[] a = animations[animation];
		g.drawRegion(image, a[1] + frame * a[3], a[2], a[3], a[4], 0, x, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	public void release()
	{
		image = null;
	}

	public void close()
	{
		release();
	}
}
