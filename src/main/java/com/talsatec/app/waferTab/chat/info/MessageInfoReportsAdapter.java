/*
 * Renders a message's delivery reports as list rows, one per report. Each row shows the
 * recipient's name and picture and an icon for how far delivery has got. Every row looks up the
 * contact for the report's user in the Realm handed in by MessageInfoDialog, and inflated rows are
 * reused through ViewHolderItem tags.
 */
package com.talsatec.app.waferTab.chat.info;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.DeliveryReport;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmList;

class MessageInfoReportsAdapter extends RealmBaseAdapter<DeliveryReport> {

    private final Context context;
    private final Realm realm;
    private final Typeface typeface;

    /**
     * The reports list comes straight from the message, and the Realm is kept only for contact
     * lookups while binding rows.
     */
    MessageInfoReportsAdapter(Context context, Realm realm, RealmList<DeliveryReport> reports) {
        super(reports);
        this.context = context;
        this.realm = realm;
        this.typeface = MainApplication.getInstance().getAppTypeFace();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderItem viewHolder;

        // A row is inflated and given its holder once; recycled rows fetch the holder back from
        // the tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.row_message_info, parent, false);
            viewHolder = new ViewHolderItem(convertView);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        DeliveryReport report = getItem(position);

        // A null report leaves a recycled row showing whatever it showed before.
        if (report != null) {

            // This lookup runs on every bind, using the report's user value against the same Realm
            // as the message.
            Contact contact = RealmContactDBHelper.getContactByNumberOrWaferId(realm, report.realmGet$user());
            // Name and picture come from the matching contact; without one they are cleared.
            if (contact != null) {

                viewHolder.tv_member_name.setText(contact.realmGet$displayName());
                // Both images are hidden first, so a recycled row keeps none of its earlier
                // visibility; the branch below then shows exactly one.
                viewHolder.iv_chat_row_userImage.setVisibility(View.GONE);
                viewHolder.iv_not_wafer_pic.setVisibility(View.GONE);

                if (contact.isNonWafer()) {
                    viewHolder.iv_not_wafer_pic.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_chat_row_userImage.setVisibility(View.VISIBLE);
                    MainApplication.getFileHandler().displayProfilePic(contact, viewHolder.iv_chat_row_userImage, false);
                }
            } else {
                viewHolder.tv_member_name.setText("");
                viewHolder.iv_chat_row_userImage.setVisibility(View.GONE);
                viewHolder.iv_not_wafer_pic.setVisibility(View.GONE);
            }


            // A timestamp of 0 means that step hasn't happened yet. deliveredTs of 0 shows
            // delivery_one; delivered but readTs of 0 shows delivery_two; both non-zero shows
            // delivery_three. Because the delivered check comes first, a report with readTs set
            // but deliveredTs 0 still shows delivery_one.
            if (report.realmGet$deliveredTs() == 0) {
                viewHolder.iv_message_status.setImageResource(R.drawable.delivery_one);
            } else if (report.realmGet$readTs() == 0) {
                viewHolder.iv_message_status.setImageResource(R.drawable.delivery_two);
            } else {
                viewHolder.iv_message_status.setImageResource(R.drawable.delivery_three);
            }

        }

        return convertView;
    }

    /**
     * A non-static inner class, so the constructor can apply the adapter's typeface to the name
     * view once per row.
     */
    private class ViewHolderItem {

        TextView tv_member_name;
        ImageView iv_message_status;
        ImageView iv_chat_row_userImage;
        ImageView iv_not_wafer_pic;

        ViewHolderItem(View convertView) {
            tv_member_name = (TextView) convertView.findViewById(R.id.tv_member_name);
            iv_message_status = (ImageView) convertView.findViewById(R.id.iv_message_status);
            iv_chat_row_userImage = (ImageView) convertView.findViewById(R.id.iv_chat_row_userimage);
            iv_not_wafer_pic = (ImageView) convertView.findViewById(R.id.iv_not_wafer_pic);

            tv_member_name.setTypeface(typeface);
        }
    }
}
