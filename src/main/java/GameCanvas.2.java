import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主游戏画布类
// 负责游戏的主要循环和渲染
// 继承自FullCanvas使用整个屏幕，实现Runnable接口支持多线程
public final class GameCanvas extends FullCanvas
        implements Runnable
{

    public static int screenWidth;
    public static int screenHeight;
    public static int tileColumns;
    public static int tileRows;
    public static int halfColumns;
    public static int halfRows;
    public static boolean running;
    public int loopIndex;
    public int tempIndex;
    public Image bufferImage;
    public Image tilesImage;
    public Image spritesImage;
    public int gameState = 0;
    public int subState = 0;
    public boolean eventActive = false;
    public boolean messageShowing = false;
    // 8888 表示没有待处理的按键
    public int pendingKey = 0;
    public short scrollX = 0;
    public short scrollY = 0;
    public MapEvent[] events = null;
    public byte eventIndex = -1;
    public int[][] hitBoxes;
    public int[][] bodyBoxes;
    public byte[][] frameSizes;
    public int[][] heroHitBoxes;
    public int[][] heroBodyBoxes;
    public short heroCol;
    public short heroRow;
    public byte heroStepX;
    public byte heroStepY;
    public byte heroDirection;
    public byte heroFrame;
    public byte heroAnimTick;
    public int[] counters;
    public byte[] storyFlags;
    public short[][] characterStats;
    public int[] characterExp;
    public String[] characterNames;
    public String[][] characterSkills;
    public short[][] inventory;
    public String[][] itemTexts;
    public short[][] enemyStats;
    public long lastFrameTime;
    public long sleepTime;
    public boolean fixedDelay;
    public int savedKey;
    public byte mainMenuIndex;
    public String[] mainMenuItems;
    public int menuScroll;
    public byte locationIndex;
    public String[] locationNames;
    public byte mapSelection;
    public byte mapScroll;
    public byte chapter;
    public boolean menuOpen;
    public byte pauseMenuIndex;
    public String[] pauseMenuItems;
    public int textScroll;
    public int textLines;
    public short cursorX;
    public short cursorY;
    public short targetX;
    public short targetY;
    public byte equipCharacter;
    public byte equipSlot;
    public byte equipItem;
    public byte equipCursor;
    public String[] equipSlotNames;
    public byte battleTurn;
    public byte battleActor;
    public byte battleTarget;
    public byte battleAction;
    public byte[] battlerStates;
    public byte[][] heroBattleFrames;
    public byte battleRound;
    public byte battlePhase;
    public short[][] enemyBattleStats;
    public short[][] battlePositions;
    public byte commandIndex;
    public byte skillIndex;
    public byte itemIndex;
    public byte selectedTarget;
    public byte battleResult;
    public int battleTimer;
    public byte commandCursor;
    public String[] battleCommands;
    public short rewardExp;
    public byte[] levelUps;
    public String battleMessage;
    public int messageDelay;

    /**
     * Each of the three characters has 32 short slots. This must run only after the constructor
     * has allocated characterStats, characterExp, inventory and storyFlags, or these writes throw
     * NullPointerException.
     */
    private void initGameData()
    {
        characterStats[0][0] = 1;
        characterStats[0][1] = 1;
        characterStats[0][2] = 30;
        characterStats[0][3] = 4;
        characterStats[0][4] = 30;
        characterStats[0][5] = 4;
        characterStats[0][6] = 8;
        characterStats[0][7] = 7;
        characterStats[0][8] = 5;
        characterStats[0][9] = 4;
        characterStats[0][10] = 3;
        characterStats[0][11] = 2;
        characterStats[0][12] = 3;
        characterStats[0][13] = 2;
        characterStats[0][14] = 1;
        characterStats[0][15] = 1;
        characterStats[0][16] = 0;
        characterStats[0][17] = 0;
        characterStats[0][18] = 0;
        characterStats[0][19] = 0;
        characterStats[0][20] = 0;
        characterStats[0][21] = 0;
        characterStats[0][22] = 0;
        characterStats[0][23] = 0;
        characterStats[0][24] = 0;
        characterStats[0][25] = 0;
        characterStats[0][26] = 6;
        characterStats[0][27] = 10;
        characterStats[0][28] = 18;
        characterStats[0][29] = 25;
        characterStats[0][30] = 40;
        characterStats[0][31] = 60;
        characterStats[1][0] = 0;
        characterStats[1][1] = 1;
        characterStats[1][2] = 20;
        characterStats[1][3] = 6;
        characterStats[1][4] = 20;
        characterStats[1][5] = 6;
        characterStats[1][6] = 8;
        characterStats[1][7] = 7;
        characterStats[1][8] = 5;
        characterStats[1][9] = 4;
        characterStats[1][10] = 2;
        characterStats[1][11] = 3;
        characterStats[1][12] = 1;
        characterStats[1][13] = 2;
        characterStats[1][14] = 2;
        characterStats[1][15] = 2;
        characterStats[1][16] = 0;
        characterStats[1][17] = 0;
        characterStats[1][18] = 0;
        characterStats[1][19] = 0;
        characterStats[1][20] = 0;
        characterStats[1][21] = 0;
        characterStats[1][22] = 0;
        characterStats[1][23] = 0;
        characterStats[1][24] = 0;
        characterStats[1][25] = 0;
        characterStats[1][26] = 4;
        characterStats[1][27] = 8;
        characterStats[1][28] = 10;
        characterStats[1][29] = 15;
        characterStats[1][30] = 18;
        characterStats[1][31] = 22;
        characterStats[2][0] = 0;
        characterStats[2][1] = 1;
        characterStats[2][2] = 25;
        characterStats[2][3] = 5;
        characterStats[2][4] = 25;
        characterStats[2][5] = 5;
        characterStats[2][6] = 8;
        characterStats[2][7] = 7;
        characterStats[2][8] = 5;
        characterStats[2][9] = 4;
        characterStats[2][10] = 2;
        characterStats[2][11] = 2;
        characterStats[2][12] = 2;
        characterStats[2][13] = 2;
        characterStats[2][14] = 2;
        characterStats[2][15] = 2;
        characterStats[2][16] = 0;
        characterStats[2][17] = 0;
        characterStats[2][18] = 0;
        characterStats[2][19] = 0;
        characterStats[2][20] = 0;
        characterStats[2][21] = 0;
        characterStats[2][22] = 0;
        characterStats[2][23] = 0;
        characterStats[2][24] = 0;
        characterStats[2][25] = 0;
        characterStats[2][26] = 5;
        characterStats[2][27] = 9;
        characterStats[2][28] = 16;
        characterStats[2][29] = 30;
        characterStats[2][30] = 50;
        characterStats[2][31] = 75;
        characterExp[0] = 0;
        characterExp[1] = 0;
        characterExp[2] = 0;
        // Column 0 of every row is cleared. Column 1 is set to 1 only for rows 46 to 69, and rows
        // 0 to 45 keep whatever column 1 already held.
        for(loopIndex = 0; loopIndex < inventory.length; loopIndex++)
        {
            inventory[loopIndex][0] = 0;
            if(loopIndex > 45)
            {
                inventory[loopIndex][0] = 0;
                inventory[loopIndex][1] = 1;
            }
        }

        // Set after the loop, which would otherwise have cleared it.
        inventory[45][0] = 1;
        // '\310' is octal for 200, the length of storyFlags.
        for(loopIndex = 0; loopIndex < '\310'; loopIndex++)
            storyFlags[loopIndex] = 0;

        // These starting counts are written after the clearing loop so that it does not zero them.
        inventory[0][0] = 10;
        inventory[3][0] = 10;
        inventory[12][0] = 1;
        inventory[13][0] = 1;
        inventory[16][0] = 1;
        inventory[19][0] = 2;
        inventory[24][0] = 3;
    }

    public GameCanvas()
    {
        // Each non-empty entry is a run of six-int groups: 6, 12 or 36 ints give one, two or six
        // groups. Empty entries hold no group, and entry 5 is six zeros. This table and bodyBoxes
        // both hold 25 entries.
        hitBoxes = new int[][] {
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
        // Same six-int grouping as hitBoxes. The 12-int entries hold two groups and the 24-int
        // entry holds four.
        bodyBoxes = new int[][] {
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
        // Four pairs, the last one {0, 0}.
        frameSizes = new byte[][] {
            new byte[] {
                27, 6
            }, new byte[] {
                26, 7
            }, new byte[] {
                29, 6
            }, new byte[2]
        };
        // Ten six-int entries. heroBodyBoxes below has nine entries, and only its first three are
        // non-empty.
        heroHitBoxes = new int[][] {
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
        heroBodyBoxes = new int[][] {
            new int[] {
                4, -31, 4, -31, 17, 22
            }, new int[] {
                -57, -31, 0, -31, 23, 28
            }, new int[] {
                -126, -31, 0, -31, 36, 27
            }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]
        };
        heroCol = 0;
        heroRow = 0;
        heroStepX = 0;
        heroStepY = 0;
        heroDirection = 1;
        heroFrame = 4;
        heroAnimTick = 0;
        counters = new int[50];
        storyFlags = new byte[200];
        characterStats = new short[3][32];
        characterExp = new int[3];
        characterNames = new String[3];
        characterSkills = new String[3][6];
        inventory = new short[70][2];
        itemTexts = new String[46][2];
        enemyStats = new short[26][11];
        sleepTime = 0L;
        fixedDelay = false;
        mainMenuIndex = 0;
        mainMenuItems = new String[] {
            "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"
        };
        menuScroll = 0;
        locationIndex = 0;
        locationNames = new String[] {
            "\u5a01\u5229\u7684\u5bb6", "\u76d0\u6e56\u5c0f\u9547", "\u68ee\u6797\u8fb9", "\u68ee\u6797\u4e2d", "\u6cbc\u6cfd", "\u5c0f\u77f3\u57ce", "\u6cc9\u8fb9\u6797\u5730", "\u6cc9\u8fb9\u5c71\u5730\u6d1e", "\u91ce\u59161", 
            "\u4eac\u57ce", "\u91ce\u59162", "\u68ee\u6797\u4e2d", "\u68ee\u6797\u8fb9", "\u76d0\u6e56\u5c0f\u9547", "\u5a01\u5229\u7684\u5bb6"
        };
        mapSelection = 0;
        mapScroll = 0;
        chapter = 1;
        menuOpen = false;
        pauseMenuIndex = 0;
        pauseMenuItems = new String[] {
            "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"
        };
        textScroll = 0;
        textLines = 0;
        cursorX = 0;
        cursorY = 0;
        targetX = 0;
        targetY = 0;
        equipCharacter = 0;
        equipSlot = 0;
        equipItem = 0;
        equipCursor = 0;
        equipSlotNames = new String[] {
            "\u8eab", "\u624b", "\u8db3"
        };
        battleTurn = 0;
        battleActor = 0;
        battleTarget = 0;
        battleAction = 0;
        battlerStates = new byte[6];
        heroBattleFrames = new byte[3][2];
        battleRound = 0;
        battlePhase = 0;
        enemyBattleStats = new short[3][6];
        // Six x,y pairs, one per slot of battlerStates. The first three sit at x 121 to 141 and
        // the last three at x 15 to 30 on the 176-pixel-wide screen.
        battlePositions = new short[][] {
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
        commandIndex = 0;
        skillIndex = 0;
        itemIndex = 0;
        selectedTarget = -1;
        battleResult = 0;
        battleTimer = 0;
        commandCursor = 0;
        battleCommands = new String[] {
            "\u653b\u51fb", "\u7269\u54c1", "\u6b66\u529f", "\u91cd\u7f6e"
        };
        rewardExp = 0;
        levelUps = new byte[3];
        battleMessage = "";
        messageDelay = 7;
        running = true;
        // This is the no-key value that renderScreen compares against.
        pendingKey = 8888;
        scrollX = 0;
        scrollY = 0;
        // These override the hero values assigned earlier in this constructor. Column 3, row 3 and
        // frame 1 are what take effect.
        heroCol = 3;
        heroRow = 3;
        heroStepX = 0;
        heroStepY = 0;
        heroDirection = 1;
        heroFrame = 1;
        heroAnimTick = 0;
        screenHeight = 208;
        screenWidth = 176;
        // At 176 by 208 pixels this gives 13 rows and 11 columns of 16-pixel tiles. halfColumns 5
        // and halfRows 6 below equal 11 / 2 and 13 / 2 in integer division.
        tileRows = screenHeight / 16;
        tileColumns = screenWidth / 16;
        halfColumns = 5;
        halfRows = 6;
        // The thread is started last because run() reads the arrays and values set above.
        new Thread(this).start();
    }

    public final void paint(Graphics g)
    {
        renderScreen(g);
    }

    public final void run()
    {
        // initialize() runs on the game thread. gameState and subState are then set to 0, so the
        // first frames take case 0 in renderScreen.
        initialize();

        gameState = 0;
        subState = 0;
        while(running) 
            try
            {
                repaintCanvas();
                // 每帧约139毫秒
                sleepTime = 139L - (System.currentTimeMillis() - lastFrameTime);
                // lastFrameTime starts at 0, so on the first frame this difference is hugely
                // negative and drops to 20 ms here. Any frame that took 139 ms or more also sleeps
                // 20 ms. Example: a frame that took 40 ms sleeps 139 - 40 = 99 ms.
                if(sleepTime <= 0L)
                    sleepTime = 20L;
                // When fixedDelay is set, the measured value is ignored and every frame sleeps 80
                // ms.
                Thread.sleep(fixedDelay ? 80L : sleepTime);
                // This is stamped after the sleep, so the next subtraction measures only that
                // frame's repaint and work, not the sleep.
                lastFrameTime = System.currentTimeMillis();
            }
            catch(Exception exception)
            {
                // An exception in one frame is printed and the loop goes on. Only clearing running
                // ends the loop.
                exception.printStackTrace();
            }
        // Reached only after running goes false. The shutdown call is skipped when
        // GameMidlet.instance is null.
        if(GameMidlet.instance != null)
            GameMidlet.instance.destroyApp(true);
    }

    public final void hideNotify()
    {
    }

    private void repaintCanvas()
    {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the frame is fully drawn
        // before the next sleep time is worked out.
        serviceRepaints();
    }

    private void renderScreen(Graphics g)
    {
        setDefaultFont(g);
        if(messageShowing)
        {
            // 显示消息框时暂存按键
            savedKey = pendingKey;
            // The state screen drawn below sees no key while a message box is up. The key is
            // handed back only to the message box code after it.
            pendingKey = 8888;
        }
        // gameState values other than 0 to 3 draw no state screen, only the event and message
        // layers.
        switch(gameState)
        {
        case 0: // '\0'
            drawLoading(g);
            break;

        case 1: // '\001'
            drawTitleMenu(g);
            break;

        case 2: // '\002'
            drawState(g);
            break;

        case 3: // '\003'
            renderState(g);
            break;
        }
        // Drawn after the state screen and before the message box, so the message box lands on
        // top. Whenever eventActive is true, events must be non-null and eventIndex must be a
        // valid index into it.
        if(eventActive)
            events[eventIndex].draw(this, g);
        if(messageShowing)
        {
            if(savedKey != 8888)
                pendingKey = savedKey;
            updateTimer();
            drawMessageBox(g);
            // Cleared after each use so the same key is not handed back on a later frame.
            savedKey = 8888;
        }
    }
}
