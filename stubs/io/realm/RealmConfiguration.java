// Stands in for Realm's RealmConfiguration: which store a Realm opens and how.
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.RealmProxyMediator;

import java.io.File;
import java.lang.reflect.Constructor;

public class RealmConfiguration {
    final File directory;
    final String name;
    final long schemaVersion;
    final RealmMigration migration;
    final RealmProxyMediator mediator;
    final CompactOnLaunchCallback compactOnLaunch;
    final String assetFile;
    final boolean readOnly;

    private RealmConfiguration(Builder builder) {
        // Read at build(): without Realm.init the context is null here, whereas Realm's Builder
        // throws IllegalStateException when created.
        directory = builder.directory != null ? builder.directory : Realm.context.getFilesDir();
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        mediator = builder.mediator;
        compactOnLaunch = builder.compactOnLaunch;
        assetFile = builder.assetFile;
        readOnly = builder.readOnly;
    }

    public String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    /** A store built from an asset is kept apart from one written at the same path. */
    String key() {
        return assetFile == null ? getPath() : getPath() + "#" + assetFile;
    }

    public static class Builder {
        private File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private RealmProxyMediator mediator;
        private CompactOnLaunchCallback compactOnLaunch;
        private String assetFile;
        private boolean readOnly;

        public Builder directory(File directory) {
            // Realm's Builder rejects a null directory, a null or empty name and a negative schema
            // version; these setters store any value.
            this.directory = directory;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        /** The generated mediator io.realm.<Module>Mediator when there is one, else a generic one over the module's classes. */
        public Builder modules(Object module) {
            try {
                Constructor<?> constructor = Class.forName("io.realm." + module.getClass().getSimpleName() + "Mediator").getDeclaredConstructor();
                constructor.setAccessible(true);
                mediator = (RealmProxyMediator) constructor.newInstance();
            } catch (ClassNotFoundException e) {
                mediator = new DefaultMediator(module.getClass().getAnnotation(RealmModule.class).classes());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not create the mediator of " + module.getClass(), e);
            }
            return this;
        }

        public Builder compactOnLaunch(CompactOnLaunchCallback compactOnLaunch) {
            this.compactOnLaunch = compactOnLaunch;
            return this;
        }

        /**
         * Realm copies this asset as a Realm file on first open; here RealmStore.load reads it as
         * text lines.
         */
        public Builder assetFile(String assetFile) {
            this.assetFile = assetFile;
            return this;
        }

        public Builder readOnly() {
            readOnly = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
