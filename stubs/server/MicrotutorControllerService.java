package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, the Lambda function microtutorControllerService, which can't be
 * reached from this machine. It takes the JSON request the app sends ({"token", "method",
 * "params"}) and answers {"status": int, "result": ...}. Its users, issued tokens, questions,
 * answers, charges and customers live in db.json in the folder named by the system property
 * "server.dir" (default "server-data", from the working folder), so they outlive one run.
 * Billing answers unpaid (status 202) unless a test's own call to setChargesPaid(true) says pay.
 */
public final class MicrotutorControllerService {

    public static final String DATA_DIR_PROPERTY = "server.dir";
    private static final long TOKEN_LIFETIME_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private static boolean chargesPaid = false;

    private MicrotutorControllerService() {
    }

    /**
     * Whether cards and customers are charged; false answers every charge as incomplete.
     */
    public static void setChargesPaid(boolean paid) {
        chargesPaid = paid;
    }

    public static synchronized String handleRequest(String requestJson) {
        int status = 200;
        Object result = JSONObject.NULL;
        try {
            JSONObject db = load();
            result = dispatch(db, new JSONObject(requestJson));
            save(db);
        } catch (Failure f) {
            status = f.status;
        } catch (JSONException | RuntimeException e) {
            status = 400;
        } catch (IOException e) {
            status = 500;
        }
        try {
            return new JSONObject().put("status", status).put("result", result).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object dispatch(JSONObject db, JSONObject request) throws JSONException, Failure {
        String method = request.getString("method");
        JSONArray params = request.optJSONArray("params");
        if (params == null) {
            params = new JSONArray();
        }
        JSONObject users = db.getJSONObject("users");
        switch (method) {
            case "checkUsernameAndEmail": {
                boolean username = users.has(params.getString(0));
                boolean email = userWithEmail(users, params.getString(1)) != null;
                return username && email ? "both" : username ? "username" : email ? "email" : "available";
            }
            case "registerUser": {
                String username = params.getString(0);
                if (users.has(username) || userWithEmail(users, params.getString(2)) != null) {
                    throw new Failure(409);
                }
                users.put(username, new JSONObject()
                        .put("password", params.getString(1))
                        .put("email", params.getString(2))
                        .put("firstName", params.getString(3))
                        .put("lastName", params.getString(4))
                        .put("isTutor", Boolean.parseBoolean(params.getString(6)))
                        .put("subjects", new JSONArray(params.getString(7))));
                return issueToken(db, username);
            }
            case "loginAndReturnAuthToken": {
                JSONObject user = users.optJSONObject(params.getString(1));
                if (user == null || !user.getString("password").equals(params.getString(0))) {
                    throw new Failure(403);
                }
                return issueToken(db, params.getString(1));
            }
            case "generateResetPasswordPage": {
                JSONObject user = userWithEmail(users, params.getString(0));
                if (user != null) {
                    user.put("resetRequestedAt", System.currentTimeMillis());
                }
                return user != null;
            }
            default:
                break;
        }

        JSONObject issued = db.getJSONObject("tokens").optJSONObject(request.optString("token"));
        if (issued == null) {
            throw new Failure(403);
        }
        boolean live = issued.getLong("expires") > System.currentTimeMillis();
        if (method.equals("validateAuthToken")) {
            return live;
        }
        if (!live) {
            throw new Failure(403);
        }
        String username = issued.getString("username");
        JSONObject user = users.getJSONObject(username);
        JSONArray questions = db.getJSONArray("questions");

        switch (method) {
            case "userIsCustomer":
                return new JSONObject().put("stripeCustomerId", user.has("customerId") ? user.get("customerId") : JSONObject.NULL);
            case "getUserRecentQuestions":
                return recentQuestions(questions, user, username,
                        Boolean.parseBoolean(params.getString(0)), Boolean.parseBoolean(params.getString(1)));
            case "postQuestionImageMetadata": {
                JSONObject charge = db.getJSONObject("charges").optJSONObject(params.getString(6));
                if (charge == null || !charge.getString("username").equals(username) || charge.getBoolean("used")) {
                    throw new Failure(400);
                }
                charge.put("used", true);
                questions.put(new JSONObject()
                        .put("questionId", "q" + nextId(db))
                        .put("questionBucketKey", params.getString(0))
                        .put("questionTimestamp", Long.parseLong(params.getString(1)))
                        .put("subjectName", params.getString(2))
                        .put("questionTitle", params.getString(4))
                        .put("questionExplanation", params.getString(5))
                        .put("student", username));
                return true;
            }
            case "postAnswerImageMetadata": {
                if (!user.getBoolean("isTutor")) {
                    throw new Failure(403);
                }
                JSONObject question = question(questions, params.getString(0));
                if (question.has("answer")) {
                    throw new Failure(400);
                }
                question.put("answer", new JSONObject()
                        .put("answerId", "a" + nextId(db))
                        .put("answerBucketKey", params.getString(1))
                        .put("answerTimestamp", System.currentTimeMillis())
                        .put("answerTitle", params.getString(3))
                        .put("answerExplanation", params.getString(4))
                        .put("tutor", username));
                return true;
            }
            case "checkIfTutor":
                return new JSONObject().put("isTutor", user.getBoolean("isTutor")).put("subjects", user.getJSONArray("subjects"));
            case "addTutor": {
                if (params.length() < 2) {
                    throw new Failure(400);
                }
                JSONArray subjects = user.getJSONArray("subjects");
                for (int i = 0; i < params.length() - 1; i++) {
                    if (!contains(subjects, params.getString(i))) {
                        subjects.put(params.getString(i));
                    }
                }
                user.put("isTutor", true).put("payPalEmail", params.getString(params.length() - 1));
                return true;
            }
            case "postRating": {
                JSONObject question = question(questions, params.getString(0));
                int rating = Integer.parseInt(params.getString(1));
                if (!question.getString("student").equals(username) || !question.has("answer") || rating < 0 || rating > 5) {
                    throw new Failure(400);
                }
                question.getJSONObject("answer").put("answerRating", rating);
                return true;
            }
            case "chargeCard": {
                if (!params.getString(0).startsWith("tok_")) {
                    throw new Failure(400);
                }
                JSONObject charge = charge(db, username, params.getString(1));
                if (Boolean.parseBoolean(params.getString(2)) && !user.has("customerId")) {
                    user.put("customerId", "cus_" + nextId(db));
                }
                return charge;
            }
            case "chargeCustomer":
                if (!params.getString(0).equals(user.optString("customerId"))) {
                    throw new Failure(400);
                }
                return charge(db, username, params.getString(1));
            default:
                throw new Failure(400);
        }
    }

    /**
     * A student's own questions, or for a tutor the ones this tutor answered or, when pending, the
     * unanswered ones in the tutor's subjects; newest first, each with its answer's keys.
     */
    private static JSONArray recentQuestions(JSONArray questions, JSONObject user, String username,
                                             boolean tutorMode, boolean answered) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = questions.length() - 1; i >= 0; i--) {
            JSONObject question = questions.getJSONObject(i);
            JSONObject answer = question.optJSONObject("answer");
            if ((answer != null) != answered) {
                continue;
            }
            boolean mine = !tutorMode ? question.getString("student").equals(username)
                    : answered ? answer.getString("tutor").equals(username)
                    : contains(user.getJSONArray("subjects"), question.getString("subjectName"));
            if (!mine) {
                continue;
            }
            JSONObject item = new JSONObject(question.toString());
            item.remove("answer");
            item.remove("student");
            item.put("isAnswered", answered);
            for (int k = 0; answer != null && k < answer.names().length(); k++) {
                String key = answer.names().getString(k);
                item.put(key, answer.get(key));
            }
            result.put(item);
        }
        return result;
    }

