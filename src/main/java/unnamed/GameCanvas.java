/*
 * Runs the whole game on one canvas, with a frame loop on its own thread that steps the logic,
 * forces a synchronous repaint and then advances gameplay until the state becomes 7. The int state
 * picks the behaviour: 0 loads settings, 1 is the splash, 2 and 5 show loading progress, 3 hands
 * control to ScreenManager menus (this class is their listener and painter), 4 is gameplay and 6
 * is a brief save screen. Key events are gathered as digit-indexed bit masks between frames and
 * latched once per frame by updateKeys, which every input check then reads. Settings go to record
 * 0 and the per-mode high-score tables to records 1 and 2, and names are typed by multi-tap keypad
 * entry. Nearly all state is static and shared with ScreenManager and World.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import spyhunter.SshMidlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean paused;
    public static Graphics graphics;
    public static SoundPlayer sound;
    public static int state;
    public static int prevState;
    public static int mode;
    /**
     * Three bytes: [0] is 0 for sound on and 1 for off, [1] is 0 for vibration on and 1 for off,
     * [2] is the language index. The whole array is written as record 0.
     */
    private static byte[] settings;
    private static TextLabel[] highScoreNames;
    /**
     * Replaced by resetScores or loadScores before any table is shown, so the eleven start values
     * only matter until the first load.
     */
    public static int[] highScores;
    /**
     * Minimum length of one frame in milliseconds; run busy-waits until it has passed.
     */
    public static int frameDelay;
    public static int frame;
    private static Font font;
    public static int textColor;
    /**
     * Set when gameplay music should restart on resume; updateAudio plays it only while
     * musicPending is also set.
     */
    private static boolean gameTrackPending;
    /**
     * Becomes true once the gameplay track has stopped or been replaced; after that updateAudio
     * only manages the alarm track.
     */
    public static boolean gameTrackOver;
    public static boolean titleShown;
    public static boolean dismissPending;
    private static TextLabel version;
    private static TextScreen screen;
    public static boolean inGame;
    public static StringBuffer menuText;
    public static boolean screensLoaded;
    private static int menuHeight;
    private static int menuTop;
    private static SpriteFont softKeyFont;
    private static int[] currentMenu;
    private static int[] currentMenuItems;
    private static Sprite button;
    public static int textOffset;
    public static int scrollY;
    /**
     * Marks that music must be started again: menu music in updateMenu, or gameplay music in
     * updateAudio together with gameTrackPending.
     */
    private static boolean musicPending;
    public static boolean progressReverse;
    public static boolean hideHud;
    public static Random random;
    public static int randomValue;
    public static int tipIndex;
    public static boolean randomPending;
    /**
     * Keys treated as down; keysEdge keeps a press-and-release within one frame here for exactly
     * one frame.
     */
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    /**
     * Keys both pressed and released between two frames, so a quick tap still counts as held once.
     */
    private static int keysEdge;
    /**
     * Keys pressed since the previous frame; every "just pressed" test reads this mask.
     */
    private static int keysJustPressed;
    /**
     * Next key expected by cycleKeyFilter during gameplay, starting at the '*' mask 2048.
     */
    private static int keyFilter;
    private static int lastKey;
    private static int lastFrame;
    private static boolean keyRepeatPending;
    public static SpriteFont[] fonts;
    public static int centerX;
    public static MIDlet midlet;
    public static int gameTrack;
    /**
     * Multi-tap rows indexed by digit, so row d holds the letters of key d, as in updateInput
     * where the mask bit 1 << d selects row d.
     */
    private static final char[][] keypadChars;
    public static boolean charPending;
    public static int charRow;
    public static int charIndex;
    /**
     * Drawn after the typed name while it is shorter than maxNameLength.
     */
    public static final TextLabel cursor;
    /**
     * Also the longest name updateInput accepts, since input is read only while the name is
     * shorter than this.
     */
    public static int maxNameLength;
    public static TextLabel inputText;
    /**
     * The cursor shows on frames where frame % blinkRate is 0, so on one frame in three.
     */
    public static int blinkRate;
    public static int lastKeysMask;
    public static long lastKeyTime;
    public static int charSpacing;
    public static long lastDrawTime;
    /**
     * Milliseconds without a new key press before drawCharPicker commits the highlighted letter.
     */
    public static int commitDelay;
    /**
     * Rank of the last finished run, 0-based; -1 before any run, and values of 6 or more mean the
     * score did not make the table.
     */
    public static int placement;
    private static TextLabel[] rowLabels;
    private static TextLabel[] scoreLabels;
    private static final char[][] altKeypadChars;
    /**
     * Masks for keys 1, 3, 7 and 9 in that order, the sequence updateSeqA expects.
     */
    public static int[] seqAKeys;
    /**
     * Mask recorded at each step of the sequence, used to ignore a frame whose keys match the step
     * already taken.
     */
    public static int[] seqAProgress;
    public static boolean seqAPending;
    public static int keysSnapshot;
    public static int seqAIndex;
    public static int seqAMask;
    /**
     * All four step bits set, the value checkSeqA and checkSeqB compare a finished mask against.
     */
    public static int seqFullMask;
    public static boolean seqADone;
    public static boolean pendingAction;
    /**
     * Same keys as seqAKeys in reverse order: 9, 7, 3, 1.
     */
    public static int[] seqBKeys;
    public static int[] seqBProgress;
    public static boolean seqBPending;
    public static int seqBIndex;
    public static int seqBMask;
    public static boolean seqBDone;
    /**
     * Counts '#' presses after sequence B; checkSeqB maps it to a weapon type and wraps it at 3 or
     * 7 depending on mode.
     */
    public static int cheatStep;

    static {
        GameCanvas.mode = 0;
        GameCanvas.settings = new byte[3];
        GameCanvas.highScoreNames = new TextLabel[6];
        GameCanvas.highScores = new int[]{20000, 18000, 16000, 14000, 12000, 10000, 8000, 6000, 4000, 2000, 1000};
        GameCanvas.frameDelay = 60;
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // MIDP values for system face, bold style and small size; drawCharPicker uses this font
        // for the picker letters.
        GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // White (0xFFFFFF), used for the name underline and the picker letters that are not
        // selected.
        GameCanvas.textColor = 0xFFFFFF;
        GameCanvas.titleShown = true;
        GameCanvas.menuText = new StringBuffer();
        GameCanvas.random = new Random();
        GameCanvas.randomPending = true;
        GameCanvas.keyFilter = 2048;
        GameCanvas.centerX = 88;
        GameCanvas.gameTrack = 2;
        keypadChars = new char[][]{{'0'}, {'1'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        cursor = new TextLabel("|");
        maxNameLength = 3;
        GameCanvas.inputText = new TextLabel("");
        GameCanvas.blinkRate = 3;
        GameCanvas.lastKeysMask = -1;
        GameCanvas.charSpacing = 5;
        GameCanvas.commitDelay = 1500;
        GameCanvas.placement = -1;
        GameCanvas.rowLabels = new TextLabel[6];
        GameCanvas.scoreLabels = new TextLabel[6];
        altKeypadChars = new char[][]{{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H'}, {'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'}, {'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X'}, {'Y', 'Z', '0', '1', '2', '3', '4', '5'}, {'6', '7', '8', '9', ' ', ' ', ' ', ' '}};
        GameCanvas.seqAKeys = new int[]{2, 8, 128, 512};
        GameCanvas.seqAProgress = new int[4];
        GameCanvas.seqAPending = true;
        GameCanvas.seqFullMask = 15;
        GameCanvas.seqBKeys = new int[]{512, 128, 8, 2};
        GameCanvas.seqBProgress = new int[4];
        GameCanvas.seqBPending = true;
        GameCanvas.seqBIndex = 0;
        GameCanvas.seqBMask = 0;
    }

    /**
     * Calls are ordered because each one needs the one before it: GameUtil must read the header
     * and file table before loadFonts can look up font file names, and texts and the record store
     * must be ready before initScreens loads the menu definitions. The version label stays null
     * when the descriptor lacks MIDlet-Version.
     */
    public GameCanvas(final MIDlet midlet) {
        super();
        super.setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        final String versionText = midlet.getAppProperty("MIDlet-Version");
        if (versionText != null) {
            GameCanvas.version = new TextLabel(versionText);
        }
        AppHelper.init(midlet);
        GameUtil.loadHeader("hdr");
        GameUtil.setLanguageCount(2);
        GameUtil.loadFileTable("files");
        GameUtil.loadTexts(0);
        this.loadFonts();
        GameUtil.openStore("spyhunter", 5);
        this.initScreens();
    }

    /**
     * Each pass records its start time, steps the logic, repaints and waits with serviceRepaints
     * so painting finishes inside the frame, advances gameplay, then yields until frameDelay ms
     * have passed. While paused it only stops the world timer and yields, so no time is counted.
     * The loop ends once performAction sets state 7, and then the MIDlet is destroyed.
     */
    public final void run() {
        while (GameCanvas.state != 7) {
            if (GameCanvas.paused) {
                World.stopTimer();
                Thread.yield();
            } else {
                final long frameStart = System.currentTimeMillis();
                this.updateState();
                this.repaint();
                this.serviceRepaints();
                this.updateGame();
                while (frameStart + GameCanvas.frameDelay > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        }
        SshMidlet.instance.destroyApp(true);
    }

    /**
     * Gameplay work runs only in state 4, but frame is incremented in every state, which is what
     * times the splash and progress screens.
     */
    private void updateGame() {
        if (GameCanvas.state == 4) {
            World.updateFall();
            World.updateTimeOut();
            if (World.timeLeft == 0L) {
                // Reached each frame while timeLeft is 0, not only on the frame it first gets
                // there.
                World.checkMilestone();
            }
            // A pending level start switches to the loading screen of state 5 and asks for a new
            // random tip.
            if (World.initLevel > 0) {
                GameCanvas.randomPending = true;
                setState(5);
            }
            if (GameCanvas.titleShown) {
                // When lives go below zero the game-over message 67 is set once, and
                // dismissPending keeps it from being set again and blocks the pause keys.
                if (World.player.lives < 0 && !GameCanvas.dismissPending) {
                    World.setMessage(67);
                    GameCanvas.dismissPending = true;
                }
                // The menu opens only after the message timer runs down; menu 23 is used in mode 0
                // and 24 in mode 1.
                if (GameCanvas.dismissPending && World.notificationTimer == 0) {
                    GameCanvas.dismissPending = false;
                    openMenu((GameCanvas.mode == 0) ? 23 : 24);
                }
            }
            else if (GameCanvas.pendingAction) {
                GameCanvas.pendingAction = false;
            }
            // 0x1C0000 is the union of the masks that keyToMask gives key codes -7, -11 and -8, so
            // any of those keys pauses the game through pauseGame.
            if (isKeyJustPressed(0x1C0000) && !GameCanvas.dismissPending) {
                pauseGame();
            }
        }
        ++GameCanvas.frame;
    }

    /**
     * Builds a MIME type for each of the first six files of list 1 from its extension and hands
     * both arrays to the sound manager. A name with another extension leaves its type null, and
     * the list must hold at least six names or the loop throws.
     */
    public static final void initSound() {
        GameCanvas.sound = new SoundPlayer();
        if (GameCanvas.sound != null) {
            // The sound setting of record 0 is applied to the new player and its option text.
            GameCanvas.sound.enabled = (GameCanvas.settings[0] == 0);
            GameUtil.copyText(25, (GameCanvas.settings[0] == 0) ? 37 : 38);
            final String[] types = new String[6];
            final String[] files = GameUtil.getFileList(1);
            for (int i = 0; i < types.length; ++i) {
                if (files[i].endsWith(".mid")) {
                    types[i] = "audio/midi";
                }
                else if (files[i].endsWith(".wav")) {
                    types[i] = "audio/wav";
                }
                else if (files[i].endsWith(".amr")) {
                    types[i] = "audio/amr";
                }
            }
            GameCanvas.sound.setSources(files, types);
        }
    }

    /**
     * Runs first each frame. State 0 is handled before the switch, because loadSettings moves to
     * state 1 or opens the language menu, and updateKeys then latches input for whatever state
     * follows.
     */
    public final void updateState() {
        if (GameCanvas.state == 0) {
            loadSettings();
        }
        updateKeys();
        switch (GameCanvas.state) {
            case 1:
                try {
                    // The splash lasts two 48-frame phases: frame 49 frees the first logo image
                    // and frame 97 frees the second, loads the string table and moves to the
                    // loading screen of state 2. Load errors are ignored so the splash keeps
                    // running.
                    if (GameCanvas.frame != 0) {
                        if (GameCanvas.frame == 49) {
                            GameUtil.freeImage(1);
                        }
                        else if (GameCanvas.frame == 97) {
                            GameUtil.freeImage(2);
                            World.loadStringTable(0);
                            setState(2);
                            GameUtil.loadImageGroup(1);
                            GameUtil.setText(52, GameCanvas.version);
                            return;
                        }
                    }
                }
                catch (Exception ex) {}
                // A new loading tip is picked on every splash frame except the one that leaves the
                // splash, where the early return skips it.
                GameCanvas.randomPending = true;
                return;
            case 2:
                World.loadForState();
                return;
            case 3:
                ScreenManager.update();
                return;
            case 4:
                updateAudio();
                // The tileset is rebuilt once per level change, and clearing the flag first keeps
                // it from being rebuilt again on later frames.
                if (World.levelAdvanced) {
                    World.levelAdvanced = false;
                    World.rebuildTileset();
                }
                // The key-sequence tracker is skipped while the game-over message is waiting to be
                // dismissed.
                if (!GameCanvas.dismissPending) {
                    cycleKeyFilter();
                }
                World.updateActors();
                if (GameCanvas.mode == 1) {
                    World.updateAchievements();
                }
                if (GameCanvas.mode == 1) {
                    World.updateMedals();
                    return;
                }
                break;
            case 5:
                World.enterState();
                break;
            case 6:
                // The save screen stays for 15 frames and then opens menu 20.
                if (GameCanvas.frame > 15) {
                    openMenu(20);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void paint(final Graphics graphics) {
        // Helper paint methods draw through this static field, so it must be set before any of
        // them run.
        GameCanvas.graphics = graphics;
        switch (GameCanvas.state) {
            case 1:
                paintSplash();
                return;
            case 2:
                // The splash-to-menu load shows progress out of 9 steps, and the level load in
                // state 5 shows progress out of 13.
                paintProgress(GameCanvas.frame, 9);
                return;
            case 3:
                ScreenManager.paint(graphics);
                return;
            case 4:
                drawGame();
                return;
            case 5:
                paintProgress(GameCanvas.frame, 13);
                break;
            case 6:
                if (GameCanvas.frame <= 15) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("SAVE ", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static final void drawGame() {
        // The score bar's translate(0, 14) stays, so the view lies at screen y 14..198 below it and
        // the status strip at 198..220; actors are drawn after the view copy that would cover them.
        World.drawScoreBar();
        World.updateCamera(false);
        World.drawLayerRegionTile();
        World.render();
        World.drawStatusBar();
    }

    /**
     * Pauses gameplay: a frozen timer has the current tick taken off its last tick, and
     * gameTrackPending records whether the gameplay track was still playing so updateAudio can
     * restart it when state 4 is set again. Then all sound stops and pause menu 20 opens.
     */
    public static final void pauseGame() {
        if (World.timeOut) {
            World.checkedTimeAdded -= World.timedNextChecked;
        }
        GameCanvas.gameTrackPending = (GameCanvas.sound.currentTrack == GameCanvas.gameTrack && GameCanvas.sound.isPlaying());
        GameCanvas.sound.stop();
        openMenu(20);
    }

    /**
     * Makes this canvas the menu listener, sets the 176x220 screen size the code assumes
     * everywhere, and loads the "menu" definition resource.
     */
    public final void initScreens() {
        ScreenManager.setListener(this);
        ScreenManager.setSize(176, 220);
        ScreenManager.load("menu");
    }

    /**
     * Frees menu-only assets: images 0 and 3 are the backgrounds of paintBackground cases 2 and 3,
     * and tracks 0 and 1 are the menu music for the two modes. setState calls it whenever the
     * state leaves 3.
     */
    public static final void releaseMenuAssets() {
        GameUtil.freeImage(0);
        GameUtil.freeImage(3);
        GameCanvas.sound.unload(0);
        GameCanvas.sound.unload(1);
    }

    /**
     * A stored record supplies the language from byte 2, and without one AppHelper gives a
     * default. A value of zero or more is saved and starts the splash. A negative value instead
     * opens language menu 0 with item -1 - language selected, so -3 preselects item 2. A stored
     * record replaces the settings array, so it must hold at least three bytes.
     */
    public static final void loadSettings() {
        initMenuTables();
        final byte[] record = GameUtil.readRecord(0, true);
        int language;
        if (record != null) {
            GameCanvas.settings = record;
            language = GameCanvas.settings[2];
        }
        else {
            language = AppHelper.getDefaultLanguage(-1);
        }
        if (language >= 0) {
            GameCanvas.settings[2] = (byte)language;
            GameUtil.setLanguage(GameCanvas.settings[2], true);
            GameUtil.writeRecord(0, GameCanvas.settings);
            GameUtil.saveRecord(0);
            setState(1);
            return;
        }
        openMenu(0);
        ScreenManager.setSelection(0, -1 - language);
    }

    /**
     * Builds one item row of 8 ints per language, the layout paintList reads with [0] as the text
     * id and [7] as flags. Every other slot is -1 except [1], which is 7, and the same table
     * serves menus 0 and 7.
     */
    public static final void initMenuTables() {
        final int[] items = new int[GameUtil.getLanguageCount() * 8];
        for (int i = 0; i < items.length; ++i) {
            items[i] = -1;
        }
        for (int j = 0; j < GameUtil.getLanguageCount(); ++j) {
            final int offset = j * 8;
            items[offset + 0] = j;
            items[offset + 7] = 0;
            items[offset + 1] = 7;
        }
        ScreenManager.setItems(0, items);
        ScreenManager.setItems(7, items);
    }

    /**
     * Dispatches the menu action, where fromMenu is the menu it came from and state is the target
     * used by action 14. The tests do not return, so only one branch per call matters, and the
     * settings record is written after every action whatever it was. Action 17 flips mode after
     * that write, which is fine because mode is not part of the settings.
     */
    public final void performAction(final int action, final int fromMenu, final int state) {
        System.out.println(" Perform action " + action);
        if (action == 9) {
            GameCanvas.state = 7;
        }
        // Starting a new game resets the run, medal and timer state, then shows the level loader;
        // altTheme is true only in mode 0.
        if (action == 15) {
            World.altTheme = (GameCanvas.mode == 0);
            World.resetStartLevel();
            GameCanvas.randomPending = true;
            World.loadAchievements();
            World.loadMedals();
            World.medalEarned = false;
            World.isBonusItem = false;
            World.resetCounters();
            World.newMedals = 0;
            World.timeLeft = 0L;
            World.timeOut = false;
            World.spawnedEnemyTotal = 0;
            World.spawnedLoopCount = 1;
            setState(5);
        }
        if (action == 14) {
            ScreenManager.close();
            setState(state);
        }
        if (action == 18) {
            final int selected = ScreenManager.getSelectedIndex();
            GameUtil.setLanguage(selected, true);
            GameCanvas.settings[2] = (byte)selected;
            GameUtil.writeRecord(0, GameCanvas.settings);
            GameUtil.saveRecord(0);
            GameUtil.setText(52, GameCanvas.version);
        }
        if (action == 19) {
            GameCanvas.mode = 0;
            GameCanvas.musicPending = true;
            World.reloadHudSprite = true;
            World.resetActors(true);
            GameCanvas.inGame = false;
        }
        if (action == 16) {
            resetScores(0);
            resetScores(1);
            World.resetAchievements();
            World.resetMedals();
        }
        if (action == 10) {
            GameCanvas.sound.enabled = true;
            GameCanvas.settings[0] = 0;
        }
        else if (action == 11) {
            GameCanvas.settings[0] = 1;
            GameCanvas.sound.enabled = false;
        }
        else if (action == 12) {
            // Toggles between 0 and 1; turning sound off copies off label 38 into option text 25,
            // and turning it on copies label 37.
            GameCanvas.settings[0] = (byte)((GameCanvas.settings[0] + 1) % 2);
            if (GameCanvas.settings[0] == 1) {
                GameCanvas.sound.stop();
                GameCanvas.sound.enabled = false;
                GameUtil.copyText(25, 38);
            }
            else {
                GameCanvas.sound.enabled = true;
                // Menu music restarts right away only when the current menu is of type 3.
                if (ScreenManager.getMenuType(fromMenu) == 3) {
                    GameCanvas.sound.play((GameCanvas.mode == 1) ? 1 : 0, true);
                }
                GameUtil.copyText(25, 37);
            }
        }
        if (action == 13) {
            // After the toggle, 0 means vibration is on, so a 200 ms buzz confirms it.
            GameCanvas.settings[1] = (byte)((GameCanvas.settings[1] + 1) % 2);
            if (GameCanvas.settings[1] == 0) {
                vibrateDevice(200);
                GameUtil.copyText(26, 37);
            }
            else {
                GameUtil.copyText(26, 38);
            }
        }
        GameUtil.writeRecord(0, GameCanvas.settings);
        GameUtil.saveRecord(0);
        if (action == 17) {
            GameCanvas.mode = (GameCanvas.mode + 1) % 2;
            GameCanvas.musicPending = true;
            World.reloadHudSprite = true;
        }
    }

    /**
     * Item 0 is enabled only when the last score reached the six-entry table, and item 1 only when
     * a medal changed; everything else is enabled.
     */
    public final boolean isEnabled(final int condition, final int item, final int menu) {
        if (condition == 0) {
            return GameCanvas.placement < 6;
        }
        return condition == 1 ? World.medalEarned : true;
    }

    /**
     * Item 0 shows only in menu 3 and item 2 in menus 3 and 20. Item 1 depends on the more-games
     * screen, which is built here on first use if needed.
     */
    public final boolean isMenuVisible(final int condition, final int item, final int menu) {
        if (condition == 0) {
            return menu == 3;
        }
        if (condition == 2) {
            return menu == 3 || menu == 20;
        }
        if (condition == 1) {
            if (GameCanvas.screen == null) {
                initMoreGames();
            }
            return GameCanvas.screen.isAvailable();
        }
        return true;
    }

    public final boolean isActionAllowed(final int action, final int fromMenu, final int state) {
        return action != 0;
    }

    /**
     * Called with fromMenu as the menu being left and toMenu as the menu being opened. Row [0] is
     * the menu type, [7] its flags and [11] its item count. The work is ordered: leaving-side
     * effects such as saving options, storing the entered name and freeing more-games assets are
     * mixed with setup for the new menu's type, and the settings record is rewritten on every
     * change.
     */
    public final void onMenuChanged(final int fromMenu, final int toMenu) {
        System.out.println("onmenu changed");
        clearKeys();
        final int[] menu = ScreenManager.getMenu(toMenu);
        final int[] items = ScreenManager.getMenuItems(toMenu);
        final int[] prevMenu = ScreenManager.getMenu(fromMenu);
        // Its result is not used, so only the menu rows of both menus are read.
        ScreenManager.getMenuItems(fromMenu);
        GameCanvas.currentMenu = menu;
        GameCanvas.currentMenuItems = items;
        final int menuType = menu[0];
        final int menuFlags = menu[7];
        final int prevMenuType = prevMenu[0];
        if (GameCanvas.menuText.length() > 0) {
            GameCanvas.menuText.delete(0, GameCanvas.menuText.length());
        }
        if (fromMenu == 6) {
            GameUtil.writeRecord(0, GameCanvas.settings);
            GameUtil.saveRecord(0);
        }
        // Leaving a name-entry menu (type 7) stores the typed name at the saved placement,
        // restarts menu music and starts a new empty input label. insertScore ignores placements
        // of 6 or more.
        if (prevMenuType == 7) {
            System.out.println("onmenu changed game over " + GameCanvas.musicPending);
            GameCanvas.musicPending = true;
            GameCanvas.inGame = false;
            GameCanvas.sound.play((GameCanvas.mode == 1) ? 1 : 0, true);
            insertScore(GameCanvas.inputText, World.score, GameCanvas.placement);
            GameCanvas.inputText = new TextLabel("");
            ScreenManager.setKeysIgnored(65568, false);
        }
        if (GameCanvas.sound == null) {
            initSound();
        }
        // Flag 0x8 on the new menu, or an active game, keeps music stopped; otherwise musicPending
        // asks updateMenu to start it.
        if ((menuFlags & 0x8) != 0x0 || GameCanvas.inGame) {
            GameCanvas.sound.stop();
            GameCanvas.musicPending = false;
        }
        else {
            GameCanvas.musicPending = true;
        }
        if (fromMenu == 1) {
            GameUtil.freeImage(12);
        }
        // Text pages (type 1) join the visible item texts with '|' into a single scrollable box.
        // Items with flag bit 0x1 are hidden, as in paintList, and with flag 0x2000 item 0 is left
        // out because paintList draws it as a header.
        if (menuType == 1) {
            final boolean hasHeader = (menu[7] & 0x2000) != 0x0;
            final boolean hasArrows = menu[9] != -1 || menu[8] != -1;
            for (int i = hasHeader ? 1 : 0; i < menu[11]; ++i) {
                final int itemFlags = items[i * 8 + 7];
                final int textId = items[i * 8 + 0];
                if ((itemFlags & 0x1) == 0x0) {
                    GameCanvas.menuText.append(((GameCanvas.menuText.length() == 0) ? "" : "|") + GameUtil.getText(textId));
                }
            }
            SpriteFont.resetScroll();
            final int boxFlags = menu[7];
            int textY = 0;
            int anchor = Graphics.TOP | Graphics.HCENTER;
            if (toMenu == 1) {
                textY = 80;
            }
            if ((boxFlags & 0x100) != 0x0) {
                textY = 85;
                anchor = Graphics.HCENTER | Graphics.VCENTER;
            }
            if ((boxFlags & 0x80) != 0x0) {
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            AppHelper.setFont(GameCanvas.fonts[0].image);
            final int lineHeight = AppHelper.getLineHeight();
            final int headerHeight = lineHeight + 5;
            GameCanvas.menuHeight = 170;
            GameCanvas.menuTop = 30;
            if (hasHeader) {
                GameCanvas.menuTop += headerHeight;
                GameCanvas.menuHeight -= headerHeight;
            }
            // The box starts 30 px down and 170 px tall, moves down one line plus 5 px when a
            // header is present, and its height is rounded down to whole lines. With lineHeight 12
            // the header gives top 47 and height 153, which rounds to 144.
            GameCanvas.menuHeight = GameCanvas.menuHeight / lineHeight * lineHeight;
            // The box is narrowed to x 10..166 when menu slots [8] or [9] are set, which leaves
            // room for the side arrows paintList draws.
            final int[] layout = { hasArrows ? 10 : 0, GameCanvas.menuTop, hasArrows ? 156 : 176, GameCanvas.menuHeight, ((boxFlags & 0x80) != 0x0) ? 0 : 88, textY, anchor, GameCanvas.menuHeight - lineHeight };
            SpriteFont.setupTextBox(GameUtil.parseText(GameCanvas.menuText.toString()), layout, GameCanvas.fonts[0]);
        }
        if (toMenu == 6) {
            GameUtil.copyText(25, (GameCanvas.settings[0] == 0) ? 37 : 38);
            GameUtil.copyText(26, (GameCanvas.settings[1] == 0) ? 37 : 38);
            GameUtil.writeRecord(0, GameCanvas.settings);
            GameUtil.saveRecord(0);
        }
        if (toMenu == 7) {
            ScreenManager.setSelection(7, GameCanvas.settings[2]);
        }
        // Leaving menu 7 refreshes text 84 with the current top score.
        if (fromMenu == 7 && GameCanvas.highScores != null) {
            GameUtil.setText(84, new TextLabel(GameCanvas.highScores[0] + ""));
        }
        GameUtil.writeRecord(0, GameCanvas.settings);
        GameUtil.saveRecord(0);
        // High-score menus (type 4) reload the current mode's table and prebuild the six score
        // labels that paintHighScores draws.
        if (menuType == 4) {
            loadScores(GameCanvas.mode);
            for (int j = 0; j < 6; ++j) {
                GameCanvas.scoreLabels[j] = new TextLabel(GameCanvas.highScores[j] + "");
            }
        }
        if (menuType == 5) {
            World.loadAchievements();
        }
        // A game-over menu (type 7) resets the game and ranks the score; flag 65568 is set only
        // for a rank inside the table, and text 68 shows the rank counted from 1.
        if (menuType == 7) {
            World.resetActors(true);
            if ((GameCanvas.placement = getRank(World.score)) < 6) {
                ScreenManager.setKeysIgnored(65568, true);
            }
            GameUtil.setText(68, new TextLabel(GameCanvas.placement + 1 + ""));
            if (GameCanvas.mode == 1) {
                World.updateAchievements();
                World.saveAchievements();
            }
            if (GameCanvas.mode == 1) {
                World.loadMedals();
                World.updateMedals();
                World.saveMedals();
            }
        }
        // The more-games menu (type 3) loads its fonts only once per screensLoaded. fonts[3] is a
        // variant of the main font with colour set 2, and it is built here rather than in
        // loadFonts.
        if (menuType == 3) {
            if (GameCanvas.screen == null) {
                initMoreGames();
            }
            if (!GameCanvas.screensLoaded) {
                if (GameCanvas.fonts[3] == null) {
                    final String fileName = GameUtil.getFileName(0, 11);
                    final byte[] fontData = GameUtil.loadResource(fileName);
                    final byte[] colorData = GameUtil.loadResource(GameUtil.getFileName(2, 1));
                    final byte[] charMap = GameUtil.loadResource(GameUtil.getFileName(2, 0));
                    GameCanvas.fonts[3] = new SpriteFont(GameUtil.createVariant(fontData, colorData, 2), charMap);
                    GameCanvas.fonts[3].setSpacing(5);
                }
                GameCanvas.screen.setFonts(new Object[] { GameCanvas.fonts[3].image, GameCanvas.fonts[0].image, GameCanvas.fonts[1].image, GameCanvas.fonts[3].image, GameCanvas.fonts[0].image });
                GameCanvas.screensLoaded = true;
            }
            AppHelper.prepare(2);
            GameCanvas.screen.start();
        }
        // Leaving the more-games menu frees the images its screen maps (20 to 23) and the extra
        // font, and asks for garbage collection.
        if (prevMenuType == 3 && menuType != 3 && GameCanvas.screen != null) {
            GameUtil.freeImage(23);
            GameUtil.freeImage(20);
            GameUtil.freeImage(21);
            GameUtil.freeImage(22);
            System.gc();
            Thread.yield();
            if (GameCanvas.fonts[3] != null) {
                GameCanvas.fonts[3].release();
                GameCanvas.fonts[3] = null;
            }
        }
    }

    /**
     * Only in a text-page menu (type 1), and only for direction of 0 or 1, scrolls the box relative
     * to the line before the current one; the flag passed is true only for 1.
     */
    public final void scrollText(final int direction) {
        final int[] menu = ScreenManager.getMenu(ScreenManager.getCurrentMenu());
        if (menu[0] == 1 && (direction == 1 || direction == 0)) {
            SpriteFont.scrollTo(SpriteFont.getScrollLine() - 1, direction == 1);
        }
    }

    /**
     * Runs only in menu state 3, and starts menu music once after musicPending is set, provided the
     * sound setting is on.
     */
    public final void updateMenu() {
        if (GameCanvas.state != 3) {
            return;
        }
        if (GameCanvas.sound != null && GameCanvas.musicPending) {
            if (GameCanvas.settings[0] == 0) {
                GameCanvas.sound.play((GameCanvas.mode == 1) ? 1 : 0, true);
            }
            GameCanvas.musicPending = false;
        }
        // While the more-games screen is active it gets the last key code and a per-frame update;
        // once inactive, menu 3 is opened again.
        if (GameCanvas.currentMenu[0] == 3) {
            if (GameCanvas.screen != null && GameCanvas.screen.active) {
                if (anyKeyPressed()) {
                    GameCanvas.screen.handleKey(GameCanvas.lastKey);
                }
                GameCanvas.screen.update();
            }
            else {
                openMenu(3);
            }
        }
        // Both key sequences are tracked only while pause menu 20 is showing. Sequence A is
        // re-armed as soon as it is checked, so it can complete again.
        if (ScreenManager.getCurrentMenu() == 20) {
            updateSeqA();
            updateSeqB();
            if (!GameCanvas.seqAPending) {
                checkSeqA();
                GameCanvas.seqAPending = true;
            }
            // If titleShown is false, '*' sets it and sets lives to 0.
            if (!GameCanvas.titleShown && isKeyJustPressed(2048)) {
                GameCanvas.titleShown = true;
                World.player.lives = 0;
            }
        }
    }

    /**
     * Stops music unless the current menu has flag 0x8.
     */
    public final void stopMusicIfNeeded() {
        if ((ScreenManager.getMenu(ScreenManager.getCurrentMenu())[7] & 0x8) == 0x0) {
            GameCanvas.sound.stop();
        }
    }

    /**
     * Asks for menu music to start again, when the current menu lacks flag 0x8 and no game is
     * running.
     */
    public final void requestMenuMusic() {
        if ((ScreenManager.getMenu(ScreenManager.getCurrentMenu())[7] & 0x8) == 0x0 && !GameCanvas.inGame) {
            GameCanvas.musicPending = true;
        }
    }

    /**
     * Paints the current menu: background, title, the type-0 item list, then the drawing for the
     * other menu types and the soft-key labels. Hidden items (flag 0x1) take no row. Rows start at
     * y 55 and are lineHeight + 4 apart, or image 15's height + 2 on background 3 when that is
     * taller. Returns 15 when soft-key labels were drawn and 7 otherwise.
     */
    public final int paintList(final Graphics graphics) {
        AppHelper.setGraphics(graphics);
        final int menuId = ScreenManager.getCurrentMenu();
        final int selected = ScreenManager.getSelectedIndex();
        final int type = GameCanvas.currentMenu[0];
        final int flags = GameCanvas.currentMenu[7];
        final int background = ScreenManager.getBackground(menuId);
        if (background != -1) {
            paintBackground(graphics, background);
        }
        final int titleId;
        if (type != 3 && (titleId = GameCanvas.currentMenu[2]) != -1) {
            // With flag 0x40 the title and item labels come from AppHelper rather than the text
            // table.
            final TextLabel title = ((flags & 0x40) != 0x0) ? AppHelper.getLabel(ScreenManager.getSelectedIndex(), 1, null) : GameUtil.getText(titleId);
            GameCanvas.fonts[1].drawText(GameCanvas.graphics, 88, 10, title, Graphics.HCENTER | Graphics.VCENTER);
        }
        final int count = GameCanvas.currentMenu[11];
        int row = 0;
        final int lineHeight = GameCanvas.fonts[0].getHeight();
        int rowHeight = lineHeight + 4;
        if (background == 3 && rowHeight < GameUtil.getImage(15).getHeight() + 2) {
            rowHeight = GameUtil.getImage(15).getHeight() + 2;
        }
        for (int j = 0; j < count; ++j) {
            final int itemFlags = GameCanvas.currentMenuItems[j * 8 + 7];
            if ((itemFlags & 0x1) == 0x0) {
                final int textId = GameCanvas.currentMenuItems[j * 8 + 0];
                final TextLabel textLabel = ((flags & 0x40) != 0x0) ? AppHelper.getLabel(textId, 0, null) : GameUtil.getText(textId);
                if (type == 0) {
                    // The selected item uses font 0 and the others font 2, and item flag 0x4
                    // switches any item to font 1.
                    SpriteFont spriteFont = GameCanvas.fonts[(j == selected) ? 0 : 2];
                    final int width = spriteFont.getWidth(textLabel);
                    final int height = spriteFont.getHeight();
                    if (j == selected && (flags & 0x20) == 0x0) {
                        if (background == 3) {
                            final Image image = GameUtil.getImage(14);
                            graphics.drawImage(image, 5, 55 + rowHeight * row - (image.getHeight() - height) / 2, Graphics.TOP | Graphics.LEFT);
                        }
                        else {
                            final Image image = GameUtil.getImage(13);
                            final int y = 55 + rowHeight * row + lineHeight / 2;
                            // Image 13 is placed right-anchored just left of the centred text, and
                            // its mirror (transform 2) left-anchored just right of it. A 60 px
                            // label gives x 57 and x 120.
                            final int leftX = (176 - width >> 1) - 2 + 1;
                            graphics.drawImage(image, leftX, y, Graphics.RIGHT | Graphics.VCENTER);
                            final int rightX = (176 + width >> 1) + 2;
                            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, rightX, y, Graphics.LEFT | Graphics.VCENTER);
                        }
                    }
                    else if (background == 3) {
                        final Image image = GameUtil.getImage(15);
                        graphics.drawImage(image, 5, 55 + rowHeight * row - (image.getHeight() - height) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    final boolean leftAligned = (flags & 0x80) != 0x0;
                    final int x = leftAligned ? 10 : 88;
                    final int anchor = leftAligned ? Graphics.LEFT | Graphics.VCENTER : Graphics.TOP | Graphics.HCENTER;
                    if ((itemFlags & 0x4) != 0x0) {
                        spriteFont = GameCanvas.fonts[1];
                    }
                    spriteFont.drawText(graphics, x, 55 + rowHeight * row, textLabel, anchor);
                }
                ++row;
            }
        }
        if (type == 1) {
            if ((flags & 0x2000) != 0x0) {
                final int headerId = GameCanvas.currentMenuItems[0];
                GameCanvas.fonts[1].drawText(graphics, 88, 30, GameUtil.getText(headerId), Graphics.TOP | Graphics.HCENTER);
            }
            SpriteFont.drawTextBox(graphics, GameCanvas.textOffset);
            graphics.setClip(0, 0, 176, 220);
            // Bit 0x1 of the scroll flags means the box can scroll up and bit 0x2 that it can
            // scroll down. Both arrows sit 5 px below the box, and the down arrow is image 18
            // flipped by transform 1.
            final boolean canScrollUp = (SpriteFont.getScrollFlags(GameCanvas.textOffset) & 0x1) != 0x0;
            final boolean canScrollDown = (SpriteFont.getScrollFlags(GameCanvas.textOffset) & 0x2) != 0x0;
            if (canScrollUp) {
                final Image image = GameUtil.getImage(18);
                int x = 88;
                // When both arrows show, they sit on either side of the centre line instead of on
                // it.
                if (canScrollDown) {
                    x = 88 - (image.getWidth() + 0);
                }
                graphics.drawImage(image, x, GameCanvas.menuTop + GameCanvas.menuHeight + 5, Graphics.TOP | Graphics.HCENTER);
            }
            if (canScrollDown) {
                final Image image = GameUtil.getImage(18);
                int x = 88;
                if (canScrollUp) {
                    x = 88 + (image.getWidth() + 0);
                }
                final int y = GameCanvas.menuTop + GameCanvas.menuHeight + 5;
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y, Graphics.TOP | Graphics.HCENTER);
            }
            if (GameCanvas.currentMenu[9] != -1) {
                final Image image = GameUtil.getImage(19);
                // Side arrows for menu slots [9] and [8] are nudged 0 to 2 px by frame % 3, which
                // makes them jitter.
                final int x = 173 - image.getWidth() + GameCanvas.frame % 3;
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, 110, Graphics.LEFT | Graphics.VCENTER);
            }
            if (GameCanvas.currentMenu[8] != -1) {
                final Image image = GameUtil.getImage(19);
                graphics.drawImage(image, 3 + image.getWidth() + GameCanvas.frame % 3, 110, Graphics.RIGHT | Graphics.VCENTER);
            }
        }
        else if (type == 2) {
            paintPressButton(graphics);
        }
        else if (type == 4) {
            paintHighScores(graphics);
        }
        else if (type == 6) {
            paintAchievements(graphics);
        }
        else if (type == 5) {
            paintLevelList(graphics);
        }
        else if (type == 7) {
            paintEnterName(graphics);
        }
        else if (type == 3 && GameCanvas.screen != null) {
            GameCanvas.screen.paint(graphics);
        }
        if (menuId == 1) {
            final Image image = GameUtil.getImage(12);
            graphics.drawImage(GameUtil.getImage(12), 88, 110 - image.getHeight() / 3, Graphics.BOTTOM | Graphics.HCENTER);
        }
        int result = 7;
        // Soft-key labels are drawn only when flag 0x200 is set and no transition is running;
        // command row [4] gives the text, left-bottom at x 2 and right-bottom at x 174.
        if ((flags & 0x200) != 0x0 && ScreenManager.getTransition() == 0) {
            if (GameCanvas.softKeyFont == null) {
                GameCanvas.softKeyFont = GameCanvas.fonts[0];
            }
            final int leftCommand;
            if ((leftCommand = GameCanvas.currentMenu[5]) != -1) {
                final int textId = ScreenManager.getCommand(leftCommand)[4];
                GameCanvas.softKeyFont.drawText(graphics, 2, 218, GameUtil.getText(textId), Graphics.BOTTOM | Graphics.LEFT);
            }
            final int rightCommand;
            if ((rightCommand = GameCanvas.currentMenu[6]) != -1) {
                final int textId = ScreenManager.getCommand(rightCommand)[4];
                GameCanvas.softKeyFont.drawText(graphics, 174, 218, GameUtil.getText(textId), Graphics.BOTTOM | Graphics.RIGHT);
            }
            result = 15;
        }
        return result;
    }

    /**
     * Clips to the full screen and fills or draws backdrop background; cases 0 and 4 are black and
     * case 1 is white.
     */
    public static final void paintBackground(final Graphics graphics, final int background) {
        graphics.setClip(0, 0, 176, 220);
        if (background == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
        }
        else if (background == 1) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 176, 220);
        }
        else if (background == 2) {
            final Image image = GameUtil.getImage(0);
            // Image 0 scrolls down 10 px per paint and wraps once past 220. It is drawn
            // bottom-anchored and top-anchored at the same y, so the two copies meet at scrollY
            // and a screen-high image covers the screen.
            if (GameCanvas.scrollY > 220) {
                GameCanvas.scrollY = 0;
            }
            graphics.drawImage(image, 0, GameCanvas.scrollY, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(image, 0, GameCanvas.scrollY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.scrollY += 10;
        }
        else if (background == 3) {
            graphics.drawImage(GameUtil.getImage(3), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else if (background == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
        }
    }

    /**
     * Built lazily and only once. The screen asks for images by name, and getImage maps four fixed
     * names to images 20 to 23, which onMenuChanged frees on leaving the menu; any other name
     * gives null. Its content comes from the "/moregames" resource.
     */
    public static final void initMoreGames() {
        if (GameCanvas.screen == null) {
            GameCanvas.screen = new TextScreen(176, 220) {
                public final Image getImage(final String name) {
                    if (name.equals("27787")) {
                        return GameUtil.getImage(20);
                    }
                    if (name.equals("26162")) {
                        return GameUtil.getImage(21);
                    }
                    if (name.equals("24171")) {
                        return GameUtil.getImage(22);
                    }
                    if (name.equals("LOG")) {
                        return GameUtil.getImage(23);
                    }
                    return null;
                }

                public final void drawFrame(final Graphics graphics) {
                    super.drawFrame(graphics);
                }

                public final void setTitle(final TextLabel textLabel) {
                    super.setTitle(textLabel);
                }

                public final void setStatus(final TextLabel textLabel) {
                    super.setStatus(textLabel);
                }
            };
            GameCanvas.screen.load(GameUtil.loadResource("/moregames"));
        }
    }

    /**
     * Vibrates only when settings[1] is 0, the vibration-on value.
     */
    public static final void vibrateDevice(final int duration) {
        if (GameCanvas.settings[1] == 0) {
            Display.getDisplay(GameCanvas.midlet).vibrate(duration);
        }
    }

    /**
     * Frames 0 to 48 show image 1 and frames 49 to 96 image 2, centred on black. Frame 97 stays
     * blank because updateState frees image 2 on that frame.
     */
    private void paintSplash() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        if (GameCanvas.frame == 97) {
            return;
        }
        int imageIndex;
        if (GameCanvas.frame < 49) {
            imageIndex = 1;
        }
        else if (GameCanvas.frame < 97) {
            imageIndex = 2;
        }
        else {
            imageIndex = 1;
        }
        final Image image = GameUtil.getImage(imageIndex);
        if (image != null) {
            if (imageIndex == 3) {
                GameCanvas.graphics.drawImage(image, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                GameCanvas.graphics.drawImage(GameUtil.getImage(4), 88, 20, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                GameCanvas.graphics.drawImage(image, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Takes sprite 38 from World on first use. While playSequence 0 returns false, the prompt
     * text 6 blinks (4 frames of every 10) and frame 1 is drawn. Any key then releases the sprite,
     * drops both references to it and opens menu 3.
     */
    public static final void paintPressButton(final Graphics graphics) {
        if (GameCanvas.button == null) {
            GameCanvas.button = World.sprites[38];
        }
        if (!GameCanvas.button.playSequence(0, 88, 95, Graphics.TOP | Graphics.LEFT, false, false, false)) {
            if (GameCanvas.frame % 10 > 5) {
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, 88, 220 - GameCanvas.fonts[0].getHeight() * 2, GameUtil.getText(6), Graphics.TOP | Graphics.HCENTER);
            }
            GameCanvas.button.playSequence(1, 88, 95, Graphics.TOP | Graphics.LEFT, false, false, true);
            if (!anyKeyPressed()) {
                return;
            }
            GameCanvas.button.release();
            GameCanvas.button = null;
            World.sprites[38] = null;
            openMenu(3);
            clearKeys();
        }
    }

    /**
     * Every state change clears input and restarts frame at 0, so per-state frame timing always
     * counts from entry. Entering gameplay sets musicPending so a pending gameplay track can start,
     * and leaving menu state 3 frees menu images and music.
     */
    public static final void setState(final int state) {
        clearKeys();
        GameCanvas.frame = 0;
        if (state == 4) {
            GameCanvas.inGame = true;
            GameCanvas.musicPending = true;
        }
        GameCanvas.prevState = GameCanvas.state;
        GameCanvas.state = state;
        GameCanvas.textOffset = 0;
        SpriteFont.resetScroll();
        if (GameCanvas.prevState == 3 && GameCanvas.state != 3) {
            releaseMenuAssets();
        }
    }

    /**
     * Opens menu menuId, switching into state 3 first if needed; keys are cleared so the keypress
     * that caused the change is not read again by the new menu.
     */
    public static final void openMenu(final int menuId) {
        clearKeys();
        if (GameCanvas.state != 3) {
            setState(3);
        }
        ScreenManager.open(menuId, false);
    }

    /**
     * Draws step current of total as a marker on a two-image bar and a percentage. The step is
     * capped at total, step total - 1 jumps straight to total and sets progressReverse, and a later
     * step 0 clears it. The percentage rounds down to tens: step 5 of 9 gives 50 / 9 = 5, so "50%".
     */
    public static final void paintProgress(final int current, final int total) {
        final Image barImage = GameUtil.getImage(16);
        final Image markerImage = GameUtil.getImage(17);
        GameCanvas.graphics.setClip(0, 0, 176, 220);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        GameCanvas.graphics.drawImage(barImage, 0, 190, Graphics.LEFT | Graphics.VCENTER);
        GameCanvas.graphics.drawImage(barImage, barImage.getWidth() + 1, 190, Graphics.LEFT | Graphics.VCENTER);
        int step = current;
        if (step >= total) {
            step = total;
        }
        else if (GameCanvas.progressReverse && step == 0) {
            step = 0;
            GameCanvas.progressReverse = false;
        }
        if (step == total - 1) {
            step = total;
            GameCanvas.progressReverse = true;
        }
        // With total 9, step 5 and an 8 px marker, x = 4 * 184 / 8 - 8 = 84; the remainder 3 then
        // moves it up to 90 on the 9 px grid.
        int x = (step - 1) * (176 + markerImage.getWidth()) / (total - 1) - markerImage.getWidth();
        // snap the marker to a 9-pixel grid
        final int remainder = x % 9;
        if (remainder != 0) {
            x += 9 - remainder;
        }
        GameCanvas.graphics.drawImage(markerImage, x, 190, Graphics.LEFT | Graphics.VCENTER);
        GameCanvas.fonts[0].drawText(GameCanvas.graphics, 88, 193, new TextLabel(step * 10 / total * 10 + "%"), Graphics.TOP | Graphics.HCENTER);
        if (GameCanvas.state == 5) {
            paintTip();
        }
    }

    /**
     * Picks a tip index once per randomPending request: nextInt() % 10 lies in -9..9 and is made
     * non-negative, so 0..9, which selects texts 41 to 50 under title text 51.
     */
    public static final void paintTip() {
        if (GameCanvas.randomPending) {
            GameCanvas.tipIndex = GameCanvas.random.nextInt() % 10;
            if (GameCanvas.tipIndex < 0) {
                GameCanvas.tipIndex = -1 * GameCanvas.tipIndex;
            }
            GameCanvas.randomPending = false;
        }
        GameCanvas.fonts[1].drawWrapped(GameCanvas.graphics, 88, 10, GameUtil.getText(51), Graphics.HCENTER | Graphics.VCENTER, 176);
        GameCanvas.fonts[0].drawWrapped(GameCanvas.graphics, 88, 95, GameUtil.getText(41 + GameCanvas.tipIndex), Graphics.HCENTER | Graphics.VCENTER, 176);
    }

    /**
     * Expects, during gameplay, the keys '*', 3, 7, 9 in that order (masks 2048, 8, 128, 512). Any
     * other key resets it to wait for '*'. Returns true only on the frame that 9 completes the
     * sequence.
     */
    private static boolean cycleKeyFilter() {
        if (isKeyJustPressed(GameCanvas.keyFilter)) {
            switch (GameCanvas.keyFilter) {
                case 8: {
                    GameCanvas.keyFilter = 128;
                    break;
                }
                case 128: {
                    GameCanvas.keyFilter = 512;
                    break;
                }
                case 512: {
                    GameCanvas.keyFilter = 2048;
                    return true;
                }
                case 2048: {
                    GameCanvas.keyFilter = 8;
                    break;
                }
            }
        }
        else if (anyKeyPressed()) {
            GameCanvas.keyFilter = 2048;
        }
        return false;
    }

    /**
     * Latches input once per frame. Taps that are both pressed and released in one frame become
     * keysEdge and stay in keysHeld for this frame only; they are removed at the next call.
     * keysJustPressed takes this frame's presses, and the accumulators are emptied for the event
     * callbacks that follow. It holds the class lock that the key callbacks take, so a press on
     * the event thread is not lost between the reads and the reset.
     */
    public static final synchronized void updateKeys() {
        GameCanvas.keysHeld &= ~GameCanvas.keysEdge;
        GameCanvas.keysEdge = (GameCanvas.keysPressed & GameCanvas.keysReleased);
        GameCanvas.keysHeld &= ~GameCanvas.keysReleased;
        GameCanvas.keysHeld |= GameCanvas.keysEdge;
        GameCanvas.keysJustPressed = GameCanvas.keysPressed;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysReleased = 0;
        if (GameCanvas.keyRepeatPending) {
            GameCanvas.keyRepeatPending = false;
            SshMidlet.canvas.keyReleased(GameCanvas.lastKey);
        }
    }

    /**
     * Runs outside the frame loop, so it only sets bits; a press counts as held at once and as
     * just pressed after the next updateKeys.
     */
    public final void keyPressed(final int keyCode) {
        synchronized (GameCanvas.class) {
            GameCanvas.lastKey = keyCode;
            GameCanvas.keysPressed |= keyToMask(keyCode);
            GameCanvas.keysHeld |= GameCanvas.keysPressed;
            GameCanvas.lastFrame = GameCanvas.frame;
        }
    }

    /**
     * The release takes effect at the next updateKeys.
     */
    public final void keyReleased(final int keyCode) {
        synchronized (GameCanvas.class) {
            GameCanvas.keysReleased |= keyToMask(keyCode);
        }
    }

    public static final boolean isKeyHeld(final int mask) {
        return (GameCanvas.keysHeld & mask) != 0x0;
    }

    public static final boolean isKeyJustPressed(final int mask) {
        return (GameCanvas.keysJustPressed & mask) != 0x0;
    }

    public static final boolean anyKeyPressed() {
        return GameCanvas.keysJustPressed != 0;
    }

    public static final void clearKeys() {
        GameCanvas.keysHeld = (GameCanvas.keysPressed = (GameCanvas.keysReleased = (GameCanvas.keysEdge = (GameCanvas.keysJustPressed = 0))));
    }

    /**
     * The digit key codes 48 to 57 map to 1 << digit, so '7' (55) gives 128; '*' gives 2048, '#'
     * gives 1024, the listed negative device codes get the higher bits, and any other code gives 0
     * and is ignored.
     */
    private static int keyToMask(final int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: {
                return 4;
            }
            case Canvas.KEY_NUM4: {
                return 16;
            }
            case Canvas.KEY_NUM6: {
                return 64;
            }
            case Canvas.KEY_NUM8: {
                return 256;
            }
            case Canvas.KEY_NUM0: {
                return 1;
            }
            case Canvas.KEY_NUM1: {
                return 2;
            }
            case Canvas.KEY_NUM5: {
                return 32;
            }
            case Canvas.KEY_NUM7: {
                return 128;
            }
            case Canvas.KEY_NUM9: {
                return 512;
            }
            case Canvas.KEY_NUM3: {
                return 8;
            }
            case -1: {
                return 16384;
            }
            case -2: {
                return 32768;
            }
            case -3: {
                return 4096;
            }
            case -4: {
                return 8192;
            }
            case -5: {
                return 65536;
            }
            case -6: {
                return 131072;
            }
            case -7: {
                return 262144;
            }
            case -8: {
                return 1048576;
            }
            case Canvas.KEY_STAR: {
                return 2048;
            }
            case Canvas.KEY_POUND: {
                return 1024;
            }
            case -11: {
                return 524288;
            }
            default: {
                return 0;
            }
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
    }

    /**
     * Losing the display pauses the loop and drops input. Menus get event 1. A running game is
     * paused like pauseGame, except that music is remembered as pending only if the gameplay
     * track was current and updateAudio had not yet moved on to the alarm.
     */
    public final void hideNotify() {
        GameCanvas.paused = true;
        clearKeys();
        if (GameCanvas.state == 3) {
            ScreenManager.sendEvent(1, true);
        }
        else if (GameCanvas.state == 4) {
            World.stopTimer();
            if (World.timeOut) {
                World.checkedTimeAdded -= World.timedNextChecked;
            }
            GameCanvas.gameTrackPending = (GameCanvas.sound.currentTrack == GameCanvas.gameTrack && !GameCanvas.gameTrackOver);
            GameCanvas.sound.stop();
            openMenu(20);
        }
    }

    /**
     * Resumes the loop. Only menu state 3 needs more: the world timer restarts if gameOver is
     * set, and event 4 goes to the menus.
     */
    public final void showNotify() {
        GameCanvas.paused = false;
        if (GameCanvas.state == 3) {
            if (World.gameOver) {
                World.startTimer();
            }
            ScreenManager.sendEvent(4, true);
        }
    }

    /**
     * fonts[0] is the font image as stored, while fonts[2] and fonts[1] are colour variants 1 and
     * 0 built from the same data and the colour table of list 2. All of them share the character
     * map and 5 px spacing, and fonts[3] is left for onMenuChanged to build.
     */
    public final void loadFonts() {
        GameCanvas.fonts = new SpriteFont[4];
        final String fileName = GameUtil.getFileName(0, 11);
        final byte[] fontData = GameUtil.loadResource(fileName);
        final byte[] colorData = GameUtil.loadResource(GameUtil.getFileName(2, 1));
        final byte[] charMap = GameUtil.loadResource(GameUtil.getFileName(2, 0));
        GameCanvas.fonts[0] = new SpriteFont(GameUtil.loadImage(fileName), charMap);
        GameCanvas.fonts[0].setSpacing(5);
        GameCanvas.fonts[2] = new SpriteFont(GameUtil.createVariant(fontData, colorData, 1), charMap);
        GameCanvas.fonts[2].setSpacing(5);
        GameCanvas.fonts[1] = new SpriteFont(GameUtil.createVariant(fontData, colorData, 0), charMap);
        GameCanvas.fonts[1].setSpacing(5);
    }

    /**
     * gameTrack is the gameplay track index, 2 in mode 0 and 3 in mode 1. Command 1 (mode 0) or
     * commands 24, 27 and 29 (mode 1) arm that track to restart on return to gameplay.
     */
    public static final void handleMenuCommand(final int command) {
        if (GameCanvas.mode == 0) {
            GameCanvas.gameTrack = 2;
            if (command == 1) {
                GameCanvas.musicPending = true;
                GameCanvas.gameTrackPending = true;
                GameCanvas.gameTrackOver = false;
            }
        }
        else {
            GameCanvas.gameTrack = 3;
            if (command == 24 || command == 27 || command == 29) {
                GameCanvas.musicPending = true;
                GameCanvas.gameTrackPending = true;
                GameCanvas.gameTrackOver = false;
            }
        }
    }

    /**
     * Runs every gameplay frame. An armed restart plays track gameTrack once, not looped, and
     * disarms it. Once that track ends or another replaces it, gameTrackOver turns true; from then
     * on track 5 plays while player.alarmActive is set and is stopped when it clears.
     */
    public static final void updateAudio() {
        if (GameCanvas.musicPending && GameCanvas.gameTrackPending) {
            if (GameCanvas.mode == 0) {
                GameCanvas.sound.play(GameCanvas.gameTrack, false);
            }
            else {
                GameCanvas.sound.play(GameCanvas.gameTrack, false);
            }
            GameCanvas.musicPending = false;
            GameCanvas.gameTrackPending = false;
        }
        if (!GameCanvas.gameTrackOver) {
            GameCanvas.gameTrackOver = (GameCanvas.sound.currentTrack != GameCanvas.gameTrack || !GameCanvas.sound.isPlaying());
            if (GameCanvas.gameTrackOver && World.player.alarmActive) {
                GameCanvas.sound.play(5, false);
            }
        }
        else if (World.player.alarmActive && !GameCanvas.sound.isPlaying()) {
            GameCanvas.sound.play(5, false);
        }
        else if (!World.player.alarmActive && GameCanvas.sound.isPlaying() && GameCanvas.sound.currentTrack == 5) {
            GameCanvas.sound.stop();
        }
        if (GameCanvas.gameTrackOver && World.player.alarmActive && !GameCanvas.sound.isPlaying()) {
            GameCanvas.sound.play(5, false);
        }
    }

    /**
     * Draws the name being typed, centred at centerX with its bottom at y + offsetY, followed by a
     * blinking cursor while there is room for more letters. A 50x2 underline and the picker row
     * sit just below. When no letter is pending, charIndex is reset to -1 so the next key press
     * starts at the row's first letter.
     */
    public static final void paintNameField(final Graphics graphics, final int n, int y, final int n3, final int offsetY) {
        updateInput();
        if (GameCanvas.inputText.length < GameCanvas.maxNameLength) {
            GameCanvas.fonts[0].drawText(graphics, GameCanvas.centerX, y + offsetY, GameCanvas.inputText, Graphics.BOTTOM | Graphics.HCENTER);
            if (GameCanvas.frame % GameCanvas.blinkRate == 0) {
                GameCanvas.fonts[0].drawText(graphics, GameCanvas.centerX + GameCanvas.fonts[0].getWidth(GameCanvas.inputText) / 2, y + offsetY, GameCanvas.cursor, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        else {
            GameCanvas.fonts[0].drawText(graphics, GameCanvas.centerX, y + offsetY, GameCanvas.inputText, Graphics.BOTTOM | Graphics.HCENTER);
        }
        graphics.setColor(GameCanvas.textColor);
        graphics.fillRect(GameCanvas.centerX - 25, offsetY + y + 2, 50, 2);
        if (GameCanvas.charPending) {
            drawCharPicker(graphics, GameCanvas.charRow, 88, offsetY + y + 4, GameCanvas.charIndex);
        }
        else {
            GameCanvas.charIndex = -1;
        }
    }

    public static final int getKeys() {
        return GameCanvas.keysJustPressed;
    }

    /**
     * Multi-tap entry: digit key d selects row d and moves charIndex one letter on, wrapping. A
     * new key combination resets charIndex to -1 first, so pressing '2' once gives 'A' and
     * pressing it twice gives 'B'. Every press restarts the commit timer that drawCharPicker
     * checks.
     */
    public static final void updateInput() {
        final int keys;
        if ((keys = getKeys()) != 0) {
            if (GameCanvas.lastKeysMask != keys) {
                if ((keys & 0x1) != 0x0 || (keys & 0x2) != 0x0 || (keys & 0x4) != 0x0 || (keys & 0x8) != 0x0 || (keys & 0x10) != 0x0 || (keys & 0x20) != 0x0 || (keys & 0x40) != 0x0 || (keys & 0x80) != 0x0 || (keys & 0x100) != 0x0 || (keys & 0x200) != 0x0) {
                    GameCanvas.charIndex = -1;
                }
            }
            GameCanvas.lastKeysMask = keys;
        }
        if (GameCanvas.inputText.length < GameCanvas.maxNameLength) {
            if ((keys & 0x1) != 0x0) {
                GameCanvas.charPending = true;
                GameCanvas.charIndex = (GameCanvas.charIndex + 1) % GameCanvas.keypadChars[GameCanvas.charRow = 0].length;
                GameCanvas.lastKeyTime = System.currentTimeMillis();
            }
            if ((keys & 0x2) != 0x0) {
                GameCanvas.charPending = true;
                GameCanvas.charIndex = (GameCanvas.charIndex + 1) % GameCanvas.keypadChars[GameCanvas.charRow = 1].length;
                GameCanvas.lastKeyTime = System.currentTimeMillis();
            }
            if ((keys & 0x4) != 0x0) {
                GameCanvas.charPending = true;
                GameCanvas.charIndex = (GameCanvas.charIndex + 1) % GameCanvas.keypadChars[GameCanvas.charRow = 2].length;
                GameCanvas.lastKeyTime = System.currentTimeMillis();
            }
            if ((keys & 0x8) != 0x0) {
                GameCanvas.charPending = true;
                GameCanvas.charIndex = (GameCanvas.charIndex + 1) % GameCanvas.keypadChars[GameCanvas.charRow = 3].length;
                GameCanvas.lastKeyTime = System.currentTimeMillis();
            }
            if ((keys & 0x10) != 0x0) {
                GameCanvas.charPending = true;
                GameCanvas.charIndex = (GameCanvas.charIndex + 1) % GameCanvas.keypadChars[GameCanvas.charRow = 4].length;
                GameCanvas.lastKeyTime = System.currentTimeMillis();
            }
            if ((keys & 0x20) != 0x0) {
                GameCanvas.charPending = true;
                GameCanvas.charIndex = (GameCanvas.charIndex + 1) % GameCanvas.keypadChars[GameCanvas.charRow = 5].length;
                GameCanvas.lastKeyTime = System.currentTimeMillis();
            }
            if ((keys & 0x40) != 0x0) {
                GameCanvas.charPending = true;
                GameCanvas.charIndex = (GameCanvas.charIndex + 1) % GameCanvas.keypadChars[GameCanvas.charRow = 6].length;
                GameCanvas.lastKeyTime = System.currentTimeMillis();
            }
            if ((keys & 0x80) != 0x0) {
                GameCanvas.charPending = true;
                GameCanvas.charIndex = (GameCanvas.charIndex + 1) % GameCanvas.keypadChars[GameCanvas.charRow = 7].length;
                GameCanvas.lastKeyTime = System.currentTimeMillis();
            }
            if ((keys & 0x100) != 0x0) {
                GameCanvas.charPending = true;
                GameCanvas.charIndex = (GameCanvas.charIndex + 1) % GameCanvas.keypadChars[GameCanvas.charRow = 8].length;
                GameCanvas.lastKeyTime = System.currentTimeMillis();
            }
            if ((keys & 0x200) != 0x0) {
                GameCanvas.charPending = true;
                GameCanvas.charIndex = (GameCanvas.charIndex + 1) % GameCanvas.keypadChars[GameCanvas.charRow = 9].length;
                GameCanvas.lastKeyTime = System.currentTimeMillis();
            }
            // '#' adds a space and cancels any pending letter.
            if ((keys & 0x400) != 0x0) {
                GameCanvas.charPending = false;
                GameCanvas.inputText = GameCanvas.inputText.append(" ");
            }
        }
        // '*' or the mask of key code -8 deletes the last letter, even when the name is full, and
        // does nothing on an empty name.
        if (((((keys & 0x800) != 0x0) ? 1 : 0) | (((keys & 0x100000) != 0x0) ? 1 : 0)) != 0x0) {
            GameCanvas.charPending = false;
            if (GameCanvas.inputText.length != 0) {
                GameCanvas.inputText = GameCanvas.inputText.substring(0, GameCanvas.inputText.length - 1);
            }
        }
    }

    /**
     * Record layout: an unsigned count byte, then for each entry a UTF name (empty for null) and
     * an int score. Mode 0 goes to record 1 and mode 1 to record 2. highScores must be at least as
     * long as highScoreNames, and any stream error is ignored.
     */
    public static final void saveScores(final int mode) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            final int length = GameCanvas.highScoreNames.length;
            dataOutputStream.writeByte(length);
            for (int i = 0; i < length; ++i) {
                if (GameCanvas.highScoreNames[i] != null) {
                    dataOutputStream.writeUTF(GameCanvas.highScoreNames[i].toString());
                    dataOutputStream.writeInt(GameCanvas.highScores[i]);
                }
                else {
                    dataOutputStream.writeUTF("");
                    dataOutputStream.writeInt(GameCanvas.highScores[i]);
                }
            }
            final byte[] record = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            if (record != null) {
                GameUtil.writeRecord((mode == 0) ? 1 : 2, record);
                GameUtil.saveRecord((mode == 0) ? 1 : 2);
                GameCanvas.inputText = new TextLabel("");
            }
        }
        catch (Exception ex) {}
    }

    /**
     * A missing record or any read error, including a zero count that makes highScores[0] throw,
     * falls back to resetScores, which writes fresh defaults.
     */
    public static final void loadScores(final int mode) {
        try {
            final byte[] record = GameUtil.readRecord((mode == 0) ? 1 : 2, true);
            if (record == null) {
                resetScores(mode);
                return;
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            final int count = dataInputStream.readUnsignedByte();
            GameCanvas.highScoreNames = new TextLabel[count];
            GameCanvas.highScores = new int[count];
            for (int i = 0; i < count; ++i) {
                GameCanvas.highScoreNames[i] = new TextLabel(dataInputStream.readUTF());
                GameCanvas.highScores[i] = dataInputStream.readInt();
            }
            byteArrayInputStream.close();
            GameUtil.setText(84, new TextLabel(GameCanvas.highScores[0] + ""));
        }
        catch (Exception ex) {
            resetScores(mode);
        }
    }

    /**
     * Reloads the current mode's table and returns the first index whose score is strictly lower.
     * Ties rank below: 18000 against 20000, 18000, ... returns 2. If no score is beaten it returns
     * the table length, 6 after a reset.
     */
    public static final int getRank(final int score) {
        loadScores(GameCanvas.mode);
        if (GameCanvas.highScores != null) {
            for (int i = 0; i < GameCanvas.highScores.length; ++i) {
                if (score > GameCanvas.highScores[i]) {
                    return i;
                }
            }
        }
        return GameCanvas.highScores.length;
    }

    /**
     * Shifts entries from rank down by one, dropping the last, puts the new entry at rank and saves
     * the table; placements at or past the end are ignored.
     */
    public static final void insertScore(final TextLabel name, final int score, final int rank) {
        if (GameCanvas.highScores != null && rank >= GameCanvas.highScores.length) {
            return;
        }
        System.arraycopy(GameCanvas.highScoreNames, rank, GameCanvas.highScoreNames, rank + 1, GameCanvas.highScoreNames.length - (rank + 1));
        GameCanvas.highScoreNames[rank] = name;
        System.arraycopy(GameCanvas.highScores, rank, GameCanvas.highScores, rank + 1, GameCanvas.highScores.length - (rank + 1));
        GameCanvas.highScores[rank] = score;
        saveScores(GameCanvas.mode);
    }

    /**
     * Centres the letters of row on x, with x then reused for each letter's colour: the selected
     * letter is red (0xFF0000) and the rest textColor. For three 7 px letters the width is 21 + 2
     * * 5 = 31, so drawing starts at 88 - 15 = 73. Once commitDelay ms pass with no key press, the
     * highlighted letter is appended and the pick ends.
     */
    public static final void drawCharPicker(final Graphics graphics, final int row, int x, final int y, final int selected) {
        graphics.setFont(GameCanvas.font);
        int width = 0;
        for (int i = 0; i < GameCanvas.keypadChars[row].length; ++i) {
            width += GameCanvas.font.charWidth(GameCanvas.keypadChars[row][i]);
            if (i != GameCanvas.keypadChars[row].length - 1) {
                width += GameCanvas.charSpacing;
            }
        }
        int letterX = x - width / 2;
        for (int j = 0; j < GameCanvas.keypadChars[row].length; ++j) {
            if (j == selected) {
                x = 0xFF0000;
            }
            else {
                x = GameCanvas.textColor;
            }
            graphics.setColor(x);
            graphics.drawChar(GameCanvas.keypadChars[row][j], letterX, y, Graphics.TOP | Graphics.LEFT);
            letterX += GameCanvas.font.charWidth(GameCanvas.keypadChars[row][j]) + GameCanvas.charSpacing;
        }
        GameCanvas.lastDrawTime = System.currentTimeMillis();
        if (GameCanvas.lastDrawTime - GameCanvas.lastKeyTime >= GameCanvas.commitDelay) {
            GameCanvas.inputText = GameCanvas.inputText.append(GameCanvas.keypadChars[row][selected] + "");
            GameCanvas.charPending = false;
        }
    }

    /**
     * The message starts at y 35 when the score ranked and at 110 otherwise, and nothing else is
     * drawn before any run has been ranked. For a ranking score, the soft keys switch to mode 0
     * once the trimmed name is not empty, and the prompt, name field and two help texts stack
     * below by font height.
     */
    public static final void paintEnterName(final Graphics graphics) {
        final int lineHeight = GameCanvas.fonts[0].getHeight();
        final int top = (GameCanvas.placement < 6) ? 35 : 110;
        final int lines = GameCanvas.fonts[0].drawWrapped(graphics, 88, top, GameUtil.getText(68), Graphics.TOP | Graphics.HCENTER, 166);
        if (GameCanvas.placement == -1) {
            return;
        }
        if (GameCanvas.placement < 6) {
            ScreenManager.setSoftkeyMode(GameCanvas.inputText.toString().trim().length() > 0 ? 0 : 1);
            final int promptY = top + (lineHeight + 0) * lines;
            GameCanvas.fonts[0].drawText(GameCanvas.graphics, 88, promptY, GameUtil.getText(69), Graphics.TOP | Graphics.HCENTER);
            final int nameY = promptY + (lineHeight + 0) * 2;
            paintNameField(graphics, 0, nameY, 176, 2);
            final int helpY = nameY + (lineHeight + 0) * 2;
            final int secondHelpY = helpY + (lineHeight + 0) * GameCanvas.fonts[0].drawWrapped(graphics, 88, helpY, GameUtil.getText(70), Graphics.TOP | Graphics.HCENTER, 166);
            GameCanvas.fonts[0].drawWrapped(GameCanvas.graphics, 88, secondHelpY, GameUtil.getText(71), Graphics.TOP | Graphics.HCENTER, 166);
        }
    }

    /**
     * Restores six default entries: names from texts 85 to 90 and scores from 20000 down in steps
     * of 2000 to 10000. It updates top-score text 84 and saves to the record of the given mode.
     */
    public static final void resetScores(final int mode) {
        GameCanvas.highScoreNames = new TextLabel[6];
        GameCanvas.highScores = new int[6];
        for (int i = 0; i < 6; ++i) {
            if (i < 6) {
                GameCanvas.highScoreNames[i] = GameUtil.getText(i + 85);
                GameCanvas.highScores[i] = 20000 - i * 2000;
            }
            else {
                GameCanvas.highScoreNames[i] = new TextLabel("");
                GameCanvas.highScores[i] = 20000 - i * 2000;
            }
        }
        GameUtil.setText(84, new TextLabel(GameCanvas.highScores[0] + ""));
        saveScores(mode);
    }

    /**
     * Rows start at y 35 and are font height + 5 apart, with rank at x 35, name at x 70 and score
     * at x 110. A row with no name is skipped but keeps its space, and scoreLabels must already be
     * built by onMenuChanged.
     */
    public static final void paintHighScores(final Graphics graphics) {
        int y = 35;
        for (int i = 0; i < 6; ++i) {
            if (i > 0) {
                y += GameCanvas.fonts[0].getHeight() + 5;
            }
            if (GameCanvas.highScoreNames[i] != null && GameCanvas.highScores != null) {
                if (GameCanvas.rowLabels[i] == null) {
                    GameCanvas.rowLabels[i] = new TextLabel("" + (i + 1));
                }
                GameCanvas.fonts[0].drawText(graphics, 35, y, GameCanvas.rowLabels[i], Graphics.TOP | Graphics.LEFT);
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, 70, y, GameCanvas.highScoreNames[i], Graphics.TOP | Graphics.LEFT);
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, 110, y, GameCanvas.scoreLabels[i], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The first half of the menu's items are level names and the second half their descriptions.
     * With 6 items, 3 rows are drawn and selecting row 1 shows the text of item 4 below a white
     * separator. Row pitch is the taller of icon and font plus 2, and the icon is image 7 when
     * achievements[i] is 1 and image 6 otherwise.
     */
    public static final void paintLevelList(final Graphics graphics) {
        final int itemCount = GameCanvas.currentMenu[11];
        final int currentIndex = ScreenManager.getSelectedIndex();
        final int lineHeight = GameCanvas.fonts[0].getHeight();
        int y = 35;
        final Image iconImage = GameUtil.getImage(6);
        final int height = iconImage.getHeight();
        final int rowHeight = (height > lineHeight) ? height : lineHeight;
        Image image = null;
        for (int i = 0; i < itemCount / 2; ++i) {
            if (i > 0) {
                y += rowHeight + 2;
            }
            if (i == currentIndex) {
                graphics.drawImage(GameUtil.getImage(5), 10, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            if (World.achievements != null) {
                if (World.achievements[i] == 1) {
                    image = GameUtil.getImage(7);
                }
                else {
                    image = GameUtil.getImage(6);
                }
                graphics.drawImage(image, 10, y, Graphics.TOP | Graphics.LEFT);
                GameCanvas.fonts[0].drawText(graphics, 10 + image.getWidth() + 3, y + (height - lineHeight) / 2, GameUtil.getText(GameCanvas.currentMenuItems[i * 8 + 0]), Graphics.TOP | Graphics.LEFT);
            }
        }
        final int separatorY = y + (rowHeight + 4);
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.fillRect(0, separatorY, 176, 3);
        GameCanvas.fonts[0].drawWrapped(graphics, 5, separatorY + lineHeight, GameUtil.getText(GameCanvas.currentMenuItems[(currentIndex + itemCount / 2) * 8 + 0]), Graphics.TOP | Graphics.LEFT, 166);
    }

    /**
     * Stacks one wrapped text (76 to 78) for each of the three low bits set in World.newMedals, 10
     * px apart.
     */
    public static final void paintAchievements(final Graphics graphics) {
        int y = 35;
        if (World.newMedals != 0) {
            for (int i = 0; i < 3; ++i) {
                if ((World.newMedals & 1 << i) != 0x0) {
                    final int lines = GameCanvas.fonts[0].drawWrapped(GameCanvas.graphics, 88, y, GameUtil.getText(76 + i), Graphics.TOP | Graphics.HCENTER, 172);
                    y += GameCanvas.fonts[0].getHeight() * lines + 10;
                }
            }
        }
    }

    public final void pointerPressed(final int x, final int y) {
    }

    public final void pointerReleased(final int x, final int y) {
    }

    public final void pointerDragged(final int x, final int y) {
    }

    // tracks the key sequence 1, 3, 7, 9 on the menu screen
    public static final void updateSeqA() {
        // Frames whose keys match the step already recorded, or any frame after the sequence is
        // complete, are skipped, except that pressing 1 always restarts it. The expected key
        // records its step bit and advances, and the last step clears seqAPending so updateMenu
        // runs checkSeqA. Any other press wipes the progress.
        GameCanvas.keysSnapshot = getKeys();
        if ((GameCanvas.keysSnapshot == GameCanvas.seqAProgress[GameCanvas.seqAIndex] || !GameCanvas.seqAPending) && GameCanvas.keysSnapshot != GameCanvas.seqAKeys[0]) {
            return;
        }
        if (GameCanvas.keysSnapshot == GameCanvas.seqAKeys[0]) {
            GameCanvas.seqAIndex = 0;
            GameCanvas.seqAPending = true;
        }
        if (isKeyJustPressed(GameCanvas.seqAKeys[GameCanvas.seqAIndex])) {
            if (GameCanvas.seqAProgress == null) {
                GameCanvas.seqAProgress = new int[4];
            }
            GameCanvas.seqAProgress[GameCanvas.seqAIndex] = GameCanvas.keysSnapshot;
            GameCanvas.seqAMask |= 1 << GameCanvas.seqAIndex;
            if (GameCanvas.seqAIndex < GameCanvas.seqAKeys.length - 1) {
                ++GameCanvas.seqAIndex;
            }
            else {
                GameCanvas.seqAPending = false;
            }
            return;
        }
        GameCanvas.seqAProgress = new int[4];
        GameCanvas.seqAIndex = 0;
        GameCanvas.seqAMask = 0;
    }

    public static final void checkSeqA() {
        if (!GameCanvas.seqAPending && GameCanvas.seqAMask == GameCanvas.seqFullMask) {
            GameCanvas.seqADone = true;
        }
    }

    // tracks the key sequence 9, 7, 3, 1 on the menu screen
    public static final void updateSeqB() {
        // Works like updateSeqA, but pressing 9 restarts only until the sequence is done, and a
        // restart also clears cheatStep. checkSeqB runs on every frame once the sequence is
        // complete, so it can act on later '#' presses.
        GameCanvas.keysSnapshot = getKeys();
        if ((GameCanvas.keysSnapshot != GameCanvas.seqBProgress[GameCanvas.seqBIndex] && GameCanvas.seqBPending) || (GameCanvas.keysSnapshot == GameCanvas.seqBKeys[0] && !GameCanvas.seqBDone)) {
            if (GameCanvas.keysSnapshot == GameCanvas.seqBKeys[0]) {
                GameCanvas.seqBIndex = 0;
                GameCanvas.seqBMask = 0;
                GameCanvas.cheatStep = 0;
                GameCanvas.seqBPending = true;
            }
            if (isKeyJustPressed(GameCanvas.seqBKeys[GameCanvas.seqBIndex])) {
                if (GameCanvas.seqBProgress == null) {
                    GameCanvas.seqBProgress = new int[4];
                }
                GameCanvas.seqBProgress[GameCanvas.seqBIndex] = GameCanvas.keysSnapshot;
                GameCanvas.seqBMask |= 1 << GameCanvas.seqBIndex;
                if (GameCanvas.seqBIndex < GameCanvas.seqBKeys.length - 1) {
                    ++GameCanvas.seqBIndex;
                }
                else {
                    GameCanvas.seqBPending = false;
                }
            }
            else {
                GameCanvas.seqBProgress = new int[4];
                GameCanvas.seqBIndex = 0;
                GameCanvas.seqBMask = 0;
            }
        }
        if (!GameCanvas.seqBPending) {
            checkSeqB();
        }
    }

    public static final void checkSeqB() {
        // Once all four steps are recorded, each '#' sets the player's weapon type to 1 +
        // cheatStep, and the first one also sets weapon level 3. The step cycles 0..2 in mode 0
        // and 0..6 in mode 1.
        if (!GameCanvas.seqBPending && !GameCanvas.seqBDone && GameCanvas.seqBMask == GameCanvas.seqFullMask) {
            GameCanvas.seqBDone = true;
        }
        if (GameCanvas.seqBDone && isKeyJustPressed(1024)) {
            World.player.weaponType = 1 + GameCanvas.cheatStep;
            if (GameCanvas.cheatStep == 0) {
                World.player.weaponLevel = 3;
            }
            ++GameCanvas.cheatStep;
            if (GameCanvas.cheatStep >= ((GameCanvas.mode == 0) ? 3 : 7)) {
                GameCanvas.cheatStep = 0;
            }
        }
    }
}
