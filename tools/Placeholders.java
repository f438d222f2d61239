import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes placeholder resources for the game: every image is a blank flat box of the size the code
 * draws it at, so positions show on screen, the music is silent, and the story script /s is
 * assembled from the placeholder listing tools/story.txt. None of it is the game's real content.
 * They go into a jar, as a MIDlet's resources do: the game skips through its tile banks with
 * InputStream.skip, which a jar's stream carries out in full.
 * Usage: java tools/Placeholders.java OUTPUT_JAR
 */
public class Placeholders {
    static JarOutputStream out;

    public static void main(String[] args) throws IOException {
        new File(args[0]).getParentFile().mkdirs();
        out = new JarOutputStream(new FileOutputStream(args[0]));
        write("l1.png", png(240, 320, 0xC8B89A));
        write("l2.png", png(240, 320, 0x404850));
        // loading gauge: empty, then full
        pack("ld", png(26, 86, 0xB0A890), png(26, 86, 0x9A3B2E));
        // title screen: figure, two blink frames, sky object, cloud band, menu text, unused, logo
        pack("mu", png(120, 140, 0x8C6E4B), png(16, 8, 0x3A2A1A), png(16, 8, 0x5A4A3A), png(122, 40, 0xE8E0D0),
                png(260, 60, 0x9DB4C8), png(96, 96, 0xD8C8A8), png(1, 1, 0), png(160, 80, 0xA0452E));
        // shared frames, edges, corners, soft-key labels, arrows and corner plates
        pack("ui", png(60, 15, 0x6B4A2B), png(10, 3, 0x6B4A2B), png(44, 10, 0x7A5A3A), png(16, 5, 0x7A5A3A),
                png(20, 3, 0x7A5A3A), png(19, 10, 0x2E5E3E), png(19, 10, 0x5E2E2E), png(19, 10, 0x2E3E5E),
                png(19, 10, 0x5E5E2E), png(5, 13, 0xC03020), png(18, 13, 0xC03020), png(79, 56, 0x8A7A5A),
                png(79, 56, 0x9A8A6A));
        // map: cursor, drifting item, its shadow
        pack("smap", png(12, 15, 0xE02020), png(16, 16, 0xF0F0F0), png(16, 16, 0x606060));
        // fight: two fighters, emblem, digit strip, key cap, bubble, prompt box, two title pieces,
        // flash band, counter icons, dodge icon
        pack("sg", png(64, 75, 0x3050A0), png(64, 75, 0xA03030), png(35, 37, 0xD0B040), png(90, 13, 0x202020),
                png(17, 21, 0xE0E0E0), png(80, 25, 0xF8F8F0), png(35, 37, 0x806040), png(58, 35, 0xC04020),
                png(58, 35, 0x2040C0), png(240, 12, 0xFFFFE0), png(24, 12, 0x40A040), png(23, 25, 0x40C0C0));
        // trial: tool list, gauge frame, gauge captions, portrait strip
        pack("ju", png(56, 90, 0x8A6A4A), png(22, 29, 0x5A4A3A), png(34, 11, 0xD0C0A0), png(36, 80, 0xB09070));
        // music: 3 is the title, 5 the story, 6 the fight
        for (int track : new int[] {3, 5, 6}) {
            write(track + ".mid", silentMidi());
        }
        // palette: 80 rows of 16 little-endian colours, one flat colour a row
        ByteArrayOutputStream palette = new ByteArrayOutputStream();
        for (int i = 0; i < 1280; i++) {
            int row = i >> 4;
            int rgb = row == 0 ? 0x6E5A46 : (row * 97 % 256) << 16 | (row * 57 % 256) << 8 | row * 151 % 256;
            for (int b = 0; b < 4; b++) {
                palette.write(rgb >> (b << 3));
            }
        }
        write("pal", palette.toByteArray());
        // tile banks /g0 to /g12: the base tiles (64x48), then the parts (64x64, slot 13 96x64)
        // and their overlays (16x16), in the order loadFrameBlock reads them
        int[] singles = {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        int[] parts = {6, 5, 3, 3, 4, 5, 5, 7, 4, 6, 5, 4, 5};
        for (int bank = 0; bank < 13; bank++) {
            ByteArrayOutputStream tiles = new ByteArrayOutputStream();
            for (int i = 0; i < singles[bank]; i++) {
                tile(tiles, 64, 48);
            }
            tile(tiles, bank == 0 ? 96 : 64, 64);
            for (int i = 1; i < parts[bank]; i++) {
                tile(tiles, 16, 16);
            }
            write("g" + bank, tiles.toByteArray());
        }
        // /g13 holds tiles 75 to 80, 80 being the map; /g14 holds 81 to 86
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        for (int i = 75; i < 80; i++) {
            tile(tiles, 64, 64);
        }
        tile(tiles, 240, 195);
        write("g13", tiles.toByteArray());
        tiles = new ByteArrayOutputStream();
        for (int i = 81; i < 87; i++) {
            tile(tiles, 64, 64);
        }
        write("g14", tiles.toByteArray());
        // the background the script shows, tile 87
        tiles = new ByteArrayOutputStream();
        tile(tiles, 240, 195);
        write("bg0", tiles.toByteArray());
        write("s", new Assembler().assemble(Files.readAllLines(new File("tools/story.txt").toPath())));
        out.close();
    }

    /** A tile entry: width, height, then one palette index a pixel, all 1 (0 is transparent). */
    static void tile(ByteArrayOutputStream out, int width, int height) {
        out.write(width);
        out.write(height);
        for (int i = 0; i < width * height; i++) {
            out.write(1);
        }
    }

    /** A standard MIDI file of one track that plays two seconds of silence. */
    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 8, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
    }

