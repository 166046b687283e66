/*
 * Checks TextScreen over the bundled more-games data, with setTitle overridden so each shown title
 * is recorded in shownTitle, and checks that a screen loaded with null data is not available.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreenTest {
    private String shownTitle;

    private TextScreen screen(final byte[] data) {
        final TextScreen screen = new TextScreen(176, 220) {
            public void setTitle(final TextLabel title) {
                shownTitle = title.toString();
            }
        };
        screen.load(data);
        return screen;
    }

    @Test
    public void showsTheMoreGamesEntriesAndLeavesOnASoftKey() {
        final TextScreen screen = screen(GameUtil.loadResource("/moregames"));
        assertTrue(screen.isAvailable());
        screen.start();
        // update runs after the keys and before each title check. Down reaches Cards, two ups
        // reach Thanks, and key -7 ends the screen.
        screen.update();
        assertEquals("Puzzles", shownTitle);
        screen.handleKey(-2);
        screen.update();
        assertEquals("Cards", shownTitle);
        screen.handleKey(-1);
        screen.handleKey(-1);
        screen.update();
        assertEquals("Thanks", shownTitle);
        assertTrue(screen.active);
        screen.handleKey(-7);
        assertFalse(screen.active);
    }

    @Test
    public void isNotAvailableWithoutData() {
        assertFalse(screen(null).isAvailable());
    }
}
