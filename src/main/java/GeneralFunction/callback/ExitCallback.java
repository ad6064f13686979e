package GeneralFunction.callback;

/** What CrashHandler calls before it ends the process. */
public interface ExitCallback {
    void setExiting(boolean exiting);

    void exit();
}
