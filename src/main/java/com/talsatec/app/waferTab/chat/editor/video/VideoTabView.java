/*
 * Holds the video tab of the chat editor, where the user records a new clip or picks one from the
 * device, and then sees its thumbnail in place of the capture buttons. The chosen clip is kept as
 * one file URI, and containsData() is simply whether that URI is set. The three visibility helpers
 * read that state, so they must run after the URI changes. setVideoUri() runs them in that order,
 * as do resetState() and onTabSelectedToggle(). The file path goes to and from RecentChat through
 * getData() and setMediaFilePath(), so a draft video survives the chat being reopened.
 */
package com.talsatec.app.waferTab.chat.editor.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.asyncTasks.LoadVideoThumb;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.editor.ComposingTabView;
import com.talsatec.app.waferTab.chat.editor.EditorTabType;
import com.talsatec.database.models.RecentChat;
import com.talsatec.enums.Directory;
import com.talsatec.squareCamera.CameraActivity;
import com.talsatec.utils.AppUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTabView extends ComposingTabView implements View.OnClickListener {

	/**
	 * Request codes the hosting activity receives in its result callback: one for a gallery pick,
	 * one for a camera recording.
	 */
	public static final int REQUEST_SELECT_VIDEO = 108;
	public static final int REQUEST_VIDEO_CAPTURE = 109;

	private Uri mVideoUri;

	private View videoViewLayout;
	private ImageView iv_video_thumb;
	private RelativeLayout rel_video_main;
	private LinearLayout liner_button_camera, frame_video;

	public VideoTabView(ChatActivity activity) {
		super(activity, EditorTabType.TAB_VIDEO);
	}

	@Override
	protected void onTabCreated() {
		// The selector views live in the activity's own layout, not in the inflated video layout.
		rl_selector = getActivity().findViewById(R.id.rl_inn_video);
		iv_tab_selector_overlay = (ImageView) getActivity().findViewById(R.id.img_video_overlay);
		iv_tab_selector = (ImageView) getActivity().findViewById(R.id.iv_chat_video);
		initializeView();
	}

	private void initializeView() {
		// Inflated with no parent, so the view is not attached here; callers obtain it through
		// getViewLayout().
		videoViewLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.include_chat_video_view, null);
		Button btnTakeNewVideo = (Button) videoViewLayout.findViewById(R.id.btn_take_new_video);
		Button btnTakeFromCameraRoll = (Button) videoViewLayout.findViewById(R.id.btn_upload_from_camera_video);
		iv_video_thumb = (ImageView) videoViewLayout.findViewById(R.id.iv_video_thumb);
		rel_video_main = (RelativeLayout) videoViewLayout.findViewById(R.id.rel_video_main);
		liner_button_camera = (LinearLayout) videoViewLayout.findViewById(R.id.ll_photo_tab_btns);
		frame_video = (LinearLayout) videoViewLayout.findViewById(R.id.frame_video);
		iv_video_thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Setting Fonts
		Typeface typeFace = MainApplication.getInstance().getAppTypeFace();
		btnTakeNewVideo.setTypeface(typeFace, Typeface.BOLD);
		btnTakeFromCameraRoll.setTypeface(typeFace, Typeface.BOLD);

		// Setting onClick Listeners
		btnTakeFromCameraRoll.setOnClickListener(this);
		btnTakeNewVideo.setOnClickListener(this);

	}

	protected void onTabSelectedToggle(boolean isSelected) {
		super.onTabSelectedToggle(isSelected);
		setVideoCaptureButtonsVisibility(isSelected);
		setVideoFrameVisibility();
		setVideoTabVisibility(isSelected);
		// Settings are turned off in both arguments whenever the tab is toggled, whether it is
		// selected or not.
		setTabSettingsIconEnabled(false, false);
	}

	@Override
	public synchronized void onPreSending(boolean isWafer) {
		// The tab and its buttons are hidden first; setVideoTabVisibility(false) still leaves the
		// tab shown while a video is held.
		setVideoTabVisibility(false);
		setVideoCaptureButtonsVisibility(false);
		iv_video_thumb.setVisibility(View.GONE);
		iv_video_thumb.invalidate();
		if (!isWafer) {
			// When isWafer is false, the thumbnail is shown again through a posted Runnable, so it
			// reappears on a later UI-thread pass rather than immediately.
			iv_video_thumb.post(new Runnable() {
				@Override
				public void run() {
					iv_video_thumb.setVisibility(View.VISIBLE);
				}
			});
		}

	}

	public View getViewLayout() {
		return videoViewLayout;
	}

	private void setVideoUri(Uri mVideoUri) {
		this.mVideoUri = mVideoUri;
		setVideoCaptureButtonsVisibility(false);
		setVideoFrameVisibility();
		setVideoTabVisibility(false);
		setThumbNailVideo(mVideoUri);
	}

	public void setMediaFilePath(String mediaFilePath) {
		// Empty paths and files that no longer exist are ignored silently, leaving any current
		// video in place.
		if (AppUtils.isEmpty(mediaFilePath))
			return;

		File videoFile = new File(mediaFilePath);
		if (videoFile.exists()) {
			Uri videoUri = Uri.fromFile(videoFile);
			setVideoUri(videoUri);
			setAllowSeekBarToSend();
			setTabClearIconEnabled(containsData());
		}
	}

	@Override
	public void restoreInstanceState(RecentChat recentChat) {
		setMediaFilePath(recentChat.realmGet$videoTabCache());
	}

	@Override
	public void storeInstanceState(RecentChat recentChat) {
		// Stores the file path, or null when no video is held, so restoreInstanceState() can
		// rebuild it through setMediaFilePath().
		recentChat.realmSet$videoTabCache(getData());
	}

	@Override
	public boolean containsData() {
		return mVideoUri != null;
	}

	@Override
	public Directory getViewDirectory() {
		return Directory.video;
	}

	@Override
	public String getData() {
		return mVideoUri == null ? null : mVideoUri.getPath();
	}

	@Override
	public Set<EditorTabType> getViewOrder() {
		// A LinkedHashSet ignores the second add of TAB_VIDEO, so video comes first when a clip is
		// held and last otherwise.
		Set<EditorTabType> viewOrder = new LinkedHashSet<>();
		if (containsData()) {
			viewOrder.add(EditorTabType.TAB_VIDEO);
		}

		viewOrder.add(EditorTabType.TAB_PHOTO);
		viewOrder.add(EditorTabType.TAB_STICKER);
		viewOrder.add(EditorTabType.TAB_TEXT);
		viewOrder.add(EditorTabType.TAB_SKETCH);
		viewOrder.add(EditorTabType.TAB_AUDIO);
		viewOrder.add(EditorTabType.TAB_VIDEO);
		return viewOrder;
	}

	@Override
	public void resetState(boolean isShowButton) {
		// Does nothing when no video is held; otherwise the URI is cleared first, so
		// containsData() is false for the calls that follow.
		if (containsData()) {
			this.mVideoUri = null;
			frame_video.setVisibility(View.GONE);
			setTabClearIconEnabled(containsData());
			if (isShowButton) {
				// With the URI now null, the buttons are shown and setVideoFrameVisibility() keeps
				// the frame hidden.
				setVideoCaptureButtonsVisibility(true);
				setVideoFrameVisibility();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_take_new_video:
			// Reserves a new file in the video directory, named by a UUID, for the camera screen
			// to write into; the local URI shadows the field, which is not set here.
			Uri mVideoUri = Uri.fromFile(MainApplication.getFileHandler().getLocalFile(Directory.video, AppUtils.getUUID4()));
			Intent takeVideoIntent = new Intent(getActivity(), CameraActivity.class);
			takeVideoIntent.putExtra("filePath", mVideoUri.getPath());
			getActivity().startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
			break;
		case R.id.btn_upload_from_camera_video:
			Intent intent = new Intent();
			intent.setType("video/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Opens a system chooser over any app that can return video content.
			getActivity().startActivityForResult(Intent.createChooser(intent, "Select a Video "), REQUEST_SELECT_VIDEO);
			break;
		}
	}

	private void setVideoCaptureButtonsVisibility(boolean isVisible) {
		// Values 0 and 8 are View.VISIBLE and View.GONE. Buttons show only when asked to and no
		// clip is held, so a selected tab with a video keeps them hidden.
		int visibility = 0;
		if (!isVisible || containsData())
			visibility = 8;

		liner_button_camera.setVisibility(visibility);
	}

	private void setVideoFrameVisibility() {
		int visibility = 0;
		if (!containsData()) {
			visibility = 8;
		}

		frame_video.setVisibility(visibility);
	}

	private void setVideoTabVisibility(boolean visible) {
		int visibility = 0;
		// The container stays visible while a clip is held, even when the caller asks to hide it.
		if (!visible && !containsData()) {
			visibility = 8;
		}

		rel_video_main.setVisibility(visibility);
	}

	private void setThumbNailVideo(final Uri mVideoUri) {
		// The thumbnail is decoded from the file path by LoadVideoThumb, which writes into
		// iv_video_thumb.
		new LoadVideoThumb(iv_video_thumb).execute(mVideoUri.getPath());
	}
}
