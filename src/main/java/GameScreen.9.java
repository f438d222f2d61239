import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
        implements Runnable, CommandListener {

    private int[] config = new int[68];

    public static final int[] STEP_TABLE;

    private Graphics graphics;
    private final int palette[] = {0xa0a0a0,0x595950,0x808978,0xffffff,0xf1ece2};

    private int flashTimer;

    public String titleText;

    public String message;

    public int lineCount;
    public long startTime;

    private int selectedIndex;


    private boolean flagD;

    private int spriteCount;
    private int[] actorHp;

    private int[] actorMaxHp;
    private int[][] objectPixels;
    private int[] actorX;
    private int[] actorY;

    private int[] actorDir;
    private int[] actorFrame;

    private int[] actorAnim;
    private int[] actorState;

    private boolean actorAlive[];

    private int[][] actorPath;

    private boolean actorBlocked[][];
    private int[] actorSpeed;
    private int[] actorTimer;

    private Image[] spriteImages;

    private int actorLayer[];

    private int[] actorOrder;


    private boolean dirty;
    private int indexF;

    public char[][] charRows;
    private int fallTimer;

    private int[][] enemySlots;

    private int[][] gridB;

    private boolean abortRequested;

    private final void drawIntro() {
        graphics.setColor(0x00ffffff);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        // 0xf0 by 0x140 is the full 240×320 screen.
        drawFramedPanel(0, 0, 0xf0, 0x140);
        drawSoftKeys();
        graphics.setColor(0x00424242);

        // 开场故事文字区域（clip 10,20 大小 220×280）
        graphics.setClip(10, 20, 220, 280);
        lineCount = drawWrappedString(
                "传说在宋真宗年间，宫中发生了一件事情。宫中刘妃、李妃在同时怀孕，真宗答允生太子者当正宫娘娘，然而李妃所生之子竟然是一只妖孽-狸猫。真宗大怒，将李妃打入冷宫，而将刘妃立为皇后。后来冷宫失火，李妃葬身大火，又有人说是刘妃为了争夺后位，用狸猫换走了太子。20年过去了……",
                0, 15, fallTimer, 210, 0x3e8, true);

        // Restore the full-screen clip so later drawing is not confined to the text box.
        graphics.setClip(0, 0, 240, 320);
    }


    // removeGroup — 从对象数组中删除一个组的所有对象
    // group   : 组编号（enemySlots[group][1] = 对象数量，[2] = 起始下标）
    // redraw  : 为 true 时删除后调用 releaseFrameBlock(group, gridB[group][0])
    // 功能    : 把后续对象的全部属性向前移动 groomId 个位置，
    //           更新对象总数，并修正其他组的起始下标
    private void removeGroup(int group, boolean redraw) {
        int start = enemySlots[group][2];
        int groomId;
        // An empty group returns at once, so no slot is shifted and no other group's start index
        // changes.
        if ((groomId = enemySlots[group][1]) == 0) {
            return;
        }
        enemySlots[group][1] = 0;

        // Each slot takes the one groomId places above it. With spriteCount 10, start 3 and count
        // 2, slots 3..7 take from 5..9, so src never passes the last object.
        for (int j = start; j < spriteCount - groomId; j++) {
            int src = j + groomId;

            // 对象属性逐字段左移
            actorHp[j] = actorHp[src];
            actorMaxHp[j] = actorMaxHp[src];

            actorX[j] = actorX[src];
            actorY[j] = actorY[src];
            spriteImages[j] = null;
            System.gc();

            actorLayer[j] = actorLayer[src];
            actorOrder[j] = actorOrder[src];

            if (spriteImages[src] != null) {
                spriteImages[j] = Image.createImage(spriteImages[src]);
                // The source slot is cleared so the moved image is held only by its new slot.
                spriteImages[src] = null;
            }

            actorPath[j] = null;
            System.gc();

            if (actorPath[src] != null) {
                actorPath[j] = new int[actorPath[src].length];
                actorPath[j] = actorPath[src];
            }
            actorPath[src] = null;
            System.gc();

            actorAlive[j] = actorAlive[src];
            actorDir[j] = actorDir[src];
            actorFrame[j] = actorFrame[src];
            actorAnim[j] = actorAnim[src];
            actorState[j] = actorState[src];
            actorTimer[j] = actorTimer[src];

            // The blocked grid moves only for objects whose hp is 1 or 2.
            if ((actorHp[src] == 1) || (actorHp[src] == 2)) {

                actorBlocked[j] = new boolean[objectPixels[src].length];
                actorBlocked[j] = actorBlocked[src];
            }

            objectPixels[j] = null;
            System.gc();

            if (objectPixels[src] != null) {
                objectPixels[j] = new int[objectPixels[src].length];
                objectPixels[j] = objectPixels[src];
                objectPixels[src] = null;
                System.gc();
            }

            actorSpeed[j] = actorSpeed[src];
        }

        // 总数减去已删除对象数
        spriteCount = spriteCount - groomId;
        // config[25] has to follow spriteCount after every removal.
        config[25] = spriteCount;

        if (redraw) {
            releaseFrameBlock(group, gridB[group][0]);
        }

        // 起始下标在被删除组之后的组，起始下标前移 groomId
        for (int j = 0; j < 0x10; j++) {
            // Only groups starting after the removed one move down. A group at 7 becomes 5 when 2
            // objects go. The removed group keeps its start index with a count of 0.
            if (enemySlots[j][2] > start) {
                enemySlots[j][2] = enemySlots[j][2] - groomId;
            }
        }
        System.gc();

    }


    // shiftGroup — 对组内每个对象调用 setObjectMoving，并累加组的基准坐标
    // nCount      : 组编号
    // nStart      : 累加到 gridB[nCount][3]
    // originGroup : 累加到 gridB[nCount][4]
    private void shiftGroup(int nCount, int m, int nStart, int originGroup) {
        if (enemySlots[nCount][1] <= 0) {
            return;
        }

        for (int k = enemySlots[nCount][2];
             k < enemySlots[nCount][2] + enemySlots[nCount][1];
             k++) {
            setObjectMoving(k, m, nStart, originGroup);
        }

        // The base offsets add up only when the group has objects.
        gridB[nCount][3] += nStart;
        gridB[nCount][4] += originGroup;

        return;
    }

    public final void hideNotify() {
        // Outside states 0 and 100, hiding only sets abortRequested and skips the pause steps
        // below.
        if (indexF != 0 && indexF != 100) {
            abortRequested = true;
            return;
        }
        pushState(4);
        if (flagD) stopMusic();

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
