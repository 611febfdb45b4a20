/*
 * MIDlet entry point. The constructor records the single instance and creates and starts the main
 * canvas, and startApp makes that canvas current. destroyApp shuts the canvas down, runs a garbage
 * collection, waits 200 ms and then reports the MIDlet destroyed.
 */
package RENTENO;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RENTENO_2 extends MIDlet {
    private MainCanvas mainCanvas;
    private static RENTENO_2 instance;

    public RENTENO_2() {
        instance = this;
        mainCanvas = new MainCanvas();
        mainCanvas.start();
    }

    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(mainCanvas);
    }

    protected void pauseApp() {
    }

    protected synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        mainCanvas.shutdown();
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    /**
     * Returns null until the constructor has run.
     */
    public static RENTENO_2 getInstance() {
        return instance;
    }
}
