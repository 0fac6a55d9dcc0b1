// Stand-in for Realm Java (io.realm), whose native library cannot load on a JVM: an in-memory store.
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {
    private final File file;
    private final byte[] key;
    private final long schemaVersion;
    private final Object module;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        file = new File(builder.folder, builder.name);
        key = builder.key;
        schemaVersion = builder.schemaVersion;
        module = builder.module;
        migration = builder.migration;
    }

    /** The Realm file, which names the store: all configurations with one path share it. */
    public String getPath() {
        return file.getAbsolutePath();
    }

    public byte[] getEncryptionKey() {
        return key;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public RealmMigration getMigration() {
        return migration;
    }

    Object getModule() {
        return module;
    }

    public static class Builder {
        private final File folder;
        private String name = "default.realm";
        private byte[] key;
        private long schemaVersion;
        private Object module;
        private RealmMigration migration;

        public Builder(Context context) {
            folder = context.getFilesDir();
        }

        public Builder name(String filename) {
            name = filename;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes.");
            }
            this.key = key;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher.");
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** The schema module: an instance of a class annotated with @RealmModule. */
        public Builder modules(Object module) {
            // Stores any object, even null or one without @RealmModule, unlike Realm, which
            // rejects a module class that lacks the annotation.
            this.module = module;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            // Without modules() this stub's build() throws, unlike Realm, whose build() falls back
            // to the default module when none is given.
            if (module == null) {
                throw new IllegalStateException("A schema module must be given with modules().");
            }
            return new RealmConfiguration(this);
        }
    }
}
