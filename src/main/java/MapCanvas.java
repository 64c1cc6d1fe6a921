import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The basic functionality in this class includes drawing a scrolling tile map
 * and sprites, and playing music.
 */
abstract class MapCanvas extends FullCanvas
{
    /**
     * All map drawing assumes square tiles of 24 pixels. The touchbar image is optional; without
     * it the whole screen height is game area.
     */
    public Image touchbarImage = null;
    int screenWidthLogical;
    int gameHeight;
    public int currentLevel;

    GameState gameData = new GameState();

    DirectGraphics directGraphics;
    Graphics graphics;

    public Font defaultFont;
    public int lineHeight;

    Vector musicTracks;
    int currentTrack = 0;

    private Player player;

    boolean animated = false;
    private int[] tilePalette;
    int[][] animations;

    private int screenWidth;
    private int screenHeight;

    Image[] spriteImages;
    byte[] tileImageData;
    byte[] extraData;
    Image tileSheet;
    int tilesPerRow;

    String message = null;

    public short[] lineRanges;
    public int lineCount;
    public Font textFont;

    boolean showSplash = false;
    Image splashImage = null;

    /**
     * Creates and initializes lists required by this class.
     */
    MapCanvas()
    {
        lineCount = 0;

        musicTracks = new Vector();
        animated = false;
        player = null;
        // Holds 50 lines as start and end pairs: entry 2n is the first char of line n, entry 2n+1
        // is one past its last char.
        lineRanges = new short[100];
        textFont = null;
        splashImage = null;

        defaultFont  = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
        lineHeight = defaultFont.getHeight();

        try
        {
            touchbarImage = Image.createImage("/touchbar.png");
        }
        catch (Throwable e) {}
    }


    protected void sizeChanged(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
        screenWidthLogical = w;

        // Game area height excludes the touchbar, which is drawn below it.
        gameHeight = heightAboveTouchbar(h);
    }


    static boolean getDefaultFlag()
    {
        return false;
    }


    /**
     * Tells the caller the height of the game area, excluding space occupied by the touchbar.
     */
    public final int getMapHeight()
    {
        return heightAboveTouchbar(getHeight());
    }


    public final int heightAboveTouchbar(int h)
    {
        if (touchbarImage != null)
        {
            return h - touchbarImage.getHeight();
        }


        return h;
    }


    /**
     * Draws the active map and the touchbar (if any).
     *
     * @param g
     */
    public final void paint(Graphics g)
    {
        try
        {
            screenWidth = getWidth();
            screenHeight = getHeight();

            screenWidthLogical = getWidth();
            gameHeight = getMapHeight();

            // Resets any translation left on the Graphics so all drawing uses screen coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            // Clipping to the game area keeps the scene from drawing over the touchbar.
            g.setClip(0, 0, screenWidthLogical, gameHeight);

            graphics = g;

            directGraphics = DirectUtils.getDirectGraphics(g);


            if (showSplash)
            {
                if (splashImage == null)
                {
                    splashImage = Image.createImage("/start.png");
                }

                g.setColor(0xffffff);

                g.fillRect(0, 0, screenWidthLogical, gameHeight);

                if (splashImage != null)
                {
                    g.drawImage(splashImage, (screenWidthLogical - splashImage.getWidth()) >> 1, (gameHeight - splashImage.getHeight()) >> 1, 0);
                }

                // The splash is shown for one paint only; dropping the image frees its memory, and
                // the next paint draws the scene.
                splashImage = null;
                showSplash = false;
            }
            else
            {
                drawScene(graphics);
            }


            if (touchbarImage != null)
            {
                // The clip is widened to the full screen because the touchbar lies below
                // gameHeight.
                g.setClip(0, 0, screenWidthLogical, screenHeight);

                g.drawImage(touchbarImage, 0, gameHeight, 0);
            }

            // The message is drawn last, over scene and touchbar, centred on the whole screen.
            if (message != null)
            {
                int drawMode = Graphics.HCENTER | Graphics.BASELINE;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.drawString(message, screenWidth >> 1, screenHeight >> 1, drawMode);
            }
        }
        catch (Exception e) {}
    }


    /**
     * Returns a 1-based track number to pass to playMusic, where 0 means silence. The first track
     * added returns 1 and plays element 0.
     */
    final int addMusicTrack()
    {
        musicTracks.addElement(gameData.readByteArray());
        return musicTracks.size();
    }


