/*
 * Runs a four-lane arrow rhythm game on a MIDP canvas. One thread loops: it starts any requested
 * MIDI sound, then calls repaint and serviceRepaints, so paint draws a frame in every pass. paint
 * dispatches on state (splash load, logo fade, menus, game); the menus dispatch on menuState and
 * the game on scene (start sequence, play, transition, results). In play, the chart in a song file
 * is read into songBuffer, and notes enter the noteTable ring as songTime reaches their times. Key
 * presses are judged by their distance from each note's hit time, and the judgements drive score,
 * combo, the life gauge and finally a rank. Key callbacks only set flags that the next frame
 * consumes, and each screen loads the images[] slots it draws and nulls the ones it leaves, so a
 * slot is only valid on the screen that loaded it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Lifecycle around one GameCanvas. The constructor builds it, and startApp shows it, starting its
 * thread on the first call only. pauseApp and destroyApp stop the sound, and pauseApp also sends
 * the canvas back to the main menu.
 */
public class DDR extends MIDlet {

    private Display display;
    private GameCanvas canvas;
    /**
     * Guards the thread start, because startApp is called again after each pause and a second
     * start would run the canvas's game loop a second time.
     */
    private boolean firstStart = true;
    public String[] slotNames = new String[4];

    public void startApp() {
        if (firstStart) {
            firstStart = false;
            display.setCurrent(canvas);
            // The thread runs GameCanvas.run, which first checks blocked and may end the MIDlet
            // before any frame is drawn.
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
            // resumeGame has an empty body, so after a pause the canvas carries on with the main
            // menu that pauseApp selected.
            canvas.resumeGame();
        }
    }

    public DDR() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    /**
     * Does the same reset as GameCanvas.hideNotify. Keys are cleared, the player is stopped, and
     * state 2 with menuState 0 and stateEntered false makes the next frame rebuild the main menu.
     * reloadImages tells runMainMenu to load the menu images again. Images 0 to 3 and the
     * per-character images 18 to 20 are dropped, with a garbage collection requested between the
     * drops. Nothing changes once quitRequested is set, so the run loop can still end the MIDlet.
     */
    public void pauseApp() {
        canvas.keyFlags = 0;
        if (!canvas.quitRequested) {
            canvas.stopSound();
            canvas.prevState = canvas.state;
            canvas.state = 2;
            canvas.stateEntered = false;
            canvas.menuState = 0;
            canvas.reloadImages = true;
            canvas.images[0] = null;
            canvas.images[1] = null;
            System.gc();
            canvas.images[2] = null;
            canvas.images[3] = null;
            canvas.images[18] = null;
            canvas.images[19] = null;
            canvas.images[20] = null;
            System.gc();
        }
    }

    /**
     * Only the current sound is stopped here.
     */
    public void destroyApp(boolean unconditional) {
        canvas.stopSound();
    }

    /**
     * Holds all game state and does all drawing from paint. The thread's run loop makes paint run
     * once per pass, and key callbacks only set fields that the next paint reads, so the order in
     * a frame is: sound start, then paint, then any pacing sleep.
     */
    class GameCanvas extends Canvas implements Runnable, PlayerListener {

