// Stand-in for the phone maker's com.nokia.mid.ui.FullCanvas: a Canvas that covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    /**
     * Commands can be added here; Nokia's FullCanvas refuses them with IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
