package com.melnorix.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.melnorix.utils.FileUtils;

/**
 * STAND-IN for the vendor's licence library, which is not to be had: it refuses every activation
 * (see LicenseLogic). Reads and writes the licence XML file in FileUtils.getDirPath().
 */
public class XMLLicenseInfo {

    static final String LICENSE_FILE = "license.xml";

    public void LoadLicenceParameters(LicenseInfo licenseInfo) throws IOException {
        File file = new File(FileUtils.getDirPath(), LICENSE_FILE);
        String xml = FileUtils.readFile(file);
        if (xml == null) {
            throw new FileNotFoundException("No licence file: " + file);
        }
        Properties p = new Properties();
        p.loadFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        licenseInfo.SerialNr = p.getProperty("SerialNr");
        licenseInfo.HardwareCode = p.getProperty("HardwareCode");
        licenseInfo.LicenseNr = p.getProperty("LicenseNr");
    }

    void SaveLicenceParameters(LicenseInfo licenseInfo, String company, String username) throws IOException {
        Properties p = new Properties();
        p.setProperty("SerialNr", licenseInfo.SerialNr);
        p.setProperty("HardwareCode", licenseInfo.HardwareCode);
        p.setProperty("LicenseNr", licenseInfo.LicenseNr);
        p.setProperty("Company", company);
        p.setProperty("Username", username);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.storeToXML(out, "License", StandardCharsets.UTF_8);
        FileUtils.createDirectories(FileUtils.getDirPath());
        FileUtils.createFile(FileUtils.getDirPath() + LICENSE_FILE, out.toString(StandardCharsets.UTF_8));
    }
}
