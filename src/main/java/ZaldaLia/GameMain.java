/*
 * Starts the game as a MIDlet. The first startApp builds the canvas and shows it, later startApp
 * and pauseApp calls pass resume and pause on to the canvas, and exitMidlet shuts the MIDlet down.
 */
package ZaldaLia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class GameMain extends MIDlet {

    private GameCanvas canvas;
    private Display display;
    /**
     * Set in the constructor so other code can reach the running MIDlet, for example to call
     * exitMidlet.
     */
    public static GameMain instance;

    public GameMain() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            return;
        }
        if (canvas.paused) {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        if (!canvas.paused) {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void exitMidlet() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
}
