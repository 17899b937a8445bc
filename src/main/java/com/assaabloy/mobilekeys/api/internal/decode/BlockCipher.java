package com.assaabloy.mobilekeys.api.internal.decode;

// The state of the Feistel string decoders (two half blocks, the block index) and their key schedule steps.
// Their S-boxes were lost with the emptied string tables: the mended decoders return before any round runs.
public class BlockCipher {
    public int index;
    public int left;
    public int right;

    // Decryption runs the round keys backwards; a second call restores them.
    public static void swapKeys(int[] keys) {
        for (int i = 0, j = keys.length - 1; i < j; i++, j--) {
            int key = keys[i];
            keys[i] = keys[j];
            keys[j] = key;
        }
    }

    public static int roundFunction(int half) {
        throw new IllegalStateException("The decoder's S-boxes are not in the tree");
    }
}
