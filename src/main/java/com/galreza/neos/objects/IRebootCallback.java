/*
 * Single no-argument callback that tells implementers a reboot is under way.
 */
package com.galreza.neos.objects;

public interface IRebootCallback {
    void onRebooting();
}
