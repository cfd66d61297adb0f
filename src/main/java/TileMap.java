/*
 * Loads a tile map resource and draws it as a scrolling background of 22 by 16 pixel tiles, with
 * an overlay layer and animated tiles. Static tiles are cached in mapImage, which is used as a
 * ring: wrapCol and wrapRow mark the top-left visible tile, scrollTo repaints only the newly
 * exposed column or row, and drawWrapped reassembles the pieces. The camera is kept in 1/256-pixel
 * units. follow moves the camera and updates the buffer, paint draws the buffer and the animated
 * tiles, and paintOverlay draws the overlay.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	public byte version;

	public byte mapWidth;

	public byte mapHeight;

	public byte tileColumns;

	public byte animCount;

	public byte animBase;

	public byte[] animStart;

	public byte[] animLength;

	public byte[] animFrame;

	public short[] animDelay;

	public short[] animTimer;

	public byte[][] tileIds;

	/**
	 * Per-cell transforms: tileAttr for the base layer and tileAttrHigh for the overlay, both
	 * split from one attribute byte when loading.
	 */
	public byte[][] tileAttr;

	public byte[][] tileAttrHigh;

	public byte[][] overlayIds;

	public byte[][] overlayAttr;

	public SpriteSheet tileSet;

	public int cameraX;

	public int cameraY;

	public int[] visibleWindow;

	public int visibleCols;

	public int visibleRows;

	public Image mapImage;

	public Graphics mapGraphics;

	/**
	 * These mark the buffer cell holding the top-left visible tile. redraw resets both to 0, and
	 * scrollTo moves them one step at a time.
	 */
	public int wrapCol;

	public int wrapRow;

	public int wrapCols;

	public int wrapRows;

	public boolean dirty;

	public TileMap(String map) {
		visibleCols = 1 + GameScreen.viewWidth / 22;
		visibleRows = 1 + GameScreen.viewHeight / 16;
		wrapCols = visibleCols + 1;
		wrapRows = visibleRows + 1;
		try {
			InputStream in = map.getClass().getResourceAsStream(map);
			DataInputStream mapFile = new DataInputStream(in);
			version = mapFile.readByte();

			mapWidth = mapFile.readByte();
			mapHeight = mapFile.readByte();
			tileColumns = mapFile.readByte();

			byte imageCount = mapFile.readByte();
			tileSet = new SpriteSheet(tileColumns, 0);
			for (int i = 0; i < imageCount; i++) {
				byte imageIdx = mapFile.readByte();
				byte tileCount = mapFile.readByte();

				String tileImgFile = "/" + imageIdx + ".png";
				Image tileImg = GameScreen.loadImage(tileImgFile);
				tileSet.addImage(tileImg);
				int columns = tileImg.getWidth() / 22;

				for (int j = 0; j < tileCount; j++) {
					// readByte is signed, so indexes 128 to 255 are lifted by 256. In an image 5
					// tiles wide, index 7 gives the frame at (44, 16).
					short tileIdx = (short) mapFile.readByte();
					if (tileIdx < 0)
						tileIdx += 256;
					int x = 22 * (tileIdx % columns);
					int y = 16 * (tileIdx / columns);
					tileSet.addFrame(x, y, 22, 16);
				}
			}

			animCount = mapFile.readByte();

			animBase = mapFile.readByte();
			animStart = new byte[animCount];
			animLength = new byte[animCount];
			animFrame = new byte[animCount];
			animDelay = new short[animCount];
			animTimer = new short[animCount];

			for (int i = 0; i < animCount; i++) {
				animStart[i] = mapFile.readByte();
				animLength[i] = mapFile.readByte();
				animFrame[i] = 0;
				int lo = mapFile.readByte();
				int hi = mapFile.readByte();
				if (lo < 0)
					lo += 256;
				if (hi < 0)
					hi += 256;

				animDelay[i] = (short) (lo | hi << 8);
				animTimer[i] = animDelay[i];
			}

			tileIds = new byte[mapWidth][mapHeight];
			overlayIds = new byte[mapWidth][mapHeight];
			tileAttr = new byte[mapWidth][mapHeight];
			tileAttrHigh = new byte[mapWidth][mapHeight];
			byte b;
			for (int i = 0; i < mapWidth; i++) {
				for (int j = 0; j < mapHeight; j++) {
					tileIds[i][j] = mapFile.readByte();
					overlayIds[i][j] = mapFile.readByte();
					b = mapFile.readByte();
					// a negative attribute byte belongs to the overlay layer
					if (b < 0) {
						tileAttr[i][j] = 0;
						// The top bit sends the attribute to the overlay with its low seven bits:
						// -127 becomes 1 there, and tileAttr gets 0.
						tileAttrHigh[i][j] = (byte) (128 + b);
					} else {
						tileAttr[i][j] = b;
						tileAttrHigh[i][j] = 0;
					}
				}
			}

			overlayAttr = new byte[mapWidth][mapHeight];
			for (int i = 0; i < mapWidth; i++) {
				for (int j = 0; j < mapHeight; j++) {
					overlayAttr[i][j] = mapFile.readByte();
				}
			}

			mapFile.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out
					.println("Error: Exception occurs during reading map " + map);
		}

		layout();

		mapImage = Image.createImage(wrapCols * 22, wrapRows * 16);
		mapGraphics = mapImage.getGraphics();

		cameraX = GameScreen.viewOffsetX;
		cameraY = GameScreen.viewOffsetY;
		dirty = true;
	}

	/**
	 * Fills the buffer from its origin, so the window's top-left tile sits at cell (0, 0); that is
	 * why both wrap indexes reset.
	 */
	public void redraw() {
		computeVisible();
		int startX = visibleWindow[0];
		int startY = visibleWindow[1];
		int w = visibleWindow[2];
		int h = visibleWindow[3];

		for (int i = startX; i < startX + w; i++) {
			for (int j = startY; j < startY + h; j++) {
				byte idx = tileIds[i][j];
				if (idx != -1)
					tileSet.drawFrame(mapGraphics, idx, (i - startX) * 22,
							(j - startY) * 16, tileAttr[i][j]);
			}
		}

		wrapRow = 0;
		wrapCol = 0;

		dirty = false;
	}

	public void scrollTo(int prevCameraX, int prevCameraY) {
		int prevCol, prevRow;
		prevCol = prevCameraX >> 8;
		prevCol /= 22;
		prevRow = prevCameraY >> 8;
		prevRow /= 16;
		int newCol = cameraX >> 8;
		newCol /= 22;
		int newRow = cameraY >> 8;
		newRow /= 16;

		int colOffset = newCol - prevCol;
		int rowOffset = newRow - prevRow;

		// A larger jump redraws everything, so the code below only handles steps of -1, 0 or 1 on
		// each axis.
		if (Math.abs(colOffset) > 1 || Math.abs(rowOffset) > 1) {
			redraw();
			return;
		}

		if (colOffset != 0) {

			int oldCol = wrapCol;

			// Take visibleCols 11 and wrapCols 12. At wrapCol 11, a move right wraps to 0. Slot 11
			// held the old leftmost column and is refilled with map column newCol + 11, the new
			// rightmost. Moving left refills the new wrapCol with map column newCol.
			wrapCol += colOffset;
			if (wrapCol < 0)
				wrapCol += wrapCols;
			if (wrapCol > visibleCols)
				wrapCol -= wrapCols;
			int mapCol;
			int wrapC, cvRow;
			byte idx;
			for (int i = 0; i < Math.abs(colOffset); i++) {
				if (colOffset > 0) {
					mapCol = newCol + visibleCols + i;
					if (mapCol > mapWidth - 1)
						mapCol = mapWidth - 1;
					wrapC = oldCol + i;
					if (wrapC > visibleCols)
						wrapC -= wrapCols;
				} else {
					mapCol = newCol + i;
					wrapC = wrapCol + i;
					if (wrapC > visibleCols)
						wrapC -= wrapCols;
				}
				// Each buffer column is drawn in two runs: rows from wrapRow to the bottom, then
				// the top rows, which hold the map rows that follow. wrapRow has not moved yet, so
				// the rows start at the previous top row; the row update below adds the new one.
				// Empty cells are skipped, as in redraw, and animated tiles are left to paint().
				for (int j = 0; j < wrapRows - wrapRow; j++) {
					cvRow = prevRow + j;
					if (cvRow > mapHeight - 1)
						cvRow = mapHeight - 1;
					idx = tileIds[mapCol][cvRow];
					if (idx != -1 && idx < animBase) {
						tileSet.drawFrame(mapGraphics, idx, wrapC * 22,
								(j + wrapRow) * 16, tileAttr[mapCol][cvRow]);
					}
				}
				for (int j = 0; j < wrapRow; j++) {
					cvRow = prevRow + wrapRows - wrapRow + j;
					if (cvRow > mapHeight - 1)
						cvRow = mapHeight - 1;
					idx = tileIds[mapCol][cvRow];
					if (idx != -1 && idx < animBase) {
						tileSet.drawFrame(mapGraphics, idx, wrapC * 22, j * 16,
								tileAttr[mapCol][cvRow]);
					}
				}
			}
		}
		if (rowOffset != 0) {
			int mapRow, wrapR, cvCol;
			byte idx;
			int oldRow = wrapRow;
			wrapRow += rowOffset;
			if (wrapRow < 0)
				wrapRow = visibleRows;
			if (wrapRow > visibleRows)
				wrapRow = 0;
			if (rowOffset > 0) {
				mapRow = newRow + visibleRows;
				if (mapRow > mapHeight - 1)
					mapRow = mapHeight - 1;
				wrapR = oldRow;
			} else {
				mapRow = newRow;
				wrapR = wrapRow;

			}
			// The new row is written in two runs: buffer columns from wrapCol onward take map
			// columns from newCol, and the ones before wrapCol take those that follow. wrapCol is
			// already updated here.
			for (int j = 0; j < wrapCols - wrapCol; j++) {
				cvCol = newCol + j;
				if (cvCol > mapWidth - 1)
					cvCol = mapWidth - 1;
				idx = tileIds[cvCol][mapRow];
				if (idx != -1 && idx < animBase) {
					tileSet.drawFrame(mapGraphics, idx, (j + wrapCol) * 22,
							wrapR * 16, tileAttr[cvCol][mapRow]);
				}
			}
			for (int j = 0; j < wrapCol; j++) {
				cvCol = newCol + wrapCols - wrapCol + j;
				if (cvCol > mapWidth - 1)
					cvCol = mapWidth - 1;
				idx = tileIds[cvCol][mapRow];
				if (idx != -1 && idx < animBase) {
					tileSet.drawFrame(mapGraphics, idx, j * 22, wrapR * 16,
							tileAttr[cvCol][mapRow]);
				}
			}
		}
	}

	/**
	 * The buffer part from (wrapCol, wrapRow) to the end goes top-left, the part before wrapCol
	 * goes right of it, and the part before wrapRow goes below. Buffer cell (wrapCol, wrapRow)
	 * therefore always lands at the view's top-left.
	 */
	public void drawWrapped(Graphics g) {
		// Shifts by the camera's offset within its tile: pixel 50 gives 50 % 22 = 6, so diffX is
		// viewOffsetX - 6.
		int diffX = -(cameraX >> 8) % 22 + GameScreen.viewOffsetX;
		int diffY = -(cameraY >> 8) % 16 + GameScreen.viewOffsetY;
		GameScreen.drawImageClipped(g, 0 + diffX, 0 + diffY, mapImage, wrapCol
				* 22, wrapRow * 16, (wrapCols - wrapCol) * 22,
				(wrapRows - wrapRow) * 16);
		GameScreen.drawImageClipped(g, (wrapCols - wrapCol) * 22 + diffX,
				0 + diffY, mapImage, 0, wrapRow * 16, wrapCol * 22,
				(wrapRows - wrapRow) * 16);
		GameScreen.drawImageClipped(g, 0 + diffX, (wrapRows - wrapRow) * 16
				+ diffY, mapImage, wrapCol * 22, 0, (wrapCols - wrapCol) * 22,
				wrapRow * 16);
		GameScreen.drawImageClipped(g, (wrapCols - wrapCol) * 22 + diffX,
				(wrapRows - wrapRow) * 16 + diffY, mapImage, 0, 0, wrapCol * 22,
				wrapRow * 16);
	}

	/**
	 * Takes the tile under the camera and two tiles more than the view holds, trimmed at the map
	 * edge. With viewWidth 176 that is 10 columns, cut to 8 from column 12 of a 20-column map.
	 */
	private void computeVisible() {
		int visibleX = cameraX >> 8;
		visibleX /= 22;
		int w = GameScreen.viewWidth / 22 + 2;
		while (visibleX + w > mapWidth)
			w--;
		int visibleY = cameraY >> 8;
		visibleY /= 16;
		int h = GameScreen.viewHeight / 16 + 2;
		while (visibleY + h > mapHeight)
			h--;
		visibleWindow = new int[] { visibleX, visibleY, w, h };
	}

	public void paint(Graphics g) {
		drawWrapped(g);

		for (int i = 0; i < animCount; i++) {
			// The timer grows by 256 each paint until it reaches the delay. A step lasts delay /
			// 256, rounded up, plus 1 paints: 512 gives 3 and 0 gives 1. Since the timer starts at
			// the delay, the first paint already advances.
			if (animTimer[i] < animDelay[i]) {
				animTimer[i] += 256;
			} else {
				animTimer[i] = 0;
				animFrame[i]++;
				if (animFrame[i] >= animLength[i])
					animFrame[i] = 0;
				tileSet.copyFrame(i + animBase, animStart[i] + animFrame[i]);
			}
		}

		int diffX = cameraX >> 8;
		int diffY = cameraY >> 8;

		computeVisible();

		int idx;
		for (int i = visibleWindow[0]; i < visibleWindow[0] + visibleWindow[2]; i++) {
			for (int j = visibleWindow[1]; j < visibleWindow[1]
					+ visibleWindow[3]; j++) {
				idx = tileIds[i][j];
				if (idx >= animBase)
					tileSet.drawFrameDefault(idx, i * 22 - diffX
							+ GameScreen.viewOffsetX, j * 16 - diffY
							+ GameScreen.viewOffsetY);
			}
		}

	}

	public void paintOverlay() {
		int diffX = cameraX >> 8;
		int diffY = cameraY >> 8;

		computeVisible();

		int idx;
		for (int i = visibleWindow[0]; i < visibleWindow[0] + visibleWindow[2]; i++) {
			for (int j = visibleWindow[1]; j < visibleWindow[1]
					+ visibleWindow[3]; j++) {
				idx = overlayIds[i][j];
				if (idx != -1) {
					tileSet
							.drawFrameHere(idx, i * 22 - diffX
									+ GameScreen.viewOffsetX, j * 16 - diffY
									+ GameScreen.viewOffsetY,
									tileAttrHigh[i][j]);
				}
			}
		}
	}

	/**
	 * A map narrower than the screen gets a centred view of its own width and a buffer of just its
	 * columns, since clampCamera then always yields 0. Otherwise the buffer holds a partly shown
	 * column plus a spare. On a 176-pixel screen, a 6-column map gives view 132 at offset 22, and
	 * a 20-column map gives 9 visible and 10 buffered columns. Rows follow the same rule.
	 */
	private void layout() {
		if (GameScreen.screenWidth >= 22 * mapWidth) {
			GameScreen.viewWidth = 22 * mapWidth;
			GameScreen.viewOffsetX = (GameScreen.screenWidth - GameScreen.viewWidth) / 2;
			visibleCols = GameScreen.viewWidth / 22;
			wrapCols = visibleCols;
		} else {
			GameScreen.viewWidth = GameScreen.screenWidth;
			GameScreen.viewOffsetX = 0;
			visibleCols = 1 + GameScreen.viewWidth / 22;
			wrapCols = visibleCols + 1;
		}

		if (GameScreen.screenHeight >= 16 * mapHeight) {
			GameScreen.viewHeight = 16 * mapHeight;
			GameScreen.viewOffsetY = (GameScreen.screenHeight - GameScreen.viewHeight) / 2;
			visibleRows = GameScreen.viewHeight / 16;
			wrapRows = visibleRows;
		} else {
			GameScreen.viewHeight = GameScreen.screenHeight;
			GameScreen.viewOffsetY = 0;
			visibleRows = 1 + GameScreen.viewHeight / 16;
			wrapRows = visibleRows + 1;
		}
	}

	/**
	 * Inputs are in 1/256-pixel units, and viewWidth << 7 is half the view in them. The top-left
	 * is 0 near the start and the map size minus the view near the end. Otherwise it lies half a
	 * view before the centre: with viewWidth 176, centre 25600 gives 25600 - 22528 = 3072, which
	 * is pixel 12. The view offsets are then added.
	 */
	public int[] clampCamera(int centerX, int centerY) {
		int xPixels, yPixels;
		if (centerX <= GameScreen.viewWidth << 7)
			xPixels = 0;
		else if (centerX >= (22 * mapWidth << 8) - (GameScreen.viewWidth << 7))
			xPixels = (22 * mapWidth - GameScreen.viewWidth) << 8;
		else
			xPixels = centerX - (GameScreen.viewWidth << 7);

		if (centerY <= GameScreen.viewHeight << 7)
			yPixels = 0;
		else if (centerY >= (16 * mapHeight << 8) - (GameScreen.viewHeight << 7))
			yPixels = (16 * mapHeight - GameScreen.viewHeight) << 8;
		else
			yPixels = centerY - (GameScreen.viewHeight << 7);

		return new int[] { xPixels + GameScreen.viewOffsetX,
				yPixels + GameScreen.viewOffsetY };
	}

	/**
	 * Stores the clamped camera, then fills the whole buffer while dirty is still set from
	 * construction, and otherwise patches it from the old position.
	 */
	public void follow(Unit unit) {
		int oldX = cameraX;
		int oldY = cameraY;
		int[] cv = clampCamera(unit.posX, unit.posY);
		cameraX = cv[0];
		cameraY = cv[1];

		if (dirty) {
			redraw();
		} else {
			scrollTo(oldX, oldY);
		}
	}
}
