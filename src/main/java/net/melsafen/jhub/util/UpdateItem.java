/*
 * Holds one entry of an update list: its position, its UpdateData, whether it is mandatory, and a
 * selection flag that callers change through setSelected.
 */
package net.melsafen.jhub.util;

import net.melsafen.jhub.content.model.UpdateData;

public class UpdateItem {
    private int position;
    private boolean selected;
    private UpdateData updateData;
    private boolean mandatory;


    /**
     * Leaves updateData null and mandatory false. Selection starts false under both constructors.
     */
    public UpdateItem(int position) {
        this.position = position;
    }

    public UpdateItem(int position, UpdateData updateData, boolean isMandatory) {
        this.position = position;
        this.updateData = updateData;
        this.mandatory = isMandatory;
    }

    public int getPosition() {
        return position;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public UpdateData getUpdateData() {
        return updateData;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isSelected() {
        return selected;
    }

}
