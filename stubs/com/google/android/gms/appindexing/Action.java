/*
 * Stand-in for App Indexing's Action (the library is not available here): a user action of a type
 * on a Thing with a status, made by its Builder.
 */
package com.google.android.gms.appindexing;

public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private final String tipo;
    private final Thing objeto;
    private final String estado;

    private Action(String tipo, Thing objeto, String estado) {
        this.tipo = tipo;
        this.objeto = objeto;
        this.estado = estado;
    }

    public static class Builder {
        private final String tipo;
        private Thing objeto;
        private String estado;

        public Builder(String tipo) {
            this.tipo = tipo;
        }

        public Builder setObject(Thing objeto) {
            this.objeto = objeto;
            return this;
        }

        public Builder setActionStatus(String estado) {
            this.estado = estado;
            return this;
        }

        public Action build() {
            return new Action(tipo, objeto, estado);
        }
    }
}
