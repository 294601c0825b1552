package com.galreza.neos.adapters;

import com.galreza.neos.objects.SelectableFile;

/**
 * Interface to indicate when a snapshot is selected from the List View
 */
public interface ISelectedSnapshot {

    /**
     * Select a snapshot in the List View
     * @param snapshot The Snapshot
     * @param position The position of the selected item
     */
    public void onSnapshotSelected(SelectableFile snapshot, int position);
}
