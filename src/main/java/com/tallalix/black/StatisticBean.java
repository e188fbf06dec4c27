/*
 * Plain holder of nine string fields. They are filled through the setters and read directly,
 * package-privately, by StatisticUtils.sendData. Any field may stay null, and sendData then
 * encodes it as an empty value.
 */
package com.tallalix.black;

/**
 * One statistics record, as StatisticUtils.sendData sends it.
 */
public class StatisticBean {
	String mImei;
	String mCountry;
	String mPackageName;
	String mInstall;
	String mActivate;
	String mDriveInstall;
	String mChannelNumber;
	String mInstallTimestamp;
	String mPaySuccessTimestamp;

	public void setmImei(String imei) {
		mImei = imei;
	}

	/**
	 * This is the setter for mCountry; callers must use this exact spelling.
	 */
	public void setmCouontry(String country) {
		mCountry = country;
	}

	public void setmPackageName(String packageName) {
		mPackageName = packageName;
	}

	public void setmInstall(String install) {
		mInstall = install;
	}

	public void setmActivate(String activate) {
		mActivate = activate;
	}

	public void setmDriveInstall(String driveInstall) {
		mDriveInstall = driveInstall;
	}

	public void setmChannelNumber(String channelNumber) {
		mChannelNumber = channelNumber;
	}

	public void setmInstallTimestamp(String installTimestamp) {
		mInstallTimestamp = installTimestamp;
	}

	public void setmPaySuccessTimestamp(String paySuccessTimestamp) {
		mPaySuccessTimestamp = paySuccessTimestamp;
	}
}
