// Stand-in for tamir7's Contacts (library not served): the entry point to phone-book queries.
package com.github.tamir7.contacts;

import android.content.Context;

public class Contacts {
    public static Query getQuery(Context context) {
        return new Query(context);
    }
}
