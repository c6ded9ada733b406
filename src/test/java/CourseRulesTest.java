/*
 * Checks the course rules on a running game: computeRange, the code each tile range leaves in
 * pendingMessage, the outOfBounds and inTrees flags, and a putt on the green. The static setup
 * starts the MIDlet once and walks it to the tee. Before each test the view is zoomed out and the
 * hole is reloaded, so every test begins from the same hole. Shots go through land, so each
 * assertion reads the state of a finished shot.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules a hole rests on: range and distance, the lie, out of bounds, the green and the cup. */
public class CourseRulesTest {

    private static Phone phone;
    private static GameScreen canvas;

    @BeforeClass
    public static void toTheFirstTee() {
        phone = Phone.toMainMenu();
        phone.newGameToTee();
        canvas = phone.canvas;
    }

    @Before
    public void onTheFirstHole() {
        // Undoes the zoomIn that the putting test leaves behind, then reloads the hole with
        // loadCourse(0, 0).
        canvas.zoomOut();
        canvas.loadCourse(0, 0);
    }

    private void land(int x, int y) {
        // Returning the ball first sends each shot from the tee. Clearing pendingMessage means any
        // code read afterwards was set by this shot alone.
        canvas.returnBall();
        phone.game.pendingMessage = 0;
        phone.shootAt(x, y);
        Phone.waitFor("the ball to come down", () -> canvas.shotEnded);
    }

    /** The centre of the first tile of that kind, scanning the hole from its top. */
    private int[] find(int from, int to) {
        // Tiles are 16 units wide, so starting at 8 and stepping by 16 visits each tile's centre
        // row by row: (8,8), (24,8), (40,8), then (8,24) and so on.
        for (int y = 8; y < canvas.mapHeight * 16; y += 16) {
            for (int x = 8; x < canvas.mapWidth * 16; x += 16) {
                int tile = canvas.tileAt(x, y);
                if (tile >= from && tile <= to) {
                    return new int[] {x, y};
                }
            }
        }
        // Fails the test instead of returning null when the hole has no tile in the range.
        throw new AssertionError("no tile " + from + "-" + to);
    }

    @Test
    public void aShotFliesFartherWithRangeClubAndMeter() {
        // Reach grows with each of the first two arguments, so both 140 over 60 and 70 over 55
        // must give a longer range.
        assertTrue(canvas.computeRange(140, 55) > canvas.computeRange(60, 55));
        assertTrue(canvas.computeRange(140, 70) > canvas.computeRange(140, 55));
        canvas.returnBall();
        int teeY = canvas.ballY;
        canvas.launchBall(120, 55, 90, 100);
        Phone.waitFor("the full shot", () -> canvas.shotEnded);
        // By shootAt's angle convention, 90 degrees sends the ball straight up the screen, so the
        // distance flown is the drop in ballY.
        int full = teeY - canvas.ballY;
        assertEquals(canvas.computeRange(120, 55), full, 1);
        canvas.returnBall();
        canvas.launchBall(120, 55, 90, 50);
        Phone.waitFor("the half shot", () -> canvas.shotEnded);
        // The last launchBall argument scales the flight, so at 50 the ball covers half the full
        // shot, within one unit for rounding.
        assertEquals(full / 2, teeY - canvas.ballY, 1);
    }

    @Test
    public void whereTheBallComesDownGivesItsLie() {
        int[] rough = find(0, 14);
        land(rough[0], rough[1]);
        // Because land clears pendingMessage, each value checked is the code set by that tile: 4
        // for tiles 0-14, 1 for 44-52, 3 for 26-34 and 0 for 35-43.
        assertEquals(4, phone.game.pendingMessage);
        int[] light = find(44, 52);
        land(light[0], light[1]);
        assertEquals(1, phone.game.pendingMessage);
        int[] bunker = find(26, 34);
        land(bunker[0], bunker[1]);
        assertEquals(3, phone.game.pendingMessage);
        int[] fairway = find(35, 43);
        land(fairway[0], fairway[1]);
        assertEquals(0, phone.game.pendingMessage);
        assertFalse(canvas.outOfBounds || canvas.inTrees);
        // Tile 53 sets inTrees, and the ball stays on that tile instead of being sent back.
        int[] trees = find(53, 53);
        land(trees[0], trees[1]);
        assertTrue(canvas.inTrees);
        assertEquals(53, canvas.tileAt(canvas.ballX, canvas.ballY));
    }

    @Test
    public void offTheMapOrInWaterTheBallComesBack() {
        canvas.returnBall();
        int teeX = canvas.ballX;
        int teeY = canvas.ballY;
        // Aims at a point 40 units past the right edge of the map, level with the tee.
        land(canvas.mapWidth * 16 + 40, teeY);
        assertTrue(canvas.outOfBounds);
        // returnBall clears outOfBounds and puts the ball back exactly where it lay on the tee.
        canvas.returnBall();
        assertFalse(canvas.outOfBounds);
        assertEquals(teeX, canvas.ballX);
        assertEquals(teeY, canvas.ballY);

        // The water check runs on the hole loaded by loadCourse(0, 2). The shot lands on the first
        // row holding tile 54, at the tee's x.
        canvas.loadCourse(0, 2);
        int[] water = find(54, 54);
        land(teeX, water[1]);
        assertTrue(canvas.outOfBounds);
    }

    @Test
    public void onTheGreenTheBallIsPuttedAndDropsIntoTheCup() {
        // Aims two tiles, 32 units, below the cup so that the ball comes down on the green.
        land(canvas.cupX, canvas.cupY + 32);
        assertTrue(canvas.isBallOnGreen());
        canvas.zoomIn();
        canvas.syncBallPosition();
        assertFalse(canvas.hasLeftGreen());
        // The y difference is ballY - cupY because screen y grows downward. For a ball 32 units
        // straight below the cup this gives 90.
        int toCup = (int) Math.round(Math.toDegrees(Math.atan2(canvas.ballY - canvas.cupY, canvas.cupX - canvas.ballX)));
        // A range of 4 starts a putt, so the ball rolls instead of flying and must stop exactly on
        // the cup.
        canvas.launchBall(4, 55, toCup, 100);
        assertTrue(canvas.rolling);
        Phone.waitFor("the putt", () -> canvas.shotEnded);
        assertFalse(canvas.rolling);
        assertEquals(canvas.cupX, canvas.ballX);
        assertEquals(canvas.cupY, canvas.ballY);

        canvas.returnBall();
        // 270 degrees putts straight down, away from the cup, and rolls the ball off the green.
        canvas.launchBall(4, 55, 270, 100);
        Phone.waitFor("the putt off the green", () -> canvas.shotEnded);
        assertTrue(canvas.hasLeftGreen());
    }
}
