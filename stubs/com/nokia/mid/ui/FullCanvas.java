// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas: a Canvas that takes the whole screen; only the members Game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
