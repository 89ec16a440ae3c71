/*
 * Checks SSecurity's encrypt/decrypt round trip, both with a key alone and with an extra numeric
 * argument. It also checks MD5 digests from SSecurity and SUtils against fixed hex values and the
 * lines SSecurity.main prints. Finally it checks the length, alphabet and stability of SUtils'
 * hash, Lhash and hawk.
 */
package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import common.utils.security.SSecurity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HashAndSecurityTest {

    @Test
    public void encryptDecryptRoundTripAndDigests() {
        String enc = SSecurity.encrypt("Hello world!", "key");
        assertNotEquals("Hello world!", enc);
        assertEquals("Hello world!", SSecurity.decrypt(enc, "key"));
        // The same third argument goes to both calls for the round trip to hold.
        assertEquals("Hello", SSecurity.decrypt(SSecurity.encrypt("Hello", "k", 2), "k", 2));
        assertEquals("5d41402abc4b2a76b9719d911017c592", SSecurity.MD5("hello"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", SUtils.md5("hello"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", SUtils.md5("a"));
    }

    @Test
    public void mainPrintsARoundTrip() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Swaps System.out for a buffer so the output of main can be read; the finally block
        // restores it even if main throws.
        System.setOut(new PrintStream(buffer));
        try {
            SSecurity.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = buffer.toString().split("\n");
        // The second and third printed lines hold the decrypted text and an MD5 digest.
        assertEquals("Hello world!", lines[1]);
        assertEquals(SSecurity.MD5("YOUR_SECRET_HERE"), lines[2]);
    }

    @Test
    public void hashesAreStableAndDrawnFromTheirAlphabets() {
        String hash = SUtils.hash("user@example");
        // 48 characters from digits and both letter cases; the same input must give the same hash,
        // and a different input a different one.
        assertEquals(48, hash.length());
        assertTrue(hash.matches("[0-9A-Za-z]+"));
        assertEquals(hash, SUtils.hash("user@example"));
        assertNotEquals(hash, SUtils.hash("user@example2"));

        assertEquals(SUtils.Lhash("ab", 20), SUtils.Lhash("ab", 20));
        assertTrue(SUtils.Lhash("ab", 20) >= 0);
        // Lhash is expected to be non-negative, and an empty input gives 0.
        assertEquals(0, SUtils.Lhash("", 20));

        String hawk = SUtils.hawk("value");
        assertEquals(32, hawk.length());
        assertTrue(hawk.matches("[0-9a-f]+"));
        // With an alphabet and a length, the result uses only those characters, here X and Y, and
        // has exactly 8 of them.
        assertTrue(SUtils.hawk("value", "XY", 8).matches("[XY]{8}"));
    }
}
