/*
 * Checks AuthAndAcl.userLogon against the shared test database: the seeded admin logs in with an
 * empty password and gets the admin profile, while a wrong password or an unknown user throws with
 * a matching message.
 */
package zenvirix.biz;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvirix.TestServer;
import zenvirix.dao.UserBean;

public class AuthAndAclTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void seededAdminLogsInWithEmptyPassword() throws Exception {
        UserBean admin = AuthAndAcl.userLogon("admin", "");
        assertEquals(UserBean.PROFILE_ADMIN, admin.getProfileId());
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        try {
            AuthAndAcl.userLogon("admin", "guess");
            fail("wrong password accepted");
        } catch (Exception e) {
            assertEquals("Invalid password", e.getMessage());
        }
        try {
            AuthAndAcl.userLogon("nobody", "");
            fail("unknown user accepted");
        } catch (Exception e) {
            // Only the prefix is checked, since the message may go on after it.
            assertTrue(e.getMessage().startsWith("User not found"));
        }
    }
}
