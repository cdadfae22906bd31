/*
 * Declares a collection of subject names, optionally paired with prices, looked up by subject or
 * listed.
 */
package us.norsanix.microtutor.interfaces;

import java.util.List;

public interface SubjectPriceMap {
    public void addSubject(String subject);
    public void addSubjectWithPrice(String subject, Double price);
    public Double getSubjectPrice(String subject);
    public List<String> getSubjects();
}
