package com.eltedex.rtpi.model;

/**
 * A service that groups routes in the routes list.
 */
public class Service {
    public int id;
    public String name;

    public Service(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
