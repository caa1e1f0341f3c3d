/*
 * Runs a first-person shooting game on a Nokia full-screen canvas: a voxel terrain view with
 * sprite enemies and obstacles, a HUD, menu and text screens, and one saved record. The MIDlet's
 * thread runs run(), which turns a requestedScreen into a transition: unloadState, loadState and a
 * strip-by-strip fold animation built from display snapshots. During play, each tick of at least
 * 100 ms calls updateTank, computeTargets, resetFrameBuffer and renderWorld. paint passes the
 * cached graphics to drawScreen, which draws sprites into frameBuffer, copies it to the screen and
 * lays the HUD over it. Key callbacks only set input fields and requestedScreen, and all state is
 * static, shared by the loop, a loader thread, paint and the key callbacks. Level data must be
 * loaded in loadLevelData's order, because terrain and enemy set-up read the tables that
 * loadTables builds.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * One instance is both the display and the Runnable for two threads. run() tells the MIDlet's
 * thread, which drives the main loop, apart from the loader thread it starts during screen
 * changes. Nearly all state is static, so those threads, the key callbacks and paint all read and
 * write the same fields without locking; only renderWorld is synchronized.
 */
public final class T80Canvas
  extends FullCanvas
  implements Runnable
{
  /**
   * Glyph-code rows for drawText, one per soft-key label. leftSoftKey and rightSoftKey index this
   * array, and -1 means no label.
   */
  private static final byte[][] SOFT_KEY_LABELS = { { 2, 27, 1, 14, 16 }, { 8, 3, 16, 0 }, { 12, 5, 13, 30 }, { 7, 0, 4, 0, 13, 8, 5 }, { 7, 0, 13, 14, 2, 14 }, { 4, 0, 11, 26, 24, 5 } };
  /**
   * Milliseconds run() keeps the logo on screen before the first screen. The constructor sets it
   * to 0 when the logo image cannot be created, so there is then no pause.
   */
  private static long pauseMillis = 1500L;
  private static byte leftSoftKey;
  private static byte rightSoftKey;
  /**
   * Code of the screen now shown; drawScreen and keyPressed switch on it. 0 is the briefing text,
   * 1 the 3D view, 3 and 4 pages opened from menu options 3 and 4, 10 results, 20 the screen after
   * a lost mission, 30 and 40 ending text, 100 the title image and 110 the six-item menu. 115 is
   * set only by the constructor, before any screen is loaded.
   */
  public static byte screenState;
  /**
   * Transition phase that run() steps through: 111 idle, 0 capture the display and fold it away,
   * 40 unload the old screen and load the new one, 80 animate the fold one strip at a time.
   * keyPressed ignores keys unless it is 111.
   */
  public static byte runPhase;
  /**
   * Screen asked for by the key handlers, the cheat code or the game tick; 111 means no request.
   * run() takes it at the start of each loop pass, so several requests within one pass leave only
   * the last.
   */
  public static byte requestedScreen;
  /**
   * Target of the transition in progress. drawScreen shows the loading screen while it differs
   * from screenState, and the loader thread loops until the two match.
   */
  public static byte nextState;
  /**
   * Heading in whole degrees, kept in 0..359 by updateTank. turnInput 1 lowers it and -1 raises
   * it, by turnRate per update.
   */
  public static int heading = 0;
  /**
   * One of 16 compass sectors derived from heading; drawCompass uses it to pick rim points.
   */
  public static byte compassIndex = 0;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * 176 × 208 = 36608, the size of a full-screen snapshot.
   */
  public static int pixelCount;
  public static boolean needsRepaint;
  /**
   * Set by handleMenuKey so that a change of selection is repainted even in a pass where run() did
   * no other work; run() clears it after repainting.
   */
  public static boolean repaintPending;
  /**
   * 4096 / 176 = 23. castRays multiplies a ray span by it and shifts right by 11, which divides
   * the span into about 89 steps, one per pair of columns.
   */
  public static int fixedScale;
  public static int posX;
  public static int posY;
  /**
   * posX and posY are the integer parts of these, which carry 12 fraction bits. saveGame stores
   * only the fixed values, and updateTank refreshes the integer parts on the next move.
   */
  public static int posXFixed;
  public static int posYFixed;
  /**
   * Turn key state, -1, 0 or 1, cleared on key release.
   */
  public static byte turnInput;
  /**
   * Drive key state, 1 forward and -1 back, cleared on key release and by hideNotify.
   */
  public static byte moveInput;
  /**
   * Last drive direction. It is kept after the key is released, so updateTank lets speed run down
   * over several updates, and it is cleared once speed is back to 2.
   */
  public static byte throttleInput;
  /**
   * Extra forward movement from firing; see the recoil comment in updateTank. drawScreen also
   * shifts the view by recoilOffset >> 2 rows.
   */
  public static byte recoilOffset;
  /**
   * Degrees turned per update: 5 at rest, growing while a turn key is held.
   */
  public static byte turnRate;
  /**
   * Forward movement per update before scaling: 2 at rest, rising while a drive key is held.
   */
  public static byte speed;
  /**
   * HUD lever offsets, each kept within -12..12. drawHud adds leverSwing to each track swing and
   * clamps the sum again.
   */
  public static byte leverSwing;
  public static byte leftTrackSwing;
  public static byte rightTrackSwing;
  /**
   * 0 while playing. checkWaveEnd sets 20 on a win, and updateTank or stepUnit set -20 on a loss.
   * run() then moves it one step toward ±1 per frame while play is frozen, and at ±1 it requests
   * the results screen. Its sign later chooses the texts and the next screen.
   */
  public static byte stageTimer;
  /**
   * Rows of glyph codes for the results screen, built by loadState for screen 10.
   */
  public static byte[][] messageLines;
  /**
   * Glyph codes drawn centred at row 102 while stageTimer or messageTimer is non-zero.
   */
  public static byte[] messageText;
  /**
   * Updates left to show the map-edge message; updateTank sets 5 when a move is blocked at the
   * edge.
   */
  public static byte messageTimer;
  /**
   * Milliseconds of play, summed from the time between game ticks; shown on the results screen and
   * saved.
   */
  public static int playTime;
  /**
   * Timestamp of the previous game tick. run() briefly stores the elapsed time in it before
   * putting a timestamp back.
   */
  public static long lastTickTime;
  /**
   * End of the previous frame's wait; run() starts the next frame no sooner than 100 ms after it.
   */
  public static long lastFrameTime;
  /**
   * Graphics and DirectGraphics of the first paint after the logo, kept and reused.
   * refreshSnapshot reads the display through directGraphics, so such a paint must have run before
   * a fold starts.
   */
  public static Graphics canvasGraphics;
  public static DirectGraphics directGraphics;
  /**
   * The 3D view: 176 × 100 pixels as 4444 ARGB shorts (17600 entries). renderWorld fills in
   * terrain and sky, and the sprites are drawn into it during paint.
   */
  public static short[] frameBuffer;
  /**
   * Terrain height and colour/shade bytes, one of each per cell of the square map read by
   * loadTerrain, indexed by column + row × 128 under the masks below.
   */
  public static byte[] heightMap;
  public static byte[] colorMap;
  /**
   * Two 16 × 16 tables of palette indices that groundColor blends by light level, indexed by the
   * 4-bit in-cell fractions.
   */
  public static byte[] terrainColorsA;
  public static byte[] terrainColorsB;
  /**
   * Sky panorama as palette indices, 360 entries per row; renderWorld reads rows 0..79.
   */
  public static byte[] panoramaIndex;
  public static short headingDeg;
  /**
   * Horizon rows at the left and right screen edges, set by updateTank from the ground under the
   * player's two sides. castRays interpolates between them, and drawHud moves the attitude piece
   * by their difference clamped to ±28.
   */
  public static short horizonLeft;
  public static short horizonRight;
  public static short horizonTilt;
  public static short rightGroundHeight;
  public static short leftGroundHeight;
  /**
   * True when computeTargets found any unit in view; drawScreen then draws sprites.
   */
  public static boolean hasTargets;
  /**
   * Slot numbers (see unitSlotMap) of the units to draw, farthest first, ending at the first -1.
   */
  public static byte[] sortedTargets;
  /**
   * Per slot, the distance quantised onto rangeSteps, which castRays compares with its depth.
   */
  public static int[] targetRange;
  /**
   * Every depth renderWorld visits: it starts at 0 and adds 2 + depth / 16, giving 0, 2, ..., 16,
   * 19, 22, ..., 31, 34, 38, ..., 50, 55, 60, 65, 71, 77, 83, 90, 97. A unit's snapped range must
   * be one of these, or castRays never records its ground line.
   */
  public static int[] rangeSteps = { 0, 2, 4, 6, 8, 10, 12, 14, 16, 19, 22, 25, 28, 31, 34, 38, 42, 46, 50, 55, 60, 65, 71, 77, 83, 90, 97 };
  /**
   * Index 0 is the magazine size for the mission, 1 the shells left and 2 the reload time in
   * updates.
   */
  public static short[] gunStats;
  /**
   * Counts down from gunStats[2] after firing; a shot is refused until it reaches 0.
   */
  public static byte fireDelay;
  /**
   * Blink state of the ammo icon while reloading.
   */
  public static boolean ammoIconVisible;
  public static short[] ammoIcon;
  /**
   * mapShift is log2 of the 16-wide terrain colour tables. mapMaskX 127 keeps a column in 0..127,
   * and mapMaskY 16256 (127 << 7) keeps a row offset that is already multiplied by 128.
   */
  public static byte mapShift;
  public static short mapMaskX;
  public static short mapMaskY;
  /**
   * Per screen column, with only even indices used: the highest row painted so far (columnTop),
   * the colour at that row (columnColor) and the shade there (columnShade), carried from slice to
   * slice by castRays.
   */
  public static int[] columnTop;
  public static short[] columnColor;
  public static int[] columnShade;
  /**
   * Briefing rows of glyph codes for the current mission.
   */
  public static byte[][] briefingText;
  public static short[][] obstacles;
  /**
   * Three obstacle bitmaps of palette indices, chosen by obstacles[i][10].
   */
  public static byte[][] obstacleSprites;
  private static byte[] obstacleWidths;
  private static byte[] obstacleHeights;
  private static byte obstacleCount;
  /**
   * Rows x, y and sprite kind 1..3 per obstacle, set by loadTerrain.
   */
  private static short[][] obstaclePlacement;
  /**
   * Per enemy type, frames 0..8 of palette indices. View sectors 9..15 reuse frames 7..1 mirrored.
   */
  private static byte[][][] spriteFrames;
  /**
   * Two extra layers drawn over type 2 sprites: layer 1 for frame 8 and layer 0 for the others.
   */
  private static byte[][] spriteOverlay;
  /**
   * One 16-field row per enemy: 0 fire counter 0..20, 1 damage per shot, 2 terrain height, 3
   * distance, 4 view sector 0..15, 5 facing (even 0..14), 6 and 7 on-screen width and height, 8
   * top row, 9 centre column, 10 type 0..5, 11 angle from the player, 12 hit points, 13 animation
   * frame 0..3, 14 state (1 active, 2 hit, 3 destroyed, 4 firing, -1 empty slot), 15 set to 1 when
   * sized for drawing this update and -1 otherwise.
   */
  private static short[][] enemyTanks;
  /**
   * Per type 0..5, {starting hit points, damage dealt per shot}.
   */
  private static short[][] unitStats;
  /**
   * Per enemy, the ground row under each sprite column, recorded by castRays and read by
   * drawEnemyTank to hide the part behind terrain.
   */
  private static short[][] columnHeights;
  /**
   * Per type and view sector 0..15, the sprite's width and height in source pixels.
   */
  private static short[][] enemySpriteWidths;
  private static short[][] enemySpriteHeights;
  /**
   * Kills counted per enemy type, for the results screen.
   */
  private static short[] killsByType;
  /**
   * Total kills. Missions 0, 1, 2 and 4 are won when it equals the enemy count.
   */
  private static byte killCount;
  /**
   * Points from kills, 5 to 40 depending on the type; see damageTarget.
   */
  private static short score;
  /**
   * Rows x, y, starting facing and type, one column per enemy. Positions use the scale of
   * posXFixed >> 8, with 64 units per map cell.
   */
  private static int[][] unitPositions;
  /**
   * While false, types 0 and 5 patrol instead of chasing the player. Mission 3 sets it by
   * distance, and a hit in mission 0 sets it to true.
   */
  private static boolean enemiesAlerted;
  private static short[][] turretPartSizes;
  private static short[][] turretPartOffsets;
  /**
   * Per enemy, whether its patrol turning runs on the next update.
   */
  private static boolean[] enemyTurning;
  /**
   * Enemy types used by the current mission. Only these have sprites loaded, and respawnEnemy uses
   * the last one in missions 0..6.
   */
  private static byte[] enemyTypes;
  /**
   * Enemies respawned so far. In missions 5 and 6 a win needs it to exceed waveLimit.
   */
  private static short enemiesSpawned;
  private static byte waveLimit;
  /**
   * Per slot, the map cell key row × 128 + column, used to block movement into a taken cell.
   */
  private static int[] occupiedCells;
  /**
   * Per slot, the index into obstacles for the first obstacleCount slots and into enemyTanks for
   * the slots after them.
   */
  private static byte[] unitSlotMap;
  /**
   * Explosion and wreck bitmaps in two size classes, class 0 for types 0 and 2 and class 1 for the
   * others, with four animation frames each.
   */
  private static byte[][][] explosionSprites;
  private static short[][][] explosionSizes;
  private static byte[][][] wreckSprites;
  private static short[][][] wreckSizes;
  private static short[][] wreckOffsets;
  /**
   * A missed shot's impact animation is showing; groundHitFrame is its frame, or -1 when idle.
   */
  private static boolean groundHit;
  private static byte groundHitFrame;
  /**
   * Three firing-flash bitmaps and their sizes.
   */
  private static byte[][] flashSprites;
  private static short[][] flashSizes;
  /**
   * HUD images from /in.s: 0 is the 64-row bottom panel, 1 the 52-row top panel and 2 the side
   * frame.
   */
  private static short[][] hudImages;
  /**
   * Entry 0 is an untouched copy of the 74 × 21 armour gauge area. Entry 1 is a mask image whose
   * opaque pixels mark what damagePlayer recolours.
   */
  private static short[][] armorImages;
  private static short[][] hudPieces;
  private static short[][] compassPoints;
  /**
   * Needle tips for levels 0..10 with the pivot at index 11, as x and y rows.
   */
  private static short[][] speedNeedle;
  private static short[][] rpmNeedle;
  private static short[][] hudPositions;
  /**
   * Speed needle position 0..10; rpmLevel follows it, with jitter.
   */
  private static byte speedLevel;
  private static byte rpmLevel;
  /**
   * Armour 0..127. Reaching 0 ends the mission once damageShake has run out.
   */
  private static short armor;
  /**
   * Mission 0..7. Mission 7 is reached from menu option 2 and has ammo that is never used up.
   */
  private static byte missionIndex;
  /**
   * Set to 10 by each enemy shot that hurts, and decreased once per update. While it is above 8
   * the view shakes, and while it is above 0 the armour gauge blinks.
   */
  private static byte damageShake;
  private static byte[][] endingLines;
  /**
   * menuSprites[0] holds the six menu items and menuSprites[1] the same items highlighted;
   * menuSpriteRows holds the two images of screen 4.
   */
  private static short[][][] menuSprites;
  private static short[][] menuSpriteRows;
  /**
   * Text rows for screens 3 and 20.
   */
  private static byte[][] menuLines;
  private static short[][] loadingImages;
  private static short[] background;
  private static short[] fontPixels;
  /**
   * Highlighted menu item 0..5; confirming requests the screen with the same number.
   */
  private static byte selectedOption;
  /**
   * {item width, item height, x, y of the first item, row spacing} for the menu images.
   */
  private static short[] menuLayout;
  /**
   * A mission is under way. It is saved, and it decides whether the menu offers continuing.
   */
  private static boolean levelStarted;
  /**
   * False makes the next loadTerrain set the mission up anew; true keeps the state already in
   * memory.
   */
  private static boolean missionLoaded;
  /**
   * Fold progress within a strip: -24..-6 while the old page folds away, 6..24 while the new one
   * unfolds. 0 is skipped.
   */
  private static byte scrollOffset;
  /**
   * Strips finished, 0..8; eight strips of 26 rows cover the 208-row screen.
   */
  private static byte scrollFrame;
  /**
   * Rows per strip, 208 / 8 = 26, so stripSize = 26 × 176 = 4576 pixels.
   */
  private static byte stripRows;
  /**
   * Pixel offset of the current strip in fullSnapshot; stripOffset is its first row.
   */
  private static int scrollPixels;
  private static int stripOffset;
  private static int stripSize;
  /**
   * Two strips read back from the display: the one folding and the one below it.
   */
  private static short[] pageBuffer;
  /**
   * The two scaled strips drawn during the fold.
   */
  private static short[][] viewStrip;
  /**
   * The whole new screen, drawn off-screen by captureSnapshot.
   */
  private static short[] fullSnapshot;
  /**
   * True while the old-page half of a strip is folding.
   */
  private static boolean snapshotPending;
  /**
   * Number of loading dots shown, 0..3.
   */
  private static byte loadingFrame;
  /**
   * Thread that animates the loading dots while the main thread loads.
   */
  public static Thread loaderThread;
  /**
   * Title screen pixels, read only by the constructor.
   */
  private static short[] titleImage;
  /**
   * 360 sine entries mirrored from a 91-entry quarter wave; see loadTables. computeTargets divides
   * a coordinate difference shifted left by 12 by an entry, so entries are used as fractions of
   * 4096.
   */
  public static short[] sinTable;
  /**
   * 1025 entries indexed by min/max × 1024, each holding the angle used for that ratio.
   */
  public static byte[] atanTable;
  /**
   * 4096 / i for i in 1..100; entry 0 stays 0.
   */
  public static int[] reciprocalTable;
  /**
   * 256 bilinear weights laid out as a 16 × 16 grid; see sampleTerrain.
   */
  public static byte[] interpolationWeights;
  /**
   * fogTable[channel][shade / 4], fogColor's per-channel lookup.
   */
  public static byte[][] fogTable;
  /**
   * blendTable[a][b][level], a mix of the 4-bit channels a and b at a level.
   */
  public static byte[][][] blendTable;
  private static final Random random = new Random(System.currentTimeMillis());
  /**
   * Played for enemy fire, and for the player's shots while sound is on.
   */
  public static Player crashSound;
  /**
   * The sign tells whether sound plays (0 or more) or not. A magnitude above 1 counts the updates
   * left to show hintText after a toggle.
   */
  private static byte soundMode;
  /**
   * Sound on/off message, cleared once soundMode is back to ±1.
   */
  private static byte[] hintText;
  /**
   * Palette for terrain, obstacles, sky, wrecks and effects, as 4444 ARGB shorts.
   */
  public static short[] palette;
  /**
   * Per enemy type, the palette of its frames.
   */
  public static short[][] spritePalettes;
  /**
   * Per source pixel of the sprite being drawn, true where an overlay pixel replaced it, so that
   * drawSpriteColumn takes that pixel's colour from the main palette.
   */
  public static boolean[] pixelMask;
  /**
   * Cheat digits are kept at indexes 2 and 3. cheatIndex is the position in the key sequence, and
   * cheatActive is set by its final '*'.
   */
  private static byte[] cheatBuffer;
  private static byte cheatIndex;
  private static boolean cheatActive;
  /**
   * While set, paint draws only this image and keys are ignored, until run() clears it.
   */
  private static Image logoImage;
  
  /**
   * Sets the screen constants and the reciprocal table, reads the title, font and loading images,
   * restores any saved game and loads the logo. run() does the rest once the MIDlet's thread
   * starts.
   */
  public T80Canvas()
  {
    screenWidth = 176;
    screenHeight = 208;
    pixelCount = screenWidth * screenHeight;
    fixedScale = 4096 / screenWidth;
    // Positive means sound on; see the toggle in handleGameKey.
    soundMode = 1;
    initReciprocals();
    // /m.s holds one palette, then the title image, the background, the font sheet and the two
    // loading images, each as width, height and one palette index per pixel. The reads must keep
    // this order.
    DataInputStream stream = new DataInputStream(T80MIDlet.instance
      .getClass().getResourceAsStream("/m.s"));
    short[] colors = readShortArray(stream);
    titleImage = readIndexedShorts(stream, colors);
    background = readIndexedShorts(stream, colors);
    fontPixels = readIndexedShorts(stream, colors);
    loadingImages = new short[2][];
    loadingImages[0] = readIndexedShorts(stream, colors);
    loadingImages[1] = readIndexedShorts(stream, colors);
    try
    {
      stream.close();
    }
    catch (Exception localException) {}
    // 26 rows per fold strip.
    stripRows = ((byte)(screenHeight / 8));
    stripSize = stripRows * screenWidth;
    loadingFrame = 0;
    // The first loop pass of run() picks this up and loads the title screen directly, without a
    // fold.
    requestedScreen = 100;
    screenState = 115;
    runPhase = 111;
    leftSoftKey = -1;
    rightSoftKey = -1;
    levelStarted = false;
    cheatBuffer = new byte[5];
    cheatIndex = 0;
    cheatActive = false;
    // Restores the mission index, the sound setting and any mission in progress; loadGame returns
    // false when there is no store.
    loadGame();
    try
    {
      // While logoImage is set, paint draws only it and keyPressed ignores keys.
      logoImage = Image.createImage("/logo.png");
    }
    catch (Exception localException)
    {
      pauseMillis = 0L;
    }
  }
  
  /**
   * Index 0 is never filled, so callers use 1..100: renderWorld passes depth + 1, and castRays
   * divides instead when its index falls outside the table.
   */
  private static void initReciprocals()
  {
    reciprocalTable = new int[101];
    for (int i = 1; i < reciprocalTable.length; i++) {
      reciprocalTable[i] = (4096 / i);
    }
  }
  
  public static final void releaseReciprocals()
  {
    reciprocalTable = null;
  }
  
  /**
   * Drops the tables that loadTables built. loadTables must run again before sampleTerrain,
   * castRays, groundColor or fogColor.
   */
  private static void freeTables()
  {
    sinTable = null;
    atanTable = null;
    fogTable = ((byte[][])null);
    interpolationWeights = null;
    blendTable = ((byte[][][])null);
  }
  
  /**
   * Reads /g.d and builds the trigonometric tables. loadLevelData calls it before loadTerrain, and
   * loadState calls it alone when play resumes from the briefing, because leaving play for the
   * briefing frees only these tables.
   */
  private static void loadTables()
  {
    short[] sines = null;
    short[] atanSteps = null;
    try {
      DataInputStream stream = new DataInputStream(T80MIDlet.instance
        .getClass().getResourceAsStream("/g.d"));
      // Layout: a count and that many shorts for the sine quarter wave, the same for the
      // arctangent thresholds, a count and bytes for the interpolation weights, then two byte
      // dimensions and the fog rows, then three byte dimensions and the blend table.
      short sineCount = stream.readShort();
      sines = new short[sineCount];
      for (int i = 0; i < sineCount; i++) {
        sines[i] = stream.readShort();
      }
      short stepCount = stream.readShort();
      atanSteps = new short[stepCount];
      for (int i = 0; i < stepCount; i++) {
        atanSteps[i] = stream.readShort();
      }
      short shadeCount = stream.readShort();
      interpolationWeights = new byte[shadeCount];
      stream.readFully(interpolationWeights, 0, shadeCount);
      short width = (short)stream.readByte();
      short length = (short)stream.readByte();
      fogTable = new byte[width][length];
      for (int i = 0; i < width; i++) {
        stream.readFully(fogTable[i], 0, length);
      }
      short sizeX = (short)stream.readByte();
      short sizeY = (short)stream.readByte();
      short sizeZ = (short)stream.readByte();
      blendTable = new byte[sizeX][sizeY][sizeZ];
      for (int i = 0; i < sizeX; i++) {
        for (int j = 0; j < sizeY; j++) {
          stream.readFully(blendTable[i][j], 0, sizeZ);
        }
      }
      try {
        stream.close();
      } catch (Exception localException) {}
    } catch (Exception localException) {}
    // Mirrors the quarter wave, so sines needs indexes 0..90. Example: sin 100 reads sines[80],
    // sin 200 is -sines[20] and sin 300 is -sines[60].
    sinTable = new short[360];
    for (int i = 0; i < 90; i++) {
      sinTable[i] = sines[i];
      sinTable[(90 + i)] = sines[(90 - i)];
      sinTable[(180 + i)] = ((short)-sines[i]);
      sinTable[(270 + i)] = ((short)-sines[(90 - i)]);
    }
    // i is the index of the last threshold at or below the ratio. It advances at most one step per
    // ratio, so the thresholds must rise by at least 1 between entries, and atanSteps needs an
    // entry beyond the last one reached at ratio 1024.
    int i = 0;
    atanTable = new byte[1025];
    for (int ratio = 0; ratio <= 1024; ratio++) {
      if (ratio >= atanSteps[(i + 1)]) {
        i++;
      }
      atanTable[ratio] = ((byte)i);
    }
    System.gc();
  }
  
  /**
   * Folds i into [0, 360), then into (-270, 90], so that 90 - i is a valid index. It returns the
   * table entry 90 - i degrees away: cos(0) reads sinTable[90] and cos(90) reads sinTable[0].
   */
  private static int cos(int i)
  {
    while (i < 0) {
      i += 360;
    }
    if (i >= 360) {
      i %= 360;
    }
    if (i > 90) {
      i -= 360;
    }
    return sinTable[(90 - i)];
  }
  
  /**
   * Folds i into [0, 360) and reads the table directly. Example: sin(-30) reads sinTable[330], and
   * sin(725) reads sinTable[5].
   */
  private static int sin(int i)
  {
    while (i < 0) {
      i += 360;
    }
    if (i >= 360) {
      i %= 360;
    }
    return sinTable[i];
  }
  
  // Newton iteration for the integer square root
  private static int isqrt(long nn)
  {
    // Zero and negative inputs return 0.
    if (nn <= 0L) return 0;
    long guess;
    long next;
    // Newton steps from nn downward until the guess stops shrinking; that last guess is the floor
    // of the root. Example: 100 goes 50, 26, 14, 10, then returns 10, and 99 returns 9.
    for (guess = nn; (next = guess + nn / guess >> 1) < guess; guess = next) {}
    return (int)guess;
  }
  
  /**
   * Called when the canvas leaves the screen. During play it clears all drive inputs, because the
   * matching key releases may never arrive, and then saves so the mission can be continued.
   */
  public final void hideNotify() {
    if (screenState == 1) {
      moveInput = 0;
      recoilOffset = 0;
      turnInput = 0;
      throttleInput = 0;
    }
    saveGame();
  }
  
  // Bilinear sample of the terrain height at a fixed-point map position
  private static short sampleTerrain(int normX, int normY)
  {
    // Bits 12 and up of normX give the column and bits 8..11 the fraction within it. normY >> 5
    // masked by mapMaskY equals the row times 128: 0x3000, which is row 3, gives 384.
    int xCell = normX >> 12 & mapMaskX;
    int xTile = normX >> 8 & 0xF;
    int yCell = normY >> 5 & mapMaskY;
    int yTile = normY >> 8 & 0xF;
    // The next column and the next row wrap around the map edges, so the map repeats seamlessly.
    int cell1 = xCell + 1 & mapMaskX;
    int cell2 = yCell + 128 & mapMaskY;
    int xTile2 = xTile << 1;
    // interpolationWeights is a 16 × 16 grid indexed row × 16 + column. The four corners take the
    // entries (15-yf, 15-xf), (yf, 15-xf), (15-yf, xf) and (yf, xf). The final >> 8 treats the
    // weights as 8-bit fractions.
    int weight = (yTile << 4) + xTile;
    int weightX = 240 - weight + xTile2;
    int weightY = 15 - xTile2 + weight;
    int w00 = interpolationWeights[(255 - weight)] & 0xFF;
    int mix1 = (heightMap[(xCell + yCell)] & 0xFF) * w00;
    int w01 = interpolationWeights[weightY] & 0xFF;
    int mix2 = (heightMap[(xCell + cell2)] & 0xFF) * w01;
    int w10 = interpolationWeights[weightX] & 0xFF;
    int mix3 = (heightMap[(cell1 + yCell)] & 0xFF) * w10;
    int w11 = interpolationWeights[weight] & 0xFF;
    return (short)(mix1 + mix2 + mix3 + (heightMap[(cell1 + cell2)] & 0xFF) * w11 >> 8);
  }
  
  /**
   * Reads an unsigned byte count, then that many shorts. On a read error it prints the trace and
   * returns what it has: null if the count was not read, otherwise the partly filled array.
   */
  private static final short[] readShortArray(DataInputStream stream)
  {
    short[] values = null;
    try
    {
      int count = stream.readUnsignedByte();
      values = new short[count];
      for (int i = 0; i < count; i++) {
        values[i] = stream.readShort();
      }
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
    return values;
  }
  
  /**
   * Reads width and height as shorts, then one unsigned byte per pixel, replacing each with
   * colors[index] so the result can be drawn directly. On a read error the array is returned
   * partly filled.
   */
  private static final short[] readIndexedShorts(DataInputStream stream, short[] colors)
  {
    short[] pixels = null;
    try
    {
      short width = stream.readShort();
      short height = stream.readShort();
      int count = width * height;
      pixels = new short[width * height];
      for (int i = 0; i < count; i++) {
        pixels[i] = colors[stream.readUnsignedByte()];
      }
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
    return pixels;
  }
  
  /**
   * Reads width and height as shorts and keeps width × height raw bytes, which callers use as
   * palette indices.
   */
  private static final byte[] readByteArray(DataInputStream stream)
  {
    byte[] bitmap = null;
    try
    {
      bitmap = new byte[stream.readShort() * stream.readShort()];
      stream.readFully(bitmap, 0, bitmap.length);
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
    return bitmap;
  }
  
  // Releases what the screen being left no longer needs
  public static final boolean unloadState(byte oldScreen, byte newScreen)
  {
    boolean flag = false;
    leftSoftKey = -1;
    rightSoftKey = -1;
    // Leaving the briefing for play without a cheat frees nothing, because the level was loaded
    // when the briefing was entered. Any other exit from the briefing falls into the play rules
    // below.
    switch (oldScreen) {
    case 0: 
      if ((newScreen == 1) && (!cheatActive)) {
        break;
      }
      // falls through
    case 1: 
      // Briefing: only the map tables are dropped, and loadState reloads them on return.
      // Results screen or cheat: unloadLevel, which also discards enemies, obstacles and ammo. Other
      // screens: freeResources, which keeps those so the mission can be continued.
      if (newScreen == 0) {
        freeTables();
      } else if ((newScreen != 10) && (!cheatActive)) {
        freeResources();
      } else {
        unloadLevel();
      }
      break;
    // Menu images are kept while moving between menu screens, since loadState rereads them only
    // when arriving from a non-menu screen. They are dropped only when heading to screen 0 or 1.
    case 3: 
    case 4: 
    case 110: 
      if ((newScreen == 0) || (newScreen == 1)) {
        menuSprites = ((short[][][])null);
        menuSpriteRows = ((short[][])null);
        menuLines = ((byte[][])null);
      }
      menuLayout = null;
      break;
    case 10: 
      messageLines = ((byte[][])null);
      break;
    case 20: 
      menuLines = ((byte[][])null);
      break;
    case 30: 
    case 40: 
      endingLines = ((byte[][])null);
      break;
    // titleImage is read only by the constructor, so once it is dropped the title cannot be drawn
    // again. This is the only case that returns true.
    case 100: 
      titleImage = null;
      flag = true;
      break;
    default: 
      break;
    }
    System.gc();
    return flag;
  }
  
  // Prepares the data of the screen being entered
  private static boolean loadState(byte fromScreen, byte toScreen)
  {
    switch (toScreen) {
    // Screen 2, menu option 2, is a briefing: toScreen and nextState both become 0, so run() sees
    // the change as finished.
    case 2: 
      toScreen = 0;
      nextState = 0;
      // falls through
    case 0: 
      rightSoftKey = 1;
      leftSoftKey = 2;
      loadBriefing();
      // Coming back from play needs only the briefing text. Any other way in starts the mission:
      // play time is reset and the level data is loaded below, so going on from the briefing needs
      // only the tables.
      if ((fromScreen == 1) && (!cheatActive)) {
        break;
      }
      cheatActive = false;
      playTime = 0;
      // falls through
    case 1: 
      cheatActive = false;
      if (fromScreen == 0) {
        loadTables();
        lastTickTime = System.currentTimeMillis();
      } else {
        loadLevelData();
        lastTickTime = System.currentTimeMillis();
        System.gc();
      }
      break;
    // Title, menu, and the pages for menu options 3 and 4.
    case 3: 
    case 4: 
    case 100: 
    case 110: 
      if (toScreen == 110) {
        leftSoftKey = 0;
      } else if ((toScreen == 4) || (toScreen == 3)) {
        leftSoftKey = 2;
      }
      // Menu images are read only when arriving from a non-menu screen; moving between menu
      // screens reuses them.
      if ((fromScreen != 100) && (fromScreen != 4) && (fromScreen != 110) && (fromScreen != 3))
      {
        // The highlight starts on option 0 when no mission is under way and the mission index is 0
        // or 7, otherwise on option 1.
        if ((!levelStarted) && ((missionIndex == 0) || (missionIndex == 7))) {
          selectedOption = 0;
        } else {
          selectedOption = 1;
        }
        // /i.s holds one palette, the six plain menu items, the same six highlighted (drawScreen
        // shows entry [1] for the selected item), then the two images of screen 4.
        menuSprites = new short[2][6][];
        DataInputStream stream = new DataInputStream(T80MIDlet.instance
          .getClass()
          .getResourceAsStream("/i.s"));
        short[] colors = readShortArray(stream);
        for (int i = 0; i < 6; i++) {
          menuSprites[0][i] = readIndexedShorts(stream, colors);
        }
        for (int i = 0; i < 6; i++) {
          menuSprites[1][i] = readIndexedShorts(stream, colors);
        }
        menuSpriteRows = new short[2][];
        for (int i = 0; i < menuSpriteRows.length; i++) {
          menuSpriteRows[i] = readIndexedShorts(stream, colors);
        }
        try {
          stream.close();
        }
        catch (Exception localException1) {}
        // Glyph rows for screen 3. drawScreen centres the first row and starts the others at x 22.
        menuLines = new byte[][] { { 19, 15, 16, 0, 2, 11, 5, 13, 8, 5 }, { 47 }, { 34, 47, 45, 47, 4, 2, 8, 6, 5, 13, 8, 5, 47, 2, 15, 5, 16, 5, 4 }, { 40, 47, 45, 47, 4, 2, 8, 6, 5, 13, 8, 5, 47, 13, 0, 7, 0, 4 }, { 36, 47, 45, 47, 15, 14, 2, 14, 18, 14, 16, 47, 13, 0, 11, 5, 2, 14 }, { 38, 47, 45, 47, 15, 14, 2, 14, 16, 14, 18, 47, 13, 0, 15, 16, 0, 2, 14 }, { 37, 47, 45, 47, 14, 3, 14, 13, 26 }, { 41, 47, 45, 47, 2, 10, 11, 42, 45, 2, 27, 10, 11, 42, 47, 7, 2, 19, 10 } };
      }
      // {image width, image height, x, y of the first image, spacing}; screen 4 uses its own
      // values.
      menuLayout = new short[] { 158, 14, 9, 44, 23 };
      if (toScreen == 4) {
        menuLayout = new short[] { 158, 15, 9, 81, 22 };
      }
      System.gc();
      break;
    case 5: 
      // screenState is left unchanged, and run() returns when nextState is 5.
      T80MIDlet.instance.quit();
      return false;
    case 10: 
    {
      // The mission is over, so the menu no longer offers to continue, and the next save records
      // no mission in progress.
      levelStarted = false;
      // Example: a playTime of 3723000 ms is 3723 s, giving 1 hour, 2 minutes and 3 seconds. Times
      // of a day or more wrap.
      int hours = playTime / 1000 % 86400 / 3600;
      int minutes = playTime / 1000 % 3600 / 60;
      int seconds = playTime / 1000 % 60;
      byte[] strDigits = new byte[6];
      // Writes the score's digits as glyph codes (digit + 32), lowest first, stopping after the
      // last non-zero quotient. A score of 105 gives 5, 0, 1 with numSize 3, and a score of 0
      // gives one digit.
      int numSize = 1;
      int num = score;
      int i = 0;
      while (i < strDigits.length) {
        strDigits[i] = ((byte)(num % 10));
        strDigits[i] += 32;
        if ((num /= 10) == 0) {
          break;
        }
        i++;
        numSize++;
      }
      byte[] timeHead = { 17, 23, 5, 18, 44, 47 };
      // Two fixed lines, score and time, plus one line for each enemy type with kills; typeIndex
      // lists those types in order.
      byte lines = 8;
      byte[] typeIndex = new byte[6];
      int cc = 0;
      for (int type = 0; type < 6; type++) {
        if (killsByType[type] == 0) {
          lines--;
        } else {
          typeIndex[cc] = ((byte)type);
          cc++;
        }
      }
      messageLines = new byte[lines][];
      byte[][] killNames = { { 18, 0, 13, 10, 14, 2 }, { 3, 16, 19, 7, 14, 2, 8, 10, 14, 2 }, { 0, 15, 0, 23, 5, 9 }, { 21, 0, 12, 12, 5, 16, 14, 2 }, { 7, 16, 10 }, { 12, 45, 38, 32 }, { 19, 1, 8, 18, 14, 47 } };
      // Each kill line is the last killNames row, then the type's row, glyphs 44 and 47, then the
      // count: one digit below 10, otherwise a tens glyph followed by the units.
      for (int line = 0; line < lines - 2; line++) {
        short tSize = killsByType[typeIndex[line]];
        int tLen = killNames[(killNames.length - 1)].length;
        int tChars = tSize / 10 == 0 ? 1 : 2;
        messageLines[line] = new byte[killNames[typeIndex[line]].length + tChars + tLen + 2];
        System.arraycopy(killNames[(killNames.length - 1)], 0, messageLines[line], 0, tLen);
        System.arraycopy(killNames[typeIndex[line]], 0, messageLines[line], tLen, killNames[typeIndex[line]].length);
        int pos = tLen + killNames[typeIndex[line]].length;
        messageLines[line][pos++] = 44;
        messageLines[line][pos++] = 47;
        if (tChars == 2) {
          messageLines[line][pos++] = ((byte)(tSize / 10 + 32));
        }
        messageLines[line][pos] = ((byte)(tSize % 10 + 32));
      }
      // Line lines - 2 is timeHead followed by the score digits copied back into reading order.
      // The last line is the time as pairs of digits.
      byte b = (byte)(lines - 2);
      messageLines[b] = new byte[timeHead.length + numSize];
      messageLines[(b + 1)] = new byte[] { 2, 16, 5, 12, 31, 
        44, 47, (byte)(hours / 10 + 32), (byte)(hours % 10 + 32), 
        44, (byte)(minutes / 10 + 32), 
        (byte)(minutes % 10 + 32), 
        44, (byte)(seconds / 10 + 32), 
        (byte)(seconds % 10 + 32) };
      for (int pos = 0; pos < messageLines[b].length; pos++) {
        if (pos < timeHead.length) {
          messageLines[b][pos] = timeHead[pos];
        } else {
          numSize--;
          messageLines[b][pos] = strDigits[numSize];
        }
      }
      // Only the left soft key is shown here, with label 5.
      leftSoftKey = 5;
      break;
    }
    case 20: 
      // Missions 0..6 get six text lines and mission 7 gets one.
      if (missionIndex <= 6) {
        menuLines = new byte[][] { { 10, 47, 17, 14, 6, 0, 11, 5, 13, 8, 30, 43 }, { 2, 27, 47, 15, 16, 14, 8, 3, 16, 0, 11, 8 }, { 12, 14, 6, 5, 18, 5, 47, 13, 0, 23, 0, 18, 26 }, { 7, 0, 13, 14, 2, 14, 47, 8, 11, 8 }, { 2, 5, 16, 13, 19, 18, 26, 17, 31, 47 }, { 2, 47, 12, 5, 13, 30 } };
      }
      else
      {
        menuLines = new byte[][] { { 1, 14, 9, 47, 14, 10, 14, 13, 23, 5, 13, 42 } };
      }
      rightSoftKey = 4;
      leftSoftKey = 2;
      break;
    case 30: 
    case 40: 
      leftSoftKey = 2;
      levelStarted = false;
      // A negative stageTimer, a lost mission, picks the two-line text; a win picks the four-line
      // one.
      if (stageTimer < 0) {
        endingLines = new byte[][] { { 15, 16, 14, 2, 0, 11, 5, 13, 27 }, { 2, 17, 5, 47, 12, 8, 17, 17, 8, 8 } };
        break;
      }
      endingLines = new byte[][] { { 15, 14, 7, 4, 16, 0, 2, 11, 31, 5, 12, 46 }, { 2, 27, 47, 19, 17, 15, 5, 24, 13, 14, 47 }, { 15, 16, 14, 24, 11, 8, 47, 2, 17, 5 }, { 12, 8, 17, 17, 8, 8, 46, 46, 46 } };
      break;
    default: 
      break;
    }
    // Marks the transition done. The loader thread stops when screenState equals nextState.
    screenState = toScreen;
    return false;
  }
  
  /**
   * Loads everything play needs, in order: fixed size tables, the /r.s bitmaps, the lookup tables,
   * terrain and mission set-up, the HUD, enemy sprites, the sound, then the slot tables. It then
   * renders a first frame, so that the transition snapshot shows the view. freeResources undoes
   * it.
   */
  private static void loadLevelData()
  {
    try
    {
      // A 128 × 128 map: columns are masked to 0..127 and rows are kept as row × 128.
      mapShift = 4;
      mapMaskX = 127;
      mapMaskY = 16256;
      obstacleWidths = new byte[] { 46, 56, 53 };
      obstacleHeights = new byte[] { 70, 66, 82 };
      // initEnemies and respawnEnemy copy these into enemyTanks fields 12 and 1.
      unitStats = new short[][] { { 200, 20 }, { 50, 0 }, { 100, 0 }, { 500, 0 }, { 100, 0 }, { 150, 10 } };
      wreckSizes = new short[][][] { { { 26, 30 }, { 26, 30 }, { 24, 25 }, { 26, 24 } }, { { 14, 17 }, { 14, 17 }, { 13, 14 }, { 13, 12 } } };
      explosionSizes = new short[][][] { { { 45, 50 }, { 83, 87 }, { 86, 75 }, { 49, 40 } }, { { 22, 25 }, { 45, 45 }, { 41, 38 }, { 26, 22 } } };
      enemySpriteWidths = new short[][] { { 95, 132, 134, 138, 138, 137, 136, 126, 95, 126, 136, 137, 138, 138, 134, 132 }, { 29, 46, 63, 72, 80, 71, 61, 39, 27, 39, 61, 71, 80, 72, 63, 46 }, { 149, 162, 162, 162, 162, 162, 162, 162, 142, 162, 162, 162, 162, 162, 162, 162 }, { 45, 61, 76, 79, 82, 81, 73, 53, 45, 53, 73, 81, 82, 79, 76, 61 }, { 39, 54, 68, 72, 67, 73, 73, 58, 37, 58, 73, 73, 67, 72, 68, 54 }, { 56, 76, 104, 117, 117, 108, 92, 74, 56, 74, 92, 108, 117, 117, 104, 76, 56 } };
      enemySpriteHeights = new short[][] { { 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60 }, { 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33 }, { 59, 58, 58, 58, 58, 58, 58, 58, 81, 58, 58, 58, 58, 58, 58, 58 }, { 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37 }, { 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38 }, { 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45 } };
      flashSizes = new short[][] { { 19, 14 }, { 32, 22 }, { 39, 24 } };
      // Per type: entries 0..8 are the column of the wreck layer's right edge for each frame, and
      // entry 9 is its bottom row.
      wreckOffsets = new short[][] { { 67, 26, 26, 26, 26, 33, 46, 55, 55, 30 }, { 23, 43, 56, 69, 74, 65, 60, 39, 15, 17 }, { 89, 99, 96, 96, 102, 106, 109, 103, 79, 30 }, { 23, 43, 56, 69, 74, 65, 60, 39, 15, 17 }, { 25, 15, 15, 15, 15, 21, 21, 24, 24, 18 }, { 25, 15, 15, 15, 15, 21, 21, 24, 24, 18 } };
      short[][] plugs = { { 47, 65, 58, 51, 51, 64, 64, 58, 47, 90 }, { 23, 23, 23, 23, 23, 23, 23, 23, 23, 45 } };
      short[][] spriteOfs = { { 49, 47, 50, 49, 51, 51, 52, 53, 81 }, { 10, 4 } };
      // Type 2 frames are stored with narrower rows: turretPartSizes[0][frame] pixels per row,
      // placed turretPartOffsets[0][frame] pixels before the end of the sprite bitmap. Index 1
      // holds the same for the two overlay layers.
      turretPartSizes = new short[][] { { 98, 119, 130, 135, 139, 126, 122, 125, 100 }, { 149, 149 } };
      turretPartOffsets = new short[][] { { 124, 303, 149, 323, 162, 321, 483, 162, 124 }, { 5819, 8094 } };
      // /r.s order: palette, three obstacle bitmaps, the two terrain colour tables, eight wreck
      // and eight explosion bitmaps (two classes of four each), three flash bitmaps, then the
      // panorama.
      DataInputStream stream = new DataInputStream(T80MIDlet.instance
        .getClass().getResourceAsStream("/r.s"));
      palette = readShortArray(stream);
      obstacleSprites = new byte[3][];
      for (int i = 0; i < 3; i++) {
        obstacleSprites[i] = readByteArray(stream);
      }
      terrainColorsA = readByteArray(stream);
      terrainColorsB = readByteArray(stream);
      wreckSprites = new byte[2][wreckSizes[0].length][];
      for (int i = 0; i < wreckSprites.length; i++) {
        for (int j = 0; j < wreckSprites[i].length; j++) {
          wreckSprites[i][j] = readByteArray(stream);
        }
      }
      explosionSprites = new byte[2][explosionSizes[0].length][];
      for (int i = 0; i < explosionSprites.length; i++) {
        for (int j = 0; j < explosionSizes[0].length; j++) {
          explosionSprites[i][j] = readByteArray(stream);
        }
      }
      flashSprites = new byte[3][];
      for (int i = 0; i < flashSprites.length; i++) {
        flashSprites[i] = readByteArray(stream);
      }
      panoramaIndex = readByteArray(stream);
      try {
        stream.close();
      } catch (Exception localException) {}
      System.gc();
      // loadTables must come before loadTerrain, because initEnemies and initObstacles call
      // sampleTerrain, which reads interpolationWeights.
      loadTables();
      // Reads the terrain and, when missionLoaded is false, places the player and the enemies.
      // Enemy placement samples the terrain that was just read.
      loadTerrain("/mp.s");
      loadHud();
      // Must run after loadTables and loadHud, which provide blendTable, armorImages and
      // hudImages. -2 repaints the armour gauge without changing armour.
      damagePlayer(-2);
      // loadTerrain has just chosen enemyTypes for the mission. If it is still null, every type is
      // loaded.
      int typeCount;
      if (enemyTypes != null) {
        typeCount = enemyTypes.length;
      } else {
        enemyTypes = new byte[6];
        for (byte type = 0; type < enemyTypes.length; type++) {
          enemyTypes[type] = type;
        }
        typeCount = 6;
      }
      // Sprites are loaded only for the listed types and the others stay null, so only listed
      // types can be drawn.
      spriteFrames = new byte[6][][];
      spritePalettes = new short[6][];
      for (int i = 0; i < typeCount; i++) {
        // /e<type>.s holds a palette, frames 0..8, and for type 2 the two overlay layers.
        DataInputStream spriteStream = new DataInputStream(T80MIDlet.instance
          .getClass().getResourceAsStream(new StringBuffer().append("/e").append(enemyTypes[i]).append(".s").toString()));
        spritePalettes[enemyTypes[i]] = readShortArray(spriteStream);
        spriteFrames[enemyTypes[i]] = new byte[9][];
        for (int frame = 0; frame <= 8; frame++) {
          spriteFrames[enemyTypes[i]][frame] = readByteArray(spriteStream);
        }
        if (enemyTypes[i] == 2) {
          spriteOverlay = new byte[2][];
          for (int j = 0; j < spriteOverlay.length; j++) {
            spriteOverlay[j] = readByteArray(spriteStream);
          }
        }
        try {
          spriteStream.close();
        } catch (Exception localException) {}
      }
      System.gc();
      try {
        // Realized and prefetched now, so that start() during play does not have to load it.
        InputStream soundStream = T80MIDlet.instance.getClass().getResourceAsStream("/crash.wav");
        crashSound = Manager.createPlayer(soundStream, "audio/x-wav");
        crashSound.realize();
        crashSound.prefetch();
        soundStream.close();
      } catch (Exception localException) {}
      // Slots list the obstacles first, then the enemies. Each slot holds the index within its own
      // array, and occupiedCells holds its cell key in the same order.
      unitSlotMap = new byte[enemyTanks.length + obstacleCount];
      occupiedCells = new int[unitSlotMap.length];
      for (int i = 0; i < unitSlotMap.length; i++) {
        if (i < obstacleCount) {
          unitSlotMap[i] = ((byte)i);
          // Obstacle positions are placement × 16, so x >> 6 is the column and (y << 1) & mapMaskY
          // is the row × 128. Example: placement (41, 8) becomes (656, 128), which is column 10,
          // row 2, key 266.
          occupiedCells[i] = ((obstacles[i][1] << 1 & mapMaskY) + (obstacles[i][0] >> 6 & mapMaskX));
        } else {
          unitSlotMap[i] = ((byte)(i - obstacleCount));
          // Enemies use the same key from their unitPositions column.
          occupiedCells[i] = ((unitPositions[1][(i - obstacleCount)] << 1 & mapMaskY) + (unitPositions[0][(i - obstacleCount)] >> 6 & mapMaskX));
        }
      }
      columnTop = new int[screenWidth];
      columnColor = new short[screenWidth];
      columnShade = new int[screenWidth];
      // 176 × 100 pixels.
      frameBuffer = new short[17600];
      // Marks a mission under way, then runs one tick's update and render, so the first frame
      // exists before play is shown.
      levelStarted = true;
      updateTank();
      computeTargets();
      renderWorld();
    }
    catch (NullPointerException localNullPointerException)
    {
      localNullPointerException.printStackTrace();
    }
  }
  
  /**
   * Sets the magazine size by mission and fills it. Missions 4..6 share 50, and mission 7 has 99,
   * which fireShot never uses up.
   */
  private static final void resetGunStats()
  {
    gunStats = new short[3];
    switch (missionIndex) {
    case 0: 
      gunStats[0] = 20;gunStats[1] = 20;
      break;
    case 1: 
    case 2: 
      gunStats[0] = 40;gunStats[1] = 40;
      break;
    case 3: 
      gunStats[0] = 35;gunStats[1] = 35;
      break;
    case 4: 
    case 5: 
    case 6: 
      gunStats[0] = 50;gunStats[1] = 50;
      break;
    case 7: 
      gunStats[0] = 99;gunStats[1] = 99;
      break;
    default: 
      break;
    }
    // Reload time in updates, the same for every mission.
    gunStats[2] = 14;
    fireDelay = 0;
    ammoIconVisible = true;
  }
  
  /**
   * Picks the glyph rows shown on the briefing screen; an index outside 0..7 leaves null.
   */
  private static final void loadBriefing()
  {
    briefingText = ((byte[][])null);
    switch (missionIndex) {
    case 0: 
      briefingText = new byte[][] { { 7, 0, 4, 0, 13, 8, 5, 47, 33, 42 }, { 17, 11, 5, 2, 0, 47, 14, 18, 47, 2, 0, 17, 47, 4, 2, 8, 45 }, { 6, 5, 18, 17, 31, 47, 0, 2, 18, 14, 10, 14, 11, 14, 13, 13, 0, 42 }, { 5, 5, 47, 14, 21, 16, 0, 13, 31, 30, 18, 47, 18, 16, 8 }, { 12, 45, 38, 32, 42, 47, 14, 13, 0, 47, 13, 5, 47, 4, 14, 11, 6, 45 }, { 13, 0, 47, 15, 16, 8, 9, 18, 8, 47, 10, 47, 22, 5, 11, 8, 42 } };
      break;
    case 1: 
      briefingText = new byte[][] { { 7, 0, 4, 0, 13, 8, 5, 47, 34, 42 }, { 0, 18, 0, 10, 19, 9, 18, 5, 47, 0, 29, 16, 14, 4, 16, 14, 12, 42 }, { 2, 17, 5, 47, 2, 5, 16, 18, 14, 11, 5, 18, 27, 47 }, { 4, 14, 11, 6, 13, 27, 47, 1, 27, 18, 26 }, { 19, 13, 8, 23, 18, 14, 6, 5, 13, 27, 42 }, { 14, 15, 0, 17, 0, 9, 18, 5, 17, 26, 47, 2, 16, 0, 45 }, { 6, 5, 17, 10, 8, 21, 47, 18, 0, 13, 10, 14, 2, 42 } };
      break;
    case 2: 
      briefingText = new byte[][] { { 7, 0, 4, 0, 13, 8, 5, 47, 35, 42 }, { 7, 5, 13, 8, 18, 13, 27, 5, 47, 10, 14, 12, 15, 11, 5, 10, 17, 27 }, { 12, 14, 3, 19, 18, 47, 13, 0, 13, 5, 17, 18, 8, 47, 10, 14, 13, 18, 16, 45 }, { 19, 4, 0, 16, 47, 15, 14, 47, 13, 0, 24, 8, 12, 47, 15, 14, 7, 8, 45 }, { 22, 8, 31, 12, 42, 47, 19, 13, 8, 23, 18, 14, 6, 26, 18, 5, 47, 8, 21, 42 }, { 7, 5, 13, 8, 18, 10, 8, 47, 14, 21, 16, 0, 13, 31, 30, 18 }, { 0, 1, 16, 0, 12, 17, 27, 42 } };
      break;
    case 3: 
      briefingText = new byte[][] { { 7, 0, 4, 0, 13, 8, 5, 47, 36, 42 }, { 15, 5, 16, 5, 21, 2, 0, 18, 8, 18, 5 }, { 10, 14, 12, 12, 0, 13, 4, 8, 16, 17, 10, 8, 9, 47 }, { 4, 6, 8, 15, 43, 47, 15, 14, 10, 0, 47, 14, 13 }, { 13, 5, 47, 17, 10, 16, 27, 11, 17, 31, 47, 13, 0 }, { 2, 16, 0, 6, 5, 17, 10, 14, 9, 47 }, { 18, 5, 16, 16, 8, 18, 14, 16, 8, 8 } };
      break;
    case 4: 
      briefingText = new byte[][] { { 7, 0, 4, 0, 13, 8, 5, 47, 37, 42 }, { 2, 0, 12, 47, 15, 5, 16, 4, 17, 18, 14, 8, 18, 47, 4, 19, 29, 11, 26 }, { 17, 47, 13, 14, 2, 14, 9, 47, 16, 0, 7, 16, 0, 1, 14, 18, 10, 14, 9 }, { 15, 14, 16, 18, 8, 2, 13, 8, 10, 0, 47, 45, 47, 17, 19, 15, 5, 16 }, { 12, 14, 25, 13, 27, 12, 47, 18, 0, 13, 10, 14, 12 }, { 0, 1, 16, 0, 12, 17, 47, 0, 33, 42 } };
      break;
    case 5: 
      briefingText = new byte[][] { { 7, 0, 4, 0, 13, 8, 5, 47, 38, 42 }, { 2, 0, 17, 47, 0, 18, 0, 10, 19, 30, 18, 47, 12, 38, 32, 42 } };
      break;
    case 6: 
      briefingText = new byte[][] { { 7, 0, 4, 0, 13, 8, 5, 47, 39, 42 }, { 2, 0, 17, 47, 0, 18, 0, 10, 19, 30, 18, 47, 0, 1, 16, 0, 12, 17, 27, 42 } };
      break;
    case 7: 
      briefingText = new byte[][] { { 0, 18, 0, 10, 0, 46 }, { 13, 0, 47, 2, 0, 17, 47, 4, 2, 8, 6, 5, 18, 17, 31 }, { 1, 14, 11, 26, 24, 14, 5, 47, 10, 14, 11, 8, 23, 5, 17, 18, 2, 14 }, { 0, 1, 16, 0, 12, 17, 14, 2, 42, 47, 15, 16, 14, 4, 5, 16, 45 }, { 6, 8, 18, 5, 17, 26, 47, 10, 0, 10, 47, 12, 14, 6, 13, 14, 47 }, { 4, 14, 11, 26, 24, 5, 42 } };
      break;
    default: 
      break;
    }
  }
  
  private static void initEnemies()
  {
    // Builds one 16-field row per enemy (see enemyTanks) from the columns of unitPositions: type,
    // facing, and the terrain height under the start position.
    enemyTanks = new short[unitPositions[0].length][16];
    for (int i = 0; i < enemyTanks.length; i++) {
      enemyTanks[i][10] = ((short)unitPositions[3][i]);
      enemyTanks[i][0] = 0;
      enemyTanks[i][1] = unitStats[enemyTanks[i][10]][1];
      enemyTanks[i][2] = sampleTerrain(unitPositions[0][i], unitPositions[1][i]);
      enemyTanks[i][3] = -1;
      enemyTanks[i][4] = -1;
      enemyTanks[i][5] = ((short)unitPositions[2][i]);
      enemyTanks[i][6] = -1;
      enemyTanks[i][7] = -1;
      enemyTanks[i][8] = -1;
      enemyTanks[i][9] = -1;
      enemyTanks[i][11] = -1;
      enemyTanks[i][12] = unitStats[enemyTanks[i][10]][0];
      // Mission 4's enemies get 1500 hit points.
      if (missionIndex == 4) {
        enemyTanks[i][12] = 1500;
      }
      enemyTanks[i][13] = 0;
      // Missions 0..4 start with every enemy active. Missions 5..7 start with every slot empty and
      // then wake one random slot; the rest arrive through respawnEnemy.
      if ((missionIndex <= 6) && (missionIndex != 5) && (missionIndex != 6)) {
        enemyTanks[i][14] = 1;
      } else {
        enemyTanks[i][14] = -1;
      }
      // 2 is neither the -1 of an unseen unit nor the 1 of a drawn one, until computeTargets first
      // runs.
      enemyTanks[i][15] = 2;
    }
    if ((missionIndex > 6) || (missionIndex == 5) || (missionIndex == 6)) {
      enemyTanks[randomIndex(enemyTanks.length)][14] = 1;
    }
  }
  
  /**
   * Each obstacles row holds: 0 and 1 position (placement × 16), 2 terrain sample, 3 distance,
   * 4 and 5 sprite width and height, 6 and 7 on-screen width and height, 8 top row, 9 centre
   * column, 10 sprite index (spawn kind 1..3 minus 1), 11 angle from the player.
   */
  private static void initObstacles()
  {
    obstacles = new short[obstaclePlacement[0].length][13];
    obstacleCount = (byte)obstacles.length;
    for (int i = 0; i < obstacleCount; i++) {
      obstacles[i][0] = ((short)(obstaclePlacement[0][i] << 4));
      obstacles[i][1] = ((short)(obstaclePlacement[1][i] << 4));
      obstacles[i][2] = sampleTerrain(obstacles[i][0], obstacles[i][1]);
      obstacles[i][3] = -1;
      obstacles[i][4] = obstacleWidths[(obstaclePlacement[2][i] - 1)];
      obstacles[i][5] = obstacleHeights[(obstaclePlacement[2][i] - 1)];
      obstacles[i][6] = -1;
      obstacles[i][7] = -1;
      obstacles[i][8] = -1;
      obstacles[i][9] = -1;
      obstacles[i][10] = ((short)(obstaclePlacement[2][i] - 1));
      obstacles[i][11] = -1;
    }
  }
  
  /**
   * Reads /in.s: a palette, three panel images, the armour mask, a sheet of small moving pieces
   * and the ammo icon. It then cuts out the pieces and places the needles. damagePlayer needs
   * hudImages and armorImages ready.
   */
  private static void loadHud()
  {
    hudImages = new short[3][];
    DataInputStream stream = new DataInputStream(T80MIDlet.instance
      .getClass().getResourceAsStream("/in.s"));
    short[] colors = readShortArray(stream);
    for (int i = 0; i < hudImages.length; i++) {
      hudImages[i] = readIndexedShorts(stream, colors);
    }
    armorImages = new short[2][];
    // 21 rows of 74 pixels (1554) copied out of the top panel from offset 403, which is row 2,
    // column 51. drawHud draws the gauge images at that same spot.
    armorImages[0] = new short[1554];
    int k = 403;
    for (int i = 0; i < 1554; i += 74) {
      System.arraycopy(hudImages[1], k, armorImages[0], i, 74);
      k += screenWidth;
    }
    armorImages[1] = readIndexedShorts(stream, colors);
    hudPieces = new short[2][];
    short[] pieceSheet = readIndexedShorts(stream, colors);
    ammoIcon = readIndexedShorts(stream, colors);
    try
    {
      stream.close();
    }
    catch (Exception localException3) {}
    System.gc();
    // Rows are {width, height, x, y, sheet row step, sheet start, pixel count}. Row 0 is the 4 × 8
    // attitude piece at x 69, and rows 1 and 2 are the 15 × 5 lever pieces at x 143 and 159. The y
    // values lie in the bottom 64-row panel.
    hudPositions = new short[][] { { 4, 8, 69, (short)(54 + screenHeight - 64), 19, 0, 32 }, { 15, 5, 143, (short)(38 + screenHeight - 64), 19, 42, 75 }, { 15, 5, 159, (short)(38 + screenHeight - 64) } };
    // Cuts each piece out of the 19-pixel-wide sheet row by row: piece 0 takes 8 rows of 4 from
    // offset 0, and piece 1 takes 5 rows of 15 from offset 42. Rows 1 and 2 of hudPositions share
    // hudPieces[1].
    for (int i = 0; i < 2; i++) {
      hudPieces[i] = new short[hudPositions[i][6]];
      k = hudPositions[i][5];
      for (int n = 0; n < hudPositions[i][6]; n += hudPositions[i][0]) {
        System.arraycopy(pieceSheet, k, hudPieces[i], n, 
          hudPositions[i][0]);
        k += hudPositions[i][4];
      }
    }
    System.gc();
    compassPoints = new short[2][];
    // Entries 0..15 are the rim points for compassIndex, and the last entry is the centre.
    compassPoints[0] = new short[] { 155, 150, 146, 143, 142, 143, 146, 150, 155, 160, 164, 167, 168, 167, 164, 160, 155 };
    compassPoints[1] = new short[] { 6, 7, 10, 14, 19, 24, 28, 31, 32, 31, 28, 24, 19, 14, 10, 7, 19 };
    // Needle tips for levels 0..10 and the pivot at index 11, in bottom-panel coordinates until
    // they are shifted below.
    speedNeedle = new short[][] { { 12, 8, 7, 8, 13, 22, 32, 36, 37, 36, 33, 22 }, { 40, 36, 30, 24, 18, 15, 18, 24, 30, 36, 40, 30 } };
    rpmNeedle = new short[][] { { 52, 48, 47, 48, 51, 59, 66, 69, 71, 69, 66, 59 }, { 42, 38, 33, 27, 23, 21, 23, 27, 33, 38, 42, 33 } };
    // Index 11 of each needle table is the pivot. speedLevel 0..10 chooses the tip.
    for (int i = 0; i < speedNeedle[1].length; i++) {
      speedNeedle[1][i] = 
        ((short)(speedNeedle[1][i] + screenHeight - 64));
      rpmNeedle[1][i] = 
        ((short)(rpmNeedle[1][i] + screenHeight - 64));
    }
  }
  
  /**
   * Glyph rows for the end-of-mission message: a negative argument gives the loss text and any
   * other the win text. Mission 7 gets a one-glyph row.
   */
  private static byte[] getHintText(int reset)
  {
    if (missionIndex <= 6) {
      if (reset < 0) {
        return new byte[] { 7, 0, 4, 0, 13, 8, 5, 47, 15, 16, 14, 2, 0, 11, 5, 13, 14 };
      }
      return new byte[] { 7, 0, 4, 0, 13, 8, 5, 47, 2, 27, 15, 14, 11, 13, 5, 13, 14 };
    }
    return new byte[] { 47 };
  }
  
  /**
   * Drops the mission's own state as well as its resources, so the next loadLevelData must set the
   * mission up anew.
   */
  private static void unloadLevel()
  {
    obstacles = ((short[][])null);
    enemyTanks = ((short[][])null);
    enemyTurning = null;
    gunStats = null;
    freeResources();
    System.gc();
  }
  
  /**
   * Frees everything loadLevelData loaded but keeps enemies, obstacles and ammo, so a later
   * loadLevelData with missionLoaded true can continue the mission.
   */
  private static void freeResources()
  {
    frameBuffer = null;
    sortedTargets = null;
    columnColor = null;
    columnShade = null;
    columnTop = null;
    unitSlotMap = null;
    occupiedCells = null;
    heightMap = null;
    colorMap = null;
    panoramaIndex = null;
    obstacleSprites = ((byte[][])null);
    spriteFrames = ((byte[][][])null);
    enemySpriteWidths = ((short[][])null);
    enemySpriteHeights = ((short[][])null);
    obstacleWidths = null;
    obstacleHeights = null;
    wreckSizes = ((short[][][])null);
    explosionSizes = ((short[][][])null);
    spritePalettes = ((short[][])null);
    palette = null;
    terrainColorsA = null;
    terrainColorsB = null;
    wreckSprites = ((byte[][][])null);
    explosionSprites = ((byte[][][])null);
    flashSprites = ((byte[][])null);
    flashSizes = ((short[][])null);
    hudImages = ((short[][])null);
    armorImages = ((short[][])null);
    hudPieces = ((short[][])null);
    ammoIcon = null;
    hudPositions = ((short[][])null);
    rpmNeedle = ((short[][])null);
    speedNeedle = ((short[][])null);
    compassPoints = ((short[][])null);
    wreckOffsets = ((short[][])null);
    unitStats = ((short[][])null);
    spritePalettes = ((short[][])null);
    palette = null;
    if (crashSound != null) {
      try {
        crashSound.stop();
        // Closed too, since the next level creates a new player.
        crashSound.close();
      } catch (Exception localException) {}
    }
    crashSound = null;
    freeTables();
    unloadTerrain();
  }
  
  private static void unloadTerrain()
  {
    heightMap = null;
    colorMap = null;
    System.gc();
  }
  
  /**
   * Reads a square map: a short side length, then side² heights and side² colour bytes; the masks
   * assume a side of 128. It then sets the mission's obstacle kinds and enemy types and, if
   * missionLoaded is false, the mission's starting state.
   */
  private static void loadTerrain(String path)
  {
    try {
      DataInputStream stream = new DataInputStream(T80MIDlet.instance
        .getClass().getResourceAsStream(path));
      short size = stream.readShort();
      heightMap = new byte[size * size];
      colorMap = new byte[size * size];
      stream.readFully(heightMap, 0, heightMap.length);
      stream.readFully(colorMap, 0, colorMap.length);
      stream.close();
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
    // Rows are x, y and sprite kind 1..3 for 21 obstacles. Positions are later multiplied by 16.
    obstaclePlacement = new short[][] { { 41, 111, 52, 71, 89, 7, 75, 111, 80, 103, 121, 110, 16, 38, 5, 17, 56, 61, 52, 29, 89 }, { 8, 12, 21, 19, 20, 38, 36, 35, 55, 64, 55, 86, 72, 70, 88, 98, 98, 105, 113, 119, 116 }, { 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 3, 2, 1, 2, 2, 3, 2, 3, 2 } };
    // Missions 1 and 3 fall through to share the obstacle kinds of missions 2 and 4; the later
    // checks keep their own enemy lists.
    switch (missionIndex) {
    case 0: 
      obstaclePlacement[2] = new short[] { 3, 2, 2, 3, 2, 2, 3, 2, 2, 3, 2, 2, 3, 2, 3, 2, 2, 3, 2, 3, 2 };
      enemyTypes = new byte[] { 1, 5 };
      break;
    case 1: 
      enemyTypes = new byte[] { 5, 2, 0 };
      // falls through
    case 2: 
      obstaclePlacement[2] = new short[] { 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 1, 2, 2, 1, 2, 1, 2 };
      if (missionIndex == 2) {
        enemyTypes = new byte[] { 4, 0 };
      }
      break;
    case 3: 
      enemyTypes = new byte[] { 5, 3, 0 };
      // falls through
    case 4: 
      obstaclePlacement[2] = new short[] { 1, 1, 3, 3, 3, 3, 1, 3, 1, 3, 1, 1, 3, 3, 3, 1, 1, 1, 3, 3, 1 };
      if (missionIndex == 4) {
        enemyTypes = new byte[] { 0 };
      }
      break;
    case 5: 
      waveLimit = 14;
      enemyTypes = new byte[] { 5 };
      break;
    case 6: 
      enemyTypes = new byte[] { 0 };
      waveLimit = 8;
      break;
    case 7: 
      obstaclePlacement[2] = new short[] { 3, 1, 2, 3, 2, 2, 1, 2, 2, 3, 1, 2, 3, 2, 3, 1, 1, 3, 2, 3, 1 };
      enemyTypes = new byte[] { 0 };
      break;
    default: 
      break;
    }
    // missionLoaded false means this call sets up the mission anew: position, enemies, ammo,
    // armour, kills and score. True keeps the state already in memory or restored by loadGame.
    if (!missionLoaded) {
      saveGame();
      missionLoaded = true;
      switch (missionIndex) {
      case 0: 
        // Start positions are whole units (posXFixed = posX << 12), while enemy positions use
        // posXFixed >> 8, so posX 320 is 5120 on the enemy scale.
        posX = 320;posY = 256;heading = 170;
        unitPositions = new int[][] { { 1536, 1280, 1024, 768, 512, 256, 0 }, { 1536, 1280, 1024, 768, 512, 256, 0 }, { 2, 2, 2, 2, 2, 2, 2 }, { 5, 1, 1, 1, 1, 5, 5 } };
        enemiesAlerted = false;
        break;
      case 1: 
        posX = 960;posY = 960;heading = 275;
        unitPositions = new int[][] { { 15776, 15392, 17136, 16672, 16048, 17584, 16224, 16480, 16480, 16720, 16720 }, { 15824, 16512, 15632, 16384, 17344, 17152, 16304, 16304, 16560, 16560, 16816 }, { 12, 12, 8, 12, 0, 4, 14, 14, 14, 14, 14 }, { 5, 0, 5, 5, 0, 5, 2, 2, 2, 2, 2 } };
        enemiesAlerted = true;
        break;
      case 2: 
        posX = 960;posY = 1024;heading = 90;
        unitPositions = new int[][] { { 15776, 16672, 17584, 17824, 18720, 19632, 16224, 16480, 16480, 16720, 16720, 18272, 18528, 18528, 18768, 18768 }, { 15824, 16384, 17152, 17872, 18432, 19200, 16304, 16304, 16560, 16560, 16816, 18352, 18352, 18608, 18608, 18864 }, { 12, 8, 12, 0, 4, 4, 2, 2, 2, 2, 2, 14, 14, 14, 14, 14 }, { 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 } };
        enemiesAlerted = true;
        break;
      case 3: 
        posX = 752;posY = 752;heading = 260;
        unitPositions = new int[][] { { 12032, 13312, 14080, 15360, 16128, 11776, 18176, 19456, 20224, 12288, 12288 }, { 12288, 13056, 14336, 15104, 16384, 11776, 18432, 19200, 20580, 12032, 12288 }, { 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 2 }, { 5, 5, 0, 0, 5, 0, 0, 5, 0, 0, 3 } };
        enemiesAlerted = false;
        break;
      case 4: 
        posX = 752;posY = 752;heading = 0;
        unitPositions = new int[][] { { 13312 }, { 12288 }, { 14 }, { 0 } };
        enemiesAlerted = true;
        break;
      case 5: 
      case 6: 
      case 7: 
        posX = 1024;posY = 1024;heading = 90;
        // Missions 5..7 place eight enemies around the player with facings 0..14 in steps of 2.
        // initEnemies then leaves all but one random slot empty.
        unitPositions = new int[][] { { 14336, 14336, 16384, 18432, 18432, 18432, 16384, 14336 }, { 16384, 14336, 14336, 14336, 16384, 18432, 18432, 18432 }, { 0, 2, 4, 6, 8, 10, 12, 14 }, { 0, 0, 0, 0, 0, 0, 0, 0 } };
        enemiesSpawned = 0;
        enemiesAlerted = true;
        if (missionIndex == 5) {
          heading = 270;
          unitPositions[3] = new int[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        }
        break;
      default: 
        break;
      }
      posXFixed = (posX << 12);
      posYFixed = (posY << 12);
      initEnemies();
      resetGunStats();
      playTime = 0;
      armor = 127;
      killsByType = null;
      killsByType = new short[6];
      killCount = 0;
      score = 0;
      damageShake = 0;
    }
    // Not saved, so it is rebuilt on every load; obstacles are rebuilt from obstaclePlacement as
    // well.
    enemyTurning = new boolean[enemyTanks.length];
    initObstacles();
    moveInput = 0;
    throttleInput = 0;
    turnInput = 0;
    groundHitFrame = -1;
    groundHit = false;
    // (heading × 512 / 45 + 128) >> 8 rounds heading / 22.5 to a sector, and 16 minus it mirrors
    // the direction. Example: heading 90 gives 1152 >> 8 = 4, so index 12; heading 0 gives 0.
    compassIndex = ((byte)(16 - ((heading << 9) / 45 + 128 >> 8 & 0xF) & 0xF));
    headingDeg = ((short)heading);
    // Movement and turning restart from rest on every load.
    speed = 2;
    recoilOffset = 0;
    turnRate = 5;
    throttleInput = 0;
    stageTimer = 0;
    System.gc();
  }
  
  // Builds the two folding strips of the page-turn transition
  private static void buildViewStrip(boolean half)
  {
    try
    {
      viewStrip = ((short[][])null);
      viewStrip = new short[2][stripSize];
      // The strip is drawn over |scrollOffset| rows centred in its 26-row band, sampling all 26
      // source rows; stripDy is 26 / rows in 8.8 fixed point. Example: 13 rows gives 26 × 315 >> 4
      // = 511, about two source rows per screen row, with 6 blank rows above and below.
      int halfOfs = Math.abs(scrollOffset);
      int stripU = 0;
      int stripDy = stripRows * reciprocalTable[halfOfs] >> 4;
      int margin = (stripRows - halfOfs >> 1) * screenWidth;
      for (int y = margin; y < stripSize - margin; y += screenWidth) {
        int row = stripU >> 8;
        // row × 176 written as shifts (128 + 32 + 16).
        int rowOfFull = (row << 7) + (row << 5) + (row << 4);
        // While the old page folds (negative offset), the first strip comes from the copy of the
        // display. In the unfolding half it comes from the new screen.
        if ((half) && (scrollOffset < 0)) {
          System.arraycopy(pageBuffer, rowOfFull, viewStrip[0], y, screenWidth);
        }
        else if (!half) {
          System.arraycopy(fullSnapshot, rowOfFull + scrollPixels, viewStrip[0], y, screenWidth);
        }
        stripU += stripDy;
      }
      // The last strip has nothing below it.
      if (scrollFrame >= 7) {
        return;
      }
      // While the old page folds, the strip below is shown unchanged. In the second half it is
      // squeezed to the complement height |halfOfs - 28|, so 24 rows above leave 4 rows below.
      if (scrollOffset < 0) {
        System.arraycopy(pageBuffer, stripSize, viewStrip[1], 0, stripSize);
      }
      else
      {
        int otherOfs = Math.abs(halfOfs - stripRows - 2);
        stripU = 0;
        stripDy = stripRows * reciprocalTable[otherOfs] >> 4;
        margin = (stripRows - otherOfs >> 1) * screenWidth;
        for (int y = margin; y < stripSize - margin; y += screenWidth) {
          int row = stripU >> 8;
          int rowOfFull = (row << 7) + (row << 5) + (row << 4);
          if ((scrollOffset > 0) && (half)) {
            System.arraycopy(fullSnapshot, rowOfFull + scrollPixels + stripSize, viewStrip[1], y, screenWidth);
          }
          else if (!half) {
            System.arraycopy(pageBuffer, rowOfFull + stripSize, viewStrip[1], y, screenWidth);
          }
          stripU += stripDy;
        }
      }
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }
  
  /**
   * Gives each frame a zeroed buffer and drops the last sprite's mask before renderWorld draws.
   */
  private static void resetFrameBuffer()
  {
    frameBuffer = null;
    pixelMask = null;
    frameBuffer = new short[17600];
  }
  
  // Handles game keys and the '#', '*', digits, '*' cheat sequence
  private static void handleGameKey(int paramInt)
  {
    // Sequence: '#' sets index 1, '*' moves it to 2, two digits fill positions 2 and 3, and a '*'
    // at index 4 sets cheatActive. Any other key starts over. Example: #, *, 1, 1, * refills the
    // magazine.
    byte i = cheatIndex;
    if ((cheatIndex < 4) && (cheatIndex > 1) && 
      (paramInt <= 57) && (paramInt >= 48)) {
      cheatBuffer[(cheatIndex++)] = ((byte)(paramInt - 48));
    } else if ((paramInt != 42) && (paramInt != 35)) {
      cheatIndex = 0;
      cheatBuffer = new byte[5];
      cheatActive = false;
    }
    switch (paramInt) {
    case -5: 
    case 53: 
      // Fires only when the reload has finished and a shell is left. fireShot starts the reload,
      // and the damage is applied on the next update.
      if ((fireDelay == 0) && (gunStats[1] != 0)) {
        fireShot();
      }
      break;
    case -4: 
    case 54: 
      turnInput = 1;
      break;
    case -3: 
    case 52: 
      turnInput = -1;
      break;
    case -2: 
    case 56: 
      moveInput = -1;
      throttleInput = -1;
      break;
    case -1: 
    case 50: 
      moveInput = 1;
      throttleInput = 1;
      break;
    case 35: 
      cheatIndex = 1;
      cheatActive = false;
      cheatBuffer = new byte[5];
      break;
    case 42: 
      if (cheatIndex == 1) {
        cheatIndex = ((byte)(cheatIndex + 1));
      } else if (cheatIndex == 4) {
        cheatIndex = 0;
        cheatActive = true;
      } else {
        cheatIndex = 0;
      }
      break;
    case 57: 
      // Sound toggle: ±1 becomes ∓5, which flips sound on or off and makes updateTank show
      // hintText while the count runs back to ±1. A press while the count is still running keeps
      // the mode and only rebuilds the message.
      if (Math.abs(soundMode) == 1)
      {
        soundMode = ((byte)(-soundMode * 5));
      }
      if (soundMode > 0) {
        hintText = new byte[] { 7, 2, 19, 10, 47, 2, 10, 11, 30, 23, 5, 13 };
      }
      else
      {
        hintText = new byte[] { 7, 2, 19, 10, 47, 2, 27, 10, 11, 30, 23, 5, 13 };
      }
      break;
    default: 
      break;
    }
    // A key that did not move the sequence ends it, so out-of-place digits or a repeated '#' start
    // over.
    if (i == cheatIndex)
      cheatIndex = 0;
    if ((cheatActive) && (cheatBuffer != null)) {
      // Two digits give the code. 11 refills ammo; 55 counts every enemy as killed, and in mission
      // 3 it destroys the last enemy while in missions 5 and 6 it also ends the waves. 89 respawns
      // a random occupied slot, 94 leaves armour at 10, 95 sets it to 0, 99 repairs, and 0..7 jump
      // to that mission's briefing.
      int idx = cheatBuffer[2] * 10 + cheatBuffer[3];
      switch (idx)
      {
      case 11: 
        gunStats[1] = gunStats[0];
        return;
      case 55: 
        killCount = (byte)enemyTanks.length;
        if (missionIndex == 3) {
          enemyTanks[(enemyTanks.length - 1)][14] = 3;
          return;
        }
        if ((missionIndex != 5) && (missionIndex != 6)) {
          break;
        }
        enemiesSpawned = (short)waveLimit;
        for (int k = 0; k < enemyTanks.length; k++) {
          enemyTanks[k][14] = 3;
        }
        break;
      case 89: 
      {
        int j;
        while (enemyTanks[(j = randomIndex(enemyTanks.length))][14] == -1) {}
        respawnEnemy(j);
        return;
      }
      case 94: 
        damagePlayer(armor - 10);
        return;
      case 95: 
        damagePlayer(armor);
        return;
      case 99: 
        damagePlayer(-1);
        return;
      default: 
        if ((idx <= 7) && (idx >= 0)) {
          missionIndex = ((byte)idx);
          levelStarted = false;
          missionLoaded = false;
          requestedScreen = 0;
        }
        break;
      }
    }
  }
  
  /**
   * Select (-5) or the left soft key (-6) requests the screen numbered like the option. Down (-2
   * or '8') and up (-1 or '2') move the highlight, wrapping over six items.
   */
  private static void handleMenuKey(int paramInt)
  {
    switch (paramInt) {
    case -6: 
    case -5: 
      // Option 0 starts mission 0, 1 continues (or sets up fresh when nothing is under way), 2
      // starts mission 7 through the briefing, 3 and 4 open pages, and 5 quits.
      requestedScreen = selectedOption;
      if (selectedOption == 1) {
        if (!levelStarted) {
          missionLoaded = false;
        } else {
          missionLoaded = true;
        }
      } else if (selectedOption == 0) {
        missionIndex = 0;
        missionLoaded = false;
      } else if (selectedOption == 2) {
        missionIndex = 7;
        missionLoaded = false;
      }
      break;
    case -2: 
    case 56: 
      selectedOption = ((byte)((selectedOption + 1) % 6));
      // Option 1 is skipped when nothing is under way and the mission index is 0.
      if ((selectedOption == 1) && 
        (!levelStarted) && 
        (missionIndex == 0)) {
        selectedOption = ((byte)(selectedOption + 1));
      }
      repaintPending = true;
      break;
    case -1: 
    case 50: 
      selectedOption = ((byte)((selectedOption - 1 + 6) % 6));
      if ((selectedOption == 1) && 
        (!levelStarted) && 
        (missionIndex == 0)) {
        selectedOption = ((byte)(selectedOption - 1));
      }
      repaintPending = true;
      break;
    default: 
      break;
    }
  }
  
  public final void keyPressed(int paramInt)
  {
    // Keys count only when the screen is settled: no pending request, no transition and no logo.
    if ((requestedScreen != 111) || (runPhase != 111) || 
      (logoImage != null)) {
      return;
    }
    switch (screenState)
    {
    case 0: 
    case 1: 
      switch (paramInt)
      {
      case -7: 
        // The right soft key toggles between briefing and play: (0 + 1) & 1 is 1 and (1 + 1) & 1
        // is 0.
        requestedScreen = (byte)(screenState + 1 & 0x1);
        break;
      case -6: 
        requestedScreen = 110;
        break;
      default: 
        // Game keys act only in play, not on the briefing.
        if (screenState != 0) {
          handleGameKey(paramInt);
        }
        break;
      }
      break;
    case 3: 
    case 4: 
      if ((paramInt == -6) || (paramInt == -5)) {
        requestedScreen = 110;
      }
      break;
    case 10: 
      if (paramInt == -6) {
        // After a loss the next screen is 20. After mission 6 it is the ending text, with the
        // mission reset to 0; after mission 7 it is the menu; otherwise it is the next mission's
        // briefing with fresh state.
        if (stageTimer < 0) {
          requestedScreen = 20;
        } else if (missionIndex == 6) {
          missionIndex = 0;
          requestedScreen = 30;
        } else if (missionIndex == 7) {
          requestedScreen = 110;
        } else {
          levelStarted = false;
          missionLoaded = false;
          missionIndex = ((byte)(missionIndex + 1));
          requestedScreen = 0;
        }
      }
      break;
    case 20: 
      if (paramInt == -7) {
        // The right soft key retries: play is requested with missionLoaded false, so loadLevelData
        // sets the mission up anew.
        levelStarted = false;
        missionLoaded = false;
        requestedScreen = 1;
      } else if (paramInt == -6) {
        requestedScreen = 110;
      }
      break;
    case 30: 
    case 40: 
      requestedScreen = 110;
      break;
    case 100: 
      requestedScreen = 110;
      break;
    case 110: 
      handleMenuKey(paramInt);
      break;
    default: 
      break;
    }
  }
  
  public final void keyReleased(int paramInt)
  {
    // Clears only moveInput and leaves throttleInput, so updateTank winds the speed down over
    // several updates.
    if (screenState == 1) {
      switch (paramInt) {
      case -4: 
      case -3: 
      case 52: 
      case 54: 
        turnInput = 0;
        break;
      case -2: 
      case -1: 
      case 50: 
      case 56: 
        moveInput = 0;
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Held keys need nothing here, because the input fields stay set from press to release.
   */
  public final void keyRepeated(int paramInt) {}
  
  /**
   * Record layout: mission, sound mode, started flag (1 or -1). When started it continues with
   * heading, posXFixed, posYFixed, enemiesSpawned (one byte), playTime, armour, damageShake,
   * enemiesAlerted, killCount, score, unitPositions and enemyTanks (each as counts then values),
   * six kill counts and remaining ammo. loadGame reads the same order.
   */
  public static boolean saveGame()
  {
    try {
      RecordStore store = RecordStore.openRecordStore("t80", true);
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeByte(missionIndex);
        output.writeByte(soundMode);
        output.writeByte(levelStarted ? 1 : -1);
        if (levelStarted) {
          output.writeInt(heading);
          output.writeInt(posXFixed);
          output.writeInt(posYFixed);
          output.writeByte(enemiesSpawned);
          output.writeInt(playTime);
          output.writeShort(armor);
          output.writeByte(damageShake);
          output.writeBoolean(enemiesAlerted);
          output.writeByte(killCount);
          output.writeShort(score);
          int rows = unitPositions.length;
          output.writeShort(rows);
          for (int j = 0; j < rows; j++) {
            int length = unitPositions[j].length;
            output.writeShort(length);
            for (int m = 0; m < length; m++) {
              output.writeInt(unitPositions[j][m]);
            }
          }
          int tankCount = enemyTanks.length;
          output.writeShort(tankCount);
          for (int j = 0; j < tankCount; j++) {
            int length = enemyTanks[j].length;
            output.writeShort(length);
            for (int m = 0; m < length; m++) {
              output.writeShort(enemyTanks[j][m]);
            }
          }
          for (int j = 0; j < 6; j++) {
            output.writeShort(killsByType[j]);
          }
          output.writeShort(gunStats[1]);
        }
        byte[] record = bytes.toByteArray();
        // A single record with id 1: the first save adds it and later saves overwrite it.
        if (store.getNumRecords() == 0) {
          store.addRecord(record, 0, record.length);
        } else {
          store.setRecord(1, record, 0, record.length);
        }
      } catch (IOException e) {
        return false;
      } finally {
        // Closed whatever happened, so a failed save does not leave the store open.
        store.closeRecordStore();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Reads the record saveGame writes, in the same order. Fields after the started flag are read
   * only when it is positive; otherwise levelStarted stays false. Returns false when there is no
   * store or no record 1.
   */
  private static boolean loadGame()
  {
    try {
      RecordStore store = RecordStore.openRecordStore("t80", false);
      try {
        byte[] record = store.getRecord(1);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
        missionIndex = input.readByte();
        soundMode = input.readByte();
        if (input.readByte() > 0) {
          levelStarted = true;
          heading = input.readInt();
          posXFixed = input.readInt();
          posYFixed = input.readInt();
          enemiesSpawned = ((short)input.readByte());
          playTime = input.readInt();
          armor = input.readShort();
          damageShake = input.readByte();
          enemiesAlerted = input.readBoolean();
          killCount = input.readByte();
          score = input.readShort();
          short rows = input.readShort();
          unitPositions = new int[rows][];
          for (int i = 0; i < rows; i++) {
            short length = input.readShort();
            unitPositions[i] = new int[length];
            for (int j = 0; j < length; j++) {
              unitPositions[i][j] = input.readInt();
            }
          }
          short tankCount = input.readShort();
          enemyTanks = new short[tankCount][];
          for (int i = 0; i < tankCount; i++) {
            short length = input.readShort();
            enemyTanks[i] = new short[length];
            for (int j = 0; j < length; j++) {
              enemyTanks[i][j] = input.readShort();
            }
          }
          killsByType = new short[6];
          for (int i = 0; i < 6; i++) {
            killsByType[i] = input.readShort();
          }
          // resetGunStats sets the magazine size for the restored mission before the saved shell
          // count replaces the full load.
          resetGunStats();
          gunStats[1] = input.readShort();
        }
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      } finally {
        // Closed also when record 1 is missing or the record does not parse.
        store.closeRecordStore();
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  public final void run()
  {
    try {
      // The MIDlet's thread runs the main loop. Any other thread is the loader started in phase
      // 80, and it runs only the dot animation at the end.
      if (Thread.currentThread() == T80MIDlet.instance.thread)
      {
        // Shows the logo, waits, then clears it so that the next paint draws screens.
        repaint();
        serviceRepaints();
        try {
          Thread.sleep(pauseMillis);
        }
        catch (Exception localException1) {}
        logoImage = null;
        repaint();
        serviceRepaints();
        while (true)
        {
          needsRepaint = false;
          try {
            // requestedScreen 111 means no request. A request is moved into nextState, which
            // then holds the target screen until loadState makes screenState equal to it.
            if (requestedScreen != 111) {
              nextState = requestedScreen;
              requestedScreen = 111;
              // Entering the briefing or play (0..2) from another screen, or leaving them for
              // screen 3 or 4, first folds the display onto the loading screen (phase 0). It then
              // loads while the loader thread animates dots, and folds the new screen in. Other
              // changes load at once (phase 40) and then fold the result in.
              if ((((nextState <= 2) && (screenState > 2)) || 
                ((screenState <= 2) && (nextState > 2))) && (nextState < 5)) {
                runPhase = 0;
              } else {
                runPhase = 40;
              }
            }
            if (runPhase != 111) {
              needsRepaint = true;
              switch (runPhase) {
              case 0: 
                captureSnapshot();
                runPhase = 80;
                break;
              case 40: 
                unloadState(screenState, nextState);
                loadState(screenState, nextState);
                // loadState has already asked the MIDlet to quit, so the loop ends.
                if (nextState == 5) {
                  return;
                }
                // The title appears without a fold.
                if (nextState != 100) {
                  captureSnapshot();
                  runPhase = 80;
                } else {
                  runPhase = 111;
                }
                break;
              case 80: 
                // Each frame moves the fold by 6 rows: -24, -18, -12, -6, then 6 (0 is skipped,
                // which ends the old-page half), 12, 18 and 24.
                scrollOffset = ((byte)(scrollOffset + 6));
                if (scrollOffset == 0) {
                  snapshotPending = false;
                  scrollOffset = ((byte)(scrollOffset + 6));
                }
                // Past 24 the strip is done; after 8 strips the whole screen has turned.
                if (scrollOffset > stripRows - 2) {
                  scrollFrame = ((byte)(scrollFrame + 1));
                  if (scrollFrame >= 8) {
                    // If nothing has been loaded yet (the phase 0 path), loading starts now: phase
                    // 40 runs in the next pass, with the loader thread showing dots meanwhile.
                    if (screenState == nextState) {
                      runPhase = 111;
                    } else {
                      runPhase = 40;
                      loaderThread = new Thread(this);
                      loaderThread.start();
                    }
                    scrollFrame = 0;
                    scrollPixels = 0;
                    pageBuffer = null;
                    fullSnapshot = null;
                    viewStrip = ((short[][])null);
                    System.gc();
                  } else {
                    // Only the first strip folds the old page. Later strips start directly at 6
                    // with the new screen, after the strip pair has been read again from the
                    // display.
                    scrollOffset = 6;
                    snapshotPending = false;
                    stripOffset += stripRows;
                    scrollPixels += stripSize;
                    refreshSnapshot();
                  }
                }
                if ((runPhase != 111) && (runPhase != 40)) {
                  buildViewStrip(snapshotPending);
                }
                break;
              default: 
                break;
              }
            }
            if (runPhase == 111) {
              switch (screenState)
              {
              case 1: 
                // One game tick: move, find the visible units and render the terrain. Sprites and
                // HUD are drawn later by paint.
                if (stageTimer == 0) {
                  updateTank();
                  computeTargets();
                  resetFrameBuffer();
                  renderWorld();
                  needsRepaint = true;
                  long currentTime = System.currentTimeMillis();
                  // lastTickTime briefly holds the elapsed milliseconds, which are added to
                  // playTime.
                  lastTickTime = ((int)(currentTime - lastTickTime));
                  playTime = (int)(playTime + lastTickTime);
                  lastTickTime = currentTime;
                } else if (Math.abs(stageTimer) == 1) {
                  requestedScreen = 10;
                } else {
                  // Steps toward ±1 while play stays frozen, so the end message can be read.
                  stageTimer = 
                    (byte)(stageTimer < 0 ? stageTimer + 1 : stageTimer - 1);
                  needsRepaint = true;
                }
                break;
              default: 
                break;
              }
            }
            System.gc();
          }
          catch (Exception localException3)
          {
            localException3.printStackTrace();
          }
          if ((needsRepaint) || (repaintPending)) {
            repaintPending = false;
            repaint(0, 0, screenWidth, screenHeight);
            serviceRepaints();
          }
          try
          {
            // Busy-waits until 100 ms after the previous frame's end, so the loop runs at most
            // about 10 frames a second.
            long frameEnd = lastFrameTime + 100L;
            Thread.yield();
            while (frameEnd >= System.currentTimeMillis()) {}
            lastFrameTime = System.currentTimeMillis();
          } catch (Exception localException5) {
            return;
          }
        }
      }
      // Helper thread: animates the loading indicator while the screen changes
      while (nextState != screenState) {
        // Cycles through 0..3 dots. The repaint covers only the dots' area, x 131..156 and y
        // 102..106.
        loadingFrame = ((byte)(loadingFrame + 1 & 0x3));
        repaint(131, 102, 26, 5);
        serviceRepaints();
        try {
          Thread.sleep(400L);
        }
        catch (Exception localException2) {}
      }
    } catch (Exception localException4) {
      localException4.printStackTrace();
    }
  }
  
  /**
   * pageBuffer holds two strips read from the display: the one folding and the one below. For
   * later strips the old lower strip moves up and the next strip is read at stripOffset + 26; the
   * last strip reads nothing below. Example: stripOffset 26 keeps rows 26..51 and reads rows
   * 52..77.
   */
  private static void refreshSnapshot()
  {
    short[] lowerStrip = null;
    if (stripOffset != 0) {
      lowerStrip = new short[stripSize];
      System.arraycopy(pageBuffer, stripSize, lowerStrip, 0, stripSize);
    }
    pageBuffer = new short[stripSize << 1];
    if (lowerStrip != null) {
      System.arraycopy(lowerStrip, 0, pageBuffer, 0, stripSize);
      if (scrollFrame < 7) {
        directGraphics.getPixels(pageBuffer, stripSize, 176, 0, 
          stripOffset + stripRows, 176, stripRows, 444);
      }
    }
    else
    {
      directGraphics.getPixels(pageBuffer, 0, 176, 0, 
        stripOffset, 176, stripRows << 1, 444);
    }
  }
  
  private static void captureSnapshot()
  {
    loadingFrame = 0;
    Image image = null;
    try {
      image = Image.createImage(screenWidth, screenHeight);
    }
    catch (Exception localException1) {}
    // fullSnapshot gets the screen as drawScreen would draw it now, while pageBuffer is read from
    // what is still on the display. In phase 40, screenState already equals nextState, so the
    // new screen is drawn.
    DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
    drawScreen(image.getGraphics(), imageGraphics);
    pageBuffer = null;
    scrollFrame = 0;
    scrollPixels = 0;
    stripOffset = 0;
    // Starts the first strip with the old page fully open at -24; see phase 80 in run().
    scrollOffset = ((byte)(-stripRows + 2));
    snapshotPending = true;
    refreshSnapshot();
    fullSnapshot = new short[pixelCount];
    imageGraphics.getPixels(fullSnapshot, 0, screenWidth, 0, 0, screenWidth, screenHeight, 444);
    System.gc();
    buildViewStrip(snapshotPending);
  }
  
  /**
   * Runs one game update: moves and turns the player from the inputs, derives the horizon from the
   * ground under it, updates the enemies, resolves a shot, checks for the end of the mission, and
   * ramps speed, turning and the HUD values. Returns whether the player moved or turned.
   */
  private static boolean updateTank()
  {
    int move = 0;
    int shake = 0;
    boolean flag = false;
    // Either drive state counts, so after the key is released throttleInput keeps the player
    // rolling at the decaying speed.
    if ((moveInput != 1) && (throttleInput != 1)) {
      if ((moveInput == -1) || (throttleInput == -1)) {
        move = -speed;
      }
    } else {
      move = speed;
    }
    // Recoil: fireShot sets recoilOffset to -8, and it then runs -8, 8, -2, 2, 0 across updates,
    // pushing the tank back and forth.
    int forward = move + recoilOffset;
    if (recoilOffset < 0) {
      recoilOffset = ((byte)-recoilOffset);
    } else if (recoilOffset > 0) {
      recoilOffset = ((byte)-(recoilOffset - 6));
      if (recoilOffset > 0)
        recoilOffset = 0;
    }
    // Shake for the first two updates after being hit (damageShake 10 and 9).
    if (damageShake > 8) {
      if ((damageShake & 0x1) == 0) {
        shake = 2;
      } else {
        shake = -2;
      }
    }
    if (turnInput != 0) {
      // turnInput 1, the right key, lowers heading.
      heading += (turnInput == 1 ? -turnRate : (int)turnRate);
      if (heading >= 360) {
        heading -= 360;
      } else if (heading < 0) {
        heading += 360;
      }
      headingDeg = ((short)heading);
      compassIndex = ((byte)(16 - ((heading << 9) / 45 + 128 >> 8 & 0xF) & 0xF));
      flag = true;
    }
    if ((forward != 0) || (shake != 0)) {
      // forward moves along the heading and shake moves across it; >> 4 scales the table products
      // to position units.
      int dx = forward * cos(heading) - shake * sin(heading) >> 4;
      int dy = -shake * cos(heading) - forward * sin(heading) >> 4;
      int tX = posXFixed + dx;
      int tY = posYFixed + dy;
      // Cell key of the destination, (tY >> 14) × 128 + (tX >> 14). This is the same key
      // occupiedCells holds for units, whose coordinates are posXFixed >> 8 and are shifted by 6.
      int key = (tY >> 7 & mapMaskY) + (tX >> 14 & mapMaskX);
      // Blocked by an enemy standing on the target cell
      for (int i = obstacleCount; i < occupiedCells.length; i++) {
        if (occupiedCells[i] == key) {
          tX = posXFixed;
          tY = posYFixed;
          speedLevel = 0;
        }
      }
      // 8388607 is (2048 << 12) - 1, so posX stays in 0..2047. A blocked axis shows the edge
      // message for 5 updates.
      if ((tX > 8388607) || (tX < 0)) {
        tX = posXFixed;
        messageTimer = 5;
      }
      posXFixed = tX;
      posX = (posXFixed >> 12);
      if ((tY > 8388607) || (tY < 0)) {
        tY = posYFixed;
        messageTimer = 5;
      }
      posYFixed = tY;
      posY = (posYFixed >> 12);
      flag = true;
    }
    if (messageTimer != 0) {
      messageTimer = ((byte)(messageTimer - 1));
      messageText = new byte[] { 13, 0, 15, 16, 0, 2, 11, 5, 13, 8, 5, 47, 13, 5, 47, 2, 5, 16, 13, 14 };
    }
    // Two ground samples, at points on either side of the player perpendicular to the heading,
    // give its roll.
    int sideX = cos(heading - 90) << 1;
    int sideY = sin(heading - 90) << 1;
    int leftX = posXFixed - sideX;
    int leftY = posYFixed + sideY;
    int rightX = posXFixed + sideX;
    int rightY = posYFixed - sideY;
    leftGroundHeight = ((short)(sampleTerrain(leftX, leftY) - (shake << 2)));
    rightGroundHeight = ((short)(sampleTerrain(rightX, rightY) + (shake << 2)));
    // Example: left 100 and right 60 give an average of 80, horizon 70 - (80 × 55 >> 8) = 53 and
    // tilt (20 × 55) >> 8 = 4, so horizonLeft is 57, horizonRight 49 and horizonTilt -8.
    int average = rightGroundHeight + leftGroundHeight >> 1;
    int tilt = (leftGroundHeight - rightGroundHeight >> 1) * 55 >> 8;
    int horizon = 70 - (average * 55 >> 8);
    horizonLeft = ((short)(horizon + tilt));
    horizonRight = ((short)(horizon - tilt));
    horizonTilt = (short)(byte)(horizonRight - horizonLeft);
    updateEnemies();
    if (fireDelay != 0) {
      // The shot is resolved once, on the update after fireShot, for 100 damage.
      if (fireDelay == gunStats[2]) {
        damageTarget(100);
      }
      // The ammo icon blinks on every other update during the reload.
      if ((fireDelay & 1) == 0) {
        ammoIconVisible = (!ammoIconVisible);
      }
      fireDelay = ((byte)(fireDelay - 1));
    } else {
      ammoIconVisible = true;
      // The end of the mission is checked only in play and while no reload is running.
      if (screenState == 1) {
        checkWaveEnd();
      }
    }
    if (moveInput != 0) {
      // Holding a drive key multiplies speed by 1.5, with the cap checked before each step: 2, 3,
      // 4, 6, 9, 13, 19, 28, then 25.
      speed = (speed >= 25 ? 25 : (byte)(speed + (speed >> 1)));
      speedLevel = (speedLevel >= 10 ? 10 : (byte)(speedLevel + 1));
      leverSwing += (forward < 0 ? 1 : -1);
      if (leverSwing > 12) {
        leverSwing = 12;
      } else if (leverSwing < -12) {
        leverSwing = -12;
      }
    } else if ((throttleInput != 0) && (speed > 2)) {
      speed -= (byte)((speed - 1 >> 1));
      speedLevel = (speedLevel <= 0 ? 0 : (byte)(speedLevel - 1));
      rpmLevel = ((byte)(rpmLevel - 1));
      leverSwing += (forward < 0 ? -1 : 1);
    } else {
      // At rest, both drive states and the HUD speed clear.
      speed = 2;
      throttleInput = 0;
      speedLevel = 0;
      leverSwing = 0;
    }
    if (turnInput != 0) {
      // Turn rate while a turn key is held: 5, 8, 11, 14, 17, then 15.
      turnRate = (turnRate >= 15 ? 15 : (byte)(turnRate + 3));
      if (turnInput < 0) {
        leftTrackSwing -= 1;
        rightTrackSwing += 1;
      } else {
        leftTrackSwing += 1;
        rightTrackSwing -= 1;
      }
      if (leftTrackSwing > 12) {
        leftTrackSwing = 12;
      } else if (leftTrackSwing < -12) {
        leftTrackSwing = -12;
      }
      if (rightTrackSwing > 12) {
        rightTrackSwing = 12;
      } else if (rightTrackSwing < -12) {
        rightTrackSwing = -12;
      }
    } else {
      turnRate = 5;
      rightTrackSwing = 0;
      leftTrackSwing = 0;
    }
    // Armour is checked only once the hit shake is over, so the loss begins after the last hit's
    // animation.
    if (damageShake != 0) {
      damageShake = ((byte)(damageShake - 1));
    } else if (armor <= 0) {
      armor = 0;
      stageTimer = -20;
      messageText = getHintText(stageTimer);
    }
    // The impact animation shows frames 0, 1 and 2, then stops.
    if (groundHitFrame != -1) {
      groundHitFrame = ((byte)(groundHitFrame + 1 & 0x3));
      if (groundHitFrame == 3) {
        groundHitFrame = -1;
        groundHit = false;
      }
    }
    // hintText stays while the magnitude of soundMode counts down to 1.
    if (hintText != null) {
      if (soundMode > 1) {
        soundMode = ((byte)(soundMode - 1));
      } else if (soundMode < -1) {
        soundMode = ((byte)(soundMode + 1));
      } else {
        hintText = null;
      }
    }
    return flag;
  }
  
  /**
   * Sets the win countdown when the mission's goal is met. Missions 0, 1, 2 and 4 need every enemy
   * killed; mission 3 needs its last enemy no longer in state 1; missions 5 and 6 need more than
   * waveLimit spawns with every slot destroyed or empty. Mission 7 never ends this way.
   */
  private static void checkWaveEnd()
  {
    boolean flag = false;
    switch (missionIndex) {
    case 0: 
    case 1: 
    case 2: 
    case 4: 
      if (enemyTanks.length == killCount) {
        flag = true;
      }
      break;
    case 3: 
      if (enemyTanks[(enemyTanks.length - 1)][14] != 1) {
        flag = true;
      }
      break;
    case 5: 
    case 6: 
      if (enemiesSpawned > waveLimit) {
        flag = true;
        for (int i = 0; i < enemyTanks.length; i++) {
          if ((enemyTanks[i][14] != 3) && 
            (enemyTanks[i][14] != -1))
          {
            flag = false;
            break;
          }
        }
      }
      break;
    default: 
      break;
    }
    if (flag) {
      stageTimer = 20;
      messageText = getHintText(stageTimer);
    }
  }
  
  /**
   * Advances every enemy by one update. Units not in state 1 only tick their animation. Active
   * ones fire when able, then patrol or chase, move one step, and resolve collisions with taken
   * cells.
   */
  private static void updateEnemies()
  {
    for (int i = 0; i < enemyTanks.length; i++) {
      try {
        if (enemyTanks[i][14] != 1)
        {
          if (enemyTanks[i][14] != -1) {
            // States 2 (hit) and 4 (firing) last four updates and then return to 1, or go to 3
            // when hit points are gone.
            enemyTanks[i][13] = ((short)(enemyTanks[i][13] + 1 & 0x3));
            if (enemyTanks[i][14] != 3) {
              if (enemyTanks[i][13] == 0) {
                if (enemyTanks[i][12] <= 0) {
                  enemyTanks[i][14] = 3;
                } else {
                  enemyTanks[i][14] = 1;
                }
              }
            } else if (((missionIndex > 6) || (missionIndex == 5) || 
              (missionIndex == 6)) && (enemyTanks[i][15] < 0))
            {
              enemyTanks[i][14] = -1;
              int j = randomIndex(enemyTanks.length);
              if ((enemyTanks[j][14] == -1) && 
                ((enemiesSpawned <= waveLimit) || (missionIndex > 6))) {
                enemiesSpawned = ((short)(enemiesSpawned + 1));
                respawnEnemy(j);
              }
            }
          }
        }
        else if ((enemyTanks[i][10] != 2) && (enemyTanks[i][10] != 4))
        {
          // The fire counter runs 0..20, so a unit can fire every 21 updates. Types 0 and 5 fire
          // when closer than 600 and shown in view sector 15, 0 or 1; about three shots in four do
          // damage.
          if (enemyTanks[i][0] >= 20) {
            if (((enemyTanks[i][10] == 0) || (enemyTanks[i][10] == 5)) && 
              (enemyTanks[i][3] < 600) && 
              ((enemyTanks[i][4] < 2) || (enemyTanks[i][4] > 14)))
            {
              if (randomIndex(4) != 0) {
                damagePlayer(enemyTanks[i][1]);
                damageShake = 10;
              }
              enemyTanks[i][4] = 0;
              enemyTanks[i][13] = 0;
              enemyTanks[i][14] = 4;
              if (soundMode >= 0) {
                try {
                  crashSound.start();
                }
                catch (Exception localException2) {}
              }
            }
            enemyTanks[i][0] = 0;
          } else {
            enemyTanks[i][0] = ((short)(enemyTanks[i][0] + 1));
          }
          // Working copy in the layout that turnToward and stepUnit use: x, y, angle from the
          // player, facing, type.
          int[] arrayOfInt = new int[5];
          arrayOfInt[0] = unitPositions[0][i];
          arrayOfInt[1] = unitPositions[1][i];
          arrayOfInt[2] = enemyTanks[i][11];
          arrayOfInt[3] = enemyTanks[i][5];
          arrayOfInt[4] = enemyTanks[i][10];
          // In mission 3, every unit other than type 3 stays put while 1024 or more away, and sets
          // enemiesAlerted back to true once nearer.
          if ((missionIndex == 3) && (enemyTanks[i][10] != 3)) {
            if (enemyTanks[i][3] >= 1024) {
              enemiesAlerted = false;
              continue;
            }
            enemiesAlerted = true;
          }
          // Patrol, for types other than 0 and 5, and for every unit while enemiesAlerted is
          // false. A facing is chosen by comparing x with y (equal gives 2, larger gives 4,
          // smaller gives 0) and approached one 2-step at a time.
          if (((enemyTanks[i][10] != 0) && (enemyTanks[i][10] != 5)) || (!enemiesAlerted)) {
            if (enemyTurning[i]) {
              enemyTurning[i] = false;
              if (arrayOfInt[0] == arrayOfInt[1]) {
                if (arrayOfInt[3] != 2) {
                  turnToward(arrayOfInt, (short)2);
                  enemyTurning[i] = true;
                }
              }
              else if (arrayOfInt[0] > arrayOfInt[1]) {
                if (arrayOfInt[3] != 4) {
                  turnToward(arrayOfInt, (short)4);
                }
                enemyTurning[i] = true;
              }
              else {
                if (arrayOfInt[3] != 0) {
                  turnToward(arrayOfInt, (short)0);
                }
                enemyTurning[i] = true;
              }
            }
          } else {
            // Turns toward the player when it is seen from the side or left out of view
            if (((enemyTanks[i][4] >= 2) && (enemyTanks[i][4] <= 14)) || (enemyTanks[i][15] < 0)) {
              // angle is measured from the player to the unit, so angle + 180 points from the unit
              // to the player. The same sector formula as enemyFacing converts it.
              turnToward(arrayOfInt, 
                (short)(16 - (((arrayOfInt[2] + 180) % 360 << 9) / 45 + 128 >> 8 & 0xF) & 0xF));
              enemyTanks[i][5] = ((short)arrayOfInt[3]);
            }
            // Chasers stop within 200 units.
            if (enemyTanks[i][3] < 200) {
              continue;
            }
          }
          // Moves 8 units. If the new cell is taken by another slot, the unit goes back, turns one
          // step and moves again.
          moveUnit(arrayOfInt);
          int j = (arrayOfInt[1] << 1 & mapMaskY) + (arrayOfInt[0] >> 6 & mapMaskX);
          for (int m = 0; m < occupiedCells.length; m++) {
            if ((occupiedCells[m] == j) && (m != i + obstacleCount)) {
              arrayOfInt[0] = unitPositions[0][i];
              arrayOfInt[1] = unitPositions[1][i];
              enemyTurning[i] = true;
              turnToward(arrayOfInt, (short)-1);
              moveUnit(arrayOfInt);
              break;
            }
          }
          j = (arrayOfInt[1] << 1 & mapMaskY) + (arrayOfInt[0] >> 6 & mapMaskX);
          // The slot's cell key is updated after each move so that the other units see it.
          occupiedCells[(i + obstacleCount)] = j;
          unitPositions[0][i] = arrayOfInt[0];
          unitPositions[1][i] = arrayOfInt[1];
          enemyTanks[i][5] = ((short)arrayOfInt[3]);
          enemyTanks[i][2] = sampleTerrain(unitPositions[0][i], unitPositions[1][i]);
        }
      }
      catch (Exception localException1) {
        localException1.printStackTrace();
      }
    }
  }
  
  // Rotates the unit one step (of 8 directions) toward the target direction, -1 turns it blindly
  private static void turnToward(int[] objPos, short direction)
  {
    if (direction != -1) {
      // The target is rounded down to an even facing.
      short target = (short)(direction >> 1 << 1);
      if (target == objPos[3])
        return;
      int j = objPos[3];
      int i = 0;
      // Counts upward 2-steps to the target; four or more means turning the other way instead.
      // Example: from facing 2, target 14 takes four steps, so it turns to 0; from facing 14,
      // target 2 takes two steps, so it turns to 0.
      while (j != target) {
        j = j + 2 & 0xF;
        if (++i >= 4) {
          break;
        }
      }
      if (i >= 4) {
        objPos[3] = ((short)(objPos[3] - 2 & 0xF));
      } else {
        objPos[3] = ((short)(objPos[3] + 2 & 0xF));
      }
    } else {
      objPos[3] = ((short)(objPos[3] + 2 & 0xF));
    }
  }
  
  private static void moveUnit(int[] objPos)
  {
    stepUnit((byte)objPos[3], objPos, 8);
  }
  
  /**
   * Moves a position step units along one of eight even sectors; odd sectors leave it in place.
   * Positions must stay within 0..32767. Otherwise the move is cancelled: for type 0 the facing
   * turns one step, and for any other type stageTimer becomes -20 if it is 0.
   */
  private static void stepUnit(byte sector, int[] objPos, int step)
  {
    int x = objPos[0];
    int y = objPos[1];
    switch (sector) {
    case 0: 
      x += step;
      break;
    case 2: 
      y += step;
      x += step;
      break;
    case 4: 
      y += step;
      break;
    case 6: 
      x -= step;
      y += step;
      break;
    case 8: 
      x -= step;
      break;
    case 10: 
      y -= step;
      x -= step;
      break;
    case 12: 
      y -= step;
      break;
    case 14: 
      y -= step;
      x += step;
      break;
    default: 
      break;
    }
    if ((y < 0) || (y > 32767) || (x < 0) || 
      (x > 32767)) {
      if (objPos[4] == 0) {
        turnToward(objPos, (short)-1);
      } else if (stageTimer == 0) {
        stageTimer = -20;
        messageText = getHintText(stageTimer);
      }
      x = objPos[0];
      y = objPos[1];
    }
    objPos[0] = x;
    objPos[1] = y;
  }
  
  /**
   * Starts the reload and the recoil. Missions 0..6 use up a shell, and mission 7 never runs out.
   */
  private static void fireShot()
  {
    fireDelay = ((byte)gunStats[2]);
    recoilOffset = -8;
    if (missionIndex <= 6) {
      gunStats[1] = ((short)(gunStats[1] - 1));
    }
    if (soundMode >= 0) {
      try {
        crashSound.start();
      } catch (Exception localException1) {}
    }
  }
  
  /**
   * Applies a shot to the nearest enemy under the crosshair. sortedTargets runs far to near, so it
   * walks from the end, skipping obstacles and empty entries.
   */
  private static void damageTarget(int damage)
  {
    boolean missed = true;
    for (int j = sortedTargets.length - 1; j >= 0; j--) {
      if ((sortedTargets[j] != -1) && 
        (unitSlotMap[sortedTargets[j]] != -1) && 
        (sortedTargets[j] >= obstacleCount)) {
        byte i = unitSlotMap[sortedTargets[j]];
        int left;
        // Hit when the sprite covers the screen centre column
        if ((enemyTanks[i][14] != 2) && ((left = enemyTanks[i][9] - (enemyTanks[i][6] >> 1)) - 10 < 88) && (left + enemyTanks[i][6] + 10 > 88)) {
          // Example: a centre column of 80 and a width of 20 give left 70; 60 < 88 and 100 > 88,
          // so it is a hit. Units already in the hit state are passed over.
          enemyTanks[i][12] = ((short)(enemyTanks[i][12] - damage));
          missed = false;
          // In mission 0, a hit sets enemiesAlerted, which makes types 0 and 5 start chasing the
          // player.
          if (missionIndex == 0) {
            enemiesAlerted = true;
          }
          // Score and kill counts change only the first time; a unit already destroyed adds
          // nothing. A kill may still refill a random empty slot.
          if (enemyTanks[i][12] <= 0) {
            enemyTanks[i][12] = 0;
            if (enemyTanks[i][14] != 3) {
              switch (enemyTanks[i][10]) {
              case 0: 
                score = ((short)(score + 40));
                break;
              case 1: 
                score = ((short)(score + 20));
                break;
              case 2: 
                score = ((short)(score + 10));
                break;
              case 3: 
                score = ((short)(score + 15));
                break;
              case 4: 
                score = ((short)(score + 5));
                break;
              case 5: 
                score = ((short)(score + 30));
                break;
              default: 
                break;
              }
              killsByType[enemyTanks[i][10]] = 
                ((short)(killsByType[enemyTanks[i][10]] + 1));
              killCount = ((byte)(killCount + 1));
            }
            int slot = randomIndex(enemyTanks.length);
            if ((enemyTanks[slot][14] == -1) && ((enemiesSpawned <= waveLimit) || 
              (missionIndex > 6))) {
              enemiesSpawned = ((short)(enemiesSpawned + 1));
              respawnEnemy(slot);
            }
          }
          // Starts the four-update hit state, after which updateEnemies moves the unit to 3 if its
          // hit points are 0.
          enemyTanks[i][14] = 2;
          enemyTanks[i][13] = 0;
          break;
        }
      }
    }
    // A miss starts the 3-update impact animation drawn by drawGroundHit, unless one is already
    // running.
    if ((missed) && (groundHitFrame == -1)) {
      groundHit = true;
      groundHitFrame = 0;
    }
  }
  
  // Applies damage (-1 repairs fully) and recolours the armour gauge
  private static void damagePlayer(int damage)
  {
    // -2 neither damages nor repairs and only recolours. Any damage also vibrates for 200 ms.
    if (damage == -1) {
      armor = 127;
    } else if (damage >= 0) {
      armor = ((short)(armor - damage));
      if (armor < 0) {
        armor = 0;
      }
      try {
        DeviceControl.startVibra(100, 200L);
      }
      catch (Exception localException1) {}
    }
    // Armour 0..127 becomes a level 0..31. blendTable's third dimension must have at least 32
    // entries.
    int scale = armor >> 2;
    for (int i = 0; i < 1554; i++)
    {
      // Only pixels whose armorImages[1] alpha nibble is 15 are recoloured. Their original colour
      // comes from the copy kept in armorImages[0].
      if ((armorImages[1][i] >> 12 & 0xF) == 15)
      {
        short rgb2 = armorImages[0][i];
        // Red is blended with 15 and green and blue with 0, at a level taken from the armour.
        short r = (short)blendTable[(rgb2 >> 8 & 0xF)][15][scale];
        short g = (short)blendTable[(rgb2 >> 4 & 0xF)][0][scale];
        short b = (short)blendTable[(rgb2 & 0xF)][0][scale];
        // Maps gauge pixel i (row i / 74, column i % 74) back into the 176-wide panel. Example: i
        // = 74 gives 403 + 74 + 102 = 579, which is row 3, column 51.
        hudImages[1][(403 + i + i / 74 * (screenWidth - 74))] = ((short)(0xF000 | r << 8 | g << 4 | b));
      }
    }
  }
  
  private static void respawnEnemy(int slot)
  {
    int dist = randomIndex(64);
    // x, y, bearing, facing, type as stepUnit reads them. Type 0 makes stepUnit turn the facing at
    // the edge and keep the position, so the loop below tries the next sector until the facing
    // stays.
    int[] objPos = { posXFixed >> 8, posYFixed >> 8, 0, 0, 0 };
    byte type = 0;
    if (missionIndex <= 6) {
      if (slot >= enemyTanks.length) {
        slot = enemyTanks.length - 1;
      }
      type = enemyTypes[(enemyTypes.length - 1)];
    }
    // The unit is placed in sector (slot × 2 + 8), or the next one that stays inside the map,
    // opposite the facing it gets below, so it starts facing back toward the player's position.
    // Distance is (64 + 0..63) << 4, that is 1024..2032 units.
    objPos[3] = (slot << 1) + 8 & 0xF;
    int sector;
    do {
      sector = objPos[3];
      stepUnit((byte)sector, objPos, 64 + dist << 4);
    } while (objPos[3] != sector);
    unitPositions[0][slot] = (short)objPos[0];
    unitPositions[1][slot] = (short)objPos[1];
    enemyTanks[slot][10] = ((short)type);
    enemyTanks[slot][0] = 0;
    enemyTanks[slot][1] = unitStats[enemyTanks[slot][10]][1];
    enemyTanks[slot][2] = sampleTerrain(unitPositions[0][slot], unitPositions[1][slot]);
    enemyTanks[slot][3] = -1;
    enemyTanks[slot][4] = -1;
    enemyTanks[slot][5] = ((short)(objPos[3] + 8 & 0xF));
    enemyTanks[slot][6] = -1;
    enemyTanks[slot][7] = -1;
    enemyTanks[slot][8] = -1;
    enemyTanks[slot][9] = -1;
    enemyTanks[slot][11] = -1;
    enemyTanks[slot][12] = unitStats[enemyTanks[slot][10]][0];
    enemyTanks[slot][13] = 0;
    enemyTanks[slot][14] = 1;
    enemyTanks[slot][15] = -1;
  }
  
  /**
   * Blends the palette colours from the two colour tables channel by channel through blendTable,
   * at a level from light; light 0..127 gives levels 0..31.
   */
  private static short groundColor(int x, int y, byte light)
  {
    int j = light >> 2;
    // terrainColorsA and terrainColorsB are 16 wide (1 << mapShift), indexed by the 4-bit in-cell
    // fractions.
    short rgb1 = palette[terrainColorsA[(x + (y << mapShift))]];
    short rgb2 = palette[terrainColorsB[(x + (y << mapShift))]];
    return (short)(0xF000 | (short)blendTable[(rgb1 >> 8 & 0xF)][(rgb2 >> 8 & 0xF)][j] << 8 | (short)blendTable[(rgb1 >> 4 & 0xF)][(rgb2 >> 4 & 0xF)][j] << 4 | (short)blendTable[(rgb1 & 0xF)][(rgb2 & 0xF)][j]);
  }
  
  private static short fogColor(int color, int light)
  {
    // Shade values 0..255 become 0..63, so each fogTable row needs 64 entries.
    int m = light >> 2;
    return (short)(0xF000 | (short)fogTable[(color >> 8 & 0xF)][m] << 8 | (short)fogTable[(color >> 4 & 0xF)][m] << 4 | (short)fogTable[(color & 0xF)][m]);
  }
  
  private static byte enemyFacing(int angle, int i)
  {
    // Same 16-sector rounding as the compass. The returned view sector is (8 - facing + aim) mod 16.
    int aimAngle = 16 - ((angle << 9) / 45 + 128 >> 8) & 0xF & 0xF;
    return (byte)(24 - (enemyTanks[i][5] - aimAngle & 0xF) & 0xF);
  }
  
  // Finds visible units, their distance, screen column and size, sorted far to near
  private static void computeTargets()
  {
    hasTargets = false;
    sortedTargets = null;
    columnHeights = ((short[][])null);
    columnHeights = new short[enemyTanks.length][];
    sortedTargets = new byte[unitSlotMap.length];
    int[] arrayOfInt = new int[unitSlotMap.length];
    for (int i = 0; i < sortedTargets.length; i++) {
      sortedTargets[i] = -1;
      arrayOfInt[i] = -1;
    }
    targetRange = null;
    targetRange = new int[unitSlotMap.length];
    int j = 0;
    // The view cone is heading ± 45.
    int k = heading - 45;
    int m = heading + 45;
    byte i8 = 0;
    if (k < 0) {
      k += 360;
      m += 360;
    }
    // When the cone passes 360, angles below i8 get 360 added. Example: heading 350 gives 305..395
    // and i8 = 35, so a unit at 20 degrees becomes 380, inside the cone.
    if (m > 360) {
      i8 = (byte)(m - 360);
    }
    int count = 0;
    for (int i = 0; i < unitSlotMap.length; i++) {
      if (unitSlotMap[i] == -1) {
        continue;
      }
      boolean isObstacle = false;
      int i9 = i - obstacleCount;
      if (i < obstacleCount) {
        isObstacle = true;
        i9 = i;
      }
      int i10 = -1;
      int i1;
      int i2;
      int i3;
      int i4;
      if (isObstacle) {
        i1 = obstacles[i9][0];
        i2 = obstacles[i9][1];
        // For obstacles, which lie in 0..2047, the player's position is taken modulo 2048.
        i3 = posXFixed >> 8 & 0x7FF;
        i4 = posYFixed >> 8 & 0x7FF;
        // Obstacles use positions reduced modulo 2048. When one coordinate is near the top edge (>
        // 1456) and the other near 0 (< 592), the small one is lifted by 2048, so the difference
        // is measured across the wrap.
        if ((i3 > 1456) && (i1 < 592)) {
          i1 += 2048;
        }
        if ((i4 > 1456) && (i2 < 592)) {
          i2 += 2048;
        }
        if ((i3 < 592) && (i1 > 1456)) {
          i3 += 2048;
        }
        if ((i4 < 592) && (i2 > 1456)) {
          i4 += 2048;
        }
      } else {
        if (enemyTanks[i9][14] == -1) {
          continue;
        }
        i1 = unitPositions[0][i9];
        i2 = unitPositions[1][i9];
        i3 = posXFixed >> 8;
        i4 = posYFixed >> 8;
        // Marked unseen here; set to 1 below only if the unit gets a size.
        enemyTanks[i9][15] = -1;
      }
      int i5 = i1 - i3;
      int i6 = i4 - i2;
      int i7 = Math.abs(i5);
      int i11 = Math.abs(i6);
      int angle;
      // The angle comes from the smaller difference over the larger one, times 1024, then is
      // folded into its quadrant. Example: equal differences read atanTable[1024].
      if (i7 >= i11) {
        angle = atanTable[((i11 << 10) / i7)];
      } else {
        angle = 90 - atanTable[((i7 << 10) / i11)];
      }
      if (i6 < 0) {
        if (i5 < 0) {
          angle += 180;
        } else {
          angle = 360 - angle;
        }
      } else if (i5 < 0) {
        angle = 180 - angle;
      }
      if (angle < i8) {
        angle += 360;
      }
      int i12 = angle % 180;
      int dist;
      // Divides by whichever of sin and cos is larger: within 15 degrees of the x axis that is
      // cos.
      if ((i12 > 15) && (i12 < 165)) {
        dist = Math.abs((i6 << 12) / sin(angle));
      } else {
        dist = Math.abs((i5 << 12) / cos(angle));
      }
      // A unit counts when it is in the 90-degree cone within 600, or in a 180-degree cone within
      // 20.
      if (((angle >= k) && (angle <= m) && (dist < 600)) || ((angle >= k - 45) && (angle <= m + 45) && (dist < 20)))
      {
        hasTargets = true;
        // The range is isqrt(dist) × 4, snapped to a neighbouring rangeSteps entry so that
        // castRays meets it. Example: dist 64 gives 32, between 31 and 34, and the code keeps 34;
        // dist 100 gives 40, between 38 and 42, and it keeps 38.
        int range = isqrt((long)dist) << 2;
        targetRange[i] = range;
        for (int step = 0; step < rangeSteps.length; step++) {
          if (rangeSteps[step] > targetRange[i]) {
            if (rangeSteps[step] - targetRange[i] > 
              targetRange[i] - rangeSteps[(step - 1)]) {
              targetRange[i] = rangeSteps[step];
            } else {
              targetRange[i] = rangeSteps[(step - 1)];
            }
            break;
          }
        }
        // Screen column from the angle: (m - angle) × 256 / 131 spreads the 90-degree cone over
        // about 176 columns. Example: an angle equal to the heading gives 45 × 256 / 131 = 87.
        j = (m - 0 - angle << 8) / 131;
        if (isObstacle) {
          // On-screen height falls with distance: 12000 / (dist + 50) for obstacles and 8000 /
          // (dist + 50) for enemies, so dist 150 gives 60 and 40. Widths keep the sprite's aspect.
          obstacles[i9][7] = ((short)(12000 / (dist + 50)));
          i10 = obstacles[i9][4] * obstacles[i9][7] / obstacles[i9][5];
        }
        else {
          enemyTanks[i9][4] = enemyFacing(angle, i9);
          if (enemyTanks[i9][14] == 4) {
            enemyTanks[i9][4] = 0;
          }
          enemyTanks[i9][7] = ((short)(8000 / (dist + 50)));
          if (enemyTanks[i9][10] == 2) {
            enemyTanks[i9][7] = ((short)(enemyTanks[i9][7] + (enemyTanks[i9][7] >> 2)));
          }
          // In the hit state the box grows by half for the explosion, and the width is divided by
          // a padded height to keep it narrower.
          if (enemyTanks[i9][14] == 2) {
            enemyTanks[i9][7] = ((short)(enemyTanks[i9][7] + (enemyTanks[i9][7] >> 1)));
            if ((enemyTanks[i9][10] != 0) && (enemyTanks[i9][10] != 2))
            {
              if ((enemyTanks[i9][10] != 1) && (enemyTanks[i9][10] != 3) && 
                (enemyTanks[i9][10] != 4) && (enemyTanks[i9][10] != 5))
              {
                i10 = enemySpriteWidths[enemyTanks[i9][10]][enemyTanks[i9][4]] * enemyTanks[i9][7] / (enemySpriteHeights[enemyTanks[i9][10]][enemyTanks[i9][4]] + 30);
              }
              else
              {
                i10 = enemySpriteWidths[enemyTanks[i9][10]][enemyTanks[i9][4]] * enemyTanks[i9][7] / (enemySpriteHeights[enemyTanks[i9][10]][enemyTanks[i9][4]] + 15);
              }
            }
            else
            {
              i10 = enemySpriteWidths[enemyTanks[i9][10]][enemyTanks[i9][4]] * enemyTanks[i9][7] / (enemySpriteHeights[enemyTanks[i9][10]][enemyTanks[i9][4]] + 30);
            }
          }
          else
          {
            i10 = enemySpriteWidths[enemyTanks[i9][10]][enemyTanks[i9][4]] * enemyTanks[i9][7] / enemySpriteHeights[enemyTanks[i9][10]][enemyTanks[i9][4]];
          }
        }
      }
      if (isObstacle) {
        obstacles[i9][3] = ((short)dist);
        obstacles[i9][11] = ((short)angle);
      }
      else {
        enemyTanks[i9][3] = ((short)dist);
        enemyTanks[i9][11] = ((short)angle);
      }
      arrayOfInt[i] = dist;
      // Units without a size keep their distance and angle for the radar but are not drawn.
      if (i10 <= 0) {
        continue;
      }
      if (isObstacle)
      {
        obstacles[i9][9] = ((short)j);
        obstacles[i9][6] = ((short)i10);
      }
      else {
        enemyTanks[i9][9] = ((short)j);
        enemyTanks[i9][6] = ((short)i10);
        columnHeights[i9] = new short[i10 + 1 >> 1];
        enemyTanks[i9][15] = 1;
      }
      sortedTargets[count] = ((byte)i);
      count++;
    }
    // Swaps entries so that larger distances come first; the inner pass stops at the first -1.
    for (int i = 0; i < sortedTargets.length - 1; i++) {
      for (int i5 = i + 1; i5 < sortedTargets.length; i5++) {
        if (sortedTargets[i5] == -1) break;
        if (arrayOfInt[sortedTargets[i5]] > arrayOfInt[sortedTargets[i]])
        {
          byte i13 = sortedTargets[i5];
          sortedTargets[i5] = sortedTargets[i];
          sortedTargets[i] = i13;
        }
      }
    }
  }
  
  // Draws one depth slice of the voxel terrain across all screen columns
  private static void castRays(int startX, int startY, int endX, int endY, int heightScale, int fog, int depth, int[] targetColumns)
  {
    // The horizon starts at horizonLeft and changes by (horizonRight - horizonLeft) × 92 / 4096
    // rows per column pair.
    int horizonStep = (horizonRight - horizonLeft) * fixedScale << 2;
    int stepX = (endX - startX) * fixedScale >> 11;
    int stepY = (endY - startY) * fixedScale >> 11;
    int width = screenWidth;
    int horizon = horizonLeft << 12;
    // Even columns only; each is painted two pixels wide.
    for (int column = 0; column < width; column += 2) {
      int lastTop = columnTop[column];
      int xCell = startX >> 12 & mapMaskX;
      int xTile = startX >> 8 & 0xF;
      int yCell = startY >> 5 & mapMaskY;
      int yTile = startY >> 8 & 0xF;
      int cell1 = xCell + 1 & mapMaskX;
      int cell2 = yCell + 128 & mapMaskY;
      int xTile2 = xTile << 1;
      int weight = (yTile << 4) + xTile;
      int weightX = 240 - weight + xTile2;
      int weightY = 15 - xTile2 + weight;
      int w00 = interpolationWeights[(255 - weight)] & 0xFF;
      int h00 = (heightMap[(xCell + yCell)] & 0xFF) * w00;
      int s00 = colorMap[(xCell + yCell)] * w00;
      int w01 = interpolationWeights[weightY] & 0xFF;
      int h01 = (heightMap[(xCell + cell2)] & 0xFF) * w01;
      int s01 = colorMap[(xCell + cell2)] * w01;
      int w10 = interpolationWeights[weightX] & 0xFF;
      int h10 = (heightMap[(cell1 + yCell)] & 0xFF) * w10;
      int s10 = colorMap[(cell1 + yCell)] * w10;
      int w11 = interpolationWeights[weight] & 0xFF;
      int h11 = (heightMap[(cell1 + cell2)] & 0xFF) * w11;
      // The shade is blended from colorMap with the same weights as the height. The top row
      // follows from height × heightScale >> 11 plus the horizon, capped at row 100.
      int shade = s00 + s01 + s10 + colorMap[(cell1 + cell2)] * w11 >> 8 & 0xFF;
      int height = h00 + h01 + h10 + h11 >> 8;
      int top = (height * heightScale >> 11) + (horizon >> 12);
      if (top > 100) {
        top = 100;
      }
      // Records the ground line under a unit standing in this column at this depth
      int target = 0;
      while ((target < sortedTargets.length) && (sortedTargets[target] != -1) && (unitSlotMap[sortedTargets[target]] != -1)) {
        if ((column != targetColumns[target]) || (targetRange[sortedTargets[target]] != depth)) {
          target++;
          continue;
        }
        if (sortedTargets[target] < obstacleCount) {
          // Obstacles stand on the ground line from before this slice. Enemies stand on the new
          // top, and the ground rows under their sprite columns are recorded for drawEnemyTank.
          obstacles[sortedTargets[target]][8] = ((short)(lastTop - obstacles[sortedTargets[target]][7] + 4));
        } else {
          int tank = sortedTargets[target] - obstacleCount;
          short spriteWidth = enemyTanks[tank][6];
          enemyTanks[tank][8] = ((short)(top - enemyTanks[tank][7] + 4));
          if ((enemyTanks[tank][14] == 2) && (enemySpriteWidths[enemyTanks[tank][10]][enemyTanks[tank][4]] < 45)) {
            spriteWidth = enemyTanks[tank][7];
          }
          columnHeights[tank] = new short[spriteWidth];
          // Sprite columns are sampled every second screen column, starting at the even column of
          // the sprite's left edge.
          int x = enemyTanks[tank][9] - (spriteWidth >> 1) >> 1 << 1;
          for (int k = 0; k < columnHeights[tank].length; k++) {
            if ((x < screenWidth) && (x > 0)) {
              columnHeights[tank][k] = ((short)(columnTop[x] + 2));
            }
            x += 2;
          }
        }
        break;
      }
      // Front-to-back occlusion: a column is painted only from its current top (columnTop) up
      // to the new, higher top. Nearer slices already drawn below stay untouched.
      if (top < lastTop) {
        int pixel = column;
        switch (screenWidth) {
        case 176: 
          // pixel = lastTop × width + column, with shifts for widths 176 (128 + 32 + 16), 128 and
          // 132.
          pixel += (lastTop << 5) + (lastTop << 4);
          // falls through
        case 128: 
          pixel += lastTop << 7;
          break;
        case 132: 
          pixel += (lastTop << 7) + (lastTop << 2);
          break;
        default: 
          break;
        }
        if (columnShade[column] == -1) {
          columnShade[column] = shade;
        }
        int reciprocal;
        try {
          // Gaps larger than 100 rows fall outside the table and are divided instead.
          reciprocal = reciprocalTable[(lastTop - top)];
        } catch (Exception localException) {
          reciprocal = 4096 / (lastTop - top);
        }
        int shadeStep = (shade - columnShade[column]) * reciprocal;
        int shadeValue = columnShade[column] << 12;
        // Light falls as the ground rises; below 5 the bottom colour is 15.
        byte light = (byte)(127 - (height >> 1 & mapMaskX));
        if (columnColor[column] == -1) {
          columnColor[column] = groundColor(xTile, yTile, light);
        }
        short topColor = columnColor[column];
        short bottomColor;
        if (light < 5) {
          bottomColor = 15;
        } else {
          bottomColor = groundColor(xTile, yTile, light);
        }
        // Channels are held times 16 so that the per-row steps keep a fraction.
        int bottomRed = bottomColor >> 4 & 0xF0;
        int bottomGreen = bottomColor & 0xF0;
        int bottomBlue = bottomColor << 4 & 0xF0;
        int red = topColor >> 4 & 0xF0;
        int green = topColor & 0xF0;
        int blue = topColor << 4 & 0xF0;
        int redStep = (bottomRed - red) * reciprocal >> 12;
        int greenStep = (bottomGreen - green) * reciprocal >> 12;
        int blueStep = (bottomBlue - blue) * reciprocal >> 12;
        // Rows past 99 are outside the buffer, so the start moves up to row 99 and the shade skips
        // the rows passed over.
        if (lastTop > 99) {
          byte excess = (byte)(lastTop - 99);
          switch (screenWidth) {
          case 176: 
            pixel -= (excess << 5) + (excess << 4);
            // falls through
          case 128: 
            pixel -= excess << 7;
            break;
          case 132: 
            pixel -= (excess << 7) + (excess << 2);
            break;
          default: 
            break;
          }
          shadeValue += excess * shadeStep;
          lastTop = 99;
        }
        if (top < 0) {
          top = 0;
        }
        for (; top < lastTop; lastTop--) {
          short color = fogColor((short)(0xF000 | (red & 0xF0) << 4 | green & 0xF0 | (blue & 0xF0) >> 4), shadeValue >> 12);
          // Writes the row above pixel, in this column and the next.
          frameBuffer[(pixel - screenWidth)] = color;
          frameBuffer[(pixel + 1 - screenWidth)] = color;
          pixel -= width;
          shadeValue += shadeStep;
          red += redStep;
          green += greenStep;
          blue += blueStep;
        }
        columnTop[column] = top;
        columnColor[column] = bottomColor;
      }
      columnShade[column] = shade;
      startX += stepX;
      startY += stepY;
      horizon += horizonStep;
    }
  }
  
  // Renders the terrain front to back, then the sky and the distant fog band
  private static synchronized void renderWorld()
  {
    // Rays go out at n ± 45, with n = 360 - heading.
    int n = 360 - heading;
    int n2 = n - 45;
    int n3 = n + 45;
    int cosLeft = cos(n2);
    int cosRight = cos(n3);
    int sinLeft = sin(n2);
    int sinRight = sin(n3);
    // Every even column starts with its top at the bottom row 99 and with no colour or shade.
    for (int i = 0; i < screenWidth; i += 2) {
      columnTop[i] = 99;
      columnColor[i] = -1;
      columnShade[i] = -1;
    }
    int rightStepX = cosRight >> 2;
    int rightStepY = sinRight >> 2;
    int leftStepX = cosLeft >> 2;
    int leftStepY = sinLeft >> 2;
    int rightX = posXFixed;
    int rightY = posYFixed;
    int leftX = posXFixed;
    int leftY = posYFixed;
    int lastDepth = 0;
    // Each visible unit's screen column, made even and clamped to 0..174 to match castRays' even
    // columns.
    int[] arrayOfInt = new int[sortedTargets.length];
    for (int k = 0; k < arrayOfInt.length; k++) {
      if ((sortedTargets[k] != -1) && 
        (unitSlotMap[sortedTargets[k]] != -1))
      {
        if (sortedTargets[k] < obstacleCount) {
          arrayOfInt[k] = (obstacles[sortedTargets[k]][9] >> 1 << 1);
        } else {
          arrayOfInt[k] = 
            (enemyTanks[(sortedTargets[k] - obstacleCount)][9] >> 1 << 1);
        }
        if (arrayOfInt[k] < 0) {
          arrayOfInt[k] = 0;
        } else if (arrayOfInt[k] > 174) {
          arrayOfInt[k] = 174;
        }
      }
    }
    int depth = 0;
    int fog = 0;
    // Slices are drawn near to far at the depths listed in rangeSteps; each slice paints only what
    // rises above the nearer ones.
    while (depth < 100) {
      int steps = depth - lastDepth;
      lastDepth = depth;
      for (; steps > 0; steps--) {
        leftX += leftStepX;
        leftY += leftStepY;
        rightX += rightStepX;
        rightY += rightStepY;
      }
      // heightScale is (4096 / (depth + 1)) << 3, so heights shrink with distance.
      castRays(leftX, leftY, rightX, rightY, reciprocalTable[(depth + 1)] << 3, fog >> 3, depth, arrayOfInt);
      depth += 2 + (depth >> 4);
      fog += 1 + (fog >> 2);
    }
    // skyRows is one row above the highest ground top, at most 79; the rows above it are pure
    // panorama across the whole width.
    int skyRows = 99;
    for (int i = 0; i < screenWidth; i += 2) {
      if (columnTop[i] - 1 < skyRows) {
        skyRows = columnTop[i] - 1;
      }
    }
    // The panorama is 360 entries per row, offset by the heading so the sky turns with the tank.
    // Columns past the row's end wrap to its start, as in the per-column pass below.
    int skyOffset = -headingDeg + 360 >> 1 << 1;
    int pixel = 0;
    if (skyRows > 79) {
      skyRows = 79;
    }
    for (int row = 0; row < skyRows; row++) {
      for (int x = 0; x < screenWidth; x++) {
        frameBuffer[(pixel + x)] = palette[(panoramaIndex[(row * 360 + (skyOffset + x) % 360)] & 0xFF)];
      }
      pixel += screenWidth;
      skyOffset += 360;
    }
    for (int i = 0; i < screenWidth; i += 2) {
      int y = columnTop[i] - 1;
      if (y >= 0)
      {
        // Columns where no ground was seen use colour 867 at shade 250.
        if ((y == 99) || (columnColor[i] == -1)) {
          columnColor[i] = 867;
          columnShade[i] = 250;
        }
        short fogColor = fogColor(columnColor[i], columnShade[i]);
        int red = fogColor >> 4 & 0xF0;
        int green = fogColor & 0xF0;
        int blue = fogColor << 4 & 0xF0;
        int skyColumn = i - headingDeg + 360 >> 1 << 1;
        if (skyColumn >= 360) {
          skyColumn %= 360;
        }
        // Rows 80 and below fade from the fogged ground colour toward the panorama's row 79 colour
        // (28440 = 79 × 360) over y - 79 rows.
        int fadeRows = 1 + y - 80;
        int redStep = 0;
        int greenStep = 0;
        int blueStep = 0;
        if (fadeRows > 0) {
          short skyColor = palette[(panoramaIndex[(28440 + skyColumn)] & 0xFF)];
          int reciprocal = reciprocalTable[fadeRows];
          redStep = ((skyColor >> 4 & 0xF0) - red) * reciprocal >> 12;
          greenStep = ((skyColor & 0xF0) - green) * reciprocal >> 12;
          blueStep = ((skyColor << 4 & 0xF0) - blue) * reciprocal >> 12;
        }
        int offset = 0;
        switch (screenWidth) {
        case 176: 
          offset = (y << 5) + (y << 4);
          // falls through
        case 128: 
          offset += (y << 7) + i;
          break;
        case 132: 
          offset = (y << 7) + (y << 2) + i;
          break;
        default: 
          break;
        }
        int skyIndex = y * 360 + skyColumn;
        for (; y >= skyRows; y--) {
          try
          {
            if (y < 80) {
              frameBuffer[offset] = palette[(panoramaIndex[skyIndex] & 0xFF)];
              frameBuffer[(offset + 1)] = palette[(panoramaIndex[(skyIndex + 1)] & 0xFF)];
            } else {
              short s = (short)(0xF000 | (red & 0xF0) << 4 | green & 0xF0 | (blue & 0xF0) >> 4);
              frameBuffer[offset] = s;
              frameBuffer[(offset + 1)] = s;
              red += redStep;
              green += greenStep;
              blue += blueStep;
            }
          }
          catch (Exception localException2)
          {
            localException2.printStackTrace();
          }
          offset -= screenWidth;
          skyIndex -= 360;
          // Clamped so that the loop never indexes below 0.
          if (offset < 0) offset = 0;
          if (skyIndex < 0) skyIndex = 0;
        }
      }
    }
  }
  
  /**
   * Fills the whole screen white and puts the previous colour back.
   */
  private static void clearScreen(Graphics paramGraphics)
  {
    int i = paramGraphics.getColor();
    paramGraphics.setColor(-1);
    paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
    paramGraphics.setColor(i);
  }
  
  /**
   * Clears the sign bit, so results are 0..n-1; n ≤ 0 gives 0.
   */
  private static int randomIndex(int paramInt)
  {
    if (paramInt <= 0) return 0;
    return (random.nextInt() << 1 >>> 1) % paramInt;
  }
  
  /**
   * Keeps the sign of nextInt, so results range over -(n-1)..n-1; randomInt(2) gives -1, 0 or 1.
   */
  private static int randomInt(int paramInt)
  {
    if (paramInt <= 0) return 0;
    return random.nextInt() % paramInt;
  }
  
  /**
   * Draws units from the sorted list, far to near, so nearer sprites cover farther ones. Any
   * exception silently ends the pass.
   */
  private static void drawTargets(Graphics paramGraphics)
  {
    try {
      for (int j = 0; j < sortedTargets.length; j++) {
        int i = sortedTargets[j] - obstacleCount;
        boolean isObstacle = false;
        if (i < 0) {
          isObstacle = true;
          i = sortedTargets[j];
        }
        if ((i == -1) || (unitSlotMap[i] == -1)) {
          continue;
        }
        if (isObstacle) {
          drawObstacle(i);
        } else {
          drawEnemyTank(i);
        }
      }
    }
    catch (Exception localException1) {}
  }
  
  // Draws the shell impact of a missed shot at the screen centre
  private static void drawGroundHit()
  {
    // An 86 × 87 work area (7482 bytes). The explosion frame is copied into it bottom-centred
    // (7439 = 86 × 86 + 43), row by row upward.
    byte[] sprite = new byte[7482];
    pixelMask = new boolean[sprite.length];
    int rowOffset = 0;
    int base = (columnTop[(screenWidth >> 1)] - 9) * screenWidth - (screenWidth >> 1);
    int k = explosionSizes[0][groundHitFrame][0] >> 1;
    int dest = 7439;
    int i1 = explosionSprites[0][groundHitFrame].length - k - 1;
    for (int i2 = 0; i2 < explosionSizes[0][groundHitFrame][1]; i2++) {
      for (int i3 = -k + 1; i3 < k; i3++) {
        sprite[(dest - i3)] = explosionSprites[0][groundHitFrame][(i1 - i3)];
      }
      dest -= 86;
      i1 -= explosionSizes[0][groundHitFrame][0];
    }
    // Then draws 18 screen columns, each 18 rows tall and advancing 1223 / 256, about 4.8 source
    // columns, placed from the ground row at the centre column.
    for (int i2 = 0; i2 < 18; i2++) {
      drawSpriteColumn(i2, rowOffset >> 8, 18, sprite, 86, 87, 0, base, palette, null, 0);
      rowOffset += 1223;
    }
  }
  
  /**
   * Draws one enemy sprite into frameBuffer. It clips the sprite at the left and top, picks the
   * frame or its mirror, asks buildSpriteBytes for the layered bitmap, and draws it column by
   * column, hiding rows behind the terrain.
   */
  private static void drawEnemyTank(int paramInt)
  {
    try {
      pixelMask = null;
      int i10 = 0;
      int k = enemyTanks[paramInt][4];
      boolean underlay = false;
      boolean overlay = false;
      short i8 = enemySpriteWidths[enemyTanks[paramInt][10]][enemyTanks[paramInt][4]];
      int i9 = enemySpriteHeights[enemyTanks[paramInt][10]][enemyTanks[paramInt][4]];
      // Hit units get half again the height and at least 45 columns, making room for the
      // explosion.
      if (enemyTanks[paramInt][14] == 2) {
        i9 += (i9 >> 1);
        if (i8 < 45) {
          i8 = 45;
          enemyTanks[paramInt][6] = enemyTanks[paramInt][7];
        }
      }
      // Sectors 9..15 reuse frames 7..1, read right to left.
      if (enemyTanks[paramInt][4] > 8) {
        k = 16 - enemyTanks[paramInt][4];
      }
      int i6 = enemyTanks[paramInt][6] + 1 >> 1;
      // Left clip: columns off the screen are dropped, and i10 source columns are skipped.
      if (enemyTanks[paramInt][9] - i6 < 0) {
        i10 = -enemyTanks[paramInt][9] + i6;
        enemyTanks[paramInt][6] = ((short)(enemyTanks[paramInt][6] - i10));
        enemyTanks[paramInt][9] = ((short)i6);
      }
      int i11 = enemyTanks[paramInt][7];
      int i7 = 0;
      if (enemyTanks[paramInt][8] < 0) {
        i11 += enemyTanks[paramInt][8];
        i7 = -enemyTanks[paramInt][8] + 1;
        enemyTanks[paramInt][8] = 0;
      }
      // Source step per screen column in 8.8 fixed point. Mirrored frames start from the last
      // source column.
      int i3 = (i8 << 8) / (i10 + enemyTanks[paramInt][6]);
      int i12 = i10 * i3;
      if (enemyTanks[paramInt][4] > 8) {
        i12 = (i8 - 1 << 8) - i12;
      }
      int i13 = enemyTanks[paramInt][8] * screenWidth + enemyTanks[paramInt][9] - i6;
      // Destroyed units get a wreck layer, drawn under the sprite (filling transparent pixels) or
      // over it (opaque wreck pixels) depending on type and view. Hit and firing units get the
      // effect layer.
      if (enemyTanks[paramInt][14] == 3) {
        if (enemyTanks[paramInt][10] == 2) {
          if ((k != 0) && (k != 8)) {
            overlay = true;
          } else {
            underlay = true;
          }
        }
        else if ((enemyTanks[paramInt][4] > 3) && 
          (enemyTanks[paramInt][4] < 13)) {
          if ((enemyTanks[paramInt][10] != 0) && 
            (enemyTanks[paramInt][10] < 4)) {
            underlay = true;
          } else {
            overlay = true;
          }
        }
        else if ((enemyTanks[paramInt][10] != 0) && 
          (enemyTanks[paramInt][10] < 4)) {
          overlay = true;
        } else {
          underlay = true;
        }
      }
      else if (enemyTanks[paramInt][14] != 1) {
        underlay = true;
      }
      pixelMask = new boolean[i8 * i9];
      byte[] arrayOfByte1 = buildSpriteBytes(underlay, overlay, 
        enemyTanks[paramInt][14], k, i8, i9, 
        enemyTanks[paramInt][13], enemyTanks[paramInt][10]);
      int j = -i6;
      for (int i = 0; i < enemyTanks[paramInt][6]; i++) {
        int x = enemyTanks[paramInt][9] + j;
        if ((x >= 0) && (x <= 174)) {
          int i15 = 0;
          // Rows below the recorded ground line for this column are hidden; i16 maps the screen
          // column to its half-resolution entry.
          int i16 = i10 == 0 ? 0 : i10 - 1 >> 1;
          if (i16 < columnHeights[paramInt].length) {
            i15 = enemyTanks[paramInt][8] + i11 - 
              columnHeights[paramInt][i16];
          }
          drawSpriteColumn(i, i12 >> 8, enemyTanks[paramInt][7], 
            arrayOfByte1, i8, i9, i7, i13, spritePalettes[enemyTanks[paramInt][10]], 
            palette, i15);
          if (enemyTanks[paramInt][4] > 8) {
            i12 -= i3;
            if (i12 < 0) i12 = 0;
          } else {
            i12 += i3;
          }
        }
        j++;
        i10++;
      }
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
  }
  
  // Assembles a unit sprite frame, with wreck, explosion or firing-flash layers on top
  private static byte[] buildSpriteBytes(boolean underlay, boolean overlay, short state, int frame, int width, int height, int animFrame, int type)
  {
    byte[] arrayOfByte = new byte[width * height];
    if (type == 2) {
      // Type 2 frames have row widths and offsets per frame (turretPartSizes, turretPartOffsets).
      // Its extra layer is copied over opaque pixels only, with layer 1 for frame 8.
      int i2 = spriteFrames[type][frame].length - turretPartSizes[0][frame];
      for (int n = arrayOfByte.length - turretPartOffsets[0][frame]; i2 > 0; n -= width) {
        System.arraycopy(spriteFrames[type][frame], i2, 
          arrayOfByte, n, 
          turretPartSizes[0][frame]);
        i2 -= turretPartSizes[0][frame];
      }
      int turret = 0;
      if (frame >= 8) {
        turret = 1;
      }
      int n = spriteOverlay[turret].length - turretPartSizes[1][turret];
      for (int i3 = arrayOfByte.length - turretPartOffsets[1][turret]; 
          n > 0; i3 -= width) {
        for (int i = 0; i < turretPartSizes[1][turret]; i++) {
          if ((spritePalettes[type][(spriteOverlay[turret][(n + i)] & 0xFF)] >> 12 & 0xF) == 15)
          {
            arrayOfByte[(i3 + i)] = spriteOverlay[turret][(n + i)];
          }
        }
        n -= turretPartSizes[1][turret];
      }
    } else {
      // Ordinary frames are copied bottom-up, each row centred in width.
      int i2 = spriteFrames[type][frame].length - 
        enemySpriteWidths[type][frame];
      for (int i3 = arrayOfByte.length - (width + enemySpriteWidths[type][frame] >> 1); 
          i2 > 0; i3 -= width) {
        System.arraycopy(spriteFrames[type][frame], i2, 
          arrayOfByte, i3, 
          enemySpriteWidths[type][frame]);
        i2 -= enemySpriteWidths[type][frame];
      }
    }
    if ((underlay) || (overlay)) {
      // Wreck layer: its right edge and bottom row come from wreckOffsets, and its class follows
      // the type as for explosions.
      if (state == 3) {
        try {
          int i9;
          if (type <= 3) {
            i9 = type & 0x1;
          } else {
            i9 = 1;
          }
          int n = wreckOffsets[type][9] * width + 
            wreckOffsets[type][frame] - 1;
          int i3 = wreckSprites[i9][animFrame].length - 1;
          for (int i = 0; i < wreckSizes[i9][animFrame][1]; i++) {
            for (int i1 = 0; i1 < wreckSizes[i9][animFrame][0]; i1++) {
              if (underlay) {
                if ((spritePalettes[type][(arrayOfByte[(n - i1)] & 0xFF)] >> 12 & 0xF) != 15)
                {
                  arrayOfByte[(n - i1)] = wreckSprites[i9][animFrame][(i3 - i1)];
                  pixelMask[(n - i1)] = true;
                }
              }
              else if ((palette[(wreckSprites[i9][animFrame][(i3 - i1)] & 0xFF)] >> 12 & 0xF) == 15)
              {
                arrayOfByte[(n - i1)] = wreckSprites[i9][animFrame][(i3 - i1)];
                pixelMask[(n - i1)] = true;
              }
            }
            n -= width;
            i3 -= wreckSizes[i9][animFrame][0];
          }
        }
        catch (Exception localException1) {}
      }
      else {
        // State 4 draws the layer for animFrame - 1, so frame 0 adds nothing. It is placed 20 rows
        // up for type 0, 10 rows up otherwise. State 2 uses the explosionSprites layer below.
        if (state != 2) {
          try {
            animFrame--;
            if (animFrame == -1) {
              return arrayOfByte;
            }
            int i4 = flashSizes[animFrame][0] >> 1;
            int i6 = arrayOfByte.length - (type == 0 ? 20 : 10) * width - (width >> 1);
            int i7 = flashSprites[animFrame].length - i4 - 1;
            for (int i1 = 0; i1 < flashSizes[animFrame][1]; i1++) {
              for (int i8 = -i4; i8 < i4; i8++) {
                if ((palette[(flashSprites[animFrame][(i7 - i8)] & 0xFF)] >> 12 & 0xF) == 15)
                {
                  arrayOfByte[(i6 - i8)] = flashSprites[animFrame][(i7 - i8)];
                  pixelMask[(i6 - i8)] = true;
                }
              }
              i6 -= width;
              i7 -= flashSizes[animFrame][0];
            }
            return arrayOfByte;
          } catch (Exception localException5) {
            return arrayOfByte;
          }
        }
        // Explosion for state 2: bottom-centred, with opaque pixels only, each marked in
        // pixelMask.
        try {
          int i4;
          if (type <= 3) {
            i4 = type & 0x1;
          } else {
            i4 = 1;
          }
          int i5 = explosionSizes[i4][animFrame][0] >> 1;
          int i6 = arrayOfByte.length - (width >> 1) - 1;
          int i7 = explosionSprites[i4][animFrame].length - i5 - 1;
          for (int i1 = 0; i1 < explosionSizes[i4][animFrame][1]; i1++) {
            for (int i8 = -i5; i8 < i5; i8++) {
              if ((palette[(explosionSprites[i4][animFrame][(i7 - i8)] & 0xFF)] >> 12 & 0xF) == 15)
              {
                arrayOfByte[(i6 - i8)] = explosionSprites[i4][animFrame][(i7 - i8)];
                pixelMask[(i6 - i8)] = true;
              }
            }
            i6 -= width;
            i7 -= explosionSizes[i4][animFrame][0];
          }
        } catch (Exception localException3) {}
      }
    }
    return arrayOfByte;
  }
  
  /**
   * Draws an obstacle the way drawEnemyTank draws an enemy, but without mirroring, layers or
   * hiding behind terrain.
   */
  private static void drawObstacle(int paramInt)
  {
    try {
      int i8 = 0;
      int i9 = 0;
      int i1 = obstacles[paramInt][6] + 1 >> 1;
      if (obstacles[paramInt][9] - i1 < 0) {
        i9 = -obstacles[paramInt][9] + i1;
        obstacles[paramInt][6] = ((short)(obstacles[paramInt][6] - i9));
        obstacles[paramInt][9] = ((short)i1);
      }
      if (obstacles[paramInt][8] < 0) {
        i8 = -obstacles[paramInt][8] + 1;
        obstacles[paramInt][8] = 0;
      }
      short i5 = obstacles[paramInt][4];
      short i6 = obstacles[paramInt][5];
      pixelMask = new boolean[i5 * i6];
      int i2 = (i5 << 8) / (i9 + obstacles[paramInt][6]);
      int i3 = i9 * i2;
      int i7 = obstacles[paramInt][8] * screenWidth + obstacles[paramInt][9] - i1;
      int i = -i1;
      for (int n = 0; n < obstacles[paramInt][6]; n++) {
        int x = obstacles[paramInt][9] + i;
        if ((x >= 0) && (x <= 174)) {
          if (i3 < 0) i3 = 0;
          drawSpriteColumn(n, i3 >> 8, obstacles[paramInt][7], obstacleSprites[obstacles[paramInt][10]], i5, i6, i8, i7, palette, null, 0);
        }
        i++;
        i3 += i2;
      }
    }
    catch (Exception localException1) {
      localException1.printStackTrace();
      handleGameKey(-6);
    }
  }
  
  // Draws one scaled sprite column from both ends towards the middle
  private static void drawSpriteColumn(int column, int sourceX, int drawHeight, byte[] sprite, int spriteWidth, int spriteHeight, int clipTop, int base, short[] colors, short[] maskColors, int hidden)
  {
    if (hidden < 0) hidden = 0;
    // Columns of one pixel or less after clipping are skipped.
    if (drawHeight - clipTop - hidden <= 1) {
      return;
    }
    int top = base + column;
    int bottom = top;
    // rowStep is source rows per screen row in 8.8 fixed point. topRow starts after the clipped
    // rows, and bottomRow at the last visible row.
    int rowStep = (spriteHeight << 8) / drawHeight;
    int topRow = clipTop * rowStep;
    int bottomRow = rowStep * (drawHeight - 1 - hidden);
    int rows = drawHeight - clipTop - hidden - 1;
    int lastPixel = frameBuffer.length - 1;
    int lastSource = sprite.length - 1;
    switch (screenWidth) {
    case 176: 
      // bottom = top + rows × width.
      bottom += (rows << 5) + (rows << 4);
      // falls through
    case 128: 
      bottom += rows << 7;
      break;
    case 132: 
      bottom += (rows << 7) + (rows << 2);
      break;
    default: 
      break;
    }
    for (int n = drawHeight - clipTop - hidden >> 1; n >= 0; n--) {
      try {
        int topSource = sourceX + (topRow >> 8) * spriteWidth;
        int bottomSource = sourceX + (bottomRow >> 8) * spriteWidth;
        // Pixels past the end of the buffer or of the source are dropped, and only colours with
        // alpha 15 are written, so the rest of the sprite stays transparent.
        if ((top < lastPixel) && (topSource < lastSource)) {
          // Overlay pixels marked in pixelMask take their colour from maskColors, the main
          // palette.
          if (pixelMask[topSource]) {
            short k = maskColors[(sprite[topSource] & 0xFF)];
            if ((k >> 12 & 0xF) == 15) {
              frameBuffer[top] = ((short)(k | 0xF000));
            }
          } else {
            short k = colors[(sprite[topSource] & 0xFF)];
            if ((k >> 12 & 0xF) == 15) {
              frameBuffer[top] = ((short)(k | 0xF000));
            }
          }
        }
        if ((bottom < lastPixel) && (bottomSource < lastSource)) {
          if (pixelMask[bottomSource]) {
            short v = maskColors[(sprite[bottomSource] & 0xFF)];
            if ((v >> 12 & 0xF) == 15) {
              frameBuffer[bottom] = ((short)(v | 0xF000));
            }
          }
          else {
            short v = colors[(sprite[bottomSource] & 0xFF)];
            if ((v >> 12 & 0xF) == 15) {
              frameBuffer[bottom] = ((short)(v | 0xF000));
            }
          }
        }
        top += screenWidth;
        bottom -= screenWidth;
      } catch (Exception localException1) {}
      topRow += rowStep;
      bottomRow -= rowStep;
    }
  }
  
  /**
   * Shows only the logo while it is set. Otherwise the Graphics and DirectGraphics from the first
   * such call are kept and used for every later paint.
   */
  public final void paint(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    if (logoImage != null) {
      paramGraphics.drawImage(logoImage, 0, 0, 20);
      return;
    }
    if (canvasGraphics == null)
      canvasGraphics = paramGraphics;
    if (directGraphics == null)
      directGraphics = DirectUtils.getDirectGraphics(paramGraphics);
    drawScreen(canvasGraphics, directGraphics);
  }
  
  private static final void drawSoftKeys(Graphics paramGraphics, DirectGraphics paramDirectGraphics, byte left, byte right)
  {
    if (left != -1) {
      // Example: a 5-glyph label starts at x 56 - 35 = 21.
      int i = 56 - SOFT_KEY_LABELS[left].length * 7;
      drawText(paramDirectGraphics, SOFT_KEY_LABELS[left], i, 190, -2);
    }
    if (right != -1) {
      drawText(paramDirectGraphics, SOFT_KEY_LABELS[right], 
        117, 190, -2);
    }
  }
  
  private static final void drawNumber(Graphics paramGraphics, DirectGraphics paramDirectGraphics, int value, int right, int y, int spacing)
  {
    int i = 0;
    byte[] text;
    // Values 0 and 1 are built directly, because the digit-count loop yields no digits for 0. The
    // number is right-aligned to end at x = right, 9 pixels per digit.
    if ((value >= 0) && (value < 2)) {
      i = 1;
      text = new byte[] { (byte)(value + 32) };
    } else {
      // Example: 305 counts k = 1, 10 and 100, so three digits, drawn from x right - 27.
      for (int k = 1; k <= value; k *= 10) {
        i++;
      }
      text = new byte[i];
      int j = 1;
      for (int k = 0; k < i; k++) {
        text[(i - k - 1)] = 
          ((byte)(value / j % 10 + 32));
        j *= 10;
      }
    }
    drawText(paramDirectGraphics, text, right - i * 9, y, spacing);
  }
  
  // Draws text in the game's bitmap font; glyphs are indices into a 12-column sheet
  private static final void drawText(DirectGraphics graphics, byte[] text, int x, int y, int spacing)
  {
    int glyphHeight = 11;
    for (int i = 0; i < text.length; i++) {
      if ((text[i] >= 0) && 
        (text[i] < 48)) {
        // The font sheet is 108 pixels wide: 12 glyphs of 9 pixels per row and 11 rows per glyph
        // row. Example: glyph 25 is at column 9 and offset 2 × 1188 = 2376. Codes outside 0..47
        // leave a blank. The advance is 9 + spacing, so -2 gives the 7 pixels callers centre
        // with.
        int column = text[i] % 12 * 9;
        int row = text[i] / 12 * 12 * 9 * 11;
        // Glyph rows 3 and up (codes 36..47) are 10 pixels tall. Once set, later glyphs in the
        // same call also use 10.
        if (row > 3456) glyphHeight = 10;
        // 4444 is DirectGraphics' TYPE_USHORT_4444_ARGB, so font pixels are drawn with their
        // alpha.
        graphics.drawPixels(fontPixels, true, row + column, 108, x + i * (9 + spacing), y, 9, glyphHeight, 0, 4444);
      }
    }
  }
  
  private static void drawHud(Graphics paramGraphics, DirectGraphics paramDirectGraphics)
  {
    if (hudImages != null) {
      // Bottom panel over the last 64 rows; 444 is TYPE_USHORT_444_RGB, drawn opaque.
      paramDirectGraphics.drawPixels(hudImages[0], false, 0, 176, 0, screenHeight - 64, 176, 64, 0, 444);
      paramGraphics.setColor(16777215);
      // Speed needle in white from the tip for speedLevel to the pivot at index 11; the rpm needle
      // follows in green.
      paramGraphics.drawLine(speedNeedle[0][speedLevel], speedNeedle[1][speedLevel], speedNeedle[0][11], speedNeedle[1][11]);
      paramGraphics.setColor(65280);
      // Above speed level 2 the rpm needle jitters by -1, 0 or 1, kept within 2..10.
      if (speedLevel > 2) {
        rpmLevel = ((byte)(rpmLevel + randomInt(2)));
        if (rpmLevel > 10) {
          rpmLevel = 10;
        } else if (rpmLevel < 2) {
          rpmLevel = 2;
        }
      } else {
        rpmLevel = speedLevel;
      }
      paramGraphics.drawLine(rpmNeedle[0][rpmLevel], rpmNeedle[1][rpmLevel], rpmNeedle[0][11], rpmNeedle[1][11]);
      if (horizonTilt < -28) {
        horizonTilt = -28;
      } else if (horizonTilt > 28) {
        horizonTilt = 28;
      }
      // The attitude piece moves sideways with the horizon tilt, clamped to ±28.
      paramDirectGraphics.drawPixels(hudPieces[0], true, 0, hudPositions[0][0], hudPositions[0][2] + horizonTilt, hudPositions[0][3], hudPositions[0][0], hudPositions[0][1], 0, 4444);
      // Each lever moves up or down by its track swing plus leverSwing, clamped to ±12.
      int j = rightTrackSwing + leverSwing;
      if (j > 12) {
        j = 12;
      } else if (j < -12) {
        j = -12;
      }
      paramDirectGraphics.drawPixels(hudPieces[1], true, 
        0, 
        hudPositions[1][0], hudPositions[1][2], hudPositions[1][3] + j, 
        hudPositions[1][0], hudPositions[1][1], 0, 4444);
      j = leftTrackSwing + leverSwing;
      if (j > 12) {
        j = 12;
      } else if (j < -12) {
        j = -12;
      }
      paramDirectGraphics.drawPixels(hudPieces[1], true, 
        0, 
        hudPositions[2][0], hudPositions[2][2], hudPositions[2][3] + j, 
        hudPositions[2][0], hudPositions[2][1], 0, 4444);
      int i = screenWidth;
      paramDirectGraphics.drawPixels(hudImages[1], false, 0, i, 0, 0, i, 52, 0, 444);
      // While damageShake runs, the gauge alternates between the stored copy and the mask image on
      // each update.
      if (damageShake > 0) {
        paramDirectGraphics.drawPixels(armorImages[(damageShake & 0x1)], true, 0, 74, 51, 
          2, 74, 21, 0, 4444);
      }
      // Side frame on the right, and flipped on the left (8192 is FLIP_HORIZONTAL).
      paramDirectGraphics.drawPixels(hudImages[2], true, 0, 11, screenWidth - 11, 52, 11, 92, 0, 4444);
      paramDirectGraphics.drawPixels(hudImages[2], true, 0, 11, 0, 52, 11, 92, 8192, 4444);
    }
  }
  
  /**
   * Ammo icon, hidden on blink frames, and the shell count right-aligned at x 123.
   */
  private static void drawStatusBar(Graphics paramGraphics, DirectGraphics paramDirectGraphics)
  {
    if (ammoIconVisible) {
      paramDirectGraphics.drawPixels(ammoIcon, false, 
        0, 36, 57, 30, 36, 8, 0, 444);
    }
    drawNumber(paramGraphics, paramDirectGraphics, gunStats[1], 123, 28, -1);
  }
  
  /**
   * Blue line to the rim point for the heading, red line to the opposite point (index + 8), then a
   * black dot at the centre.
   */
  private static void drawCompass(Graphics paramGraphics)
  {
    paramGraphics.setColor(255);
    paramGraphics.drawLine(compassPoints[0][compassIndex], compassPoints[1][compassIndex], compassPoints[0][(compassPoints[0].length - 1)], compassPoints[1][(compassPoints[1].length - 1)]);
    paramGraphics.setColor(16711680);
    int i = compassIndex + 8 & 0xF;
    paramGraphics.drawLine(compassPoints[0][i], compassPoints[1][i], compassPoints[0][(compassPoints[0].length - 1)], compassPoints[1][(compassPoints[1].length - 1)]);
    paramGraphics.setColor(0);
    paramGraphics.drawLine(compassPoints[0][(compassPoints[0].length - 1)], compassPoints[1][(compassPoints[1].length - 1)], compassPoints[0][(compassPoints[0].length - 1)], compassPoints[1][(compassPoints[1].length - 1)]);
  }
  
  /**
   * Radar centred at (19, 19). Each dot's offset turns the unit's angle by the heading and is
   * scaled by distance × 128 times the table value, shifted right by 24. Units closer than 512 get
   * a dot, and living enemies farther out get a 3 × 3 mark at the range limit. Obstacles are
   * green, living enemies red, destroyed ones blue, and types 2, 3 and 4 yellow.
   */
  private static void drawRadarDots(Graphics paramGraphics)
  {
    long l = 0L;
    byte b = obstacleCount;
    for (int i = 0; i < unitSlotMap.length; i++) {
      if (i < b) {
        paramGraphics.setColor(65280);
        l = obstacles[i][3] * 128;
        if (l < 65536L) {
          paramGraphics.fillRect(19 + (int)(l * sin(360 - obstacles[i][11] + heading) >> 24), 19 + (int)(-l * cos(360 - obstacles[i][11] + heading) >> 24), 1, 1);
        }
      }
      else if (enemyTanks[(i - b)][14] != -1) {
        if (enemyTanks[(i - b)][12] <= 0) {
          paramGraphics.setColor(255);
        } else
          paramGraphics.setColor(16711680);
        if ((enemyTanks[(i - b)][10] == 3) || 
          (enemyTanks[(i - b)][10] == 2) || 
          (enemyTanks[(i - b)][10] == 4))
        {
          paramGraphics.setColor(16776960);
        }
        l = enemyTanks[(i - b)][3] * 128;
        if (l < 65536L) {
          paramGraphics.fillRect(19 + (int)(l * sin(360 - enemyTanks[(i - b)][11] + heading) >> 24), 19 + (int)(-l * cos(360 - enemyTanks[(i - b)][11] + heading) >> 24), 1, 1);
        }
        else if (enemyTanks[(i - b)][12] > 0) {
          paramGraphics.fillRect(19 + (int)(65536L * sin(360 - enemyTanks[(i - b)][11] + heading) >> 24) - 1, 19 + (int)(-65536L * cos(360 - enemyTanks[(i - b)][11] + heading) >> 24) - 1, 3, 3);
        }
      }
    }
  }
  
  /**
   * Draws the current screen to the given graphics; both paint and captureSnapshot's off-screen
   * image use it. During a fold (phase 80) only the snapshot pieces are drawn.
   */
  private static void drawScreen(Graphics paramGraphics, DirectGraphics paramDirectGraphics)
  {
    try
    {
      if (runPhase != 80) {
        // A change in progress shows the loading screen and dots. Before any screen has been
        // loaded (115), system-font text is shown instead.
        if (nextState != screenState) {
          if (screenState != 115) {
            paramDirectGraphics.drawPixels(background, 
              false, 0, 176, 0, 0, 
              176, screenHeight, 0, 444);
            paramDirectGraphics.drawPixels(loadingImages[0], 
              true, 0, 
              158, 9, 90, 158, 17, 0, 4444);
            for (int i = 1; i <= loadingFrame; i++) {
              paramDirectGraphics.drawPixels(loadingImages[1], 
                true, 0, 
                6, 131 + (i - 1) * 8, 102, 6, 5, 0, 4444);
            }
          }
          else {
            paramGraphics.setColor(0);
            paramGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            paramGraphics.drawString("LOADING...", screenWidth >> 1, screenHeight >> 1, 17);
          }
        }
        else
        {
          // Every screen except play and the title starts from the background image.
          if ((screenState != 1) && (screenState != 100))
          {
            paramDirectGraphics.drawPixels(background, 
              false, 0, 176, 0, 0, 
              176, screenHeight, 0, 444);
          }
          switch (screenState) {
          case 0: 
          {
            // Lines are 15 pixels apart and 11 tall, centred vertically; six briefing lines start
            // at (208 - 75 - 11) / 2 = 61.
            int y = screenHeight - (briefingText.length - 1) * 15 - 11 >> 1;
            paramGraphics.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < briefingText.length; i++) {
              int x = screenWidth - 7 * briefingText[i].length >> 1;
              drawText(paramDirectGraphics, briefingText[i], x, y, -2);
              y += 15;
            }
            break;
          }
          case 1: 
          {
            // The clip is extended by two rows for the shaking view.
            paramGraphics.setClip(0, 0, screenWidth, screenHeight + 2);
            clearScreen(paramGraphics);
            if (groundHit) {
              drawGroundHit();
            }
            if (hasTargets) {
              drawTargets(paramGraphics);
            }
            // The view is drawn at row 52, moved by recoil (recoilOffset >> 2) and by ±2 shake on
            // hits.
            int shake = damageShake < 8 ? 0 : (damageShake & 0x1) == 0 ? 2 : -2;
            paramDirectGraphics.drawPixels(frameBuffer, 
              false, 0, 176, 0, 52 + (recoilOffset >> 2) - 4 - shake, 176, 100, 0, 444);
            drawHud(paramGraphics, paramDirectGraphics);
            drawStatusBar(paramGraphics, paramDirectGraphics);
            drawRadarDots(paramGraphics);
            drawCompass(paramGraphics);
            if ((stageTimer != 0) || (messageTimer != 0)) {
              drawText(paramDirectGraphics, messageText, screenWidth - messageText.length * 7 >> 1, 102, -2);
            }
            if (hintText != null) {
              drawText(paramDirectGraphics, hintText, screenWidth - 7 * hintText.length >> 1, 102, -2);
            }
            break;
          }
          case 3: 
          case 20: 
          {
            int y = screenHeight - (menuLines.length - 1) * 15 - 11 >> 1;
            for (int i = 0; i < menuLines.length; i++) {
              int x;
              // Screen 3 centres only its first line, while screen 20 centres all of them.
              if (((i == 0) && (screenState == 3)) || (screenState == 20))
              {
                x = screenWidth - menuLines[i].length * 7 >> 1;
              }
              else
              {
                x = 22;
              }
              drawText(paramDirectGraphics, menuLines[i], x, y, -2);
              y += 15;
            }
            break;
          }
          case 4: 
            for (int i = 0; i < menuSpriteRows.length; i++) {
              paramDirectGraphics.drawPixels(menuSpriteRows[i], false, 
                0, 
                menuLayout[0], 
                menuLayout[2], menuLayout[3] + menuLayout[4] * i, 
                menuLayout[0], 
                menuLayout[1], 0, 
                444);
            }
            break;
          case 10: 
          {
            int y = screenHeight - (messageLines.length - 1) * 15 - 11 >> 1;
            for (int i = 0; i < messageLines.length; i++) {
              int x = screenWidth - messageLines[i].length * 7 >> 1;
              drawText(paramDirectGraphics, messageLines[i], x, y, -2);
              y += 15;
            }
            break;
          }
          case 30: 
          case 40: 
          {
            // Ending text uses 25-pixel line spacing.
            int y = screenHeight - (endingLines.length - 1) * 25 - 11 >> 1;
            for (int i = 0; i < endingLines.length; i++) {
              int x = screenWidth - 7 * endingLines[i].length >> 1;
              drawText(paramDirectGraphics, endingLines[i], x, y, -2);
              y += 25;
            }
            break;
          }
          case 100: 
            paramDirectGraphics.drawPixels(titleImage, 
              false, 0, 176, 0, 0, 
              176, screenHeight, 0, 444);
            break;
          case 110: 
            for (int i = 0; i < 6; i++) {
              // The selected item uses the highlighted image.
              int b = 0;
              if (i == selectedOption)
                b = 1;
              paramDirectGraphics.drawPixels(menuSprites[b][i], 
                false, 0, 
                menuLayout[0], 
                menuLayout[2], menuLayout[3] + menuLayout[4] * i, 
                menuLayout[0], 
                menuLayout[1], 0, 
                444);
            }
            break;
          default: 
            break;
          }
          drawSoftKeys(paramGraphics, paramDirectGraphics, leftSoftKey, rightSoftKey);
        }
      }
      else if (runPhase == 80)
      {
        // Rows above the current strip already show the new screen from fullSnapshot; the folding
        // strip and the one below it follow.
        int i = stripOffset;
        paramDirectGraphics.drawPixels(fullSnapshot, false, 0, 176, 0, 0, 176, i, 0, 444);
        paramDirectGraphics.drawPixels(viewStrip[0], false, 0, 176, 0, i, 176, stripRows, 0, 444);
        if (scrollFrame < 7) {
          int next = i + stripRows;
          paramDirectGraphics.drawPixels(viewStrip[1], false, 0, 176, 0, next, 176, stripRows, 0, 444);
        }
      }
    }
    catch (Exception localException1) {
      localException1.printStackTrace();
    }
  }
}
