package com.jalrorel.game.artofwar2.s0;

/**
 * URL encoding of a query: letters, digits, "-_.~" and the separators '&' and '=' stay; every other
 * byte of the UTF-8 text becomes %XX.
 */
final class Encoder {

    static String encode(String text) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default charset.
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // & 0xFF turns the signed byte into 0 to 255 for the hex lookup; é, UTF-8 bytes C3 A9,
            // becomes %C3%A9.
            char c = (char) (bytes[i] & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~&=".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }
}
