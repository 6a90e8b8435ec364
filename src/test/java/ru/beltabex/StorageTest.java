/*
 * Saves users, photos and chat messages through ActiveAndroid Select queries and checks what comes
 * back. The checks cover fields filled from server JSON, photo rows deleted when the photo list
 * shrinks, a single row for a message id saved twice, and empty tables after
 * ChocoApplication.clearDBandMaps. photos builds the server's photo JSON for the given ids.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.sebbia.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;

/**
 * Models stored through the ORM stand-in and the given fillers.
 */
public class StorageTest extends AppTestBase {

    private static JSONArray photos(int... ids) throws Exception {
        JSONArray array = new JSONArray();
        for (int id : ids) {
            array.put(new JSONObject().put("id", id).put("url", "http://host/" + id + "/@.jpg"));
        }
        return array;
    }

    @Test
    public void aUserAndItsPhotosComeBackAndGonePhotosAreDeleted() throws Exception {
        User user = new User();
        user.updateUserData(new JSONObject().put("user", new JSONObject().put("id", 7).put("name", "Vera").put("paid_till_ts", "2030-01-01 00:00:00")
                .put("about", new JSONObject().put("hheight", new JSONObject().put("id", 33)))
                .put("photos_new", photos(11, 12))));
        user.saveUser();

        // The row is read back by uid, and initORMData is called on it before name, height or
        // photos are read.
        User stored = new Select().from(User.class).where("uid = ?", 7).executeSingle();
        stored.initORMData();
        assertEquals("Vera", stored.name);
        // The height 170 is derived from the hheight entry with id 33; the JSON holds no 170.
        assertEquals(170, stored.height);
        assertEquals(2, stored.photos.size());
        assertEquals("http://host/12/300.jpg", stored.getPhotoById(12).getImage("300"));

        // Setting the photos again with only photo 12 and saving must delete the row for 11, which
        // leaves one Photo row.
        stored.initPhotos(photos(12));
        stored.saveUser();
        assertEquals(1, new Select().from(Photo.class).execute().size());

        ChocoApplication.clearDBandMaps();
        assertNull(new Select().from(User.class).executeSingle());
    }

    @Test
    public void aMessageSavedTwiceIsStoredOnceAndGoesWithItsContact() throws Exception {
        OtherUser contact = new OtherUser();
        contact.uid = 5;
        contact.saveUser();
        for (int i = 0; i < 2; i++) {
            ChatMessage message = new ChatMessage();
            message.otherUser = contact;
            // Both messages carry id 42, so the second save replaces the first: one row remains,
            // holding "hello 1".
            message.initMessage(new JSONObject().put("id", 42).put("message", "hello " + i).put("type", "in"));
            message.save();
        }

        // The otherUser column is matched against the contact's row id from getId, not against uid
        // 5.
        ChatMessage stored = new Select().from(ChatMessage.class).where("otherUser = ?", contact.getId()).executeSingle();
        assertEquals(1, new Select().from(ChatMessage.class).execute().size());
        assertEquals("hello 1", stored.message);
        assertEquals(5, stored.otherUser.uid);

        ChocoApplication.clearDBandMaps();
        assertEquals(0, new Select().from(ChatMessage.class).execute().size());
    }
}
