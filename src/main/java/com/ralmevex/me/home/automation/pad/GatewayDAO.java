package com.ralmevex.me.home.automation.pad;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;
import java.util.List;

/**
 * The gateways saved on this device: an ordered list of at most four, kept as JSON in the app's
 * preference file. A position is an index into that list, so removing one moves the later ones up.
 */
public class GatewayDAO {
    /**
     * Preference file name. Renaming it leaves the saved gateways behind in the old file.
     */
    private static final String NAME = "home.automation";
    private static final String KEY_GATEWAYS = "gateways";
    static final int MAX_GATEWAYS = 4;

    public static class GatewayDTO {
        public String uid;
        public String displayName;
        public String userName;
        public String password;
    }

    private final SharedPreferences preferences;

    public GatewayDAO(Context ctx) {
        preferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * An empty list when nothing has been saved yet.
     */
    public List<GatewayDTO> getAll() {
        // Gson builds a LinkedList here, so callers may add to and remove from the result. Each
        // call parses a fresh list, so changes only persist through save.
        return new Gson().fromJson(preferences.getString(KEY_GATEWAYS, "[]"),
                new TypeToken<LinkedList<GatewayDTO>>() {}.getType());
    }

    /**
     * Null for a position past the last gateway, such as the "add" row.
     */
    public GatewayDTO getByPosition(int position) {
        List<GatewayDTO> all = getAll();
        return position < all.size() ? all.get(position) : null;
    }

    /**
     * Replaces the gateway at position, or adds it at the end when position is past the last one
     * (a fifth is not kept).
     */
    public void update(int position, GatewayDTO dto) {
        List<GatewayDTO> all = getAll();
        // Any position at or past the size appends, so the gateway ends up last whatever number
        // was passed.
        if (position < all.size())
            all.set(position, dto);
        else
            all.add(dto);
        save(all);
    }

    public void remove(int position) {
        List<GatewayDTO> all = getAll();
        // List.remove throws IndexOutOfBoundsException for a position with no gateway.
        all.remove(position);
        save(all);
    }

    /**
     * Overwrites the saved list; only the first four are kept.
     */
    public void save(List<GatewayDTO> all) {
        // subList is a view of the caller's list. It is only read here, by toJson.
        if (all.size() > MAX_GATEWAYS)
            all = all.subList(0, MAX_GATEWAYS);
        // commit() writes synchronously, so a new GatewayDAO reads the change at once.
        preferences.edit().putString(KEY_GATEWAYS, new Gson().toJson(all)).commit();
    }
}
