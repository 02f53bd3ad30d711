/*
 * Tests drive the Scripting dialog through its own buttons. Each test starts the plug-in on an
 * empty settings folder and opens the dialog from the Scripting menu. It then sets the script and
 * language on the event thread and presses a button found by its text or tooltip. Load and Save As
 * open a modal file chooser, so those buttons are pressed later and the chooser is answered from
 * the test thread. Assertions read the dialog's package-visible fields: source, output and result
 * texts, tab colours and current file.
 */
package scripting;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFileChooser;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Scripting dialog, opened from the editor's Scripting menu. */
public class ScriptingDialogTest extends PluginTestCase {
    ScriptingPlugin plugin;
    ScriptingDialog dialog;

    /**
     * JUnit runs the superclass's newSettings first, so the plug-in reads its items from the fresh
     * folder.
     */
    @Before
    public void openDialog() throws Exception {
        plugin = start();
        // Item 0 is the dialog item that setupToolbarAndMenu adds before any scripting item.
        press(plugin.menu.getItem(0));
        dialog = plugin.dialog;
    }

    void run(String script, String language, String button) throws Exception {
        // Text and language are set in one event-thread task, so the pressed button sees both.
        onEdt(() -> {
            dialog.scriptSource.setText(script);
            dialog.languages.setSelectedItem(language);
        });
        press(button(dialog, button));
    }

    /** Presses the button and answers the file chooser it opens with the file, or cancels it. */
    void choose(String button, File file) throws Exception {
        // Pressing with invokeAndWait would block until the modal chooser closed, so the press is
        // queued instead.
        pressLater(button(dialog, button));
        JFileChooser chooser = find(JFileChooser.class);
        onEdt(() -> {
            // A cancelled chooser makes DialogFactory.show throw CancellationException rather than
            // return a file.
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        waitFor(() -> !chooser.isShowing());
        // The empty task runs only after the rest of the button's handler, so the caller's
        // assertions see its effect.
        onEdt(() -> { });
    }

    @Test
    public void executeShowsWhatTheScriptPrints() throws Exception {
        // Language names come from the engine factories, so both engines must be on the test class
        // path.
        assertTrue(dialog.scriptingManager.getRegisteredLanguages().containsAll(Arrays.asList("javascript", "BeanShell")));
        run("print('six times seven is ' + 6 * 7)", "javascript", "Execute");
        assertEquals("six times seven is 42\n", dialog.outtext.getText());
    }

    @Test
    public void evaluateShowsTheValueInABlueResultTab() throws Exception {
        run("6 * 7", "javascript", "Evaluate");
        assertEquals("42\n", dialog.resulttext.getText());
        assertEquals(Color.blue, dialog.tabs.getForegroundAt(ScriptingDialog.RESULT_TAB));
        // A declaration has no value; the text keeps the earlier 42 and adds "no return value".
        run("int unused = 1;", "BeanShell", "Evaluate");
        assertEquals("42\nno return value\n", dialog.resulttext.getText());
    }

    @Test
    public void aScriptErrorIsShownAndTheNextScriptRuns() throws Exception {
        run("undefinedFunction()", "javascript", "Execute");
        assertTrue(dialog.resulttext.getText(), dialog.resulttext.getText().contains("\"undefinedFunction\" is not defined"));
        // Errors go to the result tab and mark it blue too.
        assertEquals(Color.blue, dialog.tabs.getForegroundAt(ScriptingDialog.RESULT_TAB));
        run("print(1 +)", "javascript", "Evaluate");
        assertTrue(dialog.resulttext.getText(), dialog.resulttext.getText().contains("syntax error"));
        // After two failed scripts a third must still run.
        run("print('still running')", "javascript", "Execute");
        assertEquals("still running\n", dialog.outtext.getText());
    }

    @Test
    public void loadReplacesTheScriptAndPicksTheLanguage() throws Exception {
        // The .bsh extension picks BeanShell, through the engine that claims it.
        File script = tmp.newFile("hello.bsh");
        Files.writeString(script.toPath(), "print(\"loaded\");");
        run("old script", "javascript", "Clear");
        choose("Load", script);
        // The loaded text gains a trailing newline the file doesn't have.
        assertEquals("print(\"loaded\");\n", dialog.scriptSource.getText());
        assertEquals("BeanShell", dialog.languages.getSelectedItem());
        assertEquals(script.getPath(), dialog.currentFileInfo.getSystemID());
    }

    @Test
    public void saveAsWritesTheChosenFileAndSaveWritesItAgain() throws Exception {
        File file = new File(tmp.getRoot(), "saved.js");
        run("var first;", "javascript", "Clear");
        choose("Save As", file);
        // The saved text has no trailing newline.
        assertEquals("var first;", Files.readString(file.toPath()));
        // Save must write to the Save As file without a chooser, since press waits for it to
        // finish.
        run("var second;", "javascript", "Save");
        assertEquals("var second;", Files.readString(file.toPath()));
    }

    @Test
    public void aCancelledChooserOrSaveWithNoFileChangesNothing() throws Exception {
        File file = new File(tmp.getRoot(), "never.js");
        // With no file chosen yet, Save must change nothing and open no chooser.
        run("kept", "javascript", "Save");
        choose("Save As", null);
        choose("Load", null);
        assertEquals("kept", dialog.scriptSource.getText());
        assertEquals(null, dialog.currentFileInfo);
        assertFalse(file.exists());

        choose("Save As", file);
        choose("Load", null);
        // A cancelled Load keeps the file from the last Save As.
        assertEquals(file.getPath(), dialog.currentFileInfo.getSystemID());
    }

    @Test
    public void clearEmptiesOutputAndResultAndTheirColours() throws Exception {
        // The script both prints and has the value 1, so both tabs get text.
        run("print('out'); 1", "javascript", "Evaluate");
        press(dialog.clear_jbutton);
        assertEquals("", dialog.outtext.getText());
        assertEquals("", dialog.resulttext.getText());
        assertEquals(dialog.tabsForeground, dialog.tabs.getForegroundAt(ScriptingDialog.RESULT_TAB));
        assertEquals(dialog.tabsForeground, dialog.tabs.getForegroundAt(ScriptingDialog.OUT_TAB));
    }

    @Test
    public void closeStoresTheSizeTheDialogNextOpensAt() throws Exception {
        assertEquals(500, dialog.getWidth());
        assertEquals(600, dialog.getHeight());
        // Height 40 is under the 100 floor.
        onEdt(() -> dialog.setSize(640, 40));
        press(dialog.close_jbutton);
        assertFalse(dialog.isShowing());
        // A second plug-in on the same editor builds a new dialog that reads the stored size.
        ScriptingDialog next = new ScriptingPlugin(plugin.editor).dialog;
        assertEquals(640, next.getWidth());
        assertEquals("sizes under 100 are raised to 100", 100, next.getHeight());
    }
}
