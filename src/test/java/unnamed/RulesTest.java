/*
 * Checks the link rules, each level's collapse after a removal, and text wrapping and scrolling,
 * all on a LinkGame the test builds and never shows. Helpers write the board from strings of
 * digits and set the two selected cells by reflection. They then call the private
 * checkSelectedLink or tryEliminatePair and read the board back as strings.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The link rules, the collapse of each level and the text wrapping that the pages rest on. */
public class RulesTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own LinkGame and board.
     */
    private final LinkGame game = new LinkGame();

    @BeforeClass
    public static void startDevice() {
        // Fonts and images need the emulated device.
        Game.start();
    }

    private <T> T field(String name) {
        return Game.get(game, name);
    }

    private void set(String name, Object value) {
        Game.set(game, name, value);
    }

    /** Lays out the board from seven rows of four chars: '.' is an empty cell, a digit a tile. */
    private void board(String... rows) {
        int[][] board = field("board");
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 4; col++) {
                char c = rows[row].charAt(col);
                // Digits give ids 1 to 9, so the row "1.19" becomes 1, 0, 1, 9.
                board[row][col] = c == '.' ? 0 : c - '0';
            }
        }
    }

    private String[] board() {
        int[][] board = field("board");
        String[] rows = new String[7];
        for (int row = 0; row < 7; row++) {
            StringBuilder text = new StringBuilder();
            for (int col = 0; col < 4; col++) {
                text.append(board[row][col] == 0 ? '.' : (char) ('0' + board[row][col]));
            }
            rows[row] = text.toString();
        }
        return rows;
    }

    private void select(int row1, int col1, int row2, int col2) {
        set("firstRow", row1);
        set("firstCol", col1);
        set("secondRow", row2);
        set("secondCol", col2);
    }

    private int link(int row1, int col1, int row2, int col2) {
        select(row1, col1, row2, col2);
        try {
            Method check = LinkGame.class.getDeclaredMethod("checkSelectedLink");
            check.setAccessible(true);
            // Results seen in these tests: 0 for no link, 1 and 2 for straight links along a row
            // or a column, 3 and 4 for one corner in the first or the second tile's row, and 5 for
            // two corners.
            return (Integer) check.invoke(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Removes a selected pair as the game loop does, in the given level. */
    private void remove(int level, int row1, int col1, int row2, int col2) {
        game.level = level;
        game.startTime = System.currentTimeMillis();
        select(row1, col1, row2, col2);
        set("selectStep", 2);
        game.tryEliminatePair();
    }

    @Test
    public void straightAndOneCornerLinks() {
        board("1.19", "9999", "9999", "9999", "9999", "9999", "9999");
        assertEquals("straight along a row", 1, link(0, 0, 0, 2));
        board("1999", ".999", "1999", "9999", "9999", "9999", "9999");
        assertEquals("straight along a column", 2, link(0, 0, 2, 0));
        board("1..9", "99.9", "9919", "9999", "9999", "9999", "9999");
        assertEquals("corner in the first tile's row", 3, link(0, 0, 2, 2));
        board("1999", ".999", "..19", "9999", "9999", "9999", "9999");
        assertEquals("corner in the second tile's row", 4, link(0, 0, 2, 2));
    }

    @Test
    public void twoCornerLinksInsideAndRoundTheOutside() {
        // Read once: each link writes its two corners into this same array as row, column pairs,
        // so the asserts below see the latest link's corners. Rows -1 and 7 and columns -1 and 4
        // lie one step outside the 7 by 4 board.
        int[] corners = field("linkPoints");
        board(".199", ".999", "...1", "9999", "9999", "9999", "9999");
        assertEquals(5, link(0, 1, 2, 3));
        // The path runs from 0,1 left to 0,0, down to 2,0, then right along row 2 to 2,3.
        assertArrayEquals("inside the board", new int[] {0, 0, 2, 0}, corners);
        board("1991", "9999", "9999", "9999", "9999", "9999", "9999");
        assertEquals(5, link(0, 0, 0, 3));
        assertArrayEquals("above the board", new int[] {-1, 0, -1, 3}, corners);
        board("9999", "1999", "9999", "9999", "1999", "9999", "9999");
        assertEquals(5, link(1, 0, 4, 0));
        assertArrayEquals("left of the board", new int[] {1, -1, 4, -1}, corners);
        board("9999", "9999", "9999", "9999", "9999", "9999", "9191");
        assertEquals(5, link(6, 1, 6, 3));
        assertArrayEquals("below the board", new int[] {7, 1, 7, 3}, corners);
        board("9999", "9999", "9991", "9999", "9999", "9991", "9999");
        assertEquals(5, link(2, 3, 5, 3));
        assertArrayEquals("right of the board", new int[] {2, 4, 5, 4}, corners);
    }

    @Test
    public void blockedAndUnequalTilesDoNotLink() {
        board("9999", "9999", "9199", "9999", "9919", "9999", "9999");
        // Both tiles are ringed by nines, so no path of two corners or fewer exists.
        assertEquals("every path blocked", 0, link(2, 1, 4, 2));
        board("12..", "....", "....", "....", "....", "....", "....");
        // The cells touch across empty space, yet unequal ids return 0.
        assertEquals("unequal tiles", 0, link(0, 0, 0, 1));
    }

    @Test
    public void levelOneDropsTheColumnAboveTheRemovedTiles() {
        // Removing rows 2 and 3 of column 0 lets tiles 2 and 3 fall two rows, while the other
        // columns stay untouched.
        board("2999", "3999", "1999", "1999", "4999", "5999", "6999");
        remove(1, 2, 0, 3, 0);
        assertArrayEquals(new String[] {".999", ".999", "2999", "3999", "4999", "5999", "6999"}, board());
    }

    @Test
    public void levelTwoClosesEachHalfTowardItsOuterEdge() {
        // Traced from both cases: rows 0 to 2 close upward and rows 3 to 6 close downward. In the
        // second case, 5 and 6 move from rows 3 and 4 to rows 5 and 6.
        board("1999", "1999", "2999", "3999", "4999", "5999", "6999");
        remove(2, 0, 0, 1, 0);
        assertArrayEquals("top half upward", new String[] {"2999", ".999", ".999", "3999", "4999", "5999", "6999"}, board());
        board("2999", "3999", "4999", "5999", "6999", "1999", "1999");
        remove(2, 5, 0, 6, 0);
        assertArrayEquals("bottom half downward", new String[] {"2999", "3999", "4999", ".999", ".999", "5999", "6999"}, board());
    }

    @Test
    public void levelThreeClosesEachHalfTowardTheMiddle() {
        // Rows 0 to 2 close downward and rows 3 to 6 close upward, so removing rows 3 and 4 lifts
        // 5 and 6 from rows 5 and 6 to rows 3 and 4.
        board("2999", "1999", "1999", "3999", "4999", "5999", "6999");
        remove(3, 1, 0, 2, 0);
        assertArrayEquals("top half downward", new String[] {".999", ".999", "2999", "3999", "4999", "5999", "6999"}, board());
        board("2999", "3999", "4999", "1999", "1999", "5999", "6999");
        remove(3, 3, 0, 4, 0);
        assertArrayEquals("bottom half upward", new String[] {"2999", "3999", "4999", "5999", "6999", ".999", ".999"}, board());
    }

    @Test
    public void levelFourClosesEachRowSideways() {
        // Row 0 closes to the left and row 4 closes to the right, each shift staying inside its
        // own row.
        board("1123", "9999", "9999", "9999", "9999", "9999", "9999");
        remove(4, 0, 0, 0, 1);
        assertArrayEquals("top half to the left", new String[] {"23..", "9999", "9999", "9999", "9999", "9999", "9999"}, board());
        board("9999", "9999", "9999", "9999", "2311", "9999", "9999");
        remove(4, 4, 2, 4, 3);
        assertArrayEquals("bottom half to the right", new String[] {"9999", "9999", "9999", "9999", "..23", "9999", "9999"}, board());
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndAtTheWidth() {
        javax.microedition.lcdui.Font font = FontSet.smallFont;
        assertArrayEquals(new String[] {"ab", "cd"}, TextUtil.wrapText("ab\ncd", 1000, font));
        // Given exactly the width of three chars, each line holds only two, so five chars wrap as
        // 2, 2 and 1.
        assertArrayEquals("the char that overflows starts the next line", new String[] {"aa", "aa", "a"},
                TextUtil.wrapText("aaaaa", font.stringWidth("aaa"), font));
        // Empty text still gives one empty line.
        assertArrayEquals(new String[] {""}, TextUtil.wrapText("", 1000, font));
    }

    @Test
    public void scrollTextRestartsFromTheBottomOnceEveryLineHasPassed() {
        ScrollText box = new ScrollText("1\n2\n3\n4\n5\n6", 100, 30, 10, 5, FontSet.smallFont);
        // After thirteen updates the offset reads -55, and the fourteenth puts it back at 30,
        // which the test calls the bottom.
        for (int i = 0; i < 13; i++) {
            box.update();
        }
        assertEquals(-55, box.scrollOffset);
        box.update();
        assertEquals("back at the bottom", 30, box.scrollOffset);

        // One line fits the box, so update neither starts scrolling nor moves the offset.
        ScrollText shortBox = new ScrollText("1", 100, 30, 10, 5, FontSet.smallFont);
        shortBox.update();
        assertFalse("text that fits stays still", shortBox.scrolling);
        assertEquals(0, shortBox.scrollOffset);
    }
}
