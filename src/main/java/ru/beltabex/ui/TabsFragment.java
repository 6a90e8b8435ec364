/*
 * Shows one of two paged lists behind a two-tab TabHost: meetings or sympathies, depending on the
 * argument. The items and page offsets of each list live in static maps on ChocoApplication, keyed
 * by tab index, so a new fragment continues from what earlier instances loaded. showTab builds one
 * PagingAdapter per tab when it is first needed. Its manager starts at the stored offset and
 * writes the new offset back after each appended page. onPostResume clears the maps and adapters
 * when the long-poll observable flags a change.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.caramel.app.R;
import ru.beltabex.adapter.UserListAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.LongPollingObservable;
import ru.beltabex.manager.ILoadingManager;
import ru.beltabex.manager.SympathyManager;
import ru.beltabex.manager.search.MeetingsManager;

/**
 * Meetings (tab 0: others', tab 1: mine) or sympathies (I liked, mutual), each tab paged by its
 * manager. Loaded pages stay cached in ChocoApplication until a long-poll event marks them changed.
 */
public class TabsFragment extends BaseFragment {

    private static final String ARG_MEETINGS = "meetings";

    private boolean meetings;

    /**
     * Tab index to the list of loaded items. It is shared through ChocoApplication, so clearing it
     * affects every fragment of the same kind.
     */
    private Map dataMap;

    /**
     * Tab index to the manager offset reached so far; it is written after every appended page.
     */
    private Map<Integer, Integer> pageMap;

    /**
     * One adapter per tab, indexed like the tabs (0 or 1); null means it is rebuilt from the
     * cached data on the next showTab.
     */
    private final PagingAdapter[] adapters = new PagingAdapter[2];

    private TabHost tabHost;

    private ListView listView;

    public static TabsFragment newInstance(boolean meetings) {
        TabsFragment fragment = new TabsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_MEETINGS, meetings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        meetings = getArguments().getBoolean(ARG_MEETINGS);
        dataMap = meetings ? ChocoApplication.meetingsDataMap : ChocoApplication.sympathyDataMap;
        pageMap = meetings ? ChocoApplication.meeteingPageDataMap : ChocoApplication.sympathyPageDataMap;

        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item != null) {
                    UserPhotosActivity.open(getActivity(), UserListAdapter.getUser(item));
                }
            }
        });
        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        tabHost.setup();
        int[] labels = meetings ? new int[]{R.string.str_meetings_others, R.string.str_meetings_mine}
                : new int[]{R.string.str_i_liked, R.string.str_mutual};
        // Each tab's content is an empty placeholder view; the only real list is listView, whose
        // adapter showTab swaps on every tab change.
        for (int type = 0; type < 2; type++) {
            tabHost.addTab(tabHost.newTabSpec(String.valueOf(type)).setIndicator(getString(labels[type]))
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return new View(getActivity());
                        }
                    }));
        }
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                showTab();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Checks the change flags before the first showTab, so stale cached pages are dropped
        // before any adapter is built. When a flag is set, onPostResume calls showTab itself, and
        // the second call then reuses the adapter it just built.
        onPostResume();
        showTab();
    }

    private void showTab() {
        int type = tabHost.getCurrentTab();
        // Reusing the adapter keeps the rows and offset it has already loaded across tab switches.
        if (adapters[type] == null) {
            adapters[type] = createAdapter(type);
        }
        listView.setAdapter(adapters[type]);
        ChocoApplication.getInstance().setUpTabsStyle(tabHost);
    }

    /**
     * An endless list of one tab, starting from the pages cached for its type.
     */
    private PagingAdapter createAdapter(final int type) {
        // The first use of a tab type starts with an empty list at offset 0; later adapters reuse
        // the stored list and continue from the stored offset.
        if (!dataMap.containsKey(type)) {
            dataMap.put(type, new ArrayList<Object>());
            pageMap.put(type, 0);
        }
        final List items = (List) dataMap.get(type);
        final ILoadingManager manager;
        // MeetingsManager takes its offset through setOffset and SympathyManager through a field;
        // both are seeded from pageMap, so loading resumes after the cached pages.
        if (meetings) {
            manager = new MeetingsManager(type);
            ((MeetingsManager) manager).setOffset(pageMap.get(type));
        } else {
            manager = new SympathyManager(type);
            ((SympathyManager) manager).offset = pageMap.get(type);
        }
        // Built over the list stored in dataMap, so rows cached by earlier adapters are shown
        // again.
        final UserListAdapter adapter = new UserListAdapter(getActivity(), items, 0);
        return new PagingAdapter(getActivity(), adapter, manager) {
            @Override
            protected void append(List page) {
                adapter.addAll(page);
                // Saves the manager's offset after each page, so a later adapter for this type
                // starts where this one stopped.
                pageMap.put(type, meetings ? ((MeetingsManager) manager).offset : ((SympathyManager) manager).offset);
            }
        };
    }

    /**
     * Drops the cached pages and loads again when a long-poll event changed them.
     */
    @Override
    public void onPostResume() {
        LongPollingObservable observable = ChocoApplication.getInstance().getLongPollingObservable();
        // Only this fragment kind's flag is checked and reset, so the other kind's flag stays set
        // until its own fragment reads it.
        if (meetings ? observable.changedMeetings : observable.changedSympahty) {
            if (meetings) {
                observable.changedMeetings = false;
            } else {
                observable.changedSympahty = false;
            }
            // Clearing both maps and both adapters makes the next showTab start both tabs with
            // empty lists from offset 0.
            dataMap.clear();
            pageMap.clear();
            adapters[0] = null;
            adapters[1] = null;
            // The visible tab is refreshed only while the view exists and the fragment is
            // attached; otherwise the cleared state is used by the next showTab.
            if (tabHost != null && isAdded()) {
                showTab();
            }
        }
    }
}
