// Stand-in for Minecraft 1.21.1's ProjectileUtil: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    // The nearest entity (other than the shooter) whose box the segment start-end crosses.
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB area, Predicate<Entity> filter, double maxDistSqr) {
        return hit(shooter.level(), shooter, start, end, area, filter, 0, maxDistSqr);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB area, Predicate<Entity> filter) {
        return hit(level, projectile, start, end, area, filter, 0.3, Double.MAX_VALUE);
    }

    /**
     * Unlike the game, this never passes over an entity riding the same root vehicle as the
     * shooter; it wins whenever it is nearest.
     */
    private static EntityHitResult hit(Level level, Entity except, Vec3 start, Vec3 end, AABB area, Predicate<Entity> filter, double margin, double maxDistSqr) {
        EntityHitResult best = null;
        double bestDist = maxDistSqr;
        for (Entity e : level.getEntities(except, area, filter)) {
            AABB box = e.getBoundingBox().inflate(margin + e.getPickRadius());
            Optional<Vec3> hit = box.contains(start) ? Optional.of(start) : box.clip(start, end);
            if (hit.isEmpty()) continue;
            double d = start.distanceToSqr(hit.get());
            if (d < bestDist) {
                best = new EntityHitResult(e, hit.get());
                bestDist = d;
            }
        }
        return best;
    }
}
