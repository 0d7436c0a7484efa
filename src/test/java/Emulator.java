import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in MicroEmulator's headless host, loaded by the emulator's MIDlet class loader
 * from target/classes so the packs load, and reaches the canvas by reflection on that loader's
 * class.
 */
public final class Emulator {
    static MIDlet midlet;
    static Class<?> canvasClass;
    static Object canvas;

    /**
     * Brings the MIDlet to the main menu: the first time by starting it and answering the start
     * screens, later by reopening the menu as screen 5 does. The emulator runs one MIDlet a JVM.
     */
    static void startToMenu() throws Exception {
        if (canvasClass != null) {
            set("stackTop", -1);
            set("stepCounter", 0);
            run("openLayout", 1, 1);
            set("screenState", 6);
            run("resetInput", 10);
            frames(2);
            return;
        }
        start();
        waitFor("music question", () -> (int)get("screenState") == 6 && (int)get("layoutIndex") == 7);
        // A held key would pass "press a key" at once.
        tap(-6);
        waitFor("press a key", () -> (int)get("screenState") == 5);
        key(53);
        waitFor("main menu", () -> (int)get("screenState") == 6 && (int)get("layoutIndex") == 1);
    }

    static void start() throws Exception {
        if (canvasClass != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "--propertiesjad",
                "src/main/resources/META-INF/MANIFEST.MF", "cMIDlet"});
        waitFor("MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        canvasClass = midlet.getClass().getClassLoader().loadClass("PopGameCanvas");
        waitFor("canvas", () -> field(midlet.getClass(), "canvas").get(midlet) != null);
        canvas = field(midlet.getClass(), "canvas").get(midlet);
    }

    interface Check {
        boolean test() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.test()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Presses a key until a frame has seen it, then releases it until a frame has seen that, so
     * the next press is new even when a frame is slow (a track starting blocks the frame).
     */
    static void key(int code) throws Exception {
        waitFor("input", () -> (int)get("inputLock") == 0);
        int mask = (int)run("keyToMask", code);
        call(canvas, "keyPressed", code);
        waitFor("key seen", () -> ((int)get("keysHeld") & mask) != 0 || ((int)get("keyState") & mask) == 0);
        Thread.sleep(100);
        call(canvas, "keyReleased", code);
        waitFor("key released", () -> ((int)get("keysHeld") & mask) == 0);
        frames(1);
    }

    /** Presses and releases a key before the next frame, as a quick tap does. */
    static void tap(int code) throws Exception {
        waitFor("input", () -> (int)get("inputLock") == 0);
        call(canvas, "keyPressed", code);
        call(canvas, "keyReleased", code);
        Thread.sleep(250);
    }

    static void frames(int n) throws Exception {
        int start = (int)get("frameTick");
        waitFor(n + " frames", () -> (int)get("frameTick") - start >= n);
    }

    static int screen() throws Exception {
        return (int)get("screenState");
    }

    /** The menu layout open now. */
    static int layout() throws Exception {
        return (int)get("layoutIndex");
    }

    /** Moves a menu's cursor down to an entry and selects it with the left soft key. */
    static void choose(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            key(-2);
        }
        key(-6);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(canvasClass, name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(canvasClass, name).set(null, value);
    }

    /** A field of a canvas static object, such as the hero's: get("hero", "health"). */
    static Object get(String owner, String name) throws Exception {
        Object o = get(owner);
        return field(o.getClass(), name).get(o);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>)target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a static method of the canvas. */
    static Object run(String name, Object... args) throws Exception {
        return call(canvasClass, name, args);
    }

    /** The string the canvas shows for a bank and index. */
    static String string(int bank, int index) throws Exception {
        return (String)run("getString", bank, index);
    }
}
