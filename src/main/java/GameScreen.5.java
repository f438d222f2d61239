import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas driven by a numbered screen state. tick() runs one frame of the current state
 * and consumes actionKey, the key pressed this frame.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

	private char[] charBuffer;
	private int scanOffset;
	private int stepCount;
	private int frameDepth;

	private int state = 0;
	private int[] config = new int[68];
	private final int[] holdDelays = {50, 100, 150, 200};
	private int delayCounter;
	public static final int[] STEP_TABLE;

	private Graphics offscreenGraphics;
	private Image offscreenImage;

	private final int[] palette = {10526880, 5855568, 8423800, 16777215, 15854818};

	private final int panelWidth = (charWidth << 2) + 22;
	private int cursorX;
	private int cursorY;
	private int flashTimer;
	private int cloudScroll;
	private int flashOffset;
	private boolean paused;
	private boolean flashUp;
	private int hillScroll;
	private boolean blinkFlag;

	public String titleText;
	public String message;
	public String[] options;
	public int lineCount;
	public int frameCounter2;
	public int scrollPos;

	private boolean running;
	private int selectedIndex;

	private byte[][] tileData;

	private int introStep;

	private final int charsPerLine;
	private int[] lineCounts;

	private char[][] lineChars;

	private int[] holdCounts;
	private boolean dataLoaded;

	private boolean flagD;
	private boolean crowdAnimOn;
	private int frameSelect;

	private Image backgroundImage;
	private int imageIndex;
	private int dialogIndex;

	private int[][] battleStats;
	private int idleTicks;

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
	private Image[] spriteImages;
	private int[] actorLayer;
	private int[] actorOrder;
	private boolean dirty;
	private int indexF;

	public char[][] charRows;
	private int[][] highlightCells;
	private boolean flagH;
	private int charLimit;
	private boolean flagI;

	private int currentChoice;

	public int cursorX3;
	public int actionKey;
	public int cursorDepth;
	private int fallTimer;

	private int[][] enemySlots;
	private int[][] gridB;
	private final int[] bufferAD;
	private boolean abortRequested;

	// Advances the current screen state by one frame and handles the pending key.
	private void tick() {
		// cursorDepth counts frames only while it is non-negative; a negative value leaves it
		// frozen. State 9 reads it to turn a held confirm key into a repeated press.
		if (this.cursorDepth >= 0) this.cursorDepth++;
		System.gc();
		switch (this.state) {
			case 0:
				// Each splash image stays up for 15 ticks. After /l0.png to /l2.png have each run
				// their 15 ticks, initGame takes over.
				if (++this.frameSelect == 15) {
					if (this.imageIndex >= 2) {
						this.backgroundImage = null;
						this.initGame();
						break;
					}
					this.imageIndex++;
					this.backgroundImage = null;
				}
				// A failed load leaves the image null and frameSelect unreset, so the load is
				// tried again on the next tick.
				if (this.backgroundImage == null) try {
					this.backgroundImage = Image.createImage(new StringBuffer("/l").append(this.imageIndex).append(".png").toString());
					this.frameSelect = 0;
				} catch (Exception exception) {}
				break;
			case 1: {
				this.execute();
				this.updateAnimations();
				switch (this.actionKey) {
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
				++this.cursorX;
				++this.cursorY;
				++this.flashTimer;
				// cloudScroll moves one step per tick for 20 ticks, then turns back. The paused
				// flag holds the current direction, so the offset swings without drifting.
				if (this.cursorY <= 20) {
					if (this.paused) {
						if (this.cursorY == 20) {
							this.paused = false;
							this.cursorY = 0;
						}
						--this.cloudScroll;
					} else {
						if (this.cursorY == 20) {
							this.paused = true;
							this.cursorY = 0;
						}
						++this.cloudScroll;
					}
				}
				// Same back-and-forth as the clouds, but with a 5-tick half period, so flashOffset
				// stays within a span of 5.
				if (this.flashTimer <= 5) {
					if (this.flashUp) {
						if (this.flashTimer == 5) {
							this.flashUp = false;
							this.flashTimer = 0;
						}
						--this.flashOffset;
					} else {
						if (this.flashTimer == 5) {
							this.flashUp = true;
							this.flashTimer = 0;
						}
						++this.flashOffset;
					}
				}
				// hillScroll runs 0, 3, …, 363 and then wraps to 0.
				if (this.hillScroll <= 362) {
					this.hillScroll += 3;
				} else {
					this.hillScroll = 0;
				}
				if (this.cursorX % 20 == 0) {
					this.blinkFlag = true;
				}
				// Menu keys are ignored until cursorX exceeds 1.
				if (this.cursorX > 1) {
					switch (this.actionKey) {
						case -2:
						case 56:
							// The main menu has six entries, 0 to 5, and moving past either end
							// wraps around.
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
							// Entries 0 and 1 both go to state 3, with different resets. Entry 5
							// clears running.
							switch (this.selectedIndex) {
								case 0: {
									this.resetCounters();
									this.config[14] = 0;
									this.state = 3;
									this.scrollPos = 0;
									this.releaseImages(0);
									break;
								}
								case 1: {
									this.resetCounters();
									this.config[30] = 1;
									this.state = 3;
									this.releaseFrom(0);
									this.releaseImages(0);
									break;
								}
								case 5: {
									this.running = false;
									break;
								}
								case 2: {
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
			// The pause menu has five entries, 0 to 4, and wraps the same way.
			case 4: {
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
								this.resetState();
								this.startNewGame();
								break;
							case 3:
								this.pushState(5);
								this.scrollPos = 0;
								break;
							// Resuming restarts the current music only when sound is on (flagD).
							case 0:
								this.popState();
								if (this.flagD) {
									this.playMusic(this.currentChoice, -1);
								}
								this.dirty = true;
								break;
						}
						break;
				}
				break;
			}
			// States 5 and 6 scroll text with cursorX3 instead of actionKey. scrollPos stays
			// within 0 to lineCount - frameCounter2. For example, 12 lines with 5 visible allows 0
			// to 7. If lineCount is below frameCounter2, scrolling down never happens.
			case 5:
			case 6:
				switch (this.cursorX3) {
					case 56:
					case -2:
						if (this.scrollPos >= this.lineCount - this.frameCounter2) break;
						++this.scrollPos;
						break;
					case -1:
					case 50:
						if (this.scrollPos <= 0) break;
						--this.scrollPos;
						break;
					case -7:
						// Puts the cursor back on the item that opened this screen. In the main
						// menu that is 3 for state 6 and 4 for state 5. The pause menu lists them
						// one slot earlier, hence the decrement there.
						this.selectedIndex = this.state == 6 ? 3 : 4;
						this.popState();
						if (this.state != 4) break;
						--this.selectedIndex;
		               break;
				}
				break;
			// States 7 and 8 count config[1] down once per tick and leave when it reaches zero.
			case 7:
				if (this.config[1] > 0) {
					--this.config[1];
				} else {
		            this.popState();
		         }
		         this.updateAnimations();
		         break;
			case 8:
				if (this.config[1] > 0) {
		            this.config[1]--;
				} else {
		            this.popState();
		         }
		         this.updateAnimations();
		         break;
			case 9:
				// When flagH is set, a new page is laid out in up to 5 rows of 11 cells. Text is
				// read from charBuffer at config[3] + config[4], and config[4] advances until it
				// reaches config[5].
				if (this.flagH) {
		            this.charLimit = 0;
					this.flagI = false;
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
		                  char ch = this.charBuffer[this.config[3] + this.config[4]];
		                  this.config[4]++;
		                  switch(ch) {
		                     // '#' plus a digit sets config[7] and rebuilds the frame of slot
		                     // bufferAD[config[6]]. It takes no cell, hence --col.
		                     case '#':
								int slot = this.bufferAD[this.config[6]];
								int posY = this.actorY[this.enemySlots[slot][2]];
								int timer = this.actorTimer[this.enemySlots[slot][2]];
								int hp = this.actorHp[this.enemySlots[slot][2]];
								int anim = this.actorAnim[this.enemySlots[slot][2]];
								int stateVal = this.actorState[this.enemySlots[slot][2]];
								this.config[7] = this.charBuffer[this.config[3] + this.config[4]] - 48;
		                        this.config[4]++;
		                        --col;
		                        this.removeGroup(slot, false);
								if(this.enemySlots[slot][0] == 0) {
									if(hp == 13) this.addScaledFrame(slot, this.gridB[slot][0], this.config[7], this.gridB[slot][3], this.gridB[slot][4], timer, anim, stateVal, 1);
									else if(hp == 10) this.addShiftedFrame(slot, this.gridB[slot][0], this.config[7], this.gridB[slot][3], this.gridB[slot][4], anim, stateVal, timer);
		                           else this.addLayeredFrame(slot, this.gridB[slot][0], this.config[7], 0, this.gridB[slot][3], this.gridB[slot][4], timer);
		                        } else if (this.enemySlots[slot][0] == 1) {
									this.addRenderedFrame(slot, this.gridB[slot][0], this.config[7], this.gridB[slot][3], this.gridB[slot][4], posY, 1);
		                        }
								break;
		                     case '$':
		                        // '$' ends the page. Setting row and col past their limits exits
		                        // both loops.
		                        row = 6;
		                        col = 12;
		                        break;
		                     // '%' plus a letter sets config[6]: 'a' to 'z' give 0 to 25 and 'A'
		                     // to 'Z' give 26 to 51, so 'c' gives 2 and 'B' gives 27. A change
		                     // resets config[7] to -1.
		                     case '%':
								char prev = (char) this.config[6];
		                        if (this.charBuffer[this.config[3] + this.config[4]] >= 'a') {
		                           this.config[6] = this.charBuffer[this.config[3] + this.config[4]] - 97;
		                        } else {
		                           this.config[6] = this.charBuffer[this.config[3] + this.config[4]] - 65 + 26;
		                        }
		                        if (prev != this.config[6]) {
		                           this.config[7] = -1;
		                        }
		                        this.config[4]++;
		                        --col;
		                        break;
		                     case '*':
		                        // '*' plus a digit marks the current cell with a colour. Digits 1
		                        // and 2 give the same colour, and anything above 2 uses the
		                        // default.
		                        this.highlightCells[highlightIndex][0] = row;
		                        this.highlightCells[highlightIndex][1] = col;
								this.highlightCells[highlightIndex][2] = this.charBuffer[this.config[3] + this.config[4]] - 48;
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
			                     // '@' prints |config[32]| in decimal and wraps to the next row
			                     // after column 10. For example, -125 fills three cells with
			                     // "125". The final --col cancels the loop's col++.
			                     String text = Integer.toString(Math.abs(this.config[32]));
			                     int charIdx = 0;
			                     while(true) {
			                        if(charIdx >= text.length()) {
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
		                        // '\\' makes the next character print literally in this cell.
		                        this.charRows[row][col] = this.charBuffer[this.config[3] + this.config[4]];
		                        this.config[4]++;
		                        break;
		                     default:
		                        this.charRows[row][col] = ch;
						break;
					}
		                  if (this.config[4] >= this.config[5]) {
		                     row = 6;
		                     col = 12;
		                  }
		               }
		            }
		            this.flagH = false;
		         } else if (this.charLimit < 200) {
		            this.charLimit++;
		         }
		         // Holding confirm (cursorX3) for more than 6 frames of cursorDepth is treated as
		         // pressing -5.
		         if ((this.cursorX3 == -7 || this.cursorX3 == -5 || this.cursorX3 == 53) && this.cursorDepth > 6) {
		            this.actionKey = -5;
		         }
		         switch(this.actionKey) {
		           case -7:
		           case -5:
		           case 53:
		              // The first confirm sets charLimit to 200. After that, confirm either closes
		              // the box once config[4] is within one of config[5], or asks for the next
		              // page.
		              if (!this.flagI) {
		                  this.charLimit = 200;
		               } else if (this.config[4] >= this.config[5] - 1) {
		                  this.config[7] = -1;
		                  this.config[6] = -1;
		                  this.popState();
		                  this.actionKey = 0;
		               } else {
		                  this.flagH = true;
		               }
		               break;
		           case -6:
		              if (this.flagD) {
		                  this.stopMusic();
		               }
		               // Opens the pause menu, then falls through to the empty default.
		               this.pushState(4);
		            default:
		         }
		         this.updateAnimations();
		         break;
			case 10:
				if (!this.dataLoaded) {
		            // The pop order is fixed: the list offset first, then config[11] (lines per
		            // page), then config[13] (delay index 0 to 3). charBuffer[start] holds the
		            // entry count, followed by one string offset per entry.
		            char start = (char) this.pop();
		            this.config[10] = (short)this.charBuffer[start];
					for (int idx = 0; idx < this.config[10]; ++idx) {
						this.loadString(this.charBuffer[start + 1 + idx], idx);
					}
		            this.config[11] = this.pop();
		            this.config[13] = this.pop();
		            this.delayCounter = this.holdDelays[this.config[13]];
					for (int idx = 0; idx < this.config[10]; ++idx) {
						this.holdCounts[idx] = 0;
		            }
		            this.dataLoaded = true;
				}
				// Delay index 3 never times out. Otherwise the current choice is taken after
				// holdDelays ticks, for example 50 ticks for index 0.
				if (this.config[13] != 3 && --this.delayCounter == 0) {
					this.push(this.selectedIndex);
					this.popState();
		         }
				// For the first five ticks keys are dropped. The early return also skips the abort
				// check and the key reset at the end of tick.
				if (this.dialogIndex < 5) {
					++this.dialogIndex;
					this.actionKey = 0;
					return;
				}
				switch (this.actionKey) {
					case -4:
					case 54:
						// holdCounts is the page shown for each entry. Example: with charsPerLine
						// 10 and config[11] 3, a 65-character entry allows pages 0 to 2, because
						// 65 > 60 but not > 90.
						if (this.lineCounts[this.selectedIndex] > (this.holdCounts[this.selectedIndex] + 1) * this.charsPerLine * this.config[11]) {
							++this.holdCounts[this.selectedIndex];
						}
						break;
					case -3:
					case 52:
						if (this.holdCounts[this.selectedIndex] <= 0) break;
						--this.holdCounts[this.selectedIndex];
						break;
					case -1:
					case 50:
						// Changing entry always returns the old one to page 0.
						this.holdCounts[this.selectedIndex] = 0;
						if (--this.selectedIndex < 0) {
							this.selectedIndex = this.config[10] - 1;
						}
						break;
					case -2:
					case 56:
						this.holdCounts[this.selectedIndex] = 0;
						if (++this.selectedIndex < this.config[10]) break;
						this.selectedIndex = 0;
						break;
					case 53:
					case -5:
					case -6:
						this.push(this.selectedIndex);
						this.popState();
						this.holdCounts[this.selectedIndex] = 0;
						break;
				}
				break;
			case 11:
				this.updateAnimations();
				this.updateGame2();
				break;
			case 12:
		         if (!this.dataLoaded) {
					// The pop order is the list offset, then the starting selection, which is
					// reduced modulo 13.
					char start = (char) this.pop();
					this.config[28] = this.pop() % 13;
					this.config[10] = (short) this.charBuffer[start];
					for (int idx = 0; idx < this.config[10]; ++idx) {
						this.loadString(this.charBuffer[start + 1 + idx], idx);
					}
					this.dataLoaded = true;
					this.selectedIndex = this.config[28];
				}
		         // A two-column grid: up and down move by 2, left and right by 1. The cursor
		         // clamps at the ends instead of wrapping.
		         switch(this.actionKey) {
		         	case -1:
		         	case 50:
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
		               this.selectedIndex = this.selectedIndex == 0 ? 1 : 0;
		               break;
					case -7:
		               // On the first visit, back jumps straight to the main menu and starts music
		               // 3 instead of popping.
		               if (this.introStep == 0) {
		                  this.state = 2;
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
								this.flagD = !this.flagD;
								if (!this.flagD) {
									this.stopMusic();
								} else {
									this.playMusic(this.currentChoice, -1);
		                  }
		                  break;
		               case 1:
								// config[45] stores the inverse of crowdAnimOn.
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
							// Unlike state 13, switching sound on here does not restart the music.
							this.flagD = !this.flagD;
							if (!this.flagD) {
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
				if(this.actionKey == -6 || this.actionKey == -5) {
		               this.startNewGame();
				}
				break;
			case 19:
				this.updateGame();
				this.updateAnimations();
				break;
			case 20:
				if (!this.dataLoaded) {
					// Layout: a count, that many group-0 values, a second count, then the group-1
					// values. The (short) cast turns chars of 0x8000 and above negative.
					int pos = (char) this.pop();
					this.config[37] = (short) this.charBuffer[pos];
					for (int idx = 0; idx < this.config[37]; ++idx) {
						this.battleStats[0][idx] = (short) this.charBuffer[++pos];
					}
					this.config[38] = (short) this.charBuffer[++pos];
					for (int idx = 0; idx < this.config[38]; ++idx) {
						this.battleStats[1][idx] = (short) this.charBuffer[++pos];
					}
					this.dataLoaded = true;
				}
				++this.idleTicks;
				// Keys are read only once idleTicks exceeds 10.
				if (this.idleTicks > 10) {
					switch (this.actionKey) {
						case -1:
						// Indexes below config[37] belong to group 0; the rest are group 1, offset
						// by config[37]. Up and down wrap within a group, and left and right jump
						// to the first entry of the other group.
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
							this.push(this.selectedIndex);
							this.popState();
							break;
						}
						case -4:
						case -3:
						case 52:
						case 54: {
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
				--this.fallTimer;
				if (this.actionKey == 50 || this.actionKey == -1) {
					// Holding up makes the fall timer count down five times as fast.
					this.fallTimer -= 4;
				}
				if (this.actionKey == -5) {
					this.popState();
				}
				break;
		}
		// The abort waits until indexF is 0 and stays pending until then.
		if (this.abortRequested && this.indexF == 0) {
			this.abortRequested = false;
			this.pushState(4);
			if (this.flagD) {
				this.stopMusic();
			}
			this.selectedIndex = 0;
			this.config[42] = 0;
			this.dirty = true;
		}
		System.gc();
		// Clearing actionKey makes each press act only once. cursorX3 is left as is.
		this.actionKey = 0;
	}

	/**
	 * Copies the length-prefixed string at offset into slot charLimit. An existing array is reused
	 * when it is long enough, so lineCounts, not the array length, holds the real length.
	 */
	private void loadString(int offset, int charLimit) {
		char len = this.charBuffer[offset];
		if (this.lineChars[charLimit] == null || this.lineChars[charLimit].length < len) {
			this.lineChars[charLimit] = new char[len];
		}
		this.lineCounts[charLimit] = len;
		for (int idx = 0; idx < len; ++idx) {
			this.lineChars[charLimit][idx] = this.charBuffer[idx + 1 + offset];
		}
	}

	/**
	 * At most 32 sprites exist, and further calls are dropped. The last two bytes of a tile are
	 * read unsigned into actorLayer and actorOrder and left out of the pixel array.
	 */
	private void addSprite(int tileIndex, int y, int type, int dir, int frameCount, int timer) {
		if (this.spriteCount < 32) {
			if (this.state != 1 && this.state != 2) {
				frameCount += 0;
			}
			this.actorHp[this.spriteCount] = type;
			this.actorMaxHp[this.spriteCount] = 0;
			this.actorX[this.spriteCount] = tileIndex;
			this.objectPixels[this.spriteCount] = new int[this.tileData[tileIndex].length - 2];
			this.actorLayer[this.spriteCount] = this.tileData[tileIndex][this.tileData[tileIndex].length - 2] & 255;
			this.actorOrder[this.spriteCount] = this.tileData[tileIndex][this.tileData[tileIndex].length - 1] & 255;
			this.actorY[this.spriteCount] = y;
			this.spriteImages[this.spriteCount] = null;
			this.actorDir[this.spriteCount] = dir;
			this.actorFrame[this.spriteCount] = frameCount;
			this.actorTimer[this.spriteCount] = timer;
			this.actorAlive[this.spriteCount] = false;
			// Only types 1 and 2 get a per-pixel blocked array.
			if (type == 1 || type == 2) {
				this.actorBlocked[this.spriteCount] = new boolean[this.objectPixels[this.spriteCount].length];
			}
			if (type == 9) {
				this.actorAnim[this.spriteCount] = dir;
				this.actorState[this.spriteCount] = frameCount;
			}
			++this.spriteCount;
			this.config[25] = this.spriteCount;
		}
	}

	/**
	 * Type-10 sprite. The argument named frameCount goes to actorTimer and the one named timer
	 * goes to actorState.
	 */
	private void addButtonSprite(int tileIndex, int y, int dir, int width, int height, int timer, int frameCount) {
		if (this.spriteCount < 32) {
			if (this.state != 1 && this.state != 2) {
				width += 0;
				timer += 0;
			}
			this.actorHp[this.spriteCount] = 10;
			this.actorMaxHp[this.spriteCount] = 0;
			this.actorX[this.spriteCount] = tileIndex;
			this.objectPixels[this.spriteCount] = new int[this.tileData[tileIndex].length - 2];
			this.actorY[this.spriteCount] = y;
			this.spriteImages[this.spriteCount] = null;
			this.actorLayer[this.spriteCount] = this.tileData[tileIndex][this.tileData[tileIndex].length - 2] & 255;
			this.actorOrder[this.spriteCount] = this.tileData[tileIndex][this.tileData[tileIndex].length - 1] & 255;
			this.actorDir[this.spriteCount] = dir;
			this.actorFrame[this.spriteCount] = width;
			this.actorTimer[this.spriteCount] = frameCount;
			this.actorAlive[this.spriteCount] = false;
			this.actorAnim[this.spriteCount] = height;
			this.actorState[this.spriteCount] = timer;
			++this.spriteCount;
			this.config[25] = this.spriteCount;
		}
	}

	/**
	 * Type-14 sprite with no tile. Its five geometry values live in objectPixels, and actorX and
	 * actorY are left unchanged.
	 */
	private void addShapeSprite(int gridX, int gridY, int col, int row, int width, int height, int scale, int speed, int shape, int velX) {
		if (this.spriteCount < 32) {
			this.actorHp[this.spriteCount] = 14;
			this.objectPixels[this.spriteCount] = new int[5];
			this.objectPixels[this.spriteCount][0] = gridX;
			this.objectPixels[this.spriteCount][1] = gridY;
			this.objectPixels[this.spriteCount][2] = col;
			this.objectPixels[this.spriteCount][3] = height;
			this.objectPixels[this.spriteCount][4] = scale;
			this.actorDir[this.spriteCount] = row;
			this.actorFrame[this.spriteCount] = width;
			this.actorAnim[this.spriteCount] = speed;
			this.actorState[this.spriteCount] = shape;
			this.actorAlive[this.spriteCount] = false;
			this.actorMaxHp[this.spriteCount] = 0;
			this.actorTimer[this.spriteCount] = velX;
			++this.spriteCount;
			this.config[25] = this.spriteCount;
		}
	}

	/**
	 * Type-13 sprite scaled by frame/256. For example, a 64×48 tile with frame 128 gives 32×24 and
	 * a 768-entry actorPath.
	 */
	private void addBitmapSprite(int tileIndex, int y, int type, int dir, int frame, int col, int row, int frameCount) {
		if (this.spriteCount < 32) {
			if (this.state != 1 && this.state != 2) {
				dir += 0;
				row += 0;
			}
			this.actorHp[this.spriteCount] = 13;
			this.actorMaxHp[this.spriteCount] = 0;
			this.actorX[this.spriteCount] = tileIndex;
			this.objectPixels[this.spriteCount] = new int[this.tileData[tileIndex].length - 2];
			int tileW = this.tileData[tileIndex][this.tileData[tileIndex].length - 2] & 255;
			int tileH = this.tileData[tileIndex][this.tileData[tileIndex].length - 1] & 255;
			this.actorLayer[this.spriteCount] = tileW * frame >> 8;
			this.actorOrder[this.spriteCount] = tileH * frame >> 8;
			this.actorPath[this.spriteCount] = new int[this.actorLayer[this.spriteCount] * this.actorOrder[this.spriteCount]];
			this.actorY[this.spriteCount] = y;
			this.spriteImages[this.spriteCount] = null;
			this.actorDir[this.spriteCount] = type;
			this.actorFrame[this.spriteCount] = dir;
			this.actorTimer[this.spriteCount] = frame;
			this.actorAlive[this.spriteCount] = false;
			this.actorSpeed[this.spriteCount] = frameCount;
			this.actorAnim[this.spriteCount] = col;
			this.actorState[this.spriteCount] = row;
			++this.spriteCount;
			this.config[25] = this.spriteCount;
		}
	}
}
