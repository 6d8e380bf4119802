/*
 * Runs the game's menu screens as one canvas driven by the integer state field. update reads the
 * key masks once per frame and moves between states, and draw renders whatever state is current.
 * load must run first: it reads the localized string tables, images and scripts, and scales the
 * layout once. enter then resets the selection, applies the JAD properties for the operator link
 * and its prompt, and places the walking sprite. Navigation keeps selected, returnState,
 * lastSelected and yesNoAction in fields, so dialogs and sub-screens can hand control back to the
 * screen that opened them. The small drawing helpers render the shared textBuffer, so each caller
 * fills it right before the call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State codes shared by update and draw: 0 main menu, 1 settings, 2 language list, 3 play submenu,
 * 30 level picker, 31 coin prompt, 32 name entry, 40 to 42 yes/no dialogs, 60 and 61 scrolling
 * texts, 62 score table, 127 full-screen image.
 */
public final class MenuScreen extends BaseCanvas
{

/**
 * Scratch text reused by every draw path. drawText, drawOutlinedText, drawCharText,
 * drawCharTextFull, drawPopup and drawFooter render its current contents, so it must be cleared
 * and refilled right before each call.
 */
private StringBuffer textBuffer = new StringBuffer(12);
private String appVersion;
/**
 * Value suffixes for the settings rows. refreshStatus fills only slots 0 and 1, and drawItems
 * appends slot i to settings row i except on the reset row.
 */
private StringBuffer[] menuValues = new StringBuffer[3];
public int state;
/**
 * Screen to go back to when a dialog, scrolling text, score table or the image screen is left with
 * the back key.
 */
private int returnState;
/**
 * Meaning of a confirmed yes/no dialog in state 42: -1 saves and exits, -62 opens the operator
 * URL, -63 opens it and then exits, and any other value becomes the next state. drawDialog also
 * checks -62 and -63 to pick the operator prompt text.
 */
private byte yesNoAction;
/**
 * Row indices of the music and reset entries in the settings list.
 */
private static byte itemMusic = 0;
private static byte itemReset = 1;
/**
 * Main menu row numbers for the operator link, help and about. idOperator starts at 50, outside
 * the at most six rows, so it matches no row until load or the language choice moves it to 3.
 * update tests idHelp and idAbout before idOperator, so when two of them share a row the earlier
 * test wins.
 */
private static byte idOperator = 50;
private static byte idHelp = 3;
private static byte idAbout = 4;

/**
 * Width and height of the layout that the hard-coded positions are written for. applyScale divides
 * positions by the rounded ratio of these to the view size.
 */
private int referenceWidth = 1760;
private int referenceHeight = 2080;

/**
 * Positions in reference units, divided down by applyScale on the first load.
 */
private int dialogX = 200;
private int dialogY = 380;

private int[] buttonY = {1200, 300};

/**
 * Set by applyScale so the division runs only once; dividing already scaled positions a second
 * time would shrink them again.
 */
private boolean converted = false;

/**
 * Pixels by which the dialog body is lifted above one sixth of the view height.
 */
private int dialogTextOffsetY = 5;

/**
 * Small pixel margin used to place the soft key labels and the gaps between the text rows of the
 * level picker.
 */
private byte fontHeightS2 = 2;

// {y of the first item, number of items, index of the first string}
private int[][] menuLayout = {
    {880, 5, 0}, // main menu

    {400, 2, 8}, // settings

    {850, 5, 0}, // language

    {900, 3, 13},

    {800, 3, 15},

    {800, 3, 18},
};

/**
 * Index 0 lifts the popup above the view centre, and index 1 is the downward offset of item text
 * inside its highlight bar.
 */
private int[] spacing = {16, 1, 10};
/**
 * Pixels added to the font height to get the distance between menu rows.
 */
private byte itemGap = 2;
private StringBuffer[] menuStrings = new StringBuffer[5];
private StringBuffer[] dialogTexts = new StringBuffer[10];
/**
 * Indexed by the language byte. The order 0 to 4 matches the EN, FR, IT, DE, ES suffixes of the
 * operator properties and the rows of btnText.
 */
private String[] languageNames = {"english", "français", "italiano", "deutsch", "español"};
private int selected = 0;
/**
 * Main menu row remembered when a row is chosen. It is restored when settings or the screens in
 * states 60 to 62 are left with the back key.
 */
private int lastSelected;
/**
 * Which answer is highlighted in the yes/no screens; state 40 preselects it from the current sound
 * mode.
 */
private boolean yesSelected = true;
/**
 * Operator link state from the JAD: the URL passed to platformRequest, an image for state 127, and
 * a mode. Mode 0 disables the item, 1 opens the link, 2 opens it and exits, and 3 shows only the
 * image.
 */
private String operatorUrl;
private Image operatorImage;
private int operatorMode;
/**
 * Set when the JAD has no prompt for the current language; the link then opens without a
 * confirmation dialog.
 */
private boolean operatorPromptMissing = false;
/**
 * Gate for showing the operator row. loadOperatorConfig sets it from the URL and clears it
 * whenever operatorError is set.
 */
private boolean operatorEnabled = false;
/**
 * Set by load when the image cannot be loaded, Operator-Mode is absent, or the mode is 0. It keeps
 * the operator item off the menu.
 */
private boolean operatorError = false;
/**
 * While true, choosing the operator row shows the image screen instead of opening the link;
 * loadOperatorConfig clears it.
 */
private boolean operatorLocked = true;
/**
 * Per-language flags, true when the JAD has a menu label for that language. Confirming a language
 * shows the operator row only for a flagged language.
 */
private boolean operatorEN;
private boolean operatorFR;
private boolean operatorIT;
private boolean operatorDE;
private boolean operatorES;
/**
 * Operator row labels indexed by language byte; slot 5 is never filled here.
 */
private String[] operatorMenuStrings = new String[6];
/**
 * True on frames where the last key code is -2; that removes a character in name entry.
 */
private boolean deletePressed = false;
/**
 * Makes update ignore the first frame after enter, so the key press that opened the menu is not
 * also taken as a menu choice.
 */
private boolean skipNextUpdate = false;
private BitmapFont font;
/**
 * Drives the sprite that walks across states 0, 1 and 3. Its animation is swapped between "1r" and
 * "1l" when it turns.
 */
private Animator animator = new Animator();

private ResourceFile resource;
/**
 * Sprite position in view coordinates. enter starts it at x = -40, just off the left edge, and
 * three quarters of the way down.
 */
private short sprX;
private short sprY;
/**
 * 0 walks right and 1 walks left.
 */
private byte sprFacing = 0;
/**
 * Turning point. While walking right the sprite turns once x passes viewWidth + sprTarget; while
 * walking left it turns once x drops below sprTarget.
 */
private short sprTarget;
/**
 * Pixels moved per frame.
 */
private byte sprSpeed = 2;
/**
 * Position in bobSteps, and the current vertical offset added to sprY when drawing.
 */
private byte bobIndex;
private byte bobOffset = 10;
/**
 * Per-frame vertical steps. The twelve +1 and twelve -1 entries cancel, so the offset returns to
 * its start every 42 frames. From 10 it climbs to 16 over the first twelve steps, falls to 4, then
 * climbs back to 10.
 */
private byte[] bobSteps = {1, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, -1, 0,
    0, -1, -1, 0, -1, -1, -1, -1, -1, -1, 0, -1, -1, 0, 0, -1, 0, 0,
    0, 1, 0, 0, 1, 1, 0, 1, 1, 1};
/**
 * Running y coordinate shared by the stacked text rows in draw.
 */
private int textY;
/**
 * Which level-picker arrow is drawn pressed (0 none, 1 left, 2 right), and how many more frames
 * that lasts.
 */
private int pressedArrow = 0;
private int pressedArrowTicks;
/**
 * Name typed in state 32: six characters plus a zero terminator, so appendDigit can always write
 * the terminator after the last character.
 */
private byte[] nameBuffer = new byte[6 + 1];
/**
 * Digit derived from the last key code in name entry. cursorIndex is the box drawn highlighted.
 */
private int keyDigit;
private int cursorIndex;

/**
 * Soft key labels for the language list, one row per language byte, left label first.
 */
private String[][] btnText = {
    {"select", "exit"}, //eng
    {"sélect.", "retour"}, //fran
    {"seleziona", "ind."}, //ita
    {"wählen", "zurück"}, //deutsch
    {"seleccionar", "volver"} //espa
};

/**
 * When true, draw overlays the popup holding menuStrings[16] after the current screen.
 */
private boolean showPopup = false;

// multi-tap characters of the keys 0..9
private static final byte[] table0 = {'0'};
private static final byte[] table1 = {'1'};
private static final byte[] table2 = {'a', 'b', 'c', '2'};
private static final byte[] table3 = {'d', 'e', 'f', '3'};
private static final byte[] table4 = {'g', 'h', 'i', '4'};
private static final byte[] table5 = {'j', 'k', 'l', '5'};
private static final byte[] table6 = {'m', 'n', 'o', '6'};
private static final byte[] table7 = {'p', 'q', 'r', 's', '7'};
private static final byte[] table8 = {'t', 'u', 'v', '8'};
private static final byte[] table9 = {'w', 'x', 'y', 'z', '9'};
/**
 * Row d lists the characters cycled by repeated presses of digit key d, ending with the digit
 * itself.
 */
private static final byte[][] keyChars = {
    table0, table1, table2, table3, table4,
    table5, table6, table7, table8, table9,
};
/**
 * Multi-tap state: the character table in use, the index of the last written character (-1 when
 * empty), the last digit pressed (-1 for none), the position within that digit's characters, and
 * the nowTime of the last key.
 */
private byte[][] charTable;
private byte inputIndex;
private int lastDigit;
private int charIndex;
private long lastKeyTime;
/**
 * Buffer receiving typed characters; setInputBuffer points it at nameBuffer.
 */
private byte[] inputBuffer;

/**
 * Builds the fonts, images, strings and layout for the menu, while GameMain.loaded and total feed
 * the progress bar drawn by draw. Missing images and scripts inside the try blocks are ignored,
 * but each failed operator check is recorded in operatorError. It has to run before enter, which
 * calls setLength on dialogTexts[9] and so needs the tables read here.
 */
public final void load()
{
    GameMain.total = 5;
    GameMain.loaded = 0;
    // All three fonts load "9" and differ only in the second argument. font, built with 0, is
    // drawn at one-pixel offsets under textFont and highlightFont to outline their text.
    textFont = new BitmapFont("9", 0xFAC81B);
    highlightFont = new BitmapFont("9", 0xFFFFFF);
    font = new BitmapFont("9", 0);
    try
    {
        // Either failure path marks the operator item unavailable. The null test below also covers
        // the case where the field stays unset.
        operatorImage = Image.createImage("/gmg.png");
    }
    catch (Exception ex)
    {
        operatorError = true;
    }
    if (operatorImage == null)
    {
        operatorError = true;
    }
    operatorMode = 0;
    // Operator-Mode is read as a trimmed integer. An absent property and a value of 0 both set
    // operatorError, and a non-numeric value makes Integer.parseInt throw NumberFormatException
    // out of load.
    String _enModeStr = midlet.getAppProperty("Operator-Mode");
    if (_enModeStr != null)
    {
        operatorMode = Integer.parseInt(_enModeStr.trim());
    }
    else
    {
        operatorError = true;
    }
    if (operatorMode == 0)
    {
        operatorEnabled = false;
        operatorError = true;
    }
    try
    {
        // Every step in this block shares one catch, so the first failure silently skips the loads
        // after it.
        resource = new ResourceFile("/b0.csa2", true);
        animator.load(resource);
        animator.setAnimation("1r");
        if (showEnding)
        {
            splashImage = Image.createImage("/end.png");
        }
        else
        {
            splashImage = Image.createImage("/cs.png");
        }
        Image.createImage("/mb2.png");
        Image.createImage("/mb3.png");
    }
    catch (Exception ex)
    {
    }
    // The full canvas is used as the view, so originX and originY are 0 and all draw offsets are
    // relative to the screen corner.
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();

    originX = 0;
    originY = 0;
    viewWidth = screenWidth;
    viewHeight = screenHeight;
    Util.sync();
    Util.sync();
    Util.sync();
    // String tables 1, 2, 4 and 5 of "/m"; setLanguage rereads the same tables after a language
    // change.
    menuStrings = readPartLines("/m", 1);
    menuTexts = readPartLines("/m", 2);
    dialogTexts = readPartLines("/m", 4);
    labels = readPartLines("/m", 5);
    appVersion = "0.13.4";
    // scratchText is the text of state 60. statusText is the text of state 61 and gets the version
    // string appended.
    scratchText = readPart("h", 1);
    statusText = readPart("a", 1);
    statusText.append(appVersion);
    try
    {
        // The script kept in audio also supplies the icon frames that draw places next to the
        // counters.
        audio = new ScriptFile("/mm.csp", true);
        Thread.sleep(1000);
    }
    catch (Exception ex3)
    {
    }
    Util.sync();
    try
    {
        // The splash is replaced after the other loads. The menu background is the end image when
        // showEnding is set and "/mb.png" otherwise.
        if (showEnding)
        {
            splashImage = Image.createImage("/end.png");
        }
        else
        {
            splashImage = Image.createImage("/mb.png");
        }
    }
    catch (Exception exception)
    {
        System.out.println("Loading Error in LoadResources-TestMenu");
    }
    // Runs only on the first load. With a working operator setup the main menu grows to six rows
    // and its top moves up by 200 reference units. That shift must come before applyScale, which
    // divides it along with the other positions: with a 240-pixel view height, 680 becomes 680 / 9
    // = 75.
    if (!converted)
    {
        if (!operatorError)
        {
            idOperator = 3;
            idHelp = 4;
            idAbout = 5;
            menuLayout[0][1] = 6;
            menuLayout[0][0] -= 200;
        }
        applyScale();
    }
}

/**
 * Drops the images, fonts, resource file, animator and string table so their memory can be
 * collected. The resource is closed before its reference is cleared.
 */
public final void unload()
{
    splashImage = null;
    font = null;
    resource.close();
    resource = null;
    animator = null;
    menuStrings = null;
    operatorImage = null;
    System.gc();
    Thread.yield();
    System.gc();
}

/**
 * Prepares the menu each time it is shown. It refreshes the settings values and restores the
 * default scores when the top score is 0. It then either starts the menu music or, on the first
 * entry, opens the language list with the current language selected. Finally it rereads the
 * operator configuration and the prompt for the current language into dialogTexts[9], and puts the
 * sprite back at its start.
 */
public final void enter()
{
    refreshStatus();
    selected = 0;
    // Consumed by the next update, which returns right after polling keys.
    skipNextUpdate = true;
    // A zero score in the first row is taken as an empty table.
    if (scoreTable[0][6] == 0)
    {
        restoreDefaultScores();
    }
    if (languageChosen)
    {
        playMenuMusic();
    }
    else
    {
        languageChosen = true;
        // The current language row is selected first, since the rows of state 2 are language
        // bytes.
        selected = language;
        state = 2;
        setLanguage(language);
    }
    loadOperatorConfig();
    // Slot 9 holds the operator prompt that drawDialog shows for actions -62 and -63. It is
    // cleared so a prompt from an earlier language does not remain.
    dialogTexts[9].setLength(0);
    if (language == 0)
    {
        String _enPomp = midlet.getAppProperty("Operator-Prompt-EN");
        if (_enPomp != null)
        {
            dialogTexts[9].append(unescape(_enPomp.trim()));
        }
        else
        {
            operatorPromptMissing = true;
        }
    }
    else if (language == 1)
    {
        String _frPomp = midlet.getAppProperty("Operator-Prompt-FR");
        if (_frPomp != null)
        {
            dialogTexts[9].append(unescape(_frPomp.trim()));
        }
        else
        {
            operatorPromptMissing = true;
        }
    }
    else if (language == 2)
    {
        String _itPomp = midlet.getAppProperty("Operator-Prompt-IT");
        if (_itPomp != null)
        {
            dialogTexts[9].append(unescape(_itPomp.trim()));
        }
        else
        {
            operatorPromptMissing = true;
        }
    }
    else if (language == 3)
    {
        String _dePomp = midlet.getAppProperty("Operator-Prompt-DE");
        if (_dePomp != null)
        {
            dialogTexts[9].append(unescape(_dePomp.trim()));
        }
        else
        {
            operatorPromptMissing = true;
        }
    }
    else if (language == 4)
    {
        String _esPomp = midlet.getAppProperty("Operator-Prompt-ES");
        if (_esPomp != null)
        {
            dialogTexts[9].append(unescape(_esPomp.trim()));
        }
        else
        {
            operatorPromptMissing = true;
        }
    }

    // Starting 40 pixels left of the view, the sprite walks in from the edge facing right.
    sprX = -40;
    sprY = (short) ((viewHeight * 3) / 4);
    sprFacing = 0;
    System.gc();
    Thread.yield();
    Util.sync();
}

/**
 * Rebuilds both settings value strings from the sound object. Slot 0 gets menuTexts[6] when
 * sound.mode is non-zero and menuTexts[7] otherwise. Slot 1 gets the volume with a percent sign,
 * so 80 gives "80%", or menuTexts[7] when the volume is 0.
 */
private void refreshStatus()
{
    menuValues[0] = new StringBuffer();
    menuValues[1] = new StringBuffer();
    menuValues[0].setLength(0);
    menuValues[1].setLength(0);
    if (sound.mode != 0)
    {
        menuValues[0].append(menuTexts[6]);
    }
    else
    {
        menuValues[0].append(menuTexts[7]);
    }
    if (sound.volume == 0)
    {
        menuValues[1].append(menuTexts[7]);
    }
    else
    {
        menuValues[1].append(sound.volume);
        menuValues[1].append("%");
    }
}

/**
 * Stores the new language byte and rereads the same string tables, help text and status text as
 * load. operatorPromptMissing is reset first, so only the new language's property decides whether
 * a confirmation is shown.
 */
private void setLanguage(int newLanguage)
{
    language = (byte) newLanguage;
    menuStrings = readPartLines("/m", 1);
    menuTexts = readPartLines("/m", 2);
    dialogTexts = readPartLines("/m", 4);
    labels = readPartLines("/m", 5);
    // The reread replaced dialogTexts, so slot 9 is cleared and filled again from the
    // Operator-Prompt property of the new language.
    dialogTexts[9].setLength(0);
    operatorPromptMissing = false;
    if (language == 0)
    {
        String _enPomp = midlet.getAppProperty("Operator-Prompt-EN");
        if (_enPomp != null)
        {
            dialogTexts[9].append(unescape(_enPomp.trim()));
        }
        else
        {
            operatorPromptMissing = true;
        }
    }
    else if (language == 1)
    {
        String _frPomp = midlet.getAppProperty("Operator-Prompt-FR");
        if (_frPomp != null)
        {
            dialogTexts[9].append(unescape(_frPomp.trim()));
        }
        else
        {
            operatorPromptMissing = true;
        }
    }
    else if (language == 2)
    {
        String _itPomp = midlet.getAppProperty("Operator-Prompt-IT");
        if (_itPomp != null)
        {
            dialogTexts[9].append(unescape(_itPomp.trim()));
        }
        else
        {
            operatorPromptMissing = true;
        }
    }
    else if (language == 3)
    {
        String _dePomp = midlet.getAppProperty("Operator-Prompt-DE");
        if (_dePomp != null)
        {
            dialogTexts[9].append(unescape(_dePomp.trim()));
        }
        else
        {
            operatorPromptMissing = true;
        }
    }
    else if (language == 4)
    {
        String _esPomp = midlet.getAppProperty("Operator-Prompt-ES");
        if (_esPomp != null)
        {
            dialogTexts[9].append(unescape(_esPomp.trim()));
        }
        else
        {
            operatorPromptMissing = true;
        }
    }
    // statusText comes from a fresh read, so the version is appended once per call rather than
    // piling up.
    appVersion = "0.13.4";
    scratchText = readPart("h", 1);
    statusText = readPart("a", 1);
    statusText.append(appVersion);
}

// Resolves \\uXXXX escapes in JAD property values
private static String unescape(String src)
{
    int i = 0;
    int len = src.length();
    StringBuffer tmp = new StringBuffer();
    while (i < len)
    {
        char c;
        if (((c = src.charAt(i)) == '\\')
            && (i + 6 <= len) && (src.charAt(i + 1) == 'u'))
        {
            tmp.append((char) Integer.parseInt(
                src.substring(i + 2, i + 6), 16));
            // Skips the backslash, the u and the four digits.
            i += 6;
        }
        else
        {
            tmp.append(c);
            i++;
        }
    }
    return tmp.toString();
}

/**
 * Starts from an enabled, unlocked operator item and disables it when Operator-URL is absent or
 * load recorded operatorError. Each Operator-Menu property fills the label slot of its language
 * byte (EN 0, FR 1, IT 2, DE 3, ES 4) and leaves that language's flag set; a missing property
 * clears the flag. When the item ends up disabled, the main menu returns to five rows, with help
 * at 3 and about at 4.
 */
private void loadOperatorConfig()
{
    operatorEnabled = true;
    operatorLocked = false;
    String _enUrl = midlet.getAppProperty("Operator-URL");
    if (_enUrl != null)
    {
        operatorUrl = _enUrl.trim();
    }
    else
    {
        operatorEnabled = false;
    }
    // All five flags start true and each absent label clears one, so a flag ends true exactly when
    // its property exists.
    operatorEN = operatorFR = operatorDE = operatorIT = operatorES = true;
    String _enItem = midlet.getAppProperty("Operator-Menu-EN");
    if (_enItem != null)
    {
        operatorMenuStrings[0] = unescape(_enItem.trim());
    }
    else
    {
        operatorEN = false;
    }
    String _frItem = midlet.getAppProperty("Operator-Menu-FR");
    if (_frItem != null)
    {
        operatorMenuStrings[1] = unescape(_frItem.trim());
    }
    else
    {
        operatorFR = false;
    }
    String _deItem = midlet.getAppProperty("Operator-Menu-DE");
    if (_deItem != null)
    {
        operatorMenuStrings[3] = unescape(_deItem.trim());
    }
    else
    {
        operatorDE = false;
    }
    String _itItem = midlet.getAppProperty("Operator-Menu-IT");
    if (_itItem != null)
    {
        operatorMenuStrings[2] = unescape(_itItem.trim());
    }
    else
    {
        operatorIT = false;
    }
    String _esItem = midlet.getAppProperty("Operator-Menu-ES");
    if (_esItem != null)
    {
        operatorMenuStrings[4] = unescape(_esItem.trim());
    }
    else
    {
        operatorES = false;
    }
    if (operatorError)
    {
        operatorEnabled = false;
    }
    if (!operatorEnabled)
    {
        idHelp = 3;
        idAbout = 4;
        menuLayout[0][1] = 5;
    }
}

/**
 * Copies all eight columns of every row from defaultScores into scoreTable. Columns 0 to 5 hold
 * the name characters, 6 the score and 7 the percentage, the same layout insertScore and the score
 * table drawing use.
 */
private static void restoreDefaultScores()
{
    int row = 0;
    int x;
    for (; row < rowCount; row++)
    {
        x = 0;
        while (x < 7 + 1)
        {
            scoreTable[row][x] = defaultScores[row][x];
            x++;
        }
    }
}

/**
 * Places savedScore and completionPercent into the descending scoreTable and writes nameBuffer as
 * that row's name. The entry starts in the last row and moves up past each row whose score it at
 * least equals. With 900, 700, 500, 300, 100 and a score of 600, the 100 is overwritten and 300
 * and 500 shift down. No row from 700 up qualifies, so the table becomes 900, 700, 600, 500, 300
 * with insertRowIndex 2.
 */
private void insertScore()
{
    scoreTable[rowCount - 1][6] = savedScore;
    scoreTable[rowCount - 1][7] = completionPercent;
    byte j = 0;
    for (; j < 6; j++)
    {
        // Values of 32, the space character, blank the name until nameBuffer is copied in at the
        // end.
        scoreTable[rowCount - 1][j] = 32;
    }
    insertRowIndex = (byte) (rowCount - 1);
    // The loop visits every row without breaking. On a descending table the moves stop at the
    // first higher score, and a tie places the new entry above the older one because of >=.
    for (int i1 = 1; i1 < rowCount; i1++)
    {
        if (savedScore >= scoreTable[rowCount - 1 - i1][6])
        {
            scoreTable[(rowCount - 1) - (i1 - 1)][6] = scoreTable[rowCount - 1 - i1][6];
            scoreTable[(rowCount - 1) - (i1 - 1)][7] = scoreTable[rowCount - 1 - i1][7];

            for (int k = 0; k < 6; k++)
            {
                scoreTable[(rowCount - 1) - (i1 - 1)][k] = scoreTable[rowCount - 1 - i1][k];
            }
            scoreTable[rowCount - 1 - i1][6] = savedScore;
            scoreTable[rowCount - 1 - i1][7] = completionPercent;
            for (int k = 0; k < 6; k++)
            {
                scoreTable[rowCount - 1 - i1][k] = 32;
            }
            insertRowIndex = (byte) (rowCount - 1 - i1);
        }
    }
    // Only the six name bytes are copied; the terminator at nameBuffer[6] stays out of the table.
    for (int i = 0; i < 6; i++)
    {
        scoreTable[insertRowIndex][i] = nameBuffer[i];
    }
}

/**
 * True when savedScore is at least the lowest score in the table, which is when insertScore would
 * keep it; an equal score counts.
 */
private static boolean isTopScore()
{
    if (scoreTable[rowCount - 1][6] <= savedScore)
    {
        return true;
    }
    return false;
}

/**
 * Advances the menu by one frame. It samples the keys first. Then skipNextUpdate, a pending resume
 * after pause and the ending image may each swallow the frame, in that order. Next it moves the
 * sprite on the screens that show it, and finally it handles the current state. Most transitions
 * return at once, so no second state handles the same key press in that frame.
 */
public final void update()
{
    if (canvas.lastKeyCode == -2)
    {
        deletePressed = true;
    }
    else
    {
        deletePressed = false;
    }
    // The masks are the MIDP GameCanvas bits for RIGHT, LEFT, UP and DOWN. soft1 is 1 when either
    // 256 (FIRE) or 65536 is set.
    boolean right = isKeyPressed(32);
    boolean left = isKeyPressed(4);
    boolean up = isKeyPressed(2);
    boolean down = isKeyPressed(64);
    int soft1 = !isKeyPressed(256) && !isKeyPressed(65536) ? 0 : 1;
    boolean soft2 = isKeyPressed(131072);
    // Key codes 57 and 35 are the '9' and '#' keys; they never count as a selection, even when
    // they also set one of the soft1 bits.
    if (canvas.lastKeyCode == 57 || canvas.lastKeyCode == 35)
    {
        soft1 = 0;
    }
    // The keys are read above, before this early return, so the skipped frame still samples input
    // but acts on none of it.
    if (skipNextUpdate)
    {
        skipNextUpdate = false;
        return;
    }
    // After pause, any key or a non-zero key code resumes the menu music and clears the touch
    // state. soft1 is zeroed so the resuming press does not also pick a menu row.
    if (backPending)
    {
        if ((right || left || up || down || soft1 != 0 || soft2 || canvas.lastKeyCode != 0) && backPending)
        {
            backPending = false;
            playMenuMusic();
            canvas.dragging = false;
            canvas.pressed = false;
            soft1 = 0;
        }
        if (backPending)
        {
            return;
        }
    }
    // While the ending image is shown, only soft1 acts: it loads the normal menu background and
    // clears showEnding. Every frame returns here.
    if (showEnding)
    {
        if (soft1 != 0)
        {
            try
            {
                splashImage = Image.createImage("/mb.png");
            }
            catch (Exception e)
            {
            }
            showEnding = false;
        }
        return;
    }
    // The sprite animates only in states 0, 1 and 3, the same states in which draw paints it.
    if (state == 0 || state == 3 || state == 1)
    {
        animator.update();
        if (sprFacing == 0)
        {
            sprX += sprSpeed;
            if (sprX > viewWidth + sprTarget)
            {
                // The new target applies to the walk that starts now. A nextRandom(100) result of
                // 30 gives -120, so walking left the sprite turns when x drops below -120, off the
                // left edge.
                sprTarget = (short) (nextRandom(100) - 150);
                sprFacing = 1;
                animator.setAnimation("1l");
            }
        }
        else
        {
            sprX -= sprSpeed;
            if (sprX < sprTarget)
            {
                // Likewise, a result of 30 gives 80, so the next right walk turns once x passes
                // viewWidth + 80.
                sprTarget = (short) (nextRandom(100) + 50);
                sprFacing = 0;
                animator.setAnimation("1r");
            }
        }
        // vertical bobbing of the sprite
        bobOffset += bobSteps[bobIndex];
        // bobIndex wraps at the table length, so the 42 steps repeat.
        bobIndex++;
        if (bobIndex >= bobSteps.length)
        {
            bobIndex = 0;
        }
    }
    switch (state)
    {
        case 0:
            if (up)
            {
                // Wraps within the row count; adding the count before subtracting keeps the value
                // non-negative. With five rows, row 0 moves up to (0 + 5 - 1) % 5 = 4.
                selected = (selected + menuLayout[state][1] - 1) % menuLayout[state][1];
            }
            if (down)
            {
                selected = (selected + menuLayout[state][1] + 1) % menuLayout[state][1];
            }
            // The back key on the main menu opens the exit confirmation (yesNoAction -1) with 'no'
            // preselected.
            if (soft2)
            {
                returnState = state;
                yesNoAction = -1;
                yesSelected = false;
                state = 42;
                return;
            }
            if (soft1 != 0)
            {
                // Remembered so that back from settings or from the score, help and about screens
                // returns to this row.
                lastSelected = selected;
                if (selected == 0)
                {
                    state = 3;
                    selected = 0;
                    return;
                }
                if (selected == 1)
                {
                    state = 1;
                    selected = 0;
                    return;
                }
                if (selected == 2)
                {
                    // Row 2 opens the score table in state 62, with the main menu as the screen to
                    // return to.
                    returnState = state;
                    state = 62;
                    return;
                }
                if (selected == idHelp)
                {
                    // Help and about open at scroll position 0, in states 60 and 61.
                    highlightFont.reset();
                    selected = 0;
                    returnState = state;
                    state = 60;
                    return;
                }
                if (selected == idAbout)
                {
                    highlightFont.reset();
                    selected = 0;
                    returnState = state;
                    state = 61;
                    return;
                }
                // The operator row. While locked or in mode 3 it only shows the image screen. Mode
                // 1 opens the URL and mode 2 opens it and then exits, each asking first through
                // state 42 when the language has a prompt. Any other mode does nothing.
                if (selected == idOperator)
                {
                    if (operatorLocked || operatorMode == 3)
                    {
                        returnState = state;
                        state = 127;
                        return;
                    }
                    if (operatorMode == 1)
                    {
                        // without a prompt the operator link opens directly
                        if (operatorPromptMissing)
                        {
                            // A failing platformRequest shows the image screen instead, returning
                            // to the main menu afterwards.
                            try
                            {
                                GameMain.midlet.platformRequest(operatorUrl);
                            }
                            catch (Exception ex3)
                            {
                                returnState = state;
                                state = 127;
                            }
                            return;
                        }
                        // Confirmation dialog with 'no' preselected; drawDialog shows
                        // dialogTexts[9] for this action.
                        yesNoAction = -62;
                        returnState = state;
                        yesSelected = false;
                        state = 42;
                        return;
                    }
                    if (operatorMode == 2)
                    {
                        // without a prompt the operator link opens directly, then the application exits
                        if (operatorPromptMissing)
                        {
                            try
                            {
                                GameMain.midlet.platformRequest(operatorUrl);
                                midlet.exitApp();
                            }
                            catch (Exception ex4)
                            {
                                returnState = state;
                                state = 127;
                            }
                            return;
                        }
                        // Same dialog as mode 1, but the confirmed action -63 exits after the
                        // request.
                        yesNoAction = -63;
                        returnState = state;
                        yesSelected = false;
                        state = 42;
                        return;
                    }
                    break;
                }
            }
            break;
        case 1:
        {
            // Back restores the main menu row that opened settings.
            if (soft2)
            {
                selected = lastSelected;
                state = 0;
            }
            // Settings wraps with explicit bounds checks instead of the modulo used elsewhere;
            // moving up from row 0 lands on the last row.
            if (up)
            {
                selected--;
                if (selected < 0)
                {
                    selected = menuLayout[state][1] - 1;
                }
            }
            if (down)
            {
                selected++;
                if (selected > menuLayout[state][1] - 1)
                {
                    selected = 0;
                }
            }
            // Confirming the reset row opens dialog state 41 with yesNoAction 1, returning to
            // settings if cancelled.
            if (selected == itemReset && soft1 != 0)
            {
                returnState = state;
                yesNoAction = 1;
                selected = 0;
                state = 41;
                return;
            }
            // Left, right and soft1 all toggle the music; only whether changed is non-zero
            // matters, not its sign.
            int changed = 0;
            if (left)
            {
                changed = -1;
            }
            else if (right || soft1 != 0)
            {
                changed = 1;
            }
            if (changed != 0 && selected == itemMusic)
            {
                // Flipping sound.mode also rewrites the row suffix with the same texts
                // refreshStatus uses, so the row matches the new mode at once.
                if (sound.mode == 0)
                {
                    sound.mode = 1;
                    menuValues[itemMusic].setLength(0);
                    menuValues[itemMusic].append(menuTexts[6]);
                }
                else
                {
                    sound.mode = 0;
                    menuValues[itemMusic].setLength(0);
                    menuValues[itemMusic].append(menuTexts[7]);
                }
                playMenuMusic();
                return;
            }
            break;
        }
        case 2:
        {
            // Moving in the language list changes the language byte immediately, so the footer
            // labels from btnText follow the highlighted row before the choice is confirmed.
            if (up)
            {
                selected = (selected + menuLayout[state][1] - 1) % menuLayout[state][1];
                language = (byte) selected;
            }
            if (down)
            {
                selected = (selected + menuLayout[state][1] + 1) % menuLayout[state][1];
                language = (byte) selected;
            }
            // Back from the language list opens the exit confirmation, returning here if
            // cancelled.
            if (soft2)
            {
                yesSelected = false;
                returnState = state;
                yesNoAction = -1;
                yesSelected = false;
                state = 42;
            }
            if (soft1 != 0)
            {
                try
                {
                    // Reloads all text for the chosen row, then decides whether the main menu
                    // shows the operator row. It does so only when the item is enabled and the JAD
                    // has a label for this language, giving six rows with help at 4 and about at
                    // 5; otherwise there are five rows with help at 3. Any exception is swallowed
                    // and the flow still moves on to state 40.
                    setLanguage(selected);
                    System.gc();
                    boolean operatorActive = false;
                    if (language == 0 && operatorEN)
                    {
                        operatorActive = true;
                    }
                    else if (language == 1 && operatorFR)
                    {
                        operatorActive = true;
                    }
                    else if (language == 2 && operatorIT)
                    {
                        operatorActive = true;
                    }
                    else if (language == 3 && operatorDE)
                    {
                        operatorActive = true;
                    }
                    else if (language == 4 && operatorES)
                    {
                        operatorActive = true;
                    }
                    if (!operatorActive || !operatorEnabled)
                    {
                        idHelp = 3;
                        idAbout = 4;
                        menuLayout[0][1] = 5;
                    }
                    else
                    {
                        idOperator = 3;
                        idHelp = 4;
                        idAbout = 5;
                        menuLayout[0][1] = 6;
                    }
                }
                catch (Exception ex3)
                {
                }
                // State 40 asks whether to play sound, preselecting the current sound mode.
                if (sound.mode != 0)
                {
                    yesSelected = true;
                }
                else
                {
                    yesSelected = false;
                }
                state = 40;
                return;
            }
            break;
        }
        case 3:
        {
            if (up)
            {
                selected = (selected + menuLayout[state][1] - 1) % menuLayout[state][1];
            }
            if (down)
            {
                selected = (selected + menuLayout[state][1] + 1) % menuLayout[state][1];
            }
            if (soft2)
            {
                state = 0;
                selected = 0;
            }
            // Rows of the play submenu: 0 goes to the level picker (state 30), 1 to state 31, and
            // 2 to name entry when isTopScore holds, otherwise to the menuStrings[16] message.
            if (soft1 != 0)
            {
                if (selected == 1)
                {
                    selected = 0;
                    state = 31;
                    yesSelected = false;
                    return;
                }
                else if (selected == 2)
                {
                    if (isTopScore())
                    {
                        // Name entry starts with the cursor at 0 and nameBuffer as the target,
                        // continuing after any characters it already holds.
                        cursorIndex = 0;
                        setInputBuffer(nameBuffer);
                        resetInput();
                        state = 32;
                        return;
                    }
                    else
                    {
                        // The message is drawn and flushed here rather than in draw, and stays on
                        // screen while update waits.
                        textBuffer.setLength(0);
                        textBuffer.append(menuStrings[16]);
                        drawPopup(canvas.graphics);
                        canvas.flushGraphics();
                        // keeps the message on screen for three seconds
                        boolean waiting = true;
                        long sTime = System.currentTimeMillis();
                        while (waiting)
                        {
                            if (sTime < System.currentTimeMillis() - 3000)
                            {
                                waiting = false;
                            }
                        }
                        return;
                    }
                }
                selected = 0;
                state = 30;
                return;
            }
            break;
        }
        case 30:
            if (left)
            {
                selected--;
                pressedArrow = 1;
                pressedArrowTicks = 5;
                if (selected < 0)
                {
                    selected = 20;
                }
            }
            if (right)
            {
                pressedArrow = 2;
                pressedArrowTicks = 5;
                selected++;
                if (selected >= 21)
                {
                    selected = 0;
                }
            }
            // The picker wraps over 21 levels, 0 to 20. pressedArrowTicks is set to 5 and counted
            // down in the same frame, so the pressed arrow is drawn on four frames, at ticks 4, 3,
            // 2 and 1.
            if (pressedArrow != 0)
            {
                pressedArrowTicks--;
                if (pressedArrowTicks <= 0)
                {
                    pressedArrow = 0;
                }
            }
            if (soft2)
            {
                state = 3;
                selected = 0;
            }
            if (soft1 != 0)
            {
                // Level 0 is always playable; other levels need their levelUnlocked flag, and a
                // locked choice leaves the picker as it is.
                if (levelUnlocked[selected] || selected == 0)
                {
                    mainScreen.playLevel(selected);
                }
                return;
            }
            break;
        case 31:
            // With no coins only back works, and draw shows the two menuStrings messages instead
            // of the yes/no choice.
            if (coins == 0)
            {
                if (soft2)
                {
                    state = 3;
                    selected = 0;
                    return;
                }
                break;
            }
            if (up)
            {
                yesSelected = true;
            }
            else if (down)
            {
                yesSelected = false;
            }
            // Confirming 'yes' spends one coin and hands control to mainScreen.enter; the state
            // field stays at 31.
            if (soft1 != 0 && yesSelected)
            {
                gameOver = false;
                coins--;
                mainScreen.enter();
            }
            // Back, or soft1 with 'no' highlighted, returns to the play submenu; any other frame
            // breaks out and keeps waiting.
            if (!soft2)
            {
                if (soft1 == 0 || yesSelected)
                {
                    break;
                }
            }
            selected = 0;
            state = 3;
            return;
        case 32:
            // Key codes for '0' to '9' are 48 to 57, so subtracting 48 gives the digit, and any
            // other code falls outside 0 to 9. keyDigit is read before resetInput clears
            // lastKeyCode, and clearing every frame makes each press count once.
            keyDigit = canvas.lastKeyCode - 48;
            resetInput();
            System.out.println("keyDigit = " + keyDigit);
            if (keyDigit >= 0 && keyDigit <= 9)
            {
                appendDigit(keyDigit);
                return;
            }
            if (deletePressed)
            {
                deleteDigit();
            }
            if (soft1 != 0 && canvas.lastKeyCode != 53)
            {
                // Confirming stores the name in the score table, saves the records and shows the
                // table in state 62.
                insertScore();
                saveRecords();
                state = 62;
            }
            if (soft2)
            {
                state = 3;
                return;
            }
            break;
        case 40:
            // The sound question after choosing a language. soft1 turns sound on and starts the
            // music, and back turns it off; both refresh the settings suffixes, save, and land on
            // the main menu.
            if (soft1 != 0)
            {
                sound.mode = 1;
                refreshStatus();
                saveRecords();
                playMenuMusic();
                selected = 0;
                state = 0;
            }
            if (soft2)
            {
                sound.mode = 0;
                refreshStatus();
                saveRecords();
                selected = 0;
                state = 0;
                return;
            }
            break;
        case 41:
            // The reset dialog. The 0x10000 key goes to settings and calls resetState, while back
            // or FIRE (0x100) returns to returnState.
            if (isKeyPressed(0x10000))
            {
                state = 1;
                resetState();
                return;
            }
            if (!soft2 && !isKeyPressed(0x100))
            {
                break;
            }
            state = returnState;
            return;
        case 42:
            // Generic confirmation: soft1 carries out yesNoAction, and back returns to
            // returnState.
            if (soft1 != 0)
            {
                if (yesNoAction == -1)
                {
                    // Exit path: records are saved and sound.apply(true) runs before exitApp.
                    saveRecords();
                    sound.apply(true);
                    midlet.exitApp();
                }
                else if (yesNoAction == -62)
                {
                    try
                    {
                        GameMain.midlet.platformRequest(operatorUrl);
                        state = 0;
                    }
                    catch (Exception ex8)
                    {
                        returnState = state;
                        state = 127;
                    }
                }
                else if (yesNoAction == -63)
                {
                    try
                    {
                        GameMain.midlet.platformRequest(operatorUrl);
                        midlet.exitApp();
                    }
                    catch (Exception ex9)
                    {
                        returnState = state;
                        state = 127;
                    }
                }
                else
                {
                    // Any other value is taken as the next state code.
                    state = yesNoAction;
                }
                return;
            }
            else if (soft2)
            {
                state = returnState;
                // Cancelling back into the sound question reselects the answer from the current
                // sound mode.
                if (state == 40)
                {
                    if (sound.mode != 0)
                    {
                        yesSelected = true;
                    }
                    else
                    {
                        yesSelected = false;
                    }
                    return;
                }
            }
            break;

        case 60:
        case 61:
        case 62:
            if (soft2)
            {
                selected = lastSelected;
                state = returnState;
            }
            // States 60 to 62 scroll by one line per frame while up or down is held; for states 60
            // and 61, draw clamps selected to the text length.
            if (isKeyHeld(2))
            {
                selected--;
            }
            if (isKeyHeld(64))
            {
                selected++;
                return;
            }
            break;
        case 127:
            // The image screen closes on any key and clears all pending input, so the same press
            // does not act on the main menu.
            if (soft2 || soft1 != 0 || left || right || up || down)
            {
                selected = 0;
                state = 0;
                canvas.lastKeyCode = 0;
                canvas.dragging = false;
                canvas.pressed = false;
                clearKeys();
            }
            break;

        default:
            break;
    }
}

/**
 * Plays sound track 0; every menu path that starts or restarts the music goes through here.
 */
private static void playMenuMusic()
{
    sound.play(0, -1);
}

/**
 * Renders the current state. While loading is in progress it shows only the splash image and a
 * progress bar. Otherwise it clips to the view and fills the background. It then draws either the
 * ending image or the screen for the current state, followed by the popup when showPopup is set.
 */
public final void draw(Graphics graphics)
{
    // loaded runs from 0 to total, so with 2 of 5 loaded the bar gets 2 * 100 / 5 = 40 percent. At
    // 0 or at total the normal screen is drawn.
    if (loaded < total && loaded > 0)
    {
        if (showEnding)
        {
            graphics.setColor(colorHighlight);
        }
        else
        {
            graphics.setColor(colorBase);
        }
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(splashImage, originX + viewWidth / 2, originY + viewHeight / 2,
            Graphics.HCENTER | Graphics.VCENTER);
        drawProgressBar(graphics, loaded * 100 / total);
        return;
    }

    graphics.setClip(originX, originY, viewWidth, viewHeight);
    if (showEnding)
    {
        graphics.setColor(colorHighlight);
    }
    else
    {
        graphics.setColor(colorBase);
    }
    graphics.fillRect(originX, originY, viewWidth, viewHeight);

    if (showEnding)
    {
        graphics.drawImage(splashImage, originX + viewWidth / 2, originY + viewHeight / 2,
            Graphics.HCENTER | Graphics.VCENTER);

        drawFooter(graphics, 0);
        return;
    }

    // Only the main menu shows the splash image, anchored at the top centre.
    if (state == 0)
    {
        graphics.drawImage(splashImage, originX + viewWidth / 2, originY,
            Graphics.TOP | Graphics.HCENTER);
    }

    switch (state)
    {
        case 42:
        case 40:
        case 41:
            drawDialog(graphics);
            break;
        case 60:
        case 61:
        {
            drawFooter(graphics, state);
            // Help and about show a title bar and a text window that starts at f4, a quarter of
            // the way down, and is f4Real, half the view height, tall. With viewHeight 320 and
            // highlightFont.height 10 the window holds 16 lines.
            final int oriStart = originX + viewWidth / 8;
            final int f4 = originY + viewHeight / 4;
            final int f4Real = viewHeight / 2;
            //Draw title of rolling screen
            textBuffer.setLength(0);
            // Outlined title: the text is drawn four times in font at one-pixel offsets, then once
            // in textFont on top.
            textY = originY + f4 / 2 - textFont.height / 2;
            graphics.setColor(colorBar);
            graphics.fillRect(originX + viewWidth / 18, textY - 2, viewWidth - viewWidth / 18 * 2, textFont.height + 4);
            if (state == 60)
            {
                textBuffer.append(menuTexts[8]);
            }
            else
            {
                textBuffer.append(menuTexts[12]);
            }
            font.drawString(graphics, textBuffer, originX + viewWidth / 2 + 1, textY, Graphics.HCENTER);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2 - 1, textY, Graphics.HCENTER);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY + 1, Graphics.HCENTER);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY - 1, Graphics.HCENTER);
            textFont.drawString(graphics, textBuffer, originX + viewWidth / 2, textY, Graphics.HCENTER);
            //Draw up and down arrows for the scrollable text
            graphics.setColor(0xFFFFFF);
            // Arrows appear only while more text is hidden above or below. draw also clamps
            // selected here: for a 40-line text with 16 visible lines, the largest scroll position
            // is 40 - 16 = 24.
            if (selected > 0)
            {
                graphics.drawLine(originX + viewWidth / 2, f4 - highlightFont.height,
                    originX + viewWidth / 2 + 3, f4 + 3 - highlightFont.height);
                graphics.drawLine(originX + viewWidth / 2, f4 - highlightFont.height,
                    originX + viewWidth / 2 - 3, f4 + 3 - highlightFont.height);
            }
            else
            {
                selected = 0;
            }
            if (selected < highlightFont.lineCount - f4Real / highlightFont.height)
            {
                graphics.drawLine(originX + viewWidth / 2, f4 + f4Real + highlightFont.height,
                    originX + viewWidth / 2 + 3, f4 + f4Real - 3 + highlightFont.height);
                graphics.drawLine(originX + viewWidth / 2, f4 + f4Real + highlightFont.height,
                    originX + viewWidth / 2 - 3, f4 + f4Real - 3 + highlightFont.height);
            }
            else
            {
                selected = (byte) (highlightFont.lineCount - f4Real / highlightFont.height);
            }
            // top moves the text up by selected lines from the window start at f4.
            final int top = f4 - selected* highlightFont.height;
            if (state == 60)
            {
                highlightFont.drawScrolled(graphics, scratchText, oriStart + 1, top + 2,
                    viewWidth - oriStart - oriStart, selected, f4Real / highlightFont.height);
            }
            else
            {
                highlightFont.drawScrolled(graphics, statusText, oriStart + 1, top + 2,
                    viewWidth - oriStart - oriStart, selected, f4Real / highlightFont.height);
            }
            break;
        }
        case 32:
        {
            int ret = 0;
            final int f4 = originY + viewHeight / 4;
            textBuffer.setLength(0);
            textY = originY + f4 / 2 - textFont.height / 2;
            graphics.setColor(colorBar);
            graphics.fillRect(originX + viewWidth / 18, textY - 2, viewWidth - viewWidth / 18 * 2, textFont.height + 4);
            textBuffer.append(menuTexts[14]);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2 + 1, textY, Graphics.HCENTER);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2 - 1, textY, Graphics.HCENTER);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY + 1, Graphics.HCENTER);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY - 1, Graphics.HCENTER);
            textFont.drawString(graphics, textBuffer, originX + viewWidth / 2, textY, Graphics.HCENTER);
            // Each box is the width of 'W' plus 4 pixels and the font height plus 4 pixels. There
            // are inputBuffer.length - 1 boxes, six for nameBuffer, starting _x * 3 left of the
            // centre.
            final int _x = highlightFont.charWidth('W') + 4;
            final int _y = highlightFont.height + 4;
            final byte _cursorLen = (byte) (inputBuffer.length - 1);
            for (int i = 0; i < _cursorLen; i++)
            {
                graphics.setColor(0x103D49);
                graphics.drawRect(originX + viewWidth / 2 - _x * (_cursorLen / 2) + i * _x,
                    originY + viewHeight/2, _x, _y);
                // after a pause the cursor moves on to the next free position
                if (lastKeyTime < nowTime - 30)
                {
                    // cursorIndex is clamped to 0 through _cursorLen. With inputIndex 2 the
                    // highlight is on box 2 while typing and moves to box 3 after the pause; an
                    // empty buffer (-1) highlights box 0 either way.
                    cursorIndex = (byte) (inputIndex + 1);
                }
                else
                {
                    cursorIndex = inputIndex;
                }
                if (cursorIndex < 0)
                {
                    cursorIndex = 0;
                }
                else if (cursorIndex > _cursorLen)
                {
                    cursorIndex = _cursorLen;
                }
                if (i == cursorIndex)
                {
                    graphics.setColor(0x4ACEE9);
                    graphics.fillRect(originX + 1 + viewWidth / 2 - _x * (_cursorLen / 2) + i * _x,
                        originY - 1 + viewHeight/2 + 2, _x - 1, _y - 1);
                    textBuffer.setLength(0);
                    textBuffer.append((char) inputBuffer[i]);
                    drawText(graphics, originX + viewWidth / 2 - _x * (_cursorLen / 2) +
                        i * _x + _x / 2 + 1, originY + viewHeight / 2 + 2, Graphics.HCENTER, highlightFont);
                }
                else
                {
                    textBuffer.setLength(0);
                    textBuffer.append((char) inputBuffer[i]);
                    highlightFont.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                        _x * (_cursorLen / 2) + i * _x + _x / 2 + 1,
                         originY + viewHeight / 2 + 2, Graphics.HCENTER);
                }
            }
            drawFooter(graphics, state);
            break;
        }
        case 62:
        {
            // Score table columns: name at oriStart, score at oriStart + 54 (45 * 1 + 9) and
            // percentage at oriStart + 99. The header labels sit at f4, and rows start 13 pixels
            // lower, 9 pixels apart.
            final int oriStart = originX + viewWidth / 16;
            final int f4 = originY + viewHeight / 4;
            //Draw title of rolling screen
            textBuffer.setLength(0);
            textY = originY + f4 / 2 - textFont.height / 2;
            graphics.setColor(colorBar);
            graphics.fillRect(originX + viewWidth / 18, textY - 2, viewWidth - viewWidth / 18 * 2, textFont.height + 4);
            textBuffer.append(menuTexts[13]);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2 + 1, textY, Graphics.HCENTER);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2 - 1, textY, Graphics.HCENTER);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY + 1, Graphics.HCENTER);
            font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY - 1, Graphics.HCENTER);
            textFont.drawString(graphics, textBuffer, originX + viewWidth / 2, textY, Graphics.HCENTER);
            //Draw high score table
            for (int t = 0; t < rowCount; t++)
            {
                for (int j = 0; j < 3; j++)
                {
                    if (j == 0)
                    {
                        textBuffer.setLength(0);
                        for (int k = 0; k < 6; k++)
                        {
                            textBuffer.append((char) scoreTable[t][k]);
                        }
                        highlightFont.drawString(graphics, textBuffer, originX + oriStart, f4 + 13 + 9 * t, 0);
                        // Headers switch highlightFont to its secondary colour and restore the
                        // primary one afterwards, so the entries keep the primary colour.
                        highlightFont.setColor(highlightFont.secondaryColor);
                        highlightFont.drawString(graphics, menuStrings[41], originX + oriStart, f4, 0);
                        highlightFont.setColor(highlightFont.primaryColor);
                    }
                    else
                    {
                        textBuffer.setLength(0);
                        if (j == 2)
                        {
                            textBuffer.append(scoreTable[t][7]);
                            highlightFont.setColor(highlightFont.secondaryColor);
                            highlightFont.drawString(graphics, menuStrings[43], originX + oriStart + 45 * j + 9, f4, 0);
                            highlightFont.setColor(highlightFont.primaryColor);
                        }
                        else
                        {
                            textBuffer.append(scoreTable[t][6]);
                            highlightFont.setColor(highlightFont.secondaryColor);
                            highlightFont.drawString(graphics, menuStrings[42], originX + oriStart + 45 * j + 9, f4, 0);
                            highlightFont.setColor(highlightFont.primaryColor);
                        }
                        highlightFont.drawString(graphics, textBuffer, originX + oriStart + 45 * j + 9,
                            f4 + 13 + 9 * t, 0);
                    }
                }
            }
            // State 62 borrows the footer of state 60, which has only the right label,
            // menuTexts[2].
            drawFooter(graphics, 60);
            break;
        }
        case 31:
        {
            // Without coins two messages are shown, with the '*' token and frame 2 handed to the
            // icon-aware font calls. The footer of state 61 has only the right label.
            if (coins == 0)
            {
                textY = originY + viewHeight / 2 - textFont.height * 2 - 4;
                textBuffer.setLength(0);
                textBuffer.append(menuStrings[31]);
                drawCharText(graphics, originX + viewWidth / 2, textY, Graphics.HCENTER, highlightFont,
                        2, '*');
                textY += textFont.height * 2 + 4;
                textBuffer.setLength(0);
                textBuffer.append(menuStrings[32]);
                drawCharTextFull(graphics, originX + viewWidth / 2, textY, highlightFont, 2, '*');
                drawFooter(graphics, 61);
                break;
            }
            textY = originY + (originY + viewHeight / 8) - textFont.height / 2;
            textBuffer.setLength(0);
            // Coin count, with frame 2 of audio drawn just left of the centre.
            textBuffer.append(menuStrings[23]).append(coins);
            drawText(graphics, originX + viewWidth / 2 + 2, textY, 0, highlightFont);
            audio.drawFrame(graphics, 2, originX + viewWidth / 2 -
                  audio.frameWidth(2), textY);
            textY += textFont.height * 3;

            textY = originY + viewHeight / 2 - textFont.height * 2 - 4;
            textBuffer.setLength(0);
            textBuffer.append(menuStrings[33]);
            drawCharTextFull(graphics, originX + viewWidth / 2, textY, highlightFont, 2, '*');
            textY += textFont.height * 3 + 5;
            //Yes No
            textBuffer.setLength(0);
            textBuffer.append(menuStrings[34]);
            // The highlighted answer gets the bar and highlightFont; the other answer is drawn
            // plain in textFont.
            if (yesSelected)
            {
                graphics.setColor(colorBar);
                graphics.fillRect(originX + viewWidth / 18, textY - 2, viewWidth - viewWidth / 18 * 2, textFont.height + 4);
                drawText(graphics, originX + viewWidth / 2 + 2, textY, Graphics.HCENTER, highlightFont);
            }
            else
            {
                drawText(graphics, originX + viewWidth / 2 + 2, textY, Graphics.HCENTER, textFont);
            }
            textY += textFont.height + 5;
            textBuffer.setLength(0);
            textBuffer.append(menuStrings[35]);
            if (!yesSelected)
            {
                graphics.setColor(colorBar);
                graphics.fillRect(originX + viewWidth / 18, textY - 2, viewWidth - viewWidth / 18 * 2, textFont.height + 4);
                drawText(graphics, originX + viewWidth / 2 + 2, textY, Graphics.HCENTER, highlightFont);
            }
            else
            {
                drawText(graphics, originX + viewWidth / 2 + 2, textY, Graphics.HCENTER, textFont);
            }
            // Footer of state 3: menuTexts[0] on the left and menuTexts[2] on the right.
            drawFooter(graphics, 3);
            break;
        }
        case 30:
        {
            // Level picker: the total score, then an icon row with completion, time, lives and
            // coins, then the level name between arrows and the level's records.
            textY = originY + 3;
            textBuffer.setLength(0);
            textBuffer.append(menuStrings[21]).append(savedScore);
            drawText(graphics, originX + viewWidth / 2, textY, Graphics.HCENTER, highlightFont);
            textY += textFont.height + fontHeightS2;
            // largeMode picks frame 3 or 6 for the central icon; the text beside it is offset by
            // the width of frame 3 either way.
            if (largeMode)
            {
                audio.drawFrame(graphics, 3, originX + viewWidth / 2 -
                    audio.frameWidth(3) / 2, textY);
            }
            else
            {
                audio.drawFrame(graphics, 6, originX + viewWidth / 2 -
                    audio.frameWidth(6) / 2, textY);
            }

            textBuffer.setLength(0);

            textBuffer.append(completionPercent).append(menuStrings[22]);
            drawText(graphics, originX + viewWidth / 2 + audio.frameWidth(3), textY,
                0, highlightFont);

            // elapsed time as h:mm:ss
            final int totalSeconds = playSeconds;
            // With playSeconds 3725: totalMinutes 62, seconds 5, hours 1, minutes 2, printed as
            // "1:02:05". Minutes and seconds get a leading zero below 10; hours do not.
            final int totalMinutes = totalSeconds / 60;
            final int seconds = totalSeconds - totalMinutes * 60;
            final int hours = totalMinutes / 60;
            final int minutes = (totalMinutes - hours * 60);

            textBuffer.setLength(0);

            textBuffer.append(hours + ":");
            if (minutes < 10)
            {
                textBuffer.append("0");
            }
            textBuffer.append(minutes + ":");
            if (seconds < 10)
            {
                textBuffer.append("0");
            }
            textBuffer.append(seconds);
            drawText(graphics, originX + viewWidth / 2 + audio.frameWidth(3), textY +
                audio.frameHeight(0) + 3 , 0, highlightFont);

            textBuffer.setLength(0);
            textBuffer.append(menuStrings[23]).append(lives - 1);
            // Right-aligned against the central icon: the text ends at viewWidth / 2 -
            // frameWidth(3), and the icon (frame 0) sits 2 pixels further left.
            drawText(graphics, originX + viewWidth / 2 - audio.frameWidth(3) -
                textFont.stringWidth(textBuffer), textY, 0, highlightFont);
            audio.drawFrame(graphics, 0, originX + viewWidth / 2 - audio.frameWidth(3)
                 - textFont.stringWidth(textBuffer) - audio.frameWidth(0) - 2, textY);

            textBuffer.setLength(0);
            textBuffer.append(menuStrings[23]).append(coins);
            drawText(graphics, originX + viewWidth / 2 - audio.frameWidth(3) -
                textFont.stringWidth(textBuffer), textY + audio.frameHeight(0) + 3,
                0, highlightFont);
            audio.drawFrame(graphics, 2, originX + viewWidth / 2 -
                audio.frameWidth(3) - textFont.stringWidth(textBuffer) - audio.frameWidth(0) - 2,
                textY + audio.frameHeight(0) + 1);

            textY += audio.frameHeight(3) + fontHeightS2;

            textY += 7;
            textBuffer.setLength(0);
            boolean isBoss = false;
            int bossIndex = 0;
            // A selected level listed in bossLevels gets labels[3 + its position in bossLevels].
            // Otherwise the name is labels[tierKinds[selected]] followed by tierLevels[selected].
            for (int fy = 0; fy < bossLevels.length; fy++)
            {
                if (selected == bossLevels[fy])
                {
                    isBoss = true;
                    bossIndex = fy;
                }
            }
            if (isBoss)
            {
                textBuffer.append(labels[bossIndex + 3]);
            }
            else
            {
                textBuffer.append(labels[tierKinds[selected]]).append(tierLevels[selected]);
            }
            drawOutlinedText(graphics, originX + viewWidth / 2,  textY, Graphics.HCENTER,
            font, textFont, true);
            // The arrows are centred vertically on the name row using the height of frame 4.
            // Frames 7 and 8 replace 4 and 5 while an arrow is pressed.
            final int arrowtextY = textY + (textFont.height - audio.frameHeight(4)) / 2;
            if (pressedArrow == 1)
            {
                audio.drawFrame(graphics, 7, originX + viewWidth / 8 - 8, arrowtextY);
            }
            else
            {
                audio.drawFrame(graphics, 4, originX + viewWidth / 8 - 8, arrowtextY);
            }
            if (pressedArrow == 2)
            {
                // Subtracting -8 moves the right arrow 8 pixels right, mirroring the -8 on the
                // left arrow.
                audio.drawFrame(graphics, 8, originX + viewWidth - viewWidth / 8 -
                    audio.frameWidth(4) -  -8 , arrowtextY);
            }
            else
            {
                audio.drawFrame(graphics, 5, originX + viewWidth - viewWidth / 8 -
                    audio.frameWidth(4) -  -8, arrowtextY);
            }

            // Records are shown only for playable levels. bestKills over enemyTotals and bestItems
            // over itemTotals each appear only when that total is non-zero.
            if (levelUnlocked[selected] || selected == 0)
            {
                textY += textFont.height * 2;
                textBuffer.setLength(0);
                textBuffer.append(menuStrings[25]).append(bestScores[selected]);
                drawText(graphics, originX + viewWidth / 2, textY, Graphics.HCENTER, highlightFont);
                textY += textFont.height + (fontHeightS2);
                textBuffer.setLength(0);
                textBuffer.append(menuStrings[24]).append(bestTimes[selected]);
                drawText(graphics, originX + viewWidth / 2, textY, Graphics.HCENTER, highlightFont);

                if (enemyTotals[selected] != 0)
                {
                    textY += textFont.height + fontHeightS2;
                    textBuffer.setLength(0);
                    textBuffer.append(bestKills[selected]).append('/').append(enemyTotals[selected]);
                    drawText(graphics, originX + viewWidth / 2 + audio.frameWidth(1) / 2, textY, Graphics.HCENTER, highlightFont);
                    audio.drawFrame(graphics, 1, originX + viewWidth / 2 -
                        textFont.stringWidth(textBuffer) / 2 - audio.frameWidth(1), textY);
                }
                if (itemTotals[selected] != 0)
                {
                    textY += textFont.height + fontHeightS2;
                    textBuffer.setLength(0);
                    textBuffer.append(bestItems[selected]).append('/').append(itemTotals[selected]);
                    drawText(graphics, originX + viewWidth / 2 + audio.frameWidth(2) / 2, textY, Graphics.HCENTER, highlightFont);
                    audio.drawFrame(graphics, 2, originX + viewWidth / 2 -
                        textFont.stringWidth(textBuffer) / 2 - audio.frameWidth(2), textY);
                }
                textY += textFont.height + fontHeightS2;
                textBuffer.setLength(0);
                textBuffer.append(levelPercents[selected]).append('%');
                drawText(graphics, originX + viewWidth / 2, textY, Graphics.HCENTER, highlightFont);
            }
            else
            {
                // A locked level shows menuStrings[26], centred in the space left below the name.
                textY += (viewHeight - textY - textFont.height) / 2;
                textY -= textFont.height / 2;
                textBuffer.setLength(0);
                textBuffer.append(menuStrings[26]);
                drawText(graphics, originX + viewWidth / 2, textY, Graphics.HCENTER, highlightFont);
            }
            drawFooter(graphics, state);
            break;
        }

        case 0:
        case 1:
        case 2:
        case 3:
        {
            // Menus 0 to 3 share drawItems and drawFooter. The sprite is drawn after the items, so
            // it walks in front of them. Settings, the language list and the play submenu add a
            // title bar near one eighth of the height.
            drawItems(graphics, state);
            drawFooter(graphics, state);
            if (state == 0 || state == 3 || state == 1)
            {
                animator.draw(graphics, originX + sprX, originY + sprY + bobOffset);
            }
            if (state == 1)
            {
                textBuffer.setLength(0);
                textBuffer.append(menuTexts[10]);

                textY = originY + (originY + viewHeight / 8) - textFont.height / 2;
                graphics.setColor(colorBar);
                graphics.fillRect(originX + viewWidth / 2 - textFont.stringWidth(textBuffer) / 2 - 2,
                    textY - 2, textFont.stringWidth(textBuffer) + 4, textFont.height + 4);

                font.drawString(graphics, textBuffer, originX + viewWidth / 2 + 1, textY, Graphics.HCENTER);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 - 1, textY, Graphics.HCENTER);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY + 1, Graphics.HCENTER);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY - 1, Graphics.HCENTER);
                textFont.drawString(graphics, textBuffer, originX + viewWidth / 2, textY, Graphics.HCENTER);
            }
            if (state == 2)
            {
                textBuffer.setLength(0);
                textBuffer.append(menuTexts[15]);

                textY = originY + (originY + viewHeight / 8) - textFont.height / 2;
                graphics.setColor(colorBar);
                graphics.fillRect(originX + viewWidth / 2 - textFont.stringWidth(textBuffer) / 2 - 2,
                    textY - 2, textFont.stringWidth(textBuffer) + 4, textFont.height + 4);

                font.drawString(graphics, textBuffer, originX + viewWidth / 2 + 1, textY, Graphics.HCENTER);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 - 1, textY, Graphics.HCENTER);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY + 1, Graphics.HCENTER);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY - 1, Graphics.HCENTER);
                textFont.drawString(graphics, textBuffer, originX + viewWidth / 2, textY, Graphics.HCENTER);
            }

            if (state == 3)
            {
                textBuffer.setLength(0);
                textBuffer.append(menuTexts[11]);

                textY = originY + (originY + viewHeight / 8) - textFont.height / 2;
                graphics.setColor(colorBar);
                graphics.fillRect(originX + viewWidth / 2 - textFont.stringWidth(textBuffer) / 2 - 2,
                    textY - 2, textFont.stringWidth(textBuffer) + 4, textFont.height + 4);

                font.drawString(graphics, textBuffer, originX + viewWidth / 2 + 1, textY, Graphics.HCENTER);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 - 1, textY, Graphics.HCENTER);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY + 1, Graphics.HCENTER);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2, textY - 1, Graphics.HCENTER);
                textFont.drawString(graphics, textBuffer, originX + viewWidth / 2, textY, Graphics.HCENTER);

                // The play submenu lists the score and the coins below its title.
                textY += textFont.height + 5;
                textBuffer.setLength(0);
                textBuffer.append(menuStrings[21]).append(savedScore);
                drawText(graphics, originX + viewWidth / 2, textY, Graphics.HCENTER, highlightFont);

                textY += textFont.height + 5;
                textBuffer.setLength(0);
                textBuffer.append(menuStrings[23]).append(coins);
                drawText(graphics, originX + viewWidth / 2 + 2, textY, 0, highlightFont);
                audio.drawFrame(graphics, 2, originX + viewWidth / 2 -
                    audio.frameWidth(2), textY);
            }
            break;
        }
        case 127:
            // The image screen clears the whole view to black and centres operatorImage.
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            graphics.drawImage(operatorImage, originX + viewWidth / 2,
                originY + viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            break;
    }
    // The popup is drawn last, so it covers the screen under it.
    if (showPopup)
    {
        textBuffer.setLength(0);
        textBuffer.append(menuStrings[16]);
        drawPopup(graphics);
    }
}

