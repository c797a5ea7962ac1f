/*
 * Shares one Handler on the main looper, created when the class first loads.
 */
package com.galvilor.core.p2p;

import android.os.Handler;
import android.os.Looper;

public class h_2 {

    public static final Handler a_4 = new Handler(Looper.getMainLooper());
}
