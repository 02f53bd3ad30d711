package scripting;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.fail;

/** Starts the plug-in as its main does, with the editor's settings in a fresh folder. */
public abstract class PluginTestCase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File settings;

    @Before
    public void newSettings() throws Exception {
        settings = tmp.newFolder();
        System.setProperty("xmleditor.settings", settings.getPath());
    }

    ScriptingPlugin start(String... files) throws Exception {
        ScriptingPlugin.main(files);
        return ScriptingManager.plugin;
    }

    /** Opens Edit > Preferences... without waiting, and finds the scripting page in it. */
    static ScriptingPanel openPreferences(ScriptingPlugin plugin) throws Exception {
        pressLater(plugin.editor.getJMenuBar().getMenu(0).getItem(0));
        return find(ScriptingPanel.class);
    }

    @After
    public void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /** Presses the button without waiting, for buttons that open a modal dialog. */
    static void pressLater(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static void press(AbstractButton button) throws Exception {
        onEdt(button::doClick);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Waits for a showing window of that type, or a component of that type in one. */
    static <T> T find(Class<T> type) throws Exception {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && (found[0] = type.isInstance(window) ? window : find(window, type, null)) != null) {
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /** The component of that type in the container whose text or tooltip is the given one. */
    static <T> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String textOf(Component component) {
        if (component instanceof AbstractButton && !((AbstractButton) component).getText().isEmpty()) {
            return ((AbstractButton) component).getText();
        }
        return component instanceof JComponent ? ((JComponent) component).getToolTipText() : null;
    }

    static AbstractButton button(Container container, String text) {
        return find(container, AbstractButton.class, text);
    }
}
