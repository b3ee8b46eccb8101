/*
 * Computes the elements of the second set that are absent from the first. Both sets are held by
 * reference and must be set before process, which discards the old result and rebuilds it.
 * addToSecondSet grows the current result one element at a time: with first set {a}, adding b
 * yields {b}.
 */
package com.brilabex.squeal.setprocessing;

import java.util.HashSet;

public class Subtraction<T> {

    HashSet<T> set1;
    HashSet<T> set2;
    HashSet<T> result = new HashSet<T>();

    public HashSet<T> process() {
        reset();
        for(T element : set2) {
            if(!set1.contains(element))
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
        set1.add(element);
    }

    public void addToSecondSet(T element) {
        if(!set1.contains(element))
            result.add(element);
    }

    public void setFirstSet(HashSet<T> _set1) {
        set1 = _set1;
    }

    public void setSecondSet(HashSet<T> _set2) {
        set2 = _set2;
    }

}
