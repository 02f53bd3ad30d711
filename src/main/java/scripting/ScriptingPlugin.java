package scripting;

import com.lunatech.xmleditor.plugin.XMLEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

/**
 * The start of the scripting plugin. The host creates it with its editor; it adds
 * the Scripting menu and toolbar, owns the Scripting dialog and hands the host
 * the ScriptingPanel for its preferences dialog.
 */
public class ScriptingPlugin {
    static final String
        SCRIPTING_MENU = "scripting.menu",
        SCRIPTING_DIALOG = "scripting.dialog",
        SCRIPTING_DIALOG_TITLE = "scripting.dialog.title";

    /** The file the scripting items are kept in, in the host's settings directory */
    static final String INI_FILE = "scripting.xml";

    XMLEditor editor;
    ScriptingManager manager;
    ScriptingDialog dialog;
    JMenu menu;
    JToolBar toolbar = new JToolBar();

    public ScriptingPlugin(XMLEditor editor) {
        this.editor = editor;
        manager = new ScriptingManager(editor);
        ScriptingManager.setPlugin(this);
        dialog = new ScriptingDialog(editor, editor, editor, SCRIPTING_DIALOG_TITLE, false,
                                     manager, editor.getDialogFactory());
        manager.setOutputHandler(dialog.createOutputHandler());
        menu = new JMenu(editor.getResourceAsString(SCRIPTING_MENU));
        editor.getJMenuBar().add(menu);
        editor.getContentPane().add(toolbar, BorderLayout.NORTH);
        editor.addPluginConfigurationPanel(new ScriptingPanel(editor, editor));
        setupToolbarAndMenu();
    }

    /**
     * Replaces the registered items, the Scripting menu and the toolbar with
     * the items from the items file.
     */
    public void setupToolbarAndMenu() {
        manager.unregisterScriptingItems();
        manager.registerScriptingItems(ScriptingManager.loadScriptingItems());

        menu.removeAll();
        JMenuItem dialogItem = new JMenuItem(editor.getResourceAsString(SCRIPTING_DIALOG));
        dialogItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(true);
            }
        });
        menu.add(dialogItem);
        manager.addScriptingItemsToMenu(menu);

        toolbar.removeAll();
        manager.addScriptingItemsToToolBar(toolbar);
        toolbar.revalidate();
        toolbar.repaint();
    }

    public static ImageIcon getIcon(String location) {
        return new ImageIcon(ScriptingPlugin.class.getResource(location));
    }

    File getIniFile() {
        return new File(editor.getSettingsDirectory(), INI_FILE);
    }

    /** The items file; before the first save, a document with no items. */
    InputStream getIniInputStream() {
        try {
            return new FileInputStream(getIniFile());
        }
        catch (FileNotFoundException e) {
            return new ByteArrayInputStream("<scriptingitems/>".getBytes());
        }
    }

    OutputStream getIniOutputStream() throws IOException {
        return new FileOutputStream(getIniFile());
    }

    /** Opens the editor with the files named on the command line and starts the plugin in it. */
    public static void main(String[] args) throws IOException {
        XMLEditor editor = new XMLEditor(args);
        new ScriptingPlugin(editor);
        editor.setVisible(true);
    }
}
