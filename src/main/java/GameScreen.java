import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenBase {
   private static Random random = new Random();
   private boolean raceStarted;
   private boolean[] effectActive = new boolean[6];
   private int[] effectIndex = new int[6];
   private int[] effectX = new int[6];
   private boolean hasEffects;
   private boolean needsLayout;
   private byte effectLevel;
   private int[] markerX = new int[4];
   private int[] markerY = new int[4];
   private byte effectTimer;
   private int frameCount;
   private boolean[] rivalActive = new boolean[10];
   private byte[] rivalLane = new byte[10];
   private int[] rivalPos = new int[10];
   private byte[] rivalType = new byte[10];
   private byte[] rivalState = new byte[10];
   private boolean[] coinActive = new boolean[6];
   private byte[] coinType = new byte[6];
   private int[] coinPos = new int[6];
   private boolean[] bonusActive = new boolean[6];
   private int[] bonusPos = new int[6];
   private byte[] bonusType = new byte[6];
   private boolean[] hazardActive = new boolean[6];
   private int[] hazardPos = new int[6];
   private byte[] hazardType = new byte[6];
   private int maxHealth;
   private boolean initialized = false;
   private int backgroundX;
   private byte[] bufferB = new byte[12];
   private boolean[] dropActive = new boolean[12];
   private byte[] dropY = new byte[12];
   private short[] dropColWidth = new short[12];
   private boolean[] sparkActive = new boolean[12];
   private short[] sparkX = new short[12];
   private byte[] sparkY = new byte[12];
   private byte[] sparkFrame = new byte[12];
   private int[] splitTimes = new int[5];
   private byte[][] enemyType = new byte[2][2];
   private short[][] enemyY = new short[2][2];
   private int[] enemyCount = new int[5];
   private short[][] enemyX = new short[2][2];
   private boolean[][] cellOccupied = new boolean[2][2];
   private int enemyTimer;
   private int enemyDelay;
   private byte[] opponentLane = new byte[2];
   private byte[] opponentSpeed = new byte[2];
   private byte[] opponentFrame = new byte[2];
   private short[] opponentPos = new short[2];
   private byte[] opponentDir = new byte[2];
   private byte[] opponentState = new byte[2];
   private byte[] opponentTimer = new byte[2];
   private boolean[] opponentActive = new boolean[2];
   private byte[] opponentType = new byte[2];
   private int timer;
   private int timerStart;
   private int difficulty;
   private int difficultyStep;
   private boolean wasReset;
   private int uTurns;
   private int calibrationOffsetY;
   private int trackType;
   private boolean[] obstacleActive = new boolean[3];
   private int[] obstacleX = new int[3];
   private int[] obstacleY = new int[3];
   private int[] roadMarkX = new int[8];
   private int[] roadMarkY = new int[8];
   private boolean braking;
   private int brakeTimer;
   private boolean crashed;
   /**
    * This is a quarter-wave table; getWave mirrors it into a full 720-step cycle.
    */
   private int[] sineTable = new int[180];
   private int menuMode;
   private int slideOffset;
   private int bgOffsetX;
   private int bgOffsetY;
   private int scrollX;
   private int scrollY;
   private int shakeX;
   private int shakeY;
   private Image bg;
   private boolean resourcesLoaded = false;
   private int[] bestTimes;
   private boolean[] trackUnlocked;
   private int speed;
   private int maxSpeed;
   private int acceleration;
   private int gear;
   private int menuCursor;
   private int menuFlags;
   private int menuTop;
   private int menuCount;
   private int lap;
   private int lapCount;
   private int position;
   private int raceTime;
   private int bestLapTime;
   private int[] hitCounts = new int[5];
   private int finishTime;
   private int cellX;
   private int bufferD;
   private int countdown;
   private int lastTime;
   private int gearImages;
   private int bestTime = 0;
   private int lastDistance = 0;
   private int bestDistance = 0;
   private int bestPlace = 0;
   private int place;
   private int lapStart;
   private int lapTime;
   private int[] sceneryX = new int[8];
   private int[] sceneryY = new int[8];
   private int itemCount;
   private int itemTimer;
   private int itemType;
   private int itemFlash;
   private int[] chances = new int[3];
   private int targetX;
   private int targetY;
   private int offset;
   private boolean finished;
   private boolean loading;
   private int state;
   private boolean stateChanged;
   private int playerLane;
   private int desiredIndex;
   private int selected;
   private int playerSpeed;
   private int playerFrame;
   private int playerDir;
   private int playerTimer;
   private int playerState;
   private int[] rankings;
   private int tick = 0;
   private int tickCount = 0;
   private long startTime = 0L;
   private long pauseTime = 0L;
   private int elapsed = 0;
   private AudioManager audio;
   private CanvasWrapper sprites;
   private ScoreTable scoreTable;
   private ResourceManager input;
   private int menuIndex = 0;
   private final int[][] trackSprites = {{212, 214}, {212, 216}, {212, 218}, {220, 222}, {224, 226}, {212, 216},
           {220, 222, 224, 226, 212, 216}, {228, 222}};
   private boolean soundPlayed = false;
   private boolean vibrating = false;
   private int[] softKeys = new int[2];
   private int popupTimer;
   private boolean popupVisible;
   private boolean popupClosing;
   private int[] particleX = new int[3];
   private int[] particleY = new int[3];
   private int[] particleDx = new int[3];
   private int[] particleDy = new int[3];
   private boolean[] particleActive = new boolean[3];
   private boolean animating = false;
   private int scrollTarget;
   private int scrollStep;
   private boolean[] messageVisible = new boolean[10];
   private String[] rowBuffer = new String[10];
   private int[] lowLimit = new int[10];
   private int[] rowIndex = new int[10];
   private int lastIndex;
   private boolean countdownActive;
   private byte countdownValue;

   // Full wave over 720 steps, built from a quarter-wave table of 180 entries.
   private int getWave(int angle) {
      int step = angle % 720;
      int value;
      if (step < 180) {
         value = this.sineTable[step];
      } else if (step < 360) {
         value = this.sineTable[359 - step];
      } else if (step < 540) {
         value = -this.sineTable[step - 360];
      } else {
         value = -this.sineTable[719 - step];
      }

      return value;
   }

	private void updateCursor(int leftLabel, int rightLabel) {
		// The ids are stored first because the labels are looked up from these stored values.
		this.softKeys[0] = leftLabel;
		this.softKeys[1] = rightLabel;
		SoftKeys.setLabels(this.input.getString(this.softKeys[0]), this.input.getString(this.softKeys[1]));
	}

   private void drawBackground(Graphics g, int imageId) {
      // 20 rows at 12-pixel spacing cover 240 pixels. Anchor 20 is TOP | LEFT.
      for(byte row = 0; row < 20; ++row) {
         this.sprites.drawImage(g, imageId, 0, row * 12, 20);
      }

   }

   private void drawPowerUps(Graphics g, int x, int y) {
      for(byte slot = 0; slot < 5; ++slot) {
         if (this.hitCounts[slot] > 0) {
            int baseX;
            int baseY;
            // Each slot has its own fixed offset from (x, y): slot 1 (-10, -15), slot 2 (-7, +6),
            // slot 3 (+13, +15), slot 4 (+25, +13). Slot 0 sits at (x, y).
            if (slot == 1) {
               baseX = x - 10;
               baseY = y - 15;
            } else {
               baseX = x;
               baseY = y;
            }

            int drawX;
            int drawY;
            if (slot == 2) {
               drawX = baseX - 7;
               drawY = baseY + 6;
            } else {
               drawX = baseX;
               drawY = baseY;
            }

            if (slot == 3) {
               drawY += 15;
               drawX += 13;
            }

            if (slot == 4) {
               drawY += 13;
               drawX += 25;
            }

            // A count of 1 selects image 118, and higher counts step through the images that
            // follow.
            this.sprites.drawImage(g, this.hitCounts[slot] + 118 - 1, drawX, drawY, 17);
         }
      }

   }

   // Draws a time given in hundredths of a second as MM:SS:HH.
   private void drawTime(Graphics g, int x, int y, int time) {
      this.sprites.drawImage(g, time / 100 / 60 / 10 % 10 + 36, x, y, 20);
      this.sprites.drawImage(g, time / 100 / 60 % 10 + 36, x + 12, y, 20);
      this.sprites.drawImage(g, 46, x + 24, y + 1, 20);
      this.sprites.drawImage(g, time / 100 % 60 / 10 % 10 + 36, x + 28, y, 20);
      this.sprites.drawImage(g, time / 100 % 60 % 10 + 36, x + 40, y, 20);
      this.sprites.drawImage(g, 46, x + 52, y + 1, 20);
      this.sprites.drawImage(g, time % 100 / 10 % 10 + 36, x + 56, y, 20);
      this.sprites.drawImage(g, time % 100 % 10 + 36, x + 68, y, 20);
   }

   /**
    * The sides are 8 pixels thick and the top and bottom 4. Light lines on the outer top and left
    * and the inner bottom and right, with dark lines opposite, give a bevel. The dark outer edge
    * sits one pixel beyond the fill.
    */
   private void drawFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(230, 0, 28);
      CanvasWrapper.fillRectangle(g, x, y, 8, height);
      CanvasWrapper.fillRectangle(g, x + width - 8, y, 8, height);
      CanvasWrapper.fillRectangle(g, x, y, width, 4);
      CanvasWrapper.fillRectangle(g, x, y + height - 4, width, 4);
      g.setColor(255, 92, 112);
      CanvasWrapper.drawLineSegment(g, x, y, x, y + height);
      CanvasWrapper.drawLineSegment(g, x, y, x + width, y);
      CanvasWrapper.drawLineSegment(g, x + 8, y + height - 4, x + width - 8, y + height - 4);
      CanvasWrapper.drawLineSegment(g, x + width - 8, y + 4, x + width - 8, y + height - 4);
      g.setColor(124, 0, 15);
      CanvasWrapper.drawLineSegment(g, x, y + height, x + width, y + height);
      CanvasWrapper.drawLineSegment(g, x + width, y, x + width, y + height);
      CanvasWrapper.drawLineSegment(g, x + 8, y + 4, x + 8, y + height - 4);
      CanvasWrapper.drawLineSegment(g, x + 8, y + 4, x + width - 8, y + 4);
   }

   /**
    * Eight copies in the given colour, offset by one pixel, form the outline, and the white copy
    * drawn last sits on top. Anchor 17 is HCENTER | TOP. The last three parameters are ignored.
    */
   private void drawOutlinedText(Graphics g, String text, int x, int y, int red, int green, int blue, int unused1, int unused2, int unused3) {
      g.setColor(red, green, blue);
      this.sprites.drawText(g, text, x - 1, y - 1, 17);
      this.sprites.drawText(g, text, x, y - 1, 17);
      this.sprites.drawText(g, text, x + 1, y - 1, 17);
      this.sprites.drawText(g, text, x - 1, y, 17);
      this.sprites.drawText(g, text, x + 1, y, 17);
      this.sprites.drawText(g, text, x - 1, y + 1, 17);
      this.sprites.drawText(g, text, x, y + 1, 17);
      this.sprites.drawText(g, text, x + 1, y + 1, 17);
      g.setColor(255, 255, 255);
      this.sprites.drawText(g, text, x, y, 17);
   }

	private void reset(boolean keepOffset) {
		// With items collected, play goes to state 3. Without them, it goes to state 6 with the
		// menu sliding in and the soft-key labels reset. Both paths restart the audio timer.
		if (this.itemCount > 0) {
			this.finished = true;
			this.state = 3;
			if (!keepOffset) {
				this.offset = 0;
			}

			this.lastIndex = 0;
			this.hasEffects = true;
			this.audio.queueSfx(15, false);
		} else {
			this.state = 6;
			this.menuMode = 1;
			this.slideOffset = 0;
			this.finished = true;
			this.loading = true;
			this.updateCursor(0, 0);
			this.offset = 0;
			this.lastIndex = 0;
		}

		this.audio.startTimer(10);
	}

   private void startScroll(int target, int step) {
      // A request made while a scroll is running is ignored. The stored target is 18 pixels above
      // the one requested.
      if (!this.animating) {
         this.animating = true;
         this.scrollStep = step;
         this.scrollTarget = target - 18;
      }

   }

   private void drawProgressBar(Graphics g) {
      this.drawBackground(g, 0);
      g.setColor(255, 210, 0);
      this.sprites.drawText(g, this.input.getLoadingText(), 120, 80, 33);
      g.setColor(128, 0, 0);
      CanvasWrapper.fillRectangle(g, 40, 120, 160, 10);
      g.setColor(255, 0, 0);
      // The fill is proportional to the bar's 160 pixels, so 50 percent fills 80. Values over 100
      // run past the border.
      CanvasWrapper.fillRectangle(g, 40, 120, this.input.getLoadingPercent() * 160 / 100, 10);
      g.setColor(255, 255, 255);
      g.drawRect(40, 120, 160, 10);
   }

   private void drawRoadSegment(Graphics g, int segment, int x, int y) {
      // Segment 7 reuses the images of segment 6.
      if (segment == 7) {
         segment = 6;
      }

      if (segment != 0 && segment < 4) {
         if (segment != 1 && segment != 2) {
            this.sprites.drawImage(g, segment * 3 + 130 + 2, x % 240, y, 20);
            this.sprites.drawImage(g, segment * 3 + 130 + 2, x % 240 + 240, y, 20);
         } else {
            this.sprites.drawImage(g, segment * 3 + 130 + 2, x % 240, y, 20);
            this.sprites.drawImage(g, segment * 3 + 130 + 2, x % 240 + 240, y, 20);
         }
      } else {
         // Segments 0 and 4 and up tile over a 480-pixel period, with the middle copy flipped so
         // the seams line up. Segments 1 to 3 repeat a plain 240-pixel image.
         this.sprites.drawImage(g, segment * 3 + 130 + 2, x % 480, y, 20);
         this.sprites.drawImageFlipped(g, segment * 3 + 130 + 2, x % 480 + 240, y);
         this.sprites.drawImage(g, segment * 3 + 130 + 2, x % 480 + 480, y, 20);
      }

      // This layer scrolls at twice the speed. (x % 120) << 1 stays in the range 0 to 238, so two
      // copies 240 apart always cover the screen. For x = 100 they are drawn at 200 and 440.
      this.sprites.drawImage(g, segment * 3 + 130 + 3, x % 120 << 1, y, 20);
      this.sprites.drawImage(g, segment * 3 + 130 + 3, (x % 120 << 1) + 240, y, 20);
   }

   // Draws an eight-digit number with leading zeros.
   private void drawNumber(Graphics g, int number, int x, int y, int unused) {
      int divisor = 1;

      for(int digit = 0; digit < 8; ++digit) {
         this.sprites.drawImage(g, number / (10000000 / divisor) % 10 + 36, x + digit * 12, y, 20);
         divisor *= 10;
      }

   }

   private boolean isInRange(int start) {
      // This is true when either point 12 either side of desiredIndex lies strictly inside (start,
      // start + 32). With desiredIndex 50 and start 30, 38 is inside.
      return this.desiredIndex - 12 > start && this.desiredIndex - 12 < start + 32 || this.desiredIndex + 12 > start && this.desiredIndex + 12 < start + 32;
   }

   // Scrolls messages up and moves the next one into a slot that has left the screen.
   private void shiftEntries(int first) {
      for(int entry = first; entry < 10; ++entry) {
         if (this.messageVisible[entry]) {
            this.rowIndex[entry] -= 3;
            if (this.rowIndex[entry] < -15) {
               this.messageVisible[entry] = false;
               if (entry < 9) {
                  this.messageVisible[entry] = this.messageVisible[entry + 1];
                  this.messageVisible[entry + 1] = false;
                  this.lowLimit[entry] = this.lowLimit[entry + 1];
                  this.rowIndex[entry] = this.rowIndex[entry + 1];
                  this.rowBuffer[entry] = this.rowBuffer[entry + 1];
                  this.shiftEntries(entry + 1);
               }
            }
         }
      }

   }

   private void drawHud(Graphics g) {
      this.sprites.drawImage(g, 30, 0, 139, 20);
      this.sprites.drawImage(g, 1, 3, 56, 20);
      this.sprites.drawImage(g, 29, 120, 10, 17);
      this.sprites.drawImage(g, 27, 120, 10, 17);
      this.sprites.drawImage(g, 26, 120, 10, 17);
      this.sprites.drawImage(g, 28, 120, 10, 17);
   }

   private void spawnItems(int row) {
		for(int cell = 0; cell < this.enemyCount[row]; ++cell) {
			// A cell pays out only once. It must be unclaimed, near the scrolled column window,
			// have desiredIndex inside its 32-pixel span (widened by offset / 5 + 18), and its row
			// (row * 20 + 65) must sit above selected + 20.
			if (!this.cellOccupied[row][cell] && this.enemyX[row][cell] > -(this.chances[2] / 32) - 2 && this.enemyX[row][cell] < -(this.chances[2] / 32) + 10 && (this.enemyX[row][cell] << 5) + this.chances[2] < this.desiredIndex && (this.enemyX[row][cell] << 5) + this.chances[2] + 32 + this.offset / 5 + 9 + 9 > this.desiredIndex && row * 20 + 65 < this.selected + 20) {
				// Only the first free drop slot is used. If all 12 are busy, no drop or sound
				// appears, but the count still rises and the cell is still claimed.
				for(int drop = 0; drop < 12; ++drop) {
					if (!this.dropActive[drop]) {
						this.dropActive[drop] = true;
						this.dropColWidth[drop] = this.enemyX[row][cell];
						this.dropY[drop] = (byte) row;
						this.bufferB[drop] = 0;
						this.audio.queueSfx(12, false);
						break;
					}
				}

				++this.itemCount;
				// The count is capped so it never shows more than two digits.
				if (this.itemCount > 99) {
					this.itemCount = 99;
				}

				this.cellOccupied[row][cell] = true;
			}
		}

	}

   private void drawOptionsMenu(Graphics g) {
      // The panel is (options + 2) rows of 20 pixels, centred on y = 150. With 4 options it is 120
      // high and starts at 90.
      int top = 150 - ((AudioManager.options.length + 2) * 20 >> 1);
      g.setColor(0, 59, 131);
      CanvasWrapper.fillRectangle(g, 0, top, 240, (AudioManager.options.length + 2) * 20);
      g.setColor(0, 69, 149);
      CanvasWrapper.fillRectangle(g, 0, top + 10, 240, (AudioManager.options.length + 2) * 20 - 20);
      this.sprites.drawImage(g, 8, 120, top + 20, 3);
      // The cursor is drawn only when bit 1 or bit 2 of menuFlags is set.
      if ((this.menuFlags & 6) != 0) {
         this.sprites.drawImage(g, 34, 10, top + 40 + this.menuCursor * 20, 6);
      }

      for(int row = 0; row < AudioManager.options.length; ++row) {
         int option = AudioManager.options[row];
         int rowY = top + 40 + row * 20;
         switch(option) {
         case 0:
            this.sprites.drawImage(g, 15, 60, rowY, 6);
            this.sprites.drawImage(g, this.audio.isSoundEnabled() ? 19 : 20, 180, rowY, 6);
            break;
         case 1:
            this.sprites.drawImage(g, 12, 60, rowY, 6);
            this.sprites.drawImage(g, this.audio.isVibrationEnabled() ? 19 : 20, 180, rowY, 6);
            break;
         case 2: {
            this.sprites.drawImage(g, 13, 60, rowY, 6);
            int volume = AudioManager.getVolume();
            int icon;
            // Only exactly 100 and exactly 60 have their own icons; any other volume uses icon 23.
            if (volume == 100) {
               icon = 21;
            } else if (volume == 60) {
               icon = 22;
            } else {
               icon = 23;
            }

            this.sprites.drawImage(g, icon, 180, rowY, 6);
            break;
         }
         case 3:
            this.sprites.drawImage(g, 14, 60, rowY, 6);
            this.sprites.drawImage(g, this.audio.isBacklightEnabled() ? 19 : 20, 180, rowY, 6);
            break;
         default:
            break;
         }
      }

   }

   private void clearAll() {
      ResourceManager resources = this.input;

      int index;
      // These bounds must cover every image, sprite set and sound index the resource manager hands
      // out, or some will stay loaded.
      for(index = 0; index < 230; ++index) {
         resources.unloadImage(index);
      }

      for(index = 0; index < 17; ++index) {
         resources.unloadSpriteSet(index);
      }

      for(index = 0; index < 8; ++index) {
         resources.unloadSound(index);
      }

      if (this.bg != null) {
         this.bg = null;
      }

      this.input.unloadGroup(0);
      this.input.unloadGroup(32);
      // The background reference and the resource groups are dropped before collection, so their
      // memory can be reclaimed in the same pass.
      System.gc();
   }

   private void setLevel(int level) {
      this.maxHealth = 100;
      // This works out to 260, since maxHealth was just set to 100.
      this.uTurns = this.maxHealth + 160;
      this.calibrationOffsetY = 40;
      // This picks either value with roughly even odds. Math.abs keeps a negative remainder from
      // falling into the else branch.
      if (Math.abs((random.nextInt() + (int)System.currentTimeMillis()) % 2) == 0) {
         this.wasReset = false;
      } else {
         this.wasReset = true;
      }

      // The old arrays are released and collected before the new ones are allocated, so both sets
      // are never held at once.
      this.obstacleActive = null;
      this.obstacleX = null;
      this.obstacleY = null;
      System.gc();
      this.obstacleActive = new boolean[3];
      this.obstacleX = new int[3];
      this.obstacleY = new int[3];
      this.cellX = 0;
      this.bufferD = 0;
      this.countdown = 0;
      this.lastTime = 0;
      this.gearImages = 0;
      // Level 6 and any unlisted level leave difficulty, timer and trackType as they were.
      if (level == 0) {
         this.difficulty = 60;
         this.timer = 20;
         this.timerStart = 20;
         this.trackType = 0;
      } else if (level == 1) {
         this.difficulty = 67;
         this.timer = 20;
         this.timerStart = 20;
         this.trackType = 1;
      } else if (level == 2) {
         this.difficulty = 63;
         this.timer = 20;
         this.timerStart = 20;
         this.trackType = 2;
      } else if (level == 3) {
         this.difficulty = 67;
         this.timer = 20;
         this.timerStart = 20;
         this.trackType = 3;
      } else if (level == 4) {
         this.difficulty = 66;
         this.timer = 40;
         this.timerStart = 40;
         this.trackType = 4;
      } else if (level == 5) {
         this.difficulty = 67;
         this.timer = 40;
         this.timerStart = 40;
         this.trackType = 5;
      } else if (level == 7) {
         this.difficulty = 58;
         this.timer = 40;
         this.timerStart = 40;
         this.trackType = 7;
      }

   }
}
