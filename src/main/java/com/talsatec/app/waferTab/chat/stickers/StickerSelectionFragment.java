/*
 * Shows one page of the sticker picker: a grid of one section's stickers above a header row of
 * indicators. The page position comes from the fragment arguments. In onActivityCreated the host
 * activity is cast to StickerSelectionListener and asked for the stickers, the header title and
 * the header count, so the host must implement that interface. Tapping a grid cell passes that
 * sticker back to the host through onStickerSelected.
 */
package com.talsatec.app.waferTab.chat.stickers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.models.Sticker;
import com.talsatec.enums.COLOR;

import java.util.List;

public class StickerSelectionFragment extends Fragment implements AdapterView.OnItemClickListener
{

    private StickerSelectionListener stickerSelectionListener;
    private Typeface typeface;
    private LinearLayout liner_sticker_header;
    private GridView grid_sticker;
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment shows page 0.
        position = getArguments() != null ? getArguments().getInt("position") : 0;
        typeface = MainApplication.getInstance().getAppTypeFace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pager_list, container, false);
        liner_sticker_header = (LinearLayout) view.findViewById(R.id.liner_sticker_header);
        grid_sticker = (GridView) view.findViewById(R.id.grid_sticker);
        grid_sticker.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A ClassCastException is thrown if the host activity does not implement
        // StickerSelectionListener. This runs after onCreateView, so grid_sticker and
        // liner_sticker_header already exist.
        stickerSelectionListener = (StickerSelectionListener)getActivity();
        List<Sticker>stickers = stickerSelectionListener.getStickers(position);
        StickerGridAdapter adapter = new StickerGridAdapter(getContext(),stickers);
        grid_sticker.setAdapter(adapter);

        String headerTitle = stickerSelectionListener.getStickerHeader(position);
        setPagerHeader(headerTitle, position);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Here position is the grid cell index and shadows the page position field.
        StickerGridAdapter adapter = (StickerGridAdapter) parent.getAdapter();
        Sticker selectedSticker = adapter.getItem(position);
        stickerSelectionListener.onStickerSelected(selectedSticker);
    }


    /**
     * Builds one header entry per page: the title text at this page's index and an indicator dot
     * everywhere else. For example, 4 headers at position 1 give dot, text, dot, dot.
     */
    private void setPagerHeader(String headerName, int position)
    {
        TextView textView = new TextView(getContext());
        textView.setText(headerName);
        textView.setTextColor(COLOR.BLACK.get());
        textView.setTypeface(typeface);
        textView.setPadding(5,0,5,0);

        int totalHeaders = stickerSelectionListener.getHeaderCount();

        for(int i = 0; i < totalHeaders; i++)
        {
            if(i == position)
            {
                liner_sticker_header.addView(textView);
            }
            else
            {
                liner_sticker_header.addView(getIndicator());
            }
        }

    }

    private ImageView getIndicator()
    {
        // A new ImageView is made for every dot because a view can have only one parent.
        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.sticker_selector_indictor));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10,0,10,0);
        imageView.setLayoutParams(params);
        return imageView;
    }
}
