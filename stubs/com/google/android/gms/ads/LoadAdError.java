// Stand-in for Google Mobile Ads' LoadAdError (not served here). The stand-in's loads never fail,
// so none is ever made; it only types the listener method.
package com.google.android.gms.ads;

public class LoadAdError
{
}
