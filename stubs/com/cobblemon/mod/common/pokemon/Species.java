// Stand-in for Cobblemon's Species: only the members this mod calls.
package com.cobblemon.mod.common.pokemon;

import java.util.List;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public record Species(ResourceLocation id, FormData standardForm, List<FormData> forms) {
    public ResourceLocation getResourceIdentifier() { return id; }

    public MutableComponent getTranslatedName() {
        String n = id.getPath();
        return Component.translatableWithFallback("cobblemon.species." + n + ".name", Character.toUpperCase(n.charAt(0)) + n.substring(1));
    }

    public FormData getForm(Set<String> aspects) {
        return forms.stream().filter(f -> aspects.contains(f.name())).findFirst().orElse(standardForm);
    }
}
