/*
 * Turns a Realm query of contacts into a flat list of header and row items for a list view with
 * pinned section headers and quick scrolling. updateData moves the change listener onto the new
 * results, and updateTable may reduce them to one entry per contactId before rebuilding itemList
 * through createTableSectionedData. onChange rebuilds itemList whenever Realm reports a change.
 * getView picks a header or row view by item type, inflating it or reusing a recycled one, and
 * customizeView is the hook subclasses use to adjust each row. itemList is the one piece of state
 * that every positional list-view callback reads.
 */
package com.talsatec.app.waferTab.contact;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.andraskindler.quickscroll.Scrollable;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;

import de.halfbit.pinnedsection.PinnedSectionListView;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.talsatec.app.waferTab.contact.SectionedListItem.HEADER;
import static com.talsatec.app.waferTab.contact.SectionedListItem.HEADER_COUNTRY_CODE_MISSING;
import static com.talsatec.app.waferTab.contact.SectionedListItem.HEADER_NON_ALPHABHET;
import static com.talsatec.app.waferTab.contact.SectionedListItem.ROW;

public class ContactListAdapter extends BaseAdapter implements ListAdapter, Scrollable, PinnedSectionListView.PinnedSectionListAdapter, OrderedRealmCollectionChangeListener<RealmResults<Contact>> {
    private static final String TAG = ContactListAdapter.class.getSimpleName();
    /**
     * The results this adapter listens to. When showNumbers is false, this is the
     * distinct-by-contactId query derived from the caller's results, not the caller's object
     * itself.
     */
    private RealmResults<Contact> contactList;
    /**
     * Headers and rows in display order. Each header is followed by the rows of its section, and
     * every position-based callback indexes straight into this list.
     */
    protected List<SectionedListItem> itemList = new ArrayList<SectionedListItem>();
    /**
     * When true, every number row of a contact is kept and its number text is shown. When false,
     * the results are reduced to one entry per contactId and the number view is hidden.
     */
    private boolean showNumbers = false;
    private Context context;
    private Typeface mTypeFace;

    public ContactListAdapter(Context context, RealmResults<Contact> contactList, Typeface typeface, boolean showNumbers) {
        this.context = context;
        mTypeFace = typeface;
        this.showNumbers = showNumbers;
        // A null list skips updateData, so itemList stays empty and no listener is attached until
        // updateData is called.
        if(contactList != null) {
            updateData(contactList);
        }
    }

    ContactListAdapter(Context context, RealmResults<Contact> contactList, Typeface typeface) {
        this(context, contactList, typeface, false);
    }

    @Override
    public void onChange(@NonNull RealmResults<Contact> contacts, @NonNull OrderedCollectionChangeSet changeSet) {
        itemList = createTableSectionedData(contacts);
        notifyDataSetChanged();
    }

    /**
     * Detaches from the previous results before updateTable replaces contactList, then attaches to
     * the new ones, so only the current results drive onChange. Passing null clears the list and
     * leaves no listener attached.
     */
    public void updateData(@Nullable RealmResults<Contact> contacts) {
        if(this.contactList != null) {
            this.contactList.removeChangeListener(this);
        }
        updateTable(contacts);
        if(this.contactList != null) {
            this.contactList.addChangeListener(this);
        }
    }

