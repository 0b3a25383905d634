package com.jalnodor.mmgame;

import android.os.Bundle;

import com.jalnodor.loader.JalnodorLoaderActivity;

/**
 * Entry activity. All of its behaviour comes from JalnodorLoaderActivity.
 */
public class MainActivity  extends JalnodorLoaderActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
