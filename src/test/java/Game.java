import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GMIDlet headless in this JVM (surefire gives each test class its own) and drives it the
 * way a player does: through the canvases' key handlers, on MicroEmulator's event thread, where
 * the host delivers keys and paints the shown canvas while the game timer runs.
 */
final class Game
{
    static final int FIRE = KeyCodes.FIRE_ARROW;

    static synchronized void start() throws Exception {
        if (GMIDlet.menuCanvas == null) {
            // Headless.main blocks, so it gets its own thread. "memory" RMS means every JVM starts
            // with no saved record.
            new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GMIDlet" })).start();
            // Asked here, since display is null until startApp runs.
            waitHere(() -> GMIDlet.menuCanvas != null);
            waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.menuCanvas);
        }
    }

    /** Starts the game if needed and brings it to the main menu through the sound prompt and intro. */
    static MainCanvas menu() throws Exception {
        start();
        final MainCanvas menu = GMIDlet.menuCanvas;
        // Waits out state 1001; right soft answers the sound prompt with "Yes", so soundOn starts
        // true.
        waitFor(() -> menu.state != 1001);
        if (menu.state == 1002) {
            press(menu, KeyCodes.SOFT_RIGHT);
        }
        if (menu.state == 1003) {
            press(menu, FIRE);
        }
        // Forced to 1004 and made current, so a test starts at the menu whatever screen an earlier
        // test left.
        menu.state = 1004;
        GMIDlet.display.setCurrent(menu);
        waitFor(() -> GMIDlet.display.getCurrent() == menu);
        return menu;
    }

    /** Presses each key in turn, as the host delivers a key: on its event thread. */
    static void press(final Canvas canvas, final int... keys) throws Exception {
        for (final int key : keys) {
            serially(() -> {
                // keyPressed and paint are protected in Canvas; casting to this package's
                // subclasses makes their overrides callable.
                if (canvas instanceof MainCanvas) {
                    ((MainCanvas)canvas).keyPressed(key);
                }
                else if (canvas instanceof RaceCanvas) {
                    ((RaceCanvas)canvas).keyPressed(key);
                }
                else {
                    ((HighScoreScreen)canvas).keyPressed(key);
                }
                return null;
            });
        }
    }

    static void release(final RaceCanvas race, final int key) throws Exception {
        serially(() -> {
            race.keyReleased(key);
            return null;
        });
    }

    /** Paints the canvas once off screen, as a frame does, on the event thread between the host's frames. */
    static void paint(final Canvas canvas) throws Exception {
        serially(() -> {
            final Graphics graphics = Image.createImage(240, 320).getGraphics();
            if (canvas instanceof MainCanvas) {
                ((MainCanvas)canvas).paint(graphics);
            }
            else if (canvas instanceof RaceCanvas) {
                ((RaceCanvas)canvas).paint(graphics);
            }
            else {
                ((HighScoreScreen)canvas).paint(graphics);
            }
            return null;
        });
    }

    /**
     * Runs the task on MicroEmulator's event thread (MIDP's callSerially) and waits for it, so it
     * never runs beside a paint and sees all that earlier frames and keys left.
     */
    static <T> T serially(final Callable<T> task) throws Exception {
        // A lambda cannot assign to locals, so one-element arrays carry out the result and the
        // failure.
        final Object[] result = new Object[1];
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        GMIDlet.display.callSerially(() -> {
            try {
                result[0] = task.call();
            }
            catch (final Throwable ex) {
                failure[0] = ex;
            }
            finally {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            fail("the event thread did not run the task");
        }
        // Errors, such as a failed assert inside the task, are rethrown as they are, so JUnit
        // reports the assert itself.
        if (failure[0] instanceof Error) {
            throw (Error)failure[0];
        }
        if (failure[0] != null) {
            throw (Exception)failure[0];
        }
        @SuppressWarnings("unchecked")
        final T answer = (T)result[0];
        return answer;
    }

    /** From the main menu: chooses the car and waits until the race is shown. */
    static RaceCanvas race(final int car) throws Exception {
        final MainCanvas menu = menu();
        menu.menuIndex = 0;
        press(menu, FIRE);
        // car must be 0 to 2; the choice cycles through three cars, so any other value never
        // matches.
        while (menu.carIndex != car) {
            press(menu, KeyCodes.RIGHT_ARROW);
        }
        press(menu, FIRE);
        waitFor(() -> GMIDlet.raceCanvas != null && GMIDlet.display.getCurrent() == GMIDlet.raceCanvas);
        return GMIDlet.raceCanvas;
    }

    /** Waits until the condition holds, asked on the event thread. */
    static void waitFor(final Callable<Boolean> condition) throws Exception {
        // Each poll is one trip to the event thread, and that trip has its own 20 second limit.
        waitHere(() -> serially(condition));
    }

    /**
     * Waits until the condition holds, asked on this thread: before the MIDlet has started or after
     * it has ended, when no event thread runs, or for the server alone.
     */
    static void waitHere(final Callable<Boolean> condition) throws Exception {
        // 20 seconds in all, polled every 20 ms; fail throws AssertionError.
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
        // owner may be a Class, for static fields. Only fields declared on that exact class are
        // found, not inherited ones.
        final Field field = (owner instanceof Class ? (Class<?>)owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Starts the high-score stand-in as the README does, on a free port of this machine, and
     * points this JVM's HTTP proxy setting at it.
     */
    static Process server() throws Exception {
        // The port is free when asked, and the server binds it afterwards.
        final int port = freePort();
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HighScoreServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, taken as the sign that it is listening.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Sends every plain HTTP request of this JVM, the MIDlet's and fetch's alike, to the
        // server, whatever the host name.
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
            // "\A" makes the whole body one token; an empty body throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