    private void updateTable(RealmResults<Contact> contacts) {
        // For example, with showNumbers false, two rows that share contactId "5", one per phone
        // number, collapse into a single entry.
        contactList = !showNumbers && contacts != null ? contacts.where().distinct("contactId") : contacts;

        if(contactList != null) {
            itemList = createTableSectionedData(contactList);
        } else {
            itemList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The first pass groups contacts by section key; the second emits each section as a header
     * followed by its rows. Letter sections keep the order in which they first appear in the input
     * and are not sorted here; "#" goes first and "?" goes last. Example: formatted "bob", "Ann",
     * "1st" and unformatted "Zed" give sections [#, B, A, ?] and the items #, 1st, B, bob, A, Ann,
     * ?, Zed at list positions 0 to 7.
     */
    protected ArrayList<SectionedListItem> createTableSectionedData(List<Contact> contacts) {
        ArrayList<String> contactIndex = new ArrayList<>();
        Map<String, List<Contact>> contactMap = new LinkedHashMap<>();

        boolean isCountryCodeMissing = false;
        boolean nameIsNotStartedWithLetter = false;

        for (Contact contact: contacts) {
            // The upper-cased first character, passed through AppUtils.removeDiacriticalMarks,
            // becomes the section key.
            String firstChar = contact.realmGet$displayName().substring(0,1).toUpperCase(Locale.ENGLISH);
            String section = AppUtils.removeDiacriticalMarks(firstChar);
            // This check comes first, so an unformatted contact goes under "?" whatever its name
            // starts with.
            if (!contact.realmGet$isFormatted()) {
                isCountryCodeMissing = true;
                storeSectionContact(HEADER_COUNTRY_CODE_MISSING, contact, contactMap);
            } else if (section.matches("[^a-zA-Z]")) {
                nameIsNotStartedWithLetter = true;
                storeSectionContact(HEADER_NON_ALPHABHET, contact, contactMap);
            } else {
                // A letter section is appended only the first time it is seen, which keeps the
                // order in which sections first appear.
                if (!contactIndex.contains(section)) {
                    contactIndex.add(section);
                }
                storeSectionContact(section, contact, contactMap);
            }
        }

        // Added after the loop at index 0, so "#" comes before every letter section.
        if(nameIsNotStartedWithLetter) {
            contactIndex.add(0, HEADER_NON_ALPHABHET);
        }

        if(isCountryCodeMissing) {
            contactIndex.add(HEADER_COUNTRY_CODE_MISSING);
        }

        ArrayList<SectionedListItem> allSectionedListItems = new ArrayList<>();
        // listPosition counts headers and rows together, so it always equals the item's index in
        // the returned list.
        int sectionPosition, listPosition = 0;

        for (sectionPosition = 0; sectionPosition < contactIndex.size(); sectionPosition++) {
            String section = contactIndex.get(sectionPosition);
            // Every key in contactIndex was stored through storeSectionContact, so items always
            // has at least one contact.
            List<Contact> items = contactMap.get(section);
            SectionedListItem sectionSectionedListItem = new SectionedListItem(HEADER, section);
            sectionSectionedListItem.sectionPosition = sectionPosition;
            sectionSectionedListItem.listPosition = listPosition++;
            allSectionedListItems.add(sectionSectionedListItem);

            for (Contact contact: items) {
                SectionedListItem rowSectionedListItem = new SectionedListItem(ROW, contact);
                rowSectionedListItem.sectionPosition = sectionPosition;
                rowSectionedListItem.listPosition = listPosition++;
                allSectionedListItems.add(rowSectionedListItem);
            }
        }

        return allSectionedListItems;
    }

    /**
     * Appends the contact to its section's list, creating the list on first use. The LinkedHashMap
     * keeps the order in which keys were inserted.
     */
    private void storeSectionContact(String section, Contact contact, Map<String, List<Contact>> contactMap) {
        List<Contact> items = contactMap.get(section);
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(contact);
        contactMap.put(section, items);
    }

    @Override
	public boolean isEmpty() {
		return this.itemList == null || this.itemList.isEmpty();
	}

	@Override
	public SectionedListItem getItem(int position) {
		return this.itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Counts the items of one type. For example, HEADER gives the number of sections, and a null
	 * or empty itemList gives 0.
	 */
	public int getCount(int type) {
		int count = 0;

		if (this.itemList != null && !this.itemList.isEmpty()) {
			for (SectionedListItem tableSectionedListItem : this.itemList) {
				if (tableSectionedListItem.type == type) {
					count++;
				}
			}
		}

		return count;
	}

	@Override
    public int getCount() {
		return this.itemList == null ? 0 : this.itemList.size();
	}

	@Override
    public int getViewTypeCount() {
		// ROW is 0 and HEADER is 1; ListView needs every value returned by getItemViewType to be
		// below this count.
		return 2;
	}

	@Override
	public CharSequence[] getAutofillOptions() {
		return new CharSequence[0];
	}

	@Override
    public int getItemViewType(int position) {
		// ListView passes a recycled convertView only to an item of the same type, which lets
		// getSectionView and getRowView cast the tag to their own holder.
		return getItem(position).type;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		SectionedListItem sectionedListItem = getItem(position);
        return sectionedListItem.type == HEADER ? getSectionView(sectionedListItem, convertView, parent) : getRowView(sectionedListItem, convertView, parent);
	}

	private View getSectionView(SectionedListItem tableSectionedListItem, View convertView, ViewGroup parent) {
		ViewHolderHeader viewHolderHeader;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_contact_list_header, parent, false);

			viewHolderHeader = new ViewHolderHeader(convertView);
			convertView.setTag(viewHolderHeader);
		} else {
			viewHolderHeader = (ViewHolderHeader) convertView.getTag();
		}

        // The "?" key is shown as a localized text, while "#" and letters are shown as they are.
        if(tableSectionedListItem.section.equals(HEADER_COUNTRY_CODE_MISSING)) {
            String section = context.getString(R.string.country_code_missing);
            viewHolderHeader.sortKey.setText(section);
        } else {
            viewHolderHeader.sortKey.setText(tableSectionedListItem.section);
        }

		return convertView;
	}

	private View getRowView(SectionedListItem tableSectionedListItem, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolderItem;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_contact_list, parent, false);

			viewHolderItem = new ViewHolderItem(convertView);
			convertView.setTag(viewHolderItem);
		} else {
			viewHolderItem = (ViewHolderItem) convertView.getTag();
		}

		Contact contact = tableSectionedListItem.contact;
		// createTableSectionedData builds row items only with a contact.
		assert contact != null;
		viewHolderItem.txtName.setText(contact.realmGet$displayName());

		// In number mode, the number text is purple for wafer contacts and light gray for the
		// others.
		if (showNumbers) {
			viewHolderItem.txtNumber.setVisibility(View.VISIBLE);
			int colorRes = contact.realmGet$isWafer() ? R.color.purple_color : R.color.gray_light;
			int color = ContextCompat.getColor(context, colorRes);
			viewHolderItem.txtNumber.setTextColor(color);
			viewHolderItem.txtNumber.setText(contact.realmGet$originalNumber());
		} else {
			viewHolderItem.txtNumber.setVisibility(View.GONE);
		}

		// Recycled views keep their old state, so each visibility is set again on every bind, and
		// customizeView does the same for the check box.
		viewHolderItem.userImg.setVisibility(View.GONE);
		customizeView(contact, convertView, viewHolderItem);

		return convertView;
	}

