// Stand-in for MPAndroidChart's com.github.mikephil.charting.animation.Easing (library not served on
// Maven Central): only the easing option the app names. Charts here draw without animating.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        EaseInOutQuart
    }
}
