/*
 * Draws one frame from an image laid out as a grid of equal frames, numbered row by row from 0.
 * The constructor derives the grid size from the image. drawAt clips to the frame rectangle and
 * draws the whole image shifted so the chosen frame lands inside it. The copy constructor shares
 * another sheet's image and grid data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{

    /**
     * This is the frame drawAt uses; setFrame sets currentFrame, not this field.
     */
    int frameIndex;
    int offsetX;
    int offsetY;
    boolean visible = true;
    public Image sheet;
    int frameWidth;
    int frameHeight;
    int columns;
    int rows;
    public int animTick;
    public int animStep;
    public int clipWidth;
    public int clipHeight;

    boolean[] collisionFlags;
    byte[][] tileMap;
    short[][] tileData;
    int currentFrame;
    int animCounter;
    int animPhase;

    public SpriteSheet(Image image, int frameWidth, int frameHeight)
    {
        sheet = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        // Integer division drops partial frames: a 100-pixel-wide image with 32-pixel frames gives
        // 3 columns.
        columns = image.getWidth() / frameWidth;
        rows = image.getHeight() / frameHeight;

        animStep = 0;
        animTick = 0;
        clipWidth = frameWidth;
        clipHeight = frameHeight;
    }

    /**
     * Shares the image and the three arrays by reference, while offset, frame index and clip size
     * keep their defaults.
     */
    public SpriteSheet(SpriteSheet source)
    {

        sheet = source.sheet;

        frameWidth = source.frameWidth;
        frameHeight = source.frameHeight;

        columns = source.columns;
        rows = source.rows;

        collisionFlags = source.collisionFlags;
        tileMap = source.tileMap;
        tileData = source.tileData;
    }

    public void setFrameIndex(int sequenceIndex)
    {
        frameIndex = sequenceIndex;
    }

    public void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    public void setVisible(boolean flag)
    {
        visible = flag;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public int getFrameWidth()
    {
        return frameWidth;
    }

    public int getFrameHeight()
    {
        return frameHeight;
    }

    public int getOffsetX()
    {
        return offsetX;
    }

    public int getOffsetY()
    {
        return offsetY;
    }

    public void draw(Graphics graphics)
    {
        drawAt(graphics, 0, 0);
    }

    public void drawAt(Graphics g, int x, int y)
    {
        if (!visible)
        {
            return;
        }

        int backupClipX = g.getClipX();
        int backupClipY = g.getClipY();
        int backupClipW = g.getClipWidth();
        int backupClipH = g.getClipHeight();

        // Clip to the frame rectangle and draw the whole sheet shifted so
        // that the current frame lands inside it.
        g.setClip(offsetX + x, offsetY + y, frameWidth, frameHeight);
        // With 3 columns and 32x32 frames, frame 4 sits in column 1, row 1, so the image is drawn
        // 32 pixels left of and 32 above the clip origin.
        g.drawImage(sheet, offsetX + x - frameIndex % columns * frameWidth,
                offsetY + y - frameIndex / columns * frameHeight,
                Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip so that later drawing is not confined to this frame.
        g.setClip(backupClipX, backupClipY, backupClipW, backupClipH);
    }

    public void setFrame(int anim)
    {
        currentFrame = anim;
        animCounter = animPhase = 0;
    }
}
