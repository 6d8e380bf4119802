import java.io.IOException;
import java.util.Vector;

/**
 * A level map. The resource is text: "columns rows", then the rows of
 * layer 0 (background tile + 1), then the rows of layer 1 (tile codes),
 * one number a tile.
 */
public class TileMap
{
	public short columns;
	public short rows;
	public byte[][][] layers;

	public void load(String name) throws IOException
	{
		Vector tokens = ScriptFile.readTokens(name);
		columns = Short.parseShort((String) tokens.elementAt(0));
		rows = Short.parseShort((String) tokens.elementAt(1));
		layers = new byte[2][rows][columns];
		int t = 2;
		for (int layer = 0; layer < 2; layer++)
			for (int r = 0; r < rows; r++)
				for (int c = 0; c < columns; c++)
					layers[layer][r][c] = (byte) Integer.parseInt((String) tokens.elementAt(t++));
	}
}
