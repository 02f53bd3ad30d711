/*
 * Provides a preferences panel that edits a list of scripting items, and a modal dialog that edits
 * one item. initSettings fills the list from ScriptingManager and applySettings writes it back.
 * askForNewItem and askToEditItem each open a ScriptingItemDialog, block until it closes, and
 * return a new ScriptingItem or null on cancel. The dialog holds text fields, a keystroke field
 * that records pressed key combinations, an execute/evaluate choice and two check boxes. OK or
 * Cancel sets a success flag that the panel reads afterwards. All visible texts come from resource
 * keys resolved through the panel's res.
 */
package scripting;

import com.lunatech.share.utils.PluginConfigurationListEditPanel;
import com.lunatech.share.utils.PropertiesSource;
import com.lunatech.share.utils.ResourcesSource;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Used to configure the scripting items: keystroke, label of the action
 * and the script that it executes
 */
public class ScriptingPanel extends PluginConfigurationListEditPanel {
    /**
     * Resource key for the titled border text, resolved through res in setLocalizedStuff like the
     * other keys below.
     */
    public final static String PREFERENCES_SCRIPTINGBORDERLABEL = "preferences.scriptingborderlabel";

    // Keys for the add, edit and delete buttons and dialogs
    public static final String PREFERENCES_ADDSCRIPTINGBUTTON = "preferences.addscriptingbutton";        // the label for the Add button
    public static final String PREFERENCES_ADDSCRIPTINGTITLE = "preferences.addscriptingtitle";        // the title of the Add dialog
    public static final String PREFERENCES_ADDSCRIPTINGQUESTION = "preferences.addscriptingquestion";    // message of the Add dialog
    public static final String PREFERENCES_EDITSCRIPTINGBUTTON = "preferences.editscriptingbutton";        // the label for the edit button
    public static final String PREFERENCES_EDITSCRIPTINGTITLE = "preferences.editscriptingtitle";        // the title of the Edit dialog
    public static final String PREFERENCES_EDITSCRIPTINGQUESTION = "preferences.editscriptingquestion";    // message of the Edit dialog
    public static final String PREFERENCES_DELSCRIPTINGBUTTON = "preferences.delscriptingbutton";        // the label for the del button
    public static final String PREFERENCES_DELSCRIPTINGTITLE = "preferences.delscriptingtitle";        // the title of the del dialog
    public static final String PREFERENCES_DELSCRIPTINGQUESTION = "preferences.delscriptingquestion";    // message of the del dialog
    // Labels for the ScriptingItemDialog
    public static final String PREFERENCES_SCRIPTING_LABEL_LABEL = "preferences.scripting.label.label";
    public static final String PREFERENCES_SCRIPTING_DESCRIPTION_LABEL = "preferences.scripting.description.label";
    public static final String PREFERENCES_SCRIPTING_KEYSTROKE_LABEL = "preferences.scripting.keystroke.label";
    public static final String PREFERENCES_SCRIPTING_KEYSTROKE_CLEAR_LABEL = "preferences.scripting.keystroke.clear.label";
    public static final String PREFERENCES_SCRIPTING_IMAGEURL_LABEL = "preferences.scripting.imageurl.label";
    public static final String PREFERENCES_SCRIPTING_SCRIPT_LABEL = "preferences.scripting.script.label";
    public static final String PREFERENCES_SCRIPTING_MODE_LABEL = "preferences.scripting.mode.label";
    public static final String PREFERENCES_SCRIPTING_EXECUTE_LABEL = "preferences.scripting.execute.label";
    public static final String PREFERENCES_SCRIPTING_EVALUATE_LABEL = "preferences.scripting.evaluate.label";
    public static final String PREFERENCES_SCRIPTING_PARAMETERS_LABEL = "preferences.scripting.parameters.label";
    public static final String PREFERENCES_SCRIPTING_SAVEDOCSFIRST_LABEL = "preferences.scripting.savedocsfirst.label";
    public static final String PREFERENCES_SCRIPTING_ADDTOTOOLBAR_LABEL = "preferences.scripting.addtotoolbar.label";

