package ru.beltabex.ui;

import android.support.v4.app.Fragment;

/**
 * A section of the home screen.
 */
public class BaseFragment extends Fragment {

    /**
     * Called by the application once the user has been re-initialised after a resume.
     */
    public void onPostResume() {
    }
}
