/*
 * Shows one WebLight's rules list model in a JList and writes every change straight back to that
 * model or to the WebLight; nothing is buffered in the panel. Call setWeblight before use: it
 * swaps the list model, and updateComponents then enables controls by whether there is a project
 * and what is selected. Each add or edit opens a modal RulePanel in a confirm dialog, and the rule
 * is kept only on OK. Handlers that use webLight are reachable only through controls that
 * updateComponents enables when a project is set.
 */
package com.bellelor.weblight.swing.rules;

import com.bellelor.urlrule.URLRule;
import com.bellelor.weblight.URLAction;
import com.bellelor.weblight.swing.WebLight;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edits the project's URL checking rules: the ordered list of rules, where the first rule a URL
 * meets decides how it is checked, the actions for URLs no rule meets, and whether nofollow is
 * ignored. Rules are edited with a {@link RulePanel}. The WebLight saves every change to the
 * rules list model.
 *
 * @see WebLight#getURLRulesListModel()
 */
public class RulesPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public RulesPanel() {
        initComponents();
        // Starts with no project, so the list gets an empty RulesListModel and every control but
        // the list is disabled.
        setWeblight(null);
    }

    /**
     * Show the rules of a project.
     *
     * @param webLight The project, or null for none, which leaves the panel empty and disabled.
     */
    public void setWeblight(WebLight webLight) {
        this.webLight = webLight;
        // Without a project a fresh empty RulesListModel is installed, so the cast in
        // getRulesListModel still succeeds.
        rulesList.setModel((webLight != null) ? webLight.getURLRulesListModel() : new RulesListModel());
        ignoreNofollowCheckBox.setSelected((webLight != null) && webLight.isIgnoreNofollow());
        // Run after swapping the model, because enabling depends on the project as well as the
        // selection.
        updateComponents();
    }

    private RulesListModel getRulesListModel() {
        return (RulesListModel) rulesList.getModel();
    }

    private void updateComponents() {
        boolean hasProject = webLight != null;
        // The lowest selected index, or -1 when nothing is selected.
        int selected = rulesList.getSelectedIndex();
        int count = getRulesListModel().getSize();
        addButton.setEnabled(hasProject);
        editButton.setEnabled(hasProject && (rulesList.getSelectedIndices().length == 1));
        deleteButton.setEnabled(hasProject && (selected >= 0));
        // Moving needs exactly one selected rule, which editButton's state already encodes; with
        // none selected, selected is -1 and both moves stay off.
        upButton.setEnabled(hasProject && editButton.isEnabled() && (selected > 0));
        // With 3 rules and index 2 selected, 2 < 2 fails, so the last rule cannot move down.
        downButton.setEnabled(hasProject && editButton.isEnabled() && (selected < count - 1));
        defaultButton.setEnabled(hasProject);
        ignoreNofollowCheckBox.setEnabled(hasProject);
        defaultLabel.setText("Other URLs: "
                + (hasProject ? URLAction.toString(webLight.getDefaultURLActions()) : ""));
    }

    /**
     * A new rule goes in before the selected one, or last when none is selected.
     */
    private void addRule() {
        URLRule rule = showRuleDialog("Add Rule", null);
        if (rule != null) {
            // With 4 rules and none selected, index becomes 4 and the rule is appended; with row 1
            // selected it goes to 1 and the old rule shifts to 2.
            int index = rulesList.getSelectedIndex();
            if (index < 0) {
                index = getRulesListModel().getSize();
            }
            getRulesListModel().insertUrlRule(index, rule);
            // Selects the new rule so it can be edited or moved at once.
            rulesList.setSelectedIndex(index);
        }
    }

    private void editRule() {
        int index = rulesList.getSelectedIndex();
        if (index >= 0) {
            // The dialog starts from the current rule; the list keeps it unless the user presses
            // OK.
            URLRule rule = showRuleDialog("Edit Rule", getRulesListModel().getUrlRule(index));
            if (rule != null) {
                getRulesListModel().setUrlRule(index, rule);
            }
        }
    }

    private void deleteRules() {
        // Every selected index goes in one call, so a multiple selection is deleted together.
        getRulesListModel().deleteUrlRules(rulesList.getSelectedIndices());
    }

    /**
     * Swaps the selected rule with its neighbour, changing which of the two applies first.
     *
     * @param offset -1 for up, 1 for down.
     */
    private void moveRule(int offset) {
        int index = rulesList.getSelectedIndex();
        int other = index + offset;
        RulesListModel model = getRulesListModel();
        // Guards both ends: at index 0 with offset -1, other is -1 and nothing moves.
        if ((index >= 0) && (other >= 0) && (other < model.getSize())) {
            URLRule rule = model.getUrlRule(index);
            model.setUrlRule(index, model.getUrlRule(other));
            model.setUrlRule(other, rule);
            // The selection follows the moved rule, so repeated clicks keep moving the same rule.
            rulesList.setSelectedIndex(other);
        }
    }

    /**
     * Only the actions of the rule panel count here; URLs no rule meets have no condition.
     */
    private void editDefaultActions() {
        // A throwaway rule without a condition only carries the current default actions into the
        // RulePanel.
        URLRule rule = new URLRule();
        rule.setActions(webLight.getDefaultURLActions());
        RulePanel rulePanel = new RulePanel();
        rulePanel.setURLRule(rule);
        if (JOptionPane.showConfirmDialog(this, rulePanel, "Other URLs", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // Only the panel's actions are read back; whatever condition the user set there is
            // dropped.
            webLight.setDefaultURLActions(rulePanel.getActions());
            // Refreshes the "Other URLs" label with the new actions.
            updateComponents();
        }
    }

    /**
     * @param rule The rule to edit, or null for a new rule with the defaults.
     * @return The edited rule, or null when cancelled.
     */
    private URLRule showRuleDialog(String title, URLRule rule) {
        RulePanel rulePanel = new RulePanel();
        rulePanel.setURLRule(rule);
        if (JOptionPane.showConfirmDialog(this, rulePanel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // The rule is taken from the panel only when OK was chosen; closing the dialog or
            // Cancel yields null.
            return rulePanel.getURLRule();
        }
        return null;
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        rulesList.setToolTipText("The first rule a URL meets decides how it is checked");
        rulesList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateComponents();
            }
        });
        rulesList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click edits only when editButton is enabled, that is, with a project
                // and exactly one selected rule.
                if ((e.getClickCount() > 1) && editButton.isEnabled()) {
                    editRule();
                }
            }
        });

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        // The list spans rows 0 to 5 beside the button column and, with both weights 1, takes all
        // extra space.
        constraints.gridheight = 6;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        add(new JScrollPane(rulesList), constraints);

        addButton(addButton, 0, "Add...", "Add a rule", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addRule();
            }
        });
        addButton(editButton, 1, "Edit...", "Edit the selected rule", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editRule();
            }
        });
        addButton(deleteButton, 2, "Delete", "Delete the selected rules", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteRules();
            }
        });
        addButton(upButton, 3, "Move Up", "Apply the selected rule before the one above it", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveRule(-1);
            }
        });
        addButton(downButton, 4, "Move Down", "Apply the selected rule after the one below it", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveRule(1);
            }
        });

        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        // Row 6, below the list and buttons, holds the default actions label and its button.
        constraints.gridy = 6;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(6, 0, 0, 0);
        add(defaultLabel, constraints);
        defaultButton.setText("Edit...");
        defaultButton.setToolTipText("Set how URLs that meet no rule are checked");
        defaultButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editDefaultActions();
            }
        });
        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 6;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(6, 6, 0, 0);
        add(defaultButton, constraints);

        ignoreNofollowCheckBox.setText("Follow links marked nofollow");
        ignoreNofollowCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Written straight to the WebLight; the box is enabled only when a project is set,
                // so webLight is not null here.
                webLight.setIgnoreNofollow(ignoreNofollowCheckBox.isSelected());
            }
        });
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 7;
        // Spans both columns so the long label is not squeezed into the list column.
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(6, 0, 0, 0);
        add(ignoreNofollowCheckBox, constraints);
    }

    private void addButton(JButton button, int row, String text, String toolTip, ActionListener listener) {
        button.setText(text);
        button.setToolTipText(toolTip);
        button.addActionListener(listener);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = row;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Each button keeps its preferred height at the top of its row and fills the column's
        // width.
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.insets = new Insets(0, 6, 6, 0);
        add(button, constraints);
    }

    /**
     * Transient, so a deserialized panel has no project until setWeblight is called again.
     */
    private transient WebLight webLight;

    private final JList rulesList = new JList();

    private final JButton addButton = new JButton();

    private final JButton editButton = new JButton();

    private final JButton deleteButton = new JButton();

    private final JButton upButton = new JButton();

    private final JButton downButton = new JButton();

    private final JLabel defaultLabel = new JLabel();

    private final JButton defaultButton = new JButton();

    private final JCheckBox ignoreNofollowCheckBox = new JCheckBox();
}
