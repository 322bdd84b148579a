import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Runs the real MIDlet {@code cMidlet} in this JVM through MicroEmulator, as ../shared/HOST.md
 * ("Tests without X") describes. The game's classes live in the emulator's MIDlet class loader, so
 * a test must never name them (GameScreen.state would load a second, idle copy): it reaches them
 * through {@link #get}, {@link #set} and {@link #call}. One game runs at a time (the emulator is
 * static); surefire gives each test class a fresh JVM.
 */
public final class GameHost {
    /**
     * Raw key codes passed to the canvas as they are. A digit key is its character code instead,
     * as press('0') sends 48.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** MicroEmulator reads user.home once per JVM (Config caches it): set before any emulator class runs. */
    private static final File HOME;
    /**
     * Set by launch and read on emulator and game threads by the log appender and the uncaught
     * handler, so logs and errors go to the game now running.
     */
    private static volatile GameHost current;

    static {
        try {
            // One temporary home per JVM. Every GameHost in it, restarts included, shares the same
            // saves folder.
            HOME = Files.createTempDirectory("gamehost").toFile();
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // This runs when GameHost is first used, before start() touches any emulator class, so
        // Config caches this path and not the real home.
        System.setProperty("user.home", HOME.getPath());
        // Removes the saves when the JVM exits. A test's own stop() leaves them so that restart()
        // can find them.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(HOME)));
        // A destroyed game's thread that waits in serviceRepaints() never wakes (its display's event
        // thread is cancelled) until the emulator interrupts it: after 0.5 s here instead of 5 s.
        MIDletThread.graceTerminationPeriod = 500;
        // Every emulator log event, the game's "State:N" lines included, goes to the current
        // host's log and errors.
        Logger.addAppender(GameHost::logged);
        // An exception that kills a game thread lands in errors, so tests asserting
        // errors.isEmpty() see it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            GameHost h = current;
            if (h != null) h.errors.add(e);
            e.printStackTrace();
        });
    }

    /** Every line the emulator logged, the game's System.out included ("State:N"). */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** Throwables logged (a dead game thread, a printStackTrace in the game) or uncaught. */
    public final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
    /** The last URL the game handed to platformRequest. */
    public volatile String platformRequest;

    /**
     * Written by whichever thread calls notifyDestroyed and read by the test thread.
     */
    private volatile boolean destroyed;
    private boolean fileRms;
    private NoUiDisplayComponent screen;
    private MIDlet midlet;
    private Displayable hidden;
    /**
     * Index into log: lines before it were already used by waitForState and are not matched again.
     */
    private int seen;

    /** Starts a fresh game; with file RMS the saves folder is emptied first, with memory RMS nothing is kept. */
    public static GameHost start(boolean fileRms) {
        // Removes the emulator's config folder under HOME, where file record stores live, so a
        // fresh game never sees an earlier game's saves.
        delete(new File(HOME, ".microemulator"));
        GameHost h = new GameHost();
        h.launch(fileRms);
        return h;
    }

    /** Destroys this game and starts a new one in a new class loader; with file RMS it finds the saves. */
    public GameHost restart() {
        // The old game must be gone first: the emulator is static and runs one MIDlet at a time.
        // The new host starts with an empty log and seen = 0.
        stop();
        GameHost h = new GameHost();
        h.launch(fileRms);
        return h;
    }

    private void launch(boolean fileRms) {
        this.fileRms = fileRms;
        // Set before the MIDlet starts, so its first log lines and errors reach this host.
        current = this;
        screen = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are looked up through the MIDlet's class, so they come from the MIDlet
            // class loader.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Nothing is opened. The URL is only recorded for tests to check.
            public boolean platformRequest(String url) {
                platformRequest = url;
                return false;
            }
        };
        Common common = new Common(context) {
            public void notifyDestroyed(MIDletContext c) {
                // Only this host's MIDlet counts. A destroy of any other context does not mark
                // this game destroyed.
                if (c != null && c.getMIDlet() == midlet) destroyed = true;
                super.notifyDestroyed(c);
            }
        };
        // Record stores on disk or in memory, a 240x320 screen, and the MIDlet class to run.
        List<String> params = new ArrayList<String>(Arrays.asList(
                "--rms", fileRms ? "file" : "memory", "--resizableDevice", "240", "320", "cMidlet"));
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // errors is included because a failed start usually left a logged throwable there.
        if (midlet == null || !midlet.getClass().getName().equals("cMidlet"))
            throw new IllegalStateException("cMidlet did not start: " + errors);
        // If the test class path loaded cMidlet, gameClass() would look in a loader that is not
        // running the game.
        if (!(midlet.getClass().getClassLoader() instanceof MIDletClassLoader))
            throw new IllegalStateException("cMidlet loaded by " + midlet.getClass().getClassLoader());
        // Fails if Config cached user.home before the static block set it, since saves would then
        // leave the temporary home.
        if (!Config.getConfigPath().getPath().startsWith(HOME.getPath()))
            throw new IllegalStateException("saves go to " + Config.getConfigPath());
    }

    /** Destroys the MIDlet as the emulator does on exit (destroyApp(true)) and waits for its threads to end. */
    public void stop() {
        // destroyApp is skipped when the game already ended itself or has no context. Its
        // exceptions are recorded rather than thrown, so the thread wait below still runs.
        if (!destroyed && MIDletBridge.getMIDletContext(midlet) != null) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                errors.add(e);
            }
        }
        // Waits up to 6 s, well past the 0.5 s grace period, for every MIDlet thread to end, so
        // the next launch does not overlap the old game. A timeout is not reported.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().startsWith("MIDletThread-")), 6000);
    }

    /** True once the MIDlet called notifyDestroyed(). */
    public boolean destroyed() {
        return destroyed;
    }

    /** The game's display, null once the MIDlet is destroyed (keys are then dropped). */
    private DisplayAccess display() {
        // After destroy there is no context, so down() and up() drop keys instead of failing.
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess().getDisplayAccess();
    }

    public void down(int keyCode) {
        DisplayAccess d = display();
        if (d != null) d.keyPressed(keyCode);
    }

    public void up(int keyCode) {
        DisplayAccess d = display();
        if (d != null) d.keyReleased(keyCode);
    }

    /** Presses and releases a key, holding it and waiting after it for about two frames each. */
    public void press(int keyCode) {
        down(keyCode);
        sleep(100);
        up(keyCode);
        sleep(100);
    }

    public Class<?> gameClass(String name) {
        try {
            // Goes through the running MIDlet's loader and initialises the class, so its statics
            // are the live game's.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Field field(String cls, String name) throws NoSuchFieldException {
        Field f = gameClass(cls).getDeclaredField(name);
        // Game fields are reached whatever their access modifier.
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class, e.g. get("GameScreen", "state"). */
    public Object get(String cls, String field) {
        try {
            return field(cls, field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sets a static field of a game class; the value must have the field's type (e.g. (byte) 3 for a byte). */
    public void set(String cls, String field, Object value) {
        try {
            field(cls, field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Calls a static method of a game class, picked by name and argument count. */
    public Object call(String cls, String method, Object... args) {
        // Overloads with the same argument count are not told apart. The first one
        // getDeclaredMethods returns is called, and that order is not fixed.
        for (Method m : gameClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    // An exception thrown inside the game method arrives here wrapped in
                    // InvocationTargetException.
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no static " + cls + "." + method + " with " + args.length + " arguments");
    }

    public int state() {
        // Read as Number so any integral field type works.
        return ((Number) get("GameScreen", "state")).intValue();
    }

    /** Polls the condition every 10 ms; false if it did not hold within timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked before the deadline, so it is tried at least once even with a
        // timeout of 0. pause() passes a condition that is never true, just to wait.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
        return true;
    }

    /**
     * Waits until the game has entered the state: a "State:N" line logged since the last state this
     * method returned (so short-lived states are not missed and a sequence can be followed), or the
     * current value of GameScreen.state. Fails with the states seen if it does not come in time.
     */
    public void waitForState(int state, long timeoutMs) {
        String line = "State:" + state;
        boolean ok = waitFor(() -> {
            // The game thread adds to log while this reads it by index, so the list's own lock is
            // held.
            synchronized (log) {
                // Starts at seen: waiting for 12 twice needs a second "State:12" line, or the
                // field still at 12.
                for (int i = seen; i < log.size(); i++) {
                    if (log.get(i).equals(line)) {
                        seen = i + 1;
                        return true;
                    }
                }
            }
            // Falls back to the field for a state entered with no logged line, or one already
            // passed over.
            if (state() != state) return false;
            // Everything logged so far counts as used, so an older line cannot satisfy a later
            // wait.
            seen = log.size();
            return true;
        }, timeoutMs);
        if (!ok) {
            List<String> states = new ArrayList<String>();
            synchronized (log) {
                // The failure lists every state logged since launch, not only those after seen.
                for (String l : log) if (l.startsWith("State:")) states.add(l);
            }
            throw new AssertionError("state " + state() + " after " + timeoutMs + " ms, wanted " + state
                    + "; states logged: " + states + "; errors: " + errors);
        }
    }

    /** A copy of the 240x320 screen as last painted (null before the first paint). */
    public BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
        if (image == null) return null;
        BufferedImage src = (BufferedImage) image.getImage();
        // A copy, so later paints cannot change what the test reads.
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** What the emulator does when its window is minimised. */
    public void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /** What the emulator does when its window is restored. */
    public void startApp() {
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts another screen in front of the game (its canvas gets hideNotify), as an incoming call would. */
    public void hide() {
        // Remembered so show() can put the same displayable back.
        hidden = display().getCurrent();
        Form other = new Form("");
        display().setCurrent(other);
        // The result is not checked. A slow switch shows up later as a failed waitForState.
        waitFor(() -> display().getCurrent() == other, 2000);
    }

    /** Brings the game's screen back (showNotify). */
    public void show() {
        display().setCurrent(hidden);
        waitFor(() -> display().getCurrent() == hidden, 2000);
    }

    private static void logged(LoggingEvent event) {
        GameHost h = current;
        // Events logged while no host is set are dropped.
        if (h == null) return;
        if (event.getMessage() != null) h.log.add(event.getMessage());
        if (event.getThrowable() != null) h.errors.add(event.getThrowable());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sleep ends early and the flag is set again for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private static void delete(File f) {
        if (!f.exists()) return;
        try (Stream<java.nio.file.Path> paths = Files.walk(f.toPath())) {
            // Reverse order puts children before their parent, so directories are empty when
            // deleted. A failed delete is ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