    private static JSONObject charge(JSONObject db, String username, String amountCents) throws JSONException, Failure {
        if (Integer.parseInt(amountCents) <= 0) {
            throw new Failure(400);
        }
        if (!chargesPaid) {
            throw new Failure(202);
        }
        String chargeId = "ch_" + nextId(db);
        db.getJSONObject("charges").put(chargeId, new JSONObject()
                .put("username", username).put("amountCents", Integer.parseInt(amountCents)).put("used", false));
        return new JSONObject().put("chargeId", chargeId);
    }

    private static String issueToken(JSONObject db, String username) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        db.getJSONObject("tokens").put(token, new JSONObject()
                .put("username", username)
                .put("expires", System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
        return token;
    }

    private static JSONObject question(JSONArray questions, String questionId) throws JSONException, Failure {
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).getString("questionId").equals(questionId)) {
                return questions.getJSONObject(i);
            }
        }
        throw new Failure(400);
    }

    private static JSONObject userWithEmail(JSONObject users, String email) throws JSONException {
        JSONArray names = users.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject user = users.getJSONObject(names.getString(i));
            if (user.getString("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static long nextId(JSONObject db) throws JSONException {
        long id = db.getLong("nextId");
        db.put("nextId", id + 1);
        return id;
    }

    private static File dataFile() {
        return new File(System.getProperty(DATA_DIR_PROPERTY, "server-data"), "db.json");
    }

    private static JSONObject load() throws IOException, JSONException {
        File file = dataFile();
        if (!file.exists()) {
            return new JSONObject().put("users", new JSONObject()).put("tokens", new JSONObject())
                    .put("questions", new JSONArray()).put("charges", new JSONObject()).put("nextId", 1);
        }
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void save(JSONObject db) throws IOException {
        File file = dataFile();
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A request that ends with a status other than 200.
     */
    private static final class Failure extends Exception {
        private final int status;

        Failure(int status) {
            this.status = status;
        }
    }
}
