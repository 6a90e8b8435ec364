package ru.beltabex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.ContactsFragment;
import ru.beltabex.view.FlingListItemView;
import ru.beltabex.view.FlingTouchInterceptView;

/**
 * Lists contacts as rows that can be swiped open to show a delete button.
 */
public class ContactListAdapter extends BaseAdapter implements IAddData<OtherUser>, FlingListItemView.OnDeleteButtonTouch {

	private static final String TAG = "ChatUsersListAdapter";
	private ArrayList<OtherUser> mUsers;
	private final LayoutInflater mInflater;
	private Context mContext;
	private ContactsFragment parentFragment;
	public int activeDeleteModePosition = -1;
	private WeakReference<FlingTouchInterceptView> touchInterceptorView;
	private int avatarSize;
	
	public ContactListAdapter(Context context, ArrayList<OtherUser> users, Fragment parent, FlingTouchInterceptView touchInterceptorView) {
		mContext = context;
		// The caller's list is kept by reference. addData, addNewContact and removeItem change it
		// without notifying, so the caller must call notifyDataSetChanged.
		mUsers = users;
		this.parentFragment = (ContactsFragment) parent;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Held weakly so the adapter does not keep the view alive. Every use checks get() for
		// null.
		this.touchInterceptorView = new WeakReference<FlingTouchInterceptView>(touchInterceptorView);

		avatarSize = ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
	}
	
