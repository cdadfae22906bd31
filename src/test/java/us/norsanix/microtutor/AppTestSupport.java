package us.norsanix.microtutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.MicrotutorControllerService;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;

/**
 * Drives the app as the host would: a fresh server folder and bucket folder for each test, the
 * start from SplashActivity, waiting for background tasks and opening the screens the app starts.
 * Each test class runs in its own JVM, as the app's own state lives in static fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File buckets;

    @Before
    public void freshServerAndBuckets() throws IOException {
        System.setProperty(MicrotutorControllerService.DATA_DIR_PROPERTY, folder.newFolder("server").getPath());
        buckets = folder.newFolder("buckets");
        System.setProperty(TransferUtility.BUCKETS_DIR_PROPERTY, buckets.getPath());
        File subjects = new File(buckets, "microtutorsubjectbucket/aws_s3_subjects.json");
        subjects.getParentFile().mkdirs();
        Files.copy(Paths.get("buckets/microtutorsubjectbucket/aws_s3_subjects.json"), subjects.toPath());
        MicrotutorControllerService.setChargesPaid(false);
        Credentials.CREDENTIALS_FILE = null;
    }

    /**
     * Stands for the app's process ending: the state the app keeps in static fields goes back to
     * what a new process starts with, so the next start reads only what the app saved.
     */
    protected static void endProcess() throws ReflectiveOperationException {
        Object[][] fresh = {{"isTutorMode", false}, {"isTutor", false}, {"credentials", null},
                {"state", new HashMap<>()}, {"fileCache", new HashMap<>()}, {"tutorSubjects", new ArrayList<>()}};
        for (Object[] field : fresh) {
            Field f = ClientController.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(null, field[1]);
        }
        Credentials.CREDENTIALS_FILE = null;
    }

    /** Runs the main thread's queue until the condition holds, while background tasks go on. */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 3000);
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /** Lets background tasks, the work they post and short animations finish. */
    protected static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0, quiet = 0; quiet < 3; i++) {
            assertTrue("timed out", i < 3000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another one, and starts it as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from.getApplication()).getNextStartedActivity()) != null);
        assertTrue(started[0].toString(), started[0].getComponent() != null
                && started[0].getComponent().getClassName().equals(expected.getName()));
        return launch(expected, started[0]);
    }

    /** Hands the result of a finished activity back to the activity that started it for one. */
    protected static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher activity and lets the fade-in end. */
    protected static SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return splash;
    }

    /** Whether the view shows a decoded picture, not an empty one. */
    protected static boolean showsPicture(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        // A check box toggles without a click listener; anything else must handle the click.
        assertTrue(view.performClick() || view instanceof CompoundButton);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the visible view that shows the given text, as a user would tap it. */
    protected static void clickText(Activity activity, String text) {
        clickText(activity, text, 0);
    }

    /** Clicks the index-th visible view, in layout order, that shows the given text. */
    protected static void clickText(Activity activity, String text, int index) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), text, found);
        assertTrue(text, found.size() > index);
        assertTrue(found.get(index).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** Presses a button of an AppCompat or framework alert dialog. */
    protected static void press(Dialog dialog, int which) {
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((AlertDialog) dialog).getButton(which);
        assertTrue(button.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and signs in from the login screen. */
    protected static UserHomeActivity logIn(String username, String password) {
        UserLoginActivity login = next(startSplash(), UserLoginActivity.class);
        return signIn(login, username, password);
    }

    protected static UserHomeActivity signIn(UserLoginActivity login, String username, String password) {
        type(login, R.id.loginUsernameAutoCompleteTextView, username);
        type(login, R.id.loginPasswordEditText, password);
        click(login, R.id.loginSignInRegisterButton);
        UserHomeActivity home = next(login, UserHomeActivity.class);
        settle();
        return home;
    }

    protected static void installCamera(Activity activity) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Plays the camera app: writes a photo to the file behind the uri it was given, returns OK. */
    protected static byte[] takePhoto(SubmitContentActivity submit) throws Exception {
        Intent camera = shadowOf(submit.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.android.fileprovider", output.getAuthority());
        File file = new File(submit.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(submit).receiveResult(camera, Activity.RESULT_OK, null);
        return Files.readAllBytes(file.toPath());
    }

    /** Calls the server replacement directly, to make data that another user would have made. */
    protected static JSONObject serverCall(String token, String method, String... params) throws Exception {
        JSONObject request = new JSONObject().put("token", token).put("method", method)
                .put("params", new JSONArray(Arrays.asList(params)));
        return new JSONObject(MicrotutorControllerService.handleRequest(request.toString()));
    }

    /**
     * Another user's question, as the app would have stored it: a paid charge, a picture in the
     * picture bucket under a key made as the app makes them, and its metadata. Returns its id.
     */
    protected String postQuestion(String token, String title, String subject, String explanation)
            throws Exception {
        String key = "/" + title.hashCode() + "u";
        putPicture(key);
        return postQuestion(token, key, title, subject, explanation);
    }

    /** The same, with its picture already in the bucket under the given key. */
    protected String postQuestion(String token, String key, String title, String subject, String explanation)
            throws Exception {
        MicrotutorControllerService.setChargesPaid(true);
        String chargeId = serverCall(token, "chargeCard", "tok_seed", "500", "false")
                .getJSONObject("result").getString("chargeId");
        MicrotutorControllerService.setChargesPaid(false);
        serverCall(token, "postQuestionImageMetadata", key, "" + System.currentTimeMillis(), subject, "5",
                title, explanation, chargeId);
        JSONArray mine = serverCall(token, "getUserRecentQuestions", "false", "false").getJSONArray("result");
        return mine.getJSONObject(0).getString("questionId");
    }

    /** A tutor's answer to a question, with its picture in the bucket. */
    protected void postAnswer(String tutorToken, String questionId, String subject, String explanation)
            throws Exception {
        String key = "a/" + explanation.hashCode() + "u";
        putPicture(key);
        assertTrue(serverCall(tutorToken, "postAnswerImageMetadata", questionId, key, subject, "Answer",
                explanation).getBoolean("result"));
    }

    private void putPicture(String key) throws IOException {
        File picture = new File(buckets, ClientController.PICTURE_BUCKET + "/" + key);
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Registers a user on the server and returns its auth token. */
    protected static String registerOnServer(String username, String password, String isTutor, String subjects)
            throws Exception {
        return serverCall("register", "registerUser", username, password, username + "@example.com",
                "Sam", "Lee", "", isTutor, subjects).getString("result");
    }
}
