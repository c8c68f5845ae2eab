// Stand-in for Minecraft 1.21.1's ListTag: an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public byte getElementType() { return type; }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    /**
     * Only add is overridden, so set, remove and clear throw UnsupportedOperationException here,
     * unlike Minecraft's ListTag.
     */
    @Override
    public void add(int i, Tag tag) {
        if (list.isEmpty()) type = tag.getId();
        else if (tag.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(i, tag);
    }

    /**
     * An index out of range throws in these getters, whereas Minecraft returns the default value.
     */
    public CompoundTag getCompound(int i) { return list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public String getString(int i) { return list.get(i) instanceof StringTag t ? t.value() : ""; }
    public int getInt(int i) { return list.get(i) instanceof NumericTag n ? n.getAsInt() : 0; }
    public ListTag getList(int i) { return list.get(i) instanceof ListTag l ? l : new ListTag(); }
}
