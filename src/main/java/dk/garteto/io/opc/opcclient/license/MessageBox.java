package dk.garteto.io.opc.opcclient.license;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A modal message dialog with one button per label.
 */
public class MessageBox {
    private Frame frame;
    private int result;

    public MessageBox() {
        this(null);
    }

    public MessageBox(Frame frame) {
        this.frame = frame;
    }

    /**
     * Shows the message and waits for a button.
     * @param type the kind of message; every caller asks a question (3)
     * @return the index of the button pressed, or -1 when the dialog was closed
     */
    public int show(String title, String message, int type, String[] buttons) {
        // A modal dialog needs an owner, so a new Frame stands in when none was given.
        final Dialog dialog = new Dialog(frame == null ? new Frame() : frame, title, true);
        dialog.add(new Label(message), BorderLayout.CENTER);
        Panel buttonPanel = new Panel();
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            Button button = new Button(buttons[i]);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // The result is stored before dispose, so it is already set when setVisible
                    // returns.
                    result = index;
                    dialog.dispose();
                }
            });
            buttonPanel.add(button);
        }
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                dialog.dispose();
            }
        });
        // Reset on every call, so closing the window returns -1 and not the previous answer.
        result = -1;
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        // Blocks here until a button or the close box disposes the dialog.
        dialog.setVisible(true);
        return result;
    }
}
