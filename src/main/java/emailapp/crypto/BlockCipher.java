/*
 * Encrypts or decrypts one 64-bit value with DES. setKey must come first. Each call then turns the
 * long into eight big-endian bytes, runs a new DES/ECB/NoPadding Cipher over them and turns the
 * eight result bytes back into a long.
 */
package emailapp.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on one 64-bit block (the JVM's DES/ECB/NoPadding); EmailUtils runs it three times for the
 * stored passwords.
 */
public final class BlockCipher {
    private SecretKeySpec key;

    /** Uses the 8 key bytes from offset. */
    public void setKey(byte[] bytes, int offset) {
        key = new SecretKeySpec(bytes, offset, 8, "DES");
    }

    public long encrypt(long block) {
        return run(Cipher.ENCRYPT_MODE, block);
    }

    public long decrypt(long block) {
        return run(Cipher.DECRYPT_MODE, block);
    }

    private long run(int mode, long block) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(mode, key);
            byte[] b = new byte[8];
            writeLong(block, b, 0);
            return readLong(c.doFinal(b), 0);
        } catch (Exception e) {
            // Any failure of the cipher is rethrown unchecked and carries only its text.
            throw new RuntimeException(e.toString());
        }
    }

    /** Big-endian. */
    public static long readLong(byte[] b, int offset) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[offset + i] & 0xFF);
        }
        return v;
    }

    public static void writeLong(long v, byte[] b, int offset) {
        for (int i = 7; i >= 0; i--) {
            // Each round puts the low byte in the last free slot, so 0x0102030405060708L becomes
            // the bytes 01 through 08.
            b[offset + i] = (byte) v;
            v >>>= 8;
        }
    }
}
