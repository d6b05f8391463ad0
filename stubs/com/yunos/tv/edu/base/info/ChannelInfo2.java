/*
 * Stand-in for the app's base library: channel information. The app group is read from the
 * system property edu.group.
 */
package com.yunos.tv.edu.base.info;

public class ChannelInfo2 {

    /** The system property edu.group, or "" when it is not set. */
    public static String getGroup() {
        return System.getProperty("edu.group", "");
    }
}
