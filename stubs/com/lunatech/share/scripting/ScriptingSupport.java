// Stand-in for the host editor's scripting support, which can't be had: it hands every script on
// to the javax.script engines on the class path and has no interpreter of its own.
package com.lunatech.share.scripting;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

/** Runs scripts by language name; what they print, their values and errors go to the handlers. */
public class ScriptingSupport {
    ScriptEngineManager engines = new ScriptEngineManager();
    List<OutputHandler> handlers = new Vector<>();

    public Vector getRegisteredLanguages() {
        Vector<String> languages = new Vector<>();
        for (ScriptEngineFactory factory : engines.getEngineFactories()) {
            languages.add(factory.getLanguageName());
        }
        return languages;
    }

    /** The language whose engine claims the extension of the file that systemId names. */
    public String getLanguage(String systemId) {
        ScriptEngine engine = engines.getEngineByExtension(systemId.substring(systemId.lastIndexOf('.') + 1));
        return engine == null ? null : engine.getFactory().getLanguageName();
    }

    public void addOutputHandler(OutputHandler handler) {
        handlers.add(handler);
    }

    public void removeOutputHandler(OutputHandler handler) {
        handlers.remove(handler);
    }

    public void executeScript(Object script, String language) {
        run(script, language, false);
    }

    public Object evaluateScript(Object script, String language) {
        return run(script, language, true);
    }

    Object run(Object script, String language, boolean evaluate) {
        List<OutputHandler> to = new ArrayList<>(handlers);
        try {
            ScriptEngine engine = null;
            for (ScriptEngineFactory factory : engines.getEngineFactories()) {
                if (factory.getLanguageName().equals(language)) {
                    engine = factory.getScriptEngine();
                }
            }
            if (engine == null) {
                throw new IllegalArgumentException("No scripting engine for " + language);
            }
            engine.getContext().setWriter(new Writer() {
                public void write(char[] chars, int offset, int length) {
                    String text = new String(chars, offset, length);
                    for (OutputHandler handler : to) {
                        handler.print(text);
                    }
                }

                public void flush() {
                }

                public void close() {
                }
            });
            Object result = engine.eval(script.toString());
            if (evaluate) {
                for (OutputHandler handler : to) {
                    handler.evaluationResult(result);
                }
            }
            return result;
        } catch (Exception e) {
            for (OutputHandler handler : to) {
                handler.scriptingException(new ScriptingException(e));
            }
            return null;
        }
    }
}
