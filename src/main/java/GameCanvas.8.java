import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
   /** Screen width in pixels. */
   public static int screenWidth;
   /** Screen height in pixels. */
   public static int screenHeight;
   /** Visible map width in cells, used to clamp the camera. */
   public static int cameraOffsetX;
   /** Visible map height in cells, used to clamp the camera. */
   public static int cameraOffsetY;
   public static int gridStepA;
   public static int frameCount;
   public int rowIndex;
   public int colIndex;
   public int aliveCount;
   public int activeSide;
   public int lastAction;
   public Image tileImage;
   public Image boxImage;
   public Image goalImage;
   public Image arrowImage;
   public Image itemImage;
   public Image cursorImage;
   public Image backgroundImage;
   public Image effectImage;
   public Image frameImage;
   public Image effectImage2;
   public Image bannerImage;
   public Image shadowImage;
   public Image attackEffectImage;
   public Image backdropImage;
   /** Current screen state. */
   public int screenState = 0;
   public int actionDelay = 0;
   /** True while a message is being shown. */
   public boolean battleEnded = false;
   /** Last key code; 8888 when none. */
   public int keyAction = 0;
   public int level;
   /** First dimension of the table loaded by loadTable. */
   public byte mapColumns = 0;
   /** Second dimension of the table loaded by loadTable. */
   public byte dayPhase = 0;
   /** First layer of the table loaded by loadTable. */
   public byte[][] mapData;
   /** Third layer of the table loaded by loadTable. */
   public byte[][] collisionData;
   /** Map width in tiles. */
   public short mapWidth = 0;
   /** Map height in tiles. */
   public short mapHeight = 0;
   /** Main tile layer ([x][y]). */
   public byte[][] floorMap = null;
   /** Collision layer ([x][y]); 1 blocks movement, 2 marks a drawn overlay tile. */
   public byte[][] monsterData = null;
   /** Overlay tile layer ([x][y]). */
   public byte[][] itemMap = null;
   /** Five bytes read from the map file after the layers. */
   public byte[] directions = new byte[5];
   /** Number of directions values that are 3 or more. */
   public byte counterTotal;
   /** Read from the map file and multiplied by ten. */
   public short moveCounter = 0;
   public byte battleResult;
   /** Tiles per row in the tileset image. */
   public int tilesPerRow;
   /** Map events of the current map. */
   public MapEvent[] entities = null;
   /** Number of map events loaded from the current map file. */
   public byte eventCount = 0;
   public int[][] itemStats;
   public int[][] attackTable;
   public byte[][] itemFlags;
   public int[][] enemyStats;
   public int[][] enemyDrops;
   /** Cursor position in map cells. */
   public short cursorX;
   public short cursorY;
   /** Pixel offset of the cursor animation. */
   public byte offsetX;
   public byte offsetY;
   /** Cursor drawing mode: 1 = still, 2 = animated by animFrame. */
   public byte confirmFlag;
   public byte facing;
   /** Animation frame (0-3) used when confirmFlag is 2. */
   public byte animFrame;
   public short[][] characters;
   public short[][] entityStats;
   /** Camera position in map cells. */
   public int deltaX;
   public int battleTurn;
   /** Current map cell being processed. */
   public short cellX;
   public short cellY;
   /** Current pixel position while drawing the visible map. */
   public short drawX;
   public short drawY;
   public int tileCol;
   public int tileRow;
   public short firstCellX;
   public short firstCellY;
   public short dodgeRate;
   public short critRate;
   public short bgDrawX;
   public short bgDrawY;
   public short[][] exitTable;
   /** Animation timer; a third of it shifts the second frame list in drawFrames. */
   public int frameTime;
   /** Loop index for drawFrames. */
   public int frameIndex;
   /** Selected row of the menu. */
   public byte inputMode;
   /** Menu entries; the last one is shown only when characters[1][0] is 1. */
   public String[] battleMenuItems;
   /** Cursor pixel position and sprite offset, set in drawMapObjects. */
   public int hintIndex;
   public int damageShown;
   public int killCount;
   /** Set between the two calls that loadLevel needs to load a level. */
   public short comboCount;
   /** Receives one decoded map-cell triple at a time during repeated map-layer decoding. */
   public byte[] partSlots;
   /** Text currently shown in the message box. */
   public String statusText;
   /** Scroll position of the message text. */
   public int messageTimer;
   /** Portrait index of the speaker; values outside 0..11 show no portrait. */
   public int messageSpeaker;
   /** Characters per line in the message box. */
   public int maxLevel;

   private void drawCell(Graphics graphics, int x, int y, int slot, int row, int extra, int state) {
      byte width;
      // Slots 0 to 2 take their width from itemFlags, with slot 2 on row 2 borrowing row 1's
      // width; other slots use frameTable.
      if (slot < 3) {
         width = itemFlags[row][0];
         if (slot == 2 && row == 2) {
            width = itemFlags[1][0];
         }
      } else {
         width = frameTable[slot][0];
      }

      if (slot == 3) {
         drawIndicator(graphics, x, y + 7, slot, state, width);
      } else {
         drawIndicator(graphics, x, y, slot, state, width);
      }

      if (slot < 3) {
         // A unit whose characters[slot][2] has dropped to 0 or below is drawn with frame set 9,
         // unless state is -1.
         if (characters[slot][2] <= 0 && state != -1) {
            this.drawFrames(graphics, this.goalImage, enemyStats[9], (int[])null, x, y);
         } else {
            this.drawFrames(graphics, this.goalImage, enemyStats[row * 3 + slot], enemyDrops[row * 3 + slot], x, y);
         }
      } else {
         this.drawFrames(graphics, this.boxImage, this.itemStats[slot], this.attackTable[slot], x, y);
         if (row > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 36 is BOTTOM|LEFT, so the shadow's bottom-left corner sits at the middle of
            // the unit's width.
            graphics.drawImage(shadowImage, x + (width >> 1), y + 2, 36);
         }
      }

      // drawFrames leaves the clip on the last frame, so it is reset here before anything else
      // draws.
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private void drawFrames(Graphics graphics, Image image, int[] frames, int[] shifted, int x, int y) {
      if (frames != null) {
         // Each frame is six ints: draw offset x and y, then clip x, y, width and height, all
         // relative to (x, y). A trailing group shorter than six is ignored.
         for(frameIndex = 0; frameIndex + 6 <= frames.length; frameIndex += 6) {
            graphics.setClip(x + frames[frameIndex + 2], y + frames[frameIndex + 3], frames[frameIndex + 4], frames[frameIndex + 5]);
            graphics.drawImage(image, x + frames[frameIndex], y + frames[frameIndex + 1], 20);
         }
      }

      if (shifted != null) {
         for(frameIndex = 0; frameIndex + 6 <= shifted.length; frameIndex += 6) {
            // The second list is drawn lower by frameTime / 3 pixels; for example, a frameTime of
            // 7 moves it down 2 pixels.
            graphics.setClip(x + shifted[frameIndex + 2], y + shifted[frameIndex + 3] + frameTime / 3, shifted[frameIndex + 4], shifted[frameIndex + 5]);
            graphics.drawImage(image, x + shifted[frameIndex], y + shifted[frameIndex + 1] + frameTime / 3, 20);
         }
      }
   }

   /** Draw the ellipse under a unit, with a coloured ring for states 1 to 3. */
   private static void drawIndicator(Graphics graphics, int x, int y, int slot, int state, int width) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // State 1 is yellow, 2 orange and 3 light blue; state 4 draws nothing at all.
      switch(state) {
      case 1:
         graphics.setColor(16776960);
         break;
      case 2:
         graphics.setColor(255, 90, 0);
         break;
      case 3:
         graphics.setColor(100, 180, 255);
         break;
      case 4:
         return;
      }

      if (state > 0) {
         // The ring extends 5 pixels beyond each side of the black ellipse and 4 pixels above it.
         graphics.fillArc(x - 5, y - 4, width + 10, 13, 0, 360);
      }

      graphics.setColor(0);
      graphics.fillArc(x, y, width, 7, 0, 360);
   }

   private void drawMenu(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Subtraction binds before the shift, so each frame is centred horizontally. The rows are 20
      // pixels apart.
      graphics.drawImage(this.frameImage, screenWidth - this.frameImage.getWidth() >> 1, 61, 20);
      graphics.drawImage(this.frameImage, screenWidth - this.frameImage.getWidth() >> 1, 81, 20);
      graphics.drawImage(this.frameImage, screenWidth - this.frameImage.getWidth() >> 1, 101, 20);
      if (characters[1][0] == 1) {
         graphics.drawImage(this.frameImage, screenWidth - this.frameImage.getWidth() >> 1, 121, 20);
      }

      int count = characters[1][0] == 1 ? this.battleMenuItems.length : this.battleMenuItems.length - 1;

      for(this.rowIndex = 0; this.rowIndex < count; ++this.rowIndex) {
         if (this.rowIndex == this.inputMode) {
            graphics.drawImage(bannerImage, 54, 66 + this.rowIndex * 20, 20);
         }

         graphics.setColor(0, 0, 0);
         graphics.drawString(this.battleMenuItems[this.rowIndex], screenWidth >> 1, 62 + this.rowIndex * 20, 17);
      }

   }

   /** Return the index of the last active map event at the given position and kind, or -1 if none. */
   private byte findEvent(int key1, int key2, int key3) {
      byte result = -1;

      // The loop does not stop at the first match, so the last matching event wins.
      for(this.rowIndex = 0; this.rowIndex < eventCount; ++this.rowIndex) {
         if (entities[this.rowIndex] != null && entities[this.rowIndex].x == key1 && entities[this.rowIndex].y == key2 && entities[this.rowIndex].kind == key3 && entities[this.rowIndex].isActive(this)) {
            result = (byte)this.rowIndex;
         }
      }

      return result;
   }

   private boolean isWalkable(int x, int y) {
      // Cells off the map count as blocked, and only collision value 1 blocks; overlay cells (2)
      // can be walked on.
      if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
         return monsterData[x][y] != 1;
      } else {
         return false;
      }
   }

   /** Draw the cursor sprite, then the overlay tiles of the visible cells whose collision value is 2. */
   private void drawMapObjects(Graphics graphics) {
      // Subtraction binds before the shift: one cell is 16 pixels. The -17 lifts the 36-pixel-tall
      // sprite so that it stands on its cell.
      hintIndex = cursorX - firstCellX - 1 << 4;
      damageShown = (cursorY - firstCellY - 1 << 4) - 17;
      if (getMoveState() == 0) {
         hintIndex += offsetX;
      }

      if (getMoveState() == 2) {
         damageShown += offsetY;
      }

      graphics.setClip(hintIndex, damageShown, 18, 36);
      // Each facing has three 18-pixel frames in the sprite sheet, so facing 2 starts 54 pixels
      // in.
      killCount = (facing - 1) * 18 * 3;
      switch(confirmFlag) {
      case 1:
         graphics.drawImage(this.arrowImage, hintIndex - killCount, damageShown, 20);
         break;
      case 2:
         // Walk frames 0 to 3 show columns 0, 1, 0, 2.
         switch(animFrame) {
         case 0:
            graphics.drawImage(this.arrowImage, hintIndex - killCount, damageShown, 20);
            break;
         case 1:
            graphics.drawImage(this.arrowImage, hintIndex - killCount - 18, damageShown, 20);
            break;
         case 2:
            graphics.drawImage(this.arrowImage, hintIndex - killCount, damageShown, 20);
            break;
         case 3:
            graphics.drawImage(this.arrowImage, hintIndex - killCount - 36, damageShown, 20);
         }
      }

      drawX = bgDrawX;
      drawY = bgDrawY;

      for(this.cellY = firstCellY; this.cellY < critRate; ++this.cellY) {
         for(this.cellX = firstCellX; this.cellX < dodgeRate; ++this.cellX) {
            if (this.cellX >= 0 && this.cellY >= 0 && this.cellX < mapWidth && this.cellY < mapHeight) {
               // Negative overlay values mean the cell has no overlay tile.
               if (itemMap[cellX][cellY] >= 0 && monsterData[cellX][cellY] == 2) {
                  graphics.setClip(drawX, drawY, 16, 16);
                  // The tile index is split into a row and column of the tileset. For example,
                  // with 8 per row, index 19 is row 2, column 3, drawn shifted by 48 and 32 pixels
                  // under a 16x16 clip.
                  tileRow = itemMap[cellX][cellY] / tilesPerRow;
                  tileCol = itemMap[cellX][cellY] - tileRow * tilesPerRow;
                  graphics.drawImage(itemImage, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
               }
            }

            // drawX advances even for cells off the map, so the columns stay aligned.
            drawX += 16;
         }

         drawX = bgDrawX;
         drawY += 16;
      }
   }

   /** Release the loaded map data. */
   public final void unloadLevel() {
      floorMap = null;
      monsterData = null;
      itemMap = null;
      drawX = 0;
      drawY = 0;
      boxImage = null;
      entities = null;
      // The layers are nulled before the collection so that their memory is free before the next
      // map is allocated; tileImage is kept.
      System.gc();
   }

   /**
    * Load a level in two calls: the first releases the old map and switches the
    * screen state, the second reads mapNN.dat (tile layers and map events), loads
    * the tile images and places the camera. Levels 11 and above switch to screen state 1.
    */
   public final void loadLevel(int levelNumber) {
      if (levelNumber >= 11) {
         screenState = 1;
         actionDelay = 0;
      } else {
         // The first call only releases the old map and sets comboCount; the second call, with
         // comboCount 1, does the actual load, so the screen state can change between the two.
         if (comboCount == 0) {
            this.unloadLevel();
            this.level = levelNumber;
            screenState = 2;
            actionDelay = 3;
            comboCount = 1;
         } else {
            if (levelNumber == 15) {
               for(int i = 0; i < entityStats[0].length; ++i) {
                  entityStats[6][i] = entityStats[12][i];
                  System.out.println(entityStats[6][i]);
               }
            }

            // The tileset is loaded once and kept across levels; tiles are 16 pixels wide, so a
            // 128-pixel-wide image gives 8 tiles per row.
            if (tileImage == null) {
               try {
                  tileImage = loadImageResource("picmap.png", "/b.d");
               } catch (Exception ex) {
               }

               tilesPerRow = tileImage.getWidth() / 16;
            }

            InputStream stream = null;

            try {
               String filename = levelNumber < 10 ? "map0" : "map";
               // Level numbers below 10 are zero-padded: level 5 opens map05.dat and level 12
               // opens map12.dat.
               stream = GameMidlet.midlet.getClass().getResourceAsStream(filename + levelNumber + ".dat");
               DataInputStream inputStream = new DataInputStream(stream);
               // Width and height are unsigned bytes; a stored 200 reads back as -56, and adding
               // 256 restores 200.
               mapWidth = (short)inputStream.readByte();
               if (mapWidth < 0) {
                  mapWidth += 256;
               }

               mapHeight = (short)inputStream.readByte();
               if (mapHeight < 0) {
                  mapHeight += 256;
               }

               floorMap = new byte[mapWidth][mapHeight];
               monsterData = new byte[mapWidth][mapHeight];
               itemMap = new byte[mapWidth][mapHeight];
               // Run-length decoding: -2 followed by a count repeats the previous cell.
               short type = 0;

               // Cells are stored column by column: the outer loop walks x and the inner loop
               // walks y, matching the [x][y] layout of the layers.
               for(this.rowIndex = 0; this.rowIndex < mapWidth; ++this.rowIndex) {
                  for(this.colIndex = 0; this.colIndex < mapHeight; ++this.colIndex) {
                     if (type > 0) {
                        --type;
                     } else {
                        byte skipCount = inputStream.readByte();
                        if (skipCount == -2) {
                           // The count includes the current cell, hence the minus one: a count of
                           // 4 fills this cell and the next three with the previous triple.
                           // Repeats carry over from column to column, because partSlots keeps the
                           // last triple read.
                           type = (short)(inputStream.readShort() - 1);
                        } else {
                           partSlots[0] = skipCount;
                           partSlots[1] = inputStream.readByte();
                           partSlots[2] = inputStream.readByte();
                        }
                     }

                     floorMap[this.rowIndex][this.colIndex] = partSlots[0];
                     monsterData[this.rowIndex][this.colIndex] = partSlots[1];
                     itemMap[this.rowIndex][this.colIndex] = partSlots[2];
                  }
               }

               battleResult = inputStream.readByte();
               // Stored in tens: a file byte of 12 gives 120.
               moveCounter = (short)(inputStream.readByte() * 10);
               this.rowIndex = 0;
               counterTotal = 0;

               while(this.rowIndex < 5) {
                  directions[this.rowIndex] = inputStream.readByte();
                  if (directions[this.rowIndex] >= 3) {
                     ++counterTotal;
                  }

                  ++this.rowIndex;
               }

               // aliveCount is reused below as the length of each sublist in the event record.
               // Each sublist starts with a one-byte count.
               eventCount = inputStream.readByte();
               entities = new MapEvent[eventCount];

               for(this.rowIndex = 0; this.rowIndex < eventCount; ++this.rowIndex) {
                  MapEvent entity = new MapEvent();
                  entity.kind = inputStream.readByte();
                  entity.id = inputStream.readInt();
                  entity.x = inputStream.readInt();
                  entity.y = inputStream.readInt();
                  this.aliveCount = inputStream.readByte();
                  entity.cells = new short[this.aliveCount][2];

                  for(this.colIndex = 0; this.colIndex < this.aliveCount; ++this.colIndex) {
                     entity.addCell(inputStream.readInt(), inputStream.readInt());
                  }

                  this.aliveCount = inputStream.readByte();
                  entity.targets = new short[this.aliveCount][2];

                  for(this.colIndex = 0; this.colIndex < this.aliveCount; ++this.colIndex) {
                     entity.addTarget(inputStream.readInt(), inputStream.readInt());
                  }

                  this.aliveCount = inputStream.readByte();
                  entity.messages = new String[this.aliveCount];
                  entity.speakers = new byte[this.aliveCount];

                  for(this.colIndex = 0; this.colIndex < this.aliveCount; ++this.colIndex) {
                     // Each message is a byte length, then that many UTF-8 bytes, then the speaker
                     // as an int.
                     this.lastAction = inputStream.readInt();
                     byte[] bytes = new byte[this.lastAction];
                     inputStream.read(bytes, 0, this.lastAction);
                     entity.addMessage(new String(bytes, "UTF-8"), inputStream.readInt());
                  }

                  this.aliveCount = inputStream.readByte();
                  entity.conditionIds = new short[this.aliveCount];
                  entity.conditionValues = new short[this.aliveCount];

                  for(this.colIndex = 0; this.colIndex < this.aliveCount; ++this.colIndex) {
                     entity.addCondition(inputStream.readInt(), inputStream.readInt());
                  }

                  this.aliveCount = inputStream.readByte();
                  entity.units = new byte[this.aliveCount][5];

                  for(this.colIndex = 0; this.colIndex < this.aliveCount; ++this.colIndex) {
                     entity.addUnit(inputStream.readInt(), inputStream.readInt(), inputStream.readInt(), inputStream.readInt(), inputStream.readInt());
                  }

                  entity.setPrimary(inputStream.readInt(), inputStream.readInt(), inputStream.readInt());
                  this.aliveCount = inputStream.readByte();
                  // The secondary triple is present in the file only when its flag byte is 1.
                  if (this.aliveCount == 1) {
                     entity.setSecondary(inputStream.readInt(), inputStream.readInt(), inputStream.readInt());
                  }

                  entity.trigger = inputStream.readInt();
                  // init runs before the event is stored, so the event sees the map layers that
                  // were just decoded.
                  entity.init(this);
                  entities[this.rowIndex] = entity;
               }

               // A read error ends loading silently, and the layers and events read so far stay in
               // place.
               inputStream.close();
            } catch (Exception ex) {
            }

            // The box image is chosen by directions[0]: values below 5 pick 0.png, 5 and 6 pick 1,
            // 7 picks 2, 8 and 9 pick 3, and 10 to 12 pick 4.
            if (counterTotal > 0) {
               if (directions[0] < 5) {
                  this.rowIndex = 0;
               } else if (directions[0] < 7) {
                  this.rowIndex = 1;
               } else if (directions[0] < 8) {
                  this.rowIndex = 2;
               } else if (directions[0] < 10) {
                  this.rowIndex = 3;
               } else if (directions[0] < 13) {
                  this.rowIndex = 4;
               }

               boxImage = loadImageResource(rowIndex + ".png", "/e.d");
            }

            // Maps not listed here keep whatever table was loaded last.
            switch(levelNumber) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 66:
               this.loadTable(1);
               break;
            default:
               break;
            case 8:
            case 10:
               this.loadTable(2);
            }

            // These lines reset the cursor animation and clear any pending key, since 8888 means
            // no key.
            offsetX = offsetY = 0;
            confirmFlag = 1;
            animFrame = 0;
            keyAction = 8888;
            // The camera starts with the cursor one cell past the gridStepA and frameCount
            // margins, and is then clamped to the map.
            deltaX = cursorX - gridStepA - 1;
            battleTurn = cursorY - frameCount - 1;
            this.rowIndex = 0;
            // rowIndex records whether the left edge was hit, so that a map narrower than the view
            // is centred instead of pinned right.
            if (deltaX <= -1) {
               deltaX = -1;
               this.rowIndex = 1;
            }

            if (deltaX + cameraOffsetX + 2 > mapWidth - 1) {
               if (this.rowIndex == 1) {
                  // This centres a narrow map. For example, with mapWidth 8 and cameraOffsetX 11,
                  // deltaX becomes -1 - (13 - 8) / 2 = -3.
                  deltaX = deltaX - (cameraOffsetX + 2 - mapWidth) / 2;
               } else {
                  // This pins the camera to the right edge. For example, with mapWidth 20 and
                  // cameraOffsetX 11, deltaX becomes 8.
                  deltaX = mapWidth - cameraOffsetX - 1;
               }
            }

            this.rowIndex = 0;
            if (battleTurn <= -1) {
               battleTurn = -1;
               this.rowIndex = 1;
            }

            // The vertical clamp has the same rules, except that it triggers on >= rather than >.
            if (battleTurn + cameraOffsetY + 2 >= mapHeight - 1) {
               if (this.rowIndex == 1) {
                  battleTurn = battleTurn - (cameraOffsetY + 2 - mapHeight) / 2;
               } else {
                  battleTurn = mapHeight - cameraOffsetY - 1;
               }
            }

            System.gc();
            // Clearing comboCount makes the next call start a fresh two-step load.
            comboCount = 0;
         }
      }
   }

   /** Load table tableId.cb from the /c1.d archive into mapData and collisionData. */
   private void loadTable(int tableId) {
      InputStream stream = null;
      mapData = null;

      try {
         String filename = tableId + ".cb";
         stream = ((Object)GameMidlet.midlet).getClass().getResourceAsStream("/c1.d");
         DataInputStream inputStream = new DataInputStream(stream);
         // The archive starts with a 4-byte header, followed by a count of entries.
         inputStream.skipBytes(4);
         byte numFiles = inputStream.readByte();

         // Each directory entry is a name length, the ISO-8859-1 name and an int size. On a match
         // the loop stops with the stream at that entry's data; otherwise the data is skipped.
         for(int i = 0; i < numFiles; ++i) {
            System.gc();
            byte filenameLength = inputStream.readByte();
            byte[] filenameBytes = new byte[filenameLength];
            inputStream.read(filenameBytes, 0, filenameLength);
            String currentFilename = new String(filenameBytes, "ISO8859_1");
            int fileSize = inputStream.readInt();
            if (currentFilename.equals(filename)) {
               break;
            }

            inputStream.skipBytes(fileSize);
         }

         mapColumns = inputStream.readByte();
         dayPhase = inputStream.readByte();
         System.gc();
         mapData = new byte[mapColumns][dayPhase];
         collisionData = new byte[mapColumns][dayPhase];
         // Run-length decoding: -2 followed by a count repeats the previous cell.
         short type = 0;

         for(this.rowIndex = 0; this.rowIndex < mapColumns; ++this.rowIndex) {
            for(this.colIndex = 0; this.colIndex < dayPhase; ++this.colIndex) {
               if (type > 0) {
                  --type;
               } else {
                  byte skipCount = inputStream.readByte();
                  if (skipCount == -2) {
                     type = (short)(inputStream.readShort() - 1);
                  } else {
                     partSlots[0] = skipCount;
                     partSlots[1] = inputStream.readByte();
                     partSlots[2] = inputStream.readByte();
                  }
               }

               mapData[this.rowIndex][this.colIndex] = partSlots[0];
               // Only the first and third byte of each triple are kept; the middle byte is read
               // but dropped.
               collisionData[this.rowIndex][this.colIndex] = partSlots[2];
            }
         }

         inputStream.close();
      } catch (Exception ex) {
      }

      System.gc();
   }

   /** Append text to the message box and scroll from the beginning. */
   public final void appendMessage(String text, int speaker) {
      // Text is appended, so messages queue up; the reset timer restarts scrolling from the top.
      statusText = statusText + text;
      messageSpeaker = speaker;
      battleEnded = true;
      messageTimer = 0;
   }

   /** Scroll the message with the key held in keyAction. */
   private void updateTimer() {
      switch(keyAction) {
      case -6:
      case -2:
      case 53:
         ++messageTimer;
         break;
      case -1:
         if (messageTimer > 0) {
            --messageTimer;
         }
      }

      // Clearing the key makes each press scroll only once.
      keyAction = 8888;
   }

   /** Draw the message box with the speaker's portrait and the text shown so far. */
   private void drawMessageBox(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawBox(graphics, 4, 155, 167, 47, 5327165, true);
      drawBox(graphics, 7, 158, 161, 41, 10053324, true);
      // A portrait takes 30 pixels of width, leaving 7 characters per line instead of 9. Portraits
      // sit side by side in a 30-pixel strip.
      if (messageSpeaker >= 0 && messageSpeaker <= 11) {
         graphics.setClip(15, 164, 30, 30);
         graphics.drawImage(this.effectImage2, 15 - messageSpeaker * 30, 164, 20);
         this.maxLevel = 7;
      } else {
         this.maxLevel = 9;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      int lineCount = 0;
      int charCount = 0;

      int visibleChars;
      // This stops after 2 * messageTimer lines, where a line ends at maxLevel characters or a
      // newline. The text is drawn from that point on, two lines at a time.
      for(visibleChars = 0; visibleChars < statusText.length() && lineCount / 2 < messageTimer; ++visibleChars) {
         ++charCount;
         if (charCount >= this.maxLevel || statusText.charAt(visibleChars) == '\n') {
            ++lineCount;
            charCount = 0;
         }
      }

      if (visibleChars < statusText.length()) {
         if (messageSpeaker >= 0) {
            this.drawWrappedText(graphics, statusText, 50, 163, visibleChars, 2, this.maxLevel);
         } else {
            this.drawWrappedText(graphics, statusText, 17, 163, visibleChars, 2, this.maxLevel);
         }
      } else {
         // Once the whole text has been scrolled past, the message closes and battleEnded is
         // cleared.
         messageTimer = 0;
         statusText = "";
         battleEnded = false;
      }

   }

   /** Select the default system font. */
   private static void setDefaultFont(Graphics graphics) {
      graphics.setFont(Font.getFont(0, 0, 0));
   }
}
