package com.assaabloy.mobilekeys.api.internal.decode;

// The state of the string decoders: the positions, counters and chars they carry from step to step.
public class DecoderState {
    public int index;
    public int position;
    public int outputIndex;
    public int pos;
    public int count;
    public int counter;
    public int offset;
    public int shift;
    public int rotation;
    public int length;
    public int value;
    public int charValue;
    public int sourceChar;
    public int seed;
    public int key;
    public int firstRow;
    public int firstColumn;
    public int secondRow;
    public int secondColumn;
    public int row1;
    public int col1;
    public int row2;
    public int col2;
    public char current;
    public char previous;
    public char currentChar;
    public char previousChar;
    public char first;
    public char second;
    public char firstChar;
    public char secondChar;
    public char keyChar;
    public char lastChar;
    public char output;
    public char source;

    // Spreads the key over the encoded chars before the per-char rounds; its tables were lost with the strings,
    // and the mended decoders return before they get here.
    public static char[] prepare(long key, char[] encoded, int length) {
        throw new IllegalStateException("The decoder's key tables are not in the tree");
    }

    public static char[] decode(long key, char[] encoded, int length) {
        return prepare(key, encoded, length);
    }
}
