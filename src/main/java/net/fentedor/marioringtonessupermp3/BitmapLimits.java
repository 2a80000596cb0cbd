package net.fentedor.marioringtonessupermp3;

/**
 * Largest bitmap size the screen's canvas can draw, in pixels. MaxTextureSizeLinearLayout records
 * it on its first hardware-accelerated draw; until then it holds a size every device supports.
 */
public class BitmapLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
