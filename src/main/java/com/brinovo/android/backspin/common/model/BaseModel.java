/*
 * Base for models identified by an integer id, with a map of string custom fields that is created
 * on first access. Equality and hashing use the concrete class plus the id, so objects of
 * different subclasses with the same id are not equal here. The tags custom field holds a JSON
 * array of strings. getTags parses it with Gson on first use and caches the result, and hasTag
 * searches that cached list.
 */
package com.brinovo.android.backspin.common.model;

import com.brinovo.android.backspin.common.log.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseModel extends BaseEntity {

    public static final String CUSTOM_FIELD_TAGS = "tags";
    protected Map<String, String> customFields;
    protected int id;
    protected String modifiedAt;
    /**
     * transient keeps this parsed cache out of Gson serialization; the raw JSON stays in
     * customFields.
     */
    private transient List<String> tags;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseModel)) {
            return false;
        }
        BaseModel that = (BaseModel) o;
        return getClass().equals(o.getClass()) && id == that.id;
    }

    public String getCustomField(String key, String defaultValue) {
        // A key present with a null value returns null, not defaultValue.
        if (getCustomFields()
                .containsKey(key)) {
            return getCustomFields()
                    .get(key);
        }
        return defaultValue;
    }

    public Map<String, String> getCustomFields() {
        if (customFields == null) {
            customFields = new HashMap<>();
        }
        return customFields;
    }

    public int getId() {
        return id;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public List<String> getTags() {
        // Reads the field directly, so a model without custom fields returns null without creating
        // the map.
        if ((customFields != null) && customFields.containsKey(CUSTOM_FIELD_TAGS)) {
            if (tags == null) {
                try {
                    final Gson gson = new GsonBuilder().create();
                    final String tagJSON = getCustomFields()
                            .get(CUSTOM_FIELD_TAGS);
                    tags = gson.fromJson(tagJSON, new TypeToken<List<String>>() {
                    }.getType());
                } catch (Exception e) {
                    // On a parse failure tags stays null, so null is returned and parsing is tried
                    // again on the next call.
                    Logger.e("invalid \"tags\" custom field of entity: " + this);
                }
            }
            return tags;
        }
        return null;
    }

    public boolean hasCustomField(String key) {
        return getCustomFields()
                .containsKey(key);
    }

    public boolean hasTag(String tag) {
        final List<String> tags = getTags();
        if (tags != null) {
            for (final String t : tags) {
                // Matching ignores case, so "Urgent" and "urgent" count as the same tag.
                if (t.compareToIgnoreCase(tag) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For id 5 this is 155 plus the class hash, which agrees with equals since that also
        // requires the same class and id.
        return (id * 31) + getClass().hashCode();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getCustomField(String key) {
        return getCustomField(key, null);
    }
}
