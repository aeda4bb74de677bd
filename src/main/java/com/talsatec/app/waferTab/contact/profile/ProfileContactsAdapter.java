/*
 * Binds a list of Contact phone entries to profile rows, each row showing the number, a marker
 * when the contact's isWafer flag is set, and chat, call and edit-number icons. getView reuses
 * inflated rows through the Holder kept in the view tag. It then picks which icons to show from
 * three cases: the entry is the current user, its number is not formatted, or it is formatted. The
 * user id and country ISO code are read once at construction and reused for every row.
 */
package com.talsatec.app.waferTab.contact.profile;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.models.Contact;
import com.talsatec.database.phone.PhoneUtils;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;

import java.util.List;

class ProfileContactsAdapter extends BaseAdapter {

    private static final String TAG = "ProfileContactsAdapter";
    private ProfileActivity activity;
    private List<Contact> contacts;
    private String myUserId;

    /**
     * Region used when reformatting saved numbers that lack a country code.
     */
    private String isoCode;


    ProfileContactsAdapter(ProfileActivity activity, List<Contact> contacts){
        this.activity = activity;
        this.contacts = contacts;
        this.myUserId = MainApplication.getMyUserId();
        this.isoCode = MainApplication.getAppPreferences().getCountryISOCode();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem still expects a non-null list.
        return contacts == null? 0 : contacts.size();
    }

    @Override
    public Contact getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id can point to a different contact once the list
        // changes.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {

        Holder holder;
        if (v == null) {
            v = LayoutInflater.from(activity).inflate(R.layout.row_chat_profile, null);
            holder = new Holder(v);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        Contact contact = getItem(i);

        // equals is false when the contact's id is null, so such rows take one of the other two
        // branches.
        boolean selfContact = myUserId.equals(contact.realmGet$waferId());


        holder.tvNumber.setText(contact.realmGet$originalNumber());
        holder.iv_is_wafer.setVisibility(contact.realmGet$isWafer() ? View.VISIBLE : View.INVISIBLE);

        if(selfContact){
            holder.iv_chat.setVisibility(View.INVISIBLE);
            holder.iv_call.setVisibility(View.INVISIBLE);
            holder.iv_edit_number.setVisibility(View.INVISIBLE);

        }else if(!contact.realmGet$isFormatted()){
            holder.iv_chat.setVisibility(View.INVISIBLE);
            holder.iv_call.setVisibility(View.INVISIBLE);
            holder.iv_edit_number.setVisibility(View.VISIBLE);

        }else{
            holder.iv_chat.setVisibility(View.VISIBLE);
            holder.iv_call.setVisibility(View.VISIBLE);
            // Example: a saved number 4915112345 with no country code becomes +4915112345,
            // formatted in international form for isoCode; if formatting yields empty text, the
            // raw +4915112345 is shown. INVISIBLE rather than GONE keeps each icon's space, so
            // rows stay aligned.
            if(!contact.realmGet$hasCountryCode() && contact.realmGet$isSaved()){
                holder.iv_edit_number.setVisibility(View.VISIBLE);
                String formatted = "+" + contact.realmGet$number();
                formatted = PhoneUtils.formatNumber(formatted, isoCode, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                if (AppUtils.isEmpty(formatted)) {
                    holder.tvNumber.setText("+" + contact.realmGet$number());
                } else {
                    holder.tvNumber.setText(formatted);
                }
                Logger.debug(TAG, "showing formatted number as country code missing");
            }else{
                holder.iv_edit_number.setVisibility(View.INVISIBLE);
            }

        }


        // A new listener on each bind ties the icons to this position's contact, so a recycled row
        // never acts on the contact it showed before.
        ProfileAdapterClickListener listener = new ProfileAdapterClickListener(contact);
        holder.iv_chat.setOnClickListener(listener);
        holder.iv_call.setOnClickListener(listener);
        holder.iv_edit_number.setOnClickListener(listener);

        return v;
    }


    /**
     * Caches a row's child views so findViewById runs once per inflated row; typeface and icon
     * images are set once here, since getView only changes text and visibility.
     */
    private class Holder {
        TextView tvNumber;
        ImageView iv_chat;
        ImageView iv_call;
        ImageView iv_edit_number;
        ImageView iv_is_wafer;

        Holder(View v) {
            tvNumber = (TextView) v.findViewById(R.id.tv_phone_number);
            iv_chat = (ImageView) v.findViewById(R.id.iv_chat);
            iv_call = (ImageView) v.findViewById(R.id.iv_call);
            iv_edit_number = (ImageView) v.findViewById(R.id.iv_edit_number);
            iv_is_wafer = (ImageView) v.findViewById(R.id.iv_is_wafer);
            Typeface mTypeface = MainApplication.getInstance().getAppTypeFace();
            tvNumber.setTypeface(mTypeface);
            iv_chat.setImageResource(R.drawable.vector_chat_start);
            iv_call.setImageResource(R.drawable.vector_call_start);
            iv_edit_number.setImageResource(R.drawable.ic_missing_country_code);
        }

    }


}
