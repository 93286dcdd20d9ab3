/*
 * Wraps a value that may be absent. of(null) is the same as ofNothing, and getValueOrDefault
 * substitutes the caller's default when the value is absent.
 */
package tv.belsario.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Maybe<T> {
    @Nullable
    private final T value;

    @NonNull
    public static <T> Maybe<T> of(@Nullable T value) {
        return new Maybe<>(value);
    }

    @NonNull
    public static <T> Maybe<T> ofNothing() {
        return new Maybe<>();
    }

    private Maybe() {
        this(null);
    }

    private Maybe(@Nullable T value) {
        this.value = value;
    }

    /**
     * Absent simply means a null value; there is no separate empty marker.
     */
    public boolean hasValue() {
        return (null != value);
    }

    @Nullable
    public T getValue() {
        return value;
    }

    @NonNull
    public T getValueOrDefault(@NonNull T defaultValue) {
        return (null != value) ? value : defaultValue;
    }

}
