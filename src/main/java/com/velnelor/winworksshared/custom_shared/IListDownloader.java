package com.velnelor.winworksshared.custom_shared;

/**
 * A download that produces a list, read by index.
 */
public interface IListDownloader {
    int countOfList();

    Object objectInListAtIndex(int index);
}
