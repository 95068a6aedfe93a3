/*
 * Lays out a wizard with a column of step labels, an input area that shows the active step's
 * panel, and Back, Next, Finish and Cancel buttons. An ordered list of Step objects and a current
 * index drive everything: setStepIndex first detaches the shared property listener from the old
 * step, stores the new index, and then refresh installs the new step's panel, attaches the
 * listener and updates labels and buttons. Button clicks go through nextStepIfOk, previousStepIfOk
 * and finishIfOk, and the next, finished and cancel outcomes are reported to registered
 * ActionListeners. Changes to the active step's description or flags come back through
 * StepPropertyChangeListener and redraw either the labels or the buttons.
 */
package com.bellelor.swing.wizard;

import com.bellelor.log.Factory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.RootPaneContainer;

/**
 * A panel which acts as a wizard for moving through a set of steps.
 *
 */
public class WizardPanel extends javax.swing.JPanel {
	/**
	 * Shared by all instances; used for trace and debug output of navigation and layout sizing.
	 */
	private static org.apache.commons.logging.Log LOG = Factory.getJCLog(WizardPanel.class);
	
	/**
	 * Cancel events are the cancel button's own event, whose action command is set to this same
	 * text in initComponents.
	 */
	public static final String ACTION_COMMAND_CANCEL = "cancel";
	public static final String ACTION_COMMAND_FINISHED = "finished";
	public static final String ACTION_COMMAND_NEXT = "next";

	//~ Constructors ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Create an instance of WizardPanel
	 *
	 */
	public WizardPanel() {
		
		// init ui representation
		initComponents();
	}
	

	//////////////////////////////////////////////////////////////////////////////////
	//
	// Generated Source
	//
	//////////////////////////////////////////////////////////////////////////////////

