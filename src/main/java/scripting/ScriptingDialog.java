package scripting;

import com.lunatech.share.scripting.OutputHandler;
import com.lunatech.share.scripting.ScriptingException;
import com.lunatech.share.url.DialogFactory;
import com.lunatech.share.url.FileInfo;
import com.lunatech.share.utils.PropertiesSource;
import com.lunatech.share.utils.ResourcesSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

/**
 * This class implements a Scripting dialog panel, which
 * facilitates the input and execution of Scripting commands
 * within an application.
 * This class lets you type your script in, load it from
 * a file, or save it somewhere. It
 * provides buttons allowing you to execute your
 * script, or only evaluate it.
 */

public class ScriptingDialog extends JDialog {

    /** Tabbed panel */
    protected JTabbedPane tabs;
    /** JTabbedPane's foreground color */
    protected Color tabsForeground;
    /** Log text area */
    protected JTextArea logtext;
    /** Printstream for logtext panel */
    protected PrintStream logPrintStream;
    /** JTextArea for script to execute */
    protected JTextArea scriptSource;
    /** JTextArea for scr output text */
    protected JTextArea outtext;
    /** JTextArea for scr return codes */
    protected JTextArea resulttext;
    /**
     * Languages to choose from for scripting
     */
    protected JComboBox languages;
    /** Buttons on our panel */
    protected JButton clear_jbutton, close_jbutton;
    /** Scripting Manager */
    protected ScriptingManager scriptingManager;
    /** DialogFactory for dialogs */
    protected DialogFactory dialogFactory;
    /** Default font */
    protected static Font defaultFont = new Font("Monospaced",Font.PLAIN,11);
    /** The parent app */
    protected Frame owner;

    protected ResourcesSource res;
    protected PropertiesSource props;


    /** Which file is being edited? */
    protected FileInfo currentFileInfo;

    /**
     * These indexes follow the order the tabs are added in the constructor: Script is 0, Output 1
     * and Result 2. Adding, removing or reordering tabs means updating them, or the colour changes
     * land on the wrong tab.
     */
    static final int OUT_TAB = 1, RESULT_TAB = 2;

    static final String
        DIALOG_WIDTH = "ScriptingDialog.width",
        DIALOG_HEIGHT = "ScriptingDialog.height";

    public ScriptingDialog(Frame owner, ResourcesSource res,
            PropertiesSource props, String title, boolean modal,
            ScriptingManager scriptingManager,
            DialogFactory dialogFactory) {

        // The title argument is a resource key; the shown title is whatever res resolves it to.
        super(owner, res.getResourceAsString(title), modal);
        this.owner = owner;
        this.res = res;
        this.props = props;
        this.scriptingManager = scriptingManager;
        this.dialogFactory = dialogFactory;

        getContentPane().setLayout(new BorderLayout());

        tabs = new JTabbedPane();
        getContentPane().add(tabs, BorderLayout.CENTER);

        JComponent panel;

        tabs.add("Script", createScriptPanel());

        panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(outtext = new JTextArea()),
                  BorderLayout.CENTER);
        outtext.setFont(defaultFont);
        outtext.setEditable(false);
        tabs.add("Output", panel);

        panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(resulttext = new JTextArea()),
                  BorderLayout.CENTER);
        resulttext.setFont(defaultFont);
        resulttext.setEditable(false);
        tabs.add("Result", panel);

        // Taken only after all three tabs exist. It is the normal tab colour used to undo the blue
        // highlight from logError and logResult.
        tabsForeground = tabs.getForegroundAt(0);
        getContentPane().add(constructButtons(), BorderLayout.SOUTH);

        int width = props.getPropertyAsInt(DIALOG_WIDTH, 500);
        int height = props.getPropertyAsInt(DIALOG_HEIGHT, 600);
        // Stored sizes below 100 are raised to 100, so a stored width of 40 opens 100 wide. When
        // nothing is stored the dialog opens at 500 by 600.
        if (width < 100)
	        width = 100;
        if (height < 100)
	        height = 100;

        setSize(width,height);
        setLocationRelativeTo(owner);
	}


    static Insets toolbarButtonsInsets = new Insets(1, 1, 1, 1);

    /** Custom Tool bar button
     *  Allows a single image for an icon.
     */
    static class ToolButton extends JButton {
        private final ScriptingDialog scriptingDialog;
        ToolButton(ScriptingDialog scriptingDialog, String text) {
            this(scriptingDialog, text, null);
        }

        /**
         * With an image location the button shows only the icon and the text becomes its tooltip.
         * Without one the text is both label and tooltip.
         */
        ToolButton(ScriptingDialog scriptingDialog, String text, String imgLocation) {
            this.scriptingDialog = scriptingDialog;
            setToolTipText(text);
            if (imgLocation != null) {
                setIcon(ScriptingPlugin.getIcon(imgLocation));
            } else {
                setText(text);
            }
        }

        /**
         * 0.5 centres the button vertically in the toolbar row.
         */
        public float getAlignmentY() { return 0.5f; }
        /**
         * Every ToolButton returns the same shared one-pixel Insets instance.
         */
        public Insets getMargin() {
            return toolbarButtonsInsets;
        }
    }

    /**
     *  Create the tool bar for the button bar for the
     *  script panel of this dialog
     */
    JComponent createScriptPanelButtons() {
        JToolBar toolbar = new JToolBar();

        AbstractButton button;

        // Load script button..
        button = new ToolButton(this, "Load", "/images/open.gif");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    FileInfo fi = dialogFactory.showOpenDiag(
                            "Load Script", "SCRIPT", res);
                    // The text is replaced before the language lookup. currentFileInfo changes
                    // only once both have finished without an exception.
                    scriptSource.setText(scriptingManager.loadScript(fi));

                    // find and select the appropriate language.
                    String lang = scriptingManager.getLanguage(fi.getSystemID());
                    // The registered language names are matched exactly with equals. If none
                    // matches, the current selection is kept.
                    for (int i = 0; i < languages.getItemCount(); ++i) {
                        if (lang.equals(languages.getItemAt(i))) {
                            languages.setSelectedIndex(i);
                            break;
                        }
                    }
                    currentFileInfo = fi;
                }
                catch (Exception exception) {
                    // Nothing loaded; the current script stays as it is
                }
            }
        });
        toolbar.add(button);

        // Save button..
        button = new ToolButton(this, "Save", "/images/save.gif");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Save without a file from Load or Save As does nothing. Use Save As first.
                if (currentFileInfo != null) {
                    scriptingManager.saveScript(
                        currentFileInfo, scriptSource.getText());
                }
            }
        });
        toolbar.add(button);

        // Save As Button...
        button = new ToolButton(this, "Save As", "/images/saveas.gif");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    FileInfo fi = dialogFactory.showSaveDiag(
                        "Save Script", "SCRIPT", res);
                    // currentFileInfo is reassigned only after saveScript returns, so later Saves
                    // go to the new file.
                    scriptingManager.saveScript(fi, scriptSource.getText());
                    currentFileInfo = fi;
                }
                catch (Exception exception) {
                    // Nothing saved; the current file stays as it is
                }
            }
        });
        toolbar.add(button);

        // Execute script button..
        button = new ToolButton(this, "Execute");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                perform(true);
            }
        });
        toolbar.add(button);

        // Evaluate script button..
        button = new ToolButton(this, "Evaluate");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                perform(false);
            }
        });
        toolbar.add(button);

        // Language equivalents..
        languages = new JComboBox(scriptingManager.getRegisteredLanguages());
        toolbar.add(languages);

        return toolbar;
    }


    /**
     * Create the panel of the tab that has the source code
     * for the scr to be executed.
     */
    JPanel createScriptPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(createScriptPanelButtons(), BorderLayout.NORTH);

        JPanel jp;
        JScrollPane scrollPane;
        jp = new JPanel(new BorderLayout( ));
        scrollPane = new JScrollPane(scriptSource = new JTextArea());
        jp.add(scrollPane, BorderLayout.CENTER);
        panel.add(jp, BorderLayout.CENTER);

        return panel;
    }

    /**
     *  Perform (on the scr level) either execute or evaluate
     *  on the script source
     */
    void perform(boolean execute) {
        // Execute and Evaluate both run the whole text with the selected language.
        String language = languages.getSelectedItem().toString();
        String script = scriptSource.getText();
        if (execute) scriptingManager.executeScript(script, language);
         else scriptingManager.evaluateScript(script, language);
    }

    /**
     *  Create the buttons for the button bar (Clear and Close).
     */
    JPanel constructButtons() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        panel.setBorder(BorderFactory.createEtchedBorder( ));

        clear_jbutton = new JButton("Clear");
        clear_jbutton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                outtext.setText("");
                // Clearing empties both panels and returns both tab titles to the normal colour.
                tabs.setForegroundAt(OUT_TAB, tabsForeground);
                resulttext.setText("");
                tabs.setForegroundAt(RESULT_TAB, tabsForeground);
            }
        });
        panel.add(clear_jbutton);

        close_jbutton = new JButton("Close");
        close_jbutton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The size at closing is stored under the same keys the constructor reads, so the
                // next dialog opens at this size.
                Dimension size = ScriptingDialog.this.getSize();
                props.setIntProperty(DIALOG_WIDTH, size.width);
                props.setIntProperty(DIALOG_HEIGHT, size.height);
                dispose();
            }
        });
        panel.add(close_jbutton);

        return panel;
    }


    /**
     *  Append text to the output text panel
     */
    public void logOutput(String text) {
        // Output sets its tab to the normal colour rather than highlighting it; only results and
        // errors turn a tab blue.
        tabs.setForegroundAt(OUT_TAB, tabsForeground);
        outtext.append(text);
    }

    /**
     *  Append text to the result (error) text panel
     */
    public void logError(String text) {
        // Blue marks the Result tab as holding new text until Clear resets it. Every entry ends
        // with a newline.
        tabs.setForegroundAt(RESULT_TAB, Color.blue);
        resulttext.append(text);
        resulttext.append("\n");
    }

    /**
     *  Append text to the result (error) text panel
     */
    public void logResult(String text) {
        tabs.setForegroundAt(RESULT_TAB, Color.blue);
        resulttext.append(text);
        resulttext.append("\n");
    }

  /***********************************************************
   * OUTPUT HANDLER
   ***********************************************************/

  public OutputHandler createOutputHandler() { return new Out(); }

  /**
   * This inner class handles the scripting output in a JTextArea.
   * It also handles the evaluation result (logResult) and any
   * errors (logError).
   */
  public class Out implements OutputHandler {

    public void print(Object o) {
      // A null object is passed on as null, not as the text "null".
      logOutput( o != null? o.toString() : null);
    }
    public void println(Object o) {
      logOutput( o != null? o.toString() : null);
      // The newline is appended in a second call after the text.
      logOutput("\n");
    }
    public void documentObject(String variableName, Object o) {
    }
    public void clear() {
      // Only the Output text is emptied. The Result text and the tab colours stay as they are.
      outtext.setText("");
    }

    public void evaluationResult(Object result)
    {
      // A null result is shown as "no return value".
      logResult(result == null? "no return value" : result.toString());
    }

    public void scriptingException(ScriptingException e) {
      logError(e.toString());
    }
  }

}
