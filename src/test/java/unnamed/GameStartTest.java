package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import spyhunter.SshMidlet;

/*
 * The game started from its MIDlet in the emulator: its canvas is current and its frame loop
 * runs, the first run opens the language menu, the boot load (state 2) reaches the main menu, and
 * a new game's level load (state 5) reaches gameplay (state 4) in its start room.
 */
public class GameStartTest {
    static void waitForState(final int state) {
        assertTrue("state " + state, Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        }));
    }

    public static final class Start implements Runnable {
        public void run() {
            assertTrue(Emulator.waitUntil(new Emulator.Condition() {
                public boolean holds() {
                    return Display.getDisplay(SshMidlet.instance).getCurrent() == SshMidlet.canvas;
                }
            }));
            ScreenManagerTest.waitForMenu(0);
            final int frame = GameCanvas.frame;
            Emulator.frames(5);
            assertTrue(GameCanvas.frame >= frame + 5);
            ScreenManagerTest.mainMenu();
            Emulator.key(53);
            waitForState(5);
            waitForState(4);
            assertEquals(1, World.currentRoom);
            assertSame(World.player, World.actors[0]);
        }
    }

    @Test
    public void theMidletStartsTheLoopAndReachesMenusAndGameplay() throws Exception {
        Emulator.inGame(Start.class);
    }
}
