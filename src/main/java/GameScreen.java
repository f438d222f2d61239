import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Main game canvas; runs the script bytecode interpreter.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private byte[] byteData;
    /**
     * Script memory of 16-bit words: stores truncate through char, and most loads sign-extend
     * through short.
     */
    private char[] charBuffer;
    /**
     * Script operand stack and locals, 128 slots; frameCounter3 indexes the top element.
     */
    private int[] keyState = new int[128];
    private int[] frames = new int[80];
    private int cloudOffset;
    private int frameCounter3;
    private int frameTick;
    private int fp;
    private int frameDepth;
    private int state = 0;
    private int[] config = new int[68];
    private final int[] speedLevels = {50, 100, 150, 200};
    private int speedIndex;
    public static final int[] SLOT_ORDER;
    private int[] scores = new int[10];
    private int menuIndex = 0;
    /**
     * Monospace, plain, small system font.
     */
    private final Font font = Font.getFont(32, 0, 8);
    private final int fontHeight = font.getHeight();
    private final int charWidth = font.charWidth('\u53e3');
    private Graphics graphics;
    private Image screenImage;
    private final int[] cellSizes = {4, 4, 4, 4};
    private final int[] palette = {10526880, 5855568, 8423800, 16777215, 15854818};
    /**
     * Four glyph widths plus 22 pixels: a 12-pixel glyph gives 70.
     */
    private final int boxWidth = (charWidth << 2) + 22;
    private final int boxHeight = fontHeight + 8;
    private final String[] firstTrialOptions = {"\u5ba3\u8bc1\u4eba\u6885\u5a18", "\u4f7f\u7528\u60ca\u5802\u6728",
            "\u4f7f\u7528\u7b1e\u5211", "\u4f7f\u7528\u6756\u5211"};
    private final String[] secondTrialOptions = {"\u5ba3\u8bc1\u4eba\u516b\u738b\u7237", "\u5ba3\u8bc1\u4eba\u674e\u6c0f",
            "\u5ba3\u8bc1\u4eba\u9648\u7433", "\u4f7f\u7528\u60ca\u5802\u6728", "\u4f7f\u7528\u7b1e\u5211",
            "\u4f7f\u7528\u6756\u5211"};
    private int trialStep;
    private final int[] trialOrder;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private boolean paused;
    private boolean menuVisible;
    private int menuSelection;
    private boolean soundOn;
    private boolean vibrationOn;
    public String title;
    public String subtitle;
    public String[] lines;
    public int lineCount;
    public int lineOffset;
    public int menuCursor;
    private final String[] menuItems;
    private final int menuItemCount;
    private final int[] menuOffsets;
    private Random random;
    private boolean running;
    public long startTime;
    private int selectedIndex;
    private static int[] lookupTable;
    private byte[][] resourceData;
    private int loadState;
    private int loadProgress;
    private final int[] tileWidths;
    private final int[] tileHeights;
    private Image[][] tileImages;
    private final int[] frameCounts;
    private final String[] imageNames;
    private final int screenWidth;
    private final int screenHeight;
    private final int[] hpBarColors;
    private final int maxHp;
    private final int[] attackDamage;
    private final int[] defenseValues;
    private int attackTimer;
    private int bounceOffset;
    private long elapsed;
    private int playerHp;
    private int enemyHp;
    private final int[] battleColors;
    private int[] battleEffects;
    private int dialogMode;
    private int cooldownA;
    private int blinkX;
    private int cooldownC;
    private int blinkY;
    private int[] damageQueue;
    private int charIndex;
    private int pending;
    private boolean flagA;
    private boolean flagB;
    private int textX;
    private int textY;
    private int textLength;
    private int[] textOffsets;
    private char[][] textLines;
    private int[] lineWidths;
    private boolean dataLoaded;
    private boolean textDone;
    private boolean waitingKey;
    private int scrollOffset;
    private Image background;
    private int backgroundId;
    private int dialogIndex;
    private int lastCard;
    private int[][] cardSlots;
    private int idleTicks;
    private int spriteCount;
    private int[] spriteX;
    private int[] spriteY;
    private int[][] objectPixels;
    private int[] spriteWidths;
    private int[] spriteHeights;
    private int[] spriteFrames;
    private int[] spriteFlags;
    private int[] spriteTargetX;
    private int[] spriteTargetY;
    private boolean[] spriteVisible;
    private int[][] actorPath;
    private boolean[][] actorBlocked;
    private int[] spriteSpeeds;
    private int[] spriteAnims;
    private final String[] spriteNames;
    private final int[][][][] animData;
    private final int[] animOffsetsX;
    private final int[] animOffsetsY;
    private final int[] animLengths;
    private final int[] animDelays;
    private final int[] animLoops;
    private Image[] spriteImages;
    private int[] layerOrder;
    private int[] layerDepth;
    private boolean dirty;
    private int cameraX;
    private int cameraY;
    private int cursorColumn;
    private int cursorLimit;
    private final int[] cursorSteps;
    private int cursorRow;
    private int cursorBlink;
    private boolean cursorShown;
    private Image[] iconImages;
    public char[][] messages;
    private int[][] messageIndex;
    private boolean flagH;
    private int messageCount;
    private boolean messageShown;
    private boolean messageWaiting;
    private final String[] itemNames;
    private final int itemColumns;
    private final int itemRows;
    private final int[] itemIds;
    private final int[] itemPrices;
    private final String[][] itemDescriptions;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int shakePower;
    private boolean curtainActive;
    private boolean curtainClosing;
    private int curtainStep;
    private int curtainWidth;
    private int curtainOffset;
    private InputStream musicStream;
    private Player musicPlayer;
    private int currentTrack;
    private int trackLoops;
    private final int[] trackIds;
    public int score;
    public int bestScore;
    public int level;
    private final int[] bufferX;
    private final int[] sceneOffsets;
    private final String[] endingNames;
    private int[][] mapCells;
    private boolean mapShown;
    private int cursorX2;
    private int cursorY2;
    private int indexS;
    private int frameCounter;
    private final int[] fallX;
    private final int[] fallY;
    private final int[] fallSpeeds;
    private final int[] fallDelays;
    private int fallCount;
    private int fallIndex;
    private int fallTimer;
    private int[][] enemySlots;
    private int[][] gridB;
    private final int[] slotSizes;
    private boolean finished;

    static {
        // Identity mapping except slots 1 and 2, which are swapped; slot 0 keeps the default 0.
        int[] order = new int[8];
        order[1] = 2;
        order[2] = 1;
        order[3] = 3;
        order[4] = 4;
        order[5] = 5;
        order[6] = 6;
        order[7] = 7;
        SLOT_ORDER = order;
    }

	/**
	 * Runs script bytecode until the script yields or returns.
	 */
	private int execute() {
		try {
			while (true) {
				switch (byteData[cloudOffset]) {
				case 0:
					cloudOffset++;
					return 0;
				case 1:
					// pc is advanced before returning, so the next call to execute resumes after
					// this instruction.
					if (dispatchAction(byteData[cloudOffset + 1] & 0xFF)) {
						// Catches an action that popped below the frame floor before any further
						// opcode runs.
						checkStack();
						cloudOffset += 2;
						return frameTick; // Return immediately when a major action is performed
					}
					checkStack();
					cloudOffset += 2;
					continue;
				case 2:
					// Java evaluates the left-hand index before the right side, so the result
					// lands in the slot below the old top, which becomes the new top after the
					// decrement. Opcodes 2 to 14 all rely on this order; keep it if you split the
					// statement.
					keyState[frameCounter3 - 1] = keyState[frameCounter3 - 1] + keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 3:
					keyState[frameCounter3 - 1] = keyState[frameCounter3 - 1] - keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 4:
					keyState[frameCounter3 - 1] = keyState[frameCounter3 - 1] * keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 5:
					// A zero divisor throws ArithmeticException, which ends the run through the
					// handler below.
					keyState[frameCounter3 - 1] = keyState[frameCounter3 - 1] / keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 6:
					keyState[frameCounter3 - 1] = keyState[frameCounter3 - 1] % keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 7:
					keyState[frameCounter3 - 1] = keyState[frameCounter3 - 1] & keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 8:
					keyState[frameCounter3 - 1] = keyState[frameCounter3 - 1] | keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 9:
					keyState[frameCounter3 - 1] = keyState[frameCounter3 - 1] ^ keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 10:
					keyState[frameCounter3] = ~keyState[frameCounter3];
					cloudOffset++;
					continue;
				case 11:
					keyState[frameCounter3] = -keyState[frameCounter3];
					cloudOffset++;
					continue;
				case 12:
					keyState[frameCounter3 - 1] = keyState[frameCounter3 - 1] << keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 13:
					// Masking first makes this a logical shift of the low 16 bits: -2 shifted by 1
					// gives 32767, not -1.
					keyState[frameCounter3 - 1] = ((keyState[frameCounter3 - 1]) & 0xFFFF) >> keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 14:
					keyState[frameCounter3 - 1] = keyState[frameCounter3 - 1] >> keyState[frameCounter3--];
					cloudOffset++;
					continue;
				case 15:
					// Little-endian signed 16-bit immediate: bytes 0x34 0x12 push 4660, and bytes
					// 0xFF 0xFF push -1.
					keyState[frameCounter3 + 1] = (short) (byteData[cloudOffset + 1] & 0xFF | byteData[cloudOffset + 2] << 8);
					frameCounter3++;
					cloudOffset += 3;
					continue;
				case 16:
					keyState[frameCounter3] = (short) keyState[fp + keyState[frameCounter3]];
					cloudOffset++;
					continue;
				case 17:
					// The local offset is on top and the value below it; both are popped. Only the
					// low 16 bits are stored.
					keyState[fp + keyState[frameCounter3]] = (char) keyState[frameCounter3 - 1];
					frameCounter3 -= 2;
					cloudOffset++;
					continue;
				case 18:
					// Memory words are read back through short, so a stored 65535 loads as -1.
					keyState[frameCounter3] = (short) charBuffer[keyState[frameCounter3]];
					cloudOffset++;
					continue;
				case 19:
					charBuffer[keyState[frameCounter3]] = (char) keyState[frameCounter3 - 1];
					frameCounter3 -= 2;
					cloudOffset++;
					continue;
				case 20:
					int tempData = (short) keyState[frameCounter3 - 1];
					keyState[frameCounter3 - 1] = (short) keyState[frameCounter3];
					keyState[frameCounter3] = tempData;
					cloudOffset++;
					continue;
				case 21:
					frameCounter3--;
					cloudOffset++;
					continue;
				case 22:
					keyState[frameCounter3 + 1] = keyState[frameCounter3];
					frameCounter3++;
					cloudOffset++;
					continue;
				case 23:
					// An unsigned 16-bit address into charBuffer. It holds the code offset, and
					// the next two words are read by enterFrame as flags and reserved slots.
					int target = (byteData[cloudOffset + 1] & 0xFF | byteData[cloudOffset + 2] << 8) & 0xFFFF;
					enterFrame(charBuffer[target], target, cloudOffset + 3, 0);
					continue;
				case 24:
					target = keyState[frameCounter3--];
					enterFrame(charBuffer[target], target, cloudOffset + 1, 0);
					continue;
				case 25:
					// A nonzero value stored in the frame at call time stops execution and is
					// returned from execute. Zero resumes at the return address.
					int retVal = leaveFrame();
					if (retVal != 0) {
						return retVal;
					}
					continue;
				case 26:
					// Branch offsets are signed and relative to the branch opcode itself, not to
					// the next instruction: offset 3 falls through, and a negative offset loops
					// back.
					cloudOffset += (short) (byteData[cloudOffset + 1] & 0xFF | byteData[cloudOffset + 2] << 8);
					continue;
				case 27:
					// Conditional branches pop the tested value whether or not they jump.
					if (keyState[frameCounter3] != 0) {
						cloudOffset += (short) (byteData[cloudOffset + 1] & 0xFF
								| byteData[cloudOffset + 2] << 8);
					} else {
						cloudOffset += 3;
					}
					frameCounter3--;
					continue;
				case 28:
					if (keyState[frameCounter3] == 0) {
						cloudOffset += (short) (byteData[cloudOffset + 1] & 0xFF
								| byteData[cloudOffset + 2] << 8);
					} else {
						cloudOffset += 3;
					}
					frameCounter3--;
					continue;
				case 29:
					if (keyState[frameCounter3] > 0) {
						cloudOffset += (short) (byteData[cloudOffset + 1] & 0xFF
								| byteData[cloudOffset + 2] << 8);
					} else {
						cloudOffset += 3;
					}
					frameCounter3--;
					continue;
				case 30:
					if (keyState[frameCounter3] >= 0) {
						cloudOffset += (short) (byteData[cloudOffset + 1] & 0xFF
								| byteData[cloudOffset + 2] << 8);
					} else {
						cloudOffset += 3;
					}
					frameCounter3--;
					continue;
				case 31:
					if (keyState[frameCounter3] < 0) {
						cloudOffset += (short) (byteData[cloudOffset + 1] & 0xFF
								| byteData[cloudOffset + 2] << 8);
					} else {
						cloudOffset += 3;
					}
					frameCounter3--;
					continue;
				case 32:
					if (keyState[frameCounter3] <= 0) {
						cloudOffset += (short) (byteData[cloudOffset + 1] & 0xFF
								| byteData[cloudOffset + 2] << 8);
					} else {
						cloudOffset += 3;
					}
					frameCounter3--;
					continue;
				case 33:
					// jump table: count byte followed by 16-bit relative offsets
					int bound = byteData[cloudOffset + 1] & 0xFF;
					int index = keyState[frameCounter3];
					if (index < 0 || index >= bound) {
						// Out of range, execution skips the count byte and the whole table: with
						// bound 3 the next instruction is 8 bytes on.
						cloudOffset += 2 + (bound << 1);
					} else {
						// Shift binds looser than addition, so entry i sits at pc + 2 + 2*i. Its
						// offset is relative to this opcode, like the other branches.
						int offset = cloudOffset + (1 + index << 1);
						cloudOffset += (short) (byteData[offset] & 0xFF | byteData[offset + 1] << 8);
					}
					frameCounter3--;
					continue;
				case 34:
					keyState[frameCounter3 + 1] = (short) keyState[fp];
					frameCounter3++;
					cloudOffset++;
					continue;
				case 35:
					index = byteData[cloudOffset + 1] & 0xFF | byteData[cloudOffset + 2] << 8;
					keyState[frameCounter3 + 1] = (short) charBuffer[index & 0xFFFF];
					frameCounter3++;
					cloudOffset += 3;
					continue;
				case 36:
					index = byteData[cloudOffset + 1] & 0xFF | byteData[cloudOffset + 2] << 8;
					charBuffer[index & 0xFFFF] = (char) keyState[frameCounter3--];
					cloudOffset += 3;
					continue;
				case 37:
					byte small = byteData[cloudOffset + 1];
					if (small >= 0) {
						// Immediate 0 encodes +1 and -1 encodes -1, so nonnegative bytes add 1 to
						// 128 and negative ones add -128 to -1. An increment of zero cannot be
						// encoded.
						keyState[frameCounter3] = keyState[frameCounter3] + small + 1;
					} else {
						keyState[frameCounter3] = keyState[frameCounter3] + small;
					}
					cloudOffset += 2;
					continue;
				case 38:
					small = byteData[cloudOffset + 3];
					if (small >= 0) {
						charBuffer[byteData[cloudOffset + 1] & 0xFF | byteData[cloudOffset + 2] << 8] += small + 1;
					} else {
						charBuffer[byteData[cloudOffset + 1] & 0xFF | byteData[cloudOffset + 2] << 8] += small;
					}
					cloudOffset += 4;
					continue;
				case 39:
					small = byteData[cloudOffset + 2];
					if (small >= 0) {
						keyState[fp + byteData[cloudOffset + 1]] += small + 1;
					} else {
						keyState[fp + byteData[cloudOffset + 1]] += small;
					}
					cloudOffset += 3;
					continue;
				case 40:
					keyState[frameCounter3] = (short) charBuffer[keyState[fp] + keyState[frameCounter3]];
					cloudOffset++;
					continue;
				case 41:
					// The index is taken as unsigned 16-bit before the base from slot fp is added;
					// the value is below it, and both are popped.
					charBuffer[keyState[fp] + (char) keyState[frameCounter3]] = (char) keyState[frameCounter3 - 1];
					frameCounter3 -= 2;
					cloudOffset++;
					continue;
				case 42:
					target = (byteData[cloudOffset + 1] & 0xFF | byteData[cloudOffset + 2] << 8) & 0xFFFF;
					// Direct calls reserve no locals, and with zero flags they pop no arguments on
					// return.
					enterFrame(target, 0, cloudOffset + 3, 0);
					continue;
				case 43:
					target = keyState[frameCounter3--];
					enterFrame(target, 0, cloudOffset + 1, 0);
					continue;
				case 44:
					// Grows the stack by a signed byte count and moves the floor so checkStack
					// accepts the new depth.
					frameCounter3 += byteData[cloudOffset + 1];
					frames[frameDepth + 4] = frameCounter3;
					cloudOffset += 2;
					continue;
				case 45:
					frameCounter3 -= byteData[cloudOffset + 1];
					frames[frameDepth + 4] = frameCounter3;
					cloudOffset += 2;
					continue;
				case 46:
					// Drops n slots but copies the old top value into the new top slot.
					int tempData2 = keyState[frameCounter3];
					frameCounter3 -= byteData[cloudOffset + 1];
					frames[frameDepth + 4] = frameCounter3;
					keyState[frameCounter3] = tempData2;
					cloudOffset += 2;
					continue;
				case 47:
					// The char cast makes this push 0 to 65535 unsigned, unlike opcode 15.
					keyState[frameCounter3 + 1] = (char) (byteData[cloudOffset + 1] & 0xFF
							| byteData[cloudOffset + 2] << 8);
					frameCounter3++;
					cloudOffset += 3;
					continue;
				}
				// remaining opcodes: small constants, two-byte constants and inline actions
				int tempData = byteData[cloudOffset];
				// Bytes -128 to -97 push -16 to 15: byte -128 pushes -16 and byte -97 pushes 15.
				if (tempData < -96) {
					keyState[frameCounter3 + 1] = (short) (tempData + 112);
					frameCounter3++;
					cloudOffset++;
					continue;
				}
				if (tempData < 0) {
					// Bytes -96 to -1 read one more byte and push 16 to 24591. Lead byte -1
					// followed by 0 pushes 16; lead byte -96 followed by 255 pushes 95*256+255+16
					// = 24591.
					keyState[frameCounter3 + 1] = (short) ((-tempData - 1 << 8 | byteData[cloudOffset + 1] & 0xFF) + 16);
					frameCounter3++;
					cloudOffset += 2;
					continue;
				}
				// Remaining bytes 48 to 127 are inline actions numbered downward: byte 127 is
				// action 0, byte 66 is action 61.
				if (dispatchAction(127 - tempData)) {
					checkStack();
					cloudOffset++;
					return frameTick;
				}
				checkStack();
				cloudOffset++;
			}
		}

		catch (Exception exception) {
			int frameDepth0 = frameDepth;
			int cloudOffset0 = cloudOffset;
			// Word 2 holds the start of a table of (code offset, name address) pairs, used here
			// only to print the trace.
			char symbolStart = charBuffer[2];
			exception.printStackTrace();

			System.out.println("Exception: " + exception.toString() + " (pc=" + cloudOffset0 + ",fp=" + frameDepth0
					+ ",lp=" + fp + ")");

			while (frameDepth0 >= 0) {
				int bestGap = 65535;
				char symbolOffset = 0;

				for (int i = symbolStart; i + 1 < charBuffer.length; i += 2) {
					// Picks the symbol with the nearest code offset at or below the failing pc;
					// bestGap is printed as the bci distance.
					if (charBuffer[i] <= cloudOffset0 && cloudOffset0 - charBuffer[i] < bestGap) {
						bestGap = cloudOffset0 - charBuffer[i];
						symbolOffset = (char) (charBuffer[i + 1]);
					}
				}

				if (symbolOffset != 0 && symbolOffset + charBuffer[symbolOffset] < charBuffer.length) {
					char symbolLen = (char) charBuffer[symbolOffset];
					// Names are length-prefixed, and a trailing character 64 ('@') is left out of
					// the printed name.
					String symbolName = new String(charBuffer, symbolOffset + 1, symbolLen
							+ ((char) charBuffer[symbolOffset + symbolLen] == 64 ? -1 : 0));
					System.out.println("   at " + symbolName + " (bci+" + bestGap + ")");
				}

				// After printing a frame, its saved return pc becomes the location reported for
				// the caller. Depth 0 has no saved return.
				if (frameDepth0 > 0)
					cloudOffset0 = frames[frameDepth0];
				frameDepth0 -= 5;
			}

			// A script error stops the run loop instead of propagating.
			running = false;
			return 0;
		}
	}

	/**
	 * Ensure that we have not gone outside of the current frame.
	 */
	private void checkStack() throws Exception {
		// The floor is the stack pointer recorded when the frame was entered or resized. Dropping
		// below it means the caller's values were consumed.
		if (frameCounter3 < frames[frameDepth + 4]) {
			throw new Exception("corrupt stack detected! (" + frameCounter3 + " : " + frames[frameDepth + 4] + ")");
		}
	}

	/**
	 * utility function to push to the virtual stack.
	 */
	private void push(int val) {
		keyState[++frameCounter3] = val;
	}

	/**
	 * utility function to pop a value from the virtual stack.
	 */
	private int pop() {
		return keyState[frameCounter3--];
	}

	/**
	 * utility function to enter a new frame.
	 */
	private void enterFrame(int offset, int size, int returnOffset, int retValInfo) {
		// Each frame takes five ints: return pc, saved fp, flags, value handed back to execute,
		// and stack floor. The 80-int array holds 16 frames.
		frameDepth += 5;

		frames[frameDepth] = returnOffset;
		frames[frameDepth + 1] = fp;
		frames[frameDepth + 3] = retValInfo;
		cloudOffset = offset;
		// fp is the top at call time, so slot fp holds the last pushed argument and reserved slots
		// sit above it.
		fp = frameCounter3; 

		if (size != 0) {
			// charBuffer[size+2] is the count of reserved slots. charBuffer[size+1] holds the
			// flags: the low byte is the argument count popped on return, and bit 0x100 marks a
			// return value.
			frameCounter3 += charBuffer[size + 2];
			frames[frameDepth + 2] = charBuffer[size + 1];
		} else {
			frames[frameDepth + 2] = 0;
		}

		frames[frameDepth + 4] = frameCounter3;
	}

	/**
	 * utility function to leave a frame.
	 */
	private int leaveFrame() {
		boolean hasRet;
		int retVal;

		if ((frames[frameDepth + 2] & 0x100) != 0) {
			hasRet = true;
			retVal = keyState[frameCounter3];
		} else {
			hasRet = false;
			retVal = 0;
		}

		// Drops the locals and pops as many arguments as the low flag byte says. With fp 20 and 2
		// arguments the top becomes 18, and any return value is pushed at 19.
		frameCounter3 = fp - (frames[frameDepth + 2] & 0xFF);

		fp = frames[frameDepth + 1];
		cloudOffset = frames[frameDepth];

		frameDepth -= 5;

		if (hasRet) {
			keyState[++frameCounter3] = retVal;
		}

		// frameDepth has already dropped by 5, so +8 reads slot 3 of the frame just left.
		return frames[frameDepth + 8];
	}

	/**
	 * utility function to store the value of a variable.
	 */
	private final void storeVar(int index, int value) {
		// Variables are addressed from the base in config[0], which action 5 sets, and hold only
		// 16 bits.
		charBuffer[config[0] + index] = (char) value;
	}

	/**
	 * utility function to load the value of a variable.
	 */
	private final int loadVar(int index) {
		return charBuffer[config[0] + index];
	}

	/**
	 * utility function to test the value of a bit in memory.
	 */
	private boolean testBit(int offset, int bit) {
		// 16 flag bits per word: bit 37 is bit 5 of the word at offset+2.
		if ((charBuffer[offset + (bit >> 4)] & (1 << (bit & 15))) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * dispatches the actions specified by the code.
	 */
	private final boolean dispatchAction(int code) {
		switch (code) {

			case 4 -> {
				int index = pop();
				push((short) (testBit(((char) loadVar(2)), index) ? 1 : 0));
			}

			case 3 -> {
				// The bit index is on top and the value below it; any nonzero value sets the bit.
				int index = pop();
				int value = pop();
				int offset = (char) loadVar(2);
				int i = index >> 4;
				int j = index & 0xF;
				if (value != 0) {
					charBuffer[offset + i] |= 1 << j;
				} else {
					charBuffer[offset + i] &= ~(1 << j);
				}
			}

			case 45 -> {
				markFinished();
				return true;
			}

			case 11 ->
				push(nextRandomByte());

			case 33 -> {
				stopMusic();
				loadFrame(80);
				loadImages(1);
				dataLoaded = false;
				pushState(19);
				frameCounter = 0;
				selectedIndex = 0;
				indexS = 13;
				// bufferX holds four ints per entry, selected by config[27].
				cursorX2 = bufferX[config[27] << 2];
				cursorY2 = bufferX[(config[27] << 2) + 1];
				indexS = -1;
				return true;
			}

			case 59 -> {
				int index = pop();
				loadImages(index);
			}

			case 60 -> {
				int index = pop();
				releaseImages(index);
			}

			case 39 -> {
				int value = pop();
				config[34] = (char) value;
			}

			case 53 -> {
				loadBackground(pop());
			}
			case 50 -> {
				pushState(21);
				fallTimer = 320;
				return true;
			}

			case 6 -> {
				int val = pop();
				// This one value prints the interpreter registers instead of itself.
				if (val == 12191) {
					System.out.println(fp + " "
							+ frameDepth + " "
							+ cloudOffset + " "
							+ frameCounter3);
				} else {
					System.out.println(val);
				}
			}
			case 10 -> {
				int index = pop();
				int value = pop();
				config[index] += (short) value;
			}

			case 8 -> {
				int index = pop();
				push(config[index]);
			}

			case 7 -> {
				// Both values are cast to short, so the index can be negative and the value is
				// stored sign-extended.
				short index = (short) pop();
				short value = (short) pop();
				config[index] = value;
			}

			case 22 -> {
				int count = pop();
				removeObject(count);
			}

			case 28 -> {
				int objId = pop();
				int animId = pop();
				int targetFrame = pop();
				setObjectAnimation(objId, animId, targetFrame);
			}

			case 1 -> {
				int target = pop();
				config[19] = target;
				// cellSizes has four entries, so the popped target must be 0 to 3.
				config[1] = cellSizes[target];
				storeVar(1, 0);

				pushState(8);
				return true;
			}

			// Java evaluates arguments left to right, so the first parameter receives the top of
			// the stack. Scripts push arguments in reverse, and this holds for every multi-pop
			// call here.
			case 35 ->
				addScaledFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());

			case 47 ->
				addRenderedFrame(pop(), pop(), pop(), pop(), pop(), pop(), pop());

			case 49 ->
				addSimpleObject(pop(), pop(), pop(), pop(), pop(), pop());

			case 43 ->
				setObjectPosition(pop(), pop(), pop(), pop());

			case 44 ->
				createObjectBuffer(pop(), pop(), pop(), pop());

			case 17 -> {
				int idx = pop();
				config[12] = idx;
			}

			case 46 -> {
				loadImages(4);
				dataLoaded = false;
				pushState(20);
				idleTicks = 0;
				selectedIndex = 0;
				return true;
			}

			case 48 ->
				setObjectMoving(pop(), pop(), pop(), pop());

			case 56 ->
				persistScene();

			case 14 -> {
				int windowSize = pop();
				loadRecordStore(windowSize);
			}

			case 31 -> {
				int a = pop();
				int b = pop();
				int c = pop();
				panView(a, b, c);
			}

			case 23 -> {
				int fromIndex = pop();
				releaseFrom(fromIndex);
			}

			case 52 -> {
				drawSettingsMenu(pop(), true);
			}

			case 26 -> {
				config[20] = pop();
				config[21] = pop();
				config[22] = pop();
				config[23] = pop();
			}

			case 9 -> {
				dataLoaded = false;
				pushState(10);
				selectedIndex = 0;
				dialogIndex = 0;
				return true;
			}

			case 25 ->
				addFramedObject(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());

			case 18 -> {
				loadState = 0;
			}

			case 29 -> {
				int type = pop();
				scrollBack(type);
			}

			case 40 -> {
				int trackNum = pop();
				int loop = pop();
				playMusic(trackNum, loop);
			}

			case 41 -> {
				lastCard = pop();
				state = 17;
				return true;
			}

			case 51 -> {
				int packed = pop();
				int type = pop();
				int xpos = pop();
				int ypos = pop();
				shiftGroup(packed, type, xpos, ypos);
			}

			case 15 -> {
				flagH = true;
				config[3] = (char) pop();
				config[4] = 0;
				config[5] = (short) charBuffer[config[3]];
				config[4]++;
				config[7] = -1;
				config[6] = -1;
				pushState(9);
				return true;
			}

			case 16 -> {
				loadImages(3);
				charIndex = 0;
				attackTimer = 0;
				bounceOffset = 0;
				elapsed = 0;
				dialogMode = 0;
				playerHp = config[43];
				enemyHp = config[44];
				cooldownA = 30;
				blinkX = 97 - 2;
				cooldownC = 100;
				blinkY = 120;
				flagB = false;
				flagA = false;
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
				pending = 0;
				return true;
			}

			case 21 ->
				addButtonSprite(pop(), pop(), pop(), pop(), pop(), pop(), pop());

			case 20 ->
				addTiledObject(pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop(), pop());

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
				config[19] = pop();
				config[1] = cellSizes[config[19]] + 1;
				pushState(7);
				return true;
			}

			case 5 ->
				config[0] = (char) pop();

			case 12 -> {
				closeScene();
				openScene();
				return true;
			}

			case 13 ->
				saveRecordStore(pop());

			case 19 ->
				addSpriteObject(pop(), pop(), pop(), pop(), pop(), pop());

			case 24 ->
				addAnimatedObject(pop(), pop(), pop(), pop(), pop(), pop(), pop());

			case 27 ->
				config[24] = pop();

			case 30 ->
				moveView(pop(), pop());

			case 32 ->
				setCursor(pop(), pop());

			case 36 -> {
				pushState(14);
				selectedIndex = 0;
			}

			case 37 -> {
				pushState(6);
				menuCursor = 0;
			}

			case 38 -> {
				pushState(5);
				menuCursor = 0;
			}

			case 42 -> {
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
				addLayeredObject(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
			}

			case 54 ->
				releaseBackground(pop());

			case 55 ->
				loadFrame(pop());

			case 57 ->
				loadFrameBlock(pop(), pop());

			case 58 ->
				releaseFrameBlock(pop(), pop());

			case 61 -> {
				pop();
				stopMusic();
			}

			default -> {
			}
		}

		return false;
	}

	/**
	 * Release sprites from the given index.
	 */
	private void releaseFrom(int fromIndex) {
		// An index at or past the count releases nothing.
		if (fromIndex >= spriteCount) {
			return;
		}
		for (int i = fromIndex; i < spriteCount; i++) {
			objectPixels[i] = null;
			actorPath[i] = null;
			actorBlocked[i] = null;
			spriteImages[i] = null;
		}
		spriteCount = fromIndex;
		config[25] = spriteCount;

		for (int i = 0; i < 16; i++) {
			// enemySlots[i][2] is compared with sprite indices; a slot tied to a released sprite
			// drops its frame block and is cleared.
			if (enemySlots[i][2] >= fromIndex) {
				releaseFrameBlock(i, gridB[i][0]);
				enemySlots[i][1] = 0;
			}
		}
		System.gc();
	}

	private void pushState(int newState) {
		// scores serves as a ten-deep stack of earlier states; an eleventh nested push overflows
		// it.
		scores[menuIndex] = state;
		state = newState;
		menuIndex++;
	}

	private void popState() {
		menuIndex--;
		state = scores[menuIndex];
		if (state == 3) {
			dirty = true;
		}
	}

	private void resetState() {
		// Clears the history without changing the current state.
		menuIndex = 0;
	}
}
