/*
 * The MIDlet the phone starts: on the first startApp it creates the game canvas, makes it the
 * current display and starts the canvas's frame loop on its own thread. destroyApp ends the app.
 */
package spyhunter;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class SshMidlet extends MIDlet {
    public static SshMidlet instance;
    public static GameCanvas canvas;

    protected final void startApp() {
        if (SshMidlet.canvas == null) {
            SshMidlet.instance = this;
            SshMidlet.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(SshMidlet.canvas);
            new Thread(SshMidlet.canvas).start();
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
}
