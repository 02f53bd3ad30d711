// Stand-in for the host editor's library, which can't be had: only what the plug-in calls.
package com.lunatech.share.utils;

/** Settings that the host keeps for its plug-ins. */
public interface PropertiesSource {
    int getPropertyAsInt(String key, int defaultValue);

    void setIntProperty(String key, int value);
}
