/*
 * Runs a two-course mobile golf game: the screen field picks the paint routine, key handler and
 * update branch, and in the play screen (13) the stage field picks the golf sub-state, from player
 * and course selection through aiming, the swing meter, ball flight, putting, the score card and
 * record name entry. Every screen or stage change raises transitionPending, so the next paint
 * draws only the loading screen and sets actionPending, and the next update then runs
 * runPendingActions or processTransition to load or drop assets before normal drawing resumes. Key
 * presses set fields or held-key flags through handleKey and handleKeyReleased, and updateInput
 * turns those flags and 50 ms timers into angle, range, meter and camera changes once per tick.
 * Course data, sprites, texts, the score table and persistence come from the GameScreen held in
 * canvas.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Contains the golf game logic and screens.
 */
public final class GolfScreen {

    /**
     * Index of the highlighted option on menu-style screens, kept between 0 and optionCount-1 by
     * handleMenuNav; on the music question 0 means music on, and on the language screen it is the
     * chosen language.
     */
    public int selected;
    /**
     * Number of options handleMenuNav wraps over; 0 on screens that only scroll or confirm.
     */
    public int optionCount;
    /**
     * Current screen id; only setScreen changes it, and it drives paint, handleKey and update.
     */
    private int screen = 0;
    /**
     * Held-key flags read by updateInput: index 1 for game action 1, 2 for action 6, 3 for action
     * 2, 4 for action 5 and 0 for action 8, as clearKey maps releases.
     */
    public boolean[] keysDown;
    /**
     * Snapshot of keysDown taken at the end of each updateInput pass.
     */
    public boolean[] keysPrevious;



    /**
     * Play sub-state inside screen 13, such as 0 player select, 1 course select, 5 hole choice, 10
     * hole intro, 91 hole loading, 2 aiming, 19 free look, 3 swing, 4 ball moving, 9 out of
     * bounds, 6 putting, 8 score card, 16 and 90 course end, 17 and 18 name entry.
     */
    public int stage = 0;
    /**
     * Per player; starts true in the constructor and is cleared for a player who completes the
     * last hole of course 0, which lets course select accept course 1.
     */
    public boolean[] secondCourseLocked = new boolean[2];
    /**
     * Highest hole index reached, per course then per player; hole choice and its label only
     * accept holes at or below it.
     */
    public int[][] progress = new int[2][2];
    /**
     * Best totals per course, copied from canvas.loadScores when the records screen opens.
     */
    public int[] records = new int[2];
    /**
     * Code of the message to show after a shot; setStage turns it into one canvas message once
     * canvas.shotEnded is true and then resets it to 0.
     */
    public int pendingMessage;

    /**
     * Players with an index below this can be picked; finishing course 1 with the highest unlocked
     * player raises it, capped at 2.
     */
    public int unlockedCount = 1;
    /**
     * Course index, 0 or 1; also selects the par row, the hole pattern string and the cup sprite.
     */
    public int world = 0;
    /**
     * Hole index 0 to 17; shown to the player as hole + 1.
     */
    public int hole = 0;
    /**
     * Chosen character, 0 or 1; indexes sprites, progress and secondCourseLocked.
     */
    public int player = 0;
    /**
     * Scroll counter raised by 2 each update on the scrolling screens; the credits roll subtracts
     * it from each row's y.
     */
    private int scrollY = 0;

    /**
     * Shot power, stepped by 5 between 55 and 70 in the swing stage and reset to 55 by any key in
     * the aiming stage.
     */
    public int power = 55;
    /**
     * Strokes on the current hole: zeroed when a hole loads, incremented as each shot is launched.
     */
    public int strokes;


    /**
     * Ball position copied when a swing starts and whenever a shot ends or the ball is moved on or
     * off the green.
     */
    public int lastBallX;
    public int lastBallY;
    /**
     * Bonus points: +30 for a hole in one, +20 or +2 for some finishes, +5 for the perfect swing
     * message; zeroed when a player is picked.
     */
    public int score = 0;
    /**
     * Set by the quick play menu entry: strokes are not recorded and the score card returns to the
     * main menu instead of the next hole.
     */
    private boolean quickPlay = false;
    /**
     * Refreshed by handleMenuNav whenever selected is 1; paintMenuItems hides the select label for
     * the continue entry when no save exists.
     */
    private boolean savedGameFound = false;

    //<editor-fold defaultstate="collapsed" desc="Menu colors">
    private static final int PANEL_GOLD = 0xffcc00;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Meter vars">
    public int meter; //value of meter bar
    public int swingPhase; //swing phases: 1->fill meter, 2->substract, 3->swing animation, 0 == still
    /**
     * Meter change per 50 ms step, +5 or -5; its sign flips when the meter hits 0 or 100.
     */
    public int meterStep = 5;
    /**
     * Choice in the two-item pause menu: 0 returns to play, 1 quits to the main menu.
     */
    private int menuChoice = 0;
    //</editor-fold>

    public int angle = 90;
    /**
     * Aim range, kept between 60 and 140 by updateInput; reset to 140 when a hole loads and cut by
     * the lie penalty at launch.
     */
    public int range = 140;

    //num pixels the aim point may come near the edge of the screen before the camera follows
    private int marginX = 10;
    /**
     * The constructor replaces both margins with a quarter of the screen size.
     */
    private int marginY = 10;

    /**
     * Second meter pass in swing phase 2: grows by 5 every 50 ms towards meter, and meter minus
     * meterFill decides both the lit arc segments and whether the swing is judged a hit.
     */
    private int meterFill = 0;
    //<editor-fold defaultstate="collapsed" desc="xOffsets and yOffsets for the power meter">
    private int[] arcYOffsets = new int[]{6, 16, 26, 36, 45, 54, 62, 71, 79, 87, 94, 101, 107, 114, 120, 125, 130, 134, 138, 141};
    /**
     * Pixel offsets of the 20 meter segments from the meter sprite origin, paired by index with
     * arcYOffsets; paintSwing reads entry 19-i for segment i.
     */
    private int[] arcXOffsets = new int[]{6, 6, 6, 7, 7, 9, 10, 12, 16, 20, 26, 32, 39, 47, 54, 62, 70, 79, 89, 98};
    
//</editor-fold>
    
    
    public int liePenalty = 0;

    /**
     * Camera centre used in free-look stage 19, set to the ball on entry and clamped by
     * updateInput to stay half a screen inside the map.
     */
    public int viewX = 0;
    public int viewY = 0;

    /**
     * Degrees added or removed per tick while turning: 1, then 3 after 10 held ticks, then 10
     * after 20.
     */
    public int turnStep = 1;
    /**
     * Consecutive ticks a turn key has been held; reset to 0 when neither turn key is down.
     */
    public int turnCount = 0;
    /**
     * Swing animation tick, 0 to 10 in phase 3; paintSwing has distinct frames for 0 to 3 and a
     * follow-through pose after that.
     */
    private int swingTicks;

    /**
     * Number in the chapter picture path "/<n>.png", cycled 1 to 6 each time a course ends.
     */
    public int coverIndex = 1;
    /**
     * Chapter picture loaded lazily by paintChapter; updateInput drops it outside stages 10, 17
     * and 18.
     */
    public Image background = null;
    /**
     * Strokes per hole for the human player, 18 entries; the score card reads them and
     * recordStroke writes them.
     */
    public int[] playerStrokes = new int[18];
    /**
     * Random strokes for the other golfer, 1 to 4 per hole, written by recordStroke.
     */
    public int[] rivalStrokes = new int[18];
    /**
     * Running total of recorded strokes; recordStroke adds only the change for a hole, so
     * recording a hole twice replaces its count.
     */
    public int totalScore = 0;
    //<editor-fold defaultstate="collapsed" desc="credits">
    
    public static final String[] credits = new String[]{"^Marisol Vantree", "^Sexy Golf", "\211 2006", "Brightfield Ltd", " ", "^Distributed by", "Brightfield", " ", "^Developed by", "Kestrelsoft", " ", "^Producer", "Alan Pierce", " ", "^Project Manager", "Paolo Verdi", " ", "^Programming", "Carlo Benetti", " ", "^Additional Programming", "Enzo Moretti", "Fabio Lanza", " ", "^Graphics", "Dario Bellini", "Kenta Ishida", " ", "^Music", "Renato Galli", " ", "^Level design", "Sergio Ferri", " ", "^Special Thanks", " ", "Marisol Vantree", "Gustav Brenner", "Citron Wireless", " "};
//</editor-fold>
    
    public FrameTable soundSprite = null;
    /**
     * Background tile sprite, loaded from "/bg.spr" on the first paintBackground call.
     */
    public FrameTable backgroundSprite = null;
    /**
     * Single tile image built by paintBackground; whichever pattern is painted first after it is
     * reset owns it, so code that switches background sets it to null.
     */
    public Image cachedImage = null;
    /**
     * Picture shown on cover screen 16, loaded in runPendingActions and dropped when play or the
     * main menu starts.
     */
    public Image coverImage = null;
    /**
     * Picture for background pattern 3, loaded on first use.
     */
    public Image menuImage = null;
    //Timers for the loading hint and the swing meter
    public long startTime = System.currentTimeMillis();
    /**
     * Time of the last 50 ms meter or animation step in the swing and putting stages.
     */
    public long lastStep = System.currentTimeMillis();
    /**
     * Raised by setScreen and by setStage for loading stages; while true, paint draws only the
     * loading screen.
     */
    public boolean transitionPending = false;
    /**
     * Set by paint after the loading screen is drawn; the transition work in update only runs once
     * it is true, so the loading screen is on screen before any blocking load.
     */
    public boolean actionPending = false;
    /**
     * Screen left by the last setScreen; runPendingActions applies the language choice only when
     * the cover is entered from screen 10.
     */
    public int previousScreen = -1000;
    /**
     * Wrapped lines of the instructions text, built once by wrapPageText on the first page paint.
     */
    public String[] pageLines = null;
    /**
     * First instructions line drawn; page scrolling moves it by one and leaving the page resets
     * it.
     */
    public int pageTop = 0;
    /**
     * X position of the scrolling ticker in the swing stage; -999999 marks it hidden, and swing
     * keys are ignored while it is shown.
     */
    public int messageX = -999999;
    /**
     * Ticker text taken from between the first two '%' signs of texts[57]; nulled on entering
     * options so it is extracted again, for example after a language change.
     */
    public String message = null;
    /**
     * Set by recordStroke so paintScoreCardTable rebuilds its table rows on the next paint.
     */
    public boolean scoreChanged = false;
    /**
     * One character per hole for each course; paintHoleIntro shows the character at index hole
     * after texts[44].
     */
    public String[] holePatterns = new String[]{"443334443344433354", "334443434444433444"};
    /**
     * Once true the main menu treats the saved game as absent: new game no longer asks to
     * overwrite and continue does nothing.
     */
    public boolean recordsSaved = false;
    /**
     * Six editable name characters for a new record; entry allows ' ' and '@' to 'Z'.
     */
    public char[] playerName = "PLAYER".toCharArray();
    /**
     * Name character being edited, 0 to 5, wrapping both ways.
     */
    public int cursor = 0;
    /**
     * Set at a course end when the total beats the stored record; enables name entry and makes key
     * -6 save the score.
     */
    public boolean newHighScore = false;
    /**
     * Record holder names filled from canvas.loadScores for the records screen.
     */
    public char[] course1RecordName = "player".toCharArray();
    public char[] course2RecordName = "player".toCharArray();

    /**
     * Intro images; loadIntroImages makes a one-image array and unloadAssets or releaseAssets drop
     * it.
     */
    public Image[] frames;
    /**
     * Picks where the intro leads: the language screen when true, the cover otherwise.
     */
    public boolean firstStart;
    /**
     * Set by paint on placeholder screens 2, 12 and 15 and by the stage 91 paint; update only
     * starts the slow load for screens 2, 12 and 15 once it is true.
     */
    public boolean paintedOnce;
    /**
     * Intro image index; moving it to 1 ends the intro.
     */
    public int frameIndex;
    /**
     * Intro timer advanced by 90 per tick; exceeding 1000 moves frameIndex on.
     */
    public int frameTimer;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * MIDI resources indexed by the id passed to playMusic.
     */
    public static final String[] musicPaths = {"/intro.mid", "/lose.mid", "/win.mid"};
    /**
     * Current MIDI player, or null after stopMusic.
     */
    public Player musicPlayer;
    /**
     * Source for rival strokes and for the random angle of a missed swing.
     */
    public Random random = new Random();

    //<editor-fold defaultstate="collapsed" desc="Parent canvas and fonts">
    public GameScreen canvas;
    /**
     * Bitmap font sheets for drawText; a missing file leaves the field null.
     */
    public Image smallFontImage;
    public Image largeFontImage;
    /**
     * Width in pixels of each small glyph, indexed by character code minus 32; drawText and
     * textWidth add 1 pixel of spacing after each.
     */
    public byte[] smallCharWidths = new byte[]{
        3, 1, 3, 6, 5, 9, 5, 1, 2, 2, 3, 5, 1, 2, 1, 3, 5, 3, 5, 5, 5, 5, 5,
        5, 5, 5, 1, 1, 5, 5, 5, 5, 9, 7, 5, 5, 5, 5, 4, 6, 5, 1, 4, 5, 4, 7,
        5, 6, 5, 6, 5, 5, 5, 5, 7, 9, 5, 5, 4, 2, 3, 2, 4, 6, 1, 5, 5, 5, 5,
        5, 2, 5, 5, 1, 2, 4, 1, 7, 5, 5, 5, 5, 3, 5, 2, 5, 6, 9, 5, 5, 4, 4, 1, 4, 5, 6,};
    /**
     * Widths of the large glyphs, indexed by character code minus 32 minus 96.
     */
    public byte[] largeCharWidths = new byte[]{
        5, 8, 4, 9, 5, 8, 4, 5, 1, 7, 3, 5, 7, 7, 7, 7, 7, 7, 9, 5, 5, 5, 5, 5, 2, 2, 3, 3,
        6, 5, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 6, 5, 5, 5, 5, 5, 5, 9, 5, 5, 5, 5, 5, 2, 2, 3, 3,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
    };

