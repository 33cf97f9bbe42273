/*
 * Stand-in for the ad size of Google's ads SDK, which no registry here serves.
 * Its one member gives the adaptive banner size for a width in dp, as the screens call it.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private AdSize() {
    }

    /**
     * Ignores both arguments, unlike the ads SDK, which sizes the banner from the width.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
