import java.io.InputStream;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private byte[] byteData;
   private char[] charBuffer;
   private int[] widths = new int[128];
   private int[] bufferWidth = new int[80];
   private int frameCount;
   private int state = 0;
   private int[] config = new int[68];
   private final int[] thresholds = {50, 100, 150, 200};
   private int blockCounter;
   public static final int[] STEP_TABLE;
   private Graphics graphics;
   private Image offscreenImage;
   public String titleText;
   public String message;
   public int frameCounter2;
   public int scrollPos;
   private static int[] palette2;
   private byte[][] tileData;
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
   private boolean[] actorAlive;
   private int[][] actorPath;
   private boolean[][] actorBlocked;
   private int[] actorSpeed;
   private int[] actorTimer;
   private final String[] heroNames;
   private final int[] attackDamage;
   private Image[] spriteImages;
   private int[] actorLayer;
   private int[] actorOrder;
   private boolean dirty;
   private int indexA;
   private int indexB;
   private int indexC;
   private int indexD;
   private final int[] bufferT;
   private int indexE;
   private int indexF;
   private boolean exitRequested;
   private Image[] imagesB;
   public char[][] charRows;
   private final int[] bufferW;
   public int cursorPosition;
   public int actionKey;
   public int cursorDepth;

   private void updateAnimations() {
      // screen shake (1) and alternating vertical bounce (2, 3)
      if(this.indexE != 0) {
         this.dirty = true;
         switch(this.indexE) {
         case 1:
            // With indexC 8 and a non-negative random value r the offset is -4 + r % 8, i.e. -4 to
            // 3. indexC must be non-zero while phase 1 runs.
            this.indexA = -(this.indexC >> 1) + this.nextRandomByte() % this.indexC;
            this.indexB = -(this.indexC >> 1) + this.nextRandomByte() % this.indexC;
            // Phase 1 stops itself and clears the offsets. Phases 2 and 3 hand over to each other
            // and stop only when indexE is changed elsewhere.
            if(this.indexD >= this.bufferT[1]) {
               this.indexE = 0;
               this.indexB = 0;
               this.indexA = 0;
            }
            break;
         case 2:
            // Moves up for the first half of bufferT[2] frames and down for the rest; any drift
            // left over is dropped by the reset below.
            if(this.indexD <= this.bufferT[2] >> 1) {
               this.indexB -= 2;
            } else {
               this.indexB += 2;
            }

            if(this.indexD >= this.bufferT[2]) {
               this.indexB = 0;
               this.indexA = 0;
               // indexD is reset before the increment at the end, so the next phase counts from 1.
               this.indexD = 0;
               this.indexE = 3;
            }
            break;
         case 3:
            if(this.indexD <= this.bufferT[3] >> 1) {
               this.indexB -= 4;
            } else {
               this.indexB += 4;
            }

            // Phase 3 tests with > rather than >=, so it runs one frame longer than phase 2 would
            // for the same length.
            if(this.indexD > this.bufferT[3]) {
               this.indexB = 0;
               this.indexA = 0;
               this.indexD = 0;
               this.indexE = 2;
            }
            break;
         default:
            break;
         }

         ++this.indexD;
      }

      int[] palette = palette2;
      for(int index = this.spriteCount - 1; index >= 0; --index) {
         // actorHp selects the effect mode and actorMaxHp counts its frames. continue skips the
         // shared move at the end of the loop, and break runs it.
         switch(this.actorHp[index]) {
         case 0:
            if(this.actorMaxHp[index] == 0) {
               this.dirty = true;
               if(this.actorAlive[index]) {
                  this.createObjectImage(index, this.actorPath[index]);
               } else {
                  this.refreshObjectPixels(index);
                  this.createObjectImage(index, this.objectPixels[index]);
               }

               ++this.actorMaxHp[index];
            }
            continue;
         case 1:
            // random dissolve in
            if(this.actorMaxHp[index] < 1 << this.actorTimer[index]) {
               this.dirty = true;
               // Pixels are split into blocks of step = 2^actorTimer, with one new pixel per block
               // each frame, so after step frames every pixel of a full block is set. If
               // nextRandomByte yields 0..255, the shift of 8 - actorTimer maps it to 0..step-1;
               // e.g. actorTimer 3 gives step 8 and shift 5. actorTimer must stay at most 8.
               int step = 1 << this.actorTimer[index];
               int shift = 8 - this.actorTimer[index];
               int length = this.objectPixels[index].length;

               for(int start = 0; start < length; start += step) {
                  int pos;
                  if((pos = (this.nextRandomByte() >> shift) + start) < length) {
                     // Probes forward, wrapping to the block start, to the next pixel not yet set.
                     // This ends only while the block still has a free pixel, which the limit of
                     // step frames keeps for full blocks. actorBlocked must be all false when the
                     // effect starts.
                     while(this.actorBlocked[index][pos]) {
                        ++pos;
                        if(pos == start + step) {
                           pos = start;
                        }
                     }

                     byte colorIndex;
                     if(this.actorAlive[index]) {
                        this.objectPixels[index][pos] = this.actorPath[index][pos];
                     } else if((colorIndex = this.tileData[this.actorX[index]][pos]) != 0) {
                        // actorY picks a bank of 16 palette entries and the tile byte indexes into
                        // it; e.g. bank 2 and index 5 read palette[37]. Index 0 is transparent and
                        // is left as it is.
                        this.objectPixels[index][pos] = palette[(this.actorY[index] << 4) + colorIndex];
                     }

                     this.actorBlocked[index][pos] = true;
                  }
               }

               ++this.actorMaxHp[index];
               if(this.actorMaxHp[index] == step) {
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }
            continue;
         case 2:
            // random dissolve out
            if(this.actorMaxHp[index] == 0) {
               this.dirty = true;
               if(this.actorAlive[index]) {
                  // Array assignment shares actorPath's array, so pixels cleared below are cleared
                  // in actorPath[index] too.
                  this.objectPixels[index] = this.actorPath[index];
               } else {
                  this.refreshObjectPixels(index);
               }
            }

            if(this.actorMaxHp[index] < 1 << this.actorTimer[index]) {
               this.dirty = true;
               int step = 1 << this.actorTimer[index];
               int shift = 8 - this.actorTimer[index];
               int length = this.objectPixels[index].length;

               for(int start = 0; start < length; start += step) {
                  int pos;
                  if((pos = (this.nextRandomByte() >> shift) + start) < length) {
                     while(this.actorBlocked[index][pos]) {
                        ++pos;
                        if(pos == start + step) {
                           pos = start;
                        }
                     }

                     this.objectPixels[index][pos] = 0;
                     this.actorBlocked[index][pos] = true;
                  }
               }

               ++this.actorMaxHp[index];
               if(this.actorMaxHp[index] == step) {
                  this.removeObject(index);
               }
            }
            continue;
         case 3:
            // strip-wise reveal
            if(this.actorMaxHp[index] < this.actorTimer[index]) {
               this.dirty = true;
               int width = this.actorLayer[index];
               int height = this.actorOrder[index];
               // Strip height is the row count divided and rounded up, so the last strip may be
               // short; e.g. 30 rows in 4 strips gives 8-row strips and stripSize = 8 * width.
               int stripSize = (height + this.actorTimer[index] - 1) / this.actorTimer[index] * width;
               int base = stripSize * this.actorMaxHp[index];
               int pos;

               // Runs four rows past the strip. In the tile path the extra +2 plus ++ steps by 3
               // there, so those rows get only every third pixel ahead of the next strip.
               for(int offset = 0; offset < stripSize + (width << 2) && (pos = base + offset) < this.objectPixels[index].length; ++offset) {
                  if(this.actorAlive[index]) {
                     this.objectPixels[index][pos] = this.actorPath[index][pos];
                  } else {
                     byte colorIndex;
                     if((colorIndex = this.tileData[this.actorX[index]][pos]) != 0) {
                        this.objectPixels[index][pos] = palette[(this.actorY[index] << 4) + colorIndex];
                     }

                     if(offset >= stripSize) {
                        offset += 2;
                     }
                  }
               }

               ++this.actorMaxHp[index];
               if(this.actorMaxHp[index] == this.actorTimer[index]) {
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }
            continue;
         case 4:
            // strip-wise hide, from the last strip upwards
            if(this.actorMaxHp[index] == 0) {
               this.dirty = true;
               if(this.actorAlive[index]) {
                  this.objectPixels[index] = this.actorPath[index];
               } else {
                  this.refreshObjectPixels(index);
               }
            }

            if(this.actorMaxHp[index] < this.actorTimer[index]) {
               this.dirty = true;
               int width = this.actorLayer[index];
               int height = this.actorOrder[index];
               int stripSize = (height + this.actorTimer[index] - 1) / this.actorTimer[index] * width;
               // Strips are hidden last first: counter 0 clears strip actorTimer - 1, and the
               // final frame clears strip 0.
               int base = stripSize * (this.actorTimer[index] - 1 - this.actorMaxHp[index]);
               int pos;

               // The four rows above the strip are thinned as well, except for strip 0, which has
               // none above. There the extra +2 makes steps of 4, clearing two of every four
               // pixels; inside the strip each step of 2 clears a pixel pair.
               for(int offset = base == 0 ? 0 : 0 - (width << 2); offset < stripSize && (pos = base + offset) < this.objectPixels[index].length; offset += 2) {
                  if(pos >= 0) {
                     if(offset < 0) {
                        offset += 2;
                     }

                     this.objectPixels[index][pos + 1] = 0;
                     this.objectPixels[index][pos] = 0;
                  }
               }

               ++this.actorMaxHp[index];
               if(this.actorMaxHp[index] == this.actorTimer[index]) {
                  this.removeObject(index);
               }
            }
            continue;
         case 5:
            // interleaved reveal
            if(this.actorMaxHp[index] < 1 << this.actorTimer[index]) {
               this.dirty = true;
               int step = 1 << this.actorTimer[index];
               int length = this.objectPixels[index].length;
               int pos;

               // Frame k fills positions k, k + step, k + 2 * step, and so on, so after step
               // frames every pixel is filled; e.g. actorTimer 2 fills 0, 4, 8 on frame 0 and 1,
               // 5, 9 on frame 1.
               for(int start = 0; start < length && (pos = this.actorMaxHp[index] + start) < length; start += step) {
                  byte colorIndex;
                  if(this.actorAlive[index]) {
                     this.objectPixels[index][pos] = this.actorPath[index][pos];
                  } else if((colorIndex = this.tileData[this.actorX[index]][pos]) != 0) {
                     this.objectPixels[index][pos] = palette[(this.actorY[index] << 4) + colorIndex];
                  }
               }

               ++this.actorMaxHp[index];
               if(this.actorMaxHp[index] == step) {
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }
            continue;
         case 6:
            // interleaved hide
            if(this.actorMaxHp[index] == 0) {
               this.dirty = true;
               if(this.actorAlive[index]) {
                  this.objectPixels[index] = this.actorPath[index];
               } else {
                  this.refreshObjectPixels(index);
               }
            }

            if(this.actorMaxHp[index] < 1 << this.actorTimer[index]) {
               this.dirty = true;
               int step = 1 << this.actorTimer[index];
               int length = this.objectPixels[index].length;
               int pos;

               for(int start = 0; start < length && (pos = this.actorMaxHp[index] + start) < length; start += step) {
                  this.objectPixels[index][pos] = 0;
               }

               ++this.actorMaxHp[index];
               if(this.actorMaxHp[index] == step) {
                  this.removeObject(index);
               }
            }
            continue;
         case 7:
            // wave effect, cycles through 36 phases
            this.dirty = true;
            if(this.actorMaxHp[index] == 0) {
               if(this.actorAlive[index]) {
                  this.createObjectImage(index, this.actorPath[index]);
               } else {
                  this.refreshObjectPixels(index);
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }

            ++this.actorMaxHp[index];
            // The counter cycles 1 to 35 and never returns to 0, so the image is built only on the
            // first frame; paintObjects uses the counter as the wave phase.
            if(this.actorMaxHp[index] == 36) {
               this.actorMaxHp[index] = 1;
            }
            continue;
         case 8:
         case 12:
            // mosaic
            this.dirty = true;
            if(this.actorMaxHp[index] == 0) {
               if(this.actorAlive[index]) {
                  // The source array moves to objectPixels and actorPath[index] becomes null for
                  // this object.
                  this.objectPixels[index] = this.actorPath[index];
                  this.actorPath[index] = null;
                  System.gc();
               } else {
                  this.refreshObjectPixels(index);
               }
            }

            if(this.actorMaxHp[index] < this.actorTimer[index]) {
               ++this.actorMaxHp[index];
               // Only mode 12 ends: once fully sharp it becomes mode 0 with a built image, and
               // mode 0 then does nothing because its counter is not 0. Mode 8 stays at its
               // coarsest block.
               if(this.actorMaxHp[index] == this.actorTimer[index] && this.actorHp[index] == 12) {
                  this.createObjectImage(index, this.objectPixels[index]);
                  this.actorHp[index] = 0;
               }
            }
            continue;
         case 9:
            // jitter around the target position
            this.dirty = true;
            if(this.actorMaxHp[index] == 0) {
               if(!this.actorAlive[index]) {
                  this.refreshObjectPixels(index);
               }

               ++this.actorMaxHp[index];
            }

            // A random position within actorTimer either side of the target. actorTimer must be
            // non-zero or the modulo throws.
            this.actorDir[index] = this.actorAnim[index] - this.actorTimer[index] + this.nextRandomByte() % (this.actorTimer[index] << 1);
            this.actorFrame[index] = this.actorState[index] - this.actorTimer[index] + this.nextRandomByte() % (this.actorTimer[index] << 1);
            continue;
         case 10:
            // Rebuilt on the first frame or whenever the image is missing, then falls out of the
            // switch to the shared move.
            if(this.actorMaxHp[index] == 0 || this.spriteImages[index] == null) {
               this.refreshObjectPixels(index);
               this.createObjectImage(index, this.objectPixels[index]);
            }
            break;
         case 11:
            // interleaved reveal as a black silhouette
            if(this.actorMaxHp[index] < 1 << this.actorTimer[index]) {
               this.dirty = true;
               int step = 1 << this.actorTimer[index];
               int length = this.objectPixels[index].length;
               int pos;

               for(int start = 0; start < length && (pos = this.actorMaxHp[index] + start) < length; start += step) {
                  if(this.actorAlive[index]) {
                     this.objectPixels[index][pos] = this.actorPath[index][pos];
                  } else if(this.tileData[this.actorX[index]][pos] != 0) {
                     // Opaque black (alpha 0xFF, RGB 0) for every non-transparent tile pixel.
                     this.objectPixels[index][pos] = -16777216;
                  }
               }

               ++this.actorMaxHp[index];
               if(this.actorMaxHp[index] == step) {
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }
            continue;
         case 13:
            // scaled image moving towards its target
            if(this.actorMaxHp[index] == 0) {
               this.dirty = true;
               // Width and height are stored unsigned in the last two bytes of the tile entry, so
               // each is at most 255.
               int width = this.tileData[this.actorX[index]][this.tileData[this.actorX[index]].length - 2] & 255;
               int height = this.tileData[this.actorX[index]][this.tileData[this.actorX[index]].length - 1] & 255;
               if(!this.actorAlive[index]) {
                  this.refreshObjectPixels(index);
               }

               // actorTimer is a scale in 256ths here, so the move below counts frames with
               // actorSpeed instead.
               this.scaleImageBuffer(index, this.actorTimer[index], width, height);
               // Outside state 1 the unscaled pixels are dropped, and only the scaled copy in
               // actorPath is kept.
               if(this.state != 1) {
                  this.objectPixels[index] = null;
                  System.gc();
               }

               this.createObjectImage(index, this.actorPath[index]);
               ++this.actorMaxHp[index];
            } else if(this.actorMaxHp[index] < this.actorSpeed[index]) {
               this.dirty = true;
               int remaining = this.actorSpeed[index] - this.actorMaxHp[index];
               this.actorDir[index] += (this.actorAnim[index] - this.actorDir[index]) / remaining;
               this.actorFrame[index] += (this.actorState[index] - this.actorFrame[index]) / remaining;
               ++this.actorMaxHp[index];
            }
            continue;
         case 14:
            // objectPixels holds a shape record here, not pixels: [0] kind, [1] whether it moves,
            // [2] colour or name index, [3] and [4] size.
            switch(this.objectPixels[index][1]) {
            case 1:
               if(this.actorMaxHp[index] < this.actorTimer[index]) {
                  this.dirty = true;
                  int remaining = this.actorTimer[index] - this.actorMaxHp[index];
                  this.actorDir[index] += (this.actorAnim[index] - this.actorDir[index]) / remaining;
                  this.actorFrame[index] += (this.actorState[index] - this.actorFrame[index]) / remaining;
                  ++this.actorMaxHp[index];
               }
               continue;
            default:
               continue;
            }
         case 15:
            // reveal widening from the centre column
            if(this.actorMaxHp[index] < this.actorTimer[index]) {
               this.dirty = true;
               // The visible band grows from the centre, and actorY is the row width here; e.g.
               // width 40 and actorTimer 4 show 10 columns (15 to 24) on the first frame and all
               // 40 on the last.
               int visibleWidth = this.actorY[index] * (this.actorMaxHp[index] + 1) / this.actorTimer[index];

               for(int row = 0; row < this.actorPath[index].length; row += this.actorY[index]) {
                  for(int column = this.actorY[index] - visibleWidth >> 1; column < (this.actorY[index] - visibleWidth >> 1) + visibleWidth; ++column) {
                     this.objectPixels[index][row + column] = this.actorPath[index][row + column];
                  }
               }

               ++this.actorMaxHp[index];
               if(this.actorMaxHp[index] == this.actorTimer[index]) {
                  // Both pixel arrays are released once the image is built, so only
                  // spriteImages[index] remains.
                  this.actorPath[index] = null;
                  System.gc();
                  this.createObjectImage(index, this.objectPixels[index]);
                  this.objectPixels[index] = null;
               }
            }
            continue;
         case 16:
         case 17:
            // fade to grey (16) or from grey (17)
            if(this.actorMaxHp[index] < this.actorTimer[index]) {
               this.dirty = true;
               int level;
               // Shift binds looser than minus, so this is ((timer - counter - 1) << 4) / timer.
               // With timer 4, mode 16 gives levels 12, 8, 4, 0 and mode 17 gives 4, 8, 12, 16,
               // where 16 is full colour and 0 is grey.
               if(this.actorHp[index] == 16) {
                  level = (this.actorTimer[index] - this.actorMaxHp[index] - 1 << 4) / this.actorTimer[index];
               } else {
                  level = (this.actorMaxHp[index] + 1 << 4) / this.actorTimer[index];
               }

               for(int pos = 0; pos < this.actorPath[index].length; ++pos) {
                  if(this.actorPath[index][pos] != 0) {
                     // A run of identical source pixels reuses the result already computed for the
                     // previous one.
                     if(pos > 0 && this.actorPath[index][pos] == this.actorPath[index][pos - 1]) {
                        this.objectPixels[index][pos] = this.objectPixels[index][pos - 1];
                     } else {
                        int red = this.actorPath[index][pos] >> 16 & 255;
                        int green = this.actorPath[index][pos] >> 8 & 255;
                        int blue = this.actorPath[index][pos] & 255;
                        // The sum times 5/16 approximates the mean of the three channels; white
                        // (765) gives 239.
                        int gray = (red + green + blue) * 5 >> 4;
                        // Each channel moves from grey towards its own value by level/16 and is
                        // then masked to one byte.
                        int color = gray + ((red - gray) * level >> 4) & 255;
                        int greenPart = gray + ((green - gray) * level >> 4) & 255;
                        int bluePart = gray + ((blue - gray) * level >> 4) & 255;
                        color = color << 8 | greenPart;
                        color = color << 8 | bluePart;
                        this.objectPixels[index][pos] = -16777216 | color;
                     }
                  } else {
                     // Transparent source pixels stay fully transparent; all others are written
                     // fully opaque.
                     this.objectPixels[index][pos] = 0;
                  }
               }

               ++this.actorMaxHp[index];
               if(this.actorMaxHp[index] == this.actorTimer[index]) {
                  this.actorPath[index] = null;
                  System.gc();
                  this.createObjectImage(index, this.objectPixels[index]);
               }
            }
            continue;
         case 18:
            break;
         default:
            continue;
         }

         // move towards the target position
         if(this.actorMaxHp[index] < this.actorTimer[index]) {
            this.dirty = true;
            int remaining = this.actorTimer[index] - this.actorMaxHp[index];
            this.actorDir[index] += (this.actorAnim[index] - this.actorDir[index]) / remaining;
            this.actorFrame[index] += (this.actorState[index] - this.actorFrame[index]) / remaining;
            ++this.actorMaxHp[index];
         }
      }

      System.gc();
   }

   private void scrollBack(int phase) {
      // Object 0 stays in place. config[22] keeps the total horizontal offset applied to the
      // others.
      for(int index = 1; index < this.spriteCount; ++index) {
         this.setObjectMoving(index, phase + 1, -300, 0);
      }

      this.config[22] -= 300;
   }

   private void panView(int phase, int dx, int dy) {
      // dx is applied with 30 added, and config[22] records the same shifted value; panView(p,
      // -30, 0) moves nothing sideways.
      dx += 30;

      for(int index = 1; index < this.spriteCount; ++index) {
         this.setObjectMoving(index, phase, dx, dy);
      }

      this.config[22] += dx;
      this.config[23] += dy;
   }

   private void renderScene(int frame, int duration) {
      this.loadFrameBlock(this.config[20], this.config[21]);
      // Uses the offsets accumulated in config[22] and config[23] by scrollBack and panView.
      this.addLayeredFrame(this.config[20], this.config[21], 0, frame, this.config[22], this.config[23], duration);
   }

   private void startPhase(int phase, int amplitude) {
      this.indexE = phase;
      // indexC is read only by phase 1.
      this.indexC = amplitude;
      this.indexD = 0;
      this.indexB = 0;
      this.indexA = 0;
   }

   private void paintObjects(int limit) {
      if(this.dirty) {
         this.graphics.setClip(0, 0, 240, 195);
         // States 1 and 2 draw over what is already there on the full 240x320 area. Other states
         // first clear the 240x195 area to black.
         if(this.state != 1 && this.state != 2) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 195);
         } else {
            this.graphics.setClip(0, 0, 240, 320);
         }

         // Object 0 is not drawn while config[12] is non-zero.
         int first = this.config[12] == 0?0:1;

         for(int index = first; index < (limit == -1?this.spriteCount:limit); ++index) {
            int width = 0;
            int height = 0;
            // Modes 14, 15 and 18 do not take their size from a tile entry, so none is read for
            // them.
            if(this.actorHp[index] != 15 && this.actorHp[index] != 18 && this.actorHp[index] != 14) {
               width = this.tileData[this.actorX[index]][this.tileData[this.actorX[index]].length - 2] & 255;
               height = this.tileData[this.actorX[index]][this.tileData[this.actorX[index]].length - 1] & 255;
            }

            switch(this.actorHp[index]) {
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
                  this.graphics.drawImage(this.spriteImages[index], this.actorDir[index] + this.indexA, this.actorFrame[index] + this.indexB, 0);
               } else {
                  this.graphics.drawRGB(this.objectPixels[index], 0, width, this.actorDir[index] + this.indexA, this.actorFrame[index] + this.indexB, width, height, true);
               }
               break;
            case 7:
               if(this.offscreenImage == null) {
                  break;
               }

               // each row is shifted horizontally by the wave table
               for(int row = 0; row < height; ++row) {
                  // The row shift is actorTimer/256 of the wave table entry for this row's phase.
                  // Each row is drawn through a one-pixel-high clip.
                  int shift = this.actorTimer[index] * this.bufferW[(this.actorMaxHp[index] + row) % 36] >> 8;
                  this.graphics.setClip(this.actorDir[index] + this.indexA, this.actorFrame[index] + row + this.indexB, width, 1);
                  this.graphics.drawImage(this.offscreenImage, this.actorDir[index] + shift + this.indexA, this.actorFrame[index] + this.indexB, 0);
               }

               this.graphics.setClip(0, 0, 240, 320);
               break;
            case 8:
               this.graphics.setClip(this.actorDir[index], this.actorFrame[index], width, height);
               // The block size is the counter, so 0 would never advance the loops below.
               if(this.actorMaxHp[index] == 0) {
                  break;
               }

               for(int row = 0; row < height; row += this.actorMaxHp[index]) {
                  for(int column = 0; column < width; column += this.actorMaxHp[index]) {
                     int pos = row * width + column;
                     // setColor ignores alpha, so transparent pixels are skipped to keep them from
                     // painting as solid blocks.
                     if((this.objectPixels[index][pos] & -16777216) != 0) {
                        this.graphics.setColor(this.objectPixels[index][pos]);
                        this.graphics.fillRect(column + this.actorDir[index] + this.indexA, row + this.actorFrame[index] + this.indexB, this.actorMaxHp[index], this.actorMaxHp[index]);
                     }
                  }
               }

               this.graphics.setClip(0, 0, 240, 320);
               break;
            case 12:
               this.graphics.setClip(this.actorDir[index], this.actorFrame[index], width, height);
               // The mode 12 block size shrinks from actorTimer downwards, and from the last step
               // on the exact pixels are drawn. At counter 0 nothing is drawn.
               if(this.actorMaxHp[index] + 1 >= this.actorTimer[index]) {
                  this.graphics.drawRGB(this.objectPixels[index], 0, width, this.actorDir[index] + this.indexA, this.actorFrame[index] + this.indexB, width, height, true);
               } else if(this.actorMaxHp[index] != 0) {
                  for(int row = 0; row < height; row += this.actorTimer[index] - this.actorMaxHp[index]) {
                     for(int column = 0; column < width; column += this.actorTimer[index] - this.actorMaxHp[index]) {
                        this.graphics.setColor(this.objectPixels[index][row * width + column]);
                        this.graphics.fillRect(column + this.actorDir[index] + this.indexA, row + this.actorFrame[index] + this.indexB, this.actorTimer[index] - this.actorMaxHp[index], this.actorTimer[index] - this.actorMaxHp[index]);
                     }
                  }

                  this.graphics.setClip(0, 0, 240, 320);
               }
               break;
            case 13:
               if(this.actorMaxHp[index] > 0) {
                  if(this.spriteImages[index] != null) {
                     this.graphics.drawImage(this.spriteImages[index], this.actorDir[index] + this.indexA, this.actorFrame[index] + this.indexB, 0);
                  } else {
                     // The scaled size is size * actorTimer / 256; e.g. width 40 at 128 draws 20
                     // wide.
                     this.graphics.drawRGB(this.actorPath[index], 0, width * this.actorTimer[index] >> 8, this.actorDir[index] + this.indexA, this.actorFrame[index] + this.indexB, width * this.actorTimer[index] >> 8, height * this.actorTimer[index] >> 8, true);
                  }
               }
               break;
            case 14:
               this.graphics.setClip(0, 0, 240, 320);
               this.graphics.setColor(this.objectPixels[index][2]);
               switch(this.objectPixels[index][0]) {
               case 0:
                  this.graphics.fillRect(this.actorDir[index], this.actorFrame[index], this.objectPixels[index][3], this.objectPixels[index][4]);
                  continue;
               case 1:
                  this.graphics.fillArc(this.actorDir[index], this.actorFrame[index], this.objectPixels[index][3], this.objectPixels[index][4], 0, 360);
                  continue;
               case 2:
                  this.graphics.setColor(0);
                  // Here [2] indexes heroNames. The name is drawn in black one pixel down and
                  // right, then in white on top, as a shadow.
                  this.graphics.drawString(this.heroNames[this.objectPixels[index][2]], this.actorDir[index] + 1, this.actorFrame[index] + 1, 0);
                  this.graphics.setColor(16777215);
                  this.graphics.drawString(this.heroNames[this.objectPixels[index][2]], this.actorDir[index], this.actorFrame[index], 0);
                  continue;
               default:
                  continue;
               }
            case 15:
            case 18:
               if(this.spriteImages[index] != null) {
                  this.graphics.drawImage(this.spriteImages[index], this.actorDir[index] + this.indexA, this.actorFrame[index] + this.indexB, 0);
               } else {
                  // actorY is the width and actorX the height for these modes.
                  this.graphics.drawRGB(this.objectPixels[index], 0, this.actorY[index], this.actorDir[index] + this.indexA, this.actorFrame[index] + this.indexB, this.actorY[index], this.actorX[index], true);
               }
               break;
            default:
               break;
            }
         }

         // Restores the full-screen clip, whatever the modes above left set.
         this.graphics.setClip(0, 0, 240, 320);
         this.dirty = false;
      }
   }

   private final void awaitRepaint(int target) {
      // serviceRepaints blocks until each repaint has been painted, so every step from indexF up
      // to target is shown.
      while(this.indexF < target) {
         ++this.indexF;
         this.exitRequested = true;
         this.repaint();
         this.serviceRepaints();
      }

      // Wraps only at exactly 100.
      if(this.indexF == 100) {
         this.indexF = 0;
      }

      if(this.config[54] == 1) {
         this.exitRequested = true;
      }

   }

   private void markFinished() {
      // State 2 makes paintObjects skip the clear and use the full screen.
      this.state = 2;
      this.config[35] = 0;
      this.config[36] = 0;
   }

   private final void drawLoadingScreen() {
      if(this.imagesB == null) {
         this.imagesB = new Image[2];

         try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/ld");
            byte[] buffer = null;

            for(int imageIndex = 0; imageIndex < 2; ++imageIndex) {
               // Each image is stored as a 16-bit length followed by that many bytes; the buffer
               // is reused when it is already large enough.
               short length = readShort(resourceAsStream);
               if(buffer == null || buffer.length < length) {
                  buffer = new byte[length];
               }

               resourceAsStream.read(buffer, 0, length);
               this.imagesB[imageIndex] = Image.createImage(buffer, 0, length);
            }

            resourceAsStream.close();
         } catch (Exception e) {
            // loading images that cannot be read are left out
         }
      }

      this.graphics.setClip(0, 0, 240, 320);
      this.graphics.setColor(15854818);
      this.graphics.fillRect(0, 0, 240, 320);
      this.graphics.drawImage(this.imagesB[0], 107, 118, 0);
      // The bar is 0 to 86 pixels high for indexF 0 to 100; e.g. 50 gives 43.
      int progressHeight = this.indexF * 86 / 100;
      this.graphics.setClip(107, 118, 26, progressHeight);
      this.graphics.drawImage(this.imagesB[1], 107, 118, 0);
      this.graphics.setColor(4342338);
      // The images are released at 100 and read again on the next call.
      if(this.indexF == 100) {
         this.imagesB = null;
      }

      System.gc();
      this.exitRequested = false;
      this.graphics.setClip(0, 0, 240, 320);
   }
}
