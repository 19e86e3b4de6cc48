import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主界面 负责游戏绘图 控制游戏逻辑
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * 游戏窗口区域
	 */
	public static int SCREENW, SCREENH;

	public static int mapX, mapY;

	public static int gameData;

	public static int frameCount;

	/**
	 * 游戏退出控制量
	 */
	public static boolean exit;

	/**
	 * 列表绘制时的行索引
	 */
	public int rowIndex;

	public int cgw, cgh;

	public int dx, dy;

	public Image imgMap;
	public Image imgTile;
	public Image img5;
	public Image imgRole;
	public Image imgNpc;
	public Image imgLogo;
	public Image imgTitle;
	public Image imgTitle2;
	public Image imgTitle3;
	public Image imgHead;
	public Image imgSword;
	public Image imgBlood;
	public Image imgM2;
	public Image imgM3;

	/**
	 * 游戏状态 0 加载 1 游戏标题
	 */
	public int screenState = 0;

	/**
	 * 当前状态下的子状态 加载时为加载阶段计数
	 */
	public int loadTimer = 0;

	public boolean isBattle = false;

	public boolean battleEnd = false;

	/**
	 * 用来保存按下的键 8888 表示无按键
	 */
	public int touchKey = 0;

	/**
	 * 当前关卡
	 */
	public int currentLevel;

	/**
	 * 角色坐标
	 */
	public short m1x, m1y;

	public byte mx, my;

	public byte motion;

	public byte targetMap;

	/**
	 * 队员数据 0:是否存在 2:体力 3:精力 4:最大体力 5:最大精力
	 */
	public short[][] beauty;

	/**
	 * logo 显示开始时间
	 */
	public long startTime;

	/**
	 * 标题菜单选中项
	 */
	public byte moveIndex;

	public String[] titleMenuStr;

	/**
	 * 文本当前页
	 */
	public int pageIndex;

	/**
	 * 状态菜单的页面
	 */
	public byte loadTimer2;

	/**
	 * 切换关卡动画的帧数
	 */
	public byte enemyCode;

	public String[] levelNames;

	/**
	 * "保存成功" 提示显示计数
	 */
	public byte moveTimer;

	/**
	 * "没有进度" 提示显示计数
	 */
	public byte eventState;

	/**
	 * 为 0 时显示 "没有进度" 提示
	 */
	public byte progressFlag;

	public boolean saveSuccess;

	/**
	 * 存档菜单选中项
	 */
	public byte mall;

	public String[] rpgStr;

	public int targetX, targetY;

	public short offsetX, offsetY;

	public short viewX, viewY;

	public short mapW, mapH;

	public short m1w, m1h;

	/**
	 * 队伍状态页面选中的队员
	 */
	public short partyIndex;

	/**
	以下是加载图片
	 */
	private void drawLoadStatus(Graphics g) {
		// The stage counter is incremented before the case runs, so stage 2 can set it back to 0
		// and have that stick. A failed image load is swallowed and the next stage still runs.
		switch (loadTimer++) {
		case 0:
			try {
				
				g.setClip(0, 0, SCREENW, SCREENH);
				g.setColor(0xffffff);
				g.fillRect(0, 0, SCREENW, SCREENH);
				imgLogo = Image.createImage("/logo1.png");
				g.drawImage(imgLogo, (SCREENW - imgLogo.getWidth()) >> 1, (SCREENH - imgLogo
						.getHeight()) >> 1, 20);
				
				startTime = System.currentTimeMillis();
			} catch (Exception ex) {
			}
			break;
		case 1:

			try {
				// The first logo is dropped before the sprite sheets load so its memory can be
				// reclaimed.
				imgLogo = null;
				
				imgRole = loadImageResource("role.png", "/c.d");
				imgNpc = loadImageResource("npc.png", "/c.d");
				imgHead = loadImageResource("head.png", "/c.d");
				imgSword = loadImageResource("sword.png", "/c.d");
				try {
					// This keeps each logo on screen for at least 1.5 s from startTime; if loading
					// took 400 ms, the sleep is 1100 ms.
					if (1500L - (System.currentTimeMillis() - startTime) > 0L)
						Thread.sleep(1500L - (System.currentTimeMillis() - startTime));

				} catch (Exception ex) {
				}
				g.setColor(0xffffff);
				g.fillRect(0, 0, SCREENW, SCREENH);
				imgLogo = Image.createImage("/logo2.png");
				g.drawImage(imgLogo, (SCREENW - imgLogo.getWidth()) >> 1, (SCREENH - imgLogo
						.getHeight()) >> 1, 20);

				startTime = System.currentTimeMillis();
				System.gc();

			} catch (Exception ex) {
			}
			break;

		case 2:

			try {
				imgLogo = null;
				System.gc();
				imgBlood = loadImageResource("blood.png", "/c.d");
				img5 = loadImageResource("5.png", "/c.d");
				imgM2 = Image.createImage("/m2.png");
				imgM3 = Image.createImage("/m3.png");
				System.gc();
				screenState = 1;
				loadTimer = 0;
				moveIndex = 0;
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
		
		switch (loadTimer) {
		case 0:
			g.setClip(0, 0, SCREENW, SCREENH);
			g.setColor(16777215);
			g.fillRect(0, 0, SCREENW, SCREENH);
			g.setColor(0);

			
			if (imgTitle == null) {
				try {
					imgTitle = loadImageResource("title.png","/b.d");
					imgTitle2 = loadImageResource("title2.png","/b.d");
					imgTitle3 = loadImageResource("title3.png","/b.d");
				} catch (Exception ex1) {

				}
			}
			g.drawImage(imgTitle, 0, 0, 20);
			g.drawImage(imgTitle2, 1, 55, 20);
			g.drawImage(imgTitle3, 70, 98, 20);
			g.drawImage(imgTitle3, 70, 118, 20);
			g.drawImage(imgTitle3, 70, 138, 20);
			g.drawImage(imgTitle3, 70, 158, 20);
			g.drawImage(imgTitle3, 70, 178, 20);

			g.setClip(0, 0, SCREENW, SCREENH);
			for (rowIndex = 0; rowIndex < 5; rowIndex++) {
				g.setColor(0);
				if (rowIndex == moveIndex) {
					g.setColor(0xff0000);
				}
				g.drawString(titleMenuStr[rowIndex], 112, 100 + rowIndex * 20, 17);
			}

			// The prompt stays up while eventState is 0, 1 or 2, which is three frames; then
			// progressFlag returns to 1 so it stops showing.
			if (progressFlag == 0 && eventState < 3) {
				drawBox(g, 4, 155, 167, 47, 5327165, true);
				drawBox(g, 7, 158, 161, 41, 10053324, true);
				g.setColor(16777215);
				g.drawString("没有进度", 17, 163, 20);
				eventState++;
			} else {
				progressFlag = 1;
				eventState = 0;
			}

			switch (touchKey) {
			// -6 falls through to 53, so both keys confirm. Menu items 0 to 4 map to sub-states 1
			// to 5.
			case -6:
				
			case 53:
				loadTimer = moveIndex + 1;
				touchKey = 8888;
				
				break;
			case -1:
				moveIndex = (byte) (moveIndex > 0 ? moveIndex - 1 : 4);
				touchKey = 8888;
				
				break;
			case -2:
				moveIndex = (byte) (moveIndex < 4 ? moveIndex + 1 : 0);
				touchKey = 8888;
				
				break;
			}
			
			break;
		case 1:
			// A new game goes through the intro text in sub-state 6 before the first level loads.
			loadTimer = 6;
			break;
		case 2:
			if (loadProgress() == 0) {
				loadTimer = 0;
				eventState = 0;
				progressFlag = 0;

			}
			break;
		case 3:
			if (drawTextPage(g, storyText) != 0) {
				loadTimer = 0;
			}
			break;
		case 4:

			if (drawTextPage(g, helpText) != 0) {
				loadTimer = 0;
			}
			break;
		case 5:
			exit = false;
			break;
		case 6:
			if (drawTextPage(g, introText) != 0) {
				initTables();
				m1x = 9;
				m1y = 3;
				loadLevel(1);
				targetMap = 1;
			}

			break;
		}
	}

	/**
	分页显示文本 按返回键时返回 1
	 */
	private byte drawTextPage(Graphics g, String title) {
		g.setClip(0, 0, SCREENW, SCREENH);
		g.setColor(10053324);
		g.fillRect(0, 0, SCREENW, SCREENH);

		g.setClip(0, 0, SCREENW, SCREENH);
		g.setColor(0xE8DCC0);

		int lineCount = 0;
		int visibleLines = 0;
		int tCount = 0;

		// 跳过已经浏览过的文本
		for (; tCount < title.length() && lineCount / 9 < pageIndex; tCount++) {
			if (title.charAt(tCount) == '&') {
				visibleLines = 0;
			}
			if (++visibleLines >= 10 || title.charAt(tCount) == '\n') {
				lineCount++;
				visibleLines = 0;
			}
		}
		if (tCount < title.length()) {
			drawWrappedText(g, title, 7, 4, tCount, 9, 10);
		} else {
			// The text ran out before this page, so the page index steps back and the next frame
			// shows the last page.
			pageIndex--;
		}

		switch (touchKey) {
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
		case 53:
			if (tCount < title.length()) {
				pageIndex++;
			}
			
			break;
		case -7:
			// pageIndex is reset on exit so the next text opens at its first page.
			touchKey = 8888;
			pageIndex = 0;
			return 1;
		}
		
		touchKey = 8888;
		// This is a reference comparison, so only the introText object itself gets the skip label;
		// an equal string passed from elsewhere shows the return label.
		if (title == introText) {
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

		// The backing box is drawn only for a non-empty label. The right label is always drawn at
		// x 144.
		if (leftSoft.length() != 0) {
			drawBox(g, -1, SCREENH - 20, 37, 21, 10053324, true);
		}
		if (rightSoft.length() != 0) {
			drawBox(g, SCREENW - 35, SCREENH - 20, 36, 21, 10053324, true);
		}
		g.setColor(0xFFFFE7);
		g.drawString(leftSoft, 3, SCREENH - 17, 20);
		g.drawString(rightSoft, 144, SCREENH - 17, 20);
	}

	/**
	地图状态
	 */
	private void drawState(Graphics g) {
		switch (loadTimer) {
		case 0:
			if (!battleEnd && !isBattle) {
				updateMove();

				// Menu keys are read only when motion is 1 and no battle is running or ending.
				if (motion == 1)
				{
					switch (touchKey) {
					case -7: // 状态菜单
						loadTimer = 1;
						loadTimer2 = 0;
						touchKey = 8888;
						partyIndex = 0;
						break;
					case -6: // 主菜单
						loadTimer = 2;
						loadTimer2 = 0;
						touchKey = 8888;
						break;
					}
				}
			}
			drawMap(g);
			break;
		case 1: // 状态菜单
			drawSubState(g);
			break;
		case 2: // 主菜单
			drawMap(g);
			drawSaveMenu(g);
			break;
		case 3:
			// 初始化切换关卡动画
			g.setClip(0, 0, SCREENW, SCREENH);
			g.setColor(0);
			g.fillRect(0, 0, SCREENW, SCREENH);
			loadTimer = 4;
			enemyCode = 0;
			break;
		case 4:
			// 切换关卡动画 黑幕向两侧拉开
			if (enemyCode == 0)
				loadLevel(currentLevel);
			drawMap(g);
			g.setClip(0, 0, SCREENW, SCREENH);
			g.setColor(0);
			g.fillRect(0 - (SCREENW / 20) * enemyCode, 0, SCREENW
					>> 1, SCREENH);
			g.fillRect((SCREENW >> 1) + (SCREENW / 20) * enemyCode,
					0, SCREENW >> 1, SCREENH);

			enemyCode++;
			if (enemyCode >= 10) {
				loadTimer = 0;
			}
			break;

		case 5:
			if (drawTextPage(g, storyText) != 0) {
				loadTimer = 2;
			}
			break;
		}

		// 关卡名字显示
		if (loadTimer == 3 || loadTimer == 4) {
			drawBox(g, (SCREENW >> 1) - 26 * 2 - 2, 75, 105, 26, 10053324,
					true);
			g.setColor(0xE8DCC0);
			// Levels are numbered from 1, so the name table is indexed one lower.
			g.drawString(levelNames[currentLevel - 1], (SCREENW >> 1), 76 + 4, 17);
		}
	}

	/**
	主菜单 保存读档
	 */
	private void drawSaveMenu(Graphics g) {

		g.setClip(0, 0, SCREENW, SCREENH);
		g.setColor(240, 229, 209);
		g.fillRect(59, 28, 73, 92);
		drawBox(g, 59, 28, 73, 92, 10053324, true);

		for (rowIndex = 0; rowIndex < 5; rowIndex++) {
			g.setColor(16777215);
			if (rowIndex == mall) {
				g.setColor(0xff0000);
			}
			g.drawString(rpgStr[rowIndex], 67, 33 + rowIndex * 17, 20);
		}

		// Both prompts use the same box. When both are active, the "no progress" prompt is drawn
		// last and covers the save message.
		if (saveSuccess && moveTimer < 3) {
			drawBox(g, 4, 155, 167, 47, 5327165, true);
			drawBox(g, 7, 158, 161, 41, 10053324, true);
			g.setColor(16777215);
			g.drawString("保存成功", 17, 163, 20);
			moveTimer++;
		} else {
			saveSuccess = false;
			moveTimer = 0;
		}

		if (progressFlag == 0 && eventState < 3) {
			drawBox(g, 4, 155, 167, 47, 5327165, true);
			drawBox(g, 7, 158, 161, 41, 10053324, true);
			g.setColor(16777215);
			g.drawString("没有进度", 17, 163, 20);
			eventState++;
		} else {
			progressFlag = 1;
			eventState = 0;
		}
		
		switch (touchKey) {
		case -1:
			// 上键
			mall = (byte) (mall == 0 ? 4 : mall - 1);
			touchKey = 8888;
			break;
		case -2:
			// 下键
			mall = (byte) ((mall + 1) % 5);
			touchKey = 8888;
			break;
		case -7:
			// 右键
			loadTimer = 0;
			touchKey = 8888;
			break;
		case 53:
		case -6:
			// 左键
			switch (mall) {
			case 0:
				// 返回游戏
				loadTimer = 0;
				break;
			case 1:
				// 保存数据
				if (trySave())
					saveSuccess = true;
				break;
			case 2:
				// 读取数据
				if (loadProgress() == 0) {
					progressFlag = 0;
					eventState = 0;
				}
				break;
			case 3:
				// 剧情回顾
				loadTimer = 5;
				break;
			case 4:
				// 返回起始画面
				unloadLevel();
				screenState = 1;
				loadTimer = 0;
				break;
			}

			touchKey = 8888;
			break;
		}
		// The key is cleared every frame, so a key this menu does not handle is dropped rather
		// than kept for the next frame.
		touchKey = 8888;
		
	}

	/**
	绘制地图
	 */
	private void drawMap(Graphics g) {
		// The offset is truncated to a byte, e.g. mx 5 gives -21.
		offsetX = (byte) (-mx - 16);
		offsetY = (byte) (-my - 16);
		m1w = offsetX;
		m1h = offsetY;
		viewX = (short) targetX;
		viewY = (short) targetY;
		// The end bound is the start plus mapX/mapY plus 2, e.g. targetX 10 and mapX 11 give 23.
		mapW = (short) (viewX + mapX + 2);
		mapH = (short) (viewY + mapY + 2);
		drawMap2(g);
		drawMapObjects(g);

	}

	/**
	状态菜单
	 */
	private void drawSubState(Graphics g) {
		switch (loadTimer2) {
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
		// Sub-states 3 and 4 both show the item list.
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

		// Member 0 is never checked, so it is always selectable. If neither other member exists,
		// the selection stays unchanged.
		switch (touchKey) {
		case -3:
			switch (partyIndex) {
			case 2:
				if (beauty[1][0] == 1) {
					partyIndex = 1;
				} else {
					partyIndex = 0;
				}
				break;
			case 1:
				partyIndex = 0;
				break;
			case 0:
				if (beauty[2][0] == 1) {
					partyIndex = 2;
				} else {
					if (beauty[1][0] == 1) {
						partyIndex = 1;
					} else {
						return;
					}
				}
				break;
			}
			break;
		case -4:
			switch (partyIndex) {
			case 2:
				partyIndex = 0;
				break;
			case 1:
				if (beauty[2][0] == 1) {
					partyIndex = 2;
				} else {
					partyIndex = 0;
				}
				break;
			case 0:
				if (beauty[1][0] == 1) {
					partyIndex = 1;
				} else {
					if (beauty[2][0] == 1) {
						partyIndex = 2;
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
		g.setClip(0, 0, SCREENW, SCREENH);
		g.drawImage(imgTitle, 0, 0, 20);
		drawButtons(g, "确定", "返回");
		int y = 14;
		// Rows are 59 px apart, at y = 14, 73 and 132.
		for (rowIndex = 0; rowIndex < 3; rowIndex++, y += 59) {
			drawBox(g, 12, y, 148, 45, 5327165, rowIndex != partyIndex);
			drawBox(g, 13, y + 1, 146, 43, 5327165, rowIndex != partyIndex);
			drawBox(g, 15, y + 3, 142, 39, 10053324, rowIndex != partyIndex);
			g.setColor(0xFFFFE7);
			g.drawRect(19, y + 7, 31, 31);
			if (beauty[rowIndex][0] == 1) {
				g.setClip(20, y + 8, 30, 30);
				switch (rowIndex) {
				case 0:
					g.drawImage(imgHead, 20, y + 8, 20);
					break;
				case 1:
					// imgHead holds several portraits side by side; the 30x30 clip shows one of
					// them, and drawing the image at a negative x picks which one. Member 1's
					// portrait starts 270 px into the image, member 2's 150 px.
					g.drawImage(imgHead, -250, y + 8, 20);
					break;
				case 2:
					g.drawImage(imgHead, -130, y + 8, 20);
					break;
				}
				g.setClip(0, 0, SCREENW, SCREENH);
				g.setColor(0xE8DCC0);
				g.drawString("体力     " + beauty[rowIndex][2] + "/"
						+ beauty[rowIndex][4],
						58, y + 6, 20);
				g.drawString("精力     " + beauty[rowIndex][3] + "/"
						+ beauty[rowIndex][5],
						58, y + 24, 20);
			} else {
				drawBox(g, 12, y, 148, 45, 5327165, true);
			}
		}

		
		switch (touchKey) {
		case -7:
			loadTimer = 0;
			break;
		case 53:
		case -6:
			loadTimer2 = 1;
			break;
		case -2:// 下
			// Down moves to the next member that exists and wraps to 0; up does the reverse.
			// Member 0 is the fallback.
			switch (partyIndex) {
			case 0:
				if (beauty[1][0] == 1) {
					partyIndex = 1;
				} else {
					if (beauty[2][0] == 1) {
						partyIndex = 2;
					} else {
						partyIndex = 0;
					}
				}
				break;
			case 1:
				if (beauty[2][0] == 1) {
					partyIndex = 2;
				} else {
					partyIndex = 0;
				}
				break;
			case 2:
				partyIndex = 0;
				break;
			}
			break;
		case -1:// 上
			switch (partyIndex) {
			case 2:
				if (beauty[1][0] == 1) {
					partyIndex = 1;
				} else {
					partyIndex = 0;
				}
				break;
			case 1:
				partyIndex = 0;
				break;
			case 0:
				if (beauty[2][0] == 1) {
					partyIndex = 2;
				} else {
					if (beauty[1][0] == 1) {
						partyIndex = 1;
					} else {
						partyIndex = 0;
					}
				}
				break;
			}
			break;
		}
		touchKey = 8888;
	}


}
