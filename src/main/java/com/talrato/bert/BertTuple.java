/*
 * A list used as a tuple, where isKV treats exactly two elements as a key-value pair.
 */
package com.talrato.bert;

import java.util.ArrayList;

public class BertTuple extends ArrayList<Object> {
    public boolean isKV() {
        return size() == 2;
    }
}
