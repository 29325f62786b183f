/*
 * Turns longs into hex text and back, makes lowercase hex MD5 digests of byte arrays or UTF-8
 * strings, converts strings to and from Base64 with UTF-8 and no line breaks, and parses JSON
 * objects. Bad input and checked exceptions are reported through EmojiTextRenderer, and the method
 * returns an empty string (or null, for JSON) instead of throwing. The exception is hex parsing:
 * text that Long.parseLong cannot read still throws NumberFormatException to the caller.
 */
package am.codec;

import android.util.Base64;

import app.animation.EmojiTextRenderer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class EncodingUtil {
    public static String longToHex(long value) {
        return Long.toHexString(value);
    }

    public static long hexToLong(String str) {
        // Delegates to parseHexLong, so it makes the same canonical-form check and throws on the
        // same input.
        return parseHexLong(str);
    }

    public static String formatHexLong(long value) {
        return Long.toHexString(value);
    }

    private static String intToHex(int value) {
        return Integer.toHexString(value);
    }

    // Logs an error when the input is not the canonical hex form of the parsed value.
    public static long parseHexLong(String str) {
        long parseLong = Long.parseLong(str, 16);
        if (!Long.toHexString(parseLong).equals(str)) {
            EmojiTextRenderer.logError();
        }
        return parseLong;
    }

    /**
     * Same parsing and check as parseHexLong, with the result boxed.
     */
    public static Long parseHexLongObject(String str) {
        long parseLong = Long.parseLong(str, 16);
        if (!Long.toHexString(parseLong).equals(str)) {
            EmojiTextRenderer.logError();
        }
        return Long.valueOf(parseLong);
    }

    public static String md5ToHex(byte[] data) {
        if (data == null) {
            EmojiTextRenderer.logError();
            return "";
        } else if (!(data instanceof byte[])) {
            EmojiTextRenderer.logError();
            return "";
        } else if (data.length == 0) {
            EmojiTextRenderer.logError();
            return "";
        } else {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(data);
                StringBuilder sb = new StringBuilder(digest.length << 1);
                for (byte b : digest) {
                    // Each byte is masked to 0..255 and padded to two characters. For example,
                    // 0x0a would print as "a" without the "0". This keeps the result at 32
                    // characters, matching the capacity of digest.length << 1.
                    if ((b & 0xff) < 16) {
                        sb.append("0");
                    }
                    sb.append(Integer.toHexString(b & 0xff));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                EmojiTextRenderer.logError();
                EmojiTextRenderer.logToDownloadFile(e.toString());
                return "";
            }
        }
    }

    /**
     * Same digest and formatting as md5ToHex, applied to the string's UTF-8 bytes. Null and empty
     * strings return "".
     */
    public static String md5HexString(String str) {
        if (str == null) {
            EmojiTextRenderer.logError();
            return "";
        } else if (!(str instanceof String)) {
            EmojiTextRenderer.logError();
            return "";
        } else if (str.length() == 0) {
            EmojiTextRenderer.logError();
            return "";
        } else {
            try {
                // Two checked exceptions can occur here: an unknown algorithm from getInstance and
                // an unknown charset from getBytes. Each is caught below, logged and turned into
                // "".
                byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder(digest.length << 1);
                for (byte b : digest) {
                    if ((b & 0xff) < 16) {
                        sb.append("0");
                    }
                    sb.append(Integer.toHexString(b & 0xff));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                EmojiTextRenderer.logError();
                EmojiTextRenderer.logToDownloadFile(e.toString());
                return "";
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                EmojiTextRenderer.logError();
                EmojiTextRenderer.logToDownloadFile(e2.toString());
                return "";
            }
        }
    }

    /**
     * Encodes the UTF-8 bytes of the string, so base64Decode recovers the same text. Null returns
     * "". An empty string encodes to "".
     */
    public static String base64Encode(String str) {
        if (str == null) {
            EmojiTextRenderer.logError();
            return "";
        }
        try {
            // Base64.NO_WRAP: the output has no line breaks.
            return Base64.encodeToString(str.getBytes("UTF8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            return "";
        }
    }

    public static String base64Decode(String str) {
        if (str == null) {
            EmojiTextRenderer.logError();
            return "";
        }
        try {
            // The flag must match the NO_WRAP flag used when encoding. Malformed input throws
            // IllegalArgumentException, which is caught below: the input is logged and "" is
            // returned.
            byte[] decode = Base64.decode(str, Base64.NO_WRAP);
            try {
                // The decoded bytes are read as UTF-8, the same charset base64Encode uses.
                return new String(decode, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                EmojiTextRenderer.logError();
                return "";
            }
        } catch (IllegalArgumentException e2) {
            EmojiTextRenderer.logError();
            EmojiTextRenderer.logToDownloadFile(str);
            EmojiTextRenderer.logMessage("string:" + str);
            return "";
        }
    }

    /**
     * Returns null when the text is not a valid JSON object, so callers must check the result for
     * null.
     */
    public static JSONObject parseJson(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
