/*
 * Plays songs picked from the list through GameHarness. The tests cover choosing a song, clearing
 * it by pressing on time, the retry and main-menu choices on the results screen, failing a song by
 * pressing nothing, holding keys from the start, and leaving with BACK or pauseApp. Each test
 * begins with firstStart, so no saved settings carry over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest {

    @Test
    public void theSongListWrapsAndThePickSetsCharacterSongAndTitle() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        game.openEntry(0);
        // menuState 3 is the song list, and its first highlighted entry has songNo 2.
        assertEquals(3, (int) game.<Integer>get("menuState"));
        assertEquals(2, (int) game.<Integer>get("songNo"));
        // Moving up three entries lands on songNo 10, and one entry back down lands on songNo 0,
        // so songNo belongs to the entry, not to its row on screen.
        game.press(GameHarness.UP, GameHarness.UP, GameHarness.UP);
        assertEquals(10, (int) game.<Integer>get("songNo"));
        game.press(GameHarness.DOWN);
        assertEquals(0, (int) game.<Integer>get("songNo"));
        for (int i = 0; i < 4; i++) {
            game.press(GameHarness.DOWN);
        }
        // the highlighted row is entry 6: character 3, song 1
        game.press(GameHarness.FIRE);
        assertEquals(3, (int) game.<Integer>get("characterId"));
        assertEquals(1, (int) game.<Integer>get("songNo"));
        assertEquals("Glass Garden", game.get("songTitle"));
        // Picking a song leaves the menu for state 3 and begins at scene 4, the countdown before
        // play (scene 0).
        assertEquals(3, (int) game.<Integer>get("state"));
        assertEquals(4, (int) game.<Integer>get("scene"));
    }

    @Test
    public void aSongPlayedOnTimeClearsAndTheResultsOfferRetryOrTheMainMenu() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        game.pickSong();
        assertEquals("Quick Sketch", game.get("songTitle"));
        assertEquals(4, (int) game.<Integer>get("scene"));
        game.until("scene", 0, 10);
        game.playOnTime();
        // 24 arrows at difficulty 0, all on target, and the one hold completed
        assertArrayEquals(new int[]{24, 0, 0, 0, 0, 1, 0}, game.<int[]>get("judgeCounts"));
        game.toResults();
        // Rank 0 with resultType 3: RulesTest gives resultType 3 for any rank from 0 to 2.
        assertEquals(0, (int) game.<Integer>get("rank"));
        assertEquals(3, (int) game.<Integer>get("resultType"));
        assertEquals("", game.get("errorText"));

        // RIGHT alone leaves endChoice at -1; LEFT then FIRE retries, going back through the
        // countdown with the same title and zeroed counts.
        game.press(GameHarness.RIGHT);
        assertEquals(-1, (int) game.<Integer>get("endChoice"));
        game.press(GameHarness.LEFT, GameHarness.FIRE);
        assertEquals(4, (int) game.<Integer>get("scene"));
        game.until("scene", 0, 10);
        assertEquals("Quick Sketch", game.get("songTitle"));
        assertArrayEquals(new int[7], game.<int[]>get("judgeCounts"));
        game.playOnTime();
        game.toResults();
        // RIGHT then FIRE on the second results screen leaves for the main menu.
        game.press(GameHarness.RIGHT, GameHarness.FIRE);
        assertTrue(game.atMainMenu());
        // One more frame so the menu runs its first frame; errorText stays empty only if paint
        // caught no exception during it.
        game.frame();
        assertEquals("", game.get("errorText"));
    }

    @Test
    public void aSongWithNothingPressedEmptiesTheLifeGaugeAndReturnsToTheMainMenu() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        game.pickSong();
        game.until("scene", 0, 10);
        // With no key pressed every note is missed; scene 5 comes once life reaches 0, and
        // resultType 0 marks the song as failed.
        game.until("scene", 5, 30);
        assertEquals(0, game.<int[]>get("gauge")[1]);
        assertEquals(0, (int) game.<Integer>get("resultType"));
        // The failed song returns to the main menu on its own within 10 seconds.
        game.until("state", 2, 10);
        assertTrue(game.atMainMenu());
        game.frame();
        assertEquals("", game.get("errorText"));
    }

    @Test
    public void laneKeysHeldDownFromTheStartJudgeNoArrowSoEachIsMissed() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        game.pickSong();
        game.until("scene", 0, 10);
        // the first frame of play drops keys held from the countdown
        game.frame();
        for (int key : GameHarness.LANE_KEYS) {
            game.canvas.keyPressed(key);
        }
        // counts is the array the canvas holds now; judging updates it in place, so the loop
        // watches it without reading the field again.
        int[] counts = game.get("judgeCounts");
        long end = System.currentTimeMillis() + 30000L;
        // Waits for at least four judgements in classes 0 to 4, for at most 30 seconds.
        while (counts[0] + counts[1] + counts[2] + counts[3] + counts[4] < 4 && System.currentTimeMillis() < end) {
            game.frame();
        }
        // Nothing in classes 0 to 3, only misses: a key that was already down when an arrow came
        // judges nothing.
        assertArrayEquals(new int[4], Arrays.copyOf(counts, 4));
        assertTrue(counts[4] >= 4);
    }

    @Test
    public void backDuringTheCountdownOrPlayAndPauseReturnToTheMainMenuWithTheMusicStopped() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        game.pickSong();
        // Music is on by default, so the countdown's player has started.
        assertEquals(Player.STARTED, game.<Player>get("player").getState());
        // BACK acts inside keyPressed: the main menu is reached with no frame run, and the player
        // is no longer STARTED.
        game.canvas.keyPressed(GameHarness.BACK);
        assertTrue(game.atMainMenu());
        assertNotEquals(Player.STARTED, game.<Player>get("player").getState());

        for (int pause = 0; pause < 2; pause++) {
            // A frame first, so the main menu takes over before pickSong presses keys.
            game.frame();
            game.pickSong();
            game.until("scene", 0, 10);
            game.frames(3);
            // Sound 2, the song's music, plays once play has run three frames.
            assertEquals(2, (int) game.<Integer>get("currentSound"));
            assertEquals(Player.STARTED, game.<Player>get("player").getState());
            if (pause == 0) {
                game.canvas.keyPressed(GameHarness.BACK);
            } else {
                // The second round uses the platform's pause instead of BACK and expects the same
                // result.
                game.midlet.pauseApp();
            }
            assertTrue(game.atMainMenu());
            assertNotEquals(Player.STARTED, game.<Player>get("player").getState());
        }
    }
}
