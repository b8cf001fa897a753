/*
 * Sorts PushData objects by id in ascending order; Long.compare avoids subtraction overflow.
 */
package com.app.cache;

import com.download.task.PushData;

import java.util.Comparator;

final class LongFieldComparator implements Comparator{
    @Override
    public int compare(Object obj1, Object obj2) {
        PushData push1 = (PushData) obj1;
        PushData push2 = (PushData) obj2;
        return Long.compare(push1.id, push2.id);
    }
}
