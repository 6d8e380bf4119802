import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one colour, in the device font of the size that "8" (small) or
 * "9" (medium) names: single lines, wrapped lines, scrolled lines, and lines
 * in which a token character stands for a frame of a sprite pack.
 * A '|' in a text breaks the line.
 */
public class BitmapFont
{
	private Font face;
	private int color;
	public int primaryColor;
	public int secondaryColor;
	public final int height;
	public final int lineHeight;
	public int lineCount;

	public BitmapFont(String size, int rgb)
	{
		face = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, "8".equals(size) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
		primaryColor = color = rgb;
		secondaryColor = (rgb >> 1) & 0x7F7F7F;
		height = lineHeight = face.getHeight();
	}

	public void setColor(int rgb)
	{
		color = rgb;
	}

	public void reset()
	{
		lineCount = 0;
	}

	public void prepare()
	{
		reset();
	}

	public int charWidth(char c)
	{
		return face.charWidth(c);
	}

	public int stringWidth(StringBuffer text)
	{
		return face.stringWidth(text.toString());
	}

	public int width(StringBuffer text)
	{
		return stringWidth(text);
	}

	//anchor 0 is left, Graphics.HCENTER centred; y is the top
	public void drawString(Graphics g, StringBuffer text, int x, int y, int anchor)
	{
		drawLine(g, text.toString(), x, y, anchor);
	}

	public void draw(Graphics g, StringBuffer text, int x, int y, int anchor)
	{
		drawString(g, text, x, y, anchor);
	}

	//counts the lines into lineCount, and draws them unless paint is false
	public void drawWrapped(Graphics g, StringBuffer text, int x, int y, int width, int spacing, boolean paint, boolean centred)
	{
		Vector lines = wrap(text.toString(), width);
		lineCount = lines.size();
		for (int i = 0; paint && i < lines.size(); i++)
			drawLine(g, (String) lines.elementAt(i), x, y + i * (lineHeight + spacing), centred ? Graphics.HCENTER : 0);
	}

	public void draw(Graphics g, StringBuffer text, int x, int y, int width, int spacing, boolean paint, boolean centred)
	{
		drawWrapped(g, text, x, y, width, spacing, paint, centred);
	}

	//line i stands at y + i * lineHeight; only lines firstLine .. firstLine + lines - 1 are drawn
	public void drawScrolled(Graphics g, StringBuffer text, int x, int y, int width, int firstLine, int lines)
	{
		Vector all = wrap(text.toString(), width);
		lineCount = all.size();
		for (int i = Math.max(firstLine, 0); i < all.size() && i < firstLine + lines; i++)
			drawLine(g, (String) all.elementAt(i), x, y + i * lineHeight, 0);
	}

	public void draw(Graphics g, StringBuffer text, int x, int y, int width, int firstLine, int lines)
	{
		drawScrolled(g, text, x, y, width, firstLine, lines);
	}

	//wrapped lines in which each token is drawn as the frame of the sprite pack
	public void drawWrappedWithIcons(Graphics g, StringBuffer text, int x, int y, int width, int spacing, boolean paint, boolean centred,
		int iconX, int iconY, boolean icons, ScriptFile sheet, int frame, char token)
	{
		Vector lines = wrap(text.toString(), width);
		lineCount = lines.size();
		for (int i = 0; paint && i < lines.size(); i++)
			drawWithIcons(g, new StringBuffer((String) lines.elementAt(i)), x + iconX, y + iconY + i * (lineHeight + spacing),
				centred ? Graphics.HCENTER : 0, icons ? sheet : null, frame, token);
	}

	public void drawFancy(Graphics g, StringBuffer text, int x, int y, int width, int spacing, boolean paint, boolean centred,
		int iconX, int iconY, boolean icons, ScriptFile sheet, int frame, char token)
	{
		drawWrappedWithIcons(g, text, x, y, width, spacing, paint, centred, iconX, iconY, icons, sheet, frame, token);
	}

	public void drawWithIcons(Graphics g, StringBuffer text, int x, int y, int anchor, ScriptFile sheet, int frame, char token)
	{
		String s = text.toString();
		int iconWidth = sheet == null ? 0 : sheet.frameWidth(frame);
		int total = 0;
		for (int i = 0; i < s.length(); i++)
			total += s.charAt(i) == token ? iconWidth : face.charWidth(s.charAt(i));
		if (anchor == Graphics.HCENTER)
			x -= total / 2;
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || s.charAt(i) == token)
			{
				String part = s.substring(start, i);
				drawLine(g, part, x, y, 0);
				x += face.stringWidth(part);
				if (i < s.length() && sheet != null)
				{
					sheet.drawFrame(g, frame, x, y + (lineHeight - sheet.frameHeight(frame)) / 2);
					x += iconWidth;
				}
				start = i + 1;
			}
		}
	}

	private void drawLine(Graphics g, String line, int x, int y, int anchor)
	{
		g.setFont(face);
		g.setColor(color);
		g.drawString(line, x, y, (anchor == Graphics.HCENTER ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
	}

	//breaks the text into lines no wider than width, at spaces and at '|'
	private Vector wrap(String text, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length())
		{
			int end = text.indexOf('|', start);
			if (end < 0)
				end = text.length();
			String paragraph = text.substring(start, end);
			while (face.stringWidth(paragraph) > width && paragraph.indexOf(' ') > 0)
			{
				int cut = paragraph.lastIndexOf(' ');
				while (cut > 0 && face.stringWidth(paragraph.substring(0, cut)) > width)
					cut = paragraph.lastIndexOf(' ', cut - 1);
				if (cut <= 0)
					cut = paragraph.indexOf(' ');
				lines.addElement(paragraph.substring(0, cut));
				paragraph = paragraph.substring(cut + 1);
			}
			lines.addElement(paragraph);
			start = end + 1;
		}
		return lines;
	}
}
