/*
 * Names an area and holds the polygons that outline it, each under its JSON key; a zone with no
 * polygons keeps the empty list from the field initializer.
 */
package com.brinovo.android.backspin.assets.model;

import android.support.annotation.StringDef;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class Zone extends AssetsModel {
    public static final String TYPE = "Zone";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({Zone.Name, Zone.Polygons})
    public @interface Properties {
    }

    public static final String Name = "name";
    @SerializedName(Name)
    private String mName;

    public static final String Polygons = "polygons";
    @SerializedName(Polygons)
    private Collection<ZonePolygon> mPolygons = new ArrayList<>();

    public String getName() {
        return mName;
    }

    public Collection<ZonePolygon> getPolygons() {
        return mPolygons;
    }

    public Zone() {
    }

    /**
     * The polygons collection is kept as given, not copied, and the field becomes null when null
     * is passed; the type field is left unset.
     */
    public Zone(String id, int scopeId, String modifiedAt, String name, Collection<ZonePolygon> polygons) {
        this();
        mId = id;
        mScopeId = scopeId;
        mModifiedAt = modifiedAt;
        mName = name;
        mPolygons = polygons;
    }
}
