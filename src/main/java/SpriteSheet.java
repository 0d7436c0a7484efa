import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of 8-bit images with its palettes, frames and animations, as the pack tool writes it
 * (tools/Pack.java, little-endian): u8 palette count, each palette a u8 colour count and that
 * many u32 ARGB; u16 image count, each a u8 width and height; u16 frame count, each a u8 image
 * and s16 x and y offsets; u8 animation count, each a u8 length and that many u8 frame and
 * duration pairs; then the pixels of all images back to back, one palette index a byte.
 */
public final class SpriteSheet {
    public static int[] loadState = new int[1];
    // Lines of text are spaced 20 apart; the message band is sized by this.
    public static int lineHeight = 20;
    public int paletteCount;
    public int[][] palettes;
    public byte[] pixels;
    public short[] frameOffsets;
    public int[] widths;
    public int[] heights;
    public int[] frameImages;
    public int[] frameX;
    public int[] frameY;
    public int[][] animations;
    // Images by palette, then image index; made by prepare, or on first use from the pixels.
    public Image[][] images;

    public final void load(byte[] data) {
        int pos = 0;
        paletteCount = data[pos++] & 255;
        palettes = new int[paletteCount][];
        for (int p = 0; p < paletteCount; p++) {
            palettes[p] = new int[data[pos++] & 255];
            for (int i = 0; i < palettes[p].length; i++) {
                palettes[p][i] = readInt(data, pos);
                pos += 4;
            }
        }
        int count = readShort(data, pos);
        pos += 2;
        widths = new int[count];
        heights = new int[count];
        frameOffsets = new short[count];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            widths[i] = data[pos++] & 255;
            heights[i] = data[pos++] & 255;
            frameOffsets[i] = (short)offset;
            offset += widths[i] * heights[i];
        }
        count = readShort(data, pos);
        pos += 2;
        frameImages = new int[count];
        frameX = new int[count];
        frameY = new int[count];
        for (int i = 0; i < count; i++) {
            frameImages[i] = data[pos++] & 255;
            frameX[i] = (short)readShort(data, pos);
            frameY[i] = (short)readShort(data, pos + 2);
            pos += 4;
        }
        animations = new int[data[pos++] & 255][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new int[(data[pos++] & 255) * 2];
            for (int j = 0; j < animations[i].length; j++) {
                animations[i][j] = data[pos++] & 255;
            }
        }
        pixels = new byte[offset];
        System.arraycopy(data, pos, pixels, 0, offset);
        images = new Image[paletteCount][];
    }

    // Little-endian reads, unsigned: a u16 and a u32.
    private static final int readShort(byte[] data, int n) {
        return (data[n] & 255) | (data[n + 1] & 255) << 8;
    }

    private static final int readInt(byte[] data, int n) {
        return readShort(data, n) | readShort(data, n + 2) << 16;
    }

    /**
     * Makes the Images of images first..last (-1: to the end) in a palette, first copying
     * palette source into it when source >= 0.
     */
    public final void prepare(int palette, int first, int last, int source) {
        if (palettes.length < paletteCount) {
            int[][] grown = new int[paletteCount][];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
            Image[][] grownImages = new Image[paletteCount][];
            System.arraycopy(images, 0, grownImages, 0, images.length);
            images = grownImages;
        }
        if (source >= 0) {
            palettes[palette] = new int[palettes[source].length];
            System.arraycopy(palettes[source], 0, palettes[palette], 0, palettes[source].length);
        }
        if (last < 0) {
            last = widths.length - 1;
        }
        for (int i = first; i <= last; i++) {
            makeImage(palette, i);
        }
    }

    /**
     * Recolours palette source into palette with a recolour resource (u8 count, then pairs of
     * u8 index and u32 ARGB) and remakes that palette's Images.
     */
    public final void applyPalette(int palette, int source, byte[] data) {
        int[] colours = new int[palettes[source].length];
        System.arraycopy(palettes[source], 0, colours, 0, colours.length);
        int pos = 1;
        for (int i = 0; i < (data[0] & 255); i++) {
            colours[data[pos] & 255] = readInt(data, pos + 1);
            pos += 5;
        }
        palettes[palette] = colours;
        for (int i = 0; i < widths.length; i++) {
            makeImage(palette, i);
        }
    }

    private final Image makeImage(int palette, int image) {
        if (images[palette] == null) {
            images[palette] = new Image[widths.length];
        }
        int size = widths[image] * heights[image];
        int[] rgb = new int[size];
        int offset = frameOffsets[image] & 65535;
        for (int i = 0; i < size; i++) {
            rgb[i] = palettes[palette][pixels[offset + i] & 255];
        }
        return images[palette][image] = Image.createRGBImage(rgb, widths[image], heights[image], true);
    }

    private final Image getImage(int palette, int image) {
        // Prepared sheets have dropped their pixels; the others make their Images when first drawn.
        if (images[palette] == null || images[palette][image] == null) {
            return makeImage(palette, image);
        }
        return images[palette][image];
    }

    /**
     * Draws a frame at its own offset from (x, y); flags bit 1 mirrors it about x.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int flags, int palette, int extra) {
        int image = frameImages[frame];
        if ((flags & 1) != 0) {
            g.drawRegion(getImage(palette, image), 0, 0, widths[image], heights[image], Sprite.TRANS_MIRROR, x - frameX[frame] - widths[image], y + frameY[frame], 20);
            return;
        }
        g.drawImage(getImage(palette, image), x + frameX[frame], y + frameY[frame], 20);
    }

    /**
     * Draws a bare image with its top-left at (x, y).
     */
    public final void drawPiece(Graphics g, int piece, int x, int y, int flags) {
        g.drawImage(getImage(0, piece), x, y, 20);
    }
}
