// Stand-in for the host editor's library, which can't be had: only what the plug-in calls.
package com.lunatech.share.url;

/** Names a file or URL by its system id. */
public interface FileInfo {
    String getSystemID();
}
