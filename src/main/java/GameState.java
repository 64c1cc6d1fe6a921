import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * The static fields are game settings, and some are stored by persistSettings. The instance fields
 * hold the current map, sprite frames, frame timing and the open resource.
 */
final class GameState
{
    // Game engine settings.
    // -----------------
    static boolean sfxEnabled = false; // Flag to turn sound on/off.
    static boolean musicEnabled = true; // Flag to turn music on/off.
    static boolean hintsEnabled = false; // Flag to turn hints on/off.

    static int score = 0; // Current score.
    static byte level = 0; // Level index.
    static byte language = 0;
    static boolean helpShown = false;


    byte[] tileMap;
    int mapWidth;
    int mapHeightTiles;
    int pixelWidth;
    int pixelHeight;

    int[][] spriteFrames; // Array of int[7]: { {image index, x, y, width, height, anchor x, anchor y}, ...}

    private long lastFrameTime;
    private long frameStartTime;

    long frameDelta;

    private DataInputStream resourceStream;


    /**
     * Reads map data from the given data input stream.
     *
     * @param dataStream
     */
    final void readMap(DataInputStream dataStream)
        throws Exception
    {
        mapWidth = dataStream.readUnsignedByte();
        mapHeightTiles = dataStream.readUnsignedByte();
        // Sizes are read as unsigned bytes, so a map is at most 255 by 255 tiles.
        pixelWidth = mapWidth * 24;
        pixelHeight = mapHeightTiles * 24;

        // Tiles are stored row by row: tile (col, row) is at row * mapWidth + col. readFully
        // throws if the data is short.
        tileMap = new byte[mapWidth * mapHeightTiles];

        dataStream.readFully(tileMap);
    }


    /**
     * Clears the currently active map.
     */
    final void clearMap()
    {
        // -1 marks that no map is loaded.
        mapWidth = -1;
        mapHeightTiles = -1;
        tileMap = null;
    }


    /**
     * Checks whether two sprites overlap.
     *
     * @param s1
     * @param x1
     * @param y1
     * @param s2
     * @param x2
     * @param y2
     * @return
     */
    final boolean checkOverlap(int s1, int x1, int y1, int s2, int x2, int y2)
    {
        if ((s1 == 0) || (s2 == 0))
            return false;

        int xformedIndex;

        boolean flipped1 = (s1 < 0);
        xformedIndex = (Math.abs(s1) - 1) * 2;
        if (s1 < 0)
            xformedIndex++;
        final int width1 = spriteFrames[xformedIndex][3];
        final int height1 = spriteFrames[xformedIndex][4];

        boolean flipped2 = (s2 < 0);
        int xformedIndex2 = (Math.abs(s2) - 1) * 2;
        if (s2 < 0)
            xformedIndex2++;
        final int width2 = spriteFrames[xformedIndex2][3];
        final int height2 = spriteFrames[xformedIndex2][4];

        int anchorX1 = spriteFrames[xformedIndex][5];
        int anchorX2 = spriteFrames[xformedIndex2][5];

        if (flipped1)
        {
            // Flipped frames mirror the anchor. Width 20 with anchor 5 becomes 15.
            anchorX1 = width1 - anchorX1;
        }
        if (flipped2)
        {
            anchorX2 = width2 - anchorX2;
        }

        // Produces a smaller bounding box.
        final int dX = (x2 - anchorX2 - x1) + anchorX1;
        final int dY = ((y2 - spriteFrames[xformedIndex2][6]) - y1) + spriteFrames[xformedIndex][6];

        // Sprite 1 is inset 2 pixels on each side and sprite 2 shifted by 2, and the overlap must
        // be positive. With both widths 20, dX 15 hits because 18 > 17, but dX 16 does not because
        // 18 > 18 is false.
        if (Math.min(width1 - 2, width2 + dX + 2) > Math.max(2, dX + 2) && Math.min(height1 - 2, height2 + dY + 2) > Math.max(2, dY + 2))
        {
            return true;
        }
        return false;
    }


    /**
     * Checks whether either end point (x1, y1) or (x2, y2) lies within sprite <b>s</b>.
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param s
     * @param sx
     * @param sy
     * @return
     */
    final boolean hitTestSprite(int x1, int y1, int x2, int y2, int s, int sx, int sy)
    {
        if (s == 0)
            return false;

        int xformedIndex;

        xformedIndex = (Math.abs(s) - 1) * 2;
        if (s < 0)
            xformedIndex++;

        final int[] frame = spriteFrames[xformedIndex];

        int offsetX = frame[5];
        int offsetY = frame[6];
        if (s < 0)
        {
            offsetX = frame[3] - offsetX;
        }

        // Edges count as inside, and either point alone is enough.
        if (((x1 >= sx - offsetX) && (x1 <= (sx - offsetX) + frame[3]) && (y1 >= sy - offsetY) && (y1 <= (sy - offsetY) + frame[4]))
            || ((x2 >= sx - offsetX) && (x2 <= (sx - offsetX) + frame[3]) && (y2 >= sy - offsetY) && (y2 <= (sy - offsetY) + frame[4])))
        {
            return true;
        }

        return false;
    }


    /**
     * Gets the current time in milliseconds.
     *
     * @return
     */
    static long now()
    {
        return System.currentTimeMillis();
    }


