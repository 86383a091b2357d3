/*
 * Callback interface with one method that signals updated arrivals.
 */
package com.eltedex.rtpi.fragments;

interface ArrivalsUpdated {
    void onArrivalsUpdated();
}
