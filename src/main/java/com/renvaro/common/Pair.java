/*
 * Holds two values, either of which may be null, in final fields, with value equality so pairs can
 * serve as map keys or set members.
 */
package com.renvaro.common;

import java.util.Objects;

/**
 * Two values held together.
 */
public class Pair<A, B> {
    private final A _first;
    private final B _second;

    public Pair(A first, B second) {
        _first = first;
        _second = second;
    }

    public A getFirst() {
        return _first;
    }

    public B getSecond() {
        return _second;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof cannot see type arguments, so equality depends only on the two values and not
        // on how each pair was declared.
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair<?, ?> that = (Pair<?, ?>) other;
        return Objects.equals(_first, that._first) && Objects.equals(_second, that._second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_first, _second);
    }
}