/**
 * Draws textBuffer with the given font; callers fill textBuffer first.
 */
private void drawText(Graphics graphics, int x, int y, int flags, BitmapFont graphicsFont)
{
    graphicsFont.drawString(graphics, textBuffer, x, y, flags);
}

/**
 * When outline is true, draws textBuffer in outlineFont at the four one-pixel neighbours, then in
 * graphicsFont on top.
 */
private void drawOutlinedText(Graphics graphics, int x, int y, int flags,
    BitmapFont graphicsFont, BitmapFont outlineFont, boolean outline)
{
    if (outline)
    {
        outlineFont.drawString(graphics, textBuffer, x - 1, y, flags);
        outlineFont.drawString(graphics, textBuffer, x + 1, y, flags);
        outlineFont.drawString(graphics, textBuffer, x, y + 1, flags);
        outlineFont.drawString(graphics, textBuffer, x, y - 1, flags);
    }
    graphicsFont.drawString(graphics, textBuffer, x, y, flags);
}

/**
 * Draws textBuffer through drawWithIcons, passing along audio, the frame id and the token
 * character.
 */
private void drawCharText(Graphics graphics, int x, int y, int flags,
    BitmapFont graphicsFont, int frameId, char token)
{
    graphicsFont.drawWithIcons(graphics, textBuffer, x, y, flags, audio, frameId, token);
}

