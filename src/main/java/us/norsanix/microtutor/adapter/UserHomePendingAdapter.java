/*
 * Shows the user's unanswered questions, reusing the history card layout with its rating bar
 * hidden. Tapping a row opens SubmitContentActivity in tutor mode so the tutor can answer, or
 * QuestionDetailDialogActivity for a student. refresh empties the list and starts
 * GetUserPendingDataTask, which requests recent questions with "false" as the last argument and
 * replaces the list's contents on the UI thread.
 */
package us.norsanix.microtutor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.norsanix.microtutor.QuestionDetailDialogActivity;
import us.norsanix.microtutor.R;
import us.norsanix.microtutor.SubmitContentActivity;
import us.norsanix.microtutor.client.ControllerClient;
import us.norsanix.microtutor.ex.HttpException;
import us.norsanix.microtutor.model.Question;
import us.norsanix.microtutor.util.ClientController;

public class UserHomePendingAdapter extends AbstractUserHomeAdapter {

    /**
     * Fills in the subject and the ask time only, since a pending question has no answer yet.
     */
    private final String SUMMARY_TEMPLATE = "Subject: %s\nAsked: %s";

    public UserHomePendingAdapter() {

        // Chosen once, by the tutor mode at construction time, as in the history adapter.
        history = clientController.isTutorMode() ? ClientController.getTutorPending() : ClientController.getStudentPending();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.e(this.getClass().getSimpleName(), "getView");

        String summary;
        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            LayoutInflater layoutInflater = super.getLayoutInflater();
            convertView = layoutInflater.inflate(R.layout.card_user_history_item, parent, false);
        }
        final Question question = history.get(position);
        TextView previewTitleTextView = convertView.findViewById(R.id.previewTitleTextView);
        TextView previewTextView = convertView.findViewById(R.id.previewSummaryTextView);
        RatingBar viewRatingBar = convertView.findViewById(R.id.previewRatingBar);
        // Pending questions have no rating, so the rating bar is hidden.
        viewRatingBar.setVisibility(View.INVISIBLE);

        // Any exception while building the summary falls back to a fixed message. Because the
        // title is set after the summary, a failure there leaves the title as it was.
        try {
            Log.e(this.getClass().getSimpleName(), "trying to render preview text");
            summary = String.format(SUMMARY_TEMPLATE, question.getSubject(), dateFormatter.format(new Date(question.getTimestamp())));

            previewTitleTextView.setText(question.getTitle());
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage() + " " + e.getStackTrace());
            summary = "No summary available!";
        }
        previewTextView.setText(summary);

        // The listener sits on the whole row and is replaced on each bind, so a recycled row opens
        // the question it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context appContext = clientController.getAppContext();
                // Tutors go to the answer-submission screen; students go to the read-only detail
                // dialog.
                Class c = clientController.isTutorMode() ? SubmitContentActivity.class : QuestionDetailDialogActivity.class;
                Intent intent = new Intent(appContext, c);
                intent.putExtra(ClientController.QuestionProperties.questionBucketKey.name(), question.getBucketKey());
                intent.putExtra(ClientController.QuestionProperties.questionTitle.name(), question.getTitle());
                intent.putExtra(ClientController.QuestionProperties.subjectName.name(), question.getSubject());
                intent.putExtra(ClientController.QuestionProperties.questionExplanation.name(), question.getExplanation());
                // Unlike the history rows, these rows also pass the subject and id, and
                // "isSubmitAnswer" tells the target whether the tutor is answering.
                intent.putExtra(ClientController.QuestionProperties.questionId.name(), question.getId());
                intent.putExtra("isSubmitAnswer", clientController.isTutorMode());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        });

        return convertView;
    }

    @Override
    public void refresh() {
        Log.e(this.getClass().getSimpleName(), "refresh");
        // Empties the shown list at once; it stays empty until the fetch task fills it.
        history.clear();
        notifyDataSetChanged();
        new GetUserPendingDataTask().execute();
    }

    /**
     * Loads the pending questions for the current mode and replaces the adapter's list with them.
     */
    public class GetUserPendingDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled off the main thread; the list the adapter shows takes these rows in onPostExecute.
         */
        private final List<Question> rows = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            Log.e(this.getClass().getSimpleName(), "init doInBackground");
            try {
                ControllerClient controllerClient = new ControllerClient();
                JSONArray result = new JSONArray(controllerClient.makeRequest(ClientController.ControllerMethods.getUserRecentQuestions, clientController.isTutorMode() + "", "false"));
                Log.e("RECENT PENDING Qs", result.toString());
                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.getJSONObject(i);
                    rows.add(Question.buildFromJson(item));
                }
            } catch (HttpException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
                rows.clear();
            } catch (JSONException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
                rows.clear();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.e(this.getClass().getSimpleName(), "GetUserPendingDataTask onPostExecute");
            // Runs on the UI thread once loading ends, success or not. The rows replace the list's,
            // so overlapping refreshes do not add a row twice.
            history.clear();
            history.addAll(rows);
            notifyDataSetChanged();
        }
    }
}
