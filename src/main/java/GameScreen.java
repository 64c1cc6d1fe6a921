/*
 * Runs a complete phone game on one canvas: menu screens, side-scrolling platform levels, and a
 * tile-swap picture puzzle that follows each level's exit. loadResources reads the language texts
 * and main.tmr, then opens the first screen. run() loops forever: updateState acts on menu input,
 * and on the play screen fixed steps call findCollisions, updateObjects and updatePlayer in that
 * order. drawScene paints whatever screenState selects. Input callbacks only record pendingAction,
 * releasedAction and heldKeys, which the loop reads and clears. Level objects live in the shared
 * sprites vector as int[15] records, and positions and speeds are 8.8 fixed point, 256 units per
 * pixel.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Members used here without a declaration (gameData, gameHeight, drawSprite, playMusic,
 * touchbarImage, defaultFont and others) are inherited from MapCanvas or its supertypes. The
 * Runnable side is the game loop in run().
 */
final class GameScreen extends MapCanvas implements Runnable {

    private MainMIDlet midlet;
    /**
     * Last mapped key press: one of mapKey's negative action codes or a raw key code. setScreen,
     * updateState and updatePlayer read and reset it, so a press acts on one step at most.
     */
    private int pendingAction;
    /**
     * Mapped code of the last released key. updatePlayer uses -3 and -4 to stop the matching push,
     * then clears it.
     */
    private int releasedAction;
    /**
     * Bit mask of the held direction or fire key: 1 fire, 2 left, 4 right, 8 up, 16 down. Any
     * release clears it. updateState turns it into repeated scroll steps on the text screens.
     */
    private int heldKeys;
    /**
     * View size in 8.8 units (pixels shifted left 8), set in loadResources from the canvas width
     * and the map area height.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Player horizontal speed in 8.8 units per step. It is capped at ±1536 (6 px) while pushed and
     * decays by friction when no push is held.
     */
    private int velocityX;
    /**
     * Per-step acceleration while a direction key is held: +maxSpeed, -maxSpeed, or 0 once the key
     * or the pointer is released.
     */
    private int pushX;
    /**
     * Player vertical speed in 8.8 units per step. Gravity adds 512 (2 px) each step, and jumps
     * set it negative.
     */
    private int velocityY;
    boolean paused;

    /**
     * The two request flags hand pause and resume from the input and lifecycle callbacks to run(),
     * which switches music and clears them.
     */
    boolean resumeRequested = false;
    boolean pauseRequested = false;
    /**
     * Set by any pointer release. The next updatePlayer clears pushX, then clears this flag.
     */
    private boolean released = false;

    /**
     * Flipped every 5 loop passes by run(); makes the demo-mode message box flash.
     */
    private boolean blink = false;
    /**
     * Demo mode, entered when the last life is lost or the final level is won. The loop then pans
     * the camera instead of simulating, sprites are hidden, and any key returns to screen 1.
     */
    private boolean attractMode;
    private int lives;
    private int keyCount;
    private int sessionScore;

    /**
     * Subtracted from the size of velocityX each step when no push is held and the player is on
     * the ground or falling. It stops at zero and does not reverse.
     */
    static int friction = 896;
    static int maxSpeed = 512;

    /**
     * Top-left corner of the view in map space, 8.8 units. updatePlayer moves it and clamps it to
     * the map.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Dead-zone margins for the camera. loadResources replaces these defaults with 2/5 of the view
     * width, 1/2 of the view height for the top and 1/3 for the bottom.
     */
    private static int scrollMarginX = 15360;
    private static int scrollMarginTop = 23040;
    private static int scrollMarginBottom = 6400;
    /**
     * Camera nudge of -1, 0 or +1 set by the # and * keys. Each step adds 1024 (4 px) until the
     * follow logic resets it to 0.
     */
    private int cameraVelX;
    private int cameraVelY;

    /**
     * One byte per map cell, built in startLevel from the level's object records: 0 empty, 1 and 4
     * floors at different depths within the cell, 2 wall that stops horizontal motion, 3 cell that
     * kills the player.
     */
    private byte[] tileFlags;
    private boolean hasBackdrop = false;

    /**
     * Every live level object as int[15]: [0] type and row of animTable, [1]/[2] position, [3]
     * current frame, [4] animation state, [5] frame counter, [6] signed path speed, [7]-[10] path
     * start and end, [11] type parameter, [12] timer, [13] path progress or crumble stage, [14]
     * hits left or platform x movement.
     */
    Vector sprites = new Vector();
    /**
     * Objects whose sprites overlap the player this step, rebuilt by findCollisions and handled in
     * updatePlayer.
     */
    Vector contacts = new Vector();
    /**
     * Moving platforms (type 4) touched by a short line across the player's position, rebuilt each
     * step by findCollisions.
     */
    Vector platforms = new Vector();
    /**
     * Snapshot of sprites copied after each update, so drawing walks a stable array while the loop
     * may change the vector. copyInto needs sprites to hold no more than 100 objects.
     */
    Object[] spriteArray = new Object[100];
    int spriteCount = 0;

    /**
     * The player, in the same int[15] layout as sprites, with type 0 and only the first six fields
     * used.
     */
    int[] playerSprite = new int[10];

    /**
     * Objects tested against enemies in findCollisions. A match removes the object from here and
     * from sprites.
     */
    Vector carried = new Vector();
    /**
     * Flat list filled two at a time: an enemy, then the carried object that touched it.
     * updatePlayer reads it from the end in pairs.
     */
    Vector pairs = new Vector();

    /**
     * The level's exit object (record 12, sprite type 10). Collecting the last key switches it to
     * state 1, and touching it in that state opens the puzzle.
     */
    int[] exitEntry;
    /**
     * Frame of the HUD arrow from directionFor. It points at the nearest key, or at the exit once
     * no keys remain.
     */
    int arrowSprite;

    int maxLevel = 5;
    int spawnX;
    int spawnY;

    /**
     * Shield state. 31 means a power-up is held. The first harmful contact lowers it to 30, then
     * it counts down one per step, and contacts do no harm until it reaches 0, where the next one
     * kills.
     */
    int powerTimer;
    int powerIconTick;
    int animCounter;

    private boolean victory;
    /**
     * While above zero, the play screen shows messages[messageIndex] on white instead of the
     * level, moving up one pixel per step. Any key ends it early.
     */
    private int messageTimer = 0;
    private int messageY = 0;
    private int messageIndex = 0;

    private String[][] messages;

    /**
     * Size of the black ellipse drawn over the screen, from 0 to 100 percent of the half width and
     * height.
     */
    private int fadeLevel;
    /**
     * Set to 20 when the last key is taken. drawScene shows text 22 on alternate pairs of frames
     * and counts it down once per frame drawn.
     */
    private int flashTimer;

    private Image tileBackground;
    private Image titleImage;
    private Image splashImage2;
    private Image backdropImage;

    /**
     * Picture cut into puzzleCols by puzzleRows pieces for the puzzle screens.
     */
    private Image puzzleImage;
    private boolean puzzleActive = false;
    /**
     * Points for solving the puzzle. drawBackground lowers it by one per frame drawn on puzzle
     * screens, and a solve pays at least 50.
     */
    private int puzzleBonus = 250;
    private int puzzleCols;
    private int puzzleRows;
    /**
     * Indexes of the first and second chosen cells, or -1 when none is chosen.
     */
    private int puzzleSelA;
    private int puzzleSelB;
    /**
     * Puzzle cursor kept across visits to the pause menu, so screens 17 and 18 reopen where it
     * was.
     */
    private int puzzleCursor;
    /**
     * Board read from m<n>.tmr: [0] columns, [1] rows, then one piece number per cell in row-major
     * order. It is solved when the cell at index i holds piece i.
     */
    private int[] puzzleBoard;

    /**
     * Track index 0, played when pausing and when starting a level in place of the menu track.
     */
    private int idleMusic = 0;
    /**
     * Track handles returned by addMusicTrack, in the order loadResources reads them from
     * main.tmr.
     */
    private int menuMusic;
    private int coinSound;
    private int hitSound;
    private int stompSound;
    private int winSound;
    private int loseSound;
    private int endSound;

    /**
     * Menu entries above 100 draw icons[entry - 101] instead of text.
     */
    private Image[] icons = new Image[6];

    /**
     * texts[language][id], one array of lines per language listed in lang.txt. The id is the line
     * number in that language's file.
     */
    private String[][] texts;

    /**
     * Integer table at the start of main.tmr: [0] and [1] HUD margins, [2] sprite image count,
     * [10] level count, [12] flags, where bit 0 means a backdrop image follows and bit 1 turns on
     * tile animation.
     */
    private int[] header;

    private int imageCount;

    /**
     * Animation table indexed [sprite type][state]. Each row lists frame numbers, and its last
     * entry is the state entered when the row ends. Example: type 1 state 6 blinks frames 82-87
     * and then enters state 5, a blank looping frame. updateObjects removes enemies in state 5.
     * Player rows 0 and 2 use negative frames. Type 3 has empty rows 4 and 5, so setAnim must
     * never select them for that type.
     */
    int[][][] animTable = {
        {
            {
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -33, -34, -35, -36,
                -37, -38, -39, -40, -41, -42, -41, -33, -34, -35,
                -36, -37, -38, -39, -40, -41, -42, -41, 0
            },
            {
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 33, 34, 35, 36,
                37, 38, 39, 40, 41, 33, 34, 35, 36, 37,
                38, 39, 40, 41, 1
            },
            {-2, -3, -4, -5, -6, -7, -8, 2},
            {2, 3, 4, 5, 6, 7, 8, 3},
        },
        {
            {-20, 0},
            {20, 1},
            {
                -17, -17, -18, -18, -19, -19, -20, -20, -21, -21,
                -10, -10, -11, -11, 2
            },
            {
                17, 17, 18, 18, 19, 19, 20, 20, 21, 21,
                10, 10, 11, 11, 3
            },
            {
                82, 82, 83, 83, 82, 82, 83, 83, 82, 82,
                83, 83, 82, 82, 83, 83, 82, 82, 83, 83,
                82, 82, 83, 83, 82, 82, 83, 83, 82, 82,
                83, 83, 82, 82, 83, 83, 82, 82, 83, 83,
                82, 82, 83, 83, 82, 82, 83, 83, 21, 21,
                21, 21, 0
            },
            {0, 5},
            {
                82, 82, 0, 0, 83, 83, 0, 0, 84, 84,
                0, 0, 85, 85, 0, 0, 86, 86, 0, 0,
                87, 87, 0, 0, 5
            }
        },
        {
            {-22, 0},
            {22, 1},
            {
                -22, -22, -23, -23, -24, -24, -25, -25, -26, -26,
                -27, -27, -12, -12, 2
            },
            {
                22, 22, 23, 23, 24, 24, 25, 25, 26, 26,
                27, 27, 12, 12, 3
            },
            {
                82, 82, 0, 0, 83, 83, 0, 0, 84, 84,
                0, 0, 85, 85, 0, 0, 86, 86, 0, 0,
                87, 87, 0, 0, 5
            },
            {0, 5},
            {
                82, 82, 0, 0, 83, 83, 0, 0, 84, 84,
                0, 0, 85, 85, 0, 0, 86, 86, 0, 0,
                87, 87, 0, 0, 5
            }
        },
        {
            {-28, 0},
            {2, 1},
            {
                -28, -28, -29, -29, -30, -30, -31, -31, -32, -32,
                -13, -13, -14, -14, 2
            },
            {
                28, 28, 29, 29, 30, 30, 31, 31, 32, 32,
                13, 13, 14, 14, 3
            },
            {},
            {},
            {
                82, 82, 0, 0, 83, 83, 0, 0, 84, 84,
                0, 0, 85, 85, 0, 0, 86, 86, 0, 0,
                87, 87, 0, 0, 5
            }
        },
        {
            {43, 0}
        },
        {
            {51, 51, 52, 52, 53, 53, 54, 54, 55, 55, 56, 56, 57, 57, 0}
        },
        {
            {44, 44, 44, 45, 45, 45, 46, 46, 46, 0}
        },
        {
            {88, 0}
        },
        {
            {47, 47, 48, 49, 50, 50, 0}
        },
        {
            {81, 0}
        },
        {
            {67, 68, 69, 0},
            {70, 71, 72, 1}
        },
        {
            {-77, -78, -79, -80, 0},
            {77, 78, 79, 80, 1}
        },
        {
            {-77, -78, -79, -80, 0},
            {77, 78, 79, 80, 1}
        },
        {
            {62, 63, 64, 65, 66, 0}
        },
        {
            {58, 59, 60, 61, 0}
        },{
            {88, 0},
        }
    };