/**
 * Wrapped variant: textBuffer wraps at three quarters of the view width, with audio, frameId and
 * token passed to drawWrappedWithIcons.
 */
private void drawCharTextFull(Graphics graphics, int x, int y,
    BitmapFont graphicsFont, int frameId, char token)
{
    graphicsFont.drawWrappedWithIcons(graphics, textBuffer, x, y, viewWidth * 3 / 4,
        0, true, true, 0, 0, true, audio, frameId, token);
}

/**
 * Draws textBuffer in a white box with a dark frame around the view centre, lifted by spacing[0].
 * The first drawWrapped call, with false before the last argument, supplies font.lineCount. That
 * count a sizes the box at font.height * a + 10 tall, and the text is drawn again with true after
 * the fill. With a = 3 and a 10-pixel font the box is 40 pixels tall, and its top is 15 pixels
 * above the lifted centre.
 */
private void drawPopup(Graphics G)
{
    int i = 0;
    System.out.println("1");
    font.reset();
    font.drawWrapped(G, textBuffer,  originX + viewWidth / 2, originY + viewHeight/2 - spacing[0],
        viewWidth - viewWidth / 6 - 3, 0, false, true);
    int a = font.lineCount;
    font.reset();
    System.out.println("2");
    G.setColor(24, 32, 64);
    System.out.println("2");
    G.drawRect(originX + viewWidth / 12, originY + viewHeight / 2 - spacing[0] - 5 * a,
        viewWidth - viewWidth / 6, font.height * a + 5 * 2);
    System.out.println("2");
    G.drawRect(originX + viewWidth / 12, originY + viewHeight / 2 - spacing[0] - 5 * a,
        viewWidth - viewWidth / 6 - 1, font.height * a + 5 * 2 - 1);
    G.setColor(0xFFFFFF);
    // The fill is inset by one pixel, so the dark frame stays visible around it.
    G.fillRect(originX + viewWidth / 12 + 1, originY + viewHeight/2 - spacing[0] - 5 * a + 1,
        viewWidth - viewWidth / 6 - 2, font.height * a + 5 * 2 - 2);
    System.out.println("3");
    // The second pass starts (a - 1) half-lines above the lifted centre, so multi-line text is
    // centred on it.
    font.drawWrapped(G, textBuffer, originX + viewWidth / 2, originY + viewHeight / 2 -
        spacing[0] - (a - 1) * (font.height / 2),
        viewWidth - viewWidth / 6 - 3, 0, true, true);
}

