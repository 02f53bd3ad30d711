// Stand-in for the host editor's library, which can't be had: only what the plug-in calls.
package com.lunatech.share.scripting;

/** Receives what a script prints, its value and its errors. */
public interface OutputHandler {
    void print(Object o);

    void evaluationResult(Object result);

    void scriptingException(ScriptingException e);
}
