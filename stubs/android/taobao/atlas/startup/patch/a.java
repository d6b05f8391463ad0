/*
 * Stand-in for the app container's startup patch constants.
 */
package android.taobao.atlas.startup.patch;

public class a {
    /** The name the main dex goes by, as a bundle. */
    public static final String KERNAL_BUNDLE_NAME = "com.taobao.maindex";

    private a() {
    }
}
