/*
 * Plays each job through the one running MIDlet in name order. job01 sees the game as it starts,
 * and each later job starts from where the previous one left off, mostly by going back to the main
 * menu or opening level 1. Settings checks read record 1 of the ArtRescue store, where byte 0
 * holds the sound setting and byte 7 the unlocked level.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test for each job of the game, played through the running MIDlet (jobs 14 and the exit: DescriptorTest). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception
    {
        screen = Game.start();
    }

    static Player music()
    {
        return (Player) Game.get(screen, "player");
    }

    static byte[] storedSettings() throws Exception
    {
        RecordStore db = RecordStore.openRecordStore("ArtRescue", true);
        byte[] b = db.getRecord(1);
        db.closeRecordStore();
        return b;
    }

    @Test
    public void job01_startShowsBothSplashesWithMenuMusicThenTheMenu() throws Exception
    {
        // By name order this runs first, so the game is still on the splash, screen 1.
        assertEquals(1, GameScreen.screenState);
        Game.waitFor("the loading splash to be painted", () -> !screen.showSplash);
        assertEquals(Player.STARTED, music().getState());
        assertEquals(0, screen.currentTrack);
        Game.waitForScreen(3);
    }

    @Test
    public void job02_mainMenuWrapsOpensAndAsksBeforeLeaving() throws Exception
    {
        Game.toMenu();
        assertEquals(4, GameScreen.itemCount);
        Game.press(Game.UP);
        // Up from the first of four items wraps to the last, 3. Two Downs from 3 go to 0 and then
        // to 1.
        assertEquals(3, GameScreen.menuSelection);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // The left soft key opens the selected item, Options, on screen 4. The right soft key
        // comes back with the cursor still on 1.
        Game.press(Game.SOFT_LEFT);
        Game.waitForScreen(4);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForScreen(3);
        assertEquals(1, GameScreen.menuSelection);
        // On the main menu the right soft key asks before leaving (screen 7), and its second item
        // keeps the MIDlet running.
        Game.press(Game.SOFT_RIGHT);
        Game.waitForScreen(7);
        Game.choose(1);
        Game.waitForScreen(3);
    }

    @Test
    public void job03_playListsTheUnlockedLevelsAndLoadsTheChosenOne() throws Exception
    {
        Game.toMenu();
        Game.choose(0);
        Game.waitForScreen(8);
        assertEquals("only levels 1-5 before level 6 is reached", 1, GameScreen.itemCount);
        Game.choose(0);
        Game.waitForScreen(9);
        assertEquals(1, GameScreen.itemCount);
        Game.choose(0);
        Game.waitForScreen(14);
        // currentLevel counts from 0, so level 1 is 0, and its map is 60 tiles wide.
        assertEquals(0, screen.currentLevel);
        assertEquals(60, screen.gameData.mapWidth);
    }

    @Test
    public void job04_theRunnerWalksStopsTurnsAndJumps() throws Exception
    {
        Game.playLevel(1);
        Game.waitFor("the landing", () -> screen.landed);
        final int x0 = screen.playerSprite[1], y0 = screen.playerSprite[2];
        // The runner walks right until it has gone 30 px, then stops on friction alone. A positive
        // entry 3 faces right, and a negative one is a mirrored frame facing left.
        Game.hold(Game.RIGHT, () -> screen.playerSprite[1] > x0 + (30 << 8));
        assertTrue("faces right", screen.playerSprite[3] > 0);
        Game.waitFor("friction to stop the runner", () -> Game.num("velocityX") == 0);
        final int x1 = screen.playerSprite[1];
        Game.hold(Game.LEFT, () -> screen.playerSprite[1] < x1 - (10 << 8));
        assertTrue("a mirrored frame faces left", screen.playerSprite[3] < 0);
        Game.press(Game.UP);
        Game.waitFor("the jump to rise", () -> screen.playerSprite[2] < y0 - (30 << 8));
        Game.waitFor("the landing", () -> screen.playerSprite[2] == y0 && screen.landed);
    }

    @Test
    public void job05_walkingRightTakesTheObjectsOnTheWay() throws Exception
    {
        Game.playLevel(1);
        Game.hold(Game.RIGHT, () -> screen.playerSprite[1] >= Game.tile(15));
        Game.waitFor("the power-up", () -> screen.powerTimer == 31);
        // 205 is four collectibles at 15, the checkpoint 15, the key 10, the life 100 and the
        // power-up 20, all met before tile 15. The life raises lives from 3 to 4.
        assertEquals("four collectibles, checkpoint, key, life and power-up", 4 * 15 + 15 + 10 + 100 + 20, Game.num("sessionScore"));
        assertEquals(1, Game.num("keyCount"));
        assertEquals(4, Game.num("lives"));
        assertEquals("the checkpoint moved the respawn point", Game.tile(9), screen.spawnX);
    }

    @Test
    public void job06_aStompedEnemyGoesAwayAndScores() throws Exception
    {
        Game.playLevel(1);
        final int[] enemy = Game.sprite(2);
        // Dropped from 40 px above the kind 2 enemy, which one stomp removes for 20 points.
        Game.placePlayerAt(enemy[1], enemy[2] - (40 << 8));
        Game.waitFor("the stomp", () -> Game.num("sessionScore") == 20);
        assertEquals(4, enemy[4]);
        assertEquals(3, Game.num("lives"));
        Game.waitFor("the enemy to go", () -> !screen.sprites.contains(enemy));
    }

    @Test
    public void job07_deadlyTilesCostALifeAndThirtyPoints() throws Exception
    {
        Game.playLevel(1);
        Game.put("sessionScore", 100);
        // One row above tile 30 the runner drops onto the deadly tiles. Score 100 becomes 70, and
        // the runner returns to spawnX on the same level screen.
        Game.placePlayer(30, Game.FLOOR - 1);
        Game.waitFor("the lost life", () -> Game.num("lives") == 2);
        Game.settle();
        assertEquals(70, Game.num("sessionScore"));
        assertEquals(screen.spawnX, screen.playerSprite[1]);
        assertEquals(14, GameScreen.screenState);
    }

    @Test
    public void job08_theOpenExitLeadsToThePuzzleAndItsSolutionToTheNextLevel() throws Exception
    {
        Game.openPuzzle();
        // The cursor starts on cell 0. Fire, Right, Fire swaps cells 0 and 1, which solves the
        // first puzzle and shows screen 19 with the bonus.
        Game.press(Game.FIRE);
        Game.waitForScreen(18);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitForScreen(19);
        assertTrue("the bonus is at least 50", Game.num("sessionScore") >= 50);
        Game.press(Game.FIRE);
        Game.waitForScreen(14);
        assertEquals(1, screen.currentLevel);
        assertEquals("level 2 is unlocked and saved", 1, storedSettings()[7]);
    }

    @Test
    public void job09_theInGameMenuContinuesHelpsAndLeaves() throws Exception
    {
        Game.playLevel(1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForScreen(15);
        // The in-game menu is screen 15. Item 0 continues play, and item 2 opens help (screen 5),
        // which the right soft key or Fire closes. Item 3 quits to the splash, screen 1.
        Game.choose(0);
        Game.waitForScreen(14);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForScreen(15);
        Game.choose(2);
        Game.waitForScreen(5);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForScreen(15);
        Game.choose(2);
        Game.waitForScreen(5);
        Game.press(Game.FIRE);
        Game.waitForScreen(15);
        Game.choose(3);
        Game.waitForScreen(1);
    }

    @Test
    public void job10_optionsSwitchSoundAndLanguageAndShowAbout() throws Exception
    {
        Game.toMenu();
        Game.choose(1);
        Game.waitForScreen(4);
        // Item 0 toggles sound. The label's text index goes from 11 to 12, and the setting is
        // saved at once, with byte 0 becoming 0. A second choice turns sound back on.
        Game.choose(0);
        assertFalse(GameState.musicEnabled);
        assertEquals("the label reads Sound: off", 12, screen.screenConfig[4][3]);
        assertEquals(0, storedSettings()[0]);
        Game.choose(0);
        assertEquals(11, screen.screenConfig[4][3]);
        // Item 1 opens the language list, screen 13. Its item 1 switches the texts to German, and
        // its item 0 switches them back.
        Game.choose(1);
        Game.waitForScreen(13);
        Game.choose(1);
        Game.waitForScreen(4);
        assertEquals("Optionen", Game.text(2));
        Game.choose(1);
        Game.waitForScreen(13);
        Game.choose(0);
        Game.waitForScreen(4);
        assertEquals("Options", Game.text(2));
        Game.choose(2);
        Game.waitForScreen(6);
        assertTrue(GameScreen.listCount > 1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForScreen(4);
        assertEquals("back on About", 2, GameScreen.menuSelection);
    }

    @Test
    public void job11_helpScrollsByPressAndByHeldKey() throws Exception
    {
        Game.toMenu();
        Game.choose(2);
        Game.waitForScreen(5);
        // On help the cursor is the scroll position, and it stops at 0 and at itemCount - 1
        // instead of wrapping.
        assertTrue("more lines than rows", GameScreen.listCount > GameScreen.visibleRows);
        Game.press(Game.UP);
        assertEquals("stops at the top", 0, GameScreen.menuSelection);
        Game.press(Game.DOWN);
        assertEquals(1, GameScreen.menuSelection);
        Game.hold(Game.DOWN, () -> GameScreen.menuSelection == GameScreen.itemCount - 1);
        Game.press(Game.DOWN);
        assertEquals("stops at the bottom", GameScreen.itemCount - 1, GameScreen.menuSelection);
    }

    @Test
    public void job12_highScoreShowsTheBestScore() throws Exception
    {
        Game.toMenu();
        GameState.score = 4321;
        Game.choose(3);
        Game.waitForScreen(11);
        assertEquals("Best score: 4321", Game.text(33));
    }

    @Test
    public void job13_settingsSurviveANewRun() throws Exception
    {
        Game.toMenu();
        Game.choose(1);
        Game.waitForScreen(4);
        // Turning sound off through Options saves it. Setting the static back to true and loading
        // must restore false, and the last choice turns sound on again for the jobs that follow.
        Game.choose(0);
        GameState.musicEnabled = true;
        GameState.persistSettings(false);
        assertFalse("sound off was read back", GameState.musicEnabled);
        Game.choose(0);
    }

    @Test
    public void job15_pausingShowsThePausedScreenAndAKeyResumes() throws Exception
    {
        Game.toMenu();
        // hideNotify and pauseApp each pause the game; the music stops, any key resumes play, and
        // the menu music starts again.
        screen.hideNotify();
        assertTrue(screen.paused);
        Game.waitFor("the music to stop", () -> music() == null);
        screen.keyPressed(Game.FIRE);
        assertFalse(screen.paused);
        Game.waitFor("the menu music", () -> music() != null && music().getState() == Player.STARTED);
        ((MainMIDlet) Game.midlet).pauseApp();
        assertTrue(screen.paused);
        screen.keyPressed(Game.FIRE);
        assertFalse(screen.paused);
    }

    @Test
    public void job16_tapsOnTheBottomEighthAreSoftKeys() throws Exception
    {
        Game.toMenu();
        Game.settle();
        // Only taps in the bottom eighth act: y 150 lies above it and y 215 inside it. A tap at x
        // 170 works as the right soft key and one at x 5 as the left.
        screen.pointerPressed(170, 150);
        Thread.sleep(300);
        assertEquals("a tap above the bar does nothing", 3, GameScreen.screenState);
        screen.pointerPressed(170, 215);
        Game.waitForScreen(7);
        screen.pointerPressed(170, 215);
        Game.waitForScreen(3);
        screen.pointerPressed(5, 215);
        Game.waitForScreen(8);
    }

    @Test
    public void job17_effectsPlayOnceMenuMusicLoopsAndSoundOffSilences() throws Exception
    {
        Game.playLevel(1);
        Game.hold(Game.RIGHT, () -> Game.num("sessionScore") > 0);
        Game.waitFor("the pickup sound", () -> music() != null && screen.currentTrack == 2);
        // The Player's iLoopCount is 1 for the pickup sound, track 2, which plays once, and -1 for
        // the menu music, track 0, which loops.
        assertEquals(1, Game.get(music(), "iLoopCount"));
        Game.toMenu();
        assertEquals(0, screen.currentTrack);
        assertEquals(-1, Game.get(music(), "iLoopCount"));
        Game.choose(1);
        Game.waitForScreen(4);
        Game.choose(0);
        // With sound off there is no player, and turning sound on starts the music again.
        assertNull(music());
        Game.choose(0);
        assertEquals(Player.STARTED, music().getState());
    }
}
