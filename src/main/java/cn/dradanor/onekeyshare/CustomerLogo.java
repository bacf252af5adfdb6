/*
 * Plain data record holding a bitmap, a text label and a click listener.
 */
package cn.dradanor.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	public Bitmap logo;
	public String label;
	public View.OnClickListener listener;
}
