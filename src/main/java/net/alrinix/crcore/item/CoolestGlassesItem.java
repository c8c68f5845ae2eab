package net.alrinix.crcore.item;

import io.wispforest.accessories.api.AccessoriesAPI;
import io.wispforest.accessories.api.Accessory;

import net.minecraft.world.item.Item;

/** Head-worn accessory; worn or held, it allows Mega Evolution without a keystone (MegaShowdownCompat). */
public final class CoolestGlassesItem extends Item implements Accessory {
    public CoolestGlassesItem(Item.Properties properties) {
        super(properties);
        AccessoriesAPI.registerAccessory(this, this);
    }
}
