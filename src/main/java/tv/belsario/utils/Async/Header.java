/*
 * Holds one header name with its values, as built by the HTTP client from the connection's header
 * map and passed to response callbacks. The list constructor keeps the given list itself instead
 * of copying it.
 */
package tv.belsario.utils.Async;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for RFC 2616 header and its value(s), if any
 */
public class Header {

    private final String name;

    private final List<String> values;

    public Header(@NonNull String name, @NonNull String value) {
        this.name = name;
        values = new ArrayList<>();
        values.add(value);
    }

    public Header(@NonNull String name, @NonNull List<String> allValues) {
        this.name = name;
        values = allValues;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public List<String> getValues() {
        return values;
    }

    @NonNull
    public String getValue() {
        // Returns only the first value, or an empty string when the list is null or empty; values
        // [a, b] give a.
        return null != values && !values.isEmpty() ? values.get(0) : "";
    }

    @Override
    public String toString() {
        return String.format("%s: %s", name, values);
    }
}
