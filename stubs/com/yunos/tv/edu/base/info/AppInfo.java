/*
 * Stand-in for the app's base library: app information. The ttid (the build's channel id) is
 * read from the system property edu.ttid.
 */
package com.yunos.tv.edu.base.info;

public class AppInfo {

    /** The system property edu.ttid, or "" when it is not set. */
    public static String getTtid() {
        return System.getProperty("edu.ttid", "");
    }
}