    /**
     * Keeps frames at least 100 ms apart.
     *
     * @param t - Pass in 0 to start time measurement. After the actions that need to be
     *   accounted in the delay calculation have been performed, pass in any other value
     *   to record the frame time and sleep for the rest of the frame.
     */
    final void throttleFrame(long t)
    {
        final long now = now();
        long remainder;

        // A 0 marks the frame start; any other value ends the frame.
        if (t == 0)
        {
            frameStartTime = now;
            return;
        }

        // frameDelta is the time since the previous frame end, never less than 100.
        frameDelta = now - lastFrameTime;
        if (frameDelta < 100)
        {
            frameDelta = 100;
        }
        lastFrameTime = now;

        // Sleeps for the rest of 100 ms from the frame start. Work taking 30 ms sleeps 70.
        if ((remainder = 100 - (now - frameStartTime)) > 0)
        {
            try
            {
                Thread.yield();
                if (remainder > 0)
                {
                    Thread.sleep(remainder);
                }
                else
                {
                    Thread.sleep(5);
                }
            }
            catch (Exception e) {}
        }
    }


    /**
     * Saves / loads the persistent settings to persistent storage.
     *
     * @param write
     */
    static final void persistSettings(boolean write)
    {
        RecordStore db = null;
        byte[] settings;

        if (write)
        {
            try
            {
                // Score is kept in 24 bits, high byte first, and higher bits are dropped. Score
                // 70000 is stored as 0x01 0x11 0x70. The language is not stored.
                settings = new byte[8];
                settings[0] = (byte) (musicEnabled ? 1 : 0);
                settings[1] = (byte) (sfxEnabled ? 1 : 0);
                settings[2] = (byte) (hintsEnabled ? 1 : 0);
                settings[3] = (byte) ((score >> 16) & 0xff);
                settings[4] = (byte) ((score >> 8) & 0xff);
                settings[5] = (byte) (score & 0xff);
                settings[6] = (byte) (helpShown ? 1 : 0);
                settings[7] = level;
                db = RecordStore.openRecordStore("ArtRescue", true);

                // Settings are stored as record ID #1.
                db.setRecord(1, settings, 0, settings.length);
                db.closeRecordStore();
            }
            catch (Exception e) {}
        }
        else
        {
            try
            {
                db = RecordStore.openRecordStore("ArtRescue", true);
            }
            catch (Exception e)
            {
            }

            try
            {
                settings = db.getRecord(1);
            }
            catch (Exception e)
            {
                // Defaults for the first run: music, sound effects and hints are on, and help
                // comes from getDefaultFlag.
                settings = new byte[8];
                settings[0] = 1; // Music settings.
                settings[1] = 1; // Sound effects settings.
                settings[2] = 1; // Hints settings.
                settings[3] = 0; // Score.
                settings[4] = 0;
                settings[5] = 0;
                settings[6] = (byte) (MapCanvas.getDefaultFlag() ? 1 : 0); // Help Settings
                settings[7] = 0; // Level

                try
                {
                    db.addRecord(settings, 0, settings.length);
                }
                catch (Exception e2) {}
            }

            try
            {
                db.closeRecordStore();
            }
            catch (Exception e) {}

            try
            {
                // Only the value 1 reads as true.
                musicEnabled = settings[0] == 1;
                sfxEnabled = settings[1] == 1;
                hintsEnabled = settings[2] == 1;
                score = (settings[3] & 0xff) << 16 | ((settings[4] & 0xff) << 8) | (settings[5] & 0xff);
                helpShown = settings[6] == 1;
                level = settings[7];
            }
            catch (Exception e) {}
        }
    }


    /**
     * Opens a resource for reading a sequence of bytes from it.
     * @param resName
     */
    final void openResource(String resName)
    {
        try
        {
            // Only one resource is read at a time; the previous one is closed first.
            if (resourceStream != null)
            {
                resourceStream.close();
            }
            if (resName != null)
                resourceStream = new DataInputStream(getClass().getResourceAsStream(resName));
        }
        catch (Exception e) {}
    }


    /**
     * Closes the resource currently being read.
     */
    final void closeResource()
    {
        try
        {
            if (resourceStream != null)
            {
                resourceStream.close();
                resourceStream = null;
            }
        }
        catch (Exception e) {}
    }


    /**
     * Read a byte array from the resource that is currently being read.
     *
     * @return
     */
    final byte[] readByteArray()
    {
        try
        {
            // The format is a 4-byte length followed by that many bytes. Returns null on any
            // failure.
            byte[] b = new byte[resourceStream.readInt()];
            resourceStream.readFully(b);
            return b;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Read an int array from the resource that is currently being read.
     *
     * @return
     */
    final int[] readIntArray()
    {
        try
        {
            // The format is a 2-byte unsigned count followed by that many 4-byte ints.
            final int[] ia = new int[resourceStream.readUnsignedShort()];
            for (int i = 0; i < ia.length; i++)
            {
                ia[i] = resourceStream.readInt();
            }
            return ia;
        }
        catch (Exception e) {}
        return null;
    }


    /**
     * Gets a reference to a resource that is currently being read.
     *
     * @return
     */
    final DataInputStream getResourceStream()
    {
        return resourceStream;
    }

}
