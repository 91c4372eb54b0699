/*
 * Contract for a host screen that shows and hides overlay views, a progress dialog and an alert
 * dialog; MainActivity implements it with views in its container and tagged dialog fragments.
 */
package com.tortator.sandag.view;

import android.view.View;

public interface PopupDialog 
{
	public void showMenuDialog(View view, int width);
	public void showTextMessageDialog(View view, int width, int height);
	public void showTextMessageDialog(View view);
	public void showImageMessageDialog(View view);
	public boolean isMenuShowing();
	public boolean isMessageShowing();
	public void hideMessageDialog();
	public void hideMenuDialog();
	public void showProgressDialog(String message);
	public void dismissProgressDialog();
	public void showDialog(String message);
	public void dismissDialog();
	
}
