/*
 * Runs a story game on a 240×320 canvas. A thread calls tick at most ten times a second and then
 * repaints, and both switch on the screen state in state, with earlier states kept in stateStack.
 * Script states call execute, a stack interpreter over bytecode and the 16-bit scriptMemory. Its
 * actions in dispatchAction load resources, push new states and build sprites, and scripts and
 * engine also exchange values through config. Sprites live in parallel arrays of up to 32 slots:
 * updateAnimations advances each one's effect and paintObjects draws it. The draw helpers use
 * graphics, which paint sets before renderFrame runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main game canvas; runs the script bytecode interpreter.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Script code loaded from the "/s" resource by loadResources. execute reads opcodes here at
     * pc, and jumps and calls move pc within it.
     */
    private byte[] bytecode;
    /**
     * The script's 16-bit data space, also loaded by loadResources. Globals, call headers,
     * strings, the symbol table whose start sits in word 2, and the ranges saved to the record
     * store all live here. Values are stored as unsigned chars, and most loads cast to short to
     * get them back signed.
     */
    private char[] scriptMemory;
    /**
     * Script operand stack and locals, 128 slots; sp indexes the top element.
     */
    private int[] stack = new int[128];
    /**
     * Call records of five ints each: return pc, saved fp, header flags, exit value, and the stack
     * floor that checkStack tests. With 80 entries the deepest record starts at 75, fifteen levels
     * above the base record at 0.
     */
    private int[] callFrames = new int[80];
    /**
     * Offset of the next opcode in bytecode. execute keeps it between calls, so a script that
     * yields resumes where it stopped on the next tick.
     */
    private int pc;
    /**
     * Index of the top element of stack, not the next free slot: push pre-increments and pop
     * post-decrements.
     */
    private int sp;
    /**
     * Value execute returns when an action yields; resetInterpreter sets it to 0.
     */
    private int yieldValue;
    /**
     * Frame base: the index of the top of stack when the current call was entered. Locals are
     * addressed as fp plus an offset, and leaveFrame drops the arguments by counting down from it.
     */
    private int fp;
    /**
     * Index into callFrames of the current record, a multiple of 5. Record 0 is the base record
     * that resetInterpreter sets up.
     */
    private int frameTop;
    /**
     * State value 1. The frame builders add nonGameShiftY only while state differs from it, and
     * paintObjects skips its black clear in this state.
     */
    private static final int MODE_GAME = 1;
    /**
     * State value 2, the animated title menu that tick handles and drawTitleScreen draws.
     */
    private static final int STATE_MAIN_MENU = 2;
    /**
     * Size of the per-sprite arrays. The add methods drop a new sprite once spriteCount reaches
     * it.
     */
    private static final int MAX_SPRITES = 32;
    /**
     * Current screen state that tick and renderFrame switch on; 0 is the splash. pushState saves
     * the old value first, while direct assignments such as state = 3 leave stateStack untouched.
     */
    private int state = 0;
    // config[25] - object count
    private int[] config = new int[68];
    /**
     * Ticks before a choice list takes the highlighted entry by itself, picked by config[13] 0 to
     * 3. State 10 and drawMenu skip the countdown and the timer bar when the index is 3.
     */
    private final int[] choiceTimeouts = {50, 100, 150, 200};
    /**
     * Counts down from choiceTimeouts[config[13]] once per tick in state 10. drawMenu turns it
     * into the filled length of the timer bar.
     */
    private int delayCounter;
    /**
     * Maps the small transform codes used by the draw helpers to the values drawRegion takes; the
     * static block fills it.
     */
    public static final int[] TRANSFORMS;
    private int[] stateStack = new int[10];
    private int stateDepth = 0;
    /**
     * Font.getFont(32, 0, 8) asks for the monospace face, plain style, small size. charWidth,
     * fontHeight and all text layout below derive from it.
     */
    private final Font font = Font.getFont(32, 0, 8);
    /**
     * Instance initializers run in declaration order. font must stay above fontHeight, and
     * fontHeight above nameBoxHeight.
     */
    private final int fontHeight = font.getHeight();
    /**
     * Width of the sample character, used as the cell width by charsPerLine, the name box, the
     * menus and the dialogue grid.
     */
    private final int charWidth = font.charWidth('\u53e3');
    private Graphics graphics;
    private Image offscreenImage;
    /**
     * Frame count for each of the four transition types that drawTransition draws. Actions 1 and 2
     * copy the entry for the chosen type into config[1] as the countdown.
     */
    private final int[] transitionSteps = {4, 4, 4, 4};
    /**
     * Five colours for the fight HUD frame, used in order by drawState mode 0.
     */
    private final int[] hpBarFrameColors = {10526880, 5855568, 8423800, 16777215, 15854818};
    /**
     * Four glyph widths plus 22 pixels: a 12-pixel glyph gives 12 * 4 + 22 = 70. Field
     * initializers run in declaration order, so this must stay below charWidth. Moved above it,
     * it would read 0.
     */
    private final int nameBoxWidth = (charWidth << 2) + 22;
    private final int nameBoxHeight = fontHeight + 8;
    /**
     * Captions that drawOptionsMenu shows when config[37] is 1. selectedIndex picks the entry
     * directly, so the left and right columns share this list.
     */
    private final String[] firstTrialOptions = {"\u5ba3\u8bc1\u4eba\u6885\u5a18", "\u4f7f\u7528\u60ca\u5802\u6728",
            "\u4f7f\u7528\u7b1e\u5211", "\u4f7f\u7528\u6756\u5211"};
    /**
     * Captions used when config[37] is 3, again indexed directly by selectedIndex, 0 to 5.
     */
    private final String[] secondTrialOptions = {"\u5ba3\u8bc1\u4eba\u516b\u738b\u7237", "\u5ba3\u8bc1\u4eba\u674e\u6c0f",
            "\u5ba3\u8bc1\u4eba\u9648\u7433", "\u4f7f\u7528\u60ca\u5802\u6728", "\u4f7f\u7528\u7b1e\u5211",
            "\u4f7f\u7528\u6756\u5211"};
    /**
     * Incremented on each tick of state 2. It drives the blink every 20 ticks and the key lock on
     * the first tick.
     */
    private int titleTicks;
    private final int[] bgColors = { 10652006, 5523255 };
    private int cloudTicks;
    private int groundTicks;
    private int cloudScroll = 0;
    private int groundScroll = 0;
    private boolean cloudMovingLeft;
    private boolean groundMovingUp;
    /**
     * Horizontal position of the hill layer. It advances 3 px per title tick, wraps to 0 once past
     * 362, and is drawn at hillScroll - 122.
     */
    private int hillScroll;
    /**
     * Set every 20 title ticks. drawTitleScreen shows one image for a frame and then hands over to
     * blinkActive, which shows a second image on the next frame.
     */
    private boolean blinkFlag;
    private boolean blinkActive;
    public String helpText = "游戏描述：\n包青天系列之狸猫换太子\n游戏规则：\n寻找线索找出最后真相\n游戏操作：\n"
			+ "左软键：打开游戏菜单/确定选择；\n右软键：打开地点选择菜单；\n导航键上/数字键2：菜单及选项往上；\n"
			+ "导航键下/数字键8：菜单及选项往下；\n导航键左/数字键4：选项往左；\n导航键右/数字键6：选项往右；\n"
			+ "导航键中/数字键5：确认继续；\n对话中长按确认继续键可快速跳过对话。\n"
			+ "小游戏部分：按照显示次序按数字键过招，敌人出招时，按数字键0可以回避。\n\n"
			+ "客服电话：000-00000000\n客服Email：help@studio.example";
    public String aboutText = "版权所有：\n青石游戏工作室\n\n开发商：青石游戏工作室\n版本：1.0\n中国大陆地区由示例发行公司独家发行\n"
			+ "Power by SampleWorks\n制作人：张三\n程序设计：李四、王五\n美术设计：赵六";
    public String[] endingTexts = { "学艺不精！魂断江湖！", "糊涂断案！妄为青天！",
			"包公秉公断案，不畏强权，终让李氏母子相认。狸猫换太子便成为了一段佳话。流传千古。" };
    /**
     * Line count returned by the last drawWrappedString call; states 5 and 6 limit scrolling with
     * it.
     */
    public int lineCount;
    /**
     * Set as a side effect by drawWrappedText to how many rows fit its height. The scroll logic
     * and drawScrollbar read it.
     */
    public int visibleLines;
    /**
     * First wrapped line shown on the help and about screens.
     */
    public int scrollPos;
    private final String[] pauseMenuLabels = { "回到游戏", "设置", "帮助", "关于", "退出" };
    /**
     * Line pitch of wrapped text and of the dialogue grid, font height plus 2.
     */
    private final int rowHeight = fontHeight + 2;
    private final int[] animOffset = { 0, 1, 2, 1 };
    /**
     * Created and seeded in initGame. nextRandomByte uses it, so nothing that draws random bytes
     * can run before initGame.
     */
    private Random random;
    /**
     * Loop flag for run. The quit entry of the title menu and an interpreter exception clear it,
     * which ends the thread.
     */
    private boolean running = true;
    /**
     * Frames completed by run. Its low bits drive the blinking and wobbling of arrows and text.
     */
    public long tickCount = 0;
    /**
     * Cursor shared by the menu states. Each state that opens a menu resets it, and the choice
     * states push it to the script as their result.
     */
    private int selectedIndex;
    // colour table, rows of 16 entries indexed by (row << 4) + colour index
    private static int[] palette;
    // tile data: colour indices followed by width and height in the last two bytes
    private byte[][] tileData = new byte[101][];
    /**
     * Stored in the save record right after config; action 18 and initGame reset it to 0.
     */
    private int loadState;
    /**
     * 0 until the first exit from the start-up settings screen. While it is 0, drawSettingsMenu
     * shows an extra caption and key -7 moves on to the title menu instead of popping.
     */
    private int introStep;
    /**
     * Read in groups of four per block: first slot of the single entries, their count, first slot
     * of the shared range, and its size. Column 0 must match baseTileStarts and column 2 must
     * match partTileStarts, and a record's column 2 plus column 3 gives the next distinct column 2
     * (13 + 6 = 19, 19 + 5 = 24). Edit these tables together.
     */
    private final int[] frameBlockLayout = { 0, 2, 13, 6, 2, 1, 19, 5, 3, 1, 24, 3, 4, 1, 27, 3, 5, 1,
			30, 4, 6, 1, 34, 5, 7, 1, 39, 5, 7, 1, 39, 5, 7, 1, 39, 5, 7, 1, 39, 5,
			8, 1, 44, 7, 8, 1, 51, 4, 9, 1, 55, 6, 10, 1, 61, 5, 11, 1, 66, 4, 12, 1, 70,
			5 };
    /**
     * Resource number for each frame block: the file is "/g" plus this number. Blocks 6 to 9 share
     * file 6, as their layout records are the same.
     */
    private final int[] frameBlockFiles = { 0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 7, 8, 9, 10, 11, 12 };
    /**
     * Decoded image groups indexed like imagePaths. loadImages fills a group and releaseImages
     * drops it, so a draw that uses a released group fails.
     */
    private Image[][] images = new Image[6][];
    /**
     * Number of images stored in each resource of imagePaths; loadImages reads exactly this many
     * length-prefixed entries.
     */
    private final int[] imageCounts = { 8, 3, 13, 12, 4, 2 };
    private final String[] imagePaths = { "/mu", "/smap", "/ui", "/sg", "/ju", "/ld" };
    /**
     * Row pitch of the choice menus drawn by drawMenu.
     */
    private final int boxHeight = fontHeight + 2;
    /**
     * Characters that fit in the 110-pixel text column of the single-column menu: 9 with a
     * 12-pixel glyph.
     */
    private final int charsPerLine = 110 / charWidth;
    /**
     * Lengths of the four border segments of the choice timer; timerBarLength is their sum, 504.
     */
    private final int[] timerSegmentLengths = { 109, 174, 110, 111 };
    private final int timerBarLength = timerSegmentLengths[0] + timerSegmentLengths[1] + timerSegmentLengths[2] + timerSegmentLengths[3];
    /**
     * Four groups of four values. The ones derived from timerSegmentLengths are 110, 175, 111, 127,
     * 132 and 112, so changing those lengths moves them. They must stay declared after them.
     */
    private final int[] timerSegmentRects = { 0, 25, 4, timerSegmentLengths[0] + 1, 0, 25, timerSegmentLengths[1] + 1, 4, 235, 25, 4, timerSegmentLengths[2] + 1, 240 - timerSegmentLengths[3] - 2, 25 + timerSegmentLengths[2] - 3, timerSegmentLengths[3] + 1, 4 };
    /**
     * Cycled by tickCount & 3 at the growing tip of the timer bar.
     */
    private final int[] barColors = { 10431793, 13452105, 16733537, 16745096 };
    /**
     * Ticks spent on the current key or attack in the fight, compared with keyTickLimits.
     */
    private int attackTimer = 0;
    /**
     * Ticks since the current fightPhase began, advanced at the end of updateSequenceGame.
     */
    private int phaseTicks = 0;
    /**
     * Total fight ticks, compared with the limit in config[41].
     */
    private long elapsed = 0L;
    private int playerHp;
    private int enemyHp;
    /**
     * Ticks allowed per key in phase 1 and, times four, the length of an enemy attack in phase 2.
     * config[18] picks 0 to 2.
     */
    private final int[] keyTickLimits = { 20, 15, 10 };
    /**
     * Key codes 49 to 57, which Canvas reports for keys '1' to '9'. The fight draws its answers
     * from here.
     */
    private int[] digitKeyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57 };
    /**
     * Fight phases: 0 intro slide, 1 key sequence, 2 enemy attack, 3 result, 4 the enemy is hit, 5
     * the player is hit. updateSequenceGame moves between them and drawFightScene draws each.
     */
    private int fightPhase;
    private int playerSpriteX;
    private int playerSpriteY;
    private int enemySpriteX;
    private int enemySpriteY;
    /**
     * The four key codes the player must press in order in phase 1; answerIndex counts how many
     * were matched.
     */
    private int[] answerSequence = new int[4];
    private int answerIndex;
    /**
     * Frames shown of a hit in phases 4 and 5, cleared on entering them.
     */
    private int resultTicks;
    /**
     * Set by a dodge key in phase 2, or at random for the enemy in phase 4. While it is set, phase
     * 5 skips the player's hp loss and the fighter is drawn flipped.
     */
    private boolean dodgeActive;
    private boolean dodgePressed;
    private int dodgeTicks;
    /**
     * Random position of the dodge hint shown near the end of an enemy attack, picked during each
     * phase-1 setup.
     */
    private int dodgeHintX;
    private int dodgeHintY;
    /**
     * Up to 15 entries per choice list; lineLengths, lineChars and linePages share the entry
     * index.
     */
    private int[] lineLengths = new int[15];
    private char[][] lineChars = new char[15][];
    private int[] linePages = new int[15];
    /**
     * Cleared by the actions that open a list state. That state's first tick pops its arguments,
     * loads the entries and then sets it, so the pops happen once.
     */
    private boolean dataLoaded;
    /**
     * Written first in the save record. playMusic still records the requested track while it is
     * false.
     */
    private boolean soundOn = true;
    /**
     * Toggle shown on the settings screens. config[45] mirrors it, 0 for on and 1 for off.
     */
    private boolean crowdAnimOn = true;
    /**
     * Ticks the current splash image has been shown; at 15 state 0 moves on.
     */
    private int splashTicks = 0;
    private Image splashImage;
    /**
     * Number in the splash file name "/l<n>.png". State 0 shows 1, then 2, then runs initGame.
     */
    private int splashIndex;
    /**
     * Ticks since a choice list opened. During the first five, keys are dropped and drawMenu plays
     * the opening stripes.
     */
    private int choiceOpenTicks = 0;
    /**
     * Index into endingTexts, set by action 41 before state 17.
     */
    private int endingIndex;
    /**
     * Two lists of up to eight values read from scriptMemory on entering state 20; config[37] and
     * config[38] hold their counts.
     */
    private int[][] battleStats = new int[2][8];
    /**
     * Ticks in state 20; keys are ignored for the first ten.
     */
    private int idleTicks;
    /**
     * Number of live sprites: slots 0 to spriteCount - 1 are valid, and config[25] is updated
     * after each change.
     */
    private int spriteCount;
    /**
     * Effect mode of each sprite, 0 to 18. updateAnimations and paintObjects both switch on it.
     */
    private int[] spriteType = new int[MAX_SPRITES];
    /**
     * Frame counter of the current effect. Most effects do their setup while it is 0.
     */
    private int[] spriteCounter = new int[MAX_SPRITES];
    // sprite pixel data
    private int[][] objectPixels = new int[MAX_SPRITES][];
    /**
     * tileData index of the sprite's tile; type 15 stores its buffer height here instead.
     */
    private int[] spriteTile = new int[MAX_SPRITES];
    /**
     * Palette row for recolouring; type 15 stores its buffer width here instead.
     */
    private int[] spritePaletteRow = new int[MAX_SPRITES];
    private int[] spriteX = new int[MAX_SPRITES];
    private int[] spriteY = new int[MAX_SPRITES];
    /**
     * End point of a move. Each frame the move code closes 1/remaining of the gap, so the last
     * frame lands exactly.
     */
    private int[] spriteTargetX = new int[MAX_SPRITES];
    private int[] spriteTargetY = new int[MAX_SPRITES];
    /**
     * True when sourcePixels already holds finished colours, so effects copy from it instead of
     * recolouring the tile.
     */
    private boolean[] usesSourcePixels = new boolean[MAX_SPRITES];
    /**
     * Second pixel buffer for sprites with finished, merged or scaled pixels; type 13 keeps its
     * scaled copy here.
     */
    private int[][] sourcePixels = new int[MAX_SPRITES][];
    /**
     * One flag per pixel, marking pixels a dissolve has already changed. Only types 1 and 2
     * allocate it.
     */
    private boolean[][] dissolveMask = new boolean[MAX_SPRITES][];
    /**
     * Frames a type-13 sprite takes to reach its target, because its spriteParam holds the scale.
     */
    private int[] spriteMoveFrames = new int[MAX_SPRITES];
    /**
     * Per-type parameter: a frame count for moves and strips, a power of two for dissolves, a
     * scale for type 13, a jitter range for type 9 and a wave amplitude for type 7.
     */
    private int[] spriteParam = new int[MAX_SPRITES];
    /**
     * Text for type-14 shapes of kind 2, indexed by the shape's colour slot.
     */
    private final String[] heroNames = { "开", "堂", "威", "武", "张龙", "赵虎", "王朝", "马汉", "公孙策", "展昭" };
    /**
     * Frame table indexed [group][variant][frame]. Each frame is a list of (part, dx, dy) triples
     * placing part tiles relative to the group's base tile. Group 0 has two variants and the
     * others one.
     */
    private final int[][][][] animFrames = {
		{ { { 0, -26, -62 }, { 0, -26, -62, 1, 46, -31 }, { 0, -26, -62, 2, 46, -31 }, { 0, -26, -62, 3, 46, -31 }, { 0, -26, -62, 4, 46, -31 } }, 
			  { { 5, 33, -62 }, { 5, 33, -62, 1, 40, -28 }, { 5, 33, -62, 2, 40, -28 }, { 5, 33, -62, 3, 40, -28 }, { 5, 33, -62, 4, 40, -28 } } }, 
		{ { { 0, 20, -64 }, { 0, 20, -64, 1, 27, -26 }, { 0, 20, -64, 2, 27, -26 }, { 0, 20, -64, 3, 27, -26 }, { 0, 20, -64, 4, 27, -26 } } },               
		{ { { 0, 25, -48 }, { 0, 25, -48, 1, 36, -26 }, { 0, 25, -48, 2, 36, -26 } } },                           
		{ { { 0, 30, -52 }, { 0, 30, -52, 1, 35, -27 }, { 0, 30, -52, 2, 35, -27 } } },               
		{ { { 0, 32, -66 }, { 0, 32, -66, 1, 38, -30 }, { 0, 32, -66, 2, 38, -30 }, { 0, 32, -66, 3, 38, -30 } } },               
		{ { { 0, 34, -69 }, { 0, 34, -69, 1, 39, -29 }, { 0, 34, -69, 2, 39, -29 }, { 0, 34, -69, 3, 39, -29 }, { 0, 34, -69, 4, 39, -29 } } },               
		{ { { 0, 26, -66, 1, 38, -33 } } },               
		{ { { 0, 26, -66, 2, 38, -33 } } },               
		{ { { 0, 26, -66, 3, 38, -33 } } },               
		{ { { 0, 26, -66, 4, 38, -33 } } },               
		{ { { 0, 24, -52 }, { 0, 24, -52, 1, 31, -31 }, { 0, 24, -52, 2, 31, -31 }, { 0, 24, -52, 3, 31, -31 }, { 0, 24, -52, 4, 31, -31 }, { 0, 24, -52, 5, 31, -31 }, { 0, 24, -52, 6, 31, -31 } } },               
		{ { { 0, 24, -53 }, { 0, 24, -53, 1, 33, -28 }, { 0, 24, -53, 2, 33, -28 }, { 0, 24, -53, 3, 33, -28 } } },               
		{ { { 0, 3, -44 }, { 0, 3, -44, 1, 37, -27 }, { 0, 3, -44, 2, 37, -27 }, { 0, 3, -44, 3, 37, -27 }, { 0, 3, -44, 4, 37, -27 }, { 0, 3, -44, 5, 37, -27 } } },               
		{ { { 0, 11, -46 }, { 0, 11, -46, 1, 23, -26 }, { 0, 11, -46, 2, 23, -26 }, { 0, 11, -46, 3, 23, -26}, { 0, 11, -46, 4, 23, -26 } } },               
		{ { { 0, 11, -69 }, { 0, 11, -69, 1, 27, -36 }, { 0, 11, -69, 2, 27, -36 }, { 0, 11, -69, 3, 27, -36 } } },               
		{ { { 0, 28, -47 }, { 0, 28, -47, 1, 39, -26 }, { 0, 28, -47, 2, 39, -26 }, { 0, 28, -47, 3, 39, -26 }, { 0, 28, -47, 4, 39, -26 } } } };
    /**
     * First tileData slot of each group's part tiles; a triple's part number is added to it.
     */
    private final int[] partTileStarts = { 13, 19, 24, 27, 30, 34, 39, 39, 39, 39, 44, 51, 55, 61, 66, 70 };
    /**
     * partPaletteRows and basePaletteRows hold equal values but are separate arrays, so writing one
     * leaves the other unchanged.
     */
    private final int[] partPaletteRows = { 60, 18, 2, 9, 0, 16, 21, 21, 23, 23, 7, 5, 12, 11, 14, 19 };
    /**
     * First tileData slot of each group's base tiles; the variant is added to it.
     */
    private final int[] baseTileStarts = { 0, 2, 3, 4, 5, 6, 7, 7, 7, 7, 8, 8, 9, 10, 11, 12 };
    private final int[] basePaletteRows = { 60, 18, 2, 9, 0, 16, 21, 21, 23, 23, 7, 5, 12, 11, 14, 19 };
    /**
     * Vertical offset per group that the frame builders apply while state is not MODE_GAME.
     */
    private final int[] nonGameShiftY = { 136, 136, 137, 134, 136, 132, 135, 135, 135, 135, 144, 144, 140, 135, 143, 136 };
    /**
     * Image built from a sprite's finished pixels. While it is null, paintObjects draws the pixel
     * array with drawRGB instead.
     */
    private Image[] spriteImages = new Image[MAX_SPRITES];
    private int[] spriteWidth = new int[MAX_SPRITES];
    private int[] spriteHeight = new int[MAX_SPRITES];
    /**
     * Set whenever the scene changes. drawBackgroundFill and paintObjects draw only while it is
     * set, and paintObjects clears it.
     */
    private boolean dirty;
    /**
     * Added to each sprite position in paintObjects by the shake and bounce phases.
     */
    private int shakeOffsetX;
    private int shakeOffsetY;
    private int shakeAmplitude;
    private int shakeTicks;
    /**
     * Length in ticks of shake phases 1 to 3, indexed by shakePhase.
     */
    private final int[] shakePhaseLengths = { 0, 20, 10, 6 };
    private int shakePhase;
    /**
     * Loading bar value, 0 to 100. showLoadingProgress advances it and resets it to 0 at 100, and
     * hideNotify defers the pause while it is in between.
     */
    private int loadProgress;
    /**
     * Makes renderFrame draw the loading screen instead of the current state.
     */
    private boolean loadingScreenPending;
    private Image[] loadingImages;
    /**
     * The dialogue page, five rows of eleven cells, filled by state 9 and drawn by renderFrame.
     */
    public char[][] charRows = new char[5][11];
    /**
     * Up to four (row, col, colour) entries from '*' codes; row -1 marks an empty entry.
     */
    private int[][] highlightCells = new int[4][3];
    /**
     * Asks state 9 to lay out the next page on its next tick. renderFrame draws nothing for state
     * 9 while it is set.
     */
    private boolean newPagePending = true;
    /**
     * Characters of the page shown so far. It grows by one per tick and is set to 200, past the 55
     * cells, to show the whole page.
     */
    private int revealedChars = 0;
    private boolean pageFullyShown = false;
    /**
     * Remembers a space in the previous cell; two spaces in a row end the reveal as if the page
     * were full.
     */
    private boolean prevCharWasSpace = false;
    /**
     * Speaker names indexed by config[6]. The '%' code maps 'a' to 'z' onto 0 to 25 and 'A' onward
     * onto 26 and up.
     */
    private final String[] characterNames = { "包公", "公孙策", "王朝马汉", "八贤王", "陈琳", "郭槐", "张龙赵虎", "李氏", "展昭",
        "白玉堂", "刘后", "女孩", "梅娘", "众人", "刺客", "方丈", "杂役", "宋仁宗", "寇珠鬼魂", "？？？", "众人", "主持", "卫兵", 
        "赵国栋", "江湖人士", "流氓", "大汉", "开车人", "女学生", "保安", "小混混", "小偷", "黑衣男", "占卜女人", "街舞者",
        "陌生人", "警察", "武馆招待", "黑市商人", "", "小孩", "郭可婷", "青石" };
    /**
     * Horizontal centre of the name box, where the speaker name is centred.
     */
    private final int nameBoxCenterX = nameBoxWidth >> 1;
    /**
     * Top of the speaker name. With a 16-pixel font it is 177, 4 px below the name box top at 173.
     */
    private final int nameTextY = 195 - fontHeight - 5 + 3;
    /**
     * Prompt positions laid out like a phone keypad: key 1 at column 0 row 0, key 5 in the centre,
     * key 9 at column 2 row 2.
     */
    private final int[] keypadColumnX = { 20, 80, 140 };
    private final int[] keypadRowY = { 5, 45, 85 };
    /**
     * Row 0 holds the player's shouts; rows 1, 2 and 3 hold the enemy's for config[46] 0, 1 and
     * other values. drawFightScene reveals them one character at a time.
     */
    private final String[][] attackShouts = {
	        { "九阳神功！", "猛猫下山！", "猫视眈眈！", "谈猫色变！", "如猫添翼！" },
	        { "九阴真经！", "贼眉鼠眼！", "鼠迹狐踪！", "獐头鼠目！", "投鼠忌器！" },
	        { "力劈华山！", "化骨绵掌！", "吸星大法！", "玄冥神掌！", "化功大法！" },
	        { "力劈华山！", "化骨绵掌！", "吸星大法！", "玄冥神掌！", "化功大法！", "疾风怒涛！", "覆敌破军！", "火龙冲天！", "毁天灭地！", "爆裂毒花！" }
	    };
    private int playerShoutIndex;
    private int enemyShoutIndex1;
    private int enemyShoutIndex2;
    private int enemyShoutIndex3;
    /**
     * The fight's opening and closing curtain. updateSequenceGame animates it, and drawCurtain
     * draws it only in state 11.
     */
    private boolean curtainActive;
    private boolean curtainPulse;
    private int curtainStep;
    private int curtainWidth;
    private int curtainOffset;
    /**
     * Stream of the current track; stopMusic closes it together with player.
     */
    private InputStream inputStream;
    private Player player;
    /**
     * -1 until a track is requested. Resuming from pause or turning sound on replays it.
     */
    private int currentTrack = -1;
    /**
     * Track before the last playMusic call; the fight restores it when it ends.
     */
    private int previousTrack;
    /**
     * 256·sin at 10° steps over a full turn, 36 entries, peaking at 256 at index 9. The wave
     * effect in paintObjects indexes it.
     */
    private final int[] sineTable = { 0, 44, 88, 128, 165, 196, 222, 241, 252, 256, 252, 241, 222, 196, 165, 128, 88, 44, 0, -44, -88, -128,
			-165, -196, -222, -241, -252, -256, -252, -241, -222, -196, -165, -128, -88, -44 };
    /**
     * Last key pressed that is still down; keyReleased clears it. Scrolling, map movement and
     * hold-to-skip read it.
     */
    public int heldKey = 0;
    /**
     * Key pressed since the last tick. tick clears it at the end, so each press acts once.
     */
    public int actionKey = 0;
    public int keyHoldTicks = 0;
    /**
     * Thirteen rectangles of four ints; only the first two values of the chosen one, x and y, are
     * used, as the cursor start.
     */
    private final int[] mapStartRects = { 15, 4, 105, 50, 4, 99, 71, 52, 181, 118, 50, 48, 130, 59, 50, 48, 183, 2, 58, 35, 112, 158, 35, 30, 15, 4, 105, 50, 15, 4, 105, 50, 183, 2, 58, 35, 4, 99, 71, 52, 181, 118, 50, 48, 181, 118, 50, 48, 130, 59, 50, 48 };
    private final int[] mapPlaceRects = { 15, 4, 105, 50, 4, 99, 71, 52, 181, 118, 50, 48, 130, 59, 50, 48, 183, 2, 58, 35, 112, 158, 35, 30 };
    private final String[] mapPlaceNames = { "皇宫", "大相国寺", "王爷府", "开封府衙", "乡下", "武斗馆" };
    /**
     * Five drifting map items, each {x progress, y, status}. Status 10 is idle and 20 moving, and
     * x runs from 0 to 257 before the item idles again.
     */
    private int[][] driftingItems = new int[5][3];
    private boolean cursorOverPlace;
    private int mapCursorX;
    private int mapCursorY;
    /**
     * Map place under the cursor, -1 for none; confirm acts only when it is 0 or more.
     */
    private int hoveredPlace = -1;
    /**
     * Ticks in the map state. Tick 1 adds the map sprite, and the cursor and items appear from
     * tick 3.
     */
    private int frameCounter;
    /**
     * Positions of the three arrows in drawOptionsMenu: one for the left column and two for the
     * right.
     */
    private final int[] menuArrowX = { 43, 190, 229 };
    private final int[] menuArrowY = { 91-86, 139-130, 147-138};
    /**
     * HUD positions for drawHud: pairs for the left and right elements, the last pair being the
     * bar columns.
     */
    private final int[] hudX = { 3, 26*8+7, 6, 26*8+10, 10, 26*8+14 };
    private final int[] hudY = { 145, 177, 171, 148 };
    /**
     * Pixel heights of the two HUD bars, 0 to 23 for config values 0 to 100.
     */
    private int rightBarHeight;
    private int leftBarHeight;
    /**
     * Top of the intro text. Action 50 sets it to 320, and state 21 moves it up.
     */
    private int introScrollY = 10;
    /**
     * Per group: {kind, sprite count, first sprite index}. Kind 0 means one sprite per part plus
     * the base, and kind 1 a single composed sprite.
     */
    private int[][] spriteGroups = new int[16][3];
    /**
     * Per group, slots 0, 1, 3 and 4 hold the variant, type, x and y as last placed, so dialogue
     * '#' codes can rebuild the group at the same spot.
     */
    private int[][] groupPlacements = new int[16][5];
    /**
     * Maps a speaker index from config[6] to the sprite group showing that speaker; -1 means none.
     */
    private final int[] speakerGroups = { 0, 3, 8, 4, 11, 10, 6, 12, 1, 2, 14, -1, 13, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, 15, -1, -1};
    /**
     * Set by hideNotify during loading; tick opens the pause menu once loading has finished.
     */
    private boolean pausePending;


    static {
        // Identity mapping except that 1 and 2 are swapped. Code 1 yields 2, Sprite.TRANS_MIRROR,
        // a left-right flip. Code 2 yields 1, Sprite.TRANS_MIRROR_ROT180, a top-bottom flip. Code
        // 0 stays TRANS_NONE, and 3 to 7 pass through.
        int[] order = new int[8];
        order[1] = 2;
        order[2] = 1;
        order[3] = 3;
        order[4] = 4;
        order[5] = 5;
        order[6] = 6;
        order[7] = 7;
        TRANSFORMS = order;
    }
	public GameScreen() {
		// GameCanvas(false) keeps key events reaching keyPressed and keyReleased.
		super(false);
		// tables built here but never read
		int[] anchorPoints = { 44, 136, 69, 136, 110, 150, 130, 150, 138, 116, 150, 116 };
		int[] fadeColors = { 16600928, 12204614, 8661298, 4724507, 1115398 };
		int[] textColors = { 16777215, 9673940, 5858211, 11647469, 10200020 };
		String[] softKeyLabels = { "确定", "返回", "菜单", "地图", "修改", "继续" };
		String[] placeNames = { "皇宫", "大相国寺", "王爷府", "开封府", "乡下", "电影院", "书店", "网吧", "健身房",
				"夜总会", "家", "车站", "施工处", "酒吧", "医院", "体育馆", "星巴克", "黑市", "小吃街", "肯德基",
				"餐厅", "KTV", "迪厅", "南宫家", "青石", "天桥" };
		String[] hintTexts = { "比武开始",
	            "根据显示按数字键出招",
	            "敌人出招时可按数字键0躲闪" };
		new Random();
		// Full-screen mode gives the whole area that the hard-coded 240×320 layout draws into.
		setFullScreenMode(true);
		// State 0 is the splash. Its ticks show "/l1.png" and "/l2.png" before initGame loads
		// everything else.
		state = 0;
		splashIndex = 1;
		
	}


	/**
	 * Runs script bytecode until the script yields or returns.
	 */
	private int execute() {
		// Opcodes 0 to 47 are handled by the switch. Other byte values reach the constant and
		// inline-action decoding after it. All multi-byte operands are little-endian.
		try {
			while (true) {
				// bytecode is signed, so bytes 128 and up arrive as negative values, miss every
				// case and reach the constant decoding below.
				switch (bytecode[pc]) {
				case 0:
					// Opcode 0 ends the run for this tick. pc moves past it, so the next call
					// continues after it.
					pc++;
					return 0;
				case 1:
					// Opcode 1 calls the action numbered by the next byte. An action that changes
					// state returns true, and execute returns so tick can run the new state;
					// otherwise the script keeps going.
					if (dispatchAction(bytecode[pc + 1] & 0xFF)) {
						checkStack();
						pc += 2;
						return yieldValue; // Return immediately when a major action is performed
					}
					checkStack();
					pc += 2;
					continue;
				case 2:
					// Binary operators: Java evaluates the target index sp - 1 and the left
					// operand before stack[sp--] lowers sp, so the result lands in the new top
					// slot. For 7 - 3 the stack holds 7, 3, and afterwards sp is one lower with 4
					// on top.
					stack[sp - 1] = stack[sp - 1] + stack[sp--];
					pc++;
					continue;
				case 3:
					stack[sp - 1] = stack[sp - 1] - stack[sp--];
					pc++;
					continue;
				case 4:
					stack[sp - 1] = stack[sp - 1] * stack[sp--];
					pc++;
					continue;
				case 5:
					// Division or remainder by zero throws ArithmeticException, which the catch
					// below turns into a script stack trace before the game loop stops.
					stack[sp - 1] = stack[sp - 1] / stack[sp--];
					pc++;
					continue;
				case 6:
					stack[sp - 1] = stack[sp - 1] % stack[sp--];
					pc++;
					continue;
				case 7:
					stack[sp - 1] = stack[sp - 1] & stack[sp--];
					pc++;
					continue;
				case 8:
					stack[sp - 1] = stack[sp - 1] | stack[sp--];
					pc++;
					continue;
				case 9:
					stack[sp - 1] = stack[sp - 1] ^ stack[sp--];
					pc++;
					continue;
				case 10:
					// Unary operators replace the top in place without moving sp.
					stack[sp] = ~stack[sp];
					pc++;
					continue;
				case 11:
					stack[sp] = -stack[sp];
					pc++;
					continue;
				case 12:
					stack[sp - 1] = stack[sp - 1] << stack[sp--];
					pc++;
					continue;
				case 13:
					// Logical right shift on 16-bit values. The mask drops the sign bits first, so
					// -2 becomes 0xFFFE and shifted by 1 gives 0x7FFF.
					stack[sp - 1] = ((stack[sp - 1]) & 0xFFFF) >> stack[sp--];
					pc++;
					continue;
				case 14:
					stack[sp - 1] = stack[sp - 1] >> stack[sp--];
					pc++;
					continue;
				case 15:
					// Pushes a signed 16-bit immediate. The low byte is masked, the high byte
					// keeps its sign, and the cast to short limits the result to -32768..32767.
					stack[sp + 1] = (short) (bytecode[pc + 1] & 0xFF | bytecode[pc + 2] << 8);
					sp++;
					pc += 3;
					continue;
				case 16:
					// Load local: the top holds a slot offset from fp and is replaced by that
					// slot's value, sign-extended.
					stack[sp] = (short) stack[fp + stack[sp]];
					pc++;
					continue;
				case 17:
					// Store local: the top is the slot offset and the element below is the value.
					// Both are popped, and the value is kept as an unsigned 16-bit char.
					stack[fp + stack[sp]] = (char) stack[sp - 1];
					sp -= 2;
					pc++;
					continue;
				case 18:
					// Load global from the scriptMemory address on top, sign-extended.
					stack[sp] = (short) scriptMemory[stack[sp]];
					pc++;
					continue;
				case 19:
					// Store global: address on top, value below; both are popped.
					scriptMemory[stack[sp]] = (char) stack[sp - 1];
					sp -= 2;
					pc++;
					continue;
				case 20:
					// Swaps the top two; both come out sign-extended to 16 bits.
					int below = (short) stack[sp - 1];
					stack[sp - 1] = (short) stack[sp];
					stack[sp] = below;
					pc++;
					continue;
				case 21:
					sp--;
					pc++;
					continue;
				case 22:
					// Duplicates the top.
					stack[sp + 1] = stack[sp];
					sp++;
					pc++;
					continue;
				case 23:
					// An unsigned 16-bit address into scriptMemory. It holds the code offset, and
					// the next two words are read by enterFrame as flags and reserved slots.
					int target = (bytecode[pc + 1] & 0xFF | bytecode[pc + 2] << 8) & 0xFFFF;
					// The return address skips the three bytes of this instruction.
					enterFrame(scriptMemory[target], target, pc + 3, 0);
					continue;
				case 24:
					// Indirect call: the header address comes from the stack instead of the code.
					target = stack[sp--];
					enterFrame(scriptMemory[target], target, pc + 1, 0);
					continue;
				case 25:
					// Return. leaveFrame restores pc, fp and sp. Every call made in this method
					// passes an exit value of 0, so execution normally continues in the caller.
					int exitValue = leaveFrame();
					if (exitValue != 0) {
						return exitValue;
					}
					continue;
				case 26:
					// Jump. The signed 16-bit offset is relative to this opcode's own position, so
					// an offset of 3 just falls through.
					pc += (short) (bytecode[pc + 1] & 0xFF | bytecode[pc + 2] << 8);
					continue;
				case 27:
					// Conditional jumps 27 to 32 test the top against zero (non-zero, zero, >0,
					// >=0, <0, <=0) and pop it. When not taken, pc moves past the 3-byte
					// instruction.
					if (stack[sp] != 0) {
						pc += (short) (bytecode[pc + 1] & 0xFF
								| bytecode[pc + 2] << 8);
					} else {
						pc += 3;
					}
					sp--;
					continue;
				case 28:
					if (stack[sp] == 0) {
						pc += (short) (bytecode[pc + 1] & 0xFF
								| bytecode[pc + 2] << 8);
					} else {
						pc += 3;
					}
					sp--;
					continue;
				case 29:
					if (stack[sp] > 0) {
						pc += (short) (bytecode[pc + 1] & 0xFF
								| bytecode[pc + 2] << 8);
					} else {
						pc += 3;
					}
					sp--;
					continue;
				case 30:
					if (stack[sp] >= 0) {
						pc += (short) (bytecode[pc + 1] & 0xFF
								| bytecode[pc + 2] << 8);
					} else {
						pc += 3;
					}
					sp--;
					continue;
				case 31:
					if (stack[sp] < 0) {
						pc += (short) (bytecode[pc + 1] & 0xFF
								| bytecode[pc + 2] << 8);
					} else {
						pc += 3;
					}
					sp--;
					continue;
				case 32:
					if (stack[sp] <= 0) {
						pc += (short) (bytecode[pc + 1] & 0xFF
								| bytecode[pc + 2] << 8);
					} else {
						pc += 3;
					}
					sp--;
					continue;
				case 33:
					// jump table: count byte followed by 16-bit relative offsets
					int bound = bytecode[pc + 1] & 0xFF;
					// The index is read from the top and popped after the jump in either branch.
					int index = stack[sp];
					if (index < 0 || index >= bound) {
						// Out of range: skip the count byte and all 2-byte entries. With bound 3
						// pc advances by 8, to the first byte after the table.
						pc += 2 + (bound << 1);
					} else {
						// + binds tighter than <<, so entry i sits at pc + 2 + 2i, and its offset
						// is relative to this opcode. With index 1 the entry is read from pc + 4.
						int offset = pc + (1 + index << 1);
						pc += (short) (bytecode[offset] & 0xFF | bytecode[offset + 1] << 8);
					}
					sp--;
					continue;
				case 34:
					// Pushes slot 0 of the frame, the element that was on top when the call was
					// made.
					stack[sp + 1] = (short) stack[fp];
					sp++;
					pc++;
					continue;
				case 35:
					// Pushes the global at a 16-bit immediate address. The mask keeps addresses at
					// or above 0x8000 positive.
					index = bytecode[pc + 1] & 0xFF | bytecode[pc + 2] << 8;
					stack[sp + 1] = (short) scriptMemory[index & 0xFFFF];
					sp++;
					pc += 3;
					continue;
				case 36:
					index = bytecode[pc + 1] & 0xFF | bytecode[pc + 2] << 8;
					// Pops into the global at a 16-bit immediate address.
					scriptMemory[index & 0xFFFF] = (char) stack[sp--];
					pc += 3;
					continue;
				case 37:
					// Adds a signed byte to the top with zero left out. Bytes 0 to 127 add 1 to
					// 128 and bytes -128 to -1 add themselves, so 0 adds 1 and -1 subtracts 1.
					byte delta = bytecode[pc + 1];
					if (delta >= 0) {
						stack[sp] = stack[sp] + delta + 1;
					} else {
						stack[sp] = stack[sp] + delta;
					}
					pc += 2;
					continue;
				case 38:
					// The same increment applied to a global at a 16-bit immediate address, with
					// the delta in the fourth byte.
					delta = bytecode[pc + 3];
					if (delta >= 0) {
						scriptMemory[bytecode[pc + 1] & 0xFF | bytecode[pc + 2] << 8] += delta + 1;
					} else {
						scriptMemory[bytecode[pc + 1] & 0xFF | bytecode[pc + 2] << 8] += delta;
					}
					pc += 4;
					continue;
				case 39:
					// The same increment applied to a local; the slot offset is the signed byte
					// after the opcode.
					delta = bytecode[pc + 2];
					if (delta >= 0) {
						stack[fp + bytecode[pc + 1]] += delta + 1;
					} else {
						stack[fp + bytecode[pc + 1]] += delta;
					}
					pc += 3;
					continue;
				case 40:
					// Indexed read: frame slot 0 holds a base address and the top an index. The
					// top becomes the word at base + index, sign-extended.
					stack[sp] = (short) scriptMemory[stack[fp] + stack[sp]];
					pc++;
					continue;
				case 41:
					// Indexed write: the value is below the index, and the index is taken as
					// unsigned before the base is added.
					scriptMemory[stack[fp] + (char) stack[sp]] = (char) stack[sp - 1];
					sp -= 2;
					pc++;
					continue;
				case 42:
					target = (bytecode[pc + 1] & 0xFF | bytecode[pc + 2] << 8) & 0xFFFF;
					// Direct call to a code offset with no header. No locals are reserved, and
					// leaveFrame drops no arguments and pushes no result.
					enterFrame(target, 0, pc + 3, 0);
					continue;
				case 43:
					target = stack[sp--];
					// Indirect headerless call through the popped code offset.
					enterFrame(target, 0, pc + 1, 0);
					continue;
				case 44:
					// Reserves n stack slots and raises the frame floor to match, so checkStack
					// accepts them.
					sp += bytecode[pc + 1];
					callFrames[frameTop + 4] = sp;
					pc += 2;
					continue;
				case 45:
					// Releases n slots and lowers the floor.
					sp -= bytecode[pc + 1];
					callFrames[frameTop + 4] = sp;
					pc += 2;
					continue;
				case 46:
					// Drops n slots under the top while keeping the top value. With n 2 and a
					// stack a, b, c, d the result is a, d.
					int top = stack[sp];
					sp -= bytecode[pc + 1];
					callFrames[frameTop + 4] = sp;
					stack[sp] = top;
					pc += 2;
					continue;
				case 47:
					// Pushes an unsigned 16-bit immediate, 0 to 65535, unlike opcode 15.
					stack[sp + 1] = (char) (bytecode[pc + 1] & 0xFF
							| bytecode[pc + 2] << 8);
					sp++;
					pc += 3;
					continue;
				}
				// remaining opcodes: small constants, two-byte constants and inline actions
				int opcode = bytecode[pc];
				// Bytes -128 to -97 push the one-byte constants -16 to 15 as opcode + 112: -128
				// gives -16 and -97 gives 15.
				if (opcode < -96) {
					stack[sp + 1] = (short) (opcode + 112);
					sp++;
					pc++;
					continue;
				}
				// Bytes -96 to -1 push constants from 16 up, with the high part in the opcode and
				// the low byte following. -1 followed by 0 gives 16, and -2 followed by 5 gives (1
				// << 8 | 5) + 16 = 277.
				if (opcode < 0) {
					stack[sp + 1] = (short) ((-opcode - 1 << 8 | bytecode[pc + 1] & 0xFF) + 16);
					sp++;
					pc += 2;
					continue;
				}
				// Bytes 48 to 127 are one-byte action calls numbered 127 - opcode: 127 calls
				// action 0 and 82 calls action 45.
				if (dispatchAction(127 - opcode)) {
					checkStack();
					pc++;
					return yieldValue;
				}
				checkStack();
				pc++;
			}
		}

		catch (Exception exception) {
			// Any exception prints a script-level trace: frames are walked from frameTop down by
			// fives, and each position is named from the symbol table.
			int traceFrame = frameTop;
			int tracePc = pc;
			// Word 2 of scriptMemory points at the symbol table, pairs of (code offset, name
			// address) running to the end of memory.
			char symbolStart = scriptMemory[2];
			exception.printStackTrace();

			System.out.println("Exception: " + exception.toString() + " (pc=" + tracePc + ",fp=" + traceFrame
					+ ",lp=" + fp + ")");

			while (traceFrame >= 0) {
				int bestGap = 65535;
				char symbolOffset = 0;

				// Picks the entry with the largest code offset not above tracePc; bestGap becomes
				// the distance into that routine.
				for (int i = symbolStart; i + 1 < scriptMemory.length; i += 2) {
					if (scriptMemory[i] <= tracePc && tracePc - scriptMemory[i] < bestGap) {
						bestGap = tracePc - scriptMemory[i];
						symbolOffset = scriptMemory[i + 1];
					}
				}

				// The name is length-prefixed, and a trailing '@' (code 64) is left out of the
				// printed name.
				if (symbolOffset != 0 && symbolOffset + scriptMemory[symbolOffset] < scriptMemory.length) {
					char symbolLen = scriptMemory[symbolOffset];
					String symbolName = new String(scriptMemory, symbolOffset + 1, symbolLen
							+ (scriptMemory[symbolOffset + symbolLen] == 64 ? -1 : 0));
					System.out.println("   at " + symbolName + " (bci+" + bestGap + ")");
				}

				// For outer frames, the return pc stored in the record gives the caller's
				// position.
				if (traceFrame > 0)
					tracePc = callFrames[traceFrame];
				traceFrame -= 5;
			}

			// Stopping the loop ends the game thread after this tick.
			running = false;
			return 0;
		}
	}

	/**
	 * Ensure that we have not gone outside of the current frame.
	 */
	private void checkStack() throws Exception {
		// The floor is the stack index recorded when the frame was entered or resized. An action
		// that pops more than it may leaves sp below it.
		if (sp < callFrames[frameTop + 4]) {
			throw new Exception("corrupt stack detected! (" + sp + " : " + callFrames[frameTop + 4] + ")");
		}
	}

	/**
	 * utility function to push to the virtual stack.
	 */
	private void push(int val) {
		stack[++sp] = val;
	}

	/**
	 * utility function to pop a value from the virtual stack.
	 */
	private int pop() {
		return stack[sp--];
	}

	/**
	 * utility function to enter a new frame.
	 */
	private void enterFrame(int entryPc, int header, int returnPc, int exitValue) {
		// The first record written for a call is at 5, which leaves record 0 as the base.
		frameTop += 5;

		callFrames[frameTop] = returnPc;
		callFrames[frameTop + 1] = fp;
		callFrames[frameTop + 3] = exitValue;
		pc = entryPc;
		// The callee's frame base is the caller's current top, so arguments pushed before the call
		// sit at fp, fp - 1 and so on.
		fp = sp; 

		if (header != 0) {
			// scriptMemory[header+2] is the count of reserved slots. scriptMemory[header+1] holds the
			// flags: the low byte is the argument count popped on return, and bit 0x100 marks a
			// return value.
			sp += scriptMemory[header + 2];
			callFrames[frameTop + 2] = scriptMemory[header + 1];
		} else {
			callFrames[frameTop + 2] = 0;
		}

		// The floor is taken after the locals are reserved, so checkStack treats them as part of
		// the frame.
		callFrames[frameTop + 4] = sp;
	}

	/**
	 * utility function to leave a frame.
	 */
	private int leaveFrame() {
		boolean hasRet;
		int retVal;

		// Bit 0x100 of the flags says the routine returns a value, which is read from the top
		// before sp is lowered.
		if ((callFrames[frameTop + 2] & 0x100) != 0) {
			hasRet = true;
			retVal = stack[sp];
		} else {
			hasRet = false;
			retVal = 0;
		}

		// Drops the callee's stack and its arguments: sp lands the argument count below fp. A
		// routine entered with sp 10 and 2 arguments leaves sp at 8, and with a result it pushes
		// that at 9.
		sp = fp - (callFrames[frameTop + 2] & 0xFF);

		fp = callFrames[frameTop + 1];
		pc = callFrames[frameTop];

		frameTop -= 5;

		if (hasRet) {
			stack[++sp] = retVal;
		}

		// frameTop has already dropped by 5, so +8 reads slot 3 of the frame just left.
		return callFrames[frameTop + 8];
	}

	/**
	 * utility function to store the value of a variable.
	 */
	private final void storeVar(int index, int value) {
		// Variables sit at scriptMemory[config[0] + index], and action 5 sets config[0], so it
		// must run before any variable access. Variable 2 holds the address of the flag bits that
		// actions 3 and 4 use.
		scriptMemory[config[0] + index] = (char) value;
	}

	/**
	 * utility function to load the value of a variable.
	 */
	private final int loadVar(int index) {
		return scriptMemory[config[0] + index];
	}

	/**
	 * utility function to test the value of a bit in memory.
	 */
	private boolean testBit(int offset, int bit) {
		// Bit n lives in word offset + n / 16 at position n % 16, so bit 37 is bit 5 of word
		// offset + 2.
		if ((scriptMemory[offset + (bit >> 4)] & (1 << (bit & 15))) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * dispatches the actions specified by the code.
	 */
	private final boolean dispatchAction(int action) {
		// Arguments are popped in the order written, and Java evaluates them left to right, so the
		// first parameter receives the value on top. Scripts therefore push the last parameter
		// first.
		switch (action) {

			case 4 -> {
				// Action 4 pushes one flag bit from the flag area at variable 2.
				int index = pop();
				push(testBit(loadVar(2), index) ? 1 : 0);
			}

			case 3 -> {
				// Action 3 pops the bit index, then the value, and sets or clears that flag.
				int index = pop();
				int value = pop();
				int offset = loadVar(2);
				int i = index >> 4;
				int j = index & 0xF;
				if (value != 0) {
					scriptMemory[offset + i] |= 1 << j;
				} else {
					scriptMemory[offset + i] &= ~(1 << j);
				}
			}

			case 45 -> {
				// Action 45 returns to the title menu and yields.
				markFinished();
				return true;
			}

			// Action 11 pushes a random value, 0 to 255.
			case 11 ->
				push(nextRandomByte());

			case 33 -> {
				// Action 33 opens the map. Frame 80 becomes the map sprite that the map state adds
				// on its first tick, and image group 1 holds the cursor and item images.
				stopMusic();
				loadFrame(80);
				loadImages(1);
				dataLoaded = false;
				pushState(19);
				frameCounter = 0;
				selectedIndex = 0;
				hoveredPlace = 13;
				// mapStartRects holds four ints per entry, selected by config[27].
				mapCursorX = mapStartRects[config[27] << 2];
				mapCursorY = mapStartRects[(config[27] << 2) + 1];
				hoveredPlace = -1;
				return true;
			}

			case 59 -> {
				// Actions 59 and 60 load and release an image group by index.
				int index = pop();
				loadImages(index);
			}

			case 60 -> {
				int index = pop();
				releaseImages(index);
			}

			case 39 -> {
				// Action 39 stores into config[34] as an unsigned 16-bit value.
				config[34] = (char) pop();
			}

			case 53 -> {
				// Action 53 loads a background into tileData; a negative index only completes the
				// loading bar.
				loadBackground(pop());
			}
			case 50 -> {
				// Action 50 starts the intro scroll with its text below the screen.
				pushState(21);
				introScrollY = 320;
				return true;
			}

			case 6 -> {
				// Action 6 prints a value to the console; the value 12191 prints the interpreter
				// registers instead.
				int val = pop();
				if (val == 12191) {
					System.out.println(fp + " "
							+ frameTop + " "
							+ pc + " "
							+ sp);
				} else {
					System.out.println(val);
				}
			}
			case 10 -> {
				// Action 10 adds a value to config[index], popping the index first.
				int index = pop();
				int value = pop();
				config[index] += (short) value;
			}

			case 8 -> {
				// Action 8 pushes config[index].
				int index = pop();
				push(config[index]);
			}

			case 7 -> {
				// Action 7 pops an index, then a value, and stores the value.
				short index = (short) pop();
				short value = (short) pop();
				config[index] = value;
			}

			case 22 -> {
				// Action 22 removes one sprite, moving the last sprite into its slot.
				removeObject(pop());
			}

			case 28 -> {
				// Action 28 sets a sprite's effect, popping the index, the type, then the
				// parameter.
				setObjectAnimation(pop(), pop(), pop());
			}

			case 1 -> {
				// Action 1 starts a transition that covers the screen (state 8), counting
				// config[1] down from the type's step count. Variable 1 is cleared first.
				int type = pop();
				config[19] = type;
				// transitionSteps has four entries, so the popped type must be 0 to 3.
				config[1] = transitionSteps[type];
				storeVar(1, 0);

				pushState(8);
				return true;
			}

			// Actions 35, 47, 49, 43 and 44 build or change sprites, and each call's parameter
			// list follows the pop order.
			case 35 ->
				addScaledFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());

			case 47 ->
				addRenderedFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop());

			case 49 ->
				addSimpleObject(pop(), pop(), pop(), pop(), pop(), pop());

			case 43 ->
				setObjectTarget(pop(), pop(), pop(), pop());

			case 44 ->
				createObjectBuffer(pop(), pop(), pop(), pop());

			case 17 -> {
				// Action 17 sets config[12]. While it is non-zero, paintObjects skips sprite 0,
				// and values other than 0 and 1 change the colour drawBackgroundFill uses.
				config[12] = pop();
			}

			case 46 -> {
				// Action 46 opens the trial options screen in state 20 with the HUD images of
				// group 4.
				loadImages(4);
				dataLoaded = false;
				pushState(20);
				idleTicks = 0;
				selectedIndex = 0;
				return true;
			}

			// Action 48 starts a move; see setObjectMoving.
			case 48 ->
				setObjectMoving(pop(), pop(), pop(), pop());

			case 56 ->
				releaseTileFrames();

			case 14 -> {
				// Action 14 loads the saved game and pushes 1 on success or 0 on failure.
				loadRecordStore(pop());
			}

			case 31 -> {
				// Action 31 pans every sprite except sprite 0; action 29 scrolls them back.
				panView(pop(), pop(), pop());
			}

			case 23 -> {
				// Action 23 releases every sprite from the popped index on.
				int fromIndex = pop();
				releaseFrom(fromIndex);
			}

			case 52 -> {
				// Action 52 removes a sprite group and frees its frame block.
				removeGroup(pop(), true);
			}

			case 26 -> {
				// Action 26 sets the scene frame that addSceneFrame uses. Group, variant, x and y
				// go to config[20] to config[23] in pop order.
				config[20] = pop();
				config[21] = pop();
				config[22] = pop();
				config[23] = pop();
			}

			case 9 -> {
				// Action 9 opens a choice list (state 10). Its arguments stay on the stack until
				// state 10's first tick pops them.
				dataLoaded = false;
				pushState(10);
				selectedIndex = 0;
				choiceOpenTicks = 0;
				return true;
			}

			case 25 ->
				addShiftedFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());

			case 18 -> {
				// Action 18 clears loadState.
				loadState = 0;
			}

			case 29 -> {
				scrollBack(pop());
			}

			case 40 -> {
				// Action 40 pops the track, then the loop count.
				int trackNum = pop();
				int loop = pop();
				playMusic(trackNum, loop);
			}

			case 41 -> {
				// Action 41 shows an ending text and waits in state 17.
				endingIndex = pop();
				state = 17;
				return true;
			}

			case 51 -> {
				// Action 51 moves a whole group; see shiftGroup.
				shiftGroup(pop(), pop(), pop(), pop());
			}

			case 15 -> {
				// Action 15 opens dialogue. config[3] is the text address, config[5] its length
				// from the first word, and config[4] the read position, starting at 1 just past
				// the length. config[6] and config[7], the speaker and the portrait frame, start
				// at -1.
				newPagePending = true;
				config[3] = (char) pop();
				config[4] = 0;
				config[5] = (short) scriptMemory[config[3]];
				config[4]++;
				config[7] = -1;
				config[6] = -1;
				pushState(9);
				return true;
			}

			case 16 -> {
				// Action 16 sets up the fight in state 11: image group 3, hp from config[43] and
				// config[44], difficulty config[18] and time limit config[41], then music track 6.
				loadImages(3);
				answerIndex = 0;
				attackTimer = 0;
				phaseTicks = 0;
				elapsed = 0;
				fightPhase = 0;
				playerHp = config[43];
				enemyHp = config[44];
				playerSpriteX = 30;
				playerSpriteY = 97 - 2;
				enemySpriteX = 100;
				enemySpriteY = 120;
				dodgePressed = false;
				dodgeActive = false;
				config[18] = pop();
				config[41] = pop();
				pushState(11);
				playMusic(6, -1);
				if (!curtainActive) {
					curtainActive = true;
					curtainStep = 0;
				}
				curtainStep = 0;
				curtainWidth = 0;
				curtainOffset = 0;
				resultTicks = 0;
				return true;
			}

			// Actions 21, 20 and 34 add moving, shape and scaled sprites.
			case 21 ->
				addMovingSprite(pop(), pop(), pop(), pop(), pop(), pop(), pop());

			case 20 ->
				addShapeSprite(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());

			case 34 -> {
				addBitmapSprite(
						pop(),
						pop(),
						pop(),
						pop(),
						pop(),
						pop(),
						pop(),
						pop()
				);
			}

			case 2 -> {
				// Action 2 is the reverse transition (state 7). The extra step makes the first
				// frame drawn the full cover.
				config[19] = pop();
				config[1] = transitionSteps[config[19]] + 1;
				pushState(7);
				return true;
			}

			// Action 5 sets the base address used by loadVar and storeVar.
			case 5 ->
				config[0] = (char) pop();

			case 12 -> {
				// Action 12 opens the two-column choice grid (state 12).
				dataLoaded = false;
				pushState(12);
				return true;
			}

			// Action 13 saves config and the scriptMemory ranges listed in the table at the given
			// address.
			case 13 ->
				saveRecordStore(pop());

			// Action 19 adds one tile sprite.
			case 19 ->
				addSprite(pop(), pop(), pop(), pop(), pop(), pop());

			case 24 ->
				addLayeredFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop());

			// Action 27 sets config[24].
			case 27 ->
				config[24] = pop();

			// Action 30 starts a shake, popping the phase, then the amplitude.
			case 30 ->
				startShake(pop(), pop());

			// Action 32 places frame 0 of the scene group described by config[20] to config[23].
			case 32 ->
				addSceneFrame(pop(), pop());

			case 36 -> {
				// Actions 36, 37 and 38 open the settings, help and about screens from a script
				// without yielding.
				pushState(14);
				selectedIndex = 0;
			}

			case 37 -> {
				pushState(6);
				scrollPos = 0;
			}

			case 38 -> {
				pushState(5);
				scrollPos = 0;
			}

			case 42 -> {
				// Action 42 adds a sprite merged from up to three tiles; see the ten-argument
				// addSprite.
				int p0 = pop();
				int p1 = pop();
				int p2 = pop();
				int p3 = pop();
				int p4 = pop();
				int p5 = pop();
				int p6 = pop();
				int p7 = pop();
				int p8 = pop();
				int p9 = pop();
				// the eleventh argument is discarded
				pop();
				addSprite(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
			}

			// Actions 54 to 58 load and release single frames and frame blocks directly.
			case 54 ->
				releaseFrame(pop());

			case 55 ->
				loadFrame(pop());

			case 57 ->
				loadFrameBlock(pop(), pop());

			case 58 ->
				releaseFrameBlock(pop(), pop());

			case 61 -> {
				// Action 61 discards its argument and stops the music.
				pop();
				stopMusic();
			}

			default -> {
			}
		}

		// Only the cases with their own return true make execute yield. Everything else, including
		// unknown action numbers, lets the script continue.
		return false;
	}

	/**
	 * Release sprites from the given index.
	 */
	private void releaseFrom(int fromIndex) {
		// An index at or past the end releases nothing, which also keeps the assignment below from
		// raising spriteCount.
		if (fromIndex >= spriteCount) {
			return;
		}
		for (int i = fromIndex; i < spriteCount; i++) {
			objectPixels[i] = null;
			sourcePixels[i] = null;
			dissolveMask[i] = null;
			spriteImages[i] = null;
		}
		spriteCount = fromIndex;
		config[25] = spriteCount;

		for (int i = 0; i < 16; i++) {
			// spriteGroups[i][2] is compared with sprite indices; a slot tied to a released sprite
			// drops its frame block and is cleared.
			if (spriteGroups[i][2] >= fromIndex) {
				releaseFrameBlock(i, groupPlacements[i][0]);
				spriteGroups[i][1] = 0;
			}
		}
		System.gc();
	}

	private void pushState(int newState) {
		// stateStack serves as a ten-deep stack of earlier states; an eleventh nested push overflows
		// it.
		stateStack[stateDepth] = state;
		state = newState;
		stateDepth++;
	}

	private void popState() {
		// Returning to the scene state marks it dirty, so the sprites are repainted over whatever
		// the popped screen drew.
		stateDepth--;
		state = stateStack[stateDepth];
		if (state == 3) {
			dirty = true;
		}
	}

	private void clearStateHistory() {
		// Used when a new game starts, so no later pop can return to a screen of the old one.
		stateDepth = 0;
	}

    public final void paint(Graphics g)
    {
        // The draw helpers all use this.graphics. They are only valid while paint runs.
        this.graphics = g;
        this.graphics.setFont(this.font);

        try
        {
            // Exceptions from drawing are printed and swallowed, so a bad frame does not stop the
            // paint cycle.
            this.renderFrame();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void drawTransition(int step, int type)
    {
        // step runs from 0 to transitionSteps[type]. For types 0, 2 and 3 step 0 draws nothing and
        // the full count covers the area.
        switch (type)
        {

        case 0:
            {
                // Type 0 is clipped to the scene area above the panel at y 195.
                graphics.setClip(0, 0, 240, 195);

                // Types 0, 2 and 3 draw squares, columns or rows on a pitch of 2T, each centred in
                // its cell with size 2·step. With T 4 and step 2, a 4-pixel square sits 2 px
                // inside each 8-pixel cell, and at step 4 the cells touch and cover everything.
                int size = 2 * this.transitionSteps[type] * step / this.transitionSteps[type];
                int offset = 2 * this.transitionSteps[type] - size >> 1;

                for (int y = 0; y < 320; y += 2 * this.transitionSteps[type])
                    for (int x = 0; x < 240; x += 2 * this.transitionSteps[type])
                    {
                        graphics.setColor(0);
                        graphics.fillRect(x + offset, y + offset, size, size);
                    }

                break;
            }

        case 1:
            {
                // Type 1 lowers a curtain from the top: its height grows to 196 over the steps,
                // with random drips of up to 15 px hanging below its edge.
                int height = 195 * step / this.transitionSteps[type] + 1;
                graphics.setColor(13421772);
                graphics.fillRect(0, 0, 240, height);

                for (int x = 0; x < 240; ++x)
                    graphics.drawLine(x, height, x, height + (this.nextRandomByte() >> 4));

                break;
            }

        case 2:
            {
                graphics.setClip(0, 0, 240, 320);

                int size = 2 * this.transitionSteps[type] * step / this.transitionSteps[type];
                int offset = 2 * this.transitionSteps[type] - size >> 1;

                for (int x = 0; x < 240; x += 2 * this.transitionSteps[type])
                {
                    graphics.setColor(0);
                    graphics.fillRect(x + offset, 0, size, 320);
                }

                break;
            }

        case 3:
            {
                graphics.setClip(0, 0, 240, 320);

                int size = 2 * this.transitionSteps[type] * step / this.transitionSteps[type];
                int offset = 2 * this.transitionSteps[type] - size >> 1;

                for (int y = 0; y < 320; y += 2 * this.transitionSteps[type])
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, y + offset, 240, size);
                }

                break;
            }

        default:
            break;
        }

        graphics.setClip(0, 0, 240, 320);
    }

    private void drawDigit(int digit, int x, int y)
    {
        graphics.setClip(x, y, 9, 13);
        // images[3][3] is a strip of 9-pixel digits. Shifting it left by digit × 9 under a 9×13
        // clip shows one, so for 4 the strip is drawn at x - 36.
        graphics.drawImage(this.images[3][3], x - digit * 9, y, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    // align: 1 = centered on x, 2 = right-aligned to x, otherwise left-aligned
    private void drawAlignedText(String text, int x, int y, int align)
    {
        int width = this.font.stringWidth(text);

        switch (align)
        {
        case 1:
            x -= width >> 1;
            break;

        case 2:
            x -= width;
            break;

        default:
            break;
        }

        graphics.drawString(text, x, y, 0);
    }

    private void drawHealthBars()
    {
        graphics.setColor(15834774);
        // The player bar grows leftward from x 102 and the enemy bar rightward from 137, both at
        // most 88 pixels. For hp 50 of 100 the player bar is 44 wide, starting at x 58. config[43]
        // and config[44] must be nonzero.
        graphics.fillRect(102 - this.playerHp * 88 / this.config[43], 217, this.playerHp * 88 / this.config[43], 9);
        graphics.setColor(9877233);
        graphics.fillRect(137, 217, this.enemyHp * 88 / this.config[44], 9);
    }

    private void drawBottomPanel()
    {
        drawFramedPanel(0, 195, 240, 125);
    }

    private void drawFramedPanel(int x, int y, int width, int height)
    {
        graphics.setColor(15854818);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(11845291);
        graphics.drawLine(x, y + 5, x + width, y + 5);
        graphics.drawLine(x, y + height - 15, x + width, y + height - 15);

        int pos;

        // top and (mirrored) bottom borders
        for (pos = x; pos <= x + width; pos += 10)
        {
            graphics.setClip(pos, y, pos + 10 > x + width ? x + width - pos : 10, height);
            graphics.drawImage(this.images[2][1], pos, y, 0);
            drawSpriteRegion(this.images[2][1], pos, 1 + y + height - this.images[2][1].getHeight(), 2);
        }

        // left and right borders
        for (pos = y; pos < y + height; pos += 15)
        {
            graphics.setClip(x, pos, 10, pos + 15 > y + height ? y + height - pos : 15);
            graphics.drawImage(this.images[2][0], x - 40, pos, 0);
            graphics.setClip(x + width - 10, pos, 10, pos + 15 > y + height ? y + height - pos : 15);
            graphics.drawImage(this.images[2][0], x + width - this.images[2][0].getWidth(), pos, 0);
        }

        graphics.setClip(x, y + height - 15, 10, 15);
        graphics.drawImage(this.images[2][0], x, y + height - 15, 0);
        graphics.setClip(x + width - 10, y + height - 15, 10, 15);
        graphics.drawImage(this.images[2][0], x + width - 20, y + height - 15, 0);
        graphics.setClip(x, y - 3, 10, 15);
        graphics.drawImage(this.images[2][0], x - 20, y - 3, 0);
        graphics.setClip(x + width - 10, y - 3, 10, 15);
        graphics.drawImage(this.images[2][0], x + width - 40, y - 3, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawDigitAt(int digit, int position)
    {
        // Position 1 is the rightmost digit at x 217, and each further position is 10 px to the
        // left.
        graphics.setClip(217 - 10 * position, 290, 9, 13);
        graphics.drawImage(this.images[3][3], 217 - 10 * position - digit * 9, 290, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawSoftKeys()
    {
        // images[2][12] covers the left side and images[2][11] the right; the left copy of [2][11]
        // is mirrored through transform 1.
        graphics.drawImage(this.images[2][11], 158, 261, 0);
        drawSpriteRegion(this.images[2][11], 3, 261, 1);
        graphics.drawImage(this.images[2][12], 3, 261, 0);
    }

    private void drawState(int mode)
    {
        graphics.setClip(0, 0, 240, 320);

        // Modes 0, 1 and 3 draw the bottom panel and soft keys first unless config[35] is set.
        if ((mode != 2) && (this.config[35] == 0))
        {
            this.drawBottomPanel();
            this.drawSoftKeys();
        }

        switch (mode)
        {
        case 0:
            this.drawBottomPanel();
            this.drawSoftKeys();
            graphics.setColor(this.hpBarFrameColors[0]);
            // The hp bar frame is layered from the five hpBarFrameColors, outer lines first.
            graphics.drawRect(11, 215, 215, 13);
            graphics.drawRect(12, 214, 216, 15);
            graphics.setColor(this.hpBarFrameColors[1]);
            graphics.drawRect(12, 215, 215, 13);
            graphics.setColor(this.hpBarFrameColors[2]);
            graphics.drawLine(12, 215, 228, 215);
            graphics.setColor(this.hpBarFrameColors[3]);
            graphics.fillRect(13, 216, 212, 11);
            graphics.setColor(this.hpBarFrameColors[4]);
            graphics.fillRect(14, 217, 212, 9);
            this.drawHealthBars();
            graphics.drawImage(this.images[3][2], 240 - this.images[3][2].getWidth() >> 1, 203, 0);

            // With config[51] at 1, the counter config[52] is drawn at digit positions 3, 2 and 1,
            // right-aligned at x 217.
            if (this.config[51] == 1)
            {
                graphics.setClip(175, 290, 12, 12);
                graphics.drawImage(this.images[3][10], 175, 290, 0);

                graphics.setClip(216, 290, 12, 12);
                graphics.drawImage(this.images[3][10], 204, 290, 0);

                this.drawDigitAt(this.config[52] / 10, 2);
                this.drawDigitAt(this.config[52] % 10, 1);
                this.drawDigitAt(this.config[52] / 100, 3);
            }

            // Draws the keypad prompt for the key expected next.
            if ((this.phaseTicks >= 1) && (this.fightPhase == 1))
            {
                int index;

                // Only the entry at answerIndex is drawn. answerSequence holds key codes 49 to 57,
                // so code - 48 gives the digit 1 to 9 that picks its keypad cell: 53 gives 5, the
                // centre.
                for (index = this.answerIndex; index < 4; ++index)
                    if (index == this.answerIndex)
                        switch (this.answerSequence[index] + 1 - 49)
                        {
                        case 1:
                            this.drawNumberPrompt(1, this.keypadColumnX[0], this.keypadRowY[0]);

                            break;

                        case 2:
                            this.drawNumberPrompt(2, this.keypadColumnX[1], this.keypadRowY[0]);

                            break;

                        case 3:
                            this.drawNumberPrompt(3, this.keypadColumnX[2], this.keypadRowY[0]);

                            break;

                        case 4:
                            this.drawNumberPrompt(4, this.keypadColumnX[0], this.keypadRowY[1]);

                            break;

                        case 5:
                            this.drawNumberPrompt(5, this.keypadColumnX[1], this.keypadRowY[1]);

                            break;

                        case 6:
                            this.drawNumberPrompt(6, this.keypadColumnX[2], this.keypadRowY[1]);

                            break;

                        case 7:
                            this.drawNumberPrompt(7, this.keypadColumnX[0], this.keypadRowY[2]);

                            break;

                        case 8:
                            this.drawNumberPrompt(8, this.keypadColumnX[1], this.keypadRowY[2]);

                            break;

                        case 9:
                            this.drawNumberPrompt(9, this.keypadColumnX[2], this.keypadRowY[2]);

                            break;

                        default:
                            break;
                        }
            }

            // The dodge hint appears in the last 10 ticks of an enemy attack: with keyTickLimits
            // 20, from attackTimer 70 to 80.
            if ((this.fightPhase == 2) && (this.attackTimer >= (this.keyTickLimits[this.config[18]] << 2) - 10))
            {
                graphics.drawImage(this.images[3][6], this.dodgeHintX, this.dodgeHintY, 0);
                graphics.drawImage(this.images[3][11], this.dodgeHintX + 6, this.dodgeHintY + 6, 0);
                graphics.setColor(0);
                graphics.drawString("\u6309\u6570\u5b570\u8eb2\u907f", 20, 250, 0);
            }

            break;

        case 1:
            if (this.config[35] == 0)
            {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(15854818);
                // The name box sits just above the bottom panel. With a font 16 high, nameBoxHeight
                // is 24 and the top edge is at y 173.
                graphics.fillRect(0, 195 - this.nameBoxHeight - 1 + 3, this.nameBoxWidth, this.nameBoxHeight);

                // The name box border is tiled from images[2][4] every 20 px along the top and,
                // flipped, along the bottom, and from images[2][3] every 5 px down both sides.
                for (int column = 0; column < this.nameBoxWidth; column += 20)
                {
                    graphics.setClip(0, 195 - this.nameBoxHeight - 1 + 3, this.nameBoxWidth, this.nameBoxHeight);
                    graphics.drawImage(this.images[2][4], column, 195 - this.nameBoxHeight - 1 + 3, 0);
                    this.drawSpriteRegion(this.images[2][4], column, 194, 2);
                }

                for (int row = 0; row < this.nameBoxHeight; row += 5)
                {
                    graphics.setClip(0, row + 195 - this.nameBoxHeight - 1 + 3, 8, 5);
                    graphics.drawImage(this.images[2][3], 0, row + 195 - this.nameBoxHeight - 1 + 3, 0);
                    graphics.setClip(this.nameBoxWidth - 8, row + 195 - this.nameBoxHeight - 1 + 3, 8, 5);
                    graphics.drawImage(this.images[2][3], this.nameBoxWidth - 16, row + 195 - this.nameBoxHeight - 1 + 3, 0);
                }

                // Corner pieces come from images[2][2], a strip read through 11-pixel clips at
                // image columns 0, 11, 22 and 33.
                graphics.setClip(0, 195 - this.nameBoxHeight - 4 + 3, 11, 10);
                graphics.drawImage(this.images[2][2], 0, 195 - this.nameBoxHeight - 4 + 3, 0);
                graphics.setClip(this.nameBoxWidth - 11, 195 - this.nameBoxHeight - 4 + 3, 11, 10);
                graphics.drawImage(this.images[2][2], this.nameBoxWidth - 22, 195 - this.nameBoxHeight - 4 + 3, 0);
                graphics.setClip(0, 188, 11, 10);
                graphics.drawImage(this.images[2][2], -22, 188, 0);
                graphics.setClip(this.nameBoxWidth - 11, 188, 11, 10);
                graphics.drawImage(this.images[2][2], this.nameBoxWidth - 44, 188, 0);
                graphics.setClip(0, 0, 240, 320);
            }

            break;

        case 2:
            this.drawBottomPanel();
            this.drawSoftKeys();

            // The map panel names the place under the cursor and shows nothing while hoveredPlace
            // is -1.
            if (this.hoveredPlace != -1)
            {
                graphics.setColor(4604735);
                graphics.drawString(this.mapPlaceNames[this.hoveredPlace], 10, 205, 0);
                drawSoftKeyLabels(0, -1);
            }

            break;

        case 3:
            break;

        default:
            break;
        }
    }

    private void drawBackgroundFill()
    {
        // Only fills when shakePhase is 0 and dirty is set.
        if (this.shakePhase != 0)
            return;

        if (this.dirty)
        {
            // config[12] values 0 and 1 both clear to black; other values clear to colour
            // 16711680.
            if (this.config[12] == 0)
                this.graphics.setColor(0);
            else if (this.config[12] == 1)
                this.graphics.setColor(0);
            else
                this.graphics.setColor(16711680);

            this.graphics.fillRect(0, 0, 240, 195);
        }
    }

    private void drawTitleScreen()
    {
        graphics.setColor(this.bgColors[0]);
        graphics.fillRect(0, 0, 240, 195);
        // The cloud layer swings with cloudScroll and the ground layer bobs with groundScroll,
        // both set by the state-2 tick.
        graphics.drawImage(this.images[0][4], 240 - this.images[0][4].getWidth() + this.cloudScroll, 0, 0);
        graphics.drawImage(this.images[0][3], this.hillScroll - 122, 20, 0);
        graphics.drawImage(this.images[0][0], 240 - this.images[0][0].getWidth(), 195 - this.images[0][0].getHeight() + this.groundScroll, 0);

        // The two blink images are drawn one frame each: blinkFlag draws images[0][1] and arms
        // blinkActive, which draws images[0][2] on the following frame.
        if (this.blinkActive)
        {
            graphics.drawImage(this.images[0][2], 176, 112 + this.groundScroll, 0);
            this.blinkActive = false;
        }

        if (this.blinkFlag)
        {
            graphics.drawImage(this.images[0][1], 176, 112 + this.groundScroll, 0);
            this.blinkFlag = false;
            this.blinkActive = true;
        }

        graphics.setColor(this.bgColors[1]);
        graphics.fillRect(0, 195, 240, 125);
        graphics.drawImage(this.images[0][7], 7, 16, 0);
        graphics.setClip(0, 0, 240, 320);
        this.drawFramedPanel(0, 195, 240, 125);
        this.drawSoftKeys();
        graphics.drawImage(this.images[0][5], 72, 209, 0);
        graphics.setClip(0, 0, 240, 320);
        // The menu arrows point inward from both sides of the selected row, 16 px per item, and
        // move 2 px apart on odd frames.
        this.drawSpriteRegion(this.images[2][9], 62 - 2 * ((int)tickCount & 1), 209 + (selectedIndex << 4), 1);
        graphics.drawImage(this.images[2][9], 173 + 2 * ((int)tickCount & 1), 209 + (selectedIndex << 4), 0);
    }


    private void drawMenuBackground()
    {
        this.drawFramedPanel(0, 0, 240, 320);
        this.drawSoftKeys();
    }

    private void showHelpScreen()
    {
        this.drawMenuBackground();
        graphics.setColor(15854818);
        this.drawAlignedText("\u5e2e\u52a9", 121, 9, 1);
        graphics.setColor(4604735);
        this.drawAlignedText("\u5e2e\u52a9", 120, 8, 1);

        this.lineCount = this.drawWrappedString(this.helpText, this.scrollPos, 15, 30, 210, 270, true);
        this.drawScrollbar();
    }

    private void showAboutScreen()
    {
        this.drawMenuBackground();
        graphics.setColor(15854818);
        this.drawAlignedText("\u5173\u4e8e", 121, 9, 1);
        graphics.setColor(4604735);
        this.drawAlignedText("\u5173\u4e8e", 120, 8, 1);

        this.lineCount = this.drawWrappedString(this.aboutText, this.scrollPos, 15, 30, 210, 270, true);
        this.drawScrollbar();
    }

    private void drawScrollbar()
    {
        graphics.setColor(0);
        graphics.drawLine(234, 6, 234, 304);
        graphics.setColor(10250529);
        graphics.fillRect(235, 6, 3, 299);

        // The track spans 299 px from y 6, and 76544 is 299 × 256, so unit is the thumb length per
        // line in 1/256 px. With 20 lines and 10 visible the thumb is 149 px, and at scrollPos 5
        // its top is at 6 + 74 = 80.
        if (this.lineCount > this.visibleLines)
        {
            graphics.setColor(13024883);

            // thumb size per line in 1/256 pixels
            int unit = 76544 / this.lineCount;

            // On the last page the thumb is pinned to the bottom of the track, so rounding cannot
            // leave a gap there.
            if (this.scrollPos + this.visibleLines == this.lineCount)
                graphics.fillRect(235, 305 - (unit * this.visibleLines >> 8), 3, unit * this.visibleLines >> 8);
            else
                graphics.fillRect(235, 6 + (unit * this.scrollPos >> 8), 3, unit * this.visibleLines >> 8);
        }
    }

    private void drawSoftKeyLabels(int left, int right)
    {
        graphics.setColor(16777215);

        if ((left != -1) && (this.config[35] == 0))
        {
            graphics.setClip(10, 305, 24, 12);

            // -1 means no label. Codes 0, 4 and 5 share one image. Labels are hidden while
            // config[35] is nonzero.
            switch (left)
            {
            case 0:
            case 4:
            case 5:
                graphics.drawImage(this.images[2][5], 15, 307, 0);

                break;

            case 1:
                graphics.drawImage(this.images[2][6], 15, 307, 0);

                break;

            case 2:
                graphics.drawImage(this.images[2][8], 15, 307, 0);

                break;

            case 3:
                graphics.drawImage(this.images[2][7], 15, 307, 0);

                break;

            default:
                break;
            }
        }

        if ((right != -1) && (this.config[35] == 0))
        {
            // The right label uses the same code table, drawn at x 213.
            graphics.setClip(209, 305, 24, 12);

            switch (right)
            {
            case 0:
            case 4:
            case 5:
                graphics.drawImage(this.images[2][5], 213, 307, 0);

                break;

            case 1:
                graphics.drawImage(this.images[2][6], 213, 307, 0);

                break;

            case 2:
                graphics.drawImage(this.images[2][8], 213, 307, 0);

                break;

            case 3:
                graphics.drawImage(this.images[2][7], 213, 307, 0);

                break;

            default:
                break;
            }
        }

        graphics.setClip(0, 0, 240, 320);
    }

    private void drawSettingsMenu(boolean enabled)
    {
        this.drawMenuBackground();

        // The arrow marks row 0 (soundOn) or row 1 (crowdAnimOn), which sit one fontHeight apart
        // around y 160.
        if (this.selectedIndex == 0)
            graphics.drawImage(this.images[2][9], 30 + 2 * ((int)this.tickCount & 1), 160 - this.fontHeight - 6, 0);
        else
            graphics.drawImage(this.images[2][9], 30 + 2 * ((int)this.tickCount & 1), 164, 0);

        graphics.setColor(4604735);
        this.drawAlignedText(new StringBuffer("\u58f0\u97f3\uff1a").append(this.soundOn ? "\u5f00" : "\u5173").toString(), 120, 160 - this.fontHeight - 5, 1);
        this.drawAlignedText(new StringBuffer("\u516c\u5802\u52a8\u753b\uff1a").append(this.crowdAnimOn ? "\u5f00" : "\u5173").toString(),
                             120, 160 + this.fontHeight - 5, 1);

        if (this.introStep == 0)
        {
            graphics.setColor(0);
            this.drawAlignedText("\u793a\u4f8b\u5de5\u4f5c\u5ba4", 120, 292, 1);
        }

        graphics.setColor((enabled ? 16777215 : 13421772));
    }

    private void drawPauseMenu()
    {
        this.drawMenuBackground();
        // The two cursor arrows face each other through transform 1. They wobble 2 pixels on
        // alternate frames via tickCount & 1.
        graphics.drawImage(this.images[2][9], 40 + 2 * ((int)this.tickCount & 1), 40 + 40 * this.selectedIndex - 2, 0);
        this.drawSpriteRegion(this.images[2][9], 200 - 2 * ((int)this.tickCount & 1), 40 + 40 * this.selectedIndex - 2, 1);

        // Five items 40 px apart from y 40, each with a light shadow 1 px right and down.
        for (int item = 0; item < 5; ++item)
        {
            graphics.setColor(15854818);
            this.drawAlignedText(this.pauseMenuLabels[item], 121, 40 + 40 * item + 1, 1);
            graphics.setColor(4604735);
            this.drawAlignedText(this.pauseMenuLabels[item], 120, 40 + 40 * item, 1);
        }
    }

    // Word-wraps text[start..end) into lines, draws the lines visible from firstLine on and returns the line count
    private final int drawWrappedText(char[] text, int start, int end, int firstLine, int drawX, int drawY, int maxWidth, int maxHeight, boolean draw)
    {
        int index = start;
        int lineStart = start;
        int currentLineWidth = 0;
        // Rows that fit in maxHeight. visibleLines is updated as a side effect for the scroll
        // code.
        int linesPerPage = maxHeight / this.rowHeight;
        this.visibleLines = linesPerPage;
        int lineIndex = 0;

        while (true)
        {
            if (index >= end)
            {
                // At the end of the text, the unfinished last line is drawn and counted if it
                // holds any characters.
                if (draw && (index > lineStart))
                {
                    if ((lineIndex >= firstLine) && (lineIndex < firstLine + linesPerPage))
                        graphics.drawChars(text, lineStart, index - lineStart, drawX, drawY + this.rowHeight * (lineIndex - firstLine), 0);

                    ++lineIndex;
                }

                return lineIndex;
            }

            int lineY = drawY + this.rowHeight * (lineIndex - firstLine);
            char c = text[index];

            // A newline ends the line and is not drawn itself.
            if (c == '\n')
            {
                if (draw && (lineIndex >= firstLine) && (lineIndex < firstLine + linesPerPage) && (index > lineStart))
                    graphics.drawChars(text, lineStart, index - lineStart, drawX, lineY, 0);

                ++lineIndex;
                ++index;
                currentLineWidth = 0;
                lineStart = index;

                continue;
            }

            // Wrapping is per character. The character that overflows is not consumed, so it
            // starts the next line and its width is added again on the next pass. Only rows from
            // firstLine to firstLine + linesPerPage - 1 are drawn, but all of them are counted.
            if ((currentLineWidth += this.font.charWidth(c)) > maxWidth)
            {
                if (draw && (lineIndex >= firstLine) && (lineIndex < firstLine + linesPerPage))
                    graphics.drawChars(text, lineStart, index - lineStart, drawX, lineY, 0);

                ++lineIndex;
                currentLineWidth = 0;
                lineStart = index;

                continue;
            }

            ++index;
        }
    }

    private final int drawWrappedString(String text, int firstLine, int drawX, int drawY, int maxWidth, int maxHeight, boolean draw)
    {
        char[] cArray = text.toCharArray();

        return this.drawWrappedText(cArray, 0, cArray.length, firstLine, drawX, drawY, maxWidth, maxHeight, draw);
    }

    private void drawSpriteRegion(Image image, int x, int y, int transform)
    {
        // Draws the whole image with a TRANSFORMS code, anchored top-left at x, y.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                            TRANSFORMS[transform], x, y, 0);
    }

    private void drawWobbleArrow(int x, int y)
    {
        graphics.setClip(x, y, 6, 13);
        // tickCount & 3 indexes animOffset, so it needs at least four entries. Each entry selects
        // a 6-pixel frame of the strip.
        graphics.drawImage(this.images[2][10], x - 6 * this.animOffset[(int)this.tickCount & 3], y, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private final int nextRandomByte()
    {
        // Returns 0 to 255; random is null until initGame runs.
        return this.random.nextInt() & 255;
    }

    public final void run()
    {
        while (this.running)
        {
            try
            {
                // frameStart marks the start of the frame, so the wait below tops each frame up to
                // 100 ms.
                final long frameStart = System.currentTimeMillis();
                this.tick();

                super.repaint();
                // serviceRepaints waits for the pending paint to finish, so each frame is painted
                // before the wait and the next tick.
                super.serviceRepaints();

                Thread.sleep(10L);

                // hold each frame for at least 100 ms
                do
                    Thread.yield();
                while (System.currentTimeMillis() - frameStart < 100L);

                ++this.tickCount;
            }
            catch (Exception e)
            {
                // Any exception is printed and the loop goes on with the next frame.
                e.printStackTrace();
            }
        }

        CMidlet.exitApp();
    }

    private void initGame()
    {
        // The steps are spread over the loading bar, and each showLoadingProgress call repaints
        // until the bar reaches its value.
        this.showLoadingProgress(0);
        this.random = new Random();
        this.random.setSeed(System.currentTimeMillis());
        this.running = true;
        this.showLoadingProgress(5);
        // Script code and memory come first, then the palette that tile recolouring needs, then
        // the UI and title image groups.
        this.loadResources();
        this.showLoadingProgress(15);
        this.loadState = 0;
        this.loadPalette();
        this.showLoadingProgress(25);
        this.loadImages(2);
        this.showLoadingProgress(75);
        this.loadImages(0);
        this.showLoadingProgress(90);
        this.showLoadingProgress(97);
        // Starts in state 13, the settings screen, with introStep 0, so leaving it leads to the
        // title menu.
        this.state = 13;
        // config[45] 0 matches crowdAnimOn being true, and config[52] starts the counter at 1.
        this.config[45] = 0;
        this.config[47] = -1;
        this.config[48] = 0;
        this.config[49] = 1;
        this.config[52] = 1;

        // All five map items start idle, with status 10.
        for (int i = 0; i < 5; ++i)
            this.driftingItems[i][2] = 10;

        // Reaching 100 resets loadProgress to 0, which lets a deferred pause take place.
        this.showLoadingProgress(100);
    }

    // reads a little-endian 32-bit integer
    private static int readInt32(InputStream stream) throws IOException
    {
        // Bytes 01 02 03 04 give 0x04030201. The masks keep sign bits of the shifted reads out of
        // the other bytes.
        return stream.read() & 255 | stream.read() << 8 & '\uff00' | stream.read() << 16 & 16711680 | stream.read() << 24 & -16777216;
    }

    private void loadPalette()
    {
        try
        {
            InputStream stream = this.getClass().getResourceAsStream("/pal");

            palette = new int[1280];

            // Each entry is forced fully opaque.
            for (int i = 0; i < 1280; ++i)
                palette[i] = readInt32(stream) | 0xFF000000;

            stream.close();
        }
        catch (Exception e)
        {
        }
    }

    // Each entry in a resource starts with a width and a height byte; both are kept in the last two bytes of the array.
    private void loadFrameBlock(int index, int sub) {
        try {
            // Skips the read when both the requested single tile and the first shared tile are
            // present; the other shared tiles are not checked.
            if (tileData[frameBlockLayout[index << 2] + sub] != null && tileData[frameBlockLayout[(index << 2) + 2]] != null) {
                return;
            }
            // The block index picks "/g" + frameBlockFiles[index]. The file holds the block's
            // single tiles and then its shared ones.
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/g").append(frameBlockFiles[index]).toString());
            for (int skipIdx = 0; skipIdx < sub; ++skipIdx) {
                // Skipping an entry reads its width and height bytes and then skips width × height
                // bytes; here it passes the singles before sub.
                resourceAsStream.skip((resourceAsStream.read() & 0xFF) * (resourceAsStream.read() & 0xFF));
            }
            // For block 1 (record 2, 1, 19, 5) the single tile goes to slot 2 + sub and the shared
            // ones to slots 19 to 23.
            final int slot = frameBlockLayout[index << 2] + sub;
            final int width = resourceAsStream.read() & 0xFF;
            final int height = resourceAsStream.read() & 0xFF;
            tileData[slot] = new byte[width * height + 2];
            new DataInputStream(resourceAsStream).readFully(tileData[slot], 0, tileData[slot].length - 2);
            tileData[slot][tileData[slot].length - 2] = (byte) (width & 0xFF);
            tileData[slot][tileData[slot].length - 1] = (byte) (height & 0xFF);
            // Skips the singles after sub so the stream reaches the shared tiles.
            for (int m = 0; m < frameBlockLayout[(index << 2) + 1] - 1 - sub; ++m) {
                resourceAsStream.skip((resourceAsStream.read() & 0xFF) * (resourceAsStream.read() & 0xFF));
            }
            for (int sharedSlot = frameBlockLayout[(index << 2) + 2]; sharedSlot < frameBlockLayout[(index << 2) + 2] + frameBlockLayout[(index << 2) + 3]; ++sharedSlot) {
                final int fw = resourceAsStream.read() & 0xFF;
                final int fh = resourceAsStream.read() & 0xFF;
                tileData[sharedSlot] = new byte[fw * fh + 2];
                new DataInputStream(resourceAsStream).readFully(tileData[sharedSlot], 0, tileData[sharedSlot].length - 2);
                tileData[sharedSlot][tileData[sharedSlot].length - 2] = (byte) (fw & 0xFF);
                tileData[sharedSlot][tileData[sharedSlot].length - 1] = (byte) (fh & 0xFF);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadFrame(final int index) {
        try {
            // frames below 81 live in "/g13" (starting at 75), the rest in "/g14" (starting at 81)
            final int fileNumber = index < 81 ? 13 : 14;
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/g").append(fileNumber).toString());
            // For index 78 this reads "/g13" and skips three entries, 75 to 77.
            for (int skipIdx = fileNumber == 13 ? 75 : 81; skipIdx < index; ++skipIdx) {
                resourceAsStream.skip((resourceAsStream.read() & 0xFF) * (resourceAsStream.read() & 0xFF));
            }
            final int width = resourceAsStream.read() & 0xFF;
            final int height = resourceAsStream.read() & 0xFF;
            tileData[index] = new byte[width * height + 2];
            new DataInputStream(resourceAsStream).readFully(tileData[index], 0, tileData[index].length - 2);
            tileData[index][tileData[index].length - 2] = (byte) (width & 0xFF);
            tileData[index][tileData[index].length - 1] = (byte) (height & 0xFF);
            resourceAsStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadBackground(final int index) {
        if (index < 0) {
            this.showLoadingProgress(100);
            return;
        }
        try {
            this.showLoadingProgress(20);
            // five backgrounds of 46802 bytes each per "/bg" resource
            final int bank = (index - 87) / 5;
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/bg").append(bank).toString());
            this.showLoadingProgress(40);
            // For index 93 this gives bank 1, file "/bg1", and skips one entry of 46802 bytes.
            resourceAsStream.skip((index - 87) % 5 * 46802);
            this.showLoadingProgress(60);
            final int width = resourceAsStream.read() & 0xFF;
            final int height = resourceAsStream.read() & 0xFF;
            this.showLoadingProgress(80);
            this.tileData[index] = new byte[width * height + 2];
            new DataInputStream(resourceAsStream).readFully(this.tileData[index], 0, this.tileData[index].length - 2);
            this.showLoadingProgress(90);
            this.tileData[index][this.tileData[index].length - 2] = (byte) (width & 0xFF);
            this.tileData[index][this.tileData[index].length - 1] = (byte) (height & 0xFF);
            resourceAsStream.close();
            this.showLoadingProgress(100);
        } catch (Exception ex) {
        }
    }

    private void loadImages(final int index) {
        try {
            // Each entry is a little-endian short length followed by that many bytes of image data
            // for Image.createImage. One buffer is reused and grown when an entry needs more.
            this.images[index] = new Image[this.imageCounts[index]];
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.imagePaths[index]);
            byte[] buffer = null;
            for (int n = 0; n < this.imageCounts[index]; ++n) {
                final short size = this.readShort(resourceAsStream);
                if (buffer == null || buffer.length < size) {
                    buffer = new byte[size];
                }
                new DataInputStream(resourceAsStream).readFully(buffer, 0, size);
                this.images[index][n] = Image.createImage(buffer, 0, size);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void releaseImages(final int index) {
        this.images[index] = null;
        System.gc();
    }

    private void releaseFrame(final int index) {
        if (index < 0) {
            return;
        }
        this.tileData[index] = null;
        System.gc();
    }

    private void releaseFrameBlock(final int index, final int sub) {
        // Clears the same slots loadFrameBlock fills: the chosen single tile and all the shared
        // tiles.
        this.tileData[this.frameBlockLayout[index << 2] + sub] = null;
        for (int slot = this.frameBlockLayout[(index << 2) + 2]; slot < this.frameBlockLayout[(index << 2) + 2] + this.frameBlockLayout[(index << 2) + 3]; ++slot) {
            this.tileData[slot] = null;
        }
    }

    private void releaseTileFrames() {
        // Slots 75 to 86 are the frames read by loadFrame.
        for (int i = 75; i < 87; ++i) {
            this.tileData[i] = null;
        }
        System.gc();
    }

    private void drawMenu(final boolean twoColumns) {
        this.drawFramedPanel(18, 30, 200, 130);
        if (twoColumns) {
            int start = 0;
            // Two columns of four rows show eight entries, with entries 0 and 1 sharing the first
            // row. start moves two at a time so the selected entry stays in view.
            if (this.selectedIndex >= 8) {
                // Both terms are rounded down to even: (count - 7) & ~1 and (selected - 6) & ~1.
                // With 11 entries and entry 9 selected, start is min(4, 2) = 2, showing entries 2
                // to 9; with entry 10 selected it is min(4, 4) = 4.
                start = Math.min(this.config[10] - 8 + 1 >> 1 << 1, this.selectedIndex - 7 + 1 >> 1 << 1);
            }
            for (int row = 0; row < Math.min(8, this.config[10] - start); ++row) {
                // The entry in config[28], preselected when the grid opened, is drawn with the two
                // fill colours swapped.
                if (row + start == this.config[28]) {
                    this.graphics.setColor(6711948);
                    this.graphics.fillRect(((row & 0x1) == 0x0) ? 50 : 96, 45 + (row >> 1) * this.boxHeight + 1, this.charWidth * 3 + 7, this.fontHeight + 1);
                    this.graphics.setColor(3553354);
                    this.graphics.fillRect(((row & 0x1) == 0x0) ? 47 : 93, 45 + (row >> 1) * this.boxHeight, this.charWidth * 3 + 4, this.fontHeight + 1);
                } else {
                    this.graphics.setColor(3553354);
                    this.graphics.fillRect(((row & 0x1) == 0x0) ? 50 : 96, 45 + (row >> 1) * this.boxHeight + 1, this.charWidth * 3 + 7, this.fontHeight + 1);
                    this.graphics.setColor(6711948);
                    this.graphics.fillRect(((row & 0x1) == 0x0) ? 47 : 93, 45 + (row >> 1) * this.boxHeight, this.charWidth * 3 + 4, this.fontHeight + 1);
                }
            }
            this.graphics.setColor(16245140);
            // The highlight box is as wide as the selected string.
            this.graphics.drawRect(((this.selectedIndex & 0x1) == 0x0) ? 50 : 96, 45 + (this.selectedIndex - start >> 1) * this.boxHeight, this.charWidth * this.lineLengths[this.selectedIndex], this.boxHeight - 1);
            this.drawWobbleArrow(((this.selectedIndex & 0x1) == 0x0) ? 40 : 86, 45 + (this.selectedIndex - start >> 1) * this.boxHeight);
            for (int row = 0; row < Math.min(8, this.config[10] - start); ++row) {
                if ((row & 0x1) == 0x0) {
                    this.graphics.setColor(15854818);
                    this.graphics.drawChars(this.lineChars[row + start], 0, this.lineLengths[row + start], 51, 46 + (row >> 1) * this.boxHeight, 0);
                    this.graphics.setColor(4604735);
                    this.graphics.drawChars(this.lineChars[row + start], 0, this.lineLengths[row + start], 50, 45 + (row >> 1) * this.boxHeight, 0);
                } else {
                    this.graphics.setColor(15854818);
                    this.graphics.drawChars(this.lineChars[row + start], 0, this.lineLengths[row + start], 97, 46 + (row >> 1) * this.boxHeight, 0);
                    this.graphics.setColor(4604735);
                    this.graphics.drawChars(this.lineChars[row + start], 0, this.lineLengths[row + start], 96, 45 + (row >> 1) * this.boxHeight, 0);
                }
            }
            if (start > 0) {
                this.drawSpriteRegion(this.images[2][9], 20, 34 + 2 * ((int) this.tickCount & 0x1), 2);
            }
            if (start + 8 < this.config[10]) {
                this.graphics.drawImage(this.images[2][9], 130, 110 - 2 * ((int) this.tickCount & 0x1), 0);
            }
        } else {
            // Each entry takes config[11] lines, so 4 / config[11] entries fit, for example 2
            // entries of two lines. config[11] must be 1 to 4 for any entry to show.
            final int visible = 4 / this.config[11];
            int start = 0;
            if (this.selectedIndex >= visible) {
                // Scrolls so the selection is the last visible entry, but not past the last full
                // page.
                start = Math.min(this.config[10] - visible, this.selectedIndex - (visible - 1));
            }
            this.graphics.drawImage(this.images[2][9], 35 - 2 * ((int) this.tickCount & 0x1), 45 + (this.selectedIndex - start) * this.boxHeight * this.config[11], 0);
            this.graphics.setColor(16777215);
            for (int row = 0; row < Math.min(visible, this.config[10] - start); ++row) {
                for (int col = 0; col < this.config[11]; ++col) {
                    this.graphics.setColor(15854818);
                    // Each entry is paged: page linePages[...] covers config[11] lines of
                    // charsPerLine chars each. Example: charsPerLine 10, config[11] 2, linePages
                    // 1, col 0 starts at char 20.
                    this.graphics.drawChars(this.lineChars[row + start], this.charsPerLine * col + this.linePages[row + start] * this.charsPerLine * this.config[11], Math.min(this.charsPerLine, this.lineLengths[row + start] - this.charsPerLine * col - this.linePages[row + start] * this.charsPerLine * this.config[11]), 51, 46 + (row * this.config[11] + col) * this.boxHeight, 0);
                    this.graphics.setColor(4604735);
                    this.graphics.drawChars(this.lineChars[row + start], this.charsPerLine * col + this.linePages[row + start] * this.charsPerLine * this.config[11], Math.min(this.charsPerLine, this.lineLengths[row + start] - this.charsPerLine * col - this.linePages[row + start] * this.charsPerLine * this.config[11]), 50, 45 + (row * this.config[11] + col) * this.boxHeight, 0);
                    if (this.charsPerLine >= this.lineLengths[row + start] - this.charsPerLine * col - this.linePages[row + start] * this.charsPerLine * this.config[11]) {
                        break;
                    }
                }
                if (this.selectedIndex == row + start) {
                    // The right-pointing arrow means later pages follow; the left-pointing one
                    // means earlier pages exist.
                    if (this.lineLengths[row + start] > (this.linePages[row + start] + 1) * this.charsPerLine * this.config[11]) {
                        this.drawSpriteRegion(this.images[2][9], 167, 45 + row * this.config[11] * this.boxHeight + 3, 0);
                    }
                    if (this.linePages[row + start] > 0) {
                        this.drawSpriteRegion(this.images[2][9], 160, 45 + row * this.config[11] * this.boxHeight + 3, 1);
                    }
                }
            }
            if (this.config[13] != 3) {
                // remaining time, drawn as a bar running around four border segments
                int timeLeft = this.timerBarLength - this.delayCounter * this.timerBarLength / this.choiceTimeouts[this.config[13]];
                // timeLeft is 0 when delayCounter equals the timeout and reaches 504 as it counts
                // down. With timeout 50 and delayCounter 25 it is 504 - 252 = 252, which fills
                // segment 0 (109 px) and 143 px of segment 1.
                this.graphics.setColor(16576643);
                for (int border = 0; border < 4; ++border) {
                    this.graphics.drawRect(this.timerSegmentRects[border << 2], this.timerSegmentRects[(border << 2) + 1], this.timerSegmentRects[(border << 2) + 2], this.timerSegmentRects[(border << 2) + 3]);
                }
                int partialSegment = -1;
                // timerSegmentRects holds four rectangles as x, y, w, h, and
                // timerSegmentLengths[slot] is each segment's length. Segments are used up in order
                // 0..3. The first one that can't be fully covered becomes `partialSegment` and,
                // with every later one, is drawn empty.
                for (int slot = 0; slot < 4; ++slot) {
                    if (partialSegment != -1 || timeLeft <= this.timerSegmentLengths[slot]) {
                        this.graphics.setColor(5526342);
                        if (partialSegment == -1) {
                            partialSegment = slot;
                        }
                    } else {
                        this.graphics.setColor(7411481);
                        timeLeft -= this.timerSegmentLengths[slot];
                    }
                    this.graphics.fillRect(this.timerSegmentRects[slot << 2] + 1, this.timerSegmentRects[(slot << 2) + 1] + 1, this.timerSegmentRects[(slot << 2) + 2] - 1, this.timerSegmentRects[(slot << 2) + 3] - 1);
                }
                this.graphics.setColor(7411481);
                // The tip never exceeds the filled length.
                int tipLength = (timeLeft > 4) ? 4 : timeLeft;
                // The partial segment grows in its own direction: 0 up from the bottom, 1 right
                // from the left, 2 down from the top, 3 left from the right. A tip of at most 4 px
                // at the growing end cycles barColors every tick. When every segment is full,
                // partialSegment stays -1 and nothing partial is drawn.
                switch (partialSegment) {
                    case 0:
                        this.graphics.fillRect(this.timerSegmentRects[partialSegment << 2] + 1, this.timerSegmentRects[(partialSegment << 2) + 1] + this.timerSegmentRects[(partialSegment << 2) + 3] - timeLeft, this.timerSegmentRects[(partialSegment << 2) + 2] - 1, timeLeft);
                        this.graphics.setColor(this.barColors[(int) this.tickCount & 0x3]);
                        this.graphics.fillRect(this.timerSegmentRects[partialSegment << 2] + 1, this.timerSegmentRects[(partialSegment << 2) + 1] + this.timerSegmentRects[(partialSegment << 2) + 3] - timeLeft, this.timerSegmentRects[(partialSegment << 2) + 2] - 1, tipLength);
                        break;
                    case 1:
                        this.graphics.fillRect(this.timerSegmentRects[partialSegment << 2] + 1, this.timerSegmentRects[(partialSegment << 2) + 1] + 1, timeLeft, this.timerSegmentRects[(partialSegment << 2) + 3] - 1);
                        this.graphics.setColor(this.barColors[(int) this.tickCount & 0x3]);
                        this.graphics.fillRect(this.timerSegmentRects[partialSegment << 2] + 1 + timeLeft - tipLength, this.timerSegmentRects[(partialSegment << 2) + 1] + 1, tipLength, this.timerSegmentRects[(partialSegment << 2) + 3] - 1);
                        break;
                    case 2:
                        this.graphics.fillRect(this.timerSegmentRects[partialSegment << 2] + 1, this.timerSegmentRects[(partialSegment << 2) + 1] + 1, this.timerSegmentRects[(partialSegment << 2) + 2] - 1, timeLeft);
                        this.graphics.setColor(this.barColors[(int) this.tickCount & 0x3]);
                        this.graphics.fillRect(this.timerSegmentRects[partialSegment << 2] + 1, this.timerSegmentRects[(partialSegment << 2) + 1] + 1 + timeLeft - tipLength, this.timerSegmentRects[(partialSegment << 2) + 2] - 1, tipLength);
                        break;
                    case 3:
                        this.graphics.fillRect(this.timerSegmentRects[partialSegment << 2] + this.timerSegmentRects[(partialSegment << 2) + 2] - timeLeft, this.timerSegmentRects[(partialSegment << 2) + 1] + 1, timeLeft, this.timerSegmentRects[(partialSegment << 2) + 3] - 1);
                        this.graphics.setColor(this.barColors[(int) this.tickCount & 0x3]);
                        this.graphics.fillRect(this.timerSegmentRects[partialSegment << 2] + this.timerSegmentRects[(partialSegment << 2) + 2] - timeLeft, this.timerSegmentRects[(partialSegment << 2) + 1] + 1, tipLength, this.timerSegmentRects[(partialSegment << 2) + 3] - 1);
                        break;
                    default:
                        break;
                }
            }
            if (start > 0) {
                this.drawSpriteRegion(this.images[2][9], 190, 45 + 2 * ((int) this.tickCount & 0x1), 6);
            }
            if (start + visible < this.config[10]) {
                this.drawSpriteRegion(this.images[2][9], 190, 130 - 2 * ((int) this.tickCount & 0x1), 4);
            }
            if (this.choiceOpenTicks < 5) {
                // The stripes run past the panel's right edge, so the clip keeps them inside. They
                // shrink from 5 px to nothing as choiceOpenTicks reaches 5.
                this.graphics.setClip(18, 30, 200, 130);
                this.graphics.setColor(13024883);
                for (int stripeX = 18; stripeX < 267; stripeX += 5) {
                    this.graphics.fillRect(stripeX, 30, 5 - this.choiceOpenTicks, 130);
                }
            }
        }
        this.graphics.setClip(0, 0, 240, 320);
    }

    private void updateSequenceGame() {
        // Key -6 opens the pause menu on top of the fight and leaves the phase as it is.
        if (this.actionKey == -6) {
            this.pushState(4);
            return;
        }
        // The fight redraws every frame.
        this.dirty = true;
        switch (this.fightPhase) {
            case 0:
                if (this.phaseTicks < 20) {
                    // Over ticks 0..19 playerSpriteX moves from -160 to 30 and enemySpriteX from 290 to
                    // 100. The curtain code sets the same end values.
                    this.playerSpriteX = 30 - (19 - this.phaseTicks) * 10;
                    this.enemySpriteX = 100 + (19 - this.phaseTicks) * 10;
                }
                if (this.phaseTicks == 30) {
                    this.fightPhase = 1;
                    // Set to 0 because the increment at the end of this method makes it 1, the
                    // tick on which phase 1 does its setup.
                    this.phaseTicks = 0;
                }
                // phaseTicks & 0xF gives a 16-tick cycle: 8 ticks one way, then 8 back, with
                // playerSpriteY and enemySpriteY moving in opposite directions.
                if ((this.phaseTicks & 0xF) < 8) {
                    ++this.playerSpriteY;
                    --this.enemySpriteY;
                    break;
                }
                --this.playerSpriteY;
                ++this.enemySpriteY;
                break;
            case 1:
                if (this.phaseTicks == 1) {
                    for (int slot = 0; slot < 4; ++slot) {
                        // The answers are key codes drawn from the first 9 digitKeyCodes entries, so the
                        // digitKeyCodes must hold at least 9 entries, each a code from 49 to 57.
                        this.answerSequence[slot] = this.digitKeyCodes[this.nextRandomByte() % 9];
                    }
                    this.dodgeHintX = this.nextRandomByte() % 200;
                    this.dodgeHintY = this.nextRandomByte() % 155;
                    this.pickAttackShouts();
                    this.answerIndex = 0;
                    this.playerSpriteY = 95;
                    this.enemySpriteY = 120;
                } else if (this.phaseTicks > 0) {
                    // keyTickLimits[config[18]] is the tick limit per key. A timeout costs one playerHp;
                    // at zero the game ends in phase 3.
                    if (this.attackTimer > this.keyTickLimits[this.config[18]]) {
                        if (--this.playerHp == 0) {
                            this.fightPhase = 3;
                        } else {
                            this.fightPhase = 2;
                        }
                        this.attackTimer = 0;
                        this.phaseTicks = 0;
                    } else {
                        // keys '1'..'9'
                        switch (this.actionKey) {
                            case 49:
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                                if (this.actionKey == this.answerSequence[this.answerIndex]) {
                                    // Four correct keys in time move to phase 4, where the enemy
                                    // is hit.
                                    if (++this.answerIndex >= 4) {
                                        this.resultTicks = 0;
                                        this.fightPhase = 4;
                                    }
                                    this.attackTimer = 0;
                                    break;
                                }
                                // A wrong key sends the player to phase 2 and clears the input, so
                                // the whole sequence is entered again.
                                this.resultTicks = 0;
                                this.fightPhase = 2;
                                this.answerIndex = 0;
                                this.attackTimer = 0;
                                this.phaseTicks = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    ++this.attackTimer;
                }
                if ((this.phaseTicks & 0xF) < 8) {
                    ++this.playerSpriteY;
                    --this.enemySpriteY;
                    break;
                }
                --this.playerSpriteY;
                ++this.enemySpriteY;
                break;
            case 2:
                // dodgePressed latches so '0' or key -5 counts only once per phase-2 round.
                // dodgeActive stays set for 10 ticks.
                if (!this.dodgePressed && (this.actionKey == 48 || this.actionKey == -5)) {
                    this.dodgePressed = true;
                    this.dodgeActive = true;
                    this.dodgeTicks = 0;
                }
                // Phase 2 lasts four times the per-key limit before phase 5.
                if (this.attackTimer >= this.keyTickLimits[this.config[18]] << 2) {
                    this.fightPhase = 5;
                    this.resultTicks = 0;
                }
                ++this.attackTimer;
                if (this.phaseTicks == 1) {
                    this.playerSpriteY = 95;
                    this.enemySpriteY = 120;
                }
                if ((this.phaseTicks & 0xF) < 8) {
                    ++this.playerSpriteY;
                    --this.enemySpriteY;
                } else {
                    --this.playerSpriteY;
                    ++this.enemySpriteY;
                }
                if (this.dodgeActive && ++this.dodgeTicks >= 10) {
                    this.dodgeActive = false;
                    break;
                }
                break;
            case 3:
                if (this.phaseTicks == 20) {
                    // Pushes the fight result for the script, 1 when the player lost, then returns
                    // to the state that started the fight and restores its music.
                    this.push((this.playerHp == 0) ? 1 : 0);
                    this.popState();
                    this.stopMusic();
                    this.playMusic(this.previousTrack, -1);
                    // Image group 3 stays loaded while config[51] is non-zero.
                    if (this.config[51] == 0) {
                        this.releaseImages(3);
                    }
                    break;
                }
                break;
            case 4:
                // Phase 4's effect is applied once, on its first tick.
                if (this.resultTicks == 0) {
                    // With config[18] 2 the enemy sometimes sets dodgeActive instead of losing hp.
                    if (this.config[18] == 2 && this.nextRandomByte() < 100) {
                        this.dodgeActive = true;
                    } else {
                        --this.enemyHp;
                    }
                    // config[41] 0 ends the fight after one completed sequence. A positive value
                    // ends it once elapsed reaches that many ticks.
                    if (this.config[41] == 0) {
                        this.enemyHp = 0;
                    } else if (this.config[41] > 0 && this.elapsed >= this.config[41]) {
                        this.fightPhase = 3;
                        this.phaseTicks = 0;
                    }
                }
                // After four frames the enemy either goes down or strikes back in phase 2.
                if (++this.resultTicks >= 4) {
                    if (this.enemyHp == 0) {
                        this.fightPhase = 3;
                    } else {
                        this.fightPhase = 2;
                        this.attackTimer = 0;
                        this.dodgePressed = false;
                        this.dodgeActive = false;
                    }
                    this.phaseTicks = 0;
                    break;
                }
                break;
            case 5:
                // dodgeActive set on the first phase-5 tick prevents the playerHp loss.
                if (this.resultTicks == 0 && !this.dodgeActive) {
                    --this.playerHp;
                }
                // After four frames the player is either down or faces a new sequence in phase 1.
                if (++this.resultTicks >= 4) {
                    if (this.playerHp == 0) {
                        this.fightPhase = 3;
                    } else {
                        this.fightPhase = 1;
                        this.dodgePressed = false;
                        this.dodgeActive = false;
                        this.attackTimer = 0;
                        this.answerIndex = 0;
                    }
                    this.phaseTicks = 0;
                    break;
                }
                break;
            default:
                break;
        }
        ++this.phaseTicks;
        this.elapsed += 1L;
        if (this.curtainActive) {
            // Opening: the curtains widen by 20 per tick up to 160, which takes eight ticks, and
            // the early return skips the rest of the curtain code.
            if (this.curtainWidth < 145 && this.curtainStep == 0) {
                this.curtainWidth += 20;
                this.curtainOffset += 20;
                return;
            }
            this.curtainPulse = true;
            ++this.curtainStep;
            // Steps 1..4 shake the offset by one pixel. After step 3 the pulse ends and the
            // two fighters return to their rest positions.
            if (this.curtainStep < 5) {
                if (this.curtainStep % 2 == 0) {
                    --this.curtainOffset;
                } else {
                    ++this.curtainOffset;
                }
            }
            if (this.curtainStep > 3) {
                this.curtainPulse = false;
                this.playerSpriteX = 30;
                this.enemySpriteX = 100;
            }
            // Steps 11 to 29 draw the curtains back, and at 30 they are gone.
            if (this.curtainStep > 10 && this.curtainStep < 30) {
                this.curtainWidth -= 20;
                this.curtainOffset += 40;
            }
            if (this.curtainStep >= 30) {
                this.curtainWidth = 0;
                this.curtainOffset = 0;
                this.curtainActive = false;
            }
        }
    }

	// Advances the current screen state by one frame and handles the pending key.
	private void tick() {
		// keyHoldTicks counts frames only while it is non-negative; a negative value leaves it
		// frozen. State 9 reads it to turn a held confirm key into a repeated press.
		if (this.keyHoldTicks >= 0) this.keyHoldTicks++;
		System.gc();
		switch (this.state) {
			case 0:
				// Each splash is shown for 15 ticks. After splash 2, initGame runs inside this
				// tick and draws the loading bar itself.
				if (++this.splashTicks == 15) {
					if (this.splashIndex >= 2) {
						this.splashImage = null;
						this.initGame();
						break;
					}
					this.splashIndex++;
					this.splashImage = null;
				}
				// A failed load leaves the image null and splashTicks unreset, so the load is
				// tried again on the next tick.
				if (this.splashImage == null) try {
					this.splashImage = Image.createImage(new StringBuffer("/l").append(this.splashIndex).append(".png").toString());
					this.splashTicks = 0;
				} catch (Exception exception) {}
				break;
			case 1: {
				// MODE_GAME runs one script slice per tick, then advances the sprite effects.
				this.execute();
				this.updateAnimations();
				switch (this.actionKey) {
					// Key 53 restarts from the title.
					case 53: {
						this.startNewGame();
						this.config[35] = 0;
						this.config[36] = 0;
						break;
					}
				}
				break;
			}
			case 2: {
				++this.titleTicks;
				++this.cloudTicks;
				++this.groundTicks;
				// cloudScroll moves one step per tick for 20 ticks, then turns back. The cloudMovingLeft
				// flag holds the current direction, so the offset swings without drifting.
				if (this.cloudTicks <= 20) {
					if (this.cloudMovingLeft) {
						if (this.cloudTicks == 20) {
							this.cloudMovingLeft = false;
							this.cloudTicks = 0;
						}
						--this.cloudScroll;
					} else {
						if (this.cloudTicks == 20) {
							this.cloudMovingLeft = true;
							this.cloudTicks = 0;
						}
						++this.cloudScroll;
					}
				}
				// Same back-and-forth as the clouds, but with a 5-tick half period, so groundScroll
				// stays within a span of 5.
				if (this.groundTicks <= 5) {
					if (this.groundMovingUp) {
						if (this.groundTicks == 5) {
							this.groundMovingUp = false;
							this.groundTicks = 0;
						}
						--this.groundScroll;
					} else {
						if (this.groundTicks == 5) {
							this.groundMovingUp = true;
							this.groundTicks = 0;
						}
						++this.groundScroll;
					}
				}
				// The hill layer scrolls 3 px per tick and wraps to 0 once past 362.
				if (this.hillScroll <= 362) {
					this.hillScroll += 3;
				} else {
					this.hillScroll = 0;
				}
				// The title blink plays every 20 ticks.
				if (this.titleTicks % 20 == 0) {
					this.blinkFlag = true;
				}
				// Menu keys are ignored until titleTicks exceeds 1.
				if (this.titleTicks > 1) {
					switch (this.actionKey) {
						case -2:
						case 56:
							// Six entries, 0 to 5, wrapping at both ends.
							if (++this.selectedIndex > 5) {
								this.selectedIndex = 0;
							}
							break;
						case -1:
						case 50:
							if (--this.selectedIndex < 0) {
								this.selectedIndex = 5;
							}
							break;
						case -6:
						case -5:
							switch (this.selectedIndex) {
								case 0: {
									// Entry 0 starts the script from scratch in state 3 with
									// config[14] at 0 and frees the title images.
									this.resetInterpreter();
									this.config[14] = 0;
									this.state = 3;
									this.scrollPos = 0;
									this.releaseImages(0);
									break;
								}
								case 1: {
									// Entry 1 also restarts the script, but sets config[30] to 1
									// and clears all sprites first.
									this.resetInterpreter();
									this.config[30] = 1;
									this.state = 3;
									this.releaseFrom(0);
									this.releaseImages(0);
									break;
								}
								case 5: {
									// Entry 5 ends the game loop.
									this.running = false;
									break;
								}
								case 2: {
									// Entry 2 opens settings; entry 3 opens help (state 6) and
									// entry 4 about (state 5).
									this.pushState(13);
									this.selectedIndex = 0;
									break;
								}
								case 4: {
									this.pushState(5);
									this.scrollPos = 0;
									break;
								}
								case 3: {
									this.pushState(6);
									this.scrollPos = 0;
									break;
								}
							}
							break;
					}
				}
				break;
			}
			case 3: {
				// The scene state runs the script and the effects. Keys -6 and -7 only set flags
				// for the script to read, config[29] and config[15].
				this.execute();
				this.updateAnimations();
				switch (this.actionKey) {
					case -6: {
						this.config[29] = 1;
						break;
					}
					case -7: {
						this.config[15] = 1;
						break;
					}
				}
				break;
			}
			case 4: {
				// Pause menu: five items wrapping from 0 to 4.
				switch (this.actionKey) {
					case 56:
					case -2:
						if (++this.selectedIndex > 4) {
							this.selectedIndex = 0;
						}
						break;
					case -1:
					case 50:
						if (--this.selectedIndex < 0) {
							this.selectedIndex = 4;
						}
						break;
					case -5:
					case -6:
						switch (this.selectedIndex) {
							case 1:
								this.pushState(14);
								this.selectedIndex = 0;
								break;
							case 2:
								this.pushState(6);
								this.scrollPos = 0;
								break;
							case 4:
								// Item 4 drops all saved states before restarting, so nothing
								// returns into the old game.
								this.clearStateHistory();
								this.startNewGame();
								break;
							case 3:
								this.pushState(5);
								this.scrollPos = 0;
								break;
							// Resuming restarts the current music only when sound is on (soundOn).
							case 0:
								this.popState();
								if (this.soundOn) {
									this.playMusic(this.currentTrack, -1);
								}
								this.dirty = true;
								break;
						}
						break;
				}
				break;
			}
			// States 5 and 6 scroll text with heldKey instead of actionKey. scrollPos stays
			// within 0 to lineCount - visibleLines. For example, 12 lines with 5 visible allows 0
			// to 7. If lineCount is below visibleLines, scrolling down never happens.
			case 5:
			case 6:
				switch (this.heldKey) {
					case 56:
					case -2:
						if (this.scrollPos >= this.lineCount - this.visibleLines) break;
						++this.scrollPos;
						break;
					case -1:
					case 50:
						if (this.scrollPos <= 0) break;
						--this.scrollPos;
						break;
					case -7:
						// Back from help (6) or about (5), the cursor goes to the item that opened
						// it: 3 or 4 on the title menu, and one less on the pause menu, where
						// those items sit at 2 and 3.
						this.selectedIndex = this.state == 6 ? 3 : 4;
						this.popState();
						if (this.state != 4) break;
						--this.selectedIndex;
		               break;
				}
				break;
			case 7:
				// State 7 counts config[1] down to 0, one step per tick, then pops. renderFrame
				// uses the count as the step, so the cover shrinks.
				if (this.config[1] > 0) {
					--this.config[1];
				} else {
		            this.popState();
		         }
		         this.updateAnimations();
		         break;
			case 8:
				// State 8 counts the same way, but renderFrame draws the complement, so the cover
				// grows.
				if (this.config[1] > 0) {
		            this.config[1]--;
				} else {
		            this.popState();
		         }
		         this.updateAnimations();
		         break;
			case 9:
				// When newPagePending is set, a new page is laid out in up to 5 rows of 11 cells. Text is
				// read from scriptMemory at config[3] + config[4], and config[4] advances until it
				// reaches config[5].
				if (this.newPagePending) {
		            this.revealedChars = 0;
					this.pageFullyShown = false;
		            int highlightIndex = 0;
					for (int row = 0; row < this.highlightCells.length; ++row) {
		               this.highlightCells[row][0] = -1;
					}
					for (int row = 0; row < this.charRows.length; ++row) {
						for (int col = 0; col < this.charRows[row].length; ++col) {
		                  this.charRows[row][col] = ' ';
		               }
		            }
					// Lay out the next page of text, interpreting inline control codes.
					for (int row = 0; row < 5; ++row) {
						for (int col = 0; col < 11; ++col) {
		                  // Each cell consumes one word. Control codes also move config[4] past
		                  // their argument and step col back, so they take no cell.
		                  char ch = this.scriptMemory[this.config[3] + this.config[4]];
		                  this.config[4]++;
		                  switch(ch) {
		                     // '#' plus a digit sets config[7] and rebuilds the frame of group
		                     // speakerGroups[config[6]]. It takes no cell, hence --col.
		                     case '#':
								int group = this.speakerGroups[this.config[6]];
								int bufferWidth = this.spritePaletteRow[this.spriteGroups[group][2]];
								int param = this.spriteParam[this.spriteGroups[group][2]];
								int type = this.spriteType[this.spriteGroups[group][2]];
								int targetX = this.spriteTargetX[this.spriteGroups[group][2]];
								int targetY = this.spriteTargetY[this.spriteGroups[group][2]];
								this.config[7] = this.scriptMemory[this.config[3] + this.config[4]] - 48;
		                        this.config[4]++;
		                        --col;
		                        this.removeGroup(group, false);
								if(this.spriteGroups[group][0] == 0) {
									if(type == 13) this.addScaledFrame(group, this.groupPlacements[group][0], this.config[7], this.groupPlacements[group][3], this.groupPlacements[group][4], param, targetX, targetY, 1);
									else if(type == 10) this.addShiftedFrame(group, this.groupPlacements[group][0], this.config[7], this.groupPlacements[group][3], this.groupPlacements[group][4], targetX, targetY, param);
		                           else this.addLayeredFrame(group, this.groupPlacements[group][0], this.config[7], 0, this.groupPlacements[group][3], this.groupPlacements[group][4], param);
		                        } else if (this.spriteGroups[group][0] == 1) {
									this.addRenderedFrame(group, this.groupPlacements[group][0], this.config[7], this.groupPlacements[group][3], this.groupPlacements[group][4], bufferWidth, 1);
		                        }
								break;
		                     case '$':
		                        // '$' ends the page: row 6 and col 12 leave both loops after their
		                        // increments.
		                        row = 6;
		                        col = 12;
		                        break;
		                     case '%':
								char prev = (char) this.config[6];
		                        // '%' picks the speaker from the next letter: 'a' is 0, 'b' 1 and
		                        // 'A' 26. A change of speaker clears the portrait frame in
		                        // config[7].
		                        if (this.scriptMemory[this.config[3] + this.config[4]] >= 'a') {
		                           this.config[6] = this.scriptMemory[this.config[3] + this.config[4]] - 97;
		                        } else {
		                           this.config[6] = this.scriptMemory[this.config[3] + this.config[4]] - 65 + 26;
		                        }
		                        if (prev != this.config[6]) {
		                           this.config[7] = -1;
		                        }
		                        this.config[4]++;
		                        --col;
		                        break;
		                     case '*':
		                        // '*' records the current cell, which the next character will
		                        // take, and a colour for digit 0, 1 or 2 (1 and 2 share one); any
		                        // other digit gets a default. At most four per page fit in
		                        // highlightCells.
		                        this.highlightCells[highlightIndex][0] = row;
		                        this.highlightCells[highlightIndex][1] = col;
								this.highlightCells[highlightIndex][2] = this.scriptMemory[this.config[3] + this.config[4]] - 48;
		                        switch(this.highlightCells[highlightIndex][2]) {
		                           case 0:
		                              this.highlightCells[highlightIndex][2] = 4604735;
		                              break;
		                           case 1:
		                              this.highlightCells[highlightIndex][2] = 9646616;
		                              break;
		                           case 2:
		                              this.highlightCells[highlightIndex][2] = 9646616;
		                              break;
		                           default:
		                              this.highlightCells[highlightIndex][2] = 16777215;
		                        }
		                        ++highlightIndex;
		                        this.config[4]++;
		                        --col;
								break;
		                     case '@':
			                     // '@' writes the digits of |config[32]| into the following cells,
			                     // wrapping to the next row after column 10; for 120 it fills
			                     // three cells.
			                     String text = Integer.toString(Math.abs(this.config[32]));
			                     int charIdx = 0;
			                     while(true) {
			                        if(charIdx >= text.length()) {
			                           // col is stepped back because the outer loop's increment
			                           // follows.
			                           --col;
			                           break;
			                        }
			                        if(col >= 11) {
			                           row++;
			                           col = 0;
			                        }
			                        this.charRows[row][col] = text.charAt(charIdx);
			                        charIdx++;
			                        col++;
			                     }
			                     break;
		                     case '\\':
		                        // '\\' places the next word literally, even when it is a control
		                        // code.
		                        this.charRows[row][col] = this.scriptMemory[this.config[3] + this.config[4]];
		                        this.config[4]++;
		                        break;
		                     default:
		                        this.charRows[row][col] = ch;
						break;
					}
		                  // At the end of the text, both loops are left.
		                  if (this.config[4] >= this.config[5]) {
		                     row = 6;
		                     col = 12;
		                  }
		               }
		            }
		            this.newPagePending = false;
		         } else if (this.revealedChars < 200) {
		            this.revealedChars++;
		         }
		         // Holding confirm (heldKey) for more than 6 frames of keyHoldTicks is treated as
		         // pressing -5.
		         if ((this.heldKey == -7 || this.heldKey == -5 || this.heldKey == 53) && this.keyHoldTicks > 6) {
		            this.actionKey = -5;
		         }
		         switch(this.actionKey) {
		           case -7:
		           case -5:
		           case 53:
		              // The first confirm sets revealedChars to 200. After that, confirm either closes
		              // the box once config[4] is within one of config[5], or asks for the next
		              // page.
		              if (!this.pageFullyShown) {
		                  this.revealedChars = 200;
		               } else if (this.config[4] >= this.config[5] - 1) {
		                  this.config[7] = -1;
		                  this.config[6] = -1;
		                  this.popState();
		                  this.actionKey = 0;
		               } else {
		                  this.newPagePending = true;
		               }
		               break;
		           case -6:
		              // Key -6 stops the music if sound is on and opens the pause menu over the
		              // dialogue.
		              if (this.soundOn) {
		                  this.stopMusic();
		               }
		               this.pushState(4);
		            default:
		         }
		         this.updateAnimations();
		         break;
			case 10:
				if (!this.dataLoaded) {
		            // The pop order is fixed: the list offset first, then config[11] (lines per
		            // page), then config[13] (delay index 0 to 3). scriptMemory[start] holds the
		            // entry count, followed by one string offset per entry.
		            char start = (char) this.pop();
		            this.config[10] = (short)this.scriptMemory[start];
					for (int idx = 0; idx < this.config[10]; ++idx) {
						this.loadString(this.scriptMemory[start + 1 + idx], idx);
					}
		            this.config[11] = this.pop();
		            this.config[13] = this.pop();
		            this.delayCounter = this.choiceTimeouts[this.config[13]];
					for (int idx = 0; idx < this.config[10]; ++idx) {
						this.linePages[idx] = 0;
		            }
		            this.dataLoaded = true;
				}
				// Delay index 3 never times out. Otherwise the current choice is taken after
				// choiceTimeouts ticks, for example 50 ticks for index 0.
				if (this.config[13] != 3 && --this.delayCounter == 0) {
					this.push(this.selectedIndex);
					this.popState();
		         }
				// For the first five ticks keys are dropped. The early return also skips the pause
				// check and the key reset at the end of tick.
				if (this.choiceOpenTicks < 5) {
					++this.choiceOpenTicks;
					this.actionKey = 0;
					return;
				}
				switch (this.actionKey) {
					case -4:
					case 54:
						// linePages is the page shown for each entry. Example: with charsPerLine
						// 10 and config[11] 3, a 65-character entry allows pages 0 to 2, because
						// 65 > 60 but not > 90.
						if (this.lineLengths[this.selectedIndex] > (this.linePages[this.selectedIndex] + 1) * this.charsPerLine * this.config[11]) {
							++this.linePages[this.selectedIndex];
						}
						break;
					case -3:
					case 52:
						if (this.linePages[this.selectedIndex] <= 0) break;
						--this.linePages[this.selectedIndex];
						break;
					case -1:
					case 50:
						// Moving to another entry resets the page of the entry being left.
						this.linePages[this.selectedIndex] = 0;
						if (--this.selectedIndex < 0) {
							this.selectedIndex = this.config[10] - 1;
						}
						break;
					case -2:
					case 56:
						this.linePages[this.selectedIndex] = 0;
						if (++this.selectedIndex < this.config[10]) break;
						this.selectedIndex = 0;
						break;
					case 53:
					case -5:
					case -6:
						// Confirm pushes the chosen index as the list's result and returns to the
						// script state.
						this.push(this.selectedIndex);
						this.popState();
						this.linePages[this.selectedIndex] = 0;
						break;
				}
				break;
			case 11:
				// The fight advances the sprite effects and then its own phases each tick.
				this.updateAnimations();
				this.updateSequenceGame();
				break;
			case 12:
		         if (!this.dataLoaded) {
					char start = (char) this.pop();
					// config[28] is reduced modulo 13 and becomes the initial selection.
					this.config[28] = this.pop() % 13;
					this.config[10] = (short) this.scriptMemory[start];
					for (int idx = 0; idx < this.config[10]; ++idx) {
						this.loadString(this.scriptMemory[start + 1 + idx], idx);
					}
					this.dataLoaded = true;
					this.selectedIndex = this.config[28];
				}
		         switch(this.actionKey) {
		         	case -1:
		         	case 50:
		         		// Up and down move a whole row of two entries, clamped instead of
		         		// wrapping; left and right move one entry.
		         		this.selectedIndex -= 2;
		         		if (this.selectedIndex < 0) {
		            		this.selectedIndex = 0;
		         		}
	            		break;
		         	case -2:
		         	case 56:
		         		this.selectedIndex += 2;
		         		if (this.selectedIndex >= this.config[10]) {
		            		this.selectedIndex = this.config[10] - 1;
		         		}
	            		break;
		        	case -3:
		        	case 52:
		        		if (--this.selectedIndex < 0) {
		            		this.selectedIndex = 0;
		         		}
	            		break;
		        	case -4:
		        	case 54:
		        		if (++this.selectedIndex >= this.config[10]) {
		            		this.selectedIndex = this.config[10] - 1;
		         		}
	            		break;
		        	case 53:
		        	case -5:
		        	case -6:
		        		this.push(this.selectedIndex);
		        		this.popState();
		          }
				break;
			case 13:
				switch (this.actionKey) {
					case -2:
					case -1:
		               // There are two items, so either direction toggles.
		               this.selectedIndex = this.selectedIndex == 0 ? 1 : 0;
		               break;
					case -7:
		               // On the first visit, reached from initGame, key -7 goes on to the title
		               // menu and starts its music. Later visits return to the screen that pushed
		               // settings, with the cursor on entry 2.
		               if (this.introStep == 0) {
		                  this.state = GameScreen.STATE_MAIN_MENU;
		                  ++this.introStep;
		                  this.playMusic(3, -1);
						} else {
							this.popState();
		                  this.selectedIndex = 2;
		               }
		               break;
					case -6:
					case -5:
						switch (this.selectedIndex) {
							case 0:
								// Turning sound on replays currentTrack from the start.
								this.soundOn = !this.soundOn;
								if (!this.soundOn) {
									this.stopMusic();
								} else {
									this.playMusic(this.currentTrack, -1);
		                  }
		                  break;
		               case 1:
								this.crowdAnimOn = !this.crowdAnimOn;
								if (this.crowdAnimOn) {
									this.config[45] = 0;
								} else {
									this.config[45] = 1;
		                  }
		            }
				}
				break;
			case 14:
				switch (this.actionKey) {
					case -2:
					case -1:
		               this.selectedIndex = this.selectedIndex == 0 ? 1 : 0;
		               break;
		            case -7:
		               this.popState();
		               this.selectedIndex = 1;
		               break;
					case -6:
					case -5:
		               switch(this.selectedIndex) {
		                  case 0:
							// Unlike state 13, turning sound on here does not restart the music;
							// resuming from the pause menu does that.
							this.soundOn = !this.soundOn;
							if (!this.soundOn) {
		                        this.stopMusic();
		                     }
		                  	break;
		               case 1:
							this.crowdAnimOn = !this.crowdAnimOn;
							if (this.crowdAnimOn) {
								this.config[45] = 0;
							} else {
								this.config[45] = 1;
		                     }
		               }
				}
				break;
			case 17:
				// Either key on the ending text starts over at the title.
				if(this.actionKey == -6 || this.actionKey == -5) {
		               this.startNewGame();
				}
				break;
			case 19:
				this.updateMapScreen();
				this.updateAnimations();
				break;
			case 20:
				if (!this.dataLoaded) {
					// The layout at pos is a count and the first list's values, then a count and
					// the second list's values. Each list may hold at most 8.
					int pos = (char) this.pop();
					this.config[37] = (short) this.scriptMemory[pos];
					for (int idx = 0; idx < this.config[37]; ++idx) {
						this.battleStats[0][idx] = (short) this.scriptMemory[++pos];
					}
					this.config[38] = (short) this.scriptMemory[++pos];
					for (int idx = 0; idx < this.config[38]; ++idx) {
						this.battleStats[1][idx] = (short) this.scriptMemory[++pos];
					}
					this.dataLoaded = true;
				}
				++this.idleTicks;
				if (this.idleTicks > 10) {
					switch (this.actionKey) {
						case -1:
						// In either column, up from the top entry wraps to that column's last
						// entry. config[47] is set only when the wrapped index is 0, 1 or 2, with
						// values that depend on the column and the left count.
						case 50: {
							if (this.selectedIndex >= this.config[37]) {
								if (--this.selectedIndex < this.config[37]) {
									this.selectedIndex = this.config[37] + this.config[38] - 1;
									switch (this.selectedIndex) {
										case 0: {
											this.config[47] = 0;
											break;
										}
										case 1: {
											this.config[47] = 1;
											break;
										}
										case 2: {
											this.config[47] = 2;
											break;
										}
									}
								}
							} else if (--this.selectedIndex < 0) {
								this.selectedIndex = this.config[37] - 1;
								if (this.config[37] > 1) {
									switch (this.selectedIndex) {
										case 0: {
											this.config[47] = 4;
											break;
										}
										case 1: {
											this.config[47] = 5;
											break;
										}
										case 2: {
											this.config[47] = 6;
										}
									}
								} else {
									switch (this.selectedIndex) {
										case 0: {
											this.config[47] = 3;
										}
									}
								}
							}
							break;
						}
						case -2:
						case 56: {
							if (this.selectedIndex >= this.config[37]) {
								if (++this.selectedIndex >= this.config[37] + this.config[38]) {
									this.selectedIndex = this.config[37];
									switch (this.selectedIndex) {
										case 0: {
											this.config[47] = 0;
											break;
										}
										case 1: {
											this.config[47] = 1;
											break;
										}
										case 2: {
											this.config[47] = 2;
										}
									}
								}
							} else if (++this.selectedIndex >= this.config[37]) {
								this.selectedIndex = 0;
								if (this.config[37] > 1) {
									switch (this.selectedIndex) {
										case 0: {
											this.config[47] = 4;
											break;
										}
										case 1: {
											this.config[47] = 5;
											break;
										}
										case 2: {
											this.config[47] = 6;
										}
									}
								} else {
									switch (this.selectedIndex) {
										case 0: {
											this.config[47] = 3;
										}
									}
								}
							}
							break;
						}
						case -5:
						case 53: {
							// Confirm pushes the index: left entries are 0 to config[37] - 1, and
							// right entries follow.
							this.push(this.selectedIndex);
							this.popState();
							break;
						}
						case -4:
						case -3:
						case 52:
						case 54: {
							// Left and right jump between the columns, landing on the first entry
							// of the other one.
							if (this.selectedIndex < this.config[37]) {
								this.selectedIndex = this.config[37];
							} else {
								this.selectedIndex = 0;
							}
						}
					}
				}
				break;
			case 21:
				// State 21 scrolls the intro up 1 px per tick, and key -5 leaves it.
				--this.introScrollY;
				if (this.actionKey == 50 || this.actionKey == -1) {
					// Holding up makes introScrollY count down five times as fast.
					this.introScrollY -= 4;
				}
				if (this.actionKey == -5) {
					this.popState();
				}
				break;
		}
		// The pause waits until loadProgress is 0 and stays pending until then.
		if (this.pausePending && this.loadProgress == 0) {
			this.pausePending = false;
			this.pushState(4);
			if (this.soundOn) {
				this.stopMusic();
			}
			this.selectedIndex = 0;
			this.config[42] = 0;
			this.dirty = true;
		}
		System.gc();
		// Clearing actionKey makes each press act only once. heldKey is left as is.
		this.actionKey = 0;
	}

	/**
	 * Copies the length-prefixed string at offset into the given slot. An existing array is reused
	 * when it is long enough, so lineLengths, not the array length, holds the real length.
	 */
	private void loadString(int offset, int slot) {
		char len = this.scriptMemory[offset];
		if (this.lineChars[slot] == null || this.lineChars[slot].length < len) {
			this.lineChars[slot] = new char[len];
		}
		this.lineLengths[slot] = len;
		for (int idx = 0; idx < len; ++idx) {
			this.lineChars[slot][idx] = this.scriptMemory[idx + 1 + offset];
		}
	}

	/**
	 * At most 32 sprites exist, and further calls are dropped. The last two bytes of a tile are
	 * read unsigned into spriteWidth and spriteHeight and left out of the pixel array.
	 */
	private void addSprite(int tileIndex, int paletteRow, int type, int x, int y, int param) {
		if (this.spriteCount < MAX_SPRITES) {
			this.spriteType[this.spriteCount] = type;
			this.spriteCounter[this.spriteCount] = 0;
			this.spriteTile[this.spriteCount] = tileIndex;
			// objectPixels starts all zero, which drawRGB treats as transparent, and the effect
			// fills it in.
			this.objectPixels[this.spriteCount] = new int[this.tileData[tileIndex].length - 2];
			this.spriteWidth[this.spriteCount] = this.tileData[tileIndex][this.tileData[tileIndex].length - 2] & 255;
			this.spriteHeight[this.spriteCount] = this.tileData[tileIndex][this.tileData[tileIndex].length - 1] & 255;
			this.spritePaletteRow[this.spriteCount] = paletteRow;
			this.spriteImages[this.spriteCount] = null;
			this.spriteX[this.spriteCount] = x;
			this.spriteY[this.spriteCount] = y;
			this.spriteParam[this.spriteCount] = param;
			this.usesSourcePixels[this.spriteCount] = false;
			// Only types 1 and 2 get a per-pixel dissolve mask.
			if (type == 1 || type == 2) {
				this.dissolveMask[this.spriteCount] = new boolean[this.objectPixels[this.spriteCount].length];
			}
			// Type 9 jitters around its target, so the start point becomes the target.
			if (type == 9) {
				this.spriteTargetX[this.spriteCount] = x;
				this.spriteTargetY[this.spriteCount] = y;
			}
			++this.spriteCount;
			this.config[25] = this.spriteCount;
		}
	}

	/**
	 * Type-10 sprite: it starts at x, y and moves to targetX, targetY.
	 */
	private void addMovingSprite(int tileIndex, int paletteRow, int x, int y, int targetX, int targetY, int param) {
		if (this.spriteCount < MAX_SPRITES) {
			this.spriteType[this.spriteCount] = 10;
			this.spriteCounter[this.spriteCount] = 0;
			this.spriteTile[this.spriteCount] = tileIndex;
			this.objectPixels[this.spriteCount] = new int[this.tileData[tileIndex].length - 2];
			this.spritePaletteRow[this.spriteCount] = paletteRow;
			this.spriteImages[this.spriteCount] = null;
			this.spriteWidth[this.spriteCount] = this.tileData[tileIndex][this.tileData[tileIndex].length - 2] & 255;
			this.spriteHeight[this.spriteCount] = this.tileData[tileIndex][this.tileData[tileIndex].length - 1] & 255;
			this.spriteX[this.spriteCount] = x;
			this.spriteY[this.spriteCount] = y;
			this.spriteParam[this.spriteCount] = param;
			this.usesSourcePixels[this.spriteCount] = false;
			// Type 10 uses the shared move at the end of updateAnimations, with spriteParam as the
			// frame count.
			this.spriteTargetX[this.spriteCount] = targetX;
			this.spriteTargetY[this.spriteCount] = targetY;
			++this.spriteCount;
			this.config[25] = this.spriteCount;
		}
	}

	/**
	 * Type-14 sprite with no tile. Its five geometry values live in objectPixels, and spriteTile and
	 * spritePaletteRow are left unchanged.
	 */
	private void addShapeSprite(int shape, int moving, int color, int x, int y, int shapeWidth, int shapeHeight, int targetX, int targetY, int param) {
		if (this.spriteCount < MAX_SPRITES) {
			this.spriteType[this.spriteCount] = 14;
			this.objectPixels[this.spriteCount] = new int[5];
			this.objectPixels[this.spriteCount][0] = shape;
			this.objectPixels[this.spriteCount][1] = moving;
			this.objectPixels[this.spriteCount][2] = color;
			this.objectPixels[this.spriteCount][3] = shapeWidth;
			this.objectPixels[this.spriteCount][4] = shapeHeight;
			this.spriteX[this.spriteCount] = x;
			this.spriteY[this.spriteCount] = y;
			this.spriteTargetX[this.spriteCount] = targetX;
			this.spriteTargetY[this.spriteCount] = targetY;
			this.usesSourcePixels[this.spriteCount] = false;
			this.spriteCounter[this.spriteCount] = 0;
			// For a moving shape, param is the frame count of its move.
			this.spriteParam[this.spriteCount] = param;
			++this.spriteCount;
			this.config[25] = this.spriteCount;
		}
	}

	/**
	 * Type-13 sprite scaled by scale/256. For example, a 64×48 tile with scale 128 gives 32×24 and
	 * a 768-entry sourcePixels.
	 */
	private void addBitmapSprite(int tileIndex, int paletteRow, int x, int y, int scale, int targetX, int targetY, int moveFrames) {
		if (this.spriteCount < MAX_SPRITES) {
			this.spriteType[this.spriteCount] = 13;
			this.spriteCounter[this.spriteCount] = 0;
			this.spriteTile[this.spriteCount] = tileIndex;
			this.objectPixels[this.spriteCount] = new int[this.tileData[tileIndex].length - 2];
			int tileW = this.tileData[tileIndex][this.tileData[tileIndex].length - 2] & 255;
			int tileH = this.tileData[tileIndex][this.tileData[tileIndex].length - 1] & 255;
			this.spriteWidth[this.spriteCount] = tileW * scale >> 8;
			this.spriteHeight[this.spriteCount] = tileH * scale >> 8;
			this.sourcePixels[this.spriteCount] = new int[this.spriteWidth[this.spriteCount] * this.spriteHeight[this.spriteCount]];
			this.spritePaletteRow[this.spriteCount] = paletteRow;
			this.spriteImages[this.spriteCount] = null;
			this.spriteX[this.spriteCount] = x;
			this.spriteY[this.spriteCount] = y;
			// spriteParam holds the scale, so the move length goes in spriteMoveFrames.
			this.spriteParam[this.spriteCount] = scale;
			this.usesSourcePixels[this.spriteCount] = false;
			this.spriteMoveFrames[this.spriteCount] = moveFrames;
			this.spriteTargetX[this.spriteCount] = targetX;
			this.spriteTargetY[this.spriteCount] = targetY;
			++this.spriteCount;
			this.config[25] = this.spriteCount;
		}
	}

    /**
     * Builds a sprite whose colours are merged from up to three tiles and finished in
     * sourcePixels, so its effects copy colours instead of recolouring one tile.
     */
    private void addSprite(int tile, int paletteRow, int tile2, int paletteRow2, int tile3, int paletteRow3, int type, int x, int y, int param) {
        if (spriteCount >= MAX_SPRITES) {
            return;
        }
        spriteType[spriteCount] = type;
        spriteCounter[spriteCount] = 0;
        spriteTile[spriteCount] = tile;
        // refreshObjectPixels recolours from the palette row in spritePaletteRow.
        spritePaletteRow[spriteCount] = paletteRow;
        usesSourcePixels[spriteCount] = true;
        objectPixels[spriteCount] = new int[tileData[tile].length - 2];
        sourcePixels[spriteCount] = new int[objectPixels[spriteCount].length];
        int[] colors = palette;
        // Each pixel takes the first non-zero index from tile, then tile2, then tile3.
        // Each layer has its own palette row. A negative tile2 stops at the first layer, and a
        // negative tile3 stops at the second. Fallback tiles must hold at least as many
        // pixels as tile.
        for (int n = 0; n < sourcePixels[spriteCount].length; n += 1) {
            byte colorIndex;
            if ((colorIndex = tileData[tile][n]) != 0) {
                sourcePixels[spriteCount][n] = colors[(paletteRow << 4) + colorIndex];
            } else if (tile2 >= 0) {
                if ((colorIndex = tileData[tile2][n]) != 0) {
                    sourcePixels[spriteCount][n] = colors[(paletteRow2 << 4) + colorIndex];
                } else if (tile3 >= 0 && (colorIndex = tileData[tile3][n]) != 0) {
                    sourcePixels[spriteCount][n] = colors[(paletteRow3 << 4) + colorIndex];
                }
            }
        }
        // From here objectPixels and sourcePixels share one array, so recolouring either changes
        // both.
        objectPixels[spriteCount] = sourcePixels[spriteCount];
        spriteImages[spriteCount] = null;
        // Width and height come from the first tile.
        spriteWidth[spriteCount] = tileData[tile][tileData[tile].length - 2] & 255;
        spriteHeight[spriteCount] = tileData[tile][tileData[tile].length - 1] & 255;

        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteParam[spriteCount] = param;
        // Only types 1 and 2 get a dissolve mask, one flag per pixel.
        if (type == 1 || type == 2) {
            dissolveMask[spriteCount] = new boolean[objectPixels[spriteCount].length];
        }
        if (type == 9) {
            spriteTargetX[spriteCount] = x;
            spriteTargetY[spriteCount] = y;
        }
        spriteCount++;
        config[25] = spriteCount;
    }

    private void setObjectAnimation(int index, int objType, int param) {
        spriteType[index] = objType;
        // Type 7 is the only type that clears spriteCounter and discards offscreenImage.
        if (objType == 7) {
            spriteCounter[index] = 0;
            offscreenImage = null;
        } else {
            // Other types start at counter 1, so effects that set up on counter 0 skip that step.
            spriteCounter[index] = 1;
        }
        spriteParam[index] = param;
    }

    private void setObjectMoving(int index, int duration, int dx, int dy) {
        // Types 15 and 18 become 18 and keep their own drawing. Other types become 10, which
        // rebuilds the image only when none exists.
        if (spriteType[index] == 15 || spriteType[index] == 18) {
            spriteType[index] = 18;
        } else {
            spriteType[index] = 10;
        }
        // The move starts at counter 1, so it takes duration - 1 frames, and on the last frame the
        // remaining gap is divided by 1, landing on the target.
        spriteCounter[index] = 1;
        spriteParam[index] = duration;
        spriteTargetX[index] = spriteX[index] + dx;
        spriteTargetY[index] = spriteY[index] + dy;
    }

    private void createObjectBuffer(int objectId, int scale, int x, int y) {
        spriteType[objectId] = 13;
        spriteCounter[objectId] = 0;
        int w = tileData[spriteTile[objectId]][tileData[spriteTile[objectId]].length - 2] & 255;
        int h = tileData[spriteTile[objectId]][tileData[spriteTile[objectId]].length - 1] & 255;
        sourcePixels[objectId] = null;
        // The scale is 8.8 fixed point on the tile size. For a 32x16 tile at 384 the buffer is 48x24,
        // 1152 ints.
        sourcePixels[objectId] = new int[((w * scale) >> 8) * ((h * scale) >> 8)];
        spriteX[objectId] = x;
        spriteY[objectId] = y;
        spriteParam[objectId] = scale;
        // Marks the new buffer. Type 13 scales into it on its next update, because its counter is
        // 0.
        usesSourcePixels[objectId] = true;
        spriteMoveFrames[objectId] = 0;
    }

    private void setObjectTarget(int index, int dx, int dy, int moveFrames) {
        if (index < spriteCount) {
            if (objectPixels[index] == null) {
                // A 5-element array, the size of a shape's record, is created when none exists.
                objectPixels[index] = new int[5];
            }
            // Index 1 is a shape's (type 14) moving flag; other types keep pixels there.
            if (spriteType[index] == 14) {
                objectPixels[index][1] = 1;
            }
            spriteMoveFrames[index] = moveFrames;
            spriteTargetX[index] = spriteX[index] + dx;
            spriteTargetY[index] = spriteY[index] + dy;
            spriteCounter[index] = 1;
        }
    }

    private void addLayeredFrame(int group, int variant, int frame, int type, int x, int y, int param) {
        int shift;
        // Each triple is (part, dx, dy), so the part count is length / 3. The group gets those
        // sprites plus one base sprite.
        int partCount = animFrames[group][variant][frame].length / 3;
        if (this.state == GameScreen.MODE_GAME) {
            shift = 0;
        } else {
            shift = -nonGameShiftY[group];
        }
        groupPlacements[group][0] = variant;
        groupPlacements[group][1] = type;
        groupPlacements[group][3] = x;
        groupPlacements[group][4] = y;
        spriteGroups[group][0] = 0;
        spriteGroups[group][1] = partCount + 1;
        // Sprites are appended, so the group's first index is the current count.
        spriteGroups[group][2] = spriteCount;
        for (int n = 0; n < partCount; n++) {
            // Group 6, part 1, at frame 8 and up, draws the second part with palette row
            // basePaletteRows + variant instead of the usual row.
            if (group == 6 && n == 1 && frame >= 8) {
                addSprite(animFrames[group][variant][frame][3] + partTileStarts[group], basePaletteRows[group] + variant, type, x + animFrames[group][variant][frame][4], y + animFrames[group][variant][frame][5] - shift, param);
            } else {
                // Part numbers 8 and up use palette row 21 instead of the group's row.
                addSprite(animFrames[group][variant][frame][n * 3] + partTileStarts[group], animFrames[group][variant][frame][n * 3] >= 8 ? 21 : partPaletteRows[group], type, x + animFrames[group][variant][frame][(n * 3) + 1], y + animFrames[group][variant][frame][(n * 3) + 2] - shift, param);
            }
        }
        // The base goes last, so paintObjects draws it over the parts.
        addSprite(baseTileStarts[group] + variant, basePaletteRows[group], type, x, y - shift, param);
    }

    private void addScaledFrame(int group, int variant, int frame, int x, int y, int scale, int targetX, int targetY, int moveFrames) {
        int shift;
        // The frame block is loaded here first, because the sprites read tileData right away.
        loadFrameBlock(group, variant);
        int partCount = animFrames[group][variant][frame].length / 3;
        int top = partCount == 1 ? animFrames[group][variant][frame][2] : Math.min(animFrames[group][variant][frame][2], animFrames[group][variant][frame][3 + 2]);
        // For the integer part s of the scale, lift is (s - 1) << s: 0 at 256, 4 at 512, and -1
        // below 256.
        int lift = ((scale >> 8) - 1) << (scale >> 8);
        if (this.state == GameScreen.MODE_GAME) {
            shift = 0;
        } else {
            shift = nonGameShiftY[group];
        }
        // Outside game mode the frame is shifted by nonGameShiftY. The sign here is the opposite of the
        // unscaled variants.
        int h = ((top * scale) >> 8) + lift - shift;
        groupPlacements[group][0] = variant;
        groupPlacements[group][1] = 13;
        groupPlacements[group][3] = x;
        groupPlacements[group][4] = y;
        spriteGroups[group][0] = 0;
        spriteGroups[group][1] = partCount + 1;
        spriteGroups[group][2] = spriteCount;
        for (int n = 0; n < partCount; n++) {
            int b;
            int r = n * 3;
            // b nudges rounded parts down. When dy × scale has a fraction in 1/256, the part moves
            // down by scale / 128, at least 1 px. For dy -31 at scale 128, -3968 & 255 is 128, so
            // b is 1.
            if (((animFrames[group][variant][frame][r + 2] * scale) & 0xff) > 0) {
                if ((scale >> 7) > 1) {
                    b = scale >> 7;
                } else {
                    b = 1;
                }
            } else {
                b = 0;
            }
            if (group == 6 && n == 1 && frame >= 8) {
                addBitmapSprite(animFrames[group][variant][frame][3] + partTileStarts[group], basePaletteRows[group] + variant, x + ((animFrames[group][variant][frame][4] * scale) >> 8), y + ((animFrames[group][variant][frame][5] * scale) >> 8) + b - h, scale, targetX + ((animFrames[group][variant][frame][4] * scale) >> 8), targetY + ((animFrames[group][variant][frame][5] * scale) >> 8) + b - h, moveFrames);
            } else {
                addBitmapSprite(animFrames[group][variant][frame][n * 3] + partTileStarts[group], animFrames[group][variant][frame][r] >= 8 ? 21 : partPaletteRows[group], x + ((animFrames[group][variant][frame][r + 1] * scale) >> 8), y + ((animFrames[group][variant][frame][r + 2] * scale) >> 8) + b - h, scale, targetX + ((animFrames[group][variant][frame][r + 1] * scale) >> 8), targetY + ((animFrames[group][variant][frame][r + 2] * scale) >> 8) + b - h, moveFrames);
            }
        }
        // The base is placed at y - h. With top -62 and scale 512 in MODE_GAME, h is -124 + 4 =
        // -120, so the base sits 120 px below y.
        addBitmapSprite(baseTileStarts[group] + variant, basePaletteRows[group] + variant, x, y - h, scale, targetX, targetY - h, moveFrames);
    }

    private void addShiftedFrame(int group, int variant, int frame, int x, int y, int targetX, int targetY, int param) {
        int shift;
        int partCount = animFrames[group][variant][frame].length / 3;
        // top is the higher of the first two parts' dy, the more negative one. Subtracting it
        // places that part at y and the base |top| px below y.
        int top = partCount == 1 ? animFrames[group][variant][frame][2] : Math.min(animFrames[group][variant][frame][2], animFrames[group][variant][frame][3 + 2]);
        if (this.state == GameScreen.MODE_GAME) {
            shift = 0;
        } else {
            shift = -nonGameShiftY[group];
        }
        // Outside game mode this adds nonGameShiftY to the top offset.
        int h = top - shift;
        groupPlacements[group][0] = variant;
        groupPlacements[group][1] = 10;
        groupPlacements[group][3] = x;
        groupPlacements[group][4] = y;
        spriteGroups[group][0] = 0;
        spriteGroups[group][1] = partCount + 1;
        spriteGroups[group][2] = spriteCount;
        for (int n = 0; n < partCount; n++) {
            if (group == 6 && n == 1 && frame >= 8) {
                addMovingSprite(animFrames[group][variant][frame][3] + partTileStarts[group], basePaletteRows[group] + variant, x + animFrames[group][variant][frame][4], y + animFrames[group][variant][frame][5] - h, targetX + animFrames[group][variant][frame][4], targetY + animFrames[group][variant][frame][5] - h, param);
            } else {
                addMovingSprite(animFrames[group][variant][frame][n * 3] + partTileStarts[group], partPaletteRows[group], x + animFrames[group][variant][frame][(n * 3) + 1], y + animFrames[group][variant][frame][(n * 3) + 2] - h, targetX + animFrames[group][variant][frame][(n * 3) + 1], targetY + animFrames[group][variant][frame][(n * 3) + 2] - h, param);
            }
        }
        addMovingSprite(baseTileStarts[group] + variant, basePaletteRows[group] + variant, x, y - h, targetX, targetY - h, param);
    }

    private void addRenderedFrame(int group, int variant, int frame, int x, int y, int width, int param) {
        if (spriteCount >= MAX_SPRITES) {
            return;
        }
        loadFrameBlock(group, variant);
        groupPlacements[group][0] = variant;
        groupPlacements[group][3] = x;
        groupPlacements[group][4] = y;
        int partCount = animFrames[group][variant][frame].length / 3;
        // highest (most negative) vertical offset among the frame parts
        int top = 0;
        for (int n = 0; n < partCount; n++) {
            if (top > animFrames[group][variant][frame][(n * 3) + 2]) {
                top = animFrames[group][variant][frame][(n * 3) + 2];
            }
        }
        // Outside game mode the whole frame moves down by nonGameShiftY before the buffer top is
        // recorded.
        y += state == GameScreen.MODE_GAME ? 0 : nonGameShiftY[group];
        spriteY[spriteCount] = y + top;
        int baseHeight = tileData[baseTileStarts[group] + variant][tileData[baseTileStarts[group] + variant].length - 1] & 255;
        int baseWidth = tileData[baseTileStarts[group] + variant][tileData[baseTileStarts[group] + variant].length - 2] & 255;
        // height covers the parts above the base plus the base itself: top -62 and a base 40 high
        // give 102.
        int height = baseHeight - top;
        spriteType[spriteCount] = 15;
        spriteCounter[spriteCount] = 0;
        objectPixels[spriteCount] = new int[width * height];
        sourcePixels[spriteCount] = new int[width * height];
        spriteX[spriteCount] = x;
        // For type 15, spritePaletteRow holds the buffer width and spriteTile its height, not a
        // palette row and a tile index.
        spritePaletteRow[spriteCount] = width;
        spriteTile[spriteCount] = height;
        spriteImages[spriteCount] = null;
        spriteWidth[spriteCount] = width;
        spriteHeight[spriteCount] = height;
        spriteParam[spriteCount] = param;
        // Type 15 does not use its sourcePixels, so removeObject drops its sourcePixels when it moves into
        // another slot.
        usesSourcePixels[spriteCount] = false;
        int firstPartWidth = 0;
        spriteGroups[group][0] = 1;
        spriteGroups[group][1] = 1;
        spriteGroups[group][2] = spriteCount;
        for (int n = 0; n < partCount; n++) {
            int partTile = animFrames[group][variant][frame][(n * 3)] + partTileStarts[group];
            int partWidth = tileData[partTile][tileData[partTile].length - 2] & 255;
            int partHeight = tileData[partTile][tileData[partTile].length - 1] & 255;
            if (n == 0) {
                firstPartWidth = partWidth;
                // The first part is centred horizontally. Every part sits relative to the
                // bottom-aligned base row, height - baseHeight.
                blitTile(sourcePixels[spriteCount], width, height, tileData[animFrames[group][variant][frame][(n * 3)] + partTileStarts[group]], partPaletteRows[group], (width - firstPartWidth) >> 1, (height - baseHeight) + animFrames[group][variant][frame][(n * 3) + 2], partWidth, partHeight);
            } else {
                blitTile(sourcePixels[spriteCount], width, height, tileData[animFrames[group][variant][frame][(n * 3)] + partTileStarts[group]], partPaletteRows[group], ((width - firstPartWidth) >> 1) + animFrames[group][variant][frame][(n * 3) + 1] - animFrames[group][variant][frame][1], (height - baseHeight) + animFrames[group][variant][frame][(n * 3) + 2], partWidth, partHeight);
            }
        }
        // The base is drawn last, so its pixels overwrite the parts where they overlap. It is
        // shifted by the first part's dx so the two line up as in the layered version.
        blitTile(sourcePixels[spriteCount], width, height, tileData[baseTileStarts[group] + variant], basePaletteRows[group], ((width - firstPartWidth) >> 1) - animFrames[group][variant][frame][1], height - baseHeight, baseWidth, baseHeight);
        spriteCount++;
        config[25] = spriteCount;
    }

    // copies a palette-indexed tile into an ARGB buffer, clipped to the buffer bounds; index 0 is
    // transparent
    private static void blitTile(int[] data, int width, int height, byte[] tile, int paletteRow, int offsetX, int offsetY, int imageWidth, int imageHeight) {
        int[] colors = palette;
        for (int y = offsetY; y < imageHeight + offsetY; y++) {
            if (y >= 0 && y < height) {
                for (int x = offsetX; x < imageWidth + offsetX; x++) {
                    // Example: an 8×8 tile at offset (-2, 0) into a 6-wide buffer copies tile
                    // columns 2 to 7 to buffer columns 0 to 5.
                    if (x >= 0 && x < width && tile[((y - offsetY) * imageWidth) + x - offsetX] != 0) {
                        data[(y * width) + x] = colors[(paletteRow << 4) + tile[((y - offsetY) * imageWidth) + x - offsetX]];
                    }
                }
            }
        }
    }

    private void addSimpleObject(int tile, int paletteRow, int type, int x, int y, int param) {
        if (spriteCount >= MAX_SPRITES) {
            return;
        }
        spriteType[spriteCount] = type;
        spriteCounter[spriteCount] = 0;
        spriteTile[spriteCount] = tile;
        // refreshObjectPixels recolours from the palette row in spritePaletteRow.
        spritePaletteRow[spriteCount] = paletteRow;
        usesSourcePixels[spriteCount] = true;
        objectPixels[spriteCount] = new int[tileData[tile].length - 2];
        sourcePixels[spriteCount] = new int[objectPixels[spriteCount].length];
        int[] colors = palette;
        // Both arrays get the colours as separate copies, so effects that change objectPixels
        // leave sourcePixels as it was.
        for (int n = 0; n < sourcePixels[spriteCount].length; n += 1) {
            byte colorIndex;
            if ((colorIndex = tileData[tile][n]) != 0) {
                sourcePixels[spriteCount][n] = colors[(paletteRow << 4) + colorIndex];
                objectPixels[spriteCount][n] = colors[(paletteRow << 4) + colorIndex];
            }
        }
        spriteImages[spriteCount] = null;
        spriteWidth[spriteCount] = tileData[tile][tileData[tile].length - 2] & 255;
        spriteHeight[spriteCount] = tileData[tile][tileData[tile].length - 1] & 255;
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteParam[spriteCount] = param;
        spriteCount++;
        config[25] = spriteCount;
    }

    // removes a sprite by moving the last sprite into its slot
    private void removeObject(int actorIndex) {
        if (actorIndex < 0 || actorIndex >= spriteCount) {
            System.gc();
            return;
        }
        spriteCount -= 1;
        config[25] = spriteCount;

        // The last sprite moves into the freed slot, so sprite order is not kept. Any stored index
        // of the moved sprite, such as spriteGroups[..][2], now points past spriteCount.
        spriteType[actorIndex] = spriteType[spriteCount];
        spriteCounter[actorIndex] = spriteCounter[spriteCount];
        spriteTile[actorIndex] = spriteTile[spriteCount];
        spritePaletteRow[actorIndex] = spritePaletteRow[spriteCount];

        spriteImages[actorIndex] = null;
        if (spriteImages[spriteCount] != null) {
            spriteImages[actorIndex] = Image.createImage(spriteImages[spriteCount]);
            spriteImages[spriteCount] = null;
        }

        sourcePixels[actorIndex] = null;
        spriteWidth[actorIndex] = spriteWidth[spriteCount];
        spriteHeight[actorIndex] = spriteHeight[spriteCount];
        // The moving sprite keeps its sourcePixels only when it uses them or is of type 13 and has them.
        // Otherwise the slot is left null, as it is when the removed sprite was the last.
        if (actorIndex < spriteCount && sourcePixels[spriteCount] != null) {
            if (!usesSourcePixels[spriteCount]) {
                if (spriteType[spriteCount] == 13) {
                    sourcePixels[actorIndex] = null;
                    sourcePixels[actorIndex] = new int[sourcePixels[spriteCount].length];
                    sourcePixels[actorIndex] = sourcePixels[spriteCount];
                }
            } else {
                sourcePixels[actorIndex] = null;
                sourcePixels[actorIndex] = new int[sourcePixels[spriteCount].length];
                sourcePixels[actorIndex] = sourcePixels[spriteCount];
            }
        }

        sourcePixels[spriteCount] = null;

        usesSourcePixels[actorIndex] = usesSourcePixels[spriteCount];
        spriteX[actorIndex] = spriteX[spriteCount];
        spriteY[actorIndex] = spriteY[spriteCount];
        spriteTargetX[actorIndex] = spriteTargetX[spriteCount];
        spriteTargetY[actorIndex] = spriteTargetY[spriteCount];
        spriteParam[actorIndex] = spriteParam[spriteCount];
        // dissolveMask moves only for types 1 and 2, the only types addSprite gives a mask.
        if (spriteType[spriteCount] == 1 || spriteType[spriteCount] == 2) {
            dissolveMask[actorIndex] = new boolean[objectPixels[spriteCount].length];
            dissolveMask[actorIndex] = dissolveMask[spriteCount];
        }
        // A finished reveal, or a scaled sprite outside state 1, has released its pixels, so there
        // may be none to move.
        objectPixels[actorIndex] = null;
        if (objectPixels[spriteCount] != null) {
            objectPixels[actorIndex] = new int[objectPixels[spriteCount].length];
            objectPixels[actorIndex] = objectPixels[spriteCount];
        }
        objectPixels[spriteCount] = null;
        spriteMoveFrames[actorIndex] = spriteMoveFrames[spriteCount];
        System.gc();
    }

    private void refreshObjectPixels(int objectIndex) {
        int[] colors = palette;
        // Only non-zero tile pixels are recoloured, using spritePaletteRow as the palette row.
        // Transparent pixels keep their old value.
        for (int i = 0; i < tileData[spriteTile[objectIndex]].length - 2; i++) {
            byte pixel = tileData[spriteTile[objectIndex]][i];
            if (pixel != 0) {
                objectPixels[objectIndex][i] = colors[(spritePaletteRow[objectIndex] << 4) + pixel];
            }
        }
    }

    private void createObjectImage(int objectIndex, int[] pixelData) {
        try {
            // createRGBImage with processAlpha true keeps transparency, so index-0 pixels stay
            // see-through.
            spriteImages[objectIndex] = Image.createRGBImage(pixelData, spriteWidth[objectIndex], spriteHeight[objectIndex], true);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   private void updateAnimations() {
      // screen shake (1) and alternating vertical bounce (2, 3)
      if(this.shakePhase != 0) {
         this.dirty = true;
         switch(this.shakePhase) {
         case 1:
            // With shakeAmplitude 8 and a non-negative random value r the offset is -4 + r % 8,
            // i.e. -4 to 3. shakeAmplitude must be non-zero while phase 1 runs.
            this.shakeOffsetX = -(this.shakeAmplitude >> 1) + this.nextRandomByte() % this.shakeAmplitude;
            this.shakeOffsetY = -(this.shakeAmplitude >> 1) + this.nextRandomByte() % this.shakeAmplitude;
            // Phase 1 stops itself and clears the offsets. Phases 2 and 3 hand over to each other
            // and stop only when shakePhase is changed elsewhere.
            if(this.shakeTicks >= this.shakePhaseLengths[1]) {
               this.shakePhase = 0;
               this.shakeOffsetY = 0;
               this.shakeOffsetX = 0;
            }
            break;
         case 2:
            // Moves up for the first half of shakePhaseLengths[2] frames and down for the rest; any drift
            // left over is dropped by the reset below.
            if(this.shakeTicks <= this.shakePhaseLengths[2] >> 1) {
               this.shakeOffsetY -= 2;
            } else {
               this.shakeOffsetY += 2;
            }

            if(this.shakeTicks >= this.shakePhaseLengths[2]) {
               this.shakeOffsetY = 0;
               this.shakeOffsetX = 0;
               // shakeTicks is reset before the increment at the end, so the next phase counts from 1.
               this.shakeTicks = 0;
               this.shakePhase = 3;
            }
            break;
         case 3:
            if(this.shakeTicks <= this.shakePhaseLengths[3] >> 1) {
               this.shakeOffsetY -= 4;
            } else {
               this.shakeOffsetY += 4;
            }

            if(this.shakeTicks > this.shakePhaseLengths[3]) {
               this.shakeOffsetY = 0;
               this.shakeOffsetX = 0;
               this.shakeTicks = 0;
               this.shakePhase = 2;
            }
            break;
         default:
            break;
         }

         ++this.shakeTicks;
      }

      int[] palette = GameScreen.palette;
      // Sprites are walked from the last one down. When an effect calls removeObject, the last
      // sprite moves into this slot, and it has already been handled this frame.
      for(int index = this.spriteCount - 1; index >= 0; --index) {
         // spriteType selects the effect mode and spriteCounter counts its frames. continue skips the
         // shared move at the end of the loop, and break runs it.
         switch(this.spriteType[index]) {
         // Type 0 builds a static image on its first update and then does nothing more.
         case 0:
            if(this.spriteCounter[index] == 0) {
               this.dirty = true;
               if(this.usesSourcePixels[index]) {
                  this.createObjectImage(index, this.sourcePixels[index]);
               } else {
                  this.refreshObjectPixels(index);
                  this.createObjectImage(index, this.objectPixels[index]);
               }

               ++this.spriteCounter[index];
            }
            continue;
         case 1:
            // random dissolve in
            if(this.spriteCounter[index] < 1 << this.spriteParam[index]) {
               this.dirty = true;
               // Pixels are split into blocks of step = 2^spriteParam, with one new pixel per block
               // each frame, so after step frames every pixel of a full block is set. If
               // nextRandomByte yields 0..255, the shift of 8 - spriteParam maps it to 0..step-1;
               // e.g. spriteParam 3 gives step 8 and shift 5. spriteParam must stay at most 8.
               int step = 1 << this.spriteParam[index];
               int shift = 8 - this.spriteParam[index];
               int length = this.objectPixels[index].length;

               for(int start = 0; start < length; start += step) {
                  int pos;
                  if((pos = (this.nextRandomByte() >> shift) + start) < length) {
                     // Probes forward, wrapping to the block start, to the next pixel not yet set.
                     // This ends only while the block still has a free pixel, which the limit of
                     // step frames keeps for full blocks. dissolveMask must be all false when the
                     // effect starts.
                     while(this.dissolveMask[index][pos]) {
                        ++pos;
                        if(pos == start + step) {
                           pos = start;
                        }
                     }

                     byte colorIndex;
                     if(this.usesSourcePixels[index]) {
                        this.objectPixels[index][pos] = this.sourcePixels[index][pos];
                     } else if((colorIndex = this.tileData[this.spriteTile[index]][pos]) != 0) {
                        // spritePaletteRow picks a bank of 16 palette entries and the tile byte
                        // indexes into it; e.g. bank 2 and index 5 read palette[37]. Index 0 is
                        // transparent and is left as it is.
                        this.objectPixels[index][pos] = palette[(this.spritePaletteRow[index] << 4) + colorIndex];
                     }

                     this.dissolveMask[index][pos] = true;
                  }
               }

               ++this.spriteCounter[index];
               if(this.spriteCounter[index] == step) {
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }
            continue;
         case 2:
            // random dissolve out
            if(this.spriteCounter[index] == 0) {
               this.dirty = true;
               if(this.usesSourcePixels[index]) {
                  // Array assignment shares sourcePixels's array, so pixels cleared below are cleared
                  // in sourcePixels[index] too.
                  this.objectPixels[index] = this.sourcePixels[index];
               } else {
                  this.refreshObjectPixels(index);
               }
            }

            if(this.spriteCounter[index] < 1 << this.spriteParam[index]) {
               this.dirty = true;
               int step = 1 << this.spriteParam[index];
               int shift = 8 - this.spriteParam[index];
               int length = this.objectPixels[index].length;

               for(int start = 0; start < length; start += step) {
                  int pos;
                  if((pos = (this.nextRandomByte() >> shift) + start) < length) {
                     while(this.dissolveMask[index][pos]) {
                        ++pos;
                        if(pos == start + step) {
                           pos = start;
                        }
                     }

                     this.objectPixels[index][pos] = 0;
                     this.dissolveMask[index][pos] = true;
                  }
               }

               ++this.spriteCounter[index];
               if(this.spriteCounter[index] == step) {
                  this.removeObject(index);
               }
            }
            continue;
         case 3:
            // strip-wise reveal
            if(this.spriteCounter[index] < this.spriteParam[index]) {
               this.dirty = true;
               int width = this.spriteWidth[index];
               int height = this.spriteHeight[index];
               // Strips are ceil(height / spriteParam) rows tall: height 30, width 20 and
               // spriteParam 4 give 8 rows, 160 pixels each.
               int stripSize = (height + this.spriteParam[index] - 1) / this.spriteParam[index] * width;
               int base = stripSize * this.spriteCounter[index];
               int pos;

               // The loop runs four rows past the strip. For tile-coloured sprites those extra
               // rows are filled only every third pixel.
               for(int offset = 0; offset < stripSize + (width << 2) && (pos = base + offset) < this.objectPixels[index].length; ++offset) {
                  if(this.usesSourcePixels[index]) {
                     this.objectPixels[index][pos] = this.sourcePixels[index][pos];
                  } else {
                     byte colorIndex;
                     if((colorIndex = this.tileData[this.spriteTile[index]][pos]) != 0) {
                        this.objectPixels[index][pos] = palette[(this.spritePaletteRow[index] << 4) + colorIndex];
                     }

                     if(offset >= stripSize) {
                        offset += 2;
                     }
                  }
               }

               ++this.spriteCounter[index];
               if(this.spriteCounter[index] == this.spriteParam[index]) {
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }
            continue;
         case 4:
            // strip-wise hide, from the last strip upwards
            if(this.spriteCounter[index] == 0) {
               this.dirty = true;
               if(this.usesSourcePixels[index]) {
                  this.objectPixels[index] = this.sourcePixels[index];
               } else {
                  this.refreshObjectPixels(index);
               }
            }

            if(this.spriteCounter[index] < this.spriteParam[index]) {
               this.dirty = true;
               int width = this.spriteWidth[index];
               int height = this.spriteHeight[index];
               int stripSize = (height + this.spriteParam[index] - 1) / this.spriteParam[index] * width;
               // Strips are hidden last first: counter 0 clears strip spriteParam - 1, and the
               // final frame clears strip 0.
               int base = stripSize * (this.spriteParam[index] - 1 - this.spriteCounter[index]);
               int pos;

               // For strips after the first, the loop starts four rows above the strip, where
               // offset steps by 4, so only alternate pixel pairs are cleared there.
               for(int offset = base == 0 ? 0 : 0 - (width << 2); offset < stripSize && (pos = base + offset) < this.objectPixels[index].length; offset += 2) {
                  if(pos >= 0) {
                     if(offset < 0) {
                        offset += 2;
                     }

                     this.objectPixels[index][pos + 1] = 0;
                     this.objectPixels[index][pos] = 0;
                  }
               }

               ++this.spriteCounter[index];
               if(this.spriteCounter[index] == this.spriteParam[index]) {
                  this.removeObject(index);
               }
            }
            continue;
         case 5:
            // interleaved reveal
            if(this.spriteCounter[index] < 1 << this.spriteParam[index]) {
               this.dirty = true;
               int step = 1 << this.spriteParam[index];
               int length = this.objectPixels[index].length;
               int pos;

               // Frame k fills positions k, k + step, k + 2 * step, and so on, so after step
               // frames every pixel is filled; e.g. spriteParam 2 fills 0, 4, 8 on frame 0 and 1,
               // 5, 9 on frame 1.
               for(int start = 0; start < length && (pos = this.spriteCounter[index] + start) < length; start += step) {
                  byte colorIndex;
                  if(this.usesSourcePixels[index]) {
                     this.objectPixels[index][pos] = this.sourcePixels[index][pos];
                  } else if((colorIndex = this.tileData[this.spriteTile[index]][pos]) != 0) {
                     this.objectPixels[index][pos] = palette[(this.spritePaletteRow[index] << 4) + colorIndex];
                  }
               }

               ++this.spriteCounter[index];
               if(this.spriteCounter[index] == step) {
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }
            continue;
         case 6:
            // interleaved hide
            if(this.spriteCounter[index] == 0) {
               this.dirty = true;
               if(this.usesSourcePixels[index]) {
                  this.objectPixels[index] = this.sourcePixels[index];
               } else {
                  this.refreshObjectPixels(index);
               }
            }

            if(this.spriteCounter[index] < 1 << this.spriteParam[index]) {
               this.dirty = true;
               int step = 1 << this.spriteParam[index];
               int length = this.objectPixels[index].length;
               int pos;

               for(int start = 0; start < length && (pos = this.spriteCounter[index] + start) < length; start += step) {
                  this.objectPixels[index][pos] = 0;
               }

               ++this.spriteCounter[index];
               if(this.spriteCounter[index] == step) {
                  this.removeObject(index);
               }
            }
            continue;
         case 7:
            // wave effect, cycles through 36 phases
            this.dirty = true;
            // Type 7 builds its image once, then spriteCounter cycles from 1 to 35 as the wave
            // phase that paintObjects reads.
            if(this.spriteCounter[index] == 0) {
               if(this.usesSourcePixels[index]) {
                  this.createObjectImage(index, this.sourcePixels[index]);
               } else {
                  this.refreshObjectPixels(index);
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }

            ++this.spriteCounter[index];
            if(this.spriteCounter[index] == 36) {
               this.spriteCounter[index] = 1;
            }
            continue;
         case 8:
         case 12:
            // mosaic
            this.dirty = true;
            if(this.spriteCounter[index] == 0) {
               if(this.usesSourcePixels[index]) {
                  // The source array moves to objectPixels and sourcePixels[index] becomes null for
                  // this object.
                  this.objectPixels[index] = this.sourcePixels[index];
                  this.sourcePixels[index] = null;
                  System.gc();
               } else {
                  this.refreshObjectPixels(index);
               }
            }

            // spriteCounter grows to spriteParam. paintObjects uses it as the mosaic block size
            // for type 8 and uses spriteParam minus it for type 12, which then becomes a plain
            // image of type 0.
            if(this.spriteCounter[index] < this.spriteParam[index]) {
               ++this.spriteCounter[index];
               if(this.spriteCounter[index] == this.spriteParam[index] && this.spriteType[index] == 12) {
                  this.createObjectImage(index, this.objectPixels[index]);
                  this.spriteType[index] = 0;
               }
            }
            continue;
         case 9:
            // jitter around the target position
            this.dirty = true;
            if(this.spriteCounter[index] == 0) {
               if(!this.usesSourcePixels[index]) {
                  this.refreshObjectPixels(index);
               }

               ++this.spriteCounter[index];
            }

            // A random position within spriteParam either side of the target. spriteParam must be
            // non-zero or the modulo throws.
            this.spriteX[index] = this.spriteTargetX[index] - this.spriteParam[index] + this.nextRandomByte() % (this.spriteParam[index] << 1);
            this.spriteY[index] = this.spriteTargetY[index] - this.spriteParam[index] + this.nextRandomByte() % (this.spriteParam[index] << 1);
            continue;
         case 10:
            if(this.spriteCounter[index] == 0 || this.spriteImages[index] == null) {
               this.refreshObjectPixels(index);
               this.createObjectImage(index, this.objectPixels[index]);
            }
            // Type 10 falls through to the shared move below.
            break;
         case 11:
            // interleaved reveal as a black silhouette
            if(this.spriteCounter[index] < 1 << this.spriteParam[index]) {
               this.dirty = true;
               int step = 1 << this.spriteParam[index];
               int length = this.objectPixels[index].length;
               int pos;

               for(int start = 0; start < length && (pos = this.spriteCounter[index] + start) < length; start += step) {
                  if(this.usesSourcePixels[index]) {
                     this.objectPixels[index][pos] = this.sourcePixels[index][pos];
                  } else if(this.tileData[this.spriteTile[index]][pos] != 0) {
                     this.objectPixels[index][pos] = -16777216;
                  }
               }

               ++this.spriteCounter[index];
               if(this.spriteCounter[index] == step) {
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }
            continue;
         case 13:
            // scaled image moving towards its target
            if(this.spriteCounter[index] == 0) {
               this.dirty = true;
               int width = this.tileData[this.spriteTile[index]][this.tileData[this.spriteTile[index]].length - 2] & 255;
               int height = this.tileData[this.spriteTile[index]][this.tileData[this.spriteTile[index]].length - 1] & 255;
               if(!this.usesSourcePixels[index]) {
                  this.refreshObjectPixels(index);
               }

               // spriteParam is a scale in 256ths here, so the move below counts frames with
               // spriteMoveFrames instead.
               this.scaleImageBuffer(index, this.spriteParam[index], width, height);
               // Outside MODE_GAME the unscaled pixels are dropped, and only the scaled copy in
               // sourcePixels is kept.
               if(this.state != GameScreen.MODE_GAME) {
                  this.objectPixels[index] = null;
                  System.gc();
               }

               this.createObjectImage(index, this.sourcePixels[index]);
               ++this.spriteCounter[index];
            } else if(this.spriteCounter[index] < this.spriteMoveFrames[index]) {
               this.dirty = true;
               int remaining = this.spriteMoveFrames[index] - this.spriteCounter[index];
               this.spriteX[index] += (this.spriteTargetX[index] - this.spriteX[index]) / remaining;
               this.spriteY[index] += (this.spriteTargetY[index] - this.spriteY[index]) / remaining;
               ++this.spriteCounter[index];
            }
            continue;
         case 14:
            // Shapes only move, and only with their moving flag set; the move counts up to
            // spriteParam.
            switch(this.objectPixels[index][1]) {
            case 1:
               if(this.spriteCounter[index] < this.spriteParam[index]) {
                  this.dirty = true;
                  int remaining = this.spriteParam[index] - this.spriteCounter[index];
                  this.spriteX[index] += (this.spriteTargetX[index] - this.spriteX[index]) / remaining;
                  this.spriteY[index] += (this.spriteTargetY[index] - this.spriteY[index]) / remaining;
                  ++this.spriteCounter[index];
               }
               continue;
            default:
               continue;
            }
         case 15:
            // reveal widening from the centre column
            if(this.spriteCounter[index] < this.spriteParam[index]) {
               this.dirty = true;
               // The visible band grows from the centre, and spritePaletteRow is the row width here; e.g.
               // width 40 and spriteParam 4 show 10 columns (15 to 24) on the first frame and all
               // 40 on the last.
               int visibleWidth = this.spritePaletteRow[index] * (this.spriteCounter[index] + 1) / this.spriteParam[index];

               for(int row = 0; row < this.sourcePixels[index].length; row += this.spritePaletteRow[index]) {
                  for(int column = this.spritePaletteRow[index] - visibleWidth >> 1; column < (this.spritePaletteRow[index] - visibleWidth >> 1) + visibleWidth; ++column) {
                     this.objectPixels[index][row + column] = this.sourcePixels[index][row + column];
                  }
               }

               ++this.spriteCounter[index];
               if(this.spriteCounter[index] == this.spriteParam[index]) {
                  this.sourcePixels[index] = null;
                  System.gc();
                  this.createObjectImage(index, this.objectPixels[index]);
                  this.objectPixels[index] = null;
               }
            }
            continue;
         case 16:
         case 17:
            // fade to grey (16) or from grey (17)
            if(this.spriteCounter[index] < this.spriteParam[index]) {
               this.dirty = true;
               int level;
               if(this.spriteType[index] == 16) {
                  // level is a blend from 0 to 16. Type 16 falls to 0 (grey) and type 17 rises to
                  // 16 (full colour). With spriteParam 4, type 16 gives 12, 8, 4, 0 and type 17
                  // gives 4, 8, 12, 16.
                  level = (this.spriteParam[index] - this.spriteCounter[index] - 1 << 4) / this.spriteParam[index];
               } else {
                  level = (this.spriteCounter[index] + 1 << 4) / this.spriteParam[index];
               }

               for(int pos = 0; pos < this.sourcePixels[index].length; ++pos) {
                  if(this.sourcePixels[index][pos] != 0) {
                     // A pixel equal to its left neighbour reuses the colour just computed.
                     if(pos > 0 && this.sourcePixels[index][pos] == this.sourcePixels[index][pos - 1]) {
                        this.objectPixels[index][pos] = this.objectPixels[index][pos - 1];
                     } else {
                        int red = this.sourcePixels[index][pos] >> 16 & 255;
                        int green = this.sourcePixels[index][pos] >> 8 & 255;
                        int blue = this.sourcePixels[index][pos] & 255;
                        // gray is (r + g + b) × 5 / 16, a little under their mean. Each channel
                        // moves from gray towards its own value by level / 16.
                        int gray = (red + green + blue) * 5 >> 4;
                        int color = gray + ((red - gray) * level >> 4) & 255;
                        int greenPart = gray + ((green - gray) * level >> 4) & 255;
                        int bluePart = gray + ((blue - gray) * level >> 4) & 255;
                        color = color << 8 | greenPart;
                        color = color << 8 | bluePart;
                        this.objectPixels[index][pos] = -16777216 | color;
                     }
                  } else {
                     this.objectPixels[index][pos] = 0;
                  }
               }

               ++this.spriteCounter[index];
               if(this.spriteCounter[index] == this.spriteParam[index]) {
                  this.sourcePixels[index] = null;
                  System.gc();
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }
            continue;
         case 18:
            // Type 18 falls through to the shared move, like type 10.
            break;
         default:
            continue;
         }

         // move towards the target position
         if(this.spriteCounter[index] < this.spriteParam[index]) {
            this.dirty = true;
            int remaining = this.spriteParam[index] - this.spriteCounter[index];
            this.spriteX[index] += (this.spriteTargetX[index] - this.spriteX[index]) / remaining;
            this.spriteY[index] += (this.spriteTargetY[index] - this.spriteY[index]) / remaining;
            ++this.spriteCounter[index];
         }
      }

      System.gc();
   }

   private void scrollBack(int duration) {
      for(int index = 1; index < this.spriteCount; ++index) {
         // Every sprite except sprite 0 slides 300 px left over duration + 1 frames, and
         // config[22], the scene x that addSceneFrame uses, follows.
         this.setObjectMoving(index, duration + 1, -300, 0);
      }

      this.config[22] -= 300;
   }

   private void panView(int duration, int dx, int dy) {
      // 30 px is added to the horizontal move before it is applied and stored.
      dx += 30;

      for(int index = 1; index < this.spriteCount; ++index) {
         this.setObjectMoving(index, duration, dx, dy);
      }

      this.config[22] += dx;
      this.config[23] += dy;
   }

   private void addSceneFrame(int type, int duration) {
      // The frame block must be loaded before addLayeredFrame reads its tiles.
      this.loadFrameBlock(this.config[20], this.config[21]);
      this.addLayeredFrame(this.config[20], this.config[21], 0, type, this.config[22], this.config[23], duration);
   }

   private void startShake(int phase, int amplitude) {
      this.shakePhase = phase;
      // shakeAmplitude is read only by phase 1.
      this.shakeAmplitude = amplitude;
      this.shakeTicks = 0;
      this.shakeOffsetY = 0;
      this.shakeOffsetX = 0;
   }

   private void paintObjects(int limit) {
      // Draws only when something has changed.
      if(this.dirty) {
         this.graphics.setClip(0, 0, 240, 195);
         // Outside MODE_GAME and the title menu, the scene area is cleared to black first; in
         // those two states the clip is opened to the whole screen instead.
         if(this.state != GameScreen.MODE_GAME && this.state != GameScreen.STATE_MAIN_MENU) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 195);
         } else {
            this.graphics.setClip(0, 0, 240, 320);
         }

         // A non-zero config[12] leaves sprite 0 out.
         int first = this.config[12] == 0?0:1;

         // limit -1 means all sprites; the fight passes 1.
         for(int index = first; index < (limit == -1?this.spriteCount:limit); ++index) {
            int width = 0;
            int height = 0;
            // Shapes and composed buffers have no tile, so the tile size is read only for the
            // other types.
            if(this.spriteType[index] != 15 && this.spriteType[index] != 18 && this.spriteType[index] != 14) {
               width = this.tileData[this.spriteTile[index]][this.tileData[this.spriteTile[index]].length - 2] & 255;
               height = this.tileData[this.spriteTile[index]][this.tileData[this.spriteTile[index]].length - 1] & 255;
            }

            switch(this.spriteType[index]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 16:
            case 17:
               if(this.spriteImages[index] != null) {
                  this.graphics.drawImage(this.spriteImages[index], this.spriteX[index] + this.shakeOffsetX, this.spriteY[index] + this.shakeOffsetY, 0);
               } else {
                  this.graphics.drawRGB(this.objectPixels[index], 0, width, this.spriteX[index] + this.shakeOffsetX, this.spriteY[index] + this.shakeOffsetY, width, height, true);
               }
               break;
            case 7:
               if(this.spriteImages[index] == null) {
                  break;
               }

               // each row is shifted horizontally by the wave table
               for(int row = 0; row < height; ++row) {
                  // The row shift is spriteParam/256 of the wave table entry for this row's phase.
                  // Each row is drawn through a one-pixel-high clip.
                  int shift = this.spriteParam[index] * this.sineTable[(this.spriteCounter[index] + row) % 36] >> 8;
                  this.graphics.setClip(this.spriteX[index] + this.shakeOffsetX, this.spriteY[index] + row + this.shakeOffsetY, width, 1);
                  this.graphics.drawImage(this.spriteImages[index], this.spriteX[index] + shift + this.shakeOffsetX, this.spriteY[index] + this.shakeOffsetY, 0);
               }

               this.graphics.setClip(0, 0, 240, 320);
               break;
            case 8:
               if(this.spriteCounter[index] == 0) {
                  break;
               }
               this.graphics.setClip(this.spriteX[index], this.spriteY[index], width, height);

               // Type 8 draws one square of side spriteCounter per block, coloured from the
               // block's top-left pixel. With counter 4, a 40×40 sprite becomes 100 squares.
               for(int row = 0; row < height; row += this.spriteCounter[index]) {
                  for(int column = 0; column < width; column += this.spriteCounter[index]) {
                     int pos = row * width + column;
                     if((this.objectPixels[index][pos] & -16777216) != 0) {
                        this.graphics.setColor(this.objectPixels[index][pos]);
                        this.graphics.fillRect(column + this.spriteX[index] + this.shakeOffsetX, row + this.spriteY[index] + this.shakeOffsetY, this.spriteCounter[index], this.spriteCounter[index]);
                     }
                  }
               }

               this.graphics.setClip(0, 0, 240, 320);
               break;
            case 12:
               this.graphics.setClip(this.spriteX[index], this.spriteY[index], width, height);
               // The mode 12 block size shrinks from spriteParam downwards, and from the last step
               // on the exact pixels are drawn. At counter 0 nothing is drawn.
               if(this.spriteCounter[index] + 1 >= this.spriteParam[index]) {
                  this.graphics.drawRGB(this.objectPixels[index], 0, width, this.spriteX[index] + this.shakeOffsetX, this.spriteY[index] + this.shakeOffsetY, width, height, true);
               } else if(this.spriteCounter[index] != 0) {
                  for(int row = 0; row < height; row += this.spriteParam[index] - this.spriteCounter[index]) {
                     for(int column = 0; column < width; column += this.spriteParam[index] - this.spriteCounter[index]) {
                        // As in mode 8, transparent pixels are skipped.
                        if((this.objectPixels[index][row * width + column] & -16777216) != 0) {
                           this.graphics.setColor(this.objectPixels[index][row * width + column]);
                           this.graphics.fillRect(column + this.spriteX[index] + this.shakeOffsetX, row + this.spriteY[index] + this.shakeOffsetY, this.spriteParam[index] - this.spriteCounter[index], this.spriteParam[index] - this.spriteCounter[index]);
                        }
                     }
                  }
               }

               this.graphics.setClip(0, 0, 240, 320);
               break;
            case 13:
               if(this.spriteCounter[index] > 0) {
                  if(this.spriteImages[index] != null) {
                     this.graphics.drawImage(this.spriteImages[index], this.spriteX[index] + this.shakeOffsetX, this.spriteY[index] + this.shakeOffsetY, 0);
                  } else {
                     // The scaled size is size * spriteParam / 256; e.g. width 40 at 128 draws 20
                     // wide.
                     this.graphics.drawRGB(this.sourcePixels[index], 0, width * this.spriteParam[index] >> 8, this.spriteX[index] + this.shakeOffsetX, this.spriteY[index] + this.shakeOffsetY, width * this.spriteParam[index] >> 8, height * this.spriteParam[index] >> 8, true);
                  }
               }
               break;
            case 14:
               this.graphics.setClip(0, 0, 240, 320);
               this.graphics.setColor(this.objectPixels[index][2]);
               // Each shape kind ends with continue, which moves on to the next sprite.
               switch(this.objectPixels[index][0]) {
               case 0:
                  this.graphics.fillRect(this.spriteX[index], this.spriteY[index], this.objectPixels[index][3], this.objectPixels[index][4]);
                  continue;
               case 1:
                  this.graphics.fillArc(this.spriteX[index], this.spriteY[index], this.objectPixels[index][3], this.objectPixels[index][4], 0, 360);
                  continue;
               case 2:
                  this.graphics.setColor(0);
                  this.graphics.drawString(this.heroNames[this.objectPixels[index][2]], this.spriteX[index] + 1, this.spriteY[index] + 1, 0);
                  this.graphics.setColor(16777215);
                  this.graphics.drawString(this.heroNames[this.objectPixels[index][2]], this.spriteX[index], this.spriteY[index], 0);
                  continue;
               default:
                  continue;
               }
            case 15:
            case 18:
               if(this.spriteImages[index] != null) {
                  this.graphics.drawImage(this.spriteImages[index], this.spriteX[index] + this.shakeOffsetX, this.spriteY[index] + this.shakeOffsetY, 0);
               } else {
                  // spritePaletteRow is the width and spriteTile the height for these modes.
                  this.graphics.drawRGB(this.objectPixels[index], 0, this.spritePaletteRow[index], this.spriteX[index] + this.shakeOffsetX, this.spriteY[index] + this.shakeOffsetY, this.spritePaletteRow[index], this.spriteTile[index], true);
               }
               break;
            default:
               break;
            }
         }

         this.graphics.setClip(0, 0, 240, 320);
         this.dirty = false;
      }
   }

   private final void showLoadingProgress(int target) {
      // serviceRepaints blocks until each repaint has been painted, so every step from loadProgress up
      // to target is shown.
      while(this.loadProgress < target) {
         ++this.loadProgress;
         this.loadingScreenPending = true;
         this.repaint();
         this.serviceRepaints();
      }

      if(this.loadProgress == 100) {
         this.loadProgress = 0;
      }

      if(this.config[54] == 1) {
         this.loadingScreenPending = true;
      }

   }

   private void markFinished() {
      // Returns to the title menu and clears the flag that hides the panel.
      this.state = GameScreen.STATE_MAIN_MENU;
      this.config[35] = 0;
      this.config[36] = 0;
   }

   private final void drawLoadingScreen() {
      // The two loading images are read once from "/ld" and kept until the bar reaches 100.
      if(this.loadingImages == null) {
         this.loadingImages = new Image[2];

         try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/ld");
            byte[] buffer = null;

            for(int part = 0; part < 2; ++part) {
               short length = readShort(resourceAsStream);
               if(buffer == null || buffer.length < length) {
                  buffer = new byte[length];
               }

               new DataInputStream(resourceAsStream).readFully(buffer, 0, length);
               this.loadingImages[part] = Image.createImage(buffer, 0, length);
            }

            resourceAsStream.close();
         } catch (Exception e) {
            // loading images that cannot be read are left out
         }
      }

      this.graphics.setClip(0, 0, 240, 320);
      this.graphics.setColor(15854818);
      this.graphics.fillRect(0, 0, 240, 320);
      this.graphics.drawImage(this.loadingImages[0], 107, 118, 0);
      // The bar is 0 to 86 pixels high for loadProgress 0 to 100; e.g. 50 gives 43.
      int progressHeight = this.loadProgress * 86 / 100;
      // The second image is the filled bar, shown through a clip that grows downward from y 118.
      this.graphics.setClip(107, 118, 26, progressHeight);
      this.graphics.drawImage(this.loadingImages[1], 107, 118, 0);
      this.graphics.setColor(4342338);
      if(this.loadProgress == 100) {
         this.loadingImages = null;
      }

      System.gc();
      // Clearing the flag lets the next paint draw the current state again.
      this.loadingScreenPending = false;
      this.graphics.setClip(0, 0, 240, 320);
   }

   private void renderFrame() {
      // A pending loading screen takes over the whole frame.
      if (this.loadingScreenPending) {
         this.drawLoadingScreen();
      } else {
         switch (this.state) {
            case 0:
               if (this.splashImage != null) {
                  // Splash 2 is shown centred on black and splash 1 centred on white.
                  if (this.splashIndex == 2) {
                     this.graphics.setColor(0);
                  } else {
                     this.graphics.setColor(16777215);
                  }

                  this.graphics.fillRect(0, 0, 240, 320);
                  this.graphics.drawImage(this.splashImage, 240 - this.splashImage.getWidth() >> 1, 320 - this.splashImage.getHeight() >> 1, 0);
                  if (this.splashIndex == 1) {
                     this.graphics.setColor(16711422);
                     // The rectangle is drawn only on even tickCount values, so it blinks.
                     if (((int)this.tickCount & 1) == 0) {
                        this.graphics.fillRect((240 - this.splashImage.getWidth() >> 1) + 70, (320 - this.splashImage.getHeight() >> 1) + 105, 100, 60);
                     }
                  }
               }
               break;
            case 1:
               // MODE_GAME draws only the bottom panel, through drawState(3).
               this.drawState(3);
               break;
            case 2:
               this.drawTitleScreen();
               this.paintObjects(-1);
               break;
            case 3:
               this.drawBackgroundFill();
               this.paintObjects(-1);
               this.drawState(1);
               this.drawSoftKeyLabels(2, 3);
               break;
            case 4:
               this.drawPauseMenu();
               this.drawSoftKeyLabels(0, -1);
               break;
            case 5:
               this.showAboutScreen();
               this.drawSoftKeyLabels(-1, 1);
               break;
            case 6:
               this.showHelpScreen();
               this.drawSoftKeyLabels(-1, 1);
               break;
            case 7:
               this.drawBackgroundFill();
               this.paintObjects(-1);
               // State 7 draws the step equal to the countdown, so the cover shrinks.
               this.drawTransition(this.config[1], this.config[19]);
               break;
            case 8:
               this.drawBackgroundFill();
               this.paintObjects(-1);
               // This runs the same transition backwards. transitionSteps has four entries, so
               // config[19] must be 0 to 3.
               this.drawTransition(this.transitionSteps[this.config[19]] - this.config[1], this.config[19]);
               break;
            case 9:
               // While newPagePending is set, nothing is drawn for this state, so the previous
               // frame stays on screen.
               if (this.newPagePending) {
                  return;
               }

               this.drawBackgroundFill();
               this.paintObjects(-1);
               this.drawState(1);
               this.graphics.setColor(15854818);
               // The speaker name is drawn twice: a light copy 1 px right and down, then the dark
               // one.
               this.drawAlignedText(this.characterNames[this.config[6]], this.nameBoxCenterX + 1, this.nameTextY + 1, 1);
               this.graphics.setColor(4604735);
               this.drawAlignedText(this.characterNames[this.config[6]], this.nameBoxCenterX, this.nameTextY, 1);
               if (this.pageFullyShown) {
                  this.drawCursorBlink();
               }

               this.drawSoftKeyLabels(2, 5);
               this.graphics.setColor(4604735);

               // Typewriter text: draws up to revealedChars characters, with a shadow and per-cell
               // highlight colours
               for (int row = 0; row < 5; row++) {
                  for (int col = 0; col < this.charRows[row].length; col++) {
                     int color = this.graphics.getColor();
                     this.graphics.setColor(15854818);
                     this.graphics.drawChar(this.charRows[row][col], 15 + col * this.charWidth + 1, 205 + row * this.rowHeight + 1, 0);
                     this.graphics.setColor(color);

                     // A later entry overrides an earlier one when two share a cell.
                     for (int idx = 0; idx < this.highlightCells.length; idx++) {
                        if (row == this.highlightCells[idx][0] && col == this.highlightCells[idx][1]) {
                           this.graphics.setColor(this.highlightCells[idx][2]);
                        }
                     }

                     this.graphics.drawChar(this.charRows[row][col], 15 + col * this.charWidth, 205 + row * this.rowHeight, 0);
                     // Position counting assumes 11 characters per row. Row 1, col 3 is character
                     // 11+3+1 = 15, so drawing stops once revealedChars characters are shown.
                     if (row * 11 + col + 1 >= this.revealedChars) {
                        return;
                     }

                     if (this.charRows[row][col] == 32) {
                        if (this.prevCharWasSpace) {
                           this.pageFullyShown = true;
                           this.prevCharWasSpace = false;
                           return;
                        }

                        this.prevCharWasSpace = true;
                     } else {
                        this.prevCharWasSpace = false;
                     }
                  }
               }

               // Reaching the end of all 55 cells also completes the page.
               this.pageFullyShown = true;
               break;
            case 10:
               this.drawState(1);
               if (this.dataLoaded) {
                  // List contents appear only after state 10's first tick has loaded them.
                  this.drawMenu(false);
               }

               this.drawSoftKeyLabels(0, -1);
               break;
            case 11:
               // The fight draws sprite 0 from the scene, then its own sprites, the HUD and the
               // curtain.
               this.paintObjects(1);
               this.drawFightScene();
               this.drawState(0);
               if (!this.curtainActive) {
                  this.drawSoftKeyLabels(2, -1);
               }

               this.drawCurtain();
               break;
            case 12:
               this.drawState(1);
               if (this.dataLoaded) {
                  this.drawMenu(true);
               }

               this.drawSoftKeyLabels(0, -1);
               break;
            case 13:
               this.drawSettingsMenu(true);
               this.drawSoftKeyLabels(4, 1);
               break;
            case 14:
               this.drawSettingsMenu(false);
               this.drawSoftKeyLabels(4, 1);
               break;
            case 17:
               this.graphics.setClip(0, 0, 240, 320);
               this.drawFramedPanel(0, 0, 240, 320);
               this.drawSoftKeys();
               this.graphics.setColor(4342338);
               this.graphics.setClip(10, 20, 220, 280);
               // Ending text is drawn from its first line.
               this.lineCount = this.drawWrappedString(this.endingTexts[this.endingIndex], 0, 15, 40, 210, 270, true);
               this.graphics.setClip(0, 0, 240, 320);
               break;
            case 19:
               this.drawMapScreen();
               this.drawState(2);
               break;
            case 20:
               this.paintObjects(-1);
               this.drawState(4);
               if (this.dataLoaded) {
                  this.drawOptionsMenu();
               }

               this.drawSoftKeyLabels(0, -1);
               break;
            case 21:
               this.drawIntro();
         }
      }
   }

   private void drawCursorBlink() {
      // The arrow alternates between x 220 and x 218 every frame.
      if ((this.tickCount & 1L) == 0L) {
         this.graphics.drawImage(this.images[2][9], 220, 300 - this.images[2][9].getHeight(), 0);
      } else {
         this.graphics.setClip(0, 0, 240, 320);
         this.graphics.drawImage(this.images[2][9], 218, 300 - this.images[2][9].getHeight(), 0);
      }
   }

   private void pickAttackShouts() {
      // These index attackShouts rows 0 to 3 in drawFightScene. With a non-negative byte,
      // playerShoutIndex, enemyShoutIndex1 and enemyShoutIndex2 fall in 0-4 and enemyShoutIndex3 in
      // 0-9.
      this.playerShoutIndex = this.nextRandomByte() % 5;
      this.enemyShoutIndex1 = this.nextRandomByte() % 5;
      this.enemyShoutIndex2 = this.nextRandomByte() % 5;
      this.enemyShoutIndex3 = this.nextRandomByte() % 10;
   }

   private void drawCurtain() {
      if (this.curtainActive && this.state == 11) {
         this.graphics.setColor(2103059);
         // Each side adds a slanted triangle 50 px wide at one end and, once the width passes 50,
         // a solid band of width - 50 behind it; at width 160 each band is 110 px.
         this.graphics.fillTriangle(this.curtainWidth, 0, -50 + this.curtainWidth, 0, -50 + this.curtainWidth, 320);
         this.graphics.fillTriangle(290 - this.curtainWidth, 0, 240 - this.curtainWidth, 320, 290 - this.curtainWidth, 320);
         if (this.curtainWidth >= 50) {
            this.graphics.fillRect(0, 0, this.curtainWidth - 50, 320);
            this.graphics.fillRect(240 - (this.curtainWidth - 50), 0, this.curtainWidth - 50, 320);
         }

         if (this.curtainPulse) {
            this.graphics.setClip(0, 140, 240, 4);
            // Each step shows a different 4-row strip of images[3][9], moving 4 rows down the
            // image per step.
            this.graphics.drawImage(this.images[3][9], 0, 140 - this.curtainStep * 4 + 4, 0);
            this.graphics.setClip(0, 0, 240, 320);
         }

         // The two fighter portraits slide in with curtainOffset from opposite edges.
         this.graphics.drawImage(this.images[3][7], this.curtainOffset - 58 - 30, 105, 0);
         this.graphics.drawImage(this.images[3][8], 240 - this.curtainOffset + 25, 118, 0);
      }
   }

   private void drawNumberPrompt(int value, int x, int y) {
      // Draws a prompt bubble holding the digit, plus a caption at (20, 250).
      this.graphics.drawImage(this.images[3][6], x, y, 0);
      this.graphics.drawImage(this.images[3][4], x + 9, y + 8, 0);
      this.drawDigit(value, x + 9 + 4, y + 12);
      this.graphics.setColor(0);
      this.graphics.drawString("按数字键" + Integer.toString(value), 20, 250, 0);
   }

   private void drawFightScene() {
      switch (this.fightPhase) {
         case 0:
            // During the intro slide the fighters appear once the curtain has begun its pulse
            // steps.
            if (this.curtainStep != 0) {
               this.graphics.drawImage(this.images[3][1], this.enemySpriteX, this.enemySpriteY, 0);
               this.graphics.drawImage(this.images[3][0], this.playerSpriteX, this.playerSpriteY, 0);
               return;
            }
            break;
         case 1: {
            this.graphics.drawImage(this.images[3][1], this.enemySpriteX, this.enemySpriteY, 0);
            this.graphics.drawImage(this.images[3][0], this.playerSpriteX, this.playerSpriteY, 0);
            this.graphics.drawImage(this.images[3][5], this.playerSpriteX + 24, this.playerSpriteY - 25, 0);
            // answerIndex must stay below the text length, or substring throws.
            String text = this.attackShouts[0][this.playerShoutIndex].substring(0, this.answerIndex + 1);
            this.graphics.setColor(0);
            this.drawAlignedText(text, this.playerSpriteX + 24 + (this.images[3][5].getWidth() >> 1), this.playerSpriteY - 25 + 5, 1);
            return;
         }
         case 2: {
            this.graphics.drawImage(this.images[3][1], this.enemySpriteX, this.enemySpriteY, 0);
            this.drawSpriteRegion(this.images[3][0], this.playerSpriteX, this.playerSpriteY, this.dodgeActive ? 1 : 0);
            this.graphics.drawImage(this.images[3][5], this.enemySpriteX + 16, this.enemySpriteY - 27, 0);
            String text;
            if (this.config[46] == 0) {
               // Shows attackTimer / keyTickLimits[config[18]] + 1 characters: with a divisor of 3 and
               // attackTimer 7, that is 3 characters. The divisor must not be zero.
               text = this.attackShouts[1][this.enemyShoutIndex1].substring(0, this.attackTimer / this.keyTickLimits[this.config[18]] + 1);
            } else if (this.config[46] == 1) {
               text = this.attackShouts[2][this.enemyShoutIndex2].substring(0, this.attackTimer / this.keyTickLimits[this.config[18]] + 1);
            } else {
               text = this.attackShouts[3][this.enemyShoutIndex3].substring(0, this.attackTimer / this.keyTickLimits[this.config[18]] + 1);
            }

            this.graphics.setColor(0);
            this.drawAlignedText(text, this.enemySpriteX + 16 + (this.images[3][5].getWidth() >> 1), this.enemySpriteY - 27 + 5, 1);
            return;
         }
         case 3:
            // Whichever side has hp 0 slides down 4 px per phaseTicks step.
            this.graphics.drawImage(this.images[3][1], this.enemySpriteX, this.enemySpriteY + (this.enemyHp == 0 ? this.phaseTicks << 2 : 0), 0);
            this.graphics.drawImage(this.images[3][0], this.playerSpriteX, this.playerSpriteY + (this.playerHp == 0 ? this.phaseTicks << 2 : 0), 0);
            break;
         case 4:
            // On even tickCount values the upper 195 px flash white instead of showing the
            // sprites.
            if ((this.tickCount & 1L) == 0L) {
               this.graphics.setColor(16777215);
               this.graphics.fillRect(0, 0, 240, 195);
            } else {
               this.drawSpriteRegion(this.images[3][1], this.enemySpriteX, this.enemySpriteY + (this.enemyHp == 0 ? this.phaseTicks << 2 : 0), this.dodgeActive ? 1 : 0);
               this.graphics.drawImage(this.images[3][0], this.playerSpriteX + 50, this.playerSpriteY - 5, 0);
            }
            break;
         case 5:
            if ((this.tickCount & 1L) == 0L) {
               this.graphics.setColor(16777215);
               this.graphics.fillRect(0, 0, 240, 195);
            } else {
               this.graphics.drawImage(this.images[3][1], this.enemySpriteX - 60, this.enemySpriteY + 3, 0);
               this.drawSpriteRegion(this.images[3][0], this.playerSpriteX, this.playerSpriteY, this.dodgeActive ? 1 : 0);
            }
      }
   }

   // Nearest-neighbour scaling; scale is a fixed-point factor where 256 means 1.0
   private void scaleImageBuffer(int index, int scale, int width, int height) {
      int newWidth = width * scale >> 8;
      int newHeight = height * scale >> 8;
      // Steps are 16.16 fixed point. Width 40 at scale 128 gives newWidth 20 and xStep 131072, so
      // destination x reads source x × 2.
      int xStep = (width << 16) / newWidth;
      int yStep = (height << 16) / newHeight;
      int[] src = this.objectPixels[index];
      int[] dst = this.sourcePixels[index];
      int dstIndex = 0;

      for (int y = 0; y < newHeight; y++) {
         for (int x = 0; x < newWidth; x++) {
            dst[dstIndex] = src[(y * yStep >> 16) * width + (x * xStep >> 16)];
            dstIndex++;
         }
      }
   }

   private void startNewGame() {
      this.playMusic(3, -1);
      this.state = GameScreen.STATE_MAIN_MENU;
      this.selectedIndex = 0;
      this.releaseFrom(0);
      this.clearStateHistory();
      this.loadImages(0);
      this.resetInterpreter();
      this.config[12] = 0;
   }

   // Reads a little-endian 16-bit value
   private static short readShort(InputStream in) throws IOException {
      return (short)(in.read() & 255 | in.read() << 8 & '\uff00');
   }

   private void resetInterpreter() {
      this.pc = 0;
      this.sp = 0;
      this.yieldValue = 0;
      this.fp = 0;
      this.frameTop = 0;
      // frameTop has just been set to 0, so this clears callFrames[4].
      this.callFrames[this.frameTop + 4] = 0;
   }

   private void loadResources() {
      try {
         InputStream in = this.getClass().getResourceAsStream("/s");
         // Masking makes the length unsigned (0 to 65535). A zero length leaves bytecode null, and
         // the same holds for scriptMemory below.
         int len = readShort(in) & '\uffff';
         if (len > 0) {
            this.bytecode = new byte[len];

            for (int idx = 0; idx < len; idx++) {
               this.bytecode[idx] = (byte)in.read();
            }
         }

         len = readShort(in) & '\uffff';
         if (len > 0) {
            this.scriptMemory = new char[len];

            for (int idx = 0; idx < len; idx++) {
               this.scriptMemory[idx] = (char)readShort(in);
            }
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private final boolean loadRecordStore(int offset) {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("SexyCity", false);
         byte[] record = rs.getRecord(1);
         ByteArrayInputStream bais = new ByteArrayInputStream(record);
         DataInputStream dis = new DataInputStream(bais);
         this.soundOn = dis.readBoolean();
         dis.readInt();

         // The read order must match saveRecordStore exactly: boolean, then config.length ints,
         // then loadState, then the scriptMemory ranges.
         for (int idx = 1; idx < this.config.length; idx++) {
            this.config[idx] = dis.readInt();
         }

         this.loadState = dis.readInt();
         // Table at offset: entry count, then (start, length) pairs of saved ranges in scriptMemory
         char count = this.scriptMemory[offset++];

         for (int row = 0; row < count; row++) {
            int rowStart = this.scriptMemory[offset] & '\uffff';
            int rowLen = this.scriptMemory[offset + 1];

            for (int col = 0; col < rowLen; col++) {
               this.scriptMemory[rowStart + col] = (char)dis.readShort();
            }

            offset += 2;
         }

         dis.close();
         bais.close();
         rs.closeRecordStore();
         this.push(1);
         return true;
      } catch (Exception e) {
         if (rs != null) {
            try {
               rs.closeRecordStore();
            } catch (Exception closeError) {
            }
         }

         this.push(0);
         return false;
      }
   }

   private void playMusic(int trackId, int loopCount) {
      // The requested track is recorded even when sound is off, because this happens before the
      // soundOn check.
      this.previousTrack = this.currentTrack;
      this.currentTrack = trackId;
      if (!this.soundOn) {
         return;
      }

      try {
         this.stopMusic();
         this.inputStream = this.getClass().getResourceAsStream(new StringBuffer("/").append(trackId).append(".mid").toString());
         this.player = Manager.createPlayer(this.inputStream, "audio/midi");
         this.player.realize();
         this.player.prefetch();
         this.player.setLoopCount(loopCount);
         this.player.start();
         this.player.setMediaTime(0L);
      } catch (Exception e) {
      }
   }

   private void stopMusic() {
      try {
         // 400 is Player.STARTED. A player that has finished or failed is closed as well.
         if (this.player.getState() == 400) {
            this.player.stop();
         }
         this.player.close();
         this.inputStream.close();
      } catch (Exception e) {
      }
   }

   private final void saveRecordStore(int offset) {
      RecordStore rs = null;

      try {
         boolean isNew;
         try {
            rs = RecordStore.openRecordStore("SexyCity", false);
            isNew = false;
         } catch (RecordStoreNotFoundException e) {
            rs = RecordStore.openRecordStore("SexyCity", true);
            isNew = true;
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeBoolean(this.soundOn);

         for (int idx = 0; idx < this.config.length; idx++) {
            dos.writeInt(this.config[idx]);
         }

         dos.writeInt(this.loadState);
         char count = this.scriptMemory[offset++];

         for (int row = 0; row < count; row++) {
            char rowStart = this.scriptMemory[offset];
            char rowLen = this.scriptMemory[offset + 1];

            for (int col = 0; col < rowLen; col++) {
               dos.writeShort(this.scriptMemory[rowStart + col]);
            }

            offset += 2;
         }

         if (isNew) {
            rs.addRecord(baos.toByteArray(), 0, baos.size());
         } else {
            rs.setRecord(1, baos.toByteArray(), 0, baos.size());
         }

         dos.close();
         baos.close();
         rs.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
         if (rs != null) {
            try {
               rs.closeRecordStore();
            } catch (Exception closeError) {
            }
         }
      }
   }

   public final void keyPressed(int key) {
      if (this.config[42] == 0) {
         this.heldKey = key;
         this.actionKey = key;
         this.keyHoldTicks = 0;
      }
   }

   public final void keyReleased(int key) {
      this.heldKey = 0;
      this.keyHoldTicks = -1;
   }

   private void updateMapScreen() {
      if (this.heldKey != 0) {
         this.updateHoveredPlace();
      }

      for (int slot = 0; slot < 5; slot++) {
         if (this.nextRandomByte() < 2 && this.driftingItems[slot][2] == 10) {
            this.driftingItems[slot][2] = 20;
            this.driftingItems[slot][1] = this.nextRandomByte() % 360;
         }

         if (this.driftingItems[slot][2] == 20) {
            if (this.driftingItems[slot][0] <= 256) {
               this.driftingItems[slot][0]++;
            } else {
               this.driftingItems[slot][0] = 0;
               this.driftingItems[slot][2] = 10;
            }
         }
      }

      if (++this.frameCounter == 1) {
         this.addSprite(80, 48, 0, 0, 0, 10);
      }

      this.dirty = true;
      switch (this.heldKey) {
         case -4:
         case 54:
            this.mapCursorX += 8;
            if (this.mapCursorX > 228) {
               this.mapCursorX = 228;
            }
            break;
         case -3:
         case 52:
            this.mapCursorX -= 8;
            if (this.mapCursorX < 0) {
               this.mapCursorX = 0;
            }
            break;
         case -2:
         case 56:
            this.mapCursorY += 8;
            if (this.mapCursorY > 180) {
               this.mapCursorY = 180;
            }
            break;
         case -1:
         case 50:
            this.mapCursorY -= 8;
            if (this.mapCursorY < 0) {
               this.mapCursorY = 0;
            }
      }

      switch (this.actionKey) {
         case -6:
         case -5:
         case 53:
            if (this.hoveredPlace >= 0) {
               this.push(this.hoveredPlace);
               this.releaseFrom(this.spriteCount - 1);
               this.popState();
               this.releaseImages(1);
            }
      }
   }

   private void updateHoveredPlace() {
      this.graphics.setClip(0, 0, 240, 320);

      for (int place = 0; place < 6; place++) {
         // mapPlaceRects holds six rectangles of four ints (x, y, w, h). Place n uses indices 4n to
         // 4n+3.
         if (this.hitTest(this.mapPlaceRects[place << 2], this.mapPlaceRects[(place << 2) + 1], this.mapPlaceRects[(place << 2) + 2], this.mapPlaceRects[(place << 2) + 3])) {
            // The first place hit wins. If no place is hit, the loop ends with hoveredPlace at -1 and
            // cursorOverPlace false.
            this.hoveredPlace = place;
            this.cursorOverPlace = true;
            return;
         }

         this.hoveredPlace = -1;
         this.cursorOverPlace = false;
      }
   }

   private boolean hitTest(int rectX, int rectY, int rectW, int rectH) {
      // The rectangle is shifted 6 px left and 7 px up. With x 100 and w 20, mapCursorX must be in
      // 94..114.
      return this.mapCursorX >= rectX - 6
         && this.mapCursorX <= rectX + rectW - 6
         && this.mapCursorY >= rectY - 7
         && this.mapCursorY <= rectY + rectH - 7;
   }

   private void drawMapScreen() {
      this.graphics.setClip(0, 0, 240, 195);
      this.paintObjects(-1);
      this.graphics.setClip(0, 0, 240, 195);
      if (this.frameCounter > 2) {
         this.drawDriftingItems();
         this.drawCursorSprite();
      }
   }

   private void drawCursorSprite() {
      if (this.cursorOverPlace) {
         this.graphics.drawImage(this.images[1][0], this.mapCursorX, this.mapCursorY + 2 * ((int)this.tickCount & 1), 0);
      } else {
         this.graphics.drawImage(this.images[1][0], this.mapCursorX, this.mapCursorY, 0);
      }
   }

   private void drawDriftingItems() {
      this.graphics.setClip(0, 0, 240, 195);

      for (int slot = 0; slot < 5; slot++) {
         if (this.driftingItems[slot][2] == 20) {
            this.graphics.drawImage(this.images[1][2], this.driftingItems[slot][0] - 16, this.driftingItems[slot][1] + 15, 0);
         }
      }

      for (int slot = 0; slot < 5; slot++) {
         if (this.driftingItems[slot][2] == 20) {
            this.graphics.drawImage(this.images[1][1], this.driftingItems[slot][0] - 16, this.driftingItems[slot][1], 0);
         }
      }
   }

   private void drawHud() {
      this.graphics.drawImage(this.images[4][1], this.hudX[0], this.hudY[0], 0);
      this.graphics.drawImage(this.images[4][1], this.hudX[1], this.hudY[0], 0);
      // A 17x11 clip shows the left 17 px of the image at hudX[2]. The next draw is shifted 17
      // px so its right part shows at hudX[3].
      this.graphics.setClip(this.hudX[2], this.hudY[1], 17, 11);
      this.graphics.drawImage(this.images[4][2], this.hudX[2], this.hudY[1], 0);
      this.graphics.setClip(this.hudX[3], this.hudY[1], 17, 11);
      this.graphics.drawImage(this.images[4][2], this.hudX[3] - 17, this.hudY[1], 0);
      this.graphics.setClip(0, 0, 240, 195);
      this.leftBarHeight = this.config[39] * 23 / 100;
      this.rightBarHeight = this.config[40] * 23 / 100;
      this.graphics.setColor(7960795);
      this.graphics.fillRect(this.hudX[4], this.hudY[2] - this.leftBarHeight, 8, this.leftBarHeight);
      this.graphics.setColor(15495015);
      // The right bar is measured up from a fixed bottom at hudY[3]+23.
      this.graphics.fillRect(this.hudX[5], this.hudY[3] + 23 - this.rightBarHeight, 8, this.rightBarHeight);
   }

   private void drawPanel(int x, int y, int width, int height) {
      this.graphics.setColor(15854818);
      this.graphics.fillRect(x, y, width, height);
      this.graphics.setColor(11845291);
      this.graphics.drawRect(x, y, width - 4, height - 3);

      for (int dx = 0; dx < width; dx += 10) {
         this.graphics.setClip(x + dx, y + height - 2, 10, 2);
         this.drawSpriteRegion(this.images[2][1], x + dx, y + height - 3, 2);
      }

      for (int dy = 0; dy < height; dy += 4) {
         this.graphics.setClip(x + width - 4, y + dy, 4, 5);
         this.graphics.drawImage(this.images[2][3], x + width - 16, y + dy, 0);
      }

      this.graphics.setClip(0, 0, 240, 195);
   }

   private void drawOptionsMenu() {
      for (int row = 0; row < this.config[37]; row++) {
         this.drawPanel(0, row * 24, 60, 24);
         if (this.selectedIndex == row) {
            this.drawSpriteRegion(this.images[2][9], this.menuArrowX[0] + 2 * ((int)this.tickCount & 1), this.menuArrowY[0] + (row * 24 - 1), 1);
         }
      }

      switch (this.config[37]) {
         case 1:
            this.graphics.setClip(2, 1, 36, 20);
            this.graphics.drawImage(this.images[4][3], 2, 2, 0);
            break;
         case 2:
         default:
            break;
         case 3:
            for (int row = 0; row < this.config[37]; row++) {
               this.graphics.setClip(2, 1 + row * 24, 36, 20);
               this.graphics.drawImage(this.images[4][3], 2, 1 + row * 24 - 20 * (1 + row), 0);
            }
      }

      this.graphics.setClip(0, 0, 240, 320);
      this.graphics.drawImage(this.images[4][0], 184, 0, 0);
      this.graphics.drawImage(this.images[2][9], this.menuArrowX[1] - 2 * ((int)this.tickCount & 1), this.menuArrowY[1] + (this.selectedIndex - this.config[37]) * 29, 0);
      this.drawSpriteRegion(this.images[2][9], this.menuArrowX[2] + 2 * ((int)this.tickCount & 1), this.menuArrowY[2] + (this.selectedIndex - this.config[37]) * 29, 1);
      this.graphics.setColor(4604735);
      switch (this.config[37]) {
         case 1:
            this.graphics.drawString(this.firstTrialOptions[this.selectedIndex - this.config[37] + 1], 10, 205, 0);
            break;
         case 2:
         default:
            break;
         case 3:
            this.graphics.drawString(this.secondTrialOptions[this.selectedIndex - this.config[37] + 3], 10, 205, 0);
      }

      this.drawHud();
   }

    private final void drawIntro() {
        graphics.setColor(0x00ffffff);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        drawFramedPanel(0, 0, 0xf0, 0x140);
        drawSoftKeys();
        graphics.setColor(0x00424242);

        // 开场故事文字区域（clip 10,20 大小 220×280）
        graphics.setClip(10, 20, 220, 280);
        lineCount = drawWrappedString(
                "传说在宋真宗年间，宫中发生了一件事情。宫中刘妃、李妃在同时怀孕，真宗答允生太子者当正宫娘娘，然而李妃所生之子竟然是一只妖孽-狸猫。真宗大怒，将李妃打入冷宫，而将刘妃立为皇后。后来冷宫失火，李妃葬身大火，又有人说是刘妃为了争夺后位，用狸猫换走了太子。20年过去了……",
                0, 15, introScrollY, 210, 0x3e8, true);

        graphics.setClip(0, 0, 240, 320);
    }

    // removeGroup — 从对象数组中删除一个组的所有对象
    // group         : 组编号（spriteGroups[group][1] = 对象数量，[2] = 起始下标）
    // releaseFrames : 为 true 时删除后调用 releaseFrameBlock(group, groupPlacements[group][0])
    // 功能          : 把后续对象的全部属性向前移动 removedCount 个位置，
    //                 更新对象总数，并修正其他组的起始下标
    private void removeGroup(int group, boolean releaseFrames) {
        int start = spriteGroups[group][2];
        int removedCount;
        if ((removedCount = spriteGroups[group][1]) == 0) {
            return;
        }
        spriteGroups[group][1] = 0;

        // Each slot takes the one removedCount places above it. With spriteCount 10, start 3 and count
        // 2, slots 3..7 take from 5..9, so src never passes the last object.
        for (int j = start; j < spriteCount - removedCount; j++) {
            int src = j + removedCount;

            // 对象属性逐字段左移
            spriteType[j] = spriteType[src];
            spriteCounter[j] = spriteCounter[src];

            spriteTile[j] = spriteTile[src];
            spritePaletteRow[j] = spritePaletteRow[src];
            spriteImages[j] = null;
            System.gc();

            spriteWidth[j] = spriteWidth[src];
            spriteHeight[j] = spriteHeight[src];

            if (spriteImages[src] != null) {
                spriteImages[j] = Image.createImage(spriteImages[src]);
                spriteImages[src] = null;
            }

            sourcePixels[j] = null;
            System.gc();

            if (sourcePixels[src] != null) {
                sourcePixels[j] = new int[sourcePixels[src].length];
                sourcePixels[j] = sourcePixels[src];
            }
            sourcePixels[src] = null;
            System.gc();

            usesSourcePixels[j] = usesSourcePixels[src];
            spriteX[j] = spriteX[src];
            spriteY[j] = spriteY[src];
            spriteTargetX[j] = spriteTargetX[src];
            spriteTargetY[j] = spriteTargetY[src];
            spriteParam[j] = spriteParam[src];

            // The dissolve mask moves only for objects whose spriteType is 1 or 2.
            if ((spriteType[src] == 1) || (spriteType[src] == 2)) {

                dissolveMask[j] = new boolean[objectPixels[src].length];
                dissolveMask[j] = dissolveMask[src];
            }

            objectPixels[j] = null;
            System.gc();

            if (objectPixels[src] != null) {
                objectPixels[j] = new int[objectPixels[src].length];
                objectPixels[j] = objectPixels[src];
                objectPixels[src] = null;
                System.gc();
            }

            spriteMoveFrames[j] = spriteMoveFrames[src];
        }

        // 总数减去已删除对象数
        spriteCount = spriteCount - removedCount;
        config[25] = spriteCount;

        if (releaseFrames) {
            releaseFrameBlock(group, groupPlacements[group][0]);
        }

        // 起始下标在被删除组之后的组，起始下标前移 removedCount
        for (int j = 0; j < 0x10; j++) {
            if (spriteGroups[j][2] > start) {
                spriteGroups[j][2] = spriteGroups[j][2] - removedCount;
            }
        }
        System.gc();

    }


    // shiftGroup — 对组内每个对象调用 setObjectMoving，并累加组的基准坐标
    // group : 组编号
    // dx    : 累加到 groupPlacements[group][3]
    // dy    : 累加到 groupPlacements[group][4]
    private void shiftGroup(int group, int duration, int dx, int dy) {
        if (spriteGroups[group][1] <= 0) {
            return;
        }

        for (int k = spriteGroups[group][2];
             k < spriteGroups[group][2] + spriteGroups[group][1];
             k++) {
            setObjectMoving(k, duration, dx, dy);
        }

        groupPlacements[group][3] += dx;
        groupPlacements[group][4] += dy;

        return;
    }

    public final void hideNotify() {
        // While loadProgress is neither 0 nor 100, hiding only sets pausePending and skips the
        // pause steps below.
        if (loadProgress != 0 && loadProgress != 100) {
            pausePending = true;
            return;
        }
        pushState(4);
        if (soundOn) stopMusic();

        selectedIndex = 0;
        config[42] = 0;
        dirty = true;
    }

    public final void showNotify() {
        dirty = true;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
    }
}
