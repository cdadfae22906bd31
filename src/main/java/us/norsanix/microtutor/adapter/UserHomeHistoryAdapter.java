/*
 * Shows the current user's answered questions, as tutor or student, and lets a student rate each
 * answer. refresh empties the list and starts GetUserHistoryDataTask, which fetches recent
 * questions off the main thread and swaps them in on the UI thread. Each row shows the title, a
 * summary with ask and answer times, and a rating bar; tapping the row opens the question detail
 * activity with the question and answer fields. A user's rating change is sent through
 * PostRatingTask, with canSubmitRating letting only one post run at a time.
 */
package us.norsanix.microtutor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.norsanix.microtutor.QuestionDetailDialogActivity;
import us.norsanix.microtutor.R;
import us.norsanix.microtutor.client.ControllerClient;
import us.norsanix.microtutor.ex.HttpException;
import us.norsanix.microtutor.model.Question;
import us.norsanix.microtutor.util.ClientController;

public class UserHomeHistoryAdapter extends AbstractUserHomeAdapter {

    /**
     * Fills in, in order: subject, ask time, tutor name, answer time, each on its own line.
     */
    private final String SUMMARY_TEMPLATE = "Subject: %s\nAsked: %s\nTutor: %s\nAnswered: %s";
    /**
     * Set false when a rating post is scheduled and set back to true in
     * PostRatingTask.onPostExecute whatever the result. Both changes happen on the UI thread.
     */
    private boolean canSubmitRating = true;

    public UserHomeHistoryAdapter() {
        // The source list is chosen once, by the tutor mode at construction time; a later mode
        // change does not switch the list.
        history = clientController.isTutorMode() ? ClientController.getTutorHistory() : ClientController.getStudentHistory();
    }

    @Override
    public void refresh() {
        Log.e(this.getClass().getSimpleName(), "refresh");
        // Clearing and notifying empties the screen at once, and the list then stays empty until
        // the fetch task replaces its contents.
        history.clear();
        notifyDataSetChanged();
        new GetUserHistoryDataTask().execute();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.e(this.getClass().getSimpleName(), "getView: " + position);
        if (convertView == null) {
            convertView = super.getLayoutInflater().inflate(R.layout.card_user_history_item, parent, false);
        }

        // The row reads its question straight from history, so position must be a valid index.
        final Question question = history.get(position);
        initViews(convertView, question);

        return convertView;
    }

    private void initViews(View root, final Question question) {
        initTitle(question, root);
        initSummary(question, root);
        initRatingBar(question, root);
    }

    private void initTitle(Question question, View root) {
        TextView titleView = root.findViewById(R.id.previewTitleTextView);
        titleView.setText(question.getTitle());
    }

    private void initSummary(final Question question, View root) {
        // Timestamps are read as milliseconds since the epoch. In tutor mode "You!" replaces the
        // tutor name. The answer is always read for its time, so every question in this list must
        // carry an answer.
        String summary = String.format(SUMMARY_TEMPLATE, question.getSubject(), dateFormatter.format(new Date(question.getTimestamp())), (clientController.isTutorMode()) ? "You!" : question.getAnswer().getTutor(), dateFormatter.format(new Date(question.getAnswer().getTimestamp())));
        TextView previewSummaryTextView = root.findViewById(R.id.previewSummaryTextView);
        previewSummaryTextView.setText(summary);
        // The listener is set again on each bind, so a recycled row opens the question it now
        // shows rather than an earlier one.
        root.findViewById(R.id.previewClickableLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context appContext = clientController.getAppContext();
                Intent intent = new Intent(appContext, QuestionDetailDialogActivity.class);
                intent.putExtra(ClientController.QuestionProperties.questionBucketKey.name(), question.getBucketKey());
                intent.putExtra(ClientController.QuestionProperties.questionTitle.name(), question.getTitle());
                intent.putExtra(ClientController.QuestionProperties.questionExplanation.name(), question.getExplanation());
                intent.putExtra(ClientController.AnswerProperties.answerBucketKey.name(), question.getAnswer().getBucketKey());
                intent.putExtra(ClientController.AnswerProperties.answerExplanation.name(), question.getAnswer().getExplanation());
                // NEW_TASK lets the start succeed even when the context used is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        });
    }

    private void initRatingBar(final Question question, View root) {
        RatingBar viewRatingBar = root.findViewById(R.id.previewRatingBar);
        double rating = question.getAnswer().getRating();
        // Setting the rating in code calls any existing listener with fromUser false, including
        // the one left on a recycled view, and the listener ignores those calls.
        viewRatingBar.setRating((float) rating);
        if (!clientController.isTutorMode()) {
            viewRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(final RatingBar ratingBar, float rating, boolean fromUser) {
                    Log.e(getClass().getSimpleName(), "onRatingChanged");
                    if (!fromUser) {
                        Log.e(getClass().getSimpleName(), "Change not from user, quit listener");
                    } else if (ratingBar.getRating() == 2.5F) {
                        Log.e(getClass().getSimpleName(), "not a real rating, quit listener");
                    } else {
                        // The rating is truncated, so a touch that gives 3.5 posts 3.
                        final int intRating = (int) rating;
                        if (canSubmitRating) {
                            // The work is posted to run after the current change. It clears the
                            // flag, snaps the bar to the whole value (that nested change arrives
                            // with fromUser false and is ignored), then posts the rating with the
                            // question id.
                            ratingBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    canSubmitRating = false;
                                    ratingBar.setRating(intRating);
                                    new PostRatingTask(question, intRating).execute(question.getId());
                                }
                            });
                        } else {
                            Toast toast = Toast.makeText(clientController.getAppContext(), "Still posting previous rating, please wait.", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
            });
        } else {
            // Tutors see the rating read-only.
            viewRatingBar.setEnabled(false);
        }
    }

