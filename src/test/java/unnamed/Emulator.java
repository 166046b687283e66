/*
 * Test support: starts MicroEmulator in this JVM (record stores in memory), either with a blank
 * MIDlet, so that Image, Graphics and RecordStore work for tests of single classes, or with the
 * game's own MIDlet. A test body run by inGame is loaded by the emulator's MIDlet class loader,
 * like the game's classes, so it sees the running game's static state and its resources.
 * Surefire gives each test class a JVM of its own.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

import spyhunter.SshMidlet;

public final class Emulator {
    private static boolean started;

    public static final class Blank extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(final boolean unconditional) {
        }
    }

    /** A condition polled by waitUntil inside the game (no lambdas: the emulator rewrites classes). */
    public interface Condition {
        boolean holds();
    }

    private static void start(final String midletClass) {
        if (!Emulator.started) {
            Emulator.started = true;
            Headless.main(new String[] { "--rms", "memory", midletClass });
        }
    }

    public static void init() {
        Emulator.start(Blank.class.getName());
    }

    /** Starts the game from its MIDlet, then runs body (public, with a no-argument constructor) inside it. */
    public static void inGame(final Class<? extends Runnable> body) throws Exception {
        Emulator.start("spyhunter.SshMidlet");
        final MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        loader.addURL(Emulator.class.getProtectionDomain().getCodeSource().getLocation());
        ((Runnable) Class.forName(body.getName(), true, loader).newInstance()).run();
    }

    /** Waits up to ten seconds for the condition; false when it never held. */
    public static boolean waitUntil(final Condition condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Emulator.sleep(5);
        }
        return true;
    }

    /** Waits until the game's frame loop has run n more frames (setState sets frame back to 0). */
    public static void frames(final int n) {
        final int[] counted = { 0, GameCanvas.frame };
        Emulator.waitUntil(new Condition() {
            public boolean holds() {
                final int frame = GameCanvas.frame;
                counted[0] += (frame < counted[1]) ? frame : frame - counted[1];
                counted[1] = frame;
                return counted[0] >= n;
            }
        });
    }

    /**
     * Runs change between two frames: the frame loop is parked once it has called World.stopTimer,
     * which it does only while paused.
     */
    public static void betweenFrames(final Runnable change) {
        World.timedIsStopped = false;
        GameCanvas.paused = true;
        Emulator.waitUntil(new Condition() {
            public boolean holds() {
                return World.timedIsStopped;
            }
        });
        change.run();
        GameCanvas.paused = false;
    }

    /** Presses or releases a key on the canvas between frames, so it cannot race updateKeys. */
    public static void send(final int keyCode, final boolean press) {
        Emulator.betweenFrames(new Runnable() {
            public void run() {
                if (press) {
                    SshMidlet.canvas.keyPressed(keyCode);
                }
                else {
                    SshMidlet.canvas.keyReleased(keyCode);
                }
            }
        });
    }

    /** Presses and releases a key as the phone does, then lets three frames pass. */
    public static void key(final int keyCode) {
        Emulator.send(keyCode, true);
        Emulator.frames(1);
        Emulator.send(keyCode, false);
        Emulator.frames(2);
    }

    private static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
