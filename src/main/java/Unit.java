/*
 * Models one map unit, either the player's hero or a monster, with a fixed-point position, combat
 * and inventory stats, and a small state machine. update() chooses hero key handling or a monster
 * mode (chase or wander) and may call setState. draw() advances strike and cast animations and
 * applies their state change after the frame is drawn. move() steps the unit, then resolves
 * overlap first against other actors and then against tiles, and findPath builds the tile route
 * that followPath walks. All units share the static scene, which must be set before any movement,
 * search or attack.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//单位
public class Unit {
    /**
     * posX and posY are fixed point with 8 fractional bits (pixel = pos >> 8) and mark the center
     * of the width by height box.
     */
    public int posX;//位置坐标
    public int posY;
    /**
     * 0 moves up (posY falls), 1 down, 2 left, 3 right; the value also picks the walk animation
     * sequence, and facing + 4 picks the strike sequence.
     */
    public byte facing;//面朝方向
    /**
     * Fixed-point distance per move() call: the default 8 << 6 = 512 is 2 pixels horizontally, and
     * vertical steps are scaled by 16/22.
     */
    public int moveSpeed;//移动速度
    public boolean moving;//移动标志
    public int width;//外框宽度
    public int height;//外框高度
    public int spawnX;//生成地点-x像素
    public int spawnY;//生成地点-y像素
    public int tier;//等级
    public int kind;//类型
    /**
     * update() runs updateChase for mode 1 and updateWander for mode 2; any other mode gets no
     * monster logic.
     */
    public byte mode;//行动方式
    public byte attackSkill;//攻击技能编号
    /**
     * Values in use: 1 idle or hero control, 2 strike, 3 casting, 5 walking a path, 11 roaming and
     * searching for a target.
     */
    public byte state;//状态
    public byte team;//所属方
    public byte nextState;//下个状态
    /**
     * Counts strike frames held in state 2, and counts toward the next shot while wandering in
     * state 11.
     */
    public int stateTimer;
    /**
     * Facing saved when a cast starts; spawnAttack aims styles 0 and 1 from it rather than from
     * the current facing.
     */
    public byte lastDirection;
    public int sightRange;// 察觉距离
    public int meleeRange;// 牙攻距离
    /**
     * chooseDirection picks a random facing each time this reaches 25, then resets it.
     */
    public int thinkTimer;//行走时换向时间
    public static GameMap scene;//当前场景
    public SpriteSheet sprite;//精灵动画
    /**
     * -1 means no cast effect; draw shows this magicSprite sequence at frame frameCounter while it
     * is 0 or more.
     */
    public byte effectId;// 特效
    public byte frameCounter;//特效帧计数器
    /**
     * levelUp resets this to 0, and draw then plays sequence 11, advancing every fourth frame
     * until it reaches that sequence's last frame.
     */
    public byte effectFrame;//升级特效帧
    /**
     * takeDamage sets 10 for non-hero units; draw shows the health bar while it is positive and
     * counts it down once per draw.
     */
    public byte flashTimer;//血条显示计时
    public short pathLength;//路径长度
    /**
     * Tile columns and rows from findPath: index 0 is the first tile after the start tile and the
     * last entry is the goal tile.
     */
    public byte[] pathX;
    public byte[] pathY;
    public short pathIndex;
    /**
     * Current animation sequence and frame, read by draw and by screenX/screenY for the sprite's
     * anchor offset.
     */
    private byte animBase;//动画序列
    private byte animFrame;//动画帧
    public Unit target;// 目标单位引用
    /**
     * Set by move() to the first unit whose box overlaps this one; draw clears it once a strike
     * lands.
     */
    public Unit nearbyUnit;// 相邻单位
    public int level;
    public int exp;
    public int expForNextLevel;
    public int health;// 生命
    public int maxHealth;// 最大生命
    public int mana;// 法力
    public int maxMana;// 最大法力
    public int defense;// 防御
    public int attackPower;// 攻击
    /**
     * Selected skill, 0 to 5, used as an index into skillLevels, GameScreen2.castStyles and
     * GameScreen2.skillStats.
     */
    public int slot;// 快捷栏选中
    public byte manaRegen;//法力恢复量
    /**
     * Percentage taken off spell costs in enterState(3); equipItem and unequipItem adjust it with
     * wrapping byte arithmetic.
     */
    public byte manaCostCut;//技能法力消耗减免百分比
    public byte expBonus;
    public byte goldBonus;//金钱加成百分比
    public byte skillBonus;//技能值
    /**
     * Four equipment slots filled by category through equipItem; -1 marks an empty slot, the same
     * as in inventory.
     */
    public byte[] equipped;// 装备
    public byte[] inventory;// 背包
    public int money;//金钱
    public int potionCount;// 血瓶
    public int manaPotionCount;// 蓝瓶
    public int skillPoints;//技能点
    public int[] skillLevels;//技能等级

    /**
     * Starts with default stats, no effect (effectId -1), all equipment and inventory slots empty
     * (-1) and all six skill levels at 0.
     */
    public Unit(int width, int height, int spawnX, int spawnY, int tier, int kind, String spriteFile) {
        moveSpeed = 8 << 6;
        this.expForNextLevel = 100;
        effectId = -1;
        effectFrame = 10;
        manaRegen = 1;
        this.width = width;
        this.height = height;
        // Only the spawn point is set; the position stays 0 until setTilePosition or a direct
        // assignment.
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.tier = tier;
        this.kind = kind;
        // Each unit built this way loads its own sprite sheet, while the copy constructor reuses
        // the other unit's SpriteSheet object.
        sprite = GameScreen.loadTileSet(spriteFile);
        sightRange = 100;
        meleeRange = 10;
        health = 500;
        maxHealth = 500;
        mana = 200;
        maxMana = 200;
        defense = 10;
        attackPower = 20;
        equipped = new byte[4];
        for (int i = 0; i < 4; i++) {
            equipped[i] = -1;
        }
        inventory = new byte[9];
        for (int j = 0; j < 9; j++) {
            inventory[j] = -1;
        }
        potionCount = 5;
        manaPotionCount = 5;
        skillPoints = 105;
        skillLevels = new int[6];
    }

    /**
     * Copies only the box size, spawn point, tier, kind and sprite reference; stats, items, skills
     * and position are not taken from other but reset to the same defaults as the other
     * constructor.
     */
    public Unit(Unit other) {
        moveSpeed = 8 << 6;
        this.expForNextLevel = 100;
        effectId = -1;
        effectFrame = 10;
        manaRegen = 1;
        width = other.width;
        height = other.height;
        spawnX = other.spawnX;
        spawnY = other.spawnY;
        tier = other.tier;
        kind = other.kind;
        sprite = other.sprite;
        sightRange = 100;
        meleeRange = 10;
        health = 500;
        maxHealth = 500;
        mana = 200;
        maxMana = 200;
        defense = 10;
        attackPower = 20;
        equipped = new byte[4];
        for (int i = 0; i < 4; i++) {
            equipped[i] = -1;
        }
        inventory = new byte[9];
        for (int j = 0; j < 9; j++) {
            inventory[j] = -1;
        }
        potionCount = 5;
        manaPotionCount = 5;
        skillPoints = 105;
        skillLevels = new int[6];
    }

    /**
     * Needs to run before update: it sets the team first, because enterState(11) compares
     * nearbyUnit.team with team. It then enters state 1 and lets updateMode move monster modes on
     * to state 11.
     */
    public void start(byte behavior, byte group) {
        team = group;
        // Called without exitState, so nothing from an earlier state is cleared here.
        enterState(1);
        mode = behavior;
        updateMode();
    }

    /**
     * Modes 1 and 2 start roaming in state 11; any other mode stays in state 1.
     */
    public void updateMode() {
        if (mode == 1 || mode == 2) {
            enterState(11);
            return;
        }
    }

    /**
     * Centers the unit in a 22 by 16 pixel tile: col 2, row 3 gives (2*22+11) << 8 = 14080 and
     * (3*16+8) << 8 = 14336.
     */
    public void setTilePosition(int col, int row) {
        posX = col * 22 + 11 << 8;
        posY = row * 16 + 8 << 8;
    }

    /**
     * Converts the world pixel to a screen pixel: subtract the sprite frame's anchor offset and
     * the camera, then add the view offset, the same arithmetic draw uses.
     */
    public int screenX(TileMap map) {
        short localOffsetX = sprite.getTableX(animBase, animFrame);
        return (posX >> 8) - localOffsetX - (map.cameraX >> 8) + GameScreen.viewOffsetX;
    }

    public int screenY(TileMap map) {
        short localOffsetY = sprite.getTableY(animBase, animFrame);
        return (posY >> 8) - localOffsetY - (map.cameraY >> 8) + GameScreen.viewOffsetY - 1;
    }

    /**
     * The hero is picked by identity with GameScreen2.hero, never by mode, and onFrame runs after
     * the state logic on every update.
     */
    public void update() {
        if (this == GameScreen2.hero) {
            updatePlayer();
        } else {
            switch (mode) {
                case 1:
                    updateChase();
                    break;
                case 2:
                    updateWander();
                    break;
            }
        }
        onFrame();
    }

    public void onFrame() {
    }

    // 玩家状态机
    public void updatePlayer() {
        // Only state 1 takes input; during strike (2) and cast (3) the hero ignores keys until
        // draw returns it to state 1.
        switch (state) {
            case 1:
                if (GameScreen.isKeyPressed(32)) {
                    if (skillLevels[slot] > 0) {
                        // enterState(3) sets the state back to 1 when mana is short, which is why
                        // the state is checked again before returning.
                        setState(3);
                        // A cast that starts ends this frame's input: no step or strike follows.
                        if (state == 3) {
                            return;
                        }
                    }
                } else if (GameScreen.isKeyPressed(128)) {
                    // Moves to the next slot with a nonzero skill level, wrapping 5 to 0, at most
                    // six tries. From slot 0 with levels {0,0,2,0,0,0} it stops at 2; if all are 0
                    // it ends back on the slot it started from.
                    int attempts = 0;
                    do {
                        slot++;
                        if (slot > 5) {
                            slot = 0;
                        }
                        attempts++;
                    } while (skillLevels[slot] == 0 && attempts < 6);
                    if (skillLevels[slot] > 0) {
                        GameScreen2.magicIconTimer = 10;
                    }
                }
                // The first held direction in this order wins, so holding two keys never moves
                // diagonally.
                if (GameScreen.isKeyDown(4)) {
                    moving = true;
                    facing = 0;
                } else if (GameScreen.isKeyDown(256)) {
                    moving = true;
                    facing = 1;
                } else if (GameScreen.isKeyDown(16)) {
                    moving = true;
                    facing = 2;
                } else if (GameScreen.isKeyDown(64)) {
                    moving = true;
                    facing = 3;
                } else {
                    // Mana returns only while standing still, by manaRegen every fourth frame,
                    // capped at maxMana.
                    moving = false;
                    if (GameScreen.frameCount % 4 == 0) {
                        mana += manaRegen;
                        if (mana >= maxMana) {
                            mana = maxMana;
                        }
                    }
                }
                // Runs even when standing still: move() then returns 3 at once, which leaves
                // nearbyUnit as it was.
                move();
                // A unit of another team in nearbyUnit starts a melee strike in state 2.
                if (nearbyUnit != null && nearbyUnit.team != team) {
                    setState(2);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    //怪物状态机 追击
    public void updateChase() {
        switch (state) {
            case 5:
                // While steps remain, a path longer than 5 tiles is dropped after its fifth tile
                // and searched again from state 11; leaving state 5 clears the path and target in
                // exitState.
                if (pathIndex < pathLength) {
                    if (pathLength > 5 && pathIndex == 5 && target != null) {
                        setState(11);
                    } else {
                        // followPath may set nearbyUnit: an ally blocking the way sends the unit
                        // back to roaming, and an enemy starts a strike.
                        followPath();
                        if (nearbyUnit != null) {
                            if (nearbyUnit.team == team) {
                                setState(11);
                            } else {
                                setState(2);
                                return;
                            }
                        }
                    }
                    return;
                } else if (pathLength <= 1) {
                    setState(2);
                    return;
                } else {
                    if (pathIndex == pathLength) {
                        setState(11);
                        return;
                    }
                    return;
                }
            case 11:
                // Roams one step; the search below happens only when that step met no other unit.
                chooseDirection();
                if (nearbyUnit == null) {
                    stateTimer++;
                    Unit unit = findTarget();
                    // Finding a target enters state 5, and enterState(5) plans a path to it at
                    // once.
                    if (unit != null) {
                        target = unit;
                        setState(5);
                        return;
                    } else {
                        stateTimer = 0;
                        return;
                    }
                } else {
                    // An enemy in the way starts a strike; an ally is handled by chooseDirection
                    // turning on its next call.
                    if (nearbyUnit.team != team) {
                        setState(2);
                        return;
                    } else {
                        return;
                    }
                }
            default:
                return;
        }
    }

    //怪物状态机 巡逻并远程攻击
    public void updateWander() {
        switch (state) {
            case 11:
                // After a shot the timer restarts at -5, so the unit stands for 6 calls and roams
                // for 19, firing on every 25th call. The first cycle starts from 0, so it stands
                // for one call.
                if (stateTimer > 0) {
                    chooseDirection();
                }
                stateTimer++;
                if (stateTimer == 20) {
                    Unit unit = findTarget();
                    if (unit != null) {
                        target = unit;
                        // The shot is spawned before the facing below changes, so it does not
                        // depend on the new facing.
                        spawnAttack(attackSkill);
                        // Faces the target horizontally first, then switches to up or down when
                        // the vertical gap is larger: dx 10 and dy 30 picks right, then down.
                        if (unit.posX > posX) {
                            facing = 3;
                        } else if (unit.posX < posX) {
                            facing = 2;
                        }
                        if (unit.posY > posY && unit.posY - posY > Math.abs(unit.posX - posX)) {
                            facing = 1;
                        } else if (unit.posY < posY && posY - unit.posY > Math.abs(unit.posX - posX)) {
                            facing = 0;
                        }
                        animBase = facing;
                        animFrame = 1;
                        moving = false;
                    }
                    // The reset happens whether or not a target was found.
                    stateTimer = -5;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void chooseDirection() {
        byte heading = facing;
        thinkTimer++;
        // Math.abs of nextInt() % 4 always lands in 0..3.
        if (thinkTimer >= 25) {
            facing = (byte)Math.abs(GameScreen2.random.nextInt() % 4);
            thinkTimer = 0;
        }
        moving = true;
        byte result = move();
        // Turns to the next facing value (3 wraps to 0) when the step hit an edge or tile, or when
        // it did not move (result 3), or when it bumped an ally (result 1). Result 1 guarantees
        // nearbyUnit is set.
        if (result == 3 || result == 1 && nearbyUnit.team == team) {
            facing++;
            if (facing > 3) {
                facing = 0;
            }
        }
    }

    //寻找新目标
    private Unit findTarget() {
        // Returns the first unit within sightRange pixels, not the nearest. Team 1 checks the hero
        // first, then GameScreen2.monsters; other teams check scene.actors. col and row hold
        // pixels here.
        Unit result = null;
        int col = posX >> 8;
        int row = posY >> 8;
        if (team == 1) {
            // The monster list is only searched when the hero is out of sight range.
            int dist = GameScreen.distance(col, row, GameScreen2.hero.posX >> 8, GameScreen2.hero.posY >> 8);
            if (dist <= sightRange) {
                result = GameScreen2.hero;
            } else if (GameScreen2.monsters != null && GameScreen2.monsters.size() > 0) {
                for (int i = 0; i < GameScreen2.monsters.size(); i++) {
                    Unit m = (Unit) GameScreen2.monsters.elementAt(i);
                    int d = GameScreen.distance(col, row, m.posX >> 8, m.posY >> 8);
                    if (d <= sightRange) {
                        return m;
                    }
                }

            }
        } else if (scene.actors != null && scene.actors.length > 0) {
            for (int i = 0; i < scene.actors.length; i++) {
                Unit monster = scene.actors[i];
                int d = GameScreen.distance(col, row, monster.posX >> 8, monster.posY >> 8);
                if (d <= sightRange) {
                    return monster;
                }
            }

        }
        return result;
    }

    //状态进入
    private void enterState(int s) {
        state = (byte)s;
        switch (s) {
            case 1:
                // Shows frame 0 of the walk sequence for the current facing, standing still.
                animBase = facing;
                animFrame = 0;
                moving = false;
                break;
            case 3:
                // Saves the facing for spawnAttack, which may run several frames later when draw
                // finishes the cast effect.
                lastDirection = facing;
                animBase = facing;
                animFrame = 0;
                moving = false;
                // Style 0 or 2 shows effect 9 and style 1 effect 10; other styles leave effectId
                // as it was.
                byte styleType = GameScreen2.castStyles[slot];
                // Cost is the base cost times the skill level, less manaCostCut percent. Base 10 at
                // level 3 is 30, and manaCostCut 20 removes 600/100 = 6, leaving 24.
                int spellCost = GameScreen2.skillStats[slot][2] * skillLevels[slot];
                int finalCost = spellCost - spellCost * manaCostCut / 100;
                // The comparison is strict: with mana 24 a cost of 24 is refused. A refused cast
                // sets state 1 directly, spends nothing and keeps the cast animation fields just
                // set.
                if (finalCost < mana) {
                    mana -= finalCost;
                    if (styleType == 0 || styleType == 2) {
                        effectId = 9;
                    } else if (styleType == 1) {
                        effectId = 10;
                    }
                } else {
                    state = 1;
                    break;
                }
                frameCounter = 0;
                // Style 0 fires its projectiles from draw when the effect ends; any other style
                // acts at once through useSkill.
                if (styleType != 0) {
                    useSkill();
                }
                break;
            case 5:
                pathIndex = 0;
                // Needs target to be set. The result code is not checked; on failure pathLength
                // stays 0, which updateChase then treats as a strike.
                findPath(scene.tileMap, posX >> 8, posY >> 8, target.posX >> 8, target.posY >> 8);
                animBase = facing;
                animFrame = 0;
                break;
            case 11:
                animBase = facing;
                animFrame = 0;
                stateTimer = 0;
                if (nearbyUnit != null && nearbyUnit.team == team) {
                    // (facing + 6) % 4 maps 0 to 2, 1 to 3, 2 to 0 and 3 to 1, turning away along
                    // the other axis when an ally is adjacent.
                    facing = (byte)((facing + 6) % 4);
                }
                moving = true;
                break;
            case 2:
                // Strike sequences sit four sequence indexes after the walk sequences.
                animBase = (byte)(facing + 4);
                animFrame = 0;
                stateTimer = 0;
                moving = false;
                break;
        }
    }

    /**
     * Runs on the outgoing state before enterState, so leaving a cast always removes its effect,
     * and leaving state 5 always forgets the path and the target.
     */
    private void exitState() {
        switch (state) {
            case 3:
                effectId = -1;
                break;
            case 5:
                pathX = null;
                pathY = null;
                target = null;
                break;
        }
    }

    public void setState(int s) {
        exitState();
        enterState(s);
    }

    //单位移动
    public byte move() {
        if (!moving) {
            return 3;
        }
        TileMap mapRef = scene.tileMap;
        animBase = facing;
        // The walk frame advances on every call and wraps to 0 after the sequence's last frame.
        if (GameScreen.frameCount % 1 == 0) {
            animFrame++;
            if (animFrame > sprite.getFrameCount(animBase) - 1) {
                animFrame = 0;
            }
        }
        switch (facing) {
            case 0:
                // Vertical steps are scaled by the tile aspect 16/22: 512 * 16 / 22 = 372, about
                // 1.45 pixels per step.
                posY = posY - moveSpeed * 16 / 22;
                // height << 7 is half the height in fixed point, so the box's top edge stops at
                // pixel row 0; the other three edges clamp the same way and skip the unit and tile
                // checks.
                if (posY < (height << 7)) {
                    posY = height << 7;
                    return 3;
                }
                break;
            case 1:
                posY = posY + moveSpeed * 16 / 22;
                if (posY > (mapRef.mapHeight * 16 - height / 2 << 8)) {
                    posY = mapRef.mapHeight * 16 - height / 2 << 8;
                    return 3;
                }
                break;
            case 2:
                posX = posX - moveSpeed;
                if (posX < (width << 7)) {
                    posX = width << 7;
                    return 3;
                }
                break;
            case 3:
                posX = posX + moveSpeed;
                if (posX > (mapRef.mapWidth * 22 - width / 2 << 8)) {
                    posX = mapRef.mapWidth * 22 - width / 2 << 8;
                    return 3;
                }
                break;
        }
        Unit[] occupants = scene.getAllActors();
        // A list of one entry is not searched; findBlocker skips this unit itself when it is in
        // the list.
        if (occupants != null && occupants.length > 1) {
            nearbyUnit = findBlocker(occupants);
            if (nearbyUnit != null) {
                moving = false;
                return 1;
            }
        }
        // Tiles are checked only after no unit was hit, because findBlocker has already moved the
        // unit back by one step.
        boolean tileBlocked = resolveMapCollision(mapRef);
        if (tileBlocked) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Samples the tile attributes along the leading edge of the box for the current facing: the
     * row under the top or bottom edge, or the column under the left or right edge. Returns null
     * for a facing outside 0..3.
     */
    public byte[] getTileCells(TileMap m) {
        int startCol = 0;
        int endCol = 0;
        int startRow = 0;
        int endRow = 0;
        int sampleCols = 0;
        int sampleRows = 0;
        byte[] tiles = null;
        int left = (posX >> 8) - (width >> 1);
        int top = (posY >> 8) - (height >> 1);
        switch (facing) {
            case 0:
                // With a center of 50 and width 16, left is 42, so columns 42/22 = 1 through 57/22
                // = 2 are sampled, giving two tiles; tileAttr is indexed [column][row].
                startCol = (byte)(left / 22);
                endCol = (byte)((left + width - 1) / 22);
                startRow = (byte)(top / 16);
                endRow = startRow;
                sampleCols = endCol - startCol + 1;
                sampleRows = 1;
                tiles = new byte[sampleCols * sampleRows];
                for (int j = 0; j < sampleCols; j++) {
                    tiles[j] = m.tileAttr[startCol + j][startRow];
                }
                break;
            case 1:
                startCol = (byte)(left / 22);
                endCol = (byte)((left + width - 1) / 22);
                startRow = (byte)((top + height - 1) / 16);
                endRow = startRow;
                sampleCols = endCol - startCol + 1;
                sampleRows = 1;
                tiles = new byte[sampleCols * sampleRows];
                for (int j = 0; j < sampleCols; j++) {
                    tiles[j] = m.tileAttr[startCol + j][startRow];
                }
                break;
            case 2:
                startCol = (byte)(left / 22);
                endCol = startCol;
                startRow = (byte)(top / 16);
                endRow = (byte)((top + height - 1) / 16);
                sampleCols = 1;
                sampleRows = endRow - startRow + 1;
                tiles = new byte[sampleCols * sampleRows];
                for (int j = 0; j < sampleRows; j++) {
                    tiles[j] = m.tileAttr[startCol][startRow + j];
                }
                break;
            case 3:
                startCol = (byte)((left + width - 1) / 22);
                endCol = startCol;
                startRow = (byte)(top / 16);
                endRow = (byte)((top + height - 1) / 16);
                sampleCols = 1;
                sampleRows = endRow - startRow + 1;
                tiles = new byte[sampleCols * sampleRows];
                for (int j = 0; j < sampleRows; j++) {
                    tiles[j] = m.tileAttr[startCol][startRow + j];
                }
                break;
        }
        return tiles;
    }

    /**
     * Pushes the box out of the blocking tile found at its leading edge and writes the new center
     * back to posX/posY, dropping the fractional bits. Returns true when a tile blocked the step
     * (or the sample was null) and false when the way was clear.
     */
    public boolean resolveMapCollision(TileMap map) {
        boolean resolved = true;
        byte[] tiles = getTileCells(map);
        if (tiles == null) {
            return true;
        }
        int len = tiles.length;
        int blockedCount = 0;
        byte blockType = 0;
        int left = (posX >> 8) - (width >> 1);
        int top = (posY >> 8) - (height >> 1);
        // blockedCount counts values 1 to 5 for the corner slide below, while blockType also
        // treats 7 as a full block.
        for (int i = 0; i < len; i++) {
            if (tiles[i] >= 1 && tiles[i] <= 5) {
                blockedCount++;
            }
        }
        // A full block (1 or 7) always ends the scan. A type 2 ends it only when facing left and a
        // type 3 only when facing right; otherwise a later tile can replace the earlier type.
        for (int i = 0; i < len; i++) {
            if (tiles[i] == 1 || tiles[i] == 7) {
                blockType = 1;
                break;
            }
            if (tiles[i] == 2) {
                blockType = 2;
                if (facing == 2) {
                    break;
                }
            }
            if (tiles[i] == 3) {
                blockType = 3;
                if (facing == 3) {
                    break;
                }
            }
        }
        int tilePos = 0;
        switch (blockType) {
            case 1:
                switch (facing) {
                    case 0:
                        // Full block: the box edge snaps to the tile boundary it crossed. Facing
                        // up from top 37 gives (37/16+1)*16 = 48; facing down with top 40 and
                        // height 16 gives 55/16*16 - 16 = 32, so the bottom edge ends just above
                        // row 3.
                        top = (top / 16 + 1) * 16;
                        break;
                    case 1:
                        top = (top + height - 1) / 16 * 16 - height;
                        break;
                    case 2:
                        left = (left / 22 + 1) * 22;
                        break;
                    case 3:
                        left = (left + width - 1) / 22 * 22 - width;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (facing) {
                    case 0:
                        // tilePos is the column of a type 2 tile at either end of the sample. It
                        // stays 0 when neither end matches, and 0 skips the half test so the full
                        // push applies.
                        if (tiles[len - 1] == 2) {
                            tilePos = (left + width - 1) / 22;
                        } else if (tiles[0] == 2) {
                            tilePos = left / 22;
                        }
                        boolean overlapsUp = true;
                        if (tilePos != 0) {
                            int centerX = tilePos * 22 + 11;
                            // The push applies only when the box spans [left, left+width) overlap
                            // the right half of the column, from centerX up to centerX + 11.
                            if (left <= centerX - width || left >= centerX + 11) {
                                overlapsUp = false;
                            }
                        }
                        if (overlapsUp) {
                            top = (top / 16 + 1) * 16;
                        }
                        break;
                    case 1:
                        if (tiles[len - 1] == 2) {
                            tilePos = (left + width - 1) / 22;
                        } else if (tiles[0] == 2) {
                            tilePos = left / 22;
                        }
                        boolean overlapsDown = true;
                        if (tilePos != 0) {
                            int centerX = tilePos * 22 + 11;
                            if (left <= centerX - width || left >= centerX + 11) {
                                overlapsDown = false;
                            }
                        }
                        if (overlapsDown) {
                            top = (top + height - 1) / 16 * 16 - height;
                        }
                        break;
                    case 2:
                        left = (left / 22 + 1) * 22;
                        break;
                    case 3:
                        // Moving right into a type 2 tile, the box's right edge may go no further
                        // than the tile column's center.
                        int limitX = (left + width - 1) / 22 * 22 + 11 - width;
                        left = left < limitX ? left : limitX;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (facing) {
                    case 0:
                        if (tiles[len - 1] == 3) {
                            tilePos = (left + width - 1) / 22;
                        } else if (tiles[0] == 3) {
                            tilePos = left / 22;
                        }
                        boolean overlapsUp = true;
                        if (tilePos != 0) {
                            int centerX = tilePos * 22 + 11;
                            // Type 3 uses the left half of the column, from centerX - 11 up to
                            // centerX: no overlap when the box ends before it or starts at or
                            // after the center.
                            if (left + width <= centerX - 11 || left >= centerX) {
                                overlapsUp = false;
                            }
                        }
                        if (overlapsUp) {
                            top = (top / 16 + 1) * 16;
                        }
                        break;
                    case 1:
                        if (tiles[len - 1] == 3) {
                            tilePos = (left + width - 1) / 22;
                        } else if (tiles[0] == 3) {
                            tilePos = left / 22;
                        }
                        boolean overlapsDown = true;
                        if (tilePos != 0) {
                            int centerX = tilePos * 22 + 11;
                            if (left + width <= centerX - 11 || left >= centerX) {
                                overlapsDown = false;
                            }
                        }
                        if (overlapsDown) {
                            top = (top + height - 1) / 16 * 16 - height;
                        }
                        break;
                    case 2:
                        // Moving left into a type 3 tile, the box's left edge may go no further
                        // than the center of its column.
                        int limitX = (left / 22 + 1) * 22 - 11;
                        left = limitX < left ? left : limitX;
                        break;
                    case 3:
                        left = (left + width - 1) / 22 * 22 - width;
                        break;
                    default:
                        break;
                }
                break;
            default:
                resolved = false;
                break;
        }
        // Corner slide: when exactly one sampled tile blocks and its neighbor at the other end is
        // free, a box overlapping the blocked cell by 5 pixels or less is slid clear. Moving up
        // with left 30 and width 16, (30+16) % 22 = 2, so left becomes 28; with left 19, 22 - 19 %
        // 22 = 3 moves it to 22.
        if (blockedCount == 1) {
            if (blockType == 1 && (facing == 0 || facing == 1)) {
                if (tiles[0] == 0) {
                    int adjustment = (left + width) % 22;
                    if (adjustment <= 5) {
                        left -= adjustment;
                    }
                } else if (tiles[len - 1] == 0) {
                    int adjustment = 22 - left % 22;
                    if (adjustment <= 5) {
                        left += adjustment;
                    }
                }
            } else if (blockType == 1 && (facing == 2 || facing == 3)) {
                if (tiles[0] == 0) {
                    // The same slide for horizontal moves, along rows 16 pixels high.
                    int adjustment = (top + height) % 16;
                    if (adjustment <= 5) {
                        top -= adjustment;
                    }
                } else if (tiles[len - 1] == 0) {
                    int adjustment = 16 - top % 16;
                    if (adjustment <= 5) {
                        top += adjustment;
                    }
                }
            }
        }
        if (resolved) {
            // Converts the box's left/top back to a fixed-point center; this runs only when a tile
            // blocked the step, so a free step keeps its fractional bits.
            posX = left + (width >> 1) << 8;
            posY = top + (height >> 1) << 8;
        }
        return resolved;
    }

    /**
     * Overlap test on fixed-point centers: the limits are half the summed sizes, so widths 16 and
     * 20 give 36 << 7 = 4608, which is 18 pixels. Only the first overlapping unit in array order
     * is returned.
     */
    public Unit findBlocker(Unit[] units) {
        Unit blocker = null;
        boolean found = false;
        int dimA = 0;
        int dimB = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != this) {
                int otherX = units[i].posX;
                int otherY = units[i].posY;
                dimA = width + units[i].width << 7;
                dimB = height + units[i].height << 7;
                if (Math.abs(posX - otherX) < dimA && Math.abs(posY - otherY) < dimB) {
                    found = true;
                    blocker = units[i];
                    break;
                }
            }
        }
        // Undoes the step move() just took, using the same expression, so the position returns
        // exactly to where it was before the step.
        if (found) {
            if (facing == 0) {
                posY = posY + moveSpeed * 16 / 22;
            } else if (facing == 1) {
                posY = posY - moveSpeed * 16 / 22;
            } else if (facing == 2) {
                posX = posX + moveSpeed;
            } else {
                posX = posX - moveSpeed;
            }
        }
        return blocker;
    }

    //绘制 单位 状态机
    public void draw(TileMap map, Graphics g) {
        // Set when a strike or cast ends; the state change waits until after drawing, so the last
        // frame of the old animation still appears.
        boolean exitReached = false;
        switch (state) {
            case 2:
                if (GameScreen.frameCount % 1 == 0) {
                    // The strike plays up to its last frame and then holds it; each draw at the
                    // last frame counts one in stateTimer.
                    if (animFrame < sprite.getFrameCount(animBase) - 1) {
                        animFrame++;
                    }
                    if (animFrame == sprite.getFrameCount(animBase) - 1) {
                        if (nearbyUnit != null) {
                            // Damage lands once: nearbyUnit is cleared right after, so the two
                            // remaining held frames hit nothing.
                            nearbyUnit.takeDamage(attackPower);
                        }
                        nearbyUnit = null;
                        stateTimer++;
                        // After three held frames the hero returns to state 1 and a mode 1 monster
                        // to roaming; any other unit resets the counter and stays in state 2.
                        if (stateTimer == 3) {
                            if (this == GameScreen2.hero) {
                                nextState = 1;
                                exitReached = true;
                            } else if (mode == 1) {
                                nextState = 11;
                                exitReached = true;
                            }
                            stateTimer = 0;
                        }
                    }
                    break;
                } else {
                    break;
                }
            case 3:
                frameCounter++;
                // Style 0 casts fire their projectiles on the effect's last frame, then the caster
                // returns to state 1.
                if (frameCounter == GameScreen2.magicSprite.getFrameCount(effectId) - 1) {
                    if (GameScreen2.castStyles[slot] == 0) {
                        spawnAttack(slot);
                    }
                    nextState = 1;
                    exitReached = true;
                }
                break;
        }
        short localOffsetX = sprite.getTableX(animBase, animFrame);
        short localOffsetY = sprite.getTableY(animBase, animFrame);
        int screenX = (posX >> 8) - localOffsetX - (map.cameraX >> 8) + GameScreen.viewOffsetX;
        int screenY = (posY >> 8) - localOffsetY - (map.cameraY >> 8) + GameScreen.viewOffsetY - 1;
        sprite.drawFrameSeqHere(animBase, animFrame, screenX, screenY);
        if (effectId >= 0) {
            int effectX = (posX >> 8) - GameScreen2.magicSprite.getFrameWidthAt(effectId, frameCounter) / 2 - (map.cameraX >> 8) + GameScreen.viewOffsetX;
            int effectY = (posY >> 8) - GameScreen2.magicSprite.getFrameHeightAt(effectId, frameCounter) / 2 - (map.cameraY >> 8) + GameScreen.viewOffsetY;
            GameScreen2.magicSprite.drawFrameSeqHere(effectId, frameCounter, effectX, effectY);
        }
        // Plays sequence 11 under the unit, aligned to the bottom of its box, and advances one
        // frame every fourth game frame until the sequence's last frame.
        if (effectFrame < GameScreen2.magicSprite.getFrameCount(11) - 1) {
            int effectX = (posX >> 8) - GameScreen2.magicSprite.getFrameWidthAt(11, effectFrame) / 2 - (map.cameraX >> 8) + GameScreen.viewOffsetX;
            int effectY = (posY >> 8) + height - GameScreen2.magicSprite.getFrameHeightAt(11, effectFrame) - (map.cameraY >> 8) + GameScreen.viewOffsetY;
            GameScreen2.magicSprite.drawFrameSeqHere(11, effectFrame, effectX, effectY);
            if (GameScreen.frameCount % 4 == 0) {
                effectFrame++;
            }
        }
        if (flashTimer > 0 && this != GameScreen2.hero) {
            byte barWidth = 20;
            byte barHeight = 4;
            // screenX + localOffsetX is the unit's center on screen, so the 20 pixel bar is
            // centered 6 pixels above the sprite.
            int barX = screenX + localOffsetX - barWidth / 2;
            int barY = screenY - 6;
            GameScreen.fillRectAlpha(g, barX, barY, barWidth, barHeight, -65536);
            // The front bar is scaled to the remaining health: 250 of 500 fills 10 of the 20
            // pixels.
            GameScreen.fillRectAlpha(g, barX, barY, barWidth * health / maxHealth, barHeight, -256);
            flashTimer--;
        }
        if (exitReached) {
            setState(nextState);
        }
    }

    //寻路
    public byte findPath(TileMap map, int startX, int startY, int targetX, int targetY) {
        byte startCol = (byte)(startX / 22);
        byte startRow = (byte)(startY / 16);
        byte goalCol = (byte)(targetX / 22);
        byte goalRow = (byte)(targetY / 16);
        boolean solved = false;
        pathLength = 0;
        // A goal tile that is not walkable fails at once, before any arrays are allocated.
        if (map.tileAttr[goalCol][goalRow] != 0) {
            return 2;
        }
        // These locals are map sizes in tiles and hide the unit's own width and height fields.
        byte width = map.mapWidth;
        byte height = map.mapHeight;
        // Each tile enters the open list at most once (visited goes 0 to 1 to 2 and never back),
        // so node ids never exceed the tile count.
        int nodeCount = width * height;
        int[] openList = new int[nodeCount];
        byte[] nodeX = new byte[nodeCount];
        byte[] nodeY = new byte[nodeCount];
        short[] fCost = new short[nodeCount];
        short[] hCost = new short[nodeCount];
        short[][] gCost = new short[width][height];
        byte[][] visited = new byte[width][height];
        byte[][] parentX = new byte[width][height];
        byte[][] parentY = new byte[width][height];
        pathIndex = 0;
        int openCount = 0;
        int nodeId = 0;
        // openList is a binary min-heap of node ids ordered by fCost. Node ids index nodeX, nodeY,
        // fCost and hCost, while gCost, visited and the parents are indexed per tile. The start
        // node keeps g, h and f at 0.
        openList[openCount] = nodeId;
        nodeX[openList[openCount]] = startCol;
        nodeY[openList[openCount]] = startRow;
        visited[startCol][startRow] = 1;
        openCount++;
        nodeId++;
        while (true) {
            if (openCount <= 0) {
                solved = false;
                break;
            }
            // 取出堆顶(f值最小)的节点
            byte currentX = nodeX[openList[0]];
            byte currentY = nodeY[openList[0]];
            visited[currentX][currentY] = 2;
            openList[0] = openList[openCount - 1];
            openCount--;
            int parent = 0;
            int smallest = 0;
            // Sift-down: the children of heap index p are (p+1)*2-1 and (p+1)*2, and the smaller
            // child is swapped up until the heap order holds.
            do {
                parent = smallest;
                if ((parent + 1) * 2 <= openCount - 1) {
                    if (fCost[openList[parent]] > fCost[openList[(parent + 1) * 2 - 1]]) {
                        smallest = (parent + 1) * 2 - 1;
                    }
                    if (fCost[openList[smallest]] > fCost[openList[(parent + 1) * 2]]) {
                        smallest = (parent + 1) * 2;
                    }
                } else if ((parent + 1) * 2 - 1 <= openCount - 1 && fCost[openList[parent]] > fCost[openList[(parent + 1) * 2 - 1]]) {
                    smallest = (parent + 1) * 2 - 1;
                }
                if (parent == smallest) {
                    break;
                }
                int temp = openList[parent];
                openList[parent] = openList[smallest];
                openList[smallest] = temp;
            } while (true);
            for (byte offsetX = -1; offsetX <= 1; offsetX++) {
                for (byte offsetY = -1; offsetY <= 1; offsetY++) {
                    // Of the eight offsets only the four with |dx|+|dy| = 1 are used, in the order
                    // left, up, down, right.
                    if (Math.abs(offsetX) + Math.abs(offsetY) == 1) {
                        byte childX = (byte)(currentX + offsetX);
                        byte childY = (byte)(currentY + offsetY);
                        if (childX >= 0 && childY >= 0 && childX <= map.mapWidth - 1 && childY <= map.mapHeight - 1 && map.tileAttr[childX][childY] == 0) {
                            if (visited[childX][childY] != 2) {
                                if (visited[childX][childY] != 1) {
                                    openList[openCount] = nodeId;
                                    nodeX[openList[openCount]] = childX;
                                    nodeY[openList[openCount]] = childY;
                                    visited[childX][childY] = 1;
                                    openCount++;
                                    nodeId++;
                                    gCost[childX][childY] = (short)(gCost[currentX][currentY] + 1);
                                    hCost[openList[openCount - 1]] = (short)(Math.abs(childX - goalCol) + Math.abs(childY - goalRow));
                                    fCost[openList[openCount - 1]] = (short)(gCost[childX][childY] + hCost[openList[openCount - 1]]);
                                    parentX[childX][childY] = currentX;
                                    parentY[childX][childY] = currentY;
                                    // Sift-up: the parent of heap index c is (c+1)/2-1, so both 1
                                    // and 2 lead to 0.
                                    for (int child = openCount - 1; child > 0 && fCost[openList[child]] < fCost[openList[(child + 1) / 2 - 1]]; child = (child + 1) / 2 - 1) {
                                        int swap = openList[(child + 1) / 2 - 1];
                                        openList[(child + 1) / 2 - 1] = openList[child];
                                        openList[child] = swap;
                                    }
                                } else if (visited[childX][childY] == 1) {
                                    short newG = (short)(gCost[currentX][currentY] + 1);
                                    if (newG < gCost[childX][childY]) {
                                        parentX[childX][childY] = currentX;
                                        parentY[childX][childY] = currentY;
                                        gCost[childX][childY] = newG;
                                        // A cheaper route to a tile already in the open list
                                        // lowers its f value, after a linear scan to find its heap
                                        // slot, and then sifts it up.
                                        for (int index = 0; index < openCount; index++) {
                                            if (nodeX[openList[index]] == childX && nodeY[openList[index]] == childY) {
                                                fCost[openList[index]] = (short)(newG + hCost[openList[index]]);
                                                for (int child = index; child > 0 && fCost[openList[child]] < fCost[openList[(child + 1) / 2 - 1]]; child = (child + 1) / 2 - 1) {
                                                    int swap = openList[(child + 1) / 2 - 1];
                                                    openList[(child + 1) / 2 - 1] = openList[child];
                                                    openList[child] = swap;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The search ends as soon as the goal enters the open list, not when it is taken off
            // the heap. When start and goal are the same tile the goal is closed at once, so the
            // loop runs until the open list empties and returns 2.
            if (visited[goalCol][goalRow] == 1) {
                solved = true;
                break;
            }
        }
        if (solved) {
            byte cx = goalCol;
            byte cy = goalRow;
            // First counts parent hops from goal to start, then fills the arrays backwards, so the
            // start tile is not stored. Start (2,2) to goal (4,2) gives pathLength 2 and pathX
            // {3,4}.
            do {
                byte nx = parentX[cx][cy];
                byte ny = parentY[cx][cy];
                cx = nx;
                cy = ny;
                pathLength++;
            } while (cx != startCol || cy != startRow);
            pathX = new byte[pathLength];
            pathY = new byte[pathLength];
            int step = pathLength;
            byte px = goalCol;
            byte py = goalRow;
            do {
                step--;
                pathX[step] = px;
                pathY[step] = py;
                byte px2 = parentX[px][py];
                byte py2 = parentY[px][py];
                px = px2;
                py = py2;
            } while (px != startCol || py != startRow);
        }
        if (solved) {
            return 1;
        } else {
            return 2;
        }
    }

    //怪物移动
    public void followPath() {
        if (pathX == null) {
            return;
        }
        int targetX = 256 * (pathX[pathIndex] * 22 + 11);
        int targetY = 256 * (pathY[pathIndex] * 16 + 8);
        if (Math.abs(posX - targetX) < moveSpeed + 256 && Math.abs(posY - targetY) < moveSpeed + 256) {
            pathIndex++;
        }
        if (posX > targetX) {
            facing = 2;
        } else if (posX < targetX) {
            facing = 3;
        } else if (posY < targetY) {
            facing = 1;
        } else if (posY > targetY) {
            facing = 0;
        }
        moving = true;
        move();
    }

    //升级
    public boolean levelUp() {
        boolean upgraded = false;
        // One level per call even when exp covers several thresholds. exp is not spent, and the
        // threshold grows by 100, so levels come at 100, 200, 300 total.
        if (exp >= expForNextLevel) {
            level++;
            expForNextLevel += 100;
            attackPower += 10;
            defense += 10;
            maxHealth += 20;
            maxMana += 20;
            // A level-up refills health and mana to the new maximums and restarts the effect drawn
            // under the unit.
            health = maxHealth;
            mana = maxMana;
            effectFrame = 0;
            upgraded = true;
        }
        return upgraded;
    }

    //使用血瓶
    public void usePotion(int potionType) {
        // Type 0 restores 100 health and type 1 restores 100 mana, capped at the maximum. A potion
        // is used only when one is held and the value is below its maximum, so 450 of 500 becomes
        // 500 and uses one potion.
        if (potionType == 0 && potionCount > 0 && health < maxHealth) {
            health += 100;
            if (health > maxHealth) {
                health = maxHealth;
            }
            potionCount--;
        } else if (potionType == 1 && manaPotionCount > 0 && mana < maxMana) {
            mana += 100;
            if (mana > maxMana) {
                mana = maxMana;
            }
            manaPotionCount--;
        }
    }

    //装备
    public void equipItem(int slotIndex) {
        byte itemId = inventory[slotIndex];
        if (itemId < 0) {
            return;
        }
        // The new item's bonuses are added before the old item's are taken away, and the byte
        // fields wrap if a sum leaves -128..127.
        byte itemCategory = ItemTable.category[itemId];
        attackPower += ItemTable.attack[itemId];
        defense += ItemTable.defense[itemId];
        manaRegen += ItemTable.regenRate[itemId];
        moveSpeed += ItemTable.speed[itemId];
        manaCostCut += ItemTable.mpCost[itemId];
        expBonus += ItemTable.expBonus[itemId];
        goldBonus += ItemTable.goldBonus[itemId];
        skillBonus += ItemTable.skillBonus[itemId];
        int equipIndex = 0;
        // Categories 0, 3, 6 and 9 map to slots 0 to 3; any other category falls back to slot 0.
        if (itemCategory == 0) {
            equipIndex = 0;
        } else if (itemCategory == 3) {
            equipIndex = 1;
        } else if (itemCategory == 6) {
            equipIndex = 2;
        } else if (itemCategory == 9) {
            equipIndex = 3;
        }
        // The previous item, or -1, goes back into the inventory slot the new item came from, so
        // equipping never needs a free slot.
        unequipItem(equipped[equipIndex]);
        inventory[slotIndex] = equipped[equipIndex];
        equipped[equipIndex] = itemId;
    }

    //卸装
    public void unequipItem(int itemId) {
        if (itemId < 0) {
            return;
        }
        attackPower -= ItemTable.attack[itemId];
        defense -= ItemTable.defense[itemId];
        manaRegen -= ItemTable.regenRate[itemId];
        moveSpeed -= ItemTable.speed[itemId];
        manaCostCut -= ItemTable.mpCost[itemId];
        expBonus -= ItemTable.expBonus[itemId];
        goldBonus -= ItemTable.goldBonus[itemId];
        skillBonus -= ItemTable.skillBonus[itemId];
    }

    //添加物品
    public boolean addItem(int itemData) {
        if (itemData == -2) {
            potionCount++;
            return true;
        } else if (itemData == -3) {
            manaPotionCount++;
            return true;
        } else {
            int idx;
            for (idx = 0; idx < 9; idx++) {
                if (inventory[idx] == -1) {
                    inventory[idx] = (byte)itemData;
                    break;
                }
            }
            return idx != 9;
        }
    }

    //技能升级
    public boolean upgradeSkill(int skillIndex) {
        // A skill at level 6 returns true without spending points.
        if (skillLevels[skillIndex] == 6) {
            return true;
        }
        // The cost grows with the next level: a base of 5 taking level 2 to 3 costs 15 points, out
        // of the 105 a unit starts with.
        int cost = GameScreen2.skillStats[skillIndex][3] * (skillLevels[skillIndex] + 1);
        if (skillPoints < cost) {
            return false;
        } else {
            skillPoints -= cost;
            skillLevels[skillIndex]++;
            return true;
        }
    }

    //受伤 显示血条
    public void takeDamage(int rawDamage) {
        // Defense is subtracted and the result floored at 0, so 20 against 10 deals 10. Health
        // itself is not floored and can go below 0.
        int damage = rawDamage - defense;
        if (damage < 0) {
            damage = 0;
        }
        health -= damage;
        if (this != GameScreen2.hero) {
            flashTimer = 10;
        }
    }

    //释放技能
    public void spawnAttack(int styleId) {
        if(scene.effects == null)
        {
            scene.effects = new Vector<Actor>(15);
        }
        // skillStats[styleId] supplies the base count in column 0 and the base damage in column 1.
        // For the six player skills the damage gains 5 per point of level plus skillBonus, so base
        // 20 at level 2 with bonus 1 gives 35, and the byte cast wraps above 127.
        int count = GameScreen2.skillStats[styleId][0];
        int power = 0;
        byte attack = (byte)GameScreen2.skillStats[styleId][1];
        if (styleId < 6) {
            power = skillLevels[styleId];
            power += skillBonus;
            attack = (byte)(attack + power * 5);
        }
        Actor spawned = null;
        int shotAngle = 0;
        switch (styleId) {
            case 0:
                count = power;
                // Angles by lastDirection: up 90, down 270, left 180, right 0.
                switch (lastDirection) {
                    case 0:
                        shotAngle = 90;
                        break;
                    case 1:
                        shotAngle = 270;
                        break;
                    case 2:
                        shotAngle = 180;
                        break;
                    case 3:
                        shotAngle = 0;
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < count; i++) {
                    // Later shots are faster and shorter-lived; power 3 gives speeds 1500, 1900,
                    // 2300 and timerTicks 25, 20, 15.
                    int speed = 1500 + 400 * i;
                    spawned = new Actor(team, posX, posY, speed, shotAngle, attack, (byte)0, (byte)-1, (byte)7);
                    spawned.timerTicks = (byte)(10 + (count - i) * 5);
                    scene.effects.addElement(spawned);
                }
                break;
            case 1:
                // Fan of count shots spread evenly over 90 degrees around the cast direction:
                // count 3 facing up gives 0, 45, 90 plus 45, that is 45, 90 and 135.
                count = count + power - 1;
                for (int i = 0; i < count; i++) {
                    shotAngle = i * 90 / (count - 1);
                    switch (lastDirection) {
                        case 0:
                            shotAngle += 45;
                            break;
                        case 1:
                            shotAngle += 225;
                            break;
                        case 2:
                            shotAngle += 135;
                            break;
                        case 3:
                            shotAngle -= 45;
                            if (shotAngle < 0) {
                                shotAngle += 360;
                            }
                            break;
                        default:
                            break;
                    }
                    spawned = new Actor(team, posX, posY, 1800, shotAngle, attack, (byte)1, (byte)-1, (byte)7);
                    scene.effects.addElement(spawned);
                }
                break;
            case 2:
                // Ring of shots with an integer angle step of 360 / count: count 8 gives 45
                // degrees apart.
                count = count + (power - 1) * 4;
                for (int i = 0; i < count; i++) {
                    shotAngle = i * (360 / count);
                    spawned = new Actor(team, posX, posY, 1800, shotAngle, attack, (byte)2, (byte)-1, (byte)7);
                    scene.effects.addElement(spawned);
                }
                break;
            case 3:
                count = count + (power - 1) * 3;
                Random spawnRng = new Random();
                for (int i = 0; i < count; i++) {
                    // Drops land within about ±78 pixels horizontally (nextInt() % 20000 in fixed
                    // point) and start 6000 to 17999 units, about 23 to 70 pixels, above the
                    // caster. They fall at 270 degrees and pass through tiles.
                    int dropX = posX + spawnRng.nextInt() % 20000;
                    int dropY = posY - Math.abs(spawnRng.nextInt() % 12000) - 6000;
                    spawned = new Actor(team, dropX, dropY, 1200, 270, attack, (byte)3, (byte)6, (byte)8);
                    // % of a possibly negative int gives -4..4, so timerTicks ranges over 6 to 14.
                    spawned.timerTicks = (byte)(10 + spawnRng.nextInt() % 5);
                    spawned.ignoresTiles = true;
                    scene.effects.addElement(spawned);
                }
                break;
            case 6:
                int homingDamage = 10;
                // Needs target set and a nonzero distance. setVelocity replaces the angle-0
                // heading with the direction to the target: dx 30, dy 40 and distance 50 at speed
                // 1500 give (900, 1200).
                int distance = GameScreen.distance(posX >> 8, posY >> 8, target.posX >> 8, target.posY >> 8);
                int dy = target.posY - posY >> 8;
                int dx = target.posX - posX >> 8;
                for (int i = 0; i < count; i++) {
                    int speed = 1500 + 400 * i;
                    spawned = new Actor(team, posX, posY, speed, shotAngle, (byte)homingDamage, (byte)4, (byte)-1, (byte)7);
                    spawned.setVelocity(speed * dx / distance, speed * dy / distance);
                    spawned.timerTicks = (byte)(10 + (count - i) * 5);
                    scene.effects.addElement(spawned);
                }
                break;
            case 7:
                // Ten pellets 36 degrees apart with fixed damage 20; style 7 is at or above 6, so
                // skill level and skillBonus do not apply.
                int explDamage = 20;
                int pellets = 10;
                for (int i = 0; i < pellets; i++) {
                    shotAngle = i * (360 / pellets);
                    spawned = new Actor(team, posX, posY, 1800, shotAngle, (byte)explDamage, (byte)5, (byte)-1, (byte)7);
                    scene.effects.addElement(spawned);
                }
                break;
        }
    }

    //技能形态
    public void useSkill() {
        // Only slots 4 and 5 act here; any other slot does nothing.
        switch (slot) {
            case 4:
                int healStrength = skillLevels[4] + skillBonus;
                // Heals maxHealth / (11 - strength): with 500 maximum health, strength 1 heals 50
                // and strength 6 heals 100, capped at maxHealth.
                int healAmount = maxHealth / (11 - healStrength);
                System.out.println("heal=" + healAmount);
                health += healAmount;
                if (health > maxHealth) {
                    health = maxHealth;
                }
                System.out.println("hp=" + health);
                break;
            case 5:
                int dashLevel = skillLevels[5] + skillBonus;
                // Dash: up to 10 + 5 * level steps through move(), stopping at the first step that
                // is not free. Level 2 gives 20 steps, 40 pixels horizontally at the default
                // speed, and the unit ends standing still.
                int steps = 10 + dashLevel * 5;
                for (int i = 0; i < steps; i++) {
                    moving = true;
                    if (move() != 2) {
                        break;
                    }
                }
                moving = false;
                break;
        }
    }
}
