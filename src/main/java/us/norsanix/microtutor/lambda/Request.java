package us.norsanix.microtutor.lambda;

/**
 * The payload of one controller call: the auth token (or a fixed label for the token-free calls),
 * the method name and its positional parameters. The Lambda invoker sends its fields as JSON.
 */
public class Request {
    private String token;
    private String method;
    private String[] params;

    public Request(String token, String method, String[] params) {
        this.token = token;
        this.method = method;
        this.params = params;
    }
}
