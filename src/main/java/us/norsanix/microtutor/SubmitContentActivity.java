/*
 * Lets a user photograph a question or an answer, upload the image to S3 and then post its
 * metadata to the server. In question mode the form is checked, PaymentActivity is started, and
 * the chargeId it returns to onActivityResult starts AwsPictureUploadTask. In answer mode (intent
 * extra "isSubmitAnswer") the upload starts at once, using the subject from the launching intent.
 * When the upload completes, its listener starts PostPictureMetadataTask, which returns to
 * UserHomeActivity on success. The photoFile field is set by createImageFile before the camera
 * runs and is then read by both the preview decode and the upload. submitPicButton is disabled on
 * submit and re-enabled on each failure path.
 */
package us.norsanix.microtutor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;

import us.norsanix.microtutor.client.ControllerClient;
import us.norsanix.microtutor.ex.HttpException;
import us.norsanix.microtutor.interfaces.ItemCache;
import us.norsanix.microtutor.interfaces.SubjectPriceMap;
import us.norsanix.microtutor.model.AbstractBillableItem;
import us.norsanix.microtutor.model.Answer;
import us.norsanix.microtutor.model.Question;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.ClientController.QuestionProperties;
import us.norsanix.microtutor.util.Credentials;
import us.norsanix.microtutor.util.NetworkUtil;

public class SubmitContentActivity extends AppCompatActivity {

    // Camera permissions
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 3;
    // Activity for intent result
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_TAKE_PHOTO = 2;
    /**
     * Request code for PaymentActivity. A RESULT_OK with this code carries the chargeId that
     * starts the question upload.
     */
    public static final int REQUEST_PAYMENT_INFO = 4;
    // Access to controller class and constants
    private final ClientController clientController = ClientController.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    /**
     * The launching intent is kept so that answer-mode code can read the question id, subject and
     * question details from its extras long after onCreate.
     */
    private Intent intent;
    // User credentials

