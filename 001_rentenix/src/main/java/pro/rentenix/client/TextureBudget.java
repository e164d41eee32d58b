/*
 * Tracks the estimated memory of loaded images by key and decides which keys must be dropped to
 * stay within 64 MiB and 48 entries. put first validates the size, then replaces any earlier
 * weight for the key, then evicts from the least recently used end and returns the evicted keys.
 * The bytes field stays equal to the sum of the stored weights through put, remove and clear.
 */
package pro.rentenix.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Client texture memory and count budget for images. */
public final class TextureBudget {
	public static final long MAX_BYTES = 64L * 1024L * 1024L;
	public static final int MAX_COUNT = 48;

	/**
	 * The access-order flag makes get move a key to the end, so iteration starts at the least
	 * recently used key.
	 */
	private final Map<String, Long> weights = new LinkedHashMap<>(MAX_COUNT, 0.75F, true);
	private long bytes;

	public void touch(String key) {
		weights.get(key);
	}

	/** Inserts or replaces one image, then evicts least-recently-used keys that are not {@code pinned}. */
	public List<String> put(String key, int width, int height, String pinned) {
		ImagePolicy.validate(width, height);
		// Four bytes per pixel, e.g. 1024 by 1024 weighs 4,194,304 bytes.
		var weight = 4L * width * height;
		var replaced = weights.remove(key);
		if (replaced != null)
			bytes -= replaced;
		weights.put(key, weight);
		bytes += weight;
		var evicted = new ArrayList<String>();
		var entries = weights.entrySet().iterator();
		// If only the pinned key is left over budget, the iterator runs out and the map stays over
		// the limit.
		while ((bytes > MAX_BYTES || weights.size() > MAX_COUNT) && entries.hasNext()) {
			var entry = entries.next();
			if (entry.getKey().equals(pinned))
				continue;
			bytes -= entry.getValue();
			evicted.add(entry.getKey());
			entries.remove();
		}
		return evicted;
	}

	public boolean contains(String key) {
		return weights.containsKey(key);
	}

	public long bytes() {
		return bytes;
	}

	public int size() {
		return weights.size();
	}

	public void remove(String key) {
		var removed = weights.remove(key);
		if (removed != null)
			bytes -= removed;
	}

	public void clear() {
		weights.clear();
		bytes = 0;
	}
}
