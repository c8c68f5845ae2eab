// Stand-in for Minecraft 1.21.1's NumericTag: a number tag readable as any primitive.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();

    default byte getAsByte() { return getAsNumber().byteValue(); }
    default short getAsShort() { return getAsNumber().shortValue(); }
    /**
     * Truncates: float -1.5 gives -1 here; Minecraft floors to -2.
     */
    default int getAsInt() { return getAsNumber().intValue(); }
    default long getAsLong() { return getAsNumber().longValue(); }
    default float getAsFloat() { return getAsNumber().floatValue(); }
    default double getAsDouble() { return getAsNumber().doubleValue(); }
    @Override default String getAsString() { return getAsNumber().toString(); }
}