    /**
     * Loads the answered questions for the current mode and replaces the adapter's list with them.
     */
    public class GetUserHistoryDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled off the main thread; the list the adapter shows takes these rows in onPostExecute.
         */
        private final List<Question> rows = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            Log.e(this.getClass().getSimpleName(), "init doInBackground");
            try {
                ControllerClient controllerClient = new ControllerClient();
                // The first argument is the tutor mode as "true" or "false"; the pending adapter
                // sends "false" as the last argument where this task sends "true".
                JSONArray result = new JSONArray(controllerClient.makeRequest(ClientController.ControllerMethods.getUserRecentQuestions, clientController.isTutorMode() + "", "true"));
                Log.e("RECENT Qs", result.toString());
                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.getJSONObject(i);
                    rows.add(Question.buildFromJson(item));
                }
            } catch (HttpException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
                rows.clear();
            } catch (JSONException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.e(this.getClass().getSimpleName(), "GetUserHomeDataTask onPostExecute");
            // Runs on the UI thread, so the list changes and redraws once with the full result.
            // The rows replace the list's, so overlapping refreshes do not add a row twice.
            history.clear();
            history.addAll(rows);
            UserHomeHistoryAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Sends one rating for a question whose id is passed as the single execute argument. Returns
     * 200 on success or the HTTP error code on failure.
     */
    public class PostRatingTask extends AsyncTask<String, Void, Integer> {

        private Question question;
        private int intRating;

        public PostRatingTask(Question question, int intRating) {
            this.question = question;
            this.intRating = intRating;
        }

        @Override
        protected Integer doInBackground(String... params) {
            Log.e(this.getClass().getSimpleName(), "doInBackground");
            try {
                ControllerClient controllerClient = new ControllerClient();
                controllerClient.makeRequest(ClientController.ControllerMethods.postRating, params[0], intRating + "");
                return 200;
            } catch (HttpException ex) {
                return ex.getCode();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.e(this.getClass().getSimpleName(), "onPostExecute");
            // Only a success updates the local answer rating and redraws the list. Codes 400, 403
            // and 500 each show their own message, and any other code shows nothing.
            if (result == 200) {
                question.getAnswer().setRating(intRating);
                notifyDataSetChanged();
                Toast toast = Toast.makeText(clientController.getAppContext(), "Rating posted!", Toast.LENGTH_SHORT);
                toast.show();
            } else if (result == 400) {
                Toast toast = Toast.makeText(clientController.getAppContext(), "Rating failed to post! Try again!", Toast.LENGTH_SHORT);
                toast.show();
            } else if (result == 403) {
                Toast toast = Toast.makeText(clientController.getAppContext(), "Rating failed to post! Try logging out and back in!", Toast.LENGTH_SHORT);
                toast.show();
            } else if (result == 500) {
                Toast toast = Toast.makeText(clientController.getAppContext(), "Rating failed to post due to server error! Try again soon!", Toast.LENGTH_SHORT);
                toast.show();
            }
            // Always re-enabled here, so a failed post does not lock out later ratings.
            canSubmitRating = true;
        }
    }
}
