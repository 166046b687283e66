package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import spyhunter.SshMidlet;

/*
 * Jobs around a running game, played with phone keys: menu and gameplay music by state, the
 * more-games screen left back to the main menu, pausing when the app is hidden, the pause menu's
 * key sequence that picks the weapon with '#', and mode 1 achievements and medals kept in records
 * 3 and 4 once earned.
 */
public class GameJobsTest {
    static void waitForTrack(final int track) {
        assertTrue("track " + track, Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.sound != null && GameCanvas.sound.currentTrack == track && GameCanvas.sound.isPlaying();
            }
        }));
    }

    public static final class Flow implements Runnable {
        public void run() {
            ScreenManagerTest.mainMenu();
            waitForTrack(0);
            ScreenManagerTest.keys(-1, 2);
            Emulator.key(53);
            ScreenManagerTest.waitForMenu(10);
            Emulator.key(-2);
            Emulator.key(-6);
            ScreenManagerTest.waitForMenu(3);
            Emulator.key(-2);
            Emulator.key(53);
            assertEquals(1, GameCanvas.mode);
            waitForTrack(1);
            Emulator.key(-1);
            Emulator.key(53);
            ScreenManagerGameTest.waitForState(4);
            waitForTrack(3);
            SshMidlet.canvas.hideNotify();
            assertTrue(GameCanvas.paused);
            assertEquals(20, ScreenManager.getCurrentMenu());
            SshMidlet.canvas.showNotify();
            ScreenManagerTest.waitForMenu(20);
            final int[] sequence = { 57, 55, 51, 49, 35 };
            for (int i = 0; i < sequence.length; ++i) {
                Emulator.key(sequence[i]);
            }
            assertEquals(1, World.player.weaponType);
            assertEquals(3, World.player.weaponLevel);
            Emulator.key(35);
            assertEquals(2, World.player.weaponType);
            Emulator.key(-6);
            ScreenManagerGameTest.waitForState(4);
            waitForTrack(3);
            World.score = 50000;
            Emulator.frames(3);
            assertEquals(1, GameUtil.readRecord(3, true)[4]);
            assertTrue(World.isMedalEarned(5));
            assertEquals(1, GameUtil.readRecord(4, true)[3]);
        }
    }

    @Test
    public void musicMoreGamesHidingThePauseSequenceAndMedalsWorkInAGame() throws Exception {
        Emulator.inGame(Flow.class);
    }
}
