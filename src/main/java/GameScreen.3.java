import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private byte[] byteData;
    private char[] textChars;
    private int[] keyState = new int[128];
    private int[] stateTable = new int[80];
    private int tempCounter;
    private int tempIndex;
    private int tempState;
    private int gameState = 0;
    private int[] vars = new int[68];
    public static final int[] TRANSFORMS;
    private int[] extraValues = new int[10];
    private final Font font = Font.getFont(32, 0, 8);
    /**
     * Instance initializers run in declaration order. font must stay above fontHeight, and
     * fontHeight above menuHeight.
     */
    private final int fontHeight = font.getHeight();
    private Graphics g;
    private final int[] transitionSteps = { 4, 4, 4, 4 };
    private final int[] colorMaybe = { 10526880, 5855568, 8423800, 16777215, 15854818 };
    private final int menuWidth = (menuUnit << 2) + 22;
    private final int menuHeight = fontHeight + 8;

    private final int[] bgColors;

    private int cloudScroll;
    private int groundScroll;
    private int hillScroll;
    private boolean blinkFlag;
    private boolean blinkActive;
    public String strC;
    public String strB;
    public String[] textLines;
    public int textLineCount;
    public int visibleLines;
    public int scrollLine;
    private final String[] strA;
    private final int rowHeight;
    private final int[] animOffset;
    private Random random;
    private boolean running;
    public long frameCount;
    private int selectedIndex;

    private static int[] palette;
    private int loadState;
    private int introStep;
    private Image[][] images;
    private int attackTimer;
    private int isShowBox;
    private int playerHp;
    private int enemyHp;
    private final int[] MAX_HP_MAT;

    private int dialogMode;
    private int[] answerSequence;
    private int charIndex;
    private int countB;
    private int countC;
    private boolean flagD;
    private boolean animationOn;
    private boolean dirty;
    private int indexE;
    public char[][] charBuffer;
    private final int[] BOX_TEXT_Y;
    private final int[] BOX_TEXT_document;
    public int optionValue;
    public int resultValue;
    public int statusValue;
    private final String[] statusMessages;
    private int[][] dataCube;
    private int messageIndex;
    private final int[] lookupTable;

    public final void paint(Graphics g)
    {
        // The draw helpers all use this.g. They are only valid while paint runs.
        this.g = g;
        this.g.setFont(this.font);

        // A failure is printed rather than rethrown, so one bad frame does not stop later paints.
        try
        {
            this.drawFrame();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void drawTransition(int step, int type)
    {
        switch (type)
        {

        case 0:
            {
                g.setClip(0, 0, 240, 195);

                // This reduces to 2 * step. The shift in the next line binds looser than the
                // minus, so offset is (cell - size) / 2. With 4 steps and step 2, each cell is 8
                // pixels and holds a black square of 4 pixels, offset 2. At step 4 the cells fill
                // the whole area.
                int size = 2 * this.transitionSteps[type] * step / this.transitionSteps[type];
                int offset = 2 * this.transitionSteps[type] - size >> 1;

                for (int y = 0; y < 320; y += 2 * this.transitionSteps[type])
                    for (int x = 0; x < 240; x += 2 * this.transitionSteps[type])
                    {
                        g.setColor(0);
                        g.fillRect(x + offset, y + offset, size, size);
                    }

                break;
            }

        case 1:
            {
                int height = 195 * step / this.transitionSteps[type] + 1;
                g.setColor(13421772);
                g.fillRect(0, 0, 240, height);

                for (int x = 0; x < 240; ++x)
                    g.drawLine(x, 0 + height, x, 0 + height + (this.nextRandomByte() >> 4));

                break;
            }

        case 2:
            {
                g.setClip(0, 0, 240, 320);

                int size = 2 * this.transitionSteps[type] * step / this.transitionSteps[type];
                int offset = 2 * this.transitionSteps[type] - size >> 1;

                for (int x = 0; x < 240; x += 2 * this.transitionSteps[type])
                {
                    g.setColor(0);
                    g.fillRect(x + offset, 0, size, 320);
                }

                break;
            }

        case 3:
            {
                g.setClip(0, 0, 240, 320);

                int size = 2 * this.transitionSteps[type] * step / this.transitionSteps[type];
                int offset = 2 * this.transitionSteps[type] - size >> 1;

                for (int y = 0; y < 320; y += 2 * this.transitionSteps[type])
                {
                    g.setColor(0);
                    g.fillRect(0, y + offset, 240, size);
                }

                break;
            }

        default:
            break;
        }

        // The clip is restored for whatever is drawn after the transition.
        g.setClip(0, 0, 240, 320);
    }

    private void drawDigit(int digit, int x, int y)
    {
        g.setClip(x, y, 9, 13);
        // images[3][3] is a strip of 9-pixel cells. The clip shows one cell, and digit 3 shifts
        // the strip 27 pixels left.
        g.drawImage(this.images[3][3], x - digit * 9, y, 0);
        g.setClip(0, 0, 240, 320);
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

        g.drawString(text, x, y, 0);
    }

    private void drawHealthBars()
    {
        g.setColor(15834774);
        // The player bar grows leftward from x 102 and the enemy bar rightward from 137, both at
        // most 88 pixels. For hp 50 of 100 the player bar is 44 wide, starting at x 58. vars[43]
        // and vars[44] must be nonzero.
        g.fillRect(102 - this.playerHp * 88 / this.vars[43], 217, this.playerHp * 88 / this.vars[43], 9);
        g.setColor(9877233);
        g.fillRect(137, 217, this.enemyHp * 88 / this.vars[44], 9);
    }

    private void drawBottomPanel()
    {
        drawFramedPanel(0, 195, 240, 125);
    }

    private void drawFramedPanel(int x, int y, int width, int height)
    {
        g.setColor(15854818);
        g.fillRect(x, y, width, height);
        g.setColor(11845291);
        g.drawLine(x, y + 5, x + width, y + 5);
        g.drawLine(x, y + height - 15, x + width, y + height - 15);

        int pos;

        // top and (mirrored) bottom borders
        for (pos = x; pos <= x + width; pos += 10)
        {
            // The last tile is clipped to the remaining width, so the border never spills past x +
            // width.
            g.setClip(pos, y, pos + 10 > x + width ? x + width - pos : 10, height);
            g.drawImage(this.images[2][1], pos, y, 0);
            // Transform 2 draws the same tile at the panel's bottom edge.
            drawSpriteRegion(this.images[2][1], pos, 1 + y + height - this.images[2][1].getHeight(), 2);
        }

        // left and right borders
        for (pos = y; pos < y + height; pos += 15)
        {
            g.setClip(x, pos, 10, pos + 15 > y + height ? y + height - pos : 15);
            // The offset selects a 10-pixel column of images[2][0]. The side borders use columns
            // 40 to 50 and the last 10 pixels. The corners use columns 0 to 10, 10 to 20, 20 to 30
            // and 30 to 40.
            g.drawImage(this.images[2][0], x - 40, pos, 0);
            g.setClip(x + width - 10, pos, 10, pos + 15 > y + height ? y + height - pos : 15);
            g.drawImage(this.images[2][0], x + width - this.images[2][0].getWidth(), pos, 0);
        }

        g.setClip(x, y + height - 15, 10, 15);
        g.drawImage(this.images[2][0], x, y + height - 15, 0);
        g.setClip(x + width - 10, y + height - 15, 10, 15);
        g.drawImage(this.images[2][0], x + width - 20, y + height - 15, 0);
        g.setClip(x, y - 3, 10, 15);
        g.drawImage(this.images[2][0], x - 20, y - 3, 0);
        g.setClip(x + width - 10, y - 3, 10, 15);
        g.drawImage(this.images[2][0], x + width - 40, y - 3, 0);
        g.setClip(0, 0, 240, 320);
    }

    private void drawDigitAt(int digit, int position)
    {
        // Positions count from the right, 10 pixels each: position 1 is at x 207. With 57, the 7
        // goes at 207, the 5 at 197 and a 0 at 187.
        g.setClip(217 - 10 * position, 290, 9, 13);
        g.drawImage(this.images[3][3], 217 - 10 * position - digit * 9, 290, 0);
        g.setClip(0, 0, 240, 320);
    }

    private void drawSoftKeys()
    {
        g.drawImage(this.images[2][11], 158, 261, 0);
        // The left key image is mirrored through transform 1, then images[2][12] is drawn on top
        // at the same spot.
        drawSpriteRegion(this.images[2][11], 3, 261, 1);
        g.drawImage(this.images[2][12], 3, 261, 0);
    }

    private void drawState(int mode)
    {
        g.setClip(0, 0, 240, 320);

        if ((mode != 2) && (this.vars[35] == 0))
        {
            this.drawBottomPanel();
            this.drawSoftKeys();
        }

        switch (mode)
        {
        case 0:
            this.drawBottomPanel();
            this.drawSoftKeys();
            g.setColor(this.colorMaybe[0]);
            g.drawRect(11, 215, 215, 13);
            g.drawRect(12, 214, 216, 15);
            g.setColor(this.colorMaybe[1]);
            g.drawRect(12, 215, 215, 13);
            g.setColor(this.colorMaybe[2]);
            g.drawLine(12, 215, 228, 215);
            g.setColor(this.colorMaybe[3]);
            g.fillRect(13, 216, 212, 11);
            g.setColor(this.colorMaybe[4]);
            g.fillRect(14, 217, 212, 9);
            this.drawHealthBars();
            g.drawImage(this.images[3][2], 240 - this.images[3][2].getWidth() >> 1, 203, 0);

            if (this.vars[51] == 1)
            {
                g.setClip(175, 290, 12, 12);
                g.drawImage(this.images[3][10], 175, 290, 0);

                g.setClip(216, 290, 12, 12);
                g.drawImage(this.images[3][10], 204, 290, 0);

                this.drawDigitAt(this.vars[52] / 10, 2);
                this.drawDigitAt(this.vars[52] % 10, 1);
                this.drawDigitAt(this.vars[52] / 100, 3);
            }

            if ((this.isShowBox >= 1) && (this.dialogMode == 1))
            {
                int index;

                for (index = this.charIndex; index < 4; ++index)
                    if (index == this.charIndex)
                        switch (this.answerSequence[index] + 1 - 49)
                        {
                        case 1:
                            this.drawNumberPrompt(1, this.BOX_TEXT_Y[0], this.BOX_TEXT_document[0]);

                            break;

                        case 2:
                            this.drawNumberPrompt(2, this.BOX_TEXT_Y[1], this.BOX_TEXT_document[0]);

                            break;

                        case 3:
                            this.drawNumberPrompt(3, this.BOX_TEXT_Y[2], this.BOX_TEXT_document[0]);

                            break;

                        case 4:
                            this.drawNumberPrompt(4, this.BOX_TEXT_Y[0], this.BOX_TEXT_document[1]);

                            break;

                        case 5:
                            this.drawNumberPrompt(5, this.BOX_TEXT_Y[1], this.BOX_TEXT_document[1]);

                            break;

                        case 6:
                            this.drawNumberPrompt(6, this.BOX_TEXT_Y[2], this.BOX_TEXT_document[1]);

                            break;

                        case 7:
                            this.drawNumberPrompt(7, this.BOX_TEXT_Y[0], this.BOX_TEXT_document[2]);

                            break;

                        case 8:
                            this.drawNumberPrompt(8, this.BOX_TEXT_Y[1], this.BOX_TEXT_document[2]);

                            break;

                        case 9:
                            this.drawNumberPrompt(9, this.BOX_TEXT_Y[2], this.BOX_TEXT_document[2]);

                            break;

                        default:
                            break;
                        }
            }

            // The parentheses matter: for a table value of 5 this shows once attackTimer reaches 5
            // * 4 - 10 = 10.
            if ((this.dialogMode == 2) && (this.attackTimer >= (this.MAX_HP_MAT[this.vars[18]] << 2) - 10))
            {
                g.drawImage(this.images[3][6], this.countB, this.countC, 0);
                g.drawImage(this.images[3][11], this.countB + 6, this.countC + 6, 0);
                g.setColor(0);
                g.drawString("\u6309\u6570\u5b570\u8eb2\u907f", 20, 250, 0);
            }

            break;

        case 1:
            if (this.vars[35] == 0)
            {
                g.setClip(0, 0, 240, 320);
                g.setColor(15854818);
                // The menu box sits just above the bottom panel. With a font 16 high, menuHeight
                // is 24 and the top edge is at y 173.
                g.fillRect(0, 195 - this.menuHeight - 1 + 3, this.menuWidth, this.menuHeight);

                for (int column = 0; column < this.menuWidth; column += 20)
                {
                    g.setClip(0, 195 - this.menuHeight - 1 + 3, this.menuWidth, this.menuHeight);
                    g.drawImage(this.images[2][4], column, 195 - this.menuHeight - 1 + 3, 0);
                    this.drawSpriteRegion(this.images[2][4], column, 194, 2);
                }

                for (int row = 0; row < this.menuHeight; row += 5)
                {
                    g.setClip(0, row + 195 - this.menuHeight - 1 + 3, 8, 5);
                    g.drawImage(this.images[2][3], 0, row + 195 - this.menuHeight - 1 + 3, 0);
                    g.setClip(this.menuWidth - 8, row + 195 - this.menuHeight - 1 + 3, 8, 5);
                    g.drawImage(this.images[2][3], this.menuWidth - 16, row + 195 - this.menuHeight - 1 + 3, 0);
                }

                g.setClip(0, 195 - this.menuHeight - 4 + 3, 11, 10);
                g.drawImage(this.images[2][2], 0, 195 - this.menuHeight - 4 + 3, 0);
                g.setClip(this.menuWidth - 11, 195 - this.menuHeight - 4 + 3, 11, 10);
                g.drawImage(this.images[2][2], this.menuWidth - 22, 195 - this.menuHeight - 4 + 3, 0);
                g.setClip(0, 188, 11, 10);
                g.drawImage(this.images[2][2], -22, 188, 0);
                g.setClip(this.menuWidth - 11, 188, 11, 10);
                g.drawImage(this.images[2][2], this.menuWidth - 44, 188, 0);
                g.setClip(0, 0, 240, 320);
            }

            break;

        case 2:
            this.drawBottomPanel();
            this.drawSoftKeys();

            if (this.messageIndex != -1)
            {
                g.setColor(4604735);
                g.drawString(this.statusMessages[this.messageIndex], 10, 205, 0);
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
        // Only fills when indexE is 0 and dirty is set.
        if (this.indexE != 0)
            return;

        if (this.dirty)
        {
            if (this.vars[12] == 0)
                this.g.setColor(0);
            else if (this.vars[12] == 1)
                this.g.setColor(0);
            else
                this.g.setColor(16711680);

            this.g.fillRect(0, 0, 240, 195);
        }
    }

    private void drawGameScene()
    {
        g.setColor(this.bgColors[0]);
        g.fillRect(0, 0, 240, 195);
        g.drawImage(this.images[0][4], 240 - this.images[0][4].getWidth() + this.cloudScroll, 0, 0);
        g.drawImage(this.images[0][3], 0 + this.hillScroll - 122, 20, 0);
        g.drawImage(this.images[0][0], 240 - this.images[0][0].getWidth(), 195 - this.images[0][0].getHeight() + this.groundScroll, 0);

        // This is checked before blinkFlag so that the second frame appears on the paint after the
        // first. Each image shows for exactly one paint.
        if (this.blinkActive)
        {
            g.drawImage(this.images[0][2], 176, 112 + this.groundScroll, 0);
            this.blinkActive = false;
        }

        if (this.blinkFlag)
        {
            g.drawImage(this.images[0][1], 176, 112 + this.groundScroll, 0);
            this.blinkFlag = false;
            this.blinkActive = true;
        }

        g.setColor(this.bgColors[1]);
        g.fillRect(0, 195, 240, 125);
        g.drawImage(this.images[0][7], 7, 16, 0);
        g.setClip(0, 0, 240, 320);
        this.drawFramedPanel(0, 195, 240, 125);
        this.drawSoftKeys();
        g.drawImage(this.images[0][5], 72, 209, 0);
        g.setClip(0, 0, 240, 320);
        this.drawSpriteRegion(this.images[2][9], 62 - 2 * ((int)frameCount & 1), 209 + (selectedIndex << 4), 1);
        g.drawImage(this.images[2][9], 173 + 2 * ((int)frameCount & 1), 209 + (selectedIndex << 4), 0);
    }


    private void drawMenuBackground()
    {
        this.drawFramedPanel(0, 0, 240, 320);
        this.drawSoftKeys();
    }

    private void showHelpScreen()
    {
        this.drawMenuBackground();
        g.setColor(15854818);
        this.drawAlignedText("\u5e2e\u52a9", 121, 9, 1);
        g.setColor(4604735);
        this.drawAlignedText("\u5e2e\u52a9", 120, 8, 1);

        this.textLineCount = this.drawWrappedString(this.strC, this.scrollLine, 15, 30, 210, 270, true);
        this.drawScrollbar();
    }

    private void showAboutScreen()
    {
        this.drawMenuBackground();
        g.setColor(15854818);
        this.drawAlignedText("\u5173\u4e8e", 121, 9, 1);
        g.setColor(4604735);
        this.drawAlignedText("\u5173\u4e8e", 120, 8, 1);

        this.textLineCount = this.drawWrappedString(this.strB, this.scrollLine, 15, 30, 210, 270, true);
        this.drawScrollbar();
    }

    private void drawScrollbar()
    {
        g.setColor(0);
        g.drawLine(234, 6, 234, 304);
        g.setColor(10250529);
        g.fillRect(235, 6, 3, 299);

        if (this.textLineCount > this.visibleLines)
        {
            g.setColor(13024883);

            // thumb size per line in 1/256 pixels
            int unit = 76544 / this.textLineCount;

            // On the last page the thumb is pinned to the track bottom (y 305), so rounding cannot
            // leave a gap below it.
            if (this.scrollLine + this.visibleLines == this.textLineCount)
                g.fillRect(235, 305 - (unit * this.visibleLines >> 8), 3, unit * this.visibleLines >> 8);
            else
                g.fillRect(235, 6 + (unit * this.scrollLine >> 8), 3, unit * this.visibleLines >> 8);
        }
    }

    private void drawSoftKeyLabels(int left, int right)
    {
        g.setColor(16777215);

        if ((left != -1) && (this.vars[35] == 0))
        {
            g.setClip(10, 305, 24, 12);

            // -1 means no label. Codes 0, 4 and 5 share one image. Labels are hidden while
            // vars[35] is nonzero.
            switch (left)
            {
            case 0:
            case 4:
            case 5:
                g.drawImage(this.images[2][5], 15, 307, 0);

                break;

            case 1:
                g.drawImage(this.images[2][6], 15, 307, 0);

                break;

            case 2:
                g.drawImage(this.images[2][8], 15, 307, 0);

                break;

            case 3:
                g.drawImage(this.images[2][7], 15, 307, 0);

                break;

            default:
                break;
            }
        }

        if ((right != -1) && (this.vars[35] == 0))
        {
            g.setClip(209, 305, 24, 12);

            switch (right)
            {
            case 0:
            case 4:
            case 5:
                g.drawImage(this.images[2][5], 213, 307, 0);

                break;

            case 1:
                g.drawImage(this.images[2][6], 213, 307, 0);

                break;

            case 2:
                g.drawImage(this.images[2][8], 213, 307, 0);

                break;

            case 3:
                g.drawImage(this.images[2][7], 213, 307, 0);

                break;

            default:
                break;
            }
        }

        g.setClip(0, 0, 240, 320);
    }

    private void drawSettingsMenu(boolean enabled)
    {
        this.drawMenuBackground();

        if (this.selectedIndex == 0)
            g.drawImage(this.images[2][9], 30 + 2 * ((int)this.frameCount & 1), 160 - this.fontHeight - 6, 0);
        else
            g.drawImage(this.images[2][9], 30 + 2 * ((int)this.frameCount & 1), 164, 0);

        g.setColor(4604735);
        this.drawAlignedText(new StringBuffer("\u58f0\u97f3\uff1a").append(this.flagD ? "\u5f00" : "\u5173").toString(), 120, 160 - this.fontHeight - 5, 1);
        this.drawAlignedText(new StringBuffer("\u516c\u5802\u52a8\u753b\uff1a").append(this.animationOn ? "\u5f00" : "\u5173").toString(),
                             120, 160 + this.fontHeight - 5, 1);

        if (this.introStep == 0)
        {
            g.setColor(0);
            this.drawAlignedText("\u793a\u4f8b\u5de5\u4f5c\u5ba4", 120, 292, 1);
        }

        g.setColor((enabled ? 16777215 : 13421772));
    }

    private void drawMainMenu()
    {
        this.drawMenuBackground();
        // The two cursor arrows face each other through transform 1. They wobble 2 pixels on
        // alternate frames via frameCount & 1.
        g.drawImage(this.images[2][9], 40 + 2 * ((int)this.frameCount & 1), 40 + 40 * this.selectedIndex - 2, 0);
        this.drawSpriteRegion(this.images[2][9], 200 - 2 * ((int)this.frameCount & 1), 40 + 40 * this.selectedIndex - 2, 1);

        for (int item = 0; item < 5; ++item)
        {
            g.setColor(15854818);
            // Drawn first, 1 pixel right and down, in the light colour, so the dark copy on top
            // shows a shadow. The help, about and settings titles use the same trick.
            this.drawAlignedText(this.strA[item], 121, 40 + 40 * item + 1, 1);
            g.setColor(4604735);
            this.drawAlignedText(this.strA[item], 120, 40 + 40 * item, 1);
        }
    }

    // Word-wraps text[start..end) into lines, draws the lines visible from firstLine on and returns the line count
    private final int drawWrappedText(char[] text, int start, int end, int firstLine, int drawX, int drawY, int maxWidth, int maxHeight, boolean draw)
    {
        int index = start;
        int lineStart = start;
        int currentLineWidth = 0;
        int linesPerPage = maxHeight / this.rowHeight;
        // Side effect: drawScrollbar reads visibleLines after this call.
        this.visibleLines = linesPerPage;
        int lineIndex = 0;

        while (true)
        {
            if (index >= end)
            {
                // The last unterminated line is only counted when draw is true, so a measuring
                // call with draw false returns one line fewer for such text.
                if (draw && (index > lineStart))
                {
                    if ((lineIndex >= firstLine) && (lineIndex < firstLine + linesPerPage))
                        g.drawChars(text, lineStart, index - lineStart, drawX, drawY + this.rowHeight * (lineIndex - firstLine), 0);

                    ++lineIndex;
                }

                return lineIndex;
            }

            int lineY = drawY + this.rowHeight * (lineIndex - firstLine);
            char c = text[index];

            // The newline itself is consumed and never drawn. Consecutive newlines still count as
            // empty lines.
            if (c == '\n')
            {
                if (draw && (lineIndex >= firstLine) && (lineIndex < firstLine + linesPerPage) && (index > lineStart))
                    g.drawChars(text, lineStart, index - lineStart, drawX, lineY, 0);

                ++lineIndex;
                ++index;
                currentLineWidth = 0;
                lineStart = index;

                continue;
            }

            // On overflow the index is not advanced, so the character that did not fit starts the
            // next line.
            if ((currentLineWidth += this.font.charWidth(c)) > maxWidth)
            {
                if (draw && (lineIndex >= firstLine) && (lineIndex < firstLine + linesPerPage))
                    g.drawChars(text, lineStart, index - lineStart, drawX, lineY, 0);

                ++lineIndex;
                currentLineWidth = 0;
                lineStart = index;

                continue;
            }

            ++index;
        }
    }

    private final int drawWrappedString(String text, int firstLine, int drawX, int drawY, int maxWidth, int maxHeight, boolean show)
    {
        char[] cArray = text.toCharArray();

        return this.drawWrappedText(cArray, 0, cArray.length, firstLine, drawX, drawY, maxWidth, maxHeight, show);
    }

    private void drawSpriteRegion(Image image, int x, int y, int transform)
    {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                            TRANSFORMS[transform], x, y, 0);
    }

    private void drawWobbleArrow(int x, int y)
    {
        g.setClip(x, y, 6, 13);
        // frameCount & 3 indexes animOffset, so it needs at least four entries. Each entry selects
        // a 6-pixel frame of the strip.
        g.drawImage(this.images[2][10], x - 6 * this.animOffset[(int)this.frameCount & 3], y, 0);
        g.setClip(0, 0, 240, 320);
    }

    private final int nextRandomByte()
    {
        // Returns 0 to 255.
        return this.random.nextInt() & 255;
    }

    public final void run()
    {
        while (this.running)
        {
            try
            {
                final long startTime = System.currentTimeMillis();
                this.tick();

                super.repaint();
                super.serviceRepaints();

                Thread.sleep(10L);

                // hold each frame for at least 100 ms
                do
                    Thread.yield();
                while (System.currentTimeMillis() - startTime < 100L);

                ++this.frameCount;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Reached only after running is cleared, so the app exits when the loop ends.
        CMidlet.exitApp();
    }

    private void initGame()
    {
        this.awaitRepaint(0);
        this.random = new Random();
        // Seeded from the clock so each run produces a different sequence.
        this.random.setSeed(System.currentTimeMillis());
        this.running = true;
        this.awaitRepaint(5);
        this.loadResources();
        this.awaitRepaint(15);
        this.loadState = 0;
        this.loadPalette();
        this.awaitRepaint(25);
        this.loadImages(2);
        this.awaitRepaint(75);
        this.loadImages(0);
        this.awaitRepaint(90);
        this.awaitRepaint(97);
        this.gameState = 13;
        this.vars[45] = 0;
        this.vars[47] = -1;
        this.vars[48] = 0;
        this.vars[49] = 1;
        this.vars[52] = 1;

        for (int i = 0; i < 5; ++i)
            this.dataCube[i][2] = 10;

        this.awaitRepaint(100);
    }

    // reads a little-endian 32-bit integer
    private static int readInt32(InputStream stream) throws IOException
    {
        // Assembles a little-endian int from four bytes, so bytes 78 56 34 12 give 0x12345678. At
        // end of stream each read() returns -1, which fills every byte, so the result is -1.
        return stream.read() & 255 | stream.read() << 8 & '\uff00' | stream.read() << 16 & 16711680 | stream.read() << 24 & -16777216;
    }

    private void loadPalette()
    {
        try
        {
            InputStream stream = this.getClass().getResourceAsStream("/pal");

            // The array is allocated before any read. If the resource is absent,
            // getResourceAsStream returns null and the exception leaves palette with zero entries.
            palette = new int[1280];

            for (int i = 0; i < 1280; ++i)
                palette[i] = readInt32(stream) | 0xFF000000;

            stream.close();
        }
        catch (Exception e)
        {
        }
    }
}
