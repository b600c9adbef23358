/*
 * Checks Crypt's symmetric encryption round trips, its HMAC output against a fixed expected
 * digest, and its argument checks. The instance API keeps state: a CBC Crypt remembers the IV of
 * its last encryption, so a decrypt that passes no IV depends on an earlier encrypt on the same
 * object.
 */
package jp.synotia.sdk.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

public class CryptTest {
    /**
     * The key is 16 ASCII bytes, so AES runs with a 128-bit key in every mode here.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void aesRoundTripsInEcbAndCbc() throws Exception {
        byte[] plain = "secret message".getBytes();
        Crypt ecb = Crypt.create("AES/ECB/PKCS5Padding");
        byte[] sealed = ecb.encrypt(plain, KEY);
        // This only shows that the ciphertext differs from the plaintext; the round trip on the
        // next line is what proves correctness.
        assertFalse(Arrays.equals(plain, sealed));
        assertArrayEquals(plain, ecb.decrypt(sealed, KEY));

        // The default hides equal blocks, and each message without an IV gets a fresh one.
        Crypt byDefault = Crypt.create();
        byte[] twoBlocks = byDefault.encrypt("0123456789abcdef0123456789abcdef".getBytes(), KEY);
        // Two equal 16-byte plaintext blocks encrypt to different ciphertext blocks, which rules
        // out ECB as the default mode.
        assertFalse(Arrays.equals(Arrays.copyOfRange(twoBlocks, 0, 16), Arrays.copyOfRange(twoBlocks, 16, 32)));
        byte[] again = byDefault.encrypt("0123456789abcdef0123456789abcdef".getBytes(), KEY);
        assertFalse(Arrays.equals(twoBlocks, again));
        assertArrayEquals("0123456789abcdef0123456789abcdef".getBytes(), byDefault.decrypt(again, KEY));

        // CBC keeps the IV of the last encryption for a decryption that passes none.
        Crypt cbc = Crypt.create("AES/CBC/PKCS5Padding");
        byte[] iv = Crypt.createRandomBytes(16);
        byte[] cbcSealed = cbc.encrypt(plain, iv, KEY);
        assertArrayEquals(iv, cbc.getIv());
        assertArrayEquals(plain, cbc.decrypt(cbcSealed, KEY));
    }

    @Test
    public void hmacSha256MatchesTheRfc4231Vector() throws Exception {
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 0x0b);
        // The key is 20 bytes of 0x0b. The MAC is hex-encoded below and compared with a fixed
        // expected string.
        byte[] mac = Crypt.hmacSha256("Hi There".getBytes(), key);
        StringBuilder hex = new StringBuilder();
        for (byte b : mac) {
            // %02x keeps leading zeros, so each byte gives exactly two characters and the 32-byte
            // MAC gives a 64-character string.
            hex.append(String.format("%02x", b));
        }
        assertEquals("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7", hex.toString());
        // An empty algorithm name falls back to HmacSHA256.
        assertArrayEquals(mac, Crypt.createMac("", "Hi There".getBytes(), key));
    }

    @Test
    public void argumentChecks() throws Exception {
        // A negative length is rejected, and null data fails with NullPointerException rather than
        // producing an empty result.
        assertThrows(IllegalArgumentException.class, () -> Crypt.createRandomBytes(-1));
        assertThrows(NullPointerException.class, () -> Crypt.hmacSha256(null, KEY));
        assertThrows(NullPointerException.class, () -> Crypt.create().encrypt(null, KEY));
    }
}
