package crypto.cipher;

import encryption.EncryptionHeader;

/**
 * Accepts only key sizes supported by the cipher algorithm and picks the
 * provider name matching the key size.
 */
public class Rc4KeyGenerator extends EncryptionHeader {
    @Override
    public void setKeySize(int keysize) {
        boolean isSupported = false;
        for (int i : getCipherAlgorithm().allowedKeySizes) {
            if (i == keysize) {
                isSupported = true;
                break;
            }
        }

        // The key size must exactly match one of the algorithm's allowedKeySizes. Any other size
        // throws EncryptionFailureException.
        if (!isSupported)
            throw new errors.EncryptionFailureException("invalid keysize " + keysize + " for cipher algorithm " + getCipherAlgorithm());

        super.setKeySize(keysize);
        // The provider name depends on key size. Above 40 bits one fixed name is used; at 40 or
        // below, the rc4 provider name is used.
        setProviderName(keysize > 40 ? "Microsoft Enhanced Cryptographic Provider v1.0" : algorithms.CipherProvider.rc4.providerName);
    }

    @Override
    public Rc4KeyGenerator clone() throws CloneNotSupportedException {
        return (Rc4KeyGenerator)super.clone();
    }
}
