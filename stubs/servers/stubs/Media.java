// Small media made in code for the stand-in servers in stubs/: PCM WAV tones (playable without a codec) and plain
// PNG images; not a stand-in itself.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class Media {
    public static final int SAMPLE_RATE = 22050;

    private Media() {
    }

    /**
     * A mono 16-bit PCM WAV of the given length: a sine tone of the given pitch that fades in and out over
     * 50 ms, with a short click of silence every second so that position changes are audible.
     */
    public static byte[] wav(double seconds, double hz) {
        int samples = (int) Math.round(seconds * SAMPLE_RATE);
        int dataLen = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataLen);
        writeAscii(out, "RIFF");
        writeLe32(out, 36 + dataLen);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeLe32(out, 16);
        writeLe16(out, 1);               // PCM
        writeLe16(out, 1);               // mono
        writeLe32(out, SAMPLE_RATE);
        writeLe32(out, SAMPLE_RATE * 2); // byte rate
        writeLe16(out, 2);               // block align
        writeLe16(out, 16);              // bits per sample
        writeAscii(out, "data");
        writeLe32(out, dataLen);
        int fade = SAMPLE_RATE / 20;
        for (int i = 0; i < samples; i++) {
            double env = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            boolean tick = (i % SAMPLE_RATE) < SAMPLE_RATE / 50;
            double v = tick ? 0 : 0.3 * env * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE);
            writeLe16(out, (int) Math.round(v * Short.MAX_VALUE));
        }
        return out.toByteArray();
    }

    /** Duration in seconds of a WAV made by {@link #wav}. */
    public static double wavSeconds(byte[] wav) {
        return (wav.length - 44) / 2.0 / SAMPLE_RATE;
    }

    /**
     * An RGB PNG of the given size: a vertical gradient from the colour to its darker half, with a lighter band
     * across the middle third (so posters, backdrops and portraits look different from a plain fill).
     */
    public static byte[] png(int width, int height, int rgb) {
        int r0 = (rgb >> 16) & 0xff;
        int g0 = (rgb >> 8) & 0xff;
        int b0 = rgb & 0xff;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter: none
            double t = 1.0 - 0.5 * y / Math.max(1, height - 1);
            boolean band = y >= height / 3 && y < 2 * height / 3;
            for (int x = 0; x < width; x++) {
                double k = band && x >= width / 6 && x < 5 * width / 6 ? Math.min(1.6, t + 0.4) : t;
                raw.write(Math.min(255, (int) (r0 * k)));
                raw.write(Math.min(255, (int) (g0 * k)));
                raw.write(Math.min(255, (int) (b0 * k)));
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
                d.write(raw.toByteArray());
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(width);
            h.writeInt(height);
            h.writeByte(8);  // bit depth
            h.writeByte(2);  // colour type: RGB
            h.writeByte(0);
            h.writeByte(0);
            h.writeByte(0);
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A colour made from any text, so one name always gets the same colour. */
    public static int colourOf(String text) {
        int hue = (text.hashCode() >>> 8) % 360;
        double c = 0.85 * 0.55;
        double x = c * (1 - Math.abs((hue / 60.0) % 2 - 1));
        double m = 0.85 - c;
        double[] rgb = hue < 60 ? new double[] {c, x, 0} : hue < 120 ? new double[] {x, c, 0}
            : hue < 180 ? new double[] {0, c, x} : hue < 240 ? new double[] {0, x, c}
            : hue < 300 ? new double[] {x, 0, c} : new double[] {c, 0, x};
        return ((int) ((rgb[0] + m) * 255) << 16) | ((int) ((rgb[1] + m) * 255) << 8) | (int) ((rgb[2] + m) * 255);
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(png);
        o.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeLe16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private static void writeLe32(ByteArrayOutputStream out, int v) {
        writeLe16(out, v & 0xffff);
        writeLe16(out, (v >>> 16) & 0xffff);
    }
}
