/*
 * Builds and registers a feet-only armor model for the trainer sprint shoes item.
 * registerLayerDefinitions must run first so that create() can bake MODEL_LAYER. The client
 * extension then bakes one instance on first use and returns it for the feet slot only. The mesh
 * is a humanoid skeleton whose head, body and arm parts are empty. Its leg parts carry the boxes
 * from BOXES, which createFoot rescales and moves into each leg's local space.
 */
package net.alrinix.crcore.neoforge.client.armor;

import net.alrinix.crcore.neoforge.CRItemsNeoForge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class TrainerSprintShoesArmorModel extends HumanoidModel<LivingEntity> {

    /**
     * Key under which the shoe mesh is registered and later looked up by create(), so both sides
     * must use this same location.
     */
    private static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "trainer_sprint_shoes"), "main");

    /**
     * Scales the Y and Z extents and offsets of every box, while X uses MODEL_SCALE_X, so the
     * shoes come out proportionally wider than the source boxes.
     */
    private static final float MODEL_SCALE = 0.79695f;

    private static final float MODEL_SCALE_X = 1.07525f;

    public TrainerSprintShoesArmorModel(ModelPart root) {
        super(root);
    }

    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(MODEL_LAYER, TrainerSprintShoesArmorModel::createLayer);
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private HumanoidModel<?> model;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
                    EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
                // Any slot other than FEET gets the original model back unchanged.
                if (equipmentSlot != EquipmentSlot.FEET) {
                    return original;
                }
                // The model is baked on the first feet request rather than at registration, then
                // reused for every entity wearing the item.
                if (this.model == null) {
                    this.model = TrainerSprintShoesArmorModel.create();
                }
                return this.model;
            }
        }, new Item[] { CRItemsNeoForge.TRAINER_SPRINT_SHOES.get() });
    }

    public static HumanoidModel<?> create() {
        // bakeLayer resolves MODEL_LAYER against the definitions added through
        // registerLayerDefinitions, so this only works after that registration has run.
        ModelPart root = Minecraft.getInstance().getEntityModels().bakeLayer(MODEL_LAYER);
        return new TrainerSprintShoesArmorModel(root);
    }

    private static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // HumanoidModel's constructor looks up all seven child parts by name, so the unused parts
        // are still created, just with no cubes.
        root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        // The pivot offsets follow the standard humanoid layout, so copied leg poses swing each
        // shoe about the same point as the wearer's leg.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5.0f, 2.0f, 0.0f));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5.0f, 2.0f, 0.0f));
        root.addOrReplaceChild("right_leg", createFoot(false), PartPose.offset(-1.9f, 12.0f, 0.0f));
        root.addOrReplaceChild("left_leg", createFoot(true), PartPose.offset(1.9f, 12.0f, 0.0f));

        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Collects one shoe's boxes and converts them to leg-local coordinates. X is measured from
     * that shoe's center column and scaled by MODEL_SCALE_X. Y and Z are reversed and scaled by
     * MODEL_SCALE, so source points 6 and 4 land at 12 and 2.
     */
    private static CubeListBuilder createFoot(boolean leftFoot) {
        CubeListBuilder builder = CubeListBuilder.create();
        for (float[] box : BOXES) {
            // Boxes whose X center lies past 8 belong to the left shoe.
            boolean boxLeft = ((box[0] + box[3]) * 0.5f) > 8.0f;
            if (boxLeft != leftFoot) {
                continue;
            }

            // The right shoe is centered on source X 5 and the left on X 11, so each shoe ends up
            // centered on its own leg pivot.
            float sourcePartCenterX = boxLeft ? 11.0f : 5.0f;
            // In the first row, center X 5 selects the right shoe, so the origin is 1.07525 * (3 -
            // 5) = -2.1505 and the width is 1.07525 * 4 = 4.301.
            float inflatedOriginX = MODEL_SCALE_X * (box[0] - sourcePartCenterX);
            // The origin comes from the max corner because source Y grows upward while model Y
            // grows downward. For the first row, 12 - 0.79695 * (7 - 6) = 11.20305, plus a height
            // of 0.79695, so the box ends at Y 12.
            float inflatedOriginY = 12.0f - MODEL_SCALE * (box[4] - 6.0f);
            // Z is reversed the same way: the first row gives 2 - 0.79695 * (12 - 4) = -4.3756,
            // with depth 6.3756 ending at Z 2.
            float inflatedOriginZ = 2.0f - MODEL_SCALE * (box[5] - 4.0f);
            float inflatedSizeX = MODEL_SCALE_X * (box[3] - box[0]);
            float inflatedSizeY = MODEL_SCALE * (box[4] - box[1]);
            float inflatedSizeZ = MODEL_SCALE * (box[5] - box[2]);
            // The hints only pick a 32-pixel quadrant of the 64 by 64 texture: 8 or more gives 32,
            // lower gives 0, so the first row's (2, 10) becomes (0, 32).
            int texU = box[6] >= 8.0f ? 32 : 0;
            int texV = box[7] >= 8.0f ? 32 : 0;

            builder.texOffs(texU, texV).addBox(inflatedOriginX, inflatedOriginY, inflatedOriginZ, inflatedSizeX,
                    inflatedSizeY, inflatedSizeZ);
        }
        return builder;
    }

    // Each row: minX, minY, minZ, maxX, maxY, maxZ, texture U hint, texture V hint.
    private static final float[][] BOXES = new float[][] {
            { 3.0f, 6.0f, 4.0f, 7.0f, 7.0f, 12.0f, 2.0f, 10.0f },
            { 3.0f, 7.0f, 4.0f, 7.0f, 8.0f, 12.0f, 2.0f, 2.0f },
            { 4.0f, 8.0f, 9.0f, 6.0f, 9.0f, 11.0f, 10.0f, 2.0f },
            { 4.0f, 8.0f, 11.0f, 6.0f, 9.0f, 12.0f, 2.0f, 2.0f },
            { 3.0f, 9.0f, 6.0f, 4.0f, 10.0f, 9.0f, 10.0f, 2.0f },
            { 6.0f, 9.0f, 6.0f, 7.0f, 10.0f, 9.0f, 10.0f, 2.0f },
            { 4.0f, 9.0f, 8.0f, 6.0f, 10.0f, 9.0f, 10.0f, 2.0f },
            { 4.0f, 9.0f, 7.0f, 6.0f, 10.0f, 8.0f, 2.0f, 2.0f },
            { 4.0f, 9.0f, 9.0f, 6.0f, 10.0f, 10.0f, 10.0f, 2.0f },
            { 2.9f, 8.5f, 5.0f, 3.0f, 9.5f, 8.0f, 2.0f, 2.0f },
            { 4.0f, 8.0f, 5.0f, 6.0f, 8.25f, 9.0f, 2.0f, 2.0f },
            { 3.0f, 8.0f, 5.0f, 4.0f, 9.0f, 10.0f, 10.0f, 2.0f },
            { 6.0f, 8.0f, 5.0f, 7.0f, 9.0f, 10.0f, 10.0f, 2.0f },
            { 3.0f, 8.0f, 4.0f, 7.0f, 10.0f, 5.0f, 10.0f, 2.0f },
            { 3.0f, 8.0f, 5.0f, 4.0f, 10.0f, 6.0f, 10.0f, 2.0f },
            { 6.0f, 8.0f, 5.0f, 7.0f, 10.0f, 6.0f, 10.0f, 2.0f },
            { 9.0f, 6.0f, 4.0f, 13.0f, 7.0f, 12.0f, 2.0f, 10.0f },
            { 9.0f, 7.0f, 4.0f, 13.0f, 8.0f, 12.0f, 2.0f, 2.0f },
            { 12.9f, 8.5f, 5.0f, 13.1f, 9.5f, 8.0f, 2.0f, 2.0f },
            { 10.0f, 8.0f, 9.0f, 12.0f, 9.0f, 11.0f, 10.0f, 2.0f },
            { 12.0f, 8.0f, 10.0f, 13.0f, 9.0f, 11.0f, 2.0f, 2.0f },
            { 9.0f, 8.0f, 10.0f, 10.0f, 9.0f, 11.0f, 2.0f, 2.0f },
            { 6.0f, 8.0f, 10.0f, 7.0f, 9.0f, 11.0f, 2.0f, 2.0f },
            { 3.0f, 8.0f, 10.0f, 4.0f, 9.0f, 11.0f, 2.0f, 2.0f },
            { 10.0f, 8.0f, 11.0f, 12.0f, 9.0f, 12.0f, 2.0f, 2.0f },
            { 9.0f, 9.0f, 6.0f, 10.0f, 10.0f, 9.0f, 10.0f, 2.0f },
            { 12.0f, 9.0f, 6.0f, 13.0f, 10.0f, 9.0f, 10.0f, 2.0f },
            { 10.0f, 9.0f, 7.0f, 12.0f, 10.0f, 8.0f, 2.0f, 2.0f },
            { 10.0f, 9.0f, 8.0f, 12.0f, 10.0f, 9.0f, 10.0f, 2.0f },
            { 10.0f, 9.0f, 9.0f, 12.0f, 10.0f, 10.0f, 10.0f, 2.0f },
            { 10.0f, 8.0f, 5.0f, 12.0f, 8.25f, 9.0f, 2.0f, 2.0f },
            { 9.0f, 8.0f, 5.0f, 10.0f, 9.0f, 10.0f, 10.0f, 2.0f },
            { 12.0f, 8.0f, 5.0f, 13.0f, 9.0f, 10.0f, 10.0f, 2.0f },
            { 9.0f, 8.0f, 4.0f, 13.0f, 10.0f, 5.0f, 10.0f, 2.0f },
            { 9.0f, 8.0f, 5.0f, 10.0f, 10.0f, 6.0f, 10.0f, 2.0f },
            { 12.0f, 8.0f, 5.0f, 13.0f, 10.0f, 6.0f, 10.0f, 2.0f },
    };
}
