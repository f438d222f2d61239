import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private byte[] byteData;
   private char[] charBuffer;
   private int[] keyState = new int[128];
   private int[] frames = new int[80];
   private int cloudOffset;
   private int frameCounter3;
   private int frameTick;
   private int fp;
   private int frameDepth;
   private int state = 0;
   private int[] config = new int[68];
   private int delayCounter;
   public static final int[] STEP_TABLE;
   private int[] scores = new int[10];
   private int menuIndex = 0;
   private final Font font = Font.getFont(32, 0, 8);
   private final int fontHeight = this.font.getHeight();
   private final int charWidth = this.font.charWidth('口');
   private Graphics graphics;
   private Image bufferImage;
   private final int[] cellSizes = new int[]{4, 4, 4, 4};
   private final int[] palette = new int[]{10526880, 5855568, 8423800, 16777215, 15854818};
   private final int panelWidth = (this.charWidth << 2) + 22;
   private final int menuHeight = this.fontHeight + 8;
   private final String[] menuLabels = new String[]{"宣证人梅娘", "使用惊堂木", "使用笞刑", "使用杖刑"};
   private int cursorX;
   private final int[] bgColors;
   private int cursorY;
   private int flashTimer;
   public String titleStr;
   public String message;
   public String[] options;
   public int lineCount;
   public int scrollPos;
   public int selectedIdx;
   public long startTime;
   private int selectedIndex;
   private int loadState;
   private Image[][] images;
   private int attackRound;
   private int slideOffset;
   private int playerHp;
   private int enemyHp;
   private final int[] cardIds;
   private int regGroupType;
   private int imageAX;
   private int imageAY;
   private int imageCX;
   private int imageCY;
   private int charIndex;
   private boolean flagA3;
   private boolean dataLoaded;
   private boolean flagD;
   private Image backgroundImage;
   private int imageIdx;
   private int lastCard;
   private int spriteCount;
   private int[][] objectPixels;
   private int[][] actorPath;
   private boolean dirty;
   private boolean exitRequested;
   public char[][] charRows;
   private int[][] highlightCells;
   private boolean paintHighlight;
   private int charLimit;
   private boolean flagI;
   private boolean flagJ;
   private final String[] characterNames;
   private final int halfWidth;
   private final int bottomY;
   private final String[][] optionTexts;
   private int indexH;
   private int indexI;
   private int indexJ;
   private int indexK;
   private boolean curtainActive;
   private boolean curtainPulse;
   private int curtainStep;
   private int curtainWidth;
   private int curtainOffset;
   private InputStream inputStream;
   private Player player;
   private int currentChoice;
   private int indexP;
   public int cursorX3;
   public int actionKey;
   public int cursorDepth;
   private final int[] bufferY;
   /**
    * Per slot: [0] is x, [1] is y, and [2] is status, where 10 means idle and 20 means moving.
    */
   private int[][] fallingItems;
   private boolean flagM;
   private int cursorX2;
   private int cursorY2;
   private int indexS;
   private int frameCounter;
   private final int[] bufferZ;
   private final int[] bufferAA;
   private final int[] bufferAB;
   private final int[] bufferAC;
   private int barFillB;
   private int barFillA;

   private void renderFrame() {
      if (this.exitRequested) {
         this.drawLoadingScreen();
      } else {
         switch (this.state) {
            case 0:
               if (this.backgroundImage != null) {
                  if (this.imageIdx == 2) {
                     this.graphics.setColor(0);
                  } else {
                     this.graphics.setColor(16777215);
                  }

                  this.graphics.fillRect(0, 0, 240, 320);
                  // Subtraction binds tighter than the shift, so an image 200 wide is drawn at
                  // (240-200)>>1 = 20.
                  this.graphics.drawImage(this.backgroundImage, 240 - this.backgroundImage.getWidth() >> 1, 320 - this.backgroundImage.getHeight() >> 1, 0);
                  if (this.imageIdx == 1) {
                     this.graphics.setColor(16711422);
                     // The rectangle is drawn only on even startTime values, so it blinks.
                     if (((int)this.startTime & 1) == 0) {
                        this.graphics.fillRect((240 - this.backgroundImage.getWidth() >> 1) + 70, (320 - this.backgroundImage.getHeight() >> 1) + 105, 100, 60);
                     }
                  }
               }
               break;
            case 1:
               this.drawState(3);
               break;
            case 2:
               this.drawGameScene();
               this.paintObjects(-1);
               break;
            case 3:
               this.drawBackgroundFill();
               this.paintObjects(-1);
               this.drawState(1);
               this.drawSoftKeyLabels(2, 3);
               break;
            case 4:
               this.drawMainMenu();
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
               this.drawTransition(this.config[1], this.config[19]);
               break;
            case 8:
               this.drawBackgroundFill();
               this.paintObjects(-1);
               // This runs the same transition backwards. cellSizes has four entries, so
               // config[19] must be 0 to 3.
               this.drawTransition(this.cellSizes[this.config[19]] - this.config[1], this.config[19]);
               break;
            case 9:
               // While paintHighlight is set, nothing is drawn for this state, so the previous
               // frame stays on screen.
               if (this.paintHighlight) {
                  return;
               }

               this.drawBackgroundFill();
               this.paintObjects(-1);
               this.drawState(1);
               this.graphics.setColor(15854818);
               this.drawAlignedText(this.characterNames[this.config[6]], this.halfWidth + 1, this.bottomY + 1, 1);
               this.graphics.setColor(4604735);
               this.drawAlignedText(this.characterNames[this.config[6]], this.halfWidth, this.bottomY, 1);
               if (this.flagI) {
                  this.drawCursorBlink();
               }

               this.drawSoftKeyLabels(2, 5);
               this.graphics.setColor(4604735);

               // Typewriter text: draws up to charLimit characters, with a shadow and per-cell highlight colours
               for (int row = 0; row < 5; row++) {
                  // Within a row, each character sits charWidth pixels to the right of the last,
                  // and rows are fontHeight+2 apart.
                  for (int col = 0; col < this.charRows[row].length; col++) {
                     // The colour read here can be the previous cell's highlight. A highlight
                     // colour therefore stays in effect for the following characters until another
                     // entry changes it.
                     int color = this.graphics.getColor();
                     this.graphics.setColor(15854818);
                     this.graphics.drawChar(this.charRows[row][col], 15 + col * this.charWidth + 1, 205 + row * (this.fontHeight + 2) + 1, 0);
                     this.graphics.setColor(color);

                     // When several entries match a cell, the last one wins.
                     for (int idx = 0; idx < this.highlightCells.length; idx++) {
                        if (row == this.highlightCells[idx][0] && col == this.highlightCells[idx][1]) {
                           this.graphics.setColor(this.highlightCells[idx][2]);
                        }
                     }

                     this.graphics.drawChar(this.charRows[row][col], 15 + col * this.charWidth, 205 + row * (this.fontHeight + 2), 0);
                     // Position counting assumes 11 characters per row. Row 1, col 3 is character
                     // 11+3+1 = 15, so drawing stops once charLimit characters are shown.
                     if (row * 11 + col + 1 >= this.charLimit * 1) {
                        return;
                     }

                     // Two consecutive spaces (code 32) end the text early and turn on the
                     // blinking cursor.
                     if (this.charRows[row][col] == 32) {
                        if (this.flagJ) {
                           this.flagI = true;
                           this.flagJ = false;
                           return;
                        }

                        this.flagJ = true;
                     } else {
                        this.flagJ = false;
                     }
                  }
               }

               // The cursor is also shown once all five rows have been drawn.
               this.flagI = true;
               break;
            case 10:
               this.drawState(1);
               if (this.dataLoaded) {
                  this.drawMenu(false);
               }

               this.drawSoftKeyLabels(0, -1);
               break;
            case 11:
               this.paintObjects(1);
               this.drawDialogBox();
               this.drawState(0);
               // Soft key labels are hidden while the curtain is running.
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
               // This clip keeps wrapped text inside the frame. The number of lines drawn is kept
               // in lineCount.
               this.graphics.setClip(10, 20, 220, 280);
               this.lineCount = this.drawWrappedString(this.options[this.lastCard], 0, 15, 40, 210, 270, true);
               this.graphics.setClip(0, 0, 240, 320);
               break;
            case 19:
               this.drawMenuScene();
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
      if ((this.startTime & 1L) == 0L) {
         // Odd ticks draw the image 2 px further left, so it nudges back and forth.
         this.graphics.drawImage(this.images[2][9], 220, 300 - this.images[2][9].getHeight(), 0);
      } else {
         this.graphics.setClip(0, 0, 240, 320);
         this.graphics.drawImage(this.images[2][9], 218, 300 - this.images[2][9].getHeight(), 0);
      }
   }

   private void randomizeSlots() {
      // These index optionTexts rows 0 to 3 in drawDialogBox. With a non-negative byte, indexH,
      // indexI and indexJ fall in 0-4 and indexK in 0-9.
      this.indexH = this.nextRandomByte() % 5;
      this.indexI = this.nextRandomByte() % 5;
      this.indexJ = this.nextRandomByte() % 5;
      this.indexK = this.nextRandomByte() % 10;
   }

   private void drawCurtain() {
      // This draws only in state 11. It is called after the scene so the curtain covers it.
      if (this.curtainActive && this.state == 11) {
         this.graphics.setColor(2103059);
         this.graphics.fillTriangle(0 + this.curtainWidth, 0, -50 + this.curtainWidth, 0, -50 + this.curtainWidth, 320);
         this.graphics.fillTriangle(290 - this.curtainWidth, 0, 240 - this.curtainWidth, 320, 290 - this.curtainWidth, 320);
         if (this.curtainWidth >= 50) {
            // Once the triangles have moved 50 px in, solid strips fill behind them. With
            // curtainWidth 80, the strips cover 0..30 and 210..240.
            this.graphics.fillRect(0, 0, this.curtainWidth - 50, 320);
            this.graphics.fillRect(240 - (this.curtainWidth - 50), 0, this.curtainWidth - 50, 320);
         }

         if (this.curtainPulse) {
            // Only a 4-px band at y 140 is visible. The image moves up 4 px per step, so step 1
            // shows image rows 0-3 and step 2 shows rows 4-7.
            this.graphics.setClip(0, 140, 240, 4);
            this.graphics.drawImage(this.images[3][9], 0, 140 - this.curtainStep * 4 + 4, 0);
            this.graphics.setClip(0, 0, 240, 320);
         }

         this.graphics.drawImage(this.images[3][7], 0 + this.curtainOffset - 58 - 30, 105, 0);
         this.graphics.drawImage(this.images[3][8], 240 - this.curtainOffset + 25, 118, 0);
      }
   }

   private void drawNumberPrompt(int value, int x, int y) {
      this.graphics.drawImage(this.images[3][6], x, y, 0);
      this.graphics.drawImage(this.images[3][4], x + 9, y + 8, 0);
      this.drawDigit(value, x + 9 + 4, y + 12);
      this.graphics.setColor(0);
      this.graphics.drawString("按数字键" + Integer.toString(value), 20, 250, 0);
   }

   private void drawDialogBox() {
      switch (this.regGroupType) {
         case 0:
            if (this.curtainStep != 0) {
               this.graphics.drawImage(this.images[3][1], this.imageCX, this.imageCY, 0);
               this.graphics.drawImage(this.images[3][0], this.imageAX, this.imageAY, 0);
               return;
            }
            break;
         case 1: {
            this.graphics.drawImage(this.images[3][1], this.imageCX, this.imageCY, 0);
            this.graphics.drawImage(this.images[3][0], this.imageAX, this.imageAY, 0);
            this.graphics.drawImage(this.images[3][5], this.imageAX + 24, this.imageAY - 25, 0);
            // charIndex must stay below the text length, or substring throws.
            String text = this.optionTexts[0][this.indexH].substring(0, this.charIndex + 1);
            this.graphics.setColor(0);
            this.drawAlignedText(text, this.imageAX + 24 + (this.images[3][5].getWidth() >> 1), this.imageAY - 25 + 5, 1);
            return;
         }
         case 2: {
            this.graphics.drawImage(this.images[3][1], this.imageCX, this.imageCY, 0);
            this.drawSpriteRegion(this.images[3][0], this.imageAX, this.imageAY, this.flagA3 ? 1 : 0);
            this.graphics.drawImage(this.images[3][5], this.imageCX + 16, this.imageCY - 27, 0);
            String text;
            if (this.config[46] == 0) {
               // Shows attackRound / cardIds[config[18]] + 1 characters: with a divisor of 3 and
               // attackRound 7, that is 3 characters. The divisor must not be zero.
               text = this.optionTexts[1][this.indexI].substring(0, this.attackRound / this.cardIds[this.config[18]] + 1);
            } else if (this.config[46] == 1) {
               text = this.optionTexts[2][this.indexJ].substring(0, this.attackRound / this.cardIds[this.config[18]] + 1);
            } else {
               text = this.optionTexts[3][this.indexK].substring(0, this.attackRound / this.cardIds[this.config[18]] + 1);
            }

            this.graphics.setColor(0);
            this.drawAlignedText(text, this.imageCX + 16 + (this.images[3][5].getWidth() >> 1), this.imageCY - 27 + 5, 1);
            return;
         }
         case 3:
            // Whichever side has hp 0 slides down 4 px per slideOffset step.
            this.graphics.drawImage(this.images[3][1], this.imageCX, this.imageCY + (this.enemyHp == 0 ? this.slideOffset << 2 : 0), 0);
            this.graphics.drawImage(this.images[3][0], this.imageAX, this.imageAY + (this.playerHp == 0 ? this.slideOffset << 2 : 0), 0);
            break;
         case 4:
            // On even startTime values the upper 195 px flash white instead of showing the
            // sprites.
            if ((this.startTime & 1L) == 0L) {
               this.graphics.setColor(16777215);
               this.graphics.fillRect(0, 0, 240, 195);
            } else {
               this.drawSpriteRegion(this.images[3][1], this.imageCX, this.imageCY + (this.enemyHp == 0 ? this.slideOffset << 2 : 0), this.flagA3 ? 1 : 0);
               this.graphics.drawImage(this.images[3][0], this.imageAX + 50, this.imageAY - 5, 0);
            }
            break;
         case 5:
            if ((this.startTime & 1L) == 0L) {
               this.graphics.setColor(16777215);
               this.graphics.fillRect(0, 0, 240, 195);
            } else {
               this.graphics.drawImage(this.images[3][1], this.imageCX - 60, this.imageCY + 3, 0);
               this.drawSpriteRegion(this.images[3][0], this.imageAX, this.imageAY, this.flagA3 ? 1 : 0);
            }
      }
   }

   // Nearest-neighbour scaling; scale is a fixed-point factor where 256 means 1.0
   private void scaleImageBuffer(int index, int scale, int width, int height) {
      // Example: width 40 and scale 128 give newWidth 20. xStep is then (40<<16)/20 = 131072,
      // which is 2.0 in 16.16 fixed point, so every second source pixel is used.
      int newWidth = width * scale >> 8;
      int newHeight = height * scale >> 8;
      // If width*scale or height*scale is under 256, the new size is 0 and this division throws.
      // The dst array must hold newWidth*newHeight pixels.
      int xStep = (width << 16) / newWidth;
      int yStep = (height << 16) / newHeight;
      int[] src = this.objectPixels[index];
      int[] dst = this.actorPath[index];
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
      this.state = 2;
      this.selectedIndex = 0;
      this.releaseFrom(0);
      this.resetState();
      this.loadImages(0);
      this.resetCounters();
      this.config[12] = 0;
   }

   // Reads a little-endian 16-bit value
   private static short readShort(InputStream in) throws IOException {
      // Low byte comes first: bytes 0x34 then 0x12 give 0x1234. At end of stream read() returns
      // -1, so the result is 0xFFFF, which is -1 as a short.
      return (short)(in.read() & 255 | in.read() << 8 & '\uff00');
   }

   private void resetCounters() {
      this.cloudOffset = 0;
      this.frameCounter3 = 0;
      this.frameTick = 0;
      this.fp = 0;
      this.frameDepth = 0;
      // frameDepth has just been set to 0, so this clears frames[4].
      this.frames[this.frameDepth + 4] = 0;
   }

   private void loadResources() {
      try {
         InputStream in = this.getClass().getResourceAsStream("/s");
         // Masking makes the length unsigned (0 to 65535). A zero length leaves byteData null, and
         // the same holds for charBuffer below.
         int len = readShort(in) & '\uffff';
         if (len > 0) {
            this.byteData = new byte[len];

            for (int idx = 0; idx < len; idx++) {
               this.byteData[idx] = (byte)in.read();
            }
         }

         len = readShort(in) & '\uffff';
         if (len > 0) {
            this.charBuffer = new char[len];

            for (int idx = 0; idx < len; idx++) {
               // Each char is one little-endian 16-bit unit. Its sign is dropped by the char cast.
               this.charBuffer[idx] = (char)readShort(in);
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
         this.flagD = dis.readBoolean();
         // This skips config[0]. saveRecordStore writes every slot, but only slots 1 onward are
         // restored, so config[0] keeps its current value.
         dis.readInt();

         // The read order must match saveRecordStore exactly: boolean, then config.length ints,
         // then loadState, then the charBuffer ranges.
         for (int idx = 1; idx < this.config.length; idx++) {
            this.config[idx] = dis.readInt();
         }

         this.loadState = dis.readInt();
         // Table at offset: entry count, then (start, length) pairs of saved ranges in charBuffer
         char count = this.charBuffer[offset++];

         // Save and load must be given the same offset, or the ranges read back will not line up
         // with those written.
         for (int row = 0; row < count; row++) {
            int rowStart = this.charBuffer[offset] & '\uffff';
            int rowLen = this.charBuffer[offset + 1];

            for (int col = 0; col < rowLen; col++) {
               this.charBuffer[rowStart + col] = (char)dis.readShort();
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
      // flagD check.
      this.indexP = this.currentChoice;
      this.currentChoice = trackId;
      if (!this.flagD) {
         return;
      }

      try {
         this.stopMusic();
         // Track 3 loads the resource "/3.mid".
         this.inputStream = this.getClass().getResourceAsStream(new StringBuffer("/").append(trackId).append(".mid").toString());
         this.player = Manager.createPlayer(this.inputStream, "audio/midi");
         this.player.realize();
         this.player.prefetch();
         // MMAPI rejects setLoopCount on a started player, so it has to come before start(). A
         // count of -1 loops without end.
         this.player.setLoopCount(loopCount);
         this.player.start();
         this.player.setMediaTime(0L);
      } catch (Exception e) {
      }
   }

   private void stopMusic() {
      try {
         // 400 is Player.STARTED
         if (this.player.getState() == 400) {
            this.player.stop();
            this.player.close();
            this.inputStream.close();
         }
      } catch (Exception e) {
      }
   }

   private final void saveRecordStore(int offset) {
      try {
         RecordStore rs;
         boolean isNew;
         try {
            rs = RecordStore.openRecordStore("SexyCity", false);
            isNew = false;
         } catch (RecordStoreNotFoundException e) {
            // A new store gives its first added record ID 1, which is the ID loadRecordStore reads
            // and setRecord overwrites.
            rs = RecordStore.openRecordStore("SexyCity", true);
            isNew = true;
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeBoolean(this.flagD);

         for (int idx = 0; idx < this.config.length; idx++) {
            dos.writeInt(this.config[idx]);
         }

         dos.writeInt(this.loadState);
         char count = this.charBuffer[offset++];

         for (int row = 0; row < count; row++) {
            char rowStart = this.charBuffer[offset];
            char rowLen = this.charBuffer[offset + 1];

            for (int col = 0; col < rowLen; col++) {
               dos.writeShort(this.charBuffer[rowStart + col]);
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
      }
   }

   public final void keyPressed(int key) {
      // Key presses are ignored while config[42] is non-zero.
      if (this.config[42] == 0) {
         this.cursorX3 = key;
         this.actionKey = key;
         this.cursorDepth = 0;
      }
   }

   public final void keyReleased(int key) {
      // Only movement is cleared here. actionKey keeps the last pressed key.
      this.cursorX3 = 0;
      this.cursorDepth = -1;
   }

   private void updateGame() {
      if (this.cursorX3 != 0) {
         this.checkTouchButtons();
      }

      for (int slot = 0; slot < 5; slot++) {
         // Only an idle slot can start, and only when the random byte is below 2.
         if (this.nextRandomByte() < 2 && this.fallingItems[slot][2] == 10) {
            this.fallingItems[slot][2] = 20;
            this.fallingItems[slot][1] = this.nextRandomByte() % 360;
         }

         if (this.fallingItems[slot][2] == 20) {
            // x advances 1 px per tick up to 257. The item then returns to idle at x 0.
            if (this.fallingItems[slot][0] <= 256) {
               this.fallingItems[slot][0]++;
            } else {
               this.fallingItems[slot][0] = 0;
               this.fallingItems[slot][2] = 10;
            }
         }
      }

      // This runs on the first tick only, as long as frameCounter is not reset.
      if (++this.frameCounter == 1) {
         this.addSprite(80, 48, 0, 0, 0, 10);
      }

      this.dirty = true;
      switch (this.cursorX3) {
         case -4:
         case 54:
            // The cursor moves 8 px per tick and is clamped to 0..228 horizontally and 0..180
            // vertically. The codes 50, 52, 54 and 56 are the 2, 4, 6 and 8 number keys.
            this.cursorX2 += 8;
            if (this.cursorX2 > 228) {
               this.cursorX2 = 228;
            }
            break;
         case -3:
         case 52:
            this.cursorX2 -= 8;
            if (this.cursorX2 < 0) {
               this.cursorX2 = 0;
            }
            break;
         case -2:
         case 56:
            this.cursorY2 += 8;
            if (this.cursorY2 > 180) {
               this.cursorY2 = 180;
            }
            break;
         case -1:
         case 50:
            this.cursorY2 -= 8;
            if (this.cursorY2 < 0) {
               this.cursorY2 = 0;
            }
      }

      switch (this.actionKey) {
         case -6:
         case -5:
         // 53 is the 5 number key. The action runs only while the cursor is over a button.
         case 53:
            if (this.indexS >= 0) {
               this.push(this.indexS);
               this.releaseFrom(this.spriteCount - 1);
               this.popState();
               this.releaseImages(1);
            }
      }
   }

   private void checkTouchButtons() {
      this.graphics.setClip(0, 0, 240, 320);

      for (int button = 0; button < 6; button++) {
         // bufferY holds six rectangles of four ints (x, y, w, h). Button n uses indices 4n to
         // 4n+3.
         if (this.hitTest(this.bufferY[button << 2], this.bufferY[(button << 2) + 1], this.bufferY[(button << 2) + 2], this.bufferY[(button << 2) + 3])) {
            // The first button hit wins. If no button is hit, the loop ends with indexS at -1 and
            // flagM false.
            this.indexS = button;
            this.flagM = true;
            return;
         }

         this.indexS = -1;
         this.flagM = false;
      }
   }

   private boolean hitTest(int rectX, int rectY, int rectW, int rectH) {
      // The rectangle is shifted 6 px left and 7 px up. With x 100 and w 20, cursorX2 must be in
      // 94..114.
      return this.cursorX2 >= rectX - 6
         && this.cursorX2 <= rectX + rectW - 6
         && this.cursorY2 >= rectY - 7
         && this.cursorY2 <= rectY + rectH - 7;
   }

   private void drawMenuScene() {
      this.graphics.setClip(0, 0, 240, 195);
      this.paintObjects(-1);
      this.graphics.setClip(0, 0, 240, 195);
      // Items and cursor appear only from the third tick on.
      if (this.frameCounter > 2) {
         this.drawFallingItems();
         this.drawCursorSprite();
      }
   }

   private void drawCursorSprite() {
      if (this.flagM) {
         this.graphics.drawImage(this.images[1][0], this.cursorX2, this.cursorY2 + 2 * ((int)this.startTime & 1), 0);
      } else {
         this.graphics.drawImage(this.images[1][0], this.cursorX2, this.cursorY2, 0);
      }
   }

   private void drawFallingItems() {
      this.graphics.setClip(0, 0, 240, 195);

      for (int slot = 0; slot < 5; slot++) {
         // The second image is drawn 15 px lower in a separate first pass, so every item in the
         // second pass lies over all of them.
         if (this.fallingItems[slot][2] == 20) {
            this.graphics.drawImage(this.images[1][2], this.fallingItems[slot][0] - 16, this.fallingItems[slot][1] + 0 + 15, 0);
         }
      }

      for (int slot = 0; slot < 5; slot++) {
         if (this.fallingItems[slot][2] == 20) {
            this.graphics.drawImage(this.images[1][1], this.fallingItems[slot][0] - 16, this.fallingItems[slot][1] + 0, 0);
         }
      }
   }

   private void drawHud() {
      this.graphics.drawImage(this.images[4][1], this.bufferAB[0], this.bufferAC[0], 0);
      this.graphics.drawImage(this.images[4][1], this.bufferAB[1], this.bufferAC[0], 0);
      // A 17x11 clip shows the left 17 px of the image at bufferAB[2]. The next draw is shifted 17
      // px so its right part shows at bufferAB[3].
      this.graphics.setClip(this.bufferAB[2], this.bufferAC[1], 17, 11);
      this.graphics.drawImage(this.images[4][2], this.bufferAB[2], this.bufferAC[1], 0);
      this.graphics.setClip(this.bufferAB[3], this.bufferAC[1], 17, 11);
      this.graphics.drawImage(this.images[4][2], this.bufferAB[3] - 17, this.bufferAC[1], 0);
      this.graphics.setClip(0, 0, 240, 195);
      // Maps 0-100 onto 0-23 px: a value of 50 fills 11 px.
      this.barFillA = this.config[39] * 23 / 100;
      this.barFillB = this.config[40] * 23 / 100;
      this.graphics.setColor(7960795);
      this.graphics.fillRect(this.bufferAB[4], this.bufferAC[2] - this.barFillA, 8, this.barFillA);
      this.graphics.setColor(15495015);
      // Bar B is measured up from a fixed bottom at bufferAC[3]+23.
      this.graphics.fillRect(this.bufferAB[5], this.bufferAC[3] + 23 - this.barFillB, 8, this.barFillB);
   }

   private void drawPanel(int x, int y, int width, int height) {
      this.graphics.setColor(15854818);
      this.graphics.fillRect(x, y, width, height);
      this.graphics.setColor(11845291);
      this.graphics.drawRect(x, y, width - 4, height - 3);

      for (int dx = 0; dx < width; dx += 10) {
         // The bottom edge is tiled in 10-px clips.
         this.graphics.setClip(x + dx, y + height - 2, 10, 2);
         this.drawSpriteRegion(this.images[2][1], x + dx, y + height - 3, 2);
      }

      for (int dy = 0; dy < height; dy += 4) {
         this.graphics.setClip(x + width - 4, y + dy, 4, 5);
         // A 4-px clip shows only columns 12-15 of the image, because it is drawn 16 px left of
         // the right edge.
         this.graphics.drawImage(this.images[2][3], x + width - 16, y + dy, 0);
      }

      // The clip ends at 195 px high, not the full screen.
      this.graphics.setClip(0, 0, 240, 195);
   }

   private void drawOptionsMenu() {
      for (int row = 0; row < this.config[37]; row++) {
         // 1+(row*24-1) equals row*24, so panels stack 24 px apart.
         this.drawPanel(0, 1 + (row * 24 - 1), 60, 24);
         if (this.selectedIndex == row) {
            this.drawSpriteRegion(this.images[2][9], this.bufferZ[0] + 2 * ((int)this.startTime & 1), this.bufferAA[0] + (row * 24 - 1), 1);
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
               // Each row shows the next 20-px band of a vertical strip. Row 0 shows image rows
               // 20-39, row 1 shows 40-59, and row 2 shows 60-79. With a single row, the draw
               // above shows rows 0-18 instead.
               this.graphics.drawImage(this.images[4][3], 2, 1 + row * 24 - 20 * (1 + row), 0);
            }
      }

      this.graphics.setClip(0, 0, 240, 320);
      this.graphics.drawImage(this.images[4][0], 184, 0, 0);
      // selectedIndex - config[37] is the position in the right-hand list. The arrows move 29 px
      // per item.
      this.graphics.drawImage(this.images[2][9], this.bufferZ[1] - 2 * ((int)this.startTime & 1), this.bufferAA[1] + (this.selectedIndex - this.config[37]) * 29, 0);
      this.drawSpriteRegion(this.images[2][9], this.bufferZ[2] + 2 * ((int)this.startTime & 1), this.bufferAA[2] + (this.selectedIndex - this.config[37]) * 29, 1);
      this.graphics.setColor(4604735);
      switch (this.config[37]) {
         case 1:
            this.graphics.drawString(this.menuLabels[this.selectedIndex - this.config[37] + 1], 10, 205, 0);
            break;
         case 2:
         default:
            break;
         case 3:
            this.graphics.drawString(this.menuTextsB[this.selectedIndex - this.config[37] + 3], 10, 205, 0);
      }

      this.drawHud();
   }
}
