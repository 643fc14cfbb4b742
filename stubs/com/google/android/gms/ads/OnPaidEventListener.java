// Stand-in for the Google Mobile Ads SDK, which no registry here serves: told what an ad earned.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
