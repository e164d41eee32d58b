/*
 * Checks PNG bytes against size, signature and header rules and reads their dimensions, validates
 * dimension ranges, computes a capped preview size, and classifies API paths by prefix.
 */
package pro.rentenix.client;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ImagePolicy {
	public static final int MAX_BYTES = 8 * 1024 * 1024;
	public static final int MAX_DIMENSION = 4096;
	public static final int PREVIEW_SIDE = 1024;

	private static final byte[] SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };

	public record Size(int width, int height) {
	}

	public static Size dimensions(byte[] png) {
		// The array must be at most MAX_BYTES, start with SIGNATURE and carry the letters IHDR at
		// offsets 12 to 15; the length check also guarantees that bytes 16 to 23 exist.
		if (png.length < 33 || png.length > MAX_BYTES
				|| !Arrays.equals(Arrays.copyOf(png, 8), SIGNATURE)
				|| png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') {
			throw new IllegalArgumentException("invalid_image");
		}

		var input = ByteBuffer.wrap(png);
		// ByteBuffer reads big-endian by default, so offsets 16 and 20 give 32-bit width and
		// height; a value with the top bit set comes out negative and fails validate.
		int width = input.getInt(16);
		int height = input.getInt(20);
		validate(width, height);
		return new Size(width, height);
	}

	public static void validate(int width, int height) {
		if (width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
			throw new IllegalArgumentException("invalid_image_dimensions");
		}
	}

	public static boolean exact(String path) {
		return path.startsWith("/api/skins/") || path.startsWith("/api/avatars/");
	}

	public static Size preview(int width, int height) {
		validate(width, height);
		// Scale is capped at 1 so small images keep their size. For example, 4096x2048 scales by
		// 0.25 to 1024x512, 800x600 stays 800x600, and 4096x1 rounds to 1024x0 before the floor of
		// 1 lifts the height.
		double scale = Math.min(1.0, PREVIEW_SIDE / (double) Math.max(width, height));
		return new Size(
				Math.max(1, (int) Math.round(width * scale)),
				Math.max(1, (int) Math.round(height * scale)));
	}
}
