/*
 * Drives the paging managers directly against the ApiServer. Each test checks both what they hand
 * to an IManagerUsersCallback and what they leave in the ActiveAndroid tables. The tests assert on
 * the Collector right after each call, so these calls deliver their result before returning. Only
 * server-side changes such as unread counts are polled.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.location.Location;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.LocationByStepManager;
import ru.beltabex.manager.LocationManager;
import ru.beltabex.manager.SympathyManager;
import ru.beltabex.manager.chat.ContactListManager;
import ru.beltabex.manager.chat.MessagesManager;
import ru.beltabex.manager.search.MeetingsManager;
import ru.beltabex.manager.search.SearchManager;

/**
 * The managers against the server stand-in: paging, what they store, and their error paths.
 */
public class ManagersTest extends AppTestBase {

    /**
     * Keeps what a manager hands over: each list (null for "nothing more") and each error.
     */
    static class Collector implements IManagerUsersCallback {
        /**
         * One entry per onFinish call, in order; last reads the most recent one.
         */
        final List<List> pages = new ArrayList<List>();
        final List<ChocoResponse> errors = new ArrayList<ChocoResponse>();

        @Override
        public void onFinish(List list) {
            pages.add(list);
        }

        @Override
        public void onException(ChocoResponse response) {
            errors.add(response);
        }

        List last() {
            return pages.get(pages.size() - 1);
        }
    }

    @Test
    public void sympathyPagesUntilTheServerHasNoMore() {
        signIn();
        SympathyManager liked = new SympathyManager(SympathyManager.TYPE_I_LIKED);
        Collector callback = new Collector();

        // The first page has 20 users and more follow. The second has 3 and ends paging, and a
        // further call hands over null.
        liked.nextPage(callback);
        assertEquals(20, callback.last().size());
        assertTrue(liked.isNext());
        liked.nextPage(callback);
        assertEquals(3, callback.last().size());
        assertFalse(liked.isNext());
        liked.nextPage(callback);
        assertNull(callback.last());

        SympathyManager mutual = new SympathyManager(SympathyManager.TYPE_MUTUAL);
        mutual.nextPage(callback);
        assertEquals(5, callback.last().size());
        // Loading a page also stores its users, so uid 6 is in the table afterwards.
        assertNotNull(new Select().from(OtherUser.class).where("uid = ?", 6).executeSingle());
    }

    @Test
    public void aFailedSympathyReplyKeepsTheOffsetForARetry() {
        signIn();
        server.stop();
        SympathyManager liked = new SympathyManager(SympathyManager.TYPE_I_LIKED);
        Collector callback = new Collector();

        liked.nextPage(callback);

        assertEquals(1, callback.errors.size());
        assertEquals("Connection failed", callback.errors.get(0).strErr);
        assertTrue(callback.pages.isEmpty());
        // On failure the offset stays at 0 and isNext stays true, so the next call requests the
        // same page again.
        assertEquals(Integer.valueOf(0), liked.offset);
        assertTrue(liked.isNext());
    }

    @Test
    public void contactsEndOnAShortPageAndKeepTheStoredRow() {
        signIn();
        ContactListManager contacts = new ContactListManager();
        Collector callback = new Collector();

        contacts.nextPage(callback);

        List<OtherUser> users = callback.last();
        // A page of 3 ends the contact list after one request.
        assertEquals(3, users.size());
        assertEquals(2, users.get(0).uid);
        assertEquals(3, users.get(0).newmessage);
        assertFalse(contacts.isNext());

        Long storedId = users.get(0).getId();
        // A fresh manager loading the same contact reuses the stored row, keeping its database id
        // rather than adding a duplicate.
        new ContactListManager().nextPage(callback);
        assertEquals(storedId, ((OtherUser) callback.last().get(0)).getId());
    }

    @Test
    public void aContactPageWithoutDataIsAnError() {
        // Without sign-in and with the server down, the contact manager reports one error and,
        // unlike the sympathy manager, stops paging.
        server.stop();
        ContactListManager contacts = new ContactListManager();
        Collector callback = new Collector();

        contacts.nextPage(callback);

        assertEquals(1, callback.errors.size());
        assertFalse(contacts.isNext());
    }

