/*
 * Encrypts and decrypts strings with AES in CBC mode using a key derived by PBKDF2 from a password
 * kept in preferences, and also makes random hex tokens and SHA-256 hex hashes. The public
 * encrypt, decrypt and hash methods read PREF_KEY_AES_SECRET_KEY and PREF_KEY_SECRET_SALT through
 * the shared PreferencesHelper and pass them to private workers. Encrypted output is Base64 of
 * salt, IV and ciphertext placed end to end, and decrypt splits that layout apart again. Both
 * sides therefore rely on the salt length being the byte length of the stored salt string at the
 * time of each call.
 */
package app.theme;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    /**
     * Shared PreferencesHelper singleton. Every call reads the key and salt from it afresh, so a
     * change to those preferences applies from the next call on.
     */
    private PreferencesHelper preferences;

    public CryptoHelper(Context context) {
        preferences = PreferencesHelper.getInstance(context);
    }

    /**
     * Adding 0x100 gives a three-digit hex number from 100 to 1ff, and substring(1) drops the
     * leading 1 so each byte keeps a leading zero. For example, 0x0A becomes 10a and then 0a, and
     * -1 (0xFF) becomes 1ff and then ff.
     */
    private static String toHex(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
        {
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * Key derivation settings shared by encrypt and decrypt. If the two sides used different
     * values, decrypt would derive a different key from the same password and salt.
     */
    private static final int PBE_ITERATION_COUNT         = 100;
    private static final int PBE_KEY_LENGTH              = 256;//bits
    private static final String SECRET_KEY_FACTORY_ALGO    = "PBKDF2WithHmacSHA1";
    /**
     * Reverses encrypt. It decodes the Base64, reads the salt, then one cipher block of IV, and
     * treats the rest as ciphertext. It then derives the key from the password and that salt and
     * turns the plaintext bytes back into a String. A wrong key or malformed input throws instead
     * of returning a value.
     */
    private String decrypt(String encryptedStr, String password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        String out = "";

        ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(encryptedStr, Base64.DEFAULT));
        // Only the length of the stored salt string matters here, because the next line overwrites
        // the array with the salt read from the buffer. With a 16-byte stored salt, a 16-byte AES
        // block and a 3-byte plaintext padded to 16, the decoded buffer is 48 bytes: 0-15 salt,
        // 16-31 IV, 32-47 ciphertext. Input shorter than salt plus IV throws
        // BufferUnderflowException.
        byte[] saltBytes = (preferences.getString("PREF_KEY_SECRET_SALT")).getBytes();
        buffer.get(saltBytes, 0, saltBytes.length);

        int blockSize = cipher.getBlockSize();
        byte[] ivBytes = new byte[blockSize];
        buffer.get(ivBytes, 0, ivBytes.length);

        // The buffer wraps the whole decoded array, so capacity equals the decoded length and this
        // takes every byte after the salt and IV.
        byte[] encodedBytes = new byte[buffer.capacity() - saltBytes.length - ivBytes.length];

        buffer.get(encodedBytes);

        SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_FACTORY_ALGO);
        // Derives a 256-bit key, the 32 bytes AES-256 needs, from the password characters and the
        // salt found in the input.
        Key aesKey = factory.generateSecret(new PBEKeySpec(password.toCharArray(), saltBytes, PBE_ITERATION_COUNT, PBE_KEY_LENGTH));
        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey.getEncoded(), "AES");

        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));
        byte[] decryptedBytes = cipher.doFinal(encodedBytes);
        out = new String(decryptedBytes);

        return out;
    }

    private String encrypt(String data, String password) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SecureRandom sr = new SecureRandom();
        // The array is sized from the stored salt string and then filled with fresh random bytes.
        // Each output therefore carries its own salt, while its length matches what decrypt will
        // read.
        byte[] saltBytes = (preferences.getString("PREF_KEY_SECRET_SALT")).getBytes();
        sr.nextBytes(saltBytes);

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1");
        Key aesKey = factory.generateSecret(new PBEKeySpec(password.toCharArray(), saltBytes, PBE_ITERATION_COUNT, PBE_KEY_LENGTH));
        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey.getEncoded(), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // No IV is passed, so the provider generates a random one. The next step reads it back so
        // it can be stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

        byte[] ivBytes = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();

        // The plaintext is encoded as UTF-8. PKCS5 padding rounds the ciphertext up to a whole
        // block and always adds at least one byte, so 3 bytes become 16 and 16 bytes become 32.
        byte[] encryptedBytes = cipher.doFinal(data.getBytes("UTF-8"));
        // Packs salt, IV and ciphertext in the same order decrypt reads them.
        byte[] buffer = new byte[saltBytes.length + ivBytes.length + encryptedBytes.length];
        System.arraycopy(saltBytes, 0, buffer, 0, saltBytes.length);
        System.arraycopy(ivBytes, 0, buffer, saltBytes.length, ivBytes.length);
        System.arraycopy(encryptedBytes, 0, buffer, saltBytes.length + ivBytes.length, encryptedBytes.length);

        // Base64.DEFAULT wraps long output with line breaks.
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    /**
     * Returns 16 lowercase hex characters made from 8 random bytes. %02x prints a negative byte as
     * its unsigned value, so -1 becomes ff.
     */
    public static String generateShortToken() {
        SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[8];
        random.nextBytes(bytes);

        final int tokenSize = 8;
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < tokenSize; ++i) {
            buff.append(String.format("%02x", bytes[i]));
        }
        return buff.toString();
    }

    /**
     * Same scheme as generateShortToken but with 20 bytes, giving 40 hex characters.
     */
    public static String generateToken() {
        SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[20];
        random.nextBytes(bytes);

        final int tokenSize = 20;
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < tokenSize; ++i) {
            buff.append(String.format("%02x", bytes[i]));
        }
        return buff.toString();
    }

    /**
     * Makes 100 update calls on one SHA-256 digest, then calls digest() once and returns the
     * 32-byte result as 64 lowercase hex characters via toHex.
     */
    private String hashWithSalt(String input, byte[] salt) throws NoSuchAlgorithmException {
        int iterations = 100;

        //combine input string and salt
        byte[] inputBytes = input.getBytes(), inputBytesAndSalt = new byte[inputBytes.length + salt.length];
        System.arraycopy(inputBytes, 0, inputBytesAndSalt, 0, inputBytes.length);
        System.arraycopy(salt, 0, inputBytesAndSalt, inputBytes.length, salt.length);

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < iterations; ++i) {
            md.update(input.getBytes());
        }
        return toHex(md.digest());
    }

    /**
     * Decrypts text made by encryptString or encryptInt, using the stored AES secret key
     * preference as the password. The stored salt must have the same byte length as when the text
     * was encrypted.
     */
    public String decryptWithKey(String data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        return decrypt(data, preferences.getString("PREF_KEY_AES_SECRET_KEY"));
    }

    /**
     * Encrypts the decimal text of the number, so 120 is encrypted as "120". The caller parses it
     * back after decryptWithKey.
     */
    public String encryptInt(int data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        return encrypt(String.valueOf(data), preferences.getString("PREF_KEY_AES_SECRET_KEY"));
    }
    public String encryptString(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        return encrypt(data, preferences.getString("PREF_KEY_AES_SECRET_KEY"));
    }

    /**
     * Hashes with the bytes of the stored salt string. The same input and the same salt preference
     * always give the same hex string.
     */
    public String hashString(String data) throws NoSuchAlgorithmException {

        return hashWithSalt(data, preferences.getString("PREF_KEY_SECRET_SALT").getBytes());
    }
}
