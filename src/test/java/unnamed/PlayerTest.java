package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import spyhunter.SshMidlet;

/*
 * The player in a running game: keys steer and fire it, leaving the top of the map moves it into
 * the next room in each mode, and crashes take lives until the game is over. The tests share one
 * game and run in name order: a game in mode 0, then one in mode 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
    /** Holds a key for n frames. */
    static void hold(final int keyCode, final int n) {
        Emulator.send(keyCode, true);
        Emulator.frames(n);
        Emulator.send(keyCode, false);
        Emulator.frames(2);
    }

    static boolean spawned(final int type) {
        for (int i = 0; i < World.activeActorNumber; ++i) {
            if (World.actors[i].type == type && World.actors[i].active) {
                return true;
            }
        }
        return false;
    }

    /** Puts the player near the top of the map and drives it out with the up key. */
    static void leaveTop() {
        final Player player = World.player;
        final int room = World.currentRoom;
        Emulator.betweenFrames(new Runnable() {
            public void run() {
                player.posY = 40 << 8;
                SshMidlet.canvas.keyPressed(-1);
            }
        });
        assertTrue("left room " + room, Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return World.currentRoom != room;
            }
        }));
        Emulator.send(-1, false);
        Emulator.frames(1);
        assertEquals(room, World.origin);
        assertSame(player, World.player);
        assertTrue(player.active);
        final int y = player.posY >> 8;
        assertTrue("y " + y, y > 0 && y < World.mapHeight * 16);
    }

    public static final class SteerAndFire implements Runnable {
        public void run() {
            ScreenManagerTest.mainMenu();
            Emulator.key(53);
            ScreenManagerGameTest.waitForState(4);
            final Player player = World.player;
            final int x = player.posX;
            hold(-4, 4);
            assertTrue(player.posX > x);
            assertFalse(player.facingLeft);
            hold(52, 8);
            assertTrue(player.posX < x);
            assertTrue(player.facingLeft);
            final int y = player.posY;
            hold(50, 6);
            assertTrue(player.velY < 0);
            assertTrue(player.posY < y);
            hold(53, 2);
            // Mode 0 fires the even types: gun 21, then the stun weapon 27 once selected.
            assertTrue(spawned(21));
            player.weaponType = 3;
            hold(-5, 2);
            assertTrue(spawned(27));
        }
    }

    @Test
    public void test1KeysSteerAndFire() throws Exception {
        Emulator.inGame(SteerAndFire.class);
    }

    public static final class NextRoom implements Runnable {
        public void run() {
            // Mode 0: room 1 leads to room 2 or 3, by the half of the map the player is in.
            leaveTop();
            assertTrue(World.currentRoom == 2 || World.currentRoom == 3);
            ScreenManagerGameTest.newGameInMode1();
            ScreenManagerGameTest.waitForState(4);
            // Mode 1: room 24 leads to 25.
            leaveTop();
            assertEquals(25, World.currentRoom);
        }
    }

    @Test
    public void test2LeavingTheTopLoadsTheNextRoomInEachMode() throws Exception {
        Emulator.inGame(NextRoom.class);
    }

    public static final class Crashes implements Runnable {
        static void hit(final boolean dropShield) {
            Emulator.betweenFrames(new Runnable() {
                public void run() {
                    World.player.shieldActive &= !dropShield;
                    World.player.handleMessage(World.player, 1, 0);
                }
            });
        }

        public void run() {
            final Player player = World.player;
            // The countdown is over, so crashes cost lives.
            World.timeLeft = 0L;
            player.lives = 1;
            player.bonusLives = 0;
            hit(true);
            assertEquals(0, player.mode);
            assertFalse(player.ready);
            assertTrue(Emulator.waitUntil(new Emulator.Condition() {
                public boolean holds() {
                    return player.mode == 4;
                }
            }));
            assertEquals(0, player.lives);
            // Back with a shield, which keeps the next hit off.
            hit(false);
            assertEquals(4, player.mode);
            hit(true);
            ScreenManagerTest.waitForMenu(24);
            assertEquals(-1, player.lives);
        }
    }

    @Test
    public void test3CrashesTakeLivesAndTheLastEndsTheGame() throws Exception {
        Emulator.inGame(Crashes.class);
    }
}
