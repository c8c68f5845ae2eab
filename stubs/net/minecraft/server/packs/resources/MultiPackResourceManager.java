// Stand-in for Minecraft 1.21.1's MultiPackResourceManager: the classpath's assets/ or data/ as the only pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final String root;

    /**
     * Takes no pack list: files come from the context class loader's classpath, whereas
     * Minecraft's constructor takes the packs to read.
     */
    public MultiPackResourceManager(PackType type) { this.root = type.getDirectory(); }

    private static ClassLoader loader() { return Thread.currentThread().getContextClassLoader(); }

    /**
     * When several classpath entries hold the file, the class loader returns the first, whereas
     * Minecraft returns the copy from the highest-priority pack.
     */
    @Override public Optional<Resource> getResource(ResourceLocation id) {
        return Optional.ofNullable(loader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);
    }

    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        try {
            for (URL base : Collections.list(loader().getResources(root))) {
                if (base.getProtocol().equals("jar")) {
                    JarURLConnection c = (JarURLConnection) base.openConnection();
                    try (JarFile jar = new JarFile(Path.of(c.getJarFileURL().toURI()).toFile())) {
                        for (JarEntry e : Collections.list(jar.entries()))
                            if (!e.isDirectory() && e.getName().startsWith(root + "/"))
                                add(out, e.getName().substring(root.length() + 1), new URL("jar:" + c.getJarFileURL() + "!/" + e.getName()), path, filter);
                    }
                } else {
                    Path dir = Path.of(base.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                            add(out, dir.relativize(f).toString().replace('\\', '/'), f.toUri().toURL(), path, filter);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    // name is "<namespace>/<path>" under the pack root; the first classpath entry wins.
    private static void add(Map<ResourceLocation, Resource> out, String name, URL url, String path, Predicate<ResourceLocation> filter) {
        int slash = name.indexOf('/');
        if (slash < 0 || !name.startsWith(path + "/", slash + 1)) return;
        ResourceLocation id = ResourceLocation.tryParse(name.substring(0, slash) + ":" + name.substring(slash + 1));
        if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(url));
    }
}
