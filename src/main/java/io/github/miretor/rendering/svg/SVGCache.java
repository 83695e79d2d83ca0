/*
 * Rasterizes SVG resources into textures, one per resource and pixel size, and remembers which
 * size-specific keys were already requested. load registers a transparent texture under the key at
 * once and returns that key. A background task then rasterizes the SVG and schedules the texture
 * upload on the main thread. The remembered keys are cleared on each client resource reload.
 */
package io.github.miretor.rendering.svg;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.lwjgl.system.MemoryUtil;

@Slf4j
public class SVGCache {

    private static final SVGCache INSTANCE = new SVGCache();

    public static SVGCache getInstance() {
        return INSTANCE;
    }

    private final ObjectSet<Identifier> cache = new ObjectOpenHashSet<>();

    private final Minecraft minecraft;

    private SVGCache() {
        minecraft = Minecraft.getInstance();
        // Clearing on reload makes the next load of each key register and rasterize again.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(Identifier.fromNamespaceAndPath("miretor-rendering", "svgcache"), (ResourceManagerReloadListener) manager -> cache.clear());
    }

    public Identifier load(Identifier loc, float w, float h) {
        // Raw float bits make exact sizes distinct, e.g. w=16f, h=16f gives suffix
        // "/1098907648x1098907648".
        Identifier key = loc.withSuffix("/" + Float.floatToIntBits(w) + "x" + Float.floatToIntBits(h));
        if (!cache.contains(key)) {
            // Marked before loading, so repeat calls return the key immediately even while
            // rasterization is pending or after it failed.
            cache.add(key);
            Optional<Resource> res = minecraft.getResourceManager().getResource(loc);
            if (res.isEmpty()) {
                minecraft.getTextureManager().register(key, new DynamicTexture(key::toString, MissingTextureAtlasSprite.generateMissingImage()));
                // Only this first call returns the shared missing location; later calls get the
                // key, which holds its own missing image.
                return MissingTextureAtlasSprite.getLocation();
            }

            // Adding 0.5 before truncating rounds positive sizes to nearest, e.g. 15.5 becomes 16.
            var image = new NativeImage(NativeImage.Format.RGBA, (int) (w + 0.5), (int) (h + 0.5), false);

            // Zeroed RGBA bytes keep the texture transparent until rasterized pixels are uploaded.
            MemoryUtil.memSet(image.getPointer(), 0, (long) image.getHeight() * image.getWidth() * 4L);

            var tex = new DynamicTexture(key::toString, image);
            minecraft.getTextureManager().register(key, tex);

            // Rasterize off-thread, then upload the filled image on the main thread
            CompletableFuture.runAsync(() -> {
                try (var in = res.get().open()) {
                    var img = BatikAdapter.rasterizeSvg(in, w, h);
                    // Rasterized bytes pass through a freed-after native buffer into the image's
                    // pixel memory.
                    var buf = MemoryUtil.memAlloc(img.length);
                    buf.put(img).flip();
                    MemoryUtil.memCopy(MemoryUtil.memAddress(buf), image.getPointer(), img.length);
                    MemoryUtil.memFree(buf);
                    minecraft.execute(tex::upload);
                } catch (Exception e) {
                    log.error("Failed to load SVG resource! ", e);
                    // The key gets its own missing texture, registered on the main thread.
                    minecraft.execute(() -> minecraft.getTextureManager().register(key, new DynamicTexture(key::toString, MissingTextureAtlasSprite.generateMissingImage())));
                }
            });
        }
        return key;
    }

}
