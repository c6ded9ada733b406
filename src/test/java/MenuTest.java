/*
 * Walks the main menu with the phone keys and checks the screen each item opens. Every test starts
 * from a main menu on freshly cleared storage. select moves down one item at a time, waits until
 * the selection matches, presses FIRE and waits for the target screen. The options test then
 * starts the MIDlet again without clearing storage, so it sees what the earlier run saved.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main menu, options, credits, instructions and exit. */
public class MenuTest {

    @Test
    public void theMainMenuBrowsesEightItemsAndTheRightSoftKeyAsksToExit() {
        Phone phone = Phone.toMainMenu();
        assertEquals(8, phone.game.optionCount);
        phone.press(Phone.UP);
        // UP from the first item wraps round to the last one, index 7 of the 8.
        Phone.waitFor("the last item", () -> phone.game.selected == 7);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Three DOWN presses from item 7 wrap past the end: 7 goes to 0, then 1, then 2.
        assertEquals(2, phone.game.selected);
        phone.press(Phone.RIGHT_SOFT);
        // The right soft key opens screen 9, and pressing it again there returns to the main menu,
        // screen 5.
        phone.waitForScreen(9);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5);
    }

    @Test
    public void optionsToggleTheMusicAndCycleTheLanguageKeptForTheNextStart() {
        Phone phone = Phone.toMainMenu();
        select(phone, 4, 6);
        phone.press(Phone.FIRE);
        Phone.waitFor("the music on", () -> phone.canvas.musicEnabled);
        phone.press(Phone.DOWN, Phone.FIRE);
        // FIRE on the next line cycles the language, and the options title in texts[5] changes to
        // the Italian word while the screen stays at 6.
        Phone.waitFor("the next language", () -> phone.screen() == 6 && "Opzioni".equals(phone.canvas.texts[5]));

        // This start does not delete storage, so language 1 and music on must come back from what
        // this run saved.
        Phone next = Phone.start(false);
        assertEquals(1, next.canvas.language);
        assertTrue(next.canvas.musicEnabled);
    }

    @Test
    public void creditsScrollWithTheSuitesVersion() {
        Phone phone = Phone.toMainMenu();
        select(phone, 5, 7);
        Phone.waitFor("the version", () -> "ver. 1.0.0".equals(GolfScreen.credits[1]));
        // scrollY is private and is read by reflection. A later, larger value shows that the
        // credits move with no key pressed.
        int scrolled = (Integer) Phone.get(phone.game, "scrollY");
        Phone.waitFor("the credits to scroll", () -> (Integer) Phone.get(phone.game, "scrollY") > scrolled);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5);
    }

    @Test
    public void instructionsAreWrappedAndScrolled() {
        Phone phone = Phone.toMainMenu();
        select(phone, 6, 8);
        Phone.waitFor("the wrapped text", () -> phone.game.pageLines != null);
        assertTrue(phone.game.pageLines.length > 5);
        phone.press(Phone.DOWN, Phone.DOWN);
        // Each DOWN moves the first shown line down by one.
        assertEquals(2, phone.game.pageTop);
        phone.press(Phone.UP);
        Phone.waitFor("the text scrolled back", () -> phone.game.pageTop == 1);
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone phone = Phone.toMainMenu();
        select(phone, 7, 9);
        phone.press(Phone.FIRE);
        // worker becomes null once the frame loop has finished, and running is false after that.
        Phone.waitFor("the frame loop to end", () -> Phone.get(phone.midlet, "worker") == null);
        assertFalse(phone.midlet.running);
    }

    /** Moves down to a main menu item and selects it. */
    static void select(Phone phone, int item, int screen) {
        // Each press is not waited on; the waitFor below catches up with the selection before FIRE
        // is pressed.
        for (int i = 0; i < item; i++) {
            phone.press(Phone.DOWN);
        }
        Phone.waitFor("item " + item, () -> phone.game.selected == item);
        phone.press(Phone.FIRE);
        phone.waitForScreen(screen);
    }
}
