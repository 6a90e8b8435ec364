/*
 * Keeps the application's resumed flag in step with whichever screen is in front.
 */
package ru.beltabex.ui;

import android.support.v7.app.AppCompatActivity;

import ru.beltabex.app.ChocoApplication;

/**
 * Every screen tells the application when it comes to the front and when it leaves.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ChocoApplication.getInstance().setResumed(true);
    }

    @Override
    protected void onPause() {
        // When switching screens, the next screen's onResume runs after this onPause, so the flag
        // ends up true.
        ChocoApplication.getInstance().setResumed(false);
        super.onPause();
    }
}
