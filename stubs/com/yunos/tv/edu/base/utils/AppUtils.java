/*
 * Stand-in for the app's base library: where it keeps the app's Application. Nothing in this
 * module sets it.
 */
package com.yunos.tv.edu.base.utils;

import android.app.Application;

public class AppUtils {

    public static Application application;
}
