/*
 * Runs a press-and-hold voice recorder tab that captures a mono AAC clip into the audio directory
 * and keeps its path as the tab's only data. Touching the record button allocates a fresh path,
 * switches to the recording display and starts a MediaRecorder plus a chronometer. Release or
 * cancel stops and frees the recorder, then keeps the clip or drops it depending on whether a path
 * survived and how long the chronometer ran. recordingPath is the shared state read by
 * containsData, getData and storeInstanceState. displayState redraws every widget from the current
 * AudioViewState after each change.
 */
package com.talsatec.app.waferTab.chat.editor.audio;

import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.editor.ComposingTabView;
import com.talsatec.app.waferTab.chat.editor.EditorTabType;
import com.talsatec.database.models.RecentChat;
import com.talsatec.enums.Directory;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class AudioTabView extends ComposingTabView implements View.OnTouchListener {
    
    /**
     * BUTTON shows the record prompt, INDICATOR shows that a finished clip is attached, RECORDING
     * shows the live timer and spinning rings, and All_CLEAR hides the whole recording area.
     */
    private enum AudioViewState {
        BUTTON, INDICATOR, RECORDING, All_CLEAR
    }
    
    /**
     * Holds the state last applied by displayState.
     */
    private AudioViewState displayState;
    private View audioViewLayout;
    private ImageView iv_record_indicator, iv_microphone_buttom, ivClockWise, ivAntiClockWise;
    private Chronometer chronometer_timer;
    /**
     * recordingPath is null whenever there is no usable clip, so containsData reflects it
     * directly.
     */
    private String recordingPath, PRESS_HOLD, RECORDING;
    /**
     * Non-null only between a successful creation in startRecording and the release in
     * stopRecording.
     */
    private MediaRecorder mediaRecorder;
    private Button btn_audio_record;
    private Animation clock_wise_rotation, anti_clock_wise_rotation;
    private RelativeLayout rel_clock_anti_clock;
    private LinearLayout linear_audio_main, liner_parent_audio_main;
    
    public AudioTabView(ChatActivity chatActivity) {
        super(chatActivity, EditorTabType.TAB_AUDIO);
    }
    
    @Override
    protected void onTabCreated() {
        rl_selector = getActivity().findViewById(R.id.rl_inn_voice);
        iv_tab_selector_overlay = (ImageView) getActivity().findViewById(R.id.img_voice_overlay);
        iv_tab_selector = (ImageView) getActivity().findViewById(R.id.iv_chat_voice);
        // Both labels must be loaded before initializeView, which puts PRESS_HOLD on the button
        // straight away.
        PRESS_HOLD = chatActivity.getString(R.string.holdNPress);
        RECORDING = chatActivity.getString(R.string.recording);
        initializeView();
    }
    
    private void initializeView() {
        audioViewLayout = LayoutInflater.from(getActivity()).inflate(R.layout.include_chat_audio_view, null);
        btn_audio_record = (Button) audioViewLayout.findViewById(R.id.btn_audio_record);
        chronometer_timer = (Chronometer) audioViewLayout.findViewById(R.id.tv_audio_recording_time);
        iv_microphone_buttom = (ImageView) audioViewLayout.findViewById(R.id.iv_audio_gray);
        ivClockWise = (ImageView) audioViewLayout.findViewById(R.id.iv_clock_wise);
        ivAntiClockWise = (ImageView) audioViewLayout.findViewById(R.id.iv_anti_clock_wise);
        iv_record_indicator = (ImageView) audioViewLayout.findViewById(R.id.iv_audio_indictor);
        clock_wise_rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.clock_wise_rotate);
        // Fill-after leaves each ring at its final rotation instead of snapping back when the
        // animation ends.
        clock_wise_rotation.setFillAfter(true);
        anti_clock_wise_rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.anti_clock_wise);
        anti_clock_wise_rotation.setFillAfter(true);
        rel_clock_anti_clock = (RelativeLayout) audioViewLayout.findViewById(R.id.rel_clock_anti_clcok);
        linear_audio_main = (LinearLayout) audioViewLayout.findViewById(R.id.linear_audio_main);
        liner_parent_audio_main = (LinearLayout) audioViewLayout.findViewById(R.id.liner_parent_audio_main);
        Typeface typeFace = MainApplication.getInstance().getAppTypeFace();
        chronometer_timer.setTypeface(typeFace, Typeface.BOLD);
        btn_audio_record.setTypeface(typeFace, Typeface.BOLD);
        btn_audio_record.setText(PRESS_HOLD);
        // The button records through raw touch events rather than clicks, so holding starts a
        // recording and lifting ends it.
        btn_audio_record.setOnTouchListener(this);
        // -1 is MATCH_PARENT for both width and height, which lets the gravity below centre the
        // content in the whole tab.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        liner_parent_audio_main.setLayoutParams(params);
        liner_parent_audio_main.setGravity(Gravity.CENTER);
        displayState(AudioViewState.All_CLEAR);
    }
    
    /**
     * Only an existing file is accepted; a missing file leaves the path and the display unchanged.
     */
    @Override
    public void setMediaFilePath(String filePath) {
        File audioFile = new File(filePath);
        if (audioFile.exists()) {
            this.recordingPath = filePath;
            displayState(AudioViewState.INDICATOR);
        }
    }
    
    @Override
    public void restoreInstanceState(RecentChat chat) {
        // The stored value is the path written by storeInstanceState, or null when the tab held no
        // clip.
        String filePath = chat.realmGet$audioTabCache();
        if (!AppUtils.isEmpty(filePath)) {
            setMediaFilePath(filePath);
        }
    }
    
    @Override
    public void storeInstanceState(RecentChat chat) {
        chat.realmSet$audioTabCache(this.containsData() ? this.recordingPath : null);
    }
    
    @Override
    public void resetState(boolean isShowButton) {
        chronometer_timer.setText("");
        // Only forgets the path, so the clear icon set below is always disabled.
        cleanRecording();
        displayState(isShowButton ? AudioViewState.BUTTON : AudioViewState.All_CLEAR);
        setTabClearIconEnabled(this.containsData());
    }
    
    @Override
    public synchronized void onPreSending(boolean isWafer) {
        // onTabSelectedToggle makes this layout visible again.
        liner_parent_audio_main.setVisibility(View.GONE);
    }
    
    @Override
    public boolean containsData() {
        return AppUtils.isNonEmpty(recordingPath);
    }
    
    @Override
    public Directory getViewDirectory() {
        return Directory.audio;
    }
    
    @Override
    public String getData() {
        return this.recordingPath;
    }
    
    /**
     * Fixed order that ends with the audio tab; unlike the photo tab, it does not depend on any
     * data.
     */
    @Override
    public Set<EditorTabType> getViewOrder() {
        Set<EditorTabType> viewOrder = new LinkedHashSet<EditorTabType>();
        viewOrder.add(EditorTabType.TAB_VIDEO);
        viewOrder.add(EditorTabType.TAB_PHOTO);
        viewOrder.add(EditorTabType.TAB_SKETCH);
        viewOrder.add(EditorTabType.TAB_TEXT);
        viewOrder.add(EditorTabType.TAB_STICKER);
        viewOrder.add(EditorTabType.TAB_AUDIO);
        return viewOrder;
    }
    
    @Override
    protected void onTabSelectedToggle(boolean isSelected) {
        super.onTabSelectedToggle(isSelected);
        if (isSelected) {
            setTabSettingsIconEnabled(false, false);
        }
        liner_parent_audio_main.setVisibility(View.VISIBLE);
        AudioViewState audioViewState;
        // Data wins over selection: an attached clip shows INDICATOR whether or not the tab is
        // selected, and an empty tab shows the button only while it is selected.
        if (!this.containsData() && isSelected) {
            audioViewState = AudioViewState.BUTTON;
        } else if (this.containsData()) {
            audioViewState = AudioViewState.INDICATOR;
        } else {
            audioViewState = AudioViewState.All_CLEAR;
        }
        displayState(audioViewState);
    }
    
    @Override
    public View getViewLayout() {
        return this.audioViewLayout;
    }
    
    /**
     * Returning true consumes every event, so the button keeps receiving the matching UP or CANCEL
     * after DOWN.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each press gets a new path, so a second recording never overwrites the first
                // file.
                recordingPath = getNewAudioPath();
                displayState(AudioViewState.RECORDING);
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stopping first freezes the chronometer, so its base still marks the moment
                // recording started.
                stopRecording();
                // recordings of 200 ms or less are discarded
                if (this.containsData() && SystemClock.elapsedRealtime() - chronometer_timer.getBase() > 200L) {
                    displayState(AudioViewState.INDICATOR);
                } else {
                    cleanRecording();
                    displayState(AudioViewState.BUTTON);
                }
                break;
        }
        return true;
    }
    
    private String getNewAudioPath() {
        // The file name is a random UUID inside the audio directory, so recordings do not collide.
        return MainApplication.getFileHandler().getLocalPath(Directory.audio, AppUtils.getUUID4());
    }
    
    private void cleanRecording() {
        recordingPath = null;
    }
    
    /**
     * Every widget is first reset to a common baseline, so each case only has to switch on what it
     * needs.
     */
    private void displayState(AudioViewState state) {
        iv_record_indicator.setVisibility(View.GONE);
        rel_clock_anti_clock.setVisibility(View.GONE);
        btn_audio_record.setVisibility(View.GONE);
        iv_microphone_buttom.setVisibility(View.GONE);
        rel_clock_anti_clock.setVisibility(View.GONE);
        linear_audio_main.setVisibility(View.VISIBLE);
        chronometer_timer.setVisibility(View.GONE);
        displayState = state;
        switch (displayState) {
            case BUTTON:
                btn_audio_record.setText(PRESS_HOLD);
                btn_audio_record.setVisibility(View.VISIBLE);
                iv_microphone_buttom.setVisibility(View.VISIBLE);
                break;
            case INDICATOR:
                btn_audio_record.setText(PRESS_HOLD);
                linear_audio_main.setVisibility(View.GONE);
                iv_record_indicator.setVisibility(View.VISIBLE);
                // The ring animations are cleared here because RECORDING started them and
                // fill-after would otherwise leave them in place.
                ivClockWise.clearAnimation();
                ivAntiClockWise.clearAnimation();
                // Attaching a clip enables sending and the tab's clear icon.
                setAllowSeekBarToSend();
                setTabClearIconEnabled(this.containsData());
                break;
            case RECORDING:
                btn_audio_record.setText(RECORDING);
                rel_clock_anti_clock.setVisibility(View.VISIBLE);
                btn_audio_record.setVisibility(View.VISIBLE);
                chronometer_timer.setVisibility(View.VISIBLE);
                ivClockWise.startAnimation(clock_wise_rotation);
                ivAntiClockWise.startAnimation(anti_clock_wise_rotation);
                break;
            case All_CLEAR:
                linear_audio_main.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    
    private void startRecording() {
        // Releases any recorder left from an earlier press before a new one is created.
        stopRecording();
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs the audio source before the output format, and the format before the
        // encoder and output file.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(recordingPath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(1);
        try {
            // On failure the recorder is released and the path cleared, so the later release finds
            // no data and returns to BUTTON.
            mediaRecorder.prepare();
        } catch (IOException exception) {
            Logger.debug(TAG, "startRecording", exception);
            stopRecording();
            cleanRecording();
            return;
        }
        mediaRecorder.start();
        // The base is set only after a successful start, and the release check measures the clip
        // length from it.
        chronometer_timer.setBase(SystemClock.elapsedRealtime());
        chronometer_timer.start();
    }
    
    private void stopRecording() {
        chronometer_timer.stop();
        if (mediaRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example after a very short press, so the exception is logged instead of
                // propagated.
                mediaRecorder.stop();
            } catch (Exception exception) {
                Logger.debug(TAG, "startRecording", exception);
            } finally {
                // reset and release run even when stop throws, so the recorder's native resources
                // are always freed.
                mediaRecorder.reset();
                mediaRecorder.release();
            }
            // Clearing the field makes repeated calls, such as the one at the start of
            // startRecording, do nothing.
            mediaRecorder = null;
        }
    }
}
