/*
 * Drives the game through MicroEmulator's Headless host, started once for the class with records
 * kept in memory and a temporary JAD file as its properties. Each test restarts the MIDlet after
 * writing AutoPlay into that file, then acts on it either by pressing keys through the display or
 * by setting board fields and calling checkKey on the event thread. serially queues work with
 * callSerially and waits for it, so a paint or key already queued has finished before the test
 * reads board state; waitFor polls a condition before doing the same. The checks compare
 * board.state against the constants below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** Plays the game in MicroEmulator's Headless host, keys sent through the canvas. */
public class GameTest {

    /**
     * The board.state values that the tests compare against.
     */
    static final int ENTRY = 0, IDLE = 2, PAUSED = 3, LEVEL_COMPLETE = 4, LEVEL_DONE = 5,
            GAME_OVER = 8, MESSAGE = 10, MESSAGE_THEN_NEXT = 11;

    static File properties;
    static Game game;
    static BoardScreen board;

    @BeforeClass
    public static void startHost() throws Exception {
        System.setProperty("java.awt.headless", "true");
        properties = File.createTempFile("game", ".jad");
        properties.deleteOnExit();
        // Records are kept in memory, so the high score written by one start is still there when
        // the next start in the same run reads it.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", properties.getPath(), "Game" });
    }

    static Common host() {
        return (Common) MIDletBridge.getMicroEmulator();
    }

    /** Starts the MIDlet anew, as the launcher does; startLevel as a fresh VM has it. */
    static void start(boolean autoPlay) throws Exception {
        FileWriter out = new FileWriter(properties);
        out.write("AutoPlay: " + autoPlay + "\n");
        out.close();
        // startLevel is static, so it keeps its value across restarts in this VM; resetting it
        // makes each start begin at level 1.
        Game.startLevel = 1;
        host().initMIDlet(true);
        game = (Game) host().getLauncher().getCurrentMIDlet();
        board = game.board;
        // Once the canvas is current, startApp has run and keys reach the board.
        waitFor(() -> Display.getDisplay(game).getCurrent() == game.canvas);
    }

    /** Waits for the condition, then for the paint under way to end. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails after 500 tries, about five seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
        }
        // The empty task runs only after events already queued, so a paint in progress has ended
        // when this returns.
        serially(() -> { });
    }

    /** Runs r on the running MIDlet's event thread, between paints and keys, and waits for it. */
    static void serially(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(host().getLauncher().getCurrentMIDlet()).callSerially(() -> {
            r.run();
            done.countDown();
        });
        done.await();
    }

    static void key(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
        // A press and release make one full key stroke; the board sees both through checkKey and
        // releaseKey.
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        serially(() -> { });
    }

    static void fire() throws InterruptedException {
        // Uses the key code that this canvas maps to the FIRE game action.
        key(game.canvas.getKeyCode(Canvas.FIRE));
    }

    static void startSweep() throws Exception {
        fire();
        waitFor(() -> board.state == IDLE);
    }

    /**
     * Stops the sweep at cursor offsets (x, y), as FIRE does when the sweep reaches them. The
     * cursor's middle then lies at (x + 3, y + 3) in the tile area.
     */
    static void pick(int x, int y) throws InterruptedException {
        // Setting the fields and pressing FIRE in one event-thread task keeps the sweep from
        // moving the cursor in between; selectState 2 is the value the board needs for FIRE to
        // stop the sweep.
        serially(() -> {
            board.cursorOffsetX = x;
            board.cursorOffsetY = y;
            board.selectState = 2;
            board.checkKey(game.canvas.getKeyCode(Canvas.FIRE), Canvas.FIRE);
        });
        // The pick has resolved once selectState has left 3.
        waitFor(() -> board.selectState != 3);
    }

    /** Picks tile i at the first cursor step that lands on the tile where it is drawn. */
    static void pickTile(int i) throws InterruptedException {
        // Tiles are split 26 to a sheet, so tile 27 is frame 1 of sheet 1; frame[4] and frame[5]
        // give where the frame sits in its sprite.
        int[] frame = board.tileSprites[i / 26].frames[i % 26];
        // Adding 4 and flooring to a multiple of 8 picks the nearest cursor step; a tile at offset
        // 13 gives (13 + 4) / 8 * 8 = 16, with the cursor's middle at 19.
        pick((board.tileOffsetX[i] + frame[4] + 4) / 8 * 8,
                (board.tileOffsetY[i] + frame[5] + 4) / 8 * 8);
    }

    static void miss() throws InterruptedException {
        // An x offset of -16 puts the cursor's middle at -13, left of the tile area, so no tile is
        // hit.
        pick(-16, 0);
    }