    /**
     * Pixel margins around HUD and menu text. loadResources replaces them with header values.
     */
    private int hudMarginX = 5;
    private int hudMarginY = 5;

    /**
     * One row per screen: [0] title text id, [1] left soft key text, [2] right soft key text,
     * [3..] menu entries, with -1 meaning none. Entries 11 and 12 are the two sound labels that
     * toggleSound swaps. Row 13 is rebuilt with one entry per language, and setScreen takes the
     * entry count as row length minus 3.
     */
    int[][] screenConfig = {
        {-1, -1, -1, -1},
        {-1, -1, -1, 23},
        {-1, -1, -1, 23},
        {
            0, 5, 6,
            1, 2, 3, 4
        },
        {2, 5, 7, 11, 13, 14},
        {3, -1, 7, 26},
        {14, -1, 7, 25},
        {18, 5, 7, 19, 20},
        {48, 5, 7, 49, 50},
        {8, 5, 7, 27, 28, 29, 30, 31},
        {8, 5, 7, 43, 44, 45, 46, 47},
        {4, -1, 7, 33},
        {4, 5, -1, 38},
        {51, 5, 7, 52, 53},
        {-1, -1, 15, -1},
        {15, 5, 7, 16, 11, 3, 17},
        {-1, 21, -1, -1},
        {34, 5, 9, -1},
        {35, 5, 9, -1},
        {36, 37, -1, -1},

    };

    /**
     * Current and previous screen numbers. setScreen sets both, and several screens use
     * prevScreenState to choose where the back key leads.
     */
    public static int screenState = -1;
    public static int prevScreenState = -2;
    public static int menuSelection = 0;
    public static int itemCount = 0;
    /**
     * Slide-in offset for menu items. It starts at 100 on a screen change and drops by 10 per
     * drawMenu call, and drawScene clamps it at zero.
     */
    public static int transitionTimer = 0;
    /**
     * Number of wrapped lines on the text screens 5 and 6, and the number of those lines that fit.
     */
    public static int listCount = 0;
    public static int visibleRows = 0;

    private int bgOffsetX = 0;
    private int bgOffsetY = 0;
    private int cooldown = 0;
    /**
     * Time in milliseconds after which updateState acts as if fire were pressed. 0 disables it,
     * and only screens 0, 1 and 2 set it.
     */
    private long timeoutAt = 0;
    /**
     * True on the text screens. Up and down then move the text by one line and stop at the ends
     * instead of wrapping.
     */
    private boolean scrolling = false;

    /**
     * Position in the demo-mode key sequence, or -1 once the whole sequence has been typed.
     */
    int comboStep;

    boolean landed;
    /**
     * The previous step's descending value. A stomp counts when either this step or the last one
     * was a downward fall, so a contact that is found one step late still bounces.
     */
    boolean wasDescending;

    /**
     * Scratch values. startLevel stores the row span of a type-16 record here, and updatePlayer
     * stores the player's next screen position.
     */
    int springMinX;
    int springMaxX;
    /**
     * Missiles to delete after the updateObjects loop, holding up to 20 entries per step.
     * removeCount counts them.
     */
    int[][] removeQueue = new int[20][];
    int removeCount;

    /**
     * Converts a touch into the same key codes the keypad produces.
     */
    public final void pointerPressed(int x, int y) {

        if (touchbarImage != null) {
            // The touch bar below the play area sends pseudo key codes.
            int imgW = touchbarImage.getWidth();
            int imgH = touchbarImage.getHeight();
            if (x >= 0
                    && x < 50 * (240 / imgW)
                    && y >= gameHeight
                    && y < gameHeight + 40 * (77 / imgH)) {
                // The top row holds five buttons and the bottom row three. mapKey turns their
                // pseudo codes into: left soft key, jump left, up, jump right, right soft key on
                // top, and left, down, right below.
                keyPressed(-69999);
            }
            if (x >= (51) * (240 / imgW)
                    && x < (96) * (240 / imgW)
                    && y >= gameHeight
                    && y < gameHeight + 38 * (77 / imgH)) {
                keyPressed(-89999);
            }
            if (x >= (98) * (240 / imgW)
                    && x < (143) * (240 / imgW)
                    && y >= gameHeight
                    && y < gameHeight + 38 * (77 / imgH)) {
                keyPressed(-19999);
            }
            if (x >= (145) * (240 / imgW)
                    && x < (190) * (240 / imgW)
                    && y >= gameHeight
                    && y < gameHeight + 38 * (77 / imgH)) {
                keyPressed(-99999);
            }
            if (x >= (190) * (240 / imgW)
                    && x < (240) * (240 / imgW)
                    && y >= gameHeight
                    && y < gameHeight + 40 * (77 / imgH)) {
                keyPressed(-79999);
            }
            if (x >= (50) * (240 / imgW)
                    && x < (95) * (240 / imgW)
                    && y >= gameHeight + 39 * (77 / imgH)
                    && y < gameHeight + 77 * (77 / imgH)) {
                keyPressed(-39999);
            }
            if (x >= (97) * (240 / imgW)
                    && x < (142) * (240 / imgW)
                    && y >= gameHeight + 39 * (77 / imgH)
                    && y < gameHeight + 77 * (77 / imgH)) {
                keyPressed(-29999);
            }
            if (x >= (145) * (240 / imgW)
                    && x < (190) * (240 / imgW)
                    && y >= gameHeight + 39 * (77 / imgH)
                    && y < gameHeight + 77 * (77 / imgH)) {
                keyPressed(-49999);
            }
            return;
        }
        // Without a touch bar, only the bottom eighth of the screen reacts: its left half sends
        // left soft key (-6) and its right half sends right soft key (-7).
        if (y > (getHeight() * 7) >> 3) {
            if (x < (getWidth() >> 1)) {
                keyPressed(-6);
                return;
            }
            keyPressed(-7);
        }
    }

    public final void pointerReleased(int x, int y) {
        // Touch ends any walking push on the next step, because a held touch has no matching key
        // release.
        released = true;
    }

    /**
     * Records a key press for the loop. It swallows demo-mode sequence keys, and a key pressed
     * while paused only resumes the game.
     */
    public final void keyPressed(int keyCode) {

        if (attractMode) {
            // Key sequence 2-3-1-0 typed during the demo.
            final int[] sequence = new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM0};
            // Matching keys are swallowed. After the full sequence comboStep is -1, so the next
            // key resets it to 0 and is handled normally.
            if (comboStep >= 0 && sequence[comboStep++] == keyCode) {
                if (comboStep == sequence.length) {
                    comboStep = -1;
                }
                return;
            }
            comboStep = 0;
        }

        if (paused) {
            // The resuming key is consumed so it does not act in the game.
            resume();
            return;
        }

        pendingAction = mapKey(keyCode);

        // Directions and fire also set one heldKeys bit for auto-repeat. Any other code leaves
        // heldKeys unchanged.
        switch (pendingAction) {
            case -5:
                heldKeys = 1;
                return;
            case -4:
                heldKeys = 4;
                return;
            case -3:
                heldKeys = 2;
                return;
            case -2:
                heldKeys = 16;
                break;
            case -1:
                heldKeys = 8;
                return;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        releasedAction = mapKey(keyCode);
        heldKeys = 0;
    }

