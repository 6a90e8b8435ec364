/*
 * Gift attached to a message: its id, its image source and an optional comment that defaults to
 * empty.
 */
package ru.beltabex.data.attach;

public class GiftAttach extends AbstractAttach {

    public String giftId;

    public String src;

    public String comment = "";

    public GiftAttach(String giftId, String src) {
        this.giftId = giftId;
        this.src = src;
    }

    public GiftAttach(String giftId, String src, String comment) {
        this(giftId, src);
        this.comment = comment;
    }
}
