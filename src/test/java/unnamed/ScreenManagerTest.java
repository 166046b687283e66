/*
 * Drives the menus of a started game with Emulator.key and checks the current menu, the selection,
 * the mode and the saved options it leaves behind. Each Runnable is handed to Emulator.inGame by
 * its test and first calls mainMenu, which reaches main menu 3 from either the first-run language
 * menu 0 or title menu 1. The keys, waitForMenu and mainMenu helpers are also used by the other
 * game tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * Drives the menus of the started game with phone keys, from main menu 3 back to it.
 */
public class ScreenManagerTest {
    static int selected() {
        return ScreenManager.getSelectedIndex();
    }

    static void keys(final int key, final int times) {
        for (int i = 0; i < times; ++i) {
            Emulator.key(key);
        }
    }

    /**
     * Both conditions are needed, because a menu can stay current while the canvas is in another
     * state, as menu 20 does through the save screen.
     */
    static void waitForMenu(final int menu) {
        assertTrue("menu " + menu, Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == 3 && ScreenManager.getCurrentMenu() == menu;
            }
        }));
    }

    /**
     * On the first run picks the next language in menu 0 (actions 18 and 14 to state 1), then
     * waits through the splash and boot load and leaves title menu 1 with a key.
     */
    static void mainMenu() {
        // When the language menu is not current, only the title wait below runs.
        if (ScreenManager.getCurrentMenu() == 0) {
            waitForMenu(0);
            Emulator.key(-2);
            final int language = selected();
            Emulator.key(53);
            assertEquals(1, GameCanvas.state);
            // Byte 2 of record 0 holds the chosen language index.
            assertEquals(language, GameUtil.readRecord(0, true)[2]);
            assertTrue(Emulator.waitUntil(new Emulator.Condition() {
                public boolean holds() {
                    return GameCanvas.state == 2;
                }
            }));
        }
        // The key is pressed from inside the poll, on each check while title menu 1 is current, so
        // it only lands once the splash and boot load have reached the title.
        assertTrue(Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                if (ScreenManager.getCurrentMenu() == 1) {
                    Emulator.key(53);
                }
                return GameCanvas.state == 3 && ScreenManager.getCurrentMenu() == 3;
            }
        }));
    }

    public static final class Selection implements Runnable {
        public void run() {
            mainMenu();
            // Trace: down goes from 0 to 1, and two ups pass 0 and wrap to 8, the last item. Five
            // more ups come back to 3, which opens achievements menu 8.
            assertEquals(0, selected());
            Emulator.key(-2);
            assertEquals(1, selected());
            keys(-1, 2);
            assertEquals(8, selected());
            keys(-1, 5);
            assertEquals(3, selected());
            Emulator.key(53);
            assertEquals(8, ScreenManager.getCurrentMenu());
            // Items 5 to 9 of the achievements are hidden descriptions.
            Emulator.key(-1);
            // The wrap lands on 4 rather than 9.
            assertEquals(4, selected());
            Emulator.key(-7);
            assertEquals(3, ScreenManager.getCurrentMenu());
        }
    }

    @Test
    public void keysMoveTheSelectionOverVisibleEnabledItemsAndASoftKeyGoesBack() throws Exception {
        Emulator.inGame(Selection.class);
    }

    public static final class TextPages implements Runnable {
        public void run() {
            mainMenu();
            // Three ups from 0 wrap round to item 6, whose page is menu 4.
            keys(-1, 3);
            Emulator.key(53);
            assertEquals(4, ScreenManager.getCurrentMenu());
            // onMenuChanged joined the page's items after its header item.
            assertTrue(GameCanvas.menuText.toString().startsWith(GameUtil.getText(36).toString()));
            // Down and up move the page's scroll line by one, and the side keys -4 and -3 step to
            // neighbour page 5 and back to 4.
            Emulator.key(-2);
            assertEquals(2, SpriteFont.getScrollLine());
            Emulator.key(-1);
            assertEquals(1, SpriteFont.getScrollLine());
            Emulator.key(-4);
            assertEquals(5, ScreenManager.getCurrentMenu());
            assertTrue(GameCanvas.menuText.toString().startsWith(GameUtil.getText(54).toString()));
            Emulator.key(-3);
            assertEquals(4, ScreenManager.getCurrentMenu());
            Emulator.key(-7);
            assertEquals(3, ScreenManager.getCurrentMenu());
        }
    }

    @Test
    public void textPagesScrollAndSideArrowsPageToTheirNeighbours() throws Exception {
        Emulator.inGame(TextPages.class);
    }

    public static final class Options implements Runnable {
        public void run() {
            mainMenu();
            // Item 1 toggles the mode, so pressing it twice goes to 1 and back to 0.
            Emulator.key(-2);
            Emulator.key(53);
            assertEquals(1, GameCanvas.mode);
            Emulator.key(53);
            assertEquals(0, GameCanvas.mode);
            keys(-2, 4);
            Emulator.key(53);
            assertEquals(6, ScreenManager.getCurrentMenu());
            Emulator.key(53);
            // Text 38 takes the wording of text 25 after the first option item, then of text 26
            // after item 3.
            assertEquals(GameUtil.getText(38).toString(), GameUtil.getText(25).toString());
            keys(-2, 3);
            Emulator.key(53);
            assertEquals(GameUtil.getText(38).toString(), GameUtil.getText(26).toString());
            // Item 4 opens language menu 7, where a choice is saved to record 0 and leads back to
            // menu 6.
            Emulator.key(-2);
            Emulator.key(53);
            assertEquals(7, ScreenManager.getCurrentMenu());
            Emulator.key(-2);
            final int language = selected();
            Emulator.key(53);
            assertEquals(6, ScreenManager.getCurrentMenu());
            assertEquals(language, GameUtil.readRecord(0, true)[2]);
            // An achievement is set first so the reset item one step up has something to clear.
            World.achievements[0] = 1;
            keys(-1, 1);
            Emulator.key(53);
            assertEquals(0, World.achievements[0]);
            Emulator.key(-7);
            assertEquals(3, ScreenManager.getCurrentMenu());
        }
    }

    @Test
    public void modeAndOptionItemsRunTheirActions() throws Exception {
        Emulator.inGame(Options.class);
    }
}
