package com.oppo.engineermode.camera.device;

/**
 * Stands in for the test station around the phone: what its cameras look at (the station's chart,
 * a lit white board, or a white board with specks of dust on it) and how far the ToF module's
 * target stands. A test or the start changes them; each test starts with the chart at 100 mm.
 */
public final class Rig {
    /** What the cameras see. */
    public enum Scene { CHART, WHITE_BOARD, DUSTY_WHITE_BOARD }

    /** Where the dust specks sit, as fractions of the picture's width and height. */
    private static final float[][] SPECKS = {{0.3f, 0.3f}, {0.62f, 0.41f}, {0.45f, 0.7f}, {0.8f, 0.8f}};

    private static volatile Scene scene = Scene.CHART;
    private static volatile int targetDistanceMm = 100;

    private Rig() {
    }

    public static void setScene(Scene value) {
        scene = value;
    }

    /** Moves the ToF module's target (the chart) to this distance. */
    public static void setTargetDistance(int millimetres) {
        targetDistanceMm = millimetres;
    }

    static Scene scene() {
        return scene;
    }

    static int targetDistance() {
        return targetDistanceMm;
    }

    static void reset() {
        scene = Scene.CHART;
        targetDistanceMm = 100;
    }

    /** The scene's brightness (0..255, before exposure) at a point of a picture of this size. */
    static int level(int x, int y, int width, int height) {
        Scene current = scene;
        if (current == Scene.CHART) {
            return ((x * 8 / width) + (y * 6 / height)) % 2 == 0 ? Frames.LIGHT : Frames.DARK;
        }
        if (current == Scene.DUSTY_WHITE_BOARD) {
            int radius = Math.max(2, width / 500);
            for (float[] speck : SPECKS) {
                int dx = x - (int) (speck[0] * width);
                int dy = y - (int) (speck[1] * height);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Frames.DARK;
                }
            }
        }
        return Frames.LIGHT;
    }
}
