/*
 * Holds the two XOR keys a Decoder chooses between for each packet; a key whose len is zero leaves
 * packets untouched.
 */
package ru.drarira.stblib;

public class CipherKeys {
    public static class CipherKey {
        public byte[] key;
        public int len = 0;
        public CipherKey() {
            key = new byte[1];
            len = 0;
        }
        public CipherKey(byte[] k, int l) {
            key = k;
            len = l;
        }
    }

    public CipherKey[] keys;
    public CipherKeys() {
        keys = new CipherKey[2];
        keys[0] = new CipherKey();
        keys[1] = new CipherKey();
    }

    /**
     * The arguments come odd first, but even is stored at index 0 and odd at index 1.
     */
    public CipherKeys(CipherKey odd, CipherKey even) {
        keys = new CipherKey[2];
        keys[0] = even;
        keys[1] = odd;
    }
}
