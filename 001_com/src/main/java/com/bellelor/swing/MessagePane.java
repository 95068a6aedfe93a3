package com.bellelor.swing;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Makes the message component for JOptionPane dialogs: the message in bold, then the lines of
 * information, and for an exception its text, in a smaller font. Long text wraps.
 */
public class MessagePane {

    /** Width in pixels at which text wraps. */
    private static final int TEXT_WIDTH = 360;

    public static JComponent createMessagePane(String message) {
        return createMessagePane(message, (String[]) null);
    }

    /**
     * @param info the information line; null for none
     */
    public static JComponent createMessagePane(String message, String info) {
        return createMessagePane(message, info != null ? new String[] { info } : null);
    }

    /**
     * @param info the information lines; null lines, or a null array, are left out
     */
    public static JComponent createMessagePane(String message, String[] info) {
        return createExceptionMessagePane(message, info, null);
    }

    public static JComponent createExceptionMessagePane(String message, String info, Throwable t) {
        return createExceptionMessagePane(message, info != null ? new String[] { info } : null, t);
    }

    public static JComponent createExceptionMessagePane(String message, Throwable t, String[] info) {
        return createExceptionMessagePane(message, info, t);
    }

    /**
     * @param t the exception whose message, or class name if it has none, follows the message;
     *          null for none
     */
    public static JComponent createExceptionMessagePane(String message, String[] info, Throwable t) {
        JPanel returns = new JPanel();
        returns.setLayout(new BoxLayout(returns, BoxLayout.Y_AXIS));
        returns.setOpaque(false);
        returns.add(createText(message, true));
        if (t != null) {
            String text = t.getLocalizedMessage();
            addInfo(returns, text != null ? text : t.getClass().getName());
        }
        for (int i = 0; info != null && i < info.length; i++) {
            if (info[i] != null) {
                addInfo(returns, info[i]);
            }
        }
        return returns;
    }

    private static void addInfo(JComponent pane, String text) {
        pane.add(Box.createVerticalStrut(LayoutGuide.getSpacingAboveRelated()));
        pane.add(createText(text, false));
    }

    private static JLabel createText(String text, boolean primary) {
        JLabel returns = new JLabel("<html><div style=\"width:" + TEXT_WIDTH + "px\">"
                + escape(text) + "</div></html>");
        Font font = returns.getFont();
        if (primary) {
            returns.setFont(font.deriveFont(Font.BOLD));
        } else {
            returns.setFont(font.deriveFont(Font.PLAIN, font.getSize2D() - 1));
        }
        returns.setAlignmentX(Component.LEFT_ALIGNMENT);
        return returns;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder returns = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': returns.append("&amp;"); break;
                case '<': returns.append("&lt;"); break;
                case '>': returns.append("&gt;"); break;
                case '\n': returns.append("<br>"); break;
                default: returns.append(c);
            }
        }
        return returns.toString();
    }
}
