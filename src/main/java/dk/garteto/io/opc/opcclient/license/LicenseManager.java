/*
 * Checks that a license file in the application directory can be read, decrypted and parsed, and
 * repeats until those checks pass, with a message box for each failure. Each error box either ends
 * the process or opens an import dialog. The import dialog copies a chosen file into the
 * application directory and stores an encoded timestamp in a properties file. checkClock compares
 * that timestamp with the current time to catch a clock set back by more than 65 minutes.
 * getInstance creates the single instance lazily, and the frame, if set, is the parent of every
 * dialog.
 */
package dk.garteto.io.opc.opcclient.license;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Manager class for verifying a valid runtime license.
 *
 */
public class LicenseManager {
    private static LicenseManager instance;
    /**
     * encodeDate and decodeDate share this format, so both must use the same pattern or stored
     * timestamps will no longer parse.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(unscramble(""));
    static ResourceBundle messages = ResourceBundle.getBundle(unscramble(""));
    private String dataDir = unscramble("");
    private String appDir = unscramble("");
    private String appName = unscramble("");
    /**
     * Set by validate from the decrypted response and null until a parse succeeds; isValid,
     * checkClock and the expiry dialog all read its selected entry.
     */
    private LicenseInfo license;
    private String customer;
    private String product;
    private Frame frame;
    /**
     * Loaded from a file in appDir by validate and written back by checkClock and importLicense;
     * it carries the last-run timestamp.
     */
    private Properties properties;
    /**
     * Passed as the second argument to the days-left message.
     */
    private final int level = 1;

    /** Creates a new instance of LicenseManager */
    private LicenseManager() {
        properties = new Properties();
    }

    /**
     * Set the frame to use as the parent of showed dialogs.
     *
     * @param frame the parent frame
     */
    public void setFrame(Frame frame) {
        // May stay null; message boxes then use their no-argument constructor, and the import
        // dialog gets a new centred Frame.
        this.frame = frame;
    }

    public String getAppDir() {
        return appDir;
    }

    /**
     * Null until validate reads the key tokens.
     */
    public String getCustomer() {
        return customer;
    }

