/*
 * Runs a first-person combat game on a MIDP game canvas, stepping one static state machine through
 * title, menu, briefing, gameplay, results and ending screens. On each switch it frees the
 * outgoing screen's resources and loads the incoming one's, and it wipes between screens band by
 * band; a second thread animates a loading screen while the main thread loads. During gameplay,
 * keys set static inputs that the run loop reads once per frame of about 50 ms. The loop renders
 * terrain and sky into an int frame buffer from a height map and a color map, then scales obstacle
 * and enemy sprites into it farthest first and blits it under the HUD. A record store keeps the
 * mission, the sound setting and any game in progress between sessions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The same Runnable serves two threads, which run tells apart; nearly all fields are static and
 * shared between them and the key callbacks.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Glyph-index strings for the soft-key labels, indexed by leftSoftKey and rightSoftKey;
     * drawText draws each entry as one cell of the font sheet.
     */
    private static final byte[][] SOFT_KEY_LABELS = {
        {2, 27, 1, 14, 16}, {8, 3, 16, 0}, {12, 5, 13, 30}, {7, 0, 4, 0, 13, 8, 5},
        {7, 0, 13, 14, 2, 14}, {4, 0, 11, 26, 24, 5}
    };

    /**
     * Milliseconds the logo stays up before the main loop starts; set to 0 when the logo image
     * cannot be loaded, so no time is spent on an empty splash.
     */
    private static long splashDelay = 1500L;

    /**
     * Index into SOFT_KEY_LABELS for the left label, or -1 for none; unloadState clears both keys
     * to -1 and loadState sets them for the new state.
     */
    private static byte leftSoftKey;

    private static byte rightSoftKey;

    /**
     * Current screen: 0 briefing, 1 gameplay, 3 text page, 4 image page, 10 results, 20 after a
     * loss, 30 and 40 ending, 100 title, 110 menu, and 115 only before the first screen is loaded.
     * Menu items 0 to 5 request the state with the same number; 2 loads as 0 and 5 quits.
     */
    public static byte state;

    /**
     * Run-loop wipe step: 111 idle, 0 capture the current screen and wipe to the loading screen,
     * 40 unload, load and wipe to the new screen, 80 wipe in progress.
     */
    public static byte transitionPhase;

    /**
     * State asked for by key handlers, consumed by the run loop on its next pass; 111 means no
     * request. keyPressed ignores keys while a request or a wipe is pending.
     */
    public static byte requestedState;

    /**
     * Target of the pending or finished switch; paintScreen shows the loading screen while it
     * differs from state, and the loader thread keeps animating until loadState makes the two
     * equal.
     */
    public static byte nextState;

    /**
     * Heading in degrees, kept in 0..359 by updatePlayer; turning with turnInput 1 lowers it.
     */
    public static int playerAngle = 0;

    /**
     * One of 16 compass directions derived from playerAngle by the rounding shown in loadMap.
     */
    public static byte compassIndex = 0;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * needsRepaint is set by the run loop for frames that changed; forceRepaint lets menu keys ask
     * for one repaint between frames.
     */
    public static boolean needsRepaint;

    public static boolean forceRepaint;

    /**
     * 4096 / screenWidth, 31 for 132 columns; renderTerrainRow uses it to spread a slice across
     * the screen in fixed point.
     */
    public static int widthReciprocal;

    /**
     * Whole-unit part of the fixed coordinates (fixed >> 12); since the fixed values stay within
     * 0..8388607, these stay within 0..2047.
     */
    public static int playerX;

    public static int playerY;

    /**
     * Player position with 12 fractional bits. Collision cells come from bits 14 up, enemy units
     * compare against it shifted right by 8, and heightAt reads it as is.
     */
    public static int playerFixedX;

    public static int playerFixedY;

    /**
     * Set by key presses and cleared on release: turnInput 1 or -1, moveInput 1 forward or -1
     * back. lastMoveInput keeps the last direction after release so updatePlayer can coast down.
     */
    public static byte turnInput;

    public static byte moveInput;

    public static byte lastMoveInput;

    /**
     * Extra forward step added by firing; see updatePlayer for its sequence. paintScreen also
     * shifts the view by recoilOffset >> 2.
     */
    public static byte recoilOffset;

    /**
     * Turn step in degrees per frame, 5 at rest and ramping while a turn key is held; moveSpeed is
     * the forward step factor, 2 at rest and capped at 25 while moving.
     */
    public static byte turnSpeed;

    public static byte moveSpeed;

    /**
     * HUD lever offsets, each clamped to -8..8; drawHud adds leverSwing to each track swing to
     * place the two lever images.
     */
    public static byte leverSwing;

    public static byte leftTrackSwing;

    public static byte rightTrackSwing;

    /**
     * 0 while playing; set to -20 for a loss or 20 for a win and moved toward zero one frame at a
     * time, with the results requested at -1 or 1. The sign stays afterwards and picks the loss or
     * win texts.
     */
    public static byte endCountdown;

    /**
     * Glyph lines of the results screen, built by loadState on entering state 10.
     */
    public static byte[][] resultLines;

    /**
     * Glyph text of the end or map-edge message shown over the view.
     */
    public static byte[] messageText;

    /**
     * Frames left to show the map-edge warning; set to 5 whenever a move would leave the map.
     */
    public static byte boundaryWarning;

    /**
     * Milliseconds of gameplay, added each frame in state 1 and saved with the game; the results
     * screen splits it into hours, minutes and seconds.
     */
    public static int playTime;

    /**
     * Time of the previous gameplay tick; during the tick it briefly holds the elapsed
     * milliseconds.
     */
    public static long lastTickTime;

    /**
     * Start of the current frame; the loop waits until 50 ms after it.
     */
    public static long frameStartTime;

    public static Graphics screenGraphics;

    /**
     * 132 by 88 pixels (11616 entries) of the 3D view; renderScene writes terrain and sky,
     * drawSpriteColumn writes sprites, and clearFrame replaces the array each frame.
     */
    public static int[] frameBuffer;

    /**
     * Map height samples, read unsigned; the masks set in loadMission index it as 128 by 128 with
     * wrap-around.
     */
    public static byte[] heightMap;

    /**
     * Per-sample shade values, interpolated like heights in renderTerrainRow and used as each
     * span's fog level.
     */
    public static byte[] colorMap;

    /**
     * Two 16 by 16 tiles of palette indexes whose colors groundColor blends by light level.
     */
    public static byte[] terrainColorsA;

    public static byte[] terrainColorsB;

    /**
     * Sky palette indexes, 360 columns (one per degree) per row; row 79 (offset 28440) gives the
     * horizon colors that low terrain spans fade toward.
     */
    public static byte[] skyImage;

    /**
     * Copy of playerAngle as a short; it scrolls the sky.
     */
    public static short viewAngle;

    /**
     * Screen row of the horizon at the left and right edges, derived from ground heights sampled
     * beside the player; horizonTilt is their difference, clamped to -18..18 when drawn.
     */
    public static short leftHorizon;

    public static short rightHorizon;

    public static short horizonTilt;

    /**
     * Ground heights under the right and left sides of the player, including any shake offset.
     */
    public static short rightGroundHeight;

    public static short leftGroundHeight;

    /**
     * Set when updateVisibility finds at least one object in view; paintScreen draws sprites only
     * then.
     */
    public static boolean objectsVisible;

    /**
     * Combined object indexes in view (below obstacleCount obstacles, then enemies), sorted
     * farthest first and padded with -1; drawing walks it forward and hit tests walk it backward.
     */
    public static byte[] visibleObjects;

    /**
     * Per combined index, the terrain depth at which renderTerrainRow fixes the object's screen
     * row, snapped to an entry of depthSteps.
     */
    public static int[] objectDepthRows;

    /**
     * Exactly the depths renderScene visits (each is the previous plus 2 plus a sixteenth of it),
     * so an object's snapped depth coincides with one terrain slice.
     */
    public static int[] depthSteps = {
        0, 2, 4, 6, 8, 10, 12, 14, 16, 19,
        22, 25, 28, 31, 34, 38, 42, 46, 50, 55,
        60, 65, 71, 77, 83, 90, 97
    };

    // [0] maximum, [1] current, [2] reload time
    public static short[] ammo;

    /**
     * Frames until the next shot, loaded from ammo[2] (14) on firing; the hit is resolved on the
     * first update after the shot, and the ammo icon blinks while it counts down.
     */
    public static byte reloadTimer;

    public static boolean ammoIconVisible;

    public static Image ammoIcon;

    /**
     * Log2 of the terrain tile width, 4 for the 16 by 16 tiles read by groundColor.
     */
    public static byte mapShift;

    /**
     * 127 and 127 << 7: masks that turn a coordinate into a wrapped column and into the row offset
     * of the 128-wide map.
     */
    public static short mapMaskX;

    public static short mapMaskY;

    /**
     * Per even screen column: columnTop is the highest row already filled, columnColor the
     * ARGB4444 color and columnShade the shade at the last span's top, carried to the next,
     * farther slice for gradients.
     */
    public static int[] columnTop;

    public static short[] columnColor;

    public static int[] columnShade;

    /**
     * Glyph-index lines of the mission briefing, set by loadBriefing.
     */
    public static byte[][] briefingLines;

    /**
     * Per obstacle: [0] x, [1] y, [2] ground height, [3] distance, [4] sprite width, [5] sprite
     * height, [6] screen width, [7] screen height, [8] screen y, [9] screen x, [10] sprite index,
     * [11] bearing. Rebuilt by initObstacles on every load.
     */
    public static short[][] obstacles;

    /**
     * Palette-index bitmaps for the three obstacle kinds.
     */
    public static byte[][] obstacleSprites;

    /**
     * Sprite width and height of each obstacle kind, indexed by kind - 1.
     */
    private static byte[] obstacleWidths;

    private static byte[] obstacleHeights;

    /**
     * Number of obstacles; combined object indexes below it are obstacles and the rest are
     * enemies.
     */
    private static byte obstacleCount;

    /**
     * Rows: [0] x and [1] y in units of 16, [2] kind 1..3; loadMap replaces row [2] per mission.
     */
    private static short[][] obstaclePlacement;

    /**
     * Per enemy type, nine palette-index frames 0..8; facings above 8 reuse frame 16 - facing read
     * mirrored.
     */
    private static byte[][][] enemySprites;

    /**
     * Two turret overlays for type 2: 0 for facings below 8, 1 otherwise.
     */
    private static byte[][] turretSprites;

    // Per enemy: [0] attack timer, [1] damage, [2] ground height, [3] distance, [4] facing frame,
    // [5] heading, [6] screen width, [7] screen height, [8] screen y, [9] screen x, [10] type,
    // [11] bearing, [12] health, [13] animation, [14] status, [15] visibility
    private static short[][] enemies;

    /**
     * Per type: [0] starting health, [1] armor damage per hit on the player.
     */
    private static short[][] enemyStats;

    /**
     * Per enemy, the terrain top plus 2 at each column pair it covers, recorded when
     * renderTerrainRow reaches its depth; drawEnemy clips the sprite against it.
     */
    private static short[][] enemyColumns;

    /**
     * Sprite width and height per type and facing 0..15.
     */
    private static short[][] enemySpriteWidths;

    private static short[][] enemySpriteHeights;

    /**
     * Kills per enemy type for the results lines; killCount is the total and drives mission
     * completion.
     */
    private static short[] killsByType;

    private static byte killCount;

    /**
     * Points: 40, 20, 10, 15, 5 and 30 for types 0 to 5.
     */
    private static short score;

    /**
     * Rows: [0] x, [1] y, [2] starting heading 0..15, [3] type; positions use player-fixed >> 8
     * units, 0..32767, and are saved with the game.
     */
    private static int[][] enemyPositions;

    /**
     * Whether types 0 and 5 chase the player instead of patrolling. Mission 0 sets it on the first
     * hit; mission 3 sets it per enemy by range.
     */
    private static boolean enemiesAlerted;

    /**
     * Type 2 layout: row 0 holds the hull copy width and bottom offset per frame, row 1 the turret
     * overlay width and offset.
     */
    private static short[][] turretPartSizes;

    private static short[][] turretPartOffsets;

    /**
     * Per enemy, set when a patrolling unit must choose a new heading, for example after bumping
     * into an occupied cell.
     */
    private static boolean[] enemyTurning;

    /**
     * Enemy types whose sprites this mission loads; spawnEnemy uses the last one.
     */
    private static byte[] enemyTypes;

    /**
     * Enemies spawned so far, and the count after which missions 5 and 6 spawn no more and may
     * complete.
     */
    private static short spawnedCount;

    private static byte spawnLimit;

    /**
     * Map cell (row offset plus column) of each combined object; enemies refuse to step into
     * another object's cell and the player into an enemy's.
     */
    private static int[] occupiedCells;

    /**
     * Per combined index, the index within obstacles or enemies; a -1 entry is skipped by drawing
     * and hit tests.
     */
    private static byte[] objectIndex;

    /**
     * Explosion frames in two sizes, four frames each; set 0 also serves the ground-hit effect.
     */
    private static byte[][][] explosionSprites;

    private static short[][][] explosionSizes;

    /**
     * Burning-wreck frames in two sizes with their sizes and, per type, the column per facing
     * (entries 0..8) and the row (entry 9) at which the wreck is anchored.
     */
    private static byte[][][] wreckSprites;

    private static short[][][] wreckSizes;

    private static short[][] wreckOffsets;

    /**
     * Ground explosion after a miss; groundHitFrame -1 means none, otherwise frames 0..2.
     */
    private static boolean groundHit;

    private static byte groundHitFrame;

    /**
     * Muzzle-flash frames and sizes; composeEnemySprite picks one by animation - 1.
     */
    private static byte[][] flashSprites;

    private static short[][] flashSizes;

    /**
     * [0] lower panel, [1] top bar, [2] right edge, [3] its mirror for the left edge.
     */
    private static Image[] hudImages;

    /**
     * [0] the top-bar section behind the armor bar, [1] the full armor bar, [2] the armor bar
     * tinted for the current armor by damageArmor.
     */
    private static Image[] armorImages;

    /**
     * Two gauge images cut from one pixel strip by loadHud.
     */
    private static Image[] gaugeImages;

    /**
     * Row 0 holds x and row 1 y: 16 rim points followed by the centre as the last entry.
     */
    private static short[][] compassPoints;

    /**
     * Needle end points per level 0..10, with entry 11 the pivot; loadHud shifts the y values down
     * to the HUD panel.
     */
    private static short[][] speedNeedle;

    private static short[][] rpmNeedle;

    /**
     * Per gauge: width, height, x, y, source stride, source offset, pixel count.
     */
    private static short[][] hudLayout;

    /**
     * Needle positions 0..10; rpmLevel wanders randomly while the speed level is above 2.
     */
    private static byte speedLevel;

    private static byte rpmLevel;

    /**
     * 0..127; damageArmor subtracts and clamps, and updatePlayer ends the mission once it is 0 and
     * the hit shake has run out.
     */
    private static short armor;

    /**
     * Mission 0..7; 7 is the mode reached from menu item 2, with unlimited ammunition and no
     * completion.
     */
    private static byte mission;

    /**
     * Frames of hit shake, set to 10; values above 8 jolt the player sideways, and any positive
     * value flashes the armor bar.
     */
    private static byte damageShake;

    /**
     * Glyph lines of the ending screen.
     */
    private static byte[][] endingLines;

    /**
     * Menu item images: [0] normal and [1] highlighted, six each.
     */
    private static Image[][] menuItemImages;

    private static Image[] infoImages;

    /**
     * Glyph lines shown in state 3 or 20.
     */
    private static byte[][] textLines;

    /**
     * Loading screen images: [0] the label, [1] one dot.
     */
    private static Image[] loadingImages;

    private static Image background;

    /**
     * Font sheet pixels, 108 wide, with 12 glyphs per sheet row.
     */
    private static int[] fontPixels;

    /**
     * Highlighted menu item 0..5.
     */
    private static byte menuSelection;

    /**
     * Menu placement; paintScreen reads [2] as x, [3] as the first item's y and [4] as the row
     * spacing.
     */
    private static short[] menuLayout;

    /**
     * True while a mission is under way; saveGame writes full game state only then, and menu item
     * 1 resumes only then.
     */
    private static boolean gameInProgress;

    /**
     * False makes loadMap reset position, enemies, ammo, armor and score; true keeps the restored
     * or current ones, as when resuming.
     */
    private static boolean missionLoaded;

    /**
     * Squeeze height of the current band during a wipe, from -20 up in steps of 5, skipping 0.
     */
    private static byte transitionOffset;

    /**
     * Bands finished, 0..8; the screen is wiped as 8 bands of transitionBand rows.
     */
    private static byte transitionStep;

    /**
     * Rows per band, screenHeight / 8 = 22; bandArea is that many rows of pixels (2904).
     */
    private static byte transitionBand;

    private static int transitionPixels;

    /**
     * Top row of the band being wiped.
     */
    private static int transitionY;

    private static int bandArea;

    /**
     * The screens wiped from and to, and the two band images rebuilt for each wipe step.
     */
    private static Image oldScreen;

    private static Image[] transitionBands;

    private static Image newScreen;

    /**
     * True from startTransition until the squeeze height first passes 0; renderTransition picks
     * the screen for each band by it.
     */
    private static boolean firstTransitionStep;

    /**
     * Set on the step that finishes a band, so paintScreen also copies that band from newScreen.
     */
    private static boolean bandFinished;

    /**
     * Dots shown on the loading screen, cycling 0..3.
     */
    private static byte loadingDots;

    /**
     * Thread that repaints the loading screen while the main thread loads.
     */
    public static Thread loaderThread;

    private static Image titleImage;

    /**
     * 360 sine values built from a quarter wave.
     */
    public static short[] sineTable;

    /**
     * Angle in degrees for tangent ratios 0..1024, where ratio = smaller side * 1024 / larger
     * side.
     */
    public static byte[] arctanTable;

    /**
     * 4096 / i for i in 1..100; entry 0 stays 0.
     */
    public static int[] reciprocals;

    /**
     * 16 by 16 bilinear weights indexed by (row << 4) + column.
     */
    public static byte[] interpolationWeights;

    /**
     * Fog result per 4-bit channel value and level.
     */
    public static byte[][] fogTable;

    /**
     * Blend of two 4-bit channel values at a level.
     */
    public static byte[][][] blendTable;

    /**
     * RGB444 to RGB888, repeating each nibble.
     */
    public static int[] rgb444Table;

    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Player for the shot and hit sound.
     */
    public static Player crashSound;

    /**
     * Sound setting: positive means on and negative off; a magnitude above 1 counts down the
     * frames soundMessage stays up.
     */
    private static byte soundMode;

    /**
     * Message shown after toggling sound; null when none.
     */
    private static byte[] soundMessage;

    /**
     * Mission palette of ARGB4444 colors; sprite pixels whose alpha nibble is not 15 are skipped
     * when drawn.
     */
    public static short[] palette;

    /**
     * Per enemy type, the ARGB4444 palette of its sprites.
     */
    public static short[][] enemyPalettes;

    /**
     * Per pixel of the sprite being drawn, true where a wreck, flash or explosion overlay was
     * composed in; those pixels use the mission palette instead of the enemy palette.
     */
    public static boolean[] overlayMask;

    /**
     * Cheat entry: digits typed at positions 2 and 3, progress 0..4 through pound, star, digit,
     * digit, star, and whether a completed code is waiting to be applied.
     */
    private static byte[] cheatDigits;

    private static byte cheatPosition;

    private static boolean cheatActive;

    /**
     * Splash image, non-null only until the splash delay ends; while set, paintScreen draws only
     * it and keyPressed ignores keys.
     */
    private static Image logo;

    /**
     * Loads title, background, font and loading images from one stream, restores the saved game
     * and settings, loads the splash logo and the sound, and requests the title screen (100) for
     * the run loop.
     */
    public GameScreen()
    {
        // false keeps key events flowing to keyPressed and keyReleased, the only path for input.
        super(false);
        setFullScreenMode(true);
        // Fixed size: rendering has branches for widths 132, 128 and 176, and the frame buffer is
        // sized for 132 by 88.
        screenWidth = 132;
        screenHeight = 176;
        widthReciprocal = 4096 / screenWidth;
        soundMode = 1;
        screenGraphics = getGraphics();
        initReciprocals();
        // Read order must match the resource: palette, title, background, font, two loading
        // images.
        DataInputStream stream = new DataInputStream(T80MIDlet.instance.getClass().getResourceAsStream("/m.s"));
        int[] colors = readPalette(stream);
        titleImage = readImage(stream, colors);
        background = readImage(stream, colors);
        fontPixels = readPixels(stream, colors);
        loadingImages = new Image[2];
        loadingImages[0] = readImage(stream, colors);
        loadingImages[1] = readImage(stream, colors);
        try
        {
            stream.close();
        }
        catch(Exception e) { }
        // 22 rows per band at height 176.
        transitionBand = (byte)(screenHeight / 8);
        bandArea = transitionBand * screenWidth;
        loadingDots = 0;
        // The first loop pass switches to the title; until then state 115 shows the plain text
        // loading screen.
        requestedState = 100;
        state = 115;
        transitionPhase = 111;
        leftSoftKey = -1;
        rightSoftKey = -1;
        gameInProgress = false;
        cheatDigits = new byte[5];
        cheatPosition = 0;
        cheatActive = false;
        // May overwrite mission, soundMode and a saved game; a missing store leaves the defaults
        // above.
        loadGame();
        try
        {
            logo = Image.createImage("/logo.png");
        }
        catch(Exception e)
        {
            // With no logo there is nothing to show, so the splash wait is skipped.
            splashDelay = 0L;
        }
        // Creates and prefetches the player, then starts it; if loadGame restored a negative
        // soundMode the starts are skipped.
        playSound(0);
        playSound(1);
        playSound(1);
        playSound(1);
    }

    /**
     * Fills 4096 / i for i = 1..100, e.g. 409 for 10 and 1365 for 3; callers multiply by an entry
     * and shift right 12 instead of dividing. Index 0 is left 0.
     */
    private static void initReciprocals()
    {
        reciprocals = new int[101];
        for(int i = 1; i < reciprocals.length; i++)
            reciprocals[i] = 4096 / i;
    }

    /**
     * Drops the reciprocal table; renderScene, renderTerrainRow and renderTransition index it, so
     * it must be rebuilt before they run again.
     */
    public static final void freeReciprocals()
    {
        reciprocals = null;
    }

    /**
     * Drops what loadTables builds; loadTables must run again before heightAt, rendering or
     * damageArmor.
     */
    private static void freeTables()
    {
        sineTable = null;
        arctanTable = null;
        fogTable = null;
        interpolationWeights = null;
        blendTable = null;
        rgb444Table = null;
    }

    /**
     * Reads quarter-wave sines, arctan thresholds, interpolation weights, fog and blend tables
     * from /g.d, then derives the full sine table, the arctan lookup and the RGB444 expansion. The
     * file must hold at least 91 sines, since index 90 is read.
     */
    private static void loadTables()
    {
        short[] sines = null;
        short[] arctanSteps = null;
        try
        {
            DataInputStream stream = new DataInputStream(T80MIDlet.instance.getClass().getResourceAsStream("/g.d"));
            short sineCount = stream.readShort();
            sines = new short[sineCount];
            for(int i = 0; i < sineCount; i++)
                sines[i] = stream.readShort();

            short stepCount = stream.readShort();
            arctanSteps = new short[stepCount];
            for(int i = 0; i < stepCount; i++)
                arctanSteps[i] = stream.readShort();

            short weightCount = stream.readShort();
            interpolationWeights = new byte[weightCount];
            stream.readFully(interpolationWeights, 0, weightCount);
            short fogRows = stream.readByte();
            short fogColumns = stream.readByte();
            fogTable = new byte[fogRows][fogColumns];
            for(int i = 0; i < fogRows; i++)
                stream.readFully(fogTable[i], 0, fogColumns);

            short blendRows = stream.readByte();
            short blendColumns = stream.readByte();
            short blendLevels = stream.readByte();
            blendTable = new byte[blendRows][blendColumns][blendLevels];
            for(int i = 0; i < blendRows; i++)
                for(int j = 0; j < blendColumns; j++)
                    stream.readFully(blendTable[i][j], 0, blendLevels);

            try
            {
                stream.close();
            }
            catch(Exception e) { }
        }
        catch(Exception e) { }
        // Quadrant symmetry for i in 0..89: sin(90+i) = sin(90-i), sin(180+i) = -sin(i),
        // sin(270+i) = -sin(90-i).
        sineTable = new short[360];
        for(int i = 0; i < 90; i++)
        {
            sineTable[i] = sines[i];
            sineTable[90 + i] = sines[90 - i];
            sineTable[180 + i] = (short)(-sines[i]);
            sineTable[270 + i] = (short)(-sines[90 - i]);
        }

        // arctanSteps[a + 1] is the first ratio whose angle is a + 1; the angle rises at most one
        // degree per ratio, so thresholds must lie at least one ratio apart.
        int angle = 0;
        arctanTable = new byte[1025];
        for(int ratio = 0; ratio <= 1024; ratio++)
        {
            if(ratio >= arctanSteps[angle + 1])
                angle++;
            arctanTable[ratio] = (byte)angle;
        }

        // Each channel nibble n becomes n * 17, e.g. 0xF80 maps to 0xFF8800; no alpha is set, so
        // callers OR in 0xff000000 where they need opacity.
        rgb444Table = new int[4096];
        for(int color = 0; color < rgb444Table.length; color++)
        {
            int red = color >> 8 & 0xf;
            int red8 = (red << 4) + red;
            int green = color >> 4 & 0xf;
            int green8 = (green << 4) + green;
            int blue = color & 0xf;
            int blue8 = (blue << 4) + blue;
            rgb444Table[color] = red8 << 16 | green8 << 8 | blue8;
        }
    }

    /**
     * Normalises to 0..359, then moves angles above 90 to the negative range so that 90 - angle
     * indexes the sine table: cos(120) reads index 330 and cos(180) index 270.
     */
    private static int cos(int angle)
    {
        while(angle < 0)
            angle += 360;
        if(angle >= 360)
            angle %= 360;
        if(angle > 90)
            angle -= 360;
        return sineTable[90 - angle];
    }

    /**
     * Wraps any angle into 0..359 before the lookup.
     */
    private static int sin(int angle)
    {
        while(angle < 0)
            angle += 360;
        if(angle >= 360)
            angle %= 360;
        return sineTable[angle];
    }

    /**
     * Integer Newton iteration that stops once the next guess no longer shrinks and returns the
     * last guess, the floor of the root. For 100 the guesses are 100, 50, 26, 14, 10, and it
     * returns 10; for 99 it returns 9, not the next guess 10. Input of 0 or less gives 0.
     */
    private static int sqrt(long value)
    {
        if(value <= 0L)
            return 0;
        long guess;
        long next;
        for(guess = value; (next = guess + value / guess >> 1) < guess; guess = next);
        return (int)guess;
    }

    /**
     * When the canvas is hidden during gameplay, clears turn, move and recoil so the player is not
     * moving on return, then saves.
     */
    public final void hideNotify()
    {
        if(state == 1)
        {
            moveInput = 0;
            recoilOffset = 0;
            turnInput = 0;
            lastMoveInput = 0;
        }
        saveGame();
    }

    /**
     * Bilinear height at fixed x and y: bits 12 up pick the map column and bits 8..11 a 16-step
     * fraction, and y works the same way through a row offset of 128 per row. The four corners
     * wrap at the map edge, and their weighted sum is divided by 256.
     */
    private static short heightAt(int x, int y)
    {
        int cellX = x >> 12 & mapMaskX;
        int fracX = x >> 8 & 0xf;
        // y >> 5 masked by 127 << 7 equals (y >> 12) * 128, the start of the map row.
        int cellY = y >> 5 & mapMaskY;
        int fracY = y >> 8 & 0xf;
        int nextX = cellX + 1 & mapMaskX;
        int nextY = cellY + 128 & mapMaskY;
        int doubleFracX = fracX << 1;
        int weightIndex = (fracY << 4) + fracX;
        // indexB is 16 * (15 - fracY) + fracX and indexC is 16 * fracY + (15 - fracX); with 255 -
        // weightIndex and weightIndex these are the four corner weights.
        int indexB = 240 - weightIndex + doubleFracX;
        int indexC = 15 - doubleFracX + weightIndex;
        int weightA = interpolationWeights[255 - weightIndex] & 0xff;
        int heightA = (heightMap[cellX + cellY] & 0xff) * weightA;
        int weightC = interpolationWeights[indexC] & 0xff;
        int heightC = (heightMap[cellX + nextY] & 0xff) * weightC;
        int weightB = interpolationWeights[indexB] & 0xff;
        int heightB = (heightMap[nextX + cellY] & 0xff) * weightB;
        int weightD = interpolationWeights[weightIndex] & 0xff;
        return (short)(heightA + heightC + heightB + (heightMap[nextX + nextY] & 0xff) * weightD >> 8);
    }

    /**
     * Reads an unsigned count and that many ARGB4444 shorts, widening each nibble to a byte by
     * repetition: 0xF0A5 becomes 0xFF00AA55. Returns null if the count cannot be read and a partly
     * filled array on a later failure.
     */
    private static final int[] readPalette(DataInputStream stream)
    {
        int[] colors = null;
        try
        {
            int count = stream.readUnsignedByte();
            colors = new int[count];
            for(int i = 0; i < count; i++)
            {
                short color = stream.readShort();
                int alpha = color >> 12 & 0xf;
                int red = color >> 8 & 0xf;
                int green = color >> 4 & 0xf;
                int blue = color & 0xf;
                colors[i] = alpha << 28 | alpha << 24 | red << 20 | red << 16 | green << 12 | green << 8 | blue << 4 | blue;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return colors;
    }

    /**
     * An unsigned byte count, so at most 255 entries, then that many shorts.
     */
    private static final short[] readShortArray(DataInputStream stream)
    {
        short[] values = null;
        try
        {
            int count = stream.readUnsignedByte();
            values = new short[count];
            for(int i = 0; i < count; i++)
                values[i] = stream.readShort();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Width and height shorts, then one palette-index byte per pixel, mapped through colors.
     */
    private static final int[] readPixels(DataInputStream stream, int[] colors)
    {
        int[] pixels = null;
        try
        {
            short width = stream.readShort();
            short height = stream.readShort();
            int count = width * height;
            pixels = new int[width * height];
            for(int i = 0; i < count; i++)
                pixels[i] = colors[stream.readUnsignedByte()];
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return pixels;
    }

    /**
     * Same layout as readPixels, turned into an Image with alpha processing.
     */
    private static final Image readImage(DataInputStream stream, int[] colors)
    {
        int[] pixels = null;
        short width = 0;
        short height = 0;
        try
        {
            width = stream.readShort();
            height = stream.readShort();
            int count = width * height;
            pixels = new int[width * height];
            for(int i = 0; i < count; i++)
                pixels[i] = colors[stream.readUnsignedByte()];
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Reads width and height but keeps only their product, so callers must know each bitmap's
     * width from their own tables.
     */
    private static final byte[] readBitmap(DataInputStream stream)
    {
        byte[] bitmap = null;
        try
        {
            bitmap = new byte[stream.readShort() * stream.readShort()];
            stream.readFully(bitmap, 0, bitmap.length);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Frees what the outgoing state holds, choosing by the target so that resources the target
     * reuses stay. Returns true only when leaving the title.
     */
    public static final boolean unloadState(byte from, byte to)
    {
        boolean unloaded = false;
        leftSoftKey = -1;
        rightSoftKey = -1;
        switch(from)
        {
        case 0:
            // Briefing to gameplay keeps everything, since the mission was loaded on entering the
            // briefing; a cheat jump falls through and frees it.
            if(to == 1 && !cheatActive)
                break;
        // From gameplay: to the briefing only the math tables go and come back on return; to
        // results, or after a cheat jump, the whole mission including enemies and ammo; to any
        // other state the bulky resources but not obstacles, enemies and ammo, so the game can be
        // resumed.
        case 1:
            if(to == 0)
                freeTables();
            else if(to != 10 && !cheatActive)
                freeResources();
            else
                freeMission();
            break;

        case 3:
        case 4:
        case 110:
            // Moving among 3, 4 and 110 keeps the images, since loadState skips reloading them
            // when coming from one of 3, 4, 100 or 110.
            if(to == 0 || to == 1)
            {
                menuItemImages = null;
                infoImages = null;
                textLines = null;
            }
            menuLayout = null;
            break;

        case 10:
            resultLines = null;
            break;

        case 20:
            textLines = null;
            break;

        case 30:
        case 40:
            endingLines = null;
            break;

        case 100:
            titleImage = null;
            unloaded = true;
            break;

        default:
            break;
        }
        return unloaded;
    }

    /**
     * Mode 0 creates and prefetches the crash sound. Any other mode plays it unless soundMode is
     * negative. A failed start closes the player and replaces it without playing.
     */
    private static void playSound(int mode)
    {
        if(mode == 0)
        {
            try
            {
                InputStream input = T80MIDlet.instance.getClass().getResourceAsStream("/crash.amr");
                crashSound = Manager.createPlayer(input, "audio/amr");
                crashSound.realize();
                crashSound.prefetch();
                input.close();
                return;
            }
            catch(Exception e)
            {
                return;
            }
        }
        if(soundMode < 0)
            return;
        try
        {
            crashSound.start();
        }
        catch(Exception e)
        {
            // Closed first, so the failed player's audio resources are released.
            if(crashSound != null)
                crashSound.close();
            crashSound = null;
            playSound(0);
        }
    }

    /**
     * Loads what state to needs and sets its soft keys, then makes it current; cases fall through
     * to share loading. Every path returns false.
     */
    private static boolean loadState(byte from, byte to)
    {
        switch(to)
        {
        // Menu item 2: clears the spawn count and continues as briefing state 0 for mission 7,
        // which handleMenuKey already set.
        case 2:
            spawnedCount = 0;
            to = 0;
            nextState = 0;
        // Entering the briefing also loads the mission, except when returning from gameplay
        // without a cheat jump, where the mission is still in memory.
        case 0:
            rightSoftKey = 1;
            leftSoftKey = 2;
            loadBriefing();
            if(from == 1 && !cheatActive)
                break;
            cheatActive = false;
            playTime = 0;
        // From the briefing only the tables freed by unloadState come back; from anywhere else,
        // such as a retry or the menu's resume item, the whole mission loads.
        case 1:
            cheatActive = false;
            if(from == 0)
            {
                loadTables();
                lastTickTime = System.currentTimeMillis();
            } else
            {
                loadMission();
                lastTickTime = System.currentTimeMillis();
            }
            break;

        // The title drops the captured screen and loads the menu assets too, so going on to the
        // menu reloads nothing.
        case 100:
            oldScreen = null;
        case 3:
        case 4:
        case 110:
            if(to == 110)
                leftSoftKey = 0;
            else if(to == 4 || to == 3)
                leftSoftKey = 2;
            // Menu assets load only when coming from outside the menu group.
            if(from != 100 && from != 4 && from != 110 && from != 3)
            {
                // Highlights item 0 when there is nothing to resume (no game and mission 0 or 7),
                // otherwise item 1.
                if(!gameInProgress && (mission == 0 || mission == 7))
                    menuSelection = 0;
                else
                    menuSelection = 1;
                // Read order: palette, six normal items, six highlighted items, two info images.
                menuItemImages = new Image[2][6];
                DataInputStream stream = new DataInputStream(T80MIDlet.instance.getClass().getResourceAsStream("/i.s"));
                int[] colors = readPalette(stream);
                for(int i = 0; i < 6; i++)
                    menuItemImages[0][i] = readImage(stream, colors);
                for(int i = 0; i < 6; i++)
                    menuItemImages[1][i] = readImage(stream, colors);
                infoImages = new Image[2];
                for(int i = 0; i < infoImages.length; i++)
                    infoImages[i] = readImage(stream, colors);
                try
                {
                    stream.close();
                }
                catch(Exception e) { }
                textLines = new byte[][] {
                    {19, 15, 16, 0, 2, 11, 5, 13, 8, 5}, {47, 47, 4, 2, 8, 6, 5, 13, 8, 5, 44},
                    {34, 47, 45, 47, 2, 15, 5, 16, 5, 4}, {40, 47, 45, 47, 13, 0, 7, 0, 4},
                    {47, 47, 15, 14, 2, 14, 16, 14, 18, 44}, {36, 47, 45, 47, 13, 0, 11, 5, 2, 14},
                    {38, 47, 45, 47, 13, 0, 15, 16, 0, 2, 14}, {37, 47, 45, 47, 14, 3, 14, 13, 26},
                    {41, 47, 45, 47, 7, 2, 19, 10}
                };
            }
            // The state-4 page starts lower and uses slightly tighter spacing.
            menuLayout = new short[] {120, 14, 6, 33, 20};
            if(to == 4)
                menuLayout = new short[] {120, 14, 6, 71, 19};
            break;

        // Quit: state is left unchanged, and the run loop returns when it sees nextState 5.
        case 5:
            T80MIDlet.instance.quit();
            return false;

        case 10:
            try
            {
                gameInProgress = false;
                // Splits playTime into clock fields, e.g. 3725000 ms gives 1 h, 2 min, 5 s; hours
                // wrap at 24.
                int hours = playTime / 1000 % 86400 / 3600;
                int minutes = playTime / 1000 % 3600 / 60;
                int seconds = playTime / 1000 % 60;
                // Score digits as glyphs (digit + 32), least significant first, at most six; e.g.
                // 230 gives the glyphs for 0, 3, 2 and digitCount 3. A score of 0 still gives one
                // digit.
                byte[] scoreDigits = new byte[6];
                int digitCount = 1;
                int remaining = score;
                int digit = 0;
                while(digit < scoreDigits.length)
                {
                    scoreDigits[digit] = (byte)(remaining % 10);
                    scoreDigits[digit] += 32;
                    if((remaining /= 10) == 0)
                        break;
                    digit++;
                    digitCount++;
                }
                byte[] scoreLabel = {17, 23, 5, 18, 44, 47};
                // Nine lines: total kills, one per enemy type (six), score and time; each type
                // without kills drops one line, and killCount is recomputed as the total.
                byte lineCount = 9;
                byte[] killedTypes = new byte[6];
                int typeCount = 0;
                killCount = 0;
                for(int type = 0; type < 6; type++)
                {
                    if(killsByType[type] == 0)
                    {
                        lineCount--;
                    } else
                    {
                        killedTypes[typeCount] = (byte)type;
                        killCount += killsByType[type];
                        typeCount++;
                    }
                }
                resultLines = new byte[lineCount][];
                // One label per type plus, as the last entry, the label of the total line.
                byte[][] typeNames = {
                    {18, 0, 13, 10, 14, 2}, {3, 16, 19, 7, 14, 2, 8, 10, 14, 2},
                    {0, 15, 0, 23, 5, 9}, {21, 0, 12, 12, 5, 16, 14, 2}, {7, 16, 10}, {12, 45, 38, 32},
                    {19, 1, 8, 18, 14, 44}
                };
                int length = typeNames[typeNames.length - 1].length;
                // Total line: label, then one or two kill digits, the tens digit written only for
                // 10 or more.
                resultLines[0] = new byte[length + (killCount / 10 == 0 ? 1 : 2)];
                System.arraycopy(typeNames[typeNames.length - 1], 0, resultLines[0], 0, length);
                resultLines[0][resultLines[0].length - 1] = (byte)(killCount % 10 + 32);
                if(killCount / 10 != 0)
                    resultLines[0][resultLines[0].length - 2] = (byte)(killCount / 10 + 32);
                for(int line = 0; line < lineCount - 3; line++)
                {
                    short kills = killsByType[killedTypes[line]];
                    int nameLength = typeNames[killedTypes[line]].length;
                    int digits = kills / 10 == 0 ? 1 : 2;
                    resultLines[line + 1] = new byte[nameLength + digits + 1];
                    System.arraycopy(typeNames[killedTypes[line]], 0, resultLines[line + 1], 0, nameLength);
                    resultLines[line + 1][nameLength++] = 45;
                    if(digits == 2)
                        resultLines[line + 1][nameLength++] = (byte)(kills / 10 + 32);
                    resultLines[line + 1][nameLength] = (byte)(kills % 10 + 32);
                }
                // Score line: label, then digits most significant first through the decreasing
                // digitCount.
                byte scoreLine = (byte)(lineCount - 2);
                resultLines[scoreLine] = new byte[scoreLabel.length + digitCount];
                // Time as two-digit hours, minutes and seconds with glyph 44 between the fields.
                resultLines[scoreLine + 1] = new byte[] {
                    (byte)(hours / 10 + 32), (byte)(hours % 10 + 32), 44, (byte)(minutes / 10 + 32),
                    (byte)(minutes % 10 + 32), 44, (byte)(seconds / 10 + 32), (byte)(seconds % 10 + 32)
                };
                for(int i = 0; i < resultLines[scoreLine].length; i++)
                {
                    if(i < scoreLabel.length)
                    {
                        resultLines[scoreLine][i] = scoreLabel[i];
                    } else
                    {
                        resultLines[scoreLine][i] = scoreDigits[--digitCount];
                    }
                }
                leftSoftKey = 5;
                break;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                break;
            }

        case 20:
            // After a loss: a multi-line prompt for missions 0..6 and one line for mode 7; in
            // state 20 one soft key retries and the other returns to the menu.
            if(mission <= 6)
                textLines = new byte[][] {
                    {10, 47, 17, 14, 6, 0, 11, 5, 13, 8, 30, 43},
                    {2, 27, 47, 15, 16, 14, 8, 3, 16, 0, 11, 8},
                    {12, 14, 6, 5, 18, 5, 47, 13, 0, 23, 0, 18, 26}, {7, 0, 13, 14, 2, 14, 47, 8, 11, 8},
                    {2, 5, 16, 13, 19, 18, 26, 17, 31, 47}, {2, 47, 12, 5, 13, 30}
                };
            else
                textLines = new byte[][] {
                    {1, 14, 9, 47, 14, 10, 14, 13, 23, 5, 13, 42}
                };
            rightSoftKey = 4;
            leftSoftKey = 2;
            break;

        case 30:
        case 40:
            leftSoftKey = 2;
            gameInProgress = false;
            // The sign of endCountdown picks between the two ending texts.
            if(endCountdown < 0)
            {
                endingLines = new byte[][] {
                    {15, 16, 14, 2, 0, 11, 5, 13, 27}, {2, 17, 5, 47, 12, 8, 17, 17, 8, 8}
                };
                break;
            }
            endingLines = new byte[][] {
                {15, 14, 7, 4, 16, 0, 2, 11, 31, 5, 12, 46},
                {2, 27, 47, 19, 17, 15, 5, 24, 13, 14, 47}, {15, 16, 14, 24, 11, 8, 47, 2, 17, 5},
                {12, 8, 17, 17, 8, 8, 46, 46, 46}
            };
            break;

        default:
            break;
        }
        // Only here does state change, which also ends the loader thread's loop.
        state = to;
        return false;
    }

    /**
     * Loads a mission's assets and tables, builds map, HUD and enemies, then renders one frame so
     * the wipe has something to show. The order follows dependencies: tables before loadMap, whose
     * heightAt needs the weights; loadMap before the sprite loop, since it picks enemyTypes and
     * builds enemies and obstacles; loadHud before damageArmor, which tints its images.
     */
    private static void loadMission()
    {
        try
        {
            // Map constants for a 128 by 128 map and 16 by 16 terrain tiles.
            mapShift = 4;
            mapMaskX = 127;
            mapMaskY = 16256;
            obstacleWidths = new byte[] {46, 56, 53};
            obstacleHeights = new byte[] {70, 66, 82};
            // Only types 0 and 5 have nonzero damage.
            enemyStats = new short[][] {{200, 20}, {50, 0}, {100, 0}, {500, 0}, {100, 0}, {150, 10}};
            wreckSizes = new short[][][] {{{26, 30}, {26, 30}, {24, 25}, {26, 24}}, {{14, 17}, {14, 17}, {13, 14}, {13, 12}}};
            explosionSizes = new short[][][] {{{45, 50}, {83, 87}, {86, 75}, {49, 40}}, {{22, 25}, {45, 45}, {41, 38}, {26, 22}}};
            enemySpriteWidths = new short[][] {
                {95, 132, 134, 138, 138, 137, 136, 126, 95, 126, 136, 137, 138, 138, 134, 132},
                {29, 46, 63, 72, 80, 71, 61, 39, 27, 39, 61, 71, 80, 72, 63, 46},
                {149, 162, 162, 162, 162, 162, 162, 162, 142, 162, 162, 162, 162, 162, 162, 162},
                {45, 61, 76, 79, 82, 81, 73, 53, 45, 53, 73, 81, 82, 79, 76, 61},
                {39, 54, 68, 72, 67, 73, 73, 58, 37, 58, 73, 73, 67, 72, 68, 54},
                {56, 76, 104, 117, 117, 108, 92, 74, 56, 74, 92, 108, 117, 117, 104, 76, 56}
            };
            enemySpriteHeights = new short[][] {
                {60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60},
                {33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33},
                {59, 58, 58, 58, 58, 58, 58, 58, 81, 58, 58, 58, 58, 58, 58, 58},
                {37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37},
                {38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38},
                {45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45}
            };
            flashSizes = new short[][] {{19, 14}, {32, 22}, {39, 24}};
            wreckOffsets = new short[][] {
                {67, 26, 26, 26, 26, 33, 46, 55, 55, 30}, {23, 43, 56, 69, 74, 65, 60, 39, 15, 17},
                {89, 99, 96, 96, 102, 106, 109, 103, 79, 30}, {23, 43, 56, 69, 74, 65, 60, 39, 15, 17},
                {25, 15, 15, 15, 15, 21, 21, 24, 24, 18}, {25, 15, 15, 15, 15, 21, 21, 24, 24, 18}
            };
            turretPartSizes = new short[][] {{98, 119, 130, 135, 139, 126, 122, 125, 100}, {149, 149}};
            turretPartOffsets = new short[][] {{124, 303, 149, 323, 162, 321, 483, 162, 124}, {5819, 8094}};
            // Read order: palette, 3 obstacles, 2 terrain tiles, 2 × 4 wrecks, 2 × 4 explosions, 3
            // flashes, sky.
            DataInputStream stream = new DataInputStream(T80MIDlet.instance.getClass().getResourceAsStream("/r.s"));
            palette = readShortArray(stream);
            obstacleSprites = new byte[3][];
            for(int i = 0; i < 3; i++)
                obstacleSprites[i] = readBitmap(stream);
            terrainColorsA = readBitmap(stream);
            terrainColorsB = readBitmap(stream);
            wreckSprites = new byte[2][wreckSizes[0].length][];
            for(int i = 0; i < wreckSprites.length; i++)
                for(int j = 0; j < wreckSprites[i].length; j++)
                    wreckSprites[i][j] = readBitmap(stream);
            explosionSprites = new byte[2][explosionSizes[0].length][];
            for(int i = 0; i < explosionSprites.length; i++)
                for(int j = 0; j < explosionSizes[0].length; j++)
                    explosionSprites[i][j] = readBitmap(stream);
            flashSprites = new byte[3][];
            for(int i = 0; i < flashSprites.length; i++)
                flashSprites[i] = readBitmap(stream);
            skyImage = readBitmap(stream);
            try
            {
                stream.close();
            }
            catch(Exception e) { }
            loadTables();
            loadMap("/mp.s");
            loadHud();
            // -2 leaves armor unchanged and skips vibration but builds the tinted armor bar for
            // the current value.
            damageArmor(-2);
            int typeCount;
            // loadMap normally sets enemyTypes; without it all six types load.
            if(enemyTypes != null)
            {
                typeCount = enemyTypes.length;
            } else
            {
                enemyTypes = new byte[6];
                for(byte type = 0; type < enemyTypes.length; type++)
                    enemyTypes[type] = type;
                typeCount = 6;
            }
            enemySprites = new byte[6][][];
            enemyPalettes = new short[6][];
            for(int i = 0; i < typeCount; i++)
            {
                // One resource per type, /e<type>.s: palette, frames 0..8, and for type 2 two
                // turret overlays.
                DataInputStream typeStream = new DataInputStream(T80MIDlet.instance.getClass()
                        .getResourceAsStream(new StringBuffer().append("/e").append(enemyTypes[i]).append(".s").toString()));
                enemyPalettes[enemyTypes[i]] = readShortArray(typeStream);
                enemySprites[enemyTypes[i]] = new byte[9][];
                for(int frame = 0; frame <= 8; frame++)
                    enemySprites[enemyTypes[i]][frame] = readBitmap(typeStream);
                if(enemyTypes[i] == 2)
                {
                    turretSprites = new byte[2][];
                    for(int j = 0; j < turretSprites.length; j++)
                        turretSprites[j] = readBitmap(typeStream);
                }
                try
                {
                    typeStream.close();
                }
                catch(Exception e) { }
            }
            // Combined index space, obstacles first and then enemies, each with its map cell at 64
            // units per cell.
            objectIndex = new byte[enemies.length + obstacleCount];
            occupiedCells = new int[objectIndex.length];
            for(int i = 0; i < objectIndex.length; i++)
            {
                if(i < obstacleCount)
                {
                    objectIndex[i] = (byte)i;
                    occupiedCells[i] = (obstacles[i][1] << 1 & mapMaskY) + (obstacles[i][0] >> 6 & mapMaskX);
                } else
                {
                    objectIndex[i] = (byte)(i - obstacleCount);
                    occupiedCells[i] = (enemyPositions[1][i - obstacleCount] << 1 & mapMaskY) + (enemyPositions[0][i - obstacleCount] >> 6 & mapMaskX);
                }
            }
            columnTop = new int[screenWidth];
            columnColor = new short[screenWidth];
            columnShade = new int[screenWidth];
            // 132 * 88 pixels for the 3D view.
            frameBuffer = new int[11616];
            gameInProgress = true;
            // One update and render so a finished frame exists before the wipe shows it.
            updatePlayer();
            updateVisibility();
            renderScene();
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets maximum and current ammunition by mission (20, 40, 40, 35, 50, 50, 50, 99) and a reload
     * time of 14 frames.
     */
    private static final void resetAmmo()
    {
        ammo = new short[3];
        switch(mission)
        {
        case 0:
            ammo[0] = 20;
            ammo[1] = 20;
            break;

        case 1:
        case 2:
            ammo[0] = 40;
            ammo[1] = 40;
            break;

        case 3:
            ammo[0] = 35;
            ammo[1] = 35;
            break;

        case 4:
        case 5:
        case 6:
            ammo[0] = 50;
            ammo[1] = 50;
            break;

        case 7:
            ammo[0] = 99;
            ammo[1] = 99;
            break;

        default:
            break;
        }
        ammo[2] = 14;
        reloadTimer = 0;
        ammoIconVisible = true;
    }

    /**
     * Picks the briefing lines for the current mission; a mission outside 0..7 leaves null.
     */
    private static final void loadBriefing()
    {
        briefingLines = null;
        switch(mission)
        {
        case 0:
            briefingLines = new byte[][] {
                {7, 0, 4, 0, 13, 8, 5, 47, 33, 42},
                {17, 11, 5, 2, 0, 47, 14, 18, 47, 2, 0, 17, 47, 4, 2, 8, 45},
                {6, 5, 18, 17, 31, 47, 0, 2, 18, 14, 10, 14, 11, 14, 13, 13, 0, 42},
                {5, 5, 47, 14, 21, 16, 0, 13, 31, 30, 18, 47, 18, 16, 8},
                {12, 45, 38, 32, 42, 47, 14, 13, 0, 47, 13, 5, 47, 4, 14, 11, 6, 45},
                {13, 0, 47, 15, 16, 8, 9, 18, 8, 47, 10, 47, 22, 5, 11, 8, 42}
            };
            return;

        case 1:
            briefingLines = new byte[][] {
                {7, 0, 4, 0, 13, 8, 5, 47, 34, 42},
                {0, 18, 0, 10, 19, 9, 18, 5, 47, 0, 29, 16, 14, 4, 16, 14, 12, 42},
                {2, 17, 5, 47, 2, 5, 16, 18, 14, 11, 5, 18, 27, 47}, {4, 14, 11, 6, 13, 27, 47, 1, 27, 18, 26},
                {19, 13, 8, 23, 18, 14, 6, 5, 13, 27, 42},
                {14, 15, 0, 17, 0, 9, 18, 5, 17, 26, 47, 2, 16, 0, 45},
                {6, 5, 17, 10, 8, 21, 47, 18, 0, 13, 10, 14, 2, 42}
            };
            return;

        case 2:
            briefingLines = new byte[][] {
                {7, 0, 4, 0, 13, 8, 5, 47, 35, 42},
                {7, 5, 13, 8, 18, 13, 27, 5, 47, 10, 14, 12, 15, 11, 5, 10, 17, 27},
                {12, 14, 3, 19, 18, 47, 13, 0, 13, 5, 17, 18, 8},
                {10, 14, 13, 18, 16, 19, 4, 0, 16, 47, 15, 14, 47, 13, 0, 24, 8, 12},
                {15, 14, 7, 8, 22, 8, 31, 12, 42, 47}, {19, 13, 8, 23, 18, 14, 6, 26, 18, 5, 47, 8, 21, 42},
                {7, 5, 13, 8, 18, 10, 8, 47, 14, 21, 16, 0, 13, 31, 30, 18, 17, 31},
                {0, 1, 16, 0, 12, 17, 0, 12, 8, 42}
            };
            return;

        case 3:
            briefingLines = new byte[][] {
                {7, 0, 4, 0, 13, 8, 5, 47, 36, 42}, {15, 5, 16, 5, 21, 2, 0, 18, 8, 18, 5},
                {10, 14, 12, 12, 0, 13, 4, 8, 16, 17, 10, 8, 9, 47},
                {4, 6, 8, 15, 43, 47, 15, 14, 10, 0, 47, 14, 13},
                {13, 5, 47, 17, 10, 16, 27, 11, 17, 31, 47, 13, 0}, {2, 16, 0, 6, 5, 17, 10, 14, 9, 47},
                {18, 5, 16, 16, 8, 18, 14, 16, 8, 8}
            };
            return;

        case 4:
            briefingLines = new byte[][] {
                {7, 0, 4, 0, 13, 8, 5, 47, 37, 42}, {2, 0, 12, 47, 15, 16, 5, 4, 17, 18, 14, 8, 18},
                {4, 19, 29, 11, 26, 47, 17, 47, 13, 14, 2, 14, 9}, {16, 0, 7, 16, 0, 1, 14, 18, 10, 14, 9},
                {15, 16, 14, 18, 8, 2, 13, 8, 10, 0, 47, 45, 47},
                {17, 19, 15, 5, 16, 47, 12, 14, 25, 13, 27, 12},
                {18, 0, 13, 10, 14, 12, 47, 0, 1, 16, 0, 12, 17, 47, 0, 33, 42}
            };
            return;

        case 5:
            briefingLines = new byte[][] {
                {7, 0, 4, 0, 13, 8, 5, 47, 38, 42},
                {2, 0, 17, 47, 0, 18, 0, 10, 19, 30, 18, 47, 12, 38, 32, 42}
            };
            return;

        case 6:
            briefingLines = new byte[][] {
                {7, 0, 4, 0, 13, 8, 5, 47, 39, 42}, {2, 0, 17, 47, 0, 18, 0, 10, 19, 30, 18},
                {0, 1, 16, 0, 12, 17, 27, 42}, {7, 0, 25, 8, 25, 0, 9, 18, 5, 17, 26, 46}
            };
            return;

        case 7:
            briefingLines = new byte[][] {
                {0, 18, 0, 10, 0, 46}, {13, 0, 47, 2, 0, 17, 47, 4, 2, 8, 6, 5, 18, 17, 31},
                {1, 14, 11, 26, 24, 14, 5, 47, 10, 14, 11, 8, 23, 5, 17, 18, 2, 14},
                {0, 1, 16, 0, 12, 17, 14, 2, 42, 47, 15, 16, 14, 4, 5, 16, 45},
                {6, 8, 18, 5, 17, 26, 47, 10, 0, 10, 47, 12, 14, 6, 13, 14, 47}, {4, 14, 11, 26, 24, 5, 42}
            };
            break;

        default:
            break;
        }
    }

    /**
     * Builds the 16-field record for each enemyPositions column: type, damage and health from
     * enemyStats, ground height, heading, and -1 for values updateVisibility computes later.
     * Missions 0..4 start every enemy active; 5, 6 and 7 start them inactive (-1) and wake one at
     * random.
     */
    private static void initEnemies()
    {
        enemies = new short[enemyPositions[0].length][16];
        for(int i = 0; i < enemies.length; i++)
        {
            enemies[i][10] = (short)enemyPositions[3][i];
            enemies[i][0] = 0;
            enemies[i][1] = enemyStats[enemies[i][10]][1];
            enemies[i][2] = heightAt(enemyPositions[0][i], enemyPositions[1][i]);
            enemies[i][3] = -1;
            enemies[i][4] = -1;
            enemies[i][5] = (short)enemyPositions[2][i];
            enemies[i][6] = -1;
            enemies[i][7] = -1;
            enemies[i][8] = -1;
            enemies[i][9] = -1;
            enemies[i][11] = -1;
            enemies[i][12] = enemyStats[enemies[i][10]][0];
            // Mission 4's single enemy gets 1500 health, fifteen 100-point hits.
            if(mission == 4)
                enemies[i][12] = 1500;
            enemies[i][13] = 0;
            if(mission <= 6 && mission != 5 && mission != 6)
                enemies[i][14] = 1;
            else
                enemies[i][14] = -1;
            // Visibility starts at 2, neither seen (1) nor unseen (-1), until updateVisibility
            // runs.
            enemies[i][15] = 2;
        }
        if(mission > 6 || mission == 5 || mission == 6)
            enemies[randomInt(enemies.length)][14] = 1;
    }

    /**
     * Builds obstacle records from obstaclePlacement: coordinates scaled by 16, and kind 1..3
     * mapped to sprite index 0..2 with that sprite's size.
     */
    private static void initObstacles()
    {
        obstacles = new short[obstaclePlacement[0].length][13];
        obstacleCount = (byte)obstacles.length;
        for(int i = 0; i < obstacleCount; i++)
        {
            obstacles[i][0] = (short)(obstaclePlacement[0][i] << 4);
            obstacles[i][1] = (short)(obstaclePlacement[1][i] << 4);
            obstacles[i][2] = heightAt(obstacles[i][0], obstacles[i][1]);
            obstacles[i][3] = -1;
            obstacles[i][4] = obstacleWidths[obstaclePlacement[2][i] - 1];
            obstacles[i][5] = obstacleHeights[obstaclePlacement[2][i] - 1];
            obstacles[i][6] = -1;
            obstacles[i][7] = -1;
            obstacles[i][8] = -1;
            obstacles[i][9] = -1;
            obstacles[i][10] = (short)(obstaclePlacement[2][i] - 1);
            obstacles[i][11] = -1;
        }
    }

    /**
     * Loads HUD images from /in.s, cuts the background piece behind the armor bar, mirrors the
     * edge image, slices two gauge images from one pixel strip, and shifts the needle tables to
     * the panel at screenHeight - 53 (row 123).
     */
    private static void loadHud()
    {
        hudImages = new Image[4];
        DataInputStream stream = new DataInputStream(T80MIDlet.instance.getClass().getResourceAsStream("/in.s"));
        int[] colors = readPalette(stream);
        for(int i = 0; i < hudImages.length - 1; i++)
            hudImages[i] = readImage(stream, colors);
        armorImages = new Image[3];
        armorImages[1] = readImage(stream, colors);
        int[] gaugePixels = readPixels(stream, colors);
        ammoIcon = readImage(stream, colors);
        try
        {
            stream.close();
        }
        catch(Exception e) { }
        // The 58 by 15 part of the top bar at (37, 2), where drawHud draws the armor bar;
        // damageArmor blends over these pixels.
        armorImages[0] = Image.createImage(58, 15);
        Graphics graphics = armorImages[0].getGraphics();
        graphics.translate(-37, -2);
        graphics.drawImage(hudImages[1], 0, 0, 20);
        graphics.translate(37, 2);
        try
        {
            // The right-edge image, mirrored for the left edge.
            hudImages[3] = Image.createImage(hudImages[2], 0, 0, hudImages[2].getWidth(), hudImages[2].getHeight(), Sprite.TRANS_MIRROR);
        }
        catch(Exception e) { }
        gaugeImages = new Image[2];
        hudLayout = new short[][] {
            {4, 5, 53, (short)(46 + screenHeight - 53), 13, 0, 20},
            {9, 5, 112, (short)(33 + screenHeight - 53), 13, 4, 45}, {9, 5, 122, (short)(33 + screenHeight - 53)}
        };
        // Copies hudLayout[i][0] pixels per row, stepping the source by the stride: gauge 0 takes
        // 4-pixel rows from offset 0 and gauge 1 9-pixel rows from offset 4, both from a 13-wide
        // strip.
        for(int i = 0; i < 2; i++)
        {
            try
            {
                int[] pixels = new int[hudLayout[i][6]];
                int source = hudLayout[i][5];
                int target = 0;
                while(target < hudLayout[i][6])
                {
                    System.arraycopy(gaugePixels, source, pixels, target, hudLayout[i][0]);
                    target += hudLayout[i][0];
                    source += hudLayout[i][4];
                }
                gaugeImages[i] = Image.createRGBImage(pixels, hudLayout[i][0], hudLayout[i][1], true);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        compassPoints = new short[2][];
        compassPoints[0] = new short[] {115, 111, 107, 105, 105, 104, 107, 110, 115, 121, 124, 126, 127, 126, 123, 120, 115};
        compassPoints[1] = new short[] {4, 5, 7, 10, 16, 21, 24, 27, 27, 27, 24, 22, 16, 11, 7, 5, 16};
        speedNeedle = new short[][] {
            {11, 7, 7, 7, 10, 18, 26, 29, 29, 29, 24, 18},
            {36, 30, 27, 23, 18, 16, 18, 23, 27, 31, 37, 27}
        };
        rpmNeedle = new short[][] {
            {45, 42, 41, 41, 44, 50, 56, 59, 60, 59, 56, 51},
            {35, 31, 28, 23, 20, 19, 20, 23, 28, 32, 35, 28}
        };
        // Both needle tables have 12 entries, so one loop shifts both.
        for(int i = 0; i < speedNeedle[1].length; i++)
        {
            speedNeedle[1][i] += screenHeight - 53;
            rpmNeedle[1][i] += screenHeight - 53;
        }
    }

    /**
     * Text shown during the end countdown: for missions 0..6 one of two messages by the sign, for
     * mode 7 the single glyph 47.
     */
    private static byte[] resultMessage(int countdown)
    {
        if(mission <= 6)
        {
            if(countdown < 0)
                return new byte[] {15, 16, 14, 2, 0, 11, 5, 13, 14};
            return new byte[] {2, 27, 15, 14, 11, 13, 5, 13, 14};
        }
        return new byte[] {47};
    }

    /**
     * Drops the game records as well, so nothing can be resumed afterwards.
     */
    private static void freeMission()
    {
        obstacles = null;
        enemies = null;
        enemyTurning = null;
        ammo = null;
        freeResources();
    }

    /**
     * Drops everything loadMission builds except obstacle, enemy and ammo records, stops the
     * sound, and frees the tables and the map.
     */
    private static void freeResources()
    {
        frameBuffer = null;
        visibleObjects = null;
        columnColor = null;
        columnShade = null;
        columnTop = null;
        objectIndex = null;
        occupiedCells = null;
        heightMap = null;
        colorMap = null;
        skyImage = null;
        obstacleSprites = null;
        enemySprites = null;
        enemySpriteWidths = null;
        enemySpriteHeights = null;
        obstacleWidths = null;
        obstacleHeights = null;
        wreckSizes = null;
        explosionSizes = null;
        enemyPalettes = null;
        palette = null;
        terrainColorsA = null;
        terrainColorsB = null;
        wreckSprites = null;
        explosionSprites = null;
        flashSprites = null;
        flashSizes = null;
        hudImages = null;
        armorImages = null;
        gaugeImages = null;
        ammoIcon = null;
        hudLayout = null;
        rpmNeedle = null;
        speedNeedle = null;
        compassPoints = null;
        wreckOffsets = null;
        enemyStats = null;
        enemyPalettes = null;
        palette = null;
        if(crashSound != null)
        {
            try
            {
                crashSound.stop();
            }
            catch(Exception e) { }
        }
        freeTables();
        freeMap();
    }

    private static void freeMap()
    {
        heightMap = null;
        colorMap = null;
    }

    /**
     * Reads a square map (size, then size² heights and size² colors), sets the mission's obstacle
     * kinds and enemy types, and when missionLoaded is false sets start position, enemies, ammo,
     * armor and score. Obstacles, input, speeds and the end countdown are reset on every call.
     */
    private static void loadMap(String path)
    {
        try
        {
            DataInputStream stream = new DataInputStream(T80MIDlet.instance.getClass().getResourceAsStream(path));
            short size = stream.readShort();
            heightMap = new byte[size * size];
            colorMap = new byte[size * size];
            stream.readFully(heightMap, 0, heightMap.length);
            stream.readFully(colorMap, 0, colorMap.length);
            stream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        obstaclePlacement = new short[][] {
            {41, 111, 52, 71, 89, 7, 75, 111, 80, 103, 121, 110, 16, 38, 5, 17, 56, 61, 52, 29, 89},
            {8, 12, 21, 19, 20, 38, 36, 35, 55, 64, 55, 86, 72, 70, 88, 98, 98, 105, 113, 119, 116},
            {1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 3, 2, 1, 2, 2, 3, 2, 3, 2}
        };
        switch(mission)
        {
        case 0:
            obstaclePlacement[2] = new short[] {3, 2, 2, 3, 2, 2, 3, 2, 2, 3, 2, 2, 3, 2, 3, 2, 2, 3, 2, 3, 2};
            enemyTypes = new byte[] {1, 5};
            break;

        // Mission 1 falls into case 2 to share its kinds row, and the type list is replaced only
        // for mission 2; missions 3 and 4 pair the same way.
        case 1:
            enemyTypes = new byte[] {5, 2, 0};
        case 2:
            obstaclePlacement[2] = new short[] {1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 1, 2, 2, 1, 2, 1, 2};
            if(mission == 2)
                enemyTypes = new byte[] {4, 0};
            break;

        case 3:
            enemyTypes = new byte[] {5, 3, 0};
        case 4:
            obstaclePlacement[2] = new short[] {1, 1, 3, 3, 3, 3, 1, 3, 1, 3, 1, 1, 3, 3, 3, 1, 1, 1, 3, 3, 1};
            if(mission == 4)
                enemyTypes = new byte[] {0};
            break;

        case 5:
            spawnLimit = 14;
            enemyTypes = new byte[] {5};
            break;

        case 6:
            enemyTypes = new byte[] {0};
            spawnLimit = 8;
            break;

        case 7:
            obstaclePlacement[2] = new short[] {3, 1, 2, 3, 2, 2, 1, 2, 2, 3, 1, 2, 3, 2, 3, 1, 1, 3, 2, 3, 1};
            enemyTypes = new byte[] {0};
            break;

        default:
            break;
        }
        // A fresh start: saveGame runs while the previous values are still in place, before the
        // fields below are reset.
        if(!missionLoaded)
        {
            saveGame();
            missionLoaded = true;
            switch(mission)
            {
            case 0:
                playerX = 320;
                playerY = 256;
                playerAngle = 170;
                // Rows of enemyPositions: x, y, heading, type per enemy.
                enemyPositions = new int[][] {
                    {1536, 1280, 1024, 768, 512, 256, 0}, {1536, 1280, 1024, 768, 512, 256, 0},
                    {2, 2, 2, 2, 2, 2, 2}, {5, 1, 1, 1, 1, 5, 5}
                };
                enemiesAlerted = false;
                break;

            case 1:
                playerX = 960;
                playerY = 960;
                playerAngle = 275;
                enemyPositions = new int[][] {
                    {15776, 15392, 17136, 16672, 16048, 17584, 16224, 16480, 16480, 16720, 16720},
                    {15824, 16512, 15632, 16384, 17344, 17152, 16304, 16304, 16560, 16560, 16816},
                    {12, 12, 8, 12, 0, 4, 14, 14, 14, 14, 14}, {5, 0, 5, 5, 0, 5, 2, 2, 2, 2, 2}
                };
                enemiesAlerted = true;
                break;

            case 2:
                playerX = 960;
                playerY = 1024;
                playerAngle = 90;
                enemyPositions = new int[][] {
                    {15776, 16672, 17584, 17824, 18720, 19632, 16224, 16480, 16480, 16720, 16720,
                        18272, 18528, 18528, 18768, 18768},
                    {15824, 16384, 17152, 17872, 18432, 19200, 16304, 16304, 16560, 16560, 16816, 18352, 18352,
                        18608, 18608, 18864}, {12, 8, 12, 0, 4, 4, 2, 2, 2, 2, 2, 14, 14, 14, 14, 14},
                    {0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}
                };
                enemiesAlerted = true;
                break;

            case 3:
                playerX = 752;
                playerY = 752;
                playerAngle = 260;
                enemyPositions = new int[][] {
                    {12032, 13312, 14080, 15360, 16128, 11776, 18176, 19456, 20224, 12288, 12288},
                    {12288, 13056, 14336, 15104, 16384, 11776, 18432, 19200, 20580, 12032, 12288},
                    {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 2}, {5, 5, 0, 0, 5, 0, 0, 5, 0, 0, 3}
                };
                enemiesAlerted = false;
                break;

            case 4:
                playerX = 752;
                playerY = 752;
                playerAngle = 0;
                enemyPositions = new int[][] {{13312}, {12288}, {14}, {0}};
                enemiesAlerted = true;
                break;

            case 5:
            case 6:
            case 7:
                playerX = 1024;
                playerY = 1024;
                playerAngle = 90;
                enemyPositions = new int[][] {
                    {14336, 14336, 16384, 18432, 18432, 18432, 16384, 14336},
                    {16384, 14336, 14336, 14336, 16384, 18432, 18432, 18432}, {0, 2, 4, 6, 8, 10, 12, 14},
                    {0, 0, 0, 0, 0, 0, 0, 0}
                };
                spawnedCount = 0;
                enemiesAlerted = true;
                if(mission == 5)
                {
                    playerAngle = 270;
                    enemyPositions[3] = new int[] {5, 5, 5, 5, 5, 5, 5, 5};
                }
                break;

            default:
                break;
            }
            // Start positions are whole units scaled to 12 fractional bits.
            playerFixedX = playerX << 12;
            playerFixedY = playerY << 12;
            initEnemies();
            resetAmmo();
            playTime = 0;
            armor = 127;
            killsByType = null;
            killsByType = new short[6];
            killCount = 0;
            score = 0;
            damageShake = 0;
        }
        // Runs for fresh and resumed loads alike; enemies must already exist, from initEnemies or
        // loadGame.
        enemyTurning = new boolean[enemies.length];
        initObstacles();
        moveInput = 0;
        lastMoveInput = 0;
        turnInput = 0;
        groundHitFrame = -1;
        groundHit = false;
        // (angle * 512 / 45 + 128) >> 8 rounds angle / 22.5, and the index is 16 minus that,
        // modulo 16: 90 gives 4 and index 12, 170 gives 8 and index 8, 0 gives index 0.
        compassIndex = (byte)(16 - ((playerAngle << 9) / 45 + 128 >> 8 & 0xf) & 0xf);
        viewAngle = (short)playerAngle;
        moveSpeed = 2;
        recoilOffset = 0;
        turnSpeed = 5;
        lastMoveInput = 0;
        endCountdown = 0;
    }

    /**
     * Builds the two band images for the current wipe step: band 0 is a screen squeezed to
     * |transitionOffset| rows and centred; band 1, unless this is the last band, is the next band
     * of the old screen while the offset is negative, otherwise a second squeezed copy of height
     * |height - band - 2|.
     */
    private static void renderTransition(boolean entering)
    {
        try
        {
            transitionBands = null;
            transitionBands = new Image[2];
            Graphics[] bandGraphics = new Graphics[2];
            try
            {
                for(int i = 0; i < 2; i++)
                {
                    transitionBands[i] = Image.createImage(screenWidth, transitionBand);
                    bandGraphics[i] = transitionBands[i].getGraphics();
                    bandGraphics[i].setColor(0);
                    bandGraphics[i].fillRect(0, 0, screenWidth, transitionBand);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            int height = Math.abs(transitionOffset);
            int source = 0;
            // Source rows advance by band / height in 8.8 fixed point: for height 10, 22 * 409 >>
            // 4 = 562, about 2.2 rows per drawn row, and the 10 rows start at margin 6.
            int step = transitionBand * reciprocals[height] >> 4;
            int margin = transitionBand - height >> 1;
            int row = margin;
            // Each row is drawn by clipping to one line and offsetting the whole image so the
            // wanted source row lands on it.
            while(row < transitionBand - margin)
            {
                int sourceRow = source >> 8;
                // Band 0 shows the old screen while entering with a negative offset, and the new
                // screen once not entering.
                if(entering && transitionOffset < 0)
                {
                    bandGraphics[0].setClip(0, row, screenWidth, 1);
                    bandGraphics[0].drawImage(oldScreen, 0, row - (sourceRow + transitionY), 20);
                } else if(!entering)
                {
                    bandGraphics[0].setClip(0, row, screenWidth, 1);
                    bandGraphics[0].drawImage(newScreen, 0, row - (sourceRow + transitionY), 20);
                }
                row++;
                source += step;
            }
            // The eighth band has no band below it.
            if(transitionStep >= 7)
                return;
            if(transitionOffset < 0)
            {
                bandGraphics[1].setClip(0, 0, screenWidth, transitionBand);
                bandGraphics[1].drawImage(oldScreen, 0, -(transitionY + transitionBand), 20);
            } else
            {
                int nextHeight = Math.abs(height - transitionBand - 2);
                int nextSource = 0;
                int nextStep = transitionBand * reciprocals[nextHeight] >> 4;
                int nextMargin = transitionBand - nextHeight >> 1;
                int nextRow = nextMargin;
                while(nextRow < transitionBand - nextMargin)
                {
                    int sourceRow = nextSource >> 8;
                    if(transitionOffset > 0 && entering)
                    {
                        bandGraphics[1].setClip(0, nextRow, screenWidth, 1);
                        bandGraphics[1].drawImage(newScreen, 0, nextRow - (sourceRow + transitionY + transitionBand), 20);
                    } else if(!entering)
                    {
                        bandGraphics[1].setClip(0, nextRow, screenWidth, 1);
                        bandGraphics[1].drawImage(oldScreen, 0, nextRow - (sourceRow + transitionY + transitionBand), 20);
                    }
                    nextRow++;
                    nextSource += nextStep;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the frame buffer with a zeroed one each tick and drops the sprite overlay mask.
     */
    private static void clearFrame()
    {
        frameBuffer = null;
        overlayMask = null;
        frameBuffer = new int[11616];
    }

    /**
     * Applies a gameplay key (turn, move, fire, sound toggle) and tracks the cheat sequence pound,
     * star, digit, digit, star. A completed code acts at once: 11 refills ammunition, 55 marks
     * enemies destroyed, 89 spawns an enemy, 94 and 95 lower armor, 99 restores it, and 0..7 jump
     * to that mission through the briefing.
     */
    private static void handleGameKey(int keyCode)
    {
        byte previousPosition = cheatPosition;
        // Digit keys are recorded only at positions 2 and 3, and still act as normal keys below.
        if(cheatPosition < 4 && cheatPosition > 1 && keyCode <= KEY_NUM9 && keyCode >= KEY_NUM0)
        {
            // Digits land in cheatDigits[2] and [3], the slots the code is read from; the same
            // keys still move or turn below.
            cheatDigits[cheatPosition++] = (byte)(keyCode - KEY_NUM0);
        } else if(keyCode != KEY_STAR && keyCode != KEY_POUND)
        {
            cheatPosition = 0;
            cheatDigits = new byte[5];
            cheatActive = false;
        }
        switch(keyCode)
        {
        // The negative codes share cases with the digits 6, 4, 8 and 2.
        case -62:
        case KEY_NUM6:
            turnInput = 1;
            break;

        case -61:
        case KEY_NUM4:
            turnInput = -1;
            break;

        case -60:
        case KEY_NUM8:
            // Key 8 moves backward and key 2 forward; lastMoveInput keeps the direction for
            // coasting after release.
            moveInput = -1;
            lastMoveInput = -1;
            break;

        case -59:
        case KEY_NUM2:
            moveInput = 1;
            lastMoveInput = 1;
            break;

        case -26:
        case KEY_NUM5:
            // Fires only when the reload timer is done and ammunition remains.
            if(reloadTimer == 0 && ammo[1] != 0)
                fire();
            break;

        // Pound starts a sequence from any position and clears earlier digits.
        case KEY_POUND:
            cheatPosition = 1;
            cheatActive = false;
            cheatDigits = new byte[5];
            break;

        case KEY_STAR:
            if(cheatPosition == 1)
            {
                cheatPosition++;
                break;
            }
            if(cheatPosition == 4)
            {
                cheatPosition = 0;
                cheatActive = true;
                break;
            }
            cheatPosition = 0;
            break;

        // Toggles sound by flipping the sign of a magnitude-1 setting to magnitude 5: 1 becomes -5
        // and -1 becomes 5. updatePlayer counts it back to ±1, showing soundMessage meanwhile; a
        // press during that count only reselects the message.
        case KEY_NUM9:
            if(Math.abs(soundMode) == 1)
                soundMode = (byte)(-soundMode * 5);
            if(soundMode > 0)
            {
                soundMessage = new byte[] {7, 2, 19, 10, 47, 2, 10, 11, 30, 23, 5, 13};
                break;
            }
            soundMessage = new byte[] {7, 2, 19, 10, 47, 2, 27, 10, 11, 30, 23, 5, 13};
            break;

        default:
            break;
        }
        // Any key that did not advance the sequence resets it, including a second pound at
        // position 1.
        if(previousPosition == cheatPosition)
            cheatPosition = 0;
        if(cheatActive && cheatDigits != null)
        {
            // E.g. pound, star, 1, 1, star gives code 11.
            int code = cheatDigits[2] * 10 + cheatDigits[3];
            // Only a mission jump keeps cheatActive, for loadState to load the new mission. Left
            // set after the other codes, it made leaving for the menu drop the game that Continue
            // then resumes.
            cheatActive = code <= 7;
            switch(code)
            {
            case 11:
                ammo[1] = ammo[0];
                return;

            case 55:
                // Counts every enemy as killed, enough for missions 0, 1, 2 and 4; mission 3 also
                // has its last enemy destroyed, and 5 and 6 also reach the spawn limit and have
                // every enemy destroyed, matching checkMissionComplete.
                killCount = (byte)enemies.length;
                if(mission == 3)
                {
                    enemies[enemies.length - 1][14] = 3;
                    return;
                }
                if(mission != 5 && mission != 6)
                    break;
                spawnedCount = spawnLimit;
                for(int i = 0; i < enemies.length; i++)
                    enemies[i][14] = 3;
                break;

            case 89:
                {
                    // Picks random slots until one is not inactive and respawns it.
                    int slot;
                    while(enemies[slot = randomInt(enemies.length)][14] == -1);
                    spawnEnemy(slot);
                    return;
                }

            case 94:
                damageArmor(armor - 10);
                return;

            case 95:
                damageArmor(armor);
                return;

            case 99:
                damageArmor(-1);
                return;

            default:
                if(code <= 7 && code >= 0)
                {
                    // A jump ends the current game and requests the briefing; cheatActive stays
                    // true so unloadState and loadState free and reload the mission.
                    mission = (byte)code;
                    gameInProgress = false;
                    missionLoaded = false;
                    requestedState = 0;
                }
                break;
            }
        }
    }

    /**
     * Moves the highlight over six items with wrap-around, skipping item 1 when no game is in
     * progress and the mission is 0: down from 0 lands on 2 and up from 2 on 0. Selecting requests
     * the state numbered like the item; items 0 and 2 start missions 0 and 7 afresh, and item 1
     * keeps the current records only while a game is in progress.
     */
    private static void handleMenuKey(int keyCode)
    {
        switch(keyCode)
        {
        case -60:
        case KEY_NUM8:
            menuSelection = (byte)((menuSelection + 1) % 6);
            if(menuSelection == 1 && !gameInProgress && mission == 0)
                menuSelection++;
            forceRepaint = true;
            break;

        case -59:
        case KEY_NUM2:
            menuSelection = (byte)((menuSelection - 1 + 6) % 6);
            if(menuSelection == 1 && !gameInProgress && mission == 0)
                menuSelection--;
            forceRepaint = true;
            return;

        case -26:
        case -1:
            requestedState = menuSelection;
            if(menuSelection == 1)
            {
                if(!gameInProgress)
                {
                    missionLoaded = false;
                    return;
                }
                missionLoaded = true;
                return;
            }
            if(menuSelection == 0)
            {
                mission = 0;
                missionLoaded = false;
                return;
            }
            if(menuSelection == 2)
            {
                mission = 7;
                missionLoaded = false;
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Routes keys by state, only when no request or wipe is pending and the splash is gone, so a
     * key cannot start a second switch mid-transition.
     */
    public final void keyPressed(int keyCode)
    {
        if(requestedState == 111 && transitionPhase == 111 && logo == null)
        {
            switch(state)
            {
            case 0:
            case 1:
                switch(keyCode)
                {
                case -4:
                    // Toggles between briefing and gameplay: (0 + 1) & 1 = 1 and (1 + 1) & 1 = 0.
                    requestedState = (byte)(state + 1 & 1);
                    return;

                case -1:
                    requestedState = 110;
                    return;

                default:
                    if(state != 0)
                    {
                        handleGameKey(keyCode);
                        return;
                    }
                    return;
                }

            case 3:
            case 4:
                if(keyCode != -1 && keyCode != -26)
                    break;
                requestedState = 110;
                return;

            // On results the key picks what follows: a loss goes to state 20, winning mission 6
            // goes to the ending with the mission reset to 0, mode 7 returns to the menu, and any
            // other win goes to the next mission's briefing.
            case 10:
                if(keyCode == -1)
                {
                    if(endCountdown < 0)
                    {
                        requestedState = 20;
                        return;
                    }
                    if(mission == 6)
                    {
                        mission = 0;
                        requestedState = 30;
                        return;
                    }
                    if(mission == 7)
                    {
                        requestedState = 110;
                        return;
                    }
                    gameInProgress = false;
                    missionLoaded = false;
                    mission++;
                    requestedState = 0;
                    return;
                }
                break;

            case 20:
                // Retry: clearing missionLoaded makes loadMap restart the mission from its start
                // values.
                if(keyCode == -4)
                {
                    gameInProgress = false;
                    missionLoaded = false;
                    requestedState = 1;
                    return;
                }
                if(keyCode == -1)
                {
                    requestedState = 110;
                    return;
                }
                break;

            case 30:
            case 40:
                requestedState = 110;
                return;

            case 100:
                requestedState = 110;
                return;

            case 110:
                handleMenuKey(keyCode);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Clears turnInput or moveInput on release in gameplay; lastMoveInput stays, so updatePlayer
     * slows the player over a few frames instead of stopping at once.
     */
    public final void keyReleased(int keyCode)
    {
        if(state == 1)
        {
            switch(keyCode)
            {
            case -62:
            case -61:
            case KEY_NUM4:
            case KEY_NUM6:
                turnInput = 0;
                return;

            case -60:
            case -59:
            case KEY_NUM2:
            case KEY_NUM8:
                moveInput = 0;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Repeats are ignored; held keys act through the press and release state.
     */
    public final void keyRepeated(int keyCode)
    {
    }

    /**
     * Writes record 1 of store t80: mission, sound setting and a progress flag, then, only for a
     * game in progress, position, counters, enemy tables, kills and current ammo. loadGame reads
     * the same order, so both must change together. Returns false on any failure.
     */
    public static boolean saveGame()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("t80", true);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                output.writeByte(mission);
                output.writeByte(soundMode);
                // 1 or -1, so loadGame can test for a positive byte.
                output.writeByte(gameInProgress ? 1 : -1);
                if(gameInProgress)
                {
                    output.writeInt(playerAngle);
                    output.writeInt(playerFixedX);
                    output.writeInt(playerFixedY);
                    output.writeByte(spawnedCount);
                    output.writeInt(playTime);
                    output.writeShort(armor);
                    output.writeByte(damageShake);
                    output.writeBoolean(enemiesAlerted);
                    output.writeByte(killCount);
                    output.writeShort(score);
                    int rows = enemyPositions.length;
                    output.writeShort(rows);
                    for(int i = 0; i < rows; i++)
                    {
                        int length = enemyPositions[i].length;
                        output.writeShort(length);
                        for(int j = 0; j < length; j++)
                            output.writeInt(enemyPositions[i][j]);
                    }
                    int enemyCount = enemies.length;
                    output.writeShort(enemyCount);
                    for(int i = 0; i < enemyCount; i++)
                    {
                        int length = enemies[i].length;
                        output.writeShort(length);
                        for(int j = 0; j < length; j++)
                            output.writeShort(enemies[i][j]);
                    }
                    for(int i = 0; i < 6; i++)
                        output.writeShort(killsByType[i]);
                    output.writeShort(ammo[1]);
                }
                byte[] record = bytes.toByteArray();
                // An empty store gets its first record, which RMS numbers 1; later saves overwrite
                // record 1.
                if(store.getNumRecords() == 0)
                    store.addRecord(record, 0, record.length);
                else
                    store.setRecord(1, record, 0, record.length);
            }
            catch(IOException e)
            {
                return false;
            }
            finally
            {
                // Closed whatever happened, so a failed save does not leave the store open.
                store.closeRecordStore();
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Reads record 1 in saveGame's order. Opening without create throws when no store exists,
     * which returns false with the defaults kept. The ammunition maximum is rebuilt from the
     * restored mission before the saved count replaces ammo[1].
     */
    private static boolean loadGame()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("t80", false);
            try
            {
                byte[] record = store.getRecord(1);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
                mission = input.readByte();
                soundMode = input.readByte();
                if(input.readByte() > 0)
                {
                    gameInProgress = true;
                    playerAngle = input.readInt();
                    playerFixedX = input.readInt();
                    playerFixedY = input.readInt();
                    spawnedCount = input.readByte();
                    playTime = input.readInt();
                    armor = input.readShort();
                    damageShake = input.readByte();
                    enemiesAlerted = input.readBoolean();
                    killCount = input.readByte();
                    score = input.readShort();
                    short rows = input.readShort();
                    enemyPositions = new int[rows][];
                    for(int i = 0; i < rows; i++)
                    {
                        short length = input.readShort();
                        enemyPositions[i] = new int[length];
                        for(int j = 0; j < length; j++)
                            enemyPositions[i][j] = input.readInt();
                    }
                    short enemyCount = input.readShort();
                    enemies = new short[enemyCount][];
                    for(int i = 0; i < enemyCount; i++)
                    {
                        short length = input.readShort();
                        enemies[i] = new short[length];
                        for(int j = 0; j < length; j++)
                            enemies[i][j] = input.readShort();
                    }
                    killsByType = new short[6];
                    for(int i = 0; i < 6; i++)
                        killsByType[i] = input.readShort();
                    resetAmmo();
                    ammo[1] = input.readShort();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                return false;
            }
            finally
            {
                // Closed also when record 1 is missing or the record does not parse.
                store.closeRecordStore();
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Does two jobs told apart by thread. The MIDlet's thread shows the splash, then loops about
     * every 50 ms: it takes a pending request, steps the wipe and the unload and load it brackets,
     * advances gameplay, repaints and paces the frame, returning on a quit. Any other thread is
     * the loader thread, which redraws the loading dots every 200 ms until loadState makes state
     * equal nextState.
     */
    public final void run()
    {
        try
        {
            if(Thread.currentThread() == T80MIDlet.instance.thread)
            {
                paintScreen(screenGraphics);
                flushGraphics();
                try
                {
                    Thread.sleep(splashDelay);
                }
                catch(Exception e) { }
                logo = null;
                while(true)
                {
                    needsRepaint = false;
                    if(requestedState != 111)
                    {
                        nextState = requestedState;
                        requestedState = 111;
                        // Moving between the game group (0..2) and the rest, with a target below
                        // 5, first wipes to the loading screen and loads under it; every other
                        // move loads directly and wipes once.
                        if((nextState <= 2 && state > 2 || state <= 2 && nextState > 2) && nextState < 5)
                            transitionPhase = 0;
                        else
                            transitionPhase = 40;
                    }
                    if(transitionPhase != 111)
                    {
                        needsRepaint = true;
                        switch(transitionPhase)
                        {
                        case 0:
                            {
                                // paintScreen shows the loading screen while nextState differs
                                // from state, so nextState is set to state for the capture and
                                // restored after; the new image painted by startTransition is then
                                // the loading screen.
                                byte target = nextState;
                                nextState = state;
                                captureOldScreen();
                                nextState = target;
                                startTransition();
                                transitionPhase = 80;
                                break;
                            }

                        case 40:
                            {
                                byte target = nextState;
                                // After a phase-0 wipe the old image already holds the loading
                                // screen; a direct switch captures the current screen here.
                                if(oldScreen == null)
                                {
                                    nextState = state;
                                    captureOldScreen();
                                    nextState = target;
                                }
                                // Loading runs on this thread while the loader thread animates the
                                // dots.
                                unloadState(state, nextState);
                                loadState(state, nextState);
                                if(nextState == 5)
                                    return;
                                // The title appears without a wipe.
                                if(nextState != 100)
                                {
                                    startTransition();
                                    transitionPhase = 80;
                                    break;
                                }
                                transitionPhase = 111;
                                break;
                            }

                        case 80:
                            // Squeeze heights run -20, -15, -10, -5, 5, 10, 15, 20; 0 is skipped
                            // since reciprocals[0] is 0 and would give no source step. Past band -
                            // 2 (20) the band is done.
                            transitionOffset += 5;
                            bandFinished = false;
                            if(transitionOffset == 0)
                            {
                                firstTransitionStep = false;
                                transitionOffset += 5;
                            }
                            if(transitionOffset > transitionBand - 2)
                            {
                                transitionStep++;
                                bandFinished = true;
                                if(transitionStep >= 8)
                                {
                                    // After 8 bands: if the load already happened the wipe is
                                    // over; otherwise the loading screen is copied into oldScreen,
                                    // the loader thread starts and phase 40 loads.
                                    if(state == nextState)
                                    {
                                        transitionPhase = 111;
                                        oldScreen = null;
                                    } else
                                    {
                                        transitionPhase = 40;
                                        oldScreen.getGraphics().drawImage(newScreen, 0, 0, 20);
                                        loaderThread = new Thread(this);
                                        loaderThread.start();
                                    }
                                    transitionStep = 0;
                                    transitionPixels = 0;
                                    newScreen = null;
                                    transitionBands = null;
                                } else
                                {
                                    transitionOffset = 5;
                                    firstTransitionStep = false;
                                    transitionY += transitionBand;
                                    transitionPixels += bandArea;
                                }
                            }
                            if(transitionPhase != 111 && transitionPhase != 40)
                                renderTransition(firstTransitionStep);
                            break;

                        default:
                            break;
                        }
                    }
                    if(transitionPhase == 111)
                    {
                        switch(state)
                        {
                        case 1:
                            if(endCountdown == 0)
                            {
                                updatePlayer();
                                updateVisibility();
                                clearFrame();
                                renderScene();
                                needsRepaint = true;
                                long now = System.currentTimeMillis();
                                // lastTickTime briefly holds the elapsed milliseconds, which are
                                // added to playTime, before taking the current time.
                                lastTickTime = (int)(now - lastTickTime);
                                playTime = (int)(playTime + lastTickTime);
                                lastTickTime = now;
                                break;
                            }
                            // ±20 moves toward zero each frame while the message shows; at ±1 the
                            // results are requested, 19 frames after the end.
                            if(Math.abs(endCountdown) == 1)
                            {
                                requestedState = 10;
                                break;
                            }
                            endCountdown = (byte)(endCountdown < 0 ? endCountdown + 1 : endCountdown - 1);
                            needsRepaint = true;
                            break;

                        default:
                            break;
                        }
                    }
                    if(needsRepaint || forceRepaint)
                    {
                        forceRepaint = false;
                        paintScreen(screenGraphics);
                        flushGraphics();
                    }
                    try
                    {
                        // Busy-waits until 50 ms after the previous frame start, capping the loop
                        // near 20 frames per second.
                        long deadline = frameStartTime + 50L;
                        Thread.yield();
                        while(deadline >= System.currentTimeMillis());
                        frameStartTime = System.currentTimeMillis();
                    }
                    catch(Exception e) { }
                }
            }
            // Loader thread: cycles 0..3 dots until the load finishes.
            while(nextState != state)
            {
                loadingDots = (byte)(loadingDots + 1 & 3);
                paintScreen(screenGraphics);
                flushGraphics();
                try
                {
                    Thread.sleep(200L);
                }
                catch(Exception e) { }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Paints the current screen into a new off-screen image that the wipe starts from.
     */
    private static void captureOldScreen()
    {
        oldScreen = null;
        try
        {
            oldScreen = Image.createImage(screenWidth, screenHeight);
        }
        catch(Exception e) { }
        Graphics graphics = oldScreen.getGraphics();
        paintScreen(graphics);
    }

    /**
     * Paints the target screen into newScreen and resets the wipe to the first band at squeeze
     * height -(band - 2) = -20.
     */
    private static void startTransition()
    {
        loadingDots = 0;
        newScreen = null;
        try
        {
            newScreen = Image.createImage(screenWidth, screenHeight);
        }
        catch(Exception e) { }
        Graphics graphics = newScreen.getGraphics();
        paintScreen(graphics);
        transitionStep = 0;
        transitionPixels = 0;
        transitionY = 0;
        transitionOffset = (byte)(-transitionBand + 2);
        firstTransitionStep = true;
        renderTransition(firstTransitionStep);
    }

    /**
     * Advances one gameplay frame: moves and turns the player with ramping speeds and recoil,
     * blocks moves into enemy cells or off the map, tilts the horizon from ground heights beside
     * the player, updates enemies, resolves the shot, checks completion and counts down effects.
     * Returns whether the player moved or turned.
     */
    private static boolean updatePlayer()
    {
        int speed = 0;
        int shake = 0;
        boolean changed = false;
        // Speed follows the held key, or the last one while coasting; forward wins if either input
        // says forward.
        if(moveInput != 1 && lastMoveInput != 1)
        {
            if(moveInput == -1 || lastMoveInput == -1)
                speed = -moveSpeed;
        } else
        {
            speed = moveSpeed;
        }
        int forward = speed + recoilOffset;
        // After a shot sets -8, the offset added over successive frames is -8, +8, -2, +2, then 0,
        // so the jolt nets no distance.
        if(recoilOffset < 0)
        {
            recoilOffset = (byte)(-recoilOffset);
        } else if(recoilOffset > 0)
        {
            recoilOffset = (byte)(-(recoilOffset - 6));
            if(recoilOffset > 0)
                recoilOffset = 0;
        }
        // While damageShake is above 8 (10 and 9 after a hit) the player is pushed 2 units
        // sideways, alternating direction.
        if(damageShake > 8)
        {
            if((damageShake & 1) == 0)
                shake = 2;
            else
                shake = -2;
        }
        if(turnInput != 0)
        {
            // Turn input 1 lowers the angle; with the ramp below the steps run 5, 8, 11, 14, 17,
            // then 15 each frame.
            playerAngle += turnInput == 1 ? -turnSpeed : turnSpeed;
            if(playerAngle >= 360)
                playerAngle -= 360;
            else if(playerAngle < 0)
                playerAngle += 360;
            viewAngle = (short)playerAngle;
            compassIndex = (byte)(16 - ((playerAngle << 9) / 45 + 128 >> 8 & 0xf) & 0xf);
            changed = true;
        }
        if(forward != 0 || shake != 0)
        {
            // Forward along the heading plus sideways shake, divided by 16; positive sines
            // decrease y.
            int deltaX = forward * cos(playerAngle) - shake * sin(playerAngle) >> 4;
            int deltaY = -shake * cos(playerAngle) - forward * sin(playerAngle) >> 4;
            int newX = playerFixedX + deltaX;
            int newY = playerFixedY + deltaY;
            // Cell from bits 14 up of each coordinate, the same grid as occupiedCells.
            int cell = (newY >> 7 & mapMaskY) + (newX >> 14 & mapMaskX);
            // Only enemy entries (from obstacleCount on) block the player; a blocked move keeps
            // the old position and zeroes the speed needle.
            for(int i = obstacleCount; i < occupiedCells.length; i++)
            {
                if(occupiedCells[i] == cell)
                {
                    newX = playerFixedX;
                    newY = playerFixedY;
                    speedLevel = 0;
                }
            }
            // Each axis is held separately at 0..8388607 (0..2047 whole units), so motion along
            // the edge still works.
            if(newX > 8388607 || newX < 0)
            {
                newX = playerFixedX;
                boundaryWarning = 5;
            }
            playerFixedX = newX;
            playerX = playerFixedX >> 12;
            if(newY > 8388607 || newY < 0)
            {
                newY = playerFixedY;
                boundaryWarning = 5;
            }
            playerFixedY = newY;
            playerY = playerFixedY >> 12;
            changed = true;
        }
        if(boundaryWarning != 0)
        {
            boundaryWarning--;
            messageText = new byte[] {21, 14, 4, 0, 47, 13, 5, 18};
        }
        // Samples ground on both sides perpendicular to the heading: left 100 and right 60 give
        // average 80 and half-difference 20, so horizon 70 - (80 * 55 >> 8) = 53 and tilt 20 * 55
        // >> 8 = 4, giving leftHorizon 57, rightHorizon 49 and horizonTilt -8.
        int sideX = cos(playerAngle - 90) << 1;
        int sideY = sin(playerAngle - 90) << 1;
        int leftX = playerFixedX - sideX;
        int leftY = playerFixedY + sideY;
        int rightX = playerFixedX + sideX;
        int rightY = playerFixedY - sideY;
        leftGroundHeight = (short)(heightAt(leftX, leftY) - (shake << 2));
        rightGroundHeight = (short)(heightAt(rightX, rightY) + (shake << 2));
        int average = rightGroundHeight + leftGroundHeight >> 1;
        int half = leftGroundHeight - rightGroundHeight >> 1;
        int tilt = half * 55 >> 8;
        int horizon = 70 - (average * 55 >> 8);
        leftHorizon = (short)(horizon + tilt);
        rightHorizon = (short)(horizon - tilt);
        horizonTilt = (short)(byte)(rightHorizon - leftHorizon);
        updateEnemies();
        // The shot resolves with 100 damage on the first update after fire(), when the timer still
        // equals ammo[2]; completion is only checked when no reload is running.
        if(reloadTimer != 0)
        {
            if(reloadTimer == ammo[2])
                applyHit(100);
            if((reloadTimer & 1) == 0)
                ammoIconVisible = !ammoIconVisible;
            reloadTimer--;
        } else
        {
            ammoIconVisible = true;
            if(state == 1)
                checkMissionComplete();
        }
        if(moveInput != 0)
        {
            // A held move ramps the step 2, 3, 4, 6, 9, 13, 19, 28, then 25; after release it
            // decays 25, 13, 7, 4, 3 and ends at 2, which also clears lastMoveInput.
            moveSpeed = (byte)(moveSpeed >= 25 ? 25 : moveSpeed + (moveSpeed >> 1));
            speedLevel = (byte)(speedLevel >= 10 ? 10 : speedLevel + 1);
            leverSwing += forward < 0 ? 1 : -1;
            if(leverSwing > 8)
                leverSwing = 8;
            else if(leverSwing < -8)
                leverSwing = -8;
        } else if(lastMoveInput != 0 && moveSpeed > 2)
        {
            moveSpeed -= (byte)(moveSpeed - 1 >> 1);
            speedLevel = (byte)(speedLevel <= 0 ? 0 : speedLevel - 1);
            rpmLevel--;
            leverSwing += forward < 0 ? -1 : 1;
        } else
        {
            moveSpeed = 2;
            lastMoveInput = 0;
            speedLevel = 0;
            leverSwing = 0;
        }
        if(turnInput != 0)
        {
            // Track swings move in opposite directions while turning, clamped to -8..8, and reset
            // when turning stops.
            turnSpeed = (byte)(turnSpeed >= 15 ? 15 : turnSpeed + 3);
            if(turnInput < 0)
            {
                leftTrackSwing--;
                rightTrackSwing++;
            } else
            {
                leftTrackSwing++;
                rightTrackSwing--;
            }
            if(leftTrackSwing > 8)
                leftTrackSwing = 8;
            else if(leftTrackSwing < -8)
                leftTrackSwing = -8;
            if(rightTrackSwing > 8)
                rightTrackSwing = 8;
            else if(rightTrackSwing < -8)
                rightTrackSwing = -8;
        } else
        {
            turnSpeed = 5;
            rightTrackSwing = 0;
            leftTrackSwing = 0;
        }
        // Armor at 0 ends the mission only after the hit shake has run out.
        if(damageShake != 0)
        {
            damageShake--;
        } else if(armor <= 0)
        {
            armor = 0;
            endCountdown = -20;
            messageText = resultMessage(endCountdown);
        }
        // Ground hit frames 0, 1, 2, then cleared.
        if(groundHitFrame != -1)
        {
            groundHitFrame = (byte)(groundHitFrame + 1 & 3);
            if(groundHitFrame == 3)
            {
                groundHitFrame = -1;
                groundHit = false;
            }
        }
        // Counts soundMode back toward ±1 one per frame; at ±1 the message goes.
        if(soundMessage != null)
        {
            if(soundMode > 1)
                soundMode--;
            else if(soundMode < -1)
                soundMode++;
            else
                soundMessage = null;
        }
        return changed;
    }

    /**
     * Wins missions 0, 1, 2 and 4 when every enemy is killed, 3 when its last enemy is no longer
     * active, and 5 and 6 when more than spawnLimit spawns have happened and every enemy is
     * destroyed or inactive; mode 7 never completes. A win starts the countdown at 20.
     */
    private static void checkMissionComplete()
    {
        boolean complete = false;
        switch(mission)
        {
        case 0:
        case 1:
        case 2:
        case 4:
            if(enemies.length == killCount)
                complete = true;
            break;

        case 3:
            if(enemies[enemies.length - 1][14] != 1)
                complete = true;
            break;

        case 5:
        case 6:
            if(spawnedCount > spawnLimit)
            {
                complete = true;
                for(int i = 0; i < enemies.length; i++)
                {
                    if(enemies[i][14] != 3 && enemies[i][14] != -1)
                    {
                        complete = false;
                        break;
                    }
                }
            }
            break;

        default:
            break;
        }
        if(complete)
        {
            endCountdown = 20;
            messageText = resultMessage(endCountdown);
        }
    }

    /**
     * Per enemy per frame: non-active enemies step a four-frame animation and then become active
     * or destroyed, or in missions 5..7 are recycled once a wreck is out of view; active enemies
     * other than types 2 and 4 count an attack timer, may fire, then patrol or chase and step 8
     * units, avoiding occupied cells. An exception for one enemy is printed and the others still
     * update.
     */
    private static void updateEnemies()
    {
        for(int i = 0; i < enemies.length; i++)
        {
            try
            {
                if(enemies[i][14] != 1)
                {
                    if(enemies[i][14] != -1)
                    {
                        // Animation 0..3; when it wraps, a hit (2) or firing (4) enemy becomes
                        // active again, or destroyed (3) if its health is gone.
                        enemies[i][13] = (short)(enemies[i][13] + 1 & 3);
                        if(enemies[i][14] != 3)
                        {
                            if(enemies[i][13] == 0)
                            {
                                if(enemies[i][12] <= 0)
                                    enemies[i][14] = 3;
                                else
                                    enemies[i][14] = 1;
                            }
                        } else if((mission > 6 || mission == 5 || mission == 6) && enemies[i][15] < 0)
                        {
                            enemies[i][14] = -1;
                            int slot = randomInt(enemies.length);
                            if(enemies[slot][14] == -1 && (spawnedCount <= spawnLimit || mission > 6))
                            {
                                spawnedCount++;
                                spawnEnemy(slot);
                            }
                        }
                    }
                } else if(enemies[i][10] != 2 && enemies[i][10] != 4)
                {
                    // Every 21 frames a type 0 or 5 enemy nearer than 600 with facing frame 0, 1
                    // or 15 fires: three times in four it takes its damage off the armor and
                    // starts the shake, and either way it shows the firing frame and plays the
                    // sound.
                    if(enemies[i][0] >= 20)
                    {
                        if((enemies[i][10] == 0 || enemies[i][10] == 5) && enemies[i][3] < 600
                                && (enemies[i][4] < 2 || enemies[i][4] > 14))
                        {
                            if(randomInt(4) != 0)
                            {
                                damageArmor(enemies[i][1]);
                                damageShake = 10;
                            }
                            enemies[i][4] = 0;
                            enemies[i][13] = 0;
                            enemies[i][14] = 4;
                            playSound(1);
                        }
                        enemies[i][0] = 0;
                    } else
                    {
                        enemies[i][0]++;
                    }
                    // x, y, bearing, heading, type
                    int[] unit = new int[5];
                    unit[0] = enemyPositions[0][i];
                    unit[1] = enemyPositions[1][i];
                    unit[2] = enemies[i][11];
                    unit[3] = enemies[i][5];
                    unit[4] = enemies[i][10];
                    // In mission 3, units other than type 3 stay put beyond distance 1024, and the
                    // alert flag is set or cleared by each such enemy in turn.
                    if(mission == 3 && enemies[i][10] != 3)
                    {
                        if(enemies[i][3] >= 1024)
                        {
                            enemiesAlerted = false;
                            continue;
                        }
                        enemiesAlerted = true;
                    }
                    // Patrol (types other than 0 and 5, or before the alert): after a bump the
                    // unit heads for direction 2, 4 or 0 by comparing its own x and y; otherwise
                    // it keeps its heading.
                    if(enemies[i][10] != 0 && enemies[i][10] != 5 || !enemiesAlerted)
                    {
                        if(enemyTurning[i])
                        {
                            enemyTurning[i] = false;
                            if(unit[0] == unit[1])
                            {
                                if(unit[3] != 2)
                                {
                                    turnTowards(unit, (short)2);
                                    enemyTurning[i] = true;
                                }
                            } else if(unit[0] > unit[1])
                            {
                                if(unit[3] != 4)
                                    turnTowards(unit, (short)4);
                                enemyTurning[i] = true;
                            } else
                            {
                                if(unit[3] != 0)
                                    turnTowards(unit, (short)0);
                                enemyTurning[i] = true;
                            }
                        }
                    } else
                    {
                        // Chase: when facing away or out of view, turns one step toward the
                        // reverse of its bearing as a 16-direction heading, and stops moving
                        // within distance 200.
                        if(enemies[i][4] >= 2 && enemies[i][4] <= 14 || enemies[i][15] < 0)
                        {
                            turnTowards(unit, (short)(16 - (((unit[2] + 180) % 360 << 9) / 45 + 128 >> 8 & 0xf) & 0xf));
                            enemies[i][5] = (short)unit[3];
                        }
                        if(enemies[i][3] < 200)
                            continue;
                    }
                    moveForward(unit);
                    // On entering another object's cell the unit goes back to its old spot, marks
                    // itself turning, rotates one step and moves once more, without a second cell
                    // check.
                    int cell = (unit[1] << 1 & mapMaskY) + (unit[0] >> 6 & mapMaskX);
                    int other = 0;
                    while(other < occupiedCells.length)
                    {
                        if(occupiedCells[other] != cell || other == i + obstacleCount)
                        {
                            other++;
                            continue;
                        }
                        unit[0] = enemyPositions[0][i];
                        unit[1] = enemyPositions[1][i];
                        enemyTurning[i] = true;
                        turnTowards(unit, (short)-1);
                        moveForward(unit);
                        break;
                    }
                    int newCell = (unit[1] << 1 & mapMaskY) + (unit[0] >> 6 & mapMaskX);
                    occupiedCells[i + obstacleCount] = newCell;
                    enemyPositions[0][i] = unit[0];
                    enemyPositions[1][i] = unit[1];
                    enemies[i][5] = (short)unit[3];
                    enemies[i][2] = heightAt(enemyPositions[0][i], enemyPositions[1][i]);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a heading one step (2 of 16) toward an even target: it counts +2 steps needed, up to
     * 4, and turns -2 when 4 or more are needed, +2 otherwise. Heading 2 with target 12 needs 4,
     * so it becomes 0; with target 6 it needs 2, so it becomes 4. Target -1 always turns +2.
     */
    private static void turnTowards(int[] unit, short target)
    {
        if(target != -1)
        {
            short aligned = (short)(target >> 1 << 1);
            if(aligned == unit[3])
                return;
            int heading = unit[3];
            int steps = 0;
            while(heading != aligned)
            {
                heading = heading + 2 & 0xf;
                if(++steps >= 4)
                    break;
            }
            if(steps >= 4)
            {
                unit[3] = (short)(unit[3] - 2 & 0xf);
                return;
            }
            unit[3] = (short)(unit[3] + 2 & 0xf);
            return;
        }
        unit[3] = (short)(unit[3] + 2 & 0xf);
    }

    /**
     * Steps a unit 8 units along its heading.
     */
    private static void moveForward(int[] unit)
    {
        move((byte)unit[3], unit, 8);
    }

    /**
     * Moves a unit by distance along heading 0 (+x), 4 (+y), 8 (-x), 12 (-y) or the diagonals 2,
     * 6, 10, 14; odd headings do not move. A move outside 0..32767 is undone: type 0 turns
     * instead, and any other type starts the losing countdown if the game is still running.
     */
    private static void move(byte direction, int[] unit, int distance)
    {
        int x = unit[0];
        int y = unit[1];
        switch(direction)
        {
        case 0:
            x += distance;
            break;

        case 2:
            y += distance;
            x += distance;
            break;

        case 4:
            y += distance;
            break;

        case 6:
            x -= distance;
            y += distance;
            break;

        case 8:
            x -= distance;
            break;

        case 10:
            y -= distance;
            x -= distance;
            break;

        case 12:
            y -= distance;
            break;

        case 14:
            y -= distance;
            x += distance;
            break;

        default:
            break;
        }
        if(y < 0 || y > 32767 || x < 0 || x > 32767)
        {
            if(unit[4] == 0)
            {
                turnTowards(unit, (short)-1);
            } else if(endCountdown == 0)
            {
                endCountdown = -20;
                messageText = resultMessage(endCountdown);
            }
            x = unit[0];
            y = unit[1];
        }
        unit[0] = x;
        unit[1] = y;
    }

    /**
     * Starts the reload, the recoil jolt and the sound; ammunition drops only in missions 0..6.
     * updatePlayer tests the hit on the next update.
     */
    private static void fire()
    {
        reloadTimer = (byte)ammo[2];
        recoilOffset = -8;
        if(mission <= 6)
            ammo[1]--;
        playSound(1);
    }

    /**
     * Hits the nearest visible enemy whose screen span, widened by 10 on each side, covers centre
     * column 66; the list is sorted farthest first, so the scan runs backward and stops at the
     * first hit. An enemy centred at 80 and 20 wide spans 70..90, widened 60..100, and is hit.
     * Enemies already in hit status 2 are skipped, and a miss starts the ground explosion.
     */
    private static void applyHit(int damage)
    {
        boolean missed = true;
        for(int i = visibleObjects.length - 1; i >= 0; i--)
        {
            if(visibleObjects[i] != -1 && objectIndex[visibleObjects[i]] != -1 && visibleObjects[i] >= obstacleCount)
            {
                byte enemy = objectIndex[visibleObjects[i]];
                int left;
                if(enemies[enemy][14] != 2 && (left = enemies[enemy][9] - (enemies[enemy][6] >> 1)) - 10 < 66 && left + enemies[enemy][6] + 10 > 66)
                {
                    enemies[enemy][12] -= damage;
                    missed = false;
                    if(mission == 0)
                        enemiesAlerted = true;
                    // A kill scores by type only once, since a wreck (status 3) hit again adds
                    // nothing; health is clamped at 0 and a random inactive slot may respawn.
                    if(enemies[enemy][12] <= 0)
                    {
                        enemies[enemy][12] = 0;
                        if(enemies[enemy][14] != 3)
                        {
                            switch(enemies[enemy][10])
                            {
                            case 0:
                                score += 40;
                                break;

                            case 1:
                                score += 20;
                                break;

                            case 2:
                                score += 10;
                                break;

                            case 3:
                                score += 15;
                                break;

                            case 4:
                                score += 5;
                                break;

                            case 5:
                                score += 30;
                                break;

                            default:
                                break;
                            }
                            killsByType[enemies[enemy][10]]++;
                            killCount++;
                        }
                        int slot = randomInt(enemies.length);
                        if(enemies[slot][14] == -1 && (spawnedCount <= spawnLimit || mission > 6))
                        {
                            spawnedCount++;
                            spawnEnemy(slot);
                        }
                    }
                    // Every hit, lethal or not, plays the four-frame hit animation, after which
                    // updateEnemies makes the enemy active or destroyed.
                    enemies[enemy][14] = 2;
                    enemies[enemy][13] = 0;
                    break;
                }
            }
        }
        if(missed && groundHitFrame == -1)
        {
            groundHit = true;
            groundHitFrame = 0;
        }
    }

    /**
     * Changes armor and rebuilds the armor bar: -1 restores 127, 0 or more subtracts with a floor
     * of 0 and vibrates for 200 ms, other negatives change nothing. Each opaque pixel of the full
     * bar takes the background pixel's channels blended with 15 for red and 0 for green and blue
     * at level armor >> 2 (31 at full armor); other pixels stay transparent.
     */
    private static void damageArmor(int amount)
    {
        if(amount == -1)
        {
            armor = 127;
        } else if(amount >= 0)
        {
            armor -= amount;
            if(armor < 0)
                armor = 0;
            try
            {
                T80MIDlet.display.vibrate(200);
            }
            catch(Exception e) { }
        }
        int level = armor >> 2;
        int[] fullPixels = new int[870];
        armorImages[1].getRGB(fullPixels, 0, 58, 0, 0, 58, 15);
        int[] basePixels = new int[870];
        armorImages[0].getRGB(basePixels, 0, 58, 0, 0, 58, 15);
        int[] pixels = new int[870];
        for(int i = 0; i < 870; i++)
        {
            int pixel = fullPixels[i];
            if((pixel >> 24 & 0xff) == 255)
            {
                int base = basePixels[i];
                short red = blendTable[base >> 20 & 0xf][15][level];
                short green = blendTable[base >> 12 & 0xf][0][level];
                short blue = blendTable[base >> 4 & 0xf][0][level];
                pixels[i] = 0xff000000 | (short)(red << 4 | red) << 16 | (short)(green << 4 | green) << 8
                        | (short)(blue << 4 | blue);
            }
        }
        try
        {
            armorImages[2] = Image.createRGBImage(pixels, 58, 15, true);
        }
        catch(Exception e) { }
    }

    /**
     * Reuses slot for a new active enemy 1024..2032 units (64..127 map cells) from the player. It
     * is placed in direction (slot * 2 + 8) & 15, or, where that passes the map edge, the next
     * direction that does not, and it starts facing back toward the player. Missions 0..6 use the
     * last type in enemyTypes, mission 7 uses type 0.
     */
    private static void spawnEnemy(int slot)
    {
        int offset = randomInt(64);
        // x, y, bearing, heading, type as move reads them. Type 0 makes move turn the heading at the
        // edge and keep the position, so the loop below tries the next direction until the heading
        // stays.
        int[] unit = {playerFixedX >> 8, playerFixedY >> 8, 0, 0, 0};
        byte type = 0;
        if(mission <= 6)
        {
            if(slot >= enemies.length)
                slot = enemies.length - 1;
            type = enemyTypes[enemyTypes.length - 1];
        }
        unit[3] = (slot << 1) + 8 & 0xf;
        int direction;
        do
        {
            direction = unit[3];
            move((byte)direction, unit, 64 + offset << 4);
        }
        while(unit[3] != direction);
        enemyPositions[0][slot] = (short)unit[0];
        enemyPositions[1][slot] = (short)unit[1];
        enemies[slot][10] = type;
        enemies[slot][0] = 0;
        enemies[slot][1] = enemyStats[enemies[slot][10]][1];
        enemies[slot][2] = heightAt(enemyPositions[0][slot], enemyPositions[1][slot]);
        enemies[slot][3] = -1;
        enemies[slot][4] = -1;
        enemies[slot][5] = (short)(unit[3] + 8 & 0xf);
        enemies[slot][6] = -1;
        enemies[slot][7] = -1;
        enemies[slot][8] = -1;
        enemies[slot][9] = -1;
        enemies[slot][11] = -1;
        enemies[slot][12] = enemyStats[enemies[slot][10]][0];
        enemies[slot][13] = 0;
        enemies[slot][14] = 1;
        enemies[slot][15] = -1;
    }

    /**
     * Blends the two terrain tiles' colors at the same texel, each 4-bit channel through
     * blendTable at level light >> 2, and returns an opaque ARGB4444 color.
     */
    private static short groundColor(int fracX, int fracY, byte light)
    {
        int shade = light >> 2;
        short colorA = palette[terrainColorsA[fracX + (fracY << mapShift)]];
        short colorB = palette[terrainColorsB[fracX + (fracY << mapShift)]];
        return (short)(0xf000 | blendTable[colorA >> 8 & 0xf][colorB >> 8 & 0xf][shade] << 8
                | blendTable[colorA >> 4 & 0xf][colorB >> 4 & 0xf][shade] << 4 | blendTable[colorA & 0xf][colorB & 0xf][shade]);
    }

    /**
     * Passes each 4-bit channel through fogTable at level distance >> 2 and forces the alpha
     * nibble to 15.
     */
    private static short fogColor(int color, int distance)
    {
        int shade = distance >> 2;
        return (short)(0xf000 | fogTable[color >> 8 & 0xf][shade] << 8 | fogTable[color >> 4 & 0xf][shade] << 4
                | fogTable[color & 0xf][shade]);
    }

    /**
     * Sprite facing 0..15 of an enemy seen along a bearing: (8 - (heading - view direction)) mod
     * 16, with the view direction rounded to a sixteenth turn as for compassIndex. Heading 4 seen
     * along view direction 12 gives 0, the frame updateEnemies treats as facing the player.
     */
    private static byte enemyFacing(int angle, int enemy)
    {
        int viewDirection = 16 - ((angle << 9) / 45 + 128 >> 8) & 0xf;
        return (byte)(24 - (enemies[enemy][5] - viewDirection & 0xf) & 0xf);
    }

    /**
     * For each object computes bearing and distance from the player, gives those in view a screen
     * x, size and snapped depth, and lists them farthest first. In view means within 32 degrees of
     * the heading and nearer than 600, or within 77 degrees and nearer than 20.
     */
    private static void updateVisibility()
    {
        objectsVisible = false;
        visibleObjects = null;
        enemyColumns = null;
        enemyColumns = new short[enemies.length][];
        visibleObjects = new byte[objectIndex.length];
        int[] distances = new int[objectIndex.length];
        for(int i = 0; i < visibleObjects.length; i++)
        {
            visibleObjects[i] = -1;
            distances[i] = -1;
        }
        objectDepthRows = null;
        objectDepthRows = new int[objectIndex.length];
        // Field of view is playerAngle ± 32; when it reaches past 360, bearings below the excess
        // are lifted by 360: angle 350 gives 318..382, and a bearing of 10 is tested as 370.
        int fromAngle = playerAngle - 32;
        int toAngle = playerAngle + 32;
        int screenX = 0;
        byte wrap = 0;
        if(fromAngle < 0)
        {
            fromAngle += 360;
            toAngle += 360;
        }
        if(toAngle > 360)
            wrap = (byte)(toAngle - 360);
        int visibleCount = 0;
        try
        {
            for(int i = 0; i < objectIndex.length; i++)
            {
                if(objectIndex[i] != -1)
                {
                    boolean isObstacle = false;
                    int index = i - obstacleCount;
                    if(i < obstacleCount)
                    {
                        isObstacle = true;
                        index = i;
                    }
                    int size = -1;
                    int objectX;
                    int objectY;
                    int viewerX;
                    int viewerY;
                    if(isObstacle)
                    {
                        objectX = obstacles[index][0];
                        objectY = obstacles[index][1];
                        // Obstacles repeat every 2048 units: the viewer is taken modulo 2048, and
                        // one side is shifted by 2048 when the two sit within 592 of opposite
                        // edges.
                        viewerX = playerFixedX >> 8 & 0x7ff;
                        viewerY = playerFixedY >> 8 & 0x7ff;
                        // obstacles repeat every 2048 units
                        if(viewerX > 1456 && objectX < 592)
                            objectX += 2048;
                        if(viewerY > 1456 && objectY < 592)
                            objectY += 2048;
                        if(viewerX < 592 && objectX > 1456)
                            viewerX += 2048;
                        if(viewerY < 592 && objectY > 1456)
                            viewerY += 2048;
                    } else
                    {
                        // Inactive slots keep their old distance and are skipped.
                        if(enemies[index][14] == -1)
                            continue;
                        objectX = enemyPositions[0][index];
                        objectY = enemyPositions[1][index];
                        viewerX = playerFixedX >> 8;
                        viewerY = playerFixedY >> 8;
                        // Cleared here and set to 1 below only if the enemy lands on screen.
                        enemies[index][15] = -1;
                    }
                    int dx = objectX - viewerX;
                    int dy = viewerY - objectY;
                    int absX = Math.abs(dx);
                    int absY = Math.abs(dy);
                    int angle;
                    // Angle from the arctan table over the smaller-to-larger ratio, then moved
                    // into the right quadrant; dx = -50, dy = 20 gives ratio 409 and angle 180 -
                    // arctanTable[409].
                    if(absX >= absY)
                    {
                        int ratio = (absY << 10) / absX;
                        angle = arctanTable[ratio];
                    } else
                    {
                        int ratio = (absX << 10) / absY;
                        angle = 90 - arctanTable[ratio];
                    }
                    if(dy < 0)
                    {
                        if(dx < 0)
                            angle += 180;
                        else
                            angle = 360 - angle;
                    } else if(dx < 0)
                    {
                        angle = 180 - angle;
                    }
                    if(angle < wrap)
                        angle += 360;
                    int halfTurn;
                    int distance;
                    // Distance divides the coordinate difference by the sine, or by the cosine
                    // within 15 degrees of 0 or 180, where the sine is small.
                    if((halfTurn = angle % 180) > 15 && halfTurn < 165)
                        distance = Math.abs((dy << 12) / sin(angle));
                    else
                        distance = Math.abs((dx << 12) / cos(angle));
                    if(angle >= fromAngle && angle <= toAngle && distance < 600 || angle >= fromAngle - 45 && angle <= toAngle + 45 && distance < 20)
                    {
                        objectsVisible = true;
                        // Depth is 4 * sqrt(distance), snapped to a neighbouring entry of
                        // depthSteps: the upper one when it is farther from the value than the
                        // lower, else the lower. Distance 100 gives 40 and step 38; a depth of 39
                        // gives 42. Values of 97 or more stay unsnapped.
                        int depth = sqrt(distance) << 2;
                        objectDepthRows[i] = depth;
                        int step = 0;
                        while(step < depthSteps.length)
                        {
                            if(depthSteps[step] <= objectDepthRows[i])
                            {
                                step++;
                                continue;
                            }
                            if(depthSteps[step] - objectDepthRows[i] > objectDepthRows[i] - depthSteps[step - 1])
                                objectDepthRows[i] = depthSteps[step];
                            else
                                objectDepthRows[i] = depthSteps[step - 1];
                            break;
                        }
                        // Bearing to screen x: (toAngle - angle) * 256 / 124, so toAngle maps to 0
                        // and fromAngle to 132, and larger bearings lie further left.
                        screenX = (toAngle - angle << 8) / 124;
                        if(isObstacle)
                        {
                            // Screen height 12000 / (distance + 50), e.g. 100 rows at distance 70;
                            // the width keeps the sprite's aspect.
                            obstacles[index][7] = (short)(12000 / (distance + 50));
                            size = obstacles[index][4] * obstacles[index][7] / obstacles[index][5];
                        } else
                        {
                            enemies[index][4] = enemyFacing(angle, index);
                            if(enemies[index][14] == 4)
                                enemies[index][4] = 0;
                            // Enemies use 8000 / (distance + 50); type 2 is a quarter taller and a
                            // hit enemy half again taller, its width then computed against the
                            // sprite height plus 15 or 30.
                            enemies[index][7] = (short)(8000 / (distance + 50));
                            if(enemies[index][10] == 2)
                                enemies[index][7] += enemies[index][7] >> 2;
                            if(enemies[index][14] == 2)
                            {
                                enemies[index][7] += enemies[index][7] >> 1;
                                if(enemies[index][10] != 0 && enemies[index][10] != 2)
                                {
                                    if(enemies[index][10] != 1 && enemies[index][10] != 3 && enemies[index][10] != 4 && enemies[index][10] != 5)
                                        size = enemySpriteWidths[enemies[index][10]][enemies[index][4]] * enemies[index][7]
                                                / (enemySpriteHeights[enemies[index][10]][enemies[index][4]] + 30);
                                    else
                                        size = enemySpriteWidths[enemies[index][10]][enemies[index][4]] * enemies[index][7]
                                                / (enemySpriteHeights[enemies[index][10]][enemies[index][4]] + 15);
                                } else
                                {
                                    size = enemySpriteWidths[enemies[index][10]][enemies[index][4]] * enemies[index][7]
                                            / (enemySpriteHeights[enemies[index][10]][enemies[index][4]] + 30);
                                }
                            } else
                            {
                                size = enemySpriteWidths[enemies[index][10]][enemies[index][4]] * enemies[index][7] / enemySpriteHeights[enemies[index][10]][enemies[index][4]];
                            }
                        }
                    }
                    if(isObstacle)
                    {
                        obstacles[index][3] = (short)distance;
                        obstacles[index][11] = (short)angle;
                    } else
                    {
                        enemies[index][3] = (short)distance;
                        enemies[index][11] = (short)angle;
                    }
                    distances[i] = distance;
                    // Only objects with a positive width enter the list, so it stays packed from
                    // the start.
                    if(size > 0)
                    {
                        if(isObstacle)
                        {
                            obstacles[index][9] = (short)screenX;
                            obstacles[index][6] = (short)size;
                        } else
                        {
                            enemies[index][9] = (short)screenX;
                            enemies[index][6] = (short)size;
                            enemyColumns[index] = new short[size + 1 >> 1];
                            enemies[index][15] = 1;
                        }
                        visibleObjects[visibleCount] = (byte)i;
                        visibleCount++;
                    }
                }
            }
            // farthest objects first
            for(int i = 0; i < visibleObjects.length - 1; i++)
            {
                // Swaps whenever a later entry is farther, each pass stopping at the first -1.
                for(int j = i + 1; j < visibleObjects.length && visibleObjects[j] != -1; j++)
                {
                    if(distances[visibleObjects[j]] > distances[visibleObjects[i]])
                    {
                        byte swap = visibleObjects[j];
                        visibleObjects[j] = visibleObjects[i];
                        visibleObjects[i] = swap;
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws one depth slice of terrain in two-pixel columns: samples height and shade bilinearly
     * at 66 points from the left ray end to the right, projects each to a screen row, and where
     * that row lies above what is already drawn fills the gap with a color and fog gradient.
     * Nearer slices come first, so columnTop only moves up and farther terrain hides behind
     * nearer. It also fixes the screen row of objects whose snapped depth is this slice.
     */
    private static void renderTerrainRow(int startX, int startY, int endX, int endY, int scale, int fogLevel, int depth, int[] objectColumns)
    {
        int horizonStep = (rightHorizon - leftHorizon) * widthReciprocal << 2;
        // Over the 66 column steps the sample moves (end - start) * 31 * 66 / 2048, almost the
        // full span.
        int stepX = (endX - startX) * widthReciprocal >> 11;
        int stepY = (endY - startY) * widthReciprocal >> 11;
        int width = screenWidth;
        int horizon = leftHorizon << 12;
        for(int column = 0; column < width; column += 2)
        {
            int top = columnTop[column];
            int cellX = startX >> 12 & mapMaskX;
            int fracX = startX >> 8 & 0xf;
            int cellY = startY >> 5 & mapMaskY;
            int fracY = startY >> 8 & 0xf;
            int nextX = cellX + 1 & mapMaskX;
            int nextY = cellY + 128 & mapMaskY;
            int doubleFracX = fracX << 1;
            int weightIndex = (fracY << 4) + fracX;
            int indexB = 240 - weightIndex + doubleFracX;
            int indexC = 15 - doubleFracX + weightIndex;
            int weightA = interpolationWeights[255 - weightIndex] & 0xff;
            int heightA = (heightMap[cellX + cellY] & 0xff) * weightA;
            int colorA = colorMap[cellX + cellY] * weightA;
            int weightC = interpolationWeights[indexC] & 0xff;
            int heightC = (heightMap[cellX + nextY] & 0xff) * weightC;
            int colorC = colorMap[cellX + nextY] * weightC;
            int weightB = interpolationWeights[indexB] & 0xff;
            int heightB = (heightMap[nextX + cellY] & 0xff) * weightB;
            int colorB = colorMap[nextX + cellY] * weightB;
            int weightD = interpolationWeights[weightIndex] & 0xff;
            int heightD = (heightMap[nextX + nextY] & 0xff) * weightD;
            int shade = colorA + colorC + colorB + colorMap[nextX + nextY] * weightD >> 8 & 0xff;
            int height = heightA + heightC + heightB + heightD >> 8;
            // Screen row is the height scaled by this depth's perspective factor plus the
            // interpolated horizon, clamped to row 88.
            int row = (height * scale >> 11) + (horizon >> 12);
            if(row > 88)
                row = 88;
            int slot = 0;
            // Objects whose column and snapped depth match this sample take their vertical
            // position from it; enemies also record the terrain top over their width for clipping.
            while(slot < visibleObjects.length && visibleObjects[slot] != -1 && objectIndex[visibleObjects[slot]] != -1)
            {
                if(column != objectColumns[slot] || objectDepthRows[visibleObjects[slot]] != depth)
                {
                    slot++;
                    continue;
                }
                if(visibleObjects[slot] < obstacleCount)
                {
                    obstacles[visibleObjects[slot]][8] = (short)(top - obstacles[visibleObjects[slot]][7] + 4);
                } else
                {
                    int enemy = visibleObjects[slot] - obstacleCount;
                    short columns = enemies[enemy][6];
                    enemies[enemy][8] = (short)(row - enemies[enemy][7] + 4);
                    if(enemies[enemy][14] == 2 && enemySpriteWidths[enemies[enemy][10]][enemies[enemy][4]] < 45)
                        columns = enemies[enemy][7];
                    enemyColumns[enemy] = new short[columns];
                    int x = enemies[enemy][9] - (columns >> 1) >> 1 << 1;
                    int k = 0;
                    while(k < enemyColumns[enemy].length)
                    {
                        if(x < screenWidth && x > 0)
                            enemyColumns[enemy][k] = (short)(columnTop[x] + 2);
                        k++;
                        x += 2;
                    }
                }
                break;
            }
            // Only terrain reaching above the filled area is drawn: top 60 and row 50 fill rows 60
            // down to 51, and 50 becomes the new top.
            if(row < top)
            {
                int pixel = column;
                switch(screenWidth)
                {
                case 132:
                    // Row offset top * 132 from shifts (128 + 4); the 176 case uses 128 + 32 + 16.
                    pixel += (top << 7) + (top << 2);
                    break;

                case 176:
                    pixel += (top << 5) + (top << 4) + (top << 7);
                    break;

                default:
                    break;
                }
                if(columnShade[column] == -1)
                    columnShade[column] = shade;
                int inverse;
                try
                {
                    // 4096 / span from the table, or by division for spans beyond 100 rows.
                    inverse = reciprocals[top - row];
                }
                catch(Exception e)
                {
                    inverse = 4096 / (top - row);
                }
                // Fog and color channels step linearly over the span from the previous slice's
                // values at this column to this sample's, in fixed point.
                int shadeStep = (shade - columnShade[column]) * inverse;
                int fog = columnShade[column] << 12;
                // Light drops as height rises; below 5 the target color is the constant 15.
                byte light = (byte)(127 - (height >> 1 & mapMaskX));
                if(columnColor[column] == -1)
                    columnColor[column] = groundColor(fracX, fracY, light);
                short fromColor = columnColor[column];
                short toColor;
                if(light < 5)
                    toColor = 15;
                else
                    toColor = groundColor(fracX, fracY, light);
                int toRed = toColor >> 4 & 0xf0;
                int toGreen = toColor & 0xf0;
                int toBlue = toColor << 4 & 0xf0;
                int red = fromColor >> 4 & 0xf0;
                int green = fromColor & 0xf0;
                int blue = fromColor << 4 & 0xf0;
                int redStep = (toRed - red) * inverse >> 12;
                int greenStep = (toGreen - green) * inverse >> 12;
                int blueStep = (toBlue - blue) * inverse >> 12;
                // Spans starting below the 88-row buffer are cut at row 87, with the start pixel
                // and fog moved on by the overflow.
                if(top > 87)
                {
                    byte overflow = (byte)(top - 87);
                    switch(screenWidth)
                    {
                    case 132:
                        pixel -= (overflow << 7) + (overflow << 2);
                        break;

                    case 176:
                        pixel -= (overflow << 5) + (overflow << 4) + (overflow << 7);
                        break;

                    default:
                        break;
                    }
                    fog += overflow * shadeStep;
                    top = 87;
                }
                if(row < 0)
                    row = 0;
                for(; row < top; top--)
                {
                    short color = fogColor((short)(0xf000 | (red & 0xf0) << 4 | green & 0xf0 | (blue & 0xf0) >> 4), fog >> 12);
                    // Each sample fills two adjacent pixels.
                    frameBuffer[pixel] = rgb444Table[color & 0xfff];
                    frameBuffer[pixel + 1] = rgb444Table[color & 0xfff];
                    pixel -= width;
                    fog += shadeStep;
                    red += redStep;
                    green += greenStep;
                    blue += blueStep;
                }
                // This sample's row and color become the base for the next, farther slice.
                columnTop[column] = row;
                columnColor[column] = toColor;
            }
            columnShade[column] = shade;
            startX += stepX;
            startY += stepY;
            horizon += horizonStep;
        }
    }

    /**
     * Renders terrain and sky into frameBuffer: walks the two edge rays of the 64-degree view
     * outward, calling renderTerrainRow at increasing depths, then paints full sky rows above the
     * highest terrain and fills each column's remaining gap with sky or, near the horizon, a fade
     * from the terrain color to the sky's horizon color.
     */
    private static synchronized void renderScene()
    {
        int facing = 360 - playerAngle;
        int leftAngle = facing - 32;
        int rightAngle = facing + 32;
        int leftCos = cos(leftAngle);
        int rightCos = cos(rightAngle);
        int leftSin = sin(leftAngle);
        int rightSin = sin(rightAngle);
        // Every column starts empty: top at row 87 and no color or shade yet (-1).
        for(int column = 0; column < screenWidth; column += 2)
        {
            columnTop[column] = 87;
            columnColor[column] = -1;
            columnShade[column] = -1;
        }
        int rightStepX = rightCos >> 2;
        int rightStepY = rightSin >> 2;
        int leftStepX = leftCos >> 2;
        int leftStepY = leftSin >> 2;
        int rightX = playerFixedX;
        int rightY = playerFixedY;
        int leftX = playerFixedX;
        int leftY = playerFixedY;
        int lastDepth = 0;
        // Object columns snapped to even values in 0..174 so they match renderTerrainRow's
        // two-pixel columns.
        int[] objectColumns = new int[visibleObjects.length];
        for(int i = 0; i < objectColumns.length; i++)
        {
            if(visibleObjects[i] != -1 && objectIndex[visibleObjects[i]] != -1)
            {
                if(visibleObjects[i] < obstacleCount)
                    objectColumns[i] = obstacles[visibleObjects[i]][9] >> 1 << 1;
                else
                    objectColumns[i] = enemies[visibleObjects[i] - obstacleCount][9] >> 1 << 1;
                if(objectColumns[i] < 0)
                    objectColumns[i] = 0;
                else if(objectColumns[i] > 174)
                    objectColumns[i] = 174;
            }
        }
        int depth = 0;
        int fog = 0;
        // Depths 0, 2, 4, ... 97 (each step is 2 plus depth / 16), the same values as depthSteps;
        // each step moves the ray ends a quarter unit vector per depth unit, and reciprocals[depth
        // + 1] stays within the 101-entry table.
        while(depth < 100)
        {
            int steps = depth - lastDepth;
            lastDepth = depth;
            for(; steps > 0; steps--)
            {
                leftX += leftStepX;
                leftY += leftStepY;
                rightX += rightStepX;
                rightY += rightStepY;
            }
            renderTerrainRow(leftX, leftY, rightX, rightY, reciprocals[depth + 1] << 3, fog >> 3, depth, objectColumns);
            depth += 2 + (depth >> 4);
            fog += 1 + (fog >> 2);
        }
        // Full sky rows reach one above the highest terrain top, at most 79 rows.
        int skyRows = 87;
        for(int column = 0; column < screenWidth; column += 2)
        {
            if(columnTop[column] - 1 < skyRows)
                skyRows = columnTop[column] - 1;
        }
        // The sky image is 360 pixels wide, one per degree. The offset follows viewAngle and is
        // kept even; columns past the row's end wrap to its start, as in the per-column pass.
        int skyOffset = -viewAngle + 360 >> 1 << 1;
        int skyPixel = 0;
        if(skyRows > 79)
            skyRows = 79;
        int row = 0;
        while(row < skyRows)
        {
            for(int x = 0; x < screenWidth; x++)
                frameBuffer[skyPixel + x] = rgb444Table[palette[skyImage[row * 360 + (skyOffset + x) % 360] & 0xff] & 0xfff] | 0xff000000;
            row++;
            skyPixel += screenWidth;
            skyOffset += 360;
        }
        // Per column, the gap from the terrain top up to the full sky rows: rows above 80 copy sky
        // pixels, rows from 80 down fade from the column's fogged terrain color toward the sky's
        // row-79 color at that x. Columns with no terrain color get a fixed color and shade 250.
        for(int column = 0; column < screenWidth; column += 2)
        {
            int top;
            if((top = columnTop[column]) >= 0)
            {
                if(top == 87 || columnColor[column] == -1)
                {
                    columnColor[column] = 867;
                    columnShade[column] = 250;
                }
                short color = fogColor(columnColor[column], columnShade[column]);
                int red = color >> 4 & 0xf0;
                int green = color & 0xf0;
                int blue = color << 4 & 0xf0;
                // Sky column for this screen column, kept even and wrapped into 0..359.
                int skyX = column - viewAngle + 360 >> 1 << 1;
                if(skyX >= 360)
                    skyX %= 360;
                int fadeRows = 1 + top - 80;
                int redStep = 0;
                int greenStep = 0;
                int blueStep = 0;
                if(fadeRows > 0)
                {
                    int horizonColor = rgb444Table[palette[skyImage[28440 + skyX] & 0xff] & 0xfff];
                    int inverse = reciprocals[fadeRows];
                    redStep = ((horizonColor >> 4 & 0xf0) - red) * inverse >> 12;
                    greenStep = ((horizonColor & 0xf0) - green) * inverse >> 12;
                    blueStep = ((horizonColor << 4 & 0xf0) - blue) * inverse >> 12;
                }
                int pixel = 0;
                switch(screenWidth)
                {
                // The fall-through sums 32 + 16 + 128 for 176-wide screens; 128-wide ones use only
                // the 128 shift.
                case 176:
                    pixel = (top << 5) + (top << 4);
                case 128:
                    pixel += (top << 7) + column;
                    break;

                case 132:
                    pixel = (top << 7) + (top << 2) + column;
                    break;

                default:
                    break;
                }
                int skyIndex = top * 360 + skyX;
                for(; top >= skyRows; top--)
                {
                    try
                    {
                        if(top < 80)
                        {
                            frameBuffer[pixel] = rgb444Table[palette[skyImage[skyIndex] & 0xff] & 0xfff] | 0xff000000;
                            frameBuffer[pixel + 1] = rgb444Table[palette[skyImage[skyIndex + 1] & 0xff] & 0xfff] | 0xff000000;
                        } else
                        {
                            short fogged = (short)(0xf000 | (red & 0xf0) << 4 | green & 0xf0 | (blue & 0xf0) >> 4);
                            frameBuffer[pixel] = rgb444Table[fogged & 0xfff] | 0xff000000;
                            frameBuffer[pixel + 1] = rgb444Table[fogged & 0xfff] | 0xff000000;
                            red += redStep;
                            green += greenStep;
                            blue += blueStep;
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    pixel -= screenWidth;
                    skyIndex -= 360;
                    if(pixel < 0)
                        pixel = 0;
                    if(skyIndex < 0)
                        skyIndex = 0;
                }
            }
        }
    }

    /**
     * Fills the screen white (color -1 sets 0xFFFFFF) and restores the previous color.
     */
    private static void clearScreen(Graphics graphics)
    {
        int color = graphics.getColor();
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
    }

    /**
     * Clears the sign bit so the remainder lies in 0..bound - 1; a bound of 0 or less gives 0.
     */
    private static int randomInt(int bound)
    {
        if(bound <= 0)
            return 0;
        return (random.nextInt() << 1 >>> 1) % bound;
    }

    /**
     * Remainder of a signed value, in -(bound - 1)..bound - 1, so randomSigned(2) gives -1, 0 or
     * 1.
     */
    private static int randomSigned(int bound)
    {
        if(bound <= 0)
            return 0;
        return random.nextInt() % bound;
    }

    /**
     * Draws visible objects in list order, farthest first, into frameBuffer; a -1 entry yields
     * index -1 and is skipped.
     */
    private static void drawObjects(Graphics graphics)
    {
        for(int i = 0; i < visibleObjects.length; i++)
        {
            int index = visibleObjects[i] - obstacleCount;
            boolean isObstacle = false;
            if(index < 0)
            {
                isObstacle = true;
                index = visibleObjects[i];
            }
            if(index != -1 && objectIndex[index] != -1)
            {
                if(isObstacle)
                    drawObstacle(index);
                else
                    drawEnemy(index);
            }
        }
    }

    /**
     * Copies the current small explosion frame into an 86 by 87 canvas with its bottom centre at
     * 7439 (row 86, column 43), then draws it scaled to 18 by 18, each column stepping 1223 / 256,
     * about 4.8 source pixels. The base lands on column 66 of the row 10 above the centre column's
     * terrain top.
     */
    private static void drawGroundHit()
    {
        byte[] sprite = new byte[7482];
        overlayMask = new boolean[sprite.length];
        int source = 0;
        int base = (columnTop[screenWidth >> 1] - 9) * screenWidth - (screenWidth >> 1);
        int halfWidth = explosionSizes[0][groundHitFrame][0] >> 1;
        int target = 7439;
        int from = explosionSprites[0][groundHitFrame].length - halfWidth - 1;
        for(int row = 0; row < explosionSizes[0][groundHitFrame][1]; row++)
        {
            for(int x = -halfWidth + 1; x < halfWidth; x++)
                sprite[target - x] = explosionSprites[0][groundHitFrame][from - x];
            target -= 86;
            from -= explosionSizes[0][groundHitFrame][0];
        }
        for(int column = 0; column < 18; column++)
        {
            drawSpriteColumn(column, source >> 8, 18, sprite, 86, 87, 0, base, palette, null, 0);
            source += 1223;
        }
    }

    /**
     * Scales an enemy sprite onto frameBuffer column by column: clips columns left of the screen
     * and rows above it, mirrors facings above 8 by reading frame 16 - facing right to left, picks
     * how wreck or effect overlays combine, composes the sprite, and clips each column against the
     * terrain top recorded by renderTerrainRow.
     */
    private static void drawEnemy(int enemy)
    {
        try
        {
            overlayMask = null;
            int bottomClip = 0;
            int skipped = 0;
            int frame = enemies[enemy][4];
            boolean fillTransparent = false;
            boolean overlayOpaque = false;
            short width = enemySpriteWidths[enemies[enemy][10]][enemies[enemy][4]];
            int height = enemySpriteHeights[enemies[enemy][10]][enemies[enemy][4]];
            // A hit enemy is drawn half again taller; sprites under 45 wide are padded to 45 and
            // drawn square.
            if(enemies[enemy][14] == 2)
            {
                height += height >> 1;
                if(width < 45)
                {
                    width = 45;
                    enemies[enemy][6] = enemies[enemy][7];
                }
            }
            if(enemies[enemy][4] > 8)
                frame = 16 - enemies[enemy][4];
            int halfSize = enemies[enemy][6] + 1 >> 1;
            // Columns left of x 0 are counted in skipped and removed from the width, and the
            // centre is moved so the rest starts at x 0.
            if(enemies[enemy][9] - halfSize < 0)
            {
                skipped = -enemies[enemy][9] + halfSize;
                enemies[enemy][6] -= skipped;
                enemies[enemy][9] = (short)halfSize;
            }
            int visibleHeight = enemies[enemy][7];
            if(enemies[enemy][8] < 0)
            {
                visibleHeight += enemies[enemy][8];
                bottomClip = -enemies[enemy][8] + 1;
                enemies[enemy][8] = 0;
            }
            // Sprite columns per screen column in 8.8 fixed point over the full unclipped width;
            // the source starts past the skipped columns, or from the right edge for mirrored
            // facings.
            int step = (width << 8) / (skipped + enemies[enemy][6]);
            int source = skipped * step;
            if(enemies[enemy][4] > 8)
                source = (width - 1 << 8) - source;
            int base = enemies[enemy][8] * screenWidth + enemies[enemy][9] - halfSize;
            // A wreck (status 3) is placed behind the hull (fillTransparent) or over it
            // (overlayOpaque) by type and facing; any other status except active enables the
            // effect overlay.
            if(enemies[enemy][14] == 3)
            {
                if(enemies[enemy][10] == 2)
                {
                    if(frame != 0 && frame != 8)
                        overlayOpaque = true;
                    else
                        fillTransparent = true;
                } else if(enemies[enemy][4] > 3 && enemies[enemy][4] < 13)
                {
                    if(enemies[enemy][10] != 0 && enemies[enemy][10] < 4)
                        fillTransparent = true;
                    else
                        overlayOpaque = true;
                } else if(enemies[enemy][10] != 0 && enemies[enemy][10] < 4)
                {
                    overlayOpaque = true;
                } else
                {
                    fillTransparent = true;
                }
            } else if(enemies[enemy][14] != 1)
            {
                fillTransparent = true;
            }
            overlayMask = new boolean[width * height];
            byte[] sprite = composeEnemySprite(fillTransparent, overlayOpaque, enemies[enemy][14], frame, width, height, enemies[enemy][13], enemies[enemy][10]);
            int offset = -halfSize;
            int column = 0;
            while(column < enemies[enemy][6])
            {
                int x;
                // Only columns 0..130 are drawn, each clipped by the terrain top stored in
                // enemyColumns.
                if((x = enemies[enemy][9] + offset) >= 0 && x <= 130)
                {
                    int spriteColumn = column;
                    int clip = 0;
                    int columnIndex;
                    if((columnIndex = skipped == 0 ? 0 : skipped - 1 >> 1) < enemyColumns[enemy].length)
                        clip = enemies[enemy][8] + visibleHeight - enemyColumns[enemy][columnIndex];
                    drawSpriteColumn(spriteColumn, source >> 8, enemies[enemy][7], sprite, width, height, bottomClip, base, enemyPalettes[enemies[enemy][10]], palette, clip);
                    if(enemies[enemy][4] > 8)
                    {
                        if((source -= step) < 0)
                            source = 0;
                    } else
                    {
                        source += step;
                    }
                }
                offset++;
                column++;
                skipped++;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a width by height palette-index canvas of the enemy, bottom-aligned, copying the
     * frame's rows bottom up; type 2 is assembled from hull and turret parts. When an overlay is
     * enabled it adds a wreck (status 3), an explosion (status 2) or otherwise a muzzle flash,
     * setting overlayMask where overlay pixels went so they draw with the mission palette.
     */
    private static byte[] composeEnemySprite(boolean fillTransparent, boolean overlayOpaque, short status, int frame, int width, int height, int animation, int type)
    {
        byte[] sprite = new byte[width * height];
        if(type == 2)
        {
            int source = enemySprites[type][frame].length - turretPartSizes[0][frame];
            int target = sprite.length - turretPartOffsets[0][frame];
            while(source > 0)
            {
                System.arraycopy(enemySprites[type][frame], source, sprite, target, turretPartSizes[0][frame]);
                source -= turretPartSizes[0][frame];
                target -= width;
            }
            int turret = 0;
            if(frame >= 8)
                turret = 1;
            int turretSource = turretSprites[turret].length - turretPartSizes[1][turret];
            int turretTarget = sprite.length - turretPartOffsets[1][turret];
            while(turretSource > 0)
            {
                for(int x = 0; x < turretPartSizes[1][turret]; x++)
                {
                    if((enemyPalettes[type][turretSprites[turret][turretSource + x] & 0xff] >> 12 & 0xf) == 15)
                        sprite[turretTarget + x] = turretSprites[turret][turretSource + x];
                }
                turretSource -= turretPartSizes[1][turret];
                turretTarget -= width;
            }
        } else
        {
            int source = enemySprites[type][frame].length - enemySpriteWidths[type][frame];
            // Centred: the copy starts (width + spriteWidth) / 2 before the end, so width 45 and a
            // 29-wide frame leave 8 columns on each side.
            int target = sprite.length - (width + enemySpriteWidths[type][frame] >> 1);
            while(source > 0)
            {
                System.arraycopy(enemySprites[type][frame], source, sprite, target, enemySpriteWidths[type][frame]);
                source -= enemySpriteWidths[type][frame];
                target -= width;
            }
        }
        if(fillTransparent || overlayOpaque)
        {
            if(status == 3)
            {
                try
                {
                    int wreck;
                    // Types 0..3 pick the two wreck sizes by their low bit; types 4 and 5 use the
                    // second, smaller set.
                    if(type <= 3)
                        wreck = type & 1;
                    else
                        wreck = 1;
                    // Anchored at row wreckOffsets[type][9] and column wreckOffsets[type][frame],
                    // drawing leftward and upward from there.
                    int target = wreckOffsets[type][9] * width + wreckOffsets[type][frame] - 1;
                    int source = wreckSprites[wreck][animation].length - 1;
                    for(int row = 0; row < wreckSizes[wreck][animation][1]; row++)
                    {
                        for(int x = 0; x < wreckSizes[wreck][animation][0]; x++)
                        {
                            if(fillTransparent)
                            {
                                if((enemyPalettes[type][sprite[target - x] & 0xff] >> 12 & 0xf) != 15)
                                {
                                    sprite[target - x] = wreckSprites[wreck][animation][source - x];
                                    overlayMask[target - x] = true;
                                }
                            } else if((palette[wreckSprites[wreck][animation][source - x] & 0xff] >> 12 & 0xf) == 15)
                            {
                                sprite[target - x] = wreckSprites[wreck][animation][source - x];
                                overlayMask[target - x] = true;
                            }
                        }
                        target -= width;
                        source -= wreckSizes[wreck][animation][0];
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            } else
            {
                if(status != 2)
                {
                    try
                    {
                        // Flash frame is animation - 1, so animation 0 shows none and 1..3 pick
                        // the three sizes; type 0's flash sits 20 rows above the bottom, others
                        // 10.
                        if(--animation != -1)
                        {
                            int halfWidth = flashSizes[animation][0] >> 1;
                            int target = sprite.length - (type == 0 ? 20 : 10) * width - (width >> 1);
                            int source = flashSprites[animation].length - halfWidth - 1;
                            for(int row = 0; row < flashSizes[animation][1]; row++)
                            {
                                for(int x = -halfWidth; x < halfWidth; x++)
                                {
                                    if((palette[flashSprites[animation][source - x] & 0xff] >> 12 & 0xf) == 15)
                                    {
                                        sprite[target - x] = flashSprites[animation][source - x];
                                        overlayMask[target - x] = true;
                                    }
                                }
                                target -= width;
                                source -= flashSizes[animation][0];
                            }
                            return sprite;
                        }
                        return sprite;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        return sprite;
                    }
                }
                try
                {
                    int explosion;
                    if(type <= 3)
                        explosion = type & 1;
                    else
                        explosion = 1;
                    int halfWidth = explosionSizes[explosion][animation][0] >> 1;
                    // The explosion is centred on the bottom row.
                    int target = sprite.length - (width >> 1) - 1;
                    int source = explosionSprites[explosion][animation].length - halfWidth - 1;
                    for(int row = 0; row < explosionSizes[explosion][animation][1]; row++)
                    {
                        for(int x = -halfWidth; x < halfWidth; x++)
                        {
                            if((palette[explosionSprites[explosion][animation][source - x] & 0xff] >> 12 & 0xf) == 15)
                            {
                                sprite[target - x] = explosionSprites[explosion][animation][source - x];
                                overlayMask[target - x] = true;
                            }
                        }
                        target -= width;
                        source -= explosionSizes[explosion][animation][0];
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return sprite;
    }

    /**
     * Same column scaling as drawEnemy for an obstacle, without mirroring, overlays or terrain
     * clip. On an exception it calls handleGameKey(-1), which matches no key and only clears the
     * cheat sequence state.
     */
    private static void drawObstacle(int obstacle)
    {
        try
        {
            int bottomClip = 0;
            int skipped = 0;
            int halfSize = obstacles[obstacle][6] + 1 >> 1;
            if(obstacles[obstacle][9] - halfSize < 0)
            {
                skipped = -obstacles[obstacle][9] + halfSize;
                obstacles[obstacle][6] -= skipped;
                obstacles[obstacle][9] = (short)halfSize;
            }
            if(obstacles[obstacle][8] < 0)
            {
                bottomClip = -obstacles[obstacle][8] + 1;
                obstacles[obstacle][8] = 0;
            }
            short width = obstacles[obstacle][4];
            short height = obstacles[obstacle][5];
            overlayMask = new boolean[width * height];
            int step = (width << 8) / (skipped + obstacles[obstacle][6]);
            int source = skipped * step;
            int base = obstacles[obstacle][8] * screenWidth + obstacles[obstacle][9] - halfSize;
            int offset = -halfSize;
            int column = 0;
            while(column < obstacles[obstacle][6])
            {
                int x;
                if((x = obstacles[obstacle][9] + offset) >= 0 && x <= 130)
                {
                    if(source < 0)
                        source = 0;
                    drawSpriteColumn(column, source >> 8, obstacles[obstacle][7], obstacleSprites[obstacles[obstacle][10]], width, height, bottomClip, base, palette, null, 0);
                }
                offset++;
                column++;
                source += step;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            handleGameKey(-1);
        }
    }

    /**
     * Draws one screen column of a sprite scaled to size rows from base, working from both ends
     * toward the middle. bottomClip rows are skipped at the upper end (sprites starting above row
     * 0) and topClip at the lower end (hidden by terrain). Source rows step spriteHeight / size in
     * 8.8 fixed point: 60 rows drawn at 30 give step 512, two rows each. Pixels take overlayColors
     * where overlayMask is set, otherwise colors, and are skipped unless their alpha nibble is 15.
     */
    private static void drawSpriteColumn(int column, int sourceX, int size, byte[] sprite, int spriteWidth, int spriteHeight, int bottomClip, int base, short[] colors, short[] overlayColors,
            int topClip)
    {
        if(topClip < 0)
            topClip = 0;
        // Nothing is drawn when one row or fewer remains.
        if(size - bottomClip - topClip <= 1)
            return;
        int upper = base + column;
        int lower = upper;
        int step = (spriteHeight << 8) / size;
        int upperSource = bottomClip * step;
        int lowerSource = step * (size - 1 - topClip);
        int rows = size - bottomClip - topClip - 1;
        int lastPixel = frameBuffer.length - 1;
        int lastSource = sprite.length - 1;
        // Address of the lower end: rows * screenWidth built from shifts.
        switch(screenWidth)
        {
        case 176:
            lower += (rows << 5) + (rows << 4);
        case 128:
            lower += rows << 7;
            break;

        case 132:
            lower += (rows << 7) + (rows << 2);
            break;

        default:
            break;
        }
        // draws from both ends towards the middle
        int remaining = size - bottomClip - topClip >> 1;
        while(remaining >= 0)
        {
            try
            {
                int upperIndex = sourceX + (upperSource >> 8) * spriteWidth;
                int lowerIndex = sourceX + (lowerSource >> 8) * spriteWidth;
                if(upper < lastPixel && upperIndex < lastSource)
                {
                    short color;
                    if(overlayMask[upperIndex])
                        color = overlayColors[sprite[upperIndex] & 0xff];
                    else
                        color = colors[sprite[upperIndex] & 0xff];
                    if((color >> 12 & 0xf) == 15)
                        frameBuffer[upper] = rgb444Table[color & 0xfff] | 0xff000000;
                }
                if(lower < lastPixel && lowerIndex < lastSource)
                {
                    short color;
                    if(overlayMask[lowerIndex])
                        color = overlayColors[sprite[lowerIndex] & 0xff];
                    else
                        color = colors[sprite[lowerIndex] & 0xff];
                    if((color >> 12 & 0xf) == 15)
                        frameBuffer[lower] = rgb444Table[color & 0xfff] | 0xff000000;
                }
                upper += screenWidth;
                lower -= screenWidth;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            remaining--;
            upperSource += step;
            lowerSource -= step;
        }
    }

    /**
     * Left label ends at x 48 at 7 pixels per glyph (5 glyphs start at 13), right label starts at
     * 84, both at y 162.
     */
    private static final void drawSoftKeys(Graphics graphics, byte left, byte right)
    {
        if(left != -1)
        {
            int x = 48 - SOFT_KEY_LABELS[left].length * 7;
            drawText(graphics, SOFT_KEY_LABELS[left], x, 162, -2);
        }
        if(right != -1)
            drawText(graphics, SOFT_KEY_LABELS[right], 84, 162, -2);
    }

    /**
     * Right-aligns a number ending at right, at 9 pixels per digit: digits are counted by powers
     * of ten, so 35 gives 2 digits starting at right - 18. 0 and 1 are handled apart, since the
     * count loop finds no digit for 0; negative values draw nothing.
     */
    private static final void drawNumber(Graphics graphics, int value, int right, int y, int spacing)
    {
        int digits = 0;
        byte[] text;
        if(value >= 0 && value < 2)
        {
            digits = 1;
            text = new byte[] {(byte)(value + 32)};
        } else
        {
            for(int power = 1; power <= value; power *= 10)
                digits++;
            text = new byte[digits];
            int i = 0;
            int power = 1;
            while(i < digits)
            {
                text[digits - i - 1] = (byte)(value / power % 10 + 32);
                i++;
                power *= 10;
            }
        }
        drawText(graphics, text, right - digits * 9, y, spacing);
    }

    /**
     * Draws glyph indexes 0..47 from the font sheet, 12 per sheet row, each cell 9 by 10 with
     * glyph rows 11 pixels apart; glyph 25 reads from offset 2 * 1188 + 9 = 2385. Digits are
     * glyphs 32..41. Glyphs advance 9 + spacing pixels, and indexes outside 0..47 leave a gap.
     */
    private static final void drawText(Graphics graphics, byte[] text, int x, int y, int spacing)
    {
        for(int i = 0; i < text.length; i++)
        {
            if(text[i] >= 0 && text[i] < 48)
            {
                int offsetX = text[i] % 12 * 9;
                int offsetY = text[i] / 12 * 12 * 9 * 11;
                graphics.drawRGB(fontPixels, offsetY + offsetX, 108, x + i * (9 + spacing), y, 9, 10, true);
            }
        }
    }

    /**
     * Draws the HUD over the view: lower panel at screenHeight - 53, speed and rpm needles from
     * level point to pivot, the tilt gauge shifted by horizonTilt, the two lever images offset by
     * track plus lever swing, the top bar, the armor bar (alternating its two base images while
     * damageShake runs) and both edges.
     */
    private static void drawHud(Graphics graphics)
    {
        if(hudImages != null)
        {
            graphics.drawImage(hudImages[0], 0, screenHeight - 53, 20);
            graphics.setColor(16777215);
            graphics.drawLine(speedNeedle[0][speedLevel], speedNeedle[1][speedLevel], speedNeedle[0][11], speedNeedle[1][11]);
            graphics.setColor(65280);
            if(speedLevel > 2)
            {
                // Above speed level 2 the rpm needle jitters by -1..1 within 2..10; otherwise it
                // equals the speed level.
                rpmLevel += randomSigned(2);
                if(rpmLevel > 10)
                    rpmLevel = 10;
                else if(rpmLevel < 2)
                    rpmLevel = 2;
            } else
            {
                rpmLevel = speedLevel;
            }
            graphics.drawLine(rpmNeedle[0][rpmLevel], rpmNeedle[1][rpmLevel], rpmNeedle[0][11], rpmNeedle[1][11]);
            if(horizonTilt < -18)
                horizonTilt = -18;
            else if(horizonTilt > 18)
                horizonTilt = 18;
            graphics.drawImage(gaugeImages[0], hudLayout[0][2] + horizonTilt, hudLayout[0][3], 20);
            int rightOffset;
            if((rightOffset = rightTrackSwing + leverSwing) > 8)
                rightOffset = 8;
            else if(rightOffset < -8)
                rightOffset = -8;
            graphics.drawImage(gaugeImages[1], hudLayout[1][2], hudLayout[1][3] + rightOffset, 20);
            int leftOffset;
            if((leftOffset = leftTrackSwing + leverSwing) > 8)
                leftOffset = 8;
            else if(leftOffset < -8)
                leftOffset = -8;
            graphics.drawImage(gaugeImages[1], hudLayout[2][2], hudLayout[2][3] + leftOffset, 20);
            graphics.drawImage(hudImages[1], 0, 0, 20);
            if(damageShake > 0)
                graphics.drawImage(armorImages[damageShake & 1], 37, 2, 20);
            else if(armorImages[2] != null)
                graphics.drawImage(armorImages[2], 37, 2, 20);
            graphics.drawImage(hudImages[2], screenWidth - 11, 41, 20);
            graphics.drawImage(hudImages[3], 0, 41, 20);
        }
    }

    /**
     * Ammo icon, hidden on blink frames while reloading, and the current count right-aligned at x
     * 95.
     */
    private static void drawAmmo(Graphics graphics)
    {
        if(ammoIconVisible)
            graphics.drawImage(ammoIcon, 38, 21, 20);
        drawNumber(graphics, ammo[1], 95, 19, -1);
    }

    /**
     * Blue line from rim point compassIndex to the centre, red line from the opposite point 8
     * steps on, and a zero-length black line marking the centre.
     */
    private static void drawCompass(Graphics graphics)
    {
        graphics.setColor(255);
        graphics.drawLine(compassPoints[0][compassIndex], compassPoints[1][compassIndex], compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1]);
        graphics.setColor(16711680);
        int opposite = compassIndex + 8 & 0xf;
        graphics.drawLine(compassPoints[0][opposite], compassPoints[1][opposite], compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1]);
        graphics.setColor(0);
        graphics.drawLine(compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1], compassPoints[0][compassPoints[0].length - 1],
                compassPoints[1][compassPoints[1].length - 1]);
    }

    /**
     * Plots objects on a radar centred at (16, 16): distance * 128 times the sine and cosine of
     * the bearing relative to the heading, shifted right by 24. Objects nearer than 480 (61440 /
     * 128) are single pixels: obstacles green, enemies red, dead ones blue, types 2, 3 and 4
     * yellow; live enemies farther out are 2 by 2 dots at the 480 rim. Inactive enemies are left
     * out.
     */
    private static void drawRadar(Graphics graphics)
    {
        byte count = obstacleCount;
        for(int i = 0; i < objectIndex.length; i++)
        {
            if(i < count)
            {
                graphics.setColor(65280);
                long distance;
                if((distance = obstacles[i][3] * 128) < 61440L)
                {
                    graphics.fillRect(16 + (int)(distance * sin(360 - obstacles[i][11] + playerAngle) >> 24),
                            16 + (int)(-distance * cos(360 - obstacles[i][11] + playerAngle) >> 24), 1, 1);
                }
            } else if(enemies[i - count][14] != -1)
            {
                if(enemies[i - count][12] <= 0)
                    graphics.setColor(255);
                else
                    graphics.setColor(16711680);
                if(enemies[i - count][10] == 3 || enemies[i - count][10] == 2 || enemies[i - count][10] == 4)
                    graphics.setColor(16776960);
                long distance;
                if((distance = enemies[i - count][3] * 128) < 61440L)
                {
                    graphics.fillRect(16 + (int)(distance * sin(360 - enemies[i - count][11] + playerAngle) >> 24),
                            16 + (int)(-distance * cos(360 - enemies[i - count][11] + playerAngle) >> 24), 1, 1);
                } else if(enemies[i - count][12] > 0)
                {
                    graphics.fillRect(16 + (int)(61440L * sin(360 - enemies[i - count][11] + playerAngle) >> 24) - 1,
                            16 + (int)(-61440L * cos(360 - enemies[i - count][11] + playerAngle) >> 24) - 1, 2, 2);
                }
            }
        }
    }

    /**
     * Paints whatever applies: the splash logo, the wipe bands in phase 80, the loading screen
     * while nextState differs from state, or the current state's screen with its soft keys. In
     * gameplay sprites are drawn into frameBuffer before it is blitted under the HUD.
     */
    private static void paintScreen(Graphics graphics)
    {
        if(logo != null)
        {
            graphics.drawImage(logo, screenWidth >> 1, screenHeight >> 1, 3);
            return;
        }
        try
        {
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            // Outside a wipe: the loading screen, text only in the first state 115 before images
            // exist, or the state's own screen.
            if(transitionPhase != 80)
            {
                if(nextState != state)
                {
                    if(state != 115)
                    {
                        graphics.drawImage(background, 0, 0, 20);
                        graphics.drawImage(loadingImages[0], 6, 81, 20);
                        for(int i = 1; i <= loadingDots; i++)
                            graphics.drawImage(loadingImages[1], 97 + (i - 1) * 7, 91, 20);
                    } else
                    {
                        graphics.setColor(0);
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        graphics.drawString("LOADING...", screenWidth >> 1, screenHeight >> 1, 17);
                    }
                } else
                {
                    if(state != 1 && state != 100)
                        graphics.drawImage(background, 0, 0, 20);
                    switch(state)
                    {
                    case 0:
                        {
                            // Centres the block vertically at 15 rows per line and each line
                            // horizontally at 7 pixels per glyph.
                            int y = screenHeight - (briefingLines.length - 1) * 15 - 11 >> 1;
                            for(int i = 0; i < briefingLines.length; i++)
                            {
                                int x = screenWidth - 7 * briefingLines[i].length >> 1;
                                drawText(graphics, briefingLines[i], x, y, -2);
                                y += 15;
                            }
                            break;
                        }

                    case 1:
                        {
                            graphics.setClip(0, 0, screenWidth, screenHeight + 2);
                            clearScreen(graphics);
                            if(groundHit)
                                drawGroundHit();
                            if(objectsVisible)
                                drawObjects(graphics);
                            int shake = damageShake < 8 ? 0 : (damageShake & 1) == 0 ? 2 : -2;
                            // The 88-row view sits at y 37, moved by recoilOffset >> 2 and the ±2
                            // shake; recoil +8 shifts it down 2.
                            graphics.drawRGB(frameBuffer, 0, screenWidth, 0, 41 + (recoilOffset >> 2) - 4 - shake, screenWidth, 88, false);
                            drawHud(graphics);
                            drawAmmo(graphics);
                            drawRadar(graphics);
                            drawCompass(graphics);
                            // The end or edge message is centred at 8 pixels per glyph; the sound
                            // message, drawn after it, at 7.
                            if(endCountdown != 0 || boundaryWarning != 0)
                                drawText(graphics, messageText, screenWidth - messageText.length * 8 >> 1, 85, -2);
                            if(soundMessage != null)
                                drawText(graphics, soundMessage, screenWidth - 7 * soundMessage.length >> 1, 85, -2);
                            break;
                        }

                    case 3:
                    case 20:
                        {
                            int y = screenHeight - (textLines.length - 1) * 15 - 11 >> 1;
                            for(int i = 0; i < textLines.length; i++)
                            {
                                int x;
                                // State 20 centres every line; state 3 centres the first and
                                // left-aligns the rest at x 12.
                                if(i == 0 && state == 3 || state == 20)
                                    x = screenWidth - textLines[i].length * 7 >> 1;
                                else
                                    x = 12;
                                drawText(graphics, textLines[i], x, y, -2);
                                y += 15;
                            }
                            break;
                        }

                    case 4:
                        for(int i = 0; i < infoImages.length; i++)
                            graphics.drawImage(infoImages[i], menuLayout[2], menuLayout[3] + menuLayout[4] * i, 20);
                        break;

                    case 10:
                        {
                            int y = screenHeight - (resultLines.length - 1) * 15 - 11 >> 1;
                            for(int i = 0; i < resultLines.length; i++)
                            {
                                int x = screenWidth - resultLines[i].length * 7 >> 1;
                                drawText(graphics, resultLines[i], x, y, -2);
                                y += 15;
                            }
                            break;
                        }

                    case 30:
                    case 40:
                        {
                            // Ending lines are 25 rows apart instead of 15.
                            int y = screenHeight - (endingLines.length - 1) * 25 - 11 >> 1;
                            for(int i = 0; i < endingLines.length; i++)
                            {
                                int x = screenWidth - 7 * endingLines[i].length >> 1;
                                drawText(graphics, endingLines[i], x, y, -2);
                                y += 25;
                            }
                            break;
                        }

                    case 100:
                        graphics.drawImage(titleImage, 0, 0, 20);
                        break;

                    case 110:
                        for(int i = 0; i < 6; i++)
                        {
                            int highlighted = 0;
                            if(i == menuSelection)
                                highlighted = 1;
                            graphics.drawImage(menuItemImages[highlighted][i], menuLayout[2], menuLayout[3] + menuLayout[4] * i, 20);
                        }
                        break;

                    default:
                        break;
                    }
                    drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
                }
            } else
            {
                // During a wipe only the band area changes: a just finished band is copied from
                // newScreen, then the current band and, unless it is the last, the one below.
                int bandY;
                if((bandY = transitionY) > 0 && bandFinished)
                {
                    graphics.setClip(0, bandY - transitionBand, screenWidth, transitionBand);
                    graphics.drawImage(newScreen, 0, 0, 20);
                }
                graphics.setClip(0, bandY, screenWidth, transitionBand << 1);
                graphics.drawImage(transitionBands[0], 0, bandY, 20);
                if(transitionStep < 7)
                {
                    int nextBandY = bandY + transitionBand;
                    graphics.drawImage(transitionBands[1], 0, nextBandY, 20);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
