package com.eltedex.rtpi.model;

/**
 * One predicted arrival at a stop. A scheduled prediction comes from the timetable, not from a
 * tracked vehicle.
 */
public class Arrival {
    public Vehicle vehicle;
    public Pattern pattern;
    public int secondsToArrival;
    public boolean scheduledPrediction;

    public Arrival(Vehicle vehicle, Pattern pattern, int secondsToArrival, boolean scheduledPrediction) {
        this.vehicle = vehicle;
        this.pattern = pattern;
        this.secondsToArrival = secondsToArrival;
        this.scheduledPrediction = scheduledPrediction;
    }
}
