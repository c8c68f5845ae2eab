// Stand-in for JourneyMap's EntityDTO: only the icon location this mod reads.
package journeymap.client.model.entity;

import net.minecraft.resources.ResourceLocation;

public class EntityDTO {
    public transient ResourceLocation entityIconLocation;
}