    /**
     * Stops playback on currently active track and starts playback on the given track.
     * @param track
     */
    final void playMusic(int track, boolean loop)
    {
        try
        {
            // The old player is fully released before a new one is created, so at most one player
            // exists.
            if (player != null)
            {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }

            if (GameState.musicEnabled)
            {
                // A track of 0 or less only stops the music.
                if (track > 0)
                {
                    currentTrack = track - 1;
                    player = Manager.createPlayer(new ByteArrayInputStream((byte[])musicTracks.elementAt(currentTrack)), "audio/midi");
                    player.realize();
                    player.prefetch();
                    if (loop)
                    {
                        // A loop count of -1 repeats forever.
                        player.setLoopCount(-1);
                    }
                    else
                    {
                        player.setLoopCount(1);
                    }
                    setVolume(100);
                    player.start();
                }
            }
        }
        catch (Exception e) {}
    }


    /**
     * Sets the volume of currently loaded track.
     *
     * @param l - (0 - 100)
     */
    public final void setVolume(int l)
    {
        VolumeControl vc = null;

        try
        {
            vc = (VolumeControl) player.getControl("VolumeControl");
        }
        catch (Exception e) {}

        if (vc == null)
        {
            try
            {
                // If the control is not found by name, the player's control list is searched
                // instead.
                Control[] controls = player.getControls();
                for (int i = controls.length - 1; i >= 0; --i)
                {
                    if (controls[i] instanceof VolumeControl)
                    {
                        vc = (VolumeControl) controls[i];
                        break;
                    }
                }
            }
            catch (Exception e) {}
        }

        if (vc != null)
        {
            vc.setLevel(l);
        }
    }


