package com.lansatec.lwwp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/** PhotoAdapter
 * The cells of the gallery grid: square, centre-cropped images whose tag is the PathTask that
 * loads the thumbnail of their path in the background.
 */
public class PhotoAdapter extends BaseAdapter {
	private final Context context;
	private final String[] paths;
	private final int size;

	public PhotoAdapter(Context context, String[] paths) {
		this.context = context;
		this.paths = paths;
		this.size = (int) Utils.convertDpToPixel(100, context.getResources().getDisplayMetrics());
	}

	@Override
	public int getCount() {
		return paths.length;
	}

	@Override
	public Object getItem(int position) {
		return paths[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			view = new ImageView(context) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					super.onMeasure(widthMeasureSpec, widthMeasureSpec);
				}
			};
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		PathTask task = (PathTask) view.getTag();
		// The grid asks for the same cell more than once: a cell already loading this path is kept.
		if (task != null && task.path.equals(paths[position]))
			return view;
		view.setImageDrawable(null);
		task = new PathTask(paths[position], view, size, context);
		view.setTag(task);
		Utils.executor.execute(task);
		return view;
	}
}
