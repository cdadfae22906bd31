/*
 * Declares an empty class with no fields or methods.
 */
package us.norsanix.microtutor.client;

public class RemoteStorageClient {
}
