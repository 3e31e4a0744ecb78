/*
 * Holds a flag byte and four int values and serializes them in field order through BufferWriter.
 */
package com.oppo.engineermode.camera.utils;

import com.oppo.engineermode.mmi.parcel.BufferWriter;

public class FlagRecord {
    /**
     * Both constructors end in the five-argument one, which overwrites this default, so -1 never
     * survives construction.
     */
    public byte flag = -1;
    public int primaryValue = 0;
    public int secondaryValue = 0;
    public int extraValue1 = 0;
    public int extraValue2 = 0;

    /**
     * The third argument is stored in secondaryValue, not extraValue1, and both extra values
     * become 0; for example, new FlagRecord((byte) 1, 5, 7) gives primaryValue 5 and
     * secondaryValue 7.
     */
    public FlagRecord(byte value, int value2, int extraValue1) {
        this(value, value2, extraValue1, 0, 0);
    }

    public FlagRecord(byte flag, int primaryValue, int secondaryValue, int extraValue1, int extraValue2) {
        this.flag = flag;
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.extraValue1 = extraValue1;
        this.extraValue2 = extraValue2;
    }

    // Serializes the flag byte followed by the four int values.
    public byte[] toBytes() {
        BufferWriter writer = new BufferWriter();
        writer.writeByte(flag);
        writer.writeInt(primaryValue);
        writer.writeInt(secondaryValue);
        writer.writeInt(extraValue1);
        writer.writeInt(extraValue2);
        return writer.toByteArray();
    }
}
