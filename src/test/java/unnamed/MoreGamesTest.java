package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import ZaldaLia.GameMain;

/** Job 7: more games asks the host to open the portal and ends the MIDlet. */
public class MoreGamesTest {

    @Test
    public void moreGamesOpensThePortalAndEnds() {
        List<String> requests = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> requests.add(text));
        Game.toMainMenu();
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor("the portal request", 5000, () -> !requests.isEmpty());
        assertTrue(requests.get(0), requests.get(0).endsWith("http://games.portal.example/gamecms/go/jpgd"));
        Game.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != GameMain.instance);
    }
}
