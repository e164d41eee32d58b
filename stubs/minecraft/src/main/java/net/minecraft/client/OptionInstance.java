// Stand-in for Minecraft 26.2's OptionInstance: only the members RenteNix calls. One option with its
// key in options.txt, its current value and the set of values it accepts.
package net.minecraft.client;

import java.util.Optional;
import java.util.function.Function;

public final class OptionInstance<T> {
    final String key;
    private final ValueSet<T> values;
    private final Function<String, T> parse;
    private T value;

    public OptionInstance(String key, T initial, ValueSet<T> values, Function<String, T> parse) {
        this.key = key;
        this.values = values;
        this.parse = parse;
        this.value = initial;
    }

    public T get() { return value; }

    public void set(T proposed) {
        // A rejected value leaves the current one in place here. The game's OptionInstance logs
        // the rejection and falls back to the option's initial value.
        values.validateValue(proposed).ifPresent(accepted -> value = accepted);
    }

    public ValueSet<T> values() { return values; }

    void load(String text) {
        try {
            set(parse.apply(text));
        } catch (RuntimeException ignored) {
            // A malformed line keeps the current value.
        }
    }

    public interface ValueSet<T> {
        Optional<T> validateValue(T value);
    }

    public interface SliderableValueSet<T> extends ValueSet<T> {
        double toSliderValue(T value);

        T fromSliderValue(double slider);

        default Optional<T> next(T current) { return Optional.empty(); }

        default Optional<T> previous(T current) { return Optional.empty(); }
    }

    public static <T> ValueSet<T> any() {
        return value -> Optional.ofNullable(value);
    }

    public record IntRange(int min, int max, int step) implements SliderableValueSet<Integer> {
        @Override public Optional<Integer> validateValue(Integer value) {
            return value != null && value >= min && value <= max ? Optional.of(value) : Optional.empty();
        }

        @Override public double toSliderValue(Integer value) { return (value - min) / (double) (max - min); }

        @Override public Integer fromSliderValue(double slider) {
            return min + (int) Math.round(slider * (max - min) / step) * step;
        }

        @Override public Optional<Integer> next(Integer current) { return validateValue(current + step); }

        @Override public Optional<Integer> previous(Integer current) { return validateValue(current - step); }
    }

    public record DoubleRange(double min, double max) implements SliderableValueSet<Double> {
        @Override public Optional<Double> validateValue(Double value) {
            return value != null && value >= min && value <= max ? Optional.of(value) : Optional.empty();
        }

        @Override public double toSliderValue(Double value) { return (value - min) / (max - min); }

        @Override public Double fromSliderValue(double slider) { return min + slider * (max - min); }
    }
}
