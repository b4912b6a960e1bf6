package com.belvalix.SenseIDStudy;

import info.debatty.java.lsh.SuperBit;

/**
 * Super-bit locality-sensitive hash: vectors with a high cosine similarity get signatures that
 * differ in few bits. Signatures are passed around as hex strings, four bits per character.
 */
public class SuperBitLSH {

    private final SuperBit superBit;

    /**
     * d is the vector dimension; the signature has n * l bits (n <= d, n * l a multiple of 4).
     * The same seed gives the same hyperplanes, so hashes stay comparable across runs.
     */
    public SuperBitLSH(int d, int n, int l, long seed) {
        superBit = new SuperBit(d, n, l, seed);
    }

    public String hash_hex(double[] vector) {
        boolean[] signature = superBit.signature(vector);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i + 3 < signature.length; i += 4) {
            int nibble = (signature[i] ? 8 : 0) | (signature[i + 1] ? 4 : 0) | (signature[i + 2] ? 2 : 0) | (signature[i + 3] ? 1 : 0);
            hex.append(Character.forDigit(nibble, 16));
        }
        return hex.toString();
    }

    /**
     * Estimated cosine similarity of the vectors behind two hashes of equal length: 1 for equal
     * hashes, -1 when every bit differs.
     */
    public double similarity_hex(String hash1, String hash2) {
        return superBit.similarity(toBits(hash1), toBits(hash2));
    }

    private static boolean[] toBits(String hex) {
        boolean[] bits = new boolean[hex.length() * 4];
        for (int i = 0; i < hex.length(); i++) {
            int nibble = Character.digit(hex.charAt(i), 16);
            for (int b = 0; b < 4; b++) {
                bits[i * 4 + b] = (nibble & (8 >> b)) != 0;
            }
        }
        return bits;
    }
}
