package com.galreza.neos.adapters;

import java.io.File;

/**
 * Interface to indicate when a reticle file is selected from the list view
 */
public interface ISelectedReticleFile {

    /**
     * Select a reticle file
     * @param file The File
     */
    public void onReticleFileSelected(File file);
}
