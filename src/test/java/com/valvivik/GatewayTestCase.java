package com.valvivik;

import gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test against the gateway stand-in, from an uninitialized SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestCase {
    protected Gateway gateway;

    @Before
    public void startGateway() throws Exception {
        TestSupport.reset();
        gateway = Gateway.start(TestSupport.TOKEN);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }
}
