/*
 * Tests a feature flag against the installed app's version code.
 */
package fr.torralio.android.crosswords;

public class VersionFlags
{
    /**
     * Only the lowest bit of flag counts. Example: versionCode 120, minVersion 100, flag 3 gives
     * true, while flag 2 gives false.
     */
    public static boolean isVersionFlagSet(int minVersion, int flag)
    {
        // only flag 1 is enabled
        return (Application.packageInfo.versionCode >= minVersion) && ((1 & flag) != 0);
    }

}