	public ArrayList<OtherUser> getItems() {
		return mUsers;
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public OtherUser getItem(int position) {
		// Positions past the end yield null, and getView then builds no row for them.
		return getCount() == 0 || position >= getCount() ? null : mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids follow position, so they shift when addNewContact inserts at 0.
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final OtherUser user = getItem(position);
		if (user != null) {
			Holder holder;
			
			// wr is always null, so every call inflates a fresh row and convertView is not reused.
			WeakReference<View> wr = null;

			// Пытаемся достать старый вью
			if (wr != null && wr.get() != null) {
				convertView = wr.get();
				holder = (Holder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.view_row_contact_list, parent, false);
				
				holder = new Holder();
				holder.name = (TextView) convertView.findViewById(R.id.view_row_chat_users_list_tv_name);
				holder.message = (TextView) convertView.findViewById(R.id.view_row_chat_users_list_tv_message);
				holder.online = (ImageView) convertView.findViewById(R.id.online);
				holder.img = (ImageView) convertView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
				holder.userDeletedMark = ((TextView) convertView.findViewById(R.id.user_is_deleted));
				holder.badge = (BadgeView) convertView.findViewById(R.id.msg_indicator);
				holder.messageTime = (TextView) convertView.findViewById(R.id.messageTime);
				holder.flingView = (FlingListItemView) convertView.findViewById(R.id.fling_msg_list_element_root);
				convertView.setTag(holder);
			}

			if (touchInterceptorView.get() != null) {
				touchInterceptorView.get().addTouchListener((ViewGroup) convertView);
			}
			// The listener is bound to this row's position, which onDeleteButtonTouch receives.
			holder.flingView.addOnDeleteButtonTouchListener(position, this);
			
			// Only the row at activeDeleteModePosition stays swiped open; -1 means none. All other
			// rows are reset to closed.
			if (activeDeleteModePosition != position) {
				holder.flingView.resetViewState(holder.flingView.findViewById(R.id.flinge_container), false, true, false);
			} else {
				if(touchInterceptorView.get() != null) {
					touchInterceptorView.get().deleteModeIsActive = true;
				}
				holder.flingView.deleteModeIsActive = true;
				holder.flingView.isFlinged = true;
				
				holder.flingView.resetViewState(holder.flingView.findViewById(R.id.flinge_container), false, false, false);
			}
			
			try {
				// Age is shown only from 18 up: age 25 gives "name, 25", while age 17 or 0 gives
				// the name alone.
				holder.name.setText(user.name + (user.age >= 18 ? ", " + user.age : ""));
				if(user.newmessage > 0){
					holder.badge.setVisibility(View.VISIBLE);
					holder.badge.setBadgeBackgroundColor(0xFFFF4444);
					holder.badge.setText(String.valueOf(user.newmessage));
					holder.badge.setTextSize(12);
					RelativeLayout root = (RelativeLayout) convertView.findViewById(R.id.fling_msg_list_element_root);
					root.setBackgroundColor(Color.parseColor("#0A000000"));
				}else{
					holder.badge.setVisibility(View.INVISIBLE);
					RelativeLayout root = (RelativeLayout) convertView.findViewById(R.id.fling_msg_list_element_root);
					root.setBackgroundColor(0);
				}

				holder.online.setBackgroundResource(user.online ? R.drawable.round_online_icon_background : R.drawable.round_offline_icon_background);
	

				
				String lastMessage = user.lastMessage;
				// Hits the local database on every bind. A stored last message overrides
				// user.lastMessage.
				OtherUser bd_user = new Select().from(OtherUser.class).where("uid = ?", user.uid).executeSingle();
				if (bd_user != null) {
					ChatMessage lastMessageBase = new Select().from(ChatMessage.class).where("otherUser = ?", bd_user.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
					if (lastMessageBase != null) {
						lastMessage = lastMessageBase.message;
					}
				}

				if (user.lastMessageTime > 0) {
					String text = ChocoApplication.getInstance().getRelativeTime(user.lastMessageTime);
					holder.messageTime.setText(Html.fromHtml(text));
					holder.messageTime.setVisibility(View.VISIBLE);
				} else {
					holder.messageTime.setVisibility(View.GONE);
				}
				
				ChatMessage cm = new ChatMessage();
				// A message may be JSON. Text that does not parse is shown raw, and null, empty or
				// the literal "null" show blank.
				if (lastMessage != null && !lastMessage.isEmpty() && !"null".equals(lastMessage)) {
					try {
						JSONObject obj = new JSONObject(lastMessage);
						cm.initMessage(obj);
					} catch (Exception e) {
						cm.message = lastMessage;
					}
					
				} else {
					cm.message = "";
				}

				// toString drops the markup that fromHtml parsed.
				holder.message.setText(Html.fromHtml(cm.message).toString());
				if (user.isDeleted()) {
					holder.online.setVisibility(View.GONE);

					holder.userDeletedMark.setVisibility(View.VISIBLE);
					// This clears the avatar URL on the shared model object itself, not only in
					// this row.
					user.avatarURL = "";
					ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, ImageLoaderHelper.DEFAULT_FADE_DURABILITY, null, null);
				} else {
					holder.userDeletedMark.setVisibility(View.GONE);
					ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, ImageLoaderHelper.DEFAULT_FADE_DURABILITY, null, null);

				}
				
			} catch (Exception e) {
				// Any binding error is only logged, and the partly bound row is still returned.
				Log.e(TAG, "", e);
			}
			
			holder.flingView.findViewById(R.id.flinge_container).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// After opening a chat, clicks stay disabled until the fragment allows them
					// again, so a double tap opens one chat.
					if (parentFragment != null && parentFragment.isAllowItemClick() && 
							ChocoApplication.getInstance().getAccountService().getUser().chatWithoutLiveIsAllow()) {
						parentFragment.openChat(user);
						parentFragment.setAllowItemClick(false);
					}
				}
			});
		}

		// With no user, the given convertView is returned, or an empty LinearLayout when there is
		// none.
		if (convertView == null) {
			convertView = new LinearLayout(mContext);
		}

		return convertView;
	}

	
	
	private class Holder {
		TextView name;
		TextView message;
		TextView messageTime;
		ImageView online;
		ImageView img;
		TextView userDeletedMark;
		BadgeView badge;
		FlingListItemView flingView;
	}

	@Override
	public void onDeleteButtonTouch(int position) {
		if (touchInterceptorView.get() != null) {
			// Locks markToRemove while marking every registered row.
			synchronized (touchInterceptorView.get().markToRemove) {
				touchInterceptorView.get().markToRemove.clear();

				for (ViewGroup vg : touchInterceptorView.get().getListenersList().keySet()) {
					touchInterceptorView.get().markToRemove.put(vg, vg);
				}
			}
		}
		if (parentFragment != null) {
			// getItem yields null for a position past the end, and that null is passed on.
			parentFragment.removeUser(getItem(position));
		}
		
	}
		
	public void removeItem(long uid) {
		int index = -1;
		for (int i = 0; i < mUsers.size(); i++) {
			// Only the first entry with this uid is removed.
			if (mUsers.get(i).uid == uid) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			mUsers.remove(index);
		}
	}

	@Override
	public int addData(Collection<? extends OtherUser> data) {
		mUsers.addAll(data);
		return mUsers.size();
	}
	
	public int addNewContact(OtherUser user) {
		// New contacts go to the top of the list.
		mUsers.add(0, user);
		return mUsers.size();
	}
		
}
