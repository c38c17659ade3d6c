/*
 * A ByteArrayOutputStream that encrypts every byte before storing it, using a Cipher obtained from
 * the CryptoAPIEncryptor. getBuffer returns the internal array itself, and setCount changes how
 * many of its bytes count as written. Any failure during a write is rethrown as
 * EncryptedDocumentException.
 */
package crypto.cipher;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.poifs.crypt.cryptoapi.CryptoAPIEncryptor;

class CipherOutputStream extends ByteArrayOutputStream {
    public CipherOutputStream(CryptoAPIEncryptor cipherProvider) throws GeneralSecurityException {
        this.cipherProvider = cipherProvider;
        this.cipher = cipherProvider.initCipherForBlock(null, 0);
    }

    public byte[] getBuffer() {
        return buf;
    }

    public void resetCipher(int mode) throws GeneralSecurityException {
        cipherProvider.initCipherForBlock(cipher, mode);
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void write(int i) {
        try {
            // A single byte is encrypted in place in the one-element buffer before it is appended.
            buffer[0] = (byte) i;
            cipher.update(
                    buffer, 0, 1,
                    buffer, 0);
            super.write(buffer, 0, 1);

        } catch (Exception e) {
            throw new EncryptedDocumentException(e);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count) {
        try {
            // Encryption happens in place, so the caller's array holds ciphertext after this call.
            cipher.update(
                    buffer, offset, count,
                    buffer, offset);
            super.write(buffer, offset, count);

        } catch (Exception e) {
            throw new EncryptedDocumentException(e);
        }
    }

    private final CryptoAPIEncryptor cipherProvider;
    private final Cipher cipher;
    private final byte[] buffer = { (byte)0 };
}
