/*
 * Shows the sticker tab of the chat editor: a full-size layout with a chooser button that opens
 * the sticker picker, with resizable sticker images placed over it. setMediaFilePath looks a path
 * up in the sticker database and loads it into a new square ImageView, which is added to both the
 * stickers list and the layout. setDisplayState runs after each change and on tab selection,
 * setting chooser visibility, the clear and settings icons, and whether stickers take gestures.
 * All stickers share one MultiTouchListener, and resetState removes them all.
 */
package com.talsatec.app.waferTab.chat.editor.sticker;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.editor.ComposingTabView;
import com.talsatec.app.waferTab.chat.editor.EditorTabType;
import com.talsatec.app.waferTab.chat.editor.multitouch.MultiTouchListener;
import com.talsatec.app.waferTab.chat.stickers.StickerActivity;
import com.talsatec.database.helper.StickerDBHelper;
import com.talsatec.database.models.RecentChat;
import com.talsatec.database.models.Sticker;
import com.talsatec.enums.Directory;
import com.talsatec.media.ScreenResolution;
import com.talsatec.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StickerTabView extends ComposingTabView implements View.OnClickListener {

	/**
	 * Upper bound used only for the settings icon: the icon is enabled for one to nine stickers
	 * and disabled at ten or more.
	 */
	private static final int MAX_STICKERS = 10;

	private MultiTouchListener multiTouch;

	private List<ImageView> stickers;
	private RelativeLayout btnChooser, relativeLayout;

	/**
	 * Path of the most recently added sticker; it is the only value saved, so restoring a chat
	 * brings back a single sticker.
	 */
	private String cachedStickerPath;

	private int stickerSize;

	public StickerTabView(ChatActivity activity) {
		super(activity, EditorTabType.TAB_STICKER);
	}

	@Override
	protected void onTabCreated() {
		rl_selector = getActivity().findViewById(R.id.rl_inn_sticker);
		iv_tab_selector_overlay = (ImageView) getActivity().findViewById(R.id.img_sticker_overlay);
		iv_tab_selector = (ImageView) getActivity().findViewById(R.id.iv_chat_sticker);

		ScreenResolution screenResolution = new ScreenResolution(getActivity());
		int width = screenResolution.getWidth();
		// A quarter of the screen width, multiplied before dividing so integer math keeps the
		// precision; 1080 px gives 1080*25/100 = 270.
		stickerSize  = width*25/100;

		initializeView();

		stickers = new ArrayList<>();

		// One gesture listener is shared by every sticker, so its touched state and its reset
		// apply to all of them together.
		multiTouch = new MultiTouchListener();
		multiTouch.setIsRotateEnabled(true);
		multiTouch.setIsTranslateEnabled(true);
		multiTouch.setIsScaleEnabled(true);
	}

	private void initializeView() {
		relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.include_sticker_view, null);
		btnChooser = (RelativeLayout) relativeLayout.findViewById(R.id.btn_sticker);
		btnChooser.setOnClickListener(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(params);
		relativeLayout.setGravity(Gravity.CENTER);
	}

	@Override
	protected void onTabSelectedToggle(boolean selected) {
		super.onTabSelectedToggle(selected);
		setTabSettingsIconEnabled(false,false);
		setDisplayState();
	}

	@Override
	public synchronized void onPreSending(boolean mediaFileBeingSent) {
		hideChooserButtons();
	}

	@Override
	public synchronized void setMediaFilePath(String path) {
		// Empty paths and paths with no matching database sticker are ignored; each valid call
		// adds another view rather than replacing the previous sticker.
		if(!AppUtils.isEmpty(path)){
			Sticker sticker = StickerDBHelper.getInstance().getStickerByS3Path(path);
			if(sticker != null){
				cachedStickerPath = path;
				ImageView imageView = createImageView();
				sticker.loadImage(imageView, true);
				setDisplayState();
				setAllowSeekBarToSend();
				if(isTabSelected()){
					setMultiOrder();
				}
			}
		}
	}

	@Override
	public void restoreInstanceState(RecentChat recentChat) {
		setMediaFilePath(recentChat.realmGet$stickerTabCache());
	}

	@Override
	public void storeInstanceState(RecentChat realmRecentChat) {
		realmRecentChat.realmSet$stickerTabCache(getData());
	}

	@Override
	public boolean containsData() {
		return !stickers.isEmpty();
	}

	@Override
	public Directory getViewDirectory() {
		return Directory.stickers;
	}

	@Override
	public String getData() {
		return containsData() ? cachedStickerPath : null;
	}

	@Override
	public Set<EditorTabType> getViewOrder(){
		// A LinkedHashSet keeps only the first insertion of each value, so the sticker tab sits
		// right after photo when stickers exist, and the final add places it last otherwise.
		Set<EditorTabType> viewOrder = new LinkedHashSet<>();
		viewOrder.add(EditorTabType.TAB_VIDEO);
		viewOrder.add(EditorTabType.TAB_PHOTO);
		if(containsData()) {
			viewOrder.add(EditorTabType.TAB_STICKER);
		}
		viewOrder.add(EditorTabType.TAB_TEXT);
		viewOrder.add(EditorTabType.TAB_SKETCH);
		viewOrder.add(EditorTabType.TAB_AUDIO);
		viewOrder.add(EditorTabType.TAB_STICKER);
		return viewOrder;
	}

	@Override
	public View getViewLayout() {
		return relativeLayout;
	}

	@Override
	public void resetState(boolean displayPrevious) {
		resetImageView();
		setDisplayState();
	}

	private void resetImageView(){
		for(ImageView iv : stickers){
			relativeLayout.removeView(iv);
		}
		stickers.clear();
		cachedStickerPath = null;
		multiTouch.reset();
	}

	private void setDisplayState() {
		setImageTransformEnabled();
		// The chooser shows only on the selected, empty tab; any sticker, or leaving the tab,
		// hides it.
		if(!containsData() && isTabSelected()){
			showChooserButtons();
		} else {
			hideChooserButtons();
		}

		setTabClearIconEnabled(containsData());

		boolean atLeastOneSticker = stickers.size() > 0 && stickers.size() < MAX_STICKERS;
		setTabSettingsIconEnabled(atLeastOneSticker, isTabSelected() && atLeastOneSticker);
	}

	private void setImageTransformEnabled() {
		// A null listener detaches gestures, so stickers cannot be moved, scaled or rotated while
		// another tab is selected.
		MultiTouchListener stickerShot = isTabSelected() ? multiTouch : null;
		for(ImageView imageView : stickers){
			imageView.setOnTouchListener(stickerShot);
		}
	}

	private void showChooserButtons(){
		btnChooser.setVisibility(View.VISIBLE);
	}

	private void hideChooserButtons(){
		btnChooser.setVisibility(View.GONE);
	}

	private ImageView createImageView() {
		ImageView image = new ImageView(getActivity());
		// Square views of stickerSize; being added last, a new sticker is drawn above the chooser
		// and earlier stickers.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(stickerSize,stickerSize);
		image.setLayoutParams(params);
		stickers.add(image);
		relativeLayout.addView(image);
		return image;
	}

	public boolean isStickerAsPhoto(){
		// True when there are several stickers or the single one has been touched through the
		// gesture listener; one untouched sticker gives false.
		return !stickers.isEmpty() && (stickers.size() > 1 || multiTouch.isViewTouched());
	}

	@Override
	public void onClick(View view) {
		onExtraOptionClicked();
	}

	@Override
	public void onExtraOptionClicked() {
		Intent intent = new Intent(chatActivity, StickerActivity.class);
		// The picker's result comes back to the chat activity under request code 104, not to this
		// view.
		chatActivity.startActivityForResult(intent, 104);
	}
}
