/*
 * Calls the canvas's rule methods directly on a fresh game, writing notes into noteTable by hand
 * and setting songTime and keyMask as the play loop would. newGame gives each test, and each case
 * of the table-driven tests, its own first start with a reset game, a rise time of 2000 ms, a
 * removal delay of 358 ms and chartLoading cleared. arrow and hold write note rows, judge runs one
 * frame of hit checking, and judgements and life read back the counts and the life value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The judging, scoring, life and rank rules that play rests on, called as runGameplay calls them. */
public class RulesTest {

    private GameHarness game;
    private DDR.GameCanvas canvas;
    private int[][] notes;

    @Before
    public void newGame() throws Exception {
        game = GameHarness.firstStart();
        canvas = game.canvas;
        canvas.resetGame();
        // The canvas's own table, so rows written here are what checkHits and updateNotes see.
        notes = game.get("noteTable");
        game.set("riseTime", 2000);
        game.set("removeDelay", 358);
        game.set("chartLoading", false);
    }

    /** An arrow in the slot on the lane, to be hit at the time given, as updateNotes adds it. */
    private void arrow(int slot, int lane, int hitTime) {
        // Column 0 is the appear time, riseTime (2000) before column 1, the hit time; column 2 is
        // the lane, and column 5 is -1 for a plain arrow. An arrow hit at 5000 appears at 3000.
        notes[slot][0] = hitTime - 2000;
        notes[slot][1] = hitTime;
        notes[slot][2] = lane;
        notes[slot][3] = -1;
        notes[slot][5] = -1;
    }

    /**
     * A hold is an arrow with column 5 at 0 and column 9 at state 0, not yet held; columns 6 and 7
     * are the end's appear and hit times. The tests below see state 1 for held, 2 for failed and 3
     * for completed.
     */
    private void hold(int slot, int lane, int hitTime, int endTime) {
        arrow(slot, lane, hitTime);
        notes[slot][5] = 0;
        notes[slot][9] = 0;
        notes[slot][6] = endTime - 2000;
        notes[slot][7] = endTime;
    }

    /** One frame's judging at the time given, with the lane's key down or not. */
    private void judge(int time, int lane) {
        game.set("songTime", time);
        // lane < 0 means no key down; otherwise keyMask gets that lane's bit from laneMasks.
        game.set("keyMask", lane < 0 ? 0 : game.<int[]>get("laneMasks")[lane]);
        canvas.checkHits();
    }

    private int[] judgements() {
        return game.get("judgeCounts");
    }

    private int life() {
        return game.<int[]>get("gauge")[1];
    }

    @Test
    public void aPressIsJudgedByHowEarlyOrLateItIs() throws Exception {
        // {time of the press relative to the hit time, judgement, or -1 for none}
        int[][] cases = {{-100, 0}, {100, 0}, {-101, 1}, {-150, 1}, {101, 2}, {149, 2}, {-151, 2},
                {-199, 2}, {-200, 3}, {-299, 3}, {-300, -1}, {150, -1}};
        // From the cases: within 100 ms either side gives 0; 101 to 150 ms early gives 1; 101 to
        // 149 late or 151 to 199 early gives 2; 200 to 299 early gives 3; 300 early or 150 late
        // judges nothing.
        for (int[] c : cases) {
            // A new game for each case, so each press is counted against zero counts.
            newGame();
            arrow(0, 1, 5000);
            judge(5000 + c[0], 1);
            int[] expected = new int[7];
            if (c[1] >= 0) {
                expected[c[1]] = 1;
            }
            assertArrayEquals("press at " + c[0], expected, judgements());
        }
    }

    @Test
    public void aPressJudgesOnlyTheNearestUnjudgedArrowOfItsOwnLane() {
        arrow(0, 2, 5000);
        arrow(1, 2, 5250);
        arrow(2, 3, 5100);
        judge(5100, 2);
        // The press at 5100 takes slot 0 (100 ms late, judgement 0), not slot 1 (150 ms early) nor
        // slot 2 on lane 3; once judged, its lane value becomes 0x12.
        assertEquals(0x12, notes[0][2]);
        assertEquals(2, notes[1][2]);
        assertEquals(3, notes[2][2]);
        // The same press again finds slot 1, now the nearest unjudged arrow on lane 2, 150 ms
        // early: judgement 1.
        judge(5100, 2);
        assertEquals(0x12, notes[1][2]);
        assertArrayEquals(new int[]{1, 1, 0, 0, 0, 0, 0}, judgements());
    }

