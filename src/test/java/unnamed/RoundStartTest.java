/*
 * Starts a round from the main menu with two fire presses, then checks in order the loading page,
 * the board's contents and the face slide that holds the keys. It ends with the three tutorial
 * pages, each of which waits for a fire and then for a removed pair.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: a round starts with a board of pairs, the face slide and, on a first run, the tutorial. */
public class RoundStartTest {

    @Test
    public void roundFillsTheBoardInPairsThenTeachesThePlayer() {
        Game.toMainMenu();
        // Both presses rely on the main menu resting on entry 0 and on the first level being open.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("the round loads", 12, GameCanvas.subScreen);
        Game.waitFor("the board", 5000, () -> GameCanvas.screen == 0);
        assertTrue(Game.logic().transitioning);

        // Indexed by tile id, so slot 0 stays unused; an odd count of any id fails the pair check
        // below.
        int[] count = new int[5];
        for (int[] row : (int[][]) Game.get("board")) {
            for (int id : row) {
                assertTrue("ids of stage 1 run from 1 to 4", id >= 1 && id <= 4);
                count[id]++;
            }
        }
        for (int id = 1; id <= 4; id++) {
            assertEquals("id " + id + " comes in pairs", 0, count[id] % 2);
        }

        Game.press(Game.DOWN);
        assertEquals("keys are ignored while the faces slide", 0, (int) Game.get("cursorRow"));
        Game.waitFor("the last face", 5000, () -> (Byte) Game.get("faceIndex") == 3);
        Game.waitFor("the end of the slide", 3000, () -> !Game.logic().transitioning);

        for (int page = 1; page <= 3; page++) {
            Game.waitFor("tutorial page " + page, 3000, () -> (Boolean) Game.get("helpAdvance"));
            Game.press(Game.FIRE);
            assertEquals(page, (byte) Game.get("helpIndex"));
            assertFalse((Boolean) Game.get("helpAdvance"));
            // The next page comes after the next pair is removed.
            int[] pair = Game.findPair();
            Game.pick(pair[0], pair[1], pair[2], pair[3]);
            // All 28 cells held a tile, so after pages 1, 2 and 3 the board keeps 26, 24 and 22
            // tiles.
            int left = 28 - 2 * page;
            Game.waitFor("the burst", 3000, () -> !Game.logic().effectActive && Game.tiles() == left);
        }
        assertTrue("the tutorial is read", (Boolean) Game.get("tutorialDone"));
        assertFalse((Boolean) Game.get("helpAdvance"));
    }
}
