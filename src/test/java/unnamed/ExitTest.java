package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ZaldaLia.GameMain;

/** Job 6: exit from the main menu, through the confirm page and the ending page. Fire there opens the portal as more games does. */
public class ExitTest {

    @Test
    public void confirmedExitShowsTheEndingPageAndBackEndsTheMidlet() {
        List<String> requests = Game.hostMessages();
        Game.toMainMenu();
        assertSame(GameMain.instance, MIDletBridge.getCurrentMIDlet());
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(4, GameCanvas.subScreen);
        Game.press(Game.BACK);
        assertEquals("back stays in the game", -1, GameCanvas.subScreen);

        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(7, GameCanvas.subScreen);
        assertNotNull(Game.get("endingImage"));
        Game.press(Game.BACK);
        Game.waitForMidletEnd();
        assertTrue("back asks for no page", requests.isEmpty());
    }
}
