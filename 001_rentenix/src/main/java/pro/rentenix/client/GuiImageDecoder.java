/*
 * Decodes image bytes into a NativeImage, meant to run on a two-thread daemon pool, and checks the
 * decoded size against the size ImagePolicy reads from the raw bytes. Paths under /api/skins/ go
 * through the SkinTextureInvoker normalizer. Other paths that ImagePolicy does not mark exact are
 * resized to ImagePolicy's preview size. Any failure closes whichever image is still held and
 * rethrows the error wrapped in CompletionException, so a CompletableFuture caller sees the real
 * error as the cause.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pro.rentenix.client.mixin.SkinTextureInvoker;

public final class GuiImageDecoder {
    /**
     * Daemon threads, so a pending decode never keeps the JVM alive; shutdown stops them with
     * shutdownNow, which interrupts running tasks.
     */
    public static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, Thread.ofPlatform().name("Rentenix image-", 0).daemon().factory());

    public static void shutdown() {
        WORKERS.shutdownNow();
    }

    public record Decoded(NativeImage pixels, float ratio) {}

    public static Decoded decode(String path, byte[] bytes) {
        var original = ImagePolicy.dimensions(bytes);
        NativeImage image = null;
        try {
            image = NativeImage.read(bytes);
            ImagePolicy.validate(image.getWidth(), image.getHeight());
            // A mismatch between the header-read size and the decoded size rejects the image, even
            // when both sizes pass validate.
            if (image.getWidth() != original.width() || image.getHeight() != original.height()) {
                throw new IOException("invalid_image_dimensions");
            }
            // The ratio is taken from the decoded size before any skin normalization or preview
            // resize, so a 1920x1080 source reports about 1.778 even when a smaller preview is
            // returned.
            float ratio = (float) image.getWidth() / image.getHeight();
            if (path.startsWith("/api/skins/")) {
                image = SkinTextureInvoker.rentenix$normalize(image, "Rentenix profile");
                if (image == null) throw new IOException("invalid_skin");
            } else if (!ImagePolicy.exact(path)) {
                var size = ImagePolicy.preview(image.getWidth(), image.getHeight());
                if (size.width() != image.getWidth() || size.height() != image.getHeight()) {
                    var preview = new NativeImage(size.width(), size.height(), false);
                    try {
                        image.resizeSubRectTo(0, 0, image.getWidth(), image.getHeight(), preview);
                    } catch (Throwable error) {
                        // The preview is not yet in image, so the outer catch would not close it;
                        // it is closed here before rethrowing.
                        preview.close();
                        throw error;
                    }
                    // The original is closed only after the copy succeeds, then replaced, so the
                    // returned record owns only the preview.
                    image.close();
                    image = preview;
                }
            }
            return new Decoded(image, ratio);
        } catch (Throwable error) {
            if (image != null) image.close();
            throw new CompletionException(error);
        }
    }
}
