/*
 * Checks which Player the canvas holds through a game. With music off, the countdown keeps the
 * menu's player unstarted and no sound is requested. With music on, the countdown, play and
 * results each start a new Player with their own sound number. switchMusic toggles the setting,
 * and assertPlaying checks the sound number, a fresh Player and the STARTED state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    @Test
    public void musicFollowsTheGameWhenOnAndNothingPlaysWhenOff() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        switchMusic(game);
        Player first = game.get("player");
        game.pickSong();
        game.until("scene", 0, 10);
        game.frames(3);
        // The same Player object, left REALIZED rather than STARTED: nothing new was created or
        // played.
        assertSame(first, game.get("player"));
        assertEquals(-1, (int) game.<Integer>get("pendingSound"));
        assertEquals(Player.REALIZED, first.getState());

        // BACK ends the countdown and returns to the main menu; the frame lets the menu take over
        // before the next keys.
        game.canvas.keyPressed(GameHarness.BACK);
        game.frame();
        switchMusic(game);
        game.pickSong();
        assertPlaying(game, 3, first);
        game.until("scene", 0, 10);
        Player countdown = game.get("player");
        game.frames(2);
        // the song's own music: character 2, song 2
        assertPlaying(game, 2, countdown);
        Player song = game.get("player");
        game.playOnTime();
        game.toResults();
        assertPlaying(game, 4, song);
    }

    /** From the main menu, switches music on or off on the settings screen and leaves it. */
    private static void switchMusic(GameHarness game) {
        game.openEntry(1);
        // Two DOWNs reach the music row, RIGHT toggles it, and DOWN and FIRE leave the screen.
        game.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.FIRE);
    }

    private static void assertPlaying(GameHarness game, int sound, Player before) {
        assertEquals(sound, (int) game.<Integer>get("currentSound"));
        assertNotSame(before, game.get("player"));
        assertEquals(Player.STARTED, game.<Player>get("player").getState());
    }
}
