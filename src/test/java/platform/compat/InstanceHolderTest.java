/*
 * Checks that InstanceHolder builds one ContextHandle from the application context and returns
 * that same handle for any context.
 */
package platform.compat;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

import handles.ContextHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstanceHolderTest {

  @Test
  public void oneHandleFromTheApplicationContext() {
    // Clears the shared cache so a handle created by an earlier test cannot satisfy the
    // assertions.
    InstanceHolder.shared.cache = null;
    Application app = RuntimeEnvironment.getApplication();
    ContextHandle handle = InstanceHolder.getCache(Robolectric.setupActivity(Activity.class));
    // The handle was requested with an activity but holds the application.
    assertSame(app, handle.context);
    assertSame(handle, InstanceHolder.getCache(app));
  }
}
