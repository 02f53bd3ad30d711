/*
 * Tests follow scripting items from the preferences page to the items file and back. They add,
 * edit and remove items through the item dialog, then close the page with OK or Cancel. They check
 * the Scripting menu, toolbar and key bindings the plug-in rebuilds. They restart it on the same
 * settings folder to check what was stored. One test runs an item's script file, checking that
 * documents are saved first and that a press during a run is skipped. Items are built with item()
 * and compared through fields().
 */
package scripting;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Scripting items: the preferences page, the menu, toolbar and keys they become, and their runs. */
public class ScriptingItemsTest extends PluginTestCase {
    /**
     * Same key stroke as the string "control F5"; old and down masks give equal key strokes.
     */
    static final KeyStroke CONTROL_F5 = KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.CTRL_MASK);

    /**
     * One flag sets both save-documents-first and add-to-toolbar.
     */
    static ScriptingItem item(String label, String keystroke, String imageURL, String script, int mode, boolean flags) {
        ScriptingItem item = new ScriptingItem();
        item.setLabel(label);
        item.setDescription(label + " description");
        item.setKeystroke(keystroke);
        item.setImageURL(imageURL);
        item.setScript(script);
        item.setMode(mode);
        item.setSaveDocumentsFirst(flags);
        item.setAddToToolBar(flags);
        return item;
    }

    /**
     * All eight properties go into one string, so a failed assertEquals shows which one differs.
     */
    static String fields(Object o) {
        ScriptingItem i = (ScriptingItem) o;
        return Arrays.asList(i.getLabel(), i.getDescription(), i.getKeystroke(), i.getImageURL(), i.getScript(),
                i.getMode(), i.isSaveDocumentsFirst(), i.isAddToToolBar()).toString();
    }

    /**
     * OK and Cancel belong to the host's preferences dialog around the panel, so the button is
     * searched from the panel's window.
     */
    void closePreferences(ScriptingPanel panel, String button) throws Exception {
        press(button((JDialog) SwingUtilities.getWindowAncestor(panel), button));
    }

    /**
     * The item dialog is modal, so the opener is pressed later and the dialog is found by waiting.
     */
    ScriptingPanel.ScriptingItemDialog itemDialog(AbstractButton opener) throws Exception {
        pressLater(opener);
        return find(ScriptingPanel.ScriptingItemDialog.class);
    }

    /**
     * Looks up keys as the root pane does while the window has focus: the input map gives a name,
     * the action map its action, and null means nothing is bound.
     */
    Action boundAction(ScriptingPlugin plugin, KeyStroke keyStroke) {
        Object name = plugin.editor.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(keyStroke);
        return name == null ? null : plugin.editor.getRootPane().getActionMap().get(name);
    }

    @Test
    public void preferencesAddEditAndRemoveItems() throws Exception {
        ScriptingPanel panel = openPreferences(start());
        ScriptingPanel.ScriptingItemDialog dialog = itemDialog(button(panel, "Add..."));
        for (JLabel label : Arrays.asList(dialog.labelLabel, dialog.descriptionLabel, dialog.keystrokeLabel,
                dialog.imageURLLabel, dialog.scriptLabel, dialog.modeLabel)) {
            // No label may show text starting with "preferences.", as a raw resource key would.
            assertFalse(label.getText(), label.getText().startsWith("preferences."));
        }
        for (AbstractButton button : Arrays.asList(dialog.clearKeystrokeButton, dialog.executeButton,
                dialog.evaluateButton, dialog.saveDocumentsFirstField, dialog.addToToolBarField)) {
            assertFalse(button.getText(), button.getText().startsWith("preferences."));
        }
        onEdt(() -> {
            dialog.labelField.setText("Hello");
            // The field shows shift plus control plus F5 as "shift control F5", and the stored
            // string parses back to the same KeyStroke as the old-mask form.
            dialog.keystrokeField.dispatchEvent(new KeyEvent(dialog.keystrokeField, KeyEvent.KEY_PRESSED, 0,
                    InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
            dialog.evaluateButton.setSelected(true);
        });
        assertEquals("shift control F5", dialog.keystrokeField.getText());
        press(dialog.ok_jbutton);
        // OK only ends the modal dialog; the Add handler appends the item afterwards, so the test
        // waits.
        waitFor(() -> panel.getListData().size() == 1);
        ScriptingItem added = (ScriptingItem) panel.getListData().get(0);
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK),
                KeyStroke.getKeyStroke(added.getKeystroke()));
        assertEquals(ScriptingItem.EVALUATE, added.getMode());

        // Cancel gives a null item, which leaves the list as it was.
        press(itemDialog(button(panel, "Add...")).cancel_jbutton);
        // The empty task lets the queued Add handler finish before the list is read.
        onEdt(() -> { });
        assertEquals("[Hello]", panel.getListData().toString());

        // Edit replaces the row at the selected index, so a row must be selected first.
        onEdt(() -> find(panel, javax.swing.JList.class, null).setSelectedIndex(0));
        ScriptingPanel.ScriptingItemDialog edit = itemDialog(button(panel, "Edit..."));
        assertEquals("Hello", edit.labelField.getText());
        assertTrue(edit.evaluateButton.isSelected());
        press(edit.clearKeystrokeButton);
        assertEquals("", edit.keystrokeField.getText());
        onEdt(() -> edit.labelField.setText("Changed"));
        press(edit.ok_jbutton);
        waitFor(() -> panel.getListData().toString().equals("[Changed]"));

        pressLater(button(panel, "Remove"));
        JOptionPane question = find(JOptionPane.class);
        assertEquals("Remove the selected scripting item?", question.getMessage());
        // Setting the option pane's value to YES closes it with a yes answer.
        onEdt(() -> question.setValue(JOptionPane.YES_OPTION));
        waitFor(() -> panel.getListData().isEmpty());
    }

    @Test
    public void okSavesTheItemsAndRebuildsMenuToolbarAndKeysCancelSavesNothing() throws Exception {
        ScriptingPlugin plugin = start();
        File itemsFile = new File(settings, "scripting.xml");
        Vector<ScriptingItem> items = new Vector<>(Arrays.asList(
                item("Keyed", "control F5", "/images/open.gif", "a.js", ScriptingItem.EXECUTE, true),
                item("Plain", "", "not a url", "b.js", ScriptingItem.EXECUTE, true)));
        // Cancel runs first: the checks at the start of the OK round prove Cancel wrote no file
        // and rebuilt no menu.
        for (String button : Arrays.asList("Cancel", "OK")) {
            assertFalse(itemsFile.exists());
            assertEquals(1, plugin.menu.getItemCount());
            ScriptingPanel panel = openPreferences(plugin);
            onEdt(() -> panel.setListData(items));
            closePreferences(panel, button);
        }
        assertTrue(itemsFile.exists());
        // main runs again on the same settings folder, so this plug-in reads the file the first
        // one wrote.
        ScriptingPlugin restarted = start();
        for (ScriptingPlugin running : Arrays.asList(plugin, restarted)) {
            // Item 0 is the dialog item; scripting items follow in list order.
            JMenuItem keyed = running.menu.getItem(1);
            assertEquals("Keyed", keyed.getText());
            assertEquals(CONTROL_F5, keyed.getAccelerator());
            assertEquals("Keyed description", keyed.getToolTipText());
            assertEquals("Plain", running.menu.getItem(2).getText());
            assertNull(running.menu.getItem(2).getAccelerator());

            AbstractButton icon = (AbstractButton) running.toolbar.getComponent(0);
            assertEquals(16, icon.getIcon().getIconWidth());
            // The icon button's tooltip is the description with the key in brackets.
            assertEquals("Keyed description ( Ctrl - F5 )", icon.getToolTipText());
            // Without an icon the item shows as a bold text button with its label.
            AbstractButton text = (AbstractButton) running.toolbar.getComponent(1);
            assertEquals("Plain", text.getText());
            assertEquals(Font.BOLD, text.getFont().getStyle());
            assertEquals("Plain description", text.getToolTipText());

            assertTrue(boundAction(running, CONTROL_F5) instanceof ScriptingManager.ScriptingAction);
        }

        ScriptingPanel last = openPreferences(restarted);
        // One item without the toolbar flag replaces both: its menu item, no toolbar button and
        // only its key remain.
        onEdt(() -> last.setListData(new Vector<>(Arrays.asList(item("Other", "control F6", "", "c.js", ScriptingItem.EXECUTE, false)))));
        closePreferences(last, "OK");
        assertEquals(2, restarted.menu.getItemCount());
        assertEquals("Other", restarted.menu.getItem(1).getText());
        assertEquals(0, restarted.toolbar.getComponentCount());
        assertNull(boundAction(restarted, CONTROL_F5));
        assertTrue(boundAction(restarted, KeyStroke.getKeyStroke("control F6")) != null);
    }

    @Test
    public void anItemRunsItsScriptFileAfterSavingTheDocuments() throws Exception {
        File doc = tmp.newFile("doc.xml");
        File script = tmp.newFile("size.bsh");
        // The script prints the document's file length and sleeps half a second, so the toolbar
        // press lands during the run; its value is "done".
        Files.writeString(script.toPath(), "print(new java.io.File(\"" + doc.getPath() + "\").length());\n"
                + "Thread.sleep(500);\n\"done\";\n");
        ScriptingPlugin plugin = start(doc.getPath());
        ScriptingManager.saveScriptingItems(new Vector<>(Arrays.asList(
                item("Size", "control F5", "", script.getPath(), ScriptingItem.EVALUATE, true))));
        JTextArea text = (JTextArea) ((javax.swing.JScrollPane) plugin.editor.getXMLPanes().nextElement()).getViewport().getView();
        // "<unsaved/>" is 10 characters, so the printed 10 shows the document was saved before the
        // script ran.
        onEdt(() -> text.setText("<unsaved/>"));

        press(plugin.menu.getItem(1));
        // Once the manager is busy, the toolbar press must be skipped: only one 10 and one done
        // appear.
        waitFor(() -> plugin.manager.isBusy());
        press((AbstractButton) plugin.toolbar.getComponent(0));
        waitFor(() -> plugin.dialog.resulttext.getText().equals("done\n"));
        assertEquals("the press while it ran was skipped", "10\n", plugin.dialog.outtext.getText());

        onEdt(() -> text.setText("<saved-again/>"));
        // The bound action is called as the key would call it; "<saved-again/>" is 14 characters.
        onEdt(() -> boundAction(plugin, CONTROL_F5).actionPerformed(new ActionEvent(plugin.editor, 0, null)));
        waitFor(() -> plugin.dialog.resulttext.getText().equals("done\ndone\n"));
        assertEquals("10\n14\n", plugin.dialog.outtext.getText());
    }

    @Test
    public void theItemsFileKeepsEveryField() throws Exception {
        // Starting sets the plug-in that saving and loading use to find the settings folder.
        start();
        Vector<ScriptingItem> items = new Vector<>(Arrays.asList(
                item("Gr\u00fc\u00dfe", "shift control F5", "/images/save.gif", "/tmp/full.js", ScriptingItem.EVALUATE, true),
                item("Empty", "", "", "", ScriptingItem.EXECUTE, false)));
        ScriptingManager.saveScriptingItems(items);
        Vector read = ScriptingManager.loadScriptingItems();
        assertEquals(2, read.size());
        assertEquals(fields(items.get(0)), fields(read.get(0)));
        assertEquals(fields(items.get(1)), fields(read.get(1)));
    }

    @Test
    public void anItemWithNoModeStopsTheReadingAndKeepsTheItemsBefore() throws Exception {
        // Reading stops at the item with no mode, so only "first" joins the dialog item in the
        // menu.
        Files.writeString(new File(settings, "scripting.xml").toPath(), "<scriptingitems>"
                + "<scriptingitem label='first' mode='0'/><scriptingitem label='no mode'/>"
                + "<scriptingitem label='after' mode='1'/></scriptingitems>");
        ScriptingPlugin plugin = start();
        assertEquals(2, plugin.menu.getItemCount());
        assertEquals("first", plugin.menu.getItem(1).getText());
    }
}
