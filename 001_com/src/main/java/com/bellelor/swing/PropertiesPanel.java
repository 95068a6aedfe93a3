/*
 * Presents a PropertiesTableModel as an editable two-column table with Add and Delete buttons, and
 * loads and stores its contents as streams in Properties format through the FileLoader and
 * FileSaver interfaces. The constructor gives the panel a GridBagLayout. initPropertiesPanel then
 * adds the scrolled table, which spans all rows, followed by the buttons, which all share one
 * static set of constraints. Reads and writes of values pass straight through to the model.
 * getValidProperties first commits any open cell edit so typed text reaches the model, then
 * rejects keys that repeat and shows an error dialog. main is a demo editor seeded with the system
 * properties.
 */
package com.bellelor.swing;

import com.bellelor.log.Factory;
import com.nortedor.swing.CommandPanel;
import com.nortedor.swing.TableView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;

import org.apache.commons.logging.Log;

/**
 * A panel for viewing &amp; editing <code>Properties</code>.<p>
 * Note: <code>PropertiesTableModel</code> does not allow 
 * null values.  This is never allowed in a
 * <code>Properties</code>, and <code>PropertiesTableModel</code>
 * relies heavily on its parent.   To be safe,
 * <code>PropertiesTableModel</code> converts null values
 * to empty strings ("").
 * 
 * 
 */
