import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The suite's MIDlet running in MicroEmulator's Headless inside the test's JVM,
 * played with the phone's keys as a player plays it.
 */
final class Phone {

    /**
     * The negative key codes the emulated device sends.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final TheMain midlet;
    final GameScreen canvas;
    final GolfScreen game;

    private Phone(TheMain midlet) {
        this.midlet = midlet;
        this.canvas = (GameScreen) get(midlet, "canvas");
        this.game = canvas.gameState;
    }

    /** Starts the suite; a fresh start first forgets what earlier starts saved (RMS). */
    static Phone start(boolean fresh) {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // One MIDlet at a time: the previous run is stopped and its frame loop must end before the
        // next start.
        if (before instanceof TheMain) {
            ((TheMain) before).stop();
            waitFor("the last run to end", () -> get(before, "worker") == null);
        }
        if (fresh) {
            // Deleting MicroEmulator's folder in the home directory removes the file RMS written
            // by earlier runs.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // The system class loader makes the MIDlet's classes the test's own, so the cast to
        // TheMain and the field reads work.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "TheMain"});
        // Compared against the MIDlet found before, so a stale instance is never taken for the new
        // one.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet() instanceof TheMain);
        return new Phone((TheMain) MIDletBridge.getCurrentMIDlet());
    }

    /** A fresh start through the music question (off), English and the cover, to the main menu. */
    static Phone toMainMenu() {
        Phone phone = start(true);
        // DOWN then FIRE answers the music question with off.
        phone.press(DOWN, FIRE);
        phone.waitForScreen(10);
        phone.press(FIRE);
        phone.waitForScreen(16);
        phone.press(FIRE);
        phone.waitForScreen(5);
        return phone;
    }

    /** From the main menu: New game, the first player and course, hole 1's intro, to the tee. */
    void newGameToTee() {
        press(FIRE);
        waitFor("player choice", () -> screen() == 13 && game.stage == 0);
        press(FIRE);
        waitFor("course choice", () -> game.stage == 1);
        press(FIRE);
        waitFor("hole intro", () -> game.stage == 10);
        press(FIRE);
        waitForStage(2);
    }

    /** Plays the hole as a player would until the ball is in the cup and the score card is up. */
    void playHole() {
        // Three minutes for the whole hole; each wait inside still has its own 20 seconds.
        long end = System.currentTimeMillis() + 180000;
        while (game.stage != 8 && System.currentTimeMillis() < end) {
            int strokes = game.strokes;
            if (canvas.messageShown) {
                press(FIRE);
                sleep(200);
                // A message takes no stroke, so the stroke wait below is skipped.
                continue;
            } else if ((game.stage == 2 || game.stage == 3) && !(Boolean) get(game, "transitionPending")) {
                if (game.stage == 2) {
                    aim(game.computeAngle(canvas.ballX, canvas.ballY, canvas.cupX, canvas.cupY));
                    press(FIRE);
                    waitForStage(3);
                }
                // The lie penalty is a percentage off the range: range 200 with penalty 25 reaches
                // computeRange(150, power).
                int reach = canvas.computeRange(game.range - game.range * game.liePenalty / 100, game.power);
                // The meter share of the reach that covers the distance, plus 5, kept within 20 to
                // 100: 90 px at a reach of 150 gives 65.
                swing(Math.min(100, Math.max(20, distanceToCup() * 100 / reach + 5)));
            } else if (game.stage == 6 && !(Boolean) get(game, "transitionPending")) {
                int meter = 100;
                // The loop runs downward, so the smallest meter that still reaches the cup wins;
                // the default is 100. Integer division: m 50 at power 60 gives 2 * 60 * 50 / 200 =
                // 30 px.
                for (int m = 100; m >= 10; m -= 5) {
                    if ((4 * m / 100) * game.power * m / 200 >= distanceToCup()) {
                        meter = m;
                    }
                }
                int stop = meter;
                press(FIRE);
                waitFor("the putting meter", () -> game.meter >= stop);
                press(FIRE);
            } else {
                sleep(20);
                continue;
            }
            // Waits for the stroke count first, since shotEnded may still be true from the shot
            // before.
            waitFor("the stroke", () -> game.strokes > strokes);
            sleep(100);
            waitFor("the ball to stop", () -> canvas.shotEnded && game.stage != 3 && game.stage != 4);
        }
        waitFor("the score card", () -> game.stage == 8);
    }

    /** Holds left or right until the aim is within a few degrees of the angle. */
    void aim(int angle) {
        // Brings the difference into -180 to 179: aim 10 and target 350 give (-340 + 540) % 360 -
        // 180 = 20, so RIGHT is held.
        int off = ((game.angle - angle) % 360 + 540) % 360 - 180;
        if (Math.abs(off) > 6) {
            hold(off > 0 ? RIGHT : LEFT, "the aim", () -> Math.abs(((game.angle - angle) % 360 + 540) % 360 - 180) <= 6);
        }
    }

    void hold(int key, String what, BooleanSupplier until) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        waitFor(what, until);
        display.keyReleased(key);
    }

    /** Plays a shot from where the ball lies that comes down on the point (x, y) of the view. */
    void shootAt(int x, int y) {
        int dx = x - canvas.ballX;
        int dy = y - canvas.ballY;
        int angle = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
        // The range is the straight-line distance, and the angle is turned into 0 to 359.
        canvas.launchBall((int) Math.round(Math.hypot(dx, dy)), 30, (angle + 360) % 360, 100);
    }

    /** Skips the swing: the ball is played straight into the cup, and the game follows its flight. */
    void holeOut() {
        shootAt(canvas.cupX, canvas.cupY);
        // Sets the flight stage directly, skipping the swing and its meter.
        game.setStage(4);
        waitFor("the hole's result", () -> game.stage == 8 && canvas.messageShown);
    }

    int distanceToCup() {
        return (int) Math.sqrt(Math.pow(canvas.ballX - canvas.cupX, 2) + Math.pow(canvas.ballY - canvas.cupY, 2));
    }

    /** On the swing screen: starts the meter, stops it at meterStop, and hits in time. */
    void swing(int meterStop) {
        press(FIRE);
        waitFor("the meter", () -> game.meter >= meterStop);
        press(FIRE);
        // Integer division: any gap of 0 to 19 between meter and meterFill passes.
        waitFor("the meter to fall back", () -> (game.meter - (Integer) get(game, "meterFill")) / 5 <= 3);
        press(FIRE);
    }

    void press(int... keys) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
            // Keys in a sequence are 300 ms apart so each is handled before the next arrives.
            sleep(keys.length > 1 ? 300 : 0);
        }
    }

    int screen() {
        return (Integer) get(game, "screen");
    }

    void waitForScreen(int screen) {
        // The screen number alone is not enough while a transition is still pending.
        waitFor("screen " + screen, () -> screen() == screen && !(Boolean) get(game, "transitionPending"));
    }

    void waitForStage(int stage) {
        waitFor("stage " + stage, () -> screen() == 13 && game.stage == stage && !(Boolean) get(game, "transitionPending"));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            sleep(5);
        }
    }

    static Object get(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first, because File.delete leaves a directory that still has
                // entries; listFiles gives null for a missing file or a plain file.
                delete(child);
            }
        }
        file.delete();
    }
}
