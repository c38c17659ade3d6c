/*
 * Each setter override forwards unchanged to EncryptionVerifier. clone narrows its return type to
 * Rc4Parameters.
 */
package crypto.cipher;

import encryption.EncryptionVerifier;

public class Rc4Parameters extends EncryptionVerifier {
    @Override
    protected void setSalt(byte[] data) {
        super.setSalt(data);
    }

    @Override
    protected void setVerifier(byte[] data) {
        super.setVerifier(data);
    }

    @Override
    protected void setVerifierHash(byte[] data) {
        super.setVerifierHash(data);
    }

    @Override
    public Rc4Parameters clone() throws CloneNotSupportedException {
        return (Rc4Parameters)super.clone();
    }
}
