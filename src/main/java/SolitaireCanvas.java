/*
 * Runs the whole card-game MIDlet from one canvas. A thread started by the constructor loads the
 * logo animation and all images, then loops about every 60 ms: it polls keys, updates the current
 * state and paints off-screen. A byte state chooses between the menus, option editing, the score
 * and about panels, and the play or tutorial states, which pass keys and drawing to currentScreen.
 * changeState rebuilds the menu entries, decorative card piles, soft-key labels and panels for
 * each state, so it must run before the matching input and draw code. Settings and five-entry
 * best-time lists per game variant live in record stores, and all text is drawn with a bitmap font
 * indexed by glyphCharset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The constructor starts a Thread on this object, and run then drives loading, input and painting.
 * Key state, soft-key commands, lineHeight and flushGraphics come from InputCanvas or its
 * supertypes, so this class only works as that subclass.
 */
final class SolitaireCanvas extends InputCanvas implements Runnable
{
    /**
     * The owning MIDlet. It is called to exit from the main menu, told to destroy itself when run
     * ends, and passed to TextBundle when text is loaded.
     */
    SolitaireDeluxe midlet;
    /**
     * The one generator behind both static random helpers, so random theme picks and random sound
     * picks draw from the same sequence.
     */
    public static Random random = new Random();

    /**
     * returnState holds the play state to resume when the in-game menu closes.
     * changeState(INGAME_MENU) copies the current state into it before state is replaced.
     */
    byte state = LAUNCHING, returnState = state;
    /**
     * The loop in run continues only while the running thread is the one held here, so replacing
     * or clearing this field ends the loop after the current frame.
     */
    Thread thread;
    /**
     * Sixty slots. Slots 0..51 are faces that loadResources composes as suit block times 13 plus
     * rank, and slots 52..59 hold eight extra images from the misc folder. smallCardFaces follows
     * the same layout at the small size.
     */
    public static Image[] cardFaces;
    public static Image[] smallCardFaces;

    /**
     * A one-element holder, so the image can be replaced in place. The foreground is the blank
     * face that every composed card is drawn on first.
     */
    public static Image[] cardForeground = new Image[1];
    /**
     * Replaced by setUpTheme each time the theme changes, together with the small card background.
     */
    public static Image[] cardBackground = new Image[1];

    public static Image[] smallCardForeground = new Image[1];
    public static Image[] smallCardBackground = new Image[1];

    /**
     * Reassigned by loadImageArray, so the final length is the image count stored in the resource,
     * not 29. Slots 0..3 serve as titles, 9 as the line under the title, 10 as the entry image and
     * 23..26 as panel corners.
     */
    public Image[] menuImages = new Image[29];

    /**
     * One glyph per character of glyphCharset, which has 69 characters, in the same order.
     * glyphIndex turns a character into a slot number here.
     */
    public static Image[] fontImages = new Image[69];

    /**
     * The three pieces of the highlight bar behind glowing text. drawText places slot 0 at the
     * left, tiles slot 1 across the text and puts slot 2 at the right end.
     */
    public static Image[] glowImages = new Image[3];

    /**
     * Loaded per theme by setUpTheme from that theme's folder, and set to null before a theme
     * switch.
     */
    public static Image[] themeImages;
    /**
     * The title for the current menu state, tinted by tintForEffect and rebuilt by
     * refreshHeaderImages. drawTitle draws nothing while it is null.
     */
    public static Image titleImage;

    /**
     * A tinted copy of menuImages[MENUENTRYIMAGEINDEX], rebuilt together with the title.
     */
    public static Image headerImage;
    public static Image selectedGameImage;
    /**
     * Two cursor images, reloaded from the theme folder on every theme change.
     */
    public static Image[] cursorImages = new Image[2];

    /**
     * Running count of loading steps. Each step passes the current value to drawLoadingDots and
     * then increments it, so the dot bar grows by one step per loaded item.
     */
    int loadProgress = 0;
    /**
     * The key bits read by pollKeys at the start of each frame. Handlers test them against masks
     * such as 0x300000 and 0x400000, and updateFrame may clear them at the end of the frame.
     */
    int keys;

    /**
     * The active game or tutorial screen. The play, tutorial and in-game menu states call it
     * without a null check, so it must be set before those states are entered. changeState creates
     * a new one for each play or tutorial state.
     */
    GameBase currentScreen;

    /**
     * The loop flag read by run. It is set before the thread starts, so the first loop check sees
     * true.
     */
    boolean running = false;
    /**
     * Zero-based index of the highlighted entry in the current menu. changeState resets it to 0
     * for each menu state.
     */
    int menuSelection = 0;

    /**
     * State codes. MAIN_MENU and the three game menu codes also serve as gameType values.
     * SHOW_SCORE returns through changeState(gameType), so gameType must hold a game menu code
     * whenever scores are shown.
     */
    public static final byte MAIN_MENU    = 1;
    public static final byte KLONDIKE_GAME= 2;
    public static final byte FREE_CELL    = 3;
    public static final byte SPIDER_GAME  = 4;
    public static final byte OPTIONS      = 5;
    public static final byte INGAME_MENU  = 6;
    public static final byte SHOW_SCORE   = 7;

    /**
     * While state holds this value, the loop skips input, update and painting but keeps sleeping
     * until running turns false.
     */
    public static final byte EXIT_GAME    = -1;
    /**
     * The starting state. Keys are not polled in it, and its only activity is loading.
     */
    public static final byte LAUNCHING    = 0;
    public static final byte TEXT_BROWSER = 10;
    /**
     * The first-launch language picker. loadResources enters it when the language record store has
     * no records.
     */
    public static final byte LANGUAGE_FILE = 11;

    /**
     * The play states. updateFrame passes keys to currentScreen.handleKeys, and hideNotify
     * switches these states to the in-game menu.
     */
    public static final byte DEAL_KLONDIKE_GAME            = 20;
    public static final byte DEAL_KLONDIKE_GAME_DRAW_THREE = 21;
    public static final byte DEAL_FREECELL_GAME            = 22;
    public static final byte DEAL_SPIDER_GAME_ONE_SUIT     = 23;
    public static final byte DEAL_SPIDER_GAME_TWO_SUITS    = 24;
    public static final byte DEAL_SPIDER_GAME_FOUR_SUITS   = 25;
    /**
     * The tutorial states. Each frame calls currentScreen.update before handleMenuKeys. The screen
     * is created with a mode beyond the play modes: 2 for Klondike, 1 for FreeCell and 3 for
     * Spider.
     */
    public static final byte KLONDIKE_TUTORIAL             = 26;
    public static final byte FREECELL_TUTORIAL             = 27;
    public static final byte SPIDER_TUTORIAL               = 28;

    // Text for different strings used in this MIDlet : menu items, sound options, themes and
    // language names
    String[] softKeyLabels, mainMenuItems,klondikeMenuItems,freecellMenuItems,spiderMenuItems,
             optionsMenuItems,ingameMenuItems,themeNames,soundOptionNames,languageNames,
             highScoreTitles,highScoreHeaders;
    String languageText;
    /**
     * The raw about text. setupAboutPanel wraps it into aboutLines at the screen width less 40
     * pixels.
     */
    public String aboutText;
    String[] aboutLines;

    // start: Text for high score
    int scrollOffset = 0;
    // end: Text for high score

    TextBundle textLoader;
    /**
     * Resource path of the active text file. getTextFilePath rebuilds it from languageIndex, and
     * loadLanguage reads from it.
     */
    String textFilePath = "/txt_en.txt";
    /**
     * A static copy of the language suffix. getTextFilePath rewrites it as a side effect and
     * leaves it unchanged for an index outside 0..4.
     */
    public static String textFileSuffix = "_en.txt";

    /**
     * Index into menuImages of the entry image. changeState multiplies its height by menuStep to
     * size the entry area, and refreshHeaderImages tints it into headerImage.
     */
    private static final int MENUENTRYIMAGEINDEX = 10;
    int headerImageIndex = MENUENTRYIMAGEINDEX;

    /**
     * Menu layout values shared by changeState, navigateMenu, scrollMenu, paintMenuEntries and
     * drawHeader. Only MAIN_MENU sets layoutRows and menuStep, both to 2. Until then both stay 1,
     * and the first-launch language screen is laid out with those values.
     */
    int layoutRows=1, menuStep=1, bottomY = 0, topY = 0, titleHeight = 0, rowGap = 0;
    /**
     * The MenuItem objects of the current menu, rebuilt by changeState. The play and tutorial
     * states keep the previous menu's entries in place.
     */
    Vector  menuEntries= new Vector();

    /**
     * True while an option value is being cycled instead of the menu selection. The arrow keys
     * then change editIndex, and drawHeader shows both the item and its value.
     */
    boolean optionEditing = false;
    /**
     * The list the edited value comes from: theme names, sound options or language names.
     */
    String[] activeMenuItems;
    /**
     * Position in activeMenuItems. It wraps at both ends when cycled.
     */
    int editIndex = 0;
    /**
     * The sound level in use. The run loop asks for looping sound 0 each frame only while this is
     * below 4 and the game is not paused.
     */
    int soundLevel = 4;
    /**
     * The stored sound choice. The value 5 is resolved to a random level from 0 to 3, both in
     * loadSettings and when an edit is cancelled in the options menu.
     */
    int savedSoundLevel = 4;
    /**
     * Selects a text file through getTextFilePath. A missing record reads as 0.
     */
    int languageIndex = 0;
    /**
     * themeIndex is the theme in use and savedThemeIndex the stored choice. A stored 4 makes
     * loadSettings pick a random theme from 0 to 3 while the stored value stays 4.
     */
    int themeIndex = 0, savedThemeIndex = 0;
    /**
     * The theme animation built by setUpTheme. Its type selects the key effect in updateFrame and
     * the tint in tintForEffect, and while active it is drawn first in every frame.
     */
    GameBoard themeAnimator;
    /**
     * Decorative card layouts that changeState builds for the main and game menus. If this is
     * non-null after a state change, refreshHeaderImages runs.
     */
    Vector[] cardPiles;
    /**
     * The name typed on the letter grid. Letters are appended while it has at most five
     * characters, so it can reach six.
     */
    public static String playerName = "";
    /**
     * An ARGB buffer the size of the current panel, filled with panelColor and drawn with alpha
     * processing, so the panel appears as a translucent layer.
     */
    int[] panelPixels;
    /**
     * Position and size of that panel. The three setup methods set them, and the draw methods and
     * score scrolling read them.
     */
    int offsetX,offsetY,panelWidth,panelHeight;
    /**
     * Letters per row of the name-entry grid. The key handler also uses it as the row stride.
     */
    int columnCount = 0;
    /**
     * Index 0..25 of the highlighted letter. It is added to 'a' when a letter is appended.
     */
    int selectedLetter = 0;
    /**
     * Prefix of the record store for the score list being shown or saved. The full store name is
     * the prefix plus the mode digit, for example klondikeScoreKey followed by 0 or 1.
     */
    String recordPrefix = "";
    /**
     * Obtained once in the constructor and used for every frame, the loading bar and the logo
     * animation.
     */
    Graphics graphics;

    /**
     * Record store names for the three settings. Each store holds a single int in record 1,
     * written by saveRmsInt.
     */
    String themeKey = "SOLITAIRE_THEME__",soundKey = "SOLITAIRE_SOUND",
           languageKey = "SOLITAIRE_LANGUAGE__";
    /**
     * Prefixes of the score stores. Each variant's store name is the prefix followed by its mode
     * number.
     */
    public static String klondikeScoreKey = "RMS_HI_SCORE_KLONDIKE",
                         freecellScoreKey = "RMS_HI_SCORE_FREECELL",
                         spiderScoreKey = "RMS_HI_SCORE_SPIDER";

    /**
     * Created in loadResources. stopSound sets it to null, and the loop and hideNotify check for
     * null before using it.
     */
    SoundPlayer soundPlayer;

    // Scores
    public static int panelColor = 0x7fffffff;
    /**
     * The five best names and times for each variant. loadScores fills them sorted by ascending
     * time, with "-----" and Long.MAX_VALUE in empty slots. setupHighScorePanel prints a time t as
     * t / 60 and t % 60, so 125 shows as "2 : 05 min".
     */
    String[] klondikeNames = new String[5];
    long[] klondikeTimes = new long[5];

    String[] klondikeNamesDrawThree = new String[5];
    long[] klondikeTimesDrawThree = new long[5];

    String[] freecellNames = new String[5];
    long[] freecellTimes = new long[5];

    /**
     * The three Spider lists, one per suit count, stored under the Spider prefix with mode
     * suffixes 0, 1 and 2.
     */
    String[] spiderNamesOneSuit = new String[5];
    long[] spiderTimesOneSuit = new long[5];

    String[] spiderNamesTwoSuits = new String[5];
    long[] spiderTimesTwoSuits = new long[5];

    String[] spiderNamesFourSuits = new String[5];
    long[] spiderTimesFourSuits = new long[5];

    /**
     * Formatted score lines for the panel, built by setupHighScorePanel. scrollOffset selects the
     * first line shown.
     */
    String[] highScoreLines;
    // End: Scores

    // Logo-related
    Random logoRandom = new Random();

    /**
     * With fullDetail true and reducedLogo false, the initial frame count is 150. loadResources
     * replaces it before any frame is drawn.
     */
    static boolean fullDetail = true;
    /**
     * Makes replaceLogoPixels reuse a 20-value random table, and makes drawLogoFrame skip odd
     * frames in the last third.
     */
    static boolean reducedLogo = false;

    /**
     * Logo colours indexed by pixel value. The bitmap starts with values 0..2, and
     * replaceLogoPixels turns them into 3..5. drawLogoBitmap treats indices from length / 2
     * upward, here 3, as replacement colours.
     */
    static int[] logoBaseColors = {
        rgb(0x54, 0x54, 0x54),
        rgb(0x54, 0x54, 0x54),
        rgb(0x54, 0x54, 0x54),
        rgb(0xff, 0xff, 0xff),
        rgb(40, 40, 150),
        rgb(255, 153, 0)};

