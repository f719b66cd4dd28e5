// Stand-in for the host's method channel, which no registry serves here: a Result's success sends
// the result back to the caller.
package io.flutter.plugin.common;

public class MethodChannel {

  /**
   * This stub's Result declares only success, unlike Flutter's MethodChannel.Result, which also
   * declares error and notImplemented.
   */
  public interface Result {

    void success(Object result);
  }
}
