import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The pack tool: writes the game's resource packs /d1 /s0 /s2 /0 /1 /m /lm /l into the class
 * output from the text files beside it (bank0.txt, bank1.txt, levels.txt) and the tables below.
 * Run as: java tools/Pack.java tools target/classes
 *
 * A pack is a u16 entry count N+1, N+1 u32 offsets, then the N entries in order; all numbers
 * little-endian. Sheets are in SpriteSheet's format (see SpriteSheet.java). The art is missing:
 * every image is a flat box of one colour per sheet.
 */
public class Pack {
    static File in;
    static File out;

    public static void main(String[] args) throws Exception {
        in = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        List<byte[]> d1 = new ArrayList<>();
        d1.add(box(0xFF402010, new int[] {120, 60, -60, -30}));           // 0 title
        d1.add(box(0xFF204060, new int[] {60, 40, -30, -20}));            // 1 splash
        d1.add(box(0xFF603020, new int[] {80, 24, -40, -12}));            // 2 logo
        d1.add(midi(new int[] {60, 64, 67, 72, 67, 64, 60}, 8));            // 3 theme
        d1.add(midi(new int[] {45, 45, 48, 45, 50, 48}, 4));               // 4 fight
        d1.add(midi(new int[] {84}, 2));                                   // 5 menu click
        d1.add(bank("bank0.txt"));
        d1.add(new byte[0]);
        d1.add(bank("bank1.txt"));
        d1.add(new byte[0]);
        d1.add(new byte[] {0, 1, 0});                                      // 10 tile types: 0 air, 1 solid, 2 back wall
        ByteArrayOutputStream trig = new ByteArrayOutputStream();
        for (int i = 0; i <= 180; i++) {
            shortLE(trig, (int)Math.round(Math.sin(Math.toRadians(i)) * 4096));
        }
        d1.add(trig.toByteArray());                                        // 11 sine of 0..180 degrees
        write("d1", d1);

        List<byte[]> s0 = new ArrayList<>();
        s0.add(box(0xFF3A1A10, new int[] {176, 40, -88, 0}));             // background picture
        // HUD: frame 0 divider, 1 top strip, 2 bar label, 3 bottom panel; piece 1 item slot,
        // 11 and 12 corner marks.
        s0.add(sheet(0xFF2B210F, new int[][] {{1, 23}, {15, 15}, {176, 23}, {36, 14}, {176, 14}, {1, 1}, {1, 1}, {1, 1},
                {1, 1}, {1, 1}, {1, 1}, {4, 4}, {4, 4}}, new int[][] {{0, 0, 0}, {2, -64, 0}, {3, -62, -14}, {4, -64, -14}}, null));
        // Bars: 0 top bar, 1 bottom bar, 2 separator.
        s0.add(sheet(0xFF5A2A18, new int[][] {{176, 10}, {176, 20}, {140, 1}},
                new int[][] {{0, -88, 0}, {1, -88, -20}, {2, -70, 0}}, null));
        write("s0", s0);

        List<byte[]> s2 = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            s2.add(scene(i));
        }
        // Recolours of sheet 0's colour 1: the guards' palettes 1 to 4.
        int[] guards = {0xFFB02020, 0xFF20A020, 0xFF8020B0, 0xFF606060};
        for (int i = 0; i < 4; i++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(1);
            b.write(1);
            intLE(b, guards[i]);
            s2.add(b.toByteArray());
        }
        write("s2", s2);
        Levels.write();
    }

    // Scene sheets: 0 characters, 2 spikes, 3 door, 6 icons, 7 checkpoint, 8 switch, 12 animated
    // icon, 13 decoration, 14 sand; the others are unused boxes.
    static byte[] scene(int i) {
        switch (i) {
            case 0:
                // Frames: 0 standing, 1 crouching, 2 striking, 3 lying, 4 jumping or rolling, 5 step.
                return sheet(0xFFE0C090, new int[][] {{12, 28}, {12, 16}, {24, 28}, {28, 8}, {14, 20}, {12, 26}},
                        new int[][] {{0, -6, -28}, {1, -6, -16}, {2, -6, -28}, {3, -14, -8}, {4, -7, -24}, {5, -6, -26}},
                        HERO_ANIMATIONS);
            case 2:
                return sheet(0xFFC0C0C0, new int[][] {{10, 5}}, new int[][] {{0, -5, -5}}, null);
            case 3:
                // 0 closed, 1 open.
                return sheet(0xFF705030, new int[][] {{8, 32}, {8, 4}}, new int[][] {{0, -4, -32}, {1, -4, -32}},
                        new int[][] {{0, 1}, {1, 1}});
            case 6:
                return sheet(0xFFF0E040, new int[][] {{8, 8}}, new int[][] {{0, -4, -4}, {0, -4, -4}, {0, -4, -4},
                        {0, -4, -4}, {0, -4, -4}, {0, -4, -4}, {0, -4, -4}, {0, -4, -4}, {0, -4, -4}}, null);
            case 7:
                // 0 unlit, 1 lit.
                return sheet(0xFF40A0F0, new int[][] {{4, 20}, {8, 24}}, new int[][] {{0, -2, -20}, {1, -4, -24}},
                        new int[][] {{0, 1}, {1, 1}});
            case 8:
                return sheet(0xFF909090, new int[][] {{14, 3}, {14, 1}}, new int[][] {{0, -7, -3}, {1, -7, -1}},
                        new int[][] {{0, 1}, {1, 1}});
            case 12:
                return sheet(0xFFFF8000, new int[][] {{6, 6}, {8, 8}, {10, 10}},
                        new int[][] {{0, -3, -3}, {1, -4, -4}, {2, -5, -5}}, null);
            case 13:
                return sheet(0xFF306030, new int[][] {{10, 20}, {10, 18}}, new int[][] {{0, -5, -20}, {1, -5, -18}},
                        new int[][] {{0, 6, 1, 6}});
            case 14:
                return sheet(0xFFE0C060, new int[][] {{6, 10}}, new int[][] {{0, -3, -10}}, null);
            default:
                return sheet(0xFF808080, new int[][] {{8, 8}}, new int[][] {{0, -4, -8}}, null);
        }
    }

    // Sheet 0's animations by number, as frame and duration pairs; the ones not listed stand.
    // 0 idle, 1 walk, 2 jump, 3 fall, 4 crouch, 5 strike, 6 roll, 7 hurt, 8 die, 9 land,
    // 32 to 36 the same with the sword drawn, 48 to 50 getting up.
    static final int[][] HERO_ANIMATIONS = new int[51][];
    static {
        int[][] base = {{0, 1}, {0, 2, 5, 2}, {4, 1}, {4, 1}, {1, 1}, {2, 3, 0, 1}, {4, 2, 1, 2, 4, 2}, {5, 3, 0, 1},
                {0, 2, 4, 2, 3, 4}, {1, 2, 0, 1}};
        for (int i = 0; i < 51; i++) {
            HERO_ANIMATIONS[i] = new int[] {0, 1};
        }
        for (int i = 0; i < base.length; i++) {
            HERO_ANIMATIONS[i] = base[i];
            if (i < 5) {
                HERO_ANIMATIONS[32 + i] = base[i];
            }
        }
        HERO_ANIMATIONS[48] = new int[] {3, 4, 1, 3, 0, 1};
        HERO_ANIMATIONS[49] = new int[] {3, 2, 1, 2, 0, 1};
        HERO_ANIMATIONS[50] = new int[] {1, 3, 0, 1};
    }

    /** One box image in one frame; dims are width, height and the frame's x, y offsets. */
    static byte[] box(int colour, int[] dims) {
        return sheet(colour, new int[][] {{dims[0], dims[1]}}, new int[][] {{0, dims[2], dims[3]}}, null);
    }

    /**
     * A sheet of flat boxes: palette 0 is transparent then the colour; images are width and
     * height; frames are image, x and y offsets; animations are frame and duration pairs (none:
     * animation i shows frame i).
     */
    static byte[] sheet(int colour, int[][] images, int[][] frames, int[][] animations) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(2);
        intLE(b, 0);
        intLE(b, colour);
        shortLE(b, images.length);
        for (int[] im : images) {
            b.write(im[0]);
            b.write(im[1]);
        }
        shortLE(b, frames.length);
        for (int[] f : frames) {
            b.write(f[0]);
            shortLE(b, f[1]);
            shortLE(b, f[2]);
        }
        if (animations == null) {
            animations = new int[frames.length][];
            for (int i = 0; i < frames.length; i++) {
                animations[i] = new int[] {i, 1};
            }
        }
        b.write(animations.length);
        for (int[] a : animations) {
            b.write(a.length / 2);
            for (int v : a) {
                b.write(v);
            }
        }
        for (int[] im : images) {
            for (int i = 0; i < im[0] * im[1]; i++) {
                b.write(1);
            }
        }
        return b.toByteArray();
    }

    /** A format 0 MIDI file playing the notes one after another, each ticks/8 of a beat. */
    static byte[] midi(int[] notes, int ticks) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(0);
        t.write(0xC0);
        t.write(48);
        for (int n : notes) {
            t.write(0);
            t.write(0x90);
            t.write(n);
            t.write(100);
            t.write(ticks * 12);
            t.write(0x80);
            t.write(n);
            t.write(0);
        }
        t.write(0);
        t.write(0xFF);
        t.write(0x2F);
        t.write(0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        b.writeBytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        b.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        int n = t.size();
        b.writeBytes(new byte[] {(byte)(n >> 24), (byte)(n >> 16), (byte)(n >> 8), (byte)n});
        b.writeBytes(t.toByteArray());
        return b.toByteArray();
    }

    /**
     * A string bank from a text file of "index text" lines ('|' breaks a line, '#' starts a
     * comment); zero-separated UTF-8, missing indexes empty.
     */
    static byte[] bank(String name) throws Exception {
        List<String> strings = new ArrayList<>();
        for (String line : Files.readAllLines(new File(in, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            int index = Integer.parseInt(line.substring(0, sp < 0 ? line.length() : sp));
            while (strings.size() <= index) {
                strings.add("");
            }
            strings.set(index, sp < 0 ? "" : line.substring(sp + 1).replace('|', '\n'));
        }
        return strings(strings);
    }

    static byte[] strings(List<String> strings) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String s : strings) {
            b.writeBytes(s.getBytes(StandardCharsets.UTF_8));
            b.write(0);
        }
        return b.toByteArray();
    }

    static void write(String name, List<byte[]> entries) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        shortLE(b, entries.size() + 1);
        int offset = 0;
        intLE(b, 0);
        for (byte[] e : entries) {
            offset += e.length;
            intLE(b, offset);
        }
        for (byte[] e : entries) {
            b.writeBytes(e);
        }
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            b.writeTo(f);
        }
    }

    static void shortLE(ByteArrayOutputStream b, int v) {
        b.write(v & 255);
        b.write(v >> 8 & 255);
    }

    static void intLE(ByteArrayOutputStream b, int v) {
        shortLE(b, v);
        shortLE(b, v >> 16);
    }
}

