/*
 * Subclasses get a running server in the server field before each test. It is stopped after each
 * test, even when the test fails.
 */
package com.fenvevia.webseries;

import com.fenvevia.webseries.stub.StubServer;

import org.junit.After;
import org.junit.Before;

/** A test against the server stand-in, started fresh for each test on a free port. */
public abstract class ServerTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
