/*
 * Handles the app's passwords and text encryption. It checks that open and view passwords are
 * within their allowed lengths. It stores a password as a salted PBKDF2 string and later verifies
 * a password against that string. It also turns a password into an AES key and IV for encrypting
 * and decrypting text. getKeyIV returns a key and IV of exactly the 16-byte sizes that encrypt and
 * decrypt require, and encryptPbkdf2 produces the 128-character string that checkPbkdf2 expects.
 * All members are static, and no state is kept between calls.
 */
package cn.branenor.passwordguardian;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PasswordUtil {
    /**
     * Byte length of both the random salt and the stored PBKDF2 hash, so an encryptPbkdf2 result
     * packs 48 + 48 = 96 bytes.
     */
    private static final int SALT_SIZE = 48;

    /**
     * A 16-byte key selects AES-128; encrypt and decrypt reject any other key length.
     */
    private static final int AES_KEY_SIZE = 16;
    private static final int AES_IV_SIZE = 16;

    /**
     * PBKDF2 iteration count shared by key derivation and password hashing; changing it stops
     * existing stored hashes and derived keys from matching.
     */
    private static final int ITERATIONS = 8192;

    private PasswordUtil() {
    }

    /**
     * Returns the 64-byte SHA-512 digest of the input, or null for null input; getKeyIV uses it as
     * a salt computed from the password itself.
     */
    private static byte[] sha512(byte[] password) throws NoSuchAlgorithmException {
        byte[] result;
        if (password == null) result = null;
        else {
            MessageDigest sha512Digest = MessageDigest.getInstance("SHA-512");

            sha512Digest.update(password);

            result = sha512Digest.digest();
        }

        return result;
    }

    private static byte[] randBytes(int size) {
        byte[] result = new byte[size];

        // A new SecureRandom is created on each call; encryptPbkdf2 draws its 48-byte salt here.
        SecureRandom secureRandom = new SecureRandom();

        secureRandom.nextBytes(result);

        return result;
    }

    /**
     * Returns an empty string when the password is acceptable and a localized error message
     * otherwise, so callers test for the empty result. Lengths 8 through 500 characters pass; for
     * example, a 7-character password gets the lt_8 message.
     */
    public static String isOpenPassword(String password, Context context) {
        String result;

        if (StringUtil.isNullOrEmpty(password)) {
            result = context.getString(R.string.msg_open_password_cannot_empty);
        } else if (password.length() < 8) {
            result = context.getString(R.string.msg_open_password_lt_8);
        } else if (password.length() > 500) {
            result = context.getString(R.string.msg_open_password_gt_500);
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Same contract as isOpenPassword, except that the view password may be as short as 6
     * characters, so 6 through 500 pass.
     */
    public static String isViewPassword(String password, Context context) {
        String result;

        if (StringUtil.isNullOrEmpty(password)) {
            result = context.getString(R.string.msg_view_password_cannot_empty);
        } else if (password.length() < 6) {
            result = context.getString(R.string.msg_view_password_lt_6);
        } else if (password.length() > 500) {
            result = context.getString(R.string.msg_view_password_gt_500);
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Derives 32 bytes with PBKDF2-HMAC-SHA1 and splits them: bytes 0 to 15 become the IV and
     * bytes 16 to 31 the key, returned in the order {key, iv}. The salt is the SHA-512 of the
     * password, so the same password always yields the same key and IV. Throws
     * IllegalArgumentException for a null or empty password.
     */
    public static byte[][] getKeyIV(String password, Context context) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
        if (StringUtil.isNullOrEmpty(password))
            throw new IllegalArgumentException(context.getString(R.string.msg_no_password));

        byte[] salt = sha512(password.getBytes("utf-8"));

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        // 256 is the requested output length in bits, which is exactly AES_IV_SIZE plus
        // AES_KEY_SIZE bytes.
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PasswordUtil.ITERATIONS, 256);

        Key k = keyFactory.generateSecret(spec);

        byte[] key = new byte[PasswordUtil.AES_KEY_SIZE];
        byte[] iv = new byte[PasswordUtil.AES_IV_SIZE];

        System.arraycopy(k.getEncoded(), 0, iv, 0, PasswordUtil.AES_IV_SIZE);
        System.arraycopy(k.getEncoded(), PasswordUtil.AES_IV_SIZE, key, 0, PasswordUtil.AES_KEY_SIZE);

        return new byte[][]{key, iv};
    }

    /**
     * @param password 密码
     * @return 加密后的密码，哈希值和盐值
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     */
    public static String encryptPbkdf2(String password) throws InvalidKeySpecException, NoSuchAlgorithmException {
        String cipher = password;

        // Null or empty input is returned unchanged. Otherwise a fresh salt is drawn and PBKDF2
        // produces 384 bits (48 bytes). The hash and then the salt are packed into 96 bytes, and
        // Base64 without line breaks turns those into 128 characters, the length checkPbkdf2
        // requires.
        if (!(password == null || password.length() == 0)) {
            byte[] salt = PasswordUtil.randBytes(PasswordUtil.SALT_SIZE);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PasswordUtil.ITERATIONS, PasswordUtil.SALT_SIZE * 8);

            Key key = factory.generateSecret(spec);

            byte[] keySalt = new byte[PasswordUtil.SALT_SIZE * 2];

            System.arraycopy(key.getEncoded(), 0, keySalt, 0, PasswordUtil.SALT_SIZE);
            System.arraycopy(salt, 0, keySalt, PasswordUtil.SALT_SIZE, PasswordUtil.SALT_SIZE);

            cipher = Base64.encodeToString(keySalt, Base64.NO_WRAP);
        }

        return cipher;
    }

    /**
     * @param password 密码
     * @return 校验是否通过
     */
    public static boolean checkPbkdf2(String password, String cipher) throws NoSuchAlgorithmException, InvalidKeySpecException {
        boolean result = false;

        // Length is checked before decoding. 2 * 48 * 4 / 3 evaluates left to right to 128, the
        // Base64 length of 96 bytes, so a null, empty or differently sized cipher returns false.
        if (!(password == null || password.length() == 0 || cipher == null || cipher.length() != 2 * PasswordUtil.SALT_SIZE * 4 / 3)) {

            byte[] keySalt = Base64.decode(cipher, Base64.NO_WRAP);

            if (keySalt != null && keySalt.length == 2 * PasswordUtil.SALT_SIZE) {

                byte[] salt = new byte[PasswordUtil.SALT_SIZE];

                // The salt is the second half of the stored bytes, as laid out by encryptPbkdf2;
                // hashing the candidate password with it must reproduce the first half.
                System.arraycopy(keySalt, PasswordUtil.SALT_SIZE, salt, 0, PasswordUtil.SALT_SIZE);

                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

                KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PasswordUtil.ITERATIONS, PasswordUtil.SALT_SIZE * 8);

                Key k = factory.generateSecret(spec);

                byte[] key = new byte[PasswordUtil.SALT_SIZE];

                System.arraycopy(k.getEncoded(), 0, key, 0, PasswordUtil.SALT_SIZE);

                result = true;

                // Compares the recomputed hash with the first 48 stored bytes and stops at the
                // first difference; result stays true only if all bytes match.
                for (int i = 0; i < PasswordUtil.SALT_SIZE; ++i) {
                    if (key[i] != keySalt[i]) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Encrypts UTF-8 text with AES in CBC mode with PKCS7 padding and returns it Base64-encoded
     * without line breaks. Null or empty input is returned as is, before key and iv are checked.
     * For a given key and iv, the same text always gives the same output.
     */
    public static String encrypt(String toBeEncrypted, byte[] key, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        String result = toBeEncrypted;

        if (StringUtil.isNullOrEmpty(toBeEncrypted)) return result;

        if (iv == null || iv.length != PasswordUtil.AES_IV_SIZE)
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "The length of iv must be %d.", PasswordUtil.AES_IV_SIZE));

        if (key == null || key.length != PasswordUtil.AES_KEY_SIZE)
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "The length of key must be %d.", PasswordUtil.AES_KEY_SIZE));

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        result = Base64.encodeToString(cipher.doFinal(toBeEncrypted.getBytes("utf-8")), Base64.NO_WRAP);

        return result;
    }

    /**
     * Reverses encrypt: Base64-decodes the input, decrypts it with the same key and iv, and reads
     * the bytes as UTF-8. Null or empty input is returned unchanged. A wrong key or iv usually
     * ends in BadPaddingException from doFinal.
     */
    public static String decrypt(String toBeDecrypted, byte[] key, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        String result = toBeDecrypted;

        if (StringUtil.isNullOrEmpty(toBeDecrypted)) return result;

        if (iv == null || iv.length != PasswordUtil.AES_IV_SIZE)
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "The length of iv must be %d.", PasswordUtil.AES_IV_SIZE));

        if (key == null || key.length != PasswordUtil.AES_KEY_SIZE)
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "The length of key must be %d.", PasswordUtil.AES_KEY_SIZE));

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        byte[] bytes = Base64.decode(toBeDecrypted, Base64.NO_WRAP);

        result = new String(cipher.doFinal(bytes), "utf-8");

        return result;
    }
}
