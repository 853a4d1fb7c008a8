/*
 * Checks the main menu, the stage select and the help and about pages by driving the one shared
 * MIDlet with Game.press, then reading GameCanvas.subScreen and fields of the running logic. The
 * @Before step brings the game back to the main menu from whatever page an earlier test left it
 * on, so every test starts there. The choose helper walks the menu downward to an entry and fires
 * it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3, 4, 5 and 8: the main menu and the pages it opens. */
public class MenuTest {

    @Before
    public void mainMenu() {
        Game.toMainMenu();
    }

    /**
     * Moves only downward. This still reaches any entry, because the menu wraps from its last
     * entry back to entry 0. An index the menu never takes would keep the loop running.
     */
    private static void choose(int entry) {
        while (Game.logic().menuIndex != entry) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void mainMenuWrapsAndOpensItsEntries() {
        while (Game.logic().menuIndex != 0) {
            Game.press(Game.UP);
        }
        // From entry 0, up wraps to entry 4 and down wraps back, so the menu has entries 0 to 4.
        Game.press(Game.UP);
        assertEquals(4, Game.logic().menuIndex);
        Game.press(Game.DOWN);
        assertEquals(0, Game.logic().menuIndex);
        Game.press(Game.FIRE);
        assertEquals("entry 0 opens the stage select", 6, GameCanvas.subScreen);
        Game.press(Game.BACK);
        choose(3);
        assertEquals("entry 3 opens the about page", 3, GameCanvas.subScreen);
        Game.press(Game.FIRE);
        // Fire leaves the about page, and toMainMenu then waits for the menu effect to settle
        // before choose reads menuIndex again.
        Game.toMainMenu();
        choose(4);
        assertEquals("entry 4 asks to confirm the exit", 4, GameCanvas.subScreen);
        Game.press(Game.BACK);
        assertEquals(-1, GameCanvas.subScreen);
    }

    @Test
    public void helpPageCoversInScrollsAndEachKeyLeavesIt() {
        // Each key gets its own visit, since any one of the three leaves the page.
        for (int key : new int[] {Game.FIRE, Game.MENU, Game.BACK}) {
            Game.toMainMenu();
            choose(2);
            assertEquals("the covering effect runs first", 6, Game.logic().effectType);
            Game.waitForPage(1, 2);
            int offset = Game.logic().rulesBox.scrollOffset;
            Game.waitFor("the rules to scroll", 3000, () -> Game.logic().rulesBox.scrollOffset != offset);
            // The key is pressed only once the page is fully uncovered, so it acts on the help
            // page itself.
            Game.waitFor("the uncovering effect", 5000, () -> !Game.logic().effectRunning);
            Game.press(key);
            assertEquals(-1, GameCanvas.subScreen);
            assertTrue(Game.logic().effectRunning);
            assertEquals("the uncovering effect", 1, Game.logic().effectType);
        }
    }

    @Test
    public void aboutPageScrollsAndFireLeavesIt() {
        choose(3);
        assertEquals(3, GameCanvas.subScreen);
        int offset = Game.logic().aboutBox.scrollOffset;
        Game.waitFor("the text to scroll", 3000, () -> Game.logic().aboutBox.scrollOffset != offset);
        Game.press(Game.FIRE);
        assertEquals(-1, GameCanvas.subScreen);
    }

    @Test
    public void stageSelectMovesAndKeepsLockedLevelsShut() {
        choose(0);
        assertEquals(6, GameCanvas.subScreen);
        // Stages do not wrap: left on stage index 0 stays there, and six rights stop at index 5.
        // Levels do wrap, with up from 0 going to 3.
        Game.press(Game.LEFT);
        assertEquals("stage 1 is the first", 0, Game.logic().subMenuIndex);
        for (int i = 0; i < 6; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals("stage 6 is the last", 5, Game.logic().subMenuIndex);
        Game.press(Game.LEFT);
        assertEquals(4, Game.logic().subMenuIndex);
        Game.press(Game.UP);
        assertEquals("level 1 wraps to level 4", 3, Game.logic().menuIndex);
        Game.press(Game.DOWN);
        assertEquals(0, Game.logic().menuIndex);

        // The notice appears only if level 0 of stage index 4 is locked in the progress the game
        // runs with.
        Game.press(Game.FIRE);
        assertTrue("a locked level shows the notice", (Boolean) Game.get("inputBlocked"));
        Game.press(Game.DOWN, Game.RIGHT);
        assertEquals("the notice holds the keys", 0, Game.logic().menuIndex);
        assertEquals(4, Game.logic().subMenuIndex);
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.get("inputBlocked"));
        assertEquals("fire closes the notice on the current stage", 0, Game.logic().subMenuIndex);
        assertEquals(6, GameCanvas.subScreen);

        // Right moves to stage index 1, whose level 0 also shows the notice. Here the first back
        // closes only the notice, and the second back leaves the stage select.
        Game.press(Game.RIGHT, Game.FIRE);
        assertTrue((Boolean) Game.get("inputBlocked"));
        Game.press(Game.BACK);
        assertFalse("back closes the notice first", (Boolean) Game.get("inputBlocked"));
        assertEquals(6, GameCanvas.subScreen);
        Game.press(Game.BACK);
        assertEquals(-1, GameCanvas.subScreen);
    }
}
