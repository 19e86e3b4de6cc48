import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    // ======================== 屏幕 ========================
    public static int screenWidth;   //屏幕宽度
    public static int screenHeight;  //屏幕高度

    public static int cameraOffsetX;
    public static int cameraOffsetY;

    // ======================== 循环计数 ========================
    public int loopIndex;    //外层循环下标
    public int innerIndex;   //内层循环下标
    public int foundIndex;   //查找结果下标，-1 表示未找到
    public int expTotal;     //本场战斗获得的经验总和

    // ======================== 图像资源 ========================
    public Image tileImage;          // 地图图片资源
    public Image itemImage;          // 地图上层图块
    public Image effectImage;
    public Image frameImage;
    public Image portraitImage;      // 角色头像
    public Image attackEffectImage;  // 攻击效果图片资源
    public Image backdropImage;      // 效果动画图片

    // ======================== 屏幕状态机 ========================
    public int screenState = 0;   //记录游戏屏幕当前的状态
    public int actionDelay = 0;   //战斗流程阶段
    public boolean busy = false;
    public boolean battleEnded = false;  //战斗结束标志

    // ======================== 地图 ========================
    public byte mapColumns = 0;   //地图列数
    public byte mapRows = 0;      //地图行数

    public byte mapData[][];            //存储地图所有单元格地形ID的二维数组
    public byte collisionData[][];      //地图上层图块，负数表示无

    public int tilesPerRow;  //图块大图中每行的图块数

    // ======================== 经验表 ========================
    public int expTable[];

    // ======================== 角色属性 ========================
    public short characters[][];        //角色属性表

    public int heroExp[];               //角色累计经验

    // ======================== 名字表 ========================
    public String characterNames[];     //玩家角色名称数组
    public String skillNames[][];       //功法表
    public short countTable[][];        //物品持有数量
    public String itemNames[][];        //物品表

    // ======================== 怪物 ========================
    public short entityStats[][];       //怪物属性

    // ======================== 绘制位置 ========================
    public short cellX, cellY, drawX, drawY;
    public int tileCol, tileRow;

    // ======================== 战斗系统 ========================
    public short attackerIndex;   //当前行动的我方角色

    public byte eventScript[][];  //我方各角色本回合的指令
    public byte eventStep;

    public short battleCards[][];  //敌方怪物（类型、体力）

    public short exitTable[][];    //战斗单位的坐标

    public byte battleResult2;     //战斗结果：1 胜利，2 失败
    public byte actionStep;        //动画帧
    public byte targetHero;        //目标
    public byte actionPhase;

    // ======================== 随机数 ========================
    public static Random random = new Random();

    public int slotCounter;   //结算时遍历过的敌方位置数

    private void drawEffect(Graphics g, int type, int x, int y, int mode) {
        if (mode == 0) {
            switch (type) {
                case 1:
                    g.setColor(216, 255, 0);
                    g.drawArc(x + 10, y - 39, 10, 3, 0, 360);
                    g.drawArc(x + 11, y - 39, 9, 2, 0, 360);
                    break;
                case 2:
                    g.setColor(132, 255, 0);
                    g.drawArc(x + 5, y - 34, 20, 7, 120, 300);
                    g.drawArc(x + 6, y - 34, 18, 6, 120, 300);
                    g.drawArc(x + 7, y - 34, 16, 5, 120, 300);
                    break;
                case 3:
                    g.setColor(2, 240, 2);
                    g.drawArc(x + 3, y - 26, 24, 7, 120, 300);
                    g.drawArc(x + 4, y - 26, 22, 6, 120, 300);
                    g.drawArc(x + 5, y - 26, 20, 5, 120, 300);
                    break;
                case 4:
                    g.setColor(2, 240, 2);
                    g.drawArc(x + 1, y - 17, 29, 8, 120, 300);
                    g.drawArc(x + 2, y - 17, 27, 7, 120, 300);
                    g.drawArc(x + 3, y - 17, 25, 6, 120, 300);
                    break;
                case 5:
                    g.setColor(29, 152, 0);
                    g.drawArc(x, y - 8, 31, 8, 120, 300);
                    g.drawArc(x + 1, y - 8, 29, 7, 120, 300);
                    g.drawArc(x + 2, y - 7, 27, 5, 120, 300);
                    break;
            }
        }

        if (mode == 1) {
            // Cases 1 and 2 push y down so that fewer layers sit lower. With type 3 the layers are
            // at y-6, y-14 and y-22. With type 1 the single layer lands at y-14.
            switch (type) {
                case 1:
                    y += 8;
                    break;
                case 2:
                    y += 4;
                    break;
            }
            // 3 层依次落到 2 层、1 层
            switch (type) {
                case 3:
                    g.setColor(0, 128, 216);
                    g.fillArc(x, y - 6, 27, 6, 0, 290);
                    g.setColor(123, 200, 254);
                    g.fillArc(x + 2, y - 4, 24, 3, 0, 360);
                    g.setColor(0xffffff);
                    g.drawLine(x + 3, y - 3, x + 3 + 16, y - 3);
                case 2:
                    g.setColor(0, 128, 216);
                    g.fillArc(x, y - 6 - 8, 27, 6, 0, 290);
                    g.setColor(123, 200, 254);
                    g.fillArc(x - 6, y - 4 - 8, 24, 3, 0, 360);
                    g.setColor(0xffffff);
                    g.drawLine(x + 3, y - 3 - 8, x + 3 + 16, y - 3 - 8);
                case 1:
                    g.setColor(0, 128, 216);
                    g.fillArc(x, y - 6 - 16, 27, 6, 0, 290);
                    g.setColor(123, 200, 254);
                    g.fillArc(x + 2, y - 4 - 16, 24, 3, 0, 360);
                    g.setColor(0xffffff);
                    g.drawLine(x + 3, y - 3 - 16, x + 3 + 16, y - 3 - 16);
                    break;
                default:
                    break;
            }
        }

        if (mode == 2) {
            switch (type) {
                case 1:
                    y -= 4;
                    g.setColor(0xff0000);
                    g.drawArc(x + 1, y - 34, 10, 35, 260, 190);
                    g.drawArc(x + 1, y - 35, 9, 35, 260, 190);
                    g.drawArc(x, y - 35, 9, 34, 260, 190);
                    g.setColor(0x760000);
                    g.drawArc(x, y - 34, 8, 32, 240, 190);
                    g.drawArc(x, y - 34, 7, 31, 240, 190);
                    g.drawArc(x, y - 34, 7, 30, 240, 190);
                    g.drawArc(x, y - 34, 7, 29, 240, 190);
                    break;
                case 2:
                    g.setColor(0xff0000);
                    g.drawLine(x, y - 21, x, y - 3);
                    g.drawLine(x + 1, y - 25, x + 1, y);
                    g.drawLine(x + 2, y - 21, x + 2, y - 3);
                    g.fillArc(x, y - 24, 3, 24, 0, 360);
                    g.setColor(0x760000);
                    g.drawLine(x + 1, y - 21, x + 1, y - 4);
                    break;
                default:
                    break;
            }
        }

        if (mode == 3) {
            int xx, yy;
            // actionStep 0 makes 动作帧序 -1, which shifts the strip one frame to the right, past the
            // clip, so nothing shows. The anchor 20 is Graphics.TOP | LEFT.
            byte 动作帧序 = (byte) (actionStep - 1);
            // Cases fall through, so type 3 draws three staggered bursts, type 2 two and type 1
            // one. Each burst shows one 20 px frame of attackEffectImage through a 20x35 clip.
            // Burst 1 plays frames 0-4, burst 2 frames 3-7 and burst 3 frames 6-10. At 动作帧序 4,
            // burst 1 draws the strip at xx-80 and burst 2 at xx-20.
            switch (type) {
                case 3:
                    xx = x - 10;
                    yy = y + 6;
                    g.setClip(xx, yy - 35, 20, 35);
                    if (动作帧序 > 5 && 动作帧序 < 11) {
                        g.drawImage(this.attackEffectImage, xx - (动作帧序 - 6) * 20, yy - 35, 20);
                    }
                case 2:
                    xx = x + 3;
                    yy = y + 6;
                    g.setClip(xx, yy - 35, 20, 35);
                    if (动作帧序 > 2 && 动作帧序 < 8) {
                        g.drawImage(this.attackEffectImage, xx - (动作帧序 - 3) * 20, yy - 35, 20);
                    }
                case 1:
                    xx = x + 18;
                    yy = y + 6;
                    g.setClip(xx, yy - 35, 20, 35);
                    if (动作帧序 < 5) {
                        g.drawImage(this.attackEffectImage, xx - 动作帧序 * 20, yy - 35, 20);
                    }
                    break;
                default:
                    break;
            }
            // The Graphics clip stays set after drawing, so it is reset to the full screen before
            // later drawing.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (mode == 4) {
            int xx, yy;
            byte 动作帧序 = (byte) (actionStep - 1);
            // Same fall-through staggering as mode 3, but with 32x38 frames of backdropImage. Each
            // burst plays four frames, then holds its last frame for one more step: at 动作帧序 10,
            // burst 3 draws frame 3, not frame 4.
            switch (type) {
                case 3:
                    xx = x - 10;
                    yy = y + 6;
                    g.setClip(xx, yy - 38, 32, 38);
                    if (动作帧序 > 5 && 动作帧序 < 10) {
                        g.drawImage(this.backdropImage, xx - (动作帧序 - 6) * 32, yy - 38, 20);
                    } else if (动作帧序 == 10) {
                        g.drawImage(this.backdropImage, xx - (动作帧序 - 7) * 32, yy - 38, 20);
                    }
                case 2:
                    xx = x + 3;
                    yy = y + 6;
                    g.setClip(xx, yy - 38, 32, 38);
                    if (动作帧序 > 2 && 动作帧序 < 7) {
                        g.drawImage(this.backdropImage, xx - (动作帧序 - 3) * 32, yy - 38, 20);
                    } else if (动作帧序 == 7) {
                        g.drawImage(this.backdropImage, xx - (动作帧序 - 4) * 32, yy - 38, 20);
                    }
                case 1:
                    xx = x + 18;
                    yy = y + 6;
                    g.setClip(xx, yy - 38, 32, 38);
                    if (动作帧序 < 4) {
                        g.drawImage(this.backdropImage, xx - 动作帧序 * 32, yy - 38, 20);
                    } else if (动作帧序 == 4) {
                        g.drawImage(this.backdropImage, xx - (动作帧序 - 1) * 32, yy - 38, 20);
                    }
                    break;
                default:
                    break;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // 返回 2：我方无人可战；1：敌方全灭；0：战斗继续
    private byte getBattleOutcome() {
        // Heroes are checked first, so if both sides are wiped out at once the result is 2. This
        // uses the loopIndex and foundIndex fields, so it overwrites any loop running on them in
        // the caller.
        for (loopIndex = 0, foundIndex = -1; loopIndex < 3; loopIndex++) {
            if (characters[loopIndex][0] > 0 && characters[loopIndex][2] > 0) {
                foundIndex = loopIndex;
                break;
            }
        }
        if (foundIndex == -1) {
            return 2;
        }
        for (loopIndex = 0, foundIndex = -1; loopIndex < 3; loopIndex++) {
            if (battleCards[loopIndex][1] > 0) {
                foundIndex = loopIndex;
                break;
            }
        }
        if (foundIndex == -1) {
            return 1;
        }
        return 0;
    }

    // 随机数，几率以千分之一为单位
    private static boolean rollChance(int 几率千) {
        // nextInt() % 1000 lies in -999..999, and abs folds that into 0..999. A value of 300 gives
        // about 30 percent, 1000 or more always succeeds, and 0 or less never does.
        return (Math.abs(random.nextInt() % 1000)) < 几率千;
    }

    private void settleBattle() {
        String 战后信息 = "";
        switch (battleResult2) {
            case 1: // 我战胜
                战后信息 += "战斗获胜！";
                expTotal = 0;
                loopIndex = 0;
                // slotCounter ends at 3 and is passed to levelUp below. Experience is counted for
                // every enemy slot with a type above 0, whatever its remaining HP.
                for (slotCounter = 0; loopIndex < 3; loopIndex++, slotCounter++) {
                    if (battleCards[loopIndex][0] > 0) {
                        expTotal += entityStats[battleCards[loopIndex][0]][4];
                        // The second drop is rolled only when the first one fails, so a single
                        // enemy yields at most one item.
                        if (rollChance(entityStats[battleCards[loopIndex][0]][6])) { // 获得材料
                            战后信息 += "获得" + itemNames[entityStats[battleCards[loopIndex][0]][5]][0] + "，";
                            ++countTable[entityStats[battleCards[loopIndex][0]][5]][0];
                        } else if (rollChance(entityStats[battleCards[loopIndex][0]][8])) {
                            战后信息 += "获得" + itemNames[entityStats[battleCards[loopIndex][0]][7]][0] + "，";
                            ++countTable[entityStats[battleCards[loopIndex][0]][7]][0];
                        }
                    }
                }

                战后信息 += "得到" + expTotal + "点经验值！";
                for (loopIndex = 0; loopIndex < 3; loopIndex++) { // 每人加经验
                    if (characters[loopIndex][0] > 0 && characters[loopIndex][2] > 0) {
                        characters[loopIndex][0] = 1;
                        // Each surviving hero gets the full total; it is not split among them.
                        heroExp[loopIndex] += expTotal;
                        // expTable is indexed by level-1, so the level must be at least 1. At most
                        // one level is gained per battle, even if the experience covers several.
                        if (characters[loopIndex][1] < 50 && heroExp[loopIndex] >= expTable[characters[loopIndex][1] - 1]) { // 升级
                            // Stats 4..9 each grow by the matching growth value in columns 10..15.
                            for (++characters[loopIndex][1], innerIndex = 4; innerIndex < 10; innerIndex++) {
                                characters[loopIndex][innerIndex] += characters[loopIndex][innerIndex + 6];
                            }
                            战后信息 += characterNames[loopIndex] + "等级上升至"
                                    + characters[loopIndex][1] + "级！";
                            // Only levels 5, 14 and 23 pass this test. They set learned flags 23,
                            // 24 and 25.
                            if (characters[loopIndex][1] % 9 == 5 && characters[loopIndex][1] < 24) {
                                characters[loopIndex][23 + characters[loopIndex][1] / 9] = 1; // 学会新招

                                战后信息 += characterNames[loopIndex] + "学会"
                                        + skillNames[loopIndex][2 * (characters[loopIndex][1] / 5 - 1)]
                                        + "！";
                            }
                        }
                    }
                }
                for (loopIndex = 20; loopIndex < 23; loopIndex++) {
                    if (characters[0][loopIndex] >= 28) {
                        // Heroes 1 and 2 are never passed here; only character 0's columns 20..22
                        // are checked.
                        战后信息 += levelUp(0, loopIndex, slotCounter);
                    }
                }
                break;
            case 2:
                战后信息 += "一切都结束了。";
                break;
        }
        // This runs even when battleResult2 is neither 1 nor 2, in which case the message is
        // empty.
        actionDelay = 7;
        appendMessage(战后信息, -1);
    }

    private void paintBattle(Graphics g) {
        this.drawMap3(g);// 画地图
        drawHeroStatus(g);

        // Rows 0-2 of exitTable place the heroes and rows 3-5 place the enemies. Heroes stay drawn
        // at 0 HP, but enemies at 0 HP are hidden.
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            if (characters[loopIndex][0] > 0) {
                drawCell(g, exitTable[loopIndex][0], exitTable[loopIndex][1], loopIndex, 0, 0, loopIndex == attackerIndex ? 1 : 0);
            }
        }
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            if (battleCards[loopIndex][1] > 0) {
                drawCell(g, exitTable[3 + loopIndex][0], exitTable[3 + loopIndex][1], battleCards[loopIndex][0], 0, 0, 0);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // Draws a line on every other row, using gray level 2*row/2. screenHeight must be at most
        // 256, or the colour component exceeds 255 and setColor throws.
        for (loopIndex = 0; loopIndex < (screenHeight >> 1); loopIndex++) {
            g.setColor(loopIndex << 1, loopIndex << 1, loopIndex << 1);
            g.drawLine(0, loopIndex << 1, screenWidth, loopIndex << 1);
        }

        if (!battleEnded) {
            if (battleResult2 == 1) {
                screenState = 2;
                actionDelay = 0;// 胜
                return;
            } else if (battleResult2 == 2) {
                unloadLevel();// 败
                screenState = 1;
                actionDelay = 0;
                busy = false;
            }
        }
    }

    private void queueAction(byte 我初始, byte 怪初始, byte 当前回合行动) {
        byte 我行动中;
        // A negative 我初始 starts the scan at hero 0 without recording a command.
        if (我初始 >= 0) {
            actionDelay = 1;// 我方指令
            eventScript[我初始][0] = 当前回合行动;
            eventScript[我初始][1] = 怪初始;
            我行动中 = 我初始;
        } else {
            我行动中 = -1;
        }
        我行动中++;// 轮下一个
        while (我行动中 < 3 && !(characters[我行动中][0] > 0 && characters[我行动中][2] > 0)) {
            我行动中++;
        }
        // The end of the list is reached only after every living hero has a command. At that point
        // the battle moves to stage 5 with all action counters cleared.
        if ((attackerIndex = 我行动中) >= 3) {// 我方全部下达指令
            attackerIndex = 0;
            actionDelay = 5;
            eventStep = 0;
            actionStep = 0;
            targetHero = -1;
            actionPhase = 0;
        }
        // Targets 0..19 are item ids. The item is spent when the command is queued, whatever 我初始
        // is.
        if (怪初始 >= 0 && 怪初始 < 20) {
            countTable[怪初始][0]--; // 消耗物品
        }
    }

    private void drawHeroStatus(Graphics g) {
        drawBox(g, 4, 155, 167, 47, 5327165, true);
        drawBox(g, 7, 158, 161, 41, 10053324, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(15, 164, 30, 30);
        // Each hero's face sits at a different x in portraitImage. The image is shifted so that
        // part lands in the 30x30 clip at (15,164). attackerIndex must be 0..2, or the stat
        // lookups below fail.
        switch (attackerIndex) {
            case 0:
                g.drawImage(this.portraitImage, 15, 164, 20);
                break;
            case 1:
                g.drawImage(this.portraitImage, -255, 164, 20);
                break;
            case 2:
                g.drawImage(this.portraitImage, -135, 164, 20);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xe8dcc0);
        g.drawString("体力    " + String.valueOf(characters[attackerIndex][2]) + "/"
                + String.valueOf(characters[attackerIndex][4]), 55, 162, 20);
        g.drawString("精力    " + String.valueOf(characters[attackerIndex][3]) + "/"
                + String.valueOf(characters[attackerIndex][5]), 55, 180, 20);
    }

    private void drawMap3(Graphics g) {
        //确定整个大绘图区的起始坐标
        drawX = 0;
        drawY = 0;
        // The map always starts at the screen origin and ignores the camera offsets. The last
        // cell's clip is left in place when this returns.
        for (cellY = 0; cellY < mapRows; cellY++) {
            for (cellX = 0; cellX < mapColumns; cellX++) {

                g.setClip(drawX, drawY, 16, 16);
                //确定从tile大图中挑选哪块区域进行绘制
                tileRow = mapData[cellX][cellY] / tilesPerRow;
                tileCol = mapData[cellX][cellY] - tileRow * tilesPerRow;

                g.drawImage(tileImage, drawX - (tileCol << 4),
                        drawY - (tileRow << 4), Graphics.LEFT | Graphics.TOP);

                // A negative id means this cell has no upper tile.
                if (collisionData[cellX][cellY] >= 0) {
                    tileRow = collisionData[cellX][cellY] / tilesPerRow;
                    tileCol = collisionData[cellX][cellY] - tileRow * tilesPerRow;
                    g.drawImage(itemImage, drawX - (tileCol << 4),
                            drawY - (tileRow << 4), Graphics.LEFT | Graphics.TOP);
                }
                drawX += 16;
            }
            drawX = 0;
            drawY += 16;
        }

    }
}