    @Test
    public void anArrowLeftUnjudgedIsMissedLateAndRemovedPastTheTarget() {
        arrow(0, 0, 5000);
        hold(1, 1, 5000, 6000);
        game.set("songTime", 5149);
        // updateNotes alone, with no key: at 149 ms late nothing is missed yet, and at 150 both
        // the arrow and the hold's head are.
        canvas.updateNotes();
        assertEquals(0, judgements()[4]);
        game.set("songTime", 5150);
        canvas.updateNotes();
        assertEquals(2, judgements()[4]);
        // a missed arrow costs one life unit, a missed hold three
        assertEquals(13 - 1 - 3, life());
        // A plain arrow's slot is freed (column 0 set to -1) removeDelay after its hit time: 5000
        // + 358 = 5358.
        game.set("songTime", 5358);
        canvas.updateNotes();
        assertEquals(-1, notes[0][0]);
        // A hold stays until removeDelay after its end: at 6357 it still has appear time 3000, and
        // at 6000 + 358 it is freed without being counted as missed again.
        game.set("songTime", 6357);
        canvas.updateNotes();
        assertEquals(3000, notes[1][0]);
        game.set("songTime", 6358);
        canvas.updateNotes();
        assertEquals(-1, notes[1][0]);
        assertEquals(2, judgements()[4]);
    }

    @Test
    public void aHoldCompletesWhenHeldToItsEndAndFailsWhenLetGoOrHitLate() {
        hold(0, 2, 5000, 6000);
        // Pressing at the hit time starts the hold (state 1), and the score rises by 200000, twice
        // the 100000 that a lone judgement 0 is worth in the streak test.
        judge(5000, 2);
        assertEquals(1, notes[0][9]);
        // while held, points double
        assertEquals(200000, (int) game.<Integer>get("score"));
        judge(5500, 2);
        judge(5999, 2);
        assertEquals(1, notes[0][9]);
        // Reaching the end time of 6000 with the key still down completes the hold: state 3,
        // counted in judgeCounts[5].
        judge(6000, 2);
        assertEquals(3, notes[0][9]);
        assertEquals(1, judgements()[5]);

        hold(1, 3, 7000, 8000);
        judge(7000, 3);
        // With the key released from 7100, the hold has not failed at 7150 but has by 7200, and it
        // is counted in judgeCounts[6].
        judge(7100, -1);
        judge(7150, -1);
        assertEquals(1, notes[1][9]);
        judge(7200, -1);
        assertEquals(2, notes[1][9]);
        assertEquals(1, judgements()[6]);

        int before = life();
        hold(2, 0, 9000, 10000);
        // A press 250 ms early falls in judgement 3's range; it fails the hold at once (state 2)
        // and costs three life units.
        judge(8750, 0);
        assertEquals(2, notes[2][9]);
        assertEquals(2, judgements()[6]);
        assertEquals(before - 3, life());
    }

    @Test
    public void hitsBuildTheStreakAndComboFactorAndLesserJudgementsEndIt() {
        arrow(0, 0, 5000);
        // hitNote takes the slot and the judgement; a lone judgement 0 is worth 100000.
        canvas.hitNote(0, 0);
        assertEquals(100000, (int) game.<Integer>get("score"));
        for (int i = 1; i < 8; i++) {
            canvas.hitNote(0, 1);
        }
        assertEquals(8, (int) game.<Integer>get("streak"));
        int score = game.get("score");
        // judgement 2 scores with the factor of the streak it ends
        canvas.hitNote(0, 2);
        assertEquals(score + 100000, (int) game.<Integer>get("score"));
        assertEquals(0, (int) game.<Integer>get("streak"));
        assertEquals(8, (int) game.<Integer>get("bestStreak"));
        // clearLevel follows the worst judgement seen and never goes back: 2 here, 3 after a 3,
        // still 3 after a 2, and 4 after a 4.
        assertEquals(2, (int) game.<Integer>get("clearLevel"));
        for (int i = 0; i < 13; i++) {
            canvas.hitNote(0, 0);
        }
        // After 13 hits at judgement 0, nextBonus reads 17; a judgement 3 puts it back to 1.
        assertEquals(17, (int) game.<Integer>get("nextBonus"));
        canvas.hitNote(0, 3);
        assertEquals(1, (int) game.<Integer>get("nextBonus"));
        assertEquals(3, (int) game.<Integer>get("clearLevel"));
        canvas.hitNote(0, 2);
        assertEquals(3, (int) game.<Integer>get("clearLevel"));
        canvas.hitNote(0, 4);
        canvas.hitNote(0, 3);
        assertEquals(4, (int) game.<Integer>get("clearLevel"));
    }

