// Stand-in for Minecraft 1.21.1's LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health = getMaxHealth();
    public float yBodyRot, yHeadRot;
    protected boolean dead;
    protected List<ItemEntity> captureDrops;
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    @Override public void tick() {
        super.tick();
        activeEffects.values().removeIf(e -> !e.tick());
        updateEquipmentModifiers();
    }

    // As the real game does each tick: the attribute modifiers of equipment that changed are swapped.
    private void updateEquipmentModifiers() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot), before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.isSameItemSameComponents(now, before) && now.getCount() == before.getCount()) continue;
            for (var e : before.getItem().getDefaultAttributeModifiers().modifiers())
                if (!before.isEmpty() && e.slot().test(slot)) getAttribute(e.attribute()).removeModifier(e.modifier().id());
            for (var e : now.getItem().getDefaultAttributeModifiers().modifiers())
                if (!now.isEmpty() && e.slot().test(slot)) {
                    getAttribute(e.attribute()).removeModifier(e.modifier().id());
                    getAttribute(e.attribute()).addTransientModifier(e.modifier());
                }
            lastEquipment.put(slot, now.copy());
        }
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    /**
     * This is fixed at 20 here and ignores the max-health attribute and its modifiers; the game
     * reads it from that attribute.
     */
    public float getMaxHealth() { return 20; }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    // NeoForge's hooks: incoming damage may be cancelled or changed; death may be cancelled; drops and experience too.
    @Override public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying() || amount <= 0) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        // Damage comes straight off health here, with no armor, effect or absorption reduction and
        // no hurt cooldown; the game applies all of these.
        setHealth(health - event.getAmount());
        if (isDeadOrDying()) die(source);
        return true;
    }
    public void die(DamageSource source) {
        if (dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            setHealth(1);
            return;
        }
        dead = true;
        captureDrops = new ArrayList<>();
        // Only equipment is dropped here; the game's death also rolls the loot table and custom
        // death loot.
        dropEquipment();
        List<ItemEntity> drops = captureDrops;
        captureDrops = null;
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, true)).isCanceled())
            drops.forEach(level()::addFreshEntity);
        // Experience is always reported as 0 here; the game starts from the entity's experience
        // reward.
        NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, source.getEntity() instanceof Player p ? p : null, 0));
    }
    protected void dropEquipment() {}

    /**
     * This only stores or replaces the effect; the game merges it with an existing one, fires
     * NeoForge's effect events and applies the effect's attribute modifiers.
     */
    public boolean addEffect(MobEffectInstance effect) { activeEffects.put(effect.getEffect(), effect); return true; }
    public boolean addEffect(MobEffectInstance effect, Entity source) { return addEffect(effect); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slotFor(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(slotFor(hand), stack); }
    private static EquipmentSlot slotFor(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }

    public void setYHeadRot(float rot) { yHeadRot = rot; }
    public void setYBodyRot(float rot) { yBodyRot = rot; }
}
