import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that holds the game's state, images, text and data tables in one
 * object. It implements Runnable so it can serve as a thread's body. The static fields are shared
 * by every instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int gameState;
    public static int tickCount;
    public static boolean running;
    public int rowIndex;
    public int aliveCount;
    public int stepCount;
    public int activeSide;
    public int lastAction;
    public Image tileImage;
    public Image heroImage;
    public Image enemyImage;
    public Image faceImage;
    public Image menuImage;
    public Image dialogImage;
    public Image iconImage;
    public Image itemImage;
    public Image effectImage;
    public Image numberImage;
    public Image arrowImage;
    public Image titleImage;
    public Image logoImage;
    public Image frameImage;
    public int screenState = 0;
    public int actionDelay = 0;
    public boolean busy = false;
    public boolean battleEnded = false;
    public int keyAction = 0;
    /**
     * The '&' characters sit inside words and numbers in these texts, so keep them exactly as they
     * are when editing. Headings and lines are separated by '\n'.
     */
    public String introText = "游戏简介\n在摩登原始时代，在盐湖小镇住着威利一家，家里有威利、威利夫人和他们的女儿丽尔，当然也有他们的宠物小怪兽波波，他们过着快乐的生活，但一些奇怪的事情发生了...\n" + "规则介绍\n" + "本作中加入了具有附加属性的装备和任务物品，和各具特色的攻击特技，大大增加了游戏可玩性\n" + "操作说明\n" + "左软键 系统菜单\n" + "右软键 游戏菜单\n" + "数字键5 确定\n" + "数字键2  上\n" + "数字键8  下\n" + "数字键4  左\n" + "数字键6  右\n" + "主角说明\n" + ":游戏初&始人物\n" + "威利:原始人、父亲\n" + "威利夫人:原始人、母亲";
    public String creditsText = "示例游戏公司发行\n" + "客服电话：\n010-5555&0100\n" + "客服邮箱：\n" + "service@&studio.example";
    public String storyText = "剧情介绍：\n在摩登原始时代，在盐湖小镇住着威利一家，家里有威利、威利夫人和他们的女儿丽尔，当然也有他们的宠物小怪兽波波，他们过着快乐的生活。但一些奇怪的事情发生了&...";
    public int level;
    public byte mapColumns = 0;
    public byte dayPhase = 0;
    public byte[][] mapData;
    public byte[][] collisionData;
    public short mapWidth = 0;
    public short mapHeight = 0;
    public byte[][] floorMap = null;
    public byte[][] monsterData = null;
    public byte[][] rewardTable = null;
    public byte[] directions = new byte[5];
    public byte counterTotal;
    public short moveCounter = 0;
    public byte battleResult;
    public int tilesPerRow;
    public MapEvent[] entities = null;
    public byte activeWidget = -1;
    public byte eventCount = 0;
    /**
     * Each of the 25 rows holds either nothing or two bytes. Rows 0 to 2 are empty, so reading [0]
     * or [1] from them throws ArrayIndexOutOfBoundsException. Code that indexes this table must
     * skip those rows. entityStats likewise fills only rows 3 to 24.
     */
    public byte[][] frameTable = new byte[][]{new byte[0], new byte[0], new byte[0], new byte[]{19, 7}, new byte[]{33, 7}, new byte[]{39, 16}, new byte[]{32, 11}, new byte[]{24, 7}, new byte[]{34, 7}, new byte[]{35, 7}, new byte[]{24, 7}, new byte[]{35, 7}, new byte[]{32, 6}, new byte[]{28, 6}, new byte[]{32, 11}, new byte[]{32, 11}, new byte[]{51, 9}, new byte[]{28, 6}, new byte[]{28, 6}, new byte[]{24, 6}, new byte[]{24, 6}, new byte[]{29, 8}, new byte[]{23, 8}, new byte[]{33, 8}, new byte[]{70, 7}};
    public int[][] itemStats;
    public int[][] attackTable;
    public byte[][] itemFlags;
    public int[][] enemyStats;
    public int[][] enemyDrops;
    public short cursorX;
    public short cursorY;
    public byte offsetX;
    public byte offsetY;
    public byte confirmFlag;
    public byte facing;
    public byte animFrame;
    public int[] expTable;
    public byte[] flags;
    public short[][] characters;
    public int[] cooldowns;
    public String[] characterNames;
    public String[][] skillNames;
    public short[][] countTable;
    public String[][] itemNames;
    public short[][] entityStats;
    public long lastFrameTime;
    public long frameDelay;
    public boolean fastMode;
    public int saveSlot;
    public long playTime;
    public byte menuSelection;
    public String[] mainMenuItems;
    public int mainMenuSelection;
    public byte dropRate;
    public byte encounterRate;
    public String[] questNames;
    public byte moveIndex;
    public byte eventState;
    public byte battleState;
    public boolean isBattle;
    public byte menuCursor;
    public String[] pauseMenuItems;
    public int deltaX;
    public int battleTurn;
    public short cellX;
    public short cellY;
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
    public short attackerIndex;
    public short bonusB;
    public byte equipSlot;
    public byte equipMode;
    public byte encounterRate2;
    public byte cursorOffset;
    public String[] bodyPartNames;
    public int selectedIndex;
    public byte bossPhase;
    public byte cursorPos;
    public byte mapLayer;
    public byte partState;
    public byte[] dialogBuffer;
    public byte[][] eventScript;
    public byte eventIndex;
    public byte eventStep;
    public short[][] battleCards;
    public short[][] exitTable;
    public byte battleResult2;
    public byte fadeDir;
    public byte battleState2;
    public byte battleResult3;
    public byte actionStep;
    public short damageValue;
    public byte targetHero;
    public byte actionPhase;
    /**
     * One static generator is shared by all instances, so every random draw in the game advances
     * the same sequence.
     */
    public static Random random = new Random();
    public int messageX;
    public int messageY;
    public byte messageState;
    public String[] messageLines;
    public int scrollOffset;
    public int lineCount;
    public int pageIndex;
    public short messageTimer;
    public byte[] messageFlags;
    public String messageText;
    public int infoX;
    public int infoY;
    public int infoTimer;

    /**
     * Fills tables that must already be allocated with at least these sizes. characterNames needs
     * 3 entries and skillNames needs 3 rows of 6. itemNames needs 46 rows of 2, and countTable
     * needs 28 rows with a column 1. entityStats needs 25 rows of 11 and expTable needs 50
     * entries. A shorter array throws ArrayIndexOutOfBoundsException partway through, leaving the
     * earlier tables filled and the later ones not. This method also overwrites rowIndex and
     * activeSide as loop scratch.
     */
    private void initTables() {
        // Each character owns one row of skillNames. Columns 0, 2 and 4 hold the three tier names,
        // and columns 1, 3 and 5 hold the matching descriptions.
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
        // For each item, itemNames[i][0] is the name, itemNames[i][1] is the shown description,
        // and countTable[i][1] is the amount. The amount matches the number written in the
        // description, for example 40 for item 1. Change both together or the text will disagree
        // with the effect.
        this.itemNames[0][0] = "恐龙肉";
        this.itemNames[0][1] = "体力+10";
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
        // Index 5 is skipped and numbering resumes at 6. Item indices are fixed positions, so
        // moving an entry changes which item every other table refers to.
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
        // Rows 12 to 27 follow the same pattern as above, with the value in countTable[i][1] equal
        // to the number at the end of the description.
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
        // Items from 35 onward set a name and description but never a countTable value. Several of
        // them have an empty description string, so text drawing must accept "".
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
        this.itemNames[45][0] = "卸载装备";
        this.itemNames[45][1] = "";
        // Each row from 3 to 24 sets the same eleven columns, one value per column. The order of
        // the assignments inside a row has no effect, only the final value in each cell counts.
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
        // Row 24 differs from the others: column 0 is 9999, column 4 is 1000, and columns 5 to 8
        // are all 0.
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
        // expTable[0] is the first threshold, and each later entry is the previous one plus a
        // growing increment.
        this.expTable[0] = 16;
        // activeSide is reused as the running increment. It starts equal to the first threshold,
        // so the first step grows from 16.
        this.activeSide = this.expTable[0];
        // The local alias always refers to this same object, so rowIndex and the loop counter i
        // stay in step.
        GameCanvas canvas = this;
        int i = 1;
        // Each level's threshold adds an increment that grows by a fifth every step
        while (true) {
            canvas.rowIndex = i;
            // Exits once entries 1 through 49 have been written, leaving rowIndex at 50 and
            // activeSide holding the last increment.
            if (this.rowIndex >= 50) {
                return;
            }
            // Integer division truncates, so the growth is slightly under a fifth. Starting from
            // 16: 16 + 32/10 = 19, then 19 + 38/10 = 22, then 22 + 44/10 = 26. Even at 49 steps
            // the totals stay far inside int range.
            this.activeSide += ((this.activeSide * 2) / 10);
            // Each threshold is cumulative. With the increments above, entry 1 is 16 + 19 = 35,
            // entry 2 is 35 + 22 = 57 and entry 3 is 57 + 26 = 83.
            this.expTable[this.rowIndex] = this.expTable[this.rowIndex - 1] + this.activeSide;
            canvas = this;
            i = canvas.rowIndex + 1;
        }
    }
}
