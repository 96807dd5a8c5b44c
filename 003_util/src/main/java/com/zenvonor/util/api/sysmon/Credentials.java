/*
 * Keeps a user name together with a 20-digit string derived from the password, and stores that
 * string instead of the plain password. The nested Provider interface declares one callback that
 * takes an MGSysMon.
 */
package com.zenvonor.util.api.sysmon;

import java.io.UnsupportedEncodingException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class Credentials {
    private String mUsername;
    private String mPassword;

    public Credentials(String userName, String password) {
        mUsername = userName;
        mPassword = makeHash(password);
    }

    public String getPassword() {
        return mPassword;
    }

    public String getUsername() {
        return mUsername;
    }

    public interface Provider {
        void provide(MGSysMon sysMon);
    }

    /**
     * Runs the UTF-8 bytes through Adler32 and then CRC32, and joins the two checksums as
     * ten-digit decimal strings. A null password throws NullPointerException at getBytes.
     */
    private String makeHash(String pwd) {
        try {
            Adler32 adler = new Adler32();
            byte[] pwdBytes = pwd.getBytes("utf-8");
            adler.update(pwdBytes);
            long value1 = adler.getValue();
            CRC32 crc = new CRC32();
            crc.update(pwdBytes);
            long value2 = crc.getValue();
            return valueOf(value1) + valueOf(value2);
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    /**
     * Forces exactly ten characters. A longer string keeps its last ten digits and a shorter one
     * gets leading zeros, so 12345 becomes "0000012345".
     */
    private String valueOf(long value) {
        String s = Long.toString(value);

        int len = s.length();
        if (len > 10)
            return s.substring(len - 10);
        else if (len < 10) {
            StringBuffer sb = new StringBuffer();
            while (len++ < 10)
                sb.append("0");
            sb.append(s);
            return sb.toString();
        } else
            return s;
    }
}
