import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static final int MODE_GAME = 1;
    private static final int MODE_EDITOR = 2;

    private int state = 0;

    // config[25] - object count
    private int[] config = new int[68];

    public static final int[] STEP_TABLE;

    private Image offscreenImage;

    public String titleText;
    public String message;
    public String[] options;
    public int lineCount;
    public int scrollPos;

    private byte[] byteData;

    private static final int MAX_SPRITES = 32;

    // colour table, rows of 16 entries indexed by (row << 4) + colour index
    private static int[] palette;

    // tile data: colour indices followed by width and height in the last two bytes
    private byte[][] tileData;

    private int spriteCount;

    private int[] actorHp;
    private int[] actorMaxHp;
    private int[] actorX;
    private int[] actorY;

    // sprite pixel data
    private int[][] objectPixels;

    private int[] actorDir;
    private int[] actorFrame;
    private boolean[] actorAlive;

    private int[] actorAnim;
    private int[] actorState;

    private int[][] actorPath;

    private boolean[][] actorBlocked;

    private int[] actorSpeed;

    private int[] actorTimer;

    private final int[][][][] animFrames;
    private final int[] bufferM;
    private final int[] attackRanges;
    private final int[] attackDamage;
    private final int[] bufferP;
    private final int[] bufferQ;

    private Image[] spriteImages;
    private int[] actorLayer;
    private int[] actorOrder;

    public int cursorDepth;

    private int[][] enemySlots;

    private int[][] gridB;

    private void addSprite(int kind, int palRandom, int colorBack, int colorWall, int colorFloor, int colorBorder, int spriteNum, int locX, int locY, int locType) {
        // At MAX_SPRITES the call is silently dropped.
        if (spriteCount >= MAX_SPRITES) {
            return;
        }
        if (state != GameScreen.MODE_GAME && state != GameScreen.MODE_EDITOR) {
            locY += 0;
        }
        actorHp[spriteCount] = spriteNum;
        int fp = 0;
        actorMaxHp[spriteCount] = fp;
        actorX[spriteCount] = kind;
        actorAlive[spriteCount] = true;
        objectPixels[spriteCount] = new int[tileData[kind].length - 2];
        actorPath[spriteCount] = new int[objectPixels[spriteCount].length];
        int[] fa = palette;
        // Each pixel takes the first non-zero index from kind, then colorBack, then colorFloor.
        // Each layer has its own palette row. A negative colorBack stops at the first layer, and a
        // negative colorFloor stops at the second. Fallback tiles must hold at least as many
        // pixels as kind.
        for (int n = 0; n < actorPath[spriteCount].length; n += 1) {
            byte b;
            if ((b = tileData[kind][n]) != 0) {
                // Row and index combine as (row << 4) + index, so row 3 with index 5 reads
                // palette[53]. Zeros stay 0, which is transparent once the image is built with
                // alpha.
                actorPath[spriteCount][n] = fa[(palRandom << 4) + b];
            } else if (colorBack >= 0) {
                if ((b = tileData[colorBack][n]) != 0) {
                    actorPath[spriteCount][n] = fa[(colorWall << 4) + b];
                } else if (colorFloor >= 0 && (b = tileData[colorFloor][n]) != 0) {
                    actorPath[spriteCount][n] = fa[(colorBorder << 4) + b];
                }
            }
        }
        // From here objectPixels and actorPath share one array, so recolouring either changes
        // both.
        objectPixels[spriteCount] = actorPath[spriteCount];
        spriteImages[spriteCount] = null;
        // The last two tile bytes, read unsigned, give the width and height later used to build
        // the image.
        actorLayer[spriteCount] = tileData[kind][tileData[kind].length - 2] & 255;
        actorOrder[spriteCount] = tileData[kind][tileData[kind].length - 1] & 255;

        actorDir[spriteCount] = locX;
        actorFrame[spriteCount] = locY;
        actorTimer[spriteCount] = locType;
        // Only types 1 and 2 get a blocked mask, one flag per pixel.
        if (spriteNum == 1 || spriteNum == 2) {
            actorBlocked[spriteCount] = new boolean[objectPixels[spriteCount].length];
        }
        // Type 9 starts with its target equal to its own position.
        if (spriteNum == 9) {
            actorAnim[spriteCount] = locX;
            actorState[spriteCount] = locY;
        }
        spriteCount++;
        // config[25] always mirrors spriteCount after a change.
        config[25] = spriteCount;
    }

    private void setObjectAnimation(int index, int objType, int timer) {
        actorHp[index] = objType;
        // Type 7 is the only type that clears actorMaxHp and discards offscreenImage.
        if (objType == 7) {
            actorMaxHp[index] = 0;
            offscreenImage = null;
        } else {
            actorMaxHp[index] = 1;
        }
        actorTimer[index] = timer;
    }

    private void setObjectMoving(int index, int moveDist, int dirX, int dirY) {
        // Types 15 and 18 become 18 when moving. Every other type becomes 10.
        if (actorHp[index] == 15 || actorHp[index] == 18) {
            actorHp[index] = 18;
        } else {
            actorHp[index] = 10;
        }
        actorMaxHp[index] = 1;
        actorTimer[index] = moveDist;
        // The target is the current position plus the given delta.
        actorAnim[index] = actorDir[index] + dirX;
        actorState[index] = actorFrame[index] + dirY;
    }

    private void createObjectBuffer(int objectId, int distance, int dirX, int dirY) {
        actorHp[objectId] = 13;
        actorMaxHp[objectId] = 0;
        int w = tileData[actorX[objectId]][tileData[actorX[objectId]].length - 2] & 255;
        int h = tileData[actorX[objectId]][tileData[actorX[objectId]].length - 1] & 255;
        actorPath[objectId] = null;
        // Distance is an 8.8 scale on the tile size. For a 32x16 tile at 384 the buffer is 48x24,
        // 1152 ints.
        actorPath[objectId] = new int[((w * distance) >> 8) * ((h * distance) >> 8)];
        actorDir[objectId] = dirX;
        actorFrame[objectId] = dirY;
        actorTimer[objectId] = distance;
        actorAlive[objectId] = true;
        actorSpeed[objectId] = 0;
    }

    private void setObjectPosition(int index, int dirX, int dirY, int baseSpeed) {
        // Indices at or past spriteCount are ignored.
        if (index < spriteCount) {
            if (objectPixels[index] == null) {
                // A 5-element array is created when none exists, so index 1 can be written.
                objectPixels[index] = new int[5];
            }
            objectPixels[index][1] = 1;
            actorSpeed[index] = baseSpeed;
            actorAnim[index] = actorDir[index] + dirX;
            actorState[index] = actorFrame[index] + dirY;
            actorMaxHp[index] = 1;
        }
    }

    private void addLayeredFrame(int spriteNum, int posX, int posY, int stackIndex, int x, int y, int depth) {
        // This local shadows the field. The mode test reads this.state.
        int state;
        // Frame data is a flat list of (tile offset, dx, dy) triples, one triple per part.
        int l = animFrames[spriteNum][posX][posY].length / 3;
        if (this.state == GameScreen.MODE_GAME) {
            state = 0;
        } else {
            state = -bufferQ[spriteNum];
        }
        gridB[spriteNum][0] = posX;
        gridB[spriteNum][1] = stackIndex;
        gridB[spriteNum][3] = x;
        gridB[spriteNum][4] = y;
        // Records {0, part count plus base, first sprite index} for this animation.
        enemySlots[spriteNum][0] = 0;
        enemySlots[spriteNum][1] = l + 1;
        enemySlots[spriteNum][2] = spriteCount;
        for (int n = 0; n < l; n++) {
            // Sprite 6, part 1, at posY 8 and up, draws the second part with palette row bufferP +
            // posX instead of the usual row.
            if (spriteNum == 6 && n == 1 && posY >= 8) {
                addPartSprite(animFrames[spriteNum][posX][posY][3] + bufferM[spriteNum], bufferP[spriteNum] + posX, stackIndex, x + animFrames[spriteNum][posX][posY][4], y + animFrames[spriteNum][posX][posY][5] - state, depth);
            } else {
                // Part tiles at offset 8 or more always use palette row 21.
                addPartSprite(animFrames[spriteNum][posX][posY][n * 3] + bufferM[spriteNum], animFrames[spriteNum][posX][posY][n * 3] >= 8 ? 21 : attackRanges[spriteNum], stackIndex, x + animFrames[spriteNum][posX][posY][(n * 3) + 1], y + animFrames[spriteNum][posX][posY][(n * 3) + 2] - state, depth);
            }
        }
        // The base tile is added after the parts.
        addPartSprite(attackDamage[spriteNum] + posX, bufferP[spriteNum], stackIndex, x, y - state, depth);
    }

    private void addScaledFrame(int spriteNum, int posX, int posY, int x, int y, int scale, int scaleX, int scaleY, int depth) {
        int state;
        loadFrameBlock(spriteNum, posX);
        int k = animFrames[spriteNum][posX][posY].length / 3;
        // The top is the smaller dy of the first two parts, or the only part's dy.
        int ipTop = k == 1 ? animFrames[spriteNum][posX][posY][2] : Math.min(animFrames[spriteNum][posX][posY][2], animFrames[spriteNum][posX][posY][3 + 2]);
        // Scale is 8.8 fixed point, 256 meaning 1x. The extra lift is 0 at 256, 4 at 512 ((2-1) <<
        // 2) and 16 at 768 ((3-1) << 3).
        int ipSide = ((scale >> 8) - 1) << (scale >> 8);
        if (this.state == GameScreen.MODE_GAME) {
            state = 0;
        } else {
            state = bufferQ[spriteNum];
        }
        // Outside game mode the frame is shifted by bufferQ. The sign here is the opposite of the
        // unscaled variants.
        int h = ((ipTop * scale) >> 8) + ipSide - state;
        gridB[spriteNum][0] = posX;
        gridB[spriteNum][1] = 13;
        gridB[spriteNum][3] = x;
        gridB[spriteNum][4] = y;
        enemySlots[spriteNum][0] = 0;
        enemySlots[spriteNum][1] = k + 1;
        enemySlots[spriteNum][2] = spriteCount;
        for (int n = 0; n < k; n++) {
            int b;
            int r = n * 3;
            // A part whose scaled vertical offset has a fractional byte is pushed down by scale >>
            // 7, at least 1. For dy -5 at scale 384, -1920 & 0xff is 128, so b is 3.
            if (((animFrames[spriteNum][posX][posY][r + 2] * scale) & 0xff) > 0) {
                if ((scale >> 7) > 1) {
                    b = scale >> 7;
                } else {
                    b = 1;
                }
            } else {
                b = 0;
            }
            if (spriteNum == 6 && n == 1 && posY >= 8) {
                addBitmapSprite(animFrames[spriteNum][posX][posY][3] + bufferM[spriteNum], bufferP[spriteNum] + posX, x + ((animFrames[spriteNum][posX][posY][4] * scale) >> 8), y + ((animFrames[spriteNum][posX][posY][5] * scale) >> 8) + b - h, scale, scaleX + ((animFrames[spriteNum][posX][posY][4] * scale) >> 8), scaleY + ((animFrames[spriteNum][posX][posY][5] * scale) >> 8) + b - h, depth);
            } else {
                addBitmapSprite(animFrames[spriteNum][posX][posY][n * 3] + bufferM[spriteNum], animFrames[spriteNum][posX][posY][r] >= 8 ? 21 : attackRanges[spriteNum], x + ((animFrames[spriteNum][posX][posY][r + 1] * scale) >> 8), y + ((animFrames[spriteNum][posX][posY][r + 2] * scale) >> 8) + b - h, scale, scaleX + ((animFrames[spriteNum][posX][posY][r + 1] * scale) >> 8), scaleY + ((animFrames[spriteNum][posX][posY][r + 2] * scale) >> 8) + b - h, depth);
            }
        }
        addBitmapSprite(attackDamage[spriteNum] + posX, bufferP[spriteNum] + posX, x, y - h, scale, scaleX, scaleY - h, depth);
    }

    private void addShiftedFrame(int spriteNum, int posX, int posY, int x, int y, int scaleX, int scaleY, int depth) {
        int state;
        int k = animFrames[spriteNum][posX][posY].length / 3;
        int ipTop = k == 1 ? animFrames[spriteNum][posX][posY][2] : Math.min(animFrames[spriteNum][posX][posY][2], animFrames[spriteNum][posX][posY][3 + 2]);
        if (this.state == GameScreen.MODE_GAME) {
            state = 0;
        } else {
            state = -bufferQ[spriteNum];
        }
        // Outside game mode this adds bufferQ to the top offset.
        int h = ipTop - state;
        gridB[spriteNum][0] = posX;
        gridB[spriteNum][1] = 10;
        gridB[spriteNum][3] = x;
        gridB[spriteNum][4] = y;
        enemySlots[spriteNum][0] = 0;
        enemySlots[spriteNum][1] = k + 1;
        enemySlots[spriteNum][2] = spriteCount;
        for (int n = 0; n < k; n++) {
            if (spriteNum == 6 && n == 1 && posY >= 8) {
                addButtonSprite(animFrames[spriteNum][posX][posY][3] + bufferM[spriteNum], bufferP[spriteNum] + posX, x + animFrames[spriteNum][posX][posY][4], y + animFrames[spriteNum][posX][posY][5] - h, scaleX + animFrames[spriteNum][posX][posY][4], scaleY + animFrames[spriteNum][posX][posY][5] - h, depth);
            } else {
                addButtonSprite(animFrames[spriteNum][posX][posY][n * 3] + bufferM[spriteNum], attackRanges[spriteNum], x + animFrames[spriteNum][posX][posY][(n * 3) + 1], y + animFrames[spriteNum][posX][posY][(n * 3) + 2] - h, scaleX + animFrames[spriteNum][posX][posY][(n * 3) + 1], scaleY + animFrames[spriteNum][posX][posY][(n * 3) + 2] - h, depth);
            }
        }
        addButtonSprite(attackDamage[spriteNum] + posX, bufferP[spriteNum] + posX, x, y - h, scaleX, scaleY - h, depth);
    }

    private void addRenderedFrame(int spriteNum, int posX, int posY, int x, int y, int width, int timer) {
        if (spriteCount >= MAX_SPRITES) {
            return;
        }
        loadFrameBlock(spriteNum, posX);
        gridB[spriteNum][0] = posX;
        gridB[spriteNum][3] = x;
        gridB[spriteNum][4] = y;
        if (state != GameScreen.MODE_GAME && state != GameScreen.MODE_EDITOR) {
            y += 0;
        }
        int k = animFrames[spriteNum][posX][posY].length / 3;
        // highest (most negative) vertical offset among the frame parts
        int b = 0;
        for (int n = 0; n < k; n++) {
            if (b > animFrames[spriteNum][posX][posY][(n * 3) + 2]) {
                b = animFrames[spriteNum][posX][posY][(n * 3) + 2];
            }
        }
        // Outside game mode the whole frame moves down by bufferQ before the buffer top is
        // recorded.
        y += state == GameScreen.MODE_GAME ? 0 : bufferQ[spriteNum];
        actorFrame[spriteCount] = y + b;
        int t = b * -1;
        int l = tileData[attackDamage[spriteNum] + posX][tileData[attackDamage[spriteNum] + posX].length - 1] & 255;
        int w = tileData[attackDamage[spriteNum] + posX][tileData[attackDamage[spriteNum] + posX].length - 2] & 255;
        // The buffer must reach from the highest part down to the bottom of the base tile. Part
        // offsets -12 and -4 over a base 20 high give 32 rows.
        int height = t + l;
        actorHp[spriteCount] = 15;
        actorMaxHp[spriteCount] = 0;
        objectPixels[spriteCount] = new int[width * height];
        actorPath[spriteCount] = new int[width * height];
        actorDir[spriteCount] = x;
        // For type 15, actorY holds the buffer width and actorX its height, not a palette row and
        // a tile index.
        actorY[spriteCount] = width;
        actorX[spriteCount] = height;
        spriteImages[spriteCount] = null;
        actorLayer[spriteCount] = width;
        actorOrder[spriteCount] = height;
        actorTimer[spriteCount] = timer;
        // Type 15 is marked not alive, so removeObject drops its actorPath when it moves into
        // another slot.
        actorAlive[spriteCount] = false;
        int helper = 0;
        // The whole frame is one sprite, so the slot record is {1, 1, index}.
        enemySlots[spriteNum][0] = 1;
        enemySlots[spriteNum][1] = 1;
        enemySlots[spriteNum][2] = spriteCount;
        for (int n = 0; n < k; n++) {
            int spritePos = animFrames[spriteNum][posX][posY][(n * 3)] + bufferM[spriteNum];
            int w2 = tileData[spritePos][tileData[spritePos].length - 2] & 255;
            int l2 = tileData[spritePos][tileData[spritePos].length - 1] & 255;
            if (n == 0) {
                helper = w2;
                // The first part is centred horizontally. Every part sits relative to the
                // bottom-aligned base row, height - l.
                blitTile(actorPath[spriteCount], width, height, tileData[animFrames[spriteNum][posX][posY][(n * 3)] + bufferM[spriteNum]], attackRanges[spriteNum], (width - helper) >> 1, (height - l) + animFrames[spriteNum][posX][posY][(n * 3) + 2], w2, l2);
            } else {
                // Later parts keep their horizontal offset measured from the first part's offset.
                blitTile(actorPath[spriteCount], width, height, tileData[animFrames[spriteNum][posX][posY][(n * 3)] + bufferM[spriteNum]], attackRanges[spriteNum], ((width - helper) >> 1) + animFrames[spriteNum][posX][posY][(n * 3) + 1] - animFrames[spriteNum][posX][posY][1], (height - l) + animFrames[spriteNum][posX][posY][(n * 3) + 2], w2, l2);
            }
        }
        blitTile(actorPath[spriteCount], width, height, tileData[attackDamage[spriteNum] + posX], bufferP[spriteNum], ((width - helper) >> 1) - animFrames[spriteNum][posX][posY][1], height - l, w, l);
        spriteCount++;
        config[25] = spriteCount;
    }

    // copies a palette-indexed tile into an ARGB buffer, clipped to the buffer bounds; index 0 is transparent
    private static void blitTile(int[] data, int width, int height, byte[] image, int back, int offsetX, int offsetY, int imageWidth, int imageHeight) {
        int[] colors = palette;
        for (int y = offsetY; y < imageHeight + offsetY; y++) {
            if (y >= 0 && y < height) {
                for (int x = offsetX; x < imageWidth + offsetX; x++) {
                    if (x >= 0 && x < width && image[((y - offsetY) * imageWidth) + x - offsetX] != 0) {
                        data[(y * width) + x] = colors[(back << 4) + image[((y - offsetY) * imageWidth) + x - offsetX]];
                    }
                }
            }
        }
    }

    private void addSimpleObject(int kind, int palRandom, int spriteNum, int posX, int posY, int locType) {
        if (spriteCount >= MAX_SPRITES) {
            return;
        }
        if (state != GameScreen.MODE_GAME && state != GameScreen.MODE_EDITOR) {
            posY += 0;
        }
        actorHp[spriteCount] = spriteNum;
        int fp = 0;
        actorMaxHp[spriteCount] = fp;
        actorX[spriteCount] = kind;
        actorAlive[spriteCount] = true;
        objectPixels[spriteCount] = new int[tileData[kind].length - 2];
        actorPath[spriteCount] = new int[objectPixels[spriteCount].length];
        int[] fa = palette;
        for (int n = 0; n < actorPath[spriteCount].length; n += 1) {
            byte b;
            if ((b = tileData[kind][n]) != 0) {
                actorPath[spriteCount][n] = fa[(palRandom << 4) + b];
                // Unlike addSprite, this fills two separate arrays with the same colours.
                objectPixels[spriteCount][n] = fa[(palRandom << 4) + b];
            }
        }
        spriteImages[spriteCount] = null;
        actorLayer[spriteCount] = tileData[kind][tileData[kind].length - 2] & 255;
        actorOrder[spriteCount] = tileData[kind][tileData[kind].length - 1] & 255;
        actorDir[spriteCount] = posX;
        actorFrame[spriteCount] = posY;
        actorTimer[spriteCount] = locType;
        spriteCount++;
        config[25] = spriteCount;
    }

    // removes a sprite by moving the last sprite into its slot
    private void removeObject(int actorIndex) {
        // An out-of-range index changes nothing but still requests a collection.
        if (actorIndex < 0 || actorIndex >= spriteCount) {
            System.gc();
            return;
        }
        spriteCount -= 1;
        config[25] = spriteCount;

        // The last sprite moves into the freed slot, so sprite order is not kept. Any stored index
        // of the moved sprite, such as enemySlots[..][2], now points past spriteCount.
        actorHp[actorIndex] = actorHp[spriteCount];
        actorMaxHp[actorIndex] = actorMaxHp[spriteCount];
        actorX[actorIndex] = actorX[spriteCount];
        actorY[actorIndex] = actorY[spriteCount];

        spriteImages[actorIndex] = null;
        if (spriteImages[spriteCount] != null) {
            // The image is re-created in the new slot from the old one, and the old slot is
            // cleared.
            spriteImages[actorIndex] = Image.createImage(spriteImages[spriteCount]);
            spriteImages[spriteCount] = null;
        }

        actorPath[actorIndex] = null;
        actorLayer[actorIndex] = actorLayer[spriteCount];
        actorOrder[actorIndex] = actorOrder[spriteCount];
        // The moving sprite keeps its actorPath only when it is alive or of type 13. Otherwise the
        // slot is left null.
        if (!actorAlive[spriteCount]) {
            if (actorHp[spriteCount] == 13) {
                actorPath[actorIndex] = null;
                actorPath[actorIndex] = new int[actorPath[spriteCount].length];
                actorPath[actorIndex] = actorPath[spriteCount];
            }
        } else {
            actorPath[actorIndex] = null;
            actorPath[actorIndex] = new int[actorPath[spriteCount].length];
            actorPath[actorIndex] = actorPath[spriteCount];
        }

        actorPath[spriteCount] = null;

        actorAlive[actorIndex] = actorAlive[spriteCount];
        actorDir[actorIndex] = actorDir[spriteCount];
        actorFrame[actorIndex] = actorFrame[spriteCount];
        actorAnim[actorIndex] = actorAnim[spriteCount];
        actorState[actorIndex] = actorState[spriteCount];
        actorTimer[actorIndex] = actorTimer[spriteCount];
        // actorBlocked moves only for types 1 and 2, the only types addSprite gives a mask.
        if (actorHp[spriteCount] == 1 || actorHp[spriteCount] == 2) {
            actorBlocked[actorIndex] = new boolean[objectPixels[spriteCount].length];
            actorBlocked[actorIndex] = actorBlocked[spriteCount];
        }
        objectPixels[actorIndex] = new int[objectPixels[spriteCount].length];
        objectPixels[actorIndex] = objectPixels[spriteCount];
        objectPixels[spriteCount] = null;
        actorSpeed[actorIndex] = actorSpeed[spriteCount];
        System.gc();
    }

    private void refreshObjectPixels(int objectIndex) {
        int[] realPal = palette;
        // Only non-zero tile pixels are recoloured, using actorY as the palette row. Transparent
        // pixels keep their old value.
        for (int i = 0; i < tileData[actorX[objectIndex]].length - 2; i++) {
            byte pixel = tileData[actorX[objectIndex]][i];
            if (pixel != 0) {
                objectPixels[objectIndex][i] = realPal[(actorY[objectIndex] << 4) + pixel];
            }
        }
    }

    private void createObjectImage(int objectIndex, int[] pixelData) {
        try {
            // pixelData needs at least width*height entries. On failure the trace is printed and
            // the slot keeps its previous image.
            spriteImages[objectIndex] = Image.createRGBImage(pixelData, actorLayer[objectIndex], actorOrder[objectIndex], true);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
