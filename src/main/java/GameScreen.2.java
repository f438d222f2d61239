import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private int state = 0;
	public static int[] STEP_TABLE;
	private final int fontHeight = font.getHeight();
	private final int charWidth = font.charWidth('口');
	/**
	 * Field initializers run in declaration order, so this must stay below charWidth. Moved above
	 * it, it would read 0. With a 12-pixel glyph it is 12 * 4 + 22 = 70.
	 */
	private final int panelWidth = (charWidth << 2) + 22;
	private final int[] bgColors = { 10652006, 5523255 };
	private int cloudScroll = 0, cloudScrollY = 0;
	
	public String titleText = "游戏描述：\n包青天系列之狸猫换太子\n游戏规则：\n寻找线索找出最后真相\n游戏操作：\n"
			+ "左软键：打开游戏菜单/确定选择；\n右软键：打开地点选择菜单；\n导航键上/数字键2：菜单及选项往上；\n"
			+ "导航键下/数字键8：菜单及选项往下；\n导航键左/数字键4：选项往左；\n导航键右/数字键6：选项往右；\n"
			+ "导航键中/数字键5：确认继续；\n对话中长按确认继续键可快速跳过对话。\n"
			+ "小游戏部分：按照显示次序按数字键过招，敌人出招时，按数字键0可以回避。\n\n"
			+ "客服电话：000-00000000\n客服Email：help@studio.example",
		message = "版权所有：\n青石游戏工作室\n\n开发商：青石游戏工作室\n版本：1.0\n中国大陆地区由示例发行公司独家发行\n"
			+ "Power by SampleWorks\n制作人：张三\n程序设计：李四、王五\n美术设计：赵六";
	public String[] options = { "学艺不精！魂断江湖！", "糊涂断案！妄为青天！",
			"包公秉公断案，不畏强权，终让李氏母子相认。狸猫换太子便成为了一段佳话。流传千古。" };
	public int lineCount, scrollPos;
	private final String[] labels = { "回到游戏", "设置", "帮助", "关于", "退出" };
	private final int lineHeight = fontHeight + 2;
	private final int[] slotData = { 0, 1, 2, 1 };
    private boolean running = true;
    public long startTime = 0;
	private int selectedIndex;
	private byte[][] tileData = new byte[101][];		
	/**
	 * Records of four; column 0 must match bufferChicken and column 2 must match bufferM, and a
	 * record's column 2 plus column 3 gives the next distinct column 2 (13 + 6 = 19, 19 + 5 = 24).
	 * Edit these tables together.
	 */
	private final int[] boardX = { 0, 2, 13, 6, 2, 1, 19, 5, 3, 1, 24, 3, 4, 1, 27, 3, 5, 1,
			30, 4, 6, 1, 34, 5, 7, 1, 39, 5, 7, 1, 39, 5, 7, 1, 39, 5, 7, 1, 39, 5,
			8, 1, 44, 7, 8, 1, 51, 4, 9, 1, 55, 6, 10, 1, 61, 5, 11, 1, 66, 4, 12, 1, 70,
			5 };
	private final int[] boardY = { 0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 7, 8, 9, 10, 11, 12 };
	private Image[][] images = new Image[6][];
	/**
	 * Index-aligned with imagePaths, and both sized to the 6 rows of images.
	 */
	private final int imageCounts[] = { 8, 3, 13, 12, 4, 2 };
	private final String[] imagePaths = { "/mu", "/smap", "/ui", "/sg", "/ju", "/ld" };		
	private int flashTick, menuState;	
	private final int boxHeight = fontHeight + 2,
		charsPerLine = 110 / charWidth,
		hp[] = { 109, 174, 110, 111 }, maxHp = hp[0] + hp[1] + hp[2] + hp[3];
    /**
     * Four groups of four values. The hp-derived ones are 110, 175, 111, 127, 132 and 112, so
     * changing hp moves them. They must stay declared after hp.
     */
    private final int[] attackTable = { 0, 25, 4, hp[0] + 1, 0, 25, hp[1] + 1, 4, 235, 25, 4, hp[2] + 1, 240 - hp[3] - 2, 25 + hp[2] - 3, hp[3] + 1, 4 }, 
				barColors = { 10431793, 13452105, 16733537, 16745096 };    
	private int attackTimer = 0, bounceOffset = 0;
	private long elapsed = 0L;
	private final int[] cardIds = { 20, 15, 10 };
	/**
	 * 49 to 57 equal Canvas.KEY_NUM1 to KEY_NUM9.
	 */
	private int[] deck = { 49, 50, 51, 52, 53, 54, 55, 56, 57 };
	private int[] answerSequence = new int[4];
	private int[] lineCounts = new int[15];
	private char[][] lineChars = new char[15][];
	private int[] holdCounts = new int[15];
	private boolean flagA, flagD = true, crowdAnimOn = true;
	private int frameSelect = 0, imageIndex,                
          dialogIndex = 0;
    private int[][] battleStats = new int[2][8];                
	private int[] actorX = new int[32], actorY = new int[32];
	private int[][] enemyHeroId = new int[32][];
	private int[] actorDir = new int[32], actorFrame = new int[32],
		actorAnim = new int[32], actorState = new int[32],
		tmpX = new int[32], tmpY = new int[32];
	private boolean[] actorAlive = new boolean[32];
	private int[][] actorPath = new int[32][];
	private boolean[][] actorBlocked = new boolean[32][];
	private int[] actorSpeed = new int[32], actorTimer = new int[32];
	private final String[] heroNames = { "开", "堂", "威", "武", "张龙", "赵虎", "王朝", "马汉", "公孙策", "展昭" };
	/**
	 * Each frame is a flat run of triples, so its length must stay a multiple of 3. Every frame in
	 * a set starts with the same first triple, and later frames add one more triple.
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
	private final int[] bufferM = { 13, 19, 24, 27, 30, 34, 39, 39, 39, 39, 44, 51, 55, 61, 66, 70 };
	/**
	 * bufferCh and bufferP hold equal values but are separate arrays, so writing one leaves the
	 * other unchanged.
	 */
	private final int[] bufferCh = { 60, 18, 2, 9, 0, 16, 21, 21, 23, 23, 7, 5, 12, 11, 14, 19 }, bufferChicken = { 0, 2, 3, 4, 5, 6, 7, 7, 7, 7, 8, 8, 9, 10, 11, 12 }, bufferP = { 60, 18, 2, 9, 0, 16, 21, 21, 23, 23, 7, 5, 12, 11, 14, 19 }, bufferQ = { 136, 136, 137, 134, 136, 132, 135, 135, 135, 135, 144, 144, 140, 135, 143, 136 };
	private Image[] spriteImages = new Image[32];
	private int[] actorLayer = new int[32], actorOrder = new int[32];
	private final int[] bufferT = { 0, 20, 10, 6 };
	public char[][] charRows = new char[5][11];
	private int[][] highlightCells = new int[4][3];
	private boolean flagH = true;
	private int charLimit = 0;
	private boolean flagI = false, flagJ = false;				
	private final String[] characterNames = { "包公", "公孙策", "王朝马汉", "八贤王", "陈琳", "郭槐", "张龙赵虎", "李氏", "展昭",
        "白玉堂", "刘后", "女孩", "梅娘", "众人", "刺客", "方丈", "杂役", "宋仁宗", "寇珠鬼魂", "？？？", "众人", "主持", "卫兵", 
        "赵国栋", "江湖人士", "流氓", "大汉", "开车人", "女学生", "保安", "小混混", "小偷", "黑衣男", "占卜女人", "街舞者",
        "陌生人", "警察", "武馆招待", "黑市商人", "", "小孩", "郭可婷", "青石" };		
	private final int halfWidth = panelWidth >> 1,
		bottomY = 195 - fontHeight - 5 + 3;
	private final int[] bufferU = { 20, 80, 140 },
			bufferV = { 5, 45, 85 };
	private final String[][] optionTexts = {
	        { "九阳神功！", "猛猫下山！", "猫视眈眈！", "谈猫色变！", "如猫添翼！" },
	        { "九阴真经！", "贼眉鼠眼！", "鼠迹狐踪！", "獐头鼠目！", "投鼠忌器！" },
	        { "力劈华山！", "化骨绵掌！", "吸星大法！", "玄冥神掌！", "化功大法！" },
	        { "力劈华山！", "化骨绵掌！", "吸星大法！", "玄冥神掌！", "化功大法！", "疾风怒涛！", "覆敌破军！", "火龙冲天！", "毁天灭地！", "爆裂毒花！" }
	    };
	private int currentChoice = -1;
	/**
	 * 36 entries that rise from 0 to 256 at index 9, fall back to 0 at index 18 and repeat
	 * negated. An index stepped past 35 must wrap modulo 36.
	 */
	private final int[] bufferW = { 0, 44, 88, 128, 165, 196, 222, 241, 252, 256, 252, 241, 222, 196, 165, 128, 88, 44, 0, -44, -88, -128,
			-165, -196, -222, -241, -252, -256, -252, -241, -222, -196, -165, -128, -88, -44 };
	public int cursorX3 = 0, actionKey = 0, cursorDepth = 0;
	private final int[] bufferX = { 15, 4, 105, 50, 4, 99, 71, 52, 181, 118, 50, 48, 130, 59, 50, 48, 183, 2, 58, 35, 112, 158, 35, 30, 15, 4, 105, 50, 15, 4, 105, 50, 183, 2, 58, 35, 4, 99, 71, 52, 181, 118, 50, 48, 181, 118, 50, 48, 130, 59, 50, 48 },
			bufferY = { 15, 4, 105, 50, 4, 99, 71, 52, 181, 118, 50, 48, 130, 59, 50, 48, 183, 2, 58, 35, 112, 158, 35, 30 };
	private final String[] messages = { "皇宫", "大相国寺", "王爷府", "开封府衙", "乡下", "武斗馆" };
	private int[][] fallingItems = new int[5][3];
	private int indexS = -1;
	private final int[] bufferZ = { 43, 190, 229 },
			bufferAA = { 91-86, 139-130, 147-138};
	private final int[] bufferAB = { 3, 26*8+7, 6, 26*8+10, 10, 26*8+14 },
			bufferAC = { 145, 177, 171, 148 };
	private int fallTimer = 10;
	private int[][] enemySlots = new int[16][3],
			gridB = new int[16][5];
	/**
	 * 26 slots; -1 marks a slot with no entry.
	 */
	private final int[] bufferAD = { 0, 3, 8, 4, 11, 10, 6, 12, 1, 2, 14, -1, 13, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, 15, -1, -1};

	public GameScreen() {
		// Passing false keeps key events delivered to the key handlers instead of suppressing
		// them.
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
		// Full screen mode drops the soft-key area, so the canvas size reported afterwards covers
		// the whole display.
		setFullScreenMode(true);
		state = 0;
		imageIndex = 1;
		
	}
	
	
}
