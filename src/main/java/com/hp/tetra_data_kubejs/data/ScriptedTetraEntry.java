package com.hp.tetra_data_kubejs.data;

import com.google.gson.JsonElement;

import dev.latvian.mods.kubejs.util.JsonIO;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * One scripted Tetra data file, tetra:<directory>/<key>.json. Scripts merge data into it and
 * choose what it is built on: nothing, the existing file of the same key (mergeExisting) or the
 * file of another key (copyFromKey).
 */
public final class ScriptedTetraEntry {
    private final String directory;
    private String key;
    private JsonElement data;
    private boolean replace;
    private boolean mergeExisting;
    private String copyFromKey;

    public ScriptedTetraEntry(String directory, String key) {
        this.directory = directory;
        this.key = key;
    }

    public ScriptedTetraEntry(ScriptedTetraEntry other) {
        this.directory = other.directory;
        this.key = other.key;
        this.data = other.data == null ? null : other.data.deepCopy();
        this.replace = other.replace;
        this.mergeExisting = other.mergeExisting;
        this.copyFromKey = other.copyFromKey;
    }

    public String getDirectory() {
        return directory;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }

    public boolean shouldReplace() {
        return replace;
    }

    public boolean shouldMergeExisting() {
        return mergeExisting;
    }

    public String getCopyFromKey() {
        return copyFromKey;
    }

    public ResourceLocation getResourceId() {
        return resourceId(key);
    }

    /**
     * Merges a script value (a JSON element, or maps, lists and plain values) into the data.
     */
    public ScriptedTetraEntry merge(Object value) {
        JsonElement json = value instanceof JsonElement element ? element : JsonIO.of(value);
        if (json != null && !json.isJsonNull()) {
            data = data == null ? json.deepCopy() : JsonMergeUtil.merge(data, json);
        }
        return this;
    }

    public ScriptedTetraEntry setReplace(boolean replace) {
        this.replace = replace;
        return this;
    }

    public ScriptedTetraEntry setMergeExisting(boolean mergeExisting) {
        this.mergeExisting = mergeExisting;
        return this;
    }

    public ScriptedTetraEntry setCopyFromKey(String copyFromKey) {
        this.copyFromKey = copyFromKey == null ? null : TetraDataUtil.normalizeKey(copyFromKey);
        return this;
    }

    /**
     * The data merged over its base (the copyFromKey file, else the entry's own file when
     * mergeExisting is on); null when there is neither.
     */
    public JsonElement createInjectedData(ResourceManager resourceManager) {
        String baseKey = copyFromKey != null ? copyFromKey : mergeExisting ? key : null;
        // readJson logs a base that was asked for and is missing.
        JsonElement base = baseKey == null ? null : TetraDataUtil.readJson(resourceManager, resourceId(baseKey));
        if (base == null) {
            return data == null ? null : data.deepCopy();
        }
        return data == null ? base : JsonMergeUtil.merge(base, data);
    }

    private ResourceLocation resourceId(String entryKey) {
        return new ResourceLocation("tetra", directory + "/" + entryKey + ".json");
    }
}
