/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves; it holds
 * only what MapCanvas uses. A Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    /**
     * Nokia's FullCanvas throws on addCommand; this one accepts commands.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
