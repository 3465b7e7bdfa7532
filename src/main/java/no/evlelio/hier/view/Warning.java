package no.evlelio.hier.view;

/**
 * <p>Kinds of warnings, each with a message.</p>
 */
public enum Warning {
    /**
     * Each constant carries the text shown to the user for that kind of warning.
     */
    TYPE ("Wrong type"),
    SINGULAR ("Should be singular");

    private String msg;

    Warning(String msg) {
        this.msg = msg; 
    }

    public String getMsg() {
        return msg;
    }
}
