/*
 * Mutable holder pairing a display name with an integer action code.
 */
package com.eltedex.rtpi.model;

public class DrawerItem {
    public String name;
    public int action;

    public DrawerItem() {}
}
