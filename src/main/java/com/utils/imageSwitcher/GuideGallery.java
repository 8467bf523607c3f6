package com.utils.imageSwitcher;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.utils.CommonUtils;

import com.android.volleyUtils.VolleyUtils1;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告轮播: a Gallery over three parallel lists (image URL, link, name; entry i of each belongs
 * to the same advert). Each item is the item layout given to setItemLayout; its first ImageView
 * shows the image and its first TextView, if any, the name. It moves to the next advert every
 * few seconds while resumed; a tap (images_gaOnItemClickListener) opens the advert's link.
 */
@SuppressWarnings("deprecation")
public class GuideGallery extends Gallery {

	private static final long SCROLL_INTERVAL = 4000;

	private List<String> imageUrls = new ArrayList<String>();
	private List<String> imageLinkUrls = new ArrayList<String>();
	private List<String> adNameList = new ArrayList<String>();

	private CommonUtils comUtils;
	private Activity activity;
	private int itemLayout = 0;
	private boolean paused = false;

	private Handler autoScrollHandler = new Handler(Looper.getMainLooper());
	private Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			int count = getCount();
			if (count > 1) {
				// A plain jump, not a fling: the fling animation re-posts itself until the clock
				// moves, which never ends on a looper that is idled without advancing time.
				setSelection((getSelectedItemPosition() + 1) % count);
			}
			autoScrollHandler.postDelayed(this, SCROLL_INTERVAL);
		}
	};

	/**
	 * Opens the tapped advert's link in the web page screen, titled with its name; adverts without
	 * a link do nothing.
	 */
	public AdapterView.OnItemClickListener images_gaOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				String link = imageLinkUrls.get(position);
				if (link != null && !link.equals("") && comUtils != null) {
					String name = position < adNameList.size() ? adNameList.get(position) : "";
					comUtils.openWebBridge(link, name);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public GuideGallery(Context context) {
		super(context);
	}

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GuideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	public List<String> getImageLinkUrls() {
		return imageLinkUrls;
	}

	public List<String> getAdNameList() {
		return adNameList;
	}

	public void setCommonUtils(CommonUtils comUtils) {
		this.comUtils = comUtils;
	}

	public void setItemLayout(int layoutRes) {
		this.itemLayout = layoutRes;
	}

	/**
	 * Shows the adverts now in the lists, from the first one, and starts the auto-scroll.
	 */
	public void init(Activity activity) {
		this.activity = activity;
		setAdapter(new GuideAdapter());
		setSelection(0);
		paused = false;
		restartAutoScroll();
	}

	public void images_ga_onResume() {
		paused = false;
		restartAutoScroll();
	}

	public void images_ga_onPause() {
		paused = true;
		autoScrollHandler.removeCallbacks(autoScrollRunnable);
	}

	private void restartAutoScroll() {
		autoScrollHandler.removeCallbacks(autoScrollRunnable);
		if (activity != null && !paused) {
			autoScrollHandler.postDelayed(autoScrollRunnable, SCROLL_INTERVAL);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		autoScrollHandler.removeCallbacks(autoScrollRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		restartAutoScroll();
	}

	private static <T extends View> T findFirst(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = findFirst(group.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static class ViewHolder {
		ImageView imageV;
		TextView nameV;
	}

	private class GuideAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				if (itemLayout != 0) {
					convertView = LayoutInflater.from(activity).inflate(itemLayout, parent, false);
					holder.imageV = findFirst(convertView, ImageView.class);
					holder.nameV = findFirst(convertView, TextView.class);
				}
				if (holder.imageV == null) {
					ImageView imageView = new ImageView(activity);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setLayoutParams(new Gallery.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					convertView = imageView;
					holder.imageV = imageView;
					holder.nameV = null;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			VolleyUtils1.loadImg(imageUrls.get(position), holder.imageV, 0);
			if (holder.nameV != null) {
				holder.nameV.setText(position < adNameList.size() ? adNameList.get(position) : "");
			}
			return convertView;
		}
	}
}
