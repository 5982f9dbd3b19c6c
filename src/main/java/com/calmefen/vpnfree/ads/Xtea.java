/*
 * Encrypts and decrypts byte arrays in place with XTEA, using a key that must be set first through
 * setKey. Only whole 8-byte blocks are processed, and a shorter tail is left as it is. Words are
 * read and written big-endian. trimZeros strips trailing zero bytes.
 */
package com.calmefen.vpnfree.ads;

import java.util.Arrays;

/** XTEA: 64-bit blocks, a 128-bit key of four big-endian words, 32 cycles. */
public class Xtea {

    private static final int DELTA = 0x9E3779B9;
    private static final int CYCLES = 32;
    private final int[] key = new int[4];

    public void setKey(byte[] keyBytes) {
        for (int i = 0; i < 4; i++) {
            key[i] = readInt(keyBytes, i * 4);
        }
    }

    /** Decrypts every whole 8-byte block of data[offset, offset + length) in place. */
    public void decryptBlocks(byte[] data, int offset, int length) {
        // Only whole blocks are processed: with length 20, the blocks at offset and offset + 8
        // change and the last 4 bytes stay untouched.
        for (int p = offset; p + 8 <= offset + length; p += 8) {
            int v0 = readInt(data, p), v1 = readInt(data, p + 4);
            // This is the value encryption ends with after 32 additions of DELTA, with int
            // overflow wrapping the same way. The rounds therefore run backwards, and v1 is undone
            // before v0.
            int sum = DELTA * CYCLES;
            for (int i = 0; i < CYCLES; i++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            }
            writeInt(data, p, v0);
            writeInt(data, p + 4, v1);
        }
    }

    /** Encrypts every whole 8-byte block of data[offset, offset + length) in place. */
    public void encryptBlocks(byte[] data, int offset, int length) {
        for (int p = offset; p + 8 <= offset + length; p += 8) {
            int v0 = readInt(data, p), v1 = readInt(data, p + 4);
            int sum = 0;
            for (int i = 0; i < CYCLES; i++) {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            }
            writeInt(data, p, v0);
            writeInt(data, p + 4, v1);
        }
    }

    /** The data without the zero bytes that pad its end. */
    public byte[] trimZeros(byte[] data) {
        int end = data.length;
        // Every trailing zero is removed, including any that belong to the data itself; an
        // all-zero array becomes an empty one.
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    private static int readInt(byte[] b, int p) {
        return (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >>> 24);
        b[p + 1] = (byte) (v >>> 16);
        b[p + 2] = (byte) (v >>> 8);
        b[p + 3] = (byte) v;
    }
}
