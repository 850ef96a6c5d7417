/*
 * Drives the main menu through GameHarness from a first start. The direction keys move a cursor
 * round a 2x2 grid. The settings screen changes values that are written to record 1 of the "ddr"
 * store when the screen is left, and the next start reads them back. Quitting stops the menu from
 * painting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    /**
     * Each pair is a key and the cursor entry it must leave, starting from entry 0: RIGHT from 1
     * gives 0 and DOWN from 3 gives 1, so the cursor wraps along both axes.
     */
    private static final int[][] MOVES = {
            {GameHarness.RIGHT, 1}, {GameHarness.RIGHT, 0}, {GameHarness.LEFT, 1}, {GameHarness.DOWN, 3},
            {GameHarness.DOWN, 1}, {GameHarness.UP, 3}, {GameHarness.LEFT, 2}, {GameHarness.RIGHT, 3},
            {GameHarness.LEFT, 2}, {GameHarness.UP, 0}, {GameHarness.UP, 2}};

    @Test
    public void directionKeysMoveTheCursorRoundTheGridWrapping() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        for (int[] move : MOVES) {
            game.press(move[0]);
            assertEquals(move[1], (int) game.<Integer>get("menuCursor"));
        }
    }

    @Test
    public void settingsChangeBandDifficultyAndMusicAndAreSavedOnLeaving() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        game.openEntry(1);
        assertEquals(1, (int) game.<Integer>get("menuState"));
        // the visible band wraps from 0 down to 3
        game.press(GameHarness.RIGHT, GameHarness.LEFT, GameHarness.LEFT);
        // DOWN moves to the difficulty row, and two RIGHTs take difficulty from 0 to 2.
        game.press(GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT);
        assertEquals(2, (int) game.<Integer>get("difficulty"));
        // the soft key changes the highlighted row's value
        game.press(GameHarness.SOFT);
        assertEquals(0, game.<int[]>get("settings")[1]);
        game.press(GameHarness.LEFT, GameHarness.DOWN, GameHarness.RIGHT);
        assertFalse(game.<Boolean>get("musicOn"));
        // DOWN and then FIRE leave the settings screen, which is when the record is written.
        game.press(GameHarness.DOWN, GameHarness.FIRE);
        assertTrue(game.atMainMenu());

        RecordStore store = RecordStore.openRecordStore("ddr", false);
        // Compared byte for byte, so any change to the record's layout breaks this check.
        assertArrayEquals(new byte[]{0, 0, 0, 3, 0, 0, 0, 2, 0}, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void theNextStartReadsTheSavedSettingsBack() throws Exception {
        // Both starts share the emulator's in-memory store, so the second one sees what the first
        // saved.
        GameHarness first = GameHarness.firstStart();
        first.toMainMenu();
        first.openEntry(1);
        // LEFT wraps the band from 0 to 3, then DOWN and RIGHT raise difficulty to 1.
        first.press(GameHarness.LEFT, GameHarness.DOWN, GameHarness.RIGHT);
        // DOWN and RIGHT switch music off; DOWN and FIRE then leave the screen, which saves.
        first.press(GameHarness.DOWN, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.FIRE);

        // A plain new GameHarness rather than firstStart, so the store is not deleted.
        GameHarness next = new GameHarness();
        // Right after construction difficulty is still 0; the saved values appear only after the
        // first frame, so they are loaded during a frame.
        assertEquals(0, (int) next.<Integer>get("difficulty"));
        next.frame();
        assertEquals(3, next.<int[]>get("settings")[4]);
        assertEquals(1, next.<int[]>get("settings")[1]);
        assertEquals(1, (int) next.<Integer>get("difficulty"));
        assertFalse(next.<Boolean>get("musicOn"));
    }

    @Test
    public void quitStopsDrawingTheMenu() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        // RIGHT and then DOWN put the cursor on entry 3, which FIRE turns into a quit request; the
        // white pixel shows the menu was painting before that.
        game.press(GameHarness.RIGHT, GameHarness.DOWN);
        assertEquals(0xffffff, game.pixel(1, 1));
        game.press(GameHarness.FIRE);
        assertTrue(game.<Boolean>get("quitRequested"));
        // The clip is reset first because paint draws through this same Graphics and may leave a
        // narrower clip; the whole screen is then filled red by hand.
        game.graphics.setClip(0, 0, 240, 320);
        game.graphics.setColor(0xff0000);
        game.graphics.fillRect(0, 0, 240, 320);
        game.frames(3);
        // Still red after three frames means no frame painted the menu again.
        assertEquals(0xff0000, game.pixel(1, 1));
    }
}
