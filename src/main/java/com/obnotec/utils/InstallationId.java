/*
 * Supplies an upper-cased identifier for this installation and an upper-cased device name, each
 * computed once and kept in a static field. The identifier is a random UUID written on first use
 * to an INSTALLATION file in the app's private files directory and read back from then on. The
 * getters are synchronized, so concurrent first calls do not create or read the file twice.
 */
package com.obnotec.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String installationId;
    private static String deviceName;

    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    createInstallationFile(installation);
                installationId = readInstallationFile(installation);
                installationId = installationId.toUpperCase(DateMoneyUtils.getLocale());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return installationId;
    }

    public synchronized static String getDeviceName() {
        if (deviceName == null) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The manufacturer is added only when the model does not already start with it: maker
            // "Maker" with model "M1" gives "MAKER M1", and model "Maker M1" stays "MAKER M1".
            if (!model.startsWith(manufacturer)) {
                deviceName = manufacturer + " " + model;
            } else {
                deviceName = model;
            }
            deviceName = deviceName.toUpperCase(DateMoneyUtils.getLocale());
        }

        return deviceName;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decodes with the platform default charset, which is enough here because a UUID string is
        // plain ASCII.
        return new String(bytes);
    }

    private static void createInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
