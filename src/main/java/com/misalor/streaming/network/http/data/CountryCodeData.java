/*
 * Wraps a list of country and language code items in a ResultData response.
 */
package com.misalor.streaming.network.http.data;

import java.util.ArrayList;

public class CountryCodeData extends ResultData {

    private ArrayList<Item> result = new ArrayList<>();

    public ArrayList<Item> getResult() {
        // Returns a shallow copy through an unchecked cast: the list is new, but its Item objects
        // are shared and mutable; null stays null.
        return result != null ? (ArrayList<Item>) result.clone() : null;
    }

    public void setResult(ArrayList<Item> result) {
        this.result = result != null ? (ArrayList<Item>) result.clone() : null;
    }

    public static class Item {
        public String countryCode = "";
        public String languageCode = "";
        public String langCode = "";
        public String description = "";
    }
}
