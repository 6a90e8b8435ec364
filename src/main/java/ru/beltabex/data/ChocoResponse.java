/*
 * Plain result holder: the no-argument constructor gives an empty success, and the other sets ok
 * from errno.
 */
package ru.beltabex.data;

import org.json.JSONObject;

/**
 * The outcome of a server call or a parse: ok when errno is 0, the error text, the raw body and
 * its JSON object (never null).
 */
public class ChocoResponse {

    public boolean ok = true;

    public int errno = 0;

    public String strErr = "";

    public String strServerResponse;

    /**
     * Starts as an empty object, so readers can call opt methods without a null check.
     */
    public JSONObject jsResponse = new JSONObject();

    public ChocoResponse() {
    }

    public ChocoResponse(int errno, String strErr, String strServerResponse) {
        this.errno = errno;
        this.ok = errno == 0;
        this.strErr = strErr;
        this.strServerResponse = strServerResponse;
    }
}
