/*
 * Accessory renderer that draws the worn item stack at the wearer's head. When the model is
 * humanoid, it moves the pose onto the head part. It then applies a fixed offset, a 0.8 scale and
 * a half-turn about X, and renders the stack with the HEAD display context. The pose is restored
 * at the end.
 */
package net.alrinix.crcore.neoforge.client.accessories;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.wispforest.accessories.api.client.AccessoryRenderer;
import io.wispforest.accessories.api.slot.SlotReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class HeadRenderer implements AccessoryRenderer {
    @Override
    public <M extends LivingEntity> void render(ItemStack stack, SlotReference reference, PoseStack poseStack,
                                                EntityModel<M> model, MultiBufferSource multiBufferSource, int light,
                                                float limbSwing, float limbSwingAmount, float partialTick,
                                                float ageInTicks, float netHeadYaw, float headPitch) {
        // This push and the matching pop at the end keep these transforms from leaking into
        // whatever the pose stack draws next.
        poseStack.pushPose();

        // For models that are not humanoid this step is skipped, and the item is placed relative
        // to the model's root pose instead of the head.
        if (model instanceof HumanoidModel<?> humanoid)
            humanoid.head.translateAndRotate(poseStack);

        // Fixed offsets along y and z, applied after the head transform so that the item follows
        // the head's yaw and pitch.
        poseStack.translate(0, -0.25, -0.1);
        poseStack.scale(0.8f, 0.8f, 0.8f);
        poseStack.mulPose(Axis.XP.rotationDegrees(180));

        LivingEntity entity = reference.entity();

        // Overlay 0 and seed 0 are passed, and the level comes from the wearer through the slot
        // reference rather than from the model.
        Minecraft.getInstance().getItemRenderer()
                .renderStatic(stack, ItemDisplayContext.HEAD, light, 0, poseStack, multiBufferSource,
                        entity.level(), 0);

        poseStack.popPose();
    }
}
