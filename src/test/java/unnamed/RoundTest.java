/*
 * Plays rounds of stage 1 level 1. Before each test the tutorial is marked as read, and startRound
 * goes from the main menu through the stage select into a fresh round. Tests move the cursor and
 * use tools with key codes and read the board and counters by reflection. They shorten timed rules
 * by writing the logic's clock fields directly, so a combo or the round's time runs out within the
 * wait.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import ZaldaLia.GameMain;

/** Jobs 10, 11, 12, 14 and 15: playing a round of stage 1 level 1, by a player who read the tutorial. */
public class RoundTest {

    @Before
    public void round() {
        // Starts the device first, so a canvas and its logic exist before the flag is written.
        Game.start();
        Game.set("tutorialDone", true);
        Game.startRound();
    }

    private static int[] sortedTiles() {
        // Flattens all 28 cells, with empty ones as 0, and sorts them, so two boards compare equal
        // when they hold the same tiles in any places.
        int[] all = Arrays.stream((int[][]) Game.get("board")).flatMapToInt(Arrays::stream).toArray();
        Arrays.sort(all);
        return all;
    }

    @Test
    public void cursorPicksAndLinksPairs() {
        Game.moveCursorTo(0, 0);
        // The board is 7 rows by 4 columns, and the cursor wraps on both axes.
        Game.press(Game.UP, Game.LEFT);
        assertEquals("the cursor wraps to the last row", 6, (int) Game.get("cursorRow"));
        assertEquals("and to the last column", 3, (int) Game.get("cursorCol"));
        // Key codes 56 and 54 are the chars 8 and 6. From row 6, column 3 they wrap the cursor
        // back to 0, 0.
        Game.press(56, 54);
        assertEquals("keypad 8 and 6 move too", 0, (int) Game.get("cursorRow"));
        assertEquals(0, (int) Game.get("cursorCol"));

        int[][] board = Game.get("board");
        // Scans cells in row-major order, starting at cell 1, for the first tile unlike the one at
        // 0, 0, so the pick cannot link. For example, cell 5 is row 1, column 1.
        int cell = 1;
        while (board[cell / 4][cell % 4] == board[0][0]) {
            cell++;
        }
        Game.pick(0, 0, cell / 4, cell % 4);
        assertEquals("a failed pair keeps the second tile", 1, (int) Game.get("selectStep"));
        assertEquals(cell / 4, (int) Game.get("firstRow"));
        assertEquals(cell % 4, (int) Game.get("firstCol"));
        Game.press(Game.FIRE);
        assertEquals("picking it again cancels", 0, (int) Game.get("selectStep"));

        // The first link scores 10, and the second, made soon after, adds 20 for a total of 30.
        for (int score : new int[] {10, 30}) {
            int[] pair = Game.findPair();
            int left = Game.tiles();
            Game.pick(pair[0], pair[1], pair[2], pair[3]);
            Game.waitFor("the pair to go", 3000, () -> Game.tiles() == left - 2);
            assertEquals("a quick second link doubles its score", score, Game.logic().score);
            Game.waitFor("the burst", 3000, () -> !Game.logic().effectActive);
        }

        // Two fire presses on the second tile before the game's loop takes the pair still link it.
        int[] pair = Game.findPair();
        int left = Game.tiles();
        Game.moveCursorTo(pair[0], pair[1]);
        Game.press(Game.FIRE);
        Game.moveCursorTo(pair[2], pair[3]);
        GameCanvas canvas = Game.canvas();
        // Both presses run in one event-thread task, so no pass of the game loop comes between
        // them.
        Game.onEventThread(() -> {
            canvas.keyPressed(Game.FIRE);
            canvas.keyPressed(Game.FIRE);
        });
        Game.waitFor("the pair to go", 3000, () -> Game.tiles() == left - 2);
    }

    @Test
    public void comboEndsTwelveSecondsAfterTheLastLink() {
        int[] pair = Game.findPair();
        Game.pick(pair[0], pair[1], pair[2], pair[3]);
        Game.waitFor("the first link", 3000, () -> Game.logic().score == 10);
        Game.waitFor("the burst", 3000, () -> !Game.logic().effectActive);
        // Moves the last link 13 seconds into the past, beyond the 12-second window. The combo
        // count then drops to 0, and the next link adds a plain 10, giving 20 rather than 30.
        Game.logic().lastLinkTime -= 13000;
        Game.waitFor("the combo to end", 3000, () -> (Short) Game.get("comboCount") == 0);
        int[] next = Game.findPair();
        Game.pick(next[0], next[1], next[2], next[3]);
        Game.waitFor("the second link", 3000, () -> Game.logic().score > 10);
        assertEquals(20, Game.logic().score);
    }

