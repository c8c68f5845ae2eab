/*
 * Sets the native window icon and title. It loads six PNG icons from the classpath, decodes them
 * with STB into RGBA pixels and passes them to GLFW, then sets a fixed title. The client tick
 * listener calls tick, which reapplies both on every call for the first 200 calls and on every
 * 40th call after that. Each attempt reads and decodes the files from scratch. A failure is logged
 * at debug level and returns false, and a later tick tries again.
 */
package net.alrinix.crcore.neoforge.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Sets the native GLFW window icon and title for CRCore, reapplying them periodically
 * in case the window resets them.
 */
public final class CRCoreWindowIcon {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Array order gives the image index in the GLFW buffer; GLFW picks the image whose size best
     * fits each place it shows an icon.
     */
    private static final String[] ICONS = {
        "/assets/cobblemonrealms/textures/window/icon_16.png",
        "/assets/cobblemonrealms/textures/window/icon_32.png",
        "/assets/cobblemonrealms/textures/window/icon_48.png",
        "/assets/cobblemonrealms/textures/window/icon_64.png",
        "/assets/cobblemonrealms/textures/window/icon_128.png",
        "/assets/cobblemonrealms/textures/window/icon_256.png"
    };

    public static final String WINDOW_TITLE = "Cobblemon Realms Modpack by PackMaker";
    /**
     * Counts tick calls since class load and drives the reapply schedule.
     */
    private static int tick = 0;
    /**
     * Keeps the info message to the first successful install, since later reapplies would
     * otherwise log it every time.
     */
    private static boolean firstSuccessLogged = false;

    private CRCoreWindowIcon() {}

    /** Called every client tick to recover from Minecraft window/icon resets shortly after startup. */
    public static void tick() {
        tick++;
        // For example, calls 1 to 200 all apply, call 201 is skipped and call 240 applies, then
        // call 280, and so on.
        if (tick <= 200 || tick % 40 == 0) {
            applyNow();
            applyTitleNow();
        }
    }

    public static boolean applyNow() {
        Minecraft mc = Minecraft.getInstance();
        // No window or handle yet means there is nothing to set; returning false leaves the retry
        // to a later tick.
        if (mc == null || mc.getWindow() == null) return false;
        long handle = mc.getWindow().getWindow();
        if (handle == 0L) return false;

        // The stack frame frees the GLFWImage buffer and the width, height and channel ints when
        // the try block exits; each icon takes three ints from it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GLFWImage.Buffer images = GLFWImage.malloc(ICONS.length, stack);
            ByteBuffer[] loaded = new ByteBuffer[ICONS.length];
            try {
                for (int i = 0; i < ICONS.length; i++) {
                    byte[] bytes = readResource(ICONS[i]);
                    // STB decodes from a direct buffer, so the bytes are copied into native
                    // memory, which the finally block below frees whether decoding works or not.
                    ByteBuffer encoded = MemoryUtil.memAlloc(bytes.length);
                    encoded.put(bytes).flip();

                    IntBuffer width = stack.mallocInt(1);
                    IntBuffer height = stack.mallocInt(1);
                    IntBuffer channels = stack.mallocInt(1);
                    ByteBuffer pixels;
                    try {
                        // Asking for 4 channels makes STB return RGBA, the format GLFW expects;
                        // channels then holds the file's own channel count, which is not used.
                        pixels = STBImage.stbi_load_from_memory(encoded, width, height, channels, 4);
                    } finally {
                        MemoryUtil.memFree(encoded);
                    }

                    if (pixels == null) {
                        // The throw passes through the finally block that frees the pixels decoded
                        // so far, and the outer catch then turns it into a false return.
                        throw new IOException("Unable to decode " + ICONS[i] + ": " + STBImage.stbi_failure_reason());
                    }

                    // Kept in loaded so the finally block can free it; GLFW copies the pixel data
                    // before glfwSetWindowIcon returns, so freeing afterwards is allowed.
                    loaded[i] = pixels;
                    images.position(i);
                    images.width(width.get(0));
                    images.height(height.get(0));
                    images.pixels(pixels);
                }
                // The loop left the position at the last image, so it is reset to 0 and GLFW reads
                // all six entries.
                images.position(0);
                GLFW.glfwSetWindowIcon(handle, images);
                if (!firstSuccessLogged) {
                    firstSuccessLogged = true;
                    LOGGER.info("[CRCore] Cobblemon Realms native window icon installed and guarded against resets.");
                }
                return true;
            } finally {
                for (ByteBuffer pixels : loaded) {
                    if (pixels != null) STBImage.stbi_image_free(pixels);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable covers both IO and decode failures and native or state errors, so
            // one failed attempt never reaches the tick listener.
            LOGGER.debug("[CRCore] Window icon application deferred/failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Re-apply the custom window title in case it was reset.
     */
    public static boolean applyTitleNow() {
        Minecraft mc = Minecraft.getInstance();
        // Applies the same window checks as applyNow, so a missing window or handle returns false
        // and a later tick retries.
        if (mc == null || mc.getWindow() == null) return false;
        long handle = mc.getWindow().getWindow();
        if (handle == 0L) return false;

        try {
            GLFW.glfwSetWindowTitle(handle, WINDOW_TITLE);
            return true;
        } catch (Throwable t) {
            LOGGER.debug("[CRCore] Window title application deferred/failed: {}", t.toString());
            return false;
        }
    }

    private static byte[] readResource(String path) throws IOException {
        // The leading slash makes the path absolute from the classpath root; a missing file gives
        // a null stream, which becomes an IOException.
        try (InputStream in = CRCoreWindowIcon.class.getResourceAsStream(path)) {
            if (in == null) throw new IOException("Missing resource " + path);
            return in.readAllBytes();
        }
    }
}
