// Stand-in for Cobblemon's PosableModel: only the profile scale this mod reads (no geometry is loaded).
package com.cobblemon.mod.common.client.render.models.blockbench;

public class PosableModel {
    private final float profileScale;

    public PosableModel(float profileScale) { this.profileScale = profileScale; }

    public float getProfileScale() { return profileScale; }
}
