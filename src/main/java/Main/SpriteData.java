package Main;

/**
 * Font sheet tables read by kitUtils.TextRenderer and the HUD regions of /hud.png drawn by Board.
 * The values fit the flat placeholder sheets shipped in the resources.
 */
public final class SpriteData
{
    /**
     * Font metrics: [0] rows, [1] columns, [2] cell width, [3] cell height, [4] spacing after
     * each glyph, [5] unused, [6] space width and extra line height.
     */
    public static final int[] bigFontMetrics =
    {
        8, 16, 12, 16, 1, 0, 5
    };
    public static final int[] popupFontMetrics =
    {
        14, 16, 8, 12, 1, 0, 4
    };
    public static final int[] numberFontMetrics =
    {
        1, 12, 12, 16, 1, 0, 4
    };

    /**
     * {left, right} trim of each cell, one row per charset char of fonts 0, 2 and 3.
     */
    public static final int[][] bigFontLayout = layout(122, 1, 1);
    public static final int[][] popupFontLayout = layout(224, 0, 1);
    public static final int[][] numberFontLayout = layout(12, 1, 1);

    /**
     * {x, y, w, h} in /hud.png: 0 bar frame, 1 red fill, 2 blue fill, 3 clock, 4 soft-key plate,
     * 5 cell highlight. All but the clock are drawn twice, the second copy mirrored.
     */
    public static final int[][] regions =
    {
        { 0, 0, 30, 16 },
        { 30, 0, 30, 16 },
        { 0, 16, 30, 16 },
        { 30, 16, 20, 24 },
        { 0, 32, 30, 16 },
        { 0, 48, 15, 30 }
    };

    private static int[][] layout(int chars, int left, int right)
    {
        int[][] trims = new int[chars][2];
        for (int i = 0; i < chars; i++)
        {
            trims[i][0] = left;
            trims[i][1] = right;
        }
        return trims;
    }
}
