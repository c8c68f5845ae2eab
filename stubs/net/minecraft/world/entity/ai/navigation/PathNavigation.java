// Stand-in for Minecraft 1.21.1's PathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) { target = new Vec3(x, y, z); this.speed = speed; return true; }
    public boolean isDone() { return target == null; }
    public void stop() { target = null; }

    public void tick() {
        if (target == null) return;
        // Moves in a straight line through blocks, unlike Minecraft, which follows a computed
        // path.
        Vec3 d = target.subtract(mob.position());
        double step = 0.25 * speed;
        if (d.length() <= step) { mob.setPos(target); target = null; }
        else mob.setPos(mob.position().add(d.normalize().scale(step)));
    }
}
