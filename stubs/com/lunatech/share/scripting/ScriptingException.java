// Stand-in for the host editor's library, which can't be had: only what the plug-in calls.
package com.lunatech.share.scripting;

/** A script's error, as handed to an OutputHandler. */
public class ScriptingException extends Exception {
    public ScriptingException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
