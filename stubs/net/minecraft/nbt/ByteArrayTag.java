// Stand-in for Minecraft 1.21.1's ByteArrayTag: an NBT byte array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteArrayTag(byte[] value) implements Tag {

    @Override public byte getId() { return TAG_BYTE_ARRAY; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && java.util.Arrays.equals(value, t.value); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(value); }
    @Override public Tag copy() { return new ByteArrayTag(value.clone()); }
}