    /** A flat box of one colour as PNG bytes. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** The format loadImages reads: per image a 16-bit little-endian length, then the PNG. */
    static void pack(String name, byte[]... images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] image : images) {
            Assembler.word(bytes, image.length);
            bytes.write(image);
        }
        write(name, bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /**
     * Assembles the listing into the format loadResources reads: a 16-bit little-endian byte
     * count and the bytecode, then a word count and the words of script memory.
     */
    static class Assembler {
        final ByteArrayOutputStream code = new ByteArrayOutputStream();
        final List<Integer> memory = new ArrayList<>(List.of(0, 0, 0));
        final Map<String, Integer> labels = new HashMap<>();
        final Map<String, Integer> symbols = new HashMap<>();
        /** Places to patch once every name is known: {code or memory, at, name, base}. */
        final List<Object[]> fixups = new ArrayList<>();
        int waits;

        byte[] assemble(List<String> lines) {
            for (String line : lines) {
                List<String> words = split(line);
                if (words.isEmpty()) {
                    continue;
                }
                String op = words.get(0);
                if (op.endsWith(":")) {
                    labels.put(op.substring(0, op.length() - 1), code.size());
                    symbols.put(op.substring(0, op.length() - 1), code.size());
                } else if (op.startsWith(".")) {
                    data(op, words.get(1), words.subList(2, words.size()));
                } else {
                    instruction(op, words.subList(1, words.size()));
                }
            }
            // the fault trace's symbol table closes memory: names, then (code offset, name) pairs
            List<int[]> pairs = new ArrayList<>();
            for (Map.Entry<String, Integer> symbol : symbols.entrySet()) {
                pairs.add(new int[] {symbol.getValue(), memory.size()});
                string(symbol.getKey(), symbol.getKey().length());
            }
            memory.set(2, memory.size());
            for (int[] pair : pairs) {
                memory.add(pair[0]);
                memory.add(pair[1]);
            }
            byte[] bytes = code.toByteArray();
            for (Object[] fix : fixups) {
                int value = address((String) fix[2]) - (Integer) fix[3];
                if (fix[0] == memory) {
                    memory.set((Integer) fix[1], value);
                } else {
                    bytes[(Integer) fix[1]] = (byte) value;
                    bytes[(Integer) fix[1] + 1] = (byte) (value >> 8);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            word(out, bytes.length);
            out.write(bytes, 0, bytes.length);
            word(out, memory.size());
            memory.forEach(w -> word(out, w));
            return out.toByteArray();
        }

        /** A code label, or &name for a memory address. */
        int address(String name) {
            Integer at = labels.get(name);
            if (at == null) {
                throw new IllegalArgumentException("unknown name " + name);
            }
            return at;
        }

        void data(String kind, String name, List<String> values) {
            labels.put("&" + name, memory.size());
            switch (kind) {
                case ".word":
                    for (String v : values) {
                        value(v);
                    }
                    break;
                case ".text": // dialogue: the word count including this one, then the characters
                    string(values.get(0), values.get(0).length() + 1);
                    break;
                case ".string": // list entry: the character count, then the characters
                    string(values.get(0), values.get(0).length());
                    break;
                case ".list": // entry count, then the entries' addresses
                    memory.add(values.size());
                    for (String v : values) {
                        value("&" + v);
                    }
                    break;
                default:
                    throw new IllegalArgumentException(kind);
            }
        }

        /** A length word, then the characters. */
        void string(String text, int length) {
            memory.add(length);
            text.chars().forEach(memory::add);
        }

        void value(String v) {
            if (v.startsWith("&")) {
                fixups.add(new Object[] {memory, memory.size(), v, 0});
                memory.add(0);
            } else {
                memory.add(Integer.parseInt(v) & 0xFFFF);
            }
        }

        static final List<String> PLAIN = List.of("yield", "", "add", "sub", "mul", "div", "mod", "and", "or",
                "xor", "not", "neg", "shl", "ushr", "shr", "", "lload", "lstore", "mload", "mstore", "swap",
                "drop", "dup");
        static final List<String> BRANCHES = List.of("jmp", "jnz", "jz", "jgt", "jge", "jlt", "jle");

        void instruction(String op, List<String> args) {
            int start = code.size();
            if (op.equals("push")) {
                for (String v : args) {
                    push(v);
                }
            } else if (op.equals("act")) {
                code.write(127 - Integer.parseInt(args.get(0)));
            } else if (PLAIN.contains(op)) {
                code.write(PLAIN.indexOf(op));
            } else if (BRANCHES.contains(op)) {
                code.write(26 + BRANCHES.indexOf(op));
                target(args.get(0), start);
            } else if (op.equals("switch")) {
                code.write(33);
                code.write(args.size());
                for (String label : args) {
                    target(label, start);
                }
            } else if (op.equals("load") || op.equals("store")) {
                code.write(op.equals("load") ? 35 : 36);
                target("&" + args.get(0), -1);
            } else if (op.equals("inc")) {
                int n = Integer.parseInt(args.get(0));
                code.write(37);
                code.write(n > 0 ? n - 1 : n);
            } else if (op.equals("wait")) {
                // counts the ticks down on the stack, yielding once a tick
                String loop = "wait" + waits++;
                push(args.get(0));
                labels.put(loop, code.size());
                code.write(0);
                instruction("inc", List.of("-1"));
                code.write(22);
                instruction("jnz", List.of(loop));
                code.write(21);
            } else {
                throw new IllegalArgumentException("unknown instruction " + op);
            }
        }

        /** A 16-bit offset from the opcode at base, or an address when base is -1. */
        void target(String name, int base) {
            fixups.add(new Object[] {code, code.size(), name, base < 0 ? 0 : base});
            code.write(0);
            code.write(0);
        }

        void push(String v) {
            if (v.startsWith("&")) {
                code.write(47);
                target(v, -1);
                return;
            }
            int n = Integer.parseInt(v);
            if (n >= -16 && n <= 15) {
                code.write(n - 112);
            } else if (n >= 16 && n <= 24591) {
                code.write(-(((n - 16) >> 8) + 1));
                code.write(n - 16);
            } else {
                code.write(15);
                code.write(n);
                code.write(n >> 8);
            }
        }

        /** Words split at blanks, a "quoted" string kept whole, and a ; comment dropped. */
        static List<String> split(String line) {
            List<String> words = new ArrayList<>();
            StringBuilder word = null;
            boolean quoted = false;
            for (char c : line.toCharArray()) {
                if (quoted) {
                    if (c == '"') {
                        quoted = false;
                    } else {
                        word.append(c);
                    }
                } else if (c == '"') {
                    quoted = true;
                    word = new StringBuilder();
                } else if (c == ';') {
                    break;
                } else if (Character.isWhitespace(c)) {
                    if (word != null) {
                        words.add(word.toString());
                        word = null;
                    }
                } else {
                    if (word == null) {
                        word = new StringBuilder();
                    }
                    word.append(c);
                }
            }
            if (word != null) {
                words.add(word.toString());
            }
            return words;
        }

        static void word(ByteArrayOutputStream out, int w) {
            out.write(w);
            out.write(w >> 8);
        }
    }
}
