import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
 * Writes placeholder resources for the game: every image is a blank flat box of the size the code
 * draws it at, so positions show on screen. None of it is the game's real art.
 * Usage: java tools/Placeholders.java OUTPUT_FOLDER
 */
public class Placeholders {
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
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
        // music: 3 is the title, 6 the fight
        for (int track : new int[] {3, 6}) {
            write(track + ".mid", silentMidi());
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
            bytes.write(image.length & 255);
            bytes.write(image.length >> 8);
            bytes.write(image);
        }
        write(name, bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        try (OutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(data);
        }
    }
}
