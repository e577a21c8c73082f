package dk.garteto.io.opc.opcclient.license;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class OpenFileListener implements ActionListener {
    private final LicenseDialog licenseDialog;

    public void actionPerformed(ActionEvent event) {
        // The chooser is parented by the license dialog's frame and is modal, so show blocks until
        // the user picks a file or cancels.
        FileDialog dialog = new FileDialog(LicenseDialog.getFrame(licenseDialog), unscramble(""));
        dialog.setMode(FileDialog.LOAD);
        dialog.setModal(true);
        dialog.show();

        // AWT returns null here when the chooser is cancelled; the dialog's file then stays
        // unchanged.
        String name = dialog.getFile();
        if (name != null) {
            String path = dialog.getDirectory();
            // Directory and name are joined by plain string concatenation.
            File file = new File(path + "" + name);
            licenseDialog.setFile(file);
        }
    }

    OpenFileListener(LicenseDialog licenseDialog) {
        this.licenseDialog = licenseDialog;
    }

    // Decodes a string literal by XOR with a five-value repeating key;
    // the first character is decoded before any length check.
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 73;
                    break;
            }
            // XOR with the same key sequence undoes itself. This sequence differs from
            // LicenseManager's, so each class decodes only its own literals.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
