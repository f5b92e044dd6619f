/*
 * Lists a device's home-guard photos and lets the user select some and delete them. Each onResume,
 * or a control action with a device spec, either shows built-in sample items or sends a
 * GetPhotoList command through the DeviceControlActivity base. The fileList HTTP response with tag
 * "GetPhotoList" is parsed into PhotoItems, sorted newest first and handed to the adapter.
 * Action-bar events switch edit mode, select all, open help or finish. A confirmed delete sends
 * the checked indexes; a "0000" result removes those items locally and sets RESULT_OK for the
 * caller. Tapping a photo outside edit mode opens PhotoConfirmActivity.
 */
package com.misalor.streaming.ui.homeguard.photo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.misalor.streaming.R;
import com.misalor.streaming.RkLog;
import com.misalor.streaming.binding.PhotoListBaseBinding;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.dialog.DialogActionListener;
import com.misalor.streaming.dialog.DialogFactory;
import com.misalor.streaming.mqtt.MqttMsgData;
import com.misalor.streaming.network.cmd.CmdData;
import com.misalor.streaming.network.cmd.RkDeviceSpec;
import com.misalor.streaming.network.http.data.ControlData;
import com.misalor.streaming.network.http.data.DeviceData;
import com.misalor.streaming.network.http.data.FileListData;
import com.misalor.streaming.ui.base.ActionBarView.ActionBarMode;
import com.misalor.streaming.ui.base.DeviceControlActivity;
import com.misalor.streaming.ui.homeguard.guide.GuideDetailActivity;
import com.misalor.streaming.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 사진 목록 Activity
 */
