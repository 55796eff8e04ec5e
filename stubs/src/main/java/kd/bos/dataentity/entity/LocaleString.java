// Stand-in for the platform's multilingual text: one language here.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String text) {
        this.value = text;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
