/*
 * Merges both sets into a fresh result on process, which needs both set fields to be non-null. The
 * add methods skip the stored sets and write straight into the current result, so elements added
 * that way are dropped by the next process or reset.
 */
package com.brilabex.squeal.setprocessing;

import java.util.HashSet;

public class Union<T> {

    HashSet<T> set1;
    HashSet<T> set2;
    HashSet<T> result = new HashSet<T>();

    public HashSet<T> process() {
        reset();
        for(T element : set1) {
            result.add(element);
        }
        for(T element : set2) {
            result.add(element);
        }
        return result;
    }

    public HashSet<T> getResult() {
        return result;
    }

    public void reset() {
        result = new HashSet<T>();
    }

    public void addToFirstSet(T element) {
        result.add(element);
    }

    public void addToSecondSet(T element) {
        result.add(element);
    }

    public void setFirstSet(HashSet<T> _set1) {
        set1 = _set1;
    }

    public void setSecondSet(HashSet<T> _set2) {
        set2 = _set2;
    }

}
