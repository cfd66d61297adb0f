/**
 * A moving spell or projectile. posX and posY are world pixels shifted left 8 bits, and status only
 * moves forward from 0 toward 3.
 */
public class Actor {
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    /**
     * Flight lasts this many update calls unless a hit ends it first; the constructor leaves it at
     * 18.
     */
    public byte timerTicks = 18;
    public byte team;
    // 0 飞行中, 1 命中, 2 消散, 3 结束
    public byte status;
    public byte attackPower = 5;
    public boolean ignoresTiles;
    public byte type;
    public byte endType = -1;
    public byte hitType;
    public byte frameGroup;
    public Unit target;
    /**
     * Shared by every actor for map, camera and unit lookups, so it must be set before any update
     * or draw.
     */
    public static GameMap scene;
    private int frameIndex;

    public Actor(byte team, int x, int y, int speed, int angle, byte power, byte type, byte endType, byte hitType) {
        this.team = team;
        this.posX = x;
        this.posY = y;
        this.velocityX = ((GameScreen.cosine(angle) * speed) >> 8);
        // Vertical speed is negated so a positive sine moves up the screen, and scaled by 16/22,
        // the height-to-width ratio of the 22x16 tiles used in isOnHazardTile.
        this.velocityY = ((-((GameScreen.sine(angle) * 16) * speed) / 22) >> 8);
        this.attackPower = power;
        this.type = type;
        this.endType = endType;
        this.hitType = hitType;
        // 单方向动画不区分朝向
        if (GameScreen2.magicDirections[this.type] == 1) {
            this.frameGroup = 0;
        } else {
            // Each 45-degree step picks a direction group of magicFrames[type] consecutive
            // frames, so angle 100 with 4 frames per group starts at frame 8.
            this.frameGroup = (byte) (angle / 45);
        }
        // Starts on the first frame of the chosen group; draw then cycles within that group while
        // the actor is in flight.
        this.frameIndex = this.frameGroup * GameScreen2.magicFrames[this.type];
        this.status = 0;
    }

    public void setVelocity(int x, int y) {
        this.velocityX = x;
        this.velocityY = y;
    }

    public void update() {
        if (this.status != 0) {
            return;
        }
        if (this.timerTicks > 0) {
            this.posX += this.velocityX;
            this.posY += this.velocityY;
            this.timerTicks = (byte) (this.timerTicks - 1);
            // The tile test runs before the unit test, so a spell entering a tile with attribute 7
            // stops without dealing damage.
            if (isOnHazardTile()) {
                this.status = 1;
            } else {
                findTarget();
                if (!(this.target == null || this.target.team == this.team)) {
                    this.target.takeDamage(this.attackPower);
                    this.status = 1;
                }
            }
            // On the tick the timer runs out, status 2 replaces a hit found that same tick, so the
            // end animation plays even though the damage was already dealt.
            if (this.timerTicks == 0) {
                this.frameIndex = 0;
                this.status = 2;
            }
            if (this.status == 1) {
                // Hit and end effects are separate sequences counted from frame 0, so the flight
                // frame position is dropped.
                this.frameIndex = 0;
            }
        }
    }

