// Stand-in for Android Maps Extensions' AnimationSettings (marker animations); the stand-in
// markers move at once, so only the duration is kept.
package com.androidmapsextensions;

public class AnimationSettings {
    private long mDuration = 500;

    public AnimationSettings duration(long duration) {
        mDuration = duration;
        return this;
    }
}
