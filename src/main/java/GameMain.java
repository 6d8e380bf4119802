/*
 * Holds the game's shared static state and helpers: key polling over the canvas, a random source,
 * text loading from language-sectioned resource files, screen refresh and a loading bar, and saved
 * progress with its record-store persistence. start connects the canvas to the display, loads
 * saved records, then builds the world and the main screen. isKeyPressed compares the two most
 * recent pollKeys results, so it needs exactly one pollKeys per frame. Progress fields come in
 * current/backup pairs: backupState and restoreBackup copy between them, and saveRecords and
 * loadRecords must write and read the same fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMain
{
	public static Cheat world;
	public static MID midlet;
	public static Display display;
	public static Util mainScreen;
	
	public static MainCanvas canvas; //main canvas

	/**
	 * keyStates holds the mask from the latest pollKeys and prevKeyStates the one before it;
	 * isKeyPressed relies on the pair.
	 */
	public static int keyStates, prevKeyStates;
	public static GameScreen listener;
	
	public static int counter;
	public static int ticks;
	
	public static long nowTime;
   
	public static int score;

	public static int drawCount;
	
	/**
	 * Seeded from the clock, so random sequences differ between runs.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	public static int loaded, total;

	public static int gauge;
	public static int cursor;
	/**
	 * Area that drawProgressBar positions its bar within.
	 */
	public static int barX, barY, barWidth, barHeight;
    
    public static BitmapFont blackFont = new BitmapFont("9", 0x000000);
	public static BitmapFont whiteFont = new BitmapFont("9", 0xFFFFFF);
    
    public static StringBuffer[] menuTexts = new StringBuffer[3];
	public static StringBuffer[] labels = new StringBuffer[10];
	public static StringBuffer scratchText;
	public static StringBuffer statusText;

	public static byte spareByte, spareByte2;
	public static boolean spareFlag;
	/**
	 * Index into languageCodes, not a code itself; it is saved as the first byte of the record.
	 */
	public static byte language = 0;
	/**
	 * Codes matched against the number after '^' in a text resource to pick the current language's
	 * section.
	 */
	public static final byte[] languageCodes = {1, 2, 3, 4, 5, 6};
	public static ScriptFile scriptFile;
	public static Image splashImage;
	
	public static boolean soundOn = false;

	//forgets the keys: those held now count again only when pressed anew
	public static void clearKeys()
	{
		canvas.lastKeyCode = 0;
		canvas.leftSoftKey = false;
		canvas.rightSoftKey = false;
		keyStates = prevKeyStates = canvas.getKeyStates();
	}
	
	/**
	 * Unlike clearKeys, this zeroes both masks, so a key still held when the screen changes reads
	 * as newly pressed at the next pollKeys.
	 */
	public static void setListener(GameScreen listener)
	{
		GameMain.listener = listener;
		canvas.lastKeyCode = 0;
		canvas.leftSoftKey = false;
		canvas.rightSoftKey = false;
		keyStates = prevKeyStates = 0;
	}

	public static void pollKeys()
	{
		prevKeyStates = keyStates;
		keyStates = 0;
		
		keyStates = canvas.getKeyStates();
		
		// These key codes (53 is the standard code for the 5 key) replace the whole mask with 256,
		// the fire bit of the MIDP key-state mask, dropping any bits read above.
		if (canvas.lastKeyCode == -20 || canvas.lastKeyCode == 53 || canvas.lastKeyCode == 20)
			keyStates = 256;
		// The soft-key flags also replace the mask rather than adding to it; when both are set the
		// right soft key wins because it is checked last.
		if (canvas.leftSoftKey)
			keyStates = 65536;
		if (canvas.rightSoftKey)
			keyStates = 131072;
	}
	
	public static boolean isKeyHeld(int mask)
	{
		return (keyStates & mask) != 0;
	}
	
	/**
	 * True only on the poll where the bit turns on: with mask 256, prev 0 and now 256 it is true,
	 * and on the next poll with the key still down it is false.
	 */
	public static boolean isKeyPressed(int mask)
	{
		return (keyStates & mask) != 0 && (prevKeyStates & mask) == 0;
	}

	
	/**
	 * For a positive bound the result lies in 0..bound-1; bound 0 returns 0 instead of dividing by
	 * zero.
	 */
	public static int nextRandom(int bound)
	{
		int result;
		if (bound == 0)
			return 0;
		result = Math.abs(random.nextInt()) % bound;
		return result;
	}
	
	/**
	 * The canvas is initialised before it is shown, and records load before the world and main
	 * screen are constructed, so saved fields such as language already hold their stored values
	 * then.
	 */
	public static void start(MID midlet) throws Exception
	{
		GameMain.midlet = midlet;
		
		//create canvas
		canvas = new MainCanvas();
		canvas.init();
		
		//show the canvas
		display = Display.getDisplay(midlet);
		display.setCurrent(canvas);
        
		loadRecords();
		world = new Cheat();
		mainScreen = new Util();
		mainScreen.init();
	}

	public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int dstX, int dstY, int anchor)
	{
		graphics.drawRegion(image, srcX, srcY, width, height, 0, dstX, dstY, anchor);
	}


	private static int readChar(InputStreamReader in) throws IOException
	{
		return in.read();
	}

    public final StringBuffer readPart(String name, int part)
	{
		return readPartText(name, part);
	}

	/**
	 * Splits a part's text into lines at '|'. For "ab|c" numLines is 2: the first line collects a
	 * and b, the bar ends it and is skipped, and the second collects c and ends at the buffer's
	 * end. A trailing bar gives an empty last line.
	 */
	public final StringBuffer[] readPartLines(String name, int part)
	{
		StringBuffer buffer = readPartText(name, part);
		
		int numLines = 1; //one line more than number of line breaks
		int bufferOffset = 0;
		int i = buffer.length();
		
		while (--i >= 0)
			if (buffer.charAt(i) == '|')
				numLines++;
		
		//create line buffers
		StringBuffer[] result = new StringBuffer[numLines];
			
		for (int j = 0; j < numLines; j++)
		{
			result[j] = new StringBuffer();
			
			boolean atEnd = false;
			while (!atEnd)
			{
				if ((bufferOffset < buffer.length()) && (buffer.charAt(bufferOffset) != '|'))
				{
					//append next character to line
					result[j].append(buffer.charAt(bufferOffset));
					bufferOffset++;
				}
				else
				{
					//end line
					atEnd = true;
					// Steps past the '|' (or past the end), so the next line starts after the
					// separator.
					bufferOffset++;
				}
			}
		}
		return result;
	}

	/**
	 * Reads a resource laid out in language sections opened by '^' code '~' and, inside them,
	 * parts opened by '#' number '~', each text ending at the next '~'. It scans to the section
	 * whose code equals languageCodes[language], then returns the text right after that header
	 * when part is negative, or the text of part number part. Failures are printed and the buffer
	 * is returned as it stands, empty if nothing was read.
	 */
	private StringBuffer readPartText(String name, int part)
	{
		StringBuffer buffer = new StringBuffer();
		
		InputStreamReader reader = null;
		try
		{
			boolean found = false;
			InputStream in = null;
			StringBuffer s = null;
			in = getClass().getResourceAsStream(name);
			reader = new InputStreamReader(in, "ISO8859_1"); 
			int c=readChar(reader);
			//find the section of the current language
			while (c != -1 && !found)
			{
				if (c == '^')
				{
					s = readUntil(reader, (byte) '~');
					// A header number that does not parse throws NumberFormatException, which ends
					// the whole read through the catch below.
					if  (Integer.parseInt(s.toString()) == languageCodes[language])
						found = true;
				}
				
				if (!found)
				{
					c=readChar(reader);
				}
			}
			
			// Reaching the end of the stream means no section matched; the exception is caught
			// below and an empty buffer is returned.
			if (c == -1)
				throw new Exception("unknown language" + languageCodes[language] + " @ part=" + part);

			found = false;
			int partChar;
			partChar = 0;
			if (part < 0) //return the whole part as text
			{
				buffer = readUntil(reader, (byte) '~');
			}
			else
			{
				//find the requested part within the language section
				while (partChar != -1 && !found && partChar != '@')
				{
					if (partChar == '#')
					{
						if (Integer.parseInt((readUntil(reader, (byte) '~')).toString()) == part)
						{
							found = true;
						}
					}
					if (!found)
						partChar = readChar(reader);
				}
				if (partChar == -1)
				{	
					throw new Exception("Unknown part of file" + part);
				}
				else	
				{
					buffer=readUntil(reader,(byte)'~');
				}
			}
			
		}
		catch (Exception e)
		{
			System.out.println("Part File Read Error: " + e);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return buffer;
	}
	/**
	 * Reads up to the end marker, consuming the marker but leaving it out of the result; returns
	 * null if the stream ends or fails first, so callers get null rather than partial text.
	 */
	private static StringBuffer readUntil(InputStreamReader reader, byte end)
	{
		try
		{
			int c;
			StringBuffer buffer = new StringBuffer();
	      	c=readChar(reader);

			while (c != -1)
			{
				if (c == end)
					return buffer; 
				else
					buffer.append((char) c);
				c=readChar(reader);
			}
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Replaces the whole store with a single record. Deleting first leaves the new store without
	 * record 1, so setRecord throws and addRecord creates it; the first record in a new store
	 * receives ID 1, the ID loadRecords reads.
	 */
	public static void saveRecords()
	{
		RecordStore		 rs = null;
		try
		{
			//delete old..
			try
			{
				RecordStore.deleteRecordStore("1");
			}
			catch (RecordStoreNotFoundException e)
			{
			}          
			rs = RecordStore.openRecordStore("1", true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
	
			// This write order is the record format; loadRecords reads the same fields with the
			// same types in the same order, so any change must be made in both.
			dos.writeByte(language);

			dos.writeInt(level);

			dos.writeByte(coins);

			dos.writeInt(savedScore);
			dos.writeByte(lives);
			dos.writeBoolean(largeMode);
			
			dos.writeInt(backupLevel);
			dos.writeByte(backupCoins);
			dos.writeInt(backupScore);
			dos.writeByte(backupLives);
			dos.writeBoolean(backupLargeMode);

			dos.writeInt(playSeconds);
			
			// Only the first 8 of each row's 10 columns are stored.
			for (int j = 0; j < rowCount; j++)
				for (int i = 0; i < 8; i++)
					dos.writeInt(scoreTable[j][i]);

			// The levelUnlocked arrays have one more slot than tierKinds; that last slot is not
			// saved.
			for (int i = 0; i < tierKinds.length; i++)
			{
				dos.writeBoolean(levelUnlocked[i]);
				dos.writeInt(bestScores[i]);
				dos.writeByte(bestItems[i]);
				dos.writeShort(bestKills[i]);
				dos.writeByte(itemTotals[i]);
				dos.writeShort(enemyTotals[i]);
				dos.writeShort(bestTimes[i]);
				dos.writeByte(levelPercents[i]);

				dos.writeBoolean(levelUnlockedBackup[i]);
				dos.writeInt(bestScoresBackup[i]);
				dos.writeByte(bestItemsBackup[i]);
				dos.writeShort(bestKillsBackup[i]);
				dos.writeByte(itemTotalsBackup[i]);
				dos.writeShort(enemyTotalsBackup[i]);
				dos.writeShort(bestTimesBackup[i]);
				dos.writeByte(levelPercentsBackup[i]);
			}
			dos.flush();
			
			byte[] data = bos.toByteArray();
			try
			{
				rs.setRecord(1, data, 0, data.length);
			}
			catch (InvalidRecordIDException e)
			{	//no such record exists yet, add it
				rs.addRecord(data, 0, data.length);
			}
			dos.close();
			bos.close();

		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * On first run the store is created empty, getRecord(1) throws and every field keeps its
	 * initial value. If reading fails partway, fields read before the failure keep their loaded
	 * values and later ones keep what they held.
	 */
	public static void loadRecords()
	{
		RecordStore		 rs = null;
		try
		{
			rs = RecordStore.openRecordStore("1", true);

			ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(1));
			DataInputStream dis = new DataInputStream(bis);
	
			language = dis.readByte();

			level = dis.readInt();

			coins = dis.readByte();

			savedScore = dis.readInt();
			lives = dis.readByte();
			largeMode = dis.readBoolean();

			backupLevel = dis.readInt();
			backupCoins = dis.readByte();
			backupScore = dis.readInt();
			backupLives = dis.readByte();
			backupLargeMode = dis.readBoolean();

			playSeconds = dis.readInt();

			for (int j = 0; j < rowCount; j++)
				for (int i = 0; i < 8; i++)
					scoreTable[j][i] = dis.readInt();
			
			for (int i = 0; i < tierKinds.length; i++)
			{
				levelUnlocked[i] = dis.readBoolean();
				bestScores[i] = dis.readInt();
				bestItems[i] = dis.readByte();
				bestKills[i] = dis.readShort();
				itemTotals[i] = dis.readByte();
				enemyTotals[i] = dis.readShort();
				bestTimes[i] = dis.readShort();
				levelPercents[i] = dis.readByte();

				levelUnlockedBackup[i] = dis.readBoolean();
				bestScoresBackup[i] = dis.readInt();
				bestItemsBackup[i] = dis.readByte();
				bestKillsBackup[i] = dis.readShort();
				itemTotalsBackup[i] = dis.readByte();
				enemyTotalsBackup[i] = dis.readShort();
				bestTimesBackup[i] = dis.readShort();	
				levelPercentsBackup[i] = dis.readByte();
			}

			dis.close();
			bis.close();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Its length, 21, sizes the per-level arrays and bounds the per-level loops in save, load,
	 * backup, restore and reset.
	 */
	public static byte[]  tierKinds = {
		0, 0, 0, 0, 0, 0, 0, 0, 0,
		2, 2, 2, 2, 2, 2,
		1, 1, 1, 1, 1, 1,
	};
    public static byte[]	 tierLevels = {
    	1, 2, 3, 4, 5, 6, 7, 8,
    	1, 1, 2, 3, 4, 5,
    	2, 1, 2, 3, 4, 5,
    	0,
    };
	/**
	 * One slot longer than tierKinds; the loops in this class touch only the first
	 * tierKinds.length slots.
	 */
	public static boolean[]		levelUnlocked = new boolean[tierKinds.length + 1];
 	public static int[]			bestScores = new int[tierKinds.length];
	public static byte[]		bestItems = new byte[tierKinds.length];
	public static short[]		bestKills = new short[tierKinds.length];
 	public static byte[]		itemTotals = new byte[tierKinds.length];
 	public static short[]		enemyTotals = new short[tierKinds.length];
 	public static short[]		bestTimes = new short[tierKinds.length];
  	public static byte[]		levelPercents = new byte[tierKinds.length];
	
	public static int				level; 
	public static byte			coins;
	public static int			savedScore;
	public static byte			lives = 3;
	public static boolean			largeMode;
	public static int 				backupLevel;
	public static byte			backupCoins;
	public static int		backupScore;	
	public static byte			backupLives = 3;
	public static boolean			backupLargeMode;
	public static int				playSeconds;
	public static boolean[]		levelUnlockedBackup = new boolean[tierKinds.length + 1];
 	public static int[]			bestScoresBackup = new int[tierKinds.length];
	public static byte[]		bestItemsBackup = new byte[tierKinds.length];
	public static short[]		bestKillsBackup = new short[tierKinds.length];
 	public static byte[]		itemTotalsBackup = new byte[tierKinds.length];
 	public static short[]		enemyTotalsBackup = new short[tierKinds.length];
 	public static short[]		bestTimesBackup = new short[tierKinds.length];
 	public static byte[]		levelPercentsBackup = new byte[tierKinds.length];

    /**
     * 6 rows of 10 ints, of which save and load use columns 0 to 7 for rowCount rows; each
     * defaultScores row has 8 entries, matching those columns.
     */
    public static int[][]		scoreTable = new int[6][10];
	/**
	 * Number of scoreTable rows that saveRecords and loadRecords handle.
	 */
	public static byte rowCount = 6;
	public static byte insertRowIndex;
	//default table entries: name as character codes, then score and level
	public static int[][] defaultScores = {
		{99, 111, 119, 0, 0, 0, 600000, 50},
		{115, 117, 112, 101, 114, 0, 500000, 45},
		{99, 104, 105, 99, 107, 110, 400000, 40},
		{114, 101, 100, 103, 117, 121, 300000, 35},
		{109, 117, 109, 0, 0, 0, 200000, 30},
		{100, 97, 100, 0, 0, 0, 100000, 25},
	};
	
	/**
	 * Copies the per-level stats, level, coins and score from the backup fields into the current
	 * ones; lives and largeMode are not restored, and nothing is saved here.
	 */
	public static void restoreBackup()
	{
		try
		{
			for (int i = 0; i < tierKinds.length; i++)
			{
				levelUnlocked[i] = levelUnlockedBackup[i];
				bestScores[i] = bestScoresBackup[i];
				bestItems[i] = bestItemsBackup[i];
				bestKills[i] = bestKillsBackup[i];
				itemTotals[i] = itemTotalsBackup[i];
				enemyTotals[i] = enemyTotalsBackup[i];
				bestTimes[i] = bestTimesBackup[i];
				levelPercents[i] = levelPercentsBackup[i];
			}

			level = backupLevel;

			coins = backupCoins;

			savedScore = backupScore;
		}
		catch (Exception e)
		{
   		}
	}
	
	/**
	 * The reverse of restoreBackup, covering the same fields, so lives and largeMode are not
	 * backed up either.
	 */
	public static void backupState()
	{
		try
		{
			for (int i = 0; i < tierKinds.length; i++)
			{
				levelUnlockedBackup[i] = levelUnlocked[i];
				bestScoresBackup[i] = bestScores[i];
				bestItemsBackup[i] = bestItems[i];
				bestKillsBackup[i] = bestKills[i];
				itemTotalsBackup[i] = itemTotals[i];
				enemyTotalsBackup[i] = enemyTotals[i];
				bestTimesBackup[i] = bestTimes[i];
				levelPercentsBackup[i] = levelPercents[i];
			}

			backupLevel = level;

			backupCoins = coins;

			backupScore = savedScore;
		}
		catch (Exception e)
		{
   		}
	}

   
	/**
	 * Clears progress, backups and playSeconds and sets both lives counts to 3, then saves at once
	 * so the cleared state persists; language and scoreTable keep their values.
	 */
	public static void resetState()
	{
		level = 0;

		coins = 0;

		savedScore = 0;
		lives = 3;
		largeMode = false;

		backupLevel = 0;

		backupCoins = 0;

		backupScore = 0;
		backupLives = 3;
		backupLargeMode = false;

		playSeconds = 0;
		
		for (int i = 0; i < tierKinds.length; i++)
		{
			levelUnlocked[i] = false;
			bestScores[i] = 0;
			bestItems[i] = 0;
			bestKills[i] = 0;
			itemTotals[i] = 0;
			enemyTotals[i] = 0;
			bestTimes[i] = 0;
			levelPercents[i] = 0;

			levelUnlockedBackup[i] = false;
			bestScoresBackup[i] = 0;
			bestItemsBackup[i] = 0;
			bestKillsBackup[i] = 0;
			itemTotalsBackup[i] = 0;
			enemyTotalsBackup[i] = 0;
			bestTimesBackup[i] = 0;
			levelPercentsBackup[i] = 0;
			
		}	
		
		saveRecords();
	}
	
	public static byte[] bossLevels = {
		20, 
		8, 
		14,
		-1,
	};
	
	/**
	 * Paints through the current listener, if any, into the canvas graphics and pushes the result
	 * to the screen; drawCount counts every call, including those with no listener.
	 */
	public static void refreshScreen()
	{
		drawCount++;
		if (listener != null)
			listener.paint(canvas.graphics);
		
		canvas.flushGraphics();
		
		System.gc();
		Thread.yield();
		System.gc();
	}
    
	public static int     colorPanel    = 86867;    
    public static int		colorBase = 86867;
	public static int		colorHighlight = 16743936;
	public static int		colorBar = 10116004;
	public static boolean		gameOver;

	/**
	 * The track spans the middle three fifths of barWidth, starting barWidth/5 in, so it is
	 * centred. With barWidth 200 and progress 50 the track is 120 px wide from barX+40 and the
	 * fill is 60 px. progress is a percentage, and 100 fills the track.
	 */
	public static void drawProgressBar(Graphics graphics, int progress)
	{
		int barLength = barWidth * 3 / 5;
		int barFill = barLength * progress / 100;
		
        // A 7 px strip whose bottom sits barHeight/25 above the bottom of the bar area; inside it
        // the 3 px track is inset 2 px on every side.
        int y = barY + barHeight - barHeight / 25 - 7;
        graphics.setColor(0x101010);
        graphics.fillRect(barX + barWidth / 5 - 2, y, barLength + 4, 7);
        graphics.setColor(0x000000);
        graphics.fillRect(barX + barWidth / 5, y + 2, barLength, 3);
        graphics.setColor(colorBar);
        graphics.fillRect(barX + barWidth / 5, y + 2, barFill, 3);
		
        // Flushes on its own, so the bar appears without a refreshScreen call.
        canvas.flushGraphics();
    }
}