    // ------------------------------------------------------------ Constructor
    /**
     * Construct a ScriptingPanel given parent resources.
     */
    public ScriptingPanel(ResourcesSource parentResources, PropertiesSource parentProperties) {
        // Localized texts are set only after the superclass constructor has run, since res and the
        // text setters are inherited from it.
        super(parentResources, parentProperties);
        setLocalizedStuff();
    }

    // --------------------------------------------------------- Public Methods

    /**
     * Persists the settings.
     */
    public void applySettings() {
        // Writes the list as it currently stands in the editor, so items added or edited since
        // initSettings are persisted only when this runs.
        ScriptingManager.saveScriptingItems(getListData());
    }

    /**
     * Loads the settings.
     */
    public void initSettings() {
        // Fills the editor from ScriptingManager; applySettings is the counterpart that writes the
        // list back.
        setListData(ScriptingManager.loadScriptingItems());
    }


    /*###################### Scripting Edit list methods ###################*/

    /**
     * Creates a dialog and asks the user to fill in the respective fields.
     */
    public Object askForNewItem() {
        // The dialog is modal, so show() returns only after the dialog has been closed; success is
        // true only if OK was pressed.
        ScriptingItemDialog dlg = new ScriptingItemDialog(this);
        dlg.show();
        // Cancelling yields null; otherwise a new ScriptingItem is built from the field contents,
        // with mode EXECUTE unless the evaluate button was chosen.
        if (dlg.success) {
            return dlg.getScriptingItem();
        } else {
            return null;
        }
    }

    /**
     * Creates a dialog asking the user to edit the scripting item.
     */
    public Object askToEditItem(Object item) {
        // Anything other than a ScriptingItem gives null, the same result as cancelling, and no
        // dialog is opened.
        if (!(item instanceof ScriptingItem)) {
            return null;
        }

        ScriptingItemDialog dlg = new ScriptingItemDialog(this);
        // Prefilling has to happen before show(), because show() blocks until the dialog closes.
        dlg.setScriptingItem((ScriptingItem) item);
        dlg.show();
        if (dlg.success) {
            // The result is a new object built by getScriptingItem; the dialog never writes into
            // the item that was passed in.
            return dlg.getScriptingItem();
        } else {
            return null;
        }
    }

    // ------------------------------------------------- Implementation Methods
    protected void setLocalizedStuff() {
        // Each text comes from a resource key; the OK and Cancel keys are the shared global ones,
        // which ScriptingItemDialog also uses.
        setTitledBorderText(res(PREFERENCES_SCRIPTINGBORDERLABEL));
        setAddButtonText(res(PREFERENCES_ADDSCRIPTINGBUTTON));
        setAddQuestion(res(PREFERENCES_ADDSCRIPTINGQUESTION));
        setAddTitle(res(PREFERENCES_ADDSCRIPTINGTITLE));
        setEditQuestion(res(PREFERENCES_EDITSCRIPTINGQUESTION));
        setEditTitle(res(PREFERENCES_EDITSCRIPTINGTITLE));
        setEditButtonText(res(PREFERENCES_EDITSCRIPTINGBUTTON));
        setRemoveButtonText(res(PREFERENCES_DELSCRIPTINGBUTTON));
        setRemoveQuestion(res(PREFERENCES_DELSCRIPTINGQUESTION));
        setRemoveTitle(res(PREFERENCES_DELSCRIPTINGTITLE));
        setOkButtonText(res("global.ok"));
        setCancelButtonText(res("global.cancel"));
    }

    /**
     * Text field that is at least 400 pixels wide; wider than 600 pixels
     * falls back to 400.
     */
    static class LocalTextField extends JTextField {
        /**
         * Preferred size is the clamped minimum, so layouts size every field from getMinimumSize
         * rather than from its text.
         */
        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

