/*
 * Shows a grid of one user's photos and, for the signed-in user, lets them add more. onCreate
 * picks the signed-in user or loads another user by uid from the local database, and the adapter
 * decides the grid's columns and cell size. In the user's own album, the first cell opens a
 * gallery-or-camera choice. The upload callbacks from the base class toggle the adapter's
 * uploading state, and on success they add the new photo to the user and save it.
 */
package ru.beltabex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.activeandroid.sebbia.query.Select;

import ru.caramel.app.R;
import ru.beltabex.adapter.UserPhotoAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;

/**
 * A user's photo album. The signed-in user's own album starts with the add tile (gallery or
 * camera); another user's album is read-only.
 */
public class UserPhotosActivity extends BaseUploadPhotoActivity {

    /**
     * Intent key of the long uid; without it onCreate falls back to the signed-in user.
     */
    public static final String EXTRA_UID = "uid";

    private UserPhotoAdapter adapter;

    /**
     * Opens the album of the user; the signed-in user gets the own album.
     */
    public static void open(Activity activity, AbstractUser user) {
        activity.startActivity(new Intent(activity, UserPhotosActivity.class).putExtra(EXTRA_UID, user.uid));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_photos);

        user = ChocoApplication.getInstance().getAccountService().getUser();
        // Defaults to the signed-in user's uid, so an intent without the extra opens the user's
        // own album.
        long uid = getIntent().getLongExtra(EXTRA_UID, user.uid);
        AbstractUser shown = user;
        // Any other uid is read from the OtherUser table, so that user must already be stored
        // locally; initORMData runs before its name and photos are used.
        if (uid != user.uid) {
            shown = new Select().from(OtherUser.class).where("uid = ?", uid).executeSingle();
            shown.initORMData();
        }
        setTitle(shown.name);

        adapter = new UserPhotoAdapter(shown);
        GridView grid = (GridView) findViewById(R.id.photos);
        // The column count and width come from the adapter, so the cells match the photo size it
        // draws.
        grid.setNumColumns(adapter.currentNumbersInRow);
        grid.setColumnWidth(adapter.getItemSize());
        grid.setAdapter(adapter);
        // A reference comparison: only the signed-in user object itself gets the click listener,
        // so other albums stay read-only.
        if (shown == user) {
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the add tile; taps are ignored during an upload, so the source
                    // dialog does not open again while one is running.
                    if (position == 0 && !adapter.inUploadingState) {
                        choosePhotoSource();
                    }
                }
            });
        }
    }

    private void choosePhotoSource() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.str_add_photo)
                .setItems(new CharSequence[]{getString(R.string.str_gallery), getString(R.string.str_camera)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 is the gallery and item 1 the camera, following the order
                                // of the array above.
                                if (which == 0) {
                                    openGallery();
                                } else {
                                    openCamera();
                                }
                            }
                        })
                .show();
    }

    @Override
    public void onPhotoUploadStarted() {
        adapter.inUploadingState = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPhotoUploadFinished(Photo uploadedPhoto) {
        // The photo goes to the signed-in user, because only the own album can start an upload.
        user.photos.add(uploadedPhoto);
        user.saveUser();
        adapter.inUploadingState = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPhotoUploadFailed() {
        adapter.inUploadingState = false;
        adapter.notifyDataSetChanged();
    }
}
