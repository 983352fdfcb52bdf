import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts GMIDlet headless in this JVM (surefire gives each test class its own) and drives it the
 * way a player does: through the canvases' key handlers.
 */
final class Game
{
    static final int FIRE = KeyCodes.FIRE_ARROW;

    static synchronized void start() throws Exception {
        if (GMIDlet.menuCanvas == null) {
            new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GMIDlet" })).start();
            waitFor(() -> GMIDlet.menuCanvas != null && GMIDlet.display.getCurrent() == GMIDlet.menuCanvas);
        }
    }

    /** Starts the game if needed and brings it to the main menu through the sound prompt and intro. */
    static MainCanvas menu() throws Exception {
        start();
        final MainCanvas menu = GMIDlet.menuCanvas;
        waitFor(() -> menu.state != 1001);
        if (menu.state == 1002) {
            press(menu, KeyCodes.SOFT_RIGHT);
        }
        if (menu.state == 1003) {
            press(menu, FIRE);
        }
        menu.state = 1004;
        GMIDlet.display.setCurrent(menu);
        waitFor(() -> GMIDlet.display.getCurrent() == menu);
        return menu;
    }

    static void press(final Canvas canvas, final int... keys) {
        for (final int key : keys) {
            if (canvas instanceof MainCanvas) {
                ((MainCanvas)canvas).keyPressed(key);
            }
            else if (canvas instanceof RaceCanvas) {
                ((RaceCanvas)canvas).keyPressed(key);
            }
            else {
                ((HighScoreScreen)canvas).keyPressed(key);
            }
        }
    }

    /** From the main menu: chooses the car and waits until the race is shown. */
    static RaceCanvas race(final int car) throws Exception {
        final MainCanvas menu = menu();
        menu.menuIndex = 0;
        press(menu, FIRE);
        while (menu.carIndex != car) {
            press(menu, KeyCodes.RIGHT_ARROW);
        }
        press(menu, FIRE);
        waitFor(() -> GMIDlet.raceCanvas != null && GMIDlet.display.getCurrent() == GMIDlet.raceCanvas);
        return GMIDlet.raceCanvas;
    }

    static void waitFor(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(final Object owner, final String name) throws Exception {
        return (T)field(owner, name).get(owner);
    }

    static void set(final Object owner, final String name, final Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(final Object owner, final String name) throws Exception {
        final Field field = (owner instanceof Class ? (Class<?>)owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Starts the high-score stand-in as the README does, on a free port of this machine, and
     * points this JVM's HTTP proxy setting at it.
     */
    static Process server() throws Exception {
        final int port = freePort();
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HighScoreServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** GETs a path of the high-score server through the proxy setting. */
    static String fetch(final String path) throws Exception {
        try (InputStream in = new URL("http://highscores.example/backend/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
