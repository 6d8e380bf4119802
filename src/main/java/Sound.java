import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music: on (mode not 0) or off; a track plays from the resource
 * "/" + track + ".mid", looping as often as asked (-1 without end).
 */
public class Sound
{
	public int mode;
	public int volume = 100;
	private Player player;

	public void play(int track, int loops)
	{
		// any track already playing is closed first, even when music is off, so two never overlap
		apply(true);
		if (mode == 0)
			return;
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
			player.setLoopCount(loops);
			player.start();
		}
		catch (Exception e)
		{
			// a track that fails to load or start is closed and dropped, leaving no player
			apply(true);
		}
	}

	//stops the music that is playing
	public void apply(boolean stop)
	{
		if (stop && player != null)
		{
			try
			{
				player.close();
			}
			catch (Exception e)
			{
			}
			player = null;
		}
	}

	public StringBuffer statusText()
	{
		// text 6 when music is on, text 7 when off
		return GameMain.menuTexts[mode != 0 ? 6 : 7];
	}
}
