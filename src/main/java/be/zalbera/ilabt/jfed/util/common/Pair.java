/*
 * Holds two values, either of which may be null, with equality and hash code both based on the key
 * and the value together.
 */
package be.zalbera.ilabt.jfed.util.common;

import java.util.Objects;

/** An immutable pair of values. */
public class Pair<K, V> {
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The check ignores type parameters, so two pairs with equal contents are equal whatever
        // their declared generics.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(key, p.key) && Objects.equals(value, p.value);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls, which matches the null-tolerant equals.
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
