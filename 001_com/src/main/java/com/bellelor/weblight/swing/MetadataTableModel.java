/*
 * Keeps an ordered list of Metadata objects as the table's rows, replacing or emptying the whole
 * list at once and firing the matching table model events. The row count is always the list size.
 * A row lookup outside that range returns null and logs a warning.
 */
package com.bellelor.weblight.swing;

import com.nortedor.nortedor.Metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Table model for the retrieved metadata.
 */
public class MetadataTableModel extends com.bellelor.weblight.swing.AbstractMetadataTableModel {

    private static final Logger logger = Logger.getLogger(MetadataTableModel.class.getName());

    private ArrayList<Metadata> metadataList = new ArrayList<Metadata>();

    public MetadataTableModel() {}

    /**
     * Empty metadata from the table.
     */
    public void clear() {
        // The size is captured before clearing because the deletion event must report the old
        // range, for example rows 0..4 for five rows. An empty list fires nothing, since the range
        // 0..-1 would be invalid.
        int rowCount = metadataList.size();

        if (rowCount > 0) {
            metadataList.clear();
            fireTableRowsDeleted(0, rowCount - 1);
        }

    }

    public void setMetadata(Collection<Metadata> metadata) {
        metadataList.clear();
        // Copies the collection's elements into the model's own list, so later changes to the
        // passed collection do not change the rows.
        metadataList.addAll(metadata);

        fireTableDataChanged();
    }

    protected Metadata getMetadata(int row) {
        int rowCount = getRowCount();

        Metadata metadata;
        // With three rows, row 3 fails the check, returns null and logs the range as 0..2.
        if (row >= 0 && row < rowCount) {
            metadata = metadataList.get(row);
        } else {
            metadata = null;
            logger.log(Level.WARNING, "Metadata row {0} out of range 0..{1}",
                    new Object[]{row, (rowCount - 1) });
        }

        return metadata;
    }


    public int getRowCount() {
        return metadataList.size();
    }

}
