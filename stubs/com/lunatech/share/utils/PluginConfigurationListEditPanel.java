// Stand-in for the host editor's library, which can't be had: only what the plug-in calls.
package com.lunatech.share.utils;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A titled list of items with Add, Edit and Remove buttons, for the host's preferences dialog.
 * The subclass asks for new and edited items; a null answer changes nothing.
 */
public abstract class PluginConfigurationListEditPanel extends JPanel {
    ResourcesSource resources;
    DefaultListModel<Object> model = new DefaultListModel<>();
    JList<Object> list = new JList<>(model);
    JButton addButton = new JButton(), editButton = new JButton(), removeButton = new JButton();
    String removeQuestion, removeTitle;

    public PluginConfigurationListEditPanel(ResourcesSource resources, PropertiesSource properties) {
        super(new BorderLayout());
        this.resources = resources;
        add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(editButton);
        buttons.add(removeButton);
        add(buttons, BorderLayout.SOUTH);
        addButton.addActionListener(e -> {
            Object item = askForNewItem();
            if (item != null) {
                model.addElement(item);
            }
        });
        editButton.addActionListener(e -> {
            int index = list.getSelectedIndex();
            Object item = askToEditItem(list.getSelectedValue());
            if (item != null) {
                model.set(index, item);
            }
        });
        removeButton.addActionListener(e -> {
            int index = list.getSelectedIndex();
            if (index >= 0 && JOptionPane.showConfirmDialog(this, removeQuestion, removeTitle,
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                model.remove(index);
            }
        });
    }

    public abstract Object askForNewItem();

    public abstract Object askToEditItem(Object item);

    /** Called by the host when its preferences dialog opens. */
    public abstract void initSettings();

    /** Called by the host when its preferences dialog is closed with OK. */
    public abstract void applySettings();

    public String res(String key) {
        return resources.getResourceAsString(key);
    }

    public Vector getListData() {
        return new Vector<>(Collections.list(model.elements()));
    }

    public void setListData(Vector data) {
        model.clear();
        model.addAll(data);
    }

    public void setTitledBorderText(String text) {
        setBorder(BorderFactory.createTitledBorder(text));
    }

    public void setAddButtonText(String text) {
        addButton.setText(text);
    }

    public void setEditButtonText(String text) {
        editButton.setText(text);
    }

    public void setRemoveButtonText(String text) {
        removeButton.setText(text);
    }

    public void setRemoveQuestion(String text) {
        removeQuestion = text;
    }

    public void setRemoveTitle(String text) {
        removeTitle = text;
    }

    // The subclass asks through its own dialog and the host's dialog has its own OK and Cancel:
    // the stand-in has no place for these texts.
    public void setAddQuestion(String text) {
    }

    public void setAddTitle(String text) {
    }

    public void setEditQuestion(String text) {
    }

    public void setEditTitle(String text) {
    }

    public void setOkButtonText(String text) {
    }

    public void setCancelButtonText(String text) {
    }
}
