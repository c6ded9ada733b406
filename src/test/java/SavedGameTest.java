/*
 * Checks the saved game and the records across restarts of the MIDlet. A finished hole leaves a
 * saved game, which a restart without clearing storage offers through Continue. Starting a New
 * game over it goes through screen 19 first. endCourse sets the last hole and the total, holes out
 * and enters a name, so that loadScores(0) can be checked after each course.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Continue, New game over a saved game, the records and their rule. */
public class SavedGameTest {

    @Test
    public void continueTakesTheSavedGameOnAtItsHoleAfterARestart() {
        Phone phone = Phone.toMainMenu();
        phone.newGameToTee();
        phone.playHole();
        int strokes = phone.game.strokes;
        // Two FIRE presses leave the score card and move on to the next hole's intro, hole index
        // 1.
        phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("hole 2's intro", () -> phone.game.stage == 10 && phone.game.hole == 1);
        phone.press(Phone.FIRE);
        phone.waitForStage(2);

        // This start does not clear storage, so the saved game must survive it. With no music
        // question, FIRE leads to the cover (16) and then the menu.
        Phone next = Phone.start(false);
        next.press(Phone.FIRE);
        next.waitForScreen(16);
        next.press(Phone.FIRE);
        next.waitForScreen(5);
        assertTrue(GameScreen.hasSavedGame());
        MenuTest.select(next, 1, 13);
        Phone.waitFor("hole 2's intro", () -> next.game.stage == 10);
        assertEquals(1, next.game.hole);
        assertEquals(0, next.game.world);
        // The strokes from the first hole are kept per player, in playerStrokes[0].
        assertEquals(strokes, next.game.playerStrokes[0]);
    }

    @Test
    public void newGameOverASavedGameAsksFirst() {
        Phone phone = Phone.toMainMenu();
        phone.newGameToTee();
        // The right soft key on the tee opens a choice, and DOWN then FIRE lead back to the main
        // menu.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(5);
        phone.press(Phone.FIRE);
        phone.waitForScreen(19);
        // The right soft key on screen 19 returns to the menu. Pressing FIRE on it instead starts
        // a new game with totalScore 0.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5);
        phone.press(Phone.FIRE);
        phone.waitForScreen(19);
        phone.press(Phone.FIRE);
        Phone.waitFor("a new game", () -> phone.screen() == 13 && phone.game.stage == 0);
        assertEquals(0, phone.game.totalScore);
    }

    /** Ends the first course with that total; each time, up at the name entry moves the name's first letter on. */
    private static void endCourse(Phone phone, int total) {
        GolfScreen game = phone.game;
        phone.newGameToTee();
        // Setting hole to 17 before holing out makes the course end after this hole, with
        // totalScore as its total.
        game.hole = 17;
        game.totalScore = total;
        phone.holeOut();
        phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the course's end", () -> game.stage == 16);
        // A single UP moves the name's first letter on by one before the left soft key confirms
        // it.
        phone.press(Phone.FIRE, Phone.UP, Phone.LEFT_SOFT);
        phone.waitForScreen(5);
    }

    @Test
    public void aRecordIsKeptUntilALowerTotalAndShownInRecords() {
        Phone phone = Phone.toMainMenu();
        endCourse(phone, 70);
        assertEquals(70, phone.canvas.loadScores(0)[0]);
        // The second slot holds the name's first letter, which is Q after the first course.
        assertEquals('Q', phone.canvas.loadScores(0)[1]);
        assertFalse(phone.game.newHighScore);

        endCourse(phone, 80);
        // 80 is higher than 70, so the record stays.
        assertEquals(70, phone.canvas.loadScores(0)[0]);

        endCourse(phone, 60);
        assertEquals(60, phone.canvas.loadScores(0)[0]);
        // Each endCourse moves the first letter on by one: Q, then R for the unsaved 80, then S.
        assertEquals('S', phone.canvas.loadScores(0)[1]);

        MenuTest.select(phone, 3, 17);
        // Screen 17 shows the records: course 1's best total and its saved name.
        assertEquals(60, phone.game.records[0]);
        assertEquals("SLAYER", String.valueOf(phone.game.course1RecordName));
    }
}