    @Test
    public void toolsHintShuffleAndAddTimeUntilUsedUp() {
        Game.press(Game.STAR);
        assertEquals(2, Game.logic().toolCounts[0]);
        assertTrue(Game.logic().hintActive);
        int[][] board = Game.get("board");
        assertEquals("the hint shows a pair", board[(Integer) Game.get("hintRow1")][(Integer) Game.get("hintCol1")],
                board[(Integer) Game.get("hintRow2")][(Integer) Game.get("hintCol2")]);
        Game.press(Game.STAR);
        assertEquals("a hint already shown is free", 2, Game.logic().toolCounts[0]);

        int[] before = sortedTiles();
        Game.press(Game.POUND);
        assertEquals(2, Game.logic().toolCounts[2]);
        assertFalse("the shuffle clears the hint", Game.logic().hintActive);
        assertArrayEquals("the shuffle keeps the tiles", before, sortedTiles());

        // A full board with each id twice, no two equal tiles touching or on the same edge: no pair.
        int[][] stuck = {{1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 1, 2}, {3, 4, 5, 6}, {7, 8, 9, 10},
            {11, 12, 13, 14}};
        for (int row = 0; row < 7; row++) {
            // Rows of the live board array are replaced, so the game sees the stuck layout; clone
            // keeps stuck intact for the comparison below.
            board[row] = stuck[row].clone();
        }
        // With no pair on the board, the hint first shuffles the board and still spends one use,
        // bringing the count to 1.
        Game.press(Game.STAR);
        assertEquals(1, Game.logic().toolCounts[0]);
        assertFalse("with no pair the board is shuffled first", Arrays.deepEquals(stuck, board));

        long startTime = Game.logic().startTime;
        Game.press(Game.ZERO);
        assertEquals(2, Game.logic().toolCounts[1]);
        assertEquals("five more seconds", startTime + 5000, Game.logic().startTime);
        // Two of these presses spend the last uses and the third changes nothing, so the clock
        // moves 15 seconds in all, not 20.
        Game.press(Game.ZERO, Game.ZERO, Game.ZERO);
        assertEquals("a used-up tool stops at 0", 0, Game.logic().toolCounts[1]);
        assertEquals(startTime + 15000, Game.logic().startTime);
    }

    @Test
    public void roundOutOfTimeReturnsToTheStageSelect() {
        // A limit of 1 ends the round quickly. The finally block puts 200 back even when the wait
        // times out.
        Game.logic().timeLimit = 1;
        try {
            Game.waitForPage(1, 6);
        } finally {
            Game.logic().timeLimit = 200;
        }
        Game.press(Game.BACK);
        assertEquals("the stage select answers keys", -1, GameCanvas.subScreen);
    }

    @Test
    public void inGameMenuContinuesHelpsAndLeaves() {
        // The in-game menu opens on entry 0 and has entries 0 to 3. Left steps up and right steps
        // down, both wrapping. Entry 0 continues, 1 opens help, 2 goes to the stage select and 3
        // asks to exit to the main menu.
        Game.press(Game.MENU);
        assertTrue(Game.logic().inMenu);
        Game.press(Game.RIGHT);
        assertEquals("right wraps to the last entry", 3, Game.logic().subMenuIndex);
        Game.press(Game.LEFT, Game.FIRE);
        assertFalse("continue closes the menu", Game.logic().inMenu);

        Game.press(Game.MENU, Game.LEFT, Game.FIRE);
        Game.waitForPage(1, 2);
        Game.waitFor("the help page to uncover", 5000, () -> !Game.logic().effectRunning);
        Game.press(Game.FIRE);
        assertEquals("help returns to the paused round", 0, GameCanvas.screen);
        assertTrue(Game.logic().inMenu);
        Game.waitFor("the round to uncover", 5000, () -> !Game.logic().effectRunning);

        Game.press(Game.LEFT, Game.LEFT, Game.FIRE);
        assertTrue("exit asks to confirm", Game.logic().exitRequested);
        Game.press(Game.BACK);
        assertFalse(Game.logic().exitRequested);
        assertTrue("back keeps the round", Game.logic().inMenu);
        assertEquals(0, GameCanvas.screen);

        Game.press(Game.RIGHT, Game.FIRE);
        Game.waitForPage(1, 6);
        Game.startRound();
        Game.press(Game.MENU, Game.RIGHT, Game.FIRE, Game.FIRE);
        Game.waitForPage(1, -1);
    }

    @Test
    public void suspendedRoundResumesOnlyOnFireFiveOrMenu() {
        // Calls pauseApp as the host does on a suspend, apart from any key press.
        MIDletBridge.getMIDletAccess(GameMain.instance).pauseApp();
        assertTrue(Game.canvas().paused);
        assertTrue("the in-game menu opens", Game.logic().inMenu);
        Game.press(Game.UP, Game.POUND);
        assertTrue(Game.canvas().paused);
        assertEquals("other keys do nothing behind the pause page", 3, Game.logic().toolCounts[2]);
        // 53 is the char 5; it lifts the pause but leaves the in-game menu open.
        Game.press(53);
        assertFalse(Game.canvas().paused);
        assertTrue(Game.logic().inMenu);
    }
}
