/*
 * Checks the Realms World protection hooks against a running test server. The door and damage
 * tests drive players with scripted host commands. The block-use tests instead call the mod's
 * block-use hook reflectively and read the cancellation and return value it leaves on a
 * CallbackInfoReturnable. Those tests share the static WAYSTONE block, whose item result and use
 * counter each test resets before it relies on them.
 */
package net.alrinix.crcore.neoforge.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;

import host.Launcher;
import net.alrinix.crcore.TestServer;
import net.alrinix.crcore.neoforge.mixin.ServerPlayerGameModeMixin;
import net.alrinix.crcore.realmsworld.RealmsWorldManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class RealmsWorldProtectionNeoForgeTest {
    /**
     * Runs once before any test in the class, so the config directory and the file written below
     * exist before the first TestServer.start; the file is created empty and only its presence is
     * set up here.
     */
    @BeforeAll
    static void toggleOn() throws Exception {
        Files.createDirectories(TestServer.ROOT.resolve("config"));
        Files.writeString(TestServer.ROOT.resolve("config/Cobblemon Realms Modpack.txt"), "");
    }

    @Test
    void visitorsOpenDoorsButOnlyOperatorsBreakProtectedBlocks() throws Exception {
        Launcher host = TestServer.start();
        ServerLevel realms = host.server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY);
        // The door and the PC sit a few blocks apart on one row, so each scripted command below
        // targets exactly one of them by coordinates.
        BlockPos door = new BlockPos(70, 169, -19);
        BlockPos pc = new BlockPos(64, 169, -19);
        // Flag 3 makes setBlock notify neighbours and send the change to clients, the usual flags
        // for a normal block placement.
        realms.setBlock(door, Blocks.OAK_DOOR.defaultBlockState(), 3);
        // The PC block is looked up by its registry id rather than a constant, so the test needs
        // the cobblemon block registered on the test server.
        realms.setBlock(pc, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("cobblemon", "pc")).defaultBlockState(), 3);

        // Bob has not been given operator status, so his use and break show what a visitor may do.
        host.run("Bob> @useblock 70 169 -19");
        assertTrue(realms.getBlockState(door).getValue(DoorBlock.OPEN));
        host.run("Bob> @break 64 169 -19");
        // The PC is still present after Bob's break, which shows the protection refused it.
        assertFalse(realms.getBlockState(pc).isAir());

        // Once Alice is an operator, the same break on the same PC succeeds.
        host.run("op Alice");
        host.run("Alice> @break 64 169 -19");
        assertTrue(realms.getBlockState(pc).isAir());
    }

    @Test
    void alwaysAllowedBlocksRunTheirPlainUseOnlyWhenTheItemUsePassesToIt() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer erin = host.player("Erin");
        BlockPos pos = placeWaystone(host, new BlockPos(60, 169, -10));
        // WAYSTONE is a single static block shared by every test, so its counter and item result
        // are reset before this test relies on them.
        WAYSTONE.plainUses = 0;
        // With CONSUME from the item use, the hook returns CONSUME and the plain use never runs,
        // so the count stays 0.
        WAYSTONE.itemResult = ItemInteractionResult.CONSUME;
        var consumed = useItemOn(erin, pos);
        assertEquals(InteractionResult.CONSUME, consumed.getReturnValue());
        assertEquals(0, WAYSTONE.plainUses);

        // SKIP_DEFAULT_BLOCK_INTERACTION leaves the call uncancelled, and the plain use still does
        // not run.
        WAYSTONE.itemResult = ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        assertFalse(useItemOn(erin, pos).isCancelled());
        assertEquals(0, WAYSTONE.plainUses);

        // Only PASS_TO_DEFAULT_BLOCK_INTERACTION reaches useWithoutItem: the hook returns SUCCESS
        // and the count goes from 0 to 1.
        WAYSTONE.itemResult = ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        assertEquals(InteractionResult.SUCCESS, useItemOn(erin, pos).getReturnValue());
        assertEquals(1, WAYSTONE.plainUses);
    }

    @Test
    void spectatorsAndSneakingPlayersWithAnItemKeepTheNormalBlockUse() throws Exception {
        Launcher host = TestServer.start();
        BlockPos pos = placeWaystone(host, new BlockPos(60, 169, -12));
        // The item result is set to the one value that would otherwise run the plain use, so a
        // count of 0 at the end shows that both players were left to the normal path.
        WAYSTONE.itemResult = ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        WAYSTONE.plainUses = 0;
        ServerPlayer frank = host.player("Frank");
        // A spectator's call is left uncancelled.
        frank.setGameMode(GameType.SPECTATOR);
        assertFalse(useItemOn(frank, pos).isCancelled());
        // Gina holds a diamond and sneaks before her use, the second case that must pass through
        // untouched.
        host.run("Gina> @hold minecraft:diamond");
        host.run("Gina> @sneak on");
        assertFalse(useItemOn(host.player("Gina"), pos).isCancelled());
        assertEquals(0, WAYSTONE.plainUses);
    }

    // A block of a namespace the Realms World always lets visitors use, counting its plain uses.
    static final class CountingBlock extends Block {
        /**
         * Starts at PASS_TO_DEFAULT_BLOCK_INTERACTION, and tests overwrite it to choose which
         * result useItemOn hands back.
         */
        ItemInteractionResult itemResult = ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        /**
         * Counts calls to useWithoutItem; nothing resets it but the tests themselves.
         */
        int plainUses;

        CountingBlock() {
            super(Properties.of());
        }

        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                InteractionHand hand, BlockHitResult hit) {
            return itemResult;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // Each plain use adds one and reports SUCCESS, so tests can see whether the hook let
            // the use reach the block.
            plainUses++;
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Registered under the waystones namespace when the class loads, so the block counts as one of
     * the always-allowed blocks before any test places it.
     */
    static final CountingBlock WAYSTONE = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("waystones", "test_waystone"), new CountingBlock());

    private static BlockPos placeWaystone(Launcher host, BlockPos pos) {
        // Always places into the Realms World level, whatever level the player is in.
        host.server.getLevel(RealmsWorldManager.REALMS_WORLD_KEY).setBlock(pos, WAYSTONE.defaultBlockState(), 3);
        return pos;
    }

    // The mod's block-use hook at the head of ServerPlayerGameMode.useItemOn, called as the mixin would.
    private static CallbackInfoReturnable<InteractionResult> useItemOn(ServerPlayer player, BlockPos pos) throws Exception {
        // The hook is looked up by its exact parameter list, so a change to the hook's signature
        // makes this lookup throw NoSuchMethodException.
        Method hook = ServerPlayerGameModeMixin.class.getDeclaredMethod("crcore$blockRestrictedUseItemOn", ServerPlayer.class,
                Level.class, ItemStack.class, InteractionHand.class, BlockHitResult.class, CallbackInfoReturnable.class);
        hook.setAccessible(true);
        // The second argument marks the callback as cancellable; the tests read its cancellation
        // and return value.
        CallbackInfoReturnable<InteractionResult> cir = new CallbackInfoReturnable<>("useItemOn", true);
        // The hit is aimed at the block's centre from the top face, and the held item is whatever
        // is in the player's main hand.
        hook.invoke(new ServerPlayerGameModeMixin() {}, player, player.serverLevel(), player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false), cir);
        return cir;
    }

    @Test
    void safeZoneCancelsDamageExceptForOperators() throws Exception {
        Launcher host = TestServer.start();
        ServerPlayer carol = host.player("Carol");
        host.run("op Dave");
        ServerPlayer dave = host.player("Dave");
        // Then both players take the same 5 points of damage, so any difference comes from
        // operator status alone.
        host.tick(101); // past the arrival protection
        host.run("Carol> @hurt 5");
        // Carol is not an operator, so the safe zone cancels her damage and her health stays at
        // its maximum.
        assertEquals(carol.getMaxHealth(), carol.getHealth());
        host.run("Dave> @hurt 5");
        // Dave is an operator, so the full 5 damage lands: with a maximum of 20 his health ends at
        // 15.
        assertEquals(dave.getMaxHealth() - 5, dave.getHealth());
    }
}