/**
 * Draws the soft key labels along the bottom edge, each as four one-pixel offset copies in font
 * under textFont. With showEnding only menuTexts[3] appears, on the left, and var 2 uses btnText
 * for the current language. Otherwise the left label is menuTexts[0] for 0, 1 and 3, menuTexts[4]
 * for 30 on a playable level, and menuTexts[3] for 32. The right label is menuTexts[1] for 0, and
 * menuTexts[2] for 1, 3, 30, 32, 60 and 61.
 */
private void drawFooter(Graphics graphics, int var)
{
    if (showEnding)
    {
        textBuffer.setLength(0);
        textBuffer.append(menuTexts[3]);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 4, originY + viewHeight - textFont.height - fontHeightS2,
            0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 2, originY + viewHeight - textFont.height - fontHeightS2,
            0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 3, originY + viewHeight - textFont.height - 1,
            0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 3, originY + viewHeight - textFont.height - 3,
            0);
        textFont.drawString(graphics, textBuffer, originX + fontHeightS2 + 3, originY + viewHeight - textFont.height - 2,
            0);
        return;
    }
    if (var == 2)
    {
        textBuffer.setLength(0);
        textBuffer.append(btnText[language][0]);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 4, originY + viewHeight - textFont.height - fontHeightS2,
            0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 2, originY + viewHeight - textFont.height - fontHeightS2,
            0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 3, originY + viewHeight - textFont.height - 1,
            0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 3, originY + viewHeight - textFont.height - 3,
            0);
        textFont.drawString(graphics, textBuffer, originX + fontHeightS2 + 3, originY + viewHeight - textFont.height - 2,
            0);
        textBuffer.setLength(0);
        textBuffer.append(btnText[language][1]);
        // Right labels are right-aligned by subtracting the text width measured in textFont, the
        // font drawn on top.
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 2,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 4,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 3,
            originY + viewHeight - textFont.height - 1, 0);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 3,
            originY + viewHeight - textFont.height - 3, 0);
        textFont.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 3,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
        return;
    }
    // left soft key label
    if (var == 0 || var == 1 || var == 3)
    {
        textBuffer.setLength(0);
        textBuffer.append(menuTexts[0]);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 4, originY + viewHeight - textFont.height - fontHeightS2,
            0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 2, originY + viewHeight - textFont.height - fontHeightS2,
            0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 3, originY + viewHeight - textFont.height - 1,
            0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 3, originY + viewHeight - textFont.height - 3,
            0);
        textFont.drawString(graphics, textBuffer, originX + fontHeightS2 +3, originY + viewHeight - textFont.height - 2,
            0);
    }
    else if (var == 30)
    {
        //only if this item can be chosen
        if (levelUnlocked[selected] || selected == 0)
        {
            // Uses the same test that update applies before starting a level, so the label appears
            // exactly when soft1 would start it.
            textBuffer.setLength(0);
            textBuffer.append(menuTexts[4]);
            font.drawString(graphics, textBuffer, originX + fontHeightS2 + 4,
                originY + viewHeight - textFont.height - fontHeightS2, 0);
            font.drawString(graphics, textBuffer, originX + fontHeightS2 + 2,
                originY + viewHeight - textFont.height - fontHeightS2, 0);
            font.drawString(graphics, textBuffer, originX + fontHeightS2 + 3,
                originY + viewHeight - textFont.height - 1, 0);
            font.drawString(graphics, textBuffer, originX + fontHeightS2 + 3,
                originY + viewHeight - textFont.height - 3, 0);
            textFont.drawString(graphics, textBuffer, originX + fontHeightS2 + 3,
                originY + viewHeight - textFont.height - 2, 0);
        }
    }
    else if (var == 32)
    {
        textBuffer.setLength(0);
        textBuffer.append(menuTexts[3]);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 4,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 2,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 3,
            originY + viewHeight - textFont.height - 1, 0);
        font.drawString(graphics, textBuffer, originX + fontHeightS2 + 3,
            originY + viewHeight - textFont.height - 3, 0);
        textFont.drawString(graphics, textBuffer, originX + fontHeightS2 + 3,
            originY + viewHeight - textFont.height - 2, 0);
    }
    // right soft key label
    if (var == 0)
    {
        textBuffer.setLength(0);
        textBuffer.append(menuTexts[1]);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 2,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 4,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 3,
            originY + viewHeight - textFont.height - 1, 0);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 3,
            originY + viewHeight - textFont.height - 3, 0);
        textFont.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 3,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
    }
    else if (var == 32 || var == 3 || var == 30 || var == 60 || var == 61 || var == 1)
    {
        textBuffer.setLength(0);
        textBuffer.append(menuTexts[2]);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 2,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 4,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 3,
            originY + viewHeight - textFont.height - 1, 0);
        font.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 3,
            originY + viewHeight - textFont.height - 3, 0);
        textFont.drawString(graphics, textBuffer, originX + viewWidth - textFont.stringWidth(textBuffer) - fontHeightS2 - 3,
            originY + viewHeight - textFont.height - fontHeightS2, 0);
    }
}

