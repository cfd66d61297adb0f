/*
 * Drives the game as a state machine over the static state field: init loads icons, items, map 0
 * and magic sprites, creates the hero and five enemies, and then opens the intro in state 4.
 * update() and paint() dispatch on state 1 (play), 4 (intro) and 5 (menu). In play, key 1024 opens
 * the menu. Inside the menu, keys 2 and 8 cycle four pages and key 2048 returns to play after
 * releasing the menu's resources. The bag and skill pages share cursorX, cursorY and detailPanel.
 * The static hero, monsters, lastMoney, lastExp and popupTimer are shared with GameMap.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends GameScreen {
	// ===== 字段 =====

	public static boolean paused = false;
	public static ARPG midlet;
	public static Random random = new Random();
	public static int state; // 游戏状态 1 游戏 4 介绍 5 菜单
	public static Unit hero;
	public static Vector monsters;
	public static GameMap map;
	public static Unit focus; // 镜头聚焦对象（视角指向）

	public static byte popupTimer; // 奖励数字动画计时
	public static short lastMoney;
	public static short lastExp;
	public static Image iconsImage;
	public static int magicIconTimer;
	
	public boolean ready;
	public static TextPanel introPanel;
	/*
	 * 菜单部分
	 */
	public static byte menuState; // 菜单页 1 状态 2 技能 3 背包 4 系统
	public static boolean dialogOpen; // 是否显示确认菜单
	/**
	 * ARGB color pair given to setData for the message, detail and item dialog panels.
	 */
	public static final int[] panelColors = {0xFF573108, 0xFF986732 };

	// 图像
	public static Image background;
	public static SpriteSheet iconSheet;

	// 文字窗体
	public static TextPanel statusPanel;
	public static TextPanel detailPanel;

	public static String[] skillNames = { "神圣光弹", "光明之刃", "神圣新星", "流星雨", "治疗术", "瞬移", "火球", "冰球" };
	public static TextPanel systemMenu;
	public static TextPanel itemDialog; // 物品操作菜单
	public static TextPanel messagePanel;
	/**
	 * Indexed by skill. Only skills 4 and 5 (治疗术 and 瞬移 in skillNames) get nonzero styles, 1 and
	 * 2; all others stay 0.
	 */
	public static byte[] castStyles = new byte[8];
	static {
		castStyles[4] = 1;
		castStyles[5] = 2;
	}

	public static int selectedItem; // 背包选择物品
	public static int selectArea; // 选择区域 0 背包 1装备 2快捷栏
	public static int cursorX; // 光标位置
	public static int cursorY;

	// 主角技能精灵
	public static SpriteSheet magicSprite;
	public static byte[] magicDirections;
	public static byte[] magicFrames;
	/*
	 * 技能数据
	 */
	// 基础攻击 攻击倍数 消耗 升级消耗
	public static short[][] skillStats = { 
			{ 1, 10, 10, 1 }, // 神圣光弹
			{ 5, 15, 20, 2 }, // 光明之刃
			{ 16, 20, 30, 3 }, // 神圣新星
			{ 15, 25, 40, 4 }, // 流星雨
			{ 0, 0, 20, 2 }, // 治疗术
			{ 0, 0, 20, 2 }, // 瞬移
			{ 1, 10, 10, 1 }, { 1, 10, 10, 1 } };

	// ===== 构造方法 =====
	public GameScreen2(ARPG midlet) {
		// Writes a static field through this, so every instance shares the last midlet passed in.
		this.midlet = midlet;
	}
	
	// ===== 核心 API 实现 =====
	public void init() {
		iconsImage = loadImageCropped(
			       "/icons.png",        // 资源路径
			       new int[] { 88, 21, 132, 21 }
			   );
		ItemTable.initItems();
		map = new GameMap(0); // 游戏场景
		loadMagicSprites();
		// Set after the map exists; the GameMap constructor has already set Unit.scene.
		Actor.scene = map;

		// 主角 saruo
		focus = new Unit(14, 8, 0, -9, 30, 29, "/saruo.ani");
		// The hero is also the camera focus, so the view follows the hero.
		hero = focus;
		hero.setTilePosition(1, 2);
		hero.moveSpeed = 1000;
		hero.start((byte) 0, (byte) 0);
		// 怪物
		Unit enemy = new Unit(14, 8, 0, -9, 18, 29, "/e1.ani");
		// Must come before setActor, which writes into this array.
		map.allocateActors(5);

		// All five enemies are built from the one enemy template, then each is placed and started.
		// attackSkill values 6 and 7 point at rows 6 and 7 of skillStats and skillNames.
		map.setActor(0, enemy);
		map.actors[0].setTilePosition(18, 12);
		map.actors[0].start((byte) 1, (byte) 1);

		map.setActor(1, enemy);
		map.actors[1].setTilePosition(7, 14);
		map.actors[1].start((byte) 2, (byte) 1);
		map.actors[1].attackSkill = 6;

		map.setActor(2, enemy);
		map.actors[2].setTilePosition(8, 7);
		map.actors[2].start((byte) 2, (byte) 1);
		map.actors[2].attackSkill = 7;

		map.setActor(3, enemy);
		map.actors[3].setTilePosition(19, 13);
		map.actors[3].start((byte) 2, (byte) 1);
		map.actors[3].attackSkill = 6;

		map.setActor(4, enemy);
		map.actors[4].setTilePosition(2, 11);
		map.actors[4].start((byte) 1, (byte) 1);

		// Lets paint run only once everything above has been built.
		ready = true;
		initIntroPanel();
	}

	public static void initIntroPanel() {
		// 初始化物品
		hero.inventory[0] = 0;
		hero.inventory[1] = 1;
		// Slots 2 to 8 get item ids 5 to 11, filling the nine cells paintBag reads.
		for (int i = 2; i < 9; ++i)
			hero.inventory[i] = (byte) (i + 3);

		introPanel = new TextPanel(screenWidth, screenHeight, 0, 0, true);
		introPanel.setData(new int[] { 0xFF000000, 0xFFFF5555, 0xFF884444, 0xFF663333, 0xFF552222 }, null, 0, 0);
		introPanel.lineGap = 2;
		introPanel.setText("佣兵天下2 Demo||控制方法:|"
				+ "方向键控制行走,方向键物理攻击,5键施放魔法,7键切换魔法;" + "左软键弹出选单,选单中,1 3键切换," + "左软键选择,右软键返回.||"
				+ "按左软键进入DEMO");
		// The first update after init goes to the intro.
		state = 4;
	}

	public void update() {
		// Any other state value leaves update and paint doing nothing.
		switch (state) {
		case 1:
			updatePlay();
			break;
	    case 4:updateIntro();break;
		case 5:
			updateMenu();
			break;
		}
	}

	public void paint(Graphics g) {

		if (!ready) {
			return;
		}
		g.setFont(font);
		SpriteSheet.setGraphics(g);
        switch (state)
        {
        case 1:
            paintPlay(g);
            break;
        case 4:
            paintIntro(g);
            break;
        case 5:
            paintMenu(g);
            break;
        }
	}

	public void destroy() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	// gameintro
	public static void updateIntro() {

		introPanel.handleInput();
		// Any of keys 32, 1024 or 2048 starts play and drops the intro panel.
		if (isKeyPressed(32) || isKeyPressed(1024) || isKeyPressed(2048)) {
			state = 1;
			introPanel = null;

		}

	}

	public static void paintIntro(Graphics g) {
		introPanel.drawBackground(g, 2);
	}

	public static void updatePlay() {
		// There is no return after opening the menu, so this frame's hero and map updates still
		// run.
		if (isKeyPressed(1024)) {
			openMenu();
		}
		
		hero.update();
		map.update();
		// The camera follows after the moves, so the view shows this frame's positions.
		map.tileMap.follow(focus);
	}

	public static void paintPlay(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		map.tileMap.paint(g);
		map.paintActors(g);

		// 绘制奖励数字（动画）
		if (popupTimer > 0) {
			// As popupTimer falls from 10 to 1, the exp text rises from 15 to 24 pixels above the
			// hero's screen y. The money text sits 10 pixels lower.
			drawOutlinedText(g, "+" + lastExp, hero.screenX(map.tileMap), hero.screenY(map.tileMap) - 25 + popupTimer,
					0xFF00FF, 0xFF0000, 0, Graphics.TOP | Graphics.LEFT);
			drawOutlinedText(g, "+" + lastMoney, hero.screenX(map.tileMap), hero.screenY(map.tileMap) - 15 + popupTimer,
					0xFFFF00, 0xFF0000, 0, Graphics.TOP | Graphics.LEFT);
			// Counted down in paint, so the popup lasts ten painted frames.
			popupTimer--; // 动画递减;
		}

		map.tileMap.paintOverlay();

		// 绘制HUD
		paintHud(g);
	}

	// 绘制HUD（生命、魔法）
	public static void paintHud(Graphics g) {

		if (magicIconTimer > 0) {
			// The magic icon shows only while magicIconTimer is positive; it is decremented here
			// and never set in this file.
			drawImageTiledRow(g, iconsImage, hero.slot, screenWidth - 24, screenHeight - 24, 22, 21);
			magicIconTimer--;
		}
		//血条
		drawRectOutline(g, 4, screenHeight - 20, 82, 8, 0x88FFFFFF);
		// Fill width is 80 * health / maxHealth in integer math, so 30 of 120 gives 20 pixels
		// inside the 82-wide outline. The mana bar below works the same way.
		fillRectAlpha(g, 5, screenHeight - 19, (80 * hero.health / hero.maxHealth), 6, 0x80FF0000);
		//魔条
		drawRectOutline(g, 4, screenHeight - 12, 82, 8, 0x88FFFFFF);
		fillRectAlpha(g, 5, screenHeight - 11, (80 * hero.mana / hero.maxMana), 6, 0x800000FF);

	}

	/**
	 * gameMenu
	 */
	public static void openMenu() {
		// The menu always opens on the status page, with its images loaded fresh.
		state = 5;
		loadMenuImages();
		menuState = 1;
		// 文字面板
		statusPanel = new TextPanel(138, 144, 0, 0, true);
		statusPanel.textColor = 0x8A643B;
		refreshStatusText();
		// Index 1 of this menu (退出游戏) is the one updateMenu checks to set quit.
		systemMenu = new TextPanel(screenWidth, screenHeight - 20, 1, 17, false);
		systemMenu.setLines(new String[] { "保存游戏", "退出游戏" });
		systemMenu.updateLayout();
	}

	public static void loadMenuImages() {

		background = loadImage("/back.png");
		iconSheet = loadTileSet("/icons.ani");
	}

	public static void releaseMenu() {
		background = null;
		iconSheet = null;
		statusPanel = null;
		detailPanel = null;
		systemMenu = null;
		messagePanel = null;
	}

	public static void refreshStatusText() {
		// Rebuilt whenever the status page is entered, so it shows current hero values.
		statusPanel.setLines(new String[] {
				"沙若-" + hero.level + "级",
				"经验:" + hero.exp + "/" + hero.expForNextLevel, 
				"生命:" + hero.health + "/" + hero.maxHealth, 
				"魔法:" + hero.mana + "/" + hero.maxMana, 
				"攻击:" + hero.attackPower, 
				"防御:" + hero.defense, 
				"速度:" + hero.moveSpeed });
		statusPanel.posX = 19;
		statusPanel.posY = 42;
		statusPanel.textColor = 0x9F5C00;
	}
	
	public static void showMessage(String message, int duration) {
		messagePanel = new TextPanel(150, 69, 0, 17, false);
		messagePanel.setData(panelColors, null, 0, 0);
		messagePanel.padding = 4;
		messagePanel.lineGap = 0;
		messagePanel.setText(message);
		messagePanel.textColor = 0xFF0000;
		messagePanel.updateLayout();
		// `paintMenu` counts `displayTimer` down and removes the panel once it falls below 0, so a
		// duration of 15 shows for 16 frames.
		messagePanel.displayTimer = duration;
	}

	public static void showDetailPanel(int mode) {
		// Mode 3 (bag) gets a 69-high panel at y 116, and other modes an 85-high panel at y 100;
		// both reach y 185.
		if (mode == 3) {
			detailPanel = new TextPanel(150, 69, 0, 0, false);
			detailPanel.posX = 13;
			detailPanel.posY = 116;
		} else {
			detailPanel = new TextPanel(150, 85, 0, 0, false);
			detailPanel.posX = 13;
			detailPanel.posY = 100;
		}
		detailPanel.setData(panelColors, null, 0, 0);
		detailPanel.padding = 4;
		detailPanel.lineGap = 0;
		detailPanel.textColor = 0xFFFF00;
	}

	public static void updateMenu() {
		// 返回键
		if (isKeyPressed(2048) && !dialogOpen) {
			releaseMenu();
			state = 1;
			return;
		}

		// 区域分页控制
		switch (menuState) {
		// Key 8 steps through pages 1→2→3→4→1 and key 2 goes the reverse way.
		case 1:
			statusPanel.handleInput();
			if (isKeyPressed(2)) {
				menuState = 4;
			} else if (isKeyPressed(8)) {
				menuState = 2;
			}
			break;
		case 2:
			if (isKeyPressed(2)) {
				menuState = 1;
			} else if (isKeyPressed(8)) {
				menuState = 3;
			}
			updateSkills();
			break;
		case 3:
			if (isKeyPressed(2)) {
				menuState = 2;
			} else if (isKeyPressed(8)) {
				menuState = 4;
			}
			updateBag();
			break;
		case 4:
			systemMenu.handleInput();
			if (isKeyPressed(2)) {
				menuState = 3;
			} else if (isKeyPressed(8)) {
				menuState = 1;
			}
			// The return skips the page refresh code below.
			if (systemMenu.selectedIndex == 1 && (isKeyPressed(1024) || isKeyPressed(32))) {
						quit = true;
				return;
			}
			break;
		}

		// 分页刷新逻辑
		if (isKeyPressed(2) || isKeyPressed(8)) {
			messagePanel = null;
			// Any page change closes the item dialog, so the back key leaves the menu again.
			dialogOpen = false;
			if (menuState == 1) {
				refreshStatusText();
			}
			// Entering the bag puts the cursor on the first inventory cell (2, 0).
			if (menuState == 3) {
				showDetailPanel(menuState);
				selectArea = 0;
				cursorX = 2;
				cursorY = 0;
			}

			if (menuState == 2) {
				showDetailPanel(menuState);
				cursorX = 0;
			}
		}
	}

	public static void paintMenu(Graphics g) {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);

		// 顶部图标
		iconSheet.drawFrameDefault(32, 14 - (frameCount % 2), 12);
		iconSheet.drawFrameDefault(33, 149 + (frameCount % 2), 12);

		// 底部图标
		 iconSheet.drawFrameDefault(25, 9, 188);
		 iconSheet.drawFrameDefault(27, 128, 188);

		switch (menuState) {
		case 1:
			iconSheet.drawFrameDefault(29, 68, 13);
			statusPanel.drawLines(g, 2);
			break;
		case 2:
			paintSkills(g);
			break;
		case 3:
			paintBag(g);
			break;
		case 4:
			iconSheet.drawFrameDefault(28, 68, 13);
			systemMenu.drawFocused(g);
			break;
		}

		// 显示消息面板
		if (messagePanel != null) {
			messagePanel.drawBackground(g, 1);
			messagePanel.displayTimer--;
			if (messagePanel.displayTimer < 0)
				messagePanel = null;
		}
	}

	public static void updateBag() {
		if (!dialogOpen) {
			if (isKeyPressed(16)) {
				cursorX--;
			} else if (isKeyPressed(64)) {
				cursorX++;
			} else if (isKeyPressed(4)) {
				cursorY--;
			} else if (isKeyPressed(256)) {
				cursorY++;
			}

			// The cursor wraps on a 5×3 grid: columns 0 to 4, rows 0 to 2.
			if (cursorX < 0)
				cursorX = 4;
			if (cursorX > 4)
				cursorX = 0;
			if (cursorY < 0)
				cursorY = 2;
			if (cursorY > 2)
				cursorY = 0;

			// Columns 2 to 4 are the bag; in columns 0 and 1, rows 0 and 1 are equipment and row 2
			// is the quick bar.
			if (cursorX >= 2) {
				selectArea = 0;
			} else if (cursorX < 2) {
				if (cursorY < 2) {
					selectArea = 1;
				} else {
					selectArea = 2;
				}
			}

			switch (selectArea) {
			case 0:
				// Bag index is cursorX - 2 + cursorY * 3, so (4, 1) gives 5. Equipment index is
				// cursorX + cursorY * 2, so (1, 1) gives 3.
				selectedItem = hero.inventory[cursorX - 2 + cursorY * 3];
				break;
			case 1:
				selectedItem = hero.equipped[cursorX + cursorY * 2];
				break;
			case 2:
				if (cursorX == 0) {
					// -2 and -3 stand for the two quick-bar potions; -1 is an empty slot.
					selectedItem = -2;
				} else {
					selectedItem = -3;
				}
				break;
			}

			if (isKeyPressed(1024) || isKeyPressed(32)) {
				// Quick-bar picks use a potion at once, with no dialog.
				if (selectedItem == -2) {// 快捷键1 选择药水
					hero.usePotion(0);
				} else if (selectedItem == -3) {// 快捷键2 选择药水
					hero.usePotion(1);
				} else if (selectedItem != -1) {
					dialogOpen = true;
					itemDialog = new TextPanel(screenWidth, screenHeight, 1, 17, false);
					itemDialog.setData(panelColors, null, 0, 0);

					if (selectArea == 0) {
						itemDialog.setLines(new String[] { "装上", "丢弃" });
					} else if (selectArea == 1) {
						itemDialog.setLines(new String[] { "卸下", "丢弃" });
					}

					itemDialog.updateLayout();
				}
			}
		} else {
			itemDialog.handleInput();
			if (isKeyPressed(1024) || isKeyPressed(32)) {
				// In both areas dialog index 1 is drop; the other choice equips from the bag or
				// takes off into it.
				if (selectArea == 0) {
					if (itemDialog.selectedIndex == 1) {
						// 丢弃
						hero.inventory[cursorX - 2 + cursorY * 3] = -1;
					} else {
						// 装上
						hero.equipItem(cursorX - 2 + cursorY * 3);
					}
				} else if (selectArea == 1) {
					if (itemDialog.selectedIndex == 1) { // 直接丢弃
						hero.unequipItem(selectedItem);
						hero.equipped[cursorX + cursorY * 2] = -1;
					} else { // 卸下并放入背包
						// When the bag is full the message shows and the return keeps the dialog
						// open with the item still equipped.
						if (!hero.addItem(selectedItem)) {
							showMessage("背包没有空间", 15);
							return;
						}
						hero.equipped[cursorX + cursorY * 2] = -1;
						hero.unequipItem(selectedItem);
					}
				}
				selectedItem = -1;
				dialogOpen = false;
				itemDialog = null;
			} else if (isKeyPressed(2048)) {
				dialogOpen = false;
				itemDialog = null;
			}
		}
	}

	public static void paintBag(Graphics g) {
		// 绘制标签
		iconSheet.drawFrameDefault(31, 67, 13);

		// 绘制装备栏
		int startX = 24, startY = 43;
		for (int i = 0; i < 4; i++) {
			// The equipment slots form a 2×2 grid at (24, 43), with 25-pixel columns and 24-pixel
			// rows.
			int col = (i + 2) % 2;
			int row = i / 2;
			int x = startX + col * 25;
			int y = startY + row * 24;
			if (hero.equipped[i] == -1) {
				iconSheet.drawFrameDefault(13, x, y);
			} else {
				// The icon frame is the item's category plus its subType.
				int frame = ItemTable.category[hero.equipped[i]] + ItemTable.subType[hero.equipped[i]];
				iconSheet.drawFrameDefault(frame, x, y);
			}
		}

		// 绘制道具栏
		startX = 80;
		startY = 43;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				int idx = i * 3 + j;
				if (hero.inventory[idx] == -1) {
					// Frame 12 marks an empty bag cell and frame 13 an empty equipment slot.
					iconSheet.drawFrameDefault(12, startX + j * 25, startY + i * 24);
				} else {
					int frame = ItemTable.category[hero.inventory[idx]] + ItemTable.subType[hero.inventory[idx]];
					iconSheet.drawFrameDefault(frame, startX + j * 25, startY + i * 24);
				}
			}
		}

		// 绘制快捷栏
		startX = 24;
		startY = 91;
		iconSheet.drawFrameDefault(24, startX, startY);
		iconSheet.drawFrameDefault(23, startX + 25, startY);

		// 绘制光标
		int cursorDrawX = 0, cursorDrawY = 0;
		switch (selectArea) {
		case 0:
			// Cursor positions reuse each area's grid origin and spacing.
			cursorDrawX = 80 + (cursorX - 2) * 25;
			cursorDrawY = 43 + cursorY * 24;
			break;
		case 1:
			cursorDrawX = 24 + (cursorX * 25);
			cursorDrawY = 43 + (cursorY * 24);
			break;
		case 2:
			cursorDrawX = 24 + (cursorX * 25);
			cursorDrawY = 91;
			break;
		}
		// frameCount % 3 cycles the cursor through frames 20 to 22.
		iconSheet.drawFrameDefault(20 + (frameCount % 3), cursorDrawX, cursorDrawY);

		// 显示描述
		detailPanel.drawBackground(g, 2);
		// The detail text is set on every paint from selectedItem, or cleared when it is -1.
		if (selectedItem != -1) {
			if (selectedItem == -2) {
				detailPanel.setText("治疗药剂," + "恢复100生命 现有数量:" + hero.potionCount);
			} else if (selectedItem == -3) {
				detailPanel.setText("法力药剂," + "恢复100法力 现有数量:" + hero.manaPotionCount);
			} else {
				detailPanel.setText(ItemTable.getDescription(selectedItem));
			}
		} else {
			detailPanel.setText("");
		}

		if (dialogOpen) {
			itemDialog.drawSelected(g);
		}
	}

	public static void updateSkills() {
		if (isKeyPressed(16)) {
			cursorX--;
		} else if (isKeyPressed(64)) {
			cursorX++;
		}

		// Wraps over skills 0 to 5; skills 6 and 7 are not reachable from this page.
		if (cursorX < 0)
			cursorX = 5;
		if (cursorX > 5)
			cursorX = 0;

		detailPanel.setText(describeSkill(hero, cursorX));

		if (isKeyPressed(1024) || isKeyPressed(32)) {
			// A failed upgrade shows a message for 16 frames.
			boolean success = hero.upgradeSkill(cursorX);
			if (!success) {
				showMessage("技能点不够", 15);
			}
		}
	}

	public static void paintSkills(Graphics g) {
		// 绘制标签
		iconSheet.drawFrameDefault(30, 68, 13);
		// 绘制技能图标
		int baseX = 19, baseY = 56;
		// Six icons, frames 14 to 19, are placed 23 pixels apart, matching the cursor step.
		for (int i = 0; i < 6; i++) {
			iconSheet.drawFrameDefault(14 + (i), baseX + 23 * i, baseY);
		}
		// 绘制技能点
		drawOutlinedText(g, "技能点:" + hero.skillPoints, 20, 80, 0x8A643B, 0, 1, Graphics.TOP | Graphics.LEFT);
		// 绘制指针
		int cursorDrawX = baseX + (23 * cursorX);
		iconSheet.drawFrameDefault(20 + (frameCount % 3), cursorDrawX, baseY);
		// 绘制详情
		detailPanel.drawBackground(g, 2);
	}

	public static void loadMagicSprites() {
		magicSprite = loadTileSet("/magic.ani");
		// 魔法技能数组
		int slotCount = 6;
		// Per-skill direction and frame counts for skills 0 to 5; only skill 2 has 8 directions.
		magicDirections = new byte[slotCount];
		magicFrames = new byte[slotCount];
		magicDirections[0] = 1;
		magicFrames[0] = 3;// 神圣光弹
		magicDirections[1] = 1;
		magicFrames[1] = 3;// 光明之刃
		magicDirections[2] = 8;
		magicFrames[2] = 3;// 神圣新星
		magicDirections[3] = 1; magicFrames[3] = 2;//流星雨
		magicDirections[4] = 1; magicFrames[4] = 4;//治疗术
		magicDirections[5] = 1; magicFrames[5] = 4;//瞬移
	}

	public static String describeSkill(Unit player, int skillIndex) {
		StringBuffer sb = new StringBuffer();
		sb.append(skillNames[skillIndex]);
		sb.append(" 等级" + player.skillLevels[skillIndex]);
		// Cost is column 3 times the next level; 光明之刃 at level 2 costs 2 * 3 = 6.
		int upgradeCost = skillStats[skillIndex][3] * (player.skillLevels[skillIndex] + 1);
		// No cost is shown from level 6 up.
		if (player.skillLevels[skillIndex] < 6) {
			sb.append(" 升级需" + upgradeCost + "技能点");
		}

		// 实际等级与消耗按主角计算
		int actualLevel = hero.skillLevels[skillIndex] + hero.skillBonus;
		if (actualLevel > 0) {
			if (skillIndex < 4) {
				int baseAttack = skillStats[skillIndex][0];
				// Column 1 plus 5 per level, so 神圣新星 at level 3 gives 20 + 15 = 35.
				byte multiplier = (byte) (skillStats[skillIndex][1] + actualLevel * 5);
				int totalAttack;
				// Skill 0 uses the level alone; the others use base + (level - 1) times 1, 4 or 3,
				// so 神圣新星 at level 3 gives 16 + 8 = 24.
				if (skillIndex == 0) {
					totalAttack = actualLevel;
				} else if (skillIndex == 1) {
					totalAttack = baseAttack + (actualLevel - 1);
				} else if (skillIndex == 2) {
					totalAttack = baseAttack + (actualLevel - 1) * 4;
				} else {
					totalAttack = baseAttack + (actualLevel - 1) * 3;
				}
				sb.append(" 攻击:" + totalAttack + "×" + multiplier);
			} else if (skillIndex == 4) {
				// Level 1 gives 100 / 10 = 10%, and level 6 gives 100 / 5 = 20%.
				int healPercent = 100 / (11 - actualLevel);
				sb.append(" 恢复生命" + healPercent + "%");
			} else if (skillIndex == 5) {
				// Distance is 10 plus 5 per level, so level 2 gives 20.
				sb.append(" 移动距离" + (10 + actualLevel * 5));
			}
			// Uses the learned level without the bonus, then takes off `manaCostCut` percent. Cost
			// 30 at level 2 with a bonus of 25 gives 60 - 15 = 45.
			int manaCost = skillStats[skillIndex][2] * hero.skillLevels[skillIndex];
			manaCost -= manaCost * hero.manaCostCut / 100;
			sb.append(" 消耗法力" + manaCost);
		}
		return sb.toString();
	}

}
