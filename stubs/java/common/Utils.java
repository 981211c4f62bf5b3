/*
 * Serializes with one shared Gson; data files sit directly in the context's files folder.
 */
package common;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host app's plug-in SDK: JSON, maps and the app's data files.
 */
public class Utils {
    private static final Gson GSON = new Gson();

    public static MapBuilder newMap(int size) {
        return new MapBuilder(size);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static File getDataFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static class MapBuilder {
        private final Map<String, Object> map;

        MapBuilder(int size) {
            map = new LinkedHashMap<>(size);
        }

        public MapBuilder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            return map;
        }

        @Override
        public String toString() {
            return GSON.toJson(map);
        }
    }
}