/**
 * Draws the rows of menu id from y = menuLayout[id][0], each textFont.height + itemGap apart, and
 * highlights row selected with a bar and highlightFont. Text comes from menuStrings starting at
 * menuLayout[id][2]: with the value suffix in settings, the language names in state 2, and the
 * operator label inserted in the main menu. Any exception while drawing flushes what was drawn so
 * far instead of propagating.
 */
private void drawItems(Graphics graphics, int id)
{
    try
    {
        int _y = menuLayout[id][0];
        final int incHeight = textFont.height + itemGap;
        for (int i = 0; i < menuLayout[id][1]; i++)
        {
            if (state == 1)
            {
                textBuffer.setLength(0);
                textBuffer.append(menuStrings[menuLayout[id][2] + i]);
                if (i != itemReset)
                {
                    textBuffer.append(menuValues[i]);
                }
            }
            else if (state == 30)
            {
                textBuffer.setLength(0);
                textBuffer.append(labels[menuLayout[id][2] + i]);
            }
            else if (state == 2)
            {
                textBuffer.setLength(0);
                textBuffer.append(languageNames[i]);
            }
            // the operator item is inserted as fourth entry of the main menu
            else if (state == 0)
            {
                // With six rows, row 3 is the operator label and rows 4 and 5 take menuStrings[3]
                // and [4], shifted by one. With five rows, the rows map straight to menuStrings 0
                // to 4.
                if (i == 3)
                {
                    if (menuLayout[id][1] == 6)
                    {
                        textBuffer.setLength(0);
                        textBuffer.append(operatorMenuStrings[language]);
                    }
                    else
                    {
                        textBuffer.setLength(0);
                        textBuffer.append(menuStrings[menuLayout[id][2] + i]);
                    }
                }
                else if (i > 3)
                {
                    if (menuLayout[id][1] == 6)
                    {
                        textBuffer.setLength(0);
                        textBuffer.append(menuStrings[menuLayout[id][2] + i - 1]);
                    }
                    else
                    {
                        textBuffer.setLength(0);
                        textBuffer.append(menuStrings[menuLayout[id][2] + i]);
                    }
                }
                else
                {
                    textBuffer.setLength(0);
                    textBuffer.append(menuStrings[menuLayout[id][2] + i]);
                }
            }
            else
            {
                textBuffer.setLength(0);
                textBuffer.append(menuStrings[menuLayout[id][2] + i]);
            }
            if (selected == i)
            {
                graphics.setColor(colorBar);
                // The bar spans the width minus one eighteenth on each side, and one row height.
                graphics.fillRect(originX + viewWidth / 18, originY + _y + incHeight * i,
                    viewWidth - viewWidth / 18 * 2, incHeight);
                // x centres the text using textFont's width, even when highlightFont draws it.
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                    textFont.stringWidth(textBuffer) / 2 + 1, originY + _y +
                    incHeight * i + spacing[1], 0);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                    textFont.stringWidth(textBuffer) / 2 - 1, originY + _y + incHeight * i + spacing[1], 0);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                    textFont.stringWidth(textBuffer) / 2, originY + _y + incHeight * i + spacing[1] + 1, 0);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                    textFont.stringWidth(textBuffer) / 2, originY + _y + incHeight * i + spacing[1] - 1, 0);
                highlightFont.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                    textFont.stringWidth(textBuffer) / 2, originY + _y + incHeight * i + spacing[1], 0);
            }
            else
            {
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                    textFont.stringWidth(textBuffer) / 2 + 1, originY + _y + incHeight * i + spacing[1], 0);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                    textFont.stringWidth(textBuffer) / 2 - 1, originY + _y + incHeight * i + spacing[1], 0);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                    textFont.stringWidth(textBuffer) / 2, originY + _y + incHeight * i + spacing[1] + 1, 0);
                font.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                    textFont.stringWidth(textBuffer) / 2, originY + _y + incHeight * i + spacing[1] - 1, 0);
                textFont.drawString(graphics, textBuffer, originX + viewWidth / 2 -
                    textFont.stringWidth(textBuffer) / 2, originY + _y + incHeight * i + spacing[1], 0);
            }
        }
    }
    catch (Exception e)
    {
        canvas.flushGraphics();
    }
}

