package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's activity, the one the app starts in.
 */
public class PandoraEntryActivity extends Activity {
}
