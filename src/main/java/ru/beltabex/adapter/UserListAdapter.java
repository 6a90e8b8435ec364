/*
 * Binds one row layout for both users and meetings. getUser reduces each item to the user to show,
 * and getView fills in the avatar, name and age. A meeting row also gets its description, plus the
 * distance to the signed-in user, which is read from the account service on every bind.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.User;

/**
 * Rows of users (search, sympathies) or of meetings, which show their user, description and
 * distance from the signed-in user.
 */
public class UserListAdapter extends ArrayAdapter<Object> {

    private final int avatarSize;

    /**
     * avatarSize in pixels; 0 keeps the layout's size.
     */
    public UserListAdapter(Context context, List<?> items, int avatarSize) {
        // ArrayAdapter works on this list itself, so edits to it show after notifyDataSetChanged.
        // Resource 0 is enough because getView inflates its own layout.
        super(context, 0, (List<Object>) items);
        this.avatarSize = avatarSize;
    }

    public static AbstractUser getUser(Object item) {
        // A meeting stands for the user who offers it, so both kinds of row share one binding
        // path.
        return item instanceof Meeting ? ((Meeting) item).parentUser : (AbstractUser) item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; the find-by-id lookups below still run on every
        // bind.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.view_row_user, parent, false);
        Object item = getItem(position);
        AbstractUser user = getUser(item);
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        // Only a positive size is applied, to both width and height, so 120 gives a 120 by 120
        // avatar. Because avatarSize is final, a recycled row already carries the same value.
        if (avatarSize > 0) {
            avatar.getLayoutParams().width = avatarSize;
            avatar.getLayoutParams().height = avatarSize;
        }
        // The name set next gets the age appended only from 18 up: age 25 gives "<name>, 25",
        // while age 0 shows the name alone.
        ImageLoaderHelper.getInstance().setNormalAvatar(user, avatar, 0, true, null);
        ((TextView) row.findViewById(R.id.name)).setText(user.name + (user.age >= 18 ? ", " + user.age : ""));
        TextView info = (TextView) row.findViewById(R.id.info);
        // Visibility is reset on every bind because rows are recycled between user items and
        // meeting items.
        info.setVisibility(item instanceof Meeting ? View.VISIBLE : View.GONE);
        if (item instanceof Meeting) {
            User me = ChocoApplication.getInstance().getAccountService().getUser();
            // Without a signed-in user the distance line is dropped and only the description
            // shows.
            String distance = me != null ? ChocoApplication.getInstance().getDistanceText(user.getDistanceBetweenMeeting(me)) : null;
            info.setText(((Meeting) item).description + (distance != null ? "\n" + distance : ""));
        }
        return row;
    }
}
