/*
 * Every fifth game tick, gathers live NPCs tagged crcore_lookat inside a 12x4x12 box around each
 * non-spectator player, deduplicated by UUID. It then turns each one toward the closest player
 * within 6 blocks in 3D. Yaw eases by a bounded step per update, while pitch is set outright and
 * clamped to plus or minus 45 degrees. Nothing is stored between calls; the NPC's current yaw is
 * the only carried state.
 */
package net.alrinix.crcore.npc;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Smoothly rotates (head + body + pitch) toward the nearest player.
 *
 * Purpose:
 * - Lightweight, no AI goals.
 * - Yaw turns by at most MAX_YAW_STEP degrees per update.
 */
public final class NpcLookAtNearestPlayer {

    private static final String TAG = "crcore_lookat";
    private static final String NBT_BASE_YAW = "crcore_base_yaw";

    private static final double RANGE = 6.0;
    private static final int TICK_RATE = 5;

    private static final float MAX_YAW_STEP = 12.0f; // lower = smoother

    private NpcLookAtNearestPlayer() {}

    public static void tick(ServerLevel level) {
        long t = level.getGameTime();
        if (t % TICK_RATE != 0) return;

        // The LinkedHashMap keeps one entry per UUID in discovery order, so an NPC near several
        // players turns only once per update.
        Map<UUID, NPCEntity> candidates = new LinkedHashMap<>();

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;

            Vec3 p = player.position();
            AABB box = new AABB(
                    p.x - RANGE, p.y - 2, p.z - RANGE,
                    p.x + RANGE, p.y + 2, p.z + RANGE
            );

            for (NPCEntity npc : level.getEntitiesOfClass(
                    NPCEntity.class,
                    box,
                    n -> n.isAlive() && n.getTags().contains(TAG)
            )) {
                candidates.putIfAbsent(npc.getUUID(), npc);
            }
        }

        for (NPCEntity npc : candidates.values()) {
            // This spherical check is separate from the box, so a candidate with no player within
            // 6 blocks in 3D gets null and is left alone.
            ServerPlayer nearest = nearestPlayer(level, npc, RANGE);
            if (nearest != null) {
                faceEntitySmooth(npc, nearest, MAX_YAW_STEP);
            }
        }
    }

    private static ServerPlayer nearestPlayer(ServerLevel level, NPCEntity npc, double range) {
        Vec3 pos = npc.position();
        double bestDistance = range * range;
        ServerPlayer bestPlayer = null;

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;

            double distance = player.distanceToSqr(pos.x, pos.y, pos.z);
            // Starting at range squared excludes farther players; with <=, a tie goes to the later
            // player in level.players().
            if (distance <= bestDistance) {
                bestDistance = distance;
                bestPlayer = player;
            }
        }

        return bestPlayer;
    }

    private static void faceEntitySmooth(NPCEntity npc, Entity target, float maxYawStep) {
        Vec3 from = npc.getEyePosition();
        Vec3 to = target.getEyePosition();

        Vec3 delta = to.subtract(from);
        double dx = delta.x;
        double dy = delta.y;
        double dz = delta.z;

        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        // With the player straight above or below, yaw is undefined, so neither yaw nor pitch
        // changes.
        if (horizontalDist < 1.0e-6) return;

        // Raw target yaw in degrees
        float desiredYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);

        // Current yaw
        float currentYaw = npc.getYRot();

        // Apply yaw step
        float newYaw = stepAngle(currentYaw, desiredYaw, maxYawStep);
        npc.setYRot(newYaw);
        npc.setYBodyRot(newYaw);
        npc.setYHeadRot(newYaw);

        // Pitch (vertical look)
        float desiredPitch = (float) (-Math.toDegrees(Math.atan2(dy, horizontalDist)));
        // Pitch is not stepped, only clamped to plus or minus 45 degrees.
        desiredPitch = Math.max(-45.0f, Math.min(45.0f, desiredPitch));

        npc.setXRot(desiredPitch);
    }

    /**
     * Wrapping makes the turn go the short way: current 170 and target -170 give -340, wrapped to
     * 20, clamped to 12, result 182. The sum is not re-wrapped, so yaw can leave [-180, 180).
     */
    private static float stepAngle(float current, float target, float maxStep) {
        float delta = wrapDegrees(target - current);

        if (delta > maxStep) delta = maxStep;
        if (delta < -maxStep) delta = -maxStep;

        return current + delta;
    }

    /**
     * Java's % keeps the sign, so after it the value lies in (-360, 360); the two shifts bring it
     * to [-180, 180).
     */
    private static float wrapDegrees(float deg) {
        deg %= 360.0f;
        if (deg >= 180.0f) deg -= 360.0f;
        if (deg < -180.0f) deg += 360.0f;
        return deg;
    }
}
