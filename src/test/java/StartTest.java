/*
 * Checks the first screens of a start. With storage cleared, the music question comes first, and
 * FIRE turns music on and passes through screen 0 before the language choice, which leads to the
 * cover. A second start without clearing skips the language choice and keeps the chosen language.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the music question, the logo, the languages on the first start, saved for the next. */
public class StartTest {

    @Test
    public void theMusicQuestionAndTheLogoLeadToTheLanguages() {
        Phone phone = Phone.start(true);
        // Screen 11 is up right after a fresh start, before any key is pressed.
        assertEquals(11, phone.screen());
        phone.press(Phone.FIRE);
        phone.waitForScreen(0);
        assertTrue(phone.canvas.musicEnabled);
        phone.waitForScreen(10);
    }

    @Test
    public void theChosenLanguageIsSavedAndTheNextStartGoesToTheCover() {
        Phone phone = Phone.start(true);
        phone.press(Phone.FIRE);
        phone.waitForScreen(10);
        // DOWN picks the second language, index 1, whose texts are Italian.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(16);
        assertEquals("Opzioni", phone.canvas.texts[5]);

        phone = Phone.start(false);
        phone.press(Phone.FIRE);
        phone.waitForScreen(16);
        assertEquals(1, phone.canvas.language);
        phone.press(Phone.FIRE);
        phone.waitForScreen(5);
        assertEquals("Nuova partita", phone.canvas.texts[20]);
    }
}
