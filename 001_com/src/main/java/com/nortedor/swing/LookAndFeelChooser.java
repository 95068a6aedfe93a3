/*
 * Panel of radio buttons, one per installed Swing look and feel, laid out in a GridBagLayout under
 * a read-only prompt, with the current look and feel preselected. Each button's action command
 * holds its look-and-feel class name, and the selection is mapped back to the installed info
 * through that name. setLookAndFeelFromSelected applies the choice; on failure it disables that
 * button and reselects the current one. Static methods save and restore the current class name in
 * a properties file set by setPropertiesFile. main shows the chooser in a frame with OK and
 * Cancel.
 */
package com.nortedor.swing;

import com.bellelor.swing.LayoutGuide;

import java.awt.Container;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LookAndFeelChooser extends JPanel
{
	public LookAndFeelChooser() {
		// The true flag makes the panel double-buffered.
		super(new java.awt.GridBagLayout(),true);
		// A non-editable, transparent text area shows the prompt like a label.
		promptLabel.setEditable(false);
		promptLabel.setOpaque(false);
		
		initLafInfos();
		
		// The prompt is added first so that, with REMAINDER width, it takes the whole top row; the
		// label and button box share the next row.
		initLookAndFeelChooser();
	}
	
	protected void initLookAndFeelChooser() {
		addPrompt();
		addLabeledInputs();
	}
	
	ButtonGroup lafGroup= new ButtonGroup();
	protected ButtonGroup getLafGroup() { return lafGroup; }
	/**
	 * Empties the existing group instead of replacing it, so getLafGroup keeps returning the same
	 * object across refreshes.
	 */
	protected void initLafGroup() {
		if (lafGroup==null) lafGroup = new ButtonGroup();
		else {
			Enumeration buttons= lafGroup.getElements();
			while (buttons.hasMoreElements()) {
				Object button= buttons.nextElement();
				try {
					lafGroup.remove((AbstractButton)button);
				} catch (ClassCastException ignored) {
				}
			}
		}
	}
	
	UIManager.LookAndFeelInfo[] lafInfos;
	protected UIManager.LookAndFeelInfo[] getLafInfos() { return lafInfos; }
	
	/** This container has the radio buttons for the Look and Feel's.
	 Initially it is empty. */
	Container lafComponent= javax.swing.Box.createVerticalBox();
	protected Container getLafComponent() { return lafComponent; }
	public void initLafInfos() {
		lafInfos = UIManager.getInstalledLookAndFeels();
		
		// Clears old buttons so calling initLafInfos again rebuilds the list instead of appending
		// to it.
		lafComponent.removeAll();
		initLafGroup();
		
		Box container= new javax.swing.Box(BoxLayout.Y_AXIS);
		System.err.println(getClass().getName()+" box insets="+container.getInsets());
		// A null list leaves the panel with no buttons.
		if (lafInfos==null) return;
		
		String currentClassName= getCurrentClassName();
		String jlf= UIManager.getCrossPlatformLookAndFeelClassName();
		System.err.println(getClass().getName()+" jlf="+jlf);
		String slf= UIManager.getSystemLookAndFeelClassName();
		System.err.println(getClass().getName()+" slf="+slf);
		for (int lafInfoIndex=0; lafInfoIndex<lafInfos.length; ++lafInfoIndex) {
			UIManager.LookAndFeelInfo lafInfo= lafInfos[lafInfoIndex];
			if (lafInfo==null) continue;
			
			String name = lafInfo.getName();
			String className= lafInfo.getClassName();
			
			// Entries missing a name or class name get no button.
			if (name==null || className==null) continue;
			
			// Labels mark the cross-platform and system looks, e.g. a look named Name whose class
			// is the system one shows as Name (System).
			if (className.equals(jlf)) name = name + " (Java Cross Platform)";
			else if (className.equals(slf)) name = name + " (System)";
			
			JRadioButton button= new JRadioButton(name);
			// The class name is stored as the action command; getSelectedLafInfo, disableSelected
			// and select all match on it.
			button.setActionCommand(className);
			
			lafGroup.add(button);
			// Selects the button whose class name matches the look now in use.
			if (currentClassName!=null)
				lafGroup.setSelected(button.getModel(),currentClassName.equals(className));
			
			lafComponent.add(button);
		}
	}
	
	public String getSelectedClassName() {
		UIManager.LookAndFeelInfo lafInfo= getSelectedLafInfo();
		if (lafInfo!=null) return lafInfo.getClassName();
		return null;
	}
	
	public String getSelectedName() {
		UIManager.LookAndFeelInfo lafInfo= getSelectedLafInfo();
		if (lafInfo!=null) return lafInfo.getName();
		return null;
	}
	
	/**
	 * Finds the installed info whose class name equals the selected button's action command; null
	 * when nothing is selected or no info matches.
	 */
	protected UIManager.LookAndFeelInfo getSelectedLafInfo() {
		ButtonGroup buttons= getLafGroup();
		UIManager.LookAndFeelInfo[] infos= getLafInfos();
		if (buttons==null || infos==null) return null;
		javax.swing.ButtonModel model= buttons.getSelection();
		if (model==null) return null;
		String action= model.getActionCommand();
		
		if (action!=null) for (int infoIndex=0; infoIndex<infos.length; ++infoIndex) {
			UIManager.LookAndFeelInfo info= infos[infoIndex];
			if (action.equals(info.getClassName())) return info;
		}
		return null;
	}
	
	/**
	 * Shared by all choosers; while it is null, saving and loading do nothing.
	 */
	static File propertiesFile;
	public static void setPropertiesFile(File file) { propertiesFile=file; }
	public final static String LOOKANDFEEL_PROPERTY= LookAndFeelChooser.class.getName()+".lookAndFeel";
	/**
	 * Overwrites the file with one property holding the current look's class name, or with no
	 * properties when no look is set.
	 */
	public static void savePropertiesFile() throws IOException {
		if (propertiesFile!=null) {
			FileOutputStream out= new FileOutputStream(propertiesFile);
			Properties props= new Properties();
			
			String className= getCurrentClassName();
			if (className!=null) props.setProperty(LOOKANDFEEL_PROPERTY,className);
			
			props.store(out,"LookAndFeel Properties");
			out.close();
		}
	}
	/**
	 * Applies the saved class name to UIManager when the file exists and holds the key; a missing
	 * file or key leaves the current look. Components already built keep their old look until
	 * refreshed with SwingUtilities.updateComponentTreeUI, as main does.
	 */
	public static void loadPropertiesFile()
	throws IOException, UnsupportedLookAndFeelException,
	InstantiationException, IllegalAccessException, ClassNotFoundException {
		Properties props= new Properties();
		
		if (propertiesFile!=null && propertiesFile.exists()) {
			FileInputStream in= new FileInputStream(propertiesFile);
			props.load(in);
			in.close();
			
			String className= props.getProperty(LOOKANDFEEL_PROPERTY);
			if (className!=null) UIManager.setLookAndFeel(className);
		}
	}
	
	/**
	 * Class name of the look UIManager is using now, or null if none is set.
	 */
	protected static String getCurrentClassName() {
		javax.swing.LookAndFeel currentLAF= UIManager.getLookAndFeel();
		return currentLAF==null ? null : currentLAF.getClass().getName();
	}
	
	/** put the UIManager into the selected Look and Feel.  Return true if it was changed.
	 */
	public boolean setLookAndFeelFromSelected() throws UnsupportedLookAndFeelException {
		String className= getSelectedClassName();
		// Returns false without touching UIManager when nothing is selected or the selection is
		// already active.
		if (className==null || className.equals(getCurrentClassName())) return false;
		try {
			UIManager.setLookAndFeel(className);
			return true;
		} catch (Exception ex) {
			disableSelected();
			if (ex instanceof UnsupportedLookAndFeelException)
				throw (UnsupportedLookAndFeelException) ex;
			String name= "The '"+getSelectedName()+"' Look And Feel is not available on your platform";
			throw new UnsupportedLookAndFeelException(name);
		}
	}
	
	/** Disable the selected Look and Feel and select the current one again.  */
	protected void disableSelected() {
		// Must run while the failed look is still selected, since its class name is read from the
		// selection before select moves it.
		String className= getSelectedClassName();
		ButtonGroup group= getLafGroup();
		if (className!=null && group!=null) {
			Enumeration buttons= group.getElements();
			while (buttons.hasMoreElements()) {
				Object b= buttons.nextElement();
				try {
					AbstractButton button= (AbstractButton) b;
					if (className.equals(button.getActionCommand()))
						button.setEnabled(false);
				} catch (ClassCastException ignored) {
				}
			}
		}
		select(getCurrentClassName());
	}
	
	/**
	 * Marks the button whose action command equals className as selected; a null name matches
	 * none.
	 */
	protected void select(String className) {
		ButtonGroup group= getLafGroup();
		if (group!=null) {
			Enumeration buttons= group.getElements();
			while (buttons.hasMoreElements()) {
				Object b= buttons.nextElement();
				try {
					AbstractButton button= (AbstractButton) b;
					boolean isSelected= className!=null
					&& className.equals(button.getActionCommand());
					group.setSelected(button.getModel(),isSelected);
					button.setSelected(isSelected);
				} catch (ClassCastException ignored) {
				}
			}
		}
	}
	
	/**
	 * Adds the listener to each button now in the group; buttons built by a later initLafInfos
	 * call won't have it.
	 */
	public void addLookAndFeelSelectedActionListener(ActionListener listener) {
		ButtonGroup group= getLafGroup();
		if (group!=null) {
			Enumeration buttons= group.getElements();
			while (buttons.hasMoreElements()) {
				Object b= buttons.nextElement();
				try {
					AbstractButton button= (AbstractButton) b;
					button.addActionListener(listener);
				} catch (Exception ignored) {
				}
			}
		}
	}
	
	protected void addLabeledInputs() {
		addLabeledInput(getLafComponent(),new JLabel("Look and Feel"));
	}
	
	protected JTextArea promptLabel= new JTextArea("Select the Look and Feel that you prefer");
	
	/**
	 * Shared GridBag constraints built once in the static block; GridBagLayout copies constraints
	 * when a component is added, so every instance can reuse them.
	 */
	protected static Object promptConstraints;
	protected static Object labelConstraints;
	protected static Object inputConstraints;
	static {
		initPromptConstraints();
		initLabelConstraints();
		initInputConstraints();
	}
	
	/** Add the prompt, which is the first component to a caller.  */
	protected void addPrompt() {
		add(promptLabel,getPromptConstraints());
	}
	
	/** Set the prompt displayed to the user. */
	public void setPrompt(String prompt) { promptLabel.setText(prompt); }
	public String getPrompt() { return promptLabel.getText(); }
	
	/**
	 * The message sits in a non-editable, transparent text area so multi-line text shows like a
	 * label; the single OK button only closes the dialog.
	 */
	public void showExceptionDialog(java.awt.Component frame, Exception ex) {
		String[] options= { "OK" };
		JTextArea prompt= new JTextArea(ex.getMessage());
		prompt.setEditable(false); prompt.setOpaque(false);
		JOptionPane.showOptionDialog(frame,prompt,
			"Unable to Set Look and Feel",
			JOptionPane.OK_OPTION,
			JOptionPane.ERROR_MESSAGE,
			null,options,options[0]);
	}
	
	/** Add a component with a label.  */
	protected void addLabeledInput(java.awt.Component field, JLabel fieldLabel) {
		// Linking label to field lets the label's mnemonic, if one is set, move focus to the
		// field.
		fieldLabel.setLabelFor(field);
		
		add(fieldLabel,getLabelConstraints());
		add(field,getInputConstraints());
	}
	
	Object getLabelConstraints() { return labelConstraints; }
	Object getInputConstraints() { return inputConstraints; }
	/**
	 * Layout constraints for the prompting sentence (set at top)
	 */
	protected Object getPromptConstraints() { return promptConstraints; }
	
	/**
	 * REMAINDER width puts the prompt alone on its row, spanning all columns.
	 */
	protected static void initPromptConstraints() {
		java.awt.GridBagConstraints constraints= new java.awt.GridBagConstraints();
		promptConstraints= constraints;
		constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		constraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		LayoutGuide.setInsets(constraints.insets,false,false);
	}
	
	/**
	 * The label keeps its natural size in the left column, pinned to the top-left.
	 */
	protected static void initLabelConstraints() {
		java.awt.GridBagConstraints constraints= new java.awt.GridBagConstraints();
		labelConstraints= constraints;
		constraints.fill = java.awt.GridBagConstraints.NONE;
		constraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		LayoutGuide.setInsets(constraints.insets,false,false);
	}
	
	/**
	 * The input fills the rest of the row and takes all extra width.
	 */
	protected static void initInputConstraints() {
		java.awt.GridBagConstraints constraints= new java.awt.GridBagConstraints();
		inputConstraints= constraints;
		constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		constraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		com.bellelor.swing.LayoutGuide.setInsets(constraints.insets,false,true);
		// Shrinks the top inset by 4 pixels, never below zero, e.g. 12 becomes 8 and 3 becomes 0.
		constraints.insets.top=Math.max(0,constraints.insets.top-4); // compact
	}
	
	/**
	 * Standalone demo: OK applies the selected look and refreshes the frame's components, while
	 * Cancel or closing the window exits.
	 */
	public static void main(String[] args) {
		final LookAndFeelChooser inputPanel= new LookAndFeelChooser();
		
		final JFrame frame= new JFrame("Look and Feel Chooser");
		frame.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e) { System.exit(0); }
		});
		
		JPanel contents= LayoutGuide.createContentPane(new java.awt.BorderLayout(), true);
		frame.setContentPane(contents);
		contents.add(inputPanel,java.awt.BorderLayout.CENTER);
		
		CommandPanel commandPanel= new CommandPanel();
		java.awt.Container buttonsPanel= commandPanel.getButtonsContainer();
		contents.add(commandPanel,java.awt.BorderLayout.SOUTH);
		
		JButton okButton= new JButton("OK");
		buttonsPanel.add(okButton);
		okButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e) {
				String name= inputPanel.getSelectedName();
				String className= inputPanel.getSelectedClassName();
				System.err.println("name="+name+" className="+className);
				try {
					// Components are updated and the frame repacked only when the look actually
					// changed, since new UI delegates can change preferred sizes.
					if (inputPanel.setLookAndFeelFromSelected()) {
						SwingUtilities.updateComponentTreeUI(frame);
						frame.pack();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// Failures are printed and shown in a dialog; after a failed set the chooser
					// has already reselected the current look.
					inputPanel.showExceptionDialog(frame,ex);
				}
			}
		});
		JButton cancelButton= new JButton("Cancel");
		buttonsPanel.add(cancelButton);
		cancelButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e) { System.exit(0); }
		});
		
		frame.pack();
		frame.setVisible(true);
	}
}
