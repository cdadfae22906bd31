/*
 * Holds a user's account details and login token, checking each field as it is set. Only the token
 * and its expiry are saved, as a one-line JSON object in the app's files directory.
 * CredentialsBuilder collects raw strings, and its build runs every checking setter, so a bad
 * field ends construction with a coded BadCredentialException. The token and expiry setters
 * rewrite the file immediately, getCredentialsFromFile reads it back, and close wipes the fields
 * and deletes the file.
 */
package us.norsanix.microtutor.util;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Scanner;

import org.json.JSONObject;

public class Credentials implements Serializable {
    /**
     * Absolute path of the token file. It is built the first time getCredentialsFile or close
     * needs it, from the app context's files directory plus CREDENTIALS_FILE_NAME, and is then
     * shared by all instances.
     */
    public static String CREDENTIALS_FILE;

    /**
     * 30 days × 86,400,000 ms per day = 2,592,000,000 ms, which updateAuthTokenExpireTime adds to
     * the current time.
     */
    public static final long THIRTY_DAYS_MILLIS = 2592000000L;

    /**
     * Records which field failed as one of the byte codes below; getExceptionCode widens it to
     * int, so BAD_EMAIL reads back as 2.
     */
    public static class BadCredentialException extends Exception {
        public static final byte BAD_USERNAME = 0x01;
        public static final byte BAD_EMAIL = 0x02;
        public static final byte BAD_FIRST_NAME = 0x03;
        public static final byte BAD_PASSWORD = 0x04;
        public static final byte BAD_CREDIT_CARD = 0x05;
        public static final byte BAD_LAST_NAME = 0x06;
        public static final byte BAD_PASSWORD2 = 0x07;

        private byte exceptionCode;

        public BadCredentialException(byte code){
            exceptionCode = code;
        }

        public int getExceptionCode() {
            return exceptionCode;
        }

    }
    public static class CredentialsBuilder {
        private String username;
        private String firstName;
        private String lastName;
        private String password;
        private String password2;
        private String email;

        public CredentialsBuilder() {

        }

        /**
         * Setter order matters: setPassword2 compares against the password already stored, so it
         * must follow setPassword. Building stops at the first failing setter. A null username
         * throws NullPointerException from toLowerCase inside setUsername instead of a
         * BadCredentialException.
         */
        public Credentials build() throws BadCredentialException {
            Credentials c = new Credentials();
            c.setUsername(username);
            c.setEmail(email);
            c.setPassword(password);
            c.setPassword2(password2);
            c.setLastName(lastName);
            c.setFirstName(firstName);
            c.setIsInit(true);
            return c;
        }

        public CredentialsBuilder username(String username) {
            this.username = username;
            return this;
        }

        public CredentialsBuilder password(String password) {
            this.password = password;
            return this;
        }

        public CredentialsBuilder password2(String password2) {
            this.password2 = password2;
            return this;
        }

        public CredentialsBuilder firstName(String name) {
            this.firstName = name;
            return this;
        }

        public CredentialsBuilder lastName(String name) {
            this.lastName = name;
            return this;
        }

        public CredentialsBuilder email(String email) {
            this.email = email;
            return this;
        }

    }

    /**
     * Needs at least one letter and one digit, only ASCII letters and digits, and a length of 8 or
     * more: "abc12345" passes, while "abcdefgh" (no digit) and "abc-1234" (hyphen) fail.
     */
    public static boolean isPasswordValid(String password) {
        return password != null && (password.matches("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,}$"));
    }
    /**
     * True only when the first password passes the rule above and the second equals it exactly.
     */
    public static boolean isPasswordValid(String password, String password2) {
        return password2 != null && isPasswordValid(password) && password.equals(password2);
    }

