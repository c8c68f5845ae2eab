package net.alrinix.crcore.neoforge.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RealmsWorldProtectionNeoForgeTest {
    @BeforeAll
    static void toggleOn() throws Exception {
        Files.createDirectories(TestServer.ROOT.resolve("config"));
        Files.writeString(TestServer.ROOT.resolve("config/Cobblemon Realms Modpack.txt"), "");
    }

    @Test
    void visitorsOpenDoorsButOnlyOperatorsBreakProtectedBlocks() throws Exception {
        Launcher host = TestServer.start();
        ServerLevel realms = host.server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY);
        BlockPos door = new BlockPos(70, 169, -19);
        BlockPos pc = new BlockPos(64, 169, -19);
        realms.setBlock(door, Blocks.OAK_DOOR.defaultBlockState(), 3);
        realms.setBlock(pc, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pc")).defaultBlockState(), 3);

        host.run("Bob> @useblock 70 169 -19");
        assertTrue(realms.getBlockState(door).getValue(DoorBlock.OPEN));
        host.run("Bob> @break 64 169 -19");
        assertFalse(realms.getBlockState(pc).isAir());

        host.run("op Alice");
        host.run("Alice> @break 64 169 -19");
        assertTrue(realms.getBlockState(pc).isAir());
    }

    @Test
    void safeZoneCancelsDamageExceptForOperators() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer carol = host.player("Carol");
        host.run("op Dave");
        ServerPlayer dave = host.player("Dave");
        host.tick(101); // past the arrival protection
        host.run("Carol> @hurt 5");
        assertEquals(carol.getMaxHealth(), carol.getHealth());
        host.run("Dave> @hurt 5");
        assertEquals(dave.getMaxHealth() - 5, dave.getHealth());
    }
}
