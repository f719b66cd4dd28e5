// Stand-in for the host's pending method-call reply, which no registry serves here: b sends the
// result back to the caller.
package io.flutter.plugin.common;

public interface a_2 {

  void b(Object result);
}
