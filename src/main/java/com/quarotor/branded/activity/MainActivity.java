package com.quarotor.branded.activity;

import android.app.Activity;

// The launcher activity, which a tapped push opens
public class MainActivity extends Activity {
}
