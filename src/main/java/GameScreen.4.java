import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private int[] frameImages = new int[80];
    private int fp;
    private int frameDepth;
    private int frameStep;
    private int[] config = new int[68];
    private final int[] speedSteps = {50, 100, 150, 200};
    private int delayCounter;
    public static final int[] STEP_TABLE;
    private final Font font = Font.getFont(32, 0, 8);
    private final int fontHeight = font.getHeight();
    private final int charWidth = font.charWidth('\u53e3');
    private Graphics graphics;
    private final int[] palette = {10526880, 5855568, 8423800, 16777215, 15854818};
    public String titleText;
    public int lineCount;
    public int frameCounter2;
    public int scrollPos;
    public long startTime;
    private int selectedIndex;
    private byte[][] tileData;
    /**
     * Read in groups of four per block: first slot of the single entries, their count, first slot
     * of the shared range, and its size.
     */
    private final int[] boardX;
    private final int[] boardY;
    private Image[][] images;
    private final int[] imageCounts;
    private final String[] imagePaths;
    private final int boxHeight;
    private final int charsPerLine;
    private final int[] hp;
    private final int maxHp;
    private final int[] attackTable;
    private final int[] barColors;
    private int attackTimer;
    private int bounceOffset;
    private long elapsed;
    private int playerHp;
    private int enemyHp;
    private final int[] cardIds;
    private int[] deck;
    private int dialogMode;
    private int cooldownA;
    private int blinkX;
    private int cooldownC;
    private int blinkY;
    private int[] answerSequence;
    private int charIndex;
    private int pending;
    private boolean flagA;
    private boolean flagB;
    private int countA;
    private int countB;
    private int countC;
    private int[] lineCounts;
    private char[][] lineChars;
    private int[] holdCounts;
    private int dialogIndex;
    private final int[] attackDamage;
    private boolean dirty;
    public char[][] charRows;
    private boolean curtainActive;
    private boolean curtainPulse;
    private int curtainStep;
    private int curtainWidth;
    private int curtainOffset;
    private int indexP;
    public int cursorDepth;
    public int actionKey;
    public int cursorX3;

    // Each entry in a resource starts with a width and a height byte; both are kept in the last two bytes of the array.
    private void loadFrameBlock(int index, int sub) {
        try {
            // Skips loading only if both the requested entry and the first slot of the shared
            // range are present. releaseFrameBlock clears both together.
            if (tileData[boardX[index << 2] + sub] != null && tileData[boardX[(index << 2) + 2]] != null) {
                return;
            }
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/g").append(boardY[index]).toString());
            for (int skipIdx = 0; skipIdx < sub; ++skipIdx) {
                // Skips one entry by reading its width and height bytes and skipping width*height
                // pixel bytes. The two read() calls run left to right.
                resourceAsStream.skip((resourceAsStream.read() & 0xFF) * (resourceAsStream.read() & 0xFF));
            }
            final int slot = boardX[index << 2] + sub;
            final int width = resourceAsStream.read() & 0xFF;
            final int height = resourceAsStream.read() & 0xFF;
            tileData[slot] = new byte[width * height + 2];
            resourceAsStream.read(tileData[slot], 0, tileData[slot].length - 2);
            tileData[slot][tileData[slot].length - 2] = (byte) (width & 0xFF);
            tileData[slot][tileData[slot].length - 1] = (byte) (height & 0xFF);
            // Moves past the rest of the single entries so the stream sits at the shared range,
            // which follows them.
            for (int m = 0; m < boardX[(index << 2) + 1] - 1 - sub; ++m) {
                resourceAsStream.skip((resourceAsStream.read() & 0xFF) * (resourceAsStream.read() & 0xFF));
            }
            for (int slot2 = boardX[(index << 2) + 2]; slot2 < boardX[(index << 2) + 2] + boardX[(index << 2) + 3]; ++slot2) {
                final int fw = resourceAsStream.read() & 0xFF;
                final int fh = resourceAsStream.read() & 0xFF;
                tileData[slot2] = new byte[fw * fh + 2];
                resourceAsStream.read(tileData[slot2], 0, tileData[slot2].length - 2);
                tileData[slot2][tileData[slot2].length - 2] = (byte) (fw & 0xFF);
                tileData[slot2][tileData[slot2].length - 1] = (byte) (fh & 0xFF);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
            final Exception err = ex;
            ex.printStackTrace();
        }
    }

    private void loadFrame(final int index) {
        try {
            // frames below 81 live in "/g13" (starting at 75), the rest in "/g14" (starting at 81)
            final int group = index < 81 ? 13 : 14;
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/g").append(group).toString());
            for (int skipIdx = group == 13 ? 75 : 81; skipIdx < index; ++skipIdx) {
                resourceAsStream.skip((resourceAsStream.read() & 0xFF) * (resourceAsStream.read() & 0xFF));
            }
            final int width = resourceAsStream.read() & 0xFF;
            final int height = resourceAsStream.read() & 0xFF;
            tileData[index] = new byte[width * height + 2];
            resourceAsStream.read(tileData[index], 0, tileData[index].length - 2);
            tileData[index][tileData[index].length - 2] = (byte) (width & 0xFF);
            tileData[index][tileData[index].length - 1] = (byte) (height & 0xFF);
            resourceAsStream.close();
        } catch (Exception ex) {
            final Exception err = ex;
            ex.printStackTrace();
        }
    }

    private void loadBackground(final int index) {
        // A negative index loads nothing but still sets the progress to 100, and releaseFrame
        // ignores it the same way.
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
            resourceAsStream.skip((index - 87) % 5 * 46802);
            this.showLoadingProgress(60);
            final int width = resourceAsStream.read() & 0xFF;
            final int height = resourceAsStream.read() & 0xFF;
            this.showLoadingProgress(80);
            this.tileData[index] = new byte[width * height + 2];
            resourceAsStream.read(this.tileData[index], 0, this.tileData[index].length - 2);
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
            this.images[index] = new Image[this.imageCounts[index]];
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.imagePaths[index]);
            byte[] b = (byte[]) null;
            for (int n = 0; n < this.imageCounts[index]; ++n) {
                final short size = this.readShort(resourceAsStream);
                // One buffer serves every image and grows only when a larger one comes.
                // createImage reads only size bytes, so leftover bytes from a larger earlier image
                // are ignored.
                if (b == null || b.length < size) {
                    b = new byte[size];
                }
                resourceAsStream.read(b, 0, size);
                this.images[index][n] = Image.createImage(b, 0, size);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
            final Exception err = ex;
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
        this.tileData[this.boardX[index << 2] + sub] = null;
        // Clears the whole shared range too, so the next loadFrameBlock for this block reads
        // everything again.
        for (int slot = this.boardX[(index << 2) + 2]; slot < this.boardX[(index << 2) + 2] + this.boardX[(index << 2) + 3]; ++slot) {
            this.tileData[slot] = null;
        }
    }

    private void releaseTileFrames() {
        // 75..86 are exactly the frames loadFrame reads: 75..80 from "/g13" and 81..86 from
        // "/g14".
        for (int i = 75; i < 87; ++i) {
            this.tileData[i] = null;
        }
        System.gc();
    }

    private void drawMenu(final boolean showList) {
        this.drawFramedPanel(18, 30, 200, 130);
        if (showList) {
            int start = 0;
            if (this.selectedIndex >= 8) {
                // Rounds the first visible entry down to an even number, so even entries stay in
                // the left column and odd ones in the right. Example: 13 entries, selectedIndex 10
                // gives min(6, 4) = 4, and the selection lands in the fourth visual row.
                start = Math.min(this.config[10] - 8 + 1 >> 1 << 1, this.selectedIndex - 7 + 1 >> 1 << 1);
            }
            for (int row = 0; row < Math.min(8, this.config[10] - start); ++row) {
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
            // Uses selectedIndex parity for the column. That works because start is always even.
            this.graphics.drawRect(((this.selectedIndex & 0x1) == 0x0) ? 50 : 96, 45 + (this.selectedIndex - start >> 1) * this.boxHeight, this.charWidth * this.lineCounts[this.selectedIndex], this.boxHeight - 1);
            this.drawWobbleArrow(((this.selectedIndex & 0x1) == 0x0) ? 40 : 86, 45 + (this.selectedIndex - start >> 1) * this.boxHeight);
            for (int row = 0; row < Math.min(8, this.config[10] - start); ++row) {
                if ((row & 0x1) == 0x0) {
                    this.graphics.setColor(15854818);
                    // Draws a light copy 1 px down-right first, then the text over it, as a
                    // shadow.
                    this.graphics.drawChars(this.lineChars[row + start], 0, this.lineCounts[row + start], 51, 46 + (row >> 1) * this.boxHeight, 0);
                    this.graphics.setColor(4604735);
                    this.graphics.drawChars(this.lineChars[row + start], 0, this.lineCounts[row + start], 50, 45 + (row >> 1) * this.boxHeight, 0);
                } else {
                    this.graphics.setColor(15854818);
                    this.graphics.drawChars(this.lineChars[row + start], 0, this.lineCounts[row + start], 97, 46 + (row >> 1) * this.boxHeight, 0);
                    this.graphics.setColor(4604735);
                    this.graphics.drawChars(this.lineChars[row + start], 0, this.lineCounts[row + start], 96, 45 + (row >> 1) * this.boxHeight, 0);
                }
            }
            if (start > 0) {
                this.drawSpriteRegion(this.images[2][9], 20, 34 + 2 * ((int) this.startTime & 0x1), 2);
            }
            if (start + 8 < this.config[10]) {
                this.graphics.drawImage(this.images[2][9], 130, 110 - 2 * ((int) this.startTime & 0x1), 0);
            }
        } else {
            // config[11] is how many text lines one entry takes; the box holds four lines, so 2
            // gives two visible entries. It must be 1 to 4, because zero throws
            // ArithmeticException.
            final int visible = 4 / this.config[11];
            int start = 0;
            if (this.selectedIndex >= visible) {
                start = Math.min(this.config[10] - visible, this.selectedIndex - (visible - 1));
            }
            this.graphics.drawImage(this.images[2][9], 35 - 2 * ((int) this.startTime & 0x1), 45 + (this.selectedIndex - start) * this.boxHeight * this.config[11], 0);
            this.graphics.setColor(16777215);
            for (int row = 0; row < Math.min(visible, this.config[10] - start); ++row) {
                for (int col = 0; col < this.config[11]; ++col) {
                    this.graphics.setColor(15854818);
                    // Each entry is paged: page holdCounts[...] covers config[11] lines of
                    // charsPerLine chars each. Example: charsPerLine 10, config[11] 2, holdCounts
                    // 1, col 0 starts at char 20.
                    this.graphics.drawChars(this.lineChars[row + start], this.charsPerLine * col + this.holdCounts[row + start] * this.charsPerLine * this.config[11], Math.min(this.charsPerLine, this.lineCounts[row + start] - this.charsPerLine * col - this.holdCounts[row + start] * this.charsPerLine * this.config[11]), 51, 46 + (row * this.config[11] + col) * this.boxHeight, 0);
                    this.graphics.setColor(4604735);
                    this.graphics.drawChars(this.lineChars[row + start], this.charsPerLine * col + this.holdCounts[row + start] * this.charsPerLine * this.config[11], Math.min(this.charsPerLine, this.lineCounts[row + start] - this.charsPerLine * col - this.holdCounts[row + start] * this.charsPerLine * this.config[11]), 50, 45 + (row * this.config[11] + col) * this.boxHeight, 0);
                    // Stops after the line that holds the rest of the text, so no empty or
                    // negative-length line is drawn.
                    if (this.charsPerLine >= this.lineCounts[row + start] - this.charsPerLine * col - this.holdCounts[row + start] * this.charsPerLine * this.config[11]) {
                        break;
                    }
                }
                if (this.selectedIndex == row) {
                    if (this.lineCounts[row + start] > (this.holdCounts[row + start] + 1) * this.charsPerLine * this.config[11]) {
                        this.drawSpriteRegion(this.images[2][9], 167, 45 + row * this.config[11] * this.boxHeight + 3, 0);
                    }
                    if (this.holdCounts[row + start] > 0) {
                        this.drawSpriteRegion(this.images[2][9], 160, 45 + row * this.config[11] * this.boxHeight + 3, 1);
                    }
                }
            }
            if (this.config[13] != 3) {
                // remaining time, drawn as a bar running around four border segments
                int hpLeft = this.maxHp - this.delayCounter * this.maxHp / this.speedSteps[this.config[13]];
                this.graphics.setColor(16576643);
                for (int border = 0; border < 4; ++border) {
                    this.graphics.drawRect(this.attackTable[border << 2], this.attackTable[(border << 2) + 1], this.attackTable[(border << 2) + 2], this.attackTable[(border << 2) + 3]);
                }
                int filled = -1;
                // attackTable holds four rectangles as x, y, w, h, and hp[slot] is each segment's
                // length. Segments are used up in order 0..3. The first one that can't be fully
                // covered becomes `filled` and, with every later one, is drawn empty.
                for (int slot = 0; slot < 4; ++slot) {
                    if (filled != -1 || hpLeft <= this.hp[slot]) {
                        this.graphics.setColor(5526342);
                        if (filled == -1) {
                            filled = slot;
                        }
                    } else {
                        this.graphics.setColor(7411481);
                        hpLeft -= this.hp[slot];
                    }
                    this.graphics.fillRect(this.attackTable[slot << 2] + 1, this.attackTable[(slot << 2) + 1] + 1, this.attackTable[(slot << 2) + 2] - 1, this.attackTable[(slot << 2) + 3] - 1);
                }
                this.graphics.setColor(7411481);
                int barSeg = (hpLeft > 4) ? 4 : hpLeft;
                // The partial segment grows in its own direction: 0 up from the bottom, 1 right
                // from the left, 2 down from the top, 3 left from the right. A tip of at most 4 px
                // at the growing end cycles barColors every tick. When every segment is full,
                // filled stays -1 and nothing partial is drawn.
                switch (filled) {
                    case 0:
                        this.graphics.fillRect(this.attackTable[filled << 2] + 1, this.attackTable[(filled << 2) + 1] + this.attackTable[(filled << 2) + 3] - hpLeft, this.attackTable[(filled << 2) + 2] - 1, hpLeft);
                        this.graphics.setColor(this.barColors[(int) this.startTime & 0x3]);
                        this.graphics.fillRect(this.attackTable[filled << 2] + 1, this.attackTable[(filled << 2) + 1] + this.attackTable[(filled << 2) + 3] - hpLeft, this.attackTable[(filled << 2) + 2] - 1, barSeg);
                        break;
                    case 1:
                        this.graphics.fillRect(this.attackTable[filled << 2] + 1, this.attackTable[(filled << 2) + 1] + 1, hpLeft, this.attackTable[(filled << 2) + 3] - 1);
                        this.graphics.setColor(this.barColors[(int) this.startTime & 0x3]);
                        this.graphics.fillRect(this.attackTable[filled << 2] + 1 + hpLeft - barSeg, this.attackTable[(filled << 2) + 1] + 1, barSeg, this.attackTable[(filled << 2) + 3] - 1);
                        break;
                    case 2:
                        this.graphics.fillRect(this.attackTable[filled << 2] + 1, this.attackTable[(filled << 2) + 1] + 1, this.attackTable[(filled << 2) + 2] - 1, hpLeft);
                        this.graphics.setColor(this.barColors[(int) this.startTime & 0x3]);
                        this.graphics.fillRect(this.attackTable[filled << 2] + 1, this.attackTable[(filled << 2) + 1] + 1 + hpLeft - barSeg, this.attackTable[(filled << 2) + 2] - 1, barSeg);
                        break;
                    case 3:
                        this.graphics.fillRect(this.attackTable[filled << 2] + this.attackTable[(filled << 2) + 2] - hpLeft, this.attackTable[(filled << 2) + 1] + 1, hpLeft, this.attackTable[(filled << 2) + 3] - 1);
                        this.graphics.setColor(this.barColors[(int) this.startTime & 0x3]);
                        this.graphics.fillRect(this.attackTable[filled << 2] + this.attackTable[(filled << 2) + 2] - hpLeft, this.attackTable[(filled << 2) + 1] + 1, barSeg, this.attackTable[(filled << 2) + 3] - 1);
                        break;
                    default:
                        break;
                }
            }
            if (start > 0) {
                this.drawSpriteRegion(this.images[2][9], 190, 45 + 2 * ((int) this.startTime & 0x1), 6);
            }
            if (start + visible < this.config[10]) {
                this.drawSpriteRegion(this.images[2][9], 190, 130 - 2 * ((int) this.startTime & 0x1), 4);
            }
            if (this.dialogIndex < 5) {
                // The stripes run past the panel's right edge, so the clip keeps them inside. They
                // shrink from 5 px to nothing as dialogIndex reaches 5.
                this.graphics.setClip(18, 30, 200, 130);
                this.graphics.setColor(13024883);
                for (int row2 = 18; row2 < 267; row2 += 5) {
                    this.graphics.fillRect(row2, 30, 5 - this.dialogIndex, 130);
                }
            }
        }
        // Restores the full 240x320 clip that later drawing expects.
        this.graphics.setClip(0, 0, 240, 320);
    }

    private void updateSequenceGame() {
        // Returns before `dirty` and the tick counters are touched, so the minigame does not
        // advance this frame.
        if (this.actionKey == -6) {
            this.pushState(4);
            return;
        }
        this.dirty = true;
        switch (this.dialogMode) {
            case 0:
                if (this.bounceOffset < 20) {
                    // Over ticks 0..19 cooldownA moves from -160 to 30 and cooldownC from 290 to
                    // 100. The curtain code sets the same end values.
                    this.cooldownA = 30 - (19 - this.bounceOffset) * 10;
                    this.cooldownC = 100 + (19 - this.bounceOffset) * 10;
                }
                if (this.bounceOffset == 30) {
                    this.dialogMode = 1;
                    // Set to 0 because the increment at the end of this method makes it 1, the
                    // tick on which mode 1 does its setup.
                    this.bounceOffset = 0;
                }
                // bounceOffset & 0xF gives a 16-tick cycle: 8 ticks one way, then 8 back, with
                // blinkX and blinkY moving in opposite directions.
                if ((this.bounceOffset & 0xF) < 8) {
                    ++this.blinkX;
                    --this.blinkY;
                    break;
                }
                --this.blinkX;
                ++this.blinkY;
                break;
            case 1:
                if (this.bounceOffset == 1) {
                    for (int slot = 0; slot < 4; ++slot) {
                        // The answers are key codes drawn from the first 9 deck entries, so the
                        // deck must hold at least 9 entries, each a code from 49 to 57.
                        this.answerSequence[slot] = this.deck[this.nextRandomByte() % 9];
                    }
                    this.countB = this.nextRandomByte() % 200;
                    this.countC = this.nextRandomByte() % 155;
                    this.randomizeSlots();
                    this.charIndex = 0;
                    this.blinkX = 95;
                    this.blinkY = 120;
                } else if (this.bounceOffset > 0) {
                    // cardIds[config[18]] is the tick limit per key. A timeout costs one playerHp;
                    // at zero the game ends in mode 3.
                    if (this.attackTimer > this.cardIds[this.config[18]]) {
                        if (--this.playerHp == 0) {
                            this.dialogMode = 3;
                        } else {
                            this.dialogMode = 2;
                        }
                        this.attackTimer = 0;
                        this.bounceOffset = 0;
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
                                if (this.actionKey == this.answerSequence[this.charIndex]) {
                                    if (++this.charIndex >= 4) {
                                        this.pending = 0;
                                        this.dialogMode = 4;
                                    }
                                    // Each correct key restarts the time limit.
                                    this.attackTimer = 0;
                                    break;
                                }
                                // A wrong key sends the player to mode 2 and clears the input, so
                                // the whole sequence is entered again.
                                this.pending = 0;
                                this.dialogMode = 2;
                                this.charIndex = 0;
                                this.attackTimer = 0;
                                this.bounceOffset = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    // Runs even on the tick that reset it, so the next round starts at 1.
                    ++this.attackTimer;
                }
                if ((this.bounceOffset & 0xF) < 8) {
                    ++this.blinkX;
                    --this.blinkY;
                    break;
                }
                --this.blinkX;
                ++this.blinkY;
                break;
            case 2:
                // flagB latches so '0' or key -5 counts only once per mode-2 round. flagA stays
                // set for 10 ticks.
                if (!this.flagB && (this.actionKey == 48 || this.actionKey == -5)) {
                    this.flagB = true;
                    this.flagA = true;
                    this.countA = 0;
                }
                // Mode 2 lasts four times the per-key limit before mode 5.
                if (this.attackTimer >= this.cardIds[this.config[18]] << 2) {
                    this.dialogMode = 5;
                    this.pending = 0;
                }
                ++this.attackTimer;
                if (this.bounceOffset == 1) {
                    this.blinkX = 95;
                    this.blinkY = 120;
                }
                if ((this.bounceOffset & 0xF) < 8) {
                    ++this.blinkX;
                    --this.blinkY;
                } else {
                    --this.blinkX;
                    ++this.blinkY;
                }
                if (this.flagA && ++this.countA >= 10) {
                    this.flagA = false;
                    break;
                }
                break;
            case 3:
                // Fires only on tick 20, so the result is pushed and the state popped once. Image
                // group 3 stays loaded when config[51] is nonzero.
                if (this.bounceOffset == 20) {
                    this.push((this.playerHp == 0) ? 1 : 0);
                    this.popState();
                    this.stopMusic();
                    this.playMusic(this.indexP, -1);
                    if (this.config[51] == 0) {
                        this.releaseImages(3);
                    }
                    break;
                }
                break;
            case 4:
                if (this.pending == 0) {
                    // With config[18] 2 the enemy sometimes sets flagA instead of losing hp.
                    if (this.config[18] == 2 && this.nextRandomByte() < 100) {
                        this.flagA = true;
                    } else {
                        --this.enemyHp;
                    }
                    // config[41] 0 ends the enemy in one hit. A positive value ends the game once
                    // `elapsed` reaches it. A negative value sets no limit.
                    if (this.config[41] == 0) {
                        this.enemyHp = 0;
                    } else if (this.config[41] > 0 && this.elapsed >= this.config[41]) {
                        this.dialogMode = 3;
                        this.bounceOffset = 0;
                    }
                }
                // The hit result shows for 4 ticks before the next mode is chosen.
                if (++this.pending >= 4) {
                    if (this.enemyHp == 0) {
                        this.dialogMode = 3;
                    } else {
                        this.dialogMode = 2;
                        this.attackTimer = 0;
                        this.flagB = false;
                        this.flagA = false;
                    }
                    this.bounceOffset = 0;
                    break;
                }
                break;
            case 5:
                // flagA set on the first mode-5 tick prevents the playerHp loss.
                if (this.pending == 0 && !this.flagA) {
                    --this.playerHp;
                }
                if (++this.pending >= 4) {
                    if (this.playerHp == 0) {
                        this.dialogMode = 3;
                    } else {
                        this.dialogMode = 1;
                        this.flagB = false;
                        this.flagA = false;
                        this.attackTimer = 0;
                        this.charIndex = 0;
                    }
                    this.bounceOffset = 0;
                    break;
                }
                break;
            default:
                break;
        }
        ++this.bounceOffset;
        this.elapsed += 1L;
        if (this.curtainActive) {
            // Width grows 20 per tick until it reaches 145 or more, for example 0 to 160 in 8
            // ticks, and stops growing once curtainStep has started.
            if (this.curtainWidth < 145 && this.curtainStep == 0) {
                this.curtainWidth += 20;
                this.curtainOffset += 20;
                return;
            }
            this.curtainPulse = true;
            ++this.curtainStep;
            // Steps 1..4 shake the offset by one pixel. After step 3 the pulse ends and the
            // cooldowns return to their rest values.
            if (this.curtainStep < 5) {
                if (this.curtainStep % 2 == 0) {
                    --this.curtainOffset;
                } else {
                    ++this.curtainOffset;
                }
            }
            if (this.curtainStep > 3) {
                this.curtainPulse = false;
                this.cooldownA = 30;
                this.cooldownC = 100;
            }
            // Steps 11..29 shrink the width and move the offset. At step 30 everything resets and
            // the curtain turns off.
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
}
