/*
 * Chooses between video and photo capture by the extension of the "filePath" extra. It hands that
 * path to the chosen fragment as an argument and places the fragment in the container under the
 * tag "CameraActivity". A path ending in ".mp4" gets VideoCaptureFragment, and any other path gets
 * CameraFragment. returnPhotoUri later ends the activity with a Uri as its result.
 */
package com.talsatec.squareCamera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.talsatec.R;
import com.talsatec.squareCamera.photo.CameraFragment;
import com.talsatec.squareCamera.video.VideoCaptureFragment;

/**
 * Hosts either the photo or the video capture fragment, depending on the target file.
 */
public class CameraActivity extends FragmentActivity {

  /** Tag for the capture fragment. */
  public static final String TAG = "CameraActivity";

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_camera);

    // The intent must carry this extra, because a null path makes the endsWith call in isVideo
    // throw a NullPointerException.
    String filePath=getIntent().getStringExtra("filePath");
    boolean isVideo=false;
    isVideo=isVideo(filePath);
    // On recreation the fragment manager restores the existing fragment, so adding one again would
    // stack a duplicate.
    if (null == savedInstanceState) {
      if(isVideo){
        final Fragment fragment;
        fragment = new VideoCaptureFragment();
        Bundle bundle=new Bundle();
        bundle.putString("filePath",filePath);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, TAG).commit();
      } else {
        final Fragment fragment;
        fragment = new CameraFragment();
        Bundle bundle=new Bundle();
        bundle.putString("filePath",filePath);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, TAG).commit();
      }
    }
  }

  private boolean isVideo(String url){
    // The match is case-sensitive, so "clip.MP4" is treated as a photo path.
    if(url.endsWith(".mp4") ){
      return true ;
    }
    return  false ;
  }

  /**
   * Sets the Uri as the result data with RESULT_OK and finishes, so the calling activity receives
   * it in onActivityResult.
   */
  public void  returnPhotoUri(Uri uri){
    Intent data=new Intent();
    data.setData(uri);
    setResult(RESULT_OK,data);
    finish();
  }
}
