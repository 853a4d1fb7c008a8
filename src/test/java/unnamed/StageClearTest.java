/*
 * Tests what happens when a round's last pair is removed: the result page appears, its score lines
 * are correct, and fire moves on to the next level. The helpers play a round through the shared
 * Game and GameCanvas statics, then check which page is showing and which levels are unlocked.
 * Stage and level are counted from 1, while the unlocked table and menu indexes count from 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** Job 13: removing the last pair shows the result page, and fire there opens the next level. */
public class StageClearTest {

    /** Keeps the text a page draws. */
    private static class TextGraphics extends Graphics {
        /**
         * Text is kept in draw order, so the asserts on items 0 to 3 depend on the order in which
         * paintResultScreen draws its lines.
         */
        final List<String> texts = new ArrayList<>();

        @Override
        public void setColor(int color) {
        }

        @Override
        public void fillRect(int x, int y, int width, int height) {
        }

        @Override
        public Font getFont() {
            return FontSet.smallFont;
        }

        @Override
        public void setFont(Font font) {
        }

        @Override
        public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
            // Only the drawn slice, from offset to offset plus length, is stored.
            texts.add(text.substring(offset, offset + length));
        }
    }

    @Before
    public void tutorialRead() {
        Game.start();
        Game.set("tutorialDone", true);
    }

    private static boolean[][] unlocked() {
        return Game.get("unlocked");
    }

    /** Leaves one pair on the board, removes it with the keys and waits for the result page. */
    private static void clearLastPair() {
        int[][] board = Game.emptyBoard();
        // Two equal values side by side in row 6 form the single pair left on the board.
        board[6][0] = 1;
        board[6][1] = 1;
        Game.clearBoard();
        // The waits must run in this order: first subScreen 13, then the result page with
        // stageFinished set, each within 5000 ms.
        Game.waitFor("the images to be swapped back", 5000, () -> GameCanvas.subScreen == 13);
        Game.waitFor("the result page", 5000, () -> GameCanvas.screen == 0 && Game.logic().stageFinished);
    }

    private static void clearRound(int stage, int level) {
        Game.startRound();
        // These are set after startRound, so the round is cleared as this stage and level.
        Game.logic().stage = stage;
        Game.logic().level = level;
        clearLastPair();
    }

    @Test
    public void resultPageAddsUpTheRoundAndFireOpensTheNextLevel() {
        Game.startRound();
        Game.press(Game.ZERO);
        clearLastPair();

        int secondsLeft = Game.get("remainingTime");
        // The time left may drift a few seconds below 205 while the waits run.
        assertTrue("about 205 s left: " + secondsLeft, secondsLeft > 195 && secondsLeft <= 205);
        TextGraphics page = new TextGraphics();
        Game.logic().paintResultScreen(page);
        assertEquals("时间得分:" + secondsLeft, page.texts.get(0));
        assertEquals("关卡得分:100", page.texts.get(1));
        assertEquals("道具得分:800", page.texts.get(2));
        // With 200 s left, the total is 200 + 800 + 100 + 10 = 1110.
        assertEquals("总得分:" + (secondsLeft + 800 + 100 + 10), page.texts.get(3));

        Game.press(Game.FIRE);
        assertEquals(6, GameCanvas.subScreen);
        assertTrue(unlocked()[0][1]);
        // The level goes in menuIndex and the stage in subMenuIndex, so stage 1 level 2 gives
        // menuIndex 1 and subMenuIndex 0.
        assertEquals("the stage select opens on level 2", 1, Game.logic().menuIndex);
        assertEquals(0, Game.logic().subMenuIndex);
        assertTrue("with the new-level notice", (Boolean) Game.get("inputBlocked"));
        // A second fire dismisses the notice.
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.get("inputBlocked"));
        assertFalse(Game.logic().stageFinished);
    }

    @Test
    public void clearsAdvanceLevelsThenStagesThenEndAtTheMainMenu() {
        // Level 2 is unlocked beforehand, so clearing level 1 raises no new-level notice.
        unlocked()[0][1] = true;
        clearRound(1, 1);
        Game.press(Game.FIRE);
        assertEquals(6, GameCanvas.subScreen);
        assertFalse("an open level brings no notice", (Boolean) Game.get("inputBlocked"));
        assertFalse(Game.logic().stageFinished);

        clearRound(1, 4);
        Game.press(Game.FIRE);
        assertEquals("level 4 leads to stage 2 level 1", 1, Game.logic().subMenuIndex);
        assertEquals(0, Game.logic().menuIndex);
        assertTrue(unlocked()[1][0]);
        Game.press(Game.FIRE);

        // Stage 6 level 4 is the last level, so fire goes to the main menu (screen 1, subScreen
        // -1).
        clearRound(6, 4);
        Game.press(Game.FIRE);
        assertEquals("the last level leads to the main menu", 1, GameCanvas.screen);
        assertEquals(-1, GameCanvas.subScreen);
        assertFalse(Game.logic().stageFinished);
    }
}
