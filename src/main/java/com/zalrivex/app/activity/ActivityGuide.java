/*
 * Shows the guide images as pages in a ViewPager. When the start button is pressed, it stores
 * "isShowGuidePage" as false, opens MainActivity and finishes, so the guide is not offered again.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrivex.app.utils.PreferenceUtils;
import com.zalrivex.o2o.community.yh.custom.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：三张图片，点“开始”后不再显示，进入主界面
 */
public class ActivityGuide extends Activity {

	/**
	 * The array order is the page order, and adding a drawable here adds a page.
	 */
	private static final int[] GUIDE_IMAGES = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		// Each page view is built once and reused. The adapter attaches and detaches the same
		// ImageView instances instead of creating new ones.
		final List<ImageView> pages = new ArrayList<ImageView>();
		for (int image : GUIDE_IMAGES) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageResource(image);
			pages.add(imageView);
		}
		ViewPager vp_pager = (ViewPager) findViewById(R.id.vp_pager);
		vp_pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so identity comparison
				// is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The view must be removed from its parent here. Otherwise re-adding the same
				// instance in instantiateItem would fail because it already has a parent.
				container.removeView((View) object);
			}
		});

		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceUtils.putBoolean(ActivityGuide.this, "isShowGuidePage", false);
				startActivity(new Intent(ActivityGuide.this, MainActivity.class));
				finish();
			}
		});
	}
}
