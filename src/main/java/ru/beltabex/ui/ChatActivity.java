/*
 * Shows the conversation with one user, whose uid comes from the intent. The user is looked up in
 * the local database, and a bare record is created and saved when none exists. MessagesManager
 * pages reach the screen through a PagingAdapter that wraps a plain ArrayAdapter, and each page is
 * inserted at the top. bindMessage sets each row's alignment, text, time and one attachment image.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;

import java.util.List;

import ru.caramel.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.attach.AbstractAttach;
import ru.beltabex.data.attach.GiftAttach;
import ru.beltabex.data.attach.ImageAttach;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.chat.MessagesManager;

/**
 * The message history with one user, oldest at the top; older pages load when the top is
 * reached.
 */
public class ChatActivity extends BaseActivity {

    public static final String EXTRA_UID = "uid";

    private MessagesManager manager;

    private ArrayAdapter<ChatMessage> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);

        // A missing extra gives uid 0, which is then looked up or created like any other id.
        long uid = getIntent().getLongExtra(EXTRA_UID, 0);
        OtherUser otherUser = new Select().from(OtherUser.class).where("uid = ?", uid).executeSingle();
        if (otherUser == null) {
            otherUser = new OtherUser();
            otherUser.uid = uid;
            // Saved so the same local record is found the next time this chat opens.
            otherUser.saveUser();
        }
        setTitle(otherUser.name);
        manager = new MessagesManager(otherUser, null);

        // The base getView inflates the row and sets the message text from toString; bindMessage
        // then overwrites it with the real fields.
        adapter = new ArrayAdapter<ChatMessage>(this, R.layout.view_row_chat_message, R.id.message_text) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                bindMessage(row, getItem(position));
                return row;
            }
        };
        PagingAdapter endlessAdapter = new PagingAdapter(this, adapter, manager) {
            @Override
            protected void append(List page) {
                // An older page goes above what is shown.
                for (int i = page.size() - 1; i >= 0; i--) {
                    // Walking the page backwards while inserting at 0 keeps its order: page [a, b,
                    // c] above [d] yields [a, b, c, d].
                    adapter.insert((ChatMessage) page.get(i), 0);
                }
            }
        };
        endlessAdapter.setFromTop(true);
        ListView list = (ListView) findViewById(R.id.list);
        // Stacking from the bottom keeps the newest messages at the bottom of the screen, even
        // when the list is short.
        list.setStackFromBottom(true);
        list.setAdapter(endlessAdapter);
    }

    private void bindMessage(View row, ChatMessage message) {
        // Outgoing messages align to the end and all others to the start. Gravity is set on every
        // bind because rows are recycled.
        boolean out = message.type == ChatMessage.MESSAGE_TYPE_OUT;
        ((LinearLayout) row).setGravity(out ? Gravity.END : Gravity.START);
        ((TextView) row.findViewById(R.id.message_text)).setText(message.message);
        ((TextView) row.findViewById(R.id.message_time)).setText(message.getRelativeTime(this));
        ImageView attach = (ImageView) row.findViewById(R.id.message_attach);
        String attachUrl = null;
        // Only the last attachment is shown. An image gets its size slot filled with 300, while a
        // gift uses its source as is.
        for (AbstractAttach item : message.attachList) {
            attachUrl = item instanceof ImageAttach ? ((ImageAttach) item).url.replace("@", "300") : ((GiftAttach) item).src;
        }
        // Visibility is reset on every bind, so a recycled row never keeps an old attachment.
        attach.setVisibility(attachUrl != null ? View.VISIBLE : View.GONE);
        if (attachUrl != null) {
            ImageLoaderHelper.getInstance().loadAndDisplayImage(attachUrl, attach, R.drawable.img_attach_photo_stub,
                    true, 0, null, null, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
        }
    }
}
