/*
 * Takes the origins of indices 0 to 99 from forIndex; HashSet.add returns false on a repeat,
 * failing with that index.
 */
package net.alrinix.crcore.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ArenaRegionAllocatorTest {
    @Test
    void eachIndexGetsItsOwnRegion() {
        Set<BlockPos> origins = new HashSet<>();
        for (int index = 0; index < 100; index++) {
            assertTrue(origins.add(ArenaRegionAllocator.forIndex(index).origin()), "index " + index);
        }
    }
}
