/*
 * Keeps tagged Cobblemon NPCs wandering inside a horizontal circle around a home block, holding
 * all of their state (home coordinates, radius, next move and next look game ticks) as string
 * entity tags. tick only does work on game times divisible by 20, so it relies on being called
 * every tick. On those ticks it gathers roaming NPCs near non-spectator players and teleports any
 * that are outside the radius back to a safe spot near home. It nudges the yaw of idle ones and,
 * at random intervals, sends them along a navigation path to a random standable block inside the
 * radius. applyRoamSettings writes or clears those tags; tick also requires the separate
 * crcore_npc tag.
 */
package net.alrinix.crcore.npc;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CRNpcRoamLimiter {

    // tags on NPC
    private static final String TAG_BASE = "crcore_npc";
    /**
     * Used as the entity-query filter in tick; an NPC also needs TAG_BASE to be processed.
     */
    private static final String TAG_ROAM = "crcore_roam";

    /**
     * Each home tag carries the integer after the '=', for example "crcore_home_x=-120", and
     * readHome parses it back.
     */
    private static final String TAG_HOME_X = "crcore_home_x=";
    private static final String TAG_HOME_Y = "crcore_home_y=";
    private static final String TAG_HOME_Z = "crcore_home_z=";

    // store radius (blocks) as tag
    private static final String TAG_RADIUS = "crcore_roam_r=";

    // next-move tick throttle
    private static final String TAG_NEXT_MOVE = "crcore_roam_next=";

    // idle look throttle (does NOT reuse TAG_NEXT_MOVE)
    private static final String TAG_NEXT_LOOK = "crcore_look_next=";

    // tick every 1s
    private static final int TICK_RATE = 20;

    // player must be within 64 blocks to activate limiter processing
    private static final double RANGE = 64.0;

    // move interval 11s–21s
    private static final int MIN_MOVE_DELAY_TICKS = 220; // 11s
    /**
     * randomDelay is inclusive, so a move comes 220 to 420 ticks after scheduling.
     */
    private static final int MAX_MOVE_DELAY_TICKS = 420; // 21s

    /**
     * Speed modifier passed to the navigation's moveTo.
     */
    private static final double MOVE_SPEED = 0.25;

    // idle look interval 4s–8s
    private static final int MIN_LOOK_DELAY_TICKS = 80;  // 4s
    private static final int MAX_LOOK_DELAY_TICKS = 160; // 8s

    // max random yaw change (degrees) before scaling
    private static final float LOOK_YAW_MAX_DELTA = 22.0f;

    // max descent in blocks below the NPC for a roam target
    private static final int MAX_DOWN_STEP = 2;

    // try N random candidates then give up
    private static final int TARGET_ATTEMPTS = 10;

    private CRNpcRoamLimiter() {}

    public static void tick(ServerLevel level) {
        long t = level.getGameTime();

        if (t % TICK_RATE != 0) return;

        // dedupe NPCs found near several players
        Set<UUID> processed = new HashSet<>();

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;

            Vec3 p = player.position();
            // The box spans 128 blocks horizontally but only 32 vertically, so an NPC more than 16
            // blocks above or below every player is not processed.
            AABB box = new AABB(
                    p.x - RANGE, p.y - 16, p.z - RANGE,
                    p.x + RANGE, p.y + 16, p.z + RANGE
            );

            for (NPCEntity npc : level.getEntitiesOfClass(NPCEntity.class, box, n ->
                    n.isAlive() && n.getTags().contains(TAG_ROAM))) {

                // add returns false for an NPC already reached through an earlier player's box, so
                // each NPC is handled at most once per pass.
                if (!processed.add(npc.getUUID())) continue;
                if (!npc.getTags().contains(TAG_BASE)) continue;

                // Null when any home coordinate tag is missing or unparsable; such NPCs are
                // skipped.
                Home home = readHome(npc.getTags());
                if (home == null) continue;

                // ----------------------------------
                // HARD CLAMP: outside radius => teleport home
                // ----------------------------------
                Vec3 npcPos = npc.position();
                // Adding 0.5 measures from the centre of the home block; only the horizontal
                // distance counts and Y is ignored.
                double dx = npcPos.x - (home.x + 0.5);
                double dz = npcPos.z - (home.z + 0.5);
                double dist2 = dx * dx + dz * dz;

                // Squared values are compared to avoid a square root: with radius 10 the limit is
                // 100, and dx 8, dz 7 gives 113, so the NPC is sent home. The radius is capped at
                // 512, so r*r cannot overflow. With radius 0, any offset from the exact centre
                // triggers a teleport.
                if (dist2 > (double) (home.r * home.r)) {
                    BlockPos safeHome = findSafeStandPos(level, new BlockPos(home.x, home.y, home.z));
                    // Lands on the block centre, with feet at the Y found by findSafeStandPos.
                    npc.teleportTo(safeHome.getX() + 0.5, safeHome.getY(), safeHome.getZ() + 0.5);
                    npc.getNavigation().stop();

                    // Both timers restart after a teleport, so the NPC neither wanders nor turns
                    // straight away.
                    setNextMoveTick(npc, t + randomDelay(level, MIN_MOVE_DELAY_TICKS, MAX_MOVE_DELAY_TICKS));
                    setNextLookTick(npc, t + randomDelay(level, MIN_LOOK_DELAY_TICKS, MAX_LOOK_DELAY_TICKS));
                    continue;
                }

                // ----------------------------------
                // random idle look when NOT moving and no player nearby
                // - does NOT reuse TAG_NEXT_MOVE
                // - controls only lookAngle (no move/teleport)
                // ----------------------------------
                boolean isMoving = !npc.getNavigation().isDone();

                // The yaw drift only happens while no path is active and no non-spectator player
                // is within 6 blocks in 3D.
                if (!isMoving && !hasNearbyPlayer(level, npc, 6.0)) {
                    long nextLook = readTick(npc.getTags(), TAG_NEXT_LOOK);

                    // readTick returns 0 when the tag is missing, so the first visit only
                    // schedules a look.
                    if (nextLook <= 0L) {
                        setNextLookTick(npc, t + randomDelay(level, MIN_LOOK_DELAY_TICKS, MAX_LOOK_DELAY_TICKS));
                    } else if (t >= nextLook) {
                        applyIdleLook(level, npc);
                        setNextLookTick(npc, t + randomDelay(level, MIN_LOOK_DELAY_TICKS, MAX_LOOK_DELAY_TICKS));
                    }
                }

                // schedule if missing/invalid
                long nextMove = readTick(npc.getTags(), TAG_NEXT_MOVE);
                // Likewise, an NPC with no valid move tick is scheduled on this pass and moves on
                // a later one.
                if (nextMove <= 0L) {
                    setNextMoveTick(npc, t + randomDelay(level, MIN_MOVE_DELAY_TICKS, MAX_MOVE_DELAY_TICKS));
                    continue;
                }

                if (t < nextMove) continue;

                // An NPC still walking its previous path when due gets a fresh delay instead of a
                // new target.
                if (isMoving) {
                    // still moving -> reschedule
                    setNextMoveTick(npc, t + randomDelay(level, MIN_MOVE_DELAY_TICKS, MAX_MOVE_DELAY_TICKS));
                    continue;
                }

                // The target may be null when no candidate passes the checks; the schedule below
                // still advances, so it retries 11 to 21 seconds later.
                BlockPos target = pickRandomSafeTarget(level, npc, home);
                if (target != null) {
                    npc.getNavigation().moveTo(
                            target.getX() + 0.5,
                            target.getY(),
                            target.getZ() + 0.5,
                            MOVE_SPEED
                    );
                }

                setNextMoveTick(npc, t + randomDelay(level, MIN_MOVE_DELAY_TICKS, MAX_MOVE_DELAY_TICKS));
            }
        }
    }

    /**
     * delta lies in [-22, 22), and a quarter of it is applied, so one look turns at most 5.5
     * degrees; for example, nextFloat 0.75 gives delta 11 and a 2.75 degree turn. Only the entity
     * yaw is set here.
     */
    private static void applyIdleLook(ServerLevel level, NPCEntity npc) {
        // Subtle random look change (do NOT touch move/teleport).
        float curYaw = npc.getYRot();

        // +/- 22 degrees
        float delta = (level.getRandom().nextFloat() * 2f - 1f) * LOOK_YAW_MAX_DELTA;

        // apply only a quarter of the random change
        float newYaw = curYaw + (delta * 0.25f);

        npc.setYRot(newYaw);
    }

    /**
     * Uses squared 3D distance, inclusive of the limit, and ignores spectators.
     */
    private static boolean hasNearbyPlayer(ServerLevel level, NPCEntity npc, double dist) {
        Vec3 p = npc.position();
        double d2 = dist * dist;

        for (ServerPlayer sp : level.players()) {
            if (sp.isSpectator()) continue;
            if (sp.distanceToSqr(p.x, p.y, p.z) <= d2) return true;
        }

        return false;
    }

    // -----------------------
    // Public API
    // -----------------------

    public static void applyRoamSettings(NPCEntity npc, BlockPos home, boolean enabled, int radius) {
        if (npc == null) return;

        // Disabling drops the roam tag and every prefixed data tag and stops any current path;
        // TAG_BASE is left as it is.
        if (!enabled) {
            npc.removeTag(TAG_ROAM);

            removeByPrefix(npc, TAG_HOME_X);
            removeByPrefix(npc, TAG_HOME_Y);
            removeByPrefix(npc, TAG_HOME_Z);

            removeByPrefix(npc, TAG_RADIUS);
            removeByPrefix(npc, TAG_NEXT_MOVE);
            removeByPrefix(npc, TAG_NEXT_LOOK);

            npc.getNavigation().stop();
            return;
        }

        npc.addTag(TAG_ROAM);

        // Ensure ONLY ONE home + radius (removeByPrefix protection)
        removeByPrefix(npc, TAG_HOME_X);
        removeByPrefix(npc, TAG_HOME_Y);
        removeByPrefix(npc, TAG_HOME_Z);

        removeByPrefix(npc, TAG_RADIUS);
        // The timers are cleared too, so the fresh schedule below is the only one.
        removeByPrefix(npc, TAG_NEXT_MOVE);
        removeByPrefix(npc, TAG_NEXT_LOOK);

        npc.addTag(TAG_HOME_X + home.getX());
        npc.addTag(TAG_HOME_Y + home.getY());
        npc.addTag(TAG_HOME_Z + home.getZ());
        // A negative radius is stored as 0; readHome also caps it at 512 when reading. home must
        // be non-null here.
        npc.addTag(TAG_RADIUS + Math.max(0, radius));

        // schedule first move and look shortly after
        long t = npc.level().getGameTime();
        // The first look is due 20 ticks later and the first move 40 ticks later, but tick acts
        // only on multiples of 20, so each fires on the first such tick at or after its due time.
        setNextMoveTick(npc, t + 40);
        setNextLookTick(npc, t + 20);
    }

    /**
     * The two flags are always set to opposite values, so both ways of showing the name agree.
     */
    public static void applyNametag(NPCEntity npc, boolean visible) {
        if (npc == null) return;
        npc.setCustomNameVisible(visible);
        npc.setHideNameTag(!visible);
    }

    // -----------------------
    // Move selection
    // -----------------------

    private static BlockPos pickRandomSafeTarget(ServerLevel level, NPCEntity npc, Home home) {
        // A radius of 0 or 1 gives no roam target, so the NPC stays put (apart from the clamp and
        // look).
        int r = Math.max(0, home.r);
        if (r <= 1) return null;

        int curY = Mth.floor(npc.getY());

        for (int i = 0; i < TARGET_ATTEMPTS; i++) {
            // The angle and the distance are each uniform, so picks cluster toward the centre. The
            // int cast truncates toward zero: home.x 100, angle 0 and dist 7.9 give x 107.
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            double dist = level.getRandom().nextDouble() * r;

            int x = home.x + (int) (Math.cos(angle) * dist);
            int z = home.z + (int) (Math.sin(angle) * dist);

            BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, home.y, z));
            BlockPos stand = findSafeStandPos(level, surface);

            // A target more than 2 blocks below the NPC's current feet is rejected; there is no
            // such limit upward, only the 6-block band around home.y below.
            if (stand.getY() < curY - MAX_DOWN_STEP) continue;
            if (Math.abs(stand.getY() - home.y) > 6) continue;

            return stand;
        }

        return null;
    }

    /**
     * The Y of near is ignored, because the heightmap gives the column top. The search tries 0 to
     * 3 blocks above that top, then 1 to 3 below, and falls back to the top itself even when it is
     * not safe.
     */
    private static BlockPos findSafeStandPos(ServerLevel level, BlockPos near) {
        BlockPos base = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near);
        BlockPos stand = base;

        for (int dy = 0; dy <= 3; dy++) {
            BlockPos cand = base.above(dy);
            if (isSafeStand(level, cand)) return cand;
        }
        for (int dy = 1; dy <= 3; dy++) {
            BlockPos cand = base.below(dy);
            if (isSafeStand(level, cand)) return cand;
        }
        return stand;
    }

    /**
     * Needs a solid block underneath, no collision at the feet or head block, and no fluid at the
     * feet: a two-block-tall clearance.
     */
    private static boolean isSafeStand(ServerLevel level, BlockPos stand) {
        BlockPos below = stand.below();
        BlockState b = level.getBlockState(below);
        if (!b.isSolid()) return false;

        if (!level.getBlockState(stand).getCollisionShape(level, stand).isEmpty()) return false;
        if (!level.getBlockState(stand.above()).getCollisionShape(level, stand.above()).isEmpty()) return false;

        if (!level.getFluidState(stand).isEmpty()) return false;

        return true;
    }

    // -----------------------
    // Delay helpers
    // -----------------------

    private static int randomDelay(ServerLevel level, int min, int max) {
        // clamp for safety
        int lo = Math.max(1, min);
        // hi is at least lo, so span is never negative; nextInt(span + 1) makes max inclusive, so
        // 80 and 160 give 80 to 160. A min of 0 or less becomes 1.
        int hi = Math.max(lo, max);

        int span = (hi - lo);
        return lo + level.getRandom().nextInt(span + 1);
    }

    private static void setNextMoveTick(NPCEntity npc, long tick) {
        // Removing before adding keeps a single tag per prefix, so readTick sees the current
        // value.
        removeByPrefix(npc, TAG_NEXT_MOVE);
        npc.addTag(TAG_NEXT_MOVE + tick);
    }

    private static void setNextLookTick(NPCEntity npc, long tick) {
        removeByPrefix(npc, TAG_NEXT_LOOK);
        npc.addTag(TAG_NEXT_LOOK + tick);
    }

    /**
     * Returns the first parsable tag with the prefix, in the set's iteration order, or 0, which
     * callers treat as unscheduled.
     */
    private static long readTick(Set<String> tags, String prefix) {
        for (String t : tags) {
            if (t == null) continue;
            if (t.startsWith(prefix)) {
                Long v = parseLongSafe(t.substring(prefix.length()));
                if (v != null) return v;
            }
        }
        return 0L;
    }

    // -----------------------
    // Tag helpers
    // -----------------------

    private static void removeByPrefix(NPCEntity npc, String prefix) {
        // Iterates a copy because removeTag changes the live tag set during the loop.
        for (String t : Set.copyOf(npc.getTags())) {
            if (t == null) continue;
            if (t.startsWith(prefix)) npc.removeTag(t);
        }
    }

    /**
     * TAG_ROAM itself does not start with any of these prefixes, so it is never read as data.
     */
    private static Home readHome(Set<String> tags) {
        Integer x = null, y = null, z = null, r = null;

        for (String t : tags) {
            if (t == null) continue;

            if (t.startsWith(TAG_HOME_X)) x = parseIntSafe(t.substring(TAG_HOME_X.length()));
            else if (t.startsWith(TAG_HOME_Y)) y = parseIntSafe(t.substring(TAG_HOME_Y.length()));
            else if (t.startsWith(TAG_HOME_Z)) z = parseIntSafe(t.substring(TAG_HOME_Z.length()));
            else if (t.startsWith(TAG_RADIUS)) r = parseIntSafe(t.substring(TAG_RADIUS.length()));
        }

        // A missing radius becomes 0, and any value is clamped to 0..512.
        if (x == null || y == null || z == null) return null;
        int radius = (r != null) ? r : 0;
        radius = Mth.clamp(radius, 0, 512);
        return new Home(x, y, z, radius);
    }

    /**
     * Any parse failure, such as an empty or non-numeric suffix, yields null rather than throwing.
     */
    private static Integer parseIntSafe(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Long parseLongSafe(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception ignored) {
            return null;
        }
    }

    private record Home(int x, int y, int z, int r) {}
}
