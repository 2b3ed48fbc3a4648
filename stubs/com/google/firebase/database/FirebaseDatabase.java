package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree for the process,
 * with no server behind it. Paths end with "/", the root's is "". Listeners are called later on
 * the main looper, as the real database does, with the value at their path when they run.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> root = new HashMap<>();
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();
    private final Set<ValueEventListener> pending = new HashSet<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The value below node at path, null when there is none. */
    static Object valueAt(Object node, String path) {
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return node;
    }

    void listen(String path, ValueEventListener listener) {
        listeners.put(listener, path);
        notifyLater(listener);
    }

    void unlisten(ValueEventListener listener) {
        listeners.remove(listener);
        pending.remove(listener);
    }

    /** Writes each entry below path, a null value removing it, then tells who listens there. */
    @SuppressWarnings("unchecked")
    void update(String path, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Map<String, Object> node = root;
            String[] keys = (path + entry.getKey()).split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                Object child = node.get(keys[i]);
                if (!(child instanceof Map)) {
                    child = new HashMap<String, Object>();
                    node.put(keys[i], child);
                }
                node = (Map<String, Object>) child;
            }
            if (entry.getValue() == null) {
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], entry.getValue());
            }
            String changed = path + entry.getKey() + "/";
            for (Map.Entry<ValueEventListener, String> listener : listeners.entrySet()) {
                if (changed.startsWith(listener.getValue()) || listener.getValue().startsWith(changed)) {
                    notifyLater(listener.getKey());
                }
            }
        }
    }

    /**
     * Changes made before a listener's call is run reach it together, in that one call; a listener
     * removed before then gets none.
     */
    private void notifyLater(final ValueEventListener listener) {
        if (pending.add(listener)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (pending.remove(listener)) {
                        listener.onDataChange(new DataSnapshot(valueAt(root, listeners.get(listener))));
                    }
                }
            });
        }
    }
}
