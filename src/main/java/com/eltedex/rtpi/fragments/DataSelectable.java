/*
 * Two callbacks, one to finish a data selection and one to delete it.
 */
package com.eltedex.rtpi.fragments;

public interface DataSelectable {
    void doneSelection();
    void deleteSelection();
}
