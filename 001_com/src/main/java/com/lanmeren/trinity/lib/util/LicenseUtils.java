/*
 * JNA binds each method to the native function of the same name in the loaded library, passing
 * Java strings as C strings and ints as C ints.
 */
package com.lanmeren.trinity.lib.util;

import com.sun.jna.Library;

public interface LicenseUtils extends Library {
    String GetSystemInfos();
    String ParseSystemInfo(String string);
    int ImportLicenses(String path, String licenseContent);
    String GetJCSServerLicenseInfo(String string);
    int CheckJobCountIsCapped(String key);
    int CheckJobCountIsCappedWithCount(int jobCount, String key);
    String GetLicenseInfos(String key);
    String TruncateLicense(String key);
    int GetJobCount(String key);
    int GetAgentCount(String key);
}
