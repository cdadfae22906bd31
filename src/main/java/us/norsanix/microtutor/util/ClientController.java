/*
 * Holds the app's process-wide client state as a static singleton: AWS clients (Cognito
 * credentials, Lambda invoker factory, S3 client and transfer utility), login credentials, tutor
 * flags, cached file paths, question lists and a subject-to-price map. setAppContext must run
 * before build(), which starts mobile ads, creates the AWS objects, then tries to restore a
 * serialized state map from the cache directory and falls back to initManually when that fails.
 * The state map is the only thing written to disk, and save() serializes it whole. The singleton
 * also serves as the ItemCache and SubjectPriceMap, and setIsTutorMode swaps which question lists
 * the home adapters show.
 */
package us.norsanix.microtutor.util;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import us.norsanix.microtutor.R;
import us.norsanix.microtutor.adapter.UserHomeHistoryAdapter;
import us.norsanix.microtutor.adapter.UserHomePendingAdapter;
import us.norsanix.microtutor.client.ControllerClient;
import us.norsanix.microtutor.interfaces.ItemCache;
import us.norsanix.microtutor.interfaces.SubjectPriceMap;
import us.norsanix.microtutor.model.Question;

/**
 * All data lives in static fields, so the instance methods here act on the same shared state no
 * matter which reference calls them.
 */
public class ClientController implements SubjectPriceMap, ItemCache {
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd_HHmmss");
    public static final String LAMBDA_RESPONSE_STATUS_TAG = "status";
    public static final String EXPIRES_TAG = "expires";
    public static final String AUTH_TOKEN_TAG = "authToken";
    /**
     * Appended to the cache directory path, so the state file lands directly inside the app's
     * cache directory.
     */
    public static final String STATE_FILE = "/state.mt";
    public static final String FILE_CACHE_FILE = "/fileCacheMap.mt";
    public static final String FILE_CACHE_KEY = "fileCache";
    public static final String LOGIN_TAG = "login";
    public static final String REGISTER_AUTH_TAG = "register";
    public static final String CREDENTIALS_KEY = "credentials";
    public static final String TUTOR_SUBJECTS_KEY = "tutorSubjects";
    /**
     * Set only by build(); save(), clearState() and any other use of this path need build() to
     * have run first.
     */
    public static File cacheDir;
    public static final String CHECK_USER_USERNAME_TAG = "username";
    public static final String CHECK_USER_EMAIL_TAG = "email";
    public static final String CHECK_USER_BOTH_TAG = "both";
    public static final String IS_SUBMIT_ANSWER_TAG = "isSubmitAnswer";
    public static final String PICTURE_BUCKET = "microtutorquestionimagesbucket";
    public static final String TUTOR_MODE_KEY = "isTutorMode";
    public static final String IS_TUTOR_KEY = "isTutor";
    public static final String STRIPE_API_KEY = "YOUR_STRIPE_PUBLISHABLE_KEY";
    private static Context appContext;
    private static final String appAdMobId = "YOUR_ADMOB_APP_ID";
    /**
     * Eagerly created at class load; the private constructor keeps this the only instance.
     */
    private static final ClientController ourInstance = new ClientController();
    private static AmazonS3 s3Client;
    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static TransferUtility s3TransferUtility;
    private static ControllerClient controllerClient;
    private static LambdaInvokerFactory lambdaInvokerFactory;
    private static boolean isTutorMode = false;
    private static boolean isTutor = false;
    private static Credentials credentials;
    /**
     * Serialized whole by save(); fileCache and tutorSubjects sit in it by reference, while the
     * booleans and credentials must be put again whenever they change.
     */
    private static Map<String, Object> state = new HashMap<>();
    private static Map<String, String> fileCache = new HashMap<>();
    private static List<Question> studentHistory = new ArrayList<>();
    private static List<Question> studentPending = new ArrayList<>();
    private static List<Question> tutorHistory = new ArrayList<>();
    private static List<Question> tutorPending = new ArrayList<>();
    private static List<String> tutorSubjects = new ArrayList<>();
    private static Menu menu;
    private static UserHomeHistoryAdapter userHomeHistoryAdapter;
    private static UserHomePendingAdapter userHomePendingAdapter;
    /**
     * A TreeMap, so subjects come back in ascending String order; a key mapped to null means a
     * known subject with no price.
     */
    private static Map<String, Double> subjectsToPriceMap = new TreeMap<>();
    /**
     * Uses the default locale's currency format, fixed when the class loads.
     */
    private static NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
    private static final Regions AWS_REGION = Regions.US_EAST_2;


