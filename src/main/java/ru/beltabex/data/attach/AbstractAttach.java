/*
 * Base for message attachments, plus the mapping from the server's object type string to a type
 * code.
 */
package ru.beltabex.data.attach;

/**
 * Something attached to a chat message.
 */
public abstract class AbstractAttach {

    public static final int ATTACH_TYPE_UNKNOWN = 0;
    public static final int ATTACH_TYPE_GIFT = 1;
    public static final int ATTACH_TYPE_IMAGE = 2;

    /**
     * Maps the message object's "obj_type" to an attachment type.
     */
    public static int detectAttachType(String objType) {
        // Any other value, including null, maps to unknown.
        return "gift".equals(objType) ? ATTACH_TYPE_GIFT : "image".equals(objType) ? ATTACH_TYPE_IMAGE : ATTACH_TYPE_UNKNOWN;
    }
}
