/*
 * Turns one value into bytes by dispatching on its runtime type to the matching BufferWriter
 * method.
 */
package com.oppo.engineermode.mmi.parcel;

import java.security.InvalidParameterException;

public class PayloadEncoder {
    public static <E> byte[] encode(E value) {
        BufferWriter bufferWriter = new BufferWriter();

        if (null == value) {
            // A null value returns null. Values that write nothing, such as an empty string or an
            // empty array, also come back null from toByteArray.
            return null;
        }

        if (value instanceof String) {
            bufferWriter.writeString((String) value);
        } else if (value instanceof String[]) {
            bufferWriter.writeStrings((String[]) value);
        } else if (value instanceof Integer) {
            // For example, Integer 5 encodes as the four bytes 00 00 00 05.
            bufferWriter.writeInt((Integer) value);
        } else if (value instanceof Boolean) {
            bufferWriter.writeBoolean((Boolean) value);
        } else if (value instanceof int[]) {
            bufferWriter.writeInts((int[]) value);
        } else if (value instanceof Long) {
            bufferWriter.writeLong((Long) value);
        } else if (value instanceof long[]) {
            bufferWriter.writeLongs((long[]) value);
        } else if (value instanceof Byte) {
            bufferWriter.writeByte((Byte) value);
        } else if (value instanceof byte[]) {
            bufferWriter.writeBytes((byte[]) value);
        } else {
            // Any other type throws InvalidParameterException, including boxed arrays such as
            // Integer[].
            throw new InvalidParameterException();
        }

        return bufferWriter.toByteArray();
    }
}
