/*
 * Starts the emulator headless with MainMIDlet once per JVM and keeps its MIDlet and GameScreen in
 * static fields that all tests share. Tests drive the screen with press, hold, choose and pointer
 * calls, and wait on screen state through waitFor, which polls a condition for up to 30 seconds.
 * Changes to the game's state go through arrange, which pauses the game loop around them. The get,
 * put and call helpers reach private fields and methods by reflection, searching superclasses too.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts MainMIDlet in-process as the emulator does (once per test JVM) and drives its screen as a
 * player does: key presses, taps, and waits with generous limits on a game that runs in real time.
 */
final class Game
{
    /** The floor row of every shipped level. */
    static final int FLOOR = 13;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static GameScreen screen;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    interface Action
    {
        void run() throws Exception;
    }

    static GameScreen start(String... extra) throws Exception
    {
        // Later calls return the same screen and ignore their extra arguments, so one JVM runs
        // only one MIDlet.
        if (screen == null)
        {
            String[] args = {"--rms", "memory", "--appclassloader", "system", "MainMIDlet"};
            String[] all = new String[args.length + extra.length];
            System.arraycopy(args, 0, all, 0, args.length);
            // The extra arguments go after the MIDlet class name.
            System.arraycopy(extra, 0, all, args.length, extra.length);
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(all);
            midlet = MIDletBridge.getCurrentMIDlet();
            screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
        return screen;
    }

    static void waitFor(String what, Condition c) throws Exception
    {
        // 30 seconds is the limit for every wait; the condition is polled every 20 ms, and a
        // timeout reports the screen state the game was stuck in.
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameScreen.screenState + ")");
            Thread.sleep(20);
        }
    }

    /** Waits until a menu has slid in, or a level or board has faded in. */
    static void settle() throws Exception
    {
        waitFor("the screen to settle",
            () -> GameScreen.transitionTimer <= 0 && num("fadeLevel") == 0 && GameScreen.screenState != 16);
    }

    static void press(int key) throws Exception
    {
        // Settling first keeps the press from landing mid-transition. The key then stays down
        // until the game has taken it (pendingAction back to 0), so a quick release cannot lose
        // it.
        settle();
        screen.keyPressed(key);
        waitFor("the key to be taken", () -> num("pendingAction") == 0);
        screen.keyReleased(key);
    }

    static void hold(int key, Condition until) throws Exception
    {
        // Unlike press, there is no settle and no pendingAction wait: the key stays down until the
        // condition holds, for effects that repeat while a key is held.
        screen.keyPressed(key);
        waitFor("a held key's effect", until);
        screen.keyReleased(key);
    }

    /** Moves the cursor to an item of the current list and opens it. */
    static void choose(int item) throws Exception
    {
        settle();
        // Only Down is pressed, so items above the cursor are reached by the list wrapping past
        // its last item.
        while (GameScreen.menuSelection != item)
            press(DOWN);
        press(FIRE);
    }

    static void waitForScreen(final int state) throws Exception
    {
        waitFor("screen " + state, () -> GameScreen.screenState == state);
        settle();
        // A tick left over from a level's loop may still run after the screen changed.
        Thread.sleep(250);
    }

    /** Brings the game back to the main menu from wherever it is. */
    static void toMenu() throws Exception
    {
        while (GameScreen.screenState != 3)
        {
            int s = GameScreen.screenState;
            // A paused game and the attract mode after game over are left with a raw keyPressed,
            // without the pendingAction handshake. Screen 15 is left through its fourth item.
            // Screens up to 2 and screen 19 move on with Fire, and any other screen backs out with
            // the right soft key.
            if (screen.paused || s == 14 && flag("attractMode"))
                screen.keyPressed(FIRE);
            else if (s == 15)
                choose(3);
            else
                press(s <= 2 || s == 19 ? FIRE : SOFT_RIGHT);
            Thread.sleep(200);
        }
        settle();
    }

    /** Opens level n (1 to 10, from an unlocked group) from the main menu. */
    static void playLevel(int n) throws Exception
    {
        // Five levels make a group: level 7 gives group 1, screen 10 and item 1 of that group's
        // list.
        int group = (n - 1) / 5;
        toMenu();
        choose(0);
        waitForScreen(8);
        choose(group);
        waitForScreen(9 + group);
        choose((n - 1) % 5);
        waitForScreen(14);
    }

    /** Opens level 1's exit and walks into it, which loads the first picture puzzle. */
    static void openPuzzle() throws Exception
    {
        playLevel(1);
        // Setting the exit's animation to 1 opens it without collecting the keys; the player is
        // then dropped at tile 56 of the floor row to walk into it.
        arrange(() -> call(screen, "setAnim", screen.exitEntry, 1));
        placePlayer(56, FLOOR);
        waitForScreen(17);
    }

    /** Runs changes to the game's state while its loop stands still. */
    static void arrange(Action a) throws Exception
    {
        screen.paused = true;
        // The 300 ms wait lets a tick that was already running finish before the state changes.
        // The finally block resumes the loop even when the action throws.
        Thread.sleep(300);
        try
        {
            a.run();
        }
        finally
        {
            screen.paused = false;
        }
    }

    static int tile(int t)
    {
        // Tiles are 24 px and positions carry 8 fraction bits: tile 2's centre is (2 * 24 + 12) <<
        // 8 = 60 << 8 = 15360.
        return (t * 24 + 12) << 8;
    }

    /** Puts the player at the centre of a tile, standing still. */
    static void placePlayer(int tx, int ty) throws Exception
    {
        placePlayerAt(tile(tx), tile(ty));
    }

    /** Puts the player on the floor, 19 px below the floor row's top. */
    static void standAt(int tx) throws Exception
    {
        // On floor row 13 this gives (13 * 24 + 19) << 8 = 331 << 8.
        placePlayerAt(tile(tx), (FLOOR * 24 + 19) << 8);
    }

    static void placePlayerAt(final int x, final int y) throws Exception
    {
        arrange(() -> {
            screen.playerSprite[1] = x;
            screen.playerSprite[2] = y;
            // Clearing the velocities and the push keeps the player from carrying old motion into
            // the new place.
            put("velocityX", 0);
            put("velocityY", 0);
            put("pushX", 0);
        });
    }

    /** The first sprite of the given kind, or null. */
    static int[] sprite(int kind)
    {
        for (int i = 0; i < screen.sprites.size(); i++)
        {
            int[] s = (int[]) screen.sprites.elementAt(i);
            if (s[0] == kind)
                return s;
        }
        return null;
    }

    static Field field(Class c, String name) throws Exception
    {
        // getDeclaredField sees only one class's own fields, so the search climbs the superclasses
        // until one of them declares the name.
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) {}
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object target, String name)
    {
        try
        {
            return field(target.getClass(), name).get(target);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static int num(String name)
    {
        return ((Integer) get(screen, name)).intValue();
    }

    static boolean flag(String name)
    {
        return ((Boolean) get(screen, name)).booleanValue();
    }

    static void put(String name, Object value)
    {
        try
        {
            field(screen.getClass(), name).set(screen, value);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) throws Exception
    {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                // The first method with the right name and number of parameters wins. Parameter
                // types are not compared, so overloads with equal counts cannot be told apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    // A Class target means a static method, which is invoked with a null receiver.
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String text(int index) throws Exception
    {
        return (String) call(screen, "getText", index);
    }
}
