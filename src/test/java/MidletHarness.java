import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in this JVM inside MicroEmulator's real classes without a window, the way
 * org.microemu.app.Headless does, but with file record stores (under ${user.home}/.microemulator,
 * which the pom points into target/) and the system class loader, so a test sees the MIDlet's statics.
 */
public class MidletHarness {

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static NoUiDisplayComponent screen;
    private static MIDlet midlet;

    /** Starts the MIDlet class (destroying the one before); args as for Headless, e.g. "--resizableDevice", "128", "128". */
    @SuppressWarnings("unchecked")
    public static MIDlet start(String className, String[] args) {
        // Each start gets a new display component, and screen() reads the one from the latest
        // start.
        screen = new NoUiDisplayComponent();
        final DisplayComponent component = screen;
        Common emulator = new Common(new EmulatorContext() {
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources come through the running MIDlet's class, so names like "/p0" resolve
                // on the test classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        });
        // "--rms file" keeps record stores on disk across starts, which the restart tests need.
        // "--usesystemclassloader" loads the MIDlet with the tests' own loader; with a separate
        // loader, Game would be a different class and its statics would not be the ones the tests
        // read.
        ArrayList params = new ArrayList(Arrays.asList(new String[] {"--rms", "file", "--usesystemclassloader"}));
        params.addAll(Arrays.asList(args));
        // The class name goes last, after the options, as Headless takes it.
        params.add(className);
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A failed start leaves no MIDlet or an earlier one, so the check is by class name.
        if (midlet == null || !midlet.getClass().getName().equals(className)) {
            throw new AssertionError("MIDlet " + className + " did not start (see the log above)");
        }
        // Waits up to 100 × 20 ms = 2 s for the first setCurrent; it returns even if nothing is
        // shown by then.
        for (int i = 0; i < 100 && current() == null; i++) {
            sleep(20);
        }
        return midlet;
    }

    public static MIDlet start(String className) {
        return start(className, new String[0]);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Ends the running MIDlet as the emulator does (destroyApp(true)). */
    public static void stop() throws Exception {
        // With no MIDlet this does nothing, so calling stop twice is harmless.
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        if (context != null && context.getMIDletAccess() != null) {
            context.getMIDletAccess().destroyApp(true);
        }
        midlet = null;
    }

    /** Deletes every record store of the emulator's suites (call before start for a clean phone). */
    public static void deleteRecordStores() {
        // Only directories named "suite-…" hold record stores; listFiles gives null when the
        // config path is missing.
        File[] suites = Config.getConfigPath().listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].getName().startsWith("suite-") ? suites[i].listFiles() : null;
            for (int j = 0; stores != null && j < stores.length; j++) {
                // Files are deleted, and a delete that fails is not reported.
                stores[j].delete();
            }
        }
    }

    /** The running MIDlet's display, null once it has ended. */
    private static DisplayAccess display() {
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        MIDletAccess access = context == null ? null : context.getMIDletAccess();
        // Each step can be null once the MIDlet has ended.
        return access == null ? null : access.getDisplayAccess();
    }

    /** The shown Displayable (the Game canvas, a Form, ...); null before setCurrent is served or after the end. */
    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Queues key events as the phone's keypad does; the MIDlet's event thread delivers them. */
    public static void keyPressed(int keyCode) {
        DisplayAccess display = display();
        if (display != null) {
            // With no display, the key is dropped without an error.
            display.keyPressed(keyCode);
        }
    }

    public static void keyReleased(int keyCode) {
        DisplayAccess display = display();
        if (display != null) {
            display.keyReleased(keyCode);
        }
    }

    /** Presses a key, holds it for holdMs, releases it. */
    public static void press(int keyCode, long holdMs) throws InterruptedException {
        keyPressed(keyCode);
        // The sleep holds the key on this thread, while the MIDlet's event thread delivers both
        // events.
        Thread.sleep(holdMs);
        keyReleased(keyCode);
    }

    /** Presses a key for about two frames. */
    public static void press(int keyCode) throws InterruptedException {
        press(keyCode, 150);
    }

    /** Waits until the condition holds; fails the test after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the timeout, so one that already holds returns at once;
        // an exception from holds() ends the wait.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The last painted screen (null before the first repaint). */
    public static BufferedImage screen() {
        // This is null before the first repaint.
        J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }
}
