// Stand-in for the platform's current language.
package kd.bos.context;

public class Lang {

    private final String langTag;

    public Lang(String langTag) {
        this.langTag = langTag;
    }

    public String getLangTag() {
        return langTag;
    }
}