    static int backdropColour() {
        Image image = Image.createImage(BoardScreen.SCREEN_WIDTH, BoardScreen.SCREEN_HEIGHT);
        // Draws backdrop frame 0 on a blank image and samples pixel (10, 10), which the tests use
        // to tell backdrops apart.
        board.backdrop.draw(image.getGraphics(), 0, 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        return pixel[0];
    }

    @Test
    public void entryScreenShowsLevelOneAndTheHighScore() throws Exception {
        start(false);
        assertEquals(ENTRY, board.state);
        assertEquals(1, board.level);
        assertEquals("Level", board.levelLabel);
        assertEquals("High score", board.highScoreLabel);
        boolean blink = board.blinkOn;
        // The entry screen blinks on the loop's 200 ms period.
        waitFor(() -> board.blinkOn != blink);
        assertEquals(200, Timing.getDelay());
    }

    @Test
    public void fireStartsTheSweep() throws Exception {
        start(false);
        startSweep();
        assertEquals(BoardScreen.LEVEL_DELAYS[1], Timing.getDelay());
        int x = board.cursorOffsetX;
        waitFor(() -> board.cursorOffsetX != x);
        // The cursor moves in whole 8-pixel steps.
        assertEquals(0, Math.abs(board.cursorOffsetX - x) % 8);
    }

    @Test
    public void highScoreSurvivesANewStart() throws Exception {
        start(false);
        startSweep();
        pickTile(4);
        for (int i = 0; i < 3; i++) {
            // Three misses, each followed by FIRE, end the game and return to the entry screen.
            miss();
            fire();
        }
        int saved = Game.highScore;
        assertTrue(saved >= 1);
        // After the static is zeroed, only the constructor's read from the record store can bring
        // the saved value back.
        Game.highScore = 0;
        start(false);
        assertEquals(saved, Game.highScore);
    }

    @Test
    public void softKeysPauseResumeAndLeave() throws Exception {
        start(false);
        startSweep();
        key(Timing.fireKey);
        assertEquals(PAUSED, board.state);
        waitFor(() -> Timing.getDelay() == 200);
        key(Timing.fireKey);
        assertEquals(IDLE, board.state);
        assertEquals(BoardScreen.LEVEL_DELAYS[1], Timing.getDelay());
        // Back pauses a running sweep; a second Back while paused ends the MIDlet and the launcher
        // takes its place.
        key(Timing.backKey);
        assertEquals(PAUSED, board.state);
        key(Timing.backKey);
        waitFor(() -> host().getLauncher().getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void hidingTheCanvasPausesTheSweep() throws Exception {
        start(false);
        startSweep();
        // Showing another screen calls the canvas's hideNotify; when the canvas returns, the board
        // pauses and will resume to IDLE.
        Display.getDisplay(game).setCurrent(new Form("Call"));
        Display.getDisplay(game).setCurrent(game.canvas);
        waitFor(() -> board.state == PAUSED);
        assertEquals(IDLE, board.resumeState);
    }

    @Test
    public void starSkipsALevelOnlyWithAutoPlay() throws Exception {
        start(false);
        key(Canvas.KEY_STAR);
        assertEquals(ENTRY, board.state);
        assertEquals(1, board.level);
        start(true);
        key(Canvas.KEY_STAR);
        assertEquals(LEVEL_COMPLETE, board.state);
        assertEquals(2, board.level);
    }

    @Test
    public void pickClearsItsPairAndAMissCostsALife() throws Exception {
        start(false);
        startSweep();
        // Tile 4 pairs with tile 7 as pair 1, worth 1 point, leaving 19 pairs.
        pickTile(4); // pair 1, plain
        assertTrue(!board.tileVisible[4] && !board.tileVisible[7] && board.tileVisible[3]);
        assertEquals(1, board.score);
        assertEquals(19, board.remainingPairs);
        assertEquals(1, board.selectState);
        miss();
        assertEquals(2, board.lives);
        assertEquals(MESSAGE, board.state);
        assertEquals("Miss", board.messageText);
        fire();
        assertEquals(IDLE, board.state);
        // The place of a cleared pair counts as a miss, costing a second life.
        pickTile(4); // the cleared pair is now a miss
        assertEquals(1, board.lives);
    }

    @Test
    public void doubleTripleAndSpecialsClearExtraPairs() throws Exception {
        // tile, its pair (0 for a special), points for the pick, pairs it clears in all
        int[][] cases = { { 3, 20, 40, 2 }, { 1, 20, 60, 3 }, { 24, 0, 25, 3 }, { 25, 0, 50, 4 } };
        for (int[] c : cases) {
            start(false);
            startSweep();
            pickTile(c[0]);
            int cleared = 0;
            int points = c[2];
            // Each extra cleared pair adds its own number to the score; the picked tile's own pair
            // adds nothing more.
            for (int pair = 1; pair <= 20; pair++) {
                if (!board.pairAvailable[pair - 1]) {
                    cleared++;
                    points += pair == c[1] ? 0 : pair;
                }
            }
            assertEquals(c[3], cleared);
            assertEquals(20 - cleared, board.remainingPairs);
            assertEquals(points, board.score);
            assertEquals(MESSAGE, board.state);
        }
    }

    @Test
    public void clearingAllPairsLeadsToTheNextLevel() throws Exception {
        start(false);
        startSweep();
        int firstBackdrop = backdropColour();
        // Picks visible tiles in index order until no pairs remain, dismissing each message with
        // FIRE.
        for (int i = 0; board.remainingPairs > 0; i++) {
            if (board.tileVisible[i]) {
                pickTile(i);
                if (board.state == MESSAGE) {
                    fire();
                }
            }
        }
        // The last clear may show a message before moving on to the next level.
        if (board.state == MESSAGE_THEN_NEXT) {
            fire();
        }
        assertEquals(LEVEL_COMPLETE, board.state);
        fire();
        assertEquals(LEVEL_DONE, board.state);
        fire();
        waitFor(() -> board.state == ENTRY);
        assertEquals(2, board.level);
        // Level 2 uses a different backdrop, and its sweep uses its own delay.
        assertNotEquals(firstBackdrop, backdropColour());
        startSweep();
        assertEquals(BoardScreen.LEVEL_DELAYS[2], Timing.getDelay());
    }

    @Test
    public void threeMissesEndTheGameAndFireRestartsTheLevel() throws Exception {
        start(false);
        startSweep();
        miss();
        fire();
        miss();
        fire();
        miss();
        // The third miss takes the last life and ends the game at once; FIRE then restarts level 1
        // with three lives.
        assertEquals(0, board.lives);
        assertEquals(GAME_OVER, board.state);
        fire();
        waitFor(() -> board.state == ENTRY);
        assertEquals(3, board.lives);
        assertEquals(1, board.level);
    }

    @Test
    public void mirroredFrameLandsInTheOppositeCorner() throws Exception {
        start(false);
        // 0x8420 includes both 0x20 and 0x400, so the frames are mirrored both ways and drawn
        // turned by 180 degrees.
        Sprite tiles = Sprite.load("/k21.hex", 0x8420);
        Image image = Image.createImage(75, 75);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 75, 75);
        tiles.draw(g, 0, 0, 0); // frame 0: 12 by 14 at (0, 1) before mirroring
        int[] pixels = new int[75 * 75];
        image.getRGB(pixels, 0, 75, 0, 0, 75, 75);
        // The checks expect a 75 by 75 sprite: frame 0 then lands at x = 75 - 0 - 12 = 63 and y =
        // 75 - 1 - 14 = 60, covering 63 to 74 across and 60 to 73 down.
        assertNotEquals(0, pixels[63 + 60 * 75] & 0xffffff);
        assertNotEquals(0, pixels[74 + 73 * 75] & 0xffffff);
        assertEquals(0, pixels[62 + 60 * 75] & 0xffffff);
        assertEquals(0, pixels[63 + 59 * 75] & 0xffffff);
        assertEquals(0, pixels[74 + 74 * 75] & 0xffffff);
        assertEquals(0, pixels[0] & 0xffffff);
        // The unmirrored sheet's first frame, tile 0, lies in the board's top-left corner.
        Image screen = Image.createImage(BoardScreen.SCREEN_WIDTH, BoardScreen.SCREEN_HEIGHT);
        int[] shown = new int[1];
        int[] hidden = new int[1];
        // (3, 3) in the tile area; the board is drawn 14 pixels down
        int x = board.getOffsetX() + 5;
        int y = board.getOffsetY() + 19;
        // Both draws run on the event thread, so no paint can run between them; requestRedraw
        // makes each drawBoard draw the whole board.
        serially(() -> {
            board.requestRedraw();
            board.drawBoard(screen.getGraphics());
            screen.getRGB(shown, 0, 1, x, y, 1, 1);
            board.tileVisible[0] = false;
            board.requestRedraw();
            board.drawBoard(screen.getGraphics());
            screen.getRGB(hidden, 0, 1, x, y, 1, 1);
        });
        assertNotEquals(shown[0], hidden[0]);
        // With tile 0 hidden, the sampled pixel shows the backdrop.
        assertEquals(backdropColour(), hidden[0]);
    }
}
