// Stand-in for the vendor IPC library's com.heytap.epona.Request (no registry serves it).
package com.heytap.epona;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

/** A call to a system-side component: its name, the action, and the arguments by name. */
public final class Request {
    private final String componentName;
    private final String actionName;
    private final Bundle bundle;

    private Request(Builder builder) {
        componentName = builder.componentName;
        actionName = builder.actionName;
        bundle = builder.bundle;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getActionName() {
        return actionName;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public static final class Builder {
        private String componentName;
        private String actionName;
        private final Bundle bundle = new Bundle();

        public Builder setComponentName(String componentName) {
            this.componentName = componentName;
            return this;
        }

        public Builder setActionName(String actionName) {
            this.actionName = actionName;
            return this;
        }

        public Builder withSerializable(String key, Serializable value) {
            bundle.putSerializable(key, value);
            return this;
        }

        public Builder withString(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public Builder withParcelable(String key, Parcelable value) {
            bundle.putParcelable(key, value);
            return this;
        }

        public Builder withBundle(String key, Bundle value) {
            bundle.putBundle(key, value);
            return this;
        }

        public Builder withInt(String key, int value) {
            bundle.putInt(key, value);
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
