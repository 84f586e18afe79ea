import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut into frames. The sprite file /kN.hex holds hex numbers: the sprite's width and
 * height, then x, y, width and height of each frame. The pixels are in /kN.png beside it.
 */
public final class Sprite {

    /**
     * The tile code at each pixel of the 150 by 150 tile area (index x + y * 150) in its low
     * byte, 0 off the tiles. Game.reloadAssets reads it.
     */
    public static int[] boardCodes;

    public int width;
    public int height;
    /** Each frame's source x, y, width and height in the picture, then its place in the sprite. */
    public int[][] frames;
    private Image image;
    private int transform;

    public static Sprite load(int backdrop, int flags) {
        return load("/k" + backdrop + ".hex", flags);
    }

    public static Sprite load(String path) {
        return load(path, 0);
    }

    /** Flag 0x20 mirrors left to right and 0x400 top to bottom. */
    public static Sprite load(String path, int flags) {
        Sprite sprite = new Sprite();
        int[] values = new int[256];
        int count = 0;
        try {
            InputStream in = Sprite.class.getResourceAsStream(path);
            boolean inNumber = false;
            for (int c = in.read(); c >= 0; c = in.read()) {
                int digit = Character.digit((char) c, 16);
                if (digit >= 0) {
                    values[count] = values[count] * 16 + digit;
                    inNumber = true;
                } else if (inNumber) {
                    count++;
                    inNumber = false;
                }
            }
            in.close();
            sprite.image = Image.createImage(path.substring(0, path.length() - 3) + "png");
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
        boolean mirrorX = (flags & 0x20) != 0;
        boolean mirrorY = (flags & 0x400) != 0;
        sprite.width = values[0];
        sprite.height = values[1];
        sprite.frames = new int[(count - 2) / 4][];
        for (int i = 0; i < sprite.frames.length; i++) {
            int x = values[2 + i * 4];
            int y = values[3 + i * 4];
            int w = values[4 + i * 4];
            int h = values[5 + i * 4];
            sprite.frames[i] = new int[] { x, y, w, h, mirrorX ? sprite.width - x - w : x,
                    mirrorY ? sprite.height - y - h : y };
        }
        // Both mirrors together give TRANS_ROT180.
        sprite.transform = (mirrorX ? TRANS_MIRROR : 0) | (mirrorY ? TRANS_MIRROR_ROT180 : 0);
        return sprite;
    }

    /** Draws a frame with the sprite's top-left corner at (x, y). */
    public final void draw(Graphics g, int frame, int x, int y) {
        int[] f = frames[frame];
        g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x + f[4], y + f[5],
                Graphics.TOP | Graphics.LEFT);
    }
}
