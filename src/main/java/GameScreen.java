/*
 * The canvas hands painting, key presses, key releases and being hidden to a GolfScreen, which
 * runs the game's stages. render advances any ball in flight or roll and the sliding message, then
 * repaints synchronously. Texts come from a resource file picked by the language. Options, a saved
 * game and two high score slots each sit in one record of an RMS store, written and read back as
 * data fields in a fixed order. The course is a grid of 16-pixel tiles read from a text file. Ball
 * and cup are kept in map pixels and copied into view coordinates, doubled when zoomed, which
 * drawing, the camera and tile lookup all use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: the frame loop's drawing and keys, the texts, options and
 * records, the sprites, and the course with the ball in play.
 */
public final class GameScreen extends Canvas {

    public TheMain midlet;
    public GolfScreen gameState;
    public Font font;
    public int screenWidth;
    public int screenHeight;

    //<editor-fold defaultstate="collapsed" desc="Texts and options">
    public String[] texts;
    public boolean musicEnabled = true;
    public boolean soundEnabled = true;
    //the language: 0 English, 1 Italiano, 2 Francais, 3 Deutsch, 4 Espanol
    public int language = 0;
    /**
     * Indexed by language, so language must stay within 0 to 4 or loadTexts fails on the array
     * index.
     */
    private static final String[] LANGUAGE_FILES = {"/en.txt", "/it.txt", "/fr.txt", "/de.txt", "/es.txt"};
    private static final String OPTIONS_STORE = "options";
    private static final String SAVE_STORE = "savegame";
    private static final String SCORES_STORE = "scores";
    //</editor-fold>

    private static int[] sinTable;

    //<editor-fold defaultstate="collapsed" desc="Sprites and images">
    public FrameTable menuSprite;
    public FrameTable facesSprite;
    public FrameTable cupsSprite;
    public FrameTable overlaySprite;
    public FrameTable performSprite;
    /**
     * Indexed by player number, 0 or 1, the same index loadPlayerSprite uses to build the file
     * name.
     */
    public FrameTable[] shotSprites = new FrameTable[2];
    public Image[] characterImages = new Image[2];
    public Image tilesImage;

    /**
     * Set by setTiledBackground: the image, the area it covers, the scroll step per advanceTiles
     * call and the current wrapped offsets.
     */
    private Image tiledImage;
    private int tiledWidth;
    private int tiledHeight;
    private int tiledDx;
    private int tiledDy;
    private int tiledX;
    private int tiledY;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Messages">
    public boolean messageShown = false;
    /**
     * Counts render calls left before the message hides; showMessage converts seconds at 80 ms per
     * call.
     */
    public int messageTicks;
    /**
     * Pixels the message is pushed right; render takes 24 off each call until it rests at 0.
     */
    public int slideX;
    private String messageText;
    private boolean messageSad;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Course vars">
    //the kinds of ground in the hole files and the tiles that draw them
    private static final String GROUND_KEYS = "rlfgbtwTC";
    /**
     * Parallel to GROUND_KEYS: the key at index i becomes tile GROUND_TILES[i]. For example 'w' at
     * index 6 gives 54 (WATER), and 't' at index 5 gives 53 (TREES). 'T' and 'C' draw as tiles 35
     * and 25, the same as 'f' and 'g'. A character outside the nine keys gives indexOf -1, so hole
     * files must use only these.
     */
    private static final int[] GROUND_TILES = {0, 44, 35, 25, 26, 53, 54, 35, 25};
    private static final int TREES = 53;
    private static final int WATER = 54;

