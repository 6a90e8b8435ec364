/*
 * Drives an endless list from an ILoadingManager: cacheInBackground asks the manager for the next
 * page, the manager reports back through onFinish or onException, and appendCachedData hands the
 * stored page to the subclass's append. The page waits in loaded between the fetch step and the
 * append step, and the two empty hooks at the end leave the base adapter's task setup unchanged.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.widget.ListAdapter;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.List;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.manager.ILoadingManager;
import ru.beltabex.manager.IManagerUsersCallback;

/**
 * An endless list whose pages come from a loading manager; each loaded page goes to append on the
 * main thread, and a failure shows its text.
 */
public abstract class PagingAdapter extends LPEndlessAdapter implements IManagerUsersCallback {

    private final ILoadingManager manager;

    private List loaded;

    public PagingAdapter(Context context, ListAdapter wrapped, ILoadingManager manager) {
        super(context, wrapped, R.layout.view_pending_row);
        this.manager = manager;
    }

    protected abstract void append(List page);

    @Override
    protected boolean cacheInBackground() {
        // appendCachedData appends only if onFinish has filled loaded before it runs; the return
        // value tells the endless adapter whether to keep asking for more pages.
        manager.nextPage(this);
        return manager.isNext();
    }

    @Override
    protected void appendCachedData() {
        if (loaded != null) {
            append(loaded);
            // Cleared so the same page is never appended twice when appendCachedData runs again
            // without a new onFinish.
            loaded = null;
        }
    }

    @Override
    public void onFinish(List list) {
        loaded = list;
    }

    @Override
    public void onException(ChocoResponse response) {
        ChocoApplication.getInstance().showToast(response.strErr);
    }

    @Override
    protected void cleanUpAppendTask() {
    }

    @Override
    protected void prepareAppendTask() {
    }
}
