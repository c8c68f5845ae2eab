/*
 * Draws the trainer sprint shoes while they sit in an accessories slot, using its own baked copy
 * of TrainerSprintShoesArmorModel. Only the two leg parts are shown, posed from the wearer's
 * humanoid model, so the shoes follow leg movement.
 */
package net.alrinix.crcore.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.wispforest.accessories.api.client.AccessoryRenderer;
import io.wispforest.accessories.api.slot.SlotReference;

import net.alrinix.crcore.config.CRCoreClientConfig;
import net.alrinix.crcore.neoforge.client.armor.TrainerSprintShoesArmorModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class TrainerSprintShoesAccessoryRenderer implements AccessoryRenderer {

    private static final ResourceLocation TEXTURE = ResourceLocation
            .fromNamespaceAndPath("cobblemonrealms", "textures/models/armor/trainer_sprint_shoes_layer_1.png");

    private TrainerSprintShoesArmorModel shoesModel;

    @Override
    public boolean shouldRender(boolean equipped) {
        // The shoes draw only when equipped and while the client option that hides them in this
        // slot is off.
        return equipped && !CRCoreClientConfig.HIDE_TRAINER_SPRINT_SHOES_IN_ACCESSORIES_SLOT.get();
    }

    @Override
    public <M extends LivingEntity> void render(ItemStack stack, SlotReference reference, PoseStack poseStack,
            EntityModel<M> model, MultiBufferSource multiBufferSource, int light, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {

        // Leg poses can only be copied from a humanoid model, so other entity models draw nothing.
        if (!(model instanceof HumanoidModel<?> humanoidModel)) {
            return;
        }

        if (this.shoesModel == null) {
            // The cast holds because create() always constructs a TrainerSprintShoesArmorModel.
            this.shoesModel = (TrainerSprintShoesArmorModel) TrainerSprintShoesArmorModel.create();
        }

        // Hiding every part and then re-enabling just the legs keeps the empty head, body and arm
        // parts out of the render.
        this.shoesModel.setAllVisible(false);
        this.shoesModel.leftLeg.copyFrom(humanoidModel.leftLeg);
        this.shoesModel.rightLeg.copyFrom(humanoidModel.rightLeg);
        this.shoesModel.leftLeg.visible = true;
        this.shoesModel.rightLeg.visible = true;

        // 0xFFFFFFFF is an opaque white tint, so the texture keeps its own colors.
        this.shoesModel.renderToBuffer(poseStack,
                multiBufferSource.getBuffer(RenderType.armorCutoutNoCull(TEXTURE)),
                light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }
}
