package RENTENO;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in the headless emulator with the target-phone device, its record stores in
 * files under a fresh home folder of this JVM, and presses its keys.
 */
final class Phone {
    /**
     * Key codes of the target device; ListPanel reads -1 and -4 as the soft keys.
     */
    static final int SOFT_LEFT = -1;
    static final int SOFT_RIGHT = -4;
    static final int UP = -59;
    static final int DOWN = -60;
    static final int LEFT = -61;
    static final int RIGHT = -62;
    static final int FIRE = -26;
    static final File SMS;

    static MainCanvas canvas;

    static {
        try {
            // A fresh home per JVM keeps record stores from earlier runs out.
            File home = Files.createTempDirectory("renteno").toFile();
            System.setProperty("user.home", home.getPath());
            SMS = new File(home, "sms.txt");
            System.setProperty("renteno.sms.file", SMS.getPath());
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Phone() {
    }

    static MainCanvas start() throws Exception {
        return start(false);
    }

    /**
     * Ends the MIDlet that runs, if any, drops its saved options unless keepStore, then starts a
     * new one and waits for the main menu.
     */
    static MainCanvas start(boolean keepStore) throws Exception {
        // Shuts down only a MIDlet that still has a context, then waits until that context is
        // gone.
        if (canvas != null && MIDletBridge.getMIDletContext(RENTENO_2.getInstance()) != null) {
            canvas.shutdown();
            awaitDestroyed();
        }
        if (!keepStore && canvas != null) {
            RecordStore.deleteRecordStore("options");
        }
        // screenState is static and survives the last run; reset it so the wait cannot pass on a
        // stale 4.
        MainCanvas.screenState = 0;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device",
                "org/microemu/device/default/renteno.xml", "RENTENO.RENTENO_2"});
        await(() -> Display.getDisplay(RENTENO_2.getInstance()).getCurrent() != null && MainCanvas.screenState == 4);
        canvas = (MainCanvas) Display.getDisplay(RENTENO_2.getInstance()).getCurrent();
        return canvas;
    }

    static void awaitDestroyed() throws Exception {
        await(() -> MIDletBridge.getMIDletContext(RENTENO_2.getInstance()) == null);
    }

    /** Presses and releases a key, leaving the loop time to act on it. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        // The loop must see the press before the release clears it.
        Thread.sleep(120);
        canvas.keyReleased(code);
        Thread.sleep(80);
    }

    /** Presses a key on a field that is not on the screen, the test acting as the loop. */
    static void press(FormItem field, int gameAction) throws Exception {
        field.keyPressed(0, gameAction);
        // layout stands in for the loop between press and release.
        Thread.sleep(30);
        field.layout();
        field.keyReleased(0, gameAction);
    }

    /** Types digit keys, each press of a key on its own, with a pause after the last. */
    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // A char passes its code, and the digit characters equal the MIDP number-key codes.
            key(keys.charAt(i));
        }
        Thread.sleep(800);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times, 50 ms apart, then fails with "timed out".
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    /** From the main menu, opens text number text of category number category (screen 9). */
    static void openText(int category, int text) throws Exception {
        for (int i = 0; i < category; i++) {
            key(DOWN);
        }
        key(FIRE);
        for (int i = 0; i < text; i++) {
            key(DOWN);
        }
        key(FIRE);
        await(() -> MainCanvas.screenState == 9);
    }

    /** Paints the screen into an image and returns its pixels, 0xRRGGBB. */
    static int[] screen() {
        Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[MainCanvas.screenWidth * MainCanvas.screenHeight];
        image.getRGB(rgb, 0, MainCanvas.screenWidth, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is dropped so that pixels compare as 0xRRGGBB.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }
}
