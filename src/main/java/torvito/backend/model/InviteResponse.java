package torvito.backend.model;

/**
 * The inviting member's details for a valid invite code.
 */
public class InviteResponse extends Response {
    public String avatar;
    public String fullname;
    public String coin;
}
