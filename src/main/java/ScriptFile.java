import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite pack: numbered frames cut from one image. The resource is text:
 * the image's name, then "x y width height" of each frame, frame 0 first.
 */
public class ScriptFile
{
	private Image image;
	private int[] frames;

	public ScriptFile(String name, boolean load) throws IOException
	{
		Vector tokens = readTokens(name);
		image = Image.createImage((String) tokens.elementAt(0));
		frames = new int[tokens.size() - 1];
		for (int i = 0; i < frames.length; i++)
			frames[i] = Integer.parseInt((String) tokens.elementAt(i + 1));
	}

	public void drawFrame(Graphics g, int frame, int x, int y)
	{
		g.drawRegion(image, frames[frame * 4], frames[frame * 4 + 1], frameWidth(frame), frameHeight(frame), 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void draw(Graphics g, int frame, int x, int y)
	{
		drawFrame(g, frame, x, y);
	}

	public int frameWidth(int frame)
	{
		return frames[frame * 4 + 2];
	}

	public int getWidth(int frame)
	{
		return frameWidth(frame);
	}

	public int frameHeight(int frame)
	{
		return frames[frame * 4 + 3];
	}

	public int getHeight(int frame)
	{
		return frameHeight(frame);
	}

	//the words of a text resource, split at white space
	public static Vector readTokens(String name) throws IOException
	{
		InputStream in = ScriptFile.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("no resource " + name);
		Vector tokens = new Vector();
		StringBuffer word = new StringBuffer();
		int c;
		do
		{
			c = in.read();
			if (c > ' ')
				word.append((char) c);
			else if (word.length() > 0)
			{
				tokens.addElement(word.toString());
				word.setLength(0);
			}
		}
		while (c != -1);
		in.close();
		return tokens;
	}
}
