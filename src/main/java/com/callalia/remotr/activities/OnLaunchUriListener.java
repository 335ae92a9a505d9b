/*
 * Callback through which the host activity receives launch URIs from AppsFragment.
 */
package com.callalia.remotr.activities;

import android.net.Uri;

public interface OnLaunchUriListener {
  public void onLaunchUri(Uri uri);
}
