/*
 * Supplies square cells for a grid of one user's photos, sized from the screen width when the
 * adapter is built. When the user is not an OtherUser, position 0 is an add-photo cell and every
 * photo sits one position later; for an OtherUser, positions map straight onto the list. The
 * column count, cell size and image size are fixed in the constructor, so a later orientation
 * change needs a new adapter. The public inUploadingState and startPos fields are read on each
 * getView call.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;

public class UserPhotoAdapter extends BaseAdapter {
	
	public static int ALBUM_PHOTOS_NUMBER_IN_ROW = 3;
	/**
	 * Static and rewritten by every constructor, so all instances share the last value read.
	 */
	public static int sidePadding = 1;


    private boolean otherUserAlbums;
	/**
	 * Same list object as user.photos, so changes made to that list show up here.
	 */
	private List<Photo> photos;
	private final LayoutInflater mInflater;
	private int imageWidth;
    private int containerWidth;

	public boolean inUploadingState = false;
	public int startPos;

    public int currentNumbersInRow = ALBUM_PHOTOS_NUMBER_IN_ROW;


	public UserPhotoAdapter(AbstractUser user) {
        this.otherUserAlbums = user instanceof OtherUser;
        this.photos = user.photos;
        this.mInflater = (LayoutInflater)(ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		UserPhotoAdapter.sidePadding = ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.profile_photo_padding);
        // Landscape adds one column on tablets and three on phones, e.g. a base of 3 becomes 4 or
        // 6.
        currentNumbersInRow += (ChocoApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? (ChocoApplication.isTablet ? 1 : 3) : 0);
		// Cells are containerWidth wide and images leave sidePadding between columns: at 1080 px,
		// padding 2 and 3 columns, images are (1080 - 4) / 3 = 358 and cells are 360.
		imageWidth = (ChocoApplication.getInstance().displayMetrics.widthPixels - sidePadding * (currentNumbersInRow - 1)) / currentNumbersInRow;
        containerWidth = ChocoApplication.getInstance().displayMetrics.widthPixels / currentNumbersInRow;
	}

    public int getItemSize() {
        return containerWidth;
    }

	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}

	@Override
	public int getCount() {
		// Own albums count the add-photo cell on top of the photos; with a null list both cases
		// report one cell.
		return otherUserAlbums ? (photos != null ? photos.size() : 1) : (photos != null ? photos.size() + 1 : 1);
	}

	@Override
	public Photo getItem(int position) {
		return photos != null && position < photos.size() ? photos.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertedView, ViewGroup viewGroup) {
		// convertedView is not reused; each call inflates a new cell.
		View view = mInflater.inflate(R.layout.view_profile_photo, viewGroup, false);
		Holder photoHolder = new Holder();
		photoHolder.photo = (ImageView) view.findViewById(R.id.view_photo);
		photoHolder.addPhotoContainer = view.findViewById(R.id.add_photo);
		photoHolder.startPos = startPos;

		view.setTag(photoHolder);

		view.setLayoutParams(new AbsListView.LayoutParams(containerWidth, containerWidth));

        // True for the last column of a row, e.g. positions 2, 5 and 8 with 3 columns; those
        // images fill the whole cell width, while the others stop short to leave the gap.
        boolean isSided = (position + 1) % currentNumbersInRow == 0 ? true : false;
        final ViewGroup.LayoutParams photoImg = photoHolder.photo.getLayoutParams();
        final ViewGroup.LayoutParams addPhotoContainer = photoHolder.addPhotoContainer.getLayoutParams();
        photoImg.width = !isSided ? imageWidth : containerWidth;
        photoImg.height = imageWidth;
        addPhotoContainer.width = !isSided ? imageWidth : containerWidth;
        addPhotoContainer.height = imageWidth;

		if(position == 0 && !otherUserAlbums) {
			photoHolder.addPhotoContainer.setVisibility(View.VISIBLE);
			photoHolder.photo.setVisibility(View.GONE);
			view.findViewById(R.id.photo_loader_progress).setVisibility(inUploadingState ? View.VISIBLE : View.GONE);
		} else {
			view.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
			photoHolder.addPhotoContainer.setVisibility(View.GONE);
			photoHolder.photo.setVisibility(View.VISIBLE);
			
			// Own albums shift back by one to skip the add-photo cell.
			Photo item = getItem(otherUserAlbums ? position : (position - 1));
			if(item != null) {
				String picURL = item.getImage("300sq");
                ImageLoaderHelper.getInstance().loadAndDisplayImage(picURL, photoHolder.photo, R.drawable.img_attach_photo_stub,
                        true, ImageLoaderHelper.DEFAULT_FADE_DURABILITY, null, null, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
			}
		}



		
		return view;
	}
	
	public class Holder {
		ImageView photo;
		View addPhotoContainer;
		int startPos;
	}

}
