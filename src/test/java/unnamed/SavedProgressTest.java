package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: a stage clear saves the level it opens and the read tutorial for the next start. */
public class SavedProgressTest {

    @Test
    public void restartedGameKeepsTheOpenedLevelAndSkipsTheTutorial() {
        Game.startRound();
        int[][] board = Game.emptyBoard();
        // Three pairs: the tutorial's other two pages come after the first two.
        board[5][0] = 3;
        board[5][1] = 3;
        board[6] = new int[] {1, 1, 2, 2};
        Game.clearBoard();
        Game.waitFor("the result page", 8000, () -> GameCanvas.screen == 0 && Game.logic().stageFinished);
        Game.press(Game.FIRE);

        // The next start reads the records as GameCanvas does.
        // Between two paints, so the running game keeps its page.
        LinkGame restarted = new LinkGame();
        Game.onEventThread(() -> {
            byte page = GameCanvas.subScreen;
            restarted.loadInitialImages();
            GameCanvas.subScreen = page;
        });
        assertTrue("level 2 stays open", Game.<boolean[][]>get(restarted, "unlocked")[0][1]);
        assertTrue("the tutorial stays read", (Boolean) Game.get(restarted, "tutorialDone"));
    }
}
