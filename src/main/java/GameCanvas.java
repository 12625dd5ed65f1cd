/*
 * Runs the whole program from one thread. The loop in run() advances a clock, steps the current
 * state held in a small state stack, feeds buffered key events to handleKey, and then waits for
 * paint() to draw that tick. States are entered through setState, which tears down the old state
 * and builds the new one; pushState sends a heavy state through a loading state that calls
 * loadStep in 5% steps. Modal menus opened by showMenu or showSelectMenu stop game time, and
 * handleMenuResult dispatches their result once they are hidden. Sound setting, progress, score
 * and unlock states are read from a record store at start and rewritten whole by saveRecords.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps its state in static fields shared with the static helpers; the constructor records the
 * single instance that resetKeys uses to replay key releases.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Set while loading state 10: true only for the GMG-Modes values "On", "on", "ON" or "oN" and
     * at least one non-empty GMG-URL property; it adds entry 12, the link screen, to the main
     * menu.
     */
    private static boolean gmgModesOn = false;

    /**
     * Link page on the link screen: 0 to linkCount-1 for the GMG-URL links, 3 for the page read
     * from link4.txt, which has no image.
     */
    private static byte linkIndex;

    /**
     * Number of consecutive non-empty GMG-URL1..3 properties, counted from 1 and stopping at the
     * first missing one, so at most 3.
     */
    private static byte linkCount;

    private static String title;

    /**
     * textX, textY, textWidth, textHeight, imageX and imageY lay out the link screen and are
     * recomputed by changeLink on each page change.
     */
    private static int textX;

    private static int textY;

    private static int textHeight;

    private static int textWidth;

    private static int imageX;

    private static int imageY;

    /**
     * Index of the first wrapped line shown; it moves in steps of pageSize.
     */
    private static int pageOffset;

    /**
     * Number of wrapped lines that fit in textHeight, as reported by Drawer.linesFitting.
     */
    private static int pageSize;

    private static int buttonY;

    private static int rightButtonX;

    private static int leftButtonX;

    /**
     * True when the text has more lines than one page holds; only then does paint draw the page
     * buttons.
     */
    private static boolean hasMorePages;

    private static String[] textLines;

    private static MIDlet midlet;

    private static GameCanvas instance;

    /**
     * Wall-clock time when run started; the loop measures each tick against it.
     */
    private static long startTime;

    /**
     * Game time in milliseconds. It runs at 80% of real time and only while no menu has paused it;
     * state and sub-state timings compare against it.
     */
    private static int elapsed;

    /**
     * Holds the real milliseconds from startTime to the last tick, because each tick adds its
     * delta. Menus take it as their clock in show, draw, hide and dismiss.
     */
    private static int pausedTime;

    private static boolean paused;

    /**
     * The loop repeats while true. It is cleared by the quit confirmation, stop(), a
     * platformRequest that needs the program to exit, or a failed wait.
     */
    private static boolean running;

    /**
     * Handshake between the loop and paint: the loop clears it after a tick, and paint draws only
     * while it is clear and then sets it. Each tick is therefore drawn at most once, and the loop
     * waits for it.
     */
    private static boolean repaintDone = true;

    /**
     * Slot 0 is the current state. Slot 1 is the sub-state, or during loading the state to enter,
     * and slot 2 is the load percent. pushState saves slots 1 to 4 into prevStateStack, and the
     * loader restores them after loading.
     */
    private static final int[] stateStack = new int[5];

    private static final int[] prevStateStack = new int[4];

    /**
     * Value of elapsed when the state (slot 0) or sub-state (slot 1) was entered; the other slots
     * are not written.
     */
    private static final int[] stateTimes = new int[stateStack.length];

    // Held keys; 0x7FFFFFFA marks an empty slot.
    private static int[] keyBuffer = new int[3];

    /**
     * Latest press since the previous tick, written by keyPressed under the canvas lock. The loop
     * consumes it and resets it once per tick, so only the last press in a tick is handled.
     */
    private static int pendingKeyDown;

    private static int pendingKeyUp;

    /**
     * Selects the input handler in handleKey: 1 menu, 2 game, 8 level screen, 9 mode, 99 link
     * screen. resetKeys sets -1, and that value takes no input until a state assigns its own.
     */
    private static byte screenState;

    /**
     * Index of the next levelTable group to play. It is saved, and a value of levelTable.length /
     * 3 means every group has been played.
     */
    private static int progress;

    /**
     * Highest unlock requirement already announced; state 14 shows the unlock notice once for each
     * newly passed threshold.
     */
    private static int unlockedLevel = 0;

    /**
     * One image slot shared by the logo, the cover and the link picture; states that use it clear
     * it when they are left.
     */
    private static Image image;

    private long lastGcTime;

    /**
     * The menu on screen. While it is set, the loop polls it each tick and paint draws it over the
     * state.
     */
    private static Menu menu;

    /**
     * The screen state and pause flag from before the menu opened, saved by showPendingMenu and
     * restored by handleMenuResult.
     */
    private static byte prevScreenState;

    private static boolean prevPaused;

    /**
     * While savedIndex is not negative, each select press in a menu increments it, and the menu
     * hides only once it reaches savedKeys.length / 4. Opening a new menu restarts it at 0 with an
     * empty array.
     */
    private static int[] savedKeys = new int[0];

    private static int savedIndex = -1;

    /**
     * Registered with SoundManager in loading step 70 as "/" plus the name; index 2 gets -1 and
     * the others 1 as the last argument. The array is dropped afterwards.
     */
    private static String[] soundNames = new String[] {
		"win",
		"lose",
		"menu",
		"kid"
	};

    /**
     * Main sprite sheet, loaded in state 10; several frame sizes also drive the layout, and the
     * sheet is released when run ends.
     */
    static SpriteSheet spriteSheet;

    static SpriteSheet spriteSheetAlt;

    // Groups of three: type (1 game, 2 mode, 3 skipped) followed by two parameters.
    private static int[] levelTable = new int[] {
	    1, 1, 0,
	    1, 1, 1,
	    2, 36, 0,
	    1, 2, 2,
	    1, 1, 3,
	    2, 36, 0,
	    1, 3, 4,
	    1, 1, 5,
	    2, 35, 0,
	    1, 2, 6,
	    1, 2, 7,
	    2, 35, 0,
	    1, 3, 8,
	    1, 3, 9,
	    2, 35, 0,
	    1, 1, 10,
	    1, 2, 11,
	    2, 37, 0,
	    1, 3, 12,
	    1, 3, 13,
	    2, 37, 0,
	    1, 3, 14
    };

    /**
     * While true, startLevel asks menu 19 instead of starting; answering that menu clears it. The
     * flag is saved.
     */
    private static boolean canContinue = true;

    /**
     * Set once the intro text (menu 16 or 20) has been closed; after that, starting level 0 no
     * longer shows it. The flag is saved.
     */
    private static boolean introDone;

    public static TextFont font;

    /**
     * Current game, created in loadStep for state 5 from Game.variant and disposed when state 5 is
     * left.
     */
    private static Game game;

    GameCanvas(final MIDlet midletApp) {
	midlet = midletApp;
	instance = this;
    }

    /**
     * Called by the loop once the menu reports hidden. It clears menu first so the actions below
     * may open another menu, restores the screen and pause state from before the menu, and
     * dispatches on the menu id. Question menus are read through getChecked and select menus
     * through the text id of the chosen entry.
     */
    private final void handleMenuResult() {
	final Menu m = menu;
	menu = null;

	final byte state = prevScreenState;
	// resetKeys sets screenState to -1, so the saved value is read above and put back after it.
	resetKeys();

	screenState = state;
	paused = prevPaused;

	switch (m.getItemId()) {
	case 1:
	    // Checked option 0 resets progress to 0 and saves before starting; any other option
	    // returns to the main menu.
	    if (m.getChecked() == 0) {
		canContinue = true;
		progress = 0;
		saveRecords();
		if (progress > 0) {
		    showMenu(1, null, Resources.text(11), true);
		    return;
		}
		startLevel(progress);
		return;
	    }
	    setState(3);
	    return;

	case 2:
	case 5:
	    // Ids 2 (lose menu) and 5 (state 14 chooser) are select menus whose values are text ids.
	    switch (m.getSelectedValue()) {
	    case 15:
		showMenu(10, Resources.text(15), Resources.text(33), true);
		break;

	    case 25:
		showMenu(13, Resources.text(25), Resources.text(26), true);
		break;

	    case 38:
		showMenu(6, Resources.text(22), Resources.text(14), true);
		if (m.getItemId() == 5) {
		    handleMenuResult();
		}
		break;

	    case 45:
		// Loads the game state through the loader with the Game.variant and Game.level already
		// set.
		pushState((short) 5);
		break;

	    case 46:
		// Opens the level screen with the current progress preselected.
		Levels.selected = progress;
		pushState((short) 11);
		break;

	    case 54:
		// Info text comes from the game while state 5 is current, otherwise from the mode.
		final String info = stateStack[0] == 5 ? Game.getInfo() : Mode.getInfo();
		showMenu(18, Resources.text(54), info, false);
		break;

	    default:
		break;
	    }
	    return;

	case 3:
	    // Main menu: 9 continues at progress, 10 starts anew (asking through menu 1 once progress
	    // exists), 12 opens the link screen, and 22 asks through menu 12 before quitting.
	    switch (m.getSelectedValue()) {
	    case 9:
		startLevel(progress);
		break;

	    case 10:
		if (progress > 0) {
		    showMenu(1, null, Resources.text(11), true);
		    break;
		}
		canContinue = true;
		startLevel(progress);
		break;

	    case 12:
		setState(350);
		break;

	    case 15:
		showMenu(15, Resources.text(15), Resources.text(33), true);
		break;

	    case 16:
		showMenu(16, Resources.text(16), Resources.text(40), false);
		break;

	    case 17:
		// Inserts the MIDlet-Version property at the '$' in text 18.
		showMenu(14, Resources.text(17), Util.replacePlaceholder(
			Resources.text(18), '$',
			midlet.getAppProperty("MIDlet-Version")), false);
		break;

	    case 22:
		showMenu(12, Resources.text(22), Resources.text(14), true);
		break;

	    default:
		break;
	    }
	    return;

	case 6:
	    if (m.getChecked() == 0) {
		setState(3);
		return;
	    }
	    break;

	case 7:
	case 10:
	case 11:
	case 15:
	    // Sound prompts: any non-negative choice turns sound on for option 0 and off otherwise. On
	    // the main menu the menu sound restarts, and prompt 15 returns to the main menu.
	    if (m.getChecked() >= 0) {
		SoundManager.setEnabled(m.getChecked() == 0);

		switch (stateStack[0]) {
		case 3:
		    SoundManager.play(2);
		    break;
		default:
		    break;
		}

		if (m.getItemId() == 15) {
		    setState(3);
		    return;
		}
	    }
	    break;

	case 9:
	    setState(3);
	    return;

	case 12:
	    if (m.getChecked() == 0) {
		// Ending the loop makes run save and exit.
		running = false;
		return;
	    }
	    setState(3);
	    return;

	case 13:
	    // Retry after a loss: option 0 resumes the game if one exists, otherwise restarts mode
	    // play through sub-state 53.
	    if (m.getChecked() == 0) {
		if (game != null) {
		    game.resume();
		    return;
		}
		setSubState(53);
		return;
	    }
	    setState(3);
	    return;

	case 14:
	case 16:
	    if (m.getItemId() == 16) {
		introDone = true;
	    }
	    setState(3);
	    return;

	case 20:
	    // Intro shown by startLevel for level 0; once closed, the level starts, this time past the
	    // intro check.
	    introDone = true;
	    // fall through
	case 17:
	    startLevel(progress);
	    break;

	case 18:
	    // Closing the info menu in the mode state restarts mode play.
	    if (stateStack[0] == 13) {
		setSubState(53);
		return;
	    }
	    break;

	case 19:
	    // Cleared before either branch, so startLevel does not ask again.
	    canContinue = false;

	    if (m.getChecked() == 0) {
		// Option 0 loads the game with variant 1 at stage 0, level 0.
		Game.variant = 1;
		Progress.stage = 0;
		Game.level = 0;
		pushState((short) 5);
		return;
	    }
	    startLevel(progress);
	    return;

	case 24:
	    Progress.pending = null;
	    return;

	case 25:
	    // Re-enters state 14 after an unlock notice, so the next threshold or the chooser follows.
	    setState(14);
	    return;

	case 26:
	    showMainMenu();
	    return;

	default:
	    break;
	}
    }

    /**
     * Enters loading state 2 first, which tears down the current state, then saves slots 1 to 4
     * and stores the target with 0%. The loop's case 2 calls loadStep until 100%, then restores
     * the slots and enters the target.
     */
    private static final void pushState(final short state) {
	setState(2);
	System.arraycopy(stateStack, 1, prevStateStack, 0,
		prevStateStack.length);
	stateStack[1] = state;
	stateStack[2] = 0;
    }

    /**
     * Does the target state's loading part for the given percent and returns the next one; the
     * loop makes one call per tick, so paint's progress bar moves between steps. Steps run 0, 5,
     * ..., 95: below 96 it adds 5, so 95 gives 100 and loading ends.
     */
    private static int loadStep(final int state, int step) {
	switch (state) {
	case 5:
	    if (game == null) {
		game = Game.create(Game.variant);
	    }
	    game.load(step);
	    break;

	case 11:
	    Levels.load(step);
	    break;

	case 13:
	    Mode.load(step);
	    break;

	case 15:
	    // For state 15 only steps 30, 40 and 70 do work; the rest just pause.
	    switch (step) {
	    case 30:
		Progress.reset();
		break;

	    case 40:
		Levels.init();
		break;

	    case 70:
		SoundManager.allocate(soundNames.length);
		for (int i = 0; i < soundNames.length; i++) {
		    SoundManager.add("/" + soundNames[i], 0, i == 2 ? -1 : 1);
		}
		soundNames = null;
		break;

	    default:
		break;
	    }
	    break;

	default:
	    break;
	}

	System.gc();

	try {
	    Thread.sleep(100L);
	} catch (final InterruptedException e) {
	}

	if (step < 96) {
	    step += 5;
	}
	return step;
    }

    /**
     * Cycles the link page through 0..linkCount-1, then 3, then back to 0 (and backwards). With
     * linkCount 2, increasing from 1 gives 2, which is not below 2, so 3; increasing from 3 gives
     * 0. It then loads that page's image and text and rebuilds the layout.
     */
    private static final void changeLink(final boolean increase) {
	if (increase) {
	    if (linkIndex == 3) {
		linkIndex = 0;
	    } else if (++linkIndex >= linkCount) {
		linkIndex = 3;
	    }
	} else if (linkIndex == 3) {
	    linkIndex = (byte) (linkCount - 1);
	} else if (--linkIndex < 0) {
	    linkIndex = 3;
	}

	image = null;
	// A missing or unreadable image leaves image null, and the text then starts right under the
	// title.
	if (linkIndex != 3) {
	    final String s = "/GMG/link" + (linkIndex + 1) + ".png";

	    try {
		image = Image.createImage(s);
	    } catch (final IOException e) {
	    }
	}

	// Insets the text by the width of arrow frame 80 plus 2 on both sides, since paint draws that
	// arrow at each edge.
	textX = spriteSheet.frames[80].width + 2;
	imageY = font.textHeight + 2;
	if (image != null) {
	    imageX = (176 - image.getWidth()) / 2;
	    textY = imageY + image.getHeight() + 2;
	} else {
	    textY = imageY;
	}
	buttonY = 208 - spriteSheet.frames[65].height;
	// Shift binds after subtraction, so leftButtonX is (176 - 2w) / 2 and the two buttons of width
	// w sit centred side by side; with w 20, left is 68 and right is 88.
	rightButtonX = (leftButtonX = 176 - (spriteSheet.frames[65].width << 1) >> 1)
		+ spriteSheet.frames[65].width;
	textWidth = 176 - (textX << 1);
	textHeight = buttonY - 2 - textY;
	// Keeps the text above the soft-key labels drawn on the bottom font line.
	if (textY + textHeight > 208 - font.textHeight) {
	    textHeight = 208 - font.textHeight - textY;
	}
	pageOffset = 0;
	textLines = new String[0];
	hasMorePages = false;
	title = "";
	pageSize = 0;

	loadLinkText();

	// Page 3 with no text is skipped by moving again in the same direction.
	if (linkIndex == 3
		&& (textLines == null
			|| textLines.length == 0 || (textLines.length == 1 && (textLines[0] == null || textLines[0]
			.length() == 0)))) {
	    changeLink(increase);
	}
    }

    /**
     * Reads /GMG/linkN.txt (link4.txt for page 3) and decodes it as UTF-8, trying four spellings
     * of the charset name. It takes the title from the "label" line and the body from the "txt"
     * line, then wraps the body to textWidth. On a missing, empty or undecodable file, the fields
     * cleared by changeLink stay empty.
     */
    private static void loadLinkText() {
	String text = "";
	title = "";
	String path;

	if (linkIndex == 3) {
	    path = "/GMG/link4.txt";
	} else {
	    path = "/GMG/link" + (linkIndex + 1) + ".txt";
	}

	byte[] bytes;
	if ((bytes = Resources.readBytes(path)) != null && bytes.length != 0) {
	    String s = null;

	    try {
		s = new String(bytes, "UTF-8");
	    } catch (final UnsupportedEncodingException uee) {
	    }

	    if (s == null) {
		try {
		    s = new String(bytes, "utf-8");
		} catch (final UnsupportedEncodingException uee) {
		}
	    }

	    if (s == null) {
		try {
		    s = new String(bytes, "utf8");
		} catch (final UnsupportedEncodingException uee) {
		}
	    }

	    if (s == null) {
		try {
		    s = new String(bytes, "UTF8");
		} catch (final UnsupportedEncodingException uee) {
		}
	    }

	    if (s == null) {
		return;
	    }

	    s = s.trim();

	    // skip a byte order mark
	    if (s.length() > 0 && s.charAt(0) == '\ufeff') {
		s = s.substring(1, s.length());
	    }

	    int index;
	    String before;
	    String after;

	    // strip carriage returns
	    for (; (index = s.indexOf('\r')) >= 0; s = before + after) {
		before = "";
		after = "";
		if (index > 0) {
		    before = s.substring(0, index);
		}

		if (index < s.length() - 1) {
		    after = s.substring(index + 1, s.length());
		}
	    }

	    if (s.length() == 0) {
		return;
	    }

	    final String[] lines;
	    // Splits the whole file with font.wrap at unlimited width and scans each resulting line
	    // for key=value.
	    if ((lines = font.wrap(s, Integer.MAX_VALUE)) != null && lines.length != 0) {
		for (int i = 0; i < lines.length; i++) {
		    int eq;
		    // Needs a non-empty key (the '=' is not first) and a non-empty value (the '=' is not
		    // last). The key is trimmed, the value kept as is, and a later line overrides an
		    // earlier one.
		    if ((eq = lines[i].indexOf('=')) >= 1 && eq != lines[i].length() - 1) {
			final String key = lines[i].substring(0, eq).trim();
			final String value = lines[i].substring(eq + 1, lines[i].length());

			if (key.equals("label")) {
			    title = value;
			} else if (key.equals("txt")) {
			    text = value;
			}
		    }
		}

		if ((textLines = font.wrap(text, textWidth)) == null) {
		    textLines = new String[0];
		}

		// With pageSize 5 and 12 lines, paging is enabled.
		hasMorePages = (pageSize = Drawer.linesFitting(textHeight, font)) < textLines.length;
	    }
	}
    }

    /**
     * Drops any open menu and releases held keys, disposes what the current state owns, stops
     * sound and collects garbage. It then records the new state with its entry time and sets it
     * up.
     */
    private static final void setState(final int state) {
	if (menu != null) {
	    menu = null;
	    paused = false;
	}

	resetKeys();

	switch (stateStack[0]) {
	case 3:
	    image = null;
	    break;

	case 5:
	    game.dispose();
	    game = null;
	    break;

	case 11:
	    Levels.unload();
	    break;

	case 13:
	    Mode.unload();
	    break;

	case 350:
	    image = null;
	    title = null;
	    break;

	default:
	    break;
	}

	SoundManager.stop(false);

	System.gc();
	try {
	    Thread.sleep(100L);
	} catch (final InterruptedException ie) {
	}

	stateStack[0] = state;
	stateTimes[0] = elapsed;

	switch (state) {
	case 1:
	    image = null;
	    image = Resources.loadImage("logo_shamrock.png");
	    break;

	case 3:
	    showMainMenu();
	    SoundManager.play(2);
	    break;

	case 5:
	    resetKeys();
	    screenState = 2;

	    // Stage -1, set by startLevel, shows the info menu before play; a game entered from menu
	    // 19 (stage 0) skips it.
	    if (Progress.stage < 0) {
		showMenu(18, Resources.text(54), Game.getInfo(), false);
	    }
	    break;

	case 7:
	    showMenu(17, Resources.text(34), "", false);
	    SoundManager.play(0);
	    break;

	case 10:
	    image = null;
	    image = Resources.loadImage("cover.jpg");
	    break;

	case 11:
	    resetKeys();
	    screenState = 8;
	    break;

	case 13:
	    setSubState(53);
	    showMenu(18, Resources.text(54), Mode.getInfo(), false);
	    break;

	// Walks Levels.unlocks while requirement [1] is at most progress; the first requirement above
	// unlockedLevel is stored, saved and announced by menu 25, whose result re-enters this state.
	// With requirements 0, 3, 6, progress 4 and unlockedLevel 0, the first pass announces 3 and
	// the second stops at 6 and opens the chooser.
	case 14:
	    int required;
	    for (int i = 0; i < Levels.unlocks.length
		    && (required = Levels.unlocks[i][1]) <= progress; i++) {
		if (unlockedLevel < required) {
		    unlockedLevel = required;
		    saveRecords();
		    showMenu(25, null, Resources.text(39), false);
		    return;
		}
	    }

	    // Chooser menu 5 lists texts 45, 46 and 38, handled as select values in handleMenuResult.
	    final int[] values = new int[3];
	    final String[] names = new String[values.length];
	    values[0] = 45;
	    values[1] = 46;
	    values[2] = 38;
	    for (int i = 0; i < values.length; i++) {
		names[i] = Resources.text(values[i]);
	    }
	    showSelectMenu(5, Resources.text(47), values, names);
	    break;

	case 350:
	    resetKeys();
	    screenState = 99;
	    // Starts at -1 so changeLink(true) lands on page 0.
	    linkIndex = -1;
	    changeLink(true);
	    break;

	case 500:
	    showMenu(7, Resources.text(15), Resources.text(33), true);
	    break;

	default:
	    break;
	}

	System.gc();
	try {
	    Thread.sleep(100L);
	} catch (final InterruptedException ie) {
	}
    }

    /**
     * Builds a text menu, with choices when question is true, and shows it through
     * showPendingMenu.
     */
    public static final void showMenu(final int id,
	    final String title, final String text, final boolean question) {
	if (savedIndex >= 0) {
	    savedIndex = 0;
	    savedKeys = new int[0];
	}

	menu = new Menu(id, title, text, question);
	menu.setSoftKeys(69, -1);
	showPendingMenu();
    }

    /**
     * Saves screenState and paused for handleMenuResult and stops game time while the menu is up.
     */
    private static final void showPendingMenu() {
	prevScreenState = screenState;
	prevPaused = paused;
	paused = true;

	// drop a held left soft key
	final int index;
	// Removing it before resetKeys keeps its release from being replayed into the screen being
	// left.
	if ((index = Util.indexOf(keyBuffer, -6)) > -1) {
	    Util.remove(keyBuffer, index, 0x7FFFFFFA);
	}

	resetKeys();

	menu.show(pausedTime);
    }

    private static void showSelectMenu(int menuId, String menuTitle,
	    int[] values, String[] names) {
	if (savedIndex >= 0) {
	    savedIndex = 0;
	    savedKeys = new int[0];
	}

	menu = new Menu(menuId, menuTitle, values, names);
	menu.setSoftKeys(69, -1);
	showPendingMenu();
    }

    /**
     * Thread body: takes the display, restores saved data, then ticks until running is cleared. On
     * exit it saves, tears down the current state, frees graphics and ends the MIDlet.
     */
    public final void run() {
	setFullScreenMode(true);

	Display.getDisplay(midlet).setCurrent(this);

	resetKeys();

	repaintDone = true;

	running = true;
	paused = false;
	startTime = System.currentTimeMillis();
	elapsed = 0;
	pausedTime = 0;

	RecordStore rs = null;
	try {
	    // Opens the store without creating it, so on a first run it throws and the defaults stay.
	    // The fields are read in the order saveRecords writes them, and a failure midway keeps the
	    // fields read so far.
	    if ((rs = RecordStore.openRecordStore("sd_14HFF24_xy8", false,
		    RecordStore.AUTHMODE_PRIVATE, false)).getNumRecords() > 0) {
		final byte[] bytes = rs.enumerateRecords(null, null, false)
			.nextRecord();

		final DataInputStream dis = new DataInputStream(
			new ByteArrayInputStream(bytes));

		SoundManager.setEnabled(dis.readBoolean());
		progress = dis.readInt();
		Levels.score = dis.readInt();
		canContinue = dis.readBoolean();
		introDone = dis.readBoolean();
		unlockedLevel = dis.readInt();

		for (int i = 0; i < Levels.unlocks.length; i++) {
		    Levels.unlocks[i][2] = dis.readInt();
		}
	    }
	} catch (final Exception e) {
	} finally {
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (final RecordStoreException rse2) {
		}
	    }
	}

	while (running) {
	    synchronized (this) {
		// pausedTime equals real time up to the last tick, so delta is the real time since then. A
		// delta of 33 adds (2640 + 50) / 100 = 26 to elapsed.
		final int delta = (int) (System.currentTimeMillis() - startTime - pausedTime);
		pausedTime += delta;
		// game time runs at 80% of real time and stops on long gaps
		if (!paused && delta <= 2000) {
		    elapsed += (delta * 80 + 50) / 100;
		}

		if (menu != null) {
		    // Gives input to the menu handler once the menu is fully shown, and dispatches its
		    // result once it hides.
		    if (screenState != 1 && menu.isShown()) {
			resetKeys();
			screenState = 1;
		    }

		    if (menu.isHidden()) {
			handleMenuResult();
		    }
		}

		switch (stateStack[0]) {
		case 0:
		    setState(1);
		    break;

		case 1:
		    if (elapsed - stateTimes[0] > 1000) {
			setState(10);
		    }
		    break;

		case 2:
		    if (stateStack[2] >= 100) {
			if (elapsed - stateTimes[0] > 1500) {
			    final int next = stateStack[1];
			    System.arraycopy(prevStateStack, 0, stateStack, 1,
				    prevStateStack.length);
			    setState(next);
			}
			break;
		    }
		    stateStack[2] = loadStep(stateStack[1], stateStack[2]);
		    break;

		case 5:
		    // The game is not updated while retry menu 13 is up; a true result from update ends
		    // the round.
		    if (menu != null && menu.getItemId() == 13 || game == null
			    || !game.update(elapsed)) {
			break;
		    }
		    advanceOrRetry(false);
		    break;

		case 10:
		    // Slot 1 is 0 on the first tick of the cover state: fonts, strings, sprite sheets and
		    // menu graphics load here, and then the cover stays until 2000 ms of game time before
		    // state 15 loads.
		    if (stateStack[1] == 0) {
			font = new TextFont("gfx_fonts.obj", "font_fin.png", '4',
				0, 1, false, true);
			Resources.loadStrings("en" + ".str");
			Resources.loadPack("gfx.obj");
			Resources.prepare(spriteSheet = Resources.loadSpriteSheet(
				"gfx.obj", "narezka.png"));
			Resources.prepare(spriteSheetAlt = Resources.loadSpriteSheet(
				"gfx.obj", "narezka2.png"));
			Menu.load();
			Resources.loadPack("gfx_anm.obj");

			String property = "";
			try {
			    if ((property = midlet.getAppProperty("GMG-Modes")) != null) {
				property = property.trim();
			    } else {
				property = "";
			    }
			} catch (final Throwable t) {
			}

			gmgModesOn = (property.equals("On")
				|| property.equals("on")
				|| property.equals("ON") || property.equals("oN"));

			if (gmgModesOn) {
			    for (int i = 0; i < 3; i++) {
				String url = null;
				try {
				    if ((url = midlet.getAppProperty("GMG-URL" + (i + 1))) != null) {
					url = url.trim();
				    }
				} catch (final Throwable t) {
				}

				if (url == null || url.length() == 0) {
				    break;
				}
				linkCount++;
			    }

			    if (linkCount == 0) {
				gmgModesOn = false;
			    }
			}

			stateStack[1] = 1;
			break;
		    }

		    if (elapsed - stateTimes[0] > 2000) {
			pushState((short) 15);
		    }
		    break;

		case 13:
		    switch (stateStack[1]) {
		    case 55:
			if (menu != null && !menu.isHidden()) {
			    break;
			}
			setSubState(56);
			break;

		    case 56:
			if (!paused && Mode.update(elapsed)) {
			    setSubState(57);
			}
			break;

		    case 57:
			if (menu != null && !menu.isHidden()) {
			    break;
			}
			advanceOrRetry(true);
			break;

		    default:
			break;
		    }
		    break;

		case 15:
		    setState(500);
		    break;

		case 500:
		    if (menu == null) {
			setState(3);
		    }
		    break;

		default:
		    break;
		}

		// Delivers at most one press and one release per tick, even when both are empty of a real
		// key.
		if (pendingKeyDown != 0x7FFFFFFA || pendingKeyUp != 0x7FFFFFFA) {
		    handleKey(pendingKeyDown, pendingKeyUp);
		}

		pendingKeyUp = 0x7FFFFFFA;
		pendingKeyDown = 0x7FFFFFFA;

		repaintDone = false;
	    }

	    // Collects garbage at most once per real second.
	    if (System.currentTimeMillis() - lastGcTime > 1000L) {
		System.gc();
		lastGcTime = System.currentTimeMillis();
	    }

	    repaint();

	    synchronized (this) {
		try {
		    // Waits in 50 ms slices until paint sets repaintDone; paint calls notifyAll on every
		    // call.
		    while (!repaintDone) {
			wait(50L);
		    }
		} catch (final Exception e) {
		    running = false;
		}
	    }
	}

	saveRecords();

	setState(0);

	Resources.release(spriteSheet);
	Resources.release(spriteSheetAlt);
	spriteSheetAlt = null;
	spriteSheet = null;
	image = null;
	Resources.release(font.sheet);
	font = null;
	Menu.unload();

	midlet.notifyDestroyed();
    }

    /**
     * <p>
     * Handler for all key events, fed from the pending key press and release.
     * </p>
     * 
     * @param keyPressed
     *            the key pressed event
     * @param keyReleased
     *            the key released event
     */
    private final void handleKey(final int keyPressed,
	    final int keyReleased) {
	switch (screenState) {
	case 1:
	    if (menu != null && menu.isShown()) {
		final Menu m = menu;
		switch (keyPressed) {
		// The right soft key closes the menu only when it has a right command; select hides it,
		// and the loop then dispatches the result.
		case -7:
		    if (menu.getRightCommand(false) != -1) {
			menu.dismiss(pausedTime);
		    }
		    break;

		case -6:
		case 53:
		    if (savedIndex < 0) {
			m.hide(pausedTime);
			break;
		    }
		    if (++savedIndex >= savedKeys.length / 4) {
			savedKeys = new int[0];
			savedIndex = -1;
			m.hide(pausedTime);
		    }
		    break;

		case 50:
		    m.toggleChecked();
		    m.setScrollRequest(false);
		    break;

		case 56:
		    m.toggleChecked();
		    m.setScrollRequest(true);
		    break;

		default:
		    break;
		}
		return;
	    }
	    break;

	case 2:
	    // The left soft key opens the lose menu only when the stage is below 0 or nothing is
	    // pending; otherwise the game gets the key.
	    if (keyPressed == -6
		    && (Progress.stage < 0 || Progress.pending == null)) {
		showLoseMenu();
		return;
	    }

	    Game.handleKey(keyPressed, keyReleased);
	    return;

	case 8:
	    switch (keyPressed) {
	    case -7:
		// Levels.back returning false starts the level at progress.
		if (!Levels.back()) {
		    startLevel(progress);
		}
		break;
	    case -6:
	    case 53:
		Levels.select();
		break;
	    case 52:
		Levels.move(false, elapsed);
		break;
	    case 54:
		Levels.move(true, elapsed);
		break;
	    default:
		break;
	    }
	    return;

	case 9:
	    switch (stateStack[1]) {
	    case 56:
		if (keyPressed == -6) {
		    showLoseMenu();
		    return;
		}
		Mode.handleKey(keyPressed, keyReleased);
		break;
	    default:
		break;
	    }
	    break;

	case 99:
	    switch (keyPressed) {
	    case -7:
		setState(3);
		break;

	    case -6:
	    case 53:
		try {
		    if (midlet.platformRequest(midlet.getAppProperty(
			    "GMG-URL" + (linkIndex + 1)).trim())) {
			running = false;
		    }
		} catch (final Exception e) {
		    showMenu(26, null, Resources.text(13), false);
		}
		break;

	    case 50:
		// Page up clamps at 0. Page down moves only if the next page starts inside the text: with
		// pageSize 5 and 12 lines it goes 0, 5, 10 and stops.
		if ((pageOffset -= pageSize) < 0) {
		    pageOffset = 0;
		}
		break;

	    case 52:
		changeLink(false);
		break;

	    case 54:
		changeLink(true);
		break;

	    case 56:
		if (pageSize >= 1 && pageOffset + pageSize < textLines.length) {
		    pageOffset += pageSize;
		}
		break;

	    default:
		break;
	    }
	    return;

	default:
	    break;
	}
    }

    /**
     * Builds the entry list as text ids in a 20-slot scratch array, then trims it. Continue (9)
     * appears only for progress 1 to 21, that is, started but not finished; the link entry (12)
     * only with gmgModesOn.
     */
    private static final void showMainMenu() {
	int numCodes = 0;

	final int[] valueCodes = new int[20];

	if (progress > 0 && progress < levelTable.length / 3) {
	    valueCodes[numCodes++] = 9;
	}
	valueCodes[numCodes++] = 10;
	valueCodes[numCodes++] = 16;
	valueCodes[numCodes++] = 15;
	valueCodes[numCodes++] = 17;

	if (gmgModesOn) {
	    valueCodes[numCodes++] = 12;
	}

	valueCodes[numCodes++] = 22;

	final int[] codes = new int[numCodes];
	System.arraycopy(valueCodes, 0, codes, 0, codes.length);

	final String[] names = new String[codes.length];
	for (int i = 0; i < codes.length; i++) {
	    names[i] = Resources.text(codes[i]);
	}

	showSelectMenu(3, Resources.text(38), codes, names);
    }

    /**
     * Entry 25 appears only while the stage is below 0, the value startLevel sets.
     */
    private static final void showLoseMenu() {
	int numCodes = 0;

	final int[] valueCodes = new int[20];

	valueCodes[numCodes++] = 9;
	if (Progress.stage < 0) {
	    valueCodes[numCodes++] = 25;
	}
	valueCodes[numCodes++] = 54;
	valueCodes[numCodes++] = 15;
	valueCodes[numCodes++] = 38;

	final int[] codes = new int[numCodes];
	System.arraycopy(valueCodes, 0, codes, 0, codes.length);

	final String[] names = new String[codes.length];
	for (int i = 0; i < codes.length; i++) {
	    names[i] = Resources.text(codes[i]);
	}

	showSelectMenu(2, null, codes, names);
    }

    /**
     * Past the table's end it shows the final menu 9, and type 3 groups are skipped recursively.
     * Level 0 resets score and unlocks, then the continue question and the one-time intro each
     * return early; progress changes only after the question, so answering it calls back with the
     * same level.
     */
    private static final void startLevel(final int nextLevel) {
	if (nextLevel >= levelTable.length / 3) {
	    showMenu(9, null, Resources.text(21), false);
	    return;
	}

	if (levelTable[nextLevel * 3] == 3) {
	    startLevel(nextLevel + 1);
	    return;
	}

	if (nextLevel == 0) {
	    Levels.score = 0;
	    unlockedLevel = 0;

	    for (int i = 0; i < Levels.unlocks.length; i++) {
		// Unlocks with requirement 0 start at 1 and the others at 0; the entries found for 9 and
		// 12 are set to 3.
		Levels.unlocks[i][2] = Levels.unlocks[i][1] == 0 ? 1 : 0;
	    }

	    Levels.unlocks[Levels.find(9)][2] = 3;
	    Levels.unlocks[Levels.find(12)][2] = 3;

	    saveRecords();
	}

	if (canContinue) {
	    showMenu(19, null, Resources.text(61), true);
	    return;
	}

	progress = nextLevel;

	if (nextLevel == 0 && !introDone) {
	    if (menu == null) {
		showMenu(20, Resources.text(16), Resources.text(40), false);
	    }
	    return;
	}

	Progress.stage = -1;

	final int index = nextLevel * 3;
	switch (levelTable[index]) {
	case 1:
	    Game.variant = levelTable[index + 1];
	    Game.level = levelTable[index + 2];
	    // Games go through state 14 first, so unlock notices and the chooser come before loading.
	    setState(14);
	    return;

	case 2:
	    Mode.type = levelTable[index + 1];
	    pushState((short) 13);
	    break;

	default:
	    break;
	}
    }

    /**
     * Sends a release for each held key, in buffer order up to the first empty slot, to the
     * current handler. It then clears the buffer and pending events and sets screenState to -1.
     */
    private static final void resetKeys() {
	for (int i = 0; i < keyBuffer.length && keyBuffer[i] != 0x7FFFFFFA; i++) {
	    instance.handleKey(0x7FFFFFFA, keyBuffer[i]);
	}

	screenState = -1;
	pendingKeyUp = 0x7FFFFFFA;
	pendingKeyDown = 0x7FFFFFFA;
	Util.fill(keyBuffer, 0x7FFFFFFA);
    }

    protected final synchronized void keyPressed(int keyCode) {
	keyCode = mapKey(keyCode);
	// A key already held is ignored; only a press that Util.replace stores in an empty slot of the
	// three becomes pending.
	if (!Util.contains(keyBuffer, keyCode)
		&& Util.replace(keyBuffer, keyCode, 0x7FFFFFFA) > -1) {
	    pendingKeyDown = keyCode;
	}
    }

    protected final synchronized void keyReleased(int keyCode) {
	keyCode = mapKey(keyCode);
	int idx;
	// Only keys recorded as held produce a release.
	if ((idx = Util.indexOf(keyBuffer, keyCode)) > -1) {
	    Util.remove(keyBuffer, idx, 0x7FFFFFFA);
	    pendingKeyUp = keyCode;
	}
    }

    /**
     * Draws only when the loop has asked for it, then marks the frame done; notifyAll always wakes
     * the loop's wait.
     */
    public final synchronized void paint(final Graphics g) {
	if (!repaintDone) {
	    g.translate(0, 0);
	    g.setClip(0, 0, 176, 208);

	    final int state = stateStack[0];
	    boolean drawMenu = true;

	    // clear background
	    clearScreen(g, true);

	    switch (state) {
	    case 1:
		clearScreen(g, false);
		g.drawImage(image, 176 - image.getWidth() >> 1,
			208 - image.getHeight() >> 1,
			Graphics.TOP | Graphics.LEFT);
		break;

	    case 2:
		// Loading bar at 20% from each side and 65% down: cap frames 33 and 35 with middle frame
		// 34 tiled between. The last tile is clipped so it stops at the right cap, and the percent
		// is centred at x 88, half of 176.
		final int left = Layout.percent(176, 20);
		final int top = Layout.percent(208, 65);
		final int width = 176 - left - left;

		Drawer.drawFrame(g, spriteSheet, 33, false, left, top);
		Drawer.drawFrame(g, spriteSheet, 35, false,
			176 - left - spriteSheet.frames[35].width, top);

		final int barStart = left + spriteSheet.frames[33].width;
		final int barWidth = width - spriteSheet.frames[33].width;
		for (int x = barStart; x < barStart + barWidth
			- spriteSheet.frames[35].width; x += spriteSheet.frames[34].width) {
		    Drawer.drawFrameClipped(g, spriteSheet, 34, false, x, top, x,
			    top, barStart + barWidth - x
				    - spriteSheet.frames[35].width, 208);
		}
		final String text = "" + stateStack[2] + "%";
		Drawer.drawText(g, 88 - (font.measure(text) >> 1), top
			+ (spriteSheet.frames[34].height - font.textHeight >> 1),
			text, font);
		break;

	    case 5:
		if (game != null) {
		    game.draw(g);
		}
		break;

	    case 7:
		// Draws the level-end menu 17, then the stats inside its current slide height centred
		// vertically. After a game there are score, bonus and total rows; after a mode (slot 1 is
		// 1) score and total only.
		if (menu.getItemId() == 17) {
		    menu.draw(g, pausedTime);

		    final int h = Menu.getSlideOffset();
		    final int y = 208 - h >> 1;
		    g.setClip(0, y, 176, h);
		    Drawer.setClip(0, y, 176, h);

		    String[] names;
		    String[] values;

		    if (stateStack[1] == 0) {
			names = new String[] {
				Resources.text(51),
				Resources.text(52),
				Resources.text(53)
			};
			values = new String[] {
				"" + Game.getScore(),
				stateStack[1] == 0 ? "" + Game.getBonus() : "0",
				"" + Levels.score
			};
		    } else {
			names = new String[] {
				Resources.text(51),
				Resources.text(53)
			};
			values = new String[] {
				"" + Game.getScore(),
				"" + Levels.score
			};
		    }

		    final int[] images = names.length == 3 ? new int[] {
			    10, 10, 61
		    } : new int[] {
			    10, 61
		    };

		    final int[] heights = new int[names.length];
		    int maxImgWidth = 0;

		    // Each row is as tall as the larger of its icon and the font. Values are right-aligned
		    // just before an icon column as wide as the widest icon.
		    for (int i = 0; i < heights.length; i++) {
			if (images[i] >= 0
				&& spriteSheet.frames[images[i]].height > font.textHeight) {
			    heights[i] = spriteSheet.frames[images[i]].height;
			} else {
			    heights[i] = font.textHeight;
			}

			if (spriteSheet.frames[images[i]].width > maxImgWidth) {
			    maxImgWidth = spriteSheet.frames[images[i]].width;
			}
		    }

		    final int x = Layout.percent(176, 15);
		    final int statsWidth = 176 - x - x;
		    int statsY = Layout.percent(208, 35);

		    for (int i = 0; i < names.length; i++) {
			Drawer.drawText(g, x, statsY
				+ (heights[i] - font.textHeight >> 1), names[i],
				font);

			if (images[i] >= 0) {
			    Drawer.drawFrame(g, spriteSheet, images[i], false,
				    x + statsWidth - maxImgWidth
					    + (maxImgWidth - spriteSheet.frames[images[i]].width >> 1),
				    statsY
					    + (heights[i] - spriteSheet.frames[images[i]].height >> 1));
			}

			Drawer.drawText(g, x + statsWidth - maxImgWidth
				- font.measure(values[i]) - 1, statsY
				+ (heights[i] - font.textHeight >> 1), values[i],
				font);
			statsY += heights[i] + 1;
		    }

		    g.setClip(0, 0, 176, 208);
		    Drawer.setClip(0, 0, 176, 208);
		    // the menu is already drawn below the stats
		    drawMenu = false;
		}
		break;

	    case 10:
		g.drawImage(image, 176 - image.getWidth() >> 1,
			208 - image.getHeight() >> 1,
			Graphics.TOP | Graphics.LEFT);
		break;

	    case 11:
		Levels.draw(g, elapsed);
		break;

	    case 13:
		Mode.draw(g);
		break;

	    case 350:
		clearScreen(g, true);
		// The title scrolls by time since entering the link screen. Arrow frame 80 is drawn at
		// both edges, the second mirrored. Frame 62 shows when not on the first page, frame 65
		// when more lines follow.
		Drawer.drawScrollingText(g, title, font,
			elapsed - stateTimes[0], 25, false, true,
			0, 0, 176, font.textHeight);
		if (image != null) {
		    g.drawImage(image, imageX, imageY, Graphics.TOP
			    | Graphics.LEFT);
		}
		Drawer.drawLines(g, textLines, textX, textY, textWidth,
			textHeight, font, pageOffset, true, null);
		Drawer.drawFrame(g, spriteSheet, 80, false, 0,
			208 - spriteSheet.frames[80].height >> 1);
		Drawer.drawFrame(g, spriteSheet, 80, true,
			176 - spriteSheet.frames[80].width,
			208 - spriteSheet.frames[80].height >> 1);

		if (hasMorePages) {
		    if (pageOffset != 0) {
			Drawer.drawFrame(g, spriteSheet, 62, false,
				rightButtonX, buttonY);
		    }

		    if (pageOffset + pageSize < textLines.length) {
			Drawer.drawFrame(g, spriteSheet, 65, false,
				leftButtonX, buttonY);
		    }
		}

		Drawer.drawText(g, 0, 208 - font.textHeight,
			Resources.text(2), font);
		Drawer.drawText(g, 176 - font.measure(Resources.text(5)),
			208 - font.textHeight, Resources.text(5), font);
		break;

	    default:
		break;
	    }

	    if (drawMenu && menu != null) {
		menu.draw(g, pausedTime);
	    }
	    repaintDone = true;
	}

	notifyAll();
    }

    private final int mapKey(int keyCode) {
	// Both soft keys are matched by absolute value, so either sign of the code maps to -6 or -7.
	if (Math.abs(keyCode) == Math.abs(-6)) {
	    return -6;
	}
	if (Math.abs(keyCode) == Math.abs(-7)) {
	    return -7;
	}
	if ((keyCode >= '0' && keyCode <= '9')
		|| keyCode == '#' || keyCode == '*') {
	    return keyCode;
	}

	// game actions are mapped to the digit keys 2, 4, 6, 8 and 5
	try {
	    // An unmatched game action returns the getGameAction result itself; if getGameAction
	    // throws, the original code is returned.
	    switch (keyCode = getGameAction(keyCode)) {
	    case UP:
		keyCode = 50;
		break;
	    case LEFT:
		keyCode = 52;
		break;
	    case RIGHT:
		keyCode = 54;
		break;
	    case DOWN:
		keyCode = 56;
		break;
	    case FIRE:
		keyCode = 53;
		break;
	    default:
		break;
	    }
	    return keyCode;
	} catch (final Throwable t) {
	    return keyCode;
	}
    }

    /**
     * <p>
     * Called each time the program is brought to the foreground; restarts
     * the sound.
     * </p>
     */
    protected final void showNotify() {
	SoundManager.restart();
    }

    /**
     * <p>
     * Called when the canvas is hidden. Stops the sound and opens the pause
     * menu during play.
     * </p>
     */
    protected final synchronized void hideNotify() {
	SoundManager.stop(false);

	switch (stateStack[0]) {
	case 5:
	case 13:
	    // During game or mode play the lose menu opens only if no menu is already up.
	    if (menu == null) {
		showLoseMenu();
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Called from outside; the loop ends at its next check and run then saves and exits.
     */
    static final void stop() {
	running = false;
    }

    static final boolean isRunning() {
	return running;
    }

    /**
     * Deletes the store and writes a fresh one holding one record, so run always reads the first
     * record. The write order must match the read order in run, and any failure is ignored.
     */
    private static final void saveRecords() {
	try {
	    RecordStore.deleteRecordStore("sd_14HFF24_xy8");
	} catch (final RecordStoreException rse) {
	}

	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore("sd_14HFF24_xy8", true,
		    RecordStore.AUTHMODE_PRIVATE, true);
	    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    final DataOutputStream daos = new DataOutputStream(baos);

	    daos.writeBoolean(SoundManager.isEnabled());
	    daos.writeInt(progress);
	    daos.writeInt(Levels.score);
	    daos.writeBoolean(canContinue);
	    daos.writeBoolean(introDone);
	    daos.writeInt(unlockedLevel);

	    for (int i = 0; i < Levels.unlocks.length; i++) {
		daos.writeInt(Levels.unlocks[i][2]);
	    }

	    final byte[] data = baos.toByteArray();

	    baos.close();

	    rs.addRecord(data, 0, data.length);
	} catch (final Exception exe) {
	} finally {
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (final RecordStoreException rsex) {
		}
	    }
	}
    }

    private static final void clearScreen(final Graphics g,
	    final boolean dark) {
	if (dark) {
	    // Dark clear is near-black; light clear is white.
	    g.setColor(1, 2, 4);
	} else {
	    g.setColor(255, 255, 255);
	}
	g.fillRect(0, 0, 176, 208);
    }

    /**
     * On a win with Progress.stage at Integer.MAX_VALUE it restarts the level at progress without
     * advancing. Otherwise progress rises, is saved, and the stats state 7 opens; a loss opens
     * retry menu 13 and plays sound 1.
     */
    private static void advanceOrRetry(final boolean fromMode) {
	final boolean advance = fromMode ? Mode.isWon() : Game.isWon();

	if (advance) {
	    if (Progress.stage == Integer.MAX_VALUE) {
		startLevel(progress);
		return;
	    }
	    progress++;
	    saveRecords();
	    setState(7);
	    // Set after setState, which does not touch slot 1; paint reads it to choose the stats
	    // rows.
	    stateStack[1] = fromMode ? 1 : 0;
	    return;
	}

	showMenu(13, Resources.text(20), Resources.text(26), true);
	SoundManager.play(1);
    }

    /**
     * Records the sub-state with its entry time. 53 selects mode 0 and goes straight to 56, which
     * starts the mode and gives input to the mode handler.
     */
    private static final void setSubState(final int state) {
	stateStack[1] = state;
	stateTimes[1] = elapsed;

	switch (state) {
	case 53:
	    Mode.select(0);
	    setSubState(56);
	    return;

	case 55:
	    return;

	case 56:
	    Mode.start(elapsed);
	    resetKeys();
	    screenState = 9;
	    break;

	default:
	    break;
	}
    }

    /**
     * Draws a centred panel at least as tall as frames 2, 5 and 12 together, or taller for the
     * wrapped text plus two lines. Text 23 goes along its bottom and the lines are centred
     * vertically.
     */
    public static final void showText(final Graphics g, final String text) {
	final int width = Layout.percent(176, 90);

	final String[] lines = font.wrap(text, width);

	// draw help panel
	int boxHeight = spriteSheetAlt.frames[2].height
		+ spriteSheetAlt.frames[5].height
		+ spriteSheetAlt.frames[12].height;
	final int neededHeight = (lines.length + 2) * font.textHeight + 4
		+ spriteSheetAlt.frames[12].height
		+ spriteSheetAlt.frames[5].height;
	if (boxHeight < neededHeight) {
	    boxHeight = neededHeight;
	}

	final int y = 208 - boxHeight >> 1;
	Levels.drawPanel(g, spriteSheetAlt, 0, y, 176, boxHeight);

	// draw help text
	Drawer.drawText(g, spriteSheetAlt.frames[6].width, y + boxHeight
		- spriteSheetAlt.frames[12].height - 2 - font.textHeight,
		Resources.text(23), font);

	final int textY = 208 - lines.length * font.textHeight
		- spriteSheetAlt.frames[12].height >> 1;

	Drawer.drawLines(g, lines, Layout.percent(176, 5), textY, width,
		boxHeight, font, 0, true, null);
    }

    /**
     * Pointer events are accepted and ignored.
     */
    protected final void pointerPressed(final int x, final int y) {
    }

    protected final void pointerDragged(final int x, final int y) {
    }

    protected final void pointerReleased(final int x, final int y) {
    }
}
