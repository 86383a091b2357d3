/*
 * Process-wide singleton that holds patterns, services keyed by integer, and favourite stops as
 * public fields. The instance is created eagerly, and every field starts null until code assigns
 * it.
 */
package com.eltedex.rtpi.tools;

import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.Service;
import com.eltedex.rtpi.model.Stop;

import java.util.ArrayList;
import java.util.HashMap;

public class ModelStorage {

    private static final ModelStorage INSTANCE = new ModelStorage();
    public ArrayList<Pattern> mPatterns;
    public HashMap<Integer, Service> mServices;
    public ArrayList<Stop> mFavoriteStops;

    public static ModelStorage getInstance() {
        return INSTANCE;
    }

    private ModelStorage() {
    }
}
