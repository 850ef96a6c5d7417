/*
 * Opens the main menu's entry 2, a page taller than the screen. DOWN and UP must scroll it only
 * while held and within its bounds, and RIGHT and LEFT must switch bgVariant and reset the scroll.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScrollTest {

    @Test
    public void downAndUpScrollThePageWhileHeldAndRightAndLeftSwitchPages() throws Exception {
        GameHarness game = GameHarness.firstStart();
        game.toMainMenu();
        game.openEntry(2);
        assertEquals(2, (int) game.<Integer>get("menuState"));

        game.canvas.keyPressed(GameHarness.DOWN);
        game.frames(5);
        // Five frames held give 50, ten pixels a frame; releasing the key keeps the offset.
        assertEquals(50, (int) game.<Integer>get("scrollOffset"));
        game.canvas.keyReleased(GameHarness.DOWN);
        game.frames(5);
        assertEquals(50, (int) game.<Integer>get("scrollOffset"));
        // the 640-pixel page stops where its bottom meets the bottom of the 320-pixel screen
        game.canvas.keyPressed(GameHarness.DOWN);
        game.frames(40);
        // Forty more frames would reach 450, but the offset stops at 640 - 320 = 320, and UP's 40
        // frames stop at 0.
        assertEquals(320, (int) game.<Integer>get("scrollOffset"));
        game.canvas.keyReleased(GameHarness.DOWN);
        game.canvas.keyPressed(GameHarness.UP);
        game.frames(40);
        assertEquals(0, (int) game.<Integer>get("scrollOffset"));
        game.canvas.keyReleased(GameHarness.UP);

        // Each DOWN scrolls for one frame first, so a zero offset after RIGHT or LEFT shows the
        // page switch reset it.
        game.press(GameHarness.DOWN, GameHarness.RIGHT);
        assertEquals(1, (byte) game.<Byte>get("bgVariant"));
        assertEquals(0, (int) game.<Integer>get("scrollOffset"));
        game.press(GameHarness.DOWN, GameHarness.LEFT);
        assertEquals(0, (byte) game.<Byte>get("bgVariant"));
        assertEquals(0, (int) game.<Integer>get("scrollOffset"));
    }
}
