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

    // The XOR decoders' input: the key's four 16-bit words, then the encoded characters.
    public static char[] prepare(long key, char[] chars, int offset) {
        int length = chars == null ? 0 : chars.length;
        char[] result = new char[4 + length];
        for (int i = 0; i < 4; i++) {
            result[i] = (char) (key >>> (16 * i));
        }
        if (chars != null) {
            System.arraycopy(chars, 0, result, 4, length);
        }
        return result;
    }

    public static char[] decode(long key, char[] chars, int offset) {
        return prepare(key, chars, offset);
    }
}
