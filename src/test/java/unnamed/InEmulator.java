package unnamed;

import java.io.File;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator's headless device: the game's MIDlet is started from
 * the JAD's properties, and the test class is loaded by the MIDlet's class loader, so that it
 * shares the game's classes. Each test class runs in a JVM of its own (see pom.xml).
 */
public final class InEmulator extends BlockJUnit4ClassRunner {
    /** The key codes of MicroEmulator's default device. */
    public static final int DOWN = -2;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int RIGHT_SOFTKEY = -7;

    private static MIDlet midlet;

    public InEmulator(Class<?> test) throws Exception {
        super(firstStart().loadClass(test.getName()));
    }

    private static ClassLoader firstStart() {
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        return start();
    }

    /**
     * Starts the game in a new class loader, keeping the record stores of an earlier start.
     */
    public static ClassLoader start() {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "delegating",
            "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
            "--propertiesjad", "target/game.jad", "unnamed.GameMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        MIDletClassLoader loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
        // shared with the tests rather than copied by the loader, so that they reach this
        // runner's MIDlet and JUnit finds their @Test methods
        loader.disableClassPreporcessing(InEmulator.class);
        loader.disableClassPreporcessing(Test.class);
        return loader;
    }

    /**
     * Leaves a resource of the game out, as a build without it would.
     */
    public static void hide(final String name) {
        final ClassLoader loader = MIDletResourceLoader.classLoader;
        MIDletResourceLoader.classLoader = new ClassLoader(loader) {
            public InputStream getResourceAsStream(String resource) {
                return resource.equals(name) ? null : loader.getResourceAsStream(resource);
            }
        };
    }

    /**
     * Presses a key on the game's screen and gives the game loop time to handle it.
     */
    public static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(200);
    }
}
