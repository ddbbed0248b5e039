/*
 * An immutable holder whose single string is set once by the constructor and returned unchanged.
 */
package app.videocut;

/**
 * Holds the video path across a configuration change, handed on through
 * onRetainNonConfigurationInstance.
 */
public class NameHolder {

    private final String name;

    public NameHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
