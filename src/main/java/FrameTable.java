import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameTable {

    public short frameIndex = 0;

    /*
     * Each entry packs width, height, x offset and y offset
     * into one byte each, from the high byte down.
     */
    public int[] frameData;

    public Image spriteSheet;
    
    /**
     * Clips to the frame's box and shifts the whole sheet so the frame's sheet position lands at
     * x, y; for example, 0x10200408 is a 16x32 frame taken from 4, 8.
     */
    public final void drawFrame(Graphics g, int x, int y, int fd) {
    	int sprite = frameData[fd];
        int imageWidth = (sprite >> 24) & 0xFF;
        int imageHeight = (sprite >> 16) & 0xFF;
        int spriteOffsetX = (sprite >> 8) & 0xFF;
        int spriteOffsetY = sprite & 0xFF;
        g.setClip(x, y, imageWidth, imageHeight);
        g.drawImage(spriteSheet, x - spriteOffsetX, y - spriteOffsetY, Graphics.LEFT | Graphics.TOP);
    }
    
    public final int frameWidth(int fd) { return (frameData[fd] >> 24) & 0xFF; }
    
    public final int frameHeight(int fd) { return (frameData[fd] >> 16) & 0xFF; }
    
}