    /**
     * Draws a string in two colors. A shadow of the string is drawn in black.
     *
     * @param text
     * @param x
     * @param y
     * @param color
     * @param anchor
     * @param g
     */
    public static void drawShadowText(String text, int x, int y, int color, int anchor, Graphics g)
    {
        // The shadow is drawn first, one pixel left and one down, so the coloured text lies on
        // top.
        g.setColor(0);
        g.drawString(text, x - 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }


    /**
     * Draws text enclosed by a rectangle.
     * @param text
     * @param y
     * @param c1 - Text color.
     * @param c2 - Outer color of rectangle.
     * @param c3 - Inner color of rectangle.
     * @param g
     */
    public final void drawTextBox(String text, int x, int y, int c1, int c2, int c3, Graphics g)
    {
        // The box spans the full width; the fill starts 3 pixels above y and the border 2 above. A
        // negative colour skips that part.
        int bH = lineHeight + 5;
        g.setFont(defaultFont);
        if (c3 >= 0)
        {
            g.setColor(c3);
            g.fillRect(0, y - 3, screenWidthLogical, bH);
        }
        if (c2 >= 0)
        {
            g.setColor(c2);
            g.drawRect(1, y - 2, screenWidthLogical - 3, bH - 3);
        }

        final int drawMode = Graphics.TOP | Graphics.HCENTER;

        drawShadowText(text, x, y, c1, drawMode, g);
    }


    /**
     * Utility function for drawing wordwrapped text. The text is wrapped such that it fits
     * within the given <b>visibleWidth</b> pixels when drawn with <b>font</b>.
     * @param text - Text to be wrapped.
     * @param visibleWidth - Width of the region where the text is to be drawn, in pixels.
     * @param font - Font object that is used to wrap and draw the text.
     * @return - The number of lines in the wrapped text.
     */
    public final int wrapText(String text, int visibleWidth, Font font)
    {
        StringBuffer subString = new StringBuffer();
        int length = text.length();
        char c;
        boolean lineEnded = false;

        {
            // Unused entries stay -1.
            for (int i = 0; i < 100; i++)
            {
                lineRanges[i] = -1;
            }
        }

        lineCount = 0;
        lineRanges[(lineCount * 2) + 0] = 0;
        
        textFont = font;

        int i;


        for (i = 0; i < length; i++)
        {
            switch (c = text.charAt(i))
            {
                // We use the '|' character as an escape sequence for explicitly breaking the string.
                case '|':
                // Both '|' and newline force a break; the break char is not added to the line.
                case '\n':
                    lineEnded = true;
                    break;

                default:
                    subString.append(c);
                    // Width is measured on the whole line so far, once per character.
                    if (font.stringWidth(subString.toString()) > visibleWidth)
                    {
                        // Word wrap is triggered here.
                        int j = i;
                        int start = lineRanges[(lineCount * 2) + 0];
                        lineEnded = true;

                        // Backtrack until you find a word boundary character.
                        while (j >= start)
                        {
                            // Backtracks to the last space, tab, newline or punctuation mark of
                            // this line, then resumes scanning after it.
                            if (((c = text.charAt(j)) == ' ') || (c == '\n') || (c == '.') || (c == '\t') || (c == ',')|| (c == ':') || (c == ';'))
                                break;
                            j--;
                        }

                        // A word wider than the line breaks before the character that overflowed
                        // it; a line keeps at least one character.
                        if (j < start)
                            j = Math.max(i - 1, start);

                        i = j;
                    }
                    break;
            }

            if (lineEnded)
            {
                // A line ends before a space, tab or break char but keeps punctuation. A break at
                // a space at index 9 ends the line at 9; at a comma at index 9 it ends at 10.
                lineRanges[(lineCount * 2) + 1] = ((c == ' ') || (c == '\n') || (c == '|') || (c == '\t')) ? (short)i : (short)(i + 1);
                lineCount++;

                // 50 lines fill all 100 slots of lineRanges.
                if (lineCount >= 50)
                {
                    return lineCount;
                }

                // The next line starts after the break char, so a breaking space is skipped.
                lineRanges[(lineCount * 2) + 0] = (short)(i + 1);

                lineEnded = false;
                subString.delete(0, subString.length());
            }
        }

        // The last line ends at the text length.
        lineRanges[(lineCount * 2) + 1] = (short)i;
        lineCount++;
        return lineCount;
    }


    /**
     * Uses the font and ranges from the last wrapText call, so the text must be the same string.
     * Null text draws nothing and returns 0.
     */
    public final int drawWrappedLine(String text, int line, int x, int y, int color, Graphics g)
    {
        if (text == null)
            return 0;

        g.setFont(textFont);

        drawShadowText(text.substring(lineRanges[(line * 2) + 0], lineRanges[(line * 2) + 1]), x, y, color, Graphics.TOP | Graphics.HCENTER, g);
        return 1;
    }


    static void drawArrowLeft(int xPos, int yPos, int w, int h, int c1, int c2, Graphics g)
    {
        // The shape is centred vertically on yPos + h/2. A c1 of 0 draws nothing.
        yPos += h >> 1;
        
        if (c1 == 0)
            return;
        
        g.setColor(c2);
        // The backing box is about one pixel larger than the shape on each side.
        g.fillRect((xPos - (w / 2)) - 1, (yPos - (h / 2)) - 1, w + 3, h + 3);
        
        g.setColor(c1);
        // Apex at top centre, lines down to both bottom corners.
        g.drawLine(xPos, yPos - (h / 2), xPos + (w / 2), yPos + (h / 2));
        g.drawLine(xPos, yPos - (h / 2), xPos - (w / 2), yPos + (h / 2));
    }


    static void drawArrowRight(int xPos, int yPos, int w, int h, int c1, int c2, Graphics g)
    {
        yPos += h >> 1;
        
        if (c1 == 0)
            return;
        
        g.setColor(c2);
        g.fillRect((xPos - (w / 2)) - 1, (yPos - (h / 2)) - 1, w + 3, h + 3);
        
        g.setColor(c1);
        // Apex at bottom centre, lines up from both top corners.
        g.drawLine(xPos + (w / 2), yPos - (h / 2), xPos, yPos + (h / 2));
        g.drawLine(xPos - (w / 2), yPos - (h / 2), xPos, yPos + (h / 2));
    }


    /**
     * Renders the current view of the map, starting at the given pixel offset.
     */
    final void drawTileMap(int xStart, int yStart)
    {
        try
        {
            int w = graphics.getClipWidth();
            int h = graphics.getClipHeight();

            // Splits the pixel offset into a tile and a remainder. xStart 50 gives column 2 with a
            // shift of 2.
            int cX = xStart / 24;
            int cY = yStart / 24;
            int xShift = xStart % 24;
            int yShift = yStart % 24;

            // One extra column and row cover the partial tiles left by the shift. A 176-pixel clip
            // gives 8 + 1 = 9 columns.
            final int cols = ((w + 24 - 1) / 24) + 1;
            final int rows = ((h + 24 - 1) / 24) + 1;

            final int mapWidth = gameData.mapWidth;
            final int mapLength = gameData.tileMap.length;

            int x, y, i, j, k;

            // Only this path applies tilePalette; the other draws stored tile indices, so animated
            // tiles show their base tile.
            if (animated && currentLevel < 5)
            {
                for (i = 0; i < rows; i++)
                {
                    for (j = 0; j < cols; j++)
                    {
                        // k is checked against the whole map array, not against row ends.
                        if ((k = ((i + cY) * mapWidth) + cX + j) >= 0 && k < mapLength)
                        {
                            final int tile = tilePalette[gameData.tileMap[k] & 0xff];
                            // The whole sheet is offset so the wanted tile lands in the clipped
                            // cell. Tile 5 with 4 per row is sheet column 1, row 1.
                            x = (j - (tile % tilesPerRow)) * 24 - xShift;
                            y = (i - (tile  / tilesPerRow)) * 24 - yShift;
                            graphics.setClip(j * 24 - xShift, i * 24 - yShift, 24, 24);
                            graphics.drawImage(tileSheet, x, y, 0);
                        }
                    }
                }

                for (i = 0; i < animations.length; i++)
                {
                    int[] anim = animations[i];
                    // Each drawn frame adds one to the time counter. After delay frames it moves
                    // to the next tile, wraps at the sequence length, and writes that tile into
                    // the palette.
                    anim[4]++;
                    if (anim[4] >= anim[1])
                    {
                        anim[4] = 0;
                        anim[3]++;
                        if (anim[3] >= anim[2])
                            anim[3] = 0;
                        tilePalette[anim[0]] = anim[5 + anim[3]];
                    }
                }
            }
            else
            {
                // quick loop, does not animate board
                for (i = 0; i < rows; i++)
                {
                    for (j = 0; j < cols; j++)
                    {
                        if ((k = ((i + cY) * mapWidth) + cX + j) >= 0 && k < mapLength)
                        {
                            final int tile = gameData.tileMap[k] & 0xff;
                            x = (j - (tile % tilesPerRow)) * 24 - xShift;
                            y = (i - (tile  / tilesPerRow)) * 24 - yShift;
                            graphics.setClip(j * 24 - xShift, i * 24 - yShift, 24, 24);
                            graphics.drawImage(tileSheet, x, y, 0);
                        }
                    }
                }
            }

            // Restores a clip from the origin with the width and height read on entry.
            graphics.setClip(0, 0, w, h);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Draws a sprite at the given location.
     * @param i - Sprite index.
     * @param xPos
     * @param yPos
     */
    final void drawSprite(int i, int xPos, int yPos)
    {
        try
        {
            if (i == 0)
                return;

            int xformedIndex;
            // Sprite n uses frame 2(n-1), and -n uses the next frame, its mirrored form. Sprite 3
            // uses frame 4 and -3 uses frame 5. 0 means no sprite.
            xformedIndex = (Math.abs(i) - 1) * 2;

            if (i < 0)
            {
                xformedIndex++;
            }

            final int[] frame = gameData.spriteFrames[xformedIndex];
            // The position given is the anchor point, so the anchor is subtracted to get the
            // top-left corner.
            final int posX = xPos - frame[5];
            final int posY = yPos - frame[6];
            int clipWidth = frame[3];
            int clipHeight = frame[4];

            // Do not render sprites that are not within the screen bounds.
            if ((posX <= -clipWidth) || (posX > screenWidth) || (posY <= -clipHeight) || (posY > screenHeight))
            {
                return;
            }

            // The clip is trimmed at the right and bottom screen edges.
            if (posX + clipWidth > screenWidth)
                clipWidth -= (posX + clipWidth) - screenWidth;
            if (posY + clipHeight > screenHeight)
                clipHeight -= (posY + clipHeight) - screenHeight;

            graphics.setClip(posX, posY, clipWidth, clipHeight);

            // Image index 2 means image 0 drawn flipped horizontally.
            if (frame[0] == 2)
                directGraphics.drawImage(spriteImages[0], posX - frame[1], posY - frame[2], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            else
                directGraphics.drawImage(spriteImages[frame[0]], posX - frame[1], posY - frame[2], Graphics.TOP | Graphics.LEFT, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Gets the width of a sprite, taking into account the sprite's flipping state.
     *
     * @param i - Index of sprite.
     * @return
     */
    final int getSpriteWidth(int i)
    {
        if (i == 0)
            return 0;
        int xformedIndex = (Math.abs(i) - 1) * 2;

        if (i < 0)
            xformedIndex++;

        // Width is at index 3.
        return gameData.spriteFrames[xformedIndex][3];
    }


    /**
     * Gets the height of a sprite, taking into account the sprite's flipping state.
     *
     * @param i - Index of sprite.
     * @return
     */
    final int getSpriteHeight(int i)
    {
        if (i == 0)
            return 0;
        int xformedIndex = (Math.abs(i) - 1) * 2;

        if (i < 0)
            xformedIndex++;

        // Height is at index 4.
        return gameData.spriteFrames[xformedIndex][4];
    }


    /**
     * Loads map tiles and associated information.
     */
    final void loadTiles()
    {
        tileImageData = gameData.readByteArray();
        extraData = gameData.readByteArray();
        // Tiles are laid out left to right in rows of 24-pixel cells.
        tileSheet = Image.createImage(tileImageData, 0, tileImageData.length);
        tilesPerRow = tileSheet.getWidth() / 24;
        System.gc();
    }


    /**
     * Loads the animation data.
     */
    final void loadAnimations()
    {
        DataInputStream dataStream = gameData.getResourceStream();

        try
        {
            // The leading short is read and discarded.
            dataStream.readUnsignedShort();
            int numAnimations = dataStream.readInt();
            animations = new int[numAnimations][];
            for (int i = 0; i < numAnimations; i++)
            {
                // Animation indices:
                //   0 = Index of tile to replace for animation.
                //   1 = Animation delay.
                //   2 = Number of tiles in animation sequence.
                //   3 = Dummy index, reserved for current frame of animation.
                //   4 = Dummy index, reserved for time spent in current frame.
                //  5-n = Indices of tiles in the animation sequence.
                int index = dataStream.readInt();
                int delay = dataStream.readInt();
                int numTiles = dataStream.readInt();
                animations[i] = new int[5 + numTiles];
                animations[i][0] = index;
                animations[i][1] = delay;
                animations[i][2] = numTiles;
                for (int j = 0; j < numTiles; j++)
                {
                    animations[i][5 + j] = dataStream.readInt();
                }
            }
        }
        catch (Exception e)
        {
            // Missing or truncated animation data is ignored.
        }

        // The palette starts with each tile mapped to itself and is reset on every load.
        tilePalette = new int[256];
        for (int i = 0; i < 256; i++)
        {
            tilePalette[i] = i;
        }
    }


    /**
     * Loads the list of sprite frame definitions and stores them in an array.
     */
    final void loadSprites()
    {
        DataInputStream dataStream = gameData.getResourceStream();

        try
        {
            // The count is in ints; each frame has 7. A count of 140 gives 20 frames.
            int n = dataStream.readUnsignedShort();
            n /= 7;
            gameData.spriteFrames = new int[n][];

            for (int i = 0; i < n; i++)
            {
                gameData.spriteFrames[i] = new int[7];

                // Storage format is image index, x, y, width, height, anchor x, anchor y.
                gameData.spriteFrames[i][0] = dataStream.readInt();
                gameData.spriteFrames[i][1] = dataStream.readInt();
                gameData.spriteFrames[i][2] = dataStream.readInt();
                gameData.spriteFrames[i][3] = dataStream.readInt();
                gameData.spriteFrames[i][4] = dataStream.readInt();
                gameData.spriteFrames[i][5] = dataStream.readInt();
                gameData.spriteFrames[i][6] = dataStream.readInt();

                // A negative anchor means the centre. Width 30 gives anchor 15.
                if (gameData.spriteFrames[i][5] < 0)
                {
                    gameData.spriteFrames[i][5] = gameData.spriteFrames[i][3] >> 1;
                }
                if (gameData.spriteFrames[i][6] < 0)
                {
                    gameData.spriteFrames[i][6] = gameData.spriteFrames[i][4] >> 1;
                }
            }
        }
        catch (Exception e) {}
    }


    /**
     * Implement in derived classes to define rendering action for the main game canvas.
     */
    abstract void drawScene(Graphics g);
}
