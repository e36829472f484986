/*
 * Checks LoginBackend's login, register, invite and logout calls. For each it checks the HTTP
 * method, the op and the other parameters taken from the account Bundle, and how the reply becomes
 * a LoginResponse or InviteResponse. A banned member is a successful result that carries the ban
 * data. HTTP errors, unreadable bodies and a missing network become NETWORK, DATA and OFFLINE.
 */
package torvito.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Test;

import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.core.Error;
import torvito.core.Result;

public class LoginBackendTest extends ServerTestBase {

    /**
     * Only the phone differs between tests; login and applyInviteCode get null, and register gets
     * a number.
     */
    private static Bundle account(String phone) {
        Bundle b = new Bundle();
        b.putString("id", "fb1");
        b.putString("access_token", "tok");
        b.putString("name", "Ann");
        b.putString("phone_number", phone);
        b.putString("invitation_code", "INV");
        return b;
    }

    @Test
    public void loginPostsTheAccountAndGivesTheMember() throws Exception {
        reply("{\"success\":true,\"id\":42,\"prompt_email\":true}");
        Result result = new LoginBackend().login(account(null));

        LoginResponse response = (LoginResponse) result.getData();
        assertTrue(response.success && response.prompt_email);
        assertEquals(42, response.id);
        RecordedRequest request = request();
        assertEquals("POST", request.getMethod());
        // Login posts to BASE_URL itself with every field in the form body, so the recorded path
        // equals the constant and has no query.
        assertEquals(Link.BASE_URL, request.getPath());
        assertEquals("cr", param(request, "op"));
        assertEquals("facebook", param(request, "sty"));
        // The Bundle's access_token travels as sat, next to the sign-in type sty.
        assertEquals("tok", param(request, "sat"));
    }

    @Test
    public void bannedLoginIsAnAnswerNotAnError() throws Exception {
        reply("{\"success\":false,\"banned\":true,\"reason\":{\"em\":\"Banned\"}}");
        Result result = new LoginBackend().login(account(null));

        // The server's success is false, yet the Result succeeds, so the caller has to read banned
        // and reason from the response.
        assertTrue(result.isSuccess());
        LoginResponse response = (LoginResponse) result.getData();
        assertTrue(response.banned);
        assertEquals("Banned", response.reason.em);
    }

    @Test
    public void registerWithPhoneSendsTheNumberInTheQuery() throws Exception {
        reply("{\"success\":true,\"id\":7}");
        Result result = new LoginBackend().register(account("+60123"));

        assertEquals(7, ((LoginResponse) result.getData()).id);
        RecordedRequest request = request();
        // Unlike login, register is a GET, so param reads these values from the URL's query.
        assertEquals("GET", request.getMethod());
        assertEquals("reg", param(request, "op"));
        assertEquals("ak", param(request, "rt"));
        assertEquals("+60123", param(request, "phn"));
        assertEquals("INV", param(request, "ivc"));
        assertEquals("Ann", param(request, "nm"));
    }

    @Test
    public void inviteCodeIsCheckedWithTheServer() throws Exception {
        // coin arrives as a string and is kept as the string "500".
        reply("{\"success\":true,\"fullname\":\"Bob\",\"coin\":\"500\",\"avatar\":\"http://x/a.png\"}");
        Result result = new LoginBackend().applyInviteCode(account(null));

        InviteResponse response = (InviteResponse) result.getData();
        assertEquals("Bob", response.fullname);
        assertEquals("500", response.coin);
        RecordedRequest request = request();
        assertEquals("civ", param(request, "op"));
        assertEquals("INV", param(request, "ivc"));
    }

    @Test
    public void logoutSucceedsOnlyWhenTheServerSaysSo() throws Exception {
        reply("{\"success\":true}");
        reply("{\"success\":false}");
        LoginBackend backend = new LoginBackend();

        assertTrue(backend.logout().isSuccess());
        assertEquals("lo", param(request(), "op"));
        // The second reply, success false, becomes Error.DATA.
        assertEquals(Error.DATA, backend.logout().getError());
    }

    @Test
    public void failuresBecomeErrors() {
        // HTTP 500 is NETWORK even though its body says success; the unreadable "<html>" body is
        // DATA.
        reply(500, "{\"success\":true}");
        reply("<html>");
        LoginBackend backend = new LoginBackend();

        assertEquals(Error.NETWORK, backend.login(account(null)).getError());
        assertEquals(Error.DATA, backend.register(account(null)).getError());
        goOffline();
        Result offline = backend.applyInviteCode(account(null));
        assertEquals(Error.OFFLINE, offline.getError());
        assertEquals("No internet connection.", offline.getErrorMessage());
        // Only the two replies queued above were requested; the offline call sent nothing, yet it
        // still carries the fixed message checked just above.
        assertEquals(2, server.getRequestCount());
    }
}
