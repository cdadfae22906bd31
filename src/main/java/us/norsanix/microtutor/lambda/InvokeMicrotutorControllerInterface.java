package us.norsanix.microtutor.lambda;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;

/**
 * Describes the backend Lambda function called through the Lambda invoker.
 */
public interface InvokeMicrotutorControllerInterface {
    /**
     * This name must match the deployed backend Lambda function exactly.
     */
    @LambdaFunction(functionName = "microtutorControllerService")
    String invoke(Request request);
}