    static int logoWidth;  // number of pixels per line
    static int logoHeight; // number of lines
    static byte[][] logoBitmap; // actual pixel data
    /**
     * Two colours for logoSubBitmap. As frames advance, value 0 turns into 1.
     */
    static int[] logoAccentColors = {rgb(255, 255, 255), rgb(0xff, 0x99, 0x00) };
    /**
     * Five rows of 88 pixels, allocated zeroed by loadLogoData, so every pixel starts at value 0.
     */
    static byte[][] logoSubBitmap;
    /**
     * Colours for urlBitmap. Values 0 and 1 are replaced by 2 and 3, which is also half this
     * table's length.
     */
    static int[] urlColors = {rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 255, 255), rgb(0xff, 0x99, 0x00) };
    static int urlWidth;  // number of pixels per line
    static int urlHeight; // number of lines
    static byte[][] urlBitmap; // actual pixel data
    /**
     * The initial frame count, 150 with the flags as set. loadResources overwrites it with a count
     * derived from the image arrays: 177 with their initial lengths. drawLoadingDots divides by
     * this value.
     */
    static int logoFrames = (fullDetail) ? 150 : ((reducedLogo) ? 20 : 30);
    /**
     * The characters the bitmap font can draw, 69 in all, in fontImages order. Text is lowercased
     * before lookup, and any character not listed maps to slot 0.
     */
    public static String glyphCharset = "0123456789abcdefghijklmnopqrstuvwxyz!#*,./:;?\u00fc\u00e9\u00e2\u00e4\u00e0\u00ea\u00e8\u00ee\u00ec\u00f4\u00f6\u00f2\u00fb\u00f9\u00e1\u00ed\u00f3\u00fa\u00f1\u00bf\u00a1\u00e7'-";

    /**
     * The value of the option being edited at the moment editing began. The back key writes it
     * back.
     */
    public int pendingSetting=0;
    /**
     * The menu selection saved when editing starts and restored when editing is cancelled.
     */
    public int menuSelectionBackup=0;
    /**
     * The game menu the player came from: KLONDIKE_GAME, FREE_CELL or SPIDER_GAME once set. It
     * decides which score lists are loaded, checked and saved, and where SHOW_SCORE returns.
     */
    public byte gameType=1;

    /**
     * Set by hideNotify and cleared by the soft or select keys in updateFrame. While it is set, no
     * sound is requested.
     */
    public boolean paused = false;
    /**
     * Picks one of three logo layouts in drawLogoFrame. The constructor sets it to 1.
     */
    int logoSize=0;//default size
    /**
     * Scroll arrows for menus that hold more entries than fit. scrollMenu sets them and
     * paintMenuEntries draws them.
     */
    boolean showTopArrow=false,showBottomArrow=false;

    /**
     * Stores the MIDlet and the Graphics before starting the thread, because run reads both as
     * soon as it begins. All loading then happens on that thread.
     */
    public SolitaireCanvas(SolitaireDeluxe midlet)
    {
        this.midlet = midlet;
        thread=new Thread(this);
        running = true;
        graphics = getGraphics();
        logoSize=1;
        // Started last, so run sees every field assigned above.
        thread.start();
    }

    /**
     * Stops all sounds and drops the player. Later frames request no sound because the loop checks
     * the player for null.
     */
    public final void stopSound()
    {
        soundPlayer.stopAllSounds();
        soundPlayer = null;
    }

    /**
     * The Canvas callback for when the display hides this canvas. It marks the game paused and
     * stops sound, and in a play state it also opens the in-game menu.
     */
    public final void hideNotify()
    {
        System.out.println(leftCommand.getLabel());
        System.out.println(rightCommand.getLabel());
        paused = true;
        if (soundPlayer != null)
        {
            soundPlayer.stopAllSounds();
        }
        if ((state == DEAL_FREECELL_GAME) || (state == DEAL_KLONDIKE_GAME) ||
            (state == DEAL_KLONDIKE_GAME_DRAW_THREE) || (state == DEAL_SPIDER_GAME_ONE_SUIT) ||
            (state == DEAL_SPIDER_GAME_TWO_SUITS) || (state == DEAL_SPIDER_GAME_FOUR_SUITS))
        {
            // With a dialog open or the screen busy, only the pause and the sound stop take
            // effect, and the play state carries on unchanged.
            if (currentScreen.dialogActive || currentScreen.busy)
            {
                return;
            }

            // The labels are stored on the screen so that closing the in-game menu with the back
            // key can restore them.
            currentScreen.savedLeftLabel = leftCommand.getLabel();
            currentScreen.savedRightLabel = rightCommand.getLabel();
            changeState(INGAME_MENU);
        }
    }

    /**
     * Loads the logo and URL bitmaps.
     */
    public final void loadLogoData()
    {
        // Both resources use the same layout and are read in full. An exception stops the reading
        // and is only printed.
        try
        {
            // The first byte holds the width of each line, the second the number of lines;
            // the pixels follow.
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/lm.bin"));
            logoWidth = dis.read();
            logoHeight = dis.read();
            // Each row is allocated at the declared size and read with readFully, so a short file
            // raises an exception instead of leaving a row partly filled.
            logoBitmap = new byte[logoHeight][logoWidth];
            for (int i = 0; i < logoHeight; i++)
            {
                dis.readFully(logoBitmap[i]);
            }
            dis.close();

            // Not read from a file. The five rows of 88 zero bytes make every pixel start as
            // colour 0 of logoAccentColors.
            int ledSize = 5;
            logoSubBitmap = new byte[ledSize][88];

            DataInputStream dis1 = new DataInputStream(this.getClass().getResourceAsStream("/url.bin"));
            urlWidth = dis1.read();
            urlHeight = dis1.read();
            urlBitmap = new byte[urlHeight][urlWidth];
            for (int i = 0; i < urlHeight; i++) {
                dis1.readFully(urlBitmap[i]);
            }
            dis1.close();
        }
        catch (Exception e)
        {
            System.out.println("ex loading lm logo");
            e.printStackTrace();
        }
    }

    /**
     * Draws loading dots.
     */
    public final void drawLoadingDots(int currentDot, Graphics g) {
        // Draws up to currentDot columns of up to four 2-pixel dots each, 4 pixels apart, top to
        // bottom. It stops once the running total passes the share of the full bar given by
        // currentDot / logoFrames. Each call redraws from the first dot without clearing, so the
        // bar only grows.
        int maxLines = 4;

        g.setColor(0xFF9900);
        int dotSize = 2;
        int dotOffset = 2;
        int dotsVertical = maxLines;
        // On a 240-pixel-wide screen this gives (240 - 20) / 4 = 55 columns, a lineWidth of 220
        // and xLeft = (240 - 220) / 2 = 10.
        int dotsHorizontal = (getWidth() - 20) / (dotSize + dotOffset);
        int xLeft = (getWidth() - (dotsHorizontal * (dotSize + dotOffset))) / 2;
        int lineWidth = dotsHorizontal * (dotSize + dotOffset);
        boolean done = false;
        int counter = 0;

        for (int i = 0; i < currentDot; i++)
        {
            int yTop = (getHeight() / 2) + 40;
            for (int j = 0; j < dotsVertical; j++)
            {
                g.fillRect(xLeft, yTop, dotSize, dotSize);
                yTop += (dotSize + dotOffset);
                // Each dot adds 4 to counter, and the limit is currentDot * lineWidth * 4 /
                // logoFrames. With lineWidth 220 and 177 frames, step 10 gives 8800 / 177 = 49, so
                // 13 dots are drawn. At step 177 the limit is 880, which is all 220 dots.
                if ((counter += (dotSize + dotOffset)) >= currentDot * lineWidth * maxLines / logoFrames) {
                    done = true;
                    break;
                }
            }
            xLeft += (dotSize + dotOffset);
            if (done) {
                break;
            }
        }
        flushGraphics();
    }

    /**
     * Draws one step of the logo fade-in. Each step turns a growing share of base pixels into
     * their replacement values and paints only those, because painted replacement pixels are set
     * to -1 and skipped afterwards. Frame 0 clears the screen to white and paints the whole base
     * logo. The effect depends on frames arriving in order from 0, as loadResources supplies them.
     */
    public final void drawLogoFrame(int frameNumber, Graphics g) {
        int cx = getWidth(), cy = getHeight();

        // Out-of-range frames, and every other late frame in reduced mode, draw nothing.
        if (frameNumber < logoFrames
                && (!reducedLogo || frameNumber < logoFrames * 2 / 3 || frameNumber % 2 == 0)) {

            // Vertical spread: the logo sits delta above centre and the URL delta below. On a
            // 320-pixel screen delta is 5.
            int delta = cy / 60;

            if (frameNumber == 0) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            // The replacement chance in percent, growing with the frame number. With 177 frames,
            // frame 88 gives 8800 / 177 = 49.
            int f = frameNumber * 100 / logoFrames;
            replaceLogoPixels(logoBitmap, (byte) 0, (byte) 3, f);
            replaceLogoPixels(logoBitmap, (byte) 1, (byte) 4, f);
            replaceLogoPixels(logoBitmap, (byte) 2, (byte) 5, f);

            // The sub-bitmap and the URL fade the same way, each with its own old and new values.
            replaceLogoPixels(logoSubBitmap, (byte) 0, (byte) 1, f);
            replaceLogoPixels(urlBitmap, (byte) 0, (byte) 2, f);
            replaceLogoPixels(urlBitmap, (byte) 1, (byte) 3, f);

            // Draw logo.
            if (logoSize == 0)
            {
                // Size 0 draws 2-pixel cells with a 1-pixel gap, a stride of 3, and centres on a
                // fixed width of 240 pixels. The base logo is painted in full only on frame 0.
                drawLogoBitmap(g, logoBitmap, (cx - 240) / 2, (cy - 30 - 10) / 2 - delta, 2, 1, logoBaseColors, (frameNumber == 0) ? true : false, true);
                // The sub-bitmap is drawn twice: at the top without clearing pixels, then at the
                // bottom with clearing. The top call must come first, otherwise the bottom call
                // would already have set the new pixels to -1.
                drawLogoBitmap(g, logoSubBitmap, 0, 0, 2, 1, logoAccentColors, false, false);
                drawLogoBitmap(g, logoSubBitmap, 0, (getHeight() - 15), 2, 1, logoAccentColors, false, true);
            }
            else if (logoSize == 1)
            {
                // Size 1 uses 1-pixel cells with a 1-pixel gap and centres on a fixed width of 160
                // pixels.
                drawLogoBitmap(g, logoBitmap, (cx - 160) / 2, (cy - 20 - 10) / 2 - delta, 1, 1, logoBaseColors, (frameNumber == 0) ? true : false, true);
                drawLogoBitmap(g, logoSubBitmap, 0, 0, 1, 1, logoAccentColors, false, false);
                drawLogoBitmap(g, logoSubBitmap, 0, (getHeight() - 10), 1, 1, logoAccentColors, false, true);
            }
            else if (logoSize == 2)
            {
                drawLogoBitmap(g, logoBitmap, (cx - 120) / 2, (cy - 20 - 10) / 2 - delta, 1, 1, logoBaseColors, (frameNumber == 0) ? true : false, true);
                // Size 2 draws the top sub-bitmap with no gap, so its pixels touch.
                drawLogoBitmap(g, logoSubBitmap, 0, 0, 1, 0, logoAccentColors, false, false);
                drawLogoBitmap(g, logoSubBitmap, 0, (getHeight() - 10), 1, 1, logoAccentColors, false, true);
            }

            // The URL is centred on its real width and drawn at stride 1.
            drawLogoBitmap(g, urlBitmap, (cx - urlWidth) / 2, (cy + 30 - 10) / 2 + delta, 1, 0, urlColors, false, true);
        }
        // Flushed even when a frame is skipped, so every call presents the buffer.
        flushGraphics();
    }

    /**
     * Replaces pixels in the logo partly.
     * @param of  Index of old pixel value.
     * @param nf  Index of new pixel value.
     * @param fr  Percentage of pixels replacing.
     */
    public final void replaceLogoPixels(byte[][] image, byte of, byte nf, int fr) {
        try {
            // Reduced mode draws 20 random values per call and reuses them by position, which
            // needs fewer calls to the generator than one per pixel.
            if (reducedLogo) {
                int[] rndTable = new int[20];
                for (int i = 0, to = rndTable.length; i < to; i++) {
                    rndTable[i] = Math.abs(logoRandom.nextInt() % 100);
                }

                int w = image[0].length,
                        h = image.length;

                for (int py = 0; py < h; py++) {
                    for (int px = 0; px < w; px++) {
                        if (image[py][px] == of) {
                            // The table slot is (px * py) % 20, so every pixel in row 0 or column
                            // 0 shares slot 0. For px 3 and py 7 the slot is 21 % 20 = 1.
                            if (rndTable[((px * py)) % rndTable.length] < fr) {
                                image[py][px] = nf;
                            }
                        }
                    }
                }
            } else {
                // The width is taken from row 0 for every row, which holds for arrays allocated as
                // new byte[h][w].
                for (int py = 0; py < image.length; py++) {
                    for (int px = 0; px < image[0].length; px++) {
                        if (image[py][px] == of) {
                            // Math.abs(nextInt() % 100) lies in 0..99, so a matching pixel changes
                            // with probability fr / 100. fr 0 changes nothing, and fr 100 changes
                            // every match.
                            if (Math.abs(logoRandom.nextInt() % 100) < fr) {
                                image[py][px] = nf;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ex processing logo");
            e.printStackTrace();
        }
    }

    /**
     * Draws a logo bitmap on specified Graphics at specified location.
     * @param xx        x-position of top-left corner at which the bitmap will be drawn.
     * @param yy        y-position of top-left corner at which the bitmap will be drawn.
     */
    public final void drawLogoBitmap(Graphics g, byte[][] ssObject, int xx, int yy, int szM, int szS, int[] clrMap, boolean skipZero, boolean nullify) {
        for (int py = 0; py < ssObject.length; py++) {
            for (int px = 0; px < ssObject[0].length; px++) {
                // A pixel is painted when it is non-negative and either skipZero is set or its
                // value is at least half the colour map length. For logoBaseColors, which has 6
                // entries, that means values 3..5 only.
                if (ssObject[py][px] >= 0 && (skipZero || (ssObject[py][px] >= clrMap.length / 2))) // negative is transparent.
                {
                    g.setColor(clrMap[ssObject[py][px]]);
                    // Pixel px lands at xx + px * (szM + szS). With szM 2 and szS 1, pixel 10
                    // starts 30 pixels to the right of xx.
                    g.fillRect(xx + (px * (szM + szS)), yy + (py * (szM + szS)), szM, szM);
                    // Setting painted replacement pixels to -1 stops later frames from repainting
                    // them, so each frame draws only the new changes.
                    if (nullify && ssObject[py][px] >= clrMap.length / 2) {
                        ssObject[py][px] = -1;
                    }
                } // endif: pixel in image is used
            } // for all X
        } // for all Y
    }

    /**
     * Prepares the name-entry panel. The x and w arguments are kept, but the height is computed
     * from the font and the top is centred above the soft-key bar, so y and h are overwritten. It
     * also sets the soft-key labels, records the store prefix for the save that follows, and fills
     * a fresh panel buffer.
     */
    public final void setupNameEntryPanel( int x, int y, int w, int h, String recordPrefix ) {
        offsetX = x;
        offsetY = y;
        panelWidth = w;
        panelHeight = h;

        columnCount = 7;
        // Integer division: 26 / 7 = 3.
        int rows = 26/columnCount;

        // Two 15-pixel margins, rows + 6 font lines, and 6 pixels between rows. With a 10-pixel
        // font this is 30 + 90 + 12 = 132.
        panelHeight = ( 2 * 15 ) + ( ( rows + 6 ) * fontHeight() ) + ( ( rows - 1 )  * 6 );
        // Centres the panel vertically in the space above the soft-key bar, whose height is
        // lineHeight.
        offsetY = ( getHeight() - lineHeight - panelHeight ) / 2;
        setSoftKeyLabels(highScoreTitles[3], highScoreTitles[4]);
        this.recordPrefix = recordPrefix;

        panelPixels = null;
        // Allocated only after panelHeight is final, because drawRGB reads panelWidth *
        // panelHeight values from it.
        panelPixels = new int[panelWidth * panelHeight];
        for ( int b = 0; b < panelPixels.length; b++){
            panelPixels[b] = panelColor;
        }
    }

    /**
     * Fills a panel buffer, stores the geometry and rebuilds highScoreLines from the score arrays
     * already loaded for gameType. changeState(SHOW_SCORE) loads those arrays just before calling
     * this. Each list is a header from highScoreHeaders followed by one line per entry, with an
     * empty line between lists.
     */
    public final void setupHighScorePanel( int x, int y, int w, int h, String recordPrefix )
    {
        panelPixels = null;
        panelPixels = new int[w * h];
        for ( int b = 0; b < panelPixels.length; b++){
            panelPixels[b] = panelColor; }

        offsetX = x;
        offsetY = y;
        panelWidth = w;
        panelHeight = h;

        setSoftKeyLabels(highScoreTitles[3], "");

        // Reset so the panel always opens at its first line.
        scrollOffset = 0;
        highScoreLines = null;

        int i = 0;
        switch (gameType){
          case KLONDIKE_GAME:
            // Klondike has a header, five entries, a blank line, a second header and five more
            // entries: 13 lines in all.
            highScoreLines = new String[13];
            highScoreLines[i] = highScoreHeaders[0];
            i++;

            for ( int j = 0; j < klondikeNames.length; j++){
                // Entry lines read "name :     m : ss min". The two colons let drawHighScorePanel
                // split each line into three tokens.
                String line = klondikeNames[j] + " :     ";
                String sec = "" + ( klondikeTimes[j] % 60 );
                // Pads a one-digit second count, so 5 seconds shows as "05".
                if ( sec.length() == 1) {
                    sec = "0" + sec;
                }
                String time;
                // An empty slot holds Long.MAX_VALUE and is shown as zero time instead of a huge
                // minute count.
                if ( klondikeTimes[j] == Long.MAX_VALUE) {
                    time = "0 : 00 min";
                }
                else {
                    time = ( klondikeTimes[j] / 60 ) + " : " + sec + " min";
                }

                highScoreLines[i] = line + time;
                i++;
            }

            highScoreLines[i] = "";
            i++;

            highScoreLines[i] = highScoreHeaders[1];
            i++;

            for ( int j = 0; j < klondikeNamesDrawThree.length; j++){
                String line = klondikeNamesDrawThree[j] + " :     ";
                String sec = "" + ( klondikeTimesDrawThree[j] % 60 );

                if ( sec.length() == 1) { sec = "0" + sec; }
                String time;
                if ( klondikeTimesDrawThree[j] == Long.MAX_VALUE) {
                    time = "0 : 00 min"; }
                else {
                    time = ( klondikeTimesDrawThree[j] / 60 ) + " : " + sec + " min"; }

                highScoreLines[i] = line + time;
                i++; }

              break;

          case FREE_CELL:
            // FreeCell has one list: a header and five entries.
            highScoreLines = new String[6];
            highScoreLines[i] = highScoreHeaders[2];
            i++;

            for ( int j = 0; j < freecellNames.length; j++){
                String line = freecellNames[j] + " :     ";
                String sec = "" + ( freecellTimes[j] % 60 );
                if ( sec.length() == 1) {
                    sec = "0" + sec;
                }
                String time;
                if ( freecellTimes[j] == Long.MAX_VALUE) {
                    time = "0 : 00 min";
                }
                else {
                    time = ( freecellTimes[j] / 60 ) + " : " + sec + " min";
                }

                highScoreLines[i] = line + time;
                i++;
            }
            break;

          case SPIDER_GAME:
            // Spider has three lists, one per suit count. Each follows a header, and blank lines
            // separate them.
            highScoreLines = new String[21];
            highScoreLines[i] = highScoreHeaders[3];
            i++;
            for ( int j = 0; j < spiderNamesOneSuit.length; j++) {
                String line = spiderNamesOneSuit[j] + " :     ";
                String sec = "" + ( spiderTimesOneSuit[j] % 60 );

                if ( sec.length() == 1) {  sec = "0" + sec; }
                String time;
                if ( spiderTimesOneSuit[j] == Long.MAX_VALUE ) { time = "0 : 00 min"; }
                else{ time = ( spiderTimesOneSuit[j] / 60 ) + " : " + sec + " min"; }

                highScoreLines[i] = line + time;
                i++; }

            highScoreLines[i] = "";
            i++;

            highScoreLines[i] = highScoreHeaders[4];
            i++;
            for ( int j = 0; j < spiderNamesTwoSuits.length; j++) {
                String line = spiderNamesTwoSuits[j] + " :     ";
                String sec = "" + ( spiderTimesTwoSuits[j] % 60 );
                if ( sec.length() == 1) { sec = "0" + sec; }
                String time;
                if ( spiderTimesTwoSuits[j] == Long.MAX_VALUE ) { time = "0 : 00 min"; }
                else{ time = ( spiderTimesTwoSuits[j] / 60 ) + " : " + sec + " min"; }

                highScoreLines[i] = line + time;
                i++; }

            highScoreLines[i] = "";
            i++;

            highScoreLines[i] = highScoreHeaders[5];
            i++;
            for ( int j = 0; j < spiderNamesFourSuits.length; j++) {
                String line = spiderNamesFourSuits[j] + " :     ";
                String sec = "" + ( spiderTimesFourSuits[j] % 60 );
                if ( sec.length() == 1) { sec = "0" + sec; }
                String time;
                if ( spiderTimesFourSuits[j] == Long.MAX_VALUE ) { time = "0 : 00 min"; }
                else{ time = ( spiderTimesFourSuits[j] / 60 ) + " : " + sec + " min"; }

                highScoreLines[i] = line + time;
                i++; }

            break;

          // Any other gameType leaves highScoreLines null.
          default:
            break; }
    }

    /**
     * Prepares the about panel: a fresh translucent buffer, the geometry, the text wrapped 40
     * pixels narrower than the screen, the scroll reset to the top and a single left soft key.
     */
    public final void setupAboutPanel( int x, int y, int w, int h ) {
        panelPixels = null;
        panelPixels = new int[w * h];
        for ( int b = 0; b < panelPixels.length; b++){
            panelPixels[b] = panelColor; }

        offsetX = x;
        offsetY = y;
        panelWidth = w;
        panelHeight = h;

        aboutLines = TextBundle.wrapText( aboutText, getWidth() - 40 );

        scrollOffset = 0;
        setSoftKeyLabels( softKeyLabels[0], "");
    }

    /**
     * Draws the panel, its four corner images, two title lines, the 26-letter grid with a box
     * around selectedLetter, and the typed name along the bottom edge. It reads the geometry and
     * columnCount set by setupNameEntryPanel, so that method must run first.
     */
    public final void drawNameEntry( Graphics g ) {
        g.drawRGB( panelPixels, 0, panelWidth, offsetX, offsetY, panelWidth, panelHeight, true );

        g.setColor( 0xa00000 );
        // Corners 23..26 go top-left, top-right, bottom-left and bottom-right, 2 pixels outside
        // the panel. Both bottom corners are raised by the height of image 25.
        g.drawImage( menuImages[23], offsetX - 2, offsetY - 2,
                     Graphics.TOP | Graphics.LEFT );
        g.drawImage( menuImages[24], offsetX + panelWidth + 2, offsetY - 2,
                     Graphics.TOP | Graphics.RIGHT );
        g.drawImage( menuImages[25], offsetX - 2, offsetY + panelHeight - menuImages[25].getHeight() + 2,
                     Graphics.TOP | Graphics.LEFT );
        g.drawImage( menuImages[26], offsetX + panelWidth + 2,
                     offsetY + panelHeight - menuImages[25].getHeight() + 2,
                     Graphics.TOP | Graphics.RIGHT );

        // Each letter cell is as wide as "w" plus 2 pixels, which gives a fixed grid pitch.
        int blockWidth = measureText( "w" ) + 2;
        int yy = offsetY + 10;
        // The grid starts four cells left of the panel centre, so a 7-letter row ends three cells
        // to the right of it.
        int xx = offsetX + ( panelWidth / 2 - 4 * blockWidth );

        drawText(g, highScoreTitles[0], offsetX + panelWidth / 2, yy,
                 Graphics.TOP | Graphics.HCENTER, true);
        yy += fontHeight() + 10;

        drawText(g, highScoreTitles[1], offsetX + panelWidth / 2, yy,
                 Graphics.TOP | Graphics.HCENTER, true);
        yy += fontHeight() + 10;

        int j = 0;
        // Runs from 'a' up to '{', the character after 'z', so j takes the values 0..25 in step
        // with selectedLetter.
        for ( char letter = 'a'; letter != '{'; letter++, j++ ){

            drawText(g, letter + "", xx, yy, Graphics.TOP | Graphics.LEFT, false);
            if ( j == selectedLetter ){
                g.drawRect( xx - 2 , yy - 1, measureText( letter + "" ) + 2, fontHeight() + 1 );
            }

            xx += blockWidth;
            // Starts a new row after every columnCount letters. With 7 the rows are a to g, h to
            // n, o to u, and v to z.
            if ( ( j + 1 ) % columnCount == 0 )
            {
                xx = offsetX + ( panelWidth / 2 - 4 * blockWidth );
                yy += fontHeight() + 5;
            }
        }

        // Placed one font line plus 5 pixels above the panel bottom.
        drawText(g, ( highScoreTitles[2] + " : " + playerName ), offsetX + panelWidth / 2,
                 offsetY + panelHeight - ( fontHeight() + 5 ), Graphics.TOP | Graphics.HCENTER, true );
    }

    /**
     * Draws highScoreLines from scrollOffset into the panel. Score lines are split at their colons
     * into a left-aligned name and a right-aligned time, and other non-empty lines are centred on
     * a highlight bar. Arrows appear when more lines lie above or below.
     */
    public final void drawHighScorePanel( Graphics g )
    {
        g.drawRGB( panelPixels, 0, panelWidth, offsetX, offsetY, panelWidth, panelHeight, true );

        g.setColor( 0xa00000 );
        g.drawImage( menuImages[23], offsetX - 2, offsetY - 2, Graphics.TOP | Graphics.LEFT );
        g.drawImage( menuImages[24], offsetX + panelWidth + 2, offsetY - 2, Graphics.TOP | Graphics.RIGHT );
        g.drawImage( menuImages[25], offsetX - 2, offsetY + panelHeight - menuImages[25].getHeight() + 2, Graphics.TOP | Graphics.LEFT );
        g.drawImage( menuImages[26], offsetX + panelWidth + 2, offsetY + panelHeight - menuImages[25].getHeight() + 2,
                     Graphics.TOP | Graphics.RIGHT );

        // Rows are spaced fontHeight + 6 apart, but the row count divides by fontHeight + 10 and
        // adds 2. With a 10-pixel font and a 250-pixel panel that is 12 + 2 = 14 rows, 224 pixels
        // below the 10-pixel top margin.
        int rowHeight = fontHeight() + 6;
        int numRows = panelHeight / ( fontHeight() + 10 );

        numRows += 2;

        for ( int i = 0; i < numRows; i++) {
            // Rows past the end of the list are left blank.
            if ( scrollOffset + i < highScoreLines.length){
                if ( highScoreLines[scrollOffset + i].trim() == ""){
                     drawText(g, highScoreLines[scrollOffset + i].trim(),
                              offsetX + 10, offsetY + 10 + i * rowHeight, Graphics.TOP | Graphics.LEFT, false );
                }
                else{
                    // Entry lines split into three tokens. Headers contain no colon, so they fall
                    // through to the centred branch.
                    String[] tokens = TextBundle.split( highScoreLines[scrollOffset+i].trim(), ":" );
                    if ( tokens.length == 3){
                         drawText(g, tokens[0] + " : ",
                                  offsetX + 10, offsetY + 10 + i * rowHeight, Graphics.TOP | Graphics.LEFT, false );
                         drawText(g, tokens[1] + " : " + tokens[2],
                                  offsetX + panelWidth - 10, offsetY + 10 + i * rowHeight, Graphics.TOP | Graphics.RIGHT, false );
                    }
                    else {
                         drawText(g, highScoreLines[scrollOffset + i].trim(), offsetX + panelWidth / 2,
                                  offsetY + 10 + i * rowHeight, Graphics.TOP | Graphics.HCENTER, true );
                    }
                }
            }
        }

        g.setColor( 255, 255, 255);
        // The up arrow is three shrinking horizontal lines just inside the top edge. It shows once
        // the panel is scrolled down and the list is longer than the view.
        if ( scrollOffset != 0 && highScoreLines.length - 1 > numRows )
        {
            g.drawLine( getWidth() / 2 - 2, offsetY+5-2, getWidth() / 2 + 3, offsetY+5-2 );
            g.drawLine( getWidth() / 2 - 1, offsetY+5-3, getWidth() / 2 + 2, offsetY+5-3 );
            g.drawLine( getWidth() / 2 - 0, offsetY+5-4, getWidth() / 2 + 1, offsetY+5-4 );
        }
        // The down arrow mirrors it at the bottom while scrollOffset is below length - 1 -
        // numRows, the same limit the SHOW_SCORE scrolling uses.
        if ( scrollOffset < highScoreLines.length - 1 - numRows )
        {
            g.drawLine( getWidth() / 2 - 2, offsetY + panelHeight - 5 + 2, getWidth() / 2 + 3, offsetY + panelHeight - 5 + 2 );
            g.drawLine( getWidth() / 2 - 1, offsetY + panelHeight - 5 + 3, getWidth() / 2 + 2, offsetY + panelHeight - 5 + 3 );
            g.drawLine( getWidth() / 2 - 0, offsetY + panelHeight - 5 + 4, getWidth() / 2 + 1, offsetY + panelHeight - 5 + 4 );
        }
    }

    /**
     * Applies the key bits to the letter grid, handling only the first matching mask each frame.
     * Single steps wrap around the 26 letters, and row moves jump by columnCount and wrap into the
     * same column. Select appends a letter, back deletes one, and 0x200000 saves the score and
     * shows the list.
     */
    public final void handleNameEntryKeys()
    {
        // 25 + 1 wraps to 0. The next mask wraps 0 - 1 to 25.
        if ( ( keys & 0x40040 ) != 0 ){
            selectedLetter++;
            if ( selectedLetter >= 26) {
                selectedLetter = 0; }
        }
        else if ( ( keys & 0x10010 ) != 0 ){
            selectedLetter--;
            if ( selectedLetter < 0) {
                selectedLetter = 25; }
        }
        else if ( ( keys & 0x20004 ) != 0 ){
            // Wrapping upward uses a 28-cell grid of 4 rows of 7. From 3, 3 - 7 = -4 becomes 26 -
            // 4 + 2 = 24, in the same column. From 6 the result is 27, past the letters, so it
            // moves up one more row to 20.
            selectedLetter -= columnCount;
            if ( selectedLetter < 0 ) {
                selectedLetter = 26 + selectedLetter + 2;
                if ( selectedLetter >= 26)
                    { selectedLetter -= columnCount; } }
        }
        else if ( ( keys & 0x80100 ) != 0 ){
            // Wrapping downward reverses this. 20 + 7 = 27 becomes 27 - 26 - 2 = -1 and then 7 - 1
            // = 6, the top of the same column. 18 + 7 = 25 needs no wrap.
            selectedLetter += columnCount;

            if ( selectedLetter >= 26){
                selectedLetter = selectedLetter - 26 - 2;
                if ( selectedLetter < 0)
                    { selectedLetter = columnCount + selectedLetter; } }
        }
        else if ( ( keys & 0x100020 ) != 0 ){
            // Appends while the name is at most 5 letters long, so a name can reach 6 letters.
            if ( playerName.length() <= 5){
                 playerName += ( (char)( selectedLetter + 'a' ) ); }
        }
        else if ( ( keys & 0x400000 ) != 0 ){
            if ( playerName.length() > 0){
                 playerName = playerName.substring( 0, playerName.length() - 1 ); }
        }
        else if ( ( keys & 0x200000 ) != 0 ){
            currentScreen.dialogActive = false;
            saveHighScore();
            changeState( SHOW_SCORE );
        }
    }

    /**
     * The thread body. It loads the logo and all resources, which ends with a state change out of
     * LAUNCHING. It then repeats poll, update, sound and paint until running is false or thread
     * names another thread, and finally tells the MIDlet to destroy itself.
     */
    public final void run()
    {
        state = LAUNCHING;
        loadLogoData();
        loadResources(graphics);

        Thread current = Thread.currentThread();
        while ( current == thread && running ){
            try{
                if ( state != EXIT_GAME ){
                    if ( state != LAUNCHING )
                        { pollKeys(); }
                    updateFrame();

                    // While sound is allowed, the looping sound is requested again every frame, so
                    // the player receives repeated calls for the same sound.
                    if ( state != LAUNCHING && soundLevel < 4 && !paused && soundPlayer != null )
                    {
                        soundPlayer.playSound( 0, true );
                    }

                    paintOffScreen();
                }

                // The sleep sits outside the state check, so even EXIT_GAME waits 60 ms per pass
                // instead of spinning.
                try { Thread.sleep( 60);
                } catch ( Exception e) {}
            }
            catch (Throwable exp){
                // An error in a frame is printed, and the loop continues with the next frame.
                System.out.println( "Error in run of thread" );
            } }
        midlet.notifyDestroyed();
    }

    /**
     * Slot 0 takes the left label and slot 1 the right. Several callers pass "" for states that
     * use only one soft key.
     */
    public final void setSoftKeyLabels( String leftLabel, String rightLabel ) {
        setCommand( 0, leftLabel );
        setCommand( 1, rightLabel );
    }

    /**
     * Copies the inherited key state into keys once per frame, so every handler in that frame sees
     * the same bits.
     */
    private final void pollKeys() {
        keys = takeKeyState();
    }

    /**
     * Returns a value from 0 to upperLimit inclusive. The unsigned shift makes the value
     * non-negative before the modulus, so random(3) yields 0 to 3.
     */
    public static final int random(int upperLimit) {
        return ( Math.abs( SolitaireCanvas.random.nextInt() >>> 1 ) % ( upperLimit + 1 ) ); }
    /**
     * Returns a value from lowerLimit to upperLimit inclusive. random(0, 3) takes the remainder
     * modulo 4 and adds 0.
     */
    public static final int random(int lowerLimit, int upperLimit) {
        return ( lowerLimit + Math.abs( SolitaireCanvas.random.nextInt() >>> 1 ) % ( upperLimit - lowerLimit + 1 ) ); }

    /**
     * Reads the three stored settings, resolves the random-choice values and sets the text path. A
     * store without a record reads as 0, so a first launch gets language 0, theme 0 and sound
     * level 0. It must run before setUpTheme, which uses themeIndex.
     */
    private final void loadSettings(){
        languageIndex = loadRmsInt( languageKey );
        savedThemeIndex = loadRmsInt( themeKey );
        savedSoundLevel = loadRmsInt(soundKey);

        // A stored 4 means a random theme. One of 0..3 is chosen for this session, while
        // savedThemeIndex keeps 4.
        if ( savedThemeIndex == 4 ){
            themeIndex = random( 0, 3 ); }
        else{
            themeIndex = savedThemeIndex; }

        // A stored 5 means a random sound level from 0 to 3, chosen once per launch.
        if ( savedSoundLevel == 5 ){
            soundLevel = random( 0, 3 ); }
        else{
            soundLevel = savedSoundLevel; }

        textFilePath = getTextFilePath(languageIndex);
    }

    /**
     * Builds the text resource path for a language index and, as a side effect, sets the static
     * textFileSuffix. Index 2 gives "/txt_it.txt". An index outside 0..4 returns "/txt" and leaves
     * the suffix as it was.
     */
    public final String getTextFilePath(int languageIndex){
        String filePath = "/txt";
        switch (languageIndex){
            case 0:
                filePath += "_en.txt";
                textFileSuffix = "_en.txt";
                break;

            case 1:
                filePath += "_fr.txt";
                textFileSuffix = "_fr.txt";
                break;

            case 2:
                filePath += "_it.txt";
                textFileSuffix = "_it.txt";
                break;

            case 3:
                filePath += "_sp.txt";
                textFileSuffix = "_sp.txt";
                break;

            case 4:
                filePath += "_de.txt";
                textFileSuffix = "_de.txt";
                break;

            default:
                break; }

        return filePath;
    }

    /**
     * Reloads every menu and message string from textFilePath through a new TextBundle, so callers
     * set the path first with getTextFilePath. On an exception the message is printed, and the
     * arrays keep whatever was assigned before the failure.
     */
    public final void loadLanguage(){

        try{

            textLoader = new TextBundle(midlet, textFilePath);

            softKeyLabels = textLoader.getStrings( "main_menu_soft_keys" );
            mainMenuItems = textLoader.getStrings( "main_menu" );
            klondikeMenuItems = textLoader.getStrings( "klondike_menu" );
            freecellMenuItems = textLoader.getStrings( "freecell_menu" );
            spiderMenuItems = textLoader.getStrings( "spider_menu" );
            optionsMenuItems = textLoader.getStrings( "options_menu" );
            ingameMenuItems = textLoader.getStrings( "ingame_menu" );
            themeNames = textLoader.getStrings( "themes" );
            soundOptionNames = textLoader.getStrings( "sound_options" );
            languageNames = textLoader.getStrings( "languages" );
            highScoreTitles = textLoader.getStrings( "high_score_menu1" );
            highScoreHeaders = textLoader.getStrings( "high_score_menu2" );

            languageText = textLoader.getString( "language_text" );
            aboutText = textLoader.getText( "about_text", 0 );

            // Resets the value list to the language names. This is the list in use whenever a
            // reload comes from the language option or the first-launch picker.
            activeMenuItems = languageNames;

        } catch ( Exception e){
            System.out.println("Error in loadLangFile()");
        }
    }

    /**
     * Draws the wrapped about text from scrollOffset, using the same panel, corner, row and arrow
     * layout as the score panel. Lines are left-aligned without a highlight bar, and only indices
     * below aboutLines.length - 1 are shown, the same bound the scroll limits use.
     */
    public final void drawAboutPanel( Graphics g ) {
        g.drawRGB( panelPixels, 0, panelWidth, offsetX, offsetY, panelWidth, panelHeight, true );

        g.setColor( 0xa00000 );
        g.drawImage( menuImages[23], offsetX - 2, offsetY - 2, Graphics.TOP | Graphics.LEFT );
        g.drawImage( menuImages[24], offsetX + panelWidth + 2, offsetY - 2, Graphics.TOP | Graphics.RIGHT );
        g.drawImage( menuImages[25], offsetX - 2, offsetY + panelHeight - menuImages[25].getHeight() + 2, Graphics.TOP | Graphics.LEFT );
        g.drawImage( menuImages[26], offsetX + panelWidth + 2, offsetY + panelHeight - menuImages[25].getHeight() + 2, Graphics.TOP | Graphics.RIGHT );

        int rowHeight = fontHeight() + 6;
        int numRows = panelHeight / ( fontHeight() + 10 );

        numRows += 2;

        for ( int i = 0; i < numRows; i++)
        {
            if ( scrollOffset + i < aboutLines.length - 1){
                     drawText(g, aboutLines[scrollOffset + i].trim(),
                              offsetX + 10, offsetY + 10 + i * rowHeight, Graphics.TOP | Graphics.LEFT, false);
            }
        }

        g.setColor( 255, 255, 255 );
        if ( scrollOffset != 0 && aboutLines.length - 1 > numRows )
        {
            g.drawLine( getWidth() / 2 - 2, offsetY+5-2, getWidth() / 2 + 3, offsetY+5-2 );
            g.drawLine( getWidth() / 2 - 1, offsetY+5-3, getWidth() / 2 + 2, offsetY+5-3 );
            g.drawLine( getWidth() / 2 - 0, offsetY+5-4, getWidth() / 2 + 1, offsetY+5-4 );
        }
        if ( scrollOffset < aboutLines.length - 1 - numRows )
        {
            g.drawLine( getWidth() / 2 - 2, offsetY + panelHeight - 5 + 2, getWidth() / 2 + 3, offsetY + panelHeight - 5 + 2 );
            g.drawLine( getWidth() / 2 - 1, offsetY + panelHeight - 5 + 3, getWidth() / 2 + 2, offsetY + panelHeight - 5 + 3 );
            g.drawLine( getWidth() / 2 - 0, offsetY + panelHeight - 5 + 4, getWidth() / 2 + 1, offsetY + panelHeight - 5 + 4 );
        }
    }

    /**
     * Loads everything before the first menu, on the loop thread. It plays the whole logo
     * animation, then loads card parts, settings and theme, composes 52 large and 52 small faces,
     * and loads the extra card images, text, menu images, font images and glow pieces, advancing
     * the dot bar after each. It ends by choosing the first state from the language store. Errors
     * are printed, and the record-store check still runs after a loading failure.
     */
    public final void loadResources( Graphics g ) {

        int i;

        Image[] ranks = new Image[13];
        Image[] ranks2 = new Image[13];

        Image[] suits  = new Image[4];

        cardFaces = new Image[60];
        smallCardFaces = new Image[60];
        loadProgress = 0;

        soundPlayer = new SoundPlayer( this );

        try{
            // The frame count is set to the number of loading steps, computed from the array
            // lengths at this point. With menuImages still 29 long and fontImages 69 long it is
            // 177, and drawLoadingDots scales the bar by it.
            logoFrames = ranks.length + ranks2.length + suits.length +
                4 + ranks.length + ranks2.length + suits.length + 16 + menuImages.length + fontImages.length + glowImages.length - 4;

            // All logo frames are drawn back to back before any image is loaded.
            for (i = 0; i < logoFrames; i++)
            {
                drawLogoFrame(i, g);
            }

            cardForeground[0] = Image.createImage( "/images/cards/0_fore.png");
            drawLoadingDots( loadProgress++, g );
            smallCardForeground[0] = Image.createImage( "/images/smallcards/0_fore.png");
            drawLoadingDots( loadProgress++, g );

            // Settings are read here, before setUpTheme, because the theme to load comes from
            // themeIndex.
            loadSettings();
            drawLoadingDots( loadProgress++, g );

            setUpTheme( (byte)themeIndex );
            drawLoadingDots( loadProgress++, g );

            // Two sets of 13 rank images, "_b" and "_r", then four suit images.
            for (i = 0; i < ranks.length; i++){
                ranks[i] = Image.createImage( "/images/cards/" + i + "_b.png");
                drawLoadingDots( loadProgress++, g );
            }
            for (i = 0; i < ranks2.length; i++){
                ranks2[i] = Image.createImage( "/images/cards/" + i + "_r.png");
                drawLoadingDots( loadProgress++, g );
            }
            for (i = 0; i < suits.length; i++){
                suits[i] = Image.createImage( "/images/cards/" + i + ".png");
                drawLoadingDots( loadProgress++, g );
            }

            // Face i belongs to suit block i / 13 with rank i % 13. ind counts 0..12 within each
            // block and resets after 12, 25, 38 and 51. For example, face 27 uses suit image 2
            // with rank 1.
            int ind = 0;
            for ( i = 0; i < 52; i++ ){
                cardFaces[i] = Image.createImage( cardForeground[0].getWidth(), cardForeground[0].getHeight() );
                Graphics gg = cardFaces[i].getGraphics();

                // The face is first filled with 0xF9F9F9 so that reduceImageDepth can make
                // transparent any pixel the foreground leaves in that colour.
                gg.setColor( 0xF9F9F9 );
                gg.fillRect( 0, 0, cardForeground[0].getWidth(), cardForeground[0].getHeight() );

                gg.drawImage( cardForeground[0], 0, 0, Graphics.TOP | Graphics.LEFT );

                // Blocks 0 and 2 take their ranks from the "_r" set and blocks 1 and 3 from the
                // "_b" set. The suit sits at (2, 2) and the rank at the top right, 2 pixels in
                // from the edge.
                if ( i >= 0 && i <= 12  )
                {
                    gg.drawImage( suits[0], 2, 2, Graphics.TOP | Graphics.LEFT );
                    gg.drawImage( ranks2[ind], cardForeground[0].getWidth() - ranks[ind].getWidth()-2, 2, Graphics.TOP | Graphics.LEFT );
                    ind++;
                    if ( i == 12) { ind = 0; }
                }
                else if ( i >= 13 && i <= 25  )
                {
                    gg.drawImage( suits[1], 2, 2, Graphics.TOP | Graphics.LEFT );
                    gg.drawImage( ranks[ind], cardForeground[0].getWidth() - ranks[ind].getWidth() - 2, 2, Graphics.TOP | Graphics.LEFT );
                    ind++;
                    if ( i == 25) { ind = 0; }
                }
                else if ( i >= 26 && i <= 38  )
                {
                    gg.drawImage( suits[2], 2, 2, Graphics.TOP | Graphics.LEFT );
                    gg.drawImage( ranks2[ind], cardForeground[0].getWidth() - ranks2[ind].getWidth() - 2, 2, Graphics.TOP | Graphics.LEFT );
                    ind++;
                    if ( i == 38) { ind = 0; }
                }
                else if ( i >= 39 && i <= 51  )
                {
                    gg.drawImage( suits[3], 2, 2, Graphics.TOP | Graphics.LEFT );
                    gg.drawImage( ranks[ind], cardForeground[0].getWidth() - ranks[ind].getWidth() - 2, 2, Graphics.TOP | Graphics.LEFT );
                    ind++;
                    if ( i == 51) { ind = 0; }
                }

                // The mutable image is replaced by an ARGB copy with the fill colour keyed out.
                cardFaces[i] = reduceImageDepth( cardFaces[i], 0xF9F9F9, 8 );
            }

            // Lets the large mutable intermediate images be reclaimed before the small set is
            // loaded.
            System.gc();

            //////////////////////////// Create small cards //////////////////////////////////////////////////////////////

            for ( i = 0; i < ranks.length; i++){
                // The same three arrays are refilled with the small versions, reusing their slots.
                ranks[i] = Image.createImage( "/images/smallcards/" + i + "_b.png");
                drawLoadingDots( loadProgress++, g );
            }
            for ( i = 0; i < ranks2.length; i++)
            {
                ranks2[i] = Image.createImage( "/images/smallcards/" + i + "_r.png");
                drawLoadingDots( loadProgress++, g );
            }
            for ( i = 0; i < suits.length; i++)
            {
                suits[i] = Image.createImage( "/images/smallcards/" + i + ".png");
                drawLoadingDots( loadProgress++, g );
            }

            System.gc();

            ind = 0;
            for ( i = 0; i < 52; i++ ){
                smallCardFaces[i] = Image.createImage( smallCardForeground[0].getWidth(), smallCardForeground[0].getHeight() );
                Graphics gg = smallCardFaces[i].getGraphics();

                // Small faces use 0xFF00FF as the keyed-out fill colour and 1-pixel insets.
                gg.setColor( 0xFF00FF );
                gg.fillRect( 0, 0, smallCardForeground[0].getWidth(), smallCardForeground[0].getHeight() );

                gg.drawImage( smallCardForeground[0], 0, 0, Graphics.TOP | Graphics.LEFT );

                if ( i >= 0 && i <= 12  )
                {
                    gg.drawImage( suits[0], 1, 1, Graphics.TOP | Graphics.LEFT );
                    gg.drawImage( ranks2[ind], smallCardForeground[0].getWidth() - ranks[ind].getWidth() - 1, 1, Graphics.TOP | Graphics.LEFT );
                    ind++;
                    if ( i == 12) { ind = 0; }
                }
                else if ( i >= 13 && i <= 25  )
                {
                    gg.drawImage( suits[1], 1, 1, Graphics.TOP | Graphics.LEFT );
                    gg.drawImage( ranks[ind], smallCardForeground[0].getWidth() - ranks[ind].getWidth() - 1, 1, Graphics.TOP | Graphics.LEFT );
                    ind++;
                    if ( i == 25) { ind = 0; }
                }
                else if ( i >= 26 && i <= 38  )
                {
                    gg.drawImage( suits[2], 1, 1, Graphics.TOP | Graphics.LEFT );
                    gg.drawImage( ranks2[ind], smallCardForeground[0].getWidth() - ranks2[ind].getWidth() - 1, 1, Graphics.TOP | Graphics.LEFT );
                    ind++;
                    if ( i == 38) { ind = 0; }
                }
                else if ( i >= 39 && i <= 51  )
                {
                    gg.drawImage( suits[3], 1, 1, Graphics.TOP | Graphics.LEFT );
                    gg.drawImage( ranks[ind], smallCardForeground[0].getWidth() - ranks[ind].getWidth() - 1, 1, Graphics.TOP | Graphics.LEFT );
                    ind++;
                    if ( i == 51) { ind = 0; }
                }

                smallCardFaces[i] = reduceImageDepth( smallCardFaces[i], 0xFF00FF, 8 );
            }

            System.gc();

            // Releasing the part images leaves only the composed faces in memory.
            for ( i = 0; i < ranks.length; i++) { ranks[i] = null; }
            for ( i = 0; i < ranks2.length; i++){ ranks2[i] = null; }
            for ( i = 0; i < suits.length; i++) { suits[i] = null; }

            System.gc();

            //////////////////////////// Load miscellaneous cards //////////////////////////////////////////////////////

            ind = 52;
            // Eight extra images fill slots 52..59 in both face arrays.
            for ( i = 0; i < 8; i++){
                cardFaces[ind] = Image.createImage( "/images/cards/misc/" + i + ".png");
                drawLoadingDots( loadProgress++, g );
                ind++; }

            ind = 52;
            for ( i = 0; i < 8; i++)
            {
                smallCardFaces[ind] = Image.createImage( "/images/smallcards/misc/" + i + ".png");
                drawLoadingDots( loadProgress++, g );
                ind++;
            }

            // Text must be loaded before the changeState below, which reads softKeyLabels and the
            // menu strings.
            loadLanguage();

            // Each image in these resources advances the dot bar, because loop is true.
            menuImages = loadImageArray( "/images/menu/0.bin", g, true );
            fontImages = loadImageArray( "/images/alphabets/0.bin", g, true );

            for ( i = 0; i < glowImages.length; i++) {
                glowImages[i] = Image.createImage( "/images/alphabets/glow/" + i + ".png");
                drawLoadingDots( loadProgress++, g );
            }
        }
        catch ( Exception exp)
        {
            System.out.println( "Error in loadRes()"); exp.printStackTrace();
        }

        // No language saved yet means first launch: ask for the language first.
        try
        {
            // Opening with create set makes an empty store on first launch. Zero records send the
            // player to the language picker; otherwise the main menu opens. If this throws, state
            // stays LAUNCHING and paintOffScreen repeats the load.
            RecordStore store = null;
            store = RecordStore.openRecordStore( languageKey, true );
            if ( ( store.getNumRecords() <= 0) )
            {
                store.closeRecordStore();
                changeState( LANGUAGE_FILE );
            }
            else
            {
                store.closeRecordStore();
                changeState( MAIN_MENU );
            }
        }
        catch ( Exception e){
            System.out.println( "First Launch" ); }
    }

    /**
     * Reads a packed image resource: an int count, then for each image an int byte length followed
     * by that many bytes, which go to Image.createImage. With loop set, each image advances the
     * loading bar through g. On an exception the array is returned as far as it was filled, or
     * null if the count was never read.
     */
    public final Image[] loadImageArray( String path, Graphics g, boolean loop )
    {
        Image[] images = null;
        byte[] imageData = null;

        try{
            DataInputStream dis;

            dis = new DataInputStream( this.getClass().getResourceAsStream( path ) );
            images = new Image[dis.readInt()];
            for( int i = 0; i< images.length; i++ ){
                 imageData = new byte[dis.readInt()];
                 dis.readFully( imageData );
                 images[i] = Image.createImage( imageData, 0, imageData.length );
                 if (loop) { drawLoadingDots( loadProgress++, g ); } }

            dis.close();
        }
        catch ( Exception exp){
             exp.printStackTrace(); }

        return images;
    }

    /**
     * Switches card backs, theme images and cursors to the given theme and builds a new GameBoard
     * for it. Themes 0..3 each have their own card back, and any other value uses the same back as
     * theme 3. The index is stored first, so the resource paths and the GameBoard see the new
     * value. Failures are printed, and images not yet replaced keep their earlier values.
     */
    public final void setUpTheme( byte themeIndex )
    {
        try{
            this.themeIndex = themeIndex;
            switch (this.themeIndex){
                case 0:
                    cardBackground[0] = Image.createImage( "/images/cards/0_bg_sea.png");
                    smallCardBackground[0] = Image.createImage( "/images/smallcards/0_bg_sea.png");
                    break;

                case 1:
                    cardBackground[0] = Image.createImage( "/images/cards/0_bg_star.png");
                    smallCardBackground[0] = Image.createImage( "/images/smallcards/0_bg_star.png");
                    break;

                case 2:
                    cardBackground[0] = Image.createImage( "/images/cards/0_bg_mtn.png");
                    smallCardBackground[0] = Image.createImage( "/images/smallcards/0_bg_mtn.png");
                    break;

                case 3:
                    cardBackground[0] = Image.createImage( "/images/cards/0_bg.png");
                    smallCardBackground[0] = Image.createImage( "/images/smallcards/0_bg.png");
                    break;

                default:
                    cardBackground[0] = Image.createImage( "/images/cards/0_bg.png");
                    smallCardBackground[0] = Image.createImage( "/images/smallcards/0_bg.png");
                    break;
            }
            themeImages = loadImageArray( "/images/themes/" + this.themeIndex + "/0.bin", null, false);
            for( int i = 0; i < cursorImages.length; i++ ){
                 cursorImages[i] = null;
                 cursorImages[i] = Image.createImage( "/images/themes/" + this.themeIndex + "/cur_" + i + ".png" ); }

            System.gc();

            themeAnimator = new GameBoard( this, (byte)this.themeIndex);
        }
        catch ( Exception e){
            System.out.println( "Error in setUpTheme.." ); }
    }

    /**
     * Handles one frame of keys for the menu, score, about and language states. Within each state
     * the tests run in a fixed order and the first matching mask decides the action. Bits in
     * 0x300000 act on the selection, 0x400000 goes back, and the other masks move the selection or
     * scroll.
     */
    private final void handleInput(){
        switch ( state )
        {
            case MAIN_MENU:
                if ( ( keys & 0x300000 ) != 0 ){

                    // Positions 0..2 open the three game menus and 3 opens the options. gameType
                    // is recorded so later score screens know which game they belong to.
                    switch ( menuSelection ){
                        case 0:
                            changeState( KLONDIKE_GAME);
                            gameType = KLONDIKE_GAME;
                            break;

                        case 1:
                            changeState( FREE_CELL );
                            gameType = FREE_CELL;
                            break;

                        case 2:
                            changeState( SPIDER_GAME );
                            gameType = SPIDER_GAME;
                            break;

                        case 3:
                            changeState( OPTIONS );
                            break;

                        default:
                            break; }

                    return;
                }
                else if ( ( keys & 0x400000 ) != 0 ){
                    // Back from the main menu leaves the application through the MIDlet.
                    midlet.exit();
                    return;
                }

                // Any key not handled above moves the selection around the menu grid.
                navigateMenu( mainMenuItems );
                break;

            case KLONDIKE_GAME:
                if ( ( keys & 0x300000 ) != 0 ){
                    switch ( menuSelection ){
                        case 0:
                            changeState( DEAL_KLONDIKE_GAME ); break;

                        case 1:
                            changeState( DEAL_KLONDIKE_GAME_DRAW_THREE ); break;

                        // recordPrefix must be set before SHOW_SCORE, because changeState loads
                        // the score stores under that prefix.
                        case 2:
                            recordPrefix = klondikeScoreKey;
                            changeState(SHOW_SCORE); break;

                        case 3:
                            changeState(KLONDIKE_TUTORIAL);
                            break;

                        default:
                            break; }

                    return;
                }
                else if ( ( keys & 0x400000 ) != 0 ){
                    changeState(MAIN_MENU);
                    return; }

                navigateMenu( klondikeMenuItems );
                return;

            case FREE_CELL:
                if ( ( keys & 0x300000 ) != 0 ){
                    switch ( menuSelection ){
                        case 0:
                            changeState( DEAL_FREECELL_GAME ); break;

                        case 1:
                            recordPrefix = freecellScoreKey;
                            changeState(SHOW_SCORE); break;

                        case 2:
                            changeState(FREECELL_TUTORIAL);
                            break;

                        default:
                            break; }

                    return; }
                else if ( ( keys & 0x400000 ) != 0 ){
                    changeState(MAIN_MENU);
                    return; }

                navigateMenu( freecellMenuItems );
                return;

            case SPIDER_GAME:
                if ( ( keys & 0x300000 ) != 0 ){
                    switch ( menuSelection ){
                        case 0:
                            changeState( DEAL_SPIDER_GAME_ONE_SUIT );break;

                        case 1:
                            changeState( DEAL_SPIDER_GAME_TWO_SUITS );break;

                        case 2:
                            changeState( DEAL_SPIDER_GAME_FOUR_SUITS ); break;

                        case 3:
                            recordPrefix = spiderScoreKey;
                            changeState(SHOW_SCORE); break;

                        case 4:
                            changeState(SPIDER_TUTORIAL);
                            break;

                        default:
                            break; }

                    return; }

                else if ( ( keys & 0x400000 ) != 0 ){
                    changeState(MAIN_MENU);
                    return; }

                navigateMenu( spiderMenuItems);
                return;

            case OPTIONS:
                if( ( keys & 0x300000) != 0 ){
                    switch ( menuSelection ){
                        case 0: // THEME
                            // Confirm toggles editing. The first press starts cycling from the
                            // stored value; the second applies and saves it.
                            optionEditing = !optionEditing;
                            activeMenuItems = themeNames;

                            if ( optionEditing ){
                                editIndex = savedThemeIndex; }
                            else{
                                // The last theme entry stands for a random choice. Its index is
                                // saved, and the theme used is drawn from the other entries, 0..3
                                // when there are five names.
                                if ( editIndex == activeMenuItems.length - 1 ){
                                    savedThemeIndex = editIndex;
                                    saveRmsInt(themeKey, savedThemeIndex );
                                    themeIndex = random( 0, activeMenuItems.length - 2 ); }
                                else{
                                    themeIndex = editIndex;
                                    savedThemeIndex = themeIndex;
                                    saveRmsInt(themeKey, themeIndex );}
                                // The old animator and theme images are dropped before setUpTheme
                                // loads the new ones, and the titles are then tinted for the new
                                // theme.
                                themeAnimator = null;
                                themeImages = null;
                                setUpTheme((byte)themeIndex);
                                refreshHeaderImages(); //Resetting image set
                            }

                            if ( optionEditing ){
                                pendingSetting = savedThemeIndex;
                                setSoftKeyLabels(softKeyLabels[0], softKeyLabels[4] );
                                break; }
                            if ( !optionEditing ){
                                setSoftKeyLabels(softKeyLabels[3], softKeyLabels[2]); }
                            break;

                        case 1: // SOUND
                            optionEditing = !optionEditing;
                            activeMenuItems = soundOptionNames;

                            if ( optionEditing) {
                                editIndex = savedSoundLevel; }
                            else if ( editIndex == activeMenuItems.length - 1  ){
                                savedSoundLevel = editIndex;
                                saveRmsInt(soundKey, savedSoundLevel);
                                soundLevel = random( 0, activeMenuItems.length - 3);
                                soundPlayer.stopAllSounds(); }
                            else{
                                soundLevel = editIndex;
                                savedSoundLevel = soundLevel;
                                saveRmsInt(soundKey, soundLevel);
                                soundPlayer.stopAllSounds(); }

                            if ( optionEditing ){
                                pendingSetting = savedSoundLevel;
                                setSoftKeyLabels(softKeyLabels[0], softKeyLabels[4] );
                                break; }
                            if ( !optionEditing ){
                                setSoftKeyLabels(softKeyLabels[3], softKeyLabels[2]); }
                            break;

                        case 2: // LANGUAGE
                            optionEditing = !optionEditing;
                            activeMenuItems = languageNames;

                            if ( optionEditing ){
                                editIndex = languageIndex; }
                            else{
                                // The language is applied at once: the path is rebuilt, the text
                                // reloaded and the choice saved. The options menu is then rebuilt
                                // so its entries show the new text, and changeState also ends
                                // editing.
                                languageIndex = editIndex;

                                textFilePath = getTextFilePath(languageIndex);
                                loadLanguage();

                                saveRmsInt(languageKey, languageIndex);
                                changeState(OPTIONS); }

                            if ( optionEditing ){
                                pendingSetting = languageIndex;
                                setSoftKeyLabels(softKeyLabels[0], softKeyLabels[4] );
                                break; }
                            if ( !optionEditing ){
                                setSoftKeyLabels(softKeyLabels[3], softKeyLabels[2]); }
                            break;

                        case 3: // ABOUT
                            changeState( TEXT_BROWSER );
                            break;

                        default:
                            break;
                    }

                    // While editing, the current selection is remembered so the back key can
                    // restore it.
                    if ( optionEditing )
                    {
                        menuSelectionBackup = menuSelection;
                        return;
                    }

                    break;
                }
                else if ( ( keys & 0x400000 ) != 0 ){
                    // Back while editing cancels the edit. pendingSetting, taken when editing
                    // began, is written back to the stored value of the option being edited.
                    if ( optionEditing ){
                        optionEditing = false;
                        setSoftKeyLabels(softKeyLabels[3], softKeyLabels[2]);

                        switch ( menuSelection ){
                            case 0:
                                savedThemeIndex = pendingSetting;
                                break;

                            case 1:
                                savedSoundLevel = pendingSetting;
                                // Restoring the sound choice also resolves the random value again
                                // and saves it.
                                if (savedSoundLevel == 5){
                                    soundLevel = random(0, 3);}
                                else{
                                    soundLevel = savedSoundLevel;}

                                saveRmsInt(soundKey, savedSoundLevel);
                                soundPlayer.stopAllSounds();
                                break;

                            case 2:
                                // Cancelling reloads and saves the original language, because
                                // cycling had already loaded the others.
                                languageIndex = pendingSetting;
                                textFilePath = getTextFilePath(languageIndex);
                                loadLanguage();

                                saveRmsInt(languageKey, languageIndex);
                                changeState(OPTIONS);
                                break;

                            default:
                                break;
                        }

                        menuSelection = menuSelectionBackup;
                        return;
                    }

                    optionEditing = false;
                    changeState( MAIN_MENU );
                    return;
                }
                else if( ( keys & 0x40040 ) != 0){
                    // Outside editing, these keys move through the options with wraparound. Inside
                    // editing, they cycle editIndex and apply the value at once as a preview.
                    if (!optionEditing){
                        menuSelection++;
                        if ( menuSelection >= optionsMenuItems.length ){ menuSelection = 0; }

                        scrollMenu();
                        return;}
                    editIndex++;
                    if ( editIndex >= activeMenuItems.length ){ editIndex = 0;}
                    // Sound is applied while cycling so the choice can be heard. Index 5 resolves
                    // to a random level.
                    if ( menuSelection == 1 ){
                        savedSoundLevel = editIndex;
                        soundLevel = editIndex;
                        if ( editIndex == 5 ){
                            soundLevel = random( 0, activeMenuItems.length - 3 ); }
                        soundPlayer.stopAllSounds();
                        return; }
                    else if ( menuSelection == 0 ){
                        // Theme cycling only records the index. The theme itself is rebuilt when
                        // editing is confirmed.
                        themeIndex = editIndex;
                        savedThemeIndex = editIndex;
                        return; }
                    else if ( menuSelection == 2 ){
                        // Language cycling reloads all text on every step.
                        languageIndex = editIndex;

                        textFilePath = getTextFilePath(languageIndex);
                        loadLanguage();

                        return; }
                    break;
                }
                else if( ( keys & 0x10010 ) != 0){
                    if (!optionEditing){
                        menuSelection--;
                        if ( menuSelection < 0 ){ menuSelection = optionsMenuItems.length - 1;}
                        scrollMenu();
                        return;}
                    editIndex--;
                    if ( editIndex < 0 ){ editIndex = activeMenuItems.length - 1; }
                    if ( menuSelection == 1 ) {
                        savedSoundLevel = editIndex;
                        soundLevel = editIndex;
                        if ( editIndex == 5 ){
                            soundLevel = random( 0, activeMenuItems.length - 3  );
                        }
                        soundPlayer.stopAllSounds();
                        return;}

                    else if ( menuSelection == 0 ){
                        themeIndex = editIndex;
                        savedThemeIndex = editIndex;
                        return;}

                    else if ( menuSelection == 2 ){
                        languageIndex = editIndex;

                        textFilePath = getTextFilePath(languageIndex);
                        loadLanguage();
                        return;  }
                    break;
                }
                else if ( ( keys & 0x20004 ) != 0 ){
                    if ( !optionEditing ){
                        navigateMenu(optionsMenuItems);
                        return;}
                    break;
                }
                else if ( ( keys & 0x80100 ) != 0 && !optionEditing ){
                    navigateMenu(optionsMenuItems);
                    return;
                }

                break;

            case INGAME_MENU:
                if ( ( keys & 0x300000 ) != 0 ){

                    switch ( menuSelection ){
                        case 0:
                            // Calls restart on the screen after restoring its soft-key labels,
                            // then returns to the saved state directly, without changeState, so
                            // the screen object is not recreated.
                            setSoftKeyLabels( (currentScreen.softKeys)[0], (currentScreen.softKeys)[1] );
                            currentScreen.restart();
                            state = returnState; break;

                        case 1:
                            // Quit ends the screen and drops the reference before the main menu
                            // opens.
                            currentScreen.quit();
                            currentScreen = null;
                            changeState(MAIN_MENU); break;

                        default:
                            break; }

                    return; }
                else if ( ( keys & 0x400000 ) != 0 ){
                    // Back restores the labels that hideNotify saved and resumes the same screen.
                    setSoftKeyLabels( currentScreen.savedLeftLabel, currentScreen.savedRightLabel );
                    state = returnState;
                    return; }
                else if ( ( keys & 0x40040 ) != 0 ){
                    menuSelection++;
                    if ( menuSelection >= ingameMenuItems.length ) { menuSelection = 0; }

                    scrollMenu();
                    return; }

                else if ( ( keys & 0x10010 ) != 0 ){
                    menuSelection--;
                    if ( menuSelection < 0 ) { menuSelection = ingameMenuItems.length - 1; }

                    scrollMenu();
                    return; }

                else if ( ( keys & 0x20004 ) != 0 ){
                    // A row jump up moves by menuStep and wraps to the last entry below 0. A jump
                    // down stops at the last entry.
                    int ind = menuSelection - menuStep;
                    if ( ind < 0 ) { ind = ingameMenuItems.length - 1; }

                    menuSelection = ind;
                    scrollMenu();
                    return; }

                else if ( ( keys & 0x80100 ) != 0 ){
                    int ind = menuSelection + menuStep;
                    if ( ind > ingameMenuItems.length - 1) { ind = ingameMenuItems.length - 1; }

                    menuSelection = ind;
                    scrollMenu();
                    return; }

                break;

            case SHOW_SCORE:
                if ( ( keys & 0x300000 ) != 0 ){
                    // Confirm returns to the game menu the scores were opened from.
                    changeState( gameType );
                    return;
                }
                else if ( ( keys & 0x20004 ) != 0 ){
                    // Uses the same row count as drawHighScorePanel, one less for Klondike.
                    // Scrolling up is allowed only when the panel is already scrolled and the list
                    // exceeds the view.
                    int numRows = panelHeight / ( fontHeight() + 10 ) + 2;

                    if ( gameType == KLONDIKE_GAME)
                        { numRows--; }
                    if ( scrollOffset != 0 && highScoreLines.length - 1 > numRows )
                    {
                        scrollOffset--;
                        if ( scrollOffset < 0 )
                            { scrollOffset = 0; }
                    }
                    return;
                }
                else if ( ( keys & 0x80100 ) != 0 ){
                    // Scrolling down stops at length - 1 - numRows. For the 13 Klondike lines with
                    // numRows 7 (8 less 1), the last offset is 5.
                    int numRows = panelHeight / ( fontHeight() + 10 ) + 2;

                    if ( gameType == KLONDIKE_GAME)
                        { numRows--; }
                    if ( scrollOffset < highScoreLines.length - 1 - numRows )
                    {
                        scrollOffset++;
                        if ( scrollOffset > highScoreLines.length - 1 - numRows )
                            { scrollOffset = highScoreLines.length - 1 - numRows; }
                    }
                    return;
                }
                break;

            case TEXT_BROWSER:
                if ( ( keys & 0x300000 ) != 0 )
                {
                    changeState(OPTIONS);
                    return;
                }
                else if ( ( keys & 0x20004 ) != 0 )
                {
                    // Scrolling up stops at 0.
                    scrollOffset--;
                    if ( scrollOffset < 0 ) {
                        scrollOffset = 0;
                        return;
                    }
                    break;
                }
                else if ( ( keys & 0x80100 ) != 0 )
                {
                    // Scrolling down stops at the last full view, and at 0 when the whole text
                    // fits.
                    int numRows = panelHeight / ( fontHeight() + 10 ) + 2;

                    scrollOffset++;
                    if ( scrollOffset > aboutLines.length - 1 - numRows)
                        { scrollOffset = aboutLines.length - 1 - numRows; }
                    if ( scrollOffset < 0 )
                        { scrollOffset = 0; } // the whole text shows
                    return;
                }

                break;

            case LANGUAGE_FILE: // first launch language selection
                if ( ( keys & 0x300000 ) != 0 ){
                    // Confirm keeps the language shown, saves it and opens the main menu, which is
                    // laid out with the new text.
                    languageIndex = editIndex;

                    textFilePath = getTextFilePath(languageIndex);
                    loadLanguage();

                    saveRmsInt(languageKey, languageIndex);
                    changeState(MAIN_MENU);
                    return;
                }

                else if ( ( keys & 0x40040 ) != 0 ){
                    // Cycling reloads the text on every step, so the picker shows each language in
                    // its own strings.
                    editIndex++;
                    if ( editIndex >= languageNames.length) { editIndex = 0; }

                    languageIndex = editIndex;

                    textFilePath = getTextFilePath(languageIndex);
                    loadLanguage();
                    return; }

                else if ( ( keys & 0x10010 ) != 0 ){
                    editIndex--;
                    if ( editIndex < 0 ){ editIndex = languageNames.length - 1; }

                    languageIndex = editIndex;

                    textFilePath = getTextFilePath(languageIndex);
                    loadLanguage();
                    return; }

                break;

            default:
                break; }
    }

    /**
     * Moves menuSelection within a menu. Single steps wrap around the given titles array, and row
     * jumps move by menuStep using menuEntries.size() for the wrap. Each move ends with
     * scrollMenu, which brings the selected entry into view.
     */
    public final void navigateMenu( String[] menuItemTitles )
    {
        if ( ( keys & 0x40040) != 0 )
        {
            menuSelection++;
            if ( menuSelection >= menuItemTitles.length ) { menuSelection = 0; }

            scrollMenu();
            return;
        }
        if ( ( keys & 0x10010) != 0 )
        {
            menuSelection--;
            if ( menuSelection < 0 ) { menuSelection = menuItemTitles.length - 1; }

            scrollMenu();
            return;
        }
        if ( ( keys & 0x20004) != 0 )
        {
            menuSelection -= menuStep;
            if ( menuSelection < 0 )
            {
                // Wrapping up from the first row, with four entries and menuStep 2: selection 0
                // becomes -2, then 4 - 2 + 1 = 3. Selection 1 becomes 4, which is out of range and
                // drops back by menuStep to 2.
                if ( menuEntries.size() % menuStep == 0) { menuSelection = menuEntries.size() + menuSelection + 1; }
                else{ menuSelection = menuEntries.size() + menuSelection; }

                if ( menuSelection >= menuEntries.size() ) { menuSelection -= menuStep; }
            }

            scrollMenu();
            return;
        }

        if ( ( keys & 0x80100) != 0)
        {
            menuSelection += menuStep;
            if ( menuSelection >= menuEntries.size())
            {
                // Wrapping down, with four entries and menuStep 2: selection 3 becomes 5, then 5 -
                // 4 - 1 = 0. Selection 2 becomes -1, then 2 - 1 = 1.
                if ( menuEntries.size() % menuStep == 0) { menuSelection = menuSelection - menuEntries.size() - 1; }
                else{ menuSelection -= menuEntries.size(); }

                if ( menuSelection < 0 ) { menuSelection = menuStep + menuSelection; }
            }
            scrollMenu();
        }
    }

    /**
     * Keeps the selected MenuItem within visible rows 1..menuStep by shifting every entry's row by
     * one when the selection lies above or below them. It also sets the scroll arrows when the
     * menu has more entries than layoutRows * menuStep. menuSelection must be a valid index into
     * menuEntries.
     */
    public final void scrollMenu()
    {
        int direction = 0;
        MenuItem m = null;

        m = (MenuItem)menuEntries.elementAt( menuSelection );

        // A row above menuStep means the entry is below the view, so all rows move up one. A row
        // of 0 or less moves them all down one.
        if ( m.row > menuStep)
            { direction = -1; }
        else if ( m.row <= 0 )
            { direction = 1; }

        // Arrows apply only to overfull menus. With layoutRows and menuStep both 2, the four-entry
        // menus never show them, while the five-entry Spider menu does.
        if ( menuEntries.size() > layoutRows * menuStep )
        {
             if ( direction == 0 )
             {
                 showTopArrow = false;
                 showBottomArrow = true;

                 // When the selection is in view but its number exceeds menuStep * row, entries
                 // remain above it, so the top arrow replaces the bottom one.
                 if ( m.row <= 2 && m.number > menuStep * m.row )
                 {
                     showTopArrow = true;
                     showBottomArrow = false;
                 }
             }
             else if ( direction == -1 )
             {
                 showTopArrow = true;
                 showBottomArrow = false;
             }
             else if ( direction == 1 )
             {
                 showTopArrow = false;
                 showBottomArrow = true;
             }
        }

        if( direction == 0 )
        {
            return;
        }
        MenuItem mm = null;
        for ( Enumeration e = menuEntries.elements(); e.hasMoreElements(); )
        {
            mm = (MenuItem)e.nextElement();
            mm.setRow(mm.row + direction );
        }
    }

    /**
     * Runs one frame of logic. Any soft or select key clears paused, and the theme animation
     * reacts to bit 0x400 in its own way. Keys then go to handleInput in menu states, to the
     * screen's handleKeys in play, or to update and handleMenuKeys in tutorials.
     */
    private final void updateFrame()
    {
        if ( ( keys & 0x200000) != 0 )
        {
             if ( paused )
                  { paused = false; }
        }
        else if ( ( keys & 0x400000) != 0 )
        {
            if ( paused )
                 { paused = false; }
        }
        else if ( ( keys & 0x100020) != 0 && paused )
        {
            paused = false;
        }

        if ( themeAnimator != null ){
            switch ( themeAnimator.type ){
                case 0:
                    if ( ( keys & 0x400 ) != 0 )
                        { themeAnimator.triggerFlag(); }
                    break;

                case 1:
                    // The type 1 effect is timed here. The key starts it when idle, and it ends
                    // once mothDuration milliseconds have passed since mothStart.
                    if ( ( keys & 0x400 ) != 0 && !themeAnimator.mothActive){
                        themeAnimator.mothActive = true;
                        themeAnimator.mothStart = System.currentTimeMillis();
                        themeAnimator.mothVisible = true;
                        themeAnimator.mothTime = System.currentTimeMillis(); }
                    if ( themeAnimator.mothActive && System.currentTimeMillis() > themeAnimator.mothStart + themeAnimator.mothDuration ){
                        themeAnimator.mothActive = false;
                        themeAnimator.mothVisible = false;
                        themeAnimator.mothTime = System.currentTimeMillis();
                        themeAnimator.mothStart = System.currentTimeMillis(); }
                    break;

                case 2:
                    if ( ( keys & 0x400 ) != 0 )
                        { themeAnimator.triggerSpaceship(); }
                    break;

                case 3:
                    if ( ( keys & 0x400 ) != 0 )
                       { themeAnimator.triggerTram(); }
                    break;

                default:
                    break;
            }
        }

        switch (state){
            case MAIN_MENU:
            case KLONDIKE_GAME:
            case FREE_CELL:
            case SPIDER_GAME:
            case OPTIONS:
            case INGAME_MENU:
            case SHOW_SCORE:
            case TEXT_BROWSER:
            case LANGUAGE_FILE:
                handleInput();
                break;

            case DEAL_KLONDIKE_GAME:
            case DEAL_KLONDIKE_GAME_DRAW_THREE:
            case DEAL_FREECELL_GAME:
            case DEAL_SPIDER_GAME_ONE_SUIT:
            case DEAL_SPIDER_GAME_TWO_SUITS:
            case DEAL_SPIDER_GAME_FOUR_SUITS:
                currentScreen.handleKeys(keys);
                break;

            case KLONDIKE_TUTORIAL:
            case FREECELL_TUTORIAL:
            case SPIDER_TUTORIAL:
                currentScreen.update();
                currentScreen.handleMenuKeys(keys);
                break;

            default:
                break;
        }

        // Because of the && order, consumeAction runs only when a screen exists with no dialog
        // open. keys is zeroed when it returns true.
        if ((currentScreen != null) && !currentScreen.dialogActive && consumeAction())
        {
            keys = 0;
        }
    }

    /**
     * Writes the player's time into the list for the current game and mode. The stored lists are
     * reloaded, the entry with the largest time is replaced by playerName and
     * currentScreen.elapsedTime, and the five entries are written back to the store named
     * recordPrefix plus the mode. recordPrefix must already be set, as checkNewHighScore does.
     */
    public final void saveHighScore() {

        long[] times = new long[5];
        String[] names = new String[5];
        int index = 0;

        switch (gameType){
            case KLONDIKE_GAME:
                // Reloading first makes the replacement work on the stored values rather than on
                // whatever the arrays held from earlier screens.
                loadScores( klondikeTimes, klondikeNames, recordPrefix + "" + 0 );
                loadScores( klondikeTimesDrawThree, klondikeNamesDrawThree, recordPrefix + "" + 1);

                switch (currentScreen.mode){
                    case 0:
                        times = klondikeTimes;
                        names = klondikeNames;
                        break;

                    case 1:
                        times = klondikeTimesDrawThree;
                        names = klondikeNamesDrawThree;
                        break;

                    default:
                        break;
                }

                break;

            case FREE_CELL:
                loadScores( freecellTimes, freecellNames, recordPrefix + "" + currentScreen.mode );
                times = freecellTimes;
                names = freecellNames;
                break;

            case SPIDER_GAME:
                loadScores( spiderTimesOneSuit, spiderNamesOneSuit, recordPrefix + "" + 0 );
                loadScores( spiderTimesTwoSuits, spiderNamesTwoSuits, recordPrefix + "" + 1 );
                loadScores( spiderTimesFourSuits, spiderNamesFourSuits, recordPrefix + "" + 2 );

                switch (currentScreen.mode){
                    case 0:
                        times = spiderTimesOneSuit;
                        names = spiderNamesOneSuit; break;

                    case 1:
                        times = spiderTimesTwoSuits;
                        names = spiderNamesTwoSuits; break;

                    case 2:
                        times = spiderTimesFourSuits;
                        names = spiderNamesFourSuits; break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }

        // Replace the slowest entry with the new time.
        try{
            // Finds the slowest entry. Empty slots hold Long.MAX_VALUE, so they are replaced
            // first. With times 60, 90, MAX, MAX, MAX the strict > picks index 2. If all times are
            // equal, index 0 is replaced.
            long max = times[0];
            for ( int i = 0; i < names.length; i++) {
                try{
                    long t = times[i];
                    if ( t > max){
                        max = t;
                        index = i; }
                }
                catch ( Exception exp){
                    System.out.println( "Error in first part LOOP of save HiScore" ); }
            }

            // times and names refer to the chosen field arrays, so the replacement also updates
            // those fields. The list is left unsorted here; loadScores sorts it when it is read
            // again.
            names[index] = playerName;
            times[index] = currentScreen.elapsedTime;
        }
        catch ( Exception exp){
            System.out.println( "Error in first part of save HIscore");
            exp.printStackTrace();
        }

        try
        {
            // The store is deleted and recreated so that the five added records get IDs 1..5, the
            // IDs loadScores reads. For the modes handled above, loadScores has already opened
            // this store with create set, so it exists to be deleted.
            RecordStore.deleteRecordStore( recordPrefix + "" + currentScreen.mode );

            ByteArrayOutputStream baos;
            DataOutputStream dos;
            byte[] record;
            RecordStore store;

            store = RecordStore.openRecordStore( recordPrefix + "" + currentScreen.mode, true );

            for ( int i = 0; i < names.length; i++){
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream( baos );

                // Each record is a UTF name followed by an 8-byte time.
                dos.writeUTF( names[i] );
                dos.writeLong( times[i] );

                record = baos.toByteArray();

                store.addRecord( record, 0, record.length );
            }

            store.closeRecordStore();
        }
        catch ( Exception exp){
            System.out.println( "Error in second part of save HIscore");
            exp.printStackTrace();
        }
    }

    /**
     * Stores the prefix for the save that may follow. It then loads the list for gameType and the
     * screen's mode from prefix plus mode, and reports whether the elapsed time beats any entry.
     * Modes without a list return false.
     */
    public final boolean checkNewHighScore( String prefix )
    {
        recordPrefix = prefix;
        boolean isHighScore = false;

        switch (gameType)
        {
            case KLONDIKE_GAME:
                switch (currentScreen.mode){
                    case 0:
                        loadScores( klondikeTimes, klondikeNames, prefix + "" + currentScreen.mode );
                        isHighScore = qualifiesForHighScore( klondikeTimes );
                        break;

                    case 1:
                        loadScores( klondikeTimesDrawThree, klondikeNamesDrawThree, prefix + "" + currentScreen.mode );
                        isHighScore = qualifiesForHighScore( klondikeTimesDrawThree );
                        break;

                    default:
                        break;
                }

                break;

            case FREE_CELL:
                loadScores( freecellTimes, freecellNames, prefix + "" + currentScreen.mode );
                isHighScore = qualifiesForHighScore( freecellTimes );
                break;

            case SPIDER_GAME:
                switch ( currentScreen.mode)
                {
                    case 0:
                        loadScores( spiderTimesOneSuit, spiderNamesOneSuit, prefix + "" + currentScreen.mode );
                        isHighScore = qualifiesForHighScore( spiderTimesOneSuit );
                        break;

                    case 1:
                        loadScores( spiderTimesTwoSuits, spiderNamesTwoSuits, prefix + "" + currentScreen.mode );
                        isHighScore = qualifiesForHighScore( spiderTimesTwoSuits );
                        break;

                    case 2:
                        loadScores( spiderTimesFourSuits, spiderNamesFourSuits, prefix + "" + currentScreen.mode );
                        isHighScore = qualifiesForHighScore( spiderTimesFourSuits );
                        break;

                    default:
                        break; }

                break;

            default:
                break; }

        return isHighScore;
    }

    /**
     * True when elapsedTime is strictly below at least one stored time. Empty slots hold
     * Long.MAX_VALUE, so any time qualifies while one remains. With times 60, 90, 120, 150, 200,
     * an elapsed 180 qualifies because it beats 200, but 200 does not.
     */
    private final boolean qualifiesForHighScore( long[] times )
    {
        boolean isHighScore = false;

        for ( int i = 0; i < times.length; i++)
        {
            if (currentScreen.elapsedTime < times[i])
            {
                isHighScore = true;
                break; }
        }

        return isHighScore;
    }

    /**
     * Fills names and times from records 1..n of the store, creating the store if it is missing,
     * then sorts by ascending time. A record that is missing or fails to parse becomes "-----"
     * with Long.MAX_VALUE, so both arrays are fully set after the loop.
     */
    public final void loadScores( long[] times, String[] names, String recordStoreName )
    {
        try
        {
            DataInputStream dis = null;
            byte[] record = null;
            RecordStore store = null;

            store = RecordStore.openRecordStore( recordStoreName, true );
            for ( int i = 0; i < names.length; i++)
            {
                try{
                    record = store.getRecord(i + 1 );
                    dis = new DataInputStream( new ByteArrayInputStream( record ) );
                    names[i] = dis.readUTF();
                    times[i] = dis.readLong(); }
                catch ( Exception exp){
                    names[i] = "-----";
                    times[i] = Long.MAX_VALUE; }
            }

            sortScores( times, names );

            if ( dis != null){
                 dis.close(); }

            store.closeRecordStore();
        }
        catch ( Exception e){
            System.out.println( "Error in populatehiscore() of MainCanvas"  ); e.printStackTrace(); }
    }

    /**
     * Bubble sort by ascending time, with names moved in step. Each pass moves the largest
     * remaining time up to index k. For 90, 60, MAX the first pass swaps to 60, 90, MAX, and later
     * passes find nothing to swap.
     */
    public final void sortScores( long[] times, String[] names )
    {
        int k = times.length;
        while ( --k >= 0)
        {
            for ( int i = 0; i < k; i++)
            {
                if ( times[i] > times[i + 1])
                {
                    long tempT = times[i];
                    String tempN = names[i];

                    times[i] = times[i + 1];
                    times[i + 1] = tempT;

                    names[i] = names[i + 1];
                    names[i + 1] = tempN;
                }
            }
        }
    }

    /**
     * Finds the entry whose one-based number matches menuSelection and calls its storeImage. The
     * play states call this before their screen is created.
     */
    public final void activateSelectedEntry()
    {
        MenuItem m = null;
        for ( Enumeration e = menuEntries.elements(); e.hasMoreElements(); )
        {
            m = (MenuItem)e.nextElement();
            if ( menuSelection == m.number - 1)
            {
                m.storeImage();
                return;
            }
        }
    }

    /**
     * Moves to newState after building what it needs. Menu states rebuild menuEntries, the
     * decorative cardPiles, soft-key labels and entry images. SHOW_SCORE and TEXT_BROWSER set up
     * their panels, and play and tutorial states create a new screen. state is assigned only after
     * the switch, so each case still sees the previous state.
     */
    public final void changeState( byte newState) {

        // Cleared first so that only states which build piles trigger the header refresh at the
        // end.
        cardPiles = null;
        switch ( newState )
        {
            case MAIN_MENU:
            {
                optionEditing = false;
                layoutRows = 2;
                menuStep = 2;

                // Main menu layout. bh is the height above the soft-key bar, th the title plus its
                // underline, yh the caption line and eg the entry rows; rowGap splits what remains
                // into 3 + menuStep gaps. With bh 300, th 60, yh 18 and eg 80, rowGap is 142 / 5 =
                // 28, topY is 28 and bottomY is 4 * 28 + 60 + 80 = 252.
                int bh = getHeight() - lineHeight;
                int th = menuImages[0].getHeight() + menuImages[9].getHeight();
                int yh = fontImages[0].getHeight() + 8;

                int eg = menuImages[headerImageIndex].getHeight() * menuStep;

                rowGap = ( bh - ( th + yh + eg ) ) / ( 3 + menuStep );

                titleHeight = th;

                topY = 1 * rowGap;
                bottomY = ( 2 + menuStep ) * rowGap + th + eg;

                menuEntries.removeAllElements();
                menuEntries.addElement( new MenuItem( this, 1, 0 ) );
                menuEntries.addElement( new MenuItem( this, 2, 1 ) );
                menuEntries.addElement( new MenuItem( this, 3, 2 ) );
                menuEntries.addElement( new MenuItem( this, 4, 3 ) );

                // Three decorative piles of Card objects with fixed arguments. x starts half a
                // small face width left of 0 and steps by whole widths, and rows step 10 pixels
                // down.
                cardPiles = new Vector[3];

                int ind = 0;
                cardPiles[ind] = new Vector();
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2 ), false, -1 * smallCardFaces[0 + 15].getWidth() / 2, 1 * 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2 ), false, -1 * smallCardFaces[0 + 15].getWidth() / 2 + 1 * smallCardFaces[0 + 15].getWidth(), 1 * 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2 ), false, -1 * smallCardFaces[0 + 15].getWidth() / 2 + 2 * smallCardFaces[0 + 15].getWidth(), 1 * 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2 ), false, -1 * smallCardFaces[0 + 15].getWidth() / 2 + 3 * smallCardFaces[0 + 15].getWidth(), 1 * 8 ) );

                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 8 ), true, -1 * smallCardFaces[0 + 15].getWidth() / 2, 1 * 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2 ), (byte)( 6 ), true, -1 * smallCardFaces[0 + 15].getWidth() / 2 + 1 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1 ), (byte)( 10 ), true, -1 * smallCardFaces[0 + 15].getWidth() / 2 + 2 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0 ), (byte)( 3 ), false, -1 * smallCardFaces[0 + 15].getWidth() / 2 + 3 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + 10 ) );

                cardPiles[ind].addElement( new Card( (byte)( 1 ), (byte)( 5 ), true, -1 * smallCardFaces[0 + 15].getWidth() / 2 + smallCardFaces[0 + 15].getWidth(), 1 * 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2 ), (byte)( 9 ), true, -1 * smallCardFaces[0 + 15].getWidth() / 2 + 2 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0 ), (byte)( 3 ), false, -1 * smallCardFaces[0 + 15].getWidth() / 2 + 3 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + 20 ) );

                cardPiles[ind].addElement( new Card( (byte)( 3 ), (byte)( 8 ), true, -1 * smallCardFaces[0 + 15].getWidth() / 2 + 2 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + 30 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2 ), (byte)( 0 ), true, -1 * smallCardFaces[0 + 15].getWidth() / 2 + 3 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + 30 ) );

                ind++;
                cardPiles[ind] = new Vector();
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)(7), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(3), (byte)(12), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(2), (byte)(0), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(1), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 ) );

                cardPiles[ind].addElement( new Card( (byte)( 1 ), (byte)(9), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2 ), (byte)(11), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 3 ), (byte)(1), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0 ), (byte)(6), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );

                cardPiles[ind].addElement( new Card( (byte)( 2 ), (byte)(4), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1 ), (byte)(10), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0 ), (byte)(4), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 3 ), (byte)(5), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );

                cardPiles[ind].addElement( new Card( (byte)( 3 ), (byte)(8), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 30 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2 ), (byte)(0), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 30 ) );

                ind++;
                cardPiles[ind] = new Vector();
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(9), false, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(2), (byte)(12), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(3), (byte)(1), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)(6), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );

                cardPiles[ind].addElement( new Card( (byte)(2), (byte)(12), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)(0), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)(4), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)(3), (byte)(5), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );

                cardPiles[ind].addElement( new Card( (byte)(3), (byte)(11), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(9), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)(2), (byte)(9), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)(2), (byte)(8), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 40 ) );
                cardPiles[ind].addElement( new Card( (byte)(2), (byte)(7), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 50 ) );

                setSoftKeyLabels(softKeyLabels[0], softKeyLabels[1]);

                menuSelection = 0;

                InputCanvas.setMode(1);
                refreshEntries();
                break;
            }

            case KLONDIKE_GAME:
            {
                menuEntries.removeAllElements();
                menuEntries.addElement( new MenuItem( this, 1, 4 ) );
                menuEntries.addElement( new MenuItem( this, 2, 5 ) );
                menuEntries.addElement( new MenuItem( this, 3, 6 ) );
                menuEntries.addElement( new MenuItem( this, 4, 7 ) );

                cardPiles = new Vector[2];

                int ind = 0;

                cardPiles[ind] = new Vector();
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2), false, ( 0 ), 1 * 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(0), true, 0+1 * smallCardFaces[0 + 15].getWidth(),   1 * 8 ) );

                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2), false, 0, 1 * 8  + smallCardFaces[0 + 15].getHeight() ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2), false, 0+1 * smallCardFaces[0 + 15].getWidth(), 1 * 8  + smallCardFaces[0 + 15].getHeight() ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2), false, 0+2 * smallCardFaces[0 + 15].getWidth(), 1 * 8  + smallCardFaces[0 + 15].getHeight() ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2), false, 0+3 * smallCardFaces[0 + 15].getWidth(), 1 * 8  + smallCardFaces[0 + 15].getHeight() ) );

                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 8), true, 0+0, 1 * 8  + smallCardFaces[0 + 15].getHeight() + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2), (byte)( 6), true, 0+0+1 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)( 10), true, 0+0+2 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)( 3), false, 0+0+3 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 10 ) );

                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)( 5), true, 0+0+1 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2), (byte)( 9), true, 0+0+2 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)( 3), false, 0+0+3 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 20 ) );

                ind++;
                cardPiles[ind] = new Vector();
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2), false, 0+0, 1 * 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(3), (byte)(1), true, 0+1 * smallCardFaces[0 + 15].getWidth(), 1 * 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(0), true, 10+0+1 * smallCardFaces[0 + 15].getWidth(), 1 * 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(3), (byte)(11), true, 20+0+1 * smallCardFaces[0 + 15].getWidth(), 1 * 8 ) );

                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2), false, 0, 1 * 8  + smallCardFaces[0 + 15].getHeight() ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2), false, 0+1 * smallCardFaces[0 + 15].getWidth(), 1 * 8  + smallCardFaces[0 + 15].getHeight() ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2), false, 0+2 * smallCardFaces[0 + 15].getWidth(), 1 * 8  + smallCardFaces[0 + 15].getHeight() ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 2), false, 0+3 * smallCardFaces[0 + 15].getWidth(), 1 * 8  + smallCardFaces[0 + 15].getHeight() ) );

                cardPiles[ind].addElement( new Card( (byte)(0), (byte)( 8), true, 0+0, 1 * 8  + smallCardFaces[0 + 15].getHeight() + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2), (byte)( 6), true, 0+0+1 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)( 10), true, 0+0+2 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)( 3), false, 0+0+3 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 10 ) );

                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)( 5), true, 0+0+1 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2), (byte)( 9), true, 0+0+2 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)( 3), false, 0+0+3 * smallCardFaces[0 + 15].getWidth(), 1 * 8 + smallCardFaces[0 + 15].getHeight() + 20 ) );

                // The game menus reuse the layoutRows, menuStep and gaps set by MAIN_MENU.
                setSoftKeyLabels(softKeyLabels[0], softKeyLabels[2]);

                menuSelection = 0;
                refreshEntries();
                break;
            }

            case FREE_CELL:
            {
                menuEntries.removeAllElements();
                menuEntries.addElement( new MenuItem( this, 1, 11 ) );
                menuEntries.addElement( new MenuItem( this, 2, 6 ) );
                menuEntries.addElement( new MenuItem( this, 3, 7 ) );

                cardPiles = new Vector[1];

                int ind = 0;
                cardPiles[ind] = new Vector();
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)(7), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(3), (byte)(12), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(2), (byte)(0), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 ) );
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(1), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 ) );

                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(9), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2), (byte)(11), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 3), (byte)(1), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)(6), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );

                cardPiles[ind].addElement( new Card( (byte)( 2), (byte)(4), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(10), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)(4), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 3), (byte)(5), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );

                cardPiles[ind].addElement( new Card( (byte)( 3), (byte)(8), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 30 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2), (byte)(0), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 30 ) );

                setSoftKeyLabels(softKeyLabels[0], softKeyLabels[2]);

                menuSelection = 0;
                refreshEntries();
                break;
            }

            case SPIDER_GAME:
            {
                menuEntries.removeAllElements();
                menuEntries.addElement( new MenuItem( this, 1, 8 ) );
                menuEntries.addElement( new MenuItem( this, 2, 9 ) );
                menuEntries.addElement( new MenuItem( this, 3, 10 ) );
                menuEntries.addElement( new MenuItem( this, 4, 6 ) );
                menuEntries.addElement( new MenuItem( this, 5, 7 ) );

                cardPiles = new Vector[3];

                int ind = 0;
                cardPiles[ind] = new Vector();
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(9), false, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(12), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(1), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(6), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );

                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(12), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(0), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(4), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(5), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );

                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(11), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(9), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(9), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(8), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 40 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(7), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 50 ) );

                ind++;
                cardPiles[ind] = new Vector();
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(9), false, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)(12), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(1), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)(6), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );

                cardPiles[ind].addElement( new Card( (byte)(0), (byte)(12), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)(0), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)(4), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(5), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );

                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(11), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 1), (byte)(9), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)(9), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)(8), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 40 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)(7), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 50 ) );

                ind++;
                cardPiles[ind] = new Vector();
                cardPiles[ind].addElement( new Card( (byte)(1), (byte)(9), false, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(2), (byte)(12), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(3), (byte)(1), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );
                cardPiles[ind].addElement( new Card( (byte)(0), (byte)(6), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 0 ) );

                cardPiles[ind].addElement( new Card( (byte)(2), (byte)(2), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)(6), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 0), (byte)(4), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );
                cardPiles[ind].addElement( new Card( (byte)( 3), (byte)(5), false, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 3 * smallCardFaces[15 + 0].getWidth(), 8 + 10 ) );

                cardPiles[ind].addElement( new Card( (byte)( 3), (byte)(3), true, -1 * smallCardFaces[15 + 0].getWidth() / 2, 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 3), (byte)(4), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2), (byte)(7), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 20 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2), (byte)(8), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 30 ) );
                cardPiles[ind].addElement( new Card( (byte)( 2), (byte)(7), true, -1 * smallCardFaces[15 + 0].getWidth() / 2 + 2 * smallCardFaces[15 + 0].getWidth(), 8 + 40 ) );

                setSoftKeyLabels(softKeyLabels[0], softKeyLabels[2]);

                menuSelection = 0;
                refreshEntries();
                break;
            }

            case OPTIONS:

                menuEntries.removeAllElements();

                menuEntries.addElement( new MenuItem( this, 1, 12 ) );
                menuEntries.addElement( new MenuItem( this, 2, 13 ) );
                menuEntries.addElement( new MenuItem( this, 3, 14 ) );
                menuEntries.addElement( new MenuItem( this, 4, 15 ) );

                optionEditing = false;

                setSoftKeyLabels(softKeyLabels[3], softKeyLabels[2]);

                menuSelection = 0;
                refreshEntries();

                break;

            case INGAME_MENU:
                menuEntries.removeAllElements();
                // The two in-game entries pass a fourth constructor argument that the other menus
                // do not.
                menuEntries.addElement( new MenuItem( this, 3, 16, 1 ) );
                menuEntries.addElement( new MenuItem( this, 4, 17, 2 ) );

                // Captured before state is overwritten at the end, so it names the play state
                // being left.
                returnState = this.state;

                setSoftKeyLabels(softKeyLabels[0], softKeyLabels[4]);

                menuSelection = 0;
                refreshEntries();
                break;

            case SHOW_SCORE:
                switch ( gameType ) {

                    case KLONDIKE_GAME:
                        // Scores are loaded here under recordPrefix, which the caller set, before
                        // the panel formats them. FreeCell always reads mode 0.
                        loadScores( klondikeTimes, klondikeNames, recordPrefix + "" + 0 );
                        loadScores( klondikeTimesDrawThree, klondikeNamesDrawThree, recordPrefix + "" + 1 );
                        break;

                    case FREE_CELL:
                        loadScores( freecellTimes, freecellNames, recordPrefix + "" + 0 );
                        break;

                    case SPIDER_GAME:
                        loadScores( spiderTimesOneSuit, spiderNamesOneSuit, recordPrefix + "" + 0 );
                        loadScores( spiderTimesTwoSuits, spiderNamesTwoSuits, recordPrefix + "" + 1 );
                        loadScores( spiderTimesFourSuits, spiderNamesFourSuits, recordPrefix + "" + 2 );
                        break;

                    default:
                        break; }

                // The panel keeps a 15-pixel margin at the left, right and top, and ends one font
                // line plus 10 pixels above the bottom.
                setupHighScorePanel( 15, 15, getWidth()- 30, getHeight() - ( fontHeight() + 10 + 15 ), recordPrefix );
                break;

            case TEXT_BROWSER:
                setupAboutPanel( 15, 15, getWidth()- 30, getHeight() - ( fontHeight() + 10 + 15 ) );
                break;

            case LANGUAGE_FILE:
            {
                // The same layout arithmetic as the main menu, but with menuStep as it stands at
                // that point: 1 on a first launch.
                int bh = getHeight() - lineHeight;
                int th = menuImages[0].getHeight() + menuImages[9].getHeight();
                int yh = fontImages[0].getHeight() + 8;

                int eg = menuImages[headerImageIndex].getHeight() * menuStep;

                rowGap = ( bh - ( th + yh + eg ) ) / ( 3 + menuStep );

                titleHeight = th;

                topY = 1 * rowGap;
                bottomY = ( 2 + menuStep ) * rowGap + th + eg;
                //end setting layout

                menuEntries.removeAllElements();

                menuEntries.addElement( new MenuItem( this, 1, 14 ) );

                // The picker starts in editing mode, so drawHeader shows the language value and
                // the keys cycle through languages.
                optionEditing = true;
                activeMenuItems = languageNames;

                setSoftKeyLabels( softKeyLabels[0], "" );
                menuSelection = 0;
                InputCanvas.setMode(1);
                state = newState; // the header images are the new state's
                refreshHeaderImages();

                break;
            }

            case DEAL_KLONDIKE_GAME:
                // The selected entry stores its image before the old screen reference is replaced.
                // The old screen is not told to quit.
                activateSelectedEntry();
                currentScreen = null;
                currentScreen = new KlondikeScreen(this, 0 );
                break;

            case DEAL_KLONDIKE_GAME_DRAW_THREE:
                activateSelectedEntry();
                currentScreen = null;
                currentScreen = new KlondikeScreen(this, 1 );
                break;

            case DEAL_FREECELL_GAME:
                activateSelectedEntry();
                currentScreen = null;
                currentScreen = new FreeCellGame(this, 0);
                break;

            case DEAL_SPIDER_GAME_ONE_SUIT:
                activateSelectedEntry();
                currentScreen = null;
                currentScreen = new SpiderGame(this, (byte) 0);
                break;

            case DEAL_SPIDER_GAME_TWO_SUITS:
                activateSelectedEntry();
                currentScreen = null;
                currentScreen = new SpiderGame(this, (byte) 1);
                break;

            case DEAL_SPIDER_GAME_FOUR_SUITS:
                activateSelectedEntry();
                currentScreen = null;
                currentScreen = new SpiderGame(this, (byte) 2);
                break;

            case KLONDIKE_TUTORIAL:
                currentScreen = null;
                // Tutorials reuse the game classes with modes beyond the play modes.
                currentScreen = new KlondikeScreen(this, 2 );
                break;

            case FREECELL_TUTORIAL:
                currentScreen = null;
                currentScreen = new FreeCellGame(this, 1);
                break;

            case SPIDER_TUTORIAL:
                currentScreen = null;
                currentScreen = new SpiderGame(this, (byte) 3);
                break;

            default:
                break;
        }

        System.gc();

        // Non-menu states keep the previous menu's entries, so scrollMenu also runs on them after
        // a deal. Only states that built cardPiles refresh the title and entry images.
        state = newState;
        if (menuEntries.size() > 0)
        {
            scrollMenu();
        }
        if ( cardPiles != null )
        { refreshHeaderImages(); }
    }

    /**
     * Rebuilds the tinted title for the current state and the tinted entry image, then rebuilds
     * every entry image so all of them match the active theme and language. States other than the
     * listed menus leave titleImage null.
     */
    public final void refreshHeaderImages(){

        titleImage = null;
        switch (state){
            case MAIN_MENU:
            case INGAME_MENU:
            case LANGUAGE_FILE:
                titleImage = tintForEffect( menuImages[0] );
                break;

            case KLONDIKE_GAME:
                titleImage = tintForEffect( menuImages[1] );
                break;

            case FREE_CELL:
                titleImage = tintForEffect( menuImages[2] );
                break;

            case SPIDER_GAME:
                titleImage = tintForEffect( menuImages[3] );
                break;

            case OPTIONS:
                // The options menu reuses the main title image.
                titleImage = tintForEffect( menuImages[0] );
                break;

            default:
                break;
        }

        headerImage = null;

        headerImage =  tintForEffect( menuImages[MENUENTRYIMAGEINDEX] );

        refreshEntries();
    }

    /**
     * Has every MenuItem rebuild its image. Needed after any change to text or tint.
     */
    private final void refreshEntries(){
        for ( Enumeration e = menuEntries.elements(); e.hasMoreElements(); ){
             MenuItem m = (MenuItem)e.nextElement();
             m.buildImage(); }
    }

    /**
     * Paints each entry. For menus with more entries than layoutRows * menuStep, it then draws the
     * scroll arrows in white, showing the bottom arrow when neither flag is set. It reads
     * titleImage, so the title must exist in every state that paints entries.
     */
    private final void paintMenuEntries( Graphics g ) {

        for ( Enumeration e = menuEntries.elements(); e.hasMoreElements(); ){
             MenuItem m = (MenuItem)e.nextElement();
             m.paint(g); }

        if ( menuEntries.size() > layoutRows * menuStep ){
             if (!showTopArrow && !showBottomArrow) { showBottomArrow = true; }
                 // The bottom arrow's y comes from the title, its underline and bottomY. The top
                 // arrow sits just below the title area, at rowGap + titleHeight + topY.
                 int y = topY + titleImage.getHeight() + menuImages[9].getHeight() + 20;
                 int h = bottomY + 4 - y - 10;
                 int y1 = rowGap + titleHeight + topY - 2;

                 g.setColor( 255, 255, 255 );

                 if ( showTopArrow  ){
                    g.drawLine( getWidth() / 2 - 2, y1+5-2, getWidth() / 2 + 3, y1+5-2 );
                    g.drawLine( getWidth() / 2 - 1, y1+5-3, getWidth() / 2 + 2, y1+5-3 );
                    g.drawLine( getWidth() / 2 - 0, y1+5-4, getWidth() / 2 + 1, y1+5-4 ); }
                 if ( showBottomArrow  ){
                    g.drawLine( getWidth() / 2 - 2, y + h - 5 + 2, getWidth() / 2 + 3, y + h - 5 + 2 );
                    g.drawLine( getWidth() / 2 - 1, y + h - 5 + 3, getWidth() / 2 + 2, y + h - 5 + 3 );
                    g.drawLine( getWidth() / 2 - 0, y + h - 5 + 4, getWidth() / 2 + 1, y + h - 5 + 4 ); }
       }
    }

    /**
     * Paints the main menu: title, entries, then the caption from mainMenuItems for the selected
     * entry.
     */
    private final void drawMenuScreen( Graphics g ){
        drawTitle(g);
        paintMenuEntries(g);

        drawHeader(g, mainMenuItems);
    }

    /**
     * Draws titleImage centred at topY. The main, in-game and options menus add the underline
     * image aligned to the title's right edge; the game menus draw the title half its height
     * lower, with no underline.
     */
    private final void drawTitle( Graphics g ){
        if( titleImage == null )
        { return; }

        if ( state == MAIN_MENU || state == INGAME_MENU || state == OPTIONS ){
            g.drawImage( titleImage, getWidth() / 2, topY,
                         Graphics.TOP | Graphics.HCENTER );

            g.drawImage( menuImages[9], getWidth() / 2 + titleImage.getWidth() / 2,
                         topY + titleImage.getHeight(), Graphics.TOP | Graphics.RIGHT );
            return; }

        g.drawImage( titleImage, getWidth() / 2, topY + titleImage.getHeight() / 2,
                     Graphics.TOP | Graphics.HCENTER );
    }

    /**
     * Returns the image unchanged unless the theme animation is active. In that case each theme
     * type maps the image onto its own colour pair through recolorImage, and an unknown type
     * returns null.
     */
    public final Image tintForEffect( Image image )
    {
        Image image2 = null;

        if ( themeAnimator == null)
        { image2 = image; }
        else if ( !themeAnimator.active)
        { image2 = image; }

        else{
            switch ( themeAnimator.type ){
                case 0:
                    image2 = recolorImage( image, 151, 253, 253, 4, 26, 38, 255, 0); break;

                case 1:
                    image2 = recolorImage( image, 151, 163, 206, 0, 2, 11, 255, 0); break;

                case 2:
                    image2 = recolorImage( image, 253, 253, 144, 45, 27, 2, 255, 0); break;

                case 3:
                    image2 = recolorImage( image, 255, 151, 151, 39, 4, 4, 255, 0); break;

                default:
                    break; }
        }

        return image2;
    }

    /**
     * Maps each colour channel linearly so that levelFrom goes to the first colour and levelTo to
     * the second, keeping alpha. The calls here pass 255 and 0, so white becomes (r1, g1, b1) and
     * black becomes (r2, g2, b2). With r1 151, r2 4 and a red of 128: 151 + (-127 * -147) / -255 =
     * 151 - 73 = 78.
     */
    public static final Image recolorImage( Image image, int r1, int g1, int b1, int r2, int g2, int b2, int levelFrom, int levelTo)
    {
         int i = 0;
         int[] imagePx = null;
         int[] imagePx2 = null;

         int ia;
         int ir;
         int ig;
         int ib;
         int na;
         int nr;
         int ng;
         int nb;

         imagePx = new int[image.getWidth() * image.getHeight()];
         image.getRGB( imagePx, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
         imagePx2 = new int[imagePx.length];

         for ( i = 0; i < imagePx.length; i++ ){
               // The arithmetic shift sign-extends alpha values of 128 and above. Shifting back
               // left by 24 at the end keeps only the low 8 bits, so alpha survives unchanged.
               ia = (imagePx[i] & 0xff000000) >> 24;
               ir = (imagePx[i] & 0x00ff0000) >> 16;
               ig = (imagePx[i] & 0x0000ff00) >> 8;
               ib = (imagePx[i] & 0x000000ff);

               // Maps each channel linearly from [levelFrom, levelTo] onto [first colour, second colour].
               nr = r1 + ( ( ir - levelFrom ) * ( r2 - r1 ) / ( levelTo - levelFrom ) );
               ng = g1 + ( ( ig - levelFrom ) * ( g2 - g1 ) / ( levelTo - levelFrom ) );
               nb = b1 + ( ( ib - levelFrom ) * ( b2 - b1 ) / ( levelTo - levelFrom ) );

               na = ia;

               imagePx2[i] = ( na << 24) + ( nr << 16 ) + ( ng << 8 ) + nb; }

        Image image2 = Image.createRGBImage( imagePx2, image.getWidth(), image.getHeight(), true );

        return image2;
    }

    /**
     * Splits each ARGB pixel with shifts of bits * 3, bits * 2 and bits, then reassembles it,
     * setting alpha to 0 wherever the RGB part equals transparentColor. With bits 8, which every
     * call here passes, the pixel is otherwise unchanged: 0xFFF9F9F9 with key 0xF9F9F9 becomes
     * 0x00F9F9F9.
     */
    public final static int[] reducePixelDepth( int[] pixels, int transparentColor, int bits )
    {
        int alpha = 0;
        int red = 0;
        int green = 0;
        int blue = 0;

        int[] newPx = null;

        newPx = new int[pixels.length];

        for ( int i = 0; i < pixels.length; i++)
        {
            alpha = (pixels[i] & 0xff000000) >> bits * 3;
            red = (pixels[i] & 0x00ff0000) >> bits * 2;
            green = (pixels[i] & 0x0000ff00) >> bits * 1;
            blue = (pixels[i] & 0x000000ff);

            if ( (red << bits * 2) + (green << bits) + blue == transparentColor )
            { alpha = ( alpha & 0 ) / 100; }

            newPx[i] = ( (alpha << ( bits * 3) ) ) +
                       ( (red << ( bits * 2) ) ) +
                       ( (green << ( bits ) ) ) +
                               blue;
        }
        return newPx;
    }

    /**
     * Copies the image into an ARGB array, keys out transparentColor through reducePixelDepth and
     * returns a new image with alpha processed.
     */
    public final static Image reduceImageDepth( Image sourceImage, int transparentColor, int bits )
    {
        int[] sourcePx = new int[sourceImage.getWidth() * sourceImage.getHeight()];

        sourceImage.getRGB( sourcePx, 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight() );
        Image newImage = Image.createRGBImage( reducePixelDepth(sourcePx, transparentColor, bits ),
                                               sourceImage.getWidth(), sourceImage.getHeight(), true );

        return newImage;
    }

    /**
     * Converts pixels to grey as the plain average of red, green and blue, and scales alpha by
     * transparency in percent, capped at 100. Red 200, green 100 and blue 0 give a grey of 100.
     */
    public final int[] toGrayscale( int[] imagePx, int transparency )
    {
        int[] imagePx2 = new int[imagePx.length];

        for ( int i = 0; i < imagePx.length; i++)
        {
            int a = (imagePx[i] & 0xff000000) >> 24;
            int r = (imagePx[i] & 0x00ff0000) >> 16;
            int g = (imagePx[i] & 0x0000ff00) >> 8;
            int b = (imagePx[i] & 0x000000ff);

            int t = (r + b + g) / 3;

            if ( transparency > 100 ) { transparency = 100; }

            // Alpha is masked with 255 * transparency and then divided by 100. An opaque pixel
            // reads back as -1 after sign extension, so at 50 the result is 12750 & -1 = 12750,
            // and 12750 / 100 = 127. A fully transparent pixel stays 0.
            int a2 = ( a &  ( ( ( 0xff ) * (transparency ) ) ) ) / 100;
            imagePx2[i] = ( a2 << 24) + (t << 16) + (t << 8) + t;

        }
        return imagePx2;
    }

    /**
     * Draws a greyed copy straight from an RGB array without creating an image. saturation is
     * passed through as the alpha percentage.
     */
    public final void drawGrayImage( Graphics g, Image image, int x, int y, int saturation )
    {
        int px[] = new int[image.getWidth() * image.getHeight()];

        image.getRGB( px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
        g.drawRGB( toGrayscale( px, saturation ), 0, image.getWidth(),
                   x, y, image.getWidth(), image.getHeight(), true );
    }

    /**
     * The same conversion, returned as a new image with alpha processed.
     */
    public final Image toGrayImage( Image sourceImage, int saturation )
    {
        int[] imagePx = new int[sourceImage.getWidth() * sourceImage.getHeight()];

        sourceImage.getRGB( imagePx, 0, sourceImage.getWidth(), 0, 0,
                            sourceImage.getWidth(), sourceImage.getHeight() );
        Image newImage = Image.createRGBImage( toGrayscale( imagePx, saturation ),
                                               sourceImage.getWidth(), sourceImage.getHeight(), true );

        return newImage;
    }

    /**
     * Draws the caption under the menu, at bottomY + 4, on a highlight bar. It shows the selected
     * item name, or while editing the item name and the value being cycled. The language picker
     * always uses entry 2 of the given items, which are the options items, followed by the
     * language name.
     */
    private final void drawHeader(Graphics g, String[] headerItems)
    {
        if ( state == LANGUAGE_FILE )
        {
            drawText( g, headerItems[2] + " : " + activeMenuItems[editIndex], getWidth() / 2, bottomY + 4, Graphics.TOP | Graphics.HCENTER, true);
        }
        else if ( optionEditing )
        {
            drawText( g, headerItems[menuSelection] + " : " + activeMenuItems[editIndex], getWidth() / 2, bottomY + 4, Graphics.TOP | Graphics.HCENTER, true);
        }
        else
        { drawText( g, headerItems[menuSelection], getWidth() / 2, bottomY + 4, Graphics.TOP | Graphics.HCENTER, true); }
    }

    /**
     * Paints one frame into the off-screen buffer: the active theme animation first as the
     * backdrop, then the content for the state, then the soft-key labels outside LAUNCHING, and
     * finally the flush. Any Throwable is printed, and that frame is not flushed.
     */
    public final void paintOffScreen()
    {
        try{
            if ( ( themeAnimator != null ) && ( themeAnimator.active ) )
            { themeAnimator.draw(graphics); }

            switch (state){
                case LAUNCHING:
                    // LAUNCHING reruns the whole load. The state leaves it only through the
                    // changeState at the end of loadResources.
                    loadResources(graphics);
                    break;

                case MAIN_MENU:
                    drawMenuScreen(graphics);
                    break;

                case KLONDIKE_GAME:
                    drawTitle(graphics);
                    paintMenuEntries(graphics);

                    drawHeader(graphics, klondikeMenuItems);
                    break;

                case FREE_CELL:
                    drawTitle(graphics);
                    paintMenuEntries(graphics);

                    drawHeader(graphics, freecellMenuItems);
                    break;

                case SPIDER_GAME:
                    drawTitle(graphics);
                    paintMenuEntries(graphics);

                    drawHeader(graphics, spiderMenuItems);
                    break;

                case LANGUAGE_FILE:
                case OPTIONS:
                    drawTitle(graphics);
                    paintMenuEntries(graphics);

                    drawHeader(graphics, optionsMenuItems);
                    break;

                case INGAME_MENU:
                    // The in-game menu is drawn over the paused game picture.
                    currentScreen.draw(graphics);
                    paintMenuEntries(graphics);

                    drawHeader(graphics, ingameMenuItems);
                    break;

                // start: High Scores
                case SHOW_SCORE:
                    drawHighScorePanel(graphics);
                    break;
                //end

                case TEXT_BROWSER:
                    drawAboutPanel(graphics);
                    break;

                case DEAL_KLONDIKE_GAME:
                case DEAL_KLONDIKE_GAME_DRAW_THREE:
                case DEAL_FREECELL_GAME:
                case DEAL_SPIDER_GAME_ONE_SUIT:
                case DEAL_SPIDER_GAME_TWO_SUITS:
                case DEAL_SPIDER_GAME_FOUR_SUITS:
                    currentScreen.draw(graphics);
                    // The overlay is left out while a dialog is open.
                    if ( !currentScreen.dialogActive )
                        { currentScreen.drawOverlay(graphics); }
                    break;

                case KLONDIKE_TUTORIAL:
                    currentScreen.draw(graphics);
                    break;

                case FREECELL_TUTORIAL:
                    currentScreen.draw(graphics);
                    break;

                case SPIDER_TUTORIAL:
                    currentScreen.draw(graphics);
                    break;

                default:
                    break;
            }

            if (state != LAUNCHING)
            {
                drawSoftKeyLabels( graphics );
            }

            flushGraphics();
        }
        catch( Throwable e ){
            System.out.println( "Exception in paintOffScreen of MainCanvas" ); }
    }

    /**
     * Gets the width of a string drawn with the bitmap font.
     * @param value String to be measured.
     * @return      String width.
     */
    public static final int measureText(String value)
    {
        // Width is summed glyph by glyph after trimming and lowercasing, with 4 pixels per space.
        // "ab c" measures a + b + 4 + c, and a character missing from glyphCharset counts as glyph
        // 0.
        int w = 0;
        value = value.trim();
        String str = value.toLowerCase();
        char[] ch = str.toCharArray();
        int pt = 0;

        for ( int i = 0; i < ch.length; i++)
        {
            pt = 0;
            if ( ch[i] == ' ') {
                w = w + 4;
            }
            else
            {
                pt = glyphIndex(ch[i]);
                w += fontImages[pt].getWidth();
            }
        }
        return w;
    }

    /**
     * Gets the height of the bitmap font.
     * @return      Height of font.
     */
    public static final int fontHeight() {
        // All text layout treats every glyph as tall as glyph 0.
        return fontImages[0].getHeight();
    }

    /**
     * Draws text with the bitmap font on specified graphics context.
     * @param g     Graphics context on which text should be rendered.
     * @param value String that should be rendered, presumably already wrapped.
     * @param x     x-position of text to be rendered.
     * @param y     y-position of text to be rendered.
     * @param align TOP | HCENTER or TOP | RIGHT shift the text; anything else draws from x.
     * @param glow  Whether the text is drawn on a highlight bar.
     */
    public static final void drawText(Graphics g, String value, int x, int y, int align, boolean glow)
    {
        try
        {
            int x2 = 0;
            value = value.trim();
            String str = value.toLowerCase();
            char[] ch = str.toCharArray();

            // Centring subtracts half the measured width, so a 20-pixel string centred at x 120
            // starts at 110.
            if ( align == (Graphics.TOP | Graphics.HCENTER))
            { x -= measureText(value) / 2; }
            else if ( align == (Graphics.TOP | Graphics.RIGHT))
            { x -= measureText(value); }

            if ( glow )
            {
                // The bar is centred vertically on the text, and its left cap ends 4 pixels before
                // the text.
                int y2 = y - (glowImages[0].getHeight() - fontHeight()) / 2;
                int x1 = x - glowImages[0].getWidth() - 4;

                int cw = g.getClipWidth();
                int ch1 = g.getClipHeight();

                g.drawImage( glowImages[0], x1, y2,
                             Graphics.TOP | Graphics.LEFT );
                x2 = x1 + glowImages[0].getWidth();
                // Clipping to the text width plus 6 lets the middle piece be tiled in whole images
                // without spilling past the right cap.
                g.setClip( x2, y2, measureText(value) + 6,
                           glowImages[1].getHeight() );

                for (int i = x2; i <= measureText(value) + x + 6;
                     i += glowImages[1].getWidth() ){
                         g.drawImage( glowImages[1], i, y2,
                                      Graphics.TOP | Graphics.LEFT ); }

                // Restores a clip at the origin with the earlier clip's width and height.
                g.setClip( 0, 0, cw, ch1 );
                g.drawImage( glowImages[2], x2 + measureText(value) + 6, y2,
                             Graphics.TOP | Graphics.LEFT);
            }

            // Glyphs are drawn left to right, each advancing x by its own width and each space by
            // 4, matching measureText.
            int dx = 0;

            for ( int i = 0; i < ch.length; i++ )
            {
                dx = 0;
                if ( ch[i] == ' ' ) {
                     x = x + 4;
                }
                else
                {
                    dx = glyphIndex(ch[i]);
                    g.drawImage( fontImages[dx], x, y,
                                 Graphics.TOP | Graphics.LEFT );
                    x += fontImages[dx].getWidth();
                }
            }
        }
        catch( Exception e ){}
    }

    /**
     * Returns the position of ch in glyphCharset, or 0 when it is absent, so unknown characters
     * draw as the first glyph. Callers lowercase text first, so uppercase letters use their
     * lowercase glyphs.
     */
    public static final int glyphIndex(char ch)
    {
        int index = -1;
        String str = "" + ch;

        index = glyphCharset.indexOf( str );

        if ( index == -1) { index = 0; }

        return index;
    }

    /**
     * Stores value as a 4-byte int in record 1 of the named store, creating the store if needed.
     * setRecord fails with InvalidRecordIDException while the store is empty, and the record is
     * then added, taking ID 1 in a new store. The store is closed in finally, and other errors are
     * printed.
     */
    public static final void saveRmsInt( String recordStoreName, int value )
    {
        try
        {
            ByteArrayOutputStream baos = null;
            byte[] record = null;
            DataOutputStream dos = null;

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream( baos );

            dos.writeInt( value );

            dos.flush();
            record = baos.toByteArray();

            dos.close();

            RecordStore store = RecordStore.openRecordStore( recordStoreName, true );
            try
            {
                store.setRecord(1, record, 0, record.length );
            }
            catch ( InvalidRecordIDException e )
            {
                store.addRecord( record, 0, record.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch ( Exception e )
        {
            System.out.println( "Error in saveRMS of MainCanvas" ); e.printStackTrace();
        }
    }

    /**
     * Reads the int in record 1 of the named store, creating an empty store if none exists. A
     * missing record or any error yields 0, which loadSettings then treats as the default.
     */
    public static final int loadRmsInt( String recordStoreName )
    {
        int v = 0;
        try
        {
            RecordStore store = null;
            DataInputStream dis = null;
            byte[] record = null;

            store = RecordStore.openRecordStore( recordStoreName, true );
            try
            {
               record = store.getRecord(1);
               dis = new DataInputStream( new ByteArrayInputStream( record ) );
            }
            catch ( Exception e ){
               store.closeRecordStore();
               return 0; }

            v = dis.readInt();
            dis.close();
            store.closeRecordStore();

            return v;
        }
        catch ( Exception e )
        {
            System.out.println( "Error in loadRMS() of MainCanvas" ); e.printStackTrace();
            return v;
        }
    }
}
