/*
 * Generic callback that takes one value and returns nothing.
 */
package com.renvaro.common;

/**
 * An action taking one argument.
 */
public interface Action1<T> {
    void run(T value);
}
