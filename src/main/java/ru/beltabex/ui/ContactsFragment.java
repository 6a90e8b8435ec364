/*
 * Lists the user's contacts page by page. reload puts in a new ContactListManager and a fresh
 * PagingAdapter around the same ContactListAdapter, which receives each page through addData. The
 * adapter is handed this fragment, which offers it chat opening, a tap gate and contact removal.
 * Removal deletes the contact on the server first and drops the row only on success.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.caramel.app.R;
import ru.beltabex.adapter.ContactListAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.chat.ContactListManager;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.view.FlingTouchInterceptView;

/**
 * The contact list: pages from ContactListManager, a tap opens the chat, a swiped row can be
 * deleted.
 */
public class ContactsFragment extends BaseFragment {

    private ContactListManager manager;

    private ContactListAdapter adapter;

    private ListView listView;

    /**
     * Gate for row taps: set from outside through setAllowItemClick and reopened on every resume.
     */
    private boolean allowItemClick = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        adapter = new ContactListAdapter(getActivity(), new ArrayList<OtherUser>(), this,
                (FlingTouchInterceptView) view.findViewById(R.id.touch_interceptor));
        // listView must be assigned before reload, because reload sets its adapter.
        reload();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        allowItemClick = true;
    }

    /**
     * Loads the list again from its first page.
     */
    public void reload() {
        // A new manager restarts paging from the first page, and clearing the shared item list
        // drops the old rows before the new adapter shows.
        manager = new ContactListManager();
        adapter.getItems().clear();
        // Setting a new PagingAdapter discards the old one together with its paging state.
        listView.setAdapter(new PagingAdapter(getActivity(), adapter, manager) {
            @Override
            protected void append(List page) {
                adapter.addData(page);
            }
        });
    }

    public boolean isAllowItemClick() {
        return allowItemClick;
    }

    public void setAllowItemClick(boolean allowItemClick) {
        this.allowItemClick = allowItemClick;
    }

    public void openChat(OtherUser user) {
        // Only the uid is passed; ChatActivity looks the user up again in the database.
        startActivity(new Intent(getActivity(), ChatActivity.class).putExtra(ChatActivity.EXTRA_UID, user.uid));
    }

    /**
     * Deletes the contact on the server, then from the list.
     */
    public void removeUser(final OtherUser user) {
        // A null user is ignored and no request is sent.
        if (user == null) {
            return;
        }
        new LPAsyncTask<Void, Void, ChocoResponse>(getActivity()) {
            @Override
            protected ChocoResponse doInBackground(Void... params) {
                return ChocoApplication.getInstance().getAccountService().deleteContact(user.uid);
            }

            @Override
            protected void onPostExecute(ChocoResponse response) {
                super.onPostExecute(response);
                if (response.ok) {
                    // Leaves delete mode before the removal, so no row stays marked at a stale
                    // position.
                    adapter.activeDeleteModePosition = -1;
                    adapter.removeItem(user.uid);
                    adapter.notifyDataSetChanged();
                } else {
                    // On failure the row stays and the server's error text is shown.
                    ChocoApplication.getInstance().showToast(response.strErr);
                }
            }
        }.executeInThreadPool();
    }
}
