/*
 * Edits one URLRule in a Swing form. A pair of radio buttons chooses between checking and avoiding
 * URLs, check boxes pick what to check, and a list backed by ConditionsListModel holds the URL
 * conditions. setURLRule decodes a rule into widget state, and getURLRule builds a new rule from
 * that state, wrapping the listed conditions in an AndCondition that the model flattens again on
 * load. Single conditions are edited in a dialog built around one shared URIConditionPanel. The
 * isNewCondition flag, set when that dialog is opened, tells the OK handler whether to replace the
 * selected entry or insert a new one.
 */
package com.bellelor.weblight.swing.rules;

import com.bellelor.log.Factory;
import com.bellelor.swing.WindowUtilities;
import com.bellelor.urlrule.AndCondition;
import com.bellelor.urlrule.Condition;
import com.bellelor.urlrule.URLPatternCondition;
import com.bellelor.urlrule.URLRule;
import com.bellelor.weblight.URLAction;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;

/**
 * 
 * Panel that edits the actions and conditions of a URLRule
 * 
 * 
 * @see URLRule
 *
 */
public class RulePanel extends JPanel {

  private static Log LOG = Factory.getJCLog(RulePanel.class);
  
  /** Creates new form RulePanel */
  public RulePanel() {
    // Widgets must exist before the two calls below read them; those calls then set the initial
    // enabled state of the check boxes and of the Edit and Delete buttons.
    initComponents();
    checkRadioButtonChanged();
    conditionsSelectionChanged();
  }
 
  public void setURLRule(URLRule urlRule) {
    // A null rule resets the form to its defaults instead of clearing it.
    if (urlRule != null) {
      setActions(urlRule);
      setConditions(urlRule);      
    } else {
      setDefaults();
    }
  }

  public URLRule getURLRule() {
    URLRule returns = new URLRule();
    returns.setActions(getActions());
    returns.setCondition(getCondition());
    // Actions and condition are set first because the description is computed from the rule being
    // built.
    returns.setDescription(URLAction.toString(returns));
    return returns;
  }

  public Object[] getActions() {
    // Avoiding overrides the check boxes, so their states are ignored in that case.
    if (avoidRadioButton.isSelected()) {
      return new Object[] {URLAction.getDontCheck()};
    }
    // Else checkRadioButton is selected
    LinkedList returns = new LinkedList();
    if (htmlCheckBox.isSelected()) {
      returns.add(URLAction.getCheckHtml());
    }
    if (linkCheckBox.isSelected()) {
      returns.add(URLAction.getCheckLinks());
    }
    // In check mode with neither box ticked, the leaf action is returned instead of an empty
    // array; for example, both boxes unticked gives [leaf].
    if (returns.size() == 0) {
      returns.add(URLAction.getLeaf());
    }
    return returns.toArray();
  }
  
  /**
   * An empty condition list is reported as this null value rather than as an empty AndCondition.
   */
  private static final Condition CONDITION_TRUE = null;
  
  public Condition getCondition() {
    Condition[] conditions = conditionsListModel.getCondition();
    if (conditions == null || conditions.length == 0) {
      return CONDITION_TRUE;
    }
    // Even a single condition is wrapped in a new AndCondition. The model's own array is passed,
    // and ConditionsListModel.setCondition(Condition) unwraps it again on load.
    AndCondition returns = new AndCondition();
    returns.setConditions(conditions);
    return returns;
  }

  public void setDefaults() {
    // Clears the conditions and selects check mode with Markup and Links ticked, the same widget
    // states initComponents starts with.
    conditionsListModel.setCondition(new Condition[0]);
    avoidRadioButton.setSelected(false);
    checkRadioButton.setSelected(true);
    htmlCheckBox.setSelected(true);
    linkCheckBox.setSelected(true);
  }
  
  protected void setConditions(URLRule urlRule) {
    if (urlRule != null) {
      Condition condition = urlRule.getCondition();
      // An AndCondition from the rule becomes separate list entries in the model.
      conditionsListModel.setCondition(condition);
    } else {
      conditionsListModel.setCondition(new Condition[0]);
    }
  }
  