	// Subclasses override this to adjust a row; by default the check box is hidden
	protected void customizeView(Contact contact, View convertView, ViewHolderItem viewHolder) {
		viewHolder.chkBxContact.setVisibility(View.GONE);
	}

    @Override
    public String getIndicatorForPosition(int childPosition, int groupPosition) {
        SectionedListItem sectionedListItem = getItem(childPosition);
        return sectionedListItem.type == HEADER ? sectionedListItem.section : getIndicatorForPosition(childPosition - 1, groupPosition);
    }

    @Override
    public int getScrollPosition(int childPosition, int groupPosition) {
        // Quick-scroll positions are the same as flat list positions.
        return childPosition;
    }

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only section headers stay pinned at the top while scrolling.
		return viewType == HEADER;
	}

    private Realm getRealm() {
        return ((BaseActivity) context).getRealm();
    }

	private class ViewHolderHeader {
		TextView sortKey;

		ViewHolderHeader(View v) {
			sortKey = (TextView) v.findViewById(R.id.sort_key);
			// Header text uses the adapter's typeface in bold.
			sortKey.setTypeface(mTypeFace, Typeface.BOLD);
		}
	}

	/**
	 * This holder is public, with a public check box, so subclasses can change the check box in
	 * customizeView.
	 */
	public class ViewHolderItem {
		TextView txtName;
		TextView txtNumber;
		ImageView userImg;
		public CheckBox chkBxContact;

		ViewHolderItem(View convertView) {
			txtName = (TextView) convertView.findViewById(R.id.nickNameView);
			txtNumber = (TextView) convertView.findViewById(R.id.txt_number);
			userImg = (ImageView) convertView.findViewById(R.id.userImg);
			chkBxContact = (CheckBox) convertView.findViewById(R.id.check_contact);

			txtName.setTypeface(mTypeFace);
			txtNumber.setTypeface(mTypeFace);
		}
	}
}
