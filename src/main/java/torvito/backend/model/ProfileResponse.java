/*
 * Profile reply carrying the member's profile and a tos string; getMessage exposes the inherited
 * message.
 */
package torvito.backend.model;

public class ProfileResponse extends Response {
    public Profile profile;
    public String tos;

    public String getMessage() {
        return message;
    }
}
