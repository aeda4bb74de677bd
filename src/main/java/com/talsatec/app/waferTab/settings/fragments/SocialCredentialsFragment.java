/*
 * Lets the user switch the Facebook or Twitter account tied to the app by logging out of the
 * current one and starting a new login. Facebook's managers are fetched and Twitter is initialized
 * in onResume, before any switch click uses them. Both SDKs report their login results through
 * activity results, so onActivityResult forwards each result to whichever of the Twitter auth
 * client and the Facebook callback manager exists. The back image and the hardware back key both
 * pop the fragment.
 */
package com.talsatec.app.waferTab.settings.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.utils.Logger;

import java.util.Arrays;

public class SocialCredentialsFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener
{
    private ImageView backButtonRL;
    private LoginManager mFacebookLoginManager;
    private CallbackManager mFacebookCallbackManager;
    private static final String TAG = "CredentialsFragment";
    /**
     * Null until the first Twitter login is started; onActivityResult checks for that.
     */
    private TwitterAuthClient twitterAuthClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_social_credentials, container, false);
        loadView(view);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on each resume, so the callback manager is replaced every time the fragment comes
        // back to the front.
        faceBookInitialize();
        Twitter.initialize(getContext());
    }

    private void loadView(View view)
    {
        Typeface typeFace = MainApplication.getInstance().getAppTypeFace();

        TextView tv_switchOtherAccountTwitter = (TextView) view.findViewById(R.id.tv_switchtoOtherAccountTwitter);
        TextView tv_switchOtherAccountFacebook = (TextView) view.findViewById(R.id.tv_switchtoOtherAccountFacebook);
        backButtonRL = (ImageView) view.findViewById(R.id.iv_go_back);
        view.findViewById(R.id.iv_add_contact).setVisibility(View.GONE);
        backButtonRL.setVisibility(View.VISIBLE);
        TextView tv_contact_frag_header = (TextView) view.findViewById(R.id.tv_contact_frag_header);
        TextView tv_facebook_ = (TextView) view.findViewById(R.id.tv_facebook_creditional);
        TextView tv_twitter_ = (TextView) view.findViewById(R.id.tv_twitter_creditional);
        TextView tv_socialMsg = (TextView) view.findViewById(R.id.tv_socialMsg);

        tv_contact_frag_header.setTypeface(typeFace, Typeface.BOLD);
        tv_facebook_.setTypeface(typeFace);
        tv_twitter_.setTypeface(typeFace);
        tv_switchOtherAccountFacebook.setTypeface(typeFace);
        tv_switchOtherAccountTwitter.setTypeface(typeFace);
        tv_socialMsg.setTypeface(typeFace);

        backButtonRL.setOnClickListener(this);
        tv_switchOtherAccountTwitter.setOnClickListener(this);
        tv_switchOtherAccountFacebook.setOnClickListener(this);

        tv_contact_frag_header.setText(getResources().getString(R.string.socialCredentials));

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this);

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_switchtoOtherAccountFacebook:
                // Logs out of the current Facebook account first, so the new login can pick a
                // different one.
                mFacebookLoginManager.logOut();
                loginFacebook();
                break;
            case R.id.tv_switchtoOtherAccountTwitter:
                // Clears any active Twitter session before authorizing again; with no session it
                // goes straight to the login.
                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                if (session != null)
                {
                    TwitterCore.getInstance().getSessionManager().clearActiveSession();
                }
                loginTwitter();
                break;
            case R.id.iv_go_back:
                getFragmentManager().popBackStack();
                break;
        }

    }

    private void faceBookInitialize()
    {
        mFacebookCallbackManager = CallbackManager.Factory.create();
        mFacebookLoginManager = LoginManager.getInstance();
    }

    private void loginFacebook()
    {
        // Asks for the "publish_actions" permission with this fragment as host, so the result
        // returns to this fragment's onActivityResult.
        mFacebookLoginManager.logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Each result is offered to both SDK handlers; either one that has not been created yet is
        // skipped.
        if (twitterAuthClient != null)
        {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
        if (mFacebookCallbackManager != null)
        {
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loginTwitter()
    {
        // Authorizes against the current activity that MainApplication reports; success and
        // failure are only logged.
        BaseActivity activity = MainApplication.getInstance().getCurrentActivity();
        twitterAuthClient = new TwitterAuthClient();
        twitterAuthClient.authorize(activity, new Callback<TwitterSession>()
        {
            @Override
            public void success(Result<TwitterSession> result)
            {
                Logger.debug(TAG, "authorized twitter success");
            }

            @Override
            public void failure(TwitterException exception)
            {
                Logger.debug(TAG, "authorized twitter failure");
            }
        });

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
    {
        // Consumes both back-key events but acts only on key-up by clicking the back image.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP)
            {
                backButtonRL.callOnClick();
            }
            return true;
        }
        return false;
    }
}
