/*
 * Shared text helper: wrapText turns a string resource into an array of lines and a scroll range,
 * drawLines paints the visible part in a window from y 50 with scroll arrows, and scrollUp and
 * scrollDown move through it in 4-pixel steps. init must run before getInstance returns anything,
 * and wrapText must run before drawLines. Several drawing methods ignore some position arguments
 * and use fixed coordinates.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextRenderer {
    private static TextRenderer instance;
    private ResourceLoader resources;
    private Font font;
    private int lineHeight;
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private String[] lines;
    private int maxLineWidth;
    private int viewHeight;
    private int scrollOffset;
    private int maxScroll;
    private char[] punctuation = new char[]{',', '.', '\uFF0C', '\u3002', '?', '\uFF1F', '!', '\uFF01', ';', '\uFF1B', ':', '\uFF1A'};

    public static void init() {
        if (TextRenderer.instance == null) {
            TextRenderer.instance = new TextRenderer();
            instance.resources = ResourceLoader.getInstance();
            instance.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            instance.lineHeight = instance.font.getHeight();
        }
    }

    public static void drawBanner(Graphics graphics, Image image, int x, int y) {
        // The y argument is not read; the image is always drawn at y 90.
        graphics.drawImage(image, x, 90, Graphics.TOP | Graphics.LEFT);
    }

    public static TextRenderer getInstance() {
        return TextRenderer.instance;
    }

    public static void fillRectangle(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Afterwards getInstance returns null until init runs again.
     */
    public static void release() {
        TextRenderer.instance.resources = null;
        TextRenderer.instance = null;
    }

    public static void drawLineSegment(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void wrapText(int resIndex, int maxWidth, int viewHeight, int alignment) {
        // Width 180 and height 165 are fixed; the maxWidth, viewHeight and alignment arguments are
        // not read.
        this.maxLineWidth = 180;
        this.viewHeight = 165;
        this.scrollOffset = 0;
        this.maxScroll = 0;
        String text = this.resources.getString(resIndex);
        this.lines = new String[1];
        int lineIndex = 0;
        // Each piece ending in '|' becomes one line and a leading '|' gives an empty line; text
        // after the last '|' is not kept, so "ab||cd|" yields "ab", "", "cd".
        while (text.indexOf("|") != -1) {
            int separatorPos = text.indexOf("|");
            String processedLine;
            if (separatorPos == 0) {
                processedLine = "";
                text = text.substring(1);
            } else {
                String line = text.substring(0, separatorPos);
                // While the line is too wide, it is cut at its last space and the rest, after that
                // space, goes back into the text for the next line; a piece with no space is kept
                // whole even if wider than 180.
                while (this.font.charsWidth(line.toCharArray(), 0, line.toCharArray().length) > this.maxLineWidth) {
                    int lastSpace = line.lastIndexOf(32);
                    if (lastSpace == -1) break;
                    line = line.substring(0, lastSpace);
                    separatorPos = lastSpace;
                }
                processedLine = text.substring(0, separatorPos);
                text = text.substring(separatorPos + 1);
            }
            this.lines[lineIndex] = processedLine;
            ++lineIndex;
            // The array always keeps one unused trailing slot, which drawLines skips by stopping
            // at length - 1.
            String[] oldLines = this.lines;
            this.lines = new String[this.lines.length + 1];
            System.arraycopy(oldLines, 0, this.lines, 0, oldLines.length);
        }
        // Counts that spare slot too, so with 12 lines in 13 slots and a line height of 15,
        // maxScroll is 195 - 165 = 30.
        this.maxScroll = this.lines.length * this.lineHeight - this.viewHeight;
        if (this.maxScroll < 0) {
            this.maxScroll = 0;
        }
    }

    public final void drawMirrored(Graphics graphics, int imageIndex, int x, int y) {
        Image image = this.resources.getImage(imageIndex);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTitle(Graphics graphics, int stringIndex, int x, int yPos, int anchor) {
        graphics.setFont(this.font);
        // Always draws string resource 10 at y 210, centred on x; stringIndex, yPos and anchor are
        // not read.
        String line = this.resources.getString(10);
        graphics.drawString(line, x, 210, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int alignment) {
        graphics.setFont(this.font);
        graphics.drawString(text, x, y, alignment);
    }

    public final void drawLines(Graphics graphics, int x, int y, int alignment) {
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipWidth = graphics.getClipWidth();
        this.savedClipHeight = graphics.getClipHeight();
        // x, y and alignment are not read; lines are centred on x 120 in a window that starts at y
        // 50.
        graphics.setClip(this.savedClipX, 50, this.savedClipWidth, this.viewHeight);
        for (int lineIndex = 0; lineIndex < this.lines.length - 1; ++lineIndex) {
            // skip lines scrolled above the view, stop at the first one below it
            if (this.lineHeight * lineIndex - this.scrollOffset >= 0) {
                // Only whole lines are drawn: a line is kept when its top lies from 0 to
                // viewHeight - lineHeight below the window's top.
                if (this.lineHeight * lineIndex - this.scrollOffset > this.viewHeight - this.lineHeight) break;
                graphics.drawString(this.lines[lineIndex], 120, this.lineHeight * lineIndex + 50 - this.scrollOffset, Graphics.TOP | Graphics.HCENTER);
            }
        }
        graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
        // The up arrow, widening downward around x 128, shows when scrolled away from the top; the
        // down arrow, around x 112, shows while more text lies below. Both sit 2 pixels under the
        // window.
        if (this.scrollOffset != 0) {
            for (int arrowIndex = 0; arrowIndex < 5; ++arrowIndex) {
                graphics.drawLine(128 - arrowIndex, this.viewHeight + 50 + 2 + arrowIndex, arrowIndex + 128, this.viewHeight + 50 + 2 + arrowIndex);
            }
        }
        if (this.scrollOffset != this.maxScroll) {
            for (int arrowIndex = 0; arrowIndex < 5; ++arrowIndex) {
                graphics.drawLine(arrowIndex + 108, this.viewHeight + 50 + 2 + arrowIndex, 116 - arrowIndex, this.viewHeight + 50 + 2 + arrowIndex);
            }
        }
    }

    /**
     * wrapText must run again before the next drawLines.
     */
    public final void clearLines() {
        for (int i = 0; i < this.lines.length; ++i) {
            this.lines[i] = null;
        }
        this.lines = null;
    }

    public final void drawImage(Graphics graphics, int imageIndex, int x, int y, int anchor) {
        Image image = this.resources.getImage(imageIndex);
        graphics.drawImage(image, x, y, anchor);
    }

    public final void scrollDown() {
        this.scrollOffset += 4;
        // Clamped to the range 0 to maxScroll, so scrolling past either end stays put.
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }
    }

    public final void scrollUp() {
        this.scrollOffset -= 4;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }
}