/**
 * Draws a yes/no dialog from three consecutive dialogTexts: body, left label and right label. The
 * base index is (state - 40) * 3, so state 40 uses 0 to 2, 41 uses 3 to 5 and 42 uses 6 to 8. The
 * operator actions -62 and -63 use 9 to 11 instead, where 9 is the prompt loaded from the JAD. The
 * body wraps at viewWidth - 15, near one sixth of the height.
 */
private void drawDialog(Graphics graphics)
{
    int textParts;
    if (yesNoAction == -63 || yesNoAction == -62)
    {
        textParts = 9;
    }
    else
    {
        textParts = (state - 40) * 3;
    }
    font.drawWrapped(graphics, dialogTexts[textParts], originX + viewWidth / 2,
        originY + viewHeight / 6 - dialogTextOffsetY + 1, viewWidth - 10 - 5, 0, true, true);
    font.drawWrapped(graphics, dialogTexts[textParts], originX + viewWidth / 2,
        originY + viewHeight / 6 - dialogTextOffsetY - 1, viewWidth - 10 - 5, 0, true, true);
    font.drawWrapped(graphics, dialogTexts[textParts], originX + viewWidth / 2 + 1,
        originY + viewHeight / 6 - dialogTextOffsetY, viewWidth - 10 - 5, 0, true, true);
    font.drawWrapped(graphics, dialogTexts[textParts], originX + viewWidth / 2 - 1,
        originY + viewHeight / 6 - dialogTextOffsetY, viewWidth - 10 - 5, 0, true, true);
    textFont.drawWrapped(graphics, dialogTexts[textParts], originX + viewWidth / 2,
        originY + viewHeight / 6 - dialogTextOffsetY, viewWidth - 10 - 5, 0, true, true);
    font.drawString(graphics, dialogTexts[textParts + 1], originX + fontHeightS2 + 4,
        originY + viewHeight - textFont.height - fontHeightS2, 0);
    font.drawString(graphics, dialogTexts[textParts + 1], originX + fontHeightS2 + 2,
        originY + viewHeight - textFont.height - fontHeightS2, 0);
    font.drawString(graphics, dialogTexts[textParts + 1], originX + fontHeightS2 + 3,
        originY + viewHeight - textFont.height - 1, 0);
    font.drawString(graphics, dialogTexts[textParts + 1], originX + fontHeightS2 + 3,
        originY + viewHeight - textFont.height - 3, 0);
    textFont.drawString(graphics, dialogTexts[textParts + 1], originX + fontHeightS2 + 3,
        originY + viewHeight - textFont.height - fontHeightS2, 0);
    font.drawString(graphics, dialogTexts[textParts + 2], originX + viewWidth -
        textFont.stringWidth(dialogTexts[textParts + 2]) - fontHeightS2 - 4,
        originY + viewHeight - textFont.height - fontHeightS2, 0);
    font.drawString(graphics, dialogTexts[textParts + 2], originX + viewWidth -
        textFont.stringWidth(dialogTexts[textParts + 2]) - fontHeightS2 - 2,
        originY + viewHeight - textFont.height - fontHeightS2, 0);
    font.drawString(graphics, dialogTexts[textParts + 2], originX + viewWidth -
        textFont.stringWidth(dialogTexts[textParts + 2]) - fontHeightS2 - 3,
        originY + viewHeight - textFont.height - 1, 0);
    font.drawString(graphics, dialogTexts[textParts + 2], originX + viewWidth -
        textFont.stringWidth(dialogTexts[textParts + 2]) - fontHeightS2 - 3,
        originY + viewHeight - textFont.height - 3, 0);
    textFont.drawString(graphics, dialogTexts[textParts + 2], originX + viewWidth -
        textFont.stringWidth(dialogTexts[textParts + 2]) - fontHeightS2 - 3,
        originY + viewHeight - textFont.height - fontHeightS2, 0);
}

