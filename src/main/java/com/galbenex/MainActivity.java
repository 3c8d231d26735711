package com.galbenex;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
