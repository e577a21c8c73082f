package dk.garteto.io.opc.opcclient.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the dialog's cancel action. It records result code 1 through the dialog's static setter
 * and then disposes of the dialog.
 */
final class CancelListener implements ActionListener {
    private final LicenseDialog licenseDialog;

    public void actionPerformed(ActionEvent event) {
        LicenseDialog.setResult(licenseDialog, 1);
        licenseDialog.dispose();
    }

    CancelListener(LicenseDialog licenseDialog) {
        this.licenseDialog = licenseDialog;
    }
}