        public Dimension getMinimumSize() {
            Dimension dim = super.getMinimumSize();

            // Example: a minimum width of 250 becomes 400, 500 stays 500, and 700 drops to 400, so
            // the width always ends between 400 and 600; the height is left as the superclass
            // computed it.
            if (dim.width < 400)
                dim.width = 400;
            else if (dim.width > 600) {
                dim.width = 400;
            }
            return dim;
        }
    }

    // --------------------------------------------------- ScriptingItemDialog
    public static class ScriptingItemDialog extends JDialog {

        LocalTextField labelField;
        JLabel labelLabel;
        LocalTextField descriptionField;
        JLabel descriptionLabel;
        LocalTextField keystrokeField;
        JLabel keystrokeLabel;
        JButton clearKeystrokeButton;
        LocalTextField imageURLField;
        JLabel imageURLLabel;
        LocalTextField scriptField;
        JLabel scriptLabel;
        JRadioButton executeButton;
        JRadioButton evaluateButton;
        ButtonGroup modeGroup;
        JLabel modeLabel;
        JCheckBox saveDocumentsFirstField;
        JCheckBox addToToolBarField;
        JButton ok_jbutton;
        JButton cancel_jbutton;
        /**
         * Starts false and is set true only by the OK button; the panel reads it after show()
         * returns to choose between building an item and returning null.
         */
        boolean success;
        /**
         * Owning panel, used only to resolve resource keys in res.
         */
        private final ScriptingPanel scriptingPanel;

        ScriptingItemDialog(ScriptingPanel scriptingPanel) {
            // No owner frame and modal set to true, so show() blocks the caller until dispose() is
            // called.
            super((Frame) null, true);
            this.scriptingPanel = scriptingPanel;
            labelField = new LocalTextField();
            labelLabel = new JLabel();
            descriptionField = new LocalTextField();
            descriptionLabel = new JLabel();
            keystrokeField = new LocalTextField();
            keystrokeLabel = new JLabel();
            clearKeystrokeButton = new JButton();
            imageURLField = new LocalTextField();
            imageURLLabel = new JLabel();
            scriptField = new LocalTextField();
            scriptLabel = new JLabel();
            executeButton = new JRadioButton();
            evaluateButton = new JRadioButton();
            modeGroup = new ButtonGroup();
            modeLabel = new JLabel();
            saveDocumentsFirstField = new JCheckBox();
            addToToolBarField = new JCheckBox();
            success = false;

            Container c = getContentPane();
            c.setLayout(new BorderLayout());
            // initComponents and constructButtons must both run before setLocalizedStuff, because
            // it sets text on ok_jbutton and cancel_jbutton, which exist only after
            // constructButtons.
            c.add(initComponents(), BorderLayout.CENTER);
            c.add(constructButtons(), BorderLayout.SOUTH);
            setLocalizedStuff();
            // Set listeners
            keystrokeField.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent e) {
                    // Show the pressed key combination instead of typed text
                    KeyStroke ks = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers());
                    // Example: pressing Ctrl+S gives a KeyStroke for VK_S with the control
                    // modifier, and its ScriptingManager.toString form replaces the whole field
                    // text; each new press overwrites the previous one.
                    keystrokeField.setText(ScriptingManager.toString(ks));
                    // Consuming all three key events keeps the text component from inserting or
                    // deleting characters itself, so the field holds only what this listener, the
                    // clear button or setScriptingItem put there.
                    e.consume();
                }

                public void keyReleased(KeyEvent e) {
                    e.consume();
                }

