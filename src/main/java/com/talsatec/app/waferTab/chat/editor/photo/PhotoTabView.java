/*
 * Builds a photo composition tab: gallery or camera requests are launched from buttons or from an
 * options dialog, and each decoded image becomes an ImageView stacked inside relativePhotoMain.
 * setMediaFilePath decodes a file asynchronously through LoadImage, which calls back into
 * setImageBitmap. A background image or sticker can also be placed in iv_photo_build_upon, and its
 * visibility counts as data. After every change setDisplayState re-evaluates gesture handling,
 * picker visibility and the send, clear and settings icons. Saving renders the whole layout to a
 * temp file named by a lazily created key, and restoring reloads that file as one photo.
 */
package com.talsatec.app.waferTab.chat.editor.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.editor.ComposingTabView;
import com.talsatec.app.waferTab.chat.editor.EditorTabType;
import com.talsatec.app.waferTab.chat.editor.multitouch.MultiTouchListener;
import com.talsatec.database.models.RecentChat;
import com.talsatec.enums.Directory;
import com.talsatec.media.ScreenResolution;
import com.talsatec.squareCamera.CameraActivity;
import com.talsatec.utils.AppOptionsDialog;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PhotoTabView extends ComposingTabView implements View.OnClickListener {
    
    /**
     * With four photos the settings icon, the only way shown to add further images, is disabled.
     */
    private static final int MAX_PHOTOS = 4;
    
    private View photoTabLayout;
    private LinearLayout liner_layout_for_button;
    private ImageView iv_photo_build_upon;
    private RelativeLayout relativePhotoMain;
    private int screenSize;
    private int stickerSize;
    private List<ImageView> photos;
    private MultiTouchListener multiTouch;
    private String fileKey;
    
    public PhotoTabView(ChatActivity chatActivity) {
        super(chatActivity, EditorTabType.TAB_PHOTO);
        this.screenSize = new ScreenResolution(chatActivity).getWidth();
        // Half the screen width, for example 540 pixels on a 1080-pixel-wide screen.
        this.stickerSize = screenSize * 50 / 100;
        this.photos = new ArrayList<ImageView>();
        // One gesture listener is shared by every photo and is attached only while the tab is
        // selected.
        this.multiTouch = new MultiTouchListener();
        this.multiTouch.setIsRotateEnabled(true);
        this.multiTouch.setIsTranslateEnabled(true);
        this.multiTouch.setIsScaleEnabled(true);
    }
    
    @Override
    protected void onTabCreated() {
        rl_selector = getActivity().findViewById(R.id.rl_inn_photo);
        iv_tab_selector_overlay = (ImageView) getActivity().findViewById(R.id.img_photo_overlay);
        iv_tab_selector = (ImageView) getActivity().findViewById(R.id.iv_chat_photo);
        initializeView();
    }
    
    private void initializeView() {
        photoTabLayout = LayoutInflater.from(getActivity()).inflate(R.layout.include_chat_photo_view, null);
        Button btnTakeNewPic = (Button) photoTabLayout.findViewById(R.id.btn_take_new_photo);
        Button btnTakeFromCamera = (Button) photoTabLayout.findViewById(R.id.btn_upload_from_camera);
        iv_photo_build_upon = (ImageView) photoTabLayout.findViewById(R.id.iv_photo_build_upon);
        liner_layout_for_button = (LinearLayout) photoTabLayout.findViewById(R.id.ll_photo_tab_btns);
        relativePhotoMain = (RelativeLayout) photoTabLayout.findViewById(R.id.rl_photo_main);
        Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        btnTakeNewPic.setTypeface(typeface, Typeface.BOLD);
        btnTakeFromCamera.setTypeface(typeface, Typeface.BOLD);
        btnTakeNewPic.setOnClickListener(this);
        btnTakeFromCamera.setOnClickListener(this);
    }
    
    private void resetImageView() {
        for (View view : photos) {
            relativePhotoMain.removeView(view);
            // The path was stored in the view's tag by setImageBitmap.
            String filePath = (String) view.getTag(R.id.photoTabFilePath);
            if (!AppUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    // only cached copies in the temp directory are deleted
                    String directoryName = file.getParentFile().getName();
                    // For example, the snapshot written by storeInstanceState lives in the temp
                    // directory, so it is deleted here, while a file picked from elsewhere is
                    // kept.
                    if (directoryName.equals(Directory.temp.name())) {
                        file.delete();
                    }
                }
            }
        }
        photos.clear();
        iv_photo_build_upon.setVisibility(View.GONE);
        iv_photo_build_upon.setImageBitmap(null);
    }
    
    @Override
    public synchronized void onPreSending(boolean isWafer) {
        hideImagePicker();
    }
    
    /**
     * Each call stacks a new full-size view on top of earlier photos and records it so it can be
     * removed and cleaned up later.
     */
    public void setImageBitmap(Bitmap bitmap, String filePath) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setTag(R.id.photoTabFilePath, filePath);
        relativePhotoMain.addView(imageView);
        photos.add(imageView);
        setDisplayState();
    }
    
    private void onSetBuildUpon() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv_photo_build_upon.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Becoming visible makes containsData true, so setLayoutVisibility shows the layout even
        // when this tab is not selected.
        iv_photo_build_upon.setVisibility(View.VISIBLE);
        setLayoutVisibility();
        setAllowSeekBarToSend();
        setTabClearIconEnabled(this.containsData());
    }
    
    public void setBackGroundSticker(String stickerS3Path) {
        // The existing layout params are edited in place, so the sticker is a square half the
        // screen width wide.
        iv_photo_build_upon.getLayoutParams().width = stickerSize;
        iv_photo_build_upon.getLayoutParams().height = stickerSize;
        MainApplication.getFileHandler().displaySticker(stickerS3Path, iv_photo_build_upon, false);
        onSetBuildUpon();
    }
    
    public void setBackGround(Bitmap buildUpon) {
        // -1 is MATCH_PARENT, which undoes any sticker sizing applied earlier.
        iv_photo_build_upon.getLayoutParams().width = -1;
        iv_photo_build_upon.getLayoutParams().height = -1;
        iv_photo_build_upon.setImageBitmap(buildUpon);
        onSetBuildUpon();
    }
    
    public void setBackGround(String filePath) {
        Bitmap buildUpon = BitmapFactory.decodeFile(filePath);
        setBackGround(buildUpon);
    }
    
    /**
     * Empty or missing paths are ignored; for a valid file, decoding runs asynchronously, so the
     * photo appears only after LoadImage completes.
     */
    @Override
    public synchronized void setMediaFilePath(String path) {
        if (!AppUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                new LoadImage(this, path).execute();
            }
        }
    }
    
    @Override
    public void restoreInstanceState(RecentChat chat) {
        setMediaFilePath(chat.realmGet$photoTabCache());
    }
    
    @Override
    public void storeInstanceState(RecentChat chat) {
        if (this.containsData()) {
            // Making the layout visible and giving it the square size first means the snapshot
            // below captures the full composition even when the tab is not selected.
            setLayoutVisibility();
            // Reuses the same key across saves until resetState clears it, so repeated saves
            // overwrite one cache file.
            String cacheKey = getData();
            File cacheFile = MainApplication.getFileHandler().getLocalFile(Directory.temp, cacheKey);
            BitmapUtils.saveBitMapFromView(chatActivity, relativePhotoMain, cacheFile);
            // On restore this flattened image comes back as a single photo, not as separate
            // movable layers.
            chat.realmSet$photoTabCache(cacheFile.getPath());
        } else {
            chat.realmSet$photoTabCache(null);
        }
    }
    
    @Override
    protected void onTabSelectedToggle(boolean isSelected) {
        super.onTabSelectedToggle(isSelected);
        setDisplayState();
    }
    
    @Override
    public void resetState(boolean isShowButton) {
        // Clearing the key makes the next save use a new cache file name.
        this.fileKey = null;
        relativePhotoMain.setBackgroundColor(Color.TRANSPARENT);
        resetImageView();
        // With false, the icons and picker are not refreshed here and keep their previous state.
        if (isShowButton) {
            setDisplayState();
        }
    }
    
    @Override
    public boolean containsData() {
        return this.isPhotoAdded() || iv_photo_build_upon.getVisibility() == View.VISIBLE;
    }
    
    @Override
    public Directory getViewDirectory() {
        return Directory.photo;
    }
    
    @Override
    public String getData() {
        if (fileKey == null) {
            fileKey = AppUtils.getUUID4();
        }
        return fileKey;
    }
    
    @Override
    public Set<EditorTabType> getViewOrder() {
        Set<EditorTabType> viewOrder = new LinkedHashSet<EditorTabType>();
        viewOrder.add(EditorTabType.TAB_VIDEO);
        // A LinkedHashSet keeps the first insertion position, so with photos TAB_PHOTO ends up
        // second, and without photos the final add puts it last.
        if (!this.photos.isEmpty()) {
            viewOrder.add(EditorTabType.TAB_PHOTO);
        }
        viewOrder.add(EditorTabType.TAB_STICKER);
        viewOrder.add(EditorTabType.TAB_TEXT);
        viewOrder.add(EditorTabType.TAB_SKETCH);
        viewOrder.add(EditorTabType.TAB_AUDIO);
        viewOrder.add(EditorTabType.TAB_PHOTO);
        return viewOrder;
    }
    
    @Override
    public View getViewLayout() {
        return photoTabLayout;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The tv_one and tv_two ids handle clicks from the AppOptionsDialog, which receives
            // this view as its listener; option one is the gallery and option two is the camera,
            // matching the dialog labels set in onExtraOptionClicked.
            case R.id.tv_one:
            case R.id.btn_upload_from_camera:
                Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                pickPhoto.setType("image/*");
                // Gallery picks use request code 103 and camera captures use 102, so the
                // activity's result handling receives them under those codes.
                getActivity().startActivityForResult(pickPhoto, 103);
                break;
            case R.id.tv_two:
            case R.id.btn_take_new_photo:
                File tempPath = MainApplication.getFileHandler().getTemporaryFile();
                Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
                // The camera screen receives the temporary file path under the "filePath" extra.
                cameraIntent.putExtra("filePath", tempPath.getPath());
                getActivity().startActivityForResult(cameraIntent, 102);
                break;
        }
    }
    
    private void setDisplayState() {
        setImageTransformEnabled();
        setPhotoButtonVisibility();
        setAllowSeekBarToSend();
        setTabClearIconEnabled(this.containsData());
        // For example, with 2 photos the extra option is enabled; with 0 or 4 photos it is not. It
        // is shown as active only while the tab is selected.
        boolean isExtraOptionEnabled = photos.size() > 0 && photos.size() < MAX_PHOTOS;
        setTabSettingsIconEnabled(isExtraOptionEnabled, isTabSelected() && isExtraOptionEnabled);
    }
    
    private void setImageTransformEnabled() {
        MultiTouchListener listener = null;
        // A null listener removes gestures, so photos cannot be moved, scaled or rotated while
        // another tab is selected.
        if (isTabSelected()) {
            listener = multiTouch;
        }
        for (View view : photos) {
            view.setOnTouchListener(listener);
        }
    }
    
    private void setPhotoButtonVisibility() {
        setLayoutVisibility();
        setImagePickerVisibility();
    }
    
    private void setLayoutVisibility() {
        int visibility;
        if (isTabSelected() || containsData()) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        relativePhotoMain.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // The composition area is forced to a square as wide as the screen.
            relativePhotoMain.getLayoutParams().height = screenSize;
            relativePhotoMain.getLayoutParams().width = screenSize;
        }
    }
    
    private void setImagePickerVisibility() {
        // The picker buttons appear only for the first photo; later photos are added through the
        // extra option dialog.
        if (isTabSelected() && !this.isPhotoAdded()) {
            showImagePicker();
        } else {
            hideImagePicker();
        }
    }
    
    private void showImagePicker() {
        liner_layout_for_button.setVisibility(View.VISIBLE);
    }
    
    private void hideImagePicker() {
        liner_layout_for_button.setVisibility(View.GONE);
    }
    
    private boolean isPhotoAdded() {
        return !photos.isEmpty();
    }
    
    @Override
    public void onExtraOptionClicked() {
        AppOptionsDialog appOptionsDialog = new AppOptionsDialog(chatActivity, this);
        appOptionsDialog.setHeaderText(R.string.xml_new_image);
        appOptionsDialog.setOptionOne(R.string.xml_gallery, R.color.purple_color);
        appOptionsDialog.setOptionTwo(R.string.xml_camera, R.color.purple_color);
        appOptionsDialog.setOptionBack(R.string.xml_back);
        appOptionsDialog.setAutoDismiss();
        appOptionsDialog.show();
    }
    
}