    public static boolean isEmailValid(String email) {
        return email != null && !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * An uppercase letter followed by one or more lowercase letters, spaces or apostrophes, so
     * "Jo" passes while "J", "jo" and "McKay" fail.
     */
    public static boolean isNameValid(String name) {
        return name != null && !TextUtils.isEmpty(name) && name.matches("[A-Z][a-z ']+");
    }

    /**
     * A lowercase letter, then 3 to 30 lowercase letters, digits or underscores, for 4 to 31
     * characters in all: "ab_1" passes, "abc" and "1abc" fail.
     */
    public static boolean isUsernameValid(String name) {
        return name != null && !TextUtils.isEmpty(name) && name.matches("[a-z]{1}[a-z_0-9]{3,30}");
    }
    public static final String CREDENTIALS_FILE_NAME = "/credentials.dat";


    /**
     * Java serialization skips transient fields, so a deserialized copy has isInit false, no
     * passwords and no Stripe ID.
     */
    private transient boolean isInit = false;

    private String firstName;
    private String lastName;
    private String username;
    private String email;
    private transient String password;
    private transient String password2;
    private String authToken;
    private long authTokenExpireTime;

    private transient String stripeCustomerId;


    public Credentials() {}

    /**
     * Parses the file's first line as JSON with keys authToken and expires. Any failure, such as a
     * missing or empty file, returns null. Each setter rewrites the file, so a successful read
     * writes it back twice, the first time with the expiry still 0.
     */
    public static Credentials getCredentialsFromFile() {
        Credentials tmp = null;
        Scanner s = null;
        try {
            s = new Scanner(getCredentialsFile());
            tmp = new Credentials();
            JSONObject jsonObject = new JSONObject(s.nextLine());
            tmp.setAuthToken(jsonObject.getString("authToken"));
            tmp.setAuthTokenExpireTime(jsonObject.getLong("expires"));
            tmp.setIsInit(true);
        }catch(Exception ex) {
            ex.printStackTrace();
            tmp = null;
        }finally {
            close(s);
        }
        return tmp;
    }

    private static File getCredentialsFile() {
       if(CREDENTIALS_FILE == null)
        CREDENTIALS_FILE = ClientController.getAppContext().getFilesDir().getAbsolutePath() + CREDENTIALS_FILE_NAME;

        Log.e("file name", CREDENTIALS_FILE);
        return new File(CREDENTIALS_FILE);
    }



    /**
     * A missing token counts as expired, and after close sets the expiry to 0 this is true at any
     * time.
     */
    public boolean isAuthTokenExpired() {
        return authToken == null || authTokenExpireTime <= System.currentTimeMillis();
    }

    /**
     * FileOutputStream truncates the file, so each successful call leaves one JSON object with the
     * current token and expiry. Failures are logged and swallowed, and the in-memory values stay
     * as they are.
     */
    public void writeAuthTokenToFile() {
        Log.e(getClass().getSimpleName(), "writeAuthTokenToFile");
        File file = getCredentialsFile();

        JSONObject jsonObject = new JSONObject();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            jsonObject.put("authToken", authToken);
            jsonObject.put("expires",authTokenExpireTime);
            fos.write(jsonObject.toString().getBytes());
            fos.flush();
        }catch(Exception e) {
            Log.e("Credentials", e.getMessage());
            e.printStackTrace();
        }finally {
            close(fos);

        }
    }

    /**
     * Resets every serialized field and both passwords, leaves stripeCustomerId as it is, and
     * deletes the token file. After a successful delete, getCredentialsFromFile returns null.
     */
    public void close() {
        password = null;
        password2 = null;
        authToken = null;
        authTokenExpireTime = 0;
        username = null;
        email = null;
        firstName = null;
        lastName = null;

        isInit = false;
        if(CREDENTIALS_FILE == null)
            CREDENTIALS_FILE = ClientController.getAppContext().getFilesDir() + CREDENTIALS_FILE_NAME;
        File file = new File(CREDENTIALS_FILE);
        if(!file.delete())
            Log.e(getClass().getSimpleName(), "Could not delete credentials file");
    }

    /**
     * An IOException is logged, not thrown, so the finally blocks that call this cannot fail.
     */
    private static void close(Closeable c) {
        if(c != null) {
            try {
                c.close();
            }catch(IOException ex) {
                Log.e("Credentials", ex.getMessage());
            }
        }
    }

    public boolean isInit() {
        return isInit;
    }

    public void setIsInit(boolean isInit) {
        this.isInit = isInit;
    }

    public String getAuthToken() {
        return authToken;
    }


    public void setAuthToken(String authToken) {
        Log.e(getClass().getSimpleName(), "setAuthToken");
        this.authToken = authToken;
        writeAuthTokenToFile();
    }

    public long getAuthTokenExpireTime() {return this.authTokenExpireTime;}

    public void setAuthTokenExpireTime(long expTime) {
        this.authTokenExpireTime = expTime;
        writeAuthTokenToFile();
    }

    /**
     * Sets the expiry 30 days ahead: a current time of 1,000 ms gives 2,592,001,000.
     */
    public void updateAuthTokenExpireTime() {
        this.authTokenExpireTime = Credentials.THIRTY_DAYS_MILLIS + System.currentTimeMillis();
        writeAuthTokenToFile();
    }

    public String getUsername() {
        return username;
    }

    /**
     * Lower-cases the name before checking it, so "Bob_1" is accepted and stored as "bob_1".
     */
    public void setUsername(String username) throws BadCredentialException {
        String un = username.toLowerCase();
        if(isUsernameValid(un)) {
            this.username = username.toLowerCase();
        }else{
            throw new BadCredentialException(BadCredentialException.BAD_USERNAME);
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) throws BadCredentialException {
        if(isNameValid(firstName)) this.firstName = firstName;
        else throw new BadCredentialException(BadCredentialException.BAD_FIRST_NAME);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) throws BadCredentialException {
        if(isNameValid(lastName)) this.lastName = lastName;
        else throw new BadCredentialException(BadCredentialException.BAD_LAST_NAME);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) throws BadCredentialException {
        if(isPasswordValid(password)) this.password = password;
        else throw new BadCredentialException(BadCredentialException.BAD_PASSWORD);
    }

    public String getPassword2(){return password2;}

    /**
     * Checked against the password already set; if setPassword has not run, password is null and
     * this throws BAD_PASSWORD2.
     */
    public void setPassword2(String pw2) throws BadCredentialException {
        if(isPasswordValid(password,pw2)) this.password2 = pw2;
        else throw new BadCredentialException(BadCredentialException.BAD_PASSWORD2);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) throws BadCredentialException {
        if(isEmailValid(email)) this.email = email.toLowerCase();
        else throw new BadCredentialException(BadCredentialException.BAD_EMAIL);
    }

    public String getStripeCustomerId() {return stripeCustomerId;}
    public void setStripeCustomerId(String customerId) {
        this.stripeCustomerId = customerId;
    }


}