/**
 * Levels from levels.txt: for each level its map (one character a tile: '.' air, '#' solid, '='
 * back wall), its objects, its scene script blocks and its bank 3 strings; written as /0 and /1
 * (base and mask tile sheets), /m and /lm (per level one byte a cell into the base and mask
 * tables) and /l (per level n: n base table, n+9 mask table, n+18 script, n+27 objects, n+36
 * strings). Sections: "level N", "map", "objects" (name x y params, in level units: 10 a tile),
 * "block" (one script command a line, mnemonic then operands), "strings" ('|' breaks a line);
 * ';' starts a comment (in strings only at the start of a line).
 */
class Levels {
    static final String TILES = ".#=";
    static final String[] OBJECTS = {"hero", "guard", "", "", "trigger", "", "spikes", "door", "switch", "checkpoint",
            "hint", "camera", "pit", "power", "health", "sand", "decor"};
    // Script opcodes with the byte sizes of their operands.
    static final String[] OPCODES = {"cam 11 2 2 1", "puppet 21 1 1 1 2 2 1", "delete 22 1", "set 23 1 4", "clear 24 1 4",
            "pose 25 1 1 1", "anim 26 1 1", "animvar 27 1 1 1", "restart 29 1", "move 30 1 2 2", "setanim 33 1 1",
            "waitanim 41 1", "wait 42 1", "event 43 1 1", "var 46 1 1"};