// scales the layout values, given for a 1760x2080 reference, to the screen
private void applyScale()
{
    // Each factor is the integer ratio of reference to view size, rounded to nearest. A 176-pixel
    // width gives 1760 / 176 = 10 exactly. A 240-pixel height gives 8 with remainder 160, which is
    // at least 120, so 9. Positions are then divided by the factor, so 880 becomes 97.
    int k = referenceWidth / viewWidth;
    int b = referenceHeight / viewHeight;
    if (referenceWidth % viewWidth >= viewWidth / 2)
    {
        k = k + 1;
    }
    if (referenceHeight % viewHeight >= viewHeight / 2)
    {
        b = b + 1;
    }
    // Only the first column of menuLayout, the y of the first row, is in reference units; row
    // counts and string indices are left alone.
    for (int z = 0; z < menuLayout.length; z++)
    {
        menuLayout[z][0] = (menuLayout[z][0]) / b;
    }
    dialogX = (dialogX) / k;
    dialogY = (dialogY) / b;
    buttonY[0] = (buttonY[0]) / b;
    buttonY[1] = (buttonY[1]) / b;
    converted = true;
}

/**
 * Marks the menu as paused; the next update that sees any key clears the flag and restarts the
 * menu music.
 */
public final void pause()
{
    backPending = true;
}

