/*
 * Result callback used by paging managers and by background server calls such as payment
 * confirmation.
 */
package ru.beltabex.manager;

import java.util.List;

import ru.beltabex.data.ChocoResponse;

/**
 * Receives what a manager loaded: a list, null when there is nothing more, or the error.
 */
public interface IManagerUsersCallback {

    void onFinish(List list);

    void onException(ChocoResponse response);
}
