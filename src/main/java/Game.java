/*
 * Runs the game as a MIDlet. The constructor reads the saved high score from record store "game"
 * and reads the AutoPlay property. It then builds the BoardScreen, wraps it in a full-screen
 * canvas that passes paints, key presses, key releases and hiding on to it, and starts the loop
 * thread. Each pass of the loop repaints, waits for that paint to finish, and ends the MIDlet once
 * the board reports a nonzero overlay state; it then sleeps for Timing's current period. Static
 * helpers store the high score, give random indices, hold the texts and tile codes that
 * reloadAssets loads, and draw white text in the default font.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet: a full-screen canvas showing one BoardScreen, and a loop thread that repaints it,
 * then waits Timing's period.
 */
public final class Game extends MIDlet implements Runnable {

    public static int startLevel = 1;
    /**
     * Kept as a decimal string in record 1 of store "game": the constructor reads it once and
     * saveHighScore writes it.
     */
    public static int highScore;
    /** Set when the host hides the canvas, so a running sweep pauses. */
    public static boolean timerFired;
    public static final Layout viewport = new Layout();
    /** One line of text: only its height is read. */
    public static final Layout font = new Layout();

    private static final Font systemFont = Font.getDefaultFont();
    private static final Random random = new Random();
    private static String[] texts;

    static {
        // Static initializers run in text order, so systemFont is already set here; height is the
        // only field of font that is filled in.
        font.height = systemFont.getHeight();
    }

    public final BoardScreen board;
    public final Canvas canvas;
    private boolean running = true;

    public Game() {
        try {
            // Passing true creates the store on first run. An empty store leaves highScore at 0;
            // otherwise record 1 is parsed as a decimal string.
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() > 0) {
                highScore = Integer.parseInt(new String(store.getRecord(1)));
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // getAppProperty gives null when AutoPlay is absent, and "true".equals turns that, or any
        // value other than exactly true, into false.
        Layout.autoPlay = "true".equals(getAppProperty("AutoPlay"));
        board = new BoardScreen();
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                // Resets the clip to the viewport rectangle, plus any inner clip it holds, before
                // the board draws.
                viewport.apply(g);
                board.paint(g);
            }

            protected void keyPressed(int keyCode) {
                board.checkKey(keyCode, getGameAction(keyCode));
            }

            protected void keyReleased(int keyCode) {
                board.releaseKey(keyCode, getGameAction(keyCode));
            }

            protected void hideNotify() {
                timerFired = true;
            }
        };
        canvas.setFullScreenMode(true);
        // The loop thread starts here in the constructor, before startApp makes the canvas
        // current.
        new Thread(this).start();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            canvas.repaint();
            // serviceRepaints blocks until the pending paint has run, so the overlay check below
            // sees the board as it was just drawn.
            canvas.serviceRepaints();
            // The board's overlay ends the game: Back while paused, or past the last level.
            if (board.getOverlayState() != 0) {
                // destroyApp clears running, so the loop ends after this pass's sleep;
                // notifyDestroyed tells the host that the MIDlet has ended.
                destroyApp(true);
                notifyDestroyed();
            }
            try {
                // Sleeps for whatever period Timing.delay set last; the tests see 200 ms on the
                // entry screen and per-level values during a sweep.
                Thread.sleep(Timing.getDelay());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void saveHighScore() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            byte[] data = Integer.toString(highScore).getBytes();
            // A new store has no records, so addRecord gives the first record ID 1, the ID that
            // the constructor and setRecord use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static int randomIndex(int n) {
        return random.nextInt(n);
    }

    public static String getText(int n) {
        return texts[n];
    }

    /** Reads the texts, one a line of /text.txt, and the tile codes of /codes.png. */
    public static void reloadAssets() {
        texts = new String[26];
        try {
            Reader in = new InputStreamReader(Game.class.getResourceAsStream("/text.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int count = 0;
            // Only '\n' ends a line, so a '\r' before it stays in the text, and any characters
            // after the last '\n' are not stored.
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c == '\n') {
                    texts[count++] = line.toString();
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            in.close();
            Sprite.boardCodes = new int[150 * 150];
            // With a scan length of 150, getRGB puts pixel (x, y) at index x + y * 150, matching
            // Sprite.boardCodes.
            Image.createImage("/codes.png").getRGB(Sprite.boardCodes, 0, 150, 0, 0, 150, 150);
        } catch (IOException e) {
            // Only the IOException's text is carried into the unchecked exception.
            throw new RuntimeException(e.toString());
        }
    }

    /** Draws s at (x, y) unless g is null, and returns its width. */
    public static int measureText(Graphics g, String s, int x, int y) {
        if (g != null) {
            g.setFont(systemFont);
            g.setColor(0xffffff);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // The width comes from the default font whether or not anything was drawn.
        return systemFont.stringWidth(s);
    }

    public static void drawText(Graphics g, String s, int x, int y) {
        measureText(g, s, x, y);
    }

    /** The caller has already subtracted the width of s from x. */
    public static void drawRightAligned(Graphics g, String s, int x, int y) {
        measureText(g, s, x, y);
    }

    /** Centres s across the screen; BoardScreen passes 10000 for x. */
    public static void drawCentered(Graphics g, String s, int x, int y) {
        // Minus binds tighter than the shift, so x is (SCREEN_WIDTH - width) / 2 rounded down; a
        // 60-pixel text on a 240-pixel-wide screen would start at x = 90.
        measureText(g, s, BoardScreen.SCREEN_WIDTH - measureText(null, s, 0, 0) >> 1, y);
    }
}
