package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia full-screen canvas: a MIDP 2.0 Canvas switched to full-screen mode,
 * which is what the Nokia class gives on its own phones.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
