/*
 * Loads the message history with one other user in pages of 20, stores each message in the
 * database and hands each page to the caller's callback, after first notifying a separate scroll
 * callback. currentMessagesNumber is the server offset of the next page and grows by the number of
 * messages returned. more, together with the 2500 limit, decides through isNext whether further
 * pages load. Requests are serialized on a private lock, and after each parsed page the server is
 * asked in the background to mark the conversation read.
 */
package ru.beltabex.manager.chat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.ILoadingManager;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.util.LPAsyncTask;

public class MessagesManager implements ILoadingManager  {

    private static final String TAG = MessagesManager.class.getSimpleName();

    public static final int LOAD_MESSAGES_PER_PAGE = 20;
    /**
     * isNext allows a load while the count is at most this value, so the final page can push the
     * count to 2520.
     */
    private static final int TOTAL_MESSAGES_NUMBER = 2500;

    /**
     * This is 0 after an error, a missing array or an empty page, and 1 whenever a message array
     * parses. setMore lets the owner override it.
     */
    private int more = 1;

    public int currentMessagesNumber;
    /**
     * The value stays -1 until the first successfully parsed page.
     */
    public int currentDBOffset = -1;

    private Object lock = new Object();
    private OtherUser otherUser;

    /**
     * This callback receives onFinish(null) after each parsed page, before the main callback gets
     * the messages.
     */
    IManagerUsersCallback callbackForScroll;

    public MessagesManager(OtherUser otherUser, IManagerUsersCallback callbackForScroll) {
        super();
        this.callbackForScroll = callbackForScroll;
        this.otherUser = otherUser;
    }

    public void loadMessages(IManagerUsersCallback callback) {
        // The second condition lets the first page, at offset 0 or below, load even when isNext is
        // false, for example after setMore(0).
        if(isNext() || currentMessagesNumber <= 0) {
            synchronized (lock) {
                Log.e(TAG, "---about to load messages starting from "+currentMessagesNumber);
                try{
                    ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadMessages(otherUser.uid, currentMessagesNumber, LOAD_MESSAGES_PER_PAGE);
                    parseMessage(response, callback);
                } catch(Exception e1) {
                    // An exception from the service call is only logged, so the callback is not
                    // invoked in that case.
                    Log.e(TAG, "", e1);
                }
            }
        }
    }

    private void parseMessage(ChocoResponse response, IManagerUsersCallback callback) {
        try{
            if(response.errno != 0) {
                callback.onException(new ChocoResponse(response.errno, response.strErr, response.strServerResponse));
                more = 0;
            } else {
                // Two keys are tried for the array, "messages" first and then "mess".
                JSONArray jsArrayMessages = response.jsResponse.optJSONArray("messages");
                if(jsArrayMessages == null) {
                    jsArrayMessages = response.jsResponse.optJSONArray("mess");
                    if(jsArrayMessages == null) {
                        callback.onException(new ChocoResponse(-1,
                                ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                        more = 0;
                        return;
                    }
                }
                more = 1;

                // newest message already stored for this user
                final ChatMessage lastMessage = new Select().from(ChatMessage.class).where("otherUser = ?", otherUser.getId()).limit(1).orderBy("timestamp DESC").executeSingle();

                ChatMessage chatMessage;
                final List<ChatMessage> messages = new ArrayList<ChatMessage>();
                final int count = jsArrayMessages != null ? jsArrayMessages.length() : 0;
                // The loop walks the array from its last element to its first, so messages are
                // saved and added in reverse of the server's order.
                for (int i = count - 1; i >= 0; i--) {
                    // Each message is matched to its stored row by id, so reloading a page updates
                    // rows instead of duplicating them; a missing id becomes -1.
                    chatMessage = new Select().from(ChatMessage.class).where("muid = ?", jsArrayMessages.getJSONObject(i).optLong("id", -1)).executeSingle();

                    if (chatMessage == null) {
                        chatMessage = new ChatMessage();
                        chatMessage.otherUser = otherUser;
                    }
                    chatMessage.sent = true;
                    chatMessage.initMessage(jsArrayMessages.getJSONObject(i));

                    // reached the newest stored message
                    if (lastMessage != null && chatMessage.muid == lastMessage.muid) {
                        // For example, with currentMessagesNumber at 20 and a match at index 3,
                        // this gives 24.
                        currentDBOffset = currentMessagesNumber + i + 1;
                        Log.w("TEST", "getWrappedAdapter: currentDBOffset = " + currentDBOffset);
                    }

                    chatMessage.save();

                    messages.add(chatMessage);
                }

                if (messages.size() == 0) {
                    more = 0;
                }

                if (currentMessagesNumber <= currentMessagesNumber + messages.size()) {
                    // The request runs with a null callback, so nothing is notified when the read
                    // mark completes.
                    markAllMessagesAsReaded(null);
                }

                if(callbackForScroll != null) {
                    callbackForScroll.onFinish(null);
                }

                // advance the current messages position and hand the messages to the callback
                currentMessagesNumber += messages.size();
                // This overwrites any value set in the loop, so after each successful page
                // currentDBOffset equals currentMessagesNumber.
                currentDBOffset = currentMessagesNumber;

                callback.onFinish(messages);
            }
        } catch(Exception e) {
            Log.e(TAG, "", e);
            // Unlike the catch in loadMessages, this path reaches the callback and forwards the
            // received server response.
            callback.onException(new ChocoResponse(-1,
                    ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
        }
    }

    public void markAllMessagesAsReaded(IManagerUsersCallback callback) {
        new LPAsyncTask<Void, Void, Void>(ChocoApplication.getInstance()) {
            @Override
            protected void onPreExecute() {
                // The flag is cleared before the superclass's onPreExecute runs.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                ChocoApplication.getInstance().getAccountService().markAllMessagesAsReaded(otherUser.uid);
                // The callback is invoked from doInBackground, right after the service call
                // returns, rather than from a post-execute step.
                if (callback != null) {
                    callback.onFinish(null);
                }
                return null;
            }
        }.executeInThreadPool();
    }

    @Override
    public boolean isNext() {
        Log.e(TAG, "about to load messages isNext " + (more == 1 && currentMessagesNumber <= TOTAL_MESSAGES_NUMBER));
        return more == 1 && currentMessagesNumber <= TOTAL_MESSAGES_NUMBER;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        // The end of paging is reported as onFinish(null) rather than as an exception.
        if(!isNext()) {
            callback.onFinish(null);
        } else {
            loadMessages(callback);
        }
    }

    public void setMore(int more) {
        // Setting this to 0 stops nextPage, but loadMessages still loads when
        // currentMessagesNumber is 0 or less.
        this.more = more;
    }
}
