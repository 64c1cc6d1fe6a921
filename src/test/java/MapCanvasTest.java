/*
 * Checks GameScreen's text wrapping and sprite frame anchoring on one game that is started once
 * for the whole class and left at the menu. Each wrap test compares the line count that wrapText
 * returns, and the start/end index pairs it leaves in lineRanges, with expected values.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapCanvasTest
{
    static GameScreen screen;
    static Font font;

    @BeforeClass
    public static void startGame() throws Exception
    {
        screen = Game.start();
        Game.toMenu();
        font = screen.defaultFont;
    }

    /**
     * Ranges come as start/end pairs, so the line count must be half their number, and every entry
     * is compared in order.
     */
    static void assertLines(String text, int width, int... ranges)
    {
        assertEquals(ranges.length / 2, screen.wrapText(text, width, font));
        for (int i = 0; i < ranges.length; i++)
            assertEquals("range entry " + i, ranges[i], screen.lineRanges[i]);
    }

    @Test
    public void wrapTextBreaksAtBarsAndNewlinesWithoutKeepingThem()
    {
        // A bar at index 2 and a newline at index 5 end lines [0,2) and [3,5), and neither is part
        // of any line.
        assertLines("ab|cd\nef", 1000, 0, 2, 3, 5, 6, 8);
    }

    @Test
    public void wrapTextBreaksBeforeTheLastSpaceThatFits()
    {
        assertLines("aaa bbb ccc", font.stringWidth("aaa bbb") + 1, 0, 7, 8, 11);
    }

    @Test
    public void wrapTextKeepsPunctuationAtTheEndOfTheLine()
    {
        // Breaking at index 4 leaves "aaa," on the first line and starts "bbb" at the comma's end.
        assertLines("aaa,bbb", font.stringWidth("aaa,b") - 1, 0, 4, 4, 7);
    }

    @Test
    public void wrapTextBreaksAWordWiderThanTheLineWhereItOverflows()
    {
        // "aaaaaa" fits neither line, so it splits after three characters, giving [3,6) and [6,9).
        assertLines("aa aaaaaa", font.stringWidth("aaa") + 1, 0, 2, 3, 6, 6, 9);
    }

    @Test
    public void spriteFramesWithNegativeAnchorsAreCentred()
    {
        int[][] f = screen.gameData.spriteFrames;
        assertEquals(176, f.length);
        int[] player = f[0], life = f[2 * (44 - 1)];
        assertEquals(player[3] >> 1, player[5]);
        assertEquals("a given anchor stays", 22, player[6]);
        assertEquals(life[4] >> 1, life[6]);
    }
}
