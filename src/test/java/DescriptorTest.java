/*
 * Starts the game from a copy of the built JAD with default-lang switched from 0 to 1, checks that
 * the game opens in the second language, then answers yes to the exit question and checks the
 * stored score. Name-ascending order runs job14 before the exit test, which ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 14, with the built JAD changed to ask for the second language; then leaving the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DescriptorTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        // ISO-8859-1 maps each byte to one char and back, so the copy keeps every other byte of
        // the built file as it was.
        String built = new String(Files.readAllBytes(new File(System.getProperty("jad")).toPath()), "ISO-8859-1");
        assertTrue(built.contains("default-lang: 0"));
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), built.replace("default-lang: 0", "default-lang: 1").getBytes("ISO-8859-1"));
        // Game.start only starts the emulator on its first call in a JVM, so this JAD takes effect
        // only if no other test started the game first.
        Game.start("--propertiesjad", jad.getPath());
    }

    @Test
    public void job14_theDescriptorPicksTheStartingLanguage() throws Exception
    {
        Game.waitForScreen(3);
        assertEquals(1, GameState.language);
        assertEquals("Spielen", Game.text(1));
    }

    @Test
    public void yesOnTheExitQuestionEndsTheMidletAndSavesTheSettings() throws Exception
    {
        Game.toMenu();
        GameState.score = 70000;
        Game.press(Game.SOFT_RIGHT);
        Game.waitForScreen(7);
        Game.choose(0);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
        RecordStore db = RecordStore.openRecordStore("ArtRescue", false);
        byte[] b = db.getRecord(1);
        // Bytes 3 to 5 hold the score as three big-endian bytes: 0x011170 is 65536 + 4464 = 70000.
        assertEquals(0x01, b[3]);
        assertEquals(0x11, b[4]);
        assertEquals(0x70, b[5]);
    }
}
