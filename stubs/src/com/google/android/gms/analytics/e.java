// Stand-in for Google Analytics' hit builders under their obfuscated names: a_2 event, b_2 exception.
package com.google.android.gms.analytics;

import java.util.Map;

public class e {
    public static class a_2 extends HitBuilders.EventBuilder {
        /** setCategory */
        public a_2 J(String category) {
            setCategory(category);
            return this;
        }

        /** setAction */
        public a_2 K(String action) {
            setAction(action);
            return this;
        }

        /** setLabel */
        public a_2 L(String label) {
            setLabel(label);
            return this;
        }

        /** build */
        public Map<String, String> et() {
            return build();
        }
    }

    public static class b_2 extends HitBuilders.ExceptionBuilder {
        /** setDescription */
        public b_2 M(String description) {
            setDescription(description);
            return this;
        }

        /** setFatal */
        public b_2 m(boolean fatal) {
            setFatal(fatal);
            return this;
        }

        /** build */
        public Map<String, String> et() {
            return build();
        }
    }
}
