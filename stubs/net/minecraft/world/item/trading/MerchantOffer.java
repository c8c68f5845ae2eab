// Stand-in for Minecraft 1.21.1's MerchantOffer: only the members this mod calls.
package net.minecraft.world.item.trading;

public class MerchantOffer {
}