    /**
     * Advances one animation frame per call, so animation speed follows draw calls; update only
     * resets frameIndex when the status changes.
     */
    public void draw() {
        if (this.status != 3) {
            if (this.status == 0) {
                int imgWidth = GameScreen2.magicSprite.getFrameWidthAt(this.type, this.frameIndex) >> 1;
                int imgHeight = GameScreen2.magicSprite.getFrameHeightAt(this.type, this.frameIndex) >> 1;
                // Frames are centred on the world position: shifting posX right 8 gives pixels,
                // then the camera and view offsets map that to the screen.
                int screenX = (this.posX >> 8) - imgWidth;
                screenX -= scene.tileMap.cameraX >> 8;
                screenX += GameScreen.viewOffsetX;
                int screenY = ((this.posY >> 8) - imgHeight) - 4;
                screenY -= scene.tileMap.cameraY >> 8;
                screenY += GameScreen.viewOffsetY;
                GameScreen2.magicSprite.drawFrameSeqHere(this.type, this.frameIndex, screenX, screenY);
                this.frameIndex++;
                // Wraps inside the direction group: with 4 frames per group and group 2, frames
                // run 8 to 11 and then back to 8.
                if (this.frameIndex > (((this.frameGroup + 1) * GameScreen2.magicFrames[this.type]) - 1)) {
                    this.frameIndex = this.frameGroup * GameScreen2.magicFrames[this.type];
                }
            } else if (this.status == 2) {
                if (this.endType >= 0) {
                    int imgWidth = GameScreen2.magicSprite.getFrameWidthAt(this.endType, this.frameIndex) >> 1;
                    int imgHeight = GameScreen2.magicSprite.getFrameHeightAt(this.endType, this.frameIndex) >> 1;
                    int screenX = (this.posX >> 8) - imgWidth;
                    screenX -= scene.tileMap.cameraX >> 8;
                    screenX += GameScreen.viewOffsetX;
                    int screenY = (this.posY >> 8) - imgHeight;
                    screenY -= scene.tileMap.cameraY >> 8;
                    screenY += GameScreen.viewOffsetY;
                    GameScreen2.magicSprite.drawFrameSeqHere(this.endType, this.frameIndex, screenX, screenY);
                    this.frameIndex++;
                    // The end sequence plays once; after its last frame the actor is finished and
                    // draws nothing more.
                    if (this.frameIndex > (GameScreen2.magicSprite.getFrameCount(this.endType) - 1)) {
                        this.status = 3;
                        return;
                    }
                    return;
                }
                // A negative endType means no end animation, so the actor finishes at once.
                this.status = 3;
            } else if (this.status == 1) {
                int imgWidth = GameScreen2.magicSprite.getFrameWidthAt(this.hitType, this.frameIndex) >> 1;
                int imgHeight = GameScreen2.magicSprite.getFrameHeightAt(this.hitType, this.frameIndex) >> 1;
                // 命中特效跟随目标
                if (this.target != null) {
                    this.posX = this.target.posX;
                    this.posY = this.target.posY;
                }
                int screenX = (this.posX >> 8) - imgWidth;
                screenX -= scene.tileMap.cameraX >> 8;
                screenX += GameScreen.viewOffsetX;
                int screenY = (this.posY >> 8) - imgHeight;
                screenY -= scene.tileMap.cameraY >> 8;
                screenY += GameScreen.viewOffsetY;
                GameScreen2.magicSprite.drawFrameSeqHere(this.hitType, this.frameIndex, screenX, screenY);
                this.frameIndex++;
                if (this.frameIndex > (GameScreen2.magicSprite.getFrameCount(this.hitType) - 1)) {
                    this.status = 3;
                }
            }
        }
    }

    /**
     * Picks the first unit in array order on another team whose box overlaps the current flight
     * frame; a null or empty unit list leaves target unchanged.
     */
    private void findTarget() {
        Unit[] actors = scene.getAllActors();
        if (actors != null && actors.length >= 1) {
            Unit hitActor = null;
            int hitX = 0;
            int hitY = 0;
            int len = actors.length;
            for (int i = 0; i < len; i++) {
                if (actors[i].team != this.team) {
                    int tx = actors[i].posX;
                    int ty = actors[i].posY;
                    // Each bound is the sum of the two widths or heights shifted left 7, half the
                    // sum on the 8-bit fixed-point scale: a 16-wide frame and a 24-wide unit must
                    // be closer than 5120, which is 20 pixels.
                    if (Math.abs(this.posX - tx) < (GameScreen2.magicSprite.getFrameWidthAt(this.type, this.frameIndex) + actors[i].width) << 7 && Math.abs(this.posY - ty) < (GameScreen2.magicSprite.getFrameHeightAt(this.type, this.frameIndex) + actors[i].height) << 7) {
                        hitActor = actors[i];
                        break;
                    }
                }
            }
            this.target = hitActor;
        }
    }

    /**
     * Positions outside the map never collide, and actors that ignore tiles skip the test.
     */
    private boolean isOnHazardTile() {
        if (this.ignoresTiles) {
            return false;
        }
        boolean collision = false;
        // 地图格子尺寸 22x16
        int col = (this.posX >> 8) / 22;
        int row = (this.posY >> 8) / 16;
        // Columns divide pixel x by 22 and rows divide pixel y by 16, so posX 12800 is pixel 50
        // and column 2.
        if (col < 0 || col > scene.tileMap.mapWidth - 1 || row < 0 || row > scene.tileMap.mapHeight - 1) {
            return false;
        }
        // tileAttr is indexed column first.
        if (scene.tileMap.tileAttr[col][row] == 7) {
            collision = true;
        }
        return collision;
    }
}
