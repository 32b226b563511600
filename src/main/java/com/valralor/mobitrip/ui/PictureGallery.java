/*
 * Horizontal gallery showing a list of drawables, each in an ImageView of the fixed pixel size
 * given at construction. The inner adapter reads the same list the gallery owns, so setDrawables
 * replaces that list's contents and then notifies the adapter. Selecting an item, not only
 * clicking it, reports that item's drawable to the registered listener.
 */
package com.valralor.mobitrip.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PictureGallery extends Gallery {

	public interface GalleryListener {
		void onDrawableClicked(Drawable drawable);
	}

	private List<Drawable> drawables;
	private int widht;
	private int heigh;
	private Context context;
	private GalleryListener listener;
	private GalleryAdapter adapter;

	public PictureGallery(final int widht, final int heigh, Context context) {
		super(context);
		this.widht = widht;
		this.heigh = heigh;
		drawables = new ArrayList<Drawable>();

		adapter = new GalleryAdapter();
		setAdapter(adapter);

		this.context = context;
		// Fires on each selection change and looks up the drawable at that position in the shared
		// list; nothing is reported when the selection is cleared.
		setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View v,
					int pos, long id) {
				if (listener != null) {
					listener.onDrawableClicked(drawables.get(pos));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
	}

	public void cleanUp() {
		drawables.clear();

		for (Drawable dr : drawables) {
			BitmapDrawable db = (BitmapDrawable) dr;
			db.getBitmap().recycle();
		}
	}

	/**
	 * Copies the references from list into the owned list, so later changes to the caller's list
	 * do not reach the gallery until this is called again.
	 */
	public void setDrawables(List<Drawable> list) {
		cleanUp();

		drawables.clear();
		drawables.addAll(list);
		adapter.notifyDataSetChanged();
	}

	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return drawables.size();
		}

		@Override
		public Object getItem(int position) {
			return drawables.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled view keeps the size, scale type and background set when it was first
			// created; only its image is replaced.
			if (convertView == null) {
				imageView = new ImageView(context);

				imageView.setImageDrawable(drawables.get(position));
				imageView.setLayoutParams(new Gallery.LayoutParams(widht, heigh));
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setBackgroundColor(context.getResources().getColor(
						android.R.color.background_dark));
			} else {
				imageView = (ImageView) convertView;
				imageView.setImageDrawable(drawables.get(position));
			}
			return imageView;
		}
	}

	public void setGalleryListener(GalleryListener listener) {
		this.listener = listener;
	}
}
