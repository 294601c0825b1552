/*
 * Declares the callbacks that an ISSHListener implementer receives while device settings are
 * checked, committed, read back and changed. For most settings a Started call with no arguments
 * pairs with a Finished call that carries the resulting value. Separate get callbacks deliver the
 * values that were read back. Camera settings are split per camera: framerate, quality and
 * text-left have three numbered variants, and rotate has two.
 */
package com.galreza.neos.utils;

import com.galreza.neos.objects.NEOSConfs;

/**
 * An implementer must define every method, since none of them has a default body.
 */
public interface ISSHListener {
	//check / apply changes sequence
	public void onCheckCurrentNEOSConfsStarted();
	public void onCheckCurrentNEOSConfsFinished(NEOSConfs currentValues);
	
	/**
	 * Unlike the other Started callbacks, this one takes a string argument, and the interface
	 * declares no matching Finished callback for it.
	 */
	public void onCommitValuesStarted(String command);
	/**
	 * Declared once for all groups rather than per setting, with what and output as its only
	 * arguments.
	 */
	public void onScriptFail(String what, String output);
	
	//things from check connection
	public void onCheckConnectionStarted();
	public void onCheckConnectionFinished(String config);
	
	public void onParseStringArray(String data, String[] stringArray);
	public void onConnectionIssue();
	
	//Network: getting values
	public void onGetNetworkIpValue(String output);
	public void onGetNetmaskValue(String output);
	public void onGetAuthoritativeDHCPValue(String output);
	
	//Network: setting values
	public void onChangeNetworkIpAddressStarted();
	public void onChangeNetworkIpAddressFinished(String ipAddress);
	public void onChangeNetmaskStarted();
	public void onChangeNetmaskFinished(String netmask);
	public void onChangeAuthoritativeDHCPStarted();
	public void onChangeAuthoritativeDHCPFinished(String dhcp);
	
	//Network: getting LTE status
	public void onGetLTEValue(boolean lteEnabled);
	
	//Network: setting LTE status
	public void onChangeLTEStarted();
	public void onChangeLTEFinished(boolean lteEnabled);
	
	//Framerate: getting values
	public void onGetFramerateCamera1Value(String framerate);
	public void onGetFramerateCamera2Value(String framerate);
	public void onGetFramerateCamera3Value(String framerate);
	
	//Framerate: setting values
	public void onChangeFramerate1Started();
	/**
	 * The framerate, quality, rotate and text-left Finished callbacks take a string named command,
	 * while the network Finished callbacks take the new value itself.
	 */
	public void onChangeFramerate1Finished(String command);
	public void onChangeFramerate2Started();
	public void onChangeFramerate2Finished(String command);
	public void onChangeFramerate3Started();
	public void onChangeFramerate3Finished(String command);
	
	//Quality
	public void onGetQualityCamera1Value(String quality);
	public void onGetQualityCamera2Value(String quality);
	public void onGetQualityCamera3Value(String quality);
	
	public void onChangeQuality1Started();
	public void onChangeQuality1Finished(String command);
	public void onChangeQuality2Started();
	public void onChangeQuality2Finished(String command);
	public void onChangeQuality3Started();
	public void onChangeQuality3Finished(String command);
	
	//Rotate Commands
	public void onGetRotateCamera1Value(String rotate);
	public void onGetRotateCamera2Value(String rotate);
	
	public void onChangeRotate1Started();
	public void onChangeRotate1Finished(String command);
	public void onChangeRotate2Started();
	public void onChangeRotate2Finished(String command);	
	
	//Text Left
	public void onGetTextLeftCamera1Value(String textLeft);
	public void onGetTextLeftCamera2Value(String textLeft);
	public void onGetTextLeftCamera3Value(String textLeft);
	
	public void onChangeTextLeftLabel1Started();
	public void onChangeTextLeftLabel1Finished(String command);
	public void onChangeTextLeftLabel2Started();
	public void onChangeTextLeftLabel2Finished(String command);
	public void onChangeTextLeftLabel3Started();
	public void onChangeTextLeftLabel3Finished(String command);


}
