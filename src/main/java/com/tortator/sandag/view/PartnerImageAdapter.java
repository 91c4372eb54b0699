package com.tortator.sandag.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tortator.sandag.R;

/**
 * One image per sponsor logo, for the sponsor grid in More.
 */
public class PartnerImageAdapter extends BaseAdapter {

	private static final int[] LOGOS = {
		R.drawable.sponsor1, R.drawable.sponsor2, R.drawable.sponsor3,
		R.drawable.sponsor4, R.drawable.sponsor5, R.drawable.sponsor6,
		R.drawable.sponsor7, R.drawable.sponsor8, R.drawable.sponsor9,
	};

	private Context context;

	public PartnerImageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return LOGOS.length;
	}

	/**
	 * The item is the logo's drawable id.
	 */
	@Override
	public Object getItem(int position) {
		return LOGOS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			// The row height follows the logo scaled to the column width.
			imageView.setAdjustViewBounds(true);
		}
		imageView.setImageResource(LOGOS[position]);
		return imageView;
	}
}