	/** Creates the UI elements of the wizard. */
	private void initComponents() {  
        stepsContainer = new javax.swing.JPanel();
        stepsLabel = new javax.swing.JLabel();
        stepsSeparator = new javax.swing.JSeparator();
        stepsPanel = new javax.swing.JPanel();
        inputLabel = new javax.swing.JLabel();
        inputSeparator = new javax.swing.JSeparator();
        inputPanel = new javax.swing.JPanel();
        javax.swing.JSeparator commandSeparator = new javax.swing.JSeparator();
        commandPanel = new javax.swing.JPanel();
        backButton = new javax.swing.JButton();
        nextButton = new javax.swing.JButton();
        finishButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // GridBag constraints below use gridwidth 0 (REMAINDER) to end a row, fill 1 (BOTH) and
        // fill 2 (HORIZONTAL).
        setLayout(new java.awt.GridBagLayout());

        stepsContainer.setLayout(new java.awt.GridBagLayout());

        stepsContainer.setBackground(javax.swing.UIManager.getDefaults().getColor("TextPane.background"));
        stepsLabel.setText("Steps");
        java.awt.GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(12, 12, 0, 12);
        stepsContainer.add(stepsLabel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.insets = new Insets(0, 12, 0, 12);
        stepsContainer.add(stepsSeparator, gridBagConstraints1);

        stepsPanel.setLayout(new javax.swing.BoxLayout(stepsPanel, javax.swing.BoxLayout.Y_AXIS));

        stepsPanel.setOpaque(false);
        // The step list is still empty here and stepIndex is -1, so this adds no labels.
        refreshSteps();

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = 1;
        gridBagConstraints1.ipadx = 6;
        gridBagConstraints1.ipady = 6;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(6, 12, 0, 12);
        stepsContainer.add(stepsPanel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        // The step column is three rows high so it sits beside the input label, its separator and
        // the input panel.
        gridBagConstraints1.gridheight = 3;
        gridBagConstraints1.fill = 1;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weighty = 1.0;
        add(stepsContainer, gridBagConstraints1);

        inputLabel.setText("Input");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(12, 12, 0, 0);
        add(inputLabel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new Insets(0, 12, 0, 12);
        add(inputSeparator, gridBagConstraints1);

        // A one-row grid makes the single step panel that setInputPanel adds fill the whole input
        // area.
        inputPanel.setLayout(new java.awt.GridLayout(1, 0));

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.fill = 1;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(6, 12, 12, 12);
        add(inputPanel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.fill = 2;
        gridBagConstraints1.weightx = 1.0;
        add(commandSeparator, gridBagConstraints1);

        commandPanel.setLayout(new java.awt.GridLayout(1, 0, 6, 0));

        // With no steps yet this disables Back and Next (isLastStep is true when stepIndex is -1
        // and the list is empty) and leaves Finish and Cancel enabled.
        refreshCommands();
        backButton.setToolTipText("Return to previous step of task.");

        backButton.setText("< Back");
        backButton.addActionListener(new java.awt.event.ActionListener() {
                                         public void actionPerformed(java.awt.event.ActionEvent evt) {
                                             backButtonActionPerformed(evt);
                                         }
                                     });

        commandPanel.add(backButton);
        nextButton.setToolTipText("Procede to next step of task.");

        nextButton.setText("Next >");
        nextButton.addActionListener(new java.awt.event.ActionListener() {
                                         public void actionPerformed(java.awt.event.ActionEvent evt) {
                                             nextButtonActionPerformed(evt);
                                         }
                                     });

        commandPanel.add(nextButton);
        finishButton.setToolTipText("Finish task.");

        finishButton.setText("Finish");
        finishButton.setActionCommand("finish");
        finishButton.addActionListener(new java.awt.event.ActionListener() {
                                           public void actionPerformed(java.awt.event.ActionEvent evt) {
                                               finishButtonActionPerformed(evt);
                                           }
                                       });

        commandPanel.add(finishButton);
        cancelButton.setToolTipText("Cancel task.");

        cancelButton.setText("Cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
                                           public void actionPerformed(java.awt.event.ActionEvent evt) {
                                               cancelButtonActionPerformed(evt);
                                           }
                                       });

        commandPanel.add(cancelButton);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 0;
        gridBagConstraints1.anchor = GridBagConstraints.EAST;
        gridBagConstraints1.insets = new Insets(12, 0, 12, 12);
        add(commandPanel, gridBagConstraints1);

    }


	/**
	 * The button's own event is forwarded unchanged, so listeners see the "cancel" action command;
	 * the wizard's step index is not touched.
	 */
	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		fireActionListenerActionPerformed(evt);
	}

	/**
	 * The button event is not forwarded here; finishIfOk builds its own event with the "finished"
	 * command when the step agrees.
	 */
	private void finishButtonActionPerformed(java.awt.event.ActionEvent evt) {
		finishIfOk();
	}
	
	/**
	 * Called by setStepIndex before step index is changed.
	 */
	protected void deactivateCurrentStep() {
		// Runs while stepIndex still points at the old step, so the listener is removed from the
		// step that is being left.
		Step step = getActiveStep();
		
		if (step != null) {
			step.removePropertyChangeListener(this.stepPropertyChangeListener);
		}
	}
	
	/**
	 * Called by refresh after step index has been changed.
	 */
	protected void activateCurrentStep() {
		Step step = getActiveStep();
		
		if (step != null) {
			// Swaps the step's panel into the input area before listening, so later property
			// events refer to what is shown.
			setInputPanel(step.getPanel());
			step.addPropertyChangeListener(this.stepPropertyChangeListener);
		}
	}
	
	/**
	 * Finish the wizard.
	 * 
	 * It is up to the active step to determine if the finished is allowed (finish must return true).
	 * 
	 * @return true if finished otherwise false.
	 */
	public boolean finishIfOk() {
		// Finishing needs the step's finish flag and a true result from Step.finish; only then are
		// listeners told.
		boolean returns = false;
		Step step = getActiveStep();

		if ((step != null) && step.isFinishAllowed()) {
			returns = step.finish();
			
			if (returns) {
				ActionEvent evt = new ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, ACTION_COMMAND_FINISHED, 0);
				fireActionListenerActionPerformed(evt);
			}
		}
		return returns;
	}

	private void nextButtonActionPerformed(java.awt.event.ActionEvent evt) {
		nextStepIfOk();
	}
	
	/**
	 * Returns true if step index is last step, otherwise false.
	 * 
	 * @return true if step index is last step, otherwise false.
	 */
	public boolean isLastStep() {
		// With three steps, indices 2 and above count as last; with no steps, -1 >= -1 makes this
		// true too.
		return (stepIndex >= (this.steps.size() - 1));
	}
	
	
	/**
	 * Moves forward only when there is an active step that is not the last and its next() returns
	 * true, which by default mirrors its ready flag.
	 */
	public boolean nextStepIfOk() {
		LOG.trace("nextStepIfOk()");
		Step step = getActiveStep();
		boolean ok;
		
		if ((step == null) || isLastStep()) {
			ok = false;
		} else {
			ok = step.next();
		
			if (ok) {
				// Listeners are told before the index changes, so getActiveStep still returns the
				// step being left while they run.
				ActionEvent evt = new ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, ACTION_COMMAND_NEXT, 0);
				fireActionListenerActionPerformed(evt);
				setStepIndex(this.stepIndex + 1);
			}
		}
		return ok;
	}

