/*
 * Sends one controller call to a Lambda function and returns the reply's "result" field as a
 * string. Offline, it shows a toast and throws HttpException(-1) without calling the Lambda.
 * Registration and login methods send the fixed first argument "register" or "login". Every other
 * method sends the auth token from the shared ClientController credentials. A non-200 status is
 * thrown as HttpException with that status, while JSON or Lambda failures are only logged and give
 * null.
 */
package us.norsanix.microtutor.client;

import android.util.Log;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import us.norsanix.microtutor.ex.HttpException;
import us.norsanix.microtutor.lambda.InvokeMicrotutorControllerInterface;
import us.norsanix.microtutor.lambda.Request;
import us.norsanix.microtutor.util.ClientController;
import us.norsanix.microtutor.util.Credentials;
import us.norsanix.microtutor.util.NetworkUtil;

public class ControllerClient {

    private static final ClientController CLIENT_CONTROLLER =
            ClientController.getInstance();
    private static final LambdaInvokerFactory lambdaFactory =
            CLIENT_CONTROLLER.getLambdaInvokerFactory();
    private static final NetworkUtil networkUtil =
            NetworkUtil.getInstance();

    public String makeRequest(ClientController.ControllerMethods method,
                              String... params) throws HttpException {

        Log.e(this.getClass().getSimpleName(), "makeRequest");

        String result = null;

        if(!networkUtil.hasNetworkConnectivity()) {
            networkUtil.toastUserNoConnection();
            // The -1 code marks the offline case, raised before any request is built or sent.
            throw new HttpException(-1);
        }

        InvokeMicrotutorControllerInterface invoker = lambdaFactory.
                build(InvokeMicrotutorControllerInterface.class);
        Request request;

        if(method == ClientController.ControllerMethods.registerUser ||
                method == ClientController.ControllerMethods.checkUsernameAndEmail) {
            request = new Request("register", method.name(), params);
        }
        else if(method == ClientController.ControllerMethods.loginAndReturnAuthToken ||
                method == ClientController.ControllerMethods.generateResetPasswordPage) {
            request = new Request("login", method.name(), params);
        }
        else {
            // Credentials are read at call time, so whatever token is stored when the call is made
            // is the one sent.
            Credentials credentials = CLIENT_CONTROLLER.getCredentials();

            request = new Request(credentials.getAuthToken(),
                    method.name(), params);
        }

        // Only HttpException leaves this block, since the catches below take JSON and Lambda
        // failures and let the method return null instead.
        try {
            String lambdaResponseString = invoker.invoke(request);
            JSONObject lambdaResponse = new JSONObject(lambdaResponseString);
            int status = lambdaResponse.getInt("status");
            // Only exactly 200 counts as success; a reply with status 401, for example, is thrown
            // as HttpException(401) and its result is never read.
            if (status == 200) { // OK
                // Success
                result = lambdaResponse.get(ClientController.LambdaResponseFields.result.name()).toString();
            } else {
                throw new HttpException(status);
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage() + " " + e.getStackTrace());
        }
        catch (LambdaFunctionException ex) {
            Log.e(this.getClass().getSimpleName(), ex.getMessage() + " " + ex.getDetails());
        }

        return result;
    }
}
