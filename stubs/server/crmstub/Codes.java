// Stand-in for the CRM server: the verification codes it sends (SMS/e-mail codes per account) and
// the image codes it draws (per device); it keeps each code in the store so it can check it.
package crmstub;

import com.google.gson.JsonElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

/**
 * Codes: {@code codes} (account to the last code sent) and {@code imageCodes} (device to the last
 * image code drawn). The server has no SMS gateway: a code "sent" is the one kept here.
 */
public final class Codes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;

    public Codes(Store store) {
        this.store = store;
    }

    /** Makes a new 6-digit code for the account (a mobile number or e-mail) and keeps it. */
    public String send(String account) {
        String code = digits(6);
        store.module("codes").addProperty(account, code);
        return code;
    }

    /** The last code sent to the account, or null. */
    public String sent(String account) {
        JsonElement code = store.module("codes").get(account);
        return code == null ? null : code.getAsString();
    }

    /** Checks the code sent to the account; a used code stays valid until a new one is sent. */
    public void check(String account, String code) throws Refusal {
        String sent = sent(account);
        if (sent == null || !sent.equals(code)) {
            throw new Refusal(Refusal.BAD_REQUEST, "验证码错误");
        }
    }

    /** Draws a new 4-digit image code for the device, as PNG, and keeps it. */
    public byte[] image(String device) {
        String code = digits(4);
        store.module("imageCodes").addProperty(device, code);
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 120, 48);
        graphics.setColor(new Color(0x1a, 0x3c, 0x8c));
        for (int i = 0; i < code.length(); i++) {
            digit(graphics, code.charAt(i) - '0', 8 + i * 28, 6);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The last image code drawn for the device, or null. */
    public String imageCode(String device) {
        JsonElement code = store.module("imageCodes").get(device);
        return code == null ? null : code.getAsString();
    }

    private static String digits(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    /** Segments a..g of each digit, as bits 0..6. */
    private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    /** Draws one digit as a seven-segment figure, 18x36 pixels at x, y. */
    private static void digit(Graphics2D graphics, int digit, int x, int y) {
        int bits = SEGMENTS[digit];
        int w = 18;
        int h = 18;
        int t = 4;
        int[][] bars = {
            {x, y, w, t}, {x + w - t, y, t, h}, {x + w - t, y + h, t, h}, {x, y + 2 * h - t, w, t},
            {x, y + h, t, h}, {x, y, t, h}, {x, y + h - t / 2, w, t}};
        for (int i = 0; i < 7; i++) {
            if ((bits & (1 << i)) != 0) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
        }
    }
}
