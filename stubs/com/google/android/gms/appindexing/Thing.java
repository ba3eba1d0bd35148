/*
 * Stand-in for App Indexing's Thing (the library is not available here): the page an Action is
 * about, made by its Builder.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    private final String nombre;
    private final Uri url;

    private Thing(String nombre, Uri url) {
        this.nombre = nombre;
        this.url = url;
    }

    public static class Builder {
        private String nombre;
        private Uri url;

        public Builder setName(String nombre) {
            this.nombre = nombre;
            return this;
        }

        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Thing build() {
            return new Thing(nombre, url);
        }
    }
}
