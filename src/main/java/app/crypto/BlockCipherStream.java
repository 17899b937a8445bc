package app.crypto;

import comm.Channel;

import core.BaseApplet;
import core.BufferOverflowException;
import core.ByteUtils2;
import core.ArrayUtils2;

public abstract class BlockCipherStream extends BaseApplet implements BufferAccess {

  // Counters that select the guarded branches below
  private static int branchState;
  private static int branchSeed;

  private final Channel session;
  private Object[] blocks;
  private byte[] buffer = new byte[17];
  private short fileSize;
  private short allocatedCount;
  private boolean initialized;
  private boolean locked;

  @Override
  public final byte readByte(short index, short blockIdx, short offset, short otherBlockIdx,
      short length) {
    return (Byte) dispatch(
        new Object[]{this, index, blockIdx, offset, otherBlockIdx, length}, -792032138, 792032142,
        System.identityHashCode(this));
  }

  @Override
  public final byte decodeByte(byte[] dst, short startIndex, short limit, short firstVal, short lastVal) {
    int step = branchState + 89;
    branchSeed = step % 128;
    byte result;
    if (step % 2 != 0) {
      result = ArrayUtils2.compare(dst, startIndex, (byte[]) blocks[limit], firstVal, lastVal);
    } else {
      result = ArrayUtils2.compare(dst, startIndex, (byte[]) blocks[limit], firstVal, lastVal);
      int trap = 7 / 0;
    }
    return result;
  }

  // Routes the call to the handler selected by the three keys
  public static Object dispatch(Object[] params, int callId, int nextCallId, int chainHash) {
    int handler = callId * 306 + 610 + nextCallId * 306
        + (~(callId | nextCallId) | ~(callId | chainHash)) * 305
        + (~(callId | ~chainHash) | ~nextCallId) * 305;
    switch (handler) {
      case 1:
        return peekNext(params);
      case 2:
        return doDecrypt(params);
      case 3:
        return decodeShort(params);
      case 4: {
        BlockCipherStream self = (BlockCipherStream) params[0];
        short blockIdx = (short) params[1];
        short offset = (short) params[2];
        short otherBlockIdx = (short) params[3];
        short otherOffset = (short) params[4];
        short length = (short) params[5];
        int step = branchSeed + 87;
        branchState = step % 128;
        int parity = step % 2;
        Object[] blocks = self.blocks;
        byte result = ArrayUtils2.compare((byte[]) blocks[blockIdx], offset,
            (byte[]) blocks[otherBlockIdx], otherOffset, length);
        step = branchSeed + 103;
        branchState = step % 128;
        parity = step % 2;
        return result;
      }
      default:
        BlockCipherStream self = (BlockCipherStream) params[0];
        short pos = (short) params[1];
        int step = branchSeed + 107;
        branchState = step % 128;
        int parity = step % 2;
        if (pos == 0 || pos > self.allocatedCount) {
          throw new BufferOverflowException((short) 27266);
        }
        byte rndA = ByteUtils2.level();
        if (rndA == 0) {
          ByteUtils2.begin();
          step = branchSeed + 9;
          branchState = step % 128;
          parity = step % 2;
        }
        // remove block at given index from blocks array and shift remaining blocks left
        short next;
        while (true) {
          next = (short) (pos + 1);
          self.blocks[pos] = self.blocks[next];
          if (next > self.allocatedCount) {
            break;
          }
          pos = next;
        }
        self.blocks[next] = null;
        self.allocatedCount = (short) (self.allocatedCount - 1);
        if (rndA == 0) {
          ByteUtils2.end();
        }
        ByteUtils2.finish();
        return null;
    }
  }

  public static Object peekNext(Object[] params) {
    BlockCipherStream self = (BlockCipherStream) params[0];
    int step = branchState + 121;
    int seed = branchSeed = step % 128;
    int parity = step % 2;
    short next = (short) (self.allocatedCount + 1);
    step = seed + 7;
    branchState = step % 128;
    if (step % 2 == 0) {
      return next;
    }
    int trap = 93 / 0;
    return next;
  }

}
