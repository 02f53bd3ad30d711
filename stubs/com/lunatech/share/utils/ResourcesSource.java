// Stand-in for the host editor's library, which can't be had: only what the plug-in calls.
package com.lunatech.share.utils;

/** Resolves a resource key to its text. */
public interface ResourcesSource {
    String getResourceAsString(String key);
}
