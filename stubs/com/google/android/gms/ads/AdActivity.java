/*
 * Stand-in for the Google Mobile Ads SDK's full-screen ad activity, which no registry here
 * serves. It shows nothing: CatopiaAdRecovery only knows it by its class name.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {}
