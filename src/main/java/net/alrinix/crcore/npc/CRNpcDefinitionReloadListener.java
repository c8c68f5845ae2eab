/*
 * Loads NPC definitions from JSON files in the crnpc/definitions resource directory on each reload
 * and replaces the contents of CRNpcRegistry with them. Each file becomes one CRNpcDefinition; a
 * file that fails to parse is logged and skipped while the rest still load.
 */
package net.alrinix.crcore.npc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public class CRNpcDefinitionReloadListener extends SimpleJsonResourceReloadListener {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().create();
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("crcore", "npc_definitions");

    public CRNpcDefinitionReloadListener() {
        super(GSON, "crnpc/definitions");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
        // Clearing first means definitions removed from the data packs disappear on reload instead
        // of lingering from the previous load.
        CRNpcRegistry.clear();

        for (Map.Entry<ResourceLocation, JsonElement> entry : jsons.entrySet()) {
            try {
                JsonObject o = entry.getValue().getAsJsonObject();

                String id = getString(o, "id");
                String nameKey = getString(o, "nameKey");

                // Absent keys read as empty strings; an empty modelId or classEn becomes null, and
                // an empty classEs falls back to classEn, so a definition with only classEn gives
                // English and Spanish players the same class.
                String modelIdValue = getString(o, "modelId");
                ResourceLocation modelId = modelIdValue.isBlank() ? null : ResourceLocation.parse(modelIdValue);

                String classEnValue = getString(o, "classEn");
                ResourceLocation classEn = classEnValue.isBlank() ? null : ResourceLocation.parse(classEnValue);
                ResourceLocation classFr = ResourceLocation.parse(getString(o, "classFr"));
                String classEsValue = getString(o, "classEs");
                ResourceLocation classEs = classEsValue.isBlank() ? classEn : ResourceLocation.parse(classEsValue);

                String[] tags = getStringArray(o, "tags");

                CRNpcRegistry.register(new CRNpcDefinition(id, nameKey, modelId, classEn, classFr, classEs, tags));
            } catch (Exception e) {
                // Ignore un JSON invalide, mais ne casse pas tout
                LOGGER.warn("[CRCore] Skipping invalid NPC definition {}", entry.getKey(), e);
            }
        }
    }

    private static String getString(JsonObject o, String key) {
        if (!o.has(key)) return "";
        // A present but non-string value, such as an object, makes getAsString throw, which the
        // catch in apply turns into a skipped file.
        return o.get(key).getAsString();
    }

    private static String[] getStringArray(JsonObject o, String key) {
        if (!o.has(key)) return new String[0];
        JsonArray arr = o.getAsJsonArray(key);
        String[] out = new String[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            out[i] = arr.get(i).getAsString();
        }
        return out;
    }
}
