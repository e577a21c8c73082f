package dk.garteto.io.opc.opcclient.license;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

/**
 * The modal dialog in which a user names the licence file to import: its text field holds the
 * file's path, typed or chosen with the file button.
 */
public class LicenseDialog extends Dialog {
    private Frame frame;
    private TextField inputField = new TextField(40);
    private String key;
    private File file;
    /**
     * Starts at 1, so closing the dialog or never pressing OK reads as Cancel.
     */
    private int result = 1;

    public LicenseDialog(Frame frame, LicenseManager manager) {
        // The dialog is modal, so display blocks the caller until dispose.
        super(frame, true);
        this.frame = frame;

        Button openButton = new Button("...");
        Button okButton = new Button("OK");
        Button cancelButton = new Button("Cancel");
        openButton.addActionListener(new OpenFileListener(this));
        okButton.addActionListener(new OkListener(this));
        cancelButton.addActionListener(new CancelListener(this));

        Panel filePanel = new Panel();
        filePanel.add(inputField);
        filePanel.add(openButton);
        Panel buttonPanel = new Panel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        add(filePanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                // Closing the window counts as Cancel even after an earlier OK set the result to
                // 0.
                result = 1;
                dispose();
            }
        });
        pack();
    }

    /**
     * Shows the dialog and waits until it is closed.
     */
    public void display() {
        // Works out where to place the dialog before setVisible, because setVisible does not
        // return until the dialog closes.
        setLocationRelativeTo(frame);
        setVisible(true);
    }

    /**
     * @return 0 after OK, 1 after Cancel or closing
     */
    public int getResult() {
        return result;
    }

    public File getFile() {
        return file;
    }

    /**
     * The field shows the chosen path, so typed and chosen files end up in the same place.
     */
    public void setFile(File file) {
        this.file = file;
        inputField.setText(file.getPath());
    }

    /**
     * The listeners reach the dialog's private state only through these static accessors.
     */
    static void setKey(LicenseDialog dialog, String key) {
        dialog.key = key;
    }

    static TextField getInputField(LicenseDialog dialog) {
        return dialog.inputField;
    }

    /**
     * The text is accepted when it names an existing file, which then becomes the dialog's file.
     */
    static boolean isAccepted(LicenseDialog dialog) {
        // The key must be set before this call. A directory or a missing path is rejected, and the
        // dialog's file is left unchanged.
        File named = new File(dialog.key);
        if (!named.isFile()) {
            return false;
        }
        dialog.file = named;
        return true;
    }

    static void setResult(LicenseDialog dialog, int result) {
        dialog.result = result;
    }

    static Frame getFrame(LicenseDialog dialog) {
        return dialog.frame;
    }
}
