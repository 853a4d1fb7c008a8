/*
 * Static drawing helpers for the fixed 128 by 160 screen: image loading, a clip reset, centered
 * wrapped text, and numbers drawn digit by digit from a strip image. drawWrappedText leaves its
 * font and color set, and drawNumber leaves the clip set, so callers reset what they need
 * afterwards.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {

    /**
     * Returns null and prints the exception when the image cannot be read, so callers that draw
     * the result must handle null.
     */
    public static Image loadImage(String path) {
        Image result = null;
        try {
            result = Image.createImage(path);
        } catch (IOException e) {
            System.out.println(e);
        }
        return result;
    }

    /**
     * Passes straight through to Graphics.drawRegion with the same arguments.
     */
    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int trans, int dx, int dy, int anchor) {
        g.drawRegion(img, x, y, w, h, trans, dx, dy, anchor);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Lays text out in rows of maxCharsPerLine characters, assuming every character is as wide as
     * the one sample character measured below.
     */
    public static final void drawWrappedText(Graphics g, String text, int maxCharsPerLine, int startY, int color, Font font, int screenWidth, int screenHeight) {
        g.setFont(font);
        int totalChars = text.length();
        int lineCount = totalChars / maxCharsPerLine;
        int charWidth = font.stringWidth("\u4f60");
        int lineHeight = font.getHeight();
        // Full rows share one left edge that centers a full-width row; only text shorter than one
        // row is centered on its own length.
        int x = (screenWidth - charWidth * maxCharsPerLine) >> 1;
        g.setColor(color);
        // Font and color are set even for empty text.
        if (totalChars == 0) {
            return;
        }
        if (totalChars < maxCharsPerLine) {
            g.drawSubstring(text, 0, totalChars, (screenWidth - charWidth * totalChars) >> 1, startY, 0);
        } else if (totalChars % maxCharsPerLine == 0) {
            for (int i = 0; i < lineCount; i++) {
                // The visibility test looks only at startY, so either every row is drawn or none
                // is.
                if (startY > 0 && startY < screenHeight) {
                    g.drawSubstring(text, i * maxCharsPerLine, maxCharsPerLine, x, startY + i * lineHeight, 0);
                }
            }
        } else if (totalChars % maxCharsPerLine != 0) {
            // Example: 14 characters at 6 per row give lineCount 2. Rows 0 and 1 draw 6 characters
            // each at startY and at startY plus one line height, then the 2 left over go on a
            // third row.
            int i;
            for (i = 0; i < lineCount; i++) {
                if (startY > 0 && startY < screenHeight) {
                    g.drawSubstring(text, i * maxCharsPerLine, maxCharsPerLine, x, startY + i * lineHeight, 0);
                }
            }
            if (startY > 0 && startY < screenHeight) {
                g.drawSubstring(text, lineCount * maxCharsPerLine, totalChars - lineCount * maxCharsPerLine, x, startY + i * lineHeight, 0);
            }
        }
    }

    /**
     * Draws a non-negative number from an image strip of frameCount equal cells, where cell d
     * shows digit d. Each digit clips to a box one cell in size and shifts the strip so only cell
     * d falls inside it.
     */
    public static final void drawNumber(Graphics g, Image img, int frameCount, int number, int offsetX, int offsetY, int direction) {
        // Values over 99999 show as 99999 and negatives draw nothing. No leading zeros are added,
        // so the drawn width equals the digit count.
        if (number > 99999) {
            number = 99999;
        }
        if (number < 0) {
            return;
        }
        int w;
        int h;
        switch (direction) {
            // Direction 0: the cells are stacked vertically in the strip, and the digits run
            // downward, most significant first.
            case 0:
                w = img.getWidth();
                h = img.getHeight() / frameCount;
                if (number < 10) {
                    g.setClip(offsetX, offsetY, w, h);
                    // Example: the number 7 with a cell height of 12 draws the strip at offsetY -
                    // 84, which puts cell 7 inside the clip.
                    g.drawImage(img, offsetX, offsetY - number * h, 0);
                    return;
                }
                if (number < 100) {
                    g.setClip(offsetX, offsetY, w, h);
                    g.drawImage(img, offsetX, offsetY - number / 10 * h, 0);
                    g.setClip(offsetX, offsetY + h, w, h);
                    g.drawImage(img, offsetX, offsetY + h - number % 10 * h, 0);
                    return;
                }
                if (number < 1000) {
                    g.setClip(offsetX, offsetY, w, h);
                    g.drawImage(img, offsetX, offsetY - number / 100 * h, 0);
                    g.setClip(offsetX, offsetY + h, w, h);
                    g.drawImage(img, offsetX, offsetY + h - number / 10 % 10 * h, 0);
                    g.setClip(offsetX, offsetY + 2 * h, w, h);
                    g.drawImage(img, offsetX, offsetY + 2 * h - number % 10 * h, 0);
                    return;
                }
                if (number < 10000) {
                    g.setClip(offsetX, offsetY, w, h);
                    g.drawImage(img, offsetX, offsetY - number / 1000 * h, 0);
                    g.setClip(offsetX, offsetY + h, w, h);
                    g.drawImage(img, offsetX, offsetY + h - number / 100 % 10 * h, 0);
                    g.setClip(offsetX, offsetY + 2 * h, w, h);
                    g.drawImage(img, offsetX, offsetY + 2 * h - number / 10 % 10 * h, 0);
                    g.setClip(offsetX, offsetY + 3 * h, w, h);
                    g.drawImage(img, offsetX, offsetY + 3 * h - number % 10 * h, 0);
                    return;
                }
                // Five digits: the clip from the last digit stays set when the method returns.
                g.setClip(offsetX, offsetY, w, h);
                g.drawImage(img, offsetX, offsetY - number / 10000 * h, 0);
                g.setClip(offsetX, offsetY + h, w, h);
                g.drawImage(img, offsetX, offsetY + h - number / 1000 % 10 * h, 0);
                g.setClip(offsetX, offsetY + 2 * h, w, h);
                g.drawImage(img, offsetX, offsetY + 2 * h - number / 100 % 10 * h, 0);
                g.setClip(offsetX, offsetY + 3 * h, w, h);
                g.drawImage(img, offsetX, offsetY + 3 * h - number / 10 % 10 * h, 0);
                g.setClip(offsetX, offsetY + 4 * h, w, h);
                g.drawImage(img, offsetX, offsetY + 4 * h - number % 10 * h, 0);
                return;
            // Direction 1: the cells lie side by side and the digits run left to right. Example:
            // 42 with a cell width of 8 draws 4 with the strip at offsetX - 32, then 2 at offsetX
            // + 8 - 16.
            case 1:
                w = img.getWidth() / frameCount;
                h = img.getHeight();
                if (number < 10) {
                    g.setClip(offsetX, offsetY, w, h);
                    g.drawImage(img, offsetX - number * w, offsetY, 0);
                    return;
                }
                if (number < 100) {
                    g.setClip(offsetX, offsetY, w, h);
                    g.drawImage(img, offsetX - number / 10 * w, offsetY, 0);
                    g.setClip(offsetX + w, offsetY, w, h);
                    g.drawImage(img, offsetX + w - number % 10 * w, offsetY, 0);
                    return;
                }
                if (number < 1000) {
                    g.setClip(offsetX, offsetY, w, h);
                    g.drawImage(img, offsetX - number / 100 * w, offsetY, 0);
                    g.setClip(offsetX + w, offsetY, w, h);
                    g.drawImage(img, offsetX + w - number / 10 % 10 * w, offsetY, 0);
                    g.setClip(offsetX + 2 * w, offsetY, w, h);
                    g.drawImage(img, offsetX + 2 * w - number % 10 * w, offsetY, 0);
                    return;
                }
                if (number < 10000) {
                    g.setClip(offsetX, offsetY, w, h);
                    g.drawImage(img, offsetX - number / 1000 * w, offsetY, 0);
                    g.setClip(offsetX + w, offsetY, w, h);
                    g.drawImage(img, offsetX + w - number / 100 % 10 * w, offsetY, 0);
                    g.setClip(offsetX + 2 * w, offsetY, w, h);
                    g.drawImage(img, offsetX + 2 * w - number / 10 % 10 * w, offsetY, 0);
                    g.setClip(offsetX + 3 * w, offsetY, w, h);
                    g.drawImage(img, offsetX + 3 * w - number % 10 * w, offsetY, 0);
                    return;
                }
                g.setClip(offsetX, offsetY, w, h);
                g.drawImage(img, offsetX - number / 10000 * w, offsetY, 0);
                g.setClip(offsetX + w, offsetY, w, h);
                g.drawImage(img, offsetX + w - number / 1000 % 10 * w, offsetY, 0);
                g.setClip(offsetX + 2 * w, offsetY, w, h);
                g.drawImage(img, offsetX + 2 * w - number / 100 % 10 * w, offsetY, 0);
                g.setClip(offsetX + 3 * w, offsetY, w, h);
                g.drawImage(img, offsetX + 3 * w - number / 10 % 10 * w, offsetY, 0);
                g.setClip(offsetX + 4 * w, offsetY, w, h);
                g.drawImage(img, offsetX + 4 * w - number % 10 * w, offsetY, 0);
                return;
            // Any other direction draws nothing.
            default:
                return;
        }
    }
}
