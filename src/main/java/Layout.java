import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text metrics and a screen rectangle: Game's viewport, which its paint applies, and the box of
 * one line of text.
 */
public final class Layout {

    public static int lineHeight = Font.getDefaultFont().getHeight();
    /** The space between the lines of a panel. */
    public static int padding = 2;
    /** Set by the MIDlet's application property AutoPlay: true lets '*' skip a level. */
    public static boolean autoPlay;

    public int x;
    public int y;
    public int width;
    public int height;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** A clip inside the bounds, relative to them; an empty one clips to the bounds alone. */
    public final void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public final void apply(Graphics g) {
        g.setClip(x, y, width, height);
        if (clipWidth > 0 && clipHeight > 0) {
            g.clipRect(x + clipX, y + clipY, clipWidth, clipHeight);
        }
    }
}
