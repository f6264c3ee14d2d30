package us.daldatro.v1.util1.database;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * File store: keeps the objects of one store as pretty-printed JSON in one file
 * named after the store, and finds them by the value of one of their fields.
 */
public class FileConnector {

    /**
     * Pretty printing keeps the file readable and editable by hand.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Class<?> type;
    private final File file;

    /**
     * @param name      The store's name; its file is {@code name + ".json"}.
     * @param type      The class the stored objects are read back as.
     * @param directory The folder that holds the store's file.
     */
    public FileConnector(String name, Class<?> type, File directory) {
        this.type = type;
        this.file = new File(directory, name + ".json");
    }

    /**
     * Finds the stored object whose field holds the given value.
     *
     * @param field The name of the object's public field.
     * @param value The value that field must hold.
     * @return The object read back as the store's type, or null when there is none.
     * @throws IOException If the store's file cannot be read.
     */
    public Object getObject(String field, String value) throws IOException {
        JsonArray objects = readAll();
        int index = indexOf(objects, field, value);
        return index < 0 ? null : gson.fromJson(objects.get(index), type);
    }

    /**
     * Replaces the stored object whose field holds the given value, or adds it, and writes the file.
     *
     * @param object The object to store.
     * @param field  The name of the object's public field that identifies it.
     * @param value  The value that field holds.
     * @throws IOException If the store's file cannot be read or written.
     */
    public void saveData(Object object, String field, String value) throws IOException {
        JsonArray objects = readAll();
        int index = indexOf(objects, field, value);
        // Serializing with the store's type writes its declared fields rather than those of a
        // subclass.
        JsonElement data = gson.toJsonTree(object, type);
        if (index < 0) {
            objects.add(data);
        } else {
            objects.set(index, data);
        }
        // Every save rewrites the whole array.
        Files.writeString(file.toPath(), gson.toJson(objects));
    }

    private JsonArray readAll() throws IOException {
        // A missing file counts as an empty store. The first saveData creates it, but only if the
        // directory exists.
        if (!file.exists()) {
            return new JsonArray();
        }
        // The file must hold a JSON array at the top level; getAsJsonArray throws on anything
        // else.
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray();
    }

    private static int indexOf(JsonArray objects, String field, String value) {
        for (int i = 0; i < objects.size(); i++) {
            // Every element must be a JSON object, or getAsJsonObject throws. Elements without the
            // field are skipped.
            JsonElement stored = objects.get(i).getAsJsonObject().get(field);
            // Values are compared by their string form, so a stored number 8443 matches "8443".
            // Objects and arrays never match. The first match wins.
            if (stored != null && stored.isJsonPrimitive() && stored.getAsString().equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
