/*
 * Encrypts and decrypts byte arrays and strings with AES in CFB mode without padding. The key
 * comes from any string, and a single IV is shared by every call. buildKey turns the key string
 * into a 16-byte key, or a 24- or 32-byte one when multi-byte characters land exactly there.
 * encrypt and decrypt run the cipher, and the string helpers wrap them with UTF-8 text and
 * uppercase hex. Failures are printed and reported as a null return rather than thrown.
 */
package GeneralFunction;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    /**
     * Shared by encrypt and decrypt; CFB output only round-trips when both sides use this same IV.
     */
    private static final byte[] iv = "0123456789012345".getBytes();
    private static final IvParameterSpec ivSpec = new IvParameterSpec(iv);

    /**
     * Pads with '0' characters or cuts the string to 16 characters before encoding, so "abc"
     * becomes "abc0000000000000" and 16 bytes. A null key is treated like an empty one and padded
     * the same way.
     */
    private static SecretKeySpec buildKey(String keyStr) {
        byte[] key = null;

        if (keyStr == null) {
            keyStr = "";
        }

        int keyLength = 16;
        StringBuilder sb = new StringBuilder(keyLength);
        sb.append(keyStr);

        while (sb.length() < keyLength) {
            sb.append("0");
        }
        if (sb.length() > keyLength) {
            sb.setLength(keyLength);
        }

        try {
            key = sb.toString().getBytes("UTF-8");
            // Non-ASCII characters take several bytes: cut to 16 bytes, keeping 24- and 32-byte keys.
            if (key.length != 24 && key.length != 32) {
                key = Arrays.copyOf(key, keyLength);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new SecretKeySpec(key, "AES");
    }

    public static byte[] encrypt(byte[] rawData, String keyStr) {
        try {
            SecretKeySpec keySpec = buildKey(keyStr);
            // CFB with NoPadding returns ciphertext exactly as long as the input, so callers need
            // no block-size alignment.
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any failure ends in null. A null rawData makes getBytes throw, which leaves data null, so
     * encrypt fails and returns null.
     */
    public static String encryptToHex(String rawData, String keyStr) {
        byte[] data = null;

        try {
            data = rawData.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] encrypted = encrypt(data, keyStr);
        return encrypted == null ? null : toHex(encrypted);
    }

    public static byte[] decrypt(byte[] rawData, String keyStr) {
        try {
            SecretKeySpec keySpec = buildKey(keyStr);
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses encryptToHex: hex to bytes, decrypt, then UTF-8 decode. Non-hex characters make
     * fromHex throw, which leaves data null, so decrypt fails and the result is null.
     */
    public static String decryptFromHex(String hexData, String keyStr) {
        byte[] data = null, plain;

        try {
            data = fromHex(hexData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        plain = decrypt(data, keyStr);

        String rawData = null;
        if (plain != null) {
            try {
                rawData = new String(plain, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return rawData;
    }

    /**
     * Writes two uppercase digits per byte, left-padding single digits, so {0x0A, 0xFF} gives
     * "0AFF". The 0xFF mask drops sign extension, so negative bytes map to 80–FF.
     */
    public static String toHex(byte[] raw) {
        StringBuilder hexDigits = new StringBuilder(2 * raw.length);

        for (int i = 0; i < raw.length; i++) {
            String add = Integer.toHexString(0xFF & raw[i]);

            if (add.length() == 1) {
                hexDigits.append("0");
            }
            hexDigits.append(add);
        }
        return hexDigits.toString().toUpperCase();
    }

    /**
     * Input is case-insensitive. Null or fewer than two characters gives an empty array. An odd
     * trailing character is dropped, so "0a1" gives {0x0A}.
     */
    private static byte[] fromHex(String hex) {
        byte[] decoded = null;

        if (hex == null || hex.length() < 2) {
            decoded = new byte[0];
        } else {
            String lowerhex = hex.toLowerCase();
            int hexlen = lowerhex.length() / 2;
            decoded = new byte[hexlen];

            for (int idx = 0; idx < hexlen; idx++) {
                decoded[idx] = (byte) (Integer.parseInt(lowerhex.substring(idx * 2, idx * 2 + 2), 16) & 0xFF);
            }
        }
        return decoded;
    }
}
