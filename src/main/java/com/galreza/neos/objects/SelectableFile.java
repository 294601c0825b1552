/*
 * Pairs a fixed File with a selection flag that can change.
 */
package com.galreza.neos.objects;

import java.io.File;

public class SelectableFile {

    private Boolean isSelected;
    private File file;

    public SelectableFile(File file) {
        this.file = file;
    }

    /**
     * Returns a boxed Boolean that is null until setSelected runs, so unboxing it in a condition
     * before then throws NullPointerException.
     */
    public Boolean isSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public File getFile() {
        return file;
    }
}
