/*
 * Inflates the activity_main layout on creation and adds no behaviour of its own beyond that.
 */
package com.dralenia.demo.mrob;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
