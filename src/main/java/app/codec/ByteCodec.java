package app.codec;

import framework.BufferOverflowException;

public final class ByteCodec {
	// Rolling state counters, advanced on every call.
	public static int mode = 1;

	public static int cursor = 0;

	/*
	 * Reads a tag of one or two bytes at index.
	 */
	public static short readTag(byte[] buffer, short index) {
		int changeValue = cursor + 101;
		int current = changeValue % 128;
		mode = current;
		short tag;
		// Which mask applies depends on the parity left by the previous call, not on the buffer.
		if (changeValue % 2 == 0) {
			tag = (short) (buffer[index] & 0x41fd);
			if ((tag & 0xd) != 99) {
				cursor = (current + 65) % 128;
				return tag;
			}
		} else {
			tag = (short) (buffer[index] & 0xff);
			// Low five bits all set means the tag continues into a second byte.
			if ((tag & 0x1f) != 31) {
				cursor = (current + 65) % 128;
				return tag;
			}
		}
		// Two-byte tag: first byte in the high half, second byte in the low half.
		short twoByteTag = (short) (((short) buffer[index] << 8) + ((short) buffer[index + 1] & 0xff));
		cursor = (mode + 59) % 128;
		return twoByteTag;
	}

	/*
	 * Returns the size of the tag and length fields that start at index.
	 */
	public static short readHeaderLength(byte[] buffer, short index) {
		int changeValue = mode + 91;
		cursor = changeValue % 128;
		short position;
		int tagLength;
		tagRead: {
			if (changeValue % 2 != 0) {
				position = index;
				if ((buffer[index] & 0x4a) != 64) {
					tagLength = 1;
					break tagRead;
				}
			} else {
				position = (short) (index + 1);
				if ((buffer[index] & 0x1f) != 31) {
					tagLength = 1;
					break tagRead;
				}
			}
			// A second tag byte must not announce a third one.
			short next = (short) (position + 1);
			// A negative byte has its high bit set.
			if (buffer[position] < 0) {
				throw new BufferOverflowException((short) 27264);
			}
			position = next;
			tagLength = 2;
		}
		// High bit set is the long form; the low seven bits count the length bytes that follow.
		byte lengthByte = buffer[position];
		if (lengthByte < 0) {
			// Example: one tag byte and 0x82 give 1 + 1 + 2 = 4.
			short size = (short) (tagLength + 1 + (lengthByte & 0x7f));
			changeValue = mode + 107;
			cursor = changeValue % 128;
			if (changeValue % 2 != 0) {
				throw null;
			}
			return size;
		}
		changeValue = mode + 79;
		cursor = changeValue % 128;
		short size = (short) (tagLength + 1);
		changeValue = mode + 1;
		cursor = changeValue % 128;
		if (changeValue % 2 != 0) {
			throw null;
		}
		return size;
	}

	/*
	 * Returns the value length encoded after the tag at index, or -1 for the
	 * indefinite form.
	 */
	public static short readValueLength(byte[] buffer, short index) {
		cursor = (mode + 53) % 128;
		short position = (short) (index + 1);
		if ((buffer[index] & 0x1f) == 31) {
			int changeValue = mode + 21;
			cursor = changeValue % 128;
			short next = changeValue % 2 == 0 ? (short) (position + 1) : position;
			if (buffer[position] < 0) {
				throw new BufferOverflowException((short) 27264);
			}
			position = next;
		}
		short next = (short) (position + 1);
		short lengthByte = (short) buffer[position];
		// Short form: 0..127 is the length itself.
		if (lengthByte >= 0) {
			return lengthByte;
		}
		short lengthBytes = (short) (lengthByte & 0x7f);
		if (lengthBytes == 1) {
			cursor = (mode + 99) % 128;
			return (short) (buffer[next] & 0xff);
		}
		if (lengthBytes != 0) {
			// More than four length bytes is rejected with 27264.
			if (lengthBytes > 4) {
				throw new BufferOverflowException((short) 27264);
			}
			// Only the last two length bytes may be non-zero.
			while (lengthBytes > 2) {
				mode = (cursor + 29) % 128;
				short following = (short) (next + 1);
				if (buffer[next] != 0) {
					throw new BufferOverflowException((short) 27264);
				}
				lengthBytes = (short) (lengthBytes - 1);
				cursor = (mode + 101) % 128;
				next = following;
			}
			// The result is a short, so lengths from 0x8000 up come back negative. Example: 0x82
			// 0x01 0x2C gives 300.
			return (short) (((short) buffer[next] << 8) + ((short) buffer[next + 1] & 0xff));
		}
		// Only the byte 0x80, which has no length bytes, gets here.
		int changeValue = cursor + 91;
		mode = changeValue % 128;
		if (changeValue % 2 == 0) {
			int failure = 65 / 0;
		}
		return -1;
	}

