import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the data files GameScreen loads from the root of the MIDlet suite: m.s, i.s, in.s, g.d,
 * r.s, mp.s, e0.s .. e5.s, logo.png and crash.amr. The layouts and sizes are those of GameScreen's
 * readers. The art is blank placeholders: every picture is one plain colour at the size the game
 * expects. The lookup tables of g.d are computed exactly, and the map is a gentle sum of sines.
 *
 * Run as: java src/generator/java/ResourceGenerator.java outputDir
 */
public class ResourceGenerator
{
    // Index 0 of every palette is transparent (alpha nibble 0): the game fills empty buffers with
    // zeros and draws them with these palettes, and the font needs gaps between glyphs.
    private static final short[] MENU_COLORS = {0x0000, (short)0xf036, (short)0xf123, (short)0xffff, (short)0xf8cf};
    private static final short[] HUD_COLORS = {0x0000, (short)0xf444, (short)0xf666, (short)0xf0c0, (short)0xfff0};
    // r.s: 1 obstacle, 2 and 3 the two ground patterns, 4 wreck, 5 explosion, 6 flash, 7 sky.
    private static final short[] MISSION_COLORS = {0x0000, (short)0xf553, (short)0xf6a4, (short)0xf482, (short)0xf333,
        (short)0xffa2, (short)0xfffc, (short)0xf8bf};
    private static final short[] ENEMY_COLORS = {0x0000, (short)0xf564};

    // Frame sizes are fixed by GameScreen's own tables (loadMission): the BMP sizes are not kept.
    private static final short[][] MISSION_SIZES = {
        {46, 70}, {56, 66}, {53, 82},
        {16, 16}, {16, 16},
        {26, 30}, {26, 30}, {24, 25}, {26, 24}, {14, 17}, {14, 17}, {13, 14}, {13, 12},
        {45, 50}, {83, 87}, {86, 75}, {49, 40}, {22, 25}, {45, 45}, {41, 38}, {26, 22},
        {19, 14}, {32, 22}, {39, 24},
        {360, 80}
    };
    private static final byte[] MISSION_INDICES = {1, 1, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 7};
    private static final short[][] ENEMY_WIDTHS = {
        {95, 132, 134, 138, 138, 137, 136, 126, 95},
        {29, 46, 63, 72, 80, 71, 61, 39, 27},
        {98, 119, 130, 135, 139, 126, 122, 125, 100},
        {45, 61, 76, 79, 82, 81, 73, 53, 45},
        {39, 54, 68, 72, 67, 73, 73, 58, 37},
        {56, 76, 104, 117, 117, 108, 92, 74, 56}
    };
    // Type 2 frames are hulls only, each one row under its part-size limit; the others have one
    // height for every frame.
    private static final short[] HULL_HEIGHTS = {59, 57, 58, 57, 58, 57, 56, 58, 81};
    private static final short[] ENEMY_HEIGHTS = {60, 33, 0, 37, 38, 45}; // type 2 uses HULL_HEIGHTS

    public static void main(String[] args) throws IOException
    {
        File dir = new File(args[0]);
        dir.mkdirs();

        DataOutputStream out = open(dir, "m.s");
        writePalette(out, MENU_COLORS);
        writeImage(out, 132, 176, 1);
        writeImage(out, 132, 176, 2);
        writeFont(out);
        writeImage(out, 88, 9, 3);
        writeImage(out, 3, 3, 3);
        out.close();

        // 6 normal menu rows, 6 selected rows, 2 info images, all 120 x 14.
        out = open(dir, "i.s");
        writePalette(out, MENU_COLORS);
        for(int i = 0; i < 14; i++)
            writeImage(out, 120, 14, i >= 6 && i < 12 ? 4 : 3);
        out.close();

        // Panels are opaque: the game draws them over the view, and the empty armour bar is cut
        // from the top panel.
        out = open(dir, "in.s");
        writePalette(out, HUD_COLORS);
        writeImage(out, 132, 53, 1);
        writeImage(out, 132, 41, 1);
        writeImage(out, 11, 82, 2);
        writeImage(out, 58, 15, 3);
        // Gauge sheet: 13 x 5 is the stride loadHud assumes (tilt marker 4 wide, lever 9 wide).
        writeImage(out, 13, 5, 4);
        writeImage(out, 24, 8, 4);
        out.close();

        writeTables(dir);
        writeMap(dir);

        out = open(dir, "r.s");
        writePalette(out, MISSION_COLORS);
        for(int i = 0; i < MISSION_SIZES.length; i++)
            writeImage(out, MISSION_SIZES[i][0], MISSION_SIZES[i][1], MISSION_INDICES[i]);
        out.close();

        for(int type = 0; type < 6; type++)
        {
            out = open(dir, "e" + type + ".s");
            writePalette(out, ENEMY_COLORS);
            for(int frame = 0; frame < 9; frame++)
                writeImage(out, ENEMY_WIDTHS[type][frame], type == 2 ? HULL_HEIGHTS[frame] : ENEMY_HEIGHTS[type], 1);
            // Type 2 adds its two turret parts, 149 wide and under 21 and 26 high.
            if(type == 2)
            {
                writeImage(out, 149, 12, 1);
                writeImage(out, 149, 12, 1);
            }
            out.close();
        }

        BufferedImage logo = new BufferedImage(48, 24, BufferedImage.TYPE_INT_RGB);
        for(int y = 0; y < 24; y++)
            for(int x = 0; x < 48; x++)
                logo.setRGB(x, y, 0x336699);
        ImageIO.write(logo, "png", new File(dir, "logo.png"));

        // AMR-NB storage: the magic, then 25 frames of 20 ms at 12.2 kbit/s (header byte 0x3C and
        // 31 zero bytes), half a second of silence.
        out = open(dir, "crash.amr");
        out.writeBytes("#!AMR\n");
        for(int i = 0; i < 25; i++)
        {
            out.writeByte(0x3c);
            out.write(new byte[31]);
        }
        out.close();
    }

