// Part of the stand-in for the app's backend server: the placeholder pictures it serves (plain
// solid shapes, drawn pixel by pixel) and the QR codes that stand for the outside chart service.
package stub.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Images {

    private static final int[] COLORS = {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0x90A4AE};

    /** A square picture for a name such as "brand_3", "avatar_1" or "congrats": the shape follows the prefix. */
    static byte[] placeholder(String name) throws IOException {
        int size = name.startsWith("congrats") ? 480 : 160;
        int background = COLORS[Math.abs(name.hashCode() % COLORS.length)];
        int white = 0xFFFFFF;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        double c = size / 2.0, r = size * 0.35;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = x - c, dy = y - c;
                boolean inside;
                if (name.startsWith("avatar")) {
                    double hy = y - size * 0.38, by = y - size * 0.95;
                    inside = dx * dx + hy * hy < (size * 0.18) * (size * 0.18) || dx * dx + by * by < (size * 0.38) * (size * 0.38);
                } else if (name.startsWith("brand")) {
                    inside = dx * dx + dy * dy < r * r;
                } else if (name.startsWith("reward") || name.startsWith("congrats")) {
                    inside = Math.abs(dx) + Math.abs(dy) < r;
                } else {
                    inside = Math.abs(dx) < r && Math.abs(dy) < r * 0.7;
                }
                image.setRGB(x, y, inside ? white : background);
            }
        }
        return png(image);
    }

    /** The QR code of text, width x height pixels. */
    static byte[] qr(String text, int width, int height) throws IOException, WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
