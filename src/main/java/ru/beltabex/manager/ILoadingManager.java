/*
 * Paging contract: isNext tells whether nextPage has more to deliver.
 */
package ru.beltabex.manager;

/**
 * A manager that loads its data page by page.
 */
public interface ILoadingManager {

    boolean isNext();

    void nextPage(IManagerUsersCallback callback);
}
