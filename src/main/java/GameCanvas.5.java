import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  public static int SCREEN_WIDTH;
  public static int SCREEN_HEIGHT;
  public static int iCameraX;
  public static int iCameraY;
  public static int viewCols;
  public static int viewRows;
  public int loopIndex;
  public int innerIndex;
  public int encounterCount;
  public int temp;
  public int spareValue;
  public Image mapTiles;
  public Image chestFrame;
  public Image portal;
  public Image effectArrow;
  public Image items;
  public Image bossAim;
  public Image bg;
  public Image effectPlus;
  public Image font;
  public Image effectExplotion;
  public Image spareImage;
  public int page = 0;
  public int battleStep = 0;
  // 8888 means that no key is pending
  public int keyCode = 0;
  public int mapId;
  public short width = 0;
  public short height = 0;
  public byte[][] map = null;
  public byte[][] tileState = null;
  public byte[][] overlayMap = null;
  public byte[] encounterTypes = new byte[5];
  public short encounterRate = 0;
  public byte encounterTypeCount;
  public int tilesetColumns;
  public NPC[] npcs = null;
  public byte eventIndex = -1;
  public short character_x;
  public short character_y;
  public byte characterPosX;
  public byte characterPosY;
  public byte moveState;
  public byte direction;
  public byte stepFrame;
  public short[][] heroes;
  public short[][] counterTable;
  public short[][] monsterTemplates;
  public int cameraTileX;
  public int cameraTileY;
  public short tileX;
  public short tileY;
  public short drawX;
  public short drawY;
  public int tileCol;
  public int tileRow;
  public short firstTileX;
  public short firstTileY;
  public short lastTileX;
  public short lastTileY;
  public short startDrawX;
  public short startDrawY;
  public short selectedHero;
  public byte selectedOption;
  public byte[] turnOrder;
  public byte[][] heroActions;
  public byte turnCount;
  public short[][] enemies;
  public short[][] slotPositions;
  public byte introFrame;
  public byte targetCursor;
  public byte actionMode;
  public static Random generator = new Random();
  public int animTick;
  public byte menuCursor;

  private static void drawBox(Graphics g, int x, int y, int w, int h, int color, boolean framed)
  {
    // Reset the clip to the full screen because paintMap leaves it set to a single 16x16 cell.
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

    g.setColor(color);
    g.fillRect(x, y, w, h);

    // A framed box gets a darker outline with light 4-pixel ticks at each corner; an unframed box
    // gets a plain light outline.
    if (framed) {
      g.setColor(184, 174, 149);
      g.drawRect(x, y, w, h);

      g.setColor(255, 255, 231);

      g.drawLine(x, y, x + 4, y);
      g.drawLine(x, y, x, y + 4);

      g.drawLine(x, y + h, x + 4, y + h);
      g.drawLine(x, y + h, x, y + h - 4);

      g.drawLine(x + w, y, x + w - 4, y);
      g.drawLine(x + w, y, x + w, y + 4);

      g.drawLine(x + w, y + h, x + w - 4, y + h);
      g.drawLine(x + w, y + h, x + w, y + h - 4);
      return;
    }

    g.setColor(255, 255, 231);

    g.drawRect(x, y, w, h);
  }

  // 1 (horizontal) or 3 (vertical) when the view follows the step, 0 or 2 when it stays
  private int scrollMode()
  {
    switch (direction) {
    case 1:
      if ((lastTileY <= height) && ((cameraTileY >= 0) || (character_y - cameraTileY >= viewRows + 1))) {
        return 3;
      }
      return 2;
    case 2:
      if ((cameraTileY >= 0) && (character_y - cameraTileY <= viewRows + 1)) {
        return 3;
      }
      return 2;
    case 3:
      if (((cameraTileX < 0) && (character_x - cameraTileX < viewCols + 1)) || (lastTileX > width)) {
        return 0;
      }
      return 1;
    case 4:
      if ((cameraTileX >= 0) && (character_x - cameraTileX <= viewCols + 1)) {
        return 1;
      }
      return 0;
    default:
      return -1;
    }
  }

  private void paintMap(Graphics g)
  {
    // When the view is not following the step, drawing starts one whole tile left or up.
    if (scrollMode() == 0) {
      startDrawX = -16;
    }
    if (scrollMode() == 2) {
      startDrawY = -16;
    }

    drawX = startDrawX;
    drawY = startDrawY;

    for (tileY = firstTileY; tileY < lastTileY; tileY++) {
      for (tileX = firstTileX; tileX < lastTileX; tileX++) {
        g.setClip(drawX, drawY, 16, 16);

        if ((tileX >= 0) && (tileY >= 0) && (tileX < width) && (tileY < height))
        {
          // Split the tile index into its row and column in the tileset. With tilesetColumns 8 and
          // index 19 that is row 2, column 3.
          tileRow = map[tileX][tileY] / tilesetColumns;

          tileCol = map[tileX][tileY] - tileRow * tilesetColumns;

          // A negative tile index is painted as a black cell.
          if (map[tileX][tileY] >= 0) {
            // The clip is one 16x16 cell, so shifting the whole tileset image by the column and
            // row times 16 leaves only the chosen tile visible. Anchor 20 is TOP | LEFT.
            g.drawImage(mapTiles, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
          } else {
            g.setColor(0);
            g.fillRect(drawX, drawY, 16, 16);
          }

          // Overlay tiles come from the items image and are hidden once tileState for that cell is
          // 2.
          if ((overlayMap[tileX][tileY] >= 0) && (tileState[tileX][tileY] != 2)) {
            tileRow = overlayMap[tileX][tileY] / tilesetColumns;

            tileCol = overlayMap[tileX][tileY] - tileRow * tilesetColumns;

            g.drawImage(items, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
          }
        }
        else
        {
          g.setColor(0);
          g.fillRect(drawX, drawY, 16, 16);
        }

        drawX += 16;
      }

      drawX = startDrawX;
      drawY += 16;
    }
  }

  private void computeMap()
  {
    // moveState 2 is a step in progress. Four frames of 4 pixels each move the sprite one 16-pixel
    // tile.
    if (moveState == 2) {
      stepFrame++;
      switch (direction)
      {
      case 1:
        characterPosY += 4;
        break;
      case 2:
        characterPosY -= 4;
        break;
      case 3:
        characterPosX += 4;
        break;
      case 4:
        characterPosX -= 4;
        break;
      default:
        break;
      }

      // The step ends here: the pixel offset is reset and the tile position is committed.
      if (stepFrame >= 4) {
        stepFrame = 0;
        moveState = 1;
        characterPosX = 0;
        switch (direction)
        {
        case 1:
          // scrollMode must be checked before character_x or character_y changes, because it reads
          // the distance between character and camera.
          if (scrollMode() == 3) {
            cameraTileY++;
          }
          character_y++;
          characterPosY = 0;
          break;
        case 2:
          if (scrollMode() == 3) {
            cameraTileY--;
          }
          character_y--;
          characterPosY = 0;
          break;
        case 3:
          if (scrollMode() == 1) {
            cameraTileX++;
          }
          character_x++;
          characterPosX = 0;
          break;
        case 4:
          if (scrollMode() == 1) {
            cameraTileX--;
          }
          character_x--;
          characterPosX = 0;
          break;
        default:
          break;
        }

        // Events on the tile just entered are checked first; a random encounter can only start
        // when there is no event.
        eventIndex = checkEvent(character_x, character_y, 1);

        if (eventIndex != -1) {
          npcs[eventIndex].activityEvent(this, null);
        } else if (isEncounter(encounterRate)) {
          // Rolls 1 to 3 enemies, or 1 to 2 on maps 2 and 3.
          encounterCount = Math.abs(generator.nextInt()) % (mapId != 2 && mapId != 3 ? 3 : 2) + 1;
          clearBattleData();
          for (loopIndex = 0; loopIndex < encounterCount; loopIndex++) {
            // encounterTypeCount must not be zero here, or the modulo throws ArithmeticException.
            temp = Math.abs(generator.nextInt()) % encounterTypeCount;
            addEnemy(encounterTypes[temp]);
          }
          startBattle();
          // Return at once so no key is handled on the frame the battle starts.
          return;
        }
      }
    }

    // A new move or action is only accepted between steps.
    if (stepFrame == 0) {
      switch (keyCode)
      {
      // -4, -3, -2 and -1 are the right, left, down and up keys. The facing changes even when the
      // tile is blocked. keyCode is left as it is here, so the same key starts another step on the
      // next free frame.
      case -4:
        if (isWalkable(character_x + 1, character_y)) {
          characterPosX = 0;
          moveState = 2;
        }
        direction = 3;
        return;
      case -3:
        if (isWalkable(character_x - 1, character_y)) {
          characterPosX = 0;
          moveState = 2;
        }
        direction = 4;
        return;
      case -2:
        if (isWalkable(character_x, character_y + 1)) {
          characterPosY = 0;
          moveState = 2;
        }
        direction = 1;
        return;
      case -1:
        if (isWalkable(character_x, character_y - 1)) {
          characterPosY = 0;
          moveState = 2;
        }
        direction = 2;
        return;
      case 53:
        {
          // look at the tile in front of the character
          short x = character_x;
          short y = character_y;
          switch (direction)
          {
          case 1:
            y++;
            break;
          case 2:
            y--;
            break;
          case 3:
            x++;
            break;
          case 4:
            x--;
            break;
          default:
            break;
          }
          eventIndex = checkEvent(x, y, 0);
          if (eventIndex != -1) {
            npcs[eventIndex].activityEvent(this, null);
          }
          // Clear the key so a single press of 5 triggers only one examination.
          keyCode = 8888;
          break;
        }
      default:
        break;
      }
    }
  }

  public final void clearBattleData()
  {
    // The sizes are fixed: 6 turn slots, 3 heroes with 2 action fields each, and 3 enemies with 6
    // fields each.
    for (loopIndex = 0; loopIndex < 6; loopIndex++) {
      turnOrder[loopIndex] = 0;
    }
    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
      for (innerIndex = 0; innerIndex < 2; innerIndex++) {
        heroActions[loopIndex][innerIndex] = 0;
      }
    }
    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
      for (innerIndex = 0; innerIndex < 6; innerIndex++) {
        enemies[loopIndex][innerIndex] = 0;
      }
    }
  }

  public final void addEnemy(int type)
  {
    // A slot counts as free while its type is below 3. Clearing sets it to 0, and adding a type
    // below 3 leaves the slot free to be overwritten. When all three slots are taken, the enemy is
    // dropped.
    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
      if (enemies[loopIndex][0] < 3) {
        enemies[loopIndex][0] = (short) type;
        for (innerIndex = 1; innerIndex < 5; innerIndex++) {
          // Template values go into fields 1 to 4. Field 1 above 0 marks a living enemy, and field
          // 4 is the speed used when sorting turns.
          enemies[loopIndex][innerIndex] = monsterTemplates[type][innerIndex - 1];
        }
        return;
      }
    }
  }

  // Builds the turn order (heroes as 0..2, enemies as 10..12) and sorts it by speed, fastest first.
  private void sortCharacterPackages(int start)
  {
    if (start == 0) {
      loopIndex = 0;
      innerIndex = 0;
      while (loopIndex < 3) {
        if (heroes[loopIndex][0] > 0) {
          turnOrder[innerIndex++] = (byte) loopIndex;
        }
        loopIndex++;
      }
      for (loopIndex = 0; loopIndex < 3; loopIndex++) {
        if (enemies[loopIndex][1] > 0) {
          turnOrder[innerIndex++] = (byte) (loopIndex + 10);
        }
      }
      turnCount = (byte) innerIndex;
    }

    // Heroes are compared on field 8 and enemies on field 4. A nonzero start re-sorts only the
    // tail of the existing order and keeps turnCount.
    for (loopIndex = start; loopIndex < turnCount; loopIndex++) {
      for (innerIndex = start; innerIndex < turnCount; innerIndex++) {
        short first;
        if (turnOrder[loopIndex] < 3) {
          first = heroes[turnOrder[loopIndex]][8];
        } else {
          first = enemies[turnOrder[loopIndex] - 10][4];
        }

        short second;
        if (turnOrder[innerIndex] < 3) {
          second = heroes[turnOrder[innerIndex]][8];
        } else {
          second = enemies[turnOrder[innerIndex] - 10][4];
        }

        if (second < first) {
          byte swap = turnOrder[loopIndex];
          turnOrder[loopIndex] = turnOrder[innerIndex];
          turnOrder[innerIndex] = swap;
        }
      }
    }
  }

  public final void startBattle()
  {
    sortCharacterPackages(0);
    selectedHero = 0;
    page = 3;
    battleStep = 0;
    introFrame = 0;
  }

  private void paint_sprite(Graphics g)
  {
    // animTick cycles through 0 to 5.
    animTick = (animTick + 1) % 6;

    switch (battleStep)
    {
    case 0:
      // the battle screen slides in from below
      if (introFrame <= 8) {
        keyCode = 8888;

        g.setColor(0);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        g.translate(0, (8 - introFrame) * 16);

        MapCharacter(g);

        introFrame++;
        return;
      }
      // Called once, after the slide finishes.
      queueAction((byte) -1, (byte) -1, (byte) 0);

      battleStep = 1;
      return;
    case 1:
      MapCharacter(g);
      return;
    case 2:
      paintPackages(g);
      return;
    case 3:
      paintSkillSelect(g);
      return;
    case 4:
      paintTargetSelect(g);
      return;
    case 5:
      paintActionStep(g);
      return;
    case 6:
      settleBattle();
      return;
    case 7:
      paintResultStep(g);
      return;
    case 8:
      paintAttributes(g);
      break;
    default:
      break;
    }
  }

  private void MapCharacter(Graphics g)
  {
    drawMap(g);
    operation(g);

    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
      if (heroes[loopIndex][0] > 0) {
        drawCombatant(g, slotPositions[loopIndex][0], slotPositions[loopIndex][1], loopIndex, 0, 0, loopIndex == selectedHero ? 1 : 0);
      }
    }

    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
      if (enemies[loopIndex][1] > 0) {
        drawCombatant(g, slotPositions[loopIndex + 3][0], slotPositions[loopIndex + 3][1], enemies[loopIndex][0], 0, 0, 0);
      }
    }

    drawMenu(g);

    switch (keyCode)
    {
    // -6 is the left soft key and 53 is key 5. Targets use the same codes as turnOrder: heroes 0
    // to 2, enemies 10 to 12. The cursor starts on the first living target in the group; when none
    // is living it stays at 10 or 0.
    case -6:
    case 53:
      switch (menuCursor)
      {
      case 0:
        battleStep = 4;
        actionMode = 0;
        targetCursor = 10;
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
          if (enemies[loopIndex][1] > 0) {
            targetCursor = (byte) (loopIndex + 10);
            break;
          }
        }
        break;
      case 1:
        // Option 1 opens paintItemMenu and targets heroes. Option 2 opens the skill menu and
        // targets enemies.
        battleStep = 2;
        actionMode = 1;
        targetCursor = 0;
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
          if (heroes[loopIndex][0] > 0) {
            targetCursor = (byte) loopIndex;
            break;
          }
        }
        break;
      case 2:
        battleStep = 3;
        actionMode = 2;
        targetCursor = 10;
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
          if (enemies[loopIndex][1] > 0) {
            targetCursor = (byte) (loopIndex + 10);
            break;
          }
        }
        break;
      case 3:
        {
          // step back to the previous hero that can still act
          temp = selectedHero;
          switch (selectedHero)
          {
          case 1:
            if ((heroes[0][0] > 0) && (heroes[0][2] > 0)) {
              selectedHero -= 1;
            }
            break;
          case 2:
            if ((heroes[1][0] > 0) && (heroes[1][2] > 0)) {
              selectedHero -= 1;
              break;
            }
            if ((heroes[0][0] > 0) && (heroes[0][2] > 0)) {
              selectedHero -= 2;
            }
            break;
          default:
            break;
          }

          // When the selection moved back, the counterTable row named by that hero's queued option
          // gets one added to it. An option of -1, as queued by the plain action, is skipped.
          if ((temp != selectedHero) && (heroActions[selectedHero][1] >= 0) && (selectedHero < 20)) {
            counterTable[heroActions[selectedHero][1]][0]++;
          }
          break;
        }
      default:
        break;
      }
      break;
    case -2:
      // Option 3 is only reachable while heroes[1][0] is 1; otherwise the cursor wraps over 0 to
      // 2.
      menuCursor++;
      if (heroes[1][0] == 1) {
        if (menuCursor > 3) {
          menuCursor = 0;
        }
        break;
      }
      if (menuCursor > 2) {
        menuCursor = 0;
      }
      break;
    case -1:
      menuCursor--;
      if (heroes[1][0] == 1) {
        if (menuCursor < 0) {
          menuCursor = 3;
        }
        break;
      }
      if (menuCursor < 0) {
        menuCursor = 2;
      }
      break;
    default:
      break;
    }

    // Every key is used once, on the frame it is read.
    keyCode = 8888;
  }

  private void paintPackages(Graphics g)
  {
    paintItemMenu(g);
  }

  private void paintSkillSelect(Graphics g)
  {
    paintSkillMenu(g);
  }

  private void paintTargetSelect(Graphics g)
  {
    drawMap(g);
    operation(g);

    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
      if (heroes[loopIndex][0] > 0) {
        switch (actionMode)
        {
        case 0:
        case 2:
          drawCombatant(g, slotPositions[loopIndex][0], slotPositions[loopIndex][1], loopIndex, 0, 0, loopIndex == selectedHero ? 1 : 0);
          break;
        case 1:
          // Only option 1 points the cursor at heroes; it is drawn as highlight 3.
          drawCombatant(g, slotPositions[loopIndex][0], slotPositions[loopIndex][1], loopIndex, 0, 0, loopIndex == targetCursor ? 3 : 0);
          break;
        default:
          break;
        }
      }
    }

    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
      if ((enemies[loopIndex][0] > 0) && (enemies[loopIndex][1] > 0)) {
        switch (actionMode)
        {
        case 0:
        case 2:
          drawCombatant(g, slotPositions[loopIndex + 3][0], slotPositions[loopIndex + 3][1], enemies[loopIndex][0], 0, 0, loopIndex == targetCursor - 10 ? 2 : 0);
          break;
        case 1:
          drawCombatant(g, slotPositions[loopIndex + 3][0], slotPositions[loopIndex + 3][1], enemies[loopIndex][0], 0, 0, 0);
          break;
        default:
          break;
        }
      }
    }

    switch (keyCode)
    {
    // -7, the right soft key, returns to the command menu without queuing anything.
    case -7:
      battleStep = 1;
      break;
    case -6:
    case 53:
      switch (actionMode)
      {
      case 0:
        // -1 marks an action that carries no menu option.
        temp = -1;
        break;
      case 1:
      case 2:
        temp = selectedOption;
        break;
      default:
        break;
      }
      queueAction((byte) selectedHero, (byte) temp, targetCursor);
      break;
    case -2:
      // Down moves to the next living slot, skipping one dead slot. The cursor never leaves its
      // group, heroes or enemies.
      switch (targetCursor)
      {
      case 0:
        if (heroes[1][0] > 0) {
          targetCursor++;
          break;
        }
        if (heroes[2][0] > 0) {
          targetCursor += 2;
        }
        break;
      case 1:
        if (heroes[2][0] > 0) {
          targetCursor++;
        }
        break;
      case 10:
        if (enemies[1][1] > 0) {
          targetCursor++;
          break;
        }
        if (enemies[2][1] > 0) {
          targetCursor += 2;
        }
        break;
      case 11:
        if (enemies[2][1] > 0) {
          targetCursor++;
        }
        break;
      default:
        break;
      }
      break;
    case -1:
      switch (targetCursor)
      {
      case 1:
        if (heroes[0][0] > 0) {
          targetCursor--;
        }
        break;
      case 2:
        if (heroes[1][0] > 0) {
          targetCursor--;
          break;
        }
        if (heroes[0][0] > 0) {
          targetCursor -= 2;
        }
        break;
      case 11:
        if (enemies[0][1] > 0) {
          targetCursor--;
        }
        break;
      case 12:
        if (enemies[1][1] > 0) {
          targetCursor--;
          break;
        }
        if (enemies[0][1] > 0) {
          targetCursor -= 2;
        }
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }

    keyCode = 8888;
  }
}
