/*
 * Checks the game's rules on level 1 through the running MIDlet. Each test opens the level afresh
 * through the menus, moves the player or changes sprites, and waits for the effect. Helpers read
 * the private tileFlags array by tile, find the moving or the crumbling platform among the
 * sprites, and drop the player 40 px (40 << 8 in fixed point) above a sprite so that it lands on
 * it.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, played on level 1, which holds every kind of object. */
public class GameScreenTest
{
    static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception
    {
        screen = Game.start();
    }

    static int mapKey(int code) throws Exception
    {
        return ((Integer) Game.call(screen, "mapKey", code)).intValue();
    }

    static int flag(int tx, int ty)
    {
        // tileFlags is row-major: tile (24, 13) is entry 24 + 13 * mapWidth, which is 804 on level
        // 1's 60-tile-wide map.
        return ((byte[]) Game.get(screen, "tileFlags"))[tx + ty * screen.gameData.mapWidth];
    }

    static int[] platform(boolean crumbling)
    {
        for (int i = 0; i < screen.sprites.size(); i++)
        {
            int[] s = (int[]) screen.sprites.elementAt(i);
            // Kind 4 is a platform. Entry 12 is -1 on the moving one and any other value on the
            // crumbling one.
            if (s[0] == 4 && (s[12] != -1) == crumbling)
                return s;
        }
        return null;
    }

    static void dropOnto(int[] s) throws Exception
    {
        Game.placePlayerAt(s[1], s[2] - (40 << 8));
    }

    @Test
    public void keysMapToActions() throws Exception
    {
        // Each pair is a raw key code and the action code mapKey must return. The digit codes 50,
        // 52, 53, 54 and 56 become Up, Left, Fire, Right and Down. Codes such as -19999 to -99999
        // map to -1 to -9. Codes like -5 or 1234 pass through unchanged.
        int[][] map = {{49, -8}, {50, -1}, {51, -9}, {52, -3}, {53, -5}, {54, -4}, {56, -2},
            {35, 35}, {42, 42}, {48, 48}, {55, 55}, {57, 57}, {-6, -6}, {-7, -7},
            {-99999, -9}, {-89999, -8}, {-79999, -7}, {-69999, -6}, {-49999, -4}, {-39999, -3},
            {-29999, -2}, {-19999, -1}, {-1, -1}, {-2, -2}, {-3, -3}, {-4, -4}, {-5, -5}, {1234, 1234}};
        for (int[] m : map)
            assertEquals("key " + m[0], m[1], mapKey(m[0]));
    }

