/*
 * Drives the whole game from the main menu through the Phone helper: key presses, then waits on
 * GameScreen and GolfScreen fields until a stage or screen shows. The tests cover the result
 * message after the cup, the score card's contents and scrolling, the total score matching the
 * card's strokes, the unlocks at each course's end, quick play's hole choice, and the in-game menu
 * on resume, quit and pause.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** After the cup: messages, the score card, the courses' ends, quick play, the in-game menu. */
public class CourseFlowTest {

    private static String message(Phone phone) {
        // The message text is private, so it is read by name through Phone.get.
        return (String) Phone.get(phone.canvas, "messageText");
    }

    @Test
    public void afterTheCupComeTheResultTheScoreCardAndTheNextHole() {
        Phone phone = Phone.toMainMenu();
        phone.newGameToTee();
        phone.playHole();
        Phone.waitFor("the result with the picture", () -> phone.canvas.messageShown && phone.canvas.characterImages[0] != null);
        phone.press(Phone.FIRE);
        // The card is up once the message has gone and more columns exist than are shown.
        Phone.waitFor("the score card", () -> !phone.canvas.messageShown && phone.canvas.canScrollRight);
        assertFalse(phone.canvas.canScrollLeft);
        // Row 2 holds the first player's name, then hole 1's strokes.
        String[] marisol = (String[]) ((Vector) Phone.get(phone.canvas, "tableRows")).elementAt(2);
        assertEquals("MARISOL", marisol[0]);
        assertEquals(String.valueOf(phone.game.strokes), marisol[1]);
        phone.press(Phone.RIGHT);
        Phone.waitFor("the card scrolled", () -> phone.canvas.canScrollLeft);
        phone.press(Phone.FIRE);
        Phone.waitFor("hole 2's intro", () -> phone.game.stage == 10 && phone.game.hole == 1);
        phone.press(Phone.FIRE);
        phone.waitForStage(2);
        // After each hole, the total score must equal the sum of the strokes on the card.
        assertEquals(cardStrokes(phone.game), phone.game.totalScore);
        phone.playHole();
        Phone.waitFor("hole 2's result", () -> phone.canvas.messageShown);
        phone.press(Phone.FIRE);
        Phone.waitFor("hole 2's card", () -> !phone.canvas.messageShown);
        assertEquals(cardStrokes(phone.game), phone.game.totalScore);
    }

    private static int cardStrokes(GolfScreen game) {
        int sum = 0;
        for (int strokes : game.playerStrokes) {
            sum += strokes;
        }
        return sum;
    }

    @Test
    public void theScoreCardScrollsBetweenItsEnds() {
        Phone phone = Phone.toMainMenu();
        GameScreen canvas = phone.canvas;
        // 19 columns with 6 shown: 13 right scrolls take tableFirst from 1 to 14. One more is
        // ignored, one left re-enables right, and 12 more reach 1.
        canvas.initTable(19, 6, 176, 67);
        for (int i = 0; i < 13; i++) {
            assertTrue(canvas.canScrollRight);
            canvas.scrollTable(3);
        }
        assertFalse(canvas.canScrollRight);
        canvas.scrollTable(3);
        canvas.scrollTable(2);
        assertTrue(canvas.canScrollRight);
        for (int i = 0; i < 12; i++) {
            canvas.scrollTable(2);
        }
        assertFalse(canvas.canScrollLeft);
    }

    @Test
    public void theResultIsNamedByParLessStrokes() {
        Phone phone = Phone.toMainMenu();
        phone.newGameToTee();
        String[] names = {"Hole in one", "Eagle", "Birdie", "Par", "Bogey", "Double bogey", "Triple bogey", "Keep trying"};
        // Each pass reloads the first hole and forces the stroke count before holing out, so
        // counts 1 to 8 map to the names in order.
        for (int strokes = 1; strokes <= 8; strokes++) {
            phone.canvas.loadCourse(0, 0);
            phone.game.setStage(2);
            phone.waitForStage(2);
            phone.game.strokes = strokes;
            phone.holeOut();
            assertEquals(names[strokes - 1], message(phone));
        }
    }

    @Test
    public void theCoursesEndOpenTheSecondCourseThenTheSecondPlayer() {
        Phone phone = Phone.toMainMenu();
        GolfScreen game = phone.game;
        phone.newGameToTee();
        // Index 17 is the 18th and last hole, so holing out ends the course.
        game.hole = 17;
        phone.holeOut();
        // The two presses pass the result message and the score card.
        phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the course's end", () -> game.stage == 16);
        phone.press(Phone.FIRE);
        Phone.waitFor("the picture and the name entry", () -> game.stage == 17 && game.newHighScore);
        // Finishing the first course unlocks the second.
        assertFalse(game.secondCourseLocked[0]);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(5);

        phone.press(Phone.FIRE);
        Phone.waitFor("player choice", () -> phone.screen() == 13 && game.stage == 0);
        // Choose the player, move to the second course, confirm.
        phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        Phone.waitFor("course 2's first hole", () -> game.stage == 10 && game.world == 1);
        phone.press(Phone.FIRE);
        phone.waitForStage(2);
        game.hole = 17;
        phone.holeOut();
        phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the ending", () -> game.stage == 90);
        phone.press(Phone.FIRE);
        // Finishing the second course opens the second player.
        Phone.waitFor("the second player open", () -> game.stage == 18 && game.unlockedCount == 2);
    }

    @Test
    public void quickPlayOffersTheHolesReachedAndGoesBackToTheMenu() {
        Phone phone = Phone.toMainMenu();
        GolfScreen game = phone.game;
        MenuTest.select(phone, 2, 13);
        Phone.waitFor("player choice", () -> game.stage == 0);
        phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("hole choice", () -> game.stage == 5);
        // Moving right and confirming stays on the hole choice, since only holes already reached
        // are offered.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(5, game.stage);
        phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitFor("hole 1's intro", () -> game.stage == 10 && game.hole == 0);
        phone.press(Phone.FIRE);
        phone.waitForStage(2);
        phone.playHole();
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.waitForScreen(5);
        MenuTest.select(phone, 2, 13);
        Phone.waitFor("player choice again", () -> game.stage == 0);
        // Backing out of player choice returns to screen 5.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5);
        phone.newGameToTee();
        // A new game starts from the first hole.
        assertEquals(0, game.hole);
    }

    @Test
    public void theInGameMenuResumesOrQuitsAndOpensWhenPaused() {
        Phone phone = Phone.toMainMenu();
        phone.newGameToTee();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(1);
        phone.press(Phone.FIRE);
        phone.waitForStage(2);
        // Pausing the midlet opens the in-game menu (screen 1); moving down and confirming quits
        // to screen 5.
        phone.midlet.pauseApp();
        phone.waitForScreen(1);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(5);
    }
}
