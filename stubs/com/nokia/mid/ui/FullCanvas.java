/*
 * Stand-in for Nokia's FullCanvas, which no package registry serves: a MIDP 2.0 Canvas that asks the
 * host for full-screen mode, so the game draws over the whole 176x208 display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand; this stub inherits Canvas's
 * addCommand.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