    private static DataOutputStream open(File dir, String name) throws IOException
    {
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    /**
     * Count as one unsigned byte, then 0xARGB shorts. PAL8 and PAL16 have the same bytes.
     */
    private static void writePalette(DataOutputStream out, short[] colors) throws IOException
    {
        out.writeByte(colors.length);
        for(int i = 0; i < colors.length; i++)
            out.writeShort(colors[i]);
    }

    /**
     * Width, height, then width * height copies of one palette index. IMG, PIX and BMP all share
     * this layout.
     */
    private static void writeImage(DataOutputStream out, int width, int height, int index) throws IOException
    {
        out.writeShort(width);
        out.writeShort(height);
        for(int i = 0; i < width * height; i++)
            out.writeByte(index);
    }

    /**
     * Font sheet 108 x 44: 12 x 4 cells of 9 x 11. Each glyph is drawn 9 x 10 from its cell, so the
     * same block is inked in columns 0..7 and rows 0..9, leaving column 8 and row 10 transparent.
     */
    private static void writeFont(DataOutputStream out) throws IOException
    {
        out.writeShort(108);
        out.writeShort(44);
        for(int y = 0; y < 44; y++)
            for(int x = 0; x < 108; x++)
                out.writeByte(x % 9 < 8 && y % 11 < 10 ? 3 : 0);
    }

    private static void writeTables(File dir) throws IOException
    {
        DataOutputStream out = open(dir, "g.d");
        // A quarter wave of sines at scale 4096, the scale distances, radar and movement assume.
        out.writeShort(91);
        for(int i = 0; i <= 90; i++)
            out.writeShort((int)Math.round(4096 * Math.sin(Math.toRadians(i))));
        // Step k is the smallest tan * 1024 that rounds to k degrees; the last (1043) is only a
        // sentinel past ratio 1024.
        out.writeShort(47);
        out.writeShort(0);
        for(int k = 1; k <= 46; k++)
            out.writeShort((int)Math.ceil(1024 * Math.tan(Math.toRadians(k - 0.5))));
        // Bilinear weights for the far corner of a 16 x 16 cell; the four corners sum to 256.
        out.writeShort(256);
        for(int y = 0; y < 16; y++)
            for(int x = 0; x < 16; x++)
                out.writeByte((int)Math.round((2 * x + 1) * (2 * y + 1) / 4.0));
        // Identity fog: 16 nibble values by 64 levels (the renderer reaches level 62).
        out.writeByte(16);
        out.writeByte(64);
        for(int c = 0; c < 16; c++)
            for(int l = 0; l < 64; l++)
                out.writeByte(c);
        // Nibble blend from a (level 0) to b (level 31), level fastest.
        out.writeByte(16);
        out.writeByte(16);
        out.writeByte(32);
        for(int a = 0; a < 16; a++)
            for(int b = 0; b < 16; b++)
                for(int l = 0; l < 32; l++)
                    out.writeByte((a * (31 - l) + b * l + 15) / 31);
        out.close();
    }

    /**
     * 128 x 128 map (the game's masks fix the size). Heights are a sum of sines whose periods
     * divide 128 so the wrapping map has no seam; they stay within about 60..180, well under 246
     * where water starts. The shade bytes (read signed, so kept in 0..127) are the fog levels the
     * terrain renderer interpolates; with the identity fog table they change nothing visible.
     */
    private static void writeMap(File dir) throws IOException
    {
        DataOutputStream out = open(dir, "mp.s");
        out.writeShort(128);
        for(int pass = 0; pass < 2; pass++)
        {
            for(int y = 0; y < 128; y++)
            {
                for(int x = 0; x < 128; x++)
                {
                    double u = Math.PI * x / 64;
                    double v = Math.PI * y / 64;
                    double value;
                    if(pass == 0)
                        value = 120 + 25 * Math.sin(u) + 25 * Math.sin(2 * v) + 10 * Math.sin(4 * (u + v));
                    else
                        value = 64 + 48 * Math.cos(u) * Math.cos(v);
                    out.writeByte((int)Math.round(value));
                }
            }
        }
        out.close();
    }
}