public class PhotoListActivity extends DeviceControlActivity implements
        View.OnClickListener, PhotoAdapter.PhotoActionListener {

    private static final String LOG_TAG = PhotoListActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private View emptyView;
    private View bottomButtonLayout;
    private View cancelButton;
    private View deleteButton;

    private PhotoAdapter photoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing here, not only in onCreate, reloads the list each time the screen comes back
        // into view.
        refreshPhotoList();
    }

    /**
     * 초기 View들 처리
     */
    private void initViews() {
        // DataBindingUtil.setContentView sets the layout, so the findViewById calls below only
        // work after it.
        PhotoListBaseBinding binding =
                DataBindingUtil.setContentView(this, R.layout.activity_photo_list);
        binding.setActivity(this);

        setTitle(AppUtils.getLocalizedString(this, "rk_term_homeguard_photo_w"));

        actionBar.setModeWithTitle(ActionBarMode.BACK_TITLE_DELETE_HELP, AppUtils.getLocalizedString(this, "rk_term_homeguard_photo_w"));
        actionBar.setButtonDescriptions(
                AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_back"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_home_guard_photo_guide"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_term_delete_w"),
                ""
        );

        // The delete button in the action bar stays hidden until showPhotoList finds at least one
        // item.
        actionBar.setVisibilityBtnRightSecond(View.GONE);

        recyclerView = findViewById(R.id.recycler_view);
        photoAdapter = new PhotoAdapter(this, this);
        recyclerView.setAdapter(photoAdapter);

        emptyView = findViewById(R.id.v_empty_photo);
        bottomButtonLayout = findViewById(R.id.bottom_btn_layout);
        cancelButton = findViewById(R.id.cancel_btn);
        deleteButton = findViewById(R.id.delete_btn);

        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    private void refreshPhotoList() {
        // Sample items are shown as given and are not passed through sortByDate.
        if (AppConfig.getInstance().useSampleData) {
            showPhotoList(createSampleItems());
            hideLoadingDialog();
        } else {
            if (deviceSpec == null) {
                // Without a device spec there is nothing to query, so the empty view is shown at
                // once.
                showPhotoList(null);
            } else {
                // 사진 목록 가져오기
                RkDeviceSpec spec =
                        (RkDeviceSpec) deviceSpec;

                // The "PHOTO_LIST" extra and the pending GetPhotoList command go with the request.
                // The list itself arrives later in onResponseSuccess.
                sendCommandWithExtra(
                        spec.getCmdData().GetPhotoList,
                        "PHOTO_LIST",
                        ControlCommand.GetPhotoList,
                        true);
            }
        }
    }

    private ArrayList<PhotoItem> createSampleItems() {
        ArrayList<PhotoItem> items = new ArrayList<>();

        items.add(new PhotoItem("0", "14.11.05", "13", "22"));
        items.add(new PhotoItem("1", "14.11.05", "10", "22"));
        items.add(new PhotoItem("2", "14.11.04", "13", "28"));
        items.add(new PhotoItem("3", "14.11.03", "20", "44"));
        items.add(new PhotoItem("4", "14.11.03", "19", "11"));

        return items;
    }

    /**
     * The list is sorted in place and the same reference is returned; null is returned unchanged.
     */
    private ArrayList<PhotoItem> sortByDate(
            ArrayList<PhotoItem> items) {
        if (items != null) {
            Collections.sort(items, new DateDescComparator());
        }

        return items;
    }

    /**
     * 사진 편집 모드 on/off
     *
     * @param isEnabled true : 편집모드 on
     *                  false : 편집모드 off
     */
    private void setEditMode(boolean isEnabled) {
        if (isEnabled) {
            actionBar.setMode(ActionBarMode.EDIT_SELECT_ALL_MODE);
        } else {
            actionBar.setModeWithTitle(ActionBarMode.BACK_TITLE_DELETE_HELP, AppUtils.getLocalizedString(getApplicationContext(), "rk_term_homeguard_photo_w"));
            actionBar.setButtonDescriptions(
                    AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_back"),
                    AppUtils.getLocalizedString(getApplicationContext(), "rk_accessibility_home_guard_photo_guide"),
                    AppUtils.getLocalizedString(getApplicationContext(), "rk_term_delete_w"),
                    ""
            );
        }

        photoAdapter.setSelectionMode(isEnabled);

        setBottomBarVisible(isEnabled);
        deleteButton.setEnabled(false);
    }

    private void setBottomBarVisible(boolean isVisible) {
        bottomButtonLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * 사진 목록 갱신
     */
    private void showPhotoList(ArrayList<PhotoItem> items) {
        // A null list goes to the adapter as it is and counts as empty below.
        photoAdapter.setItems(items);

        boolean isEmpty = items == null || items.isEmpty();

        updateEmptyState(isEmpty);
        actionBar.setVisibilityBtnRightSecond(isEmpty ? View.GONE : View
                .VISIBLE);
    }

    /**
     * Empty 사진 목록 표시 여부
     *
     * @param isEmpty true : 사진 목록이 없는 것을 표시
     *                false : 사진 목록이 있는 것을 표시
     */
    private void updateEmptyState(boolean isEmpty) {
        // The list and the empty view always get opposite visibility. The delete button in the
        // action bar is hidden whenever there is nothing to delete.
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        actionBar.setVisibilityBtnRightSecond(isEmpty ? View.GONE : View
                .VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // While selecting, Back leaves edit mode instead of closing the screen.
        if (actionBar.getMode() == ActionBarMode.EDIT_SELECT_ALL_MODE) {
            setEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDeviceResult(boolean isSuccess, MqttMsgData data) {
        super.onDeviceResult(isSuccess, data);

        // Neither listed command takes any action here. Whatever the command, pendingCommand is
        // cleared so a later result is not taken for it.
        switch (pendingCommand) {
            case GetPhotoList:
            case SetPhotoDeleteByIndex:
                break;
        }

        pendingCommand = ControlCommand.NONE;
    }

    private void finishDeletion() {
        // Items are removed locally from the adapter and the list is not fetched again. The empty
        // view is shown only if nothing is left.
        photoAdapter.removeCheckedItems();

        setEditMode(false);

        if (photoAdapter.getItemCount() == 0) {
            updateEmptyState(true);
        }

        // 삭제 완료 후 result 추가
        setResult(RESULT_OK, new Intent());
    }

    @Override
    public void onActionEvent(int event) {
        switch (event) {
            // 편집
            case 2:
                setEditMode(true);
                break;

            // 전체 선택
            case 4:
                // Checked state follows the action bar's select-all flag, and the count shown and
                // the delete button are updated from the adapter afterwards.
                photoAdapter.setAllChecked(actionBar.isAllSelected());
                updateSelectedCount(photoAdapter.getCheckedCount());
                break;

            // 도움말
            case 1:
                Intent intent = new Intent(this, GuideDetailActivity.class);
                // Guide index 3 picks which guide page GuideDetailActivity opens.
                intent.putExtra("key_guide_index", 3);
                startActivity(intent);
                break;

            // 뒤로가기
            case 0:
                finish();
                break;
        }
    }

    /**
     * Zero checked items keeps the delete button disabled, so an empty delete request cannot be
     * sent from the bottom bar.
     */
    private void updateSelectedCount(int checkedCount) {
        actionBar.setSelectedCountText(checkedCount);
        deleteButton.setEnabled(checkedCount > 0);
    }

    @Override
    public void onMessage(String topic, MqttMsgData data) {
        super.onMessage(topic, data);

        // The progress is hidden only for command results (controlResult messages).
        if (data.isFlag()) {
            hideLoadingDialog();
        }

        // Any message with a REFRESH_PHOTO_LIST value triggers a reload. deviceSpec is used here
        // without a null check.
        if (!TextUtils.isEmpty(data.getDustLevel())) {
            sendCommandWithExtra(deviceSpec.getCmdData().GetPhotoList, "PHOTO_LIST",
                    ControlCommand.GetPhotoList, true);
        }
    }

    @Override
    public void onControlAction(RkDeviceSpec spec) {
        super.onControlAction(spec);

        // The device spec can now be used, so the list is loaded and any selection is dropped.
        // Without a spec, only the loading dialog is hidden.
        if (deviceSpec != null) {
            refreshPhotoList();
            setEditMode(false);
        } else {
            hideLoadingDialog();
        }
    }

    @Override
    protected void onDeviceData(DeviceData data) {
        super.onDeviceData(data);

        // Only an online device triggers sendRefreshBroadcast2 with the new device data.
        if (deviceOnline == true) {
            // 강제 호출
            sendRefreshBroadcast2(data);
        }
    }

    /**
     * 목록이 로딩되었을 때 호출
     */
    protected void onPhotoListLoaded(ArrayList<PhotoItem> items) {
        // The current mode is applied again, so a reload while selecting stays in edit mode. The
        // delete button is disabled again until the count is updated.
        setEditMode(actionBar.getMode() == ActionBarMode.EDIT_SELECT_ALL_MODE);
        showPhotoList(items);
    }

    protected void onDeleteResult(boolean isSuccess) {
        if (isSuccess) {
            finishDeletion();
        }
    }

    @Override
    public void onResponseSuccess(String uri, Object tag,
                                  Object data) {

        super.onResponseSuccess(uri, tag, data);

        // A control-sync response with result "0000" returns before hideLoadingDialog, so the
        // dialog stays up until a message arrives with its flag set. Any other code clears the
        // pending command, shows an error and then hides the dialog below.
        if ("/service/devices/%s/control-sync".equals(uri)) {
            ControlData resultData =
                    (ControlData) data;
            if ("0000"
                    .equals(resultData.getResultCode())) {
                return;
            } else {
                onDeviceResult(false, null);
                showResultErrorDialog(resultData.getResultCode());
            }

        } else if ("/service/devices/%s/fileList".equals(uri)) {
            FileListData resultData =
                    (FileListData) data;
            // The request tag tells a list response apart from a delete response, since both
            // arrive on the fileList URI.
            if (tag != null && tag.equals("GetPhotoList")) {
                if ("0000"
                        .equals(resultData.getResultCode())) {
                    try {
                        JSONObject json =
                                new JSONObject(resultData.getResult());
                        if (json.has("data")) {
                            JSONObject jsonData =
                                    json.getJSONObject("data");
                            if (jsonData
                                    .has("HomeGuardPhotoList")) {
                                ArrayList<PhotoItem> items =
                                        new ArrayList<PhotoItem>();
                                String photoList =
                                        jsonData.optString
                                                ("HomeGuardPhotoList");
                                // The value "false" is taken as no photos, so an empty list is
                                // shown. Any other value must be a JSON array; if it is not,
                                // getJSONArray throws, and the catch below shows the empty state.
                                if ("false".equals(photoList)) {
                                } else {
                                    JSONArray jsonArray =
                                            jsonData.getJSONArray
                                                    ("HomeGuardPhotoList");
                                    for (int i = 0; i < jsonArray
                                            .length(); i++) {
                                        JSONObject item =
                                                jsonArray
                                                        .getJSONObject(i);
                                        PhotoItem itemData =
                                                new PhotoItem();
                                        itemData.parse(item);
                                        items.add(itemData);
                                    }
                                }

                                // Sorting happens before the list reaches the adapter, so the
                                // adapter always receives the newest items first.
                                sortByDate(items);

                                // If "data" or "HomeGuardPhotoList" is missing, nothing is shown
                                // and the previous list stays on screen. The loading dialog is
                                // still hidden below.
                                onPhotoListLoaded(items);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showPhotoList(null);
                    }
                } else {
                    showResultErrorDialog(resultData.getResultCode());
                    showPhotoList(null);
                }

            } else if (tag != null && tag
                    .equals("SetPhotoDeleteByIndex")) {
                // Only "0000" counts as a successful delete. On failure the checked items stay and
                // edit mode remains on.
                boolean isSuccessed =
                        "0000".equals(
                                resultData.getResultCode());
                onDeleteResult(isSuccessed);
            }
        } else {
            // Responses for other URIs are left to the base class, and the loading dialog is not
            // touched.
            return;
        }

        hideLoadingDialog();
    }

    @Override
    public void onResponseError(String uri, Object tag, VolleyError
            error) {
        super.onResponseError(uri, tag, error);

        // Only control-sync failures clear the pending command. Every error hides the loading
        // dialog and shows a network error dialog.
        if ("/service/devices/%s/control-sync".equals(uri)) {
            onDeviceResult(false, null);
        }

        hideLoadingDialog();
        showNetworkErrorDialog(error);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                setEditMode(false);
                break;

            case R.id.delete_btn:
                showDeleteConfirm();
                break;
        }
    }

    private void showDeleteConfirm() {
        DialogFactory.createCustomButtonDialog(
                this,
                "",
                AppUtils.getLocalizedString(getApplicationContext(), "rk_pop_photolist_delete_s"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_button_cancel_w"),
                AppUtils.getLocalizedString(getApplicationContext(), "rk_term_delete_w"),
                new DialogActionListener() {
                    @Override
                    public void onDialogAction(int dialog, int button, Object
                            extra) {
                        // Only button value 3 sends the delete; any other button just closes the
                        // dialog. The checked indexes go to the device under "PHOTO_DEL", and the
                        // matching items are removed later in finishDeletion.
                        if (button == 3) {
                            RkDeviceSpec spec =
                                    (RkDeviceSpec) deviceSpec;
                            CmdData.Action action = spec
                                    .getCmdData().SetPhotoDeleteByIndex;
                            Map<String, Object> params = new HashMap<>();
                            params.put("PHOTO_DEL", photoAdapter
                                    .getCheckedIndexes());

                            JSONObject body = mapToJson(params);

                            sendCommandWithExtra(action, body,
                                    ControlCommand.SetPhotoDeleteByIndex, true);
                        }
                    }
                }, true).show();
    }

    @Override
    public void onItemAction(int action, Object... extra) {
        // The click throttle from isClickAllowed is skipped in edit mode, so taps that check items
        // are never dropped.
        if (!isClickAllowed() && actionBar.getMode() != ActionBarMode.EDIT_SELECT_ALL_MODE) {
            return;
        }

        switch (action) {
            // Action 0 carries the tapped PhotoItem in extra[0], which is passed to
            // PhotoConfirmActivity under the key the detail screen reads.
            case 0:
                // 사진 확대 - 확인 화면으로 이동
                Intent intent = new Intent(this,
                        PhotoConfirmActivity.class);
                intent.putExtra("key_photo_item", (PhotoItem)
                        extra[0]);
                startActivity(intent);
                break;

            case 2:
                // 선택 모드에서 체크 항목 변경됨
                updateSelectedCount((int) extra[0]);
                actionBar.setCheckedSelectAll((Boolean) extra[1]);
                break;
        }
    }

    @Override
    public void onFirstVisiblePositionChanged(int newPosition) {
        RkLog.debug(LOG_TAG, "position : " + newPosition);
    }

    /**
     * 날짜 내림차순 정렬
     */
    static class DateDescComparator implements Comparator<PhotoItem> {
        @Override
        public int compare(PhotoItem lhs, PhotoItem rhs) {
            return rhs.getDate().compareTo(lhs.getDate());
        }
    }
}