    static void write() throws Exception {
        byte[][] maps = new byte[9][];
        byte[][] masks = new byte[9][];
        byte[][] l = new byte[45][];
        ByteArrayOutputStream objects = null;
        ByteArrayOutputStream script = null;
        ByteArrayOutputStream block = null;
        List<String> rows = null;
        List<String> strings = null;
        String section = "";
        int n = -1;
        List<String> lines = new ArrayList<>(Files.readAllLines(new File(Pack.in, "levels.txt").toPath(), StandardCharsets.UTF_8));
        lines.add("level 9");
        for (String raw : lines) {
            // Outside strings a ';' comment may also end a line.
            String line = section.equals("strings") ? raw : raw.replaceFirst(";.*", "");
            if (line.isBlank() || raw.startsWith(";")) {
                continue;
            }
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("level")) {
                if (n >= 0) {
                    endBlock(script, block);
                    int width = rows.get(0).length();
                    maps[n] = new byte[width * rows.size()];
                    masks[n] = new byte[maps[n].length];
                    for (int y = 0; y < rows.size(); y++) {
                        for (int x = 0; x < width; x++) {
                            int t = rows.get(y).length() == width ? TILES.indexOf(rows.get(y).charAt(x)) : -1;
                            if (t < 0) {
                                throw new IllegalArgumentException("level " + n + " map row " + y);
                            }
                            maps[n][y * width + x] = (byte)t;
                        }
                    }
                    ByteArrayOutputStream base = new ByteArrayOutputStream();
                    base.write(width);
                    base.write(rows.size());
                    base.write(TILES.length());
                    for (int i = 0; i < TILES.length(); i++) {
                        Pack.shortLE(base, i);
                    }
                    l[n] = base.toByteArray();
                    l[n + 9] = new byte[] {(byte)width, (byte)rows.size(), 1, 0, 0};
                    l[n + 18] = script.toByteArray();
                    l[n + 27] = objects.toByteArray();
                    // The canvas reads an empty entry as missing and refuses it as bank 3.
                    l[n + 36] = Pack.strings(strings.isEmpty() ? java.util.List.of("") : strings);
                }
                n = Integer.parseInt(w[1]);
                objects = new ByteArrayOutputStream();
                script = new ByteArrayOutputStream();
                script.write(0);
                block = null;
                rows = new ArrayList<>();
                strings = new ArrayList<>();
                section = "";
            } else if (w[0].equals("map") || w[0].equals("objects") || w[0].equals("strings")) {
                section = w[0];
            } else if (w[0].equals("block")) {
                endBlock(script, block);
                block = new ByteArrayOutputStream();
                section = "block";
            } else if (section.equals("map")) {
                rows.add(line.trim());
            } else if (section.equals("strings")) {
                strings.add(line.trim().replace('|', '\n'));
            } else if (section.equals("objects")) {
                int type = java.util.Arrays.asList(OBJECTS).indexOf(w[0]);
                if (type < 0) {
                    throw new IllegalArgumentException("unknown object " + w[0]);
                }
                objects.write(w.length);
                Pack.shortLE(objects, type);
                for (int i = 1; i < w.length; i++) {
                    Pack.shortLE(objects, Integer.parseInt(w[i]));
                }
            } else if (section.equals("block")) {
                command(block, w);
            }
        }
        // Tiles: 0 air, 1 solid brick with a dark edge, 2 back wall; palette 0 with alpha.
        byte[] tiles = new byte[300];
        for (int i = 0; i < 100; i++) {
            int x = i % 10;
            int y = i / 10;
            tiles[100 + i] = (byte)(x == 0 || y == 0 ? 3 : 1);
            tiles[200 + i] = (byte)((x + y) % 5 == 0 ? 0 : 2);
        }
        write("0", new int[] {0xFF101018, 0xFF8A6A48, 0xFF2A2A3A, 0xFF5A4030}, 3, tiles);
        write("1", new int[] {0xFF000000}, 1, new byte[100]);
        Pack.write("m", java.util.Arrays.asList(maps));
        Pack.write("lm", java.util.Arrays.asList(masks));
        Pack.write("l", java.util.Arrays.asList(l));
    }

    static void endBlock(ByteArrayOutputStream script, ByteArrayOutputStream block) {
        if (block != null) {
            Pack.shortLE(script, block.size());
            script.writeBytes(block.toByteArray());
        }
    }

    static void command(ByteArrayOutputStream block, String[] w) {
        for (String op : OPCODES) {
            String[] o = op.split(" ");
            if (!o[0].equals(w[0])) {
                continue;
            }
            block.write(Integer.parseInt(o[1]));
            for (int i = 2; i < o.length; i++) {
                long v = Long.decode(w[i - 1]);
                for (int b = 0; b < Integer.parseInt(o[i]); b++) {
                    block.write((int)(v >> 8 * b) & 255);
                }
            }
            return;
        }
        throw new IllegalArgumentException("unknown script command " + w[0]);
    }

    /** A tile sheet pack: one sheet of 10x10 images, the tile id being the image index. */
    static void write(String name, int[] palette, int count, byte[] pixels) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(palette.length);
        for (int c : palette) {
            Pack.intLE(b, c);
        }
        Pack.shortLE(b, count);
        for (int i = 0; i < count; i++) {
            b.write(10);
            b.write(10);
        }
        Pack.shortLE(b, 0);
        b.write(0);
        b.write(pixels, 0, count * 100);
        Pack.write(name, java.util.Collections.singletonList(b.toByteArray()));
    }
}
