/*
 * Boots that give a 15 percent movement speed bonus when worn in the feet armor slot or when
 * equipped as an accessory, but never both at once. As armor, the bonus comes from the default
 * attribute modifiers. As an accessory, it is added dynamically, but it is skipped while the same
 * item sits in the feet slot, and equipping is refused in that case. Each construction registers
 * the item as its own accessory handler.
 */
package net.alrinix.crcore.item;

import io.wispforest.accessories.api.AccessoriesAPI;
import io.wispforest.accessories.api.Accessory;
import io.wispforest.accessories.api.DropRule;
import io.wispforest.accessories.api.attributes.AccessoryAttributeBuilder;
import io.wispforest.accessories.api.slot.SlotReference;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;

public final class TrainerSprintShoesItem extends ArmorItem implements Accessory {
    /**
     * No defense values, zero toughness and knockback resistance, enchantability 15, leather equip
     * sound, leather as repair item, and one texture layer.
     */
    private static final Holder<ArmorMaterial> MATERIAL = Holder.direct(new ArmorMaterial(
        Map.of(),
        15,
        SoundEvents.ARMOR_EQUIP_LEATHER,
        () -> Ingredient.of(Items.LEATHER),
        List.of(new ArmorMaterial.Layer(
            ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "trainer_sprint_shoes")
        )),
        0.0F,
        0.0F
    ));

    private static final ResourceLocation SPEED_BONUS_ID =
        ResourceLocation.fromNamespaceAndPath("cobblemonrealms", "trainer_sprint_shoes_speed");

    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final speed by 1.15; for example, a total of 0.1 becomes
     * 0.115.
     */
    private static final AttributeModifier SPEED_BONUS =
        new AttributeModifier(SPEED_BONUS_ID, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    public TrainerSprintShoesItem(Item.Properties properties) {
        super(MATERIAL, ArmorItem.Type.BOOTS, properties);
        AccessoriesAPI.registerAccessory(this, this);
    }

    @Override
    public void getDynamicModifiers(ItemStack stack, SlotReference reference, AccessoryAttributeBuilder builder) {
        LivingEntity wearer = reference.entity();

        // Already worn as boots: the armor modifier applies, so skip the accessory bonus.
        if (wearer.getItemBySlot(EquipmentSlot.FEET).is(this)) {
            return;
        }

        // Reuses the armor modifier's id, amount and operation so both routes give the same bonus.
        builder.addExclusive(
            Attributes.MOVEMENT_SPEED,
            SPEED_BONUS_ID,
            SPEED_BONUS.amount(),
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    @Override
    public boolean canEquip(ItemStack stack, SlotReference reference) {
        // Pairs with the check in getDynamicModifiers: while this item is in the feet slot, it
        // cannot also go into an accessory slot.
        return !reference.entity().getItemBySlot(EquipmentSlot.FEET).is(this);
    }

    @Override
    public DropRule getDropRule(ItemStack stack, SlotReference reference, DamageSource source) {
        // KEEP for every damage source, so the accessory is not dropped on death.
        return DropRule.KEEP;
    }

    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        // Adds the speed bonus to the ArmorItem's own modifiers, active only in the feet slot
        // group.
        return super.getDefaultAttributeModifiers().withModifierAdded(
            Attributes.MOVEMENT_SPEED,
            SPEED_BONUS,
            EquipmentSlotGroup.FEET
        );
    }
}
