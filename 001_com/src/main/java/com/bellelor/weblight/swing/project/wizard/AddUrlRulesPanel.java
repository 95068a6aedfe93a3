/*
 * Wizard page showing a read-only explanation of URL rules above a rules editor, and forwarding
 * the application's WebLight instance to that editor; it holds no other state.
 */
package com.bellelor.weblight.swing.project.wizard;

import com.bellelor.weblight.swing.WebLight;
import com.bellelor.weblight.swing.rules.RulesPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class AddUrlRulesPanel extends JPanel {

	private JTextArea prompt;
	private RulesPanel rulesPanel;
	
	/** Creates a new instance of AddUrlRulesPanel */
	public AddUrlRulesPanel() {
		initComponents();
	}
	
	private void initComponents() {
		prompt = new JTextArea();
		rulesPanel = new RulesPanel();

                setLayout(new GridBagLayout());

                prompt.setColumns(40);
                prompt.setEditable(false);
                prompt.setLineWrap(true);
                // The text only describes rule evaluation to the user (the first matching rule
                // from the top wins, otherwise the default rule applies); this panel performs none
                // of that evaluation.
                prompt.setText("You control which URLs WebLight checks and how they are checked using rules. Each rule specifies which tests, if any, should be performed on URLs that meet the rule's conditions.\n\nThe rules are evaluated from top to bottom. The first rule that applies to a URL determines how it will be tested. You can change the order of rules by setting their priority. The default rule is used for URLs that do not match any rules.");
                prompt.setWrapStyleWord(true);
                prompt.setOpaque(false);

                GridBagConstraints gridBagConstraints = new GridBagConstraints();

                gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
                gridBagConstraints.weightx = 1.0;
                // Unlike the other wizard pages, the prompt row also has weighty 0.5, so
                // GridBagLayout splits spare vertical space evenly between the text and the rules
                // editor; for example, 200 spare pixels give about 100 to each row.
                gridBagConstraints.weighty = 0.5;
                add(prompt, gridBagConstraints);

                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                gridBagConstraints.weightx = 1.0;
                gridBagConstraints.weighty = 0.5;
                // A 6-pixel top inset keeps the rules editor off the prompt text.
                gridBagConstraints.insets = new Insets(6, 0, 0, 0);
                add(rulesPanel, gridBagConstraints);

	}
	
	
	public void setWebLight(WebLight newWebLight) {
		// The instance is passed on to the editor without being stored in this panel.
		rulesPanel.setWeblight(newWebLight);
	}
}
