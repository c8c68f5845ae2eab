// Stand-in for Minecraft 1.21.1's IntArrayTag: an NBT int array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntArrayTag(int[] value) implements Tag {

    @Override public byte getId() { return TAG_INT_ARRAY; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && java.util.Arrays.equals(value, t.value); }
    @Override public int hashCode() { return java.util.Arrays.hashCode(value); }
    @Override public Tag copy() { return new IntArrayTag(value.clone()); }
}
