// Stand-in for Minecraft 1.21.1's ResourceLocation: a validated namespace:path id.
package net.minecraft.resources;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

/**
 * Keeps a namespace and a path limited to lowercase letters, digits, underscore, dot and hyphen,
 * with slash allowed only in the path. parse fills an empty or missing namespace with minecraft.
 */
public record ResourceLocation(String namespace, String path) implements Comparable<ResourceLocation> {
    @Override public int compareTo(ResourceLocation o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }

    public static final Codec<ResourceLocation> CODEC = Codec.of(j -> parse(j.getAsString()), id -> new JsonPrimitive(id.toString()));

    public ResourceLocation {
        if (!namespace.chars().allMatch(c -> validChar(c) && c != '/') || !path.chars().allMatch(ResourceLocation::validChar)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        }
    }

    private static boolean validChar(int c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/';
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation("minecraft", path); }

    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id)
                : new ResourceLocation(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
    }

    public static ResourceLocation tryParse(String id) {
        try {
            return parse(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public ResourceLocation withPath(String newPath) { return new ResourceLocation(namespace, newPath); }

    @Override public String toString() { return namespace + ":" + path; }
}
