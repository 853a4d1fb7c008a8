package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 7: more games asks the host to open the portal and ends the MIDlet. */
public class MoreGamesTest {

    @Test
    public void moreGamesOpensThePortalAndEnds() {
        List<String> requests = Game.hostMessages();
        Game.toMainMenu();
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor("the portal request", 5000, () -> !requests.isEmpty());
        assertTrue(requests.get(0), requests.get(0).endsWith("http://games.portal.example/gamecms/go/jpgd"));
        Game.waitForMidletEnd();
    }
}
