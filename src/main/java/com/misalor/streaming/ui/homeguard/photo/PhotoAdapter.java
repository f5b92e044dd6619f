/*
 * Shows photo rows grouped by their DATE. A divider appears above the first row of each date, and
 * each row's accessibility text gives its place within its date group. The rows come from a
 * private copy of the list given to setItems. Each PhotoItem's checked flag holds the selection,
 * which the count, index and removal methods read. The adapter never switches selection mode
 * itself: setSelectionMode does that and clears every check.
 */
package com.misalor.streaming.ui.homeguard.photo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.misalor.streaming.R;
import com.misalor.streaming.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

	private Context context;
	private ArrayList<PhotoItem> photos = new ArrayList<>();
	private PhotoActionListener listener;
	/**
	 * Switches each row between a checkbox and the navigation arrow, and a tap between toggling
	 * the check and opening the photo.
	 */
	private boolean selectionMode;
	/**
	 * Reset to 1 and recounted on every bind, so it carries nothing from one row to the next; the
	 * click handlers capture groupIndex, not this field.
	 */
	private int groupCounter = 0; // 스크린리더를 위한 그룹 카운터

	public class PhotoViewHolder extends RecyclerView.ViewHolder {
		protected View rowView;
		protected CheckBox checkBox;
		protected View topDivider;
		protected TextView dateText;
		protected TextView timeText;
		protected View bottomDivider;
		protected View naviNext;

		public PhotoViewHolder(View itemView, int position) {
			super(itemView);
			rowView = itemView.findViewById(R.id.v_row);
			checkBox = itemView.findViewById(R.id.checkbox);
			topDivider = itemView.findViewById(R.id.v_top);
			dateText = itemView.findViewById(R.id.tv_top);
			timeText = itemView.findViewById(R.id.tv_title);
			bottomDivider = itemView.findViewById(R.id.v_divider);
			naviNext = itemView.findViewById(R.id.v_navi_next);
		}
	}

	/**
	 * Action types passed to onItemAction: 0 with the tapped PhotoItem, 1 with the long-pressed
	 * position, and 2 with the checked count, whether every row is checked, the row's new check
	 * state and its time text.
	 */
	public interface PhotoActionListener {
		void onItemAction(int actionType, Object... params);
		void onFirstVisiblePositionChanged(int position);
	}

	public PhotoAdapter(Context context, PhotoActionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_photo_list, parent, false);
		return new PhotoViewHolder(view, viewType);
	}

	@Override
	public void onBindViewHolder(PhotoViewHolder holder, final int position) {
		final PhotoItem item = photos.get(position);
		PhotoItem previousItem = null;
		PhotoItem nextItem = null;

		// 이전/다음 아이템 가져오기
		if (position != 0) {
			previousItem = photos.get(position - 1);
		}
		if (position != photos.size() - 1) {
			nextItem = photos.get(position + 1);
		}

		// 상단 구분선 표시 여부
		boolean top;
		if (previousItem != null && previousItem.DATE.equals(item.DATE)) {
			top = false;
		} else {
			top = true;
		}

		// 하단 구분선 표시 여부
		boolean bottom;
		// The bottom divider is hidden only before a change of date, where the next row shows its
		// own top divider; the last row always keeps it.
		if (nextItem != null && !nextItem.DATE.equals(item.DATE)) {
			bottom = false;
		} else {
			bottom = true;
		}

		// 그룹 카운터 처리 (스크린리더용)
		// The place in the date group is counted back from this position, so it does not depend on
		// bind order. groupIndex keeps the count for the handlers below.
		groupCounter = 1;
		// With dates A, A, B, B, B and position 4, rows 3 and 2 match and row 1 stops the walk,
		// giving groupIndex 3; the first row of any date gets 1.
		while (position - groupCounter >= 0 && photos.get(position - groupCounter).DATE.equals(item.DATE)) {
			groupCounter++;
		}
		// 바인딩 시점의 그룹 내 순번
		final int groupIndex = groupCounter;

		holder.topDivider.setVisibility(top ? View.VISIBLE : View.GONE);
		holder.bottomDivider.setVisibility(bottom ? View.VISIBLE : View.GONE);
		holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
		holder.naviNext.setVisibility(selectionMode ? View.GONE : View.VISIBLE);

		holder.dateText.setText(item.getDateFormat());
		holder.timeText.setText(item.getTimeFormat());
		holder.checkBox.setChecked(item.checked);

		// 같은 날짜의 아이템 개수 계산 (스크린리더용)
		int countOnSameDate = countItemsOnDate(item.DATE);

		// 접근성 설정
		holder.topDivider.setContentDescription(item.getDateFormatForAccessibility() + ", " +
									AppUtils.getLocalizedString(context, "rk_accessibility_separator_heading"));

		// Both texts end with the same list-position string, formatted with the date's row count
		// and groupIndex; selection mode puts the check state first.
		if (selectionMode) {
			// 선택 모드일 때
			holder.rowView.setContentDescription(AppUtils.getLocalizedString(context, holder.checkBox.isChecked() ? "rk_accessibility_selected" : "rk_accessibility_not_selected") +
									  ", " +
									  AppUtils.getLocalizedString(context, "RK_ACCESSIBILITY_CHECKBOX") +
									  ", " +
									  holder.timeText.getText() +
									  ", " +
									  String.format(AppUtils.getLocalizedString(context, "@RK_UX30_ACCESS_SELECT_IN_LIST"),
													 String.valueOf(countOnSameDate),
													 String.valueOf(groupIndex)));
		} else {
			// 일반 모드일 때
			holder.rowView.setContentDescription(holder.timeText.getText() +
									  ", " +
									  AppUtils.getLocalizedString(context, "rk_accessibility_button") +
									  ", " +
									  String.format(AppUtils.getLocalizedString(context, "@RK_UX30_ACCESS_SELECT_IN_LIST"),
													 String.valueOf(countOnSameDate),
													 String.valueOf(groupIndex)));
		}

		holder.rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectionMode) {
					// Flips the PhotoItem flag rather than only the view, so the check survives
					// view recycling and is what getCheckedCount and getCheckedIndexes read.
					item.checked = !item.checked;
					holder.checkBox.setChecked(item.checked);

					int checkedCount = getCheckedCount();
					if (listener != null) {
						boolean lastPosition = isLastPosition(checkedCount);
						// The description is rebuilt after this call because the one set at bind
						// time still holds the old check state; it reuses the counts captured at
						// bind.
						listener.onItemAction(2, checkedCount, lastPosition, holder.checkBox.isChecked(), holder.timeText.getText());
					}

					// 접근성 정보 업데이트
					holder.rowView.setContentDescription(
											  (holder.checkBox.isChecked() ? AppUtils.getLocalizedString(context, "rk_accessibility_selected") : AppUtils.getLocalizedString(context, "rk_accessibility_not_selected")) +
											  ", " +
											  AppUtils.getLocalizedString(context, "RK_ACCESSIBILITY_CHECKBOX") +
											  ", " +
											  holder.timeText.getText() +
											  ", " +
											  String.format(AppUtils.getLocalizedString(context, "@RK_UX30_ACCESS_SELECT_IN_LIST"),
															 String.valueOf(countOnSameDate),
															 String.valueOf(groupIndex)));

					// 스크린리더 실시간 알림
					holder.rowView.announceForAccessibility(
										   (holder.checkBox.isChecked() ? AppUtils.getLocalizedString(context, "rk_accessibility_selected") : AppUtils.getLocalizedString(context, "rk_accessibility_not_selected")) +
										   ", " +
										   holder.timeText.getText() +
										   ", " +
										   String.format(AppUtils.getLocalizedString(context, "@RK_UX30_ACCESS_SELECT_IN_LIST"),
														  String.valueOf(countOnSameDate),
														  String.valueOf(groupIndex)) +
										   ", " +
										   String.format(AppUtils.getLocalizedString(context, "rk_term_select_n_w"), String.valueOf(checkedCount)));
				} else {
					if (listener != null) {
						getCheckedCount();
						listener.onItemAction(0, photos.get(position));
					}
				}
			}
		});

		holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Clears every other check without refreshing the views and checks only this row.
				// Returning true consumes the long press, so the tap handler does not also run.
				if (!selectionMode) {
					clearSelection();
					item.checked = true;
					if (listener != null) {
						listener.onItemAction(1, position);
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public int getItemCount() {
		return photos == null ? 0 : photos.size();
	}

	public int getCheckedCount() {
		int count = 0;
		for (PhotoItem photo : photos) {
			if (photo.checked) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Joins the INDEX of each checked row with colons in list order; for example, checked INDEX
	 * values 3 and 7 give "3:7", and no checked rows give an empty string.
	 */
	public String getCheckedIndexes() {
		String result = "";
		for (PhotoItem item : photos) {
			if (item.checked) {
				result += (TextUtils.isEmpty(result) ? "" : ":") + item.INDEX;
			}
		}
		return result;
	}

	public void setAllChecked(boolean checked) {
		for (PhotoItem item : photos) {
			item.checked = checked;
		}
		notifyDataSetChanged();
	}

	/**
	 * Entering or leaving the mode always unchecks every row and rebinds all of them through
	 * setAllChecked.
	 */
	public void setSelectionMode(boolean selected) {
		selectionMode = selected;
		setAllChecked(false);
	}

	public void setItems(ArrayList<PhotoItem> photoItems) {
		if (photoItems != null) {
			// ArrayList.clone copies only the list, so removals here leave the caller's list
			// alone, but the PhotoItem objects and their checked flags are shared.
			photos = (ArrayList<PhotoItem>) photoItems.clone();
		} else {
			photos.clear();
		}
		notifyDataSetChanged();
	}

	public void removeCheckedItems() {
		// Removal goes through the iterator because removing from the list inside a for-each loop
		// throws ConcurrentModificationException.
		for (Iterator<PhotoItem> iter = photos.iterator(); iter.hasNext(); ) {
			PhotoItem item = iter.next();
			if (item.checked) {
				iter.remove();
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Changes only the flags; rows on screen keep their old checkbox until they are next bound.
	 */
	private void clearSelection() {
		for (PhotoItem item : photos) {
			item.checked = false;
		}
	}

	public int countItemsOnDate(String date) {
		int count = 0;
		for (PhotoItem item : photos) {
			// Uses the same exact DATE match as the dividers and groupIndex; an item with a null
			// DATE throws here.
			if (item.DATE.equals(date)) {
				count++;
			}
		}
		return count;
	}

	private boolean isLastPosition(int position) {
		// The argument is a checked count, not a position, so this is true only when every row is
		// checked, for example 5 checked out of 5 rows.
		return getItemCount() == position;
	}

	/**
	 * On each attach, installs its own vertical LinearLayoutManager in place of any existing one.
	 * It also turns off change animations so that rebinding after a check change does not
	 * cross-fade the row; the cast requires the item animator to be a SimpleItemAnimator.
	 */
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

		// 보이는 위치를 리스너에 전달하는 LinearLayoutManager
		LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
			@Override
			public void onLayoutCompleted(RecyclerView.State state) {
				super.onLayoutCompleted(state);
				// Runs after every layout pass, not only on scroll; with no rows laid out this is
				// RecyclerView.NO_POSITION (-1).
				int firstVisiblePosition = findFirstVisibleItemPosition();
				if (listener != null) {
					listener.onFirstVisiblePositionChanged(firstVisiblePosition);
				}
			}
		};

		recyclerView.setLayoutManager(layoutManager);

		// 애니메이션 비활성화
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
	}
}
