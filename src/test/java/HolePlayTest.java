/*
 * Plays the first hole with the keys alone. The test aims left and right, shortens the range with
 * DOWN, goes to stage 19 and back with the left soft key, then moves on to the swing stage, where
 * DOWN changes the club. playHole then finishes the hole.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** A hole up to the cup: the tee, aiming, looking round, the swing, the flight and the putts. */
public class HolePlayTest {

    @Test
    public void aHoleIsPlayedFromTheTeeIntoTheCup() {
        Phone phone = Phone.toMainMenu();
        GolfScreen game = phone.game;
        phone.newGameToTee();
        assertEquals(0, game.hole);
        int angle = game.angle;
        phone.aim(angle + 20);
        assertNotEquals(angle, game.angle);
        phone.aim(angle);
        int range = game.range;
        // Holding DOWN lowers the range, and the key is released as soon as the range drops.
        phone.hold(Phone.DOWN, "a shorter aim", () -> game.range < range);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForStage(19);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForStage(2);
        phone.press(Phone.FIRE);
        phone.waitForStage(3);
        phone.press(Phone.DOWN);
        Phone.waitFor("a longer club", () -> game.power == 60);
        phone.playHole();
        assertTrue(game.strokes >= 2);
        // playHole returns at the score card with the ball within 5 units of the cup on both axes.
        assertTrue(Math.abs(phone.canvas.ballX - phone.canvas.cupX) < 5);
        assertTrue(Math.abs(phone.canvas.ballY - phone.canvas.cupY) < 5);
    }
}
