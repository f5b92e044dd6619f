/*
 * Pages through a private copy of a photo list, one PhotoDetailFragment per item. It finds the
 * page fragments the FragmentManager already holds by their pager tags so that every page but one
 * can reset its background color.
 */
package com.misalor.streaming.ui.homeguard.photo;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class PhotoPagerAdapter extends FragmentPagerAdapter {

	private FragmentManager fragmentManager;
	private int pagerId;
	private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();

	public PhotoPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public PhotoPagerAdapter(FragmentManager manager, int containerId, ArrayList<PhotoItem> photoItems) {
		this(manager);
		fragmentManager = manager;
		pagerId = containerId;
		// A null list leaves photos null, which getCount reports as zero pages; getFragmentAt
		// works only after this constructor, which sets fragmentManager.
		photos = photoItems != null ? (ArrayList<PhotoItem>) photoItems.clone() : null;
	}

	@Override
	public Fragment getItem(int position) {
		return PhotoDetailFragment.newInstance(photos.get(position), position);
	}

	@Override
	public int getCount() {
		return (photos != null) ? photos.size() : 0;
	}

	@Override
	public int getItemPosition(Object object) {
		// Makes the pager treat every page as changed on each notifyDataSetChanged, so all pages
		// are torn down and instantiated again.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	private String makeFragmentTag(long id) {
		// Rebuilds the tag FragmentPagerAdapter gives its fragments from the container id and the
		// default item id, which is the position; this matches only when pagerId is the
		// ViewPager's id.
		return "android:switcher:" + pagerId + ":" + id;
	}

	public Fragment getFragmentAt(int position) {
		return fragmentManager.findFragmentByTag(makeFragmentTag(position));
	}

	public void refreshOthers(int position) {
		if (photos == null) return;

		for (int i = 0; i < photos.size(); i++) {
			if (i != position) {
				// Pages not created yet give null here and are skipped.
				Fragment fragment = getFragmentAt(i);
				if (fragment != null && fragment instanceof PhotoDetailFragment) {
					((PhotoDetailFragment) fragment).initBgColor2();
				}
			}
		}
	}
}