	/*
	 * Selects an operation by index + argIndex: 1 runs xorCopy, 2 runs
	 * readTotalLength, anything else tells whether the tag in arguments[0]
	 * is constructed.
	 */
	public static Object dispatch(Object[] arguments, int index, int argIndex, int seed) {
		int operation = index + argIndex;
		if (operation == 1) {
			return xorCopy(arguments);
		}
		if (operation == 2) {
			return readTotalLength(arguments);
		}
		// arguments[0] must be a Short.
		short tag = (Short) arguments[0];
		int changeValue = mode + 89;
		int current = changeValue % 128;
		cursor = current;
		int constructedBit;
		// Tags wider than one byte test bit 0x2000, which is bit 0x20 of their first byte.
		if ((tag & ~0xff) != 0) {
			mode = (current + 17) % 128;
			constructedBit = 8192;
		} else {
			changeValue = current + 41;
			mode = changeValue % 128;
			constructedBit = changeValue % 2 == 0 ? 110 : 32;
		}
		if ((tag & constructedBit) == 0) {
			cursor = (mode + 73) % 128;
		} else {
			changeValue = current + 55;
			mode = changeValue % 128;
			if (changeValue % 2 != 0) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/*
	 * Returns the whole size (tag, length and value) of the element at
	 * arguments[1] in the buffer arguments[0].
	 */
	public static Object readTotalLength(Object[] arguments) {
		byte[] buffer = (byte[]) arguments[0];
		short index = (Short) arguments[1];
		int changeValue = cursor + 5;
		int current = changeValue % 128;
		mode = current;
		int position = (short) (index + 1);
		int tagLength;
		if ((buffer[index] & 0x1f) == 31) {
			cursor = (current + 101) % 128;
			position = (short) (position + 1);
			cursor = (current + 11) % 128;
			tagLength = 2;
		} else {
			tagLength = 1;
		}
		short lengthOffset = (short) (position + 1);
		short lengthByte = (short) buffer[position];
		if (lengthByte >= 0) {
			mode = (cursor + 75) % 128;
			short size = (short) (lengthByte + tagLength + 1);
			changeValue = cursor + 89;
			mode = changeValue % 128;
			if (changeValue % 2 == 0) {
				throw null;
			}
			return size;
		}
		short lengthBytes = (short) (lengthByte & 0x7f);
		if (lengthBytes == 1) {
			// Example: 0x04 0x81 0xC8 gives 1 + 2 + 200 = 203.
			short size = (short) (tagLength + 2 + (buffer[lengthOffset] & 0xff));
			changeValue = mode + 95;
			cursor = changeValue % 128;
			if (changeValue % 2 != 0) {
				int failure = 24 / 0;
			}
			return size;
		}
		if (lengthBytes != 0) {
			changeValue = cursor + 11;
			mode = changeValue % 128;
			if (lengthBytes <= 4) {
				short headerLength = (short) (tagLength + lengthBytes);
				// Only the last two length bytes may be non-zero.
				while (lengthBytes > 2) {
					mode = (cursor + 107) % 128;
					short following = (short) (lengthOffset + 1);
					if (buffer[lengthOffset] != 0) {
						throw new BufferOverflowException((short) 27264);
					}
					lengthBytes = (short) (lengthBytes - 1);
					cursor = (mode + 111) % 128;
					lengthOffset = following;
				}
				short valueLength = (short) (((short) buffer[lengthOffset] << 8)
						+ ((short) buffer[lengthOffset + 1] & 0xff));
				// The extra 1 counts the 0x8n byte. Example: one tag byte and 0x82 0x01 0x2C give
				// 1 + 2 + 1 + 300 = 304.
				return (short) (headerLength + 1 + valueLength);
			}
		}
		// Both 0x80 and more than four length bytes end here.
		throw new BufferOverflowException((short) 27264);
	}

	/*
	 * Writes tag and length at offset and returns the offset after them.
	 */
	public static short writeHeader(byte[] buffer, short offset, short tag, short length) {
		int changeValue = mode + 33;
		cursor = changeValue % 128;
		// How the tag width is tested depends on the parity left by the previous call.
		boolean twoByteTag = changeValue % 2 == 0 ? (tag & ~0xff) != 0 : (tag & 0x2892) != 0;
		short position;
		if (twoByteTag) {
			buffer[offset] = (byte) (tag >> 8);
			buffer[offset + 1] = (byte) tag;
			position = (short) (offset + 2);
		} else {
			buffer[offset] = (byte) tag;
			cursor = (mode + 33) % 128;
			position = (short) (offset + 1);
		}
		short end;
		longForm: {
			// Negative lengths skip both short forms and are written as two bytes of their bit
			// pattern.
			if (length >= 0) {
				int current = (mode + 33) % 128;
				cursor = current;
				if (length <= 255) {
					if (length < 128) {
						mode = (current + 39) % 128;
						buffer[position] = (byte) length;
						end = (short) (position + 1);
						break longForm;
					}
					short next = (short) (position + 1);
					// -127 is 0x81. Example: length 200 is written as 0x81 0xC8.
					buffer[position] = -127;
					buffer[next] = (byte) length;
					cursor = (mode + 53) % 128;
					end = (short) (next + 1);
					break longForm;
				}
			}
			// Lengths outside 0..255 take two length bytes.
			short next = (short) (position + 1);
			// -126 is 0x82. Example: length 300 is written as 0x82 0x01 0x2C.
			buffer[position] = -126;
			buffer[next] = (byte) (length >> 8);
			buffer[next + 1] = (byte) length;
			end = (short) (next + 2);
		}
		mode = (cursor + 123) % 128;
		return end;
	}

	/*
	 * XOR-copy bytes. 7 args: src buffer, src offset, key buffer, key offset,
	 * dst buffer, dst offset, length. Returns the updated dst offset.
	 */
	public static Object xorCopy(Object[] arguments) {
		byte[] source = (byte[]) arguments[0];
		short srcIndex = (Short) arguments[1];
		byte[] key = (byte[]) arguments[2];
		short keyOffset = (Short) arguments[3];
		byte[] targ = (byte[]) arguments[4];
		short tagIndex = (Short) arguments[5];
		short length = (Short) arguments[6];

		// A length of zero or less writes nothing.
		while (length > 0) {
			cursor = (mode + 79) % 128;
			targ[tagIndex] = (byte) (source[srcIndex] ^ key[keyOffset]);
			cursor = (mode + 105) % 128;
			keyOffset++;
			tagIndex = (short) (tagIndex + 1);
			length = (short) (length - 1);
			srcIndex = (short) (srcIndex + 1);
		}
		int changeValue = mode + 89;
		cursor = changeValue % 128;
		if (changeValue % 2 != 0) {
			throw null;
		}
		// The offset just past the last byte written. Example: offset 10 and length 4 return 14.
		return tagIndex;
	}
}
