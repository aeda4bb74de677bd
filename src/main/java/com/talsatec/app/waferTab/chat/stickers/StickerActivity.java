/*
 * Lets the user pick a sticker from a pager with one page per section name, and returns that
 * sticker's S3 path to the caller. Stickers load from StickerDBHelper into a map keyed by section
 * name. The page order comes from the helper's sectionOrder, with "Recent" put first when the map
 * has that key. The activity serves as StickerSelectionListener, so each page fragment asks it by
 * position for its stickers, its header and the page count. Picking a sticker finishes with
 * RESULT_OK, back finishes with RESULT_CANCELED, and onDestroy clears the cached image of every
 * loaded sticker.
 */
package com.talsatec.app.waferTab.chat.stickers;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.database.helper.StickerDBHelper;
import com.talsatec.database.models.Sticker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class StickerActivity extends BaseActivity implements StickerSelectionListener
{
    /**
     * Section name to its stickers. This empty map is replaced in onCreate by whatever
     * getAllStickers returns.
     */
    private HashMap<String, List<Sticker>> stickersMap = new LinkedHashMap<>();
    /**
     * Page index to section name; getStickers, getStickerHeader and the pager count all read this
     * list.
     */
    private ArrayList<String>stickerOrder = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker);
        final Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        TextView tv_contact_frag_header = (TextView) findViewById(R.id.tv_contact_frag_header);
        ImageView iv_go_back = (ImageView) findViewById(R.id.iv_go_back);
        tv_contact_frag_header.setTypeface(typeface, Typeface.BOLD);
        tv_contact_frag_header.setText(getString(R.string.stickers));
        stickersMap = StickerDBHelper.getInstance().getAllStickers();
        // Names in sectionOrder that the map lacks still get a page, and getStickers returns null
        // for them.
        stickerOrder.addAll(Arrays.asList(StickerDBHelper.sectionOrder));

        // For example, sectionOrder [A, B] with a Recent key in the map gives [Recent, A, B], so
        // page 0 is Recent.
        if(stickersMap.containsKey("Recent"))
            stickerOrder.add(0, "Recent");


        MyAdapter mAdapter = new MyAdapter(getSupportFragmentManager());
        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        iv_go_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
        {
            onBackPressed();
        }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back skips the default behaviour and finishes with RESULT_CANCELED and no data.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onStickerSelected(Sticker sticker)
    {
        // The sticker is marked used before the result is set. The path goes under the extra key
        // "Recent".
        StickerDBHelper.getInstance().markStickerUsed(sticker);
        Intent intent = new Intent();
        intent.putExtra("Recent", sticker.getS3Path());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        clearCache();
    }

    private void clearCache()
    {
        // Puts null into the file handler's image cache for each loaded sticker's asset path.
        for(List<Sticker> stickers:stickersMap.values())
        {
            for(Sticker sticker:stickers)
            {
                MainApplication.getFileHandler().setCachedImage(sticker.getAssetPath(),null);
            }
        }

    }

    @Override
    public List<Sticker> getStickers(int position)
    {
        String stickerName = stickerOrder.get(position);
        return stickersMap.get(stickerName);
    }

    @Override
    public String getStickerHeader(int position)
    {
        // Turns internal section keys into display text. "Recent" becomes the localized string and
        // "FacesController" becomes "Faces"; any other name is shown as stored.
        String header =   stickerOrder.get(position);
        switch (header)
        {
            case "Recent":
                header = getString(R.string.Recent);
                break;

            case "FacesController":
                header = "Faces";

        }

        return header;
    }

    @Override
    public int getHeaderCount()
    {
        return stickerOrder.size();
    }

    /**
     * The page count equals the number of section names. Each fragment gets only its position and
     * fetches its data from the activity, so a fragment the state adapter recreates can rebuild
     * itself.
     */
    private class MyAdapter extends FragmentStatePagerAdapter
    {

        MyAdapter(FragmentManager supportFragmentManager)
        {
            super(supportFragmentManager);
        }

        @Override
        public
        int getCount()
        {
            return stickerOrder.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            StickerSelectionFragment fragment = new StickerSelectionFragment();
            Bundle args = new Bundle();
            // This key is read back in StickerSelectionFragment.onCreate.
            args.putInt("position",position);
            fragment.setArguments(args);
            return fragment;
        }
    }

}
