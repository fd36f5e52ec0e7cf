// Stand-in for the StartApp SDK's AdDisplayListener: the callbacks of StartAppAd.showAd.
// A Java interface, so Kotlin callers may override with either Ad or Ad? parameters.
package com.startapp.android.publish.adsCommon.adListeners;

import com.startapp.android.publish.adsCommon.Ad;

public interface AdDisplayListener {

    void adHidden(Ad ad);

    void adDisplayed(Ad ad);

    void adClicked(Ad ad);

    void adNotDisplayed(Ad ad);
}
