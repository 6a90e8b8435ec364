/*
 * Database-backed photo row linked to either the signed-in user or another user; deleting that
 * owner deletes its photos.
 */
package ru.beltabex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;

/**
 * A user's photo. Its URL holds '@' where the size goes.
 */
@Table(name = "photo", id = "_id")
public class Photo extends Model {

    @Column(name = "mUrl")
    public String mUrl;

    /**
     * The server's photo id.
     */
    @Column(name = "id")
    public int id;

    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(name = "otherUser", onDelete = Column.ForeignKeyAction.CASCADE)
    public OtherUser otherUser;

    /**
     * Set while the user's photo list is refreshed; still set afterwards means the photo is gone.
     */
    public boolean outDated = false;

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Fills the size slot, so ".../@.jpg" with "300" gives ".../300.jpg". Returns null when no URL
     * is set.
     */
    public String getImage(String size) {
        return mUrl != null ? mUrl.replace("@", size) : null;
    }
}