                public void keyTyped(KeyEvent e) {
                    e.consume();
                }
            });
            clearKeystrokeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // An empty keystroke text is stored unchanged by fillScriptingItem.
                    keystrokeField.setText("");
                }
            });
            // pack runs last so the dialog size reflects the fixed field widths from
            // LocalTextField and the localized texts.
            pack();
        }

        void setScriptingItem(ScriptingItem scriptingItem) {
            // Fills every field from the item; a dialog opened without this call keeps the
            // defaults from initComponents: empty texts, execute mode and both boxes unchecked.
            labelField.setText(scriptingItem.getLabel());
            descriptionField.setText(scriptingItem.getDescription());
            keystrokeField.setText(scriptingItem.getKeystroke());
            imageURLField.setText(scriptingItem.getImageURL());
            scriptField.setText(scriptingItem.getScript());
            // Any mode other than EVALUATE, not only EXECUTE, selects execute.
            if (scriptingItem.getMode() == ScriptingItem.EVALUATE) {
                evaluateButton.setSelected(true);
            } else {
                executeButton.setSelected(true);
            }
            saveDocumentsFirstField.setSelected(scriptingItem.isSaveDocumentsFirst());
            addToToolBarField.setSelected(scriptingItem.isAddToToolBar());
        }

        ScriptingItem getScriptingItem() {
            // Always builds a fresh item, so repeated calls give independent objects with the same
            // values.
            ScriptingItem scriptingItem = new ScriptingItem();
            fillScriptingItem(scriptingItem);
            return scriptingItem;
        }

        void fillScriptingItem(ScriptingItem scriptingItem) {
            scriptingItem.setLabel(labelField.getText());
            scriptingItem.setDescription(descriptionField.getText());
            scriptingItem.setKeystroke(keystrokeField.getText());
            scriptingItem.setImageURL(imageURLField.getText());
            scriptingItem.setScript(scriptField.getText());
            // The button group keeps exactly one of the two selected, so anything other than
            // evaluate means execute.
            if (evaluateButton.isSelected()) {
                scriptingItem.setMode(ScriptingItem.EVALUATE);
            } else {
                scriptingItem.setMode(ScriptingItem.EXECUTE);
            }
            scriptingItem.setSaveDocumentsFirst(saveDocumentsFirstField.isSelected());
            scriptingItem.setAddToToolBar(addToToolBarField.isSelected());
        }

        JPanel constructButtons() {
            // Right-aligned buttons with 12 pixels between them and 4 above and below.
            JPanel jpnl_buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT,
                    12, 4));

            ok_jbutton = new JButton();
            ok_jbutton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // dispose() ends the modal show() in the panel, which then reads success.
                    success = true;
                    dispose();
                }
            });

            jpnl_buttons.add(ok_jbutton);

            cancel_jbutton = new JButton();
            cancel_jbutton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Setting false explicitly means Cancel never reports success, even after an
                    // earlier OK on the same dialog.
                    success = false;
                    dispose();
                }
            });

            jpnl_buttons.add(cancel_jbutton);

            jpnl_buttons.setBorder(BorderFactory.createEtchedBorder());

            return jpnl_buttons;
        }

        JPanel initComponents() {
            // The grid uses four columns: labels sit in column 0 and most fields span columns 1 to
            // 3.
            JPanel jpnl_main = new JPanel();
            jpnl_main.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = 0;

            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            jpnl_main.add(labelLabel, gbc);
            // RELATIVE places the next component directly after the previous one in the same row.
            gbc.gridx = GridBagConstraints.RELATIVE;

            gbc.gridwidth = 3;
            // Only this cell gets horizontal weight, and weightx is reset to 0 below and never
            // raised again, so extra width goes to columns 1 to 3 while column 0 keeps its label
            // width.
            gbc.weightx = 1.0f;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            jpnl_main.add(labelField, gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;

            gbc.gridwidth = 1;
            gbc.weightx = 0.0f;
            gbc.fill = GridBagConstraints.NONE;
            jpnl_main.add(descriptionLabel, gbc);
            gbc.gridx = GridBagConstraints.RELATIVE;

            gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            jpnl_main.add(descriptionField, gbc);
            gbc.gridx = 0;
            gbc.gridy++;

            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            jpnl_main.add(keystrokeLabel, gbc);
            gbc.gridx = GridBagConstraints.RELATIVE;

            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            // The keystroke field spans only columns 1 and 2, which leaves column 3 of the same
            // row for the clear button.
            jpnl_main.add(keystrokeField, gbc);
            gbc.gridx = GridBagConstraints.RELATIVE;

            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            jpnl_main.add(clearKeystrokeButton, gbc);
            gbc.gridx = 0;
            gbc.gridy++;

            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            jpnl_main.add(imageURLLabel, gbc);
            gbc.gridx = GridBagConstraints.RELATIVE;

            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            jpnl_main.add(imageURLField, gbc);
            gbc.gridx = 0;
            gbc.gridy++;

            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            jpnl_main.add(scriptLabel, gbc);
            gbc.gridx = GridBagConstraints.RELATIVE;

            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            jpnl_main.add(scriptField, gbc);


            // Selecting execute before grouping makes it the default mode for a new item; the
            // group then keeps the two buttons mutually exclusive.
            executeButton.setSelected(true);
            modeGroup.add(executeButton);
            modeGroup.add(evaluateButton);

            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.gridx = 0;
            jpnl_main.add(modeLabel, gbc);
            // Fixed columns are used here instead of RELATIVE, so the evaluate button starts in
            // column 2 and spans to the last column.
            gbc.gridx = 1;
            gbc.gridwidth = 1;
            jpnl_main.add(executeButton, gbc);
            gbc.gridx = 2;
            gbc.gridwidth = 2;
            jpnl_main.add(evaluateButton, gbc);
            gbc.gridx = 0;

            gbc.gridy++;
            gbc.gridwidth = 4;
            // The check boxes start at column 0, because gridx was reset above, and span all four
            // columns.
            jpnl_main.add(saveDocumentsFirstField, gbc);

            gbc.gridy++;
            // weighty 1.0 on the last row gives that row all extra height, keeping the rows above
            // packed at their natural height when the dialog grows.
            gbc.weighty = 1.0f;
            jpnl_main.add(addToToolBarField, gbc);

            return jpnl_main;
        }

        // Resolves resource keys through the owning panel
        String res(String s) {
            return scriptingPanel.res(s);
        }

        protected void setLocalizedStuff() {
            // Runs from the constructor after the buttons exist; each text is looked up through
            // the owning panel, and OK and Cancel reuse the panel's global keys.
            labelLabel.setText(res(PREFERENCES_SCRIPTING_LABEL_LABEL));
            descriptionLabel.setText(res(PREFERENCES_SCRIPTING_DESCRIPTION_LABEL));
            keystrokeLabel.setText(res(PREFERENCES_SCRIPTING_KEYSTROKE_LABEL));
            clearKeystrokeButton.setLabel(res(PREFERENCES_SCRIPTING_KEYSTROKE_CLEAR_LABEL));
            imageURLLabel.setText(res(PREFERENCES_SCRIPTING_IMAGEURL_LABEL));
            scriptLabel.setText(res(PREFERENCES_SCRIPTING_SCRIPT_LABEL));
            modeLabel.setText(res(PREFERENCES_SCRIPTING_MODE_LABEL));
            executeButton.setText(res(PREFERENCES_SCRIPTING_EXECUTE_LABEL));
            evaluateButton.setText(res(PREFERENCES_SCRIPTING_EVALUATE_LABEL));
            saveDocumentsFirstField.setText(res(PREFERENCES_SCRIPTING_SAVEDOCSFIRST_LABEL));
            addToToolBarField.setText(res(PREFERENCES_SCRIPTING_ADDTOTOOLBAR_LABEL));
            ok_jbutton.setText(res("global.ok"));
            cancel_jbutton.setText(res("global.cancel"));
        }


    }

}
