// Stand-in for the platform's value of a multilingual field.
package kd.bos.dataentity.entity;

import java.util.Objects;

public class OrmLocaleValue {

    /**
     * One text only, not a text for each language as the platform value holds.
     */
    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrmLocaleValue && Objects.equals(value, ((OrmLocaleValue)o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