    public enum AnswerProperties {
        answerId,
        answerBucketKey,
        answerTimestamp,
        answerRating,
        answerExplanation,
        answerTitle,
        tutor
    }

    public enum QuestionProperties {
        questionId,
        questionTitle,
        questionExplanation,
        questionTimestamp,
        isAnswered,
        questionBucketKey,
        subjectName
    }

    public enum LambdaResponseFields {
        status,
        method,
        params,
        id,
        result
    }

    public enum ControllerMethods {
        checkUsernameAndEmail,
        registerUser,
        loginAndReturnAuthToken,
        getUserRecentQuestions,
        postQuestionImageMetadata,
        postAnswerImageMetadata,
        validateAuthToken,
        checkIfTutor,
        addTutor,
        postRating,
        generateResetPasswordPage,
        chargeCard,
        chargeCustomer,
        createCustomer,
        userIsCustomer
    }

    public enum ChargeProperties {
        chargeId
    }

    public enum CustomerProperties {
        stripeCustomerId
    }


    public enum SubjectFileFields {
        subjects, name, price
    }

    public static ClientController getInstance() {
        return ourInstance;
    }

    private ClientController() {}

    /**
     * Needs setAppContext first, since every step below reads appContext.
     */
    public static void build() {
        Log.e("ctrl build", "init");
        MobileAds.initialize(appContext, appAdMobId);
        cacheDir = appContext.getCacheDir();
        File stateFile;
        initAwsResources();
        controllerClient = new ControllerClient();

        try {
            // A missing file makes FileInputStream throw, which lands in the catch and builds
            // fresh state instead.
            stateFile = new File(cacheDir.getAbsolutePath() + STATE_FILE);
            try (FileInputStream fileIn = new FileInputStream(stateFile);
                 ObjectInputStream in = new ObjectInputStream(fileIn)){
                state = (HashMap<String, Object>) in.readObject();
                credentials = (Credentials) state.get(CREDENTIALS_KEY);
                // Casting a null value to boolean throws, so a state map lacking this key also
                // falls back to initManually.
                isTutorMode = (boolean) state.get(TUTOR_MODE_KEY);
                Log.e("ctrl build", "" + isTutorMode);
                // The tutor flag is saved apart from the mode, so a tutor in student mode stays one.
                isTutor = (boolean) state.get(IS_TUTOR_KEY);
                // After loading, fileCache and tutorSubjects are the very objects held in state,
                // so later in-place changes reach the next save().
                tutorSubjects = (List<String>) state.get(TUTOR_SUBJECTS_KEY);
                fileCache = (HashMap<String, String>) state.get(FILE_CACHE_KEY);
                // tells our app that we have loaded state from a file
                credentials.setIsInit(true);
            }
        } catch (Exception e) {
            Log.e("ctrl build err", e.getMessage() + " " + e.getStackTrace());
            // Any failure while reading, including a partly applied restore, ends here and refills
            // the state map from current field values.
            initManually();
        }
        // Created after state is restored; setIsTutorMode needs these to exist.
        userHomeHistoryAdapter = new UserHomeHistoryAdapter();
        userHomePendingAdapter = new UserHomePendingAdapter();
    }

    /**
     * With a US default locale, 2.5 formats as "$2.50".
     */
    public static String convertToCurrencyFormat(Double amt) {
        return numberFormat.format(amt);
    }

    /**
     * Initializes all of the AWS services we use
     */
    private static void initAwsResources() {
        // The credentials provider is built first because the Lambda factory and S3 client below
        // both take it.
        credentialsProvider = new CognitoCachingCredentialsProvider(
                appContext,
                "YOUR_IDENTITY_POOL_ID", // Identity pool ID
                AWS_REGION // Region
        );
        lambdaInvokerFactory = new LambdaInvokerFactory(appContext, AWS_REGION, credentialsProvider);
        s3Client = new AmazonS3Client(credentialsProvider);
        s3TransferUtility = new TransferUtility(s3Client, appContext);
    }

