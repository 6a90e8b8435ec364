/*
 * Drives real screens under Robolectric against the ApiServer: user creation and location choice,
 * the home drawer and its sections, push handling, the contact-list swipe, chat, paging lists, a
 * popup and the photo album. Actions go through views, touch events and tab switches. Results are
 * read from views, started intents, toasts, the app's static caches and the server's records.
 * waitUntil covers everything that loads in the background.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.GCMIntentService;
import ru.beltabex.backend.LongPollingClientService;
import ru.beltabex.backend.LongPollingObservable;
import ru.beltabex.manager.SympathyManager;
import ru.beltabex.ui.ChatActivity;
import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.LPDrawer;
import ru.beltabex.ui.PagingAdapter;
import ru.beltabex.ui.TabsFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.UserPhotosActivity;
import ru.beltabex.view.FlingListItemView;
import ru.beltabex.view.FlingTouchInterceptView;
import ru.caramel.app.R;

public class ScreensTest extends AppTestBase {

    /**
     * A lambda cannot assign a local variable, so the started intent is caught in a one-element
     * array while waiting.
     */
    private Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void click(AbsListView list, int position) {
        // The clicked row is a fresh view from the adapter, not the one on screen, which is enough
        // to trigger item-click listeners.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private UserHomeActivity home(int section) {
        signIn();
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        // The no-op wait drains the main looper, so work the section posted runs before the test
        // continues.
        home.showSection(section);
        waitUntil(() -> true);
        return home;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void createUserRefusesAnEmptyNameThenCreatesTheUserAndOpensHome() throws Exception {
        CreateUserMasterStep1 master = Robolectric.buildActivity(CreateUserMasterStep1.class).setup().get();
        // With the name empty, create only shows err_empty_name, and the server has no user for
        // this device id.
        master.findViewById(R.id.create).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.err_empty_name), ShadowToast.getTextOfLatestToast());
        assertNull(server.getUserIdForKey(ChocoApplication.android_id));

        ((EditText) master.findViewById(R.id.name)).setText("Maria");
        ((EditText) master.findViewById(R.id.location_search)).setText("Tve");
        ListView locations = (ListView) master.findViewById(R.id.locations);
        // Typing Tve runs a name lookup whose single result fills the list.
        waitUntil(() -> locations.getCount() == 1);
        click(locations, 0);
        assertEquals("Tver, Russia", text(master.findViewById(android.R.id.content), R.id.location));
        master.findViewById(R.id.create).performClick();

        assertEquals(UserHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The new user is found by the fixed device id set in AppTestBase. The chosen city is
        // stored as city_id 2 on the server and as cityName locally.
        long uid = server.getUserIdForKey(ChocoApplication.android_id);
        assertEquals("Maria", server.getUser(uid).getString("name"));
        assertEquals(2, server.getUser(uid).getLong("city_id"));
        assertEquals("Tver", app.getAccountService().getUser().cityName);
        assertEquals(ChocoApplication.APP_STATUS_USER_AUTH, app.getApplicationStatus());
    }

    @Test
    public void locationIsChosenCountryRegionCityInTurn() {
        CreateUserMasterStep1 master = Robolectric.buildActivity(CreateUserMasterStep1.class).setup().get();
        ListView locations = (ListView) master.findViewById(R.id.locations);
        // Step mode walks country, region and city in turn, replacing the list contents each time.
        master.findViewById(R.id.location_by_step).performClick();
        waitUntil(() -> locations.getCount() == 2);
        click(locations, 0);
        // The region list has 2 entries like the country list, so the wait also checks the first
        // name to know the list changed.
        waitUntil(() -> locations.getCount() == 2 && "Moscow Oblast".equals(locations.getItemAtPosition(0).toString()));
        click(locations, 1);
        waitUntil(() -> locations.getCount() == 1);
        click(locations, 0);
        assertEquals("Tver, Russia", text(master.findViewById(android.R.id.content), R.id.location));
    }

    @Test
    public void homeShowsTheDrawerStartsPollingAndTheSearchGridOpensAnAlbum() {
        UserHomeActivity home = home(UserHomeActivity.SECTION_SEARCH);
        assertTrue(home.findViewById(R.id.drawer_layout) instanceof LPDrawer);
        assertEquals(5, home.drawerAdapter.drawerList.getCount());
        assertEquals(LongPollingClientService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The search section's grid is the first child of content_frame.
        GridView grid = (GridView) ((android.view.ViewGroup) home.findViewById(R.id.content_frame)).getChildAt(0);
        waitUntil(() -> grid.getCount() == 23);
        assertEquals(ChocoApplication.SEARCH_COLUMNS_COUNT, grid.getNumColumns());
        // Position 1 holds uid 3, so its album opens with EXTRA_UID 3.
        click(grid, 1);
        Intent album = nextStarted();
        assertEquals(UserPhotosActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(3, album.getLongExtra(UserPhotosActivity.EXTRA_UID, 0));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletHomeKeepsTheSectionListShown() {
        try {
            UserHomeActivity home = home(UserHomeActivity.SECTION_SEARCH);
            assertNotNull(home.findViewById(R.id.tablet_layout));
            assertNull(home.findViewById(R.id.drawer_layout));
            assertEquals(5, ChocoApplication.SEARCH_COLUMNS_COUNT);
            app.switchStatusBarVisibility(home, false);
            assertEquals(View.VISIBLE, home.drawerAdapter.drawerList.getVisibility());
        } finally {
            // The tablet layout raises the static column count to 5; restoring 3 keeps later tests
            // on the phone value.
            ChocoApplication.SEARCH_COLUMNS_COUNT = 3;
        }
    }

    @Test
    public void homeActsOnPushData() {
        signIn();
        // Starting home with notification extras for a message from sender 2 makes it open
        // ChatActivity for uid 2.
        ActivityController<UserHomeActivity> controller = Robolectric.buildActivity(UserHomeActivity.class,
                new Intent(app, UserHomeActivity.class).putExtra(GCMIntentService.PARAM_NOTIFICATION, true)
                        .putExtra(GCMIntentService.PARAM_TYPE, ChocoApplication.PUSH_TYPE_MESSAGE)
                        .putExtra(GCMIntentService.PARAM_SENDER, "2")).setup();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(2, chat.getLongExtra(ChatActivity.EXTRA_UID, 0));

        UserHomeActivity home = controller.get();
        // Setting the push fields and cycling pause and resume makes home act on them again, here
        // by switching to the sympathy tabs.
        home.isStartedFromNotification = true;
        home.pushType = ChocoApplication.PUSH_TYPE_LIKES;
        controller.pause().resume();
        waitUntil(() -> true);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TabsFragment);
        assertEquals(app.getString(R.string.str_sympathies), home.getTitle().toString());
    }

    @Test
    public void contactsShowBadgeAndLastMessageASwipedRowIsDeletedAndATapOpensTheChat() {
        UserHomeActivity home = home(UserHomeActivity.SECTION_CONTACTS);
        ListView list = (ListView) home.findViewById(R.id.list);
        // Both the adapter count and the laid-out child count are awaited, since rows are read
        // through getChildAt.
        waitUntil(() -> list.getCount() == 3 && list.getChildCount() == 3);
        View ivan = list.getChildAt(0);
        assertEquals("Ivan, 22", text(ivan, R.id.view_row_chat_users_list_tv_name));
        assertEquals("My photo", text(ivan, R.id.view_row_chat_users_list_tv_message));
        assertEquals("3", text(ivan, R.id.msg_indicator));

        FlingTouchInterceptView interceptor = (FlingTouchInterceptView) home.findViewById(R.id.touch_interceptor);
        // The swipe starts 10 px inside the right edge, at the row's vertical middle.
        float y = ivan.getTop() + ivan.getHeight() / 2f;
        float startX = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        interceptor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, startX, y, 0));
        // Each move goes 100 px further left with no vertical change, past the touch slop. The
        // first move hands the gesture to the interceptor, and the rest slide the row.
        for (int step = 1; step <= 4; step++) {
            interceptor.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, startX - step * 100, y, 0));
        }
        // Releasing at dx -400 passes half the delete button's width, so the row stays open and
        // delete mode turns on.
        interceptor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, startX - 400, y, 0));
        FlingListItemView row = (FlingListItemView) ivan.findViewById(R.id.fling_msg_list_element_root);
        assertTrue(row.isFlinged);
        assertTrue(interceptor.deleteModeIsActive);

        // performClick skips touch dispatch, so the interceptor does not close the row first.
        row.findViewById(R.id.delete_btn).performClick();
        waitUntil(() -> list.getCount() == 2 && list.getChildCount() == 2);
        assertTrue(server.isContactDeleted(ME, 2));

        // After the delete, the first row is uid 4, and tapping its container opens that chat.
        list.getChildAt(0).findViewById(R.id.flinge_container).performClick();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(4, chat.getLongExtra(ChatActivity.EXTRA_UID, 0));
    }

    @Test
    public void chatListsTheHistoryOldestFirstAndMarksItRead() {
        signIn();
        Activity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_UID, 2L)).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.list);
        waitUntil(() -> list.getCount() == 4 && list.getChildCount() == 4);

        assertEquals("Hi Anna!", text(list.getChildAt(0), R.id.message_text));
        assertEquals("Hello Ivan", text(list.getChildAt(1), R.id.message_text));
        assertEquals("My photo", text(list.getChildAt(3), R.id.message_text));
        // Only the message with an attachment shows the attach view.
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.message_attach).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.message_attach).getVisibility());
        waitUntil(() -> server.unreadCount(ME, 2) == 0);
    }

    @Test
    public void meetingTabsListTheirPagesWithDistanceAndLoadTheNextPage() {
        UserHomeActivity home = home(UserHomeActivity.SECTION_MEETINGS);
        ListView list = (ListView) home.findViewById(R.id.list);
        // Tab 0 loads its first 10 meetings into the static cache; selecting the last row makes
        // the list request the remaining 3.
        waitUntil(() -> ChocoApplication.meetingsDataMap.get(0).size() == 10);
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> ChocoApplication.meetingsDataMap.get(0).size() == 13);
        // The page map keeps 13 for tab 0, the count loaded so far.
        assertEquals(Integer.valueOf(13), ChocoApplication.meeteingPageDataMap.get(0));

        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitUntil(() -> ChocoApplication.meetingsDataMap.get(1) != null && ChocoApplication.meetingsDataMap.get(1).size() == 1
                && list.getChildCount() == 1);
        String info = text(list.getChildAt(0), R.id.info);
        // The info text puts the description first and the distance last.
        assertTrue(info, info.startsWith("A walk in the park\n") && info.endsWith("m from you"));
    }

    @Test
    public void aTopPagingListShiftsItsRowsBelowThePendingRowAndCanLoadInPlace() {
        signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(activity);
        activity.setContentView(parent);
        // Two view types, with position 0 as type 1, show whether the paging adapter shifts types
        // along with items.
        ArrayAdapter<Object> users = new ArrayAdapter<Object>(activity, 0) {
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 1 : 0;
            }
        };
        // append receives each loaded page and adds it to the wrapped adapter.
        PagingAdapter paging = new PagingAdapter(activity, users, new SympathyManager(SympathyManager.TYPE_I_LIKED)) {
            @Override
            protected void append(List page) {
                users.addAll(page);
            }
        };
        // From the top, the pending row sits at position 0 and the wrapped rows move down by one.
        // Item 1 is the wrapped item 0, and position 1 reports the type of the wrapped position 0,
        // which is 1.
        paging.setFromTop(true);
        paging.getView(0, null, parent);
        waitUntil(() -> users.getCount() == 20 && paging.pendingView == null);
        assertNull(paging.getItem(0));
        assertSame(users.getItem(0), paging.getItem(1));
        assertEquals(1, paging.getItemViewType(1));

        // Run outside the background, the second page of 3 loads in place, giving 23.
        paging.setRunInBackground(false);
        paging.getView(0, null, parent);
        waitUntil(() -> paging.pendingView == null);
        assertEquals(23, users.getCount());
    }

    @Test
    public void sympathyTabsPageAndReloadAfterALikeEvent() {
        UserHomeActivity home = home(UserHomeActivity.SECTION_SYMPATHY);
        ListView list = (ListView) home.findViewById(R.id.list);
        waitUntil(() -> ChocoApplication.sympathyDataMap.get(0).size() == 20);
        // Selecting the last row of tab 0 loads the remaining 3 sympathies.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> ChocoApplication.sympathyDataMap.get(0).size() == 23);
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitUntil(() -> ChocoApplication.sympathyDataMap.get(1) != null && ChocoApplication.sympathyDataMap.get(1).size() == 5);

        // After this like, tab 1's list on the server grows from 5 to 6, and the broadcast carries
        // a like_new event to the observable.
        server.like(7, ME);
        app.sendBroadcast(new Intent(LongPollingObservable.BROADCAST_ACTION)
                .putExtra(LongPollingObservable.EXP_DATA, "{\"errno\":0,\"events\":[{\"type\":\"like_new\"}]}"));
        waitUntil(() -> app.getLongPollingObservable().changedSympahty);
        // Leaving and resuming the app makes it reload tab 1, after which changedSympahty is
        // cleared.
        app.setResumed(false);
        app.setResumed(true);
        waitUntil(() -> ChocoApplication.sympathyDataMap.get(1) != null && ChocoApplication.sympathyDataMap.get(1).size() == 6);
        assertTrue(!app.getLongPollingObservable().changedSympahty);
    }

    @Test
    public void theGeoAbsentPopupLeadsToTheLocationSettings() {
        UserHomeActivity home = home(UserHomeActivity.SECTION_SEARCH);
        app.showEnableLocationServcesPopup(home);
        // The popup is held in the static currentPopupWindow and identified by its info tag.
        waitUntil(() -> ChocoApplication.currentPopupWindow != null && ChocoApplication.currentPopupWindow.isShowing());
        assertEquals(ru.beltabex.data.Constants.GEO_IS_ABSENT_POPUP_INFO_TAG, ChocoApplication.currentPopupWindow.getInfoTag());

        ChocoApplication.currentPopupWindow.getContentView().findViewById(R.id.enable_geo_btn).performClick();

        // The enable button opens the location source settings and clears both the popup reference
        // and the in-progress flag.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        assertNull(ChocoApplication.currentPopupWindow);
        assertTrue(!ChocoApplication.popupWindowInProgress);
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff66aa33);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Request code the test passes to onActivityResult for a gallery pick.
     */
    private static final int GALLERY_PICTURE = 1001;

    @Test
    public void aGalleryPickIsUploadedIntoTheOwnAlbumAndATooSmallOneIsRefused() throws Exception {
        signIn();
        UserPhotosActivity album = Robolectric.buildActivity(UserPhotosActivity.class).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.photos);
        // The own album shows one cell beyond the photos: 3 cells now, and 4 once a third photo is
        // stored.
        assertEquals(3, grid.getCount());

        click(grid, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(album).getNextStartedActivityForResult().intent.getAction());

        File rotated = new File(app.getCacheDir(), "rotated.jpg");
        Files.write(rotated.toPath(), jpeg(640, 480));
        // The picked file carries EXIF orientation rotate 90, and the stored server copy is
        // expected to keep that tag.
        ExifInterface exif = new ExifInterface(rotated.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri picked = Uri.parse("content://media/external/images/1");
        // The content URI is served from the registered stream, as a gallery pick would be.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Files.readAllBytes(rotated.toPath())));
        album.onActivityResult(GALLERY_PICTURE, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(() -> grid.getCount() == 4);
        JSONArray photos = server.getUser(ME).getJSONArray("photos");
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(new ByteArrayInputStream(
                server.getPhotoFile(photos.getLong(photos.length() - 1)))).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // Distinct left edges and a hit at (10, 10) show that the grid was laid out in columns.
        assertNotEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(1).getLeft());
        assertEquals(0, grid.pointToPosition(10, 10));
        assertEquals(3, server.getUser(ME).getJSONArray("photos").length());
        assertEquals(3, app.getAccountService().getUser().photos.size());

        Uri tooSmall = Uri.parse("content://media/external/images/2");
        shadowOf(app.getContentResolver()).registerInputStream(tooSmall, new ByteArrayInputStream(jpeg(100, 10)));
        // A 100 by 10 picture is refused with a toast, and the grid keeps 4 cells.
        album.onActivityResult(GALLERY_PICTURE, Activity.RESULT_OK, new Intent().setData(tooSmall));
        waitUntil(() -> app.getString(R.string.err_cant_image_too_small).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, grid.getCount());
    }

    @Test
    public void anotherUsersAlbumIsReadOnly() {
        signIn();
        // A search with a null callback stores the other users' rows before the album for uid 3
        // opens.
        new ru.beltabex.manager.search.SearchManager(app.getAccountService().getUser()).searchUsers(null);
        UserPhotosActivity album = Robolectric.buildActivity(UserPhotosActivity.class,
                new Intent(app, UserPhotosActivity.class).putExtra(UserPhotosActivity.EXTRA_UID, 3L)).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.photos);
        waitUntil(() -> grid.getChildCount() == 1);
        assertEquals(1, grid.getCount());
        // Another user's album hides the add cell, and clicking a cell opens no dialog.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.add_photo).getVisibility());
        click(grid, 0);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
