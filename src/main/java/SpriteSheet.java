/*
 * Cuts rectangular frames out of one or more images and draws them plain, flipped or rotated.
 * Frames live in parallel arrays up to a fixed capacity, each recording its image, source corner
 * and size; sequence slots list frame numbers with a transform code per position, and optional
 * reference arrays point into a table of coordinate pairs. Drawing narrows the clip to the frame's
 * box and draws the whole image shifted so only that rectangle shows. Images must be added before
 * the frames cut from them, and methods without a Graphics argument need setGraphics called first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    private Image[] images;
    private short capacity;
    private short count;
    private short[] imageIndex;
    private short[] srcX;
    private short[] srcY;
    private short[] frameWidth;
    private short[] frameHeight;
    private byte[][] frameSeq;
    private byte[][] frameTransforms;
    private byte[][] frameRefs;
    private short[] indexTable;
    private static Graphics graphics;
    /**
     * Maps transform codes 0 to 7 to DirectGraphics manipulations, so every code drawn must lie in
     * that range; codes 4 to 7 include a quarter turn, which swaps width and height.
     */
    private static final short[] TRANSFORMS = new short[]{0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL,
            DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_90,
            DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90};

    /**
     * A seqSlots of 0 or less leaves the sequence, transform and reference arrays null, so
     * setFrameSeq then returns false.
     */
    private void allocate(int maxCount, int seqSlots) {
        this.capacity = (short) maxCount;
        this.imageIndex = new short[maxCount];
        this.srcX = new short[maxCount];
        this.srcY = new short[maxCount];
        this.frameWidth = new short[maxCount];
        this.frameHeight = new short[maxCount];
        if (seqSlots > 0) {
            this.frameSeq = new byte[seqSlots][];
            this.frameTransforms = new byte[seqSlots][];
            this.frameRefs = new byte[seqSlots][];
        }
    }

    public SpriteSheet(int maxCount, int seqSlots) {
        allocate(maxCount, seqSlots);
    }

    public int getCapacity() {
        return this.capacity;
    }

    public int getFrameWidth(int i) {
        return this.frameWidth[i];
    }

    public int getFrameHeight(int i) {
        return this.frameHeight[i];
    }

    /**
     * Codes 0 to 3 keep the frame's orientation, while codes 4 to 7 turn it a quarter, so its
     * visible width is the stored height.
     */
    public int getFrameWidthAt(int seqIndex, int frameIndex) {
        byte frame = this.frameSeq[seqIndex][frameIndex];
        byte transform = this.frameTransforms[seqIndex][frameIndex];
        return (transform == 0 || transform == 1 || transform == 2 || transform == 3) ? this.frameWidth[frame] : this.frameHeight[frame];
    }

    public int getFrameHeightAt(int seqIndex, int frameIndex) {
        byte frame = this.frameSeq[seqIndex][frameIndex];
        byte transform = this.frameTransforms[seqIndex][frameIndex];
        return (transform == 0 || transform == 1 || transform == 2 || transform == 3) ? this.frameHeight[frame] : this.frameWidth[frame];
    }

    /**
     * Grows the array by one per call; the newest image is always last, and addFrame tags new
     * frames with that last image.
     */
    public void addImage(Image img) {
        Image[] tmp;
        if (this.images == null) {
            this.images = new Image[1];
        } else {
            tmp = new Image[(this.images.length + 1)];
            System.arraycopy(this.images, 0, tmp, 0, this.images.length);
            this.images = tmp;
        }
        this.images[this.images.length - 1] = img;
    }

    /**
     * Needs at least one image added first. Frames are numbered in the order added, and once
     * capacity is reached further frames are refused with false.
     */
    public boolean addFrame(int srcX, int srcY, int width, int height) {
        if (this.count < this.capacity) {
            this.imageIndex[this.count] = (short) (this.images.length - 1);
            this.srcX[this.count] = (short) srcX;
            this.srcY[this.count] = (short) srcY;
            this.frameWidth[this.count] = (short) width;
            this.frameHeight[this.count] = (short) height;
            this.count++;
            return true;
        }
        return false;
    }

    /**
     * A zero total width or height means the whole of the latest image. Frames are added row by
     * row, so a 64x32 area in 16x16 frames adds 8, numbered across the top row first; on a full
     * sheet it stops at once and keeps the frames already added.
     */
    public boolean addFrameGrid(int startX, int startY, int totalWidth, int totalHeight, int frameWidth, int frameHeight) {
        int cols;
        int rows;
        if (totalWidth == 0 || totalHeight == 0) {
            cols = this.images[this.images.length - 1].getWidth() / frameWidth;
            rows = this.images[this.images.length - 1].getHeight() / frameHeight;
        } else {
            cols = totalWidth / frameWidth;
            rows = totalHeight / frameHeight;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (!addFrame((col * frameWidth) + startX, (row * frameHeight) + startY, frameWidth, frameHeight)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stores the given array itself and gives the slot a fresh all-zero transform array, so
     * transforms must be set after the sequence, not before.
     */
    public boolean setFrameSeq(int seqSlot, byte[] frameIndices) {
        if (this.frameSeq == null || seqSlot >= this.frameSeq.length) {
            return false;
        }
        this.frameSeq[seqSlot] = frameIndices;
        this.frameTransforms[seqSlot] = new byte[this.frameSeq[seqSlot].length];
        return true;
    }

    /**
     * The transform array is not checked against the sequence length; it needs an entry for each
     * position that is drawn or measured.
     */
    public boolean setFrameTransforms(int seqSlot, byte[] transforms) {
        if (this.frameSeq == null || seqSlot >= this.frameSeq.length) {
            return false;
        }
        if (this.frameSeq[seqSlot] == null) {
            return false;
        }
        this.frameTransforms[seqSlot] = transforms;
        return true;
    }

    public void setTable(short[] tableData) {
        this.indexTable = tableData;
    }

    public void setFrameRefs(int seqSlot, byte[] refs) {
        this.frameRefs[seqSlot] = refs;
    }

    /**
     * Each reference picks a pair in indexTable, so reference 3 reads entry 6 for x and entry 7
     * for y.
     */
    public short getTableX(int seqIndex, int frameIndex) {
        return this.indexTable[2 * this.frameRefs[seqIndex][frameIndex]];
    }

    public short getTableY(int seqIndex, int frameIndex) {
        return this.indexTable[(2 * this.frameRefs[seqIndex][frameIndex]) + 1];
    }

    public int getFrameCount(int seqSlot) {
        return this.frameSeq[seqSlot].length;
    }

    /**
     * Copies only the rectangle and its owning image; the frame count is left as it is.
     */
    public boolean copyFrame(int dest, int src) {
        if (dest >= this.capacity || src >= this.capacity) {
            return false;
        }
        this.imageIndex[dest] = this.imageIndex[src];
        this.srcX[dest] = this.srcX[src];
        this.srcY[dest] = this.srcY[src];
        this.frameWidth[dest] = this.frameWidth[src];
        this.frameHeight[dest] = this.frameHeight[src];
        return true;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Saves the clip, narrows it to the drawn box at x, y, draws the whole image shifted so the
     * frame's source corner lands on x, y, then restores the saved clip; codes 1 to 7 go through
     * DirectGraphics.
     */
    public void drawFrame(Graphics g, int frameIndex, int x, int y, int transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int drawWidth = this.frameWidth[frameIndex];
        int drawHeight = this.frameHeight[frameIndex];
        // 变换后图片内的偏移
        int offsetX = this.srcX[frameIndex];
        int offsetY = this.srcY[frameIndex];
        switch (transform) {
            case 0:
                g.clipRect(x, y, this.frameWidth[frameIndex], this.frameHeight[frameIndex]);
                // Code 0 draws through plain Graphics with no transform.
                g.drawImage(this.images[this.imageIndex[frameIndex]], x - this.srcX[frameIndex], y - this.srcY[frameIndex], Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
                return;
            // A flip mirrors where the frame sits in the image: in an image 100 high, a frame at
            // srcY 10 and 20 high sits at 70, so the image is drawn 70 above y.
            case 1:
                offsetY = (this.images[this.imageIndex[frameIndex]].getHeight() - this.srcY[frameIndex]) - this.frameHeight[frameIndex];
                break;
            case 2:
                offsetX = (this.images[this.imageIndex[frameIndex]].getWidth() - this.srcX[frameIndex]) - this.frameWidth[frameIndex];
                break;
            case 3:
                offsetX = (this.images[this.imageIndex[frameIndex]].getWidth() - this.srcX[frameIndex]) - this.frameWidth[frameIndex];
                offsetY = (this.images[this.imageIndex[frameIndex]].getHeight() - this.srcY[frameIndex]) - this.frameHeight[frameIndex];
                break;
            // Quarter-turn codes swap the drawn width and height and take each offset from the
            // other axis, measured from the far side of the image where the turn reverses that
            // axis.
            case 4:
                drawWidth = this.frameHeight[frameIndex];
                drawHeight = this.frameWidth[frameIndex];
                offsetX = this.srcY[frameIndex];
                offsetY = this.srcX[frameIndex];
                break;
            case 5:
                drawWidth = this.frameHeight[frameIndex];
                drawHeight = this.frameWidth[frameIndex];
                offsetX = (this.images[this.imageIndex[frameIndex]].getHeight() - this.srcY[frameIndex]) - this.frameHeight[frameIndex];
                offsetY = this.srcX[frameIndex];
                break;
            case 6:
                drawWidth = this.frameHeight[frameIndex];
                drawHeight = this.frameWidth[frameIndex];
                offsetX = this.srcY[frameIndex];
                offsetY = (this.images[this.imageIndex[frameIndex]].getWidth() - this.srcX[frameIndex]) - this.frameWidth[frameIndex];
                break;
            case 7:
                drawWidth = this.frameHeight[frameIndex];
                drawHeight = this.frameWidth[frameIndex];
                offsetX = (this.images[this.imageIndex[frameIndex]].getHeight() - this.srcY[frameIndex]) - this.frameHeight[frameIndex];
                offsetY = (this.images[this.imageIndex[frameIndex]].getWidth() - this.srcX[frameIndex]) - this.frameWidth[frameIndex];
                break;
            default:
                break;
        }
        g.clipRect(x, y, drawWidth, drawHeight);
        DirectUtils.getDirectGraphics(g).drawImage(this.images[this.imageIndex[frameIndex]], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT, TRANSFORMS[transform]);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void drawFrameAt(Graphics g, int index, int x, int y) {
        drawFrame(g, index, x, y, 0);
    }

    public void drawFrameHere(int index, int x, int y, int transform) {
        drawFrame(graphics, index, x, y, transform);
    }

    public void drawFrameDefault(int index, int x, int y) {
        drawFrameAt(graphics, index, x, y);
    }

    /**
     * Looks up the frame number and transform stored at that position, so one frame can appear in
     * a sequence with different transforms.
     */
    public void drawFrameSeq(Graphics g, int seqIndex, int frameIndex, int x, int y) {
        drawFrame(g, this.frameSeq[seqIndex][frameIndex], x, y, this.frameTransforms[seqIndex][frameIndex]);
    }

    public void drawFrameSeqHere(int seqIndex, int frameIndex, int x, int y) {
        drawFrameSeq(graphics, seqIndex, frameIndex, x, y);
    }

    public static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Restores a clip covering the whole screen as sized by GameScreen.
     */
    public static void resetClip() {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
