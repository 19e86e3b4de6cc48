/*
 * Runs a turn-based role-playing game on a full-screen MIDP canvas. The constructor starts a
 * thread that repaints about every 139 ms, and all game logic runs inside paint: renderScreen
 * dispatches on screenState (0 loading, 1 title, 2 map, 3 battle) and then on subState, and draws
 * the event and message layers on top. Keys arrive from the platform through keyPressed and
 * keyReleased into keyAction, and a handler consumes a key by setting keyAction to 8888. Walking
 * steps can fire map events or random encounters, and a battle runs from command entry through
 * queueAction, runTurn, applyAttack and drawKnockout to settleBattle, then back to the map.
 * loadLevel needs two calls and saveProgress and loadProgress share one field order, while
 * rowIndex, colIndex, activeSide and aliveCount are scratch fields shared by many methods, so a
 * call inside a loop over one of them can move that loop.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 主游戏画布类
// 负责游戏的主要循环和渲染
// 继承自FullCanvas使用整个屏幕，实现Runnable接口支持多线程
/**
 * Full-screen Nokia canvas that holds the game's state, images, text and data tables in one
 * object. It implements Runnable so it can serve as a thread's body. The static fields are shared
 * by every instance.
 * 游戏主界面 负责游戏绘图 控制游戏逻辑
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * 游戏窗口区域
     */
    // ======================== 屏幕 ========================
    /** Screen width in pixels. */
    public static int screenWidth;  //屏幕宽度
    /** Screen height in pixels. */
    public static int screenHeight;  //屏幕高度
    /** Visible map width in cells, used to clamp the camera. */
    public static int viewColumns;
    /** Visible map height in cells, used to clamp the camera. */
    public static int viewRows;
    /**
     * Half the visible width in cells. scrollMode compares the hero's distance from cameraX with
     * this value plus one to decide whether the view follows a step, and loadLevel subtracts it
     * when it places the camera.
     */
    public static int halfViewColumns;
    /**
     * Plays the same role as halfViewColumns, for rows and cameraY.
     */
    public static int halfViewRows;
    /**
     * 游戏退出控制量
     */
    public static boolean running;
    /**
     * 列表绘制时的行索引
     */
    // ======================== 循环计数 ========================
    public int rowIndex;  //外层循环下标
    /**
     * Shared inner loop index. findItem, countItems, sortUnits, clearBattleData and both map
     * decoders reuse it, and runTurn keeps the target enemy row in it during a hero's action.
     */
    public int colIndex;  //内层循环下标
    /**
     * Scratch value with several uses: the enemy count of a random battle, the living-hero count
     * and random pick in an enemy turn, the item chosen on the equipment page, each list length
     * read in loadLevel, and the search result in getBattleOutcome.
     */
    public int aliveCount;  //查找结果下标，-1 表示未找到
    /**
     * Scratch value. In runTurn it is the code of the acting unit (0 to 2, or 10 to 12 before
     * enemy code subtracts 10). On the equipment page it is the item in a slot, in settleBattle
     * the experience total, and in initTables the last threshold increment.
     */
    public int activeSide;  //本场战斗获得的经验总和
    /**
     * Scratch value. applyAttack sets it to 1 when an item's target had 0 HP, levelUp keeps the
     * equipped item minus 28 in it, and loadLevel holds each message's byte length in it.
     */
    public int lastAction;
    // ======================== 图像资源 ========================
    public Image tileImage;  // 地图图片资源
    /**
     * Enemy sprite sheet that loadLevel picks from enemyKinds[0]; unloadLevel drops it.
     */
    public Image enemyImage;
    /**
     * Sheet of hero battle frames that heroFrames and heroShiftedFrames cut out.
     */
    public Image heroImage;
    /**
     * Walking sprite sheet of 18-pixel-wide frames, three per facing, read by drawMapObjects.
     */
    public Image roleImage;
    public Image overlayImage;  // 地图上层图块
    /**
     * Holds one logo at a time during loading. It is set to null before the next image loads so
     * the old one can be collected.
     */
    public Image logoImage;
    /**
     * Full-screen picture loaded with the title. The party, status, equipment, item and skill
     * pages reuse it as their backdrop, so those pages depend on the title screen having run
     * first.
     */
    public Image backgroundImage;
    public Image titleImage;
    /**
     * Panel drawn behind each title menu entry and each battle command.
     */
    public Image frameImage;
    public Image portraitImage;  // 角色头像
    /**
     * Pointer drawn beside the selected battle command.
     */
    public Image menuCursorImage;
    /**
     * Image that drawCombatant draws beside an enemy whose pose is above 0.
     */
    public Image shadowImage;
    public Image attackEffectImage;  // 攻击效果图片资源
    public Image skillEffectImage;  // 效果动画图片
    /**
     * 游戏状态 0 加载 1 游戏标题
     */
    // ======================== 屏幕状态机 ========================
    /** Current screen state. */
    public int screenState = 0;  //记录游戏屏幕当前的状态
    /**
     * 当前状态下的子状态 加载时为加载阶段计数
     */
    public int subState = 0;  //战斗流程阶段
    /**
     * While true, renderScreen draws mapEvents[eventIndex] over the screen each frame, and
     * drawState stops walking and map menu keys. paintResultStep clears it after a defeat.
     */
    public boolean busy = false;
    /** True while a message is being shown. */
    public boolean messageShown = false;  //战斗结束标志
    // 8888 表示没有待处理的按键
    /**
     * 用来保存按下的键 8888 表示无按键
     */
    // 8888 means that no key is pending
    /** Last key code; 8888 when none. */
    public int keyAction = 0;
    public short scrollX = 0;
    public short scrollY = 0;
    /**
     * '\n' ends a line. '&' is never drawn but restarts the wrapping count of its line in
     * drawTextPage and drawWrappedText.
     */
    public String introText = "游戏简介\n在摩登原始时代，在盐湖小镇住着威利一家，家里有威利、威利夫人和他们的女儿丽尔，当然也有他们的宠物小怪兽波波，他们过着快乐的生活，但一些奇怪的事情发生了...\n" + "规则介绍\n" + "本作中加入了具有附加属性的装备和任务物品，和各具特色的攻击特技，大大增加了游戏可玩性\n" + "操作说明\n" + "左软键 系统菜单\n" + "右软键 游戏菜单\n" + "数字键5 确定\n" + "数字键2  上\n" + "数字键8  下\n" + "数字键4  左\n" + "数字键6  右\n" + "主角说明\n" + ":游戏初&始人物\n" + "威利:原始人、父亲\n" + "威利夫人:原始人、母亲";
    public String creditsText = "示例游戏公司发行\n" + "客服电话：\n010-5555&0100\n" + "客服邮箱：\n" + "service@&studio.example";
    public String storyText = "剧情介绍：\n在摩登原始时代，在盐湖小镇住着威利一家，家里有威利、威利夫人和他们的女儿丽尔，当然也有他们的宠物小怪兽波波，他们过着快乐的生活。但一些奇怪的事情发生了&...";
    /**
     * 当前关卡
     */
    public int level;
    // ======================== 地图 ========================
    /** First dimension of the table loaded by loadBattleMap. */
    public byte battleMapColumns = 0;  //地图列数
    /** Second dimension of the table loaded by loadBattleMap. */
    public byte battleMapRows = 0;  //地图行数
    /** First layer of the table loaded by loadBattleMap. */
    public byte[][] battleFloorMap;  //存储地图所有单元格地形ID的二维数组
    /** Third layer of the table loaded by loadBattleMap. */
    public byte[][] battleOverlayMap;  //地图上层图块，负数表示无
    /** Map width in tiles. */
    public short mapWidth = 0;
    /** Map height in tiles. */
    public short mapHeight = 0;
    /** Main tile layer ([x][y]). */
    public byte[][] floorMap = null;
    /** Collision layer ([x][y]); 1 blocks movement, 2 marks a drawn overlay tile. */
    public byte[][] collisionMap = null;
    /** Overlay tile layer ([x][y]). */
    public byte[][] overlayMap = null;
    /** Enemy kinds of the map's random battles: five bytes read from the map after the layers. */
    public byte[] enemyKinds = new byte[5];
    /** Number of enemyKinds values that are 3 or more. */
    public byte enemyKindCount;
    /** Chance in thousandths that a step starts a random battle, read from the map file in tens. */
    public short encounterRate = 0;
    /**
     * Byte read from the map file right after the three cell layers and before the encounter rate.
     */
    public byte battleResult;
    /** Tiles per row in the tileset image. */
    public int tilesPerRow;  //图块大图中每行的图块数
    /** Map events of the current map. */
    public MapEvent[] mapEvents = null;
    /**
     * Index into mapEvents set by findEvent, or -1 when nothing matched. renderScreen draws that
     * event while busy is set.
     */
    public byte eventIndex = -1;
    /** Number of map events loaded from the current map file. */
    public byte eventCount = 0;
    /**
     * Indexed by enemy type. Types start at 3 because drawCombatant treats unit codes 0 to 2 as
     * heroes. drawCombatant reads only the first byte, the width used for the ground ellipse and
     * the shadow offset.
     */
    public byte[][] enemySizes = new byte[][]{new byte[0], new byte[0], new byte[0], new byte[]{19, 7}, new byte[]{33, 7}, new byte[]{39, 16}, new byte[]{32, 11}, new byte[]{24, 7}, new byte[]{34, 7}, new byte[]{35, 7}, new byte[]{24, 7}, new byte[]{35, 7}, new byte[]{32, 6}, new byte[]{28, 6}, new byte[]{32, 11}, new byte[]{32, 11}, new byte[]{51, 9}, new byte[]{28, 6}, new byte[]{28, 6}, new byte[]{24, 6}, new byte[]{24, 6}, new byte[]{29, 8}, new byte[]{23, 8}, new byte[]{33, 8}, new byte[]{70, 7}};
    /**
     * Indexed by enemy type. drawFrames reads six ints per group: an image offset x and y, then a
     * clip rectangle x, y, width and height, all relative to the unit's position.
     */
    public int[][] enemyFrames;
    /**
     * Uses the same groups as enemyFrames, but drawFrames lowers them by frameTime / 3. That is 0
     * for frameTime 0 to 2 and 1 for 3 to 5, so these parts bob by one pixel.
     */
    public int[][] enemyShiftedFrames;
    /**
     * Indexed by pose; drawCombatant takes the unit's width from the first byte.
     */
    public byte[][] heroSizes;
    /**
     * Indexed by pose * 3 + hero. Pose 0 is standing, pose 1 is used for melee, pose 2 for items
     * and skills, and entry 9 is the frame set for a hero at 0 HP.
     */
    public int[][] heroFrames;
    /**
     * Indexed like heroFrames. Only the three standing entries have groups, so only standing
     * heroes bob.
     */
    public int[][] heroShiftedFrames;
    /**
     * 角色坐标
     */
    /** The hero's position in map cells. */
    public short heroX;
    /**
     * Hero row in map cells. saveProgress writes heroX and heroY as single bytes.
     */
    public short heroY;
    /** Pixel offset of the hero's step. */
    public byte offsetX;
    /**
     * Between frames of a step this holds 4, 8 or 12, or their negatives, and it returns to 0 when
     * the step ends.
     */
    public byte offsetY;
    /** Walking mode: 1 = still, 2 = a step in progress, animated by animFrame. */
    public byte walkMode;
    /**
     * 1 down, 2 up, 3 right, 4 left. updateMove moves by it, and drawMapObjects takes sheet offset
     * (facing - 1) * 54 from it.
     */
    public byte facing;
    /** Animation frame (0-3) used when walkMode is 2. */
    public byte animFrame;
    // ======================== 经验表 ========================
    public int[] expTable;
    /**
     * 200 bytes that initGameData clears and that are saved and loaded byte for byte with the
     * game.
     */
    public byte[] flags;
    /**
     * 队员数据 0:是否存在 2:体力 3:精力 4:最大体力 5:最大精力
     */
    // ======================== 角色属性 ========================
    public short[][] characters;  //角色属性表
    /**
     * Running experience per character, compared with expTable in settleBattle.
     */
    public int[] experience;  //角色累计经验
    // ======================== 名字表 ========================
    public String[] characterNames;  //玩家角色名称数组
    /**
     * Per character, the name of skill k sits at index 2k and its description at 2k + 1.
     */
    public String[][] skillNames;  //功法表
    /**
     * Column 0 is the stock held and column 1 the item's amount. Rows 46 to 50 act as growth
     * counters for items 28 to 32, with progress in column 0 and level in column 1.
     */
    public short[][] countTable;  //物品持有数量
    /**
     * Column 0 is the item name and column 1 its description line.
     */
    public String[][] itemNames;  //物品表
    // ======================== 怪物 ========================
    public short[][] entityStats;  //怪物属性
    /**
     * Time taken right after the last sleep; run measures the frame's work from it.
     */
    public long lastFrameTime;
    public long sleepTime;
    /**
     * When true, the loop sleeps a fixed 80 ms instead of the computed time.
     */
    public boolean fixedDelay;
    /**
     * Key that renderScreen stashes while a message is up, so the screen underneath sees no key
     * and the message box receives it.
     */
    public int savedKey;
    /**
     * logo 显示开始时间
     */
    public long startTime;
    /**
     * 标题菜单选中项
     */
    public byte mainMenuCursor;
    /**
     * Five entries; confirming entry n moves the title to subState n + 1.
     */
    public String[] mainMenuItems;
    /**
     * 文本当前页
     */
    public int pageIndex;
    /**
     * 状态菜单的页面
     */
    public byte menuState;
    /**
     * 切换关卡动画的帧数
     */
    public byte curtainFrame;
    /**
     * Indexed by level - 1 when drawState shows the level name.
     */
    public String[] levelNames;
    /**
     * "保存成功" 提示显示计数
     */
    public byte savedPromptFrames;
    /**
     * "没有进度" 提示显示计数
     */
    public byte noSavePromptFrames;
    /**
     * 为 0 时显示 "没有进度" 提示
     */
    public byte progressFlag;
    /**
     * Set after a successful save so drawSaveMenu shows its prompt for three frames.
     */
    public boolean saveSuccess;
    /**
     * 存档菜单选中项
     */
    public byte pauseMenuCursor;
    /**
     * Five pause menu entries, matched to cases 0 to 4 in drawSaveMenu.
     */
    public String[] pauseMenuItems;
    /** Camera position in map cells. */
    public int cameraX;
    /**
     * cameraX and cameraY name the map cell drawn just off the top-left corner, at pixel -16, so
     * the first visible cell is one further in. Both can be negative on maps smaller than the
     * view.
     */
    public int cameraY;
    // ======================== 绘制位置 ========================
    /** Current map cell being processed. */
    public short cellX;
    /**
     * Row of the cell being drawn. paintMap, drawMapObjects and drawBattleMap use cellX and cellY
     * as loop indices, and runTurn reuses them as a projectile's per-frame step.
     */
    public short cellY;
    /** Current pixel position while drawing the visible map. */
    public short drawX;
    public short drawY;
    /**
     * Column and row within a tileset image, computed from a tile index.
     */
    public int tileCol;
    public int tileRow;
    /**
     * firstCellX to endCellX and firstCellY to endCellY bound the drawn cells, end excluded;
     * drawMap sets them from the camera.
     */
    public short firstCellX;
    public short firstCellY;
    public short endCellX;
    public short endCellY;
    /**
     * Pixel origin of each drawn row: -16 minus the step offset while the view follows a step, or
     * a fixed -16 when it does not.
     */
    public short bgDrawX;
    public short bgDrawY;
    /**
     * 队伍状态页面选中的队员
     */
    // ======================== 战斗系统 ========================
    public short attackerIndex;  //当前行动的我方角色
    /**
     * Selected tab on the status page: 0 equipment, 1 items, 2 skills.
     */
    public short statusTab;
    /**
     * Selected slot, 0 to 2, named by slotNames; the item in it is characters[hero][20 + slot].
     */
    public byte equipSlot;
    /**
     * 0 while a slot is being chosen, 1 while an item for it is being chosen.
     */
    public byte equipMode;
    /**
     * First list entry shown on the equipment page; equipListCursor is the highlighted row below
     * it.
     */
    public byte equipListTop;
    public byte equipListCursor;
    public String[] slotNames;
    /**
     * Stat column that gets an extra bonus in applyEquip or levelUp, or -1 for none.
     */
    public int bonusStat;
    /**
     * First entry shown on the item page, counted across ordinary items and then quest items.
     */
    public byte itemListTop;
    public byte itemListCursor;
    /**
     * Item id chosen on the item page, or 23 plus the cursor on the skill page. paintTargetSelect
     * queues it as the command's option.
     */
    public byte selectedId;
    /**
     * Slot index, 0 to 2, of the highlighted skill.
     */
    public byte skillCursor;
    /**
     * Unit codes sorted by speed for the round: 0 to 2 for heroes, 10 to 12 for enemy rows. Only
     * the first turnCount entries are used.
     */
    public byte[] turnOrder;
    /**
     * Per hero, [0] is the target code and [1] the option: -1 melee, 0 to 19 an item, 23 to 25 a
     * skill.
     */
    public byte[][] heroCommands;  //我方各角色本回合的指令
    /**
     * Number of valid entries in turnOrder.
     */
    public byte turnCount;
    /**
     * Position in turnOrder of the unit now acting.
     */
    public byte turnIndex;
    /**
     * Per enemy row: 0 type, 1 HP, 2 attack, 3 defence, 4 speed, filled from entityStats by
     * addEnemy.
     */
    public short[][] enemyUnits;  //敌方怪物（类型、体力）
    /**
     * Rows 0 to 2 place the heroes and rows 3 to 5 place enemy rows 0 to 2.
     */
    public short[][] unitPositions;  //战斗单位的坐标
    public byte battleOutcome;  //战斗结果：1 胜利，2 失败
    /**
     * Frame counter of the battle screen's slide-in, 0 to 8.
     */
    public byte introFrame;
    /**
     * Target code under the cursor: 0 to 2 for a hero, 10 to 12 for an enemy row.
     */
    public byte targetCursor;
    /**
     * 0 melee, 1 item, 2 skill. It decides which side paintTargetSelect rings and which option
     * gets queued.
     */
    public byte actionMode;
    /**
     * Frame counter within one action; applyAttack and drawKnockout reset it to 0.
     */
    public byte actionStep;  //动画帧
    /**
     * Amount computed on an action's first frame, shown rising over the target, and used by
     * applyAttack.
     */
    public short damageValue;
    public byte targetHero;  //目标
    /**
     * Set to 1 while drawKnockout plays. runTurn then skips its turn logic and lets drawKnockout
     * advance turnIndex.
     */
    public byte actionPhase;
    /**
     * One static generator is shared by all instances, so every random draw in the game advances
     * the same sequence.
     */
    // ======================== 随机数 ========================
    public static Random random = new Random();
    public int slotCounter;  //结算时遍历过的敌方位置数
    /** Animation timer; a third of it shifts the second frame list in drawFrames. */
    public int frameTime;
    /** Loop index for drawFrames. */
    public int frameIndex;
    /** Selected row of the menu. */
    public byte battleMenuCursor;
    /** Menu entries; the last one is shown only when characters[1][0] is 1. */
    public String[] battleMenuItems;
    /** The hero sprite's pixel position and its offset in the sheet, set in drawMapObjects. */
    public int spriteX;
    /**
     * spriteX and spriteY are the hero sprite's top-left pixel. facingOffset is (facing - 1) * 54,
     * where that facing's three frames start in the sheet.
     */
    public int spriteY;
    public int facingOffset;
    /** Set between the two calls that loadLevel needs to load a level. */
    public short loadStage;
    /** Receives one decoded map-cell triple at a time during repeated map-layer decoding. */
    public byte[] cellTriple;
    /** Text currently shown in the message box. */
    public String messageText;
    /** Scroll position of the message text. */
    public int messageScroll;
    /** Portrait index of the speaker; values outside 0..11 show no portrait. */
    public int messageSpeaker;
    /** Characters per line in the message box. */
    public int messageLineLength;

    /**
     * The first call of run() on the game thread: fills the tables that the constructor has
     * allocated.
     */
    private void initialize() {
        initTables();
    }

    /**
     * Fills names, item amounts, enemy stats and the 50 experience thresholds. It writes into
     * arrays the constructor allocates and runs once, on the game thread.
     */
    private void initTables() {
        this.characterNames[0] = "威利";
        this.skillNames[0][0] = "猎人初级";
        this.skillNames[0][1] = "具有一定的杀伤力";
        this.skillNames[0][2] = "猎人中级";
        this.skillNames[0][3] = "能给敌人造成重创";
        this.skillNames[0][4] = "猎人高级";
        this.skillNames[0][5] = "很耗精力";
        this.characterNames[1] = "朱元璋";
        this.skillNames[1][0] = "行王拳初级";
        this.skillNames[1][1] = "将相帝王入门之拳";
        this.skillNames[1][2] = "行王拳中级";
        this.skillNames[1][3] = "能给敌人造成重创";
        this.skillNames[1][4] = "行王拳高级";
        this.skillNames[1][5] = "很耗精力";
        this.characterNames[2] = "郭襄";
        this.skillNames[2][0] = "指禅功初级";
        this.skillNames[2][1] = "以指之威力制敌";
        this.skillNames[2][2] = "指禅功中级";
        this.skillNames[2][3] = "能给敌人造成重创";
        this.skillNames[2][4] = "指禅功高级";
        this.skillNames[2][5] = "很耗精力";
        this.itemNames[0][0] = "恐龙肉";
        this.itemNames[0][1] = "体力+10";
        // Column 1 holds the amount useItem or applyEquip applies for the item; the description
        // string repeats it for display.
        this.countTable[0][1] = 10;
        this.itemNames[1][0] = "面包";
        this.itemNames[1][1] = "体力+40";
        this.countTable[1][1] = 40;
        this.itemNames[2][0] = "烈酒";
        this.itemNames[2][1] = "体力+99";
        this.countTable[2][1] = 99;
        this.itemNames[3][0] = "草药";
        this.itemNames[3][1] = "精力+20";
        this.countTable[3][1] = 20;
        this.itemNames[4][0] = "凤凰蛋";
        this.itemNames[4][1] = "精力+50";
        this.countTable[4][1] = 50;
        this.itemNames[6][0] = "龙骨";
        this.itemNames[6][1] = "体力上限+4";
        this.countTable[6][1] = 4;
        this.itemNames[7][0] = "万年青";
        this.itemNames[7][1] = "精力上限+4";
        this.countTable[7][1] = 4;
        this.itemNames[8][0] = "蛇舌草";
        this.itemNames[8][1] = "攻击力+2";
        this.countTable[8][1] = 2;
        this.itemNames[9][0] = "龙胆草";
        this.itemNames[9][1] = "防御力+2";
        this.countTable[9][1] = 2;
        this.itemNames[10][0] = "七星草";
        this.itemNames[10][1] = "敏捷+2";
        this.countTable[10][1] = 2;
        this.itemNames[11][0] = "五灵脂";
        this.itemNames[11][1] = "道术+2";
        this.countTable[11][1] = 2;
        this.itemNames[12][0] = "狼牙棍";
        this.itemNames[12][1] = "攻击力1";
        this.countTable[12][1] = 1;
        this.itemNames[13][0] = "石斧";
        this.itemNames[13][1] = "攻击力1";
        this.countTable[13][1] = 1;
        this.itemNames[14][0] = "铁斧";
        this.itemNames[14][1] = "攻击力15";
        this.countTable[14][1] = 15;
        this.itemNames[15][0] = "大砍刀";
        this.itemNames[15][1] = "攻击力40";
        this.countTable[15][1] = 40;
        this.itemNames[16][0] = "猎人枪";
        this.itemNames[16][1] = "攻击力1";
        this.countTable[16][1] = 1;
        this.itemNames[17][0] = "屠龙刀";
        this.itemNames[17][1] = "攻击力20";
        this.countTable[17][1] = 20;
        this.itemNames[18][0] = "无影刀";
        this.itemNames[18][1] = "攻击力50";
        this.countTable[18][1] = 50;
        this.itemNames[19][0] = "布衣";
        this.itemNames[19][1] = "防御1";
        this.countTable[19][1] = 1;
        this.itemNames[20][0] = "兽皮";
        this.itemNames[20][1] = "防御5";
        this.countTable[20][1] = 5;
        this.itemNames[21][0] = "皮甲";
        this.itemNames[21][1] = "防御力14";
        this.countTable[21][1] = 14;
        this.itemNames[22][0] = "铁甲";
        this.itemNames[22][1] = "防御力35";
        this.countTable[22][1] = 35;
        this.itemNames[23][0] = "金丝甲";
        this.itemNames[23][1] = "防御力48";
        this.countTable[23][1] = 48;
        this.itemNames[24][0] = "草鞋";
        this.itemNames[24][1] = "敏捷1";
        this.countTable[24][1] = 1;
        this.itemNames[25][0] = "布鞋";
        this.itemNames[25][1] = "敏捷6";
        this.countTable[25][1] = 6;
        this.itemNames[26][0] = "鹿皮靴";
        this.itemNames[26][1] = "敏捷16";
        this.countTable[26][1] = 16;
        this.itemNames[27][0] = "雪虹鞋";
        this.itemNames[27][1] = "敏捷32";
        this.countTable[27][1] = 32;
        // Items 35 to 39 are quest items. paintItemListPage lists them after ordinary items 0 to
        // 11, and its confirm key cannot use them.
        this.itemNames[35][0] = "水桶";
        this.itemNames[35][1] = "打水用的";
        this.itemNames[36][0] = "井水";
        this.itemNames[36][1] = "";
        this.itemNames[37][0] = "大力丸";
        this.itemNames[37][1] = "用以增加体力";
        this.itemNames[38][0] = "钥匙";
        this.itemNames[38][1] = "";
        this.itemNames[39][0] = "信";
        this.itemNames[39][1] = "";
        // Entry 45 is the extra row shown last on the equipment list; choosing it empties the
        // slot.
        this.itemNames[45][0] = "卸载装备";
        this.itemNames[45][1] = "";
        // Rows 3 to 24 describe enemy types, with columns laid out as described at entityStats.
        this.entityStats[3][0] = 3;
        this.entityStats[3][1] = 3;
        this.entityStats[3][2] = 1;
        this.entityStats[3][3] = 2;
        this.entityStats[3][4] = 1;
        this.entityStats[3][5] = 11;
        this.entityStats[3][6] = 20;
        this.entityStats[3][7] = 0;
        this.entityStats[3][8] = 400;
        this.entityStats[3][9] = 1;
        this.entityStats[3][10] = 120;
        this.entityStats[4][0] = 5;
        this.entityStats[4][1] = 7;
        this.entityStats[4][2] = 2;
        this.entityStats[4][3] = 1;
        this.entityStats[4][4] = 2;
        this.entityStats[4][5] = 11;
        this.entityStats[4][6] = 20;
        this.entityStats[4][7] = 0;
        this.entityStats[4][8] = 400;
        this.entityStats[4][9] = 1;
        this.entityStats[4][10] = 120;
        this.entityStats[5][0] = 7;
        this.entityStats[5][1] = 8;
        this.entityStats[5][2] = 8;
        this.entityStats[5][3] = 8;
        this.entityStats[5][4] = 3;
        this.entityStats[5][5] = 3;
        this.entityStats[5][6] = 250;
        this.entityStats[5][7] = 0;
        this.entityStats[5][8] = 350;
        this.entityStats[5][9] = 2;
        this.entityStats[5][10] = 120;
        this.entityStats[6][0] = 70;
        this.entityStats[6][1] = 15;
        this.entityStats[6][2] = 36;
        this.entityStats[6][3] = 33;
        this.entityStats[6][4] = 4;
        this.entityStats[6][5] = 6;
        this.entityStats[6][6] = 15;
        this.entityStats[6][7] = 3;
        this.entityStats[6][8] = 400;
        this.entityStats[6][9] = 2;
        this.entityStats[6][10] = 124;
        this.entityStats[7][0] = 7;
        this.entityStats[7][1] = 8;
        this.entityStats[7][2] = 8;
        this.entityStats[7][3] = 8;
        this.entityStats[7][4] = 3;
        this.entityStats[7][5] = 3;
        this.entityStats[7][6] = 250;
        this.entityStats[7][7] = 0;
        this.entityStats[7][8] = 350;
        this.entityStats[7][9] = 2;
        this.entityStats[7][10] = 120;
        this.entityStats[8][0] = 7;
        this.entityStats[8][1] = 9;
        this.entityStats[8][2] = 8;
        this.entityStats[8][3] = 8;
        this.entityStats[8][4] = 3;
        this.entityStats[8][5] = 3;
        this.entityStats[8][6] = 250;
        this.entityStats[8][7] = 0;
        this.entityStats[8][8] = 350;
        this.entityStats[8][9] = 2;
        this.entityStats[8][10] = 120;
        this.entityStats[9][0] = 8;
        this.entityStats[9][1] = 9;
        this.entityStats[9][2] = 8;
        this.entityStats[9][3] = 8;
        this.entityStats[9][4] = 3;
        this.entityStats[9][5] = 3;
        this.entityStats[9][6] = 250;
        this.entityStats[9][7] = 0;
        this.entityStats[9][8] = 350;
        this.entityStats[9][9] = 2;
        this.entityStats[9][10] = 120;
        this.entityStats[10][0] = 60;
        this.entityStats[10][1] = 10;
        this.entityStats[10][2] = 8;
        this.entityStats[10][3] = 8;
        this.entityStats[10][4] = 3;
        this.entityStats[10][5] = 3;
        this.entityStats[10][6] = 250;
        this.entityStats[10][7] = 0;
        this.entityStats[10][8] = 350;
        this.entityStats[10][9] = 2;
        this.entityStats[10][10] = 120;
        this.entityStats[11][0] = 90;
        this.entityStats[11][1] = 20;
        this.entityStats[11][2] = 40;
        this.entityStats[11][3] = 15;
        this.entityStats[11][4] = 10;
        this.entityStats[11][5] = 6;
        this.entityStats[11][6] = 15;
        this.entityStats[11][7] = 3;
        this.entityStats[11][8] = 400;
        this.entityStats[11][9] = 2;
        this.entityStats[11][10] = 124;
        this.entityStats[12][0] = 100;
        this.entityStats[12][1] = 24;
        this.entityStats[12][2] = 40;
        this.entityStats[12][3] = 15;
        this.entityStats[12][4] = 10;
        this.entityStats[12][5] = 6;
        this.entityStats[12][6] = 15;
        this.entityStats[12][7] = 3;
        this.entityStats[12][8] = 400;
        this.entityStats[12][9] = 2;
        this.entityStats[12][10] = 124;
        this.entityStats[13][0] = 90;
        this.entityStats[13][1] = 55;
        this.entityStats[13][2] = 42;
        this.entityStats[13][3] = 38;
        this.entityStats[13][4] = 10;
        this.entityStats[13][7] = 3;
        this.entityStats[13][8] = 400;
        this.entityStats[13][5] = 10;
        this.entityStats[13][6] = 15;
        this.entityStats[13][9] = 4;
        this.entityStats[13][10] = 100;
        this.entityStats[14][0] = 100;
        this.entityStats[14][1] = 66;
        this.entityStats[14][2] = 50;
        this.entityStats[14][3] = 45;
        this.entityStats[14][4] = 11;
        this.entityStats[14][5] = 18;
        this.entityStats[14][6] = 20;
        this.entityStats[14][7] = 2;
        this.entityStats[14][8] = 400;
        this.entityStats[14][9] = 5;
        this.entityStats[14][10] = 100;
        this.entityStats[15][0] = 120;
        this.entityStats[15][1] = 78;
        this.entityStats[15][2] = 55;
        this.entityStats[15][3] = 48;
        this.entityStats[15][4] = 12;
        this.entityStats[15][5] = 18;
        this.entityStats[15][7] = 38;
        this.entityStats[15][8] = 500;
        this.entityStats[15][5] = 12;
        this.entityStats[15][6] = 15;
        this.entityStats[15][9] = 5;
        this.entityStats[15][10] = 100;
        this.entityStats[16][0] = 130;
        this.entityStats[16][1] = 88;
        this.entityStats[16][2] = 66;
        this.entityStats[16][3] = 55;
        this.entityStats[16][4] = 13;
        this.entityStats[16][5] = 39;
        this.entityStats[16][6] = 250;
        this.entityStats[16][7] = 4;
        this.entityStats[16][8] = 300;
        this.entityStats[16][9] = 6;
        this.entityStats[16][10] = 100;
        this.entityStats[17][0] = 150;
        this.entityStats[17][1] = 98;
        this.entityStats[17][2] = 72;
        this.entityStats[17][3] = 58;
        this.entityStats[17][4] = 14;
        this.entityStats[17][5] = 3;
        this.entityStats[17][6] = 300;
        this.entityStats[17][7] = 5;
        this.entityStats[17][8] = 400;
        this.entityStats[17][9] = 6;
        this.entityStats[17][10] = 100;
        this.entityStats[18][0] = 180;
        this.entityStats[18][1] = 106;
        this.entityStats[18][2] = 76;
        this.entityStats[18][3] = 62;
        this.entityStats[18][4] = 15;
        this.entityStats[18][5] = 3;
        this.entityStats[18][6] = 350;
        this.entityStats[18][7] = 11;
        this.entityStats[18][8] = 15;
        this.entityStats[18][9] = 7;
        this.entityStats[18][10] = 100;
        this.entityStats[19][0] = 200;
        this.entityStats[19][1] = 110;
        this.entityStats[19][2] = 80;
        this.entityStats[19][3] = 70;
        this.entityStats[19][4] = 16;
        this.entityStats[19][5] = 3;
        this.entityStats[19][6] = 400;
        this.entityStats[19][7] = 4;
        this.entityStats[19][8] = 400;
        this.entityStats[19][9] = 7;
        this.entityStats[19][10] = 100;
        this.entityStats[20][0] = 210;
        this.entityStats[20][1] = 135;
        this.entityStats[20][2] = 95;
        this.entityStats[20][3] = 79;
        this.entityStats[20][4] = 17;
        this.entityStats[20][5] = 24;
        this.entityStats[20][6] = 30;
        this.entityStats[20][7] = 3;
        this.entityStats[20][8] = 400;
        this.entityStats[20][9] = 8;
        this.entityStats[20][10] = 100;
        this.entityStats[21][0] = 220;
        this.entityStats[21][1] = 155;
        this.entityStats[21][2] = 108;
        this.entityStats[21][3] = 89;
        this.entityStats[21][4] = 18;
        this.entityStats[21][5] = 3;
        this.entityStats[21][6] = 400;
        this.entityStats[21][7] = 5;
        this.entityStats[21][8] = 200;
        this.entityStats[21][9] = 10;
        this.entityStats[21][10] = 100;
        this.entityStats[22][0] = 250;
        this.entityStats[22][1] = 188;
        this.entityStats[22][2] = 138;
        this.entityStats[22][3] = 100;
        this.entityStats[22][4] = 20;
        this.entityStats[22][5] = 23;
        this.entityStats[22][6] = 40;
        this.entityStats[22][7] = 3;
        this.entityStats[22][8] = 300;
        this.entityStats[22][9] = 12;
        this.entityStats[22][10] = 100;
        this.entityStats[23][0] = 1500;
        this.entityStats[23][1] = 220;
        this.entityStats[23][2] = 150;
        this.entityStats[23][3] = 120;
        this.entityStats[23][4] = 30;
        this.entityStats[23][5] = 3;
        this.entityStats[23][6] = 100;
        this.entityStats[23][7] = 5;
        this.entityStats[23][8] = 800;
        this.entityStats[23][9] = 10;
        this.entityStats[23][10] = 100;
        // Row 24 has 1000 in its speed column, so sortUnits places it ahead of any unit with lower
        // speed.
        this.entityStats[24][0] = 9999;
        this.entityStats[24][1] = 350;
        this.entityStats[24][2] = 200;
        this.entityStats[24][3] = 130;
        this.entityStats[24][4] = 1000;
        this.entityStats[24][5] = 0;
        this.entityStats[24][6] = 0;
        this.entityStats[24][7] = 0;
        this.entityStats[24][8] = 0;
        this.entityStats[24][9] = 15;
        this.entityStats[24][10] = 100;
        this.expTable[0] = 16;
        // While the loop runs, activeSide holds the current increment.
        this.activeSide = this.expTable[0];
        // Each level's threshold adds an increment that grows by a fifth every step. The loop
        // ends once entries 1 through 49 have been written, leaving rowIndex at 50 and activeSide
        // holding the last increment.
        for (this.rowIndex = 1; this.rowIndex < 50; this.rowIndex++) {
            // Integer arithmetic: 16 grows by 16 * 2 / 10 = 3 to 19, so expTable[1] is 16 + 19 =
            // 35; then 19 grows by 3 to 22, and expTable[2] is 57.
            this.activeSide += ((this.activeSide * 2) / 10);
            this.expTable[this.rowIndex] = this.expTable[this.rowIndex - 1] + this.activeSide;
        }
    }

    /**
     * Each of the three characters has 32 short slots. This must run only after the constructor
     * has allocated characters, experience, countTable and flags, or these writes throw
     * NullPointerException.
     */
    private void initGameData()
    {
        // Character columns as the code uses them: 0 presence (1 in party, 0 absent, 2 just
        // revived), 1 level, 2 HP, 3 energy, 4 max HP, 5 max energy, 6 attack, 7 defence, 8 speed,
        // 9 martial power, 10 to 15 per-level gains for 4 to 9, 20 to 22 equipped items, 23 to 25
        // learned skills, 26 to 28 skill costs, 29 to 31 skill power.
        characters[0][0] = 1;
        characters[0][1] = 1;
        characters[0][2] = 30;
        characters[0][3] = 4;
        characters[0][4] = 30;
        characters[0][5] = 4;
        characters[0][6] = 8;
        characters[0][7] = 7;
        characters[0][8] = 5;
        characters[0][9] = 4;
        characters[0][10] = 3;
        characters[0][11] = 2;
        characters[0][12] = 3;
        characters[0][13] = 2;
        characters[0][14] = 1;
        characters[0][15] = 1;
        characters[0][16] = 0;
        characters[0][17] = 0;
        characters[0][18] = 0;
        characters[0][19] = 0;
        characters[0][20] = 0;
        characters[0][21] = 0;
        characters[0][22] = 0;
        characters[0][23] = 0;
        characters[0][24] = 0;
        characters[0][25] = 0;
        // Hero 0's skill costs are 6, 10 and 18, and its powers 25, 40 and 60. applyAttack reads
        // the cost from column 3 + option, and runTurn reads the power from column option + 6.
        characters[0][26] = 6;
        characters[0][27] = 10;
        characters[0][28] = 18;
        characters[0][29] = 25;
        characters[0][30] = 40;
        characters[0][31] = 60;
        // Character 1 starts outside the party, which hides the fourth battle command and makes
        // the menus skip that member.
        characters[1][0] = 0;
        characters[1][1] = 1;
        characters[1][2] = 20;
        characters[1][3] = 6;
        characters[1][4] = 20;
        characters[1][5] = 6;
        characters[1][6] = 8;
        characters[1][7] = 7;
        characters[1][8] = 5;
        characters[1][9] = 4;
        characters[1][10] = 2;
        characters[1][11] = 3;
        characters[1][12] = 1;
        characters[1][13] = 2;
        characters[1][14] = 2;
        characters[1][15] = 2;
        characters[1][16] = 0;
        characters[1][17] = 0;
        characters[1][18] = 0;
        characters[1][19] = 0;
        characters[1][20] = 0;
        characters[1][21] = 0;
        characters[1][22] = 0;
        characters[1][23] = 0;
        characters[1][24] = 0;
        characters[1][25] = 0;
        characters[1][26] = 4;
        characters[1][27] = 8;
        characters[1][28] = 10;
        characters[1][29] = 15;
        characters[1][30] = 18;
        characters[1][31] = 22;
        characters[2][0] = 0;
        characters[2][1] = 1;
        characters[2][2] = 25;
        characters[2][3] = 5;
        characters[2][4] = 25;
        characters[2][5] = 5;
        characters[2][6] = 8;
        characters[2][7] = 7;
        characters[2][8] = 5;
        characters[2][9] = 4;
        characters[2][10] = 2;
        characters[2][11] = 2;
        characters[2][12] = 2;
        characters[2][13] = 2;
        characters[2][14] = 2;
        characters[2][15] = 2;
        characters[2][16] = 0;
        characters[2][17] = 0;
        characters[2][18] = 0;
        characters[2][19] = 0;
        characters[2][20] = 0;
        characters[2][21] = 0;
        characters[2][22] = 0;
        characters[2][23] = 0;
        characters[2][24] = 0;
        characters[2][25] = 0;
        characters[2][26] = 5;
        characters[2][27] = 9;
        characters[2][28] = 16;
        characters[2][29] = 30;
        characters[2][30] = 50;
        characters[2][31] = 75;
        experience[0] = 0;
        experience[1] = 0;
        experience[2] = 0;
        // Every stock is cleared. Rows above 45 also reset their value to 1, the starting growth
        // level that applyEquip multiplies by.
        for(rowIndex = 0; rowIndex < countTable.length; rowIndex++)
        {
            countTable[rowIndex][0] = 0;
            if(rowIndex > 45)
            {
                countTable[rowIndex][0] = 0;
                countTable[rowIndex][1] = 1;
            }
        }

        // Gives entry 45 a stock of 1 so findItem over 12 to 45 lists it last on the equipment
        // page.
        countTable[45][0] = 1;
        for(rowIndex = 0; rowIndex < flags.length; rowIndex++)
            flags[rowIndex] = 0;

        // Starting stock: ten each of items 0 and 3, one each of 12, 13 and 16, two of 19 and
        // three of 24.
        countTable[0][0] = 10;
        countTable[3][0] = 10;
        countTable[12][0] = 1;
        countTable[13][0] = 1;
        countTable[16][0] = 1;
        countTable[19][0] = 2;
        countTable[24][0] = 3;
    }

    /**
     * Allocates the tables, fixes a 176 by 208 screen and starts the game thread as its last step.
     * initTables and initGameData fill the tables afterwards, on that thread.
     */
    public GameCanvas()
    {
        // Each non-empty entry is a run of six-int groups: 6, 12 or 36 ints give one, two or six
        // groups. Empty entries hold no group, and entry 5 is six zeros. This table and
        // enemyShiftedFrames both hold 25 entries.
        enemyFrames = new int[][] {
            new int[0], new int[0], new int[0], new int[] {
                0, -25, 0, -8, 24, 30
            }, new int[] {
                -24, -23, 0, -1, 34, 7
            }, new int[6], new int[] {
                -29, -33, 0, -8, 31, 14
            }, new int[] {
                0, -20, 0, -3, 39, 9
            }, new int[] {
                0, -38, 0, -9, 47, 9
            }, new int[] {
                -47, -38, 0, -6, 32, 12
            }, new int[] {
                0, -51, 0, -7, 41, 25
            }, new int[] {
                -44, -63, 0, -23, 52, 29
            }, new int[] {
                -82, -30, 0, -16, 44, 22
            }, new int[0], new int[] {
                -41, -8, 2, -8, 30, 15
            }, new int[] {
                -41, -8, 2, -8, 30, 15
            }, new int[] {
                -7, -19, 36, -3, 13, 8, -51, -19, 
                9, -3, 10, 8
            }, new int[] {
                -37, -23, 0, -7, 28, 10
            }, new int[] {
                -37, -23, 0, -7, 28, 10
            }, new int[] {
                -39, -41, -2, -14, 27, 18
            }, new int[] {
                -39, -41, -2, -14, 27, 18
            }, new int[] {
                -7, -35, 3, -9, 26, 13
            }, new int[0], new int[] {
                -6, -47, 4, -8, 26, 13
            }, new int[] {
                -23, -24, 7, -24, 12, 26, -3, -50, 
                -3, -24, 10, 26, -41, -23, -11, -23, 
                12, 26, -20, -50, -20, -24, 10, 26, 
                -58, -28, -28, -28, 12, 26, -38, -54, 
                -38, -28, 10, 26
            }
        };
        // Same six-int grouping as enemyFrames. The 12-int entries hold two groups and the 24-int
        // entry holds four.
        enemyShiftedFrames = new int[][] {
            new int[0], new int[0], new int[0], new int[] {
                0, -25, 0, -25, 24, 17
            }, new int[] {
                -24, -23, 0, -23, 34, 22
            }, new int[] {
                0, -33, 0, -33, 29, 29
            }, new int[] {
                -29, -33, 0, -33, 31, 25
            }, new int[] {
                0, -20, 0, -20, 39, 17
            }, new int[] {
                0, -38, 0, -38, 46, 29
            }, new int[] {
                -47, -38, 0, -38, 32, 32
            }, new int[] {
                0, -51, 0, -51, 45, 44
            }, new int[] {
                -44, -63, 0, -63, 52, 40
            }, new int[] {
                -82, -30, 0, -30, 44, 14
            }, new int[] {
                -25, -62, -2, -29, 33, 13, 3, -49, 
                3, -16, 23, 13
            }, new int[] {
                10, -41, 10, -24, 18, 16
            }, new int[] {
                -11, -41, 7, -24, 24, 16
            }, new int[] {
                12, -20, 12, -20, 43, 17, -59, -38, 
                -2, -10, 14, 7
            }, new int[] {
                -8, -52, 13, -28, 16, 21
            }, new int[] {
                13, -52, 13, -33, 21, 26
            }, new int[] {
                1, -33, 1, -33, 37, 19
            }, new int[] {
                -36, -30, 1, -30, 27, 16
            }, new int[] {
                -18, -46, 18, -20, 6, 11, -12, -56, 
                24, -19, 6, 10
            }, new int[] {
                -8, -31, 10, -31, 12, 26, 0, -57, 
                0, -31, 10, 26
            }, new int[] {
                8, -34, 8, -34, 18, 26
            }, new int[] {
                20, -41, 38, -41, 12, 26, 28, -67, 
                28, -41, 10, 26, -5, -28, 25, -28, 
                12, 26, 15, -54, 15, -28, 10, 26
            }
        };
        heroSizes = new byte[][] {
            new byte[] {
                27, 6
            }, new byte[] {
                26, 7
            }, new byte[] {
                29, 6
            }, new byte[2]
        };
        // Ten six-int entries. heroShiftedFrames below has nine entries, and only its first three
        // are non-empty.
        heroFrames = new int[][] {
            new int[] {
                4, -31, 4, -9, 17, 15
            }, new int[] {
                -57, -31, 0, -3, 23, 9
            }, new int[] {
                -126, -31, 0, -4, 37, 10
            }, new int[] {
                -18, -31, 0, -23, 25, 29
            }, new int[] {
                -88, -31, 0, -31, 39, 37
            }, new int[] {
                -162, -33, 0, -33, 40, 37
            }, new int[] {
                4, -31, 4, -31, 17, 37
            }, new int[] {
                -58, -31, 0, -31, 30, 37
            }, new int[] {
                -128, -31, 0, -33, 34, 37
            }, new int[] {
                -38, -31, 5, -11, 15, 27
            }
        };
        heroShiftedFrames = new int[][] {
            new int[] {
                4, -31, 4, -31, 17, 22
            }, new int[] {
                -57, -31, 0, -31, 23, 28
            }, new int[] {
                -126, -31, 0, -31, 36, 27
            }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]
        };
        heroX = 0;
        heroY = 0;
        offsetX = 0;
        offsetY = 0;
        facing = 1;
        walkMode = 4;
        animFrame = 0;
        // 50 thresholds, matching the level cap of 50 that settleBattle checks.
        expTable = new int[50];
        flags = new byte[200];
        characters = new short[3][32];
        experience = new int[3];
        characterNames = new String[3];
        skillNames = new String[3][6];
        // 70 rows: items 0 to 45 plus growth and value rows up to 69, all written by saveProgress.
        countTable = new short[70][2];
        itemNames = new String[46][2];
        // 26 rows, so enemy types up to 25 index safely; initTables fills rows 3 to 24.
        entityStats = new short[26][11];
        sleepTime = 0L;
        fixedDelay = false;
        mainMenuCursor = 0;
        mainMenuItems = new String[] {
            "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"
        };
        pageIndex = 0;
        menuState = 0;
        levelNames = new String[] {
            "\u5a01\u5229\u7684\u5bb6", "\u76d0\u6e56\u5c0f\u9547", "\u68ee\u6797\u8fb9", "\u68ee\u6797\u4e2d", "\u6cbc\u6cfd", "\u5c0f\u77f3\u57ce", "\u6cc9\u8fb9\u6797\u5730", "\u6cc9\u8fb9\u5c71\u5730\u6d1e", "\u91ce\u59161", 
            "\u4eac\u57ce", "\u91ce\u59162", "\u68ee\u6797\u4e2d", "\u68ee\u6797\u8fb9", "\u76d0\u6e56\u5c0f\u9547", "\u5a01\u5229\u7684\u5bb6"
        };
        savedPromptFrames = 0;
        noSavePromptFrames = 0;
        progressFlag = 1;
        saveSuccess = false;
        pauseMenuCursor = 0;
        pauseMenuItems = new String[] {
            "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"
        };
        cameraX = 0;
        cameraY = 0;
        cellX = 0;
        cellY = 0;
        drawX = 0;
        drawY = 0;
        attackerIndex = 0;
        equipSlot = 0;
        equipMode = 0;
        equipListCursor = 0;
        slotNames = new String[] {
            "\u8eab", "\u624b", "\u8db3"
        };
        itemListTop = 0;
        itemListCursor = 0;
        selectedId = 0;
        skillCursor = 0;
        // Room for three heroes and three enemies.
        turnOrder = new byte[6];
        heroCommands = new byte[3][2];
        turnCount = 0;
        turnIndex = 0;
        enemyUnits = new short[3][6];
        // Six x,y pairs, one per slot of turnOrder. The first three sit at x 121 to 141 and
        // the last three at x 15 to 30 on the 176-pixel-wide screen.
        unitPositions = new short[][] {
            new short[] {
                121, 73
            }, new short[] {
                141, 102
            }, new short[] {
                130, 140
            }, new short[] {
                15, 71
            }, new short[] {
                30, 100
            }, new short[] {
                16, 135
            }
        };
        battleOutcome = 0;
        introFrame = 0;
        targetCursor = 0;
        // -1 means no hero is being hit.
        targetHero = -1;
        actionPhase = 0;
        frameTime = 0;
        battleMenuCursor = 0;
        battleMenuItems = new String[] {
            "\u653b\u51fb", "\u7269\u54c1", "\u6b66\u529f", "\u91cd\u7f6e"
        };
        // 0 means the next loadLevel call is the first of its pair.
        loadStage = 0;
        // Keeps the last decoded cell so a repeat marker can copy it, across column boundaries
        // too.
        cellTriple = new byte[3];
        messageText = "";
        // 7 characters per line when a portrait shows, 9 otherwise; drawMessageBox sets it each
        // frame.
        messageLineLength = 7;
        running = true;
        keyAction = 8888;
        scrollX = 0;
        scrollY = 0;
        // Default map position. A new game moves the hero to 9, 3 before loading level 1.
        heroX = 3;
        heroY = 3;
        offsetX = 0;
        offsetY = 0;
        facing = 1;
        walkMode = 1;
        animFrame = 0;
        // Fixed screen size; the layout code throughout uses absolute coordinates made for it.
        screenHeight = 208;
        screenWidth = 176;
        // At 176 by 208 pixels this gives 13 rows and 11 columns of 16-pixel tiles. halfViewColumns
        // 5 and halfViewRows 6 below equal 11 / 2 and 13 / 2 in integer division.
        viewRows = screenHeight / 16;
        viewColumns = screenWidth / 16;
        halfViewColumns = 5;
        halfViewRows = 6;
        // Starting the thread last means run sees every field set above.
        new Thread(this).start();
    }

    public final void paint(Graphics g)
    {
        // All drawing and game logic happen here, one step per repaint.
        renderScreen(g);
    }

    public final void run()
    {
        // initialize() runs on the game thread. screenState and subState are then set to 0, so the
        // first frames take case 0 in renderScreen.
        initialize();

        screenState = 0;
        subState = 0;
        // Each pass paints once and sleeps. The loop ends when running is false, which the title's
        // exit entry sets.
        while(running) 
            try
            {
                // serviceRepaints blocks until paint returns, so one pass of this loop advances
                // the game by one frame.
                repaintCanvas();
                // 每帧约139毫秒
                sleepTime = 139L - (System.currentTimeMillis() - lastFrameTime);
                // For example, a 100 ms paint leaves 139 - 100 = 39 ms of sleep, and a frame over
                // 139 ms still sleeps 20 ms.
                if(sleepTime <= 0L)
                    sleepTime = 20L;
                Thread.sleep(fixedDelay ? 80L : sleepTime);
                // Taken after the sleep, so the next frame's elapsed time counts only repaint
                // work.
                lastFrameTime = System.currentTimeMillis();
            }
            catch(Exception exception)
            {
                // An exception in one frame is printed, and the loop carries on with the next
                // frame.
                exception.printStackTrace();
            }
        // Ends the application once the loop stops.
        if(GameMidlet.instance != null)
            GameMidlet.instance.destroyApp(true);
    }

    /**
     * Empty override, so hiding the canvas changes no game state.
     */
    public final void hideNotify()
    {
    }

    private void repaintCanvas()
    {
        // Queues a repaint; serviceRepaints then forces it to finish before returning.
        repaint();
        serviceRepaints();
    }

    private void renderScreen(Graphics g)
    {
        // Selects the medium plain system font before any text is drawn this frame.
        setDefaultFont(g);
        // The key is held back so the screen underneath does not react while a message is up.
        if(messageShown)
        {
            // 显示消息框时暂存按键
            savedKey = keyAction;
            keyAction = 8888;
        }
        // screenState values other than 0 to 3 draw no state screen, only the event and message
        // layers.
        switch(screenState)
        {
        case 0:
            drawLoadStatus(g);
            break;

        case 1:
            drawTitleMenu(g);
            break;

        case 2:
            drawState(g);
            break;

        case 3:
            drawBattle(g);
            break;
        }
        // Drawn after the state screen and before the message box, so the message box lands on
        // top. Whenever busy is true, events must be non-null and eventIndex must be a
        // valid index into it.
        if(busy)
            mapEvents[eventIndex].draw(this, g);
        // The stashed key goes to the message box instead, which scrolls on it and clears it.
        if(messageShown)
        {
            if(savedKey != 8888)
                keyAction = savedKey;
            scrollMessage();
            drawMessageBox(g);
            // Cleared so the next frame starts with nothing stashed.
            savedKey = 8888;
        }
    }

	/**
	以下是加载图片
	 */
	private void drawLoadStatus(Graphics g) {
		// subState++ hands its old value to the switch and advances it, so each frame runs the
		// next loading stage. Stage 2 sets subState back to 0 for the title.
		switch (subState++) {
		case 0:
			try {
				
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// The first logo is drawn over a white screen and stays up while the next stage
				// loads images.
				logoImage = Image.createImage("/logo1.png");
				g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1, (screenHeight - logoImage
						.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
				
				// Marks when the logo appeared, so the next stage can keep it up for at least 1.5
				// s.
				startTime = System.currentTimeMillis();
			} catch (Exception ex) {
			}
			break;
		case 1:

			try {
				logoImage = null;
				
				// Map sprites, overlay tiles, portraits and the battle cursor come from the /c.d
				// archive through loadImageResource, which returns null for an entry it cannot
				// find.
				roleImage = loadImageResource("role.png", "/c.d");
				overlayImage = loadImageResource("npc.png", "/c.d");
				portraitImage = loadImageResource("head.png", "/c.d");
				menuCursorImage = loadImageResource("sword.png", "/c.d");
				try {
					// Sleeps for the rest of 1.5 s; for example, 400 ms if the loading above took
					// 1100 ms.
					if (1500L - (System.currentTimeMillis() - startTime) > 0L)
						Thread.sleep(1500L - (System.currentTimeMillis() - startTime));

				} catch (Exception ex) {
				}
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				logoImage = Image.createImage("/logo2.png");
				g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1, (screenHeight - logoImage
						.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

				startTime = System.currentTimeMillis();
				System.gc();

			} catch (Exception ex) {
			}
			break;

		case 2:

			try {
				// The second logo is released before the battle images load.
				logoImage = null;
				System.gc();
				shadowImage = loadImageResource("blood.png", "/c.d");
				heroImage = loadImageResource("5.png", "/c.d");
				attackEffectImage = Image.createImage("/m2.png");
				skillEffectImage = Image.createImage("/m3.png");
				System.gc();
				// Switches to the title with the first entry selected; the title draws from the
				// next frame.
				screenState = 1;
				subState = 0;
				mainMenuCursor = 0;
				if (1500L - (System.currentTimeMillis() - startTime) > 0L)
					Thread.sleep(1500L - (System.currentTimeMillis() - startTime));

			} catch (Exception ex) {
			}
			break;
		}
	}

	/**
	游戏标题
	 */
	private void drawTitleMenu(Graphics g) {
		
		// subState 0 draws the menu and reads keys, 1 to 5 handle the chosen entry, and 6 is the
		// story page of a new game.
		switch (subState) {
		case 0:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0);

			
			// Title images load on the first visit and are kept for later visits and for the other
			// screens that draw them.
			if (backgroundImage == null) {
				try {
					backgroundImage = loadImageResource("title.png","/b.d");
					titleImage = loadImageResource("title2.png","/b.d");
					frameImage = loadImageResource("title3.png","/b.d");
				} catch (Exception ex1) {

				}
			}
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(titleImage, 1, 55, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameImage, 70, 98, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameImage, 70, 118, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameImage, 70, 138, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameImage, 70, 158, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameImage, 70, 178, Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
			// The selected entry is drawn red and the rest black.
			for (rowIndex = 0; rowIndex < 5; rowIndex++) {
				g.setColor(0);
				if (rowIndex == mainMenuCursor) {
					g.setColor(0xff0000);
				}
				g.drawString(mainMenuItems[rowIndex], 112, 100 + rowIndex * 20, Graphics.TOP | Graphics.HCENTER);
			}

			// The prompt stays up while noSavePromptFrames is 0, 1 or 2, which is three frames;
			// then progressFlag returns to 1 so it stops showing.
			if (progressFlag == 0 && noSavePromptFrames < 3) {
				drawBox(g, 4, 155, 167, 47, 5327165, true);
				drawBox(g, 7, 158, 161, 41, 10053324, true);
				g.setColor(16777215);
				g.drawString("没有进度", 17, 163, Graphics.TOP | Graphics.LEFT);
				noSavePromptFrames++;
			} else {
				progressFlag = 1;
				noSavePromptFrames = 0;
			}

			switch (keyAction) {
			// -6 falls through to KEY_NUM5, so both keys confirm. Menu items 0 to 4 map to
			// sub-states 1 to 5.
			case -6:
				
			case KEY_NUM5:
				// Both confirm keys jump to the sub-state of the selected entry; for example,
				// entry 2 leads to subState 3.
				subState = mainMenuCursor + 1;
				keyAction = 8888;
				
				break;
			case -1:
				// Up wraps from the first entry to the last.
				mainMenuCursor = (byte) (mainMenuCursor > 0 ? mainMenuCursor - 1 : 4);
				keyAction = 8888;
				
				break;
			case -2:
				mainMenuCursor = (byte) (mainMenuCursor < 4 ? mainMenuCursor + 1 : 0);
				keyAction = 8888;
				
				break;
			}
			
			break;
		case 1:
			// A new game shows the story page first.
			subState = 6;
			break;
		case 2:
			// On success, loadLevel has already switched to the map state. On 0 the menu comes
			// back with the no-save prompt.
			if (loadProgress() == 0) {
				subState = 0;
				noSavePromptFrames = 0;
				progressFlag = 0;

			}
			break;
		case 3:
			// Only the -7 key ends the page and returns to the menu.
			if (drawTextPage(g, introText) != 0) {
				subState = 0;
			}
			break;
		case 4:

			if (drawTextPage(g, creditsText) != 0) {
				subState = 0;
			}
			break;
		case 5:
			// Stopping the loop lets run call destroyApp.
			running = false;
			break;
		case 6:
			if (drawTextPage(g, storyText) != 0) {
				// Resets stats, stock and flags before the first level. loadLevel's first call
				// switches to the map state, and the curtain stage finishes the load.
				initGameData();
				heroX = 9;
				heroY = 3;
				loadLevel(1);
				facing = 1;
			}

			break;
		}
	}

	/**
	分页显示文本 按返回键时返回 1
	 */
	private byte drawTextPage(Graphics g, String text) {
		// A page holds 9 lines of up to 10 characters, and pageIndex says how many pages to skip
		// before drawing.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(10053324);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xE8DCC0);

		int lineCount = 0;
		int visibleLines = 0;
		int tCount = 0;

		// 跳过已经浏览过的文本
		for (; tCount < text.length() && lineCount / 9 < pageIndex; tCount++) {
			if (text.charAt(tCount) == '&') {
				visibleLines = 0;
			}
			// A line ends at 10 characters or at a newline. For example, pageIndex 1 on text with
			// no newlines skips 90 characters, nine lines of ten.
			if (++visibleLines >= 10 || text.charAt(tCount) == '\n') {
				lineCount++;
				visibleLines = 0;
			}
		}
		if (tCount < text.length()) {
			drawWrappedText(g, text, 7, 4, tCount, 9, 10);
		} else {
			// Paging past the end steps pageIndex back, so the next frame redraws the last page
			// rather than a blank one.
			pageIndex--;
		}

		switch (keyAction) {
		case -1:
			// 返回上页
			if (pageIndex > 0) {
				pageIndex--;
			}
			break;
		case -6:
		case -5:
		case -2:
			// 下页
		case KEY_NUM5:
			// Advances only while text remains after this page.
			if (tCount < text.length()) {
				pageIndex++;
			}
			
			break;
		case -7:
			// Resets the page so the next text opens at its start.
			keyAction = 8888;
			pageIndex = 0;
			return 1;
		}
		
		// Any key not handled above is dropped.
		keyAction = 8888;
		// This is a reference comparison, so only the storyText object itself gets the skip label;
		// an equal string passed from elsewhere shows the return label.
		if (text == storyText) {
			drawButtons(g, "翻页", "跳过");
		} else {
			drawButtons(g, "翻页", "返回");
		}

		return 0;
	}

	/**
	底部按钮
	 */
	private void drawButtons(Graphics g, String leftSoft, String rightSoft) {

		// The labels sit in boxes at the bottom corners; an empty label gets no box.
		if (leftSoft.length() != 0) {
			drawBox(g, -1, screenHeight - 20, 37, 21, 10053324, true);
		}
		if (rightSoft.length() != 0) {
			drawBox(g, screenWidth - 35, screenHeight - 20, 36, 21, 10053324, true);
		}
		g.setColor(0xFFFFE7);
		g.drawString(leftSoft, 3, screenHeight - 17, Graphics.TOP | Graphics.LEFT);
		g.drawString(rightSoft, 144, screenHeight - 17, Graphics.TOP | Graphics.LEFT);
	}

	/**
	地图状态
	 */
	private void drawState(Graphics g) {
		// subState 0 is walking, 1 the party menu, 2 the pause menu over the map, 3 and 4 the
		// level-change curtain, and 5 the help text opened from the pause menu.
		switch (subState) {
		case 0:
			// Movement and menu keys pause while a message or event runs, but the map is still
			// drawn.
			if (!messageShown && !busy) {
				updateMove();

				// Menu keys are read only when walkMode is 1 and no message or event is running.
				if (walkMode == 1)
				{
					switch (keyAction) {
					case -7: // 状态菜单
						subState = 1;
						menuState = 0;
						keyAction = 8888;
						attackerIndex = 0;
						break;
					case -6: // 主菜单
						subState = 2;
						menuState = 0;
						keyAction = 8888;
						break;
					}
				}
			}
			drawMap(g);
			break;
		case 1: // 状态菜单
			drawPartyMenu(g);
			break;
		case 2: // 主菜单
			// The map stays visible under the pause menu.
			drawMap(g);
			drawSaveMenu(g);
			break;
		case 3:
			// 初始化切换关卡动画
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			subState = 4;
			curtainFrame = 0;
			break;
		case 4:
			// 切换关卡动画 黑幕向两侧拉开
			if (curtainFrame == 0)
				loadLevel(level);
			drawMap(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			// Each frame the two black halves slide screenWidth / 20 = 8 pixels further apart, and
			// after ten frames subState returns to 0.
			g.fillRect(0 - (screenWidth / 20) * curtainFrame, 0, screenWidth
					>> 1, screenHeight);
			g.fillRect((screenWidth >> 1) + (screenWidth / 20) * curtainFrame,
					0, screenWidth >> 1, screenHeight);

			curtainFrame++;
			if (curtainFrame >= 10) {
				subState = 0;
			}
			break;

		case 5:
			if (drawTextPage(g, introText) != 0) {
				subState = 2;
			}
			break;
		}

		// 关卡名字显示
		if (subState == 3 || subState == 4) {
			// During both curtain stages the level name shows in a box centred on the screen.
			drawBox(g, (screenWidth >> 1) - 26 * 2 - 2, 75, 105, 26, 10053324,
					true);
			g.setColor(0xE8DCC0);
			g.drawString(levelNames[level - 1], (screenWidth >> 1), 76 + 4, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	主菜单 保存读档
	 */
	private void drawSaveMenu(Graphics g) {

		// The pause menu is a 73 by 92 box at 59, 28, drawn over the map.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(240, 229, 209);
		g.fillRect(59, 28, 73, 92);
		drawBox(g, 59, 28, 73, 92, 10053324, true);

		for (rowIndex = 0; rowIndex < 5; rowIndex++) {
			g.setColor(16777215);
			if (rowIndex == pauseMenuCursor) {
				g.setColor(0xff0000);
			}
			g.drawString(pauseMenuItems[rowIndex], 67, 33 + rowIndex * 17, Graphics.TOP | Graphics.LEFT);
		}

		// The saved prompt stays for three frames, then saveSuccess is cleared.
		if (saveSuccess && savedPromptFrames < 3) {
			drawBox(g, 4, 155, 167, 47, 5327165, true);
			drawBox(g, 7, 158, 161, 41, 10053324, true);
			g.setColor(16777215);
			g.drawString("保存成功", 17, 163, Graphics.TOP | Graphics.LEFT);
			savedPromptFrames++;
		} else {
			saveSuccess = false;
			savedPromptFrames = 0;
		}

		if (progressFlag == 0 && noSavePromptFrames < 3) {
			drawBox(g, 4, 155, 167, 47, 5327165, true);
			drawBox(g, 7, 158, 161, 41, 10053324, true);
			g.setColor(16777215);
			g.drawString("没有进度", 17, 163, Graphics.TOP | Graphics.LEFT);
			noSavePromptFrames++;
		} else {
			progressFlag = 1;
			noSavePromptFrames = 0;
		}
		
		switch (keyAction) {
		case -1:
			// 上键
			pauseMenuCursor = (byte) (pauseMenuCursor == 0 ? 4 : pauseMenuCursor - 1);
			keyAction = 8888;
			break;
		case -2:
			// 下键
			pauseMenuCursor = (byte) ((pauseMenuCursor + 1) % 5);
			keyAction = 8888;
			break;
		case -7:
			// 右键
			subState = 0;
			keyAction = 8888;
			break;
		case KEY_NUM5:
		case -6:
			// 左键
			switch (pauseMenuCursor) {
			case 0:
				// 返回游戏
				subState = 0;
				break;
			// saveProgress returns false on any failure, and then no prompt appears.
			case 1:
				// 保存数据
				if (saveProgress())
					saveSuccess = true;
				break;
			// A successful load moves on to the level curtain; a failed one raises the no-save
			// prompt.
			case 2:
				// 读取数据
				if (loadProgress() == 0) {
					progressFlag = 0;
					noSavePromptFrames = 0;
				}
				break;
			case 3:
				// 剧情回顾
				subState = 5;
				break;
			case 4:
				// 返回起始画面
				unloadLevel();
				// The map is released before the title comes back.
				screenState = 1;
				subState = 0;
				break;
			}

			keyAction = 8888;
			break;
		}
		// Clears any key the menu did not use.
		keyAction = 8888;
		
	}

	/**
	绘制地图
	 */
	private void drawMap(Graphics g) {
		// The offset is truncated to a byte, e.g. offsetX 5 gives -21.
		drawX = (byte) (-offsetX - 16);
		drawY = (byte) (-offsetY - 16);
		bgDrawX = drawX;
		bgDrawY = drawY;
		// The camera cell is the first column and row drawn, one tile left of and above the
		// screen.
		firstCellX = (short) cameraX;
		firstCellY = (short) cameraY;
		// The end bound is the start plus viewColumns/viewRows plus 2, e.g. cameraX 10 and
		// viewColumns 11 give 23.
		endCellX = (short) (firstCellX + viewColumns + 2);
		endCellY = (short) (firstCellY + viewRows + 2);
		// Tiles come first, then the hero and the overlay cells that cover it.
		paintMap(g);
		drawMapObjects(g);

	}

	/**
	状态菜单
	 */
	private void drawPartyMenu(Graphics g) {
		// menuState picks the page; values 3 and 4 share the item page.
		switch (menuState) {
		case 0: // 主页面
			drawPartyStatus(g);
			break;
		case 1: // 状态页面
			paintStatusPage(g);
			break;
		case 2: // 装备页面
			paintEquipmentPage(g);
			break;
		case 3:
		case 4: // 物品页面
			paintItemListPage(g);
			break;
		case 5: // 技能页面
			paintSkillPage(g);
			break;
		}
	}

	/**
	切换选中的队员 跳过不存在的队员
	 */
	private void moveSelection() {

		// -3 steps to the previous present member and -4 to the next, wrapping between 0 and 2. A
		// member counts as present when its column 0 is 1. With hero 0 alone, nothing changes. The
		// callers clear keyAction.
		switch (keyAction) {
		case -3:
			switch (attackerIndex) {
			case 2:
				if (characters[1][0] == 1) {
					attackerIndex = 1;
				} else {
					attackerIndex = 0;
				}
				break;
			case 1:
				attackerIndex = 0;
				break;
			case 0:
				if (characters[2][0] == 1) {
					attackerIndex = 2;
				} else {
					if (characters[1][0] == 1) {
						attackerIndex = 1;
					} else {
						return;
					}
				}
				break;
			}
			break;
		case -4:
			switch (attackerIndex) {
			case 2:
				attackerIndex = 0;
				break;
			case 1:
				if (characters[2][0] == 1) {
					attackerIndex = 2;
				} else {
					attackerIndex = 0;
				}
				break;
			case 0:
				if (characters[1][0] == 1) {
					attackerIndex = 1;
				} else {
					if (characters[2][0] == 1) {
						attackerIndex = 2;
					} else {
						return;
					}
				}
				break;
			}
			break;
		}
		
	}

	/**
	队伍状态页面
	 */
	private void drawPartyStatus(Graphics g) {
		// Three panels 59 pixels apart. Unselected panels get framed corners, and the selected one
		// only a plain outline, which marks it.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawButtons(g, "确定", "返回");
		int y = 14;
		for (rowIndex = 0; rowIndex < 3; rowIndex++, y += 59) {
			drawBox(g, 12, y, 148, 45, 5327165, rowIndex != attackerIndex);
			drawBox(g, 13, y + 1, 146, 43, 5327165, rowIndex != attackerIndex);
			drawBox(g, 15, y + 3, 142, 39, 10053324, rowIndex != attackerIndex);
			g.setColor(0xFFFFE7);
			g.drawRect(19, y + 7, 31, 31);
			// Portrait, HP and energy show only for members in the party; the others get an empty
			// framed panel.
			if (characters[rowIndex][0] == 1) {
				g.setClip(20, y + 8, 30, 30);
				switch (rowIndex) {
				case 0:
					g.drawImage(portraitImage, 20, y + 8, Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					// portraitImage holds several portraits side by side; the 30x30 clip shows one of
					// them, and drawing the image at a negative x picks which one. Member 1's
					// portrait starts 270 px into the image, member 2's 150 px.
					g.drawImage(portraitImage, -250, y + 8, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					g.drawImage(portraitImage, -130, y + 8, Graphics.TOP | Graphics.LEFT);
					break;
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xE8DCC0);
				g.drawString("体力     " + characters[rowIndex][2] + "/"
						+ characters[rowIndex][4],
						58, y + 6, Graphics.TOP | Graphics.LEFT);
				g.drawString("精力     " + characters[rowIndex][3] + "/"
						+ characters[rowIndex][5],
						58, y + 24, Graphics.TOP | Graphics.LEFT);
			} else {
				drawBox(g, 12, y, 148, 45, 5327165, true);
			}
		}

		
		// -7 goes back to walking, and confirm opens the status page of the selected member.
		switch (keyAction) {
		case -7:
			subState = 0;
			break;
		case KEY_NUM5:
		case -6:
			menuState = 1;
			break;
		case -2:// 下
			switch (attackerIndex) {
			case 0:
				if (characters[1][0] == 1) {
					attackerIndex = 1;
				} else {
					if (characters[2][0] == 1) {
						attackerIndex = 2;
					} else {
						attackerIndex = 0;
					}
				}
				break;
			case 1:
				if (characters[2][0] == 1) {
					attackerIndex = 2;
				} else {
					attackerIndex = 0;
				}
				break;
			case 2:
				attackerIndex = 0;
				break;
			}
			break;
		case -1:// 上
			switch (attackerIndex) {
			case 2:
				if (characters[1][0] == 1) {
					attackerIndex = 1;
				} else {
					attackerIndex = 0;
				}
				break;
			case 1:
				attackerIndex = 0;
				break;
			case 0:
				if (characters[2][0] == 1) {
					attackerIndex = 2;
				} else {
					if (characters[1][0] == 1) {
						attackerIndex = 1;
					} else {
						attackerIndex = 0;
					}
				}
				break;
			}
			break;
		}
		keyAction = 8888;
	}

    // 状态查询
    private void paintStatusPage(Graphics g) {
        // Shows the selected member's level, experience and stats 6 to 9, with three tabs at the
        // bottom; confirm opens the chosen tab's page.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawButtons(g, "确定", "返回");
        drawBox(g, 11, 28, 148, 134, 0x51493D, true);
        drawBox(g, 14, 31, 142, 128, 0x9966CC, true);
        drawBox(g, 23, 6, 94, 37, 0x51493D, true);
        drawBox(g, 26, 9, 88, 31, 0x9966CC, true);
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            drawBox(g, 11 + rowIndex * 53, 157, 47, 26, 0x51493D, rowIndex != statusTab);
            drawBox(g, 12 + rowIndex * 53, 158, 45, 24, 0x51493D, rowIndex != statusTab);
            drawBox(g, 14 + rowIndex * 53, 160, 41, 20, 0x9966CC, rowIndex != statusTab);
        }
        // Portraits are 30 pixels wide and sit side by side in one image; the clip shows one, and
        // the draw offset chooses which.
        g.setClip(27, 10, 30, 30);
        switch (attackerIndex) {
            case 0: {
                g.drawImage(portraitImage, 27, 10, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 1: {
                g.drawImage(portraitImage, 27 - 270, 10, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 2: {
                g.drawImage(portraitImage, 27 - 150, 10, Graphics.TOP | Graphics.LEFT);
            }

            default:
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xE8DCC0);
        g.drawString(characterNames[attackerIndex], 62, 17, Graphics.TOP | Graphics.LEFT);
        g.drawString("等级", 28, 48, Graphics.TOP | Graphics.LEFT);
        g.drawString("经验", 28, 66, Graphics.TOP | Graphics.LEFT);
        g.drawString("攻击", 28, 84, Graphics.TOP | Graphics.LEFT);
        g.drawString("防御", 28, 102, Graphics.TOP | Graphics.LEFT);
        g.drawString("敏捷", 28, 120, Graphics.TOP | Graphics.LEFT);
        g.drawString("武术", 28, 138, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(characters[attackerIndex][1]), 139, 48, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(experience[attackerIndex]), 139, 66, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(characters[attackerIndex][6]), 139, 84, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(characters[attackerIndex][7]), 139, 102, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(characters[attackerIndex][8]), 139, 120, Graphics.TOP | Graphics.RIGHT);
        g.drawString(String.valueOf(characters[attackerIndex][9]), 139, 138, Graphics.TOP | Graphics.RIGHT);
        g.drawString("装备", 20, 163, Graphics.TOP | Graphics.LEFT);
        g.drawString("物品", 73, 163, Graphics.TOP | Graphics.LEFT);
        g.drawString("武功", 126, 163, Graphics.TOP | Graphics.LEFT);
        // -7 goes back, and -6 or KEY_NUM5 (the 5 key) confirms. -3 and -4 move left and right, -1
        // and -2 up and down.
        switch (keyAction) {
            case -7: {
                menuState = 0;
            }
            break;
            case -6:
            case KEY_NUM5: {
                switch (statusTab) {
                    case 0: {
                        menuState = 2;
                    }
                    break;
                    case 1: {
                        menuState = 3;
                    }
                    break;
                    case 2: {
                        menuState = 5;
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case -4: {
                switch (statusTab) {
                    case 0: {
                        statusTab = 1;
                    }
                    break;
                    case 1: {
                        statusTab = 2;
                    }
                    break;
                    case 2: {
                        statusTab = 0;
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case -3: {
                switch (statusTab) {
                    case 0: {
                        statusTab = 2;
                    }
                    break;
                    case 1: {
                        statusTab = 0;
                    }
                    break;
                    case 2: {
                        statusTab = 1;
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
        keyAction = 8888;
    }

    // 装备屏幕
    private void paintEquipmentPage(Graphics g) {
        // Lists the three slots at the top and up to four held equippable items below. Confirm in
        // list mode swaps the chosen item into the selected slot.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawButtons(g, "确定", "返回");
        drawBox(g, 15, 5, 148, 180, 0x51493D, true);
        drawBox(g, 18, 41, 142, 59, 0x9966CC, true);
        drawBox(g, 18, 103, 142, 79, 0x9966CC, true);
        drawBox(g, 18, 8, 142, 30, 0x9966CC, true);
        g.setClip(18, 8, 30, 30);
        switch (attackerIndex) {
            case 0: {
                g.drawImage(portraitImage, 18, 8, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 1: {
                g.drawImage(portraitImage, 18 - 270, 8, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 2: {
                g.drawImage(portraitImage, 18 - 150, 8, Graphics.TOP | Graphics.LEFT);
            }

            default:
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xE8DCC0);
        g.drawString(characterNames[attackerIndex], 83, 18, Graphics.TOP | Graphics.LEFT);
        // 三个装备位置及当前装备
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.setColor(0xE8DCC0);
            if (rowIndex == equipSlot) g.setColor(0xFF0000);
            g.drawString(slotNames[rowIndex], 26, 53 + rowIndex * 18 - 8, Graphics.TOP | Graphics.LEFT);
            // activeSide takes the slot's item id, and a value of 0 or less shows as empty.
            activeSide = characters[attackerIndex][20 + rowIndex];
            if (activeSide <= 0) {
                g.drawString("无", 45, 53 + rowIndex * 18 - 8, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(itemNames[activeSide][0], 45, 53 + rowIndex * 18 - 8, Graphics.TOP | Graphics.LEFT);
                g.drawString(itemNames[activeSide][1], 100, 53 + rowIndex * 18 - 8, Graphics.TOP | Graphics.LEFT);
            }
        }
        // 可装备的物品列表，超过34的显示为45号条目
        int y = 108;
        for (rowIndex = 0; rowIndex < 4; rowIndex++, y += 18) {
            g.setColor(0xE8DCC0);
            // findItem over 12 to 45 counts only held items, so gaps close up. Entry 45 is counted
            // because initGameData gave it a stock.
            activeSide = findItem(equipListTop + rowIndex, 12, 45);
            if (activeSide < 0) break;
            // A held quest item above 34 is shown as the removal entry, which then ends the list.
            if (activeSide > 34) {
                activeSide = 45;
            }
            if (rowIndex == equipListCursor && equipMode == 1) g.setColor(0xFF0000);
            g.drawString(itemNames[activeSide][0], 24, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(itemNames[activeSide][1], 79, y, Graphics.TOP | Graphics.LEFT);
            if (activeSide == 45) break;
            g.drawString(String.valueOf(countTable[activeSide][0]), 159, y + 1, Graphics.TOP | Graphics.RIGHT);
        }
        switch (keyAction) {
            case -7: {
                // In battle the page goes back to the command menu instead of the status page.
                if (screenState == 2) {
                    menuState = 1;
                } else {
                    subState = 1;
                }
                equipSlot = 0;
                equipMode = 0;
                equipListTop = 0;
                equipListCursor = 0;
            }
            break;
            case -6:
            case KEY_NUM5: {
                switch (equipMode) {
                    case 0: {
                        equipMode = 1;
                    }
                    break;
                    case 1: {
                        // text gathers the message built below, starting from the member's name.
                        String text = characterNames[attackerIndex];
                        activeSide = characters[attackerIndex][20 + equipSlot];
                        // The chosen row is looked up over 12 to 34 only. A row past the last
                        // equippable item gives -1, which becomes 45, the removal entry.
                        aliveCount = findItem(equipListTop + equipListCursor, 12, 34);
                        if (aliveCount < 0) aliveCount = 45;
                        // Members 1 and 2 cannot equip item 12 or items 28 and up. Item 45 also
                        // enters this branch but is not rejected.
                        if (attackerIndex == 1 && aliveCount == 12 || attackerIndex == 2 && aliveCount == 12
                                || (attackerIndex == 1 || attackerIndex == 2) && aliveCount >= 28) {
                            if (aliveCount != 45) {
                                text = text + "不能装备" + itemNames[aliveCount][0];
                                aliveCount = -1;
                                activeSide = -1;
                            }
                        } else if (((aliveCount < 19 || aliveCount > 23) && aliveCount != 29 && aliveCount != 32 && aliveCount != 33 || equipSlot != 0)
                                && ((aliveCount < 12 || aliveCount > 18) && aliveCount != 28 && aliveCount != 31 || equipSlot != 1)
                                && ((aliveCount < 24 || aliveCount > 27) && aliveCount != 30 && aliveCount != 34 || equipSlot != 2)
                                && aliveCount != 45) {
                            // Reached when the item fits no rule: body slot 0 takes 19 to 23, 29,
                            // 32 and 33; hand slot 1 takes 12 to 18, 28 and 31; foot slot 2 takes
                            // 24 to 27, 30 and 34; item 45 fits anywhere.
                            text = itemNames[aliveCount][0] + "不能装在此位置！";
                            aliveCount = -1;
                            activeSide = -1;
                        }
                        // The old item comes off before the new one goes on. That way its bonus is
                        // removed and it returns to stock while the slot still names it. An activeSide
                        // of 0 or less means the slot is empty, and the -1 set by a rejection
                        // leaves the slot untouched.
                        if (activeSide >= 12) {
                            applyEquip((byte) attackerIndex, (byte) characters[attackerIndex][20 + equipSlot], (byte) -1);
                            countTable[characters[attackerIndex][20 + equipSlot]][0]++;
                            text = text + "卸下" + itemNames[characters[attackerIndex][20 + equipSlot]][0] + "\n";
                            characters[attackerIndex][20 + equipSlot] = 0;
                        }
                        // The removal entry and a rejection (-1) equip nothing.
                        if (aliveCount >= 12 && aliveCount != 45) {
                            applyEquip((byte) attackerIndex, (byte) aliveCount, (byte) 1);
                            countTable[aliveCount][0]--;
                            characters[attackerIndex][20 + equipSlot] = (short) aliveCount;
                            text = text + "装备上" + itemNames[aliveCount][0];
                        }
                        // Removing from an empty slot shows no message.
                        if (activeSide <= 0 && aliveCount == 45) {
                            text = "";
                        }
                        if (text.length() > 2) {
                            appendMessage(text, -1);
                        }
                        // After a confirm the page returns to slot choice with the list reset.
                        equipSlot = 0;
                        equipMode = 0;
                        equipListTop = 0;
                        equipListCursor = 0;
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case -4:
            case -3: {
                moveSelection();
            }
            break;
            case -2: {
                switch (equipMode) {
                    case 0: {
                        // Slot choice stops at 0 and 2 without wrapping.
                        if (equipSlot < 2) {
                            equipSlot++;
                        }
                    }
                    break;
                    case 1: {
                        // The cursor moves over rows 0 and 1; below that the list scrolls while
                        // another equippable item exists.
                        if (equipListCursor < 1 && findItem(equipListTop + equipListCursor + 1, 12, 34) >= 0) {
                            equipListCursor++;
                        } else if (findItem(equipListTop + equipListCursor, 12, 34) >= 0) {
                            equipListTop++;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case -1: {
                switch (equipMode) {
                    case 0: {
                        if (equipSlot > 0) {
                            equipSlot--;
                        }
                    }
                    break;
                    case 1: {
                        // Scrolls up only while an item exists above the top row.
                        if (equipListCursor > 0) {
                            equipListCursor--;
                        } else if (findItem(equipListTop - 1, 12, 34) >= 0) {
                            equipListTop--;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
        keyAction = 8888;
    }

    // 穿上(sign为1)或卸下(sign为-1)装备时修改角色属性
    private void applyEquip(byte role, byte item, byte sign) {
        // Every change is value times sign, so equipping and then unequipping the same item leaves
        // the stats as they were, as long as countTable is not altered in between. Items 12 to 18
        // feed stat 6, 19 to 23 stat 7, and 24 to 27 stat 8.
        if (item >= 12 && item <= 18) {
            characters[role][6] += countTable[item][1] * sign;
        }
        if (item >= 19 && item <= 23) {
            characters[role][7] += countTable[item][1] * sign;
        }
        if (item >= 24 && item <= 27) {
            characters[role][8] += countTable[item][1] * sign;
        }
        // Some items also add half their amount plus one to a second stat. For example, item 14
        // with amount 15 adds 15 to stat 6 and 15 / 2 + 1 = 8 to stat 9.
        bonusStat = -1;
        switch (item) {
            case 13:
            case 14:
            case 15:
            case 22:
            case 26: {
                bonusStat = 9;
            }
            break;
            case 16:
            case 17:
            case 18:
            case 23: {
                bonusStat = 8;
            }
            break;
            case 25: {
                bonusStat = 7;
            }
            break;
            case 28:
            case 29:
            case 30:
            case 31: {
                // Items 28 to 31 each raise one of stats 6 to 9 in turn, scaled by a second entry.
                // Item 28 adds countTable[28][1] * countTable[46][1] to stat 6, and item 31 uses
                // countTable[49][1] for stat 9. Unequipping reverses this only while both values are
                // unchanged since equipping.
                characters[role][6 + item - 28] += countTable[item][1] * countTable[46 + item - 28][1] * sign;
            }
            break;
            // Item 32 raises max HP, column 4, scaled by the growth level in row 50.
            case 32: {
                characters[role][4] += countTable[item][1] * countTable[46 + item - 28][1] * sign;
            }
            break;
            default:
                break;
        }
        if (bonusStat >= 0) {
            characters[role][bonusStat] += (countTable[item][1] / 2 + 1) * sign;
        }
    }

    // 物品
    private void paintItemListPage(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawButtons(g, "确定", "返回");
        drawBox(g, 15, 4, 148, 178, 0x51493D, true);
        drawBox(g, 18, 40, 142, 77, 0x9966CC, true);
        drawBox(g, 18, 120, 142, 59, 0x9966CC, true);
        drawBox(g, 18, 7, 142, 30, 0x9966CC, true);
        g.setClip(18, 7, 30, 30);
        switch (attackerIndex) {
            case 0: {
                g.drawImage(portraitImage, 18, 7, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 1: {
                g.drawImage(portraitImage, 18 - 270, 7, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 2: {
                g.drawImage(portraitImage, 18 - 150, 7, Graphics.TOP | Graphics.LEFT);
            }

            default:
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xE8DCC0);
        g.drawString(characterNames[attackerIndex], 83, 17, Graphics.TOP | Graphics.LEFT);
        // Rows start 44 pixels down, 18 apart.
        int y = 44;
        for (rowIndex = 0; rowIndex < 4; rowIndex++, y += 18) {
            // Positions run across held ordinary items first; past them, the remainder indexes
            // held quest items 35 to 39. With three ordinary kinds held, position 3 is the first
            // held quest item.
            activeSide = findItem(itemListTop + rowIndex, 0, 11);
            // 普通物品之后接着列出任务物品
            if (activeSide < 0) {
                activeSide = itemListTop + rowIndex - countItems(0, 11);
                activeSide = findItem(activeSide, 35, 39);
                if (activeSide < 0) break;
            }
            g.setColor(0xE8DCC0);
            if (rowIndex == itemListCursor) {
                // The highlighted item's description fills the lower box, and quest items get a
                // heading line.
                if (activeSide >= 35) drawWrappedText(g, "<任务物品>\n" + itemNames[activeSide][1], 25, 123, 0, 3, 8); else
                    drawWrappedText(g, itemNames[activeSide][1], 25, 123, 0, 3, 8);
                g.setColor(0xFF0000);
            }
            g.drawString(itemNames[activeSide][0], 21, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(countTable[activeSide][0]), 151, y, Graphics.TOP | Graphics.RIGHT);
        }
        switch (keyAction) {
            case -7: {
                if (screenState == 2) {
                    menuState = 1;
                } else {
                    subState = 1;
                }
                itemListTop = 0;
                itemListCursor = 0;
            }
            break;
            case -6:
            case KEY_NUM5: {
                // Confirm acts only on ordinary items. On a quest item findItem returns -1, and
                // the method returns at once.
                selectedId = (byte) findItem(itemListTop + itemListCursor, 0, 11);
                if (selectedId < 0) return;
                if (screenState == 2) {
                    // On the map the item is used at once and its stock drops.
                    useItem(selectedId, (byte) attackerIndex);
                    countTable[selectedId][0]--;
                    appendMessage(characterNames[attackerIndex] + "使用了一个" + itemNames[selectedId][0], -1);
                } else {
                    subState = 4;
                    // Outside screenState 2 the stock is not lowered here. When the last one is about to
                    // be spent, the list jumps back to the top so the cursor does not sit past the
                    // end.
                    if (countTable[selectedId][0] - 1 <= 0) {
                        itemListTop = 0;
                        itemListCursor = 0;
                    }
                }
                // In screenState 2 the stock has already dropped, so an emptied entry also resets the
                // list.
                if (countTable[selectedId][0] <= 0) {
                    itemListTop = 0;
                    itemListCursor = 0;
                }
            }
            break;
            case -4:
            case -3: {
                moveSelection();
            }
            break;
            case -2: {
                // Down moves the cursor within four rows while another ordinary item follows.
                // Otherwise the list scrolls if any entry follows, ordinary or quest.
                if (itemListCursor < 3 && findItem(itemListTop + itemListCursor + 1, 0, 11) >= 0) {
                    itemListCursor++;
                    break;
                }
                if (findItem(itemListTop + itemListCursor + 1, 0, 11) < 0) {
                    activeSide = itemListTop + itemListCursor + 1 - countItems(0, 11);
                    activeSide = findItem(activeSide, 35, 39);
                    if (activeSide < 0) break;
                }
                itemListTop++;
            }
            break;
            case -1: {
                // Up mirrors down, scrolling while an entry exists above the top row.
                if (itemListCursor > 0) {
                    itemListCursor--;
                    break;
                }
                if (findItem(itemListTop - 1, 0, 11) < 0) {
                    activeSide = itemListTop - 1 - countItems(0, 11);
                    activeSide = findItem(activeSide, 35, 39);
                    if (activeSide < 0) break;
                }
                itemListTop--;
            }
            break;
            default:
                break;
        }
        keyAction = 8888;
    }

    // 使用物品，修改角色属性
    private void useItem(byte item, byte role) {
        // Items 0 to 2 restore HP and 3 to 5 restore energy, by the amount in countTable column 1.
        if (item >= 0 && item <= 2) {
            characters[role][2] += countTable[item][1];
        }
        if (item >= 3 && item <= 5) {
            characters[role][3] += countTable[item][1];
        }
        // The caps run before items 6 and 7 raise a maximum, so a raised maximum does not refill
        // the value.
        if (characters[role][2] > characters[role][4]) {
            characters[role][2] = characters[role][4];
        }
        if (characters[role][3] > characters[role][5]) {
            characters[role][3] = characters[role][5];
        }
        // Items 6 to 11 raise columns 4 to 9, the column being item - 2; for example, item 8 adds
        // 2 to column 6.
        if (item >= 6 && item <= 11) {
            characters[role][item - 2] += countTable[item][1];
        }
    }

    // 武功
    private void paintSkillPage(Graphics g) {
        // Lists the member's learned skills, and in battle lets one be picked for a target.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // In screenState 2 confirm has no label and selects nothing.
        if (screenState == 2) {
            drawButtons(g, "", "返回");
        } else if (screenState == 3) {
            drawButtons(g, "确定", "返回");
        }
        drawBox(g, 15, 38, 148, 146, 0x51493D, true);
        drawBox(g, 18, 41, 142, 74, 0x9966CC, true);
        drawBox(g, 18, 118, 142, 63, 0x9966CC, true);
        drawBox(g, 44, 15, 94, 37, 0x51493D, true);
        drawBox(g, 47, 18, 88, 31, 0x9966CC, true);
        g.setClip(48, 19, 30, 30);
        switch (attackerIndex) {
            case 0: {
                g.drawImage(portraitImage, 48, 19, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 1: {
                g.drawImage(portraitImage, 48 - 270, 19, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 2: {
                g.drawImage(portraitImage, 48 - 150, 19, Graphics.TOP | Graphics.LEFT);
            }

            default:
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xE8DCC0);
        g.drawString(characterNames[attackerIndex], 83, 26, Graphics.TOP | Graphics.LEFT);
        int y = 58;
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            g.setColor(0xE8DCC0);
            // Stats 23 to 25 above 0 mark learned skills. Only those are listed, and y advances
            // only for them, so gaps close up. A skill's name is at skillNames[role][2k] and its
            // description at 2k+1.
            if (characters[attackerIndex][23 + rowIndex] > 0) {
                // skillCursor is compared with the slot index, not with the row on screen.
                if (skillCursor == rowIndex) {
                    drawWrappedText(g, skillNames[attackerIndex][(skillCursor << 1) + 1], 26, 124, 0, 3, 8);
                    g.setColor(0xFF0000);
                }
                g.drawString(skillNames[attackerIndex][rowIndex << 1], 26, y, Graphics.TOP | Graphics.LEFT);
                y += 18;
            }
        }
        switch (keyAction) {
            case -7: {
                skillCursor = 0;
                if (screenState == 2) {
                    menuState = 1;
                } else {
                    subState = 1;
                }
            }
            break;
            case -6:
            case KEY_NUM5: {
                // The option code 23 + cursor is the number that is queued and later checked by
                // runTurn and applyAttack.
                selectedId = (byte) (23 + skillCursor);
                if (screenState != 2 && characters[attackerIndex][selectedId] > 0) {
                    // The cost sits in column 26 + cursor. Hero 0 starts with energy 4 and cost 6
                    // in column 26, so its first skill would show the shortage message.
                    if (characters[attackerIndex][3] < characters[attackerIndex][selectedId + 3]) {
                        appendMessage("精力不足", -1);
                        keyAction = 8888;
                        return;
                    }
                    // Goes on to target selection, where paintTargetSelect queues selectedId with
                    // the target.
                    subState = 4;
                    skillCursor = 0;
                    break;
                }
                return;
            }
            case -4:
            case -3: {
                moveSelection();
            }
            break;
            case -2: {
                // Down moves only onto a next skill that has been learned.
                if (skillCursor < 2 && characters[attackerIndex][23 + skillCursor + 1] > 0) {
                    skillCursor++;
                }
            }
            break;
            case -1: {
                if (skillCursor > 0) {
                    skillCursor--;
                }
            }
            break;
            default:
                break;
        }
        keyAction = 8888;
    }

    // 返回[from, to]范围内第n个持有的物品编号，没有则返回-1
    private int findItem(int n, int from, int to) {
        // n counts from 0 among entries with a positive stock. With stocks 0, 2, 0, 1 at items 12
        // to 15, n=0 gives 13, n=1 gives 15 and n=2 gives -1. A negative n gives -1. The scan uses
        // the colIndex field, so callers looping on rowIndex keep their position.
        int count = 0;
        if (n < 0) {
            return -1;
        }
        for (colIndex = from; colIndex <= to; colIndex++) {
            if (count == n && countTable[colIndex][0] > 0) {
                return colIndex;
            }
            if (countTable[colIndex][0] > 0) count++;
        }
        return -1;
    }

    // 统计[from, to]范围内持有的物品种数
    private int countItems(int from, int to) {
        // Like findItem, this scans with colIndex so rowIndex loops around the call are left
        // alone.
        int count = 0;
        for (colIndex = from; colIndex <= to; colIndex++) {
            if (countTable[colIndex][0] > 0) {
                count++;
            }
        }
        return count;
    }

  private static void drawBox(Graphics g, int x, int y, int w, int h, int color, boolean framed)
  {
    // Resets the clip first, since callers may leave a small clip from a sprite or tile.
    g.setClip(0, 0, screenWidth, screenHeight);

    g.setColor(color);
    g.fillRect(x, y, w, h);

    // Framed boxes get a tan border with light corner marks 4 pixels long. Unframed boxes get a
    // plain light outline, which the menus use to mark the selected panel.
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
    switch (facing) {
    case 1:
      // Moving down follows while the drawn range still ends inside the map, and either the camera
      // is at row 0 or beyond or the hero is at least halfViewRows + 1 rows below it.
      if ((endCellY <= mapHeight) && ((cameraY >= 0) || (heroY - cameraY >= halfViewRows + 1))) {
        return 3;
      }
      return 2;
    case 2:
      // Moving up follows only while the camera is at row 0 or beyond and the hero is within
      // halfViewRows + 1 rows of it.
      if ((cameraY >= 0) && (heroY - cameraY <= halfViewRows + 1)) {
        return 3;
      }
      return 2;
    case 3:
      // Moving right stays put when the camera is left of column 0 with the hero close to it, or
      // when the drawn range reaches past the map's right edge.
      if (((cameraX < 0) && (heroX - cameraX < halfViewColumns + 1)) || (endCellX > mapWidth)) {
        return 0;
      }
      return 1;
    case 4:
      // Moving left follows only while the camera is at column 0 or beyond and the hero is within
      // halfViewColumns + 1 columns of it.
      if ((cameraX >= 0) && (heroX - cameraX <= halfViewColumns + 1)) {
        return 1;
      }
      return 0;
    // Any other facing returns -1, which paintMap and drawMapObjects treat like following.
    default:
      return -1;
    }
  }

  private void paintMap(Graphics g)
  {
    // When the view does not follow, rows start at a fixed -16. The map holds still, and
    // drawMapObjects moves the sprite instead.
    if (scrollMode() == 0) {
      bgDrawX = -16;
    }
    if (scrollMode() == 2) {
      bgDrawY = -16;
    }

    drawX = bgDrawX;
    drawY = bgDrawY;

    for (cellY = firstCellY; cellY < endCellY; cellY++) {
      for (cellX = firstCellX; cellX < endCellX; cellX++) {
        // Each cell gets a 16 by 16 clip, so only one tile of the sheet lands in it.
        g.setClip(drawX, drawY, 16, 16);

        // Cells outside the map are filled black.
        if ((cellX >= 0) && (cellY >= 0) && (cellX < mapWidth) && (cellY < mapHeight))
        {
          // Split the tile index into its row and column in the tileset. With tilesPerRow 8 and
          // index 19 that is row 2, column 3.
          tileRow = floorMap[cellX][cellY] / tilesPerRow;

          tileCol = floorMap[cellX][cellY] - tileRow * tilesPerRow;

          if (floorMap[cellX][cellY] >= 0) {
            // The clip is one 16x16 cell, so shifting the whole tileset image by the column and
            // row times 16 leaves only the chosen tile visible.
            g.drawImage(tileImage, drawX - (tileCol << 4), drawY - (tileRow << 4), Graphics.TOP | Graphics.LEFT);
          } else {
            g.setColor(0);
            g.fillRect(drawX, drawY, 16, 16);
          }

          // Overlay tiles come from the overlay image and are hidden once collisionMap for that
          // cell is 2.
          if ((overlayMap[cellX][cellY] >= 0) && (collisionMap[cellX][cellY] != 2)) {
            tileRow = overlayMap[cellX][cellY] / tilesPerRow;

            tileCol = overlayMap[cellX][cellY] - tileRow * tilesPerRow;

            g.drawImage(overlayImage, drawX - (tileCol << 4), drawY - (tileRow << 4), Graphics.TOP | Graphics.LEFT);
          }
        }
        else
        {
          g.setColor(0);
          g.fillRect(drawX, drawY, 16, 16);
        }

        drawX += 16;
      }

      drawX = bgDrawX;
      drawY += 16;
    }
  }

  /**
   * Runs once per frame. It advances a step in progress, then reads a new direction or the 5 key
   * once no step is running.
   */
  private void updateMove()
  {
    // walkMode 2 is a step in progress. Four frames of 4 pixels each move the sprite one 16-pixel
    // tile.
    if (walkMode == 2) {
      animFrame++;
      switch (facing)
      {
      case 1:
        offsetY += 4;
        break;
      case 2:
        offsetY -= 4;
        break;
      case 3:
        offsetX += 4;
        break;
      case 4:
        offsetX -= 4;
        break;
      default:
        break;
      }

      // On the fourth frame the offsets reset and the hero's cell changes by one.
      if (animFrame >= 4) {
        animFrame = 0;
        walkMode = 1;
        offsetX = 0;
        switch (facing)
        {
        case 1:
          // scrollMode must be checked before heroX or heroY changes, because it reads
          // the distance between character and camera.
          if (scrollMode() == 3) {
            cameraY++;
          }
          heroY++;
          offsetY = 0;
          break;
        case 2:
          if (scrollMode() == 3) {
            cameraY--;
          }
          heroY--;
          offsetY = 0;
          break;
        case 3:
          if (scrollMode() == 1) {
            cameraX++;
          }
          heroX++;
          offsetX = 0;
          break;
        case 4:
          if (scrollMode() == 1) {
            cameraX--;
          }
          heroX--;
          offsetX = 0;
          break;
        default:
          break;
        }

        // Kind 1 events fire when the hero steps onto their cell. When none fires, the step can
        // start a random battle.
        eventIndex = findEvent(heroX, heroY, 1);

        if (eventIndex != -1) {
          mapEvents[eventIndex].activityEvent(this, null);
        } else if (rollChance(encounterRate)) {
          // 1 to 3 enemies, or 1 to 2 on levels 2 and 3.
          aliveCount = Math.abs(random.nextInt()) % (level != 2 && level != 3 ? 3 : 2) + 1;
          clearBattleData();
          for (rowIndex = 0; rowIndex < aliveCount; rowIndex++) {
            // enemyKindCount must not be zero here, or the modulo throws ArithmeticException.
            activeSide = Math.abs(random.nextInt()) % enemyKindCount;
            // Kinds are drawn from the first enemyKindCount entries of enemyKinds.
            addEnemy(enemyKinds[activeSide]);
          }
          // startBattle sorts the turn order and switches to the battle screen.
          startBattle();
          return;
        }
      }
    }

    // New input is read only between steps.
    if (animFrame == 0) {
      switch (keyAction)
      {
      // -4, -3, -2 and -1 are the right, left, down and up keys. The facing changes even when the
      // tile is blocked. keyAction is left as it is here, so the same key starts another step on the
      // next free frame.
      case -4:
        if (isWalkable(heroX + 1, heroY)) {
          offsetX = 0;
          walkMode = 2;
        }
        facing = 3;
        return;
      case -3:
        if (isWalkable(heroX - 1, heroY)) {
          offsetX = 0;
          walkMode = 2;
        }
        facing = 4;
        return;
      case -2:
        if (isWalkable(heroX, heroY + 1)) {
          offsetY = 0;
          walkMode = 2;
        }
        facing = 1;
        return;
      case -1:
        if (isWalkable(heroX, heroY - 1)) {
          offsetY = 0;
          walkMode = 2;
        }
        facing = 2;
        return;
      case KEY_NUM5:
        {
          // look at the tile in front of the character
          short x = heroX;
          short y = heroY;
          switch (facing)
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
          // Kind 0 events fire when the hero faces their cell and presses 5.
          eventIndex = findEvent(x, y, 0);
          if (eventIndex != -1) {
            mapEvents[eventIndex].activityEvent(this, null);
          }
          keyAction = 8888;
          break;
        }
      default:
        break;
      }
    }
  }

  /**
   * Empties the turn order, commands and enemy rows before enemies are added.
   */
  public final void clearBattleData()
  {
    for (rowIndex = 0; rowIndex < 6; rowIndex++) {
      turnOrder[rowIndex] = 0;
    }
    for (rowIndex = 0; rowIndex < 3; rowIndex++) {
      for (colIndex = 0; colIndex < 2; colIndex++) {
        heroCommands[rowIndex][colIndex] = 0;
      }
    }
    for (rowIndex = 0; rowIndex < 3; rowIndex++) {
      for (colIndex = 0; colIndex < 6; colIndex++) {
        enemyUnits[rowIndex][colIndex] = 0;
      }
    }
  }

  public final void addEnemy(int type)
  {
    for (rowIndex = 0; rowIndex < 3; rowIndex++) {
      // A row whose type is below 3 counts as free, since enemy types start at 3. A fourth enemy
      // finds no free row and is dropped.
      if (enemyUnits[rowIndex][0] < 3) {
        enemyUnits[rowIndex][0] = (short) type;
        for (colIndex = 1; colIndex < 5; colIndex++) {
          // Columns 1 to 4 take HP, attack, defence and speed from entityStats columns 0 to 3.
          enemyUnits[rowIndex][colIndex] = entityStats[type][colIndex - 1];
        }
        return;
      }
    }
  }

  // Builds the turn order (heroes as 0..2, enemies as 10..12) and sorts it by speed, fastest first.
  private void sortUnits(int start)
  {
    // start 0 rebuilds the list from present heroes and living enemies; a later start re-sorts
    // only the entries from there on.
    if (start == 0) {
      rowIndex = 0;
      colIndex = 0;
      while (rowIndex < 3) {
        if (characters[rowIndex][0] > 0) {
          turnOrder[colIndex++] = (byte) rowIndex;
        }
        rowIndex++;
      }
      for (rowIndex = 0; rowIndex < 3; rowIndex++) {
        if (enemyUnits[rowIndex][1] > 0) {
          turnOrder[colIndex++] = (byte) (rowIndex + 10);
        }
      }
      turnCount = (byte) colIndex;
    }

    // Swapping whenever the inner unit is slower leaves the list in falling speed. With hero 0 at
    // speed 5, a type 3 enemy (speed 2) in row 0 and a type 5 enemy (speed 8) in row 1, the result
    // is 11, 0, 10.
    for (rowIndex = start; rowIndex < turnCount; rowIndex++) {
      for (colIndex = start; colIndex < turnCount; colIndex++) {
        short first;
        if (turnOrder[rowIndex] < 3) {
          first = characters[turnOrder[rowIndex]][8];
        } else {
          first = enemyUnits[turnOrder[rowIndex] - 10][4];
        }

        short second;
        if (turnOrder[colIndex] < 3) {
          second = characters[turnOrder[colIndex]][8];
        } else {
          second = enemyUnits[turnOrder[colIndex] - 10][4];
        }

        if (second < first) {
          byte swap = turnOrder[rowIndex];
          turnOrder[rowIndex] = turnOrder[colIndex];
          turnOrder[colIndex] = swap;
        }
      }
    }
  }

  /**
   * attackerIndex 0 and subState 0 start the slide-in, after which queueAction moves to the first
   * hero able to act.
   */
  public final void startBattle()
  {
    sortUnits(0);
    attackerIndex = 0;
    screenState = 3;
    subState = 0;
    introFrame = 0;
  }

  private void drawBattle(Graphics g)
  {
    // frameTime cycles through 0 to 5.
    frameTime = (frameTime + 1) % 6;

    switch (subState)
    {
    case 0:
      // the battle screen slides in from below
      if (introFrame <= 8) {
        keyAction = 8888;

        // The screen is cleared black and the command screen is drawn shifted down (8 -
        // introFrame) * 16 pixels: 128 on the first frame and 0 on the ninth.
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.translate(0, (8 - introFrame) * 16);

        paintCommandMenu(g);

        introFrame++;
        return;
      }
      // Passing hero -1 records no command and selects the first hero able to act.
      queueAction((byte) -1, (byte) -1, (byte) 0);

      subState = 1;
      return;
    case 1:
      paintCommandMenu(g);
      return;
    case 2:
      paintItemMenu(g);
      return;
    case 3:
      paintSkillMenu(g);
      return;
    case 4:
      paintTargetSelect(g);
      return;
    case 5:
      // subStates 5 to 7 run the round, settle the result and draw the closing screen.
      runTurn(g);
      return;
    case 6:
      settleBattle();
      return;
    case 7:
      paintResultStep(g);
      return;
    case 8:
      // subState 8 shows the equipment page during battle.
      paintEquipmentPage(g);
      break;
    default:
      break;
    }
  }

  private void paintCommandMenu(Graphics g)
  {
    drawBattleMap(g);
    drawHeroStatus(g);

    for (rowIndex = 0; rowIndex < 3; rowIndex++) {
      if (characters[rowIndex][0] > 0) {
        // The hero choosing a command gets the yellow ring, state 1.
        drawCombatant(g, unitPositions[rowIndex][0], unitPositions[rowIndex][1], rowIndex, 0, 0, rowIndex == attackerIndex ? 1 : 0);
      }
    }

    for (rowIndex = 0; rowIndex < 3; rowIndex++) {
      if (enemyUnits[rowIndex][1] > 0) {
        drawCombatant(g, unitPositions[rowIndex + 3][0], unitPositions[rowIndex + 3][1], enemyUnits[rowIndex][0], 0, 0, 0);
      }
    }

    drawBattleMenu(g);

    switch (keyAction)
    {
    // -6 is the left soft key and KEY_NUM5 is key 5. Targets use the same codes as turnOrder:
    // heroes 0 to 2, enemies 10 to 12. The cursor starts on the first living target in the group;
    // when none is living it stays at 10 or 0.
    case -6:
    case KEY_NUM5:
      switch (battleMenuCursor)
      {
      case 0:
        subState = 4;
        // Melee targets an enemy and needs no option.
        actionMode = 0;
        targetCursor = 10;
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
          if (enemyUnits[rowIndex][1] > 0) {
            targetCursor = (byte) (rowIndex + 10);
            break;
          }
        }
        break;
      case 1:
        // Option 1 opens paintItemListPage and targets heroes. Option 2 opens the skill menu and
        // targets enemies.
        subState = 2;
        actionMode = 1;
        targetCursor = 0;
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
          if (characters[rowIndex][0] > 0) {
            targetCursor = (byte) rowIndex;
            break;
          }
        }
        break;
      case 2:
        subState = 3;
        actionMode = 2;
        targetCursor = 10;
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
          if (enemyUnits[rowIndex][1] > 0) {
            targetCursor = (byte) (rowIndex + 10);
            break;
          }
        }
        break;
      case 3:
        {
          // step back to the previous hero that can still act
          activeSide = attackerIndex;
          // Stepping back needs the earlier hero to be present and above 0 HP; from hero 2 it
          // tries hero 1, then hero 0.
          switch (attackerIndex)
          {
          case 1:
            if ((characters[0][0] > 0) && (characters[0][2] > 0)) {
              attackerIndex -= 1;
            }
            break;
          case 2:
            if ((characters[1][0] > 0) && (characters[1][2] > 0)) {
              attackerIndex -= 1;
              break;
            }
            if ((characters[0][0] > 0) && (characters[0][2] > 0)) {
              attackerIndex -= 2;
            }
            break;
          default:
            break;
          }

          // When the selection moved back, the item that hero had queued (options 0 to 19) is
          // handed back. An attack (-1) or a skill (23 to 25) hands back nothing.
          if ((activeSide != attackerIndex) && (heroCommands[attackerIndex][1] >= 0) && (heroCommands[attackerIndex][1] < 20)) {
            countTable[heroCommands[attackerIndex][1]][0]++;
          }
          break;
        }
      default:
        break;
      }
      break;
    case -2:
      // Option 3 is only reachable while characters[1][0] is 1; otherwise the cursor wraps over 0 to
      // 2.
      battleMenuCursor++;
      if (characters[1][0] == 1) {
        if (battleMenuCursor > 3) {
          battleMenuCursor = 0;
        }
        break;
      }
      if (battleMenuCursor > 2) {
        battleMenuCursor = 0;
      }
      break;
    case -1:
      battleMenuCursor--;
      if (characters[1][0] == 1) {
        if (battleMenuCursor < 0) {
          battleMenuCursor = 3;
        }
        break;
      }
      if (battleMenuCursor < 0) {
        battleMenuCursor = 2;
      }
      break;
    default:
      break;
    }

    keyAction = 8888;
  }

  private void paintItemMenu(Graphics g)
  {
    paintItemListPage(g);
  }

  private void paintSkillMenu(Graphics g)
  {
    paintSkillPage(g);
  }

  private void paintTargetSelect(Graphics g)
  {
    // Item mode rings the hero under the cursor in blue. Melee and skill modes ring the enemy
    // under it in orange and keep the acting hero's yellow ring.
    drawBattleMap(g);
    drawHeroStatus(g);

    for (rowIndex = 0; rowIndex < 3; rowIndex++) {
      if (characters[rowIndex][0] > 0) {
        switch (actionMode)
        {
        case 0:
        case 2:
          drawCombatant(g, unitPositions[rowIndex][0], unitPositions[rowIndex][1], rowIndex, 0, 0, rowIndex == attackerIndex ? 1 : 0);
          break;
        case 1:
          drawCombatant(g, unitPositions[rowIndex][0], unitPositions[rowIndex][1], rowIndex, 0, 0, rowIndex == targetCursor ? 3 : 0);
          break;
        default:
          break;
        }
      }
    }

    for (rowIndex = 0; rowIndex < 3; rowIndex++) {
      if ((enemyUnits[rowIndex][0] > 0) && (enemyUnits[rowIndex][1] > 0)) {
        switch (actionMode)
        {
        case 0:
        case 2:
          drawCombatant(g, unitPositions[rowIndex + 3][0], unitPositions[rowIndex + 3][1], enemyUnits[rowIndex][0], 0, 0, rowIndex == targetCursor - 10 ? 2 : 0);
          break;
        case 1:
          drawCombatant(g, unitPositions[rowIndex + 3][0], unitPositions[rowIndex + 3][1], enemyUnits[rowIndex][0], 0, 0, 0);
          break;
        default:
          break;
        }
      }
    }

    switch (keyAction)
    {
    // -7 cancels back to the command menu without queuing anything.
    case -7:
      subState = 1;
      break;
    case -6:
    case KEY_NUM5:
      switch (actionMode)
      {
      case 0:
        activeSide = -1;
        break;
      case 1:
      case 2:
        activeSide = selectedId;
        break;
      default:
        break;
      }
      // queueAction records the command and moves to the next hero, or starts the round.
      queueAction((byte) attackerIndex, (byte) activeSide, targetCursor);
      break;
    case -2:
      // Down moves to the next present hero or living enemy in the cursor's group, jumping a gap;
      // at the end of the group it stays.
      switch (targetCursor)
      {
      case 0:
        if (characters[1][0] > 0) {
          targetCursor++;
          break;
        }
        if (characters[2][0] > 0) {
          targetCursor += 2;
        }
        break;
      case 1:
        if (characters[2][0] > 0) {
          targetCursor++;
        }
        break;
      case 10:
        if (enemyUnits[1][1] > 0) {
          targetCursor++;
          break;
        }
        if (enemyUnits[2][1] > 0) {
          targetCursor += 2;
        }
        break;
      case 11:
        if (enemyUnits[2][1] > 0) {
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
        if (characters[0][0] > 0) {
          targetCursor--;
        }
        break;
      case 2:
        if (characters[1][0] > 0) {
          targetCursor--;
          break;
        }
        if (characters[0][0] > 0) {
          targetCursor -= 2;
        }
        break;
      case 11:
        if (enemyUnits[0][1] > 0) {
          targetCursor--;
        }
        break;
      case 12:
        if (enemyUnits[1][1] > 0) {
          targetCursor--;
          break;
        }
        if (enemyUnits[0][1] > 0) {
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

    keyAction = 8888;
  }

/**
 * Draws one frame of the current actor's turn. turnOrder holds the order, 0 to 2 for heroes and
 * 10 to 12 for enemies, and actionStep counts frames within the action.
 */
private void runTurn(Graphics g) {

		// Every entry of turnOrder has acted, so the round ends. Outcome 1 or 2 sets
		// subState. Otherwise hero 0 with 33 in field 20 regains countTable[33][1] *
		// countTable[51][1] HP, capped at field 4.
		if(turnIndex >= turnCount){
			
			keyAction = 8888;
			turnIndex = 0;
			// Setting subState to 0 while introFrame is past 8 skips the slide-in and reopens the
			// command menu for the next round.
			subState = 0;
			attackerIndex = 0;
			battleOutcome = this.getBattleOutcome();
			if(battleOutcome == 1 || battleOutcome == 2){
				subState = 6;
			}
			else{

				if(characters[0][20] == 33){

					characters[0][2] += (countTable[33][1] * countTable[51][1]);
					if(characters[0][2] > characters[0][4]){
						characters[0][2] = characters[0][4];
					}
				}
			}
			return;
		}
		
		
		// Code of the unit whose turn it is.
		activeSide = turnOrder[turnIndex];


			if(activeSide < 3){
				// heroCommands[side][0] holds 10 plus the target enemy row; a negative colIndex
				// means no enemy target.
				colIndex = heroCommands[activeSide][0] - 10;
				if(characters[activeSide][2] <= 0 || characters[activeSide][0] == 2){
					// A hero marked 2 was revived by an item this round, so it loses this turn and
					// goes back to 1; a hero at 0 HP is also skipped.
					characters[activeSide][0] = 1;
					++turnIndex;
					return;
				}
				else if((actionPhase == 0)&&(colIndex >= 0)){
					
					// the chosen target is down: switch to the first enemy still standing
					if(enemyUnits[colIndex][1] <= 0){
						
						for(rowIndex = 0, colIndex = -1; rowIndex < 3; ++rowIndex){
							if(enemyUnits[rowIndex][1] > 0){
								
								colIndex = rowIndex;
								
								heroCommands[activeSide][0] = (byte) (colIndex + 10);
								break;
							}
						}
					}

					// No enemy is left to hit, so the turn passes.
					if(colIndex == -1){
						
						actionStep = 0;														
						++turnIndex;															
						return;
					}
				}
			}
			else{
				// Enemies carry no enemy target; the hero row they hit is chosen on their first
				// frame.
				colIndex = -1;

				if(actionPhase == 0){
					if(enemyUnits[activeSide - 10][1] <= 0){
						++turnIndex;
						return;
					}
				}
			}					
			

			// The backdrop and status box come first, then the bystanders, then this frame's actor
			// and target.
			drawBattleMap(g);																
			drawHeroStatus(g);	
			
			// unitPositions rows 0 to 2 are hero positions and rows 3 to 5 enemy positions. The
			// actor and its target are left out because each branch draws them in its own pose.
			for(rowIndex = 0; rowIndex < 3; ++rowIndex){
			
				if((characters[rowIndex][0] > 0)&&(activeSide != rowIndex)&&(targetHero != rowIndex)){
					
					drawCombatant(g,unitPositions[rowIndex][0],unitPositions[rowIndex][1], rowIndex,0,0,0);
				}
			}
			
			for(rowIndex = 0; rowIndex < 3; ++rowIndex){
				if((enemyUnits[rowIndex][1] > 0)&&(rowIndex != colIndex)&&((activeSide - 10) != rowIndex)){
					
					drawCombatant(g,unitPositions[3 + rowIndex][0],unitPositions[3 + rowIndex][1], enemyUnits[rowIndex][0],0,0,0);
				}
			}
			
				
			// A knockout from the last action is still playing.
			if(actionPhase == 1){																

				drawKnockout(activeSide,colIndex == -1?targetHero:colIndex,g);
				return;
			}

			if((activeSide < 3)){																	// 上场的是友方

				actionStep += 1;
			
				if(heroCommands[activeSide][1] == -1){												// 白刃
					
					switch(actionStep){

					case 1:
						// Melee damage is attack minus the target's defence, at least 1. Hero 0
						// with attack 8 against a type 3 enemy with defence 1 deals 7.
						damageValue = (short) (characters[activeSide][6] - enemyUnits[colIndex][3]);
						if(damageValue <= 0){
							damageValue =	1;
						}
						// The status box shows the hero now acting.
						attackerIndex = (short) activeSide;

						drawCombatant(g,unitPositions[colIndex + 3][0],unitPositions[colIndex + 3][1],enemyUnits[colIndex][0],0,0,0);
						// The hero stands 20 pixels right of the enemy, in the melee pose.
						drawCombatant(g,unitPositions[colIndex + 3][0] + 20,unitPositions[colIndex + 3][1], activeSide ,1,0,0);
						break;
					case 2:
						// The enemy recoils 7 pixels left while the number appears.
						drawCombatant(g,unitPositions[colIndex + 3][0] - 7,unitPositions[colIndex + 3][1], enemyUnits[colIndex][0],0,0,0);
						drawCombatant(g,unitPositions[colIndex + 3][0] + 20,unitPositions[colIndex + 3][1], activeSide ,1,0,0);

						g.setColor(0x00ff0000);
						g.drawString(String.valueOf(damageValue), unitPositions[colIndex + 3][0] + 8, unitPositions[colIndex + 3][1] - 28, Graphics.TOP | Graphics.LEFT);	// 减血
						break;
					case 3:
						drawCombatant(g,unitPositions[colIndex + 3][0],unitPositions[colIndex + 3][1], enemyUnits[colIndex][0],0,0,0);				
						drawCombatant(g,unitPositions[activeSide][0],unitPositions[activeSide][1], activeSide,0,0,0);

						g.setColor(0x00ff0000);
						g.drawString(String.valueOf(damageValue), unitPositions[colIndex+3][0] + 8, unitPositions[colIndex+3][1] - 32, Graphics.TOP | Graphics.LEFT);

						break;
					case 4:
						drawCombatant(g,unitPositions[colIndex + 3][0],unitPositions[colIndex + 3][1], enemyUnits[colIndex][0],0,0,0);				
						drawCombatant(g,unitPositions[activeSide][0],unitPositions[activeSide][1], activeSide,0,0,0);

						g.setColor(0x00ff0000);
						g.drawString(String.valueOf(damageValue), unitPositions[colIndex+3][0] + 8, unitPositions[colIndex+3][1] - 36, Graphics.TOP | Graphics.LEFT);

						// The damage lands on the fourth frame.
						applyAttack(activeSide,colIndex,-1);
						break;
					}
				}
				
		
				// Items show the casting pose and green rings, raise the amount from frame 5 and
				// apply on frame 7.
				if((heroCommands[activeSide][1] >= 0)&&(heroCommands[activeSide][1] <= 19)){
													
					drawCombatant(g,unitPositions[activeSide][0],unitPositions[activeSide][1], activeSide,2,0,0);
				
					// The white dot flashes on even frames.
					if((actionStep % 2) == 0){
						g.setColor(0x00ffffff);
						g.fillArc(unitPositions[activeSide][0] - 8,unitPositions[activeSide][1] - (16 + 4),8,8,0,360);
					}
					
					// 0 means no frame is drawn at this step
					int effectFrame = 0;
					switch(actionStep){

					case 1:
						// For items, damageValue is only the amount shown; nothing is subtracted
						// from it.
						damageValue = countTable[heroCommands[activeSide][1]][1];
						attackerIndex = (short) activeSide;
						effectFrame = 1;
						break;
					case 2:
						drawEffect(g,1,unitPositions[activeSide][0] - 7 + 4,unitPositions[activeSide][1] + 8,0);
						effectFrame = 2;
						break;
					case 3:
						drawEffect(g,1,unitPositions[activeSide][0] - 7 + 4,unitPositions[activeSide][1] + 8,0);
						drawEffect(g,2,unitPositions[activeSide][0] - 7 + 4,unitPositions[activeSide][1] + 8,0);
						effectFrame = 3;
						break;
					case 4:
						drawEffect(g,2,unitPositions[activeSide][0] - 7 + 4,unitPositions[activeSide][1] + 8,0);
						drawEffect(g,3,unitPositions[activeSide][0] - 7 + 4,unitPositions[activeSide][1] + 8,0);
						effectFrame = 4;
						break;
					case 5:
						drawEffect(g,3,unitPositions[activeSide][0] - 7 + 4,unitPositions[activeSide][1] + 8,0);
						drawEffect(g, 4, unitPositions[activeSide][0] - 7 + 4, unitPositions[activeSide][1] + 8, 0);
						effectFrame = 5;
						break;
					case 6:
						drawEffect(g, 4, unitPositions[activeSide][0] - 7 + 4, unitPositions[activeSide][1] + 8, 0);
						effectFrame = 5;
						break;
					case 7:
						effectFrame = 5;
						break;
					default:
						break;
					}
					// Frames 1 to 7 add one more ring, chosen by effectFrame, on top of those the
					// switch drew.
					if(effectFrame != 0){
						drawEffect(g,effectFrame,unitPositions[activeSide][0] - 7 + 4,unitPositions[activeSide][1] + 8,0);
					}
					

					if(actionStep > 4){
						g.setColor(0x00ff00ff);
						// The number rises 2 pixels per frame: offset -36 at step 5, -40 at step
						// 7. The item is applied on step 7 to the hero chosen as its target.
						g.drawString("" + damageValue, unitPositions[activeSide][0] + 8, unitPositions[activeSide][1] - 34 - (actionStep - 4 << 1), Graphics.TOP | Graphics.LEFT);
						
						
						if(actionStep >= 7){
							applyAttack(activeSide,heroCommands[activeSide][0],heroCommands[activeSide][1]);
						}
					}
				}
	
				
				
				// Melee (-1) and items (0 to 19) end here; only skills (23 and up) go on.
				if(heroCommands[activeSide][1] < 23){
					return;
				}
				
				
				if(actionStep == 1){
					
					// Skill damage is power times martial power / 20, less half the target's
					// defence, at least 4. Hero 0's first skill has power 25 and martial power 4,
					// giving 25 * 4 / 20 = 5. A type 3 enemy's defence of 1 halves to 0, leaving
					// 5.
					damageValue = (short) (characters[activeSide][heroCommands[activeSide][1] + 6] * characters[activeSide][9] / 20);
					damageValue -= (enemyUnits[colIndex][3] >> 1);
					if(damageValue < 4){
						damageValue = 4;
					}
				}
				
	
				drawCombatant(g,unitPositions[activeSide][0],unitPositions[activeSide][1], activeSide,2,0,0);
				
				// The dot flashes on odd frames during skills.
				if(((activeSide == 0)||(activeSide == 1)||(activeSide == 2))&&((actionStep % 2) == 1)){
					g.setColor(0x00ffffff);
					g.fillArc(unitPositions[activeSide][0] - 8,unitPositions[activeSide][1] - 20,8,8,0,360);				
				}
				
				// number of animation frames of the skill
				if(activeSide == 0){
					rowIndex = 4;
				}
				
				// Heroes 1 and 2 take 5, 8 or 11 frames for skills 23, 24 and 25, while hero 0
				// takes 4.
				if(activeSide == 1){					
					if((heroCommands[activeSide][1]-22) == 1){
						rowIndex = 5;
					}
					else if((heroCommands[activeSide][1]-22) == 2){
						rowIndex = 8;
					}
					else if((heroCommands[activeSide][1]-22) == 3){
						rowIndex = 11;
					}					
				}
				
				if(activeSide == 2){
					if((heroCommands[activeSide][1]-22) == 1){
						rowIndex = 5;
					}
					else if((heroCommands[activeSide][1]-22) == 2){
						rowIndex = 8;
					}
					else if((heroCommands[activeSide][1]-22) == 3){
						rowIndex = 11;
					}						
				}

				// The enemy flinches on every fourth frame of the animation.
				if(((actionStep <= rowIndex)&&((actionStep % 4) == 0))){

					drawCombatant(g,unitPositions[colIndex + 3][0] - 7,unitPositions[colIndex + 3][1],enemyUnits[colIndex][0],0,0,0);
				}
				else{

					drawCombatant(g,unitPositions[colIndex + 3][0],unitPositions[colIndex + 3][1],enemyUnits[colIndex][0],0,0,0);
				}
				
				
				// From the last animation frame on, the number rises 2 pixels per frame.
				if(actionStep >= rowIndex){
					g.setColor(0x00ff0000);
					g.drawString("" + damageValue, unitPositions[colIndex+3][0] + 10, unitPositions[colIndex+3][1] - 32 - (actionStep - (rowIndex-1) << 1), Graphics.TOP | Graphics.LEFT);

				}

				if(actionStep <= rowIndex){
				
					if((activeSide == 0)&&(actionStep < rowIndex)){
						
						// Hero 0's projectile covers the distance to the enemy in rowIndex steps,
						// and a step that divides to 0 is raised to 1 so it still moves.
						cellX = (short) ((unitPositions[activeSide][0] - 25 - unitPositions[colIndex + 3][0])/rowIndex);
						cellY = (short) ((unitPositions[activeSide][1] - unitPositions[colIndex + 3][1])/rowIndex);
						
						cellX = (cellX==0)?1:cellX;
						cellY = (cellY==0)?1:cellY;

						drawEffect(g,heroCommands[activeSide][1]-22,unitPositions[activeSide][0] - actionStep * cellX - 25,
								unitPositions[activeSide][1] - actionStep * cellY,1);
					}
					
					// Heroes 1 and 2 play sprite bursts on the target, cut from attackEffectImage
					// in mode 3 or skillEffectImage in mode 4.
					if(activeSide == 1){

						drawEffect(g,(heroCommands[activeSide][1]-22),unitPositions[colIndex + 3][0],
								unitPositions[colIndex + 3][1],3);
					}
					
					if(activeSide == 2){
						drawEffect(g,(heroCommands[activeSide][1]-22),unitPositions[colIndex + 3][0],
								unitPositions[colIndex + 3][1],4);
					}

				}
				
				// The result applies two frames after the animation ends.
				if(actionStep < rowIndex + 2){
					
					return;
				}
				
				applyAttack(activeSide,colIndex,heroCommands[activeSide][1]);
				return;
			}
			
			
			
			// Enemy actions work with the row, 0 to 2.
			activeSide -= 10;
			actionStep += 1;
			switch(actionStep){
			
			
			case 1:
				
				// Counts the heroes that are present and above 0 HP.
				for(rowIndex = 0, aliveCount = 0; rowIndex < 3; ++rowIndex){
					if((characters[rowIndex][0] > 0)&&(characters[rowIndex][2] > 0)){
						++aliveCount;
					}
				}
				

				// No hero can be hit, so the enemy's turn passes.
				if(aliveCount == 0){
					targetHero = -1;										
					actionStep = 0;											
					++turnIndex;											
					return;
				}

				// pick a random living hero as the target
				for(rowIndex = 0, aliveCount = Math.abs(random.nextInt()) % aliveCount, targetHero = -1; targetHero < aliveCount; ++rowIndex){
					if((characters[rowIndex][0] > 0)&&(characters[rowIndex][2] > 0)){
						++targetHero;
					}
				}

				targetHero = (byte)(rowIndex-1);
				
				// Enemy damage is attack minus the hero's defence, raised to the enemy's minimum.
				// A type 3 enemy with attack 3 against hero 0's defence 7 gives -4, which is
				// raised to its minimum of 1.
				damageValue = (short) (enemyUnits[activeSide][2] - characters[targetHero][7]);
				if(damageValue <= entityStats[enemyUnits[activeSide][0]][9]){
					damageValue =	entityStats[enemyUnits[activeSide][0]][9];
				}
				
				// The status box shows the hero being hit.
				attackerIndex = (short) targetHero;
			

				drawCombatant(g,unitPositions[targetHero][0],unitPositions[targetHero][1],targetHero,0,0,0);
				// The enemy attacks from 30 pixels left of the hero.
				drawCombatant(g,unitPositions[targetHero][0] - 30,unitPositions[targetHero][1], enemyUnits[activeSide][0],1,0,0);

				break;
			case 2:
				drawCombatant(g,unitPositions[targetHero][0] + 7,unitPositions[targetHero][1], targetHero,0,0,0);
				drawCombatant(g,unitPositions[targetHero][0] - 30,unitPositions[targetHero][1], enemyUnits[activeSide][0],1,0,0);

				g.setColor(0x00ff0000);
				g.drawString(String.valueOf(damageValue), unitPositions[targetHero][0] + 9, unitPositions[targetHero][1] - (32 - 2), Graphics.TOP | Graphics.LEFT);

				break;

			case 3:
				drawCombatant(g,unitPositions[targetHero][0],unitPositions[targetHero][1], targetHero,0,0,0);				
				drawCombatant(g,unitPositions[activeSide + 3][0],unitPositions[activeSide + 3][1], enemyUnits[activeSide][0],0,0,0);

				g.setColor(0x00ff0000);
				g.drawString(String.valueOf(damageValue), unitPositions[targetHero][0] + 9, unitPositions[targetHero][1] - (32 + 2), Graphics.TOP | Graphics.LEFT);

				break;

			case 4:
				drawCombatant(g,unitPositions[targetHero][0],unitPositions[targetHero][1], targetHero,0,0,0);				
				drawCombatant(g,unitPositions[activeSide + 3][0],unitPositions[activeSide + 3][1], enemyUnits[activeSide][0],0,0,0);

				g.setColor(0x00ff0000);
				g.drawString(String.valueOf(damageValue), unitPositions[targetHero][0] + 9, unitPositions[targetHero][1] - (32 + 6), Graphics.TOP | Graphics.LEFT);

				// The damage lands on the fourth frame.
				applyAttack(activeSide,targetHero,-2);

				break;
			}
		

	}

/**
 * Applies a finished action. target is the target row, and option is -2 for an enemy hit, -1 for
 * melee, 0 to 19 for an item and 23 and up for a skill. actionStep always ends at 0, so the next
 * actor starts at frame 1.
 */
private void applyAttack(int actor, int target, int option){

	// Option -2, an enemy hitting a hero, is handled in the else branch.
	if(option >= -1){
		
		if(option == -1){
			enemyUnits[target][1] -= damageValue;									// 普通攻击
		}
		
		if(option >= 23){														// 特殊攻击
			
			// Hero 1's skills lower an enemy stat instead of HP: 23 speed, 24 defence, 25 attack,
			// each floored at 0.
			switch(actor){
				
			case 1:

				if(option == 23){
					enemyUnits[target][4] -= damageValue;								

					if(enemyUnits[target][4] < 0){
						enemyUnits[target][4] = 0;
					}
					
					// The units after the current one are re-sorted, so the lowered speed takes
					// effect this round.
					sortUnits(turnIndex+1);
				}
				else if(option == 24){
					enemyUnits[target][3] -= damageValue;								
					if (enemyUnits[target][3] < 0){
						enemyUnits[target][3] = 0;
					}
				}
				else if(option == 25){
					enemyUnits[target][2] -= damageValue;								
					if (enemyUnits[target][2] < 0){
						enemyUnits[target][2] = 0;
					}
				}
				break;
				
			case 2:
				if(option > 23){
					// Hero 2's skills 24 and 25 heal a quarter of the damage, or a quarter of the
					// enemy's remaining HP when the damage exceeds it, capped at max HP. Damage 20
					// against 12 HP heals 12 >> 2 = 3.
					characters[actor][2] += (enemyUnits[target][1] - damageValue >= 0)?damageValue>>2:enemyUnits[target][1]>>2;
					if(characters[actor][2] > characters[actor][4]){
						characters[actor][2] = characters[actor][4];
					}
				}
				enemyUnits[target][1] -= damageValue;
				break;
				
			// Hero 0's skills deal plain HP damage.
			case 0:
				enemyUnits[target][1] -= damageValue;
				break;
			}
			
			// The skill's cost is in field 3 + option, so skill 23 reads field 26.
			characters[actor][3] -= characters[actor][3 + option];
		}
		

		if((option >= 0)&&(option <= 19)){	
			lastAction = 0;
			// lastAction records whether the target was at 0 HP before the item.
			if(characters[target][2] == 0){
				lastAction = 1;
			}

			useItem((byte)option,(byte)target);
			
			// A hero brought back from 0 HP is marked 2, so runTurn skips its turn this round.
			if((characters[target][2] > 0)&&(lastAction == 1)){
				characters[target][0] = 2;
			}
		}
		
		// A knocked-out enemy starts the knockout animation in drawKnockout, which advances
		// turnIndex itself; items never trigger it.
		if((enemyUnits[target][1] <= 0)&&((option < 0)||(option > 19))){
			enemyUnits[target][1] = 0;	
			actionPhase = 1;
		}
		else{
			
			if(option == -1){
				
				// Melee can grant another action: item 27 in the foot slot gives a chance of 250,
				// and item 34 gives its amount times the growth level in row 52, capped at 800
				// thousandths.
				rowIndex = 0;
				if(characters[actor][22] == 27){		//	致命
					rowIndex += 250;
				}
				if(characters[actor][22] == 34){		//	致命+
					rowIndex += countTable[52][1] * countTable[ 34][1];
				}
							
				if(rowIndex > 800){
					rowIndex = 800;
				}					
							
				// On a successful roll turnIndex is not advanced, so the same hero acts again; the
				// chance is capped at 800.
				if(!rollChance(rowIndex)){					
					++turnIndex;
				}
			}
			else{
				// Items and skills that knock nothing out pass the turn.
				++turnIndex;
			}
		}
	}
	else{
		
		characters[target][2] -= damageValue;								// 己方受击

		// targetHero is kept on a knockout because drawKnockout draws and then clears it.
		if(characters[target][2] <= 0){
			characters[target][2] = 0;
			actionPhase = 1;
		}
		else{
			
			// The enemy acts again on a successful roll of its column 10 chance; 120 gives 12%.
			if(!rollChance(entityStats[enemyUnits[actor][0]][10])){
				++turnIndex;
			}
			// Cleared because no knockout animation follows.
			targetHero = -1;
		}
	}
	
	actionStep = 0;
}

	
	private String levelUp(int unitIdx, int attrIdx, int amount){

		// attrIdx names an equipment column holding item 28 or above, and lastAction becomes the
		// offset of its growth row; for example, item 30 uses row 48.
		lastAction = characters[unitIdx][attrIdx] - 28;
		countTable[lastAction + 46][0] += amount;
		
		// Progress reaching 20 raises the growth level by one and drops the excess. At 3 per
		// victory, seven wins reach 21.
		if(countTable[lastAction + 46][0] >= 20){
			countTable[lastAction + 46][1] += 1;
			countTable[lastAction + 46][0] = 0;

			bonusStat = -1;
			switch(lastAction + 28){

			case 28:
			case 29:
			case 30:
			case 31:
				// Items 28 to 31 feed stats 6 to 9 and item 32 feeds max HP, the same columns
				// applyEquip uses.
				bonusStat = lastAction + 6;
				break;				
			case 32:
				bonusStat = 4;
				break;
			}
			
			if(bonusStat >= 0){
				// Adding one more base amount matches applyEquip, which removes base times the
				// current level on unequip. An item equipped at level 1 gives base, the level-up
				// adds base, and unequipping at level 2 takes away twice base.
				characters[unitIdx][bonusStat] += countTable[lastAction + 28][1];
			}

			// The report names the equipment that grew.
			return itemNames[lastAction + 28][0] + "升级！";
				
		}

		// An empty string adds nothing to the battle report.
		return "";
	}

/**
 * Knockout animation over three frames; actor is the actor side and target the target row. Frame 3
 * clears actionPhase and targetHero and moves on to the next entry.
 */
private void drawKnockout(int actor, int target, Graphics g){

	if(actor < 3){

		// A hero actor is drawn with its own code, held in activeSide.
		this.drawCombatant(g, this.unitPositions[actor][0], this.unitPositions[actor][1], this.activeSide, 0, 0, 0);
		// Enemy rows map to unitPositions rows 3 to 5.
		target += 3;
		// The fallen unit is drawn only on the first frame; after that only the effect shows.
		if(this.actionStep == 0){
			this.drawCombatant(g, this.unitPositions[target][0], this.unitPositions[target][1], this.enemyUnits[target - 3][0], 0, 0, 0);	
		}
	}	
	else{

		// Maps enemy sides 10 to 12 onto unitPositions rows 3 to 5.
		actor = actor - 10 + 3;

		this.drawCombatant(g, this.unitPositions[actor][0], this.unitPositions[actor][1], this.enemyUnits[actor - 3][0], 0, 0, 0);
		if(this.actionStep == 0){
			// State -1 draws the fallen hero standing for this frame instead of with the downed
			// frame set.
			this.drawCombatant(g, this.unitPositions[target][0], this.unitPositions[target][1],target,0,0,-1);
		}
	}

	this.actionStep = (byte)(this.actionStep + 1);
	
	// Frames 1 to 3 draw the red effect rising 20 pixels per frame, and frame 3 ends the knockout.
	switch(this.actionStep){
	
	case 1:		
		this.drawEffect(g,1,this.unitPositions[target][0] + 7, this.unitPositions[target][1] + 10,2);
		break;	
	case 2:
		this.drawEffect(g,2,this.unitPositions[target][0] + 7, this.unitPositions[target][1] - 20, 2);
		break;	
	case 3:
		this.drawEffect(g,2,this.unitPositions[target][0] + 7, this.unitPositions[target][1] - 40, 2);

		this.actionPhase = 0;
		this.actionStep = 0;
		++this.turnIndex;
		this.targetHero = -1;	
		break;
	}
}

    private void drawEffect(Graphics g, int type, int x, int y, int mode) {
        // Mode 0 draws one green ring per type for item use, with higher types placed lower.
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

        // Mode 1 draws stacked blue shapes for hero 0's skill. Falling through the cases draws
        // type 3 as three layers, type 2 as two and type 1 as one.
        if (mode == 1) {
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
                    g.fillArc(x + 2, y - 4 - 8, 24, 3, 0, 360);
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

        // Mode 2 draws the red slash used by drawKnockout.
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

        // Mode 3 cuts 20 by 35 frames from attackEffectImage. Burst 1 plays at frame numbers 0 to
        // 4, burst 2 at 3 to 7 and burst 3 at 6 to 10, each placed further left, and a type draws
        // its own burst and the lower ones.
        if (mode == 3) {
            int xx, yy;
            // actionStep 0 makes 动作帧序 -1, which shifts the strip one frame to the right, past the
            // clip, so nothing shows.
            byte 动作帧序 = (byte) (actionStep - 1);
            switch (type) {
                case 3:
                    xx = x - 10;
                    yy = y + 6;
                    g.setClip(xx, yy - 35, 20, 35);
                    if (动作帧序 > 5 && 动作帧序 < 11) {
                        g.drawImage(this.attackEffectImage, xx - (动作帧序 - 6) * 20, yy - 35, Graphics.TOP | Graphics.LEFT);
                    }
                case 2:
                    xx = x + 3;
                    yy = y + 6;
                    g.setClip(xx, yy - 35, 20, 35);
                    if (动作帧序 > 2 && 动作帧序 < 8) {
                        g.drawImage(this.attackEffectImage, xx - (动作帧序 - 3) * 20, yy - 35, Graphics.TOP | Graphics.LEFT);
                    }
                case 1:
                    xx = x + 18;
                    yy = y + 6;
                    g.setClip(xx, yy - 35, 20, 35);
                    if (动作帧序 < 5) {
                        g.drawImage(this.attackEffectImage, xx - 动作帧序 * 20, yy - 35, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                default:
                    break;
            }
            // Restores the full-screen clip.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (mode == 4) {
            int xx, yy;
            byte 动作帧序 = (byte) (actionStep - 1);
            // Same fall-through staggering as mode 3, but with 32x38 frames of skillEffectImage.
            // Each burst plays four frames, then holds its last frame for one more step: at 动作帧序
            // 10, burst 3 draws frame 3, not frame 4.
            switch (type) {
                case 3:
                    xx = x - 10;
                    yy = y + 6;
                    g.setClip(xx, yy - 38, 32, 38);
                    if (动作帧序 > 5 && 动作帧序 < 10) {
                        g.drawImage(this.skillEffectImage, xx - (动作帧序 - 6) * 32, yy - 38, Graphics.TOP | Graphics.LEFT);
                    } else if (动作帧序 == 10) {
                        g.drawImage(this.skillEffectImage, xx - (动作帧序 - 7) * 32, yy - 38, Graphics.TOP | Graphics.LEFT);
                    }
                case 2:
                    xx = x + 3;
                    yy = y + 6;
                    g.setClip(xx, yy - 38, 32, 38);
                    if (动作帧序 > 2 && 动作帧序 < 7) {
                        g.drawImage(this.skillEffectImage, xx - (动作帧序 - 3) * 32, yy - 38, Graphics.TOP | Graphics.LEFT);
                    } else if (动作帧序 == 7) {
                        g.drawImage(this.skillEffectImage, xx - (动作帧序 - 4) * 32, yy - 38, Graphics.TOP | Graphics.LEFT);
                    }
                case 1:
                    xx = x + 18;
                    yy = y + 6;
                    g.setClip(xx, yy - 38, 32, 38);
                    if (动作帧序 < 4) {
                        g.drawImage(this.skillEffectImage, xx - 动作帧序 * 32, yy - 38, Graphics.TOP | Graphics.LEFT);
                    } else if (动作帧序 == 4) {
                        g.drawImage(this.skillEffectImage, xx - (动作帧序 - 1) * 32, yy - 38, Graphics.TOP | Graphics.LEFT);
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
        // uses the rowIndex and aliveCount fields, so it overwrites any loop running on them in
        // the caller.
        for (rowIndex = 0, aliveCount = -1; rowIndex < 3; rowIndex++) {
            if (characters[rowIndex][0] > 0 && characters[rowIndex][2] > 0) {
                aliveCount = rowIndex;
                break;
            }
        }
        if (aliveCount == -1) {
            return 2;
        }
        for (rowIndex = 0, aliveCount = -1; rowIndex < 3; rowIndex++) {
            if (enemyUnits[rowIndex][1] > 0) {
                aliveCount = rowIndex;
                break;
            }
        }
        if (aliveCount == -1) {
            return 1;
        }
        return 0;
    }

    // 随机数，几率以千分之一为单位
    private static boolean rollChance(int 几率千) {
        // nextInt() % 1000 lies between -999 and 999, so its absolute value is 0 to 999, and a
        // chance of 250 succeeds about 25% of the time.
        return (Math.abs(random.nextInt() % 1000)) < 几率千;
    }

    private void settleBattle() {
        String 战后信息 = "";
        // Outcome 1 builds the victory report: drops, experience, level-ups, new skills and
        // equipment growth.
        switch (battleOutcome) {
            case 1: // 我战胜
                战后信息 += "战斗获胜！";
                // activeSide sums the experience of every enemy row that holds a type.
                activeSide = 0;
                rowIndex = 0;
                for (slotCounter = 0; rowIndex < 3; rowIndex++, slotCounter++) {
                    if (enemyUnits[rowIndex][0] > 0) {
                        activeSide += entityStats[enemyUnits[rowIndex][0]][4];
                        // The second drop is tried only when the first roll fails.
                        if (rollChance(entityStats[enemyUnits[rowIndex][0]][6])) { // 获得材料
                            战后信息 += "获得" + itemNames[entityStats[enemyUnits[rowIndex][0]][5]][0] + "，";
                            ++countTable[entityStats[enemyUnits[rowIndex][0]][5]][0];
                        } else if (rollChance(entityStats[enemyUnits[rowIndex][0]][8])) {
                            战后信息 += "获得" + itemNames[entityStats[enemyUnits[rowIndex][0]][7]][0] + "，";
                            ++countTable[entityStats[enemyUnits[rowIndex][0]][7]][0];
                        }
                    }
                }

                战后信息 += "得到" + activeSide + "点经验值！";
                for (rowIndex = 0; rowIndex < 3; rowIndex++) { // 每人加经验
                    // Only heroes present and above 0 HP gain experience, and each gains the full
                    // total.
                    if (characters[rowIndex][0] > 0 && characters[rowIndex][2] > 0) {
                        // Clears a revived mark of 2.
                        characters[rowIndex][0] = 1;
                        experience[rowIndex] += activeSide;
                        // At most one level per battle. Reaching level n + 1 needs expTable[n -
                        // 1], so the first level-up needs 16.
                        if (characters[rowIndex][1] < 50 && experience[rowIndex] >= expTable[characters[rowIndex][1] - 1]) { // 升级
                            // Columns 10 to 15 are added to columns 4 to 9; for example, hero 0
                            // gains 3 max HP from column 10.
                            for (++characters[rowIndex][1], colIndex = 4; colIndex < 10; colIndex++) {
                                characters[rowIndex][colIndex] += characters[rowIndex][colIndex + 6];
                            }
                            战后信息 += characterNames[rowIndex] + "等级上升至"
                                    + characters[rowIndex][1] + "级！";
                            // New skills come at levels 5, 14 and 23: 5 / 9 = 0 sets column 23, 14
                            // / 9 = 1 sets column 24, and 23 / 9 = 2 sets column 25.
                            if (characters[rowIndex][1] % 9 == 5 && characters[rowIndex][1] < 24) {
                                characters[rowIndex][23 + characters[rowIndex][1] / 9] = 1; // 学会新招

                                战后信息 += characterNames[rowIndex] + "学会"
                                        + skillNames[rowIndex][2 * (characters[rowIndex][1] / 9)]
                                        + "！";
                            }
                        }
                    }
                }
                // Only hero 0's three slots feed equipment growth, each by slotCounter.
                for (rowIndex = 20; rowIndex < 23; rowIndex++) {
                    if (characters[0][rowIndex] >= 28) {
                        战后信息 += levelUp(0, rowIndex, slotCounter);
                    }
                }
                break;
            case 2:
                战后信息 += "一切都结束了。";
                break;
        }
        // This runs even when battleOutcome is neither 1 nor 2, in which case the message is
        // empty.
        subState = 7;
        appendMessage(战后信息, -1);
    }

    private void paintResultStep(Graphics g) {
        this.drawBattleMap(g);// 画地图
        drawHeroStatus(g);

        // Rows 0-2 of unitPositions place the heroes and rows 3-5 place the enemies. Heroes stay
        // drawn at 0 HP, but enemies at 0 HP are hidden.
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            if (characters[rowIndex][0] > 0) {
                drawCombatant(g, unitPositions[rowIndex][0], unitPositions[rowIndex][1], rowIndex, 0, 0, rowIndex == attackerIndex ? 1 : 0);
            }
        }
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            if (enemyUnits[rowIndex][1] > 0) {
                drawCombatant(g, unitPositions[3 + rowIndex][0], unitPositions[3 + rowIndex][1], enemyUnits[rowIndex][0], 0, 0, 0);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // Darkens the scene with horizontal lines on every second row, the grey level rising from
        // 0 at the top.
        for (rowIndex = 0; rowIndex < (screenHeight >> 1); rowIndex++) {
            g.setColor(rowIndex << 1, rowIndex << 1, rowIndex << 1);
            g.drawLine(0, rowIndex << 1, screenWidth, rowIndex << 1);
        }

        // Waits until the report is closed before leaving the battle.
        if (!messageShown) {
            if (battleOutcome == 1) {
                // Victory returns to walking on the map that is still loaded.
                screenState = 2;
                subState = 0;// 胜
                return;
            } else if (battleOutcome == 2) {
                // Defeat releases the map and returns to the title.
                unloadLevel();// 败
                screenState = 1;
                subState = 0;
                busy = false;
            }
        }
    }

    private void queueAction(byte hero, byte option, byte target) {
        byte next;
        // A negative hero starts the scan at hero 0 without recording a command.
        if (hero >= 0) {
            subState = 1;// 我方指令
            heroCommands[hero][0] = target;
            heroCommands[hero][1] = option;
            next = hero;
        } else {
            next = -1;
        }
        next++;// 轮下一个
        // Skips heroes who are absent or at 0 HP.
        while (next < 3 && !(characters[next][0] > 0 && characters[next][2] > 0)) {
            next++;
        }
        // Once no hero is left to command, the round starts from turnIndex 0.
        if ((attackerIndex = next) >= 3) {// 我方全部下达指令
            attackerIndex = 0;
            subState = 5;
            turnIndex = 0;
            actionStep = 0;
            targetHero = -1;
            actionPhase = 0;
        }
        // Options 0..19 are item ids. The item is spent when the command is queued, whatever hero
        // is.
        if (option >= 0 && option < 20) {
            countTable[option][0]--; // 消耗物品
        }
    }

    private void drawHeroStatus(Graphics g) {
        // Shows the portrait, HP and energy of attackerIndex. Battle code points attackerIndex at
        // the acting or hit hero, so this box follows the action.
        drawBox(g, 4, 155, 167, 47, 5327165, true);
        drawBox(g, 7, 158, 161, 41, 10053324, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(15, 164, 30, 30);
        switch (attackerIndex) {
            case 0:
                g.drawImage(this.portraitImage, 15, 164, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                // -255 is 15 - 270, the same portrait offset used for member 1 elsewhere.
                g.drawImage(this.portraitImage, -255, 164, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(this.portraitImage, -135, 164, Graphics.TOP | Graphics.LEFT);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xe8dcc0);
        g.drawString("体力    " + String.valueOf(characters[attackerIndex][2]) + "/"
                + String.valueOf(characters[attackerIndex][4]), 55, 162, Graphics.TOP | Graphics.LEFT);
        g.drawString("精力    " + String.valueOf(characters[attackerIndex][3]) + "/"
                + String.valueOf(characters[attackerIndex][5]), 55, 180, Graphics.TOP | Graphics.LEFT);
    }

    private void drawBattleMap(Graphics g) {
        //确定整个大绘图区的起始坐标
        drawX = 0;
        drawY = 0;
        // The backdrop is drawn from the screen's top-left with no camera, sized by the battle
        // table.
        for (cellY = 0; cellY < battleMapRows; cellY++) {
            for (cellX = 0; cellX < battleMapColumns; cellX++) {

                g.setClip(drawX, drawY, 16, 16);
                //确定从tile大图中挑选哪块区域进行绘制
                tileRow = battleFloorMap[cellX][cellY] / tilesPerRow;
                tileCol = battleFloorMap[cellX][cellY] - tileRow * tilesPerRow;

                g.drawImage(tileImage, drawX - (tileCol << 4),
                        drawY - (tileRow << 4), Graphics.LEFT | Graphics.TOP);

                if (battleOverlayMap[cellX][cellY] >= 0) {
                    tileRow = battleOverlayMap[cellX][cellY] / tilesPerRow;
                    tileCol = battleOverlayMap[cellX][cellY] - tileRow * tilesPerRow;
                    g.drawImage(overlayImage, drawX - (tileCol << 4),
                            drawY - (tileRow << 4), Graphics.LEFT | Graphics.TOP);
                }
                drawX += 16;
            }
            drawX = 0;
            drawY += 16;
        }

    }

   private void drawCombatant(Graphics graphics, int x, int y, int unit, int pose, int extra, int state) {
      byte width;
      // Heroes 0 to 2 take their width from heroSizes, with hero 2 in pose 2 borrowing pose 1's
      // width; enemy types use enemySizes.
      if (unit < 3) {
         width = heroSizes[pose][0];
         if (unit == 2 && pose == 2) {
            width = heroSizes[1][0];
         }
      } else {
         width = enemySizes[unit][0];
      }

      // Type 3's ellipse sits 7 pixels lower than the others.
      if (unit == 3) {
         drawIndicator(graphics, x, y + 7, unit, state, width);
      } else {
         drawIndicator(graphics, x, y, unit, state, width);
      }

      if (unit < 3) {
         // A unit whose characters[unit][2] has dropped to 0 or below is drawn with frame set 9,
         // unless state is -1.
         if (characters[unit][2] <= 0 && state != -1) {
            this.drawFrames(graphics, this.heroImage, heroFrames[9], null, x, y);
         } else {
            // pose * 3 + unit selects the frame set, and the standing pose also gets the shifted
            // set.
            this.drawFrames(graphics, this.heroImage, heroFrames[pose * 3 + unit], heroShiftedFrames[pose * 3 + unit], x, y);
         }
      } else {
         this.drawFrames(graphics, this.enemyImage, this.enemyFrames[unit], this.enemyShiftedFrames[unit], x, y);
         // Enemies in a pose above 0 get shadowImage drawn beside them.
         if (pose > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The shadow's bottom-left corner sits at the middle of the unit's width.
            graphics.drawImage(shadowImage, x + (width >> 1), y + 2, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private void drawFrames(Graphics graphics, Image image, int[] frames, int[] shifted, int x, int y) {
      if (frames != null) {
         // Each group clips a rectangle at x + group[2], y + group[3] of size group[4] by group[5]
         // and draws the whole sheet shifted by group[0], group[1], so only that part shows. Hero
         // 0 standing uses 4, -31, 4, -9, 17, 15: a 17 by 15 area 4 right and 9 up.
         for(frameIndex = 0; frameIndex + 6 <= frames.length; frameIndex += 6) {
            graphics.setClip(x + frames[frameIndex + 2], y + frames[frameIndex + 3], frames[frameIndex + 4], frames[frameIndex + 5]);
            graphics.drawImage(image, x + frames[frameIndex], y + frames[frameIndex + 1], Graphics.TOP | Graphics.LEFT);
         }
      }

      if (shifted != null) {
         for(frameIndex = 0; frameIndex + 6 <= shifted.length; frameIndex += 6) {
            // frameTime / 3 lowers the shifted parts by one pixel for half of each six-frame
            // cycle.
            graphics.setClip(x + shifted[frameIndex + 2], y + shifted[frameIndex + 3] + frameTime / 3, shifted[frameIndex + 4], shifted[frameIndex + 5]);
            graphics.drawImage(image, x + shifted[frameIndex], y + shifted[frameIndex + 1] + frameTime / 3, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /** Draw the ellipse under a unit, with a coloured ring for states 1 to 3. */
   private static void drawIndicator(Graphics graphics, int x, int y, int unit, int state, int width) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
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

      // States 1 to 3 draw a coloured ring 5 pixels wider on each side under the unit; other
      // states leave only the black ellipse.
      if (state > 0) {
         graphics.fillArc(x - 5, y - 4, width + 10, 13, 0, 360);
      }

      graphics.setColor(0);
      graphics.fillArc(x, y, width, 7, 0, 360);
   }

   private void drawBattleMenu(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Shift binds more loosely than minus, so the x is (screenWidth - image width) / 2, which
      // centres the panel.
      graphics.drawImage(this.frameImage, screenWidth - this.frameImage.getWidth() >> 1, 61, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.frameImage, screenWidth - this.frameImage.getWidth() >> 1, 81, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.frameImage, screenWidth - this.frameImage.getWidth() >> 1, 101, Graphics.TOP | Graphics.LEFT);
      if (characters[1][0] == 1) {
         graphics.drawImage(this.frameImage, screenWidth - this.frameImage.getWidth() >> 1, 121, Graphics.TOP | Graphics.LEFT);
      }

      // The fourth command appears only when member 1 is in the party.
      int count = characters[1][0] == 1 ? this.battleMenuItems.length : this.battleMenuItems.length - 1;

      for(this.rowIndex = 0; this.rowIndex < count; ++this.rowIndex) {
         if (this.rowIndex == this.battleMenuCursor) {
            graphics.drawImage(menuCursorImage, 54, 66 + this.rowIndex * 20, Graphics.TOP | Graphics.LEFT);
         }

         graphics.setColor(0, 0, 0);
         graphics.drawString(this.battleMenuItems[this.rowIndex], screenWidth >> 1, 62 + this.rowIndex * 20, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /** Return the index of the last active map event at the given position and kind, or -1 if none. */
   private byte findEvent(int x, int y, int kind) {
      byte result = -1;

      // Uses rowIndex as its index, so no caller's rowIndex loop survives a call; a later matching
      // event replaces an earlier one.
      for(this.rowIndex = 0; this.rowIndex < eventCount; ++this.rowIndex) {
         if (mapEvents[this.rowIndex] != null && mapEvents[this.rowIndex].x == x && mapEvents[this.rowIndex].y == y && mapEvents[this.rowIndex].kind == kind && mapEvents[this.rowIndex].isActive(this)) {
            result = (byte)this.rowIndex;
         }
      }

      return result;
   }

   private boolean isWalkable(int x, int y) {
      // Cells outside the map block movement; inside, only collision value 1 blocks.
      if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
         return collisionMap[x][y] != 1;
      } else {
         return false;
      }
   }

   /** Draw the hero sprite, then the overlay tiles of the visible cells whose collision value is 2. */
   private void drawMapObjects(Graphics graphics) {
      // Shift binds more loosely than minus, so this is (heroX - firstCellX - 1) * 16. For heroX 9
      // and firstCellX 3 that is 80.
      spriteX = heroX - firstCellX - 1 << 4;
      // Raising the sprite by 17 pixels makes the 36-pixel-tall sprite stand on its cell.
      spriteY = (heroY - firstCellY - 1 << 4) - 17;
      // When the view does not follow, the sprite carries the step offset instead of the map.
      if (scrollMode() == 0) {
         spriteX += offsetX;
      }

      if (scrollMode() == 2) {
         spriteY += offsetY;
      }

      graphics.setClip(spriteX, spriteY, 18, 36);
      facingOffset = (facing - 1) * 18 * 3;
      // Walking cycles frames 0, 1, 0, 2 of the facing's three columns.
      switch(walkMode) {
      case 1:
         graphics.drawImage(this.roleImage, spriteX - facingOffset, spriteY, Graphics.TOP | Graphics.LEFT);
         break;
      case 2:
         switch(animFrame) {
         case 0:
            graphics.drawImage(this.roleImage, spriteX - facingOffset, spriteY, Graphics.TOP | Graphics.LEFT);
            break;
         case 1:
            graphics.drawImage(this.roleImage, spriteX - facingOffset - 18, spriteY, Graphics.TOP | Graphics.LEFT);
            break;
         case 2:
            graphics.drawImage(this.roleImage, spriteX - facingOffset, spriteY, Graphics.TOP | Graphics.LEFT);
            break;
         case 3:
            graphics.drawImage(this.roleImage, spriteX - facingOffset - 36, spriteY, Graphics.TOP | Graphics.LEFT);
         }
      }

      drawX = bgDrawX;
      drawY = bgDrawY;

      for(this.cellY = firstCellY; this.cellY < endCellY; ++this.cellY) {
         for(this.cellX = firstCellX; this.cellX < endCellX; ++this.cellX) {
            if (this.cellX >= 0 && this.cellY >= 0 && this.cellX < mapWidth && this.cellY < mapHeight) {
               // Overlay cells with collision 2 are drawn after the hero so they cover it;
               // paintMap leaves them out.
               if (overlayMap[cellX][cellY] >= 0 && collisionMap[cellX][cellY] == 2) {
                  graphics.setClip(drawX, drawY, 16, 16);
                  tileRow = overlayMap[cellX][cellY] / tilesPerRow;
                  tileCol = overlayMap[cellX][cellY] - tileRow * tilesPerRow;
                  graphics.drawImage(overlayImage, drawX - (tileCol << 4), drawY - (tileRow << 4), Graphics.TOP | Graphics.LEFT);
               }
            }

            drawX += 16;
         }

         drawX = bgDrawX;
         drawY += 16;
      }
   }

   /** Release the loaded map data. */
   public final void unloadLevel() {
      // Drops the map layers, events and enemy sheet; tileImage is kept.
      floorMap = null;
      collisionMap = null;
      overlayMap = null;
      drawX = 0;
      drawY = 0;
      enemyImage = null;
      mapEvents = null;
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
         subState = 0;
      } else {
         // The first call only releases the old map and sets loadStage; the second call, with
         // loadStage 1, does the actual load, so the screen state can change between the two.
         if (loadStage == 0) {
            this.unloadLevel();
            this.level = levelNumber;
            screenState = 2;
            subState = 3;
            loadStage = 1;
         } else {
            if (levelNumber == 15) {
               for(int i = 0; i < entityStats[0].length; ++i) {
                  entityStats[6][i] = entityStats[12][i];
                  System.out.println(entityStats[6][i]);
               }
            }

            // The tileset loads with the first level and stays loaded; tilesPerRow is its width
            // divided by 16.
            if (tileImage == null) {
               try {
                  tileImage = loadImageResource("picmap.png", "/b.d");
               } catch (Exception ex) {
               }

               tilesPerRow = tileImage.getWidth() / 16;
            }

            InputStream stream = null;

            try {
               // Levels below 10 get a leading zero; for example, level 3 reads map03.dat.
               String filename = levelNumber < 10 ? "map0" : "map";
               stream = GameMidlet.instance.getClass().getResourceAsStream(filename + levelNumber + ".dat");
               DataInputStream inputStream = new DataInputStream(stream);
               // Sizes are stored as unsigned bytes, so a read of -56 becomes 200.
               mapWidth = inputStream.readByte();
               if (mapWidth < 0) {
                  mapWidth += 256;
               }

               mapHeight = inputStream.readByte();
               if (mapHeight < 0) {
                  mapHeight += 256;
               }

               // Layers are indexed [x][y], and the file lists cells column by column.
               floorMap = new byte[mapWidth][mapHeight];
               collisionMap = new byte[mapWidth][mapHeight];
               overlayMap = new byte[mapWidth][mapHeight];
               // Run-length decoding: -2 followed by a count repeats the previous cell.
               short repeat = 0;

               for(this.rowIndex = 0; this.rowIndex < mapWidth; ++this.rowIndex) {
                  for(this.colIndex = 0; this.colIndex < mapHeight; ++this.colIndex) {
                     if (repeat > 0) {
                        --repeat;
                     } else {
                        byte firstByte = inputStream.readByte();
                        if (firstByte == -2) {
                           // The count includes the current cell, hence the minus one: a count of
                           // 4 fills this cell and the next three with the previous triple.
                           // Repeats carry over from column to column, because cellTriple keeps the
                           // last triple read.
                           repeat = (short)(inputStream.readShort() - 1);
                        } else {
                           cellTriple[0] = firstByte;
                           cellTriple[1] = inputStream.readByte();
                           cellTriple[2] = inputStream.readByte();
                        }
                     }

                     // Each cell takes the current triple, whether freshly read or repeated.
                     floorMap[this.rowIndex][this.colIndex] = cellTriple[0];
                     collisionMap[this.rowIndex][this.colIndex] = cellTriple[1];
                     overlayMap[this.rowIndex][this.colIndex] = cellTriple[2];
                  }
               }

               battleResult = inputStream.readByte();
               // The rate byte is in units of ten thousandths: 5 becomes 50, a 5% chance per step.
               encounterRate = (short)(inputStream.readByte() * 10);
               this.rowIndex = 0;
               enemyKindCount = 0;

               // Reads five enemy kinds; only values of 3 and up are counted.
               while(this.rowIndex < 5) {
                  enemyKinds[this.rowIndex] = inputStream.readByte();
                  if (enemyKinds[this.rowIndex] >= 3) {
                     ++enemyKindCount;
                  }

                  ++this.rowIndex;
               }

               // Each event record holds a kind byte, then id, x and y as ints, then five lists
               // each led by a count byte (cells, targets, messages, conditions, units), then a
               // primary triple, a flag byte for an optional secondary triple, and a trigger int.
               eventCount = inputStream.readByte();
               mapEvents = new MapEvent[eventCount];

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
                     this.lastAction = inputStream.readInt();
                     byte[] bytes = new byte[this.lastAction];
                     inputStream.readFully(bytes, 0, this.lastAction);
                     // Each message is an int length, that many UTF-8 bytes, and a speaker int.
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
                  if (this.aliveCount == 1) {
                     entity.setSecondary(inputStream.readInt(), inputStream.readInt(), inputStream.readInt());
                  }

                  entity.trigger = inputStream.readInt();
                  // init runs once the record is complete.
                  entity.init(this);
                  mapEvents[this.rowIndex] = entity;
               }

               inputStream.close();
            } catch (Exception ex) {
               // On a read error the stream is closed, and whatever was read before the error
               // stays in place.
               try {
                  stream.close();
               } catch (Exception closeError) {
               }
            }

            // The enemy image is chosen by enemyKinds[0]: values below 5 pick 0.png, 5 and 6 pick 1,
            // 7 picks 2, 8 and 9 pick 3, and 10 to 12 pick 4.
            if (enemyKindCount > 0) {
               if (enemyKinds[0] < 5) {
                  this.rowIndex = 0;
               } else if (enemyKinds[0] < 7) {
                  this.rowIndex = 1;
               } else if (enemyKinds[0] < 8) {
                  this.rowIndex = 2;
               } else if (enemyKinds[0] < 10) {
                  this.rowIndex = 3;
               } else if (enemyKinds[0] < 13) {
                  this.rowIndex = 4;
               }

               enemyImage = loadImageResource(rowIndex + ".png", "/e.d");
            }

            // Chooses battle table 1 or 2 by level.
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
               this.loadBattleMap(1);
               break;
            default:
               break;
            case 8:
            case 10:
               this.loadBattleMap(2);
            }

            // These lines reset the hero's step animation and clear any pending key, since 8888
            // means no key.
            offsetX = offsetY = 0;
            walkMode = 1;
            animFrame = 0;
            keyAction = 8888;
            // The camera starts with the hero one cell past the halfViewColumns and halfViewRows
            // margins, and is then clamped to the map.
            cameraX = heroX - halfViewColumns - 1;
            cameraY = heroY - halfViewRows - 1;
            this.rowIndex = 0;
            // A camera that would start left of the map is clamped to -1, the column drawn just
            // off screen.
            if (cameraX <= -1) {
               cameraX = -1;
               this.rowIndex = 1;
            }

            if (cameraX + viewColumns + 2 > mapWidth - 1) {
               if (this.rowIndex == 1) {
                  // This centres a narrow map. For example, with mapWidth 8 and viewColumns 11,
                  // cameraX becomes -1 - (13 - 8) / 2 = -3.
                  cameraX = cameraX - (viewColumns + 2 - mapWidth) / 2;
               } else {
                  // This pins the camera to the right edge. For example, with mapWidth 20 and
                  // viewColumns 11, cameraX becomes 8.
                  cameraX = mapWidth - viewColumns - 1;
               }
            }

            this.rowIndex = 0;
            // For example, heroY 3 gives cameraY 3 - 6 - 1 = -4, which is clamped to -1.
            if (cameraY <= -1) {
               cameraY = -1;
               this.rowIndex = 1;
            }

            if (cameraY + viewRows + 2 >= mapHeight - 1) {
               if (this.rowIndex == 1) {
                  cameraY = cameraY - (viewRows + 2 - mapHeight) / 2;
               } else {
                  cameraY = mapHeight - viewRows - 1;
               }
            }

            System.gc();
            // Clearing loadStage makes the next call start a fresh two-step load.
            loadStage = 0;
         }
      }
   }

   /** Load table tableId.cb from the /c1.d archive into battleFloorMap and battleOverlayMap. */
   private void loadBattleMap(int tableId) {
      InputStream stream = null;
      battleFloorMap = null;

      try {
         // The archive holds named entries, and the loop skips entries until it reaches
         // tableId.cb.
         String filename = tableId + ".cb";
         stream = GameMidlet.instance.getClass().getResourceAsStream("/c1.d");
         DataInputStream inputStream = new DataInputStream(stream);
         // A 4-byte header is skipped, then come a count byte and entries of name length,
         // ISO-8859-1 name, int size and data.
         inputStream.skipBytes(4);
         byte numFiles = inputStream.readByte();

         for(int i = 0; i < numFiles; ++i) {
            System.gc();
            byte filenameLength = inputStream.readByte();
            byte[] filenameBytes = new byte[filenameLength];
            inputStream.readFully(filenameBytes, 0, filenameLength);
            String currentFilename = new String(filenameBytes, "ISO8859_1");
            int fileSize = inputStream.readInt();
            if (currentFilename.equals(filename)) {
               break;
            }

            inputStream.skipBytes(fileSize);
         }

         battleMapColumns = inputStream.readByte();
         battleMapRows = inputStream.readByte();
         System.gc();
         // The cells use the same run-length format as the map layers.
         battleFloorMap = new byte[battleMapColumns][battleMapRows];
         battleOverlayMap = new byte[battleMapColumns][battleMapRows];
         // Run-length decoding: -2 followed by a count repeats the previous cell.
         short repeat = 0;

         for(this.rowIndex = 0; this.rowIndex < battleMapColumns; ++this.rowIndex) {
            for(this.colIndex = 0; this.colIndex < battleMapRows; ++this.colIndex) {
               if (repeat > 0) {
                  --repeat;
               } else {
                  byte firstByte = inputStream.readByte();
                  if (firstByte == -2) {
                     repeat = (short)(inputStream.readShort() - 1);
                  } else {
                     cellTriple[0] = firstByte;
                     cellTriple[1] = inputStream.readByte();
                     cellTriple[2] = inputStream.readByte();
                  }
               }

               // The middle byte of each triple is not kept, since battle cells need no collision.
               battleFloorMap[this.rowIndex][this.colIndex] = cellTriple[0];
               battleOverlayMap[this.rowIndex][this.colIndex] = cellTriple[2];
            }
         }

         inputStream.close();
      } catch (Exception ex) {
         try {
            stream.close();
         } catch (Exception closeError) {
         }
      }

      System.gc();
   }

   /** Append text to the message box and scroll from the beginning. */
   public final void appendMessage(String text, int speaker) {
      // Appending lets several messages from one frame show in sequence; the last speaker passed
      // wins.
      messageText = messageText + text;
      messageSpeaker = speaker;
      messageShown = true;
      // Restarts the scroll at the top of the combined text.
      messageScroll = 0;
   }

   /** Scroll the message with the key held in keyAction. */
   private void scrollMessage() {
      // 5, down and the left soft key show the next two lines, and up goes back two.
      switch(keyAction) {
      case -6:
      case -2:
      case KEY_NUM5:
         ++messageScroll;
         break;
      case -1:
         if (messageScroll > 0) {
            --messageScroll;
         }
      }

      keyAction = 8888;
   }

   /** Draw the message box with the speaker's portrait and the text shown so far. */
   private void drawMessageBox(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawBox(graphics, 4, 155, 167, 47, 5327165, true);
      drawBox(graphics, 7, 158, 161, 41, 10053324, true);
      // Speakers 0 to 11 show a 30-pixel portrait slice and narrow the text to 7 characters; other
      // speakers get 9.
      if (messageSpeaker >= 0 && messageSpeaker <= 11) {
         graphics.setClip(15, 164, 30, 30);
         graphics.drawImage(this.portraitImage, 15 - messageSpeaker * 30, 164, Graphics.TOP | Graphics.LEFT);
         this.messageLineLength = 7;
      } else {
         this.messageLineLength = 9;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      int lineCount = 0;
      int charCount = 0;

      int visibleChars;
      // This stops after 2 * messageScroll lines, where a line ends at messageLineLength characters
      // or a newline. The text is drawn from that point on, two lines at a time.
      for(visibleChars = 0; visibleChars < messageText.length() && lineCount / 2 < messageScroll; ++visibleChars) {
         ++charCount;
         if (charCount >= this.messageLineLength || messageText.charAt(visibleChars) == '\n') {
            ++lineCount;
            charCount = 0;
         }
      }

      if (visibleChars < messageText.length()) {
         // A speaker above 11 shows no portrait, but the text is still indented to x 50.
         if (messageSpeaker >= 0) {
            this.drawWrappedText(graphics, messageText, 50, 163, visibleChars, 2, this.messageLineLength);
         } else {
            this.drawWrappedText(graphics, messageText, 17, 163, visibleChars, 2, this.messageLineLength);
         }
      } else {
         // Once the whole text has been scrolled past, the message closes and messageShown is
         // cleared.
         messageScroll = 0;
         messageText = "";
         messageShown = false;
      }

   }

   /** Select the default system font. */
   private static void setDefaultFont(Graphics graphics) {
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
   }

	/**
	 * 绘制文本
	 * 
	 * @param graphics
	 * @param text
	 * @param lineCount
	 * @param lineLength
	 */
	private static void drawWrappedText(Graphics graphics, String text, int x,
			int y, int startIndex, int lineCount, int lineLength) {
		int linesDrawn = 0;
		int position = startIndex;
		int lineChars = 0;
		String line = "";

		// Draws from startIndex until lineCount lines are out or the text ends, 18 pixels apart.
		while (position < text.length() && linesDrawn < lineCount) {
			if (text.charAt(position) != '\n' && text.charAt(position) != '&') {
				line += text.charAt(position);
			}
			// The last character flushes whatever line is pending.
			if (++lineChars >= lineLength || text.charAt(position) == '\n'
					|| position >= text.length() - 1) {
				graphics.drawString(line, x, y + linesDrawn * 18, 0);
				++linesDrawn;
				lineChars = 0;
				line = "";
			}
			// '&' restarts the character count of the current line
			if (text.charAt(position) == '&') {
				lineChars = 0;
			}
			++position;
		}
	}

	private boolean saveProgress() {
		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(byteStream);
			// The field order must match loadProgress: level, heroX and heroY as bytes; per
			// character 32 shorts and an int; every stock plus the value of rows above 45; then
			// 200 flag bytes, 595 bytes in all.
			outputStream.writeByte(level);
			outputStream.writeByte(heroX);
			outputStream.writeByte(heroY);
			for (rowIndex = 0; rowIndex < characters.length; ++rowIndex) {
				for (colIndex = 0; colIndex < characters[0].length; ++colIndex)
					outputStream.writeShort(characters[rowIndex][colIndex]);
				outputStream.writeInt(experience[rowIndex]);
			}
			for (rowIndex = 0; rowIndex < countTable.length; ++rowIndex) {
				outputStream.writeShort(countTable[rowIndex][0]);
				if (rowIndex > 45)
					outputStream.writeShort(countTable[rowIndex][1]);
			}
			for (rowIndex = 0; rowIndex < flags.length; ++rowIndex) {
				outputStream.writeByte(flags[rowIndex]);
			}
			byte[] data = byteStream.toByteArray();
			outputStream.close();
			byteStream.close();

			// A single record store, created if missing.
			recordStore = RecordStore.openRecordStore("sunx_zsf", true);
			// The first save adds record 1, and later saves overwrite it.
			if (recordStore.getNumRecords() <= 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
			System.gc();
			return true;
		} catch (Exception e) {
			try {
				// Closing can itself fail, for example when opening failed.
				recordStore.closeRecordStore();
			} catch (Exception closeError) {
			}
			return false;
		}
	}

	/**
	 * Returns 0 when no save record exists or a step throws. Returns 1 after a load.
	 */
	private byte loadProgress() {
		try {
			// Opening with create set means a missing store simply has no records, and the method
			// returns 0.
			RecordStore recordStore = RecordStore.openRecordStore("sunx_zsf", true);
			if (recordStore.getNumRecords() > 0) {
				byte[] data = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream inputStream = new DataInputStream(byteStream);
				// Reads the fields in saveProgress's order.
				level = inputStream.readByte();
				heroX = inputStream.readByte();
				heroY = inputStream.readByte();

				for (rowIndex = 0; rowIndex < characters.length; ++rowIndex) {
					for (colIndex = 0; colIndex < characters[0].length; ++colIndex)
						characters[rowIndex][colIndex] = inputStream
								.readShort();
					experience[rowIndex] = inputStream.readInt();
				}
				// Only rows above 45 restore column 1; the others keep the values from initTables.
				for (rowIndex = 0; rowIndex < countTable.length; ++rowIndex) {
					countTable[rowIndex][0] = inputStream.readShort();
					if (rowIndex > 45)
						countTable[rowIndex][1] = inputStream.readShort();
				}
				for (rowIndex = 0; rowIndex < flags.length; ++rowIndex) {
					flags[rowIndex] = inputStream.readByte();
				}
				inputStream.close();
				byteStream.close();
				System.gc();

				// The load stage is not saved, so it restarts at zero before the level is
				// rebuilt.
				loadStage = 0;
				loadLevel(level);
			} else {
				recordStore.closeRecordStore();
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
		return 1;
	}

	/**
	 * 加载图形资源帮助函数
	 * 
	 * @param imageName
	 * @param filePath
	 * @return
	 */
	private static Image loadImageResource(String imageName, String filePath) {
		Image image = null;
		byte[] binaryData = null;
		DataInputStream inputStream = null;

		try {
			// Archives share the format read by loadBattleMap: a skipped 4-byte header, a count
			// byte, then name, size and data per entry.
			inputStream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(filePath));
			inputStream.skipBytes(4);

			// 读取图片数量
			byte imageCount = inputStream.readByte();
			
			// 查找指定图片
			for (int i = 0; i < imageCount; i++) {
				// 读取文件名称
				byte fileNameLength = inputStream.readByte();
				binaryData = new byte[fileNameLength];
				inputStream.readFully(binaryData, 0, fileNameLength);
				String currentFileName = new String(binaryData, "ISO8859_1");

				// 图片数据长度
				int imageDataLength = inputStream.readInt();

				if (currentFileName.equals(imageName)) {
					// 找到目标图片
					binaryData = new byte[imageDataLength];
					inputStream.readFully(binaryData, 0, imageDataLength);
					image = Image.createImage(binaryData, 0, binaryData.length);
					inputStream.close();
					return image;
				} else {
					inputStream.skipBytes(imageDataLength);
				}
			}
		} catch (Exception ex) {
			System.out.println(imageName);
		}
		// Reached when the name is not found or a read fails; the method then returns null.
		try {
			inputStream.close();
		} catch (Exception ex) {
		}

		return null;
	}

	public final void keyPressed(int keyCode) {
		// map the number keys 2/4/6/8 to the directional key codes
		switch (keyCode) {
		case '6':
			keyCode = -4;
			break;
		case '8':
			keyCode = -2;
			break;
		case '4':
			keyCode = -3;
			break;
		case '2':
			keyCode = -1;
			break;
		}

		// Holds only the latest key, so a second press before a frame reads it replaces the first.
		keyAction = keyCode;
		// The centre key is reported as KEY_NUM5, the code of '5'.
		if (keyCode == -5) {
			keyAction = KEY_NUM5;
		}
	}

	public final void keyReleased(int keyCode) {
		// map the number keys 2/4/6/8 to the directional key codes
		switch (keyCode) {
		case '6':
			keyCode = -4;
			break;
		case '8':
			keyCode = -2;
			break;
		case '4':
			keyCode = -3;
			break;
		case '2':
			keyCode = -1;
			break;
		default:

		}

		// On the walking screen, releasing a direction clears it so the hero stops after the
		// current step; elsewhere a release changes nothing.
		if (screenState == 2) {
			if (subState == 0 && !messageShown) {
				switch (keyCode) {
				case -1:
				case -2:
				case -3:
				case -4:
					keyAction = 8888;
				}
			}
		}
	}

}
