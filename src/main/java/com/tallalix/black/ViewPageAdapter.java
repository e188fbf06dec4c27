/*
 * Backs a ViewPager with a fixed list of prebuilt views. Each page object is the View itself, so
 * isViewFromObject is an identity check, and views are added to and removed from the pager as
 * pages come and go.
 */
package com.tallalix.black;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * Pages over the given views.
 */
public class ViewPageAdapter extends PagerAdapter {

	private List<View> mListViews;

	public ViewPageAdapter(List<View> listViews) {
		mListViews = listViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// The same View instance comes back each time its page returns, so it must have no parent
		// here; destroyItem ensures that by removing it.
		View view = mListViews.get(position);
		((ViewPager) container).addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