        /**
         * Two images, /r.png and /b.png, loaded when runGame finds this null and released again by
         * runMenu.
         */
        Image[] sprites;
        private boolean ready = false;
        private int paintTicks = 0;
        private long pauseTime = 0L;
        private long lastFrameTime = 0L;
        private long frameStart = 0L;
        private boolean firstPaint = true;
        private Graphics graphics;
        private int idleTicks = 0;
        private int screenWidth;
        private int screenHeight;
        private int flipCount = 0;
        private int frameNum = 0;
        private boolean reloadImages = false;
        /**
         * Images by resource number. loadImage(n) fills slot n, and slots 18 to 20 take a
         * characterId prefix. Screens null the slots they stop using, so check which screen loaded
         * a slot before drawing from it.
         */
        private Image[] images = new Image[21];
        private Image blinkImage;
        private Image[] hudImages = new Image[4];
        private int loadIndex = 0;
        private Font fontLarge = Font.getFont(Font.FACE_MONOSPACE,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        private Font fontSmall = Font.getFont(Font.FACE_MONOSPACE,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        private Font fontMedium = Font.getFont(Font.FACE_MONOSPACE,
                Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        private int smallLineHeight;
        private int mediumLineHeight;
        private Command[] commands = new Command[7];
        /**
         * Set by the fourth main-menu entry. The run loop then calls notifyDestroyed instead of
         * drawing, and pauseApp and hideNotify leave the state alone.
         */
        private boolean quitRequested = false;
        private boolean stopped = false;
        private boolean soundOff = false;
        private boolean titleDone = true;
        private boolean songLoaded = false;
        private boolean musicEnabled = true;
        private Player player;
        /**
         * currentSound is the sound index last started. pendingSound is a requested index waiting
         * for the run loop, with -1 for none.
         */
        private int currentSound = -1;
        private int pendingSound = -1;
        private int lastSound = -1;
        private String songTitle = "";
        private int titleWidth;
        private int songIndex = 0;
        private boolean showHints = true;
        private boolean musicOn = true;
        private boolean introDone = false;
        private boolean showScore;
        private long chartStart;
        private boolean songChosen = false;
        private int difficultyIdx = 0;
        private String errorText = "";
        private String debugText = "";
        private String statusText = "";
        private String infoText = "";
        private String versionText = "";
        private String traceText = "";
        private long nowTime;
        private long lastTickTime;
        private long elapsedTime;
        private int cursorPos = 0;
        /**
         * timingSamples and timingTotal collect up to 20 gaps between gameplay frames. resetGame
         * does not clear them, so the measurement only happens during the first play.
         */
        private int timingSamples;
        private int timingTotal;
        /**
         * Average gap between gameplay frames in ms, updated from the 11th sample on. runGame uses
         * it to stretch each frame towards 55 ms.
         */
        private int averageFrameDelay = 50;
        private boolean skipSleep = false;
        private int tickCounter = 0;
        private int chartPos = 0;
        private boolean scrollAllowed = true;
        private int scrollIdx = 0;
        private long[] timers = new long[8];
        private boolean playingGame = true;
        public String playerName = "";
        public int selectedOption = 0;
        private InputStream songStream;
        private boolean keysOpen = true;
        private boolean keyHeld = true;
        private boolean keyLocked = false;
        /**
         * Menu key bits set by keyPressed and cleared by the screen that consumes them; the bit
         * values are listed on keyPressed.
         */
        private int keyFlags;
        private int heldKey = -1;
        private int gameKey = -1;
        private boolean holdFlag = false;
        private boolean dirty = false;
        private int combo = 0;
        private boolean[] statusKeys = new boolean[]{false, false, false, false, false};
        /**
         * Gameplay keys currently down. Entries 0 to 3 are the LEFT, RIGHT, DOWN and UP game
         * actions, and 4 to 7 are the number keys 2, 4, 6 and 8. keyPressed sets them and
         * keyReleased clears them while scene is 0.
         */
        private boolean keyPressedFlags[] = new boolean[]{false, false, false, false, false, false, false, false};
        private boolean keyStates[] = new boolean[]{false, false, false, false, false, false, false, false};
        private int scrollOffset = 0;
        // each lane reacts to a direction key bit or a number key bit
        private int[] laneMasks = new int[]{16 + 32768, 256 + 8192, 4 + 4096, 64 + 16384};
        /**
         * Per-lane switches, all true here. A note in a lane whose entry is false is neither
         * counted by loadChart nor added by updateNotes.
         */
        private boolean[] laneEnabled = {true, true, true, true, true};
        private int chartTicks = 0;
        /**
         * Holds the start of the .asi song file. Bytes 1 to 30 are the title, bytes 31 and 32 the
         * arrow travel time, and byte 98 an extra header length; chart events start at 99 plus
         * that length. Each event is four bytes: a big-endian time in 10 ms units, a type (0 for a
         * note, 1 for the end) and a flags byte.
         */
        private byte[] songBuffer = new byte[4096];
        private int chartOffset;
        private byte[] chartBytes = new byte[11000];
        private byte[] noteBuffer = new byte[20000];
        /**
         * Each row is one live note, and the 200 slots are used as a ring. Column 0 is when the
         * arrow appears at the bottom, with -1 marking a free slot. Column 1 is when it should be
         * hit. Column 2 holds the lane in the low nibble, with 0x10 set once judged; free slots
         * hold 8. Column 3 is the hit-flash countdown and column 4 the time it was judged. Column
         * 5 is -1 for a tap and 0 for a hold. Columns 6 and 7 are the appear and hit times of the
         * hold's end. Column 8 counts frames without the key during a hold. Column 9 is the hold
         * state: 0 waiting, 1 held, 2 failed, 3 completed. All times are milliseconds on the
         * songTime clock.
         */
        private int[][] noteTable = new int[200][10];
        private int riseSpeed;
        private int riseTime;
        private int removeDelay;
        /**
         * Delays note appearance by calibration fifths of riseTime while keeping the hit time, so
         * arrows travel faster. With riseTime 2000 and calibration 1, notes appear 400 ms later,
         * riseSpeed becomes 12058624 / 1600 = 7536 and removeDelay becomes 33 * 1600 / 184 = 286.
         * It stays 0 in this class.
         */
        private int calibration = 0;
        private int offset;
        private boolean inited = false;
        private int stepCount;
        private int fadeTimer;
        private int songTime;
        private long songStartTime;
        private int lastSongTime;
        private int noteCount = 1;
        /**
         * Next noteTable slot to fill. It wraps from 199 to 0, and the slot is written whether or
         * not it is free.
         */
        private int noteWrite;
        /**
         * Chosen difficulty 0 to 2, copied from settings[1]. Chart notes whose difficulty bits are
         * above it are skipped, and resetGame lowers the starting life with it.
         */
        private int difficulty = 0;
        /**
         * True while updateNotes still has chart events to read. The end event clears it and
         * stamps songStartTime, which runGameplay uses to time the clear.
         */
        private boolean chartLoading;
        /**
         * keyMask is this frame's lane key bits from updateKeyMask. lastKeyMask is the previous
         * frame's, so checkHits can see which keys just went down.
         */
        private int keyMask;
        private int lastKeyMask;
        private int frameIndex = 0;
        /**
         * Top-level screen that paint dispatches on: 0 splash loading, 1 logo fade, 2 menus, 3
         * game.
         */
        private int state = 0;
        private int prevState = 0;
        private boolean advanceFrame;
        private int animTick = 0;
        private long frameTime;
        /**
         * Menu screen inside state 2: 0 main menu, 1 settings, 2 scrolling picture screen, 3 song
         * list.
         */
        private int menuState = 0;
        private boolean redrawAll = false;
        /**
         * False asks the current menu screen to run its one-time setup on its next frame; code
         * that switches screens clears it.
         */
        private boolean stateEntered = false;
        private boolean chartNeedsReload;
        private int helpPage = 0;
        private int cursorX = 0;
        private int chosenSong = 1;
        private int lastChoice = 0;
        private int difficultyLevel = 1;
        private int menuCursor = 0;
        private int subCursor = 0;
        /**
         * Used two ways. On the song list it is the top entry of the visible list. After a choice
         * it is the song number 0 to 2, which picks background image 18 + songNo and the song's
         * sound file.
         */
        private int songNo = 0;
        private int scratch = 0;
        private int revealedRows = 0;
        private int digit = 0;
        private int[][] digitRects;
        private boolean[] menuEnabled = new boolean[]{true, true, true, true};
        /**
         * judgeLabel is {judgement, frames left} for the judgement label; frames below 0 hide it.
         */
        private int[] judgeLabel = new int[2];
        /**
         * Per lane: {index into judgeSprites, frames left to show it, hold flag}. The hold flag is
         * 1 normally and 0 while a hold in that lane is held, which addScore reads to double
         * points.
         */
        private int[][] effects = new int[4][3];
        private int phase;
        private int judgeFlash;
        /**
         * Counts by judgement: 0 to 4 run from best to miss, 5 counts holds completed and 6 holds
         * failed. The results screen shows entries 0 to 5, and computeRank uses 0 to 4.
         */
        private int[] judgeCounts = new int[7];
        /**
         * Current combo and its best value in this play. drawHud shows the combo from 4, and the
         * results screen shows bestStreak.
         */
        private int streak;
        private int bestStreak;
        private boolean scoreDirty;
        private int multiplier = 1;
        /**
         * Points per judgement before the combo factor; only judgements 0 to 2 score.
         */
        private int[] scoreValues = new int[]{20000, 15000, 10000, 0, 0, 0};
        private int score;
        private int rank;
        private boolean scoreChanged;
        private int nextBonus;
        /**
         * Combo factor indexed by the streak after a hit; streaks of 13 or more use 17. A first
         * hit gets 5 and a fourth hit gets 6.
         */
        private int[] comboBonus = new int[]{1, 5, 5, 5, 6, 7, 8, 9, 10, 13, 13, 13, 17};
        private int clearLevel;
        /**
         * Life gauge. gauge[1] is life from 0 to 24, gauge[2] counts partial steps 0 to 3 toward
         * the next point, and gauge[0] is life scaled to 48.
         */
        private int[] gauge = new int[3];
        private boolean gaugeDirty;
        private int lastSceneState;
        private int lastCue;
        private boolean fullRedraw = true;
        /**
         * Outcome of a play: -1 while playing, 0 failed on empty life, 1 cleared, 3 cleared with
         * rank 0 to 2. runSongTransition picks its animation from it.
         */
        private int resultType;
        private boolean returnedToMenu = false;
        private boolean sceneInit = false;
        /**
         * Sub-screen of state 3 that runGame dispatches on: 4 start sequence, 0 play, 5 transition
         * after play, 2 results. 1 is set when leaving for the menu.
         */
        private int scene = 1;
        private int sceneTick;
        /**
         * Results-screen choice: 0 plays the same song again and -1 returns to the menu. It starts
         * at 0 and keeps its value between plays.
         */
        private int endChoice;
        private boolean hitFlag = false;
        private long timerBase = 0L;
        /**
         * Extra offsets per slideOffset mode, subtracted from the odd slide bars.
         */
        private int[] scrollPos = new int[]{120, 120, 0};
        private long sceneStart;
        private int sceneStep;
        /**
         * Vertical band where arrows show, copied from laneBounds by resetGame. drawNote and
         * drawHoldNote cut arrows to topLimit and bottomLimit - 15.
         */
        private int topLimit = 39;
        private int bottomLimit = 225;
        private int[] uiCodes = new int[]{13, 14, 22, -1, 11, 14, 0, 3, 8, 13, 6};
        /**
         * Two frames of the target arrows, {source x, source y, width, height, screen x, screen y}
         * in images[0]; frame 1 is shown in animation phase 3.
         */
        private int[][] targetRow = new int[][]{
                {0, 241, 164, 39, 9, 41},
                {0, 281, 164, 39, 9, 41}
        };
        /**
         * Per lane, eight source rectangles {source x, source y, width, height, screen x, y offset
         * from the note, image index}. Entries 0 to 4 are whole-arrow frames: 0 a rising tap, 1 a
         * waiting hold head, 2 and 3 the hit flash or held head, 4 a failed hold head. Entries 5
         * to 7 are small parts drawn over frames 0 and 1, as many as animationPhase returns.
         */
        private int[][][] noteLayout = new int[][][]{{{162, 281, 39, 39, 9, 1, 1}, {0, 248, 39, 39, 9, 1, 1}, {0, 239, 41, 41, 8, 0, 2}, {0, 280, 39, 39, 9, 1, 2}, {162, 280, 39, 39, 9, 1, 2}, {100, 290, 8, 6, 26, 16, 1}, {100, 299, 9, 6, 16, 16, 1}, {0, 290, 18, 30, 5, 4, 1}},
                {{202, 281, 39, 39, 51, 0, 1}, {40, 248, 39, 39, 51, 0, 1}, {41, 239, 40, 41, 50, -1, 2}, {41, 281, 39, 39, 51, 0, 2}, {202, 280, 39, 39, 51, 0, 2}, {109, 290, 6, 8, 16, 5, 1}, {109, 299, 6, 8, 16, 15, 1}, {19, 290, 30, 18, 4, 16, 1}},
                {{162, 242, 39, 39, 92, 0, 1}, {79, 248, 39, 39, 92, 0, 1}, {81, 239, 40, 41, 91, -1, 2}, {81, 281, 39, 39, 92, 0, 2}, {162, 239, 39, 39, 92, 0, 2}, {116, 290, 6, 8, 16, 26, 1}, {116, 299, 6, 8, 16, 16, 1}, {50, 290, 30, 18, 4, 5, 1}},
                {{201, 242, 39, 39, 133, 1, 1}, {118, 247, 39, 39, 133, 1, 1}, {121, 239, 41, 41, 132, 0, 2}, {121, 280, 39, 39, 133, 1, 2}, {201, 239, 39, 39, 133, 1, 2}, {123, 290, 8, 6, 5, 16, 1}, {123, 299, 8, 6, 15, 16, 1}, {81, 290, 18, 30, 16, 4, 1}}};
        /**
         * Hold body art per lane and hold state 0 to 2, as {source x, image index}; drawHoldNote
         * takes the width from the lane's head rectangle.
         */
        private int[][][] holdBodies = new int[][][]{
                {{0, 1}, {0, 2}, {162, 1}},
                {{41, 1}, {41, 2}, {202, 1}},
                {{81, 1}, {81, 2}, {162, 2}},
                {{121, 1}, {121, 2}, {201, 2}}
        };
        /**
         * Arrow band per settings[4] value, as {top, bottom}. Because drawNote cuts at bottom -
         * 15, value 0 shows 39 to 210, 1 shows 145 to 210, 2 shows 39 to 130, and 3 sets both
         * edges to 39.
         */
        private int[][] laneBounds = new int[][]{
                {39, 225},
                {39 + 106, 225},
                {39, 39 + 106},
                {39, 39}};
        /**
         * {source x, source y, width, height, screen x, screen y} in images[0]. Entries 0 to 4 are
         * the judgement labels. Entries 5 and 6 are the hold-complete and hold-failed effects,
         * which drawHud places at laneX instead of at the stored screen x.
         */
        private int[][] judgeSprites = new int[][]{
                {1, 107, 39, 16, 66, 92},
                {1, 124, 35, 16, 66, 92},
                {1, 141, 31, 16, 66, 92},
                {41, 107, 31, 16, 66, 92},
                {41 + 32, 107, 41, 16, 66, 92},
                {202, 246, 35, 16, 0, 88},
                {203, 262, 36, 13, 0, 288}};
        /**
         * Left edge of each lane's effect sprite.
         */
        private int[] laneX = new int[]{12, 12 + 42, 12 + 82, 12 + 123};
        /**
         * Source position in images[0] of each score digit 0 to 9; drawHud corrects the y by 15
         * when drawing.
         */
        private int[][] scoreDigitPos = new int[][]{{194, 276}, {203, 276}, {212, 276}, {221, 276}, {230, 276},
                {194, 290}, {203, 290}, {212, 290}, {221, 290}, {230, 290}};
        /**
         * Source rectangles {x, y, width, height} of single pictures that drawCenteredImage
         * centres in the 240 by 240 play area.
         */
        private int[][] iconRects = new int[][]{{0, 36, 113, 31}, {128, 0, 59, 30}, {128, 30, 59, 30},
                {1, 210, 57, 30}, {1, 179, 57, 30}};
        /**
         * Results labels, as {source x, source y, width, height, screen x, screen y} in images[4].
         */
        private int[][] labelRects = new int[][]{{0, 266, 83, 18, 10, 44}, {0, 284, 83, 18, 10, 67},
                {0, 302, 83, 18, 10, 90}, {83, 266, 83, 18, 10, 112}, {83, 284, 83, 18, 10, 135},
                {83, 302, 83, 18, 10, 158}, {65, 218, 37, 22, 136, 152}, {79, 100, 86, 17, 10, 183}};
        /**
         * Three digit fonts of {x, y, width, height}. Index 10 in each is the glyph drawn in place
         * of leading zeros and for a value of 0.
         */
        private int[][][] numberRects = new int[][][]{{{228, 288, 9, 14}, {165, 165, 9, 14}, {165, 180, 9, 14},
                {165, 195, 9, 14}, {170, 288, 9, 14}, {180, 288, 9, 14}, {190, 288, 9, 14}, {200, 288, 9, 14},
                {209, 288, 9, 14}, {219, 288, 9, 14}, {165, 149, 9, 14}},
                {{0, 242, 16, 24}, {16, 242, 16, 24}, {32, 242, 16, 24}, {48, 242, 16, 24}, {64, 242, 16, 24},
                        {80, 242, 16, 24}, {96, 242, 16, 24}, {112, 242, 16, 24}, {128, 242, 16, 24},
                        {144, 242, 16, 24}, {160, 242, 16, 24}},
                {{130, 217, 12, 17}, {141, 217, 11, 17}, {152, 217, 11, 17}, {163, 217, 11, 17},
                        {172, 303, 12, 17}, {184, 303, 11, 17}, {195, 303, 11, 17}, {206, 303, 11, 17},
                        {217, 303, 11, 17}, {228, 303, 12, 17}, {119, 217, 11, 17}}};
        /**
         * Results numbers, as {screen x, screen y, digit count, font index into numberRects, step
         * between digits}. Rows 0 to 5 show judgeCounts, 6 shows bestStreak and 7 the score.
         */
        private int[][] statRects = new int[][]{{99, 46, 3, 0, 10}, {99, 70, 3, 0, 10}, {99, 93, 3, 0, 10},
                {99, 115, 3, 0, 10}, {99, 137, 3, 0, 10}, {99, 161, 3, 0, 10}, {182, 151, 3, 1, 17},
                {108, 183, 9, 2, 14}};
        /**
         * Screen x offset and source rectangle of each rank picture 0 to 6 on the results screen.
         */
        private int[] rankOffsets = new int[]{1, 2, 11, 11, 11, 11, 11};
        private int[][] rankRects = new int[][]{{0, 100, 79, 47}, {0, 147, 76, 47}, {176, 100, 64, 47},
                {176, 147, 64, 47}, {176, 194, 64, 47}, {176, 241, 64, 47}, {0, 194, 64, 47}};
        private int[][] menuLayout = new int[][]{{6, 0, 12, 4, 48, 18, 19, 0, 17, 19},
                {12, 20, 18, 8, 2, 48, 11, 8, 18, 19}, {14, 15, 19, 8, 14, 13}};
        private int[] buttonCodes = new int[]{13, 14, 22, -1, 11, 14, 0, 3, 8, 13, 6};
        private int[] backupCodes = new int[]{13, 14, 22, -1, 11, 14, 0, 3, 8, 13, 6};
        private String[][] localText = null;
        private String[][] bundleText = null;
        private int[][] helpLayout = new int[][]{{0, 15, 15, 4, 0, 17, 0, 13, 2, 4}, {21, 8, 1, 17, 0, 19, 8, 14, 13},
                {21, 14, 11, 20, 12, 4}, {1, 0, 2, 10}};
        private int[][] iconLayout = new int[][]{{21, 8, 18, 8, 1, 11, 4}, {7, 8, 3, 3, 4, 13}, {18, 20, 3, 3, 4, 13},
                {18, 19, 4, 0, 11, 19, 7}};
        private int[][] shadowLayout = new int[][]{{14, 13}, {14, 5, 5}};
        private int[][] bannerLayout = new int[][]{{27, 26, 26, 46}, {34, 26, 46}, {32, 26, 46}, {30, 26, 46},
                {28, 26, 46}, {26, 46}};
        private int[][] altLayout = new int[][]{{12, 14, 3, 4, -1, 18, 4, 11, 4, 2, 19}, {11, 8, 6, 7, 19},
                {18, 19, 0, 13, 3, 0, 17, 3}, {7, 4, 0, 21, 24}};
        private int[] speedTable = new int[]{140, 160, 180, 200};
        private int[][] glyphRects = new int[][]{{1, 0, 10, 8}, {13, 0, 11, 8}, {26, 0, 10, 8}, {38, 0, 11, 8},
                {51, 0, 10, 8}, {63, 0, 11, 8}, {76, 0, 10, 8}, {88, 0, 11, 8}, {101, 0, 3, 8}, {105, 0, 11, 8},
                {117, 0, 11, 8}, {1, 8, 11, 8}, {13, 8, 11, 8}, {26, 8, 11, 8}, {39, 8, 10, 8}, {51, 8, 11, 8},
                {64, 8, 10, 8}, {76, 8, 11, 8}, {89, 8, 11, 8}, {102, 8, 11, 8}, {115, 8, 10, 8}, {1, 16, 10, 8},
                {13, 16, 11, 8}, {26, 16, 10, 8}, {38, 16, 11, 8}, {51, 16, 10, 8}, {109, 24, 11, 8},
                {2, 24, 5, 8}, {9, 24, 11, 8}, {22, 24, 10, 8}, {34, 24, 11, 8}, {47, 24, 10, 8}, {59, 24, 11, 8},
                {72, 24, 11, 8}, {84, 24, 11, 8}, {97, 24, 10, 8}, {12, 32, 5, 7}, {23, 32, 4, 7}, {32, 32, 5, 7},
                {42, 32, 5, 7}, {52, 32, 5, 7}, {62, 32, 5, 7}, {73, 32, 5, 7}, {83, 32, 5, 7}, {93, 32, 5, 7},
                {103, 32, 5, 7}, {113, 32, 7, 7}, {121, 24, 7, 8}, {124, 16, 6, 8}};
        private boolean creditsShown = false;
        /**
         * Only three entries are read: 1 is the difficulty, 4 the arrow band index into
         * laneBounds, and 9 gates loadSong. Entries 1 and 4 go through the record store.
         */
        private int[] settings = new int[14];
        private String[] creditLines = new String[]{"Sampleworks Studio East", " STAFF", "", "", "Director ", "  Alex K", "  Robin", "", "", "Design ", "  Robin", "", "", "Programme", "  Sam Rowe", "  Jordan Park", "", "", "Music", "  Casey Moss", "", "", "Art Design", "  Taylor Reed", "", "", "Special Thanks", "  morgan", "  Jamie Hale", "  Drew Lane", "  Avery Stone", "", "", "", "(C)2005 SAMPLEWORKS", "(C)Sampleworks Studio East", ""};
        private String[] labelStrings = new String[]{"***  \u6360\u6023\u50c4\u5114\u4e55  ***", " ", "\u6360\u6023\u5075\u5e50\u6515\u505f\u5091\u505f\u5068\u4e05", "\u6360\u6023\u5071\u5052\u509e\u5a10\u5aec\u5071", "\u5d5e\u6419\u5e5a\u5cf4\u505f\u5070\u58d3\u505d\u5044\u4e05", " ", "\u5bdb\u6395\u50c9\u4e55\u4e17\u4ff7\u4ff2"};
        private int characterId = 1;
        private Image overlayImage = null;
        private int fadeLevel = 0;
        private int fadeStep = 0;
        private byte bgVariant = 0;
        private boolean softKeyPressed;
        private boolean backPressed;
        /**
         * Set in the constructor when the Media-Price property is missing or empty, or when
         * MIDlet-Vendor differs from the value checked there. run then ends the MIDlet before the
         * first frame.
         */
        boolean blocked = false;
        private int canvasHeight;
        private final DDR owner;

        public GameCanvas(DDR midlet) {
            // owner is the enclosing DDR, the same object that DDR's constructor passes as midlet.
            owner = DDR.this;
            try {
                // Any exception while reading the properties is ignored and leaves blocked as it
                // was already set.
                if (midlet.getAppProperty("Media-Price") == null
                        || midlet.getAppProperty("Media-Price").equals("")) {
                    blocked = true;
                }
                if (midlet.getAppProperty("MIDlet-Vendor") == null
                        || !midlet.getAppProperty("MIDlet-Vendor").equals("SAMPLEWORKS")) {
                    blocked = true;
                }
            } catch (Exception e) {
            }
            // canvasHeight is taken before switching to full-screen mode, and screenWidth and
            // screenHeight after it; the drawing code uses the latter pair.
            canvasHeight = getHeight();
            this.setFullScreenMode(true);
            screenWidth = getWidth();
            screenHeight = getHeight();
            // Makes the first paint capture its Graphics and run the one-time setup.
            firstPaint = true;
        }

        /**
         * Slots below 18 load only when empty, while 18 to 20 always reload because their file
         * depends on the current characterId. Number 5 becomes /05.png, 12 becomes /12.png, and 19
         * with characterId 3 becomes /319.png. A failed load is ignored and the slot keeps what it
         * held.
         */
        public void loadImage(int no) {
            if ((images[no] == null) || (no >= 18)) {
                try {
                    // images 18 to 20 exist once per character
                    boolean perCharacter = false;
                    switch (no) {
                        case 18:
                        case 19:
                        case 20:
                            perCharacter = true;
                            break;
                        default:
                            break;
                    }
                    String name = no < 10 ? "0" + no : no + "";
                    if (perCharacter) {
                        name = characterId + name;
                    }
                    String path = "/" + name + ".png";
                    images[no] = Image.createImage(path);
                } catch (Exception e) {
                }
            }
        }

        public void resumeGame() {
        }

        public void markPauseTime() {
            pauseTime = System.currentTimeMillis();
        }

        /**
         * Called by the platform when the canvas leaves the screen, and by keyPressed together
         * with showNotify as the back action. It does the same reset as pauseApp with one
         * collection at the end, so the next frame rebuilds the main menu.
         */
        public void hideNotify() {
            keyFlags = 0;
            if (!quitRequested) {
                stopSound();
                prevState = state;
                state = 2;
                stateEntered = false;
                menuState = 0;
                reloadImages = true;
                this.images[0] = null;
                this.images[1] = null;
                this.images[2] = null;
                this.images[3] = null;
                images[18] = null;
                images[19] = null;
                images[20] = null;
                System.gc();
            }
        }

        /**
         * Line heights with 4 pixels of spacing, set once on the first paint.
         */
        public void updateFontHeights() {
            smallLineHeight = fontSmall.getHeight() + 4;
            mediumLineHeight = fontMedium.getHeight() + 4;
        }

        /**
         * Runs for a single frame: it loads logo images 11 to 14 and hands over to the fade in
         * state 1. Starting fadeLevel at -70 makes drawFadeIn load its first overlay on its first
         * frame.
         */
        private void runSplash() {
            frameNum++;
            loadImage(11);
            loadImage(12);
            loadImage(13);
            loadImage(14);
            prevState = state;
            state = 1;
            fadeLevel = -70;
        }

        /**
         * Reads song file songNo of the current characterId into songBuffer, then takes its title
         * and width. settings[9] is not written in this class, so the load always happens.
         */
        public void loadSong(int song) {
            songTitle = "";
            if (settings[9] == 0) {
                loadSongData(song);
                songTitle = readSongTitle();
                titleWidth = fontSmall.stringWidth(songTitle);
            }
        }

        /**
         * The title is the 30 bytes after the first, decoded with the platform's default encoding
         * and trimmed.
         */
        public String readSongTitle() {
            try {
                return (new String(songBuffer, 1, 30)).trim();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Fills a 320 by 320 white square, larger than the 240-pixel layout, and leaves the clip
         * set to that square.
         */
        public void clearScreen() {
            graphics.setClip(0, 0, 320, 320);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 320, 320);
        }

        /**
         * fadeLevel rises by one per frame from -70, and the run loop spaces these frames 40 ms
         * apart. Levels -70 to -35 show /1.png, -34 to 0 show /0.png, 1 and 2 show plain white, 3
         * to 8 image 11, 9 to 12 image 12, 13 to 20 image 13, and 21 to 35 image 14. At 36 nothing
         * is drawn and the menu takes over, so the sequence is 106 drawn frames, about 4.2
         * seconds.
         */
        public void drawFadeIn() {
            if (fadeLevel <= -35) {
                // Each overlay is loaded on the first level of its range and kept in overlayImage
                // until the next range replaces or drops it.
                if (fadeLevel == -70) {
                    try {
                        overlayImage = Image.createImage("/1.png");
                    } catch (IOException e) {
                    }
                }
                fadeStep = -3;
            } else if (fadeLevel <= 0) {
                if (fadeLevel == -34) {
                    overlayImage = null;
                    try {
                        overlayImage = Image.createImage("/0.png");
                    } catch (IOException e) {
                    }
                }
                fadeStep = -2;
            } else if (fadeLevel <= 2) {
                overlayImage = null;
                fadeStep = -1;
            } else if (fadeLevel <= 8) {
                fadeStep = 0;
            } else if (fadeLevel <= 12) {
                fadeStep = 1;
            } else if (fadeLevel <= 20) {
                fadeStep = 2;
            } else if (fadeLevel <= 35) {
                fadeStep = 3;
            } else {
                // Past level 35 the logos and any game images are freed, menu images 4 to 10 are
                // loaded, and state 2 starts on the main menu.
                prevState = state;
                state = 2;
                stateEntered = false;
                menuState = 0;
                this.images[11] = null;
                this.images[12] = null;
                this.images[13] = null;
                this.images[14] = null;
                images[0] = null;
                images[1] = null;
                images[2] = null;
                images[3] = null;
                images[18] = null;
                images[19] = null;
                images[20] = null;
                loadImage(5);
                loadImage(6);
                loadImage(7);
                loadImage(8);
                loadImage(9);
                loadImage(10);
                loadImage(4);
            }
            if (fadeLevel <= 35) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 320, 320);
                // Steps 0 to 3 draw image 11 + fadeStep centred on the screen; negative steps draw
                // the overlay if one is loaded.
                if (fadeStep >= 0) {
                    switch (fadeStep) {
                        case 0:
                            graphics.drawImage(this.images[11], (this.screenWidth - this.images[11].getWidth()) >> 1, (this.screenHeight - this.images[11].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            graphics.drawImage(this.images[12], (this.screenWidth - this.images[12].getWidth()) >> 1, (this.screenHeight - this.images[12].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            graphics.drawImage(this.images[13], (this.screenWidth - this.images[13].getWidth()) >> 1, (this.screenHeight - this.images[13].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            graphics.drawImage(this.images[14], (this.screenWidth - this.images[14].getWidth()) >> 1, (this.screenHeight - this.images[14].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                } else if (overlayImage != null) {
                    graphics.drawImage(overlayImage, (this.screenWidth - overlayImage.getWidth()) >> 1, (this.screenHeight - overlayImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            fadeLevel++;
        }

        /**
         * One menu frame. It drops the gameplay sprites, stamps frameTime, advances animTick
         * through 0 to 103 for blinking, and runs the screen chosen by menuState. A garbage
         * collection is requested at the end of every menu frame.
         */
        public void runMenu() {
            if (sprites != null) {
                sprites[0] = null;
                sprites[1] = null;
                sprites = null;
            }
            frameTime = System.currentTimeMillis();
            redrawAll = false;
            if (++animTick > 103) {
                animTick = 0;
            }
            switch (menuState) {
                case 0:
                    runMainMenu();
                    break;
                case 1:
                    drawSettings();
                    break;
                case 2:
                    drawScrollScreen();
                    break;
                case 3:
                    drawSongList();
                    break;
                default:
                    break;
            }
            System.gc();
        }

        /**
         * Main menu with a cursor over four entries: 0 the song list, 1 settings, 2 the scrolling
         * picture screen, 3 quit. Each direction bit is cleared as it is used, so one press moves
         * the cursor once.
         */
        public void runMainMenu() {
            if (!stateEntered) {
                menuCursor = 0;
                subCursor = 4;
                this.songIndex = 0;
                stepCount = 0;
                stateEntered = true;
                this.inited = false;
                // reloadImages is set by pauseApp and hideNotify. loadImage skips slots that are
                // still filled, so only the missing images are loaded.
                if (reloadImages) {
                    reloadImages = false;
                    loadImage(5);
                    loadImage(6);
                    loadImage(7);
                    loadImage(8);
                    loadImage(9);
                    loadImage(4);
                    loadImage(10);
                }
                clearScreen();
            }
            // the four entries form a 2x2 grid
            if ((keyFlags & 8192) != 0) {
                keyFlags &= ~8192;
                // Down and up add or subtract 2, moving between the two rows: 0 and 2 swap, and so
                // do 1 and 3.
                menuCursor = (menuCursor + 2) % 4;
            } else if ((keyFlags & 4096) != 0) {
                keyFlags &= ~4096;
                menuCursor = (4 + menuCursor - 2) % 4;
            } else if ((keyFlags & 32768) != 0) {
                keyFlags &= ~32768;
                // Left and right both swap the two entries of the current row, 0 with 1 and 2 with
                // 3. For example, left on 2 gives 2 + (1 % 2) = 3.
                if (menuCursor == 0 || menuCursor == 1) {
                    menuCursor = (2 + menuCursor - 1) % 2;
                } else {
                    menuCursor = 2 + (menuCursor - 1) % 2;
                }
            } else if ((keyFlags & 16384) != 0) {
                keyFlags &= ~16384;
                if (menuCursor == 0 || menuCursor == 1) {
                    menuCursor = (menuCursor + 1) % 2;
                } else {
                    menuCursor = 2 + (menuCursor + 1) % 2;
                }
            } else if ((keyFlags & 1024) != 0 || softKeyPressed) {
                // Select, or the soft key seen in this frame, acts on the entry. All of keyFlags
                // is cleared so that no bit carries into the next screen.
                keyFlags &= ~1024;
                keyFlags = 0;
                if (menuCursor == 1) {
                    stateEntered = false;
                    menuState = 1;
                } else if (menuCursor == 2) {
                    // The scroll screen has no setup step, so stateEntered is left alone and only
                    // the scroll position is reset.
                    menuState = 2;
                    scrollOffset = 0;
                } else if (menuCursor == 0) {
                    stateEntered = false;
                    menuState = 3;
                    stateEntered = false;
                    redrawAll = true;
                    this.sceneInit = false;
                    // Menu images 4 to 10 are freed before drawSongList loads images 15 to 17.
                    this.images[5] = null;
                    this.images[6] = null;
                    this.images[7] = null;
                    this.images[8] = null;
                    this.images[9] = null;
                    this.images[10] = null;
                    this.images[4] = null;
                } else {
                    // Stops the menu drawing below and makes the run loop end the MIDlet.
                    quitRequested = true;
                }
            }
            if (!quitRequested) {
                drawMenuFrame();
            }
        }

        /**
         * Draws the settings screen from images 4, 8 and 9. Rows are 0 the arrow band settings[4],
         * 1 the difficulty settings[1], 2 music, and 3 exit. The selected row's label comes from
         * images[8] and the others from images[9], and the selected row's value uses blinkImage.
         * Input for this screen is handled directly in keyPressed, not through keyFlags.
         */
        public void drawSettings() {
            if (!stateEntered) {
                this.menuCursor = 0;
                stateEntered = true;
            }
            drawSettingsBackground();
            graphics.setClip(30, 15, 76, 19);
            graphics.drawImage(this.images[4], -49, -103, Graphics.TOP | Graphics.LEFT);
            // animTick / 8 % 2 is 0 for ticks 0 to 7 and 1 for 8 to 15, so the selected value
            // switches image every 8 frames.
            if (this.animTick / 8 % 2 == 0) {
                this.blinkImage = this.images[8];
            } else {
                this.blinkImage = this.images[9];
            }
            if (menuCursor == 0) {
                graphics.setClip(36, 54, 32, 16);
                graphics.drawImage(this.images[8], -92, 54, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(68, 54, 32, 16);
                graphics.drawImage(images[8], 68, 38, Graphics.TOP | Graphics.LEFT);
                // One drawing per band value 0 to 2, with the default case used for 3.
                switch (settings[4]) {
                    case 0:
                        graphics.setClip(156, 54, 32, 16);
                        graphics.drawImage(blinkImage, 124, 38, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        graphics.setClip(156, 54, 32, 16);
                        graphics.drawImage(blinkImage, 60, 38, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(188, 54, 32, 16);
                        graphics.drawImage(blinkImage, 188, 22, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        graphics.setClip(156, 54, 32, 16);
                        graphics.drawImage(blinkImage, 60, 38, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(188, 54, 16, 16);
                        graphics.drawImage(blinkImage, 76, 54, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(204, 54, 16, 16);
                        graphics.drawImage(blinkImage, 76, 38, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        graphics.setClip(156, 54, 32, 16);
                        graphics.drawImage(blinkImage, 92, 38, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            } else {
                graphics.setClip(36, 54, 32, 16);
                graphics.drawImage(this.images[9], -92, 54, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(68, 54, 32, 16);
                graphics.drawImage(images[9], 68, 38, Graphics.TOP | Graphics.LEFT);
                switch (settings[4]) {
                    case 0:
                        graphics.setClip(156, 54, 32, 16);
                        graphics.drawImage(images[9], 124, 38, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        graphics.setClip(156, 54, 32, 16);
                        graphics.drawImage(images[9], 60, 38, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(188, 54, 32, 16);
                        graphics.drawImage(images[9], 188, 22, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        graphics.setClip(156, 54, 32, 16);
                        graphics.drawImage(images[9], 60, 38, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(188, 54, 16, 16);
                        graphics.drawImage(images[9], 76, 54, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(204, 54, 16, 16);
                        graphics.drawImage(images[9], 76, 38, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        graphics.setClip(156, 54, 32, 16);
                        graphics.drawImage(images[9], 92, 38, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
            if (menuCursor == 1) {
                graphics.setClip(36, 94, 32, 16);
                graphics.drawImage(this.images[8], 4, 62, Graphics.TOP | Graphics.LEFT);
                switch (settings[1]) {
                    case 0:
                        graphics.setClip(156, 94, 32, 16);
                        graphics.drawImage(blinkImage, 92, 62, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        graphics.setClip(156, 94, 32, 16);
                        graphics.drawImage(blinkImage, 124, 78, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        graphics.setClip(156, 94, 16, 16);
                        graphics.drawImage(blinkImage, 60, 62, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(172, 94, 16, 16);
                        graphics.drawImage(blinkImage, 140, 62, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            } else {
                graphics.setClip(36, 94, 32, 16);
                graphics.drawImage(this.images[9], 4, 62, Graphics.TOP | Graphics.LEFT);
                switch (settings[1]) {
                    case 0:
                        graphics.setClip(156, 94, 32, 16);
                        graphics.drawImage(images[9], 92, 62, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        graphics.setClip(156, 94, 32, 16);
                        graphics.drawImage(images[9], 124, 78, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        graphics.setClip(156, 94, 16, 16);
                        graphics.drawImage(images[9], 60, 62, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(172, 94, 16, 16);
                        graphics.drawImage(images[9], 140, 62, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
            if (menuCursor == 2) {
                graphics.setClip(36, 134, 32, 16);
                graphics.drawImage(this.images[8], -76, 102, Graphics.TOP | Graphics.LEFT);
                if (musicOn) {
                    graphics.setClip(156, 134, 16, 16);
                    graphics.drawImage(blinkImage, 156, 134, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(156, 134, 16, 16);
                    graphics.drawImage(blinkImage, 12, 118, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.setClip(36, 134, 32, 16);
                graphics.drawImage(this.images[9], -76, 102, Graphics.TOP | Graphics.LEFT);
                if (musicOn) {
                    graphics.setClip(156, 134, 16, 16);
                    graphics.drawImage(images[9], 156, 134, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(156, 134, 16, 16);
                    graphics.drawImage(images[9], 12, 118, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (menuCursor == 3) {
                graphics.setClip(36, 174, 32, 16);
                graphics.drawImage(this.images[8], -108, 142, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(36, 174, 32, 16);
                graphics.drawImage(this.images[9], -108, 142, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Shows the tall picture in images[10] shifted up by scrollOffset, then redraws the
         * picture's rows 295 to 319 over the bottom 25 pixels as a fixed footer.
         */
        public void drawScrollScreen() {
            graphics.setClip(0, 0, 320, 320);
            graphics.drawImage(images[10], 0, -scrollOffset, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, screenHeight - 25, screenWidth, 25);
            graphics.drawImage(images[10], 0, (screenHeight - 25) - 295, 0);
            // Right and left switch between /10.png and /24.png and restart from the top. Down
            // scrolls forward 10 pixels per frame while its bit stays set, until the image's bottom
            // meets the bottom of the screen, and up scrolls back the same way to 0; keyReleased
            // clears the bits on this screen.
            if (bgVariant == 0 && (keyFlags & 16384) != 0) {
                try {
                    images[10] = Image.createImage("/24.png");
                } catch (IOException e) {
                }
                bgVariant = 1;
                scrollOffset = 0;
            } else if (bgVariant == 1 && (keyFlags & 32768) != 0) {
                try {
                    images[10] = Image.createImage("/10.png");
                } catch (IOException e) {
                }
                bgVariant = 0;
                scrollOffset = 0;
            } else if ((keyFlags & 8192) != 0) {
                // With a 600-pixel picture on a 320-pixel screen, the offset stops at 280, which
                // takes 28 frames of holding down.
                scrollOffset += 10;
                if (scrollOffset > images[10].getHeight() - screenHeight) {
                    scrollOffset = images[10].getHeight() - screenHeight;
                }
            } else if ((keyFlags & 4096) != 0) {
                scrollOffset -= 10;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            } else if (backPressed) {
                // Back restores /10.png, so the next visit starts on the first picture, and
                // returns to the main menu.
                images[10] = null;
                try {
                    images[10] = Image.createImage("/10.png");
                } catch (Exception e) {
                }
                keyFlags = 0;
                stateEntered = false;
                menuState = 0;
                bgVariant = 0;
            }
        }

        /**
         * Song list screen. It moves the list, turns a choice into a character and a song, loads
         * that song and starts the game at scene 4; until then it draws five visible entries from
         * images 15 to 17.
         */
        public void drawSongList() {
            if (!stateEntered) {
                loadImage(15);
                loadImage(16);
                loadImage(17);
                stateEntered = true;
                songChosen = false;
                // Here songNo is the top of the visible list of 11 entries. Row 2 is
                // highlighted, so entry 4 is highlighted first.
                songNo = 2;
            }
            // Down moves the list by one, wrapping from 10 to 0, and up wraps from 0 to 10.
            if ((keyFlags & 8192) != 0) {
                keyFlags &= ~8192;
                songNo++;
                if (11 <= songNo) {
                    songNo = 0;
                }
            } else if ((keyFlags & 4096) != 0) {
                keyFlags &= ~4096;
                songNo--;
                if (songNo < 0) {
                    songNo = 10;
                }
            } else if ((keyFlags & 1024) != 0 || softKeyPressed) {
                // the highlighted row is two below the list position
                songNo += 2;
                // With the list at 9, entry 11 % 11 = 0 is chosen.
                songNo = songNo % 11;
                // The highlighted entry becomes a character and a song. Entries 0 to 2 are
                // character 1 with songs 0 to 2, and 3 and 4 are character 2 with songs 0 and 2.
                // Entries 5 to 7 are character 3 and 8 to 10 are character 4. From here on,
                // songNo holds the song number 0 to 2.
                switch (songNo) {
                    case 0:
                        characterId = 1;
                        songNo = 0;
                        break;
                    case 1:
                        characterId = 1;
                        songNo = 1;
                        break;
                    case 2:
                        characterId = 1;
                        songNo = 2;
                        break;
                    case 3:
                        characterId = 2;
                        songNo = 0;
                        break;
                    case 4:
                        characterId = 2;
                        songNo = 2;
                        break;
                    case 5:
                        characterId = 3;
                        songNo = 0;
                        break;
                    case 6:
                        characterId = 3;
                        songNo = 1;
                        break;
                    case 7:
                        characterId = 3;
                        songNo = 2;
                        break;
                    case 8:
                        characterId = 4;
                        songNo = 0;
                        break;
                    case 9:
                        characterId = 4;
                        songNo = 1;
                        break;
                    case 10:
                        characterId = 4;
                        songNo = 2;
                        break;
                    default:
                        break;
                }
                // Keys are cleared and the list images are freed before the song file is read.
                keyFlags = 0;
                songChosen = true;
                images[15] = null;
                images[17] = null;
                images[16] = null;
                // songNo is 0 to 2 here, so this reads song songNo of the chosen character.
                if (songNo == 0) {
                    loadSong(0);
                } else if (songNo == 1) {
                    loadSong(1);
                } else {
                    loadSong(2);
                }
                // State 3 with scene 4 starts the start sequence on the next frame, and sceneInit
                // false makes it load its images and reset the score.
                prevState = state;
                state = 3;
                redrawAll = true;
                sceneInit = false;
                scene = 4;
            }
            if (!songChosen) {
                graphics.setClip(0, 0, 320, 320);
                graphics.drawImage(images[15], 0, 0, Graphics.TOP | Graphics.LEFT);
                // Below the list image, the rest of the screen is filled with coloured bands and
                // tick marks placed from the screen size.
                graphics.setColor(98, 133, 21);
                graphics.fillRect(0, images[15].getHeight(), screenWidth, 320);
                graphics.setColor(30, 53, 1);
                graphics.fillRect(0, screenHeight - 32, screenWidth, 8);
                graphics.setColor(147, 193, 51);
                graphics.fillRect(0, screenHeight - 24, screenWidth, 24);
                graphics.setColor(243, 248, 150);
                graphics.fillRect(0, screenHeight - 24, screenWidth, 1);
                graphics.fillRect(0, screenHeight - 8, screenWidth, 1);
                graphics.fillRect(0, screenHeight - 1, screenWidth, 1);
                graphics.fillRect(screenWidth / 3, screenHeight - 8, 1, 8);
                graphics.fillRect(screenWidth / 3 + (screenWidth >> 2), screenHeight - 8, 1, 8);
                graphics.fillRect(screenWidth - (screenWidth >> 2), screenHeight - 8, 1, 8);
                graphics.fillRect(screenWidth - screenWidth / 12, screenHeight - 8, 1, 8);
                // Five rows centred on row 2. indent is the distance from row 2, so rows 0 and 4
                // start 32 pixels right of row 2. Each entry is a 17-pixel strip in the list
                // image, and entry (songNo + row) % 11 is brought into the row's clip by shifting
                // the image up by entry * 17. With songNo 2, row 2 shows entry 4 from images[17],
                // the highlighted strip.
                for (int row = 0; row < 5; ++row) {
                    int indent = row - 2 < 0 ? -(row - 2) : row - 2;
                    int rowX = 58 + 16 * indent;
                    int rowY = 58 + 28 * row;
                    int entry = (songNo + row) % 11;
                    graphics.setClip(rowX, rowY + 3, 199, 17);
                    graphics.drawImage(images[row == 2 ? 17 : 16], rowX, rowY - entry * 17 + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        /**
         * Reads the file "<characterId>s<songNo>.asi" into songBuffer with one read call of up to
         * 4096 bytes. Any Throwable, including one caused by a missing resource, makes it return
         * false; loadSong ignores the result.
         */
        public boolean loadSongData(int songNo) {
            try {
                songStream = new DataInputStream(
                        getClass().getResourceAsStream(characterId + "s" + songNo + ".asi"));
                songStream.read(songBuffer);
                songStream.close();
                return true;
            } catch (Throwable ex) {
                return false;
            }
        }

        /**
         * Prepares a play inside one frame of runGameplay's setup. It decodes the header timings
         * and counts the playable notes up to the end event. At the end event it clears the note
         * ring, adds any notes due at time 0, requests the song's sound and sets chartStart.
         * chartLoading is set first so that updateNotes reads events.
         */
        public void loadChart() {
            try {
                chartLoading = true;
                // The header stores the arrow travel time big-endian at bytes 31 and 32, in units
                // of 10 ms. Bytes 0x00 0xC8 give 200, so riseTime is 2000 ms, the time an arrow
                // takes to rise from where it appears to the target.
                riseTime = songBuffer[31] * 256 + (songBuffer[32] & 0xff);
                riseTime *= 10;
                // removeDelay is how long a note keeps rising after its hit time before it is
                // removed: the time to climb 33 more pixels at 184 pixels per riseTime. With
                // calibration 0 and riseTime 2000 it is 33 * 2000 / 184 = 358 ms.
                removeDelay = 33 * (riseTime - riseTime / 5 * calibration) / 184;
                // 12058624 is 184 * 65536, so riseSpeed is the rise speed in 16.16 fixed point:
                // 184 pixels per riseTime milliseconds. A riseTime of 2000 gives 6029, about 0.092
                // pixels per ms.
                // A divisor of 0 throws here, and the catch at the end skips the rest of the
                // method.
                riseSpeed = 12058624 / (riseTime - riseTime / 5 * calibration);
                // The chart begins after a header whose extra length is byte 98; with byte 98
                // equal to 20, the first event is at 119.
                chartOffset = (songBuffer[98] & 0xff);
                chartOffset += 99;
                // count the playable notes before the chart starts
                int scan = chartOffset;
                noteCount = 0;
                while (true) {
                    // Each event is four bytes: the time is skipped, the type is read, and the
                    // flags byte follows.
                    scan += 2;
                    // If no end event lies inside songBuffer, the scan runs past its end and the
                    // exception is caught below, so the ring is not cleared and no sound is
                    // requested.
                    if ((songBuffer[scan++] & 0xff) == 1) {
                        for (int j = 0; j < noteTable.length; j++) {
                            noteTable[j][0] = -1;
                            noteTable[j][1] = -1;
                            noteTable[j][2] = 8;
                        }
                        noteWrite = 0;
                        songTime = 0;
                        // With songTime at 0 this only adds notes timed at 0. The sound is merely
                        // requested here; the game thread starts it after this frame returns.
                        updateNotes();
                        // The sound index is the song number 0 to 2, which playSound turns into
                        // "<characterId>s<songNo>.mid".
                        requestSound(songNo);
                        // chartStart is the zero of songTime. It is taken before the 100 ms sleep,
                        // so the first gameplay frame already reads about 100 ms.
                        chartStart = System.currentTimeMillis();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                        chartNeedsReload = false;
                        return;
                    }
                    int noteFlags = (songBuffer[scan++] & 0xff);
                    int lane = noteFlags & 0xf;
                    // noteCount keeps events whose low nibble is a lane from 1 to 4, whose
                    // difficulty bits fit the chosen difficulty, and whose lane is enabled.
                    if ((lane > 0) && (lane <= 4) && ((noteFlags >> 4 & 3) <= difficulty) && laneEnabled[lane - 1]) {
                        noteCount++;
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Called once per gameplay frame after songTime is set. It first adds at most one chart
         * note whose time has come, then judges late notes as misses, then frees the slots of
         * notes that have risen past the target.
         */
        public void updateNotes() {
            while (chartLoading) {
                // Event times are big-endian in 10 ms units: bytes 0x01 0xF4 give 500, so 5000 ms.
                // A note is added when songTime reaches its event time, which is when its arrow
                // appears at the bottom.
                int eventTime = ((songBuffer[chartOffset] & 0xff) * 256 + (songBuffer[chartOffset + 1] & 0xff)) * 10;
                if (eventTime > songTime) {
                    break;
                }
                chartOffset += 2;
                int eventType = songBuffer[chartOffset++] & 0xff;
                if (eventType == 1) {
                    chartLoading = false;
                    songStartTime = System.currentTimeMillis();
                    break;
                }
                // Types other than 0 and 1 are skipped without reading a flags byte.
                if (eventType != 0) {
                    continue;
                }
                int noteFlags = (songBuffer[chartOffset++] & 0xff);
                // The flags byte holds the difficulty in the high nibble, a kind in bits 2 and 3
                // (0 tap, 1 hold start, 2 hold release) and the lane in bits 0 and 1. Release
                // events are never added as notes; only the search below reads them.
                if ((noteFlags >> 4 & 0xf) <= difficulty) {
                    // The slot is taken before the note is checked, so a note that is then skipped
                    // still advances noteWrite.
                    int writeSlot = noteWrite;
                    noteWrite += 1;
                    if (noteWrite == noteTable.length) {
                        noteWrite = 0;
                    }
                    if (writeSlot != noteTable.length) {
                        int lane = noteFlags & 0x3;
                        int noteKind = (noteFlags & 0xf) >> 2;
                        if (noteKind != 2 && lane >= 0 && lane < 4 && laneEnabled[lane]) {
                            int holdEnd = -1;
                            if (noteKind == 1) {
                                // find the matching release event of this hold
                                for (int scan = chartOffset; scan < songBuffer.length; scan += 4) {
                                    // The search steps four bytes at a time from the event after
                                    // this one. It takes the first release with type byte 0, the
                                    // same lane and an allowed difficulty, and its time in ms
                                    // becomes the hold end.
                                    int candidate = songBuffer[scan + 3] & 0xff;
                                    if ((candidate >> 4 & 0xf) <= difficulty && (candidate & 0x3) == lane && (candidate & 0xf) >> 2 == 2 && (songBuffer[scan + 2] == 0)) {
                                        holdEnd = ((songBuffer[scan] & 0xff) * 256 + (songBuffer[scan + 1] & 0xff)) * 10;
                                        break;
                                    }
                                }
                                // When no release is found, the call ends here without writing the
                                // slot.
                                if (holdEnd == -1) {
                                    break;
                                }
                                noteTable[writeSlot][5] = 0;
                                noteTable[writeSlot][9] = 0;
                                noteTable[writeSlot][6] = (holdEnd + riseTime / 5 * calibration);
                                noteTable[writeSlot][7] = (holdEnd + riseTime);
                            } else {
                                noteTable[writeSlot][5] = -1;
                            }
                            // Column 0 is when the arrow appears and column 1 is riseTime later,
                            // when it reaches the target. With calibration 0 and riseTime 2000, a note at
                            // 5000 ms appears at 5000 and should be hit at 7000.
                            noteTable[writeSlot][0] = (eventTime + riseTime / 5 * calibration);
                            noteTable[writeSlot][1] = (eventTime + riseTime);
                            noteTable[writeSlot][2] = lane;
                            noteTable[writeSlot][3] = -1;
                        }
                    }
                }
                // Only one note event is taken per call. Events with equal times are therefore
                // added over successive frames, and each is still placed by its own eventTime, so
                // its drawn height is unaffected.
                break;
            }

            // A note still unjudged 150 ms after its hit time counts as a miss, matching the -150
            // ms edge of checkHits. With hit time 7000 the miss is given at songTime 7150 or
            // later.
            for (int slot = 0; slot < noteTable.length; slot++) {
                if (noteTable[slot][0] != -1) {
                    if ((noteTable[slot][2] & 0xf0) == 0) {
                        if (noteTable[slot][1] <= songTime - 150) {
                            noteTable[slot][2] |= 0x10;
                            hitNote(slot, 4);
                        }
                    }
                }
            }
            for (int slot = 0; slot < noteTable.length; slot++) {
                // Notes are removed removeDelay ms after they reach the target: taps after their
                // hit time, holds after the hit time of their end. Anything still unjudged at
                // that point counts as a miss.
                if (noteTable[slot][0] != -1 && ((noteTable[slot][1] + removeDelay <= songTime && noteTable[slot][5] == -1) || (noteTable[slot][7] + removeDelay <= songTime && noteTable[slot][5] == 0))) {
                    // The 0x10 check keeps a note judged by either pass from being counted twice.
                    if ((noteTable[slot][2] & 0xf0) == 0) {
                        noteTable[slot][2] |= 0x10;
                        hitNote(slot, 4);
                    }
                    noteTable[slot][0] = -1;
                }
            }
        }

        /**
         * Judges lane presses and then tracks held holds. A lane counts as pressed only in the
         * frame its key bit appears in keyMask while absent from lastKeyMask.
         */
        public void checkHits() {
            for (int lane = 0; lane < laneMasks.length; lane++) {
                if ((laneMasks[lane] & keyMask) != 0 && (laneMasks[lane] & lastKeyMask) == 0) {
                    int bestDelta = 65535;
                    int bestDist = 65535;
                    int bestIndex = -1;
                    // Only slots whose column 2 equals the lane exactly are candidates, so judged
                    // notes (with 0x10 set) and free slots (holding 8) never match. Among notes
                    // with -150 < delta < 300 the closest wins, and on a tie the later slot wins
                    // because of the >=.
                    for (int slot = 0; slot < noteTable.length; slot++) {
                        if (noteTable[slot][2] == lane) {
                            int delta = noteTable[slot][1] - songTime;
                            if ((bestDist >= Math.abs(delta)) && (delta > -150) && (delta < 300)) {
                                bestDelta = delta;
                                bestDist = Math.abs(delta);
                                bestIndex = slot;
                            }
                        }
                    }
                    // delta is the hit time minus songTime, so a positive delta means early.
                    // Judgement 0 is within 100 ms either way, 1 is 101 to 150 ms early, 2 is up
                    // to 149 ms late or under 200 ms early, and 3 is 200 to 299 ms early. A press
                    // at 6880 for a note due at 7000 gives delta 120 and judgement 1.
                    if (bestIndex != -1) {
                        noteTable[bestIndex][2] |= 0x10;
                        if ((bestDelta >= -100) && (bestDelta <= 100)) {
                            hitNote(bestIndex, 0);
                        } else if ((bestDelta >= -100) && (bestDelta <= 150)) {
                            hitNote(bestIndex, 1);
                        } else if ((bestDelta > -150) && (bestDelta < 200)) {
                            hitNote(bestIndex, 2);
                        } else if ((bestDelta >= -150) && (bestDelta < 300)) {
                            hitNote(bestIndex, 3);
                        } else {
                            hitNote(bestIndex, 4);
                        }
                    }
                }
            }
            // For each hold being held, column 8 counts frames without its lane key and goes back
            // to 0 whenever the key is down. Three frames in a row without the key fail the hold,
            // and reaching the end's hit time completes it. Either way the lane's effect shows for
            // 5 frames and its hold flag returns to 1, which ends double scoring for that lane.
            for (int slot = 0; slot < noteTable.length; slot++) {
                if (noteTable[slot][0] != -1) {
                    if (noteTable[slot][5] == 0) {
                        if ((noteTable[slot][2] & 0xf0) != 0) {
                            if (noteTable[slot][9] == 1) {
                                int laneIdx = noteTable[slot][2] & 0xf;
                                noteTable[slot][8]++;
                                if ((laneMasks[noteTable[slot][2] & 0xf] & keyMask) != 0) {
                                    noteTable[slot][8] = 0;
                                }
                                if (noteTable[slot][8] >= 3) {
                                    noteTable[slot][9] = 2;
                                    effects[laneIdx][1] = 5;
                                    effects[laneIdx][0] = 6;
                                    effects[laneIdx][2] = 1;
                                    judgeCounts[6]++;
                                } else if (noteTable[slot][7] <= songTime) {
                                    noteTable[slot][9] = 3;
                                    effects[laneIdx][1] = 5;
                                    effects[laneIdx][0] = 5;
                                    effects[laneIdx][2] = 1;
                                    judgeCounts[5]++;
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Turns keyPressedFlags into the bits that laneMasks tests: LEFT 32768, RIGHT 16384, DOWN
         * 8192 and UP 4096, with number keys 2, 4, 6 and 8 as 4, 16, 64 and 256. So lane 0 is LEFT
         * or 4, lane 1 DOWN or 8, lane 2 UP or 2, and lane 3 RIGHT or 6.
         */
        public void updateKeyMask() {
            keyMask = 0;
            if (keyPressedFlags[0]) {
                keyMask |= 32768;
            }
            if (keyPressedFlags[1]) {
                keyMask |= 16384;
            }
            if (keyPressedFlags[2]) {
                keyMask |= 8192;
            }
            if (keyPressedFlags[3]) {
                keyMask |= 4096;
            }
            if (keyPressedFlags[4]) {
                keyMask |= 4;
            }
            if (keyPressedFlags[5]) {
                keyMask |= 16;
            }
            if (keyPressedFlags[6]) {
                keyMask |= 64;
            }
            if (keyPressedFlags[7]) {
                keyMask |= 256;
            }
        }

        /**
         * judgement indexes scoreValues and factor is the combo factor. Judgements from 3 up score
         * 0.
         */
        public void addScore(int judgement, int factor) {
            // double points while a hold note is being held
            int allSet = 1;
            for (int row = 0; row < effects.length; row++) {
                allSet &= effects[row][2];
            }
            // allSet stays 1 only if every lane's hold flag is 1, and any lane in the middle of a
            // hold makes it 0. A judgement 0 at factor 5 adds 100000, or 200000 during a hold.
            if (allSet == 0) {
                factor *= 2;
            }
            score += scoreValues[judgement] * factor;
            // The cap keeps the score within the nine digits that the results screen shows.
            if (score > 999999000) {
                score = 999999000;
            }
            scoreChanged = true;
        }

        /**
         * One frame of state 3. It loads the two sprite images if needed, advances the frame
         * counters, runs the current scene and then sleeps to pace the frame. It always returns 1.
         */
        public int runGame() {
            if (!inited) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 0, screenHeight);
                graphics.fillRect(240, 0, 1, screenHeight);
                graphics.fillRect(0, 0, screenWidth, 0);
                graphics.fillRect(0, 240, screenWidth, 1);
                returnedToMenu = false;
                inited = true;
                fadeTimer = 0;
            }
            // Loaded again on each entry into the game, because runMenu releases them.
            if (sprites == null) {
                sprites = new Image[2];
                try {
                    sprites[0] = Image.createImage("/r.png");
                    sprites[1] = Image.createImage("/b.png");
                } catch (IOException e) {
                }
            }

            frameTime = System.currentTimeMillis();
            hitFlag = false;
            // advanceFrame is always true here, so drawHud counts down flashes, effects and labels
            // once per frame.
            advanceFrame = true;
            frameTime += 100L;
            sceneTick++;
            animTick++;
            switch (scene) {
                case 0:
                    runGameplay();
                    break;
                case 2:
                    runResults();
                    break;
                case 4:
                    runGameStart();
                    break;
                case 5:
                    runSongTransition();
                    break;
                default:
                    break;
            }
            // lastKeyMask keeps this frame's keys for the next frame's checkHits, so a key held down
            // judges only on the frame it goes down.
            lastKeyMask = keyMask;
            // Until 20 frame gaps are measured, every frame sleeps 10 ms. After that, a frame
            // sleeps 10 ms plus 55 minus the average gap when the average is under 55, and it
            // skips sleeping entirely after a gap over 100 ms. With an average of 40, the frame
            // sleeps 10 + 15 = 25 ms.
            try {
                if (timingSamples < 20 || !skipSleep) {
                    Thread.sleep(10L);
                    if (averageFrameDelay < 55 && timingSamples >= 20) {
                        Thread.sleep(55 - averageFrameDelay);
                    }
                }
                skipSleep = false;
            } catch (Exception e) {
            }
            return 1;
        }

        /**
         * Horizontal offset of slide bar idx at height pos. Mode 0 gives a slanted edge: bar 2 at
         * pos 40 gets 100 and bar 3 at pos 60 gets 90. Mode 1 gives a V around height 120, with
         * odd bars shifted 80 further. Mode 2 gives 80 for even bars and 0 for odd ones.
         */
        public int slideOffset(int pos, int idx, int mode) {
            switch (mode) {
                case 0:
                    if (idx % 2 == 0) {
                        return pos / 2 + 80;
                    } else {
                        return (240 - pos) / 2;
                    }
                case 1:
                    int shift = 0;
                    if (idx % 2 == 1) {
                        shift = 80;
                    }
                    if (pos < 120) {
                        return 120 - pos + shift;
                    } else {
                        return pos - 120 + shift;
                    }
                case 2:
                    if (idx % 2 == 0) {
                        return 80;
                    } else {
                        return 0;
                    }
                default:
                    return 0;
            }
        }

        /**
         * Scene 4, run before each play. Setup loads the HUD images and the song's background 18 +
         * songNo and resets the score. Step 0 then slides bars for 1.5 s, step -1 shows one
         * picture for 1 s, and step 1 shows another for 1 s, after which scene 0 starts the play.
         */
        public void runGameStart() {
            if (!sceneInit) {
                sceneInit = true;
                clearScreen();
                loadImage(0);
                loadImage(1);
                loadImage(2);
                loadImage(18 + songNo);
                resetGame();
                sceneStart = frameTime;
                sceneStep = 0;
                this.showScore = true;
            }
            switch (sceneStep) {
                case -1:
                    fullRedraw = true;
                    drawHud();
                    drawCenteredImage(images[0], iconRects[4][0], iconRects[4][1], iconRects[4][2], iconRects[4][3]);
                    if (frameTime - sceneStart > 1000L) {
                        sceneStart = frameTime;
                        sceneStep = 1;
                    }
                    break;
                case 0:
                    int rows = screenHeight / 20 + 1;
                    fullRedraw = true;
                    drawHud();
                    int startX = scrollPos[0] + 240;
                    graphics.setColor(0, 0, 0);
                    for (int i = 0; i < rows; i++) {
                        if (i % 2 == 0) {
                            // Even bars move right and odd bars move left over one second. At 500
                            // ms, bar 0 is at 440 * 500 / 1000 - 80 = 140.
                            drawSlideBar((int) ((startX + 80) * (frameTime - sceneStart) / 1000L) - slideOffset(i * 20, i, 0), i * 20, 0, 0);
                        } else {
                            drawSlideBar(startX - (int) (startX * (frameTime - sceneStart) / 1000L) + slideOffset(i * 20, i, 0) - scrollPos[0], i * 20, 1, 0);
                        }
                    }
                    if (frameTime - sceneStart > 1500L) {
                        sceneStart = frameTime;
                        sceneStep = -1;
                    }
                    break;
                case 1:
                    fullRedraw = true;
                    drawHud();
                    drawCenteredImage(images[0], iconRects[3][0], iconRects[3][1], iconRects[3][2], iconRects[3][3]);
                    if (frameTime - sceneStart > 1000L) {
                        sceneInit = false;
                        sceneTick = 0;
                        scene = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Scene 5, after a play ends; computeRank runs first. A failed play (resultType 0) sweeps
         * bars in mode 2 at 320 pixels per 700 ms for 1 s, shows picture 2 for 1 s and picture 0
         * for 1.2 s, then returns to the main menu. A cleared play sweeps in mode 1 at 320 pixels
         * per 1000 ms for 1.2 s, shows picture 1 for 1 s, then moves to the results in scene 2.
         */
        public void runSongTransition() {
            if (!sceneInit) {
                sceneInit = true;
                computeRank();
                sceneStart = frameTime;
                sceneStep = 0;
            }
            switch (sceneStep) {
                case -1:
                    // Returning to the menu frees the results and per-character images and loads
                    // menu images 5 to 10.
                    if (frameTime - this.sceneStart > 1200L) {
                        this.returnedToMenu = true;
                        this.sceneInit = false;
                        this.scene = 1;
                        this.prevState = this.state;
                        this.state = 2;
                        this.stateEntered = false;
                        this.menuState = 0;
                        this.images[3] = null;
                        images[18] = null;
                        images[19] = null;
                        images[20] = null;
                        loadImage(5);
                        loadImage(6);
                        loadImage(7);
                        loadImage(8);
                        loadImage(9);
                        loadImage(10);
                    }
                    break;
                case 0:
                    graphics.setColor(0, 0, 0);
                    int mode;
                    int stepMs;
                    int variant;
                    int endMs;
                    if (resultType == 0) {
                        mode = 2;
                        stepMs = 700;
                        variant = 1;
                        endMs = 1000;
                    } else {
                        mode = 1;
                        stepMs = 1000;
                        variant = 0;
                        endMs = 1200;
                    }
                    int bars = screenHeight / 20 + 1;
                    for (int bar = 0; bar < bars; bar++) {
                        if (bar % 2 == 0) {
                            // At 350 ms into a failed play's sweep, bar 0 is at 320 * 350 / 700 -
                            // 80 = 80.
                            drawSlideBar((int) (320L * (frameTime - sceneStart) / stepMs) - slideOffset(bar * 20, bar, mode), bar * 20, 1, variant);
                        } else {
                            drawSlideBar(320 - (int) (320L * (frameTime - sceneStart) / stepMs) + slideOffset(bar * 20, bar, mode) - scrollPos[mode], bar * 20, 0, variant);
                        }
                    }
                    if (frameTime - sceneStart > endMs) {
                        sceneStart = frameTime;
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, 320, 320);
                        // The HUD images are freed here and images 3 and 4 are loaded; the
                        // pictures and the results screen draw from them.
                        images[0] = null;
                        images[1] = null;
                        images[2] = null;
                        loadImage(3);
                        loadImage(4);
                        int picture;
                        if (resultType == 0) {
                            sceneStep = 1;
                            picture = 2;
                        } else {
                            sceneStep = 2;
                            picture = 1;
                        }
                        drawCenteredImage(images[3], iconRects[picture][0], iconRects[picture][1], iconRects[picture][2], iconRects[picture][3]);
                    }
                    break;
                case 1:
                    if (frameTime - sceneStart > 1000L) {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, 320, 320);
                        drawCenteredImage(this.images[3], iconRects[0][0], iconRects[0][1], iconRects[0][2], iconRects[0][3]);
                        this.sceneStart = frameTime;
                        this.sceneStep = -1;
                    }
                    break;
                case 2:
                    if (frameTime - this.sceneStart > 1000L) {
                        this.sceneInit = false;
                        this.sceneTick = 0;
                        this.scene = 2;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Scene 0, one play frame. Setup clears held keys, loads the chart and draws the HUD once
         * with its background. Each frame then reads the clock, adds and expires notes, judges
         * keys, redraws, and checks for the clear, the failure and the end.
         */
        public void runGameplay() {
            if (!sceneInit) {
                titleDone = true;
                keyMask = 0;
                for (int k = 0; k < keyPressedFlags.length; k++) {
                    keyPressedFlags[k] = false;
                }
                offset = 0;
                sceneInit = true;
                loadChart();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 240);
                graphics.setColor(255, 255, 255);
                drawHud();
                fullRedraw = false;
                if (!chartNeedsReload) {
                    frameTime = System.currentTimeMillis();
                }
                lastTickTime = System.currentTimeMillis();
                skipSleep = false;
                elapsedTime = 0L;
                tickCounter = 0;
                this.titleDone = false;
            }
            this.updateKeyMask();
            nowTime = System.currentTimeMillis();
            this.traceText = "";
            // measure the average frame time over the first frames
            if (this.timingSamples < 20 && this.nowTime - this.lastTickTime < 130L && this.nowTime - this.lastTickTime > 10L) {
                // Gaps outside 10 to 130 ms are ignored, and the average is stored from the 11th
                // sample on.
                if (this.timingSamples < 10) {
                    this.timingTotal = (int) (this.timingTotal + (this.nowTime - this.lastTickTime));
                    this.timingSamples++;
                } else {
                    this.timingTotal = (int) (this.timingTotal + (this.nowTime - this.lastTickTime));
                    this.timingSamples++;
                    this.averageFrameDelay = this.timingTotal / this.timingSamples;
                }
            }
            // A gap over 100 ms makes runGame skip its sleep in this frame.
            if (this.nowTime - this.lastTickTime > 100L) {
                this.skipSleep = true;
            }
            this.lastTickTime = System.currentTimeMillis();
            // songTime is milliseconds since chartStart. It is the single clock for adding, judging
            // and drawing notes in this frame.
            this.songTime = (int) (this.nowTime - this.chartStart);
            this.traceText = this.traceText + this.songTime + "," + this.tickCounter;
            if (this.songTime != 0) {
                this.lastSongTime = this.songTime;
            }
            this.updateNotes();
            this.checkHits();
            this.drawHud();
            // After the end event is read, the clear is declared riseTime ms later, when the last
            // arrows have reached the target; three seconds after that the scene moves on. Zero
            // life is checked after this, so a failure in the same frame overrides the clear.
            if (!this.chartLoading && this.songStartTime + this.riseTime < System.currentTimeMillis()) {
                this.titleDone = true;
                this.resultType = 1;
            }
            // Empty life fails the play at once: the music stops and scene 5 runs the failure
            // transition.
            if (this.gauge[1] == 0) {
                this.titleDone = true;
                this.stopIfPlaying();
                this.showScore = false;
                this.resultType = 0;
                this.sceneInit = false;
                this.sceneTick = 0;
                this.scene = 5;
                this.frameTime = System.currentTimeMillis();
            }
            // With riseTime 2000, the clear is set 2000 ms after the end event, and scene 5 begins
            // 5000 ms after it.
            if (!this.chartLoading && this.songStartTime + this.riseTime + 3000L < System.currentTimeMillis()) {
                this.titleDone = true;
                this.sceneInit = false;
                this.sceneTick = 0;
                this.scene = 5;
                this.chartNeedsReload = false;
                this.frameTime = System.currentTimeMillis();
                try {
                    this.stopIfPlaying();
                } catch (Exception e) {
                }
            }
            fullRedraw = false;
        }

        /**
         * Resets score, combo, gauge, labels, effects and the note ring for a new play. Life
         * starts at 13 - 2 * difficulty out of 24, that is 13, 11 or 9, and the arrow band comes
         * from settings[4].
         */
        public void resetGame() {
            phase = 0;
            keyMask = 0;
            for (int k = 0; k < judgeCounts.length; k++) {
                judgeCounts[k] = 0;
            }
            streak = 0;
            bestStreak = 0;
            scoreDirty = true;
            score = 0;
            scoreChanged = true;
            nextBonus = 1;
            clearLevel = 1;
            gauge[2] = 0;
            gauge[1] = 13 - difficulty * 2;
            gaugeDirty = true;
            lastSceneState = 0;
            lastCue = -1;
            fullRedraw = true;
            judgeFlash = 0;
            resultType = -1;
            judgeLabel[1] = -1;
            for (int k = 0; k < effects.length; k++) {
                effects[k][1] = -1;
                effects[k][2] = 1;
            }
            for (int k = 0; k < noteTable.length; k++) {
                noteTable[k][0] = -1;
                noteTable[k][1] = -1;
                noteTable[k][2] = 8;
            }
            topLimit = laneBounds[settings[4]][0];
            bottomLimit = laneBounds[settings[4]][1];
        }

        /**
         * Steps through 0 to 3, changing every 3 frames of sceneTick, so one cycle is 12 frames.
         * It picks the target frame in drawHud and how many parts drawNote overlays.
         */
        public int animationPhase() {
            return (sceneTick / 3) % 4;
        }

        /**
         * Records one judgement for a note. It counts it, shows its label for the next frames,
         * updates a hold's state, and then applies combo, score, gauge and clear level.
         */
        public void hitNote(int noteIndex, int judgement) {
            phase = 3;
            judgeFlash = 5;
            judgeCounts[judgement]++;
            noteTable[noteIndex][4] = songTime;
            int laneIdx = noteTable[noteIndex][2] & 0xf;
            judgeLabel[0] = judgement;
            judgeLabel[1] = 5;
            // For a hold head, judgements 0 to 2 start the hold and mark its lane as holding.
            // Judgements 3 and 4 fail it at once with a 2-point life loss and the failed effect,
            // counted in judgeCounts[6].
            if (noteTable[noteIndex][5] == 0) {
                if ((judgement == 0) || (judgement == 1) || (judgement == 2)) {
                    noteTable[noteIndex][8] = 0;
                    noteTable[noteIndex][9] = 1;
                    effects[laneIdx][2] = 0;
                } else {
                    effects[laneIdx][1] = -1;
                    subtractGauge(2);
                    noteTable[noteIndex][9] = 2;
                    effects[laneIdx][0] = 6;
                    judgeCounts[6]++;
                }
            }
            // Case 0 has no break: it sets the judged time to the exact hit time and then
            // continues into case 1.
            switch (judgement) {
                case 0:
                    noteTable[noteIndex][4] = noteTable[noteIndex][1];
                case 1:
                    // A countdown of 5 draws the tap as a flash at the target for 5 frames.
                    // Judgements 2 to 4 leave it at -1, so their arrow keeps rising until it is
                    // removed.
                    noteTable[noteIndex][3] = 5;
                    addGauge(2);
                    streak += 1;
                    if (streak > bestStreak) {
                        bestStreak = streak;
                    }
                    scoreDirty = true;
                    // The first hit makes streak 1 and the factor 5, so a judgement 0 scores 20000
                    // * 5 = 100000; from the 13th hit on, the factor is 17.
                    if (streak >= this.comboBonus.length) {
                        nextBonus = 17;
                    } else {
                        nextBonus = this.comboBonus[streak];
                    }
                    addScore(judgement, nextBonus);
                    hitFlag = true;
                    break;
                // A judgement 2 still scores with the current factor, then breaks the combo.
                case 2:
                    noteTable[noteIndex][3] = -1;
                    addScore(judgement, nextBonus);
                    if (clearLevel == 1) {
                        clearLevel = 2;
                    }
                    nextBonus = 1;
                    streak = 0;
                    scoreDirty = true;
                    break;
                case 3:
                case 4:
                    noteTable[noteIndex][3] = -1;
                    // Judgements 3 and 4 cost 1 life point and also clear any partial gauge
                    // progress.
                    subtractGauge(1);
                    if (judgement == 3) {
                        if (clearLevel <= 2) {
                            clearLevel = 3;
                        }
                    } else {
                        clearLevel = 4;
                    }
                    nextBonus = 1;
                    streak = 0;
                    scoreDirty = true;
                    break;
                default:
                    break;
            }
        }

        /**
         * Adds partial steps, and every 4 steps become 1 life point, capped at 24. Each judgement
         * 0 or 1 adds 2, so two such hits give 1 point: from steps 2 and life 11, a hit gives
         * steps 0 and life 12.
         */
        public void addGauge(int amount) {
            gauge[2] += amount;
            if (gauge[2] >= 4) {
                gauge[2] -= 4;
                gauge[1]++;
                if (gauge[1] > 24) {
                    gauge[1] = 24;
                } else {
                    gauge[0] = 48 * gauge[1] / 24;
                }
            }
            gaugeDirty = true;
        }

        /**
         * Removes life points down to 0 and drops any partial progress; runGameplay fails the play
         * once life reaches 0.
         */
        public void subtractGauge(int amount) {
            gauge[2] = 0;
            gauge[1] -= amount;
            if (gauge[1] < 0) {
                gauge[1] = 0;
            }
            gauge[0] = 48 * gauge[1] / 24;
            gaugeDirty = true;
        }

        /**
         * Sets rank 0 to 6 from judgements 0 to 4, leaving holds out. Ranks 0 and 1 need 95% and
         * 90% judgement 0, and ranks 2 to 5 need 85, 80, 65 and 50% of judgements 0 and 1
         * together. With 100 notes and 92 of judgement 0, the share is 92 and the rank is 1.
         * Failed plays are not ranked.
         */
        public void computeRank() {
            if (resultType == 0) {
                return;
            }
            int total = 0;
            for (int k = 0; k < 5; k++) {
                total += judgeCounts[k];
            }
            if ((judgeCounts[0] * 100) / total >= 95) {
                rank = 0;
            } else if ((judgeCounts[0] * 100) / total >= 90) {
                rank = 1;
            } else if (((judgeCounts[0] + judgeCounts[1]) * 100) / total >= 85) {
                rank = 2;
            } else if (((judgeCounts[0] + judgeCounts[1]) * 100) / total >= 80) {
                rank = 3;
            } else if (((judgeCounts[0] + judgeCounts[1]) * 100) / total >= 65) {
                rank = 4;
            } else if (((judgeCounts[0] + judgeCounts[1]) * 100) / total >= 50) {
                rank = 5;
            } else {
                rank = 6;
            }
            // A clear with rank 0 to 2 is marked as resultType 3.
            if (resultType == 1) {
                if ((rank == 0) || (rank == 1) || (rank == 2)) {
                    resultType = 3;
                }
            }
        }

        /**
         * Scene 2. It plays sound 4, the file "s4.mid", on its tenth frame and redraws the results
         * every frame.
         */
        public void runResults() {
            if (!sceneInit) {
                sceneInit = true;
            }
            if (sceneTick == 10) {
                requestSound(4);
            }
            drawResults();
        }

        /**
         * Runs one frame per call from the run loop. The first call keeps g, which every draw
         * method uses from then on. It also creates a player for "1s0.mid", since characterId is
         * still 1, loads the saved settings and sets state 0. A Throwable from a frame is kept in
         * errorText so the loop goes on. backPressed and softKeyPressed last one frame and are
         * cleared at the end.
         */
        public void paint(Graphics g) {
            if (firstPaint) {
                graphics = g;
                firstPaint = false;
                this.markPauseTime();
                updateFontHeights();
                try {
                    player = Manager.createPlayer(getClass().getResourceAsStream(characterId + "s0.mid"), "audio/midi");
                    player.deallocate();
                    player.addPlayerListener(this);
                    currentSound = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clearScreen();
                prevState = state;
                state = 0;
                loadSettings();
            }
            // The garbage collector is asked to run every 11th frame.
            if (++paintTicks > 10) {
                System.gc();
                paintTicks = 0;
            }
            try {
                switch (state) {
                    case 0:
                        runSplash();
                        break;
                    case 1:
                        drawFadeIn();
                        break;
                    case 2:
                        runMenu();
                        break;
                    case 3:
                        runGame();
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                errorText = e.toString();
            }
            backPressed = false;
            softKeyPressed = false;
        }

        /**
         * Wraps Graphics.drawRegion with the transform moved to the end and the anchor fixed at 0,
         * top left. Sprite.TRANS_NONE is 0 and TRANS_MIRROR is 2, so both calls in drawHud are
         * drawn.
         */
        public void drawRegion(Image src, int x1, int y1, int width, int height, int x2, int y2, int transform) {
            // only the first transforms are drawn
            if (transform < 3) {
                graphics.drawRegion(src, x1, y1, width, height, transform, x2, y2, 0);
            }
        }

        /**
         * Draws the main menu: the title image, four buttons from images[7], the cursor beside
         * entry menuCursor, the four labels from images[8] and the footer images[6]. top centres
         * the block, so on a 320-pixel screen it is 22 + (320 - 232) / 2 - 12 = 54.
         */
        public void drawMenuFrame() {
            clearScreen();
            int top = 22 + (screenHeight - 16 - 10 - 56 - 22 - 128) / 2 - 12;
            graphics.drawImage(images[5], 0, 22, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(28, top + 144 - 4, 80, 24);
            graphics.drawImage(images[7], 28, top + 144 - 4, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(132, top + 144 - 4, 80, 24);
            graphics.drawImage(images[7], 132, top + 144 - 4, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(28, top + 184 - 12, 80, 24);
            graphics.drawImage(images[7], 28, top + 184 - 12, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(132, top + 184 - 12, 80, 24);
            graphics.drawImage(images[7], 132, top + 184 - 12, Graphics.TOP | Graphics.LEFT);
            if (menuCursor == 0) {
                graphics.setClip(10, top + 146 - 4, 16, 16);
                graphics.drawImage(images[7], -70, top + 138 - 4, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 1) {
                graphics.setClip(114, top + 146 - 4, 16, 16);
                graphics.drawImage(images[7], 34, top + 138 - 4, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 2) {
                graphics.setClip(10, top + 186 - 12, 16, 16);
                graphics.drawImage(images[7], -70, top + 178 - 12, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(114, top + 186 - 12, 16, 16);
                graphics.drawImage(images[7], 34, top + 178 - 12, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(52, top + 145 - 4, 32, 16);
            graphics.drawImage(images[8], 52, top + 145 - 4, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(156, top + 145 - 4, 32, 16);
            graphics.drawImage(images[8], 124, top + 145 - 4, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(52, top + 186 - 12, 32, 16);
            graphics.drawImage(images[8], -12, top + 186 - 12, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(156, top + 186 - 12, 32, 16);
            graphics.drawImage(images[8], 60, top + 186 - 12, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, top, 240, 320);
            graphics.drawImage(images[6], 3, screenHeight - 16 - 10, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Centres a width by height region of image, starting at srcX, srcY, in the 240 by 240
         * play area; a 57 by 30 region is clipped at 91, 105.
         */
        public void drawCenteredImage(Image image, int srcX, int srcY, int width, int height) {
            graphics.setClip((240 - width) / 2, (240 - height) / 2, width, height);
            graphics.drawImage(image, (240 - width) / 2 - srcX, (240 - height) / 2 - srcY, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Draws an 80-pixel piece of bar art from images[0], 20 pixels tall, and fills with the
         * current colour behind it. Direction 0 ends the piece at x and fills from x to 240, while
         * direction 1 starts it at x and fills from 0 to x. Variant 1 takes art 85 pixels right
         * and 44 down. Callers set the colour to black first.
         */
        public void drawSlideBar(int x, int y, int direction, int variant) {
            switch (direction) {
                case 0:
                    graphics.setClip(x - 80, y, 80, 20);
                    graphics.drawImage(images[0], x - 80 - (51 + 85 * variant), y - (135 + 44 * variant), Graphics.TOP | Graphics.LEFT);
                    if (x < 240) {
                        graphics.setClip(0, 0, 320, 320);
                        graphics.fillRect(x, y, 240 - x, 20);
                    }
                    break;
                case 1:
                    graphics.setClip(x, y, 80, 20);
                    graphics.drawImage(images[0], x - (51 + 85 * variant), y - (135 + 44 * variant), Graphics.TOP | Graphics.LEFT);
                    if (x > 0) {
                        graphics.setClip(0, 0, 320, 320);
                        graphics.fillRect(0, y, x, 20);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Draws the play screen every frame: the life gauge, the song background, target arrows,
         * notes, difficulty label, score, combo, lane effects and the judgement label. fullRedraw
         * also draws the static frame around the play area.
         */
        public void drawHud() {
            if (fullRedraw) {
                graphics.setColor(143, 143, 143);
                graphics.fillRect(0, 0, 320, 320);
                graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[0], 0, 170, Graphics.TOP | Graphics.LEFT);
                drawRegion(images[0], 0, 44, 153, 41, screenWidth - 153, screenHeight - 41, Sprite.TRANS_NONE);
                drawRegion(images[0], 0, 44, 153, 41, 0, screenHeight - 41, Sprite.TRANS_MIRROR);
                graphics.setClip(screenWidth - 1 - 27, screenHeight - 41 + 7, 27, 11);
                graphics.drawImage(images[0], (screenWidth - 1 - 27) - 86, (screenHeight - 41 + 7) - 179, 0);
                // A second gauge is drawn below the play area only when the screen is more than
                // 260 pixels tall.
                if (screenHeight - 41 - 215 > 4) {
                    graphics.setClip(0, screenHeight - 41 - 24, screenWidth, 24);
                    graphics.drawImage(images[0], 0, (screenHeight - 41 - 24) - 15, 0);
                }
            }
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, 320, 320);
            graphics.fillRect(13, 22, 147, 11);
            // A full gauge uses art 12 pixels higher in the source. gaugeWidth scales life to 147
            // pixels, so life 11 gives 67.
            int gaugeShift = 0;
            if (gauge[1] >= 24) {
                gaugeShift = -12;
            }
            int gaugeWidth = gauge[1] * 147 / 24;
            if (screenHeight - 41 - 215 > 4) {
                graphics.fillRect(13, screenHeight - 41 - 24 + 7, 147, 11);
                graphics.setClip(13, screenHeight - 41 - 24 + 7, gaugeWidth, 11);
                // The fill art slides 9 pixels every 3 frames through a 36-pixel cycle.
                graphics.drawImage(images[0], 13 - (92 - sceneTick / 3 * 9 % 36), screenHeight - 41 - 24 + 7 - (167 + gaugeShift), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(13, screenHeight - 41 - 24 + 7, 147, 11);
                graphics.drawImage(images[0], 0, screenHeight - 41 - 24 + 7 - 22, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(13, 22, gaugeWidth, 11);
            graphics.drawImage(images[0], 13 - (92 - sceneTick / 3 * 9 % 36), 22 - (167 + gaugeShift), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(13, 22, 147, 11);
            graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 39, 240, 172);
            if (songNo == 0) {
                graphics.drawImage(images[18], 0, 39, Graphics.TOP | Graphics.LEFT);
            } else if (songNo == 1) {
                graphics.drawImage(images[19], 0, 39, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(images[20], 0, 39, Graphics.TOP | Graphics.LEFT);
            }
            int targetFrame = 0;
            if (animationPhase() == 3) {
                targetFrame = 1;
            }
            graphics.setClip(targetRow[targetFrame][4], targetRow[targetFrame][5], targetRow[targetFrame][2], targetRow[targetFrame][3]);
            graphics.drawImage(images[0], targetRow[targetFrame][4] - targetRow[targetFrame][0], targetRow[targetFrame][5] - targetRow[targetFrame][1], Graphics.TOP | Graphics.LEFT);
            // Notes are drawn from the last slot to the first.
            for (int slot = noteTable.length - 1; slot >= 0; slot--) {
                if (noteTable[slot][0] != -1) {
                    // A note rises 184 pixels, from y 220 when it appears to 36 at its hit time.
                    // With riseSpeed 6029, 1000 ms after appearing it is at 220 - 91 = 129.
                    int noteY = 220 - (songTime - noteTable[slot][0]) * riseSpeed / 65536;
                    if (noteTable[slot][5] == -1) {
                        // A tap with countdown -1 is still rising, and one above 0 is flashing at
                        // the target; 0 means the flash is over and nothing is drawn.
                        if (noteTable[slot][3] == -1) {
                            drawNote(noteTable[slot][2] & 0xf, noteY, 0);
                        } else if (noteTable[slot][3] > 0) {
                            // flash of a note that was just hit
                            int flashY = targetRow[0][5];
                            int frame = 2;
                            // Countdowns 5 and 4 draw frame 2 and 3 to 1 draw frame 3, so the
                            // flash lasts 5 frames.
                            if (noteTable[slot][3] <= 3) {
                                frame = 3;
                            }
                            if (advanceFrame) {
                                noteTable[slot][3]--;
                            }
                            drawNote(noteTable[slot][2] & 0xf, flashY, frame);
                        }
                    } else if (noteTable[slot][9] != 3) {
                        // Holds are drawn until completed (state 3). A held head is pinned at the
                        // target while its tail keeps rising.
                        int headY = noteY;
                        if (noteTable[slot][9] == 1) {
                            headY = targetRow[0][5];
                        }
                        // The tail is placed from its own appear time, starting at 264, which is
                        // 44 pixels below the 220 where a head starts.
                        drawHoldNote(noteTable[slot][2] & 0xf, headY, 264 - (songTime - noteTable[slot][6]) * riseSpeed / 65536, noteTable[slot][9]);
                    }
                }
            }
            graphics.setClip(133, 195, 107, 22);
            // The difficulty label's source moves 23 pixels per difficulty.
            graphics.drawImage(images[0], 1, (210 - (86 + 23 * difficulty)) - 15, Graphics.TOP | Graphics.LEFT);
            if (scoreChanged || fullRedraw) {
                scoreChanged = false;
                int value = this.score;
                graphics.setColor(0, 0, 0);
                // All 10 digits are drawn right to left, leading zeros included, so 100000 shows
                // as 0000100000.
                for (int pos = 9; pos >= 0; pos--) {
                    graphics.setClip(129 + pos * 10, 221, 9, 13);
                    graphics.drawImage(images[0], 129 + pos * 10 - scoreDigitPos[value % 10][0], (236 - scoreDigitPos[value % 10][1]) - 15,
                            Graphics.TOP | Graphics.LEFT);
                    value /= 10;
                }
            }
            // The combo shows from 4 in a row, using its last three digits.
            if (this.streak >= 4) {
                graphics.setClip(166, 158, 62, 17);
                graphics.drawImage(images[0], -11, -145, Graphics.TOP | Graphics.LEFT);
                int value = this.streak;
                for (int pos = 2; pos >= 0; pos--) {
                    graphics.setClip(125 + 13 * pos, 154, 13, 20);
                    graphics.drawImage(images[0], 125 + 13 * pos - (1 + value % 10 * 13), 68, Graphics.TOP | Graphics.LEFT);
                    value /= 10;
                }
                scoreDirty = false;
            }
            for (int lane = 0; lane < effects.length; lane++) {
                if (effects[lane][1] > 0) {
                    if (advanceFrame) {
                        effects[lane][1]--;
                    }
                    int sprite = effects[lane][0];
                    graphics.setClip(laneX[lane], judgeSprites[sprite][5], judgeSprites[sprite][2], judgeSprites[sprite][3]);
                    graphics.drawImage(images[0], laneX[lane] - judgeSprites[sprite][0], judgeSprites[sprite][5] - judgeSprites[sprite][1], Graphics.TOP | Graphics.LEFT);
                }
            }
            if (judgeLabel[1] >= 0) {
                if (advanceFrame) {
                    judgeLabel[1]--;
                }
                int judge = judgeLabel[0];
                // Judgement 3 shakes through offsets -1, 0 and 1, and judgement 4 sinks 1 pixel
                // per frame. After judgeLabel[1] is set to 5 the label shows for 6 frames, because
                // the count drops before each drawing.
                int shakeX = 0;
                int dropY = 0;
                switch (judgeLabel[0]) {
                    case 3:
                        shakeX = (judgeLabel[1] + 1) % 3 - 1;
                        break;
                    case 4:
                        dropY = 5 - judgeLabel[1];
                        break;
                    default:
                        break;
                }
                graphics.setClip(shakeX + judgeSprites[judge][4], dropY + judgeSprites[judge][5], judgeSprites[judge][2], judgeSprites[judge][3]);
                graphics.drawImage(images[0], shakeX + judgeSprites[judge][4] - judgeSprites[judge][0], dropY + judgeSprites[judge][5] - judgeSprites[judge][1], Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Draws arrow frame `frame` of a lane with its top at y plus the frame's offset, cut to
         * the band between topLimit and bottomLimit - 15. Frames 0 and 1 also get animationPhase
         * overlay parts, cut by the same amounts measured from the arrow's top. An arrow wholly
         * outside the band is not drawn.
         */
        public void drawNote(int lane, int y, int frame) {
            int[] rect = noteLayout[lane][frame];
            int top = y + rect[5];
            int x = rect[4];
            int clipY = top;
            int srcY = rect[1];
            int clipH = rect[3];
            int cutTop = 0;
            int visibleH = rect[3];
            // cut the arrow at the top and bottom of the lane area
            if (top < topLimit) {
                if (topLimit - top > rect[3]) {
                    return;
                }
                srcY += topLimit - top;
                clipH -= topLimit - top;
                clipY = topLimit;
                cutTop += topLimit - top;
            } else if (bottomLimit - 15 - top < rect[3]) {
                if (bottomLimit - 15 - top < 0) {
                    return;
                }
                clipH = bottomLimit - 15 - top;
                visibleH = clipH;
            }
            graphics.setClip(x, clipY, rect[2], clipH);
            graphics.drawImage(images[rect[6]], x - rect[0], clipY - srcY, Graphics.TOP | Graphics.LEFT);
            if (frame == 0 || frame == 1) {
                int parts = animationPhase();
                for (int part = 0; part < parts; part++) {
                    int[] partRect = noteLayout[lane][5 + part];
                    int partY = partRect[5];
                    int partH = partRect[3];
                    int partSrcY = partRect[1];
                    // A part wholly above the band ends the drawing of any further parts, while
                    // one wholly below is only skipped.
                    if (cutTop > partY) {
                        if (cutTop - partY > partRect[3]) {
                            return;
                        }
                        partSrcY += cutTop - partY;
                        partH -= cutTop - partY;
                        partY = cutTop;
                    } else if (visibleH - partY < partRect[3]) {
                        if (visibleH - partY < 0) {
                            continue;
                        }
                        partH = visibleH - partY;
                    }
                    graphics.setClip(x + partRect[4], top + partY, partRect[2], partH);
                    graphics.drawImage(images[partRect[6]], x + partRect[4] - partRect[0], top + partY - partSrcY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        /**
         * Draws a hold's body from the middle of its head down to tailY, cut to the arrow band,
         * and then the head: frame 1 while waiting, 2 while held and 4 when failed. Nothing is
         * drawn while the head is at or below the tail.
         */
        public void drawHoldNote(int lane, int headY, int tailY, int holdState) {
            int[] head = noteLayout[lane][0];
            int[] body = holdBodies[lane][holdState];
            int bodyTop = headY + head[3] / 2;
            int bodyBottom = tailY;
            if (headY >= tailY) {
                return;
            }
            if (bodyTop < bottomLimit - 15 && bodyBottom > topLimit) {
                if (bodyTop < topLimit) {
                    bodyTop = topLimit;
                }
                // The body texture's source ends at 216. When the tail is below the band,
                // srcBottom moves with it: by its distance past the band's bottom within 19
                // pixels, and otherwise by tailY modulo 12, so the texture shifts as the tail
                // rises.
                int srcBottom = 216;
                if (tailY > bottomLimit - 15) {
                    bodyBottom = bottomLimit - 15;
                    if (tailY - bottomLimit <= 19) {
                        srcBottom = 216 - (tailY - bottomLimit) - 15;
                    } else {
                        srcBottom = 197 - tailY % 12 - 15;
                    }
                }
                int srcTop = srcBottom - (bodyBottom - bodyTop);
                if (bodyBottom - bodyTop > 0) {
                    graphics.setClip(head[4], bodyTop, head[2], bodyBottom - bodyTop);
                    graphics.drawImage(images[body[1]], head[4] - body[0], bodyTop - srcTop, Graphics.TOP | Graphics.LEFT);
                }
            }
            switch (holdState) {
                case 0:
                    drawNote(lane, headY, 1);
                    break;
                case 1:
                    drawNote(lane, headY, 2);
                    break;
                case 2:
                    drawNote(lane, headY, 4);
                    break;
                default:
                    break;
            }
        }

        /**
         * Builds the screen from images[4]: its first 38 rows at the top, its rows 38 to 54
         * repeated in 17-pixel bands down the screen, and its rows 65 to 99 as the bottom 35
         * pixels.
         */
        public void drawSettingsBackground() {
            graphics.setClip(0, 0, images[4].getWidth(), 38);
            graphics.drawImage(images[4], 0, 0, 0);
            for (int row = 0; row < (screenHeight - 38 - 35) / 17 + 1; row++) {
                graphics.setClip(0, row * 17 + 38, images[4].getWidth(), 17);
                graphics.drawImage(images[4], 0, (row * 17 + 38) - 38, 0);
            }
            graphics.setClip(0, screenHeight - 35, images[4].getWidth(), 35);
            graphics.drawImage(images[4], 0, (screenHeight - 35) - 65, 0);
        }

        /**
         * Same as drawSettingsBackground, except that the bands run the full height and the bottom
         * strip is never placed above y 240.
         */
        public void drawResultsBackground() {
            graphics.setClip(0, 0, images[4].getWidth(), 38);
            graphics.drawImage(images[4], 0, 0, 0);
            for (int row = 0; row < (screenHeight - 38) / 17 + 1; row++) {
                graphics.setClip(0, row * 17 + 38, images[4].getWidth(), 17);
                graphics.drawImage(images[4], 0, (row * 17 + 38) - 38, 0);
            }
            int bottom = screenHeight - 35;
            if (bottom < 240) {
                bottom = 240;
            }
            graphics.setClip(0, bottom, images[4].getWidth(), 35);
            graphics.drawImage(images[4], 0, bottom - 65, 0);
        }

        /**
         * Draws the results from images 4 and 3 and the song's background: labels, counts revealed
         * row by row, the song picture, the rank from frame 55, and the retry prompt from frame
         * 60.
         */
        public void drawResults() {
            drawResultsBackground();
            for (int row = 0; row < labelRects.length; row++) {
                graphics.setClip(labelRects[row][4], labelRects[row][5], labelRects[row][2], labelRects[row][3]);
                graphics.drawImage(images[4], labelRects[row][4] - labelRects[row][0], labelRects[row][5] - labelRects[row][1], Graphics.TOP | Graphics.LEFT);
            }
            if (sceneTick > 25) {
                // reveal one statistic line every three frames
                scratch = 0;
                for (int row = 0; row < statRects.length; row++) {
                    revealedRows = (sceneTick - 25) / 3;
                    if (revealedRows < row) {
                        break;
                    }
                    // Row r first appears at sceneTick 25 + 3r, so the score row shows at 46.
                    switch (row) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            scratch = judgeCounts[row];
                            break;
                        case 6:
                            scratch = bestStreak;
                            break;
                        case 7:
                            scratch = score;
                            break;
                        default:
                            break;
                    }
                    digitRects = numberRects[statRects[row][3]];
                    // Digits are drawn right to left, and once the remaining value is 0 the blank
                    // glyph 10 is used. 45 in three digits draws glyph 10, then 4, then 5, and a
                    // count of 0 draws three blanks.
                    for (int pos = statRects[row][2] - 1; pos >= 0; pos--) {
                        digit = scratch % 10;
                        if (scratch == 0) {
                            digit = 10;
                        }
                        graphics.setClip(statRects[row][0] + pos * statRects[row][4], statRects[row][1], digitRects[digit][2], digitRects[digit][3]);
                        graphics.drawImage(images[4], statRects[row][0] + pos * statRects[row][4] - digitRects[digit][0],
                                statRects[row][1] - digitRects[digit][1], Graphics.TOP | Graphics.LEFT);
                        scratch /= 10;
                    }
                }
            }
            graphics.setClip(144, 44, 88, 69);
            graphics.drawImage(images[4], 68, -103, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(144, 117, 88, 31);
            if (songNo == 0) {
                graphics.drawImage(images[18], 144, -70, Graphics.TOP | Graphics.LEFT);
            } else if (songNo == 1) {
                graphics.drawImage(images[19], 144, -70, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(images[20], 144, -70, Graphics.TOP | Graphics.LEFT);
            }
            if (sceneTick >= 55) {
                scratch = rank;
                graphics.setClip(144 + rankOffsets[scratch], 50, rankRects[scratch][2], rankRects[scratch][3]);
                graphics.drawImage(images[4], 144 + rankOffsets[scratch] - rankRects[scratch][0], 50 - rankRects[scratch][1], Graphics.TOP | Graphics.LEFT);
            }
            if (sceneTick >= 60) {
                scratch = 0;
                // The prompt switches between two source rows every 4 frames.
                if (sceneTick / 2 % 4 < 2) {
                    scratch = 1;
                }
                graphics.setClip(76, 212, 78, 18);
                graphics.drawImage(images[3], 76, 212 - 18 * scratch, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(155, 212, 48, 18);
                graphics.drawImage(images[3], 77, 194, Graphics.TOP | Graphics.LEFT);
                // The choice marker sits at x 186 for returning to the menu and at 155 for playing
                // again.
                if (endChoice == -1) {
                    graphics.setClip(186, 214, 18, 16);
                    graphics.drawImage(images[3], 77, 212, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(155, 214, 18, 16);
                    graphics.drawImage(images[3], 77, 212, Graphics.TOP | Graphics.LEFT);
                }
                // sceneTick loops from 161 back to 60, so the prompt keeps animating and the
                // earlier reveals are not repeated.
                if (sceneTick >= 162) {
                    sceneTick = 60;
                }
            }
        }

        private void saveSettings() {
            try {
                RecordStore store = RecordStore.openRecordStore("ddr", true);
                // Record layout: settings[4] as 4 big-endian bytes, then settings[1] as 4 more,
                // then 1 if musicOn is set. A settings[4] of 3 is stored as 0, 0, 0, 3.
                byte data[] = new byte[9];
                data[0] = (byte) (settings[4] >> 24 & 255);
                data[1] = (byte) (settings[4] >> 16 & 255);
                data[2] = (byte) (settings[4] >> 8 & 255);
                data[3] = (byte) (settings[4] & 255);
                data[4] = (byte) (settings[1] >> 24 & 255);
                data[5] = (byte) (settings[1] >> 16 & 255);
                data[6] = (byte) (settings[1] >> 8 & 255);
                data[7] = (byte) (settings[1] & 255);
                data[8] = (byte) (musicOn ? 1 : 0);
                // Record 1 is overwritten when the store holds any records, and created otherwise.
                // Any failure is ignored, and then nothing is saved.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        /**
         * Restores the settings from record 1 of the same store. When the device has no record
         * stores at all, the defaults stay.
         */
        private void loadSettings() {
            if (RecordStore.listRecordStores() == null) {
                return;
            }
            try {
                RecordStore store = RecordStore.openRecordStore("ddr", true);
                byte record[] = store.getRecord(1);
                this.settings[4] = 0;
                // The bytes are added back as signed values, which gives back the stored number
                // for the 0 to 3 range these settings use.
                this.settings[4] += record[0] << 24;
                this.settings[4] += record[1] << 16;
                this.settings[4] += record[2] << 8;
                this.settings[4] += record[3];
                this.settings[1] = 0;
                this.settings[1] += record[4] << 24;
                this.settings[1] += record[5] << 16;
                this.settings[1] += record[6] << 8;
                this.settings[1] += record[7];
                this.musicOn = (record[8] == 1);
                // difficulty follows the loaded setting.
                this.difficulty = this.settings[1];
                record[8] = (byte) (this.musicOn ? 1 : 0);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        /**
         * Only records the request; the run loop stops the current sound and plays this one before
         * the next repaint.
         */
        public void requestSound(int sound) {
            pendingSound = sound;
        }

        public void stopIfPlaying() {
            if (currentSound >= 0) {
                stopSound();
            }
        }

        /**
         * Stops the player if it is running. Any exception, including one from a player that was
         * never created, is ignored.
         */
        public void stopSound() {
            try {
                if (player.getState() == Player.STARTED) {
                    System.out.println("stop nowsound = " + currentSound);
                    player.stop();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Replaces the player with a new one for sound index and starts it. Index 1 with
         * characterId 3 gives "3s1.mid", while index 4 gives "s4.mid". With music off the request
         * is only dropped. currentSound takes pendingSound, which equals index when the run loop
         * makes the call.
         */
        public void playSound(int index) {
            try {
                if (musicOn) {
                    if (player != null) {
                        player.close();
                    }
                    try {
                        // songs below 3 exist once per character
                        player = Manager.createPlayer(
                                getClass().getResourceAsStream((index >= 3 ? "" : String.valueOf(characterId)) + "s" + index + ".mid"), "audio/midi");
                        player.deallocate();
                    } catch (Exception e) {
                    }
                    player.prefetch();
                    player.start();
                    currentSound = pendingSound;
                    pendingSound = -1;
                } else {
                    pendingSound = -1;
                }
            } catch (Exception e) {
                System.out.println("PLAY SOUND E " + e.toString());
            }
        }

        public void playerUpdate(Player player, String event, Object data) {
        }

        /**
         * The game loop. Each pass, holding the canvas's lock, starts a pending sound, and then
         * repaint and serviceRepaints make paint draw one frame. States 0 and 2 do not sleep here;
         * state 3 paces itself in runGame and state 1 below. quitRequested ends the loop through
         * notifyDestroyed.
         */
        public void run() {
            if (blocked) {
                owner.notifyDestroyed();
                return;
            }
            while (true) {
                synchronized (this) {
                    if (!quitRequested) {
                        if (pendingSound >= 0) {
                            this.stopIfPlaying();
                            this.playSound(this.pendingSound);
                        }
                        this.repaint();
                        this.serviceRepaints();
                        // the fade-in runs at a fixed 40 ms per frame
                        if (this.state == 1) {
                            try {
                                this.frameStart = System.currentTimeMillis();
                                // lastFrameTime starts at 0, so the first fade frame does not
                                // wait. With the last frame at 1000 and now at 1025, the thread
                                // sleeps 15 ms.
                                while (this.frameStart < this.lastFrameTime + 40L) {
                                    Thread.sleep(this.lastFrameTime + 40L - this.frameStart);
                                    this.frameStart = System.currentTimeMillis();
                                }
                                this.lastFrameTime = System.currentTimeMillis();
                            } catch (InterruptedException ex) {
                            }
                        }
                        continue;
                    } else {
                        owner.notifyDestroyed();
                    }
                }
                return;
            }
        }

        /**
         * In menus the number keys and game actions become keyFlags bits: 8192 down, 4096 up,
         * 32768 left, 16384 right and 1024 select.
         */
        protected void keyPressed(int keyCode) {
            if (state == 2) {
                // -6 and -7 are read as the select and back soft keys; the flags they set last
                // until the end of the next paint.
                if (keyCode == -6) {
                    softKeyPressed = true;
                } else if (keyCode == -7) {
                    backPressed = true;
                }
                switch (menuState) {
                    case 0:
                        if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
                            keyFlags |= 8192;
                        } else if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
                            keyFlags |= 4096;
                        } else if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
                            keyFlags |= 32768;
                        } else if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
                            keyFlags |= 16384;
                        } else if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                            keyFlags |= 1024;
                        }
                        break;
                    case 1:
                        // In settings the soft key acts on the current row at once and the method
                        // returns, so the switch below does not act on it again.
                        if (softKeyPressed) {
                            switch (menuCursor) {
                                case 0:
                                    settings[4] = (settings[4] + 1) % 4;
                                    break;
                                case 1:
                                    settings[1] = (3 + settings[1] + 1) % 3;
                                    this.difficulty = settings[1];
                                    break;
                                case 2:
                                    musicOn = !musicOn;
                                    break;
                                case 3:
                                    softKeyPressed = false;
                                    this.saveSettings();
                                    this.stateEntered = false;
                                    this.menuState = 0;
                                    menuCursor = 0;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (backPressed) {
                            this.saveSettings();
                            this.stateEntered = false;
                            this.menuState = 0;
                            menuCursor = 0;
                        } else if (this.getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
                            // Down and up skip rows whose menuEnabled entry is false; all four
                            // entries are true.
                            do {
                                menuCursor = (menuCursor + 1) % 4;
                            } while (!menuEnabled[menuCursor]);
                        } else if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
                            do {
                                menuCursor = (4 + menuCursor - 1) % 4;
                            } while (!menuEnabled[menuCursor]);
                        }
                        // Right, fire, 5 or 6 step the current row's value forward, and left or 4
                        // step it back. The arrow band cycles 0 to 3, so left from 0 gives 3. The
                        // difficulty cycles 0 to 2, and music toggles either way. Row 3 saves and
                        // returns to the main menu.
                        switch (menuCursor) {
                            case 0:
                                if (softKeyPressed || getGameAction(keyCode) == RIGHT || getGameAction(keyCode) == FIRE || keyCode == KEY_NUM6 || keyCode == KEY_NUM5) {
                                    settings[4] = (settings[4] + 1) % 4;
                                } else if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
                                    settings[4] = (4 + settings[4] - 1) % 4;
                                }
                                break;
                            case 1:
                                if (softKeyPressed || getGameAction(keyCode) == RIGHT || getGameAction(keyCode) == FIRE || keyCode == KEY_NUM6 || keyCode == KEY_NUM5) {
                                    settings[1] = (3 + settings[1] + 1) % 3;
                                    difficulty = settings[1];
                                } else if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
                                    settings[1] = (3 + settings[1] - 1) % 3;
                                    difficulty = settings[1];
                                }
                                break;
                            case 2:
                                if (softKeyPressed || getGameAction(keyCode) == RIGHT || getGameAction(keyCode) == FIRE || keyCode == KEY_NUM6 || keyCode == KEY_NUM5) {
                                    musicOn = !musicOn;
                                } else if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
                                    musicOn = !musicOn;
                                }
                                break;
                            case 3:
                                if (softKeyPressed || getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                                    softKeyPressed = false;
                                    this.saveSettings();
                                    this.stateEntered = false;
                                    this.menuState = 0;
                                    menuCursor = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
                            keyFlags |= 8192;
                        } else if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
                            keyFlags |= 4096;
                        } else if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                            keyFlags |= 1024;
                        } else if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
                            keyFlags |= 32768;
                        } else if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
                            keyFlags |= 16384;
                        }
                        break;
                    case 3:
                        // Back on the song list goes to the main menu through hideNotify's reset.
                        if (backPressed) {
                            this.hideNotify();
                            this.showNotify();
                            break;
                        }
                        // Selecting a song also requests sound 3, the file "s3.mid".
                        if (softKeyPressed || this.getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                            keyFlags |= 1024;
                            this.requestSound(3);
                        } else if (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
                            keyFlags |= 8192;
                        } else if (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
                            keyFlags |= 4096;
                        }
                        break;
                    default:
                        break;
                }
            } else if (state == 3) {
                // In the game, the -6 key acts on the results screen the same way fire does below.
                if (keyCode == -6) {
                    if (scene == 2) {
                        // Playing again restarts scene 4 with the song data still in songBuffer;
                        // runGameStart reloads the freed images.
                        if (endChoice == 0) {
                            sceneInit = false;
                            sceneTick = 0;
                            scene = 4;
                            images[0] = null;
                            images[1] = null;
                            System.gc();
                            images[2] = null;
                            images[18] = null;
                            images[19] = null;
                            images[20] = null;
                            images[3] = null;
                            images[4] = null;
                            System.gc();
                            frameTime = System.currentTimeMillis();
                            playingGame = false;
                            return;
                        }
                        prevState = state;
                        state = 2;
                        stateEntered = false;
                        menuState = 0;
                        returnedToMenu = true;
                        scene = 1;
                        images[0] = null;
                        images[1] = null;
                        System.gc();
                        images[2] = null;
                        images[3] = null;
                        images[18] = null;
                        images[19] = null;
                        images[20] = null;
                        System.gc();
                        loadImage(5);
                        loadImage(6);
                        loadImage(7);
                        loadImage(8);
                        loadImage(9);
                        loadImage(10);
                    }
                } else if (keyCode == -7) {
                    // Back during the start sequence or the play stops the music and returns to
                    // the main menu.
                    if (scene == 0 || scene == 4) {
                        hideNotify();
                        showNotify();
                    }
                } else {
                    switch (scene) {
                        case 0:
                            // laneMasks pairs 4 with LEFT, 8 with DOWN, 2 with UP and 6 with
                            // RIGHT, so a key that also reports the matching game action still
                            // presses only one lane.
                            if (getGameAction(keyCode) == LEFT) {
                                keyPressedFlags[0] = true;
                            }
                            if (getGameAction(keyCode) == RIGHT) {
                                keyPressedFlags[1] = true;
                            }
                            if (getGameAction(keyCode) == DOWN) {
                                keyPressedFlags[2] = true;
                            }
                            if (getGameAction(keyCode) == UP) {
                                keyPressedFlags[3] = true;
                            }
                            if (keyCode == KEY_NUM2) {
                                keyPressedFlags[4] = true;
                            }
                            if (keyCode == KEY_NUM4) {
                                keyPressedFlags[5] = true;
                            }
                            if (keyCode == KEY_NUM6) {
                                keyPressedFlags[6] = true;
                            }
                            if (keyCode == KEY_NUM8) {
                                keyPressedFlags[7] = true;
                            }
                            break;
                        case 2:
                            if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                                if (endChoice == 0) {
                                    sceneInit = false;
                                    sceneTick = 0;
                                    scene = 4;
                                    images[0] = null;
                                    images[1] = null;
                                    System.gc();
                                    images[2] = null;
                                    images[18] = null;
                                    images[19] = null;
                                    images[20] = null;
                                    images[3] = null;
                                    images[4] = null;
                                    System.gc();
                                    frameTime = System.currentTimeMillis();
                                    playingGame = false;
                                    return;
                                }
                                prevState = state;
                                state = 2;
                                stateEntered = false;
                                menuState = 0;
                                returnedToMenu = true;
                                scene = 1;
                                images[0] = null;
                                images[1] = null;
                                System.gc();
                                images[2] = null;
                                images[3] = null;
                                images[18] = null;
                                images[19] = null;
                                images[20] = null;
                                System.gc();
                                loadImage(5);
                                loadImage(6);
                                loadImage(7);
                                loadImage(8);
                                loadImage(9);
                                loadImage(10);
                            } else if (sceneTick > 60) {
                                // The choice can change only after frame 60, once the prompt is
                                // shown: left picks playing again and right the menu.
                                if (getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
                                    endChoice = 0;
                                } else if (getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
                                    endChoice = -1;
                                }
                            }
                            break;
                        case 3:
                            if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
                                prevState = state;
                                state = 2;
                                stateEntered = false;
                                menuState = 0;
                                returnedToMenu = true;
                                scene = 1;
                                showScore = false;
                                images[0] = null;
                                images[1] = null;
                                System.gc();
                                images[2] = null;
                                images[3] = null;
                                images[18] = null;
                                images[19] = null;
                                images[20] = null;
                                System.gc();
                                loadImage(5);
                                loadImage(6);
                                loadImage(7);
                                loadImage(8);
                                loadImage(9);
                                loadImage(10);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * On the scroll screen any release clears all menu bits, which ends scrolling. During
         * play, each released key clears the flag that keyPressed set for it.
         */
        protected void keyReleased(int keyCode) {
            if (state == 2 && this.menuState == 2) {
                keyFlags = 0;
            }
            if (scene == 0) {
                if (getGameAction(keyCode) == LEFT) {
                    keyPressedFlags[0] = false;
                }
                if (getGameAction(keyCode) == RIGHT) {
                    keyPressedFlags[1] = false;
                }
                if (getGameAction(keyCode) == DOWN) {
                    keyPressedFlags[2] = false;
                }
                if (getGameAction(keyCode) == UP) {
                    keyPressedFlags[3] = false;
                }
                if (keyCode == KEY_NUM2) {
                    keyPressedFlags[4] = false;
                }
                if (keyCode == KEY_NUM4) {
                    keyPressedFlags[5] = false;
                }
                if (keyCode == KEY_NUM6) {
                    keyPressedFlags[6] = false;
                }
                if (keyCode == KEY_NUM8) {
                    keyPressedFlags[7] = false;
                }
            }
        }

    }
}
