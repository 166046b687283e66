/*
 * The menu system GameCanvas listens to and paints. It reads the plain-text "menu" resource into
 * menu rows, item rows and command rows, keeps the current menu and its selection, turns the keys
 * latched each frame into selection moves, soft-key commands and side-arrow paging, and calls the
 * listener back for conditions, actions, menu changes and painting.
 *
 * Menu row (12 ints): [0] type, [1] background, [2] title text id, [3] the menu's own left
 * soft-key command, [4] unused, [5] left soft-key command in force (-1 while soft-key mode 1 keeps
 * a name from being confirmed), [6] right soft-key command, [7] flags, [8] / [9] menus the left /
 * right side arrows page to, [10] selected item, [11] item count.
 * Item row (8 ints): [0] text id, [1] command, [2] visible condition, [3] enabled condition
 * (-1 for none), [4] to [6] unused, [7] flags (0x1 hidden).
 * Command row (5 ints): [0] action (0 none), [1] target state of action 14, [2] menu to open,
 * [3] command to run next (-2 for the current menu's right soft-key command), [4] text id.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager {
    private static GameCanvas listener;
    private static int width;
    private static int height;
    private static int[][] menus;
    private static int[][] menuItems;
    private static int[][] commands;
    /**
     * Menu 0 counts as the menu being left on the first open, so onMenuChanged always gets a
     * valid menu on both sides.
     */
    private static int current;
    private static boolean closed;
    /**
     * Keys the menus leave alone, set through setKeysIgnored; 65568 (the fire key and '5') while a
     * name is typed, so those keys only type.
     */
    private static int ignoredKeys;

    public static final void setListener(final GameCanvas listener) {
        ScreenManager.listener = listener;
    }

    public static final void setSize(final int width, final int height) {
        ScreenManager.width = width;
        ScreenManager.height = height;
    }

    /**
     * Reads the text resource: lines "menu id type background title left right flags leftArrow
     * rightArrow", each followed by its "item text command visible enabled flags" lines, and
     * "command id action state menu next text" lines, numbers separated by spaces. Blank lines and
     * lines starting with '#' are skipped; numbers starting with 0x are hexadecimal. The first pass
     * sizes the tables by the largest ids.
     */
    public static final void load(final String name) {
        final String[] text = GameUtil.readLines(GameUtil.loadResource(name));
        final int[][] lines = new int[text.length][];
        for (int i = 0; i < text.length; ++i) {
            lines[i] = parseLine(text[i]);
        }
        int menuCount = 0;
        int commandCount = 0;
        for (int i = 0; i < lines.length; ++i) {
            final int[] line = lines[i];
            if (line[0] == 'm' && line[1] >= menuCount) {
                menuCount = line[1] + 1;
            }
            else if (line[0] == 'c' && line[1] >= commandCount) {
                commandCount = line[1] + 1;
            }
        }
        ScreenManager.menus = new int[menuCount][];
        ScreenManager.menuItems = new int[menuCount][];
        ScreenManager.commands = new int[commandCount][];
        int menu = 0;
        for (int i = 0; i < lines.length; ++i) {
            final int[] line = lines[i];
            if (line[0] == 'm') {
                menu = line[1];
                ScreenManager.menus[menu] = new int[]{line[2], line[3], line[4], line[5], -1, line[5], line[6], line[7], line[8], line[9], -1, 0};
                ScreenManager.menuItems[menu] = new int[0];
            }
            else if (line[0] == 'i') {
                final int[] items = ScreenManager.menuItems[menu];
                final int[] grown = new int[items.length + 8];
                System.arraycopy(items, 0, grown, 0, items.length);
                final int[] item = {line[1], line[2], line[3], line[4], -1, -1, -1, line[5]};
                System.arraycopy(item, 0, grown, items.length, 8);
                setItems(menu, grown);
            }
            else {
                ScreenManager.commands[line[1]] = new int[]{line[2], line[3], line[4], line[5], line[6]};
            }
        }
    }

    /**
     * Returns the first letter of the keyword ('m', 'i' or 'c') followed by the numbers.
     */
    private static int[] parseLine(final String line) {
        final String[] tokens = GameUtil.split(line, ' ');
        final int[] values = new int[tokens.length];
        values[0] = line.charAt(0);
        for (int i = 1; i < values.length; ++i) {
            final String token = tokens[i];
            values[i] = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : Integer.parseInt(token);
        }
        return values;
    }

    /**
     * Replaces the items of a menu (8 ints an item) and sets its item count.
     */
    public static final void setItems(final int menu, final int[] rows) {
        ScreenManager.menuItems[menu] = rows;
        ScreenManager.menus[menu][11] = rows.length / 8;
    }

    public static final void setSelection(final int menu, final int index) {
        ScreenManager.menus[menu][10] = index;
    }

    /**
     * Makes menu n current: restores its left soft key, hides (item flag 0x1) the items whose
     * visible condition the listener denies, selects its first selectable item and then tells the
     * listener which menu was left. The flag is false from every caller; menus switch at once.
     */
    public static final void open(final int menu, final boolean transition) {
        final int from = ScreenManager.current;
        final int[] row = ScreenManager.menus[menu];
        final int[] items = ScreenManager.menuItems[menu];
        ScreenManager.current = menu;
        ScreenManager.closed = false;
        row[5] = row[3];
        for (int i = 0; i < row[11]; ++i) {
            final int condition = items[i * 8 + 2];
            if (condition != -1) {
                if (ScreenManager.listener.isMenuVisible(condition, i, menu)) {
                    items[i * 8 + 7] &= ~0x1;
                }
                else {
                    items[i * 8 + 7] |= 0x1;
                }
            }
        }
        row[10] = nextSelectable(menu, -1, 1);
        ScreenManager.listener.onMenuChanged(from, menu);
    }

    /**
     * Leaves the menus for another state; the current menu stays the one the next open reports as
     * left, and the command that closed them runs nothing more.
     */
    public static final void close() {
        ScreenManager.closed = true;
    }

    public static final int getSelectedIndex() {
        return ScreenManager.menus[ScreenManager.current][10];
    }

    public static final int getMenuType(final int menu) {
        return ScreenManager.menus[menu][0];
    }

    public static final int[] getMenu(final int menu) {
        return ScreenManager.menus[menu];
    }

    public static final int[] getMenuItems(final int menu) {
        return ScreenManager.menuItems[menu];
    }

    public static final int getCurrentMenu() {
        return ScreenManager.current;
    }

    /**
     * -1 for none, else the paintBackground case.
     */
    public static final int getBackground(final int menu) {
        return ScreenManager.menus[menu][1];
    }

    public static final int[] getCommand(final int command) {
        return ScreenManager.commands[command];
    }

    /**
     * Menus switch at once, so no transition is ever running.
     */
    public static final int getTransition() {
        return 0;
    }

    /**
     * Sets (or clears) the keys in mask that the menus leave alone.
     */
    public static final void setKeysIgnored(final int mask, final boolean set) {
        if (set) {
            ScreenManager.ignoredKeys |= mask;
        }
        else {
            ScreenManager.ignoredKeys &= ~mask;
        }
    }

    /**
     * Mode 1 takes the left soft key away (an empty name cannot be confirmed); mode 0 gives the
     * menu its own left soft key back.
     */
    public static final void setSoftkeyMode(final int mode) {
        final int[] row = ScreenManager.menus[ScreenManager.current];
        row[5] = (mode == 1) ? -1 : row[3];
    }

    /**
     * Event 1 (the display was hidden) may stop the music and event 4 (shown again) may ask for it
     * again; the listener decides from the current menu.
     */
    public static final void sendEvent(final int event, final boolean flag) {
        if (event == 1) {
            ScreenManager.listener.stopMusicIfNeeded();
        }
        else if (event == 4) {
            ScreenManager.listener.requestMenuMusic();
        }
    }

    /**
     * One frame of menu input: the soft keys (-6, -7) run their commands; up and down (-1 / '2',
     * -2 / '8') scroll a text page or move the selection; left and right (-3 / '4', -4 / '6')
     * page to the side-arrow menus; fire or '5' runs the selected item's command. Then the
     * listener updates the open menu.
     */
    public static final void update() {
        final int[] row = ScreenManager.menus[ScreenManager.current];
        final int keys = GameCanvas.getKeys() & ~ScreenManager.ignoredKeys;
        final int selected = row[10];
        if ((keys & 131072) != 0 && row[5] != -1) {
            run(row[5]);
        }
        else if ((keys & 262144) != 0 && row[6] != -1) {
            run(row[6]);
        }
        else if ((keys & (16384 | 4)) != 0) {
            if (row[0] == 1) {
                ScreenManager.listener.scrollText(0);
            }
            else {
                row[10] = nextSelectable(ScreenManager.current, selected, -1);
            }
        }
        else if ((keys & (32768 | 256)) != 0) {
            if (row[0] == 1) {
                ScreenManager.listener.scrollText(1);
            }
            else {
                row[10] = nextSelectable(ScreenManager.current, selected, 1);
            }
        }
        else if ((keys & (4096 | 16)) != 0 && row[8] != -1) {
            open(row[8], false);
        }
        else if ((keys & (8192 | 64)) != 0 && row[9] != -1) {
            open(row[9], false);
        }
        else if ((keys & (65536 | 32)) != 0 && selected != -1 && ScreenManager.menuItems[ScreenManager.current][selected * 8 + 1] != -1) {
            run(ScreenManager.menuItems[ScreenManager.current][selected * 8 + 1]);
        }
        if (!ScreenManager.closed) {
            ScreenManager.listener.updateMenu();
        }
    }

    /**
     * Runs a command: the listener hears its id, then its action (when allowed), then its menu
     * opens and its next command runs, unless the action has closed the menus.
     */
    private static void run(final int id) {
        final int[] command = ScreenManager.commands[id];
        final int from = ScreenManager.current;
        GameCanvas.handleMenuCommand(id);
        if (ScreenManager.listener.isActionAllowed(command[0], from, command[1])) {
            ScreenManager.listener.performAction(command[0], from, command[1]);
        }
        if (ScreenManager.closed) {
            return;
        }
        if (command[2] != -1) {
            open(command[2], false);
        }
        if (command[3] != -1) {
            run((command[3] == -2) ? ScreenManager.menus[from][6] : command[3]);
        }
    }

    /**
     * The next item from index in direction step (wrapping) that is neither hidden nor disabled;
     * index itself when there is no other, -1 when the menu has none.
     */
    private static int nextSelectable(final int menu, final int index, final int step) {
        final int[] items = ScreenManager.menuItems[menu];
        final int count = ScreenManager.menus[menu][11];
        int next = index;
        for (int i = 0; i < count; ++i) {
            next = (next + step + count) % count;
            final int condition = items[next * 8 + 3];
            if ((items[next * 8 + 7] & 0x1) == 0 && (condition == -1 || ScreenManager.listener.isEnabled(condition, next, menu))) {
                return next;
            }
        }
        return index;
    }

    /**
     * Clips to the screen and lets the listener paint the current menu.
     */
    public static final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, ScreenManager.width, ScreenManager.height);
        ScreenManager.listener.paintList(graphics);
    }
}
