package com.melnorix.license;

/**
 * STAND-IN for the vendor's licence library, which is not to be had. It refuses every activation:
 * the vendor's algorithm is not available and no key is ever made, so VerifyLicenceCode is always
 * false and no licence is ever valid.
 */
public class LicenseLogic {

    public boolean VerifyLicenceCode(Long licenseSerialNo, Integer hardwareCode, Long licenseActivationNo) {
        return false;
    }

    /** Loads the licence file and verifies it; false when there is none. */
    public boolean CheckForValidLicence() {
        try {
            LicenseInfo info = new LicenseInfo();
            new XMLLicenseInfo().LoadLicenceParameters(info);
            return VerifyLicenceCode(Long.valueOf(info.SerialNr), Integer.valueOf(info.HardwareCode),
                    Long.valueOf(info.LicenseNr));
        } catch (Exception e) {
            return false;
        }
    }

    public void CreateLicence(Long licenseSerialNo, Long licenseActivationNo, String company, String username)
            throws Exception {
        LicenseInfo info = new LicenseInfo();
        info.SerialNr = String.valueOf(licenseSerialNo);
        info.HardwareCode = String.valueOf(new LicenseEncrypt().GenerateHardwareCode());
        info.LicenseNr = String.valueOf(licenseActivationNo);
        new XMLLicenseInfo().SaveLicenceParameters(info, company, username);
    }

    /** No licence is valid here, so there is no licence type: 0. */
    public int LicenseTypeId() {
        return 0;
    }
}