    /**
     * Loads both font sheets, measures the screen, starts on the music question (screen 11) with
     * two options, resets key state, has the canvas build its sine table, locks course 1 for both
     * players and sets the camera margins.
     */
    public GolfScreen(GameScreen target, boolean firstStart) {
        this.canvas = target;
        this.firstStart = firstStart;
        this.paintedOnce = false;
        try {
            this.smallFontImage = Image.createImage("/sFont.png");
            this.largeFontImage = Image.createImage("/xFont.png");
        } catch (IOException e) {
        }
        System.gc();
        System.gc();
        initScreenSize(target);
        // setScreen touches only screen fields, so it can run before the key arrays exist;
        // clearKeys must come after they are allocated.
        setScreen(11);
        optionCount = 2;
        selected = 0;
        keysDown = new boolean[5];
        keysPrevious = new boolean[5];
        clearKeys();
        this.canvas.loadSinTable();

        for (int i = 0; i < this.secondCourseLocked.length; i++) {
            secondCourseLocked[i] = true;
        }
        // For a 240 by 320 screen the margins become 60 and 80, so in aiming the camera follows
        // once the aim point is within that distance of an edge.
        marginX = screenWidth / 4;
        marginY = screenHeight / 4;

    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Screen Traversals">
    private void setScreen(int index) {
        // Keeps the old screen for runPendingActions and raises transitionPending; actionPending
        // is cleared so the load waits for the next paint to show the loading screen.
        this.previousScreen = this.screen;
        this.screen = index;
        this.transitionPending = true;
        this.actionPending = false;
    }

    /**
     * Changes the play stage; once the last shot has ended, it also shows the one message queued
     * in pendingMessage and clears it.
     */
    public final void setStage(int index) {
        this.stage = index;
        // A code set after a setStage call, as in the out-of-bounds path, stays queued until a
        // later setStage sees shotEnded.
        if (canvas.shotEnded == true) {
            // Landing in the trees replaces any earlier code with message 10.
            if (canvas.inTrees) {
                canvas.inTrees = false;
                this.pendingMessage = 10;
            }
            if (this.pendingMessage == 4) {
                canvas.showMessage(canvas.texts[27], 5, true, true);
            } else if (this.pendingMessage == 5) {
                canvas.showMessage(canvas.texts[28], 5, true, false);
            } else if (this.pendingMessage == 1) {
                canvas.showMessage(canvas.texts[24], 5, true, true);
            } else if (this.pendingMessage == 2) {
                canvas.showMessage(canvas.texts[25], 5, false, true);
            } else if (this.pendingMessage == 3) {
                canvas.showMessage(canvas.texts[26], 5, true, true);
            } else if (this.pendingMessage == 11) {
                canvas.showMessage(canvas.texts[30], 5, true, false);
                // Code 11 comes only from a swing judged perfect in the swing stage, so the bonus
                // is added here as its message is shown.
                score += 5;
            } else if (this.pendingMessage == 10) {
                canvas.showMessage(canvas.texts[29], 5, false, true);
            } else if (this.pendingMessage == 20) {
                canvas.showMessage(canvas.texts[31], 5, false, false);
            } else if (this.pendingMessage == 23) {
                canvas.showMessage(canvas.texts[34], 5, true, false);
            } else if (this.pendingMessage == 22) {
                canvas.showMessage(canvas.texts[33], 5, true, false);
            } else if (this.pendingMessage == 24) {
                canvas.showMessage(canvas.texts[35], 5, true, false);
            } else if (this.pendingMessage == 25) {
                canvas.showMessage(canvas.texts[36], 5, true, false);
            } else if (this.pendingMessage == 21) {
                canvas.showMessage(canvas.texts[32], 5, true, false);
            } else if (this.pendingMessage == 97) {
                canvas.showMessage(canvas.texts[37], 5, true, true);
            } else if (this.pendingMessage == 98) {
                canvas.showMessage(canvas.texts[38], 5, true, true);
            } else if (this.pendingMessage == 99) {
                canvas.showMessage(canvas.texts[39], 5, true, true);
            }
            // Cleared so the same message cannot show twice.
            this.pendingMessage = 0;
        }
        // These stages need sprites or course data, so they go through the loading handshake;
        // other stages switch at once.
        if (this.stage == 91 || this.stage == 3 || this.stage == 2 || this.stage == 6 || this.stage == 8) {
            this.transitionPending = true;
            this.actionPending = false;
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Paint Method">
    public final void paint(Graphics g) {
        // While a transition is pending only the loading screen is drawn, and actionPending is set
        // so the following update does the work. Exceptions from any painter are swallowed, so a
        // missing image or sprite just leaves that frame incomplete.
        if (!this.transitionPending) {
            try {
                switch (this.screen) {
                    case 0:
                        paintIntroFrame(g);
                        break;
                    case 1:
                        paintGameMenu(g);
                        break;
                    case 2:
                    // Placeholder screens draw nothing; they flag paintedOnce so update starts
                    // their load on the next tick, after the loading screen has been seen.
                    case 12:
                    case 15:
                        this.paintedOnce = true;
                        break;
                    case 11:
                        paintMusicQuestion(g);
                        break;
                    default:
                        break;
                    case 16:
                        paintCover(g);
                        break;
                    case 5:
                        paintMenu(g);
                        break;
                    case 6:
                        paintOptions(g);
                        break;
                    case 7:
                        paintCredits(g);
                        break;
                    case 8:
                        paintPage(g);
                        break;
                    case 9:
                        paintQuestion(g, canvas.texts[7] + "?", "");
                        break;
                    case 10:
                        paintLanguages(g);
                        break;
                    case 17:
                        paintRecords(g);
                        break;
                    case 13:
                        // At stages 8, 2 and 6, while a canvas message is up, the canvas scene
                        // replaces the stage painter and the status HUD.
                        if ((this.canvas.messageShown == true) && ((this.stage == 8) || (this.stage == 2) || (this.stage == 6))) {
                            canvas.drawScene(g);
                        } else {
                            paintCurrentScreen(g);
                            canvas.drawStatusHud(g);
                        }
                        break;
                    case 19:
                        paintQuestion(g, canvas.texts[58], canvas.texts[59] + "?");
                }
            } catch (Exception e) {
            }
        } else {
            paintLoading(g);
            actionPending = true;
        }
    }

    /**
     * Cover screen: a light fill, the cover picture at the top left when it loaded, and the
     * blinking hint.
     */
    private void paintCover(Graphics g) {
        fillScreen(0xf1eded, g);
        if (this.coverImage != null) {
            g.drawImage(this.coverImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        paintLoadingHint(g);
    }

    /**
     * Works on a 3 second cycle from startTime: the hint texts[13] shows between 2 and 3 seconds,
     * then the timer restarts, so at 2.5 s it is visible and at 3.1 s it is hidden again.
     */
    private void paintLoadingHint(Graphics g) {
        if (System.currentTimeMillis() - this.startTime > 3000L) {
            this.startTime = System.currentTimeMillis();
            return;
        }
        if (System.currentTimeMillis() - this.startTime > 2000L) {
            canvas.drawMessage(g, canvas.texts[13], (screenHeight >> 1) - canvas.font.getHeight() - 4);
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Checks and input methods">
    public final void handleKey(int key, int gameAction) {
        // Routes a key press by screen: intro presses skip the intro, any key on the cover opens
        // the main menu, menu-style screens share handleMenuNav, the pause menu and play screen
        // have their own handlers, and other screens ignore keys.
        switch (this.screen) {
            case 0:
                advanceIntro();
                break;
            case 17:
                handleMenuNav(key, gameAction);
                return;
            case 16:
                setScreen(5);
                break;
            case 5:
                handleMenuNav(key, gameAction);
                return;
            case 6:
                handleMenuNav(key, gameAction);
                return;
            case 8:
                handleMenuNav(key, gameAction);
                return;
            case 19:
                handleMenuNav(key, gameAction);
                return;
            case 10:
                handleMenuNav(key, gameAction);
                return;
            case 7:
                handleMenuNav(key, gameAction);
                return;
            case 9:
                handleMenuNav(key, gameAction);
                return;
            case 11:
                handleMenuNav(key, gameAction);
                return;
            case 1:
                handleGameMenuKey(key, gameAction);
                return;
            case 13:
                handleGameKey(key, gameAction);
        }
    }

    /**
     * Only the play screen tracks releases, clearing the held flags that updateInput reads.
     */
    public final void handleKeyReleased(int key, int gameAction) {
        switch (this.screen) {
            case 13:
                clearKey(gameAction);
        }
    }

    /**
     * Loads the two icons for the music question; on failure soundSprite stays null and the
     * exception from painting that screen is swallowed by paint.
     */
    private void loadSoundSprite() {
        InputStream is = getClass().getResourceAsStream("/sound.spr");
        try {
            this.soundSprite = GameScreen.readSprite(is, 0);
        } catch (Exception e) {
            return;
        }
    }

    private void loadCover() {
        try {
            this.coverImage = Image.createImage("/cover.png");
        } catch (Exception e) {
        }
    }

    /**
     * One-shot work for entering a non-play screen, run only after paint has shown the loading
     * screen. The music question loads its icons, options drops the ticker text, instructions
     * scroll to the top, the cover loads its picture, the play screen releases menu assets and the
     * main menu drops intro assets and starts music. Both flags are then cleared so normal
     * painting resumes.
     */
    private void runPendingActions() {
        if (this.actionPending) {
            switch (this.screen) {
                case 11:
                    loadSoundSprite();
                    break;
                case 6:
                    this.message = null;
                    break;
                case 8:
                    this.pageTop = 0;
                    break;
                case 16:
                    // The language screen leaves its choice in selected; texts are reloaded and
                    // saved before the cover so its hint appears in the new language.
                    if (this.previousScreen == 10) {
                        canvas.language = selected;
                        canvas.loadTexts();
                        canvas.saveOptions();
                    }
                    loadCover();
                    break;
                case 13:
                    releaseAssets();
                    break;
                case 5:
                    unloadAssets();
                    break;
            }
            this.transitionPending = false;
            this.actionPending = false;
        }
    }

    /**
     * Play-screen counterpart of runPendingActions, driven by the stage. Keys pressed during
     * loading are dropped first, and stages without loading work clear the flags straight away,
     * even before paint has set actionPending.
     */
    private void processTransition() {
        clearKeys();
        // While a message is up at stages 8, 2 or 6, the hole's strokes are recorded (except in
        // quick play) and the character images reloaded.
        if ((this.canvas.messageShown == true) && ((this.stage == 8) || (this.stage == 2) || (this.stage == 6))) {
            if (this.actionPending) {
                if (!quickPlay) {
                    recordStroke();
                }
                canvas.loadCharacterImages();
                this.transitionPending = false;
                this.actionPending = false;
                return;
            }
        } else if (this.stage == 91) {
            // Builds the hole: reset zoom, strokes and range, size the viewport, load the course,
            // centre on the ball and load the overlay. setStage(2) raises a fresh transition, so
            // the aiming stage's own load follows on the next paint and update.
            if (this.actionPending) {
                GameScreen.runGc();
                canvas.zoomOut();
                this.strokes = 0;
                this.range = 140;
                try {
                    canvas.setViewport(screenWidth, screenHeight);
                } catch (Exception e) {
                }
                try {
                    canvas.loadCourse(this.world, this.hole);
                } catch (Exception e) {
                }
                canvas.setCamera(canvas.ballX, canvas.ballY);
                System.gc();
                canvas.loadOverlay();
                setStage(2);
                return;
            }

        } else {
            if (this.stage == 3) {
                if (!this.actionPending) {
                    return;
                }
                // Entering the swing stage stores the ball position and loads the sprites
                // paintSwing draws.
                this.lastBallX = canvas.ballX;
                this.lastBallY = canvas.ballY;
                GameScreen.runGc();
                canvas.loadPerformSprites();
            } else if ((this.stage == 2) || (this.stage == 6)) {
                if (!this.actionPending) {
                    return;
                }
                canvas.loadOverlay();
            } else if ((this.stage == 17) || (this.stage == 18)) {
                if (!this.actionPending) {
                    return;
                }
                canvas.loadMenuSprites();
            }
            // Reached for any stage not handled above, so unknown or asset-free stages end the
            // transition at once.
            this.transitionPending = false;
            this.actionPending = false;
        }
    }
    

    /**
     * Per-tick logic: finish a pending transition, then do screen work. Screens 2, 12 and 15 wait
     * for paintedOnce so their placeholder frame is drawn before the load.
     */
    public final void update() {
        if (this.transitionPending) {
            if (this.screen == 13) {
                processTransition();
            } else {
                runPendingActions();
            }
        }
        switch (this.screen) {
            case 2:
                if (this.paintedOnce) {
                    loadIntroImages();
                    setScreen(0);
                }
                break;
            case 12:
                if (this.paintedOnce) {
                    // After an options language change: reload texts, persist the options, return
                    // to the options screen.
                    canvas.loadTexts();
                    canvas.saveOptions();
                    setScreen(6);
                }
                break;
            case 15:
                if (this.paintedOnce) {
                    startPlay();
                }
                break;
            case 17:
            case 5:
            case 8:
            case 13:
                // No break follows, so these screens also get the scroll and tile animation shared
                // with screens 1 and 7.
                updateInput();
            case 1:
            case 7:
                this.scrollY += 2;
                if (canvas != null) {
                    canvas.advanceTiles();
                }
                break;

            case 0:
                updateIntro();
        }
    }

    /**
     * Integer absolute value used for the cup proximity tests.
     */
    public static int abs(int v) {
        if (v < 0) {
            return -v;
        }
        return v;
    }

    
    /**
     * Draws the current intro image centred on white.
     */
    private void paintIntroFrame(Graphics g) {
        fillScreen(0xffffff, g);
        g.drawImage(this.frames[this.frameIndex], this.centerX - (this.frames[this.frameIndex].getWidth() >> 1), this.centerY - (this.frames[this.frameIndex].getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Pause menu with two centred labels; the overlay marker frame 4 is drawn just left of
     * whichever label menuChoice selects.
     */
    private void paintGameMenu(Graphics g) {
        paintBackground(g, 4);
        canvas.drawMessage(g, canvas.texts[47], -canvas.font.getHeight() - 5);
        canvas.drawMessage(g, canvas.texts[7], canvas.font.getHeight() + 5);

        // Left edge and vertical centre of the first label, switched to the second label below
        // when menuChoice is 1.
        int x1 = (screenWidth >> 1) - (canvas.font.stringWidth(canvas.texts[47]) >> 1);
        int y1 = (screenHeight >> 1) - canvas.font.getHeight() - 5;
        if (this.menuChoice != 0) {
            x1 = (screenWidth >> 1) - (canvas.font.stringWidth(canvas.texts[7]) >> 1);
            y1 = (screenHeight >> 1) + canvas.font.getHeight() + 5;
        }
        canvas.overlaySprite.drawFrame(g, x1 - canvas.overlaySprite.frameWidth(4), y1 - (canvas.overlaySprite.frameHeight(4) >> 1), 4);
        paintOkPrompt(g);
    }

    private void paintOkPrompt(Graphics g) {
        canvas.drawOutlinedText(g, "OK", 5, screenHeight - canvas.font.getHeight());
    }

    /**
     * Loading screen: a flat fill plus texts[16] once texts are loaded, because the first
     * transitions run before any texts exist.
     */
    private void paintLoading(Graphics g) {
        fillScreen(0xd280ed, g);
        if ((canvas.texts != null) && (canvas.texts[16] != null)) {
            canvas.drawMessage(g, canvas.texts[16], 0);
        }
    }

    /**
     * Text indices of the eight main menu entries, in the order handleSelect numbers them.
     */
    private void paintMenu(Graphics g) {
        int[] menu1 = {20, 23, 21, 22, 5, 8, 6, 7};

        paintMenuItems(g, menu1);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Paint Stuff">
    public final void paintBackground(Graphics g, int index) {
        if (this.backgroundSprite == null) {
            try {
                this.backgroundSprite = GameScreen.readSprite(getClass().getResourceAsStream("/bg.spr"), 0);
            } catch (Exception e) {
            }
        }
        if (index == -99) {
            if (this.background == null) {
                fillScreen(0xd280ed, g);
            }
        } else if (index == 3) {
            if (this.menuImage == null) {
                try {
                    this.menuImage = Image.createImage("/leilani_menu.png");
                } catch (Exception e) {
                }
            }
            fillScreen(0xffffff, g);
            g.drawImage(this.menuImage, (screenWidth >> 1) - (this.menuImage.getWidth() >> 1), screenHeight - this.menuImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        } else if (index == 4) {
            if (this.cachedImage == null) {
                this.cachedImage = Image.createImage(32, 32);
                Graphics igr = this.cachedImage.getGraphics();
                this.backgroundSprite.drawFrame(igr, 0, 0, 2);

                canvas.setTiledBackground(this.cachedImage, this.canvas.getWidth(), this.canvas.getHeight(), 1, -1, 0);
            }
            canvas.drawTiledBackground(g);
        } else if (index == 1) {
            if (this.cachedImage == null) {
                // Composes a 64 by 64 checkerboard of background frames 3 and 6 so one tile
                // repeats evenly.
                this.cachedImage = Image.createImage(64, 64);
                Graphics igr = this.cachedImage.getGraphics();
                this.backgroundSprite.drawFrame(igr, 0, 0, 3);
                this.backgroundSprite.drawFrame(igr, 32, 0, 6);
                this.backgroundSprite.drawFrame(igr, 0, 32, 6);
                this.backgroundSprite.drawFrame(igr, 32, 32, 3);
                canvas.setTiledBackground(this.cachedImage, this.canvas.getWidth(), this.canvas.getHeight(), 1, -1, 0);
            }
            canvas.drawTiledBackground(g);
        } else if (index == -1) {
            if (this.cachedImage == null) {
                this.cachedImage = Image.createImage(64, 64);
                Graphics igr = this.cachedImage.getGraphics();
                this.backgroundSprite.drawFrame(igr, 0, 0, 3);
                this.backgroundSprite.drawFrame(igr, 32, 0, 6);
                this.backgroundSprite.drawFrame(igr, 0, 32, 6);
                this.backgroundSprite.drawFrame(igr, 32, 32, 3);
                canvas.setTiledBackground(this.cachedImage, this.canvas.getWidth(), this.canvas.getHeight(), 3, -3, 0);
            }
            canvas.drawTiledBackground(g);
        } else if (index == 0) {
            if (this.cachedImage == null) {
                this.cachedImage = Image.createImage(64, 64);
                Graphics igr = this.cachedImage.getGraphics();
                this.backgroundSprite.drawFrame(igr, 0, 0, 3);
                this.backgroundSprite.drawFrame(igr, 32, 0, 6);
                this.backgroundSprite.drawFrame(igr, 0, 32, 6);
                this.backgroundSprite.drawFrame(igr, 32, 32, 3);
                canvas.setTiledBackground(this.cachedImage, this.canvas.getWidth(), this.canvas.getHeight(), 3, -3, 0);
            }
            canvas.drawTiledBackground(g);
        } else if (index == 2) {
            if (this.cachedImage == null) {
                this.cachedImage = Image.createImage(32, 32);
                Graphics igr = this.cachedImage.getGraphics();
                this.backgroundSprite.drawFrame(igr, 0, 0, 7);
                canvas.setTiledBackground(this.cachedImage, this.canvas.getWidth(), this.canvas.getHeight(), 1, -1, 0);
            }
            canvas.drawTiledBackground(g);
        }
    }

    /**
     * Draws the menu frame over a background: border columns of menu frame 3 at both sides, a top
     * row of frame 4, an optional title band and centred title, arrow frames 0 and 1 level with
     * the title, and soft-key boxes with labels. Callers that have their own content pass yOffset
     * screenHeight*2, which pushes the band and arrows below the screen.
     */
    private void drawPanel(Graphics g, String title, String left, String right, int yOffset, int bgId) {
        paintBackground(g, bgId);
        for (int i = 0; i < screenHeight; i += canvas.menuSprite.frameHeight(3)) {
            canvas.menuSprite.drawFrame(g, 4, i, 3);
            canvas.menuSprite.drawFrame(g, screenWidth - canvas.menuSprite.frameWidth(3) - 4, i, 3);
        }
        for (int i = 0; i < screenWidth; i += canvas.menuSprite.frameWidth(2)) {
            if (title != null) {
                // The title band sits 16 pixels above the vertical centre plus yOffset, behind the
                // title text drawn 6 pixels above centre.
                canvas.menuSprite.drawFrame(g, i, (screenHeight >> 1) - 6 - 10 + yOffset, 2);
            }
            canvas.menuSprite.drawFrame(g, i, 4, 4);
        }
        if (title != null) {
            drawCentered(g, title, (screenHeight >> 1) - 6 + yOffset);
        }
        canvas.menuSprite.drawFrame(g, 3, (screenHeight >> 1) - (canvas.menuSprite.frameHeight(0) >> 1) + 5 + yOffset, 0);
        canvas.menuSprite.drawFrame(g, screenWidth - 3 - canvas.menuSprite.frameWidth(1), (screenHeight >> 1) - (canvas.menuSprite.frameHeight(1) >> 1) + 5 + yOffset, 1);
        if (left != null) {

            canvas.menuSprite.drawFrame(g, 0, screenHeight - 3 - canvas.menuSprite.frameHeight(5), 5);
            drawTextCentered(g, left, canvas.menuSprite.frameWidth(5) >> 1, screenHeight - 1 - (canvas.menuSprite.frameHeight(5) >> 1) - 6);
        }
        if (right != null) {
            canvas.menuSprite.drawFrame(g, screenWidth - canvas.menuSprite.frameWidth(5) - 0, screenHeight - 3 - canvas.menuSprite.frameHeight(5), 5);
            drawTextCentered(g, right, screenWidth - canvas.menuSprite.frameWidth(5) / 2, screenHeight - 1 - (canvas.menuSprite.frameHeight(5) >> 1) - 6);
        }
        // The middle separator frame 6 is only drawn when both soft keys have labels.
        if ((left != null) && (right != null)) {
            canvas.menuSprite.drawFrame(g, (screenWidth >> 1) - canvas.menuSprite.frameWidth(6) / 2, screenHeight - 3 - canvas.menuSprite.frameHeight(6), 6);
        }
    }

    /**
     * Shows the selected entry's text as the panel title, so one option is visible at a time and
     * the arrows show that more can be reached.
     */
    private void paintMenuItems(Graphics g, int[] values) {
        if (values == null) {
            return;
        }
        if (screen == 5) {
            // On the main menu, continue shows no select label when no save exists or after the
            // save was overridden, matching handleSelect, which then does nothing.
            if ((this.selected == 1 && !this.savedGameFound) || (this.selected == 1 && recordsSaved)) {
                drawPanel(g, canvas.texts[values[this.selected]], null, canvas.texts[7], 0, 3);
            } else {
                drawPanel(g, canvas.texts[values[this.selected]], canvas.texts[17], canvas.texts[7], 0, 3);
            }
        } else if (screen != 6) {
            drawPanel(g, canvas.texts[values[this.selected]], canvas.texts[17], canvas.texts[18], 0, 3);
        } else {
            // The options screen puts texts[60] in the left box instead of the usual texts[17].
            drawPanel(g, canvas.texts[values[this.selected]], canvas.texts[60], canvas.texts[18],0, 3);
        }
    }

    /**
     * Two option entries: music, labelled texts[9] or texts[11] by the current setting, and the
     * language, whose entry is the text at index canvas.language.
     */
    private void paintOptions(Graphics g) {
        int[] values = {9, canvas.language};
        if (!canvas.musicEnabled) {
            values[0] = 11;
        }
        paintMenuItems(g, values);
    }

    private void paintCredits(Graphics g) {
        // Entry 1 of the shared credits array is overwritten with the version string on each
        // paint.
        this.credits[1] = ("ver. " + this.canvas.midlet.appVersion);
        drawPanel(g, null, null, this.canvas.texts[18], this.screenHeight * 2, -1);

        for (int i = 0; i < this.credits.length; i++) {
            // Row i sits at y = i*12 - scrollY + screenHeight, so the roll moves 2 pixels up per
            // update; a row is drawn only between 20 pixels from the top and the bottom panel.
            if ((i * 12 - this.scrollY + this.screenHeight - 2 > 20) && (i * 12 - this.scrollY + this.screenHeight - 2 < this.screenHeight - 12 - this.canvas.menuSprite.frameHeight(4) - 14)) {
                if (this.credits[i].charAt(0) == '^') {
                    g.setColor(0xffdd00);
                    // Lines starting with '^' are headings: the marker is stripped and a gold
                    // underline is drawn 9 pixels below the text top.
                    g.drawLine((this.screenWidth >> 1) - (textWidth(this.credits[i].substring(1)) >> 1), i * 12 - this.scrollY + this.screenHeight + 12 - 3, (this.screenWidth >> 1) + (textWidth(this.credits[i].substring(1)) >> 1), i * 12 - this.scrollY + this.screenHeight + 12 - 3);
                    drawCentered(g, this.credits[i].substring(1), i * 12 - this.scrollY + this.screenHeight);
                } else {
                    drawCentered(g, this.credits[i], i * 12 - this.scrollY + this.screenHeight);
                }
            }
        }

        // Once the last row has passed above the top, scrollY goes back to 10 and the roll
        // restarts from the bottom.
        if (this.credits.length * 12 - this.scrollY + this.screenHeight < 0) {
            this.scrollY = 10;
        }
    }

    /**
     * Turns a text into lines that fit the page. Spaces split words, '$' becomes its own token
     * that forces a break followed by a blank line, '%' turns into a space, runs of blank lines
     * collapse to one and lines are trimmed. For "A B$C" the tokens are "A", "B", "$", "C" and the
     * lines come out as "A B", "" and "C".
     */
    private void wrapPageText(String text) {
        Vector words = new Vector();

        StringBuffer chunk = new StringBuffer();
        //this loop adds the words into an array
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) != ' ') {
                if (text.charAt(index) != '$') {
                    chunk.append(text.charAt(index));
                } else {
                    words.addElement(chunk.toString());
                    chunk.delete(0, chunk.length());
                    words.addElement("$");
                }
            } else {
                words.addElement(chunk.toString());
                chunk.delete(0, chunk.length());
            }
        }

        words.addElement(chunk.toString().replace('%', ' '));
        //adds the words together with spaces to lines
        Vector lines = new Vector();
        StringBuffer current = new StringBuffer("");
        for (int index = 0; index < words.size(); index++) {
            // The fit test measures the current line plus the next word without its trailing
            // space, keeping 36 pixels of margin.
            if (textWidth(new StringBuffer().append(current.toString()).append(words.elementAt(index)).toString()) < screenWidth - 36) {
                if (!words.elementAt(index).equals("$")) {
                    current.append(new StringBuffer().append((String) words.elementAt(index)).append(" ").toString());
                } else {
                    lines.addElement(current.toString());
                    current.delete(0, current.length());
                    lines.addElement("");
                }
            } else {
                // A word that does not fit closes the line and starts the next one; a '$' there
                // also closes the line and adds the blank line.
                lines.addElement(current.toString());
                current.delete(0, current.length());
                if (!words.elementAt(index).equals("$")) {
                    current.append(new StringBuffer().append((String) words.elementAt(index)).append(" ").toString());
                } else {
                    lines.addElement(current.toString());
                    current.delete(0, current.length());
                    lines.addElement("");
                }
            }

        }
        lines.addElement(current.toString().replace('%', ' '));

        //this loop removes duplicate blank lines
        Vector uniqueLines = new Vector();
        boolean lastBlank = false;
        for (int index = 0; index < lines.size(); index++) {
            if (((String) lines.elementAt(index)).trim().length() > 0) {
                uniqueLines.addElement(lines.elementAt(index));
                lastBlank = false;
            } else if (!lastBlank) {
                uniqueLines.addElement("");
                lastBlank = true;
            }
        }

        //stores the trimmed lines for the page screen
        this.pageLines = new String[uniqueLines.size()];
        for (int index = 0; index < this.pageLines.length; index++) {
            this.pageLines[index] = ((String) uniqueLines.elementAt(index)).replace('%', ' ').trim();
        }
    }

    /**
     * Instructions page: texts[57] is wrapped on first use, then lines from pageTop are drawn 12
     * pixels apart from y 10, stopping above the bottom panel.
     */
    private void paintPage(Graphics g) {
        if (this.pageLines == null) {
            wrapPageText(this.canvas.texts[57]);
        }
        drawPanel(g, null, null, this.canvas.texts[18], this.screenHeight * 2, -99);

        for (int i = this.pageTop; i < this.pageLines.length; i++) {
            if (((i - this.pageTop) * 12 + 10 >= 10) && ((i - this.pageTop) * 12 + 10 < this.screenHeight - 24 - this.canvas.menuSprite.frameHeight(4))) {
                drawCentered(g, this.pageLines[i], (i - this.pageTop) * 12 + 10);
            }
        }
    }

    /**
     * Yes/no question with texts[14] at the bottom left and texts[15] right-aligned, both 3 pixels
     * from the edges; used for the exit and overwrite-save screens.
     */
    private void paintQuestion(Graphics g, String title, String subtitle) {
        fillScreen(0xd280ed, g);

        canvas.drawMessage(g, title, 0);
        canvas.drawMessage(g, subtitle, canvas.font.getHeight());

        canvas.drawOutlinedText(g, canvas.texts[14], 3, this.screenHeight - canvas.font.getHeight());
        canvas.drawOutlinedText(g, canvas.texts[15], this.screenWidth - 3 - canvas.font.stringWidth(canvas.texts[15]), this.screenHeight - canvas.font.getHeight());
    }

    /**
     * Language list: the first five texts are drawn 12 pixels apart from y 20, with a filled bar
     * behind the one at selected.
     */
    private void paintLanguages(Graphics g) {
        fillScreen(0xd280ed, g);
        g.setColor(187);
        g.fillRect(centerX - 30, 19 + this.selected * 12, 2 + textWidth(canvas.texts[this.selected]), 14);

        for (int i = 0; i < 5; i++) {
            drawText(g, canvas.texts[i], centerX - 28, 20 + i * 12);
        }
        paintOkPrompt(g);
    }

    /**
     * Music question: icon frame 0 above centre, frame 1 below, and a red box behind the selected
     * one; selected 0 turns music on in handleSelect.
     */
    private void paintMusicQuestion(Graphics g) {
        fillScreen(0xd280ed, g);
        int center = screenHeight >> 1;

        g.setColor(0xCC0000);

        if (this.selected == 0) {
            g.setClip((screenWidth >> 1) - (this.soundSprite.frameWidth(0) >> 1) - 2, center - 12 - this.soundSprite.frameHeight(0), this.soundSprite.frameWidth(0) + 4, this.soundSprite.frameHeight(0) + 4);
            g.fillRect((screenWidth >> 1) - (this.soundSprite.frameWidth(0) >> 1) - 2, center - 12 - this.soundSprite.frameHeight(0), this.soundSprite.frameWidth(0) + 4, this.soundSprite.frameHeight(0) + 4);
        } else {
            g.setClip((screenWidth >> 1) - (this.soundSprite.frameWidth(1) >> 1) - 2, center + 8, this.soundSprite.frameWidth(1) + 4, this.soundSprite.frameHeight(1) + 4);
            g.fillRect((screenWidth >> 1) - (this.soundSprite.frameWidth(1) >> 1) - 2, center + 8, this.soundSprite.frameWidth(1) + 4, this.soundSprite.frameHeight(1) + 4);
        }
        this.soundSprite.drawFrame(g, (screenWidth >> 1) - (this.soundSprite.frameWidth(0) >> 1), center - 10 - this.soundSprite.frameHeight(0), 0);
        this.soundSprite.drawFrame(g, (screenWidth >> 1) - (this.soundSprite.frameWidth(1) >> 1), center + 10, 1);
        paintOkPrompt(g);
    }

    /**
     * Picks the painter for the play stage; stages 4, 9 and 19 share the course view, and the
     * stage 91 paint also sets paintedOnce.
     */
    private void paintCurrentScreen(Graphics g) {
        switch (this.stage) {
            case 3:
                paintSwing(g);
                break;
            case 6:
                paintPutting(g);
                break;
            case 10:
                paintHoleIntro(g);
                break;
            case 4:
            case 19:
                paintGameView(g);
                break;
            case 5:
                paintHoleChoice(g);
                break;
            case 91:
                this.paintLoading(g);
                this.paintedOnce = true;
                break;
            case 2:
                paintAiming(g);
                break;
            case 0:
            case 1:
                paintPlayerSelect(g);
                break;
            case 17:
            case 18:
                paintChapter(g);
                break;
            case 16:
                paintGameOver(g);
                break;
            case 90:
                paintEnding(g);
                break;
            case 8:
                paintScoreCard(g);
                break;
            case 9:
                paintGameView(g);
        }
    }

    /**
     * Shown after the last hole of course 1, before name entry.
     */
    private void paintEnding(Graphics g) {
        paintBackground(g, 2);
        canvas.drawMessage(g, canvas.texts[41], -canvas.font.getHeight() - 5);
        canvas.drawMessage(g, canvas.texts[42], 0);
    }

    /**
     * Stage 0 shows the character picker, stage 1 the course picker. A locked character, or course
     * 1 while still locked for this player, shows texts[40] with no select label, matching
     * handleGameKey, which refuses those picks.
     */
    private void paintPlayerSelect(Graphics g) {
        int sel = 40;
        String lText = null;
        if (this.stage == 0) {
            if (this.player < this.unlockedCount) {
                sel = 48 + this.player;
                lText = canvas.texts[17];
            }
        } else if ((this.secondCourseLocked[this.player]) && (this.world != 0)) {
            if (this.world == 1) {
                sel = 40;
            }
        } else {
            sel = 50 + this.world;
            lText = canvas.texts[17];
        }

        String rText = canvas.texts[18];
        drawPanel(g, canvas.texts[sel], lText, rText, 30, 0);
        // Frame 7 is centred on the portrait: it is raised by half the difference between its
        // height and the face height above y 28.
        canvas.menuSprite.drawFrame(g, (screenWidth >> 1) - (canvas.menuSprite.frameWidth(7) >> 1), 28 - ((canvas.menuSprite.frameHeight(7) - canvas.facesSprite.frameHeight(this.player)) >> 1), 7);
        if (this.stage == 0) {
            canvas.facesSprite.drawFrame(g, (screenWidth >> 1) - (canvas.facesSprite.frameWidth(this.player) >> 1), 28, this.player);
        } else {
            canvas.cupsSprite.drawFrame(g, (screenWidth >> 1) - (canvas.cupsSprite.frameWidth(this.world) >> 1), 28, this.world);
        }
    }

    /**
     * Shows "texts[45] n" for n = hole + 1 when that hole has been reached, otherwise texts[40]
     * without a select label.
     */
    private void paintHoleChoice(Graphics g) {
        if (this.progress[this.world][this.player] >= this.hole) {
            drawPanel(g, new StringBuffer().append(canvas.texts[45]).append(" ").append(this.hole + 1).toString(), canvas.texts[17], canvas.texts[18], 30, 0);
        } else {
            drawPanel(g, canvas.texts[40], null, canvas.texts[18], 30, 0);
        }
    }

    /**
     * The intro of hole index 8 uses the chapter picture as background; other holes use tile
     * pattern 0. Both show the hole number and this hole's character from holePatterns.
     */
    private void paintHoleIntro(Graphics g) {
        if (this.hole == 8) {
            paintChapter(g);
            canvas.drawMessage(g, new StringBuffer().append(canvas.texts[43]).append(" ").append(this.hole + 1).toString(), -canvas.font.getHeight() - 5);
            canvas.drawMessage(g, new StringBuffer().append(canvas.texts[44]).append(" ").append(this.holePatterns[this.world].substring(this.hole, this.hole + 1)).toString(), 0);
            paintLoadingHint(g);
        } else {
            paintBackground(g, 0);
            canvas.drawMessage(g, new StringBuffer().append(canvas.texts[43]).append(" ").append(this.hole + 1).toString(), -canvas.font.getHeight() - 5);
            canvas.drawMessage(g, new StringBuffer().append(canvas.texts[44]).append(" ").append(this.holePatterns[this.world].substring(this.hole, this.hole + 1)).toString(), 0);
            paintLoadingHint(g);
        }
    }

    /**
     * Aiming view: after drawing the course and trajectory, the camera moves to the aim point once
     * it comes within the margins of an edge. The aim point's screen position is ball plus aimDx
     * or aimDy minus the scroll offset, so with a 60 pixel margin on a 240 wide screen an aim
     * point at x 190 makes the camera move.
     */
    private void paintAiming(Graphics g) {
        canvas.drawCourse(g);
        canvas.drawTrajectory(g, this.power, this.angle, this.range);
        if ((canvas.aimDx + canvas.ballX - canvas.scrollOffsetX < this.marginX) || (canvas.aimDx + canvas.ballX - canvas.scrollOffsetX > this.screenWidth - this.marginX) || (canvas.ballY + canvas.aimDy - canvas.scrollOffsetY < this.marginY) || (canvas.ballY + canvas.aimDy - canvas.scrollOffsetY > this.screenHeight - this.marginY)) {
            canvas.moveCamera(canvas.aimDx + canvas.ballX, canvas.ballY + canvas.aimDy);
        }
    }

    /**
     * Putting uses a fixed 5 pixel margin instead of a quarter screen.
     */
    private void paintPutting(Graphics g) {
        canvas.drawCourse(g);
        canvas.drawTrajectory(g, this.power, this.angle, this.range);

        if ((canvas.aimDx + canvas.ballX - canvas.scrollOffsetX < 5) || (canvas.aimDx + canvas.ballX - canvas.scrollOffsetX > this.screenWidth - 5) || (canvas.ballY + canvas.aimDy - canvas.scrollOffsetY < 5) || (canvas.ballY + canvas.aimDy - canvas.scrollOffsetY > this.screenHeight - 5)) {
            canvas.moveCamera(canvas.aimDx + canvas.ballX, canvas.ballY + canvas.aimDy);
        }
    }

    /**
     * Swing stage screen: the golfer frame for the current swingTicks, the arc power meter, the
     * lie icon, the power dot and the optional ticker. It also sets liePenalty, which the launch
     * in updateInput applies.
     */
    private void paintSwing(Graphics g) {
        paintBackground(g, 0);
        int x = (screenWidth >> 1) - (canvas.shotSprites[this.player].frameWidth(1) >> 1);
        int y = (screenHeight >> 1) - (canvas.shotSprites[this.player].frameHeight(1) >> 1);
        if (this.swingTicks == 0) {
            canvas.shotSprites[this.player].drawFrame(g, x, y, 1);
        } else if (this.swingTicks == 1) {
            canvas.shotSprites[this.player].drawFrame(g, x - 24, y + 36, 0);
        } else if (this.swingTicks == 2) {
            canvas.shotSprites[this.player].drawFrame(g, x + 5, y + 38, 5);
            canvas.shotSprites[this.player].drawFrame(g, x, y + 36, 2);
            canvas.shotSprites[this.player].drawFrame(g, x + 14, y + 50, 3);
        } else if (this.swingTicks == 3) {
            canvas.shotSprites[this.player].drawFrame(g, x + 71, y + 40, 6);
            canvas.shotSprites[this.player].drawFrame(g, x, y + 36, 2);
            canvas.shotSprites[this.player].drawFrame(g, x + 22, y + 52, 4);
        } else {
            canvas.shotSprites[this.player].drawFrame(g, x, y + 36, 2);

        }
        int xPos = x - (canvas.shotSprites[this.player].frameWidth(1) >> 1);
        int yPos = y + 10;

        canvas.performSprite.drawFrame(g, xPos, yPos, 0);
        canvas.performSprite.drawFrame(g, xPos + 28, yPos + 95, 1);
        // For meter 80 and meterFill 0, segments 1 to 16 are lit; segment meter/5 is drawn even
        // when unlit, so in phase 2 it marks the frozen meter while the lit run shrinks as
        // meterFill grows.
        int width = (this.meter - this.meterFill) / 5;
        for (int i = 0; i < 20; i++) {
            if ((i + 1 <= width) || (i + 1 == this.meter / 5)) {
                canvas.performSprite.drawFrame(g, xPos + this.arcXOffsets[(19 - i)], yPos + this.arcYOffsets[(19 - i)], 6 + (19 - i));
            }
        }

        canvas.performSprite.drawFrame(g, xPos + 28 + canvas.performSprite.frameWidth(1) + 5, yPos + canvas.performSprite.frameHeight(0) + 5, 2);
        // The tile index under the ball picks the lie: 0 to 14 costs 25 percent of range, 44 to 52
        // costs 20, 26 to 34 costs 30 with icon 5, and other tiles cost nothing with icon 3. With
        // a range of 140 and a 25 percent penalty the launch uses 140 - 35 = 105.
        int lie = canvas.tileAt(canvas.ballX, canvas.ballY);
        int lieType = 3;
        if ((lie >= 0) && (lie <= 14)) {
            lieType = 4;
            this.liePenalty = 25;
        } else if ((lie >= 44) && (lie <= 52)) {
            lieType = 4;
            this.liePenalty = 20;
        } else if ((lie >= 26) && (lie <= 34)) {
            lieType = 5;
            this.liePenalty = 30;
        } else {
            this.liePenalty = 0;
        }
        canvas.performSprite.drawFrame(g, xPos + 28 + canvas.performSprite.frameWidth(1) + 5 + 10, yPos + canvas.performSprite.frameHeight(0) + 5 + canvas.performSprite.frameHeight(2) - 6 - canvas.performSprite.frameHeight(lieType), lieType);

        // Sprite drawing may narrow the clip, so it is reset before the vector shapes.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0xCC0000);

        // Powers 55, 60, 65 and 70 put the dot 0, 3, 6 and 8 pixels below the centre of frame 2;
        // key handling keeps power on those four values.
        if (this.power == 55) {
            g.fillArc(xPos + 28 + canvas.performSprite.frameWidth(1) + 5 + (canvas.performSprite.frameWidth(2) >> 1) - 3, yPos + canvas.performSprite.frameHeight(0) + 5 + (canvas.performSprite.frameHeight(2) >> 1) - 3, 6, 6, 0, 360);
            g.setColor(this.PANEL_GOLD);
            g.drawArc(xPos + 28 + canvas.performSprite.frameWidth(1) + 5 + (canvas.performSprite.frameWidth(2) >> 1) - 3, yPos + canvas.performSprite.frameHeight(0) + 5 + (canvas.performSprite.frameHeight(2) >> 1) - 3, 6, 6, 0, 360);
        } else if (this.power == 60) {
            g.fillArc(xPos + 28 + canvas.performSprite.frameWidth(1) + 5 + (canvas.performSprite.frameWidth(2) >> 1) - 3, yPos + canvas.performSprite.frameHeight(0) + 5 + (canvas.performSprite.frameHeight(2) >> 1) - 3 + 3, 6, 6, 0, 360);
            g.setColor(this.PANEL_GOLD);
            g.drawArc(xPos + 28 + canvas.performSprite.frameWidth(1) + 5 + (canvas.performSprite.frameWidth(2) >> 1) - 3, yPos + canvas.performSprite.frameHeight(0) + 5 + (canvas.performSprite.frameHeight(2) >> 1) - 3 + 3, 6, 6, 0, 360);
        } else if (this.power == 65) {
            g.fillArc(xPos + 28 + canvas.performSprite.frameWidth(1) + 5 + (canvas.performSprite.frameWidth(2) >> 1) - 3, yPos + canvas.performSprite.frameHeight(0) + 5 + (canvas.performSprite.frameHeight(2) >> 1) - 3 + 6, 6, 6, 0, 360);
            g.setColor(this.PANEL_GOLD);
            g.drawArc(xPos + 28 + canvas.performSprite.frameWidth(1) + 5 + (canvas.performSprite.frameWidth(2) >> 1) - 3, yPos + canvas.performSprite.frameHeight(0) + 5 + (canvas.performSprite.frameHeight(2) >> 1) - 3 + 6, 6, 6, 0, 360);
        } else if (this.power == 70) {
            g.fillArc(xPos + 28 + canvas.performSprite.frameWidth(1) + 5 + (canvas.performSprite.frameWidth(2) >> 1) - 3, yPos + canvas.performSprite.frameHeight(0) + 5 + (canvas.performSprite.frameHeight(2) >> 1) - 3 + 8, 6, 6, 0, 360);
            g.setColor(this.PANEL_GOLD);
            g.drawArc(xPos + 28 + canvas.performSprite.frameWidth(1) + 5 + (canvas.performSprite.frameWidth(2) >> 1) - 3, yPos + canvas.performSprite.frameHeight(0) + 5 + (canvas.performSprite.frameHeight(2) >> 1) - 3 + 8, 6, 6, 0, 360);
        }

        //BEGIN: Scrolling message ticker
        if (this.messageX != -999999) {
            if (this.message == null) {
                int mStart = canvas.texts[57].indexOf("%");
                int mEnd = canvas.texts[57].indexOf("%", mStart + 1);
                this.message = canvas.texts[57].substring(mStart + 1, mEnd).replace('$', ' ');
            }
            if (this.messageX < -canvas.font.stringWidth(this.message) - 30) {
                this.messageX = this.screenWidth;
            } else {
                this.messageX -= 6;
            }

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(PANEL_GOLD);
            g.fillRect(0, (this.screenHeight >> 1) - 6, this.screenWidth, canvas.font.getHeight() + 8);
            g.setColor(0);
            g.drawRect(-1, (this.screenHeight >> 1) - 6, this.screenWidth + 1, canvas.font.getHeight() + 7);
            canvas.drawOutlinedText(g, this.message, this.messageX, this.screenHeight >> 1);
        }
        //END: Scrolling message ticker
    }

    /**
     * Course view during ball flight, out of bounds and free look. Free look centres on viewX and
     * viewY, otherwise the camera follows the ball's centre.
     */
    private void paintGameView(Graphics g) {
        if (this.stage == 19) {
            canvas.moveCamera(this.viewX, this.viewY);
        } else {
            canvas.moveCamera(canvas.ballX - (canvas.ballSize >> 1), canvas.ballY - (canvas.ballSize >> 1));
        }
        canvas.drawCourse(g);
        // While the ball rolls within 26 pixels of the cup on both axes, a 32 by 32 inset at
        // screen centre is built from four clipped copies of the tile image, a black cup disc and
        // a gold frame.
        if ((canvas.rolling) && (abs(canvas.ballX - canvas.cupX) < 26) && (abs(canvas.ballY - canvas.cupY) < 26)) {
            int sx = (screenWidth >> 1) - 16;
            int sy = (screenHeight >> 1) - 16;
            g.setClip(sx, sy, 16, 16);
            g.drawImage(canvas.tilesImage, sx, sy - 240, Graphics.LEFT | Graphics.TOP);
            g.setClip(sx + 16, sy, 16, 16);
            g.drawImage(canvas.tilesImage, sx + 16, sy - 240, Graphics.LEFT | Graphics.TOP);
            g.setClip(sx, sy + 16, 16, 16);
            g.drawImage(canvas.tilesImage, sx, sy + 16 - 240, Graphics.LEFT | Graphics.TOP);
            g.setClip(sx + 16, sy + 16, 16, 16);
            g.drawImage(canvas.tilesImage, sx + 16, sy + 16 - 240, Graphics.LEFT | Graphics.TOP);
            g.setClip(sx, sy, 33, 33);
            g.setColor(0);
            g.fillArc((screenWidth >> 1) - 8, (screenHeight >> 1) - 8, 16, 16, 0, 360);

            // The ball is drawn in the inset only on tile 25, at twice its offset within its 16
            // pixel tile: ballX % 16 = 4 puts it 8 pixels in, minus its radius of 5.
            if (canvas.tileAt(canvas.ballX, canvas.ballY) == 25) {
                g.setColor(0xFFFFFF);
                g.fillArc(sx + ((canvas.ballX % 16) << 1) - 5, sy + ((canvas.ballY % 16) << 1) - 5, 10, 10, 0, 360);
            }
            g.setColor(PANEL_GOLD);
            g.drawRect((screenWidth >> 1) - 16, (screenHeight >> 1) - 16, 32, 32);
        }
    }

    /**
     * Records screen: each course's heading, then holder name and best total as "name:total".
     */
    private void paintRecords(Graphics g) {
        drawPanel(g, null, null, this.canvas.texts[18], this.screenHeight * 2, 2);
        canvas.drawMessage(g, this.canvas.texts[50], -canvas.font.getHeight());
        canvas.drawMessage(g, new StringBuffer().append(String.valueOf(this.course1RecordName)).append(":").append(this.records[0]).toString(), 0);
        canvas.drawMessage(g, this.canvas.texts[51], canvas.font.getHeight() * 1);
        canvas.drawMessage(g, new StringBuffer().append(String.valueOf(this.course2RecordName)).append(":").append(this.records[1]).toString(), canvas.font.getHeight() * 2);
    }

    private void paintScoreCard(Graphics g) {
        paintBackground(g, 2);
        paintScoreCardTable(g);
        paintOkPrompt(g);
    }

    /**
     * Table rows are rebuilt only after recordStroke sets scoreChanged; each row is one string
     * with 'a' between cells, the format passed to canvas.addRow.
     */
    private void paintScoreCardTable(Graphics g) {
        if ((this.canvas == null) || (this.scoreChanged)) {
            this.scoreChanged = false;
            canvas.initTable(19, 6, this.screenWidth, 67);
            canvas.addRow("Holesa1a2a3a4a5a6a7a8a9a10a11a12a13a14a15a16a17a18a", true, false);
            if (this.world == 0) {
                canvas.addRow("PARa4a4a3a3a3a4a4a4a3a3a4a4a4a3a3a3a5a4a", true, false);
            } else {
                canvas.addRow("PARa3a3a4a4a4a3a4a3a4a4a4a4a4a3a3a4a4a4a", true, false);
            }
            // The human's strokes go on the row matching the chosen character and the random rival
            // strokes on the other, so the card shows both golfers whichever one is played.
            String row = "MARISOLa";
            for (int i = 0; i < 18; i++) {
                if (this.player == 0) {
                    row = new StringBuffer().append(row).append(this.playerStrokes[i]).append("a").toString();
                } else {
                    row = new StringBuffer().append(row).append(this.rivalStrokes[i]).append("a").toString();
                }
            }
            canvas.addRow(row, true, false);
            row = "PAMELAa";
            for (int i = 0; i < 18; i++) {
                if (this.player == 1) {
                    row = new StringBuffer().append(row).append(this.playerStrokes[i]).append("a").toString();
                } else {
                    row = new StringBuffer().append(row).append(this.rivalStrokes[i]).append("a").toString();
                }
            }
            canvas.addRow(row, true, false);
        }
        // The table starts 33 pixels above the vertical centre with the course title just above
        // it.
        canvas.drawTable(g, 0, (this.screenHeight >> 1) - 33, this.player);

        canvas.drawMessage(g, this.canvas.texts[50 + this.world], -33 - canvas.font.getHeight() + 1);
    }

    /**
     * Chapter picture screen used for hole index 8's intro and for name entry. The picture loads
     * on the first call, which shows the loading screen, and afterwards it is drawn bottom-centred
     * on white.
     */
    private void paintChapter(Graphics g) {
        if (this.background == null) {
            try {
                this.background = Image.createImage(new StringBuffer().append("/").append(this.coverIndex).append(".png").toString());
            } catch (Exception e) {
            }
            paintLoading(g);
        } else {
            fillScreen(0xffffff, g);
            g.drawImage(this.background, (this.screenWidth >> 1) - (this.background.getWidth() >> 1), this.screenHeight - this.background.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        // Away from hole index 8 only the select label is drawn; the large yOffset keeps the title
        // band and arrows off screen.
        if (this.hole != 8) {
            drawPanel(g, null, this.canvas.texts[17], null, this.screenHeight * 2, -99);
        }
        // Name entry: the course heading (stage 17 is course 0), texts[22], then six name
        // characters each centred in a 'W'-wide cell.
        if (this.newHighScore) {
            canvas.drawMessage(g, this.canvas.texts[this.stage == 17 ? 50 : 51], -(canvas.font.getHeight() << 1) - 1);
            canvas.drawMessage(g, this.canvas.texts[22], -canvas.font.getHeight());

            // highlight around the name character under the cursor
            g.setColor(0xffdd00);
            // The highlight uses the same cell spacing as the characters: x = centre -
            // width("WWWWWW")/2 - 3 + cursor + cursor * width('W'), so each cell is one pixel
            // further apart than the glyph width.
            g.fillRect(-2 + (this.screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) + (-3 + this.cursor) + (canvas.font.charWidth('W') * this.cursor), (this.screenHeight >> 1) - 1, canvas.font.charWidth('W') + 2, canvas.font.getHeight() + 2);
            g.fillRect(-1 + (this.screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) + (-3 + this.cursor) + (canvas.font.charWidth('W') * this.cursor), (this.screenHeight >> 1) - 3, canvas.font.charWidth('W'), 1);
            g.fillRect((this.screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) + (-3 + this.cursor) + (canvas.font.charWidth('W') * this.cursor), (this.screenHeight >> 1) - 5, canvas.font.charWidth('W') - 2, 1);
            g.fillRect((this.screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) + (-3 + this.cursor) + (canvas.font.charWidth('W') * this.cursor), (this.screenHeight >> 1) + canvas.font.getHeight() + 4, canvas.font.charWidth('W') - 2, 1);
            g.fillRect(-1 + (this.screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) + (-3 + this.cursor) + (canvas.font.charWidth('W') * this.cursor), (this.screenHeight >> 1) + canvas.font.getHeight() + 2, canvas.font.charWidth('W'), 1);

            canvas.drawOutlinedText(g, String.valueOf(this.playerName[0]), (canvas.font.charWidth('W') >> 1) - (canvas.font.charWidth(this.playerName[0]) >> 1) + (screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) - 3, screenHeight >> 1);
            canvas.drawOutlinedText(g, String.valueOf(this.playerName[1]), (canvas.font.charWidth('W') >> 1) - (canvas.font.charWidth(this.playerName[1]) >> 1) + (screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) - 2 + (canvas.font.charWidth('W')), screenHeight >> 1);
            canvas.drawOutlinedText(g, String.valueOf(this.playerName[2]), (canvas.font.charWidth('W') >> 1) - (canvas.font.charWidth(this.playerName[2]) >> 1) + (screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) - 1 + (canvas.font.charWidth('W') << 1), screenHeight >> 1);
            canvas.drawOutlinedText(g, String.valueOf(this.playerName[3]), (canvas.font.charWidth('W') >> 1) - (canvas.font.charWidth(this.playerName[3]) >> 1) + (screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) + (canvas.font.charWidth('W') * 3), screenHeight >> 1);
            canvas.drawOutlinedText(g, String.valueOf(this.playerName[4]), (canvas.font.charWidth('W') >> 1) - (canvas.font.charWidth(this.playerName[4]) >> 1) + (screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) + 1 + (canvas.font.charWidth('W') << 2), screenHeight >> 1);
            canvas.drawOutlinedText(g, String.valueOf(this.playerName[5]), (canvas.font.charWidth('W') >> 1) - (canvas.font.charWidth(this.playerName[5]) >> 1) + (screenWidth >> 1) - (canvas.font.stringWidth("WWWWWW") >> 1) + 2 + (canvas.font.charWidth('W') * 5), screenHeight >> 1);
        }
    }

    private void paintGameOver(Graphics g) {
        paintBackground(g, 2);
        canvas.drawMessage(g, canvas.texts[50], -canvas.font.getHeight() - 5);
        canvas.drawMessage(g, canvas.texts[46], 0);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Updates and key handling">
    private void updateIntro() {
        // frameTimer grows by 90 per tick and is reset on the tick after it passes 1000. Starting
        // from 0 it reaches 1080 after 12 ticks, so frameIndex becomes 1 on tick 13 and the intro
        // ends.
        if (frameTimer > 1000) {
            frameTimer = 0;
            frameIndex++;
        } else {
            frameTimer += 90;
        }

        // Once past the first image, the first launch goes to language choice with five options
        // and later launches go to the cover.
        if (frames != null && frameIndex >= 1) {
            if (firstStart) {
                optionCount = 5;
                selected = 0;
                setScreen(10);
            } else {
                paintedOnce = false;
                setScreen(16);
            }
        }
    }

    /**
     * Runs each tick on screens 5, 8, 13 and 17 and applies held keys and timers according to
     * stage. In aiming and putting it turns and ranges the shot; in free look it pans; in stage 4
     * it settles a finished shot; and in the swing and putting stages it runs the meter.
     */
    private void updateInput() {
        if ((this.stage == 2) || (this.stage == 6)) {
            // Angles follow computeAngle's convention, x by cosine and y by minus sine, so
            // increasing the angle turns counter-clockwise on screen.
            if (this.keysDown[3]) {
                this.angle += this.turnStep;
                this.angle %= 360;
            } else if (this.keysDown[4]) {
                this.angle -= this.turnStep;
                if (this.angle < 0) {
                    this.angle = (360 + this.angle);
                }
            } else if (this.keysDown[1]) {
                this.range += 2;
                if (this.range > 140) {
                    this.range = 140;
                }
            } else if (this.keysDown[2]) {
                this.range -= 2;
                if (this.range < 60) {
                    this.range = 60;
                }
            }
            // Holding a turn key for 25 ticks turns 11 x 1 + 10 x 3 + 4 x 10 = 81 degrees.
            if ((this.keysDown[3]) || (this.keysDown[4])) {
                this.turnCount += 1;
                if (this.turnCount > 20) {
                    this.turnStep = 10;
                } else if (this.turnCount > 10) {
                    this.turnStep = 3;
                }
            } else {
                this.turnCount = 0;
                this.turnStep = 1;
            }
        }
        if (this.stage == 19) {
            if (this.keysDown[3]) {
                this.viewX -= 16;
                // The view centre is kept at least half a screen inside the map, whose size is
                // given in 16 pixel tiles.
                if (this.viewX < this.screenWidth >> 1) {
                    this.viewX = (this.screenWidth >> 1);
                }
            } else if (this.keysDown[4]) {
                this.viewX += 16;
                if (this.viewX > canvas.mapWidth * 16 - (this.screenWidth >> 1)) {
                    this.viewX = (canvas.mapWidth * 16 - (this.screenWidth >> 1));
                }
            } else if (this.keysDown[1]) {
                this.viewY -= 16;
                if (this.viewY < this.screenHeight >> 1) {
                    this.viewY = (this.screenHeight >> 1);
                }
            } else if (this.keysDown[2]) {
                this.viewY += 16;
                if (this.viewY > canvas.mapHeight * 16 - (this.screenHeight >> 1)) {
                    this.viewY = (canvas.mapHeight * 16 - (this.screenHeight >> 1));
                }
            }
        } else if (this.stage == 4) {
            // Nothing happens until the canvas reports the shot over; the landing then decides
            // between out of bounds, a zoom change on or off the green, holing out, or the next
            // aim.
            if (canvas.shotEnded) {
                this.lastBallX = canvas.ballX;
                this.lastBallY = canvas.ballY;

                if (canvas.outOfBounds) {
                    setStage(9);
                    // Set after setStage, so message 2 is shown later, when the ball has been
                    // returned and stage 9 moves to aiming.
                    this.pendingMessage = 2;
                } else {
                    // The first stop on the green zooms in and queues message 5; a ball that has
                    // left the green zooms back out. Both re-sync the ball and recentre the
                    // camera.
                    if ((!canvas.zoomed) && (canvas.isBallOnGreen())) {
                        this.pendingMessage = 5;
                        canvas.zoomIn();
                        canvas.syncBallPosition();
                        this.lastBallX = canvas.ballX;
                        this.lastBallY = canvas.ballY;
                        canvas.setCamera(canvas.ballX, canvas.ballY);
                    } else if (canvas.hasLeftGreen()) {
                        canvas.zoomOut();
                        canvas.syncBallPosition();
                        this.lastBallX = canvas.ballX;
                        this.lastBallY = canvas.ballY;
                        canvas.setCamera(canvas.ballX, canvas.ballY);
                    }
                    // Holed once within 5 pixels of the cup on both axes; a first-stroke hole in
                    // one always gives message 25 and 30 points.
                    if ((abs(canvas.ballX - canvas.cupX) < 5) && (abs(canvas.ballY - canvas.cupY) < 5)) {
                        if (this.strokes == 1) {
                            this.pendingMessage = 25;
                            this.score += 30;
                        } else {
                            // For example, with canvas.par 13 and 4 strokes subScore is 0 (message
                            // 22, no bonus); 3 strokes give 1 (message 23, +20); 5 strokes give -1
                            // (message 20, +2); values beyond the listed cases give 99.
                            int subScore = canvas.par - 9 - this.strokes;
                            switch (subScore) {
                                case 0:
                                    this.pendingMessage = 22;
                                    break;
                                case 1:
                                    this.pendingMessage = 23;
                                    this.score += 20;
                                    break;
                                case 2:
                                    this.pendingMessage = 24;
                                    this.score += 20;
                                    break;
                                case 3:
                                    this.pendingMessage = 21;
                                    this.score += 20;
                                    break;
                                case -1:
                                    this.pendingMessage = 20;
                                    this.score += 2;
                                    break;
                                case -2:
                                    this.pendingMessage = 97;
                                    break;
                                case -3:
                                    this.pendingMessage = 98;
                                    break;
                                default:
                                    this.pendingMessage = 99;
                            }
                        }
                        // Dropped so the score card builds its own tile pattern.
                        cachedImage = null;
                        setStage(8);
                    } else if (!canvas.zoomed) {

                        // Auto-aim for the next shot: range takes the first value from 140 down
                        // whose computed carry at this power falls short of the cup distance, or
                        // 60 if none does. A far cup therefore gets 140, and the angle then points
                        // at the cup.
                        int distance = approxDistance(canvas.cupX - canvas.ballX, canvas.cupY - canvas.ballY);
                        for (int i = 140; i > 60; i--) {
                            if (canvas.computeRange(i, this.power) < distance) {
                                this.range = i;
                                break;
                            }
                            this.range = 60;
                        }

                        this.angle = computeAngle(canvas.ballX, canvas.ballY, canvas.cupX, canvas.cupY);
                        setStage(2);
                    } else {
                        setStage(6);
                        this.angle = computeAngle(canvas.ballX, canvas.ballY, canvas.cupX, canvas.cupY);
                    }
                }
            }
        } else if (this.stage == 9) {
            // The ball is returned and recentred on each tick while the canvas still reports out
            // of bounds; once it clears, aiming resumes and setStage shows the queued message.
            if (!canvas.outOfBounds) {
                canvas.shotEnded = true;
                setStage(2);
            } else {
                canvas.returnBall();
                canvas.zoomOut();
                canvas.syncBallPosition();
                canvas.setCamera(canvas.ballX, canvas.ballY);
            }

        } else if (this.stage == 3) {
            // Phase 1 moves the meter by 5 every 50 ms and bounces it between 0 and 100.
            if (this.swingPhase == 1) {
                if (System.currentTimeMillis() - this.lastStep > 50L) {
                    this.lastStep = System.currentTimeMillis();
                    this.meter += this.meterStep;

                    // At 100, another +5 would give 105, so it is clamped to 100 and the step
                    // becomes -5.
                    if (this.meter > 100) {
                        this.meter = 100;
                        this.meterStep = (-this.meterStep);
                    } else if (this.meter < 0) {
                        this.meter = 0;
                        this.meterStep = (-this.meterStep);
                    }
                }
            } else if (this.swingPhase == 0) {
                this.meter = 0;
            } else if (this.swingPhase == 2) {
                // Phase 2: meterFill climbs 5 every 50 ms; if it reaches past meter before the
                // player presses, the swing is a miss with a random angle and message 10.
                if (System.currentTimeMillis() - this.lastStep > 50L) {
                    this.lastStep = System.currentTimeMillis();
                    this.meterFill += 5;
                    if (this.meterFill > this.meter) {
                        this.meterFill = this.meter;
                        this.swingPhase = 3;
                        this.angle = (Math.abs(this.random.nextInt() % 360));
                        this.pendingMessage = 10;
                    }
                }
            } else if (this.swingPhase == 3) {
                // Phase 3 plays the 10-tick swing animation, each tick at least 50 ms apart.
                if (this.swingTicks < 10) {
                    if (System.currentTimeMillis() - this.lastStep > 50L) {
                        this.lastStep = System.currentTimeMillis();
                        this.swingTicks += 1;
                    }
                } else {
                    // Animation done: reset swing state, count the stroke, enter ball flight,
                    // apply the lie penalty computed by the last paintSwing, and launch.
                    this.swingTicks = 0;
                    this.meterFill = 0;

                    this.strokes++;
                    setStage(4);
                    this.swingPhase = 0;
                    canvas.setCamera(canvas.ballX, canvas.ballY);
                    this.lastBallX = canvas.ballX;
                    this.lastBallY = canvas.ballY;
                    this.range -= this.range * this.liePenalty / 100;
                    canvas.launchBall(this.range, this.power, this.angle, this.meter);
                }
            }
        } else if (this.stage == 6) {

            if (this.swingPhase == 1) {
                if (System.currentTimeMillis() - this.lastStep > 50L) {
                    this.lastStep = System.currentTimeMillis();
                    this.meter += this.meterStep;
                    if (this.meter > 100) {
                        this.meter = 100;
                        this.meterStep = (-this.meterStep);
                    } else if (this.meter < 0) {
                        this.meter = 0;
                        this.meterStep = (-this.meterStep);
                    }
                }
            } else if (this.swingPhase == 0) {
                // Resting putt meter: the step is made positive so the next putt starts rising
                // from 0.
                if (this.meterStep < 0) {
                    this.meterStep = (-this.meterStep);
                }
                this.meter = 0;
            }
        }

        // The chapter picture is used only by the hole intro and name entry stages, so elsewhere
        // it is dropped to free memory.
        if ((this.stage != 10) && (this.stage != 17) && (this.stage != 18) && (this.background != null)) {
            this.background = null;
        }

        // Copies the held flags so keysPrevious holds this tick's state.
        for (int i = 0; i < 5; i++) {
            this.keysPrevious[i] = this.keysDown[i];
        }
    }

    /**
     * A key press during the intro jumps to the second image; another press leaves the intro the
     * same way updateIntro does.
     */
    private void advanceIntro() {
        if (this.frameIndex < 1) {
            this.frameIndex += 1;
        } else if (this.firstStart) {
            this.optionCount = 5;
            this.selected = 0;
            setScreen(10);
        } else {
            this.paintedOnce = false;
            setScreen(16);
        }
    }

    /**
     * Any direction toggles between the two items. Select either returns to play, where the
     * current stage reloads through processTransition, or reloads menu sprites, clears both score
     * cards and returns to the main menu at course 0, hole 0, stage 0.
     */
    private void handleGameMenuKey(int key, int gameAction) {
        if ((gameAction == 5) || (gameAction == 6)) {
            if (this.menuChoice == 0) {
                this.menuChoice = 1;
            } else {
                this.menuChoice = 0;
            }
        } else if ((gameAction == 2) || (gameAction == 1)) {
            if (this.menuChoice == 0) {
                this.menuChoice = 1;
            } else {
                this.menuChoice = 0;
            }
        } else if ((key == -6) || (gameAction == 8)) {
            if (this.menuChoice == 0) {
                setScreen(13);
            } else {
                canvas.loadMenuSprites();

                this.playerStrokes = new int[18];
                this.rivalStrokes = new int[18];
                this.world = 0;
                this.hole = 0;
                setScreen(5);
                setStage(0);
            }
        }
    }

    /**
     * Shared menu input: key -7 goes back, key -6 or fire selects, the instructions page scrolls
     * with actions 6 and 1, and other screens move selected with wraparound; for example with 8
     * options, moving on from 7 gives 0.
     */
    private void handleMenuNav(int key, int gameAction) {
        if (key == -7) {
            handleBack();
        } else if ((key == -6) || (gameAction == 8)) {
            handleSelect();
        } else if (this.screen == 8) {
            if (this.pageLines != null) {
                if (gameAction == 6) {
                    // The page scrolls down only while remaining lines times 22 exceed the screen
                    // height: with 30 lines on a 320 pixel screen it stops at pageTop 16, where 14
                    // lines remain.
                    if ((this.pageLines.length - this.pageTop) * 22 > this.screenHeight) {
                        this.pageTop += 1;
                    }
                } else if ((gameAction == 1) && (this.pageTop > 0)) {
                    this.pageTop -= 1;
                }
            }

        } else if ((gameAction == 5) || (gameAction == 6)) {
            if (this.selected < this.optionCount - 1) {
                this.selected += 1;
            } else {
                this.selected = 0;
            }
        } else if ((gameAction == 2) || (gameAction == 1)) {
            if (this.selected > 0) {
                this.selected -= 1;
            } else {
                this.selected = (this.optionCount - 1);
            }
        }
        // Runs after every key, so whenever selected is 1 the saved-game check is repeated and the
        // continue label stays current.
        if ((this.selected == 1) && (GameScreen.hasSavedGame())) {
            this.savedGameFound = true;
        } else if (this.selected == 1) {
            this.savedGameFound = false;
        }
    }

    /**
     * Starts the chosen hole: enters the play screen at the hole intro (stage 10) with music
     * stopped and the tile cache cleared. Stage 10 has no loading work, so processTransition ends
     * this transition at once.
     */
    private void selectHole(int w, int h) {
        this.world = w;
        this.hole = h;
        setScreen(13);

        stopMusic();
        this.cachedImage = null;
        System.gc();
        setStage(10);
    }

    private void handleGameKey(int key, int gameAction) {
        // While a canvas message is up, any key only dismisses it by resetting its tick count and
        // slide position.
        if (canvas.messageShown == true) {
            canvas.messageTicks = -1;
            canvas.slideX = 0;
            this.cachedImage = null;
            return;
        }
        switch (this.stage) {
            case 0:
                if ((gameAction == 2) || (gameAction == 1)) {
                    if (this.player == 0) {
                        this.player = 1;
                    } else {
                        this.player -= 1;
                    }
                } else if ((gameAction == 5) || (gameAction == 6)) {
                    if (this.player < 1) {
                        this.player += 1;
                    } else {
                        this.player = 0;
                    }
                } else if ((key == -6) || (gameAction == 8)) {
                    // Only characters below unlockedCount can start; the pick loads the golfer
                    // sprite and resets the bonus score.
                    if (this.player < this.unlockedCount) {
                        canvas.loadPlayerSprite(this.player);
                        this.score = 0;
                        setStage(1);
                    }
                } else if (key == -7) {
                    showMenu();
                }
                break;
            case 1:
                if ((gameAction == 2) || (gameAction == 1)) {
                    if (this.world == 0) {
                        this.world = 1;
                    } else {
                        this.world -= 1;
                    }
                } else if ((gameAction == 5) || (gameAction == 6)) {
                    if (this.world < 1) {
                        this.world += 1;
                    } else {
                        this.world = 0;
                    }
                } else if ((key == -6) || (gameAction == 8)) {
                    // Course 1 needs this player's lock cleared. Quick play goes to the hole
                    // picker; a normal game starts directly at the current hole.
                    if (this.quickPlay) {
                        if (!this.secondCourseLocked[this.player]) {
                            setStage(5);
                        } else if (this.world == 0) {
                            setStage(5);
                        }
                    } else if (!this.secondCourseLocked[this.player]) {
                        selectHole(this.world, this.hole);
                    } else if (this.world == 0) {
                        selectHole(this.world, this.hole);
                    }
                } else if (key == -7) {
                    setStage(0);
                }
                break;
            case 5:
                if (gameAction == 2) {
                    if (this.hole == 0) {
                        this.hole = 17;
                    } else {
                        this.hole -= 1;
                    }
                } else if (gameAction == 5) {
                    if (this.hole < 17) {
                        this.hole += 1;
                    } else {
                        this.hole = 0;
                    }
                } else if ((key == -6) || (gameAction == 8)) {
                    // A hole can be started only once reached, so with progress 4 hole indices 0
                    // to 4 (holes 1 to 5) are playable.
                    if (this.progress[this.world][this.player] >= this.hole) {
                        selectHole(this.world, this.hole);
                    }
                } else if (key == -7) {
                    setStage(1);
                }
                break;
            case 10:
                // recordStroke also raises progress to this hole and saves the game, so continue
                // can resume here; the strokes stored for the hole are replaced when it is
                // recorded again at its end.
                if (!quickPlay) {
                    recordStroke();
                }
                setStage(91);
                paintedOnce = false;
                System.gc();
                return;
            case 3:
                // While the ticker is hidden, action 1 lowers and action 6 raises power between 55
                // and 70, key -7 returns to aiming, key -6 opens the ticker and fire advances the
                // swing phase.
                if (this.messageX == -999999) {
                    if (gameAction == 1) {
                        if (this.power > 55) {
                            this.power -= 5;
                        }
                    } else if (gameAction == 6) {
                        if (this.power < 70) {
                            this.power += 5;
                        }
                    } else if (key == -7) {
                        setStage(2);
                        this.swingPhase = 0;
                    } else if (key == -6) {
                        this.messageX = this.screenWidth;
                    } else if (gameAction == 8) {
                        if (this.swingPhase == 0) {
                            this.swingPhase = 1;
                        } else if (this.swingPhase == 1) {
                            this.swingPhase = 2;
                            this.meterFill = 0;
                        } else if (this.swingPhase == 2) {
                            int diff;
                            // The second press is judged by diff = (meter - meterFill)/5: zero,
                            // negative or above 5 is a miss with a random angle. With meter 100,
                            // fill 85 gives diff 3, the perfect swing (message 11); fill 70 gives
                            // diff 6, a miss.
                            if (((diff = (this.meter - this.meterFill) / 5) <= 0) || (diff > 5)) {
                                this.angle = Math.abs(this.random.nextInt() % 360);
                                this.pendingMessage = 10;
                            } else {
                                if (this.meter >= 95) {
                                    if (diff == 3) {
                                        this.pendingMessage = 11;
                                    }
                                }
                            }

                            this.swingPhase = 3;
                        }
                    }
                } else if ((key == -7) || (key == -6)) {
                    // While the ticker is shown only the two soft keys act, and both close it.
                    this.messageX = -999999;
                }
                break;
            case 6:
                if (gameAction == 2) {
                    this.keysDown[3] = true;
                } else if (gameAction == 5) {
                    this.keysDown[4] = true;
                } else if (gameAction == 1) {
                    this.keysDown[1] = true;
                } else if (gameAction == 6) {
                    this.keysDown[2] = true;
                } else if (key == -7) {
                    openGameMenu();
                } else if (key == -6) {
                    // Toggled on press; clearKey resets it when any key is released in the play
                    // screen.
                    canvas.hideFlag = (!canvas.hideFlag);
                } else if (gameAction == 8) {
                    if (this.swingPhase == 0) {
                        this.swingPhase = 1;
                    } else if (this.swingPhase == 1) {
                        // The putt range is 0 to 4: meter 75 gives 3, meter 100 gives 4 and a
                        // meter under 25 gives 0.
                        int clampedRange = 4 * this.meter / 100;
                        this.strokes += 1;
                        canvas.launchBall(clampedRange, this.power, this.angle, this.meter);
                        setStage(4);
                        this.swingPhase = 0;
                    }
                }
                break;
            case 8:
                if ((key == -6) || (gameAction == 8)) {
                    // After a hole: quick play returns to the menu; otherwise the next hole, or
                    // after the last hole of course 0 the course 0 end stage with course 1
                    // unlocked for this player, or after course 1 the ending.
                    if (this.quickPlay) {
                        showMenu();
                        setStage(0);
                    } else if (this.hole < 17) {
                        selectHole(this.world, this.hole + 1);
                    } else if (this.world == 0) {
                        this.world = 1;
                        this.hole = 0;
                        setStage(16);
                        this.secondCourseLocked[this.player] = false;
                    } else {
                        setStage(90);
                    }
                } else if ((gameAction == 2) && (canvas.canScrollLeft)) {
                    canvas.scrollTable(2);
                } else if ((gameAction == 5) && (canvas.canScrollRight)) {
                    canvas.scrollTable(3);
                }
                break;
            case 2:
                // Any key press while aiming resets the swing power to its lowest setting.
                this.power = 55;

                if (gameAction == 2) {
                    this.keysDown[3] = true;
                } else if (gameAction == 5) {
                    this.keysDown[4] = true;
                } else if (gameAction == 1) {
                    this.keysDown[1] = true;
                } else if (gameAction == 6) {
                    this.keysDown[2] = true;
                } else if (key == -7) {
                    openGameMenu();
                } else if (key == -6) {
                    // Free look starts centred on the ball.
                    this.viewX = canvas.ballX;
                    this.viewY = canvas.ballY;
                    setStage(19);
                } else if (gameAction == 8) {
                    // Entering the swing stage starts with an empty meter and forces a fresh
                    // background tile.
                    this.meter = 0;
                    setStage(3);
                    this.cachedImage = null;
                }
                break;
            case 19:
                if (gameAction == 2) {
                    this.keysDown[3] = true;
                } else if (gameAction == 5) {
                    this.keysDown[4] = true;
                } else if (gameAction == 1) {
                    this.keysDown[1] = true;
                } else if (gameAction == 6) {
                    this.keysDown[2] = true;
                } else if (key == -6) {
                    setStage(2);
                }
                break;
            case 16:
                // Next chapter picture, cycling 1 to 6.
                this.coverIndex += 1;
                if (this.coverIndex > 6) {
                    this.coverIndex = 1;
                }
                setStage(17);
                canvas.loadMenuSprites();
                this.playerStrokes = new int[18];
                this.rivalStrokes = new int[18];
                int[] best;
                // A stored course 0 record that is nonzero and not beaten skips name entry; lower
                // totals are better, so a record of 80 is beaten by 75 but not by 80.
                if ((best = canvas.loadScores(0)) != null && totalScore >= best[0] && best[0] != 0) {
                    break;
                }
                System.out.println(new StringBuffer().append("Old record: ").append(best).append(" New record: ").append(totalScore).toString());
                this.newHighScore = true;
                break;
            case 90:
                this.coverIndex += 1;
                if (this.coverIndex > 6) {
                    this.coverIndex = 1;
                }

                // Finishing course 1 with the highest unlocked character unlocks the next one,
                // capped at 2.
                if (this.unlockedCount == this.player + 1) {
                    this.unlockedCount += 1;
                    if (this.unlockedCount > 2) {
                        this.unlockedCount = 2;
                    }
                }
                canvas.loadMenuSprites();
                this.playerStrokes = new int[18];
                this.rivalStrokes = new int[18];
                int[] old;
                if (!((old = canvas.loadScores(1)) != null && totalScore >= old[0] && old[0] != 0)) {
                    this.newHighScore = true;
                }
                setStage(18);
                break;
            case 17:
            case 18:
                // Key -6 saves a new record to slot 0 for stage 17 or slot 1 for stage 18, marks
                // the old save as superseded and returns to the main menu with course, hole and
                // total reset.
                if (key == -6) {
                    this.recordsSaved = true;
                    if (this.newHighScore) {
                        if (this.stage == 17) {
                            canvas.saveScore(totalScore, playerName, 0);
                        } else {
                            canvas.saveScore(totalScore, playerName, 1);
                        }
                        this.newHighScore = false;
                    }
                    setStage(0);
                    setScreen(5);
                    this.world = 0;
                    this.hole = 0;
                    this.totalScore = 0;

                } else if ((gameAction == 8) || (gameAction == 5)) {
                    cursor += 1;
                    cursor %= playerName.length;
                } else if (gameAction == 2) {
                    cursor -= 1;
                    if (cursor < 0) {
                        cursor = (playerName.length - 1);
                    }
                } else if (gameAction == 1) {
                    // Characters cycle through ' ' and '@' to 'Z': 'Z' + 1 wraps to ' ', and ' ' +
                    // 1 would be '!', so it jumps to '@'.
                    this.playerName[cursor] += 1;
                    if (this.playerName[cursor] > 'Z') {
                        this.playerName[cursor] = ' ';
                    } else if (this.playerName[cursor] == '!') {
                        this.playerName[cursor] = '@';
                    }
                } else if (gameAction == 6) {
                    // Going down, '@' - 1 falls below '@' and becomes ' ', and ' ' - 1 wraps to
                    // 'Z'.
                    this.playerName[cursor] -= 1;
                    if (this.playerName[cursor] < ' ') {
                        this.playerName[cursor] = 'Z';
                    } else if (this.playerName[cursor] < '@') {
                        this.playerName[cursor] = ' ';
                    }
                }
        }
    }

    /**
     * Stores the strokes for the current hole and adjusts the total by the change: a hole stored
     * at 5 and now at 4 lowers totalScore by 1. It also draws rival strokes of 1 to 4, marks the
     * card for rebuild, raises progress and saves the game.
     */
    private void recordStroke() {
        this.totalScore += this.strokes - this.playerStrokes[this.hole];
        this.playerStrokes[this.hole] = this.strokes;
        this.rivalStrokes[this.hole] = (Math.abs(this.random.nextInt() % 4) + 1);
        this.scoreChanged = true;
        if (this.progress[this.world][this.player] < this.hole) {
            this.progress[this.world][this.player] = this.hole;
        }
        canvas.saveGame();
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Memory and destruction">

    private void clearKey(int gameAction) {
        // Maps a released game action back to its held flag.
        if (gameAction == 1) {
            this.keysDown[1] = false;
        } else if (gameAction == 6) {
            this.keysDown[2] = false;
        } else if (gameAction == 2) {
            this.keysDown[3] = false;
        } else if (gameAction == 5) {
            this.keysDown[4] = false;
        } else if (gameAction == 8) {
            this.keysDown[0] = false;
        }
        // Any release also clears the flag toggled by key -6 in putting.
        canvas.hideFlag = false;
    }

    /**
     * Clears both held-key arrays so keys held across a screen change do not carry over.
     */
    private void clearKeys() {
        for (int i = 0; i < 5; i++) {
            this.keysDown[i] = false;
            this.keysPrevious[i] = false;
        }
    }

    /**
     * Entering the main menu: frees the intro images, cover and sound icons, loads menu sprites,
     * sets the eight menu options and plays track 0 once.
     */
    private void unloadAssets() {
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
                this.frames[i] = null;
            }
            this.frames = null;
        }
        this.coverImage = null;
        this.soundSprite = null;
        loadMenuSprites();
        this.optionCount = 8;
        playMusic(0, false);
        this.selected = 0;
        this.cachedImage = null;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Handling Screen changes">
    private void handleSelect() {

        // Acts on the selected entry of the current screen; main menu entries follow the order in
        // paintMenu.
        int sel = this.selected;
        if (this.screen == 5) {
            switch (sel) {
                case 0: //New Game
                    // With a save that has not been superseded, a new game first asks on screen 19
                    // whether to overwrite it.
                    if ((GameScreen.hasSavedGame()) && !recordsSaved) {
                        setScreen(19);
                        return;
                    } else {
                        paintedOnce = false;
                        setScreen(15);
                    }

                    this.quickPlay = false;
                    this.playerStrokes = new int[18];
                    this.rivalStrokes = new int[18];
                    this.totalScore = 0;
                    this.hole = 0;
                    this.world = 0;
                    break;
                case 1: //Continue
                    // Continue only acts while the save exists and has not been superseded; it
                    // loads the saved game and starts its current course and hole.
                    if ((GameScreen.hasSavedGame()) && !recordsSaved) {
                        paintedOnce = false;
                        this.quickPlay = false;
                        canvas.loadGame();
                        canvas.loadPlayerSprite(this.player);
                        selectHole(this.world, this.hole);
                    }
                    break;
                case 2: //Quick Play
                    paintedOnce = false;
                    setScreen(15);
                    this.quickPlay = true;
                    break;
                case 3: //Records
                    paintedOnce = false;
                    int[] course1, course2;
                    // Each score array holds the total at index 0 and the name's characters from
                    // index 1.
                    if ((course1 = canvas.loadScores(0)) != null) {
                        records[0] = course1[0];
                        for (int i = 0; i < course1RecordName.length; i++) {
                            course1RecordName[i] = ((char) course1[i + 1]);
                        }
                    }
                    if ((course2 = canvas.loadScores(1)) != null) {
                        records[1] = course2[0];
                        for (int i = 0; i < course1RecordName.length; i++) {
                            course2RecordName[i] = ((char) course2[i + 1]);
                        }
                    }
                    this.cachedImage = null;

                    setScreen(17);
                    break;
                case 4: //Options
                    this.selected = 0;
                    this.optionCount = 2;
                    this.setScreen(6);
                    break;
                case 5: //Credits
                    this.selected = 0;
                    this.optionCount = 0;
                    this.scrollY = 10;
                    this.setScreen(7);
                    break;
                case 6: //Instructions
                    this.selected = 0;
                    this.optionCount = 0;
                    setScreen(8);
                    break;
                case 7: //Exit
                    this.selected = 0;
                    this.optionCount = 0;
                    setScreen(9);
                    break;
            }
        } else if (this.screen == 6) {
            // the second option row maps to the language entry
            if (sel > 0) {
                sel++;
            }
            switch (sel) {
                case 0: //Music On/Off

                    canvas.musicEnabled = (!canvas.musicEnabled);
                    if (!canvas.musicEnabled) {
                        stopMusic();
                    } else {
                        playMusic(0, false);
                    }
                    break;
                case 1: //Sounds On/Off
                    canvas.soundEnabled = (!canvas.soundEnabled);
                    break;
                case 2: //Language
                    // Cycles through the five languages; screen 12 then reloads texts and saves
                    // the options on the next update.
                    canvas.language = ((canvas.language + 1) % 5);
                    paintedOnce = false;
                    setScreen(12);
                    break;
            }
        } else if (this.screen == 10) {
            setScreen(16);
        } else if (this.screen == 11) {
            // Selection 0 on the music question turns music on.
            canvas.musicEnabled = this.selected == 0;
            paintedOnce = false;
            setScreen(2);
        } else if (this.screen == 9) {
            this.selected = 0;
            stopMusic();
            canvas.exitGame();
        } else if (this.screen == 7) {
            setScreen(5);
        } else if (this.screen == 8) {
            setScreen(5);
        } else if (this.screen == 19) {
            paintedOnce = false;
            setScreen(15);
            this.quickPlay = false;
            this.playerStrokes = new int[18];
            this.rivalStrokes = new int[18];
            this.totalScore = 0;
            this.hole = 0;
            this.world = 0;
            // The old save is treated as overwritten from now on, so continue stops offering it.
            recordsSaved = true;
        }
    }

    /**
     * Back from the main menu asks to exit; options save before returning; the other listed
     * screens reset their scroll and return to the main menu.
     */
    private void handleBack() {
        if (this.screen == 5) {
            this.selected = 0;
            this.optionCount = 0;
            setScreen(9);
        } else if (this.screen == 6) {
            canvas.saveOptions();
            setScreen(5);
        } else if ((this.screen == 9) || (this.screen == 19)) {
            setScreen(5);
        } else if (this.screen == 8) {
            this.pageTop = 0;
            setScreen(5);
        } else if (this.screen == 7) {
            this.scrollY = 10;
            setScreen(5);
        } else if (this.screen == 17) {
            setScreen(5);
        }
    }

    /**
     * The pause menu opens only from aiming, putting or free look in the play screen.
     */
    public final void openGameMenu() {
        if (this.screen == 13) {
            if ((this.stage == 6) || (this.stage == 2) || (this.stage == 19)) {
                this.cachedImage = null;
                setScreen(1);
            }
        }
    }

    //</editor-fold>

    private void startPlay() {
        setScreen(13);
    }

    private void showMenu() {
        setScreen(5);
    }

    /**
     * Entering the play screen drops the intro images, sound icons and cover picture.
     */
    private void releaseAssets() {

        if (this.frames != null) {
            this.frames = null;
        }
        if (this.soundSprite != null) {
            this.soundSprite = null;
        }
        if (this.coverImage != null) {
            this.coverImage = null;
        }

        System.gc();
        return;
    }

    /**
     * Loads the single intro image; a failed load leaves a null entry, whose paint exception is
     * swallowed.
     */
    private void loadIntroImages() {
        this.frames = new Image[1];
        try {
            this.frames[0] = Image.createImage("/iw.png");
        } catch (Exception e) {
        }

        this.frameIndex = 0;
        setScreen(0);
    }

    private void loadMenuSprites() {
        canvas.loadMenuSprites();
    }

    /**
     * Draws text from bitmap sheets. Index = character code - 32; under 96 the small sheet is
     * used, laid out 8 glyphs per 9-pixel column, so index 33 shifts the sheet 36 pixels left and
     * 9 up under a glyph-sized clip. Higher indices use the large sheet with 12-pixel rows drawn 3
     * pixels higher. Text entirely above or below the screen is skipped, and the clip is reset
     * afterwards.
     */
    public final void drawText(Graphics g, String text, int x, int y) {
        int cx = x;
        int w = 0;
        if ((y >= 0) && (y < this.screenHeight)) {
            for (int i = 0; i < text.length(); i++) {
                int index = text.charAt(i) - ' ';
                if ((index < 96) && (index >= 0)) {
                    w = this.smallCharWidths[index];
                    g.setClip(cx, y, w, 9);
                    g.drawImage(this.smallFontImage, cx - (index >> 3) * 9, y - (index & 0x7) * 9, Graphics.LEFT | Graphics.TOP);
                } else if ((index -= 96) >= 0) {
                    w = this.largeCharWidths[index];
                    g.setClip(cx, y - 3, w, 12);
                    g.drawImage(this.largeFontImage, cx - (index >> 3) * 9, y - 3 - (index & 0x7) * 12, Graphics.LEFT | Graphics.TOP);
                }
                // Advances by glyph width plus one pixel; a character below space advances by the
                // previous glyph's width.
                cx += w + 1;
            }
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Width of text in drawText's fonts: the sum of glyph width + 1 for each character, using the
     * same tables.
     */
    public final int textWidth(String text) {
        int cx = 0;
        for (int i = 0; i < text.length(); i++) {
            int index = text.charAt(i) - ' ';
            int w;
            if (index < 96) {
                w = this.smallCharWidths[index];
            } else {
                w = this.largeCharWidths[(index - 96)];
            }
            cx += w + 1;
        }
        return cx;
    }

    /**
     * Centres text on the screen's horizontal centre.
     */
    private void drawCentered(Graphics g, String text, int y) {
        drawText(g, text, this.centerX - (textWidth(text) >> 1), y);
    }

    private void drawTextCentered(Graphics g, String text, int x, int y) {
        drawText(g, text, x - (textWidth(text) >> 1), y);
    }

    /**
     * Releases the MIDI player if any; errors are swallowed so stopping never interrupts the
     * caller.
     */
    private void stopMusic() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.deallocate();
                this.musicPlayer.close();
                this.musicPlayer = null;
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Plays musicPaths[id] only when music is enabled, replacing any current track at full volume.
     * A loop count of -1 repeats forever and 1 plays once; any failure leaves music silent.
     */
    public final void playMusic(int id, boolean repeat) {
        if (canvas.musicEnabled) {
            stopMusic();
            try {
                InputStream is = getClass().getResourceAsStream(musicPaths[id]);
                this.musicPlayer = Manager.createPlayer(is, "audio/midi");
                this.musicPlayer.realize();
                VolumeControl volume = (VolumeControl) this.musicPlayer.getControl("VolumeControl");
                volume.setLevel(100);
                if (repeat) {
                    this.musicPlayer.setLoopCount(-1);
                } else {
                    this.musicPlayer.setLoopCount(1);
                }
                this.musicPlayer.prefetch();
                this.musicPlayer.start();
                is.close();
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    private void silence() {
        stopMusic();
    }

    /**
     * Resets the clip first because glyph and sprite drawing leave narrow clips behind.
     */
    private void fillScreen(int color, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Copies the canvas size into this object and back into the canvas, and derives the centre
     * point used for layout.
     */
    public final void initScreenSize(GameScreen parent) {
        try {
            this.screenWidth = parent.getWidth();
            this.screenHeight = parent.getHeight();

            canvas.screenWidth = screenWidth;
            canvas.screenHeight = screenHeight;
            this.centerX = (screenWidth >> 1);
            this.centerY = (screenHeight >> 1);
        } catch (Exception e) {
        }
    }

    public final void pause() {
        silence();
    }

    //<editor-fold defaultstate="collapsed" desc="Angle and distance methods">
    
    public final int computeAngle(int fromX, int fromY, int toX, int toY) {
        // Brute-force direction search from one point to another. For each whole degree it
        // projects a point at the same distance, using fixed-point sine and cosine shifted down by
        // 15 bits with y flipped, and returns the first angle landing within 5, 10 or 30 pixels
        // depending on distance. Failing that it allows 50 pixels, and otherwise returns 0.
        // Scanning from 0 upwards can stop short: for a cup 150 pixels straight up, angle 87
        // already lands about 8 pixels off and is returned before 90.
        int meters = approxDistance(toX - fromX, toY - fromY);
        int range = 30;
        if (meters < 100) {
            range = 5;
        } else if (meters < 200) {
            range = 10;
        }
        for (int i = 0; i < 360; i++) {
            int dx = fromX + (meters * GameScreen.cosine(i) >> 15) - toX;
            int dy = fromY - (meters * GameScreen.sine(i) >> 15) - toY;
            if (approxDistance(dx, dy) <= range) {
                return i;
            }
        }
        for (int i = 0; i < 360; i++) {
            int dx = fromX + (meters * GameScreen.cosine(i) >> 15) - toX;
            int dy = fromY - (meters * GameScreen.sine(i) >> 15) - toY;
            if (approxDistance(dx, dy) <= 50) {
                return i;
            }
        }
        return 0;
    }

    //fast integer approximation of the vector length
    public static int approxDistance(int dx, int dy) {
        if ((dx == 0) && (dy == 0)) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min, max;
        if (dy >= dx) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }
    //</editor-fold>
}