    private Credentials credentials = clientController.getCredentials();
    // Dropdown list of subjects/classes
    private Spinner subjectsSpinner;
    // User description of photo
    private EditText explanationEditText;
    private EditText titleEditText;
    // Adapter for the Subjects dropdown
    private SubjectListAdapter<String> subjectListAdapter;
    // Answer mode flag
    private boolean isAnswerMode;
    // Progress bar to show upload state
    private ProgressBar progressBar;
    /**
     * Hidden by showProgress(true) while the upload progress is shown, and restored by
     * showProgress(false).
     */
    private RelativeLayout imageLayout;
    private LinearLayout questionFormLayout;
    // Read-only status text
    private TextView progressStatus;
    // Read-only upload counter
    private TextView progressBytes;
    /**
     * Made visible only in answer mode, so the tutor can reopen the question being answered.
     */
    private Button showQuestionButton;
    // Preview of the photo they have taken with the device's camera
    private ImageView previewImageView;
    // Button for user to take a photo
    private ImageButton takePicButton;
    // Button for user to submit a photo
    private ImageButton submitPicButton;
    // Button for user to rotate a photo before uploading
    private ImageButton rotatePicButton;
    // Photo IO object
    private File photoFile;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_content);
        intent = getIntent();
        // Must be read before initViews, which chooses between the subject spinner and the
        // answer-mode hints based on this flag.
        isAnswerMode = intent.getBooleanExtra("isSubmitAnswer", false);
        initViews();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The camera app has already written the full image into photoFile through EXTRA_OUTPUT,
        // so the preview is decoded from that file rather than from data.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            final int targetW = previewImageView.getWidth();
            final int targetH = previewImageView.getHeight();

            // Get the dimensions of the bitmap
            final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
            // allocates no pixels.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoFile.getAbsolutePath(), bmOptions);
            final int photoW = bmOptions.outWidth;
            final int photoH = bmOptions.outHeight;

            // Determine how much to scale down the image
            final int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

            // Decode the image file into a Bitmap sized to fill the view
            bmOptions.inJustDecodeBounds = false;
            // The sample size is the smaller of the width and height ratios, so the decoded image
            // still covers the view. For example, a 4000x3000 photo in a 1000x500 view gives
            // min(4, 6) = 4, which decodes to 1000x750.
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;

            final Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), bmOptions);
            previewImageView.setImageBitmap(bitmap);
            // A photo now exists, so the submit and rotate buttons are shown.
            switchVisibilities(false);
        } else if (requestCode == REQUEST_PAYMENT_INFO && resultCode == RESULT_OK) {
            // The chargeId from PaymentActivity becomes the task's only parameter. The subject
            // comes from the launching intent in answer mode and from the spinner otherwise.
            String chargeId = data.getStringExtra("chargeId");
            new AwsPictureUploadTask(this, isAnswerMode
                    ? intent.getStringExtra(QuestionProperties.subjectName.name())
                    : subjectsSpinner.getSelectedItem().toString()).execute(chargeId);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // The camera is launched only if the single requested permission was granted; a
                // denial or an empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchPhotoActivity();
                }
                break;
        }
    }

    public void submitContentTakePicButtonPressed(View v) {
        // Without CAMERA permission, the request goes out first; the grant then arrives in
        // onRequestPermissionsResult, which launches the camera.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            launchPhotoActivity();
        }
    }

    public void submitContentSubmitButtonPressed(View v) {
        // Disabled first so that repeated taps cannot start a second payment or upload. Every
        // error case below re-enables it.
        submitPicButton.setEnabled(false);
        // checkFieldsFilledOut returns 0, 2 or 4. If both the title and the explanation fail, 4
        // wins because the title check runs last.
        switch (checkFieldsFilledOut()) {
            case 0:
                if (!isAnswerMode) {
                    showProgress(true);
                    // Questions are billed before upload. The one-item list is serialized into
                    // PaymentActivity's extras, and the result comes back under
                    // REQUEST_PAYMENT_INFO.
                    LinkedList<AbstractBillableItem> billableItems = new LinkedList<>();
                    Question question = new Question();
                    question.setTitle(titleEditText.getText().toString());
                    question.setSubject((String) subjectListAdapter.getItem(subjectsSpinner.getSelectedItemPosition()));
                    billableItems.add(question);
                    Intent paymentIntent = new Intent(this, PaymentActivity.class);
                    Bundle paymentBundle = new Bundle();
                    paymentBundle.putSerializable("billableList", billableItems);
                    paymentIntent.putExtras(paymentBundle);
                    startActivityForResult(paymentIntent, SubmitContentActivity.REQUEST_PAYMENT_INFO);
                } else {
                    showProgress(true);
                    // Answers are not billed, so the upload starts immediately. The empty-string
                    // resource fills the parameter slot, but the task ignores params in answer
                    // mode.
                    new AwsPictureUploadTask(this,
                            isAnswerMode
                                    ? this.intent.getStringExtra(QuestionProperties.subjectName.name())
                                    : subjectsSpinner.getSelectedItem().toString()).execute(getString(R.string.empty));
                }
                break;
            case 1:
                // The error is attached to the text view inside the spinner's selected row, since
                // a Spinner has no setError of its own.
                TextView errorText = subjectsSpinner.getSelectedView().findViewById(R.id.spinner_item);
                errorText.setError(getString(R.string.spinnerNoSelectionSubmitQuestion));
                subjectsSpinner.requestFocus();
                submitPicButton.setEnabled(true);
                break;
            case 2:
                explanationEditText.setError(getString(R.string.summaryEmptySubmitQuestion));
                explanationEditText.requestFocus();
                submitPicButton.setEnabled(true);
                break;
            case 4:
                titleEditText.setError(getString(R.string.summaryTitleEmptySubmitQuestion));
                titleEditText.requestFocus();
                submitPicButton.setEnabled(true);
                break;
            default:
                // Any code other than 0, 2 and 4 only shows a generic toast.
                Toast.makeText(this, getString(R.string.generalErroSubmitQuestion), Toast.LENGTH_SHORT).show();
                submitPicButton.setEnabled(true);
                break;
        }
    }

    public void submitContentRotatePic(View v) {
        // Adds 90 degrees and wraps at 360, so 270 becomes 0. Only the view's rotation changes;
        // the file on disk is left as it is.
        v.setRotation((v.getRotation() + 90) % 360);
    }

    public void submitContentRotatePicButtonPressed(View v) {
        submitContentRotatePic(previewImageView);
    }

    /**
     * Copies the question title, bucket key and explanation from the launching intent to the
     * detail dialog, so the tutor can see the question while answering.
     */
    public void submitContentShowQuestionPressed(View v) {
        Intent newIntent = new Intent(this, QuestionDetailDialogActivity.class);
        newIntent.putExtra(QuestionProperties.questionTitle.name(), this.intent.getStringExtra(QuestionProperties.questionTitle.name()));
        newIntent.putExtra(QuestionProperties.questionBucketKey.name(), this.intent.getStringExtra(QuestionProperties.questionBucketKey.name()));
        newIntent.putExtra(QuestionProperties.questionExplanation.name(), this.intent.getStringExtra(QuestionProperties.questionExplanation.name()));
        newIntent.putExtra("isSubmitAnswer", true);
        startActivity(newIntent);
    }

    private void launchPhotoActivity() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app can handle ACTION_IMAGE_CAPTURE.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // createImageFile also stores the file in the photoFile field, which
                // onActivityResult and the upload read later. This local variable only decides
                // whether the camera is launched.
                photoFile = createImageFile();
            } catch (IOException e) {
                // photoFile stays null, so the camera is not opened; the user is told why.
                Toast.makeText(this, "Sorry, the picture could not be saved!", Toast.LENGTH_LONG).show();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider turns the file into a content URI that the camera app can write to.
                // The authority string has to match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, SubmitContentActivity.REQUEST_TAKE_PHOTO);
            }
        } else {
            Toast.makeText(this,
                    "Sorry, but it looks like your device can't take pictures!",
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCameraPermission() {
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * true hides the submit and rotate buttons because no photo has been taken yet; false shows
     * them.
     */
    private void switchVisibilities(boolean showTakePic) {
        if (showTakePic) {
            submitPicButton.setVisibility(View.INVISIBLE);
            rotatePicButton.setVisibility(View.INVISIBLE);
        } else {
            submitPicButton.setVisibility(View.VISIBLE);
            rotatePicButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns 0 when the form is valid, 2 when the explanation is empty, and 4 when the title has
     * fewer than 4 characters. For example, the title "abc" with an empty explanation yields 4.
     */
    private byte checkFieldsFilledOut() {
        byte result = 0;
        if (explanationEditText.getText() == null || explanationEditText.getText().toString().length() == 0) {
            result = 2;
        }
        if (titleEditText.getText() == null || titleEditText.getText().toString().length() < 4) {
            result = 4;
        }

        return result;
    }

    private void initViews() {
        // Retrieve UI elemnts.
        progressBar = findViewById(R.id.submitContentProgressBar);
        progressStatus = findViewById(R.id.submitContentTransferStatus);
        progressBytes = findViewById(R.id.submitContentBytesCount);
        imageLayout = findViewById(R.id.submitContentImageLayout);
        previewImageView = findViewById(R.id.submitContentPreviewImageView);
        takePicButton = findViewById(R.id.submitContentTakePicButton);
        submitPicButton = findViewById(R.id.submitContentSubmitPicButton);
        rotatePicButton = findViewById(R.id.submitContentRotatePicButton);
        showQuestionButton = findViewById(R.id.submitContentShowQuestionButton);
        questionFormLayout = findViewById(R.id.submitContentQuestionFormLayout);
        subjectsSpinner = findViewById(R.id.submitContentSubjectsSpinner);
        titleEditText = findViewById(R.id.submitContentTitleEditText);
        explanationEditText = findViewById(R.id.submitContentExplanationEditText);

        // Set initial values on progress textviews and progress bar.
        progressBytes.setText("0/0 bytes uploaded.");
        progressStatus.setText("Transfer uninitiated...");
        progressBar.setIndeterminate(false);

        // Question mode fills the spinner with every subject from the price map. Answer mode
        // instead shows the question button and changes the hints, which leaves subjectListAdapter
        // null.
        if (!isAnswerMode) {
            // Initialize adapter and add all the subjects and prices
            subjectListAdapter = new SubjectListAdapter<>();
            subjectsSpinner.setAdapter(subjectListAdapter);
            final List<String> subjects = ClientController.getSubjectPriceMap().getSubjects();
            for (String subject : subjects) {
                subjectListAdapter.add(subject);
            }
            subjectsSpinner.setVisibility(View.VISIBLE);
        } else {
            showQuestionButton.setVisibility(View.VISIBLE);

            titleEditText.setHint(getString(R.string.summaryTitleHintSubmitAnswer));

            explanationEditText.setHint(getString(R.string.summaryHintSubmitAnswer));
        }
    }

    private File createImageFile() throws IOException {
        // createTempFile adds a unique part between this timestamped prefix and ".jpg", so two
        // photos taken within the same formatted instant still get separate files in the app's
        // external Pictures directory.
        final String timeStamp = ClientController.DATE_FORMATTER.format(new Date());
        final String imageFileName = "JPEG_" + timeStamp + "_";
        final File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // The file is also recorded in the field, because the camera result and the upload both
        // read photoFile rather than a returned value.
        photoFile = image;
        return image;
    }

    /**
     * Shows the progress UI and hides the image and question form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is applied at once and again when the fade ends, so the layout finishes
            // in the requested state.
            imageLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            imageLayout.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    imageLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The question form is not animated; it switches at once.
            questionFormLayout.setVisibility(show ? View.GONE : View.VISIBLE);

            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            progressStatus.setVisibility(show ? View.VISIBLE : View.GONE);

            progressBytes.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            progressStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            progressBytes.setVisibility(show ? View.VISIBLE : View.GONE);
            imageLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            questionFormLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    // Post the metadata for the photo
    public class PostPictureMetadataTask extends AsyncTask<String, Void, Boolean> {

        private Context context;

        /**
         * Built by createAnswer in doInBackground and attached to the pending question in
         * onPostExecute. It stays null in question mode.
         */
        private Answer answer;

        public PostPictureMetadataTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            // params arrive as bucketKey, subjectName, title, explanation and chargeId, in that
            // order, from the upload listener.
            Log.e(getClass().getSimpleName(), "doInBackground");
            ControllerClient controllerClient = new ControllerClient();
            boolean result;
            try {
                if (isAnswerMode) {
                    // The answer is built before the request so that moveQuestionToHistory can
                    // attach it once the server accepts.
                    createAnswer(params);

                    // The server's reply text is compared with "true" ignoring case; any other
                    // reply counts as failure.
                    result = controllerClient.makeRequest(
                            ClientController.ControllerMethods.postAnswerImageMetadata,
                            intent.getStringExtra(QuestionProperties.questionId.name()),
                            params[0], // bucketKey
                            params[1], // subjectName
                            params[2], // title
                            params[3]  // explanation
                    ).equalsIgnoreCase("true");
                } else {
                    // Question metadata also carries the current time in milliseconds, the fixed
                    // value "5" and the chargeId from payment.
                    result = controllerClient.makeRequest(
                            ClientController.ControllerMethods.postQuestionImageMetadata,
                            params[0], // bucketKey
                            System.currentTimeMillis() + "", // timeStamp
                            params[1], // subjectName
                            "5",
                            params[2], // title
                            params[3], // explanation
                            params[4]  // chargeId
                    ).equalsIgnoreCase("true");
                }
            } catch (final HttpException e) {
                // Only HttpException is turned into a false result here.
                Log.e(getClass().getSimpleName(), "HttpException: " + e.getCode());
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean aBoolean) {
            Log.e(getClass().getSimpleName(), "PostPictureMetadaTask onPostExecute");
            // Runs on the UI thread. Success records the answer locally, opens UserHomeActivity
            // and finishes this screen. Failure brings back the image and form through
            // showProgress(false) so the user can retry.
            if (aBoolean) {
                if (isAnswerMode) {
                    moveQuestionToHistory(intent.getStringExtra(QuestionProperties.questionId.name()));
                }

                Toast.makeText(context, "Question uploaded!", Toast.LENGTH_LONG).show();

                Intent finishIntent = new Intent(SubmitContentActivity.this, UserHomeActivity.class);
                startActivity(finishIntent);

                submitPicButton.setEnabled(true);
                finish();
            } else {
                Log.e(getClass().getSimpleName(), "Question failed to upload.");

                Toast.makeText(context, "Question failed to upload, sorry!", Toast.LENGTH_LONG).show();

                showProgress(false);
                submitPicButton.setEnabled(true);
            }
        }

        /**
         * Finds the pending question with this id, attaches the new answer, and moves the question
         * from the tutor's pending list to the history list. Both lists come from ClientController
         * and are changed in place.
         */
        private void moveQuestionToHistory(String questionId) {
            List<Question> pendingList = ClientController.getTutorPending();
            Question itemToTransfer = null;
            for (Question question : pendingList) {
                if (questionId.equals(question.getId())) {
                    question.setAnswer(answer);
                    itemToTransfer = question;
                    break;
                }
            }
            pendingList.remove(itemToTransfer);
            List<Question> historyList = ClientController.getTutorHistory();
            historyList.add(itemToTransfer);
        }

        /**
         * Uses params 0, 2 and 3 (bucket key, title and explanation). The tutor is the logged-in
         * username, the timestamp is now, and the rating starts at 3.
         */
        private void createAnswer(final String... params) {
            Answer.AnswerBuilder answerBuilder = new Answer.AnswerBuilder();
            answer = answerBuilder
                    .bucketKey(params[0])
                    .title(params[2])
                    .explanation(params[3])
                    .tutor(credentials.getUsername())
                    .timestamp(System.currentTimeMillis())
                    .rating(3)
                    .build();
        }

    }

    // Do all the S3 upload work
    public class AwsPictureUploadTask extends AsyncTask<String, Void, Void> {

        private final StringBuilder sb = new StringBuilder();
        private Context context;

        private String subject;

        AwsPictureUploadTask(Context context, String subject) {
            this.context = context;
            this.subject = subject;
        }

        @Override
        protected Void doInBackground(final String... params) {
            Log.e(getClass().getSimpleName(), "AwsPictureUploadTask doInBackground");

            // A fresh key is generated for each upload, so each submission is stored under its own
            // object key.
            final String bucketKey = getBucketKey();
            // Question mode takes the chargeId from params[0]; answer mode passes null on to the
            // metadata task.
            final String chargeId = isAnswerMode ? null : params[0];

            // Uploads the camera image file, photoFile, under the generated key to the named
            // bucket. This method returns right after registering the listener, and every later
            // step runs in the listener's callbacks.
            final TransferObserver transferObserver =
                    clientController.getS3TransferObserver(false,
                            "microtutorquestionimagesbucket",
                            bucketKey,
                            photoFile);

            transferObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(final int id, final TransferState transferState) {
                    // On COMPLETED, the metadata is posted only if the network is available. The
                    // title and explanation are read from the fields at this moment, not at submit
                    // time.
                    if (transferState == TransferState.COMPLETED) {
                        Log.e("S3 UPLOAD", "COMPLETED");
                        if (networkUtil.hasNetworkConnectivity()) {
                            new PostPictureMetadataTask(context).execute(bucketKey, subject,
                                    titleEditText.getText().toString(),
                                    explanationEditText.getText().toString(),
                                    chargeId);
                        } else {
                            submitPicButton.setEnabled(true);
                            networkUtil.toastUserNoConnection();
                        }
                    } else if (transferState == TransferState.FAILED) {
                        Log.e("S3 UPLOAD", "FAILED!");
                        submitPicButton.setEnabled(true);
                    } else if (transferState == TransferState.WAITING_FOR_NETWORK) {
                        Log.e("S3 UPLOAD", "WAITING FOR NETWORK");
                        submitPicButton.setEnabled(true);
                    }
                }

                @Override
                public void onProgressChanged(final int id, final long bytesCurrent, final long bytesTotal) {
                    Log.e(getClass().getSimpleName(), "onProgressChanged");
                    // Byte counts are scaled down by 1000 so they fit the int range of
                    // ProgressBar. For example, 2,500,000 of 5,000,000 bytes becomes 2500 of 5000.
                    final int total = (int) (bytesTotal / 1000L);
                    final int transferred = (int) (bytesCurrent / 1000L);
                    progressStatus.setText("Transfer in progress...");
                    progressBytes.setText(bytesCurrent + "/" + bytesTotal + " bytes uploaded.");
                    // setMax and setProgress are posted to the progress bar's own message queue.
                    progressBar.post(new Runnable() {
                        public void run() {
                            progressBar.setMax(total);
                            progressBar.setProgress(transferred);
                        }
                    });
                }

                @Override
                public void onError(final int id, final Exception exception) {
                    Log.e("S3 UPLOAD", exception.getMessage() + " " + exception.getStackTrace());
                    // Any transfer error lets the user press submit again.
                    submitPicButton.setEnabled(true);
                }

            });

            return null;
        }

        /**
         * The shared builder is cleared on every call. In answer mode the key has the form "a/" +
         * random UUID + "/" + formatted date + "u". Question keys start with "/" instead of "a/".
         * Other users read these keys, so they carry no secret such as the auth token.
         */
        private String getBucketKey() {
            sb.setLength(0);
            sb.append(isAnswerMode ? "a/" : '/');
            sb.append(UUID.randomUUID() + "/");
            sb.append(ClientController.DATE_FORMATTER.format(new Date()));
            sb.append('u');
            sb.trimToSize();

            return sb.toString();
        }

        /**
         * Reads the whole file into memory, deflates it at best compression, writes the result to
         * a cache file named after the current milliseconds, and records the bucket key and its
         * path in the item cache. Returns null on any I/O error.
         */
        private File compressFile(String fileName, String bucketKey) {
            File uploadFile = null;
            try {
                File file = new File(fileName);
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();

                Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
                deflater.setInput(bytes);
                deflater.finish();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 8];

                // After finish(), each deflate call fills up to 8 KiB of output, and the loop
                // drains the output until finished() reports that all compressed data has been
                // written.
                while (!deflater.finished()) {
                    int byteCount = deflater.deflate(buffer);
                    baos.write(buffer, 0, byteCount);
                }
                deflater.end();

                byte[] compressedBytes = baos.toByteArray();

                uploadFile = new File(ClientController.getAppContext()
                        .getCacheDir(), System.currentTimeMillis() + "");

                FileOutputStream fos = new FileOutputStream(uploadFile);

                fos.write(compressedBytes);
                fos.flush();
                fos.close();

                ItemCache itemCache = ClientController.getItemCache();
                itemCache.addItem(bucketKey, uploadFile.getAbsolutePath());

            } catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "Could not compress file: " + e.getMessage());
                uploadFile = null;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Could not compress file: " + e.getMessage());
                uploadFile = null;
            }

            return uploadFile;
        }

    }

    /**
     * Spinner adapter over subject names. Each row shows the subject followed by its price from
     * the subject price map, formatted as currency.
     */
    public final class SubjectListAdapter<T> extends BaseAdapter {

        private final List<T> subjectList = new ArrayList<>();

        private SubjectPriceMap subjectPriceMap = ClientController.getSubjectPriceMap();

        @Override
        public int getCount() {
            return subjectList.size();
        }

        @Override
        public Object getItem(final int position) {
            // Returns null for any position when the list is empty; otherwise returns the element
            // at that position.
            return subjectList.size() > 0 ? subjectList.get(position) : null;
        }

        @Override
        public long getItemId(final int position) {
            // Every row reports id 0; rows are looked up by position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final LayoutInflater layoutInflater = getLayoutInflater();
            // Reuses the row view the spinner passes in and inflates a new one only when none is
            // given.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.simple_spinner_item, parent, false);
            }
            final TextView text = convertView.findViewById(R.id.spinner_item);
            final String subject = subjectList.get(position).toString();
            final String price = ClientController.convertToCurrencyFormat(subjectPriceMap.getSubjectPrice(subject));
            text.setText(subject + " - " + price);

            return convertView;
        }

        public void add(final T element) {
            // null elements are skipped. Each accepted element tells the spinner to redraw.
            if (element != null) {
                subjectList.add(element);
                notifyDataSetChanged();
            }
        }

        public void clear() {
            subjectList.clear();
            notifyDataSetChanged();
        }

    }

}
