package us.norsanix.microtutor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import us.norsanix.microtutor.interfaces.ItemCache;
import us.norsanix.microtutor.util.ClientController;

/**
 * Shows a question's picture and explanation, and the answer's when one is given and answer mode
 * is off. Either picture can be rotated in 90 degree steps or zoomed from its thumbnail to fill
 * the container.
 */
public class QuestionDetailDialogActivity extends AppCompatActivity {
    private LinearLayout answerDetailLayout;
    private TextView questionDetailExplanationTextView;
    private TextView answerDetailExplanationTextView;
    private ImageView questionDetailImageView;
    private ImageButton zoomOutImageButton;
    private ProgressBar questionDetailLoadingProgressBar;
    private ImageView answerDetailImageView;
    private ProgressBar answerDetailLoadingProgressBar;
    private ImageView zoomImageView;
    private ImageButton rotateZoomedImageButton;
    private ImageView activeThumb;
    private Animator zoomAnimator;
    /**
     * Set by zoomImage and read by the zoom-out button, so zooming out returns to the bounds and
     * scale of the last zoom-in.
     */
    private Rect mStartBounds;
    private float mStartScaleFinal;
    private int shortZoomDuration;
    private boolean isAnswerMode;
    private Intent intent;

    private static final ClientController clientController = ClientController.getInstance();
    private static int fileId = 0;

    /**
     * The last file shown for each picture, written from the download task; it stays null until
     * that picture has been set.
     */
    protected File questionFile;
    protected File answerFile;

    /**
     * Fetches one picture by bucket key, from the item cache if listed or from S3 otherwise, then
     * shows it in the given view and hides its progress bar.
     */
    public class GetPictureTask extends AsyncTask<String, Void, Void> {
        private ImageView imageView;
        private ProgressBar progressBar;

        public GetPictureTask(ImageView imageView, ProgressBar progressBar) {
            this.imageView = imageView;
            this.progressBar = progressBar;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.e(getClass().getSimpleName(), "GetPictureTask doInBackground");

            if (params == null || params.length == 0) {
                Log.e(getClass().getSimpleName(), "No key passed to GetPictureTask.");
                showErrorTextView(imageView);
            } else {
                // params[0] is the bucket key. params[1] names the target: "question" or, for
                // anything else, the answer.
                final String key = params[0];
                final String picType = params[1];

                final ItemCache itemCache = clientController.getItemCache();

                if (itemCache.itemIsInCache(key)) {
                    Log.e(getClass().getSimpleName(), "don't download pic, found in fileCache");
                    // Check if it really is in the cache:
                    String path = itemCache.getItemPath(key);
                    // If the item is actually not in the cache anymore (deleted or locked),
                    if (path == null) {
                        // Print message to the log,
                        Log.e(getClass().getSimpleName(), "Cache miss! " + key);

                        // Remove it from cache list in memory, and
                        itemCache.removeItem(key);

                        // Download it from the cloud.
                        downloadFile(key, picType, itemCache);
                        return null;
                    }

                    // Cached entries point at the downloaded file. As after a download, a path
                    // ending in 'u' is shown as it is and any other is inflated into a new file.
                    File toSet = path.charAt(path.length() - 1) == 'u'
                            ? new File(path) : decompressFile(path);

                    setImage(toSet, picType);
                } else {
                    downloadFile(key, picType, itemCache);
                }
            }
            return null;
        }

        /**
         * Downloads the key from the picture bucket into the cache directory under a file named by
         * the key. The file is registered in the cache before it is decoded.
         */
        private void downloadFile(final String key, final String picType, final ItemCache itemCache) {
            Log.e(getClass().getSimpleName(), "download pic, not found in fileCache");

            File cacheDir = clientController.getAppContext().getCacheDir();
            final File file = new File(cacheDir, key);

            final TransferObserver transferObserver = clientController.getS3TransferUtility()
                    .download(clientController.getPictureBucket(), key, file);

            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state == TransferState.COMPLETED) {
                        Log.e(getClass().getSimpleName(), "GetPictureTask transferObserver onStateChanged Complete");
                        itemCache.addItem(key, file.getAbsolutePath());
                        String path = file.getAbsolutePath();
                        // A path whose last character is 'u' is shown as downloaded. Any other
                        // path is inflated into a new file first, and the cache entry keeps
                        // pointing at the downloaded file.
                        if (path.charAt(path.length() - 1) == 'u') {
                            setImage(file, picType);
                        } else {
                            setImage(decompressFile(file.getAbsolutePath()), picType);
                        }
                    } else if (state == TransferState.FAILED) {
                        Log.e(getClass().getSimpleName(), "Download failed!");
                    } else {
                        // Every other reported state is only logged; the views stay as they are.
                        Log.e(getClass().getSimpleName(), "Unknown state achieved in TransferObserver.");
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) { }

