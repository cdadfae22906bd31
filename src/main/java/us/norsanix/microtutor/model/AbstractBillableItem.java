package us.norsanix.microtutor.model;

import java.io.Serializable;

/**
 * Something the user pays for. Items travel to PaymentActivity in an Intent as Serializable, and
 * the bill shows each one's type, title, subject and price.
 */
public abstract class AbstractBillableItem implements Serializable {

    public enum ItemTypes {
        Question
    }

    private final ItemTypes itemType;
    private String title;
    private String subject;

    protected AbstractBillableItem(ItemTypes itemType) {
        this.itemType = itemType;
    }

    protected AbstractBillableItem(ItemTypes itemType, String title) {
        this.itemType = itemType;
        this.title = title;
    }

    public abstract Double getPrice();

    public ItemTypes getItemType() {
        return itemType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
