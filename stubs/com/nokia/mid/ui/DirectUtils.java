package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia DirectUtils: hands out a DirectGraphics that draws through the MIDP
 * Graphics it wraps.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            /**
             * Widens each short to ARGB8888 by repeating its nibbles, then draws with drawRGB.
             * Format 444 has no alpha, so it is opaque; so is 4444 when transparency is off.
             */
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
            {
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                int[] rgb = new int[width * height];
                for(int row = 0; row < height; row++)
                {
                    for(int column = 0; column < width; column++)
                    {
                        int color = pixels[offset + row * scanlength + column];
                        int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? color >> 12 & 0xf : 0xf;
                        int red = color >> 8 & 0xf;
                        int green = color >> 4 & 0xf;
                        int blue = color & 0xf;
                        rgb[row * width + (flip ? width - 1 - column : column)] = alpha << 28 | alpha << 24 | red << 20 | red << 16
                                | green << 12 | green << 8 | blue << 4 | blue;
                    }
                }
                graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
            }

            /**
             * MIDP Graphics cannot read pixels back, so this plain stand-in leaves the array as it
             * is.
             */
            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
            {
            }
        };
    }
}
