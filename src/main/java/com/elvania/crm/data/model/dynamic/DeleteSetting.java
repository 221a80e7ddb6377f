/*
 * Wraps a single enabled flag with value equality: two instances are equal exactly when their
 * flags match, and hashCode returns 1 for true and 0 for false to stay consistent with equals.
 */
package com.elvania.crm.data.model.dynamic;

public class DeleteSetting {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DeleteSetting that = (DeleteSetting) o;

        return enabled == that.enabled;

    }

    @Override
    public int hashCode() {
        return enabled ? 1 : 0;
    }

    @Override
    public String toString() {
        return "DeleteSetting{" +
                "enabled=" + enabled +
                '}';
    }
}