  protected void setActions(URLRule urlRule) {
    boolean dontCheck = false;
    // check starts true, so any rule without the don't-check action ends in check mode; the leaf
    // action therefore changes nothing beyond that.
    boolean check = true;
    boolean checkHtml = false;
    boolean checkLinks = false;
    if (urlRule != null) {
      Object[] actions = urlRule.getActions();
      if (actions != null) {
        for (int actionsIndex = 0; actionsIndex < actions.length; actionsIndex++) {
          Object action = actions[actionsIndex];
          if (URLAction.getCheckHtml().equals(action)) {
            checkHtml = true;
          } else if (URLAction.getCheckLinks().equals(action)) {
            checkLinks = true;
          } else if (URLAction.getDontCheck().equals(action)) {
            dontCheck = true;
          } else if (URLAction.getLeaf().equals(action)) {
            check = true;
          } else {
            // Unknown actions are logged and skipped, leaving the other flags as decoded.
            LOG.warn("Unrecognized action " + action);
          }
        }
      }
    }
    // Don't-check wins over everything: {dontCheck, checkHtml} selects avoid and unticks both
    // boxes. Otherwise {checkHtml} selects check with only Markup ticked. A null rule or an empty
    // action list selects check with both boxes unticked.
    if (dontCheck) {
      check = false;
      checkHtml = false;
      checkLinks = false;
    } else {
      check = check || checkHtml || checkLinks;
      dontCheck = !check;
    }
    // Both radio buttons share a ButtonGroup, where only the call that selects a button has
    // effect. The resulting item event on checkRadioButton updates the enabled state of the check
    // boxes.
    avoidRadioButton.setSelected(dontCheck);
    checkRadioButton.setSelected(check);
    htmlCheckBox.setSelected(checkHtml);
    linkCheckBox.setSelected(checkLinks);
  }

  
  /**
   * Set true by addCondition, or by editSelectedCondition when nothing is selected, and read by
   * the OK handler to choose insert over replace.
   */
  private boolean isNewCondition = false;

