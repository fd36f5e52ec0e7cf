// Stand-in for the StartApp SDK's Ad: a plain value handed to AdDisplayListener callbacks.
package com.startapp.android.publish.adsCommon;

public class Ad {

    public Ad() {
    }
}
