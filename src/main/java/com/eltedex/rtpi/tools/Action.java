/*
 * Callback that receives one item of type T.
 */
package com.eltedex.rtpi.tools;

public interface Action<T> {
    void invoke(T item);
}
