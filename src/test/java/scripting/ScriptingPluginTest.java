/*
 * Checks a first start on an empty settings folder: nothing is printed to standard error, and the
 * last menu is Scripting with only the dialog item. The test also checks the dialog's title and
 * icons, and the Scripting items page in preferences with its Add, Edit and Remove buttons.
 */
package scripting;

import com.lunatech.share.utils.PluginConfigurationListEditPanel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.border.TitledBorder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScriptingPluginTest extends PluginTestCase {

    @Test
    public void startsInTheEditorWithItsMenuDialogAndPreferences() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Standard error is captured only during the start and restored in finally, even if
        // starting throws.
        System.setErr(new PrintStream(errors, true));
        ScriptingPlugin plugin;
        try {
            plugin = start();
        } finally {
            System.setErr(err);
        }
        // With no items file, getIniInputStream supplies an empty items document instead of
        // failing.
        assertEquals("a first start has no items file and no exception", "", errors.toString());

        JMenuBar menuBar = plugin.editor.getJMenuBar();
        // The plug-in's menu is added after the host's menus, so it is last.
        JMenu menu = menuBar.getMenu(menuBar.getMenuCount() - 1);
        assertEquals("Scripting", menu.getText());
        assertEquals(1, menu.getItemCount());
        press(menu.getItem(0));
        assertTrue(plugin.dialog.isShowing());
        assertEquals("Scripting", plugin.dialog.getTitle());
        assertEquals(16, button(plugin.dialog, "Load").getIcon().getIconWidth());

        PluginConfigurationListEditPanel panel = openPreferences(plugin);
        assertEquals("Scripting items", ((TitledBorder) panel.getBorder()).getTitle());
        AbstractButton add = button(panel, "Add...");
        assertTrue(add != null && button(panel, "Edit...") != null && button(panel, "Remove") != null);
    }
}
