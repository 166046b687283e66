package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import spyhunter.SshMidlet;

/*
 * The menus around a running game: new game, pause, resume, save, game over with name entry, back
 * to the main menu and exit, each through its menu's command.
 */
public class ScreenManagerGameTest {
    static void waitForState(final int state) {
        assertTrue("state " + state, Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        }));
    }

    static void pause() {
        waitForState(4);
        Emulator.key(-7);
        ScreenManagerTest.waitForMenu(20);
    }

    /** From a game in mode 0: pause, main menu (action 19), switch to mode 1, new game. */
    static void newGameInMode1() {
        pause();
        ScreenManagerTest.keys(-2, 4);
        Emulator.key(53);
        ScreenManagerTest.waitForMenu(3);
        Emulator.key(-2);
        Emulator.key(53);
        assertEquals(1, GameCanvas.mode);
        Emulator.key(-1);
        Emulator.key(53);
    }

    public static final class Flow implements Runnable {
        public void run() {
            ScreenManagerTest.mainMenu();
            // Mode 1 (action 17), then a new game (action 15).
            Emulator.key(-2);
            Emulator.key(53);
            Emulator.key(-1);
            Emulator.key(53);
            pause();
            // The left soft key resumes (action 14 to state 4).
            Emulator.key(-6);
            assertEquals(4, GameCanvas.state);
            pause();
            // Save (action 14 to state 6) comes back to the pause menu.
            Emulator.key(-2);
            Emulator.key(53);
            ScreenManagerTest.waitForMenu(20);
            assertEquals(6, GameCanvas.prevState);
            // Menu 20 stays current through the save screen: let its reopening clear the keys first.
            Emulator.frames(2);
            Emulator.key(-6);
            World.score = 30000;
            World.player.lives = -1;
            // Mode 1 ends in menu 24; once painted, the left soft key waits for a name.
            ScreenManagerTest.waitForMenu(24);
            Emulator.frames(2);
            Emulator.key(-6);
            assertEquals(24, ScreenManager.getCurrentMenu());
            Emulator.key(50);
            assertTrue(Emulator.waitUntil(new Emulator.Condition() {
                public boolean holds() {
                    return GameCanvas.inputText.length == 1;
                }
            }));
            Emulator.frames(2);
            Emulator.key(-6);
            assertEquals(2, ScreenManager.getCurrentMenu());
            assertEquals(30000, GameCanvas.highScores[0]);
            Emulator.key(-7);
            Emulator.key(53);
            pause();
            // Main menu (action 19) drops the game and returns to mode 0, then exit (action 9).
            ScreenManagerTest.keys(-2, 4);
            Emulator.key(53);
            assertEquals(3, ScreenManager.getCurrentMenu());
            assertEquals(0, GameCanvas.mode);
            Emulator.key(-1);
            // Pressed straight on the canvas: no frame follows the exit.
            SshMidlet.canvas.keyPressed(53);
            SshMidlet.canvas.keyReleased(53);
            waitForState(7);
        }
    }

    @Test
    public void gameMenusRunTheirActions() throws Exception {
        Emulator.inGame(Flow.class);
    }
}
