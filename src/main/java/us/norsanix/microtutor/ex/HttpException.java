/*
 * Checked exception carrying an integer status code, such as a reply status or -1.
 */
package us.norsanix.microtutor.ex;

public class HttpException extends Exception {
    private int code;

    public HttpException(int code) { this.code = code; }

    public int getCode() {
        return this.code;
    }
}