    public int mapWidth;
    public int mapHeight;
    private int[] map;
    public int par;
    public boolean zoomed = false;
    public boolean hideFlag = false;
    public boolean rolling = false;
    public boolean shotEnded = false;
    public boolean outOfBounds = false;
    public boolean inTrees = false;
    //ball and cup in the current view, doubled when zoomed
    public int ballX;
    public int ballY;
    public int cupX;
    public int cupY;
    public int ballSize = 4;
    //ball, cup and the last shot's start in map pixels
    private int ballMapX;
    private int ballMapY;
    private int cupMapX;
    private int cupMapY;
    private int shotX;
    private int shotY;
    /**
     * Pixels the ball sprite is lifted above its ground point during a flight; 0 at rest.
     */
    private int ballHeight = 0;
    /**
     * View pixel shown at the viewport's top-left corner; drawCourse subtracts it from every
     * position.
     */
    public int scrollOffsetX;
    public int scrollOffsetY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Aim vector in view pixels, left by the last drawTrajectory call.
     */
    public int aimDx;
    public int aimDy;
    //the ball in play: a flight on the full view, a roll when zoomed
    private boolean ballMoving = false;
    /**
     * A flight runs flightTicks steps from shotX/shotY to flightToX/flightToY in map pixels. A
     * roll is measured in zoomed view pixels from rollFromX/rollFromY along rollAngle.
     */
    private int flightTick;
    private int flightTicks;
    private int flightToX;
    private int flightToY;
    private int rollAngle;
    private int rollDistance;
    private int rolled;
    private int rollFromX;
    private int rollFromY;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Score card vars">
    private Vector tableRows;
    private Vector tableShaded;
    private int tableColumns;
    private int tableShown;
    private int tableWidth;
    private int tableHeight;
    private int tableFirst;
    public boolean canScrollLeft;
    public boolean canScrollRight;
    //</editor-fold>

    public GameScreen(TheMain midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Options load before texts because the stored language picks the text file; no options
        // record marks a first start.
        boolean firstStart = !loadOptions();
        loadTexts();
        this.gameState = new GolfScreen(this, firstStart);
    }

    //<editor-fold defaultstate="collapsed" desc="Canvas and frame loop">
    protected void paint(Graphics g) {
        this.gameState.paint(g);
    }

    protected void keyPressed(int key) {
        this.gameState.handleKey(key, getGameAction(key));
    }

    protected void keyReleased(int key) {
        this.gameState.handleKeyReleased(key, getGameAction(key));
    }

    protected void hideNotify() {
        this.gameState.pause();
    }

    public final void render() {
        // The ball moves before the message countdown, and both before the repaint, so the frame
        // drawn shows this call's state.
        if (this.ballMoving) {
            stepBall();
        }
        if (this.messageShown) {
            // With a 176-pixel screen the offset runs 176, 152, … 8, 0, reaching rest after eight
            // calls.
            this.slideX = Math.max(0, this.slideX - 24);
            this.messageTicks--;
            // The test is below zero, so a message stays shown for messageTicks + 1 render calls.
            if (this.messageTicks < 0) {
                this.messageShown = false;
            }
        }
        repaint();
        // Blocks until paint has run, so no state changes between this frame's update and its
        // drawing.
        serviceRepaints();
    }

    public final void exitGame() {
        this.midlet.stop();
    }

    public static void runGc() {
        System.gc();
    }

