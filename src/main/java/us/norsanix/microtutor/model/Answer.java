/*
 * Holds one answer's explanation text, storage bucket key, tutor name, timestamp and rating as a
 * serializable bean. buildFromJson reads the JSON keys named by ClientController.AnswerProperties
 * into an AnswerBuilder, fills defaults for a missing tutor and a null rating, and lets build copy
 * the builder fields into a new Answer through its setters. A missing or unconvertible required
 * value makes it log the error and return null.
 */
package us.norsanix.microtutor.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import us.norsanix.microtutor.util.ClientController;

public class Answer implements Serializable {
    /**
     * Set explicitly so Java serialization does not derive one from the class shape; changing it
     * makes previously serialized Answers unreadable.
     */
    public static final long serialVersionUID = 41L;
    private String id;
    private String title;
    private String explanation;
    private String bucketKey;
    private String tutor;
    private long timestamp;
    /**
     * Set to 3 by buildFromJson when the rating key is absent or holds JSON null.
     */
    private int rating;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBucketKey() {
        return bucketKey;
    }

    public void setBucketKey(String bucketKey) {
        this.bucketKey = bucketKey;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTutor() {
        return tutor;
    }

    public void setTutor(String tutor) {
        this.tutor = tutor;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public static Answer buildFromJson(JSONObject jsonObject) {
        AnswerBuilder builder = new AnswerBuilder();
        // Stays null unless every required read below succeeds, so null tells the caller the input
        // was bad.
        Answer thisAnswer = null;

        try{
            // The bucket key is required as well: getString throws JSONException when it is
            // missing.
            builder.bucketKey(jsonObject.getString(ClientController.AnswerProperties.answerBucketKey.name()));
            //throws JSONException if explanation is missing:
            builder.explanation(jsonObject.getString(ClientController.AnswerProperties.answerExplanation.name()));
            //throws JSONException if timestamp is missing:
            builder.timestamp(jsonObject.getLong(ClientController.AnswerProperties.answerTimestamp.name()));
            //optional attributes:
            if (jsonObject.has(ClientController.AnswerProperties.tutor.name())) {
                builder.tutor(jsonObject.getString(ClientController.AnswerProperties.tutor.name()));
            } else {
                // An absent tutor key yields the display label "You!" rather than null.
                builder.tutor("You!");
            }

            // isNull is true for both an absent key and an explicit JSON null, giving rating 3; a
            // present non-integer value makes getInt throw, so the whole result becomes null.
            if (jsonObject.isNull(ClientController.AnswerProperties.answerRating.name())) {
                builder.rating(3);
            } else {
                builder.rating(jsonObject.getInt(ClientController.AnswerProperties.answerRating.name()));
            }
            thisAnswer = builder.build();

        }catch(JSONException e){
            // The exception is logged and swallowed here, so the null return is the only failure
            // signal.
            Log.e("Answer.buildFromJson", "Could not build Answer from JSON: "+e.getMessage());
        }
        return thisAnswer;
    }

    /**
     * Chainable setters return this; fields never set stay null or 0 in the built Answer, and each
     * build call creates a new Answer from the current values.
     */
    public static class AnswerBuilder {
        private String id;
        private String title;
        private String explanation;
        private String bucketKey;
        private String tutor;
        private long timestamp;
        private int rating;

        public AnswerBuilder() {
            super();
        }

        /**
         * Title and id have no JSON source in buildFromJson, so answers built there keep both
         * null.
         */
        public Answer build(){
            Answer answer = new Answer();
            answer.setTitle(title);
            answer.setBucketKey(bucketKey);
            answer.setExplanation(explanation);
            answer.setId(id);
            answer.setTimestamp(timestamp);
            answer.setTutor(tutor);
            answer.setRating(rating);

            return answer;
        }

        public AnswerBuilder rating(int rating) {
            this.rating = rating;
            return this;
        }

        public AnswerBuilder title(String title) {
            this.title = title;
            return this;
        }

        public AnswerBuilder bucketKey(String bucketKey) {
            this.bucketKey = bucketKey;
            return this;
        }

        public AnswerBuilder id(String id) {
            this.id = id;
            return this;
        }

        public AnswerBuilder explanation(String explanation) {
            this.explanation = explanation;
            return this;
        }

        public AnswerBuilder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public AnswerBuilder tutor(String tutor) {
            this.tutor = tutor;
            return this;
        }
    }
}