  /**
   * Builds two separate trees. conditionDialogPanel is not added to this panel; it becomes the
   * dialog's content pane in openConditionDialog. The second tree is the main form of actions and
   * conditions.
   */
  private void initComponents() {
    actionsGroup = new ButtonGroup();
    conditionDialogPanel = new JPanel();
    JLabel prompt = new JLabel();
    uRIConditionPanel = new URIConditionPanel();
    instructionsLabel = new JLabel();
    JPanel conditionCommandPanel = new JPanel();
    cancelConditionButton = new JButton();
    okConditionButton = new JButton();
    actionsPanel = new JPanel();
    checkRadioButton = new JRadioButton();
    checkPanel = new JPanel();
    htmlCheckBox = new JCheckBox();
    linkCheckBox = new JCheckBox();
    statusCheckBox = new JCheckBox();
    avoidRadioButton = new JRadioButton();
    conditionsPanel = new JPanel();
    conditionsScrollPane = new JScrollPane();
    conditionsList = new JList();
    addButton = new JButton();
    editButton = new JButton();
    deleteButton = new JButton();

    conditionDialogPanel.setLayout(new GridBagLayout());

    prompt.setLabelFor(uRIConditionPanel);
    prompt.setText("The rule only applies when the URL");
    GridBagConstraints gridBagConstraints;
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(12,12, 0,12);
    conditionDialogPanel.add(prompt, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(6,12, 0,12);
    conditionDialogPanel.add(uRIConditionPanel, gridBagConstraints);

    instructionsLabel.setText(ResourceBundle.getBundle("com/bellelor/weblight/swing/rules/Resources").getString("URI_comparison_note"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(6,12,0,12);
    conditionDialogPanel.add(instructionsLabel, gridBagConstraints);

    conditionCommandPanel.setLayout(new GridBagLayout());

    cancelConditionButton.setText("Cancel");
    cancelConditionButton.setToolTipText("Cancel Condition Change");
    cancelConditionButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelConditionButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
    gridBagConstraints.insets = new Insets(12, 12, 12, 0);
    conditionCommandPanel.add(cancelConditionButton, gridBagConstraints);

    okConditionButton.setText("OK");
    okConditionButton.setToolTipText("Change Condition");
    okConditionButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        okConditionButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
    gridBagConstraints.insets = new Insets(12, 12, 12, 12);
    conditionCommandPanel.add(okConditionButton, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 0, 12, 0);
    conditionDialogPanel.add(conditionCommandPanel, gridBagConstraints);

    setLayout(new GridBagLayout());

    actionsPanel.setLayout(new GridBagLayout());

    actionsGroup.add(checkRadioButton);
    checkRadioButton.setSelected(true);
    checkRadioButton.setText(ResourceBundle.getBundle("com/bellelor/weblight/swing/rules/Resources").getString("Check_action_label"));
    checkRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    checkRadioButton.setMargin(new Insets(0, 0, 0, 0));
    actionsGroup.add(checkRadioButton);
    checkRadioButton.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        checkRadioButtonItemStateChanged(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(6, 6, 0, 6);
    actionsPanel.add(checkRadioButton, gridBagConstraints);

    checkPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 12, 0));

    htmlCheckBox.setSelected(true);
    htmlCheckBox.setText("Markup");
    htmlCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    htmlCheckBox.setMargin(new Insets(0, 0, 0, 0));
    checkPanel.add(htmlCheckBox);

    linkCheckBox.setSelected(true);
    linkCheckBox.setText("Links");
    linkCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    linkCheckBox.setMargin(new Insets(0, 0, 0, 0));
    checkPanel.add(linkCheckBox);

    // The status box is always shown ticked and disabled, and getActions and setActions do not
    // consult it.
    statusCheckBox.setSelected(true);
    statusCheckBox.setText(ResourceBundle.getBundle("com/bellelor/weblight/swing/rules/Resources").getString("checkStatusLabel"));
    statusCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    statusCheckBox.setEnabled(false);
    statusCheckBox.setMargin(new Insets(0, 0, 0, 0));
    checkPanel.add(statusCheckBox);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(6, 12, 0, 12);
    actionsPanel.add(checkPanel, gridBagConstraints);

    actionsGroup.add(avoidRadioButton);
    avoidRadioButton.setText(ResourceBundle.getBundle("com/bellelor/weblight/swing/rules/Resources").getString("Avoid_action_label"));
    avoidRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    avoidRadioButton.setMargin(new Insets(0, 0, 0, 0));
    actionsGroup.add(avoidRadioButton);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(12,6, 6, 6);
    actionsPanel.add(avoidRadioButton, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    add(actionsPanel, gridBagConstraints);

    conditionsPanel.setLayout(new GridBagLayout());

    conditionsPanel.setBorder(BorderFactory.createTitledBorder(null, ResourceBundle.getBundle("com/bellelor/weblight/swing/rules/Resources").getString("condition_label"), TitledBorder.LEFT, TitledBorder.TOP));

    conditionsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    conditionsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    // Field initializers run before the constructor body, so the model already exists here.
    conditionsList.setModel(getConditionsListModel());
    conditionsList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        conditionsListValueChanged(evt);
      }
    });
    conditionsList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        conditionsListMouseClicked(evt);
      }
    });

    conditionsScrollPane.setViewportView(conditionsList);

    gridBagConstraints = new GridBagConstraints();
    // Spans three rows so the New, Edit and Delete buttons stack beside the list.
    gridBagConstraints.gridheight = 3;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(6, 6, 6, 0);
    conditionsPanel.add(conditionsScrollPane, gridBagConstraints);

    addButton.setText("New");
    addButton.setHorizontalAlignment(SwingConstants.LEFT);
    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(6, 6, 0, 6);
    conditionsPanel.add(addButton, gridBagConstraints);

    editButton.setText("Edit");
    editButton.setHorizontalAlignment(SwingConstants.LEFT);
    editButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        editButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(6, 6, 0, 6);
    conditionsPanel.add(editButton, gridBagConstraints);

    deleteButton.setText("Delete");
    deleteButton.setHorizontalAlignment(SwingConstants.LEFT);
    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        deleteButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.insets = new Insets(6, 6, 12, 6);
    conditionsPanel.add(deleteButton, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(12, 0, 0, 0);
    add(conditionsPanel, gridBagConstraints);

  }

  private void cancelConditionButtonActionPerformed(ActionEvent evt) {
    closeConditionDialog();
  }

  private void okConditionButtonActionPerformed(ActionEvent evt) {
    URLPatternCondition condition = uRIConditionPanel.getURLPatternCondition();
    // A null result from the condition panel stores nothing, but the dialog is still closed.
    if (condition != null) {
      int selected = conditionsList.getSelectedIndex();
      // Replace only when editing an existing selection. For a new condition, insert before the
      // selected entry, or append when none is selected. Example: with 3 entries and entry 1
      // selected, New places the condition at 1 and moves the old entry 1 to 2.
      if (selected != -1 && isNewCondition == false) {
        conditionsListModel.setCondition(selected, condition);
      } else {
        if (selected == -1) {
          selected = conditionsListModel.getSize();
        }
        conditionsListModel.insertCondition(selected, condition);
      }
    }
    closeConditionDialog();
  }

  private void conditionsListMouseClicked(MouseEvent evt) {
    // A double-click edits; with no selection it opens the dialog for a new condition, through
    // editSelectedCondition.
    if (evt.getClickCount() > 1) {
      editSelectedCondition();
    }
  }

  private void deleteButtonActionPerformed(ActionEvent evt) {
    int[] indexes = conditionsList.getSelectedIndices();
    // With an empty selection this falls back to getSelectedIndex, which is -1 and is then
    // filtered out by the range check below.
    if (indexes == null || indexes.length == 0) {
      indexes = new int[1];
      indexes[0] = conditionsList.getSelectedIndex();
    }
    // Iterate starting with the last index so that deleting an element does not shift the indexes still to be deleted.
    for (int ii = indexes.length - 1; ii >= 0; ii--) {
      int index = indexes[ii];
      // Skips -1 and any index no longer inside the shrinking list.
      if (index >= 0 && index < conditionsListModel.getSize()) {
        conditionsListModel.deleteCondition(index);
      }
    }
  }

  private void editButtonActionPerformed(ActionEvent evt) {
    editSelectedCondition();
  }

  protected void editSelectedCondition() {
    int selected = conditionsList.getSelectedIndex();

    if (selected != -1) {
      // The selected entry must be a URLPatternCondition, or this cast throws ClassCastException.
      uRIConditionPanel.setCondition((URLPatternCondition) conditionsListModel.getCondition(selected));
      isNewCondition = false;
    } else {
      // No selection turns the edit into an add: the panel is cleared and OK will insert.
      LOG.warn(selected + " cannot be edited. Expected URLPatternCondition");
      uRIConditionPanel.clear();
      isNewCondition = true;
    }

    openConditionDialog();
  }

  private void checkRadioButtonItemStateChanged(ItemEvent evt) {
    checkRadioButtonChanged();
  }

  protected void checkRadioButtonChanged() {
    // Markup and Links can be changed only in check mode. This runs on each item change of
    // checkRadioButton and once from the constructor.
    boolean isSelected = checkRadioButton.isSelected();
    htmlCheckBox.setEnabled(isSelected);
    linkCheckBox.setEnabled(isSelected);
  }

  private void conditionsListValueChanged(ListSelectionEvent evt) {
    conditionsSelectionChanged();
  }

  protected void conditionsSelectionChanged() {
    Object selectedCondition = conditionsList.getSelectedValue();
    // getSelectedValue returns null when nothing is selected, which disables Edit and Delete.
    boolean isEditable = (selectedCondition != null);
    editButton.setEnabled(isEditable);
    deleteButton.setEnabled(isEditable);
  }

  protected void closeConditionDialog() {
    if (conditionDialog != null) {
      // Only hides the dialog; openConditionDialog creates a new one next time.
      conditionDialog.setVisible(false);
    }
  }

  protected void openConditionDialog() {
    // A fresh dialog is made on each call while conditionDialogPanel and its URIConditionPanel are
    // reused, so the panel keeps whatever setCondition or clear last put in it.
    conditionDialog = WindowUtilities.createDialog(this, "Condition", true);
    conditionDialog.setContentPane(conditionDialogPanel);
    conditionDialog.pack();
    conditionDialog.setLocationRelativeTo(this);
    // Pressing Enter in the dialog triggers OK.
    conditionDialog.getRootPane().setDefaultButton(okConditionButton);
    conditionDialog.setVisible(true);
  }

  private void addButtonActionPerformed(ActionEvent evt) {
    addCondition();
  }
 
  protected void addCondition() {
    // The flag is set before the dialog opens so the OK handler inserts rather than overwriting
    // the selected entry.
    isNewCondition = true;
    uRIConditionPanel.clear();
    openConditionDialog();
  }

  private JDialog conditionDialog;

  private ButtonGroup actionsGroup;

  private JPanel actionsPanel;
  private JButton addButton;
  private JRadioButton avoidRadioButton;
  private JButton cancelConditionButton;
  private JPanel checkPanel;
  private JRadioButton checkRadioButton;

  private JPanel conditionDialogPanel;
  private JList conditionsList;
  private JPanel conditionsPanel;
  private JScrollPane conditionsScrollPane;
  private JButton deleteButton;
  private JButton editButton;
  private JCheckBox htmlCheckBox;
  private JLabel instructionsLabel;
  private JCheckBox linkCheckBox;
  private JButton okConditionButton;
  private JCheckBox statusCheckBox;
  private URIConditionPanel uRIConditionPanel;

  private ConditionsListModel conditionsListModel = new ConditionsListModel();

  
  /**
   * Returns the conditions list model.
   */
  public ConditionsListModel getConditionsListModel() {
    // Returns the live model, so edits through it show in the list.
    return conditionsListModel;
  }

  /**
   * Sets the conditions list model and attaches it to the conditions list.
   * 
   * @param conditionsListModel
   *          the conditions list model
   */
  public void setConditionsListModel(ConditionsListModel conditionsListModel) {
    // Swaps the model that the getters and handlers use; the list is re-pointed only once it has
    // been built.
    this.conditionsListModel = conditionsListModel;
    if (conditionsList != null) {
      conditionsList.setModel(conditionsListModel);
    }
  }


}
