package com.bellelor.test;

import com.bellelor.weblight.swing.StartingURLsPanel;
import com.bellelor.weblight.swing.WebLightApplication;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.TaskService;

/**
 * Drives the program's windows from a test thread: starts the program as its start command does,
 * finds showing windows and their components through the Swing component tree, and acts through
 * their own buttons on the event thread. Lookups wait (polling) until what they look for shows.
 */
public final class ProgramDriver {

    private static final long TIMEOUT_MILLIS = 60000;

    private ProgramDriver() {
    }

    /**
     * Starts the program through WebLightApplication.main with an empty data directory, home and
     * preferences root under dir, so a run shares nothing with the developer's settings.
     */
    private static void start(File dir) {
        System.setProperty("user.home", new File(dir, "home").getPath());
        System.setProperty("java.util.prefs.userRoot", new File(dir, "prefs").getPath());
        System.setProperty("com.bellelor.weblight.DataDir", new File(dir, "data").getPath());
        WebLightApplication.main(new String[0]);
    }

    /**
     * Starts the program on an empty data directory and goes through its first-run setup wizard,
     * shown over the splash window: accepts the licence agreement and names a new project, then
     * finishes.
     *
     * @return the Check window of the new project
     */
    public static Window startWithNewProject(File dir, String projectName) {
        start(dir);
        Window wizard = window("Setup - WebLight");
        window("Welcome - WebLight");
        click(button(wizard, "Accept"));
        click(button(wizard, "Next >"));
        JTextField name = find(wizard, JTextField.class, f -> "Enter name of new project.".equals(f.getToolTipText()));
        run(() -> name.setText(projectName));
        click(button(wizard, "Next >"));
        find(wizard, StartingURLsPanel.class);
        click(button(wizard, "Finish"));
        closed("Setup - WebLight");
        return window("Check - WebLight");
    }

    /**
     * Adds the starting URL in the Check window, keeps the checking rule offered for it and
     * starts the check.
     *
     * @return the dialog that tells the check is complete
     */
    public static Window checkSite(Window check, String startingUrl) {
        JTextField url = find(check, JTextField.class, f -> "Enter URL to Add".equals(f.getToolTipText()));
        run(() -> url.setText(startingUrl));
        click(button(check, "Add"));
        click(button(window("Add Rule - WebLight"), "OK"));
        closed("Add Rule - WebLight");
        click(button(check, "Start"));
        return window("WebLight - Check Complete");
    }

    /** Runs the call on the event thread and returns its result. */
    public static <T> T onEdt(Callable<T> call) {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(call.call());
                } catch (Throwable t) {
                    thrown.set(t);
                }
            });
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        if (thrown.get() != null) {
            throw new AssertionError(thrown.get());
        }
        return result.get();
    }

    /** Runs the job on the event thread and waits for it; it must not open a modal dialog. */
    public static void run(Runnable job) {
        onEdt(() -> {
            job.run();
            return null;
        });
    }

    /** Clicks the button later on the event thread, so a modal dialog it opens does not block. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits until the condition, checked on the event thread, holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!Boolean.TRUE.equals(onEdt(condition))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "\n" + onEdt(ProgramDriver::describe));
            }
            sleep(100);
        }
    }

    public static String title(Window window) {
        return window instanceof Frame ? ((Frame) window).getTitle()
                : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
    }

    /** Waits until the program's background tasks (the application framework's task service) end. */
    public static void waitForTasks() {
        TaskService tasks = WebLightApplication.getWebLightApplication().getContext().getTaskService();
        waitFor("background tasks to end", () -> tasks.getTasks().isEmpty());
    }

    /** Waits for a showing window whose title starts with the text. */
    public static Window window(String title) {
        AtomicReference<Window> found = new AtomicReference<Window>();
        waitFor("window " + title, () -> {
            for (Window window : Window.getWindows()) {
                String t = title(window);
                if (window.isShowing() && t != null && t.startsWith(title)) {
                    found.set(window);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** Waits until no showing window has a title starting with the text. */
    public static void closed(String title) {
        waitFor("window " + title + " to close", () -> {
            for (Window window : Window.getWindows()) {
                String t = title(window);
                if (window.isShowing() && t != null && t.startsWith(title)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Waits for a showing component of the type under the container that the test accepts. */
    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        AtomicReference<T> found = new AtomicReference<T>();
        waitFor(type.getSimpleName() + " in " + container.getName(), () -> {
            found.set(search(container, type, test));
            return found.get() != null;
        });
        return found.get();
    }

    public static <T extends Component> T find(Container container, Class<T> type) {
        return find(container, type, c -> true);
    }

    /** Opens a main window (Check, Diagnostics, Explore, Sitemap) through its toolbar button. */
    public static Window openMainWindow(String name) {
        Window any = window("Check - WebLight");
        click(find(any, AbstractButton.class, b -> b.getAction() != null && b.isEnabled()
                && name.equals(b.getAction().getValue(Action.NAME))));
        return window(name + " - WebLight");
    }

    /** The item of the frame's menu; menu items are not showing until their menu opens. */
    public static JMenuItem menuItem(Window frame, String menu, String item) {
        return onEdt(() -> {
            JMenuBar bar = ((JFrame) frame).getJMenuBar();
            for (int m = 0; m < bar.getMenuCount(); m++) {
                if (menu.equals(bar.getMenu(m).getText())) {
                    for (int i = 0; i < bar.getMenu(m).getItemCount(); i++) {
                        JMenuItem menuItem = bar.getMenu(m).getItem(i);
                        if (menuItem != null && item.equals(menuItem.getText())) {
                            return menuItem;
                        }
                    }
                }
            }
            throw new AssertionError("no menu item " + menu + " > " + item);
        });
    }

    /** Answers the file chooser with the title by choosing the file. */
    public static void chooseFile(String title, File file) {
        JFileChooser chooser = find(window(title), JFileChooser.class);
        run(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** The values of a table's column as text, in the rows' shown order; on the event thread. */
    public static List<String> column(JTable table, int column) {
        List<String> values = new ArrayList<String>();
        for (int row = 0; row < table.getRowCount(); row++) {
            values.add(String.valueOf(table.getValueAt(row, column)));
        }
        return values;
    }

    /** Waits for a showing, enabled button with the text. */
    public static AbstractButton button(Container container, String text) {
        return find(container, AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled());
    }

    /** The showing components of the type under the container, in tree order; call on the event thread. */
    public static <T extends Component> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        search(container, type, c -> !found.add(c));
        return found;
    }

    private static <T extends Component> T search(Component component, Class<T> type, Predicate<T> test) {
        if (!component.isShowing()) {
            return null;
        }
        if (type.isInstance(component) && test.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = search(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The showing windows with their buttons, for a failure message. */
    private static String describe() {
        StringBuilder text = new StringBuilder();
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                text.append(window.getClass().getSimpleName()).append(" \"").append(title(window)).append("\":");
                describe(window, text);
                text.append('\n');
            }
        }
        return text.toString();
    }

    private static void describe(Component component, StringBuilder text) {
        if (component instanceof AbstractButton && component.isShowing()) {
            text.append(" [").append(((AbstractButton) component).getText()).append(']');
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                describe(child, text);
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }
}
