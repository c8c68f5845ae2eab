// Stand-in for Minecraft 1.21.1's ArmorItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item {
    protected final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    // Right-click puts the held piece on and hands back what was worn.
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Always swaps and succeeds: the game refuses a cursed or identical worn piece and keeps
        // the held stack in creative.
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(type.getSlot()).copy();
        player.setItemSlot(type.getSlot(), held.copy());
        held.setCount(0);
        return InteractionResultHolder.success(worn.isEmpty() ? held : worn);
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }
    }
}
