/*
 * Declares a single no-argument callback, releaseButton, for implementing classes.
 */
package com.galreza.neos.ui;

public interface IOnReleaseButton {
	
	public void releaseButton();

}