    /**
     * Maps raw key codes to action codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft
     * key, -7 right soft key, -8 jump left, -9 jump right. The codes #, *, 0, 7 and 9 and any
     * unknown game action pass through as they are.
     */
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case -99999:
                return -9;
            case -89999:
                return -8;
            case -79999:
                return -7;
            case -69999:
                return -6;
            case -49999:
                return -4;
            case -39999:
                return -3;
            case -29999:
                return -2;
            case -19999:
                return -1;
            default:
                break;
        }
        if (keyCode == -6) {
            return -6;
        }
        if (keyCode == -7) {
            return -7;
        }

        // Number keys are checked before getGameAction, so 2, 4, 5, 6 and 8 keep these meanings
        // whatever the device maps to game actions, and 1 and 3 become diagonal jumps.
        switch (keyCode) {
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                return keyCode;
            case Canvas.KEY_NUM1:
                return -8;
            case Canvas.KEY_NUM2:
                return -1;
            case Canvas.KEY_NUM3:
                return -9;
            case Canvas.KEY_NUM4:
                return -3;
            case Canvas.KEY_NUM5:
                return -5;
            case Canvas.KEY_NUM6:
                return -4;
            case Canvas.KEY_NUM8:
                return -2;
            default:
                break;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return -1;
            case Canvas.LEFT:
                return -3;
            case Canvas.RIGHT:
                return -4;
            case Canvas.DOWN:
                return -2;
            case Canvas.FIRE:
                return -5;
            default:
                return keyCode;
        }
    }

    public final void showNotify() {
    }

    /**
     * Losing the screen pauses the game. While paused, drawScene shows drawTitle.
     */
    public final void hideNotify() {
        pause();
    }

    public final void pause() {
        // The idle track starts only on the first pause, not on a repeat while already paused.
        if(!paused)
            playMusic(idleMusic,true);

        pauseRequested = true;
        paused = true;
        resumeRequested = false;
        // Drops any held direction so no key seems stuck after the pause.
        heldKeys = 0;
    }

    private void resume() {
        // Lets run() restore menu music on screens below 14.
        paused = false;
        resumeRequested = true;
        heldKeys = 0;
    }

    public GameScreen(MainMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Splits s on every occurrence of delimiter and drops empty pieces, so "a\n\nb\n" gives {"a",
     * "b"}. An empty s returns null rather than an empty array.
     */
    private static String[] splitString(String s, String delimiter) {
        if (s.length() < 1) {
            return null;
        }

        Vector matchVector = new Vector();

        String remaining = s;

        while (remaining.length() > 0) {
            int matchLoc = remaining.indexOf(delimiter);
            if (matchLoc == -1) {
                matchVector.addElement(remaining);
                break;
            }

            else if (remaining.startsWith(delimiter)) {
                remaining = remaining.substring(delimiter.length());
                continue;
            }
            String substr = remaining.substring(0, matchLoc);

            matchVector.addElement(substr);
            remaining = remaining.substring(matchLoc + delimiter.length());
        }

        String[] result = new String[matchVector.size()];
        for (int i = 0; i < matchVector.size(); i++) {
            result[i] = (String) matchVector.elementAt(i);
        }
        return result;
    }

    /**
     * Loads texts, images, sprites and sounds, then shows screen 1. The reads from main.tmr must
     * keep the file's order: header, splash image, tile background, optional backdrop, tiles,
     * sprite images, sprite data, then seven sound tracks.
     */
    final void loadResources() {
        try {

            gameHeight = getMapHeight();
            byte[] bytes = null;

            String[] languages = null;

            InputStream in;
            try {
                in = getClass().getResourceAsStream("/lang.txt");
                StringBuffer sb = new StringBuffer();
                byte[] b = new byte[1];
                // Reads one byte at a time and converts each byte to a String on its own.
                while (in.read(b) != -1) {
                    sb.append(new String(b));
                }
                in.close();
                System.out.println(sb);
                languages = splitString(sb.toString(), "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }

            texts = new String[languages.length][];

            for (int i = 0; i < languages.length; i++) {
                try {
                    in = getClass().getResourceAsStream("/" + languages[i].trim() + ".txt");
                    StringBuffer sb = new StringBuffer();
                    byte[] b = new byte[1];
                    while (in.read(b) != -1) {
                        sb.append(new String(b));
                    }
                    in.close();
                    System.out.println(sb);
                    texts[i] = splitString(sb.toString(), "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            paused = false;

            gameData.openResource("/main.tmr");
            header = gameData.readIntArray();
            // header[10] caps how many levels the level-select screens offer.
            maxLevel = header[10];

            hasBackdrop = (header[12] & 0x01) != 0;
            animated = (header[12] & 0x02) != 0;
            if (animated) {
                loadAnimations();
            }
            hudMarginX = header[0];
            hudMarginY = header[1];

            imageCount = header[2];

            // Rebuilds the language menu row with the three fixed ids and then text ids 52, 53,
            // ... for each language. Two languages give {51, 5, 7, 52, 53}.
            int[] sc = screenConfig[13];
            int[] nsc = new int[languages.length + 3];
            nsc[0] = sc[0];
            nsc[1] = sc[1];
            nsc[2] = sc[2];
            screenConfig[13] = nsc;
            for (int i = 0; i < languages.length; i++) {
                screenConfig[13][3 + i] = 52 + i;
            }
            bytes = gameData.readByteArray();
            splashImage2 = Image.createImage(bytes, 0, bytes.length);
            bytes = null;
            bytes = gameData.readByteArray();
            tileBackground = Image.createImage(bytes, 0, bytes.length);
            bytes = null;
            if (hasBackdrop) {
                bytes = gameData.readByteArray();
                backdropImage = Image.createImage(bytes, 0, bytes.length);
                bytes = null;
            }
            // Margins follow the view size. Example: a 240 px wide view gives scrollMarginX =
            // 61440 * 2 / 5 = 24576, which is 96 px.
            viewWidth = getWidth() << 8;
            viewHeight = gameHeight << 8;
            scrollMarginX = viewWidth * 2 / 5;
            scrollMarginTop = viewHeight / 2;
            scrollMarginBottom = viewHeight / 3;

            loadTiles();
            System.gc();

            spriteImages = new Image[imageCount];

            for (int i = 0; i < imageCount; i++) {
                bytes = gameData.readByteArray();
                spriteImages[i] = Image.createImage(bytes, 0, bytes.length);
                bytes = null;
            }
            loadSprites();

            // Handles are kept in the order their tracks appear in the file, so a new track must
            // be inserted at the matching position in main.tmr.
            menuMusic = addMusicTrack();
            coinSound = addMusicTrack();
            hitSound = addMusicTrack();
            stompSound = addMusicTrack();
            winSound = addMusicTrack();
            loseSound = addMusicTrack();
            endSound = addMusicTrack();

            gameData.closeResource();
            System.gc();

            paused = false;
            pendingAction = 0;

        } catch (Exception e) {
            e.printStackTrace();

        }
        // toggleSound flips the flag, so flipping it first leaves music off while toggleSound
        // updates the sound menu labels and saves settings.
        if (GameState.musicEnabled == false){ GameState.musicEnabled = !GameState.musicEnabled;
        toggleSound();
        }

        setScreen(1);
    }

    /**
     * Switches screens and resets menu state. The item count defaults to the row's entries, and
     * some screens override it.
     */
    private void setScreen(int screen) {
        prevScreenState = screenState;
        screenState = screen;
        menuSelection = 0;
        transitionTimer = 100;
        scrolling = false;
        timeoutAt = 0;
        itemCount = screenConfig[screenState].length - 3;
        switch (screenState) {
            case 1:
                // No break: screen 1 falls into the 3-second auto-advance used by screens 0 and 2.
                playMusic(menuMusic, true);
            case 0:
            case 2:
                transitionTimer = 0;
                timeoutAt = GameState.now() + 3000;
                break;
            case 5:
            case 6:
                // Wraps the screen's text to the screen width minus 4 pixels and keeps the line
                // count for drawMenu's scroll range.
                listCount = wrapText(getText(screenConfig[screenState][3]), screenWidthLogical - 4, defaultFont);
                scrolling = true;
                break;
            case 8:
                itemCount = 2;
                // The second choice of screen 8 appears only once GameState.level has reached 5.
                if (GameState.level < 5) {
                    itemCount = 1;
                }
                break;
            case 9:
                // Offers only unlocked levels: GameState.level 2 gives 3 entries, capped at
                // maxLevel.
                itemCount = Math.min(GameState.level + 1, maxLevel);
                break;
            case 10:
                // The second list starts at level 6, so GameState.level 7 gives 3 entries (levels
                // 6 to 8). A negative count becomes 0.
                itemCount = Math.min(GameState.level - 4, maxLevel);
                if (itemCount < 0) {
                    itemCount = 0;
                }
                break;
            case 11:
                // Builds the line shown on screen 11 by appending the saved score to text 32.
                texts[GameState.language][33] = texts[GameState.language][32] + GameState.score;
                break;
            case 13:
                itemCount = 0;
                // Counts the language entries and stops at the first negative entry or at the
                // number of loaded languages.
                while (itemCount < texts.length && screenConfig[screenState][3 + itemCount] >= 0) {
                    itemCount++;
                }
                break;
            case 17:
            case 18:
                // Puzzle screens reuse menuSelection as the grid cursor, one item per cell. There
                // is no break, so they also skip the slide-in.
                menuSelection = puzzleCursor;
                itemCount = puzzleCols * puzzleRows;
            case 14:
            case 16:
            case 19:
                transitionTimer = 0;
                break;
            default:
                break;
        }

        // Restores a sensible highlight when returning from certain screens, for example the
        // current language on entering screen 13, or entry 2 after leaving a text screen.
        switch (prevScreenState) {
            case 4:
            case 13:
                if (screenState == 13) {
                    menuSelection = GameState.language;
                } else if (screenState == 4) {
                    menuSelection = 1;
                } else if (screenState == 6) {
                    menuSelection = 0;
                } else {
                    menuSelection = 1;
                }
                break;
            case 5:
                menuSelection = 2;
                break;
            case 6:
                menuSelection = 2;
                break;
            case 11:
                menuSelection = 3;
                break;
            default:
                break;
        }

        releasedAction = 0;
        pendingAction = 0;
    }


    /**
     * Flips the music setting, swaps every 11/12 sound label in screenConfig to match, and saves
     * settings.
     */
    private void toggleSound() {
        GameState.musicEnabled = !GameState.musicEnabled;

        if (screenState == 4) {
            // Only screen 4, the screen with the sound toggle, restarts or silences the menu music
            // at once.
            playMusic(GameState.musicEnabled ? menuMusic : idleMusic, true);
        }

        for (int s = 0; s < screenConfig.length; s++) {
            for (int i = 0; i < screenConfig[s].length; i++) {
                if (screenConfig[s][i] == 11 || screenConfig[s][i] == 12) {
                    screenConfig[s][i] = GameState.musicEnabled ? 11 : 12;
                }
            }
        }
        GameState.persistSettings(true);
    }

    private void resetLives() {
        lives = 3;
        sessionScore = 0;
    }

    /**
     * Starts a level (levelBand 0-9), handles a death (-1) or finishes the game (10). When lives
     * remain it ends on the play screen with a fade-in.
     */
    private void startLevel(int levelBand) {
        releasedAction = 0;
        pendingAction = 0;
        carried.removeAllElements();
        spriteCount = 0;

        // GameState.score keeps the highest session score seen, and GameState.level keeps the
        // highest band reached below 10.
        if (GameState.score < sessionScore) {
            GameState.score = sessionScore;
        }
        if (levelBand < 10 && levelBand > GameState.level) {
            GameState.level = (byte) levelBand;
        }
        GameState.persistSettings(true);
        contacts.removeAllElements();
        platforms.removeAllElements();
        victory = false;
        puzzleActive = false;
        comboStep = 0;

        powerTimer = 0;
        flashTimer = 0;
        arrowSprite = 73;

        if (levelBand == -1) {
            // A death costs 30 points, floored at 0.
            sessionScore -= 30;
            if (sessionScore < 0) {
                sessionScore = 0;
            }
            playMusic(loseSound, false);
            // Death animation: the player is thrown up at -2304 and gravity adds 512 per frame, so
            // it rises for 5 frames and then falls until 30 px (7680) below the view. Each frame
            // paints at once and waits 100 ms. Then the old y is restored.
            final int riseStep = -2304;
            velocityY = riseStep;
            int toggle = 0;
            int lastY = playerSprite[2];
            // The player flies off the bottom of the screen before the restart.
            while (playerSprite[2] - cameraY < viewHeight + 7680) {
                playerSprite[2] += velocityY;
                playerSprite[3] = toggle != 0 ? 3 : -3;
                toggle = toggle == 0 ? 1 : 0;
                velocityY += 512;
                gameData.throttleFrame(0);
                repaint();
                serviceRepaints();
                gameData.throttleFrame(100);
            }
            playerSprite[2] = lastY;
            playerSprite[3] = 0;
        } else if (levelBand == 10) {
            playMusic(endSound, false);

            victory = true;
            // Game complete: demo mode with the victory text. The level is not reloaded.
            attractMode = true;
            return;
        }
        velocityY = 0;
        pushX = 0;
        velocityX = 0;
        landed = false;

        paused = false;
        if (levelBand >= 0) {
            attractMode = false;
            sprites.removeAllElements();
            keyCount = 0;
            currentLevel = levelBand;
        } else {
            lives--;
            // With no lives left, demo mode starts and the level stays as it is.
            if (lives == 0) {
                attractMode = true;
                return;
            }
            // Respawn keeps every object except types 11 and 12 (missiles and carried objects), so
            // collected items stay collected.
            Vector kept = new Vector();
            Enumeration e = sprites.elements();
            while (e.hasMoreElements()) {
                int[] obj;
                if ((obj = (int[]) e.nextElement())[0] != 12
                        && obj[0] != 11) {
                    kept.addElement(obj);
                }
            }
            sprites = kept;
        }
        if (levelBand == -1) {
            fadeTransition(false);
        }
        pushX = 0;
        velocityX = 0;
        cameraX = 0;
        cameraY = 0;
        cameraVelX = 0;
        cameraVelY = 0;
        if (levelBand >= 0) {
            try {
                unloadLevel();

                // Levels 5 and up use the second tile sheet. Tiles are 24 px wide, which sets the
                // number of tiles per row.
                if (currentLevel >= 5) {
                    tileSheet = null;
                    tileSheet = Image.createImage(extraData, 0, extraData.length);
                    tilesPerRow = tileSheet.getWidth() / 24;
                } else {
                    tileSheet = null;
                    tileSheet = Image.createImage(tileImageData, 0, tileImageData.length);
                    tilesPerRow = tileSheet.getWidth() / 24;
                }

                System.gc();
                // Level n is stored in "l<n>.tmr", with n one more than currentLevel.
                gameData.openResource("l" + (currentLevel + 1) + ".tmr");

                DataInputStream dis = gameData.getResourceStream();
                // Stream layout: an int that is skipped, the map, another skipped int, a parameter
                // table, then the object records.
                dis.readInt();
                gameData.readMap(dis);

                dis.readInt();

                int[][] typeParams;
                typeParams = new int[dis.readUnsignedByte()][2];
                short s;
                byte f;
                for (int i = 0; i < typeParams.length; i++) {
                    // Each table entry is a 16-bit little-endian value cast to short, so it is
                    // signed, plus a signed byte. Example: bytes 0x00, 0xFF give -256. Object
                    // record z uses entry z-1.
                    s = (short) (dis.readUnsignedByte() | (dis.readUnsignedByte() << 8));
                    f = dis.readByte();
                    typeParams[i][0] = s;
                    typeParams[i][1] = f;
                }

                int length = gameData.mapWidth * gameData.mapHeightTiles;
                // The flag array grows only when a larger map arrives and is zeroed on every load.
                if (tileFlags == null || tileFlags.length < length) {
                    tileFlags = new byte[length];
                }
                for (int i = 0; i < tileFlags.length; i++) {
                    tileFlags[i] = 0;
                }
                int z;
                int c = dis.readUnsignedByte();

                // Reused scratch record. Each record is copied before storing, so any field a case
                // leaves unset carries the previous record's value into the copy.
                int[] sprite = new int[15];
                for (int i = 0; i < c; i++) {
                    z = dis.readUnsignedByte();

                    int typeIndex = z - 1;

                    // Tile coordinates become the pixel centre of the tile in 8.8. The shift binds
                    // after the addition: tile 3 gives (3*24+12) << 8 = 21504.
                    int tileX1 = dis.readUnsignedByte();
                    int tileY1 = dis.readUnsignedByte();
                    int tileX2 = dis.readUnsignedByte();
                    int tileY2 = dis.readUnsignedByte();
                    int x1 = tileX1 * 24 + 12 << 8;
                    int y1 = tileY1 * 24 + 12 << 8;
                    int x2 = tileX2 * 24 + 12 << 8;
                    int y2 = tileY2 * 24 + 12 << 8;
                    sprite[4] = 0;
                    sprite[1] = x1;
                    sprite[2] = y1;

                    switch (z) {
                        // Record 1 is a moving platform from (x1, y1) to (x2, y2) with speed from
                        // the table. The player stands 3 px (768) above its centre. A timer of -1
                        // means it never crumbles.
                        case 1:
                            sprite[0] = 4;
                            sprite[7] = x1;
                            sprite[8] = y1;
                            sprite[6] = typeParams[typeIndex][0];
                            sprite[9] = x2;
                            sprite[10] = y2;
                            sprite[11] = 768;
                            sprite[12] = -1;
                            break;

                        // Record 2 is the same platform, but the table's byte sets how many steps
                        // it lasts after being touched.
                        case 2:
                            sprite[0] = 4;
                            sprite[7] = x1;
                            sprite[8] = y1;
                            sprite[6] = typeParams[typeIndex][0];
                            sprite[9] = x2;
                            sprite[10] = y2;
                            sprite[11] = 768;
                            sprite[12] = typeParams[typeIndex][1];
                            break;
                        // Records 3, 4 and 5 are patrolling enemies of sprite types 2, 1 and 3.
                        // [14] holds stomps needed to kill, 2 for type 1. [11] holds the shot
                        // delay, and [12] = -1 means no shot is pending.
                        case 3:
                        case 4:
                        case 5:
                            if (levelBand < 0) {
                                continue;
                            }
                            sprite[7] = x1;
                            sprite[8] = y1;
                            sprite[6] = typeParams[typeIndex][0];
                            sprite[9] = x2;
                            sprite[10] = y2;
                            sprite[11] = typeParams[typeIndex][1];
                            sprite[12] = -1;

                            if (z == 3) {
                                sprite[0] = 2;
                                sprite[14] = 1;
                            } else if (z == 4) {
                                sprite[0] = 1;
                                sprite[14] = 2;
                            } else {
                                sprite[0] = 3;
                                sprite[14] = 1;
                            }
                            break;
                        case 6:
                            if (levelBand < 0) {
                                continue;
                            }
                            sprite[0] = 7;
                            break;
                        case 7:
                            if (levelBand < 0) {
                                continue;
                            }
                            sprite[0] = 5;
                            break;
                        case 8:
                            if (levelBand < 0) {
                                continue;
                            }
                            sprite[0] = 9;
                            // Each key record raises keyCount, and the exit opens when the count
                            // returns to zero.
                            keyCount++;
                            break;
                        case 9:
                            if (levelBand < 0) {
                                continue;
                            }
                            sprite[0] = 6;
                            break;
                        case 10:
                            if (levelBand < 0) {
                                continue;
                            }
                            sprite[0] = 8;
                            break;
                        case 11:
                            if (levelBand < 0) {
                                continue;
                            }
                            // Record 11 only sets the spawn point and adds no object.
                            spawnX = x1;
                            spawnY = y1;
                            break;
                        case 12:
                            if (levelBand < 0) {
                                continue;
                            }
                            sprite[0] = 10;
                            break;
                        case 13:
                        // Records 13 and 14 mark a horizontal run of floor cells in row tileY1,
                        // with flag 1 or 4.
                        case 14: {
                            int minX = Math.min(tileX1, tileX2);
                            int maxX = Math.max(tileX1, tileX2);

                            for (int w = minX; w <= maxX; w++) {
                                tileFlags[w + tileY1 * gameData.mapWidth] = (z == 13 ? (byte) 1 : (byte) 4);
                            }
                            break;
                        }
                        // Record 15 marks a vertical run of wall cells in column tileX1.
                        case 15: {
                            int minY = Math.min(tileY1, tileY2);
                            int maxY = Math.max(tileY1, tileY2);
                            for (int u = minY; u <= maxY; u++) {
                                tileFlags[tileX1 + u * gameData.mapWidth] = (byte) 2;
                            }
                            break;
                        }

                        // Record 16 marks kill cells along whichever extent is longer. A tie
                        // counts as vertical in column tileX1.
                        case 16: {
                            int sx1 = Math.min(tileX1, tileX2);
                            int sx2 = Math.max(tileX1, tileX2);
                            springMinX = Math.min(tileY1, tileY2);
                            springMaxX = Math.max(tileY1, tileY2);

                            if (sx2 - sx1 > springMaxX - springMinX) {
                                for (int n = sx1; n <= sx2; n++) {
                                    tileFlags[n + tileY1 * gameData.mapWidth] = (byte) 3;
                                }
                                break;
                            }
                            for (int n = springMinX; n <= springMaxX; n++) {
                                tileFlags[tileX1 + n * gameData.mapWidth] = (byte) 3;
                            }
                            break;
                        }

                        case 17:
                        case 19:
                        case 20:
                            if (levelBand < 0) {
                                continue;
                            }
                            sprite[0] = 14;
                            break;
                        case 18:
                            if (levelBand < 0) {
                                continue;
                            }
                            sprite[0] = 14;
                            break;
                        default:
                            break;
                    }
                    // Only records that become objects are stored: z below 11, z 12, and z above
                    // 16. Records 11 and 13-16 affect only the spawn point or the tile flags.
                    if (z < 11 || z == 12
                            || (z > 16)) {

                        int[] copy = new int[15];
                        System.arraycopy(sprite, 0, copy, 0, 15);
                        sprites.addElement(copy);
                        if (z == 12) {
                            exitEntry = copy;
                        }
                    }

                }

            } catch (Throwable e) {
            }
        }
        // One update of the player and objects places the camera and objects before the first
        // frame is shown.
        playerSprite[1] = spawnX;
        playerSprite[2] = spawnY;
        setAnim(playerSprite, 1);
        updatePlayer();
        updateObjects();

        gameData.closeResource();
        System.gc();
        System.gc();
        paused = false;
        pendingAction = 0;
        setScreen(14);
        fadeTransition(true);

    }

    /**
     * Blocks the caller for 10 frames of about 50 ms, painting each one at once. Fading in shrinks
     * the black ellipse from 100 to 0, and fading out grows it from 0 to 100.
     */
    private void fadeTransition(boolean fadeIn) {
        int delay = 50;
        if (fadeIn) {
            fadeLevel = 100;
            while (fadeLevel > 0) {
                fadeLevel -= 10;
                gameData.throttleFrame(0);
                repaint();
                serviceRepaints();
                gameData.throttleFrame(delay);
            }
        } else {
            fadeLevel = 0;
            while (fadeLevel < 100) {
                fadeLevel += 10;
                gameData.throttleFrame(0);
                repaint();
                serviceRepaints();
                gameData.throttleFrame(delay);
            }
        }
    }

    /**
     * Empties all object lists and the map, and drops the puzzle picture, before a new level or
     * board loads.
     */
    private void unloadLevel() {
        releasedAction = 0;
        pendingAction = 0;
        carried.removeAllElements();
        spriteCount = 0;
        contacts.removeAllElements();
        platforms.removeAllElements();
        sprites.removeAllElements();

        gameData.clearMap();
        puzzleImage = null;
        puzzleBoard = null;
        System.gc();
    }

    private void loadBoard(int levelBand) {
        // Levels 5-9 reuse boards 1-5. Example: level 7 loads "m3.tmr".
        if (levelBand >= 5) {
            levelBand -= 5;
        }
        spriteCount = 0;
        fadeTransition(false);
        unloadLevel();
        gameData.openResource("m" + (levelBand + 1) + ".tmr");

        puzzleBoard = gameData.readIntArray();
        puzzleCols = puzzleBoard[0];
        puzzleRows = puzzleBoard[1];

        byte[] bytes = gameData.readByteArray();
        puzzleImage = Image.createImage(bytes, 0, bytes.length);
        bytes = null;

        gameData.closeResource();
        System.gc();

        puzzleActive = true;
        puzzleCursor = 0;
        puzzleSelA = -1;
        puzzleSelB = -1;
        puzzleBonus = 250;
        setScreen(17);
        fadeTransition(true);
    }

    // Swaps the two selected pieces and reports whether the picture is complete.
    private boolean swapAndCheckSolved() {
        // Pieces start at index 2 of the board. Example: a 2 by 2 board {2, 2, 1, 0, 2, 3}, after
        // swapping cells 0 and 1, becomes {2, 2, 0, 1, 2, 3}, which is solved.
        int temp = puzzleBoard[2 + puzzleSelA];
        puzzleBoard[2 + puzzleSelA] = puzzleBoard[2 + puzzleSelB];
        puzzleBoard[2 + puzzleSelB] = temp;
        puzzleSelA = -1;
        puzzleSelB = -1;
        for (int i = 0; i < puzzleCols * puzzleRows; i++) {
            if (puzzleBoard[i + 2] != i) {
                return false;
            }
        }
        return true;
    }

    /**
     * A negative language index is reset to 0 and saved in GameState before the lookup.
     */
    private String getText(int index) {
        if (GameState.language < 0) {
            GameState.language = 0;
        }
        return texts[GameState.language][index];
    }

    /**
     * Shown in place of the game while paused: text 24 centred and text 5 at the bottom left.
     */
    private void drawTitle(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidthLogical, gameHeight);
        drawShadowText(getText(24), screenWidthLogical >> 1, gameHeight >> 1, 0x00FFFFFF, Graphics.TOP | Graphics.HCENTER, g);

        drawShadowText(getText(5), hudMarginX, gameHeight - hudMarginY, 0x00FFFFC0, Graphics.BOTTOM | Graphics.LEFT, g);

    }

    /**
     * Paints the screen behind menus. Screens 17 and up show the puzzle board, and the others show
     * a scrolling tiled background.
     */
    private void drawBackground(Graphics g) {
        if (screenState >= 17) {
            if (puzzleBonus > 0) {
                puzzleBonus--;
            }
            int tileW = puzzleImage.getWidth() / puzzleCols;
            int tileH = puzzleImage.getHeight() / puzzleRows;
            for (int y = 0; y < puzzleRows; y++) {
                for (int x = 0; x < puzzleCols; x++) {
                    int idx = puzzleBoard[y * puzzleCols + x + 2];
                    g.setClip(x * tileW, y * tileH, tileW, tileH);
                    // Draws the whole picture shifted so that piece idx falls into this clipped
                    // cell. With 3 columns, piece 4 comes from column 1, row 1.
                    g.drawImage(puzzleImage, x * tileW - (idx % puzzleCols) * tileW, y * tileH - (idx / puzzleCols) * tileH, 0);
                    // Screen 19 shows the finished picture without grid or highlights. Otherwise
                    // the first choice is outlined in blue and the cursor in yellow.
                    if (screenState != 19) {
                        g.setColor(0x000000);
                        g.drawRect(x * tileW, y * tileH, tileW, tileH);
                        if (puzzleSelA >= 0 && puzzleSelA == y * puzzleCols + x) {
                            g.setColor(0x004040FF);
                            g.drawRect(x * tileW + 1, y * tileH + 1, tileW - 2, tileH - 2);
                            g.drawRect(x * tileW + 2, y * tileH + 2, tileW - 4, tileH - 4);
                        }
                        if (menuSelection >= 0 && menuSelection == y * puzzleCols + x) {
                            g.setColor(0x00FFFF40);
                            g.drawRect(x * tileW + 2, y * tileH + 2, tileW - 4, tileH - 4);
                            g.drawRect(x * tileW + 3, y * tileH + 3, tileW - 6, tileH - 6);
                        }
                    }
                }
            }
            g.setClip(0, 0, screenWidthLogical, gameHeight);
            return;
        }
        int width = tileBackground.getWidth();
        int height = tileBackground.getHeight();
        // The tile drifts 1 px right and gameHeight/height px down per frame, wrapped to the tile
        // size. Loops start at -1 so the shifted tiles still cover the top and left edges.
        bgOffsetX++;
        bgOffsetY += gameHeight / height;
        bgOffsetX %= width;
        bgOffsetY %= height;
        for (int y = -1; y < (gameHeight + height - 1) / height; y++) {
            for (int x = -1; x < (screenWidthLogical + width - 1) / width; x++) {
                g.drawImage(tileBackground, bgOffsetX + x * width, bgOffsetY + y * height, 0);
            }
        }
    }

    /**
     * Draws the current screen's title, soft-key labels and items, centred in the height left
     * over.
     */
    private void drawMenu(Graphics g) {
        int freeHeight = gameHeight;
        g.setFont(defaultFont);

        if (screenState != 14) {
            drawBackground(g);
        }

        if (screenConfig[screenState][0] >= 0) {
            drawTextBox(getText(screenConfig[screenState][0]), screenWidthLogical >> 1, hudMarginY, 0x00FFFF40, -1, -1, g);
            freeHeight -= lineHeight + hudMarginY;
        }

        if (screenConfig[screenState][1] >= 0) {
            // Soft-key labels stay hidden until the slide-in ends.
            if (transitionTimer <= 0) {
                drawShadowText(getText(screenConfig[screenState][1]), hudMarginX, gameHeight - hudMarginY, 0x00FFFFC0, Graphics.BOTTOM | Graphics.LEFT, g);
            }
            freeHeight -= lineHeight + hudMarginY;
        }

        if (screenConfig[screenState][2] >= 0) {
            if (transitionTimer <= 0) {
                drawShadowText(getText(screenConfig[screenState][2]), screenWidthLogical - hudMarginX, gameHeight - hudMarginY, 0x00FFFFC0, Graphics.BOTTOM | Graphics.RIGHT, g);
            }
            if (screenConfig[screenState][1] < 0) {
                freeHeight -= lineHeight + hudMarginY;
            }
        }

        if (screenState != 5 && screenState != 6) {
            if (screenState < 17) {
                int rowHeight = lineHeight + hudMarginY;
                // Centres the item stack in the free height. Each item also shifts down by
                // transitionTimer * gameHeight / 200, so items slide into place as the timer runs
                // down.
                int y = freeHeight - itemCount * rowHeight;
                y = y >> 1;
                for (int i = 0; i < itemCount; i++) {
                    y += lineHeight + hudMarginY + transitionTimer * gameHeight / 200;
                    int image;
                    if ((image = screenConfig[screenState][3 + i]) > 100) {
                        g.drawImage(icons[image - 101], (screenWidthLogical >> 1) + transitionTimer * y / 100, y, Graphics.TOP | Graphics.HCENTER);
                        if (icons[image - 101].getHeight() > lineHeight)
                        {                            y += icons[image - 101].getHeight() - lineHeight;
                        }
                    } else if (image >= 0) {
                        drawTextBox(getText(screenConfig[screenState][3 + i]), screenWidthLogical >> 1,
                                y + transitionTimer * gameHeight / 400, i == menuSelection ? 0x00FFFF40 : 0x00FFFFFF,
                                i == menuSelection ? 0x00FFFF40 : -1,
                                i == menuSelection ? 0x004040FF : -1, g);
                    }
                }
            }
        } else {
            visibleRows = freeHeight / (lineHeight + hudMarginY);
            int y;
            if (listCount > visibleRows) {
                // Long text becomes a scroll range: menuSelection is the first visible line.
                // Example: 12 lines with 8 visible gives 5 positions.
                itemCount = listCount - visibleRows + 1;
                y = lineHeight + hudMarginY + hudMarginY;
            } else {
                y = ((visibleRows - listCount + 2) * (lineHeight + hudMarginY)) >> 1;
            }
            for (int i = 0; i < visibleRows; i++) {
                if (screenConfig[screenState][3] >= 0 && i + menuSelection < listCount) {
                    drawWrappedLine(getText(screenConfig[screenState][3]), i + menuSelection,
                            (screenWidthLogical >> 1) + transitionTimer * transitionTimer / 10,
                            y + i * (lineHeight + hudMarginY),
                            0x00FFFFFF, g);
                }

            }
            if (menuSelection > 0) {
                drawArrowLeft((screenWidthLogical >> 1) - lineHeight, gameHeight - lineHeight - 2,
                        lineHeight, lineHeight,
                        0x00FFFF40, 0x004040FF, g);
            }
            // The arrows show that scrolling is possible in each direction.
            if (menuSelection < itemCount - 1) {
                drawArrowRight((screenWidthLogical >> 1) + lineHeight, gameHeight - lineHeight - 2,
                        lineHeight, lineHeight,
                        0x00FFFF40, 0x004040FF, g);
            }
        }

        // Runs once per paint, so the slide-in lasts 10 frames from 100.
        transitionTimer -= 10;
    }

    /**
     * Draws the score box at the top right, the key count with the direction arrow at the top
     * left, up to five centred life icons, and a blinking shield icon.
     */
    private void drawHud(Graphics g) {

        int y = 0;
        int hudHeight = defaultFont.getHeight() + 4;
        int hudLen = 0;
        int hudX = 0;
        // The score box is sized for five digits.
        hudLen = defaultFont.stringWidth("99999") + 4;
        hudX = g.getClipWidth() - hudLen;

        g.setFont(defaultFont);

        g.setColor(0x003B5475);
        g.fillRect(hudX, y, hudLen, hudHeight);
        g.setColor(0x00C9C9C9);
        g.drawRect(hudX + 1, y + 1, hudLen - 3, hudHeight - 3);
        g.drawString("" + sessionScore, hudX + (hudLen >> 1), y + 3, Graphics.TOP | Graphics.HCENTER);


        hudLen = Math.max(getSpriteWidth(arrowSprite), defaultFont.stringWidth("999") + 4);
        int x = 0;
        g.setFont(defaultFont);

        g.setColor(0x003B5475);
        g.fillRect(x, y, hudLen, hudHeight);
        g.setColor(0x00C9C9C9);
        g.drawRect(x + 1, y + 1, hudLen - 3, hudHeight - 3);

        g.setColor(0x00FEBF00);
        g.drawString("" + keyCount, x + (hudLen >> 1), y + 3, Graphics.TOP | Graphics.HCENTER);

        drawSprite(arrowSprite, (hudLen >> 1), hudHeight);
        int numIcons = Math.min(lives, 5);

        int iconW = getSpriteWidth(animTable[6][0][0]);

        int iconH = getSpriteHeight(animTable[6][0][0]);


        animCounter++;
        for (int i = 0; i < numIcons; i++) {
            drawSprite(animTable[6][0][animCounter % (animTable[6][0].length - 1)],
                    i * (iconW + 1) + ((getWidth() - numIcons * (iconW + 1)) >> 1),
                    1 + (iconH >> 1));
        }

        iconW = getSpriteWidth(animTable[8][0][0]);
        iconH = getSpriteHeight(animTable[8][0][0]);
        // The shield icon is drawn only on odd powerTimer values, so it blinks as the timer counts
        // down.
        if ((powerTimer > 0) && (powerTimer & 0x01) != 0) {
            int aniVal = ++powerIconTick % (animTable[8][0].length - 1);
            drawSprite(animTable[8][0][aniVal], 1 + (iconW >> 1), gameHeight - 1 - (iconH >> 1));
        }

    }

    /**
     * Draws centred lines in a bordered box centred on (x, y), sized from the widest line plus 9
     * px. With a null Graphics it returns before drawing. selected null draws every line,
     * otherwise only lines marked true.
     */
    private static void drawMessageBox(String[] textH, boolean[] selected, Graphics g, int x, int y, Font font) {
        int len;
        int textW = 0;
        final int extraWidth = 9;
        int textCount = textH.length;
        for (int i = 0; i < textCount; i++) {
            len = font.stringWidth(textH[i]);
            if (len > textW) {
                textW = len;
            }
        }
        textW += extraWidth;
        len = font.getHeight();
        int textHeight = len * textCount + 3;

        if (g == null) {
            return;
        }
        textHeight--;
        g.setColor(0x004040FF);
        g.fillRect(x - (textW >> 1), y - (textHeight >> 1), textW, textHeight + 3);
        g.setColor(0x00FFFF40);
        g.drawRect(x - (textW >> 1) + 1, y - (textHeight >> 1) + 1, textW - 3, textHeight + 3 - 3);
        g.setFont(font);
        for (int i = 0; i < textCount; i++) {
            if (selected == null || selected[i]) {
                g.drawString(textH[i], x - (textW >> 1) + 4 + ((textW - 7) >> 1), y - (textHeight >> 1) + len * i + 3,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Paints one frame for the current screen.
     */
    public final void drawScene(Graphics g) {
        if (paused) {
            drawTitle(g);
            return;
        }

        // drawMenu can push the timer below zero. Clamping keeps slide offsets from going
        // negative.
        if(transitionTimer < 0 ){
            transitionTimer = 0;
        }
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        switch (screenState) {
            case 0:
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, screenWidthLogical, gameHeight);
                g.drawImage(titleImage, (screenWidthLogical - titleImage.getWidth()) >> 1, (gameHeight - titleImage.getHeight()) >> 1, 0);
                return;
            case 1:
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, screenWidthLogical, gameHeight);
                g.drawImage(splashImage2, (screenWidthLogical - splashImage2.getWidth()) >> 1, (gameHeight - splashImage2.getHeight()) >> 1, 0);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                drawMenu(g);
                g.setColor(0x00000000);
                if (fadeLevel > 0) {
                    g.fillArc((w >> 1) - fadeLevel * w / 100, (h >> 1) - fadeLevel * h / 100,
                            (fadeLevel * w / 100) << 1, (fadeLevel * h / 100) << 1, 0, 360);
                }
                return;

            // The play screen and any unlisted screen number end up here.
            default:
                if (messageTimer > 0) {
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, w, h);
                    g.setFont(defaultFont);
                    g.setColor(0x00000000);
                    int y = messageY;
                    int len = defaultFont.getHeight();
                    for (int i = 0; i < messages[messageIndex].length; i++) {
                        if (y > -4 && y < h + len) {
                            g.drawString(messages[messageIndex][i], w >> 1, y, Graphics.BASELINE | Graphics.HCENTER);
                        }
                        y += len;
                    }
                    return;
                }
            try {

                if (hasBackdrop) {
                    // Parallax: the backdrop moves across its overhang as the camera crosses the
                    // map. Example: a 400 px backdrop, a 240 px screen and a 960 px map, with the
                    // camera at 480 px, give x = -(480 * 160 / 960) = -80.
                    g.drawImage(backdropImage,
                            -(cameraX * (backdropImage.getWidth() - getWidth())) / (gameData.pixelWidth << 8),
                            -(cameraY * (backdropImage.getHeight() - gameHeight)) / (gameData.pixelHeight << 8), 0);
                }
                drawTileMap(cameraX >> 8, cameraY >> 8);

                int[] objectsArray;
                // In demo mode only the map is drawn, not the objects or the player.
                if (!attractMode) {
                    for (int i = 0; i < spriteCount; i++) {
                        objectsArray = (int[]) spriteArray[i];
                        drawSprite(objectsArray[3], (objectsArray[1] - cameraX) >> 8, (objectsArray[2] - cameraY) >> 8);
                    }
                    drawSprite(playerSprite[3], (playerSprite[1] - cameraX) >> 8, (playerSprite[2] - cameraY) >> 8);
                }

                if (hasBackdrop) {
                    // With a backdrop, frame 88 repeats every 4 columns along the map's bottom
                    // edge.
                    for (int col = 0; col < gameData.mapWidth; col += 4) {
                        drawSprite(animTable[15][0][0],
                                col * 24 - (cameraX >> 8), gameData.mapHeightTiles * 24 - (cameraY >> 8));
                    }
                }

                g.setClip(0, 0, screenWidthLogical, gameHeight);

                if (flashTimer > 0) {
                    if ((flashTimer & 0x02) != 0) {
                        String[] labels = new String[1];
                        labels[0] = (getText(22));
                        drawMessageBox(labels, null, g, w >> 1, h >> 1, defaultFont);
                    }
                    flashTimer--;
                }
                drawHud(g);

                g.setClip(0, 0, screenWidthLogical, gameHeight);

                g.setColor(0x00000000);
                if (fadeLevel > 0) {
                    g.fillArc((w >> 1) - fadeLevel * w / 100, (h >> 1) - fadeLevel * h / 100,
                            (fadeLevel * w / 100) << 1, (fadeLevel * h / 100) << 1, 0, 360);
                }

                // Demo mode flashes text 36 after victory, otherwise text 10, plus text 23.
                if (attractMode && blink) {
                    String[] labels = new String[2];
                     labels[0] = (getText(victory ? 36 : 10));
                     labels[1] =  (getText(23));
                    drawMessageBox(labels, null, g, w >> 1, h >> 1,
                        defaultFont);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Adds the play screen's soft-key label over the scene.
            drawMenu(g);
            return;
        }
    }

    /**
     * Applies pendingAction to menu navigation and screen changes.
     */
    private void updateState() {
        if (screenState == 14) {
            // During play only the right soft key matters here. It opens the pause menu, and
            // updatePlayer handles movement.
            if (pendingAction == -7) {
                setScreen(15);
            }
            return;
        }

        if (timeoutAt > 0 && GameState.now() > timeoutAt) {
            timeoutAt = 0;
            pendingAction = -5;
        }

        // The left soft key acts as fire.
        if (pendingAction == -6) {
            pendingAction = -5;
        }

        // Fire during a slide-in only finishes the slide.
        if (pendingAction == -5 && transitionTimer > 0) {
            transitionTimer = 0;
            pendingAction = 0;
        }

        if (cooldown > 0) {
            cooldown--;
        }

        // Holding a direction on a text screen keeps scrolling one line per pass. cooldown can
        // space these out.
        if (pendingAction == 0 && scrolling && cooldown == 0) {
            if ((heldKeys & 2) != 0 || (heldKeys & 8) != 0) {
                pendingAction = -1;
            } else if ((heldKeys & 4) != 0 || (heldKeys & 16) != 0) {
                pendingAction = -2;
            }
        }

        if (pendingAction == -1 || pendingAction == -3) {
            // On the puzzle grid, up and down move one row and wrap through the grid. Example, 3
            // by 3: cell 1 up gives -2 + 9 = 7, and cell 7 down gives 10 - 9 = 1.
            if (screenState >= 17 && pendingAction == -1) {
                menuSelection -= puzzleCols;
                if (menuSelection < 0) {
                    menuSelection += puzzleCols * puzzleRows;
                }
            } else {
                // Lists wrap from the first item to the last. Text screens stay at 0 instead.
                menuSelection = menuSelection <= 0 ? (scrolling ? menuSelection : itemCount - 1) : menuSelection - 1;
            }
            if (menuSelection < 0) {
                menuSelection = 0;
                return;
            }
        } else if (pendingAction == -2 || pendingAction == -4) {
            if (screenState >= 17 && pendingAction == -2) {
                menuSelection += puzzleCols;
                if (menuSelection >= itemCount) {
                    menuSelection -= puzzleCols * puzzleRows;
                }
            } else {
                menuSelection = menuSelection >= itemCount - 1 ? (scrolling ? menuSelection : 0) : menuSelection + 1;
            }
            if (menuSelection >= itemCount) {
                menuSelection = itemCount - 1;
            }
            if (menuSelection < 0) {
                menuSelection = 0;
                return;
            }
        } else if (pendingAction == -5) {
            // Fire chooses by screen and, on menus, by the highlighted entry.
            switch (screenState) {
                case 0:
                case 12:
                    setScreen(1);
                    break;
                case 1:
                case 2:
                    setScreen(3);
                    break;
                case 3:
                    switch (menuSelection) {
                        case 0:
                            setScreen(8);
                            break;
                        case 1:
                            setScreen(4);
                            break;
                        case 2:
                            setScreen(5);
                            break;
                        case 3:
                            setScreen(11);
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (menuSelection) {
                        case 0:
                            toggleSound();
                            break;
                        case 1:
                            setScreen(13);
                            break;
                        case 2:
                            setScreen(6);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (prevScreenState == 15) {
                        setScreen(15);
                    } else {
                        setScreen(3);
                    }
                    break;
                case 6:
                    setScreen(4);
                    break;
                case 7:
                    switch (menuSelection) {
                        case 0:
                            midlet.exitApp();
                            break;
                        case 1:
                            setScreen(3);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (menuSelection) {
                        case 0:
                            setScreen(9);
                            break;
                        case 1:
                            setScreen(10);
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    // Screens 9 and 10 start a new game at the chosen level with 3 lives. Screen
                    // 10 adds 5 to the index.
                    currentLevel = menuSelection;
                    setScreen(16);
                    playMusic(idleMusic, true);
                    resetLives();
                    startLevel(currentLevel);
                    break;
                case 10:
                    currentLevel = menuSelection + 5;
                    setScreen(16);
                    playMusic(idleMusic, true);
                    resetLives();
                    startLevel(currentLevel);
                    break;
                case 11:
                    setScreen(3);
                    break;
                case 13:
                    GameState.language = (byte) menuSelection;
                    GameState.persistSettings(true);
                    setScreen(4);
                    break;
                case 15:
                    switch (menuSelection) {
                        case 0:
                            // Continuing returns to the puzzle screen that matches the current
                            // selection state, or to play.
                            if (puzzleActive) {
                                if (puzzleSelA >= 0) {
                                    setScreen(18);
                                } else {
                                    setScreen(17);
                                }
                            } else {
                                setScreen(14);
                            }
                            break;
                        case 1:
                            toggleSound();
                            break;
                        case 2:
                            setScreen(5);
                            break;
                        case 3:
                            setScreen(1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    puzzleCursor = menuSelection;
                    puzzleSelA = menuSelection;
                    setScreen(18);
                    playMusic(hitSound, false);
                    break;
                case 18:
                    puzzleCursor = menuSelection;
                    puzzleSelB = menuSelection;
                    if (swapAndCheckSolved()) {
                        // Bonus points are paid after a solve. After the last level the solved
                        // screen gets left label 9, otherwise 37.
                        if (puzzleBonus < 50) {
                            puzzleBonus = 50;
                        }
                        sessionScore += puzzleBonus;
                        if (currentLevel + 1 == 10) {
                            playMusic(endSound, false);
                            screenConfig[19][1] = 9;
                        } else {
                            playMusic(winSound, false);
                            screenConfig[19][1] = 37;
                        }
                        setScreen(19);
                        break;
                    }
                    // A swap that does not solve the board returns to choosing a first piece.
                    playMusic(hitSound, false);
                    setScreen(17);
                    break;

                case 19:
                    // Continuing from the solved picture either ends the game in demo mode or
                    // loads the next level.
                    if (currentLevel + 1 == 10) {
                        victory = true;
                        attractMode = true;
                        setScreen(1);
                    } else {
                        startLevel(currentLevel + 1);
                    }
                    break;
                default:
                    break;
            }
        } else if (pendingAction == -7) {
            // The right soft key acts as back, and screen 3 leads to the exit prompt.
            switch (screenState) {
                case 0:
                case 12:
                    setScreen(1);
                    break;
                case 1:
                case 2:
                case 4:
                case 7:
                case 8:
                case 11:
                    setScreen(3);
                    break;
                case 3:
                    setScreen(7);
                    break;
                case 5:
                    if (prevScreenState == 15) {
                        setScreen(15);
                    } else {
                        setScreen(3);
                    }
                    break;
                case 6:
                case 13:
                    setScreen(4);
                    break;
                case 9:
                case 10:
                    setScreen(8);
                    break;
                case 15:
                    if (puzzleActive) {
                        if (puzzleSelA >= 0) {
                            setScreen(18);
                        } else {
                            setScreen(17);
                        }
                    } else {
                        setScreen(14);
                    }
                    break;
                case 17:
                case 18:
                    setScreen(15);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Game loop: updates, then paints synchronously, then waits. Exceptions are dropped so the
     * loop keeps running.
     */
    public final void run() {
        int frameCount = 0;
        int panX = 768;
        int panY = 1536;

        for (;;) {
            try {
                if (++frameCount == 5) {
                    frameCount = 0;
                    blink = !blink;
                }

                // throttleFrame(0) and throttleFrame(100) bracket each pass to pace it. The
                // simulation runs on frameDelta instead.
                gameData.throttleFrame(0);

                if (pauseRequested) {
                    playMusic(idleMusic, false);
                    pauseRequested = false;
                }
                if (resumeRequested) {
                    if (screenState < 14) {
                        playMusic(GameState.musicEnabled ? menuMusic: idleMusic, true);
                    }
                    resumeRequested = false;
                }
                if (!paused) {
                    updateState();
                    if (screenState == 14) {
                        // Runs one fixed step per 100 units of frameDelta, so slow paints cause
                        // several steps in one pass and fast ones none.
                        while (gameData.frameDelta >= 100) {
                            gameData.frameDelta -= 100;
                            if (messageTimer == 0) {
                                if (!attractMode) {
                                    // Collisions come first so updateObjects can use the new
                                    // platform list and updatePlayer the new contacts.
                                    findCollisions();
                                    updateObjects();
                                    updatePlayer();
                                    releasedAction =0;
                                } else {
                                    // Demo mode: the camera bounces around the level.
                                    cameraX += panX;
                                    cameraY += panY;
                                    // Reverses a pan direction only while moving past an edge, so
                                    // the camera bounces between the map limits.
                                    if ((cameraX <= 0 && panX < 0)
                                            || (cameraX >= (gameData.pixelWidth - getWidth()) << 8 && panX > 0)) {
                                        panX = -panX;
                                    }
                                    if ((cameraY <= 0 && panY < 0)
                                            || (cameraY >= (gameData.pixelHeight - gameHeight) << 8 && panY > 0)) {
                                        panY = -panY;
                                    }

                                    if (pendingAction != 0) {
                                        pendingAction = 0;
                                        setScreen(1);
                                    }
                                }
                            } else {
                                if (messageTimer > 0) {
                                    messageTimer--;
                                    messageY--;

                                if (pendingAction != 0){
                                    pendingAction = 0;
                                    messageTimer = 0;
                                }
                                // After the victory text ends, demo mode starts.
                                if (messageTimer == 0 && victory) {
                                    attractMode = true;
                                }}

                            }
                        }
                        // Copies objects for drawing only after all steps of this pass.
                        sprites.copyInto(spriteArray);
                        spriteCount = sprites.size();
                    } else {
                        releasedAction = 0;
                        pendingAction = 0;
                    }
                }
                repaint();
                serviceRepaints();
                gameData.throttleFrame(100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Left-facing player states are even: 0 idle and 2 walking or jumping left.
     */
    private static boolean facesLeft(int[] sprite) {
        // True for even states, the ones whose player frames are negative (mirrored).
        return (sprite[4] & 1) == 0;
    }


    /**
     * Starts a state from its first frame. The frame counter is reset so stepAnim begins that row
     * from the start.
     */
    private void setAnim(int[] sprite, int newState) {
        sprite[4] = newState;
        sprite[5] = 0;
        sprite[3] = animTable[sprite[0]][newState][0];
    }

    /**
     * Shows the next frame. On reaching a row's last entry it first enters the state that entry
     * names. Example: a row of 7 entries ending in 0 switches to state 0 at index 6 and shows that
     * state's first frame.
     */
    private void stepAnim(int[] sprite) {
        if (sprite[5] == animTable[sprite[0]][sprite[4]].length - 1) {
            setAnim(sprite, animTable[sprite[0]][sprite[4]][sprite[5]]);
        }
        sprite[3] = animTable[sprite[0]][sprite[4]][sprite[5]];

        sprite[5]++;
    }

    /**
     * One physics step for the player: shield timer, gravity, walls, floors and platforms,
     * contacts, movement, camera, then input.
     */
    private void updatePlayer() {
        // A shield of 31 waits for its first hit. Values 1-30 count down one per step.
        if ((powerTimer > 0) && (powerTimer < 31)) {
            powerTimer--;
        }
        stepAnim(playerSprite);
        boolean standing = landed;
        // Stops the walk cycle and faces the same way when there is neither speed nor push.
        if (velocityX == 0 && pushX == 0
                && (playerSprite[4] == 2 || playerSprite[4] == 3)) {
            setAnim(playerSprite, facesLeft(playerSprite) ? 0 : 1);
        }

        // Falling below the map costs a life.
        if (playerSprite[2] >> 8 >= gameData.pixelHeight) {
            startLevel(-1);
        }

        if (playerSprite[2] + velocityY < 0) {
            playerSprite[2] = 0;
            velocityY = 0;
        }

        if (velocityX < 0 && ((playerSprite[1] + velocityX) >> 8) < 0) {
            playerSprite[1] = 0;
            velocityX = 0;
        }
        if (velocityX > 0 && ((playerSprite[1] + velocityX) >> 8) > gameData.pixelWidth - 1) {
            playerSprite[1] = ((gameData.pixelWidth - 1) << 8);
            velocityX = 0;
        }
        velocityY += 512;

        boolean springImpulse = false;

        landed = false;
        // A wall cell (flag 2) at the next x in the player's current row stops horizontal motion.
        if (velocityX > 0
                && tileFlags[((playerSprite[1] + velocityX) >> 8) / 24
                        + ((playerSprite[2]) >> 8) / 24 * gameData.mapWidth] == 2) {
            velocityX = 0;
        }

        if (velocityX < 0
                && tileFlags[((playerSprite[1] + velocityX) >> 8) / 24
                        + ((playerSprite[2]) >> 8) / 24 * gameData.mapWidth] == 2) {
            velocityX = 0;
        }

        // The floor test runs only while not rising.
        if (velocityY >= 0) {

            final int srcX = (playerSprite[1] >> 8) / 24;
            final int srcY = (playerSprite[2] >> 8) / 24;
            final int flagRowLength = gameData.mapWidth;
            int dstX = ((playerSprite[1] + velocityX) >> 8) / 24;

            // Row of the point 23 px (0x1700) below the next position. Example: next y 50 px gives
            // 73 px, which is row 3.
            int dstY = (((((playerSprite[2] + velocityY) + 0x1700) / 24) * 24) >> 8) / 24;

            springMinX = (playerSprite[1] + velocityX - cameraX) >> 8;
            springMaxX = (playerSprite[2] + velocityY - cameraY) >> 8;

            int rowsCrossed = dstY - srcY;
            // Forcing rowsCrossed to 1 keeps the division defined when the fall stays in one row.
            if (rowsCrossed == 0) {rowsCrossed = 1;}
            // Horizontal step per tile row crossed, in 8.8 tile units. rowsCrossed is forced to at
            // least 1 so a fall within one row never divides by zero. Example: from column 4 to
            // column 6 over 2 rows gives 256, one column per row.
            int stepPerRow = ((dstX << 8) - (srcX << 8)) / rowsCrossed;

            // Walk the tile rows crossed during this fall, looking for a floor.
            int scanX = srcX << 8;
            // Only the first flagged cell on the path is used, because the loop breaks after it
            // whether or not the player lands.
            for (int s = srcY; s < dstY; s++, scanX += stepPerRow) {
                int scanCol = scanX >> 8;
                if (s < 0) continue;
                if (s >= gameData.mapHeightTiles) continue;

                int flag = tileFlags[scanCol + flagRowLength * s];
                if (flag == 0) {
                    continue;
                }

                int floor = 0;
                switch (flag) {
                    case 1:
                        // Flag 1 floors lie 19 px (4864) into the row and flag 4 floors 7 px
                        // (1792). Row 3 with flag 1 gives 72 + 19 = 91 px. Other flags leave the
                        // floor at 0.
                        floor = (s << 8) * 24 + 4864;
                        break;
                    case 3:
                        startLevel(-1);
                        return;
                    case 4:
                        floor = ((s << 8) * 24 + 1792);
                        break;
                    default:
                        break;
                }

                // Lands only if the floor lies between the current and next y, so a floor already
                // passed does not catch the player.
                if (playerSprite[2] <= floor && playerSprite[2] + velocityY >= floor) {
                    playerSprite[2] = floor;
                    landed = true;
                }
                break;
            }
            int i;
            i = platforms.size();
            while (--i >= 0) {
                int[] tmp = (int[]) platforms.elementAt(i);

                if (tmp[0] == 4) {
                    // The player rides a platform: it moves by the platform's last x step and is
                    // set 3 px above its centre.
                    playerSprite[1] += tmp[14];
                    playerSprite[2] = tmp[2] - tmp[11];
                    velocityY = 0;
                    landed = true;
                }
            }
        }

        // With operator precedence this is (!landed || !standing) && velocityY > 0: moving down
        // while airborne or on the step of landing. Gravity has already been added.
        final boolean descending = !landed | landed & !standing && velocityY > 0;

        int i;
        for (i = contacts.size(); --i >= 0;) {
            int[] tmp = (int[]) contacts.elementAt(i);
            switch (tmp[0]) {
                case 1:
                    // Enemies in states 4 and 6 (hit or dying) are ignored. Falling onto one
                    // bounces the player up by 768 and scores. Otherwise the shield takes the hit
                    // or the player dies.
                    if (tmp[4] != 4 &&
                            tmp[4] != 6) {
                        if (descending||wasDescending) {
                            velocityY = -768;
                            landed = false;
                            // Type 1 enemies need two stomps: the first blinks (state 4), the last
                            // starts dying (state 6).
                            if(--tmp[14]==0)
                                setAnim(tmp, 6);
                            else
                                setAnim(tmp, 4);
                            playMusic(stompSound,false);
                            sessionScore += 25;
                        } else {
                            if (powerTimer > 30) {
                                powerTimer--;
                            } else if (powerTimer == 0) {
                                startLevel(-1);
                                return;
                            }
                        }
                    }
                    break;

                case 2:
                    if (tmp[4] != 4 &&
                            tmp[4] != 6) {
                        if (descending||wasDescending) {
                            velocityY = -768;
                            landed = false;
                            setAnim(tmp, 4);
                            playMusic(stompSound,false);
                            sessionScore += 20;
                        } else {
                            if (powerTimer > 30) {
                                powerTimer--;
                            } else if (powerTimer == 0) {
                                startLevel(-1);
                                return;
                            }
                        }
                    }
                    break;
                case 3:
                    if (tmp[4] != 6) {
                        // Type 3 cannot be stomped. It only bounces the player and lifts it 10 px
                        // (2560).
                        if (descending || wasDescending) {
                            velocityY = -768;
                            playerSprite[2]-=2560;
                            landed = false;
                        } else {
                            if (powerTimer > 30) {
                                powerTimer--;
                            } else if (powerTimer == 0) {
                                startLevel(-1);
                                return;
                            }
                        }
                    }
                    break;
                case 5:
                    playMusic(hitSound,false);
                    sprites.removeElement(tmp);
                    // Touching a checkpoint moves the respawn point there.
                    spawnX = tmp[1];
                    spawnY = tmp[2] - 10;
                    sessionScore += 15;
                    break;
                case 6:
                    playMusic(hitSound,false);
                    sprites.removeElement(tmp);
                    lives++;
                    sessionScore += 100;
                    break;
                case 7:
                    // A spring contact makes a jump on this step use -9984 instead of -3840.
                    springImpulse = true;
                    break;
                case 8:
                    playMusic(hitSound,false);
                    sprites.removeElement(tmp);
                    powerTimer = 31;
                    sessionScore += 20;
                    break;
                case 9:
                    sprites.removeElement(tmp);
                    keyCount--;
                    // Taking the last key opens the exit and shows the flash text. Earlier keys
                    // only play the coin sound.
                    if (keyCount == 0) {
                        flashTimer = 20;
                        setAnim(exitEntry,1);
                        playMusic(winSound,false);
                    } else {
                        playMusic(coinSound,false);
                    }
                    sessionScore += 10;
                    break;
                case 10:
                    // Only an open exit (state 1) leads to the puzzle.
                    if (tmp[4] == 1) {
                        playMusic(winSound,false);
                        loadBoard(currentLevel);
                    }
                    break;
                case 11:
                    if (powerTimer > 30) {
                        powerTimer--;
                    } else if (powerTimer == 0) {
                        startLevel(-1);
                        return;
                    }
                    break;
                case 14:
                    playMusic(hitSound,false);
                    sprites.removeElement(tmp);
                    sessionScore += 15;
                    break;
                default:
                    break;
            }
        }

        // Entries come in pairs: the hit enemy followed by the object that hit it.
        for (i = pairs.size(); --i >= 0;) {
            // pairs holds an enemy followed by its hitter, so reading from the end gives the
            // hitter first. The index drops by two each pass.
            int[] hitter = (int[]) pairs.elementAt(i--);
            int[] enemy = (int[]) pairs.elementAt(i);
                if(--enemy[14]==0)
                    setAnim(enemy, 6);
            try {
                carried.removeElement(hitter);
                sprites.removeElement(hitter);
            } catch (Exception e) {
            }
            playMusic(stompSound,false);
        }

        if (landed){
            velocityY = 0;
        }

        final boolean onGround = (velocityY == 0 && landed);

        // Position changes after landing zeroes velocityY, so a landed player stays on the floor.
        playerSprite[1] += velocityX;
        playerSprite[2] += velocityY;

        if (cameraVelX != 0) {
            cameraX += cameraVelX * 1024;
        }
        if (cameraVelY != 0) {
            cameraY += cameraVelY * 1024;
        }

        // Dead zone: the camera follows only when the player leaves the middle band, and catching
        // up cancels a # or * nudge. Example: a 240 px view with a 96 px margin starts following
        // at screen x 144 px.
        if ((playerSprite[1] - cameraX) >= viewWidth - scrollMarginX) {
            cameraX += (playerSprite[1] - cameraX) - (viewWidth - scrollMarginX);
            cameraVelX = 0;
        } else if ((playerSprite[1] - cameraX) < scrollMarginX) {
            cameraX += (playerSprite[1] - cameraX) - scrollMarginX;
            cameraVelX = 0;
        }

        if ((playerSprite[2] - cameraY) >= viewHeight - scrollMarginBottom) {
            cameraY += (playerSprite[2] - cameraY) - (viewHeight - scrollMarginBottom);
            cameraVelY = 0;
        } else if ((playerSprite[2] - cameraY) < scrollMarginTop) {
            cameraY += (playerSprite[2] - cameraY) - scrollMarginTop;
            cameraVelY = 0;
        }

        // Keeps the view inside the map. The x limit is one unit short of the right edge.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > ((gameData.pixelWidth << 8) - viewWidth - (1))) {
            cameraX = (gameData.pixelWidth << 8) - viewWidth - (1);
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > ((gameData.pixelHeight << 8) - viewHeight)) {
            cameraY = (gameData.pixelHeight << 8) - viewHeight;
        }

        if (pushX != 0) {
            // With push held, speed grows by pushX up to 1536. Example: pushX 512 reaches full
            // speed from rest in 3 steps.
            velocityX += pushX;

            if (velocityX > 1536) {
                velocityX = 1536;
            } else if (velocityX < -1536) {
                velocityX = -1536;
            }
        } else {
            if (onGround || descending) {
                if (velocityX > 0) {
                    velocityX -= friction;
                    if (velocityX < 0) {
                        velocityX = 0;
                    }
                } else if (velocityX < 0) {
                    velocityX += friction;
                    if (velocityX > 0) {
                        velocityX = 0;
                    }
                }
            }
        }

        wasDescending = descending;

        // Jumps start only from the ground. Diagonal jumps also set the horizontal speed and
        // facing.
        switch (pendingAction) {
            case -12:
            case -9:
            case Canvas.KEY_NUM3:
                if (onGround) {
                    velocityX = 1536;
                    velocityY = -3840;
                    setAnim(playerSprite, 3);
                }
                break;
            case -8:
            case Canvas.KEY_NUM1:
                if (onGround) {
                    velocityX = -1536;
                    velocityY = -3840;
                    setAnim(playerSprite, 2);
                }
                break;
            case -4:
                pushX = maxSpeed;
                if (playerSprite[4]!=3)
                    setAnim(playerSprite, 3);
                break;
            case -3:
                pushX = -maxSpeed;
                if (playerSprite[4]!=2)
                    setAnim(playerSprite, 2);
                break;
            case -1:
                if (onGround) {
                    velocityY = springImpulse ? -9984 : -3840;
                }
                break;
            case Canvas.KEY_POUND:
                // # and * start a camera nudge toward the side of the view the player is on.
                cameraVelY = ((playerSprite[2] - cameraY) > (viewHeight >> 1)) ? 1 : -1;
                break;
            case Canvas.KEY_STAR:
                cameraVelX = ((playerSprite[1] - cameraX) > (viewWidth >> 1)) ? 1 : -1;
                break;
            default:
                break;
        }
        switch (releasedAction) {
            case -4:
                if (pushX > 0) {
                    pushX = 0;
                }
                break;
            case -3:
                if (pushX < 0) {
                    pushX = 0;
                }
                break;
            default:
                break;
        }

        if (released) {
            pushX = 0;
        }

        released = false;

        // A right soft key press is kept so the next updateState can still open the pause menu.
        if (pendingAction != -7){
            pendingAction = 0;
        }
        releasedAction = 0;

        if (!onGround) {
            // Airborne frame 9, negated when facing left.
            playerSprite[3] = facesLeft(playerSprite) ? -9 : 9;
        }

    }

    // Picks the arrow sprite that points along the given offset.
    private static int directionFor(int dx, int dy) {
        // Chooses one of 8 arrows by the larger axis, and uses a diagonal when the smaller
        // component exceeds half the larger. Example: dx 100, dy -60 gives 75, since -60 < -50.
        // Opposite arrows share a number with the sign flipped.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                if (dy < -dx >> 1) {
                    return 75;
                }
                if (dy > dx >> 1) {
                    return -75;
                }
                return -73;
            }
            if (dy < dx >> 1) {
                return -76;
            }
            if (dy > -dx >> 1) {
                return 76;
            }
            return -74;
        }
        if (dy > 0) {
            if (dx > dy >> 1) {
                return -75;
            }
            if (dx < -dy >> 1) {
                return 76;
            }
            return 74;
        }
        if (dx > -dy >> 1) {
            return 75;
        }
        if (dx < dy >> 1) {
            return -76;
        }
        return 73;
    }

    /**
     * Rebuilds the contact, platform and pair lists for this step and aims the HUD arrow.
     */
    private void findCollisions() {

        contacts.removeAllElements();
        platforms.removeAllElements();
        pairs.removeAllElements();

        // The arrow points at the exit unless a key is found below.
        arrowSprite = directionFor(exitEntry[1] - playerSprite[1], exitEntry[2] - playerSprite[2]);
        int minDist = Integer.MAX_VALUE;
        int i = sprites.size();
        while (--i >= 0) {
            int[] tmp = (int[]) sprites.elementAt(i);

            if (tmp[0] == 4) {
                // Platforms are tested with a 14 px horizontal line centred on the player, not the
                // player's full sprite.
                if (gameData.hitTestSprite(((playerSprite[1] - cameraX) >> 8) - 7, ((playerSprite[2] - cameraY) >> 8),
                                        ((playerSprite[1] - cameraX) >> 8) + 7, ((playerSprite[2] - cameraY) >> 8),
                                 tmp[3] , ((tmp[1] - cameraX) >> 8),
                                        ((tmp[2] - cameraY) >> 8))) {
                    platforms.addElement(tmp);
                }

                continue;
            }

            // Type 12 objects never touch the player.
            if (tmp[0] == 12 ) {
                continue;
            }

            if (gameData.checkOverlap(playerSprite[3], ((playerSprite[1] - cameraX) >> 8),
                    ((playerSprite[2] - cameraY) >> 8), tmp[3], ((tmp[1] - cameraX) >> 8),
                    ((tmp[2] - cameraY) >> 8))) {
                contacts.addElement(tmp);
            }

            // Tracks the nearest key by squared pixel distance and aims the arrow at it.
            if (tmp[0] == 9 ) {
                int bdx = tmp[1] - playerSprite[1];
                int bdy = tmp[2] - playerSprite[2];
                int tdx = (bdx >> 8);
                int tdy = (bdy >> 8);
                int dist = tdx * tdx + tdy * tdy;
                if (dist < minDist) {
                    minDist = dist;
                    arrowSprite = directionFor(tdx, tdy);
                }
            }
        }

        i = sprites.size();
        while (--i >= 0) {
            int[] tmp = (int[]) sprites.elementAt(i);
            if (tmp[0] != 1 && tmp[0] != 2
                    && tmp[0] != 3) {
                continue;
            }

            int len = carried.size();
            while (--len >= 0) {
                int[] tmp2 = (int[]) carried.elementAt(len);
                // Each live enemy pairs with at most one carried object per step.
                if (tmp[4] != 4 && tmp[4] != 6
                        && gameData.checkOverlap(tmp2[3], ((tmp2[1] - cameraX) >> 8),
                        ((tmp2[2] - cameraY) >> 8), tmp[3], ((tmp[1] - cameraX) >> 8),
                        ((tmp[2] - cameraY) >> 8))) {
                    pairs.addElement(tmp);
                    pairs.addElement(tmp2);
                    break;
                }
            }
        }
    }

    /**
     * Advances every object one step: animation, path movement, shooting, crumbling and missile
     * flight.
     */
    private void updateObjects() {

        removeCount = 0;
        int temp;
        // Walks backwards, so removing the current object does not skip one. Missiles added here
        // come after the current index and wait until the next step.
        for (temp = sprites.size(); --temp >= 0;) {
            int[] tmp = (int[]) sprites.elementAt(temp);
            stepAnim(tmp);
            switch (tmp[0]) {
                case 1:
                case 2:
                case 3: {
                    // Skip objects whose whole path lies on one side outside the view.
                    int startSide = 0;
                    int endSide = 0;
                    if ((tmp[7] - cameraX) < -11520) {
                        startSide = 1;
                    } else if ((tmp[7] - cameraX) > viewWidth + 11520) {
                        startSide = 2;
                    }
                    if ((tmp[8] - cameraY) < -11520) {
                        startSide |= 4;
                    } else if ((tmp[8] - cameraY) > viewHeight + 11520) {
                        startSide |= 8;
                    }
                    if ((tmp[9] - cameraX) < -11520) {
                        endSide = 1;
                    } else if ((tmp[9] - cameraX) > viewWidth + 11520) {
                        endSide = 2;
                    }
                    if ((tmp[10] - cameraY) < -11520) {
                        endSide |= 4;
                    } else if ((tmp[10] - cameraY) > viewHeight + 11520) {
                        endSide |= 8;
                    }
                    if ((startSide & endSide) != 0) {
                        continue;
                    }
                    // Enemies whose death animation has reached state 5 are removed.
                    if (tmp[4] == 5) {
                        sprites.removeElement(tmp);
                        continue;
                    }
                    if (tmp[4] == 6 && tmp[0] == 3) {
                        tmp[14] = 4;
                    }
                    if (tmp[4] != 4 && tmp[4] != 6) {
                        int d = Math.max(Math.abs(tmp[9] - tmp[7]),
                                Math.abs(tmp[10] - tmp[8])) >> 8;
                        if (d > 0) {
                            // Progress runs from 0 to 0x10000 along the path. Each step adds speed
                            // * 256 / length, with length in pixels along the longer axis.
                            // Example: speed 768 on a 96 px path adds 2048, so 32 steps.
                            int progress = tmp[13] += (tmp[6] << 8) / d;
                            tmp[1] = (int) (((long) (tmp[9] - tmp[7]) * progress >> 16) + tmp[7]);
                            tmp[2] = (int) (((long) (tmp[10] - tmp[8]) * progress >> 16) + tmp[8]);
                            int speed = Math.abs(tmp[6]);
                            if (tmp[4] != 2 && tmp[4] != 3) {
                                // Chooses the walking state from the sign of speed XOR the path
                                // direction: 3 when moving right, 2 when moving left.
                                setAnim(tmp, ((tmp[6] < 0 ? 1 : 0) ^ (tmp[9] - tmp[7] > 0 ? 1 : 0)) != 0 ? 3 : 2);
                            }
                            // The speed changes sign at either end, so the object goes back and
                            // forth along its path.
                            if (progress <= 0) {
                                tmp[6] = speed;
                                setAnim(tmp, tmp[9] - tmp[7] > 0 ? 3 : 2);
                            } else if (progress >= 0x10000) {
                                tmp[6] = -speed;
                                setAnim(tmp, tmp[9] - tmp[7] > 0 ? 2 : 3);
                            }
                        }

                        // Facing the player with no shot pending loads the delay from [11]. When
                        // it reaches 0 the enemy fires a 3 px per step missile toward the player,
                        // if it still faces that way.
                        if ((tmp[4] == 2 && tmp[1] - playerSprite[1] > 0
                                || tmp[4] == 3 && tmp[1] - playerSprite[1] < 0) && tmp[12] == -1) {
                            tmp[12] = tmp[11];
                        }
                        if (tmp[12] > 0) {
                            tmp[12]--;
                        }
                        if (tmp[12] == 0) {
                            tmp[12] = -1;
                            if (tmp[4] == 2 && tmp[1] - playerSprite[1] > 0) {
                                int[] missile = new int[15];
                                missile[0] = 11;
                                missile[1] = tmp[1];
                                missile[2] = tmp[2];
                                missile[6] = -768;
                                setAnim(missile, 0);
                                sprites.addElement(missile);
                                continue;
                            }
                            if (tmp[4] == 3 && tmp[1] - playerSprite[1] < 0) {
                                int[] missile = new int[15];
                                missile[0] = 11;
                                missile[1] = tmp[1];
                                missile[2] = tmp[2];
                                missile[6] = 768;
                                setAnim(missile, 1);
                                sprites.addElement(missile);
                            }
                        }
                    }
                    continue;
                }
                case 4: {
                    int startSide = 0;
                    int endSide = 0;
                    if ((tmp[7] - cameraX) < -11520) {
                        startSide = 1;
                    } else if ((tmp[7] - cameraX) > viewWidth + 11520) {
                        startSide = 2;
                    }
                    if ((tmp[8] - cameraY) < -11520) {
                        startSide |= 4;
                    } else if ((tmp[8] - cameraY) > viewHeight + 11520) {
                        startSide |= 8;
                    }
                    if ((tmp[9] - cameraX) < -11520) {
                        endSide = 1;
                    } else if ((tmp[9] - cameraX) > viewWidth + 11520) {
                        endSide = 2;
                    }
                    if ((tmp[10] - cameraY) < -11520) {
                        endSide |= 4;
                    } else if ((tmp[10] - cameraY) > viewHeight + 11520) {
                        endSide |= 8;
                    }
                    if ((startSide & endSide) != 0) {
                        continue;
                    }
                    int d = Math.max(Math.abs(tmp[9] - tmp[7]),
                            Math.abs(tmp[10] - tmp[8])) >> 8;
                    int lastX = tmp[1];
                    if (d > 0) {
                        int progress = tmp[13] += (tmp[6] << 8) / d;
                        tmp[1] = (int) (((long) (tmp[9] - tmp[7]) * progress >> 16) + tmp[7]);
                        tmp[2] = (int) (((long) (tmp[10] - tmp[8]) * progress >> 16) + tmp[8]);
                        int speed = Math.abs(tmp[6]);
                        if (progress <= 0) {
                            tmp[6] = speed;
                        } else if (progress >= 0x10000) {
                            tmp[6] = -speed;
                        }
                    }
                    // Stores this step's x change, which updatePlayer adds to a rider.
                    tmp[14] = tmp[1] - lastX;
                    // Crumbling platform: counts down while stood on, then sinks away.
                    if (tmp[12] != -1) {
                        // [13] is read here as the crumble stage: 0 untouched, 1 counting down
                        // [12] after first contact, 2 sinking. The sink lasts 10 steps of 2 px and
                        // also moves the player down 2 px each step. Then the platform is removed.
                        if (platforms.contains(tmp) && tmp[13] == 0) {
                            tmp[13] = 1;
                        } else if (tmp[13] == 1) {
                            tmp[12]--;
                        }
                        if (tmp[12] == 0 && tmp[13] == 1) {
                            tmp[12] = 10;
                            tmp[13] = 2;
                            continue;
                        }
                        if (tmp[13] == 2) {
                            if (tmp[12] == 0) {
                                sprites.removeElement(tmp);
                                continue;
                            }
                            tmp[12]--;
                            tmp[2] += 512;
                            playerSprite[2] += 512;
                        }
                    }
                    continue;
                }
                case 11:
                case 12: {
                    // Missiles move along x only. They are dropped after leaving the view by more
                    // than 45 px on their travel side, or above or below it.
                    tmp[1] += tmp[6];
                    int viewX = tmp[1] - cameraX;
                    int viewY = tmp[2] - cameraY;

                    if (viewX < -11520 && tmp[4] == 0
                            || viewX > viewWidth + 11520 && tmp[4] == 1
                            || viewY < -11520
                            || viewY > viewHeight + 11520) {
                        removeQueue[removeCount++] = tmp;
                        if (tmp[0] == 12) {
                            carried.removeElement(tmp);
                        }
                    }
                    continue;
                }
                default:
                    continue;
            }
        }

        // Queued removals happen after the loop.
        for (temp = 0; temp < removeCount; temp++) {
            sprites.removeElement(removeQueue[temp]);
        }
    }


}