    @Test
    public void messagesAreStoredReusedByMuidAndMarkedRead() {
        signIn();
        // Loading contacts first stores uid 2's row, which MessagesManager is built from.
        new ContactListManager().nextPage(new Collector());
        OtherUser ivan = new Select().from(OtherUser.class).where("uid = ?", 2).executeSingle();
        Collector callback = new Collector();

        MessagesManager messages = new MessagesManager(ivan, null);
        messages.loadMessages(callback);

        // History comes oldest first; the second message is outgoing, and the fourth carries one
        // attachment.
        List<ChatMessage> history = callback.last();
        assertEquals(4, history.size());
        assertEquals("Hi Anna!", history.get(0).message);
        assertEquals(ChatMessage.MESSAGE_TYPE_OUT, history.get(1).type);
        assertEquals("My photo", history.get(3).message);
        assertEquals(1, history.get(3).attachList.size());
        // The server's unread count reaches zero only after loadMessages returns, so it is polled.
        waitUntil(() -> server.unreadCount(ME, 2) == 0);

        new MessagesManager(ivan, null).loadMessages(callback);
        // A second load matches messages by muid and reuses their rows, so the table still holds 4
        // for this contact.
        assertEquals(history.get(0).getId(), ((ChatMessage) callback.last().get(0)).getId());
        assertEquals(4, new Select().from(ChatMessage.class).where("otherUser = ?", ivan.getId()).execute().size());
    }

    @Test
    public void meetingsOfOthersPageByTheirCountAndMineGoToTheUser() {
        signIn();
        // Type 0 lists other users' meetings in pages of 10, so 13 meetings arrive as 10 then 3;
        // type 1 lists the signed-in user's own meetings.
        MeetingsManager others = new MeetingsManager(0);
        Collector callback = new Collector();

        others.nextPage(callback);
        List<Meeting> first = callback.last();
        assertEquals(10, first.size());
        assertEquals(2, first.get(0).parentUser.uid);
        assertEquals("Coffee near the centre, meeting 2", first.get(0).description);
        assertTrue(others.isNext());
        others.nextPage(callback);
        assertEquals(3, callback.last().size());
        assertFalse(others.isNext());

        MeetingsManager mine = new MeetingsManager(1);
        mine.nextPage(callback);
        Meeting own = (Meeting) callback.last().get(0);
        // Own meetings point at the very account user object, and loading them sets that user's
        // meetings location.
        assertSame(app.getAccountService().getUser(), own.parentUser);
        assertEquals(55.751, app.getAccountService().getUser().getMeetingsLocation().getLatitude(), 1e-9);
        assertFalse(mine.isNext());
    }

    @Test
    public void searchGivesEveryoneElseOnce() {
        signIn();
        SearchManager search = new SearchManager(app.getAccountService().getUser());
        Collector callback = new Collector();

        search.searchUsers(callback);

        // Search returns all 23 other users in one call yet leaves isNext true, and the table ends
        // with exactly 23 rows.
        assertEquals(23, callback.last().size());
        assertTrue(search.isNext());
        assertEquals(23, new Select().from(OtherUser.class).execute().size());
    }

    @Test
    public void locationByNameNeedsThreeLetters() {
        LocationManager byName = new LocationManager(LocationManager.TYPE_FILTER_CITY);
        Collector callback = new Collector();

        // Under three letters no lookup runs: the returned list is empty and the callback is not
        // called.
        byName.setNameSuggestion("Mo");
        assertTrue(byName.getLocationList(callback).isEmpty());
        assertTrue(callback.pages.isEmpty());

        // Matching ignores case, and the list returned is the same object passed to onFinish.
        byName.setNameSuggestion("mos");
        List<Location> found = byName.getLocationList(callback);
        assertEquals(1, found.size());
        assertEquals("Moscow, Russia", found.get(0).toString());
        assertEquals(10, found.get(0).getRegion().id);
        assertSame(found, callback.last());
    }

    @Test
    public void locationByStepListsTheChildrenOfTheChosenParent() {
        // Each level lists the children of its parent: countries under 0, regions under 104884,
        // and cities under region 11.
        assertEquals(2, new LocationByStepManager(LocationByStepManager.TYPE_FILTER_COUNTRY, 0, 0).getLocationList().size());
        List<Location> regions = new LocationByStepManager(LocationByStepManager.TYPE_FILTER_REGION, 104884, 0).getLocationList();
        assertEquals(2, regions.size());
        assertEquals("Tver Oblast", regions.get(1).toString());
        List<Location> cities = new LocationByStepManager(LocationByStepManager.TYPE_FILTER_CITY, 104884, 11).getLocationList();
        assertEquals(1, cities.size());
        assertEquals("Tver", cities.get(0).getCity().getName());
    }
}
