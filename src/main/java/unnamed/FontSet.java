/*
 * Holds two shared system fonts, one small and one large, and two static index fields that both
 * start at -1.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class FontSet {

    public static int selectedIndex = -1;
    public static int lastIndex = -1;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_LARGE);

    public FontSet() {
    }
}
