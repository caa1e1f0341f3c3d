package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia direct-pixel graphics: the two calls T80Canvas makes. Pixels are 16-bit
 * shorts in format 444 (0x0RGB, opaque) or 4444 (0xARGB).
 */
public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;

    int TYPE_USHORT_444_RGB = 444;

    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