    public final void loadSinTable() {
        // Sines are fixed point scaled by 32768 (1 << 15); callers multiply a distance and shift
        // right by 15. For example sine(90) is 32768, so a distance of 50 shifts back to 50. This
        // must run before sine or cosine is used.
        sinTable = new int[360];
        for (int i = 0; i < 360; i++) {
            sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 32768);
        }
    }

    public static int sine(int deg) {
        // Java's % keeps the sign of the dividend, so -30 stays -30 here and becomes 330 below.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        return sinTable[deg];
    }

    public static int cosine(int deg) {
        // Uses cos(d) = sin(d + 90); sine's wrap handles the sum going past 359.
        return sine(deg + 90);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Texts, options and records">
    public final void loadTexts() {
        String[] lines = readLines(LANGUAGE_FILES[this.language]);
        // A fixed 61 slots; lines missing from the file become empty strings, so any index the
        // game reads, such as 43, exists.
        this.texts = new String[61];
        for (int i = 0; i < this.texts.length; i++) {
            this.texts[i] = i < lines.length ? lines[i] : "";
        }
    }

    /**
     * Reads the whole resource byte by byte, decodes it as UTF-8 and splits on '\n'. Each line is
     * trimmed, which also drops a '\r' from CRLF endings. A final newline adds no empty last line,
     * while blank lines in between stay as "". An IOException during reading leaves the result
     * empty, because splitting starts only after the whole file is read.
     */
    private String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                lines.addElement(all.substring(start, end).trim());
                start = end + 1;
            }
        } catch (IOException e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private boolean loadOptions() {
        DataInputStream in = readRecord(OPTIONS_STORE, 1);
        if (in == null) {
            return false;
        }
        try {
            // Read in the same order saveOptions writes them; a short record throws, and this
            // reports false.
            this.musicEnabled = in.readBoolean();
            this.soundEnabled = in.readBoolean();
            this.language = in.readInt();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public final boolean saveOptions() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(this.musicEnabled);
            out.writeBoolean(this.soundEnabled);
            out.writeInt(this.language);
        } catch (IOException e) {
        }
        // The ByteArrayOutputStream cannot run out of space, so the result hinges on writeRecord
        // alone.
        return writeRecord(OPTIONS_STORE, 1, bytes.toByteArray());
    }

    public final boolean saveGame() {
        GolfScreen game = this.gameState;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The field order and array lengths must match loadGame exactly, since the record holds no
        // tags. The 18 holes are written as interleaved player and rival stroke pairs.
        try {
            out.writeInt(game.world);
            out.writeInt(game.hole);
            out.writeInt(game.player);
            out.writeInt(game.score);
            out.writeInt(game.totalScore);
            out.writeInt(game.unlockedCount);
            for (int i = 0; i < game.secondCourseLocked.length; i++) {
                out.writeBoolean(game.secondCourseLocked[i]);
            }
            for (int w = 0; w < game.progress.length; w++) {
                for (int p = 0; p < game.progress[w].length; p++) {
                    out.writeInt(game.progress[w][p]);
                }
            }
            for (int i = 0; i < 18; i++) {
                out.writeInt(game.playerStrokes[i]);
                out.writeInt(game.rivalStrokes[i]);
            }
        } catch (IOException e) {
        }
        return writeRecord(SAVE_STORE, 1, bytes.toByteArray());
    }

    public final void loadGame() {
        GolfScreen game = this.gameState;
        DataInputStream in = readRecord(SAVE_STORE, 1);
        // No saved record leaves the game state as it was; a short record keeps the fields read
        // before the IOException.
        if (in == null) {
            return;
        }
        try {
            game.world = in.readInt();
            game.hole = in.readInt();
            game.player = in.readInt();
            game.score = in.readInt();
            game.totalScore = in.readInt();
            game.unlockedCount = in.readInt();
            for (int i = 0; i < game.secondCourseLocked.length; i++) {
                game.secondCourseLocked[i] = in.readBoolean();
            }
            for (int w = 0; w < game.progress.length; w++) {
                for (int p = 0; p < game.progress[w].length; p++) {
                    game.progress[w][p] = in.readInt();
                }
            }
            for (int i = 0; i < 18; i++) {
                game.playerStrokes[i] = in.readInt();
                game.rivalStrokes[i] = in.readInt();
            }
        } catch (IOException e) {
        }
    }

    public static boolean hasSavedGame() {
        // Checks for a readable record 1 without creating the store.
        return readRecord(SAVE_STORE, 1) != null;
    }

    //slot 0 is course 1, slot 1 course 2: the total, then the six name characters
    public final int[] loadScores(int slot) {
        DataInputStream in = readRecord(SCORES_STORE, slot + 1);
        if (in == null) {
            return null;
        }
        // One int total, then six chars widened to ints in slots 1 to 6.
        int[] result = new int[7];
        try {
            result[0] = in.readInt();
            for (int i = 1; i < result.length; i++) {
                result[i] = in.readChar();
            }
        } catch (IOException e) {
            return null;
        }
        return result;
    }

    public final boolean saveScore(int total, char[] name, int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(total);
            // Exactly six characters are written, so name needs at least six.
            for (int i = 0; i < 6; i++) {
                out.writeChar(name[i]);
            }
        } catch (IOException e) {
        }
        return writeRecord(SCORES_STORE, slot + 1, bytes.toByteArray());
    }

    private static DataInputStream readRecord(String store, int id) {
        try {
            // Opening without create makes a missing store throw, which ends as null. An id past
            // the record count also gives null, as does an empty record, since getRecord returns
            // null for no data. The store is closed in finally before the stream is returned,
            // which is fine because the stream only wraps the copied bytes.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                byte[] data = rs.getNumRecords() >= id ? rs.getRecord(id) : null;
                return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    //false when the store cannot be opened or written, so the caller knows the save is lost
    private static boolean writeRecord(String store, int id, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                // RMS gives record ids in order from 1, so empty records are added until id
                // exists. Writing score slot 1 (id 2) into a new store adds ids 1 and 2, then sets
                // 2.
                while (rs.getNumRecords() < id) {
                    rs.addRecord(null, 0, 0);
                }
                rs.setRecord(id, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Sprites and images">
    /*
     * A sprite file: a frame count (short), that many frame ints packed as
     * FrameTable.frameData says, then the sheet PNG with its length (int) before it.
     */
    public static FrameTable readSprite(InputStream in, int offset) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // offset lets a sprite start partway into a stream; the stream is closed after the PNG is
        // read.
        data.skip(offset);
        FrameTable sprite = new FrameTable();
        sprite.frameData = new int[data.readShort()];
        for (int i = 0; i < sprite.frameData.length; i++) {
            sprite.frameData[i] = data.readInt();
        }
        byte[] png = new byte[data.readInt()];
        data.readFully(png);
        data.close();
        sprite.spriteSheet = Image.createImage(png, 0, png.length);
        return sprite;
    }

    private FrameTable loadSprite(FrameTable loaded, String name) {
        // A sprite already loaded is kept, so repeated calls load each file once; any failure
        // gives null, and the next call tries again.
        if (loaded != null) {
            return loaded;
        }
        try {
            return readSprite(getClass().getResourceAsStream(name), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    public final void loadMenuSprites() {
        this.menuSprite = loadSprite(this.menuSprite, "/menu.spr");
        this.facesSprite = loadSprite(this.facesSprite, "/faces.spr");
        this.cupsSprite = loadSprite(this.cupsSprite, "/cups.spr");
    }

    public final void loadOverlay() {
        this.overlaySprite = loadSprite(this.overlaySprite, "/overlay.spr");
    }

    public final void loadPerformSprites() {
        this.performSprite = loadSprite(this.performSprite, "/perform.spr");
    }

    public final void loadPlayerSprite(int p) {
        // Player 0 loads "/shot0.spr", player 1 "/shot1.spr".
        this.shotSprites[p] = loadSprite(this.shotSprites[p], new StringBuffer().append("/shot").append(p).append(".spr").toString());
    }

    //the current player's pictures: 0 cheering, 1 sulking
    public final void loadCharacterImages() {
        for (int i = 0; i < 2; i++) {
            // Reloaded on every call for the current player. For player 1 the files are
            // "/char1_0.png" and "/char1_1.png".
            this.characterImages[i] = loadImage(new StringBuffer().append("/char").append(this.gameState.player).append("_").append(i).append(".png").toString());
        }
    }

    /**
     * width and height bound the covered area, dx and dy are added each advanceTiles call, and
     * start seeds both offsets.
     */
    public final void setTiledBackground(Image image, int width, int height, int dx, int dy, int start) {
        this.tiledImage = image;
        this.tiledWidth = width;
        this.tiledHeight = height;
        this.tiledDx = dx;
        this.tiledDy = dy;
        this.tiledX = start;
        this.tiledY = start;
    }

    public final void advanceTiles() {
        if (this.tiledImage != null) {
            // wrap keeps the offset inside the image. With tiledX 3, dx -5 and a 32-pixel image,
            // the sum -2 becomes 30.
            this.tiledX = wrap(this.tiledX + this.tiledDx, this.tiledImage.getWidth());
            this.tiledY = wrap(this.tiledY + this.tiledDy, this.tiledImage.getHeight());
        }
    }

    private static int wrap(int value, int size) {
        // Adding size after % turns the negative remainders Java gives for negative values into
        // the range 0 to size - 1.
        return ((value % size) + size) % size;
    }

    public final void drawTiledBackground(Graphics g) {
        // Requires setTiledBackground to have set an image first.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int w = this.tiledImage.getWidth();
        int h = this.tiledImage.getHeight();
        // Rows and columns start one image before the wrapped offset, so no gap is left at the top
        // or left edge. With tiledX 30 and width 32, tiles are drawn at -2, 30, 62, … until
        // tiledWidth is passed.
        for (int y = wrap(this.tiledY, h) - h; y < this.tiledHeight; y += h) {
            for (int x = wrap(this.tiledX, w) - w; x < this.tiledWidth; x += w) {
                g.drawImage(this.tiledImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Text and messages">
    public final void drawOutlinedText(Graphics g, String text, int x, int y) {
        // The clip is reset because drawTile and other drawing leave it narrowed.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setFont(this.font);
        // The text is drawn in the dark colour one pixel left, right, up and down, then in white
        // on top, giving a 1-pixel outline.
        g.setColor(0x200020);
        g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawMessage(Graphics g, String text, int yOffset) {
        // Centred horizontally; yOffset is measured from the screen's vertical middle.
        drawOutlinedText(g, text, (this.screenWidth - this.font.stringWidth(text)) >> 1, (this.screenHeight >> 1) + yOffset);
    }

    public final void showMessage(String text, int seconds, boolean slide, boolean sad) {
        this.messageText = text;
        this.messageShown = true;
        // Seconds become render calls at 80 ms each; 2 seconds gives 2000 / 80 = 25.
        this.messageTicks = seconds * 1000 / 80;
        // A sliding message starts a full screen width to the right and render eases it in.
        this.slideX = slide ? this.screenWidth : 0;
        this.messageSad = sad;
    }

    private void drawShownMessage(Graphics g) {
        // Placed a quarter of the way down the screen, shifted right by the slide offset.
        drawOutlinedText(g, this.messageText, ((this.screenWidth - this.font.stringWidth(this.messageText)) >> 1) + this.slideX, this.screenHeight >> 2);
    }

    public final void drawScene(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0xd280ed);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // messageSad picks the second picture; a picture that failed to load is skipped.
        Image picture = this.characterImages[this.messageSad ? 1 : 0];
        if (picture != null) {
            g.drawImage(picture, (this.screenWidth - picture.getWidth()) >> 1, this.screenHeight - picture.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        drawShownMessage(g);
    }

    public final void drawStatusHud(Graphics g) {
        int stage = this.gameState.stage;
        // The hole label and stroke count show only in these GolfScreen stages; the message is
        // drawn in any stage while shown.
        if (stage == 2 || stage == 4 || stage == 6 || stage == 9 || stage == 19) {
            drawOutlinedText(g, new StringBuffer().append(this.texts[43]).append(" ").append(this.gameState.hole + 1).toString(), 2, 2);
            String strokes = String.valueOf(this.gameState.strokes);
            drawOutlinedText(g, strokes, this.screenWidth - 2 - this.font.stringWidth(strokes), 2);
        }
        if (this.messageShown) {
            drawShownMessage(g);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="The course">
    public final void loadCourse(int world, int hole) {
        // World 0, hole 0 reads "/course1/hole1.txt". The width comes from the first row, so every
        // row must be at least that long.
        String[] rows = readLines(new StringBuffer().append("/course").append(world + 1).append("/hole").append(hole + 1).append(".txt").toString());
        this.mapWidth = rows[0].length();
        this.mapHeight = rows.length;
        this.map = new int[this.mapWidth * this.mapHeight];
        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                char key = rows[y].charAt(x);
                this.map[y * this.mapWidth + x] = GROUND_TILES[GROUND_KEYS.indexOf(key)];
                if (key == 'T') {
                    // The tee and cup sit at their tile's centre in map pixels; a tee at column 3,
                    // row 5 gives (56, 88).
                    this.ballMapX = x * 16 + 8;
                    this.ballMapY = y * 16 + 8;
                } else if (key == 'C') {
                    this.cupMapX = x * 16 + 8;
                    this.cupMapY = y * 16 + 8;
                }
            }
        }
        if (this.tilesImage == null) {
            this.tilesImage = loadImage("/tiles.png");
        }
        // The hole's digit from GolfScreen's pattern string plus 9; a '3' gives 12.
        this.par = this.gameState.holePatterns[world].charAt(hole) - '0' + 9;
        // The shot start is set to the tee, so returnBall before any shot puts the ball back on
        // the tee.
        this.shotX = this.ballMapX;
        this.shotY = this.ballMapY;
        this.ballHeight = 0;
        this.ballMoving = false;
        this.shotEnded = false;
        this.outOfBounds = false;
        this.inTrees = false;
        this.rolling = false;
        // Uses the current zoom state, so the view coordinates match whatever zoom is in effect.
        syncBallPosition();
    }

    //pixels a map tile takes in the current view
    private int cellSize() {
        // Zoomed, each map tile is drawn as a 2 × 2 block of 16-pixel tile images.
        return this.zoomed ? 32 : 16;
    }

    //the tile under a point of the current view, -1 off the map
    public final int tileAt(int x, int y) {
        int cell = cellSize();
        // Coordinates are in view pixels. Zoomed, (70, 40) falls in cell (2, 1).
        if (x < 0 || y < 0 || x >= this.mapWidth * cell || y >= this.mapHeight * cell) {
            return -1;
        }
        return this.map[(y / cell) * this.mapWidth + x / cell];
    }

    private static boolean isGreen(int tile) {
        // Tiles 15 to 25 inclusive count as green.
        return tile >= 15 && tile <= 25;
    }

    //the ball lies on the putting green
    public final boolean isBallOnGreen() {
        return isGreen(tileAt(this.ballX, this.ballY));
    }

    //zoomed, and the ball has left the putting green
    public final boolean hasLeftGreen() {
        return this.zoomed && !isGreen(tileAt(this.ballX, this.ballY));
    }

    public final void zoomIn() {
        this.zoomed = true;
    }

    public final void zoomOut() {
        this.zoomed = false;
    }

    public final void syncBallPosition() {
        // Must run after zoomed changes, since ballX, ballY, cupX and cupY are stored scaled.
        int scale = this.zoomed ? 2 : 1;
        this.ballX = this.ballMapX * scale;
        this.ballY = this.ballMapY * scale;
        this.cupX = this.cupMapX * scale;
        this.cupY = this.cupMapY * scale;
    }

    public final void returnBall() {
        // Puts the ball back where the last shot started and clears the out-of-bounds flag.
        this.ballMapX = this.shotX;
        this.ballMapY = this.shotY;
        this.ballHeight = 0;
        this.outOfBounds = false;
        syncBallPosition();
    }

    public final void setViewport(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
    }

    private int cameraX(int x) {
        int cell = cellSize();
        // Centres the view on x, clamped to the map. With a 176-pixel view and a 640-pixel map, x
        // 100 gives 12, x 50 gives 0 and x 620 gives 464. A map narrower than the view pins the
        // camera at 0.
        return Math.max(0, Math.min(x - (this.viewWidth >> 1), this.mapWidth * cell - this.viewWidth));
    }

    private int cameraY(int y) {
        int cell = cellSize();
        return Math.max(0, Math.min(y - (this.viewHeight >> 1), this.mapHeight * cell - this.viewHeight));
    }

    public final void setCamera(int x, int y) {
        this.scrollOffsetX = cameraX(x);
        this.scrollOffsetY = cameraY(y);
    }

    public final void moveCamera(int x, int y) {
        // Eases toward the centred camera instead of jumping, as setCamera does.
        this.scrollOffsetX += cameraStep(cameraX(x) - this.scrollOffsetX);
        this.scrollOffsetY += cameraStep(cameraY(y) - this.scrollOffsetY);
    }

    private static int cameraStep(int distance) {
        // Moves a quarter of the distance, or the whole distance once it is under 4 either way.
        // Division truncates toward zero, so 10 steps as 2, 2, 1, 1, 1, 3, and -3 as -3.
        return distance / 4 == 0 ? distance : distance / 4;
    }

    private void drawTile(Graphics g, int tile, int x, int y) {
        // The tile sheet is a vertical strip of 16 × 16 tiles; shifting it up 16 × tile inside a
        // 16 × 16 clip shows just that tile. Tile 54 is drawn 864 pixels up.
        g.setClip(x, y, 16, 16);
        g.drawImage(this.tilesImage, x, y - 16 * tile, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawCourse(Graphics g) {
        int cell = cellSize();
        // Only tiles overlapping the viewport are visited, starting at the tile under the scroll
        // offset.
        for (int ty = this.scrollOffsetY / cell; ty < this.mapHeight && ty * cell < this.scrollOffsetY + this.viewHeight; ty++) {
            for (int tx = this.scrollOffsetX / cell; tx < this.mapWidth && tx * cell < this.scrollOffsetX + this.viewWidth; tx++) {
                int tile = this.map[ty * this.mapWidth + tx];
                int x = tx * cell - this.scrollOffsetX;
                int y = ty * cell - this.scrollOffsetY;
                drawTile(g, tile, x, y);
                if (this.zoomed) {
                    drawTile(g, tile, x + 16, y);
                    drawTile(g, tile, x, y + 16);
                    drawTile(g, tile, x + 16, y + 16);
                }
            }
        }
        if (!this.hideFlag) {
            // The flag frame is drawn with its left edge at the cup and its bottom edge on it,
            // skipped while hideFlag is set.
            this.overlaySprite.drawFrame(g, this.cupX - this.scrollOffsetX, this.cupY - this.scrollOffsetY - this.overlaySprite.frameHeight(2), 2);
        }
        int x = this.ballX - this.scrollOffsetX;
        int y = this.ballY - this.scrollOffsetY;
        // Frame 1 is centred on the ball's ground point. The ball frame is then raised by
        // ballHeight, and frame 3 replaces frame 0 once ballSize is wider than frame 0.
        this.overlaySprite.drawFrame(g, x - (this.overlaySprite.frameWidth(1) >> 1), y - (this.overlaySprite.frameHeight(1) >> 1), 1);
        this.overlaySprite.drawFrame(g, x - (this.ballSize >> 1), y - (this.ballSize >> 1) - this.ballHeight, this.ballSize > this.overlaySprite.frameWidth(0) ? 3 : 0);
        // The clip is restored because drawTile leaves it at the last 16 × 16 cell.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    //pixels a full-meter shot flies
    public final int computeRange(int range, int power) {
        // Scales range by power out of 30; range 120 with power 15 gives 60.
        return range * power / 30;
    }

    public final void drawTrajectory(Graphics g, int power, int angle, int range) {
        // Zoomed, the aim uses half the range whatever the power. The view's y grows downward, so
        // the sine is negated: angle 90 gives aimDx 0 and aimDy -distance.
        int distance = this.zoomed ? range >> 1 : computeRange(range, power);
        this.aimDx = distance * cosine(angle) >> 15;
        this.aimDy = distance * -sine(angle) >> 15;
        int x = this.ballX - this.scrollOffsetX;
        int y = this.ballY - this.scrollOffsetY;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0xffffff);
        g.drawLine(x, y, x + this.aimDx, y + this.aimDy);
        g.drawArc(x + this.aimDx - 4, y + this.aimDy - 4, 8, 8, 0, 360);
    }

    public final void launchBall(int range, int power, int angle, int meter) {
        this.shotEnded = false;
        this.outOfBounds = false;
        this.inTrees = false;
        // The start is stored so returnBall can undo the shot.
        this.shotX = this.ballMapX;
        this.shotY = this.ballMapY;
        this.ballMoving = true;
        if (this.zoomed) {
            this.rolling = true;
            this.rollAngle = angle;
            // meter is a percentage. The roll is in zoomed view pixels: range 40, power 20 and
            // meter 50 give 200.
            this.rollDistance = range * power * meter / 200;
            this.rolled = 0;
            this.rollFromX = this.ballX;
            this.rollFromY = this.ballY;
        } else {
            // The flight is in map pixels. Range 120, power 30 and meter 100 give 120 pixels over
            // 6 + 5 = 11 steps.
            int distance = computeRange(range, power) * meter / 100;
            this.flightToX = this.ballMapX + (distance * cosine(angle) >> 15);
            this.flightToY = this.ballMapY - (distance * sine(angle) >> 15);
            this.flightTick = 0;
            this.flightTicks = 6 + distance / 24;
        }
    }

    private void stepBall() {
        if (this.zoomed) {
            // Steps at least 2 pixels, or a sixth of what is left, so the roll slows. For 120
            // pixels the first call moves 20, the next 16.
            int step = Math.max(2, (this.rollDistance - this.rolled) / 6);
            for (int i = 0; i < step && this.rolled < this.rollDistance; i++) {
                this.rolled++;
                this.ballX = this.rollFromX + (this.rolled * cosine(this.rollAngle) >> 15);
                this.ballY = this.rollFromY - (this.rolled * sine(this.rollAngle) >> 15);
                // Each pixel of the roll is checked. Within 4 pixels of the cup on both axes, the
                // ball snaps into it and the roll ends.
                if (Math.abs(this.ballX - this.cupX) < 5 && Math.abs(this.ballY - this.cupY) < 5) {
                    this.ballX = this.cupX;
                    this.ballY = this.cupY;
                    this.rolled = this.rollDistance;
                }
            }
            // Halving turns zoomed view pixels back into map pixels, keeping both positions
            // consistent.
            this.ballMapX = this.ballX >> 1;
            this.ballMapY = this.ballY >> 1;
            if (this.rolled >= this.rollDistance) {
                ballStopped();
            }
        } else {
            this.flightTick++;
            int t = this.flightTick;
            int n = this.flightTicks;
            // Straight-line interpolation in map pixels; t reaches n on the final step, landing
            // exactly on the target.
            this.ballMapX = this.shotX + (this.flightToX - this.shotX) * t / n;
            this.ballMapY = this.shotY + (this.flightToY - this.shotY) * t / n;
            // Height follows a parabola that peaks near 3n at mid-flight; with n 11 and t 5 it is
            // 12 × 5 × 6 / 11 = 32.
            this.ballHeight = 12 * t * (n - t) / n;
            this.ballSize = this.overlaySprite.frameWidth(this.ballHeight > 12 ? 3 : 0);
            syncBallPosition();
            if (t >= n) {
                ballStopped();
            }
        }
    }

    private void ballStopped() {
        this.ballMoving = false;
        this.rolling = false;
        this.ballHeight = 0;
        this.ballSize = this.overlaySprite.frameWidth(0);
        syncBallPosition();
        int tile = tileAt(this.ballX, this.ballY);
        // Off the map or in water counts as out of bounds, and trees set their own flag. Other
        // tiles queue message 4 for tiles up to 14, 1 for 44 to 52, or 3 for 26 to 34, but only if
        // no message is pending. Tiles 15 to 25 and 35 queue nothing.
        if (tile == -1 || tile == WATER) {
            this.outOfBounds = true;
        } else if (tile == TREES) {
            this.inTrees = true;
        } else if (this.gameState.pendingMessage == 0) {
            if (tile <= 14) {
                this.gameState.pendingMessage = 4;
            } else if (tile >= 44 && tile <= 52) {
                this.gameState.pendingMessage = 1;
            } else if (tile >= 26 && tile <= 34) {
                this.gameState.pendingMessage = 3;
            }
        }
        // Set last, so every landing flag is in place when the shot is seen as ended.
        this.shotEnded = true;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Score card">
    public final void initTable(int columns, int shown, int width, int height) {
        this.tableColumns = columns;
        this.tableShown = shown;
        this.tableWidth = width;
        this.tableHeight = height;
        this.tableRows = new Vector();
        this.tableShaded = new Vector();
        // Column 0 is the fixed label column, so scrolling starts at 1; scrollTable(0) only sets
        // the scroll flags.
        this.tableFirst = 1;
        scrollTable(0);
    }

    //cells end at the letter 'a'
    public final void addRow(String cells, boolean lines, boolean shaded) {
        Vector row = new Vector();
        int start = 0;
        // Each cell ends at an 'a', so cells cannot contain that letter, and text after the last
        // 'a' is dropped. "Xa4a5a" gives ["X", "4", "5"].
        for (int end = cells.indexOf('a'); end >= 0; end = cells.indexOf('a', start)) {
            row.addElement(cells.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[row.size()];
        row.copyInto(result);
        this.tableRows.addElement(result);
        this.tableShaded.addElement(shaded ? Boolean.TRUE : Boolean.FALSE);
    }

    public final void drawTable(Graphics g, int x, int y, int player) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setFont(this.font);
        // Needs at least one row and more than one shown column, or these divisions fail. With
        // width 176 and 6 shown, the first column is 58 and the rest (176 - 58) / 5 = 23 each.
        int rowHeight = this.tableHeight / this.tableRows.size();
        int firstWidth = this.tableWidth / 3;
        int cellWidth = (this.tableWidth - firstWidth) / (this.tableShown - 1);
        for (int r = 0; r < this.tableRows.size(); r++) {
            String[] row = (String[]) this.tableRows.elementAt(r);
            int top = y + r * rowHeight;
            // The row player + 2 is highlighted, with dark text on it.
            if (r == player + 2) {
                g.setColor(0xffcc00);
            } else {
                g.setColor(this.tableShaded.elementAt(r) == Boolean.TRUE ? 0x502070 : 0x8040a0);
            }
            g.fillRect(x, top, this.tableWidth, rowHeight);
            for (int c = 0; c < this.tableShown; c++) {
                // Screen column 0 always shows cell 0; the others show tableFirst onward. Cells
                // past a row's end stay empty.
                int column = c == 0 ? 0 : this.tableFirst + c - 1;
                int left = c == 0 ? x : x + firstWidth + (c - 1) * cellWidth;
                int width = c == 0 ? firstWidth : cellWidth;
                g.setColor(0x200020);
                g.drawRect(left, top, width, rowHeight);
                if (column < row.length) {
                    g.setColor(r == player + 2 ? 0x200020 : 0xffffff);
                    g.drawString(row[column], left + 2, top + 1, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    //2 moves the shown columns left, 3 right; the first column stays
    public final void scrollTable(int direction) {
        // With 19 columns and 6 shown, tableFirst runs from 1 to 14; scrolling right stops once 14
        // + 5 reaches 19.
        if (direction == 2 && this.tableFirst > 1) {
            this.tableFirst--;
        } else if (direction == 3 && this.tableFirst + this.tableShown - 1 < this.tableColumns) {
            this.tableFirst++;
        }
        this.canScrollLeft = this.tableFirst > 1;
        this.canScrollRight = this.tableFirst + this.tableShown - 1 < this.tableColumns;
    }
    //</editor-fold>
}