// length of a zero-terminated byte string
private static int terminatedLength(byte[] buffer)
{
    // Counts the bytes before the first 0: {'a','b',0,0} gives 2, a null buffer gives 0, and a
    // buffer with no 0 gives its full length.
    if (buffer == null)
    {
        return 0;
    }
    for (int i = 0; i < buffer.length; i++)
    {
        if (buffer[i] == 0)
        {
            return i;
        }
    }
    return buffer.length;
}

/**
 * Clears the key state and touch flags, so a handled key press is not seen again on the next
 * frame.
 */
private static void resetInput()
{
    clearKeys();
    canvas.lastKeyCode = 0;
    canvas.dragging = false;
    canvas.pressed = false;
}

/**
 * Points text entry at targetBuffer and sets inputIndex to its last existing character, so typing
 * continues after it. An empty buffer gives -1, and the first key then writes index 0. lastDigit
 * -1 makes the first key always start a new position.
 */
private void setInputBuffer(byte[] targetBuffer)
{
    inputBuffer = targetBuffer;
    inputIndex = (byte) (terminatedLength(targetBuffer) - 1);
    charTable = keyChars;
    lastDigit = -1;
    lastKeyTime = nowTime;
}

// multi-tap entry: pressing the same key again quickly cycles through its characters
private void appendDigit(int digit)
{
    // The same digit again within 30 ticks of nowTime, on a key with more than one character,
    // replaces the last character with the next one in that key's list. Any other key moves to the
    // next position and starts at its first character. Pressing 2 three times quickly gives 'a',
    // 'b', 'c'; a fourth press gives '2' and a fifth wraps to 'a'. Keys 0 and 1 always advance.
    if (digit == lastDigit
    	&& charTable[digit].length != 1
    	&& nowTime - lastKeyTime <= 30)
    {
        charIndex = (charIndex + 1) % charTable[digit].length;
    }
    else
    {
        inputIndex++;
        charIndex = 0;
    }
    // At the last slot before the terminator the index steps back. With six characters typed, a
    // new key overwrites the sixth, and inputIndex + 1 stays inside the buffer for the terminator.
    if (inputIndex >= inputBuffer.length - 1)
    {
        inputIndex--;
    }
    inputBuffer[inputIndex] = charTable[digit][charIndex];
    lastKeyTime = nowTime;
    lastDigit = digit;
    // Writing 0 right after the character ends the text there, so terminatedLength of the buffer
    // equals inputIndex + 1.
    inputBuffer[inputIndex + 1] = 0;
}

/**
 * Clears the last character and steps back; on an empty buffer (inputIndex -1) the text is left
 * unchanged. lastDigit -1 makes the next key start a new position rather than cycle.
 */
private void deleteDigit()
{
    if (inputIndex >= 0)
    {
        inputBuffer[inputIndex] = 0;
        inputIndex--;
    }
    lastDigit = -1;
    charIndex = -1;
    lastKeyTime = nowTime;
}

}
