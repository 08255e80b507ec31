// Stand-in for the mapbar SDK's MapActivity: the plain Activity a MapView lives in.
package com.mapbar.android.maps;

import android.app.Activity;

public class MapActivity extends Activity {
}
