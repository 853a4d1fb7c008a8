package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 1 and 2: the splash ends on the press-any-key page, and a key loads the main menu. */
public class StartTest {

    @Test
    public void anyKeyAfterTheSplashLoadsTheMainMenu() {
        Game.start();
        assertEquals(1, GameCanvas.screen);
        assertEquals(9, GameCanvas.subScreen);
        Game.press(Game.RIGHT);
        Game.waitForPage(1, -1);
    }
}
