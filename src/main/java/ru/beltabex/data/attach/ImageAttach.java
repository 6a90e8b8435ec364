/*
 * Image attachment; photoId stays 0 and isHidden stays false unless they are set.
 */
package ru.beltabex.data.attach;

/**
 * An image sent in a message. The URL holds '@' where the size goes.
 */
public class ImageAttach extends AbstractAttach {

    public String url;

    public int photoId;

    public boolean isHidden = false;

    public ImageAttach(String url) {
        this.url = url;
    }

    public ImageAttach(String url, int photoId) {
        this(url);
        this.photoId = photoId;
    }
}
