/*
 * Binds SheetItem rows into the RecyclerView of a ListBottomSheet. setItems copies the given rows
 * into the adapter's own list. Each view holder turns a tap on the row, or on its radio button,
 * into the row's adapter position and passes it to the single listener set with
 * setOnItemClickListener. Each title's spoken label is the title followed by a localized button
 * word.
 */
package com.misalor.streaming.bottomsheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.misalor.streaming.R;
import com.misalor.streaming.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SheetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Created empty and never replaced, so getItemCount returns 0 before setItems is called.
     */
    private ArrayList<SheetItem> items = new ArrayList<>();
    private Context context;
    private OnItemClickListener listener;

    public SheetListAdapter(Context context) {
        super();
        ArrayList<String> mSelectedItems = new ArrayList<>();
        HashMap<String, Boolean> mViewingItems = new HashMap<>();
        // The context is kept for looking up localized strings while binding.
        this.context = context;
    }
    /**
     * Replaces the view's accessibility delegate. The node's content description becomes the given
     * text plus the localized button word, so "Settings" is read as "Settings, " followed by that
     * word.
     */
    private void applyAccessibilityDelegate(View view, final String contentDescription) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                String content = contentDescription + ", " + AppUtils.getLocalizedString(context, "rk_accessibility_button");
                info.setContentDescription(content);
            }
        });
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ItemViewHolder.
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        SheetItem item = items.get(position);
        viewHolder.title.setText(item.title);
        viewHolder.title.setContentDescription(item.title + ", " + AppUtils.getLocalizedString(context, "rk_accessibility_button"));
        // The description text is never displayed; whether it is null only toggles the icon.
        if (item.description == null) {
            viewHolder.icon.setVisibility(View.GONE);
        } else {
            viewHolder.icon.setVisibility(View.VISIBLE);
        }
        // checked is applied only to visible radio buttons; a recycled holder for a non-checkable
        // row just hides the button.
        if (item.checkable) {
            viewHolder.radioButton.setVisibility(View.VISIBLE);
            viewHolder.radioButton.setChecked(item.isChecked());
        } else {
            viewHolder.radioButton.setVisibility(View.GONE);
        }
        // The delegate is set again on every bind, so a recycled holder speaks the title of the
        // row it now shows.
        applyAccessibilityDelegate(viewHolder.title, (String) viewHolder.title.getText());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_list_view_item, parent, false);
        return new ItemViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach the adapter. A null
     * list leaves the adapter empty. No redraw happens here; the caller must notify.
     */
    public void setItems(ArrayList<SheetItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RadioButton radioButton;
        public ImageView icon;
        public TextView title;
        public View layout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.item_radio_button);
            icon = itemView.findViewById(R.id.item_icon);
            title = itemView.findViewById(R.id.item_title);
            layout = itemView.findViewById(R.id.item_layout);

            // The radio button and the row layout share one handler, so a tap on either selects
            // the row.
            radioButton.setOnClickListener(this);
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_radio_button:
                case R.id.item_layout:
                    // getAdapterPosition gives the row's current position at the moment of the
                    // tap, not the position it had when it was bound.
                    listener.onItemClick(getAdapterPosition());
                    break;

            }
        }
    }
}
