package image;

/**
 * An image: its encoded bytes in a format, and its size; a mask also has one byte a pixel,
 * 0xFF for sky.
 */
public class ImageData {
    public enum Format { JPEG, PNG }

    private final Format format;
    private final byte[] bytes;
    private final int width, height;
    /**
     * For a mask there is one byte a pixel, with 0xFF for sky. Both arrays are kept as passed, not
     * copied.
     */
    private final byte[] pixels;

    public ImageData(Format format, byte[] bytes, int width, int height, byte[] pixels) {
        this.format = format;
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public Format getFormat() { return format; }
    public byte[] getBytes() { return bytes; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public byte[] getPixels() { return pixels; }
}
