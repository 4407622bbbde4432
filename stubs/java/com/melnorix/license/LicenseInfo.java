package com.melnorix.license;

/**
 * STAND-IN for the vendor's licence library, which is not to be had: it refuses every activation
 * (see LicenseLogic). The values of a licence, as text.
 */
public class LicenseInfo {
    public String SerialNr;
    public String HardwareCode;
    public String LicenseNr;
}
