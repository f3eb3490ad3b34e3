package com.renvidor.navonline;

import java.util.Properties;

/**
 * The software block of every NAV request, read from the software* keys of the properties file.
 * The country code and developer tax number are optional and left out of the request when empty.
 */
public class SoftwareData {
	private final String softwareId;
	private final String softwareName;
	private final String softwareOperation;
	private final String softwareMainVersion;
	private final String softwareDevName;
	private final String softwareDevContact;
	private final String softwareDevCountryCode;
	private final String softwareDevTaxNumber;

	public SoftwareData(Properties props) {
		softwareId = props.getProperty("softwareid", "");
		softwareName = props.getProperty("softwarename", "");
		softwareOperation = props.getProperty("softwareoperation", "LOCAL_SOFTWARE");
		softwareMainVersion = props.getProperty("softwaremainversion", "");
		softwareDevName = props.getProperty("softwaredevname", "");
		softwareDevContact = props.getProperty("softwaredevcontact", "");
		softwareDevCountryCode = props.getProperty("softwaredevcountrycode", "");
		softwareDevTaxNumber = props.getProperty("softwaredevtaxnumber", "");
	}

	public String getSoftwareId() {
		return softwareId;
	}

	public String getSoftwareName() {
		return softwareName;
	}

	public String getSoftwareOperation() {
		return softwareOperation;
	}

	public String getSoftwareMainVersion() {
		return softwareMainVersion;
	}

	public String getSoftwareDevName() {
		return softwareDevName;
	}

	public String getSoftwareDevContact() {
		return softwareDevContact;
	}

	public String getSoftwareDevCountryCode() {
		return softwareDevCountryCode;
	}

	public String getSoftwareDevTaxNumber() {
		return softwareDevTaxNumber;
	}
}
