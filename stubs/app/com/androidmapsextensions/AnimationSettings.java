// Stand-in for Android Maps Extensions' AnimationSettings (marker animations); the stand-in
// markers move at once, so the duration is not kept.
package com.androidmapsextensions;

public class AnimationSettings {
    public AnimationSettings duration(long duration) {
        return this;
    }
}
