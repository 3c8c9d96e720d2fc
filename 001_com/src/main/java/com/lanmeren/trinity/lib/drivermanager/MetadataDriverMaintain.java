/*
 * Offers static load and unload entry points, either for everything or for a named target, each
 * passing straight through to the static method of the same name on MetadataDriverManager.
 */
package com.lanmeren.trinity.lib.drivermanager;

public class MetadataDriverMaintain {
    public static void load() {
        MetadataDriverManager.load();
        return;
    }
    public static void unload() {
        MetadataDriverManager.unload();
        return;
    }

    public static void load(String target) {
        MetadataDriverManager.load(target);
        return;
    }
    public static void unload(String target) {
        MetadataDriverManager.unload(target);
        return;
    }
}
