// Stand-in for the host editor's library, which can't be had: only what the plug-in calls.
package com.lunatech.share.url;

import com.lunatech.share.utils.ResourcesSource;

import java.awt.Component;
import java.util.concurrent.CancellationException;

import javax.swing.JFileChooser;

/** Shows the host's file choosers; a cancelled chooser throws. */
public class DialogFactory {
    Component parent;

    public DialogFactory(Component parent) {
        this.parent = parent;
    }

    public FileInfo showOpenDiag(String title, String category, ResourcesSource res) {
        return show(title, JFileChooser.OPEN_DIALOG);
    }

    public FileInfo showSaveDiag(String title, String category, ResourcesSource res) {
        return show(title, JFileChooser.SAVE_DIALOG);
    }

    FileInfo show(String title, int type) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setDialogType(type);
        if (chooser.showDialog(parent, null) != JFileChooser.APPROVE_OPTION) {
            throw new CancellationException(title + " cancelled");
        }
        String path = chooser.getSelectedFile().getPath();
        return () -> path;
    }
}
