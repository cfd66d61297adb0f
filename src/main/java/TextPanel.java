/*
 * Lays out and draws a boxed block of text lines with an optional scroll bar and selection
 * highlight. setText wraps a string into lines and passes them to setLines, which works out how
 * many rows fit and may resize the panel; updateLayout then centres it, so it belongs after the
 * size is fixed. drawBackground draws the border or sprite panel and then drawLines, drawSelected
 * and drawFocused add the highlighted row, and handleInput moves topRow, selectedIndex and
 * selectedRow between frames. highlightInset and indicatorImage are static, so every panel shares
 * the last values set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPanel {
    private String[] lines;
    private int alignFlags;
    public static int scrollBarWidth = 4;
    private static int highlightInset;
    /**
     * 0 scrolls the view by whole rows; 1 moves a selection that drags the view along.
     */
    private int scrollMode;
    public SpriteSheet imageSource;
    public int[] gradientColors;
    public int width;
    public int height;
    public int posX;
    public int posY;
    public boolean scrollable;
    public int topRow;
    public int visibleRows;
    public int padding = 12;
    public int lineGap = 5;
    private int animTick;
    public int backgroundColor = -16777216;
    public int borderStyle;
    public int textColor = 16777215;
    public int highlightTextColor = 11149858;
    public int highlightBackground = -6750182;
    public int highlightBorderColor = 16777215;
    public int scrollTrackColor = -9093117;
    public int scrollThumbColor = -4298234;
    public int displayTimer;
    public int selectedIndex;
    public int selectedRow;
    public static Image indicatorImage;

    public TextPanel(int width, int height, int scrollMode, int alignFlags, boolean scrollable) {
        this.width = width;
        this.height = height;
        this.scrollMode = scrollMode;
        this.alignFlags = alignFlags;
        this.scrollable = scrollable;
    }

    public void setData(int[] gradient, SpriteSheet image, int bgColor, int borderStyle) {
        this.gradientColors = gradient;
        this.imageSource = image;
        this.backgroundColor = bgColor;
        this.borderStyle = borderStyle;
        // Because highlightInset is static, the last setData call sets it for every panel: the
        // gradient colour count with no image, the height of frame 1 when the sheet's capacity
        // exceeds 1, else 1.
        if (this.imageSource == null) {
            highlightInset = this.gradientColors.length;
        } else if (image.getCapacity() > 1) {
            highlightInset = image.getFrameHeight(1);
        } else {
            highlightInset = 1;
        }
    }

    public void setText(String text) {
        this.lines = null;
        int lineCount = 0;
        Vector lineList = new Vector();
        int charIndex = 0;
        StringBuffer currentLine = new StringBuffer();
        // Wrap width leaves padding on both sides and, when scrollable, room for the bar: width
        // 120 with padding 12 gives 96, or 92 with a 4-pixel bar.
        int lineWidth = this.width - (this.padding * 2);
        if (this.scrollable) {
            lineWidth -= scrollBarWidth;
        }
        int charWidth = 0;
        // '|' 强制换行, 超出宽度自动换行
        while (charIndex < text.length()) {
            // '|' ends the current line even when it is empty, so "ab||c" gives "ab", an empty
            // line and "c", while a trailing '|' adds no empty last line.
            if (text.charAt(charIndex) == '|') {
                lineList.addElement(currentLine.toString());
                currentLine = new StringBuffer();
                charIndex++;
                lineCount++;
            } else {
                currentLine.append(text.charAt(charIndex));
                charWidth = GameScreen.font.stringWidth(currentLine.toString());
                charIndex++;
                // When a character pushes the line past the width it is removed and charIndex
                // stepped back, so that character starts the next line.
                if (charWidth > lineWidth) {
                    currentLine.setLength(currentLine.length() - 1);
                    charIndex--;
                    lineList.addElement(currentLine.toString());
                    currentLine = new StringBuffer();
                    charWidth = 0;
                    lineCount++;
                }
                // The last line is added only when it has text, so empty input gives zero lines.
                if (charIndex == text.length() && currentLine.length() > 0) {
                    lineList.addElement(currentLine.toString());
                    lineCount++;
                }
            }
        }
        this.lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            this.lines[i] = (String) lineList.elementAt(i);
        }
        setLines(this.lines);
    }

    public void setLines(String[] strings) {
        int lineCount = strings.length;
        this.lines = strings;
        // Adding one lineGap lets the last row drop its trailing gap: height 100, padding 12, gap
        // 5 and a 14-pixel font give (76 + 5) / 19 = 4 rows, then capped at the line count.
        int textWidth = (this.height - (this.padding * 2)) + this.lineGap;
        this.visibleRows = textWidth / (GameScreen.fontHeight + this.lineGap);
        if (this.visibleRows > lineCount) {
            this.visibleRows = lineCount;
        }
        // Low nibble 1 sizes the width to the widest line plus padding on both sides.
        if ((this.alignFlags & 0xF) == 1) {
            textWidth = 0;
            int i;
            for (i = 0; i < lineCount; i++) {
                int lineWidth = GameScreen.textWidth(this.lines[i]);
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }
            }
            this.width = (this.padding * 2) + textWidth;
        }
        // High nibble 0x10 sizes the height to the visible rows, which were worked out from the
        // old height.
        if ((this.alignFlags & 240) == 16) {
            this.height = (this.padding * 2) + ((GameScreen.fontHeight + this.lineGap) * this.visibleRows);
        }
    }

    /**
     * The low byte of options picks left-aligned (2) or centred (1) lines, and any other value
     * draws no text; bits 16 to 23 pick a right-hand (0x20000) or centred (0x10000) indicator at
     * the bottom edge.
     */
    public void drawLines(Graphics g, int options) {
        if (this.lines == null) {
            return;
        }
        // Resets the clip to the whole screen so a clip left by earlier drawing cannot cut the
        // text.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int lineHeight = GameScreen.fontHeight + this.lineGap;
        g.setColor(this.textColor);
        if ((options & 255) == 2) {
            for (int i = this.topRow; i < this.topRow + this.visibleRows; i++) {
                g.drawString(this.lines[i], this.posX + this.padding, (this.posY + this.padding) + (lineHeight * (i - this.topRow)), Graphics.TOP | Graphics.LEFT);
            }
        } else if ((options & 255) == 1) {
            for (int i = this.topRow; i < this.topRow + this.visibleRows; i++) {
                g.drawString(this.lines[i], this.posX + (this.width >> 1), (this.posY + this.padding) + (lineHeight * (i - this.topRow)), Graphics.TOP | Graphics.HCENTER);
            }
        }
        if ((16711680 & options) == 131072 && indicatorImage != null) {
            g.drawImage(indicatorImage, (this.posX + this.width) - indicatorImage.getWidth(), (this.posY + this.height) - this.animTick, Graphics.TOP | Graphics.LEFT);
        } else if ((16711680 & options) == 65536) {
            if (indicatorImage != null) {
                g.drawImage(indicatorImage, this.posX + ((this.width - indicatorImage.getWidth()) / 2), (this.posY + this.height) - this.animTick, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.scrollable) {
            // The bar sits in the right padding, starting 2 pixels right of the text area, and
            // spans the padded text height.
            int barX = (this.posX + this.width) - this.padding + 2;
            int barY = this.posY + this.padding;
            int scrollBarHeight = this.height - (this.padding * 2);
            GameScreen.fillRectAlpha(g, barX, barY, scrollBarWidth, scrollBarHeight, this.scrollTrackColor);
            int thumbY;
            int thumbHeight;
            // Mode 0 marks topRow among lines - visibleRows + 1 positions: 10 lines, 3 visible and
            // a 76-pixel track give 8 positions, and topRow 2 puts the thumb 19 down with height
            // 9. Mode 1 marks selectedIndex among all lines; with no lines it draws mode 0's
            // single full-length thumb.
            if (this.scrollMode == 0 || this.lines.length == 0) {
                int totalSteps = (this.lines.length - this.visibleRows) + 1;
                thumbY = barY + ((scrollBarHeight * this.topRow) / totalSteps);
                // Each end is rounded on its own and the height is taken as their difference, so
                // neighbouring thumb positions tile the track without gaps.
                thumbHeight = barY + ((scrollBarHeight * (this.topRow + 1)) / totalSteps) - thumbY;
            } else {
                // With 5 lines, a 76-pixel track and selectedIndex 2, the thumb starts 30 down and
                // is 15 high.
                thumbY = barY + ((scrollBarHeight * this.selectedIndex) / this.lines.length);
                thumbHeight = barY + ((scrollBarHeight * (this.selectedIndex + 1)) / this.lines.length) - thumbY;
            }
            int thumbWidth = scrollBarWidth - 2;
            if (thumbWidth < 1) {
                thumbWidth = 1;
            }
            GameScreen.fillRectAlpha(g, barX + 1, thumbY, thumbWidth, thumbHeight, this.scrollThumbColor);
        }
        // animTick runs 0, 2, 4, 6 and back to 0, lifting the indicator from the bottom edge by 0
        // to 6 pixels over four calls.
        this.animTick += 2;
        if (this.animTick == 8) {
            this.animTick = 0;
        }
    }

    public void drawBackground(Graphics g, int options) {
        if (this.imageSource == null) {
            GameScreen.drawRingBorder(g, this.posX, this.posY, this.width, this.height, this.gradientColors);
        } else {
            GameScreen.drawPanel(g, this.posX, this.posY, this.width, this.height, this.imageSource, this.backgroundColor, this.borderStyle);
        }
        drawLines(g, options);
    }

    /**
     * selectedRow is the on-screen row of selectedIndex, and the selected line is redrawn
     * highlighted over the text. Non-scrolling panels inset the bar by highlightInset on each
     * side.
     */
    public void drawSelected(Graphics g) {
        drawBackground(g, 1);
        int highlightY = lineY(this.selectedRow);
        int width = this.width - (2 * highlightInset);
        int highlightX = this.posX + highlightInset;
        if (this.scrollable) {
            // A scrolling panel's bar starts 2 pixels left of the text and ends at the text area's
            // right edge, short of the scroll bar.
            highlightX = this.posX + (this.padding - 2);
            width = (this.width - (this.padding * 2)) + 2;
        }
        // The bar reaches 1 pixel above and below the row, and the selected line is drawn again,
        // centred and outlined, over the plain copy.
        GameScreen.fillRectAlpha(g, highlightX, highlightY - 1, width, GameScreen.fontHeight + 2, this.highlightBackground);
        GameScreen.drawOutlinedText(g, this.lines[this.selectedIndex], this.posX + (this.width / 2), highlightY, this.highlightTextColor, this.highlightBorderColor, 2, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawFocused(Graphics g) {
        drawLines(g, 1);
        int highlightY = lineY(this.selectedRow);
        int width = this.width - (2 * highlightInset);
        int highlightX = this.posX + highlightInset;
        if (this.scrollable) {
            highlightX = this.posX + (this.padding - 2);
            width = (this.width - (this.padding * 2)) + 2;
        }
        GameScreen.fillRectAlpha(g, highlightX, highlightY - 1, width, GameScreen.fontHeight + 2, this.highlightBackground);
        GameScreen.drawOutlinedText(g, this.lines[this.selectedIndex], this.posX + (this.width / 2), highlightY, this.highlightTextColor, this.highlightBorderColor, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Keys 4 and 256 step back and forward. In mode 1 both are tested in one call and the
     * selection wraps between the first and last line; in mode 0 only topRow moves, clamped to 0
     * through lines - visibleRows, and key 4 takes precedence.
     */
    public void handleInput() {
        if (this.lines == null || this.lines.length == 0) {
            return;
        }
        if (this.scrollMode == 1) {
            if (GameScreen.isKeyPressed(4)) {
                this.selectedIndex--;
                this.selectedRow--;
                if (this.selectedRow < 0) {
                    this.selectedRow = 0;
                }
                // Wrapping back from the first line selects the last one on the bottom row: with
                // 10 lines and 4 rows, index 9 on row 3 gives topRow 6.
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.lines.length - 1;
                    this.selectedRow = this.visibleRows - 1;
                }
                this.topRow--;
                if (this.topRow < 0) {
                    this.topRow = 0;
                }
                // While selectedRow does not exceed selectedIndex, which these steps keep, this
                // assignment sets topRow and overrides the clamped step above, keeping the
                // selected line on its row.
                if (this.selectedIndex >= this.selectedRow) {
                    this.topRow = this.selectedIndex - this.selectedRow;
                }
            }
            if (GameScreen.isKeyPressed(256)) {
                this.selectedIndex++;
                this.selectedRow++;
                if (this.selectedRow > this.visibleRows - 1) {
                    this.selectedRow = this.visibleRows - 1;
                }
                if (this.selectedIndex > this.lines.length - 1) {
                    this.selectedIndex = 0;
                    this.selectedRow = 0;
                }
                this.topRow++;
                if (this.topRow + this.visibleRows > this.lines.length) {
                    this.topRow = this.lines.length - this.visibleRows;
                }
                if (this.selectedIndex >= this.selectedRow) {
                    this.topRow = this.selectedIndex - this.selectedRow;
                }
            }
        } else {
            if (GameScreen.isKeyPressed(4)) {
                this.topRow--;
                if (this.topRow < 0) {
                    this.topRow = 0;
                }
            } else if (GameScreen.isKeyPressed(256)) {
                this.topRow++;
                if (this.topRow + this.visibleRows > this.lines.length) {
                    this.topRow = this.lines.length - this.visibleRows;
                }
            }
        }
    }

    /**
     * Centres the panel on the screen; call it after setLines, which may change width and height.
     */
    public void updateLayout() {
        this.posX = (GameScreen.screenWidth - this.width) / 2;
        this.posY = (GameScreen.screenHeight - this.height) / 2;
    }

    /**
     * Top y of a visible row: row 2 with padding 12, gap 5 and a 14-pixel font is 50 below posY.
     */
    private int lineY(int row) {
        return (this.posY + this.padding) + (GameScreen.fontHeight + this.lineGap) * row;
    }
}
