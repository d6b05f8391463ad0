/*
 * Stand-in for the host app's light-APK settings, handed to the update builder. The module reads
 * none of its members.
 */
package com.taobao.tao;

public class LightApkConfig {

    public LightApkConfig() {
    }
}
