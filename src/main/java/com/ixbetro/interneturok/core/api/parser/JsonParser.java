/*
 * The contract for turning one JSON object into a value of type T.
 */
package com.ixbetro.interneturok.core.api.parser;

import org.json.JSONObject;

public interface JsonParser<T> {
    public T parse(JSONObject json);
}
