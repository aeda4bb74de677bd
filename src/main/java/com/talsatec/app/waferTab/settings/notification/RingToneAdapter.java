/*
 * Binds a list of RingTone entries to rows of a title and a check box, checking the row whose file
 * path equals selectedPath. Rows are recycled through a ViewHolder kept in each row's tag.
 * setSelectedPath only changes the stored path, so the caller must then call notifyDataSetChanged
 * to redraw the check marks.
 */
package com.talsatec.app.waferTab.settings.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;

import java.util.List;

public class RingToneAdapter extends BaseAdapter
{
    private Context                  context;
    private List<RingTone>           ringTones;
    private String                   selectedPath;

    public RingToneAdapter(final Context context, final List<RingTone> ringTones, final String selectedPath)
    {
        super();

        this.context = context;
        this.ringTones = ringTones;
        this.selectedPath = selectedPath;
    }

    @Override
    public int getCount()
    {
        return ringTones.size();
    }

    @Override
    public RingTone getItem(int position)
    {
        return ringTones.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, since the list has no other key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // New rows are inflated once and given a holder; recycled rows reuse the holder from their
        // tag, avoiding repeated findViewById calls.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_ringtone, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        RingTone ringTone = getItem(position);
        // Exact string match; a null selectedPath checks no row.
        boolean selected = ringTone.getFilePath().equals(this.selectedPath);
        viewHolder.tv_ring_tone.setText(ringTone.getTitle());
        viewHolder.ring_check.setChecked(selected);

        return convertView;
    }

    public void setSelectedPath(final String selectedPath)
    {
        this.selectedPath = selectedPath;
    }

    private class ViewHolder
    {
        private AppCompatCheckBox        ring_check;
        private TextView                 tv_ring_tone;

        ViewHolder(final View view)
        {
            // The typeface is set once per inflated row, not on every bind.
            final Typeface typeFace = MainApplication.getInstance().getAppTypeFace();

            ring_check = (AppCompatCheckBox) view.findViewById(R.id.ring_check);
            tv_ring_tone = (TextView) view.findViewById(R.id.tv_ring_tone);

            tv_ring_tone.setTypeface(typeFace);
        }
    }
}
