/*
 * Single no-argument callback that implementers run when told a preference changed.
 */
package com.galreza.neos.objects;

public interface IOnPreferenceChangedCallback {
    void onPreferenceChanged();
}