    @Test
    public void scoreDoublesWhileAHoldIsHeldAndStopsAtItsCap() {
        canvas.addScore(1, 5);
        assertEquals(75000, (int) game.<Integer>get("score"));
        game.<int[][]>get("effects")[3][2] = 0;
        // With effects[3][2] zeroed, the same call adds 150000, twice the 75000 of the first call.
        canvas.addScore(1, 5);
        assertEquals(225000, (int) game.<Integer>get("score"));
        game.set("score", 999990000);
        // 999990000 plus this call's points would pass 999999000, so the score is clamped there.
        canvas.addScore(0, 17);
        assertEquals(999999000, (int) game.<Integer>get("score"));
    }

    @Test
    public void lifeGrowsOneUnitPerTwoHitsUpToItsCapAndAnyLossDropsProgress() {
        canvas.addGauge(2);
        // From the starting 13, the first call leaves life at 13 and the second raises it to 14,
        // with gauge[0] at 28.
        assertEquals(13, life());
        canvas.addGauge(2);
        assertEquals(14, life());
        assertEquals(28, game.<int[]>get("gauge")[0]);
        canvas.addGauge(2);
        // A loss of one drops life from 14 to 13 and clears the progress made by the call before
        // it, so the call after it leaves life at 13 too.
        canvas.subtractGauge(1);
        canvas.addGauge(2);
        assertEquals(13, life());
        for (int i = 0; i < 30; i++) {
            canvas.addGauge(2);
        }
        // Thirty more calls stop at the cap of 24.
        assertEquals(24, life());
        canvas.subtractGauge(30);
        // Losing 30 from 24 stops at 0, and gauge[0] is also 0.
        assertEquals(0, life());
        assertEquals(0, game.<int[]>get("gauge")[0]);
    }

    @Test
    public void theRankFollowsTheShareOfGoodJudgements() {
        // {judgement 0, judgement 1, rank} out of 100 judged arrows
        int[][] cases = {{95, 0, 0}, {94, 0, 1}, {90, 0, 1}, {89, 0, 2}, {70, 15, 2}, {70, 14, 3},
                {70, 10, 3}, {60, 19, 4}, {50, 15, 4}, {50, 14, 5}, {30, 20, 5}, {30, 19, 6}};
        for (int[] c : cases) {
            // The same game serves every case, so each case overwrites the last one's rank and
            // resultType; counts[4] fills the rest up to 100 judged arrows.
            int[] counts = judgements();
            counts[0] = c[0];
            counts[1] = c[1];
            counts[4] = 100 - c[0] - c[1];
            // hold results are left out of the share
            counts[5] = 7;
            // resultType is 1 before each call; computeRank raises it to 3 for ranks 0 to 2 and
            // leaves it at 1 otherwise. For example, 70 and 15 (85 together) give rank 2, while 70
            // and 14 (84) give rank 3.
            game.set("resultType", 1);
            canvas.computeRank();
            assertEquals("judgements " + c[0] + " and " + c[1], c[2], (int) game.<Integer>get("rank"));
            assertEquals(c[2] <= 2 ? 3 : 1, (int) game.<Integer>get("resultType"));
        }
        // a failed song keeps the previous rank
        judgements()[0] = 100;
        game.set("resultType", 0);
        canvas.computeRank();
        // Rank 6 is what the last case left; with resultType 0, computeRank leaves it even with
        // 100 arrows at judgement 0.
        assertEquals(6, (int) game.<Integer>get("rank"));
    }

    @Test
    public void eachArrowShowsFromItsLowestDifficultyUp() throws Exception {
        for (int difficulty = 0; difficulty <= 2; difficulty++) {
            newGame();
            game.set("difficulty", difficulty);
            game.set("characterId", 2);
            canvas.loadSong(2);
            canvas.loadChart();
            // After loading, riseTime and removeDelay still read 2000 and 358, the values the
            // hand-made notes in the other tests assume.
            assertEquals(2000, (int) game.<Integer>get("riseTime"));
            assertEquals(358, (int) game.<Integer>get("removeDelay"));
            // every event comes in, and every arrow shown is missed
            game.set("songTime", 100000);
            for (int i = 0; i < 60; i++) {
                canvas.updateNotes();
            }
            assertEquals(24 + difficulty, judgements()[4]);
        }
    }
}
