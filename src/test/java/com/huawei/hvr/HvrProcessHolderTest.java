/*
 * Checks that HvrProcessHolder.onDestroy runs a callback added with addDestroyCallback, and that
 * no callback runs after removeDestroyCallback, counting runs with an AtomicInteger.
 */
package com.huawei.hvr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HvrProcessHolderTest {

    @Test
    public void onDestroyRunsTheAddedCallbackUntilRemoved() {
        AtomicInteger runs = new AtomicInteger();
        HvrProcessHolder.addDestroyCallback(runs::incrementAndGet);
        HvrProcessHolder.onDestroy();
        assertEquals(1, runs.get());

        HvrProcessHolder.removeDestroyCallback();
        HvrProcessHolder.onDestroy();
        assertEquals(1, runs.get());
    }
}
