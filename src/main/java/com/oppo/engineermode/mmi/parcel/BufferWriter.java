/*
 * Appends values in call order to a fixed 4 KiB buffer. Multi-byte values use ByteBuffer's default
 * big-endian order. The buffer never grows, so writing past 4096 bytes throws
 * BufferOverflowException.
 */
package com.oppo.engineermode.mmi.parcel;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferWriter {
    private ByteBuffer buffer = ByteBuffer.allocate(4 * 1024);

    public void writeByte(byte value) {
        buffer.put(value);
    }

    public void writeInt(int value) {
        buffer.putInt(value);
    }

    public void writeLong(long value) {
        buffer.putLong(value);
    }

    /**
     * Writes a 4-byte length and then the UTF-8 bytes, so "ab" becomes 00 00 00 02 61 62. A null
     * or empty string writes nothing, not even a zero length.
     */
    public void writeString(String value) {
        if (!TextUtils.isEmpty(value)) {
            byte[] strBytes = value.getBytes(StandardCharsets.UTF_8);
            writeInt(strBytes.length);
            buffer.put(strBytes);
        }
    }

    public void writeBoolean(boolean value) {
        buffer.put(value ? (byte) 1 : (byte) 0);
    }

    public void writeBytes(byte[] value) {
        if (null == value) {
            return;
        }

        buffer.put(value);
    }

    /**
     * Arrays carry no element count; only the elements are written, and a null array writes
     * nothing.
     */
    public void writeInts(int[] value) {
        if (null == value) {
            return;
        }
        for (int index : value) {
            writeInt(index);
        }
    }

    public void writeLongs(long[] value) {
        if (null == value) {
            return;
        }

        for (long index : value) {
            writeLong(index);
        }
    }

    public void writeStrings(String[] value) {
        if (null == value) {
            return;
        }

        for (String index : value) {
            writeString(index);
        }
    }

    /**
     * Copies only the bytes written so far; with nothing written it returns null rather than an
     * empty array.
     */
    public byte[] toByteArray() {
        byte[] result = null;
        if (buffer.position() > 0) {
            byte[] initArray = buffer.array();
            result = new byte[buffer.position()];
            System.arraycopy(initArray, 0, result, 0, buffer.position());
        }
        return result;
    }
}
