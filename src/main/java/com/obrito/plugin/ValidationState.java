/*
 * Holds a validation result as a one-character flag plus title, message and hint texts, all set
 * and read through plain accessors.
 */
package com.obrito.plugin;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ValidationState {
    private char flag;
    private String title;
    private String message;
    private String hint;

    public char getFlag() {
        return this.flag;
    }

    public void setFlag(char flag) {
        this.flag = flag;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getHint() {
        return this.hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void reset() {
        this.flag = '0';

        this.title = null;
        this.message = null;
        this.hint = null;
    }
}
