/*
 * A ByteArrayInputStream over a fixed array that decrypts every byte it returns, using a Cipher
 * obtained from the CryptoAPIDecryptor. Both read methods pass the bytes they have read through
 * cipher.update in place before returning them. seek moves both the position and the mark.
 * resetCipher passes its argument to initCipherForBlock and keeps the returned cipher.
 */
package crypto.cipher;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.poifs.crypt.cryptoapi.CryptoAPIDecryptor;

class CipherInputStream extends ByteArrayInputStream {
    public CipherInputStream(CryptoAPIDecryptor cipherSource, byte[] buf) throws GeneralSecurityException {
        super(buf);
        this.cipherSource = cipherSource;
        this.cipher = cipherSource.initCipherForBlock(null, 0);
    }

    public void seek(int offset) {
        // An offset equal to count is allowed and leaves the stream at its end. Only offsets past
        // the end throw.
        if (offset > count)
            throw new ArrayIndexOutOfBoundsException(offset);
        pos = offset;
        // The mark is moved too, so a later reset() returns to the seek point rather than to the
        // start.
        mark = pos;
    }

    public void resetCipher(int mode) throws GeneralSecurityException {
        cipher = cipherSource.initCipherForBlock(cipher, mode);
    }

    @Override
    public synchronized int read() {
        int read = super.read();
        if (read == -1)
            return -1;

        // One byte is decrypted in the one-element buffer, in place.
        buffer[0] = (byte)read;
        try {
            cipher.update(
                    buffer, 0, 1,
                    buffer);
        } catch (ShortBufferException e) {
            throw new EncryptedDocumentException(e);
        }

        // Masking turns the signed byte into a value from 0 to 255. For example, byte -16 is
        // returned as 240, so it cannot be confused with -1 for end of stream.
        return buffer[0] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) {
        int read = super.read(buffer, offset, length);
        if (read == -1)
            return -1;

        try {
            // Only the bytes actually read are decrypted, and this happens in the caller's own
            // array.
            cipher.update(
                    buffer, offset, read,
                    buffer, offset);
        } catch (ShortBufferException e) {
            throw new EncryptedDocumentException(e);
        }

        return read;
    }

    private final CryptoAPIDecryptor cipherSource;
    private Cipher cipher;
    private byte[] buffer = {0};
}