    /**
     * Performs the license verification and shows a dialog in case of
     * invalid license. The dialog will be shown with the status and
     * cause of the problem found.
     */
    public void validate() {
        // Starts true so the loop body runs at least once; the loop ends only after a pass that
        // leaves error false.
        boolean error = true;
        while (error) {
            // mkdir creates one level only, and its result is ignored; if it fails, the file
            // checks below fail instead.
            File dir = new File(dataDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            dir = new File(appDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            String licFile = appDir + File.separator + unscramble("");

            File lf = new File(licFile);
            if (!lf.exists()) {
                // showError either exits or runs importLicense, and continue retries so that a
                // newly imported file is read.
                showError(); // <- call to method for displaying messagebox
                error = true;
                continue;
            }

            // read and parse the file
            String codedKeyStr = "";
            String line = "";

            // All lines are joined without separators. Any read failure ends the process with
            // status 1.
            try {
                BufferedReader r = new BufferedReader(new FileReader(lf));
                do {
                    line = r.readLine();
                    if (line == null) {
                        break;
                    }
                    codedKeyStr += line;
                } while (true);
            } catch (Exception e) {
                System.exit(1);
            }
            // The first token is skipped here and decrypted later as the key part; the second
            // token is the encrypted response.
            StringTokenizer tok = new StringTokenizer(codedKeyStr, "");
            tok.nextToken();
            String response = tok.nextToken();

            Cipher cipher = new Cipher(unscramble(""), unscramble(""), null);

            String d = cipher.decrypt(response);

            ResponseReader respReader = new ResponseReader();

            license = respReader.parse(d);

            // isValid runs before the null check, and for an expired license it shows the expiry
            // warning itself; a null license then also gets showError.
            error = !isValid(); // check expiry
            if (license == null) {
                showError(); // <- call to method for displaying messagebox
                error = true;
                continue;
            }

            try {
                Cipher ci = new Cipher(unscramble(""), unscramble(""), null);
                StringTokenizer tokol = new StringTokenizer(codedKeyStr, "");
                // The key part yields customer and product as tokens two and three, and the day
                // count as token five.
                StringTokenizer keyTok = new StringTokenizer(ci.decrypt(tokol.nextToken()), "");

                String token = "";
                try {
                    token = keyTok.nextToken();
                    customer = keyTok.nextToken();
                    product = keyTok.nextToken();
                    token = keyTok.nextToken();
                    token = keyTok.nextToken(); // num of days

                    int daysInt = Integer.parseInt(token);

                    // A count below 1 (for example "0") flags an error and shows the days-left
                    // box, which exits or imports.
                    if (daysInt < 1) {
                        error = true;
                        showDaysLeft(Integer.parseInt(token));
                    }
                } catch (Exception e) {}

                // A missing or unreadable properties file reaches the outer catch and shows the
                // error box.
                properties.load(new FileInputStream(appDir + File.separator + unscramble("")));

                // Passing false lets checkClock show its info box when it detects a clock that was
                // set back.
                if (!checkClock(false)) {
                    error = true;
                    showError();
                }
            } catch (Exception e) {
                error = true;
                showError();
            }
        }

        // Reached only after a pass with error false. The expiry line is skipped when the expiry
        // equals the same literal that makes checkClock skip its test.
        System.out.println(unscramble(""));
        System.out.println("" + customer + unscramble("") + product);
        System.out.println(unscramble("") + license.getSelected().getTitle());
        String expire = license.getSelected().getExpiry();
        if (expire.equals(unscramble(""))) {
            return;
        }
        System.out.println(unscramble("") + license.getSelected().getExpiry());
    }

    /**
     * Returns true only when a license is present and the current time is before its expiry date;
     * otherwise it shows the expiry warning.
     */
    private boolean isValid() {
        boolean valid = true;

        if (license != null) {
            // check expiry
            Date now = Calendar.getInstance().getTime();

            if (now.before(license.getSelected().getExpiryDate())) {
                valid = true;
            } else {
                // expiry date expired
                valid = false;
                showExpiryWarning();
            }
        } else {
            valid = false;
        }

        return valid;
    }

    private void showError() {
        String expiredMsg = messages.getString(unscramble(""));
        String titleMsg = appName + unscramble("") + messages.getString(unscramble(""));
        String[] butMsg = new String[]{messages.getString(unscramble(""))
                                        , messages.getString(unscramble(""))};
        MessageBox msgBox;
        msgBox = frame == null ? new MessageBox() : new MessageBox(frame);
        int ans = msgBox.show(titleMsg, expiredMsg, 3, butMsg);
        // Button index 1 exits; any other answer opens the import dialog.
        if (ans == 1) {
            System.exit(1);
        } else {
            importLicense();
        }
    }

    /**
     * Returns true early for the no-expiry marker. It returns false when the license is expired,
     * when the stored timestamp is missing or undecodable, or when the clock moved back. Otherwise
     * it saves now as the new timestamp. info true suppresses the info box.
     */
    public boolean checkClock(boolean info) {
        if (license.getSelected().getExpiry().equals(unscramble(""))) {
            return true;
        }

        Date now = Calendar.getInstance().getTime();
        if (now.after(license.getSelected().getExpiryDate())) {
            return false;
        }

        Date last = null;
        try {
            String lastExec = properties.getProperty(unscramble(""));
            last = decodeDate(lastExec);
        } catch (Exception e) {
            return false;
        }
        if (last != null) {
            // Example: last run 12:00, now 10:50 gives -70, which fails; now 11:00 gives -60,
            // which passes and stores 11:00. Integer division truncates, so -65.9 minutes counts
            // as -65.
            long min = (now.getTime() - last.getTime()) / (60 * 1000);
            if (min < -65) {
                if (!info) {
                    showInfo();
                }
                return false;
            }

            String enc = encodeDate(now);
            properties.put(unscramble(""), enc);
            try {
                FileOutputStream os;
                os = new FileOutputStream(appDir + File.separator + unscramble(""));
                // A failed save is ignored and the result is still true.
                properties.save(os, null);
            } catch (Exception e) {
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Picks a random digit z from 0 to 9 and stores it first as 20 plus the digit's char code,
     * e.g. z=3 gives 20+51=71. Each formatted char at index i is then shifted up by 10+z+i, e.g.
     * '2' (50) at i=0 becomes 63. The same date encodes differently from call to call.
     */
    public String encodeDate(Date d) {
        String res = "";
        String str = dateFormat.format(d);

        int z = (int) (Math.random() * 10);
        res += (char) (20 + Integer.toString(z).charAt(0));

        for (int i = 0; i < str.length(); i++) {
            char s1 = str.charAt(i);
            char s1a = (char) (s1 + 10 + z + i);
            res += (char) (s1a);
        }

        return res;
    }

    /**
     * Reverses encodeDate: the first char minus 20 must be a digit, and each later char drops
     * z+10+i. Null input, an empty string, a non-digit first char or an unparsable result all
     * yield null.
     */
    public Date decodeDate(String s) {
        if (s == null) {
            return null;
        }
        String dateStr = "";

        int z = 0;
        try {
            z = Integer.parseInt(String.valueOf((char) (s.charAt(0) - 20)));
        } catch (Exception e) {
            return null;
        }

        for (int i = 0; i < s.length() - 1; i++) {
            char s1 = s.charAt(i + 1);
            char s1a = (char) (s1 - z - 10 - i);
            dateStr += s1a;
        }

        Date res;
        try {
            res = dateFormat.parse(dateStr);
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

    private void showExpiryWarning() {
        // The expiry string fills the message pattern; the answer is handled as in showError.
        String expiredMsg = MessageFormat.format(messages.getString(unscramble("")), license.getSelected().getExpiry());
        String msgText = appName + " " + messages.getString(unscramble(""));
        String[] buts = new String[]{
            messages.getString(unscramble("")),
            messages.getString(unscramble(""))};
        MessageBox box;
        box = frame == null ? new MessageBox() : new MessageBox(frame);
        int ans = box.show(msgText, expiredMsg, 3, buts);
        if (ans == 1) {
            System.exit(1);
        } else {
            importLicense();
        }
    }

    private void showDaysLeft(int daysLeft) {
        // daysLeft and level fill the message pattern's first two arguments.
        String expiredMsg = MessageFormat.format(messages.getString(unscramble("")), new Integer(daysLeft), new Integer(level));
        String msgText = appName + " " + messages.getString(unscramble(""));
        String[] buts = new String[]{
            messages.getString(unscramble("")),
            messages.getString(unscramble(""))};
        MessageBox box;
        box = frame == null ? new MessageBox() : new MessageBox(frame);
        int ans = box.show(msgText, expiredMsg, 3, buts);
        if (ans == 1) {
            System.exit(1);
        } else {
            importLicense();
        }
    }

    /**
     * Shows one button and ignores the answer; checkClock then returns false.
     */
    private void showInfo() {
        String txt = messages.getString(unscramble(""));
        String title = appName + " " + messages.getString(unscramble(""));
        String[] buts = new String[]{
            messages.getString(unscramble(""))};
        MessageBox box;
        box = frame == null ? new MessageBox() : new MessageBox(frame);
        box.show(title, txt, 3, buts);
    }

    /**
     * Shows the license dialog. When its result is 0 and a file was chosen, it copies that file
     * line by line to the license path and stamps the current time as the last run, so checkClock
     * has a baseline. Errors are ignored, and validate's loop re-checks.
     */
    private void importLicense() {
        Frame f = new Frame();
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // A new Frame has zero size, so this places it at the centre of the screen.
        f.setLocation((dim.width - f.getSize().width) / 2, (dim.height - f.getSize().height) / 2);
        LicenseDialog dlg;
        dlg = new LicenseDialog(frame == null ? f : frame, this);
        dlg.display();

        // OkListener sets 0 and CancelListener sets 1; on cancel nothing changes and validate will
        // show the error again.
        if (dlg.getResult() != 0) {
            return;
        }

        File licFile = dlg.getFile();
        if (licFile == null) {
            return;
        }
        try {
            BufferedReader r = new BufferedReader(new FileReader(licFile));

            String oneLine = "";

            PrintWriter pr = new PrintWriter(new FileWriter(appDir + File.separator + unscramble("")));
            do {
                oneLine = r.readLine();
                if (oneLine == null) {
                    break;
                }
                pr.println(oneLine);
            } while (true);
            r.close();
            pr.flush();
            pr.close();

            properties.put(unscramble(""), encodeDate(Calendar.getInstance().getTime()));
            FileOutputStream os = new FileOutputStream(appDir + File.separator + unscramble(""));
            properties.save(os, null);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the instance on first call; nothing is loaded until validate runs.
     */
    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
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
                    key = 18;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 94;
                    break;
            }
            // XOR with the same key sequence undoes itself, so the routine both encodes and
            // decodes.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