    @Test
    public void splitStringSkipsEmptyFields() throws Exception
    {
        // Runs of separators and a trailing separator give no empty parts, and an empty string
        // gives null rather than an empty array.
        String[] parts = (String[]) Game.call(GameScreen.class, "splitString", "a\n\nb\n", "\n");
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(parts));
        assertNull(Game.call(GameScreen.class, "splitString", "", "\n"));
    }

    @Test
    public void theLoaderTurnsObjectsIntoSpritesAndTileFlags() throws Exception
    {
        Game.playLevel(1);
        assertEquals("floor", 1, flag(0, Game.FLOOR));
        assertEquals("gap", 0, flag(24, Game.FLOOR));
        assertEquals("thin floor", 4, flag(17, 7));
        assertEquals("deadly tiles", 3, flag(30, Game.FLOOR));
        assertEquals("wall", 2, flag(59, 9));
        assertEquals("the wall overwrites the floor row", 2, flag(59, Game.FLOOR));
        assertEquals(2, Game.num("keyCount"));
        assertEquals(10, screen.exitEntry[0]);
        // Entry 14 of an enemy is how many stomps it takes: one for kind 2 and two for kind 1.
        // Kind 3 also holds 1, although a later test shows it cannot be stomped.
        assertEquals("one stomp", 1, Game.sprite(2)[14]);
        assertEquals("two stomps", 2, Game.sprite(1)[14]);
        assertEquals(1, Game.sprite(3)[14]);
        assertEquals(Game.tile(2), screen.spawnX);
        assertEquals("the HUD arrow points right, to the nearest key", -73, screen.arrowSprite);
    }

    @Test
    public void aMovingPlatformCarriesThePlayerOverTheGap() throws Exception
    {
        Game.playLevel(1);
        final int[] p = platform(false);
        dropOnto(p);
        // Riding means standing 768 = 3 << 8, that is 3 px, above the platform's y while the
        // player is between tiles 25 and 27.
        Game.waitFor("a ride over the gap", () -> screen.playerSprite[1] > Game.tile(25) && screen.playerSprite[1] < Game.tile(27)
            && screen.playerSprite[2] == p[2] - 768);
        assertEquals(3, Game.num("lives"));
    }

    @Test
    public void aCrumblingPlatformSinksAwayOnceStoodOn() throws Exception
    {
        Game.playLevel(1);
        final int[] p = platform(true);
        final int y = p[2];
        dropOnto(p);
        Game.waitFor("the platform to go", () -> !screen.sprites.contains(p));
        // The test expects the platform to have sunk 20 px (20 << 8) by the time it leaves the
        // sprite list.
        assertEquals("it sank 10 x 2 px first", y + (20 << 8), p[2]);
        Game.waitFor("the fall through the gap", () -> Game.num("lives") == 2);
    }

    @Test
    public void anUpJumpOnASpringReachesTheThinFloorAboveIt() throws Exception
    {
        Game.playLevel(1);
        Game.standAt(18);
        Game.press(Game.UP);
        // The runner is placed at tile 18; an Up jump from there must land on the thin floor of
        // row 7, at (7 * 24 + 7) << 8.
        Game.waitFor("a landing on the thin floor", () -> screen.landed && screen.playerSprite[2] == (7 * 24 + 7) << 8);
    }

    @Test
    public void onlyTheLastKeyOpensTheExitWithAMessage() throws Exception
    {
        Game.playLevel(1);
        Game.placePlayer(11, Game.FLOOR);
        Game.waitFor("the first key", () -> Game.num("keyCount") == 1);
        assertEquals(0, screen.exitEntry[4]);
        Game.standAt(14);
        Game.waitFor("the HUD arrow to point up and right, to the other key", () -> screen.arrowSprite == 75);
        Game.placePlayer(19, 6);
        Game.waitFor("the last key", () -> Game.num("keyCount") == 0);
        assertEquals(1, screen.exitEntry[4]);
        // A flashTimer above 0 means the message box is showing after the last key opened the
        // exit.
        assertTrue("the box shows", Game.num("flashTimer") > 0);
        Game.placePlayer(58, Game.FLOOR);
        Game.waitFor("the HUD arrow to point left, to the exit", () -> screen.arrowSprite == -74);
    }

    @Test
    public void theTougherEnemyTakesTwoStomps() throws Exception
    {
        Game.playLevel(1);
        final int[] e = Game.sprite(1);
        dropOnto(e);
        Game.waitFor("the first stomp", () -> Game.num("sessionScore") == 25);
        // After the first stomp the enemy stays in the list with entry 4 at 4, and the score has
        // risen by 25. It is then dropped on again for a second 25.
        assertEquals(4, e[4]);
        Game.arrange(() -> Game.call(screen, "setAnim", e, 2));
        dropOnto(e);
        Game.waitFor("the second stomp", () -> Game.num("sessionScore") == 50);
        Game.waitFor("the enemy to go", () -> !screen.sprites.contains(e));
        assertEquals(3, Game.num("lives"));
    }

    @Test
    public void theUnstompableEnemyOnlyBouncesThePlayer() throws Exception
    {
        Game.playLevel(1);
        final int[] e = Game.sprite(3);
        dropOnto(e);
        Game.waitFor("the bounce", () -> Game.num("velocityY") < 0);
        // Entry 4 takes neither 4, the value a stomp sets, nor 6.
        assertTrue(e[4] != 4 && e[4] != 6);
        assertEquals(0, Game.num("sessionScore"));
        assertEquals(3, Game.num("lives"));
    }

    @Test
    public void anEnemyFacingThePlayerShootsAndTheShotCostsALife() throws Exception
    {
        Game.playLevel(1);
        Game.standAt(35);
        // Tile 35 puts the runner in line with a shooting enemy. Kind 11 is the shot, and a
        // negative entry 6 moves it toward the runner.
        Game.waitFor("a shot", () -> Game.sprite(11) != null);
        assertTrue("it flies toward the player", Game.sprite(11)[6] < 0);
        Game.waitFor("the hit", () -> Game.num("lives") == 2);
    }

    @Test
    public void aTouchCostsNothingWhileThePowerUpRunsThenALife() throws Exception
    {
        Game.playLevel(1);
        Game.placePlayer(15, Game.FLOOR);
        // The power-up at tile 15 sets the timer to 31. The first touch by the enemy at tile 44
        // only shortens the timer, and a later touch costs the life.
        Game.waitFor("the power-up", () -> screen.powerTimer == 31);
        Game.standAt(44);
        Game.waitFor("the hit to use the power-up", () -> screen.powerTimer < 31);
        assertEquals(3, Game.num("lives"));
        Game.waitFor("a touch after it to cost a life", () -> Game.num("lives") == 2);
    }

    @Test
    public void fallingOffTheMapCostsALifeAndRespawns() throws Exception
    {
        Game.playLevel(1);
        Game.placePlayer(9, Game.FLOOR);
        Game.waitFor("the checkpoint", () -> screen.spawnX == Game.tile(9));
        // Removing the moving platform leaves nothing to catch the player placed over tile 24.
        Game.arrange(() -> screen.sprites.removeElement(platform(false)));
        Game.placePlayer(24, Game.FLOOR);
        Game.waitFor("the lost life", () -> Game.num("lives") == 2);
        Game.settle();
        // The respawn uses the checkpoint's x, not the level's start at tile 2.
        assertEquals("back at the checkpoint", Game.tile(9), screen.playerSprite[1]);
    }

    @Test
    public void withNoLivesLeftTheGameIsOverAndAKeyReturnsToTheSplash() throws Exception
    {
        Game.playLevel(1);
        Game.put("lives", 1);
        Game.placePlayer(30, Game.FLOOR - 1);
        Game.waitFor("game over", () -> Game.flag("attractMode"));
        final int x = Game.num("cameraX");
        // After game over the camera moves by itself in attract mode while the screen stays 14,
        // and any key then goes to screen 1.
        Game.waitFor("the camera to roam", () -> Game.num("cameraX") != x);
        assertEquals(14, GameScreen.screenState);
        screen.keyPressed(Game.FIRE);
        Game.waitForScreen(1);
    }

    @Test
    public void aWallBlocksWalking() throws Exception
    {
        Game.playLevel(1);
        Game.standAt(57);
        screen.keyPressed(Game.RIGHT);
        Thread.sleep(1500);
        screen.keyReleased(Game.RIGHT);
        // Tile 59 is the wall: after 1.5 s of walking right, the runner's x is past tile 58's
        // centre but short of the wall's left edge at 59 * 24 px.
        assertTrue(screen.playerSprite[1] < (59 * 24) << 8);
        assertTrue(screen.playerSprite[1] > Game.tile(58));
    }

    @Test
    public void theCameraKeepsADeadZoneAndStarAndHashPanIt() throws Exception
    {
        Game.playLevel(1);
        Game.standAt(20);
        final int margin = Game.num("scrollMarginX"), view = Game.num("viewWidth");
        Game.waitFor("the runner inside the dead zone", () -> {
            int onScreen = screen.playerSprite[1] - Game.num("cameraX");
            // The dead zone keeps the runner's x on screen at least scrollMarginX px from either
            // edge of the view.
            return onScreen >= margin && onScreen <= view - margin;
        });
        final int camera = Game.num("cameraX");
        // Codes 42 and 35 are the * and # keys, and each press must move the camera. The vertical
        // pan is tried after a landing on the thin floor of row 7.
        Game.press(42);
        Game.waitFor("the pan sideways", () -> Game.num("cameraX") != camera);
        Game.placePlayer(17, 4);
        Game.waitFor("a landing on the thin floor", () -> screen.landed && screen.playerSprite[2] == (7 * 24 + 7) << 8);
        final int cameraY = Game.num("cameraY");
        Game.press(35);
        Game.waitFor("the pan up or down", () -> Game.num("cameraY") != cameraY);
    }

    @Test
    public void theRightSoftKeyPressedDuringTheFadeInOpensTheMenu() throws Exception
    {
        Game.toMenu();
        Game.choose(0);
        Game.waitForScreen(8);
        Game.choose(0);
        Game.waitForScreen(9);
        // Fire on the level list starts level 1. The right soft key is sent while fadeLevel is
        // still above 0, without waiting for the fade to finish.
        screen.keyPressed(Game.FIRE);
        Game.waitFor("the fade-in", () -> GameScreen.screenState == 14 && Game.num("fadeLevel") > 0);
        screen.keyPressed(Game.SOFT_RIGHT);
        Game.waitForScreen(15);
    }

    @Test
    public void theSecondGroupOpensAtLevelSixWithTheSecondTileSheet() throws Exception
    {
        // With level 5 reached, the Play list shows two groups, and the second group lists one
        // level.
        GameState.level = 5;
        Game.toMenu();
        Game.choose(0);
        Game.waitForScreen(8);
        assertEquals(2, GameScreen.itemCount);
        Game.choose(1);
        Game.waitForScreen(10);
        assertEquals(1, GameScreen.itemCount);
        Game.choose(0);
        Game.waitForScreen(14);
        assertEquals(5, screen.currentLevel);
        int[] pixel = new int[1];
        // One pixel at (24, 20) of the loaded sheet tells the two tile sheets apart, with the
        // alpha byte masked off.
        screen.tileSheet.getRGB(pixel, 0, 1, 24, 20, 1, 1);
        assertEquals("the second sheet's floor", 0x3050c0, pixel[0] & 0xffffff);
        int[] palette = (int[]) Game.get(screen, "tilePalette");
        int before = palette[5];
        Thread.sleep(1000);
        assertEquals("no animated tiles", before, palette[5]);
    }

    @Test
    public void levelOneAnimatesItsTiles() throws Exception
    {
        Game.playLevel(1);
        final int[] palette = (int[]) Game.get(screen, "tilePalette");
        // Entry 5 of tilePalette switches between 6 and 5 as the deadly tiles animate. The second
        // group's level must leave it unchanged for a second.
        Game.waitFor("the deadly tiles' second frame", () -> palette[5] == 6);
        Game.waitFor("their first frame", () -> palette[5] == 5);
    }

    @Test
    public void thePuzzleCursorWrapsAndAWrongSwapGoesOn() throws Exception
    {
        Game.openPuzzle();
        // The board has 16 cells, 4 to a row, and the cursor starts at 0. Up wraps to 12 on the
        // bottom row and Down wraps back to 0. Left from 0 wraps to 15, and Right from 15 wraps to
        // 0.
        int[][] moves = {{Game.UP, 12}, {Game.DOWN, 0}, {Game.LEFT, 15}, {Game.RIGHT, 0}, {Game.RIGHT, 1}};
        for (int[] m : moves)
        {
            Game.press(m[0]);
            assertEquals(m[1], GameScreen.menuSelection);
        }
        // Fire picks cell 1 and shows screen 18. A second Fire on cell 2 swaps the two cells, and
        // because the board is not solved, play returns to screen 17.
        Game.press(Game.FIRE);
        Game.waitForScreen(18);
        assertEquals("the cursor stays on the picked cell", 1, GameScreen.menuSelection);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitForScreen(17);
        int[] board = (int[]) Game.get(screen, "puzzleBoard");
        assertEquals(Arrays.asList(2, 0), Arrays.asList(board[3], board[4]));
    }

    @Test
    public void solvingTheTenthBoardEndsTheGameInVictory() throws Exception
    {
        GameState.level = 9;
        Game.playLevel(10);
        Game.placePlayer(9, Game.FLOOR);
        Game.waitFor("the exit to open", () -> screen.exitEntry[4] == 1);
        Game.placePlayer(16, Game.FLOOR);
        Game.waitForScreen(17);
        // The swaps of cell 4 with 15 and of 10 with 11 solve the tenth board. The cursor reaches
        // each cell by pressing Right, which wraps from 15 to 0.
        int[][] swaps = {{4, 15}, {10, 11}};
        for (int[] s : swaps)
        {
            for (int cell : s)
            {
                while (GameScreen.menuSelection != cell)
                    Game.press(Game.RIGHT);
                Game.press(Game.FIRE);
            }
        }
        Game.waitForScreen(19);
        // Entry 1 of screen 19's config is the text index of the left label.
        assertEquals("the left label reads Menu", 9, screen.screenConfig[19][1]);
        Game.press(Game.FIRE);
        Game.waitForScreen(1);
        assertTrue(Game.flag("victory"));
    }

    @Test
    public void theTouchBarsButtonsSendTheirKeys() throws Exception
    {
        Game.toMenu();
        // A 240 x 77 image set as the touch bar takes 77 px off the game's height.
        Game.arrange(() -> screen.touchbarImage = Image.createImage(240, 77));
        Game.waitFor("the bar to take its room", () -> screen.gameHeight == screen.getHeight() - 77);
        Game.settle();
        // Taps 10 px below gameHeight land on the bar. At x 10 the tap opens Play, screen 8, and
        // at x 200 it returns to the menu. A tap at x 120, 60 px down, moves the cursor down one
        // item.
        screen.pointerPressed(10, screen.gameHeight + 10);
        Game.waitForScreen(8);
        screen.pointerPressed(200, screen.gameHeight + 10);
        Game.waitForScreen(3);
        screen.pointerPressed(120, screen.gameHeight + 60);
        Thread.sleep(300);
        assertEquals("the lower middle button is Down", 1, GameScreen.menuSelection);
        screen.touchbarImage = null;
    }
}
