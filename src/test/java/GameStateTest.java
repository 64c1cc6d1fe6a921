/*
 * Tests GameState's collision checks on a hand-made two-frame sprite table. It also tests the map
 * and array readers, on raw bytes and on the packaged main.tmr. The settings round trip through
 * the record store needs the emulator that Game.start brings up.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import org.junit.Test;

public class GameStateTest
{
    /** Sprite 1 is 20 x 20 with anchor (10, 10); its mirrored frame has anchor x 5. */
    static GameState twoFrames()
    {
        GameState g = new GameState();
        g.spriteFrames = new int[][] {{0, 0, 0, 20, 20, 10, 10}, {2, 0, 0, 20, 20, 5, 10}};
        return g;
    }

    @Test
    public void checkOverlapInsetsTheFirstBoxAndShiftsTheSecond()
    {
        GameState g = twoFrames();
        // The pairs pin the edges. The second box still overlaps 15 px to the right or below and
        // 19 px to the left, but not at 16 or 20, so the two boxes are placed differently around
        // their anchors.
        assertTrue(g.checkOverlap(1, 0, 0, 1, 15, 0));
        assertFalse(g.checkOverlap(1, 0, 0, 1, 16, 0));
        assertTrue(g.checkOverlap(1, 0, 0, 1, -19, 0));
        assertFalse(g.checkOverlap(1, 0, 0, 1, -20, 0));
        assertTrue(g.checkOverlap(1, 0, 0, 1, 0, 15));
        assertFalse(g.checkOverlap(1, 0, 0, 1, 0, 16));
        assertFalse("no sprite never overlaps", g.checkOverlap(0, 0, 0, 1, 0, 0));
    }

    @Test
    public void checkOverlapMirrorsTheAnchorOfAMirroredFrame()
    {
        GameState g = twoFrames();
        // Mirrored, anchor x 5 becomes 15: sprite -1 at 20 covers what sprite 1 covers at 15.
        assertTrue(g.checkOverlap(1, 0, 0, -1, 20, 0));
        assertFalse(g.checkOverlap(1, 0, 0, -1, 21, 0));
        assertTrue(g.checkOverlap(-1, 5, 0, 1, 15, 0));
        assertFalse(g.checkOverlap(-1, 4, 0, 1, 15, 0));
    }

    @Test
    public void hitTestSpriteCountsEdgesAndEitherPoint()
    {
        GameState g = twoFrames();
        // Sprite 1 at (100, 100) covers 90 to 110 on both axes, edges included. A hit needs only
        // one of the two points inside.
        assertTrue(g.hitTestSprite(90, 90, 0, 0, 1, 100, 100));
        assertTrue(g.hitTestSprite(0, 0, 110, 110, 1, 100, 100));
        assertFalse(g.hitTestSprite(89, 100, 111, 100, 1, 100, 100));
        assertFalse(g.hitTestSprite(100, 89, 100, 111, 1, 100, 100));
        // Sprite -1 uses the mirrored frame, where anchor x 5 becomes 20 - 5 = 15, so its box
        // starts at 85.
        assertTrue("mirrored, the box starts at 100 - 15", g.hitTestSprite(85, 100, 85, 100, -1, 100, 100));
        assertFalse(g.hitTestSprite(100, 100, 100, 100, 0, 100, 100));
    }

    @Test
    public void readMapReadsRowsAndFailsOnShortData() throws Exception
    {
        GameState g = new GameState();
        // The bytes are width 3, height 2, then 3 * 2 tiles row by row. The pixel sizes are 72 and
        // 48, and row 1, column 2 is the last tile, 6.
        g.readMap(new DataInputStream(new ByteArrayInputStream(new byte[] {3, 2, 1, 2, 3, 4, 5, 6})));
        assertEquals(3, g.mapWidth);
        assertEquals(2, g.mapHeightTiles);
        assertEquals(72, g.pixelWidth);
        assertEquals(48, g.pixelHeight);
        assertEquals(6, g.tileMap[1 * 3 + 2]);
        try
        {
            // Only two of the six tile bytes follow, so the read must end in EOFException.
            g.readMap(new DataInputStream(new ByteArrayInputStream(new byte[] {3, 2, 1, 2})));
            fail("a short map must throw");
        }
        catch (EOFException e) {}
    }

    @Test
    public void persistSettingsRoundTripKeepsTheLow24BitsOfTheScore() throws Exception
    {
        Game.start();
        GameState.musicEnabled = false;
        // 0x1234567 needs 25 bits; only the low 24, 0x234567, come back, which matches three score
        // bytes in the record.
        GameState.score = 0x1234567;
        GameState.level = 7;
        // true writes the statics to the store and false reads them back over the values set in
        // between.
        GameState.persistSettings(true);
        GameState.musicEnabled = true;
        GameState.score = 0;
        GameState.level = 0;
        GameState.persistSettings(false);
        assertFalse(GameState.musicEnabled);
        assertEquals(0x234567, GameState.score);
        assertEquals(7, GameState.level);
    }

    @Test
    public void arraysAreReadFromTheOpenResourceAndNullWithoutOne() throws Exception
    {
        GameState g = new GameState();
        assertNull(g.readIntArray());
        assertNull(g.readByteArray());
        g.openResource("/main.tmr");
        int[] header = g.readIntArray();
        assertEquals(13, header.length);
        assertEquals(5, header[10]);
        DataInputStream d = g.getResourceStream();
        // This skips what lies between the header and the image: one unsigned short, then a count
        // of entries, each made of two ints and a count-prefixed list of ints.
        d.readUnsignedShort();
        for (int n = d.readInt(); n > 0; n--)
        {
            d.readInt();
            d.readInt();
            for (int tiles = d.readInt(); tiles > 0; tiles--)
                d.readInt();
        }
        byte[] png = g.readByteArray();
        // 0x89 and 'P' open the PNG signature, which shows that the reader is at the image's
        // bytes.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        g.closeResource();
        assertNull(g.getResourceStream());
    }
}
