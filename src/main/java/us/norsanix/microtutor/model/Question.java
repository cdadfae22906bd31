/*
 * Represents a question as a billable item of type Question, relying on AbstractBillableItem for
 * the title and subject accessors used here. buildFromJson reads the keys named by
 * ClientController.QuestionProperties into a QuestionBuilder, builds a Question, and, when the
 * same JSON object also carries an answer bucket key, parses an Answer from that object and
 * attaches it. getPrice resolves the price lazily from the subject price map that ClientController
 * returns and keeps it in the instance.
 */
package us.norsanix.microtutor.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import us.norsanix.microtutor.interfaces.SubjectPriceMap;
import us.norsanix.microtutor.util.ClientController;

public class Question extends AbstractBillableItem implements Serializable {
    private String id;
    private String bucketKey;
    private String explanation;
    private long timestamp;
    private Answer answer;
    /**
     * Null until getPrice first runs; after that the stored value is returned without looking up
     * the subject price again.
     */
    private Double price;

    public Question() {
        super(ItemTypes.Question);
    }

    public Question(String title) {
        super(ItemTypes.Question, title);
    }

    public String getBucketKey() {
        return bucketKey;
    }

    public void setBucketKey(String bucketKey) {
        this.bucketKey = bucketKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Answer getAnswer() {
        return answer;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
    }

    @Override
    public Double getPrice() {
        SubjectPriceMap subjectPriceMap = ClientController.getSubjectPriceMap();
        if (price == null) {
            // Looks up by the subject inherited from AbstractBillableItem, which buildFromJson
            // sets through the builder.
            Double priceFromServer = subjectPriceMap.getSubjectPrice(this.getSubject());
            // Only a positive server price is kept; null, zero or negative falls back to 1.0.
            // Example: a subject mapped to 0.0 gives 1.0, one mapped to 2.5 gives 2.5.
            if (priceFromServer != null && priceFromServer > 0.0)
                price = priceFromServer;
            else price = 1.0;
        }

        return price;
    }

    public static Question buildFromJson(JSONObject jsonObject) {
        QuestionBuilder builder = new QuestionBuilder();
        try {
            // Reads stop at the first missing key: earlier builder fields stay set and later ones
            // stay null or 0. Example: with subjectName absent, id, title and bucketKey are
            // filled, while subject and explanation are null and timestamp is 0.
            builder.id(jsonObject.getString(ClientController.QuestionProperties.questionId.name()))
                    .title(jsonObject.getString(ClientController.QuestionProperties.questionTitle.name()))
                    .bucketKey(jsonObject.getString(ClientController.QuestionProperties.questionBucketKey.name()))
                    .subject(jsonObject.getString(ClientController.QuestionProperties.subjectName.name()))
                    .explanation(jsonObject.getString(ClientController.QuestionProperties.questionExplanation.name()))
                    .timestamp(jsonObject.getLong(ClientController.QuestionProperties.questionTimestamp.name()));
        } catch (JSONException jex) {
            Log.e("Question.buildFromJson", "Could not build Question from JSON: " + jex.getMessage());
        }
        // Built even after a JSONException, unlike Answer.buildFromJson, which returns null on
        // failure.
        Question builtQuestion = builder.build();
        //Check to see if this Question has an associated Answer:
        if (jsonObject.has(ClientController.AnswerProperties.answerBucketKey.name())) {
            Answer builtAnswer = Answer.buildFromJson(jsonObject);
            builtQuestion.setAnswer(builtAnswer);
        }
        return builtQuestion;
    }

    /**
     * Carries only the fields buildFromJson reads; price and answer are absent, so a built
     * Question's price is resolved later by getPrice.
     */
    public static class QuestionBuilder {
        private String title;
        private String bucketKey;
        private String id;
        private String explanation;
        private String subject;
        private long timestamp;

        public QuestionBuilder() {
            super();
        }

        public Question build(){
            Question question = new Question();
            question.setTitle(title);
            question.setBucketKey(bucketKey);
            question.setExplanation(explanation);
            question.setId(id);
            question.setSubject(subject);
            question.setTimestamp(timestamp);

            return question;
        }

        public QuestionBuilder title(String title) {
            this.title = title;
            return this;
        }

        public QuestionBuilder bucketKey(String bucketKey) {
            this.bucketKey = bucketKey;
            return this;
        }

        public QuestionBuilder id(String id) {
            this.id = id;
            return this;
        }

        public QuestionBuilder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public QuestionBuilder explanation(String explanation) {
            this.explanation = explanation;
            return this;
        }

        public QuestionBuilder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }
    }
}