public class PropertiesPanel 
extends JPanel 
implements com.nortedor.swing.FileLoader,com.nortedor.swing.FileSaver
{

    public PropertiesPanel()
    {
        // Starts the panel with a new, empty model.
        this(getDefaultTableModel());
    }
 
    public PropertiesPanel(PropertiesTableModel model)
    {
        super(getLayoutManager(), false); // not a double buffering panel
        // The model must be stored before initPropertiesPanel runs, because createTable and
        // createNewButton both read it through getTableModel.
        this.TableModel = model;
        initPropertiesPanel();
    }

    // Layout management constants and methods
    //
    protected static Object buttonConstraints;

    /**
     * Runs once, before any panel is built, so the shared button constraints exist by the time
     * addActionComponent uses them.
     */
    static
    {
        createButtonConstraints();
    }

    /**
     * Every action component reuses this single GridBagConstraints instance, which works because
     * GridBagLayout copies constraints when a component is added. REMAINDER ends the row, so each
     * button gets a row of its own, and HORIZONTAL fill gives the buttons one common width.
     */
    protected static void createButtonConstraints()
    {
        GridBagConstraints gbc = new GridBagConstraints();
        buttonConstraints = gbc;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        LayoutGuide.setInsets(gbc.insets, false, true);
    }

    protected static Object getButtonConstraints()
    {
        return buttonConstraints;
    }
    
    protected static LayoutManager getLayoutManager()
    {
        return new GridBagLayout();
    }

    protected static PropertiesTableModel getDefaultTableModel()
    {
        return new PropertiesTableModel();
    }

    // Graphical components
    //
    protected void initPropertiesPanel()
    {
        addPropertiesTable();
        addButtons();
    }

    protected PropertiesTableModel  TableModel;
    public    PropertiesTableModel  getTableModel() { return TableModel; }

    public void setProperty(String name, String value)
    {
        getTableModel().setProperty(name, value);
    }

    public String getProperty(String name)
    {
        return getTableModel().getProperty(name);
    }

    protected JTable table;

    protected JTable getTable() { return table; }

    /**
     * The table must exist before the prototype and viewport calls, because those calls only log a
     * warning when table is null. The constraints use BOTH fill and weights of 1.0 so the table
     * takes all spare space, and REMAINDER height lets it span every row beside the buttons.
     */
    protected void addPropertiesTable()
    {
        table = createTable();
        setKeyPrototype(PROTOTYPE_DEFAULT);
        setValuePrototype(PROTOTYPE_DEFAULT);
        setTablePreferredScrollableViewportSize();
        JComponent toAdd = decoratePropertiesTable(table);
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill       = GridBagConstraints.BOTH;
        constraints.gridheight = GridBagConstraints.REMAINDER;
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        LayoutGuide.setInsets(constraints.insets, false, false);
        add(toAdd, constraints);
    }
    
    /**
     * Hook that returns the component actually added to the panel; by default a scroll pane, so
     * the header stays visible and long lists scroll.
     */
    protected JComponent decoratePropertiesTable(JTable table)
    {
        JScrollPane scrollpane = new JScrollPane(table);
        
        return scrollpane;
    }

    protected JTable createTable()
    {
        JTable returns = new JTable(getTableModel());
        // setColumnPrototype later finds columns by COLUMN_NAME_KEY and COLUMN_NAME_VALUE, so the
        // table's column identifiers are taken from the model's names here.
        TableView.setColumnIdentifiersFromModel(returns);
        
        return returns;
    }

    // Column prototypes
    //
    private static final String PROTOTYPE_DEFAULT = "MMMMMMMMMMMMMMMM";

    private String keyPrototype   = PROTOTYPE_DEFAULT;
    private String valuePrototype = PROTOTYPE_DEFAULT;

    public void setKeyPrototype(String prototype)
    {
        setColumnPrototype(PropertiesTableModel.COLUMN_NAME_KEY, 
                prototype);
    }

    public void setValuePrototype(String prototype)
    {
        setColumnPrototype(PropertiesTableModel.COLUMN_NAME_VALUE, 
                prototype);
    }

    /**
     * Sizes a column's preferred width from sample text. A null prototype is treated as "". A
     * failure is only logged, so a bad key leaves the width as it was instead of aborting panel
     * construction.
     */
    protected void setColumnPrototype(Object key, String prototype)
    {
        if (table != null)
        {
            if (prototype == null) prototype = "";
            try
            {
                TableView.setColumnPreferredWidth(table, key, prototype, 16);
            }
            catch (Exception ex)
            {
                LOG.warn("setColumnPrototype(" + key + ", " + prototype 
                        + ")", ex);
            }
        }
        else
        {
            LOG.warn("setColumnPrototype(" + key + ", " + prototype 
                    + ") no table");
        }
    }

    /**
     * How many rows the viewport height is meant to show, 8 by default.
     */
    private int visibleRowCount = 8;

    public void setVisibleRowCount(int rows)
    {
        // The new count is applied straight away, not only when the table is built.
        this.visibleRowCount = rows;
        setTablePreferredScrollableViewportSize();
    }

    public int getVisibleRowCount()
    {
        return this.visibleRowCount;
    }

    /**
     * Computes the height as row height times visibleRowCount, written into the Dimension that
     * getPreferredScrollableViewportSize returns; for example a 16-pixel row and the default 8
     * rows give 128. Does nothing before the table exists.
     */
    protected void setTablePreferredScrollableViewportSize()
    {
        if (table != null)
        {
            Dimension returns = table.getPreferredScrollableViewportSize();
            returns.height = table.getRowHeight() * visibleRowCount;
        }
    }
    
    /**
     * All action components go through this method, so subclasses can add more controls that line
     * up with the buttons.
     */
    protected void addActionComponent(Component toAdd)
    {
        add(toAdd, getButtonConstraints());
    }

    protected void addButtons()
    {
        addActionComponent(createNewButton());
        addActionComponent(createDeleteButton());
    }

    protected JComponent createNewButton()
    {
        JButton returns = new JButton("Add");
        // The listener comes from the model and appends a row with a fresh "Unnamed" key.
        returns.addActionListener(getTableModel().getNewPropertyActionListener());
        
        return returns;
    }
        
    protected JComponent createDeleteButton()
    {
        JButton returns = new JButton("Delete");
        returns.addActionListener(new ActionListener()
                                  {
                                      public void actionPerformed(ActionEvent e)
                                      {
                                          // Removes every selected row. With no selection,
                                          // getSelectedRows is empty and nothing changes. The
                                          // boolean result, false for a foreign model, is not
                                          // used.
                                          PropertiesTableModel.removeSelectedProperties(getTable());
                                      }
                                  });
        
        return returns;
    }

    // Loading & saving
    /* ask the table to stop editing a cell.  This can happen
     * when Save is initiated from the File menu, for instance.
     * 
     */
    public void stopEditingTable(Object source)
    {
        // editingStopped pushes the editor's text into the model through setValueAt. Without it, a
        // value still being typed in a cell would be left out of a save.
        JTable table = getTable();

        if (table.isEditing()) table.editingStopped(new ChangeEvent(source));
    }

    /**
     * Returns null after showing an error dialog when any key repeats. getValue must run before
     * getDuplicateKeys, because getValue rebuilds the duplicate list each time it is called.
     */
    public Properties getValidProperties()
    {
        stopEditingTable(this);
        PropertiesTableModel ptm = getTableModel();
        
        Properties returns = getValue();
        
        String [] dups = ptm.getDuplicateKeys();
        if (dups.length > 0)
            returns = duplicateKeys(returns, dups);
        
        return returns;
    }
    
    /**
     * For dups {"a", "b"} the message reads "Properties contain duplicate keys - a, b". The value
     * argument is ignored, and returning null is what rejects it.
     */
    protected Properties duplicateKeys(Properties value, String [] dups)
    {
        String join    = "";
        StringBuffer message = new StringBuffer();
        message.append("Properties contain duplicate keys - ");
        for (int i = 0; i < dups.length; i++)
        {
            message.append(join).append(dups[i]);
            join = ", ";
        }
        JOptionPane.showMessageDialog(this,
                                      message,
                                      "Duplicate Keys" ,
                                      JOptionPane.ERROR_MESSAGE);
        return null;
    }

    /**
     * When validation fails, returns false without calling fileManager at all. Otherwise this
     * panel is passed twice, as dialog parent and as the FileSaver, and requestFileName chooses
     * whether the user is asked for a file.
     */
    public boolean attemptSave(FileManager fileManager, 
            String title, 
            boolean requestFileName)
    {
        boolean returns = false;
        Properties props = getValidProperties();
        if (props != null)
            returns = fileManager.attemptSave(this, 
                         title, 
                         this, 
                         requestFileName);
            

        return returns;
    }

    private static final Log LOG = Factory.getJCLog(PropertiesPanel.class);

    // FileSaver interface
    //
    protected String header = getClass().getName();
    public String getHeader() { return header; }
    public void setHeader(String header) { this.header = header; }

    /**
     * Properties.store writes the header as a comment line, the class name unless setHeader
     * changed it. This uses getValue, not getValidProperties, so duplicates are not checked here
     * and the later row's value wins.
     */
    public void   save(OutputStream output) throws IOException
    {
        Properties props = getValue();
        props.store(output, getHeader());
    }
    
    // FileLoader interface
    //
    public void load(InputStream input) throws IOException
    {
        // Ends editing first so the editor cannot later commit its text into whichever row holds
        // that index in the newly loaded data. If props.load throws, setValue is never reached and
        // the table keeps its old contents.
        stopEditingTable(this);
        Properties props = new Properties();
        props.load(input);
        setValue(props);
    }

    // Value access
    //
    public void setValue(Properties value)
    {
        getTableModel().setValue(value);
    }

    public Properties getValue() { return getTableModel().getValue(); }

    public static void main(String [] args)
    {
        // The demo routes commons-logging to SimpleLog and enables trace output for the
        // com.nortedor.swing package.
        System.setProperty("org.apache.commons.logging.Log",
                           "org.apache.commons.logging.impl.SimpleLog");

        System.setProperty("org.apache.commons.logging.simplelog.log.com.nortedor.swing",
                           "trace");

        Properties dbProps = new Properties();
        // The new Properties is replaced by the system properties. The model copies entries into
        // its own vectors, so edits in the table do not change System properties.
        dbProps = System.getProperties();

        PropertiesTableModel ptm = new  PropertiesTableModel(dbProps);
        FileManager manager = new FileManager();
        final PropertiesPanel tableView = new PropertiesPanel(ptm);
        final JFrame frame = new JFrame("Properties Editor");

        frame.addWindowListener(new WindowAdapter()
                                {
                                    public void windowClosing(WindowEvent e)
                                    {
                                        System.exit(0);
                                    }
                                });

        final JPanel contents = LayoutGuide.createContentPane(new BorderLayout(), true);
        frame.setContentPane(contents);
        contents.add(tableView, BorderLayout.CENTER);
        JButton loadButton, saveButton;
        
        CommandPanel commandPanel = new CommandPanel();
        Container buttonsPanel = commandPanel.getButtonsContainer();
        contents.add(commandPanel, BorderLayout.SOUTH);
        
        loadButton = new JButton("Load");
        buttonsPanel.add(loadButton);
        loadButton.addActionListener(new ActionListener()
                                    {
                                        public void actionPerformed(ActionEvent e)
                                        {
                                            // true asks the user for a file name before loading.
                                            manager.attemptLoad(frame, 
                                                                "Load Properties", 
                                                                tableView,
                                                                true);

                                        }
                                    });

        saveButton = new JButton("Save");
        buttonsPanel.add(saveButton);
        saveButton.addActionListener(new ActionListener()
                                    {
                                        public void actionPerformed(ActionEvent e)
                                        {
                                            // Save reuses the current file name (false), while
                                            // Save As below asks for one (true).
                                            tableView.attemptSave(manager, 
                                                         "Save Properties", 
                                                         false);
                                        }
                                    });

        saveButton = new JButton("Save As");
        buttonsPanel.add(saveButton);
        saveButton.addActionListener(new ActionListener()
                                    {
                                        public void actionPerformed(ActionEvent e)
                                        {
                                            tableView.attemptSave(manager, 
                                                         "Save Properties", 
                                                         true);
                                        }
                                    });

        // A path given as the first argument is loaded at start-up without a file prompt.
        if (args.length > 0)
        {
            manager.setFileName(args[0]);
            manager.attemptLoad(frame, "Load Properties", tableView, false);
        }
        

        frame.pack();
        frame.setVisible(true);
    }
}