	/**
	 * On failure (already at the first step) it beeps and refreshes so the button states match the
	 * index again.
	 */
	private void backButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (!previousStepIfOk()) {
			Toolkit.getDefaultToolkit().beep();
			this.refresh();
		}
	}
	
	/**
	 * Going back asks no step for permission; it only requires an index above zero, e.g. 2 becomes
	 * 1 and 0 returns false.
	 */
	public boolean previousStepIfOk() {
		LOG.trace("previousStepIfOk()");
		boolean returns = (stepIndex > 0);

		if (returns) {
			setStepIndex(stepIndex - 1);
		}
		return returns;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//
	// Step collection / step index implementation
	//
	//////////////////////////////////////////////////////////////////////////////////

	private ArrayList steps = new ArrayList();
	/**
	 * -1 means no step has been activated yet; values outside 0 to size-1 leave getActiveStep
	 * returning null.
	 */
	private int stepIndex = -1;

	/**
	 * Set index to current step, and deactivate previous step.
	 * 
	 * @param step index of current step.
	 */
	protected void setStepIndex(int step) {
		// Setting the same index again is a no-op, so restart at step 0 does not re-activate the
		// step.
		if (step != this.stepIndex) {
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("setStepIndex(" + step + ") was " + this.stepIndex);
			}
			// Must run before the assignment below, or the listener would be removed from the new
			// step and the old one would keep driving the buttons.
			deactivateCurrentStep();
			this.stepIndex = step;
			
			// only refresh if setting a valid index
			if ((step >= 0) && (step < this.steps.size())) {

				// refresh will call activateCurrentStep
				refresh();
			}
		}
	}

	/**
	 * Zero insets used for step panels that are not Containers, so their sizes are taken as they
	 * are.
	 */
	private static Insets NULL_INSETS = new Insets(0, 0, 0, 0);
	
	/**
	 * Each non-null step is appended, duplicates included; the step's panel must already be set
	 * because its sizes are read here.
	 */
	public synchronized void addStep(Step step) {
		if ((step != null) && this.steps.add(step)) {
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("addStep " + step.getDescription());
			}
			Insets insets;
			
			if (step.getPanel() instanceof Container) {
				insets = ((Container)step.getPanel()).getInsets();
				LOG.debug("addStep stepInsets=" + insets);
			} else {
				insets = NULL_INSETS;
			}
			
			// The input area's minimum and preferred sizes only grow to the largest step panel
			// plus its insets, so switching steps does not resize the wizard; e.g. a 250x180 panel
			// with 5-pixel insets needs 260x190, which leaves a 300x200 input area unchanged.
			Dimension stepSize = step.getPanel().getMinimumSize();
			stepSize.height += insets.top + insets.bottom;
			stepSize.width += insets.left + insets.right;
			Dimension inputPanelSize = inputPanel.getMinimumSize();

			inputPanelSize.height = Math.max((int)inputPanelSize.getHeight(), (int)stepSize.getHeight());
			inputPanelSize.width = Math.max((int)inputPanelSize.getWidth(), (int)stepSize.getWidth());
			inputPanel.setMinimumSize(inputPanelSize);

			stepSize = step.getPanel().getPreferredSize();
			stepSize.height += insets.top + insets.bottom;
			stepSize.width += insets.left + insets.right;
			
			inputPanelSize = inputPanel.getPreferredSize();
			
			inputPanelSize.height = Math.max((int)inputPanelSize.getHeight(), (int)stepSize.getHeight());
			inputPanelSize.width = Math.max((int)inputPanelSize.getWidth(), (int)stepSize.getWidth());
			inputPanel.setPreferredSize(inputPanelSize);
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("inputPanel minimumSize=" + inputPanel.getMinimumSize() + " preferredSize=" + inputPanel.getPreferredSize());
			}

			// The first step added becomes active at once through setStepIndex(0).
			if (this.stepIndex == -1) {
				setStepIndex(0);
			} else if (this.stepIndex == this.steps.size()) {
				// The index equals the new count and is therefore still past the end, so refresh
				// skips step activation and only updates the buttons.
				refresh();
			} else {
				// The active step is unchanged, but the new label must appear and Next may now be
				// enabled; e.g. one step at index 0 plus a new one makes isLastStep false.
				refreshSteps();
				refreshCommands();
			}
		}
	}
	
	/**
	 * Reset wizard to first page.
	 */
	public void restart() {
		// Goes through setStepIndex, so the current step is detached first; with an empty list
		// index 0 is stored without a refresh.
		setStepIndex(0);
	}

	/**
	 * Refresh state of the wizard based on current state of the steps.
	 */
	public void refresh() {
		LOG.trace("refresh()");

		// Passes for -1 as well; then activateCurrentStep finds no step and refreshSteps draws
		// every label as inactive.
		if (this.stepIndex < this.steps.size()) {
			getActiveStep();
			activateCurrentStep();
			refreshSteps();
		}
		refreshCommands();
	}
	
	/**
	 * RefreshDefaultButton
	 */
	protected void refreshDefaultButton() {
		JButton defaultButton;
		
		// Enter triggers Finish on the last step and Next otherwise.
		if (isLastStep()) {
			defaultButton = finishButton; 
		} else {
			defaultButton = nextButton; 
		}

		// make the finish or next button the default button of the root pane
		Container container = this.getTopLevelAncestor();

		// Only works once the panel sits in a window or dialog with a root pane; before that no
		// default button is set.
		if (container instanceof javax.swing.RootPaneContainer) {
			JRootPane rootPane = ((RootPaneContainer)container).getRootPane();

			if (rootPane != null) {
				rootPane.setDefaultButton(defaultButton);
			}
		}	
	}
	
	/**
	 * RefreshCommands
	 */
	protected void refreshCommands() {
		// Back, Next, Finish and Cancel are recomputed from stepIndex and the active step's flags,
		// and the default button follows isLastStep.
		refreshBack();
		refreshNext();
		refreshFinish();
		refreshCancel();
		refreshDefaultButton();
	}

	/**
	 * Configure enable state of finish command
	 */
	protected void refreshFinish() {
		Step step = getActiveStep();

		// Finish is enabled when there is no active step; otherwise it needs both the finish flag
		// and the ready flag, on any step, not just the last.
		this.finishButton.setEnabled((step == null) || (step.isFinishAllowed() && isActiveStepReady())); 				
	}
	
	protected void refreshCancel() {
		Step step = getActiveStep();

		// Cancel is disabled only when the active step turns its cancelAllowed flag off.
		this.cancelButton.setEnabled((step == null) || step.isCancelAllowed()); 				
	}

	protected Step getActiveStep() {
		Step step;
		
		// Null for -1 and for any index at or beyond the step count.
		if ((this.stepIndex >= 0) && (this.stepIndex < steps.size())) {
			step = (Step)steps.get(this.stepIndex);
		} else {
			step = null;
		}
		return step;
	}
	
	protected boolean isActiveStepReady() {
		Step activeStep = getActiveStep();
		return (activeStep != null) && activeStep.isReady();
	}
	

	/**
	 * Configure button state (enabled).
	 */
	protected void refreshNext() {
		// Next needs a following step and a ready active step.
		this.nextButton.setEnabled(!isLastStep() && isActiveStepReady()); 
	}
	
	/**
	 * Configure button state (enabled).
	 */
	protected void refreshBack() {
		// Back is enabled exactly when the index is above zero; the state is only written when it
		// differs.
		if (this.stepIndex <= 0) {
			
			if (this.backButton.isEnabled()) {
				this.backButton.setEnabled(false);
			}
		} else {
			
			if (!this.backButton.isEnabled()) {
				this.backButton.setEnabled(true);
			}
		}
	}

	/**
	 * Creates or initalizes the wizard steps labels to reflect
	 * a view of the current set of steps.
	 * 
	 * This method will call activateStep.
	 */
	protected void refreshSteps() {
		LOG.trace("refreshSteps");

		// labelIndex walks the children of stepsPanel while the local stepIndex counts steps; the
		// local name hides the field, which is read as this.stepIndex.
		int labelIndex = 0;
		int stepIndex = 0;
		
		for (Iterator iterateSteps = this.steps.iterator(); iterateSteps.hasNext(); ) {
			Step step = (Step)iterateSteps.next();
			JLabel stepLabel = null;

			// Once the existing children are used up, a new label with the step's description is
			// appended.
			if (labelIndex >= this.stepsPanel.getComponentCount()) {
				stepLabel = new JLabel(step.getDescription());
				this.stepsPanel.add(stepLabel);
			} else {
				
				// Children that are not JLabels are skipped so each step is paired with the next
				// label in order.
				while ((stepLabel == null) && (labelIndex < this.stepsPanel.getComponentCount())) {
					Component comp = this.stepsPanel.getComponent(labelIndex);
					
					if (comp instanceof JLabel) {
						stepLabel = (JLabel)comp;						
					} else { 
						labelIndex++;
					}
				}
				
				if (stepLabel == null) {
					stepLabel = new JLabel(step.getDescription());
					this.stepsPanel.add(stepLabel);
				} else if (!step.getDescription().equals(stepLabel.getText())) {
					stepLabel.setText(step.getDescription());
				}
				labelIndex++;
			}

			// Only the label whose position equals the current index gets the active look; all
			// others get the inactive one.
			if (stepIndex == this.stepIndex) {
				activateStep(stepLabel);
			} else {
				deactivateStep(stepLabel);
			}
			stepIndex += 1;
		}
	}

	/** 
	 * Foreground color of the active step label.
	 **/
	private Color activeStepColor = Color.black;

	/**
	 * SetActiveStepColor 
	 *  
	 * @param color to set 
	 */
	public void setActiveStepColor(Color color) {
		
		// A null color is replaced by black with a warning, and all labels are redrawn with the
		// new color.
		if (color == null) {
			LOG.warn("active step color cannot be null");
			color = Color.black;
		}
		this.activeStepColor = color;
		this.refreshSteps();
	}
	
	/**
	 * GetActiveStepColor 
	 *  
	 * @return active color 
	 */
	public Color getActiveStepColor() {
		return this.activeStepColor;
	}
	
	/**
	 * Configure the stepLabel components state
	 * to reflect the active step appearance.
	 * 
	 * Called when step becomes active.
	 * 
	 * @param stepLabel
	 */
	protected void activateStep(JLabel stepLabel) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("activateStep(" + stepLabel.getText() + ")");
		}
		
		// Color and text are set only when they differ, which keeps repeated refreshes from
		// repainting needlessly.
		if (!this.activeStepColor.equals(stepLabel.getForeground())) {
			stepLabel.setForeground(this.activeStepColor);
			stepLabel.repaint();
		}
		// The active label's text is copied into the heading above the input area; a null text
		// becomes empty.
		String labelText = stepLabel.getText();

		if (labelText == null) {
			labelText = "";
		}
		
		if (!labelText.equals(this.inputLabel.getText())) {
			this.inputLabel.setText(labelText);
			this.inputLabel.repaint();
		}
	}

	/** 
	 * Foreground color of the inactive step labels.
	 **/
	private Color inactiveStepColor = Color.darkGray;

	/**
	 * SetInactiveStepColor 
	 *  
	 * @param color to set 
	 */
	public void setInctiveStepColor(Color color) {

		// A null color is replaced by dark gray with a warning, and all labels are redrawn with
		// the new color.
		if (color == null) {
			LOG.warn("inactive step color cannot be null");
			color = Color.darkGray;
		}
		this.inactiveStepColor = color;
		this.refreshSteps();
	}
	
	/**
	 * GetInactiveStepColor 
	 *  
	 * @return inactive color 
	 */
	public Color getInactiveStepColor() {
		return this.inactiveStepColor;
	}
	
	/**
	 * Configure the stepLabel components state
	 * to reflect the inactive step appearance.
	 * 
	 * Called when step becomes inactive.
	 * 
	 * @param stepLabel
	 */
	protected void deactivateStep(JLabel stepLabel) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("deactivateStep(" + stepLabel.getText() + ")");
		}

		// Only the color changes; the input heading is left to the active label.
		if (!this.inactiveStepColor.equals(stepLabel.getForeground())) {
			stepLabel.setForeground(this.inactiveStepColor);
			stepLabel.repaint();
		}
	}

	/**
	 * Set the panel in front of the user with the input required
	 * to perform the current step.
	 * 
	 * @param panel content of current step
	 */
	protected void setInputPanel(Component panel) {
		
		// The area holds at most one child; it is replaced only when empty or showing a different
		// panel.
		if ((this.inputPanel.getComponentCount() == 0) || (this.inputPanel.getComponent(0) != panel)) {
			this.inputPanel.removeAll();
			this.inputPanel.add(panel);
			this.inputPanel.repaint();			
		}
	}


	//////////////////////////////////////////////////////////////////////////////////
	//
	// Listener management
	//
	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Add a listener that will receive java.awt.event.ActionListener events
	 * on finished, next and cancel.
	 */
	public synchronized void addActionListener(ActionListener listener) {
		
		// The list is created on first use, and the same listener may be added more than once.
		if (this.actionListenerList == null) {
			this.actionListenerList = new ArrayList();
		}
	    this.actionListenerList.add(listener);
	}

	/**
	 * Remove an action listener from the component.
	 */
	public synchronized void removeActionListener(ActionListener listener) {
		
		if (this.actionListenerList != null) {
	    	// ArrayList.remove drops only the first matching entry, so a listener added twice must
	    	// be removed twice.
	    	this.actionListenerList.remove(listener);
		}
	}


	/**
	 * Notify action listener event listeners.
	 * 
	 * @param event fired to listeners
	 */
	private void fireActionListenerActionPerformed(ActionEvent event) {
		ArrayList list;
		
		synchronized (this) {
			
			if (this.actionListenerList == null) {
				return;
			}
			// Listeners are called on a copy outside the lock, so a listener may add or remove
			// listeners during dispatch without disturbing the loop.
			list = (ArrayList) this.actionListenerList.clone();
		}
		
		for (int i = 0; i < list.size(); i++) {
			((ActionListener) list.get(i)).actionPerformed(event);
		}
	}
	
	/**
	 * Transient, so it is null again after deserialization, which the null checks above and below
	 * allow for.
	 */
	private transient ArrayList actionListenerList;
	
	
	/**
	 * One shared instance, attached only to the active step by activateCurrentStep and removed by
	 * deactivateCurrentStep.
	 */
	protected StepPropertyChangeListener stepPropertyChangeListener = new StepPropertyChangeListener(); 
	
	public class StepPropertyChangeListener implements java.beans.PropertyChangeListener {
		
		/**
		 * listen to step property notifications and update the ui.
		 * 
		 * @param propertyChangeEvent information about property notification.
		 */
		public void propertyChange(java.beans.PropertyChangeEvent propertyChangeEvent) {
			
			// Description changes redraw the labels; every other step property (finish, ready,
			// cancelAllowed) only affects the buttons.
			if (Step.DESCRIPTION_PROPERTY_NAME.equals(propertyChangeEvent.getPropertyName())) {
				refreshSteps();					
			} else {
				refreshCommands();					
			}
		}
	}
	
	// Variables declaration - do not modify
	private JButton backButton;
	private JButton cancelButton;
	private JPanel commandPanel;
	private JButton finishButton;
	/**
	 * Heading above the input area that activateStep fills with the active step's label text.
	 */
	private JLabel inputLabel;
	/**
	 * Holds the active step's panel; its minimum and preferred sizes are enlarged by addStep.
	 */
	private JPanel inputPanel;
	private JSeparator inputSeparator;
	private JButton nextButton;
	private JPanel stepsContainer;
	private JLabel stepsLabel;
	/**
	 * Holds the step labels vertically; refreshSteps reuses and appends labels here and never
	 * removes them.
	 */
	private JPanel stepsPanel;
	private JSeparator stepsSeparator;
	// End of variables declaration	
	
}
