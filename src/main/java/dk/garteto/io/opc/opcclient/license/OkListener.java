/*
 * Handles the dialog's OK action. It copies the input field's text into the dialog as the key. If
 * the dialog accepts the key, it sets result 0 and disposes of the dialog; otherwise the dialog
 * stays open for another try.
 */
package dk.garteto.io.opc.opcclient.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkListener implements ActionListener {
    private final LicenseDialog licenseDialog;

    public void actionPerformed(ActionEvent event) {
        LicenseDialog.setKey(licenseDialog, LicenseDialog.getInputField(licenseDialog).getText());
        if (!LicenseDialog.isAccepted(licenseDialog)) {
            return;
        } else {
            LicenseDialog.setResult(licenseDialog, 0);
            licenseDialog.dispose();
            return;
        }
    }

    OkListener(LicenseDialog licenseDialog) {
        this.licenseDialog = licenseDialog;
    }
}
