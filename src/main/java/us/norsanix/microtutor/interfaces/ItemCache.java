package us.norsanix.microtutor.interfaces;

/**
 * Keeps track of the local file path stored for each bucket key.
 */

public interface ItemCache {
    public void addItem(String bucketKey, String pathToFile);
    /**
     * Lets callers test for a key before asking for its path.
     */
    public boolean itemIsInCache(String bucketKey);
    public String getItemPath(String bucketKey);
    public void removeItem(String bucketKey);
}
