/*
 * Holds one crop application choice: its label, its icon and the intent that launches it.
 */
package com.briravex.objects;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
