/*
 * Shows a grid of the users the SearchManager returns. onCreateView sizes the grid, puts an
 * adapter over the users list and starts a background task that runs the search for the signed-in
 * user. The manager calls back onFinish, which keeps the result in loaded, and the task's
 * onPostExecute then adds it to the adapter on the main thread. A failure shows the server's error
 * text as a toast instead.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.caramel.app.R;
import ru.beltabex.adapter.UserListAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.search.SearchManager;
import ru.beltabex.util.LPAsyncTask;

/**
 * A grid of the people the server offers; a tap opens that user's album.
 */
public class SearchFragment extends BaseFragment implements IManagerUsersCallback {

    /**
     * The click handler reads this list by position, so it relies on the adapter showing this same
     * list.
     */
    private final List<Object> users = new ArrayList<Object>();

    private UserListAdapter adapter;

    private List loaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.fragment_search, container, false);
        int columns = ChocoApplication.SEARCH_COLUMNS_COUNT;
        // The same computed width goes to the grid column and to the adapter, so the cells and the
        // photos they hold match in size.
        int photoWidth = ChocoApplication.getInstance().getSearchPhotoWidth(8, 4, columns);
        grid.setNumColumns(columns);
        grid.setColumnWidth(photoWidth);
        adapter = new UserListAdapter(getActivity(), users, photoWidth);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserPhotosActivity.open(getActivity(), UserListAdapter.getUser(users.get(position)));
            }
        });

        new LPAsyncTask<Void, Void, Void>(getActivity()) {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a pool thread; the result reaches this fragment through onFinish rather
                // than through the task's return value.
                new SearchManager(ChocoApplication.getInstance().getAccountService().getUser()).searchUsers(SearchFragment.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // loaded stays null if onFinish was never called, for example after onException,
                // and then nothing is added.
                if (loaded != null) {
                    adapter.addAll(loaded);
                }
            }
        }.executeInThreadPool();
        return grid;
    }

    @Override
    public void onFinish(List list) {
        loaded = list;
    }

    @Override
    public void onException(ChocoResponse response) {
        ChocoApplication.getInstance().showToast(response.strErr);
    }
}
