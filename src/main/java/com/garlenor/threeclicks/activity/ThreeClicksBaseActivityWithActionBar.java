package com.garlenor.threeclicks.activity;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the app's screens that show an action bar. */
public abstract class ThreeClicksBaseActivityWithActionBar extends AppCompatActivity {
}
