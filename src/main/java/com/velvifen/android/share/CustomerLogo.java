/*
 * Plain holder that pairs a label, a logo bitmap and a click listener.
 */
package com.velvifen.android.share;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 自定义logo的methods
 */
public class CustomerLogo {
    public String label;
    public View.OnClickListener listener;
    public Bitmap logo;
}
