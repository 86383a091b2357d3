/*
 * getType and getExtra decide which controller updates reach onUpdate.
 */
package com.eltedex.rtpi.controller;

import java.util.List;

public interface Subscriber<T> {
    int getType();

    int getExtra();

    void onUpdate(List<T> data);
}
