import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aSongPlayedOnTimeClearsWithRankZeroAndShowsTheResults() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        game.pickSong();
        assertEquals("Quick Sketch", game.get("songTitle"));
        assertEquals(4, (int) game.<Integer>get("scene"));
        game.until("scene", 0, 10);
        game.playOnTime();
        // 24 arrows at difficulty 0, all on target, and the one hold completed
        assertArrayEquals(new int[]{24, 0, 0, 0, 0, 1, 0}, game.<int[]>get("judgeCounts"));
        game.until("scene", 2, 10);
        assertEquals(0, (int) game.<Integer>get("rank"));
        assertEquals(3, (int) game.<Integer>get("resultType"));
        game.until("sceneTick", 60, 10);
        assertEquals("", game.get("errorText"));
    }

    @Test
    public void aSongWithNothingPressedEmptiesTheLifeGaugeAndReturnsToTheMainMenu() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        game.pickSong();
        game.until("scene", 0, 10);
        game.until("scene", 5, 30);
        assertEquals(0, game.<int[]>get("gauge")[1]);
        assertEquals(0, (int) game.<Integer>get("resultType"));
        game.until("state", 2, 10);
        assertTrue(game.atMainMenu());
        assertEquals("", game.get("errorText"));
    }
}