    /**
     * Initializes the fields that will exist in the state map if there is no previous state saved
     */
    private static void initManually() {
        // Tries a credentials source other than the state file before falling back to a new empty
        // Credentials.
        credentials = Credentials.getCredentialsFromFile();
        if(credentials == null) {
            credentials = new Credentials();
        }
        // Puts the current objects and flags into state so the first save() writes a complete map.
        state.put(CREDENTIALS_KEY, credentials);
        state.put(TUTOR_MODE_KEY, isTutorMode);
        state.put(IS_TUTOR_KEY, isTutor);
        state.put(FILE_CACHE_KEY, fileCache);
        state.put(TUTOR_SUBJECTS_KEY, tutorSubjects);
    }

    /**
     * Saves the state of the controller between executions
     */
    public void save() {
        // Overwrites the previous state file; every value in state must be serializable, or
        // writeObject throws an IOException that is only logged.
        try (FileOutputStream fileOut = new FileOutputStream(cacheDir.getAbsolutePath() + STATE_FILE);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)){
            out.writeObject(state);
        } catch (IOException ie) {
            Log.e(getClass().getSimpleName(), ie.getMessage());
        }
    }

    /**
     * Essentially resets the app state to the default state
     */
    public void clearState() {
        // Resets the tutor flags and clears the shared collections, then deletes the state file so
        // the next build() starts through initManually.
        credentials.close();
        isTutorMode = false;
        isTutor = false;
        state.put(TUTOR_MODE_KEY, isTutorMode);
        state.put(IS_TUTOR_KEY, isTutor);
        // Cleared in place: state holds this same map and list, and picture lookups go on using it.
        fileCache.clear();
        tutorSubjects.clear();
        File stateFile = new File(cacheDir.getAbsolutePath() + STATE_FILE);
        stateFile.delete();
    }

    public boolean isTutorMode() {
        return isTutorMode;
    }

    /**
     * Needs build() (adapters) and setAppMenu (menu) to have run, since both are used without
     * checks.
     */
    public void setIsTutorMode(boolean val) {
        isTutorMode = val;
        state.put(TUTOR_MODE_KEY, isTutorMode);

        // Tutor mode shows the tutor lists, otherwise the student lists; each adapter is refreshed
        // after the swap.
        if (val) {
            userHomeHistoryAdapter.setHistory(tutorHistory);
            userHomePendingAdapter.setHistory(tutorPending);
        } else {
            userHomeHistoryAdapter.setHistory(studentHistory);
            userHomePendingAdapter.setHistory(studentPending);
        }

        userHomePendingAdapter.notifyDataSetChanged();
        userHomeHistoryAdapter.notifyDataSetChanged();
        // Hides the add-question menu item in tutor mode and shows it in student mode, then
        // persists the new mode.
        showOrHideMenuItems();
        save();
    }

    private void showOrHideMenuItems() {
        MenuItem submitQuestionMenuItem = menu.findItem(R.id.menu_add);
        submitQuestionMenuItem.setVisible(!isTutorMode());
    }

    @Override
    public void addSubject(String subject) {
        subjectsToPriceMap.put(subject, null);
    }

    /**
     * Prices of zero or below are stored as null, so addSubjectWithPrice("Math", 0.0) makes Math a
     * known subject without a price.
     */
    @Override
    public void addSubjectWithPrice(String subject, Double price) {
        subjectsToPriceMap.put(subject, price <= 0 ? null : price);
    }

    /**
     * Returns 1.0 for a null or unknown subject, the stored price when known, and null for a known
     * subject without a price, e.g. after addSubject("Art").
     */
    @Override
    public Double getSubjectPrice(String subject) {
        Double amt = 1.0;

        // a null price indicates that a subject is not missing from the map but
        // it does not have a specified price
        if (subject != null && subjectsToPriceMap.containsKey(subject))
            amt = subjectsToPriceMap.get(subject);

        return amt;
    }

    @Override
    public List<String> getSubjects() {
        // A fresh list in the map's sorted key order; changing it leaves the map untouched.
        return new ArrayList<>(subjectsToPriceMap.keySet());
    }

    /**
     * Each add or remove saves the whole state file, since fileCache is held inside state.
     */
    @Override
    public void addItem(String id, String filePath) {
        fileCache.put(id, filePath);
        save();
    }

    /**
     * True only when the id maps to a non-null path whose file still exists; an entry whose file
     * was deleted counts as absent.
     */
    @Override
    public boolean itemIsInCache(String id) {
        boolean isInCache = false;

        if (fileCache.containsKey(id)) {
            String path = fileCache.get(id);
            if (path != null && cacheFileExists(path)) {
                isInCache = true;
            }
        }

        return isInCache;
    }

    @Override
    public String getItemPath(String id) {
        return fileCache.get(id);
    }

    /**
     * Removes only the map entry; the cached file on disk is left as is.
     */
    @Override
    public void removeItem(String id) {
        fileCache.remove(id);
        save();
    }

    /**
     * Tests to see if a given file path represents a file that exists
     */
    private boolean cacheFileExists(String path) {
        // Any exception from the check, such as a SecurityException, is logged and reported as
        // false.
        boolean exists = false;
        try {
            File f = new File(path);
            exists = f.exists();
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ex.getMessage());
        }
        return exists;
    }


    /**************************************** Getters and Setters ****************************************/


    public static void setAppContext(Context context) {
        // Must be called before build(), which reads this context for ads, AWS setup and the cache
        // directory.
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the live list that state also holds, so changes to it are saved by the next save().
     */
    public static List<String> getTutorSubjects() {
        return tutorSubjects;
    }
    /**
     * Returns the singleton itself, seen through its ItemCache interface; getSubjectPriceMap does
     * the same for SubjectPriceMap.
     */
    public static ItemCache getItemCache() {
        return ourInstance;
    }

    public static SubjectPriceMap getSubjectPriceMap() {
        return ourInstance;
    }

    public static UserHomeHistoryAdapter getUserHomeHistoryAdapter() {
        return userHomeHistoryAdapter;
    }

    public static UserHomePendingAdapter getUserHomePendingAdapter() {
        return userHomePendingAdapter;
    }

    public static List<Question> getStudentHistory() {
        return studentHistory;
    }

    /**
     * Only swaps the reference; the shown code hands lists to the adapters only in setIsTutorMode,
     * so they keep the old list until then.
     */
    public static void setStudentHistory(List<Question> studentHistory) {
        ClientController.studentHistory = studentHistory;
    }

    public static List<Question> getStudentPending() {
        return studentPending;
    }

    public static void setStudentPending(List<Question> studentPending) {
        ClientController.studentPending = studentPending;
    }

    public static List<Question> getTutorHistory() {
        return tutorHistory;
    }

    public static void setTutorHistory(List<Question> tutorHistory) {
        ClientController.tutorHistory = tutorHistory;
    }

    public static List<Question> getTutorPending() {
        return tutorPending;
    }

    public static void setTutorPending(List<Question> tutorPending) {
        ClientController.tutorPending = tutorPending;
    }

    public boolean getIsTutor() {
        return isTutor;
    }

    public void setIsTutor(boolean val) {
        isTutor = val;
        // Copied into state by value, like the mode, for the next save().
        state.put(IS_TUTOR_KEY, isTutor);
    }

    public Menu getAppMenu() {
        return menu;
    }

    public void setAppMenu(Menu appMenu) {
        menu = appMenu;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * A null passed here is also stored in state and saved.
     */
    public void setCredentials(Credentials c) {
        credentials = c;
        // state holds the credentials object itself, so the new one must be put for save().
        state.put(CREDENTIALS_KEY, credentials);
    }


    public String getPictureBucket() {
        return PICTURE_BUCKET;
    }

    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public LambdaInvokerFactory getLambdaInvokerFactory() {
        return lambdaInvokerFactory;
    }

    public AmazonS3 getS3Client() {
        return s3Client;
    }

    public TransferUtility getS3TransferUtility() {
        return s3TransferUtility;
    }

    /**
     * When isDownload is true it downloads the bucket key into the file, otherwise it uploads the
     * file under that key; the returned observer follows the transfer.
     */
    public TransferObserver getS3TransferObserver(boolean isDownload, String bucketName, String bucketKey, File fileName) {
        return isDownload ? s3TransferUtility.download(bucketName, bucketKey, fileName) : s3TransferUtility.upload(bucketName, bucketKey, fileName);
    }

}
