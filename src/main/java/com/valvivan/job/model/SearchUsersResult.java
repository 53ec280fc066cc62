package com.valvivan.job.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Usuarios encontrados por la búsqueda de menciones. */
public class SearchUsersResult {

    /** Never null. */
    public List<SearchUser> users = new ArrayList<>();

    public SearchUsersResult() {}

    /** Reads the "users" array; a missing array gives an empty list and non-objects are skipped. */
    public static SearchUsersResult fromJson(JSONObject o) {
        SearchUsersResult r = new SearchUsersResult();
        JSONArray arr = o == null ? null : o.optJSONArray("users");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject u = arr.optJSONObject(i);
                if (u != null) r.users.add(SearchUser.fromJson(u));
            }
        }
        return r;
    }
}
