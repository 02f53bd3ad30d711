// Stand-in for the host editor's library, which can't be had: only what the plug-in calls.
package com.lunatech.share.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** One open document: its file and its edited text. */
public class XMLPane extends JScrollPane {
    File file;
    JTextArea text = new JTextArea();

    public XMLPane(File file) throws IOException {
        super();
        setViewportView(text);
        this.file = file;
        if (file.exists()) {
            text.setText(Files.readString(file.toPath()));
        }
    }

    /** Writes the edited text to the document's file. */
    public void save() throws IOException {
        Files.writeString(file.toPath(), text.getText());
    }
}
