/*
 * Text and clipping helpers shared across the game: line wrapping by pixel width, character by
 * character; outlined or shadowed strings; and transformed image regions that clip to their own
 * box. Also holds shared static values such as the default anchor and a seeded Random.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextUtil {

    public static int padding = 3;
    /**
     * 20 is TOP plus LEFT, so drawn text and regions hang from their top-left corner.
     */
    public static int anchor = 20;
    public static final byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    public static final byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static int frameCount = 0;
    public static int tick = 0;
    public static int score = 0;
    public static Random random = new Random(System.currentTimeMillis());
    private static final int[] tanTable = new int[]{0, 174, 349, 524, 699, 874, 1051, 1227, 1405, 1583, 1763, 1943, 2125, 2308, 2493, 2679, 2867, 3057, 3249, 3443, 3639, 3838, 4040, 4244, 4452, 4663, 4877, 5095, 5317, 5543, 5773, 6008, 6248, 6494, 6745, 7002, 7265, 7535, 7812, 8097, 8390, 8692, 9004, 9325, 9656, 10000, 10355, 10723, 11106, 11503, 11917, 12348, 12799, 13270, 13763, 14281, 14825, 15398, 16003, 16642, 17320, 18040, 18807, 19626, 20503, 21445, 22460, 23558, 24750, 26050, 27474, 29042, 30776, 32708, 34874, 37320, 40107, 43314, 47046, 51445, 56712, 63137, 71153, 81443, 95143, 114300, 143006, 190811, 286362, 572899};
    private static final short[] sinTable = new short[]{0, 174, 349, 524, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2249, 2419, 2588, 2756, 2924, 3090, 3255, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6156, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9612, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9902, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000};

    public static void drawRegionWithTransform(Graphics g, Image img, int x, int y, int w, int h, int trans, int dx, int dy) {
        // Transforms 4 to 7 turn the region a quarter turn, so the clip swaps width and height.
        // The clip is reset to the full screen afterwards.
        if (trans < 4) {
            g.setClip(dx, dy, w, h);
        } else {
            g.setClip(dx, dy, h, w);
        }
        g.drawRegion(img, x, y, w, h, trans, dx, dy, anchor);
        GraphicsUtil.resetClip(g);
    }

    public static String[] wrapText(String str, int maxWidth, Font font) {
        int start = 0;
        int lastFound = 0;
        Vector lines = new Vector();
        // A newline is appended so the last row is always flushed into the list.
        String text = new StringBuffer().append(str).append('\n').toString();
        for (int i = 0; i < text.length(); i++) {
            boolean breakLine = false;
            if (text.charAt(i) == '\n') {
                breakLine = true;
            } else {
                // Width is measured from the row start through character i. When it reaches
                // maxWidth, the row ends before i and i begins the next row.
                int width = font.substringWidth(text, start, i - start + 1);
                if (width >= maxWidth) {
                    breakLine = true;
                }
            }
            if (breakLine) {
                lines.addElement(text.substring(start, i));
                start = i;
                // A newline ends its row and is dropped. Example: ab, a newline, then cd gives the
                // rows ab and cd, and an empty string gives one empty row.
                if (text.charAt(i) == '\n') {
                    start++;
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, byte style) {
        // A negative outlineColor skips the outline. Style 1 draws it one pixel up, down, left and
        // right, style 2 draws a single shadow up and to the left, and then the main color goes on
        // top.
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            if (style == 1) {
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x, y + 1, anchor);
                g.drawString(text, x - 1, y, anchor);
                g.drawString(text, x + 1, y, anchor);
            } else if (style == 2) {
                g.drawString(text, x - 1, y - 1, anchor);
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Defaults to the four-sided outline.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor) {
        drawOutlinedText(g, text, x, y, color, outlineColor, (byte) 1);
    }
}
