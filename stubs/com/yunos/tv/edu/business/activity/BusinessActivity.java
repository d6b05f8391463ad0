/*
 * Stand-in for the app's base library: the base class of the app's business screens.
 */
package com.yunos.tv.edu.business.activity;

import android.app.Activity;

public class BusinessActivity extends Activity {
}
