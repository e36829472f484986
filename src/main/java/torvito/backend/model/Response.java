package torvito.backend.model;

/**
 * The fields every backend reply carries.
 */
public class Response {
    public boolean success;
    public String message;

    public boolean isSuccess() {
        return success;
    }
}
