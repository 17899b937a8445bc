package app.crypto;

import framework.Response;

/**
 * What the vault applet shares with its client applet: block reads, writes, copies and the cipher steps.
 */
public interface BufferAccess extends Response {

    short readHeaderLength(short blockIndex, short index);

    short advanceOffset(byte[] b, short bIndex, short ret);

    short readValueLength(short blockIndex, short index);

    void mark(short blockIndex, short index);

    void initialize(short blockOffset, short dataLength, short flagsWord, short keyOffset, short gap, short size);

    void load(byte[] entries, short bliOffset);

    short combine(short blockIndex, short ret);

    short writeByte(short blockIndex, short index, byte b);

    short readRaw(short blockIndex, short index, byte[] ret, short retOffset, short len64);

    short writeShort(short blockIndex, short index, short b);

    short copyWithinBlock(short blockIndex, short sourceOffset, short destOffset, short length);

    short copyToBlock(byte[] source, short sourceOffset, short blockIndex, short destOffset, short length);

    void releaseBuffer(short index);

    void seal(short blockIndex, short index, short length);

    void commit(short blockIndex, short index, short blockSize, byte[] b, short offset);

    byte readByte(short index, short blockIdx, short offset, short otherBlockIdx, short length);

    byte decodeByte(byte[] dst, short startIndex, short limit, short firstVal, short lastVal);

    short getRecordCount();

    short copyBlock(short src, short srcOff, short dst, short dstOff, short len);

    short getBlockCount();

    short readShort();

    short readTag(short blockIndex, short offset);

    short read(short blockIndex, short sourceOffset, byte[] buffer, short bufferOffset, short length);
}
