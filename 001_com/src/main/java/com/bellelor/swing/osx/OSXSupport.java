package com.bellelor.swing.osx;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.util.Locale;

/**
 * Hooks the Mac OS X application menu (About, Preferences, Quit) through java.awt.Desktop. On
 * other systems both tests are false and the handler setters do nothing.
 */
public class OSXSupport {

    public static boolean isOSX() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    /**
     * @return whether the application menu's About, Preferences and Quit items can be handled
     */
    public static boolean isApplicationEventHandlerAvailable() {
        return isOSX()
                && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER);
    }

    public static void setAboutHandler(final ActionListener listener) {
        if (isApplicationEventHandlerAvailable()) {
            Desktop.getDesktop().setAboutHandler(new AboutHandler() {
                public void handleAbout(AboutEvent e) {
                    listener.actionPerformed(createEvent("About"));
                }
            });
        }
    }

    public static void setPreferencesHandler(final ActionListener listener) {
        if (isApplicationEventHandlerAvailable()) {
            Desktop.getDesktop().setPreferencesHandler(new PreferencesHandler() {
                public void handlePreferences(PreferencesEvent e) {
                    listener.actionPerformed(createEvent("Preferences"));
                }
            });
        }
    }

    /**
     * The listener ends the program itself; if it returns, the quit is cancelled.
     */
    public static void setQuitHandler(final ActionListener listener) {
        if (isApplicationEventHandlerAvailable()) {
            Desktop.getDesktop().setQuitHandler(new QuitHandler() {
                public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
                    listener.actionPerformed(createEvent("Quit"));
                    response.cancelQuit();
                }
            });
        }
    }

    private static ActionEvent createEvent(String command) {
        return new ActionEvent(Desktop.getDesktop(), ActionEvent.ACTION_PERFORMED, command);
    }
}
