package Main;

/**
 * Start positions of the three bubbles that decorate the main menu.
 */
public final class LevelData
{
    /**
     * X of the left, middle and right menu bubble on the 240 px wide screen.
     */
    public static final int[] spawnPositions =
    {
        20, 105, 190
    };
}
