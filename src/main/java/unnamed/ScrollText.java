/*
 * Wraps a text to fit a box and scrolls it upward by scrollSpeed pixels on each update call,
 * looping back to the bottom. paint draws only the rows that can fall inside the box.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollText {

    String[] lines;
    int width;
    int height;
    int lineHeight;
    int scrollOffset;
    int scrollSpeed;
    Font font;
    boolean scrolling;

    public ScrollText(String text, int w, int h, int lineH, int speed, Font f) {
        // With null text every field keeps its default and lines stays null.
        if (text == null) {
            return;
        }
        width = w;
        height = h;
        lineHeight = lineH;
        scrollSpeed = speed;
        font = f;
        lines = TextUtil.wrapText(text, width - 5, font);
        scrollOffset = 0;
        // Scrolling turns on only when the wrapped rows are taller than the box, and then the text
        // starts one line below the top.
        if (lineHeight * lines.length > height) {
            scrolling = true;
            scrollOffset = lineHeight;
        }
    }

    public void update() {
        if (scrolling) {
            scrollOffset -= scrollSpeed;
            // Once the last row has passed above the top, the text restarts just below the box.
            if (scrollOffset <= -lineHeight * lines.length) {
                scrollOffset = height;
            }
        }
    }

    public void setText(String newText) {
        lines = TextUtil.wrapText(newText, width - 5, font);
        scrollOffset = height / 2;
    }

    public void startScrolling() {
        scrolling = true;
    }

    public void paint(Graphics g, int x, int y, int color, int outlineColor) {
        g.setClip(x, y, width, height);
        g.setFont(font);
        int start = -scrollOffset / lineHeight;
        if (start < 0) {
            start = 0;
        }
        int end = (height - scrollOffset) / lineHeight + 1;
        if (end > lines.length - 1) {
            end = lines.length - 1;
        }
        for (int i = start; i <= end; i++) {
            TextUtil.drawOutlinedText(g, lines[i], x, y + lineHeight * i + scrollOffset, color, outlineColor);
        }
    }
}
