/*
 * Bridges a typed option value and a slider's 0..1 position through the option's
 * SliderableValueSet. It also formats the value for display and steps it through the range.
 */
package pro.rentenix.client;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.OptionInstance;

/**
 * Maps an option's value to a normalized 0..1 slider position and back.
 */
final class SettingsValue<T> {
	private final Supplier<T> read;
	private final Consumer<T> write;
	private final OptionInstance.SliderableValueSet<T> range;
	private final Function<T, String> format;
	private final Runnable changed;

	SettingsValue(Supplier<T> read, Consumer<T> write, OptionInstance.SliderableValueSet<T> range,
			Function<T, String> format, Runnable changed) {
		this.read = read;
		this.write = write;
		this.range = range;
		this.format = format;
		this.changed = changed;
	}

	@SuppressWarnings("unchecked")
	static <T> SettingsValue<T> option(OptionInstance<T> option, Function<T, String> format, Runnable changed) {
		// Only options whose value set is sliderable can be adapted; any other kind throws.
		if (option.values() instanceof OptionInstance.SliderableValueSet<?> range) {
			return new SettingsValue<>(option::get, option::set, (OptionInstance.SliderableValueSet<T>) range, format, changed);
		}
		throw new IllegalArgumentException("Option has no slider range");
	}

	double normalized() {
		// Clamps the range's result as well, so a stored value outside the range still draws
		// inside the track.
		return unit(range.toSliderValue(read.get()));
	}

	String display() {
		return format.apply(read.get());
	}

	void normalized(double value) {
		set(range.fromSliderValue(unit(value)));
	}

	void step(boolean forward) {
		T current = read.get();
		Optional<T> next = forward ? range.next(current) : range.previous(current);
		// When the range gives no discrete neighbour, the value is nudged by 1% of the slider, for
		// example from 0.50 to 0.51.
		if (next.isPresent()) set(next.get());
		else normalized(normalized() + (forward ? 0.01 : -0.01));
	}

	/** Writes the validated value and runs the change callback only if the stored value actually changed. */
	private void set(T proposed) {
		Optional<T> accepted = range.validateValue(proposed);
		// Invalid proposals and values equal to the stored one are dropped without writing.
		if (accepted.isEmpty() || Objects.equals(read.get(), accepted.get())) return;
		T before = read.get();
		write.accept(accepted.get());
		// The stored value is compared again after writing, because the write may not keep the
		// accepted value as given.
		if (!Objects.equals(before, read.get())) changed.run();
	}

	static double unit(double value) {
		// NaN and infinities become 0, and finite values are clamped, so 1.3 becomes 1.0.
		return Double.isFinite(value) ? Math.clamp(value, 0.0, 1.0) : 0.0;
	}

	static double at(double pointer, int x, int width) {
		// With x 0 and width 224, a pointer at 112 gives (112 - 12) / 200 = 0.5.
		return unit((pointer - x - 12) / Math.max(1, width - 24));
	}
}
