/*
 * Contract for adapters that append one loaded page and report their new item count.
 */
package ru.beltabex.adapter;

import java.util.Collection;

/**
 * An adapter that takes a loaded page and returns its new size.
 */
public interface IAddData<T> {

    int addData(Collection<? extends T> data);
}