                @Override
                public void onError(int id, Exception ex) { showErrorTextView(imageView); }
            });
        }

        /**
         * Called off the main thread, so the bitmap is decoded here and only setImageBitmap is
         * handed to the activity's main thread. Also records the file the zoom view will show. Any
         * picType other than "question" counts as the answer.
         */
        private void setImage(File picFile, String picType) {
            final Bitmap img = getBitmap(picFile);
            if(picType.equals("question")){
                questionFile = picFile;
            }else{
                answerFile = picFile;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(img);
                    //Show the image and hide all the progress indicators
                    showProgress(false, imageView, progressBar);
                }
            });
        }

        /**
         * Reads the whole file into memory and inflates it as a zlib stream with
         * java.util.zip.Inflater. The result goes to a new cache file named by the current time in
         * milliseconds, so it sits apart from the file named by the key. Returns null on any read,
         * write or format error, a truncated stream among them.
         */
        private File decompressFile(String path){
            File newFile;
            Inflater decompresser = new Inflater();
            try {
                File f = new File(path);
                int fileLength = (int) f.length();
                byte[] fileBytes = new byte[fileLength];
                FileInputStream fis = new FileInputStream(f);
                BufferedInputStream bis = new BufferedInputStream(fis);
                bis.read(fileBytes, 0, fileLength);
                bis.close();
                File cacheDir = clientController.getAppContext().getCacheDir();
                String fileName = System.currentTimeMillis() + "";
                newFile = new File(cacheDir, fileName);

                // Decompress the bytes
                decompresser.setInput(fileBytes);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8*1024];
                // Output is drained in 8 KiB chunks until the stream ends. For example, 20 KiB of
                // inflated data takes three calls yielding 8, 8 and 4 KiB. A stream that stops
                // before its end (truncated, or wanting a preset dictionary) yields nothing more
                // and counts as a format error.
                while (!decompresser.finished()) {
                    int byteCount = decompresser.inflate(buf);
                    if (byteCount == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                        throw new DataFormatException("incomplete stream");
                    }
                    bos.write(buf, 0, byteCount);
                }

                byte[] out = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(newFile);
                fos.write(out);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage() + " " + e.getStackTrace());
                newFile = null;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage() + " " + e.getStackTrace());
                newFile = null;
            } catch (DataFormatException e) {
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage() + " " + e.getStackTrace());
                newFile = null;
            } finally {
                // Releases the Inflater's native memory on every path; it cannot be used after this.
                decompresser.end();
            }
            return newFile;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail_dialog);

        answerDetailLayout = findViewById(R.id.answerDetailsLayout);

        //Check if we got a question from the wannabe solve or a question from the ask
        intent = getIntent();
        // True hides the whole answer section; only the question is shown.
        isAnswerMode = intent.getBooleanExtra ("isSubmitAnswer",false);

        zoomImageView = findViewById(R.id.zoomedImage);
        rotateZoomedImageButton = findViewById(R.id.questionDetailRotateZoom);
        zoomOutImageButton = findViewById(R.id.questionDetailLeaveZoom);

        initAnimator();
        initQuestionViews();

        new GetPictureTask(questionDetailImageView, questionDetailLoadingProgressBar)
                .execute(intent.getStringExtra(ClientController.QuestionProperties.questionBucketKey.name()), "question");

        // The answer section is hidden in answer mode or when the intent carries no answer key;
        // only then are its views looked up.
        if(isAnswerMode || !intent.hasExtra(ClientController.AnswerProperties.answerBucketKey.name())) {
            //If we got a question from the solve, we dont have to initialize the answer view
            answerDetailLayout.setVisibility(View.GONE);
        } else {
            initAnswerViews();

            if (intent.hasExtra(ClientController.AnswerProperties.answerBucketKey.name())) {
                new GetPictureTask(answerDetailImageView, answerDetailLoadingProgressBar)
                        .execute(intent.getStringExtra(ClientController.AnswerProperties.answerBucketKey.name()), "answer");
            } else {
                showErrorTextView(answerDetailImageView);
            }
        }
    }

    public void questionDetailRotatePic(View v) {
        Log.e(getClass().getSimpleName(), v.getRotation() + "");
        // Steps of 90 degrees wrap at 360, so 270 goes to 0.
        v.setRotation((v.getRotation() + 90) % 360);
    }
    public void questionDetailRotatePicButtonPressed(View v){
        questionDetailRotatePic(questionDetailImageView);
    }

    public void answerDetailRotatePicButtonPressed(View v){
        questionDetailRotatePic(answerDetailImageView);
    }

    public void questionDetailRotateZoomPicButtonPressed(View v){
        questionDetailRotatePic(zoomImageView);
    }

    /**
     * The tapped button's id picks the thumbnail and its file. activeThumb is kept so the zoom-out
     * button knows which thumbnail to make visible again.
     */
    public void questionDetailZoomPic(View v){
        switch(v.getId()){
            case R.id.questionDetailZoomAnswer:
                activeThumb = answerDetailImageView;
                zoomImage(answerDetailImageView, answerFile);
                break;
            case R.id.questionDetailZoomQuestion:
                activeThumb = questionDetailImageView;
                zoomImage(questionDetailImageView, questionFile);
                break;
        }
    }

    public void questionDetailRotateZoomOutPicButtonPressed(View v){
        zoomOutImage(activeThumb, mStartBounds, mStartScaleFinal);
    }

    /**
     * Animates the zoomed view back to the thumbnail's bounds and scale. Ending and cancelling
     * both restore the thumbnail and hide the zoom view and its buttons, so an interrupted
     * zoom-out leaves no overlay behind.
     */
    private void zoomOutImage(final View thumbView, Rect mStartBounds, float mStartScaleFinal){
        final ImageView expandedImageView = zoomImageView;
        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }

        // Animate the four positioning/sizing properties in parallel,
        // back to their original values.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator
                .ofFloat(expandedImageView, View.X, mStartBounds.left))
                .with(ObjectAnimator
                        .ofFloat(expandedImageView,
                                View.Y,mStartBounds.top))
                .with(ObjectAnimator
                        .ofFloat(expandedImageView,
                                View.SCALE_X, mStartScaleFinal))
                .with(ObjectAnimator
                        .ofFloat(expandedImageView,
                                View.SCALE_Y, mStartScaleFinal));
        set.setDuration(shortZoomDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Undoes the zero alpha zoomImage gave the thumbnail.
                thumbView.setAlpha(1f);
                expandedImageView.setVisibility(View.GONE);
                rotateZoomedImageButton.setVisibility(View.GONE);
                zoomOutImageButton.setVisibility(View.GONE);
                zoomAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                thumbView.setAlpha(1f);
                expandedImageView.setVisibility(View.GONE);
                rotateZoomedImageButton.setVisibility(View.GONE);
                zoomOutImageButton.setVisibility(View.GONE);
                zoomAnimator = null;
            }
        });
        set.start();
        zoomAnimator = set;
    }

    private void zoomImage(final View thumbView, File picFile){
        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }

        //Put the bitmap in the zoom image view
        final ImageView expandedImageView = findViewById(R.id.zoomedImage);
        expandedImageView.setImageBitmap(getBitmap(picFile));
        // Calculate the starting and ending bounds for the zoomed-in image.
        // This step involves lots of math. Yay, math.
        mStartBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the global visible rectangle of the container
        // view. Also set the container view's offset as the origin for the
        // bounds, since that's the origin for the positioning animation
        // properties (X, Y).
        thumbView.getGlobalVisibleRect(mStartBounds);
        findViewById(R.id.container)
                .getGlobalVisibleRect(finalBounds, globalOffset);
        mStartBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Adjust the start bounds to be the same aspect ratio as the final
        // bounds using the "center crop" technique. This prevents undesirable
        // stretching during the animation. Also calculate the start scaling
        // factor (the end scaling factor is always 1.0).
        float startScale;
        // Worked example: a 1000x2000 container (ratio 0.5) and a 200x200 thumbnail (ratio 1) take
        // the vertical branch. startScale = 200/1000 = 0.2 and startHeight = 0.2*2000 = 400, so
        // deltaHeight = 100. The start bounds grow to 200x400, the container's ratio.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) mStartBounds.width() / mStartBounds.height()) {
            // Extend start bounds horizontally
            startScale = (float) mStartBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - mStartBounds.width()) / 2;
            // Rect fields are ints, so the float delta is truncated by the compound assignment.
            mStartBounds.left -= deltaWidth;
            mStartBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            startScale = (float) mStartBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - mStartBounds.height()) / 2;
            mStartBounds.top -= deltaHeight;
            mStartBounds.bottom += deltaHeight;
        }

        // Hide the thumbnail and show the zoomed-in view. When the animation
        // begins, it will position the zoomed-in view in the place of the
        // thumbnail.
        thumbView.setAlpha(0f);
        expandedImageView.setVisibility(View.VISIBLE);
        rotateZoomedImageButton.setVisibility(View.VISIBLE);
        zoomOutImageButton.setVisibility(View.VISIBLE);

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator
                        .ofFloat(expandedImageView, View.X,
                                mStartBounds.left,
                                finalBounds.left))
                .with(ObjectAnimator
                        .ofFloat(expandedImageView,
                                View.Y,
                                mStartBounds.top,
                                finalBounds.top))
                .with(ObjectAnimator
                        .ofFloat(expandedImageView,
                                View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator
                        .ofFloat(expandedImageView,
                                View.SCALE_Y, startScale, 1f));
        set.setDuration(shortZoomDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                zoomAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                zoomAnimator = null;
            }
        });
        set.start();
        zoomAnimator = set;
        // Stored for the zoom-out button; the long-click listener below captures its own copy.
        mStartScaleFinal = startScale;

        //long-clicking the image will close it again
        final float startScaleFinal = startScale;
        expandedImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                zoomOutImage(thumbView, mStartBounds, startScaleFinal);
                return true;
            }
        });

        // Clicking the zoomed-in image rotates it.
        expandedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                questionDetailRotatePic(view);
            }
        });
    }

    private void initAnimator(){
        // Retrieve and cache the system's default "short" animation time.
        shortZoomDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
    }

    private void initQuestionViews(){
        questionDetailExplanationTextView = findViewById(R.id.questionDetailExplanationTextView);
        questionDetailImageView = findViewById(R.id.questionDetailImageView);
        questionDetailLoadingProgressBar = findViewById(R.id.questionDetailLoadingProgressBar);

        questionDetailExplanationTextView.setText(
                intent.getStringExtra(ClientController.QuestionProperties.questionExplanation.name()));
    }

    private void initAnswerViews(){
        answerDetailImageView = findViewById(R.id.answerDetailImageView);
        answerDetailLoadingProgressBar = findViewById(R.id.answerDetailLoadingProgressBar);
        answerDetailExplanationTextView = findViewById(R.id.answerDetailExplanationTextView);
        answerDetailExplanationTextView.setText(
                intent.getStringExtra(ClientController.AnswerProperties.answerExplanation.name()));

        answerDetailExplanationTextView.setVisibility(View.VISIBLE);
        // Stays visible until showProgress(false) hides it once the picture is set.
        answerDetailLoadingProgressBar.setVisibility(View.VISIBLE);
    }



    /**
     * Hides the picture and its progress bar for the question or answer view only; any other view
     * is left unchanged.
     */
    private void showErrorTextView(ImageView imageView) {
        if (imageView == questionDetailImageView) {
            questionDetailImageView.setVisibility(View.GONE);
            questionDetailLoadingProgressBar.setVisibility(View.GONE);
        } else if (imageView == answerDetailImageView) {
            answerDetailImageView.setVisibility(View.GONE);
            answerDetailLoadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * show=true hides the image and shows the given views; false does the reverse. On API 13 and
     * up both sides fade over the short animation time, and the final visibility is set again when
     * each fade ends.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show, final ImageView imgView, final View... vws) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade starts, so a fade-in is seen from its first frame.
            imgView.setVisibility(show ? View.GONE : View.VISIBLE);
            imgView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    imgView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            for (int i = 0; i < vws.length; i++) {
                final int index = i;
                vws[i].setVisibility(show ? View.VISIBLE : View.GONE);
                vws[i].animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        vws[index].setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
        } else {
            for (int i = 0; i < vws.length; i++) {
                vws[i].setVisibility(show ? View.VISIBLE : View.GONE);
            }
            imgView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * BitmapFactory.decodeFile returns null when the file cannot be decoded, and the view then
     * shows no image. So does a null file: a picture not set yet or one that could not be inflated.
     */
    private Bitmap getBitmap(File file){
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
