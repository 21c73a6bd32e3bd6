/*
 * Runs the token command by hand through scheduler internals. A token with its full first lifetime
 * is kept. One with two minutes left is replaced by a newly issued token. Verifying a token the
 * service never issued fails and reports a send error.
 */
package com.baidu.aip.talker.command.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.aip.talker.ServiceTestBase;
import com.baidu.aip.talker.command.background.Scheduler;

import org.junit.Test;

public class TokenRefreshTest extends ServiceTestBase {

    @Test
    public void refreshFetchesAndVerifiesANewTokenOnlyNearExpiry() throws Exception {
        start();
        Scheduler scheduler = field(controller, "scheduler");
        TokenThreadCommandFactory factory = field(scheduler, "tokenThreadCommandFactory");
        TokenHolder holder = factory.tokenHolder;
        String first = holder.getToken();
        long firstExpires = holder.getExpires();

        scheduler.createTokenThreadCommand().run();
        assertEquals("a fresh token is kept", first, holder.getToken());
        assertEquals(firstExpires, holder.getExpires());

        // Two minutes is far under a quarter of the 2592000 s lifetime that SpeechServiceStub
        // issues, so the next run must refresh.
        holder.expires = System.currentTimeMillis() + 120000;
        scheduler.createTokenThreadCommand().run();
        assertNotEquals("less than a quarter left: a new token", first, holder.getToken());
        // 2592000 s ahead is about 2592000000 ms, which is past the 2000000000 ms checked here.
        assertTrue(holder.getExpires() > System.currentTimeMillis() + 2000000000L);

        TokenVerifyCommand verify = new TokenVerifyCommand(factory.clientFactory, "verify-test", "never-issued");
        verify.run();
        assertFalse(verify.verified);
        assertTrue(listener.hasSendError("token check failed"));
    }
}
