// Stand-in for the host XML editor, which can't be had: a window with a menu bar, room for a
// plug-in's toolbar (north) and the open documents, and a preferences dialog for plug-in panels.
// Only what the plug-in calls.
package com.lunatech.xmleditor.plugin;

import com.lunatech.share.plugin.XMLPane;
import com.lunatech.share.scripting.ScriptingSupport;
import com.lunatech.share.url.DialogFactory;
import com.lunatech.share.url.FileInfo;
import com.lunatech.share.utils.PluginConfigurationListEditPanel;
import com.lunatech.share.utils.PropertiesSource;
import com.lunatech.share.utils.ResourcesSource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class XMLEditor extends JFrame implements ResourcesSource, PropertiesSource {
    /** The host's strings and those of each plug-in's plugin.properties on the class path. */
    Properties resources = new Properties();
    /** Kept while the editor runs. */
    Properties properties = new Properties();
    JTabbedPane documents = new JTabbedPane();
    ScriptingSupport scriptingSupport = new ScriptingSupport();
    DialogFactory dialogFactory = new DialogFactory(this);
    Vector<PluginConfigurationListEditPanel> configurationPanels = new Vector<>();

    public XMLEditor(String[] files) throws IOException {
        super("XML Editor");
        resources.setProperty("global.ok", "OK");
        resources.setProperty("global.cancel", "Cancel");
        for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.properties"))) {
            try (InputStream in = url.openStream()) {
                resources.load(in);
            }
        }
        JMenuBar menuBar = new JMenuBar();
        JMenu edit = new JMenu("Edit");
        JMenuItem preferences = new JMenuItem("Preferences...");
        preferences.addActionListener(e -> showPreferences());
        edit.add(preferences);
        menuBar.add(edit);
        setJMenuBar(menuBar);
        getContentPane().add(documents, BorderLayout.CENTER);
        for (String file : files) {
            documents.addTab(new File(file).getName(), new XMLPane(new File(file)));
        }
        setSize(800, 600);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public String getResourceAsString(String key) {
        return resources.getProperty(key, key);
    }

    public int getPropertyAsInt(String key, int defaultValue) {
        return Integer.parseInt(properties.getProperty(key, Integer.toString(defaultValue)));
    }

    public void setIntProperty(String key, int value) {
        properties.setProperty(key, Integer.toString(value));
    }

    /** Where the host keeps its settings: the xmleditor.settings property, else ~/.xmleditor. */
    public File getSettingsDirectory() {
        File directory = new File(System.getProperty("xmleditor.settings",
                new File(System.getProperty("user.home"), ".xmleditor").getPath()));
        directory.mkdirs();
        return directory;
    }

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    public ScriptingSupport getScriptingSupport() {
        return scriptingSupport;
    }

    public InputStream getInputStream(FileInfo fi) throws IOException {
        try {
            return new URL(fi.getSystemID()).openStream();
        } catch (MalformedURLException e) {
            return new FileInputStream(fi.getSystemID());
        }
    }

    public OutputStream getOutputStream(FileInfo fi) throws IOException {
        return new FileOutputStream(fi.getSystemID());
    }

    /** Binds the keystroke to the action anywhere in this window. */
    public void registerAction(Action action, String name, KeyStroke keyStroke) {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, name);
        getRootPane().getActionMap().put(name, action);
    }

    public void unregisterAction(Action action, String name, KeyStroke keyStroke) {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(keyStroke);
        getRootPane().getActionMap().remove(name);
    }

    public Enumeration getXMLPanes() {
        Vector<XMLPane> panes = new Vector<>();
        for (int i = 0; i < documents.getTabCount(); i++) {
            panes.add((XMLPane) documents.getComponentAt(i));
        }
        return panes.elements();
    }

    public void saveDocument(XMLPane pane) {
        try {
            pane.save();
        } catch (IOException e) {
            System.err.println("Exception in saveDocument " + e);
        }
    }

    public void addPluginConfigurationPanel(PluginConfigurationListEditPanel panel) {
        configurationPanels.add(panel);
    }

    /** Opens the preferences dialog: initSettings on opening, applySettings on OK. */
    public void showPreferences() {
        JDialog dialog = new JDialog(this, "Preferences", true);
        JPanel panels = new JPanel(new GridLayout(0, 1));
        for (PluginConfigurationListEditPanel panel : configurationPanels) {
            panel.initSettings();
            panels.add(panel);
        }
        JButton ok = new JButton(getResourceAsString("global.ok"));
        JButton cancel = new JButton(getResourceAsString("global.cancel"));
        ok.addActionListener(e -> {
            configurationPanels.forEach(PluginConfigurationListEditPanel::applySettings);
            dialog.dispose();
        });
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(panels, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setSize(500, 400);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
}
