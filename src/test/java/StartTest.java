/*
 * Checks the start-up timing: the first frame enters state 1 and the next 106 keep it there. The
 * 108th frame reaches the main menu, and the frame after that lets the menu take over with no
 * error caught.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashAndFadeInGiveWayToTheMainMenu() throws Exception {
        GameHarness game = GameHarness.firstStart();
        // the shipped descriptor has no store price, so run() would end the MIDlet at once
        assertTrue(game.canvas.blocked);
        game.frame();
        assertEquals(1, (int) game.<Integer>get("state"));
        // Frame counts are exact, so any change to the splash or fade length shows up here.
        game.frames(106);
        assertEquals(1, (int) game.<Integer>get("state"));
        game.frame();
        assertTrue(game.atMainMenu());
        // the menu takes over on the next frame
        game.frame();
        assertTrue(game.<Boolean>get("stateEntered"));
        assertEquals("", game.get("errorText"));
    }
}
