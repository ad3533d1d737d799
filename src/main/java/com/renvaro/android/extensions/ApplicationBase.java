package com.renvaro.android.extensions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.io.File;
import java.io.UncheckedIOException;

/**
 * Base class of the app's Application: holds the global context, the data directory and the
 * shared JSON mapper, and is told of its activities' lifecycle.
 */
public class ApplicationBase extends Application {
    private static volatile Context _globalContext;
    private static final JsonMapper _jsonMapper = new JsonMapper();

    @Override
    public void onCreate() {
        super.onCreate();
        _globalContext = getApplicationContext();
    }

    /**
     * The application context, or null before the application has been created.
     */
    public static Context getGlobalContext() {
        return _globalContext;
    }

    /**
     * The app's private files directory, or null before the application has been created.
     */
    public static File getDataDirectory() {
        Context context = _globalContext;
        return context == null ? null : context.getFilesDir();
    }

    public static JsonMapper getJSONMapper() {
        return _jsonMapper;
    }

    public void onFTActivityCreated(Activity activity) {
    }

    public void onFTActivityResumed(Activity activity) {
    }

    public void onFTActivityPaused(Activity activity) {
    }

    public void onFTActivityDestroyed(Activity activity) {
    }

    /**
     * Jackson's ObjectMapper, knowing org.json's JSONObject and JSONArray, whose string read and
     * pretty-printed write report malformed JSON as the unchecked UncheckedIOException (its cause
     * the JsonProcessingException).
     */
    public static class JsonMapper extends ObjectMapper {
        public JsonMapper() {
            registerModule(new JsonOrgModule());
        }

        @Override
        public <T> T readValue(String content, Class<T> valueType) {
            try {
                return super.readValue(content, valueType);
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public PrettyWriter writerWithDefaultPrettyPrinter() {
            return new PrettyWriter(super.writerWithDefaultPrettyPrinter());
        }
    }

    /**
     * An indenting ObjectWriter whose writeValueAsString throws no checked exception.
     */
    public static class PrettyWriter extends ObjectWriter {
        PrettyWriter(ObjectWriter base) {
            super(base, base.getConfig());
        }

        @Override
        public String writeValueAsString(Object value) {
            try {
                return super.writeValueAsString(value);
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
